/*
 * Reads a CRL distribution points extension and replaces the inherited value bytes with the URI
 * bytes of one distribution point's full name, so getCRLDistributionPoint and toString show that
 * URI. The byte[] constructor takes the first point's URI. It moves on to the second point when
 * that URI contains a fixed mirror address, or when walking the first point throws. It rejects the
 * extension if value still refers to the original array. The Object constructor picks the point by
 * count: the only point when there is one, the second point when there are two.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;
import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.Primitive;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * 인증서의 CRL Distribution Point 에 포함된 URI 값을 분석한다.
 */
public class CRLDistributionPoint extends Extension {

    /**
     * No URI is extracted, so value stays whatever the no-argument Extension constructor sets.
     */
    public CRLDistributionPoint() {
        super();
    }

    public CRLDistributionPoint(final byte[] data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);
        // raw keeps the original array reference so the final check can tell whether any URI was
        // stored.
        final byte[] raw = value;
        Vector v = null;

        try {
            // decode the extnValue in V Element of Extension structure
            Asn1 seq = Asn1.decode(value);
            v = ((Sequence) seq).getComponents();

            // 1st - Try
            // v.elementAt(0) = DistributionPoint
            // components.elementAt(0) = DistributionPointName [0]
            // component = GeneralName [0] holding the URI

            Vector dps = ((Sequence) v.elementAt(0)).getComponents();
            // Each step is a cast, so a point with an unexpected shape throws and sends control to
            // the catch block.
            Explicit fullName = (Explicit) dps.elementAt(0);
            // Outer tag [0] is distributionPoint and inner tag [0] is fullName; any other tag
            // leaves value untouched.
            if (fullName.getTagNumber() == 0) {
                Asn1 seq1 = Asn1.decode(fullName.getComponent().encode());
                Explicit names = ((Explicit) seq1);
                if (names.getTagNumber() == 0) { // 2nd Tag Number = 00
                    Asn1 seq2 = Asn1.decode(names.getComponent().encode());
                    Primitive uri = ((Primitive) seq2);
                    value = uri.getBytes();
                }
            }
            // This check runs even when no URI was found, and then it searches the raw extension
            // bytes. With a single point, elementAt(1) throws, the catch retries that same missing
            // point and swallows the failure, so the first URI stays.
            if (new String(value).indexOf("http://crl-mirror.example:4700") > -1) {
                // 2nd - Try
                // v.elementAt(1) = DistributionPoint
                // components.elementAt(0) = DistributionPointName [0]
                dps = ((Sequence) v.elementAt(1)).getComponents();
                fullName = (Explicit) dps.elementAt(0);
                if (fullName.getTagNumber() == 0) {
                    final Asn1 seq1 = Asn1.decode(fullName.getComponent().encode());
                    final Explicit names = ((Explicit) seq1);
                    if (names.getTagNumber() == 0) { // 2nd Tag Number = 00
                        final Asn1 seq2 = Asn1.decode(names.getComponent().encode());
                        final Primitive uri = ((Primitive) seq2);
                        value = uri.getBytes();
                    }
                }

            }
        } catch (final Exception e) {
            // A null v means the top-level decode failed, and the constructor then throws.
            if (v == null)
                throw new Asn1Exception("Bad CRLDistributionPoint info...");

            // Reached only when the first walk threw; failures here are swallowed and the final
            // check decides.
            try {
                // 2nd - Try
                // v.elementAt(1) = DistributionPoint
                // components.elementAt(0) = DistributionPointName [0]
                final Vector dps = ((Sequence) v.elementAt(1)).getComponents();
                final Explicit fullName = (Explicit) dps.elementAt(0);
                if (fullName.getTagNumber() == 0) {
                    final Asn1 seq1 = Asn1.decode(fullName.getComponent().encode());
                    final Explicit names = ((Explicit) seq1);
                    if (names.getTagNumber() == 0) { // 2nd Tag Number = 00
                        final Asn1 seq2 = Asn1.decode(names.getComponent().encode());
                        final Primitive uri = ((Primitive) seq2);
                        value = uri.getBytes();
                    }
                }
            } catch (final Exception ee) {
            }
        }
        // This is a reference comparison, not a content check: any stored uri.getBytes() result
        // counts as success.
        if (value == raw)
            throw new Asn1Exception("Bad CRLDistributionPoint info...");

    }

    public CRLDistributionPoint(final Object data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);

        // decode the extnValue in V Element of Extension structure
        final Asn1 seq = Asn1.decode(value);
        final Vector v = ((Sequence) seq).getComponents();

        // For example, two points yield the second point's URI, and three or more throw.
        if (v.size() == 1) {
            final Vector crlDP = ((Sequence) v.elementAt(0)).getComponents();
            final Explicit point = (Explicit) crlDP.elementAt(0);
            // Unlike the byte[] path, components are read directly without re-decoding and without
            // checking tag numbers.
            final Explicit point1 = (Explicit) point.getComponents().elementAt(0);
            final Primitive uri = (Primitive) point1.getComponents().elementAt(0);
            value = uri.getBytes();
        } else if (v.size() == 2) {
            final Vector crlDP = ((Sequence) v.elementAt(1)).getComponents();
            final Explicit point = (Explicit) crlDP.elementAt(0);
            final Explicit point1 = (Explicit) point.getComponents().elementAt(0);
            final Primitive uri = (Primitive) point1.getComponents().elementAt(0);
            value = uri.getBytes();
        } else
            throw new Asn1Exception("Bad CRLDistributionPoint info...");
    }

    /**
     * Get the CRL distribution point URI in this extension.
     * 
     * @return CRL distribution point URI
     */
    public String getCRLDistributionPoint() {
        // The bytes are decoded with the platform default charset.
        return new String(value);
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();

        buf.append("\nCRL Distribution Point extension:\n");
        // The output prints value as text, which is the extracted URI once a constructor has
        // replaced it.
        buf.append("\t" + (new String(value)) + "\n");

        return buf.toString();
    }

}
