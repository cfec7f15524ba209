/*
 * A vertical LinearLayout keypad that builds itself: one row for each ten character keys of its
 * keyPadType's key table, then a row of function keys, each key passing clicks to one
 * IKeypadActionListener. Subclasses supply the resource ids and the no-argument
 * createKeyboardLayout; builtType records which type is built, and the getters call ensureKeys,
 * which rebuilds through that subclass method when keyPadType has changed. layoutInfo, rootView,
 * keyPadView, layout, keyboardArea and keypadBody start as aliases of this view or its keyLayout.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A keypad view: rows of {@link KeyButtonView}s laid out from the key table of its keypad type
 * (see {@link TransKeyActivity}) and a row of function keys; a press goes to its listener.
 */
public abstract class KeypadBase extends LinearLayout {

    /**
     * Function codes are negative so they never clash with character keys, whose codes are table
     * indices from 0.
     */
    public static final int KEY_SHIFT = -1, KEY_HELP = -2, KEY_BACK = -3, KEY_SPACE = -4, KEY_DONE = -5,
            KEY_MODE = -6, KEY_BACKSPACE = -8, KEY_CANCEL = -10;
    /**
     * A table of 26 keys gives character rows of 10, 10 and 6, then the function row.
     */
    private static final int KEYS_A_ROW = 10;

    /** Set by a licence check that a keypad view runs itself; 2 is a valid licence. */
    public static int licenseStatus;
    public static int validationState;

    /**
     * Starts at 4, the type that gets no Shift, Sym or Space keys.
     */
    public int keyPadType = 4;
    public RelativeLayout popupLayer;
    public final KeyLayout keyLayout = new KeyLayout();
    public final KeyLayout layoutInfo = keyLayout;
    public final View rootView = this;
    public final View keyPadView = this;
    public final KeypadBase layout = this;
    /** The typing buffer the keypad was made with (TransKeyView keeps it between keypads). */
    public StringBuffer keypadBuffer;
    public View keyboardArea;
    public View keypadBody;

    protected final String tag = getClass().getSimpleName();
    protected final Resources resources;
    protected final String packageName;
    protected final TransKeyViewData viewData;
    protected final StringBuffer typingBuffer;
    protected String keypadEncoding = "";
    protected int defaultLayout;
    protected int idLayout;
    protected int idButton;
    protected int idLabel;
    protected int idShadow;

    private IKeypadActionListener listener;
    private final List<KeyButtonView> keyList = new ArrayList<>();
    /** The character keys, by index in the keypad's table. */
    public KeyButtonView[] keys = new KeyButtonView[0];
    public int keyHeight;
    private KeyButtonView spaceKey;
    private KeyButtonView completeButton;
    /**
     * -1 means nothing built yet; ensureKeys rebuilds whenever this differs from keyPadType.
     */
    private int builtType = -1;

    public static class KeyLayout {
        public int totalHeight;
        public int keypadHeight;
    }

    /**
     * loadResourceIds is called during this constructor, so it runs before the subclass's own
     * field initialisers and constructor body.
     */
    protected KeypadBase(Context context, TransKeyViewData viewData, boolean showUpDownKey, StringBuffer typingBuffer) {
        super(context);
        this.viewData = viewData;
        this.typingBuffer = typingBuffer;
        this.keypadBuffer = typingBuffer;
        resources = context.getResources();
        packageName = context.getPackageName();
        setOrientation(VERTICAL);
        keyboardArea = this;
        keypadBody = this;
        loadResourceIds();
    }

    public abstract void loadResourceIds();

    public abstract void createKeyboardLayout();

    protected boolean useAlternateLayout() {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Lays out the keys of the current keypad type. */
    public void createKeyboardLayout(int layout) {
        // Clears the rows, the space key and the key list first, so a rebuild keeps no keys of the
        // previous type.
        removeAllViews();
        spaceKey = null;
        keyList.clear();
        int[] table = TransKeyActivity.keyTable(keyPadType);
        // Types 5 and 6 leave the table's last entry out; a missing table gives no character keys,
        // only the function row.
        int count = table == null ? 0 : (keyPadType == 5 || keyPadType == 6 ? table.length - 1 : table.length);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % KEYS_A_ROW == 0) {
                row = addRow();
            }
            // The code is the table index and the position is one-based; the label is the decoded
            // table entry cast to a char.
            KeyButtonView key = new KeyButtonView(getContext(), i, i + 1, String.valueOf((char) CipherBase.DEC_WORD(table[i])));
            addKey(row, key);
            keyList.add(key);
        }
        row = addRow();
        // Type 4 gets only Del, Cancel and Done, so spaceKey stays null there.
        if (keyPadType != 4) {
            addKey(row, new KeyButtonView(getContext(), KEY_SHIFT, 0, "Shift"));
            addKey(row, new KeyButtonView(getContext(), KEY_MODE, 0, "Sym"));
            spaceKey = new KeyButtonView(getContext(), KEY_SPACE, 0, "Space");
            addKey(row, spaceKey);
        }
        addKey(row, new KeyButtonView(getContext(), KEY_BACKSPACE, 0, "Del"));
        addKey(row, new KeyButtonView(getContext(), KEY_CANCEL, 0, "Cancel"));
        completeButton = new KeyButtonView(getContext(), KEY_DONE, 0, "Done");
        addKey(row, completeButton);
        // Marks this type built so ensureKeys does not rebuild until keyPadType changes.
        builtType = keyPadType;
        keys = keyList.toArray(new KeyButtonView[0]);
        // 48dp per row: at density 2 a row is 96 pixels, and three character rows plus the
        // function row total 384.
        keyHeight = (int) (48 * resources.getDisplayMetrics().density);
        keyLayout.totalHeight = getChildCount() * (int) (48 * resources.getDisplayMetrics().density);
        keyLayout.keypadHeight = keyLayout.totalHeight;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * resources.getDisplayMetrics().density)));
        return row;
    }

    private void addKey(LinearLayout row, KeyButtonView key) {
        // Zero width with weight 1 shares each row's width evenly, e.g. six function keys take a
        // sixth each; the 2-pixel margins are raw pixels, not dp.
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        lp.setMargins(2, 2, 2, 2);
        row.addView(key, lp);
        // The listener is read at click time, so it can be set after the keys exist; with none
        // set, clicks do nothing.
        key.setOnClickListener(v -> {
            if (listener != null) {
                listener.onKey(key);
            }
        });
    }

    private void ensureKeys() {
        if (builtType != keyPadType) {
            createKeyboardLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the keys on first attach, or rebuilds if keyPadType changed while detached.
        ensureKeys();
    }

    public void onInputChanged(int codeAtCurrentIndex, StringBuffer password, int region, boolean storePositionData,
                               boolean resetInputField, int keyDownAtIndex) {
        // Only the reset flag acts here, emptying the given buffer; the other arguments are not
        // read.
        if (resetInputField && password != null) {
            password.setLength(0);
        }
    }

    public void setKeypadActionListener(IKeypadActionListener listener) {
        this.listener = listener;
    }

    /** Lays the keys out again (after shift, for the type now set). */
    public void reArrangeKey() {
        createKeyboardLayout();
    }

    /** The space key (null on the number pad). */
    public View getSpaceKey() {
        ensureKeys();
        return spaceKey;
    }

    /** Shows a key's image: the custom image when the app has one, else the keypad's own. */
    public void setKeyImage(KeyButtonView key, String imageName, String customImageName) {
        // getIdentifier returns 0 when no drawable has that name, so the custom name wins only if
        // the app defines it; with neither, the key keeps its image.
        int id = resources.getIdentifier(customImageName, "drawable", packageName);
        if (id == 0) {
            id = resources.getIdentifier(imageName, "drawable", packageName);
        }
        if (key != null && id != 0) {
            key.setImageResource(id);
        }
    }

    public KeyButtonView getKeyButton(int index) {
        ensureKeys();
        // Out-of-range indices give null instead of throwing.
        return index >= 0 && index < keyList.size() ? keyList.get(index) : null;
    }

    public View getCompleteButton() {
        ensureKeys();
        return completeButton;
    }

    public View getNaviButton() {
        return getCompleteButton();
    }

    public void setCompleteButtonHidden(boolean hide) {
        setCompleteBtnHide(hide);
    }

    public void setCompleteBtnHide(boolean hide) {
        ensureKeys();
        // GONE rather than INVISIBLE, so the row's other weighted keys widen to fill its space.
        completeButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public float getScaleRate() {
        return 1.0f;
    }

    public boolean isWideLayout() {
        return useAlternateLayout();
    }

    public boolean IsTablet() {
        return resources.getConfiguration().smallestScreenWidthDp >= 600;
    }
}
