package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the embedded keypad's input row. */
public class KeyImageViewCtrl extends ImageView {
    public KeyImageViewCtrl(TransKeyCtrl ctrl, Context context) {
        super(context);
        setFocusable(false);
    }
}
