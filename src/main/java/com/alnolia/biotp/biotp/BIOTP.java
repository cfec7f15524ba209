package com.alnolia.biotp.biotp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alnolia.biotp.common.DeviceID;
import com.alnolia.biotp.common.DeviceTypes;
import com.alnolia.biotp.common.data.DeviceIdentifier;
import com.alnolia.biotp.data.ReqIssueCode;
import com.alnolia.biotp.data.SendOTP;
import com.alnolia.biotp.fido.message.OTPConstants;
import com.alnolia.biotp.fido.message.RPClientHelper;
import com.alnolia.biotp.fido.message.RPResult;
import com.alnolia.biotp.fido.message.exception.RPException;
import com.alnolia.biotp.otp.KeyDownload;
import com.alnolia.biotp.otp.OTP;
import com.alnolia.biotp.otp.OTPAlias;
import com.alnolia.biotp.otp.OTPDBHelper;
import com.alnolia.biotp.otp.WrapKey;
import com.alnolia.biotp.otp.data.OTPResult;
import com.alnolia.biotp.otp.exception.OTPErrorException;
import com.alnolia.biotp.otp.exception.OTPKeyNullException;
import com.alnolia.biotp.util.HexConvert;
import com.alnolia.biotp.util.OTPUtil;
import com.alnolia.fido.uaf.application.GetUAFRequest;
import com.alnolia.fido.uaf.application.SendUAFResponse;
import com.alnolia.fido.uaf.application.UAFMessage;
import com.alnolia.fido.uaf.application.UAFReqContext;
import com.alnolia.fido.uaf.protocol.AuthenticationResponse;
import com.alnolia.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.alnolia.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.alnolia.fido.uaf.protocol.Extension;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.fido.uaf.protocol.RegistrationResponse;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

/**
 * 
 * FIDO 프로세스 진행 및 OTP 생성 요청 및 응답 처리를 위한 Class
 *
 */
public class BIOTP {
	/**
	 * FIDO 인증 등록 결과
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : FIDO Server 응답 메시지 
	 * @param extras : 추가 정보 (Nullable)
	 * @return errorCode : 에러코드 
	 * @throws Exception
	 */
	public static int returnUAFRequest_Reg(Context context, String uafResponse, boolean GUIMode, HashMap<String, String> extras) throws Exception{
		return processFidoResponse(context, uafResponse, OTPConstants.REG_REQUEST_CODE, GUIMode, extras);
	}
	
	/**
	 * FIDO 인증 등록 해제 결과
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : FIDO Server 응답 메시지 
	 * @return errorCode : 에러코드
	 * @throws Exception
	 */
	public static int returnUAFRequest_Dereg(Context context, String uafResponse) throws Exception{
		return processFidoResponse(context, uafResponse, OTPConstants.DEREG_REQUEST_CODE, false, null);
		
	}
	
	/**
	 * FIDO 인증 결과
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : FIDO Server 응답 메시지 
	 * @param extras : 추가 정보 (Nullable)
	 * @return errorCode : 에러코드 
	 * @throws Exception
	 */
	public static int returnUAFRequest_Auth(Context context, String uafResponse, boolean GUIMode, HashMap<String, String> extras) throws Exception {
		return processFidoResponse(context, uafResponse, OTPConstants.AUTH_REQUEST_CODE, GUIMode, extras);
	}
	
	/**
	 * FIDO 인증 등록 요청 메시지 생성
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @param issueCode : 발급코드
	 * @param userVerification : FIDO UI 사용자 인증 방식 (Nullable)
	 * @return UAF Registration Request
	 * @throws Exception
	 */
	public static String getUAFRequest_Reg(Context context, String userName, String issueCode, Long userVerification) throws Exception{
		return buildRegRequest(context, userName, issueCode, null, userVerification);
	}
	
	/**
	 * FIDO 인증 등록 요청 메시지 생성 (단말 인증 모델 고정 없음)
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @param issueCode : 발급코드
	 * @return UAF Registration Request
	 * @throws Exception
	 */
	public static String getUAFRequest_Reg(Context context, String userName, String issueCode) throws Exception{
		return buildRegRequest(context, userName, issueCode, null, null);
	}
	
	/**
	 * FIDO 인증 등록 요청 메시지 생성 (Authenticator AAID 지정)
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @param issueCode : 발급코드
	 * @param aaid : Authenticator AAID (Nullable)
	 * @return UAF Registration Request
	 * @throws Exception
	 */
	public static String getUAFRequest_Reg(Context context, String userName, String issueCode, String aaid) throws Exception{
		return buildRegRequest(context, userName, issueCode, aaid, null);
	}
	
	/**
	 * FIDO 등록 해제 요청 메시지 생성
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @return UAF Deregistration Request
	 * @throws Exception
	 */
	public static String getUAFRequest_Dereg (Context context, String userName) throws Exception{
		if(userName == null || userName.isEmpty()){
			throw new Exception("[BIOTP] 사용자명 null 또는 Empty");
		}
		
		UAFReqContext ctx= createReqContext(context, userName);
		
		/*
		 * 단말 식별자 설정
		 */
		DeviceIdentifier biotpDeviceinfo = DeviceID.getBiotpDeviceInfo(context);
		// Deregistration and authentication identify the device with BIOTP device info, while
		// registration sends the Android ID.
		ctx.setDeviceId(HexConvert.asHex(biotpDeviceinfo.getDeviceId()));
		ctx.setDeviceType(biotpDeviceinfo.getDeviceCode());
		
		return buildUAFRequest(Operation.Dereg.toString(), ctx);
	}
	
	/**
	 * FIDO 인증 요청 메시지 생성
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @param tranInfo : transaction msg (전자서명 원문)
	 * @return UAF Authentication Request
	 * @throws Exception
	 */
	public static String getUAFRequest_Auth(Context context, String userName, byte[] tranInfo){
		try {
			if(userName == null || userName.isEmpty()){
				throw new Exception("[BIOTP] 사용자명 null 또는 Empty");
			}
			
			UAFReqContext ctx= createReqContext(context, userName);
			
			/*
			 * tranInfo 설정
			 */
			if(tranInfo!=null){
				ctx.setTranInfo(HexConvert.asHex(tranInfo));
			}
			
			/*
			 * 단말 식별자 설정
			 */
			DeviceIdentifier biotpDeviceinfo = DeviceID.getBiotpDeviceInfo(context);
			ctx.setDeviceId(HexConvert.asHex(biotpDeviceinfo.getDeviceId()));
			ctx.setDeviceType(biotpDeviceinfo.getDeviceCode());

			// On API 26+ with no server encryption type recorded, the Android ID is sent as the
			// new device identifier alongside the BIOTP one. Below 26 the first auth request
			// records the BIOTP device code as the type instead, so later requests skip that step.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String setVersion = DeviceID.getBiotpServerEncType(context);
				if(setVersion == null){
					DeviceIdentifier androididinfo = DeviceID.getAndroidId(context);
					ctx.setNewDeviceId(HexConvert.asHex(androididinfo.getDeviceId()));
					ctx.setNewDeviceType(androididinfo.getDeviceCode());
				}
			}
			else{
				if(DeviceID.getBiotpServerEncType(context) == null)
				{
					DeviceID.setBiotpServerEncType(context, biotpDeviceinfo.getDeviceCode());
				}
			}
			
			String authReq = buildUAFRequest(Operation.Auth.toString(), ctx);
			// Clears alias state left by an earlier flow. sendUAFResponse_Auth sets it again from
			// the client's assertion.
			OTPAlias.clear();
			
			return authReq;
		} catch (Throwable e) {
			// This method declares no checked exceptions, yet the Exception from the empty-name
			// check and any failure below still reach the caller unchanged through sneakyThrow.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * OTP 생성 요청 결과 (FIDO 등록 완료 후 OTP 생성 요청 메시지)
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : 서버 응답메시지
	 * @return OTPResult
	 * @throws RPException
	 * @throws OTPErrorException
	 * @throws OTPKeyNullException
	 */
	public static OTPResult serverResponse_Reg(Context context, String uafResponse) throws RPException, OTPErrorException, OTPKeyNullException{
		OTPResult otpResult = completeBiotpOperation(context, Operation.Reg.toString(), uafResponse);
		// The encryption type is recorded only when OTP processing produced a result.
		if(otpResult != null)
		{
			/*
			 * 서버 암호화 타입을 ANDROID_SSAID 로 설정
			 */
			DeviceID.setBiotpServerEncType(context, DeviceTypes.ANDROID_SSAID.getCode());
		}
		return otpResult;
	}
	
	/**
	 * OTP 생성 요청 결과 (FIDO 인증 완료 후 OTP 생성 요청 메시지)
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : 서버 응답메시지
	 * @return OTPResult
	 * @throws RPException
	 * @throws OTPKeyNullException
	 */
	public static OTPResult serverResponse_Auth(Context context, String uafResponse) throws RPException, OTPKeyNullException{
		try {
			return completeBiotpOperation(context, Operation.Auth.toString(), uafResponse);
		} catch (OTPErrorException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * FIDO Server 응답 메시지를 FIDO Client로 전달
	 * 
	 * @param context : 요청할 context
	 * @param uafResponse : 서버 응답메시지
	 * @param requestType : 요청 타입 (176 등록, 177 인증, 178 등록 해제)
	 * @return errorCode : 에러코드
	 * @throws Exception
	 */
	public static int processFidoResponse(Context context, String uafResponse, int requestType, boolean GUIMode, HashMap<String, String> extras) throws Exception{
		if(uafResponse == null || uafResponse.isEmpty()){
			throw new Exception("[BIOTP] 응답메시지 null 또는 Empty");
		}
		
		int errorCode;
		try {
			errorCode = RPClientHelper.getInstance().requestOperation(context,
					uafResponse, requestType, OTPConstants.CALL_FIDO_BIOTP_INAPP, GUIMode, extras);

			// Side effects run only on 161, the code completeBiotpOperation also treats as
			// success. 176 is registration, 177 authentication and 178 deregistration.
			if (errorCode == RPResult.SUCCESS) {
				if (requestType == OTPConstants.AUTH_REQUEST_CODE) {
					if (DeviceID.getBiotpServerEncType(context) == null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// A successful authentication on API 26+ with no type recorded marks
							// the server encryption type as ANDROID_SSAID, matching what
							// serverResponse_Reg records.
							DeviceID.setBiotpServerEncType(context, DeviceTypes.ANDROID_SSAID.getCode());
						}
					}
				} else if (requestType == OTPConstants.DEREG_REQUEST_CODE) {
					OTPDBHelper otpDB = OTPDBHelper.getInstance(context);
					otpDB.deleteOtpDB(uafResponse);
					// Clearing the type makes the next auth request take the first-time branch
					// again.
					DeviceID.setBiotpServerEncType(context, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a non-161 code thrown by the client helper, leaves as this
			// generic Exception. A plain non-161 return is passed back instead.
			throw new Exception("[BIOTP] 응답메시지 FIDO Client로 전달 실패");
		}

		return errorCode;
	}
	
	/**
	 * 온디바이스 OTP 생성 생성 요청시 서버에 전송하는 OTP 포멧 생성
	 * 
	 * @param userName : 사용자명
	 * @param otpResult : OTP 데이터
	 * @param isencOtp : OTP Encrypt Flag
	 * @return String
	 * @throws Exception
	 */
	public static String getSendOtpData(String userName, OTPResult otpResult, boolean isencOtp) throws Exception{
		SendOTP sendOTP = new SendOTP();
		sendOTP.setTid(otpResult.getTid());
		
		// Only null is rejected. An empty user name is sent as is.
		if(userName != null){
			sendOTP.setUserName(userName);
		}
		else{
			throw new Exception("[SendOTP] UserName is null");
		}
		
		/*
		 * 요청시 파라미터 isencOtp가 true 라면 otpResult에 있는 암호화된 OTP 값을 전달
		 * 요청시 파라미터 isencOtp가 false 라면 otpResult에 있는 평문 OTP 값을 전달 
		 */
		if(isencOtp){
			sendOTP.setOtp(otpResult.getEncOtp());
		}
		else{
			int value = otpResult.getOtp();
			// Six ASCII digits, most significant first and zero-padded: 4096 gives "004096" and
			// 123456 gives "123456". Only values 0 to 999999 produce six decimal digits.
			byte[] outStr = { 
					(byte)Character.forDigit(value / 100000,10),
					(byte)Character.forDigit(value / 10000 % 10,10),
					(byte)Character.forDigit(value / 1000 % 10,10), 
					(byte)Character.forDigit(value / 100 % 10,10),
					(byte)Character.forDigit( value / 10 % 10,10),
					(byte)Character.forDigit(value  % 10,10) 
			};
			sendOTP.setOtp(outStr);
			// Clears this array of plaintext digits once it has been handed to sendOTP.
			OTPUtil.resetByteArray(new byte[][]{outStr});
		}
		return sendOTP.toJSON();
	}

	/**
	 * 저장된 Token 을 Server 전달하기 위해 String 형태로 반환
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @return String - Token
	 */
	public static String getToken(Context context, String userName){
		OTPDBHelper otpDB = OTPDBHelper.getInstance(context);
		String token = otpDB.getOtpToken(userName);
		return token;
	}
	
	/**
	 * 디바이스 FIDO 등록 여부 조회
	 *  
	 * @param context : 요청할 context
	 * @return boolean
	 */
	public static boolean checkRegOTP(Context context){
		boolean isRegOTP = false;
		
		OTPDBHelper otpDB = OTPDBHelper.getInstance(context);
		String []keynames = otpDB.getKeyname();
		
		// The device counts as registered when at least one key name is stored.
		if(keynames != null && keynames.length > 0){
			isRegOTP=true;
		}
		
		return isRegOTP;
	}
	
	/**
	 * FIDO 등록 해제를 위한 OTP 관련 데이터 삭제 요청 
	 * 
	 * @param context : 요청할 context
	 * @return int
	 */
	public static int deleteOTPData(Context context){
		int count = 0;
		try{ 
			OTPDBHelper otpDB = OTPDBHelper.getInstance(context);
			String []keynames = otpDB.getKeyname();
			
			// Keystore entries are removed first, while the key names can still be read from the
			// DB. The return value is the row count from delete, or -1 if any step throws.
			if(keynames != null){
				for(String key : keynames){
					KeyDownload.deleteKeystoreEntry(key);
				}
			}
			
			count = otpDB.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return count;
	}
		
	/**
	 * 인증코드 발급 메시지 생성
	 * 
	 * @param userName : 사용자명 (Nullable)
	 * @return String
	 */
	public static String getIssueCodeMsg(String userName){
		ReqIssueCode issueCodeMsg = new ReqIssueCode();
		issueCodeMsg.setUserName(userName);

		return issueCodeMsg.toJSON();
	}
	
	/**
	 * FIDO 인증 결과 완료 메시지 생성
	 * 
	 * @param context : 요청할 context
	 * @param restype : Operation 명
	 * @param uafResponse : FIDO Server 응답 메시지
	 * @return OTPResult
	 * @throws RPException : FIDO Client로 전달 실패
	 * @throws OTPErrorException
	 * @throws OTPKeyNullException
	 */
	public static OTPResult completeBiotpOperation(Context context, String restype, String uafResponse) throws RPException, OTPErrorException, OTPKeyNullException{
		RPClientHelper fidoClient = RPClientHelper.getInstance();
		int rp_error=0;
		
		try {
			rp_error = fidoClient.requestOperationComplete(context, uafResponse, null);
		} catch (Exception e) {
			e.printStackTrace();
			// A thrown exception is mapped to 233 so it fails the 161 check below and surfaces as
			// RPException carrying that code.
			rp_error=RPResult.ERROR_UNKONW;
		}
		
		if(rp_error != RPResult.SUCCESS){
			throw new RPException("FIDO Client로 OperationComplete 전달 실패 : "+ rp_error);
		}
		
		/*
		 * OTP 생성 처리
		 */
		OTPResult otpResult = OTP.processBIOTP(context, restype, uafResponse);
		
		return otpResult;
	}
	
	/**
	 * FIDO 등록 요청 메시지 생성
	 * 
	 * @param context : 요청할 context
	 * @param userName : 사용자명
	 * @param issueCode : 발급코드
	 * @param aaid : Authenticator AAID (Nullable)
	 * @param userVerification : FIDO UI 사용자 인증 방식 (Nullable)
	 * @return UAF Registration Request
	 * @throws Exception
	 */
	public static String buildRegRequest(Context context, String userName, String issueCode, String aaid, Long userVerification) throws Exception{
		if(userName == null || userName.isEmpty()){
			throw new Exception("[BIOTP] 사용자명 null 또는 Empty");
		}
		UAFReqContext ctx= createReqContext(context, userName);
		
		// For example, MODEL "ABC" on SDK 30 gives "ABC(30)".
		ctx.setModel(Build.MODEL+"("+Build.VERSION.SDK_INT+")");
		
		/*
		 * 발급코드 설정
		 */
		if(issueCode != null && !issueCode.isEmpty()){
			ctx.setIssueCode(issueCode);
		}
		
		/*
		 * Authenticator AAID 설정
		 */
		if(aaid != null && !aaid.isEmpty()){
			ctx.setAAID(aaid);
		}
		
		/*
		 * FIDO UI 사용자 인증 방식 설정
		 */
		if(userVerification != null){
			ctx.setUserVerification(userVerification);
		}		
		
		/*
		* 단말 식별자 설정
		*/
		DeviceIdentifier androididinfo = DeviceID.getAndroidId(context);
		ctx.setDeviceId(HexConvert.asHex(androididinfo.getDeviceId()));
		ctx.setDeviceType(androididinfo.getDeviceCode());

		String regReq = buildUAFRequest(Operation.Reg.toString(), ctx);
		// Same reset as for auth. sendUAFResponse_Reg sets the alias again once the key extension
		// is built.
		OTPAlias.clear();
		
		return regReq;
	}
	
	/**
     * FIDO 요청 메시지 생성
     * 
     * @param op : Operation
     * @param ctx : UAFReqContext
     * @return UAF Request
     */
	public static String buildUAFRequest(String op, UAFReqContext ctx){
		GetUAFRequest req = new GetUAFRequest();
		req.setContext(ctx.toJSON());
		req.setOp(op);

		return req.toJSON();
	}
	
	/**
	 * OTP 암호화 키 생성
	 * 
	 * @param ctx : Context
	 * @param aliasName : Key Alias
	 * @return OTP public Key
	 */
	public static Extension[] buildKeyExtensions(Context ctx, String aliasName){
        KeyPair keyPair = null;

        RSAPublicKey pub = null;
        byte []sharekey = null;
        Extension []extensions = null;

        try {
            KeyDownload keydown = new KeyDownload(ctx);
            keyPair = keydown.getKeyPair(aliasName);
            pub = (RSAPublicKey) keyPair.getPublic();
            sharekey = WrapKey.generateWrapKey();
            byte[] encBytes = WrapKey.encryptRawKey(pub, sharekey);

            OTPDBHelper otpDB = OTPDBHelper.getInstance(ctx);
            otpDB.insertWrapKey(aliasName, encBytes);

            extensions = new Extension[1];

            // In the non-keystore mode the encrypted private key is also stored in the OTP DB
            // under the same alias as the wrap key.
            if(!OTP.isKeystoreVersion()){
                otpDB.insertOtpRSAKey(aliasName, OTP.encPrivateKey(ctx, keyPair));
            }

            extensions[0] = new Extension();
            extensions[0].setId("OTP_PUB_KEY");
            extensions[0].setData(pub.getEncoded());
            extensions[0].setFail_if_unknown(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null on any failure in key retrieval, wrapping or DB insertion.
        return extensions;
	}
	
	/**
	 * FIDO 요청 메시지 Context 생성
	 * 
	 * @param ctx : Context
	 * @param userName : 사용자명
	 * @return UAFReqContext
	 */
	public static UAFReqContext createReqContext(Context ctx, String userName){
		UAFReqContext reqCtx = new UAFReqContext();
		reqCtx.setUserName(userName);
		reqCtx.setPkgName(ctx.getPackageName());
		return reqCtx;
	}

	/**
	 * FIDO Client 인증 결과로 서버 전송용 SendUAFResponse 메시지 생성
	 * 
	 * @param context : Context
	 * @param userName : 사용자명
	 * @param intent : FIDO Client 결과 Intent
	 * @return SendUAFResponse 메시지
	 */
	public static String sendUAFResponse_Auth(Context context, String userName, Intent intent) {
		String sendUAFResponseData = null;
		try {
			RPClientHelper rpClient = RPClientHelper.getInstance();

			sendUAFResponseData = null;

			try {
				sendUAFResponseData = rpClient.getSendUAFResponseData(context, OTPConstants.AUTH_REQUEST_CODE, Activity.RESULT_OK, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sendUAFResponseData == null) {
				// Includes the client's last error code, since the thrown exception above was only
				// printed.
				throw new Exception("[BIOTP] SendUAFResponse 메시지 생성 실패 (" + rpClient.getRPResult().getErrorCode() + ")");
			} else {
				try {
					SendUAFResponse sendUAFResponse = SendUAFResponse.fromJSON(sendUAFResponseData);

					UAFMessage uafMessage = UAFMessage.fromJSON(sendUAFResponse.getUafResponse());
					AuthenticationResponse authReponse = new AuthenticationResponse();
					// Two objects are parsed from the same JSON. parseTLV runs on the assertion of
					// the second object, and the first object is the one serialized back, so the
					// outgoing message does not carry what parsing did to the assertion.
					AuthenticationResponse convertAuthReponse = new AuthenticationResponse();

					authReponse.fromJSON(uafMessage.getUafProtocolMessage());
					convertAuthReponse.fromJSON(uafMessage.getUafProtocolMessage());

					AuthenticatorSignAssertion[] assertions = convertAuthReponse.getAssertions();

					if (assertions != null) {
						if (assertions.length == 1) {
							AuthenticatorSignAssertion assertion = assertions[0];
							if (assertion.parseTLV()) {
								String aaid = assertion.getAAID();
								String keyid = assertion.getKeyID();
								OTPAlias otpAlias = OTPAlias.getInstance();
								otpAlias.setKeyName(OTP.getBiotpKeyName(aaid, keyid));
								otpAlias.setUserName(userName);
								// The message is rebuilt only with exactly one assertion whose TLV
								// parses. Otherwise, or if parsing throws, the caller gets the
								// unmodified client output and OTPAlias stays unset.
								uafMessage.setUafProtocolMessage(authReponse.toJSON());
								sendUAFResponse.setUafResponse(uafMessage.toJSON());
								sendUAFResponseData = sendUAFResponse.toJSON();
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

		return sendUAFResponseData;
	}

	/**
	 * FIDO Client 등록 결과로 OTP 공개키 확장을 담은 SendUAFResponse 메시지 생성
	 * 
	 * @param context : Context
	 * @param userName : 사용자명
	 * @param intent : FIDO Client 결과 Intent
	 * @return SendUAFResponse 메시지 (실패 시 null)
	 */
	public static String sendUAFResponse_Reg(Context context, String userName, Intent intent) {
		String sendUAFResponseData = null;
		String regResponseData = null;
		try {
			RPClientHelper rpClient = RPClientHelper.getInstance();

			sendUAFResponseData = null;

			try {
				sendUAFResponseData = rpClient.getSendUAFResponseData(context, OTPConstants.REG_REQUEST_CODE, Activity.RESULT_OK, intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (sendUAFResponseData == null) {
				throw new Exception("[BIOTP] SendUAFResponse 메시지 생성 실패 (" + rpClient.getRPResult().getErrorCode() + ")");
			} else {
				try {
					SendUAFResponse sendUAFResponse = SendUAFResponse.fromJSON(sendUAFResponseData);

					UAFMessage uafMessage = UAFMessage.fromJSON(sendUAFResponse.getUafResponse());
					RegistrationResponse regReponse = new RegistrationResponse();
					// Same two-copy parsing as in sendUAFResponse_Auth. Only the first copy gets
					// the extension header and is sent.
					RegistrationResponse convertRegReponse = new RegistrationResponse();

					regReponse.fromJSON(uafMessage.getUafProtocolMessage());
					convertRegReponse.fromJSON(uafMessage.getUafProtocolMessage());

					AuthenticatorRegistrationAssertion[] assertions = convertRegReponse.getAssertions();

					if (assertions != null) {
						if (assertions.length == 1) {
							AuthenticatorRegistrationAssertion assertion = assertions[0];
							if (assertion.parseTLV()) {
								String aaid = assertion.getAAID();
								String keyId = assertion.getKeyID();
								if(aaid != null && keyId != null) {
									Extension[] extensions = buildKeyExtensions(context, OTP.getBiotpKeyName(aaid, keyId));
									// buildKeyExtensions returns null on any failure, and then
									// no registration message is produced.
									if(extensions != null) {
										regReponse.getHeader().setExtensions(extensions);
										uafMessage.setUafProtocolMessage(regReponse.toJSON());
										sendUAFResponse.setUafResponse(uafMessage.toJSON());
										regResponseData = sendUAFResponse.toJSON();
										OTPAlias otpAlias = OTPAlias.getInstance();
										otpAlias.setKeyName(OTP.getBiotpKeyName(aaid, keyId));
										otpAlias.setUserName(userName);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

		// Unlike the auth variant, this stays null unless the key extension step was reached,
		// including when the client output was produced but could not be parsed.
		return regResponseData;
	}

	/**
	 * 선언되지 않은 checked 예외를 그대로 다시 던짐
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any Throwable, checked or not, is rethrown
		// unchanged without being declared. The RuntimeException return type only lets callers
		// write "throw sneakyThrow(e)"; this method never returns normally.
		throw (T) thrown;
	}
}
