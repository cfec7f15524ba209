package com.alnolia.dorvelix.lib_authwrapper;

import android.content.Context;

import com.alnolia.dorvelix.lib_fingerauth.Android_CallBack;
import com.alnolia.dorvelix.lib_fingerauth.Android_Finger;
import com.alnolia.dorvelix.lib_fingerauth.util.F_Logger;

import java.util.HashMap;

/**
 *  Wraps the user verification types behind one entry point.
 *  1. Create AuthWrapper with the context, the auth result callback and the operation type.
 *  2. Set the verification type.
 *  3. Run checkAuthState() to see whether authentication is supported and registered.
 *  4. Run reqRegVerification()
 *  5. Run reqVerify(). The verification type must be set before.
 */

public class AuthWrapper {
    private Context mContext = null;
    /**
     * Stays 0 until setUserVerificationType runs, so every switch below falls to its default:
     * checkAuthState returns 301 and the request methods do nothing.
     */
    private int mVerifyType = 0;
    private int mOpType = 0;
    // FingerPrint Authentication CallBack
    private Auth_callback mAuthCallback = null;
    /**
     * Assigned in the same call that sets type 101, so case 101 below never sees it null.
     */
    private Android_Finger mAFinger = null;

    /**
     * Constructor of AuthWrapper Class
     *
     * @param context Need to know context for finger scan ui.
     * @param cb Need to know callback for finger auth dialog
     * @param OpType Operation type passed on to the fingerprint dialog
     */
    public AuthWrapper(Context context, Auth_callback cb, int OpType){
        this.mContext = context;
        this.mAuthCallback = cb;
        this.mOpType = OpType;
    }

    /**
     * Set User Verification Type
     * @param VerifyType Should choice User Verification Type (101 is fingerprint).
     * @param params HashMap Type, understand and reference to input variable
     */
    public void setUserVerificationType(int VerifyType, HashMap<String, String> params){
        this.mVerifyType = VerifyType;

        // Any type other than 101 is stored but creates no verifier. A later call for 101 replaces
        // the earlier Android_Finger with a fresh one.
        switch(VerifyType){
            case 101:
                mAFinger= new Android_Finger(mContext, androidCallBack, mOpType, params);
                break;
            default:
                break;
        }
    }

    /**
     * Set User Verification Type
     * @param VerifyType Should choice User Verification Type (101 is fingerprint).
     * @param params HashMap Type, understand and reference to input variable
     * @param showDialog DialogType
     */
    public void setUserVerificationType(int VerifyType, HashMap<String, String> params, boolean showDialog){
        this.mVerifyType = VerifyType;

        switch(VerifyType){
            case 101:
                mAFinger= new Android_Finger(mContext, androidCallBack, mOpType, params, showDialog);
                break;
            default:
                break;
        }
    }

    /**
     * @return 201 when fingerprints are registered, 202 when supported but not registered,
     * 203 when not supported by the hardware, 301 otherwise.
     */
    public int checkAuthState(){
        int retState = 301;
        F_Logger.d("FingerScan", "checkAuthState()");
        switch(mVerifyType){
            case 101:
                // Maps finger states onto wrapper codes: 102 to 201, 101 to 202 and 100 to 203.
                // Any other value keeps 301.
                int fingerState = mAFinger.getFingerState();
                F_Logger.d("FingerScan", "mAFinger: "+mAFinger);
                switch(fingerState){
                    case 102:
                        retState = 201;
                        break;
                    case 101:
                        retState = 202;
                        break;
                    case 100:
                        retState = 203;
                        break;
                }
                break;
        }
        return retState;
    }

    /**
     * Reports through the callback that registration is not done.
     */
    public void reqRegVerification(){
        switch (this.mVerifyType){
            case 101:
                // Always reports failure with "NOT_REGI" for type 101. No registration is started
                // here.
                mAuthCallback.onResultRegister(false, "NOT_REGI");
        }
    }

    /**
     * Starts verification. The result arrives later through onResultVerify, not as a return value.
     */
    public void reqVerify(){
        switch(this.mVerifyType){
            case 101:
                mAFinger.verifyFinger();
                break;
        }
    }

    // callback for Authentication Result
    private Android_CallBack androidCallBack = new Android_CallBack() {

        /**
         * Result callback for registration.
         *
         * @param result RegisterResult. It is defined finger print register is success or failed.
         * @param msg only failed message. It is defined error message.
         */
        @Override
        public void onResultRegisterScan(boolean result, String msg) {
            // Forwards the result unchanged. This callback is handed to every Android_Finger
            // created above.
            mAuthCallback.onResultRegister(result, msg);
        }

        /**
         * Verification result callback
         * @param requestCode Request code of the verification
         * @param result Verification result (boolean)
         * @param msg message when verify is failed.
         */
        @Override
        public void onResultFingerPrint(int requestCode, boolean result, String msg) {
            mAuthCallback.onResultVerify(requestCode, result, msg);
        }
    };
}
