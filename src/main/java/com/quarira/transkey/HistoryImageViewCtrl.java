package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image, redrawn from the cipher data, in the embedded keypad's input row. */
public class HistoryImageViewCtrl extends ImageView {
    public HistoryImageViewCtrl(TransKeyCtrl ctrl, Context context) {
        super(context);
        setFocusable(false);
    }
}
