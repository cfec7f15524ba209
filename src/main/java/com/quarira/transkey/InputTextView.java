package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A typed character in the full-view keypad's input row. */
public class InputTextView extends TextView {
    public InputTextView(TransKeyView owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
