/*
 * Carries the same identity fields as ARSProofRequest plus auth_code_time for a
 * REQ_AUTH_ARS_STATUS call, whose answer is read as BaseResponse itself with no subclass.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;

import java.util.Date;

import lombok.Builder;

@RequestType("REQ_AUTH_ARS_STATUS")
public class ARSProofStatusRequest extends BaseRequest<BaseResponse> {
    @JsonName("phone_number")
    private final String phoneNumber;
    @JsonName("nation_code")
    private final String nationCode;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;
    @JsonName("name")
    @FieldConverter(NameAdapter.class)
    private final String name;
    /**
     * Uses DateTimeConverter, the same converter ARSProofResponse applies to its auth_code_time,
     * so a time taken from that response can be passed back here and written in the same form.
     */
    @JsonName("auth_code_time")
    @FieldConverter(DateTimeConverter.class)
    private final Date authCodeTime;

    @Builder
    public ARSProofStatusRequest(String phoneNumber, String nationCode, Date birthday, String name, Date authCodeTime) {
        this.phoneNumber = phoneNumber;
        this.nationCode = nationCode;
        this.birthday = birthday;
        this.name = name;
        this.authCodeTime = authCodeTime;
    }
}
