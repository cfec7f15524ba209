/*
 * Carries the "cert_ids" array; the getter returns the field as is, null included.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;

public class RegisterCertificateResponse extends BaseResponse {
    @JsonName("cert_ids")
    private String[] certificateIds;

    public String[] getCertificateIds() {
        return certificateIds;
    }
}
