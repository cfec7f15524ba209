package com.alnolia.fido.uaf.exception;

/**
 * Two code ranges share one lookup. Reply codes are 0 to 8 plus 0xff, and processing failures are
 * negative ints.
 */
@SuppressWarnings("JavaDoc")
public class ErrorCode {
    /**
     * Reply to indicate that the user needs to take some action, and the operation can be retried later.
     */
    public static final short WAIT_USER_ACTION = 0x0001;
    /**
     * Reply to indicate that the transport is not secure.
     */
    public static final short INSECURE_TRANSPORT = 0x0002;
    /**
     * Reply to indicate that the user has canceled the operation.
     */
    public static final short USER_CANCELLED = 0x0003;
    /**
     * Reply to indicate that the Version proposed by the client is not supported by the server.
     */
    public static final short UNSUPPORTED_VERSION = 0x0004;
    /**
     * Reply to indicate that the server has no policy match for this request as registered on the client.
     */
    public static final short NO_SUITABLE_AUTHENTICATOR = 0x0005;
    /**
     * Reply to indicate some data in the message is not as expected or required.
     */
    public static final short PROTOCOL_ERROR = 0x0006;

    /**
     * Reply to indicate that an incoming request originates from a facet not trusted by the Relying Party.
     */
    public static final short UNTRUSTED_FACET_ID = 0x0007;
    public static final short FINGER_AUTH_FAILED = 0x0008;
    /**
     * Reply to indicate an error that is not described by other code.
     */
    public static final short UNKNOWN = (short) 0xff;

    /**
     * getErrorMessage has no case for 0, so NO_ERROR maps to "Invalid Error Code".
     */
    public static final short NO_ERROR = 0x0000;

    /**
     * Processing codes count down from -1. Each new one needs a case in getErrorMessage or it
     * falls through to the default text.
     */
    public static final int NO_SUCH_VERSION = -2;
    public static final int INVALID_OPERATION = -1;
    public static final int ERROR_MANDANTORY = -3;
    public static final int NO_SUCH_ALGORITHM = -4;
    public static final int NO_MANDATORY_FIELD = -5;
    public static final int NOT_IMPLEMENTED = -6;
    public static final int VERIFICATION_FAILED = -7;
    public static final int EMPTY_VALUE = -8;
    public static final int NULL_VALUE = -9;
    public static final int MISSING_VALUE = -10;
    public static final int BUFFER_SIZE_OUT = -11;
    public static final int INVALID_VALUE = -12;
    public static final int INVALID_JSON = -13;
    public static final int INVALID_FACETID = -14;

    private static final int START_VALUE = -1;
    private static final int INTERVAL_VALUE = 1;

    /**
     * Maps each code to a fixed English text. Any value without a case, 0 included, returns
     * "Invalid Error Code".
     */
    public static String getErrorMessage(int fail_reason) {
        switch (fail_reason) {
            case UNKNOWN:
                return "Unknown Error";
            case WAIT_USER_ACTION:
                return "Wait User Action";
            case INSECURE_TRANSPORT:
                return "Insecure Transport";
            case USER_CANCELLED:
                return "User Cancelled";
            case UNSUPPORTED_VERSION:
                return "Unsupported Version";
            case NO_SUITABLE_AUTHENTICATOR:
                return "No Suitable Authenticator";
            case PROTOCOL_ERROR:
                return "Protocol Error";
            case UNTRUSTED_FACET_ID:
                return "Untrusted Facet ID";
            case FINGER_AUTH_FAILED:
                return "Finger Auth Failed";
            case NO_SUCH_VERSION:
                return "No Such Version";
            case INVALID_OPERATION:
                return "Invalid Operation";
            case ERROR_MANDANTORY:
                return "Error Mandantory";
            case NO_SUCH_ALGORITHM:
                return "No Such Algorithm";
            case NO_MANDATORY_FIELD:
                return "No Mandatory field";
            case NOT_IMPLEMENTED:
                return "Not Implemented";
            case VERIFICATION_FAILED:
                return "Verification Failed";
            case EMPTY_VALUE:
                return "Empty Value";
            case NULL_VALUE:
                return "Null Value";
            case MISSING_VALUE:
                return "Missing Value";
            case BUFFER_SIZE_OUT:
                return "Buffer Size Error";
            case INVALID_VALUE:
                return "Invaild Error";
            case INVALID_JSON:
                return "Invaild Json Format";
            case INVALID_FACETID:
                return "Invaild Facet ID";
            default:
                return "Invalid Error Code";
        }
    }
}
