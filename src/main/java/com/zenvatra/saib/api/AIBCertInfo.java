package com.zenvatra.saib.api;

/** A certificate found in an NPKI folder: where it is and whom it names. */
public class AIBCertInfo {
    public final String path;
    public final String subject;
    public final String issuer;
    public final String notAfter;

    public AIBCertInfo(String path, String subject, String issuer, String notAfter) {
        this.path = path;
        this.subject = subject;
        this.issuer = issuer;
        this.notAfter = notAfter;
    }
}
