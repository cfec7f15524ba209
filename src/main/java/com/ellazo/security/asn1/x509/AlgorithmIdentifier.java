/*
 * Holds an algorithm object identifier with optional parameters. It is built from an identifier, a
 * dotted string, or a one- or two-element sequence, and getInstance picks the constructor by the
 * input's type. Encoding leaves out null parameters, so a one-element sequence encodes back to one
 * element.
 */
package com.ellazo.security.asn1.x509;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier extends ASN1Encodable {
    private final DERObjectIdentifier objectId;
    private final DEREncodable parameters;

    public AlgorithmIdentifier(DERObjectIdentifier objectId) {
        this(objectId, null);
    }

    public AlgorithmIdentifier(String objectId) {
        this(new DERObjectIdentifier(objectId), null);
    }

    public AlgorithmIdentifier(DERObjectIdentifier objectId, DEREncodable parameters) {
        this.objectId = objectId;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier(ASN1Sequence seq) {
        // Sequences of size 0 or more than 2 are rejected. Size 1 gives null parameters, and size
        // 2 keeps element 1 as given.
        if (seq.size() < 1 || seq.size() > 2) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        this.objectId = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        this.parameters = seq.size() == 2 ? seq.getObjectAt(1) : null;
    }

    /**
     * The checks run in order: null or an existing instance is returned as is, a bare identifier
     * or string is wrapped with no parameters, and anything else is parsed as a sequence.
     */
    public static AlgorithmIdentifier getInstance(Object obj) {
        if (obj == null || obj instanceof AlgorithmIdentifier) return (AlgorithmIdentifier) obj;
        if (obj instanceof DERObjectIdentifier) return new AlgorithmIdentifier((DERObjectIdentifier) obj);
        if (obj instanceof String) return new AlgorithmIdentifier((String) obj);
        return new AlgorithmIdentifier(ASN1Sequence.getInstance(obj));
    }

    public static AlgorithmIdentifier getInstance(ASN1TaggedObject obj, boolean explicit) {
        // Unwraps the tagged object as a sequence, explicitly or implicitly as the flag says, then
        // goes through the general getInstance.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public DERObjectIdentifier getObjectId() {
        return objectId;
    }

    public DEREncodable getParameters() {
        return parameters;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(objectId);
        if (parameters != null) v.add(parameters);
        return new DERSequence(v);
    }
}
