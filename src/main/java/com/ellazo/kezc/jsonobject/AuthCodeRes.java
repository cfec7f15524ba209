package com.ellazo.kezc.jsonobject;

import com.ellazo.kezc.util.KICAResult;

/**
 * The relay's auth code for a certificate copy and how long it stays valid (seconds).
 */
public class AuthCodeRes extends KICAResult {
    private String authCode;
    private int validTime;

    public AuthCodeRes() {
        super(0, null);
    }

    public void setAuthCode(String authCode) { this.authCode = authCode; }

    public void setValidTime(int validTime) { this.validTime = validTime; }
}
