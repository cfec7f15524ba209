/*
 * Forwards every configuration change, whatever changed, to the embedded keypad's
 * showKeypad_changeOrientation, which lays it out again; low-memory calls do nothing.
 */
package com.quarira.transkey;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/** Lays the keypad out again when the orientation changes. */
public class KeypadComponentCallbacks implements ComponentCallbacks {
    private final TransKeyCtrl ctrl;

    public KeypadComponentCallbacks(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ctrl.showKeypad_changeOrientation();
    }

    @Override
    public void onLowMemory() {
    }
}
