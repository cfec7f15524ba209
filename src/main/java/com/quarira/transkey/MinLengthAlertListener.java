/*
 * Dismisses whichever dialog it is attached to on any button click. The owner passed to the
 * constructor is neither stored nor used.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes the keypad's alert. */
public class MinLengthAlertListener implements DialogInterface.OnClickListener {
    public MinLengthAlertListener(TransKeyDialog owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
