package com.quarira.transkey;

import android.os.Handler;
import android.os.Looper;

/** Adds the cursor again once the input field has a height (it had none yet). */
public class RetryLayoutRunnable implements Runnable {
    private final TransKeyCtrl ctrl;

    public RetryLayoutRunnable(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(this, 100);
    }

    @Override
    public void run() {
        if (TransKeyCtrl.getEditText(ctrl).getHeight() > 0) {
            TransKeyCtrl.addSpacerTo(ctrl, TransKeyCtrl.getKeypadContainer(ctrl), TransKeyCtrl.getCtrlContext(ctrl));
        }
    }
}
