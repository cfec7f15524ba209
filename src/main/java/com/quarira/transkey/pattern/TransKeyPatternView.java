/*
 * Extends the pattern view so that each dot joined to the pattern is first encrypted through the
 * assigned cipher, and the result is appended to the shared view data. setTransKeyViewData and
 * setTransKeyCipher must be called before the user draws. Clearing the pattern also resets the
 * view data's cipher data and count.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.util.AttributeSet;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.pattern.zhanghai.Cell;
import com.quarira.transkey.pattern.zhanghai.PatternView;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

/**
 * The secure pattern view: each dot drawn is encrypted at once as a 16-byte block (type 11, dot
 * index + 1, random filler) appended to the view data's cipher data.
 */
public class TransKeyPatternView extends PatternView {

    /**
     * The log tag is the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String logTag = getClass().getSimpleName();
    private TransKeyViewData transKeyViewData;
    private TransKeyCipher transKeyCipher;

    public TransKeyPatternView(Context context) {
        this(context, null);
    }

    public TransKeyPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTalkBack(boolean enabled) {
        talkBackEnabled = enabled;
    }

    public void setPatternColor(int patternColor, int ringColor, int fillColor, int gridColor, int accentColor) {
        this.patternColor = patternColor;
        this.ringColor = ringColor;
        this.fillColor = fillColor;
        this.gridColor = gridColor;
        this.accentColor = accentColor;
    }

    @Override
    protected void addCellToPattern(Cell cell) {
        // The block layout is byte 0 = 11, byte 1 = dot index + 1, and bytes 2 to 15 = filler.
        byte[] block = new byte[16];
        block[0] = 11;
        // Adding 1 keeps the stored value above zero; for example, dot index 2 is stored as 3.
        block[1] = (byte) (cell.index + 1);
        // This read sits outside the try, so a missing view data throws here. Without
        // randomPadding, bytes 2 to 15 stay zero, and the same dot always gives the same
        // plaintext.
        if (transKeyViewData.randomPadding) {
            byte[] filler = new byte[14];
            RandomSource.getInstance().nextBytes(filler);
            System.arraycopy(filler, 0, block, 2, 14);
        }
        try {
            // A missing cipher throws inside the try and is only logged.
            byte[] encrypted = transKeyCipher.encryptData(block, 16);
            byte[] old = transKeyViewData.cipherData;
            // The first dot's result becomes the array; each later one is copied onto the end in
            // drawing order.
            if (old == null) {
                transKeyViewData.cipherData = encrypted;
            } else {
                byte[] joined = new byte[old.length + encrypted.length];
                System.arraycopy(old, 0, joined, 0, old.length);
                System.arraycopy(encrypted, 0, joined, old.length, encrypted.length);
                transKeyViewData.cipherData = joined;
            }
            // The count rises only after encryption and appending succeed.
            transKeyViewData.dataLength++;
        } catch (Exception e) {
            // On failure, the dot still reaches the base pattern below, but nothing is appended
            // and the count does not change.
            Logger2.logInfo(logTag, CipherBase.decodeString((Object) "") + e.getMessage());
        }
        super.addCellToPattern(cell);
    }

    @Override
    public void clearPattern() {
        // The null check lets the drawn pattern clear even before view data has been set.
        if (transKeyViewData != null) {
            transKeyViewData.clearCells();
        }
        super.clearPattern();
    }

    public void setTransKeyCipher(TransKeyCipher transKeyCipher) {
        this.transKeyCipher = transKeyCipher;
    }

    public TransKeyCipher getTransKeyCipher() {
        return transKeyCipher;
    }

    public void setTransKeyViewData(TransKeyViewData transKeyViewData) {
        this.transKeyViewData = transKeyViewData;
    }

    public TransKeyViewData getTransKeyViewData() {
        return transKeyViewData;
    }
}
