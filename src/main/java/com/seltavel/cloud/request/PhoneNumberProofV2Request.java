/*
 * Sends a name, a phone number and a birthday under REQ_AUTH_MOBILE_MO, with the reply typed as
 * PhoneNumberProofV2Response. It declares the same fields and converters as
 * PhoneNumberProofRequest and differs only in request type and reply type.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import java.util.Date;
import lombok.Builder;

@RequestType("REQ_AUTH_MOBILE_MO")
public class PhoneNumberProofV2Request extends BaseRequest<PhoneNumberProofV2Response> {
    @FieldConverter(NameAdapter.class)
    private final String name;
    @JsonName("phone_number")
    private final String phoneNumber;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;

    /**
     * No null checks run, so a builder that sets only the phone number yields a request whose name
     * and birthday are null. The birthday Date is kept as the caller's instance.
     */
    @Builder
    public PhoneNumberProofV2Request(String name, String phoneNumber, Date birthday) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
    }

    public static class PhoneNumberProofV2RequestBuilder {
        private String name;
        private String phoneNumber;
        private Date birthday;

        public PhoneNumberProofV2Request build() {
            return new PhoneNumberProofV2Request(name, phoneNumber, birthday);
        }
    }
}
