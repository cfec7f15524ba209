// Plain stand-in for the device's native reader engine (com.quariro.izmobilereader, not available
// here): it takes its settings and data file paths, and, like IZMobileReaderJNI, reads nothing.
package com.quariro.izmobilereader;

import android.content.Context;

import java.util.Vector;

public class IZMobileleader extends IZMobileReaderJNI {

    public int init(Context context) {
        return 0;
    }

    public int setDomain(int domain, Vector<String> paths, Vector<String> names) {
        return 0;
    }

    public int setConfigurations(int group, int key, String value) {
        return 0;
    }

    public int setLanguageCode(int domain, int language) {
        return 0;
    }

    /** Suitability score of a frame for reading, 0 to 100: none here. */
    public int analyzeOcrSuitability(int type, byte[] image, int length, int width, int height) {
        return 0;
    }

    public void release() {
    }
}
