/*
 * Checks a drawn pattern by using it as the secret for the encrypted key file that pattern
 * registration writes, then reports success or failure as JSON to the wrapped callback. On a
 * failed check, the stored pattern fail count goes through cert.authFailCount, which decides
 * between a plain failure and a count-exceeded error; success resets that count. Unlike the
 * biometric callback, any non-null result is treated as a pattern, and a null result always means
 * the user cancelled.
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

class PatternAuthCallback implements KICACertCallback {
    final KICACert cert;
    final String certPath;
    final KICACertUtil certUtil;
    final KICACertCallback callback;


    public PatternAuthCallback(KICACert cert, String certPath, KICACertUtil certUtil, KICACertCallback callback) {
        this.cert = cert;
        this.certPath = certPath;
        this.certUtil = certUtil;
        this.callback = callback;
    }

    /**
     * 콜백 함수 정보를 입력한다.(공통)
     *
     * @param result 콜백 함수 결과 정보를 입력한다.
     */
    @Override
    public void onResult(String result) {
        if (result != null) {
            KicaLog.d("doAuth callPattern result received");
            byte[] keyInfo = null;

            // signPriP is the file PatternRegisterCallback writes; the names are concatenated
            // directly onto certPath.
            String signPriPath = certPath + "signPriP";
            String signCertPath = certPath + "signCert";

            boolean check = FileUtil.isFileExist(signPriPath);
            if (check) {
                try {
                    keyInfo = SGFile.readBytes(signPriPath);
                    String b64RawPubKey = cert.getB64RawPubKey(signCertPath);

                    // A null from decryptKey means the pattern did not unlock the key.
                    if (certUtil.decryptKey(keyInfo, result) == null) {
                        // The stored count is keyed by the pattern type's number as a string, and
                        // it reads as -1 when nothing has been stored yet.
                        int count = KICACert.sharedPreferences.getInt(
                                String.valueOf(KicaDefine.TYPE_PATTERN), -1);

                        ErrorRes errorres = null;
                        // When authFailCount returns true, the count-exceeded error is chosen
                        // instead of the single failed-attempt error.
                        if (cert.authFailCount(count, KicaDefine.TYPE_PATTERN)) {
                            errorres = new ErrorRes(KICAResult.CODE_AUTH_PTN_COUNT_FAIL,
                                    KICAResult.MESSAGE_AUTH_PATTERN_COUNT_FAIL);
                        } else {
                            errorres = new ErrorRes(KICAResult.CODE_AUTH_PTN_FAIL,
                                    KICAResult.MESSAGE_AUTH_PTN_FAIL);
                        }
                        callback.onResult(errorres.toJSON());

                    } else {
                        AuthRes authres = new AuthRes();
                        authres.setResultCode(KICAResult.CODE_SUCCESS);
                        authres.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        authres.setAuthType(String.valueOf(KicaDefine.TYPE_PATTERN));
                        authres.setCertPath(certPath);
                        authres.setAuthPassword(result);
                        authres.setPublicKey(b64RawPubKey);
                        // The fail count is reset before the success JSON is sent, so later
                        // failures are counted afresh.
                        cert.patternFailCountReset();
                        callback.onResult(authres.toJSON());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    ErrorRes errres = new ErrorRes(KICAResult.CODE_AUTH_PTN_UNKOWN,
                            KICAResult.MESSAGE_AUTH_PTN_UNKOWN);
                    callback.onResult(errres.toJSON());
                }
            } else {
                ErrorRes errorres = new ErrorRes(KICAResult.CODE_AUTH_NONE_CERT_LIST,
                        KICAResult.MESSAGE_AUTH_NONE_CERT_LIST);
                callback.onResult(errorres.toJSON());
            }
        } else {
            ErrorRes errorres = new ErrorRes(KICAResult.CODE_AUTH_PATTERN_CANCEL,
                    KICAResult.MESSAGE_AUTH_PATTERN_CANCEL);
            callback.onResult(errorres.toJSON());
        }
    }
}
