/*
 * Sends under REQ_AUTH_MO_STATUS the same name, phone number and birthday as
 * PhoneNumberProofRequest, plus an auth code and its time, with the reply typed as BaseResponse.
 * The two dates use different converters: CompactDateConverter for the birthday and
 * DateTimeConverter for the auth code time.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import java.util.Date;
import lombok.Builder;

@RequestType("REQ_AUTH_MO_STATUS")
public class PhoneNumberProofStatusRequest extends BaseRequest<BaseResponse> {
    @FieldConverter(NameAdapter.class)
    private final String name;
    @JsonName("phone_number")
    private final String phoneNumber;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;
    @JsonName("auth_code")
    private final String authCode;
    /**
     * Uses the same key and converter as authCodeTime in PhoneNumberProofV2Response, so a value
     * read from that reply matches this field's type and conversion.
     */
    @JsonName("auth_code_time")
    @FieldConverter(DateTimeConverter.class)
    private final Date authCodeTime;

    @Builder
    public PhoneNumberProofStatusRequest(String name, String phoneNumber, Date birthday, String authCode, Date authCodeTime) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
        this.authCode = authCode;
        this.authCodeTime = authCodeTime;
    }

    /**
     * Build passes the five fields in constructor order. Swapping birthday and authCodeTime would
     * still compile, because both are Date, so the order here must follow the constructor's.
     */
    public static class PhoneNumberProofStatusRequestBuilder {
        private String name;
        private String phoneNumber;
        private Date birthday;
        private String authCode;
        private Date authCodeTime;

        public PhoneNumberProofStatusRequest build() {
            return new PhoneNumberProofStatusRequest(name, phoneNumber, birthday, authCode, authCodeTime);
        }
    }
}
