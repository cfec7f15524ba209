package com.quarira.transkey;

import android.view.View;

/** The dialog keypad's navigation button that cancels the input. */
public class CancelNaviClickListener implements View.OnClickListener {
    private final TransKeyDialog dialog;

    public CancelNaviClickListener(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.finishTransKey(false);
    }
}
