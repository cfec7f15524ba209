/*
 * Hosts an on-screen secure keypad inside a LinearLayout. It inflates a phone or tablet layout,
 * swaps between cached keypad views, and turns each accepted key press into a 16-byte block passed
 * through TransKeyCipher. Only the encrypted blocks are kept, together with a filler string of the
 * same length, in the shared TransKeyViewData. onKey routes key codes to character entry,
 * backspace, shift, keypad switching, done and cancel; each entered character is shown in the
 * input row as a label image or text cell and masked later. On done or cancel, setIntentData
 * builds an Intent with hex ciphertext, keyed hashes, optional public-key wraps and padding blocks
 * up to maxLength for the ITransKeyActionListener. Because all input state lives in
 * TransKeyViewData, a view rebuilt through copyFromData can redraw the row, and setWindow must be
 * called before popups are drawn.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.crypto.RsaEncryptor;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.ui.TransKeyAlertDialog;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;
import com.quarira.transkey.util.ScreenUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Acts as the click listener for the done, cancel and clear buttons and as the
 * IKeypadActionListener of every keypad it creates, so both button taps and key presses come back
 * into this view.
 */
public class TransKeyView extends LinearLayout implements View.OnClickListener, IKeypadActionListener {
    Context mContext;
    /**
     * Holds all input state: encrypted blocks, input length, filler characters, keypad types and
     * options. The view itself keeps no input, which is why copyFromData can hand this object to a
     * new view and keep the entry going.
     */
    TransKeyViewData transkeyViewData;
    TransKeyCipher transkeyCipher;
    ITransKeyActionListener listener;
    ITransKeyActionListenerEx listenerEx;
    ITransKeyLengthListener listenerLength;
    Resources resources;
    private View transKeyMainView;

    private static final String LOG_TAG = "";
    private static final String TAG = "";
    private float inputTextSize;
    private Drawable m_dNumberPopup;
    private Drawable m_dLeftQuertyPopup;
    private Drawable m_dMidQuertyPopup;
    private Drawable m_dRightQuertyPopup;
    private ImageView m_lastInputView;
    private RelativeLayout keypadBalloon;
    private LinearLayout imageKeyContainer;
    private HorizontalScrollView keyscrollView;
    private EditText editText;
    /**
     * Cache of keypad views indexed by keypad type minus 5, so types 5 to 9 map to slots 0 to 4;
     * showKeypad fills a slot the first time its type is shown.
     */
    private KeypadBase[] normalKeypad;
    private KeypadBase curKeyPad;
    private SoundPool sound_pool;
    private int soundid;
    private final String passwordChar = "";
    static String KEY_PRE_STRING_INPUT_PASSWORD = "";

    static String COMMON_INPUT_CURSOR = "";
    static String[] KEY_PRE_STRING_INPUT = {
            LicenseChecker.decodeString(""),
            DebugHasher.decodeString(""),
            LicenseChecker.decodeString(""),
            DebugHasher.decodeString(""),
            LicenseChecker.decodeString("")
    };

    private ImageButton m_btnClearAll = null;
    /**
     * Scaled density of the display, used to turn the configured paddings and the text-cell
     * margins into pixels.
     */
    private float m_iScale;
    ImageButton m_buttonDone = null;
    ImageButton m_buttonCancel = null;
    Window kWindow = null;
    int m_iStatusBarHeight = 0;
    boolean m_isGetStatusBar = false;
    String m_CustomNaviLastInputImage_Prefix = "";
    public boolean m_isUpperFixMode = false;
    boolean m_useClearButton = true;
    protected String lastImageStr = null;
    /**
     * Delay in seconds before a revealed character is masked; it is multiplied by 1000 because
     * Handler.postDelayed takes milliseconds, so 2 gives 2000 ms.
     */
    protected int m_hideTimerDelay = 2;
    /**
     * When true, bytes 2 to 15 of every plaintext block are filled from RandomSource, so two
     * presses of the same key give different blocks before encryption; when false those bytes stay
     * zero.
     */
    boolean m_SameKeyEncryptEnable = true;
    boolean m_UseNumpadCancelBtn = false;
    String popupTitleMsg = "";
    boolean bDisableButtonEffect = false;
    private boolean m_useCustomCursor = false;
    private String cipherPadding = "";
    private String rsaPaddingType = "";
    private String rsaPubKey = "";
    private String eccPubKey = "";
    /**
     * Status bar height in pixels, read once in init; it is used as top padding in the inset
     * listener and to correct popup positions.
     */
    private int statusBarHeight = 0;
    /**
     * Bottom system inset last reported by the inset listener; a value above zero is what
     * isEdgeToEdgeMode treats as edge-to-edge drawing.
     */
    private int insetBottom = 0;

    private int m_line3Padding = 0;
    int m_topPadding = 0;
    int m_highestTopPadding = 0;

    /**
     * Copies currentKeypadType into lastKeypadType before init, so the keypad that was current
     * when the data was saved is the one showKeypad reopens; init gets no keypad buffer here.
     */
    public TransKeyView(Context context, TransKeyCipher transkeyCipher, TransKeyViewData transkeyViewData) {
        super(context);
        transkeyViewData.lastKeypadType = transkeyViewData.currentKeypadType;
        init(transkeyCipher, transkeyViewData, null);
    }

    Toast m_toast = null;
    /**
     * Handler and task pair used for delayed masking: addImage and addText post threadTask after
     * m_hideTimerDelay seconds, while backspace, clear and close remove it so a stale task cannot
     * act on a changed row.
     */
    private Handler handler = new Handler();
    private Runnable threadTask = new HideInputTask(this);

    /**
     * Scale applied in landscape when scaleKeypadInLandscape is set; showKeypad sets it to 0.7
     * before calling setKeypadScale.
     */
    private float landKeypadScale = 1f;

    /**
     * Builds the whole view in a fixed order: read options, inflate the layout, find
     * keypadContainer, install the inset listener, create the first keypad, wire the buttons, then
     * redraw any stored input and add the cursor. The container must be found before setInset and
     * the keypad is needed before the button and popup setup, so moving steps around can
     * dereference nulls.
     */
    private void init(TransKeyCipher transkeyCipher, TransKeyViewData transkeyViewData, StringBuffer keypadBuffer) {
        this.transkeyViewData = transkeyViewData;
        this.transkeyCipher = transkeyCipher;
        m_isUpperFixMode = this.transkeyViewData.upperFixMode;
        m_hideTimerDelay = this.transkeyViewData.hideTimerDelay;

        mContext = getContext();
        resources = getResources();
        String packageName = mContext.getPackageName();

        // The status bar height is only taken when the identifier lookup returns a positive id;
        // otherwise statusBarHeight stays 0 and later position corrections subtract nothing.
        int statusBarResourceId = mContext.getResources().getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), DebugHasher.decodeString(""));
        if(statusBarResourceId > 0){
            statusBarHeight = mContext.getResources().getDimensionPixelSize(statusBarResourceId);
        }

        int keypad_bg = resources.getIdentifier(LicenseChecker.decodeString(""), DebugHasher.decodeString(""), packageName);
        if (keypad_bg > 0) {
            setBackgroundResource(keypad_bg);
        }

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(LicenseChecker.decodeString(""));

        // KeypadLayoutCalculator decides whether the tablet or the phone layout resource is
        // inflated; both branches look up a layout by name in this package.
        KeypadLayoutCalculator kldl = new KeypadLayoutCalculator();
        kldl.calculate(mContext);

        int keypadRes;
        if (kldl.isTablet() == true) {
            keypadRes = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
        } else {
            keypadRes = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
        }

        // The inflated layout is added as the only child of this LinearLayout, and every later
        // findViewById searches inside it.
        View convertView = layoutInflater.inflate(keypadRes, null);
        transKeyMainView = convertView;
        addView(transKeyMainView);

        m_useClearButton = this.transkeyViewData.useClearButton;
        m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;

        // Configured paddings are given in scaled units; for example a line3Padding of 10 with
        // scaledDensity 2.0 becomes 20 pixels, and the int cast drops any fraction.
        m_line3Padding = (int) (transkeyViewData.line3Padding * m_iScale);
        m_topPadding = (int) (transkeyViewData.topPadding * m_iScale);
        m_highestTopPadding = (int) (transkeyViewData.highestTopPadding * m_iScale);

        m_UseNumpadCancelBtn = this.transkeyViewData.useNumpadCancelBtn;
        m_SameKeyEncryptEnable = this.transkeyViewData.sameKeyEncryptEnable;

        // keypadContainer is the FrameLayout that showKeypad clears and refills, and the view on
        // which setInset installs its listener, so it has to be found before setInset runs.
        keypadContainer = (FrameLayout) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));

        // Installed before any keypad is added so the first inset pass already pads the container
        // and the main view.
        setInset();

        normalKeypad = TransKeyUtils.getKeypadView(transkeyViewData.keypadStyle);

        popupTitleMsg = transkeyViewData.popupTitleMsg;

        bDisableButtonEffect = transkeyViewData.disableButtonEffect;
        m_useCustomCursor = transkeyViewData.useCommonCursorImage;

        rsaPaddingType = transkeyViewData.rsaPaddingType;
        rsaPubKey = transkeyViewData.rsaPubKey;
        eccPubKey = transkeyViewData.eccPubKey;
        // getThemeId returns 0 when the reflective lookup fails; otherwise a match against any of
        // the five platform fullscreen themes sets forceFullscreen in the shared data.
        int themeId = getThemeId();
        if (themeId == android.R.style.Theme_Black_NoTitleBar_Fullscreen ||
                themeId == android.R.style.Theme_NoTitleBar_Fullscreen ||
                themeId == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen ||
                themeId == android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen ||
                themeId == android.R.style.Theme_Light_NoTitleBar_Fullscreen
        ) {
            this.transkeyViewData.forceFullscreen = true;
        }

        // Keypad type 4 is built directly from the passed keypad buffer and kept outside the
        // normalKeypad cache; showKeypad has no branch for type 4, so this is the only place that
        // keypad is created. Its buffer is stored in keypadBuffers[0] like the type 5 keypad.
        if (transkeyViewData.currentKeypadType == 4) {
            getPopupRes();
            this.curKeyPad = TransKeyUtils.getKeypadView(this.transkeyViewData.keypadStyle , mContext , this.transkeyViewData , false , keypadBuffer);
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                this.curKeyPad.setScaleX( this.transkeyViewData.portraitScale);
            }
            this.curKeyPad.setKeypadActionListener(this);

            // 생성된 Keypad 를 Input UI와 관련하여 생성된 keypad buffer를 보관하도록 한다.
            this.transkeyViewData.keypadBuffers[0] = this.curKeyPad.keypadBuffer;
            keypadContainer.addView(curKeyPad);
        } else {
            showKeypad(transkeyViewData.lastKeypadType);
        }

        // Wide layouts reload the popup drawables through getPopupRes_land after the keypad
        // exists, replacing the ones getPopupRes loaded.
        if (curKeyPad.isWideLayout()) {
            getPopupRes_land();
        }

        TextView title = (TextView) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
        title.setText(transkeyViewData.titleText);

        // For button styles 1 to 14 a style suffix is appended to the base resource name; any
        // other style keeps the base name. If the composed name is not found (id 0), a fixed
        // fallback name is looked up instead.
        int buttondone = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
        if (buttondone != 0) {
            m_buttonDone = (ImageButton) findViewById(buttondone);
            String resButtonString = DebugHasher.decodeString("");
            switch (transkeyViewData.buttonStyle) {
                case 1:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 2:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 3:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 4:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 5:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 6:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 7:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 8:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 9:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 10:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 11:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 12:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 13:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 14:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                default:
                    break;
            }

            // Resources.getIdentifier returns 0 when no resource matches, which is the signal for
            // the fallback lookup.
            int resId = resources.getIdentifier(resButtonString, LicenseChecker.decodeString(""), packageName);
            if (resId == 0) {
                String tempStr = DebugHasher.decodeString("");
                resId = resources.getIdentifier(tempStr, LicenseChecker.decodeString(""), packageName);
            }
            if (m_buttonDone != null) {
                m_buttonDone.setBackgroundResource(resId);
                m_buttonDone.setOnClickListener(this);
            }
        }

        // Cancel button setup mirrors the done button: the same style-to-suffix table and the same
        // fallback when the composed name is missing.
        int buttoncancel = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
        if (buttoncancel != 0) {
            m_buttonCancel = (ImageButton) findViewById(buttoncancel);
            String resButtonString = DebugHasher.decodeString("");
            switch (transkeyViewData.buttonStyle) {
                case 1:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 2:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 3:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 4:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 5:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 6:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 7:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 8:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 9:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 10:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 11:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 12:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                case 13:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(LicenseChecker.decodeString("")).toString();
                    break;
                case 14:
                    resButtonString = new StringBuilder().insert(0, resButtonString).append(DebugHasher.decodeString("")).toString();
                    break;
                default:
                    break;
            }

            int resId = resources.getIdentifier(resButtonString, LicenseChecker.decodeString(""), packageName);
            if (resId == 0) {
                String tempStr = DebugHasher.decodeString("");
                resId = resources.getIdentifier(tempStr, LicenseChecker.decodeString(""), packageName);
            }
            if (m_buttonCancel != null) {
                m_buttonCancel.setBackgroundResource(resId);
                m_buttonCancel.setOnClickListener(this);
            }
        }

        String noticeText = transkeyViewData.noticeText;

        // A non-empty noticeText is written into the notice TextView; otherwise an icon is shown
        // whose name gets a suffix for any button style other than 0.
        if (noticeText != null && !(noticeText.equals(""))) {
            // text
            TextView notice = (TextView) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
            notice.setText(transkeyViewData.noticeText);
        } else {
            // icon
            int iconID = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
            String iconString = DebugHasher.decodeString("");
            String resId;
            if (transkeyViewData.buttonStyle != 0)
                resId = new StringBuilder().insert(0, iconString).append(LicenseChecker.decodeString("")).toString();
            else
                resId = iconString;

            int resourceID = resources.getIdentifier(resId, DebugHasher.decodeString(""), packageName);

            ImageView icon = (ImageView) findViewById(iconID);
            if (icon != null) {
                icon.setBackgroundResource(resourceID);

                WindowManager windowManager = (WindowManager) mContext.getSystemService(LicenseChecker.decodeString(""));
                int width = windowManager.getDefaultDisplay().getWidth();
                int height;

                // Icon height is a share of the display width using integer division first: a
                // 1080-pixel width gives 10 * 12 = 120 pixels in portrait, and 2340 gives 23 * 7 =
                // 161 in landscape.
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    height = width / 100 * 7;
                } else {
                    height = width / 100 * 12;
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                icon.setLayoutParams(params);
            }
        }

        // The clear button only gets a listener when useClearButton is set; otherwise it is hidden
        // with GONE and the scroll view below gets side margins instead.
        int clearAllId = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName);
        m_btnClearAll = (ImageButton) findViewById(clearAllId);
        if (clearAllId != 0) {
            if (m_useClearButton) {
                m_btnClearAll.setOnClickListener(this);
            } else
                m_btnClearAll.setVisibility(View.GONE);
        }

        editText = (EditText) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
        inputTextSize = editText.getTextSize();
        Utils.setTextSizeFromString(editText, transkeyViewData.textSizeString);
        editText.setHintTextColor(Color.GRAY);

        m_lastInputView = (ImageView) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
        imageKeyContainer = (LinearLayout) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
        keyscrollView = (HorizontalScrollView) findViewById(resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), packageName));
        // Without a clear button the input row gets 8 dp margins on both sides; at a density of
        // 2.75 that is 22 pixels each.
        if (m_useClearButton == false) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) keyscrollView.getLayoutParams();
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            marginParams.setMargins(pixels, 0, pixels, 0);
        }

        Logger2.logInfo("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(this.transkeyViewData.inputType).toString());

        // Stored input is redrawn only if the night-mode bits of the configuration match those
        // saved with it. If they differ, the saved uiMode is updated and the encrypted blocks,
        // length and filler string are all discarded, so the user starts over.
        if (this.transkeyViewData.inputChars.length() > 0) {
            if (this.transkeyViewData.uiMode != getUIMode(mContext)) {
                if (this.transkeyViewData.uiMode == 0) {
                    Logger2.logInfo("", LicenseChecker.decodeString(""));
                }

                Logger2.logInfo("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(this.transkeyViewData.uiMode).append(LicenseChecker.decodeString("")).append(getUIMode(mContext)).toString());
                this.transkeyViewData.uiMode = getUIMode(mContext);

                this.transkeyViewData.encryptedInput = null;
                this.transkeyViewData.inputLength = 0;
                this.transkeyViewData.inputChars = "";
            } else {
                // Input types 0, 2, 3 and 4 redraw the row as images decoded from the stored
                // blocks; every other type redraws plain text cells.
                switch (transkeyViewData.inputType) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        DisplayImage();
                        break;
                    default:
                        displayText();
                        break;
                }
            }
        }

        // DisplayImage and displayText may already have added a cursor, so the cursor is removed
        // before resumeCursor adds one; the row then holds at most one cursor created by this
        // method.
        removeCursorView(imageKeyContainer);
        resumeCursor();
        FetchComplete();

        // The sound pool is only created when sound is enabled, and playBtnEffectOnlyResSound
        // checks the same flag before using it.
        if (transkeyViewData.soundEnabled) {
            loadSound(mContext);
        }
    }

    /**
     * Dispatches a key press by keyCode. -9 is ignored entirely; every other code first plays the
     * sound and vibrates. Codes -8, -6, -5, -10, -1, -2 and -3 are control keys, and everything
     * else, including space (-4), goes to handleCharacter. Branches for -5 and -10 return early;
     * the others fall through to FetchComplete and the auto-close check.
     */
    @Override
    public void onKey(KeyButtonView keyButtonView) {

        if (keyButtonView.keyCode != -9) {
            playBtnEffectOnlyResSound();
            vibrate();

            int keyCode = keyButtonView.keyCode;

            // After the last block is removed the extended listener receives 1 and the length
            // listener gets the new length, so callers can mirror the count.
            if (keyCode == -8) {
                handleBackspace();
                if (listenerEx != null) {
                    listenerEx.input(1);
                }

                if (listenerLength != null) {
                    listenerLength.onLengthChanged(transkeyViewData.inputLength);
                }

            } else if (keyCode == -6) {
                // Shift only changes keypads of types 5 to 8; on other keypads handleShift does
                // nothing.
                handleShift();

            } else if(keyCode == -5) {
                // With autoCloseOnFull this key clears the whole input, cancels the toast and
                // pending mask task, re-adds the cursor and reports 2 to the extended listener.
                // Without it, the key finishes the input, showing the minimum-length message
                // instead when minLength is set and not reached.
                if (transkeyViewData.autoCloseOnFull) {
                    if (m_lastInputView != null) {
                        m_lastInputView.setImageDrawable(null);
                    }
                    imageKeyContainer.removeAllViews();
                    transkeyViewData.encryptedInput = null;
                    transkeyViewData.inputLength = 0;
                    transkeyViewData.inputChars = "";
                    if (m_toast != null) m_toast.cancel();
                    handler.removeCallbacks(threadTask);
                    resumeCursor();
                    FetchComplete();
                    if (listenerEx != null) {
                        listenerEx.input(2);
                    }
                    if (listenerLength != null) {
                        listenerLength.onLengthChanged(transkeyViewData.inputLength);
                    }
                    return;
                } else {
                    if (transkeyViewData.minLength > 0 && transkeyViewData.inputLength < transkeyViewData.minLength) {
                        showMinMessageDialog();
                    } else {
                        handleClose(null);
                    }
                    Logger2.logInfo("", LicenseChecker.decodeString(""));
                    return;
                }
            } else if (keyCode == -10) {
                // Cancel reports through handleCancel and returns before the trailing
                // FetchComplete.
                handleCancel(null);
                return;

            } else if (keyCode == -1) {
                // Without alternate keypads the current type is simply shown again, which
                // re-arranges its keys. With alternates, the lower or upper keypad of one pair (5,
                // 6) jumps to the lower keypad of the other pair (7, 8) and back.
                if (transkeyViewData.useAlternateKeypad == false) {
                    showKeypad(curKeyPad.keyPadType);
                } else {
                    switch (curKeyPad.keyPadType) {
                        case 5:
                        case 6:
                            showKeypad(7);
                            break;

                        case 7:
                        case 8:
                            showKeypad(5);
                            break;
                    }
                }
            } else if (keyCode == -2) {
                // When keypad switching is disabled this key saves the current type and shows
                // keypad 9, and does nothing while 9 is already shown. When switching is enabled
                // it only opens a dialog that closes on its button, titled by popupTitleMsg if set
                // and otherwise by dialogTitle or a default text.
                if (transkeyViewData.keypadSwitchEnabled == false) {
                    Logger2.logInfo("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(transkeyViewData.keypadSwitchEnabled).toString());
                    if (curKeyPad.keyPadType != 9) {
                        transkeyViewData.savedKeypadType = curKeyPad.keyPadType;
                        showKeypad(9);
                    }
                } else {
                    String buttonString = LicenseChecker.decodeString("");
                    if (transkeyViewData.buttonStyle == 0) {
                        buttonString = LicenseChecker.decodeString("");
                    } else if (transkeyViewData.buttonStyle == 2) {
                        buttonString = DebugHasher.decodeString("");
                    }
                    String titleShow = DebugHasher.decodeString("");
                    if (transkeyViewData.dialogTitle != null && transkeyViewData.dialogTitle.length() > 0) {
                        titleShow = transkeyViewData.dialogTitle;
                    }

                    if (popupTitleMsg != null && popupTitleMsg.length() > 0) {
                        TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                        errorDialog.setTitle(popupTitleMsg);
                        errorDialog.setMessage(titleShow);

                        errorDialog.setPositiveButton(buttonString,
                                (dialog, which) -> dialog.dismiss());
                        errorDialog.show();
                    } else {
                        TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                        errorDialog.setTitle(titleShow);

                        errorDialog.setPositiveButton(buttonString,
                                (dialog, which) -> dialog.dismiss());
                        errorDialog.show();

                    }
                }
            } else if (keyCode == -3) {
                // Returns from keypad 9 to the saved type; a saved type of 0 is first replaced by
                // 5, so the lower keypad of the first pair is the default target.
                if (transkeyViewData.keypadSwitchEnabled == false) {
                    if (transkeyViewData.savedKeypadType == 0) {
                        transkeyViewData.savedKeypadType = 5;
                    }
                    showKeypad(transkeyViewData.savedKeypadType);
                }
            } else {
                // With ignoreSpaceKey the space code -4 is dropped before any block is stored, and
                // the listeners are not notified.
                if (transkeyViewData.ignoreSpaceKey && keyCode == -4) {
                    return;
                }
                handleCharacter(keyButtonView);
                if (listenerEx != null) {
                    listenerEx.input(0);
                }

                if (listenerLength != null) {
                    listenerLength.onLengthChanged(transkeyViewData.inputLength);
                }
            }

            // Every branch that did not return ends here: FetchComplete refreshes the hint, clear
            // button and space key. Then, with autoCloseOnFull, reaching exactly maxLength
            // finishes the input as if done had been pressed.
            Logger2.logInfo("", LicenseChecker.decodeString(""));
            FetchComplete();
            if (transkeyViewData.autoCloseOnFull) {
                if (transkeyViewData.maxLength == transkeyViewData.inputLength) {
                    if (transkeyViewData.minLength > 0 && transkeyViewData.inputLength < transkeyViewData.minLength) {
                        showMinMessageDialog();
                    } else {
                        handleClose(null);
                    }

                    Logger2.logInfo("", DebugHasher.decodeString(""));
                }
            }
        }
    }

    /**
     * Toggles between lower and upper keypads (5 and 6, 7 and 8). From an upper keypad, without
     * shiftToggleEnabled, shift goes back to lower. With it, shift flips the fixed upper mode,
     * updates key 33's description and image, and shows the matching keypad. The mode is kept both
     * in m_isUpperFixMode and in the shared data so it survives a rebuild.
     */
    private void handleShift() {
        Logger2.logInfo("", LicenseChecker.decodeString(""));
        switch (curKeyPad.keyPadType) {
            case 5:
                showKeypad(6);
                break;
            case 6:
                // Index 33 is the shift key position in these keypads' key arrays; its content
                // description and image are updated so the key reflects the current mode.
                if (!transkeyViewData.shiftToggleEnabled) {
                    curKeyPad.keys[33].setContentDescription(DebugHasher.decodeString(""));
                    showKeypad(5);
                } else {
                    // Entering fixed mode keeps the upper keypad on screen; handleCharacter
                    // returns to lower after a character only while m_isUpperFixMode is false.
                    if (!m_isUpperFixMode) {
                        m_isUpperFixMode = true;
                        transkeyViewData.upperFixMode = true;
                        String keyname = DebugHasher.decodeString("");
                        curKeyPad.keys[33].setContentDescription(LicenseChecker.decodeString(""));
                        Logger2.logInfo("", DebugHasher.decodeString(""));
                        String customkey = new StringBuilder().insert(0, keyname).append(LicenseChecker.decodeString("")).toString();
                        curKeyPad.setKeyImage(curKeyPad.keys[33], keyname, customkey);
                        showKeypad(6);
                    } else {
                        m_isUpperFixMode = false;
                        transkeyViewData.upperFixMode = false;
                        String keyname = DebugHasher.decodeString("");
                        curKeyPad.keys[33].setContentDescription(LicenseChecker.decodeString(""));
                        Logger2.logInfo("", DebugHasher.decodeString(""));
                        String customkey = new StringBuilder().insert(0, keyname).append(LicenseChecker.decodeString("")).toString();
                        curKeyPad.setKeyImage(curKeyPad.keys[33], keyname, customkey);
                        showKeypad(5);
                    }
                }
                break;
            case 7:
                showKeypad(8);
                break;
            case 8:
                if (!transkeyViewData.shiftToggleEnabled) {
                    curKeyPad.keys[33].setContentDescription(LicenseChecker.decodeString(""));
                    showKeypad(7);
                } else {
                    if (!m_isUpperFixMode) {
                        m_isUpperFixMode = true;
                        transkeyViewData.upperFixMode = true;
                        String keyname = LicenseChecker.decodeString("");
                        curKeyPad.keys[33].setContentDescription(DebugHasher.decodeString(""));

                        Logger2.logInfo("", LicenseChecker.decodeString(""));
                        String customkey = new StringBuilder().insert(0, keyname).append(DebugHasher.decodeString("")).toString();
                        curKeyPad.setKeyImage(curKeyPad.keys[33], keyname, customkey);
                        showKeypad(8);
                    } else {
                        m_isUpperFixMode = false;
                        transkeyViewData.upperFixMode = false;
                        String keyname = LicenseChecker.decodeString("");
                        curKeyPad.keys[33].setContentDescription(DebugHasher.decodeString(""));
                        Logger2.logInfo("", LicenseChecker.decodeString(""));
                        String customkey = new StringBuilder().insert(0, keyname).append(DebugHasher.decodeString("")).toString();
                        curKeyPad.setKeyImage(curKeyPad.keys[33], keyname, customkey);
                        showKeypad(7);
                    }
                }
                break;
        }
    }

    /**
     * FrameLayout that holds exactly the keypad on screen; showKeypad removes all its children
     * before adding the next keypad.
     */
    private FrameLayout keypadContainer;

    /**
     * Shows keypad types 5 to 9. Each type is created on first use with a listener pointing back
     * here, and later calls re-arrange the cached keypad's keys instead of building a new one.
     * currentKeypadType is written before the type is checked, and any other type returns without
     * changing curKeyPad. Only type 5 stores its keypad buffer in keypadBuffers[0].
     */
    private void showKeypad(int keypadType) {
        Logger2.logInfo("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(keypadType).toString());

        getPopupRes();
        int keypadStyle = transkeyViewData.keypadStyle;
        this.transkeyViewData.currentKeypadType = keypadType;
        if(keypadType == 5) {
            KeypadBase normalLowerKeypad = normalKeypad[0];
            if (normalLowerKeypad == null) {
                normalKeypad[0] = TransKeyUtils.getKeypadView(keypadStyle , mContext , transkeyViewData , false , null);
                normalKeypad[0].setKeypadActionListener(this);
                // 생성된 Keypad 를 Input UI와 관련하여 생성된 keypad buffer를 보관하도록 한다.
                transkeyViewData.keypadBuffers[0] = normalKeypad[0].keypadBuffer;
            } else {
                normalLowerKeypad.reArrangeKey();
            }
            keypadContainer.removeAllViews();
            keypadContainer.addView(normalKeypad[0]);
        } else if (keypadType == 6) {
            KeypadBase normalUpperKeypad = normalKeypad[1];
            if (normalUpperKeypad == null) {
                normalKeypad[1] = TransKeyUtils.getKeypadView(keypadStyle , mContext , transkeyViewData , false , null);
                normalKeypad[1].setKeypadActionListener(this);
            } else {
                normalUpperKeypad.reArrangeKey();
            }
            keypadContainer.removeAllViews();
            keypadContainer.addView(normalKeypad[1]);
        } else if (keypadType == 7) {
            KeypadBase securekeypad = normalKeypad[2];
            if (securekeypad == null) {
                normalKeypad[2] = TransKeyUtils.getKeypadView(keypadStyle , mContext , transkeyViewData , false , null);
                normalKeypad[2].setKeypadActionListener(this);
            } else {
                securekeypad.reArrangeKey();
            }
            keypadContainer.removeAllViews();
            keypadContainer.addView(normalKeypad[2]);
        } else if (keypadType == 8) {
            KeypadBase secureCupsKeypad = normalKeypad[3];
            if (secureCupsKeypad == null) {
                normalKeypad[3] = TransKeyUtils.getKeypadView(keypadStyle , mContext , transkeyViewData , false , null);
                normalKeypad[3].setKeypadActionListener(this);
            } else {
                secureCupsKeypad.reArrangeKey();
            }
            keypadContainer.removeAllViews();
            keypadContainer.addView(normalKeypad[3]);
        } else if (keypadType == 9) {
            KeypadBase autoKeypad = normalKeypad[4];
            if (autoKeypad == null) {
                normalKeypad[4] = TransKeyUtils.getKeypadView(keypadStyle , mContext , transkeyViewData , false , null);
                normalKeypad[4].setKeypadActionListener(this);
            } else {
                autoKeypad.reArrangeKey();
            }
            keypadContainer.removeAllViews();
            keypadContainer.addView(normalKeypad[4]);
        } else {
            return;
        }

        // 화면 전환 처리를 합니다.
        if(curKeyPad != null) curKeyPad.setVisibility(View.INVISIBLE);
        // curKeyPad always points at the cached instance for the shown type, so index keypadType -
        // 5 must match the slot filled above.
        curKeyPad = normalKeypad[keypadType - 5];
        curKeyPad.setVisibility(View.VISIBLE);

        // Landscape shrinking and portrait horizontal scaling depend on the orientation at the
        // time of the call, so they are applied again each time a keypad is shown.
        if(transkeyViewData.scaleKeypadInLandscape == true && mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            landKeypadScale = 0.7f;
            setKeypadScale();
        }
        // In portrait only the X scale changes, and the extra view, when scaleExtraView is set, is
        // given the same X scale and lined up with the keypad's X position.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            curKeyPad.setScaleX( transkeyViewData.portraitScale);
            if (transkeyViewData.scaleExtraView == true) {
                Resources resources = getResources();
                int resourceId = resources.getIdentifier(LicenseChecker.decodeString(""), DebugHasher.decodeString(""), mContext.getPackageName());
                View extraView = (View) findViewById(resourceId);
                extraView.setScaleX(transkeyViewData.portraitScale);
                extraView.setX(curKeyPad.getX());
            }
        }

        // lastKeypadType is what the constructor copies from currentKeypadType when a view is
        // rebuilt, so it must follow every successful switch.
        transkeyViewData.lastKeypadType = curKeyPad.keyPadType;
        FetchComplete();
    }

    /**
     * Scales the current keypad on both axes by landKeypadScale and, only when its Y is still 0,
     * moves it down by half the height lost so it sits centered in its old space. For example, a
     * measured height of 600 at scale 0.7 gives yPos 180 and a Y of 90. The extra view is then
     * placed at yPos plus half its own lost height: with height 100 that is 180 + 15 = 195.
     */
    private void setKeypadScale() {
        curKeyPad.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float curKeyHeight = curKeyPad.getMeasuredHeight();
        curKeyPad.setScaleX(landKeypadScale);
        curKeyPad.setScaleY(landKeypadScale);
        // The Y check keeps the shift from being added twice when a keypad that was already moved
        // is shown again.
        if(curKeyPad.getY() == 0) {
            float yPos = curKeyHeight * (1 - landKeypadScale);
            curKeyPad.setY(curKeyPad.getY() + yPos / 2);
            if (transkeyViewData.scaleExtraView == true) {
                Resources resources = getResources();
                int resourceId = resources.getIdentifier(LicenseChecker.decodeString(""), DebugHasher.decodeString(""), mContext.getPackageName());
                View extraView = (View) findViewById(resourceId);
                extraView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                float extraViewHeight = extraView.getMeasuredHeight();
                float scale = landKeypadScale;
                extraView.setScaleX(scale);
                extraView.setScaleY(scale);
                extraView.setY(yPos + extraViewHeight * (1 - scale) / 2);
                extraView.setX(curKeyPad.getX());
            }
        }
    }

    /**
     * Removes the last cell of the input row and the last encrypted block. Image types re-add the
     * cursor through resumeCursor; other types add it directly when cursors are enabled. Every
     * block is 16 bytes: with 3 characters the 48-byte array is cut to its first 32 bytes and the
     * length becomes 2. The filler string loses its last character so its length keeps matching
     * inputLength.
     */
    private void handleBackspace() {
        switch (transkeyViewData.inputType) {
            case 0:
            case 2:
            case 3:
            case 4:
                // The pending mask task is cancelled first so it cannot run against the row after
                // its last cell is removed.
                handler.removeCallbacks(threadTask);
                if(transkeyViewData.useCursorView) removeCursorView(imageKeyContainer);
                int count = imageKeyContainer.getChildCount();
                if (count > 0) {
                    imageKeyContainer.removeViewAt(count - 1);
                    resumeCursor();
                    setScroll();
                } else if (count == 0) {
                    resumeCursor();
                }
                break;
            default:
                handler.removeCallbacks(threadTask);
                if(transkeyViewData.useCursorView) removeCursorView(imageKeyContainer);
                count = imageKeyContainer.getChildCount();
                if (count > 0) {
                    imageKeyContainer.removeViewAt(count - 1);
                    if(transkeyViewData.useCursorView) addCursorView(imageKeyContainer);
                    setScroll();
                } else if (count == 0) {
                    resumeCursor();
                }
                break;
        }

        // Nothing is changed in the stored input when the filler string is already empty, so a
        // backspace on empty input only redraws the cursor.
        if (transkeyViewData.inputChars.length() > 0) {
            try {
                // A single remaining character clears the array to null rather than allocating a
                // zero-length copy; setIntentData and handleCharacter both check length before
                // reading it.
                if (transkeyViewData.inputLength > 1) {
                    byte[] temp = new byte[(transkeyViewData.inputLength - 1) * 16];
                    System.arraycopy(transkeyViewData.encryptedInput, 0, temp, 0, (transkeyViewData.inputLength - 1) * 16);
                    transkeyViewData.encryptedInput = temp;
                    transkeyViewData.inputLength--;
                } else {
                    transkeyViewData.encryptedInput = null;
                    transkeyViewData.inputLength = 0;
                }
            } catch (Exception e) {
                handleClose(e.getMessage());
                Logger2.logInfo(DebugHasher.decodeString(""), e.getStackTrace().toString());

                return;
            }
            transkeyViewData.inputChars = transkeyViewData.inputChars.substring(0, transkeyViewData.inputChars.length() - 1);
        }

        if (m_lastInputView != null) {
            m_lastInputView.setImageDrawable(null);
        }
    }

    public void setTransKeyListener(ITransKeyActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a random character from 33 to 125 ('!' to '}') as filler: nextInt(93) gives 0 to 92
     * and 33 is added. If the named SecureRandom algorithm is unavailable it returns char 0
     * instead; either way the filler string grows by one, which is what its length tracking needs.
     */
    private char createDummy() {
        int randomNumber = -1;
        SecureRandom rand;
        try {
            rand = SecureRandom.getInstance(LicenseChecker.decodeString(""));
            randomNumber = rand.nextInt(93);
        } catch (NoSuchAlgorithmException e) {
            Logger2.logInfo(DebugHasher.decodeString(""), e.getStackTrace().toString());
            return (char) 0;
        }

        return ((char) (randomNumber + 33));
    }

    /**
     * Scrolls the input row fully to the right so the newest cell and the cursor stay visible
     * after a change.
     */
    final void setScroll() {
        keyscrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * On API 29 (Android 10) and later, installs an inset listener that pads the keypad
     * container's bottom by the system bottom inset and the main view's top by the status bar
     * height, then consumes the insets. requestApplyInsets makes the first pass happen without
     * waiting for a later layout change. Older versions get no listener, so insetBottom stays 0.
     */
    private void setInset(){
        Logger2.logInfo("", LicenseChecker.decodeString(""));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            keypadContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                Logger2.logInfo("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(insetBottom).toString());
                insetBottom = insets.getSystemWindowInsetBottom();
                v.setPadding(0, 0, 0, insetBottom);
                transKeyMainView.setPadding(0, statusBarHeight, 0, 0);
                return insets.consumeSystemWindowInsets();
            });
            keypadContainer.requestApplyInsets();
        }

    }

    /**
     * True once the inset listener has seen a non-zero bottom inset; TouchZoomDown then subtracts
     * the status bar height from popup positions once more.
     */
    private boolean isEdgeToEdgeMode() {
        return insetBottom > 0;
    }

    public void setTransKeyListenerLength(ITransKeyLengthListener listener) {this.listenerLength = listener;}

    /**
     * Rebuilds a view from saved state; the Serializable must be a TransKeyViewData or the cast
     * throws ClassCastException. The constructor then reopens the last keypad and redraws the
     * stored input.
     */
    public static TransKeyView copyFromData(Context context, TransKeyCipher transkeyCipher, Serializable serializable) {
        return new TransKeyView(context, transkeyCipher, (TransKeyViewData) serializable);
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {this.listenerEx = listener;}

    /**
     * Redraws the input row from stored encrypted blocks, one cell per stored character. Input
     * types 2 and 3 mask every character, type 4 masks all but the last, and other image types
     * decrypt each 16-byte block to find its label image. The last label name is kept in
     * lastImageStr and shown in the last-input view when one exists.
     */
    private void DisplayImage() {
        byte[] temp = new byte[16];

        if (transkeyViewData.inputLength > 0) {
            Drawable lastImage;
            String imageStr = null;

            // Decryption happens only for cells that will show a real label, so masked cells never
            // need their block read.
            for (int i = 0; i < transkeyViewData.inputLength; ++i) {
                if (transkeyViewData.inputType == 2 || transkeyViewData.inputType == 3) {
                    int resId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, DebugHasher.decodeString(""), getContext().getPackageName());
                    lastImage = resources.getDrawable(resId);
                } else if (transkeyViewData.inputType == 4 && i != transkeyViewData.inputLength - 1) {
                    int resId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, LicenseChecker.decodeString(""), getContext().getPackageName());
                    lastImage = resources.getDrawable(resId);
                } else {
                    // Block i sits at byte offset i * 16. Byte 0 holds keypad type + 1 and byte 1
                    // holds key code + 1, as written by handleCharacter, so subtracting 1 recovers
                    // both: a stored 6 and 11 means keypad type 5, key 10.
                    System.arraycopy(transkeyViewData.encryptedInput, i * 16, temp, 0, 16);
                    byte[] output = transkeyCipher.decryptData(temp, 16);
                    int bValue = output[0];
                    int pValue = output[1];
                    bValue -= 1;
                    pValue -= 1;
                    int code;

                    // The keypad type picks which key table in TransKeyActivity maps the key index
                    // to an encoded character; types other than 4 to 9 give code 0, and DEC_WORD
                    // then turns the code into the character used below.
                    switch (bValue) {
                        case 4:
                            code = TransKeyActivity.keyTable4[pValue];
                            break;
                        case 5:
                            code = TransKeyActivity.keyTable5[pValue];
                            break;
                        case 6:
                            code = TransKeyActivity.keyTable6[pValue];
                            break;
                        case 7:
                            code = TransKeyActivity.keyTable7[pValue];
                            break;
                        case 8:
                            code = TransKeyActivity.keyTable8[pValue];
                            break;
                        case 9:
                            code = TransKeyActivity.keyTable9[pValue];
                            break;
                        default:
                            code = 0;
                            break;
                    }

                    // The decoded character decides the image name: a lowercase letter uses the
                    // first prefix plus its offset from 'a' ('c' gives 2), an uppercase letter the
                    // second prefix plus its offset from 'A', a digit the third prefix plus the
                    // key index.
                    code = CipherBase.DEC_WORD(code);
                    char voiceChar = (char) code;

                    if (Character.isLowerCase(voiceChar)) {
                        int c = (int) voiceChar;
                        c -= 97;
                        imageStr = new StringBuilder().insert(0, KEY_PRE_STRING_INPUT[0]).append(c).toString();
                    } else if (Character.isUpperCase(voiceChar)) {
                        int c = (int) voiceChar;
                        c -= 65;
                        imageStr = new StringBuilder().insert(0, KEY_PRE_STRING_INPUT[1]).append(c).toString();
                    } else if (Character.isDigit(voiceChar)) {
                        imageStr = new StringBuilder().insert(0, KEY_PRE_STRING_INPUT[2]).append(pValue).toString();
                    } else if (Character.isWhitespace(voiceChar)) {
                        imageStr = DebugHasher.decodeString("");
                    } else if (pValue >= 10 && pValue < 21) {
                        imageStr = new StringBuilder().insert(0, KEY_PRE_STRING_INPUT[2]).append(pValue).toString();
                    } else {
                        // For other symbols an index of 21 or more is re-based as output[1] - 12,
                        // which is the key index minus 11: index 25 becomes 14. Lower indices keep
                        // their value with the fourth prefix, and indices 10 to 20 reuse the third
                        // prefix.
                        if (pValue >= 21) {
                            pValue = output[1] - 12;
                        }
                        imageStr = new StringBuilder().insert(0, KEY_PRE_STRING_INPUT[3]).append(pValue).toString();
                    }

                    lastImage = resources.getDrawable(resources.getIdentifier(imageStr, LicenseChecker.decodeString(""), mContext.getPackageName()));
                }

                lastImageStr = imageStr;
                ImageKeyView iv = new ImageKeyView(this, getContext());
                // Scaling removes scalePercent from the image and applies the keypad's scale rate:
                // an intrinsic width of 40 with scalePercent 25 and rate 1.2 gives 40 * 75 / 100 *
                // 1.2 = 36 pixels. With scalePercent 0 the image keeps its own size.
                if (transkeyViewData.scalePercent > 0) {
                    int width = (int) (lastImage.getIntrinsicWidth() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                    int height = (int) (lastImage.getIntrinsicHeight() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                    LayoutParams params = new LayoutParams(width, height);
                    iv.setLayoutParams(params);
                }
                iv.setImageDrawable(lastImage);
                imageKeyContainer.addView(iv); // add image

                // The last-input view shows the image named by the custom prefix followed by the
                // label name, so setCustomNaviImagePrefix must be called before input for a
                // different image set to apply.
                if(m_lastInputView != null) {
                    int resId = resources.getIdentifier(new StringBuilder().insert(0, m_CustomNaviLastInputImage_Prefix).append(imageStr).toString(), DebugHasher.decodeString(""), mContext.getPackageName());
                    if (imageStr != null) {
                        lastImage = resources.getDrawable(resId);
                        m_lastInputView.setImageDrawable(lastImage);
                    }
                }
            }

            resumeCursor();
        }
    }

    /**
     * Adds a cursor at the end of the row. A custom cursor uses the common cursor drawable,
     * wrapping its content on the first call only. The default cursor is 2 pixels wide and is
     * followed by an invisible password image that still takes layout space. removeCursorView
     * depends on that order: it removes the cursor and the view right after it.
     */
    private void addCursorView(LinearLayout imageKeyContainer2) {
        CursorView cv = new CursorView(mContext);
        ImageView asteriskCursor = new ImageView(mContext);
        // bFirstCursor is true only until the first cursor is added, so later custom cursors keep
        // whatever layout params earlier code or the scaling below gave them.
        if (bFirstCursor && m_useCustomCursor) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            cv.setLayoutParams(params);
        } else if (!m_useCustomCursor) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    2, LayoutParams.MATCH_PARENT);
            cv.setLayoutParams(params);
        }

        // The scaled custom cursor is capped at 75% of the edit text height: a scaled height of
        // 120 in an 80-pixel field gives a factor of 0.5 and a 60-pixel cursor. An edit text
        // height of 0, before layout, skips the cap.
        if (m_useCustomCursor) {
            cv.useCommonCursorImage = true;
            int resId = mContext.getResources().getIdentifier(COMMON_INPUT_CURSOR, LicenseChecker.decodeString(""), mContext.getPackageName());
            Drawable labelImage = mContext.getResources().getDrawable(resId);

            cv.setBackgroundDrawable(labelImage);
            if (transkeyViewData.scalePercent > 0) {
                int width = (int) (labelImage.getIntrinsicWidth() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                int height = (int) (labelImage.getIntrinsicHeight() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                float nScaleEditHeight = editText.getHeight();
                float nScaledKeyHeight = height;
                if (nScaledKeyHeight > nScaleEditHeight && nScaleEditHeight != 0) {
                    float scaleValue = (float) (nScaleEditHeight * 0.75 / height);
                    width *= scaleValue;
                    height *= scaleValue;
                }

                LayoutParams params = new LayoutParams(width, height);
                cv.setLayoutParams(params);
            }
        } else {
            // The default cursor gets its height from the password image, capped the same way as
            // the custom cursor, and its width stays fixed at 2 pixels.
            cv.useCommonCursorImage = false;
            int resId = mContext.getResources().getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, DebugHasher.decodeString(""), mContext.getPackageName());
            Drawable labelImage = mContext.getResources().getDrawable(resId);

            asteriskCursor.setImageDrawable(labelImage);
            if (transkeyViewData.scalePercent > 0) {
                int height = (int) (labelImage.getIntrinsicHeight() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                float nScaleEditHeight = editText.getHeight();
                float nScaledKeyHeight = height;
                if (nScaledKeyHeight > nScaleEditHeight && nScaleEditHeight != 0) {
                    float scaleValue = (float) (nScaleEditHeight * 0.75 / height);
                    height *= scaleValue;
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, height);
                cv.setLayoutParams(params);
                asteriskCursor.setLayoutParams(params);
            }

            // The placeholder is never shown; it only occupies space in the row.
            asteriskCursor.setVisibility(View.INVISIBLE);
        }

        imageKeyContainer2.addView(cv);
        // Only the default cursor adds the placeholder, which is why cursor removal also removes
        // the view after the cursor.
        if (m_useCustomCursor == false) {
            imageKeyContainer2.addView(asteriskCursor);
        }

        // Cleared after the first cursor so later cursors skip the first-call layout in the custom
        // branch.
        bFirstCursor = false;
    }

    /**
     * Masks the last cell for input types 2 and 4 once the row holds more cells than
     * asteriskCharCount. The cursor is removed first so the last child is a character cell. Type 2
     * removes that cell and appends an asterisk image; type 4 puts the asterisk back at the same
     * index. Every type, including the ones that are not masked, ends by hiding any key popup.
     */
    final void ReplaceLastCharToAsterisk() {

        if ((transkeyViewData.inputType == 2)
                || (transkeyViewData.inputType == 4)) {

            // cursor 때문에 가시적으로 액션 처리하기 편하게 cursor를 먼저 삭제한다.
            if(transkeyViewData.useCursorView) removeCursorView(imageKeyContainer);

            // The count is taken after the cursor is gone, so it counts character cells only and
            // the cursor is never the cell that gets replaced.
            int count = imageKeyContainer.getChildCount();
            // Cells up to asteriskCharCount are left as they are; for example, with a value of 0
            // any non-empty row has its last cell masked.
            if (count > transkeyViewData.asteriskCharCount) {
                if (transkeyViewData.inputType == 4) {
                    if (count >= 1)
                        imageKeyContainer.removeViewAt(count - 1);
                } else
                    imageKeyContainer.removeViewAt(count - 1);

                /* 기존 텍스트 뷰로 되어 있던 것을 아스테리크로 그리는 이미지 뷰로 대체 */
                int resId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, DebugHasher.decodeString(""), getContext().getPackageName());
                Drawable customImage = resources.getDrawable(resId);
                AsteriskImageView iv = new AsteriskImageView(this, getContext());
                Logger2.logInfo("", new StringBuilder().insert(0, LicenseChecker.decodeString("")).append(transkeyViewData.scalePercent).toString());
                if (transkeyViewData.scalePercent > 0) {
                    int width = (int) (customImage.getIntrinsicWidth() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                    int height = (int) (customImage.getIntrinsicHeight() * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate());
                    LayoutParams params = new LayoutParams(width, height);
                    iv.setLayoutParams(params);
                }
                iv.setImageDrawable(customImage);

                // Type 4 inserts at count - 1, which is the slot just emptied, so the asterisk
                // takes the place of the cell it replaces.
                if (transkeyViewData.inputType == 4) {
                    if (count >= 1)
                        imageKeyContainer.addView(iv, count - 1);
                } else
                    imageKeyContainer.addView(iv);
                resumeCursor();
            }
        }

        // Called on every path so the key popup disappears as soon as masking runs, even for input
        // types that are never masked.
        TouchZoomUp();
        Logger2.logInfo("", DebugHasher.decodeString(""));
    }

    /**
     * Redraws text input as one empty InputTextView per filler character, so the row length
     * matches the stored length without exposing characters. Each cell gets 2 scaled pixels of
     * margin on both sides and the last-input view gets a fixed drawable.
     */
    private void displayText() {
        if (transkeyViewData.inputChars.length() > 0) {
            for (int i = 0; i < transkeyViewData.inputChars.length(); ++i) {
                InputTextView tv = new InputTextView(this, getContext());
                tv.setText("");
                tv.setTextColor(Color.BLACK);

                float ScaleTextSize = inputTextSize;
                if (transkeyViewData.scalePercent > 0) {
                    // The scaled size also multiplies by 0.75: a size of 40 with scalePercent 20
                    // and rate 1 gives 40 * 0.8 * 0.75 = 24.
                    ScaleTextSize = (float) (inputTextSize * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate() * 0.75);
                    tv.setTextSize(ScaleTextSize);
                } else {
                    tv.setTextSize(ScaleTextSize);
                }

                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.rightMargin = (int) (2 * m_iScale);
                params.leftMargin = (int) (2 * m_iScale);
                tv.setLayoutParams(params);
                imageKeyContainer.addView(tv); // add text
                // The drawable is looked up by name in this package and placed in the last-input
                // view for every cell.
                int resId = mContext.getResources().getIdentifier("", LicenseChecker.decodeString(""), mContext.getPackageName());
                Drawable labelImage = mContext.getResources().getDrawable(resId);

                if(m_lastInputView != null) {
                    m_lastInputView.setImageDrawable(labelImage);
                }
            }

            resumeCursor();
        }
    }

    /**
     * A non-empty prefix gets a fixed separator appended before it is stored; null or empty resets
     * it to "", so last-input images fall back to the plain label names.
     */
    public void setCustomNaviImagePrefix(String prefix) {
        if (prefix != null && (prefix.length() != 0)) {
            m_CustomNaviLastInputImage_Prefix = new StringBuilder().insert(0, prefix).append(LicenseChecker.decodeString("")).toString();
        } else {
            m_CustomNaviLastInputImage_Prefix = "";
        }
    }

    /**
     * True until addCursorView has run once; only the custom cursor branch reads it.
     */
    private boolean bFirstCursor = true;

    /**
     * Adds a cursor only when cursors are enabled. Callers remove any existing cursor first, since
     * this method does not check for one.
     */
    public void resumeCursor() {
        if (transkeyViewData.useCursorView) {
            addCursorView(imageKeyContainer);
        }
    }

    /**
     * Alternate spelling kept as a public entry point; it only forwards to
     * setCustomNaviImagePrefix.
     */
    public void setCustumNaviImagePrefix(String prefix) {
        setCustomNaviImagePrefix(prefix);
    }

    /**
     * Shows the label image of the pressed key at the end of the row. The previous cell is masked
     * first so only the newest character is ever revealed. Type 3 shows the password image once
     * the row reaches passwordDisplayLimit children. Masking of the new cell then happens either
     * right away or after the hide delay.
     */
    private void addImage(KeyButtonView keyButtonView) {
        // Runs before the new cell is added, so it masks the character typed before this one
        // rather than the new one.
        ReplaceLastCharToAsterisk();

        String lastImage = null;
        int keyval = keyButtonView.keyCode;
        lastImage = ITranskeyCommon.getKeyLabel(curKeyPad.keyPadType, keyval);
        int resId = resources.getIdentifier(lastImage, LicenseChecker.decodeString(""), getContext().getPackageName());
        Drawable labelImage = resources.getDrawable(resId);

        // The count includes the cursor pair if present, since the cursor is removed only
        // afterwards.
        if (transkeyViewData.inputType == 3) {
            if (imageKeyContainer != null) {
                if (imageKeyContainer.getChildCount() >= transkeyViewData.passwordDisplayLimit) {
                    int pwResId = resources
                            .getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD,
                           DebugHasher.decodeString(""), getContext().getPackageName());
                    labelImage = resources.getDrawable(pwResId);
                }
            }
        }

        // cursor 때문에 위치가 변경되므로 미리 삭제하고 재할용 하도록 한다.
        if(transkeyViewData.useCursorView) removeCursorView(imageKeyContainer);
        // The cursor is removed right before the new cell is added, so the new cell lands after
        // the old ones and resumeCursor puts the cursor back at the end.
        InputImageView iv = new InputImageView(this, getContext());
        if (transkeyViewData.scalePercent > 0) {
            int width = (int) (labelImage.getIntrinsicWidth() * (100 - transkeyViewData.scalePercent) / (float)100 *curKeyPad.getScaleRate());
            int height = (int) (labelImage.getIntrinsicHeight() * (100 - transkeyViewData.scalePercent) / (float)100 *curKeyPad.getScaleRate());
            LayoutParams params = new LayoutParams(width, height);
            iv.setLayoutParams(params);
        }

        iv.setImageDrawable(labelImage);
        imageKeyContainer.addView(iv);

        lastImageStr = lastImage;
        if(m_lastInputView!=null) {
            int resId2 = resources.getIdentifier(new StringBuilder().insert(0, m_CustomNaviLastInputImage_Prefix).append(lastImage).toString(), LicenseChecker.decodeString(""), getContext().getPackageName());
            if (resId2 != 0) {
                labelImage = resources.getDrawable(resId2);
            } else {
                labelImage = null;
            }
            if (labelImage != null) {
                m_lastInputView.setImageDrawable(labelImage);
            }
        }

        // With maskImmediately the new cell is replaced at once; otherwise the mask task is
        // rescheduled. Type 4 schedules none and leaves the last character visible until the next
        // key masks it.
        if (transkeyViewData.maskImmediately) {
            ReplaceLastCharToAsterisk();
        } else {
            /* asterisk to show */
            handler.removeCallbacks(threadTask);
            if(transkeyViewData.inputType != 4)
                handler.postDelayed(threadTask, m_hideTimerDelay * 1000);
        }
        resumeCursor();
    }


    /**
     * Appends one empty text cell for text input types, then re-adds the cursor, hides the popup
     * and reschedules the mask task unless maskImmediately is set or the type is 4. It uses the
     * same text size scaling and margins as displayText.
     */
    private void addText() {
        Logger2.logInfo("", DebugHasher.decodeString(""));
        // cursor 때문에 위치가 변경되므로 미리 삭제하고 재할용 하도록 한다.
        if(transkeyViewData.useCursorView) removeCursorView(imageKeyContainer);
        AppendTextView tv = new AppendTextView(this, getContext());
        tv.setText("");
        tv.setTextColor(Color.BLACK);
        float ScaleTextSize = inputTextSize;
        if (transkeyViewData.scalePercent > 0) {
            ScaleTextSize = (float) (inputTextSize * (100 - transkeyViewData.scalePercent) / (float)100 * curKeyPad.getScaleRate() * 0.75);
            tv.setTextSize(ScaleTextSize);
        } else {
            tv.setTextSize(ScaleTextSize);
        }

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (2 * m_iScale);
        params.leftMargin = (int) (2 * m_iScale);
        tv.setLayoutParams(params);
        imageKeyContainer.addView(tv); // add text
        int resId = mContext.getResources().getIdentifier("", LicenseChecker.decodeString(""), mContext.getPackageName());
        Drawable labelImage = mContext.getResources().getDrawable(resId);

        if(m_lastInputView!=null) {
            m_lastInputView.setImageDrawable(labelImage);
        }

        resumeCursor();
        TouchZoomUp();
        /* asterisk to show */
        if(transkeyViewData.maskImmediately == false) {
            // Any earlier pending task is removed first, so only one mask task is pending, timed
            // from the latest key.
            handler.removeCallbacks(threadTask);
            if(transkeyViewData.inputType != 4)
                handler.postDelayed(threadTask, m_hideTimerDelay * 1000);
        }
    }

    /**
     * Stores a character only for key codes 0 and up or the space code -4. A full input
     * (inputLength at or above maxLength) stops here, showing a message only when maxMessage is
     * non-empty. After storage the filler string grows and the row is updated. Whether or not a
     * character was stored, a non-fixed upper keypad then drops back to lower.
     */
    private void handleCharacter(KeyButtonView keyButtonView) {
        Logger2.logInfo("", DebugHasher.decodeString(""));
        int keyval = keyButtonView.keyCode;

        /*
         *  가변 글자수 처리
         *  1. 현재 글자수가 입력 가능한 최대 글자수에 도달했는지 확인한다.
         *  2. 도달한 경우에는 설정된 메시지가 있을 때만 메시지를 보여주고, 입력 처리를 하지 않는다.
         *  3. 도달하지 않은 경우에는 입력 처리를 계속한다.
         * */
        if (keyval >= 0 || keyval == -4) {
            // The check comes before encryption, so a full input never grows the block array.
            if (transkeyViewData.maxLength <= transkeyViewData.inputLength) {
                if (transkeyViewData.maxMessage != null && transkeyViewData.maxMessage.length() != 0) {
                    // 입력 값을 더 이상 입력할 수 없으므로, 메시지만 보여준다.
                    showMaxMessage();
                    TouchZoomUp();
                    return;
                } else {
                    return;
                }
            }

            // Block layout: byte 0 is keypad type + 1 and byte 1 is key code + 1, so neither is 0,
            // which setIntentData's padding blocks use. For example, key 10 on keypad 5 stores 6
            // and 11.
            byte[] temp = new byte[16];
            temp[0] = (byte) (curKeyPad.keyPadType + 1);
            temp[1] = (byte) (keyval + 1);
            // Random bytes fill positions 2 to 15 so blocks for the same key differ; without this
            // option they stay zero.
            if (m_SameKeyEncryptEnable) {
                RandomSource randomsource;
                randomsource = RandomSource.getInstance();
                byte[] sr = new byte[14];
                randomsource.nextBytes(sr);
                System.arraycopy(sr, 0, temp, 2, 14);
            }
            // Space overwrites the header with 6 and 37 whatever keypad it came from, so
            // DisplayImage decodes it as keypad type 5 with key index 36.
            if (keyButtonView.keyCode == -4) {
                /* padding by # */
                temp[0] = 6;
                temp[1] = 37;
            }
            // The new 16-byte ciphertext is appended after the existing ones, so block i always
            // sits at offset i * 16 and inputLength counts blocks.
            try {
                byte[] encrypted = transkeyCipher.encryptData(temp, 16);
                if (transkeyViewData.inputLength > 0) {
                    byte[] buf = new byte[(transkeyViewData.inputLength + 1) * 16];
                    System.arraycopy(transkeyViewData.encryptedInput, 0, buf, 0, transkeyViewData.encryptedInput.length);
                    System.arraycopy(encrypted, 0, buf, transkeyViewData.encryptedInput.length, encrypted.length);
                    transkeyViewData.encryptedInput = buf;
                } else
                    transkeyViewData.encryptedInput = encrypted;
                transkeyViewData.inputLength++;
            } catch (Exception e) {
                // If encryption throws, input is finished through handleClose with the error
                // message and the length is not increased.
                handleClose(e.getMessage());
                Logger2.logInfo(LicenseChecker.decodeString(""), e.getStackTrace().toString());

                return;
            }

            Logger2.logInfo("", DebugHasher.decodeString(""));
            if (keyButtonView.keyCode != -4)
                playBtnEffectOnlyInternalSound(keyButtonView);
            // The filler character only keeps the filler string's length equal to inputLength; its
            // value is never decoded.
            transkeyViewData.inputChars += createDummy(); // make to return Size for max Input.

            /* 이미지를 보여줄지 글자를 보여줄지 처리한다.*/
            switch (transkeyViewData.inputType) {
                case 0:
                case 2:
                case 3:
                case 4:
                    addImage(keyButtonView);
                    break;
                default:
                    addText();
                    break;
            }
        }

        // One-shot shift: with toggle support on and the fixed mode off, an upper keypad returns
        // to its lower one after the key.
        if (transkeyViewData.shiftToggleEnabled) {
            if (m_isUpperFixMode == false) {
                if (curKeyPad.keyPadType == 6) {
                    showKeypad(5);
                } else if (curKeyPad.keyPadType == 8) {
                    showKeypad(7);
                }
            }
        }
    }

    /*
     * 이미 cursorview가 화면에 추가된 상태인지 판단하기 위해 추가된 로직
     * */
    private boolean existCursorView(LinearLayout imageKeyContainer2) {
        // Reports whether any child of the row is a CursorView; it only reads the row and does not
        // change it.
        if(imageKeyContainer2 != null) {
            int count = imageKeyContainer2.getChildCount();
            for ( int i = 0 ; i < count ; i++) {
                if(imageKeyContainer2.getChildAt(i) instanceof CursorView) return true;
            }
        }
        return false;
    }

    /*
     * 처음 발견된 cursor view와 그 다음 view를 삭제한다.
     * */
    private boolean removeCursorView(LinearLayout imageKeyContainer) {
        // Removes the first CursorView and the child right after it, then stops, returning true;
        // it returns false when the row has no cursor. getChildAt returns null past the end, so a
        // cursor in the last position is removed alone.
        int count = imageKeyContainer.getChildCount();
        for ( int i = 0; i < count ; i++) {
            View child1 = imageKeyContainer.getChildAt(i);
            View child2 = imageKeyContainer.getChildAt(i+1);
            if(child1 instanceof CursorView ) {
                imageKeyContainer.removeView(child1);
                if(child2!=null) imageKeyContainer.removeView(child2);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Button taps do nothing at all while no action listener is set, including the clear
        // button.
        if (listener != null) {
            // Clearing resets the row, the blocks, the length and the filler string, cancels the
            // toast and mask task, and re-adds the cursor. The extended listener gets -1 and the
            // length listener gets 0.
            if (m_btnClearAll != null && v.getId() == m_btnClearAll.getId()) {
                /* clear input field */
                if (m_lastInputView != null) {
                    m_lastInputView.setImageDrawable(null);
                }
                imageKeyContainer.removeAllViews();
                transkeyViewData.encryptedInput = null;
                transkeyViewData.inputLength = 0;
                transkeyViewData.inputChars = "";
                if(m_toast!=null) m_toast.cancel();
                handler.removeCallbacks(threadTask);
                resumeCursor();
                FetchComplete();

                if (listenerEx != null) {
                    listenerEx.input(-1);
                }

                if (listenerLength != null) {
                    listenerLength.onLengthChanged(0);
                }
            } else if (v.getId() == m_buttonDone.getId()) {
                // Done is blocked with the minimum-length message while minLength is set and not
                // reached; then no Intent is built.
                if (transkeyViewData.minLength > 0 && transkeyViewData.inputLength < transkeyViewData.minLength) {
                    showMinMessageDialog();
                    return;
                }
                /* done */
                if (m_lastInputView != null) {
                    m_lastInputView.setImageDrawable(null);
                }

                // Done and cancel both clear the last-input image and build the full result
                // through setIntentData, so a cancel still carries whatever was entered.
                Intent intent = new Intent();
                setIntentData(intent);
                listener.done(intent);
            } else if (v.getId() == m_buttonCancel.getId()) {
                if (m_lastInputView != null) {
                    m_lastInputView.setImageDrawable(null);
                }
                // Cancel builds its Intent the same way but passes it to listener.cancel.
                Intent intent = new Intent();
                setIntentData(intent);
                listener.cancel(intent);
            }

        }
    }

    /**
     * Fills the result Intent. With input it adds the hex ciphertext and a keyed hash over it,
     * optional public-key wraps, then the data padded with dummy blocks to maxLength and
     * re-hashed, a masked string, the secure key, the length and prefixed forms. Without input it
     * adds empty values, a 0 length and the secure key. Any visible toast is cancelled first.
     */
    public void setIntentData(Intent intent) {
        if(m_toast!=null) m_toast.cancel();
        if (transkeyViewData.inputChars.length() > 0) {
            // x starts as the hex of only the real blocks; the padding loop below extends it, so
            // extras added before that loop carry the unpadded data.
            String x = CipherBase.asHexString(transkeyViewData.encryptedInput);
            intent.putExtra("", x);

            byte[] keySet = transkeyCipher.getSecureKey();
            // The hash runs over the lowercase hex, keyed with the cipher's secure key, and the
            // hex of the result is placed in front of the data as dig + x.
            byte digest[] = DebugHasher.hash(x.toLowerCase(), keySet, 16);
            String dig = CipherBase.asHexString(digest);
            intent.putExtra("", dig + x);

            // The RSA wrap is added only for a non-empty public key. RsaHelper.mode is a static
            // field, so the padding type set here is shared with every other user of RsaHelper.
            if (rsaPubKey != null && rsaPubKey.equals("") == false) {
                RsaHelper.mode = rsaPaddingType;
                String encrypted = RsaHelper.encryptAndWrap(
                        rsaPubKey, dig + x, keySet);
                intent.putExtra("", encrypted);
                intent.putExtra("", new StringBuilder().insert(0, LicenseChecker.decodeString(""))
                        .append(
                                transkeyCipher.getEncHexTimestamp()).append(
                                encrypted).toString());
            }
            // The ECC wrap covers the same unpadded dig + x and uses the same secure key.
            if (eccPubKey != null && eccPubKey.equals("") == false) {
                String eccEncrypted = RsaEncryptor.encryptRsa(eccPubKey,
                        dig + x, keySet);
                intent.putExtra("", eccEncrypted);
            }

            /* add padding block */
            if ((transkeyViewData.inputLength > 0)
                    && (transkeyViewData.inputLength < transkeyViewData.maxLength)) {
                // Padding runs only for 0 < inputLength < maxLength: with maxLength 8 and 5
                // characters, 3 dummy blocks are appended. Dummy blocks have 0 in both header
                // bytes, which real blocks never hold since both are stored as value + 1.
                int padding = transkeyViewData.maxLength - transkeyViewData.inputLength;
                for (int i = 0; i < padding; i++) {
                    byte[] padBlock = new byte[16];
                    padBlock[0] = 0;
                    padBlock[1] = 0x0;
                    // Dummy blocks get random tail bytes under the same option as real blocks;
                    // otherwise the tail stays zero.
                    if (m_SameKeyEncryptEnable) {
                        RandomSource randomsource;
                        randomsource = RandomSource.getInstance();
                        byte[] sr = new byte[14];
                        randomsource.nextBytes(sr);
                        System.arraycopy(sr, 0, padBlock, 2, 14);
                    } else {
                        byte[] sr = new byte[14];
                        System.arraycopy(sr, 0, padBlock, 2, 14);
                    }

                    x += Utils.byteArrayToHex(transkeyCipher
                            .encryptData(padBlock, 16));
                }
            }

            // The hash is recomputed over the padded hex, so this dig + x pair covers the padded
            // data while the earlier pair covers only the real blocks.
            digest = DebugHasher.hash(x.toLowerCase(), keySet, 16);
            dig = CipherBase.asHexString(digest);
            intent.putExtra("", dig + x);
            // The masked string gets one fixed piece per filler character, so its length follows
            // the entered length and not maxLength.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < transkeyViewData.inputChars.length(); i++) {
                sb.append(DebugHasher.decodeString(""));
            }
            intent.putExtra("", (sb.length()!=0)?sb.toString():"");
            intent.putExtra("", transkeyCipher.getSecureKey());

            intent.putExtra("", transkeyViewData.inputLength);
            // This string joins a prefix, the hex secure key and the hex of only the real blocks,
            // without padding.
            String temp = new StringBuilder().insert(0, LicenseChecker.decodeString("")).append(
                    CipherBase.asHexString(transkeyCipher.getSecureKey())).append(
                    CipherBase.asHexString(transkeyViewData.encryptedInput)).toString();
            intent.putExtra("", temp);

            // The timestamped form puts the cipher's encrypted hex timestamp in front of the
            // key-and-data string.
            intent.putExtra("", new StringBuilder().insert(0, DebugHasher.decodeString("")).append(transkeyCipher.getEncHexTimestamp()).append(temp).toString());

            // With uniqueIdMode 1 the device hash is added both alone and with a keyed hash of its
            // lowercase form in front.
            if (transkeyViewData.uniqueIdMode == 1) {
                String uniqueData = getUniqueID();
                String uniqueDig = CipherBase.asHexString(DebugHasher.hash(uniqueData.toLowerCase(), keySet, 16));
                String signedUniqueData = new StringBuilder().insert(0, uniqueDig).append(uniqueData).toString();
                intent.putExtra("", uniqueData);
                intent.putExtra("", signedUniqueData);
            }
        } else {
            // The empty branch still adds the secure key and, in unique-ID mode, the signed device
            // hash.
            intent.putExtra("", "");
            intent.putExtra("", transkeyCipher.getSecureKey());
            intent.putExtra("", "");
            intent.putExtra("", 0);
            intent.putExtra("", "");
            intent.putExtra("", "");
            intent.putExtra("", "");

            if (transkeyViewData.uniqueIdMode == 1) {
                byte[] hmac = transkeyCipher.getSecureKey();
                String uniqueData = getUniqueID();
                String uniqueDig = CipherBase.asHexString(DebugHasher.hash(uniqueData.toLowerCase(), hmac, 16));
                String signedUniqueData = new StringBuilder().insert(0, uniqueDig).append(uniqueData).toString();
                intent.putExtra("", uniqueData);
                intent.putExtra("", signedUniqueData);
            }
        }
    }

    /* finishes input as done (true), checking the minimum length first, or cancel (false). */
    public void finishTransKey(boolean isDone) {
        // Finishes input from outside the keypad: done obeys the same minimum-length rule as the
        // done button, and cancel always goes through. FetchComplete runs afterwards in both
        // cases.
        if (isDone) {
            if (transkeyViewData.minLength > 0
                    && transkeyViewData.inputLength < transkeyViewData.minLength) {
                showMinMessageDialog();
            } else {
                handleClose(null);
            }
        } else {
            handleCancel(null);
        }
        FetchComplete();
    }

    /**
     * Reports completion through listener.done; a non-empty error adds two extras before the
     * normal data. Without a listener nothing is built or sent.
     */
    private void handleClose(String err) {
        if (listener != null) {
            Intent intent = new Intent();
            if (err != null && err.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", err);
            }

            setIntentData(intent);
            listener.done(intent);
        }
    }

    /**
     * Same as handleClose but reports through listener.cancel.
     */
    private void handleCancel(String err) {
        if (listener != null) {
            Intent intent = new Intent();
            if (err != null && err.length() > 0) {
                intent.putExtra("", 0);
                intent.putExtra("", err);
            }

            setIntentData(intent);
            listener.cancel(intent);
        }
    }


    /**
     * Label name of the most recent key with a non-negative code; TouchZoomDown only refreshes it
     * for such keys and uses it for the balloon label.
     */
    String lastKeyName ;

    /**
     * Draws the key popup over the pressed key in keypadBalloon. The key's screen position is made
     * relative to the balloon layout, or to the keypad view, and corrected for system insets.
     * Keypad type 4 gets a single popup the size of the key; other keypads get a wider, taller
     * balloon plus a label button inside it. The resid argument is not read.
     */
    public void TouchZoomDown(int resid, KeyButtonView keyButtonView) {
        if (keyButtonView.keyCode >= 0) {
            int keyCode = keyButtonView.keyCode;
            lastKeyName = ITranskeyCommon.getKeyLabel(curKeyPad.keyPadType, keyCode);
        }

        int[] button_position = new int[2];
        keyButtonView.getLocationOnScreen(button_position);

        int[] keypad_position = new int[2];
        // With the balloon layout the vertical origin is the status bar height instead of the
        // keypad's top, which the posTop line below relies on.
        if (transkeyViewData.useBalloonLayout == true) {
            keypadBalloon.getLocationOnScreen(keypad_position);
        } else {
            curKeyPad.keyPadView.getLocationOnScreen(keypad_position);

        }
        Point inset_origin = ScreenUtil.getSystemInsetsOrigin(TransKeyUtils.unwrapActivity(mContext));

        // The inset origin is subtracted so positions come out in the same frame as the balloon
        // layout's margins.
        int posLeft = button_position[0] - keypad_position[0] - inset_origin.x;
        int posTop = button_position[1] - ( transkeyViewData.useBalloonLayout ? statusBarHeight : keypad_position[1] ) - inset_origin.y;

        int width = (int) (keyButtonView.getWidth() * curKeyPad.getScaleX());
        int height = (int) (keyButtonView.getHeight() * curKeyPad.getScaleY());

        // In edge-to-edge mode the status bar height is subtracted once more, since content then
        // also draws under the status bar.
        if(isEdgeToEdgeMode()) posTop -= statusBarHeight;

        // Key size is multiplied by the keypad's current scale so the popup matches a keypad
        // shrunk by setKeypadScale or the portrait scale.
        if (curKeyPad.keyPadType == 4) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, height);
            param.setMargins(posLeft, posTop, 0, 0);

            View iv = new View(mContext);
            iv.setBackground(m_dNumberPopup);

            keypadBalloon.addView(iv, param);
        } else {
            // The balloon is 1.625 times the key width: a 100-pixel key gives amount_width 62 and
            // width_fix 162. Height is 2 times the key in portrait and 3.3 times in landscape or
            // wide layouts, so a 120-pixel key gives 240 in portrait.
            int amount_width = (int) (width * 0.625);
            int width_fix = width + amount_width;
            int height_fix = (int) (height
                    * (((mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) || (curKeyPad.isWideLayout())) ? 3.3
                    : 2));
            // The balloon top sits 70% of its height above the key: with height_fix 240 it starts
            // 168 pixels above posTop.
            int balloonTop_fix = (int) (posTop - (((double) height_fix) * 0.7));

            int labelLeft = posLeft;

            int labelWidth;
            int labelHeight;
            double labelTopRatio;
            Drawable label;

            int labelTop;

            // Column 0 keeps the balloon's left edge on the key, column 10 shifts it left by the
            // whole extra width, and middle keys center it by shifting half: 31 pixels for a
            // 62-pixel extra.
            switch (keyButtonView.column) {
                case 0:
                    label = m_dLeftQuertyPopup;
                    break;
                case 10:
                    label = m_dRightQuertyPopup;
                    labelLeft -= amount_width;
                    break;
                default:
                    label = m_dMidQuertyPopup;
                    labelLeft = posLeft - (amount_width / 2);
                    break;
            }

            RelativeLayout.LayoutParams param_area = new RelativeLayout.LayoutParams(width_fix,
                    height_fix);

            param_area.setMargins(labelLeft, balloonTop_fix, 0, 0);

            View iv_area = new View(mContext);

            iv_area.setBackground(label);

            keypadBalloon.addView(iv_area, param_area);

            // In portrait the label takes 70% by 30% of the balloon with a top ratio of 0.2; in
            // landscape or wide layouts it takes 40% by 25% with a ratio of 0.4, and edge columns
            // are nudged a quarter of the extra width inward.
            if (mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && !curKeyPad.isWideLayout()) {
                labelWidth = (int) ((double) width_fix * 0.7);
                labelHeight = (int) ((double) height_fix * 0.3);
                labelTopRatio = 0.2;
            } else {
                labelTopRatio = 0.4;
                labelWidth = (int) ((double) width_fix * 0.4);
                labelHeight = (int) ((double) height_fix * 0.25);
                switch (keyButtonView.column) {
                    case 0:
                        labelLeft -= amount_width/4;
                        break;
                    case 10:
                        labelLeft += amount_width/4;
                        break;
                }
            }

            // The label is centered horizontally and placed a share of the vertical margin below
            // the balloon top: width 162 with label 113 gives a left offset of 24, and height 240
            // with label 72 gives margin 84, so the top is balloonTop_fix + 16.
            int label_margin_w = (width_fix - labelWidth) / 2;
            int label_margin_h = (height_fix - labelHeight) / 2;

            labelLeft += label_margin_w;
            labelTop = balloonTop_fix + (int) (label_margin_h * labelTopRatio);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(labelWidth,
                    labelHeight);
            param.setMargins(labelLeft, labelTop, 0, 0);

            Button label_area = new Button(mContext);

            int labelImageRes = mContext.getResources().getIdentifier(
                    lastKeyName, LicenseChecker.decodeString(""), mContext.getPackageName());

            Drawable labelImage = mContext.getResources().getDrawable(
                    labelImageRes);
            label_area.setBackground(labelImage);

            keypadBalloon.addView(label_area, param);
        }
    }

    /*
     * show max length message.
     * */
    private void showMaxMessage() {

        // With showMaxToast a single Toast is reused, with its text replaced, and shown slightly
        // above center. The default text starts from minLength and is replaced by a non-empty
        // maxMessage. Otherwise a dialog is shown whose button label depends on buttonStyle 0, 2
        // or any other.
        if (transkeyViewData.showMaxToast) {
            String maxmsg = transkeyViewData.minLength + DebugHasher.decodeString("");
            if (transkeyViewData.maxMessage != null && transkeyViewData.maxMessage.length() > 0) {
                maxmsg = transkeyViewData.maxMessage;
            }

            if(m_toast!=null) {
                m_toast.setText(maxmsg);
            } else {
                m_toast = Toast.makeText(mContext, maxmsg, Toast.LENGTH_LONG);
            }

            // The offset is a tenth of the key height, negated: a 150-pixel key moves the toast up
            // by 15 pixels.
            int offset = 0;
            offset -= (curKeyPad.layout.keyHeight / 10);
            m_toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offset );
            m_toast.show();
        } else {
            // In the dialog path any non-null maxMessage replaces the default text, even an empty
            // one.
            String maxmsg = transkeyViewData.minLength + LicenseChecker.decodeString("");
            if (transkeyViewData.maxMessage != null) {
                maxmsg = transkeyViewData.maxMessage;
            }
            String ButtonString = DebugHasher.decodeString("");
            if (transkeyViewData.buttonStyle == 0) {
                ButtonString = DebugHasher.decodeString("");
            } else if (transkeyViewData.buttonStyle == 2) {
                ButtonString = LicenseChecker.decodeString("");
            }

            if (popupTitleMsg != null && popupTitleMsg.length() > 0) {
                TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                errorDialog.setTitle(popupTitleMsg);
                errorDialog.setMessage(maxmsg);

                errorDialog.setPositiveButton(ButtonString, new DismissDialogListener(this));
                errorDialog.show();
            } else {
                TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                errorDialog.setTitle(maxmsg);

                errorDialog.setPositiveButton(ButtonString, new CloseDialogListener(this));
                errorDialog.show();

            }
        }
    }

    /**
     * Returns the left edge of the window's visible frame when the identifier lookup finds a
     * resource, else 0. kWindow must have been set through setWindow before this runs.
     */
    private int getLeftSoftBarSize() {

        Rect rect = new Rect();

        kWindow.getDecorView().getWindowVisibleDisplayFrame(rect);

        Resources resources = mContext.getResources();

        //Calc status bar left offset
        int resourceId = resources.getIdentifier(
                LicenseChecker.decodeString(""), DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""));

        Logger2.logInfo("",
                new StringBuilder().insert(0, DebugHasher.decodeString(""))
                        .append(resources.getDimensionPixelSize(resourceId))
                        .append(LicenseChecker.decodeString("")).append(
                                rect.left).toString());

        if (resourceId > 0)
            return rect.left;
        else
            return 0;

    }

    @Override
    public void onDrawPopup(KeyButtonView keyButtonView) {
        // Reads the status bar height from kWindow, so setWindow must have been called before the
        // first popup is requested.
        getStatusBarHeight();
        Logger2.logInfo("",
                new StringBuilder().insert(0, DebugHasher.decodeString(""))
                        .append(m_iStatusBarHeight).toString());

        TouchZoomUp();
        if (keyButtonView != null) {
            // The previous popup is hidden first; a new one is drawn only while the input is not
            // yet full.
            if (transkeyViewData.maxLength > transkeyViewData.inputLength) {
                int keyCode = keyButtonView.keyCode;
                String lastImage = ITranskeyCommon.getKeyLabel(curKeyPad.keyPadType, keyCode);

                int resid = resources.getIdentifier(lastImage, LicenseChecker.decodeString(""), getContext().getPackageName());
                TouchZoomDown(resid, keyButtonView);
            }
        }
    }

    /*
     *
     * show min length message.
     *
     * */
    private void showMinMessageDialog() {
        // Minimum-length message: a reused Toast when showMinToast is set, otherwise a dialog that
        // closes on its button. A non-empty minToastMessage replaces the default text, which
        // starts from minLength, in both paths.
        if (transkeyViewData.showMinToast) {
            String minmsg = transkeyViewData.minLength + LicenseChecker.decodeString("");
            if (transkeyViewData.minToastMessage != null && transkeyViewData.minToastMessage.length() > 0) {
                minmsg = transkeyViewData.minToastMessage;
            }

            if(m_toast!=null) {
                m_toast.setText(minmsg);
            } else {
                m_toast = Toast.makeText(mContext, minmsg, Toast.LENGTH_LONG);
            }

            int offset = 0;
            offset -= (curKeyPad.layout.keyHeight / 10);
            m_toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offset );
            m_toast.show();
        } else {
            // The dialog is titled by popupTitleMsg with the text as message when a title is set;
            // otherwise the text itself is the title.
            String minmsg = transkeyViewData.minLength + DebugHasher.decodeString("");
            if (transkeyViewData.minToastMessage != null && transkeyViewData.minToastMessage.length() > 0) {
                minmsg = transkeyViewData.minToastMessage;
            }
            String ButtonString = LicenseChecker.decodeString("");
            if (transkeyViewData.buttonStyle == 0) {
                ButtonString = LicenseChecker.decodeString("");
            } else if (transkeyViewData.buttonStyle == 2) {
                ButtonString = DebugHasher.decodeString("");
            }

            if (popupTitleMsg != null && popupTitleMsg.length() > 0) {
                TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                errorDialog.setTitle(popupTitleMsg);
                errorDialog.setMessage(minmsg);

                errorDialog.setPositiveButton(ButtonString,
                        (dialog, which) -> dialog.dismiss());
                errorDialog.show();
            } else {
                TransKeyAlertDialog errorDialog = new TransKeyAlertDialog(mContext);
                errorDialog.setTitle(minmsg);

                errorDialog.setPositiveButton(ButtonString,
                        (dialog, which) -> dialog.dismiss());
                errorDialog.show();
            }
        }
    }

    /**
     * Refreshes state that depends on the input length. Empty input shows the hint and hides the
     * clear button; any input clears the hint and shows the button. Space key clickability is then
     * updated, except when the input is at or above maxLength, where the method returns first.
     */
    public void FetchComplete() {

        if (transkeyViewData.inputLength == 0) {

            /* text hint is only shown when input length is zero. */
            if (editText != null) {
                Utils.setTextSizeFromString(editText, transkeyViewData.textSizeString);
                editText.setHintTextColor(Color.GRAY);
                editText.setHint(transkeyViewData.hintText);
            }

            if (m_btnClearAll != null && m_useClearButton)
                m_btnClearAll.setVisibility(View.INVISIBLE);

        } else {
            if (editText != null) {
                /*text hint is cleared while  input*/
                editText.setHint("");
            }

            if (m_btnClearAll != null && m_useClearButton)
                m_btnClearAll.setVisibility(View.VISIBLE);
        }

        // The early return leaves the space key in whatever state it had before.
        if (transkeyViewData.maxLength <= transkeyViewData.inputLength) {
            return;
        }
        setSpaceKeyClickable();
    }

    /**
     * Hides every child of the balloon layout without removing it, so views added by earlier
     * presses stay in the layout, hidden.
     */
    public void TouchZoomUp() {
        if (keypadBalloon != null) {
            int count = keypadBalloon.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = keypadBalloon.getChildAt(i);
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads popup drawables for wide layouts and re-binds keypadBalloon with its background
     * cleared. keypadStyle 0 to 2 picks the number popup resource, and the left, middle and right
     * balloon drawables follow. The middle one falls back to a second name when the first lookup
     * returns 0.
     */
    private void getPopupRes_land() {
        String pkgName = mContext.getPackageName();

        int reWorker = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);

        RelativeLayout layout = (RelativeLayout) findViewById(reWorker);
        keypadBalloon = layout;
        if (keypadBalloon != null)
            keypadBalloon.setBackground(null);
        int popupRes;
        switch (transkeyViewData.keypadStyle) {
            case 0:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;
            case 1:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;
            case 2:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;

            // For other styles the balloon layout's identifier is passed on as the drawable id.
            default:
                popupRes = reWorker;
                break;
        }
        m_dNumberPopup = resources.getDrawable(popupRes);

        // The number popup is stretched vertically only outside landscape and only for a non-zero
        // resizeFactor.
        if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && transkeyViewData.resizeFactor != 0.0f) {
            m_dNumberPopup = resize(m_dNumberPopup);
        }

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        m_dLeftQuertyPopup = resources.getDrawable(popupRes);

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        if (popupRes == 0) {
            popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                    LicenseChecker.decodeString(""), pkgName);
        }
        m_dMidQuertyPopup = resources.getDrawable(popupRes);

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        m_dRightQuertyPopup = resources.getDrawable(popupRes);
    }

    /**
     * Restores the last-input image after a rebuild: a non-null name is stored in lastImageStr and
     * the image named by the custom prefix plus that name is shown when the last-input view
     * exists.
     */
    public void reloadLastInput(String lastImageStr) {
        if(lastImageStr != null) {
            this.lastImageStr = lastImageStr;  // 마지막 입력된 글자 이미지 이름을 저장한다.
            int resId = resources.getIdentifier(new StringBuilder().insert(0, m_CustomNaviLastInputImage_Prefix).append(this.lastImageStr).toString(), DebugHasher.decodeString(""), mContext.getPackageName());
            if (this.lastImageStr != null && m_lastInputView != null) {
                Drawable labelImage = resources.getDrawable(resId);
                m_lastInputView.setImageDrawable(labelImage);
            }
        }
    }

    /**
     * Plays the loaded key sound only when sound is enabled, the ringer is in normal mode and a
     * sound was loaded (soundid non-zero): full volume on both channels, no loop, normal rate.
     */
    public void playBtnEffectOnlyResSound() {
        if (transkeyViewData.soundEnabled == true) {
            AudioManager am = (AudioManager) mContext.getSystemService(LicenseChecker.decodeString(""));
            if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                Logger2.logInfo("", DebugHasher.decodeString(""));

                if (soundid != 0)
                    sound_pool.play(soundid, 1, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Same loading as getPopupRes_land, for the standard layout; showKeypad calls it on every
     * switch so the popups and keypadBalloon stay bound to the current layout.
     */
    private void getPopupRes() {
        String pkgName = mContext.getPackageName();

        int reWorker = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);

        RelativeLayout layout = (RelativeLayout) findViewById(reWorker);
        keypadBalloon = layout;
        if (keypadBalloon != null)
            keypadBalloon.setBackground(null);
        int popupRes;
        switch (transkeyViewData.keypadStyle) {
            case 0:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;
            case 1:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;
            case 2:
                popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                        LicenseChecker.decodeString(""), pkgName);
                break;
            default:
                popupRes = reWorker;
                break;
        }
        m_dNumberPopup = resources.getDrawable(popupRes);

        if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && transkeyViewData.resizeFactor != 0.0f) {
            m_dNumberPopup = resize(m_dNumberPopup);
        }

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        m_dLeftQuertyPopup = resources.getDrawable(popupRes);

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        if (popupRes == 0) {
            popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                    LicenseChecker.decodeString(""), pkgName);
        }
        m_dMidQuertyPopup = resources.getDrawable(popupRes);

        popupRes = resources.getIdentifier(DebugHasher.decodeString(""),
                LicenseChecker.decodeString(""), pkgName);
        m_dRightQuertyPopup = resources.getDrawable(popupRes);

    }

    /* getter for input length. */
    public int getInputLength() {
        return transkeyViewData.inputLength;
    }

    /**
     * Makes the space key unclickable when the input is exactly full on any keypad other than type
     * 4, and clickable in every other case; it does nothing while either the keypad or the data is
     * null.
     */
    private void setSpaceKeyClickable() {

        if (this.curKeyPad != null && this.transkeyViewData != null) {

            if (this.curKeyPad.keyPadType != 4 && transkeyViewData.maxLength == transkeyViewData.inputLength) {
                View v = this.curKeyPad.getSpaceKey();
                if (v != null) {
                    v.setClickable(false);
                }
            } else {
                View v = this.curKeyPad.getSpaceKey();
                if (v != null) {
                    v.setClickable(true);
                }
            }
        }

    }

    /**
     * Scales a bitmap drawable's height by resizeFactor and keeps its width: a 200-pixel-high
     * image with factor 0.8 becomes 160 pixels. The cast throws ClassCastException for drawables
     * that are not BitmapDrawable.
     */
    private Drawable resize(Drawable image) {
        Bitmap d = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(d, d.getWidth(), Math.round(d.getHeight() * transkeyViewData.resizeFactor), false);
        return new BitmapDrawable(getResources(), bitmapOrig);
    }

    /**
     * Window used to read the visible display frame; getStatusBarHeight and getLeftSoftBarSize
     * dereference it, so it must be set before popups are drawn.
     */
    public void setWindow(Window window) {
        this.kWindow = window;
    }

    /**
     * Reads the theme resource id by calling a Context method through reflection; any failure is
     * printed and gives 0, which matches none of the fullscreen themes init checks.
     */
    private int getThemeId() {
        int themeId = 0;
        try {
            Class<?> wrapper = Context.class;
            Method method = wrapper.getMethod(LicenseChecker.decodeString(""));
            method.setAccessible(true);
            themeId = (Integer) method.invoke(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return themeId;
    }

    /**
     * Creates a SoundPool with up to 5 streams on the music stream and loads the key sound when
     * its resource exists; a missing resource leaves soundid 0, which playBtnEffectOnlyResSound
     * treats as no sound.
     */
    private void loadSound(Context context) {
        sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int resId = resources.getIdentifier(DebugHasher.decodeString(""), LicenseChecker.decodeString(""), context.getPackageName());
        if (resId != 0) {
            soundid = sound_pool.load(context, resId, 1);
        }
    }

    /**
     * Sets the notice text when the TextView looked up by name exists; otherwise the call has no
     * effect.
     */
    public void setNoticeMessage(String text) {
        String pkgName = mContext.getPackageName();

        int iconId = resources.getIdentifier(LicenseChecker.decodeString(""),
                DebugHasher.decodeString(""), pkgName);

        TextView notice = (TextView) findViewById(iconId);
        if (notice != null) {
            notice.setText(text);

        }
    }

    /**
     * Keeps only the night-mode bits of the configuration, so UI_MODE_NIGHT_NO and
     * UI_MODE_NIGHT_YES compare as different while other uiMode bits are ignored. init uses this
     * to discard stored input after a night-mode change.
     */
    public static int getUIMode(Context c) {
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Vibrates with the configured duration and intensity only when vibration is enabled.
     */
    private void vibrate() {
        if(transkeyViewData.vibrateEnabled == true) {
            Utils.vibrate(mContext, transkeyViewData.vibrateDuration, transkeyViewData.vibrateIntensity);
        }
    }

    /**
     * Stores the top of the window's visible frame as m_iStatusBarHeight; this needs kWindow set
     * through setWindow.
     */
    public void getStatusBarHeight() {

        Rect rect = new Rect();

        kWindow.getDecorView().getWindowVisibleDisplayFrame(rect);

        m_iStatusBarHeight = rect.top;

    }

    /**
     * Delegates to ITranskeyCommon.getDeviceHash; setIntentData signs this value with the secure
     * key in unique-ID mode.
     */
    public String getUniqueID() {
        return ITranskeyCommon.getDeviceHash(mContext);
    }

    /**
     * Only logs, and only when sound is disabled; it plays nothing.
     */
    private void playBtnEffectOnlyInternalSound(KeyButtonView keyButtonView) {
        if (!transkeyViewData.soundEnabled) {
            Logger2.logInfo("", DebugHasher.decodeString(""));
        }
    }

    /**
     * Sets text on the same looked-up TextView in the same way as setNoticeMessage, with no effect
     * when it is not found.
     */
    public void setInfoMessage(String text) {
        String pkgName = mContext.getPackageName();

        int iconId = resources.getIdentifier(LicenseChecker.decodeString(""),
                DebugHasher.decodeString(""), pkgName);

        TextView notice = (TextView) findViewById(iconId);
        if (notice != null) {
            notice.setText(text);

        }
    }
}
