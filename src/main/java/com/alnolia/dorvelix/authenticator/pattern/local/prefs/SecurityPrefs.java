package com.alnolia.dorvelix.authenticator.pattern.local.prefs;

import android.content.Context;

/**
 * The lock pattern value kept per user in the app's private preferences; null clears it.
 */
public class SecurityPrefs {
	private static final String PREF_NAME = "lock_pattern_prefs";
	private static final String KEY_PATTERN = "pattern_";

	public static String getUserPattern(Context context, String userId) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PATTERN + userId, null);
	}

	public static void setUserPattern(Context context, String pattern, String userId) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PATTERN + userId, pattern).commit();
	}
}
