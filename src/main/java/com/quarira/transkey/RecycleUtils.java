/*
 * Walks a view tree depth first, clearing each view's background and each ImageView's drawable. It
 * then empties every ViewGroup it visits, except adapter views.
 */
package com.quarira.transkey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Lets go of a keypad view tree's images before a new keypad replaces it. */
public final class RecycleUtils {
    private RecycleUtils() {
    }

    public static void recursiveRecycle(View view) {
        if (view == null) {
            return;
        }
        view.setBackground(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are cleared before the group is emptied, so getChildCount and getChildAt
            // still see every child during the loop.
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            // AdapterView does not support removeAllViews, so its children are cleared but left
            // attached.
            if (!(view instanceof android.widget.AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
