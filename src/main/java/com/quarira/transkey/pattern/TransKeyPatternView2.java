/*
 * Extends the pattern view so that each added cell is encrypted into a 16-byte block, which is
 * appended to transKeyViewData.cipherData. Sometimes a dummy block is written before the real one.
 * dataLength counts real cells only, while cellCount counts every stored block and decides whether
 * the next block starts a new array or extends the old one. Both counters are reset when the touch
 * ends. setTransKeyViewData and setTransKeyCipher must be called before cells are added.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyUtils;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.crypto.SecurityProvider;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternView2;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

public class TransKeyPatternView2 extends PatternView2 {
    private final String logTag;
    public TransKeyViewData transKeyViewData;
    public TransKeyCipher transKeyCipher;
    private int cellCount;
    private final int cellLimit;
    private View accessibilityView;

    public TransKeyPatternView2(Context context) {
        this(context, null);
    }

    public TransKeyPatternView2(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TransKeyPatternView2(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.logTag = getClass().getSimpleName();
        this.cellCount = 0;
        this.cellLimit = 5;
        // Accessibility announcements for entered cells are made on this view itself.
        this.accessibilityView = this;
    }

    public void setTalkBack(boolean enabled) {
        talkBackEnabled = enabled;
    }

    public void setPatternColor(int patternColor, int ringColor, int fillColor, int gridColor, int accentColor) {
        this.patternColor = patternColor;
        this.ringColor = ringColor;
        this.fillColor = fillColor;
        // The secondary ring and fill colors always mirror the primary ones passed in.
        secondaryRingColor = ringColor;
        secondaryFillColor = fillColor;
        super.gridColor = gridColor;
        this.accentColor = accentColor;
    }

    @Override
    public void addCellToPattern(PatternCell patternCell) {
        // About half the time a dummy block marked 0xFFFF is added before the real cell.
        if (RandomSource.getInstance().nextInt(10) < 5) {
            encryptCell(patternCell, true);
        }
        encryptCell(patternCell, false);
        super.addCellToPattern(patternCell);
    }

    private void encryptCell(PatternCell patternCell, boolean dummy) {
        // A dummy block is written only when randomPadding is set; otherwise the dummy call does
        // nothing. Real cells always continue past this check.
        if (!dummy || this.transKeyViewData.randomPadding) {
            int index = patternCell.index;
            // A negative index adds nothing to the cipher data, except -4.
            if (index < 0 && index != -4) {
                return;
            }
            if (talkBackEnabled) {
                TransKeyUtils.announceForAccessibility(this.accessibilityView, CipherBase.decode((Object) "") + patternCell.index + SecurityProvider.decode(""));
            }
            byte[] block = new byte[16];
            if (dummy) {
                block[0] = -1;
                block[1] = -1;
            } else {
                // A real block stores 11, then the index plus one. For example, index 0 stores 1
                // and index 8 stores 9.
                block[0] = 11;
                block[1] = (byte) (patternCell.index + 1);
            }
            // Without randomPadding, bytes 2 to 15 stay zero.
            if (this.transKeyViewData.randomPadding) {
                byte[] filler = new byte[14];
                RandomSource.getInstance().nextBytes(filler);
                System.arraycopy(filler, 0, block, 2, 14);
            }
            try {
                byte[] encryptData = this.transKeyCipher.encryptData(block, 16);
                // The new array size assumes each encrypted block is 16 bytes. With two blocks
                // stored (32 bytes), a 48-byte array is built and the new block is copied in at
                // offset 32.
                if (this.cellCount > 0) {
                    byte[] joined = new byte[(this.cellCount + 1) * 16];
                    byte[] old = this.transKeyViewData.cipherData;
                    System.arraycopy(old, 0, joined, 0, old.length);
                    System.arraycopy(encryptData, 0, joined, this.transKeyViewData.cipherData.length, encryptData.length);
                    this.transKeyViewData.cipherData = joined;
                } else {
                    // The first block after a reset replaces cipherData outright, discarding the
                    // previous gesture's data.
                    this.transKeyViewData.cipherData = encryptData;
                }
                if (!dummy) {
                    this.transKeyViewData.dataLength++;
                }
                this.cellCount++;
            } catch (Exception e) {
                Logger2.logInfo(this.logTag, e.getStackTrace().toString());
            }
        }
    }

    @Override
    public void handleActionUp() {
        super.handleActionUp();
        // The reset comes after super.handleActionUp, so anything the superclass runs during that
        // call still sees this gesture's cipher data. With cellCount at 0, the next block starts a
        // fresh array.
        this.transKeyViewData.clearCells();
        this.cellCount = 0;
    }

    public void setTransKeyCipher(TransKeyCipher transKeyCipher) {
        this.transKeyCipher = transKeyCipher;
    }

    public TransKeyCipher getTransKeyCipher() {
        return this.transKeyCipher;
    }

    @Override
    public void setInStealthMode(boolean stealthMode) {
        super.setInStealthMode(stealthMode);
    }

    public void setTransKeyViewData(TransKeyViewData transKeyViewData) {
        this.transKeyViewData = transKeyViewData;
    }

    public TransKeyViewData getTransKeyViewData() {
        return this.transKeyViewData;
    }
}
