/*
 * Builds an on-screen keypad as a RelativeLayout. Each constructor stores its margins and flags
 * and then calls initKeypad, which fills keyChars from the chosen keyboard type's code table, puts
 * blank keys at random positions or at a given pattern's positions, inflates the keypad layout,
 * sizes everything in computeKeyLayout and creates the key views in buildKeypad. buildKeypad adds
 * character and blank keys to up to four row layouts and function keys to a fifth, bottom row,
 * snapping widths to the column steps from computeKeyLayout. placeKey records a computed rectangle
 * for each character key in keyViews, and onInterceptTouchEvent uses those rectangles through
 * findKeyAt to highlight the key under a moving finger and report the key where a drag ends, while
 * plain taps reach onClick, which also reports to the IKeypadActionListener. Many fields pass
 * between these steps, so computeKeyLayout must run before buildKeypad and loadResourceIds before
 * any key is measured.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.option.ITransKeyOption;
import com.quarira.transkey.sha.StringTable;
import com.quarira.transkey.crypto.SecurityProvider;
import com.quarira.transkey.util.Logger2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class KeypadViewPopover extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, ITransKeyOption {

    /**
     * Function keys use negative codes so they never clash with character keys, whose codes count
     * up from 0 in buildKeypad; measureKeyDrawable, setKeyBackground and applyKeyBackground tell
     * the two kinds apart by testing keyCode >= 0.
     */
    public static final int KEY_SHIFT = -7;

    public static final int KEY_SPACE = -4;

    /**
     * Code for blank keys and for characters disabled by isSpecialChar; while a finger goes down
     * or moves over such a key, onInterceptTouchEvent only clears the active key's highlight and
     * returns false.
     */
    public static final int KEY_BLANK = -9;

    private static final String EMPTY_TEXT_A = "";

    public static final int KEY_NEXT = -3;

    public static final int KEY_CAPS = -6;

    public static final int KEY_CLEAR = -2;

    public static final int KEY_HIDE = -10;

    private static final String EMPTY_TEXT_B = "";

    public static final int KEY_BACK = -8;

    public static final int KEY_SYMBOL = -5;

    public static final int KEY_DONE = -1;

    // layout ids of the four character rows and the bottom row
    static final String ROW_IDS[] = {StringTable.text(""), SecurityProvider.decode(""), StringTable.text(""), SecurityProvider.decode(""), StringTable.text("")};

    /**
     * Code table for keyboard type 4; initKeypad appends each entry cast to char to keyChars, and
     * buildKeypad passes each through CipherBase.DEC_WORD to get the shown character and uses the
     * table length as the cap on character keys. The tables for types 5 to 9 below are used the
     * same way.
     */
    private static int LAYOUT_CODES_4[] = {};

    private static int LAYOUT_CODES_5[] = {};

    private static int LAYOUT_CODES_6[] = {};

    private static int LAYOUT_CODES_7[] = {};

    private static int LAYOUT_CODES_8[] = {};

    private static int LAYOUT_CODES_9[] = {};

    /**
     * Drawable name for blank keys on keyboard type 4; emptyKeyName below serves blank keys of
     * every other type and the characters disabled on type 9.
     */
    static String spaceLabel = "";

    /**
     * measureKeyDrawable compares image names with this value: a key with this image gets it as a
     * background, with the same drawable for the pressed state, even when its code is not
     * negative.
     */
    static String emptyKeyName = "";

    // indexes into CHAR_PREFIXES
    static int PREFIX_INDEX_LOWER = 0;

    static int PREFIX_INDEX_UPPER = 1;

    static int PREFIX_INDEX_DIGIT = 2;

    static int PREFIX_INDEX_SPECIAL = 3;

    static int PREFIX_INDEX_NUM = 4;

    static int PREFIX_INDEX_ALT = 5;

    static int PREFIX_INDEX_MISC = 6;

    /**
     * Prefixes of the key drawable names; a name is a prefix plus a number, so lowercase 'c'
     * becomes the lowercase prefix followed by 2, its offset from 'a'.
     */
    static String CHAR_PREFIXES[] = {SecurityProvider.decode(""), StringTable.text(""), SecurityProvider.decode(""), StringTable.text(""), SecurityProvider.decode(""), StringTable.text(""), SecurityProvider.decode("")};

    /**
     * Lengths of the code tables for types 5 to 9, taken once when the class is initialised.
     */
    static int KEY_COUNTS[] = {LAYOUT_CODES_5.length, LAYOUT_CODES_6.length, LAYOUT_CODES_7.length, LAYOUT_CODES_8.length, LAYOUT_CODES_9.length};

    /**
     * Function key rows as pairs: buildKeypad reads element 0 as the number or suffix appended to
     * the image prefix and element 1 as the key code. The first two pairs of this table also give
     * the codes of the fourth character row's two extra keys, and the second pair gives the
     * closing key's image, whatever table the bottom row uses.
     */
    static final int LAYOUT_ROWS_A[][] = {};

    /**
     * Bottom row for keyboard type 9 when compact keys are off.
     */
    static final int LAYOUT_ROWS_B[][] = {};

    /**
     * Bottom row for keyboard type 4, chosen even when compact keys are on.
     */
    static final int LAYOUT_ROWS_C[][] = {};

    LayoutInflater inflater;

    View keypadView;

    Resources resources;

    private int idNormalBg;

    /**
     * Maps a column count n, from 1 to the number of columns, to the pixel right edge of n scaled
     * keys with their gaps; filled by computeKeyLayout and read by findNearestStep.
     */
    Map<Integer, Integer> stepPositions;

    public int keyboardType;

    private int idSpecialBg;

    /**
     * Key characters in layout order, with ' ' at each blank position; buildKeypad reads it from
     * the start, one character per column.
     */
    StringBuffer keyChars;

    private int idPressedBg;

    /**
     * Key under the finger at ACTION_DOWN; together with touchMoved it decides whether a release
     * counts as a plain tap left to onClick.
     */
    protected KeyButtonView touchedKey;

    Context context;

    private int idWideBg;

    protected boolean touchMoved;

    IKeypadActionListener actionListener;

    private int idSpecialPressedBg;

    ScreenMetrics keypadCalculator;

    String packageName;

    /**
     * Character keys, keyed by the value passed to placeKey, which buildKeypad sets to the key's
     * character, so a repeated character replaces the earlier entry. Blank keys from keyChars are
     * never added, so findKeyAt cannot return them.
     */
    Map<Integer, Object> keyViews = new HashMap<Integer, Object>();

    /**
     * Scaled size of the first placed character key's drawable; placeKey computes it once and uses
     * it for every key's hit rectangle.
     */
    int stepWidth = 0;

    int stepHeight = 0;

    /**
     * Scaled width of the fourth row's leading extra key, set before any fourth-row character
     * reaches placeKey, which shifts that row's columns according to it.
     */
    int measuredKeyWidth = 0;

    int touchX = 0;

    int touchY = 0;

    /**
     * keyIndex of the currently highlighted key, with 0 meaning none; onInterceptTouchEvent
     * compares against it so the same key is not highlighted again on every move.
     */
    int lastKeyIndex = 0;

    int currentKeyIndex = 0;

    /**
     * Cleared only when buildKeypad stops at the licence check; reported by isSpacedKeys.
     */
    private boolean isSpaced = true;

    /**
     * Characters disabled on keyboard type 9, copied from TransKeyPopOver.specialChars when
     * buildKeypad runs; later changes to that field do not reach keys already built.
     */
    private String specialChars = "";

    /**
     * Number of disabled characters in each of the four rows, counted by key code range in
     * buildKeypad.
     */
    private int keyCountsByRow[] = new int[4];

    /**
     * Number of blank keys addRandomSpaces aims to add for types other than 5 and 6: it inserts
     * blanks until keyChars is this much longer than the code table.
     */
    int targetPadLength = 4;

    int screenWidth = 0;

    int screenHeight = 0;

    float paddingScale = 0.0f;

    float keySpacingScale = 1.0f;

    /**
     * Factor from drawable pixels to on-screen pixels, set by computeKeyLayout so that a full row
     * fits keypadWidth; every key width, height and gap is multiplied by it.
     */
    float displayScale = 0.0f;

    /**
     * Screen width over REFERENCE_WIDTH in portrait or over REFERENCE_HEIGHT in landscape, forced
     * to 1.0 on screens over 6 inches; returned by getScale and used by getImageScale.
     */
    private float scaleFactor = 0.0f;

    /**
     * Added to every key's y in placeKey.
     */
    int topOffset = 0;

    /**
     * Scaled vertical gap between rows; computeKeyLayout sets it, keyGapPx, keyInsetPx and
     * firstKeyLeftPad all to the same rounded value.
     */
    int rowGap = 0;

    /**
     * Unscaled margin before the first key of a row, fixed at 4 by computeKeyLayout; the bottom
     * row also uses it after its last key.
     */
    int leftEdgeMargin = 0;

    int firstKeyLeftPad = 0;

    int keyInsetPx = 0;

    int keyGapPx = 0;

    int rowSize = 0;

    boolean useSpaces = false;

    boolean silent;

    int keyboardVariant;

    private final int keysPerRowA;

    private final int keysPerRowB;

    private final int keysPerRowC;

    private final int keysPerRowD;

    private final int keysPerRowE;

    /**
     * Reference screen size in pixels against which scaleFactor is computed.
     */
    private final float REFERENCE_WIDTH;

    private final float REFERENCE_HEIGHT;

    /**
     * Key drawn in the pressed state by onInterceptTouchEvent, or null.
     */
    private KeyButtonView activeKey;

    int extraBottomMargin;

    /**
     * When set, the clear key's background keeps only its normal state, so it shows no pressed
     * image.
     */
    boolean isCompactLayout;

    private int verticalMargin;

    private int firstRowExtraMargin;

    boolean useAltDescriptions;

    boolean isGlobalCompactLayout;

    boolean isSpecialCompactLayout;

    int layoutMode;

    int keypadWidth;

    boolean isCompactKeys;

    /**
     * Constructor taking every layout option, with blank keys placed at random. Each field is
     * assigned before initKeypad because that call lays out and builds all keys at once, reading
     * these margins and flags.
     */
    public KeypadViewPopover(Context context, int keyboardType, int blankKeyCount, int rowSize, boolean useSpaces, int extraBottomMargin, int verticalMargin,
                             int firstRowExtraMargin, boolean isCompactLayout, int keypadWidth, boolean silent, int keyboardVariant, boolean useAltDescriptions,
                             boolean isGlobalCompactLayout, boolean isSpecialCompactLayout, int layoutMode, boolean isCompactKeys) {
        super(context);
        // initKeypad assigns silent and keyboardVariant again from the arguments, so these values
        // do not last.
        this.silent = false;
        this.keyboardVariant = 0;
        this.keysPerRowA = 11;
        this.keysPerRowB = 4;
        this.keysPerRowC = 4;
        this.keysPerRowD = 4;
        this.keysPerRowE = 10;
        this.REFERENCE_WIDTH = 480.0f;
        this.REFERENCE_HEIGHT = 800.0f;
        this.activeKey = null;
        this.extraBottomMargin = extraBottomMargin;
        this.isCompactLayout = isCompactLayout;
        this.verticalMargin = verticalMargin;
        this.firstRowExtraMargin = firstRowExtraMargin;
        this.useAltDescriptions = useAltDescriptions;
        this.isGlobalCompactLayout = isGlobalCompactLayout;
        this.isSpecialCompactLayout = isSpecialCompactLayout;
        this.layoutMode = layoutMode;
        this.keypadWidth = keypadWidth;
        this.isCompactKeys = isCompactKeys;

        this.initKeypad(keyboardType, blankKeyCount, null, rowSize, useSpaces, silent, keyboardVariant);
    }

    /**
     * Constructor without extra bottom margin, compact layout or special compact layout; blanks
     * are placed at random and isCompactKeys keeps its default false.
     */
    public KeypadViewPopover(Context context, int keyboardType, int blankKeyCount, int rowSize, boolean useSpaces, int keypadWidth, boolean silent, int keyboardVariant,
                             int verticalMargin, int firstRowExtraMargin, boolean useAltDescriptions, boolean isGlobalCompactLayout, int layoutMode) {
        super(context);
        this.extraBottomMargin = 0;
        this.isCompactLayout = false;
        this.silent = false;
        this.keyboardVariant = 0;
        this.isSpecialCompactLayout = false;
        this.keysPerRowA = 11;
        this.keysPerRowB = 4;
        this.keysPerRowC = 4;
        this.keysPerRowD = 4;
        this.keysPerRowE = 10;
        this.REFERENCE_WIDTH = 480.0f;
        this.REFERENCE_HEIGHT = 800.0f;
        this.activeKey = null;
        this.keypadWidth = keypadWidth;
        this.verticalMargin = verticalMargin;
        this.firstRowExtraMargin = firstRowExtraMargin;
        this.useAltDescriptions = useAltDescriptions;
        this.isGlobalCompactLayout = isGlobalCompactLayout;
        this.layoutMode = layoutMode;

        this.initKeypad(keyboardType, blankKeyCount, null, rowSize, useSpaces, silent, keyboardVariant);
    }

    /**
     * Constructor that copies blank positions from spacePattern instead of drawing them at random;
     * first-row margin, alternative descriptions, the global and special compact layouts and the
     * layout mode are all off.
     */
    public KeypadViewPopover(Context context, int keyboardType, int blankKeyCount, StringBuffer spacePattern, int rowSize, boolean useSpaces, int extraBottomMargin,
                             int verticalMargin, boolean isCompactLayout, int keypadWidth, boolean silent, int keyboardVariant) {
        super(context);
        this.firstRowExtraMargin = 0;
        this.silent = false;
        this.keyboardVariant = 0;
        this.useAltDescriptions = false;
        this.isGlobalCompactLayout = false;
        this.isSpecialCompactLayout = false;
        this.layoutMode = 0;
        this.keysPerRowA = 11;
        this.keysPerRowB = 4;
        this.keysPerRowC = 4;
        this.keysPerRowD = 4;
        this.keysPerRowE = 10;
        this.REFERENCE_WIDTH = 480.0f;
        this.REFERENCE_HEIGHT = 800.0f;
        this.activeKey = null;
        this.extraBottomMargin = extraBottomMargin;
        this.isCompactLayout = isCompactLayout;
        this.verticalMargin = verticalMargin;
        this.keypadWidth = keypadWidth;
        this.isCompactKeys = isCompactKeys;

        this.initKeypad(keyboardType, blankKeyCount, spacePattern, rowSize, useSpaces, silent, keyboardVariant);
    }

    /**
     * Constructor with a blank pattern and the compact keys option, all margins 0 and every other
     * layout flag off.
     */
    public KeypadViewPopover(Context context, int keyboardType, int blankKeyCount, StringBuffer spacePattern, int rowSize, boolean useSpaces, int keypadWidth,
                             boolean silent, int keyboardVariant, boolean isCompactKeys) {
        super(context);
        this.extraBottomMargin = 0;
        this.verticalMargin = 0;
        this.firstRowExtraMargin = 0;
        this.isCompactLayout = false;
        this.silent = false;
        this.keyboardVariant = 0;
        this.useAltDescriptions = false;
        this.isGlobalCompactLayout = false;
        this.isSpecialCompactLayout = false;
        this.layoutMode = 0;
        this.keysPerRowA = 11;
        this.keysPerRowB = 4;
        this.keysPerRowC = 4;
        this.keysPerRowD = 4;
        this.keysPerRowE = 10;
        this.REFERENCE_WIDTH = 480.0f;
        this.REFERENCE_HEIGHT = 800.0f;
        this.activeKey = null;
        this.keypadWidth = keypadWidth;
        this.isCompactKeys = isCompactKeys;

        this.initKeypad(keyboardType, blankKeyCount, spacePattern, rowSize, useSpaces, silent, keyboardVariant);
    }

    /**
     * Sets the margins of one column: keyParams is used for the fourth row's extra keys and
     * bottomKeyParams for the column's character or blank key. Both get the row gap plus
     * verticalMargin on top, and only fourth-row columns can get a bottom margin, from
     * extraBottomMargin.
     */
    private void applyMargins(LinearLayout.LayoutParams keyParams, LinearLayout.LayoutParams bottomKeyParams, int columnIndex, int rowIndex) {
        bottomKeyParams.topMargin = rowGap + verticalMargin;
        bottomKeyParams.bottomMargin = 0;

        keyParams.topMargin = rowGap + verticalMargin;
        keyParams.bottomMargin = 0;

        if (rowIndex == 0) {
            // Only the first row's character keys take the extra first-row margin; placeKey adds
            // firstRowExtraMargin to every row's y, since the whole grid moves down with the first
            // row.
            bottomKeyParams.topMargin += firstRowExtraMargin;
        }

        if (columnIndex == 0) {
            keyParams.leftMargin = leftEdgeMargin;
            keyParams.rightMargin = 0;

            // In the fourth row the first character follows the leading extra key, so it takes the
            // inter-key pad rather than the edge margin.
            if (rowIndex == 3 && keyboardType != 4) {
                bottomKeyParams.leftMargin = firstKeyLeftPad;
                bottomKeyParams.rightMargin = 0;
            } else {
                bottomKeyParams.leftMargin = leftEdgeMargin;
                bottomKeyParams.rightMargin = 0;
            }
        } else {
            if (keyboardType == 4) {
                bottomKeyParams.leftMargin = keyInsetPx;
                bottomKeyParams.rightMargin = 0;
                keyParams.leftMargin = keyGapPx;
                keyParams.rightMargin = 0;
            } else {
                bottomKeyParams.leftMargin = firstKeyLeftPad;
                bottomKeyParams.rightMargin = 0;
                keyParams.leftMargin = keyGapPx;
                keyParams.rightMargin = 0;
            }
        }

        if (rowIndex != 3) {
            return;
        }

        Logger2.logInfo("", SecurityProvider.decode("") + this.screenWidth + StringTable.text("") + this.screenHeight + SecurityProvider.decode("") + this.extraBottomMargin);
        // Screen sizes come from computeKeyLayout; with either one at 0, or a margin below 1, no
        // bottom margin is set.
        if (this.screenHeight == 0 || this.screenWidth == 0)
            return;

        if (this.extraBottomMargin < 1)
            return;

        // the bottom margin of the last row is capped at 50
        if (this.extraBottomMargin < 50) {
            Logger2.logInfo("", SecurityProvider.decode("") + this.extraBottomMargin);
            keyParams.bottomMargin = this.extraBottomMargin;
            bottomKeyParams.bottomMargin = this.extraBottomMargin;
        } else {
            // The field itself is clamped, so later reads see 50 too.
            this.extraBottomMargin = 50;
            Logger2.logInfo("", StringTable.text("") + this.extraBottomMargin);
            keyParams.bottomMargin = this.extraBottomMargin;
            bottomKeyParams.bottomMargin = this.extraBottomMargin;
        }
    }

    /**
     * Creates all key views inside the inflated layout. After the licence check it picks the
     * bottom row table and column count for the keyboard type, then walks keyChars column by
     * column through up to four rows, three on type 4, making blank keys for ' ' and character
     * keys otherwise. The fourth row also gets an extra key before its first character and one in
     * its ninth column. The bottom row is built last, from keyRows starting after the entries
     * already used by those extra keys.
     */
    public void buildKeypad() {
        // without a valid license only a toast is shown
        if (KeypadBase.licenseStatus != 2) {
            Toast.makeText(context, StringTable.text(""), Toast.LENGTH_LONG).show();
            // A refused keypad builds no keys, so keyViews stays empty and isReady reports false.
            this.isSpaced = false;
            return;
        }

        this.specialChars = TransKeyPopOver.specialChars;

        int keyRows[][];

        if (this.isCompactKeys) {
            // LinkedHashMap keeps insertion order, so the pairs reach Utils.convertMapToArray in
            // the order written.
            LinkedHashMap<Integer, Integer> compactRow = new LinkedHashMap<Integer, Integer>();
            compactRow.put(1, KEY_CAPS);
            compactRow.put(0, KEY_BACK);
            compactRow.put(2, KEY_CLEAR);
            compactRow.put(3, KEY_DONE);
            compactRow.put(4, KEY_SPACE);
            compactRow.put(9, KEY_HIDE);
            compactRow.put(5, KEY_SYMBOL);
            keyRows = Utils.convertMapToArray(compactRow);
        } else {
            keyRows = LAYOUT_ROWS_A;
        }

        int keysPerRow;
        if (keyboardType == 4) {
            // Type 4 always uses its own bottom row and four columns, overriding a compact row
            // chosen above.
            keyRows = LAYOUT_ROWS_C;
            resources.getIdentifier(spaceLabel, SecurityProvider.decode(""), packageName);
            keysPerRow = 4;
        } else {
            if (keyboardType == 9) {
                if (this.isCompactKeys) {
                    // Type 9's compact row has the next key where the other types have the clear
                    // key.
                    LinkedHashMap<Integer, Integer> compactRow = new LinkedHashMap<Integer, Integer>();
                    compactRow.put(1, KEY_CAPS);
                    compactRow.put(0, KEY_BACK);
                    compactRow.put(2, KEY_NEXT);
                    compactRow.put(3, KEY_DONE);
                    compactRow.put(4, KEY_SPACE);
                    compactRow.put(9, KEY_HIDE);
                    compactRow.put(5, KEY_SYMBOL);
                    keyRows = Utils.convertMapToArray(compactRow);
                } else {
                    keyRows = LAYOUT_ROWS_B;
                }
            }
            resources.getIdentifier(emptyKeyName, StringTable.text(""), packageName);
            keysPerRow = 11;
        }

        int keyCount;
        // Caps the number of character keys at the length of the type's code table; blank keys are
        // not counted, and an unknown type builds none.
        switch (keyboardType) {
        case 4:
            keyCount = LAYOUT_CODES_4.length;
            break;
        case 5:
            keyCount = LAYOUT_CODES_5.length;
            break;
        case 6:
            keyCount = LAYOUT_CODES_6.length;
            break;
        case 7:
            keyCount = LAYOUT_CODES_7.length;
            break;
        case 8:
            keyCount = LAYOUT_CODES_8.length;
            break;
        case 9:
            keyCount = LAYOUT_CODES_9.length;
            break;
        default:
            keyCount = 0;
            break;
        }

        // Background ids must be loaded before measureKeyDrawable runs, since it applies them to
        // each character key.
        this.loadResourceIds();

        String keyImageName = null;
        // number of bottom-row keys already placed in the fourth row
        int bottomKeyIndex = 0;
        // charIndex runs over keyChars including blanks; keyCodeIndex counts only character keys
        // and becomes each one's code and image number.
        int charIndex = 0;
        int keyCodeIndex = 0;

        // Type 4 stops after three rows; its fourth character row is never built.
        for (int keyRowIndex = 0; keyRowIndex < 4 && (keyboardType != 4 || keyRowIndex != 3); keyRowIndex++) {
            LinearLayout rowView = (LinearLayout) findViewById(resources.getIdentifier(ROW_IDS[keyRowIndex], SecurityProvider.decode(""), packageName));

            for (int keyColIndex = 0; keyColIndex < keysPerRow; keyColIndex++) {
                // keyParams sizes the fourth row's extra keys and leftRightKeyLayout the character
                // or blank key of this column.
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams leftRightKeyLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                applyMargins(keyParams, leftRightKeyLayout, keyColIndex, keyRowIndex);

                if (keyRowIndex == 3) {
                    // fourth row, first column: extra key in front of the characters
                    if (keyColIndex == 0) {
                        // Types 6 and 8 choose the leading key's image by isSpecialCompactLayout;
                        // other types use one fixed name.
                        if (keyboardType != 6 && keyboardType != 8) {
                            keyImageName = CHAR_PREFIXES[PREFIX_INDEX_ALT] + StringTable.text("");
                        } else {
                            keyImageName = this.isSpecialCompactLayout
                                    ? CHAR_PREFIXES[PREFIX_INDEX_ALT] + StringTable.text("")
                                    : CHAR_PREFIXES[PREFIX_INDEX_ALT] + SecurityProvider.decode("");
                        }
                        // The code comes from the first pair of LAYOUT_ROWS_A whatever keyRows
                        // holds.
                        KeyButtonView keyView = new KeyButtonView(context, LAYOUT_ROWS_A[0][1]);

                        Rect bounds = measureKeyDrawable(keyView, keyImageName, keyImageName + SecurityProvider.decode(""));
                        keyView.setOnClickListener(this);

                        // The width snaps to the nearest column step so the key covers whole
                        // columns; the height is only scaled.
                        keyParams.width = findNearestStep(Math.round(bounds.right * this.displayScale));
                        keyParams.height = Math.round(bounds.bottom * this.displayScale);

                        keyView.setLayoutParams(keyParams);

                        keyView.setFocusable(false);
                        // On type 9 the key is made invisible but keeps its space, so the
                        // characters after it stay in the same columns.
                        if (keyboardType == 9) {
                            keyView.setVisibility(INVISIBLE);
                        } else if (keyboardType != 6 && keyboardType != 8) {
                            keyView.setContentDescription(SecurityProvider.decode(""));
                        } else {
                            keyView.setContentDescription(StringTable.text(""));
                        }

                        rowView.addView(keyView);

                        if (this.silent)
                            keyView.setSoundEffectsEnabled(false);

                        // No continue follows: this same column still takes a character from
                        // keyChars below, next to the leading key.
                        bottomKeyIndex++;
                        this.measuredKeyWidth = Math.round((bounds.right - bounds.left) * this.displayScale);
                    }

                    // fourth row, ninth column: extra key closing the row
                    if (keyColIndex == 8) {
                        // The break below ends the row before a character is read, so the fourth
                        // row holds eight columns of characters or blanks between its two extra
                        // keys.
                        keyImageName = CHAR_PREFIXES[PREFIX_INDEX_ALT] + LAYOUT_ROWS_A[1][0];
                        KeyButtonView keyView = new KeyButtonView(context, LAYOUT_ROWS_A[1][1]);

                        Rect bounds = measureKeyDrawable(keyView, keyImageName, keyImageName + StringTable.text(""));
                        keyView.setOnClickListener(this);

                        keyParams.width = findNearestStep(Math.round(bounds.right * this.displayScale));
                        keyParams.height = Math.round(bounds.bottom * this.displayScale);

                        keyView.setLayoutParams(keyParams);

                        keyView.setFocusable(false);
                        if (this.useAltDescriptions) {
                            keyView.setContentDescription(SecurityProvider.decode(""));
                        } else {
                            keyView.setContentDescription(StringTable.text(""));
                        }

                        rowView.addView(keyView);

                        if (this.silent) {
                            keyView.setSoundEffectsEnabled(false);
                        }
                        bottomKeyIndex++;
                        break;
                    }
                }

                // Only the column loop ends; each later row stops here too, though the fourth row
                // still gets its leading extra key, which is added before this check.
                if (charIndex >= this.keyChars.length())
                    break;

                char charKey = keyChars.charAt(charIndex);
                charIndex++;

                // inserted blank key
                if (charKey == ' ') {
                    KeyButtonView keyView = new KeyButtonView(context, KEY_BLANK);
                    if (keyboardType == 4)
                        keyImageName = spaceLabel;
                    else
                        keyImageName = emptyKeyName;
                    // A blank uses the same drawable for both states, so it never looks pressed.
                    // Blanks are not passed to placeKey and get no click listener.
                    Rect drawableSize = measureKeyDrawable(keyView, keyImageName, keyImageName);

                    keyView.setOnTouchListener(this);

                    // Blank widths snap to a column step like the extra keys; character key widths
                    // below are only scaled.
                    leftRightKeyLayout.width = findNearestStep(Math.round(drawableSize.right * this.displayScale));
                    leftRightKeyLayout.height = Math.round(drawableSize.bottom * this.displayScale);

                    keyView.setLayoutParams(leftRightKeyLayout);
                    if (this.useAltDescriptions) {
                        keyView.setContentDescription("");
                    } else {
                        keyView.setContentDescription("");
                    }
                    rowView.addView(keyView);
                } else {
                    // Once keyCount character keys exist the row stops, even if keyChars holds
                    // more characters.
                    if (keyCount <= keyCodeIndex)
                        break;

                    // normal character key
                    char key = (char) CipherBase.DEC_WORD(charKey);

                    // Image numbers: letters use their alphabet offset, so 'c' gives 2; digits use
                    // the key's position keyCodeIndex, not their value; other characters use the
                    // digit prefix at positions 10 to 20 and the special prefix otherwise, less 11
                    // from position 21 on, so position 25 gives special image 14. A whitespace
                    // character keeps the previous key's name.
                    if (Character.isLowerCase(key)) {
                        keyImageName = CHAR_PREFIXES[PREFIX_INDEX_LOWER] + (key - 'a');
                    } else if (Character.isUpperCase(key)) {
                        keyImageName = CHAR_PREFIXES[PREFIX_INDEX_UPPER] + (key - 'A');
                    } else if (Character.isDigit(key)) {
                        if (keyboardType == 4)
                            keyImageName = CHAR_PREFIXES[PREFIX_INDEX_NUM] + keyCodeIndex;
                        else
                            keyImageName = CHAR_PREFIXES[PREFIX_INDEX_DIGIT] + keyCodeIndex;
                    } else if (!Character.isSpace(key)) {
                        if ((keyCodeIndex >= 10) && (keyCodeIndex < 21)) {
                            keyImageName = CHAR_PREFIXES[PREFIX_INDEX_DIGIT] + keyCodeIndex;
                        } else {
                            int imageIndex = keyCodeIndex >= 21 ? keyCodeIndex - 11 : keyCodeIndex;
                            keyImageName = CHAR_PREFIXES[PREFIX_INDEX_SPECIAL] + imageIndex;
                        }
                    }

                    // The position among character keys is the key code, so codes run 0, 1, 2 in
                    // build order.
                    KeyButtonView keyView = new KeyButtonView(context, keyCodeIndex);
                    if (this.useAltDescriptions) {
                        keyView.setContentDescription(mapDescription(String.valueOf(key)));
                    } else {
                        keyView.setContentDescription(SecurityProvider.decode(""));
                    }

                    // isSpecialChar can be true only on type 9.
                    if (!isSpecialChar(key)) {
                        keyView.setClickable(true);
                        keyView.setOnTouchListener(this);
                        keyView.setOnClickListener(this);
                    } else {
                        // disabled character: shown as a blank key and counted per row
                        keyImageName = emptyKeyName;
                        int keyCode = keyView.keyCode;
                        // Buckets by code: 0 to 8 is the first row, 9 to 18 the second, 19 to 27
                        // the third and 28 to 31 the fourth, so code 20 counts in the third;
                        // higher codes are not counted.
                        if (keyCode <= 8) {
                            keyCountsByRow[0]++;
                        } else if (keyCode <= 18) {
                            keyCountsByRow[1]++;
                        } else if (keyCode <= 27) {
                            keyCountsByRow[2]++;
                        } else if (keyCode <= 31) {
                            keyCountsByRow[3]++;
                        }
                        // Setting KEY_BLANK before measuring makes measureKeyDrawable treat the
                        // key as a background key, and setKeyBackground then leaves it alone.
                        keyView.keyCode = KEY_BLANK;
                    }

                    Rect bounds = measureKeyDrawable(keyView, keyImageName, keyImageName + StringTable.text(""));

                    leftRightKeyLayout.width = Math.round(bounds.right * this.displayScale);
                    leftRightKeyLayout.height = Math.round(bounds.bottom * this.displayScale);

                    keyView.setLayoutParams(leftRightKeyLayout);
                    keyView.setFocusable(false);
                    rowView.addView(keyView);

                    keyCodeIndex++;

                    // placeKey gets the character as its index and the column counted with blanks,
                    // so hit rectangles line up with blank columns too.
                    placeKey(keyView, key, keyImageName, keyRowIndex, keyColIndex);

                    if (this.silent) {
                        keyView.setSoundEffectsEnabled(false);
                    }
                }
            }
        }

        LinearLayout bottomRowGroup = (LinearLayout) findViewById(resources.getIdentifier(ROW_IDS[4], SecurityProvider.decode(""), packageName));
        // Only tells the first bottom-row key, which takes the edge margin, apart from the rest.
        int keyRowIter = 0;

        for (; bottomKeyIndex < keyRows.length; bottomKeyIndex++) {
            // An entry coded KEY_HIDE is passed over and the following entry is built in its
            // place.
            if (keyRows[bottomKeyIndex][1] == KEY_HIDE) {
                bottomKeyIndex++;
            }
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            keyParams.bottomMargin = keyParams.topMargin = rowGap;

            if (keyRowIter == 0) {
                keyRowIter++;

                keyParams.leftMargin = leftEdgeMargin;
                keyParams.rightMargin = 0;
            } else {
                if (keyboardType == 4) {
                    keyParams.leftMargin = keyInsetPx;
                    keyParams.rightMargin = 0;
                } else {
                    keyParams.leftMargin = keyGapPx;
                    keyParams.rightMargin = 0;
                }
                keyRowIter++;
            }

            String spaceKeyImageName;
            // Type 4 names its bottom keys with the misc prefix, other types with the alt prefix.
            if (keyboardType == 4) {
                spaceKeyImageName = CHAR_PREFIXES[PREFIX_INDEX_MISC] + keyRows[bottomKeyIndex][0];
            } else {
                spaceKeyImageName = CHAR_PREFIXES[PREFIX_INDEX_ALT] + keyRows[bottomKeyIndex][0];
            }

            KeyButtonView keyView = new KeyButtonView(context, keyRows[bottomKeyIndex][1]);

            // some keys have a variant image per layout mode
            String modeImageName;
            if (spaceKeyImageName.equals(StringTable.text("")) || spaceKeyImageName.equals(SecurityProvider.decode("")) || spaceKeyImageName.equals(StringTable.text(""))
                    || spaceKeyImageName.equals(SecurityProvider.decode("")) || spaceKeyImageName.equals(StringTable.text("")) || spaceKeyImageName.equals(SecurityProvider.decode(""))
                    || spaceKeyImageName.equals(StringTable.text("")) || spaceKeyImageName.equals(SecurityProvider.decode("")) || spaceKeyImageName.equals(StringTable.text(""))
                    || spaceKeyImageName.equals(SecurityProvider.decode(""))) {
                // Layout modes 1 to 14 append a mode suffix; any other mode keeps the base name.
                switch (this.layoutMode) {
                case 1:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 2:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 3:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 4:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 5:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 6:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 7:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 8:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 9:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 10:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 11:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 12:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                case 13:
                    modeImageName = spaceKeyImageName + StringTable.text("");
                    break;
                case 14:
                    modeImageName = spaceKeyImageName + SecurityProvider.decode("");
                    break;
                default:
                    modeImageName = spaceKeyImageName;
                    break;
                }
            } else {
                modeImageName = spaceKeyImageName;
            }

            // use the variant only if such a drawable exists
            int imgResourceId = resources.getIdentifier(modeImageName, StringTable.text(""), packageName);
            // getIdentifier returns 0 for an unknown name, so a mode without its own image falls
            // back to the base one.
            if (imgResourceId != 0)
                spaceKeyImageName = modeImageName;

            Rect drawableSize = measureKeyDrawable(keyView, spaceKeyImageName, spaceKeyImageName + SecurityProvider.decode(""));

            keyView.setOnClickListener(this);

            // last key of the row requires right margin
            if (bottomKeyIndex == keyRows.length - 1) {
                // A right margin equal to the left edge margin keeps the bottom row's two ends
                // alike.
                keyParams.rightMargin = leftEdgeMargin;
            }

            keyParams.width = findNearestStep(Math.round(drawableSize.right * this.displayScale));
            keyParams.height = Math.round(drawableSize.bottom * this.displayScale);

            keyView.setLayoutParams(keyParams);

            keyView.setFocusable(false);

            // Function keys get fixed descriptions by code.
            if (keyView.keyCode == KEY_DONE) {
                keyView.setContentDescription(StringTable.text(""));
            } else if (keyView.keyCode == KEY_CLEAR) {
                keyView.setContentDescription(SecurityProvider.decode(""));
            } else if (keyView.keyCode == KEY_NEXT) {
                keyView.setContentDescription(StringTable.text(""));
            } else if (keyView.keyCode == KEY_SYMBOL) {
                keyView.setContentDescription(SecurityProvider.decode(""));
            } else if (keyView.keyCode == KEY_HIDE) {
                keyView.setContentDescription(StringTable.text(""));
            } else if (keyView.keyCode == KEY_BACK) {
                keyView.setContentDescription(SecurityProvider.decode(""));
            }

            // With alternative descriptions, only the space key gets a description besides the six
            // function keys above; otherwise every key outside those six codes, space included,
            // gets one shared description.
            if (this.useAltDescriptions) {
                if (keyView.keyCode == KEY_SPACE) {
                    keyView.setContentDescription(StringTable.text(""));
                }
            } else {
                if (keyView.keyCode != KEY_DONE && keyView.keyCode != KEY_CLEAR && keyView.keyCode != KEY_NEXT && keyView.keyCode != KEY_SYMBOL
                        && keyView.keyCode != KEY_HIDE && keyView.keyCode != KEY_BACK)
                    keyView.setContentDescription(StringTable.text(""));
            }

            bottomRowGroup.addView(keyView);

            if (keyRows[bottomKeyIndex][1] == KEY_BACK) {
                // Marks the back key long-clickable; no long-click listener is set here.
                keyView.setLongClickable(true);
            }
            if (this.silent) {
                keyView.setSoundEffectsEnabled(false);
            }
        }
    }

    // inserts blank keys at random positions of the key characters
    private void addRandomSpaces() {
        int emptyCount = 0;
        int keyEntryCount = keyChars.length();

        // Target length of keyChars once blanks are added, for every type except 5 and 6, which
        // always get exactly five blanks.
        int endKeyIndex = targetPadLength + keyEntryCount;

        Random rand;
        try {
            // The algorithm name comes from StringTable; if it is unavailable the exception is
            // only logged and keyChars gets no blanks, though type 9's suffix is still appended
            // below.
            rand = SecureRandom.getInstance(StringTable.text(""));

            switch (keyboardType) {
            case 5:
            case 6:
                // one blank in each row, two in the third
                emptyCount = rand.nextInt(11);
                keyChars.insert(emptyCount, ' ');

                emptyCount = rand.nextInt(11);
                // Offsets advance by 11 per row to match the eleven columns buildKeypad lays out
                // per row; the third and fourth draws both land in the third row.
                keyChars.insert(emptyCount + 11, ' ');

                emptyCount = rand.nextInt(10);
                keyChars.insert(emptyCount + 22, ' ');

                emptyCount = rand.nextInt(11);
                keyChars.insert(emptyCount + 22, ' ');

                emptyCount = rand.nextInt(8);
                keyChars.insert(emptyCount + 33, ' ');
                break;
            case 7:
            case 8:
                // one blank in the first row, the rest after it
                emptyCount = rand.nextInt(11);
                keyChars.insert(emptyCount, ' ');

                // Later blanks go at 11 plus a draw below the original length minus 11, which must
                // be above 0 because Random.nextInt rejects a bound of 0 or less.
                int keyListIndexBase = keyEntryCount - 11;
                while (keyEntryCount < endKeyIndex) {
                    emptyCount = rand.nextInt(keyListIndexBase);
                    keyChars.insert(emptyCount + 11, ' ');
                    int newCount = keyChars.length();

                    // keyEntryCount follows the growing length, so the loop stops once keyChars
                    // reaches endKeyIndex, with the first-row blank counted in it after the first
                    // pass. With 40 characters and targetPadLength 4 the length goes 41, 42, 43,
                    // 44: four blanks in all.
                    if (keyEntryCount < newCount) {
                        keyEntryCount = newCount;
                    }
                }
                break;
            default:
                // Blanks go anywhere in the current string, the bound growing with each insert,
                // until targetPadLength blanks are added; with 10 characters and a target of 3 the
                // length goes 11, 12, 13.
                while (keyEntryCount < endKeyIndex) {
                    emptyCount = rand.nextInt(keyEntryCount);
                    keyChars.insert(emptyCount, ' ');
                    int newCount = keyChars.length();

                    if (keyEntryCount < newCount) {
                        keyEntryCount = newCount;
                    }
                }
                break;
            }

        } catch (NoSuchAlgorithmException e) {
            Logger2.logInfo(SecurityProvider.decode(""), e.getStackTrace().toString());
        }

        if (keyboardType == 9) {
            // Appended after all blanks are placed, so its characters follow every blank.
            keyChars.append(StringTable.text(""));
        }
    }

    // copies the blank positions of a given pattern into the key characters
    private void copySpaces(StringBuffer emptyKeyBuffer, StringBuffer key) {
        int keyLength = emptyKeyBuffer.length();
        // Scanning in ascending order makes each blank land at its pattern index: pattern "a b"
        // with key "xy" inserts at 1 and gives "x y".
        for (int index = 0; index < keyLength; index++) {
            char indexKey = emptyKeyBuffer.charAt(index);
            if (indexKey == ' ')
                key.insert(index, ' ');
        }

    }

    /**
     * Shared setup of every constructor: copies the type's code table into keyChars, places the
     * blanks, inflates the keypad layout, then runs computeKeyLayout and buildKeypad in that
     * order. context, resources and packageName are set before the layout steps because each of
     * them looks up resources by name.
     */
    private void initKeypad(int keyboardType, int blankKeyCount, StringBuffer key, int rowSize, boolean useSpaces, boolean silent, int keyboardVariant) {
        this.keyboardType = keyboardType;
        this.targetPadLength = blankKeyCount;
        // An unknown type leaves keyChars empty, and buildKeypad then makes no character keys.
        this.keyChars = new StringBuffer(50);
        this.rowSize = rowSize;
        this.useSpaces = useSpaces;
        this.silent = silent;
        this.keyboardVariant = keyboardVariant;

        int rowLength = 0;
        switch (keyboardType) {
        case 4:
            rowLength = LAYOUT_CODES_4.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_4[index]);
            }
            break;
        case 5:
            rowLength = LAYOUT_CODES_5.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_5[index]);
            }
            break;
        case 6:
            rowLength = LAYOUT_CODES_6.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_6[index]);
            }
            break;
        case 7:
            rowLength = LAYOUT_CODES_7.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_7[index]);
            }
            break;
        case 8:
            rowLength = LAYOUT_CODES_8.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_8[index]);
            }
            break;
        case 9:
            rowLength = LAYOUT_CODES_9.length;
            for (int index = 0; index < rowLength; index++) {
                keyChars.append((char) LAYOUT_CODES_9[index]);
            }
            break;
        default:
            break;
        }
        this.context = this.getContext();
        this.resources = this.getResources();
        this.packageName = context.getPackageName();

        // place the blank keys
        if (key == null) {
            addRandomSpaces();
        } else {
            copySpaces(key, keyChars);
        }

        int viewLayoutId = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
        this.inflater = (LayoutInflater) context.getSystemService(SecurityProvider.decode(""));

        // Inflated without a parent and then added as this view's child.
        this.keypadView = inflater.inflate(viewLayoutId, null);

        this.addView(keypadView);
        this.computeKeyLayout();
        this.buildKeypad();

        // onTouch returns false, so this listener leaves touches to the normal handling.
        this.setOnTouchListener(this);
    }

    /**
     * Loads the drawable named normalBgName, attaches it to the key and returns its intrinsic size
     * as a Rect from 0,0. Character keys get it as their image over a state background; function,
     * blank and disabled keys get a state list background with abnormalBgName for the pressed
     * state. An unknown name makes Resources.getDrawable throw, which is caught and gives a Rect
     * of size 0, so the key is laid out 0 by 0.
     */
    private Rect measureKeyDrawable(KeyButtonView keyView, String normalBgName, String abnormalBgName) {
        // Empty keys use their one drawable for both states.
        if (normalBgName.equals(emptyKeyName))
            abnormalBgName = normalBgName;
        Drawable drawable;
        Rect measured = null;

        try {
            int imgResourceId = resources.getIdentifier(normalBgName, SecurityProvider.decode(""), packageName);
            drawable = resources.getDrawable(imgResourceId);

            if (drawable == null)
                return null;

            if (keyView.keyCode >= 0 && !normalBgName.equals(emptyKeyName)) {
                // character key: the drawable is the key's image
                if (this.keyboardVariant == 1)
                    applyKeyBackground(keyView);
                else
                    setKeyBackground(keyView, false);

                keyView.setImageDrawable(drawable);
            } else {
                // function or blank key: the drawable is the key's background
                StateListDrawable stateDrawable = new StateListDrawable();

                imgResourceId = resources.getIdentifier(abnormalBgName, StringTable.text(""), packageName);
                Drawable abnormalDrawable = resources.getDrawable(imgResourceId);

                // A negated state attribute matches when the key is not pressed.
                stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, drawable);

                // In the compact layout the clear key gets no pressed state.
                if (!(this.isCompactLayout && keyView.keyCode == KEY_CLEAR)) {
                    if (abnormalDrawable != null)
                        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, abnormalDrawable);
                }

                keyView.setBackgroundDrawable(stateDrawable);
            }

            measured = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        } catch (Exception e) {
            Logger2.logError("", SecurityProvider.decode("") + e.toString());
            measured = new Rect(0, 0, 0, 0);
        }

        return measured;
    }

    /**
     * Background for keyboardVariant 1, where a state list shows the pressed look because
     * onInterceptTouchEvent does no manual highlighting. Only character keys change: type 4 uses
     * the normal and pressed pair; other types use the special background for the first ten codes,
     * except on type 9, and the wide one otherwise.
     */
    private void applyKeyBackground(KeyButtonView key) {

        if (key != null) {
            if (key.keyCode >= 0) {
                if (keyboardType == 4) {
                    Drawable normalKeyDrawable = this.resources.getDrawable(this.idNormalBg);
                    Drawable pressedKeyDrawable = this.resources.getDrawable(this.idPressedBg);

                    StateListDrawable stateDrawable = new StateListDrawable();

                    stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, normalKeyDrawable);
                    stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedKeyDrawable);
                    key.setBackgroundDrawable(stateDrawable);
                } else {

                    int specialKeyResId = (keyboardType != 9) && (key.keyCode < 10) ? this.idSpecialBg : this.idWideBg;

                    Drawable specialKeyDrawable = this.resources.getDrawable(specialKeyResId);
                    Drawable specialPressedDrawable = this.resources.getDrawable(this.idSpecialPressedBg);

                    StateListDrawable stateDrawable = new StateListDrawable();

                    stateDrawable.addState(new int[] {-android.R.attr.state_pressed}, specialKeyDrawable);
                    stateDrawable.addState(new int[] {android.R.attr.state_pressed}, specialPressedDrawable);
                    key.setBackgroundDrawable(stateDrawable);
                }
            }
        }
    }

    /**
     * Returns a new ARGB_8888 copy of bitmap with its corners cut to the given radius and left
     * transparent; the input bitmap is not drawn on.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // This is the bitmap we are going to return. It also is
        // where we are going to draw the rounder corner image.
        Bitmap roundBitamp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitamp);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so the corners outside the rounded shape stay
        // empty.
        canvas.drawARGB(0, 0, 0, 0);

        // Draw a rounded corner rectangle.
        // We use this rectangle to draw our bitmap on it.
        int color = 0xff424242;
        paint.setColor(color);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // SRC_IN keeps the source only where the rounded shape was drawn, so only the paint's
        // alpha matters here, not its grey colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundBitamp;
    }

    /**
     * Reads the screen metrics, derives scaleFactor, displayScale, the common scaled gap and
     * stepPositions, and returns the screen width. Must run before buildKeypad, which sizes every
     * key with these values.
     */
    public int computeKeyLayout() {

        keypadCalculator = new ScreenMetrics();
        keypadCalculator.init(this.context);
        keypadCalculator.calculate();

        screenHeight = keypadCalculator.getScreenHeight();
        screenWidth = keypadCalculator.getScreenWidth();
        paddingScale = keypadCalculator.getScaleRatio();
        keySpacingScale = keypadCalculator.getDensity();

        int width = screenWidth;

        if (keypadCalculator.isPortrait()) {
            // The REFERENCE values are floats, so the division is done in float: 1080 pixels in
            // portrait gives 2.25.
            scaleFactor = (width / REFERENCE_WIDTH);
        } else {
            scaleFactor = (width / REFERENCE_HEIGHT);
        }

        if (keypadCalculator.screenInches > 6) {
            scaleFactor = 1.0f;
        }

        int keysPerRow = 11;
        if (keyboardType == 4) {
            keysPerRow = 4;
        }

        float gapUnit = 4;
        this.firstKeyLeftPad = (int) (keySpacingScale * gapUnit / 1.5f);

        this.leftEdgeMargin = 4;

        // A width of 0, or one wider than the screen, means the full screen width.
        if (this.keypadWidth == 0 || this.keypadWidth > screenWidth) {
            this.keypadWidth = screenWidth;
        }
        // The pad is fixed at 4 unscaled pixels for the scale formula below and then replaced by
        // the scaled gap.
        this.firstKeyLeftPad = 4;

        // the width of a digit key image is the reference for scaling
        int imgResourceId;
        if (keyboardType == 4) {
            imgResourceId = resources.getIdentifier(CHAR_PREFIXES[PREFIX_INDEX_NUM] + SecurityProvider.decode(""), StringTable.text(""), packageName);
        } else {
            imgResourceId = resources.getIdentifier(CHAR_PREFIXES[PREFIX_INDEX_DIGIT] + SecurityProvider.decode(""), StringTable.text(""), packageName);
        }

        // The reference drawable must exist: an unknown id makes Resources.getDrawable throw, and
        // nothing here catches it.
        int drawableWidth = resources.getDrawable(imgResourceId).getIntrinsicWidth();
        float sidePadding = keySpacingScale * 10.0f;
        // Scale so that keysPerRow reference keys and their pads fill the width left after side
        // padding and edge margins. For width 1080, density 3, drawable width 60 and 11 columns:
        // (1080 - 60 - 8) / (660 + 40), about 1.446.
        displayScale = (keypadWidth - sidePadding * 2.0f - leftEdgeMargin * 2) / (drawableWidth * keysPerRow + firstKeyLeftPad * (keysPerRow - 1));

        // Continuing the example, the gap is round(5.78) = 6 and the scaled key width round(86.7)
        // = 87.
        int gap = Math.round(gapUnit * displayScale);
        firstKeyLeftPad = gap;
        rowGap = gap;
        keyGapPx = gap;
        keyInsetPx = gap;

        int scaledKeyWidth = Math.round(drawableWidth * displayScale);

        // right edge of each column, used to snap key widths
        stepPositions = new HashMap<Integer, Integer>();
        for (int index = 0; index < keysPerRow; index++) {
            // Step n is the right edge of n keys and n - 1 gaps: 87, 180, 273 and so on in the
            // example.
            stepPositions.put(index + 1, Math.round(scaledKeyWidth * (index + 1) + firstKeyLeftPad * index));
        }

        return screenWidth;
    }

    // find the step position nearest to the passed x position
    private int findNearestStep(int xPos) {
        if (stepPositions != null) {
            // Looks for the first step at or beyond xPos and returns whichever of it and the step
            // before is closer, ties going to the lower. With steps 87, 180, 273: 90 gives 87, 150
            // gives 180, and 50 gives 87 because the first step is returned directly. With no such
            // step found, or no map, xPos is returned unchanged.
            for (int index = 1; index < stepPositions.size(); index++) {
                if (stepPositions.get(index) != null && stepPositions.get(index) >= xPos) {
                    if (index == 1) {
                        return stepPositions.get(index);
                    }

                    int upperStepDiff = stepPositions.get(index) - xPos;
                    if (upperStepDiff < xPos - stepPositions.get(index - 1)) {
                        return stepPositions.get(index);
                    }
                    return stepPositions.get(index - 1);
                }
            }
        }

        return xPos;
    }

    /**
     * Manual highlighting used by onInterceptTouchEvent and onClick: sets the pressed or normal
     * background resource of a character key. Null keys and keys with negative codes, disabled
     * ones included, are left alone, so callers may pass activeKey without checking it.
     */
    private void setKeyBackground(KeyButtonView key, boolean pressedState) {

        if (key != null) {
            if (key.keyCode >= 0) {
                if (pressedState) {
                    if (keyboardType == 4) {
                        key.setBackgroundResource(this.idPressedBg);
                        return;
                    }
                    key.setBackgroundResource(this.idSpecialPressedBg);
                    return;
                }
                if (keyboardType == 4) {
                    key.setBackgroundResource(this.idNormalBg);
                    return;
                }
                // The first ten character codes get the special background except on type 9; all
                // other character keys get the wide one.
                if (keyboardType != 9 && key.keyCode < 10) {
                    key.setBackgroundResource(this.idSpecialBg);
                    return;
                }
                key.setBackgroundResource(this.idWideBg);
            }
        }
    }

    /**
     * Looks up the five background ids by name once per build; an unknown name gives 0, and
     * setBackgroundResource(0) then removes the key's background.
     */
    private void loadResourceIds() {
        this.idSpecialBg = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
        this.idWideBg = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
        this.idSpecialPressedBg = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
        this.idNormalBg = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
        this.idPressedBg = resources.getIdentifier(SecurityProvider.decode(""), StringTable.text(""), packageName);
    }

    public int getKeyboardType() {
        return keyboardType;
    }

    /**
     * Decodes the resource, rounds its corners with radius 12 and wraps the result; the decoded
     * original can be recycled because the returned drawable holds only the copy that roundCorners
     * drew into.
     */
    public static Drawable makeRoundedDrawable(Resources res, int imageId) {
        Bitmap bitmapOrg = BitmapFactory.decodeResource(res, imageId);
        Bitmap roundedBitmap = roundCorners(bitmapOrg, 12f);
        BitmapDrawable d = new BitmapDrawable(res, roundedBitmap);
        bitmapOrg.recycle();
        return d;
    }

    /**
     * Drives highlighting and release when keyboardVariant is not 1. Down and move events
     * highlight the key under the finger; a release on the key pressed at down, with no move,
     * returns false so the event goes on to that key, while any other release reports the key
     * under the finger straight to actionListener. That call has no null check, so a listener must
     * be set before such a release.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.keyboardVariant == 1)
            return super.onInterceptTouchEvent(ev);

        // find the key where the touch occurred
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();

        KeyButtonView key = findKeyAt(touchX, touchY);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchedKey = key;
            touchMoved = false;
            break;
        case MotionEvent.ACTION_UP:

            // A plain tap is left to the key's click listener, and onClick then reports it, so the
            // key is not reported twice.
            if (key == touchedKey && !touchMoved) {
                return false;
            }

            touchX = (int) ev.getX();
            touchY = (int) ev.getY();

            // The coordinates are read again from the same event, so this finds the same key as
            // above.
            KeyButtonView releasedKey = findKeyAt(touchX, touchY);

            if (releasedKey != null) {
                actionListener.onKey(releasedKey);
                setKeyBackground(releasedKey, false);

                activeKey = null;
            } else {
                // Released away from every key: only the highlight is cleared.
                setKeyBackground(activeKey, false);

                activeKey = null;
            }

            lastKeyIndex = 0;
            currentKeyIndex = 0;

            return super.onInterceptTouchEvent(ev);
        case MotionEvent.ACTION_MOVE:
            break;
        default:
            return super.onInterceptTouchEvent(ev);
        }

        // down and move: highlight the key under the finger
        if (touchedKey != key) {
            // Once the finger leaves the key it went down on, the release no longer counts as a
            // tap.
            touchMoved = true;
        }

        // Disabled characters carry KEY_BLANK; over one the highlight is cleared while activeKey
        // is kept.
        if (key != null && key.keyCode == KEY_BLANK) {
            setKeyBackground(activeKey, false);
            return false;
        }

        if (key != null) {
            currentKeyIndex = key.keyIndex;

            // prevent repeated highlighting
            if (lastKeyIndex != currentKeyIndex) {
                lastKeyIndex = currentKeyIndex;
                setKeyBackground(activeKey, false);
                setKeyBackground(key, true);
                activeKey = key;
            }
        } else {
            // Off every key the index resets to 0, the value meaning none.
            lastKeyIndex = 0;
            currentKeyIndex = 0;

            setKeyBackground(activeKey, false);
            activeKey = null;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns the intrinsic size of the named drawable as a Rect from 0,0 without touching any
     * view, or a Rect of size 0 when the drawable cannot be loaded.
     */
    public Rect measureDrawable(String drawableName) {
        Drawable drawable;
        int imgResourceId;
        imgResourceId = resources.getIdentifier(drawableName, SecurityProvider.decode(""), getContext().getPackageName());
        Rect measured = null;

        try {
            drawable = resources.getDrawable(imgResourceId);
            if (drawable == null)
                return null;

            measured = new Rect();
            measured.left = 0;
            measured.right = drawable.getIntrinsicWidth();
            measured.top = 0;
            measured.bottom = drawable.getIntrinsicHeight();
        } catch (Exception e) {
            measured = new Rect(0, 0, 0, 0);
        }

        return measured;
    }

    /**
     * Records where a character key sits for findKeyAt, computing its rectangle from the column
     * step model rather than reading the laid-out view; all keys share the size of the first key's
     * drawable. x is leftEdgeMargin plus columnIndex times step width plus gap: with step 87, gap
     * 6 and edge 4, column 2 gives 4 + 174 + 12 = 190.
     */
    public void placeKey(KeyButtonView key, int keypadIndex, String keyName, int rowIndex, int columnIndex) {
        // the first key defines the scaled key size
        if (stepWidth == 0 || stepHeight == 0) {
            Rect bounds = measureDrawable(keyName);

            stepWidth = bounds.right - bounds.left;
            stepHeight = bounds.bottom - bounds.top;

            stepWidth = Math.round(stepWidth * this.displayScale);
            stepHeight = Math.round(stepHeight * this.displayScale);
        }

        // the fourth row starts after the extra key in front of it
        if (rowIndex == 3) {
            // The fourth row starts one column in, or two when the leading key is wider than one
            // and a half steps.
            float leadingKeyWidth = measuredKeyWidth;
            if (leadingKeyWidth > stepWidth * 1.5f) {
                columnIndex += 2;
            } else {
                columnIndex += 1;
            }
        }

        int keyLeft;
        int columnGap;
        if (keyboardType == 4) {
            keyLeft = leftEdgeMargin + stepWidth * columnIndex;
            columnGap = keyInsetPx;
        } else {
            keyLeft = leftEdgeMargin + stepWidth * columnIndex;
            columnGap = firstKeyLeftPad;
        }
        int x = keyLeft + columnGap * columnIndex;

        // Each row adds one step height, one row gap and one verticalMargin: with height 120, gap
        // 6 and no offsets, row 1 starts at 6 + 120 + 6 = 132.
        int y = topOffset + rowGap + stepHeight * rowIndex + rowGap * rowIndex + verticalMargin * (rowIndex + 1);

        // firstRowExtraMargin shifts every row; rows above 3 would also add extraBottomMargin, but
        // buildKeypad passes only rows 0 to 3. The key is then stored in keyViews under
        // keypadIndex.
        key.setKeyInfo(keypadIndex, x, (rowIndex > 3 ? y + this.extraBottomMargin : y) + this.firstRowExtraMargin, stepWidth, stepHeight, rowIndex, columnIndex, keyName);

        keyViews.put(new Integer(keypadIndex), key);
    }

    /**
     * Returns a key whose stored rectangle contains the point, edges included, or null. Blank keys
     * are not in keyViews, so touches on them give null; on a shared edge either key may come
     * first, since HashMap order is unspecified.
     */
    public KeyButtonView findKeyAt(int touchX, int touchY) {
        for (Map.Entry<Integer, Object> entry : keyViews.entrySet()) {
            KeyButtonView key = (KeyButtonView) entry.getValue();

            if (touchX < key.keyLeft || touchX > key.keyRight || touchY < key.keyTop || touchY > key.keyBottom) {
                continue;
            }
            return key;
        }

        return null;
    }

    /**
     * Returns the first bottom-row key with KEY_SPACE, or null. Every child is cast to
     * KeyButtonView, so the row must hold nothing else.
     */
    public KeyButtonView findSpecialKey() {
        LinearLayout bottomRowGroup = (LinearLayout) findViewById(resources.getIdentifier(ROW_IDS[4], StringTable.text(""), packageName));

        int childCount = bottomRowGroup.getChildCount();

        for (int index = 0; index < childCount; index++) {
            KeyButtonView key = (KeyButtonView) bottomRowGroup.getChildAt(index);
            if (key.keyCode == KEY_SPACE) {
                return key;
            }
        }
        return null;
    }

    /**
     * Same effect as setKeypadActionListener.
     */
    public void setActionListener(IKeypadActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Reports plain taps, which onInterceptTouchEvent leaves to the key, after clearing the
     * highlight state so the next touch starts fresh. Without a listener, or for a view that is
     * not a KeyButtonView, the click is ignored.
     */
    @Override
    public void onClick(View v) {
        if (actionListener != null && (v instanceof KeyButtonView)) {
            KeyButtonView key = (KeyButtonView) v;
            setKeyBackground(key, false);
            activeKey = null;
            lastKeyIndex = 0;
            currentKeyIndex = 0;

            actionListener.onKey(key);
        }
    }

    /**
     * Maps a key's character to its alternative description by comparing it with a fixed list in
     * order; the first match wins and any other text is returned unchanged.
     */
    private String mapDescription(String text) {
        String resultText = text;
        if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        } else if (text.equals(StringTable.text(""))) {
            resultText = SecurityProvider.decode("");
        }
        return resultText;
    }

    /**
     * Reports whether a character is disabled; false when no list is set.
     */
    private Boolean isSpecialChar(char keyChar) {
        if (specialChars == null)
            return false;

        // characters are only disabled on keypad type 9
        if (this.keyboardType != 9)
            return false;

        if (specialChars.contains(Character.toString(keyChar))) {
            return true;
        } else {
            return false;
        }
    }

    public float getScale() {
        return scaleFactor;
    }

    public boolean isSpacedKeys() {
        return this.isSpaced;
    }

    public float getDisplayScale() {
        return this.displayScale;
    }

    /**
     * Returns false so touches on keys and on this view go on to the views' own click handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /** The layout's key order, kept to show the same layout again. */
    public int[] layoutSeed;
    public android.graphics.Point displaySize = new android.graphics.Point();

    public void setKeypadActionListener(IKeypadActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Falls back to 1.0 when scaleFactor is 0 or below, as a screen width of 0 would give.
     */
    public float getImageScale() {
        return scaleFactor > 0 ? scaleFactor : 1.0f;
    }

    /**
     * Text uses the image scale.
     */
    public float getTextScale() {
        return getImageScale();
    }

    /** The done key of the bottom row (code -5, on which TransKeyPopOver.onKey completes the input), or null. */
    public android.widget.ImageView getKeyAreaView() {
        // Unlike findSpecialKey, this tolerates a missing row group and children of other types.
        LinearLayout bottomRowGroup = (LinearLayout) findViewById(resources.getIdentifier(ROW_IDS[4], StringTable.text(""), packageName));
        for (int index = 0; bottomRowGroup != null && index < bottomRowGroup.getChildCount(); index++) {
            View key = bottomRowGroup.getChildAt(index);
            if (key instanceof KeyButtonView && ((KeyButtonView) key).keyCode == -5) {
                return (KeyButtonView) key;
            }
        }
        return null;
    }

    /** True when the keypad was laid out (a licence let it build its keys). */
    public boolean isReady() {
        // keyViews is filled only by placeKey, which only character keys reach, so a keypad
        // without character keys also reports false.
        return !keyViews.isEmpty();
    }
}
