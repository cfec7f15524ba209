/*
 * Holds key-derivation parameters: a salt, an iteration count, and optionally a key length and a
 * function identifier. Parsing tells the optional trailing elements apart by type. Encoding writes
 * only the fields that are set, so an absent function identifier is not written out.
 */
package com.ellazo.security.asn1.pkcs;

import com.ellazo.security.asn1.ASN1Encodable;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.security.asn1.ASN1OctetString;
import com.ellazo.security.asn1.ASN1Sequence;
import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERObject;
import com.ellazo.security.asn1.DEROctetString;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.x509.AlgorithmIdentifier;

import java.math.BigInteger;

/**
 * PBKDF2-params ::= SEQUENCE { salt OCTET STRING, iterationCount INTEGER, keyLength INTEGER OPTIONAL,
 *   prf AlgorithmIdentifier DEFAULT hmacWithSHA1 }
 */
public class PBKDF2Params extends ASN1Encodable {
    private final ASN1OctetString salt;
    private final DERInteger iterationCount;
    private DERInteger keyLength;
    private AlgorithmIdentifier prf;

    public PBKDF2Params(ASN1Sequence seq) {
        this.salt = ASN1OctetString.getInstance(seq.getObjectAt(0));
        this.iterationCount = DERInteger.getInstance(seq.getObjectAt(1));
        // Elements from index 2 on are optional. An integer is taken as the key length and
        // anything else as the function identifier, and their order is not checked. For example,
        // salt, 1000, 32 sets only the key length and leaves prf null.
        for (int i = 2; i < seq.size(); i++) {
            DEREncodable o = seq.getObjectAt(i);
            if (o instanceof DERInteger) {
                keyLength = (DERInteger) o;
            } else {
                prf = AlgorithmIdentifier.getInstance(o);
            }
        }
    }

    /**
     * Leaves the key length and function identifier null, so the encoding holds just the salt and
     * the count.
     */
    public PBKDF2Params(byte[] salt, int iterationCount) {
        this.salt = new DEROctetString(salt);
        this.iterationCount = new DERInteger(iterationCount);
    }

    public static PBKDF2Params getInstance(Object obj) {
        if (obj == null || obj instanceof PBKDF2Params) return (PBKDF2Params) obj;
        return new PBKDF2Params(ASN1Sequence.getInstance(obj));
    }

    public byte[] getSalt() {
        return salt.getOctets();
    }

    public BigInteger getIterationCount() {
        return iterationCount.getValue();
    }

    /**
     * Returns null when no key length was parsed.
     */
    public BigInteger getKeyLength() {
        return keyLength == null ? null : keyLength.getValue();
    }

    public AlgorithmIdentifier getPrf() {
        return prf;
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(salt);
        v.add(iterationCount);
        if (keyLength != null) v.add(keyLength);
        if (prf != null) v.add(prf);
        return new DERSequence(v);
    }
}
