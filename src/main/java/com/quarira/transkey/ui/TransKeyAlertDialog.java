package com.quarira.transkey.ui;

import android.app.AlertDialog;
import android.content.Context;

/** The keypad's alert (too short, help, licence refusal). */
public class TransKeyAlertDialog extends AlertDialog.Builder {
    public TransKeyAlertDialog(Context context) {
        super(context);
        setCancelable(false);
    }
}
