/*
 * Hosts a pattern-entry view inside a parent layout supplied by the caller and turns each finished
 * pattern into a result Intent for a listener. The constructor reads cipher settings and display
 * options from the launching Intent's extras, configures the view and registers this object as the
 * view's pattern listener. The view then calls back onPatternStart, onPatternCellAdded and
 * onPatternDetected. Detection reports done or cancel depending on pattern length and schedules
 * the clear task. addPatternCtrlView attaches the view only after a license check passes,
 * removePatternCtrlView detaches it, and ctrlViewAdded makes repeated calls of either one do
 * nothing.
 */
package com.quarira.transkey.pattern;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import com.quarira.transkey.pattern.zhanghai.Cell;
import com.quarira.transkey.pattern.zhanghai.DisplayMode;
import com.quarira.transkey.pattern.zhanghai.OnPatternListener;
import com.quarira.transkey.sha.DebugHasher;
import com.quarira.transkey.sha.Decoder;
import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.LicenseFeature;
import com.quarira.transkey.util.Logger2;
import com.quarira.transkey.util.RandomSource;

import java.util.List;

public class TransKeyPatternManager implements OnPatternListener {

    /**
     * Static, so all instances share it; each applyIntentData call that finds extras overwrites it
     * with that Intent's clearPatternDelay, and the last manager built sets the delay for every
     * manager.
     */
    public static int CLEAR_PATTERN_DELAY_MILLI = 700;
    
    private ITransKeyActionListener actionListener;
    private Context context;
    private TransKeyPatternView patternView;
    private ViewGroup parentView;
    private final String tag = getClass().getSimpleName();
    protected TransKeyViewData viewData;
    private boolean ctrlViewAdded = false;
    /**
     * Set true by onPatternStart and false by onPatternDetected; other code reads it only through
     * the static isPatternInProgress.
     */
    private boolean patternInProgress = false;
    
    /**
     * Created once and posted on the pattern view after every detection, delayed by
     * CLEAR_PATTERN_DELAY_MILLI.
     */
    private final Runnable clearPatternTask = new ClearPatternRunnable(this);

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {
    	Logger2.logInfo(tag, CipherBase.decodeString((Object) ""));

    	// Vibrates on each added cell when the view data enables it, using the duration and
    	// intensity from that data.
    	if (this.viewData.vibrationEnabled)
    	{
    		Utils.vibrate(context, this.viewData.vibrateMillis, this.viewData.vibrateIntensity);
    	}
    }

    private void applyIntentData(Intent intent) {
        
        Bundle extras = intent.getExtras();
        // The caller must supply extras: when there are none, viewData stays null and the later
        // reads of its fields in the constructor's callers and callbacks would throw.
        if(extras != null) {
            
            TransKeyCipher transKeyCipher = new TransKeyCipher(extras.getString("mTK_cryptAlgorithm"));
            transKeyCipher.setSecureKeyWithPBKDF(
            		extras.getByteArray("mTK_secureKey"),
            		extras.getByteArray(""),
            		extras.getByteArray(""),
            		extras.getInt("mTK_Pbkdf_initalVector", 0));
            this.viewData = new TransKeyViewData(extras);
            // Holds only the night bits of the configuration, so the checks below compare it
            // directly with UI_MODE_NIGHT_YES.
            this.viewData.uiMode = getUIMode(context);
            Logger2.logInfo(tag, CipherBase.decodeString((Object) "") + viewData.talkBackText);
            patternView.setTalkBack(viewData.talkBackText);
            patternView.setTransKeyViewData(viewData);

            if (viewData.uiMode == Configuration.UI_MODE_NIGHT_YES && viewData.darkModeEnabled) {
               	patternView.setBackgroundColor(Color.parseColor(Decoder.decode("")));
            }
            patternView.setTransKeyCipher(transKeyCipher);
            
            // Runs before setPatternColor so that in dark mode the replacement color, not the one
            // from the Intent, reaches the view.
            if (viewData.uiMode == Configuration.UI_MODE_NIGHT_YES && viewData.darkModeEnabled) {
            	viewData.patternColor = Color.parseColor(CipherBase.decodeString((Object) ""));
            }
            
            patternView.setPatternColor(viewData.patternColor, viewData.lineColor, viewData.dotColor, viewData.errorColor, viewData.successColor);
            patternView.setInStealthMode(viewData.stealthMode); //switch between pattern lock mode and invisible mode
            patternView.setDotSizeRatio(viewData.dotSizeRatio);
            patternView.setLineSizeRatio(viewData.lineSizeRatio);
            patternView.setHitFactor(viewData.hitFactor);
            CLEAR_PATTERN_DELAY_MILLI = viewData.clearPatternDelay;
        }
        
    }
    
    /**
     * Clears the drawn pattern before detaching the view.
     */
    public void removePatternCtrlView() {
        if (ctrlViewAdded) {
            patternView.clearPattern();
            parentView.removeView(patternView);
            ctrlViewAdded = false;
        }
    }

    /**
     * Reads the cipher and view data back from the view, not from this manager's fields, so the
     * result reflects what the view holds when the pattern is detected.
     */
    private Intent buildResultIntent() {
    	
        Intent result = new Intent();
        CipherBase cipher = patternView.getTransKeyCipher();
        TransKeyViewData viewData = patternView.getTransKeyViewData();
        result.putExtra("mTK_secureKey", cipher.getSecureKey());
        result.putExtra("mTK_dataLength", viewData.dataLength);
        String cipherDataHex = CipherBase.asHexString(viewData.cipherData);
        result.putExtra("mTK_cipherData", cipherDataHex);
        
        byte[] key = cipher.getSecureKey();
        // cipherDataEx is the hex of DebugHasher.computeHash over the lowercased cipher hex, with
        // the secure key and length 16, followed by that same cipher hex.
        String hashLeftSide = CipherBase.asHexString(DebugHasher.computeHash(cipherDataHex.toLowerCase(), key, 16));
        String cipherDataEx = hashLeftSide + cipherDataHex;
        result.putExtra("mTK_cipherDataEx", cipherDataEx);

        String secureData = Decoder.decode("") + CipherBase.asHexString(cipher.getSecureKey()) + CipherBase.asHexString(viewData.cipherData);
        result.putExtra("mTK_secureData", secureData);
        result.putExtra("mTK_secureDataWithTimestamp", CipherBase.decodeString((Object) "") + cipher.getEncHexTimestamp() + secureData);

        // RSA extras are added only for a non-empty rsaKey. RsaHelper.mode is a static field, so
        // the mode set here stays in place for any later RsaHelper call.
        if(viewData.rsaKey != null && !viewData.rsaKey.equals("")) {
        	
        	RsaHelper.mode = viewData.rsaMode;
            String keyWrapped = RsaHelper.encryptAndWrap(viewData.rsaKey, cipherDataEx, key);
            result.putExtra("mTK_rsa_data_format", keyWrapped); 
            result.putExtra("mTK_rsa_data_format_with_timestamp", Decoder.decode("") + cipher.getEncHexTimestamp() + keyWrapped);
        }
        
		// pad the cipher data with encrypted dummy blocks up to the maximum length
		if (viewData.dataLength > 0 && viewData.dataLength < viewData.maxLength)
		{
			// For example, dataLength 4 and maxLength 10 append six blocks. Nothing is appended
			// when dataLength is 0 or already reaches maxLength.
			int paddingBlocks = viewData.maxLength - viewData.dataLength;
			for (int i = 0; i < paddingBlocks; ++i)
			{
				// Each block is 16 bytes: two zero bytes, then 14 random or 14 zero bytes,
				// encrypted with the same cipher and appended to cipherDataHex as hex.
				byte[] block = new byte[16];
				block[0] = 0;
				block[1] = 0;
				if (viewData.insertRandomPadding)
				{
					RandomSource randomSource = RandomSource.getInstance();
					byte[] randomBytes = new byte[14];
					randomSource.nextBytes(randomBytes);
					System.arraycopy(randomBytes, 0, block, 2, 14);
				}
				else 
				{
					System.arraycopy(new byte[14], 0, block, 2, 14);
				}
				String paddedText = Utils.byteArrayToHex(cipher.encryptData(block, 16));
                cipherDataHex += paddedText;
			}
		}

        // The hash is computed over the padded hex, not the unpadded hex used for cipherDataEx.
        String paddingHash = CipherBase.asHexString(DebugHasher.computeHash(cipherDataHex.toLowerCase(), key, 16));
        result.putExtra("mTK_cipherDataExPadding", paddingHash + cipherDataHex);
        
        return result;
        
    }

    public TransKeyPatternManager(Context context, Intent intent, ViewGroup parentView) {
        this.context = context;

        TransKeyPatternView patternViewNew = new TransKeyPatternView(context);
        this.patternView = patternViewNew;
        
        this.parentView = parentView;

        // patternView must already exist here, because applyIntentData configures it.
        applyIntentData(intent);
        patternView.setTransKeyViewData(viewData);
        patternView.setOnPatternListener(this);
    }
    
    public void setPadding(int left, int top, int right, int bottom) {
        patternView.setPadding(left, top, right, bottom);
    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
    	
    	Logger2.logInfo(tag, Decoder.decode(""));
    	patternInProgress = false;
        // A pattern shorter than minimumSize switches the view to the wrong state and still sends
        // a full result Intent, but through cancel; any longer pattern goes to done. In both cases
        // the clear task is scheduled afterwards.
        if (pattern.size() < viewData.minimumSize) {
        	
        	Logger2.logInfo(tag, CipherBase.decodeString((Object) ""));        	
            patternView.setDisplayMode(DisplayMode.WRONG);
            if (actionListener != null) {
            	actionListener.cancel(buildResultIntent());
			}
		}
        else {
            if (actionListener != null) {
                actionListener.done(buildResultIntent());
            }
        }
        
        patternView.postDelayed(clearPatternTask, CLEAR_PATTERN_DELAY_MILLI);
    }
    
    /**
     * When the PATTERN feature check fails, returns its negative code and shows that code in a
     * toast. Otherwise attaches the view with params once and returns 0. Calling it again while
     * the view is attached leaves the earlier params in place.
     */
    public int addPatternCtrlView(RelativeLayout.LayoutParams params) {
    	
    	int ret;
    	LicenseChecker licenseChecker = new LicenseChecker(context.getApplicationContext(), viewData.featureFlags); 
	    ret = licenseChecker.checkFeature(LicenseFeature.PATTERN);
	    if (ret < 0) {
	    	String licErr = Decoder.decode("");
	    	Toast.makeText(context, licErr + ret, Toast.LENGTH_LONG).show();
	    	return ret;
	    }
    	
        if (ctrlViewAdded == false) {
            patternView.setLayoutParams(params);
            parentView.addView(patternView);
            ctrlViewAdded = true;
        }
        
        return 0;
    }

    @Override
    public void onPatternCleared() {
    	
    	Logger2.logInfo(tag, Decoder.decode(""));
    }

    @Override
    public void onPatternStart() {
    	
    	Logger2.logInfo(tag, CipherBase.decodeString((Object) ""));
    	patternInProgress = true;
    }

	public void setiTransKeyActionListener(ITransKeyActionListener actionListener) {
		this.actionListener = actionListener;
        }
	
	/**
	 * Static accessor that exposes the view owned by the given manager.
	 */
	public static TransKeyPatternView getPatternView(TransKeyPatternManager manager) {
		return manager.patternView;
	}
	
    public static boolean isPatternInProgress(TransKeyPatternManager manager) {
        return manager.patternInProgress;
    }
	
	public static int getUIMode(Context context) {
        int retVal;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Masking with UI_MODE_NIGHT_MASK leaves UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
        // UI_MODE_NIGHT_UNDEFINED.
        retVal = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return retVal;
    }
	
}
