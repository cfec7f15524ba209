package zenvetia.core.crypto.x509.ext;

import java.util.HashSet;
import java.util.Set;

import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralName;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * IssuerAltName extension. An X.509 certificate extension that identifies an alternative name for the
 * certificate issuer.
 */
public class IssuerAltName extends Extension {
    private String val;

    /**
     * Create IssuerAltName extension with supplied value.
     * 
     * @param s
     *            issuer alternative name
     */
    public IssuerAltName(final String s) {
        // This is the X.509 issuerAltName OID.
        extnID = "2.5.29.18";
        addComponent(new zenvetia.core.crypto.asn1.Oid(this.extnID));

        // This constructor always marks the extension critical and encodes an explicit BOOLEAN
        // TRUE.
        critical = true;
        addComponent(new zenvetia.core.crypto.asn1.Boolean(1));

        val = s;

        final Set set = new HashSet();
        // GeneralName type 1
        set.add(new GeneralName(1, s));

        final GeneralNames names = new GeneralNames(set);
        final OctetString os = new OctetString(names.encode());
        // Here extnValue holds the whole OCTET STRING encoding, wrapper included, not just the
        // GeneralNames bytes.
        extnValue = os.encode();

        addComponent(os);
    }

    /**
     * Create IssuerAltName extension from an encoded sequence of possible GeneralName values.
     * 
     * @param buf
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public IssuerAltName(final byte[] buf) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(buf);
        final GeneralNames names = new GeneralNames(value);
        final Set set = names.getNames();
        // Only the first name the Set's iterator yields is kept, so with several names the choice
        // follows the Set's iteration order. An empty set makes next() throw
        // NoSuchElementException.
        final GeneralName nm = (GeneralName) set.iterator().next();
        val = nm.getName();
    }

    /**
     * Create IssuerAltName extension from an encoded sequence of possible GeneralName values.
     * 
     * @param buf
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public IssuerAltName(final Object buf) throws Asn1Exception {
        super(buf);
        final GeneralNames names = new GeneralNames(value);
        final Set set = names.getNames();
        final GeneralName nm = (GeneralName) set.iterator().next();
        val = nm.getName();
    }

    /**
     * Get the issuer alternative name in this extension.
     * 
     * @return issuer alternative name
     */
    public String getName() {
        return val;
    }

    @Override
    public String toString() {
        return new StringBuffer().append("IssuerAltName extension:\n")
            .append(new StringBuffer().append("\t").append(val).toString()).toString();
    }

}
