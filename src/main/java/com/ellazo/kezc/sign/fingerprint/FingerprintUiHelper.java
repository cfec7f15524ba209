/*
 * Drives a fingerprint authentication with FingerprintManager and shows its progress in an icon
 * and a status text. startListening and stopListening bracket a request. Platform callbacks update
 * the views, and after a short delay a success or an error is passed to the Callback through
 * HelperSuccessRunnable or HelperErrorRunnable. A process-wide failure counter ends the attempt
 * through onError after five rejected fingers, and boolean settings on KICACert record whether
 * matching failed.
 */
package com.ellazo.kezc.sign.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.kezc.KICACert;
import com.ellazo.kezc.sign.common.util.UIConvertor;

class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Because it is static, the count carries over between helpers and dialogs in the same
     * process, and only a success resets it to 0.
     */
    private static int failedAttempts = 0;

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView statusView;
    private final Context context;
    private final Callback callback;
    private CancellationSignal cancellationSignal;

    /**
     * This is true while a cancel started by stopListening is pending, so the error callback that
     * the cancellation produces is ignored.
     */
    private boolean selfCancelled;

    /**
     * A single instance is reused so that showError and onAuthenticationSucceeded can remove a
     * pending reset by reference.
     */
    private Runnable resetHintRunnable = new HintResetRunnable(this);

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    /**
     * These static accessors let the runnables in this package reach the helper's private fields.
     */
    public static Callback getCallback(FingerprintUiHelper helper) {
        return helper.callback;
    }

    public static Context getContext(FingerprintUiHelper helper) {
        return helper.context;
    }

    public static TextView getStatusView(FingerprintUiHelper helper) {
        return helper.statusView;
    }

    public static ImageView getIcon(FingerprintUiHelper helper) {
        return helper.icon;
    }

    public FingerprintUiHelper(Context context, FingerprintManager fingerprintManager, ImageView icon, TextView statusView, Callback callback) {
        this.context = context;
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusView = statusView;
        this.callback = callback;

        // Each new helper clears the fail mark that onAuthenticationFailed sets.
        KICACert.setBioFailMark(false);
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no hardware or no enrolled fingerprint this returns silently, leaving the dialog
        // open with no request running.
        if (!isFingerprintAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Called with flags 0 and a null handler; the icon switches to the default fingerprint
        // image once the request is made.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
        icon.setImageResource(UIConvertor.getDrawableResourceID(context, "ic_fp_40px"));
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // selfCancelled is set before cancel so the resulting error callback is skipped, and
            // the signal is cleared so a second call does nothing.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // A real error shows its text, then 1600 ms later goes to the callback's onError, which
        // ends the activity.
        if (!selfCancelled) {
            showError(errString);
            icon.postDelayed(new HelperErrorRunnable(this), 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages only update the views; they raise failedAttempts only when showError
        // matches its fixed message.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // Trace: while failedAttempts moves from 0 to 4, only the not-recognized message shows.
        // The fifth failure makes it 5, sets allowAccount back to true and calls onError at once,
        // and the message still shows. Because only a success resets the count, once it reaches 5
        // every later failure in the process also calls onError.
        KICACert.setAllowAccount(false);
        KICACert.setBioFailMark(true);

        failedAttempts++;

        if (failedAttempts >= 5) {
            KICACert.setAllowAccount(true);
            callback.onError();
        }

        showError(UIConvertor.getStringResourceByName(context, "fingerprint_not_recognized"));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Removing the pending hint reset stops it from overwriting the success text before
        // HelperSuccessRunnable runs 1300 ms later.
        failedAttempts = 0;

        KICACert.setAllowAccount(false);
        statusView.removeCallbacks(resetHintRunnable);
        icon.setImageResource(UIConvertor.getDrawableResourceID(context, "ic_fingerprint_success"));
        statusView.setTextColor(
                statusView.getResources().getColor(UIConvertor.getColorResourceID(context, "success_color"), null));
        statusView.setText(UIConvertor.getStringResourceByName(context, "fingerprint_success"));
        icon.postDelayed(new HelperSuccessRunnable(this), 1300);
    }

    private void showError(CharSequence error) {

        final String CMSG_UNACCEPTABLE_VENDOR = "시도 횟수가 너무 많습니다. 나중에 다시 시도하세요.";

        // This is an exact string equality against one fixed message, so failedAttempts is raised
        // only when the platform text is identical; onAuthenticationFailed then compares the count
        // with 5.
        if (error.equals(CMSG_UNACCEPTABLE_VENDOR)) {
            failedAttempts++;
        }

        icon.setImageResource(UIConvertor.getDrawableResourceID(context, "ic_fingerprint_error"));
        statusView.setText(error);
        statusView.setTextColor(
                statusView.getResources().getColor(UIConvertor.getColorResourceID(context, "warning_color"), null));
        // Reposting replaces the earlier reset, so the hint returns 1600 ms after the latest
        // message; two messages 1000 ms apart bring it back 2600 ms after the first.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }
}
