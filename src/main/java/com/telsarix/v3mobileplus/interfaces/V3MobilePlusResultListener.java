/*
 * Callbacks for patch state, start and status events; V3MobilePlusCtl keeps registered
 * implementations.
 */
package com.telsarix.v3mobileplus.interfaces;

public interface V3MobilePlusResultListener {
    void OnPatchState(boolean state);

    void OnV3MobilePlusStarted();

    void OnV3MobilePlusStatus(int state, String param);
}
