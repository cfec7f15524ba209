/*
 * Turns the string returned by a biometric prompt into a JSON reply for the wrapped callback.
 * Known failure messages map to matching error codes. Any other non-null string is tried as the
 * password for the private key stored under certPath, and success yields an auth response carrying
 * the public key. A null result is treated as a failed or cancelled attempt, which may update the
 * fail count and uses up the allowAccount flag. Each path ends with one call to the outer
 * callback.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.jsonobject.AuthRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.sign.common.util.FileUtil;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.sg.welleza.api.crypto.SGFile;

import java.io.IOException;

class BioAuthCallback implements KICACertCallback {
    final KICACert cert;
    final KICACertCallback callback;
    /**
     * Used as a plain prefix, so it must already end with a separator: "/certs/" gives
     * "/certs/signPriB".
     */
    final String certPath;
    final KICACertUtil certUtil;

    public BioAuthCallback(KICACert cert, KICACertCallback callback, String certPath, KICACertUtil certUtil) {
        this.cert = cert;
        this.callback = callback;
        this.certPath = certPath;
        this.certUtil = certUtil;
    }

    /**
     * 콜백 함수 정보를 입력한다.(공통)
     *
     * @param result 콜백 함수 결과 정보를 입력한다.
     */
    @Override
    public void onResult(String result) {
        if (result != null) {
            // Sentinel messages are matched by exact string equality before the string is treated
            // as a password, so none of these values can reach the decryption step.
            if (result.equals(KICAResult.MESSAGE_NOT_SUPPORT_BIO)) {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_NOT_SUPPORT_BIO,
                        KICAResult.MESSAGE_NOT_SUPPORT_BIO);
                callback.onResult(errorres.toJSON());
                return;
            } else if (result.equals(KICAResult.MESSAGE_NOT_DEVICEREG_BIO)) {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_NOT_DEVICEREG_BIO,
                        KICAResult.MESSAGE_NOT_DEVICEREG_BIO);
                callback.onResult(errorres.toJSON());
                return;
            } else if (result.equals(KICAResult.MESSAGE_CANCEL_SYSTEM_BIO)) {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_CANCEL_SYSTEM_BIO,
                        KICAResult.MESSAGE_CANCEL_SYSTEM_BIO);
                callback.onResult(errorres.toJSON());
                return;
            } else if (result.equals(KICAResult.MESSAGE_LOCK_SYSTEM_BIO)) {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_LOCK_SYSTEM_BIO,
                        KICAResult.MESSAGE_LOCK_SYSTEM_BIO);
                callback.onResult(errorres.toJSON());
                return;
            }

            KicaLog.d("doAuth callBio result received");
            byte[] keyInfo = null;

            String signPriBPath = certPath + "signPriB";
            String signCertPath = certPath + "signCert";

            // Without the key file there is nothing to decrypt, so the reply reports that no
            // certificate exists rather than a biometric failure.
            boolean check = FileUtil.isFileExist(signPriBPath);
            if (check) {
                try {
                    keyInfo = SGFile.readBytes(signPriBPath);
                    String b64RawPubKey = cert.getB64RawPubKey(signCertPath);

                    // The biometric result works as the key password: a non-null decryption means
                    // it was accepted, and the same string is returned to the caller as
                    // authPassword.
                    if (certUtil.decryptKey(keyInfo, result) != null) {
                        AuthRes authres = new AuthRes();
                        authres.setResultCode(KICAResult.CODE_SUCCESS);
                        authres.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        authres.setAuthType(String.valueOf(KicaDefine.TYPE_BIO));
                        authres.setCertPath(certPath);
                        authres.setAuthPassword(result);
                        authres.setPublicKey(b64RawPubKey);

                        // The access restriction is reset and committed before the success reply
                        // is sent, so code run from the callback already sees the cleared value.
                        KICACert.editor.putInt(KicaDefine.accessRestrict, 0);
                        KICACert.editor.commit();

                        callback.onResult(authres.toJSON());
                    } else {
                        ErrorRes errorres = new ErrorRes(KICAResult.CODE_AUTH_BIO_FAIL,
                                KICAResult.MESSAGE_AUTH_BIO_FAIL);
                        callback.onResult(errorres.toJSON());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    ErrorRes errres = new ErrorRes(KICAResult.CODE_AUTH_BIO_UNKOWN,
                            KICAResult.MESSAGE_AUTH_BIO_UNKOWN);
                    callback.onResult(errres.toJSON());
                }
            } else {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST,
                        KICAResult.MESSAGE_AUTH_NONE_CERT_LIST);
                callback.onResult(errorres.toJSON());
            }
        } else {

            // The fail count is only touched when bioFailMark is set.
            if (KICACert.bioFailMark) {
                cert.authFailCount(0, KicaDefine.TYPE_BIO);
            }
            ErrorRes errres = null;
            if (KICACert.allowAccount) {
                errres = new ErrorRes(KICAResult.CODE_AUTH_BIO_COUNT_FAIL,
                        KICAResult.MESSAGE_AUTH_BIO_COUNT_FAIL);
                // The flag is cleared once it has been used, so a later null result in this flow
                // reports a cancel instead of the count failure.
                KICACert.allowAccount = false;
            } else {
                errres = new ErrorRes(KICAResult.CODE_AUTH_BIO_CANCEL,
                        KICAResult.MESSAGE_AUTH_BIO_CANCEL);
            }
            callback.onResult(errres.toJSON());
        }
    }
}
