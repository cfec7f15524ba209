/*
 * Declares the PKCS identifiers used elsewhere as shared constants: an RSA key algorithm, the
 * PBES2 and PBKDF2 schemes, three content types and three attribute types. CMSObjectIdentifiers
 * reuses data, signedData and envelopedData, so those names refer to these same objects.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.DERObjectIdentifier;

/** PKCS object identifiers the code names. */
public interface PKCSObjectIdentifiers {
    DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");
    DERObjectIdentifier id_PBES2 = new DERObjectIdentifier("1.2.840.113549.1.5.13");
    DERObjectIdentifier id_PBKDF2 = new DERObjectIdentifier("1.2.840.113549.1.5.12");
    DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");
    DERObjectIdentifier signedData = new DERObjectIdentifier("1.2.840.113549.1.7.2");
    DERObjectIdentifier envelopedData = new DERObjectIdentifier("1.2.840.113549.1.7.3");
    DERObjectIdentifier pkcs_9_at_contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");
    DERObjectIdentifier pkcs_9_at_messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");
    DERObjectIdentifier pkcs_9_at_signingTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");
}
