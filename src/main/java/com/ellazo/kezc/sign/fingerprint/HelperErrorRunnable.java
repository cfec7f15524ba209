/*
 * A delayed task that passes a fingerprint error from FingerprintUiHelper to its Callback's
 * onError after the error text has been shown.
 */
package com.ellazo.kezc.sign.fingerprint;

class HelperErrorRunnable implements Runnable {

    final FingerprintUiHelper helper;

    public HelperErrorRunnable(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        FingerprintUiHelper.getCallback(helper).onError();
    }
}
