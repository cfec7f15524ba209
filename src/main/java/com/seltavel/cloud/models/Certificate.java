package com.seltavel.cloud.models;

import android.util.Base64;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

/**
 * 인증서
 *
 * @see CertificateInfo
 */
@Getter
@SuperBuilder
public class Certificate extends CertificateInfo {

    /**
     * Required: the builder throws NullPointerException when certificate or key is null.
     */
    @NonNull
    @FieldConverter(value = BytesBase64Converter.class)
    @JsonName(value = "cert")
    private final byte[] certificate;

    @NonNull
    @FieldConverter(value = BytesBase64Converter.class)
    @JsonName(value = "key")
    private final byte[] key;

    /**
     * This is the optional km pair. from(String, ...) sets both of these or neither.
     */
    @FieldConverter(value = BytesBase64Converter.class)
    @JsonName(value = "kmcert")
    private final byte[] kmCertificate;

    @FieldConverter(value = BytesBase64Converter.class)
    @JsonName(value = "kmkey")
    private final byte[] kmKey;

    /**
     * signedUcpid and seed are never set by from(), so they stay null there.
     */
    @FieldConverter(value = BytesBase64Converter.class)
    @JsonName(value = "signed_ucpid")
    private final byte[] signedUcpid;

    @FieldConverter(value = BytesBase64Converter.class)
    private final byte[] seed;

    /**
     * 인증서 정보로부터 {@link Certificate} 객체를 만든다.
     *
     * @param certificate    Base64로 인코딩된 인증서
     * @param key            Base64로 인코딩된 인증서의 비밀키
     * @param kmCertificate  Base64로 인코딩된 키보안 인증서
     * @param kmKey          Base64로 인코딩된 키보안 인증서 비밀키
     * @return {@link Certificate} 객체
     * @throws Exception 사용가능한 인증서 형식이 아닌 경우
     */
    public static Certificate from(String certificate, String key, String kmCertificate, String kmKey) throws Exception {

        // Both km arrays stay null unless both strings are given, so a lone kmCertificate or kmKey
        // is dropped.
        byte[] kmCertificateBytes = null;
        byte[] kmKeyBytes = null;

        byte[] certificateBytes = Base64.decode(certificate, Base64.DEFAULT);
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        if (kmCertificate != null && kmKey != null) {
            kmCertificateBytes = Base64.decode(kmCertificate, Base64.DEFAULT);
            kmKeyBytes = Base64.decode(kmKey, Base64.DEFAULT);
        }
        return from(certificateBytes, keyBytes, kmCertificateBytes, kmKeyBytes);
    }

    /**
     * 인증서 정보로부터 {@link Certificate} 객체를 만든다.
     *
     * @param certificate    인증서
     * @param key            인증서의 비밀키
     * @param kmCertificate  키보안 인증서
     * @param kmKey          키보안 인증서 비밀키
     * @return {@link Certificate} 객체
     * @throws Exception 사용가능한 인증서 형식이 아닌 경우
     */
    public static Certificate from(byte[] certificate, byte[] key, byte[] kmCertificate, byte[] kmKey) throws Exception {
        // Parsing throws for unusable input. Only the descriptive fields are copied; id, version
        // and updatedAt stay unset.
        CertificateInfo certificateInfo = CertificateInfo.from(certificate);


        // A certificate built here always starts unlocked with zero PIN failures.
        return Certificate.builder()
                .subject(certificateInfo.getSubject())
                .issuer(certificateInfo.getIssuer())
                .objectId(certificateInfo.getObjectId())
                .serial(certificateInfo.getSerial())
                .notBefore(certificateInfo.getNotBefore())
                .notAfter(certificateInfo.getNotAfter())
                .locked(false)
                .pinFailedCount(0)
                .certificate(certificate)
                .key(key)
                .kmCertificate(kmCertificate)
                .kmKey(kmKey)
                .build();
    }

}
