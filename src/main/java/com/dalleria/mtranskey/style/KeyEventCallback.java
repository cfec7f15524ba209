/*
 * Single-method callback that hands a KeyStyle to the implementer through onEvent.
 */
package com.dalleria.mtranskey.style;

public interface KeyEventCallback {
    void onEvent(KeyStyle keyStyle);
}
