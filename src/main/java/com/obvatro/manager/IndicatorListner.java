/*
 * Callback interface whose single method, onHide(), signals a hide notification.
 */
package com.obvatro.manager;

public interface IndicatorListner {
    void onHide();
}
