package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.dorvelix.authenticator.common.auth.db.AuthConfig;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;

/**
 * Keeps the user verification token the ASM handed in after a successful local verification,
 * so that a later Sign command carrying it passes without verifying the user again.
 */
public class Auth_TokenUpdater {

	/**
	 * Returns the stored token, or null when there is none to store or the config can't be written.
	 */
	public static byte[] update(Context context, byte[] uvToken) {
		if (uvToken == null)
			return null;
		AuthDBHelper db = AuthDBHelper.getInstance(context);
		AuthConfig config = db.getAuthConfig();
		if (config == null)
			return null;
		config.setTokenValue(uvToken);
		config.setTokenCreationTime(System.currentTimeMillis());
		return db.updateAuthConfig(config) ? uvToken : null;
	}

	/**
	 * True when uvToken is the stored token and its lifetime (seconds, 0 for none) has not run out.
	 */
	static boolean isValid(Context context, byte[] uvToken) {
		AuthConfig config = AuthDBHelper.getInstance(context).getAuthConfig();
		if (config == null || uvToken == null || !java.util.Arrays.equals(config.getTokenValue(), uvToken))
			return false;
		int lifeTime = config.getTokenLifeTime();
		return lifeTime <= 0 || System.currentTimeMillis() - config.getTokenCreationTime() <= lifeTime * 1000L;
	}
}
