/*
 * Checks and requests Android runtime permissions: checkDePermission reports whether any listed
 * permission is still missing, and checkPermission asks the system for all of them.
 */
package com.zentetro.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /** true when one of the permissions is not granted yet. */
    public static boolean checkDePermission(Activity activity, int requestCode, String[] permissions) {
        // Stops at the first missing permission; an empty array gives false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void checkPermission(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
