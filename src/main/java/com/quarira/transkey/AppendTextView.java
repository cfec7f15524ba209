package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A masked character in the full-view keypad's input row. */
public class AppendTextView extends TextView {
    public AppendTextView(TransKeyView owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
