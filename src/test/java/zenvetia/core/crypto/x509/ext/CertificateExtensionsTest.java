/*
 * Reads each certificate and CRL extension with this package's classes and checks the values
 * against those TestPki put in or against Bouncy Castle's own encodings. The TestPki is built once
 * in makeCert and shared by all tests; pki.extension supplies the encoded extension for an OID.
 * The CRL extensions are built inline with Bouncy Castle. Further tests check that extensions
 * built here parse as DER with the right OID and critical flag. Malformed input must throw rather
 * than yield a value.
 */
package zenvetia.core.crypto.x509.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.TestPki;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.Asn1Exception;

/** Each extension the code reads, parsed from a certificate (and a CRL's) made by the test. */
@RunWith(RobolectricTestRunner.class)
public class CertificateExtensionsTest {
    private static TestPki pki;

    @BeforeClass
    public static void makeCert() throws Exception {
        pki = new TestPki();
    }

    @Test
    public void readsTheCertificateExtensions() throws Exception {
        KeyUsage ku = new KeyUsage(pki.extension(Extension.keyUsage));
        assertTrue(ku.isCritical());
        assertTrue(ku.toString(), ku.toString().contains("DIGITAL SIGNATURE\n\tNON REPUDIATION"));
        assertTrue(ku.toString(), !ku.toString().contains("KEY CERT SIGN"));

        BasicConstraints bc = new BasicConstraints(pki.extension(Extension.basicConstraints));
        assertTrue(bc.isCaCert());
        assertEquals(3, bc.getPathLenConstraint());

        assertEquals(TestPki.POLICY, new CertificatePolicy(pki.extension(Extension.certificatePolicies)).getCertificatePolicyOid());
        // The (Object) cast picks the other constructor overload, which must yield the same policy
        // OID plus the CPS URI and user notice.
        CertificatePolicy cp = new CertificatePolicy((Object) pki.extension(Extension.certificatePolicies));
        assertEquals(TestPki.POLICY, cp.getCertificatePolicyOid());
        assertEquals(TestPki.CPS, cp.getCPSUri());
        assertEquals(TestPki.NOTICE, cp.getUserNotice());

        AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(pki.extension(Extension.authorityKeyIdentifier));
        // The expected key id is computed by Bouncy Castle from the same public key, so both sides
        // must derive it the same way.
        assertArrayEquals(new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.keyPair.getPublic()).getKeyIdentifier(),
                aki.getKeyID());

        assertEquals(TestPki.CRL_URI, new CRLDistributionPoint(pki.extension(Extension.cRLDistributionPoints)).getCRLDistributionPoint());
        assertEquals(TestPki.ALT_NAME, new IssuerAltName(pki.extension(Extension.issuerAlternativeName)).getName());
        assertEquals(2, new InhibitAnyPolicy(pki.extension(Extension.inhibitAnyPolicy)).getInhibitAnyPolicy());
    }

    @Test
    public void readsTheCrlExtensions() throws Exception {
        // The extnValue is the DER INTEGER 77 wrapped as a non-critical cRLNumber extension;
        // getEncoded gives the whole Extension SEQUENCE.
        byte[] crlNumber = new Extension(Extension.cRLNumber, false, new ASN1Integer(77).getEncoded()).getEncoded();
        assertEquals(77, new CRLNumber(crlNumber).getCRLNumber());

        // A full-name distribution point holding one URI; the two false flags are Bouncy Castle's
        // onlyContainsUserCerts and onlyContainsCACerts.
        byte[] idp = new Extension(Extension.issuingDistributionPoint, true,
                new org.bouncycastle.asn1.x509.IssuingDistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(TestPki.CRL_URI)))),
                        false, false).getEncoded()).getEncoded();
        assertEquals(TestPki.CRL_URI, new IssuingDistributionPoint(idp).getIssuingDistributionPoint());
    }

    @Test
    public void caWithoutPathLengthAndPolicyWithOnlyACpsAreRead() throws Exception {
        // Bouncy Castle's BasicConstraints(true) carries no path length, and isCaCert must still
        // read true.
        assertTrue(new BasicConstraints(new Extension(Extension.basicConstraints, true,
                new org.bouncycastle.asn1.x509.BasicConstraints(true).getEncoded()).getEncoded()).isCaCert());
        // A path length of 0 encoded here must read back as 0.
        assertEquals(0, new BasicConstraints(new BasicConstraints(true, true, 0).encode()).getPathLenConstraint());

        // A policy whose only qualifier is a CPS URI, with no user notice, must still yield the
        // URI.
        byte[] cpsOnly = new Extension(Extension.certificatePolicies, false, new DERSequence(new PolicyInformation(
                new ASN1ObjectIdentifier(TestPki.POLICY), new DERSequence(new PolicyQualifierInfo(TestPki.CPS)))).getEncoded()).getEncoded();
        assertEquals(TestPki.CPS, new CertificatePolicy((Object) cpsOnly).getCPSUri());
    }

    @Test
    public void builtExtensionsEncodeAsDer() throws Exception {
        byte[] ours = new KeyUsage((short) (KeyUsage.DIGITAL_SIGNATURE | KeyUsage.KEY_CERT_SIGN)).encode();
        // Bouncy Castle parsing the bytes proves they are a well-formed Extension with the
        // keyUsage OID and the critical flag set.
        Extension parsed = Extension.getInstance(ours);
        assertEquals(Extension.keyUsage, parsed.getExtnId());
        assertTrue(parsed.isCritical());
        assertEquals("KeyUsage extension:\n\tDIGITAL SIGNATURE\n\tKEY CERT SIGN\n", new KeyUsage(ours).toString());
        assertTrue(new BasicConstraints(new BasicConstraints(true, true, 2).encode()).isCaCert());
        assertEquals("a@b.c", new IssuerAltName(new IssuerAltName("a@b.c").encode()).getName());
    }

    @Test
    public void malformedExtensionIsRefused() {
        try {
            // Tag 0x04 is an OCTET STRING, not the SEQUENCE an extension needs, so the constructor
            // must throw Asn1Exception.
            new BasicConstraints(new byte[]{0x04, 0x01, 0x00});
            fail("an OCTET STRING read as an extension");
        } catch (Asn1Exception expected) {
        }
        try {
            // A SEQUENCE (0x30) claiming 5 content bytes with only one present; either
            // Asn1Exception or a runtime exception counts as refusal.
            Asn1.decode(new byte[]{0x30, 0x05, 0x02});
            fail("truncated data decoded");
        } catch (Asn1Exception | RuntimeException expected) {
        }
    }
}
