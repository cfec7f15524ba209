/*
 * Handles the fingerprint dialog's cancel button. It closes the host FingerPrint activity, which
 * finishes with RESULT_CANCELED and no data, then dismisses the dialog if it is still attached.
 */
package com.ellazo.kezc.sign.fingerprint;

import android.util.Log;
import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final FingerprintAuthenticationDialogFragment fragment;

    public CancelClickListener(FingerprintAuthenticationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        Log.e("Fingerprint", "onClick!!!!");

        FingerprintAuthenticationDialogFragment.getFingerPrintActivity().close();

        if (fragment.getFragmentManager() != null) {
            fragment.dismissAllowingStateLoss();
        }
    }
}
