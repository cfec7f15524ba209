package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A masked character in the keypad's input row. */
public class CharKeyView extends TextView {
    public CharKeyView(TransKeyCtrl ctrl, Context context) {
        super(context);
        setFocusable(false);
    }
}
