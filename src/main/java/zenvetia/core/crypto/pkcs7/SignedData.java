/*
 * Assembles a PKCS#7 SignedData sequence with version 1. Every SET is filled in the byte order of
 * its members' encodings through SignedAttributes.sorted. The optional certificates and crls sets
 * are left out when they are null or empty. digestAlgorithms and signerInfos must not be null,
 * because sorted iterates them directly.
 */
package zenvetia.core.crypto.pkcs7;

import java.util.Iterator;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Integer;
import zenvetia.core.crypto.asn1.SetOf;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * SignedData ::= SEQUENCE { version, digestAlgorithms SET, contentInfo, certificates [0] IMPLICIT
 *   OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos SET }
 */
public class SignedData extends Sequence {
    public SignedData(Set digestAlgorithms, ContentInfo contentInfo, Set certificates, Set crls, Set signerInfos) {
        addComponent(new Integer(1));
        addComponent(set(digestAlgorithms, -1));
        addComponent(contentInfo);
        if (certificates != null && !certificates.isEmpty()) addComponent(set(certificates, 0));
        if (crls != null && !crls.isEmpty()) addComponent(set(crls, 1));
        addComponent(set(signerInfos, -1));
    }

    private static SetOf set(Set items, int implicitTag) {
        SetOf s = new SetOf();
        for (Iterator it = SignedAttributes.sorted(items).iterator(); it.hasNext(); ) s.addComponent((Asn1) it.next());
        // A negative tag keeps the universal SET tag. A tag of 0 or 1 retags the set as the
        // implicit context field, so certificates become [0] and crls become [1].
        if (implicitTag >= 0) {
            s.setTagClass(TAG_CLASS_CONTEXT);
            s.setTagNumber(implicitTag);
        }
        return s;
    }
}
