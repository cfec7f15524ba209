/*
 * Carries out an ASM registration as a chain of Handler stages that post one another in this
 * order: 1, 2, 5, 3, then 4, 7, 8 and 9. Stage1 opens transactions on both the ASM and the
 * authenticator databases. It then parses the JSON request and loads the indexed authenticator.
 * Later stages build a temporary user-verification token, a key-handle access token, a SHA-256
 * hash of the final challenge and an encoded RegisterCmd. Stage3 hands the command to a local
 * verification activity. The flow resumes only when a Stage4 message arrives carrying the
 * verification result and response TLV in its Bundle. Stage9 stores the registration record and
 * commits or rolls back both transactions, then returns the JSON response as the activity result.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.common.asm.command.RegisterIn;
import com.alnolia.dorvelix.authenticator.common.asm.command.RegisterOut;
import com.alnolia.dorvelix.authenticator.common.asm.command.RegisterRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.RegisterResponse;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMRegisterInfo;
import com.alnolia.dorvelix.authenticator.common.asm.utility.ASMUtility;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.RegisterCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.authenticator.pin.local.PINDBHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ASMRegisterHandler extends Handler {

	private static final String TAG = "ASMRegisterHandler";

	public static final int Stage1_Start 													 = 1;
	public static final int Stage2_createTempUVToken									 = 2;
	public static final int Stage3_VerifyUser 											 = 3;
	public static final int Stage4_CheckUserVerification 					 = 4;
	public static final int Stage5_GenerateRegisterCmd 							 = 5;
	/**
	 * No stage 6 exists. Stage5 posts Stage3 and Stage4 posts Stage7, so the numbers do not follow
	 * the order in which the stages run.
	 */
	public static final int Stage7_CheckRegisterCmdResp 						 = 7;
	public static final int Stage8_GenerateRegisterOut 							 = 8;
	public static final int Stage9_ReturnRegisterResponse 					 = 9;

	private ASMProcessorActivity m_activity;
	private String 				 				 m_strRequest;

	/**
	 * Holds 0 on success, 1 on a general failure, 2 when user verification fails and 3 when the
	 * user cancels. Stage7 can also set it through getASMErrorCode.
	 */
	private short									 m_statusCode;

	RegisterRequest				 m_request;

	ASMDBHelper									 m_asmDbHelper;
	AuthDBHelper 				   m_authDbHelper;	

	RegisterIn 									   m_registerIn;
	private RegisterOut 					 m_registerOut;

	ASMAuthenticator 							 m_authenticator;

	/**
	 * Generated in Stage2 and sent inside the command and to the verification activity. Stage4
	 * requires the token returned in the Bundle to equal this value byte for byte.
	 */
	byte[] 												 m_tmpUVToken;	
	byte[]												 m_registerCmdTLV;

	byte[] 												 m_registerRespTLV;
	RegisterCmdResp 							 m_registerResp;
	
	int m_currentStage;	
	/**
	 * A copy of the request's authenticator index, passed to startLocalVerificationActivity in
	 * Stage3.
	 */
	private short authIndex = 0;
	
	
	
	/**
	 * m_callerId and m_personaId are set as a side effect of createKHAccessToken in Stage5.
	 * createASMRegisterInfo reads them later, so the record can only be built after that stage has
	 * run.
	 */
	byte[] m_callerId;
	byte[] m_personaId;
	
	/*===========================================================================*/
	/**
	 * Constructor
	 */
	/*===========================================================================*/	
	public ASMRegisterHandler(final ASMProcessorActivity activity, final String strRequest, final ASMDBHelper asmDbHelper, final AuthDBHelper authDbHelper) {
		this.m_activity = activity;
		this.m_strRequest = strRequest;

		this.m_asmDbHelper = asmDbHelper;
		this.m_authDbHelper = authDbHelper;
	}

	/*===========================================================================*/
	/**
	 * Member methods
	 */
	/*===========================================================================*/
	/**
	 * Build the registration record to be stored in the ASM database
	 */
	private ASMRegisterInfo createASMRegisterInfo() {

		// Uses fields filled by Stage1, Stage5 and Stage7, so it is only valid once the response
		// has decoded with status 0.
		ASMRegisterInfo registerInfo = new ASMRegisterInfo();

		registerInfo.setAAID(m_authenticator.getAAID());						
		registerInfo.setAppId(m_registerIn.getAppID());
		registerInfo.setCallerId(Base64URLHelper.encodeToString(m_callerId));
		registerInfo.setCurrentTimeStamp(System.currentTimeMillis());
		
		
		byte[] keyHandle = m_registerResp.getKeyHandle();
		registerInfo.setKeyHandle(Base64URLHelper.encodeToString(keyHandle));
		
		
		byte[] keyid =  m_registerResp.getRegAssertion().getKeyId();
		
		// For these two AAID values the new key ID is also written to the PIN database under the
		// request's username. This happens before the ASM record is inserted, so the write is made
		// even if that insert later fails.
		if(m_authenticator.getAAID().equals("0043#0002") || m_authenticator.getAAID().equals("0043#0005")) {
			CustomLog.logSystem("FIDO", " pin db update? : " + Base64URLHelper.encodeToString(keyid));
			PINDBHelper.getInstance(m_activity).updateKeyID(m_registerIn.getUsername(), Base64URLHelper.encodeToString(keyid));
		}
		
		
		registerInfo.setKeyId(Base64URLHelper.encodeToString(keyid));
		registerInfo.setPersonaId(Base64URLHelper.encodeToString(m_personaId));
		return registerInfo;
	}	

	/**
	 * Create KHAccessToken
	 */
	private byte[] createKHAccessToken() {
		byte[] khAccessToken = null;
		// The app ID and the ASM token are combined with the persona and caller IDs, so the access
		// token binds the key handle to all four values.
		byte[] appId = m_registerIn.getAppID().getBytes();

		byte[] asm_token = m_asmDbHelper.getASMToken();

		//// Create the 'personaId'
		m_personaId = ASMUtility.getPersonaId(m_activity);		    

		//// Create the 'callerID'
		m_callerId = ASMUtility.getCallerID(m_activity);

		khAccessToken = ASMUtility.generateKHAccessToken(appId, asm_token, m_personaId, m_callerId);

		return khAccessToken;
	}

	/**
	 * Hash a final challenge
	 * @param input
	 * @return the SHA-256 hash of the challenge, or null on failure
	 */
	private byte[] hashFinalChallenge(String input) {
		// The challenge string is encoded as UTF-8 and hashed to a 32-byte SHA-256 digest. Either
		// failure returns null, which Stage5 reports as status 1.
		byte[] finalChallengeBuf = null;
		try {
			finalChallengeBuf = input.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		byte[] challengeHash = null;
		try {
			challengeHash = CryptoHelper.hashWithSHA256(finalChallengeBuf);
		} catch (AuthException e) {
			return null;
		}
		return challengeHash;
	}

	/**
	 * Create a 'Register' command
	 * @param finalChallenge
	 * @param KHAccessToken
	 * @return the encoded {@link RegisterCmd}, or null on failure
	 */
	private byte[] createRegisterCmdTLV(byte[] finalChallenge, byte[] KHAccessToken) {
		byte[] commandTLV = null;
		RegisterCmd cmd = new RegisterCmd();

		// The cast keeps only the low 8 bits of the index, so an index of 300 is sent as 44.
		cmd.setAuthenticatorIndex((byte) m_request.getAuthenticatorIndex().shortValue());
		cmd.setAppId(m_registerIn.getAppID().getBytes());
		cmd.setAttestationType(m_registerIn.getAttestationType());
		cmd.setFinalChallenge(finalChallenge);
		cmd.setKHAccessToken(KHAccessToken);
		cmd.setUserName(m_registerIn.getUsername().getBytes());
		// The temporary token from Stage2 goes into the command, so Stage2 must run before this
		// method.
		cmd.setUserVerifyToken(m_tmpUVToken);
		try {

			m_request.getExts();
			commandTLV = cmd.encode();
		} catch (AuthException e) {
			e.printStackTrace();
			return null;
		}
		return commandTLV;
	}

	/**
	 * Create a ‘Register’ request
	 * Parse and initialize a JSON message as a RegisterRequest object
	 */
	private RegisterRequest createRegisterRequest() {
		RegisterRequest request = null;
		try {
			// Any exception thrown during parsing yields null, which Stage1 reports as status 1.
			request = RegisterRequest.fromJSON(m_strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return request;
	}

	/**
	 * Maps an authenticator status to an ASM status. Code 2 stays 2 and code 5 becomes 3; any
	 * other code, for example 4, becomes 1.
	 */
	private short getASMErrorCode(Short authCode) {
		short errorCode = 0;
		if (authCode.shortValue() == 2) {
			errorCode = 2;
		} else if (authCode.shortValue() == 5) {
			errorCode = 3;
		} else {
			errorCode = 1;
		}
		return errorCode;
	}

	/*===========================================================================*/
	/**
	 * Message handler
	 */
	/*===========================================================================*/
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Stage1_Start: {
			CustomLog.logError("FIDO", "handleMessage : Stage1_Start");
			
			m_currentStage = Stage1_Start;

			// Both transactions start before any check. Every failure path therefore posts Stage9,
			// which ends them.
			m_authDbHelper.beginTransaction();
			m_asmDbHelper.beginTransaction();

			//// Create a request
			m_request =  createRegisterRequest();
			if (m_request == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}
			//// Extract the args object from the request
			m_registerIn = m_request.getArgs();

			// Retrieve a specified ASMAuthenticator object
			short authenticatorIndex = m_request.getAuthenticatorIndex();			
			// A null result means the index is not in the ASM database, and the flow goes to the
			// response with status 1.
			m_authenticator = m_asmDbHelper.getASMAuthenticator(authenticatorIndex);
			
			authIndex = authenticatorIndex;

			if (m_authenticator == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}			
			sendEmptyMessage(Stage2_createTempUVToken);
			break;
		}

		case Stage2_createTempUVToken: {
			CustomLog.logError("FIDO", "handleMessage : Stage2_createTempUVToken");
			
			m_currentStage = Stage2_createTempUVToken;

			//// Generate a temporary user verification token
			try {
				m_tmpUVToken = CryptoHelper.generateUserVerificationToken();
			} catch (AuthException e) {
				if (FIDODebug.Debug) {
					e.printStackTrace();
					CustomLog.logError("FIDO", "사용자 검증 토큰 생성에 실패함");
				}				
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}			

			// Stage5 comes next, not Stage3, because the command must exist before user
			// verification starts.
			sendEmptyMessage(Stage5_GenerateRegisterCmd);			
			break;
		}

		case Stage3_VerifyUser: {
			CustomLog.logError("FIDO", "handleMessage : Stage3_VerifyUser");
			
			m_currentStage = Stage3_VerifyUser;

			CustomLog.logSystem("FIDO", "authenticator authIndex startLocalVerificationActivity전 : " + authIndex);
			
			// This stage posts no next stage. The chain waits here until a
			// Stage4_CheckUserVerification message whose Bundle carries the verification outcome
			// reaches this handler.
			m_activity.startLocalVerificationActivity(0, m_registerCmdTLV, m_tmpUVToken, authIndex, null);
			break;
		}

		case Stage4_CheckUserVerification: {
			
			CustomLog.logError("FIDO", "handleMessage : Stage4_CheckUserVerification");
			
			m_currentStage = Stage4_CheckUserVerification;

			Bundle bundle = msg.getData();
			// The Bundle flags are checked in a fixed order: cancel gives 3, internal error gives
			// 1, and failed verification gives 2. If several flags are set, the first match wins.
			boolean isUserCancel = bundle.getBoolean("usercancel");			
			//// If the operation was cancelled
			if (isUserCancel) {
				m_statusCode = 3;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}

			boolean isInternalError = bundle.getBoolean("internalerror");
			//// If any internal error occurs
			if (isInternalError) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}


			//// Check if the user verification was ok				
			boolean isUserVerificationOK = bundle.getBoolean("userverification"); 
			if (!isUserVerificationOK) {
				m_statusCode = 2;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}

			//// Get a userVerifyToken from the bundle
			byte[] uvToken = bundle.getByteArray("uvtoken");

			//// Check if the userVerifyToken matches m_tmpUVToken
			if (!Arrays.equals(m_tmpUVToken, uvToken)) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}
			//// Store the userVerifyToken
			boolean ret = m_asmDbHelper.updateUVToken(m_tmpUVToken);
			if (ret == false) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;					
			}

			//// Receive a 'responseTLV' from the verification result
			m_registerRespTLV = bundle.getByteArray("bundle_respTLV");

			sendEmptyMessage(Stage7_CheckRegisterCmdResp);
			break;
		}

		case Stage5_GenerateRegisterCmd: {
			
			CustomLog.logError("FIDO", "handleMessage : Stage5_GenerateRegisterCmd");
			
			m_currentStage = Stage5_GenerateRegisterCmd;

			//// Create a KHAccessToken
			byte[] khAccessToken = createKHAccessToken();
			if (khAccessToken == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}			
			//// Hash the final challenge
			byte[] challengeHash = hashFinalChallenge(m_registerIn.getFinalChallenge());
			if(challengeHash==null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;			
			}

			//// Create a 'Register' command
			m_registerCmdTLV = createRegisterCmdTLV(challengeHash, khAccessToken);

			if (m_registerCmdTLV == null) {
				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}

			sendEmptyMessage(Stage3_VerifyUser);
			
			break;
		}	

		case Stage7_CheckRegisterCmdResp: {
			
			CustomLog.logError("FIDO", "handleMessage : Stage7_CheckRegisterCmdResp");
			
			m_currentStage = Stage7_CheckRegisterCmdResp;

			//// check the RegisterCmd response
			try {
				// A decode failure becomes status 1. A decoded but non-zero authenticator status
				// is mapped through getASMErrorCode.
				m_registerResp = RegisterCmdResp.decode(m_registerRespTLV);
			} catch (AuthException e) {

				m_statusCode = 1;
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;
			}			
			if (m_registerResp.getStatusCode().shortValue() != 0) {
				m_statusCode = getASMErrorCode(m_registerResp.getStatusCode());
				sendEmptyMessage(Stage9_ReturnRegisterResponse);
				break;					
			}	
			sendEmptyMessage(Stage8_GenerateRegisterOut);
			break;
		}

		case Stage8_GenerateRegisterOut: {
			
			CustomLog.logError("FIDO", "handleMessage : Stage7_CheckRegisterCmdResp");
			
			m_currentStage = Stage8_GenerateRegisterOut;
			//// create a 'RegisterOut' object
			m_registerOut = new RegisterOut();
			m_registerOut.setAssertionScheme(m_authenticator.getAssertionscheme());
			
			byte[] regAssertionTLV;
			
			regAssertionTLV = m_registerResp.getRegAssertionTLV();
			// The registration assertion TLV is returned Base64URL-encoded under the
			// authenticator's assertion scheme.
			m_registerOut.setAssertion(Base64URLHelper.encodeToString(regAssertionTLV));

			m_statusCode = 0;

			sendEmptyMessage(Stage9_ReturnRegisterResponse);

			break;
		}

		case Stage9_ReturnRegisterResponse: {
			
			CustomLog.logError("FIDO", "handleMessage : Stage9_ReturnRegisterResponse");
			
			m_currentStage = Stage9_ReturnRegisterResponse;

			//// construct an RegisterResponse object
			RegisterResponse response = new RegisterResponse();
			response.setStatusCode(m_statusCode);

			// On success the record is inserted, and both transactions are marked successful only
			// if that insert works. On any other status they are ended without being marked, so
			// their changes are rolled back.
			if(m_statusCode == 0)
			{
				response.setResponseData(m_registerOut);
				ASMRegisterInfo info = this.createASMRegisterInfo();

				boolean result = m_asmDbHelper.insertRegisterInfo(info);

				if(result) {
					m_authDbHelper.setTransactionSuccessful();
					m_asmDbHelper.setTransactionSuccessful();
				}else
				{
					// If the insert fails, this response is dropped and Stage9 is posted again
					// with status 1. That second pass skips the insert and ends both transactions
					// once, without committing.
					m_statusCode = 1;
					sendEmptyMessage(Stage9_ReturnRegisterResponse);
					break;										
				}					
			}
						
			m_authDbHelper.endTransaction();
			m_asmDbHelper.endTransaction();

			String strResponse = response.toJSON();

			if (FIDODebug.Debug) {
				CustomLog.logSystem("FIDO", "ASM Register 응답 메시지: " + strResponse);
			}

			//// mark the ASM access state
			ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;

			//// send a response
			Intent intent = new Intent();
			// The activity result is always RESULT_OK. Success or failure travels only inside the
			// JSON status code under the "message" extra.
			intent.putExtra("message", strResponse);
			m_activity.setResult(Activity.RESULT_OK, intent);
			m_activity.finish();
			break;
		}				
		}
	}
}
