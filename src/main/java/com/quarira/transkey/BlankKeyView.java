package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A masked character in the keypad's input row. */
public class BlankKeyView extends TextView {
    public BlankKeyView(TransKeyCtrl ctrl, Context context) {
        super(context);
        setFocusable(false);
    }
}
