package com.ellazo.security.asn1;

/**
 * Anything that has a DER form.
 */
public interface DEREncodable {
    DERObject getDERObject();
}
