/*
 * Holds one certificate's id with its seed and ucpid_plain bytes. Both byte fields are converted
 * by BytesBase64Converter and handed out by getters.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

public class CertificateData {
    @JsonName("cert_id")
    private String certificateId;
    @FieldConverter(BytesBase64Converter.class)
    private byte[] seed;
    @JsonName("ucpid_plain")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] ucpidPlain;

    public String getCertificateId() {
        return certificateId;
    }

    /**
     * The getter returns the stored array itself, so a caller's changes to it are visible in this
     * object.
     */
    public byte[] getSeed() {
        return seed;
    }

    public byte[] getUcpidPlain() {
        return ucpidPlain;
    }
}
