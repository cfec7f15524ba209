package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** The cursor mark after the typed keys. */
public class CursorView extends View {
    public boolean isImageCursor;

    public CursorView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
