/*
 * Holds one certificate's material for the change-PIN exchange: an id, certificate and key,
 * optional km certificate and km key, and old and new seeds. Each byte field goes through
 * BytesBase64Converter. The same type comes back in ChangePinPhase1Response and goes out in
 * ChangePinRequest.
 */
package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@NoArgsConstructor
public class ChangePinCertificate {
    @JsonName("cert_id")
    private String id;
    @JsonName("cert")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] certificate;
    @JsonName("key")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] key;
    @JsonName("kmcert")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] kmCertificate;
    @JsonName("kmkey")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] kmKey;
    @JsonName("old_seed")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] oldSeed;
    @JsonName("new_seed")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] newSeed;

    /**
     * Lombok's NonNull adds checks that throw NullPointerException when id, certificate, key or
     * newSeed is null, while kmCertificate, kmKey and oldSeed may be null. The no-args constructor
     * skips these checks and leaves every field null.
     */
    @Builder
    public ChangePinCertificate(@NonNull String id, @NonNull byte[] certificate, @NonNull byte[] key, byte[] kmCertificate, byte[] kmKey, byte[] oldSeed, @NonNull byte[] newSeed) {
        this.id = id;
        this.certificate = certificate;
        this.key = key;
        this.kmCertificate = kmCertificate;
        this.kmKey = kmKey;
        this.oldSeed = oldSeed;
        this.newSeed = newSeed;
    }
}
