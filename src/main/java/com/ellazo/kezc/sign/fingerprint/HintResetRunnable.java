/*
 * Returns a FingerprintUiHelper's views to their idle state: hint color, hint text and the default
 * fingerprint icon. showError posts it 1600 ms after each message and removes earlier posts, and
 * onAuthenticationSucceeded removes it so the success text stays.
 */
package com.ellazo.kezc.sign.fingerprint;

import com.ellazo.kezc.sign.common.util.UIConvertor;

class HintResetRunnable implements Runnable {

    final FingerprintUiHelper helper;

    public HintResetRunnable(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        FingerprintUiHelper.getStatusView(helper).setTextColor(
                FingerprintUiHelper.getStatusView(helper).getResources().getColor(
                        UIConvertor.getColorResourceID(FingerprintUiHelper.getContext(helper), "hint_color"), null));
        FingerprintUiHelper.getStatusView(helper).setText(
                UIConvertor.getStringResourceByName(FingerprintUiHelper.getContext(helper), "fingerprint_hint"));
        FingerprintUiHelper.getIcon(helper).setImageResource(
                UIConvertor.getDrawableResourceID(FingerprintUiHelper.getContext(helper), "ic_fp_40px"));
    }
}
