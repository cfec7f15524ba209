package com.ellazo.ucpid.util;

import java.security.SecureRandom;

/** Helpers of the UCPID structures. */
public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] getRandomBytes(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A titled block for toString(): the class name, then its ASN.1 dump. */
    public static String getDecoration(String className, String body) {
        return "==== " + className + " ====\n" + body;
    }
}
