/*
 * Request body for deleting acceptance certificates, tagged REQ_DELETE_ACCEPTANCE_CERT and typed
 * to expect a DeleteAcceptanceCertResponse; the builder fills three final string fields once.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DELETE_ACCEPTANCE_CERT")
public class DeleteAcceptanceCertRequest extends BaseRequest<DeleteAcceptanceCertResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * Held as one String under the singular cert_id key, unlike the String[] cert_ids field of the
     * certificate requests.
     */
    @JsonName("cert_id")
    private final String certificateIds;

    @Builder
    public DeleteAcceptanceCertRequest(String userId, String deviceId, String certificateIds) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
    }
}
