package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A masked key in the full-view keypad's input row. */
public class AsteriskImageView extends ImageView {
    public AsteriskImageView(TransKeyView owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
