package com.ellazo.kezc.cert.util;

/**
 * Holds one certificate's fields. Every field starts as "", so a getter returns null only after a
 * setter was given null.
 */
public class CertSet {
    /**
     * As CertinfoList fills it, this is a directory path ending with a separator, not a file path.
     */
    private String certPath = "";

    private String subjectDN = "";
    private String notAfter = "";
    private String policyOid = "";
    private String userName = "";
    private String maskedUserId = "";
    private String startDate = "";
    private String serialNumber = "";

    public void setCertPath(String paramString) {
        this.certPath = paramString;
    }

    public void setSubjectDN(String paramString) {
        this.subjectDN = paramString;
    }

    public void setNotAfter(String paramString) {
        this.notAfter = paramString;
    }

    public void setPolicyOid(String paramString) {
        this.policyOid = paramString;
    }

    public void setUserName(String paramString) {
        this.userName = paramString;
    }

    public void setMaskedUserId(String paramString) {
        this.maskedUserId = paramString;
    }

    public void setStartDate(String paramString) {
        this.startDate = paramString;
    }

    public void setSerialNumber(String paramString) {
        this.serialNumber = paramString;
    }

    public String getCertPath() {
        return this.certPath;
    }

    public String getSubjectDN() {
        return this.subjectDN;
    }

    public String getNotAfter() {
        return this.notAfter;
    }

    public String getPolicyOid() {
        return this.policyOid;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getMaskedUserId() {
        return this.maskedUserId;
    }

    public String getUserName() {
        return this.userName;
    }
}
