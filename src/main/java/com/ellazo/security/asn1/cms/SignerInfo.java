/*
 * Parses a signer-info sequence by moving an index over its elements. Signed and unsigned
 * attributes are optional and are recognised only by being tagged. Absent optional sets are stored
 * as null, and toASN1Object writes the fields back in the same order with implicit tags 0 and 1.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;

/**
 * SignerInfo ::= SEQUENCE { version, sid SignerIdentifier, digestAlgorithm, signedAttrs [0] IMPLICIT OPTIONAL,
 *   signatureAlgorithm, signature OCTET STRING, unsignedAttrs [1] IMPLICIT OPTIONAL }
 */
public class SignerInfo extends ASN1Encodable {
    private final DERInteger version;
    private final SignerIdentifier sid;
    private final AlgorithmIdentifier digAlgorithm;
    private final ASN1Set authenticatedAttributes;
    private final AlgorithmIdentifier digEncryptionAlgorithm;
    private final ASN1OctetString encryptedDigest;
    private final ASN1Set unauthenticatedAttributes;

    public SignerInfo(ASN1Sequence seq) {
        // i is the read position. Each field consumes one element with i++, so an optional slot
        // shifts every field after it.
        int i = 0;
        version = DERInteger.getInstance(seq.getObjectAt(i++));
        sid = SignerIdentifier.getInstance(seq.getObjectAt(i++));
        digAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(i++));
        // The fourth element is read ahead. If it is tagged, it is the signed attributes and the
        // next element is fetched for the signature algorithm; otherwise it already is that
        // algorithm.
        DEREncodable o = seq.getObjectAt(i++);
        if (o instanceof ASN1TaggedObject) {
            authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) o, false);
            o = seq.getObjectAt(i++);
        } else {
            authenticatedAttributes = null;
        }
        digEncryptionAlgorithm = AlgorithmIdentifier.getInstance(o);
        encryptedDigest = ASN1OctetString.getInstance(seq.getObjectAt(i++));
        // With seven elements including signed attributes, i is 6 after the signature, so element
        // 6 becomes the unsigned attributes. With six elements and signed attributes, i equals the
        // size and the field is null.
        unauthenticatedAttributes = i < seq.size()
                ? ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(i), false) : null;
    }

    public static SignerInfo getInstance(Object o) {
        if (o == null || o instanceof SignerInfo) return (SignerInfo) o;
        return new SignerInfo(ASN1Sequence.getInstance(o));
    }

    public DERInteger getVersion() { return version; }

    public SignerIdentifier getSID() { return sid; }

    public AlgorithmIdentifier getDigestAlgorithm() { return digAlgorithm; }

    public ASN1Set getAuthenticatedAttributes() { return authenticatedAttributes; }

    public AlgorithmIdentifier getDigestEncryptionAlgorithm() { return digEncryptionAlgorithm; }

    public ASN1OctetString getEncryptedDigest() { return encryptedDigest; }

    public ASN1Set getUnauthenticatedAttributes() { return unauthenticatedAttributes; }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(sid);
        v.add(digAlgorithm);
        if (authenticatedAttributes != null) v.add(new DERTaggedObject(false, 0, authenticatedAttributes));
        v.add(digEncryptionAlgorithm);
        v.add(encryptedDigest);
        if (unauthenticatedAttributes != null) v.add(new DERTaggedObject(false, 1, unauthenticatedAttributes));
        return new DERSequence(v);
    }
}
