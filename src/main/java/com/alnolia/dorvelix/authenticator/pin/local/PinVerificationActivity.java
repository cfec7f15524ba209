/*
 * Drives a six-digit PIN screen through three flows: registering a new PIN, verifying the stored
 * PIN, and replacing it after the current one is verified. Each digit goes into its own box from
 * an on-screen numpad. Filling the sixth box auto-clicks pinBtn, whose handler picks the flow from
 * the DB state and the reg, change and changePin flags. The PIN is sealed with a hardware
 * key-store key where supported, or with a PIN-and-user wrap otherwise, and is stored as hex
 * through PINDBHelper. A separate fail-count MAC guards the failure counter. When that counter
 * runs out or fails its check, the ASM registration is removed and the screen finishes with result
 * 2.
 */
package com.alnolia.dorvelix.authenticator.pin.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.AndroidKeyStore;
import com.alnolia.dorvelix.authenticator.common.auth.utility.AndroidFileHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.ByteHelper;
import com.alnolia.dorvelix.authenticator.common.auth.utility.KeyManager;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.authenticator.common.ui.BaseActivity;
import com.alnolia.dorvelix.authenticator.common.ui.CustomAlertDialog;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.dorvelix.fidoclient.util.MiraeFingerPrint;

import java.io.File;
import java.security.MessageDigest;

/**
 * Holds the flow state in instance flags and the input views in static fields, so the static
 * helpers and the numpad can reach the boxes of whichever instance most recently ran onCreate.
 */
public class PinVerificationActivity extends BaseActivity {
	
	/**
	 * Singleton PIN store used for every read and write of the PIN blob, the fail count and the
	 * fail-count MAC.
	 */
	private PINDBHelper m_pinDBHelper;
    
 // 핀 등록, 인증, 변경에 따라 화면 분기
 	// 내부 저장으로 핀 값 저장
 	// 가상키보드 입력으로 Ux 구성
 	
 	public static EditText pinInput1; 
 	public static EditText pinInput2;
 	public static EditText pinInput3;
 	public static EditText pinInput4;
 	public static EditText pinInput5;
 	public static EditText pinInput6;
 	
 	/**
 	 * pinBtn and the six pinInput boxes are static so that confirm, prevFocus, initPin and
 	 * enablePin can reach them without an instance; onCreate reassigns them every time.
 	 */
 	public static Button pinBtn;
 	public Button prevBtn;
 	public Button menuBtn;
 	
 	private TextView pinMsg;
 	private TextView pinUser;
 	private TextView pinDesc;
 	private TextView pinFail;
 	
 	private LinearLayout progress;
 	
 	/**
 	 * Number of wrong entries. It is loaded from the DB in onCreate and written back with a fresh
 	 * MAC after each change; MAX_FAIL_COUNT ends the run, and -1 marks that the limit was hit.
 	 */
 	private int pinCount = 0;
 	/**
 	 * Seconds left in the lock countdown run by mHandler. It rests at 30, and onKeyDown only
 	 * handles BACK while it is 30.
 	 */
 	private int timer = 30;
 	/**
 	 * Number of 50 ms ticks keyHandler waits before rebuilding the numpad layout; it is reset to 3
 	 * after each rebuild.
 	 */
 	private int keyTimer = 3;
 	
 	/**
 	 * One-based index of the box to fill next (1 to 6). It becomes 7 once the sixth box is filled,
 	 * and the DEL handling in onPress reads it to step back.
 	 */
 	public static int num = 1;
 	/**
 	 * Empty-box background captured from pinInput1, used to undo the filled-dot background
 	 * whenever boxes are cleared.
 	 */
 	static Drawable originalDrawable;
 	/**
 	 * Operation passed in the "reg" extra. It is compared with "reg", "auth" and "change" in the
 	 * failure paths, and becomes "change" when the extra is missing.
 	 */
 	private String opType = "reg";

 	private byte[] encPin = null;
 	private byte[] decPin = null;
 	/**
 	 * Copy of the PIN as it was before a change was committed. Its meaning differs by platform:
 	 * plain bytes under hardware support, the stored wrapped blob otherwise. The cancel paths hand
 	 * it to cancelPin to write the old PIN back.
 	 */
 	private byte[] decChangePin = null;
 	/**
 	 * Prefix of the key-store alias; the alias is this prefix followed by the user id.
 	 */
 	private String aliasName = "pin";
 	
 	private String user = null;
 	private String keyId = "keyid";
 	/**
 	 * Set once the registration branch runs. Back and prev then delete the user's row so a
 	 * half-finished registration is dropped.
 	 */
 	private boolean reg = false;
 	/**
 	 * True while the current PIN must be verified before a change; once verification succeeds, it
 	 * is cleared and changePin is set.
 	 */
 	private boolean change = false;
 	/**
 	 * True when the next six digits are the new PIN in a change flow, rather than a PIN to verify.
 	 */
 	private boolean changePin = false;
 	
 	private Activity act = PinVerificationActivity.this;
 	
 	private CustomNumpadView cnv = null;
 	private Handler handler = null;
 	private String pinImg = "pin_dot";
 	
 	private AsyncTask<Void, Void, Boolean> processSavePin;
 	private AsyncTask<Void, Void, Boolean> processChangePin;
 	private AsyncTask<Void, Void, Boolean> processCancelPin;
 	
 	/**
 	 * Wrong-entry limit. Checks use equality, so the count must pass through exactly this value
 	 * for the limit branch to run.
 	 */
 	private int MAX_FAIL_COUNT = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_pin_verification", "layout", getPackageName()));
		
		m_pinDBHelper = PINDBHelper.getInstance(this);
		
		ImageView animView = (ImageView) findViewById(getResources().getIdentifier("animView", "id", getPackageName()));
	    ImageView animView2 = (ImageView) findViewById(getResources().getIdentifier("animView2", "id", getPackageName()));
	    
	    pinBtn = (Button)findViewById(getResources().getIdentifier("pinbtn", "id", getPackageName()));
	    prevBtn = (Button)findViewById(getResources().getIdentifier("titlebar_prevBtn", "id", getPackageName()));
	    menuBtn = (Button)findViewById(getResources().getIdentifier("titlebar_menuBtn", "id", getPackageName()));
 		menuBtn.setVisibility(View.INVISIBLE);
 		
 		pinInput1 = (EditText)findViewById(getResources().getIdentifier("pininput1", "id", getPackageName()));
 		pinInput2 = (EditText)findViewById(getResources().getIdentifier("pininput2", "id", getPackageName()));
 		pinInput3 = (EditText)findViewById(getResources().getIdentifier("pininput3", "id", getPackageName()));
 		pinInput4 = (EditText)findViewById(getResources().getIdentifier("pininput4", "id", getPackageName()));
 		pinInput5 = (EditText)findViewById(getResources().getIdentifier("pininput5", "id", getPackageName()));
 		pinInput6 = (EditText)findViewById(getResources().getIdentifier("pininput6", "id", getPackageName()));

 		pinMsg = (TextView)findViewById(getResources().getIdentifier("pintext", "id", getPackageName()));
 		pinUser = (TextView)findViewById(getResources().getIdentifier("pinuser", "id", getPackageName()));
 		pinDesc = (TextView)findViewById(getResources().getIdentifier("pindesc", "id", getPackageName()));
 		pinFail = (TextView)findViewById(getResources().getIdentifier("pinfail", "id", getPackageName()));
 		
 		progress = (LinearLayout)findViewById(getResources().getIdentifier("progress", "id", getPackageName()));
 		
 		// Read before any watcher swaps backgrounds, so it is the unfilled look.
 		originalDrawable = pinInput1.getBackground();
 		
 		// Password input type plus the transformation method mask each digit as soon as it is
 		// typed.
 		pinInput1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput1.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        pinInput2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        pinInput3.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput3.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        pinInput4.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        pinInput5.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput5.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        pinInput6.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput6.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        cnv = (CustomNumpadView) findViewById(getResources().getIdentifier("numpadView", "id", getPackageName()));
	    // All key input arrives through keyListener, which turns numpad presses into key events
	    // dispatched to the focused box.
	    cnv.setActionListenerActivity(this, keyListener);   
	    cnv.setPreviewEnabled(false);
        
        if(getIntent() != null) {
        	if(getIntent().getBooleanExtra("delete", false)) {
        		setMsg(pinMsg, "pin_msg_authentication");
        	}
        	user = getIntent().getStringExtra("user");
        	keyId = getIntent().getStringExtra("keyid");
        	change = getIntent().getBooleanExtra("change", false);
        	// A missing "reg" extra is treated as a change flow, which the failure paths below
        	// rely on.
        	opType = getIntent().getStringExtra("reg");
        	if(opType == null) opType = "change";
        	
        	// A change request for an unregistered user shows a dialog that finishes the activity
        	// when dismissed.
        	if(change){
        		if(!m_pinDBHelper.checkUser(user)) {
        			showAlertButtonDialog("등록된 사용자 없음", true);
        		}
        		else {
        			CustomLog.logSystem("FIDO", "pin_desc_change");
            		setMsg(pinMsg, "pin_msg_input");
        			setMsg(pinDesc, "pin_desc_change");
        		}
        	}
        	
        	// Falls back to the same default key id used by the field initializer and by
        	// savePin_DB.
        	if(keyId == null) keyId = "keyid";
        	
        	CustomLog.logSystem("FIDO", "Pin user : " + user + " Pin KeyID : " + keyId);
        	pinUser.setText(user);
        }

        // Runs before the fail count is read, so a blob re-sealed after an OS level change is
        // already in place when verification starts.
        checkOsUpgrade();
        // With no DB or no row for this user, the screen asks for a new PIN. Otherwise it reads
        // the persisted fail count, which Integer.parseInt requires to be a decimal string.
        if(!checkPin_DB() || !m_pinDBHelper.checkUser(user)) {			
        	setMsg(pinMsg, "pin_msg_registration");
		}
        else {
        	if(!change) {
        		setMsg(pinDesc, "pin_desc_auth");
        	}
        	
	        pinCount = Integer.parseInt(m_pinDBHelper.getFailCnt(user));
			CustomLog.logSystem("FIDO", "pin count db : " + pinCount);
		}
      	
	    // Each touch listener returns true to consume the touch. The boxes therefore never take
	    // focus or open the system keyboard from a tap, and focus moves only by code.
	    pinInput1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	    
	    pinInput2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	    
	    pinInput3.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	    
	    pinInput4.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	    
	    pinInput5.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	    
	    pinInput6.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
      	
 		// Boxes one to five share a pattern: once a box holds a digit, focus moves to the next
 		// box, num advances, and the box shows the filled-dot drawable.
 		pinInput1.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput1.length()!=0) {
	 				nextFocus(pinInput2);
	 				num = 2;
	 				pinInput1.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	 			}
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {

	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {

	    	}

	     });
 		
 		pinInput2.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput2.length()!=0) {
	 				nextFocus(pinInput3);
	 				num = 3;
	 				pinInput2.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	 			}	    		
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		
	    	}

	     });
 		
 		pinInput3.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput3.length()!=0) {
	 				nextFocus(pinInput4);
	 				num = 4;
	 				pinInput3.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	 			}	    		
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		
	    	}

	     });
 		
 		pinInput4.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput4.length()!=0) {
	 				nextFocus(pinInput5);
	 				num = 5;
	 				pinInput4.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	 			}	    		
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		
	    	}

	     });
 		
 		pinInput5.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput5.length()!=0) {
	 				nextFocus(pinInput6);
	 				num = 6;
	 				pinInput5.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	 			}
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
	    		
	    	}

	     });
 		
 		// The last box sets num to 7 and auto-submits. pinBtn is clicked 50 ms later, which lets
 		// the text change finish before the handler reads all six boxes.
 		pinInput6.addTextChangedListener(new TextWatcher(){
	    	@Override
	    	public void onTextChanged(CharSequence s, int start, int before,
	    			int count) {
	    		if(pinInput6.length()!=0) {
	    			num = 7;
	    			pinInput6.setBackgroundResource(getResources().getIdentifier(pinImg, "drawable", act.getPackageName()));
	    			new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pinBtn.performClick();
							
						}
					}, 50);
	    		}
	    	}

	    	@Override
	    	public void beforeTextChanged(CharSequence s, int start, int count,
	    			int after) {
	    		// Runs before each edit of the last box, including a deletion, so num drops back
	    		// to 6 and the box looks empty until onTextChanged marks it filled again.
	    		num = 6;
    			pinInput6.setBackground(originalDrawable);	    		
	    	}

	    	@Override
	    	public void afterTextChanged(Editable s) {
     		
	    	}

	     });
 		
 		pinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Registration branch, taken whenever there is no DB or no row for the user. This
				// includes the re-entry after a registration was rejected and its row deleted.
				if(!checkPin_DB() || !m_pinDBHelper.checkUser(user)) {
					pinFail.setVisibility(View.INVISIBLE);
					CustomLog.logSystem("FIDO", "reg");
			    	reg = true;
			    	
			    	if(pinInput6.getText().length()!=0) {
			    		try {
			    			// Weak PINs are refused before anything is stored. A PIN such as
			    			// 123456 or 111222 clears the boxes and shows pin_msg_check.
			    			if(check3DigitSerialPassword(toBytes(pinInput1.getText(),
																 pinInput2.getText(),
																 pinInput3.getText(),
																 pinInput4.getText(),
																 pinInput5.getText(),
																 pinInput6.getText()))) {
			    				initPin();
			    				showAlertButtonDialog(getString(getResources()
			    										.getIdentifier("pin_msg_check", "string", getPackageName())), false);
			    				return;
			    			}
							
			    			progress.setVisibility(View.VISIBLE);
			    			enablePin(false);
							// Encrypting and saving run off the UI thread while the boxes are
							// disabled and the progress view shows. Only a successful save flips
							// the message to the authenticate prompt and re-enables input.
							processSavePin = new AsyncTask<Void, Void, Boolean>() {
				    			@Override
				    			public Boolean doInBackground(Void... tmp) {
				    				byte[] enc = encryptPin();
				    				if(enc == null) return false;
				    				
				    				return savePin_DB(enc, user);
				    			}
				    			@Override
				    			public void onPostExecute(Boolean result){
				    				super.onPostExecute(result);
				    				if(result) {
				    					setMsg(pinMsg, "pin_msg_authentication");
				    					enablePin(true);
				    					initPin();
				    					progress.setVisibility(View.GONE);
				    				}
				    			}				    			
				    		};
				    		processSavePin.execute();
							
						} catch (Exception e) {
							e.printStackTrace();
						}
			    	}
			    	else {
			    		showAlertButtonDialog(getString(getResources().getIdentifier("pin_msg_input", "string", getPackageName())), false);
					}
					}
				else {					
					// New-PIN step of a change. The current PIN has already been verified, and
					// decPin holds its decrypted form for the reuse check.
					if(changePin) {
						CustomLog.logSystem("FIDO", "changePin");
						pinFail.setVisibility(View.INVISIBLE);
						
						if(pinInput6.getText().length()!=0) {
							decryptPin();
							
							try {
								
								if(check3DigitSerialPassword(toBytes(pinInput1.getText(),
																	 pinInput2.getText(),
																	 pinInput3.getText(),
																	 pinInput4.getText(),
																	 pinInput5.getText(),
																	 pinInput6.getText()))) {
				    				initPin();
				    				showAlertButtonDialog(getString(getResources()
				    										.getIdentifier("pin_msg_check", "string", getPackageName())), false);
									return;
								}
								
								// Rejects a new PIN equal to the current one. Without hardware
								// support, comparePin compares the fresh wrap of the typed digits
								// with the stored blob.
								if(comparePin(toBytes(pinInput1.getText(),
										 			  pinInput2.getText(),
										 			  pinInput3.getText(),
										 			  pinInput4.getText(),
										 			  pinInput5.getText(),
										 			  pinInput6.getText()), decPin)) {
			    					initPin();
			    					showAlertButtonDialog(getString(getResources().getIdentifier("pin_msg_reuse", "string", getPackageName())), false);
				    				return;
			    				}
								
								progress.setVisibility(View.VISIBLE);
								enablePin(false);
								// decChangePin keeps the old PIN before the DB row is overwritten,
								// so back, prev or a later failure can restore it through
								// cancelPin.
								decryptPin();
								decChangePin = decPin;

								CustomLog.logSystem("FIDO", "이전핀 대체");
								processChangePin = new AsyncTask<Void, Void, Boolean>() {
					    			@Override
					    			public Boolean doInBackground(Void... tmp) {
					    				byte[] enc = encryptPin();
					    				return enc != null && changePin_DB(enc, user);
					    			}
					    			@Override
					    			public void onPostExecute(Boolean result){
					    				super.onPostExecute(result);
					    				if(result) {
					    					setMsg(pinMsg, "pin_msg_change");
											change = false;
											changePin = false; 
											progress.setVisibility(View.GONE);
											enablePin(true);
											initPin();
					    				}
					    			}
					    			
					    		};
					    		processChangePin.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							showAlertButtonDialog(getString(getResources().getIdentifier("pin_msg_input", "string", getPackageName())), false);
						}
					}
					else {
						// Verification branch, used both for plain authentication and for the
						// first step of a change.
						Intent intent = new Intent();
						decryptPin();
						
						if(pinInput6.getText().length()!=0) {
							if(comparePin(toBytes(pinInput1.getText(),
												  pinInput2.getText(),
												  pinInput3.getText(),
												  pinInput4.getText(),
												  pinInput5.getText(),
												  pinInput6.getText()), decPin)) {
								// A correct PIN resets the persisted count to 0 and recomputes its
								// MAC, so the next run starts with no failures.
								pinCount = 0;
								updateFailCount(user, pinCount, getFailCnt(pinCount, user, null));
								
								// For plain verification, RESULT_OK is returned to the caller. In
								// a change flow the screen stays open and asks for the new PIN.
								if(!change) { //인증
									reg = false;
									setResult(RESULT_OK, intent);
									finish();
								}
								else { //핀 변경
									changePin = true;
									change = false;
									pinFail.setVisibility(View.INVISIBLE);
									setMsg(pinMsg, "pin_msg_newinput");
									initPin();
								}
							}
							else {
								CustomLog.logSystem("FIDO", " change : " + change + " changepin : " + changePin + " opType : " + opType);
								//실패횟수 늘림
								if(pinCount != MAX_FAIL_COUNT) {
									CustomLog.logSystem("FIDO", "error pinCount : " + pinCount);
									//auth
									if(opType.equals("auth")) {
										CustomLog.logSystem("FIDO", "error pinCount auth : " + pinCount);
										showPinFailPopup();
									}
									else if(opType.equals("change") && change){
										CustomLog.logSystem("FIDO", "error pinCount change auth : " + pinCount);
										showPinFailPopup();
									}

									// On the first wrong entry in a reg flow, the user's row is
									// deleted and the screen returns to registration. This applies
									// when a registration is being confirmed against the stored
									// PIN.
									if(pinCount == 0) {
										if(opType.equals("reg")) {
											CustomLog.logSystem("FIDO", "error pinCount reg : " + pinCount);
											if(m_pinDBHelper.checkUser(user)) {
												 CustomLog.logSystem("FIDO", " db delete USER : " + user);
												 m_pinDBHelper.deleteUser(user);
											}
											
											showAlertButtonDialog(getString(getResources().getIdentifier("pin_msg_wrong", "string", getPackageName())), false);
											pinFail.setVisibility(View.INVISIBLE);
											CustomLog.logSystem("FIDO", "pin user cancel");
											change = false;
											changePin = false;
											pinCount = 0;
											setMsg(pinMsg, "pin_msg_registration");
											initPin();
											return;
										}
										else if(opType.equals("change")) { //핀 변경
											// In a change flow whose verification has already
											// passed, decChangePin is restored so the old PIN
											// stays in force, and the screen asks for the new PIN
											// again.
											if(decChangePin != null) {
												CustomLog.logSystem("FIDO", "error pinCount change : " + pinCount);
												if(!change) {
													if(decChangePin != null) {
														enablePin(false);
														pinFail.setVisibility(View.INVISIBLE);
														progress.setVisibility(View.VISIBLE);
														processCancelPin = new AsyncTask<Void, Void, Boolean>() {
										    				@Override
										    				public Boolean doInBackground(Void... tmp) {
										    					return cancelPin();
										    				}
										    				@Override
										    				public void onPostExecute(Boolean result){
										    					super.onPostExecute(result);
										    					if(result) {
										    						showAlertButtonDialog(getString(getResources().getIdentifier("pin_msg_wrong", "string", getPackageName())), false);
										    						changePin = true;
										    						change = false;
										    						initPin();
										    						pinCount = 0;
										    						pinFail.setVisibility(View.INVISIBLE);
										    						setMsg(pinMsg, "pin_msg_newinput");
										    						progress.setVisibility(View.GONE);
										    						enablePin(true);
										    					}
										    				}
										    			};
										    			processCancelPin.execute();
													}												
												}
											}
										}										
									}
									initPin();
								}
									
								initPin();
								// At the limit, pinCount becomes -1. For reg, the row is deleted
								// and any pending old PIN is restored. Any flow other than auth
								// ends with result 2.
								if(pinCount == MAX_FAIL_COUNT) {
									CustomLog.logSystem("FIDO", "pinCount : " + pinCount);
									pinCount = -1;
									if(opType.equals("reg")) {
										if(m_pinDBHelper.checkUser(user)) {
											 CustomLog.logSystem("FIDO", " db delete USER : " + user);
											 m_pinDBHelper.deleteUser(user);
										}
										if(decChangePin != null) {
											progress.setVisibility(View.VISIBLE);
											processCancelPin = new AsyncTask<Void, Void, Boolean>() {
							    				@Override
							    				public Boolean doInBackground(Void... tmp) {
							    					return cancelPin();
							    				}
							    				@Override
							    				public void onPostExecute(Boolean result){
							    					super.onPostExecute(result);
							    					if(result) {
							    						CustomLog.logSystem("FIDO", "pin user cancel");
														change = false;
														changePin = false;
														setMsg(pinMsg, "pin_msg_registration");
														progress.setVisibility(View.GONE);
							    					}
							    				}
							    			};
							    			processCancelPin.execute();
										}
									}
									else if(!opType.equals("auth")) { //변경
										Intent intent2 = new Intent();
										setResult(2, intent2);
										finish();
									}
								}
								
								// The in-memory count is trusted only if both the count and its
								// MAC match the DB; then it is incremented and stored with a new
								// MAC. Example: the stored count is 4 when the fifth wrong entry
								// arrives. pinCount is set to -1, the check fails, and the else
								// branch removes the registration.
								if(compareFailCount(user, pinCount, getFailCnt(pinCount, user, null))) {
									CustomLog.logSystem("FIDO", "검증성공");
									pinCount++;
									updateFailCount(user, pinCount, getFailCnt(pinCount, user, null));
								}
								else {
									CustomLog.logSystem("FIDO", "검증실패 keyID : " + keyId);
									// In the auth flow, the ASM transaction held open by the
									// caller is committed and closed before the registration row
									// is deleted. A new transaction is begun after the PIN is
									// deregistered.
									ASMDBHelper asmDbHelper = ASMDBHelper.getInstance(PinVerificationActivity.this);
									if(opType.equals("auth")) {
										asmDbHelper.setTransactionSuccessful();
										asmDbHelper.endTransaction();
									}
									
									// Result 2 is set and the screen finishes only if both the ASM
									// row removal and the PIN deregistration report success.
									if(asmDbHelper.deleteASMRegisterInfoKeyID("0043#0005", keyId)) {
										if(MiraeFingerPrint.deregPin(PinVerificationActivity.this, user)){
											if(opType.equals("auth")) {
												asmDbHelper.beginTransaction();
											}
											Intent intent3 = new Intent();
											setResult(2, intent3);
											finish();
										}
									}
								}
							}
						}
						else {
							// A submit with the sixth box empty also goes through the fail-count
							// path. At the limit it ends with result 2; otherwise the count is
							// incremented when the stored count and MAC check out.
							if(pinCount == MAX_FAIL_COUNT) {
								if(pinCount == MAX_FAIL_COUNT) {
									CustomLog.logSystem("FIDO", "pinCount : " + pinCount);
									pinCount = -1;
									Intent intent2 = new Intent();
									setResult(2, intent2);
									finish();
								}
							}
							
							if(compareFailCount(user, pinCount, getFailCnt(pinCount, user, null))) {
								CustomLog.logSystem("FIDO", "검증성공");
								pinCount++;
								getFailCnt(pinCount, user, null);
								updateFailCount(user, pinCount, getFailCnt(pinCount, user, null));
							}
							else {
								CustomLog.logSystem("FIDO", "검증실패");
							}
						}
					}
				}
				// Starts keyHandler's countdown after every submit, so the numpad layout is
				// rebuilt about 150 ms later.
				keyHandler.sendEmptyMessage(0);
			}
		});
 		
		// Cancel. A half-finished registration is deleted first. If a change was already written,
		// the old PIN is restored before RESULT_CANCELED is returned; otherwise the screen cancels
		// at once.
		prevBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(reg) { 
					if(m_pinDBHelper.checkUser(user)) {
						 CustomLog.logSystem("FIDO", " db delete USER : " + user);
						 m_pinDBHelper.deleteUser(user);
					}
					
					progress.setVisibility(View.GONE);
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				} 
				
				// cancelPin runs in the background, and finish only happens after the restore
				// succeeds.
				if(decChangePin != null) {
					progress.setVisibility(View.VISIBLE);
					processCancelPin = new AsyncTask<Void, Void, Boolean>() {
	    				@Override
	    				public Boolean doInBackground(Void... tmp) {
	    					return cancelPin();
	    				}
	    				@Override
	    				public void onPostExecute(Boolean result){
	    					super.onPostExecute(result);
	    					if(result) {
	    						CustomLog.logSystem("FIDO", "pin user cancel");
	    						change = false;
								changePin = false;
	    						progress.setVisibility(View.GONE);
	    						Intent intent2 = new Intent();
	    						setResult(RESULT_CANCELED, intent2);
	    						finish();
	    					}
	    				}
	    			};
	    			processCancelPin.execute();
				}
				else {
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		});
		
	}

	/**
	 * Static entry point that submits the current boxes as if pinBtn were pressed. It acts on
	 * whichever instance last assigned pinBtn.
	 */
	public static void confirm() {
		pinBtn.performClick();
	}
	
	/**
	 * Re-seals the stored PIN when the OS API level differs from the level recorded in the
	 * "authenticator" preferences.
	 */
	private void checkOsUpgrade() {
		int new_ver = Build.VERSION.SDK_INT;
		SharedPreferences settings = getSharedPreferences("authenticator", Context.MODE_PRIVATE);

		// The default is the current level, so a first run with nothing recorded is treated as
		// unchanged and nothing is re-sealed.
		int pinver = settings.getInt("pinver", new_ver);
		CustomLog.logSystem("FIDO", "pinver : " + pinver + "curent version :" + new_ver);  

		if(new_ver != pinver) {
			CustomLog.logSystem("FIDO", 
					"pin changed!!!!!!!!!!!!!!!!!"+
					"!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+
					"!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+
					"!!!!!");
			
			// The stored blob is first tried with the wrap key. If that yields nothing, it is
			// decrypted with the existing key-store key pair, then encrypted again under the key
			// pair returned by setHWAuthKeyPair.
			byte[] wrapped = decPin = loadPin_DB(user, keyId);
			try {
				decPin = WrapKey.decryptWithWrapkey(this, wrapped);
				if(decPin == null) decPin = AndroidKeyStore.decryptEncryptedKeyData(AndroidKeyStore.getHWAuthKeyPair(aliasName+user), wrapped);
				encPin = AndroidKeyStore.encryptRawKey(AndroidKeyStore.setHWAuthKeyPair(this, aliasName+user), decPin);
				if(!savePin_DB(encPin, user)) return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("pinver", new_ver);
			// The new level is recorded only after a successful save. Any failure returns early,
			// so the re-seal is attempted again on the next launch.
			editor.commit();
		}
	}

	/**
	 * BACK follows the same cancel rules as prevBtn, but only while timer is 30, so it is ignored
	 * during the lock countdown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_BACK && timer==30) {
			if(reg) {
				if(m_pinDBHelper.checkUser(user)) {
					 CustomLog.logSystem("FIDO", " db delete USER : " + user);
					 m_pinDBHelper.deleteUser(user);
				}
				
				progress.setVisibility(View.GONE);
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			if(decChangePin != null) {
				progress.setVisibility(View.VISIBLE);
				processCancelPin = new AsyncTask<Void, Void, Boolean>() {
    				@Override
    				public Boolean doInBackground(Void... tmp) {
    					return cancelPin();
    				}
    				@Override
    				public void onPostExecute(Boolean result){
    					super.onPostExecute(result);
    					if(result) {
    						CustomLog.logSystem("FIDO", "pin user cancel");
    						change = false;
							changePin = false;
    						progress.setVisibility(View.GONE);
    						Intent intent2 = new Intent();
    						setResult(RESULT_CANCELED, intent2);
    						finish();
    					}
    				}
    			};
    			processCancelPin.execute();
			}
			else {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
		// Returning false reports the key as unhandled to the framework.
		return false;
	}

	/**
	 * Any focus move still pending from an earlier handler is dropped, and a fresh handler then
	 * moves focus to et. Only the latest target wins when digits arrive quickly.
	 */
	public void nextFocus(final EditText et){
		if(handler != null){
			handler.removeMessages(0);
		}

		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						et.requestFocus();
					}});

				handler.removeMessages(0);
			}
		};
		handler.sendEmptyMessage(0);
	}
	 
	/**
	 * Handles DEL. Focus moves to the box before num, and that box and every later one get the
	 * empty background. Example: num 4 (three digits typed) focuses box 3 and resets boxes 3 to 6.
	 * Cases 1 and 2 both land on box 1.
	 */
	public static void prevFocus(int num) {
		switch(num) {
		case 1:
			pinInput1.requestFocus();
			pinInput1.setBackground(originalDrawable);
			pinInput2.setBackground(originalDrawable);
			pinInput3.setBackground(originalDrawable);
			pinInput4.setBackground(originalDrawable);
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);	
			break;
		case 2:
			pinInput1.requestFocus();
			pinInput1.setBackground(originalDrawable);
			pinInput2.setBackground(originalDrawable);
			pinInput3.setBackground(originalDrawable);
			pinInput4.setBackground(originalDrawable);
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);
			break;
		case 3:
			pinInput2.requestFocus();
			pinInput2.setBackground(originalDrawable);
			pinInput3.setBackground(originalDrawable);
			pinInput4.setBackground(originalDrawable);
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);
			break;
		case 4:
			pinInput3.requestFocus();
			pinInput3.setBackground(originalDrawable);
			pinInput4.setBackground(originalDrawable);
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);
			break;
		case 5:
			pinInput4.requestFocus();
			pinInput4.setBackground(originalDrawable);
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);
			break;
		case 6:
			pinInput5.requestFocus();
			pinInput5.setBackground(originalDrawable);
			pinInput6.setBackground(originalDrawable);
			break;			
		}
	}
	
	/**
	 * Clears all six boxes and their backgrounds and sets num back to 1. Each setText fires the
	 * watchers, which take no action on empty text.
	 */
	public static void initPin() {
		pinInput1.setText("");
		pinInput2.setText("");
		pinInput3.setText("");
		pinInput4.setText("");
		pinInput5.setText("");
		pinInput6.setText("");
		pinInput1.requestFocus();
		pinInput1.setBackground(originalDrawable);
		pinInput2.setBackground(originalDrawable);
		pinInput3.setBackground(originalDrawable);
		pinInput4.setBackground(originalDrawable);
		pinInput5.setBackground(originalDrawable);
		pinInput6.setBackground(originalDrawable);
		num = 1;
	}
	 
	/**
	 * Enabling and focusability are toggled together, so disabled boxes can't take focus or key
	 * events while background work runs.
	 */
	public static void enablePin(boolean enable) {
		pinInput1.setEnabled(enable);
		pinInput2.setEnabled(enable);
		pinInput3.setEnabled(enable);
		pinInput4.setEnabled(enable);
		pinInput5.setEnabled(enable);
		pinInput6.setEnabled(enable);
		
		pinInput1.setFocusableInTouchMode(enable);
		pinInput2.setFocusableInTouchMode(enable);
		pinInput3.setFocusableInTouchMode(enable);
		pinInput4.setFocusableInTouchMode(enable);
		pinInput5.setFocusableInTouchMode(enable);
		pinInput6.setFocusableInTouchMode(enable);
		
		pinInput1.setFocusable(enable);
		pinInput2.setFocusable(enable);
		pinInput3.setFocusable(enable);
		pinInput4.setFocusable(enable);
		pinInput5.setFocusable(enable);
		pinInput6.setFocusable(enable);
	}
	
	/**
	 * Stores the sealed PIN as hex with a fail count of "0" and a count MAC computed from the new
	 * blob rather than the DB. Registration tags the row "Pin"; otherwise the existing auth type
	 * is kept, or "Pin" if there is none.
	 */
	private boolean savePin_DB(byte[] data, String user) {
		boolean result = false;
		String charPin = ByteHelper.byteArrayToHexString(data);
        // The row is always written under the key id "keyid", whatever keyId holds.
        String key = "keyid";
        String fail = "0";
        String authType = null;
        
		if(reg) {
			result = m_pinDBHelper.insertDB(user, key, charPin, fail, getFailCnt(0, user, data), "Pin");
		}
		else {
			authType = m_pinDBHelper.getAuthType(user);
			result = m_pinDBHelper.insertDB(user, key, charPin, fail, getFailCnt(0, user, data), (authType == null)? "Pin":authType);
		}

		return result;
	}
	
	/**
	 * Reads the hex value stored for the user under keyId and returns it as bytes.
	 */
	private byte[] loadPin_DB(String user, String keyId) {
		String regData;
        byte[] pinCode;

		regData = m_pinDBHelper.getValue(user, keyId);

        pinCode = ByteHelper.hexToByteArray(regData);

        return pinCode;
	}
	
	private boolean checkPin_DB() {
		return m_pinDBHelper.checkDB();
	}
	
	/**
	 * Each box contributes its characters at its own offset, so every box must hold at most one
	 * character. Each char is cast to its low byte; the digit '1' becomes 49.
	 */
	private byte[] toBytes(Editable editable1, Editable editable2, Editable editable3, Editable editable4, Editable editable5, Editable editable6) {
		int i;
		byte[] bytes = new byte[6];
		char[] chars = new char[6];
		
		editable1.getChars(0, editable1.length(), chars, 0);
		editable2.getChars(0, editable2.length(), chars, 1);
		editable3.getChars(0, editable3.length(), chars, 2);
		editable4.getChars(0, editable4.length(), chars, 3);
		editable5.getChars(0, editable5.length(), chars, 4);
		editable6.getChars(0, editable6.length(), chars, 5);
		for(i=0; i<bytes.length; i++) {
			bytes[i] = (byte)chars[i];
		}
		return bytes;
	}

	/**
	 * Produces the six PIN chars followed by the user id. Example: digits 123456 with user "ab"
	 * give 8 chars.
	 */
	private char[] toChars(Editable editable1, Editable editable2, Editable editable3, Editable editable4, Editable editable5, Editable editable6, String user) {
		char[] userCharArray = user.toCharArray();
		char[] bytes = new char[userCharArray.length + 6];
		
		editable1.getChars(0, editable1.length(), bytes, 0);
		editable2.getChars(0, editable2.length(), bytes, 1);
		editable3.getChars(0, editable3.length(), bytes, 2);
		editable4.getChars(0, editable4.length(), bytes, 3);
		editable5.getChars(0, editable5.length(), bytes, 4);
		editable6.getChars(0, editable6.length(), bytes, 5);
		System.arraycopy(userCharArray, 0, bytes, 6, userCharArray.length);

		CustomLog.logSystem("FIDO", "chrs length : " + bytes.length);
		return bytes;
	}
	
	/**
	 * Returns false if either side is null. Otherwise it compares the arrays with
	 * MessageDigest.isEqual.
	 */
	private boolean comparePin(byte[] pin1, byte[] pin2) {
		boolean result;
		CustomLog.logSystem("FIDO", "byte compare length : " + pin1.length);
		// Without hardware support the stored value is a wrap of PIN plus user, so the typed PIN
		// is wrapped the same way before comparing.
		if(!AndroidKeyStore.isHWSupported()) pin1 = getPBEKey();
		result = (pin1 != null && pin2 != null) && MessageDigest.isEqual(pin1, pin2);
		
		return result;
	}
	
	/**
	 * Overwrites only the PIN blob of the user's row. The fail count and its MAC are left as they
	 * are.
	 */
	private boolean changePin_DB(byte[] data, String user) {
		boolean result = false;
		String charPin = ByteHelper.byteArrayToHexString(data);
        
        result = m_pinDBHelper.updateDB(user, charPin);
        
		return result;
	}
	
	/**
	 * Returns the sealed PIN or null. With hardware support, the raw digits are encrypted under
	 * the key pair for "pin" plus user; otherwise the PIN-and-user wrap is returned.
	 */
	private byte[] encryptPin() {
		
		encPin = toBytes(pinInput1.getText(), pinInput2.getText(), pinInput3.getText(), pinInput4.getText(), pinInput5.getText(), pinInput6.getText());
		try {
			//HW사용 가능 H/W키 생성 R/W
			//키/터치 바이오  값 불러와서 암호화
			if(AndroidKeyStore.isHWSupported()) {
				encPin = AndroidKeyStore.encryptRawKey(AndroidKeyStore.setHWAuthKeyPair(this, aliasName + user), toBytes(pinInput1.getText(), pinInput2.getText(), pinInput3.getText(), pinInput4.getText(), pinInput5.getText(), pinInput6.getText()));
				CustomLog.logSystem("FIDO", "Android Key Store에 키 저장");
				//그냥 암호화 만들어서 사용
			}
			else {
				encPin = getPBEKey();
				CustomLog.logSystem("FIDO", "Wrap Key로 저장");
			}
		} catch (Exception e) {
			e.printStackTrace();
			encPin = null;
		}
		
		return encPin;
	}
	/**
	 * Fills decPin with the plain PIN under hardware support, or with the stored wrapped blob
	 * otherwise. On an exception decPin keeps its previous value.
	 */
	private void decryptPin() {
		try {
			//H/W사용 가능 H/W키 생성 R/W
			//키/터치 바이오 값 불러와서 복호화
			if(AndroidKeyStore.isHWSupported()) {
				decPin = AndroidKeyStore.decryptEncryptedKeyData(AndroidKeyStore.getHWAuthKeyPair(aliasName+user), loadPin_DB(user, keyId));
				CustomLog.logSystem("FIDO", "Android Key Store에 키 로드");
				//그냥 암호화 만들어서 사용
			}
			else {
				// The wrapped blob can't be reversed here; comparePin compares it with a fresh
				// wrap instead.
				decPin = loadPin_DB(user, keyId);
				CustomLog.logSystem("FIDO", "Wrap Key로 로드");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Writes decChangePin back as the stored PIN, re-encrypting it when hardware support exists.
	 * Returns true only when the DB update succeeds.
	 */
	private boolean cancelPin() {
		boolean result = false;
		
		try {
			if(AndroidKeyStore.isHWSupported()) {
				encPin = AndroidKeyStore.encryptRawKey(AndroidKeyStore.setHWAuthKeyPair(this, aliasName+user), decChangePin);
			}
			else {
				// Without hardware support, decChangePin already holds the stored wrapped blob, so
				// it is written back unchanged.
				encPin = decChangePin;
			}
			result = changePin_DB(encPin, user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Resolves the string resource by name at run time.
	 */
	private void setMsg(TextView textView, String resName) {
		textView.setText(getResources().getIdentifier(resName, "string", act.getPackageName()));
	}
	
	// 같은 숫자 3번 반복 또는 3자리 연속 증가 여부 확인
	private boolean check3DigitSerialPassword(byte[] pins) {
		CustomLog.logSystem("FIDO", "check3DigitSerialPassword");
		int idx = 0;
		// Scans each window of three bytes, four windows for six digits. It flags three equal
		// bytes or a run rising by one: 7,7,7 and 3,4,5 are rejected, while 3,2,1 and 1,1,2 pass.
		while(idx < pins.length-2) {
			if(pins[idx] == pins[idx+1] && pins[idx] == pins[idx+2]) 
				return true;
			
			if(pins[idx]+1 == pins[idx+1] && pins[idx]+2 == pins[idx+2]) 
				return true;
			
			idx++;
		}
		return false;
	}
	
	/**
	 * Single-button dialog; when finish is true, pressing the button also closes the activity.
	 */
	public void showAlertButtonDialog(String msg, boolean finish) {
		CustomLog.logSystem("FIDO", "showAlertButtonDialog : " + msg);
		final CustomAlertDialog dialog = new CustomAlertDialog(PinVerificationActivity.this);
		dialog.set(msg,
					"확인",
					new CustomAlertDialog.Callback() {
						@Override
						public void onClick() {
							CustomLog.logSystem("FIDO", "btn");
							
							dialog.dismiss();
							if(finish)
								PinVerificationActivity.this.finish();
						}
				});
		dialog.show();
	}
	
	/** An on-screen keyboard */
    private KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
        	// Numpad codes are sent as soft-keyboard key-down events to the focused box, but only
        	// while the numpad is enabled.
        	long now = System.currentTimeMillis();
        	KeyEvent ke = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            if(cnv.getEnabled()) dispatchKeyEvent(ke);
        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void onPress(int primaryCode) {
        	// KeyboardView calls onPress before onKey for the same key. DEL therefore moves focus
        	// back first, and the DEL event from onKey then deletes the digit in the box just
        	// refocused. num 7 has no case here.
        	if(primaryCode==KeyEvent.KEYCODE_DEL) {
        		if(cnv.getEnabled()) {
        			switch(num) {
        			case 1:
        				prevFocus(1);
        				
        				break;
        			case 2:
        				prevFocus(2);
        				num = 1;
        				break;
        			case 3:
        				prevFocus(3);
        				num = 2;
        				break;
        			case 4:
        				prevFocus(4);
        				num = 3;
        				break;
        			case 5:
        				prevFocus(5);
        				num = 4;
        				break;
        			case 6:
        				prevFocus(6);
        				num = 5;
        				break;
        			}
        		}
        	}
        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }
    };
    
    /**
     * Lock countdown. While timer is non-zero, the message shows the seconds left and the next
     * tick comes 1 s later. At 0, the numpad and boxes are re-enabled and timer goes back to 30.
     */
    Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(timer != 0){
				pinMsg.setText(String.format(getString(
								getResources().getIdentifier("pin_msg_lock", "string", act.getPackageName())),timer));
				timer --;
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}else if(timer == 0){
				setMsg(pinMsg, "pin_msg_authentication");
				cnv.setEnabled(true);
				cnv.setPreviewEnabled(false);
				timer = 30;
				enablePin(true);
				
				pinInput1.requestFocus();
			}
		}
	}; // handler

	/**
	 * Waits three 50 ms ticks, then rebuilds the numpad's key layout for this activity.
	 */
	Handler keyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(keyTimer != 0) {
				keyTimer--;
				keyHandler.sendEmptyMessageDelayed(0, 50);
			}
			else {
				keyTimer = 3;
				cnv.setKeyLayout();
				cnv.setKeyboardActivity(act);
			}
		}
	};
	
	/**
	 * Sets the device identifier on KeyManager first, then wraps the six digits plus user id.
	 * Returns null if the wrap throws.
	 */
	private byte[] getPBEKey() {
		KeyManager.getInstance().setDeviceInfo(KeyManager.getDeviceIdentifier(PinVerificationActivity.this));
		byte[] pin = null;
		try {
			pin = WrapKey.encryptWithPin(this, toChars(pinInput1.getText(), pinInput2.getText(), pinInput3.getText(), pinInput4.getText(), pinInput5.getText(), pinInput6.getText(), user));
			CustomLog.logSystem("FIDO", "pin length :" + (pin != null ? pin.length : 0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pin;
	}
	/**
	 * Same lookup as loadPin_DB, but with the given alias as the key id.
	 */
	private byte[] loadPBEKey_DB(String user, String alias) {
		String regData;
        byte[] pinCode;

		regData = m_pinDBHelper.getValue(user, alias);

        pinCode = ByteHelper.hexToByteArray(regData);

        return pinCode;
	}
	/**
	 * Builds the fail-count MAC input as the decimal count followed by the key hex. The key hex
	 * comes from keydata when given, or from the stored value otherwise. Example: count 2 and key
	 * hex "AB12" give "2AB12", which WrapKey turns into a tag returned as hex.
	 */
	private String getFailCnt(int failcnt, String user, byte[] keydata) {
		KeyManager.getInstance().setDeviceInfo(KeyManager.getDeviceIdentifier(PinVerificationActivity.this));
		byte[] pincnt = null;
		
		String db_data = m_pinDBHelper.getValue(user);
		String keyHex = (keydata != null) ? ByteHelper.byteArrayToHexString(keydata) : db_data;
		String msg = String.valueOf(failcnt) + keyHex;
		
		CustomLog.logSystem("FIDO", "pin Count Data user : " + user);
		CustomLog.logSystem("FIDO", "pin Count Data : " + failcnt);
		try {
			pincnt = WrapKey.getPinCountData(this, msg.toCharArray());
			CustomLog.logSystem("FIDO", "pin cnt :" + ByteHelper.byteArrayToHexString(pincnt));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ByteHelper.byteArrayToHexString(pincnt);
	}
	/**
	 * Stores the count and its tag together so compareFailCount can check them as a pair.
	 */
	private boolean updateFailCount(String user, int failcnt, String cnt) {
		return m_pinDBHelper.updateFailCnt(user, String.valueOf(failcnt), cnt);
	}
	/**
	 * True only when both the stored count and the stored tag equal the given ones. parseInt
	 * throws if the stored count isn't a decimal integer.
	 */
	private boolean compareFailCount(String user, int failcnt, String cnt) {
		int db_failcnt = Integer.parseInt(m_pinDBHelper.getFailCnt(user));
		String db_cnt = m_pinDBHelper.getCntKey(user);
		
		return (failcnt == db_failcnt && cnt.equals(db_cnt))? true:false;
	}
	
	/**
	 * DB Export
	 */
	public void dbExport() {
		// Copies pin.db and then asm.db to names carrying the same time tag. It stops with a toast
		// at the first copy that fails.
		File dbPinPath = getDatabasePath("pin.db");
		File dbASMPath = getDatabasePath("asm.db");
		String msg;
		
		String timeTag = FIDODebug.getDateTimeString();
		
		String exportPinFileName = "pin_" + timeTag + ".db";
		String exportASMFileName = "asm_" + timeTag + ".db";
		
		if(!AndroidFileHelper.exportDB(dbPinPath, exportPinFileName)) {
			msg = "pin DB export에 실패했습니다.";
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		if(!AndroidFileHelper.exportDB(dbASMPath, exportASMFileName)) {
			msg = "asm DB export에 실패했습니다.";
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}
		
		msg = "DB export에 성공했습니다.";
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the help text in a left-aligned dialog whose button only dismisses it.
	 */
	public void onClickHelp(View v){
		String msg = getString(getResources().getIdentifier("help_content", "string", getPackageName()));
		String btn = getString(getResources().getIdentifier("local_ok", "string", getPackageName()));
		String title = getString(getResources().getIdentifier("help_title", "string", getPackageName()));
		
		final CustomAlertDialog dialog = new CustomAlertDialog(PinVerificationActivity.this);
		dialog.setTitle(title);
		dialog.setGravityMsg(Gravity.LEFT);
		dialog.set(msg,
					btn,
					new CustomAlertDialog.Callback() {
						@Override
						public void onClick() {
							
							dialog.dismiss();
						}
				});
		dialog.show();
	}
	
	/**
	 * The attempt number shown is pinCount plus 1, because the popup appears before the count is
	 * incremented.
	 */
	public void showPinFailPopup() {
		showAlertButtonDialog(getString(getResources()
				.getIdentifier("pin_desc_fail", "string", act.getPackageName()), (pinCount + 1)), false);
	}
} // Activity
