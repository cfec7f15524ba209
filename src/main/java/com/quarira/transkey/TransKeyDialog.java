package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import common.string.util.helper.JsonParams;

import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.sha.PrfFactory;
import com.quarira.transkey.sha.StringDecoder;
import com.quarira.transkey.util.IntegrityChecker;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Implements View.OnClickListener for the clear button only, and IKeypadActionListener so that
 * each KeypadViewDialog it builds reports key presses back through onKey and onDrawPopup.
 */
public class TransKeyDialog extends Dialog implements View.OnClickListener, IKeypadActionListener {
    private static final String logTag = "TransKeyCtrl";
    /**
     * Created, after releasing any earlier pool, by initSoundPool only when playButtonSound is
     * set; playButtonSound checks that flag and a non-zero soundId before touching it.
     */
    private SoundPool soundPool;
    private EditText editText = null;
    /**
     * Row inside the horizontal scroll view with one child per entered key, plus a
     * CursorViewDialog and an invisible placeholder when showCursor is set. deleteLastChar and
     * replaceLastWithImage treat the last child as the newest key once that cursor pair has been
     * taken off.
     */
    private LinearLayout dotLayout = null;
    /**
     * Replaced by a new KeypadViewDialog each time createKeypad builds a known type. Its
     * keypadType decides which layout is shown and becomes byte 0 of each encrypted block.
     */
    private KeypadViewDialog keypad = null;
    private FrameLayout keypadContainer = null;
    private HorizontalScrollView scrollView = null;
    /**
     * The edit field's text size captured before any hint size is applied; it is the base size for
     * the blank views of inputType 1.
     */
    private float textSize = 0.0f;
    /**
     * Scaled density from the display metrics. readIntent uses it to turn dp margins from the
     * intent into pixels, and text views use it for their 3-unit right margin, e.g. 10 dp at 3.0
     * gives 30 px.
     */
    private float density = 1.0f;
    private final String inputText = "";
    public String pendingText = null;
    public String resultText = null;
    public String extraText = null;
    /**
     * Posts hideRunnable on the thread that created the dialog after a key is shown. Each new key,
     * delete, clear or finish removes the pending callback first, so at most one hide is queued.
     */
    private Handler handler = new Handler();
    private Runnable hideRunnable = new HideRunnable(this);
    /**
     * Created in readIntent with the requested algorithm. It encrypts each key block and supplies
     * the key that goes into the result Intent; onCreate and showKeypad generate a key if it is
     * still null or empty.
     */
    private TransKeyCipher cipher = null;
    private final String className = getClass().getSimpleName();
    private Context context = null;
    private View cancelNaviButton = null;
    private boolean cancelNaviEnabled = false;
    private View completeNaviButton = null;
    private boolean completeNaviEnabled = false;
    /**
     * Upper bound in dp for the keypad width, read from the intent (default 300 for type 4, 600
     * otherwise). showKeypad(int,int) clamps it and uses it to cap 90 percent of the screen width.
     */
    private int keypadWidthSetting = 0;
    public Resources resources = null;
    public byte[] dataKey = null;
    /**
     * Holds the per-session configuration plus the entered data (cipherData, inputLength,
     * dummyText). It is null until init runs, and methods such as clearAllData and onKey
     * dereference it without a check, so init must come before showKeypad.
     */
    private KeypadState settings = null;
    public int keypadType;
    public ITransKeyActionListener actionListener = null;
    public ITransKeyActionListenerEx actionListenerEx = null;
    public int keypadMargin = 0;
    public int lastKeyCode = 0;
    /**
     * Pixel width passed to each KeypadViewDialog. showKeypad sets it before show(); its automatic
     * branches keep a non-zero earlier value, so a later call in those modes reuses the old width.
     */
    private int keypadWidthPx = 0;
    private int soundId = 0;
    private String rsaPublicKey = "";
    public DialogListener dialogListener = null;
    private String alertTitle = "";
    public ITransKeyCallbackListener callbackListener = null;
    private View.OnClickListener cancelClickListener = new CancelNaviClickListener(this);
    private View.OnClickListener completeClickListener = new CompleteNaviClickListener(this);
    /**
     * Default dp caps for keypadWidthSetting: the narrow one for keypad type 4 and the wide one
     * for the other types.
     */
    private final int defaultKeypadWidth = 600;
    private final int narrowKeypadWidth = 300;
    public Toast toast = null;
    public ImageButton clearButton = null;
    /**
     * Shift lock for layouts 5/6. switchKeypadMode sets it when shift is pressed while layout 6 is
     * already showing. handleCharKey drops a shifted layout back after one key only while this
     * flag is false.
     */
    public boolean toggled = false;
    public boolean useClearButton = true;
    public boolean preventCapture = false;
    /**
     * Seconds before a freshly shown key is masked; it is multiplied by 1000 for postDelayed, so
     * the default 2 gives 2000 ms.
     */
    public int hideTimerDelay = 2;
    public boolean rearrangeKeypad = true;
    /**
     * When true, bytes 2 to 15 of each key block are filled with random bytes before encryption,
     * so two presses of the same key give different plaintext blocks. When false those bytes stay
     * zero and repeated keys give identical plaintext blocks.
     */
    public boolean sameKeyEncrypt = true;
    /**
     * Set just before dismiss() on the complete, cancel and back paths and reset after show().
     * cancelWithMessage clears the entered data only while it is true.
     */
    private boolean dismissing = false;
    /**
     * Overwritten from the intent on every readIntent; it becomes null when that extra is absent.
     */
    public static String dummyString = "";
    /** The symbol keys the keypad view may show (none set: its own). */
    public static String specialChars = "";
    /**
     * Resource name of the mask image that stands in for a hidden key. addCursorView also uses it
     * to size the invisible placeholder that follows the cursor.
     */
    public static String inputPasswordResName = "transkey_input_password";
    /**
     * Name prefixes for input images as renderCipherImages indexes them: 0 for lowercase, 1 for
     * uppercase, 2 for digits and symbols at key indexes 10 to 20, and 3 for the other symbols.
     */
    public static String[] resourceNames = {StringDecoder.decode(""), IntegrityChecker.decode(""), StringDecoder.decode(""), IntegrityChecker.decode(""), StringDecoder.decode("")};

    /**
     * Only caches the context, its resources and scaledDensity. No settings, cipher or views exist
     * yet, so init and then showKeypad must run before the dialog is shown.
     */
    public TransKeyDialog(Context context) {
        super(context);
        this.context = context;
        this.resources = context.getResources();
        this.density = context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Handles the shift key (code -6) by mapping the current layout to its partner: 5 goes to 6
     * and 7 goes to 8. From 6 without useShiftOption it returns to 5. With the option, a press
     * while toggled is false locks shift (toggled and shiftOn become true and 6 is rebuilt), and a
     * press while it is true unlocks and shows 5. From 8 with the option it shows 7 only when
     * toggled, else rebuilds 8. Types such as 4 and 9 are left alone.
     */
    private void switchKeypadMode() {
        int currentType = this.keypad.keypadType;
        if (currentType != 5) {
            if (currentType != 6) {
                if (currentType != 7) {
                    if (currentType == 8) {
                        if (this.settings.useShiftOption) {
                            if (this.toggled) {
                                showKeypadType(7);
                            } else {
                                showKeypadType(8);
                            }
                        } else {
                            showKeypadType(7);
                        }
                    }
                } else {
                    showKeypadType(8);
                }
            } else if (this.settings.useShiftOption) {
                if (this.toggled) {
                    this.toggled = false;
                    this.settings.shiftOn = false;
                    showKeypadType(5);
                } else {
                    this.toggled = true;
                    this.settings.shiftOn = true;
                    showKeypadType(6);
                }
            } else {
                showKeypadType(5);
            }
        } else {
            showKeypadType(6);
        }
    }

    /**
     * Shows the hint and hides the clear button while nothing is entered, and the reverse once
     * input exists. updateNaviClickable is reached only while inputLength is below maxLength, so
     * from here it always leaves the complete button clickable; at the limit the button keeps its
     * state.
     */
    private void refreshInputHint() {
        if (this.settings.inputLength == 0) {
            EditText editText = this.editText;
            if (editText != null) {
                editText.setHint(this.settings.hint);
                this.editText.setVisibility(View.VISIBLE);
                this.editText.setHintTextColor(-7829368);
            }
            ImageButton imageButton = this.clearButton;
            if (imageButton != null && this.useClearButton) {
                imageButton.setVisibility(View.INVISIBLE);
            }
        } else {
            EditText editText2 = this.editText;
            if (editText2 != null) {
                editText2.setHint("");
            }
            ImageButton imageButton2 = this.clearButton;
            if (imageButton2 != null && this.useClearButton) {
                imageButton2.setVisibility(View.VISIBLE);
            }
        }
        if (this.settings.maxLength <= this.settings.inputLength) {
            return;
        }
        updateNaviClickable();
    }

    /**
     * Shown when the complete key arrives with fewer than minLength keys stored. The button label
     * depends on language 0, 2 or any other value, and a non-empty minLengthMessage replaces the
     * default text built from minLength. onKey returns after the alert, so the dialog stays open
     * for more input.
     */
    private void showMinLengthAlert() {
        String buttonText = StringDecoder.decode("");
        int language = this.settings.language;
        if (language != 0) {
            if (language == 2) {
                buttonText = IntegrityChecker.decode("");
            }
        } else {
            buttonText = StringDecoder.decode("");
        }
        String message = "" + this.settings.minLength + IntegrityChecker.decode("");
        if (this.settings.minLengthMessage != null && this.settings.minLengthMessage.length() > 0) {
            message = this.settings.minLengthMessage;
        }
        new AlertDialog.Builder(this.context).setTitle(this.alertTitle).setMessage(message).setPositiveButton(buttonText, new MinLengthAlertListener(this)).show();
    }

    /**
     * Returns early until the first keypad exists. The complete button is made unclickable only
     * when the keypad is not type 4 and inputLength equals maxLength, e.g. 6 of 6 on type 5. A
     * type 4 keypad keeps it clickable.
     */
    private void updateNaviClickable() {
        if (this.keypad == null || this.settings == null) {
            return;
        }
        if (this.keypad.keypadType == 4 || this.settings.maxLength != this.settings.inputLength) {
            ImageView completeButton = this.keypad.getCompleteButton();
            if (completeButton != null) {
                completeButton.setClickable(true);
            }
        } else {
            ImageView completeButton2 = this.keypad.getCompleteButton();
            if (completeButton2 != null) {
                completeButton2.setClickable(false);
            }
        }
    }

    /**
     * Duration and amplitude come from settings. It runs only for onKey paths that fall through to
     * the end.
     */
    private void vibrateIfEnabled() {
        if (this.settings.useVibration) {
            Context context = this.context;
            KeypadState keypadState = this.settings;
            Utils.vibrate(context, keypadState.vibrationDuration, keypadState.vibrationAmplitude);
        }
    }

    private void playButtonSound(KeyButtonView keyInput) {
        // Ringer mode 2 is AudioManager.RINGER_MODE_NORMAL, so silent and vibrate modes play
        // nothing even when playButtonSound is set.
        if (((AudioManager) this.context.getSystemService(IntegrityChecker.decode(""))).getRingerMode() == 2 && this.settings.playButtonSound) {
            // soundId stays 0 until initSoundPool finds and loads the sound resource.
            if (this.soundId != 0) {
                this.soundPool.play(this.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Picks a printable ASCII character: nextInt(93) yields 0 to 92, and adding 33 gives codes 33
     * ('!') to 125 ('}'). If the requested SecureRandom algorithm is unavailable it logs and
     * returns char 0 instead.
     */
    private char randomKeyChar(int keyCode) {
        try {
            return (char) (SecureRandom.getInstance(StringDecoder.decode("")).nextInt(93) + 33);
        } catch (NoSuchAlgorithmException e) {
            Logger2.logDebug(IntegrityChecker.decode(""), e.getStackTrace().toString());
            return (char) 0;
        }
    }

    /**
     * Returns the device hash from ITranskeyCommon, which putResultExtras sends as dummy data when
     * dummyDataMode is 1.
     */
    private String getDummyText() {
        return ITranskeyCommon.getDeviceHash(this.context);
    }

    /**
     * Rebuilds the input row from cipherData by decrypting each 16-byte block at offset index *
     * 16, the reverse of handleCharKey. Byte 0 minus 1 is read as the keypad type and byte 1 minus
     * 1 as the key index. The type picks one of TransKeyActivity's key code tables (4 to 9, else
     * 0), and DEC_WORD turns the entry into a character whose class picks the drawable name. For
     * example, a block starting 6, 4 becomes type 5, index 3, which reads keyCodesType5[3].
     */
    private void renderCipherImages() {
        byte[] block = new byte[16];
        if (this.settings.inputLength > 0) {
            int count = this.settings.inputLength;
            for (int index = 0; index < count; index++) {
                int identifier;
                // For masked input types only the last entered key is shown as its own image
                if ((this.settings.inputType != 2 && this.settings.inputType != 3) || index == count - 1) {
                    System.arraycopy(this.settings.cipherData, index * 16, block, 0, 16);
                    byte[] decrypted = this.cipher.decryptData(block, 16);
                    int keypadType = decrypted[0] - 1;
                    int keyIndex = decrypted[1] - 1;
                    int encodedKey;
                    switch (keypadType) {
                        case 4:
                            encodedKey = TransKeyActivity.keyCodesType4[keyIndex];
                            break;
                        case 5:
                            encodedKey = TransKeyActivity.keyCodesType5[keyIndex];
                            break;
                        case 6:
                            encodedKey = TransKeyActivity.keyCodesType6[keyIndex];
                            break;
                        case 7:
                            encodedKey = TransKeyActivity.keyCodesType7[keyIndex];
                            break;
                        case 8:
                            encodedKey = TransKeyActivity.keyCodesType8[keyIndex];
                            break;
                        case 9:
                            encodedKey = TransKeyActivity.keyCodesType9[keyIndex];
                            break;
                        default:
                            encodedKey = 0;
                            break;
                    }
                    int keyChar = (char) TransKeyCipher.DEC_WORD(encodedKey);
                    String drawableName;
                    if (Character.isLowerCase((char) keyChar)) {
                        // Letters index their image by alphabet position: 'c' minus 97 gives 2
                        // with prefix 0, and 'C' minus 65 gives 2 with prefix 1. Digits use the
                        // key index instead.
                        drawableName = JsonParams.insertAndAppend(new StringBuilder(), 0, resourceNames[0], keyChar - 97);
                    } else if (Character.isUpperCase((char) keyChar)) {
                        drawableName = JsonParams.insertAndAppend(new StringBuilder(), 0, resourceNames[1], keyChar - 65);
                    } else if (Character.isDigit((char) keyChar)) {
                        drawableName = JsonParams.insertAndAppend(new StringBuilder(), 0, resourceNames[2], keyIndex);
                    } else if (Character.isSpace((char) keyChar)) {
                        drawableName = StringDecoder.decode("");
                    } else if (keyIndex < 10 || keyIndex >= 21) {
                        if (keyIndex >= 21) {
                            keyIndex -= 11;
                        }
                        drawableName = JsonParams.insertAndAppend(new StringBuilder(), 0, resourceNames[3], keyIndex);
                    } else {
                        drawableName = JsonParams.insertAndAppend(new StringBuilder(), 0, resourceNames[2], keyIndex);
                    }
                    identifier = this.context.getResources().getIdentifier(drawableName, IntegrityChecker.decode(""), this.context.getPackageName());
                } else {
                    // Positions before the last one in a masked input type are never decrypted and
                    // all show the same mask image.
                    identifier = this.context.getResources().getIdentifier(inputPasswordResName, IntegrityChecker.decode(""), this.context.getPackageName());
                }
                Drawable drawable = this.context.getResources().getDrawable(identifier);
                ImageView cipherImageView = new CipherImageView(this, this.context);
                // Shrinks the image by editCharReduceRate percent and then by the keypad's image
                // scale. With rate 40, an intrinsic 50 by 60 image and scale 1.5, the view becomes
                // 45 by 54 px; without a positive rate the view keeps its wrap size.
                if (this.settings.editCharReduceRate > 0) {
                    float scaledWidth = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicWidth() / 100.0f;
                    int width = (int) (this.keypad.getImageScale() * scaledWidth);
                    float scaledHeight = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicHeight() / 100.0f;
                    int height = (int) (this.keypad.getImageScale() * scaledHeight);
                    cipherImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                }
                cipherImageView.setImageDrawable(drawable);
                this.dotLayout.addView(cipherImageView);
            }
        }
    }

    /**
     * Rebuilds the keypad for a new layout at the width chosen by showKeypad.
     */
    private void showKeypadType(int type) {
        createKeypad(type, this.keypadWidthPx);
    }

    /**
     * Each rebuild first runs IntegrityChecker on settings.integrityData. A negative result sends
     * cancel with an mTK_errorMessage extra ending in the code, shows a long toast and keeps the
     * current keypad. cancel is called without a null check, so actionListener must be set before
     * any keypad is built.
     */
    private void createKeypad(int type, int width) {
        int result = new IntegrityChecker(this.context, this.settings.integrityData).check();
        if (result < 0) {
            Intent intent = new Intent();
            intent.putExtra("mTK_errorMessage", StringDecoder.decode("") + result);
            this.actionListener.cancel(intent);
            Toast.makeText(this.context, IntegrityChecker.decode("") + result, 1).show();
            return;
        }
        // The rearrange flag is stored before the new view is constructed.
        TransKeyUtils.setReArrangeKeypad(this.context, this.rearrangeKeypad);
        RelativeLayout relativeLayout = this.keypad;
        if (relativeLayout != null) {
            // 4 is View.INVISIBLE; the old keypad is hidden before its replacement is made.
            relativeLayout.setVisibility(4);
        }
        KeypadState state = this.settings;
        // Type 4 uses a separate constructor that takes the width but no side margin, symbol,
        // shift or option settings. It is neither made visible here nor recorded as
        // currentKeypadType.
        if (type == 4) {
            this.keypad = new KeypadViewDialog(this.context, 4, 2, state.inputLength, state.sequentialKey, width, state.playButtonSound, state.buttonEventListenerType, state.keypadTopMargin, state.keypadHighestTopMargin, state.useTalkBack, state.supportSpeakPassword, state.language);
            this.keypad.setKeypadActionListener(this);
            // Only types 4 and 5 write their key array into keyArrays[0]; builds of 6 to 9 leave
            // whatever the last 4 or 5 build stored there.
            this.settings.keyArrays[0] = this.keypad.keyArray;
        } else {
            // Types 5 to 9 share one argument list and differ only in the type value; any other
            // value leaves this.keypad unchanged.
            if (type == 5) {
                this.keypad = new KeypadViewDialog(this.context, 5, 5, state.inputLength, state.sequentialKey, this.keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, this.toggled, state.language, state.keypadOption);
                this.keypad.setKeypadActionListener(this);
                this.settings.keyArrays[0] = this.keypad.keyArray;
            } else if (type == 6) {
                this.keypad = new KeypadViewDialog(this.context, 6, 5, state.inputLength, state.sequentialKey, this.keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, this.toggled, state.language, state.keypadOption);
                this.keypad.setKeypadActionListener(this);
            } else if (type == 7) {
                this.keypad = new KeypadViewDialog(this.context, 7, 5, state.inputLength, state.sequentialKey, this.keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, this.toggled, state.language, state.keypadOption);
                this.keypad.setKeypadActionListener(this);
            } else if (type == 8) {
                this.keypad = new KeypadViewDialog(this.context, 8, 5, state.inputLength, state.sequentialKey, this.keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, this.toggled, state.language, state.keypadOption);
                this.keypad.setKeypadActionListener(this);
            } else if (type == 9) {
                this.keypad = new KeypadViewDialog(this.context, 9, 5, state.inputLength, state.sequentialKey, this.keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playButtonSound, state.buttonEventListenerType, state.useTalkBack, state.supportSpeakPassword, this.toggled, state.language, state.keypadOption);
                this.keypad.setKeypadActionListener(this);
            }
            this.keypad.setVisibility(0);
            // currentKeypadType tracks the layout shown, which may differ from the keypadType read
            // from the intent.
            this.settings.currentKeypadType = this.keypad.keypadType;
        }
        FrameLayout frameLayout = this.keypadContainer;
        // The container is null until findViews has run in onCreate; before that the keypad is
        // built but not attached.
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            this.keypadContainer.addView(this.keypad);
        }
    }

    /**
     * Display path for inputType 1: adds an empty black TextView, so the row grows by one blank
     * slot per key without showing the character. Text size is textSize reduced by the rate and
     * multiplied by the keypad's text scale, e.g. 48 with rate 40 and scale 1 gives 28.8. The
     * right margin is 3 × density, e.g. 6 px at 2.0.
     */
    private void addTextKey(KeyButtonView keyInput) {
        // The cursor pair comes off first so that the new view lands before it, and it is appended
        // again at the end.
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
        TextView inputTextView = new InputTextViewDialog(this, this.context);
        inputTextView.setText("");
        inputTextView.setTextColor(Color.BLACK);
        int reduceRate = this.settings.editCharReduceRate;
        if (reduceRate > 0) {
            inputTextView.setTextSize(((this.textSize * (100 - reduceRate)) / 100.0f) * this.keypad.getTextScale());
        } else {
            inputTextView.setTextSize(this.textSize);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = (int) (this.density * 3.0f);
        inputTextView.setLayoutParams(layoutParams);
        this.dotLayout.addView(inputTextView);
        if (this.settings.showCursor) {
            addCursorView(this.dotLayout, this.context);
        }
        // Unless keys hide immediately, any pending hide is cancelled and a new one is scheduled
        // hideTimerDelay seconds later; inputType 4 never schedules one.
        if (!this.settings.hideImmediately) {
            this.handler.removeCallbacks(this.hideRunnable);
            if (this.settings.inputType != 4) {
                this.handler.postDelayed(this.hideRunnable, this.hideTimerDelay * 1000);
            }
        }
    }

    /**
     * Display path for inputTypes 0, 2, 3 and 4. It first masks the previous key through
     * replaceLastWithImage, which does nothing for type 0, so for types 2 to 4 at most one key
     * image is visible at a time. It then appends the image named by ITranskeyCommon.getKeyLabel
     * for the current layout and key code; inputType 3 replaces that image with the mask straight
     * away.
     */
    private void addImageKey(KeyButtonView keyInput) {
        replaceLastWithImage();
        String resourceName = ITranskeyCommon.getKeyLabel(this.keypad.keypadType, keyInput.keyCode);
        int identifier = this.context.getResources().getIdentifier(resourceName, StringDecoder.decode(""), this.context.getPackageName());
        Drawable drawable = this.context.getResources().getDrawable(identifier);
        if (this.settings.inputType == 3) {
            drawable = this.context.getResources().getDrawable(this.context.getResources().getIdentifier(inputPasswordResName, IntegrityChecker.decode(""), this.context.getPackageName()));
        }
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
        ImageView imageViewDialog = new ImageViewDialog(this, this.context);
        // Sizing starts as in renderCipherImages. If the result is taller than the edit field,
        // both sides are scaled so that the height becomes three quarters of the field. A 45 by 54
        // px image in a 40 px field gets factor 30/54 and ends at 25 by 30 px.
        if (this.settings.editCharReduceRate > 0) {
            float scaledWidth = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicWidth() / 100.0f;
            int width = (int) (this.keypad.getImageScale() * scaledWidth);
            float scaledHeight = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicHeight() / 100.0f;
            int height = (int) (this.keypad.getImageScale() * scaledHeight);
            float editHeight = this.editText.getHeight();
            float heightF = height;
            if (heightF > editHeight) {
                float scale = (float) (editHeight * 0.75d / height);
                width = (int) (width * scale);
                height = (int) (scale * heightF);
            }
            imageViewDialog.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
        imageViewDialog.setImageDrawable(drawable);
        this.dotLayout.addView(imageViewDialog);
        // With hideImmediately the new image is masked at once and no timer is set.
        if (this.settings.hideImmediately) {
            replaceLastWithImage();
        } else {
            this.handler.removeCallbacks(this.hideRunnable);
            if (this.settings.inputType != 4) {
                this.handler.postDelayed(this.hideRunnable, this.hideTimerDelay * 1000);
            }
        }
        if (this.settings.showCursor) {
            addCursorView(this.dotLayout, this.context);
        }
    }

    /**
     * Appends the cursor as a pair: a 2 px wide CursorViewDialog with MATCH_PARENT (-1) height,
     * followed by an invisible ImageView holding the mask drawable and sized like a masked key.
     * The placeholder keeps the row's height and leaves a key-wide gap after the cursor.
     * removeCursorView depends on this order and removes both views.
     */
    private void addCursorView(LinearLayout linearLayout, Context context) {
        ImageView cursorViewDialog = new CursorViewDialog(context);
        cursorViewDialog.setLayoutParams(new LinearLayout.LayoutParams(2, -1));
        linearLayout.addView(cursorViewDialog);
        int identifier = this.context.getResources().getIdentifier(inputPasswordResName, IntegrityChecker.decode(""), this.context.getPackageName());
        Drawable drawable = this.context.getResources().getDrawable(identifier);
        ImageView placeholderView = new ImageView(context);
        placeholderView.setImageDrawable(drawable);
        if (this.settings.editCharReduceRate > 0) {
            float scaledWidth = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicWidth() / 100.0f;
            int width = (int) (this.keypad.getImageScale() * scaledWidth);
            float scaledHeight = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicHeight() / 100.0f;
            int height = (int) (this.keypad.getImageScale() * scaledHeight);
            float editHeight = this.editText.getHeight();
            float heightF = height;
            if (heightF > editHeight) {
                float scale = (float) (editHeight * 0.75d / height);
                width = (int) (width * scale);
                height = (int) (scale * heightF);
            }
            placeholderView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
        placeholderView.setVisibility(View.INVISIBLE);
        linearLayout.addView(placeholderView);
    }

    /**
     * Finds the first CursorViewDialog and removes it together with the view right after it, which
     * is the placeholder from addCursorView. getChildAt returns null past the end, so a cursor in
     * the last slot is removed alone. Returns whether a cursor was found, which lets callers put
     * it back.
     */
    private boolean removeCursorView(LinearLayout linearLayout) {
        int childCount = linearLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = linearLayout.getChildAt(i);
            View childAt2 = linearLayout.getChildAt(i + 1);
            if (childAt instanceof CursorViewDialog) {
                linearLayout.removeView(childAt);
                if (childAt2 != null) {
                    linearLayout.removeView(childAt2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one blank text view per dummyText character, matching what addTextKey adds for each key
     * of inputType 1, then the cursor pair if enabled.
     */
    private void addDummyViews() {
        if (this.settings.dummyText.length() > 0) {
            for (int i = 0; i < this.settings.dummyText.length(); i++) {
                TextView dummyTextViewDialog = new DummyTextViewDialog(this, this.context);
                dummyTextViewDialog.setText("");
                dummyTextViewDialog.setTextColor(Color.BLACK);
                int reduceRate = this.settings.editCharReduceRate;
                if (reduceRate > 0) {
                    dummyTextViewDialog.setTextSize(this.keypad.getTextScale() * (this.textSize * (100 - reduceRate) / 100.0f));
                } else {
                    dummyTextViewDialog.setTextSize(this.textSize);
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = (int) (this.density * 3.0f);
                dummyTextViewDialog.setLayoutParams(layoutParams);
                this.dotLayout.addView(dummyTextViewDialog);
            }
            if (this.settings.showCursor) {
                addCursorView(this.dotLayout, this.context);
            }
        }
    }

    /**
     * Static bridge so that helper classes holding a dialog reference can run the private masking
     * step.
     */
    public static void replaceLastChar(TransKeyDialog transKeyDialog) {
        transKeyDialog.replaceLastWithImage();
    }

    /**
     * Static bridge to the private scroll step.
     */
    public static void requestScrollToEnd(TransKeyDialog transKeyDialog) {
        transKeyDialog.scrollToEnd();
    }

    /**
     * Masks the newest key for inputTypes 2, 3 and 4; for other types it does nothing. The cursor
     * pair comes off, the last child is removed, and a MaskImageViewDialog with the mask drawable,
     * sized as in addImageKey, takes its place.
     */
    private void replaceLastWithImage() {
        if (this.settings.inputType == 2 || this.settings.inputType == 3 || this.settings.inputType == 4) {
            boolean cursorRemoved = !this.settings.showCursor ? false : removeCursorView(this.dotLayout);
            int childCount = this.dotLayout.getChildCount();
            if (childCount <= 0) {
                return;
            }
            if (this.settings.inputType != 4 || childCount >= 1) {
                this.dotLayout.removeViewAt(childCount - 1);
            }
            int identifier = this.context.getResources().getIdentifier(inputPasswordResName, StringDecoder.decode(""), this.context.getPackageName());
            Drawable drawable = this.context.getResources().getDrawable(identifier);
            ImageView maskImageView = new MaskImageViewDialog(this, this.context);
            if (this.settings.editCharReduceRate > 0) {
                float scaledWidth = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicWidth() / 100.0f;
                int width = (int) (this.keypad.getImageScale() * scaledWidth);
                float scaledHeight = (100 - this.settings.editCharReduceRate) * drawable.getIntrinsicHeight() / 100.0f;
                int height = (int) (this.keypad.getImageScale() * scaledHeight);
                float editHeight = this.editText.getHeight();
                float heightF = height;
                if (heightF > editHeight) {
                    float scale = (float) (editHeight * 0.75d / height);
                    width = (int) (width * scale);
                    height = (int) (scale * heightF);
                }
                maskImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            }
            maskImageView.setImageDrawable(drawable);
            // For inputType 4 the mask is inserted at index childCount - 1, which after the
            // removal is again the end of the row.
            if (this.settings.inputType == 4) {
                if (childCount >= 1) {
                    this.dotLayout.addView(maskImageView, childCount - 1);
                }
            } else {
                this.dotLayout.addView(maskImageView);
            }
            // The cursor returns only if it was removed here, which keeps it last in the row.
            if (this.settings.showCursor && cursorRemoved) {
                addCursorView(this.dotLayout, this.context);
            }
        }
    }

    private void scrollToEnd() {
        // 66 is View.FOCUS_RIGHT, so the row scrolls to show its newest view.
        this.scrollView.fullScroll(66);
    }

    private void onKeyEvent(KeyButtonView keyInput) {
        if (this.settings.playButtonSound) {
        }
    }

    /**
     * Handles the delete key. It cancels any pending hide, removes the cursor pair, drops the last
     * child of the row, puts the cursor back and scrolls right; on an empty row only the cursor is
     * added again.
     */
    private void deleteLastChar() {
        if (this.settings.inputType != 0 && this.settings.inputType != 2 && this.settings.inputType != 3 && this.settings.inputType != 4) {
            this.handler.removeCallbacks(this.hideRunnable);
            if (this.settings.showCursor) {
                removeCursorView(this.dotLayout);
            }
            int childCount = this.dotLayout.getChildCount();
            if (childCount > 0) {
                this.dotLayout.removeViewAt(childCount - 1);
                if (this.settings.showCursor) {
                    addCursorView(this.dotLayout, this.context);
                }
                scrollToEnd();
            } else if (childCount == 0 && this.settings.showCursor) {
                addCursorView(this.dotLayout, this.context);
            }
        } else {
            this.handler.removeCallbacks(this.hideRunnable);
            if (this.settings.showCursor) {
                removeCursorView(this.dotLayout);
            }
            int childCount2 = this.dotLayout.getChildCount();
            if (childCount2 > 0) {
                this.dotLayout.removeViewAt(childCount2 - 1);
                if (this.settings.showCursor) {
                    addCursorView(this.dotLayout, this.context);
                }
                scrollToEnd();
            } else if (childCount2 == 0 && this.settings.showCursor) {
                addCursorView(this.dotLayout, this.context);
            }
        }
        // A non-empty dummyText means at least one key is stored. The last 16-byte block is cut
        // off, so three keys go from 48 bytes to 32, and a single key resets cipherData to null
        // and inputLength to 0. dummyText is then updated through JsonParams.trimEnd in the same
        // step.
        if (this.settings.dummyText.length() > 0) {
            try {
                if (this.settings.inputLength > 1) {
                    byte[] trimmed = new byte[(this.settings.inputLength - 1) * 16];
                    System.arraycopy(this.settings.cipherData, 0, trimmed, 0, (this.settings.inputLength - 1) * 16);
                    this.settings.cipherData = trimmed;
                    KeypadState keypadState = this.settings;
                    keypadState.inputLength--;
                } else {
                    this.settings.cipherData = null;
                    this.settings.inputLength = 0;
                }
            } catch (Exception e) {
                // If the copy throws, the session ends through finishWithResult with the exception
                // message as mTK_errorMessage, and dummyText is left unchanged.
                finishWithResult(e.getMessage());
                Logger2.logDebug(StringDecoder.decode(""), e.getStackTrace().toString());
                return;
            }
            KeypadState keypadState2 = this.settings;
            keypadState2.dummyText = JsonParams.trimEnd(keypadState2.dummyText, 1, 0);
        }
    }

    /**
     * Ends the session with a result. It removes the cursor, masks the last key, stops the hide
     * timer and hides the clear button, then calls done with the extras from putResultExtras. A
     * non-empty message also adds mTK_error 0 and mTK_errorMessage, which is how encryption
     * failures report through done. The stored data is not cleared here, and without an
     * actionListener nothing is sent.
     */
    private void finishWithResult(String message) {
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
        replaceLastWithImage();
        this.handler.removeCallbacks(this.hideRunnable);
        ImageButton imageButton = this.clearButton;
        if (imageButton != null && this.useClearButton) {
            imageButton.setVisibility(View.INVISIBLE);
        }
        if (this.actionListener != null) {
            Intent intent = new Intent();
            if (message != null && message.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            putResultExtras(intent);
            this.actionListener.done(intent);
        }
    }

    /**
     * Like finishWithResult but calls cancel, with no result extras and no masking of the last
     * key. Its three callers (finishTransKey, onBackPressed and the cancel key) each set
     * dismissing first, so the entered data is cleared after the listener returns.
     */
    private void cancelWithMessage(String message) {
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
        this.handler.removeCallbacks(this.hideRunnable);
        ImageButton imageButton = this.clearButton;
        if (imageButton != null && this.useClearButton) {
            imageButton.setVisibility(View.INVISIBLE);
        }
        if (this.actionListener != null) {
            Intent intent = new Intent();
            if (message != null && message.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            this.actionListener.cancel(intent);
        }
        if (this.dismissing) {
            clearAllData();
        }
    }

    /**
     * Makes a pool of up to 5 streams on STREAM_MUSIC. The sound loads only if its resource exists
     * in the package; otherwise soundId is not set here.
     */
    private void initSoundPool(Context context) {
        if (this.soundPool != null) {
            this.soundPool.release();
        }
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int identifier = this.context.getResources().getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), context.getPackageName());
        if (identifier != 0) {
            this.soundId = this.soundPool.load(context, identifier, 1);
        }
    }

    /**
     * Fills the result Intent from the stored blocks. With input present it adds: the hex of
     * cipherData; a copy prefixed by JsonParams.computeMac under the secure key
     * (mTK_cipherDataEx); an RsaHelper form when a public key was supplied; a padded, prefixed
     * copy; dummyText; the key bytes; the length; and secureData, which is a prefix plus key hex
     * plus cipher hex and is also sent with the cipher's hex timestamp in front. Without input the
     * same keys are set empty or zero, and neither the padding nor the RSA extra is set.
     */
    private void putResultExtras(Intent intent) {
        if (this.settings.dummyText.length() > 0) {
            String cipherDataHex = TransKeyCipher.asHexString(this.settings.cipherData);
            intent.putExtra("mTK_cipherData", cipherDataHex);
            byte[] secureKey = this.cipher.getSecureKey();
            String cipherDataEx = JsonParams.computeMac(cipherDataHex, secureKey, 16) + cipherDataHex;
            intent.putExtra("mTK_cipherDataEx", cipherDataEx);
            if (this.rsaPublicKey != null && !this.rsaPublicKey.equals("")) {
                intent.putExtra("mTK_rsa_data_format", RsaHelper.encryptAndWrap(this.rsaPublicKey, cipherDataEx, secureKey));
            }
            // Pad the cipher text with random blocks up to the maximum length
            if (this.settings.inputLength > 0 && this.settings.inputLength < this.settings.maxLength) {
                int paddingCount = this.settings.maxLength - this.settings.inputLength;
                for (int i = 0; i < paddingCount; i++) {
                    byte[] block = new byte[16];
                    block[0] = 0;
                    block[1] = 0;
                    RandomSource randomSource = RandomSource.getInstance();
                    byte[] filler = new byte[14];
                    randomSource.nextBytes(filler);
                    System.arraycopy(filler, 0, block, 2, 14);
                    String paddingHex = Utils.byteArrayToHex(this.cipher.encryptData(block, 16));
                    // Each encrypted filler's hex is joined to cipherDataHex through JsonParams;
                    // the padded extra below is built from this extended string, while
                    // mTK_cipherDataEx was built before padding.
                    cipherDataHex = JsonParams.insertAt(0, cipherDataHex).append(paddingHex).toString();
                }
            }
            intent.putExtra("mTK_cipherDataExPadding", JsonParams.computeMac(cipherDataHex, secureKey, 16) + cipherDataHex);
            intent.putExtra("mTK_dummyData", this.settings.dummyText);
            intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", this.settings.inputLength);
            String secureData = IntegrityChecker.decode("") + TransKeyCipher.asHexString(this.cipher.getSecureKey()) + TransKeyCipher.asHexString(this.settings.cipherData);
            intent.putExtra("mTK_secureData", secureData);
            intent.putExtra("mTK_secureDataWithTimestamp", this.cipher.getEncHexTimestamp() + secureData);
            // dummyDataMode 1 also sends the device hash and a computeMac-prefixed copy of it.
            if (this.settings.dummyDataMode == 1) {
                String dummyText = getDummyText();
                String dummyTextEx = JsonParams.computeMac(dummyText, secureKey, 16) + dummyText;
                intent.putExtra("", dummyText);
                intent.putExtra("", dummyTextEx);
                return;
            }
            return;
        }
        intent.putExtra("mTK_cipherData", "");
        intent.putExtra("mTK_secureKey", this.cipher.getSecureKey());
        intent.putExtra("mTK_dummyData", "");
        intent.putExtra("mTK_dataLength", 0);
        intent.putExtra("mTK_secureData", "");
        intent.putExtra("mTK_secureDataWithTimestamp", "");
        intent.putExtra("mTK_cipherDataEx", "");
        if (this.settings.dummyDataMode == 1) {
            byte[] secureKey = this.cipher.getSecureKey();
            String dummyText = getDummyText();
            String dummyTextEx = JsonParams.computeMac(dummyText, secureKey, 16) + dummyText;
            intent.putExtra("", dummyText);
            intent.putExtra("", dummyTextEx);
        }
    }

    /**
     * Looks up views by resource name in the app package, so it must run after setContentView in
     * onCreate. The clear button's click listener is attached only when the button exists and
     * useClearButton is set. Otherwise the button is GONE and the scroll view gets 8 dp margins
     * left and right, e.g. 24 px at density 3.
     */
    private void findViews() {
        int identifier = this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName());
        this.dotLayout = (LinearLayout) findViewById(identifier);
        int identifier2 = this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName());
        this.editText = (EditText) findViewById(identifier2);
        int identifier3 = this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName());
        this.scrollView = (HorizontalScrollView) findViewById(identifier3);
        int identifier4 = this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName());
        this.clearButton = (ImageButton) findViewById(identifier4);
        if (identifier4 != 0) {
            ImageButton imageButton = this.clearButton;
            if (imageButton != null && this.useClearButton) {
                imageButton.setOnClickListener(this);
            }
            if (!this.useClearButton) {
                ImageButton imageButton2 = this.clearButton;
                if (imageButton2 != null) {
                    imageButton2.setVisibility(View.GONE);
                }
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.scrollView.getLayoutParams();
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, this.context.getResources().getDisplayMetrics());
                marginLayoutParams.setMargins(margin, 0, margin, 0);
            }
        }
        this.keypadContainer = (FrameLayout) findViewById(this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName()));
    }

    /**
     * Runs from onCreate once the views exist. It clears the data and records the edit field's
     * text size before hintTextSize is applied in sp, so blank input views take the field's layout
     * size as their base. It then hides any existing keypad and prepares the sound pool.
     */
    private void reinitView() {
        clearAllData();
        this.textSize = this.editText.getTextSize();
        if (this.settings.hintTextSize > 0 && this.editText != null) {
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.settings.hintTextSize);
        }
        if (this.settings.dummyText.length() > 0) {
            if (this.settings.inputType == 0 || this.settings.inputType == 2 || this.settings.inputType == 3 || this.settings.inputType == 4) {
                renderCipherImages();
            } else {
                addDummyViews();
            }
        }
        RelativeLayout relativeLayout = this.keypad;
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.INVISIBLE);
        }
        if (this.settings.playButtonSound) {
            initSoundPool(this.context);
        }
    }

    /**
     * Resets the session to empty. It removes every view in the row, cursor included, sets
     * cipherData to null, inputLength to 0 and dummyText to an empty string, then refreshes the
     * hint and clear button. It dereferences settings, so it can run only after init.
     */
    public void clearAllData() {
        LinearLayout linearLayout = this.dotLayout;
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            this.dotLayout.removeAllViews();
        }
        KeypadState keypadState = this.settings;
        keypadState.cipherData = null;
        keypadState.inputLength = 0;
        keypadState.dummyText = "";
        refreshInputHint();
    }

    @Override // android.app.Dialog
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Returns true without calling super, so no text from the dialog's views is added to
        // accessibility events.
        return true;
    }

    /**
     * Lets the host end the session: refreshes the hint, marks dismissing, dismisses, then sends
     * done with results when done is true, or sends cancel, which also clears the data.
     */
    public void finishTransKey(boolean done) {
        refreshInputHint();
        this.dismissing = true;
        dismiss();
        if (done) {
            finishWithResult(null);
        } else {
            cancelWithMessage(null);
        }
    }

    /**
     * Derives a 16-byte key from the seed with PBKDF2, using the PRF from PrfFactory, an empty
     * salt and 1024 iterations, so the same seed gives the same key.
     */
    public byte[] generateKey(byte[] seed) throws GeneralSecurityException {
        return PBKDF.pbkdf2(PrfFactory.create(), seed, new byte[0], 1024, 16);
    }

    public int getInputLength() {
        return this.settings.inputLength;
    }

    public byte[] getSecureKey() {
        return this.cipher.getSecureKey();
    }

    /**
     * Must run before showKeypad, because readIntent builds settings and the cipher. With
     * preventCapture it sets FLAG_SECURE on the host Activity's window, so the context passed to
     * the constructor must be an Activity or the cast throws.
     */
    public void init(Intent intent) {
        readIntent(intent);
        if (this.preventCapture) {
            ((Activity) this.context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Builds a fresh KeypadState from the extras and fills it with validated values, so each call
     * starts a new session. Key choice: cryptType 1 with a data key uses generateKey(dataKey) and
     * falls back to the mTK_secureKey extra if derivation throws. cryptType 1 without a data key
     * takes that extra or generates a key. cryptType 0, which any value other than 0 or 1 becomes,
     * generates a fresh key.
     */
    private void readIntent(Intent intent) {
        this.settings = new KeypadState(intent.getExtras());
        int cryptTypeExtra = intent.getIntExtra("mTK_cryptType", 0);
        int cryptType = (cryptTypeExtra == 0 || cryptTypeExtra == 1) ? cryptTypeExtra : 0;
        String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        if (algorithm == null) {
            // SEED is used when no algorithm extra is given.
            algorithm = "SEED";
        }
        this.cipher = new TransKeyCipher(algorithm);
        this.dataKey = intent.getByteArrayExtra("");
        if (cryptType != 0) {
            if (this.dataKey != null) {
                byte[] derivedKey = null;
                try {
                    derivedKey = generateKey(this.dataKey);
                } catch (Exception e) {
                    Logger2.logDebug(IntegrityChecker.decode(""), e.getStackTrace().toString());
                }
                if (derivedKey != null) {
                    this.cipher.setSecureKey(derivedKey);
                } else {
                    // If derivation fails and the extra is absent, a null key is set here;
                    // onCreate and showKeypad generate one when they find it null or empty.
                    byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
                    this.cipher.setSecureKey(secureKey);
                }
            } else {
                byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
                if (secureKey != null) {
                    this.cipher.setSecureKey(secureKey);
                } else {
                    this.cipher.generateSecureKey();
                }
            }
        } else {
            this.cipher.generateSecureKey();
        }
        int keypadType = intent.getIntExtra("mTK_keypadType", 5);
        int inputType = intent.getIntExtra("mTK_inputType", 0);
        int maxLength = intent.getIntExtra("mTK_maxLength", 16);
        int minLength = intent.getIntExtra("mTK_minLength", 0);
        String label = intent.getStringExtra("mTK_label");
        boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
        boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
        this.rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");
        // Out-of-range values fall back to defaults: maxLength 0 or below becomes 16, a negative
        // minLength becomes 0, and an inputType outside 0 to 4 becomes 0.
        if (maxLength <= 0) {
            maxLength = 16;
        }
        if (minLength < 0) {
            minLength = 0;
        }
        if (inputType != 0 && inputType != 1 && inputType != 2 && inputType != 3 && inputType != 4) {
            inputType = 0;
        }
        if (label == null) {
            label = "";
        }
        int dummyDataMode = intent.getIntExtra("", 0);
        if (dummyDataMode != 1) {
            dummyDataMode = 0;
        }
        String hint = intent.getStringExtra("mTK_setHint");
        int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        if (hint == null) {
            // A built-in hint string is used when no hint extra is given.
            hint = "\ubcf4\uc548\uc785\ub825\ud544\ub4dc\uc785\ub2c8\ub2e4.";
        }
        int keypadMarginDp = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        int keypadTopMarginDp = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        int keypadHighestTopMarginDp = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
        // Margins arrive in dp and are stored in px, truncated: 10 dp at density 3.0 gives 30 px.
        int keypadMargin = (int) (keypadMarginDp * this.density);
        int keypadTopMargin = (int) (keypadTopMarginDp * this.density);
        int keypadHighestTopMargin = (int) (keypadHighestTopMarginDp * this.density);
        int editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        // Values below 30 or above 100 become 30 rather than the default 40; 20 and 101 both give
        // 30. 100 is kept, and it makes the (100 - rate) factor zero, so image sizes computed from
        // it are 0.
        if (editCharReduceRate < 30 || editCharReduceRate > 100) {
            editCharReduceRate = 30;
        }
        boolean playButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
        boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        int language = intent.getIntExtra("mTK_Language", 0);
        boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
        this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        this.hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
        // The default cap depends on the keypad type from this same intent: 300 dp for type 4 and
        // 600 dp otherwise.
        this.keypadWidthSetting = intent.getIntExtra("mTK_Dialog_Keypad_Width", keypadType == 4 ? narrowKeypadWidth : defaultKeypadWidth);
        this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
        dummyString = intent.getStringExtra("mTK_use_dummy_string");
        String alertTitle = intent.getStringExtra("mTK_alertdialog_title");
        this.alertTitle = alertTitle;
        KeypadState keypadState = this.settings;
        keypadState.alertTitle = alertTitle;
        keypadState.keypadType = keypadType;
        keypadState.inputType = inputType;
        keypadState.label = label;
        keypadState.currentKeypadType = keypadType;
        keypadState.maxLength = maxLength;
        keypadState.minLength = minLength;
        keypadState.dummyDataMode = dummyDataMode;
        keypadState.disableSymbol = disableSymbol;
        keypadState.disableSpace = disableSpace;
        keypadState.sequentialKey = sequentialKey;
        keypadState.hint = hint;
        keypadState.hintTextSize = hintTextSize;
        keypadState.maxLengthMessage = maxLengthMessage;
        keypadState.minLengthMessage = minLengthMessage;
        this.keypadMargin = keypadMargin;
        keypadState.keypadMargin = keypadMargin;
        keypadState.keypadTopMargin = keypadTopMargin;
        keypadState.keypadHighestTopMargin = keypadHighestTopMargin;
        keypadState.editCharReduceRate = editCharReduceRate;
        keypadState.showCursor = showCursor;
        keypadState.disableSymbolMessage = disableSymbolMessage;
        keypadState.playButtonSound = playButtonSound;
        keypadState.buttonEventListenerType = buttonEventListenerType;
        keypadState.useTalkBack = useTalkBack;
        keypadState.supportSpeakPassword = supportSpeakPassword;
        keypadState.useShiftOption = useShiftOption;
        keypadState.language = language;
        keypadState.useClearButton = useClearButton;
        this.useClearButton = useClearButton;
        clearAllData();
        // editText and clearButton are null until onCreate has run findViews. Before the first
        // creation these view steps are skipped, and reinitView and findViews repeat them later.
        EditText editText = this.editText;
        if (editText != null) {
            this.textSize = editText.getTextSize();
            if (this.settings.hintTextSize > 0) {
                this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.settings.hintTextSize);
            }
        }
        if (this.settings.dummyText.length() > 0) {
            if (this.settings.inputType == 0 || this.settings.inputType == 2 || this.settings.inputType == 3 || this.settings.inputType == 4) {
                renderCipherImages();
            } else {
                addDummyViews();
            }
        }
        ImageButton imageButton = this.clearButton;
        if (imageButton != null && this.useClearButton) {
            imageButton.setOnClickListener(this);
        }
        if (!this.useClearButton) {
            ImageButton imageButton2 = this.clearButton;
            if (imageButton2 != null) {
                imageButton2.setVisibility(View.GONE);
            }
        }
        RelativeLayout relativeLayout = this.keypad;
        if (relativeLayout != null) {
            relativeLayout.setVisibility(View.INVISIBLE);
        }
        if (this.settings.playButtonSound) {
            initSoundPool(this.context);
        }
    }

    /**
     * Reports whether the dialog window is showing.
     */
    public boolean isShowKeypad() {
        return isShowing();
    }

    /**
     * Reports whether a keypad exists and is visible in a shown view tree.
     */
    public boolean isShown() {
        RelativeLayout relativeLayout = this.keypad;
        return relativeLayout != null && relativeLayout.isShown();
    }

    @Override // android.app.Dialog
    public void onBackPressed() {
        // Dialog.onBackPressed cancels the dialog when it is cancelable. The cursor is then
        // removed, dismissing set and cancel sent, which clears the entered data.
        super.onBackPressed();
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
        this.dismissing = true;
        dismiss();
        cancelWithMessage(null);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Reacts only to the clear button, and only while an actionListener is set. It cancels any
        // max-length toast and pending hide, wipes all input, adds the cursor back and reports
        // input(2) to the extended listener.
        if (this.actionListener == null || this.clearButton == null || view.getId() != this.clearButton.getId()) {
            return;
        }
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
        }
        this.handler.removeCallbacks(this.hideRunnable);
        clearAllData();
        resumeCursor();
        refreshInputHint();
        ITransKeyActionListenerEx iTransKeyActionListenerEx = this.actionListenerEx;
        if (iTransKeyActionListenerEx != null) {
            iTransKeyActionListenerEx.input(2);
        }
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle bundle) {
        View viewFindViewById;
        super.onCreate(bundle);
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView.
        // onCreate runs on the first show(), after showKeypad has set keypadType, so the layout
        // depends on whether that type is 4.
        requestWindowFeature(1);
        setContentView(this.keypadType == 4 ? this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()) : this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
        View viewFindViewById2 = findViewById(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
        viewFindViewById2.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
        // findViews must come before reinitView, which reads the edit field's size.
        findViews();
        reinitView();
        byte[] secureKey = this.cipher.getSecureKey();
        // A key that is still null or empty after readIntent is generated here.
        if (secureKey == null || secureKey.length == 0) {
            this.cipher.generateSecureKey();
        }
        // Navigation buttons take the enabled flags stored by the setters before creation. A
        // disabled button is also made invisible, and when both are off the bar that holds them is
        // GONE.
        this.cancelNaviButton = findViewById(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
        View view = this.cancelNaviButton;
        if (view != null) {
            view.setEnabled(this.cancelNaviEnabled);
            if (!this.cancelNaviEnabled) {
                this.cancelNaviButton.setVisibility(View.INVISIBLE);
            } else {
                this.cancelNaviButton.setVisibility(View.VISIBLE);
            }
            this.cancelNaviButton.setOnClickListener(this.cancelClickListener);
        }
        this.completeNaviButton = findViewById(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
        View view2 = this.completeNaviButton;
        if (view2 != null) {
            view2.setEnabled(this.completeNaviEnabled);
            if (!this.completeNaviEnabled) {
                this.completeNaviButton.setVisibility(View.INVISIBLE);
            } else {
                this.completeNaviButton.setVisibility(View.VISIBLE);
            }
            this.completeNaviButton.setOnClickListener(this.completeClickListener);
        }
        if (!this.completeNaviEnabled && !this.cancelNaviEnabled) {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
            }
        }
        // Languages 1 to 14 switch both navigation backgrounds to language-specific resources; 0
        // and other values keep the backgrounds from the layout.
        switch (this.settings.language) {
            case 1:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 2:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 3:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 4:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 5:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 6:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 7:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 8:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 9:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 10:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 11:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 12:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 13:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
            case 14:
                if (this.completeNaviButton != null) {
                    this.completeNaviButton.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                }
                viewFindViewById = this.cancelNaviButton;
                if (viewFindViewById != null) {
                    viewFindViewById.setBackgroundResource(this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName()));
                    break;
                }
                break;
        }
        // The listener receives the dialog and one view from the finished layout, after all of the
        // setup above.
        int identifier = this.resources.getIdentifier(StringDecoder.decode(""), IntegrityChecker.decode(""), this.context.getPackageName());
        DialogListener dialogListener = this.dialogListener;
        if (dialogListener != null) {
            dialogListener.onCreated(this, findViewById(identifier));
        }
    }

    @Override // com.quarira.transkey.IKeypadActionListener
    public void onDrawPopup(KeyButtonView keyInput) {
        // Popups are not drawn by this class; the call is only logged.
        Logger2.logDebug(logTag, StringDecoder.decode(""));
    }

    @Override // com.quarira.transkey.IKeypadActionListener
    public void onKey(KeyButtonView keyInput) {
        Logger2.logDebug(this.className, IntegrityChecker.decode(""));
        int keyCode = keyInput.keyCode;
        if (keyCode != -8) {
            if (keyCode == -6) {
                switchKeypadMode();
            } else {
                if (keyCode == -5) {
                    KeypadState keypadState = this.settings;
                    int minLength = keypadState.minLength;
                    // Completion is refused while fewer than minLength keys are stored, e.g.
                    // minLength 4 with 3 entered; minLength 0 turns the check off.
                    if (minLength > 0 && keypadState.inputLength < minLength) {
                        showMinLengthAlert();
                        return;
                    }
                    if (keypadState.showCursor) {
                        removeCursorView(this.dotLayout);
                    }
                    // dismissing is set before dismiss(). finishWithResult then reports while the
                    // entered data is still stored.
                    this.dismissing = true;
                    dismiss();
                    finishWithResult(null);
                    playButtonSound(keyInput);
                    return;
                }
                if (keyCode == -10) {
                    if (this.settings.showCursor) {
                        removeCursorView(this.dotLayout);
                    }
                    this.dismissing = true;
                    dismiss();
                    cancelWithMessage(null);
                    return;
                }
                if (keyCode == -1) {
                    // With sequentialKey this key swaps between the 5/6 and 7/8 families and
                    // always lands on the unshifted 7 or 5; types 4 and 9 stay as they are.
                    // Without it, the current layout is rebuilt unchanged.
                    if (this.settings.sequentialKey) {
                        int currentType = this.keypad.keypadType;
                        if (currentType == 5 || currentType == 6) {
                            showKeypadType(7);
                        } else if (currentType == 7 || currentType == 8) {
                            showKeypadType(5);
                        }
                    } else {
                        showKeypadType(this.keypad.keypadType);
                    }
                } else if (keyCode == -2) {
                    KeypadState keypadState2 = this.settings;
                    // Records the layout to return to before opening symbol layout 9; pressing the
                    // key while 9 is showing does nothing. With disableSymbol an alert appears
                    // instead, with its button label chosen by language as in showMinLengthAlert.
                    if (!keypadState2.disableSymbol) {
                        int currentType2 = this.keypad.keypadType;
                        if (currentType2 != 9) {
                            keypadState2.previousKeypadType = currentType2;
                            showKeypadType(9);
                        }
                    } else {
                        String buttonText = StringDecoder.decode("");
                        int language = this.settings.language;
                        if (language != 0) {
                            if (language == 2) {
                                buttonText = IntegrityChecker.decode("");
                            }
                        } else {
                            buttonText = StringDecoder.decode("");
                        }
                        String defaultMessage = IntegrityChecker.decode("");
                        String message = this.settings.disableSymbolMessage;
                        if (message == null || message.length() <= 0) {
                            message = defaultMessage;
                        }
                        new AlertDialog.Builder(this.context).setTitle(this.alertTitle).setMessage(message).setPositiveButton(buttonText, new DisableSymbolAlertListener(this)).show();
                    }
                } else if (keyCode != -3) {
                    // A disabled space returns before sound, vibration and the hint refresh.
                    if (this.settings.disableSpace && keyCode == -4) {
                        return;
                    }
                    if (handleCharKey(keyInput)) {
                        ITransKeyActionListenerEx iTransKeyActionListenerEx = this.actionListenerEx;
                        if (iTransKeyActionListenerEx != null) {
                            iTransKeyActionListenerEx.input(0);
                        }
                    }
                } else {
                    KeypadState keypadState3 = this.settings;
                    // Returns to the recorded layout, or to 5 when none was recorded.
                    if (keypadState3.previousKeypadType == 0) {
                        keypadState3.previousKeypadType = 5;
                    }
                    showKeypadType(keypadState3.previousKeypadType);
                }
            }
        } else {
            deleteLastChar();
            ITransKeyActionListenerEx iTransKeyActionListenerEx2 = this.actionListenerEx;
            if (iTransKeyActionListenerEx2 != null) {
                iTransKeyActionListenerEx2.input(1);
            }
        }
        playButtonSound(keyInput);
        vibrateIfEnabled();
        refreshInputHint();
    }

    @Override // android.app.Dialog
    public void onStart() {
        // Runs on each show: clears the data and builds a fresh keypad at keypadWidthPx, so a
        // reopened dialog starts empty. The container is the keypad's width plus twice a padding
        // dimension wide, e.g. 900 + 2 × 24 = 948 px, or keypadWidthPx wide when the keypad
        // reports no width; -2 is WRAP_CONTENT height.
        super.onStart();
        if (this.keypad != null) {
            this.keypad.setVisibility(View.VISIBLE);
        }
        clearAllData();
        createKeypad(this.keypadType, this.keypadWidthPx);
        if (((int) this.keypad.getKeypadWidth()) > 0) {
            int identifier = this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName());
            int padding = (int) this.resources.getDimension(identifier);
            findViewById(this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName())).setLayoutParams(new FrameLayout.LayoutParams((padding * 2) + ((int) this.keypad.getKeypadWidth()), -2));
        } else {
            findViewById(this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName())).setLayoutParams(new FrameLayout.LayoutParams(this.keypadWidthPx, -2));
        }
        TextView textView = (TextView) findViewById(this.resources.getIdentifier(IntegrityChecker.decode(""), StringDecoder.decode(""), this.context.getPackageName()));
        if (textView != null) {
            textView.setText(this.settings.label);
        }
        resumeCursor();
        refreshInputHint();
        // When the keypad did not restore its state, the session is cleared once more.
        if (!this.keypad.isRestored()) {
            clearAllData();
        }
    }

    @Override // android.app.Dialog
    public void onStop() {
        super.onStop();
    }

    public void pauseCursor() {
        if (this.settings.showCursor) {
            removeCursorView(this.dotLayout);
        }
    }

    /**
     * Appends a new cursor pair without checking for an existing one, so each call should follow a
     * pauseCursor or a clear.
     */
    public void resumeCursor() {
        if (this.settings.showCursor) {
            addCursorView(this.dotLayout, this.context);
        }
    }

    /**
     * Before onCreate only the flag is stored, and onCreate applies it along with visibility.
     * Afterwards only the enabled state changes, and visibility stays as onCreate set it.
     */
    public void setCancelNaviBtnEnable(boolean enabled) {
        this.cancelNaviEnabled = enabled;
        View view = this.cancelNaviButton;
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Same rule as the cancel button: visibility is set only once, in onCreate.
     */
    public void setCompleteNaviBtnEnable(boolean enabled) {
        this.completeNaviEnabled = enabled;
        View view = this.completeNaviButton;
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Stored and pushed to TransKeyUtils at once; createKeypad pushes the stored value again on
     * every rebuild.
     */
    public void setReArrangeKeapad(boolean enabled) {
        this.rearrangeKeypad = enabled;
        TransKeyUtils.setReArrangeKeypad(this.context, enabled);
    }

    /**
     * Replaces the key for blocks encrypted from now on. Blocks already in cipherData are not
     * re-encrypted, so set the key before input starts.
     */
    public void setSecureKey(byte[] secureKey) {
        this.cipher.setSecureKey(secureKey);
    }

    public void setTransKeyDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void setTransKeyListener(ITransKeyActionListener iTransKeyActionListener) {
        this.actionListener = iTransKeyActionListener;
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener iTransKeyCallbackListener) {
        this.callbackListener = iTransKeyCallbackListener;
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx iTransKeyActionListenerEx) {
        this.actionListenerEx = iTransKeyActionListenerEx;
    }

    /**
     * Shows the dialog after a passing integrity check. keypadWidthChagne 1 treats keypadWidth as
     * dp and converts it, and 0 uses it as px. Any other value keeps an earlier width; if none is
     * set, it takes 90 percent of the screen width in dp, capped at 300 for type 4 or 600
     * otherwise. With a 1080 px screen converted at density 3 this gives 324 dp, then 972 px.
     */
    public void showKeypad(int i, float keypadWidth, int keypadWidthChagne) {
        int result = new IntegrityChecker(this.context, this.settings.integrityData).check();
        if (result >= 0) {
            byte[] secureKey = this.cipher.getSecureKey();
            if (secureKey == null || secureKey.length == 0) {
                this.cipher.generateSecureKey();
            }
            Display defaultDisplay = ((WindowManager) this.context.getSystemService(StringDecoder.decode(""))).getDefaultDisplay();
            this.keypadType = i;
            if (keypadWidthChagne == 1) {
                this.keypadWidthPx = (int) Utils.convertDpToPixel(keypadWidth, this.context);
            } else if (keypadWidthChagne == 0) {
                this.keypadWidthPx = (int) keypadWidth;
            } else {
                int i2 = i == 4 ? 300 : 600;
                if (this.keypadWidthPx == 0) {
                    float convertPixelsToDp = Utils.convertPixelsToDp(defaultDisplay.getWidth(), this.context) * 0.9f;
                    if (convertPixelsToDp > i2) {
                        convertPixelsToDp = i2;
                    }
                    this.keypadWidthPx = (int) Utils.convertDpToPixel(convertPixelsToDp, this.context);
                }
            }
            // show() runs onCreate and onStart, and dismissing is cleared only after it returns.
            show();
            this.dismissing = false;
            return;
        }
        // A failed check sends cancel with the error code and a long toast, and the dialog is not
        // shown; actionListener must be set.
        Intent intent = new Intent();
        intent.putExtra("mTK_errorMessage", StringDecoder.decode("") + result);
        this.actionListener.cancel(intent);
        Toast.makeText(this.context, IntegrityChecker.decode("") + result, 1).show();
    }

    @SuppressLint("NewApi")
    public void showKeypad(int i, int i2) {
        int result = new IntegrityChecker(this.context, this.settings.integrityData).check();
        if (result >= 0) {
            byte[] secureKey = this.cipher.getSecureKey();
            if (secureKey == null || secureKey.length == 0) {
                this.cipher.generateSecureKey();
            }
            Display defaultDisplay = ((WindowManager) this.context.getSystemService(IntegrityChecker.decode(""))).getDefaultDisplay();
            this.keypadType = i;
            this.keypadWidthPx = i2;
            if (i == 4) {
                int i3 = this.keypadWidthSetting;
                if (i3 >= 400) {
                    this.keypadWidthSetting = 400;
                } else if (i3 <= 200) {
                    this.keypadWidthSetting = 200;
                }
            } else {
                int i4 = this.keypadWidthSetting;
                if (i4 >= 1000) {
                    this.keypadWidthSetting = 1000;
                } else if (i4 <= 500) {
                    this.keypadWidthSetting = 500;
                }
            }
            Logger2.logDebug(this.className, StringDecoder.decode("") + this.keypadWidthSetting);
            if (this.keypadWidthPx == 0) {
                ((WindowManager) this.context.getSystemService(IntegrityChecker.decode(""))).getDefaultDisplay().getRotation();
                float convertPixelsToDp = Utils.convertPixelsToDp(defaultDisplay.getWidth(), this.context) * 0.9f;
                this.resources.getDisplayMetrics();
                if (convertPixelsToDp > this.keypadWidthSetting) {
                    convertPixelsToDp = this.keypadWidthSetting;
                }
                this.keypadWidthPx = (int) Utils.convertDpToPixel(convertPixelsToDp, this.context);
            }
            show();
            this.dismissing = false;
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("mTK_errorMessage", IntegrityChecker.decode("") + result);
        this.actionListener.cancel(intent);
        Toast.makeText(this.context, StringDecoder.decode("") + result, 1).show();
    }

    /**
     * Stores one key. Codes 0 and up, which serve as key indexes, and -4 (space) are encrypted and
     * appended. Any other negative code skips storage but still reaches the shift reset and
     * returns true, so onKey reports input(0) for it. Returns false when the length limit is
     * reached or encryption fails.
     */
    private boolean handleCharKey(KeyButtonView keyInput) {
        int keyCode = keyInput.keyCode;
        if (keyCode >= 0 || keyCode == -4) {
            // At the limit, e.g. 16 of 16, the key is dropped. A toast appears only if
            // maxLengthMessage is non-empty; an existing toast is reused, and its y offset is
            // minus a tenth of the display width, e.g. -108 on a 1080 px display.
            if (this.settings.maxLength <= this.settings.inputLength) {
                if (this.settings.maxLengthMessage == null) {
                    return false;
                }
                if (this.settings.maxLengthMessage.length() == 0) {
                    return false;
                }
                if (this.toast != null) {
                    this.toast.setText(this.settings.maxLengthMessage);
                } else {
                    this.toast = Toast.makeText(this.context, this.settings.maxLengthMessage, 1);
                }
                this.toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0 - (this.keypad.displaySize.x / 10));
                this.toast.show();
                return false;
            }
            // Block layout: [keypad type + 1, key index + 1, 14 random bytes]
            byte[] block = new byte[16];
            // For types 4 to 9 and indexes from 0 neither byte is zero; type 5, key 3 gives 6, 4.
            block[0] = (byte) (this.keypad.keypadType + 1);
            block[1] = (byte) (keyCode + 1);
            if (this.sameKeyEncrypt) {
                RandomSource randomSource = RandomSource.getInstance();
                byte[] salt = new byte[14];
                randomSource.nextBytes(salt);
                System.arraycopy(salt, 0, block, 2, 14);
            }
            // Space ignores the current layout and always stores 6, 37, which renderCipherImages
            // reads back as type 5, index 36.
            if (keyInput.keyCode == -4) {
                block[0] = 6;
                block[1] = 37;
            }
            try {
                byte[] encrypted = this.cipher.encryptData(block, 16);
                // Blocks are appended in key order, so 32 bytes for two keys grow to 48.
                // inputLength rises only after the copy succeeds.
                if (this.settings.inputLength > 0) {
                    byte[] joined = new byte[(this.settings.inputLength + 1) * 16];
                    System.arraycopy(this.settings.cipherData, 0, joined, 0, this.settings.cipherData.length);
                    System.arraycopy(encrypted, 0, joined, this.settings.cipherData.length, encrypted.length);
                    this.settings.cipherData = joined;
                } else {
                    this.settings.cipherData = encrypted;
                }
                this.settings.inputLength++;
            } catch (Exception e) {
                // An encryption failure ends the session through finishWithResult with the
                // exception message, and cipherData and inputLength stay as they were.
                finishWithResult(e.getMessage());
                Logger2.logDebug(StringDecoder.decode(""), e.getStackTrace().toString());
                return false;
            }
            onKeyEvent(keyInput);
            // One random printable character per stored key is appended to dummyText. The host
            // receives dummyText as mTK_dummyData, and deleteLastChar and putResultExtras test it
            // for emptiness.
            char dummyChar = randomKeyChar(keyInput.keyCode);
            KeypadState keypadState = this.settings;
            keypadState.dummyText = JsonParams.appendChar(new StringBuilder(), keypadState.dummyText, dummyChar);
            // inputTypes 0, 2, 3 and 4 show images; inputType 1 shows blank text views.
            if (this.settings.inputType == 0 || this.settings.inputType == 2 || this.settings.inputType == 3 || this.settings.inputType == 4) {
                addImageKey(keyInput);
            } else {
                addTextKey(keyInput);
            }
        }
        // One-shot shift: return to the unshifted layout after a key press
        if (this.settings.useShiftOption && !this.toggled) {
            // Only layouts 6 and 8 fall back, to 5 and 7; any other layout returns true unchanged.
            int currentType = this.keypad.keypadType;
            int nextType;
            if (currentType == 6) {
                nextType = 5;
            } else {
                if (currentType != 8) {
                    return true;
                }
                nextType = 7;
            }
            showKeypadType(nextType);
        }
        return true;
    }

    /**
     * Decodes two hex digits per byte, high digit first: "0aFF" gives 0x0A and 0xFF (-1 as a
     * byte). The length must be even, because with an odd length the read of the last pair goes
     * past the end and throws.
     */
    public byte[] toByteArray(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }
}
