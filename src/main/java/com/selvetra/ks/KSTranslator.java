/*
 * Maps relay result codes (strings) and library error codes (negative ints) to Korean user
 * messages, using two tables filled once when the class loads.
 */
package com.selvetra.ks;

import java.util.HashMap;
import java.util.Map;

/** Messages for the library's error codes and the relay protocol's result codes. */
public class KSTranslator {
    /**
     * Relay protocol codes keyed by their string form; PT203 and PT205 share one message.
     */
    private static final Map<String, String> ICRP = new HashMap<>();
    /**
     * Library error codes as thrown in KSException, for example -1002 for a wrong certificate
     * password.
     */
    private static final Map<Integer, String> CODES = new HashMap<>();

    static {
        ICRP.put("SC200", "인증서 가져오기 요청이 등록되었습니다.");
        ICRP.put("SC201", "인증서를 가져왔습니다.");
        ICRP.put("SC202", "인증서를 내보냈습니다.");
        ICRP.put("SC203", "인증서(KM 포함)를 내보냈습니다.");
        ICRP.put("PT117", "인증번호에 해당하는 가져오기 요청이 없습니다.");
        ICRP.put("PT118", "아직 내보낸 인증서가 없습니다.");
        ICRP.put("PT200", "내보낼 인증서 정보가 올바르지 않습니다.");
        ICRP.put("PT201", "인증서 복호화에 실패했습니다.");
        ICRP.put("PT202", "알 수 없는 응답입니다.");
        ICRP.put("PT203", "응답 길이가 올바르지 않습니다.");
        ICRP.put("PT204", "내보내기 메시지를 만들 수 없습니다.");
        ICRP.put("PT205", "응답 길이가 올바르지 않습니다.");
        ICRP.put("PT206", "응답 데이터가 올바르지 않습니다.");
        ICRP.put("NL108", "가져오기 메시지를 만들 수 없습니다.");
        ICRP.put("NT110", "중계 서버에 연결할 수 없습니다.");
        ICRP.put("NT301", "중계 서버에서 응답을 받지 못했습니다.");
        ICRP.put("NT302", "중계 서버로 보내지 못했습니다.");
        CODES.put(-1001, "개인키 복호화에 실패했습니다.");
        CODES.put(-1002, "인증서 비밀번호가 일치하지 않습니다.");
        CODES.put(-1003, "인증서 파일을 읽을 수 없습니다.");
        CODES.put(-1004, "개인키 파일을 읽을 수 없습니다.");
        CODES.put(-1005, "서명에 실패했습니다.");
        CODES.put(-1006, "인증서를 저장할 수 없습니다.");
        CODES.put(-1007, "사용할 수 없는 비밀번호입니다.");
        CODES.put(-4002, "cloud에 저장된 인증서가 아닙니다.");
        CODES.put(-4005, "cache된 인증서가 없습니다.");
        CODES.put(-4007, "인증서 만료일이 1년 2개월보다 긴 경우 다운로드 할 수 없습니다.");
    }

    public String TranslateICRPErrorMessage(String code) {
        String msg = ICRP.get(code);
        // An unknown code still gives a message with the code in brackets, so "XX000" yields the
        // generic text followed by " [XX000]".
        return msg != null ? msg : "오류가 발생했습니다. [" + code + "]";
    }

    public String TranslateErrorCode(int code) {
        String msg = CODES.get(code);
        // Same fallback for ints: -9999 yields the generic text followed by " [-9999]".
        return msg != null ? msg : "오류가 발생했습니다. [" + code + "]";
    }
}
