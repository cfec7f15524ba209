/*
 * Resolves the toolkit's signature names to JCA signatures of the named provider. Initialization,
 * update, sign and verify calls are forwarded unchanged, so the usual JCA order applies: initSign
 * or initVerify, then update, then sign or verify.
 */
package zenvetia.core.javax.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Signatures by the toolkit's names: "SHA2withRSA" (PKCS#1 v1.5, SHA-256) and
 * "SHA2withRSASSAv2_1-PSS" (PKCS#1 v2.1 PSS, SHA-256, MGF1-SHA-256, salt 32); others as the JCA names them.
 */
public class Signature {
    private final java.security.Signature sig;

    private Signature(java.security.Signature sig) {
        this.sig = sig;
    }

    public static Signature getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The PSS name maps to the JCA's generic "RSASSA-PSS", which needs its parameters set
        // before use: SHA-256, MGF1 with SHA-256, salt length 32 and trailer field 1.
        if ("SHA2withRSASSAv2_1-PSS".equalsIgnoreCase(algorithm)) {
            java.security.Signature s = java.security.Signature.getInstance("RSASSA-PSS", provider);
            try {
                s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            } catch (InvalidAlgorithmParameterException e) {
                // A provider that rejects these parameters is reported as having no such
                // algorithm, with the cause kept.
                throw new NoSuchAlgorithmException(e);
            }
            return new Signature(s);
        }
        // Only "SHA2withRSA", in any case, becomes "SHA256withRSA". Every other name, including
        // "SHA256withRSA" itself, is passed through as given.
        String name = "SHA2withRSA".equalsIgnoreCase(algorithm) ? "SHA256withRSA" : algorithm;
        return new Signature(java.security.Signature.getInstance(name, provider));
    }

    public void initSign(PrivateKey key) throws InvalidKeyException {
        sig.initSign(key);
    }

    public void initVerify(PublicKey key) throws InvalidKeyException {
        sig.initVerify(key);
    }

    public void update(byte[] data) throws SignatureException {
        sig.update(data);
    }

    public byte[] sign() throws SignatureException {
        return sig.sign();
    }

    public boolean verify(byte[] signature) throws SignatureException {
        return sig.verify(signature);
    }
}
