/*
 * Sends the data for delegating a certificate, tagged REQ_DELEGATION and answered by a
 * DelegationCertResponse. The holder is named by user, device and certificate ids plus personal
 * details, and the signed message is carried as bytes through BytesBase64Converter.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;
import lombok.Builder;

import java.util.Date;

/**
 * 위임처리를 위한 API
 */
@RequestType("REQ_DELEGATION")
public class DelegationCertRequest extends BaseRequest<DelegationCertResponse> {

    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_id")
    private final String certId;
    @JsonName("user_name")
    @FieldConverter(NameAdapter.class)
    private final String userName;
    @JsonName("phone_number")
    private final String phoneNumber;
    /**
     * Both dates use CompactDateConverter, so birthday and expireDate are formatted the same way.
     */
    @JsonName("birthday")
    @FieldConverter(CompactDateConverter.class)
    private final Date birthday;
    @JsonName("expire_date")
    @FieldConverter(CompactDateConverter.class)
    private final Date expireDate;
    /**
     * The array is stored as given, so changes the caller makes to it after building are seen by
     * this request.
     */
    @JsonName("signed_msg")
    @FieldConverter(BytesBase64Converter.class)
    private final byte[] signedMsg;
    @JsonName("nation_code")
    private final String nationCode;

    /**
     * No argument is checked, so builder fields left unset stay null.
     */
    @Builder
    public DelegationCertRequest(String userId, String deviceId, String certId, String userName, String phoneNumber, Date birthday, Date expireDate, byte[] signedMsg, String nationCode) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certId = certId;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
        this.birthday = birthday;
        this.expireDate = expireDate;
        this.signedMsg = signedMsg;
        this.nationCode = nationCode;
    }
}
