/*
 * A plain options holder for the web keypad: a TransKeyViewData made with no extras Bundle, plus
 * public fields that keep Java defaults (false, 0, null) until assigned.
 */
package com.quarira.transkey;

/** The web keypad's options (read from its Intent by TransKeyWebCtrl) and input state. */
public class KeypadSettings extends TransKeyViewData {

    public KeypadSettings() {
        // Passes null as the extras Bundle, so none of the fields below get values from a Bundle
        // here.
        super(null);
    }

    public String alertDialogTitle;
    public int buttonEventListenerType;
    public byte[] cipherBytes;
    public boolean disableButtonEffect;
    public boolean disableDragEffect;
    public boolean disableSymbol;
    public String disableSymbolMessage;
    public String dummyString;
    public int editCharReduceRate;
    public boolean emptyKeyFlag;
    public int emptyKeyMode;
    public String hint;
    public String hintTextSize;
    public String inputText;
    public int keypadHighestTopMargin;
    public int keypadMargin;
    public int keypadTopMargin;
    public int keypadTypeBeforeSymbol;
    public boolean keypadUseVibration;
    public int language;
    public int leftRightMargin;
    /**
     * Button margins and key heights are floats here, unlike the int margins above.
     */
    public float numberButtonMargin;
    public float numberHeight;
    public float numberHorizontalHeight;
    public boolean numpadUseCancelBtn;
    public boolean playResButtonSound;
    public float qwertyButtonMargin;
    public float qwertyHeight;
    public float qwertyHorizontalHeight;
    public boolean randomNumpad;
    public String rsaPaddingType;
    public boolean sameKeyEncrypt;
    public boolean sequentialKey;
    public boolean shiftActive;
    public int soundKeypadType;
    public boolean supportSpeakPassword;
    public boolean useAutoFocusing;
    public boolean useClearButton;
    public boolean useCustomCursor;
    public boolean useCustomDummy;
    public boolean useKeypadAnimation;
    public boolean useShiftOption;
    public boolean useTalkBack;
    /**
     * vibrationAmplitude and vibrationMilliseconds start at 0, unlike KeypadState's -1 and 30
     * defaults.
     */
    public int vibrationAmplitude;
    public int vibrationMilliseconds;
}
