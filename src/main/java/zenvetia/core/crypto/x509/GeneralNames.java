package zenvetia.core.crypto.x509;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Constructed;
import zenvetia.core.crypto.asn1.Primitive;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName. Names with a text form are kept; a directoryName (a
 * constructed [4]) is kept by its DER.
 */
public class GeneralNames extends Sequence {
    private final Set names = new LinkedHashSet();

    public GeneralNames(Set names) {
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            GeneralName n = (GeneralName) it.next();
            this.names.add(n);
            addComponent(n);
        }
    }

    /** Decodes GeneralNames, under its own or any retagged outer tag. */
    public GeneralNames(byte[] data) throws Asn1Exception {
        Asn1 decoded = Asn1.decode(data);
        if (!(decoded instanceof Constructed)) throw new Asn1Exception("GeneralNames is not constructed");
        Vector v = ((Constructed) decoded).getComponents();
        for (int i = 0; i < v.size(); i++) {
            Asn1 a = (Asn1) v.elementAt(i);
            GeneralName n = a instanceof Primitive
                    ? new GeneralName(a.getTagNumber(), ((Primitive) a).getBytes())
                    : new GeneralName(a.getTagNumber(), a.encode());
            names.add(n);
            addComponent(a instanceof Primitive ? n : a);
        }
    }

    public Set getNames() {
        return names;
    }
}
