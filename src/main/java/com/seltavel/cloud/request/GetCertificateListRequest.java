/*
 * Sends the user and device ids for a certificate list lookup, tagged REQ_CERT_LIST, with a
 * CertificateListResponse as reply.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;

/**
 * 클라우드로부터 사용자의 인증서목록을 얻는 API
 */
@RequestType("REQ_CERT_LIST")
public class GetCertificateListRequest extends BaseRequest<CertificateListResponse> {

    @JsonName("user_id")
    private final String userId;

    @JsonName("device_id")
    private final String deviceId;

    /**
     * Being a primitive boolean, it always holds true or false and is false when the builder never
     * sets it.
     */
    @JsonName("include_acceptance")
    private final boolean includeAcceptance;

    @Builder
    public GetCertificateListRequest(String userId, String deviceId, boolean includeAcceptance) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.includeAcceptance = includeAcceptance;
    }
}
