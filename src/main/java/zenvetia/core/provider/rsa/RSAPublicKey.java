/*
 * Holds an RSA modulus and public exponent and emits them as a PKCS#1 RSAPublicKey DER, storing
 * both values as given.
 */
package zenvetia.core.provider.rsa;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/**
 * An RSA public key of modulus and public exponent.
 */
public class RSAPublicKey {

    private final BigInteger modulus;
    private final BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    /** The PKCS#1 RSAPublicKey DER: SEQUENCE { modulus, publicExponent }. */
    public byte[] getRawEncoded() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The modulus must come first and the exponent second, as the structure requires.
        v.add(new ASN1Integer(modulus));
        v.add(new ASN1Integer(publicExponent));
        try {
            return new DERSequence(v).getEncoded("DER");
        } catch (IOException e) {
            // An encoding failure becomes an unchecked exception, so the method declares none.
            throw new IllegalStateException(e);
        }
    }
}
