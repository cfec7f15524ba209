/*
 * Reports for one certificate id a valid flag under valid_pwd and a signature that goes through
 * BytesBase64Converter. Lombok supplies the all-args constructor and the builder.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class PinValidation {
    @JsonName("cert_id")
    private final String certificateId;
    @JsonName("valid_pwd")
    private final boolean valid;
    @JsonName("sign")
    @FieldConverter(BytesBase64Converter.class)
    private final byte[] signature;

    /**
     * Lombok adds setters and build to this builder. Since valid is a primitive, a builder that
     * never sets it produces false.
     */
    public static class PinValidationBuilder {
        private String certificateId;
        private boolean valid;
        private byte[] signature;
    }
}
