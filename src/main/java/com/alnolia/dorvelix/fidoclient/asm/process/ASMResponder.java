package com.alnolia.dorvelix.fidoclient.asm.process;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.dorvelix.fidoclient.asm.message.ASMResponse;
import com.alnolia.dorvelix.fidoclient.asm.reg.AppRegistration;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads ASM replies: GetInfo fills the ASM's authenticators and asks for their registrations,
 * GetRegistrations fills their app registrations, and Register/Authenticate hand back the
 * assertion's JSON object (Deregister an empty one).
 */
public class ASMResponder {
	private static final Gson gson = new Gson();

	/**
	 * A missing reply or a status other than 0 (UAF_ASM_STATUS_OK) throws with that status.
	 */
	public static JsonObject responseData(Intent data) throws UAFException {
		String message = (data == null) ? null : data.getStringExtra("message");
		if (message == null) {
			throw new UAFException(255);
		}
		ASMResponse res = new ASMResponse(message);
		if (res.getStatusCode() == null || res.getStatusCode() != 0) {
			throw new UAFException(res.getStatusCode() == null ? 255 : res.getStatusCode());
		}
		return res.getResponseData() == null ? new JsonObject() : gson.toJsonTree(res.getResponseData()).getAsJsonObject();
	}

	public static void getInfoResponse(Activity act, int requestCode, Intent data) throws UAFException {
		JsonObject out = responseData(data);
		int index = requestCode - ASMRequester.GETINFO_BASE;
		ASMManager.addASM(requestCode, data);
		ASM asm = ASMManager.getASMList().get(index);
		JsonElement list = out.get("Authenticators");
		if (list != null && list.isJsonArray()) {
			for (JsonElement e : list.getAsJsonArray()) {
				asm.addAuthenticatorInfo(gson.fromJson(e, AuthenticatorInfo.class));
			}
		}
		ASMManager.authenticatorCount += asm.getAuthenticatorInfos().size();
		ASMManager.currentASMCount++;
		for (AuthenticatorInfo ainfo : asm.getAuthenticatorInfos()) {
			ASMRequester.sendGetRegistrationsToASM(act, index, ainfo);
		}
	}

	/**
	 * Replies come back in the order sent, so the n-th reply of an ASM belongs to its n-th
	 * authenticator.
	 */
	public static void getRegistrationsResponse(int requestCode, Intent data) throws UAFException {
		JsonObject out = responseData(data);
		ASM asm = ASMManager.getASMList().get(requestCode - ASMRequester.GETREG_BASE);
		int slot = 0;
		while (slot < asm.getAuthenticatorInfos().size() && asm.getAppRegistration(slot) != null) {
			slot++;
		}
		AppRegistration[] regs = gson.fromJson(out.get("appRegs"), AppRegistration[].class);
		asm.setAppRegistration(slot, regs == null ? new AppRegistration[0] : regs);
		ASMManager.currentAppRegisterCount++;
	}

	public static void clear() {
		ASMManager.currentAppRegisterCount = 0;
	}
}
