/*
 * Runs one FIDO user-verification step for an authenticator index and hands the outcome back to
 * the caller as a Bundle under "bundle_uvresult". onCreate reads the request extras, looks up the
 * user in the PIN database for two of the AAIDs, and parses the registration command when opType
 * is 0. It then calls setUVToken, which refreshes the UV token, builds a registration or signing
 * response TLV, and finishes. The PIN, pattern and fingerprint sub-activities and the type dialog
 * are chained through onActivityResult and the listener. During registration, most fingerprint or
 * pattern failures fall back to PIN by writing "Pin" both to the static KicaConstants.authType and
 * to the user's stored auth type.
 */
package com.alnolia.dorvelix.authenticator.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import com.alnolia.dorvelix.authenticator.auth.api.Auth_Register;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_Sign;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_TokenUpdater;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmd;
import com.alnolia.dorvelix.authenticator.finger.local.FingerProcessActivity;
import com.alnolia.dorvelix.authenticator.pattern.local.LockPatternActivity;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PinVerificationActivity;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.KicaConstants;
import com.alnolia.dorvelix.fidoclient.util.MiraeFingerPrint;

import java.util.HashMap;

/**
 * Has no layout of its own. onCreate always reaches finish() through setUVToken, and any later
 * path ends in finish() or in starting another sub-activity.
 */
public class UserLocalVerificationActivity extends Activity {

	private static final String TAG = "UserLocalVerificationActivity";
	/**
	 * These request codes tell sub-activity results apart in onActivityResult, and any other
	 * request code is reported as a user cancel.
	 */
	private final int FINGER_REQUEST_CODE = 1200;
	private final int PIN_REQUEST_CODE = 1300;
	private final int PATTERN_REQUEST_CODE = 1400;
	/**
	 * Defaults to 1 when the extra is absent. createResponseTLV signs for every value other than
	 * 0.
	 */
	private int opType = 0;
	private short authIndex = 0;
	private String user = null;
	private String[] keyIds = null;
	/**
	 * Ends up as the last entry of keyIds after the loop in onCreate, and is forwarded to
	 * PinVerificationActivity.
	 */
	private String keyId = null;
	private byte[] m_uvToken = null;
	/**
	 * Replaced in onCreate by the "fingerMsg" extra, so it is null when that extra is missing. It
	 * is forwarded unchanged to FingerProcessActivity.
	 */
	private HashMap<String, String> fingerMsgHmap = new HashMap<String, String>();

	private String authType = "Pin";

	private RegisterCmd m_regCMD = null;

	/**
	 * Raw command from reqBundle. It is parsed only for registration and passed straight to
	 * Auth_Sign otherwise.
	 */
	private byte[] m_cmdTLV = null;

	/**
	 * Both flags are copied into the failure bundles and are never cleared, so a flag set by an
	 * earlier callback is still reported by a later one.
	 */
	private boolean mUserCancel = false;
	private boolean mInternalError = false;

	private Bundle m_reqBundle = null;

    private byte[] mBioSeretKey = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// PIN으로 우선 한다.
		KicaConstants.authType = "Pin";

		opType = getIntent().getIntExtra("opType", 1); //0:Register 1:Authentication
		authIndex = getIntent().getShortExtra("authIndex", (short)0);
		keyIds = getIntent().getStringArrayExtra("keyid");
		// The unchecked cast yields null when no "fingerMsg" extra was sent.
		fingerMsgHmap = (HashMap<String, String>)getIntent().getSerializableExtra("fingerMsg");
		CustomLog.logSystem("FIDO", "fingerMsgHmap userLocalVerification : " + fingerMsgHmap);
		
		// keyId 별로 사용자와 인증 방식을 조회
		if (keyIds != null){
			// Each pass overwrites keyId and, for a matching AAID, user and authType, so the last
			// key id decides. Because authIndex never changes, getAaid gives the same answer on
			// every pass.
			for (String keyIdItem : keyIds) {
				CustomLog.logSystem("FIDO", " db update?" );
				CustomLog.logSystem("FIDO", "authenticator authIndex : " + authIndex + "KeyID : "+ keyIdItem);
				keyId =keyIdItem;

				String aaid = getAaid(authIndex);
				// Only these two AAIDs read the user from the PIN database. For the others, user
				// stays null unless the registration command supplies it.
				if("0043#0005".equals(aaid)||"0043#0002".equals(aaid)){
					PINDBHelper pindb = PINDBHelper.getInstance(this);
					user = pindb.getUser(keyIdItem);
					authType = pindb.getAuthType(user);
				}
				CustomLog.logSystem("FIDO", "DBUtil.getUser username :  " + user);
			}
		}

		m_reqBundle = getIntent().getBundleExtra("reqBundle");
		// The "reqBundle" extra must be supplied. uvToken may be null and is handed to the token
		// updater as is.
		m_uvToken = m_reqBundle.getByteArray("uvToken");

		// For registration, this replaces user with the name inside the parsed command.
		setUILocalVerifyFIDO();

		// The value is only logged and does not choose the verification path.
		int stat = getUserVerification(authIndex);
		CustomLog.logSystem("FIDO", "getUserVerification : " + stat);
		CustomLog.logSystem("FIDO", "authenticator opType : " + opType);
		Intent intent = new Intent();
		// setUVToken already places the result bundle and calls finish itself.
		setUVToken();
		setResult(Activity.RESULT_OK,intent);
		finish();
	}

	private void setUILocalVerifyFIDO(){
		m_cmdTLV = m_reqBundle.getByteArray("cmdTLV");
		if(opType == 0){
			// If preProcess yields null, user keeps its value from onCreate and m_regCMD stays
			// null for createResponseTLV.
			m_regCMD = new Auth_Register().preProcess(this, m_cmdTLV);

			if(m_regCMD != null){
				// Decodes the name bytes with the platform default charset.
				user = new String(m_regCMD.getUserName());

				CustomLog.logSystem("FIDO", "m_regCMD username : " + user);
				CustomLog.logSystem("FIDO", "m_regCMD appID : " + new String(m_regCMD.getAppId()));
			}
		}
	}

	private byte[] createResponseTLV() throws Exception {

		// Registration builds its response from the parsed command. Every other opType signs the
		// raw cmdTLV. Both receive mBioSeretKey.
		if(opType == 0)
        {
            return new Auth_Register().process(this, m_regCMD, mBioSeretKey);
        }
		else
        {
            return new Auth_Sign().process(this, m_cmdTLV, true, mBioSeretKey);
        }

	}

	public void setUVToken(){

		// The token is refreshed before the response is built. If building throws, the token is
		// discarded so the caller sees internalerror.
		byte[] uvToken = Auth_TokenUpdater.update(this,m_uvToken);

		byte[] resBuffer = null;
		try {
			resBuffer = createResponseTLV();
		} catch (Exception e) {
			e.printStackTrace();
			uvToken = null;
		}

		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// A null token from the updater also lands here, and then no response TLV is returned even
		// if one was built.
		if(uvToken == null){
			bundle.putBoolean("usercancel", false);
			bundle.putBoolean("internalerror", true);
		}else{
			bundle.putBoolean("usercancel", false);
			bundle.putBoolean("internalerror", false);
			bundle.putBoolean("userverification", true);
			bundle.putByteArray("uvtoken", uvToken);
            bundle.putByteArray("biokey", mBioSeretKey);
			bundle.putByteArray("bundle_respTLV", resBuffer);
		}
		data.putExtra("bundle_uvresult", bundle);

		// RESULT_OK is used for internal errors too, so callers must read the flags in the bundle.
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Shown only after a successful PIN registration. JUMP keeps PIN and completes at once.
	 */
	SelectTypeDialog.TypeSelectListener listener = new SelectTypeDialog.TypeSelectListener() {
		@Override
		public void onClick(SelectTypeDialog.TYPE type) {
			if (type == SelectTypeDialog.TYPE.JUMP) {
				// PIN으로 설정한다.
				KicaConstants.authType = "Pin";
				PINDBHelper.getInstance(UserLocalVerificationActivity.this).updateAuthType(user, "Pin");
				Intent intent = new Intent();
				setUVToken();
				setResult(Activity.RESULT_OK, intent);

				finish();
			} else if (type == SelectTypeDialog.TYPE.FINGER) {
				// A status of 202 shows a non-cancelable notice whose button falls back to PIN and
				// completes. Any other status launches the fingerprint activity.
				if (MiraeFingerPrint.checkStatusFingerPrint(UserLocalVerificationActivity.this) == 202) {
					showDialog(
							getString(getResources().getIdentifier("dialog_title", "string", getPackageName())),
							getString(getResources().getIdentifier("finger_guide_message_no_reg", "string", getPackageName())),
							getString(getResources().getIdentifier("ok", "string", getPackageName())),
							new CustomAlertDialog.Callback() {
						@Override
						public void onClick() {
							// PIN으로 설정한다.
							KicaConstants.authType = "Pin";
							PINDBHelper.getInstance(UserLocalVerificationActivity.this).updateAuthType(user, "Pin");
							Intent intent = new Intent();
							setUVToken();
							setResult(Activity.RESULT_OK, intent);

							finish();

						}
					});
				} else {
					startFingerRequest();
				}
			} else if (type == SelectTypeDialog.TYPE.PATTERN) {
				startPatternRequest();
			}
		}
	};

	public void showSelectType(SelectTypeDialog.TypeSelectListener listener) {
		SelectTypeDialog dialog = new SelectTypeDialog(this, listener);
		dialog.show();
	}

	public void startFingerRequest() {
		Intent intent = new Intent(this, FingerProcessActivity.class);
		// The fingerprint activity receives opType and the message map, which may be null.
		intent.putExtra("opType", opType);
		intent.putExtra("fingerMsg", fingerMsgHmap);
		CustomLog.logSystem("FIDO", "startFingerRequest");
		startActivityForResult(intent, FINGER_REQUEST_CODE);
	}

	public void startPinRequest() {
		Intent intent = new Intent(this, PinVerificationActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("keyid", keyId);
		// An opType other than 0 or 1 sends no "reg" extra.
		if(opType==0){
			intent.putExtra("reg", "reg");
		}else if(opType==1){
			intent.putExtra("reg", "auth");
		}
		startActivityForResult(intent, PIN_REQUEST_CODE);
	}

	public void startPatternRequest() {
		Intent intent = null;

		String pattern_action = null;

		// An opType other than 0 or 1 leaves the action null.
		if (opType == 0) { // registration
			pattern_action = LockPatternActivity.ACTION_CREATE_PATTERN;
		} else if (opType == 1) { // authentication
			pattern_action = LockPatternActivity.ACTION_COMPARE_PATTERN;
		}
		intent = new Intent(pattern_action, null, this, LockPatternActivity.class);

		startActivityForResult(intent, PATTERN_REQUEST_CODE);
	}

	/**
	 * 인증장치 인덱스에 해당하는 사용자 검증 방식을 반환한다.
	 */
	private int getUserVerification(int authenticatorIndex) {
		// Returns 0 when the authenticator table is null. Otherwise it returns the value of the
		// first entry whose index matches and whose user-verification value is 2, 8, 4 or 1024,
		// and -1 if there is none. Example: entries {index 0, uv 4} and {index 1, uv 2} give 2 for
		// index 1 and -1 for index 3.
		ASMAuthenticator[] list = ASMDBHelper.getInstance(this).getAllAuthenticators();

		if(list == null)
			return 0; // not yet init

		int size = list.length;

		AuthenticatorInfo[] resultList = new AuthenticatorInfo[size];

		for (int ii=0;ii<size;ii++) {
			resultList[ii] = new AuthenticatorInfo();

			CustomLog.logSystem("FIDO","##getUserVerification  :" + list[ii].getUserVerification() + " " + authenticatorIndex);
			// A matching entry with any other value does not stop the loop, so a later entry with
			// the same index can still match.
			if(authenticatorIndex == list[ii].getAuthenticatorIndex()){
				if(2 == list[ii].getUserVerification()){
					CustomLog.logSystem("FIDO","##getUserVerification  : finger");
					return 2;
				}else if(8 == list[ii].getUserVerification()){
					CustomLog.logSystem("FIDO","##getUserVerification  : voice");
					return 8;
				}else if(4 == list[ii].getUserVerification()){
					CustomLog.logSystem("FIDO","##getUserVerification  : pin");
					return 4;
				}else if(1024 == list[ii].getUserVerification()){
					CustomLog.logSystem("FIDO","##getUserVerification  : finger/pattern");
					return 1024;
				}
			}
		}
		return -1;
	}

	/**
	 * 인증장치 인덱스에 해당하는 AAID를 반환한다.
	 */
	private String getAaid(int authenticatorIndex) {
		// Returns the AAID of the first entry whose index matches and whose AAID is one of the
		// five listed. It returns null for a null table, no match, or an unlisted AAID. Example:
		// {index 2, "0043#0005"} gives "0043#0005" for index 2.
		ASMAuthenticator[] list = ASMDBHelper.getInstance(this).getAllAuthenticators();

		if(list == null) return null; // not yet init

		int size = list.length;

		AuthenticatorInfo[] resultList = new AuthenticatorInfo[size];

		for (int ii=0;ii<size;ii++) {
			resultList[ii] = new AuthenticatorInfo();

			CustomLog.logSystem("FIDO","##getAAID  :" + list[ii].getAAID() + " " + authenticatorIndex);
			if(authenticatorIndex == list[ii].getAuthenticatorIndex()){
				if("0043#0001".equals(list[ii].getAAID())){
					CustomLog.logSystem("FIDO","##getAAID  : finger");
					return "0043#0001";
				}else if("0043#0002".equals(list[ii].getAAID())){
					CustomLog.logSystem("FIDO","##getAAID  : pin");
					return "0043#0002";
				}else if("0043#0003".equals(list[ii].getAAID())){
					CustomLog.logSystem("FIDO","##getAAID  : voice");
					return "0043#0003";
				}else if("0043#0004".equals(list[ii].getAAID())){
					CustomLog.logSystem("FIDO","##getAAID  : finger/pattern");
					return "0043#0004";
				}else if("0043#0005".equals(list[ii].getAAID())){
					CustomLog.logSystem("FIDO","##getAAID  : finger/pin");
					return "0043#0005";
				}
			}
		}
		return null;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
								 final Intent data) {
		CustomLog.logSystem("FIDO", "UserLocalVerification onActivityResult - resultCode : " + resultCode + "requestCode : " + requestCode);

		// Computed on every callback. The fingerprint branches compare it against "0043#0005" to
		// pick the fallback behaviour.
		String aaid = getAaid(authIndex);

		// A fingerprint result code with no branch below leaves this activity open with no new
		// result.
		if (requestCode == FINGER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				CustomLog.logSystem("FIDO", "finger onActivityResult");
				// A successful registration records "Bio" for the user, and both AAID branches
				// then complete the same way.
				if (opType == 0) {
					CustomLog.logSystem("FIDO", "등록 인증장치 AAID : " + aaid);
					PINDBHelper.getInstance(this).updateAuthType(user, "Bio");

					if(aaid.equals("0043#0005")){
						CustomLog.logSystem("FIDO", "pin onActivityResult");

						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					}else{
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					}
				} else {
					Intent intent = new Intent();
					setUVToken();
					setResult(Activity.RESULT_OK,intent);
					finish();
				}
			} else if (resultCode == KicaConstants.AUTH_FAILED) {
				CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 인증 실패");
				if(aaid.equals("0043#0005")){
					if (opType == 0) {
						KicaConstants.authType = "Pin";
						PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					} else {
						setResult(KicaConstants.AUTH_FINGER_FAILED,new Intent());
						finish();
					}
				}else{
					mInternalError = true;
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("usercancel", mUserCancel);
					bundle.putBoolean("internalerror", mInternalError);
					intent.putExtra("bundle_uvresult", bundle);

					setResult(Activity.RESULT_OK,intent);

					finish();
				}
			} else if (resultCode == KicaConstants.AUTH_USER_CANCEL) {
				CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 사용자 취소");
				if(aaid.equals("0043#0005")){
					if (opType == 0) {
						KicaConstants.authType = "Pin";
						PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);

						finish();
					} else {
						mUserCancel = true;
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean("usercancel", mUserCancel);
						bundle.putBoolean("internalerror", mInternalError);
						intent.putExtra("bundle_uvresult", bundle);

						setResult(Activity.RESULT_OK,intent);

						finish();
					}
				}else{
					mUserCancel = true;
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("usercancel", mUserCancel);
					bundle.putBoolean("internalerror", mInternalError);
					intent.putExtra("bundle_uvresult", bundle);

					setResult(Activity.RESULT_OK,intent);

					finish();
				}
			} else if (resultCode == KicaConstants.AUTH_FINGER_NOT_SUPPORTED) {
				CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 미지원");
				if(aaid.equals("0043#0005")){
					if (opType == 0) {
						KicaConstants.authType = "Pin";
						PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					} else {
						setResult(KicaConstants.AUTH_FINGER_NOT_SUPPORTED, new Intent());
						finish();
					}
				}else{
					setResult(KicaConstants.AUTH_FINGER_NOT_SUPPORTED, new Intent());
					finish();
				}

			} else if (resultCode == KicaConstants.AUTH_FINGER_NOT_ENROLLED) {
				CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 미등록");
				if(aaid.equals("0043#0005")){
					if (opType == 0) {
						KicaConstants.authType = "Pin";
						PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					} else {
						setResult(KicaConstants.AUTH_FINGER_NOT_ENROLLED, new Intent());
						finish();
					}
				}else {
					setResult(KicaConstants.AUTH_FINGER_NOT_ENROLLED, new Intent());
					finish();
				}
			} else if (resultCode == KicaConstants.AUTH_EXPIRED_TIMEOUT) {
				CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 입력 시간 초과");
				if(aaid.equals("0043#0005")){
					if (opType == 0) {
						KicaConstants.authType = "Pin";
						PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
						Intent intent = new Intent();
						setUVToken();
						setResult(Activity.RESULT_OK,intent);
						finish();
					} else {
						setResult(KicaConstants.AUTH_EXPIRED_TIMEOUT, new Intent());
						finish();
					}
				}else {
					setResult(KicaConstants.AUTH_EXPIRED_TIMEOUT, new Intent());
					finish();
				}
			} else if (resultCode == KicaConstants.AUTH_SKIP){
                CustomLog.logSystem("FIDO", "userverification - 안드로이드 지문 스킵");
                if (opType == 0) {
                    KicaConstants.authType = "Pin";
                    PINDBHelper.getInstance(this).updateAuthType(user, "Pin");
                    Intent intent = new Intent();
                    setUVToken();
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                } else {
                    setResult(KicaConstants.AUTH_SKIP, new Intent());
                    finish();
                }
            }
		}

		else if(requestCode == PIN_REQUEST_CODE){
			// A successful PIN registration goes on to a second factor. Status 203 starts pattern
			// creation directly, and any other status opens the type dialog.
			if(resultCode == Activity.RESULT_OK){
				if(opType == 0)
				{
					int status = MiraeFingerPrint.checkStatusFingerPrint(this);
					if(status == 203){
						startPatternRequest();
					} else {
						showSelectType(listener);
					}
				}
				else
				{
					Intent intent = new Intent();
					setUVToken();
					setResult(Activity.RESULT_OK,intent);
					finish();
				}
			} else if(resultCode == 2){
				mInternalError = true;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("usercancel", mUserCancel);
				bundle.putBoolean("internalerror", mInternalError);
				intent.putExtra("bundle_uvresult", bundle);

				setResult(Activity.RESULT_OK,intent);

				finish();
			} else if(resultCode == Activity.RESULT_CANCELED){
				CustomLog.logSystem("FIDO", "pin usercancel - userverification onactivityresult");
				mUserCancel = true;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("usercancel", mUserCancel);
				bundle.putBoolean("internalerror", mInternalError);
				intent.putExtra("bundle_uvresult", bundle);

				setResult(Activity.RESULT_OK, intent);

				finish();
			}
		}

		else if(requestCode == PATTERN_REQUEST_CODE){
			// For registration, "Pattern" is stored as the user's auth type before completing.
			if(resultCode == Activity.RESULT_OK){
				CustomLog.logSystem("FIDO", "pin onActivityResult");
				if(opType == 0)
				{
					PINDBHelper.getInstance(this).updateAuthType(user, "Pattern");
				}

				Intent intent = new Intent();
				setUVToken();
				setResult(Activity.RESULT_OK,intent);

				finish();
			} else if(resultCode == 2){
				mInternalError = true;
				startPinRequest();
			} else if(resultCode == Activity.RESULT_CANCELED ){
				CustomLog.logSystem("FIDO", "pin usercancel - userverification onactivityresult");
				// Cancelling pattern creation during registration keeps PIN and completes.
				// Cancelling during authentication reports usercancel.
				if(opType == 0)
				{
					KicaConstants.authType = "Pin";
					PINDBHelper.getInstance(this).updateAuthType(user, "Pin");

					Intent intent = new Intent();
					setUVToken();
					setResult(Activity.RESULT_OK,intent);

					finish();
				}
				else
				{
					mUserCancel = true;

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("usercancel", mUserCancel);
					bundle.putBoolean("internalerror", mInternalError);
					intent.putExtra("bundle_uvresult", bundle);

					setResult(Activity.RESULT_OK,intent);

					finish();
				}
			}
		} else {
			mUserCancel = true;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("usercancel", mUserCancel);
			bundle.putBoolean("internalerror", mInternalError);
			intent.putExtra("bundle_uvresult", bundle);

			setResult(Activity.RESULT_OK,intent);

			finish();
		}
	}

	/**
	 * The dialog is non-cancelable, so the button is the only way out. The wrapper dismisses the
	 * dialog before calling the given callback, and a null callback just dismisses it.
	 */
	private void showDialog(String title, String msg, String button, CustomAlertDialog.Callback callback) {
		final CustomAlertDialog dialog = new CustomAlertDialog(this);
		final CustomAlertDialog.Callback listener = callback;
		dialog.setTitle(title);

		dialog.setCancelable(false);

		dialog.setGravityMsg(Gravity.CENTER);

		dialog.set(msg, button, new CustomAlertDialog.Callback() {
			@Override
			public void onClick() {
				dialog.dismiss();

				if(listener != null) {
					listener.onClick();
				}
			}
		});

		dialog.show();
	}
}
