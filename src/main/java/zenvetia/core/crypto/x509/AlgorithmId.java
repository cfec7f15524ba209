/*
 * Turns an algorithm name or a dotted identifier into a DER AlgorithmIdentifier. Two RSA names and
 * one PSS name map to fixed identifiers, and any other string is taken as the identifier itself.
 * The parameters are an explicit PSS parameter sequence for RSASSA-PSS and NULL for every other
 * algorithm. The resolved identifier stays readable through getOid.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.Null;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * AlgorithmIdentifier, by dotted identifier or by the toolkit's algorithm name: "SHA2withRSA"
 * (sha256WithRSAEncryption) and "SHA2withRSASSAv2_1-PSS" (RSASSA-PSS, SHA-256, MGF1-SHA-256, salt 32).
 */
public class AlgorithmId extends Sequence {
    static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    static final String RSASSA_PSS = "1.2.840.113549.1.1.10";
    private final String oid;

    public AlgorithmId(String algorithm) {
        // Matching ignores case, so "sha256withrsa" also maps. An unknown name falls through and
        // is passed to Oid unchanged.
        if ("SHA2withRSA".equalsIgnoreCase(algorithm) || "SHA256withRSA".equalsIgnoreCase(algorithm)) {
            oid = "1.2.840.113549.1.1.11";
        } else if ("SHA2withRSASSAv2_1-PSS".equalsIgnoreCase(algorithm)) {
            oid = RSASSA_PSS;
        } else {
            oid = algorithm;
        }
        addComponent(new Oid(oid));
        // The choice is made on the resolved identifier, so passing the dotted RSASSA-PSS
        // identifier directly also gets the PSS parameters.
        if (RSASSA_PSS.equals(oid)) {
            addComponent(pssParams());
        } else {
            addComponent(new Null());
        }
    }

    public String getOid() {
        return oid;
    }

    private static Sequence sha256() {
        Sequence s = new Sequence();
        s.addComponent(new Oid(SHA256));
        s.addComponent(new Null());
        return s;
    }

    /**
     * Built as [0] hashAlgorithm SHA-256, [1] maskGenAlgorithm MGF1 over SHA-256, and [2]
     * saltLength 32. The trailerField is not written, which means its default of 1.
     */
    private static Sequence pssParams() {
        Sequence params = new Sequence();
        Explicit hash = new Explicit(TAG_CLASS_CONTEXT, 0);
        hash.addComponent(sha256());
        params.addComponent(hash);
        Sequence mgf = new Sequence();
        mgf.addComponent(new Oid("1.2.840.113549.1.1.8"));
        mgf.addComponent(sha256());
        Explicit mgfTag = new Explicit(TAG_CLASS_CONTEXT, 1);
        mgfTag.addComponent(mgf);
        params.addComponent(mgfTag);
        Explicit salt = new Explicit(TAG_CLASS_CONTEXT, 2);
        salt.addComponent(new Integer(32));
        params.addComponent(salt);
        return params;
    }
}
