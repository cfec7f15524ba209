/*
 * Lazily created, synchronized singleton that stores a device id set by callers; the context
 * passed to getInstance is not used here.
 */
package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;

public class SecureViewController {
    private static SecureViewController instance;
    private int deviceId;

    private SecureViewController() {
    }

    public static synchronized SecureViewController getInstance(Context ctx) {
        if (instance == null) {
            instance = new SecureViewController();
        }
        return instance;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
}
