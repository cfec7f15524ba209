/*
 * Shows the fingerprint prompt for the FingerPrint activity and links FingerprintUiHelper's
 * callbacks to it. onAttach stores the host in a static field, onCreateView builds the views and a
 * new static uiHelper, and onResume and onPause start and stop listening with the CryptoObject the
 * activity set before show. Results flow from the helper to onAuthenticated or onError, which
 * notify the activity and then dismiss the dialog. Back, outside touches and dialog cancel are all
 * disabled, so it closes only through these callbacks or the cancel button.
 */
package com.ellazo.kezc.sign.fingerprint;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.ellazo.kezc.sign.common.util.UIConvertor;

public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {

    private Button cancelButton;
    private View fingerprintContainer;

    /**
     * Because the field is static it is shared with any other instance of this fragment, and each
     * onCreateView replaces it.
     */
    private static FingerprintUiHelper uiHelper;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Set in onAttach and read by CancelClickListener through getFingerPrintActivity; it holds the
     * host that attached last.
     */
    private static FingerPrint fingerPrintActivity;

    private Stage stage = Stage.FINGERPRINT;

    private InputMethodManager inputMethodManager;
    private SharedPreferences preferences;

    public static FingerPrint getFingerPrintActivity() {
        return fingerPrintActivity;
    }

    public enum Stage {
        FINGERPRINT,
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// NoBackDialog ignores the back key, which together with setCancelable(false) leaves the
    	// cancel button as the user's only way out.
    	return new NoBackDialog(this, getActivity(), getTheme());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps cryptoObject and stage across configuration changes, since
        // the activity sets them only once and they are not saved in the bundle.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle("지문인식");
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(UIConvertor.getLayoutResourceID(getActivity(), "fingerprint_dialog_container"), container, false);
        cancelButton = v.findViewById(UIConvertor.getResourceID(getActivity(), "cancel_button"));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        fingerprintContainer = v.findViewById(UIConvertor.getResourceID(getActivity(), "fingerprint_container"));

        // This reads fingerPrintActivity, which relies on onAttach having run first, and the
        // fragment lifecycle guarantees that order.
        uiHelper = new FingerprintUiHelper(getActivity(),
                fingerPrintActivity.getSystemService(FingerprintManager.class),
                v.findViewById(UIConvertor.getResourceID(getActivity(), "fingerprint_icon")),
                v.findViewById(UIConvertor.getResourceID(getActivity(), "fingerprint_status")), this);

        // updateStageUi needs cancelButton and fingerprintContainer, so it runs only after both
        // are found.
        updateStageUi();

        return v;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the normal show throws, for example after the activity has saved its state, the
        // fragment is added in a transaction that allows state loss.
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts each time the dialog resumes and stops in onPause, so each visible
        // period uses a fresh CancellationSignal.
        if (stage == Stage.FINGERPRINT) {
            uiHelper.startListening(cryptoObject);
        }
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiHelper != null) {
            uiHelper.stopListening();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be FingerPrint; any other host throws ClassCastException.
        fingerPrintActivity = (FingerPrint) getActivity();
        inputMethodManager = context.getSystemService(InputMethodManager.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    private void updateStageUi() {
        // FINGERPRINT is the only stage, so this always sets the cancel text and shows the
        // fingerprint container.
        switch (stage) {
            case FINGERPRINT: {
                cancelButton.setText(UIConvertor.getStringResourceByName(getActivity(), "cancel"));
                fingerprintContainer.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    @Override
    public void onAuthenticated() {
        // The activity sets its result and finishes first. The dialog is dismissed afterwards only
        // if it still has a fragment manager, and state loss is allowed because the activity may
        // already be finishing.
        fingerPrintActivity.onAuthenticationSucceeded();

        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onError() {
        // Same order as onAuthenticated; this path ends the activity with RESULT_CANCELED and a
        // reason.
        fingerPrintActivity.onError();

        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
