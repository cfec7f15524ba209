package com.ellazo.kezc.sign.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The value a successful fingerprint hands back: 32 random bytes made once per app and kept in its preferences.
 */
public class PassUtil {

    private static final String PREFS = "kica_fingerprint";
    private static final String KEY = "certPassword";

    public static byte[] getCertificatePasswordForFingerPrint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        if (stored == null) {
            byte[] value = new byte[32];
            new SecureRandom().nextBytes(value);
            stored = Base64.encodeToString(value, Base64.NO_WRAP);
            prefs.edit().putString(KEY, stored).apply();
        }
        return Base64.decode(stored, Base64.NO_WRAP);
    }
}
