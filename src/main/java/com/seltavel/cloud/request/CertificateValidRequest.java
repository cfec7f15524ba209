/*
 * Carries the user, device and certificate ids for a REQ_VALID_CERT request whose reply is typed
 * as CertificateValidResponse. Each field is tagged with its wire key through JsonName and is set
 * once, through the constructor or the builder.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

@RequestType("REQ_VALID_CERT")
public class CertificateValidRequest extends BaseRequest<CertificateValidResponse> {
    @JsonName("user_id")
    private final String userId;
    @JsonName("device_id")
    private final String deviceId;
    @JsonName("cert_id")
    private final String certificateId;

    @Builder
    public CertificateValidRequest(String userId, String deviceId, String certificateId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateId = certificateId;
    }

    /**
     * Lombok merges its generated setters into this builder and keeps the build method written
     * here. No null check runs, so a field never set on the builder reaches the constructor as
     * null.
     */
    public static class CertificateValidRequestBuilder {
        private String userId;
        private String deviceId;
        private String certificateId;

        public CertificateValidRequest build() {
            return new CertificateValidRequest(userId, deviceId, certificateId);
        }
    }
}
