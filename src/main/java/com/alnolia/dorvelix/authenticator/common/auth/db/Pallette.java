package com.alnolia.dorvelix.authenticator.common.auth.db;

/**
 * One palette entry of a stored PNG descriptor.
 */
public class Pallette {
	private byte[] aaid;
	private int seq;
	private short r;
	private short g;
	private short b;

	public byte[] getAAID() {
		return aaid;
	}

	public void setAAID(byte[] aaid) {
		this.aaid = aaid;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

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
