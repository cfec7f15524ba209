package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A typed key's image in the popover keypad's input row. */
public class HistoryImageView extends ImageView {
    public HistoryImageView(TransKeyPopOver owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
