/*
 * Answers a GetRegistrations request in two Handler stages. Stage 1 parses the request and looks
 * up the authenticator by index. It then lists each app ID registered under that authenticator's
 * AAID for the calling app's caller and persona IDs, each paired with its key IDs. Stage 2 returns
 * the JSON response as the activity result and finishes the activity.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.AppRegistration;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetRegistrationsOut;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetRegistrationsRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetRegistrationsResponse;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.asm.utility.ASMUtility;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class ASMGetRegistrationsHandler extends Handler {
	private static final String TAG = ASMGetRegistrationsHandler.class.getSimpleName();

	/**
	 * Values of Message.what; stage 1 always posts stage 2, on success and on failure alike.
	 */
	public static final int Stage1_Start = 1;
	public static final int Stage2_ReturnGetRegistrationsResponse = 2;

	int m_currentStage;

	private ASMProcessorActivity m_activity;
	private String m_strRequest;

	GetRegistrationsRequest m_request;
	ASMDBHelper m_asmDbHelper;
	ASMAuthenticator m_authenticator;

	/**
	 * Stays 0 unless parsing or the index lookup fails, which sets it to 1.
	 */
	private short m_statusCode;
	private GetRegistrationsOut m_getRegistrationsOut;

	public ASMGetRegistrationsHandler(ASMProcessorActivity activity, String strRequest, ASMDBHelper asmDbHelper) {
		
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case Stage1_Start: {
			m_currentStage = Stage1_Start;

			// 입력 파라미터 파싱
			m_request = createGetRegistrationsRequest();
			if (m_request == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
				return;
			}

			short authenticatorIndex = m_request.getAuthenticatorIndex();
			ASMAuthenticator authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
			// Stored before the null check because getAppRegistrations reads the AAID from this
			// field.
			m_authenticator = authenticator;
			if (authenticator == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
				return;
			}
			
			// The DB query matches caller and persona IDs in their Base64URL string form, so both
			// are encoded first.
			String encodedCallerID = Base64URLHelper.encodeToString(ASMUtility.getCallerID(m_activity));
			String encodedPersonaId = Base64URLHelper.encodeToString(ASMUtility.getPersonaId(m_activity));
			AppRegistration[] appRegs = getAppRegistrations(encodedCallerID, encodedPersonaId);	
			
			m_getRegistrationsOut = new GetRegistrationsOut();
			m_getRegistrationsOut.setAppRegs(appRegs);

			sendEmptyMessage(Stage2_ReturnGetRegistrationsResponse);
			break;
		}

		case Stage2_ReturnGetRegistrationsResponse: {
			m_currentStage = Stage2_ReturnGetRegistrationsResponse;

			GetRegistrationsResponse resp = new GetRegistrationsResponse();
			resp.setStatusCode(m_statusCode);
			// Registrations are attached only on success; a failure returns just the status.
			if (m_statusCode == 0) {
				resp.setResponseData(m_getRegistrationsOut);
			}

			String strResponse = resp.toJSON();
			if (FIDODebug.Debug)
				CustomLog.logSystem("FIDO", "ASM " + "GetRegistrations 응답 메시지: " + strResponse);

			// The static flag is set to accepted and RESULT_OK is returned for every status.
			ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;
			Intent intent = new Intent();
			intent.putExtra("message", strResponse);
			m_activity.setResult(Activity.RESULT_OK, intent);
			m_activity.finish();
			break;
		}
		}
	}

	private GetRegistrationsRequest createGetRegistrationsRequest() {
		try {
			return GetRegistrationsRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Queries the app IDs for this AAID and the given caller and persona IDs, then runs one key ID
	 * query per app ID. A null app ID result yields an empty array, so the response lists no
	 * registrations instead of failing.
	 */
	private AppRegistration[] getAppRegistrations(String callerID, String personaID)
	{
		String[] encodedAppIDs = m_asmDbHelper.getAppIds(m_authenticator.getAAID(), callerID, personaID);
		if( encodedAppIDs == null )
		{
			return new AppRegistration[0];
		}
		else
		{
			AppRegistration[] appRegs = new AppRegistration[encodedAppIDs.length];
			for( int i = 0; i < appRegs.length; i++ )
			{
				String[] keyIDs = m_asmDbHelper.getKeyIds(m_authenticator.getAAID(), encodedAppIDs[i]);
				
				AppRegistration appReg = new AppRegistration(encodedAppIDs[i], keyIDs);
				appRegs[i] = appReg;
			}
			
			return appRegs;
		}
	}
}
