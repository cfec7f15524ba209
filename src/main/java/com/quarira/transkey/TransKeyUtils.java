/*
 * Static helpers for the keypad code. They format sizes, measure views, pick a keypad view class
 * from a type number, convert hex, copy an asset to a cache file, run license checks, store a
 * rearrange flag, URL-decode text and toggle capture blocking on an activity window. The only
 * shared state is the hex digit table.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quarira.transkey.util.LicenseChecker;
import com.quarira.transkey.util.LicenseFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class TransKeyUtils {
	/**
	 * bytesToHex indexes this table with values 0 to 15, so it needs at least 16 characters.
	 */
	private static final char[] hexChars = ProviderStrings.decode("").toCharArray();
	/**
	 * Positive Float and Integer values become the number plus a suffix, zero or negative give
	 * null, a String is returned as is, and null or other types give null.
	 */
	public static String toStringSize(Object size) {
		if(size != null){
			if(size instanceof Float) {
				Float fsize = (Float) size;
				if(fsize > 0) return fsize + ProviderStrings.decode("");
				else return null;
			}else if(size instanceof Integer) {
				Integer isize = (Integer) size;
				if(isize > 0) return isize + CipherBase.decodeString((Object) "");
				else return null;
			}else if(size instanceof String) {
				String ssize = (String) size;
				return ssize;
			}else return null;
		}
		return null;
	}

	public static int getHeightOfView(View view) {
		// A spec of 0 is UNSPECIFIED, so the view reports the size it wants with no parent limit.
		view.measure(0, 0);
		return view.getMeasuredHeight();
	}

	public static int getWidthOfView(View view) {
		view.measure(0, 0);
		return view.getMeasuredWidth();
	}

	public static KeypadBase getKeypadView(int keypadType, Context context, TransKeyViewData viewData, boolean isShowUpDownKey, StringBuffer typingBuffer) {
		// Type 1 gives a Qwerty keypad, 2 a security keypad, and 0 or any other value the plain
		// KeypadView.
		switch(keypadType) {
		case 1 :
			return new QwertyKeypadView(context, viewData, isShowUpDownKey, typingBuffer);
		case 2 :
			return new SecurityKeypadView(context, viewData, isShowUpDownKey, typingBuffer);
		case 0 :
		default :
			return new KeypadView(context, viewData, isShowUpDownKey, typingBuffer);
		}
	}

	public static void announceForAccessibility(View v, CharSequence text) {
		v.announceForAccessibility(text);
	}

	public static byte[] toByteArray(String hex) {
		// Two characters make one byte, high nibble first: "1f" becomes (1 << 4) + 15 = 31. An odd
		// length makes charAt(i+1) throw.
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
				+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking maps a negative byte into 0 to 255, so -1 becomes 255 and uses table entries
			// 15 and 15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = TransKeyUtils.hexChars[v >>> 4];
			hexChars[j * 2 + 1] = TransKeyUtils.hexChars[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static File getUriFromAsset(Context context, String filename) {
		InputStream in = null;
		OutputStream out = null;
		File file = null;
		// Returns the temporary copy in the cache directory, or null on an IOException; the
		// finally block closes both streams and marks the file for deletion at VM exit.
		try {
			in = context.getAssets().open(filename);
			file = File.createTempFile(CipherBase.decodeString((Object) ""), null, context.getCacheDir());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int read = 0;
			while((read = in.read(buffer)) > 0){
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(in != null) in.close();
				if(out != null) out.close();
				if(file != null) file.deleteOnExit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public static int checkPatternViewLicense(Context ctx, String licenseKey) {
		LicenseChecker lc = new LicenseChecker(ctx, licenseKey);
		return lc.checkFeature(LicenseFeature.PATTERN);
	}

	public static KeypadBase[] getKeypadView(int keypadType) {
		// Returns five null slots typed by keypad class, chosen as in the other overload.
		switch(keypadType) {
		case 1 :
			return new QwertyKeypadView[5];
		case 2 :
			return new SecurityKeypadView[5];
		case 0 :
		default :
			return new KeypadView[5];
		}
	}

	public static Activity unwrapActivity(Context context) {
		// Follows getBaseContext until an Activity; a chain ending in a non-wrapper that is not an
		// Activity makes the cast throw, and null returns null.
		while(!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper)context).getBaseContext();
		}
		return (Activity)context;
	}

	public static void setReArrangeKeypad(Context context, boolean isReArrangeKeypad) {
		SharedPreferences keypadSetting = context.getSharedPreferences(CipherBase.decodeString((Object) ""), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = keypadSetting.edit();
		editor.putBoolean(ProviderStrings.decode(""), isReArrangeKeypad);
		editor.commit();
	}

	public static int checkLicense(Context ctx, String licenseKey) {
		LicenseChecker lc = new LicenseChecker(ctx, licenseKey);
		return lc.checkAllFeatures();
	}

	public static void startPreventCapture(Context context) {
		startPreventCapture(unwrapActivity(context).getWindow());
	}

	public static void endPreventCapture(Window window) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static boolean getReArrangeKeypad(Context context) {
		boolean result = true;
		SharedPreferences settings = context.getSharedPreferences(CipherBase.decodeString((Object) ""), Context.MODE_PRIVATE);
		try {
			// A missing key, or a read that throws, yields true.
			result = settings.getBoolean(ProviderStrings.decode(""), true);
		} catch (Exception e) {
			result = true;
		}
		return result;
	}

	public static String getURLDecodedString(String encoded) {
		if(encoded == null) return null;
		String decoded = encoded;
		try {
			// replaceAll takes a regular expression; if decoding throws, the input comes back
			// unchanged.
			decoded = URLDecoder.decode(encoded.replaceAll(ProviderStrings.decode(""), CipherBase.decodeString((Object) "")), ProviderStrings.decode(""));
		} catch (Exception ex) {
		}
		return decoded;
	}

	public static void startPreventCapture(Window window) {
		// Using FLAG_SECURE as its own mask changes only that bit; endPreventCapture clears it.
		window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	public static void endPreventCapture(Context context) {
		endPreventCapture(unwrapActivity(context).getWindow());
	}
}
