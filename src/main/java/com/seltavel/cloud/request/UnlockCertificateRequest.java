/*
 * Builds a REQ_ACTIVE_CERT call for several certificates of one user and device with an acceptance
 * flag, answered with BaseResponse itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_ACTIVE_CERT")
public class UnlockCertificateRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_ids")
    private final String[] certificateIds;
    /**
     * Sent under is_acceptance, the same key BillTrailRequest uses. A builder that never sets it
     * sends false.
     */
    @JsonName("is_acceptance")
    private final boolean acceptance;

    @Builder
    public UnlockCertificateRequest(String userId, String deviceId, String[] certificateIds, boolean acceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
        this.acceptance = acceptance;
    }
}
