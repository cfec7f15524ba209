/*
 * Builds a REQ_DELETE_CERT call that names any number of certificates for one user and device,
 * answered with BaseResponse itself.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

import lombok.Builder;

@RequestType("REQ_DELETE_CERT")
public class DeleteCertificateRequest extends BaseRequest<BaseResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    /**
     * The array is stored as given, not copied, so changes the caller makes before execute() are
     * sent.
     */
    @JsonName("cert_ids")
    private final String[] certificateIds;

    @Builder
    public DeleteCertificateRequest(String userId, String deviceId, String[] certificateIds) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateIds = certificateIds;
    }
}
