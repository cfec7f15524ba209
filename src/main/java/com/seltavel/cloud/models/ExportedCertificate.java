/*
 * Holds an exported certificate with its key and optional km certificate, km key and secret as
 * byte arrays, built by a Lombok builder that rejects a null id, certificate or key; finalize
 * zeroes the key and any present secret and km key.
 */
package com.seltavel.cloud.models;

import java.util.Arrays;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
public class ExportedCertificate {
    private final String id;

    private final byte[] certificate;

    private final byte[] key;

    private final byte[] kmCertificate;

    private final byte[] kmKey;

    private final byte secret[];

    @Builder
    public ExportedCertificate(@NonNull String id, @NonNull byte[] certificate, @NonNull byte[] key, byte[] kmCertificate, byte[] kmKey, byte[] secret) {
        // Arrays are kept by reference, so the zeroing in finalize also clears the arrays the
        // caller passed in.
        this.id = id;
        this.certificate = certificate;
        this.key = key;
        this.kmCertificate = kmCertificate;
        this.kmKey = kmKey;
        this.secret = secret;
    }

    @Override
    public void finalize() throws Throwable {
        if(secret != null)
            Arrays.fill(secret, (byte)0x00);

        Arrays.fill(key, (byte)0x00);

        if(kmKey != null)
            Arrays.fill(kmKey, (byte)0x00);

        super.finalize();
    }
}
