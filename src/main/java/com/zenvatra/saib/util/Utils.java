package com.zenvatra.saib.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Small helpers of the scraping SDK. */
public final class Utils {
    private Utils() {
    }

    /** A stable id of this device and app (from ANDROID_ID). */
    public static String getDeviceUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = (androidId == null ? "" : androidId) + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** True for a non-null, non-blank string. */
    public static boolean checkStringVaild(String value) {
        return value != null && value.trim().length() > 0;
    }
}
