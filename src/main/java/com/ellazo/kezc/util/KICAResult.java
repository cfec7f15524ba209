/*
 * Defines numeric result codes and matching Korean user messages for certificate, signing and
 * authentication operations. It also defines a small result object that carries one code and one
 * message and renders them as JSON. Codes are grouped into numeric ranges by operation family.
 * Each CODE_ constant is paired with a MESSAGE_ constant by suffix. A caller builds a KICAResult
 * from a chosen pair, may overwrite either value with the setters, and then calls toJSON to get
 * the text to return. The instance methods never read the static tables.
 */
package com.ellazo.kezc.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds one outcome as a code and a message; the many class-level fields are only a catalogue for
 * callers to pick from and are shared by every instance.
 */
public class KICAResult {
    // 1 : 성공
    public static int CODE_SUCCESS = 1;
    public static String MESSAGE_SUCCESS = "성공";

    // 4000 : 전자서명 관련
    public static int CODE_SIGN_FULL_FAIL = 4001;
    public static int CODE_SIGN_BRIEF_FAIL = 4002;
    public static int CODE_SIGN_READCERT_FAIL = 4003;
    public static int CODE_SIGN_READKEY_FAIL = 4004;
    public static int CODE_SIGN_LOADCERT_FAIL = 4005;
    public static int CODE_SIGN_LOADKEY_FAIL = 4006;
    public static int CODE_SIGN_INIT_FAIL = 4007;
    public static int CODE_SIGN_ADDCERT_FAIL = 4008;
    public static int CODE_SIGN_UPDATE_FAIL = 4009;
    public static int CODE_SIGN_ACCESS_RESTRICT = 4021;
    public static int CODE_MYDATA_SIGN_FAIL = 4011;
    public static int CODE_GET_UCPID_REQUEST_INFO_FAIL = 4012;
    public static int CODE_SIGN_FULL_UNKOWN = 4998;
    public static int CODE_SIGN_BRIEF_UNKOWN = 4999;
    /**
     * Almost every signing message has the same generic failure text, so the code, not the
     * message, shows which step failed. GET_UCPID is the one that names a different operation.
     */
    public static String MESSAGE_SIGN_FULL_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_BRIEF_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_ACCESS_RESTRICT = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_READCERT_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_READKEY_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_LOADCERT_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_LOADKEY_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_INIT_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_ADDCERT_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_UPDATE_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_MYDATA_SIGN_FAIL = "전자서명 생성에 실패하였습니다.";
    public static String MESSAGE_GET_UCPID_REQUEST_INFO_FAIL = "마이데이터 생성에 실패하였습니다.";
    public static String MESSAGE_SIGN_FULL_UNKOWN = "전자서명 생성 시 알 수 없는 오류가 발생하였습니다.";
    public static String MESSAGE_SIGN_BRIEF_UNKOWN = "전자서명 생성 시 알 수 없는 오류가 발생하였습니다.";

    // 2000 : 인증서 발급 관련
    public static int CODE_ISSUE_INVALID_PARAMETER = 2001;
    public static int CODE_ISSUE_INVALID_KEYPAIR = 2002;
    public static int CODE_ISSUE_CERTIFICATE_FAIL = 2003;
    public static int CODE_ISSUE_CERTPWD_NULL = 2004;
    public static int CODE_ISSUE_P12_FAIL = 2005;
    public static int CODE_ISSUE_PIN_CANCEL = 2006;
    public static int CODE_ISSUE_P12CERT_FAIL = 2007;
    public static int CODE_ISSUE_P12KEY_FAIL = 2008;
    public static int CODE_ISSUE_P8GEN_FAIL = 2009;
    public static int CODE_ISSUE_CERTGEN_FAIL = 2010;
    public static int CODE_ISSUE_STORE_FAIL = 2011;
    public static int CODE_ISSUE_SAMECN_ERROR = 2012;
    public static int CODE_ISSUE_SAMECN_REMOVE_ERROR = 2013;
    public static int CODE_ISSUE_REMOVE_MKDIR_ERROR = 2014;
    // 2999 : 인증서 발급 시 알 수 없는 에러가 발생하였습니다.
    public static int CODE_ISSUE_CMP_FAIL = 2021;
    public static int CODE_ISSUE_GENKEY_FAIL = 2022;
    public static int CODE_BRIEF_KEYGEN_FAIL = 2031;
    public static int CODE_BRIEF_PWGEN_FAIL = 2032;
    public static int CODE_BRIEF_SPIGEN_FAIL = 2033;
    public static int CODE_ISSUE_UNKOWN_ERROR = 2999;
    public static String MESSAGE_ISSUE_INVALID_PARAMETER = "인증서 발급 중 문제가 발생하였습니다.";
    public static String MESSAGE_ISSUE_INVALID_KEYPAIR = "인증서 발급 중 문제가 발생하였습니다.";
    public static String MESSAGE_ISSUE_CERTIFICATE_FAIL = "인증서 발급 중 문제가 발생하였습니다.";
    public static String MESSAGE_ISSUE_CERTPWD_NULL = "인증서 발급 중 문제가 발생하였습니다.";
    public static String MESSAGE_ISSUE_P12_FAIL = "인증서 발급 중 문제가 발생하였습니다.";
    public static String MESSAGE_ISSUE_PIN_CANCEL = "PIN 입력화면이 취소되었습니다.";
    /**
     * The five codes 2007–2011 share one message about saving the issued certificate on the
     * device, so the message alone does not tell them apart.
     */
    public static String MESSAGE_ISSUE_P12CERT_FAIL = "인증서 발급 후 단말 내 인증서 저장에 실패하였습니다.";
    public static String MESSAGE_ISSUE_P12KEY_FAIL = "인증서 발급 후 단말 내 인증서 저장에 실패하였습니다.";
    public static String MESSAGE_ISSUE_P8GEN_FAIL = "인증서 발급 후 단말 내 인증서 저장에 실패하였습니다.";
    public static String MESSAGE_ISSUE_CERTGEN_FAIL = "인증서 발급 후 단말 내 인증서 저장에 실패하였습니다.";
    public static String MESSAGE_ISSUE_STORE_FAIL = "인증서 발급 후 단말 내 인증서 저장에 실패하였습니다.";
    public static String MESSAGE_ISSUE_UNKOWN_ERROR = "인증서 발급 시 알 수 없는 에러가 발생하였습니다.";
    public static String MESSAGE_ISSUE_CMP_FAIL = "인증서 발급에 실패하였습니다. (";
    public static String MESSAGE_ISSUE_GENKEY_FAIL = "인증서 발급에 실패하였습니다.";
    public static String MESSAGE_BRIEF_KEYGEN_FAIL = "키쌍 생성 중 문제가 발생하였습니다.";
    public static String MESSAGE_BRIEF_SPIGEN_FAIL = "키쌍 생성 중 문제가 발생하였습니다.";
    public static String MESSAGE_BRIEF_PWGEN_FAIL = "패스워드 유도에 실패하였습니다.";

    // 3000 : 간편인증 관련
    public static int CODE_AUTH_PIN_FAIL = 3001;
    public static int CODE_AUTH_PTN_FAIL = 3002;
    public static int CODE_AUTH_BIO_FAIL = 3003;
    public static int CODE_AUTH_PIN_CANCEL = 3004;
    public static int CODE_AUTH_PATTERN_CANCEL = 3005;
    public static int CODE_AUTH_BIO_CANCEL = 3006;
    public static int CODE_AUTH_NONE_CERT_LIST = 3007;
    public static int CODE_AUTH_PIN_COUNT_FAIL = 3011;
    public static int CODE_AUTH_PTN_COUNT_FAIL = 3012;
    public static int CODE_AUTH_BIO_COUNT_FAIL = 3013;
    // 3199 : 생체인증 등록 중 알 수 없는 오류가 생겼습니다.
    public static int CODE_AUTH_PIN_UNKOWN = 3197;
    public static int CODE_AUTH_PTN_UNKOWN = 3198;
    public static int CODE_AUTH_BIO_UNKOWN = 3199;
    public static String MESSAGE_AUTH_PIN_FAIL = "PIN 인증에 실패하였습니다.";
    public static String MESSAGE_AUTH_PTN_FAIL = "패턴 인증에 실패하였습니다.";
    public static String MESSAGE_AUTH_BIO_FAIL = "생체 인증에 실패하였습니다.";
    public static String MESSAGE_AUTH_PIN_CANCEL = "PIN 입력화면이 취소되었습니다.";
    public static String MESSAGE_AUTH_PATTERN_CANCEL = "패턴 입력화면이 취소되었습니다.";
    public static String MESSAGE_AUTH_BIO_CANCEL = "생체 입력화면이 취소되었습니다.";
    public static String MESSAGE_AUTH_NONE_CERT_LIST = "인증서가 존재하지 않습니다.";
    /**
     * The figure five exists only in these three strings; nothing in this class counts attempts.
     */
    public static String MESSAGE_AUTH_PIN_COUNT_FAIL = "PIN 인증에 5회 실패하였습니다.";
    public static String MESSAGE_AUTH_PATTERN_COUNT_FAIL = "패턴 인증에 5회 실패하였습니다.";
    public static String MESSAGE_AUTH_BIO_COUNT_FAIL = "생체 인증에 5회 실패하였습니다.";
    public static String MESSAGE_AUTH_PIN_UNKOWN = "PIN인증 등록 중 알 수 없는 오류가 발생하였습니다.";
    public static String MESSAGE_AUTH_PTN_UNKOWN = "패턴인증 등록 중 알 수 없는 오류가 발생하였습니다.";
    public static String MESSAGE_AUTH_BIO_UNKOWN = "생체인증 등록 중 알 수 없는 오류가 발생하였습니다.";

    // 5000 : 인증서 리스트 생성
    public static int CODE_CERT_LOAD_FAIL = 5001;
    public static int CODE_CERT_LIST_FAIL = 5002;
    // 5999 : 인증서 리스트 생성 중 알 수 없는 오류가 발생하였습니다.
    public static int CODE_CERT_LIST_UNKOWN = 5999;
    public static String MESSAGE_CERT_LOAD_FAIL = "인증서 리스트 생성에 실패하였습니다.";
    public static String MESSAGE_CERT_LIST_FAIL = "인증서 리스트 생성에 실패하였습니다.";
    public static String MESSAGE_CERT_LIST_UNKOWN = "인증서 리스트 생성 중 알 수 없는 오류가 발생하였습니다.";

    // 6000 : 인증서 삭제
    public static int CODE_DEREGISTER_FAIL = 6001;
    public static int CODE_DEREGISTER_PIN_ERROR = 6002;
    public static int CODE_DEREGISTER_NONE_CERT_LIST = 6003;
    public static int CODE_DEREGISTER_PW_DISCORD = 6004;
    // 6999 : 인증수단 해지 중 알 수 없는 오류가 발생하였습니다.
    public static int CODE_DEREGISTER_UNKOWN = 6999;
    public static String MESSAGE_DEREGISTER_FAIL = "인증서 삭제에 실패하였습니다.";
    public static String MESSAGE_DEREGISTER_PIN_ERROR = "PIN 인증을 삭제 할 수 없습니다.";
    public static String MESSAGE_DEREGISTER_NONE_CERT_LIST = "인증서가 존재하지 않습니다.";
    public static String MESSAGE_DEREGISTER_PW_DISCORD = "패스워드가 맞지 않습니다.";
    public static String MESSAGE_DEREGISTER_UNKOWN = "인증수단 해지 중 알 수 없는 오류가 발생하였습니다.";

    // 7100 : 인증서 가져오기
    public static int CODE_IMPORT_CERT_FAIL = 7101;
    public static int CODE_IMPORT_CERT_PIN_CANCEL = 7102; // INSERT PIN이 취소되었습니다.
    public static int CODE_IMPORT_TRANSFER_FAIL = 7103; // 인증서 가져오기에 실패하엿습니다.
    public static int CODE_IMPORT_ALGORITHM_FAIL = 7104; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_PW_DISCORD = 7105; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_CERT_FAIL = 7106; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_CERTPWD_FAIL = 7107; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_CERTAUTHPWD_FAIL = 7108; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_CERTJSON_FAIL = 7109; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_KEYENC_FAIL = 7110; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_DRAWCERT_FAIL = 7111; // 인증서 가져오기에 실패하였습니다.
    public static int CODE_IMPORT_GET_WRITECERT_FAIL = 7112; // 인증서 가져오기에 실패하였습니다.
    // 7199 : 인증서 가져오기 중 알 수 없는 오류가 발생하였습니다.
    public static int CODE_IMPORT_UNKOWN = 7199;
    public static String MESSAGE_IMPORT_CERT_PIN_CANCEL = "PIN 입력 화면이 취소 되었습니다.";
    public static String MESSAGE_IMPORT_GET_CERT_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_CERTPWD_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_CERTAUTHPWD_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_CERTJSON_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_TRANSFER_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_ALGORITHM_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_PW_DISCORD = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_KEYENC_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_DRAWCERT_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_GET_WRITECERT_FAIL = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_IMPORT_UNKOWN = "인증서 가져오기 중 알 수 없는 오류가 발생하였습니다.";

    // 7200 : 인증서 내보내기
    public static int CODE_EXPORT_CERT_FAIL = 7201;
    public static int CODE_EXPORT_CERT_PIN_CANCEL = 7202; // INSERT PIN이 취소되었습니다.
    public static int CODE_EXPORT_CERT_PIN_FAIL = 7203; // PIN인증에 실패하였습니다.
    public static int CODE_EXPORT_NONE_CERT_LIST = 7204; // 인증서가 존재하지 않습니다.
    public static int CODE_EXPORT_VALIDATION_FAIL = 7205; // 인증서 내보내기에 실패하엿습니다.
    public static int CODE_EXPORT_GET_CERTPWD_FAIL = 7206; // 인증서 내보내기에 실패하였습니다.
    public static int CODE_EXPORT_GET_CERTAUTHPWD_FAIL = 7207; // 인증서 내보내기에 실패하였습니다.
    public static int CODE_EXPORT_GET_CERTJSON_FAIL = 7208; // 인증서 내보내기에 실패하였습니다.
    // 7299 : 인증서 내보내기 중 알 수 없는 오류가 발생하엿습니다.
    public static int CODE_EXPORT_UNKOWN = 7299;
    public static String MESSAGE_EXPORT_CERT_PIN_CANCEL = "PIN 입력 화면이 취소되었습니다.";
    public static String MESSAGE_EXPORT_CERT_PIN_FAIL = "PIN 인증에 실패하엿습니다.";
    public static String MESSAGE_EXPORT_NONE_CERT_LIST = "인증서가 존재하지 않습니다.";
    public static String MESSAGE_EXPORT_VALIDATION_FAIL = "인증서 내보내기에 실패하였습니다.";
    public static String MESSAGE_EXPORT_GET_CERTPWD_FAIL = "인증서 내보내기에 실패하였습니다.";
    public static String MESSAGE_EXPORT_GET_CERTAUTHPWD_FAIL = "인증서 내보내기에 실패하였습니다.";
    public static String MESSAGE_EXPORT_GET_CERTJSON_FAIL = "인증서 내보내기에 실패하였습니다.";
    public static String MESSAGE_EXPORT_UNKOWN = "인증서 내보내기 중 알 수 없는 오류가 발생하였습니다.";

    // 7000 : 인증서 코드제출
    public static int CODE_AUTH_COD_FAIL = 7001;
    public static int CODE_AUTH_CODJSON_FAIL = 7002;
    public static int CODE_AUTH_CODE_UNKOWN = 7099;
    public static String MESSAGE_AUTH_CODE_UNKOWN = "인증서 가져오기에 실패하였습니다.";
    public static String MESSAGE_AUTH_CODJSON_FAIL = "인증서 가져오기에 실패하였습니다.";

    // 3200 : 생체인증 관련
    public static int CODE_REG_BIO_FAIL = 3201;
    public static int CODE_REG_BIO_CANCEL = 3202;
    public static int CODE_REG_READKEY_BIOFAIL = 3203;
    public static int CODE_REG_BIOENC_FAIL = 3204;
    public static int CODE_NOT_DEVICEREG_BIO = 3205;
    public static int CODE_NOT_SUPPORT_BIO = 3206;
    public static int CODE_CANCEL_SYSTEM_BIO = 3207;
    public static int CODE_LOCK_SYSTEM_BIO = 3208;
    public static int CODE_REG_BIO_ACCESS_RESTRICT = 3209;
    public static int CODE_REG_BIO_UNKOWN = 3299;
    public static String MESSAGE_REG_BIO_FAIL = "생체인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_BIO_CANCEL = "생체 입력화면이 취소되었습니다.";
    public static String MESSAGE_REG_READKEY_BIOFAIL = "생체인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_BIOENC_FAIL = "생체인증 등록에 실패하였습니다.";
    public static String MESSAGE_NOT_DEVICEREG_BIO = "생체인증이 등록되어 있지 않습니다. 등록 후, 이용해주세요.";
    public static String MESSAGE_NOT_SUPPORT_BIO = "생체인증을 지원하지 않는 단말입니다.";
    public static String MESSAGE_CANCEL_SYSTEM_BIO = "시스템에서 생체인증을 취소 했습니다.";
    public static String MESSAGE_LOCK_SYSTEM_BIO = "생체인증 잠금상태입니다.잠시 후, 다시시도해주세요.";
    public static String MESSAGE_REG_BIO_ACCESS_RESTRICT = "생체인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_BIO_UNKOWN = "생체인증 등록 중 알 수 없는 오류가 발생하였습니다.";

    // 3100 : 패턴인증 관련
    public static int CODE_REG_PTN_FAIL = 3101;
    public static int CODE_REG_PTN_CANCEL = 3102;
    public static int CODE_REG_READKEY_PTFAIL = 3103;
    public static int CODE_REG_PTENC_FAIL = 3104;
    public static int CODE_REG_PTN_ACCESS_RESTRICT = 3105;
    public static int CODE_REG_PTN_UNKOWN = 3199;
    public static String MESSAGE_REG_PTN_FAIL = "패턴인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_PTN_CANCEL = "패턴 입력화면이 취소되었습니다.";
    public static String MESSAGE_REG_READKEY_PTFAIL = "패턴인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_PTENC_FAIL = "패턴인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_PTN_ACCESS_RESTRICT = "패턴인증 등록에 실패하였습니다.";
    public static String MESSAGE_REG_PTN_UNKOWN = "패턴인증 등록 중 알 수 없는 오류가 발생하였습니다.";

    // 1000 : Error
    public static int CODE_NETWORK_ERROR = 1001;
    public static int CODE_NETWORK_UNKOWN_ERROR = 1999;
    public static String MESSAGE_NETWORK_ERROR = "네트워크 통신 에러 입니다.";
    public static String MESSAGE_NETWORK_UNKOWN_ERROR = "네트워크 통신 중 알 수 없는 오류가 발생하였습니다.";

    // 10001 : 외부키패드
    public static int CODE_EXT_KEYPAD_FAIL = 10001;
    public static String MESSAGE_EXT_KEYPAD_FAIL = "외부키패드 데이터 복호화중 오류가 발생하였습니다.";

    // 3300 : 등록된 인증수단 확인
    public static int CODE_CHECK_AUTH_FAIL = 3301;
    public static int CODE_CHECK_AUTH_UNKOWN = 3399;
    public static String MESSAGE_CHECK_AUTH_FAIL = "등록된 인증수단 확인 중 오류가 발생하였습니다.";
    public static String MESSAGE_CHECK_AUTH_UNKOWN = "등록된 인증수단 확인 중 알 수 없는 오류가 발생하였습니다.";

    /**
     * Always present in toJSON output, since an int field cannot be null.
     */
    private int resultCode;
    /**
     * Left out of the JSON entirely when null, because the Gson built in toJSON does not enable
     * serializeNulls.
     */
    private String resultMsg;

    /**
     * No getters exist, so the code and message leave the object only through toJSON, which reads
     * these fields by reflection.
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }


    /**
     * Replaces the message without touching the code. Setting null removes the resultMsg key from
     * the JSON rather than writing a null value.
     */
    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }


    /**
     * The only constructor, so every instance starts with both values set. Nothing checks that the
     * code and message belong to the same pair.
     */
    public KICAResult(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public String toJSON() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        // Gson skips static fields by default, so only resultCode and resultMsg appear. For
        // example, new KICAResult(3004, MESSAGE_AUTH_PIN_CANCEL) produces an object with
        // "resultCode": 3004 and a resultMsg holding the Korean text as literal characters,
        // because Gson does not escape non-ASCII letters.
        String ret = gson.toJson(this);
        // The complete JSON, message included, goes to KicaLog.d on every call before it is
        // returned.
        KicaLog.d("KICAPassResult toJson : " + ret);
        return ret;
    }

}
