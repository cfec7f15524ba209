/*
 * Dismisses whichever dialog it is attached to on any button click. The popover owner is ignored
 * and no state is kept.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes the keypad's alert. */
public class NoAlertListener implements DialogInterface.OnClickListener {
    public NoAlertListener(TransKeyPopOver owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
