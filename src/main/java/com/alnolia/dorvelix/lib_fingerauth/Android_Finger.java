/*
 * Checks whether the device has fingerprint hardware and enrolled fingerprints, and runs one
 * verification at a time through a fingerprint dialog. Each constructor picks a style resource,
 * gets the compat fingerprint manager and gives the dialog the inner listener. verifyFinger shows
 * the dialog, and the listener's onFinished turns the dialog's event code into a result on the
 * Android_CallBack, then resets the request state. fListener is static, so it is shared by every
 * instance, and the no-argument constructor clears it.
 */
package com.alnolia.dorvelix.lib_fingerauth;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.alnolia.dorvelix.lib_fingerauth.util.F_Logger;

import java.util.HashMap;

/**
 * This is Class that handles instances of Manager and dialog authentication.
 */

public class Android_Finger {
    /**
     * Static, so setting it through one instance replaces it for all instances; the no-argument
     * constructor resets it to null.
     */
    public static FingerStatusListener fListener;
    /**
     * Holds verifyCode while a verification is pending and NoneCode otherwise; onFinished passes
     * it to the callback before resetting it.
     */
    private int requestCode = Android_Finger.NoneCode;
    private Android_CallBack mAcbFinger = null;
    private Context mContext = null;
    private int mOpType = 0;

    private FingerprintManagerCompat mFingerprintManager;
    private Android_FingerprintDialog mFingerDialog;
    /**
     * Set by verifyFinger and cleared in onFinished, so while it is set, further verifyFinger
     * calls return false without showing the dialog.
     */
    private boolean onReadyIdentify = false;
    /**
     * 0 when the FingerDialog style exists, 1 after falling back to FingerActivity; it is passed
     * to the dialog together with resId.
     */
    private int screenType = 0;
    private int resId = 0;

    public static final int NoneCode = -1;
    public static final int verifyCode = 0;

    public Android_Finger(){
        fListener = null;
    }

    public Android_Finger(Context context, Android_CallBack callback, int OpType, HashMap<String, String> params){

        // Fall back to the activity style when no dialog style is defined
        if((resId = context.getResources().getIdentifier("FingerDialog", "style", context.getPackageName())) == 0 ){
            // getIdentifier returns 0 for a missing style, so if FingerActivity is also absent,
            // resId stays 0 while screenType is still set to 1.
            resId = context.getResources().getIdentifier("FingerActivity", "style", context.getPackageName());
            screenType = 1;
        }

        this.mContext = context;
        this.mAcbFinger = callback;
        this.mOpType = OpType;

        this.mFingerprintManager = FingerprintManagerCompat.from(this.mContext);
        // The listener field initializer has already run before this constructor body, so the
        // dialog gets a non-null listener whose onFinished reports back through mAcbFinger.
        this.mFingerDialog = new Android_FingerprintDialog(mFingerprintManager, mContext, listener, OpType, params, screenType, resId);
    }



    /**
     * Same steps as the four-argument constructor, except that showDialog is forwarded to the
     * dialog.
     */
    public Android_Finger(Context context, Android_CallBack callback, int OpType, HashMap<String, String> params, boolean showDialog){
        // Fall back to the activity style when no dialog style is defined
        if((resId = context.getResources().getIdentifier("FingerDialog", "style", context.getPackageName())) == 0 ){
            resId = context.getResources().getIdentifier("FingerActivity", "style", context.getPackageName());
            screenType = 1;
        }

        this.mContext = context;
        this.mAcbFinger = callback;
        this.mOpType = OpType;

        this.mFingerprintManager = FingerprintManagerCompat.from(this.mContext);
        this.mFingerDialog = new Android_FingerprintDialog(mFingerprintManager, mContext, listener, OpType, params, screenType, resId, showDialog);
    }


    // Finger Scan Listener Callback interface function 구현
    public interface FingerStatusListener {
        void onFingerAuthStart(int startcode);
        void onFingerAuthHelp(int helpcode, CharSequence msg, int eventCode);
        void onFingerAuthError(int errorcode, CharSequence msg, int eventCode);
        void onFingerAuthFailed(int failedcode);
        void  onFingerAuthSucceeded(int succcode);
    }

    public void setFingerStatusListener(FingerStatusListener listener){
        fListener = listener;
    }

    public void setCallback(Android_CallBack callback){
        this.mAcbFinger = callback;
    }

    /**
     * @return
     *  100    : hardware not detected.
     *  101    : hardware detected, but no fingerprint enrolled.
     *  102    : hardware detected and fingerprint enrolled.
     */
    public int getFingerState(){
        // Hardware is checked first, so a device without it reports 100 and enrolment is never
        // queried.
        if(mFingerprintManager.isHardwareDetected()){
            if(mFingerprintManager.hasEnrolledFingerprints()){
                return 102;
            }else{
                return 101;
            }
        }else{
            return 100;
        }
    }

    /**
     * @return boolean.
     * Check the fingerprint is registered and show the dialog.
     */
    public boolean verifyFinger(){
        // Check signed device and start fingerprint dialog
        if(isRegisterFinger()) {
            // Stops a second dialog while one is pending; the flag only clears in onFinished, so
            // if the dialog never reports back, every later call returns false.
            if(!onReadyIdentify){
                F_Logger.d("FingerScan", "Please identify finger to verify you");
                this.requestCode = verifyCode;

                this.onReadyIdentify = true;

                this.mFingerDialog.show();
            }else{
                return false;
            }
            return true;
        }
        // Also reached when nothing is enrolled; no callback fires in that case, so the caller
        // only sees the false return value.
        return false;
    }

    private boolean isRegisterFinger(){
        // if registered fingerprint the return true
        return mFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Android_FingerprintDialog's callback
     */
    Android_FingerprintDialog.IdentifyListener listener = new Android_FingerprintDialog.IdentifyListener() {
        @Override
        public void onFinished(int eventCode) {
            // Dialog event code when dialog is finished
            if(eventCode == 1002){
                F_Logger.d("FingerScan", "onFinished() : Identify authentification Success with FingerprintIndex");
                mAcbFinger.onResultFingerPrint(requestCode, true, null);
            }else{
                F_Logger.d("FingerScan", "[SFinger] onFinished() : Authentification Fail for identify");
                mAcbFinger.onResultFingerPrint(requestCode, false, getEventStatusName(eventCode));
            }
            // Reset only after the callback, so the callback still sees the finished request's
            // code; clearing onReadyIdentify afterwards lets verifyFinger show the dialog again.
            requestCode = NoneCode;
            onReadyIdentify = false;
        }
    };

    private String getEventStatusName(int eventcode){
        String name = "";
        switch (eventcode){
            case 1002: name = "FINGERPRINT_AUTHENTICATION_SUCCESS"; break;
            case 1003: name = "FINGERPRINT_AUTHENTICATION_USERCANCELED"; break;
            case 1004: name = "FINGERPRINT_AUTHENTICATION_SKIP"; break;
            case 1: name = "FINGERPRINT_ERROR_HW_UNAVAILABLE"; break;
            case 2: name = "FINGERPRINT_ERROR_UNABLE_TO_PROCESS"; break;
            case 3: name = "FINGERPRINT_ERROR_TIMEOUT"; break;
            case 4: name = "FINGERPRINT_ERROR_NO_SPACE"; break;
            case 5: name = "FINGERPRINT_ERROR_CANCELED"; break;
            case 7: name = "FINGERPRINT_ERROR_LOCKOUT"; break;
            // Any code not listed above, such as 0 or 6, gets this generic failure name.
            default: name = "FINGERPRINT_AUTHENTICATION_FAILED"; break;
        }
        return name;
    }

}
