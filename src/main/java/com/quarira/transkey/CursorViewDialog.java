package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

/** The cursor mark of the dialog keypad's input row. */
public class CursorViewDialog extends ImageView {
    public CursorViewDialog(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
