/*
 * Receives a finished threat-app scan's result as a single string.
 */
package com.telsarix.v3mobileplus.interfaces;

public interface V3MobilePlusThreatAppListener {
    void OnThreatAppScanCompleted(String result);
}
