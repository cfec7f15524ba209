package zenvetia.core.crypto.x509.ext;

import java.math.BigInteger;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Primitive;
import zenvetia.core.crypto.x509.Extension;

/**
 * InhibitAnyPolicy extension. Holds the inhibitAnyPolicy value of an X.509 certificate.
 */
public class InhibitAnyPolicy extends Extension {

    private int intInhibitAnyPolicy;

    public InhibitAnyPolicy(final Object data) throws zenvetia.core.crypto.asn1.Asn1Exception {
        super(data);
        // The value (SkipCerts, an INTEGER) is read as a signed big-endian number. intValue keeps
        // only the low 32 bits. For example, bytes 0x01 0x00 give 256, and an empty array makes
        // BigInteger throw NumberFormatException.
        final Primitive os = (Primitive) Asn1.decode(value);
        final byte[] b = os.getBytes();
        final BigInteger bi = new BigInteger(b);
        intInhibitAnyPolicy = bi.intValue();
    }

    public int getInhibitAnyPolicy() {
        return intInhibitAnyPolicy;
    }
}
