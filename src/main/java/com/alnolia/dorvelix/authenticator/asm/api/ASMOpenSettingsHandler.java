/*
 * Runs an ASM "open settings" request as a chain of Handler stages, each posted as an empty
 * message to the same handler. The JSON request is parsed, and its authenticator index is encoded
 * into an OpenSettingsCmd TLV. That TLV goes to Auth_OpenSettings, and the returned TLV is
 * decoded. The outcome is reduced to a status code in m_statusCode. The last stage wraps that code
 * in an OpenSettingsResponse JSON, sets it as the activity result and finishes the activity.
 * Stages share state only through the member fields, so each stage relies on the fields that
 * earlier stages filled.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_OpenSettings;
import com.alnolia.dorvelix.authenticator.common.asm.command.OpenSettingsRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.OpenSettingsResponse;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.OpenSettingsCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.OpenSettingsCmdResp;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class ASMOpenSettingsHandler extends Handler {

	private static final String TAG = "ASMOpenSettingsHandler";

	/*===========================================================================*/
	/**
	 * Stage name
	 */
	/*===========================================================================*/	
	public static final int Stage1_Start = 1;
	/**
	 * Each stage value is a Message.what code. Stage1_Start is the only stage that handleMessage
	 * never posts itself, so the chain begins when a message with what == 1 reaches this handler.
	 */
	public static final int Stage2_GenerateOpenSettingsCmd = 2;
	public static final int Stage3_CallOpenSettings = 3;
	public static final int Stage4_CheckOpenSettingsCmdResp = 4;
	public static final int Stage5_ReturnOpenSettingsResponse = 5;

	/*===========================================================================*/
	/**
	 * State variables
	 */
	/*===========================================================================*/
	int m_currentStage;

	/*===========================================================================*/
	/**
	 * Member variables
	 */
	/*===========================================================================*/	
	private ASMProcessorActivity m_activity;
	private String 				   m_strRequest;

	/**
	 * Holds 0 on success and 1 on any failure in this class. It is copied into the response in
	 * Stage5, so every path must set it before posting Stage5.
	 */
	private short						   m_statusCode;

	/***** in ******/
	OpenSettingsRequest		   m_request;	

	/***** db ******/
	ASMDBHelper 				   m_asmDbHelper;

	/***** tlv ******/
	byte[]							 m_openSettingsCmdTLV;
	
	/***** resp ******/
	byte[]							 m_openSettingsRespTLV;	
	/**
	 * Filled only in Stage4, from the TLV returned by Auth_OpenSettings.
	 */
	OpenSettingsCmdResp		 m_openSettingsResp;

	/*===========================================================================*/
	/**
	 * Constructor
	 */
	/*===========================================================================*/	
	public ASMOpenSettingsHandler(final ASMProcessorActivity activity, final String strRequest, final ASMDBHelper asmDbHelper) {
		this.m_activity = activity;
		this.m_strRequest = strRequest;
		this.m_asmDbHelper = asmDbHelper;
	}

	/*===========================================================================*/
	/**
	 * Member methods
	 */
	/*===========================================================================*/
	/**
	 * Create a 'OpenSettings' command
	 */
	private byte[] createOpenSettingsCmdTLV() {
		byte[] commandTLV = null;
		OpenSettingsCmd cmd = new OpenSettingsCmd();
		// The cast keeps only the low 8 bits of the index, so an index of 300 is sent as 44.
		cmd.setAuthenticatorIndex((byte) m_request.getAuthenticatorIndex().shortValue());
		try {
			commandTLV = cmd.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			// A null return is the failure signal that Stage2 checks for.
			return null;
		}
		return commandTLV;
	}

	/**
	 * Create a 'OpenSettings' request
	 * Parse and initialize a JSON message as a OpenSettings object
	 */
	private OpenSettingsRequest createOpenSettingsRequest() {
		OpenSettingsRequest request = null;
		try {
			// Any exception thrown while parsing, not only a JSON error, turns into a null
			// request, which Stage1 treats as a failure.
			request = OpenSettingsRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return request;
	}



	/*===========================================================================*/
	/**
	 * Message handler
	 */
	/*===========================================================================*/
	@Override
	public void handleMessage(Message msg) {
		// Each case records m_currentStage and queues the next stage with sendEmptyMessage instead
		// of calling it directly, so every stage runs as its own message on this handler's Looper.
		switch (msg.what) {
		case Stage1_Start: {
			m_currentStage = Stage1_Start;

			//// Create a request
			m_request =  createOpenSettingsRequest();
			if (m_request == null) {
				// On a parse failure the flow skips the command stages and goes straight to the
				// response with status 1.
				m_statusCode = 1;
				sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				break;
			}			

			sendEmptyMessage(Stage2_GenerateOpenSettingsCmd);			
			break;
		}

		case Stage2_GenerateOpenSettingsCmd: {
			m_currentStage = Stage2_GenerateOpenSettingsCmd;
			//// Create a OpenSettings command
			m_openSettingsCmdTLV =  createOpenSettingsCmdTLV();
			if (m_openSettingsCmdTLV == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				break;
			}			
			sendEmptyMessage(Stage3_CallOpenSettings);
			break;
		}

		case Stage3_CallOpenSettings: {
			m_currentStage = Stage3_CallOpenSettings;

			// The returned TLV is stored without a check. A bad or null result only shows up as a
			// decode failure in Stage4.
			m_openSettingsRespTLV = new Auth_OpenSettings().process(m_activity, m_openSettingsCmdTLV);

			sendEmptyMessage(Stage4_CheckOpenSettingsCmdResp);
			break;
		}
		
		
		case Stage4_CheckOpenSettingsCmdResp: {
			m_currentStage = Stage4_CheckOpenSettingsCmdResp;
			
			//// check the OpenSettings response
			try {
				m_openSettingsResp = OpenSettingsCmdResp.decode(m_openSettingsRespTLV);
			} catch (AuthException e) {
				e.printStackTrace();
				m_statusCode = 1;
				sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
				break;
			}			

			// The status is preset to 0 before the authenticator's code is inspected. The branches
			// below may still change it.
			m_statusCode = 0;
			// Authenticator status 0x06 shows a confirm dialog, using a string resource looked up
			// by name, and returns. No Stage5 is posted here, so the activity is neither given a
			// result nor finished on this path.
			if(m_openSettingsResp.getStatusCode().shortValue() == 0x06) {
				m_activity.openConfirmDialog(m_activity.getString(m_activity.getResources().getIdentifier("not_support_open_setting", "string", m_activity.getPackageName())));
				return;				
			}
			else if (m_openSettingsResp.getStatusCode().shortValue() == 0) {
				//// send an open setting response		
				sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
			}
			else {
				// Every other authenticator status becomes 1. For example, an authenticator code
				// of 0x01 is reported to the caller as 1.
				m_statusCode = 1;
				sendEmptyMessage(Stage5_ReturnOpenSettingsResponse);
			}
			break;
		}
		case Stage5_ReturnOpenSettingsResponse: {
			m_currentStage = Stage5_ReturnOpenSettingsResponse;

			//// construct an open settings response message
			OpenSettingsResponse resp = new OpenSettingsResponse();
			// Only the status code is carried. No other data from the authenticator reaches the
			// caller.
			resp.setStatusCode(m_statusCode);

			//// make a JSON message
			String strResponse = resp.toJSON();

			if (FIDODebug.Debug) {
				CustomLog.logSystem("FIDO", "ASM OpenSettings 응답 메시지: " + strResponse);
			}

			//// mark the ASM access state
			ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;

			//// send a open setting response
			Intent intent = new Intent();
			// The activity result is always RESULT_OK. Success or failure travels only inside the
			// JSON status code under the "message" extra.
			intent.putExtra("message", strResponse);
			m_activity.setResult(Activity.RESULT_OK, intent);
			// Finishing the activity delivers the result intent set on the line above.
			m_activity.finish();
			break;
		}
		}
	}
}
