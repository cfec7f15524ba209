/*
 * Unchecked exception pairing a message with an integer code and a JSONObject response. Because it
 * extends RuntimeException, methods need not declare it in throws clauses. The public int
 * constants are named values that getCode() results can be compared against.
 */
package com.seltavel.cloud;

import org.json.JSONObject;

public class CloudAPIException extends RuntimeException {
    /**
     * The codes are neither contiguous nor in declaration order. They run from 5102 to 5259, then
     * from 5400 to 5407, plus 6000, with gaps in between. Tests should therefore compare against
     * named constants rather than assume a range.
     */
    public static final int PinLock = 5180;
    public static final int DelegationCertIsLocked = 5181;
    public static final int AcceptanceCertIsLocked = 5182;
    public static final int UUIDVerifyFailed = 5116;
    /**
     * ExistingUser and NotMatchUserName both equal 5102, so a code of 5102 matches either name. A
     * switch also cannot use both as case labels, because duplicate case values do not compile.
     */
    public static final int ExistingUser = 5102;
    public static final int NotRegisteredDevice = 5110;
    public static final int ExpiredConnection = 5120;
    public static final int ExpiredAutoConnection = 5121;
    public static final int DelegationSignVerifyFail = 5190;
    public static final int DelegatonSignPlainIsNull = 5191;
    public static final int DelegatonSignNotMatchedPlain = 5192;
    public static final int PhoneNumberProofTransactionIncorrectAuthCode = 5201;
    public static final int PhoneNumberProofTransactionTimeout = 5202;
    public static final int PhoneNumberProofTransactionInProgress = 5203;
    public static final int PhoneNumberProofTransactionAuthCodeInvalidated = 5204;
    public static final int ARSCountExceeded = 5207;
    public static final int ARSPhoneNumberProofTransactionInProgress = 5208;
    public static final int AuthARSNotAllowNation = 5209;
    public static final int PhoneNumberProofIntervalPolicyViolation = 5210;
    /**
     * Declared before ARSNumberProofIntervalPolicyViolation even though 5214 is greater than 5213,
     * another case where declaration order differs from numeric order.
     */
    public static final int NotExcuteARSExt = 5214;
    public static final int ARSNumberProofIntervalPolicyViolation = 5213;
    public static final int ARSPhoneNumberProofTransactionTimeout = 5215;
    public static final int ARSRequestSendFail = 5216;
    public static final int ARSRequestSendFail01 = 5217;
    public static final int ARSRequestSendFail02 = 5218;
    public static final int ARSRequestSendFail99 = 5219;
    public static final int ARSResponseFail = 5220;
    public static final int ARSResultFail01 = 5221;
    public static final int ARSResultFail02 = 5222;
    public static final int ARSResultFail04 = 5223;
    public static final int ARSResultFail05 = 5224;
    public static final int ARSResultFail20 = 5226;
    public static final int ARSResultFail24 = 5227;
    public static final int ARSServerException25 = 5240;
    public static final int OldCertificate = 5153;
    public static final int NotExcuteExtAuth = 5241;
    public static final int AlreadyAcceptanceCert = 5255;
    public static final int DuplicateDelegation = 5251;
    public static final int NoSearchUser = 5253;
    public static final int NotFoundCertInfo = 5407;
    public static final int NotAllowAge = 5404;
    public static final int NotAllowLocation = 5405;
    public static final int NotAllowExport = 5406;
    public static final int NotAllowAcceptanceResult = 5250;
    public static final int NotAllowCert = 5400;
    public static final int NotAllowTime = 5402;
    public static final int StartEndTimeIsSame = 5403;
    public static final int NotAllowExpireDate = 5254;
    public static final int NotAllowAcceptanceActive = 5258;
    public static final int AcceptanceIsExpire = 5257;
    public static final int NotAllowAcceptanceCert = 5259;
    public static final int NotMatchUserName = 5102;
    public static final int NotOperateDelegation = 5256;
    public static final int NotAllowMyself = 5252;
    public static final int FDSDetect = 6000;
    /**
     * Stored exactly as passed, with no range check, so it may hold a value that matches none of
     * the constants above.
     */
    public final int code;
    /**
     * May be null, because the constructor stores the argument without checking it.
     */
    public final JSONObject response;

    public CloudAPIException(String message, int code, JSONObject response) {
        // The message goes to the superclass, so getMessage() returns it unchanged.
        super(message);
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return this.code;
    }

    public JSONObject getResponse() {
        return this.response;
    }
}
