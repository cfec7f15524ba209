/*
 * A Runnable that shows a short toast, on the activity held by the host's cert, saying the entered
 * pattern did not match.
 */
package com.ellazo.kezc;

import android.widget.Toast;

class PatternMismatchToast2 implements Runnable {
    final PatternSecuValueCallback host;

    public PatternMismatchToast2(PatternSecuValueCallback host)
    {
        this.host = host;
    }

    @Override
    public void run() {
        Toast.makeText(host.cert.mActivity, "PATTERN 일치 하지 않습니다", Toast.LENGTH_SHORT).show();
    }
}
