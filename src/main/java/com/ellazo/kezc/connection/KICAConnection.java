/*
 * Holds the reply pattern shared by the relay threads, plus static entry points. Each entry point
 * starts a new worker thread and returns at once, so callbacks run on that worker thread.
 */
package com.ellazo.kezc.connection;

import java.util.regex.Pattern;

/**
 * 네트워크 연결
 */
public class KICAConnection {
    /**
     * Matches one {name=value} pair: a word-character name and a value of everything up to the
     * next '}', possibly empty. For example, "{resultCode=2000}{message=OK}" gives two matches.
     */
    private final static Pattern pattern = Pattern.compile("\\{(\\w+)=([^\\}]*)\\}");
    public static Pattern getPattern(){
        return pattern;
    }

    /**
     * POST 방식으로 서버 API 에 연결
     */
    public static void send(String url, String authorization, String postString, final KICAConnectionCallback callback) {
        KICAPostThread thread = new KICAPostThread(url, callback, authorization, postString);
        thread.start();
    }

    public static void certAuthCode(final KICAConnectionCallback callback){
        AuthCodeThread thread = new AuthCodeThread(callback);
        thread.start();
    }

    public static void importCert(String authCode, final KICAConnectionCallback callback){
        CertImportThread thread = new CertImportThread(authCode, callback);
        thread.start();
    }

    /**
     * Arguments bind positionally to CertExportThread's sessionId, certData, certPassword and
     * certName.
     */
    public static void exportCert(String authCode, String counttime, String savedata, String password, final KICAConnectionCallback callback){
        CertExportThread thread = new CertExportThread(authCode, counttime, savedata, password, callback);
        thread.start();
    }

    /**
     * The two values bind to CertConfirmThread's sessionId and certId, in that order.
     */
    public static void certConfirm(String authCode, String counttime){
        CertConfirmThread thread = new CertConfirmThread(authCode, counttime);
        thread.start();
    }
}
