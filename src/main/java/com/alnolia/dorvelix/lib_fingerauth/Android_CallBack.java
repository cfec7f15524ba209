package com.alnolia.dorvelix.lib_fingerauth;

/**
 * Results of Android_Finger: registration scan, and verification with its request code.
 */
public interface Android_CallBack {
    void onResultRegisterScan(boolean result, String msg);

    void onResultFingerPrint(int requestCode, boolean result, String msg);
}
