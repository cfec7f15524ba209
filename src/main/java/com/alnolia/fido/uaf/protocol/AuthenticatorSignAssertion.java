package com.alnolia.fido.uaf.protocol;

import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.auth.assertion.AuthAssertion;
import com.alnolia.fido.uaf.auth.assertion.AuthAssertionDecoder;
import com.alnolia.fido.uaf.auth.crypto.CryptoHelper;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.metadata.MetadataStatement;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.ObjectCheck;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * One authentication assertion of an AuthenticationResponse: the scheme and the base64url
 * TAG_UAFV1_AUTH_ASSERTION. The server sets the registered key, the final challenge hash and the
 * transaction hashes it sent, then verify checks the signed data against them.
 */
public class AuthenticatorSignAssertion {
	private String assertionScheme;
	private String assertion;
	private Extension[] exts;
	private transient AuthAssertion authAssertion;
	private transient byte[] publicKey;
	private transient short publicKeyFormat;
	private transient short signAlgorithm;
	private transient byte[] fchHash;
	private transient byte[][] trHash;

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public Extension[] getExts() {
		return exts;
	}

	/** False when the assertion is not a well-formed UAF authentication assertion. */
	public boolean parseTLV() {
		try {
			authAssertion = new AuthAssertionDecoder().decode(Base64URLHelper.decode(assertion));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** After parseTLV. */
	public String getAAID() {
		return new String(authAssertion.getAAID());
	}

	/** After parseTLV: the key ID as base64url. */
	public String getKeyID() {
		return Base64URLHelper.encodeToString(authAssertion.getKeyId());
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKeyFormat(short publicKeyFormat) {
		this.publicKeyFormat = publicKeyFormat;
	}

	public void setSignAlgorithm(short signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	public void setFCHHash(byte[] fchHash) {
		this.fchHash = fchHash;
	}

	public void setTRHash(byte[][] trHash) {
		this.trHash = trHash;
	}

	/**
	 * True when the assertion is for the final challenge hash set here, names the metadata's
	 * AAID (when there is metadata), carries no transaction hash or one of those sent, and its
	 * signature checks with the registered key.
	 */
	public boolean verify(MetadataStatement metadata) throws UAFException {
		if (authAssertion == null && !parseTLV())
			throw new UAFException(StatusCode.BAD_REQUEST, "Assertion parsing error");
		if (metadata != null && !metadata.getAaid().equals(getAAID()))
			return false;
		if (fchHash == null || !Arrays.equals(fchHash, authAssertion.getFinalChallengeHash()))
			return false;
		byte[] tcHash = authAssertion.getTransactionContentHash();
		if (tcHash != null && tcHash.length > 0) {
			boolean found = false;
			for (int i = 0; trHash != null && i < trHash.length; i++)
				found |= Arrays.equals(tcHash, trHash[i]);
			if (!found)
				return false;
		}
		try {
			PublicKey key = CryptoHelper.getPublicKeyfromBytes(publicKey, publicKeyFormat, signAlgorithm);
			return CryptoHelper.verify(authAssertion.getSignedData(), authAssertion.getSignature(), key, signAlgorithm);
		} catch (Exception e) {
			throw new UAFException(StatusCode.BAD_REQUEST, "Assertion signature error");
		}
	}

	public void validate() throws InvalidException {
		ObjectCheck check = new ObjectCheck(this.getClass().getName());
		check.setObject(assertionScheme);
		check.nullCheck();
		check.emptyCheck();
		check.setObject(assertion);
		check.nullCheck();
		check.emptyCheck();
		if (!"UAFV1TLV".equals(assertionScheme))
			throw new InvalidException(-10, this.getClass().getName());
	}
}
