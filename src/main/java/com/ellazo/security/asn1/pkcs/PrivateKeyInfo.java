/*
 * Holds a private key as an algorithm identifier, the key's own ASN.1 object and optional
 * attributes. Parsing decodes the key from the octet string at element 2, and encoding wraps the
 * key object back into an octet string. The attributes are the only mutable field, set through the
 * constructor or setAttributes. They are written with implicit tag 0 only when not null.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Object;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;

/**
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 *   privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL }
 */
public class PrivateKeyInfo extends ASN1Encodable {
    private final AlgorithmIdentifier algId;
    private final DERObject privKey;
    private ASN1Set attributes;

    public PrivateKeyInfo(AlgorithmIdentifier algId, DERObject privateKey) {
        // Delegates with null attributes, so no [0] element is encoded.
        this(algId, privateKey, null);
    }

    public PrivateKeyInfo(AlgorithmIdentifier algId, DERObject privateKey, ASN1Set attributes) {
        this.algId = algId;
        this.privKey = privateKey;
        this.attributes = attributes;
    }

    public PrivateKeyInfo(ASN1Sequence seq) {
        // Element 0, the version, is not read. Encoding always writes version 0 whatever the input
        // held.
        this.algId = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
        try {
            // The octet contents are parsed with ASN1Object.fromByteArray. An IOException from
            // malformed bytes is rethrown as IllegalArgumentException, keeping the cause.
            this.privKey = ASN1Object.fromByteArray(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
        } catch (IOException e) {
            throw new IllegalArgumentException("Error recoverying private key from sequence", e);
        }
        if (seq.size() > 3) {
            // A fourth element is cast to a tagged object and read as an implicitly tagged set.
            this.attributes = ASN1Set.getInstance((ASN1TaggedObject) seq.getObjectAt(3), false);
        }
    }

    public static PrivateKeyInfo getInstance(Object obj) {
        if (obj == null || obj instanceof PrivateKeyInfo) return (PrivateKeyInfo) obj;
        return new PrivateKeyInfo(ASN1Sequence.getInstance(obj));
    }

    public AlgorithmIdentifier getAlgorithmId() {
        return algId;
    }

    public DERObject getPrivateKey() {
        return privKey;
    }

    public ASN1Set getAttributes() {
        return attributes;
    }

    public void setAttributes(ASN1Set attributes) {
        this.attributes = attributes;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(0));
        v.add(algId);
        v.add(new DEROctetString(privKey));
        if (attributes != null) v.add(new DERTaggedObject(false, 0, attributes));
        return new DERSequence(v);
    }
}
