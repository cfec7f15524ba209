/*
 * Handles Register in two steps: preProcess decodes the command TLV, and process takes that
 * command plus optional biometric key data. process creates a key pair for the authenticator's
 * algorithm and a random key ID, and wraps them into a key handle. It then signs the registration
 * assertion and finally records the new registration counter and the key info in the auth DB.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.fido.uaf.auth.assertion.RegAssertion;
import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;
import com.alnolia.dorvelix.authenticator.common.auth.db.KeyInfo;
import com.alnolia.dorvelix.authenticator.common.auth.utility.RawKeyHandle;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * The authenticator's Register: a new user key pair and key ID, the key handle wrapped with the
 * authenticator's wrap key, and the registration assertion whose KRD is signed with the
 * attestation key (full attestation) or the new key itself (surrogate).
 */
public class Auth_Register {
	/**
	 * The attestation type code for full attestation; Auth_GetInfo advertises the same value.
	 */
	private static final short ATTESTATION_BASIC_FULL = 15879;

	/**
	 * Returns null when the TLV does not decode; process accepts that null and answers status 1.
	 */
	public RegisterCmd preProcess(Context context, byte[] cmdTLV) {
		try {
			return RegisterCmd.decode(cmdTLV);
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] process(Context context, RegisterCmd cmd, byte[] bioKey) throws Exception {
		RegisterCmdResp resp = new RegisterCmdResp();
		AuthDBHelper db = AuthDBHelper.getInstance(context);
		Authenticator authenticator = cmd == null ? null : db.getAuthenticator(cmd.getAuthenticatorIndex());
		if (authenticator == null) {
			CustomLog.logError("FIDO", "Auth_Register : no authenticator for the command");
			resp.setStatusCode((short) 1);
			return resp.encode();
		}
		short alg = authenticator.getAuthenticationAlg();
		short keyFormat = authenticator.getPublicKeyAlgandEncoding();
		KeyPair keyPair = CryptoHelper.generateKeyPair(alg);
		byte[] keyId = new byte[32];
		// The 32-byte key ID goes both into the key handle and into the stored KeyInfo, linking
		// the two.
		CryptoHelper.generateRandom(keyId);

		RawKeyHandle rawKeyHandle = new RawKeyHandle();
		rawKeyHandle.setKHAccessToken(cmd.getKHAccessToken());
		rawKeyHandle.setEncPrivKey(keyPair.getPrivate().getEncoded());
		rawKeyHandle.setUserName(cmd.getUserName());
		rawKeyHandle.setKeyId(keyId);
		if (bioKey != null)
			rawKeyHandle.setBioKey(bioKey);
		// The stored wrap key is itself encrypted, so it is decrypted first; without it no key
		// handle can be built, and the call throws.
		byte[] wrapKey = WrapKey.decryptWithWrapkey(context, authenticator.getWrapKey());
		if (wrapKey == null)
			throw new AuthException("wrap key를 복원하지 못함");
		byte[] keyHandle = rawKeyHandle.generateKeyHandle(wrapKey);

		// The counter is persisted only after the assertion is built; for example, a stored 4
		// gives 5, first in the assertion and then in the DB.
		int regCounter = authenticator.getRegCounter() + 1;
		byte[] publicKey = CryptoHelper.getPublicKeyBytesfromPublicKey(keyPair.getPublic(), keyFormat, alg);
		RegAssertion assertion = new RegAssertion(authenticator.getAAID(), authenticator.getAuthenticatorVersion(), alg,
				keyFormat, cmd.getFinalChallenge(), keyId, 0, regCounter, publicKey);
		PrivateKey signingKey = keyPair.getPrivate();
		// Full attestation is used when it is supported and either requested or the only choice.
		// For example, an authenticator with both kinds that gets a request for another type falls
		// to surrogate: the KRD is signed with the new key and no certificates are sent.
		if (authenticator.isAttestationFull() && (cmd.getAttestationType() == ATTESTATION_BASIC_FULL || !authenticator.isAttestationSurrogate())) {
			signingKey = CryptoHelper.getPrivateKeyfromBytes(authenticator.getAttestPrivKey(), alg);
			assertion.setCertificates(db.getAttestationCerts(authenticator.getAAID()));
		}
		assertion.setSignature(CryptoHelper.sign(signingKey, assertion.getKRD(), alg));

		KeyInfo keyInfo = new KeyInfo();
		keyInfo.setAAID(authenticator.getAAID());
		keyInfo.setKeyId(keyId);
		keyInfo.setkHAccessToken(cmd.getKHAccessToken());
		keyInfo.setSignCounter(0);
		// If either write fails, the response is status 1 with neither the assertion nor the key
		// handle.
		if (!db.updateRegCounter(authenticator.getAAID(), regCounter) || !db.insertKeyInfo(keyInfo)) {
			resp.setStatusCode((short) 1);
			return resp.encode();
		}
		resp.setStatusCode((short) 0);
		resp.setRegAssertion(assertion);
		resp.setRegAssertionTLV(assertion.encode());
		resp.setKeyHandle(keyHandle);
		return resp.encode();
	}
}
