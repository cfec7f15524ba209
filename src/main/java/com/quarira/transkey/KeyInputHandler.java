package com.quarira.transkey;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Keeps the input row scrolled to its last key on each message. */
public class KeyInputHandler extends Handler {
    private final TransKeyCtrl ctrl;

    public KeyInputHandler(TransKeyCtrl ctrl) {
        super(Looper.getMainLooper());
        this.ctrl = ctrl;
    }

    @Override
    public void handleMessage(Message msg) {
        if (TransKeyCtrl.getEditText(ctrl) != null) {
            TransKeyCtrl.hideKeypadViews(ctrl);
        }
    }
}
