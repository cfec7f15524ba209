package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A typed character in the popover keypad's input row. */
public class CharTextView extends TextView {
    public CharTextView(TransKeyPopOver owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
