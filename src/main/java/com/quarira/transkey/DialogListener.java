package com.quarira.transkey;

import android.view.View;

/** Told when the dialog keypad has built its layout (its root view). */
public interface DialogListener {
    void onCreated(TransKeyDialog dialog, View root);
}
