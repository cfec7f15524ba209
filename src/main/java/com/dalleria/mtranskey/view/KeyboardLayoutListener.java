/*
 * One-shot layout listener attached to a key view. On the first global layout pass it unregisters
 * itself and redraws the key's image. If the key is the last child of the last row and
 * suppressSwap is false, it also asks the keyboard to swap keyboards.
 */
package com.dalleria.mtranskey.view;

import android.view.ViewTreeObserver;

public final class KeyboardLayoutListener
implements ViewTreeObserver.OnGlobalLayoutListener {
    final KeyView owner;
    final int rowIndex;
    final KeyboardView keyboard;
    final int childIndex;
    final KeyRowLayout parentLayout;
    final boolean suppressSwap;

    public KeyboardLayoutListener(KeyView owner, int rowIndex, KeyboardView keyboard, int childIndex, KeyRowLayout parentLayout, boolean bl) {
        this.owner = owner;
        this.rowIndex = rowIndex;
        this.keyboard = keyboard;
        this.childIndex = childIndex;
        this.parentLayout = parentLayout;
        this.suppressSwap = bl;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first keeps later layout passes from redrawing again or triggering
        // repeated swaps.
        this.owner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.owner.redrawKeyImage();
        if (this.rowIndex == this.keyboard.getRows().length - 1 && this.childIndex == this.parentLayout.getChildCount() - 1 && !this.suppressSwap) {
            this.keyboard.getKeyboard().swapKeyboard();
        }
    }
}
