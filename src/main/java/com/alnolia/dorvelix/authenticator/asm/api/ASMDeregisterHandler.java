/*
 * Runs a deregistration request as a chain of Handler messages. Each stage keeps its results in
 * fields and posts the next stage's code to this handler, so the stages run one message at a time
 * on the handler's looper. The request JSON is parsed and the authenticator index is checked. A KH
 * access token and a TLV command are then built and passed to Auth_Deregister, and the decoded
 * reply drives deletion of the stored registration, plus the PIN DB key for two AAIDs. Every path
 * ends at stage 5, which closes the transactions opened in stage 1 on both DB helpers, returns the
 * JSON response as the activity result and finishes the activity.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_Deregister;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.asm.command.DeregisterIn;
import com.alnolia.dorvelix.authenticator.common.asm.command.DeregisterRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.DeregisterResponse;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.asm.utility.ASMUtility;
import com.alnolia.dorvelix.authenticator.common.auth.command.DeregisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.DeregisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

public class ASMDeregisterHandler extends Handler {
	private static final String TAG = ASMDeregisterHandler.class.getSimpleName();
	
	/**
	 * Values of Message.what. Each case of handleMessage handles one value and normally posts the
	 * next, while any failure jumps straight to Stage5.
	 */
	public static final int Stage1_Start =  		1;
	public static final int Stage2_GenerateDeregisterCmd =  2;
	public static final int Stage3_CallDeregister =  	3;
	public static final int Stage4_CheckDeregisterCmdResp =  4;
	public static final int Stage5_ReturnDeregisterResponse =  5;
	
	int m_currentStage;
	
	private ASMProcessorActivity m_activity;
	private String m_strRequest;
	
	DeregisterRequest m_request;
	DeregisterIn m_deregisterIn;
	
	ASMDBHelper m_asmDbHelper;
	AuthDBHelper m_authDbHelper;
	
	byte[] m_deregisterCmdTLV;
	byte[] m_deregisterRespTLV;
	DeregisterCmdResp m_deregisterResp;
	/**
	 * Status placed in the response: 0 on success, 2 when no token is built or the authenticator
	 * reports 0x02, and 1 for every other failure.
	 */
	private short m_statusCode;
	
	public ASMDeregisterHandler(ASMProcessorActivity activity, String strRequest, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper)
	{
		m_activity = activity;
		m_strRequest = strRequest;
		m_asmDbHelper = asmDbHelper;
		m_authDbHelper = authDbHelper;		
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch( msg.what )
		{
			case Stage1_Start:
			{
				m_currentStage = Stage1_Start;
				
				
				// Transaction을 시작한다.
				m_authDbHelper.beginTransaction();
				// Both transactions are opened before any check, so every exit path posts Stage5,
				// where they are closed.
				m_asmDbHelper.beginTransaction();
				
				// 입력 파라미터 파싱
				m_request = createDeregisterRequest();
				if( m_request == null )
				{
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}

				// Deregister 정보 획득
				m_deregisterIn = m_request.getArgs();
				
				short authenticatorIndex = m_request.getAuthenticatorIndex();
				// This lookup only checks that the index exists: a null result ends the request
				// with status 1, and the object is not kept.
				ASMAuthenticator authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
				if( authenticator == null)
				{
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				
				sendEmptyMessage(Stage2_GenerateDeregisterCmd);
				break;
			}
			
			case Stage2_GenerateDeregisterCmd:
			{
				m_currentStage = Stage2_GenerateDeregisterCmd;
				
				// KH_ACCESS_TOKEN을 생성한다.
				byte[] khAccessToken = createKHAccessToken();
				if( khAccessToken == null )
				{
					m_statusCode = 2;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				
				// The command carries the index narrowed to a byte, the app ID bytes, the
				// Base64URL-decoded key ID and the token; null means encoding threw.
				m_deregisterCmdTLV = createDeregisterCmdTLV(khAccessToken);
				if( m_deregisterCmdTLV == null )
				{
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				sendEmptyMessage(Stage3_CallDeregister);
				break;
			}
			
			case Stage3_CallDeregister:
			{
				m_currentStage = Stage3_CallDeregister;
				
				Auth_Deregister authProcessor = new Auth_Deregister();
				// The raw TLV reply is stored as it is and decoded in the next stage.
				m_deregisterRespTLV = authProcessor.process(m_activity, m_deregisterCmdTLV);
				
				sendEmptyMessage(Stage4_CheckDeregisterCmdResp);
				break;
			}
			
			case Stage4_CheckDeregisterCmdResp:
			{
				m_currentStage = Stage4_CheckDeregisterCmdResp;
				
				try {
					// A reply that fails to decode ends the request with status 1.
					m_deregisterResp = DeregisterCmdResp.decode(m_deregisterRespTLV);
				} catch (AuthException e) {
					e.printStackTrace();
					
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				
				// A non-zero authenticator status is translated by getASMErrorCode, so 0x02
				// becomes 2 and 0x05 becomes 1, and no DB rows are deleted.
				if( m_deregisterResp.getStatusCode().shortValue() != 0 )
				{
					m_statusCode = getASMErrorCode(m_deregisterResp.getStatusCode());
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				
				// ASM DB에서 Key ID에 해당하는 ASMRegister 정보를 삭제
				if( !m_asmDbHelper.deleteASMRegisterInfo(m_deregisterIn.getAppID(), m_deregisterIn.getKeyID()) )
				{
					// The registration row could not be deleted, so the request reports status 1
					// and the PIN step is skipped.
					m_statusCode = 1;
					sendEmptyMessage(Stage5_ReturnDeregisterResponse);
					return;
				}
				CustomLog.logSystem("FIDO", " m_request.getAuthenticatorIndex() : " + m_request.getAuthenticatorIndex());
				
				// The AAID is looked up again by index; if no listed AAID matches, null comes back
				// and the PIN deletion is skipped.
				String aaid = getAaid(m_request.getAuthenticatorIndex());
				// PIN 계열 인증장치(pin, finger/pin)는 PIN DB의 Key ID도 삭제
				if ("0043#0002".equals(aaid) || "0043#0005".equals(aaid)) {
					PINDBHelper pinDbHelper = PINDBHelper.getInstance(m_activity);
					CustomLog.logSystem("FIDO", " pin db delete keyID : " + m_deregisterIn.getKeyID()); 
					// The key ID is passed in its Base64URL form as received, not in the decoded
					// form sent in the command.
					pinDbHelper.deleteKeyID(m_deregisterIn.getKeyID());
				}

				m_statusCode = 0;
				sendEmptyMessage(Stage5_ReturnDeregisterResponse);
				break;
			}
			
			case Stage5_ReturnDeregisterResponse:
			{
				m_currentStage = Stage5_ReturnDeregisterResponse;
				
				DeregisterResponse resp = new DeregisterResponse();
				resp.setStatusCode(m_statusCode);
				CustomLog.logSystem("FIDO", "m_statusCode : " + m_statusCode);
				// Transaction을 성공한다
				m_authDbHelper.setTransactionSuccessful();
				// This runs for every status, so both helpers are marked successful and then
				// ended, in that order, whatever m_statusCode holds.
				m_asmDbHelper.setTransactionSuccessful();
				
				// Transaction을 종료한다. 
				m_authDbHelper.endTransaction();
				m_asmDbHelper.endTransaction();
				
				String strResponse = resp.toJSON(); 
				if( FIDODebug.Debug )
					CustomLog.logSystem("FIDO", "ASM " + "Deregister 응답 메시지: " + strResponse);
				
				// The static flag on ASMProcessorActivity is set to accepted before the result is
				// delivered, for any status.
				ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;
				Intent intent = new Intent();
				intent.putExtra("message", strResponse);
				// RESULT_OK is used even for error statuses; the outcome is carried only inside
				// the JSON under the "message" extra.
				m_activity.setResult(Activity.RESULT_OK, intent);
				m_activity.finish();
				break;
			}
		}
	}
	
	/**
	 * Reads m_request and m_deregisterIn, so stage 1 must have run first; returns null when
	 * encoding throws AuthException.
	 */
	private byte[] createDeregisterCmdTLV(byte[] khAccessToken)
	{
		DeregisterCmd deregisterCmd = new DeregisterCmd();
		// The Short index is narrowed to one byte, so values above 127 wrap: for example, 200
		// becomes -56.
		deregisterCmd.setAuthenticatorIndex((byte) m_request.getAuthenticatorIndex().shortValue());
		// getBytes() here uses the platform's default charset.
		deregisterCmd.setAppId(m_deregisterIn.getAppID().getBytes());
		deregisterCmd.setKeyId(Base64URLHelper.decode(m_deregisterIn.getKeyID()));
		deregisterCmd.setKHAccessToken(khAccessToken);
		
		try {
			return deregisterCmd.encode();
		} catch (AuthException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Any exception during parsing, not only a JSON error, is swallowed and returned as null,
	 * which stage 1 turns into status 1.
	 */
	private DeregisterRequest createDeregisterRequest()
	{
		try {
			return DeregisterRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The token is derived by ASMUtility from the app ID bytes, the ASM token stored in the DB,
	 * and the activity's persona and caller IDs; a null token makes stage 2 report status 2.
	 */
	private byte[] createKHAccessToken()
	{
		String appID = m_deregisterIn.getAppID();
	
		return ASMUtility.generateKHAccessToken(appID.getBytes(), m_asmDbHelper.getASMToken(), 
				ASMUtility.getPersonaId(m_activity), 
				ASMUtility.getCallerID(m_activity));
	}
	
	/**
	 * Only authenticator status 0x02 keeps its value; every other non-zero code collapses to 1.
	 */
	private short getASMErrorCode(Short deregiserErrorCode)
	{
		short retCode = 1;
		
		switch( deregiserErrorCode.shortValue() )
		{
			case 0x02:
			{
				retCode = 2;
				break;
			}
		}
		
		return retCode;
	}
	/**
	 * aaid getter
	 * @param index (authenticator index)
	 * @return the AAID of the matching authenticator, or null if none matches
	 */
	private String getAaid(int index) {
		AuthenticatorInfo[] authenticatorInfos = null;
		// ASM DB에서 Authenticator 컬렉션을 조회한다.
		ASMDBHelper m_asmDbHelper = ASMDBHelper.getInstance(m_activity);
		// Reads all authenticators through the ASMDBHelper singleton for the activity, held in a
		// local variable that hides the field of the same name.
		ASMAuthenticator[] authenticators = m_asmDbHelper.getAllAuthenticators();
		if( authenticators == null)
		{
			return null;
		}
		else {
			int length = authenticators.length;
			authenticatorInfos = new AuthenticatorInfo[length];
			for( int i=0; i < length; i++ )
			{
				authenticatorInfos[i] = new AuthenticatorInfo();
				CustomLog.logSystem("FIDO", "##getAAID  :" + authenticators[i].getAAID() + " " + index);
				// Each authenticator is compared in turn. The first index match whose AAID is one
				// of the five listed returns that AAID; a match with any other AAID lets the scan
				// continue.
				if ( index == authenticators[i].getAuthenticatorIndex() ) {
					// Finger Print
					if ("0043#0001".equals(authenticators[i].getAAID())) {
						CustomLog.logSystem("FIDO", "##getAAID  : finger");
						return "0043#0001";
					} else if ("0043#0002".equals(authenticators[i].getAAID())) { // PIN
						CustomLog.logSystem("FIDO", "##getAAID  : pin");
						return "0043#0002";
					} else if ("0043#0003".equals(authenticators[i].getAAID())) { // Voice
						CustomLog.logSystem("FIDO", "##getAAID  : voice");
						return "0043#0003";
					} else if ("0043#0004".equals(authenticators[i].getAAID())) { // Finger/Pattern
						CustomLog.logSystem("FIDO", "##getAAID  : finger/pattern");
						return "0043#0004";
					} else if ("0043#0005".equals(authenticators[i].getAAID())) { // Finger/Pin
						CustomLog.logSystem("FIDO", "##getAAID  : finger/pin");
						return "0043#0005";
					}
				}
			}
		}
		return null;
	}
}
