/*
 * Builds the DER of a GeneralNames holding a directory name and a DNS name with Bouncy Castle,
 * parses it with this package's GeneralNames, and requires encode to give back the identical
 * bytes.
 */
package zenvetia.core.crypto.x509;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GeneralNames read from DER and written again. */
@RunWith(RobolectricTestRunner.class)
public class GeneralNamesTest {

    @Test
    public void aDirectoryNameIsWrittenAgainAsItWasRead() throws Exception {
        // Bouncy Castle's types are fully qualified because GeneralNames and GeneralName here name
        // this package's own class.
        byte[] der = new org.bouncycastle.asn1.x509.GeneralNames(new org.bouncycastle.asn1.x509.GeneralName[]{
                new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=Test CA,O=Test,C=KR")),
                new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.dNSName, "ca.example.com")})
                .getEncoded();
        assertArrayEquals(der, new GeneralNames(der).encode());
    }
}
