package com.quarira.transkey.pattern;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.pattern.zhanghai.DisplayMode;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternListener;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.sha.Decoder;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.LicenseFeature;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;
import com.quarira.transkey.util.ScreenUtil;

import java.util.List;

public class TransKeyPatternManager2 implements PatternListener {
    private final String logTag = getClass().getSimpleName();
    private Context context;
    private ViewGroup parentView;
    private final Runnable clearPatternTask;
    protected TransKeyViewData transKeyViewData;
    private boolean patternAttached = false;
    private TransKeyPatternView2 patternView;
    private ITransKeyActionListener actionListener;
    public static int CLEAR_PATTERN_DELAY_MILLI = 700;
    private boolean patternStarted = false;

    public TransKeyPatternManager2(Context context, Intent intent, ViewGroup viewGroup) {
        this.clearPatternTask = new Manager2ClearPatternRunnable(this);
        this.context = context;
        this.patternView = new TransKeyPatternView2(context);
        this.parentView = viewGroup;
        initFromIntent(intent);
        this.patternView.setTransKeyViewData(this.transKeyViewData);
        this.patternView.setOnPatternListener(this);
    }

    public int addPatternCtrlView() {
        return addPatternCtrlView(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void setiTransKeyActionListener(ITransKeyActionListener iTransKeyActionListener) {
        this.actionListener = iTransKeyActionListener;
    }

    public int addPatternCtrlView(RelativeLayout.LayoutParams layoutParams) {
        int checkFeature = new LicenseChecker(this.context.getApplicationContext(), this.transKeyViewData.featureFlags).checkFeature(LicenseFeature.PATTERN);
        if (checkFeature < 0) {
            Toast.makeText(this.context, ScreenUtil.decodeString("") + checkFeature, 1).show();
            return checkFeature;
        }
        if (!this.patternAttached) {
            this.patternView.setLayoutParams(layoutParams);
            this.parentView.addView(this.patternView);
            this.patternAttached = true;
        }
        return 0;
    }

    public void removePatternCtrlView() {
        if (this.patternAttached) {
            this.patternView.clearPattern();
            this.parentView.removeView(this.patternView);
            this.patternAttached = false;
        }
    }

    public void setPadding(int i, int i2, int i3, int i4) {
        this.patternView.setPadding(i, i2, i3, i4);
    }

    public static int getUIMode(Context context) {
        return Configuration.UI_MODE_NIGHT_MASK & context.getResources().getConfiguration().uiMode;
    }

    private void initFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            TransKeyCipher transKeyCipher = new TransKeyCipher(extras.getString("mTK_cryptAlgorithm"));
            transKeyCipher.setSecureKeyWithPBKDF(extras.getByteArray("mTK_secureKey"), extras.getByteArray(""), extras.getByteArray(""), extras.getInt("mTK_Pbkdf_initalVector", 0));
            this.transKeyViewData = new TransKeyViewData(extras);
            this.transKeyViewData.uiMode = getUIMode(this.context);
            Logger2.logInfo(this.logTag, Decoder.decode("") + this.transKeyViewData.talkBackEnabled);
            this.patternView.setTalkBack(this.transKeyViewData.talkBackEnabled);
            this.patternView.setTransKeyViewData(this.transKeyViewData);
            TransKeyViewData transKeyViewData = this.transKeyViewData;
            if (transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES && transKeyViewData.isNightMode) {
                this.patternView.setBackgroundColor(Color.parseColor(ScreenUtil.decodeString("")));
            }
            this.patternView.setTransKeyCipher(transKeyCipher);
            TransKeyViewData transKeyViewData2 = this.transKeyViewData;
            if (transKeyViewData2.uiMode == Configuration.UI_MODE_NIGHT_YES && transKeyViewData2.isNightMode) {
                transKeyViewData2.patternColor = Color.parseColor(Decoder.decode(""));
            }
            TransKeyPatternView2 transKeyPatternView2 = this.patternView;
            TransKeyViewData transKeyViewData3 = this.transKeyViewData;
            transKeyPatternView2.setPatternColor(transKeyViewData3.patternColor, transKeyViewData3.ringColor, transKeyViewData3.fillColor, transKeyViewData3.gridColor, transKeyViewData3.accentColor);
            this.patternView.setInStealthMode(this.transKeyViewData.stealthMode);
            this.patternView.setDotSizeRatio(this.transKeyViewData.dotSizeRatio);
            this.patternView.setLineSizeRatio(this.transKeyViewData.lineSizeRatio);
            this.patternView.setHitFactor(this.transKeyViewData.hitFactor);
            CLEAR_PATTERN_DELAY_MILLI = this.transKeyViewData.clearDelayMillis;
        }
    }

    @Override // com.quarira.transkey.pattern.zhanghai.PatternListener
    public void onPatternStart() {
        Logger2.logInfo(this.logTag, Decoder.decode(""));
        this.patternStarted = true;
    }

    @Override // com.quarira.transkey.pattern.zhanghai.PatternListener
    public void onPatternCleared() {
        Logger2.logInfo(this.logTag, ScreenUtil.decodeString(""));
    }

    @Override // com.quarira.transkey.pattern.zhanghai.PatternListener
    public void onPatternCellAdded(List<PatternCell> list) {
        Logger2.logInfo(this.logTag, Decoder.decode(""));
        if (this.transKeyViewData.vibrateEnabled) {
            TransKeyViewData transKeyViewData = this.transKeyViewData;
            Utils.vibrate(this.context, transKeyViewData.vibrateDuration, transKeyViewData.vibrateAmplitude);
        }
    }

    @Override // com.quarira.transkey.pattern.zhanghai.PatternListener
    public void onPatternDetected(List<PatternCell> list) {
        Logger2.logInfo(this.logTag, ScreenUtil.decodeString(""));
        this.patternStarted = false;
        if (list.size() < this.transKeyViewData.minCells) {
            Logger2.logInfo(this.logTag, Decoder.decode(""));
            this.patternView.setDisplayMode(DisplayMode.WRONG);
            ITransKeyActionListener iTransKeyActionListener = this.actionListener;
            if (iTransKeyActionListener != null) {
                iTransKeyActionListener.cancel(buildResultIntent());
            }
        } else {
            ITransKeyActionListener iTransKeyActionListener2 = this.actionListener;
            if (iTransKeyActionListener2 != null) {
                iTransKeyActionListener2.done(buildResultIntent());
            }
        }
        this.patternView.postDelayed(this.clearPatternTask, CLEAR_PATTERN_DELAY_MILLI);
    }

    private Intent buildResultIntent() {
        CipherBase transKeyCipher = this.patternView.getTransKeyCipher();
        TransKeyViewData transKeyViewData = this.patternView.getTransKeyViewData();
        Intent intent = new Intent();
        intent.putExtra("mTK_secureKey", transKeyCipher.getSecureKey());
        intent.putExtra("mTK_dataLength", transKeyViewData.dataLength);
        String asHexString = CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_cipherData", asHexString);
        byte[] secureKey = transKeyCipher.getSecureKey();
        String asHexString2 = CipherBase.asHexString(DebugHasher.computeHash(asHexString.toLowerCase(), secureKey, 16));
        String cipherDataEx = asHexString2 + asHexString;
        intent.putExtra("mTK_cipherDataEx", cipherDataEx);
        String secureData = ScreenUtil.decodeString("") + CipherBase.asHexString(transKeyCipher.getSecureKey()) + CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_secureData", secureData);
        intent.putExtra("mTK_secureDataWithTimestamp", Decoder.decode("") + transKeyCipher.getEncHexTimestamp() + secureData);
        String rsaKey = transKeyViewData.rsaKey;
        if (rsaKey != null && !rsaKey.equals("")) {
            RsaHelper.mode = transKeyViewData.rsaMode;
            String encryptAndWrap = RsaHelper.encryptAndWrap(transKeyViewData.rsaKey, cipherDataEx, secureKey);
            intent.putExtra("mTK_rsa_data_format", encryptAndWrap);
            intent.putExtra("mTK_rsa_data_format_with_timestamp", ScreenUtil.decodeString("") + transKeyCipher.getEncHexTimestamp() + encryptAndWrap);
        }
        // Append encrypted filler blocks until the padded length is reached.
        int i = transKeyViewData.dataLength;
        if (i > 0) {
            int i2 = transKeyViewData.paddedLength;
            if (i < i2) {
                int i3 = i2 - i;
                for (int i4 = 0; i4 < i3; i4++) {
                    byte[] bArr = new byte[16];
                    bArr[0] = 0;
                    bArr[1] = 0;
                    if (transKeyViewData.randomPadding) {
                        byte[] bArr2 = new byte[14];
                        RandomSource.getInstance().nextBytes(bArr2);
                        System.arraycopy(bArr2, 0, bArr, 2, 14);
                    } else {
                        System.arraycopy(new byte[0], 0, bArr, 2, 14);
                    }
                    asHexString = asHexString + Utils.byteArrayToHex(transKeyCipher.encryptData(bArr, 16));
                }
            }
        }
        intent.putExtra("mTK_cipherDataExPadding", CipherBase.asHexString(DebugHasher.computeHash(asHexString.toLowerCase(), secureKey, 16)) + asHexString);
        return intent;
    }

    public static TransKeyPatternView2 getPatternView(TransKeyPatternManager2 transKeyPatternManager2) {
        return transKeyPatternManager2.patternView;
    }

    public static boolean isPatternStarted(TransKeyPatternManager2 transKeyPatternManager2) {
        return transKeyPatternManager2.patternStarted;
    }
}
