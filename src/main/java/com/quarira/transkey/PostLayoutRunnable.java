package com.quarira.transkey;

/** After the keypad is laid out, brings the input row to its end. */
public class PostLayoutRunnable implements Runnable {
    private final TransKeyCtrl ctrl;

    public PostLayoutRunnable(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void run() {
        TransKeyCtrl.getInputHandler(ctrl).sendEmptyMessage(0);
    }
}
