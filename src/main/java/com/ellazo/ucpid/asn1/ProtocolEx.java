package com.ellazo.ucpid.asn1;

/** A UCPID message wrapped with version, nonce and CA identifiers. */
public interface ProtocolEx {
    int getVersion();

    byte[] getNonce();

    byte[] getCaKeyHash();

    String getCaRequestNumber();

    Protocol getProtocol();
}
