package zenvetia.core.provider.rsa;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.Sequence;

/** An RSA public key; its raw form is the PKCS#1 RSAPublicKey ::= SEQUENCE { modulus, publicExponent }. */
public class RSAPublicKey {
    private final BigInteger modulus;
    private final BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public byte[] getRawEncoded() {
        Sequence seq = new Sequence();
        seq.addComponent(new Integer(modulus));
        seq.addComponent(new Integer(publicExponent));
        return seq.encode();
    }
}
