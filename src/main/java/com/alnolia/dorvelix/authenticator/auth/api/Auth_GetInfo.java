/*
 * Answers a GetInfo command TLV by reading every authenticator from the auth DB and converting
 * each one to an AuthenticatorInfo for the response. toInfo copies the stored fields one to one,
 * then adds the fixed assertion scheme and the attestation type codes the authenticator supports.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.auth.command.GetInfoCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.GetInfoCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;

import java.util.ArrayList;

/**
 * The authenticator's GetInfo: the installed authenticators from the auth DB, as a GetInfo
 * command response TLV (status 1 for a malformed command).
 */
public class Auth_GetInfo {

	public byte[] process(Context context, byte[] cmdTLV) {
		GetInfoCmdResp resp = new GetInfoCmdResp();
		try {
			// A command that fails to decode still gets an encoded response, with status 1 and no
			// authenticator list.
			if (!GetInfoCmd.decode(cmdTLV)) {
				resp.setStatusCode((short) 1);
				return resp.encode();
			}
			resp.setStatusCode((short) 0);
			resp.setAPIVersion((byte) 1);
			Authenticator[] authenticators = AuthDBHelper.getInstance(context).getAllAuthenticators();
			ArrayList<AuthenticatorInfo> infos = new ArrayList<AuthenticatorInfo>();
			// With no stored authenticators the response is status 0 with an empty list.
			if (authenticators != null) {
				for (Authenticator a : authenticators)
					infos.add(toInfo(a));
			}
			resp.setAuthenticatorInfo(infos.toArray(new AuthenticatorInfo[0]));
			return resp.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			// An AuthException from decoding, the DB or encoding ends here, and the caller gets
			// null rather than a TLV.
			return null;
		}
	}

	private static AuthenticatorInfo toInfo(Authenticator a) {
		AuthenticatorInfo info = new AuthenticatorInfo();
		info.setAuthenticatorIndex(a.getAuthenticatorIndex());
		info.setAAID(a.getAAID());
		info.setAuthenticatorType(a.getAuthenticatorType());
		info.setMaxKeyHandles(a.getMaxKeyHandles());
		info.setUserVerification(a.getUserVerification());
		info.setKeyProtection(a.getKeyProtection());
		info.setMatcherProtection(a.getMatcherProtection());
		info.setTCDisplay(a.getTCDisplay());
		info.setAuthenticationAlg(a.getAuthenticationAlg());
		info.setAssertionScheme("UAFV1TLV".getBytes());
		info.setDisplayContentType(a.getContentType());
		ArrayList<Short> types = new ArrayList<Short>();
		// 15879 is listed for full attestation and 15880 for surrogate; both may appear, or
		// neither.
		if (a.isAttestationFull())
			types.add((short) 15879);
		if (a.isAttestationSurrogate())
			types.add((short) 15880);
		info.setAttestationType(types.toArray(new Short[0]));
		return info;
	}
}
