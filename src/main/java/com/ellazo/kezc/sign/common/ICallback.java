package com.ellazo.kezc.sign.common;

import android.content.Intent;

/**
 * Receives the result intent of a certificate input screen.
 */
public interface ICallback {
    void onReceived(Intent intent);
}
