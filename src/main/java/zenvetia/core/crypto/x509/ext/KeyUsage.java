package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.BitString;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.x509.Extension;

/**
 * KeyUsage extension. A critical X.509 certificate extension that defines the purpose (e.g., encipherment, signature,
 * certificate signing) of the key contained in the certificate.
 */
public class KeyUsage extends Extension {
    private short usage; // A short is two octets - good choice since
                         // there are 9 possible Key Usage bits.

    /** digitalSignature Bit Mask */
    public static final short DIGITAL_SIGNATURE = (short) 0x8000;

    /** nonRepudiation Bit Mask */
    public static final short NON_REPUDIATION = (short) 0x4000;

    /** keyEncipherment Bit Mask */
    public static final short KEY_ENCIPHERMENT = (short) 0x2000;

    /** dataEncipherment Bit Mask */
    public static final short DATA_ENCIPHERMENT = (short) 0x1000;

    /** keyAgreement Bit Mask */
    public static final short KEY_AGREEMENT = (short) 0x0800;

    /** keyCertSign Bit Mask */
    public static final short KEY_CERT_SIGN = (short) 0x0400;

    /** cRLSign Bit Mask */
    public static final short CRL_SIGN = (short) 0x0200;

    /** encipherOnly Bit Mask */
    public static final short ENCIPHER_ONLY = (short) 0x0100;

    /** decipherOnly Bit Mask */
    public static final short DECIPHER_ONLY = (short) 0x0080;

    /**
     * Create KeyUsage extension.
     * 
     * @param usg
     *            the KeyUsage
     */
    public KeyUsage(final short usg) {
        // This is the X.509 keyUsage OID.
        extnID = "2.5.29.15";

        usage = usg;

        addComponent(new zenvetia.core.crypto.asn1.Oid(extnID));

        critical = true;
        addComponent(new zenvetia.core.crypto.asn1.Boolean(1));

        final byte[] tmp = new byte[2];
        // The short is split big-endian. For example, DIGITAL_SIGNATURE | KEY_CERT_SIGN = 0x8400
        // becomes {0x84, 0x00}. The & 0xFF removes the sign bits that widening the short adds.
        tmp[0] = (byte) (usage >>> 8 & 0xFF);
        tmp[1] = (byte) (usage & 0xFF);
        // Two octets are always written, even when the second one is zero.
        final BitString bs = new BitString(tmp);

        extnValue = bs.encode();

        addComponent(new OctetString(extnValue));
    }

    /**
     * Create KeyUsage extension.
     * 
     * @param buf
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public KeyUsage(final byte[] buf) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(buf);

        final BitString bs = (BitString) Asn1.decode(value);
        final byte[] tmp = bs.getBytes();

        // first octet is the high byte, an optional second octet the low byte
        usage = (short) (tmp[0] << 8 & 0xffff);
        if (tmp.length == 2)
            usage |= (short) (tmp[1] & 0xff);
    }

    /**
     * Create KeyUsage extension.
     * 
     * @param buf
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public KeyUsage(final Object buf) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(buf);

        final BitString bs = (BitString) Asn1.decode(value);
        final byte[] tmp = bs.getBytes();

        // first octet is the high byte, an optional second octet the low byte
        usage = (short) (tmp[0] << 8 & 0xffff);
        if (tmp.length == 2)
            usage |= (short) (tmp[1] & 0xff);
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("KeyUsage extension:\n");

        // One line is printed per set bit, in bit order from digitalSignature to decipherOnly.
        if ((usage & DIGITAL_SIGNATURE) != 0)
            buf.append("\tDIGITAL SIGNATURE\n");
        if ((usage & NON_REPUDIATION) != 0)
            buf.append("\tNON REPUDIATION\n");
        if ((usage & KEY_ENCIPHERMENT) != 0)
            buf.append("\tKEY ENCIPHERMENT\n");
        if ((usage & DATA_ENCIPHERMENT) != 0)
            buf.append("\tDATA ENCIPHERMENT\n");
        if ((usage & KEY_AGREEMENT) != 0)
            buf.append("\tKEY AGREEMENT\n");
        if ((usage & KEY_CERT_SIGN) != 0)
            buf.append("\tKEY CERT SIGN\n");
        if ((usage & CRL_SIGN) != 0)
            buf.append("\tCRL SIGN\n");
        if ((usage & ENCIPHER_ONLY) != 0)
            buf.append("\tENCIPHER ONLY\n");
        if ((usage & DECIPHER_ONLY) != 0)
            buf.append("\tDECIPHER ONLY\n");

        return buf.toString();
    }

}
