package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the full-view keypad's input row. */
public class ImageKeyView extends ImageView {
    public ImageKeyView(TransKeyView owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
