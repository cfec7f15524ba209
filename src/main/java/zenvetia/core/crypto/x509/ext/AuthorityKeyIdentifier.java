package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.asn1.Primitive;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.crypto.x509.GeneralNames;

/**
 * AuthorityKeyIdentifier extension. A non-critical X.509 certificate extension that provides a means for identifying
 * the public key corresponding to the private key used to sign a certificate.
 */
public class AuthorityKeyIdentifier extends Extension {
    private byte[] keyId;
    private GeneralNames issuer;
    private BigInteger serialNumber;

    /**
     * Create an AuthorityKeyIdentifer with supplied subject Key ID.
     * 
     * @param b
     *            not used
     * @param keyId
     *            subject Key ID
     */
    public AuthorityKeyIdentifier(final boolean b, final byte[] keyId) {
        // This is the X.509 authorityKeyIdentifier OID. Only the OID and the value are added, so
        // no critical BOOLEAN is ever encoded and the extension is non-critical.
        extnID = "2.5.29.35";
        this.addComponent(new zenvetia.core.crypto.asn1.Oid(extnID));
        this.keyId = keyId;

        final Sequence s = new Sequence();

        // keyIdentifier [0]
        Asn1 tmp = new OctetString(keyId);
        // 0x80 is the context-specific tag class. With tag number 0 the OCTET STRING is
        // written as [0], the keyIdentifier field.
        tmp.setTagClass(TAG_CLASS_CONTEXT);
        tmp.setTagNumber(0);
        s.addComponent(tmp);

        // The inner SEQUENCE is encoded first, and those bytes are then wrapped in an OCTET
        // STRING, as an extension's extnValue requires.
        this.extnValue = s.encode();
        this.addComponent(new OctetString(extnValue));
    }

    /**
     * Create an AuthorityKeyIdentifier by given issuerName and serialNumber.
     * 
     * @param issuerName
     *            certificate issuer
     * @param serialNumber
     *            certificate serial number
     */
    public AuthorityKeyIdentifier(final GeneralNames issuerName, final BigInteger serialNumber) {
        extnID = "2.5.29.35";
        this.addComponent(new zenvetia.core.crypto.asn1.Oid(extnID));
        this.issuer = issuerName;
        this.serialNumber = serialNumber;

        final Sequence s = new Sequence();
        // authorityCertIssuer [1]
        Asn1 tmp;
        try {
            tmp = new GeneralNames(issuerName.encode());
        } catch (final Exception e) {
            throw new IllegalArgumentException(e);
        }
        // A copy of the caller's GeneralNames object is retagged, so the caller's object keeps
        // its own tag.
        tmp.setTagClass(TAG_CLASS_CONTEXT);
        tmp.setTagNumber(1);
        s.addComponent(tmp);

        // authorityCertSerialNumber [2]
        tmp = new zenvetia.core.crypto.asn1.Integer(serialNumber);
        tmp.setTagClass(TAG_CLASS_CONTEXT);
        tmp.setTagNumber(2);
        s.addComponent(tmp);

        this.extnValue = s.encode();
        this.addComponent(new OctetString(extnValue));
    }

    /**
     * Create an AuthorityKeyIdentifer from the encoded extension.
     * 
     * @param data
     *            the encoded extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public AuthorityKeyIdentifier(final byte[] data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);

        // decode the extnValue in V Element of Extension structure
        final Sequence s = (Sequence) Asn1.decode(value);
        final Vector v = s.getComponents();

        // Components are matched by tag number, so their order is free. A repeated tag overwrites
        // the earlier value, and any tag other than 0, 1 or 2 is rejected.
        for (int i = 0; i < v.size(); i++) {
            Asn1 comp = (Asn1) v.get(i);

            // for keyID
            if (comp.getTagNumber() == 0)
                keyId = ((Primitive) v.elementAt(i)).getBytes();
            else if (comp.getTagNumber() == 1) {
                // The [1] component is read as an explicit wrapper. Only its first inner element
                // is re-encoded and parsed as the issuer's GeneralNames.
                Explicit tagComp = (Explicit) v.elementAt(i);

                Vector genNs = tagComp.getComponents();
                Asn1 tmpA = (Asn1) genNs.elementAt(0);

                issuer = new GeneralNames(tmpA.encode());

            } else if (comp.getTagNumber() == 2)
                serialNumber = new BigInteger(((Primitive) v.elementAt(i)).getBytes());
            else
                throw new Asn1Exception("Bad AuthorityKeyIdentifier info...");
        }

        // A key ID is required. An extension carrying only the issuer and serial decodes fully and
        // is still rejected here.
        if (keyId == null)
            throw new Asn1Exception("Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");

    }

    /**
     * Create an AuthorityKeyIdentifer from the encoded extension.
     * 
     * @param data
     *            the encoded extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public AuthorityKeyIdentifier(final Object data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);

        // decode the extnValue in V Element of Extension structure
        final Sequence s = (Sequence) Asn1.decode(value);
        final Vector v = s.getComponents();

        Asn1 comp;

        for (int i = 0; i < v.size(); i++) {
            comp = (Asn1) v.get(i);

            // for keyID
            if (comp.getTagNumber() == 0)
                keyId = ((Primitive) v.elementAt(i)).getBytes();
            else if (comp.getTagNumber() == 1) {
                Explicit tagComp = (Explicit) v.elementAt(i);

                Vector genNs = tagComp.getComponents();
                Asn1 tmpA = (Asn1) genNs.elementAt(0);

                issuer = new GeneralNames(tmpA.encode());

            } else if (comp.getTagNumber() == 2)
                serialNumber = new BigInteger(((Primitive) v.elementAt(i)).getBytes());
            else
                throw new Asn1Exception("Bad AuthorityKeyIdentifier info...");

            // Here the check runs after every component, so the [0] key ID must come first. An
            // empty sequence passes without any key ID.
            if (keyId == null)
                throw new Asn1Exception("Bad AuthorityKeyIdentifier info. No AKI KeyID infomation.");
        }
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("AuthorityKeyIdentifier extension:\n");

        // Only the key ID is printed. The issuer and serial number are left out.
        buf.append("\t" + Extension.printHex(keyId));

        return buf.toString();
    }

    /**
     * Get the issuer in this extension.
     * 
     * @return issuer
     */
    public GeneralNames getIssuer() {
        return issuer;
    }

    /**
     * Get the serial number in this extension.
     * 
     * @return serial number
     */
    public BigInteger getIssuerSerialNumber() {
        return serialNumber;
    }

    /**
     * Get the key ID in this extension.
     * 
     * @return key ID
     */
    public byte[] getKeyID() {
        // Returns the stored array itself, so changes made by the caller show through.
        return keyId;
    }

}
