/*
 * Builds and checks the messages for three flows through the BIOTP library: registration
 * (1001/1002), authentication (3001/3002) and deregistration (4001). Each REQUEST method first
 * checks its ids. It then gets a UAF JSON message from BIOTP, writes the deviceId and SSAID device
 * type into the message's nested context, serializes it again and Base64-encodes it into a
 * KWResult. REQUEST_MSG3002 is the exception: it returns through a callback and encodes BIOTP's
 * response without editing it. Each RESPONSE method hands a server reply back to BIOTP and maps
 * the return code to a KWResult, or passes on BIOTP's OTPResult. Every method catches Exception
 * and reports the failure as a result code or null, so none of them throws.
 */
package com.ellazo.android.library.kwotp;

import app.appsuit.FingerprintMessages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alnolia.biotp.biotp.BIOTP;
import com.alnolia.biotp.common.DeviceID;
import com.alnolia.biotp.common.DeviceTypes;
import com.alnolia.biotp.otp.data.OTPResult;
import com.alnolia.fido.uaf.application.GetUAFRequest;
import com.alnolia.fido.uaf.application.SendUAFResponse;
import com.alnolia.fido.uaf.application.UAFReqContext;
import com.alnolia.fido.uaf.application.UAFResContext;
import com.alnolia.fido.uaf.util.Base64Helper;
import com.ellazo.android.library.kwotp.authenticate.Authenticate;
import com.ellazo.android.library.kwotp.authenticate.Biometric;
import com.ellazo.android.library.kwotp.constants.KWConstants;
import com.ellazo.android.library.kwotp.data.KWResult;
import com.ellazo.android.library.kwotp.util.KWUtils;

import java.util.HashMap;

/**
 * All methods are static and the class has no fields, so any state kept between calls lives in
 * BIOTP, DeviceID and Authenticate.
 */
public class KWOTP {

    /**
     * KW OTP 가 제공하는 REQUEST_MSG (MSG1001, 3001, 4001) 메시지를 생성한다.
     */
    public static KWResult REQUEST_MSG1001(Context context, String userId, String deviceId) {
        String uafMsg;
        KWResult kwResult = new KWResult();

        // An empty userId or deviceId, as KWUtils.isStrEmpty judges it, returns the
        // invalid-parameter code and message before BIOTP is called, so nothing is generated for a
        // bad request.
        if(KWUtils.isStrEmpty(userId) || KWUtils.isStrEmpty(deviceId)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            // The third argument is passed as null, and BIOTP returns the registration request as
            // a JSON string that the next lines parse.
            uafMsg = BIOTP.getUAFRequest_Reg(context, userId, null);

            // The context is a JSON string nested inside the outer JSON, so it is parsed
            // separately, edited and written back with setContext; without setContext the outer
            // message would not carry the device fields.
            GetUAFRequest getUAFRequest = GetUAFRequest.fromJSON(uafMsg);
            UAFReqContext uafReqContext = UAFReqContext.fromJSON(getUAFRequest.getContext());
            uafReqContext.setDeviceId(deviceId);
            // Every request builder here sets the SSAID device type, whatever the source of
            // deviceId.
            uafReqContext.setDeviceType(DeviceTypes.ANDROID_SSAID.getCode());
            getUAFRequest.setContext(uafReqContext.toJSON());

            kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
            // The result message holds Base64 of the re-serialized JSON's default-charset bytes,
            // so callers must decode it before reading the JSON.
            kwResult.setResultMsg(Base64Helper.encodeToString(getUAFRequest.toJSON().getBytes()));
        } catch(Exception e) {
            // Any exception from BIOTP, the JSON parsing or the encoding becomes the make-message
            // failure code, with the exception's own message as text; that message may be null.
            kwResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    /**
     * KW OTP 가 제공하는 REQUEST_MSG (MSG1002) 메시지를 생성한다.
     */
    public static KWResult REQUEST_MSG1002(Context context, String userId, Intent intent, String deviceId, HashMap<String, String> extra) {
        String uafMsg;
        KWResult kwResult = new KWResult();

        if(KWUtils.isStrEmpty(userId) || KWUtils.isStrEmpty(deviceId)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            // Authenticate.insertPin runs first with the user and the extra map. Only when it
            // returns true is BIOTP asked for the registration response; otherwise the reg-PIN
            // failure code is returned and BIOTP is not called.
            if (Authenticate.insertPin(context, userId, extra)) {
                uafMsg = BIOTP.sendUAFResponse_Reg(context, userId, intent);

                SendUAFResponse sendUAFResponse = SendUAFResponse.fromJSON(uafMsg);
                UAFResContext uafResContext = UAFResContext.fromJSON(sendUAFResponse.getContext());
                uafResContext.setDeviceId(deviceId);
                uafResContext.setDeviceType(DeviceTypes.ANDROID_SSAID.getCode());
                // This is the same context rewrite as in the request builders, applied to the
                // response's UAFResContext.
                sendUAFResponse.setContext(uafResContext.toJSON());

                kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
                kwResult.setResultMsg(Base64Helper.encodeToString(sendUAFResponse.toJSON().getBytes()));
            } else {
                kwResult.setResultCode(KWConstants.KW_CODE_REG_PIN_FAIL.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_REG_PIN_FAIL.getMessage());
            }
        } catch(Exception e) {
            kwResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    public static KWResult REQUEST_MSG3001(Context context, String userId, byte[] keyId, String deviceId) {
        String uafMsg;
        KWResult kwResult = new KWResult();

        // keyId must be a non-null, non-empty array.
        if(KWUtils.isStrEmpty(userId) || KWUtils.isStrEmpty(deviceId) || keyId == null || keyId.length == 0) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            if(KWUtils.isStrEmpty(DeviceID.getBiotpServerEncType(context))) {
                // 서버 암호화 방식이 설정되지 않았으면 SSAID 방식으로 설정
                DeviceID.setBiotpServerEncType(context, DeviceTypes.ANDROID_SSAID.getCode());
            }

            // keyId reaches BIOTP unchanged, and this call comes after the encryption-type default
            // above has been set.
            uafMsg = BIOTP.getUAFRequest_Auth(context, userId, keyId);

            GetUAFRequest getUAFRequest = GetUAFRequest.fromJSON(uafMsg);
            UAFReqContext uafReqContext = UAFReqContext.fromJSON(getUAFRequest.getContext());
            uafReqContext.setDeviceId(deviceId);
            uafReqContext.setDeviceType(DeviceTypes.ANDROID_SSAID.getCode());
            getUAFRequest.setContext(uafReqContext.toJSON());

            kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
            kwResult.setResultMsg(Base64Helper.encodeToString(getUAFRequest.toJSON().getBytes()));
        } catch(Exception e) {
            kwResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    /**
     * The result comes only through callback, never as a return value. It is called here on bad
     * input or when compareAuth throws synchronously; otherwise it is called whenever compareAuth
     * invokes its lambda.
     */
    public static void REQUEST_MSG3002(Activity activity, Context context, String userId, Intent intent, String deviceId, String pin, HashMap<String, String> extra, Biometric.BiometricResultCallback callback) {
        KWResult kwResult = new KWResult();

        if(KWUtils.isStrEmpty(userId) || KWUtils.isStrEmpty(deviceId)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            callback.onResult(kwResult);
            return;
        }

        try {
            // The authResult from compareAuth is reused as the outgoing result. On success its
            // message is replaced with the encoded response; any other code passes to the callback
            // unchanged.
            Authenticate.compareAuth(activity, context, userId, pin, extra, authResult -> {
                if (KWConstants.KW_CODE_SUCCESS
                        .getCode()
                        .equals(authResult.getResultCode())) {

                    try {
                        // Unlike the other builders, this response from sendUAFResponse_Auth is
                        // Base64-encoded as is, with no parsing and no deviceId or device type
                        // written into its context.
                        authResult.setResultMsg(Base64Helper.encodeToString(
                                BIOTP.sendUAFResponse_Auth(context, userId, intent).getBytes()));

                    } catch (Exception e) {
                        // A failure here overwrites the success code on authResult, so the
                        // callback never gets a success code paired with an error message.
                        authResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
                        authResult.setResultMsg(e.getMessage());
                    }
                }

                callback.onResult(authResult);
            });
        } catch(Exception e) {
            // This catch covers exceptions that compareAuth throws outside its lambda. A fresh
            // kwResult is used because authResult exists only inside the lambda.
            kwResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());

            callback.onResult(kwResult);
        }
    }

    public static KWResult REQUEST_MSG4001(Context context, String userId, String deviceId) {
        String uafMsg;
        KWResult kwResult = new KWResult();

        if(KWUtils.isStrEmpty(userId) || KWUtils.isStrEmpty(deviceId)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            // The deregistration request is built from the user id alone, and its context gets the
            // same deviceId and device type as the other requests.
            uafMsg = BIOTP.getUAFRequest_Dereg(context, userId);

            GetUAFRequest getUAFRequest = GetUAFRequest.fromJSON(uafMsg);
            UAFReqContext uafReqContext = UAFReqContext.fromJSON(getUAFRequest.getContext());
            uafReqContext.setDeviceId(deviceId);
            uafReqContext.setDeviceType(DeviceTypes.ANDROID_SSAID.getCode());
            getUAFRequest.setContext(uafReqContext.toJSON());

            kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
            kwResult.setResultMsg(Base64Helper.encodeToString(getUAFRequest.toJSON().getBytes()));
        } catch(Exception e) {
            kwResult.setResultCode(KWConstants.KW_CODE_MAKE_UAFMESSAGE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    /**
     * KW OTP 가 제공하는 RESPONSE_MSG (MSG1001, 3001, 4001) 메시지전송 여부를 확인한다.
     */
    public static KWResult RESPONSE_MSG1001(Context context, String result) {
        KWResult kwResult = new KWResult();

        // An empty server reply is rejected before BIOTP sees it.
        if(KWUtils.isStrEmpty(result)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            // 161: BIOTP 처리 성공 응답 코드
            if(161 == BIOTP.returnUAFRequest_Reg(context, result, false, FingerprintMessages.getMessages())) {
                kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
            } else {
                kwResult.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_FAIL.getMessage());
            }
        } catch(Exception e) {
            kwResult.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    /**
     * KW OTP 가 제공하는 RESPONSE_MSG (MSG1002) 메시지를 생성한다.
     */
    public static OTPResult RESPONSE_MSG1002(Context context, String result) {
        // Failures here come back as null rather than a code, so callers must null-check and
        // cannot tell an empty input from a BIOTP exception.
        OTPResult otpResult = null;

        if(KWUtils.isStrEmpty(result)) {
            return null;
        }

        try {
            otpResult = BIOTP.serverResponse_Reg(context, result);
        } catch(Exception e) {
            return null;
        }

        return otpResult;
    }

    public static KWResult RESPONSE_MSG3001(Context context, String result) {
        KWResult kwResult = new KWResult();

        if(KWUtils.isStrEmpty(result)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            // This is the same 161 success check as in RESPONSE_MSG1001, applied to the
            // authentication reply.
            if(161 == BIOTP.returnUAFRequest_Auth(context, result, false, FingerprintMessages.getMessages())) {
                kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
            } else {
                kwResult.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_FAIL.getMessage());
            }
        } catch(Exception e) {
            kwResult.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }

    /**
     * result goes straight to BIOTP.serverResponse_Auth. An exception yields null; otherwise
     * BIOTP's OTPResult is returned as given.
     */
    public static OTPResult RESPONSE_MSG3002(Context context, String result) {
        OTPResult otpResult = null;

        try {
            otpResult = BIOTP.serverResponse_Auth(context, result);
        } catch(Exception e) {
            return null;
        }

        return otpResult;
    }

    /**
     * userId is used only after BIOTP accepts the deregistration, to remove that user's local
     * data.
     */
    public static KWResult RESPONSE_MSG4001(Context context, String userId, String result) {
        KWResult kwResult = new KWResult();

        if(KWUtils.isStrEmpty(result)) {
            kwResult.setResultCode(KWConstants.KW_CODE_INVALID_PARAMETER.getCode());
            kwResult.setResultMsg(KWConstants.KW_CODE_INVALID_PARAMETER.getMessage());

            return kwResult;
        }

        try {
            if(161 == BIOTP.returnUAFRequest_Dereg(context, result)) {
                // Local data is deleted only on the 161 return and before success is set. If
                // deleteUserLocalData throws, the catch reports the deregister-failure code even
                // though BIOTP has already accepted the reply.
                Authenticate.deleteUserLocalData(context, userId);

                kwResult.setResultCode(KWConstants.KW_CODE_SUCCESS.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_SUCCESS.getMessage());
            } else {
                kwResult.setResultCode(KWConstants.KW_CODE_FAIL.getCode());
                kwResult.setResultMsg(KWConstants.KW_CODE_FAIL.getMessage());
            }
        } catch(Exception e) {
            // Exceptions here use the deregister-failure code, not the generic failure code used
            // by the other response checks.
            kwResult.setResultCode(KWConstants.KW_CODE_DEREGISTER_FAIL.getCode());
            kwResult.setResultMsg(e.getMessage());
        }

        return kwResult;
    }


}
