/*
 * Holds two algorithm identifiers, the key-derivation function and the encryption scheme. They are
 * read from sequence elements 0 and 1 and written back in that order.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;

/** PBES2-params ::= SEQUENCE { keyDerivationFunc AlgorithmIdentifier, encryptionScheme AlgorithmIdentifier } */
public class PBES2Parameters extends ASN1Encodable {
    private final AlgorithmIdentifier func;
    private final AlgorithmIdentifier scheme;

    /**
     * Each element goes through AlgorithmIdentifier.getInstance, so a bare object identifier is
     * accepted in place of a sequence. There is no getInstance here, so callers must pass an
     * ASN1Sequence directly.
     */
    public PBES2Parameters(ASN1Sequence seq) {
        this.func = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
        this.scheme = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
    }

    public AlgorithmIdentifier getKeyDerivationFunc() {
        return func;
    }

    public AlgorithmIdentifier getEncryptionScheme() {
        return scheme;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(func);
        v.add(scheme);
        return new DERSequence(v);
    }
}
