package zenvetia.core.crypto.x509;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Boolean;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;

/**
 * A certificate or CRL extension:
 *
 * Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }
 *
 * Decoding keeps the DER inside extnValue in {@code value} for the subclasses to read.
 */
public class Extension extends Sequence {
    protected String extnID;
    protected boolean critical;
    protected byte[] extnValue;
    protected byte[] value;

    public Extension() {
    }

    /** Decodes the DER of a whole Extension. */
    public Extension(byte[] data) throws Asn1Exception {
        if (data == null) throw new Asn1Exception("no extension data");
        Asn1 decoded = Asn1.decode(data);
        if (!(decoded instanceof Sequence)) throw new Asn1Exception("extension is not a SEQUENCE");
        Vector v = ((Sequence) decoded).getComponents();
        if (v.size() < 2) throw new Asn1Exception("extension needs an identifier and a value");
        this.components = v;
        this.encoded = data;
        extnID = ((Oid) v.elementAt(0)).getOid();
        critical = v.size() > 2 && ((Boolean) v.elementAt(1)).getTruth();
        extnValue = ((OctetString) v.elementAt(v.size() - 1)).getBytes();
        value = extnValue;
    }

    /** Decodes an Extension given as its DER or as an already decoded element. */
    public Extension(Object data) throws Asn1Exception {
        this(data instanceof Asn1 ? ((Asn1) data).encode() : (byte[]) data);
    }

    public String getExtnID() {
        return extnID;
    }

    public boolean isCritical() {
        return critical;
    }

    public byte[] getExtnValue() {
        return extnValue;
    }

    public static String printHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02x", bytes[i] & 0xff));
            }
        }
        return sb.toString();
    }
}
