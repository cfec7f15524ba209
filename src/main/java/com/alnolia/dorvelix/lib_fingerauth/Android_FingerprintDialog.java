/*
 * Shows a fingerprint prompt, either as a dialog or with a full-screen layout, runs one
 * FingerprintManagerCompat authentication session and reports the outcome to
 * IdentifyListener.onFinished as a single result code. onCreate inflates the layout for the screen
 * type, resolves view ids by name, wires the back button and starts an expiry timer; onStart
 * begins listening and onStop cancels both the sensor session and the timer. The callback turns
 * error and help codes into messages, taking them first from the caller's map and otherwise from
 * app string resources, and forwards each event to Android_Finger.fListener when it is set.
 * mSelfCancelled, mFailRunnable and expiredTimeHandler are shared across these paths, and each
 * path that ends the session calls onFinished and then dismiss. setCryptoObject has to be called
 * before the dialog starts for the crypto object to reach authenticate.
 */
package com.alnolia.dorvelix.lib_fingerauth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.KicaConstants;

import java.util.HashMap;

/**
 * onEditorAction always returns false, so implementing OnEditorActionListener consumes no editor
 * action.
 */
public class Android_FingerprintDialog extends Dialog implements TextView.OnEditorActionListener {

    /**
     * onFinished receives FINGERPRINT_AUTHENTICATION_FAILED, SUCCESS, USERCANCELED or SKIP, except
     * for the expiry timer, which passes FINGERPRINT_ERROR_TIMEOUT (3) directly.
     */
    public interface IdentifyListener {
        void onFinished(int mResultCode);
    }
    private FingerprintManagerCompat mFingerprintManager = null;
    private IdentifyListener mListener = null;
    private ImageView mIcon = null;
    private TextView mDescTextView = null;
    private Button mBackButton = null;
    private CancellationSignal mCancellationSignal = null;
    private Context mContext = null;
    /**
     * Set to true by stopListening just before it cancels, so the error callback that follows the
     * cancel is ignored. Reset to false at the start of each session.
     */
    private boolean mSelfCancelled;
    /**
     * A pending close that is posted after a terminal error. The back key removes it so that
     * onFinished is not reported a second time.
     */
    private Runnable mFailRunnable = null;
    private FingerprintManagerCompat.CryptoObject mCryptoObject;

    /**
     * The ACQUIRED codes are compared only in onAuthenticationHelp and the ERROR codes only in
     * onAuthenticationError. The two sets overlap, so 1 means PARTIAL in one callback and
     * HW_UNAVAILABLE in the other.
     */
    public static final int FINGERPRINT_ACQUIRED_GOOD = 0;
    public static final int FINGERPRINT_ACQUIRED_PARTIAL = 1;
    public static final int FINGERPRINT_ACQUIRED_INSUFFICIENT = 2;
    public static final int FINGERPRINT_ACQUIRED_IMAGER_DIRTY = 3;
    public static final int FINGERPRINT_ACQUIRED_TOO_SLOW = 4;
    public static final int FINGERPRINT_ACQUIRED_TOO_FAST = 5;
    public static final int FINGERPRINT_ERROR_HW_UNAVAILABLE = 1;
    public static final int FINGERPRINT_ERROR_UNABLE_TO_PROCESS = 2;
    public static final int FINGERPRINT_ERROR_TIMEOUT = 3;
    public static final int FINGERPRINT_ERROR_NO_SPACE = 4;
    public static final int FINGERPRINT_ERROR_CANCELED = 5;
    public static final int FINGERPRINT_ERROR_LOCKOUT = 7;
    /**
     * This is how long a message from showError stays on screen before mResetErrorTextRunnable
     * restores the prompt.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    /**
     * The delay between a terminal error and the onFinished(FAILED) plus dismiss that follow it.
     * It is shorter than ERROR_TIMEOUT_MILLIS, so the dialog closes before the error text would
     * reset.
     */
    private static final long FAIL_TIMEOUT_MILLIS = 1000;

    /**
     * View ids are filled by resourceLoader through a lookup by name. A value of 0 means the id
     * was not found, and ids that come after a failed lookup stay 0.
     */
    private int mFingerIconResId, mFingerStatusResId, mFingerDescResId, mBackBtnResId;
    /**
     * A value of 1 makes the back button report SKIP instead of USERCANCELED. The value is also
     * passed unchanged to every fListener callback.
     */
    private int mOpType = 0;

    /**
     * These values lie above the 1–7 error codes, so a receiver can tell them apart from the
     * FINGERPRINT_ERROR_TIMEOUT (3) that the expiry timer sends.
     */
    public static final int FINGERPRINT_AUTHENTICATION_FAILED = 1001;
    public static final int FINGERPRINT_AUTHENTICATION_SUCCESS = 1002;
    public static final int FINGERPRINT_AUTHENTICATION_USERCANCELED = 1003;
    public static final int FINGERPRINT_AUTHENTICATION_SKIP = 1004;

	/*
	 * 화면구성 타입
	 * 0 = dialog, 1 = activity
	 */
    private int mScreenType = 0;

    /**
     * Holds caller-supplied message overrides. A key that is absent falls back to the matching
     * string resource, except at the initial prompt and in the text passed to fListener.
     */
    private HashMap<String, String> mFingerMsgHmap = new HashMap<>();

    /**
     * A null map is replaced with an empty one, so later get calls need no null check. A
     * ScreenType of 0 selects the dialog layout and 1 selects the activity layout.
     */
    public Android_FingerprintDialog(FingerprintManagerCompat manager, Context context,
                                     IdentifyListener listener, int optype, HashMap<String, String> fingerMsgHmap, int ScreenType, int themeResId){
        super(context, themeResId);
        this.mContext = context;
        this.mListener = listener;
        this.mOpType = optype;
        this.mFingerprintManager = manager;
        this.mFingerMsgHmap = fingerMsgHmap;
        if(this.mFingerMsgHmap == null){
            mFingerMsgHmap = new HashMap<>();
        }
        this.mScreenType = ScreenType;
    }

	/**
	 * This constructor is the same as the one above; the boolean argument is not read.
	 */
	public Android_FingerprintDialog (FingerprintManagerCompat manager, Context context,
									  IdentifyListener listener, int optype, HashMap<String, String> fingerMsgHmap, int ScreenType, int themeResId, boolean test){
		super(context, themeResId);
		this.mContext = context;
		this.mListener = listener;
		this.mOpType = optype;
		this.mFingerprintManager = manager;
		this.mFingerMsgHmap = fingerMsgHmap;
		if(this.mFingerMsgHmap == null){
			mFingerMsgHmap = new HashMap<>();
		}
		this.mScreenType = ScreenType;
	}





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomLog.writeFile("FIDO", "Android finger onCreate");

        // requestWindowFeature has to run before setContentView adds content, which is why it
        // comes before the layout is set below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Taps outside the dialog do not close it, so it ends only through back, a result, an
        // error or the expiry timer.
        setCanceledOnTouchOutside(false);


        CustomLog.logSystem("FIDO", "screen type : "+mScreenType);

		/*
		 * screen type (0 = dialog, 1 = activity)
		 */
        if(mScreenType == 0){
            // The layout is found by name in the app package. A screen type other than 0 or 1 sets
            // no content view.
            setContentView(mContext.getResources()
                    .getIdentifier("dialog_android_fingerprint", "layout", mContext.getPackageName()));
        }else if(mScreenType == 1){
            setContentView(mContext.getResources()
                    .getIdentifier("activity_android_fingerprint", "layout", mContext.getPackageName()));

        }

        // resourceLoader stops at the first id it cannot find. The exception is only printed, so
        // onCreate goes on with the ids resolved up to that point and 0 for the rest.
        try {
            resourceLoader(mScreenType);
        } catch (FingerException e) {
            e.printStackTrace();
        }

        changeStatusBarColor();

        CustomLog.writeFile("FIDO", "finger dialog fingerMsgHmap: "+ mFingerMsgHmap );

        // The status view chosen here shows the prompt and every later help, failure and error
        // message.
        mIcon = (ImageView) findViewById(mFingerIconResId);
        mErrorTextView = (TextView) findViewById(mFingerStatusResId);

        if(mFingerMsgHmap != null){
            // At creation the prompt comes only from the map; when the key is absent, the layout's
            // own text stays until the first reset.
            if(mFingerMsgHmap.get("MIRAE_HELP_TXT_TAP_FINGERPRINT") != null ){
                mErrorTextView.setText(mFingerMsgHmap.get("MIRAE_HELP_TXT_TAP_FINGERPRINT"));
            }
        }

        mBackButton = (Button) findViewById(mBackBtnResId);

        // The description view is optional, and an id of 0 skips this block. Its text is a string
        // resource wrapped in an underline tag and rendered by Html.fromHtml.
        if(mFingerDescResId != 0){
            mDescTextView = (TextView) findViewById(mFingerDescResId);

            mDescTextView.setText(Html.fromHtml("<u>"+mDescTextView.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_description", "string", mContext.getPackageName()))+"</u>"));

            if (mOpType == 0) {
                mDescTextView.setVisibility(View.VISIBLE);
            } else {
                mDescTextView.setVisibility(View.VISIBLE);
            }
        }




        // Closes with SKIP when mOpType is 1 and with USERCANCELED otherwise. In both cases the
        // result goes through the same path as the system back key.
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int returnCode = FINGERPRINT_AUTHENTICATION_USERCANCELED;
                if (mOpType == 1) {
                    returnCode = FINGERPRINT_AUTHENTICATION_SKIP;
                }

                onBackKeyPressed(returnCode);
            }
        });

        // The expiry timer starts when the view is created, not when authentication starts. It is
        // removed only by stopListening or a terminal error.
        expiredFingerDialog();
    }


    private void changeStatusBarColor(){
        Window window = this.getWindow();

// draw the system bar background and clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// finally change the color
        window.setStatusBarColor(Color.rgb(59, 82, 126));
    }

    @Override
    public void onStart() {
        CustomLog.writeFile("FIDO", "Android finger onStart");

        // Uses whatever setCryptoObject stored, which may be null, in which case authentication
        // runs with no crypto object.
        startListening(mCryptoObject);
        super.onStart();
    }

    @Override
    public void onStop() {
        CustomLog.writeFile("FIDO", "Android finger onStop");

        // Cancels the sensor session and the timer. Dismissing the dialog calls onStop, so every
        // path that ends with dismiss also runs this.
        stopListening();
        super.onStop();
    }

    public void setCryptoObject(FingerprintManagerCompat.CryptoObject mCryptoObject){
        this.mCryptoObject = mCryptoObject;
    }

    /**
     * Needs both a sensor and at least one enrolled finger. When this is false, startListening
     * returns silently, and the dialog can then end only through back or the timer.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal is stored for each session so that stopListening can cancel this particular
        // one.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

        mFingerprintManager.authenticate(cryptoObject, 0 /* flags */, mCancellationSignal, callback, null);

        mIcon.setImageResource(mContext.getResources().getIdentifier("hp", "drawable",  mContext.getPackageName()));


        // Notifies fListener that a session has started. The notification is skipped when the
        // hardware check fails.
        if(Android_Finger.fListener != null){
            Android_Finger.fListener.onFingerAuthStart(mOpType);
        }


    }



    public void stopListening() {
        if (mCancellationSignal != null) {
            // The flag must be set before cancel(), because the cancel produces an error callback
            // that would otherwise be handled as a user-facing failure.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }


        if (expiredTimeHandler != null) {
            // The Runnable posted by expiredFingerDialog is queued as a message with what 0, so
            // this drops it. Setting the field to null also makes the error path skip its own
            // removal.
            expiredTimeHandler.removeMessages(0);
            expiredTimeHandler = null;
        }


    }


    /**
     * A single callback instance is shared by every authenticate call. Its methods read
     * mFingerMsgHmap, mContext and the views that onCreate set.
     */
    FingerprintManagerCompat.AuthenticationCallback callback= new FingerprintManagerCompat.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {

            CharSequence FgErrorMsg;

            CustomLog.writeFile("FIDO", "OnAuthenticationError errMsgId : "+errMsgId+" errString : "+errString);

            // Errors caused by stopListening are ignored. All other errors are treated as
            // terminal: a message is shown, fListener is told, and the dialog closes after
            // FAIL_TIMEOUT_MILLIS.
            if (!mSelfCancelled) {
                // not cancelled by stopListening

                switch (errMsgId) {
                    // Each known code follows the same pattern: the map key in upper case first,
                    // otherwise the string resource with the same name in lower case.
                    case FINGERPRINT_ERROR_CANCELED:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_CANCELED");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_canceled", "string", mContext.getPackageName())));
                        }
                        break;

                    case FINGERPRINT_ERROR_TIMEOUT:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_TIMEOUT");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_timeout", "string", mContext.getPackageName())));
                        }

                        break;
                    case FINGERPRINT_ERROR_NO_SPACE:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_NO_SPACE");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_no_space", "string", mContext.getPackageName())));
                        }
                        break;
                    case FINGERPRINT_ERROR_HW_UNAVAILABLE:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_HW_UNAVAILABLE");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_hw_unavailable", "string", mContext.getPackageName())));
                        }

                        break;

                    case FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_UNABLE_TO_PROCESS");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_unable_to_process", "string", mContext.getPackageName())));
                        }

                        break;
                    case FINGERPRINT_ERROR_LOCKOUT:
                        FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_LOCKOUT");

                        if(FgErrorMsg != null){
                            showError(FgErrorMsg);
                        }else{
                            showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_error_lockout", "string", mContext.getPackageName())));
                        }

                        break;
                    // Codes with no case of their own, such as 6, show the text the system
                    // supplied.
                    default:
                        showError(errString);
                        break;
                }


                // fListener gets the raw code and system text, whichever message was shown.
                if(Android_Finger.fListener != null){
                    Android_Finger.fListener.onFingerAuthError(errMsgId, errString, mOpType);
                }


                // The expiry timer is cancelled here so that only mFailRunnable ends the dialog
                // and onFinished is not reported twice.
                if (expiredTimeHandler != null) {
                    expiredTimeHandler.removeMessages(0);
                    expiredTimeHandler = null;
                }

                mFailRunnable = new Runnable() {

                    @Override
                    public void run() {
                        mListener.onFinished(FINGERPRINT_AUTHENTICATION_FAILED);
                        Android_FingerprintDialog.this.dismiss();
                    }
                };
                // The close is posted on mIcon so that onBackKeyPressed can remove it from the
                // same view. For an error at time t, onFinished(FAILED) runs at t+1000 ms, before
                // the reset at t+1600 ms.
                mIcon.postDelayed(mFailRunnable, FAIL_TIMEOUT_MILLIS);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMesId, final CharSequence helpString) {


            CustomLog.writeFile("FIDO", "onAuthenticationHelp helpMsgId : "+helpMesId+" helpString : "+helpString);

            CharSequence FgErrorMsg;

            switch (helpMesId) {
                case FINGERPRINT_ACQUIRED_PARTIAL:
                    FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ACQUIRED_PARTIAL");

                    if(FgErrorMsg != null){
                        showError(FgErrorMsg);
                    }else{
                        showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_acquired_partial", "string", mContext.getPackageName())));
                    }

                    break;
                case FINGERPRINT_ACQUIRED_INSUFFICIENT:
                    FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ACQUIRED_INSUFFICIENT");

                    if(FgErrorMsg != null){
                        showError(FgErrorMsg);
                    }else{
                        showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_acquired_insufficient", "string", mContext.getPackageName())));
                    }

                    break;
                case FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
                    FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ACQUIRED_IMAGER_DIRTY");

                    if(FgErrorMsg != null){
                        showError(FgErrorMsg);
                    }else{
                        showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_acquired_imager_dirty", "string", mContext.getPackageName())));
                    }

                    break;
                case FINGERPRINT_ACQUIRED_TOO_SLOW:
                    FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ACQUIRED_TOO_SLOW");

                    if(FgErrorMsg != null){
                        showError(FgErrorMsg);
                    }else{
                        showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_acquired_too_slow", "string", mContext.getPackageName())));
                    }

                    break;
                case FINGERPRINT_ACQUIRED_TOO_FAST:
                    FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ACQUIRED_TOO_FAST");

                    if(FgErrorMsg != null){
                        showError(FgErrorMsg);
                    }else{
                        showError(mContext.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_acquired_too_fast", "string", mContext.getPackageName())));
                    }

                    break;
                default:
                    showError(helpString);
                    break;
            }

            if(Android_Finger.fListener != null){
                Android_Finger.fListener.onFingerAuthHelp(helpMesId, helpString, mOpType);

            }
        }


        @Override
        public void onAuthenticationFailed() {

            CustomLog.writeFile("FIDO", "onAuthenticationFailed");

            CharSequence FgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_STATUS_AUTHENTIFICATION_FAILED");

            if(FgErrorMsg != null){
                showError(FgErrorMsg);
            }else{
                showError(mIcon.getResources().getString(mContext.getResources().getIdentifier("mirae_fg_status_authentification_failed", "string", mContext.getPackageName())));
            }

            if(Android_Finger.fListener != null){
                Android_Finger.fListener.onFingerAuthFailed(mOpType);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            CustomLog.writeFile("FIDO", "onAuthenticationSucceeded : "+result);

            // Removes a pending reset so it cannot run against a dismissed dialog. The expiry
            // timer is left to stopListening, which runs when dismiss calls onStop.
            mErrorTextView.removeCallbacks(mResetErrorTextRunnable);

            if(Android_Finger.fListener != null){
                Android_Finger.fListener.onFingerAuthSucceeded(mOpType);
            }

            mListener.onFinished(FINGERPRINT_AUTHENTICATION_SUCCESS);
            Android_FingerprintDialog.this.dismiss();
        }

        // Each call pushes the reset back. An error at 0 ms followed by one at 1000 ms resets at
        // 2600 ms, not at 1600 ms.
        private void showError(CharSequence error) {
            mErrorTextView.setText(error);

            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(mContext.getResources().getIdentifier("warning_color", "color",  mContext.getPackageName())));

            mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
            mErrorTextView.postDelayed(mResetErrorTextRunnable,
                    ERROR_TIMEOUT_MILLIS);
        }
    };

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return false;
    }

    private TextView mErrorTextView;
    /**
     * Restores the idle state after a message: the back button is shown, the hint color and prompt
     * are set back, and the icon is reset. The prompt prefers the map entry and otherwise uses the
     * string resource.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mBackButton.setVisibility(View.VISIBLE);

            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(mContext.getResources().getIdentifier("hint_color",
                            "color",  mContext.getPackageName())));

            if(mFingerMsgHmap.get("MIRAE_HELP_TXT_TAP_FINGERPRINT") != null ){
                mErrorTextView.setText(mFingerMsgHmap.get("MIRAE_HELP_TXT_TAP_FINGERPRINT"));
            }else{
                mErrorTextView.setText(mErrorTextView.getResources().getString(mContext.getResources().getIdentifier("mirae_help_txt_tap_fingerprint", "string", mContext.getPackageName())));
            }

            mIcon.setImageResource(mContext.getResources().getIdentifier("hp", "drawable",  mContext.getPackageName()));
        }
    };

    @Override
    public void onBackPressed() {
        // The system back key always reports USERCANCELED, even when mOpType is 1.
        onBackKeyPressed(FINGERPRINT_AUTHENTICATION_USERCANCELED);
    }


    private void onBackKeyPressed(int resultCode){
        if(Android_Finger.fListener != null){
            // The map may lack this key, so fListener may receive null as the message.
            String fgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_CANCELED");

            Android_Finger.fListener.onFingerAuthError(FINGERPRINT_ERROR_CANCELED, fgErrorMsg, mOpType);
        }

        // Removing a pending failure close here prevents a second onFinished after this one.
        mIcon.removeCallbacks(mFailRunnable);
        mListener.onFinished(resultCode);
        Android_FingerprintDialog.this.dismiss();
    }


    /**
     * new Handler() binds to the Looper of the thread that constructs the dialog, so the timeout
     * Runnable runs on that thread.
     */
    private Handler expiredTimeHandler = new Handler();

    private void expiredFingerDialog(){

        // The delay is KicaConstants.expiredFingerDialogTime in seconds; a value of 30 gives 30000
        // ms. When the timer fires, onFinished receives FINGERPRINT_ERROR_TIMEOUT (3) instead of
        // one of the codes from 1001 to 1004.
        expiredTimeHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if(Android_Finger.fListener != null){

                    CharSequence fgErrorMsg = mFingerMsgHmap.get("MIRAE_FG_ERROR_TIMEOUT");

                    Android_Finger.fListener.onFingerAuthError(FINGERPRINT_ERROR_TIMEOUT, fgErrorMsg, mOpType);
                }

                mListener.onFinished(FINGERPRINT_ERROR_TIMEOUT);
                Android_FingerprintDialog.this.dismiss();
            }
        }, KicaConstants.expiredFingerDialogTime * 1000);
    }

    /**
     * Resolves four view ids by name, with the suffix _dialog for screen type 0 and _activity for
     * any other value. Checks run in the order icon, status, back, description and throw
     * FingerException codes 1, 2, 4 and 3 respectively.
     */
    private void resourceLoader(int mScreenType) throws FingerException {
        if(mScreenType == 0 ){

            mFingerIconResId = (mContext.getResources().getIdentifier("fingerprint_icon_dialog", "id", mContext.getPackageName()));

            if(mFingerIconResId == 0 ){//can not find id

                throw new FingerException(1);
            }

            mFingerStatusResId = (mContext.getResources().getIdentifier("fingerprint_status_dialog", "id", mContext.getPackageName()));

            if(mFingerStatusResId == 0 ){

                throw new FingerException(2);
            }

            mBackBtnResId = (mContext.getResources().getIdentifier("btn_back_dialog", "id", mContext.getPackageName()));

            if(mBackBtnResId == 0 ){

                throw new FingerException(4);
            }

            mFingerDescResId = (mContext.getResources().getIdentifier("fingerprint_desc_dialog", "id", mContext.getPackageName()));

            if(mFingerDescResId == 0 ){
                throw new FingerException(3);
            }

        }else{

            mFingerIconResId = (mContext.getResources().getIdentifier("fingerprint_icon_activity", "id", mContext.getPackageName()));

            if(mFingerIconResId == 0 ){//can not find id

                throw new FingerException(1);
            }

            mFingerStatusResId = (mContext.getResources().getIdentifier("fingerprint_status_activity", "id", mContext.getPackageName()));

            if(mFingerStatusResId == 0 ){

                throw new FingerException(2);
            }

            mBackBtnResId = (mContext.getResources().getIdentifier("btn_back_activity", "id", mContext.getPackageName()));

            if(mBackBtnResId == 0 ){

                throw new FingerException(4);
            }

            mFingerDescResId = (mContext.getResources().getIdentifier("fingerprint_desc_activity", "id", mContext.getPackageName()));

            if(mFingerDescResId == 0 ){
                throw new FingerException(3);
            }

        }
    }
}
