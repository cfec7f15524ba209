/*
 * Turns the pattern input screen's result intent into the value passed to callback. An OK result
 * with a non-empty inputPw is run through KicaUtil.getPTSecuValue with salt. An empty input and a
 * cancel are both passed on as null, the empty one after a notice is posted to the activity's UI
 * thread. An intent without a resultCode, or with any other code, reaches no callback. Every
 * intent ends by calling cert.setIssuePage(false).
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;
import com.ellazo.kezc.util.KicaLog;
import com.ellazo.kezc.util.KicaUtil;
import com.sg.welleza.api.exception.SGCryptoException;

class PatternSecuValueCallback implements KICASIGN.Callback {
    final KICACert cert;
    final KICACertCallback callback;
    final String salt;

    public PatternSecuValueCallback(KICACert cert, KICACertCallback callback, String salt)
    {
        this.cert = cert;
        this.callback = callback;
        this.salt = salt;
    }

    @Override
    public void onReceived(Intent intent) {

        if (intent.hasExtra("resultCode")) {
            if (intent.getIntExtra("resultCode", 0) == Activity.RESULT_OK) {
                KicaLog.d("pattern value received");
                String pattern = null;
                if (intent.getStringExtra("inputPw").equals("")) {
                    cert.mActivity.runOnUiThread(new PatternMismatchToast2(PatternSecuValueCallback.this));
                    callback.onResult(null);
                } else {
                    try {
                        pattern = KicaUtil.getPTSecuValue(intent.getStringExtra("inputPw"), salt);
                    } catch (SGCryptoException e) {
                        KicaLog.e("Failed to get Pattern secu value");
                        e.printStackTrace();
                    }
                    KicaLog.d("Pattern secu value generated");

                    callback.onResult(pattern);
                }
            } else if (intent.getIntExtra("resultCode", 0) == Activity.RESULT_CANCELED) {
                callback.onResult(null);
            }
        }

        cert.setIssuePage(false);
    }
}
