/*
 * Gives static, flag-gated logging helpers. The flags are process-wide statics that start false.
 * Only logError writes to the Android log. logPrintable and logVerbose test their flags but emit
 * nothing, and logInfo, logSystem and writeFile have empty bodies.
 */
package com.alnolia.dorvelix.fidoclient.util;

import android.util.Log;

public class CustomLog {
	
	/**
	 * Besides printable, which also has setPrintable, these flags are changed only by assigning
	 * the field directly.
	 */
	public static boolean verbose;
	public static boolean errorLogging;
	public static boolean infoLogging;
	public static boolean systemLogging;
	public static boolean fileLogging;
	public static boolean printable;
	/** Bulk test mode: MainActivity logs the test sequence banner. */
	public static boolean bulkTestMode;
	
	public static void logPrintable(Class<?> tag, String logStr) {
		if (printable) {
			String className = tag.getSimpleName();
		}
	}

	public static void logVerbose(Class<?> tag, String logStr) {
		if (verbose) {
			logStr.length();
		}
	}
	
	public static void logError(String callback, String errorMsg) {
		if (errorLogging) {
			// The callback argument does not reach the output; the tag and prefix are fixed.
			Log.e("FIDOClientLib", "[FIDOClientLib] "+errorMsg);
		}
	}

	public static void logInfo(Class<?> tag, String logStr) {
	}
	
	public static void logSystem(String tagStr, String logStr) {
	}
	
	public static void writeFile(String tagStr, String logStr) {
	}
	
	public static final String LOGPREFIX = "[FClient]";

	public static void setPrintable(boolean bPrintable) {
		printable = bPrintable;
	}
}
