// Plain stand-in for the native reader's licence check (com.quariro.izmobilereader, not available
// here). As a licence check with no licence server it always refuses: -1, package licence failed.
package com.quariro.izmobilereader;

import android.content.Context;

public class IZMobileReaderLicenseJNI {

    public static int checkLicense(Context context) {
        return -1;
    }

    /** The recognition types the licence allows: none. */
    public static int[] getRecognitionType() {
        return new int[0];
    }
}
