package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Explicit;
import zenvetia.core.crypto.asn1.Primitive;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.x509.Extension;

/**
 * CRL이 배포되는 위치에 대한 정보가 담겨진 확장 필드
 */
public class IssuingDistributionPoint extends Extension {
    private byte[] issuingDistributionPoint;

    /**
     * CRL의 Extension 에서 CRL이 배포되는 위치에 대한 정보를 가져온다.
     * 
     * @param data
     *            IssuingDistributionPoint 값을 가진 바이트열
     * @throws Asn1Exception
     */
    public IssuingDistributionPoint(final byte[] data) throws zenvetia.core.crypto.asn1.Asn1Exception {

        super(data);

        // Only the first component is read, then its first nested element and that element's first
        // primitive. Any other optional fields are ignored. A different shape fails a cast with
        // ClassCastException.
        final Asn1 seq = Asn1.decode(value);
        final Vector v = ((Sequence) seq).getComponents();
        final Explicit point = (Explicit) v.elementAt(0);
        final Explicit point1 = (Explicit) point.getComponents().elementAt(0);
        final Primitive uri = (Primitive) point1.getComponents().elementAt(0);
        this.issuingDistributionPoint = uri.getBytes();
    }

    /**
     * CRL배포 url
     * 
     * @return CRL배포 url
     */
    public String getIssuingDistributionPoint() {
        // The bytes are turned into text with the platform default charset.
        return new String(issuingDistributionPoint);
    }
}
