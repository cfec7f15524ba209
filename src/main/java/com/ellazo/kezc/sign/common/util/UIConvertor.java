package com.ellazo.kezc.sign.common.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name in the host app's package, so the SDK needs no R class of its own.
 */
public class UIConvertor {

    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceID(Context context, String name) {
        return id(context, name, "id");
    }

    public static int getLayoutResourceID(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int getDrawableResourceID(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int getColorResourceID(Context context, String name) {
        return id(context, name, "color");
    }

    public static int getStringResourceID(Context context, String name) {
        return id(context, name, "string");
    }

    public static String getStringResourceByName(Context context, String name) {
        return context.getString(getStringResourceID(context, name));
    }
}
