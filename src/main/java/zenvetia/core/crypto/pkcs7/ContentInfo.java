/*
 * Builds a DER ContentInfo from a content type identifier and its content. Both values are kept as
 * given, so callers can read them back after they have been added as components.
 */
package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;

/** ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY } */
public class ContentInfo extends Sequence {
    private final String contentType;
    private final Asn1 content;

    public ContentInfo(String contentType, Asn1 content) {
        this.contentType = contentType;
        this.content = content;
        addComponent(new Oid(contentType));
        // The content goes inside an explicit context tag 0. Its own tag therefore stays intact
        // inside the wrapper.
        Explicit tagged = new Explicit(TAG_CLASS_CONTEXT, 0);
        tagged.addComponent(content);
        addComponent(tagged);
    }

    public String getContentType() {
        return contentType;
    }

    public Asn1 getContent() {
        return content;
    }
}
