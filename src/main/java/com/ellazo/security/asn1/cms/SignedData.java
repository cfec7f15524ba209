/*
 * Parses and re-encodes a signed-data sequence: three fixed fields, then any run of implicitly
 * tagged certificate or CRL sets, then the signer infos. getInstance also accepts the whole
 * two-element wrapper of content type and [0] body, and unwraps it first. Certificates and CRLs
 * stay null when absent and are then left out of the encoding.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1Set;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;

/**
 * SignedData ::= SEQUENCE { version, digestAlgorithms SET, encapContentInfo ContentInfo,
 *   certificates [0] IMPLICIT SET OPTIONAL, crls [1] IMPLICIT SET OPTIONAL, signerInfos SET }
 */
public class SignedData extends ASN1Encodable {
    private final DERInteger version;
    private final ASN1Set digestAlgorithms;
    private final ContentInfo contentInfo;
    private ASN1Set certificates;
    private ASN1Set crls;
    private final ASN1Set signerInfos;

    public SignedData(ASN1Sequence seq) {
        version = DERInteger.getInstance(seq.getObjectAt(0));
        digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(1));
        contentInfo = ContentInfo.getInstance(seq.getObjectAt(2));
        // Tagged elements start at index 3. The loop moves i past each one, so i ends on the
        // signer-info set.
        int i = 3;
        while (seq.getObjectAt(i) instanceof ASN1TaggedObject) {
            ASN1TaggedObject t = (ASN1TaggedObject) seq.getObjectAt(i++);
            // Tag 0 means certificates, and any other tag number is stored as CRLs. If two
            // elements of the same kind appear, only the last is kept.
            if (t.getTagNo() == 0) {
                certificates = ASN1Set.getInstance(t, false);
            } else {
                crls = ASN1Set.getInstance(t, false);
            }
        }
        signerInfos = ASN1Set.getInstance(seq.getObjectAt(i));
    }

    public static SignedData getInstance(Object o) {
        if (o == null || o instanceof SignedData) return (SignedData) o;
        ASN1Sequence seq = ASN1Sequence.getInstance(o);
        // a whole ContentInfo (contentType, [0] SignedData) is unwrapped
        if (seq.size() == 2 && seq.getObjectAt(1) instanceof ASN1TaggedObject) {
            seq = ASN1Sequence.getInstance(((ASN1TaggedObject) seq.getObjectAt(1)).getObject());
        }
        return new SignedData(seq);
    }

    public DERInteger getVersion() { return version; }

    public ASN1Set getDigestAlgorithms() { return digestAlgorithms; }

    public ContentInfo getEncapContentInfo() { return contentInfo; }

    public ASN1Set getCertificates() { return certificates; }

    public ASN1Set getCRLs() { return crls; }

    public ASN1Set getSignerInfos() { return signerInfos; }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        // Both sets are written with implicit tags 0 and 1, matching the false passed to
        // ASN1Set.getInstance when parsing.
        if (certificates != null) v.add(new DERTaggedObject(false, 0, certificates));
        if (crls != null) v.add(new DERTaggedObject(false, 1, crls));
        v.add(signerInfos);
        return new DERSequence(v);
    }
}
