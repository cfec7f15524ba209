/*
 * A Runnable that shows a short toast on the host cert's activity saying the entered PIN did not
 * match.
 */
package com.ellazo.kezc;

import android.widget.Toast;

class PinMismatchToast2 implements Runnable {
    final PinSecuValueCallback host;

    public PinMismatchToast2(PinSecuValueCallback host)
    {
        this.host = host;
    }

    @Override
    public void run() {
        Toast.makeText(host.cert.mActivity, "PIN번호가 일치 하지 않습니다", Toast.LENGTH_SHORT).show();
    }
}
