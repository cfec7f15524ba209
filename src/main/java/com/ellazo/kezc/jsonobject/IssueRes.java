/*
 * Carries the outcome of a certificate issue: serial, end date, auth type, folder and derived key
 * password. Each is stored as given through its setter, on a KICAResult built with code 0 and a
 * null message.
 */
package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * Result of a certificate issue: serial, end date, folder and the derived key password.
 */
public class IssueRes extends KICAResult {
    private String certSerialNo;
    private String certEndDttm;
    private String authPassword;
    private String authType;
    private String certPath;

    public IssueRes() {
        super(0, null);
    }

    public void setCertSerialNo(String certSerialNo) { this.certSerialNo = certSerialNo; }

    public void setCertEndDttm(String certEndDttm) { this.certEndDttm = certEndDttm; }

    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }

    public void setAuthType(String authType) { this.authType = authType; }

    public void setCertPath(String certPath) { this.certPath = certPath; }
}
