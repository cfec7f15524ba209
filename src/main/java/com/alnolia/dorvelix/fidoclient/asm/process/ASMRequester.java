/*
 * Builds ASM requests and starts the ASM activity for each one with startActivityForResult, so
 * that the reply's request code routes it back. Every request carries ASM version 1.0, the
 * authenticator's index when an authenticator is given, and an args map serialized with it. The
 * class also updates ASMManager's shared counters: GetInfo sets the ASM count to 1, each
 * GetRegistrations adds one awaited registration reply, and clear zeroes that count. Register and
 * Authenticate read the username and final challenge from UAFProcessor, so they must run after it
 * has parsed the request.
 */
package com.alnolia.dorvelix.fidoclient.asm.process;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.dorvelix.authenticator.asm.api.ASMProcessorActivity;
import com.alnolia.dorvelix.fidoclient.asm.message.ASMRequest;
import com.alnolia.dorvelix.fidoclient.asm.message.Request;
import com.alnolia.dorvelix.fidoclient.process.UAFProcessor;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.fido.uaf.protocol.Version;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Sends ASM requests as "message" extras to the ASM activity. The request code tells the reply
 * apart: GETINFO_BASE or GETREG_BASE plus the ASM index, or OPERATION for Register, Authenticate
 * and Deregister.
 */
public class ASMRequester {
	/**
	 * The bases lie 16777216 apart, so an ASM index added to either stays within its own band; for
	 * example, GETREG_BASE + 2 = 150994946. UAFProcessor tests the higher GETREG_BASE first, and
	 * OPERATION falls below both bases.
	 */
	public static final int GETINFO_BASE = 134217728;
	public static final int GETREG_BASE = 150994944;
	public static final int OPERATION = 4097;

	/**
	 * Only one ASM is asked, and it sits at index 0 because the code is GETINFO_BASE itself.
	 */
	public static void sendGetInfoToASM(Activity act) {
		ASMManager.availableASMCount = 1;
		send(act, request(Request.GetInfo, null, null), GETINFO_BASE, null);
	}

	/**
	 * Called once per authenticator; ASMResponder counts the matching replies in
	 * currentAppRegisterCount.
	 */
	public static void sendGetRegistrationsToASM(Activity act, int asmIndex, AuthenticatorInfo ainfo) {
		ASMManager.availableAppRegisterCount++;
		send(act, request(Request.GetRegistrations, ainfo, null), GETREG_BASE + asmIndex, null);
	}

	public static void sendRegisterInToASM(Activity act, String appID, AuthenticatorInfo ainfo, HashMap<String, String> auxData) {
		// LinkedHashMap keeps insertion order, so the args serialize in the order they are put.
		LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
		args.put("appID", appID);
		args.put("username", UAFProcessor.getUsername());
		args.put("finalChallenge", UAFProcessor.getFinalChallenge());
		args.put("attestationType", 15879); // ATTESTATION_BASIC_FULL
		send(act, request(Request.Register, ainfo, args), OPERATION, auxData);
	}

	public static void sendAuthenticateInToASM(Activity act, String appID, AuthenticatorInfo ainfo, HashMap<String, String> auxData) {
		LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
		args.put("appID", appID);
		args.put("keyIDs", ainfo.getKeyID());
		args.put("finalChallenge", UAFProcessor.getFinalChallenge());
		send(act, request(Request.Authenticate, ainfo, args), OPERATION, auxData);
	}

	public static void sendDeregisterInToASM(Activity act, String appID, String keyID, AuthenticatorInfo ainfo) {
		LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
		args.put("appID", appID);
		args.put("keyID", keyID);
		send(act, request(Request.Deregister, ainfo, args), OPERATION, null);
	}

	/**
	 * When ainfo is null, as for GetInfo, no authenticator index is set.
	 */
	private static ASMRequest request(Request type, AuthenticatorInfo ainfo, Object args) {
		ASMRequest req = new ASMRequest(null);
		req.setRequestType(type);
		req.setAsmVersion(new Version(1, 0));
		if (ainfo != null) {
			req.setAuthenticatorIndex(ainfo.getAuthenticatorIndex());
		}
		req.setArgs(args);
		return req;
	}

	private static void send(Activity act, ASMRequest req, int requestCode, HashMap<String, String> auxData) {
		Intent intent = new Intent(act, ASMProcessorActivity.class);
		intent.putExtra("message", req.toJSON());
		// The aux data travels as a separate "fingerMsg" extra, outside the JSON message.
		if (auxData != null) {
			intent.putExtra("fingerMsg", auxData);
		}
		CustomLog.logPrintable(ASMRequester.class, "send " + requestCode + " : " + req.toJSON());
		act.startActivityForResult(intent, requestCode);
	}

	public static void clear() {
		ASMManager.availableAppRegisterCount = 0;
	}
}
