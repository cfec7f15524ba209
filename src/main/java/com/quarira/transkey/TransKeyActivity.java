/*
 * Builds six key tables when the class loads by passing each character of a fixed string through
 * CipherBase.ENC_WORD, so entry i belongs to character i. Every alias field points at the same
 * array as its keyMapN, and keyTable picks one by keypad type. onCreate marks the result as
 * cancelled before anything else can set one.
 */
package com.quarira.transkey;

import android.os.Bundle;

import com.quarira.transkey.ui.KeypadActivity;

/**
 * The keypad's Activity entry (the Intent the app builds names it) and its key tables: one table
 * a keypad type, 4 number pad, 5 lower-case qwerty, 6 upper-case qwerty, 7 and 8 symbols, 9
 * special keys. A key press is the pair (type, index into its table).
 */
public class TransKeyActivity extends KeypadActivity {

    static final String NUMBERS = "1234567890";
    /**
     * The qwerty tables begin with the ten digits, so indexes 0 to 9 are digits and letters start
     * at 10. In LOWER, index 10 is 'q' and the last index, 36, is the space.
     */
    static final String LOWER = NUMBERS + "qwertyuiopasdfghjklzxcvbnm ";
    static final String UPPER = NUMBERS + "QWERTYUIOPASDFGHJKLZXCVBNM ";
    /**
     * The ten digits plus 25 punctuation characters make 35 entries.
     */
    static final String SYMBOLS = NUMBERS + "!@#$%^&*()-_=+[]{};:'\",./";
    static final String SYMBOLS_SHIFT = NUMBERS + "`~\\|<>?";
    static final String SPECIAL = "!@#$%^&*()";

    public static final int[] keyMap4 = codes(NUMBERS);
    public static final int[] keyMap5 = codes(LOWER);
    public static final int[] keyMap6 = codes(UPPER);
    public static final int[] keyMap7 = codes(SYMBOLS);
    public static final int[] keyMap8 = codes(SYMBOLS_SHIFT);
    public static final int[] keyMap9 = codes(SPECIAL);

    /**
     * These alias names share the arrays of keyMap4 to keyMap9 rather than copying them. The
     * fields are final, but the elements are not, so a write through any name is seen through all
     * of them.
     */
    public static final int[] keyTable4 = keyMap4, keyTable5 = keyMap5, keyTable6 = keyMap6,
            keyTable7 = keyMap7, keyTable8 = keyMap8, keyTable9 = keyMap9;
    public static final int[] keysType4 = keyMap4, keysType5 = keyMap5, keysType6 = keyMap6,
            keysType7 = keyMap7, keysType8 = keyMap8, keysType9 = keyMap9;
    public static final int[] keyCodesType4 = keyMap4, keyCodesType5 = keyMap5, keyCodesType6 = keyMap6,
            keyCodesType7 = keyMap7, keyCodesType8 = keyMap8, keyCodesType9 = keyMap9;
    public static final int[] numberPadKeyCodes = keyMap4, lowerKeyCodes = keyMap5, upperKeyCodes = keyMap6,
            symbolKeyCodes = keyMap7, symbolShiftKeyCodes = keyMap8, specialKeyCodes = keyMap9;
    public static final int[] numberKeys = keyMap4, qwertyKeys = keyMap5, qwertyShiftKeys = keyMap6,
            altKeys = keyMap7, altShiftKeys = keyMap8, symbolKeys = keyMap9;

    private static int[] codes(String keys) {
        // The table has one int for each character, so its length matches the source string's
        // length.
        int[] out = new int[keys.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = CipherBase.ENC_WORD(keys.charAt(i));
        }
        return out;
    }

    /** The table of a keypad type (4..9), or null. */
    public static int[] keyTable(int keypadType) {
        // For example, keyTable(5)[10] is the code for 'q'. Types outside 4 to 9 return null, so
        // callers must check before indexing.
        switch (keypadType) {
            case 4: return keyMap4;
            case 5: return keyMap5;
            case 6: return keyMap6;
            case 7: return keyMap7;
            case 8: return keyMap8;
            case 9: return keyMap9;
            default: return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to cancelled right after base setup, so the activity reports a cancel
        // unless later code calls setResult again.
        setResult(RESULT_CANCELED);
    }
}
