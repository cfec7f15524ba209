/*
 * Runs one fingerprint check through AuthWrapper and turns its outcome into this activity's result
 * code for the caller, then finishes. onCreate reads the operation type, a message map and, for
 * type 2, a user string from the launching intent. setAuthFingerPrint builds the wrapper with the
 * anonymous callback and checks its state, then either starts verification or finishes at once
 * with a failure code. The callback methods map success or known error strings to result codes,
 * and no screen is shown apart from an optional OK dialog.
 */
package com.alnolia.dorvelix.authenticator.finger.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.KicaConstants;
import com.alnolia.dorvelix.lib_authwrapper.AuthWrapper;
import com.alnolia.dorvelix.lib_authwrapper.Auth_callback;

import java.util.HashMap;

public class FingerProcessActivity extends Activity {


	private static final String TAG = "FingerProcessActivity";
	private int opType = 0;
	private boolean mUserCancel = false;
	private boolean mInternalError = false;

	private HashMap<String, String> fingerMsgHmap = new HashMap<String, String>();

	private String id= "";

	private AuthWrapper authWrapper = null;
	private byte[] mBioSeretKey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			// opType falls back to 1 when the extra is absent; only the value 2 changes behavior
			// here, by reading the user extra and adding a second setUserVerificationType call.
			opType = getIntent().getIntExtra("opType", 1);
			// If the extra is absent this assigns null over the empty map from the field
			// initializer, and that null is what reaches the wrapper.
			fingerMsgHmap = (HashMap<String, String>) getIntent().getSerializableExtra("fingerMsg");
			if(opType == 2){
				id = getIntent().getStringExtra("user");
			}
			CustomLog.logSystem("FIDO", "fingerMsgHmap FingerProcessActivity : "+fingerMsgHmap);
		}
		CustomLog.logSystem("FIDO", "startFingerActivity");

		setAuthFingerPrint(opType);
	}



	private void setAuthFingerPrint(int opType){
		// A fresh wrapper is built on every call; onResultRegister can call this method again,
		// which replaces the previous wrapper.
		authWrapper = new AuthWrapper(this, authCallback, opType);

		authWrapper.setUserVerificationType(101,fingerMsgHmap);

		// For type 2 the verification type is set twice, the second time with an extra false
		// argument.
		if(opType == 2){
			authWrapper.setUserVerificationType(101,fingerMsgHmap , false);
		}

		// Only 201 proceeds, and its outcome arrives later through authCallback, which finishes
		// the activity; 202, 203 and any other value finish immediately.
		int authState = authWrapper.checkAuthState();

		CustomLog.logSystem("FIDO", "authState : "+authState);

		switch (authState) {
		case 201:

			authWrapper.reqVerify();

			break;

		case 202:
			Intent intent1 = new Intent();
			setResult(KicaConstants.AUTH_FINGER_NOT_ENROLLED, intent1);
			finish();

			break;
		case 203:

			Intent intent = new Intent();
			setResult(KicaConstants.AUTH_FINGER_NOT_SUPPORTED, intent);
			finish();

			break;
		default:

			Intent intent2 = new Intent();
			setResult(KicaConstants.AUTH_UNKNOWN_ERROR, intent2);
			finish();

			break;

		}
	}

	public void ShowDialog(Activity mActivity, String titlemsg, String msg) {
		ShowDialog(mActivity, titlemsg, msg, 0);
	}

	/**
	 * With flag 0, pressing OK returns RESULT_OK plus a "bundle_uvresult" bundle holding
	 * mUserCancel and mInternalError as they stand at that moment; any other flag returns the
	 * unknown-error code. The dialog is not cancelable, so OK is the only way to close it.
	 */
	public void ShowDialog(Activity mActivity, String titlemsg, String msg, final int flag) {
		AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mActivity);
		alert_confirm.setTitle(titlemsg);
		alert_confirm.setMessage(msg);
		alert_confirm.setCancelable(false);
		alert_confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (flag == 0) {

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("usercancel", mUserCancel);
					bundle.putBoolean("internalerror", mInternalError);

					intent.putExtra("bundle_uvresult", bundle);
					setResult(RESULT_OK, intent);
					finish();
				} else {

					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_UNKNOWN_ERROR, intent);
					finish();
				}

			}
		});

		AlertDialog alert = alert_confirm.create();
		alert.show();
	}

	private Auth_callback authCallback = new Auth_callback() {


		@Override
		public void onResultRegister(boolean isSuccess, String errMsg) {

			CustomLog.logSystem("FIDO","지문 등록 결과 : "+isSuccess);
			// on success errMsg carries the unique key, so it is not logged then
			CustomLog.logSystem("FIDO","에러 메세지 : "+(isSuccess ? "" : errMsg));
			if(isSuccess){

				// A successful registration without a key repeats the whole state check and
				// verification instead of finishing, and this can recur for as long as the key
				// comes back null.
				if(errMsg == null){
					CustomLog.logSystem("FIDO", "등록 성공 그러나 UniqueKey 획득 실패");
					setAuthFingerPrint(opType);
				}else{
					// The key string is turned into bytes with the platform default charset.
					mBioSeretKey = errMsg.getBytes();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}

			}
			else{
				Intent intent = new Intent();

				// Every registration failure, NOT_REGI or otherwise, returns the user-cancel code;
				// errMsg is dereferenced here, so it must be non-null on failure.
				if(errMsg.equals("NOT_REGI")){
					setResult(KicaConstants.AUTH_USER_CANCEL, intent);
				}
				else{
					setResult(KicaConstants.AUTH_USER_CANCEL, intent);
				}
				finish();
			}

		}


		@Override
		public void onResultVerify(int resultVerifyFinger,
				boolean isSuccess, String errMsg) {

			// on success errMsg carries the unique key, so it is not logged then
			CustomLog.logSystem("FIDO","지문 확인 결과 : "+isSuccess+"errmsg : "+(isSuccess ? "" : errMsg)+" opType : "+opType);

			int authState = opType;

			// Any success returns RESULT_OK; mBioSeretKey is set only when a key string came back.
			if(isSuccess && errMsg !=null){
				mBioSeretKey = errMsg.getBytes();
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();

			}else if(isSuccess && errMsg ==null){
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();

			}else{

				// Matching is case-insensitive on exact text: two cancel strings give user cancel,
				// the failed string and the five-attempt message give failed, then timeout and
				// skip. errMsg must be non-null on failure.
				if (!isSuccess && errMsg.equalsIgnoreCase("USER_CANCEL")) {
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_USER_CANCEL, intent);
					finish();

				}else if (!isSuccess && errMsg.equalsIgnoreCase("FINGERPRINT_AUTHENTICATION_USERCANCELED")) {
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_USER_CANCEL, intent);
					finish();

				}
				else if (!isSuccess && errMsg.equalsIgnoreCase("FINGERPRINT_AUTHENTICATION_FAILED")) {
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_FAILED, intent);
					finish();

				}else if (!isSuccess && errMsg.equalsIgnoreCase("5 identify attempts are failed.")){
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_FAILED, intent);
					finish();

				}else if (!isSuccess && errMsg.equalsIgnoreCase("FINGERPRINT_ERROR_TIMEOUT")) {
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_EXPIRED_TIMEOUT, intent);
					finish();

				}else if (!isSuccess && errMsg.equalsIgnoreCase("FINGERPRINT_AUTHENTICATION_SKIP")) {
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_SKIP, intent);
					finish();

				}
				else{
					// Only unmatched error strings set mInternalError, the flag ShowDialog reports
					// in its bundle.
					mInternalError = true;
					Intent intent = new Intent();
					setResult(KicaConstants.AUTH_UNKNOWN_ERROR, intent);
					finish();
				}
			}
		}

	};


	/**
	 * Passes any sub-activity's result code through unchanged, with an empty intent, so its data
	 * is not forwarded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		CustomLog.logSystem("FIDO", "FingerProcessActivirt - resultCode : "+ resultCode+"requestCode : "+ requestCode);
		Intent intent = new Intent();
		setResult(resultCode, intent);
		finish();
	}

}
