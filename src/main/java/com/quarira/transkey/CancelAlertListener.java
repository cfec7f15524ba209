package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes the keypad's alert. */
public class CancelAlertListener implements DialogInterface.OnClickListener {
    public CancelAlertListener(TransKeyPopOver owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
