/*
 * Checks only that the command's authenticator index exists in the auth DB, and answers with that
 * status. A command that fails to decode leaves status 1. Only a failure to encode the response
 * returns null.
 */
package com.alnolia.dorvelix.authenticator.auth.api;

import android.content.Context;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.dorvelix.authenticator.common.auth.command.OpenSettingsCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.OpenSettingsCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;

/**
 * The authenticator's OpenSettings: status 0 for an installed authenticator index, 1 otherwise.
 * The settings screen itself is opened by the ASM.
 */
public class Auth_OpenSettings {

	public byte[] process(Context context, byte[] cmdTLV) {
		OpenSettingsCmdResp resp = new OpenSettingsCmdResp();
		short status = 1;
		try {
			OpenSettingsCmd cmd = OpenSettingsCmd.decode(cmdTLV);
			// The index is narrowed to a byte before the DB lookup.
			if (AuthDBHelper.getInstance(context).getAuthenticator(cmd.getAuthenticatorIndex().byteValue()) != null)
				status = 0;
		} catch (AuthException e) {
			e.printStackTrace();
		}
		resp.setStatusCode(status);
		try {
			return resp.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}
	}
}
