package com.quarira.transkey.util;

import android.content.Context;

/** The dialog and popover keypads' licence check: {@link LicenseChecker} under the name they call. */
public class IntegrityChecker extends LicenseChecker {

    public IntegrityChecker(Context context, String licensePath) {
        super(context, licensePath);
    }

    public int check() {
        return checkAllFeatures();
    }

    /** Hidden texts stay as they are. */
    public static String decode(Object text) {
        return (String) text;
    }
}
