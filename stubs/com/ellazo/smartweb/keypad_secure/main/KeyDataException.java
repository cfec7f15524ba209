// Stand-in for the outside secure-keypad SDK (com.ellazo.smartweb.keypad_secure): only the members its callers use.
package com.ellazo.smartweb.keypad_secure.main;

/** The keypad's result could not be decrypted. */
public class KeyDataException extends Exception {
    public KeyDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
