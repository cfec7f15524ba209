/*
 * Show and hide callbacks, each receiving an MTranskey instance.
 */
package com.dalleria.mtranskey.listener;

import com.dalleria.mtranskey.MTranskey;

public interface OnVisibilityListener {
    void onShow(MTranskey mTranskey);
    void onHide(MTranskey mTranskey);
}
