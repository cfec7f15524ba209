/*
 * Builds a REQ_DELETE_DELEGATION_CERT call for one user, device and certificate along with a
 * de_user_id, and reads the reply as DeleteDelegationCertResponse.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DELETE_DELEGATION_CERT")
public class DeleteDelegationCertRequest extends BaseRequest<DeleteDelegationCertResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    /**
     * A single string under cert_id, as in AcceptanceCertRequest, not an array as in
     * DeleteCertificateRequest.
     */
    @JsonName("cert_id")
    private final String certificateIds;
    @JsonName("de_user_id")
    private final String deUserId;

    @Builder
    public DeleteDelegationCertRequest(String userId, String deviceId, String certificateIds, String deUserId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
        this.deUserId = deUserId;
    }
}
