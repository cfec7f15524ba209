/*
 * Wraps one SecureRandom shared through a static field. The constructor requests a named algorithm
 * and falls back to the default SecureRandom when that algorithm is unavailable. getInstance
 * returns the instance SingletonHolder builds when that class is first used.
 */
package com.quarira.transkey.util;

import com.quarira.transkey.pbkdf.PBKDF;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RandomSource {

	/**
	 * Static, so every constructor call replaces the generator all instances use.
	 */
	private static SecureRandom random;
	private final String TAG = this.getClass().getSimpleName();
	
    private RandomSource() {
		try {
			Logger2.logInfo(TAG, PBKDF.decodeString(""));
			random = SecureRandom.getInstance(com.quarira.transkey.sha.DebugHasher.decodeString(""));
		} catch (NoSuchAlgorithmException e) {
			Logger2.logInfo(TAG,
					new StringBuilder().insert(0, PBKDF.decodeString("")).append(e.getMessage()).toString());
			random = new SecureRandom();
		}
	}

	public static RandomSource getInstance() {
        return SingletonHolder.INSTANCE;
    }

	/**
	 * Returns a value from 0 to n-1; n must be positive or SecureRandom throws.
	 */
	public int nextInt(int n) {
		return random.nextInt(n);
	}

	public boolean nextBoolean() {
		return random.nextBoolean();
	}
	
	public void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}

	public RandomSource(ConstructorMarker marker) {
		this();
	}
	
}
