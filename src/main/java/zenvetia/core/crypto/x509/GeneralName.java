/*
 * A context-tagged primitive that holds one general name's raw content bytes, with its tag number
 * serving as the name type. The text form is read back from those bytes on every getName call.
 */
package zenvetia.core.crypto.x509;

import zenvetia.core.crypto.asn1.Primitive;

/**
 * One GeneralName with a text form, written with its implicit context tag: 1 rfc822Name,
 * 2 dNSName, 6 uniformResourceIdentifier, 7 iPAddress (raw octets).
 */
public class GeneralName extends Primitive {

    public GeneralName(int type, String name) {
        this.tagNum = type;
        this.classType = TAG_CLASS_CONTEXT;
        // getBytes with no argument uses the platform default charset. A null name throws a
        // NullPointerException here.
        this.contents = name.getBytes();
    }

    GeneralName(int type, byte[] contents) {
        this.tagNum = type;
        this.classType = TAG_CLASS_CONTEXT;
        this.contents = contents;
    }

    public int getType() {
        return tagNum;
    }

    public String getName() {
        if (tagNum == 7) {
            StringBuilder sb = new StringBuilder();
            for (byte b : contents) {
                if (sb.length() > 0) sb.append('.');
                sb.append(b & 0xff);
            }
            return sb.toString();
        }
        return new String(contents);
    }

    @Override
    public String toString() {
        return getName();
    }
}
