/*
 * Runs an on-screen keypad whose typed keys are kept only as encrypted 16-byte blocks, while an
 * input strip shows key images, blank text views or mask images. An init overload reads options
 * from an Intent into a fresh TransKeyViewData and builds a TransKeyCipher; it must run before
 * anything else, because most methods use keypadState and cipher without checking for null. Key
 * presses arrive from the keypad view through onKey and onDrawPopup, pass through handleKeyInput,
 * and grow encryptedData, inputLength and maskedText together, one block and one character per
 * accepted key. A Handler-posted updateNaviButtons later swaps shown characters for mask images,
 * and a cursor view pair is removed and re-added around each strip change so it stays last.
 * Closing by key, done, cancel or finishTransKey hands the action listener an Intent with hex
 * ciphertext, MAC-prefixed forms, optional RSA-wrapped data and the session key.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.sha.ShaUtil;
import com.quarira.transkey.ui.TransKeyAlertDialog;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.lang.reflect.Method;
import java.util.Arrays;

public class TransKeyCtrl implements View.OnClickListener, IKeypadActionListener {

    /**
     * Resource name of the drawable that addKeypadSpacer draws as the cursor when useImageCursor
     * is set.
     */
    static String keyPrefix = "";
    /**
     * Resource name of the drawable used for masked characters in loadBackgroundImages,
     * updateNaviButtons and addTextButton, and for the icon of the non-image cursor.
     */
    static String imagePrefix = "";
    private static final String emptyString = "";
    /**
     * Name prefixes from which loadBackgroundImages builds drawable names for restored keys: entry
     * 0 for lowercase letters, 1 for uppercase letters, 2 for digits and key indexes 10 to 20, and
     * 3 for the remaining symbols.
     */
    static String[] labelParts = {ShaUtil.decodeText(""),
            CipherBase.decodeText((Object) ""),
            ShaUtil.decodeText(""),
            CipherBase.decodeText((Object) ""),
            ShaUtil.decodeText("")};

    /**
     * Sample id returned by SoundPool.load; it stays 0 when the sound resource is not found, and
     * playKeySound then plays nothing.
     */
    private int soundId;
    ITransKeyActionListenerEx listenerEx;
    private RelativeLayout rootLayout;
    private Drawable centerPopupDrawable;
    private Drawable circleDrawable;
    private int keyType;
    private int circleAnimResId;
    private View editParentView;
    private TransKeyCipher cipher;
    private ImageView naviImage;
    private KeypadBase keypadView;
    private LinearLayout.LayoutParams cursorParams;
    ITransKeyCallbackListener callbackListener;
    ITransKeyActionListener actionListener;
    private Animation keyAnimation;
    private float textSize;
    private Drawable rightPopupDrawable;
    private EditText editText;
    private Drawable keyPopupDrawable;
    private HorizontalScrollView scrollView;
    private LinearLayout keypadContainer;
    /**
     * Per-session options and input state. Each applyIntentOptions call replaces it with a new
     * TransKeyViewData built from the Intent extras.
     */
    private TransKeyViewData keypadState;
    private SoundPool soundPool;
    private FrameLayout frameLayout;
    private Drawable leftPopupDrawable;
    ITransKeyLengthListener lengthListener;
    private final String tag = getClass().getSimpleName();
    /**
     * Runs postLayout on the thread that built this controller; postLayout is removed from it
     * before each delete, clear or new key, so a pending mask does not fire after the strip has
     * changed.
     */
    private final Handler handler = new Handler();
    private final KeyInputHandler keyInputHandler = new KeyInputHandler(this);
    /**
     * Posted with a delay of maskDelaySeconds after each shown key; when it runs,
     * updateNaviButtons replaces the newest shown character with a mask image.
     */
    private final Runnable postLayout = () -> updateNaviButtons();
    /**
     * Index reported alongside listenerEx events: +1 per accepted key in onKey, -1 per delete and
     * 0 after a clear. showKeypad(int, int) seeds it, and no lower bound is enforced.
     */
    private int currentIndex = 0;
    /**
     * Navigation bar height in pixels, subtracted from a key's screen Y when popups are drawn into
     * rootLayout instead of the keypad's own layer.
     */
    private int navBarHeight = 0;
    private boolean keypadInitialized = false;
    private String customPrefix = "";
    private String currentLabel = "";
    /**
     * Set by key -1 just before showKeypadType, so that call rearranges the current keypad instead
     * of building a new one; showKeypadType clears it once a keypad has been placed.
     */
    private boolean shiftPressed = false;
    private Window window = null;
    private Toast toast = null;
    private ImageButton doneButton = null;
    /**
     * True while shift lock is on for keypad types 6 or 8; it stops handleKeyInput from switching
     * back to 5 or 7 after each character.
     */
    private boolean shiftLocked = false;
    /**
     * Scale factor read from the keypad view after every build; image, text and cursor sizes in
     * the strip are multiplied by it.
     */
    private float scaleRate = 0.0F;
    private boolean reArrangeKeypad = true;
    private boolean useMaxLengthCallback = false;
    private boolean useMinLengthCallback = false;
    /**
     * True until the first cursor has been added. With image cursors, the WRAP_CONTENT params are
     * created only on that first call and reused afterwards.
     */
    private boolean firstCursor = true;
    /**
     * Fixed to scaleRate the first time addTextButton or updateNaviButtons sees it as 0, and never
     * reset here, so strip images keep that size after later keypad rebuilds change scaleRate.
     */
    private float sizeScale = 0.0F;
    private boolean[] initFlags = new boolean[5];
    /**
     * Set by setHeightOnKeypress and read back through getIdentifierState; any nonzero value stops
     * drawKeyOverlay2 from drawing popups on keypad type 4.
     */
    private int heightOnKeypress = 0;
    private int layoutHeight = 0;
    private int pendingCount = 0;
    private final String deviceLabel;
    /**
     * Gate read by isOverlayMode: while false, onKey and onDrawPopup do nothing. It is set true
     * when a keypad is built or slides in, and false when the closing slide starts.
     */
    private boolean touchEnabled;
    /**
     * Result of the license check in applyIntentOptions; a negative value makes showKeypadType
     * cancel the session instead of showing a keypad.
     */
    private int errorCode;
    private final int defaultKeyType;
    private final int defaultAlpha;
    private Context context;
    private Resources resources;
    private float scaledDensity;

    /**
     * Looks up a public no-argument Context method by a decoded name, invokes it on context and
     * unboxes an Integer result; applyIntentOptions compares that result with the platform
     * fullscreen theme ids. Any exception is printed and yields 0, which matches none of those
     * ids.
     */
    private int readThemeFlags() {
        int themeId = 0;

        try {
            Method method = Context.class.getMethod(CipherBase.decodeText((Object) ""));
            method.setAccessible(true);
            themeId = (Integer) method.invoke(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return themeId;
    }

    /**
     * Resolves the navi image view from the host activity before delegating, so naviImage is
     * already set when applyIntentOptions runs.
     */
    public void init(Intent intent, int frameResId, int editResId, int scrollResId, int containerResId, int doneBtnResId, int rootResId, int overlayResId) {
        naviImage = (ImageView) TransKeyUtils.unwrapActivity(context).findViewById(overlayResId);
        init(intent, frameResId, editResId, scrollResId, containerResId, doneBtnResId, rootResId);
    }

    /**
     * Caches resources, the host activity's window and scaledDensity, which later turns margins
     * and cursor spacing into pixels, and registers component callbacks bound to this controller.
     * keypadState and cipher stay null until an init overload runs.
     */
    public TransKeyCtrl(final Context context) {
        deviceLabel = "";
        touchEnabled = false;
        errorCode = 0;
        defaultKeyType = 0;
        defaultAlpha = 1;
        this.context = context;
        resources = context.getResources();
        window = TransKeyUtils.unwrapActivity(this.context).getWindow();
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        context.registerComponentCallbacks(new KeypadComponentCallbacks(this));
    }

    /**
     * These public static accessors let other classes, given a controller instance, reach its
     * private views, handler and helpers.
     */
    public static Context getCtrlContext(TransKeyCtrl ctrl) {
        return ctrl.context;
    }

    public static Window getWindow(TransKeyCtrl ctrl) {
        return ctrl.window;
    }

    public static EditText getEditText(TransKeyCtrl ctrl) {
        return ctrl.editText;
    }

    public static LinearLayout getKeypadContainer(TransKeyCtrl ctrl) {
        return ctrl.keypadContainer;
    }

    public static KeyInputHandler getInputHandler(TransKeyCtrl ctrl) {
        return ctrl.keyInputHandler;
    }

    public static KeypadBase getKeypadView(TransKeyCtrl ctrl) {
        return ctrl.keypadView;
    }

    /**
     * Only scrolls the input strip to its right end through scrollToEnd.
     */
    public static void hideKeypadViews(TransKeyCtrl ctrl) {
        ctrl.scrollToEnd();
    }

    public static void addSpacerTo(TransKeyCtrl ctrl, LinearLayout container, Context context) {
        ctrl.addKeypadSpacer(container, context);
    }

    public static boolean removeSpacerFrom(TransKeyCtrl ctrl, LinearLayout container) {
        return ctrl.removeSpacer(container);
    }

    /**
     * Stores the host views and sets content descriptions on the container and scroll view when
     * they exist, then calls applyIntentOptions. The fields must be set first, because that method
     * reads editText, doneButton and scrollView.
     */
    public void init(final Intent intent, final FrameLayout frameLayout, final EditText editText, final HorizontalScrollView scrollView, final LinearLayout keypadContainer, final ImageButton doneButton, final RelativeLayout rootLayout) {
        this.frameLayout = frameLayout;
        this.editText = editText;
        this.keypadContainer = keypadContainer;
        if (keypadContainer != null) {
            keypadContainer.setContentDescription(CipherBase.decodeText((Object) ""));
        }
        this.scrollView = scrollView;
        if (scrollView != null) {
            scrollView.setContentDescription(ShaUtil.decodeText(""));
        }
        this.rootLayout = rootLayout;
        this.doneButton = doneButton;
        applyIntentOptions(intent);
    }

    /**
     * Sets the navi image view first, so the delegated init already sees it.
     */
    public void init(final Intent intent, final FrameLayout frameLayout, final EditText editText, final HorizontalScrollView scrollView,
                     final LinearLayout keypadContainer, final ImageButton doneButton, final RelativeLayout rootLayout,
                     final ImageView overlayView) {
        naviImage = overlayView;
        init(intent, frameLayout, editText, scrollView, keypadContainer, doneButton, rootLayout);
    }

    /**
     * Finds each view by id in the unwrapped activity. An id that is not found gives null, and
     * null-checked paths then skip that view; frameLayout is used without a check in
     * showKeypadType, so its id has to resolve.
     */
    public void init(final Intent intent, final int frameResId, final int editResId, final int scrollResId,
                     final int containerResId, final int doneBtnResId, final int rootResId) {
        final Activity activity = TransKeyUtils.unwrapActivity(context);
        init(intent, (FrameLayout) activity.findViewById(frameResId), (EditText) activity.findViewById(editResId),
                (HorizontalScrollView) activity.findViewById(scrollResId),
                (LinearLayout) activity.findViewById(containerResId), (ImageButton) activity.findViewById(doneBtnResId),
                (RelativeLayout) activity.findViewById(rootResId));
    }

    /**
     * Sets only the frame and root layouts. On a new controller editText, keypadContainer,
     * scrollView and doneButton remain null, so the strip, hint and clear-button code guarded by
     * null checks does nothing.
     */
    public void init(final Intent intent, final FrameLayout frameLayout, final RelativeLayout rootLayout) {
        this.frameLayout = frameLayout;
        this.rootLayout = rootLayout;
        applyIntentOptions(intent);
    }

    private void updatePopupLayout() {
        Logger2.logDebug("", ShaUtil.decodeText(""));

        // From API 29 on, the frame is padded by the system window insets each time they are
        // dispatched; the listener returns the insets unconsumed, so child views still receive
        // them. Below 29 no padding is applied.
        if (Build.VERSION.SDK_INT >= 29) {
            frameLayout.setOnApplyWindowInsetsListener((view1, insets) -> {
                int topInset = insets.getSystemWindowInsetTop();
                int leftInset = insets.getSystemWindowInsetLeft();
                int rightInset = insets.getSystemWindowInsetRight();
                int bottomInset = insets.getSystemWindowInsetBottom();

                Logger2.logDebug(CipherBase.decodeText((Object) ""), ShaUtil.decodeText("") + topInset + CipherBase.decodeText((Object) "") + leftInset + ShaUtil.decodeText("") + rightInset
                        + CipherBase.decodeText((Object) "") + bottomInset);
                view1.setPadding(leftInset, topInset, rightInset, bottomInset);

                return insets;
            });

            // Asks for an insets pass now, so the padding is applied without waiting for the next
            // inset change.
            frameLayout.requestApplyInsets();
        }
    }

    @Override
    public void onKey(KeyButtonView keyButton) {
        // Key -9 and a disabled touch gate are ignored completely, with no sound or vibration.
        // Branches below that return early also skip the updateHint call and the auto-complete
        // check at the end.
        if (isOverlayMode() && keyButton.keyCode != -9) {
            playKeySound();
            vibrateOnKey();
            // Removes any press color that drawKeyOverlay2 set from pressColors when the key went
            // down.
            keyButton.clearColorFilter();

            int keyCode = keyButton.keyCode;
            // Key -8 removes the last entry, then tells the extended listener (event 1) and the
            // length listener the new length.
            if (keyCode == -8) {
                removeLastChar();
                if (listenerEx != null) {
                    currentIndex -= 1;
                    listenerEx.input(1);
                }
                if (lengthListener != null) {
                    lengthListener.onLengthChanged(keypadState.inputLength);
                }
                setEditLayoutContentDescription();
            } else if (keyCode == -6) {
                handleModeKey();
            } else {
                if (keyCode == -5) {
                    // in auto-complete mode this key clears the whole input
                    if (keypadState.autoComplete) {
                        if (naviImage != null) {
                            naviImage.setImageDrawable(null);
                        }
                        if (toast != null) {
                            toast.cancel();
                        }
                        handler.removeCallbacks(postLayout);
                        clearAllData();
                        resumeCursor();
                        updateHint();
                        if (listenerEx != null) {
                            currentIndex = 0;
                            listenerEx.input(2);
                        }
                        if (lengthListener != null) {
                            lengthListener.onLengthChanged(keypadState.inputLength);
                        }
                        setEditLayoutContentDescription();
                        return;
                    }
                    // With minLength 6 and four keys entered, the keypad stays open and either
                    // shows the dialog or calls minTextSizeCallback, depending on the option read
                    // at init; minLength 0 turns the check off.
                    int minLength = keypadState.minLength;
                    if (minLength > 0 && keypadState.inputLength < minLength) {
                        if (!useMinLengthCallback) {
                            showDoneDialog();
                            return;
                        }
                        if (callbackListener != null) {
                            callbackListener.minTextSizeCallback();
                        }
                        return;
                    }
                    // The cursor pair is taken out before closing, so the strip keeps only
                    // character views after the keypad goes away.
                    if (keypadState.showCursor) {
                        removeSpacer(keypadContainer);
                    }
                    closeKeypadDone((String) null);
                    return;
                }
                // Key -10 cancels whatever the current length, with no minimum-length check.
                if (keyCode == -10) {
                    if (keypadState.showCursor) {
                        removeSpacer(keypadContainer);
                    }
                    closeKeypadCancel((String) null);
                    return;
                }
                // Without symbolToggle, the same keypad type is rebuilt with shiftPressed set,
                // which makes showKeypadType rearrange the keys in place. With symbolToggle, types
                // 5 and 6 switch to 7, types 7 and 8 switch to 5, and other types do not change.
                if (keyCode == -1) {
                    shiftPressed = true;
                    if (!keypadState.symbolToggle) {
                        showKeypadType(keypadView.keyPadType);
                    } else {
                        int keyPadType = keypadView.keyPadType;
                        if (keyPadType != 5 && keyPadType != 6) {
                            if (keyPadType == 7 || keyPadType == 8) {
                                showKeypadType(5);
                            }
                        } else {
                            showKeypadType(7);
                        }
                    }
                } else if (keyCode == -2) {
                    // Without the help dialog, key -2 remembers the current type and switches to
                    // type 9 unless type 9 is already shown. With it, an alert shows helpMessage
                    // when that is non-empty, or a default text; the button text depends on
                    // languageType 0 or 2, with a third text otherwise.
                    if (!keypadState.showHelpDialog) {
                        int keyPadType = keypadView.keyPadType;
                        if (keyPadType != 9) {
                            keypadState.previousKeypadType = keyPadType;
                            showKeypadType(9);
                        }
                    } else {
                        String message = CipherBase.decodeText((Object) "");
                        String helpMessage = keypadState.helpMessage;
                        if (helpMessage != null && helpMessage.length() > 0) {
                            message = keypadState.helpMessage;
                        }
                        String confirmText = ShaUtil.decodeText("");
                        int languageType = keypadState.languageType;
                        if (languageType != 0) {
                            if (languageType == 2) {
                                confirmText = CipherBase.decodeText((Object) "");
                            }
                        } else {
                            confirmText = ShaUtil.decodeText("");
                        }
                        // When a dialog title is set, the message goes in the body; otherwise the
                        // message itself becomes the title.
                        if (keypadState.dialogTitle.length() > 0) {
                            new TransKeyAlertDialog(context).setTitle(keypadState.dialogTitle).setMessage(message)
                                    .setPositiveButton(confirmText, (dialog, which) -> dialog.dismiss()).show();
                        } else {
                            new TransKeyAlertDialog(context).setTitle(message)
                                    .setPositiveButton(confirmText, (dialog, which) -> dialog.dismiss()).show();
                        }
                    }
                } else if (keyCode == -3) {
                    // Key -3 returns to the type saved by key -2; 0, meaning nothing was saved,
                    // falls back to type 5.
                    if (keypadState.previousKeypadType == 0) {
                        keypadState.previousKeypadType = 5;
                    }
                    showKeypadType(keypadState.previousKeypadType);
                } else {
                    // With blockSpecialKey, key -4 is dropped silently, before any listener or
                    // description update.
                    if (keypadState.blockSpecialKey && keyCode == -4) {
                        return;
                    }
                    // handleKeyInput returns false when a key is refused because the input is full
                    // or encryption failed; listeners are then not notified, but the content
                    // description is still refreshed.
                    if (handleKeyInput(keyButton)) {
                        if (listenerEx != null) {
                            currentIndex += 1;
                            listenerEx.input(0);
                        }
                        if (lengthListener != null) {
                            lengthListener.onLengthChanged(keypadState.inputLength);
                        }
                    }
                    setEditLayoutContentDescription();
                }
            }

            updateHint();

            // With autoComplete, reaching maxLength closes the keypad as done: with maxLength 4,
            // the fourth accepted key closes it with no extra press.
            if (keypadState.autoComplete && keypadState.maxLength == keypadState.inputLength) {
                if (keypadState.showCursor) {
                    removeSpacer(keypadContainer);
                }
                closeKeypadDone((String) null);
            }
        }
    }

    /**
     * Builds a new session from the Intent: it creates the cipher and key, normalizes the option
     * values, wires the clear button, empties the strip and edit text, detects fullscreen themes,
     * hides the keypad, loads sounds and runs the license check. showKeypad is expected to follow.
     */
    private void applyIntentOptions(final Intent options) {
        Logger2.logDebug("", ShaUtil.decodeText(""));

        setAllInitialized(true);

        if (editText != null) {
            // The edit text's parent receives the accessibility text that
            // setEditLayoutContentDescription builds.
            editParentView = (View) editText.getParent();
        }

        navBarHeight = getNavBarHeight();
        updatePopupLayout();

        // The cipher is created from a string extra, and its key is then set by
        // setSecureKeyWithPBKDF from three byte-array extras and an int extra that defaults to 0.
        cipher = new TransKeyCipher(options.getStringExtra(""));

        cipher.setSecureKeyWithPBKDF(options.getByteArrayExtra(""),
                options.getByteArrayExtra(""),
                options.getByteArrayExtra(""),
                options.getIntExtra("", 0));

        // A new TransKeyViewData is built on every call, so the in-place adjustments below act
        // once on values read fresh from the extras.
        TransKeyViewData optionData = new TransKeyViewData(options.getExtras());
        keypadState = optionData;
        useMaxLengthCallback = optionData.maxLengthCallback;
        useMinLengthCallback = optionData.minLengthCallback;

        // A maxLength of zero or less becomes 16; a negative minLength becomes 0, a maskType
        // outside 0 to 4 becomes 0, and a null defaultText becomes empty.
        if (optionData.maxLength <= 0) {
            optionData.maxLength = 16;
        }

        if (optionData.minLength < 0) {
            optionData.minLength = 0;
        }

        int maskType = optionData.maskType;
        if (maskType != 0 && maskType != 1 && maskType != 2 && maskType != 3 && maskType != 4) {
            optionData.maskType = 0;
        }

        if (optionData.defaultText == null) {
            optionData.defaultText = "";
        }

        // callbackFeature keeps 1 and maps any other value to 0; only 1 adds the device-hash
        // extras in putCipherExtras.
        optionData.callbackFeature = options.getIntExtra("", 0);
        if (keypadState.callbackFeature != 1) {
            keypadState.callbackFeature = 0;
        }

        final TransKeyViewData currentOptions = keypadState;
        final float scale = scaledDensity;
        // Margins are multiplied by scaledDensity and truncated: a topMargin of 10 at density 2.5
        // becomes 25 pixels.
        currentOptions.topMargin = (int) (currentOptions.topMargin * scale);
        currentOptions.bottomMargin = (int) (currentOptions.bottomMargin * scale);
        currentOptions.sideMargin = (int) (currentOptions.sideMargin * scale);

        // The percentage defaults to 40, and any value outside 30 to 100 becomes 30, not the
        // default: 20 and 120 both end up as 30.
        keypadState.maskSizePercent = options.getIntExtra("", 40);

        if (keypadState.maskSizePercent < 30 || keypadState.maskSizePercent > 100) {
            keypadState.maskSizePercent = 30;
        }

        // Clicks on this button reach onClick, which clears the input.
        if (doneButton != null) {
            doneButton.setOnClickListener(this);
        }

        // Without the clear button, the button is removed from layout and the scroll view gets 8
        // dp margins on both sides.
        if (!keypadState.showClearButton) {
            if (doneButton != null) {
                doneButton.setVisibility(View.GONE);
            }
            if (scrollView != null) {
                ViewGroup.MarginLayoutParams hScrollLP = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0F, context.getResources().getDisplayMetrics());
                hScrollLP.setMargins(margin, 0, margin, 0);
            }
        }

        // clearAllData needs keypadState, which was set above, and empties the strip left from any
        // earlier session.
        clearAllData();

        if (editText != null) {
            // The edit text's size is read before setTextSizeFromString changes it, so mask text
            // sizing in addCharButtons and drawKeyOverlay starts from the layout's size.
            textSize = editText.getTextSize();
            Utils.setTextSizeFromString(editText, keypadState.textSizeString);
            editText.setHintTextColor(-7829368);

            // Any text already in the edit field is deleted; typed keys are shown as views in
            // keypadContainer, not as text.
            Editable text = editText.getText();
            int length = text.length();
            if (length > 0) {
                text.delete(0, length);
            }
        }

        // When the activity theme is one of the platform fullscreen themes, fullScreen is forced
        // on whatever the Intent said.
        int themeMode = readThemeFlags();
        if (themeMode == android.R.style.Theme_Black_NoTitleBar_Fullscreen
                || themeMode == android.R.style.Theme_NoTitleBar_Fullscreen
                || themeMode == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                || themeMode == android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen
                || themeMode == android.R.style.Theme_Light_NoTitleBar_Fullscreen) {
            keypadState.fullScreen = true;
        }

        if (keypadState.maskedText.length() > 0) {
            int currentMask = keypadState.maskType;
            if (currentMask != 0 && currentMask != 2 && currentMask != 4 && currentMask != 3) {
                addCharButtons();
            } else {
                loadBackgroundImages();
            }
        }

        // Both views stay invisible until showKeypad makes them visible.
        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }
        if (frameLayout != null) {
            frameLayout.setVisibility(View.INVISIBLE);
        }

        if (keypadState.soundEnabled) {
            loadSounds(context);
        }

        // The license result is checked each time a keypad type is shown, not here.
        errorCode = new LicenseChecker(context.getApplicationContext(), keypadState.licenseKey).checkAllFeatures();

        setEditLayoutContentDescription();
    }

    /**
     * Shows keypad type 'type': it first checks the license result, then either rearranges the
     * current keypad or builds a new one, reloads popup drawables, places the view in frameLayout
     * and applies landscape or portrait scaling.
     */
    private void showKeypadType(int type) {
        // With a negative license result, the listener gets a cancel Intent that carries the code,
        // the keypad closes as cancelled and a long toast shows the code; no keypad is built.
        if (errorCode < 0) {
            Intent result = new Intent();
            result.putExtra("", ShaUtil.decodeText("") + errorCode);
            actionListener.cancel(result);
            closeKeypadCancel(CipherBase.decodeText((Object) "") + errorCode);
            Toast.makeText(context, ShaUtil.decodeText("") + errorCode, Toast.LENGTH_LONG).show();
            return;
        }

        setOnTouchEnable(Boolean.TRUE);

        this.keyType = type;
        keypadState.currentKeypadType = type;

        if (keypadView != null) {
            keypadView.setVisibility(View.INVISIBLE);
        }

        TransKeyUtils.setReArrangeKeypad(context, reArrangeKeypad);

        KeypadBase currentKeypad = keypadView;
        // The current keypad is reused with reArrangeKey only for a key -1 press without
        // symbolToggle on a type other than 4; every other case recycles the old view and builds a
        // new one for the style and shift state.
        if (currentKeypad != null && shiftPressed && !keypadState.symbolToggle && type != 4) {
            currentKeypad.reArrangeKey();
        } else {
            recycleView(currentKeypad);

            KeypadBase keypadBase = TransKeyUtils.getKeypadView(keypadState.keypadStyle, context, keypadState, shiftPressed, null);
            keypadView = keypadBase;
            keypadBase.keyPadType = type;
            keypadBase.setKeypadActionListener(this);
        }

        // With usePopupLayer, key popups are drawn into rootLayout instead of the keypad's own
        // layer, and drawKeyOverlay2 then measures positions from rootLayout.
        if (keypadState.usePopupLayer) {
            keypadView.popupLayer = rootLayout;
        }

        // Drawables are reloaded on every switch, because the tablet check and the orientation
        // decide which popup images and scaling apply.
        loadKeypadDrawables();

        scaleRate = keypadView.getScaleRate();

        // The frame holds only the current keypad view.
        frameLayout.removeAllViews();
        frameLayout.addView(keypadView);
        shiftPressed = false;

        keypadView.setVisibility(View.VISIBLE);

        // Unless disablePostLayout is set, a runnable bound to this controller is queued to run
        // after the new keypad's layout pass.
        if (!keypadState.disablePostLayout) {
            keypadView.post(new PostLayoutRunnable(this));
        }

        // Landscape (orientation 2) with scaleInLandscape shrinks every keypad type except 4 to 70
        // percent.
        if (keypadState.scaleInLandscape && context.getResources().getConfiguration().orientation == 2 && keypadView.keyPadType != 4) {
            scaleKeypad(0.7F);
        } else {
            // Otherwise the background view's scale and position are reset, and in portrait
            // (orientation 1) a custom portraitScaleX is applied to both views, with the
            // background's X aligned to the keypad's. Any exception, such as a resource that is
            // not found, is ignored.
            try {
                int resIntId = context.getResources().getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), context.getPackageName());
                View overlaySheetView = TransKeyUtils.unwrapActivity(context).findViewById(resIntId);

                if (overlaySheetView != null) {
                    overlaySheetView.setScaleX(1.0F);
                    overlaySheetView.setScaleY(1.0F);
                    overlaySheetView.setY(0.0F);
                    overlaySheetView.setX(0.0F);
                    if (context.getResources().getConfiguration().orientation == 1) {
                        float portraitScale = keypadState.portraitScaleX;
                        if (portraitScale != 1.0F) {
                            keypadView.setScaleX(portraitScale);
                            overlaySheetView.setScaleX(keypadState.portraitScaleX);

                            overlaySheetView.setX(keypadView.getX());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        Logger2.logDebug("", CipherBase.decodeText((Object) "") + type + ShaUtil.decodeText("") + keypadView);
    }

    /**
     * Scales the keypad by 'scale' and, only while its Y is still 0, moves it down by half the
     * height it lost. For a 1000 px keypad at 0.7, the loss is 300 and Y becomes 150; a 1000 px
     * background then gets Y 300 + 150 = 450. Once Y is nonzero, later calls scale without moving
     * again.
     */
    private void scaleKeypad(float scale) {
        keypadView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final float keypadHeight = keypadView.getMeasuredHeight();
        keypadView.setScaleX(scale);
        keypadView.setScaleY(scale);

        if (keypadView.getY() == 0.0F) {
            float shrinkRatio = 1.0F - scale;
            float heightDiff = keypadHeight * shrinkRatio;
            keypadView.setY(keypadView.getY() + heightDiff / 2.0F);

            int resIntId = context.getResources().getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), context.getPackageName());
            View transkeyBg = TransKeyUtils.unwrapActivity(context).findViewById(resIntId);
            if (transkeyBg != null) {
                transkeyBg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                float scaledheightDiff = transkeyBg.getMeasuredHeight() * shrinkRatio;

                transkeyBg.setScaleX(scale);
                transkeyBg.setScaleY(scale);

                transkeyBg.setY(heightDiff + scaledheightDiff / 2.0F);
                transkeyBg.setX(keypadView.getX());
            }
        }
    }

    /**
     * Removes the last character: it cancels pending masking, takes out the cursor pair, removes
     * the last strip child, puts the cursor back and scrolls, then shortens the stored data.
     * maskTypes 1 and 4 take the first branch, which also calls System.gc; the view handling in
     * both branches is the same.
     */
    private void removeLastChar() {
        int maskType = keypadState.maskType;
        if (maskType != 0 && maskType != 2 && maskType != 3) {
            handler.removeCallbacks(postLayout);
            if (keypadState.showCursor) {
                removeSpacer(keypadContainer);
            }

            int childCount = keypadContainer != null ? keypadContainer.getChildCount() : 0;
            if (childCount > 0) {
                keypadContainer.removeViewAt(childCount - 1);
                if (keypadState.showCursor) {
                    addKeypadSpacer(keypadContainer, context);
                }
                scrollToEnd();
            } else if (childCount == 0 && keypadState.showCursor) {
                addKeypadSpacer(keypadContainer, context);
            }
            System.gc();
        } else {
            handler.removeCallbacks(postLayout);
            if (keypadState.showCursor) {
                removeSpacer(keypadContainer);
            }

            int childCount = keypadContainer != null ? keypadContainer.getChildCount() : 0;
            if (childCount > 0) {
                keypadContainer.removeViewAt(childCount - 1);
                if (keypadState.showCursor) {
                    addKeypadSpacer(keypadContainer, context);
                }
                scrollToEnd();
            } else if (childCount == 0 && keypadState.showCursor) {
                addKeypadSpacer(keypadContainer, context);
            }
        }

        // The data is shortened only when maskedText is non-empty. With three keys, the first 32
        // of 48 bytes are copied into a new array; with one key the data becomes null and the
        // length 0.
        if (keypadState.maskedText.length() > 0) {
            try {
                int inputLength = keypadState.inputLength;
                if (inputLength > 1) {
                    byte[] bs = new byte[(inputLength - 1) * 16];
                    System.arraycopy(keypadState.encryptedData, 0, bs, 0, (inputLength - 1) * 16);
                    keypadState.encryptedData = bs;
                    keypadState.inputLength -= 1;
                } else {
                    keypadState.encryptedData = null;
                    keypadState.inputLength = 0;
                }
            } catch (Exception e) {
                // If copying fails, the keypad closes as done with the exception message, and
                // maskedText and the navi image are left as they were.
                closeKeypadDone(e.getMessage());
                Logger2.logDebug(ShaUtil.decodeText(""), Arrays.toString(e.getStackTrace()));
                return;
            }

            keypadState.maskedText = keypadState.maskedText.substring(0, keypadState.maskedText.length() - 1);
        }

        if (naviImage != null) {
            naviImage.setImageDrawable(null);
        }
    }

    /**
     * Shows the hint only while nothing is entered. The clear button is visible only with input
     * and clearButtonAutoShow, and the complete button is refreshed only while the input is below
     * maxLength.
     */
    private void updateHint() {
        if (editText != null) {
            editText.setContentDescription(keypadState.hintText);
            editText.setHint(keypadState.inputLength == 0 ? keypadState.hintText : "");
        }

        if (doneButton != null) {
            doneButton.setVisibility(keypadState.inputLength > 0 && keypadState.clearButtonAutoShow ? View.VISIBLE : View.INVISIBLE);
        }

        if (keypadState.maxLength > keypadState.inputLength) {
            updateCompleteButton();
        }
    }

    /**
     * Closes the session: resultType 0 cancels and 1 completes. Because && binds before ||, a
     * cancel always hides the keypad, while a done hides it unless keepKeypadOnDone is set. The
     * listener then gets an Intent with the error text and cipher extras, and capture prevention
     * ends.
     */
    private void closeKeypad(int resultType, String errorMessage) {
        if (keypadView != null) {
            Logger2.logDebug("", CipherBase.decodeText((Object) "") + keypadView.keyPadType + ShaUtil.decodeText("") + resultType + CipherBase.decodeText((Object) "") + keypadView);
        }

        if (resultType == 0 || resultType == 1 && !keypadState.keepKeypadOnDone) {
            // The slide-out starts only when the frame is visible. Unless alwaysVisible is set,
            // the frame is then made GONE at once, so the slide plays on a view that has already
            // left layout.
            if (frameLayout.getVisibility() == View.VISIBLE) {
                startShowAnimation(frameLayout);
            }
            if (!keypadState.alwaysVisible) {
                frameLayout.setVisibility(View.GONE);
            }
            if (naviImage != null) {
                naviImage.setImageDrawable(null);
            }
            if (doneButton != null && keypadState.clearButtonAutoShow) {
                doneButton.setVisibility(View.INVISIBLE);
            }
            if (keypadView != null && keypadView.popupLayer != null) {
                keypadView.popupLayer.removeAllViews();
            }
        }

        // With no action listener, no result Intent is built and no cipher extras are computed.
        if (actionListener != null) {
            Intent intent = new Intent();
            if (errorMessage != null && errorMessage.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", errorMessage);
            }
            putCipherExtras(intent);
            if (resultType == 1) {
                actionListener.done(intent);
            } else {
                actionListener.cancel(intent);
            }
        }

        if (keypadState != null && keypadState.preventCapture) {
            TransKeyUtils.endPreventCapture(context);
        }
    }

    /**
     * Ends the session from outside. With checkEmpty, input shorter than minLength shows the
     * dialog and returns false with the keypad still open; otherwise the shift lock is reset, the
     * keypad closes as done or cancelled, and key rearranging is turned back on in TransKeyUtils.
     */
    public boolean finishTransKey(boolean doneAction, boolean checkEmpty) {
        clearKeypadViews();

        if (checkEmpty && keypadState.minLength > 0 && keypadState.inputLength < keypadState.minLength) {
            showDoneDialog();
            return false;
        }

        shiftLocked = false;
        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }
        updateHint();

        if (doneAction) {
            closeKeypadDone((String) null);
        } else {
            closeKeypadCancel((String) null);
        }

        TransKeyUtils.setReArrangeKeypad(context, true);
        return true;
    }

    /**
     * Opens the keypad with type 'type': it starts capture prevention if requested, makes sure the
     * cipher has a key, slides the frame in, clears earlier input, builds the keypad, then
     * refreshes the hint and adds the cursor. An init overload must have run first.
     */
    public void showKeypad(int type) {
        if (keypadState != null && keypadState.preventCapture) {
            TransKeyUtils.startPreventCapture(context);
        }

        clearKeypadViews();

        setOnTouchEnable(Boolean.TRUE);

        keyType = type;

        // A new key is generated only when none is set, so a key given through setSecureKey or
        // derived at init is kept across reopenings.
        byte[] secureKey = cipher.getSecureKey();
        if (secureKey == null || secureKey.length == 0) {
            cipher.generateSecureKey();
        }

        if (frameLayout != null) {
            startHideAnimation(frameLayout);
            frameLayout.setVisibility(View.VISIBLE);
        }

        if (keypadView != null) {
            keypadView.setVisibility(View.VISIBLE);
        }

        clearAllData();

        showKeypadType(type);

        updateHint();

        resumeCursor();
    }

    /**
     * Disables the touch gate first, so presses during closing are ignored, then, if animation is
     * on and alwaysVisible is off, slides the view down by its own height over 300 ms. The
     * animation does not move the view's layout position.
     */
    private void startShowAnimation(ViewGroup view) {
        Logger2.logDebug(tag, CipherBase.decodeText((Object) ""));

        setOnTouchEnable(Boolean.FALSE);

        if (keypadState.useAnimation && !keypadState.alwaysVisible) {
            AnimationSet set = new AnimationSet(true);
            Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
            slideUp.setDuration(300L);
            set.addAnimation(slideUp);
            view.startAnimation(set);
        }
    }

    /**
     * Closes without any minimum-length check.
     */
    public boolean finishTransKey(boolean doneAction) {
        return finishTransKey(doneAction, false);
    }

    private void closeKeypadDone(String errorMessage) {
        closeKeypad(1, errorMessage);
    }

    /**
     * Looks up a dimension resource by decoded names and returns its pixel size, or 0 when the
     * identifier is not found.
     */
    private int getNavBarHeight() {
        int id = context.getResources()
                .getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), CipherBase.decodeText((Object) ""));

        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Rebuilds the same keypad type after a configuration change, posted to the frame so it runs
     * after the current layout work. It does nothing when no keypad is showing, and it keeps the
     * entered data.
     */
    public void showKeypad_changeOrientation() {
        setAllInitialized(true);
        if (!isShown()) {
            return;
        }

        frameLayout.post(() -> {
            byte[] secureKey = cipher.getSecureKey();
            if (secureKey == null || secureKey.length == 0) {
                cipher.generateSecureKey();
            }

            if (frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
            }

            showKeypadType(keyType);
            updateHint();
        });
    }

    /**
     * Slides the view up from one full height below its position over 300 ms, and enables the
     * touch gate, only when animation is on and alwaysVisible is off; showKeypad enables the gate
     * on its own either way.
     */
    private void startHideAnimation(ViewGroup viewGroup) {
        if (keypadState != null && keypadState.useAnimation && !keypadState.alwaysVisible) {
            setOnTouchEnable(Boolean.TRUE);
            AnimationSet set = new AnimationSet(true);
            Animation hideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            hideAnim.setDuration(300L);
            set.addAnimation(hideAnim);
            viewGroup.startAnimation(set);
        }
    }

    /**
     * Replaces the cipher key. showKeypad keeps a non-empty key, so this has to be called before
     * showKeypad to take effect there.
     */
    public void setSecureKey(byte[] key) {
        cipher.setSecureKey(key);
    }

    public void setTransKeyListener(ITransKeyActionListener listener) {
        actionListener = listener;
    }

    /**
     * Sets the hint text and the message shown when input reaches maxLength; an empty or null
     * message makes a full keypad refuse keys without a toast.
     */
    public void setOption(String message, String resultStr) {
        keypadState.hintText = message;
        keypadState.maxLengthMessage = resultStr;
        updateHint();
    }

    public byte[] getSecureKey() {
        return cipher.getSecureKey();
    }

    /**
     * Removes the cursor pair from the strip if cursors are enabled; resumeCursor adds it back.
     */
    public void pauseCursor() {
        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }
    }

    public void setPadding(int begin, int top, int end, int bottom) {
        frameLayout.setPadding(begin, top, end, bottom);
    }

    public void resumeCursor() {
        if (keypadState.showCursor) {
            addKeypadSpacer(keypadContainer, context);
        }
    }

    @Deprecated
    public void FinishTransKey(boolean doneAction) {
        finishTransKey(doneAction);
    }

    /**
     * Seeds the index reported with listener events before opening the keypad.
     */
    public void showKeypad(int keyType, int index) {
        currentIndex = index;
        showKeypad(keyType);
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
        listenerEx = listener;
    }

    public void setTransKeyListenerLength(ITransKeyLengthListener lengthListener) {
        this.lengthListener = lengthListener;
    }

    private void closeKeypadCancel(String error) {
        closeKeypad(0, error);
    }

    /**
     * Needs scrollView to be set; it is used without a null check.
     */
    private void scrollToEnd() {
        scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    public void setTransKeyListenerCallback(ITransKeyCallbackListener callback) {
        callbackListener = callback;
    }

    /**
     * Records one key. Only codes 0 and above and -4 are stored; any other code returns true
     * without storing anything. A full input returns false after a toast or maxTextSizeCallback;
     * an encryption failure closes the keypad as done and returns false.
     */
    private boolean handleKeyInput(KeyButtonView btn) throws NullPointerException {
        Logger2.logDebug(tag, CipherBase.decodeText((Object) ""));

        int keyCode = btn.keyCode;
        if (keyCode >= 0 || keyCode == -4) {
            // When maxLength is reached and maxLengthMessage is null or empty, the key is refused
            // with no feedback at all.
            if (keypadState.maxLength <= keypadState.inputLength) {
                String message = keypadState.maxLengthMessage;
                if (message == null) {
                    return false;
                }
                if (message.length() == 0) {
                    return false;
                }

                if (!useMaxLengthCallback) {
                    if (toast != null) {
                        toast.setText(keypadState.maxLengthMessage);
                    } else {
                        toast = Toast.makeText(context, keypadState.maxLengthMessage, Toast.LENGTH_LONG);
                    }
                    // The toast is lifted by a tenth of the key layout height: a 600 px layout
                    // gives -60.
                    int yOffset = -keypadView.keyLayout.totalHeight / 10;
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yOffset);
                    toast.show();
                } else if (callbackListener != null) {
                    callbackListener.maxTextSizeCallback();
                }

                clearKeypadViews();
                return false;
            }

            // one 16-byte block per key: keypad type, key code and optional random filler
            byte[] plainData = new byte[16];
            // For keypad type 5 and key code 3, the block starts with 6 and 4. Without
            // randomPadding, bytes 2 to 15 stay 0 from the new array.
            plainData[0] = (byte) (keypadView.keyPadType + 1);
            plainData[1] = (byte) (keyCode + 1);
            if (keypadState.randomPadding) {
                RandomSource random = RandomSource.getInstance();
                byte[] randomPad = new byte[14];
                random.nextBytes(randomPad);
                System.arraycopy(randomPad, 0, plainData, 2, 14);
            }

            // Key -4 replaces both header bytes with 6 and 37, which loadBackgroundImages reads
            // back as keypad type 5 and key index 36.
            if (btn.keyCode == -4) {
                plainData[0] = 6;
                plainData[1] = 37;
            }

            try {
                // The new array has room for exactly one more 16-byte block: with two keys stored,
                // 32 bytes plus the new block make 48. encryptData's output is therefore expected
                // to be 16 bytes.
                byte[] encryptedByte = cipher.encryptData(plainData, 16);
                if (keypadState.inputLength > 0) {
                    byte[] mixBytes = new byte[(keypadState.inputLength + 1) * 16];
                    System.arraycopy(keypadState.encryptedData, 0, mixBytes, 0, keypadState.encryptedData.length);
                    System.arraycopy(encryptedByte, 0, mixBytes, keypadState.encryptedData.length, encryptedByte.length);
                    keypadState.encryptedData = mixBytes;
                } else {
                    keypadState.encryptedData = encryptedByte;
                }

                keypadState.inputLength += 1;

            } catch (Exception e) {
                closeKeypadDone(e.getMessage());
                Logger2.logDebug(ShaUtil.decodeText(""), Arrays.toString(e.getStackTrace()));
                return false;
            }

            // maskedText gets one character per key, chosen at random by charAtIndex, so its
            // length tracks inputLength.
            char keyLabel = charAtIndex(btn.keyCode);
            keypadState.maskedText = keypadState.maskedText + keyLabel;

            // maskType 1 shows a blank text view; maskTypes 0, 2, 3 and 4 show the key's image.
            int maskType = keypadState.maskType;
            if (maskType != 0 && maskType != 2 && maskType != 4 && maskType != 3) {
                drawKeyOverlay(btn);
            } else {
                addTextButton(btn);
            }

            // A one-shot shift drops back after a single character: type 6 returns to 5 and type 8
            // to 7, unless shiftLocked is set.
            if (keypadState.autoShiftRelease && !shiftLocked) {
                int keyPadType = keypadView.keyPadType;
                if (keyPadType == 6) {
                    showKeypadType(5);
                } else if (keyPadType == 8) {
                    showKeypadType(7);
                }
            }
        }

        return true;
    }

    /**
     * Adds one blank CharKeyView per character of maskedText and sets the navi image once per
     * view, then appends the cursor pair. With textSize 40, mask 40 percent and scaleRate 1, the
     * text size is 40 × 0.6 × 0.75 = 18.
     */
    private void addCharButtons() {
        if (keypadState.maskedText.length() > 0) {
            for (int i = 0; i < keypadState.maskedText.length(); i++) {

                CharKeyView imageView;
                imageView = new CharKeyView(this, context);
                imageView.setText("");
                imageView.setTextColor(Color.BLACK);

                float pixels = textSize;

                if (keypadState.maskSizePercent > 0) {
                    pixels = (float) (textSize * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate * 0.75);
                }

                imageView.setTextSize(pixels);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.rightMargin = (int) (scaledDensity * 3.0F);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                keypadContainer.addView(imageView);

                int arrowResId = context.getResources().getIdentifier("", ShaUtil.decodeText(""), context.getPackageName());
                Drawable arrowDrawable = context.getResources().getDrawable(arrowResId);
                if (naviImage != null) {
                    naviImage.setImageDrawable(arrowDrawable);
                    naviImage.setFocusable(false);
                }

            }

            if (keypadState.showCursor) {
                addKeypadSpacer(keypadContainer, context);
            }
        }
    }

    /**
     * Rebuilds strip images from stored blocks. For maskType 0 every block is decrypted to find
     * its key image; for maskTypes 1 to 4 only the last block is, and earlier entries get the mask
     * image. The navi image follows currentLabel, which changes only when a block is decrypted.
     */
    private void loadBackgroundImages() {
        final byte[] keyBuffer = new byte[16];
        if (keypadState.inputLength > 0) {
            for (int i = 0; i < keypadState.inputLength; i++) {

                Drawable keyImage;

                int mode = keypadState.maskType;
                if ((mode != 2 && mode != 3 && mode != 4 && mode != 1) || i == keypadState.inputLength - 1) {
                    System.arraycopy(keypadState.encryptedData, i * 16, keyBuffer, 0, 16);
                    byte[] originData;
                    originData = cipher.decryptData(keyBuffer, 16);

                    // This reverses the header that handleKeyInput wrote: stored bytes 6 and 4
                    // give keypad type 5 and key index 3, which selects the matching key-code
                    // table; any unknown type gives word code 0.
                    int keypadType = originData[0] - 1;
                    byte rawCode = originData[1];
                    int keyIndex = rawCode - 1;

                    int wordCode;
                    switch (keypadType) {
                        case 4:
                            wordCode = TransKeyActivity.numberPadKeyCodes[keyIndex];
                            break;
                        case 5:
                            wordCode = TransKeyActivity.lowerKeyCodes[keyIndex];
                            break;
                        case 6:
                            wordCode = TransKeyActivity.upperKeyCodes[keyIndex];
                            break;
                        case 7:
                            wordCode = TransKeyActivity.symbolKeyCodes[keyIndex];
                            break;
                        case 8:
                            wordCode = TransKeyActivity.symbolShiftKeyCodes[keyIndex];
                            break;
                        case 9:
                            wordCode = TransKeyActivity.specialKeyCodes[keyIndex];
                            break;
                        default:
                            wordCode = 0;
                            break;
                    }
                    int keyCodeChar = (char) CipherBase.DEC_WORD(wordCode);

                    final String labelKey;
                    // Letters are numbered from their case's start, so 'c' and 'C' both give 2.
                    // Digits and key indexes 10 to 20 use the key index; whitespace uses a fixed
                    // name.
                    if (Character.isLowerCase((char) keyCodeChar)) {
                        keyCodeChar -= 97;
                        labelKey = labelParts[0] + keyCodeChar;
                    } else if (Character.isUpperCase((char) keyCodeChar)) {
                        keyCodeChar -= 65;
                        labelKey = labelParts[1] + keyCodeChar;
                    } else if (Character.isDigit((char) keyCodeChar)) {
                        labelKey = labelParts[2] + keyIndex;
                    } else if (Character.isWhitespace((char) keyCodeChar)) {
                        labelKey = ShaUtil.decodeText("");
                    } else if (keyIndex >= 10 && keyIndex < 21) {
                        labelKey = labelParts[2] + keyIndex;
                    } else {
                        // For symbol key indexes of 21 or more, the number becomes rawCode - 12,
                        // which is the key index minus 11: index 25 gives 14.
                        if (keyIndex >= 21) {
                            keyIndex = rawCode - 12;
                        }
                        labelKey = labelParts[3] + keyIndex;
                    }
                    currentLabel = labelKey;

                    int drawableIdentifier = context.getResources().getIdentifier(labelKey, CipherBase.decodeText((Object) ""), context.getPackageName());
                    keyImage = context.getResources().getDrawable(drawableIdentifier);

                } else {
                    int imageId = context.getResources().getIdentifier(imagePrefix, CipherBase.decodeText((Object) ""), context.getPackageName());
                    keyImage = context.getResources().getDrawable(imageId);
                }

                HistoryImageViewCtrl imageView;
                imageView = new HistoryImageViewCtrl(this, context);

                // 캐릭터 크기 조절
                if (keypadState.maskSizePercent > 0) {
                    // With a 100×80 image, mask 40 percent and scaleRate 1, the view is sized
                    // 60×48; without a percentage the view keeps wrap sizing.
                    int drawWidth = (int) (keyImage.getIntrinsicWidth() * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate);
                    int drawHeight = (int) (keyImage.getIntrinsicHeight() * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(drawWidth, drawHeight);
                    imageView.setLayoutParams(params);
                }

                imageView.setImageDrawable(keyImage);
                keypadContainer.addView(imageView);

                if (naviImage != null) {
                    final String TAG = ShaUtil.decodeText("");
                    String inputData2 = ShaUtil.decodeText("") + customPrefix + CipherBase.decodeText((Object) "") + context.getPackageName();
                    Logger2.logDebug(TAG, inputData2);

                    int drawableIdentifier = context.getResources().getIdentifier(customPrefix + currentLabel, CipherBase.decodeText((Object) ""), context.getPackageName());
                    Drawable arrowDrawable = context.getResources().getDrawable(drawableIdentifier);
                    naviImage.setImageDrawable(arrowDrawable);
                    naviImage.setFocusable(false);
                }
            }
        }
    }

    /**
     * Shows a typed key as a blank text view (maskType 1): it removes the cursor, appends the
     * view, sets the navi image, puts the cursor back, clears popups and, unless maskImmediately
     * is set, restarts the delayed postLayout; maskType 4 gets no delayed post here.
     */
    private void drawKeyOverlay(KeyButtonView btn) {
        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }

        BlankKeyView blankKeyView = new BlankKeyView(this, context);
        blankKeyView.setText("");
        blankKeyView.setTextColor(Color.BLACK);

        float pixels = textSize;
        if (keypadState.maskSizePercent > 0) {
            pixels = (float) (textSize * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate * 0.75);
        }
        blankKeyView.setTextSize(pixels);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (scaledDensity * 3.0F);
        params.gravity = Gravity.CENTER;
        blankKeyView.setLayoutParams(params);

        if (keypadContainer != null) {
            keypadContainer.addView(blankKeyView);
        }

        int resId = context.getResources().getIdentifier("", CipherBase.decodeText((Object) ""), context.getPackageName());
        Drawable arrowDrawable = context.getResources().getDrawable(resId);
        if (naviImage != null) {
            naviImage.setImageDrawable(arrowDrawable);
            naviImage.setFocusable(false);
        }
        if (keypadState.showCursor) {
            addKeypadSpacer(keypadContainer, context);
        }
        clearKeypadViews();
        if (!keypadState.maskImmediately) {
            handler.removeCallbacks(postLayout);
            if (keypadState.maskType != 4) {
                handler.postDelayed(postLayout, keypadState.maskDelaySeconds * 1000);
            }
        }
    }

    /**
     * The argument is not used: each call adds 33 to a random value drawn with bound 93, so the
     * text records one random printable character per key instead of its label.
     */
    private char charAtIndex(int index) {
        final RandomSource random = RandomSource.getInstance();
        return (char) (random.nextInt(93) + 33);
    }

    /**
     * An empty or null name clears the prefix. Otherwise the name plus a decoded suffix is placed
     * before key labels when the navi drawable is looked up.
     */
    public void setCustomNaviImagePrefix(String customName) {
        if (customName == null || customName.length() == 0) {
            customPrefix = "";
        } else {
            customPrefix = (new StringBuilder()).append(customName).append(ShaUtil.decodeText("")).toString();
        }
    }

    /**
     * Runs for maskTypes 2 and 4 only. When the strip has more children than maskShowCount, the
     * newest child is replaced by a mask image sized like typed images and capped to the edit
     * height; the cursor pair is put back only if this call removed it. Popups are cleared in
     * every case.
     */
    private void updateNaviButtons() {
        int index = 0;
        boolean showKeyMask = keypadState.maskType == 2 || keypadState.maskType == 4;
        if (showKeyMask) {
            boolean closeKey;
            if (keypadState.showCursor) {
                closeKey = removeSpacer(keypadContainer);
            } else {
                closeKey = false;
            }

            if (keypadContainer != null) {
                index = keypadContainer.getChildCount();
            }

            // With maskShowCount 0, any shown character is masked as soon as this runs; with 1, a
            // character is masked once a second one is present.
            if (index > keypadState.maskShowCount) {
                if (keypadContainer != null) {
                    keypadContainer.removeViewAt(index - 1);
                }

                int naviResourceId = context.getResources().getIdentifier(imagePrefix, CipherBase.decodeText((Object) ""), context.getPackageName());
                Drawable naviDrawable = context.getResources().getDrawable(naviResourceId);
                NaviImageView naviImageView = new NaviImageView(this, context);

                if (sizeScale == 0.0F) {
                    sizeScale = scaleRate;
                }

                if (keypadState.maskSizePercent > 0) {
                    int naviImageWidth = (int) (naviDrawable.getIntrinsicWidth() * (100 - keypadState.maskSizePercent) / 100.0F * sizeScale);
                    int naviImageHeight = (int) (naviDrawable.getIntrinsicHeight() * (100 - keypadState.maskSizePercent) / 100.0F * sizeScale);
                    float inputHeight = editText.getHeight();
                    float imageHeight = naviImageHeight;
                    if (imageHeight > inputHeight) {
                        // An image taller than the edit field is shrunk to 75 percent of the
                        // field's height: a 60 px image in a 40 px field gives factor 0.5, so it
                        // becomes 30 px high and half as wide.
                        float scaleFactor = (float) (inputHeight * 0.75 / naviImageHeight);
                        naviImageWidth = (int) (naviImageWidth * scaleFactor);
                        naviImageHeight = (int) (scaleFactor * imageHeight);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(naviImageWidth, naviImageHeight);
                    naviImageView.setLayoutParams(params);
                }

                naviImageView.setImageDrawable(naviDrawable);

                if (keypadState.maskType == 4) {
                    index--;
                    keypadContainer.addView(naviImageView, index);
                } else {
                    keypadContainer.addView(naviImageView);
                }

                if (keypadState.showCursor && closeKey) {
                    addKeypadSpacer(keypadContainer, context);
                }

            }
        }

        clearKeypadViews();
    }

    public void setCustumNaviImagePrefix(String customName) {
        setCustomNaviImagePrefix(customName);
    }

    /**
     * Appends the cursor: a CursorView and, for non-image cursors, an invisible ImageView after
     * it, the pair that removeSpacer takes out. If the edit field has no height yet, a retry
     * runnable is started and nothing is added now.
     */
    private void addKeypadSpacer(final LinearLayout layoutContainer, final Context context) {
        if (editText == null) {
            return;
        }

        final float height = editText.getHeight();
        if (height == 0.0F) {
            new RetryLayoutRunnable(this).start();
            return;
        }

        CursorView customCursor = new CursorView(context);
        ImageView defaultCursor = new ImageView(context);

        // Image cursors create WRAP_CONTENT × MATCH_PARENT params on the first call only and reuse
        // them later; plain cursors get new 2 px wide params on every call.
        if (firstCursor && keypadState.useImageCursor) {
            cursorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (!keypadState.useImageCursor) {
            cursorParams = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        customCursor.setLayoutParams(cursorParams);

        if (keypadState.useImageCursor) {

            customCursor.isImageCursor = true;

            int cursorResId = context.getResources().getIdentifier(keyPrefix, ShaUtil.decodeText(""), context.getPackageName());
            Drawable cursorDrawable = context.getResources().getDrawable(cursorResId);
            customCursor.setBackgroundDrawable(cursorDrawable);

            if (keypadState.maskSizePercent > 0) {
                // With a 50 px drawable, mask 40 percent and scaleRate 1, the cursor is 30 px. In
                // a 40 px field 30 exceeds 40 - 20, so it becomes 40 × 0.65 = 26 px. A result of 0
                // falls back to the container's height.
                int cursorHeight = (int) (cursorDrawable.getIntrinsicHeight() * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate);

                float cursorHeightF = cursorHeight;
                if (cursorHeightF > height - 20.0F) {
                    double inputHeight = height;
                    if (inputHeight != 0.0) {
                        cursorHeight = (int) ((float) (inputHeight * 0.65 / cursorHeight) * cursorHeightF);
                    }
                }
                layoutHeight = layoutContainer.getHeight();
                LinearLayout.LayoutParams params = null;
                if (cursorHeight != 0) {
                    params = new LinearLayout.LayoutParams(2, cursorHeight);
                } else {
                    params = new LinearLayout.LayoutParams(2, layoutHeight);
                }
                params.gravity = Gravity.CENTER;
                customCursor.setLayoutParams(params);
            }

        } else {
            customCursor.isImageCursor = false;
            int iconResId = this.context.getResources().getIdentifier(imagePrefix, CipherBase.decodeText((Object) ""), this.context.getPackageName());
            Drawable iconDrawable1 = this.context.getResources().getDrawable(iconResId);
            defaultCursor.setImageDrawable(iconDrawable1);

            if (keypadState.maskSizePercent > 0) {
                int cursorHeight = (int) (iconDrawable1.getIntrinsicHeight() * (100 - keypadState.maskSizePercent) / 100.0F * scaleRate);

                float cursorHeightF = cursorHeight;
                if (cursorHeightF > height - 20.0F) {
                    double inputHeight = height;
                    if (inputHeight != 0.0) {
                        cursorHeight = (int) ((float) (inputHeight * 0.65 / cursorHeight) * cursorHeightF);
                    }
                }
                // 캐릭터 크기 조절
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, cursorHeight);
                params.gravity = Gravity.CENTER;
                customCursor.setLayoutParams(params);
                defaultCursor.setLayoutParams(params);
            }

            defaultCursor.setVisibility(View.INVISIBLE);
        }

        // The cursor is appended last, so every character view stays before it.
        layoutContainer.addView(customCursor);
        if (!keypadState.useImageCursor) {
            layoutContainer.addView(defaultCursor);
        }

        firstCursor = false;
    }

    /**
     * Removes the first CursorView and the child after it, which is the invisible ImageView of a
     * plain cursor, and clears that view's drawable. The next child is read before the removal so
     * the index still points to it. Returns whether a cursor was found; a null container gives
     * false.
     */
    private boolean removeSpacer(LinearLayout container) {
        if (container == null) {
            return false;
        }

        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {

            View currentChild = container.getChildAt(i);
            View nextChild = container.getChildAt(i + 1);

            if (currentChild instanceof CursorView) {
                container.removeView(currentChild);

                Logger2.logDebug(ShaUtil.decodeText(""), CipherBase.decodeText((Object) ""));

                if (nextChild != null) {
                    // remove the real cursor mark
                    container.removeView(nextChild);
                    ImageView defaultCursor = (ImageView) nextChild;
                    defaultCursor.setImageDrawable(null);
                    Logger2.logDebug(ShaUtil.decodeText(""), CipherBase.decodeText((Object) ""));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Shows a typed key's image: it first masks older characters through updateNaviButtons, picks
     * the key's drawable or, for maskType 3 once maskShowCount is reached, the mask image, sizes
     * and appends it, updates the navi image, schedules masking and puts the cursor back last.
     */
    private void addTextButton(KeyButtonView btn) {
        updateNaviButtons();

        final String keyLabel = ITranskeyCommon.getKeyLabel(keypadView.keyPadType, btn.keyCode);
        currentLabel = keyLabel;

        int drawableIdentifier = context.getResources().getIdentifier(keyLabel, ShaUtil.decodeText(""), context.getPackageName());
        Drawable keyImage = context.getResources().getDrawable(drawableIdentifier);

        if (keypadState.maskType == 3 && keypadContainer != null && keypadContainer.getChildCount() >= keypadState.maskShowCount) {
            int imageId = context.getResources().getIdentifier(imagePrefix, CipherBase.decodeText((Object) ""), context.getPackageName());
            keyImage = context.getResources().getDrawable(imageId);
        }

        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }

        KeyImageViewCtrl imageView = new KeyImageViewCtrl(this, context);

        // 캐릭터 크기 조절
        if (editText != null && keypadState.maskSizePercent > 0) {
            if (sizeScale == 0.0F) {
                sizeScale = scaleRate;
            }

            // Sized like updateNaviButtons: a 100 px drawable at mask 40 percent and sizeScale 1
            // becomes 60 px, then shrinks to 75 percent of the edit height if it is taller than
            // the field.
            int drawWidth = (int) (keyImage.getIntrinsicWidth() * (100 - keypadState.maskSizePercent) / 100.0F * sizeScale);
            int drawHeight = (int) (keyImage.getIntrinsicHeight() * (100 - keypadState.maskSizePercent) / 100.0F * sizeScale);

            // 캐릭터 Layout 사이즈와 비교하여 큰 경우
            float inputHeight = editText.getHeight();
            float drawHeightF = drawHeight;
            if (drawHeightF > inputHeight) {
                float scale = (float) (inputHeight * 0.75 / drawHeight);
                // 캐릭터 스케일링
                drawWidth = (int) (drawWidth * scale);
                drawHeight = (int) (scale * drawHeightF);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(drawWidth, drawHeight);
            imageView.setLayoutParams(params);
        }

        imageView.setImageDrawable(keyImage);

        if (keypadContainer != null) {
            keypadContainer.addView(imageView);
        }

        if (naviImage != null) {
            int resId = context.getResources().getIdentifier(customPrefix + keyLabel, ShaUtil.decodeText(""), context.getPackageName());
            Drawable arrowDrawable = context.getResources().getDrawable(resId);
            naviImage.setImageDrawable(arrowDrawable);
            naviImage.setFocusable(false);
        }

        // maskImmediately masks at once. Otherwise masking runs maskDelaySeconds later: 1 second
        // gives a 1000 ms post. maskType 4 is never scheduled here.
        if (keypadState.maskImmediately) {
            updateNaviButtons();
        } else {
            handler.removeCallbacks(postLayout);
            if (keypadState.maskType != 4) {
                handler.postDelayed(postLayout, keypadState.maskDelaySeconds * 1000);
            }
        }

        if (keypadState.showCursor) {
            addKeypadSpacer(keypadContainer, context);
        }

    }

    /**
     * Fills the result Intent. With input, it adds the hex ciphertext, the same with a MAC prefix,
     * an optional RSA-wrapped copy, a MAC-prefixed copy padded to maxLength, maskedText, the key,
     * the length and key-plus-data hex forms. Without input, it adds empty values and length 0.
     */
    private void putCipherExtras(Intent result) {
        if (keypadState.maskedText.length() > 0) {
            String hexStr1 = CipherBase.asHexString(keypadState.encryptedData);
            result.putExtra("", hexStr1);

            byte[] secureKey = cipher.getSecureKey();
            // The MAC is computed over the lowercased hex ciphertext with the session key and size
            // 16, and placed before the data.
            String hexStr2 = CipherBase.asHexString(
                    ShaUtil.computeMac(hexStr1.toLowerCase(), secureKey, 16));
            String hexStr3 = hexStr2 + hexStr1;
            result.putExtra("", hexStr3);

            String rsaKey = keypadState.rsaPublicKey;
            // Only with a non-empty RSA public key: the MAC-prefixed data is wrapped with the key,
            // and a second form adds a decoded prefix and the cipher's encrypted timestamp.
            if (rsaKey != null && !rsaKey.equals("")) {
                RsaHelper.mode = keypadState.rsaMode;
                String rsaEncData = RsaHelper.encryptAndWrap(keypadState.rsaPublicKey, hexStr3, secureKey);
                result.putExtra("", rsaEncData);
                result.putExtra("", CipherBase.decodeText((Object) "") + cipher.getEncHexTimestamp() + rsaEncData);
            }

            // 입력 글자 수가 미달일 경우 padding
            if (keypadState.inputLength > 0 && keypadState.inputLength < keypadState.maxLength) {
                // With maxLength 16 and 4 keys, 12 extra blocks are encrypted, each with both
                // header bytes 0 and random or zero filler. hexStr1 is extended in place, so the
                // MAC below covers the padded data.
                int paddingSize = keypadState.maxLength - keypadState.inputLength;
                for (int k = 0; k < paddingSize; k++) {
                    byte[] padkey = new byte[16];
                    padkey[0] = 0;
                    padkey[1] = 0;
                    if (keypadState.randomPadding) {
                        RandomSource random = RandomSource.getInstance();
                        byte[] randomPad = new byte[14];
                        random.nextBytes(randomPad);
                        System.arraycopy(randomPad, 0, padkey, 2, 14);
                    } else {
                        byte[] zeroPad = new byte[14];
                        System.arraycopy(zeroPad, 0, padkey, 2, 14);
                    }

                    String padHex = Utils.byteArrayToHex(cipher.encryptData(padkey, 16));
                    hexStr1 = hexStr1 + padHex;
                }
            }

            hexStr2 = CipherBase.asHexString(
                    ShaUtil.computeMac(hexStr1.toLowerCase(), secureKey, 16));
            result.putExtra("", hexStr2 + hexStr1);

            result.putExtra("", keypadState.maskedText);
            result.putExtra("", cipher.getSecureKey());
            result.putExtra("", keypadState.inputLength);

            // This form joins a decoded prefix, the hex key and the unpadded hex data, and is
            // stored a second time behind the encrypted timestamp.
            String macData = ShaUtil.decodeText("")
                    + CipherBase.asHexString(cipher.getSecureKey())
                    + CipherBase.asHexString(keypadState.encryptedData);
            result.putExtra("", macData);
            result.putExtra("", CipherBase.decodeText((Object) "") + cipher.getEncHexTimestamp() + macData);

            // With callbackFeature 1, the device hash and its MAC are added, and the method
            // returns.
            if (keypadState.callbackFeature == 1) {
                String locale = getKeypadLocale();
                hexStr2 = CipherBase.asHexString(
                        ShaUtil.computeMac(locale.toLowerCase(), secureKey, 16));
                String macDataEx = hexStr2 + locale;
                result.putExtra("", locale);
                result.putExtra("", macDataEx);
                return;
            }

        } else {
            result.putExtra("", "");
            result.putExtra("", cipher.getSecureKey());
            result.putExtra("", "");
            result.putExtra("", 0);
            result.putExtra("", "");
            result.putExtra("", "");
            result.putExtra("", "");

            if (keypadState.callbackFeature == 1) {
                byte[] secureKey = cipher.getSecureKey();
                String locale = getKeypadLocale();
                String hexStr2 = CipherBase.asHexString(
                        ShaUtil.computeMac(locale.toLowerCase(), secureKey, 16));
                String macDataEx = hexStr2 + locale;
                result.putExtra("", locale);
                result.putExtra("", macDataEx);
            }
        }
    }

    /**
     * Loads popup backgrounds for the current keypad, adding a decoded suffix on tablets. Style 2
     * falls back to a name without the suffix, and the center popup falls back to another name
     * when the first is not found or fails to load. Outside landscape, a nonzero popupScaleY
     * stretches the key popup. circleEffect also loads the circle drawable and remembers its
     * animation id.
     */
    private void loadKeypadDrawables() {
        String deviceType;
        if (keypadView.IsTablet()) {
            deviceType = ShaUtil.decodeText("");
        } else {
            deviceType = "";
        }

        final String packageName = context.getPackageName();
        int drawableResId;

        if (keypadState.keypadStyle == 2) {
            drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
            if (drawableResId == 0) {
                drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), packageName);
            }
        } else {
            drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
        }

        keyPopupDrawable = resources.getDrawable(drawableResId);

        if (resources.getConfiguration().orientation != 2 && keypadState.popupScaleY != 0.0F) {
            keyPopupDrawable = scaleBitmapDrawable(keyPopupDrawable);
        }

        drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
        leftPopupDrawable = resources.getDrawable(drawableResId);

        drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
        if (drawableResId == 0) {
            drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
        }
        try {
            centerPopupDrawable = resources.getDrawable(drawableResId);
        } catch (Exception e) {
            drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
            centerPopupDrawable = resources.getDrawable(drawableResId);
        }

        drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) "") + deviceType, ShaUtil.decodeText(""), packageName);
        rightPopupDrawable = resources.getDrawable(drawableResId);

        if (keypadState.circleEffect) {
            drawableResId = resources.getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), packageName);
            circleDrawable = resources.getDrawable(drawableResId);

            int animResId = circleAnimResId = resources.getIdentifier(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""), packageName);
            AnimationUtils.loadAnimation(context, animResId);
        }
    }

    /**
     * Switches shift or symbol layers: 5 goes to 6 and 7 goes to 8. On 6 or 8 with
     * autoShiftRelease, the first press locks and stays, and the next press unlocks and returns to
     * 5 or 7; without it, 6 and 8 return at once. Other types do nothing.
     */
    private void handleModeKey() {
        switch (keypadView.keyPadType) {
            case 5:
                showKeypadType(6);
                break;
            case 6:
                if (keypadState.autoShiftRelease) {
                    if (!shiftLocked) {
                        shiftLocked = true;
                        keypadState.shiftLockState = true;
                        showKeypadType(6);
                    } else {
                        shiftLocked = false;
                        keypadState.shiftLockState = false;
                        showKeypadType(5);
                    }
                } else {
                    showKeypadType(5);
                }
                break;
            case 7:
                showKeypadType(8);
                break;
            case 8:
                if (keypadState.autoShiftRelease) {
                    if (!shiftLocked) {
                        shiftLocked = true;
                        keypadState.shiftLockState = true;
                        showKeypadType(8);
                    } else {
                        shiftLocked = false;
                        keypadState.shiftLockState = false;
                        showKeypadType(7);
                    }
                } else {
                    showKeypadType(7);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when a key is pressed down. It clears earlier popups first, then draws a new one
     * unless the touch gate is off, the button is null or the input is full.
     */
    @Override
    public void onDrawPopup(KeyButtonView btn) {

        if (!isOverlayMode())
            return;

        clearKeypadViews();

        if (btn == null || keypadState.maxLength <= keypadState.inputLength)
            return;

        drawKeyOverlay2(btn);
    }

    /**
     * Returns the device hash from ITranskeyCommon; putCipherExtras sends it with its MAC when
     * callbackFeature is 1.
     */
    private String getKeypadLocale() {
        return ITranskeyCommon.getDeviceHash(context);
    }

    /**
     * Reports whether any child of 'view' is a CursorView.
     */
    private boolean hasSpacerChild(LinearLayout view) {
        int childCount = view.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = view.getChildAt(index);
            if (child instanceof CursorView)
                return true;
        }
        return false;
    }

    /**
     * Stretches the bitmap's height by popupScaleY and keeps its width: 100 px at 1.2 gives 120.
     * The drawable must be a BitmapDrawable, or the cast throws.
     */
    private Drawable scaleBitmapDrawable(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), Math.round(bitmap.getHeight() * keypadState.popupScaleY), false);
        return new BitmapDrawable(resources, scaleBitmap);
    }

    /**
     * Performs the same delete as key -8, but without sound, vibration or the touch gate.
     */
    public void backSpace() {
        removeLastChar();

        if (listenerEx != null) {
            currentIndex -= 1;
            listenerEx.input(1);
        }

        if (lengthListener != null) {
            lengthListener.onLengthChanged(keypadState.inputLength);
        }

        setEditLayoutContentDescription();
    }

    /**
     * Types digits through the current keypad's buttons, so keypadView must exist. Non-digits are
     * skipped, and "10" presses buttons 0 and then 9. Listeners are told once at the end with
     * event 3, and currentIndex does not change.
     */
    public void inputTransKeyStr(String keyCode) {
        for (int i = 0; i < keyCode.length(); i++) {
            char keyPadValue = keyCode.charAt(i);

            if (isDigitChar(keyPadValue)) {
                // digit 1..9 maps to key 0..8, digit 0 to key 9
                int value = Character.getNumericValue(keyPadValue) - 1;
                if (value == -1) {
                    value = 9;
                }

                handleKeyInput(keypadView.getKeyButton(value));
            }
        }

        updateHint();

        if (listenerEx != null) {
            listenerEx.input(3);
        }
        if (lengthListener != null) {
            lengthListener.onLengthChanged(keypadState.inputLength);
        }
        setEditLayoutContentDescription();
    }

    /**
     * Shows the minimum-length alert: minLengthMessage when set, otherwise minLength followed by a
     * decoded text. The title rule matches key -2, and popups are cleared afterwards.
     */
    private void showDoneDialog() {

        String errorMessage = keypadState.minLength + ShaUtil.decodeText("");

        if (keypadState.minLengthMessage != null && keypadState.minLengthMessage.length() > 0) {
            errorMessage = keypadState.minLengthMessage;
        }

        String confirmText = CipherBase.decodeText((Object) "");
        if (keypadState.languageType == 0) {
            confirmText = CipherBase.decodeText((Object) "");
        } else if (keypadState.languageType == 2) {
            confirmText = ShaUtil.decodeText("");
        }

        if (keypadState.dialogTitle != null && keypadState.dialogTitle.length() > 0) {
            new TransKeyAlertDialog(context).setTitle(keypadState.dialogTitle).setMessage(errorMessage)
                    .setPositiveButton(confirmText, (dialog, which) -> dialog.dismiss()).show();
        } else {
            new TransKeyAlertDialog(context).setTitle(errorMessage)
                    .setPositiveButton(confirmText, (dialog, which) -> dialog.dismiss()).show();
        }

        clearKeypadViews();
    }

    /**
     * False before any keypad has been built; otherwise the keypad view's own isShown result.
     */
    public boolean isShown() {
        return keypadView == null ? false : keypadView.isShown();
    }

    /**
     * Returns the MAC plus hex ciphertext padded up to maxLength with random-filled blocks, or an
     * empty string with no input. Unlike putCipherExtras, filler is random whatever randomPadding
     * says, so the padded part differs on each call.
     */
    public String getCipherDataExWithPadding() {
        StringBuilder cipherData = new StringBuilder();

        if (keypadState.maskedText.length() > 0) {
            StringBuilder padData = new StringBuilder();
            padData.append(CipherBase.asHexString(keypadState.encryptedData));

            byte[] secureKey = cipher.getSecureKey();
            if (keypadState.inputLength > 0 && keypadState.inputLength < keypadState.maxLength) {
                int paddingSize = keypadState.maxLength - keypadState.inputLength;
                for (int k = 0; k < paddingSize; k++) {
                    byte[] padkey = new byte[16];
                    padkey[0] = 0;
                    padkey[1] = 0;

                    byte[] randomByte = new byte[14];
                    RandomSource.getInstance().nextBytes(randomByte);
                    System.arraycopy(randomByte, 0, padkey, 2, 14);
                    String padHexData = Utils.byteArrayToHex(cipher.encryptData(padkey, 16));
                    padData.append(padHexData);
                }
            }

            cipherData.append(CipherBase.asHexString(
                    ShaUtil.computeMac(padData.toString().toLowerCase(), secureKey, 16)));
            cipherData.append(padData);
        }
        String allBytes = cipherData.toString();
        return allBytes;
    }

    /**
     * Returns the MAC followed by the unpadded hex ciphertext, or null when nothing is entered.
     */
    public String getCipherDataEx() {
        StringBuffer buffer = null;

        if (this.keypadState.maskedText.length() > 0) {
            String cipherEx2 = CipherBase.asHexString(this.keypadState.encryptedData);
            byte[] secureKey = cipher.getSecureKey();
            String sha256KeyMaskEnc2 = CipherBase
                    .asHexString(ShaUtil.computeMac(cipherEx2.toLowerCase(), secureKey, 16));
            buffer = new StringBuffer();
            buffer.append(sha256KeyMaskEnc2);
            buffer.append(cipherEx2);
        }

        if (buffer != null) {
            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Checks the framework action bar first and then the AppCompat one; a missing class or a
     * context that is not an AppCompatActivity throws, which is caught and gives false.
     */
    private boolean checkActionBarShowing() {
        boolean isShowing = false;

        try {
            if (TransKeyUtils.unwrapActivity(context).getActionBar() != null) {
                isShowing = TransKeyUtils.unwrapActivity(context).getActionBar().isShowing();
                if (isShowing) {
                    return true;
                }
            }

        } catch (Exception e) {}

        try {
            Class.forName(ShaUtil.decodeText(""));
            if (((AppCompatActivity) context).getSupportActionBar() != null) {
                isShowing = ((AppCompatActivity) context).getSupportActionBar().isShowing();
                if (isShowing) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Cancels only while a keypad is showing; otherwise it does nothing and no result reaches the
     * listener.
     */
    public void cancel() {
        if (!isShown()) {
            return;
        }

        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }
        closeKeypadCancel((String) null);
    }

    public void setHeightOnKeypress(int height) {
        Logger2.logDebug(CipherBase.decodeText((Object) ""), ShaUtil.decodeText("") + height + CipherBase.decodeText((Object) "") + this);
        heightOnKeypress = height;
    }

    /**
     * Draws the press popup for 'button'. Depending on options it draws a circle, sets a press
     * color filter, draws a key-sized overlay on the number pad, or draws a balloon with a label
     * image. Positions are measured relative to rootLayout or the keyboard area.
     */
    private void drawKeyOverlay2(final KeyButtonView button) {
        int keyCode = button.keyCode;
        if (keyCode >= 0) {
            // Only keys with codes 0 and above change currentLabel; other keys reuse the last
            // label in the balloon.
            currentLabel = ITranskeyCommon.getKeyLabel(keypadView.keyPadType, keyCode);
        }

        if (getIdentifierState() != 0 && keypadView.keyPadType == 4)
            return;

        final int[] iKeyLocation = new int[2];
        button.getLocationOnScreen(iKeyLocation);

        final int[] kKeyPadLocation = new int[2];
        if (keypadState.usePopupLayer) {
            rootLayout.getLocationOnScreen(kKeyPadLocation);
        } else {
            keypadView.keyboardArea.getLocationOnScreen(kKeyPadLocation);
        }

        int keyX = iKeyLocation[0] - kKeyPadLocation[0];
        int keyY = iKeyLocation[1] - (keypadState.usePopupLayer ? navBarHeight : kKeyPadLocation[1]);
        int keyWidth = (int) (button.getWidth() * keypadView.getScaleX());
        int keyHeight = (int) (button.getHeight() * keypadView.getScaleY());

        if (keypadState.circleEffect) {
            // The circle is a square of the shorter side, centered on the key: a 100×80 key gives
            // an 80 px square offset 10 px right.
            int edgeSize = Math.min(keyWidth, keyHeight);
            ViewGroup.MarginLayoutParams iLayoutParams = new RelativeLayout.LayoutParams(edgeSize, edgeSize);
            int halfWidth = keyWidth / 2;
            int halfEdge = edgeSize / 2;
            iLayoutParams.setMargins(keyX + (halfWidth - halfEdge), keyY + (keyHeight / 2 - halfEdge), 0, 0);

            View animatedCircle = new View(context);
            animatedCircle.setBackground(circleDrawable);

            keypadView.popupLayer.addView(animatedCircle, iLayoutParams);
            Animation blinkAnimation = AnimationUtils.loadAnimation(context, circleAnimResId);
            blinkAnimation.setFillAfter(true);
            animatedCircle.startAnimation(blinkAnimation);
            return;
        }

        if (keypadState.pressColors != null) {
            // pick the night-mode color when the UI is in dark mode
            int colorIndex = (context.getResources().getConfiguration().uiMode & 0x30) == 32 ? 1 : 0;
            button.setColorFilter(
                    new PorterDuffColorFilter(keypadState.pressColors[colorIndex], PorterDuff.Mode.SRC_ATOP));
            return;
        }

        if (keypadView.keyPadType == 4) {
            ViewGroup.MarginLayoutParams iLayoutParams = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
            iLayoutParams.setMargins(keyX, keyY, 0, 0);
            View keyOverlayImageView = new View(context);
            keyOverlayImageView.setBackground(keyPopupDrawable);
            keypadView.popupLayer.addView(keyOverlayImageView, iLayoutParams);
            return;
        }

        // For a 100×80 key on a portrait phone, the balloon is 162 px wide and 160 px high, with
        // its top at keyY - 112. In landscape or on tablets the height factor is 3.3 instead of 2.
        int scale = (int) (keyWidth * 0.625);
        int popupWidth = keyWidth + scale;
        int popupHeight = (int) (keyHeight * (context.getResources().getConfiguration().orientation != 2
                && !keypadView.IsTablet() ? 2.0 : 3.3));
        double popupHeightD = popupHeight;
        int popupTop = (int) (keyY - popupHeightD * 0.7);

        int keyPosition = button.keyPosition;
        Drawable keyOverlayDrawable;
        // Position 0 keeps the left edge, position 10 shifts left by the full 62 px extra, and any
        // other position shifts left by half of it.
        if (keyPosition != 0) {
            if (keyPosition != 10) {
                keyOverlayDrawable = centerPopupDrawable;
                keyX -= scale / 2;
            } else {
                keyOverlayDrawable = rightPopupDrawable;
                keyX -= scale;
            }
        } else {
            keyOverlayDrawable = leftPopupDrawable;
        }

        ViewGroup.MarginLayoutParams iLayoutParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        iLayoutParams.setMargins(keyX, popupTop, 0, 0);

        View keyOverlayImageView = new View(context);
        keyOverlayImageView.setBackground(keyOverlayDrawable);

        keypadView.popupLayer.addView(keyOverlayImageView, iLayoutParams);

        int labelWidth;
        int labelHeight;
        double heightRatio;
        // On a portrait phone the 162×160 balloon holds a 113×48 label placed 24 px in and 11 px
        // down; the other branch uses smaller ratios and moves edge labels by a quarter of the
        // extra width.
        if (context.getResources().getConfiguration().orientation != 2 && !keypadView.IsTablet()) {
            labelWidth = (int) (popupWidth * 0.7);
            labelHeight = (int) (popupHeightD * 0.3);
            heightRatio = 0.2;
        } else {
            heightRatio = 0.4;
            labelWidth = (int) (popupWidth * 0.4);
            labelHeight = (int) (popupHeightD * 0.25);
            int position = button.keyPosition;
            if (position == 0) {
                keyX -= scale / 4;
            } else if (position == 10) {
                keyX += scale / 4;
            } else {
                heightRatio = 0.4;
            }
        }

        int offsetX = (popupWidth - labelWidth) / 2;
        int offsetY = (popupHeight - labelHeight) / 2;

        ViewGroup.MarginLayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(labelWidth, labelHeight);
        labelLayoutParams.setMargins(keyX + offsetX, popupTop + (int) (offsetY * heightRatio), 0, 0);
        View textView = new Button(context);
        int identifier = resources.getIdentifier(currentLabel, CipherBase.decodeText((Object) ""), context.getPackageName());
        textView.setBackground(resources.getDrawable(identifier));

        keypadView.popupLayer.addView(textView, labelLayoutParams);
    }

    public int getCurrentIdx() {
        return currentIndex;
    }

    /**
     * Vibrates with the configured duration and amplitude when vibration is enabled.
     */
    private void vibrateOnKey() {
        if (keypadState.vibrateEnabled) {
            Utils.vibrate(context, keypadState.vibrateDuration, keypadState.vibrateAmplitude);
        }
    }

    public void setCompleteBtnHide(boolean hide) {
        keypadView.setCompleteBtnHide(hide);
    }

    /**
     * Converts hex text to bytes two characters at a time: "0aff" gives 0x0a and 0xff. The length
     * must be even, or the last charAt(i + 1) goes past the end and throws.
     */
    public byte[] toByteArray(String hex) {
        int N = hex.length();
        byte[] ret = new byte[N / 2];

        for (int i = 0; i < N; i += 2) {
            byte v = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
            ret[i / 2] = v;
        }
        return ret;
    }

    private void logDone(KeyButtonView keyView) {
        if (!keypadState.soundEnabled) {
            Logger2.logDebug(ShaUtil.decodeText(""), CipherBase.decodeText((Object) ""));
        }
    }

    /**
     * Completes from outside with the same minimum-length rule as key -5: too short input shows
     * the dialog or calls minTextSizeCallback and leaves the keypad open.
     */
    public void done() {
        clearKeypadViews();

        int minLength = keypadState.minLength;
        if (minLength > 0 && keypadState.inputLength < minLength) {
            if (!useMinLengthCallback) {
                showDoneDialog();
                return;
            }
            if (callbackListener != null) {
                callbackListener.minTextSizeCallback();
            }
            return;
        }

        if (keypadState.showCursor) {
            removeSpacer(keypadContainer);
        }

        closeKeypadDone((String) null);
    }

    /**
     * A null argument leaves the gate unchanged.
     */
    public void setOnTouchEnable(Boolean enabled) {
        if (enabled != null) {
            touchEnabled = enabled;
        }
    }

    /**
     * Creates a pool of up to 5 streams on the music stream and loads the key sound only if its
     * resource is found.
     */
    private void loadSounds(Context context) {
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        int soundResId = this.context.getResources().getIdentifier(ShaUtil.decodeText(""), CipherBase.decodeText((Object) ""), context.getPackageName());
        if (soundResId != 0) {
            soundId = soundPool.load(context, soundResId, 1);
        }
    }

    @Override
    public void onClick(View view) {
        // Reacts only to the doneButton, and only when an action listener is set. It resets the
        // input the same way key -5 does in autoComplete mode: navi image, toast and pending mask
        // cleared, data emptied, cursor re-added, listeners told with event 2.
        if (actionListener != null && doneButton != null) {
            if (view.getId() == doneButton.getId()) {

                if (naviImage != null) {
                    naviImage.setImageDrawable(null);
                }

                if (toast != null) {
                    toast.cancel();
                }

                handler.removeCallbacks(postLayout);

                clearAllData();
                resumeCursor();

                updateHint();

                if (listenerEx != null) {
                    currentIndex = 0;
                    listenerEx.input(2);
                }

                if (lengthListener != null) {
                    lengthListener.onLengthChanged(keypadState.inputLength);
                }
            }
        }
    }

    public int getInputLength() {
        return keypadState.inputLength;
    }

    /**
     * Plays only when sound is enabled, the ringer mode is normal and a sample was loaded.
     */
    private void playKeySound() {
        if (keypadState.soundEnabled
                && ((AudioManager) context.getSystemService(ShaUtil.decodeText(""))).getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Logger2.logDebug(CipherBase.decodeText((Object) ""), ShaUtil.decodeText(""));
            if (soundId != 0) {
                soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        }
    }

    /**
     * Empties the strip, cursor included, recycles its views and resets the stored data. Callers
     * that keep showing the keypad call resumeCursor afterwards to put the cursor back.
     */
    public void clearAllData() {
        if (keypadContainer != null && keypadContainer.getChildCount() > 0) {
            keypadContainer.removeAllViews();
            recycleView(keypadContainer);
        }

        if (keypadState != null) {
            keypadState.encryptedData = null;
            keypadState.inputLength = 0;
            keypadState.maskedText = "";
        }

        updateHint();
        setEditLayoutContentDescription();
    }

    /**
     * Returns 0 when no keypad or keypad body exists.
     */
    public int getCurrentKeypadHeight() {
        return this.keypadView == null ? 0 :
                this.keypadView.keypadBody == null ? 0 :
                        this.keypadView.keypadBody.getHeight();
    }

    /**
     * Removes every popup view, such as balloons, circles and overlays, from the keypad's popup
     * layer.
     */
    private void clearKeypadViews() {
        if (keypadView != null && keypadView.popupLayer != null) {
            keypadView.popupLayer.removeAllViews();
        }
    }

    @Deprecated
    public void BackSpace() {
        backSpace();
    }

    /**
     * Builds an accessibility text from inputLength and hintText with decoded joiners; with no
     * input it is the hint plus a decoded suffix.
     */
    public void setEditLayoutContentDescription() {
        if (editParentView != null) {
            editParentView.setContentDescription(keypadState.inputLength > 0 ?
                    CipherBase.decodeText((Object) "") + keypadState.inputLength + ShaUtil.decodeText("") + keypadState.hintText + CipherBase.decodeText((Object) "") :
                    keypadState.hintText + ShaUtil.decodeText(""));
        }
    }

    /**
     * The field is pushed to TransKeyUtils again on each showKeypadType. finishTransKey resets the
     * TransKeyUtils value to true but leaves this field unchanged.
     */
    public void setReArrangeKeypad(boolean enabled) {
        reArrangeKeypad = enabled;
        TransKeyUtils.setReArrangeKeypad(context, enabled);
    }

    /**
     * The complete button stays clickable on keypad type 4 in all cases, and on other types while
     * the input is below maxLength.
     */
    private void updateCompleteButton() {
        if (keypadView == null || keypadState == null) {
            return;
        }

        View button = keypadView.getCompleteButton();
        if (button != null) {
            boolean completeKeyClickable = !(keypadView.keyPadType != 4 &&
                    keypadState.maxLength == keypadState.inputLength);

            button.setClickable(completeKeyClickable);
        }
    }

    public void clearKeypad() {
        recycleView(keypadView);
    }

    private void setAllInitialized(boolean initialized) {
        for (int i = 0; i < initFlags.length; i++) {
            initFlags[i] = initialized;
        }
    }

    private int getIdentifierState() {
        return heightOnKeypress;
    }

    /**
     * Single characters that Double.parseDouble accepts are the ASCII digits, so only those count.
     */
    private boolean isDigitChar(char c) {
        try {
            Double.parseDouble(Character.toString(c));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Recycles the view tree through RecycleUtils, then asks for garbage collection.
     */
    private void recycleView(View view) {
        RecycleUtils.recursiveRecycle(view);
        System.gc();
    }

    @Deprecated
    public void setReArrangeKeapad(boolean enabled) {
        setReArrangeKeypad(enabled);
    }

    private boolean isOverlayMode() {
        return touchEnabled;
    }

    /**
     * Returns the plain hex ciphertext, with no MAC or padding, or null when nothing is entered.
     */
    public String getCipherData() {
        String cipherPadData = null;
        if (keypadState.maskedText.length() > 0) {
            cipherPadData = CipherBase.asHexString(keypadState.encryptedData);
        }
        return cipherPadData;
    }

    @Deprecated
    public void ClearAllData() {
        clearAllData();
    }
}
