/*
 * Turns the result Intent of the biometric step into a string for the wrapped callback. On
 * RESULT_OK it derives a value from the salt through getBioSecuValue, and on RESULT_CANCELED it
 * passes null. On result code 5 it forwards the "extraError" string. The issue-page flag is
 * cleared afterwards, whatever the result.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.IOException;

class BioResultCallback implements KICASIGN.Callback {
    final KICACert cert;
    final String salt;
    final KICACertCallback callback;

    public BioResultCallback(KICACert cert, String salt, KICACertCallback callback)
    {
        this.cert = cert;
        this.salt = salt;
        this.callback = callback;
    }

    @Override
    public void onReceived(Intent intent) {

        // An Intent without "resultCode", or with any other code, sends nothing to the callback.
        if (intent.hasExtra("resultCode")) {
            if (intent.getIntExtra("resultCode", 0) == 	Activity.RESULT_OK) {
                KicaLog.d("value received");
                String bio = null;
                try {
                    // If either exception is caught, bio stays null, so the callback gets null
                    // just as it does on a cancel.
                    bio = KicaUtil.getBioSecuValue(salt);
                } catch (SGCryptoException e) {
                    KicaLog.e("Failed to get bio secu value");
                    e.printStackTrace();
                } catch (IOException e) {
                    KicaLog.e("Failed to get bio secu value (salt)");
                    e.printStackTrace();
                }
                callback.onResult(bio);

            } else if (intent.getIntExtra("resultCode", 0) == Activity.RESULT_CANCELED) {
                KicaLog.d("생체인증 실패");
                callback.onResult(null);
            } else if (intent.getIntExtra("resultCode", 0) == 5) {
                callback.onResult(intent.getStringExtra("extraError"));
            }
        }

        // This runs even when no result was forwarded.
        cert.setIssuePage(false);
    }
}
