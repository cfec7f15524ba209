package com.sg.welleza.api.cmp;

/** Told the result of a CMP command: a Map of "signCert", "kmCert" (SGCertificate) and "caPubs" (byte[]). */
public interface CMPEventListener {
    void onSuccess(Object result) throws CMPException;
}
