/*
 * Holds the PNG limits of a display: width, height and the five IHDR header bytes, plus an
 * optional palette of rgbPalletteEntry items.
 */
package com.alnolia.fido.uaf.metadata;

/**
 * The PNG characteristics a transaction-confirmation display supports (metadata dictionary).
 */
public class DisplayPNGCharacteristicsDescriptor {
	private int width;
	private int height;
	private byte bitDepth;
	private byte colorType;
	private byte compression;
	private byte filter;
	private byte interlace;
	/**
	 * getPallettes() returns this array as it is, and it stays null when no palette is set.
	 */
	private rgbPalletteEntry[] plte;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte getBitDepth() {
		return bitDepth;
	}

	public byte getColorType() {
		return colorType;
	}

	public byte getCompression() {
		return compression;
	}

	public byte getFilter() {
		return filter;
	}

	public byte getInterlace() {
		return interlace;
	}

	public rgbPalletteEntry[] getPallettes() {
		return plte;
	}
}
