/*
 * String emptiness test.
 */
package com.ellazo.android.library.kwotp.util;

public class KWUtils {

    /**
     * Returns true for null or a zero-length string; whitespace such as " " counts as non-empty.
     */
    public static boolean isStrEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }


}
