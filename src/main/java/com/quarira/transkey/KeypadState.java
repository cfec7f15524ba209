/*
 * Options and state for the dialog and popover keypads, filled from an Intent's extras Bundle: the
 * constructor copies eight mTK_ keys, and every other field keeps its initial value until
 * assigned.
 */
package com.quarira.transkey;

import android.os.Bundle;

/** The dialog and popover keypads' options and input state (TransKeyDialog, TransKeyPopOver). */
public class KeypadState extends TransKeyViewData {

    public String alertTitle = "";
    public int buttonEventListenerType;
    public int buttonEventType;
    public boolean disableSymbol;
    public String disableSymbolMessage;
    public String dummyData = "";
    public int dummyDataMode;
    public int dummyStringMode;
    public String dummyText = "";
    public int editCharReduceRate;
    public boolean hideImmediately;
    public String hint;
    public int hintTextSize;
    public String integrityData;
    public String integrityInfo;
    /**
     * keyArrays and layoutSeeds start as one-element arrays whose only row is null, so that row
     * must be assigned before it is indexed.
     */
    public int[][] keyArrays = new int[1][];
    public int keypadHighestTopMargin;
    public int keypadMargin;
    public boolean keypadOption;
    public int keypadTopMargin;
    public int keypadType;
    public int language;
    public int[][] layoutSeeds = new int[1][];
    public boolean playButtonSound;
    public boolean popoverOption;
    public int reduceRate;
    public boolean sequentialKey;
    public boolean shiftOn;
    public boolean speakPassword;
    public boolean supportSpeakPassword;
    /**
     * Defaults to true, matching the mTK_Use_ClearButton default, so the clear button is on with
     * or without extras.
     */
    public boolean useClearButton = true;
    public boolean useShiftOption;
    public boolean useTalkBack;
    public boolean useVibrate;
    public boolean useVibration;
    /**
     * Neither vibration value is read from extras, so both keep these values unless set directly.
     */
    public int vibrationAmplitude = -1;
    public int vibrationDuration = 30;

    public KeypadState(Bundle extras) {
        super(extras);
        // With null extras the Bundle reads are skipped and each field keeps its initializer.
        if (extras != null) {
            keypadType = extras.getInt("mTK_keypadType", 0);
            disableSymbol = extras.getBoolean("mTK_disableSymbol", false);
            disableSymbolMessage = extras.getString("mTK_disableSymbolMessage");
            sequentialKey = extras.getBoolean("mTK_sequencialkey", false);
            hint = extras.getString("mTK_setHint");
            language = extras.getInt("mTK_Language", 0);
            useTalkBack = extras.getBoolean("mTK_UseTalkBack", false);
            useClearButton = extras.getBoolean("mTK_Use_ClearButton", true);
        }
    }
}
