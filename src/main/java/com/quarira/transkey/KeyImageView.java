package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the popover keypad's input row. */
public class KeyImageView extends ImageView {
    public KeyImageView(TransKeyPopOver owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
