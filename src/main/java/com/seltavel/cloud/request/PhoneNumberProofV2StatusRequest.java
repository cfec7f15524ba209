/*
 * Sends under REQ_AUTH_MOBILE_MO_STATUS the same name, phone number and birthday as
 * PhoneNumberProofV2Request, typed to the plain BaseResponse. Unlike
 * PhoneNumberProofStatusRequest, it carries no auth code or auth code time.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import java.util.Date;
import lombok.Builder;

@RequestType("REQ_AUTH_MOBILE_MO_STATUS")
public class PhoneNumberProofV2StatusRequest extends BaseRequest<BaseResponse> {
    @FieldConverter(NameAdapter.class)
    private final String name;
    @JsonName("phone_number")
    private final String phoneNumber;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;

    /**
     * Lombok derives the builder from this constructor. No null checks run, so fields left unset
     * on the builder pass through as null.
     */
    @Builder
    public PhoneNumberProofV2StatusRequest(String name, String phoneNumber, Date birthday) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
    }

    public static class PhoneNumberProofV2StatusRequestBuilder {
        private String name;
        private String phoneNumber;
        private Date birthday;

        public PhoneNumberProofV2StatusRequest build() {
            return new PhoneNumberProofV2StatusRequest(name, phoneNumber, birthday);
        }
    }
}
