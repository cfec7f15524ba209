package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the dialog keypad's input row. */
public class CipherImageView extends ImageView {
    public CipherImageView(TransKeyDialog owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
