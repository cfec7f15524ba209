/*
 * Carries the "certs" array of an answer; getCertificates gives an empty array instead of null
 * when that field is null.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.models.CertificateInfo;

public class CertificateListResponse extends BaseResponse {
    @JsonName("certs")
    private CertificateInfo[] certificates;

    public CertificateInfo[] getCertificates() {
        return certificates == null ? new CertificateInfo[0] : certificates;
    }
}
