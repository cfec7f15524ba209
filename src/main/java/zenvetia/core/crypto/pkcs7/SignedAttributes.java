package zenvetia.core.crypto.pkcs7;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.SetOf;

/**
 * SignedAttributes ::= SET OF Attribute, in DER order (by encoding), so the bytes signed here are
 * the ones a verifier rebuilds from the SignerInfo.
 */
public class SignedAttributes extends SetOf {
    public SignedAttributes(Set attributes) {
        for (Object a : sorted(attributes)) addComponent((Asn1) a);
    }

    static List sorted(Set items) {
        List list = new ArrayList();
        for (Iterator it = items.iterator(); it.hasNext(); ) list.add(it.next());
        list.sort((a, b) -> compare(((Asn1) a).encode(), ((Asn1) b).encode()));
        return list;
    }

    private static int compare(byte[] a, byte[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) return d;
        }
        return a.length - b.length;
    }
}
