/*
 * Sends a name, a phone number and a birthday under REQ_AUTH_MO, with the reply typed as
 * PhoneNumberProofResponse. The name goes through NameAdapter and the birthday through
 * CompactDateConverter. Only the phone number carries an explicit JsonName key.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import java.util.Date;
import lombok.Builder;

@RequestType("REQ_AUTH_MO")
public class PhoneNumberProofRequest extends BaseRequest<PhoneNumberProofResponse> {
    @FieldConverter(NameAdapter.class)
    private final String name;
    @JsonName("phone_number")
    private final String phoneNumber;
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;

    /**
     * The birthday keeps the caller's Date instance rather than a copy, so changing that Date
     * afterwards also changes what this request holds. No null checks run on any argument.
     */
    @Builder
    public PhoneNumberProofRequest(String name, String phoneNumber, Date birthday) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
    }

    public static class PhoneNumberProofRequestBuilder {
        private String name;
        private String phoneNumber;
        private Date birthday;

        public PhoneNumberProofRequest build() {
            return new PhoneNumberProofRequest(name, phoneNumber, birthday);
        }
    }
}
