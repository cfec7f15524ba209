/*
 * Hosts a pattern-lock screen whose entered pattern is returned in encrypted form. onCreate reads
 * the launching intent's extras to build a TransKeyCipher and TransKeyViewData, hands both to the
 * inherited pattern view, applies styling and a license check. Pattern listener callbacks give
 * vibration feedback and reject short patterns; an accepted pattern leads to buildResultIntent,
 * which packages hex-encoded cipher data, HMAC-prefixed variants, optional RSA output and block
 * padding. Results go to the view data's callback when one is set, otherwise through setResult and
 * finish.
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
import com.quarira.transkey.ProviderStrings;
import com.quarira.transkey.TransKeyCipher;
import com.quarira.transkey.TransKeyUtils;
import com.quarira.transkey.TransKeyViewData;
import com.quarira.transkey.Utils;
import com.quarira.transkey.crypto.RsaHelper;
import com.quarira.transkey.pattern.zhanghai.BasePatternActivity;
import com.quarira.transkey.pattern.zhanghai.Cell;
import com.quarira.transkey.pattern.zhanghai.DisplayMode;
import com.quarira.transkey.pattern.zhanghai.OnPatternListener;
import com.quarira.transkey.pattern.zhanghai.PatternStatus;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.LicenseFeature;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.util.List;

public class TransKeyPatternActivity extends BasePatternActivity implements OnPatternListener {

    /**
     * Result code for finishWithFailure; it differs from RESULT_OK (-1) and RESULT_CANCELED (0),
     * so a caller can tell this exit apart.
     */
    public static final int RESULT_BACK = 1;

    private final String tag = this.getClass().getSimpleName();

    /**
     * Assigned only in onCreate when the intent has extras. The listener callbacks and finish
     * methods read these fields without null checks, so the activity expects to be launched with
     * extras.
     */
    TransKeyCipher transKeyCipher;
    TransKeyViewData transKeyViewData;

    public boolean isStealthMode() {

        return false;
    }

    public boolean acceptPattern(final List<Cell> pattern) {

        return true;
    }

    @Override
    public void onPatternDetected(final List<Cell> pattern) {

        // minPatternSize is assigned from the view data in onCreate. For example, with a minimum
        // of 4, a three-cell pattern is announced, logged and shown as TOO_SHORT, and nothing is
        // returned.
        if (pattern.size() < minPatternSize) {

            TransKeyUtils.announceForAccessibility(super.patternView,
                    DebugHasher.decode(""));
            Logger2
                    .logInfo(tag,
                            ProviderStrings.lookup(""));
            showStatus(PatternStatus.TOO_SHORT);

        } else {

            TransKeyUtils.announceForAccessibility(super.patternView,
                    DebugHasher.decode(""));

            // Only patterns that reach the minimum length produce a result.
            finishWithResult();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.patternView.setInStealthMode(isStealthMode());
        super.patternView.setOnPatternListener(this);
        super.startButton.setContentDescription(
                ProviderStrings.lookup(""));
        super.startButton.setOnClickListener(new ActivityClickListener(this));

        final Bundle extras = this.getIntent().getExtras();

        if (extras != null) {

            this.transKeyCipher = new TransKeyCipher(
                    extras.getString("mTK_cryptAlgorithm"));
            // The secure key, two further byte arrays and an integer from the extras feed the
            // PBKDF key setup; a missing integer defaults to 0.
            this.transKeyCipher.setSecureKeyWithPBKDF(
                    extras.getByteArray("mTK_secureKey"), extras
                            .getByteArray(""),
                    extras.getByteArray(""), extras
                            .getInt("mTK_Pbkdf_initalVector", 0));
            this.transKeyViewData = new TransKeyViewData(extras);

            // Stored before the night-mode checks below, which compare it with UI_MODE_NIGHT_YES.
            this.transKeyViewData.uiMode = getUIMode(super.context);

            this.patternView.setTransKeyViewData(this.transKeyViewData);
            this.patternView
                    .setTalkBack(this.transKeyViewData.talkBack);
            this.patternView.setTransKeyCipher(this.transKeyCipher);

            // The pattern color is overridden only when the device is in night mode and the caller
            // enabled nightMode.
            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES
                    && this.transKeyViewData.nightMode) {

                this.transKeyViewData.patternColor = Color
                        .parseColor(DebugHasher.decode(""));
            }
            this.patternView.setPatternColor(this.transKeyViewData.patternColor,
                    this.transKeyViewData.fillColor, this.transKeyViewData.errorColor,
                    this.transKeyViewData.lineColor, this.transKeyViewData.gridColor);
            this.patternView.setInStealthMode(this.transKeyViewData.stealthMode);
            this.patternView.setDotSizeRatio(this.transKeyViewData.dotSizeRatio);
            this.patternView.setLineSizeRatio(this.transKeyViewData.lineSizeRatio);
            this.patternView.setHitFactor(this.transKeyViewData.hitFactor);

            // bgColor is static on BasePatternActivity, so this value is shared by every instance
            // of the base class.
            BasePatternActivity.bgColor = this.transKeyViewData.bgColor;
            minPatternSize = this.transKeyViewData.minPatternSize;
            title = this.transKeyViewData.title;
            textSize = this.transKeyViewData.textSize;
            textColor = this.transKeyViewData.textColor;
            dotRadius = this.transKeyViewData.dotRadius;

            label.setText(title);

            if (this.transKeyViewData.uiMode == Configuration.UI_MODE_NIGHT_YES
                    && this.transKeyViewData.nightMode) {

                textColor = Color.parseColor(ProviderStrings.lookup(""));
            }
            label.setTextColor(textColor);

            if (this.transKeyViewData.animated) {

                // animResId must name an AnimationDrawable resource, because the background is
                // cast to that type and started.
                indicator.setBackgroundResource(animResId);
                final AnimationDrawable anim = (AnimationDrawable) indicator
                        .getBackground();
                anim.start();

            } else {

                // getIdentifier looks the drawable up by name and returns 0 when none matches,
                // which leaves the indicator without a background.
                int resourceId = this.context.getResources()
                        .getIdentifier(DebugHasher.decode(""), ProviderStrings.lookup(""),
                                this.context.getPackageName());
                indicator.setBackgroundResource(resourceId);
            }

            int errorCode = new LicenseChecker(context.getApplicationContext(),
                    this.transKeyViewData.featureFlags).checkFeature(LicenseFeature.PATTERN);
            // The check runs after the view has been configured. A negative code cancels the
            // screen, returns the code in mTK_errorMessage, shows it in a toast and finishes.
            if (errorCode < 0) {
                final Intent intent = new Intent();

                intent.putExtra("mTK_errorMessage", DebugHasher.decode("")
                        + errorCode);

                setResult(RESULT_CANCELED, intent);

                Toast.makeText(this.context, ProviderStrings.lookup("")
                        + errorCode, Toast.LENGTH_LONG).show();
                finish();

            }
        }
    }
    
    public void finishWithResult() {

        final Intent intent = buildResultIntent();

        // With a callback, the result is delivered through done() and the activity is not finished
        // here; without one, it returns RESULT_OK to the caller.
        if (transKeyViewData.callback != null) {
            transKeyViewData.callback.done(buildResultIntent());
        } else {
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void finishWithFailure() {
        setResult(RESULT_BACK);
        finish();
    }

    private Intent buildResultIntent() {

        final Intent intent = new Intent();

        // Cipher and view data are read back from the pattern view, where onCreate installed them.
        final CipherBase cipher = this.patternView.getTransKeyCipher();
        final TransKeyViewData transKeyViewData = this.patternView.getTransKeyViewData();

        intent.putExtra("mTK_secureKey", cipher.getSecureKey());
        intent.putExtra("mTK_dataLength", transKeyViewData.dataLength);

        String cipherDataString = CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_cipherData", cipherDataString);

        byte[] hmacKey = cipher.getSecureKey();
        // The digest is keyed with the secure key and taken over the lower-cased hex string. Its
        // hex form is prefixed to the cipher hex to make mTK_cipherDataEx.
        String hmac = CipherBase.asHexString(DebugHasher.digest(
                cipherDataString.toLowerCase(), hmacKey, 16));
        String cipherDataEx = hmac + cipherDataString;
        intent.putExtra("mTK_cipherDataEx", cipherDataEx);

        // secureData joins a looked-up prefix, the hex secure key and the hex cipher data; the
        // timestamped variant also prepends the encrypted hex timestamp.
        String secureData = ProviderStrings.lookup("")
                + CipherBase.asHexString(cipher.getSecureKey())
                + CipherBase.asHexString(transKeyViewData.cipherData);
        intent.putExtra("mTK_secureData", secureData);
        intent.putExtra("mTK_secureDataWithTimestamp",
                DebugHasher.decode("")
                        + cipher.getEncHexTimestamp()
                        + secureData);

        // RSA Support
        String rsaPublicKey = transKeyViewData.rsaPublicKey;
        // RSA output is added only for a non-null, non-empty public key. RsaHelper.mode is static,
        // so the mode set here stays in effect for later RsaHelper calls.
        if (rsaPublicKey != null && !rsaPublicKey.equals("")) {
            RsaHelper.mode = transKeyViewData.rsaMode;
            String rsaData = RsaHelper.encryptAndWrap(transKeyViewData.rsaPublicKey,
                    cipherDataEx, hmacKey);
            intent.putExtra("mTK_rsa_data_format", rsaData);
            intent.putExtra("mTK_rsa_data_format_with_timestamp",
                    ProviderStrings.lookup("")
                            + cipher.getEncHexTimestamp() + rsaData);
        }

        final int dataLen = transKeyViewData.dataLength;
        // Padding touches only cipherDataString. The extras above were already written from the
        // unpadded value, so only mTK_cipherDataExPadding reflects it.
        if (dataLen > 0) {
            int maxLength = transKeyViewData.maxLength;
            if (dataLen < maxLength) {
                // Pad each missing block with random data or zeros.
                int remainBlock = maxLength - dataLen;
                for (int i = 0; i < remainBlock; i++) {
                    byte[] plainBuf = new byte[16];
                    plainBuf[0] = 0;
                    plainBuf[1] = 0;
                    if (transKeyViewData.randomPadding) {
                        // random padding, the first two bytes stay zero
                        byte[] randomBytes = new byte[14];
                        RandomSource.getInstance().nextBytes(randomBytes);
                        System.arraycopy(randomBytes, 0, plainBuf, 2, 14);
                    } else {
                        // use zero padding
                        System.arraycopy(new byte[14], 0, plainBuf, 2, 14);
                    }
                    byte[] encBuf = cipher.encryptData(plainBuf, 16);
                    String encHexString = Utils.byteArrayToHex(encBuf);
                    cipherDataString += encHexString;
                }
            }
        }

        // Computed again over the padded string with the same key, so this HMAC matches the padded
        // data.
        String hmacPadding = CipherBase.asHexString(DebugHasher.digest(
                cipherDataString.toLowerCase(), hmacKey, 16));
        intent.putExtra("mTK_cipherDataExPadding", hmacPadding + cipherDataString);
        return intent;
    }

    public void finishWithCancel() {

        // A callback receives cancel(null) and the activity stays open; otherwise RESULT_CANCELED
        // is returned and the activity finishes.
        if (transKeyViewData.callback != null) {
            transKeyViewData.callback.cancel(null);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onPatternCellAdded(final List<Cell> pattern) {
        TransKeyViewData transKeyViewData = this.transKeyViewData;

        // Give feedback
        if (transKeyViewData.vibrateEnabled)
            Utils.vibrate(
                    this.context,
                    transKeyViewData.vibrateDuration,
                    transKeyViewData.vibrateIntensity);
    }

    @Override
    public void onPatternStart() {

        // Each new stroke starts from a reset pattern in CORRECT display mode.
        resetPattern();
        patternView.setDisplayMode(DisplayMode.CORRECT);
    }

    @Override
    public void onPatternCleared() {

        resetPattern();
    }

    public static int getUIMode(Context context) {
        // 0x30 masks the night-mode bits of uiMode, so the result can be compared directly with
        // Configuration.UI_MODE_NIGHT_YES.
        return context.getResources().getConfiguration().uiMode & 0x30;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // No extra state is saved; on recreation, onCreate rebuilds the cipher and view data from
        // the intent extras.
        super.onSaveInstanceState(outState);
    }

}
