package com.alnolia.fido.uaf.processor;

/**
 * A registered key as the server keeps it to check authentication assertions: the public key
 * bytes in their UAF format, that format and the signature algorithm.
 */
public class AuthPubKey {
	private final byte[] publicKey;
	private final short publicKeyFormat;
	private final short signAlgorithm;

	public AuthPubKey(byte[] publicKey, short publicKeyFormat, short signAlgorithm) {
		this.publicKey = publicKey;
		this.publicKeyFormat = publicKeyFormat;
		this.signAlgorithm = signAlgorithm;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public short getPublicKeyFormat() {
		return publicKeyFormat;
	}

	public short getSignAlgorithm() {
		return signAlgorithm;
	}
}
