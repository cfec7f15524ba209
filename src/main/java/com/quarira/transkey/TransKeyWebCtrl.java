/*
 * A deprecated on-screen keypad controller that reads its whole configuration from an Intent,
 * hosts a KeypadView inside a caller-supplied FrameLayout and receives key presses through the
 * IKeypadActionListener callbacks. Each accepted character is packed into a 16-byte block,
 * encrypted by TransKeyCipher and appended to settings.cipherBytes, while one random printable
 * character is appended to settings.inputText so its length tracks the input. init must run before
 * showKeypad or any getter, because it creates settings and cipher. When input ends,
 * putCipherExtras fills a result Intent with hex cipher data, keyed digests, padded forms and
 * optional RSA-wrapped key material and hands it to the ITransKeyActionListener. A RelativeLayout
 * overlay shows an enlarged key preview drawn by drawKeyButton.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.crypto.SecurityProvider;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.ui.TransKeyAlertDialog;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

@Deprecated
public class TransKeyWebCtrl implements IKeypadActionListener {
    private static final String TAG = "TransKeyCtrl";
    /**
     * Drawable resource name that preloadKeyResources looks up for positions it shows masked
     * instead of decrypting.
     */
    static String inputPasswordTag = "transkey_input_password";
    static String cursorTag = "transkey_cursor";
    /**
     * Five name prefixes; preloadKeyResources uses indices 0 to 3 to build drawable names for
     * lowercase, uppercase, digit and other keys.
     */
    static String[] keyLabelPrefixes = {SecurityProvider.decode(""), CipherBase.decode((Object) ""), SecurityProvider.decode(""), CipherBase.decode((Object) ""), SecurityProvider.decode("")};
    /**
     * Static, so it is shared by every instance. When true, the done key (-5) clears the input
     * instead of finishing, and reaching exactly maxLength finishes automatically.
     */
    protected static boolean autoClose = false;
    /**
     * Top of the visible window frame, sampled once by measureWindowTop and subtracted from
     * preview Y coordinates in drawKeyButton.
     */
    int keypadTopOffset;
    /**
     * Last keypad type shown; showKeypad_changeOrientation shows this type again.
     */
    int requestedKeypadType;
    ITransKeyLengthListener lengthListener;
    int hideTimerDelay;
    ITransKeyActionListener actionListener;
    ITransKeyCallbackListener callbackListener;
    ITransKeyActionListenerEx transKeyListenerEx;
    /**
     * Slide animations run only when this is true and animationSuppressed is false.
     */
    boolean animationsEnabled;
    /**
     * Guard that makes measureWindowTop sample the window frame only once per instance.
     */
    boolean windowMeasured;
    String naviPrefix;
    String naviText;
    /**
     * When true, showKeypadOfType rearranges the existing KeypadView instead of building a new
     * one. The -1 key sets it, and every show resets it to false.
     */
    boolean keypadInitialized;
    int pendingCount;
    boolean interactive;
    Window hostWindow;
    Toast toast;
    RelativeLayout keypadContainer;
    /**
     * With useShiftOption, true keeps the shifted keypad (6 or 8) after each character; false
     * makes processKeyInput drop back to 5 or 7 after one character.
     */
    boolean shiftToggled;
    /**
     * Copied from KeypadView after each show and used to scale every preview size in
     * drawKeyButton.
     */
    float scaleRate;
    boolean secureWindow;
    boolean reArrangeKeypad;
    /**
     * When true, slide animations are skipped and notifyDone and notifyCancel leave keypadFrame
     * visible.
     */
    boolean animationSuppressed;
    boolean showingAlert;
    String customTitle;
    boolean isHidden;
    boolean useCustomMaxAlert;
    boolean useCustomMinAlert;
    private final String logTag = getClass().getSimpleName();
    /**
     * Five entries, always written together by setKeypadEnabledFlags.
     */
    private boolean keypadEnabledFlags[];
    private float scaledDensity;
    private KeypadView keypadView;
    private KeypadSettings settings;
    private KeypadView keypadViews[];
    private TransKeyCipher cipher;
    private Drawable defaultKeyBackground;
    private Drawable keyBackground;
    private Drawable specialKeyBackground;
    private Drawable numpadBackground;
    /**
     * Incremented on each accepted character and on each autoClose clear, decremented by BackSpace
     * and set by showKeypad(type, main). The delete path inside onKey leaves it unchanged.
     */
    private int currentIdx;
    private Handler handler;
    private LinearLayout.LayoutParams keypadLayoutParams;
    private SoundPool soundPool;
    private int clickSoundId;
    private boolean ignoreInput;
    /**
     * Set by setHeightOnKeypress and returned by getKeypadTopOffset. A non-zero value is added to
     * preview Y positions and, on keypad type 4, suppresses the preview entirely.
     */
    private int heightOnKeypress;
    private float keypadScale;
    private boolean autoRepeat;
    private FrameLayout keypadFrame;
    private int pendingKeyType;
    private Context context;
    Resources resources;
    private final String placeholderTag = "";

    /**
     * The context must be an Activity, because its window is taken by a cast; any other Context
     * throws ClassCastException here. scaledDensity is captured so loadSettingsFromIntent can turn
     * margin extras into pixels. settings and cipher are left null until init runs.
     */
    @Deprecated
    public TransKeyWebCtrl(Context context) {
        keypadViews = new KeypadView[5];
        handler = new Handler();
        keypadEnabledFlags = new boolean[5];
        currentIdx = 0;
        keypadTopOffset = 0;
        windowMeasured = false;
        naviPrefix = "";
        naviText = "";
        hideTimerDelay = 2;
        keypadInitialized = false;
        pendingCount = 0;
        interactive = true;
        hostWindow = null;
        autoRepeat = true;
        toast = null;
        keypadContainer = null;
        shiftToggled = false;
        scaleRate = 0.0F;
        secureWindow = false;
        animationsEnabled = false;
        reArrangeKeypad = true;
        animationSuppressed = false;
        showingAlert = false;
        customTitle = "";
        isHidden = false;
        useCustomMaxAlert = false;
        useCustomMinAlert = false;
        ignoreInput = false;
        keypadScale = 0.0F;
        heightOnKeypress = 0;
        pendingKeyType = 0;
        this.context = context;
        resources = context.getResources();
        hostWindow = ((Activity) this.context).getWindow();
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Replaces settings with a new KeypadSettings and cipher with a new TransKeyCipher on every
     * call, so anything typed earlier is discarded. Each option is read with a default, and
     * out-of-range values are clamped before the keypad is shown.
     */
    private void loadSettingsFromIntent(Intent intent) {
        settings = new KeypadSettings();
        if (keypadContainer != null)
            keypadContainer.setBackground(null);
        // The algorithm name comes straight from the intent extra and is null when the extra is
        // absent.
        cipher = new TransKeyCipher(intent.getStringExtra("mTK_cryptAlgorithm"));
        cipher.setSecureKeyWithPBKDF(intent.getByteArrayExtra("mTK_secureKey"), intent.getByteArrayExtra(""), intent.getByteArrayExtra(""), intent.getIntExtra("mTK_Pbkdf_initalVector", 0));
        settings.soundKeypadType = intent.getIntExtra("mTK_keypadType", 5);
        settings.inputType = intent.getIntExtra("mTK_inputType", 0);
        settings.maxLength = intent.getIntExtra("mTK_maxLength", 16);
        settings.minLength = intent.getIntExtra("mTK_minLength", 0);
        settings.label = intent.getStringExtra("mTK_label");
        settings.disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        settings.disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
        settings.disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        settings.sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        settings.showCursor = intent.getBooleanExtra("mTK_showCursor", false);
        settings.useAutoFocusing = intent.getBooleanExtra("mTK_use_auto_focusing", false);
        settings.useCustomCursor = intent.getBooleanExtra("mTK_use_custom_cursor", false);
        settings.qwertyButtonMargin = intent.getFloatExtra("mTK_qwerty_button_margin", 1.0F);
        settings.numberButtonMargin = intent.getFloatExtra("mTK_number_button_margin", 1.0F);
        settings.randomNumpad = intent.getBooleanExtra("mTK_random_numpad", false);
        hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
        useCustomMaxAlert = intent.getBooleanExtra("mTK_use_custom_max_alert", false);
        useCustomMinAlert = intent.getBooleanExtra("mTK_use_custom_min_alert", false);
        setKeypadEnabledFlags(true);
        // Clamp lengths and type: a maxLength of zero or less becomes 16 (for example -3 gives
        // 16), a negative minLength becomes 0, and any inputType outside 0 to 4 becomes 0.
        if (settings.maxLength <= 0)
            settings.maxLength = 16;
        if (settings.minLength < 0)
            settings.minLength = 0;
        if (settings.inputType != 0 && settings.inputType != 1
                && settings.inputType != 2 && settings.inputType != 3
                && settings.inputType != 4)
            settings.inputType = 0;
        if (settings.label == null)
            settings.label = "";
        settings.emptyKeyMode = intent.getIntExtra("", 0);
        // emptyKeyMode can only end up 0 or 1; any other value, such as 7, is treated as 0.
        if (settings.emptyKeyMode != 1)
            settings.emptyKeyMode = 0;
        settings.hint = intent.getStringExtra("mTK_setHint");
        // The hint size extra may be stored under any type, so it is read as a raw Object and
        // converted by TransKeyUtils.toStringSize.
        settings.hintTextSize = TransKeyUtils.toStringSize(intent.getExtras().get("mTK_setHintTextSize"));
        settings.maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        settings.minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        settings.keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        settings.keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        settings.keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
        // Margin extras are multiplied by scaledDensity and truncated to whole pixels; for example
        // 10 at a scaledDensity of 2.0 gives 20, and 7 at 1.5 gives 10.
        settings.keypadMargin = (int) ((float) settings.keypadMargin * this.scaledDensity);
        settings.keypadTopMargin = (int) ((float) settings.keypadTopMargin * this.scaledDensity);
        settings.keypadHighestTopMargin = (int) ((float) settings.keypadHighestTopMargin * this.scaledDensity);
        settings.editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        // Values outside 30 to 100 reset to 30, not to the extra's default of 40; both 120 and 25
        // become 30.
        if (settings.editCharReduceRate < 30 || settings.editCharReduceRate > 100)
            settings.editCharReduceRate = 30;
        settings.playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        settings.leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0);
        settings.useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        settings.buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
        settings.supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        settings.emptyKeyFlag = intent.getBooleanExtra("", false);
        settings.language = intent.getIntExtra("mTK_Language", 0);
        settings.useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
        settings.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        settings.useKeypadAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);
        settings.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
        settings.numpadUseCancelBtn = intent.getBooleanExtra("mTK_NumpadUseCancelBtn", false);
        settings.alertDialogTitle = intent.getStringExtra("mTK_alertdialog_title");
        settings.disableButtonEffect = intent.getBooleanExtra("mTK_DisableButtonEffect", false);
        String paddingType = intent.getStringExtra("mTK_rsa_padding_type");
        // With no padding extra the RSA padding type is "pkcs1"; encryptWithRsa compares it to
        // pick the cipher transformation.
        settings.rsaPaddingType = paddingType == null ? "pkcs1" : paddingType;
        // The key arrives URL-encoded; after decoding it is still Base64 text, which
        // encryptWithRsa decodes into X.509 bytes.
        settings.rsaPublicKey = TransKeyUtils.getURLDecodedString(intent.getStringExtra("mTK_rsa_public_key"));
        settings.qwertyHeight = intent.getFloatExtra("mTK_qwerty_height", 0.0F);
        settings.numberHeight = intent.getFloatExtra("mTK_number_height", 0.0F);
        settings.qwertyHorizontalHeight = intent.getFloatExtra("mTK_qwerty_horizontal_height", 0.0F);
        settings.numberHorizontalHeight = intent.getFloatExtra("mTK_number_horizontal_height", 0.0F);
        settings.useCustomDummy = intent.getBooleanExtra("mTK_use_custom_dummy", false);
        settings.disableDragEffect = intent.getBooleanExtra("mTK_disable_drag_effect", false);
        settings.useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        settings.dummyString = intent.getStringExtra("mTK_use_dummy_string");
        settings.keypadUseVibration = intent.getBooleanExtra("mTK_keypad_use_vibration", false);
        settings.vibrationAmplitude = intent.getIntExtra("mTK_keypad_vibration_amplitude", -1);
        settings.vibrationMilliseconds = intent.getIntExtra("mTK_keypad_vibration_milliseconds", 50);
        // Hide any existing keypad so nothing is visible until showKeypad runs with the new
        // settings.
        if (keypadView != null)
            keypadView.setVisibility(View.INVISIBLE);
        if (keypadFrame != null)
            keypadFrame.setVisibility(View.INVISIBLE);
        // The sound pool is created only when button sounds are on; playKeySound checks the same
        // flag before touching it.
        if (settings.playResButtonSound)
            loadSoundEffect(context);
    }

    /**
     * Entry point that must run first: it stores the frame that hosts the keypad and the container
     * that holds the preview buttons, then loads settings. With preventCapture the window gets
     * FLAG_SECURE, which blocks screenshots and non-secure displays; the flag is only ever added
     * here, never cleared.
     */
    @Deprecated
    public void init(Intent intent, FrameLayout frameLayout, RelativeLayout relativeLayout) {
        keypadFrame = frameLayout;
        keypadContainer = relativeLayout;

        loadSettingsFromIntent(intent);

        if (settings.preventCapture) {
            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            Logger2.logInfo(TAG, SecurityProvider.decode(""));
        } else {
            Logger2.logInfo(TAG, CipherBase.decode((Object) ""));
        }
    }

    /**
     * Dispatches on key codes: -8 deletes, -9 is ignored, -6 toggles shift, -5 finishes, -10
     * cancels, -1 switches keypad, -2 opens the symbol keypad (9), -3 leaves it, and every other
     * code, space (-4) included, is character input. Paths that do not return early share the tail
     * below that plays the sound, vibrates, refreshes the navi button and may auto-finish; -9, -5,
     * -10 and a disabled space return before it.
     */
    @Override
    public void onKey(KeyButtonView tkKey) {
        if (tkKey.keyCode == -8) {
            // Listeners get input(1) and the new length, but currentIdx is not decremented here,
            // unlike in BackSpace.
            deleteLastChar();
            if (transKeyListenerEx != null)
                transKeyListenerEx.input(0x1);
            if (lengthListener != null)
                lengthListener.onLengthChanged(settings.inputLength);
        } else if (tkKey.keyCode == -9) {
            return;
        } else if (tkKey.keyCode == -6) {
            toggleKeypadType();
        } else if (tkKey.keyCode == -5) {
            // With autoClose the done key wipes the typed data instead of finishing: the toast is
            // cancelled, input is cleared, currentIdx grows and the ex listener gets input(2).
            if (autoClose) {
                if (toast != null)
                    toast.cancel();
                ClearAllData();
                updateInputState();
                if (transKeyListenerEx != null) {
                    currentIdx++;
                    transKeyListenerEx.input(0x2);
                }
                if (lengthListener != null)
                    lengthListener.onLengthChanged(settings.inputLength);
            } else {
                // A minLength of 0 disables this check. For example, with minLength 4 and
                // inputLength 2 the alert or callback fires and the keypad stays open.
                if (settings.minLength > 0 && settings.inputLength < settings.minLength) {
                    if (!useCustomMinAlert) {
                        showMinLengthAlert();
                    } else {
                        if (callbackListener != null)
                            callbackListener.minTextSizeCallback();
                    }
                } else {
                    animateSlideIn(keypadFrame);
                    notifyDone(null);
                }
            }
            playKeySound(tkKey);
            return;
        } else if (tkKey.keyCode == -10) {
            notifyCancel(null);
            return;
        } else if (tkKey.keyCode == -1) {
            // Setting this makes showKeypadOfType reuse the current view and call reArrangeKey
            // instead of rebuilding it.
            keypadInitialized = true;
            if (!settings.sequentialKey) {
                showKeypadOfType(keypadView.keyPadType);
            } else {
                // With sequentialKey, keypads 5 and 6 switch to 7, and 7 and 8 switch to 5. Any
                // other type shows nothing new.
                switch (keypadView.keyPadType) {
                case 5:
                case 6:
                    showKeypadOfType(7);
                    break;
                case 7:
                case 8:
                    showKeypadOfType(5);
                    break;
                default:
                    break;
                }
            }
        } else if (tkKey.keyCode == -2) {
            // The current type is remembered so -3 can return to it; pressing -2 while already on
            // keypad 9 does nothing.
            if (!settings.disableSymbol) {
                int currentType = keypadView.keyPadType;
                if (currentType != 9) {
                    settings.keypadTypeBeforeSymbol = currentType;
                    showKeypadOfType(9);
                }
            } else {
                // With symbols disabled an alert is shown instead. A non-empty custom message
                // replaces the default, and the button text is chosen by language 0 or 2, with
                // other languages keeping the first default.
                String message = CipherBase.decode((Object) "");
                if (settings.disableSymbolMessage != null && settings.disableSymbolMessage.length() > 0)
                    message = settings.disableSymbolMessage;
                String buttonText = SecurityProvider.decode("");
                switch (settings.language) {
                case 0:
                    buttonText = SecurityProvider.decode("");
                    break;
                case 2:
                    buttonText = CipherBase.decode((Object) "");
                    break;
                }
                // With a custom title the message becomes the dialog body; otherwise the message
                // itself is used as the title.
                if (customTitle.length() > 0) {
                    new TransKeyAlertDialog(context).setTitle(customTitle).setMessage(message).setPositiveButton(buttonText, (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
                } else {
                    new TransKeyAlertDialog(context).setTitle(message).setPositiveButton(buttonText, (dialog, which) -> {
                        dialog.dismiss();
                    }).show();
                }
            }
        } else if (tkKey.keyCode == -3) {
            // 0 means no type was recorded before the symbol keypad opened, so it falls back to
            // keypad 5.
            if (settings.keypadTypeBeforeSymbol == 0)
                settings.keypadTypeBeforeSymbol = 5;
            showKeypadOfType(settings.keypadTypeBeforeSymbol);
        } else {
            // A disabled space is dropped entirely, with no sound, vibration or state refresh.
            if (settings.disableSpace && tkKey.keyCode == -4)
                return;
            // Only a true result counts as accepted input; the ex listener then gets input(0) and
            // currentIdx grows by one.
            if (processKeyInput(tkKey)) {
                if (transKeyListenerEx != null) {
                    currentIdx++;
                    transKeyListenerEx.input(0x0);
                }
                if (lengthListener != null)
                    lengthListener.onLengthChanged(settings.inputLength);
            }
        }
        playKeySound(tkKey);
        vibrateIfEnabled();
        updateInputState();

        // processKeyInput refuses characters beyond maxLength, so equality is the point where
        // input is full. With maxLength 6, the sixth accepted character closes the keypad.
        if (autoClose && settings.maxLength == settings.inputLength) {
            animateSlideIn(keypadFrame);
            notifyDone(null);
        }
    }

    /**
     * Returns true when the key was handled and false when it was refused because input is full or
     * encryption failed. Negative codes other than space pass straight through as true without
     * touching the buffers. For accepted keys it appends one encrypted block to cipherBytes and
     * one random character to inputText, keeping both lengths equal to inputLength.
     */
    private boolean processKeyInput(KeyButtonView tkKey) {
        Logger2.logDebug(logTag, new StringBuilder().insert(0, SecurityProvider.decode("")).append(tkKey.keyCode).toString());
        Logger2.logDebug(logTag, new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(settings.maxLength).append(SecurityProvider.decode("")).append(settings.inputLength).toString());

        if (tkKey.keyCode < 0 && tkKey.keyCode != -4)
            return true;

        // The preview overlay is hidden before the length check, so a refused key also clears it.
        hideAllKeyButtons();
        // Input is full. The toast or custom callback runs only when maxLengthMessage is
        // non-empty; a null or empty message refuses the key silently, and in that case even
        // useCustomMaxAlert sends no callback.
        if (settings.maxLength <= settings.inputLength) {
            String message = settings.maxLengthMessage;
            if (message == null)
                return false;
            if (message.length() == 0)
                return false;
            if (!useCustomMaxAlert) {
                if (toast != null) {
                    toast.setText(settings.maxLengthMessage);
                } else {
                    toast = Toast.makeText(context, settings.maxLengthMessage, Toast.LENGTH_LONG);
                }
                // The toast is raised by a tenth of the keypad height; a 600-pixel keypad gives a
                // Y offset of -60.
                int yOffset = 0 - keypadView.layoutInfo.keypadHeight / 10;
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yOffset);
                toast.show();
            } else {
                if (callbackListener != null)
                    callbackListener.maxTextSizeCallback();
            }
            return false;
        } else {
            // block layout: keypad type + 1, key index + 1, then optional random salt
            byte[] encodedKey = new byte[16];
            // Byte 0 holds keypad type plus one and byte 1 holds key code plus one, so type 5 and
            // key 12 give 6 and 13. Both are non-zero for non-negative values, which keeps them
            // apart from the 0,0 padding blocks built in putCipherExtras. preloadKeyResources
            // subtracts one from each to reverse this.
            encodedKey[0] = (byte) (keypadView.keyPadType + 1);
            encodedKey[1] = (byte) (tkKey.keyCode + 1);
            // With sameKeyEncrypt the remaining 14 bytes are random, so the same key gives a
            // different plaintext block each time. Without it they stay zero and the same key on
            // the same keypad gives an identical block.
            if (settings.sameKeyEncrypt) {
                RandomSource rs = RandomSource.getInstance();
                byte[] salt = new byte[14];
                rs.nextBytes(salt);
                System.arraycopy(salt, 0, encodedKey, 2, 14);
            }
            // Space gets the fixed bytes 6 and 37 whatever keypad is showing; the salt written
            // above is kept.
            if (tkKey.keyCode == -4) {
                encodedKey[0] = (byte) 6;
                encodedKey[1] = (byte) 37;
            }

            try {
                // The joined buffer is sized at 16 bytes per stored character, so each encrypted
                // block is assumed to be exactly 16 bytes; with 3 characters stored the fourth
                // produces a 64-byte array.
                byte[] encrypted = this.cipher.encryptData(encodedKey, 16);

                if (settings.inputLength > 0) {
                    byte[] joined = new byte[16 * (settings.inputLength + 1)];
                    System.arraycopy(settings.cipherBytes, 0, joined, 0, settings.cipherBytes.length);
                    System.arraycopy(encrypted, 0, joined, settings.cipherBytes.length, encrypted.length);
                    settings.cipherBytes = joined;
                } else {
                    settings.cipherBytes = encrypted;
                }
                settings.inputLength++;
            } catch (Exception e) {
                // When encryption fails the keypad is closed through notifyDone with the exception
                // message, which adds the error extras to the result; inputLength and the buffers
                // stay as they were.
                notifyDone(e.getMessage());

                Logger2.logDebug(CipherBase.decode((Object) ""), e.getStackTrace().toString());
                return false;
            }
            logKeyEvent(tkKey);

            // The random printable character (33 to 125) grows inputText by one, so its length
            // tracks inputLength without holding the real key.
            String tmpKey = new String(new char[]{
                    randomPrintableChar(tkKey.keyCode)
            });
            settings.inputText += tmpKey;

            // Input types 0, 2, 3 and 4 record the key's label in naviText; type 1 only logs and
            // hides the preview.
            if (settings.inputType == 0 || settings.inputType == 2
                    || settings.inputType == 4 || settings.inputType == 3) {
                updateNaviText(tkKey);
            } else {
                logKeyDone(tkKey);
            }
            // One-shot shift: unless shift was latched by a second press, keypads 6 and 8 fall
            // back to 5 and 7 after one character.
            if (settings.useShiftOption) {
                if (!shiftToggled) {
                    int currentType = keypadView.keyPadType;
                    if (currentType == 6) {
                        showKeypadOfType(5);
                    } else if (currentType == 8) {
                        showKeypadOfType(7);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Requires init first, since settings is dereferenced.
     */
    public void setOption(String hint, String maxLengthMessage) {
        settings.hint = hint;
        settings.maxLengthMessage = maxLengthMessage;
        updateInputState();
    }

    /**
     * Does nothing until a keypad view exists. The frame is hidden unless animationSuppressed, and
     * the result is built only when an action listener is set. The error extras are added only for
     * a non-empty message, and the cipher extras are always included.
     */
    private void notifyDone(String err) {
        if (keypadView == null)
            return;
        Logger2.logDebug(TAG, new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(keypadView.keyPadType).append(SecurityProvider.decode("")).append(keypadView).toString());

        animateSlideIn(keypadFrame);
        if (!animationSuppressed)
            keypadFrame.setVisibility(View.GONE);

        if (actionListener != null) {
            Intent resultIntent = new Intent();
            if ((err != null) && (err.length() > 0)) {
                resultIntent.putExtra("mTK_error", 0);
                resultIntent.putExtra("mTK_errorMessage", err);
            }
            putCipherExtras(resultIntent);
            actionListener.done(resultIntent);
        }
    }

    /**
     * Mirrors notifyDone but calls the listener's cancel, so a cancelled result still carries
     * whatever was typed.
     */
    private void notifyCancel(String err) {
        if (keypadView == null)
            return;
        Logger2.logDebug("TransKeyCtrl", new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(keypadView.keyPadType).append(SecurityProvider.decode("")).append(keypadView).toString());

        animateSlideIn(keypadFrame);
        if (!animationSuppressed)
            keypadFrame.setVisibility(View.GONE);
        if (actionListener != null) {
            Intent resultIntent = new Intent();
            if ((err != null) && (err.length() > 0)) {
                resultIntent.putExtra("mTK_error", 0);
                resultIntent.putExtra("mTK_errorMessage", err);
            }
            putCipherExtras(resultIntent);
            actionListener.cancel(resultIntent);
        }
    }

    /**
     * Acts only when the keypad is currently shown, and keeps the typed input, unlike showKeypad
     * which clears it. A secure key is generated first if the cipher holds none.
     */
    public void showKeypad_changeOrientation() {
        setKeypadEnabledFlags(true);
        if (isShown()) {
            byte[] tmpBytes = cipher.getSecureKey();
            if ((tmpBytes == null) || (tmpBytes.length == 0))
                cipher.generateSecureKey();
            if (keypadFrame != null)
                keypadFrame.setVisibility(View.VISIBLE);
            showKeypadOfType(requestedKeypadType);
            updateInputState();
        }
    }

    /**
     * Resets shift, finishes or cancels through the listener, then turns rearranging back on for
     * the next show.
     */
    public void finishTransKey(boolean completed) {
        shiftToggled = false;
        updateInputState();
        if (completed) {
            notifyDone(null);
        } else {
            notifyCancel(null);
        }
        TransKeyUtils.setReArrangeKeypad(context, true);
    }

    /**
     * Makes sure a secure key exists, starts the entry animation, makes frame and view visible,
     * clears any previous input and builds the requested keypad.
     */
    public void showKeypad(int keypadType) {
        requestedKeypadType = keypadType;
        byte[] tmpBytes = cipher.getSecureKey();
        if ((tmpBytes == null) || (tmpBytes.length == 0))
            cipher.generateSecureKey();
        animateSlideOut(keypadFrame);
        if (keypadFrame != null)
            keypadFrame.setVisibility(View.VISIBLE);
        if (keypadView != null)
            keypadView.setVisibility(View.VISIBLE);
        ClearAllData();
        showKeypadOfType(keypadType);
        updateInputState();
    }

    /**
     * Translates the view from its place down by its own full height over 300 ms; notifyDone and
     * notifyCancel run it when the keypad closes.
     */
    private void animateSlideIn(ViewGroup viewGroup) {
        if ((animationsEnabled) && (!animationSuppressed)) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 1.0F);
            anim.setDuration(300L);
            animationSet.addAnimation(anim);
            viewGroup.startAnimation(animationSet);
        }
    }

    /**
     * Every show is gated by LicenseChecker: a negative result shows a toast with the code and
     * returns without changing any state. Otherwise it records the type, loads the preview
     * drawables and either builds a fresh KeypadView (recycling the old one) or rearranges the
     * existing one. The frame is emptied and given that view, and keypadInitialized goes back to
     * false so the next show rebuilds unless the -1 key sets it again.
     */
    private void showKeypadOfType(int keypadType) {
        LicenseChecker checker = new LicenseChecker(context.getApplicationContext(), settings.licenseKey);
        int isAvailable = checker.checkAllFeatures();
        if (isAvailable < 0) {
            Toast.makeText(context, new StringBuilder().insert(0, SecurityProvider.decode("")).append(isAvailable).toString(), Toast.LENGTH_LONG).show();
            return;
        }

        requestedKeypadType = keypadType;
        settings.soundKeypadType = keypadType;
        loadKeyImages();

        if (keypadView != null)
            keypadView.setVisibility(View.INVISIBLE);

        TransKeyUtils.setReArrangeKeypad(context, reArrangeKeypad);
        if (!keypadInitialized) {
            recycleView(keypadView);
            // The constructor always receives false here, since this branch runs only when
            // keypadInitialized is false.
            keypadView = new KeypadView(context, settings, keypadInitialized, null);
            keypadView.setKeypadActionListener(this);
        } else {
            if (keypadView != null)
                keypadView.reArrangeKey();
        }
        // Read after the view is built or rearranged so preview sizes match the current layout.
        scaleRate = keypadView.getScaleRate();
        keypadFrame.removeAllViews();
        keypadFrame.addView(keypadView);
        keypadInitialized = false;
        keypadView.setVisibility(View.VISIBLE);
        Logger2.logDebug("TransKeyCtrl", new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(keypadType).append(SecurityProvider.decode("")).append(keypadView).toString());
    }

    /**
     * Same sequence as showKeypad(int), but currentIdx is also set to the given value.
     */
    public void showKeypad(int type, int main) {
        if (keypadView != null && keypadView.keyPadType == 4)
            Logger2.logDebug("TransKeyCtrl", new StringBuilder().insert(0, SecurityProvider.decode("")).append(keypadView).toString());
        else
            Logger2.logDebug("TransKeyCtrl", new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(keypadView).toString());

        requestedKeypadType = type;
        currentIdx = main;
        byte[] tmpBytes = cipher.getSecureKey();
        if ((tmpBytes == null) || (tmpBytes.length == 0))
            cipher.generateSecureKey();
        animateSlideOut(keypadFrame);
        if (keypadFrame != null)
            keypadFrame.setVisibility(View.VISIBLE);
        if (keypadView != null)
            keypadView.setVisibility(View.VISIBLE);
        ClearAllData();
        showKeypadOfType(type);
        updateInputState();
    }

    /**
     * Does nothing when inputText is empty. Otherwise it drops the last 16-byte block, so 3 stored
     * characters keep 32 bytes and a single character leaves cipherBytes null, then shortens
     * inputText by one so both lengths stay equal.
     */
    private void deleteLastChar() {
        if (settings.inputText.length() > 0) {
            try {
                if (settings.inputLength > 1) {
                    byte[] shortened = new byte[(settings.inputLength - 1) * 16];
                    System.arraycopy(settings.cipherBytes, 0, shortened, 0, (settings.inputLength - 1) * 16);
                    settings.cipherBytes = shortened;
                    settings.inputLength--;
                } else {
                    settings.cipherBytes = null;
                    settings.inputLength = 0;
                }
            } catch (Exception e) {
                notifyDone(e.getMessage());
                Logger2.logDebug(CipherBase.decode((Object) ""), e.getStackTrace().toString());
                return;
            }
            settings.inputText = settings.inputText.substring(0, settings.inputText.length() - 1);
        }
    }

    /**
     * Translates the view from one full height below its place up into position over 300 ms; the
     * show methods run it when the keypad opens.
     */
    private void animateSlideOut(ViewGroup viewGroup) {
        if ((animationsEnabled) && (!animationSuppressed)) {
            AnimationSet animationSet = new AnimationSet(true);
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F);
            anim.setDuration(300L);
            animationSet.addAnimation(anim);
            viewGroup.startAnimation(animationSet);
        }
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx tKeyListenerEx) {
        transKeyListenerEx = tKeyListenerEx;
    }

    /**
     * Requires init first, since cipher is created there.
     */
    public void setSecureKey(byte[] secureKey) {
        cipher.setSecureKey(secureKey);
    }

    public byte[] getSecureKey() {
        return cipher.getSecureKey();
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener transKeyCallbackListener) {
        callbackListener = transKeyCallbackListener;
    }

    public void setTransKeyListener(ITransKeyActionListener tKeyListener) {
        actionListener = tKeyListener;
    }

    /**
     * Refreshes the navi button only while input is below maxLength; once full it returns without
     * touching it.
     */
    private void updateInputState() {
        if (settings.maxLength <= settings.inputLength)
            return;
        updateNaviButtonClickable();
    }

    public void setTransKeyListenerLength(ITransKeyLengthListener transKeyListenerLength) {
        this.lengthListener = transKeyListenerLength;
    }

    /**
     * Rebuilds a drawable name per stored character by decrypting blocks and reversing the byte
     * layout from processKeyInput: keypad type is byte 0 minus one and key index is byte 1 minus
     * one. Input type 0 decrypts every position, while types 1 to 4 decrypt only the last one and
     * look up the masked drawable for the rest. naviText ends up holding the name for the last
     * position handled.
     */
    private void preloadKeyResources() {
        byte[] tmpBytes = new byte[16];
        if (settings.inputLength > 0) {
            for (int i = 0; i < settings.inputLength; i++)
                if (!((settings.inputType == 2 || settings.inputType == 3
                        || settings.inputType == 4 || settings.inputType == 1)
                        && (i != settings.inputLength - 1))) {
                    System.arraycopy(settings.cipherBytes, i * 16, tmpBytes, 0, 16);
                    byte[] decrypted = cipher.decryptData(tmpBytes, 16);
                    int keypadType = decrypted[0] - 1;
                    int keyIndex = decrypted[1] - 1;
                    int encodedKey = 0;
                    // The per-type key table from TransKeyActivity maps the index to an encoded
                    // value; unknown keypad types give 0.
                    switch (keypadType) {
                    case 4:
                        encodedKey = TransKeyActivity.keysType4[keyIndex];
                        break;
                    case 5:
                        encodedKey = TransKeyActivity.keysType5[keyIndex];
                        break;
                    case 6:
                        encodedKey = TransKeyActivity.keysType6[keyIndex];
                        break;
                    case 7:
                        encodedKey = TransKeyActivity.keysType7[keyIndex];
                        break;
                    case 8:
                        encodedKey = TransKeyActivity.keysType8[keyIndex];
                        break;
                    case 9:
                        encodedKey = TransKeyActivity.keysType9[keyIndex];
                        break;
                    default:
                        encodedKey = 0;
                        break;
                    }
                    // Names depend on the character class: a lowercase 'c' uses prefix 0 with 2,
                    // an uppercase 'C' uses prefix 1 with 2, digits use prefix 2 with the key
                    // index, whitespace uses a fixed name, indices 10 to 20 use prefix 2, and the
                    // rest use prefix 3.
                    int keyChar = (char) CipherBase.DEC_WORD(encodedKey);
                    String keyDrawableName;
                    if (Character.isLowerCase((char) keyChar))
                        keyDrawableName = new StringBuilder().insert(0, keyLabelPrefixes[0]).append(keyChar - 97).toString();
                    else if (Character.isUpperCase((char) keyChar))
                        keyDrawableName = new StringBuilder().insert(0, keyLabelPrefixes[1]).append(keyChar - 65).toString();
                    else if (Character.isDigit((char) keyChar))
                        keyDrawableName = new StringBuilder().insert(0, keyLabelPrefixes[2]).append(keyIndex).toString();
                    else if (Character.isWhitespace((char) keyChar))
                        keyDrawableName = CipherBase.decode((Object) "");
                    else if (keyIndex >= 10 && keyIndex < 21)
                        keyDrawableName = new StringBuilder().insert(0, keyLabelPrefixes[2]).append(keyIndex).toString();
                    else {
                        // Indices of 21 or more are shifted down by 11 (byte 1 minus 12); an index
                        // of 25 becomes 14.
                        if (keyIndex >= 21)
                            keyIndex = decrypted[1] - 12;
                        keyDrawableName = new StringBuilder().insert(0, keyLabelPrefixes[3]).append(keyIndex).toString();
                    }
                    naviText = keyDrawableName;

                    int keyDrawableId = this.context.getResources().getIdentifier(keyDrawableName, SecurityProvider.decode(""), this.context.getPackageName());
                    Drawable keyDrawable = this.context.getResources().getDrawable(keyDrawableId);
                } else {
                    int keyDrawableId = this.context.getResources().getIdentifier(inputPasswordTag, SecurityProvider.decode(""), this.context.getPackageName());
                    Drawable keyDrawable = this.context.getResources().getDrawable(keyDrawableId);
                }
        }
    }

    /**
     * Measures the window top once, clears any previous preview, and draws a new one only for a
     * real key while input is below maxLength. The key's label from ITranskeyCommon doubles as the
     * drawable resource name.
     */
    @Override
    public void onDrawPopup(KeyButtonView tkKey) {
        measureWindowTop();
        hideAllKeyButtons();
        if ((tkKey != null) && (settings.maxLength > settings.inputLength)) {
            int keyCode = tkKey.keyCode;
            String keyLabel = ITranskeyCommon.getKeyLabel(keypadView.keyPadType, keyCode);
            naviText = keyLabel;
            int drawableId = resources.getIdentifier(keyLabel, SecurityProvider.decode(""), context.getPackageName());
            drawKeyButton(drawableId, tkKey);
        }
    }

    /**
     * Fills the result intent. With input present it adds: hex cipher data; the same data prefixed
     * with a DebugHasher digest over its lowercase hex keyed by the secure key; RSA formats when a
     * public key is configured; a padded variant with its own digest; the random dummy text; the
     * raw key; the length; and key-plus-data strings with and without a timestamp. With no input
     * the same main keys carry empty values and length 0, but the secure key is still included.
     */
    private void putCipherExtras(Intent intent) {
        if (settings.inputText.length() > 0) {
            String cipherData = CipherBase.asHexString(settings.cipherBytes);
            intent.putExtra("mTK_cipherData", cipherData);
            byte[] secureKey = cipher.getSecureKey();

            String cipherHashData = CipherBase.asHexString(DebugHasher.hash(cipherData.toLowerCase(), secureKey, 16));
            String cipherDataEx = new StringBuilder().insert(0, cipherHashData).append(cipherData).toString();
            intent.putExtra("mTK_cipherDataEx", cipherDataEx);
            if (settings.rsaPublicKey != null && !settings.rsaPublicKey.equals("")) {
                // RsaHelper.mode is static, so the padding type set here is shared by every user
                // of RsaHelper.
                RsaHelper.mode = settings.rsaPaddingType;
                // RSA runs before padding is appended, so these extras carry the unpadded
                // cipherDataEx.
                String rsaEncryptedData = encryptWithRsa(cipherDataEx, secureKey);
                intent.putExtra("mTK_rsa_data_format", rsaEncryptedData);
                intent.putExtra("mTK_rsa_data_format_with_timestamp",
                        new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(cipher.getEncHexTimestamp()).append(rsaEncryptedData).toString());
            }

            // pad the cipher data up to maxLength with encrypted empty blocks
            if (settings.inputLength > 0 && settings.inputLength < settings.maxLength) {
                // One padding block per unused position: with maxLength 16 and 4 characters typed,
                // 12 encrypted 0,0 blocks are appended, so every padded result covers maxLength
                // blocks.
                for (int i = 0; i < (this.settings.maxLength - this.settings.inputLength); i++) {
                    byte[] padding = new byte[16];
                    padding[0] = 0x0;
                    padding[1] = 0x0;
                    if (this.settings.sameKeyEncrypt) {
                        RandomSource rs = RandomSource.getInstance();
                        byte[] salt = new byte[14];
                        rs.nextBytes(salt);
                        System.arraycopy(salt, 0, padding, 2, 14);
                    } else {
                        // Without sameKeyEncrypt the padding salt stays all zero, so every padding
                        // block has the same plaintext.
                        byte[] salt = new byte[14];
                        System.arraycopy(salt, 0, padding, 2, 14);
                    }
                    byte[] paddddingCipherData = cipher.encryptData(padding, 16);
                    String paddingCipherStr = Utils.byteArrayToHex(paddddingCipherData);
                    cipherData += paddingCipherStr;
                }
            }

            // A new digest is computed over the padded hex; the earlier cipherDataEx digest covers
            // only the typed blocks.
            String cipherDataHash = CipherBase.asHexString(DebugHasher.hash(cipherData.toLowerCase(), secureKey, 16));
            String cipherExPadding = cipherDataHash + cipherData;
            intent.putExtra("mTK_cipherDataExPadding", cipherExPadding);
            intent.putExtra("mTK_dummyData", settings.inputText);
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", settings.inputLength);

            // secureData is built from the unpadded cipherBytes, not from the padded string.
            String secureData = new StringBuilder().insert(0, SecurityProvider.decode("")).append(CipherBase.asHexString(cipher.getSecureKey()))
                    .append(CipherBase.asHexString(settings.cipherBytes)).toString();
            intent.putExtra("mTK_secureData", secureData);
            intent.putExtra("mTK_secureDataWithTimestamp",
                    new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(cipher.getEncHexTimestamp()).append(secureData).toString());
            // The local naviText shadows the field; its value is the device hash from
            // ITranskeyCommon, not the typed input.
            if (this.settings.emptyKeyMode == 1) {
                String naviText = getKeypadMapName();
                String naviTextEx = CipherBase.asHexString(DebugHasher.hash(naviText.toLowerCase(), secureKey, 16));
                String naviTextExResult = new StringBuilder().insert(0, naviTextEx).append(naviText).toString();
                intent.putExtra("", naviText);
                intent.putExtra("", naviTextExResult);
            }
        } else {
            String cipherData = "";
            String cipherDataEx = "";
            intent.putExtra("mTK_cipherData", cipherData);
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", cipherDataEx);
            intent.putExtra("mTK_dataLength", 0);

            String secureData = "";
            intent.putExtra("mTK_secureData", secureData);
            intent.putExtra("mTK_secureDataWithTimestamp", "");
            intent.putExtra("mTK_cipherDataEx", "");
            if (this.settings.emptyKeyMode == 1) {
                byte[] secureKey = cipher.getSecureKey();
                String naviText = getKeypadMapName();
                String naviTextEx = CipherBase.asHexString(DebugHasher.hash(naviText.toLowerCase(), secureKey, 16));
                String naviTextExResult = new StringBuilder().insert(0, naviTextEx).append(naviText).toString();
                intent.putExtra("", naviText);
                intent.putExtra("", naviTextExResult);
            }
        }
    }

    /**
     * Keypad 5 goes to 6 and 7 goes to 8. On 6 or 8 without useShiftOption it returns to 5 or 7.
     * With the option, the first press latches shiftToggled and shows the same shifted keypad
     * again, and the next press clears it and returns. settings.shiftActive is updated only for
     * the 5 and 6 pair, and other types are left as they are.
     */
    private void toggleKeypadType() {
        int currentType = keypadView.keyPadType;
        switch (currentType) {
        case 5:
            showKeypadOfType(6);
            break;
        case 6:
            if (settings.useShiftOption) {
                if (!shiftToggled) {
                    shiftToggled = true;
                    settings.shiftActive = true;
                    showKeypadOfType(6);
                } else {
                    shiftToggled = false;
                    settings.shiftActive = false;
                    showKeypadOfType(5);
                }
            } else {
                showKeypadOfType(5);
            }
            break;
        case 7:
            showKeypadOfType(8);
            break;
        case 8:
            if (settings.useShiftOption) {
                if (!shiftToggled) {
                    shiftToggled = true;
                    showKeypadOfType(8);
                } else {
                    shiftToggled = false;
                    showKeypadOfType(7);
                }
            } else {
                showKeypadOfType(7);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs once per instance, so later changes to the visible frame, such as a status bar change,
     * are not picked up.
     */
    private void measureWindowTop() {
        if (windowMeasured)
            return;
        windowMeasured = true;

        Rect viewPortRect = new Rect();
        hostWindow.getDecorView().getWindowVisibleDisplayFrame(viewPortRect);
        keypadTopOffset = viewPortRect.top;
    }

    private String getKeypadMapName() {
        return ITranskeyCommon.getDeviceHash(context);
    }

    /**
     * Loads the four preview backgrounds by resource name. In any orientation other than landscape
     * (value 2), a non-zero numberHeight stretches the type-4 background vertically. The numpad
     * background falls back to a second name when the first lookup returns 0.
     */
    private void loadKeyImages() {
        String pkgName = context.getPackageName();
        int resId = resources.getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), pkgName);
        keyBackground = resources.getDrawable(resId);
        if (resources.getConfiguration().orientation != 2) {
            if (settings.numberHeight != 0.0F)
                keyBackground = this.scaleDrawable(keyBackground);
        }
        resId = resources.getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), pkgName);
        defaultKeyBackground = resources.getDrawable(resId);

        resId = resources.getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), pkgName);
        if (resId == 0)
            resId = resources.getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), pkgName);
        numpadBackground = resources.getDrawable(resId);
        resId = resources.getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), pkgName);
        specialKeyBackground = resources.getDrawable(resId);
    }

    /**
     * Keeps the width and multiplies the height by numberHeight, rounded; a 120-pixel-high bitmap
     * at 1.2 becomes 144. The drawable must be a BitmapDrawable or the cast throws. Scaling uses
     * no filtering.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        Bitmap originalBitmap = ((BitmapDrawable) drawable).getBitmap();

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        int newWidth = originalWidth;
        int newHeight = Math.round((float) originalHeight * this.settings.numberHeight);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, false);
        Drawable scaledDrawable = new BitmapDrawable(resources, resizedBitmap);
        return scaledDrawable;
    }

    /**
     * Null or empty clears the prefix; otherwise a fixed suffix from CipherBase.decode is appended
     * to the given text.
     */
    public void setCustomNaviImagePrefix(String tnPrefix) {
        if ((tnPrefix == null) || (tnPrefix.length() == 0))
            naviPrefix = "";
        else
            naviPrefix = new StringBuilder().insert(0, tnPrefix).append(CipherBase.decode((Object) "")).toString();
    }

    private void logKeyDone(KeyButtonView key) {
        Logger2.logDebug(logTag, SecurityProvider.decode(""));
        hideAllKeyButtons();
    }

    /**
     * Returns a character from 33 to 125 (nextInt(93) plus 33), drawn from a SecureRandom of a
     * named algorithm. If that algorithm is unavailable it returns char 0, which still grows
     * inputText by one.
     */
    private char randomPrintableChar(int max) {
        try {
            SecureRandom numberGenerator = SecureRandom.getInstance(SecurityProvider.decode(""));
            return (char) (numberGenerator.nextInt(93) + 33);
        } catch (NoSuchAlgorithmException e) {
            Logger2.logDebug(CipherBase.decode((Object) ""), e.getStackTrace().toString());
        }
        return (char) 0;
    }

    private void updateNaviText(KeyButtonView key) {
        naviText = ITranskeyCommon.getKeyLabel(keypadView.keyPadType, key.keyCode);
    }

    /**
     * Read on every call, unlike the top offset, which measureWindowTop caches.
     */
    private int getWindowLeft() {
        Rect viewPortRect = new Rect();
        hostWindow.getDecorView().getWindowVisibleDisplayFrame(viewPortRect);

        return viewPortRect.left;
    }

    public void setCustumNaviImagePrefix(String tnPrefix) {
        setCustomNaviImagePrefix(tnPrefix);
    }

    /**
     * Draws the preview as two overlay Buttons in keypadContainer, found by Integer tag: tag 0
     * holds the key background and tag 1 holds the label, and each is created on first use. Keypad
     * type 4 anchors the background at the key and returns before any label is drawn. Other
     * keypads lift it above the key and then centre the label inside it.
     */
    private void drawKeyButton(int resId, KeyButtonView key) {
        if (getKeypadTopOffset() != 0 && this.keypadView.keyPadType == 4)
            return;

        int originX = key.centerX;
        int originY = key.originY;
        int keyType = key.keyType;

        Drawable keyDrawable = null;

        // Type 4 uses the dedicated background; otherwise key type 0 gets the default one, 10 the
        // special one, and any other key type the numpad one.
        if (keypadView.keyPadType == 4)
            keyDrawable = keyBackground;
        else if (keyType == 0)
            keyDrawable = defaultKeyBackground;
        else if (keyType == 10)
            keyDrawable = specialKeyBackground;
        else
            keyDrawable = numpadBackground;

        int childCount = this.keypadContainer.getChildCount();
        RelativeLayout.LayoutParams btnParams;
        Button btn;
        if ((childCount > 0) == true) {
            btn = null;
            for (int i = 0; i < childCount; i++) {
                View child = this.keypadContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ((Integer) tag).intValue() == 0) {
                    btn = (Button) child;
                    btn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            btn = null;
        }

        if (btn == null) {
            btn = new Button(this.context);
            btn.setTag(0x0);
        }

        // Without a background drawable nothing is placed, and a newly created button is left
        // unattached.
        if (keyDrawable == null)
            return;
        btn.setBackgroundDrawable(keyDrawable);
        btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int keyWidth = keyDrawable.getIntrinsicWidth();
        int keyHeight = keyDrawable.getIntrinsicHeight();

        keyWidth = (int) (keyWidth * this.scaleRate);
        keyHeight = (int) (keyHeight * this.scaleRate);

        // The preview sits 80% of its height above the key top. With originY 900, keyHeight 100,
        // keypadTopOffset 50 and heightOnKeypress 0, orgY is 900 - 80 - 50 = 770.
        int orgY = originY - (int) (keyHeight * 0.8) - this.keypadTopOffset + getKeypadTopOffset();

        // Key type 0 aligns the preview's left edge to the key, type 10 aligns its right edge to
        // the key's right edge, and other keys centre it on centerX.
        if (keyType == 0)
            originX = key.offsetX;
        else if (keyType == 10)
            originX = key.rightX - keyWidth;
        else
            originX -= keyWidth / 2;
        if (keypadView.keyPadType == 4) {
            btnParams.width = keyWidth;
            btnParams.height = keyHeight;
            btnParams.setMargins(key.offsetX, originY - keypadTopOffset, 0, 0);
            // The button is added only when the container started empty; otherwise the existing
            // child just gets new layout params.
            if (childCount == 0)
                this.keypadContainer.addView(btn, btnParams);
            else
                btn.setLayoutParams(btnParams);
            return;
        }

        // Key coordinates include the window's left inset, while container margins do not, so the
        // inset is subtracted.
        originX -= getWindowLeft();
        btnParams.width = keyWidth;
        btnParams.height = keyHeight;
        btnParams.setMargins(originX, orgY, 0, 0);
        if (childCount == 0)
            this.keypadContainer.addView(btn, btnParams);
        else
            btn.setLayoutParams(btnParams);

        // The recount includes the background button, so exactly one child means the label button
        // still needs to be added.
        childCount = this.keypadContainer.getChildCount();
        Button keyview = null;
        if ((childCount > 0) == true) {
            for (int i = 0; i < childCount; i++) {
                View child = this.keypadContainer.getChildAt(i);
                Object tag = child.getTag();
                if (tag != null && ((Integer) tag).intValue() == 1) {
                    keyview = (Button) child;
                    keyview.setVisibility(View.VISIBLE);
                }
            }
        } else {
            keyview = null;
        }

        if (keyview == null) {
            keyview = new Button(this.context);
            keyview.setTag(0x1);
        }

        btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Drawable keyText = this.resources.getDrawable(resId);

        keyview.setBackgroundDrawable(keyText);
        // The label drawable is enlarged 1.5 times before scaleRate is applied.
        int keyTextWidth = (int) ((double) keyText.getIntrinsicWidth() * 1.5D);
        int keyTextHeight = (int) ((double) keyText.getIntrinsicHeight() * 1.5D);

        keyTextWidth = (int) ((float) keyTextWidth * this.scaleRate);
        keyTextHeight = (int) ((float) keyTextHeight * this.scaleRate);
        btnParams.width = keyTextWidth;
        btnParams.height = keyTextHeight;
        double wScale = 0.65D;
        double hScale = 0.38D;
        double yScale = 1.5D;
        // Landscape (orientation 2) uses narrower vertical spacing and a different horizontal
        // share than portrait.
        if (this.context.getResources().getConfiguration().orientation == 2) {
            wScale = 0.7D;
            hScale = 0.3D;
            yScale = 1.1D;
        }

        // On the numpad background the label is centred in the full width. On the default and
        // special backgrounds it is centred in wScale of the width; with keyWidth 200, label 60 in
        // portrait that gives (130 - 60) / 2 = 35, and the special background adds 0.38 * 200 =
        // 76, giving 111.
        int paddingLeft = 0;
        if (keyDrawable != defaultKeyBackground && keyDrawable != specialKeyBackground)
            paddingLeft = (keyWidth - keyTextWidth) / 2;
        else
            paddingLeft = (int) ((double) keyWidth * wScale - (double) keyTextWidth) / 2;
        // The vertical offset is computed from the width difference and then scaled by yScale;
        // (200 - 60) / 2 = 70 times 1.5 puts the label 105 pixels below orgY.
        int paddingtop = (keyWidth - keyTextWidth) / 2;
        if (keyDrawable == specialKeyBackground)
            paddingLeft += (int) ((double) keyWidth * hScale);
        originX += paddingLeft;
        originY = orgY + (int) ((double) paddingtop * yScale);
        btnParams.setMargins(originX, originY, 0, 0);
        if (childCount == 0x1)
            this.keypadContainer.addView(keyview, btnParams);
        else
            keyview.setLayoutParams(btnParams);
    }

    /**
     * Disables the navi button once input is full, except on keypad type 4, and re-enables it
     * otherwise. It does nothing before a keypad view exists.
     */
    private void updateNaviButtonClickable() {
        if (keypadView != null && settings != null) {
            if (keypadView.keyPadType != 4 && settings.inputLength == settings.maxLength) {
                View naviButton = keypadView.getNaviButton();
                if (naviButton != null)
                    naviButton.setClickable(false);
            } else {
                View naviButton2 = keypadView.getNaviButton();
                if (naviButton2 != null)
                    naviButton2.setClickable(true);
            }
        }
    }

    /**
     * Hides every child of the container, not only the two tagged preview buttons. init must have
     * supplied the container.
     */
    private void hideAllKeyButtons() {
        int childCount = keypadContainer.getChildCount();
        Logger2.logDebug(logTag, new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(childCount).toString());
        for (int i = 0; i < childCount; i++) {
            View child = keypadContainer.getChildAt(i);
            Logger2.logDebug(logTag, SecurityProvider.decode(""));
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the encrypted buffer, length and dummy text together, keeping their invariant; no
     * listener is notified.
     */
    public void ClearAllData() {
        settings.cipherBytes = null;
        settings.inputLength = 0;
        settings.inputText = "";
        updateInputState();
    }

    /**
     * Parses the Base64 X.509 public key, picks the transformation suffix from rsaPaddingType, and
     * RSA-encrypts the given key bytes, not dataHex. The result is a four-digit length of the
     * Base64 text, that text, random filler bringing text and filler to 256 characters, a
     * four-digit length of dataHex, then dataHex itself. Any exception returns null.
     */
    private String encryptWithRsa(String dataHex, byte[] key) {
        String data;
        KeyFactory keyFactory;

        try {
            keyFactory = KeyFactory.getInstance(SecurityProvider.decode(""));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(settings.rsaPublicKey, Base64.DEFAULT));
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            String paddingAlgorithmName = CipherBase.decode((Object) "");
            if (settings.rsaPaddingType.equalsIgnoreCase(SecurityProvider.decode("")))
                paddingAlgorithmName = CipherBase.decode((Object) "");

            // Get a Cipher object.
            Cipher cipher = Cipher.getInstance(new StringBuilder().insert(0, SecurityProvider.decode("")).append(paddingAlgorithmName).toString());
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherBytes = cipher.doFinal(key);

            // Convert the ciphertext to a string using Base64.
            data = String.format(CipherBase.decode((Object) ""), Base64.encodeToString(cipherBytes, 0)).replace(SecurityProvider.decode(""), "");
            // A 172-character Base64 text gets 84 filler characters; text of 256 or more gets
            // none, because a non-positive count produces an empty string.
            String randomStr = randomAlphaString(256 - data.length());
            String cipherBytesLen = String.valueOf(data.length());
            String dataHexLen = String.valueOf(dataHex.length());
            int cipherBytesLenDigits = cipherBytesLen.length();
            int dataHexLenDigits = dataHexLen.length();

            // The length fields are left-padded with a fixed character to four digits, so "172"
            // becomes four characters; lengths of five digits or more are left unpadded.
            for (int i = 0; i < (4 - cipherBytesLenDigits); i++)
                cipherBytesLen = new StringBuilder().insert(0, CipherBase.decode((Object) "")).append(cipherBytesLen).toString();

            for (int i = 0; i < (4 - dataHexLenDigits); i++)
                dataHexLen = new StringBuilder().insert(0, SecurityProvider.decode("")).append(dataHexLen).toString();
            return new StringBuilder()
                    .insert(0, cipherBytesLen)
                    .append(data)
                    .append(randomStr)
                    .append(dataHexLen)
                    .append(dataHex)
                    .toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each character is a lowercase letter or a digit, chosen by coin flip; a count of zero or
     * less gives an empty string.
     */
    private String randomAlphaString(int randomLen) {
        RandomSource rs = RandomSource.getInstance();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < randomLen; i++) {
            if (rs.nextBoolean())
                buf.append((char) (97 + rs.nextInt(26)));
            else
                buf.append(rs.nextInt(10));
        }
        return buf.toString();
    }

    /**
     * Produces the same shape as mTK_cipherDataExPadding, a digest followed by padded hex, but
     * always salts padding at random whatever sameKeyEncrypt is set to. Padding is regenerated per
     * call, so two calls differ whenever input is shorter than maxLength. Empty input gives an
     * empty string.
     */
    public String getCipherDataExWithPadding() {
        StringBuffer sb = new StringBuffer();
        if (this.settings.inputText.length() > 0) {
            StringBuffer sb1 = new StringBuffer();
            sb1.append(CipherBase.asHexString(this.settings.cipherBytes));

            byte[] secureKey = this.cipher.getSecureKey();
            if (settings.inputLength > 0 && settings.inputLength < settings.maxLength) {
                for (int i = 0; i < (settings.maxLength - settings.inputLength); i++) {
                    byte[] padding = new byte[16];
                    padding[0] = 0x0;
                    padding[1] = 0x0;
                    RandomSource rs = RandomSource.getInstance();
                    byte[] salt = new byte[14];
                    rs.nextBytes(salt);
                    System.arraycopy(salt, 0, padding, 2, 14);
                    byte[] paddddingCipherData = cipher.encryptData(padding, 16);
                    String paddingCipherStr = Utils.byteArrayToHex(paddddingCipherData);
                    sb1.append(paddingCipherStr);
                }
            }
            String cipherDataHash = CipherBase.asHexString(DebugHasher.hash(sb1.toString().toLowerCase(), secureKey, 16));
            sb.append(cipherDataHash);
            sb.append(sb1);
        }
        return sb.toString();
    }

    /**
     * Public version of the done key, without the autoClose path: the min-length check can block
     * it. The click sound plays either way through a synthetic -5 key.
     */
    public void done() {
        if (this.settings.minLength > 0 && this.settings.inputLength < this.settings.minLength) {
            if (!useCustomMinAlert)
                showMinLengthAlert();
            else {
                if (this.callbackListener != null)
                    this.callbackListener.minTextSizeCallback();
            }
        } else {
            this.animateSlideIn(this.keypadFrame);
            this.notifyDone(null);
        }
        this.playKeySound(new KeyButtonView(context, -5));
    }

    /**
     * Vibration settings come from the intent; an amplitude of -1 is the extra's default.
     */
    private void vibrateIfEnabled() {
        if (settings.keypadUseVibration)
            Utils.vibrate(context, settings.vibrationAmplitude, settings.vibrationMilliseconds);
    }

    public void setReArrangeKeapad(boolean reArrangeKeapad) {
        setReArrangeKeypad(reArrangeKeapad);
    }

    /**
     * Unlike the delete path in onKey, this decrements currentIdx, and does so even when there was
     * nothing to delete. It plays no sound and does not refresh the navi button.
     */
    public void BackSpace() {
        deleteLastChar();
        if (transKeyListenerEx != null) {
            currentIdx--;
            transKeyListenerEx.input(0x1);
        }
        if (lengthListener != null)
            lengthListener.onLengthChanged(settings.inputLength);
    }

    /**
     * Digest followed by the unpadded hex, matching mTK_cipherDataEx; null when nothing has been
     * typed.
     */
    public String getCipherDataEx() {
        StringBuffer sb = null;
        if (this.settings.inputText.length() > 0) {
            String buffer = CipherBase.asHexString(this.settings.cipherBytes);
            byte[] secureKey = this.cipher.getSecureKey();

            String signatureBuf = CipherBase.asHexString(DebugHasher.hash(buffer.toLowerCase(), secureKey, 16));

            sb = new StringBuffer();
            sb.append(signatureBuf);
            sb.append(buffer);
        }
        if (sb != null) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * The stored value is pushed again by every showKeypadOfType call, so it stays in effect
     * across shows.
     */
    public void setReArrangeKeypad(boolean reArrangeKeypad) {
        this.reArrangeKeypad = reArrangeKeypad;
        TransKeyUtils.setReArrangeKeypad(this.context, reArrangeKeypad);
    }

    /**
     * The default message is minLength followed by a fixed suffix; a non-empty minLengthMessage
     * replaces it. Button text and title follow the same rules as the disabled-symbol alert in
     * onKey.
     */
    private void showMinLengthAlert() {
        String message = settings.minLength + CipherBase.decode((Object) "");
        if (settings.minLengthMessage != null && settings.minLengthMessage.length() > 0)
            message = settings.minLengthMessage;
        String buttonText = SecurityProvider.decode("");
        switch (settings.language) {
        case 0:
            buttonText = SecurityProvider.decode("");
            break;
        case 2:
            buttonText = CipherBase.decode((Object) "");
            break;
        }
        if (this.customTitle != null && this.customTitle.length() > 0) {
            new TransKeyAlertDialog(this.context).setTitle(this.customTitle).setMessage(message).setPositiveButton(buttonText, (dialog, which) -> {
                dialog.dismiss();
            }).show();
        } else {
            new TransKeyAlertDialog(this.context).setTitle(message).setPositiveButton(buttonText, (dialog, which) -> {
                dialog.dismiss();
            }).show();
        }
    }

    /**
     * Plays only in normal ringer mode with button sounds enabled, and only if a click sound was
     * loaded; a clickSoundId of 0 means none was.
     */
    private void playKeySound(KeyButtonView key) {
        AudioManager audioManager = (AudioManager) context.getSystemService(CipherBase.decode((Object) ""));
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && settings.playResButtonSound) {
            Logger2.logDebug(SecurityProvider.decode(""), CipherBase.decode((Object) ""));
            if (clickSoundId != 0)
                soundPool.play(clickSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    private void logKeyEvent(KeyButtonView key) {
        if (!settings.playResButtonSound) {
            Logger2.logDebug(CipherBase.decode((Object) ""), SecurityProvider.decode(""));
        }
    }

    /**
     * A pool of up to five streams on the music stream. A resource lookup returning 0 leaves
     * clickSoundId at 0, which playKeySound treats as no sound.
     */
    private void loadSoundEffect(Context context) {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int i = this.context.getResources().getIdentifier(CipherBase.decode((Object) ""), SecurityProvider.decode(""), context.getPackageName());
        if (i != 0)
            clickSoundId = soundPool.load(context, i, 1);
    }

    /**
     * Returns heightOnKeypress, not the keypadTopOffset field.
     */
    private int getKeypadTopOffset() {
        return heightOnKeypress;
    }

    /**
     * Null, not an empty string, when nothing has been typed.
     */
    public String getCipherData() {
        if (settings.inputText.length() > 0)
            return CipherBase.asHexString(settings.cipherBytes);
        else
            return null;
    }

    /**
     * Reads two hex digits per byte, so "ab12" gives 0xAB and 0x12. An odd-length string throws
     * StringIndexOutOfBoundsException on its last character, and a non-hex character adds -1 from
     * Character.digit into the byte.
     */
    public byte[] toByteArray(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        return data;
    }

    private void setKeypadEnabledFlags(boolean enabled) {
        for (int i = 0; i < 5; i++)
            this.keypadEnabledFlags[i] = enabled;
    }

    /**
     * The new height applies from the next preview drawn by drawKeyButton.
     */
    public void setHeightOnKeypress(int height) {
        Logger2.logDebug(CipherBase.decode((Object) ""), new StringBuilder().insert(0, SecurityProvider.decode("")).append(height).append(CipherBase.decode((Object) "")).append(this).toString());
        heightOnKeypress = height;
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    /**
     * False before the first keypad is built; afterwards it defers to View.isShown, which also
     * requires every ancestor to be visible.
     */
    public boolean isShown() {
        if (keypadView != null)
            return keypadView.isShown();
        return false;
    }

    /**
     * The field still references the recycled view afterwards, so isShown and later calls keep
     * using it.
     */
    public void clearKeypad() {
        recycleView(keypadView);
    }

    /**
     * Requires a keypad to have been shown, since keypadView is dereferenced directly.
     */
    public void setCompleteBtnHide(boolean hide) {
        keypadView.setCompleteButtonHidden(hide);
    }

    /**
     * System.gc only requests a collection; it does not force one.
     */
    private void recycleView(View view) {
        RecycleUtils.recursiveRecycle(view);
        System.gc();
    }

    public int getInputLength() {
        return settings.inputLength;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the reported height is the root view's
     * unconstrained measured height.
     */
    public int getCurrentKeypadHeight() {
        keypadView.measure(0, 0);
        return keypadView.rootView.getMeasuredHeight();
    }

    /**
     * Same as a -10 key: closes the keypad and sends the cancel result with any typed data.
     */
    public void cancel() {
        notifyCancel(null);
    }
}
