package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** An image of a typed key in the keypad's input row. */
public class NaviImageView extends ImageView {
    public NaviImageView(TransKeyCtrl ctrl, Context context) {
        super(context);
        setFocusable(false);
    }
}
