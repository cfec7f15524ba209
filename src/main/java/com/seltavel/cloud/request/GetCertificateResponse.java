/*
 * Reply to a full certificate request: an array of CertificateDetail entries under certs, plus
 * plain bytes decoded through BytesBase64Converter.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

public class GetCertificateResponse extends BaseResponse {
    @JsonName("certs")
    private CertificateDetail[] certificates;

    @JsonName("plain")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] plain;

    /**
     * Returns the internal array itself, so changes made by the caller show up in this response.
     */
    public CertificateDetail[] getCertificates() {
        return certificates;
    }

    public byte[] getPlain() {
        return plain;
    }
}
