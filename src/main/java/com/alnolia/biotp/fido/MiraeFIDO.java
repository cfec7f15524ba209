package com.alnolia.biotp.fido;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alnolia.biotp.common.DeviceID;
import com.alnolia.biotp.common.DeviceTypes;
import com.alnolia.biotp.common.data.DeviceIdentifier;
import com.alnolia.biotp.data.ReqIssueCode;
import com.alnolia.biotp.fido.data.TokenData;
import com.alnolia.biotp.fido.message.OTPConstants;
import com.alnolia.biotp.fido.message.RPClientHelper;
import com.alnolia.biotp.fido.message.RPResult;
import com.alnolia.biotp.fido.message.exception.RPException;
import com.alnolia.biotp.util.HexConvert;
import com.alnolia.fido.uaf.application.GetUAFRequest;
import com.alnolia.fido.uaf.application.ServerResponse;
import com.alnolia.fido.uaf.application.Token;
import com.alnolia.fido.uaf.application.UAFReqContext;
import com.alnolia.fido.uaf.protocol.Operation;
import com.alnolia.fido.uaf.util.Base64Helper;
import com.alnolia.dorvelix.fidoclient.util.MiraeFingerPrint;

import java.util.HashMap;

/**
 * FIDO 연계를 위한 인터페이스 클래스<br>
 * FIDO 인증의 요청, 응답 용 메시지를 만들고 FIDO Client에 전달하는 역할을 한다.<br>
 */
public class MiraeFIDO
{
    /**
     * User Name과 패키지 명을 이용해 FIDO Client에 넘겨 줄 공통필드를 만든다.<br>
     * @param ctx - Context 정보
     * @param userName - 사용자 명
     * @return 공통필드가 설정된 요청 Context
     */
    public static UAFReqContext createReqContext( Context ctx, String userName )
    {
        UAFReqContext reqCtx = new UAFReqContext();
        reqCtx.setUserName( userName );
        // The package name of the calling app goes into every request context.
        reqCtx.setPkgName( ctx.getPackageName() );
        
        return reqCtx;
    }
    
    
    /**
     * 공통필드와 Operation, Context를 이용해 FIDO Engine에 전달할 요청 메시지를 생성한다.<br>
     * @param op - 작업 구분 (Operation Reg/Auth/Dereg)
     * @param reqCtx - Context 정보
     * @return 요청 메시지 폼의 문자열
     */
    public static String buildUAFRequest( String op, UAFReqContext reqCtx )
    {
        GetUAFRequest req;
        
        req = new GetUAFRequest();
        // The context is passed already serialized as a JSON string.
        req.setContext( reqCtx.toJSON() );
        req.setOp( op );
        
        return req.toJSON();
    }
    
    
    /**
     * 서버에서 받은 메시지를 FIDO Client에 전달해 작업을 요청한다.<br>
     * @param ctx - Context 정보
     * @param responseMessage - 서버에서 받은 응답 메시지
     * @param operationType - 작업 구분 (176: 등록, 177: 인증, 178: 등록 해지)
     * @param editable - 편집 가능 여부
     * @param authInfo - FIDO Client에 함께 전달할 정보
     * @return 결과 코드 (161: 작업요청 성공)
     * @throws Exception 메시지가 null 또는 Empty 이거나 FIDO Client로 전달에 실패한 경우
     */
    public static int processResponse( Context ctx, String responseMessage, int operationType, boolean editable, HashMap<String, String> authInfo ) throws Exception
    {
        int resultCode = 0;

        // Checked before the try block so this message reaches the caller instead of the generic
        // delivery-failure message.
        if ( responseMessage == null || responseMessage.isEmpty() )
            throw new Exception( "[MiraeFIDO] 응답메시지 null 또는 Empty" );

        try 
        {
            RPClientHelper rp = RPClientHelper.getInstance();
            // Only a 161 result changes the stored type below. Any other code is returned to the
            // caller, not thrown.
            resultCode = rp.requestOperation( ctx, responseMessage, operationType, OTPConstants.CALL_FIDO_BIOTP_INAPP, editable, authInfo );
            
            if( resultCode == RPResult.SUCCESS )
            {
            	// 인증 요청
            	if( operationType == OTPConstants.AUTH_REQUEST_CODE )
            	{
            		// After a successful auth hand-off on Android O or later, a missing stored
            		// type is set to ANDROID_SSAID. getUAFRequest_Auth then stops sending
            		// newDeviceId.
            		String encType  = DeviceID.getFidoServerEncType( ctx );
            		if( encType == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            			DeviceID.setFidoServerEncType( ctx, DeviceTypes.ANDROID_SSAID.getCode() );
            	}
            	// 등록 해지 요청
            	else if( operationType == OTPConstants.DEREG_REQUEST_CODE )
            	{
            		// Deregistration clears the stored type, so the next auth request on Android O
            		// or later sends newDeviceId again.
            		DeviceID.setFidoServerEncType( ctx, null );
            	}
            }
        }
        catch ( Exception e ) 
        {
        	// Any failure here, including one from DeviceID, is replaced by one Exception with a
        	// fixed message. The original appears only in the printed stack trace.
        	e.printStackTrace();
            throw new Exception( "[MiraeFIDO] 응답메시지 FIDO Client로 전달 실패" );
        }
        
        return resultCode;
    }
    
    
    /**
     * 서버의 응답 메시지를 FIDO Client에 전달해 작업을 완료한다.<br>
     * @param ctx - Context 정보
     * @param responseMessage - 서버에서 받은 응답 메시지
     * @return 결과 코드 (161: 작업요청 성공)
     * @throws Exception 메시지가 null 또는 Empty 인 경우
     */
    public static int completeOperation( Context ctx, String responseMessage ) throws Exception
    {
        int resultCode = 0;

        if ( responseMessage == null || responseMessage.isEmpty() )
            throw new Exception( "[MiraeFIDO] 응답메시지 null 또는 Empty" );
        
        // There is no try block: exceptions from requestOperationComplete reach the caller
        // unchanged, and a non-161 code is returned, not thrown.
        RPClientHelper rp = RPClientHelper.getInstance();
        resultCode = rp.requestOperationComplete( ctx, responseMessage, null );
    	
        return resultCode;
    }
    
    
    /**
     * FIDO 관련 데이터를 초기화 하는 경우에 이용한다.<br>
     * @param ctx - Context 정보
     */
    public static int deleteFIDOData( Context ctx )
    {
    	// The error code from MiraeFingerPrint is returned as is; no checks are added here.
    	int errorCode = MiraeFingerPrint.deleteFIDOData( ctx );
    	return errorCode;
    }
    
    
    /**
     * 발급코드 요청 시에 개별 서버에 전달할 정보를 미리 만들기 위한 기능
     * @param userName - 사용자 ID 값
     * @return 서버에 전달할 규약이 정의된 JSON 형식의 문자열
     */
    public static String getIssueCodeMsg( String userName )
    {
    	ReqIssueCode req = new ReqIssueCode();
    	
    	req.setUserName( userName );
    	
    	return req.toJSON();
    }

    
    /**
     * 인증 처리를 위한 정보를 Json 형태로 만드는 기능 
     * @param ctx - Context 정보
     * @param userName - 사용자 명
     * @param transaction - 트랜잭션 정보
     * @return 요청 메시지 폼의 문자열
     */
    public static String getUAFRequest_Auth( Context ctx, String userName, String transaction )
    {
        String msg;

        // All work sits inside the try so checked exceptions can leave through sneakyThrow, since
        // this method declares no throws clause.
        try {
            // This checked Exception escapes undeclared, so callers can only catch it through a
            // catch of Exception or Throwable.
            if ( userName == null || userName.isEmpty() )
                throw new Exception( "[MiraeFIDO] 사용자명 null 또는 Empty" );
            
            UAFReqContext reqCtx = createReqContext( ctx, userName );
            
            // A null or empty transaction leaves the context's transaction unset.
            if ( transaction != null && !transaction.isEmpty() )
            	reqCtx.setTransaction( transaction );
            
            DeviceIdentifier deviceInfo = DeviceID.getFidoDeviceInfo( ctx );
        	reqCtx.setDeviceId( HexConvert.asHex( deviceInfo.getDeviceId() ) );
        	reqCtx.setDeviceType( deviceInfo.getDeviceCode() );
        	
        	// On Android O or later with no stored type, the Android ID is sent as newDeviceId and
        	// newDeviceType next to the old id. The type is stored only later, by processResponse
        	// after a 161 result.
        	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                String sType = DeviceID.getFidoServerEncType( ctx );
                if( sType == null )
                {
                 	// deviceInfo is reassigned here, and nothing after this reads it.
                 	deviceInfo = DeviceID.getAndroidId( ctx );
                	reqCtx.setNewDeviceId( HexConvert.asHex( deviceInfo.getDeviceId() ) );
                	reqCtx.setNewDeviceType( deviceInfo.getDeviceCode() );
                }
            }
        	else
        	{
                // Below Android O, the first auth stores the current device code at once, so later
                // calls skip this branch.
                String sType = DeviceID.getFidoServerEncType( ctx );
                if( sType == null )
                	DeviceID.setFidoServerEncType( ctx, deviceInfo.getDeviceCode() );
        	}
        	
            msg = buildUAFRequest( Operation.Auth.toString(), reqCtx );
        }
        catch ( Throwable t )
        {
            throw sneakyThrow( t );
        }
        
        return msg;
    }

    /**
     * 등록 삭제 처리를 위한 정보를 Json 형태로 만드는 기능 
     * @param ctx - Context 정보
     * @param userName - 사용자 명
     * @return 요청 메시지 폼의 문자열
     * @throws Exception 
     */
    public static String getUAFRequest_Dereg( Context ctx, String userName ) throws Exception
    {
        String msg;

        if ( userName == null || userName.isEmpty() )
            throw new Exception( "[MiraeFIDO] 사용자명 null 또는 Empty" );
        
        UAFReqContext reqCtx = createReqContext( ctx, userName );
        
        // Deregistration identifies the device through the stored FIDO device info, the same as
        // auth.
        DeviceIdentifier deviceInfo = DeviceID.getFidoDeviceInfo( ctx );
        reqCtx.setDeviceId( HexConvert.asHex( deviceInfo.getDeviceId() ) );
        reqCtx.setDeviceType( deviceInfo.getDeviceCode() );
        
        msg = buildUAFRequest( Operation.Dereg.toString(), reqCtx );
        
        return msg;
    }
    
    
    /**
     * 등록 처리를 위한 정보를 Json 형태로 만드는 기능 
     * @param ctx - Context 정보
     * @param userName - 사용자 명
     * @param transaction - 발급코드
     * @return 요청 메시지 폼의 문자열
     * @throws Exception 
     */
    public static String getUAFRequest_Reg( Context ctx, String userName, String transaction ) throws Exception
    {
        String msg;

        if ( userName == null || userName.isEmpty() )
            throw new Exception( "[MiraeFIDO] 사용자명 null 또는 Empty" );
        
        UAFReqContext reqCtx = createReqContext( ctx, userName );
        // Model string is Build.MODEL plus the API level, e.g. "ABC" on API 26 gives "ABC(26)".
        reqCtx.setModel( Build.MODEL + "(" + Build.VERSION.SDK_INT + ")" );
        
        // Here the transaction argument is sent as the issue code, not as a transaction.
        if ( transaction != null && !transaction.isEmpty() )
        	reqCtx.setIssueCode( transaction );
            
        // Registration always sends the Android ID, whatever type is stored. Auth and
        // deregistration use the stored FIDO device info instead.
        DeviceIdentifier deviceInfo = DeviceID.getAndroidId( ctx );
        reqCtx.setDeviceId( HexConvert.asHex( deviceInfo.getDeviceId() ) );
        reqCtx.setDeviceType( deviceInfo.getDeviceCode() );
        msg = buildUAFRequest( Operation.Reg.toString(), reqCtx );
        
        return msg;
    }

    
    /**
     * 서버에서 받은 인증 요청 메시지를 FIDO Client에 전달한다.<br>
     * @param ctx - Context 정보
     * @param responseMessage - 서버에서 받은 응답 메시지
     * @param editable - 편집 가능 여부
     * @return 결과 코드 (161: 작업요청 성공)
     * @throws Exception 
     */
    public static int returnUAFRequest_Auth( Context ctx, String responseMessage, boolean editable, HashMap<String, String> authInfo ) throws Exception
    {
        // 177 takes the auth path, which may store ANDROID_SSAID on a 161 result.
        int resultCode = processResponse( ctx, responseMessage, OTPConstants.AUTH_REQUEST_CODE, editable, authInfo );
        return resultCode;
    }
    
    public static int returnUAFRequest_Dereg( Context ctx, String responseMessage ) throws Exception
    {
        // 178 also clears the stored type on a 161 result. editable is false and no auth info is
        // passed.
        int resultCode = processResponse( ctx, responseMessage, OTPConstants.DEREG_REQUEST_CODE, false, null );
        return resultCode;
    }
    
    public static int returnUAFRequest_Reg( Context ctx, String responseMessage, boolean editable, HashMap<String, String> authInfo ) throws Exception
    {
        // 176 changes no stored type here; that happens in serverResponse_Reg after completion.
        int resultCode = processResponse( ctx, responseMessage, OTPConstants.REG_REQUEST_CODE, editable, authInfo );
        return resultCode;
    }
    
    
    /**
     * FIDO 인증 결과를 이용해 인증 서버에 전송해야 하는 응답 메시지를 추출한다.
     * @param ctx - Context 정보
     * @param data - FIDO 인증 결과
     * @return 응답 메시지 폼의 문자열
     */
    public static String sendUAFResponse_Auth( Context ctx, Intent data ) throws Exception
    {
        RPClientHelper rpch = RPClientHelper.getInstance();
        
        String sResult = null;
        // Exceptions are printed and dropped. A null result then becomes an Exception carrying the
        // RP error code.
        try { sResult = rpch.getSendUAFResponseData( ctx, OTPConstants.AUTH_REQUEST_CODE, Activity.RESULT_OK, data ); }
        catch ( Exception e ){ e.printStackTrace(); }
        
        if( sResult == null )
            throw new Exception( "[MiraeFIDO] SendUAFResponse 메시지 생성 실패 (" + rpch.getRPResult().getErrorCode() + ")");
        
        return sResult;
    }
    
    
    /**
     * FIDO 등록 결과를 이용해 인증 서버에 전송해야 하는 응답 메시지를 추출한다.
     * @param ctx - Context 정보
     * @param data - FIDO 등록 결과
     * @return 응답 메시지 폼의 문자열
     */
    public static String sendUAFResponse_Reg( Context ctx, Intent data ) throws Exception
    {
        RPClientHelper rpch = RPClientHelper.getInstance();
        
        String sResult = null;
        // As in sendUAFResponse_Auth, a failure surfaces only as a null result with the RP error
        // code.
        try { sResult = rpch.getSendUAFResponseData( ctx, OTPConstants.REG_REQUEST_CODE, Activity.RESULT_OK, data ); }
        catch ( Exception e ) { e.printStackTrace(); }
        
        if( sResult == null )
            throw new Exception( "[MiraeFIDO] SendUAFResponse 메시지 생성 실패 (" + rpch.getRPResult().getErrorCode() + ")");
        
        return sResult;
    }
    
    
    /**
     * 서버의 인증 결과 메시지를 FIDO Client에 전달해 인증을 완료하고, JWT 토큰에서 TID를 추출한다.<br>
     * @param ctx - Context 정보
     * @param msgAuthFromFIDO - 서버에서 받은 인증 결과 메시지
     * @return JWT 토큰의 TID
     * @throws Exception FIDO Client로 전달에 실패하거나 JWT 토큰이 없는 경우
     */
    public static String serverResponse_Auth( Context ctx, String msgAuthFromFIDO ) throws Exception
    {
    	Operation.Auth.toString();
    	String authTID = null;
       
        // The operation is completed first, and the token is read only when the FIDO Client
        // returned 161.
        int resultCode = completeOperation( ctx, msgAuthFromFIDO );
        
        if( resultCode == RPResult.SUCCESS )
        {
            ServerResponse svrResp  = ServerResponse.fromJSON( msgAuthFromFIDO );
            Token[] tokens = svrResp.getAdditionalTokens();

            String tokenData_Jwt  = null;

            if ( tokens != null && tokens.length > 0 )
            {
                // If several tokens have type JWT, the last one wins. A token whose type is null
                // throws NullPointerException.
                for ( Token token : tokens )
                {
                	String tokenData_Type  = token.getType();
                	String tokenData_Value = token.getValue();
                			
            		if( tokenData_Type.equals( "JWT" ) )
            			tokenData_Jwt = tokenData_Value;
                }
            }
            
            if( tokenData_Jwt != null )
            {
                // JWT의 payload 부분을 디코딩
                String[] sValues = tokenData_Jwt.split( "[.]" );
                byte[] tokenData_Payload = Base64Helper.decode( sValues[1] );
                
                // new String uses the platform default charset, which is UTF-8 on Android.
                TokenData td = TokenData.fromJSON( new String( tokenData_Payload ) );
                authTID = td.getTid();
            }
            else
            	throw new Exception( "Token is null" );
        }
        else
        	throw new RPException( "FIDO Client로 OperationComplete 전달 실패 : " + resultCode );
        
        return authTID;
    }
    
    
    /**
     * 서버의 등록 결과 메시지를 FIDO Client에 전달해 등록을 완료한다.<br>
     * @param ctx - Context 정보
     * @param msgRegFromFIDO - 서버에서 받은 등록 결과 메시지
     * @return 결과 코드 (161: 작업요청 성공)
     * @throws Exception 
     */
    public static int serverResponse_Reg( Context ctx, String msgRegFromFIDO ) throws Exception
    {
    	Operation.Reg.toString();
    	
        int resultCode = completeOperation( ctx, msgRegFromFIDO );
        // Only a successful registration stores ANDROID_SSAID, so later auth requests on Android O
        // or later stop sending newDeviceId.
        if( resultCode == RPResult.SUCCESS )
        	DeviceID.setFidoServerEncType( ctx, DeviceTypes.ANDROID_SSAID.getCode() );
        
        return resultCode;
    }
    
    
    /**
     * 검사 예외를 선언 없이 그대로 다시 던진다.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
