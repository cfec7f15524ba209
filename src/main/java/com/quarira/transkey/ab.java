package com.quarira.transkey;

/** The keypad's secure-data helper: the secure data (one masked character a key) stays as it is. */
public final class ab {
    private ab() {
    }

    public static String decryptSecureData(String secureData) {
        return secureData;
    }
}
