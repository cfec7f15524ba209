package zenvetia.core.crypto.x509.ext;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.x509.Extension;

/**
 * CRL Number extension. The CRL Number is a non-critical CRL extension that conveys a monotonically increasing
 * sequence number for a given CRL scope and CRL issuer.
 */
public class CRLNumber extends Extension {
    private int iCRLNumber;

    /**
     * Create CRLNumber extension from supplied bytes.
     * 
     * @param number
     *            encoded CRL number extension
     * @throws Asn1Exception
     *             if an error occurred
     */
    public CRLNumber(final byte[] number) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(number);

        // The value must be a bare INTEGER. Any other type fails the cast with a
        // ClassCastException rather than an Asn1Exception.
        iCRLNumber = ((zenvetia.core.crypto.asn1.Integer) Asn1.decode(value)).getInt();
    }

    /**
     * Get the CRL number in the CRL number extension.
     * 
     * @return number in this extension
     */
    public int getCRLNumber() {
        return iCRLNumber;
    }
}
