package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A typed character in the dialog keypad's input row. */
public class InputTextViewDialog extends TextView {
    public InputTextViewDialog(TransKeyDialog owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
