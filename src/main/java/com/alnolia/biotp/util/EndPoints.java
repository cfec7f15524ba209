/*
 * Builds server request URLs by appending fixed path suffixes to a base URL given by the caller.
 * The paths are grouped under BIOTP, FIDO and SAOTP prefixes below /rpserver/httpapi, plus one
 * path under /via/v1/common. The base is joined by plain string concatenation, so a trailing slash
 * on it produces a double slash, and a null base yields a string starting with "null".
 */
package com.alnolia.biotp.util;

public class EndPoints {

    private static final String URL_COMMON_PREFIX_URL = "/via/v1/common";
    private static final String URL_BIOTP_PREFIX_URL = "/rpserver/httpapi/BIOTP";
    private static final String URL_SAO_PREFIX_URL = "/rpserver/httpapi/SAOTP";
    private static final String URL_FIDO_PREFIX_URL = "/rpserver/httpapi/FIDO";

    /**
     * BIOTP and FIDO share the IssueCode, Get, Send/Reg and Send/Auth suffixes and differ only in
     * prefix; BIOTP alone adds IssueDone and VerifyOTP.
     */
    private static final String URL_BIOTP_REQ_ISSUECODE = URL_BIOTP_PREFIX_URL+ "/IssueCode";
    private static final String URL_BIOTP_UAF_GET = URL_BIOTP_PREFIX_URL+ "/Get";
    private static final String URL_BIOTP_UAF_SEND_AUTH = URL_BIOTP_PREFIX_URL+"/Send/Auth";
    private static final String URL_BIOTP_UAF_SEND_REG = URL_BIOTP_PREFIX_URL+"/Send/Reg";
    private static final String URL_BIOTP_DONE_ISSUE = URL_BIOTP_PREFIX_URL + "/IssueDone";
    private static final String URL_BIOTP_VERIFY_OTP = URL_BIOTP_PREFIX_URL + "/VerifyOTP";

    private static final String URL_FIDO_REQ_ISSUECODE = URL_FIDO_PREFIX_URL + "/IssueCode";
    private static final String URL_FIDO_UAF_GET = URL_FIDO_PREFIX_URL + "/Get";
    private static final String URL_FIDO_UAF_SEND_AUTH = URL_FIDO_PREFIX_URL + "/Send/Auth";
    private static final String URL_FIDO_UAF_SEND_REG = URL_FIDO_PREFIX_URL + "/Send/Reg";

    private static final String URL_SAO_ISSUECODE = URL_SAO_PREFIX_URL + "/IssueCode";
    private static final String URL_SAO_VERIFYOTP = URL_SAO_PREFIX_URL + "/VerifyOTP";
    /**
     * Unlike the BIOTP and FIDO Get and Send pairs, the SAOTP registration and authentication
     * paths sit under /req. SAOTP also has deregistration and server PIN change paths.
     */
    private static final String URL_SAO_REG = URL_SAO_PREFIX_URL + "/req/Reg";
    private static final String URL_SAO_AUTH = URL_SAO_PREFIX_URL + "/req/Auth";
    private static final String URL_SAO_DEREG = URL_SAO_PREFIX_URL + "/req/Dereg";
    private static final String URL_SAO_ISSUEDONE = URL_SAO_PREFIX_URL + "/IssueDone";
    private static final String URL_SAO_CHANGE_SERVERPIN = URL_SAO_PREFIX_URL + "/ChangeServerPin";

    private static final String URL_COMMON_USERDEVICES = URL_COMMON_PREFIX_URL + "/UserDevices";

    /**
     * Despite the generic name, this returns the BIOTP IssueDone path; a base of B gives
     * B/rpserver/httpapi/BIOTP/IssueDone.
     */
    public static String getDoneIssueURL(String url) {
        return url + URL_BIOTP_DONE_ISSUE;
    }

    public static String getBiotpIssueCode(String url) {
        return url + URL_BIOTP_REQ_ISSUECODE;
    }

    public static String getVerifyOtpURL(String url) {
        return url + URL_BIOTP_VERIFY_OTP;
    }

    /**
     * The SAOTP getters mirror the BIOTP ones but use the SAOTP prefix, so picking the wrong
     * getter yields a path under a different prefix.
     */
    public static String getSAOVerifyOTP(String url) {
        return url + URL_SAO_VERIFYOTP;
    }

    public static String getSAOIssueCode(String url) {
        return url + URL_SAO_ISSUECODE;
    }

    public static String getSAORegURL(String url) {
        return url + URL_SAO_REG;
    }

    public static String getSAOAuthURL(String url) {
        return url + URL_SAO_AUTH;
    }

    public static String getSAODeregURL(String url) {
        return url + URL_SAO_DEREG;
    }

    public static String getSAOIssueDone(String url) {
        return url + URL_SAO_ISSUEDONE;
    }

    /**
     * UAF 서버요청 URL
     */
    public static String getBiotpUAFRequest(String url) {
        return url + URL_BIOTP_UAF_GET;
    }

    /**
     * UAF 응답 URL
     */
    public static String getBiotpRegResponse(String url) {
        return url + URL_BIOTP_UAF_SEND_REG;
    }

    public static String getBiotpAuthResponse(String url) {
        return url + URL_BIOTP_UAF_SEND_AUTH;
    }

    /**
     * FIDO UAF 서버요청 URL
     */
    public static String getFidoUAFRequest(String url) {
        return url + URL_FIDO_UAF_GET;
    }

    public static String getFidoIssueCode(String url) {
        return url + URL_FIDO_REQ_ISSUECODE;
    }

    /**
     * UAF 응답 URL
     */
    public static String getFidoRegResponse(String url) {
        return url + URL_FIDO_UAF_SEND_REG;
    }

    public static String getFidoAuthResponse(String url) {
        return url + URL_FIDO_UAF_SEND_AUTH;
    }

    /**
     * Maps to the ChangeServerPin path under the SAOTP prefix.
     */
    public static String getSAOChangePin(String url) {
        return url + URL_SAO_CHANGE_SERVERPIN;
    }

    /**
     * This is the only getter that uses the /via/v1/common prefix; a base of B gives
     * B/via/v1/common/UserDevices.
     */
    public static String getUserDevices(String url) {
        return url + URL_COMMON_USERDEVICES;
    }

}
