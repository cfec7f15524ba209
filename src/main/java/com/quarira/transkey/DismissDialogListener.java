/*
 * An alert button handler for the full-view keypad: any button just dismisses the dialog, and the
 * owner is not kept.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes the full-view keypad's alert. */
public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(TransKeyView owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
