/*
 * A one-value signed attribute whose single value is the given content type, encoded as an OID.
 */
package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Oid;

/** The contentType signed attribute (PKCS#9). */
public class ContentType extends Attribute {
    public ContentType(String contentType) {
        super("1.2.840.113549.1.9.3", new Oid(contentType));
    }
}
