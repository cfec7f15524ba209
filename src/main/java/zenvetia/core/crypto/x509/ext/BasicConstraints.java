package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * BasicConstraints extension. An X.509 certificate extension that identifies whether the subject of the
 * certificate is a CA and the maximum depth of valid certification paths that include this certificate.
 */
public class BasicConstraints extends Extension {
    private IBasicConstraints constr;

    /**
     * Create a BasicConstraint object with supplied parameter.
     * 
     * @param b
     *            BasicConstraints extension is critical
     * @param s
     *            is CA?
     * @param l
     *            maximum certification path length
     */
    public BasicConstraints(final boolean b, final boolean s, final int l) {
        // This is the X.509 basicConstraints OID.
        extnID = "2.5.29.19";
        addComponent(new zenvetia.core.crypto.asn1.Oid("2.5.29.19"));

        // The flag is stored and tested in one step. A BOOLEAN TRUE is added only when the
        // extension is critical, because DER leaves out the default FALSE.
        if ((critical = b)) {
            addComponent(new zenvetia.core.crypto.asn1.Boolean(1));
        }

        constr = new IBasicConstraints(s, l);
        addComponent(new OctetString(constr.encode()));

    }

    /**
     * Create a BasicConstraints object from the decoded extension.
     * 
     * @param content
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public BasicConstraints(final byte[] content) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(content);

        // decode the extnValue in V Element of Extension structure
        constr = new IBasicConstraints(value);
    }

    /**
     * Create a BasicConstraints object from the decoded extension.
     * 
     * @param content
     *            encoded certificate extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public BasicConstraints(final Object content) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(content);

        // decode the extnValue in V Element of Extension structure
        constr = new IBasicConstraints(value);
    }

    public class IBasicConstraints extends Sequence {
        /**
         * -1 means no pathLenConstraint was encoded or decoded.
         */
        protected int len = -1;
        protected boolean isCA = false;

        /**
         * Create a IBasicConstraints object with the supplied arguments.
         * 
         * @param s
         *            is CA?
         * @param l
         *            maximum certification path length
         */
        public IBasicConstraints(final boolean s, final int l) {
            // cA FALSE is the DER default, so it is only written when true.
            if (s) {
                isCA = true;
                addComponent(new zenvetia.core.crypto.asn1.Boolean(1));
            }

            // A length below 0 is not encoded and len stays -1. A length of 0 is encoded only for
            // a CA. For example, (true, 0) gives SEQUENCE { TRUE, 0 } with len 0.
            if (l > 0 || (s && l == 0)) {
                len = l;
                addComponent(new zenvetia.core.crypto.asn1.Integer(l));
            }
        }

        /**
         * Create a IBasicConstraints object from the encoded zenvetia.core.crypto.asn1.Sequence of possible optional
         * Boolean (isCA) and Integer (len) values.
         * 
         * @param buf
         *            encoded zenvetia.core.crypto.asn1.Sequence buffer
         * @throws Asn1Exception
         *             if an error occurred
         */
        public IBasicConstraints(final byte[] buf) throws zenvetia.core.crypto.asn1.Asn1Exception {
            super();

            // decode the data
            doDecode(buf);

            // check for optional components
            if (components.size() > 0) {
                // Each component present is read by its type. Absent ones keep the defaults,
                // isCA false and len -1.
                for (int i = 0; i < components.size(); i++) {
                    final Object c = components.elementAt(i);
                    if (c instanceof zenvetia.core.crypto.asn1.Boolean)
                        isCA = ((zenvetia.core.crypto.asn1.Boolean) c).getTruth();
                    else if (c instanceof zenvetia.core.crypto.asn1.Integer)
                        len = ((zenvetia.core.crypto.asn1.Integer) c).getInt();
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("BasicConstraints extension:\n");

        // "CA, " is printed on the same line as the path length text that follows.
        if (constr.isCA)
            buf.append("\tCA, ");

        buf.append("Path Length Constraint = ");
        // Both 0 and -1 print as unspecified.
        if (constr.len > 0)
            buf.append(constr.len + "\n");
        else
            buf.append("unspecified\n");

        return buf.toString();
    }

    /**
     * Get the BasicConstraints subject type.
     * 
     * @return subject certificate type
     */
    public String getSubjectType() {
        // Not a CA maps to USER. A CA with len 0 maps to CA. Any other len, including -1 for
        // absent, maps to ROOTCA.
        if (!constr.isCA)
            return "USER";
        else if (constr.len == 0)
            return "CA";
        else
            return "ROOTCA";
    }

    /**
     * Is this certificate a CA certificate?
     * 
     * @return true if CA certificate, false otherwise
     */
    public boolean isCaCert() {
        if (constr.isCA) {
            return true;
        }
        return false;
    }

    /**
     * Get the certification path length constraint specified in the extension.
     * 
     * @return certification path length constraint
     */
    public int getPathLenConstraint() {
        return constr.len;
    }

}
