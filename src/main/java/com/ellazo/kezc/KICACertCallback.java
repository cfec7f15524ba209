package com.ellazo.kezc;

/**
 * Receives the JSON result of a KICACert call (or, from an input screen, the entered value; null on cancel).
 */
public interface KICACertCallback {
    void onResult(String result);
}
