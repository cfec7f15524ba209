/*
 * Provides a static facade over the FIDO authenticator pieces. It deletes and queries
 * registrations through ASMDBHelper and PIN users through PINDBHelper. It keeps a first-run flag
 * in private preferences and reads the fingerprint state through AuthWrapper. The verification
 * methods start activities for a result, so callers must pass an Activity and handle the matching
 * KicaConstants request code in its onActivityResult.
 */
package com.alnolia.dorvelix.fidoclient.util;

import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.OPTYPE_DEREG;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.REQUEST_CODE_CHANGE_PIN;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.REQUEST_CODE_USER_PATTERN_VERIFICATION;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.REQUEST_CODE_USER_PIN_VERIFICATION;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.REQUEST_CODE_USER_VERIFICATION;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.SELECT_TYPE_BIO;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.SELECT_TYPE_PATTERN;
import static com.alnolia.dorvelix.fidoclient.util.KicaConstants.SELECT_TYPE_PIN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.FingerPrintKey;
import com.alnolia.dorvelix.authenticator.finger.local.FingerProcessActivity;
import com.alnolia.dorvelix.authenticator.pattern.local.LockPatternActivity;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PinVerificationActivity;
import com.alnolia.dorvelix.lib_authwrapper.AuthWrapper;
import com.alnolia.dorvelix.lib_authwrapper.Auth_callback;

import java.util.HashMap;

public class MiraeFingerPrint {
    /**
     * Shared by getFirstRun and setFirstRun, so both read and write the same file.
     */
    private static final String MIRAE_FIDO_PREF_NAME = "mirae_fido";
    /**
     * Has empty handlers; checkStatusFingerPrint needs a callback to build AuthWrapper but only
     * uses the value checkAuthState returns.
     */
    public static Auth_callback authCallback = new Auth_callback() {
        @Override
        public void onResultRegister(boolean result, String data) {

        }

        @Override
        public void onResultVerify(int code, boolean result, String data) {

        }
    };

    /**
     * Sets "change" to true so the PIN screen runs in change mode. The Activity cast throws
     * ClassCastException for a non-Activity context.
     */
    public static void settingsPin(Context context, String _user){
        Intent intent = new Intent(context.getApplicationContext(), PinVerificationActivity.class);
        intent.putExtra("change", true);
        intent.putExtra("user", _user);
        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_CHANGE_PIN);
    }

    public static boolean deregAuthenticator(Context context, String aaID){
        return ASMDBHelper.getInstance(context).deleteASMRegisterInfo(aaID);
    }

    /**
     * Narrows the delete to one key ID under the AAID, where deregAuthenticator passes only the
     * AAID.
     */
    public static boolean deregAuthenticatorKeyId(Context context, String aaID, String keyId){
        return ASMDBHelper.getInstance(context).deleteASMRegisterInfoKeyID(aaID, keyId);
    }

    public static int deleteFIDOData(Context context){
        return ASMDBHelper.getInstance(context).deleteASMRegisterInfo();
    }

    public static boolean deregPin(Context context, String _user){
        return PINDBHelper.getInstance(context).deleteUser(_user);
    }

    public static boolean getFirstRun(Context context){
        // Defaults to true, so a fresh install reports a first run until setFirstRun(false) is
        // stored.
        return  context.getSharedPreferences(MIRAE_FIDO_PREF_NAME, 0).getBoolean("FIRST_RUN", true);
    }

    public static void setFirstRun(Context context, boolean isFirstRun){
        SharedPreferences.Editor editor = context.getSharedPreferences(MIRAE_FIDO_PREF_NAME, 0).edit();
        editor.putBoolean("FIRST_RUN", isFirstRun);
        // commit writes synchronously; its success flag is not returned.
        editor.commit();
    }

    public static int checkStatusFingerPrint(Context context){
        // Builds a new wrapper on every call, so no state carries over between checks.
        AuthWrapper authWrapper = new AuthWrapper(context, authCallback, 0);
        authWrapper.setUserVerificationType(101, null);
        int authState = authWrapper.checkAuthState();
        CustomLog.logSystem("FIDO", "finger authstate : " + authState);
        return authState;
    }

    public static void setExpiredFingerDialogTime(int time){
        KicaConstants.expiredFingerDialogTime = time;
    }

    public static int getExpiredFingerDialogTime(){
        return KicaConstants.expiredFingerDialogTime;
    }

    public static boolean saveEnrolledFingerPrint(){
        // Uses the same key alias as checkNewEnrollFingerPrint, which works on the key this method
        // creates.
        return FingerPrintKey.createKey("FingerMirae");
    }

    public static boolean checkNewEnrollFingerPrint(){
        return FingerPrintKey.initCipher("FingerMirae");
    }

    public static boolean checkRegFidoUser(Context context, String aaid){
        // Counts a user as registered when the ASM database holds an AppID for the AAID.
        return ASMDBHelper.getInstance(context).getAppIDWithAAID(aaid) != null ? true:false;
    }

    public static boolean checkRegPinUser(Context context, String _user){
        return PINDBHelper.getInstance(context).checkUser(_user);
    }

    public static boolean isSupportedFingerOSVersion(){
        return true;
    }

    public static void userVerificationForDereg(Context context, String _user, HashMap<String, String> finger){
        // The user's auth type stored in the PIN database chooses which screen opens.
        String authType  = PINDBHelper.getInstance(context).getAuthType(_user);

        // Without finger data the fingerprint screen has nothing to show, so a stored "Bio" falls
        // back to PIN. Example: "Bio" with a null map opens the PIN screen.
        if(authType.equals(SELECT_TYPE_BIO) && finger == null){
            authType = SELECT_TYPE_PIN;
        }

        if(authType.equals(SELECT_TYPE_BIO)){
            Intent intent = new Intent(context.getApplicationContext(), FingerProcessActivity.class);
            intent.putExtra("opType", OPTYPE_DEREG);
            intent.putExtra("user", _user);
            intent.putExtra("fingerMsg", finger);
            CustomLog.logSystem("FIDO", "Dereg startFingerRequest");
            ((Activity)context).startActivityForResult(intent, REQUEST_CODE_USER_VERIFICATION);
        }else if(authType.equals(SELECT_TYPE_PATTERN)){

        }else{ // PIN
            // Also handles stored "Pin" and any unrecognised type. It tags the request with "reg"
            // = "dereg" and returns under REQUEST_CODE_USER_PIN_VERIFICATION.
            Intent intent = new Intent(context.getApplicationContext(), PinVerificationActivity.class);
            intent.putExtra("user", _user);
            intent.putExtra("reg", "dereg");
            CustomLog.logSystem("FIDO", "Dereg startPinRequest");
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_USER_PIN_VERIFICATION);
        }
    }

    public static String getAuthType(Context context, String _user){
        return PINDBHelper.getInstance(context).getAuthType(_user);
    }

    public static boolean setAuthType(Context context, String _user, String authType){
        return PINDBHelper.getInstance(context).updateAuthType(_user, authType);
    }

    /**
     * Opens the fingerprint screen directly, without the stored-type check, and still tags it as a
     * deregistration.
     */
    public static void userVerificationFinger(Context context, String _user, HashMap<String, String> finger){
        Intent intent = new Intent(context.getApplicationContext(), FingerProcessActivity.class);
        intent.putExtra("opType", OPTYPE_DEREG);
        intent.putExtra("user", _user);
        intent.putExtra("fingerMsg", finger);
        CustomLog.logSystem("FIDO", "Dereg startFingerRequest");
        ((Activity)context).startActivityForResult(intent, REQUEST_CODE_USER_VERIFICATION);
    }

    public static void userVerificationPin(Context context, String _user){
        // Unlike the dereg path, sends no "reg" extra, though it uses the same request code.
        Intent intent = new Intent(context.getApplicationContext(), PinVerificationActivity.class);
        intent.putExtra("user", _user);
        CustomLog.logSystem("FIDO", "Dereg startPinRequest");
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_USER_PIN_VERIFICATION);
    }

    public static void userVerificationPattern(Context context, String _user){
        // Opens the pattern screen with the create action but marks it "VERIFICATION" = "LOCAL";
        // the result returns under REQUEST_CODE_USER_PATTERN_VERIFICATION.
        Intent i = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, context, LockPatternActivity.class);
        i.putExtra("VERIFICATION", "LOCAL");
        ((Activity)context).startActivityForResult(i, REQUEST_CODE_USER_PATTERN_VERIFICATION);
    }

}
