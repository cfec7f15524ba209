/*
 * Member registration request, tagged REQ_REG_MEMBER and answered with a RegisterUserResponse. It
 * carries the person's name, phone, birthday, the accepted terms and privacy versions, a rejoin
 * flag and a nation code, all final and set through the builder.
 */
package com.seltavel.cloud.request;

import java.util.Date;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;

import lombok.Builder;

@RequestType("REQ_REG_MEMBER")
public class RegisterUserRequest extends BaseRequest<RegisterUserResponse> {
    @FieldConverter(NameAdapter.class)
    private final String name;

    @JsonName("phone_number")
    private final String phoneNumber;

    /**
     * The Date is stored as given, not copied, and passed through CompactDateConverter.
     */
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;

    @JsonName("terms_of_use_ver")
    private final String termsOfUseVer;

    @JsonName("privacy_agree_ver")
    private final String privacyPolicyVer;

    /**
     * Left unset in the builder this is false, and like the other flags it is routed through
     * BooleanYnConverter.
     */
    @JsonName("rejoin")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean rejoin;

    @JsonName("nation_code")
    private final String nationCode;

    @Builder
    public RegisterUserRequest(String name, String phoneNumber, Date birthday, String termsOfUseVer, String privacyPolicyVer, boolean rejoin, String nationCode){
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
        this.termsOfUseVer = termsOfUseVer;
        this.privacyPolicyVer = privacyPolicyVer;
        this.rejoin = rejoin;
        this.nationCode = nationCode;
    }
}
