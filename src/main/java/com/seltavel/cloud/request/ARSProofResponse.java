/*
 * Read-only view of the reply named by both ARSProofRequest and ExtraARSProofRequest, with one
 * getter for each of its three fields.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import java.util.Date;

public class ARSProofResponse extends BaseResponse {
    @JsonName("auth_code")
    private String authCode;
    /**
     * Parsed through DateTimeConverter, unlike the two string fields.
     */
    @JsonName("auth_code_time")
    @FieldConverter(DateTimeConverter.class)
    private Date authCodeTime;
    @JsonName("auth_number")
    private String authNumber;

    public String getAuthCode() {
        return authCode;
    }

    public Date getAuthCodeTime() {
        return authCodeTime;
    }

    public String getAuthNumber() {
        return authNumber;
    }
}
