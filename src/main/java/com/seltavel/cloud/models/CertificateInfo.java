/*
 * Describes a certificate's identity, validity period and server-side state, with JSON keys and
 * value conversions declared per field. The static from methods parse raw certificate bytes into
 * subject, issuer, serial, object id and validity dates, starting each instance unlocked with zero
 * PIN failures. findAttributeValues pulls values out of a comma-separated name, and
 * getOrganizationUnits and isExpiredTime build on it to read the subject's OU and O values; the
 * expiry checks compare stored dates against the current time.
 */
package com.seltavel.cloud.models;

import com.seltavel.cloud.converter.BooleanYnConverter;
import com.seltavel.cloud.converter.CompactDateConverter;
import com.seltavel.cloud.converter.DateTimeConverter;
import com.seltavel.cloud.converter.FieldConverter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.NameAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * 인증서 정보
 */
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class CertificateInfo {
    /**
     * 인증서의 주제 (해석된, 자신의 정보)
     */
    @NonNull
    @JsonName(value = "subject_dn")
    @FieldConverter(value = NameAdapter.class)
    private String subject;
    /**
     * 인증서의 발급자 (해석된, 발급한 기관의 정보)
     */
    @NonNull
    @JsonName(value = "issue_dn")
    @FieldConverter(value = NameAdapter.class)
    private String issuer;
    /**
     * 인증서의 시리얼
     */
    private String serial;
    /**
     * 인증서의 종류
     */
    @NonNull
    @JsonName(value = "oid")
    @FieldConverter(value = NameAdapter.class)
    private String objectId;
    /**
     * 인증서의 유효시작일
     */
    @NonNull
    @JsonName(value = "cert_start_date")
    @FieldConverter(value = DateTimeConverter.class)
    private Date notBefore;
    /**
     * 인증서의 유효종료일
     */
    @NonNull
    @JsonName(value = "cert_end_date")
    @FieldConverter(value = DateTimeConverter.class)
    private Date notAfter;

    @JsonName(value = "cert_id")
    private String id;

    @JsonName(value = "ver")
    private String version;

    @JsonName(value = "last_update_date")
    @FieldConverter(value = DateTimeConverter.class)
    private Date updatedAt;

    @JsonName(value = "is_lock")
    @FieldConverter(value = BooleanYnConverter.class)
    private boolean locked;

    /**
     * 인증서의 비밀번호 오류 횟수
     */
    @JsonName(value = "error_count")
    private int pinFailedCount;
    /**
     * 인증서의 다운로드 일자
     */
    @Setter
    @JsonName(value = "download_date")
    @FieldConverter(value = DateTimeConverter.class)
    private Date downloadDate;
    /**
     * 인증서가 만료된 경우 만료된 일시
     */
    @JsonName(value = "expire_date")
    @FieldConverter(value = CompactDateConverter.class)
    private String expireDate;
    /**
     * 인증서를 사용할 권한을 위임 받았나?
     */
    @JsonName(value = "is_acceptance")
    private boolean acceptance;

    @JsonName(value = "status")
    private int status;

    @JsonName(value = "acc_expire_date")
    private String accExpireDate;

    private boolean cloudOnly;

    /**
     * 인증서 정보로부터 {@link CertificateInfo} 객체를 만든다.
     *
     * @param certificate 인증서
     * @return {@link CertificateInfo} 객체
     * @throws Exception 사용가능한 인증서 형식이 아닌 경우
     */
    public static CertificateInfo from(byte[] certificate) throws Exception {
        // Delegates with a null id, so the resulting object has no cert_id.
        return from(certificate, null);
    }

    /**
     * 인증서 정보로부터 {@link CertificateInfo} 객체를 만든다.
     *
     * @param certificate 인증서
     * @return {@link CertificateInfo} 객체
     * @throws Exception 사용가능한 인증서 형식이 아닌 경우
     */
    public static CertificateInfo from(byte[] certificate, String id) throws Exception {
        com.seltavel.cloud.core.Certificate cloudCertificate = new com.seltavel.cloud.core.Certificate(certificate);
        // The parser's validity dates arrive as text; SimpleDateFormat reads them in the device's
        // default time zone, and text not matching this pattern throws ParseException out of from.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date notBefore = dateFormat.parse(cloudCertificate.getNotBefore());
        Date notAfter = dateFormat.parse(cloudCertificate.getNotAfter());
        return CertificateInfo.builder()
                .id(id)
                .subject(cloudCertificate.getSubjectDn())
                .issuer(cloudCertificate.getIssuerDn())
                .serial(cloudCertificate.getSerialNumberHex())
                .objectId(cloudCertificate.getOID())
                .notBefore(notBefore)
                .notAfter(notAfter)
                .locked(false)
                .pinFailedCount(0)
                .build();
    }

    /**
     * Splits a distinguished name on commas and returns the text after '=' of every component
     * whose key matches type case-insensitively; for example "cn=a,ou=personal,o=X" with type "ou"
     * yields ["personal"]. Only the part between the first and second '=' is kept, and a component
     * with nothing after '=' is skipped.
     */
    public final Vector<String> findAttributeValues(String name, String type) {
        Vector<String> attributeValues = new Vector<>();
        String[] components = name.split("\\,");
        for (int i = 0; components != null && i < components.length; i++) {
            // Appending '=' keeps a short type like "o" from matching longer keys such as "ou".
            if (components[i].toUpperCase().startsWith(type.toUpperCase() + "=")) {
                String[] attributes = components[i].split("\\=");
                if (attributes.length > 1)
                    attributeValues.add(attributes[1]);
            }
        }

        return attributeValues;
    }

    /**
     * Returns the subject's OU values as an array, or null when the subject is null or has no OU
     * component, so callers must null-check.
     */
    public final String[] getOrganizationUnits() {
        Vector values = null;
        if (subject != null) {
            values = findAttributeValues(subject, "ou");
            if (values.size() > 0) {
                return (String[]) values.toArray(new String[values.size()]);
            }
        }
        return null;
    }

    /**
     * Returns -1 once notAfter has passed, 0 when it falls within the warning window, and 1 when
     * more time remains than the window. The window is 30 days, except for subjects whose first O
     * value is "DalroNia", where it is 30 days for a matching OID and OU pair and 60 days
     * otherwise.
     */
    public int isExpiredTime() {

        final Calendar expireTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expireTime.setTime(notAfter);

        final Calendar nowTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        long diff = expireTime.getTimeInMillis() - nowTime.getTimeInMillis();

        if (diff < 0) {
            return -1;
        }

        Vector objects = null;
        final String organization = subject != null ? ((objects = findAttributeValues(subject, "o")).size() > 0 ? (String) objects.elementAt(0) : null) : null;

        // 86400000 ms is one day, so this is the default 30-day window.
        long expireDiffTime = 86400000L * 30;

        if ("DalroNia".equals(organization)) {

            // 개인용/기업용 OU가 확인되면 30일, 그 외에는 60일 기준
            expireDiffTime = 0;
            // The window becomes 30 days only if an OU contains "personal" with the first OID, or
            // "corporation4EC" with the second; the loop stops at the first match.
            if(getOrganizationUnits() != null){
                for (final String organizationUnit : getOrganizationUnits()) {

                    if("1.2.410.200004.5.1.1.5".equals(objectId) && organizationUnit.contains("personal")){
                        expireDiffTime = 86400000L * 30;
                        break;
                    }
                    else if("1.2.410.200004.5.1.1.7".equals(objectId) && organizationUnit.contains("corporation4EC")){
                        expireDiffTime = 86400000L * 30;
                        break;
                    }
                }
            }

            // A zero window means no OU matched, so 60 days applies; with 45 days left and no
            // match, diff is below 60 days and 0 is returned.
            expireDiffTime = expireDiffTime != 0 ? expireDiffTime : 86400000L * 60;
        }

        if (diff > expireDiffTime) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reads accExpireDate with year at characters 0-3, month at 5-6 and day at 8-9, and reports
     * expiry once 23:59:59 UTC of that day is no longer after now; the string needs at least ten
     * characters with digits there, or parsing throws.
     */
    public boolean isAccExpired() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.set(Integer.parseInt(accExpireDate.substring(0, 4)), Integer.parseInt(accExpireDate.substring(5, 7)) - 1, Integer.parseInt(accExpireDate.substring(8, 10)), 23, 59, 59);
        return !c.after(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    public void setNotAfter(@NonNull Date notAfter) {
        this.notAfter = notAfter;
    }

    public void setNotBefore(@NonNull Date notBefore) {
        this.notBefore = notBefore;
    }

    /**
     * This hand-written method takes the place of the Lombok getter for cloudOnly, so the field is
     * not read; the answer comes from the validity dates instead.
     */
    public boolean isCloudOnly() {
        Calendar notAfter = Calendar.getInstance(TimeZone.getDefault());
        notAfter.setTime(this.notAfter);

        Calendar notBefore = Calendar.getInstance(TimeZone.getDefault());
        notBefore.setTime(this.notBefore);


        // 86400000000 ms is 1000 days, so only certificates valid for more than 1000 days count as
        // cloud-only.
        return notAfter.getTimeInMillis() - notBefore.getTimeInMillis() > 86400000000L;

    }
}
