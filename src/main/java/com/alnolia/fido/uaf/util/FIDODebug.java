package com.alnolia.fido.uaf.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Debug switch of the FIDO modules, and the helpers their self-checks use.
 */
public class FIDODebug {
    public static boolean Debug = false;

    /** Equality of two values; arrays compare by content, two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    /** The current time as yyyyMMddHHmmss, used to tag files and logs. */
    public static String getDateTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
