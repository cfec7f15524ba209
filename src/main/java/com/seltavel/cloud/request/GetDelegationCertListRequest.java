/*
 * Builds a REQ_DELEGATION_CERT_LIST call for one user and device and reads the answer as
 * DelegationCertListResponse, with header fields stamped by BaseRequest.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DELEGATION_CERT_LIST")
public class GetDelegationCertListRequest extends BaseRequest<DelegationCertListResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;

    @Builder
    public GetDelegationCertListRequest(String userId, String deviceId) {
        this.userId = userId;
        this.deviceId = deviceId;
    }
}
