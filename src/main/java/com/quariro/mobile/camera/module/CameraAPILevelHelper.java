/*
 * True when the running Android API level is 14 or higher.
 */
package com.quariro.mobile.camera.module;

import android.os.Build;

public class CameraAPILevelHelper {
    public static boolean isSupportAPI14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
