/*
 * The constructor sets only the audio and code, so callBack stays null and session stays 0 until
 * their setters run. code, callBack and session can all be changed later; tts cannot.
 */
package com.zentetro.sdk.data.response;

/** TTS 음성(base64)과 그 요청 코드, 콜백 이름, 세션 */
public class TTSResponse {
    private String tts;
    private int code;
    private String callBack;
    private int session;

    public TTSResponse(String tts, int code) {
        this.tts = tts;
        this.code = code;
    }

    public String getTts() { return tts; }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getCallBack() { return callBack; }
    public void setCallBack(String callBack) { this.callBack = callBack; }
    public int getSession() { return session; }
    public void setSession(int session) { this.session = session; }
}
