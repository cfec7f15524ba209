package com.ellazo.kezc.sign.fingerprint;

import android.app.Dialog;
import android.content.Context;

class NoBackDialog extends Dialog {

    final FingerprintAuthenticationDialogFragment fragment;

    public NoBackDialog(FingerprintAuthenticationDialogFragment fragment, Context context, int theme) {
        super(context, theme);
        this.fragment = fragment;
    }

    // Back key is ignored so the dialog can only be closed by its buttons
    @Override
    public void onBackPressed() {

    }
}
