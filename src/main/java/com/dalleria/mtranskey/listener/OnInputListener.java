/*
 * Input event callbacks; each method receives an MTranskey instance, and the length callback also
 * gets the current and maximum lengths.
 */
package com.dalleria.mtranskey.listener;

import com.dalleria.mtranskey.MTranskey;

public interface OnInputListener {
    void onDone(MTranskey mTranskey);
    void onCancel(MTranskey mTranskey);
    void onLengthChanged(MTranskey mTranskey, int currentLength, int maxLength);
    void onMaxLengthOver(MTranskey mTranskey);
    void onMinLengthUnder(MTranskey mTranskey);
}
