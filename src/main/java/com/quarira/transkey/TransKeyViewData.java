/*
 * Holds one keypad session's settings and running state in public mutable fields. The constructor
 * fills a subset from Bundle keys prefixed mTK_; every other field keeps its declared default
 * until other code assigns it. Separate groups carry parallel settings for the text keypad, the
 * pattern view and the full-view keypad, each with its own defaults. The pattern view appends
 * encrypted blocks to cipherData and counts them in dataLength, and clearCells resets that pair
 * together.
 */
package com.quarira.transkey;

import android.os.Bundle;

/** The keypad's options, read from the launching Intent's extras, and its input state. */
public class TransKeyViewData implements java.io.Serializable {

    // options
    public String licenseKey = "";
    /**
     * Filled from the extra named mTK_keypadType, not from a key carrying the word style.
     */
    public int keypadStyle;
    public int inputType;
    public int maxLength;
    public int minLength;
    public String maxLengthMessage;
    public String minLengthMessage;
    public String hintText;
    public String label;
    public String defaultText;
    public String dialogTitle = "";
    public String helpMessage = "";
    public String textSizeString;
    public String rsaPublicKey;
    public String rsaKey;
    public String rsaMode = "";
    public int maskType;
    /**
     * Starts at 40 and is not read from the extras, so only later assignment changes it.
     */
    public int maskSizePercent = 40;
    public int maskShowCount;
    public int maskDelaySeconds;
    public boolean maskImmediately;
    public int languageType;
    public int callbackFeature;
    public int topMargin;
    public int bottomMargin;
    public int sideMargin;
    public float popupScaleY;
    public float portraitScaleX;
    public int[] pressColors;
    /**
     * The two vibration defaults, 30 and -1, are not read from the extras.
     */
    public int vibrateDuration = 30;
    public int vibrateAmplitude = -1;
    public boolean maxLengthCallback;
    public boolean minLengthCallback;
    public boolean preventCapture;
    public boolean useAnimation;
    public boolean alwaysVisible;
    public boolean autoComplete;
    /**
     * Starts true; the constructor never reads it.
     */
    public boolean autoShiftRelease = true;
    public boolean blockSpecialKey;
    public boolean circleEffect;
    public boolean clearButtonAutoShow;
    /**
     * Starts true, and the constructor reads mTK_Use_ClearButton with the same default, so an
     * absent key leaves it true.
     */
    public boolean showClearButton = true;
    public boolean showCursor;
    public boolean showHelpDialog;
    public boolean useImageCursor;
    public boolean usePopupLayer;
    public boolean soundEnabled;
    public boolean vibrateEnabled;
    public boolean symbolToggle;
    public boolean scaleInLandscape;
    public boolean fullScreen;
    public boolean disablePostLayout;
    public boolean keepKeypadOnDone;
    /**
     * Starts true and no extra overrides it here.
     */
    public boolean randomPadding = true;
    public boolean talkBackEnabled;
    public boolean disableSpace;

    // state
    public int currentKeypadType;
    public int previousKeypadType;
    public int inputLength;
    /**
     * Starts as an empty string rather than null, so callers can read its length before any input.
     */
    public String maskedText = "";
    /**
     * Null until other code stores encrypted input.
     */
    public byte[] encryptedData;
    public boolean shiftLockState;

    // pattern options and state
    public String featureFlags = "";
    /**
     * Null unless other code assigns a listener.
     */
    public ITransKeyActionListener callback;
    public int uiMode;
    public boolean talkBack;
    public boolean talkBackText;
    public boolean nightMode;
    public boolean darkModeEnabled;
    public boolean stealthMode;
    public boolean animated;
    public boolean vibrationEnabled;
    public int vibrateMillis = 30;
    public int vibrateIntensity = -1;
    /**
     * The colour constants are 32-bit hex literals with a leading FF byte, which makes them
     * negative ints in Java.
     */
    public int patternColor = 0xFF1E88E5;
    public int fillColor = 0xFF90CAF9;
    public int errorColor = 0xFFE53935;
    public int lineColor = 0xFF1E88E5;
    public int gridColor = 0xFFB0BEC5;
    public int dotColor = 0xFF455A64;
    public int successColor = 0xFF43A047;
    public int bgColor = 0xFFFFFFFF;
    public int textColor = 0xFF000000;
    /**
     * The text size starts at 18 and is stored as a float.
     */
    public float textSize = 18;
    public float dotRadius;
    public float dotSizeRatio;
    public float lineSizeRatio;
    public float hitFactor;
    public String title = "";
    /**
     * Both minimum counts start at 4.
     */
    public int minPatternSize = 4;
    public int minimumSize = 4;
    /**
     * Starts at 700; none of the constructor's keys set it.
     */
    public int clearPatternDelay = 700;
    /**
     * Grows by one encrypted block for each pattern dot, in drawing order, and is null before the
     * first dot or after clearCells.
     */
    public byte[] cipherData;
    public ITransKeyActionListener actionListener;
    public boolean isNightMode;
    public boolean vibrate;
    public int vibrateStrength = -1;
    public int patternPathColor = 0xFF1E88E5;
    public int patternCorrectColor = 0xFF43A047;
    public int patternWrongColor = 0xFFE53935;
    public int patternBackgroundColor = 0xFFB0BEC5;
    public int patternOption;
    public String titleText = "";
    public int titleStyle;
    public int titleTextColor = 0xFF000000;
    public float titleTextSize = 18;
    public int minCells = 4;
    public int clearDelayMillis = 700;
    public int paddedLength;
    public int maxDataLength;
    public int ringColor = 0xFFB0BEC5;

    // full-view keypad (TransKeyView) options and state
    public byte[] encryptedInput;
    public String inputChars = "";
    /**
     * A one-slot array whose only element starts as null.
     */
    public StringBuffer[] keypadBuffers = new StringBuffer[1];
    public int scalePercent;
    public int buttonStyle;
    public boolean useCursorView;
    public String maxMessage;
    public String minToastMessage;
    public int savedKeypadType;
    public int lastKeypadType;
    public boolean upperFixMode;
    public boolean shiftToggleEnabled;
    public float portraitScale;
    public boolean keypadSwitchEnabled = true;
    public boolean useBalloonLayout;
    public int uniqueIdMode;
    public boolean scaleExtraView;
    public String noticeText;
    public boolean autoCloseOnFull;
    public boolean useNumpadCancelBtn;
    public boolean useClearButton = true;
    public boolean useAlternateKeypad;
    public int topPadding;
    public int highestTopPadding;
    public int line3Padding;
    public boolean showMinToast;
    public boolean showMaxToast;
    public boolean scaleKeypadInLandscape;
    public boolean sameKeyEncryptEnable = true;
    public String rsaPubKey;
    public String rsaPaddingType;
    public String eccPubKey;
    public String popupTitleMsg;
    /**
     * Starts at 16; no extra sets it here.
     */
    public int passwordDisplayLimit = 16;
    public boolean ignoreSpaceKey;
    /**
     * Starts at 2; the constructor leaves it alone.
     */
    public int hideTimerDelay = 2;
    public boolean forceFullscreen;
    public boolean disableButtonEffect;
    public int asteriskCharCount;
    public float resizeFactor;
    public boolean useCommonCursorImage;
    public int accentColor = 0xFF43A047;
    public boolean insertRandomPadding = true;
    /**
     * Counts the pattern dots successfully encrypted into cipherData.
     */
    public int dataLength;

    /** Forgets the pattern drawn. */
    public void clearCells() {
        // Both fields are reset together so the next appended block starts a fresh array and the
        // count restarts at zero.
        cipherData = null;
        dataLength = 0;
    }

    public TransKeyViewData(Bundle extras) {
        // A null Bundle is replaced by an empty one, so every read falls back to its default:
        // maxLength becomes 16, showClearButton true, and the other flags false.
        if (extras == null) {
            extras = new Bundle();
        }
        inputType = extras.getInt("mTK_inputType", 0);
        keypadStyle = extras.getInt("mTK_keypadType", 0);
        // When the key is absent, the length limit falls back to 16 and the minimum to 0.
        maxLength = extras.getInt("mTK_maxLength", 16);
        minLength = extras.getInt("mTK_minLength", 0);
        // getString without a default yields null when the key is absent, so these texts may be
        // null.
        maxLengthMessage = extras.getString("mTK_maxLengthMessage");
        minLengthMessage = extras.getString("mTK_minLengthMessage");
        hintText = extras.getString("mTK_setHint");
        label = extras.getString("mTK_label");
        // Getting with a default returns "" when the key is missing or mapped to null.
        dialogTitle = extras.getString("mTK_alertdialog_title", "");
        rsaPublicKey = extras.getString("mTK_rsa_public_key");
        // rsaKey ends up as the same String reference as rsaPublicKey, or null when the key is
        // absent.
        rsaKey = rsaPublicKey;
        languageType = extras.getInt("mTK_Language", 0);
        preventCapture = extras.getBoolean("mTK_Prevent_Capture", false);
        useAnimation = extras.getBoolean("mTK_Use_Keypad_Animation", false);
        showClearButton = extras.getBoolean("mTK_Use_ClearButton", true);
        showCursor = extras.getBoolean("mTK_showCursor", false);
        useImageCursor = extras.getBoolean("mTK_use_custom_cursor", false);
        soundEnabled = extras.getBoolean("mTK_PlayResButtonSound", false);
        talkBackEnabled = extras.getBoolean("mTK_UseTalkBack", false);
        disableSpace = extras.getBoolean("mTK_disableSpace", false);
        maxLengthCallback = extras.getBoolean("mTK_use_custom_max_alert", false);
        minLengthCallback = extras.getBoolean("mTK_use_custom_min_alert", false);
        topMargin = extras.getInt("mTK_SetKeypadTopMargin", 0);
        // Only the side margin is read; bottomMargin stays 0 here.
        sideMargin = extras.getInt("mTK_LeftRightMargin", 0);
        // The hint text size is kept as the raw string from the extras and is not parsed here.
        textSizeString = extras.getString("mTK_setHintTextSize");
    }
}
