package com.zentetro.sdk;

/**
 * SDK 설정값. 서버 주소는 setting(이름, 기본값) 으로 시스템 설정(-D이름=주소)에서 바꿀 수 있다.
 */
public class ZentetroConfig {
    public static boolean isDebug = false;
    public static boolean useCustomLogic = false;
    public static boolean useTTSSecurity = false;

    /** 음성 인식(STT) 서버 */
    public static String sttUrl = "";
    /** 자연어/메뉴/TTS 서비스 서버 */
    public static String serviceUrl = "";

    public static String jwtToken = "";
    public static int ttsSession = 0;

    /** 최대 녹음 길이(초) */
    public static int recordSeconds = 3;

    public static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static class API {
        public static String getAuthKeyUrl() {
            return "/api/auth/key";
        }

        public static String getLoginUrl() {
            return "/api/auth/login";
        }

        public static String getNLPUrl() {
            return "/api/nlu";
        }

        public static String getTTSUrl() {
            return "/api/tts";
        }
    }
}
