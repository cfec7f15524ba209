package com.seltavel.cloud.request;

import com.seltavel.cloud.converter.BytesBase64Converter;
import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import lombok.Getter;

import java.util.Date;

/**
 * 인증서의 상세정보가 전달하는 인터페이스.
 * API에서 내려주는 응답결과에 포함된다.
 */
@Getter
public class CertificateDetail {

    /**
     * 인증서 ID
     */
    @JsonName("cert_id")
    private String id;

    /**
     * 인증서정보, base64로 변환된 바이트 배렬
     */
    @JsonName("cert")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] certificate;

    /**
     * 개인키,  base64로 변환된 바이트 배렬
     */
    @JsonName("key")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] key;

    /**
     * KM 인증서정보, base64로 변환된 바이트 배렬
     */
    @JsonName("kmcert")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] kmCertificate;

    /**
     * KM 개인키,  base64로 변환된 바이트 배렬
     */
    @JsonName("kmkey")
    @FieldConverter(BytesBase64Converter.class)
    private byte[] kmKey;

    /**
     * seed값,  base64로 변환된 바이트 배렬
     */
    @FieldConverter(BytesBase64Converter.class)
    private byte[] seed;

    /**
     * 최종 갱신일시
     */
    @JsonName("last_update_date")
    @FieldConverter(DateTimeConverter.class)
    private Date updatedAt;
}
