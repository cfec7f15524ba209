/*
 * Checked exception with no message or fields; callers tell it apart only by its type.
 */
package com.seltavel.cloud;

public class CancelException extends Exception {
    public CancelException() {
    }
}
