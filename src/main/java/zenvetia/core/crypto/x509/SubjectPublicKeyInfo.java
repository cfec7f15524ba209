package zenvetia.core.crypto.x509;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.BitString;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 */
public class SubjectPublicKeyInfo {
    private final String algorithm;
    private final byte[] encodedKey;

    public SubjectPublicKeyInfo(byte[] encoded) throws Asn1Exception {
        if (encoded == null) throw new Asn1Exception("no public key data");
        Asn1 decoded = Asn1.decode(encoded);
        if (!(decoded instanceof Sequence)) throw new Asn1Exception("SubjectPublicKeyInfo is not a SEQUENCE");
        Vector v = ((Sequence) decoded).getComponents();
        if (v.size() != 2 || !(v.elementAt(0) instanceof Sequence) || !(v.elementAt(1) instanceof BitString)) {
            throw new Asn1Exception("bad SubjectPublicKeyInfo");
        }
        algorithm = ((Oid) ((Sequence) v.elementAt(0)).getComponents().elementAt(0)).getOid();
        encodedKey = ((BitString) v.elementAt(1)).getBytes();
    }

    /** The algorithm identifier, e.g. 1.2.840.113549.1.1.1 for RSA. */
    public String getAlgorithm() {
        return algorithm;
    }

    /** The subjectPublicKey bits: for RSA the PKCS#1 RSAPublicKey. */
    public byte[] getEncodedKey() {
        return encodedKey;
    }
}
