/*
 * Holds a policy identifier and an optional qualifier sequence. They are read from elements 0 and
 * 1 and written back, with the qualifiers left out when null.
 */
package com.ellazo.security.asn1.x509;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;

/**
 * PolicyInformation ::= SEQUENCE { policyIdentifier CertPolicyId, policyQualifiers SEQUENCE OF ... OPTIONAL }
 */
public class PolicyInformation extends ASN1Encodable {
    private final DERObjectIdentifier policyIdentifier;
    private final ASN1Sequence policyQualifiers;

    public PolicyInformation(ASN1Sequence seq) {
        this.policyIdentifier = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        // Only the size decides whether qualifiers exist. Element 1 must convert to a sequence,
        // and elements past index 1 are ignored.
        this.policyQualifiers = seq.size() > 1 ? ASN1Sequence.getInstance(seq.getObjectAt(1)) : null;
    }

    public static PolicyInformation getInstance(Object obj) {
        // Null and existing instances are returned as they are; other input is converted to a
        // sequence first.
        if (obj == null || obj instanceof PolicyInformation) return (PolicyInformation) obj;
        return new PolicyInformation(ASN1Sequence.getInstance(obj));
    }

    public DERObjectIdentifier getPolicyIdentifier() {
        return policyIdentifier;
    }

    public ASN1Sequence getPolicyQualifiers() {
        return policyQualifiers;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(policyIdentifier);
        if (policyQualifiers != null) v.add(policyQualifiers);
        return new DERSequence(v);
    }
}
