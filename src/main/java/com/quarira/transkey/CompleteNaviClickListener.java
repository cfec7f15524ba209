package com.quarira.transkey;

import android.view.View;

/** The dialog keypad's navigation button that completes the input. */
public class CompleteNaviClickListener implements View.OnClickListener {
    private final TransKeyDialog dialog;

    public CompleteNaviClickListener(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.finishTransKey(true);
    }
}
