/*
 * Pairs each four-digit result code with a Korean description; BIOTPRemoteService raises 0001,
 * 0002, 0005 and 0006 itself and compares against 0000.
 */
package com.obvatro.remotebiotp;

/**
 * BIOTP 결과 코드 정의 클레스
 *
 */
public enum BIOTPReturnCode {

    CODE_0000("0000", ""),
    CODE_0001("0001", "암호화 실패"),
    CODE_0002("0002", "복호화 실패"),
    CODE_0005("0005", "응답값 불충분"),
    CODE_0006("0006", "파싱실패"),
    CODE_0100("0100", "모바일OTP 요청이 취소되었습니다."),
    CODE_0101("0101", "5회 실패로 모바일OTP를 해지합니다."),
    CODE_0102("0102", "네트워크 오류"),
    CODE_0104("0104", "유효한 모바일OTP 정보가 없습니다."),
    CODE_0106("0106", "모바일OTP 처리 오류"),
    CODE_9999("9999", "알 수 없음");

    public String returnCode;
    public String desc;

    /**
     * Linear scan over values(); a code that no constant matches, e.g. "0003", yields an empty
     * string.
     */
    public static String getReturnDesc(String code) {
        for (BIOTPReturnCode returnCode : values()) {
            if (returnCode.getReturnCode().equals(code)) {
                return returnCode.getDesc();
            }
        }
        return "";
    }

    BIOTPReturnCode(String returnCode, String desc) {
        this.returnCode = returnCode;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public String getReturnCode() {
        return returnCode;
    }

    /**
     * Enum constants are single process-wide instances, so these setters change the code or text
     * for every user of that constant.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }
}
