package com.alnolia.dorvelix.lib_authwrapper;

/**
 * Results of AuthWrapper: fingerprint registration, and verification with its request code.
 */
public interface Auth_callback {
    void onResultRegister(boolean result, String msg);

    void onResultVerify(int requestCode, boolean result, String msg);
}
