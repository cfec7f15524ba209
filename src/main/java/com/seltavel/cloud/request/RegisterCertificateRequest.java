/*
 * Uploads full Certificate objects for a user and device under the key certs, tagged
 * REQ_INSERT_CERT, with a RegisterCertificateResponse as reply.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.models.Certificate;
import lombok.Builder;
import lombok.NonNull;

/**
 * 인증서 업로드 인터페이스를 정의한다.
 */
@RequestType("REQ_INSERT_CERT")
public class RegisterCertificateRequest extends BaseRequest<RegisterCertificateResponse> {

    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * {@link Certificate} 객체로 전송할 인증서정보
     */
    @JsonName("certs")
    private final Certificate[] certificates;

    /**
     * Lombok's NonNull checks throw NullPointerException for a null id or array, but an empty
     * array or null elements still pass.
     */
    @Builder
    public RegisterCertificateRequest(@NonNull String userId, @NonNull String deviceId, @NonNull Certificate[] certificates) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificates = certificates;
    }
}
