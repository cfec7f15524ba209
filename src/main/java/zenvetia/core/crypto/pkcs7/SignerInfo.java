/*
 * Builds one PKCS#7 SignerInfo with version 1 from a signature that has already been computed. The
 * signed attributes, when present, are sorted into DER order and retagged as implicit [0] between
 * the digest algorithm and the signature algorithm.
 */
package zenvetia.core.crypto.pkcs7;

import java.util.Set;

import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.AlgorithmId;

/**
 * SignerInfo ::= SEQUENCE { version, issuerAndSerialNumber, digestAlgorithm,
 *   authenticatedAttributes [0] IMPLICIT, digestEncryptionAlgorithm, encryptedDigest OCTET STRING }
 */
public class SignerInfo extends Sequence {
    public SignerInfo(IssuerAndSerialNumber signer, AlgorithmId digestAlgorithm, Set signedAttributes,
                      String signatureAlgorithm, byte[] signature) {
        addComponent(new Integer(1));
        addComponent(signer);
        addComponent(digestAlgorithm);
        // A null or empty attribute set leaves out the [0] field entirely rather than writing an
        // empty one.
        if (signedAttributes != null && !signedAttributes.isEmpty()) {
            SignedAttributes attrs = new SignedAttributes(signedAttributes);
            attrs.setTagClass(TAG_CLASS_CONTEXT);
            attrs.setTagNumber(0);
            addComponent(attrs);
        }
        // The signature algorithm name goes through AlgorithmId, so toolkit names such as
        // "SHA2withRSA" are mapped to their dotted identifiers here.
        addComponent(new AlgorithmId(signatureAlgorithm));
        addComponent(new OctetString(signature));
    }
}
