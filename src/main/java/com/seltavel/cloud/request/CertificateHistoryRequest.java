/*
 * Asks with a REQ_CERT_HISTORY call for the history of one certificate belonging to a user and
 * device, and reads the answer as CertificateHistoryResponse. BaseRequest supplies the remaining
 * header fields.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_CERT_HISTORY")
public class CertificateHistoryRequest extends BaseRequest<CertificateHistoryResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_id")
    private final String certId;

    @Builder
    public CertificateHistoryRequest(String userId, String deviceId, String certId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certId = certId;
    }
}
