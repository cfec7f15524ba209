/*
 * Runs one ASM authenticate request as a chain of Android Handler messages: each message code is a
 * stage that does one step and then either posts the next stage to itself or hands control to the
 * processor activity for a dialog or user verification. Stage01 parses the JSON request and opens
 * a database transaction on both helpers. Later stages pick displayable transaction content, build
 * a signing command TLV from a key-handle access token, the hashed final challenge and the stored
 * key handles, get a signed response, and wrap its assertion. State passes between stages only
 * through the m_ fields. Every failure branch and the success path send Stage13, which commits on
 * status 0, ends both transactions and returns the JSON response.
 */
package com.alnolia.dorvelix.authenticator.asm.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alnolia.fido.uaf.auth.common.AuthException;
import com.alnolia.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.alnolia.fido.uaf.util.Base64URLHelper;
import com.alnolia.fido.uaf.util.FIDODebug;
import com.alnolia.dorvelix.authenticator.auth.api.Auth_Sign;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticateIn;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticateOut;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticateRequest;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticateResponse;
import com.alnolia.dorvelix.authenticator.common.asm.command.AuthenticatorInfo;
import com.alnolia.dorvelix.authenticator.common.asm.command.Transaction;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMAuthenticator;
import com.alnolia.dorvelix.authenticator.common.asm.db.ASMDBHelper;
import com.alnolia.dorvelix.authenticator.common.asm.utility.ASMUtility;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmd;
import com.alnolia.dorvelix.authenticator.common.auth.command.SignCmdResp;
import com.alnolia.dorvelix.authenticator.common.auth.crypto.CryptoHelper;
import com.alnolia.dorvelix.authenticator.common.auth.db.AuthDBHelper;
import com.alnolia.dorvelix.fidoclient.util.CustomLog;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Stages run one at a time on the handler's looper, so the m_ fields can be read and written
 * between stages without locking, as long as every message reaches this handler.
 */
public class ASMAuthenticateHandler extends Handler {

    private static final String TAG = "ASMAuthenticateHandler";

    /**
     * Each constant is a Message.what value that handleMessage switches on. Stages 04, 06 and 11
     * are never sent by this class; they must arrive with a data bundle from the activity after a
     * dialog or verification screen finishes.
     */
    public static final int Stage01_Start = 1;
    public static final int Stage02_CreateTempUVToken = 2;
    public static final int Stage03_VerifyUser = 3;
    public static final int Stage04_CheckUserVerification = 4;
    public static final int Stage05_CheckTransactionContent = 5;
    public static final int Stage06_CheckUserConfirmTC = 6;
    public static final int Stage07_GenerateSignCmd = 7;
    public static final int Stage08_CallAuthSign = 8;
    public static final int Stage09_CheckSignCmdResp = 9;
    public static final int Stage10_SelectOneKeyHandle = 10;
    public static final int Stage11_CheckKeyHandleSelection = 11;
    public static final int Stage12_GenerateAuthenticateOut = 12;
    public static final int Stage13_ReturnAuthenticateResponse = 13;

    private ASMProcessorActivity m_activity;
    /**
     * Stores the stage being handled. Each case sets it on entry; nothing in this class reads it.
     */
    int m_currentStage;
    ASMDBHelper m_asmDbHelper;
    AuthDBHelper m_authDbHelper;

    /**
     * Raw JSON request text. It is parsed only in Stage01, through createAuthenticateRequest.
     */
    private String m_strRequest;

    /**
     * Copy of the request's authenticator index, taken in Stage01 and passed to the local
     * verification activity in Stage03.
     */
    private short authIndex = 0;

    // 집중처리를 위한 임시 저장변수
    AuthenticateRequest m_request;
    /**
     * m_authenticateIn supplies the app ID, key IDs, final challenge and transactions to the later
     * stages.
     */
    AuthenticateIn m_authenticateIn;
    ASMAuthenticator m_authenticator;
    /**
     * Key handles placed in the sign command. Stage07 sets them, and Stage11 may narrow them to
     * the single handle the user picked.
     */
    byte[][] m_keyHandles;
    /**
     * User verification token. It is read from the ASM database or generated in Stage02, then
     * replaced by the token the verification activity returns in Stage04.
     */
    byte[] m_tmpUVToken;
    byte[] m_tmpBiokey;
    /**
     * Encoded sign command. Stage07 builds it and Stage11 rebuilds it, and both Stage03 and
     * Stage08 pass it on.
     */
    byte[] m_signCmdTLV;
    Transaction m_transaction;
    private AuthenticateOut m_authenticateOut;
    /**
     * Kept after encoding so Stage11 can change only its key handles and re-encode it, without
     * rebuilding the other fields.
     */
    SignCmd m_signCmd;
    byte[] m_signRespTLV;
    SignCmdResp m_signResp;
    /**
     * Result code for the response, following the table above getASMErrorCode: 0 success, 1 error,
     * 2 no suitable authenticator or key, 3 user cancelled.
     */
    private short m_statusCode;

    /**
     * Only stores its arguments. No work starts until a Stage01_Start message is delivered.
     */
    public ASMAuthenticateHandler(ASMProcessorActivity activity, String strRequest, ASMDBHelper asmDbHelper, AuthDBHelper authDbHelper){
        m_activity = activity;
        m_strRequest = strRequest;
        m_asmDbHelper = asmDbHelper;
        m_authDbHelper = authDbHelper;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){

            // Entry stage. The database transactions are opened before any check, so even an early
            // failure that jumps to Stage13 has open transactions there to end.
            case Stage01_Start:
                CustomLog.logError("FIDO", "handleMessage : Stage01_Start");
                m_currentStage = Stage01_Start;
                //트랜잭션 시작
                m_authDbHelper.beginTransaction();
                m_asmDbHelper.beginTransaction();

                //AuthenticateRequest 생성
                m_request = createAuthenticateRequest();
                if (m_request == null){
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                //AuthenticateIn 추출
                m_authenticateIn = m_request.getArgs();
                //호출자 검사
                short authIndex = (short)m_request.getAuthenticatorIndex();

                m_authenticator = m_asmDbHelper.getASMAuthenticator(authIndex);
                this.authIndex = authIndex;
                if (m_authenticator == null){
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                //UV토큰 생성
                m_tmpUVToken = m_asmDbHelper.getUVToken();
                // When the ASM database already holds a UV token, Stage02 is skipped and the
                // stored token goes into the sign command.
                if (m_tmpUVToken != null){
                    sendEmptyMessage(Stage05_CheckTransactionContent);
                }else {
                    sendEmptyMessage(Stage02_CreateTempUVToken);
                }

                break;

            case Stage02_CreateTempUVToken:
                CustomLog.logError("FIDO", "handleMessage : Stage02_CreateTempUVToken");
                m_currentStage = Stage02_CreateTempUVToken;
                //사용자 검증 토큰 생성
                try {
                    // Token generation failure is the only way this stage ends with status 1.
                    m_tmpUVToken = CryptoHelper.generateUserVerificationToken();
                } catch (AuthException e) {
                    if(FIDODebug.Debug) {
                        e.printStackTrace();
                        CustomLog.logError("FIDO", "사용자 검증 토큰 생성에 실패함");
                    }
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                sendEmptyMessage(Stage05_CheckTransactionContent);
                break;

            case Stage03_VerifyUser:
                CustomLog.logError("FIDO", "handleMessage : Stage03_VerifyUser");
                m_currentStage = Stage03_VerifyUser;

                //사용자 검증 시작
                m_activity.startLocalVerificationActivity(1, m_signCmdTLV, m_tmpUVToken, this.authIndex, m_authenticateIn.getKeyIDs());
                break;

            case Stage04_CheckUserVerification:
                CustomLog.logError("FIDO", "handleMessage : Stage04_CheckUserVerification");
                m_currentStage = Stage04_CheckUserVerification;
                //사용자 검증 결과 확인

                boolean usercancel;
                boolean userverification;
                boolean internalerror;
                byte[] bundle_respTLV;
                byte[] uvtoken = null;


                // The bundle is checked in a fixed order: user cancel gives 3, internal error
                // gives 1, failed verification gives 2. A bundle that sets both cancel and error
                // therefore yields 3.
                Bundle bundle=msg.getData();
                usercancel = bundle.getBoolean("usercancel");
                if(usercancel)
                {
                    m_statusCode = 3;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                internalerror = bundle.getBoolean("internalerror");
                if(internalerror)
                {
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                userverification = bundle.getBoolean("userverification");
                if(!userverification)
                {
                    m_statusCode = 2;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                // The returned token is stored in the field and also saved in the ASM database. A
                // failed database update aborts with status 1, so a failed save never goes on to
                // signing.
                uvtoken = bundle.getByteArray("uvtoken");
                m_tmpUVToken = uvtoken;
                boolean ret = m_asmDbHelper.updateUVToken(uvtoken);
                if (!ret){
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                bundle_respTLV = bundle.getByteArray("bundle_respTLV");
                m_signRespTLV = bundle_respTLV;
                if (m_signRespTLV == null){
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                // A response of exactly two bytes, 0x10 then 0x04, sends control to Stage08, which
                // runs Auth_Sign in this process with the current command. Any other non-null
                // bytes are treated as an encoded sign response and decoded in Stage09.
                if(bundle_respTLV.length == 2 && bundle_respTLV[0] == 0x10 && bundle_respTLV[1] == 0x04){
                    sendEmptyMessage(Stage08_CallAuthSign);
                } else {
                    sendEmptyMessage(Stage09_CheckSignCmdResp);
                }

                break;

            case Stage05_CheckTransactionContent:
                CustomLog.logError("FIDO", "handleMessage : Stage05_CheckTransactionContent");
                m_currentStage = Stage05_CheckTransactionContent;

                // A null transaction array skips the confirmation dialog and goes straight to
                // building the sign command.
                Transaction[] transactions = m_authenticateIn.getTransaction();
                //Transaction 정보가 없는 경우
                if (transactions == null) {
                    // 사용자 검증 과정으로 이동
                    sendEmptyMessage(Stage07_GenerateSignCmd);
                } else {
                    //표시 가능한 텍스트와 이미지를 선택
                    m_transaction = selectTransaction(transactions);
                    if (m_transaction == null) {
                        m_statusCode = 1;
                        sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                        return;
                    }

                    // The content type is compared case-insensitively here. In contrast,
                    // getMetadata matches it to the authenticator's type with a case-sensitive
                    // equals.
                    if (m_transaction.getContentType()
                            .equalsIgnoreCase("text/plain")) {
                        // The content is Base64URL-decoded and turned into a String with the
                        // platform default charset, then shown in a confirmation dialog. The
                        // activity is expected to answer with a Stage06 message.
                        String text = new String(Base64URLHelper.decode(m_transaction.getContent()));
                        if (FIDODebug.Debug) {
                            CustomLog.logSystem("FIDO", "트랜잭션 텍스트 : " + text);
                        }
                        m_activity.openTransactionContentConfirmDialog(text);
                    } else if (m_transaction.getContentType()
                            .equalsIgnoreCase("image/png")) {
                        byte[] image = Base64URLHelper.decode(m_transaction.getContent());
                        m_activity.openTransactionImageConfirmDialog(image);
                    } else {
                        m_statusCode = 1;
                        sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                        return;
                    }
                }
                break;

            case Stage06_CheckUserConfirmTC:
                CustomLog.logError("FIDO", "handleMessage : Stage06_CheckUserConfirmTC");
                m_currentStage = Stage06_CheckUserConfirmTC;

                // The activity reports the user's decision under the "userconfirm" key. An absent
                // key reads as false and is treated as a cancel, which gives status 3.
                Bundle tc_bundle = msg.getData();
                if(!tc_bundle.getBoolean("userconfirm")){
                    m_statusCode = 3;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                sendEmptyMessage(Stage07_GenerateSignCmd);

                break;

            case Stage07_GenerateSignCmd:
                CustomLog.logError("FIDO", "handleMessage : Stage07_GenerateSignCmd");
                m_currentStage = Stage07_GenerateSignCmd;

                //KHAccessToken 생성
                byte[] khAccessToken = createKHAccessToken();
                if (khAccessToken == null) {
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }
                //FinalChallenge 해시
                byte[] finalChallengeHash = hashFinalChallenge(m_authenticateIn.getFinalChallenge());
                if (finalChallengeHash == null) {
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }
                //KeyHandles - 조건에 대한 필터 처리에 맞는 KH들을 추출
                m_keyHandles = getKeyHandles(m_authenticator.getAAID());
                if (m_keyHandles == null) {
                    m_statusCode = 2;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                //SignCmd 생성(TLV)
                m_signCmdTLV = createSignCmdTLV(finalChallengeHash, khAccessToken);


                if (m_signCmdTLV == null) {
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                // User verification comes after the command is built because Stage03 passes the
                // encoded command to the verification activity.
                sendEmptyMessage(Stage03_VerifyUser);


                // 사용자 검증 과정으로 이동
                break;

            case Stage08_CallAuthSign:
                CustomLog.logError("FIDO", "handleMessage : Stage08_CallAuthSign");
                m_currentStage = Stage08_CallAuthSign;

                //Auth_Sign 호출
                Auth_Sign auth_Sign = new Auth_Sign();
                try {
                    // m_tmpBiokey is passed as the biometric key argument. It is never assigned in
                    // this class, so it stays null here.
                    m_signRespTLV = auth_Sign.process(m_activity, m_signCmdTLV,false,m_tmpBiokey);
                } catch (Exception e) {
                    e.printStackTrace();
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                sendEmptyMessage(Stage09_CheckSignCmdResp);

                break;

            case Stage09_CheckSignCmdResp:
                CustomLog.logError("FIDO", "handleMessage : Stage09_CheckSignCmdResp");
                m_currentStage = Stage09_CheckSignCmdResp;

                //응답 디코드
                try {
                    // A decode failure and a non-zero authenticator status both end the flow. Only
                    // the non-zero status is translated through getASMErrorCode.
                    m_signResp = SignCmdResp.decode(m_signRespTLV);
                } catch (AuthException e) {
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }
                //성공이 아닌 경우 오류값 전송 후 종료
                if (m_signResp.getStatusCode() != 0) {
                    //오류 코드 한 번 더 번환
                    m_statusCode = getASMErrorCode(m_signResp.getStatusCode());
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);//오류 전송 후 종료
                    return;
                }

                //여러 계정이 있는 경우 사용할 키핸들 선택
                if (m_signResp.getUserNameKeyHandles() != null) {
                    sendEmptyMessage(Stage10_SelectOneKeyHandle);
                } else {

                    //바로 응답 메시지 생성
                    sendEmptyMessage(Stage12_GenerateAuthenticateOut);
                }

                break;

            case Stage10_SelectOneKeyHandle:
                CustomLog.logError("FIDO", "handleMessage : Stage10_SelectOneKeyHandle");
                m_currentStage = Stage10_SelectOneKeyHandle;

                // Waits for the activity to reply with a Stage11 message that carries the chosen
                // index or a cancel flag.
                m_activity.openSelectUserNameDialog(m_signResp.getUserNameKeyHandles());

                break;

            case Stage11_CheckKeyHandleSelection:
                CustomLog.logError("FIDO", "handleMessage : Stage11_CheckKeyHandleSelection");
                m_currentStage = Stage11_CheckKeyHandleSelection;

                Bundle keyHandlebundle = msg.getData();
                if(keyHandlebundle.getBoolean("usercancel")){
                    m_statusCode = 3;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                // The chosen index must fall within m_keyHandles, whose order matches the key
                // handles sent in the command. An out-of-range value throws
                // ArrayIndexOutOfBoundsException. For example, index 1 of three handles leaves a
                // one-element array holding the second handle.
                int selected_index = keyHandlebundle.getInt("usernameindex");

                byte[][] tmpkey = new byte[1][];
                tmpkey[0] = m_keyHandles[selected_index];
                m_keyHandles = tmpkey;

                m_signCmd.setKeyHandles(m_keyHandles);

                try {
                    m_signCmdTLV = m_signCmd.encode();
                } catch (AuthException e) {
                    e.printStackTrace();
                    m_statusCode = 1;
                    sendEmptyMessage(Stage13_ReturnAuthenticateResponse);
                    return;
                }

                // Goes back to Stage08 to sign with the single handle, skipping user verification.
                // The command still carries the token from the earlier verification.
                sendEmptyMessage(Stage08_CallAuthSign);
                break;

            case Stage12_GenerateAuthenticateOut:
                CustomLog.logError("FIDO", "handleMessage : Stage12_GenerateAuthenticateOut");
                m_currentStage = Stage12_GenerateAuthenticateOut;

                m_authenticateOut = new AuthenticateOut();
                // The assertion scheme comes from the stored authenticator record. The assertion
                // is the authenticator's TLV, Base64URL-encoded.
                m_authenticateOut.setAssertionScheme(m_authenticator.getAssertionscheme());

                byte[] authAssertionTLV = m_signResp.getAuthAssertionTLV();

                m_authenticateOut.setAssertion(Base64URLHelper.encodeToString(authAssertionTLV));

                m_statusCode = 0;
                sendEmptyMessage(Stage13_ReturnAuthenticateResponse);

                break;

            case Stage13_ReturnAuthenticateResponse:
                CustomLog.logError("FIDO", "handleMessage : Stage13_ReturnAuthenticateResponse");
                m_currentStage = Stage13_ReturnAuthenticateResponse;

                AuthenticateResponse response = new AuthenticateResponse();
                response.setStatusCode(m_statusCode);
                // Commit happens only on success. For any other status, ending the transactions
                // without marking them successful rolls back both databases, including a UV token
                // saved in Stage04.
                if (m_statusCode == 0) {
                    response.setResponseData(m_authenticateOut);
                    m_authDbHelper.setTransactionSuccessful();
                    m_asmDbHelper.setTransactionSuccessful();
                }
                m_authDbHelper.endTransaction();
                m_asmDbHelper.endTransaction();

                String message = response.toJSON();
                if(FIDODebug.Debug) {
                    CustomLog.logSystem("FIDO", "ASM Authenticate 응답 메시지: " + message);
                }

                //보낼 데이터가 있다면 intent에 담아서 보내기.
                ASMProcessorActivity.ACCESS_AUTH_STATE = ASMProcessorActivity.ACCESS_ACCEPTED_STATE;
                Intent intent = new Intent();
                intent.putExtra("message", message);
                m_activity.setResult(Activity.RESULT_OK, intent);
                m_activity.finish();
                break;
        }
    }

    private AuthenticateRequest createAuthenticateRequest(){

        AuthenticateRequest request;
        try {
            // Any exception while parsing the JSON, not just a format error, produces null, which
            // Stage01 reports as status 1.
            request = AuthenticateRequest.fromJSON(m_strRequest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return request;
    }

    /**
     * Returns the first transaction that getMetadata accepts for the requested authenticator, or
     * null when none is accepted. Transactions carrying PNG characteristics are checked as images
     * and the rest as text. The counter i rises once per element, so a non-negative result is the
     * current element's own position.
     */
    private Transaction selectTransaction(Transaction[] transactions){
        int i = 0;

        int selectContent = 0;
        int selectImage = 0;
        for (Transaction tr : transactions){

            tr.getContent();
            CustomLog.logSystem("FIDO", "###################### getAuthenticatorIndex : "+m_request.getAuthenticatorIndex());
            CustomLog.logSystem("FIDO", "###################### tr.getContent();"+tr.getContentType());
            if(tr.getTcDisplayPNGCharacteristics()!=null) {
                CustomLog.logSystem("FIDO", "###################### tr.getWidth();"+ tr.getTcDisplayPNGCharacteristics().getWidth());
                CustomLog.logSystem("FIDO", "###################### tr.getHeight();"+ tr.getTcDisplayPNGCharacteristics().getHeight());
                CustomLog.logSystem("FIDO", "###################### tr.getBitDepth();"+ tr.getTcDisplayPNGCharacteristics().getBitDepth());
                CustomLog.logSystem("FIDO", "###################### tr.getColorType();"+ tr.getTcDisplayPNGCharacteristics().getColorType());
                CustomLog.logSystem("FIDO", "###################### tr.getCompression();"+ tr.getTcDisplayPNGCharacteristics().getCompression());
                CustomLog.logSystem("FIDO", "###################### tr.getFilter();"+ tr.getTcDisplayPNGCharacteristics().getFilter());
                CustomLog.logSystem("FIDO", "###################### tr.getInterlace();"+ tr.getTcDisplayPNGCharacteristics().getInterlace());

                // getMetadata returns 0 when the database yields no authenticators. In that case
                // the first transaction in the array is chosen whatever its content.
                selectImage = getMetadata(m_request.getAuthenticatorIndex(),tr,i, "image");
                i++;
                if( selectImage != -1)
                    return transactions[selectImage];



            } else {


                selectContent = getMetadata(m_request.getAuthenticatorIndex(),tr,i, "text");
                i++;
                if(selectContent != -1)
                    return transactions[selectContent];


            }

            // This line runs only when the current transaction was rejected, so the index it logs
            // is always -1.
            CustomLog.logSystem("FIDO", "selected index : "+(tr.getTcDisplayPNGCharacteristics()!=null ? selectImage : selectContent));
        }

        return null;
    }



    /*
           0: none
             1: Error code
             2: No Suitable/Found Authenticator
             3: User Cancelled
           */
    private short getASMErrorCode(Short statusCode){
        if(statusCode == 2)
            return 2;
        else if(statusCode == 5)
            return 3;
        else
            return 1;
    }

    /**
     * Decodes each Base64URL key handle in order. An empty input array gives null, which
     * getKeyHandles passes on and Stage07 reports as status 2.
     */
    private byte[][] base64urlDecoder(String[] keyHandles){
        int len = keyHandles.length;
        if(len == 0)
            return null;

        byte[][] result = new byte[len][];
        for(int i = 0; i < len; i++){
            result[i] = Base64URLHelper.decode(keyHandles[i]);
        }
        return result;
    }

    /**
     * Key handles are always filtered by authenticator AAID, app ID, caller ID and persona ID. The
     * caller and persona IDs are Base64URL-encoded so they match the form used by the database
     * queries.
     */
    private byte[][] getKeyHandles(String _aaid){

        short index = 0;
        byte[][] internalkeyhandles;

        ArrayList<byte[]> selectedKeyHandles = new ArrayList<byte[]>();

        // Step 5. Select KeyHandles
        String appID = m_authenticateIn.getAppID();
        String[] keyIDs = m_authenticateIn.getKeyIDs();
        String callerID = Base64URLHelper.encodeToString(ASMUtility.getCallerID(m_activity));
        String personaID = Base64URLHelper.encodeToString(ASMUtility.getPersonaId(m_activity));

        // Step 5-1. keyIDs 가 없다면 등록된 처리기에 대한 모든 키핸들 추출
        if (keyIDs == null){
            String[] strKeyHandles = m_asmDbHelper.getKeyHandles(_aaid, appID, callerID, personaID);
            if (strKeyHandles == null)
                return null;

            internalkeyhandles = base64urlDecoder(strKeyHandles);
            m_keyHandles = internalkeyhandles;

        }

        // Step 5-2. keyIDs 가 있다면 해당 keyID에 대한 키핸들 추출
        else {
            // Key IDs with no stored handle are skipped silently. For example, if three IDs are
            // requested and two are found, a two-element array is returned in request order.
            for (int i = 0; i < keyIDs.length; i++){
                String strKeyHandle = m_asmDbHelper.getKeyHandle(_aaid, appID, callerID, personaID, keyIDs[i]);
                if (strKeyHandle != null) {
                    byte[] keyHandle = Base64URLHelper.decode(strKeyHandle);
                    selectedKeyHandles.add(keyHandle);

                    index++;
                }
            }
            // The array is sized from the counter, so toArray fills it in place instead of
            // allocating a new one.
            internalkeyhandles = new byte[index][];

            selectedKeyHandles.toArray(internalkeyhandles);

            // 조건과 일치하는 키가 한개도 없는 경우에 대한 처리
            if (index == 0)
                return null;
        }

        return internalkeyhandles;
    }

    /**
     * Returns the SHA-256 digest of the challenge string's UTF-8 bytes. Either failure returns
     * null, which Stage07 reports as status 1.
     */
    private byte[] hashFinalChallenge(String strFinalChallenge) {
        byte[] strFinalChallengeBytes = null;
        try {
            strFinalChallengeBytes = strFinalChallenge.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return CryptoHelper.hashWithSHA256(strFinalChallengeBytes);
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The app ID bytes here come from getBytes() with the platform default charset. The ASM token,
     * persona ID and caller ID come from the database and the activity's context.
     */
    private byte[] createKHAccessToken(){
        return ASMUtility.generateKHAccessToken(m_authenticateIn.getAppID().getBytes(), m_asmDbHelper.getASMToken(),
                ASMUtility.getPersonaId(m_activity), ASMUtility.getCallerID(m_activity));
    }

    private byte[] createSignCmdTLV(byte[] finalChallengeTruncatedHash, byte[] khAccessToken){
        //1. Create SignCmd
        m_signCmd = new SignCmd();

        //1-1 AuthenticatorIndex 입력


        short authIndex = (short)m_request.getAuthenticatorIndex();
        // The index is narrowed to a byte. Values above 127 wrap negative: for example, 200
        // becomes -56.
        m_signCmd.setAuthenticatorIndex((byte)authIndex);

        //1-2. Set AppID
        m_signCmd.setAppId(m_authenticateIn.getAppID().getBytes());

        //1-3. Set FinalChallenge
        m_signCmd.setFinalChallenge(finalChallengeTruncatedHash);

        //1-4. Set KeyHandles
        m_signCmd.setKeyHandles(m_keyHandles);
        //1-5. Set KHAccessToken
        m_signCmd.setKHAccessToken(khAccessToken);
        //1-6. Set TransactionContent
        if(m_transaction != null) {
            // The decoded bytes of the same content shown to the user go into the command. When no
            // transaction was selected, no content is set.
            byte[] content = Base64URLHelper.decode(m_transaction.getContent());
            m_signCmd.setTransactionContent(content);
        }
        //1-7. Set UserVerificationToken
        m_signCmd.setUserVerifyToken(m_tmpUVToken);

        //1-8. Extensions
        try {
            // An AuthException while reading the request's extensions makes the whole method
            // return null.
            m_request.getExts();
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }

        byte[] encode = null;
        try {
            encode = m_signCmd.encode();
        } catch (AuthException e) {
            e.printStackTrace();
            return null;
        }

        return encode;
    }

    /**
     * Returns i when an authenticator with the requested index advertises the transaction's
     * content type, and for images also a matching PNG size. Returns -1 when none fits, and 0 when
     * the database returns no authenticators. Authenticators with another index are skipped. Only
     * the first parsed PNG descriptor is compared.
     */
    private int getMetadata(short index,Transaction tr, int i, String contentKind){
        ASMAuthenticator[] authenr = m_asmDbHelper.getAllAuthenticators();
        if(authenr == null)
            return 0;

        int length = authenr.length;
        AuthenticatorInfo[] authenticatorInfos = new AuthenticatorInfo[length];
        Gson gson = new Gson();
        for(int x =0; x < length; x++){

            authenticatorInfos[x] = new AuthenticatorInfo();
            String aaid = authenr[x].getAAID();
            CustomLog.logSystem("FIDO", "####################### AAID :"+aaid);
            CustomLog.logSystem("FIDO", "####################### AAID index :"+authenr[x].getAuthenticatorIndex());
            if(index == authenr[x].getAuthenticatorIndex()) {
                CustomLog.logSystem("FIDO", "####################### getTcDisplayContentType : " + x + " " + authenr[x].getTCContentType());
                // The authenticator's PNG characteristics are stored as a JSON array and parsed
                // with Gson for each matching authenticator. A null result means no PNG limits are
                // recorded.
                DisplayPNGCharacteristicsDescriptor[] pNGs = gson.fromJson(authenr[x].getTCPNGs(), DisplayPNGCharacteristicsDescriptor[].class);

                if(pNGs != null) {
                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getHeight() : " + x + " " + pNGs[0].getHeight());
                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getWidth() : " + x + " " + pNGs[0].getWidth());
                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getBitDepth() : " + x + " " + pNGs[0].getBitDepth());
                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getColorType() : " + x + " " + pNGs[0].getColorType());


                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getCompression() : " + x + " " + pNGs[0].getCompression());
                    CustomLog.logSystem("FIDO", "####################### pNGs[0].getInterlace() : " + x + " " + pNGs[0].getInterlace());
                }
                //Check!!!(Chapter 8.Metadata Statements)
                if(contentKind.equals("text")){
                    if (authenr[x].getTCContentType().equals(tr.getContentType()))
                        return i;
                    else
                        continue;
                } else{

                    // For images, an authenticator with no PNG descriptors accepts any image of
                    // the right content type.
                    if (authenr[x].getTCContentType().equals(tr.getContentType())) {
                        if(pNGs != null ) {
                            // A match requires that the first descriptor's height and width equal
                            // the transaction's. For example, 200x100 against 200x100 returns i,
                            // while 200x100 against 240x100 moves on to the next authenticator.
                            boolean exception = false;

                            if (!(pNGs[0].getBitDepth() == (tr.getTcDisplayPNGCharacteristics().getBitDepth())
                                    && pNGs[0].getColorType() == (tr.getTcDisplayPNGCharacteristics().getColorType())
                                    && pNGs[0].getCompression() == (tr.getTcDisplayPNGCharacteristics().getCompression())
                                    && pNGs[0].getInterlace() == (tr.getTcDisplayPNGCharacteristics().getInterlace())
                            )
                            ) {
                                exception = true;
                            }
                            if(exception) {
                                if ((pNGs[0].getHeight() == (tr.getTcDisplayPNGCharacteristics().getHeight())
                                        && pNGs[0].getWidth() == (tr.getTcDisplayPNGCharacteristics().getWidth()))
                                )
                                {
                                    return i;
                                } else
                                    continue;

                            } else {
                                if ((pNGs[0].getHeight() == (tr.getTcDisplayPNGCharacteristics().getHeight())
                                        && pNGs[0].getWidth() == (tr.getTcDisplayPNGCharacteristics().getWidth()))
                                ) {
                                    return i;
                                } else
                                    continue;
                            }
                        } else
                            return i;
                    } else
                        continue;
                }
            }
        }



        // Reached when no authenticator with the requested index accepts this transaction.
        return -1;
    }
}
