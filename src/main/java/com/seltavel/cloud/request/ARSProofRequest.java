/*
 * Holds phone number, nation code, birthday and name for a REQ_AUTH_ARS call and names
 * ARSProofResponse as its reply type, which BaseRequest.execute reads from the type argument to
 * decode the answer.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;

import java.util.Date;

import lombok.Builder;

@RequestType("REQ_AUTH_ARS")
public class ARSProofRequest extends BaseRequest<ARSProofResponse> {
    @JsonName("phone_number")
    private final String phoneNumber;
    @JsonName("nation_code")
    private final String nationCode;
    /**
     * Birthday is written through CompactDateConverter rather than as a raw Date.
     */
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;
    @JsonName("name")
    @FieldConverter(NameAdapter.class)
    private final String name;

    @Builder
    public ARSProofRequest(String phoneNumber, String nationCode, Date birthday, String name) {
        this.phoneNumber = phoneNumber;
        this.nationCode = nationCode;
        this.birthday = birthday;
        this.name = name;
    }
}
