/*
 * Runs a pattern-entry screen. onCreate copies the launching intent's extras into a
 * TransKeyViewData and a TransKeyCipher, hands both to the pattern view, applies colours, sizes,
 * title, animation and night-mode overrides, and then runs a license check that can cancel the
 * screen. The pattern view calls back through the PatternListener methods, and a finished pattern
 * that meets minPatternSize leads to submitResult. buildResultIntent reads the cipher and view
 * data back from the pattern view and packs the key, hex cipher data, keyed hashes, optional RSA
 * payloads and padded data into one intent, which goes to the action listener or back to the
 * caller.
 */
package com.quarira.transkey.pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.Toast;

import com.quarira.transkey.CipherBase;
import com.quarira.transkey.ITransKeyActionListener;
import com.quarira.transkey.LogTags;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyUtils;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.pattern.zhanghai.BasePatternActivity2;
import com.quarira.transkey.pattern.zhanghai.DisplayMode;
import com.quarira.transkey.pattern.zhanghai.PatternListener;
import com.quarira.transkey.pattern.zhanghai.PatternCell;
import com.quarira.transkey.pattern.zhanghai.PatternMessage;
import com.quarira.transkey.pbkdf.KeyDerivationBase;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.LicenseFeature;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.util.List;

/**
 * Inherits the pattern, action button, title and animation views from BasePatternActivity2 and
 * registers itself as the pattern view's listener.
 */
public class TransKeyPatternActivity2 extends BasePatternActivity2 implements PatternListener {

    public static final int DEFAULT_MIN_CELLS = 1;

    /**
     * Filled in onCreate only when the intent has extras, and the callbacks below read it without
     * a null check, so they require that it was set.
     */
    TransKeyViewData transKeyViewData;
    TransKeyCipher transKeyCipher;
    /**
     * Simple class name, used as the Logger2 tag in onPatternDetected.
     */
    private final String logTag = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.patternView.setInStealthMode(isInStealthMode());
        // Routes the onPatternStart, onPatternCellAdded, onPatternDetected and onPatternCleared
        // events to this activity.
        this.patternView.setOnPatternListener(this);

        this.actionButton.setContentDescription(LogTags.decodeString(""));
        this.actionButton.setOnClickListener(new Activity2ClickListener(this));

        // Without extras only the stealth and listener setup above applies, and nothing from the
        // caller is configured.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String cryptAlgorithm = bundle
                    .getString("mTK_cryptAlgorithm");

            // Builds the cipher from the algorithm-name extra, then sets its key from the
            // secure-key bytes, two further byte arrays and an int extra that is 0 when absent.
            transKeyCipher = new TransKeyCipher(cryptAlgorithm);
            transKeyCipher
                    .setSecureKeyWithPBKDF(
                            bundle.getByteArray("mTK_secureKey"),
                            bundle.getByteArray(""),
                            bundle.getByteArray(""),
                            bundle.getInt("mTK_Pbkdf_initalVector", 0));

            // uiMode is overwritten from the current configuration so that both night-mode checks
            // below see the live system state.
            this.transKeyViewData = new TransKeyViewData(bundle);
            this.transKeyViewData.uiMode = getUIMode(super.context);
            // The view gets the same view-data and cipher objects, and buildResultIntent later
            // reads them back from the view rather than from this activity's fields.
            this.patternView
                    .setTransKeyViewData(this.transKeyViewData);
            this.patternView.setTalkBack(transKeyViewData.talkBack);
            this.patternView.setTransKeyCipher(this.transKeyCipher);

            // The colour is replaced only when the system is in night mode and the caller enabled
            // dark mode, and this must happen before setPatternColor for it to take effect.
            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES
                    && this.transKeyViewData.darkModeEnabled) {
                this.transKeyViewData.patternColor = Color
                        .parseColor(KeyDerivationBase.decodeString(""));
            }

            this.patternView.setPatternColor(
                    this.transKeyViewData.patternColor,
                    this.transKeyViewData.patternPathColor,
                    this.transKeyViewData.patternCorrectColor,
                    this.transKeyViewData.patternWrongColor,
                    this.transKeyViewData.patternBackgroundColor
            );
            this.patternView
                    .setInStealthMode(this.transKeyViewData.stealthMode);
            this.patternView
                    .setDotSizeRatio(this.transKeyViewData.dotSizeRatio);
            this.patternView
                    .setLineSizeRatio(this.transKeyViewData.lineSizeRatio);
            this.patternView
                    .setHitFactor(this.transKeyViewData.hitFactor);
            // patternOption is a static field of the base class, so this value is shared by every
            // instance. minPatternSize is the threshold that onPatternDetected checks.
            BasePatternActivity2.patternOption = this.transKeyViewData.patternOption;
            minPatternSize = this.transKeyViewData.minPatternSize;
            // Stores the caller's title in the base-class field and keeps a local copy for the
            // title view.
            String hexText = titleText = this.transKeyViewData.titleText;
            titleStyle = this.transKeyViewData.titleStyle;
            super.titleTextColor = this.transKeyViewData.titleTextColor;
            titleTextSize = this.transKeyViewData.titleTextSize;
            this.titleView.setText(hexText);
            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES
                    && this.transKeyViewData.darkModeEnabled) {
                super.titleTextColor = Color
                        .parseColor(LogTags.decodeString(""));
            }
            this.titleView.setTextColor(super.titleTextColor);
            // With animation on, animationResId must resolve to an AnimationDrawable or the cast
            // fails. Otherwise a drawable is looked up by name, and getIdentifier gives 0 when no
            // such resource exists.
            if (this.transKeyViewData.useAnimation) {
                animationView.setBackgroundResource(animationResId);
                AnimationDrawable frameAnimation = (AnimationDrawable) animationView
                        .getBackground();
                frameAnimation.start();
            } else {
                int drawableId = super.context.getResources()
                        .getIdentifier(
                                KeyDerivationBase.decodeString(""),
                                LogTags.decodeString(""),
                                super.context.getPackageName());
                animationView.setBackgroundResource(drawableId);
            }

            // A negative code from the license check means failure. Example: a code of -2 is
            // appended to both the result-intent error message and the toast.
            int licenseCode = new LicenseChecker(
                    super.context.getApplicationContext(),
                    this.transKeyViewData.licenseKey)
                    .checkFeature(LicenseFeature.PATTERN);
            // The result is set before finish so the caller receives RESULT_CANCELED along with
            // the error extra.
            if (licenseCode < 0) {
                Intent intent = new Intent();
                intent.putExtra("mTK_errorMessage",
                        KeyDerivationBase.decodeString("")
                                + licenseCode);
                setResult(Activity.RESULT_CANCELED,
                        intent);
                Toast.makeText(
                        super.context,
                        LogTags.decodeString("") + licenseCode,
                        Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * Accepts every pattern, since onPatternDetected checks only the cell count.
     */
    public boolean isValidPattern(List<PatternCell> pattern) {
        return true;
    }

    @Override
    public void onPatternCellAdded(List<PatternCell> pattern) {
        // Vibrates once per added cell, using the duration and strength from the view data.
        if (transKeyViewData.vibrate) {
            Utils.vibrate(super.context,
                    this.transKeyViewData.vibrateDuration,
                    this.transKeyViewData.vibrateStrength);
        }
    }

    @Override
    public void onPatternStart() {
        // Clears any earlier message or state, then draws the new path in CORRECT mode.
        resetPatternDisplay();
        patternView.setDisplayMode(DisplayMode.CORRECT);
    }

    @Override
    public void onPatternCleared() {
        resetPatternDisplay();
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        // With minPatternSize 4, a 3-cell pattern is announced, logged and shown as TOO_SHORT, and
        // nothing is submitted. A pattern of exactly 4 cells passes.
        if (pattern.size() < minPatternSize) {
            TransKeyUtils.announceForAccessibility(patternView,
                    KeyDerivationBase.decodeString(""));
            Logger2.logInfo(logTag,
                    LogTags.decodeString(""));
            showMessage(PatternMessage.TOO_SHORT);
            return;
        }

        TransKeyUtils.announceForAccessibility(patternView,
                KeyDerivationBase.decodeString(""));
        submitResult();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * With a listener, only listener.cancel(null) runs and the activity stays open. Otherwise it
     * finishes with RESULT_CANCELED and no data.
     */
    public void cancelWithResult() {
        ITransKeyActionListener listener = transKeyViewData.actionListener;
        if (listener != null) {
            listener.cancel(null);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * RESULT_FIRST_USER has the value 1, which lets the caller tell this outcome apart from OK and
     * CANCELED.
     */
    public void finishWithCodeOne() {
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    /**
     * The listener path calls done and leaves the activity open. Without a listener, the intent
     * becomes the RESULT_OK result and the activity finishes.
     */
    public void submitResult() {
        Intent resultIntent = buildResultIntent();
        ITransKeyActionListener listener = transKeyViewData.actionListener;
        if (listener != null) {
            listener.done(buildResultIntent());
        } else {
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Requires that the pattern view already holds the cipher and view data that onCreate set.
     */
    private Intent buildResultIntent() {
        Intent resultIntent = new Intent();
        final CipherBase cipherBase = this.patternView
                .getTransKeyCipher();
        TransKeyViewData transKeyViewData = this.patternView
                .getTransKeyViewData();
        resultIntent.putExtra("mTK_secureKey",
                cipherBase.getSecureKey());
        int cipherLength = transKeyViewData.dataLength;
        resultIntent.putExtra("mTK_dataLength", cipherLength);
        // The hex cipher data is stored unpadded. Padding added later extends only the local
        // string, so mTK_cipherData, mTK_cipherDataEx and the RSA payload all stay unpadded.
        String cipherHexString = CipherBase
                .asHexString(transKeyViewData.cipherData);
        resultIntent.putExtra("mTK_cipherData", cipherHexString);

        byte attachmentKey[] = cipherBase.getSecureKey();

        // A keyed hash of the lowercased hex, using the secure key and the argument 16, is
        // hex-encoded and prefixed to form mTK_cipherDataEx.
        String debugHash = CipherBase.asHexString(DebugHasher
                .hash(cipherHexString
                        .toLowerCase(), attachmentKey, 16));
        String cipherDataEx = debugHash + cipherHexString;
        resultIntent.putExtra("mTK_cipherDataEx",
                cipherDataEx);
        // Joins a prefix, the hex secure key and the hex cipher data. The timestamped variant then
        // prepends another prefix and the encrypted hex timestamp to this whole string.
        String cipherAndSecureKey = LogTags.decodeString("")
                + CipherBase
                .asHexString(cipherBase.getSecureKey()) + CipherBase.asHexString(transKeyViewData.cipherData);
        resultIntent.putExtra("mTK_secureData",
                cipherAndSecureKey);

        cipherAndSecureKey = KeyDerivationBase.decodeString("")
                + cipherBase.getEncHexTimestamp()
                + cipherAndSecureKey;
        resultIntent.putExtra("mTK_secureDataWithTimestamp",
                cipherAndSecureKey);

        String rsa_key = transKeyViewData.rsaPublicKey;

        // Runs only for a non-null, non-empty public key. RsaHelper.mode is static, so setting it
        // affects every later RsaHelper call in the process.
        if (rsa_key != null && !rsa_key.equals("")) {

            RsaHelper.mode = transKeyViewData.rsaMode;

            String rsaPayload = RsaHelper.encryptAndWrap(rsa_key,
                    cipherDataEx, attachmentKey);
            resultIntent.putExtra("mTK_rsa_data_format",
                    rsaPayload);

            String rsaPayloadWithTimestamp = LogTags.decodeString(
                    "")
                    + cipherBase.getEncHexTimestamp()
                    + rsaPayload;

            resultIntent
                    .putExtra(
                            "mTK_rsa_data_format_with_timestamp",
                            rsaPayloadWithTimestamp);
        }

        // Pads only when dataLength is positive and below maxDataLength, adding one encrypted
        // 16-byte block per missing unit. Example: a dataLength of 4 and a maxDataLength of 6 give
        // 2 blocks, appending 64 hex characters if each encrypted block stays 16 bytes.
        final int baseKeyLen = transKeyViewData.dataLength;
        if (baseKeyLen > 0) {

            final int fixedLength = transKeyViewData.maxDataLength;
            if (baseKeyLen < fixedLength) {
                int paddingSize = fixedLength - baseKeyLen;

                for (int x = 0; x < paddingSize; x++) {
                    byte[] paddingRawCipher = new byte[16];
                    // The first two bytes stay zero, and the remaining 14 are either random or
                    // zero.
                    paddingRawCipher[0] = 0;
                    paddingRawCipher[1] = 0;
                    if (transKeyViewData.randomPadding) {
                        RandomSource srnd = RandomSource
                                .getInstance();
                        byte[] paddingChars = new byte[14];
                        srnd.nextBytes(paddingChars);
                        System.arraycopy(paddingChars, 0,
                                paddingRawCipher, 2, 14);

                    } else {
                        // A new Java byte array is zero-filled, so without random padding every
                        // block encrypts 16 zero bytes.
                        byte[] paddingChars = new byte[14];
                        System.arraycopy(paddingChars, 0,
                                paddingRawCipher, 2, 14);

                    }

                    byte[] padding = cipherBase.encryptData(
                            paddingRawCipher, 16);
                    cipherHexString += Utils
                            .byteArrayToHex(padding);
                }

            }
        }

        // compute hash with padding options
        String debugHashPadding = CipherBase.asHexString(DebugHasher
                .hash(cipherHexString
                        .toLowerCase(), attachmentKey, 16));

        // Prefix the keyed hash to the padded cipher data
        resultIntent
                .putExtra("mTK_cipherDataExPadding",
                        debugHashPadding + cipherHexString);

        // Both the padded and unpadded forms are in the intent, so the receiver can pick either.
        return resultIntent;
    }

    public static int getUIMode(Context ctx) {
        // Masking leaves only the night bits, giving UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED, and onCreate compares the result with UI_MODE_NIGHT_YES.
        return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /**
     * Whether the pattern is drawn hidden; off by default.
     */
    public boolean isInStealthMode() {
        // Read only at the start of onCreate, before the caller's stealthMode replaces it.
        return false;
    }

}
