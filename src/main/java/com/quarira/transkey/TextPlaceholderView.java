/*
 * A TextView made unfocusable at construction. Its popover owner argument is not stored.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** The popover keypad's input label. */
public class TextPlaceholderView extends TextView {
    public TextPlaceholderView(TransKeyPopOver owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
