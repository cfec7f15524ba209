package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the dialog keypad's input row. */
public class ImageViewDialog extends ImageView {
    public ImageViewDialog(TransKeyDialog owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
