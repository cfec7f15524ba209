/*
 * Finishes biometric registration for one certificate. Given the value the biometric step returns,
 * it decrypts the PIN-protected private key in certDir and encrypts it again under that value as
 * signPriB. Known biometric failure messages, an unreadable key file, a failed PIN decryption, a
 * failed encryption and any other exception each become an ErrorRes JSON for the wrapped callback,
 * and a null result is reported as a cancel. On success the callback gets an AuthRes naming the
 * bio auth type, the folder and the biometric value as the auth password.
 */
package com.ellazo.kezc;

import com.ellazo.kezc.jsonobject.AuthRes;
import com.ellazo.kezc.jsonobject.ErrorRes;
import com.ellazo.kezc.util.KICACertUtil;
import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;
import com.ellazo.kezc.util.KicaLog;
import com.sg.welleza.api.crypto.SGBase64;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;

import java.io.IOException;

// 생체인증 결과 값으로 개인키를 다시 암호화하여 signPriB로 저장한다.
class BioRegisterCallback implements KICACertCallback {

    final KICACert cert;
    final KICACertCallback callback;
    /**
     * File names are appended straight onto this folder, so it must end with a separator for
     * signPriN and signPriB to land inside it.
     */
    final String certDir;
    /**
     * The password that the stored signPriN key is encrypted under.
     */
    final String pin;
    final KICACertUtil util;

    public BioRegisterCallback(final KICACert cert, final KICACertCallback callback, final String certDir, final String pin,
            final KICACertUtil util) {
        this.cert = cert;
        this.callback = callback;
        this.certDir = certDir;
        this.pin = pin;
        this.util = util;
    }

    @Override
    public void onResult(String result) {
        // Only a non-null result gets this far; null skips to the cancel error at the end.
        if (result != null) {
            KicaLog.d("callBio result received");
            try {
                // The biometric step reports its failures as these message strings in place of a
                // value. Each maps to its own code and returns before the string could be used as
                // a key password.
                if (result.equals(KICAResult.MESSAGE_NOT_SUPPORT_BIO)) {
                    ErrorRes el = new ErrorRes(KICAResult.CODE_NOT_SUPPORT_BIO, KICAResult.MESSAGE_NOT_SUPPORT_BIO);
                    callback.onResult(el.toJSON());
                    return;
                }
                if (result.equals(KICAResult.MESSAGE_NOT_DEVICEREG_BIO)) {
                    ErrorRes el = new ErrorRes(KICAResult.CODE_NOT_DEVICEREG_BIO, KICAResult.MESSAGE_NOT_DEVICEREG_BIO);
                    callback.onResult(el.toJSON());
                    return;
                }
                if (result.equals(KICAResult.MESSAGE_CANCEL_SYSTEM_BIO)) {
                    ErrorRes el = new ErrorRes(KICAResult.CODE_CANCEL_SYSTEM_BIO, KICAResult.MESSAGE_CANCEL_SYSTEM_BIO);
                    callback.onResult(el.toJSON());
                    return;
                }
                if (result.equals(KICAResult.MESSAGE_LOCK_SYSTEM_BIO)) {
                    ErrorRes el = new ErrorRes(KICAResult.CODE_LOCK_SYSTEM_BIO, KICAResult.MESSAGE_LOCK_SYSTEM_BIO);
                    callback.onResult(el.toJSON());
                    return;
                }
                //암호화증서 읽어와서 pin으로 복호화.
                //개인키 경로는 cert_dir/signPriN
                String privateKeyPath = certDir + "signPriN";
                byte[] encryptedKey = null;
                try {
                    // A missing or unreadable signPriN stops here with the read-key error, before
                    // the PIN is tried.
                    encryptedKey = SGFile.readBytes(privateKeyPath);
                } catch (java.io.IOException io) {
                    io.printStackTrace();
                    ErrorRes el = new ErrorRes(KICAResult.CODE_REG_READKEY_BIOFAIL, KICAResult.MESSAGE_REG_READKEY_BIOFAIL);
                    callback.onResult(el.toJSON());
                    return;
                }

                SGPrivateKey privateKey = null;
                try {
                    // A wrong PIN or a damaged key file comes back as SGCryptoException and is
                    // reported as a registration failure.
                    privateKey = SGKeyFactory.getInstance().generatePrivate(encryptedKey, pin);
                } catch (SGCryptoException exception) {
                    exception.printStackTrace();
                    ErrorRes el = new ErrorRes(KICAResult.CODE_REG_BIO_FAIL, KICAResult.MESSAGE_REG_BIO_FAIL);
                    callback.onResult(el.toJSON());
                    return;
                }

                // 개인키 암호화
                byte[] ed = util.encryptKey(privateKey, result);
                // encryptKey signals failure with null rather than an exception, so null is
                // checked here.
                if (ed == null) {
                    ErrorRes el = new ErrorRes(KICAResult.CODE_REG_BIOENC_FAIL, KICAResult.MESSAGE_REG_BIOENC_FAIL);
                    callback.onResult(el.toJSON());
                    return;
                }
                KicaLog.d("암호화한 개인키 : " + SGBase64.encode(ed));

                // 암호화된 개인키 저장
                SGFile.writeBytes(ed, certDir +"signPriB");

                // Built only after signPriB is written. If that write throws, the outer catch
                // reports the unknown-error code instead.
                AuthRes rs = new AuthRes();
                rs.setResultCode(KICAResult.CODE_SUCCESS);
                rs.setResultMsg(KICAResult.MESSAGE_SUCCESS);
                rs.setAuthType(String.valueOf(KicaDefine.TYPE_BIO));
                rs.setCertPath(certDir);
                // The auth password handed back is the biometric value itself, the same value the
                // new signPriB was encrypted under.
                rs.setAuthPassword(result);

                callback.onResult(rs.toJSON());
                return;

            } catch (Exception e) {
                e.printStackTrace();
                ErrorRes el = new ErrorRes(KICAResult.CODE_REG_BIO_UNKOWN, KICAResult.MESSAGE_REG_BIO_UNKOWN);
                callback.onResult(el.toJSON());
                return;
            }
        }

        // Reached only when result is null.
        ErrorRes el = new ErrorRes(KICAResult.CODE_REG_BIO_CANCEL, KICAResult.MESSAGE_REG_BIO_CANCEL);
        callback.onResult(el.toJSON());
    }
}
