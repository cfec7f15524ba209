package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    public static final String V3_PACKAGE_NAME = "com.telsarix.v3mobileplus";

    /** True when the V3 app that serves the content provider is not there. */
    public boolean isV3MPLowerVersion(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(V3_PACKAGE_NAME, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public boolean isV3MPLowerVersionForSecureView(Context ctx) {
        return isV3MPLowerVersion(ctx);
    }
}
