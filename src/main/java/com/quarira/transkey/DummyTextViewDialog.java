package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A dummy character in the dialog keypad's input row. */
public class DummyTextViewDialog extends TextView {
    public DummyTextViewDialog(TransKeyDialog owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
