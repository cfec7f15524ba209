/*
 * Serves one ASM request per launch, arriving as JSON in the "message" extra. On create it makes
 * sure the authenticator record exists, installing it on a background thread. It then checks
 * whether the device SDK level differs from the one last stored and, if so, re-wraps the stored
 * wrap key before continuing. Finally it parses the request and hands it to a handler chosen by
 * request type. Handlers drive the UI through this activity's public dialog and verification
 * methods, and every answer returns to m_handler as a numbered Message. The activity finishes by
 * returning an ASMResponse JSON, or by passing a non-OK result code on to its caller.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.command.ASMRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.ASMResponse;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.UserNameKeyHandle;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.AndroidKeyStore;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.authenticator.common.ui.UserLocalVerificationActivity;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

public class ASMProcessorActivity extends Activity
{
	private static final String TAG = ASMProcessorActivity.class.getSimpleName();
	public static final String BUN_UVTOKEN = "uvToken";
	public static final String BUN_CMD_TLV = "cmdTLV";
	public static final int ACCESS_ACCEPTED_STATE = 164;
	public static final int ACCESS_REJECTION_STATE = 163;
	/**
	 * Static, so one value is shared by every instance in the process; both response methods set
	 * it back to ACCESS_ACCEPTED_STATE, and onDestroy resets it when it holds
	 * ACCESS_REJECTION_STATE.
	 */
	public static int ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
	String			m_requestType;
	Handler			m_handler;
	ASMDBHelper		m_asmDbHelper;
	AuthDBHelper	m_authDbHelper;
	/**
	 * Index chosen in the user-name dialog. It also goes out with openConfirmDialog, so there it
	 * carries whatever the last selection was (0 before any dialog).
	 */
	private int		m_selected_UserName;
	/**
	 * Set by checkOsUpgrade before processInstallAuthenticator's onPostExecute tests it, so
	 * dispatch waits for the wrap-key update instead of running twice.
	 */
	private boolean isUpdateWrapKey = false;
	private TextView	m_txt_tc;
	private ImageView	m_image_tc;
	Activity		act = this;
	
	private ProgressDialog proDialog = null;
	
	/**
	 * Replaced in onCreate by the "fingerMsg" extra and passed unchanged to the local verification
	 * activity.
	 */
	private HashMap<String, String> fingerMsgHmap = new HashMap<String, String>();
	
	/**
	 * inSampleSize 1 decodes at full resolution; BitmapFactory returns null for bytes it cannot
	 * decode, and the drawable then wraps that null.
	 */
	public static BitmapDrawable toBitmapDrawable(Resources res, byte[] data)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		return new BitmapDrawable(res, bitmap);

	}
	
	/**
	 * Installs the authenticator for mode "secp256r1_raw_key_der" and, on success (1), runs the
	 * upgrade check and dispatch on the UI thread.
	 */
	private AsyncTask<Void, Void, Integer> processPin = new AsyncTask<Void, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Void... params)
		{
			int ret = 0;
			ret = installAuthenticatorIfNot("secp256r1_raw_key_der");
			
			return ret;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{
				checkOsUpgrade();
				dispatchRequest();
			}
		}
	};
	
	/**
	 * First of a two-step chain: on success it starts processFinger, which installs the next
	 * authenticator and then dispatches.
	 */
	private AsyncTask<Void, Void, Integer> processVoice = new AsyncTask<Void, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Void... params)
		{
			int ret = 0;
			ret = installAuthenticatorIfNot("secp256r1_der_key_raw");
			
			return ret;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{
				processFinger.execute();
			}
		}
	};
	
	private AsyncTask<Void, Void, Integer> processFinger = new AsyncTask<Void, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Void... params)
		{
			int ret = 0;
			ret = installAuthenticatorIfNot("secp256r1_raw_key_raw");
			
			return ret;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{
				checkOsUpgrade();
				dispatchRequest();
			}
		}
	};
	
	/**
	 * First of a two-step chain: on success it starts processFingerPin, which finishes the install
	 * and dispatches.
	 */
	private AsyncTask<Void, Void, Integer> processFingerPattern = new AsyncTask<Void, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Void... params)
		{
			int ret = 0;
			ret = installAuthenticatorIfNot("secp256r1_der_key_der");
			
			return ret;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{
				processFingerPin.execute();
			}
		}
	};
	
	private AsyncTask<Void, Void, Integer> processFingerPin = new AsyncTask<Void, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Void... params)
		{
			int ret = 0;
			ret = installAuthenticatorIfNot("secp256k1_raw_key_raw");
			
			return ret;
		}
		
		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			if (result == 1)
			{
				checkOsUpgrade();
				dispatchRequest();
			}
		}
	};

	
	
	
	/**
	 * Each parameter code 1 to 5 installs one authenticator, and the sum counts successes;
	 * initProcess passes 4, which maps to "secp256k1_raw_key_raw" and so to AAID "0043#0005".
	 * Codes outside 1 to 5 add nothing.
	 */
	private AsyncTask<Integer, Void, Integer> processInstallAuthenticator = new AsyncTask<Integer, Void, Integer>()
	{
		
		@Override
		public Integer doInBackground(Integer... params)
		{
			int ret = 0;
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].intValue() == 1)
				{
					ret = ret + installAuthenticatorIfNot("secp256r1_raw_key_raw");
					CustomLog.logSystem("FIDO", "Install Authenticator : " + "TYPE_FINGER ");
				}
				if (params[i].intValue() == 2)
				{
					ret = ret + installAuthenticatorIfNot("secp256r1_der_key_raw");
					CustomLog.logSystem("FIDO", "Install Authenticator : " + "TYPE_VOICE ");
				}
				if (params[i].intValue() == 3)
				{
					ret = ret + installAuthenticatorIfNot("secp256r1_raw_key_der");
					CustomLog.logSystem("FIDO", "Install Authenticator : " + "TYPE_PIN ");
				}
				if (params[i].intValue() == 4)
				{
					ret = ret + installAuthenticatorIfNot("secp256k1_raw_key_raw");
					CustomLog.logSystem("FIDO", "Install Authenticator : " + "TYPE_FINGER_PIN ");
				}
				if (params[i].intValue() == 5)
				{
					ret = ret + installAuthenticatorIfNot("secp256r1_der_key_der");
					CustomLog.logSystem("FIDO", "Install Authenticator : " + "TYPE_FINGER_PATTERN ");
				}
			}

			return ret;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// A result of 0 means no install succeeded, and nothing further happens: no dispatch
			// and no response, so the activity stays open.
			if (result > 0)
			{
				checkOsUpgrade();
				// checkOsUpgrade has just run synchronously; if it started the wrap-key task, that
				// task's onPostExecute dispatches instead.
				if (!isUpdateWrapKey)
				{
					dispatchRequest();
				}

			}
		}
	};

	/**
	 * Codes use the same mapping as processInstallAuthenticator, e.g. 4 re-wraps "0043#0005", the
	 * AAID installed for code 4. ret counts matched codes only, not successful re-wraps, because
	 * changeWrapkey reports no failure.
	 */
	private AsyncTask<Integer, Void, Integer> processUpdateWrapKey = new AsyncTask<Integer, Void, Integer>()
	{
		@Override
		public Integer doInBackground(Integer... params)
		{
			int ret = 0;
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].intValue() == 1)
				{
					changeWrapkey("0043#0001");
					ret++;
					CustomLog.logSystem("FIDO", "Change Wrap Key : " + "TYPE_FINGER ");
				}
				if (params[i].intValue() == 2)
				{
					changeWrapkey("0043#0003");
					ret++;
					CustomLog.logSystem("FIDO", "Change Wrap Key : " + "TYPE_VOICE ");
				}
				if (params[i].intValue() == 3)
				{
					changeWrapkey("0043#0002");
					ret++;
					CustomLog.logSystem("FIDO", "Change Wrap Key : " + "TYPE_PIN ");
				}
				if (params[i].intValue() == 4)
				{
					changeWrapkey("0043#0005");
					ret++;
					CustomLog.logSystem("FIDO", "Change Wrap Key : " + "TYPE_FINGER_PIN ");
				}
				if (params[i].intValue() == 5)
				{
					changeWrapkey("0043#0004");
					ret++;
					CustomLog.logSystem("FIDO", "Change Wrap Key : " + "TYPE_FINGER_PATTERN ");
				}
			}

			return ret;
		}

		@Override
		public void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Dispatch happens only if at least one code matched; with no match the request is
			// never served.
			if (result > 0)
			{
				dispatchRequest();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Starts the database helpers and the background install; dispatch follows later from the
		// task's onPostExecute on the UI thread.
		initProcess();
		
		if(getIntent() != null)
		{
			// The map is read after initProcess. That is safe only because it is first used once a
			// handler calls startLocalVerificationActivity, after dispatch.
			fingerMsgHmap = (HashMap<String, String>) getIntent().getSerializableExtra("fingerMsg");
			CustomLog.logSystem("FIDO", "fingerMsgHmap asmProcessor : " + fingerMsgHmap);
		}
	}

	/**
	 * Runs on the UI thread after install or wrap-key update. Each handler gets the raw JSON plus
	 * the shared DB helpers, and is started by sending it message 1.
	 */
	private void dispatchRequest()
	{
		// Clears the flag so a later install completion is not held back waiting for a wrap-key
		// update.
		isUpdateWrapKey = false;
		Intent intent = this.getIntent();
		String message = intent.getStringExtra("message");
		String requestType = getRequestType(message);
		// Covers both unparsable JSON and a request without a type; the caller gets status 1
		// through returnErrorResponse.
		if (requestType == null)
		{
			returnErrorResponse();
			return;
		}
		if (FIDODebug.Debug)
			CustomLog.logSystem("FIDO", "dispatchRequest() : " + requestType);
		
		if (requestType.equalsIgnoreCase("GetInfo"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM GetInfo 요청 메시지: " + message);
			// m_handler keeps the active handler, because the dialog and activity-result callbacks
			// below cast it back to its concrete type to post replies.
			m_handler = new ASMGetInfoHandler(this, message, m_asmDbHelper);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("Register"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM Register 요청 메시지: " + message);
			m_handler = new ASMRegisterHandler(this, message, m_asmDbHelper, m_authDbHelper);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("Authenticate"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM Authenticate 요청 메시지: " + message);
			m_handler = new ASMAuthenticateHandler(this, message, m_asmDbHelper, m_authDbHelper);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("Deregister"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM Deregister 요청 메시지: " + message);
			m_handler = new ASMDeregisterHandler(this, message, m_asmDbHelper, m_authDbHelper);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("GetRegistrations"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM GetRegistrations 요청 메시지: " + message);
			m_handler = new ASMGetRegistrationsHandler(this, message, m_asmDbHelper);
			m_handler.sendEmptyMessage(1);
		} else if (requestType.equalsIgnoreCase("OpenSettings"))
		{
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM OpenSettings 요청 메시지: " + message);
			m_handler = new ASMOpenSettingsHandler(this, message, m_asmDbHelper);
			m_handler.sendEmptyMessage(1);
		} else
		{
			returnErrorResponse();
		}
	}

	/**
	 * Returns null instead of throwing when parsing fails or fromJSON yields null, so
	 * dispatchRequest can treat both as an error response.
	 */
	private String getRequestType(String message)
	{
		ASMRequest request;
		try
		{
			request = ASMRequest.fromJSON(message);
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		if (request == null)
			return null;
		return request.getRequestType();
	}

	private void initASM()
	{
		m_asmDbHelper = ASMDBHelper.getInstance(this);
		m_authDbHelper = AuthDBHelper.getInstance(this);
	}

	/**
	 * Returns 1 if an authenticator for the mode's AAID is already in the auth DB or installing it
	 * succeeds, else 0. Callers pass only modes present in getAuthAAID's table, since
	 * aaid.getBytes() needs a non-null AAID.
	 */
	private int installAuthenticatorIfNot(String mode)
	{
		String aaid = getAuthAAID(mode);
		if (m_authDbHelper.getAuthenticator(aaid.getBytes()) != null)
			return 1;
		
		if (ASMInstallAuth.installAuthenticatorInfo(this, aaid))
			return 1;
		else
			return 0;
	}
	
	/**
	 * Maps a mode string (case-insensitive) to its AAID; e.g. "secp256r1_der_key_raw" gives
	 * "0043#0003". An unknown mode falls through to null.
	 */
	public String getAuthAAID(String mode)
	{
		if (mode.equalsIgnoreCase("secp256r1_raw_key_raw"))
			return "0043#0001";
		else if (mode.equalsIgnoreCase("secp256r1_raw_key_der"))
			return "0043#0002";
		else if (mode.equalsIgnoreCase("secp256r1_der_key_raw"))
			return "0043#0003";
		else if (mode.equalsIgnoreCase("secp256r1_der_key_der"))
			return "0043#0004";
		else if (mode.equalsIgnoreCase("secp256k1_raw_key_raw"))
			return "0043#0005";
		else if (mode.equalsIgnoreCase("secp256k1_raw_key_der"))
			return "0043#0006";
		else if (mode.equalsIgnoreCase("secp256k1_der_key_raw"))
			return "0043#0007";
		else if (mode.equalsIgnoreCase("secp256k1_der_key_der"))
			return "0043#1001";
		else if (mode.equalsIgnoreCase("rsassa_raw_key_raw"))
			return "0043#0009";
		else if (mode.equalsIgnoreCase("rsassa_raw_key_der"))
			return "0043#0010";
		else if (mode.equalsIgnoreCase("rsassa_der_key_raw"))
			return "0043#0011";
		else if (mode.equalsIgnoreCase("rsassa_der_key_der"))
			return "0043#1001";
		
		return null;
	}

	/**
	 * requestCode is the rcOrRegister value given to startLocalVerificationActivity: 0 routes to
	 * the register handler and 1 to the authenticate handler. Each case casts m_handler, so it
	 * must hold that handler type.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		CustomLog.logSystem("FIDO", "ASM ProcessorActivity - onActivityResult resultcode: " + resultCode);
		
		if (resultCode == RESULT_OK){
			// The verification result bundle is forwarded unchanged as message 4. A RESULT_OK with
			// any other requestCode is ignored.
			Bundle resultBun = data.getBundleExtra("bundle_uvresult");
			ASMRegisterHandler regHandler;
			ASMAuthenticateHandler authHandler;
			Message msg;
			switch (requestCode)
			{
			case 0:
				regHandler = (ASMRegisterHandler) m_handler;
				msg = regHandler.obtainMessage();
				msg.what = 4;
				msg.setData(resultBun);
				
				regHandler.sendMessage(msg);
				break;
			case 1:
				authHandler = (ASMAuthenticateHandler) m_handler;
				msg = authHandler.obtainMessage();
				msg.what = 4;
				msg.setData(resultBun);
				authHandler.sendMessage(msg);
				break;
			}
			
		} else if (resultCode == 6){
			DBInit();
			setResult(6, new Intent());
			finish();
		} else if (resultCode == 5){
			DBInit();
			setResult(5, new Intent());
			finish();
		} else if (resultCode == 3){
			DBInit();
			setResult(3, new Intent());
			finish();
		} else if (resultCode == 7){
			DBInit();
			setResult(7, new Intent());
			finish();
		} else if (resultCode == 8){
			DBInit();
			setResult(8, new Intent());
			finish();
		} else{
			DBInit();
			
			Intent intent = new Intent();
			intent.putExtra("finger", false);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	

	/**
	 * Lists the user names and reports the choice to the authenticate handler as message 11, with
	 * "userconfirm" and "usernameindex" on Yes or "usercancel" on No.
	 */
	public void openSelectUserNameDialog(UserNameKeyHandle[] usernamekeys)
	{
		if (FIDODebug.Debug)
			CustomLog.logSystem("FIDO", "openSelectUserNameDialog() : " + usernamekeys.length);
		String[] usernames = new String[usernamekeys.length];
		for (int i = 0; i < usernamekeys.length; i++)
			usernames[i] = new String(usernamekeys[i].getUserName());
		// Reset to match the preselected row 0, so Yes without tapping a row still reports index
		// 0.
		m_selected_UserName = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select User Name");
		builder.setCancelable(false);
		// Tapping a row only records the index; nothing is sent until a button is pressed, and the
		// dialog cannot be cancelled any other way.
		builder.setSingleChoiceItems(usernames, 0, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_selected_UserName = which;
			}

		});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 11;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", true);
				data.putInt("usernameindex", m_selected_UserName);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 11;
				Bundle data = new Bundle();
				data.putBoolean("usercancel", true);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}
		});
		builder.create().show();
	}

	/**
	 * Swaps the activity's content for the transaction layout. Layout, view and string ids are
	 * looked up by name at runtime from this package's resources, so renaming those resources
	 * breaks the lookup without a compile error.
	 */
	public void openTransactionContentConfirmDialog(String transaction)
	{
		if (FIDODebug.Debug)
			CustomLog.logSystem("FIDO", "openTransactionContentConfirmDialog() ");
		setContentView(getResources().getIdentifier("dialog_asm_display_tc", "layout", getPackageName()));

		TextView txt_tc_title = (TextView) findViewById(getResources().getIdentifier("txtTitle", "id", getPackageName()));
		txt_tc_title.setText(getResources().getIdentifier("title_transaction", "string", getPackageName()));

		m_txt_tc = (TextView) findViewById(getResources().getIdentifier("txt_asm_dtc_content", "id", getPackageName()));
		m_txt_tc.setVisibility(View.VISIBLE);
		m_txt_tc.setText(transaction);

		Button btn_confirm = (Button) findViewById(getResources().getIdentifier("btn_asm_dtc_confirm", "id", getPackageName()));
		btn_confirm.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				// Both buttons post message 6 to the authenticate handler; only the "userconfirm"
				// flag tells confirm from cancel.
				msg.what = 6;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", true);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}

		});

		Button btn_cancel = (Button) findViewById(getResources().getIdentifier("btn_asm_dtc_cancel", "id", getPackageName()));
		btn_cancel.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 6;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", false);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Same flow as the text variant, but the transaction content is image bytes decoded by
	 * toBitmapDrawable into the "pngView" ImageView.
	 */
	public void openTransactionImageConfirmDialog(byte[] tc)
	{
		if (FIDODebug.Debug)
			CustomLog.logSystem("FIDO", "openTransactionImageConfirmDialog() ");
		setContentView(getResources().getIdentifier("dialog_asm_display_tc", "layout", getPackageName()));

		TextView txt_tc_title = (TextView) findViewById(getResources().getIdentifier("txtTitle", "id", getPackageName()));
		txt_tc_title.setText(getResources().getIdentifier("title_transaction", "string", getPackageName()));

		m_image_tc = (ImageView) findViewById(getResources().getIdentifier("pngView", "id", getPackageName()));
		m_image_tc.setImageDrawable(toBitmapDrawable(getResources(), tc));
		m_image_tc.setVisibility(View.VISIBLE);

		Button btn_confirm = (Button) findViewById(getResources().getIdentifier("btn_asm_dtc_confirm", "id", getPackageName()));
		btn_confirm.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 6;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", true);
				msg.setData(data);
				authHandler.sendMessage(msg);

				// The image layout is hidden only on confirm, after the message is sent; cancel
				// leaves it visible.
				RelativeLayout png_layout = (RelativeLayout) findViewById(getResources().getIdentifier("asm_display_png_layout", "id", act.getPackageName()));
				png_layout.setVisibility(View.GONE);

			}

		});

		Button btn_cancel = (Button) findViewById(getResources().getIdentifier("btn_asm_dtc_cancel", "id", getPackageName()));
		btn_cancel.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ASMAuthenticateHandler authHandler = (ASMAuthenticateHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 6;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", false);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Offers only a Yes button and cannot be cancelled; pressing it sends message 5 to the
	 * open-settings handler, so m_handler must be an ASMOpenSettingsHandler.
	 */
	public void openConfirmDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				ASMOpenSettingsHandler authHandler = (ASMOpenSettingsHandler) m_handler;
				Message msg = authHandler.obtainMessage();
				msg.what = 5;
				Bundle data = new Bundle();
				data.putBoolean("userconfirm", true);
				data.putInt("usernameindex", m_selected_UserName);
				msg.setData(data);
				authHandler.sendMessage(msg);
			}
		});
		builder.create().show();
	}

	/**
	 * Defaults to status 1, the code used for unparsable or unknown requests.
	 */
	private void returnErrorResponse()
	{
		returnErrorResponse((short) 1);
	}

	private void returnErrorResponse(short status)
	{
		ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		ASMResponse response = new ASMResponse();
		response.setStatusCode(status);
		String responseJSON = response.toJSON();
		Intent intent = new Intent();
		intent.putExtra("message", responseJSON);
		// Errors also finish with RESULT_OK; the caller tells failure from success only by the
		// status code in the JSON.
		setResult(RESULT_OK, intent);
		finish();
	}

	public void returnNormalResponse()
	{
		ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		ASMResponse response = new ASMResponse();
		response.setStatusCode((short) 0);
		String responseJSON = response.toJSON();
		Intent intent = new Intent();
		intent.putExtra("message", responseJSON);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * rcOrRegister is both the "opType" extra and the request code, which is how onActivityResult
	 * later routes the result to the right handler.
	 */
	public void startLocalVerificationActivity(int rcOrRegister, byte[] cmdTLV, byte[] uvtoken, short authN,
			String[] keyids)
	{
		Intent intent = new Intent(this, UserLocalVerificationActivity.class);
		Bundle b = new Bundle();
		b.putByteArray(BUN_UVTOKEN, uvtoken);
		b.putByteArray(BUN_CMD_TLV, cmdTLV);
		intent.putExtra("opType", rcOrRegister);
		CustomLog.logSystem("FIDO", "authenticator authIndex startLocalVerificationActivity : " + authN);
		intent.putExtra("authIndex", authN);
		// The "keyid" extra is added only when key ids are given.
		if (keyids != null)
			intent.putExtra("keyid", keyids);
		intent.putExtra("reqBundle", b); // Put them in the Intent
		
        // Forwards the map received in onCreate.
        intent.putExtra("fingerMsg", fingerMsgHmap);
		// A failure to start the activity is printed and swallowed, so no result comes back and
		// the handler waits for message 4 that never arrives.
		try{
			startActivityForResult(intent, rcOrRegister); // Have to use this
															// method to get the
															// result
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Resets the shared state only when it is in the rejection state; any other value stays for
	 * the next instance.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (ACCESS_AUTH_STATE == ACCESS_REJECTION_STATE)
		{
			CustomLog.logSystem("FIDO", "Init all state");
			ACCESS_AUTH_STATE = ACCESS_ACCEPTED_STATE;
		}
	}

	/**
	 * Compares the current SDK level with the one stored under "ver" in the "authenticator"
	 * preferences. Example: stored 23 and current 26 stores 26 and starts the re-wrap of code 4.
	 * On a first run nothing is stored, the default equals the current level, and nothing happens.
	 */
	private void checkOsUpgrade()
	{

		int cur_version = android.os.Build.VERSION.SDK_INT;
		SharedPreferences pref = getSharedPreferences("authenticator", 0);
		int ostype = pref.getInt("ver", cur_version);

		CustomLog.logSystem("FIDO", "OSVersion :" + ostype + "Curent version : " + cur_version );

		if (cur_version != ostype) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("ver", cur_version);
			ed.commit();
			CustomLog.logSystem("FIDO", "android 6.0 이상");

			// Set before starting the task so the caller's flag test, which runs right after this
			// returns, skips its own dispatch.
			isUpdateWrapKey = true;
			processUpdateWrapKey.execute(4);
		
		} 
	}

	/**
	 * Re-encrypts the stored wrap key for one AAID under a newly created hardware key pair and
	 * writes it back. If the AAID has no authenticator record, no change is made.
	 */
	private void changeWrapkey(String aaid){
		Authenticator authenticator = m_authDbHelper.getAuthenticator(aaid.getBytes());
		// The transaction is opened before the null check.
		m_authDbHelper.beginTransaction();
		if (authenticator != null)
		{
			try { 
				
				/* 1. 저장된 wrapkey 복호화*/
				byte[] wrapkey = WrapKey.decryptWithWrapkey(this, authenticator.getWrapKey());
				/* 2. 새로운 HW키 생성 */
				RSAPublicKey hwPublickey = AndroidKeyStore.setHWAuthKeyPair(this, aaid);
				CustomLog.logSystem("FIDO", "load wrapKey");
			
				/* 3. HW 공개키로 wrapkey 암호화 */
				byte[] hw_wrapkey = AndroidKeyStore.encryptRawKey(hwPublickey, wrapkey);
			
				/* 4. 암호화된 HW wrapkey DB 저장 */
				m_authDbHelper.updateAuthenticatorWrapKey(aaid.getBytes(), hw_wrapkey);
				CustomLog.logSystem("FIDO", "wrapKey 키스토어로 저장: " + WrapKey.toHex(hw_wrapkey));
			
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				// Runs even when a step above threw, so the transaction commits. In that case the
				// update line was not reached and the old wrap key stays in the DB.
				m_authDbHelper.setTransactionSuccessful();
				m_authDbHelper.endTransaction();
			}
		}
	}

	private void initProcess(){
		initASM();
		// The thread-pool executor lets this install run alongside other AsyncTasks instead of
		// queueing on the default serial executor.
		processInstallAuthenticator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 4);

	}
	
	
	/**
	 * Marks the transactions of both helpers successful and ends them, auth DB first; every non-OK
	 * verification result calls this before finishing.
	 */
	private void DBInit(){
		m_authDbHelper.setTransactionSuccessful();
		m_asmDbHelper.setTransactionSuccessful();
		m_authDbHelper.endTransaction();
		m_asmDbHelper.endTransaction();
	}
	
	
}
