package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A masked key in the dialog keypad's input row. */
public class MaskImageViewDialog extends ImageView {
    public MaskImageViewDialog(TransKeyDialog owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
