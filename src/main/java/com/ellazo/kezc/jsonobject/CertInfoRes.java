/*
 * Carries the fields of one certificate that getCertInfo reports, each stored as given through its
 * setter, on top of a KICAResult built with code 0 and a null message.
 */
package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * The fields of one certificate that getCertInfo reports.
 */
public class CertInfoRes extends KICAResult {
    private String subjectDN;
    private String issuerDN;
    private String startDate;
    private String endDate;
    private String serialNumber;
    private String certOid;
    /**
     * Stored exactly as passed in; nothing here masks the value.
     */
    private String maskedUserId;

    public CertInfoRes() {
        super(0, null);
    }

    public void setSubjectDN(String subjectDN) { this.subjectDN = subjectDN; }

    public void setIssuerDN(String issuerDN) { this.issuerDN = issuerDN; }

    public void setStartDate(String startDate) { this.startDate = startDate; }

    public void setEndDate(String endDate) { this.endDate = endDate; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public void setCertOid(String certOid) { this.certOid = certOid; }

    public void setMaskedUserId(String maskedUserId) { this.maskedUserId = maskedUserId; }
}
