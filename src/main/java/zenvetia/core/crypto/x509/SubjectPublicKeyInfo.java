package zenvetia.core.crypto.x509;

import org.bouncycastle.asn1.ASN1Primitive;

import zenvetia.core.crypto.asn1.Asn1Exception;

/**
 * X.509 SubjectPublicKeyInfo: the algorithm and the public key bits.
 */
public class SubjectPublicKeyInfo {

    private final byte[] encoded;
    private final byte[] keyBits;

    /** Parses a DER SubjectPublicKeyInfo. */
    public SubjectPublicKeyInfo(byte[] encoded) throws Asn1Exception {
        try {
            org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki =
                    org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
            this.encoded = spki.getEncoded("DER");
            this.keyBits = spki.getPublicKeyData().getOctets();
        } catch (Exception e) {
            throw new Asn1Exception("invalid SubjectPublicKeyInfo", e);
        }
    }

    /** The whole DER structure. */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    /** The key itself, the contents of the subjectPublicKey BIT STRING (for RSA, a PKCS#1 RSAPublicKey). */
    public byte[] getEncodedKey() {
        return keyBits.clone();
    }
}
