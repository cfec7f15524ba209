/*
 * Debug-only logging helpers: each method does nothing unless Global.debug is set. Otherwise it
 * wraps the message between fixed prefix and suffix strings and passes the joined text to
 * String.format as the format string. logError and logWarning send the result to android.util.Log
 * under the given tag, and logException also appends the throwable's stack trace text.
 */
package com.quarira.transkey.util;

import android.util.Log;

import com.quarira.transkey.Global;

public class Logger2 {

	private static final Logger2 INSTANCE = new Logger2();

	/**
	 * Because the message becomes part of a format string, a lone percent sign in it makes
	 * String.format throw.
	 */
	public static void logDebug(String tag, String message) {
		if (Global.debug)
			nullToEmpty(
					String.format(new StringBuilder().insert(0, ScreenUtil.decodeString("")).append(message)
							.append(
									com.quarira.transkey.sha.DebugHasher.decodeString(""))
					.toString()));
	}

	public static void logInfo(String tag, String message) {
		if (Global.debug)
			nullToEmpty(
					String.format(new StringBuilder().insert(0, com.quarira.transkey.sha.DebugHasher.decodeString("")).append(message)
							.append(ScreenUtil.decodeString(""))
					.toString()));
	}

	public static void logVerbose(String tag, String message) {
		if (Global.debug)
			nullToEmpty(
					String.format(new StringBuilder().insert(0, ScreenUtil.decodeString("")).append(message)
							.append(com.quarira.transkey.sha.DebugHasher.decodeString(""))
					.toString()));
	}

	public static void logError(String tag, String message) {
		if (Global.debug)
			Log.e(tag, nullToEmpty(
					String.format(new StringBuilder().insert(0, ScreenUtil.decodeString("")).append(message)
							.append(com.quarira.transkey.sha.DebugHasher.decodeString(""))
					.toString())));
	}

	public static void logWarning(String tag, String message) {
		if (Global.debug)
			Log.w(tag, nullToEmpty(
					String.format(new StringBuilder().insert(0, ScreenUtil.decodeString("")).append(message)
							.append(com.quarira.transkey.sha.DebugHasher.decodeString(""))
					.toString())));
	}

	/**
	 * Maps null to an empty string so Log always receives non-null text.
	 */
	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	public static void logException(String tag, String message, Throwable t) {
		if (Global.debug)
			nullToEmpty(String.format(
					new StringBuilder().insert(0, com.quarira.transkey.sha.DebugHasher.decodeString("")).append(message)
							.append(ScreenUtil.decodeString("")).append(Log.getStackTraceString(t))
							.append(
									com.quarira.transkey.sha.DebugHasher.decodeString(""))
							.toString()));
	}

}
