/*
 * Licensable features, each pairing a value summed into LicenseChecker's flags with its
 * license-option label.
 */
package com.quarira.transkey.util;

public enum LicenseFeature {
	
	PATTERN(1, "PATTERN");
	
	LicenseFeature(int value, String label) {
		this.value = value;
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public int getValue() {
		return value;
	}

	final int value;
	private final String label;
	
}
