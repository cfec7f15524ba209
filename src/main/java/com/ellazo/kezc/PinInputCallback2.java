/*
 * Converts the PIN-entry Intent into the PIN string for the wrapped callback. RESULT_OK forwards
 * "inputPw", while RESULT_CANCELED sends null. The issue-page flag is cleared after every Intent,
 * even when nothing is forwarded.
 */
package com.ellazo.kezc;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.kezc.sign.service.KICASIGN;
import com.ellazo.kezc.util.KicaLog;

class PinInputCallback2 implements KICASIGN.Callback {
    final KICACert cert;
    final KICACertCallback callback;

    public PinInputCallback2( KICACert cert, KICACertCallback callback)
    {
        this.cert = cert;
        this.callback = callback;
    }

    @Override
    public void onReceived(Intent intent) {

        if ( intent.hasExtra("resultCode") ) {
            if ( intent.getIntExtra("resultCode", 0) == Activity.RESULT_OK ) {

                KicaLog.d("pinNumber received");
                // An empty entry is sent as null, the same signal used for a cancel, so the
                // receiver cannot tell the two cases apart.
                if (intent.getStringExtra("inputPw").equals("")) {
                    callback.onResult(null);
                } else {
                    callback.onResult(intent.getStringExtra("inputPw"));
                }

            } else if ( intent.getIntExtra("resultCode", 0) == Activity.RESULT_CANCELED ) {
                callback.onResult(null);
            }
        }

        cert.setIssuePage(false);
    }
}
