package com.alnolia.fido.uaf.metadata;

/**
 * One palette entry of a transaction-confirmation PNG (metadata dictionary rgbPaletteEntry).
 */
public class rgbPalletteEntry {
	private short r;
	private short g;
	private short b;

	public short getR() {
		return r;
	}

	public short getG() {
		return g;
	}

	public short getB() {
		return b;
	}
}
