/*
 * Answers a GetInfo request through a chain of Handler messages, one stage per message, with
 * results passed between stages in fields. The request JSON is parsed and null-checked, then a
 * GetInfo command built without request data is encoded, sent to Auth_GetInfo, and the status of
 * its reply is checked. On success, the authenticator list is built from the ASM DB rows rather
 * than from the reply body. Stage 5 then sends the JSON response back as the activity result and
 * finishes the activity.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_GetInfo;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetInfoOut;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetInfoRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.GetInfoResponse;
import com.alnolia.dorvelix.authenticator.common.asm.command.Version;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.auth.command.GetInfoCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.GetInfoCmdResp;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.google.gson.Gson;

public class ASMGetInfoHandler extends Handler {
	private static final String TAG = ASMGetInfoHandler.class.getSimpleName();
	
	/**
	 * Values of Message.what; each stage posts the next one, or posts Stage5 directly on failure.
	 */
	public static final int Stage1_Start =  		1;
	public static final int Stage2_GetInfoCmd =  	2;
	public static final int Stage3_CheckGetInfoCmdResp =  	3;
	public static final int Stage4_GenerateGetInfoOut = 4;
	public static final int Stage5_ReturnGetInfoResponse =  5;
	
	int m_currentStage;
	
	private ASMProcessorActivity m_activity;
	private String m_strRequest;
	
	GetInfoRequest m_request;
	
	ASMDBHelper m_asmDbHelper;
	
	byte[] m_getInfoCmdTLV;
	byte[] m_getInfoRespTLV;
	GetInfoCmdResp m_getInfoResp;
	
	ASMAuthenticator m_authenticator;
	
	/**
	 * 0 on success and 1 on any failure, because getASMErrorCode maps every code to 1.
	 */
	private short m_statusCode;
	private GetInfoOut m_getInfoOut;
	
	public ASMGetInfoHandler(ASMProcessorActivity activity, String strRequest, ASMDBHelper asmDbHelper)
	{
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch( msg.what )
		{
			case Stage1_Start:
			{
				m_currentStage = Stage1_Start;
				
				// 입력 파라미터 파싱
				m_request = createGetInfoRequest();
				if( m_request == null )
				{
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnGetInfoResponse);
					return;
				}
				
				try {
					// The command is encoded in stage 1, so stage 2 only has to send it.
					m_getInfoCmdTLV = GetInfoCmd.encode();
				} catch (AuthException e) {
					e.printStackTrace();
					
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnGetInfoResponse);
					return;
				}
				
				sendEmptyMessage(Stage2_GetInfoCmd);
				break;
			}
			
			case Stage2_GetInfoCmd:
			{
				m_currentStage = Stage2_GetInfoCmd;
				
				Auth_GetInfo authProcessor = new Auth_GetInfo();
				// The raw TLV reply is stored as it is and decoded in the next stage.
				m_getInfoRespTLV = authProcessor.process(m_activity, m_getInfoCmdTLV);
				
				sendEmptyMessage(Stage3_CheckGetInfoCmdResp);
				break;
			}
			
			case Stage3_CheckGetInfoCmdResp:
			{
				m_currentStage = Stage3_CheckGetInfoCmdResp;
				
				try {
					m_getInfoResp = GetInfoCmdResp.decode(m_getInfoRespTLV);
				} catch (AuthException e) {
					e.printStackTrace();
					
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnGetInfoResponse);
					return;
				}
				
				// Any non-zero authenticator status ends the request; getASMErrorCode turns it
				// into 1.
				if( m_getInfoResp.getStatusCode().shortValue() != 0 )
				{
					m_statusCode = getASMErrorCode(m_getInfoResp.getStatusCode());
					sendEmptyMessage(Stage5_ReturnGetInfoResponse);
					return;
				}
				
				// Only the reply's status is used; stage 4 takes the authenticator data from the
				// DB.
				sendEmptyMessage(Stage4_GenerateGetInfoOut);
				break;
			}
			
			case Stage4_GenerateGetInfoOut:
			{
				m_currentStage = Stage4_GenerateGetInfoOut;
				
				m_getInfoOut = new GetInfoOut();				
				AuthenticatorInfo[] authenticatorInfos = getAuthenticatorInfos();
				// The array is null when the DB returns no authenticator array; it is replaced by
				// an empty one so the response always carries a list.
				if( authenticatorInfos == null )
				{								
					authenticatorInfos = new AuthenticatorInfo[0]; 
				}
				m_getInfoOut.setAuthenticators(authenticatorInfos);				
				
				m_statusCode = 0;
				sendEmptyMessage(Stage5_ReturnGetInfoResponse);	
				break;
			}
			
			case Stage5_ReturnGetInfoResponse:
			{
				m_currentStage = Stage5_ReturnGetInfoResponse;
				
				GetInfoResponse resp = new GetInfoResponse();
				resp.setStatusCode(m_statusCode);
				// Response data is attached only on success, so failures carry just the status
				// code.
				if( m_statusCode == 0 )
				{
					resp.setResponseData(m_getInfoOut);
				}
				
				String strResponse = resp.toJSON(); 
				if( FIDODebug.Debug )
					CustomLog.logSystem("FIDO", "ASM " + "GetInfo 응답 메시지: " + strResponse);
				
				// The static flag is set to accepted for every status before the result is
				// returned with RESULT_OK.
				ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;
				Intent intent = new Intent();
				intent.putExtra("message", strResponse);
				m_activity.setResult(Activity.RESULT_OK, intent);
				m_activity.finish();
				break;
			}
		}
	}

	/**
	 * Any exception during parsing is swallowed and returned as null, which stage 1 reports as
	 * status 1.
	 */
	private GetInfoRequest createGetInfoRequest()
	{
		try {
			return GetInfoRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Every input returns 1 because the switch holds no cases; for example, 0x02 gives 1 here,
	 * while the deregister handler's version gives 2.
	 */
	private short getASMErrorCode(Short getInfoErrorCode)
	{
		short retCode = 1;
		
		switch( getInfoErrorCode.shortValue() )
		{
			// 해당 오류 발생하지 않음
		}
		
		return retCode;
	}
	
	/**
	 * Maps each ASMAuthenticator row to an AuthenticatorInfo in the same order; returns null when
	 * the DB yields null, and an empty array for an empty result.
	 */
	private AuthenticatorInfo[] getAuthenticatorInfos()
	{
		AuthenticatorInfo[] authenticatorInfos = null;
		
		// ASM DB에서 Authenticator 컬렉션을 조회한다.
		ASMAuthenticator[] authenticators = m_asmDbHelper.getAllAuthenticators();
		if( authenticators == null)
		{
			return null;
		}
		else
		{
			int length = authenticators.length;
			authenticatorInfos = new AuthenticatorInfo[length];
			
			// One Gson instance parses the columns stored as JSON text: ASM versions, attestation
			// types, extension IDs and PNG descriptors.
			Gson gson = new Gson();
			for( int i=0; i < length; i++ )
			{
				authenticatorInfos[i] = new AuthenticatorInfo();
				authenticatorInfos[i].setAAID(authenticators[i].getAAID());
				// Gson returns null for a null string, so an empty column leaves the matching
				// field null.
				Version[] version = gson.fromJson(authenticators[i].getAsmVersions(), Version[].class);
				authenticatorInfos[i].setASMVersions(version);
				authenticatorInfos[i].setAssertionScheme(authenticators[i].getAssertionscheme());
				authenticatorInfos[i].setAttachmentHint(authenticators[i].getAttachmentHint());
				Short[] attestation = gson.fromJson(authenticators[i].getAttestationTypes(), Short[].class);
				authenticatorInfos[i].setAttestationTypes(attestation);
				authenticatorInfos[i].setAuthenticationAlgorithm(authenticators[i].getAuthenticationAlg());
				authenticatorInfos[i].setAuthenticatorIndex(authenticators[i].getAuthenticatorIndex());
				authenticatorInfos[i].setDescription(authenticators[i].getDescription());
				authenticatorInfos[i].setHasSettings(authenticators[i].isHasSettings());
				authenticatorInfos[i].setIcon(authenticators[i].getIcon());
				authenticatorInfos[i].setKeyProtection(authenticators[i].getKeyProtection());
				authenticatorInfos[i].setMatcherProtection(authenticators[i].getMatcherProtection());
				authenticatorInfos[i].setRoamingAuthenticator(authenticators[i].isRoamingAuthenticator());
				authenticatorInfos[i].setSecondFactorOnly(authenticators[i].isSecondFactorOnly());
				
				String[] supportedExtensionIDs = gson.fromJson(authenticators[i].getSupportedExtensionIds(), String[].class);;
				authenticatorInfos[i].setSupportedExtensionIDs(supportedExtensionIDs);
				
				authenticatorInfos[i].setTcDisplay(authenticators[i].getTCDisplay());
				authenticatorInfos[i].setTcDisplayContentType(authenticators[i].getTCContentType());
				
				DisplayPNGCharacteristicsDescriptor[] displayPNGCharacteristicsDescriptor = gson.fromJson(authenticators[i].getTCPNGs(), DisplayPNGCharacteristicsDescriptor[].class);;
				authenticatorInfos[i].setTcDisplayPNGCharacteristics(displayPNGCharacteristicsDescriptor);
				authenticatorInfos[i].setTitle(authenticators[i].getTitle());
				authenticatorInfos[i].setUserEnrolled(authenticators[i].isUserEnrolled());
				authenticatorInfos[i].setUserVerification(authenticators[i].getUserVerification());
			}
		}
		
		return authenticatorInfos;
	}
}
