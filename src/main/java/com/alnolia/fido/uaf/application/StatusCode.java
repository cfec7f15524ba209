/*
 * Names the UAF status codes as int constants and turns a code into a short English text. The
 * codes group by hundreds as HTTP codes do: 1200 and 1202 are success, the 14xx codes mark a
 * refused or bad request (the 148x and 149x ones are specific to UAF), and 1500 is a server
 * failure.
 */
package com.alnolia.fido.uaf.application;

/**
 * UAF status codes (the 1xxx codes a server and the client exchange) and their texts.
 */
public class StatusCode {
    /**
     * These are compile-time constants, so the switch below can use them as case labels. A new
     * code needs both a constant and a case, or it reads as unknown.
     */
    public static final int OK = 1200;
    public static final int ACCEPTED = 1202;
    public static final int BAD_REQUEST = 1400;
    public static final int UNAUTHORIZED = 1401;
    public static final int FORBIDDEN = 1403;
    public static final int NOT_FOUND = 1404;
    public static final int REQUEST_TIMEOUT = 1408;
    public static final int UNKNOWN_AAID = 1480;
    public static final int UNKNOWN_KEYID = 1481;
    public static final int CHANNEL_BINDING_REFUSED = 1490;
    public static final int REQUEST_INVALID = 1491;
    public static final int UNACCEPTABLE_AUTHENTICATOR = 1492;
    public static final int REVOKED_AUTHENTICATOR = 1493;
    public static final int UNACCEPTABLE_KEY = 1494;
    public static final int UNACCEPTABLE_ALGORITHM = 1495;
    public static final int UNACCEPTABLE_ATTESTATION = 1496;
    public static final int UNACCEPTABLE_CLIENT_CAPABILITIES = 1497;
    public static final int UNACCEPTABLE_CONTENT = 1498;
    public static final int INTERNAL_SERVER_ERROR = 1500;

    /**
     * Each constant maps to exactly one text through the switch. Any other value, such as 1201 or
     * 200, falls to the default and gives "Unknown Status Code" instead of throwing. A long
     * status, like the one ReturnUAFRequest holds, must be cast to int before it is passed.
     */
    public static String getStatusMessage(int statusCode) {
        switch (statusCode) {
            case OK: return "OK";
            case ACCEPTED: return "Accepted";
            case BAD_REQUEST: return "Bad Request";
            case UNAUTHORIZED: return "Unauthorized";
            case FORBIDDEN: return "Forbidden";
            case NOT_FOUND: return "Not Found";
            case REQUEST_TIMEOUT: return "Request Timeout";
            case UNKNOWN_AAID: return "Unknown AAID";
            case UNKNOWN_KEYID: return "Unknown KeyID";
            case CHANNEL_BINDING_REFUSED: return "Channel Binding Refused";
            case REQUEST_INVALID: return "Request Invalid";
            case UNACCEPTABLE_AUTHENTICATOR: return "Unacceptable Authenticator";
            case REVOKED_AUTHENTICATOR: return "Revoked Authenticator";
            case UNACCEPTABLE_KEY: return "Unacceptable Key";
            case UNACCEPTABLE_ALGORITHM: return "Unacceptable Algorithm";
            case UNACCEPTABLE_ATTESTATION: return "Unacceptable Attestation";
            case UNACCEPTABLE_CLIENT_CAPABILITIES: return "Unacceptable Client Capabilities";
            case UNACCEPTABLE_CONTENT: return "Unacceptable Content";
            case INTERNAL_SERVER_ERROR: return "Internal Server Error";
            default: return "Unknown Status Code";
        }
    }
}
