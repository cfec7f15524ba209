package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.IA5String;
import zenvetia.core.crypto.asn1.Oid;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * Certificate Policy extension. The Certificate Policies extension contains a set of one or more policies.
 */
public class CertificatePolicy extends Extension {
    private String userNotice;
    private String cpsUri;

    /**
     * Create a CertificatePolicy extension object.
     */
    public CertificatePolicy() {
        super();
    }

    /**
     * Create a CertificatePolicy object from the encoded extension.
     * 
     * @param data
     *            the encoded extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public CertificatePolicy(final byte[] data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        // On success, value is replaced by the dotted text of a policy OID.
        super(data);

        // decode the extnValue in V Element of Extension structure
        final Asn1 seq = Asn1.decode(value);
        final Vector v = ((Sequence) seq).getComponents();

        try {
            // 1st Try
            // v.elementAt( 0) = CertificatePolicy
            // sequence
            // components.elementAt( 0) = Oid
            // 1.2.410.200004.2.1
            final Vector p = ((Sequence) v.elementAt(0)).getComponents();
            // From here on, value holds the first policy's OID text, even if a later step in this
            // block throws.
            value = ((Oid) p.elementAt(0)).getOid().getBytes();

            final String tmp = new String(value);
            // Get the Vector of PolicyQualifier
            // contained in the SEQUENCE
            final Vector q = ((Sequence) p.elementAt(1)).getComponents();
            // Get the Vector of the first Qualifier
            final Vector r = ((Sequence) q.elementAt(0)).getComponents();
            final Oid cps = (Oid) r.elementAt(0);
            final IA5String cpsuri = (IA5String) r.elementAt(1);
            // only this policy goes on to the second policy
            if (!tmp.equals("1.2.410.200004.2.1"))
                return;

        } catch (final Exception e) {
            try {
                // 2nd Try
                // v.elementAt( 1) = CertificatePolicy
                // SEQUENCE
                // components.elementAt( 0) = Oid
                final Vector p = ((Sequence) v.elementAt(1)).getComponents();
                value = ((Oid) p.elementAt(0)).getOid().getBytes();

                // Get the Vector of PolicyQualifier
                // contained in the SEQUENCE
                final Vector q = ((Sequence) p.elementAt(1)).getComponents();
                // Get the Vector of the first Qualifier
                final Vector r = ((Sequence) q.elementAt(0)).getComponents();
                final Oid cps = (Oid) r.elementAt(0);
                final IA5String cpsuri = (IA5String) r.elementAt(1);

            } catch (final Exception ee) {
            }
            return;
        }

        // This point is reached only for the policy OID tested above. With just one policy,
        // elementAt(1) throws before value changes, so the first OID is kept.
        try {
            // 2nd Try
            // v.elementAt( 1) = CertificatePolicy
            // SEQUENCE
            // components.elementAt( 0) = Oid
            final Vector p = ((Sequence) v.elementAt(1)).getComponents();
            value = ((Oid) p.elementAt(0)).getOid().getBytes();

            // Get the Vector of PolicyQualifier
            // contained in the SEQUENCE
            final Vector q = ((Sequence) p.elementAt(1)).getComponents();
            // Get the Vector of the first Qualifier
            final Vector r = ((Sequence) q.elementAt(0)).getComponents();
            final Oid cps = (Oid) r.elementAt(0);
            final IA5String cpsuri = (IA5String) r.elementAt(1);

        } catch (final Exception ee) {
        }
    }

    /**
     * Create a CertificatePolicy object from the encoded extension.
     * 
     * @param data
     *            the encoded extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public CertificatePolicy(final Object data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);
        Vector v = null;

        // decode the extnValue in V Element of Extension structure
        Asn1 seq = Asn1.decode(value);
        v = ((Sequence) seq).getComponents();

        // One policy means that policy is used, and two means the second is used. Qualifiers are
        // decoded only when the policy has more than its OID.
        if (v.size() == 1) {
            // v.elementAt( 0) = CertificatePolicy
            // sequence
            // components.elementAt( 0) = Oid
            Sequence policy = (Sequence) v.elementAt(0);
            value = ((Oid) policy.getComponents().elementAt(0)).getOid().getBytes();
            if (policy.getComponents().size() > 1) {
                decodeCPSAndUserNotice(policy);
            }
        } else if (v.size() == 2) {
            Sequence policy = (Sequence) v.elementAt(1);
            value = ((Oid) policy.getComponents().elementAt(0)).getOid().getBytes();
            if (policy.getComponents().size() > 1) {
                decodeCPSAndUserNotice(policy);
            }
        } else
            throw new Asn1Exception("Bad CertificatePolicy info... Bad OctetString...");
    }

    /**
     * One or two qualifiers are expected.
     */
    public void decodeCPSAndUserNotice(Sequence policy) throws Asn1Exception {

        Sequence cpsSeq = (Sequence) policy.getComponents().elementAt(1);

        Sequence boundCpsSeq1 = (Sequence) cpsSeq.getComponents().elementAt(0);
        Sequence boundCpsSeq2 = cpsSeq.getComponents().size() > 1 ? (Sequence) cpsSeq.getComponents().elementAt(1) : null;

        Oid policyQualifierId1 = (Oid) boundCpsSeq1.getComponents().elementAt(0);
        Oid policyQualifierId2 = boundCpsSeq2 == null ? null : (Oid) boundCpsSeq2.getComponents().elementAt(0);

        // put the user notice qualifier (id-qt 2) first, the CPS URI second
        if (!"1.3.6.1.5.5.7.2.2".equals(policyQualifierId1.getOid())) {
            // The pair is swapped whenever the first qualifier is not a user notice. If neither is
            // one, the casts below fail.
            Sequence tmpSeq = boundCpsSeq1;
            boundCpsSeq1 = boundCpsSeq2;
            boundCpsSeq2 = tmpSeq;
        }

        if (boundCpsSeq1 != null) {
            Oid policyQualifierId01 = (Oid) boundCpsSeq1.getComponents().elementAt(0);
            Sequence qulifierSeq = (Sequence) boundCpsSeq1.getComponents().elementAt(1);
            // The explicitText is read when it is a BMPString or a UTF8String; other string types
            // leave userNotice null. A noticeRef is skipped.
            zenvetia.core.crypto.asn1.BMPString userNotice = null;
            for (Object o : qulifierSeq.getComponents()) {
                if (o instanceof zenvetia.core.crypto.asn1.BMPString)
                    userNotice = (zenvetia.core.crypto.asn1.BMPString) o;
                else if (o instanceof zenvetia.core.crypto.asn1.UTF8String)
                    this.userNotice = ((zenvetia.core.crypto.asn1.UTF8String) o).getName();
            }
            if (userNotice != null) try {
                // The raw BMPString bytes are converted as UTF-16BE. A failure
                // leaves userNotice as it was.
                this.userNotice = new String(userNotice.getBytes(), "UTF-16BE");
            } catch (Exception ingnore) {}
        }

        if (boundCpsSeq2 != null) {
            Oid policyQualifierId02 = (Oid) boundCpsSeq2.getComponents().elementAt(0);
            this.cpsUri = ((IA5String) boundCpsSeq2.getComponents().elementAt(1)).getName();
        }
    }

    /**
     * Get the certificate policy OID in this extension.
     * 
     * @return certificate policy OID
     */
    public String getCertificatePolicyOid() {
        // This is the dotted OID text stored in value by the constructor.
        return new String(value);
    }
    
    /**
     * CPS URI를 반환한다.
     * 
     * @return CPS URI
     */
    public String getCPSUri() {
        return cpsUri;
    }
      
    /**
     * UserNotice를 반환한다.
     * 
     * @return UserNotice
     */
    public String getUserNotice() {
    	return userNotice;
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("\nCertificate Policy extension:\n");
        buf.append("\t" + (new String(value)) + "\n");

        return buf.toString();
    }

}
