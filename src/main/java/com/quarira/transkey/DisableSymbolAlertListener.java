/*
 * An alert button handler for the dialog keypad that only dismisses the clicked dialog; the owner
 * argument is not stored.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes the keypad's alert. */
public class DisableSymbolAlertListener implements DialogInterface.OnClickListener {
    public DisableSymbolAlertListener(TransKeyDialog owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
