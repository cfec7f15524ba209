/*
 * Caches a context's display metrics and derives the screen's physical diagonal, pixel size,
 * density and scale from them. init must come before calculate, and calculate before any getter,
 * because metrics is null until calculate runs.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** The screen's size, density and orientation, for laying out the popover keypad. */
public class ScreenMetrics {

    public double screenInches;
    private Context context;
    private DisplayMetrics metrics;

    public void init(Context context) {
        this.context = context;
    }

    public void calculate() {
        metrics = context.getResources().getDisplayMetrics();
        // Physical inches per axis are pixels over dots per inch; for example, 1080 px at 400 xdpi
        // gives 2.7 in.
        double w = metrics.widthPixels / (double) metrics.xdpi;
        double h = metrics.heightPixels / (double) metrics.ydpi;
        // The diagonal comes from Pythagoras: 2.7 and 4.8 inches give about 5.5.
        screenInches = Math.sqrt(w * w + h * h);
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }

    /** Width over the 360dp reference width. */
    public float getScaleRatio() {
        // For example, 1080 px wide at density 3.0 gives 1080 / 1080 = 1.0.
        return metrics.widthPixels / (360f * metrics.density);
    }

    public float getDensity() {
        return metrics.density;
    }

    public boolean isPortrait() {
        // Any orientation other than landscape, including undefined or square, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
