package com.dalleria.license;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the keypad maker's licence library (com.dalleria.license, not in this tree, no
 * public artifact): the licence file check that the keypads call. A licence is read from the
 * path given (a file, or an asset of that name); none ships with the app and no issuer key is held here to verify one, so every
 * check refuses: -1 when there is no licence file, -2 when one is there but cannot be verified.
 */
public class RSLicenseChecker {

    public static final int ERROR_NO_LICENSE = -1;
    public static final int ERROR_NOT_VERIFIED = -2;

    private static RSLicenseChecker instance;
    private final Context context;
    private int status = ERROR_NO_LICENSE;

    private RSLicenseChecker(Context context) {
        this.context = context;
    }

    public static synchronized RSLicenseChecker getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new RSLicenseChecker(context);
        }
        return instance;
    }

    public int checkLicenseFile(String path) {
        status = exists(path) ? ERROR_NOT_VERIFIED : ERROR_NO_LICENSE;
        return status;
    }

    private boolean exists(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        if (new File(path).isFile()) {
            return true;
        }
        try {
            context.getAssets().open(path).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True only after a licence was verified. */
    public boolean doubleCheckLicense() {
        return status >= 0;
    }

    /** The product a verified licence names, or null. */
    public String getProductName() {
        return null;
    }

    /** The product version a verified licence names ("" when none is verified). */
    public String getProductVersion() {
        return "";
    }

    /** The licensed options of a verified licence, or null. */
    public String getSchema_Options() {
        return null;
    }
}
