/*
 * Checked exception without message, cause or fields; callers recognise it only by its type.
 */
package com.seltavel.cloud;

public class CmsSignExeption extends Exception {
    public CmsSignExeption() {
    }
}
