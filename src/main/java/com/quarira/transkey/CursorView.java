/*
 * A dark-gray image view used as the cursor mark; its two public flags start false and nothing
 * here reads them.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

/** The cursor mark after the typed keys. */
public class CursorView extends ImageView {
    public boolean isImageCursor;
    public boolean useCommonCursorImage;

    public CursorView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }
}
