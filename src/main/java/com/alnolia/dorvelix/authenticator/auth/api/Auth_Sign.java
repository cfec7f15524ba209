/*
 * Handles a Sign command TLV, either after the caller has verified the user or with a token that
 * Auth_TokenUpdater checks. Each key handle is unwrapped with the authenticator's wrap key and
 * kept if its access token matches the command's. One match yields a signed authentication
 * assertion and an incremented sign counter. Several matches yield the user names paired with
 * their wrapped handles.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.fido.uaf.auth.assertion.AuthAssertion;
import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.command.UserNameKeyHandle;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;
import com.alnolia.dorvelix.authenticator.common.auth.db.KeyInfo;
import com.alnolia.dorvelix.authenticator.common.auth.utility.RawKeyHandle;
import com.alnolia.dorvelix.authenticator.common.auth.utility.WrapKey;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The authenticator's Sign: unwraps the key handles whose KHAccessToken matches, and with exactly
 * one signs the authentication assertion with that key; with several it returns their user names
 * for the user to choose. Without a local verification just done, the command's user
 * verification token must be the stored one (status 2 otherwise).
 */
public class Auth_Sign {

	public byte[] process(Context context, byte[] cmdTLV, boolean userVerified, byte[] bioKey) throws Exception {
		SignCmd cmd = SignCmd.decode(cmdTLV);
		SignCmdResp resp = new SignCmdResp();
		AuthDBHelper db = AuthDBHelper.getInstance(context);
		Authenticator authenticator = db.getAuthenticator(cmd.getAuthenticatorIndex().byteValue());
		if (authenticator == null)
			return status(resp, (short) 1);
		// A caller that verified the user itself passes userVerified and skips the token check;
		// otherwise an absent, different or expired token gives status 2.
		if (!userVerified && !Auth_TokenUpdater.isValid(context, cmd.getUserVerifyToken()))
			return status(resp, (short) 2);

		byte[] wrapKey = WrapKey.decryptWithWrapkey(context, authenticator.getWrapKey());
		if (wrapKey == null)
			throw new AuthException("wrap key를 복원하지 못함");
		ArrayList<RawKeyHandle> matched = new ArrayList<RawKeyHandle>();
		byte[][] keyHandles = cmd.getKeyHandles();
		ArrayList<byte[]> matchedHandles = new ArrayList<byte[]>();
		for (int i = 0; keyHandles != null && i < keyHandles.length; i++) {
			RawKeyHandle raw;
			try {
				raw = RawKeyHandle.restoreRawKeyHandle(keyHandles[i], wrapKey);
			} catch (Exception e) {
				// A handle that fails to unwrap, such as one made with another wrap key, is
				// skipped rather than failing the command.
				continue;
			}
			if (Arrays.equals(raw.getKHAccessToken(), cmd.getKHAccessToken())) {
				matched.add(raw);
				// matched and matchedHandles grow together, so index i pairs a decoded handle with
				// its original wrapped bytes.
				matchedHandles.add(keyHandles[i]);
			}
		}
		if (matched.isEmpty())
			return status(resp, (short) 1);
		if (matched.size() > 1) {
			UserNameKeyHandle[] names = new UserNameKeyHandle[matched.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = new UserNameKeyHandle(matched.get(i).getUserName(), matchedHandles.get(i));
			// Several matches count as a successful answer that holds user names and no assertion.
			resp.setStatusCode((short) 0);
			resp.setUserNameKeyHandles(names);
			return resp.encode();
		}

		RawKeyHandle raw = matched.get(0);
		KeyInfo keyInfo = db.getKeyInfo(authenticator.getAAID(), raw.getKeyId());
		if (keyInfo == null)
			return status(resp, (short) 1);
		// The counter is stored before signing, so a failed update stops the command; for example,
		// a stored 4 is saved as 5 and signed as 5.
		int signCounter = keyInfo.getSignCounter() + 1;
		keyInfo.setSignCounter(signCounter);
		if (!db.updateKeyInfo(keyInfo))
			return status(resp, (short) 1);

		short alg = authenticator.getAuthenticationAlg();
		byte[] nonce = new byte[8];
		CryptoHelper.generateRandom(nonce);
		// Without transaction content the assertion carries no transaction hash; otherwise it
		// carries the SHA-256 of the content.
		byte[] transactionHash = cmd.getTransactionContent() == null ? null : CryptoHelper.hashWithSHA256(cmd.getTransactionContent());
		AuthAssertion assertion = new AuthAssertion(authenticator.getAAID(), authenticator.getAuthenticatorVersion(), alg,
				nonce, cmd.getFinalChallenge(), transactionHash, raw.getKeyId(), signCounter);
		// The signing key is the private key carried inside the key handle, not a key from the DB.
		assertion.setSignature(CryptoHelper.sign(CryptoHelper.getPrivateKeyfromBytes(raw.getEncPrivKey(), alg),
				assertion.getSignedData(), alg));
		resp.setStatusCode((short) 0);
		resp.setAuthAssertion(assertion);
		resp.setAuthAssertionTLV(assertion.encode());
		return resp.encode();
	}

	/**
	 * Encodes a response that carries only the status code.
	 */
	private static byte[] status(SignCmdResp resp, short statusCode) throws AuthException {
		resp.setStatusCode(statusCode);
		return resp.encode();
	}
}
