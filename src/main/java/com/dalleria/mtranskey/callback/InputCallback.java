/*
 * Callback interface with a start notification and a stop notification.
 */
package com.dalleria.mtranskey.callback;

public interface InputCallback {
    void onStart();
    void onStop();
}
