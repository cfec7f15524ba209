/*
 * Receives one root-check outcome as integrity, result, info text and realtime values.
 */
package com.telsarix.v3mobileplus.interfaces;

public interface V3MobilePlusRootCheckResultListener {
    void onScanResult(int integrity, int result, String info, int realtime);
}
