/*
 * Pairs an encryption algorithm identifier with the encrypted key bytes. It is built either from
 * raw bytes, which are wrapped in an octet string, or from a parsed two-element sequence.
 * getEncryptedData unwraps the octets again, and the encoding is the algorithm followed by the
 * octet string.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;

/** EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData OCTET STRING } */
public class EncryptedPrivateKeyInfo extends ASN1Encodable {
    private final AlgorithmIdentifier algId;
    private final ASN1OctetString data;

    public EncryptedPrivateKeyInfo(AlgorithmIdentifier algId, byte[] encoding) {
        this.algId = algId;
        // The bytes are stored as given; this class does no encryption itself.
        this.data = new DEROctetString(encoding);
    }

    public EncryptedPrivateKeyInfo(ASN1Sequence seq) {
        this.algId = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
        // Element 1 may be any form that ASN1OctetString.getInstance accepts. Only elements 0 and
        // 1 are read.
        this.data = ASN1OctetString.getInstance(seq.getObjectAt(1));
    }

    public static EncryptedPrivateKeyInfo getInstance(Object obj) {
        if (obj == null || obj instanceof EncryptedPrivateKeyInfo) return (EncryptedPrivateKeyInfo) obj;
        return new EncryptedPrivateKeyInfo(ASN1Sequence.getInstance(obj));
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        return algId;
    }

    public byte[] getEncryptedData() {
        return data.getOctets();
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(algId);
        v.add(data);
        return new DERSequence(v);
    }
}
