package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** The last typed key's image in the full-view keypad's input row. */
public class InputImageView extends ImageView {
    public InputImageView(TransKeyView owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
