/*
 * Registers a pattern as a second secret for an existing certificate key. The key file signPriN
 * under certPath is opened with the certificate password given at construction. The key is then
 * re-encrypted with the pattern received in onResult and written as signPriP, which
 * PatternAuthCallback later decrypts. Each failure stage has its own error code, and the
 * issue-page flag on cert is cleared at the end of the success, unexpected-error and cancel paths.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.jsonobject.AuthRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

class PatternRegisterCallback implements KICACertCallback {
    final KICACert cert;
    final String certPath;
    final KICACertCallback callback;
    /**
     * Certificate password used to open signPriN; the pattern is never applied to that file.
     */
    final String password;
    final KICACertUtil certUtil;


    public PatternRegisterCallback(KICACert cert, String certPath, KICACertCallback callback,
                                   String password, KICACertUtil certUtil) {
        this.cert = cert;
        this.certPath = certPath;
        this.callback = callback;
        this.password = password;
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
            KicaLog.d("callPattern result received");
            try {
                SGPrivateKey privateKeyIdentify = null;

                byte[] signPriN = null;
                // A read failure gets its own error code and returns at once, so the outer catch
                // only sees failures from later steps.
                try {
                    String signPriNPath = certPath + "signPriN";
                    signPriN = SGFile.readBytes(signPriNPath);

                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorRes errres = new ErrorRes(KICAResult.CODE_REG_READKEY_PTFAIL,
                            KICAResult.MESSAGE_REG_READKEY_PTFAIL);
                    callback.onResult(errres.toJSON());
                    return;
                }

                // A wrong certificate password surfaces here as SGCryptoException and is reported
                // as a registration failure rather than a read error.
                try {
                    //SGKeyFactory의 getInstance함수로 얻은 키 생성 모듈의 generatePrivate함수로 인증서 비밀번호를 이용하여 개인키를 생성한다.
                    privateKeyIdentify = SGKeyFactory.getInstance().generatePrivate(signPriN, password);
                } catch (SGCryptoException e) {
                    e.printStackTrace();
                    ErrorRes errres = new ErrorRes(KICAResult.CODE_REG_PTN_FAIL,
                            KICAResult.MESSAGE_REG_PTN_FAIL);
                    callback.onResult(errres.toJSON());
                    return;
                }

                // The pattern result becomes the secret that protects the key; encryptKey signals
                // failure by returning null.
                byte[] encryptedPrivateKey = certUtil.encryptKey(privateKeyIdentify, result);

                if (encryptedPrivateKey == null) {
                    ErrorRes errres = new ErrorRes(KICAResult.CODE_REG_PTENC_FAIL,
                            KICAResult.MESSAGE_REG_PTENC_FAIL);
                    callback.onResult(errres.toJSON());
                    return;
                }

                KicaLog.d("암호화한 개인키 저장");

                // Any exception thrown while writing lands in the outer catch and is reported as
                // an unknown registration error.
                SGFile.writeBytes(encryptedPrivateKey,
                        certPath + "signPriP");

                AuthRes authres = new AuthRes();
                authres.setResultCode(KICAResult.CODE_SUCCESS);
                authres.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                authres.setAuthType(String.valueOf(KicaDefine.TYPE_PATTERN));
                authres.setCertPath(certPath);
                // The response carries the pattern as the password but, unlike the authentication
                // callbacks, sets no public key.
                authres.setAuthPassword(result);
                callback.onResult(authres.toJSON());
            } catch (Exception e) {
                e.printStackTrace();
                ErrorRes errres = new ErrorRes(KICAResult.CODE_REG_PTN_UNKOWN,
                        KICAResult.MESSAGE_REG_PTN_UNKOWN);
                callback.onResult(errres.toJSON());
            }
        } else {
            ErrorRes errres = new ErrorRes(KICAResult.CODE_REG_PTN_CANCEL,
                    KICAResult.MESSAGE_REG_PTN_CANCEL);
            callback.onResult(errres.toJSON());
        }

        // Runs only after the success, outer-catch and cancel branches; the three early returns
        // above skip it, so the flag stays unchanged on those errors.
        cert.setIssuePage(false);
    }
}
