/*
 * Runs a management screen for local authenticators. It installs or uninstalls authenticator
 * records through ASMInstallAuth, exports and imports the authenticator and ASM databases as a
 * pair, and routes register and deregister taps by the choiceMenu mode. That mode comes from the
 * launching intent's "type" extra or from the first button tap. PIN deregistration goes through
 * PinVerificationActivity with request code 1300, and onActivityResult then deletes pincode.bin
 * and the PIN AAID's ASM registration. Every outcome is reported in an AlertDialog kept in
 * m_dlg_result, which each new dialog replaces.
 */
package com.alnolia.dorvelix.authenticator.asm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.authinfo.ASMInstallAuth;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.AndroidFileHelper;
import com.alnolia.dorvelix.authenticator.common.ui.AuthDBListActivity;
import com.alnolia.dorvelix.authenticator.common.ui.LicenseActivity;
import com.alnolia.dorvelix.authenticator.common.ui.ProgressDlg;
import com.alnolia.dorvelix.authenticator.pin.local.PinVerificationActivity;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.io.File;

public class ASMManagerActivity extends Activity {

	/**
	 * Set together with m_authAAID by install and uninstall, just before the result dialog that
	 * names it.
	 */
	private String m_authName;
	private String m_authAAID;

	/**
	 * btnImg1 is the register button's image and btnImg2 the deregister button's; each mode switch
	 * swaps both so the pair matches the mode.
	 */
	ImageView btnImg1, btnImg2;

	private ASMDBHelper m_asmDbHelper;

	private AuthDBHelper m_authDbHelper;

	private TextView m_etxt_old_authenticator_index;
	private EditText m_etxt_new_authenticator_index;
	private EditText m_etxt_token_validity;

	private Dialog m_dlg_change_authenticator_index;
	private Dialog m_dlg_change_token_validity;


	/**
	 * 0 means no authenticator picked yet, 1 means voice and 2 means PIN. The register and
	 * deregister buttons act on this value; install and uninstall take the PIN AAID for 2 and the
	 * voice AAID otherwise.
	 */
	private int choiceMenu = 0;
	/**
	 * Counts taps on the hidden button, from 0 to 4; it goes back to 0 once the list screen opens.
	 */
	private int hiddenMenu = 0;

	/**
	 * Built with new when the class loads, so it is a separate object from any activity the system
	 * starts. getInstance returns this object, and getAuthAAID, which uses no instance state, can
	 * be called on it.
	 */
	private static final ASMManagerActivity instance = new ASMManagerActivity();

	private Handler mHandler = new Handler();
	/**
	 * Lets the anonymous listeners reach this activity for getPackageName and finish.
	 */
	Activity act = this;

	public static ASMManagerActivity getInstance() {
		return instance;
	}



	/**
	 * Maps a name to its AAID string, ignoring case, and returns null for any other name. For
	 * example, "SECP256R1_RAW_KEY_DER" gives "0043#0002". A null name throws, because
	 * equalsIgnoreCase is called on it.
	 */
	public String getAuthAAID(String authenticatorName) {
		if (authenticatorName.equalsIgnoreCase("secp256r1_raw_key_raw"))
			return "0043#0001";
		else if (authenticatorName.equalsIgnoreCase("secp256r1_raw_key_der"))
			return "0043#0002";
		else if (authenticatorName.equalsIgnoreCase("secp256r1_der_key_raw"))
			return "0043#0003";
		else if (authenticatorName.equalsIgnoreCase("secp256r1_der_key_der"))
			return "0043#0004";
		else if (authenticatorName.equalsIgnoreCase("secp256k1_raw_key_raw"))
			return "0043#0005";
		else if (authenticatorName.equalsIgnoreCase("secp256k1_raw_key_der"))
			return "0043#0006";
		else if (authenticatorName.equalsIgnoreCase("secp256k1_der_key_raw"))
			return "0043#0007";
		else if (authenticatorName.equalsIgnoreCase("secp256k1_der_key_der"))
			return "0043#1001";
		else if (authenticatorName.equalsIgnoreCase("rsassa_raw_key_raw"))
			return "0043#0009";
		else if (authenticatorName.equalsIgnoreCase("rsassa_raw_key_der"))
			return "0043#0010";
		else if (authenticatorName.equalsIgnoreCase("rsassa_der_key_raw"))
			return "0043#0011";
		else if (authenticatorName.equalsIgnoreCase("rsassa_der_key_der"))
			return "0043#1001";

		else
			return null;
	}

	/**
	 * Reverse lookup of getAuthName's names, ignoring case, where the first matching branch wins.
	 * For example, "0043#0003" gives "secp256r1_der_key_raw", the name shown for the voice AAID
	 * used by install and uninstall.
	 */
	private String getAuthName(String authenticatorAAID) {
		if (authenticatorAAID.equalsIgnoreCase("0043#0001"))
			return "secp256r1_raw_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0003"))
			return "secp256r1_der_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0009"))
			return "rsassa_raw_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0011"))
			return "rsassa_der_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0005"))
			return "secp256k1_raw_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0007"))
			return "secp256k1_der_key_raw";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0002"))
			return "secp256r1_raw_key_der";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0004"))
			return "secp256r1_der_key_der";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0010"))
			return "rsassa_raw_key_der";
		else if (authenticatorAAID.equalsIgnoreCase("0043#1001"))
			return "rsassa_der_key_der";
		else if (authenticatorAAID.equalsIgnoreCase("0043#0006"))
			return "secp256k1_raw_key_der";
		else if (authenticatorAAID.equalsIgnoreCase("0043#1001"))
			return "secp256k1_der_key_der";

		else
			return null;

	}

	public void onClickBtnCreation(View view){
		this.openResultDialog("현재 사용하지 않는 기능입니다.");
	}

	/**
	 * Both target names share one timestamp, so an exported pair can be matched later. Export
	 * stops at the first failure, so the ASM database is not exported when the authenticator
	 * export fails.
	 */
	public void onClickBtnExport(View view) {

		File authDBFile = this.getDatabasePath(AuthDBHelper.getDBName());
		File asmDBFile = this.getDatabasePath(ASMDBHelper.getDBName());

		String timeStamp = FIDODebug.getDateTimeString();

		String authDBTargetname = "auth_" + timeStamp + ".db";
		String asmDBTargetname = "asm_" + timeStamp + ".db";

		if (!AndroidFileHelper.exportDB(authDBFile, authDBTargetname)) {
			this.openResultDialog("인증장치 DB export에 실패했습니다.");
			return;
		}

		if (!AndroidFileHelper.exportDB(asmDBFile, asmDBTargetname)) {
			this.openResultDialog("ASM DB export에 실패했습니다.");
			return;
		}

		this.openResultDialog("ASM, 인증장치 DB export에 성공했습니다.");
	}

	/**
	 * Imports the authenticator database first, then the ASM database. Nothing is undone on the
	 * second failure, so whatever the first import did stays in place.
	 */
	public void onClickBtnImport(View view) {
		File authDBFile = this.getDatabasePath(AuthDBHelper.getDBName());
		File asmDBFile = this.getDatabasePath(ASMDBHelper.getDBName());

		if (!AndroidFileHelper.importDB(AuthDBHelper.getDBName(), authDBFile)) {
			this.openResultDialog("인증장치 DB import에 실패했습니다.");
			return;
		}

		if (!AndroidFileHelper.importDB(ASMDBHelper.getDBName(), asmDBFile)) {
			this.openResultDialog("ASM DB import에 실패했습니다.");
			return;
		}

		this.openResultDialog("ASM, 인증장치 DB import에 성공했습니다.");
	}

	public void onClickBtnInstall(View view) {
		// Mode 2 (PIN) selects "0043#0002"; modes 0 and 1 both select "0043#0003". getAuthName
		// turns these into secp256r1_raw_key_der and secp256r1_der_key_raw for the message.
		this.m_authAAID = choiceMenu == 2 ? "0043#0002" : "0043#0003";
		this.m_authName = getAuthName(this.m_authAAID);
		if (!ASMInstallAuth.installAuthenticatorInfo(view.getContext(), this.m_authAAID)) {
			this.openResultDialog(this.m_authName + " 인증장치 설치에 실패했습니다.");
			return;
		}

		this.openResultDialog(this.m_authName + " 인증장치 설치에 성공하였습니다.");
	}

	public void onClickBtnUninstall(View view) {
		// Uses the same AAID choice as onClickBtnInstall, so uninstall removes what install added
		// in the same mode.
		this.m_authAAID = choiceMenu == 2 ? "0043#0002" : "0043#0003";
		this.m_authName = getAuthName(this.m_authAAID);
		if (!ASMInstallAuth.uninstallAuthenticatorInfo(view.getContext(), this.m_authAAID)) {
			this.openResultDialog(this.m_authName + " 인증장치 삭제에 실패했습니다.");
			return;
		}

		this.openResultDialog(this.m_authName + " 인증장치 삭제에 성공했습니다.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, view and drawable ids are all looked up by name at runtime with getIdentifier,
		// not through R constants; a name that is not found yields 0.
		setContentView(this.getResources().getIdentifier("activity_voice_verification_main", "layout", getPackageName()));

		m_asmDbHelper = ASMDBHelper.getInstance(this);
		m_authDbHelper = AuthDBHelper.getInstance(this);

		btnImg1 = (ImageView) findViewById(this.getResources().getIdentifier("btnRegisterImg", "id", getPackageName()));
		btnImg2 = (ImageView) findViewById(this.getResources().getIdentifier("btnDeregisterImg", "id", getPackageName()));

		// Default images, kept only when the intent's type is neither "pin" nor "voice".
		btnImg1.setImageResource(this.getResources().getIdentifier("voice", "drawable", getPackageName()));
		btnImg2.setImageResource(this.getResources().getIdentifier("pin", "drawable", getPackageName()));

		String locale = this.getResources().getConfiguration().locale.getLanguage();

		if (this.getIntent() != null) {
			// The "pin" type sets mode 2, then hands off straight to PinVerificationActivity with
			// change=true and the username as "user", and finishes, so this screen does not stay
			// open.
			if (this.getIntent().getStringExtra("type").equals("pin")) {
				btnImg1.setImageResource(this.getResources().getIdentifier("pin_reg", "drawable", getPackageName()));
				btnImg2.setImageResource(this.getResources().getIdentifier("pin_deregister", "drawable", getPackageName()));
				choiceMenu = 2;

				Intent intent = new Intent(this, PinVerificationActivity.class);
				intent.putExtra("user", this.getIntent().getStringExtra("username"));
				intent.putExtra("change", true);

				startActivity(intent);
				finish();
			} else if (this.getIntent().getStringExtra("type").equals("voice")) {
				btnImg1.setImageResource(this.getResources().getIdentifier("pv_voice_reg", "drawable", getPackageName()));
				btnImg2.setImageResource(this.getResources().getIdentifier("pv_deregister", "drawable", getPackageName()));
				choiceMenu = 1;
			}
		}

		ImageView img = (ImageView) findViewById(this.getResources().getIdentifier("btnHidden", "id", getPackageName()));

		// The fifth tap on the hidden button opens the DB list screen
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps one to four raise the count to 4; the fifth tap reaches the else branch,
				// opens AuthDBListActivity and resets the count.
				if (hiddenMenu < 4) {
					hiddenMenu++;
				} else {
					Intent intent = new Intent(ASMManagerActivity.this, AuthDBListActivity.class);
					startActivity(intent);
					hiddenMenu = 0;
				}

			}
		});

		LinearLayout layout = (LinearLayout) findViewById(this.getResources().getIdentifier("btnRegister", "id", getPackageName()));

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no mode yet, a register tap chooses voice mode and shows the settings
				// layout. Later taps act within that mode.
				if (choiceMenu == 0) {

					btnImg1.setImageResource(getResources().getIdentifier("pv_voice_reg", "drawable", act.getPackageName()));
					btnImg2.setImageResource(getResources().getIdentifier("pv_deregister", "drawable", act.getPackageName()));
					choiceMenu = 1;

					LinearLayout setLayout = (LinearLayout) findViewById(getResources().getIdentifier("btnSetting", "id", act.getPackageName()));
					setLayout.setVisibility(View.VISIBLE);
				} else if (choiceMenu == 1) {

					getSharedPreferences("Reg", 0).getBoolean("isReg", false);
				} else if (choiceMenu == 2) {
					// pincode.bin sits in the app's private files directory; PIN setup is launched
					// only when no PIN file exists yet.
					File file = getBaseContext().getFileStreamPath("pincode.bin");
					if (!file.exists()) {
						Intent intent = new Intent(ASMManagerActivity.this, PinVerificationActivity.class);
						startActivity(intent);
					}
				}
			}
		});

		layout = (LinearLayout) findViewById(this.getResources().getIdentifier("btnDeregister", "id", getPackageName()));

		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no mode yet, a deregister tap chooses PIN mode and only swaps the images; a
				// later tap performs the deregistration.
				if (choiceMenu == 0) {
					btnImg1.setImageResource(getResources().getIdentifier("pin_reg", "drawable", act.getPackageName()));
					btnImg2.setImageResource(getResources().getIdentifier("pin_deregister", "drawable", act.getPackageName()));
					choiceMenu = 2;
				} else if (choiceMenu == 1) {
					// Acts only when the "Reg" preferences hold isReg=true. It shows a progress
					// dialog, then removes the voice AAID's ASM registration, with a toast on
					// failure.
					Boolean is = getSharedPreferences("Reg", 0).getBoolean("isReg", false);
					if (is) {
						new ProgressDlg(ASMManagerActivity.this, "삭제중").execute(100);

						if (!m_asmDbHelper.deleteASMRegisterInfo("0043#0003")) {
							Toast.makeText(ASMManagerActivity.this, "DB삭제 실패", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} else if (choiceMenu == 2) {
					// PIN deletion needs an existing PIN file; the user must verify it first, and
					// the result comes back under request code 1300.
					File file = getBaseContext().getFileStreamPath("pincode.bin");
					if (file.exists()) {
						Intent intent = new Intent(ASMManagerActivity.this, PinVerificationActivity.class);
						intent.putExtra("delete", true);
						startActivityForResult(intent, 1300);

					}
				}
			}
		});

		layout = (LinearLayout) findViewById(this.getResources().getIdentifier("btnMenu", "id", getPackageName()));
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the menu built by onCreateOptionsMenu.
				ASMManagerActivity.this.openOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// One license item with id Menu.FIRST, matched by onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "라이센스 정보");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:
				Intent intent = new Intent(this, LicenseActivity.class);
				startActivity(intent);
				return true;
		}

		// Any other item returns false, so default handling continues.
		return false;
	}

	/**
	 * Returns 1 on every path. When the authenticator table already has this AAID, it returns
	 * without a dialog. Otherwise it installs and shows a message chosen by AAID, falling back to
	 * the name for AAIDs not listed.
	 */
	private int installAuthenticatorIfNot(String authName) {
		String aaid = getAuthAAID(authName);

		// The AAID is looked up as bytes of its string in the platform default charset.
		if (m_authDbHelper.getAuthenticator(aaid.getBytes()) != null)
			return 1;

		if (!ASMInstallAuth.installAuthenticatorInfo(this, aaid)) {
			this.openResultDialog(authName + " 인증장치 설치에 실패했습니다.");
		} else {
			if (aaid.equals("0043#0003"))
				this.openResultDialog("음성 인증장치 설치에 성공하였습니다.");
			else if (aaid.equals("0043#0004"))
				this.openResultDialog("지문 인증장치 설치에 성공하였습니다.");
			else if (aaid.equals("0043#0002"))
				this.openResultDialog("PIN 인증장치 설치에 성공하였습니다.");
			else
				this.openResultDialog(authName + " 인증장치 설치에 성공하였습니다.");
		}

		return 1;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Not cancelable, so the user must choose a button. Confirming deletes both databases with
	 * Context.deleteDatabase and then opens the finish dialog; cancelling only dismisses.
	 */
	public void openDeleteDatabaseDialog(String warningMsg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(warningMsg).setCancelable(false)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						deleteDatabase(AuthDBHelper.getDBName());
						deleteDatabase(ASMDBHelper.getDBName());

						openFinishDialog("DB 삭제에 성공했습니다.");
						dialog.dismiss();

					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
			}
		});

		// Replaces whatever dialog m_dlg_result held before.
		m_dlg_result = dlg.create();

		m_dlg_result.setTitle("데이타베이스 삭제");
		m_dlg_result.show();
	}

	public void openFinishDialog(String resultMsg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		// Dismisses and then finishes the activity, ending the screen after a destructive step.
		dlg.setMessage(resultMsg).setCancelable(false).setPositiveButton("종료", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				act.finish();
			}
		});

		m_dlg_result = dlg.create();

		m_dlg_result.setTitle("처리 결과");
		m_dlg_result.show();
	}

	/**
	 * The single-button notice used by the install, uninstall, export and import handlers to
	 * report success or failure.
	 */
	public void openResultDialog(String resultMsg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(resultMsg).setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
			}
		});

		m_dlg_result = dlg.create();

		m_dlg_result.setTitle("알림");
		m_dlg_result.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; false is returned for every key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * Holds only the most recently opened dialog.
	 */
	private AlertDialog m_dlg_result = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CustomLog.logSystem("FIDO", "onActivityResult : " + resultCode + " requestCode : " + requestCode);

		if (requestCode == 1300) {
			// Only a successful verification for request 1300 leads to any deletion.
			if (resultCode == RESULT_OK) {
				CustomLog.logSystem("FIDO", "onActivityResult");
				File file = getBaseContext().getFileStreamPath("pincode.bin");

				// The PIN file is deleted first. If that delete fails, or the screen was launched
				// with type "pin", the method returns before touching the ASM database.
				if (!file.delete() || (this.getIntent() != null && this.getIntent().getStringExtra("type").equals("pin"))) {
					return;
				}

				// Removes the PIN AAID's ASM registration and shows a toast on failure.
				if (!m_asmDbHelper.deleteASMRegisterInfo("0043#0002")) {
					Toast.makeText(ASMManagerActivity.this, "DB삭제 실패", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

	}
}
