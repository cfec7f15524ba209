/*
 * Holds the certificate summaries a user wants to upload, tagged REQ_BEFORE_INSERT_CERT and
 * answered by a RegisterCertificatePhase1Response; it is the phase-one check, while
 * RegisterCertificateRequest carries full Certificate objects.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.models.CertificateInfo;
import lombok.Builder;

/**
 * 인증서 업로드시 Phase1 인터페이스를 정의한다.
 * 사용자가 업로드하려고 하는 인증서가 업로드하는것이 가능한가를 판정한다.
 */
@RequestType("REQ_BEFORE_INSERT_CERT")
public class RegisterCertificatePhase1Request extends BaseRequest<RegisterCertificatePhase1Response> {

    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * 인증서정보 목록
     */
    @JsonName("cert_info_array")
    private final CertificateInfo[] certificateInfos;

    /**
     * The array is kept by reference and no argument is null-checked, so a null or empty array
     * reaches the field as is.
     */
    @Builder
    public RegisterCertificatePhase1Request(String userId, String deviceId, CertificateInfo[] certificateInfos) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.certificateInfos = certificateInfos;
    }
}
