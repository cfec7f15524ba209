/*
 * Holds the names shared by the request and reply sides of the remote exchange: the target
 * component, Bundle keys, actions and request-map keys.
 */
package com.obvatro.remotebiotp;

/**
 * BIOTP 상수 정의
 *
 */
public class BIOTPConstants {

    /**
     * Together with BIND_SERVICE_NAME, this forms the explicit ComponentName that bind() targets
     * in another app.
     */
    public static final String PACKAGE_NAME = "com.obvatro.unitycert";
    protected static final String BIND_SERVICE_NAME = "com.obvatro.remotebiotp.RemoteService";

    /**
     * These Bundle keys are written on requests and read back from replies, so both directions
     * must use the same strings.
     */
    protected static final String PARAM_RETURN_CODE = "return_code";
    protected static final String PARAM_ENC_MESSAGE = "enc_message";
    protected static final String PARAM_VERIFY_MESSAGE = "verify_message";
    protected static final String PARAM_TIME = "time";

    /**
     * BIOTP Action
     *
     */
    public enum Action {
        /**
         * name() of each action is sent as text inside the request string, so renaming a constant
         * changes what is sent.
         */
        REG,            // 등록
        REQUEST_OTP,    // OTP발급
        CHANGE_PIN,     // 핀번호 변경
        DEREG           // 해지
    }

    /**
     * Keys looked up in the map given to request(); any key that is missing is sent as an empty
     * field.
     */
    public static final String DATA_USER_ID = "data_user_id";
    public static final String DATA_ACPT_DT = "data_acpt_dt";
    public static final String DATA_ACPT_NO = "data_acpt_no";
}
