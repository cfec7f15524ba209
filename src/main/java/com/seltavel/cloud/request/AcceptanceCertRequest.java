/*
 * Builds a REQ_ACCEPTANCE call for one user, device and certificate id string together with an
 * integer acceptance result, and expects an AcceptanceResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_ACCEPTANCE")
public class AcceptanceCertRequest extends BaseRequest<AcceptanceResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    /**
     * Holds a single string sent under cert_id, even though the field name is plural.
     */
    @JsonName("cert_id")
    private final String certificateIds;
    @JsonName("acceptance_result")
    private final int acceptanceResult;

    @Builder
    public AcceptanceCertRequest(String userId, String deviceId, String certificateIds, int acceptanceResult) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
        this.acceptanceResult = acceptanceResult;
    }
}
