/*
 * Plain holder for one certificate found on disk: its directory path plus subject DN, expiry,
 * first policy OID and other display fields, all kept as strings.
 */
package com.ellazo.kezc.cert.util;

public class CertSet {
    /**
     * Every field starts as the empty string, so a getter returns "" rather than null for a field
     * that was never set, unless a setter was given null.
     */
    private String certPath = "";

    private String subjectDN = "";
    private String notAfter = "";
    private String policyOid = "";
    /**
     * CertinfoList fills only the path, subject DN, expiry and policy OID, so these four stay
     * empty unless other code sets them.
     */
    private String userName = "";
    private String maskedUserId = "";
    private String startDate = "";
    private String serialNumber = "";

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public void setPolicyOid(String policyOid) {
        this.policyOid = policyOid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setMaskedUserId(String maskedUserId) {
        this.maskedUserId = maskedUserId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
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
