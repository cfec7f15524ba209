/*
 * Does the message work behind RPClientHelper. sendRequestToClient checks the server's reply and
 * launches a FIDO client through a SendFidoClient. handleActivityResult reads the client's result
 * intent, and completeOperation sends the server's final status back to the chosen client. Every
 * outcome is a Bundle holding ErrorCode and ErrorMessage, with MessageData added when there is a
 * payload. The SendFidoClient built in sendRequestToClient is shared state: handleActivityResult
 * records the selected client on it and sendCompletionStatus reads that record, so the calls must
 * run in that order.
 */
package com.alnolia.biotp.fido.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.alnolia.biotp.common.DeviceID;
import com.alnolia.biotp.common.data.DeviceIdentifier;
import com.alnolia.biotp.fido.message.exception.RPException;
import com.alnolia.biotp.util.HexConvert;
import com.alnolia.fido.uaf.application.ReturnUAFRequest;
import com.alnolia.fido.uaf.application.SendUAFResponse;
import com.alnolia.fido.uaf.application.ServerResponse;
import com.alnolia.fido.uaf.application.StatusCode;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.application.UAFResContext;

import java.util.HashMap;
import java.util.List;

public class RPUAFTypeOperation {


	/**
	 * Stays null until sendRequestToClient gets past the status check; handleActivityResult (when
	 * a componentName is present) and sendCompletionStatus use it without a null check.
	 */
	private SendFidoClient sendFC = null;
	
	public RPUAFTypeOperation() {
		sendFC = null;
	}

	/**
	 * data, its extras and the UAFIntentType extra must not be null, because each is dereferenced
	 * directly.
	 */
	public final Bundle handleActivityResult(Context context, int requestCode, Intent data) {
		@SuppressWarnings("static-access")
		String componentName = data.getExtras().getString("componentName");
		// A named component is accepted only if it is one of the activities that answer the FIDO
		// intent; a fresh FIDO intent aimed at it then becomes the selected client for the
		// completion status.
		if (componentName != null) {
			ComponentName component = ComponentName.unflattenFromString(componentName);
			if (isFidoClientComponent(context, component)) {
				Intent intent = sendFC.getFidoClientIntent();
				intent.setComponent(component);
				sendFC.setSelectedClient(intent);
			}
		}
		
		@SuppressWarnings("static-access")
		String uafIntentType = data.getExtras().getString("UAFIntentType");

		// The default result is success with no message; unknown intent types, a missing message,
		// and missing discovery data all end with it.
		Bundle bundle = createErrorBundle(RPResult.SUCCESS, null);
		String uafMessage;
		if (uafIntentType.equalsIgnoreCase("UAF_OPERATION_RESULT")) {
			@SuppressWarnings("static-access")
			short error_code = data.getExtras().getShort("errorCode");
			// A nonzero client error is passed on unchanged as the result code.
			if (error_code != 0) {
				return createErrorBundle(error_code, "Errorcode from FIDO Client is " + error_code);
			}

			@SuppressWarnings("static-access")
			String msg = data.getExtras().getString("message");
			if (msg == null) return bundle;

			SendUAFResponse response = new SendUAFResponse();
			response.setUafResponse(msg);
			// For registration the response also carries a context with the hex device id, the
			// device code and the package name.
			if(requestCode == OTPConstants.REG_REQUEST_CODE) {
				
				DeviceIdentifier deviceIdentifier = DeviceID.getAndroidId(context);
				UAFResContext resContext = new UAFResContext();
				resContext.setDeviceId(HexConvert.asHex(deviceIdentifier.getDeviceId()));
				resContext.setDeviceType(deviceIdentifier.getDeviceCode());
				resContext.setPkgName(context.getPackageName());
				
				response.setContext(resContext.toJSON());
			}
			uafMessage = response.toJSON();
			bundle.putString(RPClientHelper.messageKey, uafMessage);
		}else if (uafIntentType.equalsIgnoreCase("DISCOVER_RESULT")) {
			@SuppressWarnings("static-access")
			short error_code = data.getExtras().getShort("errorCode");
			if(error_code != 0)
				return createErrorBundle(RPResult.ERROR_UNKONW, "Discover failed");
				
			@SuppressWarnings("static-access")
			String discoveryData = data.getExtras().getString("discoveryData");
			if(discoveryData != null) {
				bundle.putString(RPClientHelper.messageKey, discoveryData);
				return bundle;
			}
		}else if (uafIntentType.equalsIgnoreCase("CHECK_POLICY_RESULT")) {
				@SuppressWarnings("static-access")
				short error_code = data.getExtras().getShort("errorCode");
				if(error_code !=0) {
					return createErrorBundle(error_code, "Check Policy failed\n" + RPException.getErrorMessage(error_code));
				}
				
				bundle.putString(RPClientHelper.messageKey, "SUCCESS");
				return bundle;
				
		}else {
			return bundle;
		}
		
		return bundle;
	}
	
	/**
	 * The match is by exact package name and class name against the activities that resolve the
	 * FIDO intent.
	 */
	private boolean isFidoClientComponent(Context context, ComponentName component) {
		if (component == null) {
			return false;
		}
		List<ResolveInfo> activities = context.getPackageManager()
				.queryIntentActivities(sendFC.getFidoClientIntent(), PackageManager.GET_META_DATA);
		if (activities == null) {
			return false;
		}
		for (ResolveInfo rInfo : activities) {
			if (rInfo.activityInfo != null
					&& component.getPackageName().equals(rInfo.activityInfo.packageName)
					&& component.getClassName().equals(rInfo.activityInfo.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used for successes as well as errors; callers add MessageData to it as needed.
	 */
	public final Bundle createErrorBundle(int errorCode, String description) {
		Bundle bundle = new Bundle();
		bundle.putInt(RPClientHelper.errCodeKey, errorCode);
		bundle.putString(RPClientHelper.errMsgKey, description);
		return bundle;
	}

	/**
	 * Parses the server's final response, forwards its status to the selected client, and then
	 * turns that status into a result code.
	 */
	public final Bundle completeOperation(Context mContext, String getUafMsg) {
		if (getUafMsg == null || getUafMsg.isEmpty()) {
			return createErrorBundle(RPResult.ERROR_HTTP_EXCEPTION, "server response is null");
		}

		ServerResponse response;

		try {
			response = ServerResponse.fromJSON(getUafMsg);
		} catch (Exception e) {
			e.printStackTrace();
			return createErrorBundle(RPResult.ERROR_UNKONW, e.getMessage());
		}

		int statusCode = response.getStatusCode();

		try {
			// The completion status goes to the client before statusCode is checked, so the client
			// is told about a server failure too; the new request's protocol message, if any, goes
			// along as the message.
			String newUafRequest = response.getNewUAFRequest();
			if (newUafRequest != null) {
				UAFMessage uafMessage = UAFMessage.fromJSON(newUafRequest);
				
				sendCompletionStatus(mContext, (short) statusCode ,uafMessage.getUafProtocolMessage());
                }else{
                	sendCompletionStatus(mContext, (short) statusCode , null);
                }
		} catch (Exception e) {
			e.printStackTrace();
			return createErrorBundle(RPResult.ERROR_UNKONW, e.getMessage());
		}

		// A non-OK server status becomes ERROR_AUTHENTICATION_FAIL_SERVER, with the status number
		// as text.
		if (statusCode != StatusCode.OK) {
			return createErrorBundle(RPResult.ERROR_AUTHENTICATION_FAIL_SERVER,  String.valueOf(statusCode) );
		}else {
			return createErrorBundle(RPResult.SUCCESS,  "SUCCESS" );
		}
		
	}

	/**
	 * Checks the server's ReturnUAFRequest and, when its status is OK, resolves and launches the
	 * FIDO client with the contained UAF request.
	 */
	public final Bundle sendRequestToClient(Context context, String msg, String cbData, int requestCode, String uafIntentType, int callFidoType,
			boolean isSilent, HashMap<String, String> fingerMsg) {
		if (msg == null || msg.isEmpty() ) {
			return createErrorBundle(RPResult.ERROR_INVAILD_PARAMETER, "Server response is null");
		}
		
		ReturnUAFRequest response;
		try {
			response = ReturnUAFRequest.fromJSON(msg);
		} catch (Exception e) {
			// A parse failure and a null parse result both give ERROR_HTTP_EXCEPTION, each with
			// its own description.
			return createErrorBundle(RPResult.ERROR_HTTP_EXCEPTION, "ReturnUAFRequest decoding error");
		}
		if (response == null) {
			return createErrorBundle(RPResult.ERROR_HTTP_EXCEPTION, "ReturnUAFRequest is null");
		}
		
		int status_code = (int)response.getStatusCode();
		if (status_code != StatusCode.OK ) {
			// A non-OK server status stops the flow before any client is launched.
			return createErrorBundle(RPResult.ERROR_STATUSCODE,  String.valueOf(status_code) );
		}
		
		String uafMessage = response.getUafRequest();
		
		// A new SendFidoClient per request discards any client selected in an earlier exchange.
		sendFC = new SendFidoClient();
		Bundle bundle = createErrorBundle(RPResult.SUCCESS, "SUCCESS");
		
		
		try {
			if(!sendFC.resolveFidoClient(context, callFidoType)) {
				return createErrorBundle(RPResult.ERROR_NOT_MATCH_FIDO_CLIENT, "FIDO Client does not install");
			}
				
			sendFC.launchFidoClient(uafIntentType, uafMessage, cbData, requestCode, callFidoType, isSilent, fingerMsg);
			
			return bundle;
		} catch (RPException e) {
			e.printStackTrace();
			// An RPException from launchFidoClient, such as a missing message or missing channel
			// bindings, gives code 255 with the exception's message.
			return createErrorBundle(255, e.getMessage());
		}
	}

	/**
	 * context must be an Activity; the client's answer comes back under AUTH_FIN_CODE.
	 */
	public final void sendCompletionStatus(Context context, short status, String errorMsg) throws RPException {
		Intent intent = sendFC.getSelectedClient();
		if (intent == null) {
			throw new RPException("Not initialized Fido client app");
		}

		intent.putExtra("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS");
		// The status is put as a short extra named responseCode.
		intent.putExtra("responseCode", status);
		if (errorMsg != null) {
			intent.putExtra("message", errorMsg);
		}
		((Activity) context).startActivityForResult(intent, OTPConstants.AUTH_FIN_CODE);
	}
}
