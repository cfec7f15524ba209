/*
 * Builds an on-screen keypad whose character keys sit among blank keys placed at random, and turns
 * finger movement over it into key events. The constructors store settings and call initKeypad.
 * initKeypad fills keyCharBuffer with the layout for keypadType, adds blanks at random or copies
 * them from a given layout, and inflates the layout. It then runs computeKeyboardWidth, whose
 * scale, gaps and keyPositions table must exist before populateKeypad sizes and places the key
 * views. layoutKey records each character key's bounds in keyViews. onInterceptTouchEvent
 * hit-tests those bounds with findKeyAt to highlight the key under a dragging finger and report
 * the key under the release point, while plain taps reach the listener through onClick.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.pbkdf.KeyDerivationBase;
import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.util.Logger2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A RelativeLayout that hosts the inflated keypad. It is the click listener of the key views and
 * the touch listener of itself and of the character and blank keys, and its onTouch always returns
 * false so those touches still reach normal click handling.
 */
public class KeypadViewDialog extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Special key codes are negative so they never clash with character keys, whose code is their
	 * ordinal (0, 1, 2, ...) in the layout. setKeyPressedState and setKeyBackground only act on
	 * keys with a code of 0 or more. Blank keys and disabled special characters are also given -9,
	 * the value of KEY_PREVIOUS.
	 */
	public static final int KEY_SHIFT = -1;
	public static final int KEY_CLEAR = -2;
	public static final int KEY_DONE = -3;
	public static final int KEY_SYMBOL = -4;
	public static final int KEY_BACKSPACE = -5;
	public static final int KEY_CAPS = -6;
	public static final int KEY_LANGUAGE = -7;
	public static final int KEY_NEXT = -8;
	public static final int KEY_PREVIOUS = -9;
	public static final int KEY_EXTRA = -10;

	// Key row ids
	static final String KEY_ROW_IDS[] = {PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), PBKDF.decodeString(""), KeyDerivationBase
					.decodeString(""), PBKDF.decodeString("")};
	private static final String EMPTY_LABEL = "";
	private static final String EMPTY_HINT = "";

	// Key row arrays
	private static int KEYS_LAYOUT_4[] = {};
	/**
	 * These arrays, with KEYS_LAYOUT_4, hold the key characters as int codes in row-major order
	 * for keypad types 4 to 9. initKeypad appends each one as a char, and populateKeypad stops
	 * creating character keys once it has made as many as the chosen array's length.
	 */
	private static int KEYS_LAYOUT_5[] = {};
	private static int KEYS_LAYOUT_6[] = {};
	private static int KEYS_LAYOUT_7[] = {};
	private static int KEYS_LAYOUT_8[] = {};
	private static int KEYS_LAYOUT_9[] = {};

	// Special key names
	static String SPACE_IMAGE_NAME = "";
	/**
	 * Drawable name used for blank keys on every keypad type except 4. applyKeyDrawable always
	 * gives a key with this image a state-list background whose pressed image is the same
	 * drawable, so a blank key does not change when touched.
	 */
	static String SPACE_IMAGE_NAME_ALT = "";

	// Indexes into KEY_IMAGE_PREFIXES
	static int PREFIX_LOWER = 0;
	/**
	 * A key image name is one of these prefixes followed by a number, for example the lowercase
	 * prefix plus 2 for 'c'.
	 */
	static int PREFIX_UPPER = 1;
	static int PREFIX_DIGIT = 2;
	static int PREFIX_SYMBOL = 3;
	static int PREFIX_SPECIAL_A = 4;
	static int PREFIX_SPECIAL_B = 5;
	static int PREFIX_SPECIAL_C = 6;
	/**
	 * Seven prefixes, in the order given by the PREFIX_ indexes 0 to 6.
	 */
	static String KEY_IMAGE_PREFIXES[] = {KeyDerivationBase.decodeString(""), PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), PBKDF
					.decodeString(""), KeyDerivationBase.decodeString(""), PBKDF.decodeString(""), KeyDerivationBase.decodeString("")};

	/**
	 * Filled once at class initialization from the array lengths at that moment, so it does not
	 * follow later changes to the layout arrays.
	 */
	static int LAYOUT_ROW_SIZES[] = {KeypadViewDialog.KEYS_LAYOUT_5.length, KeypadViewDialog.KEYS_LAYOUT_6.length,
					KeypadViewDialog.KEYS_LAYOUT_7.length, KeypadViewDialog.KEYS_LAYOUT_8.length, KeypadViewDialog.KEYS_LAYOUT_9.length};

	/**
	 * Bottom row keys, each as {image name suffix, key code}.
	 */
	final static int[][] KEY_MAP_PRIMARY = {
	};

	/**
	 * Bottom row map used for keypad type 9 when useAlternateMap is false.
	 */
	final static int[][] KEY_MAP_SECONDARY = {};

	/**
	 * Bottom row map used for keypad type 4, whatever useAlternateMap says.
	 */
	final static int[][] KEY_MAP_TERTIARY = {};

	View keypadView;
	Context context;
	KeypadLayoutCalculator calculator;
	LayoutInflater inflater;
	Resources resources;
	/**
	 * The key layout with one char per key slot in row-major order, where ' ' marks a blank key;
	 * populateKeypad consumes it slot by slot.
	 */
	StringBuffer keyCharBuffer;

	/**
	 * Maps n, from 1 to the keys per row, to the pixel width of n keys plus the n-1 gaps between
	 * them; findKeyPosition snaps key widths to these values.
	 */
	Map<Integer, Integer> keyPositions;
	/**
	 * Character key views keyed by the char value passed to layoutKey, used only for hit testing.
	 * A later key with the same char replaces the earlier one, and keys not passed to layoutKey
	 * (blanks, bottom row, the row-3 specials) are never found by findKeyAt.
	 */
	Map<Integer, Object> keyViews = new HashMap<>();
	/**
	 * Receives key events. onClick skips when it is null, but the release path of
	 * onInterceptTouchEvent calls it unchecked, so it must be set before a drag can end on a key.
	 */
	IKeypadActionListener keyListener;

	/**
	 * Scaled size of one character key, measured once from the first key passed to layoutKey; 0
	 * means not yet measured.
	 */
	int keyWidthMeasured = 0;
	int keyHeightMeasured = 0;
	/**
	 * Scaled width of the first key of row 3. layoutKey moves row-3 character keys over by two
	 * columns instead of one when it is more than 1.5 key widths.
	 */
	int lastKeyWidth = 0;
	int touchX = 0;
	int touchY = 0;
	/**
	 * Code of the key now drawn pressed during a drag; 0 means none. It is reset on release and on
	 * click.
	 */
	int lastKeyCode = 0;
	int keyCode = 0;

	private boolean keypadEnabled = true;
	private String specialChars = "";
	/**
	 * Counts of disabled special characters, bucketed by key code: up to 8, 9 to 18, 19 to 27 and
	 * 28 to 31.
	 */
	private int[] keyCounts = new int[4];

	/**
	 * Number of blank keys insertRandomSpaces adds for keypad types other than 5 and 6.
	 */
	int keyPadding = 4;
	/**
	 * Set from calculator.getDensity(). It caps keyboardMaxWidth, is the numerator of keyScale,
	 * and is what computeKeyboardWidth returns.
	 */
	int keyboardHeightPx = 0;
	int keyBarHeight = 0;
	float density = 0.0F;
	float scaleX = 1.0F;
	/**
	 * Factor from a drawable's intrinsic size to its on-screen size, computed in
	 * computeKeyboardWidth and applied to every key width and height.
	 */
	float screenScaleY = 0.0F;
	private float keyScale = 0.0F;
	/**
	 * Holds the total computed at the end of computeKeyboardWidth: scaled key width times keys per
	 * row, plus the gaps and twice the horizontal padding.
	 */
	private float keypadHeight = 0.0F;
	int paddingTop = 0;
	int keyVerticalGap = 0;
	int keyHorizontalPadding = 0;
	int keyGapSpecial = 0;
	int keyGapWide = 0;
	int keyGapNormal = 0;
	int keyboardWidthDefault = 0;
	private int keyBgSpecialId;
	private int keyBgSpecialPressedId;
	private int keyBgWideId;
	private int keyBgNormalId;
	private int keyBgSmallId;
	protected KeyButtonView touchDownKey;
	boolean isSecure = false;
	boolean soundDisabled;
	/**
	 * When 1, touches get default handling and keys get state-list backgrounds. Any other value
	 * makes onInterceptTouchEvent track and draw the pressed key itself.
	 */
	int interceptMode;

	/**
	 * Set once a gesture has crossed onto a different key than the one under ACTION_DOWN. It stops
	 * the release from being left to onClick.
	 */
	protected boolean touchMoved;
	private final int keysPerRowMax;
	private final int keysPerRowA;
	private final int keysPerRowB;
	/**
	 * Drives the row loop in populateKeypad, which builds rows 0 to 3 and leaves out row 3 for
	 * keypad type 4.
	 */
	private final int keyRowsDefault;
	private final int maxKeyCount;
	private final float referenceWidth;
	private final float referenceHeight;
	/**
	 * The key whose background is currently drawn pressed by the drag tracking; it is cleared
	 * whenever that highlight is removed on release or click.
	 */
	private KeyButtonView lastPressedKey;

	String packageName;
	public int keypadType;
	int keyboardVariant;
	/**
	 * Extra bottom margin for row 3, applied by applyRowMargins and capped there at 50.
	 */
	int rowGapExtra;
	boolean isAlternateLayout;
	private boolean isSecureMode;
	/**
	 * Maximum keypad width in pixels. computeKeyboardWidth replaces 0 or any value above
	 * keyboardHeightPx with keyboardHeightPx.
	 */
	int keyboardMaxWidth;
	private boolean isAccessibilityMode;
	private int verticalGap;
	private int firstRowTopMargin;
	boolean isUppercaseLocked;
	private boolean useAlternateMap;

	/**
	 * Full-option constructor with random blank placement (no layout given). Every field is set
	 * before initKeypad because it builds the keys at once and reads them. The soundDisabled and
	 * interceptMode defaults set here are overwritten by initKeypad with the passed values.
	 */
	public KeypadViewDialog(Context context, int keypadType, int keyPadding, int keyboardWidthDefault, boolean isSecure, int rowGapExtra,
					int verticalGap, int firstRowTopMargin, boolean isAlternateLayout, int keyboardMaxWidth, boolean soundDisabled, int interceptMode,
					boolean isAccessibilityMode, boolean isSecureMode, boolean isUppercaseLocked, int keyboardVariant, boolean useAlternateMap) {
		super(context);

		this.soundDisabled = false;
		this.interceptMode = 0;
		this.keysPerRowMax = 11;
		this.keysPerRowA = 4;
		this.keysPerRowB = 4;
		this.keyRowsDefault = 4;
		this.maxKeyCount = 10;
		this.referenceWidth = 480.0F;
		this.referenceHeight = 800.0F;
		this.lastPressedKey = null;
		this.rowGapExtra = rowGapExtra;
		this.isAlternateLayout = isAlternateLayout;
		this.verticalGap = verticalGap;
		this.firstRowTopMargin = firstRowTopMargin;
		this.isAccessibilityMode = isAccessibilityMode;
		this.isSecureMode = isSecureMode;
		this.keyboardVariant = keyboardVariant;
		this.isUppercaseLocked = isUppercaseLocked;
		this.keyboardMaxWidth = keyboardMaxWidth;
		this.useAlternateMap = useAlternateMap;
		initKeypad(keypadType, keyPadding, null, keyboardWidthDefault, isSecure, soundDisabled, interceptMode);
	}

	/**
	 * Like the first constructor, but without rowGapExtra, the alternate layout, uppercase lock or
	 * the alternate bottom map, which stay false or 0.
	 */
	public KeypadViewDialog(Context context, int keypadType, int keyPadding, int keyboardWidthDefault, boolean isSecure, int keyboardMaxWidth,
					boolean soundDisabled, int interceptMode, int verticalGap, int firstRowTopMargin, boolean isAccessibilityMode, boolean isSecureMode,
					int keyboardVariant) {
		super(context);

		this.rowGapExtra = 0;
		this.isAlternateLayout = false;
		this.soundDisabled = false;
		this.interceptMode = 0;
		this.isUppercaseLocked = false;
		this.useAlternateMap = false;
		this.keysPerRowMax = 11;
		this.keysPerRowA = 4;
		this.keysPerRowB = 4;
		this.keyRowsDefault = 4;
		this.maxKeyCount = 10;
		this.referenceWidth = 480.0F;
		this.referenceHeight = 800.0F;
		this.lastPressedKey = null;

		this.keyboardMaxWidth = keyboardMaxWidth;
		this.verticalGap = verticalGap;
		this.firstRowTopMargin = firstRowTopMargin;
		this.isAccessibilityMode = isAccessibilityMode;
		this.isSecureMode = isSecureMode;
		this.keyboardVariant = keyboardVariant;
		initKeypad(keypadType, keyPadding, null, keyboardWidthDefault, isSecure, soundDisabled, interceptMode);
	}

	/**
	 * Takes keyLayout. Its ' ' positions are copied into the new layout instead of drawing random
	 * ones, so a keypad can be rebuilt with the same blank placement.
	 */
	public KeypadViewDialog(Context context, int keypadType, int keyPadding, StringBuffer keyLayout, int keyboardWidthDefault, boolean isSecure,
					int rowGapExtra, int verticalGap, boolean isAlternateLayout, int keyboardMaxWidth, boolean soundDisabled, int interceptMode,
					boolean useAlternateMap) {
		super(context);

		this.firstRowTopMargin = 0;
		this.isAccessibilityMode = false;
		this.isSecureMode = false;
		this.soundDisabled = false;
		this.interceptMode = 0;
		this.isUppercaseLocked = false;
		this.keyboardVariant = 0;
		this.keysPerRowMax = 11;
		this.keysPerRowA = 4;
		this.keysPerRowB = 4;
		this.keyRowsDefault = 4;
		this.maxKeyCount = 10;
		this.referenceWidth = 480.0F;
		this.referenceHeight = 800.0F;
		this.lastPressedKey = null;

		this.rowGapExtra = rowGapExtra;
		this.isAlternateLayout = isAlternateLayout;
		this.verticalGap = verticalGap;
		this.keyboardMaxWidth = keyboardMaxWidth;
		this.useAlternateMap = useAlternateMap;
		this.initKeypad(keypadType, keyPadding, keyLayout, keyboardWidthDefault, isSecure, soundDisabled, interceptMode);
	}

	/**
	 * Shortest constructor that takes a keyLayout to copy; every spacing and mode option not
	 * passed keeps its default of 0 or false.
	 */
	public KeypadViewDialog(Context context, int keypadType, int keyPadding, StringBuffer keyLayout, int keyboardWidthDefault, boolean isSecure,
					int keyboardMaxWidth, boolean soundDisabled, int interceptMode, boolean useAlternateMap) {
		super(context);

		this.rowGapExtra = 0;
		this.verticalGap = 0;
		this.firstRowTopMargin = 0;
		this.isAccessibilityMode = false;
		this.isSecureMode = false;
		this.isAlternateLayout = false;
		this.soundDisabled = false;
		this.interceptMode = 0;
		this.isUppercaseLocked = false;
		this.keyboardVariant = 0;
		this.keysPerRowMax = 11;
		this.keysPerRowA = 4;
		this.keysPerRowB = 4;
		this.keyRowsDefault = 4;
		this.maxKeyCount = 10;
		this.referenceWidth = 480.0F;
		this.referenceHeight = 800.0F;
		this.lastPressedKey = null;

		this.keyboardMaxWidth = keyboardMaxWidth;
		this.useAlternateMap = useAlternateMap;
		this.initKeypad(keypadType, keyPadding, keyLayout, keyboardWidthDefault, isSecure, soundDisabled, interceptMode);
	}

	private void initKeypad(int keyboardType, int keyPadding, StringBuffer keyLayout, int keyboardWidthDefault, boolean isSecure,
					boolean soundDisabled, int interceptMode) {
		// Stores the settings, builds keyCharBuffer from the layout array of the given type,
		// places the blanks, then inflates and fills the view. A type outside 4 to 9 leaves the
		// buffer empty.
		this.keypadType = keyboardType;
		this.keyPadding = keyPadding;
		this.keyCharBuffer = new StringBuffer(50);
		this.keyboardWidthDefault = keyboardWidthDefault;
		this.isSecure = isSecure;
		this.soundDisabled = soundDisabled;
		this.interceptMode = interceptMode;
		int counter;

		switch (keyboardType) {
			case 4:
				for (counter = 0; counter < KEYS_LAYOUT_4.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_4[counter]);
				}
				break;
			case 5:
				for (counter = 0; counter < KEYS_LAYOUT_5.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_5[counter]);
				}
				break;
			case 6:
				for (counter = 0; counter < KEYS_LAYOUT_6.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_6[counter]);
				}
				break;
			case 7:
				for (counter = 0; counter < KEYS_LAYOUT_7.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_7[counter]);
				}
				break;
			case 8:
				for (counter = 0; counter < KEYS_LAYOUT_8.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_8[counter]);
				}
				break;
			case 9:
				for (counter = 0; counter < KEYS_LAYOUT_9.length; counter++) {
					keyCharBuffer.append((char) KEYS_LAYOUT_9[counter]);
				}
				break;
			default:
				break;
		}

		// Context, resources and package name must be set before the blanks are placed and
		// resources are looked up by name below.
		this.context = this.getContext();
		this.resources = this.getResources();
		this.packageName = this.context.getPackageName();
		if (keyLayout == null) {
			this.insertRandomSpaces();
		} else {
			this.copySpaces(keyLayout, this.keyCharBuffer);
		}

		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The keypad layout, like every image and row container here, is found by resource name
		// with getIdentifier, which returns 0 when no such resource exists.
		int keypadLayoutId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
		this.inflater = (LayoutInflater) this.context.getSystemService(PBKDF.decodeString(""));
		this.keypadView = this.inflater.inflate(keypadLayoutId, null);
		this.addView(this.keypadView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// computeKeyboardWidth must run before populateKeypad, which sizes keys with screenScaleY,
		// the gaps and keyPositions.
		this.computeKeyboardWidth();
		this.populateKeypad();
		this.setOnTouchListener(this);
	}

	// Inserts blank keys at random positions of the key layout
	private void insertRandomSpaces() {
		// indexStart starts as the layout length and indexEnd is keyPadding higher. In the default
		// branch each pass inserts a blank at a random index below indexStart and then raises
		// indexStart to the new length, so exactly keyPadding blanks are added. For example,
		// length 10 with keyPadding 2 inserts once in 0 to 9, then once in 0 to 10, and stops at
		// 12. The buffer must not be empty when keyPadding is above 0, since nextInt needs a
		// positive bound.
		int indexStart = this.keyCharBuffer.length();
		int indexEnd = this.keyPadding + indexStart;

		try {
			Random rng = SecureRandom.getInstance(KeyDerivationBase.decodeString(""));

			if (this.keypadType != 5 && this.keypadType != 6) {
				if (this.keypadType != 7 && this.keypadType != 8) {
					while (indexStart < indexEnd) {
						int position = rng.nextInt(indexStart);
						this.keyCharBuffer.insert(position, ' ');
						int length = this.keyCharBuffer.length();
						if (indexStart < length) {
							indexStart = length;
						}
					}
				} else {
					// Types 7 and 8 put one blank among the first 11 slots and the others at 11
					// plus a random offset below the original length minus 11. Because indexStart
					// only grows after the first loop insertion, keyPadding 3 gives the first-row
					// blank plus two more.
					int firstRow = rng.nextInt(11);
					this.keyCharBuffer.insert(firstRow, ' ');
					int restLength = indexStart - 11;
					while (indexStart < indexEnd) {
						int position = rng.nextInt(restLength);
						this.keyCharBuffer.insert(position + 11, ' ');
						int length = this.keyCharBuffer.length();
						if (indexStart < length) {
							indexStart = length;
						}
					}
				}
			} else {
				// Types 5 and 6 always get five blanks, whatever keyPadding is: one in each
				// 11-slot segment starting at 0, 11 and 33, and two in the segment at 22. Each
				// insertion shifts later characters by one, so each offset indexes the buffer as
				// already grown by the earlier blanks.
				int row1 = rng.nextInt(11);
				this.keyCharBuffer.insert(row1, ' ');
				int row2 = rng.nextInt(11);
				this.keyCharBuffer.insert(row2 + 11, ' ');
				int row3 = rng.nextInt(10);
				this.keyCharBuffer.insert(row3 + 22, ' ');
				int row3b = rng.nextInt(11);
				this.keyCharBuffer.insert(row3b + 22, ' ');
				int btm = rng.nextInt(8);
				this.keyCharBuffer.insert(btm + 33, ' ');
			}
		} catch (NoSuchAlgorithmException e) {
			// Only a missing random algorithm is caught, and then no blanks are added. The type 9
			// suffix below is still appended.
			Logger2.logInfo(PBKDF.decodeString(""), e.getStackTrace().toString());
		}

		if (this.keypadType == 9) {
			this.keyCharBuffer.append(KeyDerivationBase.decodeString(""));
		}
	}

	/**
	 * Scans the given layout left to right and inserts a blank into keypad at every index where it
	 * holds ' ' (32). Earlier insertions shift later chars, so the blanks end up at the same
	 * indexes as in the given layout. For example, "a b" applied to "xy" gives "x y". An index
	 * past keypad's current length throws.
	 */
	private void copySpaces(StringBuffer spaces, StringBuffer keypad) {
		int targetLength = spaces.length();
		for (int counter = 0; counter < targetLength; counter++) {
			if (spaces.charAt(counter) == 32) {
				keypad.insert(counter, ' ');
			}
		}

	}

	/**
	 * Looks up the drawable for descriptor and returns its intrinsic bounds, unscaled; callers
	 * multiply by screenScaleY. Character keys keep the image as their content and get a
	 * background from setKeyBackground or setKeyPressedState. Special and blank keys instead get a
	 * state-list background that uses hintDescriptor's drawable when pressed. On any exception it
	 * returns a 0 by 0 rect, so the key is laid out with no size.
	 */
	private Rect applyKeyDrawable(KeyButtonView key, String descriptor, String hintDescriptor) {
		Drawable drawable = null;
		int index;
		Rect drawableBounds = null;

		if (descriptor.equals(SPACE_IMAGE_NAME_ALT)) {
			hintDescriptor = descriptor;
		}

		try {
			index = this.resources.getIdentifier(descriptor, PBKDF.decodeString(""), this.packageName);
			drawable = this.resources.getDrawable(index);
			if (drawable == null) {
				return drawableBounds;
			}

			if (key.keyCode >= 0 && !descriptor.equals(SPACE_IMAGE_NAME_ALT)) {
				if (this.interceptMode == 1) {
					this.setKeyBackground(key);
				} else {
					this.setKeyPressedState(key, false);
				}

				key.setImageDrawable(drawable);
			} else {
				int indexAlt = 0;
				Drawable drawableAlt = null;
				StateListDrawable states = new StateListDrawable();

				indexAlt = this.resources.getIdentifier(hintDescriptor, KeyDerivationBase.decodeString(""), this.packageName);
				drawableAlt = this.resources.getDrawable(indexAlt);

				// -16842919 and 16842919 are android.R.attr.state_pressed negated and as is, so
				// the first drawable shows when not pressed and the second when pressed.
				states.addState(new int[] {-16842919}, drawable);
				// On the alternate layout the KEY_CLEAR key gets no pressed image.
				if (this.isAlternateLayout && key.keyCode == -2) {
					;
				} else if (drawableAlt != null) {
					states.addState(new int[] {16842919}, drawableAlt);
				}

				key.setBackgroundDrawable(states);
			}

			drawableBounds = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		} catch (Exception exc) {
			Logger2.logError("", PBKDF.decodeString("") + exc.toString());
			drawableBounds = new Rect(0, 0, 0, 0);
		}

		return drawableBounds;
	}

	/**
	 * Draws the pressed or normal background by hand for drag tracking, and ignores null and
	 * negative-code keys. When not pressed, type 4 uses its special background; other types use
	 * the small background for codes below 10 and the wide one from 10 up, except type 9, which
	 * always uses the wide one. For example, code 3 on type 5 gets the small background and code
	 * 12 the wide one.
	 */
	private void setKeyPressedState(KeyButtonView key, boolean pressed) {
		if (key != null && key.keyCode >= 0) {
			if (pressed) {
				if (this.keypadType == 4) {
					key.setBackgroundResource(this.keyBgSpecialPressedId);
				} else {
					key.setBackgroundResource(this.keyBgNormalId);
				}
			} else if (this.keypadType == 4) {
				key.setBackgroundResource(this.keyBgSpecialId);
			} else if (this.keypadType != 9 && key.keyCode < 10) {
				key.setBackgroundResource(this.keyBgSmallId);
			} else {
				key.setBackgroundResource(this.keyBgWideId);
			}
		}

	}

	/**
	 * Builds every key view. Rows 0 to 3 come from keyCharBuffer with row-3 special keys from
	 * KEY_MAP_PRIMARY, then the bottom row comes from the chosen key map. itemCounter walks the
	 * buffer across rows, while i counts only character keys and becomes each one's key code.
	 */
	public void populateKeypad() {
		Rect drawableBounds = null;
		String keyId = null;
		int keyMapLength = 0;
		int singleRowCount = 0;
		int itemCounter = 0;
		int i = 0;

		// Unless KeypadBase.validationState is 2, a toast is shown, the keypad is marked disabled
		// and no keys are built.
		if (KeypadBase.validationState != 2) {
			Toast.makeText(this.context, KeyDerivationBase.decodeString(""), Toast.LENGTH_LONG).show();
			this.keypadEnabled = false;
		} else {
			this.specialChars = TransKeyDialog.specialChars;
			int[][] keyMap = null;

			// The LinkedHashMap keeps insertion order, so the converted array lists the bottom
			// keys in the order they are put here.
			if (this.useAlternateMap) {
				LinkedHashMap<Integer, Integer> alternateKeyMap = new LinkedHashMap<>();
				alternateKeyMap.put(1, -6);
				alternateKeyMap.put(0, -8);
				alternateKeyMap.put(2, -2);
				alternateKeyMap.put(3, -1);
				alternateKeyMap.put(4, -4);
				alternateKeyMap.put(9, -10);
				alternateKeyMap.put(5, -5);
				keyMap = Utils.convertMapToArray(alternateKeyMap);
			} else {
				keyMap = KEY_MAP_PRIMARY;
			}

			int keysPerRow;

			if (this.keypadType == 4) {
				// The getIdentifier results here are discarded and do not affect the layout.
				keyMap = KEY_MAP_TERTIARY;
				this.resources.getIdentifier(SPACE_IMAGE_NAME, PBKDF.decodeString(""), this.packageName);
				keysPerRow = 4;
			} else {
				if (this.keypadType == 9) {
					if (this.useAlternateMap) {
						LinkedHashMap<Integer, Integer> alternateKeyMap = new LinkedHashMap<>();
						alternateKeyMap.put(1, -6);
						alternateKeyMap.put(0, -8);
						alternateKeyMap.put(2, -3);
						alternateKeyMap.put(3, -1);
						alternateKeyMap.put(4, -4);
						alternateKeyMap.put(9, -10);
						alternateKeyMap.put(5, -5);
						keyMap = Utils.convertMapToArray(alternateKeyMap);
					} else {
						keyMap = KEY_MAP_SECONDARY;
					}
				}

				this.resources.getIdentifier(SPACE_IMAGE_NAME_ALT, KeyDerivationBase.decodeString(""), this.packageName);
				keysPerRow = 11;
			}

			switch (this.keypadType) {
				case 4:
					// keyMapLength is the number of character keys to create; blanks in the buffer
					// are not counted against it.
					keyMapLength = KEYS_LAYOUT_4.length;
					break;
				case 5:
					keyMapLength = KEYS_LAYOUT_5.length;
					break;
				case 6:
					keyMapLength = KEYS_LAYOUT_6.length;
					break;
				case 7:
					keyMapLength = KEYS_LAYOUT_7.length;
					break;
				case 8:
					keyMapLength = KEYS_LAYOUT_8.length;
					break;
				case 9:
					keyMapLength = KEYS_LAYOUT_9.length;
					break;
				default:
					keyMapLength = 0;
			}

			// The background ids must be loaded before applyKeyDrawable is first called, because
			// it sets backgrounds through them.
			this.loadResourceIds();
			LinearLayout keyRow = null;

			// Loop through keypad rows
			for (int rowIndex = 0; rowIndex < this.keyRowsDefault; rowIndex++) {
				int rowSize;

				// Keypad type 4 builds only rows 0 to 2.
				if (this.keypadType == 4 && rowIndex == this.keyRowsDefault - 1) {
					break;
				}

				rowSize = keysPerRow;
				keyRow = (LinearLayout) this.findViewById(this.resources.getIdentifier(KEY_ROW_IDS[rowIndex], PBKDF
						.decodeString(""), this.packageName));

				// Loop through layout row items
				for (int j = 0; j < rowSize; j++) {
					// Each slot gets separate params for a special key and a character key, since
					// a row-3 slot may hold both.
					LinearLayout.LayoutParams layoutParamsKey = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams layoutParamsSpace = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					this.applyRowMargins(layoutParamsKey, layoutParamsSpace, j, rowIndex);

					/*
					 * Create the first key
					 */
					if (rowIndex == 3 && j == 0) {
						String imageAsset = null;

						// Slot 0 of row 3 holds a special key built from KEY_MAP_PRIMARY[0] and
						// not taken from the buffer. The same pass still reads a buffer char, so
						// the row's first character key follows it. Types 6 and 8 pick its image
						// by isUppercaseLocked.
						if (this.keypadType == 6 || this.keypadType == 8) {
							if (this.isUppercaseLocked) {
								imageAsset = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_B] + KeyDerivationBase.decodeString("");
							} else {
								imageAsset = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_B] + PBKDF.decodeString("");
							}
						} else {
							imageAsset = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_B] + KeyDerivationBase.decodeString("");
						}

						KeyButtonView keyButton = new KeyButtonView(this.context, KEY_MAP_PRIMARY[0][1]);

						drawableBounds = this.applyKeyDrawable(keyButton, imageAsset, imageAsset + PBKDF.decodeString(""));
						keyButton.setOnClickListener(this);
						// The width is snapped to a whole number of key widths plus gaps by
						// findKeyPosition.
						layoutParamsKey.width = this.findKeyPosition(Math.round(drawableBounds.right * this.screenScaleY));
						layoutParamsKey.height = Math.round(drawableBounds.bottom * this.screenScaleY);
						keyButton.setLayoutParams(layoutParamsKey);
						keyButton.setFocusable(false);
						// INVISIBLE on type 9 hides the key but keeps its space in the row.
						if (this.keypadType == 9) {
							keyButton.setVisibility(View.INVISIBLE);
						} else if (this.keypadType == 6 || this.keypadType == 8) {
							keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
						} else {
							keyButton.setContentDescription(PBKDF.decodeString(""));
						}

						keyRow.addView(keyButton);
						if (this.soundDisabled) {
							keyButton.setSoundEffectsEnabled(false);
						}

						// Each row-3 special key counts toward singleRowCount, so the bottom row
						// loop starts after the map entries already used here.
						singleRowCount += 1;
						// layoutKey compares this width against the character key width to decide
						// how far row-3 character keys are shifted.
						this.lastKeyWidth = Math.round((drawableBounds.right - drawableBounds.left) * this.screenScaleY);
					}

					// Slot 8 of row 3 holds the second special key, after which the row ends, so
					// row 3 holds at most eight character or blank keys, from slots 0 to 7.
					if (rowIndex == 3 && j == 8) {
						keyId = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_B] + KEY_MAP_PRIMARY[1][0];
						KeyButtonView keyButton = new KeyButtonView(this.context, KEY_MAP_PRIMARY[1][1]);

						drawableBounds = this.applyKeyDrawable(keyButton, keyId, keyId + KeyDerivationBase.decodeString(""));
						keyButton.setOnClickListener(this);
						layoutParamsKey.width = this.findKeyPosition(Math.round(drawableBounds.right * this.screenScaleY));
						layoutParamsKey.height = Math.round(drawableBounds.bottom * this.screenScaleY);
						keyButton.setLayoutParams(layoutParamsKey);
						keyButton.setFocusable(false);
						if (this.isAccessibilityMode) {
							keyButton.setContentDescription(PBKDF.decodeString(""));
						} else {
							keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
						}

						keyRow.addView(keyButton);
						if (this.soundDisabled) {
							keyButton.setSoundEffectsEnabled(false);
						}

						singleRowCount += 1;
						break;
					}

					// Once every layout char has been used, the rest of the row is left empty.
					if (itemCounter >= this.keyCharBuffer.length()) {
						break;
					}

					char keyChar = this.keyCharBuffer.charAt(itemCounter);
					itemCounter++;

					// Blank key
					if (keyChar == 32) {
						// Blank keys get code -9 and a touch listener but no click listener, and
						// they are not passed to layoutKey, so findKeyAt never returns them.
						KeyButtonView keyButton = new KeyButtonView(this.context, -9);

						if (this.keypadType == 4) {
							keyId = SPACE_IMAGE_NAME;
						} else {
							keyId = SPACE_IMAGE_NAME_ALT;
						}

						drawableBounds = this.applyKeyDrawable(keyButton, keyId, keyId);
						keyButton.setOnTouchListener(this);
						layoutParamsSpace.width = this.findKeyPosition(Math.round(drawableBounds.right * this.screenScaleY));
						layoutParamsSpace.height = Math.round(drawableBounds.bottom * this.screenScaleY);
						keyButton.setLayoutParams(layoutParamsSpace);
						if (this.isAccessibilityMode) {
							keyButton.setContentDescription("");
						} else {
							keyButton.setContentDescription("");
						}

						keyRow.addView(keyButton);
					} else {

						// Stops the row after keyMapLength character keys have been made.
						if (keyMapLength <= i) {
							break;
						}

						// The stored char is passed through CipherBase.DEC_WORD and classified on
						// the result.
						char c = (char) CipherBase.DEC_WORD(keyChar);
						boolean specialCharFlag = Character.isLowerCase(c);

						// Lowercase and uppercase letters name their image by alphabet position,
						// so 'c' becomes lowercase prefix plus 2. Digits use the key's ordinal i,
						// not the digit value. Other visible chars use the digit prefix for
						// ordinals 10 to 20 and the symbol prefix otherwise, with 11 taken off
						// from 21 up, so ordinal 23 becomes symbol prefix plus 12. A whitespace
						// char keeps the previous keyId.
						if (specialCharFlag) {
							keyId = KEY_IMAGE_PREFIXES[PREFIX_LOWER] + (c - 97);
						} else {
							specialCharFlag = Character.isUpperCase(c);
							if (specialCharFlag) {
								keyId = KEY_IMAGE_PREFIXES[PREFIX_UPPER] + (c - 65);
							} else {
								specialCharFlag = Character.isDigit(c);
								if (specialCharFlag) {
									if (this.keypadType == 4) {
										keyId = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_A] + i;
									} else {
										keyId = KEY_IMAGE_PREFIXES[PREFIX_DIGIT] + i;
									}
								} else {
									specialCharFlag = Character.isSpace(c);
									if (!specialCharFlag) {
										if (i >= 10 && i < 21) {
											keyId = KEY_IMAGE_PREFIXES[PREFIX_DIGIT] + i;
										} else {
											int val = i;
											if (i >= 21) {
												val = i - 11;
											}
											keyId = KEY_IMAGE_PREFIXES[PREFIX_SYMBOL] + val;
										}
									}
								}
							}
						}

						// The key code is the ordinal i of this character key in the layout.
						KeyButtonView keyButton = new KeyButtonView(this.context, i);

						if (this.isAccessibilityMode) {
							keyButton.setContentDescription(describeKey(String.valueOf(c)));
						} else {
							keyButton.setContentDescription(PBKDF.decodeString(""));
						}

						// On type 9 a char listed in specialChars is disabled: it gets no
						// listeners, shows the blank image, is counted in keyCounts by its ordinal
						// and gets code -9, which drag tracking treats as no key.
						specialCharFlag = this.isSpecialChar(c).booleanValue();
						if (!specialCharFlag) {
							keyButton.setClickable(true);
							keyButton.setOnTouchListener(this);
							keyButton.setOnClickListener(this);
						} else {
							keyId = SPACE_IMAGE_NAME_ALT;
							int keyCode = keyButton.keyCode;

							if (keyCode <= '\b') {
								keyCounts[0] += 1;
							} else if (keyCode <= '\022') {
								keyCounts[1] += 1;
							} else if (keyCode <= '\033') {
								keyCounts[2] += 1;
							} else if (keyCode <= 31) {
								keyCounts[3] += 1;
							}

							keyButton.keyCode = -9;
						}

						drawableBounds = this.applyKeyDrawable(keyButton, keyId, keyId + KeyDerivationBase.decodeString(""));
						// Unlike the other keys, this width is not passed through findKeyPosition.
						layoutParamsSpace.width = Math.round(drawableBounds.right * this.screenScaleY);
						layoutParamsSpace.height = Math.round(drawableBounds.bottom * this.screenScaleY);
						keyButton.setLayoutParams(layoutParamsSpace);
						keyButton.setFocusable(false);
						keyRow.addView(keyButton);
						// i advances before layoutKey, which gets the char c as its map key and
						// the slot j as its column.
						i += 1;
						this.layoutKey(keyButton, c, keyId, rowIndex, j);
						if (this.soundDisabled) {
							keyButton.setSoundEffectsEnabled(false);
						}

					}
				}
			}

			// The bottom row container is the fifth of KEY_ROW_IDS.
			keyRow = (LinearLayout) this.findViewById(this.resources.getIdentifier(KEY_ROW_IDS[4], PBKDF.decodeString(""), this.packageName));
			int bottomKeyCount = 0;
			// Bottom row continues after the keys already added in row 3
			for (i = singleRowCount; i < keyMap.length; i++) {
				// An entry with code -10 is passed over, and the entry after it is built in its
				// place.
				if (keyMap[i][1] == -10) {
					i++;
				}
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.bottomMargin = this.keyVerticalGap;
				layoutParams.topMargin = this.keyVerticalGap;
				// The first bottom key is indented by the horizontal padding; every later one gets
				// the normal gap, or the wide gap on type 4.
				if (bottomKeyCount == 0) {
					bottomKeyCount++;
					layoutParams.leftMargin = this.keyHorizontalPadding;
					layoutParams.rightMargin = 0;
				} else {
					if (this.keypadType == 4) {
						layoutParams.leftMargin = this.keyGapWide;
						layoutParams.rightMargin = 0;
					} else {
						layoutParams.leftMargin = this.keyGapNormal;
						layoutParams.rightMargin = 0;
					}
					bottomKeyCount++;
				}

				String imageName;

				if (this.keypadType == 4) {
					imageName = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_C] + keyMap[i][0];
				} else {
					imageName = KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_B] + keyMap[i][0];
				}

				KeyButtonView keyButton = new KeyButtonView(this.context, keyMap[i][1]);
				String variantImageName;

				// Only these image names can take a variant suffix picked by keyboardVariant 1 to
				// 14; any other variant keeps the plain name.
				if (imageName.equals(KeyDerivationBase.decodeString("")) || imageName.equals(PBKDF.decodeString("")) || imageName.equals(KeyDerivationBase
								.decodeString("")) || imageName.equals(PBKDF.decodeString("")) || imageName.equals(KeyDerivationBase.decodeString("")) || imageName
								.equals(PBKDF.decodeString("")) || imageName.equals(KeyDerivationBase.decodeString("")) || imageName.equals(PBKDF.decodeString("")) || imageName
								.equals(KeyDerivationBase.decodeString("")) || imageName.equals(PBKDF.decodeString(""))) {
					switch (this.keyboardVariant) {
						case 1:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 2:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 3:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 4:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 5:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 6:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 7:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 8:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 9:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 10:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 11:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 12:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						case 13:
							variantImageName = imageName + KeyDerivationBase.decodeString("");
							break;
						case 14:
							variantImageName = imageName + PBKDF.decodeString("");
							break;
						default:
							variantImageName = imageName;
							break;
					}

				} else {
					variantImageName = imageName;
				}

				// Use the variant image only if such a resource exists
				int keyboardResId = this.resources.getIdentifier(variantImageName, KeyDerivationBase.decodeString(""), this.packageName);
				if (keyboardResId != 0) {
					imageName = variantImageName;
				}

				drawableBounds = this.applyKeyDrawable(keyButton, imageName, imageName + PBKDF.decodeString(""));
				keyButton.setOnClickListener(this);
				// The last map entry also gets the horizontal padding on its right.
				if (i == keyMap.length - 1) {
					layoutParams.rightMargin = this.keyHorizontalPadding;
				}

				layoutParams.width = this.findKeyPosition(Math.round(drawableBounds.right * this.screenScaleY));
				layoutParams.height = Math.round(drawableBounds.bottom * this.screenScaleY);
				keyButton.setLayoutParams(layoutParams);
				keyButton.setFocusable(false);
				// Shift, clear, done, backspace, extra and next keys get fixed spoken
				// descriptions. Without accessibility mode every other code gets one shared
				// description, and with it the symbol key gets its own.
				if (keyButton.keyCode == -1) {
					keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
				} else if (keyButton.keyCode == -2) {
					keyButton.setContentDescription(PBKDF.decodeString(""));
				} else if (keyButton.keyCode == -3) {
					keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
				} else if (keyButton.keyCode == -5) {
					keyButton.setContentDescription(PBKDF.decodeString(""));
				} else if (keyButton.keyCode == -10) {
					keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
				} else if (keyButton.keyCode == -8) {
					keyButton.setContentDescription(PBKDF.decodeString(""));
				}

				if (this.isAccessibilityMode) {
					if (keyButton.keyCode == -4) {
						keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
					}
				} else if (keyButton.keyCode != -1 && keyButton.keyCode != -2 && keyButton.keyCode != -3 && keyButton.keyCode != -5 && keyButton.keyCode != -10 && keyButton.keyCode != -8) {
					keyButton.setContentDescription(KeyDerivationBase.decodeString(""));
				}

				keyRow.addView(keyButton);
				// Only the KEY_NEXT key is made long-clickable.
				if (keyMap[i][1] == -8) {
					keyButton.setLongClickable(true);
				}

				if (this.soundDisabled) {
					keyButton.setSoundEffectsEnabled(false);
				}
			}

		}
	}

	/**
	 * Sets the margins of the special key params (params1) and the character key params (params2) of a key slot.
	 */
	private void applyRowMargins(LinearLayout.LayoutParams params1, LinearLayout.LayoutParams params2, int columnIndex, int rowIndex) {
		// Both kinds of key share the row gap at the top. Row 0 character keys also get
		// firstRowTopMargin, which layoutKey adds to y as well so that hit boxes match.
		int rowGap = this.keyVerticalGap + this.verticalGap;
		params2.topMargin = rowGap;
		params2.bottomMargin = 0;
		params1.topMargin = rowGap;
		params1.bottomMargin = 0;

		if (rowIndex == 0) {
			params2.topMargin += this.firstRowTopMargin;
		}

		// First item in row so apply horizontal padding
		if (columnIndex == 0) {
			// A row's first special key gets the horizontal padding. On row 3 of types other than
			// 4, the character key after it gets only the gap, since the special key already holds
			// the padding.
			params1.leftMargin = this.keyHorizontalPadding;
			params1.rightMargin = 0;
			if (rowIndex == 3 && this.keypadType != 4) {
				params2.leftMargin = this.keyGapSpecial;
				params2.rightMargin = 0;
			} else {
				params2.leftMargin = params1.leftMargin;
				params2.rightMargin = 0;
			}
		} else {
			if (this.keypadType == 4) {
				params2.leftMargin = this.keyGapWide;
				params2.rightMargin = 0;
				params1.leftMargin = this.keyGapNormal;
				params1.rightMargin = 0;
			} else {
				params2.leftMargin = this.keyGapSpecial;
				params2.rightMargin = 0;
				params1.leftMargin = this.keyGapNormal;
				params1.rightMargin = 0;
			}
		}

		if (rowIndex == 3) {
			Logger2.logInfo("", PBKDF.decodeString("") + this.keyboardHeightPx + KeyDerivationBase.decodeString("") + this
							.keyBarHeight + PBKDF.decodeString("") + this.rowGapExtra);
			// Row 3 gets rowGapExtra as its bottom margin only when keyBarHeight and
			// keyboardHeightPx are set and the value is at least 1. A value of 50 or more is
			// capped to 50 in the field itself, so a value of 70 becomes 50 for good.
			if (this.keyBarHeight != 0 && this.keyboardHeightPx != 0 && this.rowGapExtra >= 1) {
				if (this.rowGapExtra >= 50) {
					this.rowGapExtra = 50;
					Logger2.logInfo("", KeyDerivationBase.decodeString("") + this.rowGapExtra);
					params1.bottomMargin = this.rowGapExtra;
					params2.bottomMargin = this.rowGapExtra;
				} else {
					Logger2.logInfo("", PBKDF.decodeString("") + this.rowGapExtra);
					params1.bottomMargin = this.rowGapExtra;
					params2.bottomMargin = this.rowGapExtra;
				}
			}
		}

	}

	/**
	 * Returns the first keyPositions value at or above width if it is the one-key width; otherwise
	 * it returns whichever of that value and the one below is nearer, with ties going to the
	 * smaller one. For example, with positions 40, 84, 128 a width of 70 gives 84, and a width of
	 * 60 gives 40. When no value is large enough, or no table exists yet, width is returned
	 * unchanged.
	 */
	private int findKeyPosition(int width) {
		if (this.keyPositions != null) {
			for (int counter = 1; counter < this.keyPositions.size(); counter++) {
				if (this.keyPositions.get(counter) != null && this.keyPositions.get(counter) >= width) {
					if (counter == 1) {
						return this.keyPositions.get(counter);
					}

					int distance1 = this.keyPositions.get(counter) - width;
					int distance2 = width - this.keyPositions.get(counter - 1);
					if (distance1 < distance2) {
						return this.keyPositions.get(counter);
					}

					return this.keyPositions.get(counter - 1);
				}
			}
		}

		return width;
	}

	/**
	 * Computes a character key's rectangle in this view's coordinates so that touch points seen in
	 * onInterceptTouchEvent can be matched to keys. Rows and columns are assumed to have the
	 * measured size. For example, padding 4, width 40 and gap 4 put column 2 at x = 4 + 80 + 8 =
	 * 92.
	 */
	public void layoutKey(KeyButtonView key, int keyCode, String descriptor, int rowIndex, int keyIndex) {
		if (this.keyWidthMeasured == 0 || this.keyHeightMeasured == 0) {
			Rect drawableBounds = this.getDrawableBounds(descriptor);

			this.keyWidthMeasured = drawableBounds.right - drawableBounds.left;
			this.keyHeightMeasured = drawableBounds.bottom - drawableBounds.top;
			this.keyWidthMeasured = Math.round(this.keyWidthMeasured * this.screenScaleY);
			this.keyHeightMeasured = Math.round(this.keyHeightMeasured * this.screenScaleY);
		}

		if (rowIndex == 3) {
			// Row-3 columns are shifted past the leading special key: by two slots when it is more
			// than 1.5 key widths wide, otherwise by one.
			if (this.lastKeyWidth > this.keyWidthMeasured * 1.5F) {
				keyIndex += 2;
			} else {
				keyIndex += 1;
			}
		}

		int x;

		if (this.keypadType == 4) {
			x = this.keyHorizontalPadding + this.keyWidthMeasured * keyIndex + this.keyGapWide * keyIndex;
		} else {
			x = this.keyHorizontalPadding + this.keyWidthMeasured * keyIndex + this.keyGapSpecial * keyIndex;
		}

		// y adds, for each row above this one, a key height plus the key gap, and one verticalGap
		// per row including this one, matching the top margins set in applyRowMargins.
		int y = this.paddingTop + this.keyVerticalGap + this.keyHeightMeasured * rowIndex + this.keyVerticalGap * rowIndex + this.verticalGap
						* (rowIndex + 1);

		if (rowIndex > 3) {
			y += this.rowGapExtra;
		}

		y += this.firstRowTopMargin;
		key.layoutKey(keyCode, x, y, this.keyWidthMeasured, this.keyHeightMeasured, rowIndex, keyIndex, descriptor);
		this.keyViews.put(new Integer(keyCode), key);
	}

	/**
	 * Unless interceptMode is 1, this tracks the key under the finger through the whole gesture.
	 * ACTION_DOWN (0) records the starting key. On ACTION_UP (1) a release on that same key
	 * without movement returns false so onClick reports it; any other release reports the key
	 * under the finger and clears the highlight. ACTION_DOWN and ACTION_MOVE (2) then redraw the
	 * highlight whenever the key code under the finger changes.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Logger2.logDebug("", PBKDF.decodeString("") + event);
		if (this.interceptMode == 1) {
			return super.onInterceptTouchEvent(event);
		}

		touchX = (int) event.getX();
		touchY = (int) event.getY();
		KeyButtonView keyPressed = this.findKeyAt(touchX, touchY);
		int action = event.getAction();

		switch (action) {
			case 0:
				this.touchDownKey = keyPressed;
				this.touchMoved = false;
				break;
			case 1:
				// A tap on a single key is left to onClick
				if (keyPressed == this.touchDownKey && !this.touchMoved) {
					// Returning false leaves the event to the key view, whose click listener
					// reports the key.
					return false;
				}

				touchX = (int) event.getX();
				touchY = (int) event.getY();
				KeyButtonView releasedKey = this.findKeyAt(touchX, touchY);

				if (releasedKey != null) {
					this.keyListener.onKey(releasedKey);
					this.setKeyPressedState(releasedKey, false);
					this.lastPressedKey = null;
				} else {
					this.setKeyPressedState(this.lastPressedKey, false);
					this.lastPressedKey = null;
				}

				this.lastKeyCode = 0;
				this.keyCode = 0;
				return super.onInterceptTouchEvent(event);
			case 2:
				break;
			default:
				return super.onInterceptTouchEvent(event);
		}

		if (this.touchDownKey != keyPressed) {
			this.touchMoved = true;
		}

		// A key with code -9 is treated as no key: the highlight on the last key is removed and
		// tracking stops for this event.
		if (keyPressed != null && keyPressed.keyCode == -9) {
			this.setKeyPressedState(this.lastPressedKey, false);
			return false;
		}

		if (keyPressed != null) {
			int keyCode1 = keyPressed.keyCode;

			this.keyCode = keyCode1;
			// The backgrounds are only redrawn when the finger reaches a key with a different
			// code, not on every move event.
			if (this.lastKeyCode != keyCode1) {
				this.lastKeyCode = keyCode1;
				this.setKeyPressedState(this.lastPressedKey, false);
				this.setKeyPressedState(keyPressed, true);
				this.lastPressedKey = keyPressed;
			}
		} else {
			this.lastKeyCode = 0;
			this.keyCode = 0;
			this.setKeyPressedState(this.lastPressedKey, false);
			this.lastPressedKey = null;
		}

		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Returns false so touch events on keys continue to their click handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Clears any highlight and the drag state left by tracking before reporting the tapped key.
	 * Nothing happens without a listener or for views that are not key buttons.
	 */
	@Override
	public void onClick(View view) {
		if (this.keyListener != null && view instanceof KeyButtonView) {
			KeyButtonView key = (KeyButtonView) view;

			this.setKeyPressedState(key, false);
			this.lastPressedKey = null;
			this.lastKeyCode = 0;
			this.keyCode = 0;
			this.keyListener.onKey(key);
		}

	}

	/**
	 * Returns keyScale, the height-based factor from computeKeyboardWidth, not the drawable scale.
	 */
	public float getScreenScale() {
		return this.keyScale;
	}

	/**
	 * Returns screenScaleY, the factor applied to drawable sizes.
	 */
	public float getDrawableScale() {
		return this.screenScaleY;
	}

	/**
	 * Returns the intrinsic, unscaled size of the named drawable at origin 0,0, or a 0 by 0 rect
	 * if the lookup throws.
	 */
	public Rect getDrawableBounds(String keyDescriptor) {
		int keyImageResId = this.resources.getIdentifier(keyDescriptor, KeyDerivationBase.decodeString(""), this.getContext().getPackageName());
		Drawable drawable = null;
		Rect drawableBounds = null;

		try {
			drawable = this.resources.getDrawable(keyImageResId);
			if (drawable == null) {
				return drawableBounds;
			}

			drawableBounds = new Rect();
			drawableBounds.left = 0;
			drawableBounds.right = drawable.getIntrinsicWidth();
			drawableBounds.top = 0;
			drawableBounds.bottom = drawable.getIntrinsicHeight();
		} catch (Exception e) {
			return new Rect(0, 0, 0, 0);
		}

		return drawableBounds;
	}

	/**
	 * Linear scan of keyViews for a key whose rectangle contains the point, edges included.
	 * HashMap order is unspecified, so if rectangles overlap either key may be returned. Returns
	 * null when no key contains the point.
	 */
	public KeyButtonView findKeyAt(int xTouch, int yTouch) {
		for (Map.Entry<Integer, Object> keyEntry : this.keyViews.entrySet()) {
			KeyButtonView keyPressed = (KeyButtonView) keyEntry.getValue();

			if (xTouch < keyPressed.left || xTouch > keyPressed.right || yTouch < keyPressed.top || yTouch > keyPressed.bottom) {
				continue;
			}

			return keyPressed;
		}

		return null;
	}

	/**
	 * Returns the first bottom row key with code KEY_SYMBOL (-4), or null; every child of that row
	 * is cast to KeyButtonView.
	 */
	public KeyButtonView findSymbolKey() {
		ViewGroup keyRow = (LinearLayout) this.findViewById(this.resources.getIdentifier(KEY_ROW_IDS[4], KeyDerivationBase
						.decodeString(""), this.packageName));
		int count = keyRow.getChildCount();
		KeyButtonView key = null;

		for (int counter = 0; counter < count; counter++) {
			key = (KeyButtonView) keyRow.getChildAt(counter);
			if (key.keyCode == -4) {
				return key;
			}
		}

		return null;
	}

	// Sets the listener notified of key presses
	public void setKeyListener(IKeypadActionListener keyListener) {
		// Shares the field with setKeypadActionListener; whichever is called last wins.
		this.keyListener = keyListener;
	}

	// Returns the spoken description of a key character
	private String describeKey(String keyText) {
		// Compares the key text with a fixed list of characters and returns the matching spoken
		// text; any text not listed is returned unchanged.
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		if (keyText.equals(PBKDF.decodeString(""))) {
			return KeyDerivationBase.decodeString("");
		}
		return keyText.equals(PBKDF.decodeString(""))
				? KeyDerivationBase.decodeString("") : keyText;
	}

	/**
	 * Only keypad type 9 disables characters; for every other type, and when specialChars is null,
	 * nothing is special.
	 */
	private Boolean isSpecialChar(char ch) {
		if (this.specialChars == null) {
			return Boolean.valueOf(false);
		} else if (this.keypadType != 9) {
			return Boolean.valueOf(false);
		} else {
			return this.specialChars.contains(Character.toString(ch)) ? Boolean.valueOf(true) : Boolean.valueOf(false);
		}
	}

	/**
	 * Must run before any key background is set, since setKeyPressedState and setKeyBackground
	 * only use these ids; populateKeypad calls it before building rows.
	 */
	private void loadResourceIds() {
		this.keyBgSmallId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
		this.keyBgWideId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
		this.keyBgNormalId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
		this.keyBgSpecialId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
		this.keyBgSpecialPressedId = this.resources.getIdentifier(PBKDF.decodeString(""), KeyDerivationBase.decodeString(""), this.packageName);
	}

	/**
	 * Draws a rounded rectangle into a new transparent bitmap, then draws the source with SRC_IN
	 * so only source pixels inside that rounded shape are kept and the corners stay transparent.
	 * The source bitmap is not changed.
	 */
	public static Bitmap roundCorners(Bitmap sourceBitmap, float roundPx) {
		int width = sourceBitmap.getWidth();
		int height = sourceBitmap.getHeight();
		Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(-12434878);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(sourceBitmap, rect, rect, paint);
		return targetBitmap;
	}

	/**
	 * Rounds the corners with a 12 px radius. The source is recycled afterwards because
	 * roundCorners returns a separate bitmap.
	 */
	public static Drawable createRoundedDrawable(Resources resources, int resId) {
		Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, resId);
		Bitmap roundedBitmap = roundCorners(sourceBitmap, 12.0F);
		BitmapDrawable drawable = new BitmapDrawable(resources, roundedBitmap);
		sourceBitmap.recycle();
		return drawable;
	}

	public boolean isKeypadEnabled() {
		return this.keypadEnabled;
	}

	public float getKeypadHeight() {
		return this.keypadHeight;
	}

	public int getKeypadType() {
		return this.keypadType;
	}

	/**
	 * Used when interceptMode is 1: the pressed look then comes from a state list driven by the
	 * view's own pressed state, with the same background choice as setKeyPressedState.
	 */
	private void setKeyBackground(KeyButtonView key) {
		if (key != null && key.keyCode >= 0) {
			if (this.keypadType == 4) {
				Drawable states = this.resources.getDrawable(this.keyBgSpecialId);
				Drawable states1 = this.resources.getDrawable(this.keyBgSpecialPressedId);
				StateListDrawable bgId = new StateListDrawable();

				bgId.addState(new int[] {-16842919}, states);
				bgId.addState(new int[] {16842919}, states1);
				key.setBackgroundDrawable(bgId);
			} else {
				int bgId1 = this.keypadType != 9 && key.keyCode < 10 ? this.keyBgSmallId : this.keyBgWideId;

				Drawable states3 = this.resources.getDrawable(bgId1);
				Drawable states4 = this.resources.getDrawable(this.keyBgNormalId);
				StateListDrawable bgId2 = new StateListDrawable();

				bgId2.addState(new int[] {-16842919}, states3);
				bgId2.addState(new int[] {16842919}, states4);
				key.setBackgroundDrawable(bgId2);
			}

		}
	}

	/**
	 * Works out the scale and spacing that fit one row into keyboardMaxWidth. It subtracts 10
	 * times scaleX on each side and twice the padding, then divides by n sample drawable widths
	 * plus n-1 gaps of 4. For example, width 1080, scaleX 2, 11 keys and drawable width 80 give
	 * (1080 - 40 - 8) / (880 + 40) ≈ 1.1217. Gaps then become round(4.49) = 4 and keys
	 * round(89.74) = 90 px, so keyPositions holds 90, 184 and so on, and keypadHeight becomes 990
	 * + 40 + 8 = 1038.
	 */
	public int computeKeyboardWidth() {
		this.calculator = new KeypadLayoutCalculator();
		this.calculator.calculate(this.context);
		this.calculator.loadDimensions();
		this.keyBarHeight = this.calculator.getRowHeight();
		this.keyboardHeightPx = this.calculator.getDensity();
		this.density = this.calculator.getSpacing();
		this.scaleX = this.calculator.getScaleX();
		int keyboardHeight = this.keyboardHeightPx;

		// keyScale divides keyboardHeightPx by 480 on tablets and by 800 otherwise.
		if (this.calculator.isTablet()) {
			this.keyScale = keyboardHeight / 480.0F;
		} else {
			this.keyScale = keyboardHeight / 800.0F;
		}

		int keyHeight = this.calculator.keyRowHeight;
		int keysPerRow;

		if (this.keypadType == 4) {
			keysPerRow = 4;
		} else {
			keysPerRow = 11;
		}

		float idealKeyGap = 4;

		this.keyGapSpecial = (int) (this.scaleX * idealKeyGap / 1.5F);
		this.keyHorizontalPadding = 4;
		if (this.keyboardMaxWidth == 0 || this.keyboardMaxWidth > this.keyboardHeightPx) {
			this.keyboardMaxWidth = this.keyboardHeightPx;
		}

		// The gap used in the scale equation below is 4, not the scaleX-based value computed just
		// above.
		this.keyGapSpecial = 4;
		int bitmapDrawableExample;

		if (this.keypadType == 4) {
			bitmapDrawableExample = this.resources.getIdentifier(KEY_IMAGE_PREFIXES[PREFIX_SPECIAL_A] + PBKDF.decodeString(""), KeyDerivationBase
							.decodeString(""), this.packageName);
		} else {
			bitmapDrawableExample = this.resources.getIdentifier(KEY_IMAGE_PREFIXES[PREFIX_DIGIT] + PBKDF.decodeString(""), KeyDerivationBase
							.decodeString(""), this.packageName);
		}

		int drawableWidth = this.resources.getDrawable(bitmapDrawableExample).getIntrinsicWidth();

		float sideMargin = this.scaleX * 10.0F;
		float widthAvailable = this.keyboardMaxWidth - sideMargin * 2.0F - this.keyHorizontalPadding * 2;
		float denominator = drawableWidth * keysPerRow + this.keyGapSpecial * (keysPerRow - 1);

		this.screenScaleY = widthAvailable / denominator;
		this.keyGapSpecial = Math.round(idealKeyGap * this.screenScaleY);
		this.keyVerticalGap = this.keyGapSpecial;
		this.keyGapNormal = this.keyGapSpecial;
		this.keyGapWide = this.keyGapSpecial;
		int keyWidthPx = Math.round(drawableWidth * this.screenScaleY);

		this.keyPositions = new HashMap<>();

		// keyPositions gets entries 1 to n for n keys per row, for example 90, 184, 278 with 90 px
		// keys and 4 px gaps.
		for (int counter = 0; counter < keysPerRow; counter++) {
			this.keyPositions.put(counter + 1, Math.round(keyWidthPx * (counter + 1) + this.keyGapSpecial * counter));
		}

		this.keypadHeight = keyWidthPx * keysPerRow + this.keyGapSpecial * (keysPerRow - 1) + this.keyHorizontalPadding * 2;
		return this.keyboardHeightPx;
	}

	/** The key codes of the layout in use, kept to show the same layout again. */
	public int[] keyArray;
	public android.graphics.Point displaySize = new android.graphics.Point();

	/**
	 * Sets the same listener field as setKeyListener.
	 */
	public void setKeypadActionListener(IKeypadActionListener listener) {
		this.keyListener = listener;
	}

	public android.widget.ImageView getCompleteButton() {
		// The done key (code -5, on which TransKeyDialog.onKey completes) is built in the bottom row, not among the character keys of keyViews
		ViewGroup keyRow = (ViewGroup) this.findViewById(this.resources.getIdentifier(KEY_ROW_IDS[4], PBKDF.decodeString(""), this.packageName));
		// Returns null when the row is missing or holds no key with that code, and skips children
		// that are not key buttons.
		for (int counter = 0; keyRow != null && counter < keyRow.getChildCount(); counter++) {
			View key = keyRow.getChildAt(counter);
			if (key instanceof KeyButtonView && ((KeyButtonView) key).keyCode == -5) {
				return (KeyButtonView) key;
			}
		}
		return null;
	}

	/**
	 * Falls back to 1 while keyScale is not positive, for example if keyboardHeightPx was 0.
	 */
	public float getImageScale() {
		return this.keyScale > 0 ? this.keyScale : 1.0F;
	}

	/**
	 * Text is scaled by the same factor as images.
	 */
	public float getTextScale() {
		return getImageScale();
	}

	/**
	 * Returns keyboardMaxWidth, which after computeKeyboardWidth is never above keyboardHeightPx.
	 */
	public float getKeypadWidth() {
		return this.keyboardMaxWidth;
	}

	/** True once the keypad has been laid out again (orientation change). */
	public boolean isRestored() {
		return false;
	}
}
