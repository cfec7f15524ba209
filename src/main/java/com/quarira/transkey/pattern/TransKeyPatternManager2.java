/*
 * Builds a pattern view, configures it from intent extras, and attaches it to a parent layout
 * after a license check. It then acts as the view's pattern listener, tracking whether a gesture
 * has started and vibrating as cells are added. When a gesture ends, it reports to the action
 * listener and passes an intent holding the view's encrypted cell data in several hex forms. Each
 * gesture end also posts a delayed Manager2ClearPatternRunnable, which reads patternStarted and
 * patternView through the static accessors. CLEAR_PATTERN_DELAY_MILLI is static, so every instance
 * overwrites the delay shared by all managers.
 */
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
    /**
     * Holds this class's simple name, which every log call here uses as its tag.
     */
    private final String logTag = getClass().getSimpleName();
    private Context context;
    private ViewGroup parentView;
    private final Runnable clearPatternTask;
    protected TransKeyViewData transKeyViewData;
    private boolean patternAttached = false;
    private TransKeyPatternView2 patternView;
    private ITransKeyActionListener actionListener;
    /**
     * Holds the shared delay in milliseconds before a detected pattern is cleared; 700 applies
     * until any manager's initFromIntent replaces it.
     */
    public static int CLEAR_PATTERN_DELAY_MILLI = 700;
    /**
     * Set by onPatternStart and reset by onPatternDetected; the clear runnable skips clearing
     * while it is true.
     */
    private boolean patternStarted = false;

    public TransKeyPatternManager2(Context context, Intent intent, ViewGroup viewGroup) {
        this.clearPatternTask = new Manager2ClearPatternRunnable(this);
        this.context = context;
        this.patternView = new TransKeyPatternView2(context);
        this.parentView = viewGroup;
        initFromIntent(intent);
        // This runs after initFromIntent, so the view receives whatever data object that method
        // built, or null when the intent carried no extras.
        this.patternView.setTransKeyViewData(this.transKeyViewData);
        this.patternView.setOnPatternListener(this);
    }

    public int addPatternCtrlView() {
        return addPatternCtrlView(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void setiTransKeyActionListener(ITransKeyActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public int addPatternCtrlView(RelativeLayout.LayoutParams layoutParams) {
        // A negative license result shows a toast ending in that code and returns it without
        // attaching anything. This needs transKeyViewData, so the intent must have carried extras.
        int checkFeature = new LicenseChecker(this.context.getApplicationContext(), this.transKeyViewData.featureFlags).checkFeature(LicenseFeature.PATTERN);
        if (checkFeature < 0) {
            Toast.makeText(this.context, ScreenUtil.decodeString("") + checkFeature, 1).show();
            return checkFeature;
        }
        // The flag keeps the view from being added twice, because adding a view that already has a
        // parent throws. A repeated call still returns 0.
        if (!this.patternAttached) {
            this.patternView.setLayoutParams(layoutParams);
            this.parentView.addView(this.patternView);
            this.patternAttached = true;
        }
        return 0;
    }

    public void removePatternCtrlView() {
        if (this.patternAttached) {
            // The pattern is cleared before removal, so a re-added view starts empty.
            this.patternView.clearPattern();
            this.parentView.removeView(this.patternView);
            this.patternAttached = false;
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.patternView.setPadding(left, top, right, bottom);
    }

    public static int getUIMode(Context context) {
        // Masking keeps only the night bits of uiMode, giving UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO
        // or UI_MODE_NIGHT_UNDEFINED.
        return Configuration.UI_MODE_NIGHT_MASK & context.getResources().getConfiguration().uiMode;
    }

    private void initFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The cipher takes its algorithm from the intent, and its key is set through PBKDF
            // with an integer extra that defaults to 0.
            TransKeyCipher transKeyCipher = new TransKeyCipher(extras.getString("mTK_cryptAlgorithm"));
            transKeyCipher.setSecureKeyWithPBKDF(extras.getByteArray("mTK_secureKey"), extras.getByteArray(""), extras.getByteArray(""), extras.getInt("mTK_Pbkdf_initalVector", 0));
            this.transKeyViewData = new TransKeyViewData(extras);
            this.transKeyViewData.uiMode = getUIMode(this.context);
            Logger2.logInfo(this.logTag, Decoder.decode("") + this.transKeyViewData.talkBackEnabled);
            this.patternView.setTalkBack(this.transKeyViewData.talkBackEnabled);
            this.patternView.setTransKeyViewData(this.transKeyViewData);
            // The night background applies only when the system is in night mode and the data's
            // isNightMode flag is also set. The pattern color below uses the same test.
            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES && this.transKeyViewData.isNightMode) {
                this.patternView.setBackgroundColor(Color.parseColor(ScreenUtil.decodeString("")));
            }
            this.patternView.setTransKeyCipher(transKeyCipher);
            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES && this.transKeyViewData.isNightMode) {
                this.transKeyViewData.patternColor = Color.parseColor(Decoder.decode(""));
            }
            // Any night-mode pattern color set just above is already in transKeyViewData, so this
            // call passes it on.
            this.patternView.setPatternColor(this.transKeyViewData.patternColor, this.transKeyViewData.ringColor, this.transKeyViewData.fillColor, this.transKeyViewData.gridColor, this.transKeyViewData.accentColor);
            this.patternView.setInStealthMode(this.transKeyViewData.stealthMode);
            this.patternView.setDotSizeRatio(this.transKeyViewData.dotSizeRatio);
            this.patternView.setLineSizeRatio(this.transKeyViewData.lineSizeRatio);
            this.patternView.setHitFactor(this.transKeyViewData.hitFactor);
            // This static assignment changes the clear delay for every manager instance, not only
            // this one.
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
    public void onPatternCellAdded(List<PatternCell> pattern) {
        Logger2.logInfo(this.logTag, Decoder.decode(""));
        // Vibration happens once for each added cell, using the duration and amplitude from the
        // intent data.
        if (this.transKeyViewData.vibrateEnabled) {
            Utils.vibrate(this.context, this.transKeyViewData.vibrateDuration, this.transKeyViewData.vibrateAmplitude);
        }
    }

    @Override // com.quarira.transkey.pattern.zhanghai.PatternListener
    public void onPatternDetected(List<PatternCell> pattern) {
        Logger2.logInfo(this.logTag, ScreenUtil.decodeString(""));
        // This is cleared before the clear task is posted, so that task can clear the view unless
        // a new gesture starts within the delay.
        this.patternStarted = false;
        // With minCells of 4, a 3-cell pattern is shown as WRONG and reported through cancel,
        // while a 4-cell pattern goes to done. Both paths send the same result intent.
        if (pattern.size() < this.transKeyViewData.minCells) {
            Logger2.logInfo(this.logTag, Decoder.decode(""));
            this.patternView.setDisplayMode(DisplayMode.WRONG);
            if (this.actionListener != null) {
                this.actionListener.cancel(buildResultIntent());
            }
        } else {
            if (this.actionListener != null) {
                this.actionListener.done(buildResultIntent());
            }
        }
        // The clear is scheduled even when no listener is set.
        this.patternView.postDelayed(this.clearPatternTask, CLEAR_PATTERN_DELAY_MILLI);
    }

    private Intent buildResultIntent() {
        // The cipher and data are read back from the view, so they are the objects initFromIntent
        // gave it.
        CipherBase transKeyCipher = this.patternView.getTransKeyCipher();
        TransKeyViewData transKeyViewData = this.patternView.getTransKeyViewData();
        Intent intent = new Intent();
        intent.putExtra("mTK_secureKey", transKeyCipher.getSecureKey());
        intent.putExtra("mTK_dataLength", transKeyViewData.dataLength);
        String cipherDataHex = CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_cipherData", cipherDataHex);
        byte[] secureKey = transKeyCipher.getSecureKey();
        // The prefix is a 16-length hash of the lowercase cipher hex, keyed with the secure key.
        // It is prepended to that hex.
        String cipherDataEx = CipherBase.asHexString(DebugHasher.computeHash(cipherDataHex.toLowerCase(), secureKey, 16)) + cipherDataHex;
        intent.putExtra("mTK_cipherDataEx", cipherDataEx);
        String secureData = ScreenUtil.decodeString("") + CipherBase.asHexString(transKeyCipher.getSecureKey()) + CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_secureData", secureData);
        intent.putExtra("mTK_secureDataWithTimestamp", Decoder.decode("") + transKeyCipher.getEncHexTimestamp() + secureData);
        String rsaKey = transKeyViewData.rsaKey;
        // RSA extras are added only for a non-null, non-empty rsaKey. RsaHelper.mode is static, so
        // it is set just before each wrap.
        if (rsaKey != null && !rsaKey.equals("")) {
            RsaHelper.mode = transKeyViewData.rsaMode;
            String keyWrapped = RsaHelper.encryptAndWrap(transKeyViewData.rsaKey, cipherDataEx, secureKey);
            intent.putExtra("mTK_rsa_data_format", keyWrapped);
            intent.putExtra("mTK_rsa_data_format_with_timestamp", ScreenUtil.decodeString("") + transKeyCipher.getEncHexTimestamp() + keyWrapped);
        }
        // Append encrypted filler blocks until the padded length is reached.
        int dataLength = transKeyViewData.dataLength;
        // dataLength counts only real cells, not dummy blocks. With dataLength 4 and paddedLength
        // 16, twelve blocks are appended. With dataLength 0, or dataLength at or above
        // paddedLength, nothing is appended.
        if (dataLength > 0) {
            int paddedLength = transKeyViewData.paddedLength;
            if (dataLength < paddedLength) {
                int paddingBlocks = paddedLength - dataLength;
                for (int i = 0; i < paddingBlocks; i++) {
                    byte[] block = new byte[16];
                    // Each filler block starts with two zero bytes. The other 14 bytes are random
                    // when randomPadding is set, and zero otherwise.
                    block[0] = 0;
                    block[1] = 0;
                    if (transKeyViewData.randomPadding) {
                        byte[] filler = new byte[14];
                        RandomSource.getInstance().nextBytes(filler);
                        System.arraycopy(filler, 0, block, 2, 14);
                    } else {
                        System.arraycopy(new byte[14], 0, block, 2, 14);
                    }
                    // Only the local hex string grows here, so the earlier extras keep the
                    // unpadded cipher data.
                    cipherDataHex = cipherDataHex + Utils.byteArrayToHex(transKeyCipher.encryptData(block, 16));
                }
            }
        }
        // The padded string gets the same hash prefix as mTK_cipherDataEx, computed over the
        // padded hex.
        intent.putExtra("mTK_cipherDataExPadding", CipherBase.asHexString(DebugHasher.computeHash(cipherDataHex.toLowerCase(), secureKey, 16)) + cipherDataHex);
        return intent;
    }

    /**
     * This static accessor lets Manager2ClearPatternRunnable reach the private view.
     */
    public static TransKeyPatternView2 getPatternView(TransKeyPatternManager2 manager) {
        return manager.patternView;
    }

    public static boolean isPatternStarted(TransKeyPatternManager2 manager) {
        return manager.patternStarted;
    }
}
