/*
 * Holds one certificate extension's criticality flag and its OCTET STRING value. The DERBoolean
 * constructor reduces the encoded flag to a plain boolean and reads an absent (null) flag as
 * false, matching the DEFAULT FALSE of the extension syntax.
 */
package com.ellazo.security.asn1.x509;

import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.DERBoolean;

/**
 * One certificate extension: criticality and the DER value in an OCTET STRING.
 */
public class X509Extension {
    private final boolean critical;
    private final ASN1OctetString value;

    public X509Extension(DERBoolean critical, ASN1OctetString value) {
        this(critical != null && critical.isTrue(), value);
    }

    public X509Extension(boolean critical, ASN1OctetString value) {
        this.critical = critical;
        this.value = value;
    }

    public boolean isCritical() {
        return critical;
    }

    public ASN1OctetString getValue() {
        return value;
    }
}
