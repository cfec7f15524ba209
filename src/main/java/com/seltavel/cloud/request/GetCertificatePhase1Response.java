/*
 * Phase-one reply holding one byte array, decoded through BytesBase64Converter and handed out by
 * its getter without copying.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;

public class GetCertificatePhase1Response extends BaseResponse {
    @FieldConverter(BytesBase64Converter.class)
    private byte[] plain;

    public byte[] getPlain() {
        return plain;
    }
}
