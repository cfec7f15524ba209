/*
 * Builds the endpoint URLs the library connects to. Issue getters start from
 * KICACert.getIssueCertUrl() and relay getters from KICACert.getRelayCertUrl(). A usable base gets
 * a fixed path suffix appended. Otherwise a built-in default is chosen by KicaDefine.LIB_MODE,
 * where DEV and STAGE have their own branches and any other mode gets the production default.
 * getURL_IssueComplete ignores any configured base and picks by mode only.
 */
package com.ellazo.kezc.connection;

import com.ellazo.kezc.KICACert;
import com.ellazo.kezc.util.KicaDefine;

/**
 * 접속 URL 관리 클래스
 */
public class ConnectProperties {
    /**
     * A base that is null or at most one character long counts as unset, so "" and "/" both fall
     * back to the mode defaults. Any other base B becomes B + "/certificate/issue/getCert", with
     * no slash handling.
     */
    public static String getURL_IssueRequest() {
        String connectUrl = KICACert.getIssueCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            // Here STAGE falls back to the same default as DEV.
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://issue-dev.example/kezc/certificate/issue/getCert";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "https://issue-dev.example/kezc/certificate/issue/getCert";
            } else {
                connectUrl = "https://issue.example:8543/kezc/certificate/issue/getCert";
            }
        }else{
            connectUrl = connectUrl + "/certificate/issue/getCert";
        }

        return connectUrl;
    }

    /**
     * No configured base is consulted, so only LIB_MODE decides the result, and each of the three
     * branches has its own host.
     */
    public static String getURL_IssueComplete() {
        String connectUrl = null;
        if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
            connectUrl = "https://callback-dev.example/pass/certificate/issue/callback";
        } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
            connectUrl = "https://callback-stage.example/pass/certificate/issue/callback";
        } else {
            connectUrl = "https://callback.example/pass/certificate/issue/callback";
        }

        return connectUrl;
    }

    /**
     * Uses the same base handling as getURL_IssueRequest, but with the "/certificate/issue/token"
     * suffix.
     */
    public static String getURL_tokenRequest() {
        String connectUrl = KICACert.getIssueCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://issue-dev.example/kezc/certificate/issue/token";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "https://issue-dev.example/kezc/certificate/issue/token";
            } else {
                connectUrl = "https://issue.example:8543/kezc/certificate/issue/token";
            }
        }else{
            connectUrl = connectUrl + "/certificate/issue/token";
        }

        return connectUrl;
    }

    /**
     * A configured relay base gets "/cert/sid.sg" appended. With no base, STAGE mode returns an
     * empty string instead of a URL.
     */
    public static String getURL_authCodeURL() {
        String connectUrl = KICACert.getRelayCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://relay-dev.example/web-relay/cert/sid.sg";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "";
            } else {
                connectUrl = "https://relay.example/kezcrelay/cert/sid.sg";
            }
        }else{
            connectUrl = connectUrl + "/cert/sid.sg";
        }

        return connectUrl;
    }

    /**
     * Works like getURL_authCodeURL but with the "/cert/cert_up.sg" suffix, and STAGE with no base
     * also returns "".
     */
    public  static String getURL_certUpURL() {
        String connectUrl = KICACert.getRelayCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://relay-dev.example/web-relay/cert/cert_up.sg";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "";
            } else {
                connectUrl = "https://relay.example/kezcrelay/cert/cert_up.sg";
            }
        }else{
            connectUrl = connectUrl + "/cert/cert_up.sg";
        }

        return connectUrl;
    }

    /**
     * Uses the same pattern with "/cert/cert_dn.sg", and STAGE with no base returns "".
     */
    public  static String getURL_certDownURL(){
        String connectUrl = KICACert.getRelayCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://relay-dev.example/web-relay/cert/cert_dn.sg";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "";
            } else {
                connectUrl = "https://relay.example/kezcrelay/cert/cert_dn.sg";
            }
        }else{
            connectUrl = connectUrl + "/cert/cert_dn.sg";
        }

        return connectUrl;
    }

    /**
     * Unlike the other relay getters, STAGE with no base falls back to the DEV default instead of
     * "".
     */
    public static String getURL_certDownConfirmURL(){
        String connectUrl = KICACert.getRelayCertUrl();

        if( (null == connectUrl) || (connectUrl.length() <= 1) ) {
            if( KicaDefine.LIB_MODE == KicaDefine.MODE.DEV ) {
                connectUrl = "https://relay-dev.example/web-relay/cert/confirm.sg";
            } else if( KicaDefine.LIB_MODE == KicaDefine.MODE.STAGE) {
                connectUrl = "https://relay-dev.example/web-relay/cert/confirm.sg";
            } else {
                connectUrl = "https://relay.example/kezcrelay/cert/confirm.sg";
            }
        }else{
            connectUrl = connectUrl + "/cert/confirm.sg";
        }

        return connectUrl;
    }
}
