/*
 * Request for the delegation history of one certificate, tagged REQ_CERT_DELEGATION_HISTORY and
 * typed to GetDelegationCertHistoryResponse; user, device and the single certificate id are set
 * once through the builder.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_CERT_DELEGATION_HISTORY")
public class GetDelegationCertHistoryRequest extends BaseRequest<GetDelegationCertHistoryResponse> {
    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    @JsonName("cert_id")
    private final String certId;

    @Builder
    public GetDelegationCertHistoryRequest(String userId, String deviceId, String certId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certId = certId;
    }
}
