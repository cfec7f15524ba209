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
        this.accessibilityView = this;
    }

    public void setTalkBack(boolean z) {
        talkBackEnabled = z;
    }

    public void setPatternColor(int i, int i2, int i3, int i4, int i5) {
        patternColor = i;
        ringColor = i2;
        fillColor = i3;
        secondaryRingColor = i2;
        secondaryFillColor = i3;
        super.gridColor = i4;
        accentColor = i5;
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

    private void encryptCell(PatternCell patternCell, Boolean bool) {
        if (!bool.booleanValue() || this.transKeyViewData.randomPadding) {
            int i = patternCell.index;
            if (i < 0 && i != -4) {
                return;
            }
            if (talkBackEnabled) {
                TransKeyUtils.announceForAccessibility(this.accessibilityView, CipherBase.decode((Object) "") + patternCell.index + SecurityProvider.decode(""));
            }
            byte[] bArr = new byte[16];
            if (bool.booleanValue()) {
                bArr[0] = -1;
                bArr[1] = -1;
            } else {
                bArr[0] = 11;
                bArr[1] = (byte) (patternCell.index + 1);
            }
            if (this.transKeyViewData.randomPadding) {
                byte[] bArr2 = new byte[14];
                RandomSource.getInstance().nextBytes(bArr2);
                System.arraycopy(bArr2, 0, bArr, 2, 14);
            }
            try {
                byte[] encryptData = this.transKeyCipher.encryptData(bArr, 16);
                int i2 = this.cellCount;
                if (i2 > 0) {
                    byte[] bArr3 = new byte[(i2 + 1) * 16];
                    byte[] bArr4 = this.transKeyViewData.cipherData;
                    System.arraycopy(bArr4, 0, bArr3, 0, bArr4.length);
                    System.arraycopy(encryptData, 0, bArr3, this.transKeyViewData.cipherData.length, encryptData.length);
                    this.transKeyViewData.cipherData = bArr3;
                } else {
                    this.transKeyViewData.cipherData = encryptData;
                }
                if (!bool.booleanValue()) {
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
    public void setInStealthMode(boolean z) {
        super.setInStealthMode(z);
    }

    public void setTransKeyViewData(TransKeyViewData transKeyViewData) {
        this.transKeyViewData = transKeyViewData;
    }

    public TransKeyViewData getTransKeyViewData() {
        return this.transKeyViewData;
    }
}
