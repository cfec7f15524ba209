/*
 * Holds the shared RandomSource, built through the marker constructor when this class is
 * initialized.
 */
package com.quarira.transkey.util;

class SingletonHolder {

	public final static RandomSource INSTANCE = new RandomSource(null);
	
	private SingletonHolder() {	}
	
}
