// Plain stand-in for the device's native ID/passport/card reader (com.quariro.izmobilereader, a
// native recogniser that can't be had here). It finds no edges and recognises nothing: every call
// answers the reader's failure code, so the callers take their "not recognised" paths.
package com.quariro.izmobilereader;

import android.graphics.Point;
import android.graphics.Rect;

public class IZMobileReaderJNI {
    /** The reader's answer for a frame it could not read. */
    public static final int ERR_NOT_RECOGNIZED = -1;

    public int findEdgePoints(int type, byte[] image, int length, int width, int height,
                              Rect guide, Rect screen, Rect roi, Point[] points) {
        return ERR_NOT_RECOGNIZED;
    }

    public int transformPerspective(int type, byte[] image, int length, int width, int height,
                                    Point[] points, IZMobileReaderResultRgb result) {
        return ERR_NOT_RECOGNIZED;
    }

    public int recognize(int type, byte[] image, int length, int width, int height,
                         Rect roi, int rotate, IZMobileReaderResult result) {
        return ERR_NOT_RECOGNIZED;
    }
}
