package com.ellazo.ucpid.asn1;

/** A UCPID request or response message. */
public interface Protocol {
    String getType();

    byte[] getEncodedData();

    /** The CP code of a request; null for a response. */
    String getCpCode();
}
