/*
 * A delayed task that reports a matched fingerprint to the helper's Callback once the success
 * state has been shown for 1300 ms.
 */
package com.ellazo.kezc.sign.fingerprint;

class HelperSuccessRunnable implements Runnable {

    final FingerprintUiHelper helper;

    public HelperSuccessRunnable(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        FingerprintUiHelper.getCallback(helper).onAuthenticated();
    }
}
