/*
 * Reply to ChangePinPhase1Request: an array of ChangePinCertificate entries under certs and a
 * plain byte value that goes through BytesBase64Converter. Lombok adds getters only.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import lombok.Getter;

@Getter
public class ChangePinPhase1Response extends BaseResponse {
    @JsonName("certs")
    private ChangePinCertificate[] certificates;
    @JsonName("plain")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] plain;
}
