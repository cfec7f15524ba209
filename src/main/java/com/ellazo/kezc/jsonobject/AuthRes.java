package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * Result of an unlock or registration: the auth type, the certificate folder, the derived key password
 * and the raw public key.
 */
public class AuthRes extends KICAResult {
    private String authType;
    private String certPath;
    private String authPassword;
    private String publicKey;

    public AuthRes() {
        super(0, null);
    }

    public void setAuthType(String authType) { this.authType = authType; }

    public void setCertPath(String certPath) { this.certPath = certPath; }

    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }

    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
}
