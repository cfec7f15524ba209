package com.alnolia.dorvelix.authenticator.common.asm.utility;

import android.app.Activity;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ASM's bindings of a key handle: who calls (caller ID), for which user (persona ID), and
 * the KHAccessToken made from them with the app ID and the ASM's own token.
 */
public class ASMUtility {

	/**
	 * SHA-256 over appID, ASM token, persona ID and caller ID, in that order.
	 */
	public static byte[] generateKHAccessToken(byte[] appID, byte[] asmToken, byte[] personaID, byte[] callerID) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : new byte[][]{appID, asmToken, personaID, callerID}) {
			if (part != null)
				out.write(part, 0, part.length);
		}
		return sha256(out.toByteArray());
	}

	/**
	 * The calling app's package (this app's own when it calls itself), hashed.
	 */
	public static byte[] getCallerID(Activity activity) {
		String caller = activity.getCallingPackage();
		if (caller == null)
			caller = activity.getPackageName();
		return sha256(caller.getBytes());
	}

	/**
	 * The Android user the ASM runs for.
	 */
	public static byte[] getPersonaId(Activity activity) {
		return String.valueOf(Process.myUid() / 100000).getBytes();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
