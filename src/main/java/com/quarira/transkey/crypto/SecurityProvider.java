/*
 * Defines a JCA provider whose entries come from encoded strings and installs it in Security at
 * most once per successful registration. Construction runs ProviderRegistrar, then populate, then
 * putAlgorithms, so entries exist before register hands the instance to Security.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.util.ScreenUtil;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

public final class SecurityProvider extends Provider{
    public static final String tag = "";
    /**
     * Read and written only under the class lock in register; it stays false after a
     * SecurityException, so register can be retried.
     */
    private static boolean registered = false;
    private static final String placeholder = "";

    /**
     * Adds 23 entries; keys are decoded by ScreenUtil.decodeString and values by decode.
     */
    private void putAlgorithms() {
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
        put(ScreenUtil.decodeString(""), decode(""));
    }

    public static void register() {
        synchronized (SecurityProvider.class) {
            if (registered) return;
            try {
                SecurityProvider provider = new SecurityProvider();

                // Scans providers in order; at the first name match, the new provider is inserted
                // at that loop index and the search stops.
                Provider[] providers = Security.getProviders();
                for (int i = 0; i < providers.length; i++) {
                    if (providers[i].getName().equals(ScreenUtil.decodeString(""))) {
                        Security.insertProviderAt(provider, i);
                        registered = true;
                        return;
                    }
                }
                // No name matched, so the provider is appended as least preferred.
                Security.addProvider(provider);
                registered = true;

            } catch (SecurityException se) {
                System.out.println(decode("") + se);
            }
        }
    }

    public SecurityProvider() {
        super("", 0.1, "");

        // Fills entries during construction, before any caller can register the instance.
        AccessController.doPrivileged(new ProviderRegistrar(this));


    }

    public static void populate(SecurityProvider p) {
        p.putAlgorithms();
    }

    // XORs characters alternately with 68 and 62, walking from the end of the string
    public static String decode(Object str) {
        char firstLayer;
        char secondLayer;

        // Non-String input throws ClassCastException and null throws NullPointerException; an
        // empty string gives an empty result.
        int length = ((String) str).length();
        char[] result = new char[length];
        int i = length - 1;
        while (i >= 0) {
            firstLayer = ((String) str).charAt(i);
            result[i] = (char) (firstLayer ^ 68);
            // For 3 characters, indexes 2, 1, 0 get 68, 62, 68 and the loop breaks here; for 4,
            // index 0 gets 62 and the loop ends when i goes below zero.
            if (i == 0) {
                break;
            }
            --i;
            secondLayer = ((String) str).charAt(i);
            result[i] = (char) (secondLayer ^ 62);
            --i;
        }

        return new String(result);
    }


}
