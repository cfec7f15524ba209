package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * Result of a relay import or export: the certificate folder and the derived key password.
 */
public class CertRelayRes extends KICAResult {
    private String certPath;
    private String authPassword;

    public CertRelayRes() {
        super(0, null);
    }

    public void setCertPath(String certPath) { this.certPath = certPath; }

    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
}
