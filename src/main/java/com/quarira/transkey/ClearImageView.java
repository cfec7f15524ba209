/*
 * An unfocusable image view for the popover's clear mark; the owner argument is not kept.
 */
package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** The popover keypad's clear mark. */
public class ClearImageView extends ImageView {
    public ClearImageView(TransKeyPopOver owner, Context context) {
        super(context);
        setFocusable(false);
    }
}
