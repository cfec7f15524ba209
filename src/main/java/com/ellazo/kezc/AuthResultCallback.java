/*
 * Checks a PIN the user entered against the stored encrypted signing key and reports the outcome
 * as JSON to the wrapped callback. onResult gets the PIN, or null when the user cancelled. It
 * reads the "signPriN" key file and the public key from "signCert" under certDir, and counts a
 * non-null result from decryptKey as a correct PIN. On success the PIN failure count is reset. On
 * failure the stored count goes to the cert's failure handler, whose answer chooses between a
 * plain mismatch error and a count-exceeded error. Each if/else branch below ends in one call to
 * the wrapped callback.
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

class AuthResultCallback implements KICACertCallback {
    final KICACert cert;
    /**
     * File paths are built by plain concatenation with this value, so it must already end with a
     * path separator.
     */
    final String certDir;
    final KICACertUtil certUtil;
    final KICACertCallback callback;

    public AuthResultCallback(KICACert cert, String certDir, KICACertUtil certUtil, KICACertCallback callback)
    {
        this.cert = cert;
        this.certDir = certDir;
        this.certUtil = certUtil;
        this.callback = callback;
    }

    @Override
    public void onResult(String pin) {
        if(pin != null) {
            KicaLog.d("doAuth callPin result received");
            // The file names match those written when a certificate is issued.
            String pri = certDir + "signPriN";
            String cert_path = certDir + "signCert";
            // A missing key file means no certificate is stored at this directory. It is reported
            // as CODE_AUTH_NONE_CERT_LIST, not as an I/O error.
            if(FileUtil.isFileExist(pri)) {
                try {
                    byte[] priv_ta8 = SGFile.readBytes(pri);
                    String cert_public = cert.getB64RawPubKey(cert_path);
                    // A null result from decryptKey is the only sign of a wrong PIN here. The
                    // decrypted key itself is not kept.
                    if(certUtil.decryptKey(priv_ta8, pin) != null) {
                        AuthRes getRes = new AuthRes();
                        getRes.setResultCode(KICAResult.CODE_SUCCESS);
                        getRes.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                        getRes.setAuthType(String.valueOf(KicaDefine.TYPE_PIN));
                        getRes.setCertPath(certDir);
                        getRes.setAuthPassword(pin);
                        getRes.setPublicKey(cert_public);
                        // The success JSON carries the PIN and the public key read above. The
                        // callback fires before the failure count is reset.
                        callback.onResult(getRes.toJSON());

                        // PIN번호 실패횟수 reset
                        cert.pinFailCountReset();
                    } else {

                        // The default of -1 is used when no count is stored under the TYPE_PIN
                        // key, and authFailCount receives that raw value.
                        int pinFailCount = KICACert.sharedPreferences.getInt(String.valueOf(KicaDefine.TYPE_PIN), -1);
                        ErrorRes getRes;

                        // A true result selects the count-exceeded error in place of the plain PIN
                        // failure.
                        boolean isRemoveCert = cert.authFailCount(pinFailCount,KicaDefine.TYPE_PIN);
                        if(isRemoveCert) {
                            getRes = new ErrorRes( KICAResult.CODE_AUTH_PIN_COUNT_FAIL
                                    , KICAResult.MESSAGE_AUTH_PIN_COUNT_FAIL);
                        } else {
                            getRes = new ErrorRes( KICAResult.CODE_AUTH_PIN_FAIL
                                    , KICAResult.MESSAGE_AUTH_PIN_FAIL);
                        }
                        callback.onResult(getRes.toJSON());
                    }
                } catch(IOException e) {
                    // An I/O failure while reading either file maps to the unknown PIN error code.
                    e.printStackTrace();
                    KicaLog.e(e.getMessage());
                    ErrorRes getRes = new ErrorRes( KICAResult.CODE_AUTH_PIN_UNKOWN
                            , KICAResult.MESSAGE_AUTH_PIN_UNKOWN);
                    callback.onResult(getRes.toJSON());
                }
            } else {
                ErrorRes getRes = new ErrorRes( KICAResult.CODE_AUTH_NONE_CERT_LIST
                        , KICAResult.MESSAGE_AUTH_NONE_CERT_LIST);
                callback.onResult(getRes.toJSON());
            }
        } else {
            // 사용자가 pin번호 입력단계에서 등록 취소
            ErrorRes getRes = new ErrorRes( KICAResult.CODE_AUTH_PIN_CANCEL
                    , KICAResult.MESSAGE_AUTH_PIN_CANCEL);
            callback.onResult(getRes.toJSON());
        }
    }
}
