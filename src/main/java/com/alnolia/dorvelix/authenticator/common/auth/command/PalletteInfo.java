package com.alnolia.dorvelix.authenticator.common.auth.command;

/**
 * One palette entry (r, g, b) of a PNG descriptor in a command TLV.
 */
public class PalletteInfo {
	private short r;
	private short g;
	private short b;

	public short getR() {
		return r;
	}

	public void setR(short r) {
		this.r = r;
	}

	public short getG() {
		return g;
	}

	public void setG(short g) {
		this.g = g;
	}

	public short getB() {
		return b;
	}

	public void setB(short b) {
		this.b = b;
	}
}
