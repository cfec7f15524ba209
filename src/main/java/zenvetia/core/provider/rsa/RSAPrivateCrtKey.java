/*
 * Adapts a BouncyCastle PKCS#1 RSAPrivateKey structure to the JCA RSAPrivateCrtKey interface. The
 * DER is parsed once in the constructor. Each getter reads a value from that parsed structure, and
 * getEncoded builds a fresh PKCS#8 PrivateKeyInfo around it on every call.
 */
package zenvetia.core.provider.rsa;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** An RSA private key with its CRT values, read from its PKCS#1 DER; encoded as PKCS#8. */
public class RSAPrivateCrtKey implements java.security.interfaces.RSAPrivateCrtKey {
    private final RSAPrivateKey key;

    public RSAPrivateCrtKey(byte[] pkcs1) throws IOException {
        this.key = RSAPrivateKey.getInstance(pkcs1);
    }

    public String getAlgorithm() { return "RSA"; }

    public String getFormat() { return "PKCS#8"; }

    public byte[] getEncoded() {
        try {
            // PKCS#8 wrapping: the rsaEncryption algorithm identifier with a NULL parameter,
            // around the PKCS#1 key as the private key.
            return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), key)
                    .getEncoded("DER");
        } catch (IOException e) {
            // An encoding failure yields null rather than an exception, so callers must check for
            // it.
            return null;
        }
    }

    public BigInteger getModulus() { return key.getModulus(); }

    public BigInteger getPrivateExponent() { return key.getPrivateExponent(); }

    public BigInteger getPublicExponent() { return key.getPublicExponent(); }

    /**
     * PKCS#1 names P, Q and their CRT exponents prime1, prime2, exponent1 and exponent2; these
     * getters map to them one to one.
     */
    public BigInteger getPrimeP() { return key.getPrime1(); }

    public BigInteger getPrimeQ() { return key.getPrime2(); }

    public BigInteger getPrimeExponentP() { return key.getExponent1(); }

    public BigInteger getPrimeExponentQ() { return key.getExponent2(); }

    public BigInteger getCrtCoefficient() { return key.getCoefficient(); }
}
