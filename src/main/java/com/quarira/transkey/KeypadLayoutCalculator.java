package com.quarira.transkey;

import android.content.Context;
import android.util.DisplayMetrics;

/** The screen's size and density, for laying out the dialog keypad's key rows. */
public class KeypadLayoutCalculator {

    public int keyRowHeight;
    private DisplayMetrics metrics;
    private boolean tablet;

    public void calculate(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Key row height: 48dp. */
    public void loadDimensions() {
        keyRowHeight = (int) (48 * metrics.density);
    }

    public int getRowHeight() {
        return keyRowHeight;
    }

    /** The longer screen side in pixels. */
    public int getDensity() {
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public float getSpacing() {
        return metrics.density;
    }

    public float getScaleX() {
        return metrics.widthPixels / (360f * metrics.density);
    }

    public boolean isTablet() {
        return tablet;
    }
}
