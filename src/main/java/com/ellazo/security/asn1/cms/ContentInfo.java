/*
 * Holds a content type identifier and optional content, parsed from or encoded to a sequence. When
 * the sequence has a second element, it is a [0] tag wrapping the content.
 */
package com.ellazo.security.asn1.cms;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.ASN1TaggedObject;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;

/** ContentInfo ::= SEQUENCE { contentType ContentType, content [0] EXPLICIT ANY OPTIONAL } */
public class ContentInfo extends ASN1Encodable {
    private final DERObjectIdentifier contentType;
    private final DEREncodable content;

    public ContentInfo(DERObjectIdentifier contentType, DEREncodable content) {
        this.contentType = contentType;
        this.content = content;
    }

    public ContentInfo(ASN1Sequence seq) {
        this.contentType = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
        // Only the size is checked. A second element is taken to be a tagged object and unwrapped.
        // With a single element, content stays null.
        this.content = seq.size() > 1 ? ((ASN1TaggedObject) seq.getObjectAt(1)).getObject() : null;
    }

    public static ContentInfo getInstance(Object obj) {
        // Null and existing instances pass through unchanged; anything else is read as a sequence.
        if (obj == null || obj instanceof ContentInfo) return (ContentInfo) obj;
        return new ContentInfo(ASN1Sequence.getInstance(obj));
    }

    public DERObjectIdentifier getContentType() {
        return contentType;
    }

    public DEREncodable getContent() {
        return content;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        // Null content is left out rather than written, so parsing the result gives back a
        // one-element sequence and null content.
        if (content != null) v.add(new DERTaggedObject(0, content));
        return new DERSequence(v);
    }
}
