/*
 * Runs a FIDO UAF exchange for the app through one process-wide instance. getUAFRequestMsg builds
 * the request for the server. requestOperation or requestCheckPolicy passes the server's reply to
 * a FIDO client activity. getSendUAFResponseData turns that activity's result into the message for
 * the server, and requestOperationComplete hands the server's final answer back to the client.
 * Session state (channel binding, operation name, intent type, expected request code, current
 * RPUAFTypeOperation) stays on the instance between these calls, so they must run in this order.
 * Failures come back as codes, and the last one is kept as an RPResult.
 */
package com.alnolia.biotp.fido.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.alnolia.biotp.fido.message.exception.RPException;
import com.alnolia.fido.uaf.application.GetUAFRequest;
import com.alnolia.fido.uaf.protocol.ChannelBinding;
import com.alnolia.fido.uaf.protocol.Operation;

import java.util.HashMap;

public class RPClientHelper {
	/**
	 * volatile is required for the double-checked locking in getInstance, so that other threads
	 * never see a half-built instance.
	 */
	private volatile static RPClientHelper sInstance = null;
	private String uafIntentType;
	/**
	 * -10 means no request is pending; getSendUAFResponseData accepts a result only when its
	 * request code equals this value.
	 */
	private int uafRequestCode;
	/**
	 * Stays null until the first startUafOperation, and until then getSendUAFResponseData and
	 * requestOperationComplete throw.
	 */
	private RPUAFTypeOperation rpOperObj = null;
	private ChannelBinding chBindingData;
	private String op;
	private RPResult rpResult;
	
	/**
	 * Bundle keys shared with RPUAFTypeOperation, which fills them and whose bundles this class
	 * reads.
	 */
	public static final String messageKey = "MessageData";
	public static final String errCodeKey = "ErrorCode";
	public static final String errMsgKey = "ErrorMessage";
	
	public RPClientHelper() {
		chBindingData = new ChannelBinding();
		op = null;
		rpResult = null;
		uafIntentType = "UAF_OPERATION"; //default
		uafRequestCode = -10; //default
		
	}

	public static RPClientHelper getInstance() {
		if (sInstance == null) {
			synchronized (RPClientHelper.class) {
				if (sInstance == null) {
					sInstance = new RPClientHelper();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Serializes the current channel binding, creates a fresh RPUAFTypeOperation, and lets it
	 * parse ReturnServMsg and launch the client; the ErrorCode in the returned bundle is the
	 * result.
	 */
	public final int startUafOperation(Context context, String ReturnServMsg,
			int uafRequestCode, String uafIntentType, int callFidoType, boolean isSilent,
                                  HashMap<String, String> fingerMsg) {
		if (ReturnServMsg == null) {
			return RPResult.ERROR_INVAILD_PARAMETER;
		}

		final int CallFidoType = callFidoType;
		
		if(chBindingData ==null) chBindingData = new ChannelBinding();
		// generate request to send uaf client
		int error_code;
		this.uafRequestCode = uafRequestCode;
		this.uafIntentType = uafIntentType;

        String channelBindings = chBindingData.toJSON();
		rpOperObj = new RPUAFTypeOperation();
		BaseBundle bundle = rpOperObj.sendRequestToClient(context, ReturnServMsg, channelBindings, uafRequestCode,
					uafIntentType, CallFidoType, isSilent, fingerMsg);
		error_code = bundle.getInt(RPClientHelper.errCodeKey);

		// A successful Dereg ends the session right away; other operations keep it for the
		// activity result that follows.
		if (error_code == RPResult.SUCCESS) {
			if (op != null && op.equals(Operation.Dereg.toString()))
				resetSession();
		} else {
			// Clearing the expected request code on failure makes any late activity result fail
			// the request-code check.
			this.uafRequestCode = -10;
			resetSession();
			this.setResult(error_code, bundle.getString(RPClientHelper.errMsgKey));
		}
		return error_code;
	}

	/**
	 * Replaces the channel binding and clears the op and intent type on the singleton; the request
	 * code and the operation object are left as they are.
	 */
	public final void resetSession() {
		sInstance.chBindingData = new ChannelBinding();
		sInstance.op = null;
		sInstance.uafIntentType = null;
	}

	public final void setResult(int resultCode, String description) {
		rpResult = new RPResult(resultCode, description);
	}

	/**
	 * Bundle.getShort returns 0 when the key is missing; data and its extras must not be null.
	 */
	public short getActivityErrorCode(Intent data) {
		return data.getExtras().getShort("errorCode");
	}

	public String getActivityErrorMessage(short code) {
		return RPException.getErrorMessage(code);
	}

	public RPResult getRPResult() {
		return rpResult;
	}

	/**
	 * Returns the UAF response to send to the server, or null, in which case the reason is in
	 * getRPResult.
	 */
	public String getSendUAFResponseData(Context context, int requestCode,
			int resultCode, Intent data) throws Exception {
		
		// check session initialize
		if (rpOperObj == null) {
			throw new Exception("START API : requestRegistration()");
		}

		String uafMessage=null;
		
		if ((requestCode == this.uafRequestCode) && (resultCode == Activity.RESULT_OK)) {
			BaseBundle bundle = rpOperObj.handleActivityResult(context, requestCode,data);
			int error_code = bundle.getInt(RPClientHelper.errCodeKey);
			if(error_code == RPResult.SUCCESS) {
				uafMessage = bundle.getString(RPClientHelper.messageKey);
			}else {
				resetSession();
				this.setResult(error_code, bundle.getString(RPClientHelper.errMsgKey));
			}
			

			// uafIntentType is null after a session reset
			if (!"UAF_OPERATION".equalsIgnoreCase(uafIntentType)) {
				// For CHECK_POLICY, or when the session was just reset, the session ends after
				// this one result; UAF_OPERATION keeps it for requestOperationComplete.
				resetSession();
			}
		} else {
			String description = "Unknown Error";
			// When both checks fail, the request-code mismatch takes precedence in the
			// description.
			if (requestCode != this.uafRequestCode) {
				description = "RequestCode does not same. Check Again requestCode";
			} else if (resultCode != Activity.RESULT_OK) {
				description = "Result Code is Fail";
			}
			// Reads errorCode from data's extras when present; a missing intent or extras gives 0.
			short errorCode = (data != null && data.getExtras() != null) ? getActivityErrorCode(data) : 0;
			this.setResult(errorCode, description);
		}
		// Cleared on every path so that the same result cannot be processed twice.
		this.uafRequestCode = -10;
		
		return uafMessage;
	}

	/**
	 * op must match an Operation name exactly and case-sensitively; "Dereg", for example, is
	 * stored so that startUafOperation ends the session after launching.
	 */
	public String getUAFRequestMsg(String op, String username) {
		Operation[] ops = Operation.values();
		for (Operation operation : ops) {
			if (op.equals(operation.toString())) {
				sInstance.op = op;
				GetUAFRequest request = new GetUAFRequest();
				request.setOp(op);
				request.setContext(username);
				// generate request to send server
				return request.toJSON();
			}
		}
		// No Operation matched, so the method returns null with ERROR_CHECK_STEP_API recorded.
		this.setResult(RPResult.ERROR_CHECK_STEP_API, "Check OPCODE");
		return null;
	}
	
	// activity를 호출하는 api
	public int requestCheckPolicy(Context context, String getServerMsg,
			int RequestCode, int CallFidoType) {
		// A policy check is never silent and sends no fingerMsg.
		return startUafOperation(context, getServerMsg, RequestCode,
				"CHECK_POLICY", CallFidoType, false, null);
	}

	public int requestOperation(Context context, String getServerMsg, int RequestCode, int callFidoType, boolean isSilent, HashMap<String, String> fingerMsg) {
		return startUafOperation(context, getServerMsg, RequestCode, "UAF_OPERATION", callFidoType, isSilent, fingerMsg);
	}

	public int requestOperationComplete(Context context, String getUafMsg,
			String transactionConfirmationDisplay) throws Exception {
		// check session initialize
		if (rpOperObj == null) {
			throw new Exception("START API : requestRegistration()");
		}
		BaseBundle bundle = rpOperObj.completeOperation(context, getUafMsg);

		int error_code = bundle.getInt(RPClientHelper.errCodeKey);

        // The session is reset whether the server reported success or not.
        resetSession();
		if(error_code != RPResult.SUCCESS) {
			this.setResult(error_code, bundle.getString(RPClientHelper.errMsgKey));
		}

		return error_code;
	}

	/**
	 * A null cert keeps the previous binding; because resetSession replaces the binding, the cert
	 * has to be set again after each reset and before startUafOperation.
	 */
	public void setChannelBinding(byte[] cert) {
		if(chBindingData ==null) chBindingData = new ChannelBinding();
		if (cert != null)
			chBindingData.setTLSServerCertificate(cert);
	}
}
