// Plain stand-in for the native reader's result (com.quariro.izmobilereader, not available here):
// the fields its callers read and fill.
package com.quariro.izmobilereader;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public class IZMobileReaderResult {
    public byte[] rgbData;
    public int rgbDataLen;
    public int rgbWidth;
    public int rgbHeight;
    public Rect guideRect;
    public Rect screenRect;
    public Rect faceRect = new Rect();
    public byte[] faceImage;
    public int valid;
    public final Map<String, String> fields = new HashMap<>();

    public String field(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }
}
