/*
 * Phase-one certificate request, tagged REQ_BEFORE_CERT, that names the certificates wanted and
 * expects a GetCertificatePhase1Response carrying a plain byte array.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_BEFORE_CERT")
public class GetCertificatePhase1Request extends BaseRequest<GetCertificatePhase1Response> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * The caller's array is stored by reference, so changing it after build changes what this
     * request carries.
     */
    @JsonName("cert_ids")
    private final String[] certificateIds;

    /**
     * Unlike the converter-annotated flags in other requests, this boolean has no converter
     * attached.
     */
    @JsonName("is_acceptance")
    private final boolean isAcceptance;

    @Builder
    public GetCertificatePhase1Request(String userId, String deviceId, String[] certificateIds, boolean isAcceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
        this.isAcceptance = isAcceptance;
    }
}
