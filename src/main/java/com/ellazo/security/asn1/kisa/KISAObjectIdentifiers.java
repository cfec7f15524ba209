/*
 * Declares three object identifiers under one arc as shared constants, each created once when the
 * interface is initialised.
 */
package com.ellazo.security.asn1.kisa;

import com.ellazo.security.asn1.DERObjectIdentifier;

/** Korea Internet & Security Agency object identifiers (1.2.410.200004). */
public interface KISAObjectIdentifiers {
    DERObjectIdentifier id_seedCBC = new DERObjectIdentifier("1.2.410.200004.1.4");
    DERObjectIdentifier id_seedCBCWithSHA1 = new DERObjectIdentifier("1.2.410.200004.1.15");
    DERObjectIdentifier id_randomNum = new DERObjectIdentifier("1.2.410.200004.10.1.1.3");
}
