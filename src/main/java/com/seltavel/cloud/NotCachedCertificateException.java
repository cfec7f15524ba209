package com.seltavel.cloud;

/** The certificate was not downloaded in this session. */
public class NotCachedCertificateException extends Exception {
    public NotCachedCertificateException() {
        super();
    }
}
