/*
 * Full certificate request, tagged REQ_CERT and answered with a GetCertificateResponse. It names
 * the certificates wanted, a purpose and two flags, and carries a signature byte array sent
 * through BytesBase64Converter under the sign key. Every field is final and is set only through
 * the Lombok builder.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_CERT")
public class GetCertificateRequest extends BaseRequest<GetCertificateResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    @JsonName("cert_ids")
    private final String[] certificateIds;

    /**
     * Left unset in the builder this is false; it goes through BooleanYnConverter, while
     * is_acceptance below has no converter.
     */
    @JsonName("only_seed")
    @FieldConverter(BooleanYnConverter.class)
    private final boolean onlySeed;

    /**
     * The caller's array is kept as is, not copied.
     */
    @JsonName("sign")
    @FieldConverter(BytesBase64Converter.class)
    private final byte[] signature;

    @JsonName("purpose")
    private final String purpose;

    @JsonName("is_acceptance")
    private final boolean isAcceptance;

    @Builder
    public GetCertificateRequest(String userId, String deviceId, String[] certificateIds, boolean onlySeed, byte[] signature, String purpose, boolean isAcceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
        this.onlySeed = onlySeed;
        this.signature = signature;
        this.purpose = purpose;
        this.isAcceptance = isAcceptance;
    }
}
