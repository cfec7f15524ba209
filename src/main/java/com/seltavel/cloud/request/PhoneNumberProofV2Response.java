/*
 * Reply to the V2 phone-number proof requests, carrying an auth code, its time through
 * DateTimeConverter, and the sms_number value through NameAdapter, exposed as feedbackNumber.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import java.util.Date;
import lombok.Getter;

@Getter
public class PhoneNumberProofV2Response extends BaseResponse {
    @JsonName("auth_code")
    private String authCode;
    @JsonName("auth_code_time")
    @FieldConverter(DateTimeConverter.class)
    private Date authCodeTime;
    @JsonName("sms_number")
    @FieldConverter(NameAdapter.class)
    private String feedbackNumber;
}
