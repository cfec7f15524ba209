/*
 * Runs a secure popover keypad session for an Android screen. `init` takes the input views and
 * applies the settings carried by an Intent into a shared `KeypadState`, and it sets up a
 * `TransKeyCipher` key. `showKeypad` or `changeOrientation` then builds a `KeypadViewPopover`
 * inside a `QuickAction` popup, so `init` must run before either. Each character key becomes a
 * 16-byte block that is encrypted and appended to `state.cipherData`, while a horizontal row of
 * images or text views shows masked progress. Ending with done or cancel packs the cipher data,
 * MAC-prefixed variants, padding and the key into an Intent for the action listener.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import codegen.outline.support.helper.JsonParams;

import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.pbkdf.PBKDF;
import com.quarira.transkey.sha.ShaProvider;
import com.quarira.transkey.util.IntegrityChecker;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Receives key events from the keypad view (`onKey`, `onDrawPopup`) and clicks from the clear
 * button (`onClick`); one instance holds one input session in `state`.
 */
public class TransKeyPopOver implements View.OnClickListener, IKeypadActionListener
{
    private static final String TAG = "TransKeyCtrl";
    /**
     * Drawable resource name looked up through `getIdentifier` for each masked position, for the
     * cursor's invisible placeholder and for every key typed under input type 3.
     */
    public static String passwordDrawableName = "transkey_input_password";
    /**
     * Name prefixes that `addImageViews` joins with a number to form character drawable names;
     * index 0 is used for lowercase, 1 for uppercase, 2 for digits and keys 10..20, and 3 for the
     * other keys.
     */
    public static String charGroups[] = {
        StringTable.decode(""), ResourceNameTable.decode(""), StringTable.decode(""), ResourceNameTable.decode(""), StringTable.decode("")
    };
    /**
     * Stays 0 until `loadSound` finds the sound resource; `playKeySound` skips playback while it
     * is 0.
     */
    private int soundId;
    private SoundPool soundPool;
    private Context context;
    private HorizontalScrollView scrollView;
    private LinearLayout indicatorLayout;
    private Handler handler;
    private Runnable hideTask;
    /**
     * Shared session state. `cipherData` holds 16 bytes per entered key, `inputLength` counts
     * those keys, and `dummyData` gets one random character per key. It is created in
     * `applyIntent`, so nearly every method needs `init` to have run first.
     */
    private KeypadState state;
    private int keypadOption;
    private boolean shiftOn;
    private Toast toast;
    private TransKeyCipher cipher;
    private KeypadViewPopover keypadView;
    private ImageButton clearButton;
    private boolean showClearButton;
    private EditText inputField;
    private boolean preventCapture;
    /**
     * Delay in seconds before the posted `hideTask` runs after a key; multiplied by 1000 because
     * `postDelayed` takes milliseconds.
     */
    private int hideDelaySec;
    private boolean reArrange;
    /**
     * Set true when a session ends through the done key, the cancel key or `finishTransKey`, and
     * set back to false each time the popup is shown; `cancelWith` clears entered data only while
     * it is true.
     */
    private boolean finished;
    private float density;
    private int keypadWidth;
    /**
     * When true, bytes 2..15 of each key block are filled with random bytes before encryption;
     * when false those bytes stay zero.
     */
    private boolean sameKeyEncrypt;
    private boolean hideInputLabel;
    /**
     * When non-null and the crypt type is 1, `applyIntent` derives the cipher key from it through
     * `generateKey`.
     */
    private byte keySeed[];
    private Resources resources;
    private QuickAction popup;
    private float baseTextSize;
    private String alertTitle;
    public static String dummyString = "";
    /** The symbol keys the keypad view may show (none set: its own). */
    public static String specialChars = "";
    private final String blankText = "";
    private String rsaPublicKey;
    /**
     * Keypad type from the last `showKeypad` call, reused when `changeOrientation` rebuilds the
     * keypad.
     */
    private int keypadType;
    /**
     * Applied to the popup only when it lies in 1..5.
     */
    private int animStyle;
    public ITransKeyCallbackListener callbackListener;
    public ITransKeyActionListener actionListener;
    public ITransKeyActionListenerEx actionListenerEx;
    /**
     * Upper bounds in dp for a computed keypad width: 700 for most types, and `narrowWidthDp`
     * (200) when the keypad type is 4.
     */
    private final int maxWidthDp = 700;
    private final int narrowWidthDp = 200;

    /**
     * Adds one blank text view per character in `dummyData` to the indicator row; this row form is
     * used for input types other than 0, 2, 3 and 4.
     */
    private void addPlaceholderViews()
    {
        if(state.dummyData.length() > 0)
        {
            for(int i = 0; i < state.dummyData.length(); i++)
            {
                TextView textview = new TextPlaceholderView(this, context);
                textview.setText("");
                textview.setTextColor(Color.BLACK);
                if(state.reduceRate > 0)
                {
                    // Text shrinks by `reduceRate` percent and is then scaled by the keypad's text
                    // scale; for example a base size of 50 with a rate of 40 gives 30 times
                    // `getTextScale()`.
                    textview.setTextSize(keypadView.getTextScale() * ((baseTextSize * (float)(100 - state.reduceRate)) / 100F));
                } else
                {
                    textview.setTextSize(baseTextSize);
                }
                android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 2-unit gap on each side, converted with the scaled density so spacing follows
                // the font scale setting.
                layoutparams.rightMargin = (int)(2F * density);
                layoutparams.leftMargin = (int)(2F * density);
                layoutparams.gravity = Gravity.CENTER;
                textview.setLayoutParams(layoutparams);
                indicatorLayout.addView(textview);
            }

            // The cursor goes after all characters so it marks the end of input.
            if(state.showCursor)
                addCursor(indicatorLayout, context);
        }
    }

    /**
     * Rebuilds the indicator row from the stored encrypted blocks, one image per entered key. For
     * types 2 and 3, every position except the last shows the password drawable. Every other
     * position is decrypted to find the key's own drawable.
     */
    private void addImageViews()
    {
        byte block[] = new byte[16];
        if(state.inputLength > 0)
        {
            for(int i = 0; i < state.inputLength; i++)
            {
                int drawableId = 0;
                // Only the newest character of a masked type stays readable; the earlier ones are
                // drawn as the password image.
                if((state.inputType == 2 || state.inputType == 3) && i != state.inputLength - 1)
                {
                    drawableId = context.getResources().getIdentifier(passwordDrawableName, ResourceNameTable.decode(""), context.getPackageName());
                } else
                {
                    int code = 0;
                    int keyIndex = 0;
                    // Block i lives at bytes i*16 .. i*16+15 of `cipherData`, the layout that
                    // `handleKey` builds by appending.
                    System.arraycopy(state.cipherData, i * 16, block, 0, 16);
                    byte decrypted[] = cipher.decryptData(block, 16);
                    // `handleKey` stored keyboardType+1 and keyCode+1 in the first two bytes, so
                    // subtracting 1 gets back the keypad type and key index. For example, a space
                    // block (6, 37) maps to keypad 5 and `qwertyKeys[36]`.
                    keyIndex = decrypted[1] - 1;
                    switch(decrypted[0] - 1)
                    {
                    case 4: // '\004'
                        code = TransKeyActivity.numberKeys[keyIndex];
                        break;

                    case 5: // '\005'
                        code = TransKeyActivity.qwertyKeys[keyIndex];
                        break;

                    case 6: // '\006'
                        code = TransKeyActivity.qwertyShiftKeys[keyIndex];
                        break;

                    case 7: // '\007'
                        code = TransKeyActivity.altKeys[keyIndex];
                        break;

                    case 8: // '\b'
                        code = TransKeyActivity.altShiftKeys[keyIndex];
                        break;

                    case 9: // '\t'
                        code = TransKeyActivity.symbolKeys[keyIndex];
                        break;

                    default:
                        code = 0;
                        break;
                    }
                    // The key tables hold encoded values; `DEC_WORD` turns the chosen entry into
                    // the character that selects the image group.
                    char c = (char)TransKeyCipher.DEC_WORD(code);
                    String drawableName;
                    // Letters are numbered from 'a' or 'A', so 'c' gives the group-0 prefix plus 2
                    // and 'C' gives the group-1 prefix plus 2.
                    if(Character.isLowerCase(c))
                        drawableName = (new StringBuilder()).insert(0, charGroups[0]).append(c - 97).toString();
                    else
                    if(Character.isUpperCase(c))
                        drawableName = (new StringBuilder()).insert(0, charGroups[1]).append(c - 65).toString();
                    else
                    if(Character.isDigit(c))
                    {
                        drawableName = (new StringBuilder()).insert(0, charGroups[2]).append(keyIndex).toString();
                    } else
                    {
                        if(Character.isSpace(c))
                            drawableName = StringTable.decode("");
                        else
                        if(keyIndex >= 10 && keyIndex < 21)
                            drawableName = (new StringBuilder()).insert(0, charGroups[2]).append(keyIndex).toString();
                        else
                            drawableName = (new StringBuilder()).insert(0, charGroups[3]).append(keyIndex < 21 ? keyIndex : keyIndex - 11).toString();
                    }
                    drawableId = context.getResources().getIdentifier(drawableName, ResourceNameTable.decode(""), context.getPackageName());
                }
                Drawable drawable = context.getResources().getDrawable(drawableId);
                ImageView imageview = new HistoryImageView(this, context);
                // Sizes the image to (100 - reduceRate)% of its intrinsic size times the keypad's
                // image scale; for example 60 px at rate 40 gives 36 px times `getImageScale()`.
                // With a rate of 0 the image keeps its own size.
                if(state.reduceRate > 0)
                {
                    float reducedWidth = (float)(drawable.getIntrinsicWidth() * (100 - state.reduceRate)) / 100F;
                    int width = (int)(keypadView.getImageScale() * reducedWidth);
                    float reducedHeight = (float)(drawable.getIntrinsicHeight() * (100 - state.reduceRate)) / 100F;
                    int height = (int)(keypadView.getImageScale() * reducedHeight);
                    imageview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, height));
                }
                imageview.setImageDrawable(drawable);
                indicatorLayout.addView(imageview);
            }

        }
    }

    /**
     * Vibrates with the duration and amplitude from the state, only when vibration was turned on.
     */
    private void vibrateIfNeeded()
    {
        if(state.useVibrate)
            Utils.vibrate(context, state.vibrateDuration, state.vibrateAmplitude);
    }

    /**
     * Makes the keypad's key area unclickable once input is full on any keyboard type other than
     * 4, and clickable again in every other case. It does nothing until both the keypad view and
     * the state exist.
     */
    private void updateClearButton()
    {
        if(keypadView != null && state != null)
        {
            if(keypadView.keyboardType != 4 && state.maxLength == state.inputLength)
            {
                ImageView keyAreaView = keypadView.getKeyAreaView();
                if(keyAreaView != null)
                    keyAreaView.setClickable(false);
            } else
            {
                ImageView keyAreaView = keypadView.getKeyAreaView();
                if(keyAreaView != null)
                    keyAreaView.setClickable(true);
                return;
            }
        }
    }

    /**
     * Shows the image for a just-accepted key at the end of the indicator row. The previous newest
     * character is masked first, and masking of the new one is then done at once or scheduled
     * through `hideTask`.
     */
    private void addKeyImage(KeyButtonView keyinput)
    {
        // Masks the character that was newest until now, so at most one character stays readable.
        refreshIndicator();
        int keyCode = keyinput.keyCode;
        String keyLabel = ITranskeyCommon.getKeyLabel(keypadView.keyboardType, keyCode);
        int drawableId = context.getResources().getIdentifier(keyLabel, StringTable.decode(""), context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(drawableId);
        // Type 3 never shows the real key; it gets the password drawable straight away.
        if(state.inputType == 3)
        {
            int passwordId = context.getResources().getIdentifier(passwordDrawableName, ResourceNameTable.decode(""), context.getPackageName());
            drawable = context.getResources().getDrawable(passwordId);
        }
        // The cursor and its placeholder are taken out so the new image is appended before them,
        // and they are re-added at the end below.
        if(state.showCursor)
            removeCursor(indicatorLayout);
        ImageView imageview = new KeyImageView(this, context);
        if(state.reduceRate > 0)
        {
            float reducedWidth = (float)(drawable.getIntrinsicWidth() * (100 - state.reduceRate)) / 100F;
            int width = (int)(keypadView.getImageScale() * reducedWidth);
            float reducedHeight = (float)(drawable.getIntrinsicHeight() * (100 - state.reduceRate)) / 100F;
            int height = (int)(keypadView.getImageScale() * reducedHeight);
            // Caps the image at three quarters of the input field's height when the reduced size
            // is still taller than the field. For example, a field 40 px high and an image 60 px
            // high give a scale of 0.5, so a 30 px height.
            if((float)height > (float)inputField.getHeight())
            {
                float scale = (float)(((double)inputField.getHeight() * 0.75D) / (double)height);
                width = (int)((float)width * scale);
                height = (int)(scale * (float)height);
            }
            imageview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, height));
        }
        imageview.setImageDrawable(drawable);
        indicatorLayout.addView(imageview);
        // With immediate masking the new character is replaced by the password image at once;
        // otherwise the pending hide is restarted so it counts from this key.
        if(state.maskImmediately)
        {
            refreshIndicator();
        } else
        {
            handler.removeCallbacks(hideTask);
            // Input type 4 posts no hide timer.
            if(state.inputType != 4)
                handler.postDelayed(hideTask, hideDelaySec * 0x3e8);
        }
        if(state.showCursor)
            addCursor(indicatorLayout, context);
    }

    /**
     * Returns a random printable character from 33 to 125: `nextInt(0x5d)` yields 0..92, and 33 is
     * then added. It returns '\0' when the requested `SecureRandom` algorithm is unavailable.
     */
    private char randomChar(int i)
    {
        char c = '\0';
        try
        {
            c = (char)(SecureRandom.getInstance(StringTable.decode("")).nextInt(0x5d) + 33);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            Logger2.logDebug(ResourceNameTable.decode(""), nosuchalgorithmexception.getStackTrace().toString());
        }
        return c;
    }

    /**
     * Returns the device hash from `ITranskeyCommon`, used as the dummy text placed in the result
     * when the dummy string mode is 1.
     */
    private String getDummyString()
    {
        return ITranskeyCommon.getDeviceHash(context);
    }

    /**
     * Shown when done is pressed before `minLength` keys are entered. The button label depends on
     * `state.language`, and the message is built from `minLength` unless a custom
     * `minLengthMessage` is set.
     */
    private void showHintDialog()
    {
        String buttonText = StringTable.decode("");
        String message;
        switch(state.language)
        {
        case 0: // '\0'
            buttonText = StringTable.decode("");
            break;

        case 2: // '\002'
            buttonText = ResourceNameTable.decode("");
            break;
        }
        message = (new StringBuilder()).insert(0, state.minLength).append(ResourceNameTable.decode("")).toString();
        if(state.minLengthMessage != null && state.minLengthMessage.length() > 0)
            message = state.minLengthMessage;
        // With an alert title, the message goes in the body; without one, the message itself
        // becomes the dialog title.
        if(alertTitle != null && alertTitle.length() > 0)
            (new android.app.AlertDialog.Builder(context)).setTitle(alertTitle).setMessage(message).setPositiveButton(buttonText, new OkAlertListener(this)).show();
        else
            (new android.app.AlertDialog.Builder(context)).setTitle(message).setPositiveButton(buttonText, new CancelAlertListener(this)).show();
    }

    /**
     * Rebuilds the keypad as another type at the width stored by `showKeypad` or
     * `changeOrientation`.
     */
    private void switchKeypad(int numType)
    {
        buildKeypad(numType, keypadWidth);
    }

    /**
     * Replaces the popup's keypad view with a new one of the requested type, built with the
     * current state options and the given pixel width.
     */
    private void buildKeypad(int numType, int keyPadWidth)
    {
        // The rearrange setting is pushed before construction so the new keypad view can read it.
        TransKeyUtils.setReArrangeKeypad(context, reArrange);
        // Hides the old view before it is swapped out of the popup.
        if(keypadView != null)
            keypadView.setVisibility(View.INVISIBLE);
        // Type 4 uses a shorter constructor without the keypad option, symbol, shift and popover
        // settings.
        if(numType == 4)
        {
            keypadView = new KeypadViewPopover(context, numType, 2, state.inputLength, state.sequentialKey, 
                    keyPadWidth, state.playButtonSound, state.buttonEventType, state.keypadTopMargin, state.keypadHighestTopMargin, state.useTalkBack, state.speakPassword, state.language);
            keypadView.setKeypadActionListener(this);
            // Only types 4 and 5 record their layout seed in `layoutSeeds[0]`.
            state.layoutSeeds[0] = keypadView.layoutSeed;
        } else
        {
            if(numType == 5)
            {
                keypadView = new KeypadViewPopover(context, numType, 5, state.inputLength, state.sequentialKey, 
                    keypadOption, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, keyPadWidth, 
                    state.playButtonSound, state.buttonEventType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.popoverOption);
                keypadView.setKeypadActionListener(this);
                state.layoutSeeds[0] = keypadView.layoutSeed;
            } else
            if(numType == 6)
            {
                keypadView = new KeypadViewPopover(context, numType, 5, state.inputLength, state.sequentialKey, 
                    keypadOption, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, keyPadWidth, 
                    state.playButtonSound, state.buttonEventType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.popoverOption);
                keypadView.setKeypadActionListener(this);
            } else
            if(numType == 7)
            {
                keypadView = new KeypadViewPopover(context, numType, 5, state.inputLength, state.sequentialKey, 
                    keypadOption, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, keyPadWidth, 
                    state.playButtonSound, state.buttonEventType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.popoverOption);
                keypadView.setKeypadActionListener(this);
            } else
            if(numType == 8)
            {
                keypadView = new KeypadViewPopover(context, numType, 5, state.inputLength, state.sequentialKey, 
                    keypadOption, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, keyPadWidth, 
                    state.playButtonSound, state.buttonEventType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.popoverOption);
                keypadView.setKeypadActionListener(this);
            } else
            if(numType == 9)
            {
                keypadView = new KeypadViewPopover(context, numType, 5, state.inputLength, state.sequentialKey, 
                    keypadOption, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, keyPadWidth, 
                    state.playButtonSound, state.buttonEventType, state.useTalkBack, state.speakPassword, shiftOn, state.language, state.popoverOption);
                keypadView.setKeypadActionListener(this);
            }
            // A type outside 4..9 leaves the previous view in place, and that view is shown again
            // here.
            keypadView.setVisibility(View.VISIBLE);
            state.currentKeypadType = keypadView.keyboardType;
        }
        // The popup holds only the current keypad, so the old item is removed before the new one
        // is added.
        popup.removeAllActionItem();
        popup.addActionItem(keypadView);
    }

    /**
     * Prepares key-click playback with a pool of up to 5 streams on the music stream; if the named
     * raw resource is missing, `soundId` stays 0 and no sound plays.
     */
    private void loadSound(Context context1)
    {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        String soundName = StringTable.decode("");
        int soundResId = context1.getResources().getIdentifier(soundName, ResourceNameTable.decode(""), context1.getPackageName());
        if(soundResId != 0)
            soundId = soundPool.load(context1, soundResId, 1);
    }

    /**
     * Reads every `mTK_` option from the Intent, sets up the cipher key, clamps out-of-range
     * values and stores them all in a new `KeypadState`. It then clears any input and adjusts the
     * clear button and text sizes. The input views must already be assigned, because
     * `clearAllData` and the text size read touch them.
     */
    private void applyIntent(Intent intent)
    {
        state = new KeypadState(intent.getExtras());
        int cryptType = intent.getIntExtra("mTK_cryptType", 0);
        // Only crypt types 0 and 1 exist; any other value is treated as 0.
        if(cryptType != 0 && cryptType != 1)
            cryptType = 0;
        String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        // With no algorithm given, the cipher is created as "SEED".
        if(algorithm == null)
            algorithm = "SEED";
        cipher = new TransKeyCipher(algorithm);
        // Type 0 always uses a freshly generated key. Type 1 takes a key from the Intent, or
        // derives one from `keySeed`, and falls back to generation when no key is passed.
        if(cryptType == 0)
        {
            cipher.generateSecureKey();
        } else
        {
            if(keySeed == null)
            {
                byte secureKey[] = intent.getByteArrayExtra("mTK_secureKey");
                if(secureKey != null)
                    cipher.setSecureKey(secureKey);
                else
                    cipher.generateSecureKey();
            } else
            {
                byte derivedKey[] = null;
                try
                {
                    // Derivation errors are only logged; a null result falls through to the key
                    // passed in the Intent.
                    derivedKey = generateKey(keySeed);
                }
                catch(Exception exception)
                {
                    Logger2.logDebug(ResourceNameTable.decode(""), exception.getStackTrace().toString());
                }
                if(derivedKey == null)
                {
                    byte secureKey[] = intent.getByteArrayExtra("mTK_secureKey");
                    cipher.setSecureKey(secureKey);
                } else
                {
                    cipher.setSecureKey(derivedKey);
                }
            }
        }
        int keypadType = intent.getIntExtra("mTK_keypadType", 5);
        int inputType = intent.getIntExtra("mTK_inputType", 0);
        int maxLength = intent.getIntExtra("mTK_maxLength", 16);
        int minLength = intent.getIntExtra("mTK_minLength", 0);
        String labelExtra = intent.getStringExtra("mTK_label");
        boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
        boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
        // A non-positive maximum falls back to 16 keys, and a negative minimum becomes 0.
        if(maxLength <= 0)
            maxLength = 16;
        if(minLength < 0)
            minLength = 0;
        // Input types are 0..4; any other value becomes 0.
        if(inputType != 0 && inputType != 1 && inputType != 2 && inputType != 3 && inputType != 4)
            inputType = 0;
        String label;
        if(labelExtra == null)
            label = "";
        else
            label = labelExtra;
        int dummyStringMode = intent.getIntExtra("", 0);
        if(dummyStringMode != 1)
            dummyStringMode = 0;
        String hintExtra = intent.getStringExtra("mTK_setHint");
        int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        String hint;
        if(hintExtra == null)
            hint = "\uBCF4\uC548\uC785\uB825\uD544\uB4DC\uC785\uB2C8\uB2E4.";
        else
            hint = hintExtra;
        int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
        // Margins arrive in dp and are converted to pixels with the scaled density.
        keypadMargin = (int)(keypadMargin * density);
        keypadTopMargin = (int)(keypadTopMargin * density);
        keypadHighestTopMargin = (int)(keypadHighestTopMargin * density);
        int reduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        // The reduce rate must be 30..100 percent; for example 20 or 120 becomes 30, and the
        // default is 40.
        if(reduceRate < 30 || reduceRate > 100)
            reduceRate = 30;
        boolean playButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        int buttonEventType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
        boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        boolean speakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        int language = intent.getIntExtra("mTK_Language", 0);
        showClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
        hideInputLabel = intent.getBooleanExtra("mTK_popover_inputLabel_hide", false);
        preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        hideDelaySec = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
        sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
        alertTitle = intent.getStringExtra("mTK_alertdialog_title");
        dummyString = intent.getStringExtra("mTK_use_dummy_string");
        rsaPublicKey = intent.getStringExtra("mTK_rsa_public_key");
        state.keypadType = keypadType;
        state.inputType = inputType;
        state.label = label;
        state.currentKeypadType = keypadType;
        state.maxLength = maxLength;
        state.minLength = minLength;
        state.dummyStringMode = dummyStringMode;
        state.disableSymbol = disableSymbol;
        state.disableSpace = disableSpace;
        state.sequentialKey = sequentialKey;
        state.hint = hint;
        state.hintTextSize = hintTextSize;
        state.maxLengthMessage = maxLengthMessage;
        state.minLengthMessage = minLengthMessage;
        state.keypadMargin = keypadMargin;
        state.keypadTopMargin = keypadTopMargin;
        state.keypadHighestTopMargin = keypadHighestTopMargin;
        state.reduceRate = reduceRate;
        state.showCursor = showCursor;
        state.disableSymbolMessage = disableSymbolMessage;
        state.playButtonSound = playButtonSound;
        state.buttonEventType = buttonEventType;
        state.useTalkBack = useTalkBack;
        state.speakPassword = speakPassword;
        state.useShiftOption = useShiftOption;
        state.alertTitle = alertTitle;
        state.language = language;
        state.useClearButton = showClearButton;
        // Resets indicator, cipher data and counters so a new configuration never reuses input
        // from an earlier session.
        clearAllData();
        // The base text size is read before any hint size is applied, so later reductions start
        // from the field's original size.
        baseTextSize = inputField.getTextSize();
        if(state.hintTextSize > 0)
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
        if(state.dummyData.length() > 0)
        {
            if(state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4)
                addImageViews();
            else
                addPlaceholderViews();
        }
        if(clearButton != null && showClearButton)
            clearButton.setOnClickListener(this);
        // Without a clear button, the button is removed from layout and the scroll view gets 8 dp
        // horizontal margins.
        if(!showClearButton)
        {
            if(clearButton != null)
                clearButton.setVisibility(View.GONE);
            android.view.ViewGroup.MarginLayoutParams marginlayoutparams = (android.view.ViewGroup.MarginLayoutParams)scrollView.getLayoutParams();
            int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, context.getResources().getDisplayMetrics());
            marginlayoutparams.setMargins(margin, 0, margin, 0);
        }
        if(keypadView != null)
            keypadView.setVisibility(View.INVISIBLE);
        // The sound pool is created only when key sounds were requested.
        if(state.playButtonSound)
            loadSound(context);
    }

    /**
     * Appends a 2-px-wide, full-height cursor view and then an invisible password-sized image.
     * `removeCursor` relies on this order and removes the view after the cursor together with it.
     */
    private void addCursor(LinearLayout linearlayout, Context context1)
    {
        ImageView cursorView = new CursorView(context1);
        cursorView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(2, -1));
        linearlayout.addView(cursorView);
        int passwordId = context1.getResources().getIdentifier(passwordDrawableName, ResourceNameTable.decode(""), context1.getPackageName());
        Drawable drawable = context1.getResources().getDrawable(passwordId);
        // The placeholder is INVISIBLE rather than GONE, so it still takes the width of one masked
        // character after the cursor.
        ImageView placeholderView = new ImageView(context1);
        placeholderView.setImageDrawable(drawable);
        if(state.reduceRate > 0)
        {
            float reducedWidth = (float)(drawable.getIntrinsicWidth() * (100 - state.reduceRate)) / 100F;
            int width = (int)(keypadView.getImageScale() * reducedWidth);
            float reducedHeight = (float)(drawable.getIntrinsicHeight() * (100 - state.reduceRate)) / 100F;
            int height = (int)(keypadView.getImageScale() * reducedHeight);
            if((float)height > (float)inputField.getHeight())
            {
                float scale = (float)(((double)inputField.getHeight() * 0.75D) / (double)height);
                width = (int)((float)width * scale);
                height = (int)(scale * (float)height);
            }
            placeholderView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, height));
        }
        placeholderView.setVisibility(View.INVISIBLE);
        linearlayout.addView(placeholderView);
    }

    /**
     * Appends a blank text view for a key in the text-row input types, keeping the cursor last and
     * restarting the hide timer.
     */
    private void addTextKey(KeyButtonView keyinput)
    {
        if(state.showCursor)
            removeCursor(indicatorLayout);
        TextView textview = new CharTextView(this, context);
        textview.setText("");
        textview.setTextColor(Color.BLACK);
        if(state.reduceRate > 0)
        {
            textview.setTextSize(keypadView.getTextScale() * ((baseTextSize * (float)(100 - state.reduceRate)) / 100F));
        } else
        {
            textview.setTextSize(baseTextSize);
        }
        android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.rightMargin = (int)(2F * density);
        layoutparams.leftMargin = (int)(2F * density);
        layoutparams.gravity = Gravity.CENTER;
        textview.setLayoutParams(layoutparams);
        indicatorLayout.addView(textview);
        if(state.showCursor)
            addCursor(indicatorLayout, context);
        // With deferred masking, the pending hide restarts from this key, except under input type
        // 4.
        if(!state.maskImmediately)
        {
            handler.removeCallbacks(hideTask);
            if(state.inputType != 4)
                handler.postDelayed(hideTask, hideDelaySec * 0x3e8);
        }
    }

    // Static helpers that forward to private members
    public static void scrollToEnd(TransKeyPopOver transkeypopover)
    {
        transkeypopover.scrollRight();
    }

    public static void cancelInput(TransKeyPopOver transkeypopover, String message)
    {
        transkeypopover.cancelWith(message);
    }

    /**
     * Ends the session as a cancel: it tells the action listener with the current result extras
     * plus an optional error message, hides the clear button, and clears entered data only once
     * the session is marked finished.
     */
    private void cancelWith(String message)
    {
        if(state.showCursor)
            removeCursor(indicatorLayout);
        // Drops a pending hide so it cannot run against a closed session.
        handler.removeCallbacks(hideTask);
        if(actionListener != null)
        {
            Intent intent = new Intent();
            // An empty or null message adds no error extras.
            if(message != null && message.length() > 0)
            {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            putResultExtras(intent);
            actionListener.cancel(intent);
        }
        if(clearButton != null && showClearButton)
            clearButton.setVisibility(View.INVISIBLE);
        if(finished)
            clearAllData();
    }

    /**
     * Finds the first `CursorView` in the row and removes it along with the child right after it,
     * its placeholder from `addCursor`. Returns whether a cursor was found.
     */
    private boolean removeCursor(LinearLayout linearlayout)
    {
        int childCount = linearlayout.getChildCount();
        int index = 0;
        do
        {
            if(index >= childCount)
                break;
            View view = linearlayout.getChildAt(index);
            // `getChildAt` returns null past the last child, so a cursor at the end removes only
            // itself.
            View nextView = linearlayout.getChildAt(index + 1);
            if(view instanceof CursorView)
            {
                linearlayout.removeView(view);
                if(nextView != null)
                    linearlayout.removeView(nextView);
                return true;
            }
            index++;
        } while(true);
        return false;
    }

    /**
     * Encrypts and stores one character key, updates the indicator and drops a one-shot shift.
     * Codes of 0 and above, and the space key -4, are characters. Other codes skip storage and go
     * straight to the shift handling. Returns false when input is full or encryption fails.
     */
    private boolean handleKey(KeyButtonView keyinput)
    {
        int keyCode;
        keyCode = keyinput.keyCode;
        if(keyCode >= 0 || keyCode == -4)
        {
            // At the limit the key is refused; a toast appears only when a non-empty
            // `maxLengthMessage` is set.
            if(state.maxLength <= state.inputLength) 
            {
                if(state.maxLengthMessage == null)
                    return false;
                if(state.maxLengthMessage.length() == 0)
                    return false;
                if(toast != null)
                    toast.setText(state.maxLengthMessage);
                else
                    toast = Toast.makeText(context, state.maxLengthMessage, 1);
                
                // Shifts the toast up by a tenth of the screen width; for example a width of 1080
                // px gives -108.
                int yPosition = 0 - (keypadView.displaySize.x/10);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yPosition);
                
                toast.show();
                return false;
            }
            byte block[] = new byte[16];
            // A block starts with keyboardType+1 and keyCode+1, the encoding that `addImageViews`
            // reverses.
            block[0] = (byte)(keypadView.keyboardType + 1);
            block[1] = (byte)(keyCode + 1);
            if(sameKeyEncrypt)
            {
                RandomSource securerandomsource = RandomSource.getInstance();
                byte salt[] = new byte[14];
                securerandomsource.nextBytes(salt);
                System.arraycopy(salt, 0, block, 2, 14);
            }
            // Space is stored as if typed on keypad 5 at index 36, so every layout decodes it the
            // same way.
            if(keyinput.keyCode == -4)
            {
                block[0] = 6;
                block[1] = 37;
            }
            try
            {
                byte encrypted[] = cipher.encryptData(block, 16);
                // Growing the buffer by one block each time keeps `cipherData.length == 16 *
                // inputLength`; for example 2 stored keys (32 bytes) become a 48-byte array.
                if(state.inputLength > 0)
                {
                    byte joined[] = new byte[16 * (state.inputLength + 1)];
                    System.arraycopy(state.cipherData, 0, joined, 0, state.cipherData.length);
                    System.arraycopy(encrypted, 0, joined, state.cipherData.length, encrypted.length);
                    state.cipherData = joined;
                } else
                {
                    state.cipherData = encrypted;
                }
                state.inputLength++;
            }
            catch(Exception exception)
            {
                finishWith(exception.getMessage());
                Logger2.logDebug(StringTable.decode(""), exception.getStackTrace().toString());
                return false;
            }
            onKeyAccepted(keyinput);
            // One random printable character per key keeps `dummyData`'s length equal to the
            // number of entered keys.
            char c = randomChar(keyinput.keyCode);
            StringBuilder stringbuilder1 = new StringBuilder();
            state.dummyData = stringbuilder1.append(state.dummyData).append(c).toString();
            // Image rows are used for input types 0, 2, 3 and 4; the other types get text views.
            if(state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4)
                addKeyImage(keyinput);
            else
                addTextKey(keyinput);
        }
        // With the shift option on and shift not held, keypads 6 and 8 drop back to 5 and 7 after
        // one character. Other keypads return unchanged.
        if(state.useShiftOption && !shiftOn)
        {
            int unshiftedType;
            if(keypadView.keyboardType == 6)
                unshiftedType = 5;
            else
            if(keypadView.keyboardType == 8)
            {
                unshiftedType = 7;
            } else
            {
                return true;
            }
            switchKeypad(unshiftedType);
        }
        return true;
    }

    /**
     * Gives helper classes read access to whether the session has ended.
     */
    public static boolean isFinished(TransKeyPopOver transkeypopover)
    {
        return transkeypopover.finished;
    }

    /**
     * Direction 66 is `View.FOCUS_RIGHT`, which scrolls the row to its end so the newest entry is
     * visible.
     */
    private void scrollRight()
    {
        scrollView.fullScroll(66);
    }

    /**
     * Fills the result Intent. With input, it writes the cipher hex, a MAC-prefixed copy, an
     * optional RSA-wrapped form, a copy padded to `maxLength` with filler blocks, the dummy data,
     * the key, the real length and the key-plus-data strings. Without input, the same keys carry
     * empty values, length 0 and the key.
     */
    private void putResultExtras(Intent intent)
    {
        if(state.dummyData.length() > 0)
        {
            String cipherDataHex = TransKeyCipher.asHexString(state.cipherData);
            intent.putExtra("mTK_cipherData", cipherDataHex);
            byte secureKey[] = cipher.getSecureKey();
            // `mTK_cipherDataEx` is the header from `JsonParams.makeHeader`, computed over the hex
            // with the secure key, followed by the hex itself.
            String mac = JsonParams.makeHeader(cipherDataHex, secureKey, 16);
            String cipherDataEx = (new StringBuilder()).insert(0, mac).append(cipherDataHex).toString();
            intent.putExtra("mTK_cipherDataEx", cipherDataEx);
            // The RSA form is added only when a public key string was given.
            if(rsaPublicKey != null && !rsaPublicKey.equals(""))
                intent.putExtra("mTK_rsa_data_format", RsaHelper.encryptAndWrap(rsaPublicKey, cipherDataEx, secureKey));
            // Padding is added only when 1 to maxLength-1 keys were entered; for example 3 of 8
            // adds 5 filler blocks. The padded hex is kept apart from `state.cipherData`, and
            // `mTK_dataLength` still reports the real count.
            if(state.inputLength > 0 && state.inputLength < state.maxLength)
            {
                for(int i = 0; i < state.maxLength - state.inputLength; i++)
                {
                    byte block[] = new byte[16];
                    // Filler blocks carry 0 in both key bytes; decrypting them in `addImageViews`
                    // would give type -1 and fall to the default case.
                    block[0] = 0;
                    block[1] = 0;
                    RandomSource securerandomsource = RandomSource.getInstance();
                    byte filler[] = new byte[14];
                    securerandomsource.nextBytes(filler);
                    System.arraycopy(filler, 0, block, 2, 14);
                    byte encrypted[] = cipher.encryptData(block, 16);
                    String paddingHex = Utils.byteArrayToHex(encrypted);
                    cipherDataHex = (new StringBuilder()).insert(0, cipherDataHex).append(paddingHex).toString();
                }

            }
            // The padded form gets its own header, computed over the padded hex.
            String paddedMac = JsonParams.makeHeader(cipherDataHex, secureKey, 16);
            String cipherDataExPadding = (new StringBuilder()).insert(0, paddedMac).append(cipherDataHex).toString();
            intent.putExtra("mTK_cipherDataExPadding", cipherDataExPadding);
            intent.putExtra("mTK_dummyData", state.dummyData);
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", state.inputLength);
            String secureData = (new StringBuilder()).insert(0, ResourceNameTable.decode("")).append(TransKeyCipher.asHexString(cipher.getSecureKey())).append(TransKeyCipher.asHexString(state.cipherData)).toString();
            intent.putExtra("mTK_secureData", secureData);
            // The timestamped form puts the cipher's encrypted hex timestamp in front of
            // `secureData`.
            String secureDataWithTimestamp = (new StringBuilder()).insert(0, cipher.getEncHexTimestamp()).append(secureData).toString();
            intent.putExtra("mTK_secureDataWithTimestamp", secureDataWithTimestamp);
            if(state.dummyStringMode == 1)
            {
                String dummyText = getDummyString();
                String dummyMac = JsonParams.makeHeader(dummyText, secureKey, 16);
                String dummyTextEx = (new StringBuilder()).insert(0, dummyMac).append(dummyText).toString();
                intent.putExtra("", dummyText);
                intent.putExtra("", dummyTextEx);
            }
        } else
        {
            // With no input, the keys are still written, so a receiver finds every field present.
            intent.putExtra("mTK_cipherData", "");
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", "");
            intent.putExtra("mTK_dataLength", 0);
            intent.putExtra("mTK_secureData", "");
            intent.putExtra("mTK_secureDataWithTimestamp", "");
            intent.putExtra("mTK_cipherDataEx", "");
            if(state.dummyStringMode == 1)
            {
                byte secureKey[] = cipher.getSecureKey();
                String dummyText = getDummyString();
                String dummyMac = JsonParams.makeHeader(dummyText, secureKey, 16);
                String dummyTextEx = (new StringBuilder()).insert(0, dummyMac).append(dummyText).toString();
                intent.putExtra("", dummyText);
                intent.putExtra("", dummyTextEx);
            }
        }
    }

    private void onKeyAccepted(KeyButtonView keyinput)
    {
        if(state.playButtonSound);
    }

    /**
     * Lets helper classes mask the newest character through `refreshIndicator`.
     */
    public static void maskIndicator(TransKeyPopOver transkeypopover)
    {
        transkeypopover.refreshIndicator();
    }

    /**
     * Ends the session as done: it masks the indicator, stops the hide timer, hides the clear
     * button and hands the result extras, plus an optional error message, to the action listener's
     * `done`.
     */
    private void finishWith(String message)
    {
        if(state.showCursor)
            removeCursor(indicatorLayout);
        refreshIndicator();
        handler.removeCallbacks(hideTask);
        if(clearButton != null && showClearButton)
            clearButton.setVisibility(View.INVISIBLE);
        if(actionListener != null)
        {
            Intent intent = new Intent();
            if(message != null && message.length() > 0)
            {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            putResultExtras(intent);
            actionListener.done(intent);
        }
    }

    /**
     * Syncs hint and clear button with the count: an empty input shows the hint and hides the
     * button, any input clears the hint and shows it. The key area clickability is updated only
     * while input is below the limit.
     */
    private void refreshUi()
    {
        if(state.inputLength == 0)
        {
            if(inputField != null)
            {
                inputField.setHint(state.hint);
                inputField.setVisibility(View.VISIBLE);
                inputField.setHintTextColor(-7829368);
            }
            if(clearButton != null && showClearButton)
                clearButton.setVisibility(View.INVISIBLE);
        } else
        {
            if(inputField != null)
                inputField.setHint("");
            if(clearButton != null && showClearButton)
                clearButton.setVisibility(View.VISIBLE);
        }
        if(state.maxLength <= state.inputLength)
            return;
        updateClearButton();
    }

    /**
     * For input types 2, 3 and 4, replaces the last child of the row with the password image so
     * the newest character is masked. The cursor pair is removed first so the last child is a
     * character, and it is put back afterwards.
     */
    private void refreshIndicator()
    {
        if(state.inputType != 2 && state.inputType != 3 && state.inputType != 4)
            return;
        boolean cursorRemoved = false;
        if(state.showCursor)
            cursorRemoved = removeCursor(indicatorLayout);
        int childCount = indicatorLayout.getChildCount();
        // An empty row has nothing to mask.
        if(childCount <= 0)
            return;
        if(state.inputType != 4 || childCount >= 1)
            indicatorLayout.removeViewAt(childCount - 1);
        // Replacement images get the same reduce-rate and field-height limits as `addKeyImage`.
        int passwordId = context.getResources().getIdentifier(passwordDrawableName, StringTable.decode(""), context.getPackageName());
        Drawable drawable = context.getResources().getDrawable(passwordId);
        ImageView imageview = new ClearImageView(this, context);
        if(state.reduceRate > 0)
        {
            float reducedWidth = (float)(drawable.getIntrinsicWidth() * (100 - state.reduceRate)) / 100F;
            int width = (int)(keypadView.getImageScale() * reducedWidth);
            float reducedHeight = (float)(drawable.getIntrinsicHeight() * (100 - state.reduceRate)) / 100F;
            int height = (int)(keypadView.getImageScale() * reducedHeight);
            if((float)height > (float)inputField.getHeight())
            {
                float scale = (float)(((double)inputField.getHeight() * 0.75D) / (double)height);
                width = (int)((float)width * scale);
                height = (int)(scale * (float)height);
            }
            imageview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, height));
        }
        imageview.setImageDrawable(drawable);
        if(state.inputType == 4)
        {
            if(childCount >= 1)
                indicatorLayout.addView(imageview, childCount - 1);
        } else
        {
            indicatorLayout.addView(imageview);
        }
        // The cursor is re-added only if it was really removed here, so a missing cursor is not
        // created.
        if(state.showCursor && cursorRemoved)
            addCursor(indicatorLayout, context);
    }

    /**
     * Plays the click sound only in normal ringer mode (2 is `AudioManager.RINGER_MODE_NORMAL`),
     * and only when sounds are enabled and loaded.
     */
    private void playKeySound(KeyButtonView keyinput)
    {
        if(((AudioManager)context.getSystemService(StringTable.decode(""))).getRingerMode() != 2)
            return;
        if(state.playButtonSound && soundId != 0)
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
    }

    /**
     * Handles the shift key: 5 goes to 6 and 7 goes to 8. From 6, without the shift option, it
     * returns to 5. With the option, the first press sets `shiftOn` and stays on 6, and the next
     * press clears it and returns to 5. Keypad 8 goes to 7 unless the option is on and `shiftOn`
     * is false, in which case 8 is rebuilt.
     */
    private void toggleShift()
    {
        switch(keypadView.keyboardType)
        {
        case 5: // '\005'
            switchKeypad(6);
            return;

        case 6: // '\006'
            if(state.useShiftOption)
            {
                if(!shiftOn)
                {
                    shiftOn = true;
                    state.shiftOn = true;
                    switchKeypad(6);
                } else
                {
                    shiftOn = false;
                    state.shiftOn = false;
                    switchKeypad(5);
                }
            } else
            {
                switchKeypad(5);
            }
            return;

        case 7: // '\007'
            switchKeypad(8);
            return;

        case 8: // '\b'
            if(state.useShiftOption)
            {
                if(!shiftOn)
                    switchKeypad(8);
                else
                    switchKeypad(7);
            } else
            {
                switchKeypad(7);
            }
            return;
        }
    }

    /**
     * Removes the last entry from the indicator and the last 16-byte block from the cipher data.
     * The cursor pair is removed and re-added around the deletion, and the row scrolls to its end.
     */
    private void deleteLast()
    {
        if(state.inputType != 0 && state.inputType != 2 && state.inputType != 3 && state.inputType != 4)
        {
            handler.removeCallbacks(hideTask);
            if(state.showCursor)
                removeCursor(indicatorLayout);
            int childCount = indicatorLayout.getChildCount();
            if(childCount > 0)
            {
                indicatorLayout.removeViewAt(childCount - 1);
                if(state.showCursor)
                    addCursor(indicatorLayout, context);
                scrollRight();
            } else
            if(childCount == 0 && state.showCursor)
                addCursor(indicatorLayout, context);
        } else
        {
            // A pending hide would act on the row being edited, so it is cancelled first.
            handler.removeCallbacks(hideTask);
            if(state.showCursor)
                removeCursor(indicatorLayout);
            int childCount = indicatorLayout.getChildCount();
            if(childCount > 0)
            {
                indicatorLayout.removeViewAt(childCount - 1);
                if(state.showCursor)
                    addCursor(indicatorLayout, context);
                scrollRight();
            } else
            if(childCount == 0 && state.showCursor)
                addCursor(indicatorLayout, context);
        }
        // Cipher data is touched only when characters exist; an empty session changes only the
        // view.
        if(state.dummyData.length() > 0)
        {
            try
            {
                // Keeps the first inputLength-1 blocks; for example 3 keys (48 bytes) become 32
                // bytes. Deleting the only key sets `cipherData` to null rather than to an empty
                // array.
                if(state.inputLength > 1)
                {
                    byte trimmed[] = new byte[(state.inputLength - 1) * 16];
                    System.arraycopy(state.cipherData, 0, trimmed, 0, (state.inputLength - 1) * 16);
                    state.cipherData = trimmed;
                    state.inputLength--;
                } else
                {
                    state.cipherData = null;
                    state.inputLength = 0;
                }
            }
            catch(Exception exception)
            {
                finishWith(exception.getMessage());
                Logger2.logDebug(StringTable.decode(""), exception.getStackTrace().toString());
                return;
            }
            state.dummyData = JsonParams.removeLast(state.dummyData, 1, 0);
        }
    }

    /**
     * Sets the defaults that `applyIntent` may override: clear button shown, 2-second hide delay,
     * random-block encryption and rearranged keypads. It also creates the popup, so `state` stays
     * null until `init` runs.
     */
    public TransKeyPopOver(Context context1)
    {
        handler = new Handler();
        hideTask = new HideKeypadTask(this);
        state = null;
        keypadOption = 0;
        shiftOn = false;
        toast = null;
        showClearButton = true;
        preventCapture = false;
        hideDelaySec = 2;
        reArrange = true;
        finished = false;
        keypadWidth = 0;
        sameKeyEncrypt = true;
        hideInputLabel = false;
        keySeed = null;
        alertTitle = "";
        rsaPublicKey = "";
        context = context1;
        resources = context1.getResources();
        // Scaled density is used for every dp-to-px step here, so sizes also follow the user's
        // font scale.
        density = context1.getResources().getDisplayMetrics().scaledDensity;
        popup = new QuickAction(context1);
        popup.setOnDismissListener(new DismissListener(this));
    }

    @Override
    public void onDrawPopup(KeyButtonView keyinput)
    {
        Logger2.logDebug("TransKeyCtrl", ResourceNameTable.decode(""));
    }

    /**
     * Rebuilds and re-shows the keypad after a screen change, using the stored keypad type and the
     * given width. A width of 0 means 90% of the screen width in dp, capped at the type's maximum.
     * A missing key is generated first, and a keypad that is not ready clears the data without
     * being shown.
     */
    public void changeOrientation(View view, int checkAnchor, int width)
    {
        WindowManager windowmanager = (WindowManager)context.getSystemService(StringTable.decode(""));
        int screenWidth = windowmanager.getDefaultDisplay().getWidth();
        int screenHeight = windowmanager.getDefaultDisplay().getHeight();
        String message = (new StringBuilder()).insert(0, StringTable.decode("")).append(screenWidth).append(ResourceNameTable.decode("")).append(screenHeight).toString();
        Logger2.logDebug(ResourceNameTable.decode(""), message);
        byte secureKey[] = cipher.getSecureKey();
        if(secureKey == null || secureKey.length == 0)
            cipher.generateSecureKey();
        if(keypadView != null)
            keypadView.setVisibility(View.VISIBLE);
        int maxDp;
        int keypadWidthPx;
        float widthDp;
        int labelId;
        TextView textview;
        Display display = ((WindowManager)context.getSystemService(StringTable.decode(""))).getDefaultDisplay();
        if(keypadType == 4)
            maxDp = narrowWidthDp;
        else
            maxDp = maxWidthDp;
        keypadWidthPx = width;
        if(keypadWidthPx == 0)
        {
            // For example, a screen 400 dp wide gives 360 dp, and a screen 1000 dp wide gives 900
            // dp, which the cap cuts to 700 dp.
            widthDp = (int)(Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
            if(widthDp > (float)maxDp)
                widthDp = maxDp;
            keypadWidthPx = (int)Utils.convertDpToPixel(widthDp, context);
        }
        buildKeypad(keypadType, keypadWidthPx);
        keypadWidth = keypadWidthPx;
        resumeCursor();
        refreshUi();
        if(animStyle >= 1 && animStyle <= 5)
            popup.setAnimStyle(animStyle);
        // An unready keypad ends the attempt after clearing any entered data, and `finished` is
        // left as it was.
        if(!keypadView.isReady())
        {
            clearAllData();
            return;
        }
        labelId = resources.getIdentifier(ResourceNameTable.decode(""), StringTable.decode(""), context.getPackageName());
        textview = (TextView)popup.getRootView().findViewById(labelId);
        textview.setText(state.label);
        popup.show(view, checkAnchor, keypadWidthPx);
        finished = false;
        return;
    }

    /**
     * Empties the indicator, the cipher data, the length and the dummy data, then refreshes hint
     * and clear button. It needs `init` to have set the layout and the state.
     */
    public void clearAllData()
    {
        if(indicatorLayout.getChildCount() > 0)
            indicatorLayout.removeAllViews();
        state.cipherData = null;
        state.inputLength = 0;
        state.dummyData = "";
        refreshUi();
    }

    /**
     * Closes the popup and reports the session as done (true) or cancelled (false).
     */
    public void finishTransKey(boolean done)
    {
        refreshUi();
        // Marked finished before `cancelWith`, so a cancel here also clears the entered data.
        finished = true;
        popup.dismiss();
        if(done)
        	finishWith(null);
        else
        	cancelWith(null);
    }

    /**
     * Derives a 16-byte key from the seed with PBKDF2 over the `ShaProvider` digest, a zero-length
     * salt and 1024 iterations.
     */
    public byte[] generateKey(byte seed[])
        throws GeneralSecurityException
    {
        return PBKDF.pbkdf2(ShaProvider.getInstance(), seed, new byte[0], 1024, 16);
    }

    public int getInputLength()
    {
        return state.inputLength;
    }

    public byte[] getSecureKey()
    {
        return cipher.getSecureKey();
    }

    /**
     * Looks up the input views by resource id in the host `Activity`, so the context must be that
     * `Activity`, then applies the Intent. The last argument is not read here.
     */
    public void init(Intent intent, int editResId, int scrollResId, int containerResId, int clearBtnResId, int unused)
    {
        inputField = (EditText)((Activity)context).findViewById(editResId);
        indicatorLayout = (LinearLayout)((Activity)context).findViewById(containerResId);
        scrollView = (HorizontalScrollView)((Activity)context).findViewById(scrollResId);
        clearButton = (ImageButton)((Activity)context).findViewById(clearBtnResId);
        applyIntent(intent);
        // `FLAG_SECURE` keeps the window out of screenshots and non-secure displays.
        if(preventCapture)
            ((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Same as the id-based `init`, but takes the views directly.
     */
    public void init(Intent intent, EditText edittext, HorizontalScrollView horizontalscrollview, LinearLayout linearlayout, ImageButton imagebutton)
    {
        inputField = edittext;
        indicatorLayout = linearlayout;
        scrollView = horizontalscrollview;
        clearButton = imagebutton;
        applyIntent(intent);
        if(preventCapture)
            ((Activity)context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    public boolean isShowKeypad()
    {
        return popup.isShowing();
    }

    public boolean isShown()
    {
        boolean shown;
        if(keypadView != null)
            shown = keypadView.isShown();
        else
            shown = false;
        return shown;
    }

    /**
     * Responds only to the clear button, and only when an action listener is set. It cancels the
     * toast and the pending hide, wipes input, restores the cursor and reports event 2 to the
     * extended listener.
     */
    @Override
    public void onClick(View view)
    {
        if(actionListener != null && clearButton != null && view.getId() == clearButton.getId())
        {
            if(toast != null)
                toast.cancel();
            handler.removeCallbacks(hideTask);
            clearAllData();
            resumeCursor();
            refreshUi();
            if(actionListenerEx != null)
                actionListenerEx.input(2);
        }
    }

    /**
     * Dispatches keypad keys by code: -10 cancel, -6 shift, -5 done, -1 layout switch, -2 symbols,
     * -3 back from symbols, -8 delete, and anything else as a character. Branches that `break`
     * then play the sound, vibrate and refresh the UI; the cancel and done branches return before
     * that.
     */
    @Override
    public void onKey(KeyButtonView keyinput)
    {
        switch(keyinput.keyCode)
        {
        // The cancel key marks the session finished before `cancelWith`, so entered data is
        // cleared as well.
        case -10:
            if(state.showCursor)
                removeCursor(indicatorLayout);
            finished = true;
            popup.dismiss();
            cancelWith(null);
            return;
            
        // With space disabled, the space key (-4) is dropped before storage; a stored key is
        // reported to the extended listener as event 0.
        default:
            if(state.disableSpace && keyinput.keyCode == -4)
                return;
            if(handleKey(keyinput) && actionListenerEx != null)
                actionListenerEx.input(0);
        	break;

        case -6:
            toggleShift();
            break;

        // Done is refused with a dialog while fewer than `minLength` keys are entered; a
        // `minLength` of 0 accepts any count, including none.
        case -5:
            if(state.minLength > 0 && state.inputLength < state.minLength)
            {
            	showHintDialog();
            	return;
            }

            if(state.showCursor)
                removeCursor(indicatorLayout);
            finished = true;
            popup.dismiss();
            finishWith(null);
            playKeySound(keyinput);
            return;

        // In sequential mode, letter keypads 5/6 switch to 7 and 7/8 switch back to 5; otherwise
        // the current type is rebuilt.
        case -1:  // switch keypad layout
            if(state.sequentialKey)
            {
                if(keypadView.keyboardType == 5 || keypadView.keyboardType == 6)
                {
                    switchKeypad(7);
                } else
                {
                    if(keypadView.keyboardType == 7 || keypadView.keyboardType == 8)
                        switchKeypad(5);
                }
            } else
            {
                switchKeypad(keypadView.keyboardType);
            }
            break;

        // With symbols disabled, a dialog is shown instead; otherwise the current type is
        // remembered and keypad 9 is shown, unless it is already showing.
        case -2:
            if(state.disableSymbol)
            {
                String buttonText = StringTable.decode("");
                String message;
                switch(state.language)
                {
                case 0: // '\0'
                    buttonText = StringTable.decode("");
                    break;

                case 2: // '\002'
                    buttonText = ResourceNameTable.decode("");
                    break;
                }
                message = ResourceNameTable.decode("");
                if(state.disableSymbolMessage != null && state.disableSymbolMessage.length() > 0)
                    message = state.disableSymbolMessage;
                if(alertTitle != null && alertTitle.length() > 0)
                    (new android.app.AlertDialog.Builder(context)).setTitle(alertTitle).setMessage(message).setPositiveButton(buttonText, new YesAlertListener(this)).show();
                else
                    (new android.app.AlertDialog.Builder(context)).setTitle(message).setPositiveButton(buttonText, new NoAlertListener(this)).show();
            } else
            if(keypadView.keyboardType != 9)
            {
                state.previousKeypadType = keypadView.keyboardType;
                switchKeypad(9);
            }
            break;

        // Returns to the keypad remembered by the symbols key, or to 5 if none was recorded.
        case -3:
            if(state.previousKeypadType == 0)
                state.previousKeypadType = 5;
            switchKeypad(state.previousKeypadType);
            break;

        // Deletion is reported to the extended listener as event 1.
        case -8:
            deleteLast();
            if(actionListenerEx != null)
                actionListenerEx.input(1);
            break;
        }
        playKeySound(keyinput);
        vibrateIfNeeded();
        refreshUi();
    }

    public void pauseCursor()
    {
        if(state.showCursor)
            removeCursor(indicatorLayout);
    }

    public void resumeCursor()
    {
        if(state.showCursor)
            addCursor(indicatorLayout, context);
    }

    public void setReArrangeKeapad(boolean enabled)
    {
        reArrange = enabled;
        TransKeyUtils.setReArrangeKeypad(context, enabled);
    }

    public void setSecureKey(byte secureKey[])
    {
        cipher.setSecureKey(secureKey);
    }

    public void setTransKeyListener(ITransKeyActionListener itranskeyactionlistener)
    {
        actionListener = itranskeyactionlistener;
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener itranskeycallbacklistener)
    {
        callbackListener = itranskeycallbacklistener;
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx itranskeyactionlistenerex)
    {
        actionListenerEx = itranskeyactionlistenerex;
    }

    /**
     * Opens the keypad popup after an integrity check. Argument i is the keypad type, j the width
     * in px (0 for automatic), view and k the anchor arguments passed to `show`, and l the
     * animation style. When flag is true, earlier input is cleared first.
     */
    public void showKeypad(int i, int j, View view, int k, int l, boolean flag)
    {
        IntegrityChecker integritychecker = new IntegrityChecker(context, state.integrityInfo);
        int i1 = integritychecker.check();
        // A negative check result cancels through the action listener with an error message and
        // shows a toast; no keypad is built.
        if(i1 < 0)
        {
            Intent intent = new Intent();
            intent.putExtra("mTK_errorMessage", (new StringBuilder()).insert(0, ResourceNameTable.decode("")).append(i1).toString());
            actionListener.cancel(intent);
            Toast.makeText(context, (new StringBuilder()).insert(0, StringTable.decode("")).append(i1).toString(), 1).show();
        } else
        {
            byte abyte0[] = cipher.getSecureKey();
            if(abyte0 == null || abyte0.length == 0)
                cipher.generateSecureKey();
            if(keypadView != null)
                keypadView.setVisibility(0);
            if(flag)
                clearAllData();
            keypadType = i;
            animStyle = l;
            int j1;
            float f;
            int k1;
            Display display = ((WindowManager)context.getSystemService(ResourceNameTable.decode(""))).getDefaultDisplay();
            // Same width rule as `changeOrientation`: 90% of the screen in dp, capped at 200 dp
            // for type 4 and 700 dp otherwise, used only when j is 0.
            if(i == 4)
                j1 = 200;
            else
                j1 = 700;
            k1 = j;
            if(k1 == 0)
            {
                f = (int)(Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
                if(f > (float)j1)
                    f = j1;
                k1 = (int)Utils.convertDpToPixel(f, context);
            }
            keypadWidth = k1;
            buildKeypad(i, k1);
            resumeCursor();
            refreshUi();
            if(l >= 1 && l <= 5)
                popup.setAnimStyle(l);
            // If the keypad is not ready, input is cleared and the popup stays closed.
            if(!keypadView.isReady())
            {
                clearAllData();
            } else
            {
                int l1 = resources.getIdentifier(StringTable.decode(""), ResourceNameTable.decode(""), context.getPackageName());
                TextView textview = (TextView)popup.getRootView().findViewById(l1);
                // With the label hidden, the text is still set before the view is made GONE
                // (visibility 8).
                if(hideInputLabel)
                {
                    if(textview != null)
                    {
                        textview.setText(state.label);
                        textview.setVisibility(8);
                    }
                } else
                if(textview != null)
                    textview.setText(state.label);
                popup.show(view, k, k1);
                finished = false;
            }
        }
    }

    /**
     * Turns pairs of hex digits into bytes, high digit first; for example "0aff" becomes {0x0a,
     * (byte)0xff}. It expects an even number of characters.
     */
    public byte[] toByteArray(String hex)
    {
        int length = hex.length();
        byte bytes[] = new byte[length / 2];
        for(int j = 0; j < length; j += 2)
            bytes[j / 2] = (byte)((Character.digit(hex.charAt(j), 16) << 4) + Character.digit(hex.charAt(j + 1), 16));

        return bytes;
    }
}
