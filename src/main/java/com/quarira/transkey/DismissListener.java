/*
 * Cancels the popover's input when its window is dismissed before the input has finished.
 */
package com.quarira.transkey;

import android.widget.PopupWindow;

/** The popover closed without done: the input is cancelled. */
public class DismissListener implements PopupWindow.OnDismissListener {
    private final TransKeyPopOver popover;

    public DismissListener(TransKeyPopOver popover) {
        this.popover = popover;
    }

    @Override
    public void onDismiss() {
        // Skipped once the popover reports it is finished, so a dismiss after completion does not
        // cancel.
        if (!TransKeyPopOver.isFinished(popover)) {
            TransKeyPopOver.cancelInput(popover, null);
        }
    }
}
