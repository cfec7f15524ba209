package zenvetia.core.jarsigner;

import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.pkcs7.Attribute;

/** The messageDigest signed attribute (PKCS#9): the digest of the signed content. */
public class MessageDigest extends Attribute {
    public MessageDigest(byte[] digest) {
        super("1.2.840.113549.1.9.4", new OctetString(digest));
    }
}
