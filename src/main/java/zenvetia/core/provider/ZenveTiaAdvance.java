/*
 * Registers a JCA provider that maps four password-based cipher names to one AlgorithmParameters
 * implementation, and maps two digest names, with aliases, to BouncyCastle digest classes. The JCA
 * creates PBEParameters from its class name. It is filled either from a PBEParameterSpec or from
 * DER bytes, and then returns the same salt and count as a spec, as DER or as text. Its two fields
 * are its only state, and each engineInit replaces them.
 */
package zenvetia.core.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import zenvetia.core.javax.crypto.spec.PBEParameterSpec;

/**
 * The JCA provider "ZenveTia_advance": the parameters of the password-based ciphers of key files
 * (PBEParameter ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER }) and the digests they use
 * (BouncyCastle's).
 */
public final class ZenveTiaAdvance extends Provider {
    /**
     * Lookups such as AlgorithmParameters.getInstance(alg, NAME) must pass this name to reach this
     * provider.
     */
    public static final String NAME = "ZenveTia_advance";

    public ZenveTiaAdvance() {
        super(NAME, "1.0", "PBE parameters and digests of the toolkit");
        // All four cipher names share one parameter class because each uses the same
        // salt-and-count structure.
        for (String alg : new String[]{"PBEwithSHA1andSEED-CBC", "PBEwithSHA1andSEED-CBC2", "PBEwithMD5andDES-CBC", "PBEwithSHAandDESede-CBC"}) {
            // Only the class name is stored, and the JCA loads the class reflectively on each
            // getInstance. PBEParameters must therefore stay public with a public no-argument
            // constructor.
            put("AlgorithmParameters." + alg, PBEParameters.class.getName());
        }
        // These BouncyCastle digest classes are also resolved by name when requested, so
        // BouncyCastle must be on the classpath.
        put("MessageDigest.SHA1", "org.bouncycastle.jcajce.provider.digest.SHA1$Digest");
        // The alias entries let SHA-1 and SHA1, and likewise SHA256 and SHA-256, resolve to the
        // same digest.
        put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
        put("MessageDigest.SHA-256", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
        put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
    }

    /** DER PBEParameter to and from the toolkit's PBEParameterSpec. */
    public static final class PBEParameters extends AlgorithmParametersSpi {
        /**
         * Set by either engineInit; until then they are null and zero.
         */
        private byte[] salt;
        private int iterations;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
            if (!(spec instanceof PBEParameterSpec)) throw new InvalidParameterSpecException("PBEParameterSpec needed");
            // getSalt returns a copy, so later changes to the spec's array do not reach these
            // parameters.
            salt = ((PBEParameterSpec) spec).getSalt();
            iterations = ((PBEParameterSpec) spec).getIterationCount();
        }

        @Override
        protected void engineInit(byte[] params) throws IOException {
            try {
                // Any decoding failure below surfaces as a RuntimeException and is rewrapped.
                // Examples are input that is not a sequence, a missing second element, a salt that
                // is not an octet string, or a count that intValueExact cannot fit in an int.
                ASN1Sequence seq = ASN1Sequence.getInstance(params);
                salt = ASN1OctetString.getInstance(seq.getObjectAt(0)).getOctets();
                iterations = ASN1Integer.getInstance(seq.getObjectAt(1)).intValueExact();
            } catch (RuntimeException e) {
                // Rewrapping keeps the IOException that callers of
                // AlgorithmParameters.init(byte[]) expect.
                throw new IOException("bad PBE parameters", e);
            }
        }

        @Override
        protected void engineInit(byte[] params, String format) throws IOException {
            // The format name is ignored; only DER is read.
            engineInit(params);
        }

        @Override
        protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> type) throws InvalidParameterSpecException {
            // Accepts PBEParameterSpec itself or a supertype such as AlgorithmParameterSpec, and
            // refuses any other spec class.
            if (!type.isAssignableFrom(PBEParameterSpec.class)) throw new InvalidParameterSpecException("only PBEParameterSpec");
            return type.cast(new PBEParameterSpec(salt, iterations));
        }

        @Override
        protected byte[] engineGetEncoded() throws IOException {
            // Encodes the PBEParameter SEQUENCE. For example, an 8-byte salt and 1000 iterations
            // give 30 0E 04 08 <salt> 02 02 03 E8, which is 16 bytes in all.
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DEROctetString(salt));
            v.add(new ASN1Integer(BigInteger.valueOf(iterations)));
            return new DERSequence(v).getEncoded("DER");
        }

        @Override
        protected byte[] engineGetEncoded(String format) throws IOException {
            return engineGetEncoded();
        }

        @Override
        protected String engineToString() {
            // Reports only the iteration count and leaves the salt out.
            return "PBE parameters, " + iterations + " iterations";
        }
    }
}
