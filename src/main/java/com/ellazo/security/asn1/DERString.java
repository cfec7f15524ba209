package com.ellazo.security.asn1;

/** A value with a text form. */
public interface DERString {
    String getString();
}
