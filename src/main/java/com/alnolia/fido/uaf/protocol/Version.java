package com.alnolia.fido.uaf.protocol;

/**
 * A protocol version, major.minor (UAF 1.0 by default).
 */
public class Version {
	private int major = 1;
	private int minor = 0;

	public Version() {
	}

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
