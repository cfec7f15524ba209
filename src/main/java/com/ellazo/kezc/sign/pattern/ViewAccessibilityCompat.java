/*
 * Static wrapper that forwards an accessibility announcement to the given view and cannot be
 * instantiated.
 */
package com.ellazo.kezc.sign.pattern;

import android.view.View;

public class ViewAccessibilityCompat {
    private ViewAccessibilityCompat() {
    }

    public static void announceForAccessibility(View view, CharSequence text) {
        view.announceForAccessibility(text);
    }

}
