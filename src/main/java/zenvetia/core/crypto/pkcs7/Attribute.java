package zenvetia.core.crypto.pkcs7;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.SetOf;

/** Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF ANY }, with one value. */
public class Attribute extends Sequence {
    public Attribute(String type, Asn1 value) {
        addComponent(new Oid(type));
        SetOf values = new SetOf();
        values.addComponent(value);
        addComponent(values);
    }
}
