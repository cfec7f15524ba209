package com.alnolia.dorvelix.fidoclient.process;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.dorvelix.fidoclient.MainActivity;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMList;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMManager;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMRequester;
import com.alnolia.dorvelix.fidoclient.asm.process.ASMResponder;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.exception.ErrorCode;
import com.alnolia.fido.uaf.exception.InvalidException;
import com.alnolia.fido.uaf.exception.UAFException;
import com.alnolia.fido.uaf.processor.AuthReq;
import com.alnolia.fido.uaf.processor.RegReq;
import com.alnolia.fido.uaf.protocol.AuthenticationResponse;
import com.alnolia.fido.uaf.protocol.AuthenticatorInfo;
import com.alnolia.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.alnolia.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.alnolia.fido.uaf.protocol.DeregisterAuthenticator;
import com.alnolia.fido.uaf.protocol.DeregistrationRequest;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.fido.uaf.protocol.RegistrationResponse;
import com.alnolia.fido.uaf.protocol.Version;
import com.alnolia.fido.uaf.util.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;

/**
 * Runs one UAF operation of the client: the "message" extra's UAF request is matched against the
 * ASMs' authenticators, the chosen ones are asked through ASMList, and the ASM's assertion goes back
 * to the calling app as the UAF response.
 */
public class UAFProcessor {
	private static RegReq regReq;
	private static AuthReq authReq;
	private static AuthenticatorInfo[][] selected;
	/** ASM Deregister replies still awaited. */
	private static int deregs;

	/**
	 * DISCOVER answers the installed authenticators. Otherwise the request's operation picks RegReq
	 * or AuthReq, which CHECK_POLICY only matches against its policy; a Dereg sends each of its keys
	 * to the ASM of its AAID. Other operations are refused with UAFException(255). A Reg, Auth or
	 * Dereg AppID that UAFFacetID.getAppid does not grant the caller's facet is refused as it rules.
	 */
	public static void ProcessRequest(Activity act, Intent intent, HashMap<String, String> auxData) throws UAFException {
		String type = intent.getStringExtra("UAFIntentType");
		if ("DISCOVER".equals(type)) {
			JsonObject data = new JsonObject();
			data.add("supportedUAFVersions", Util.gson.toJsonTree(new Version[] { new Version() }));
			data.add("availableAuthenticators", Util.gson.toJsonTree(ASMManager.getAuthenticatorInfos()));
			reply(act, "DISCOVER_RESULT", ErrorCode.NO_ERROR, "discoveryData", data.toString());
			return;
		}
		String uafMsg = UAFMessage.fromJSON(intent.getStringExtra("message")).getUafProtocolMessage();
		String channelBindings = intent.getStringExtra("channelBindings");
		String op = JsonParser.parseString(uafMsg).getAsJsonArray().get(0).getAsJsonObject()
				.getAsJsonObject("header").get("op").getAsString();
		CustomLog.logPrintable(UAFProcessor.class, "UAF op : " + op);
		try {
			String facetID = UAFFacetID.getFacetID(act);
			String appID;
			if (op.equals(Operation.Reg.toString())) {
				regReq = new RegReq();
				regReq.parseMessage(uafMsg);
				regReq.setAuthenticatorInfos(ASMManager.getAuthenticatorInfos());
				UAFFacetID.getAppid(act, regReq.getAppID(), null);
				selected = regReq.process(facetID, channelBindings);
				appID = appID(regReq.getAppID(), facetID);
			} else if (op.equals(Operation.Auth.toString())) {
				authReq = new AuthReq();
				authReq.parseMessage(uafMsg);
				UAFFacetID.getAppid(act, authReq.getAppID(), null);
				appID = appID(authReq.getAppID(), facetID);
				authReq.setAuthenticatorInfos(ASMManager.selectAuthenticatorInfos(appID));
				selected = authReq.process(facetID, channelBindings);
			} else if (op.equals(Operation.Dereg.toString())) {
				DeregistrationRequest dereg = new DeregistrationRequest();
				dereg.fromJSON(uafMsg);
				dereg.validate();
				UAFFacetID.getAppid(act, dereg.getHeader().getAppID(), null);
				for (DeregisterAuthenticator key : dereg.getAuthenticators()) {
					for (AuthenticatorInfo ainfo : ASMManager.getAuthenticatorInfos()) {
						if (ainfo.getAAID().equals(key.getAAID())) {
							deregs++;
							ASMRequester.sendDeregisterInToASM(act, appID(dereg.getHeader().getAppID(), facetID), key.getKeyID(), ainfo);
						}
					}
				}
				if (deregs == 0) {
					reply(act, "");
				}
				return;
			} else {
				throw new UAFException(255);
			}
			if ("CHECK_POLICY".equals(type)) {
				reply(act, "CHECK_POLICY_RESULT", selected == null ? ErrorCode.NO_SUITABLE_AUTHENTICATOR : ErrorCode.NO_ERROR, null, null);
			} else {
				ASMList.init(act, op, appID, auxData);
			}
		} catch (InvalidException e) {
			throw new UAFException(e.getErrorCode());
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new UAFException(255);
		}
	}

	/**
	 * GetInfo and GetRegistrations replies fill ASMManager; a Register or Authenticate reply ends
	 * the operation with the UAF response as RESULT_OK of MainActivity, the last Deregister reply
	 * with an empty UAF message.
	 */
	public static void ProcessResponse(Activity act, int requestCode, int resultCode, Intent data) throws UAFException {
		if (requestCode >= ASMRequester.GETREG_BASE) {
			ASMResponder.getRegistrationsResponse(requestCode, data);
			return;
		}
		if (requestCode >= ASMRequester.GETINFO_BASE) {
			ASMResponder.getInfoResponse(act, requestCode, data);
			return;
		}
		JsonObject out = ASMResponder.responseData(data);
		if (deregs > 0) {
			if (--deregs == 0) {
				reply(act, "");
			}
			return;
		}
		String scheme = out.get("assertionScheme").getAsString();
		String assertion = out.get("assertion").getAsString();
		String response;
		if (regReq != null) {
			AuthenticatorRegistrationAssertion a = new AuthenticatorRegistrationAssertion();
			a.setAssertionScheme(scheme);
			a.setAssertion(assertion);
			RegistrationResponse res = new RegistrationResponse();
			res.setHeader(regReq.getRegisterRequest().getHeader());
			res.setFCParams(regReq.getFinalChallengeParams());
			res.setAssertion(new AuthenticatorRegistrationAssertion[] { a });
			response = res.toJSON();
		} else if (authReq != null) {
			AuthenticatorSignAssertion a = new AuthenticatorSignAssertion();
			a.setAssertionScheme(scheme);
			a.setAssertion(assertion);
			AuthenticationResponse res = new AuthenticationResponse();
			res.setHeader(authReq.getAuthReq().getHeader());
			res.setFCParams(authReq.getFinalChallengeParams());
			res.addAssertion(a);
			response = res.toJSON();
		} else {
			throw new UAFException(255);
		}
		reply(act, response);
	}

	/** Ends the operation: the UAF response as RESULT_OK of MainActivity. */
	private static void reply(Activity act, String response) {
		UAFMessage msg = new UAFMessage();
		msg.setUafProtocolMessage(response);
		reply(act, "UAF_OPERATION_RESULT", ErrorCode.NO_ERROR, "message", msg.toJSON());
	}

	/** Ends the operation: the result of the given type, with its error code and data, as RESULT_OK of MainActivity. */
	private static void reply(Activity act, String type, short errorCode, String key, String value) {
		MainActivity.ACCESS_FIDOClient_STATE = MainActivity.ACCESS_ACCEPTED_STATE;
		Intent reply = new Intent();
		reply.putExtra("UAFIntentType", type);
		reply.putExtra("componentName", MainActivity.procAct.getComponentName().flattenToString());
		reply.putExtra("errorCode", errorCode);
		if (key != null) {
			reply.putExtra(key, value);
		}
		ASMManager.clear();
		clear();
		if (act != MainActivity.procAct) {
			act.finish();
		}
		MainActivity.procAct.setResult(Activity.RESULT_OK, reply);
		MainActivity.procAct.finish();
	}

	/** A request without an AppID stands for the caller's own facet, as in its final challenge. */
	private static String appID(String appID, String facetID) {
		return (appID == null || appID.isEmpty()) ? facetID : appID;
	}

	public static AuthenticatorInfo[][] getSelected() {
		return selected;
	}

	public static String getUsername() {
		return regReq == null ? null : regReq.getRegisterRequest().getUsername();
	}

	public static String getFinalChallenge() {
		if (regReq != null) {
			return regReq.getFinalChallengeParams();
		}
		return authReq == null ? null : authReq.getFinalChallengeParams();
	}

	public static void clear() {
		regReq = null;
		authReq = null;
		selected = null;
		deregs = 0;
		ASMList.initListDataCnt();
	}
}
