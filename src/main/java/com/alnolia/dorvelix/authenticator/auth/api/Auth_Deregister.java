/*
 * Handles a Deregister command TLV by decoding it, finding the authenticator by index, and
 * deleting the stored key info for the key ID only when the access tokens match. The response
 * carries status 0 only after a deletion. A decode failure, an unknown index, an unknown key, a
 * token mismatch or a failed delete each leave status 1.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.command.DeregisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.DeregisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.Authenticator;
import com.alnolia.dorvelix.authenticator.common.auth.db.KeyInfo;

import java.util.Arrays;

/**
 * The authenticator's Deregister: deletes the key of the given key ID when the KHAccessToken
 * matches the one it was registered with. Status 0 on success, 1 otherwise.
 */
public class Auth_Deregister {

	public byte[] process(Context context, byte[] cmdTLV) {
		short status = 1;
		try {
			DeregisterCmd cmd = DeregisterCmd.decode(cmdTLV);
			AuthDBHelper db = AuthDBHelper.getInstance(context);
			Authenticator authenticator = db.getAuthenticator(cmd.getAuthenticatorIndex());
			if (authenticator != null) {
				KeyInfo keyInfo = db.getKeyInfo(authenticator.getAAID(), cmd.getKeyId());
				// The && chain short-circuits, so the delete runs only after the key exists and
				// its token matches.
				if (keyInfo != null && Arrays.equals(keyInfo.getkHAccessToken(), cmd.getKHAccessToken())
						&& db.deleteKeyInfo(authenticator.getAAID(), cmd.getKeyId()))
					status = 0;
			}
		} catch (AuthException e) {
			e.printStackTrace();
		}
		return DeregisterCmdResp.encode(status);
	}
}
