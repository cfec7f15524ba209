/*
 * Tests the certificate store against a local CMP server created for each test and closed after
 * it. The tests cover issuing, loading, password checks, CMS and raw signatures, password change,
 * renewal and deletion. Every certificate is written into the app's storage, so tests read it back
 * through the loader instead of using the issue result. The public static helpers take their
 * context and server as arguments and keep no per-test state.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalronia.securedata.SecureData;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.Hashtable;
import java.util.Vector;

import certserver.CmpServer;

@RunWith(RobolectricTestRunner.class)
public class KSCertificateManagerTest {
    /**
     * Every issued key is encrypted under this password; the tests reuse it for signing, password
     * checks and renewal.
     */
    public static final String PASSWORD = "Passw0rd!23";
    private Context context;
    private CmpServer ca;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ca = new CmpServer();
    }

    @After
    public void tearDown() throws Exception {
        ca.close();
    }

    /** Issues one certificate through the CA stand-in into the app's NPKI folder, as the app does. */
    public static KSCertificate issue(Context context, CmpServer ca, String cn) throws Exception {
        // Derives the reference and authorisation code from cn, so the registered order and the
        // issue call always match.
        ca.addOrder("REF-" + cn, "AUTH-" + cn, "CN=" + cn + ",OU=personal4IB,O=KICA,C=KR");
        Hashtable<String, Object> r = new KSCmp().issue("REF-" + cn, "AUTH-" + cn, new SecureData(PASSWORD.getBytes()),
                ca.getHost(), ca.getPort(), 30, 256, context);
        assertEquals(r.toString(), "CMP200", r.get("CODE"));
        // Matches CN=<cn> only when a comma follows or the DN ends there, so cn A does not pick up
        // a certificate with CN=AB.
        for (KSCertificate c : KSCertificateLoader.getUserCertificateList(context)) {
            if (c.getSubjectDn().contains("CN=" + cn + ",") || c.getSubjectDn().endsWith("CN=" + cn)) return c;
        }
        throw new AssertionError("issued certificate not found");
    }

    /**
     * Follows one certificate through its life. It must be the only unexpired entry, carry the
     * expected issuer and policy, and have its key file. Its password is then checked and used for
     * a CMS signature, a raw signature and a signed request-info structure. Finally the password
     * is changed and the certificate is deleted.
     */
    @Test
    public void loadCheckSignChangeAndDeleteUserCertificate() throws Exception {
        KSCertificate cert = issue(context, ca, "Hong Gildong");
        Vector<KSCertificate> list = KSCertificateLoader.FilterByExpiredTime(KSCertificateLoader.getUserCertificateList(context));
        assertEquals(1, list.size());
        assertTrue(cert.getSubjectDn().contains("CN=Hong Gildong"));
        assertEquals("KICA", cert.getIssuerOrg());
        assertEquals("1.2.410.200004.5.2.1.2", cert.getPolicy());
        assertEquals(1, cert.isExpiredTime());
        assertTrue(cert.isKeyFileExist());
        // getRandom decrypts the key with the password and must return 20 bytes.
        assertEquals(20, KSCertificateManager.getRandom(cert, PASSWORD).length);

        // the password check the app runs (koscomBriefSign of two bytes)
        byte[] out = new byte[4096];
        assertTrue(KSKoscom.koscomBriefSign(out, new byte[2], cert.getPath(), PASSWORD) > 0);
        // -1002 is the code expected for a wrong password, both here and after the change below.
        assertEquals(-1002, KSKoscom.koscomBriefSign(out, new byte[2], cert.getPath(), "Wrong0pass!"));

        byte[] data = "transfer 1,000 KRW".getBytes("UTF-8");
        byte[] cms = KSSign.sign(KSSign.CMS, cert, data, new SecureData(PASSWORD.getBytes()));
        verifyCms(cms, data, cert);
        // The BRIEF form must be a bare SHA256withRSA signature over the data, so it verifies
        // directly with the certificate's public key.
        byte[] brief = KSSign.sign(KSSign.BRIEF, cert, data, new SecureData(PASSWORD.getBytes()));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(certificate(cert).getPublicKey());
        s.update(data);
        assertTrue(s.verify(brief));
        KSMyData.UCPIDRequestInfo info = new KSMyData.UCPIDRequestInfo(true, false, false, true, true, new byte[16], "agree".getBytes(), null);
        // The signed content must be the encoded info object; an empty byte array is passed as the
        // last argument.
        verifyCms(KSSign.cmsSignWithSigningTime(cert, info, new SecureData(PASSWORD.getBytes()), new byte[0]), info.getEncoded(), cert);

        String newPassword = "N3w-password";
        // After a successful change the old password must fail with the same -1002, and the new
        // one must sign through the full signing call.
        assertEquals(0, KSCertificateManager.changePwd(cert, new SecureData(PASSWORD.getBytes()), new SecureData(newPassword.getBytes())));
        assertEquals(-1002, KSKoscom.koscomBriefSign(out, new byte[2], cert.getPath(), PASSWORD));
        assertTrue(KSKoscom.koscomSign(out, data, cert.getPath(), newPassword) > 0);

        assertEquals(0, KSCertificateManager.deleteCert(cert));
        assertTrue(KSCertificateLoader.getUserCertificateList(context).isEmpty());
    }

    /**
     * A failed password change must leave the stored key bytes exactly as before. The password
     * onlyletters1 must be refused with -1007. With a wrong password, getRandom must return null
     * and cmsSign must throw -1002.
     */
    @Test
    public void wrongPasswordLeavesTheKeyAsItWasAndWeakPasswordsAreRefused() throws Exception {
        KSCertificate cert = issue(context, ca, "Kim");
        byte[] before = cert.getKeyByteArray();
        assertEquals(-1002, KSCertificateManager.changePwd(cert, new SecureData("Wrong0pass!".getBytes()), new SecureData("N3w-password".getBytes())));
        try {
            KSUtil.isValidPasswordEx("onlyletters1".getBytes());
            fail();
        } catch (KSException e) {
            assertEquals(-1007, e.getErrorCode());
        }
        assertArrayEquals(before, cert.getKeyByteArray());
        assertNull(KSCertificateManager.getRandom(cert, "Wrong0pass!"));
        try {
            KSSign.cmsSign(cert, new byte[1], new SecureData("Wrong0pass!".getBytes()));
            fail();
        } catch (KSException e) {
            assertEquals(-1002, e.getErrorCode());
        }
    }

    /**
     * An order never registered with the server must give CMP301, and no certificate may be
     * written.
     */
    @Test
    public void unknownOrderIsRefusedAndNothingIsStored() throws Exception {
        Hashtable<String, Object> r = new KSCmp().issue("NO-REF", "NO-AUTH", new SecureData(PASSWORD.getBytes()), ca.getHost(), ca.getPort(), 30, 256, context);
        assertEquals("CMP301", r.get("CODE"));
        assertTrue(KSCertificateLoader.getUserCertificateList(context).isEmpty());
    }

    /**
     * Renewal must replace the stored certificate rather than add one. One entry remains with a
     * new serial, the server reports the old serial as revoked, and the same password opens the
     * new key.
     */
    @Test
    public void renewalReplacesTheCertificateAndRevokesTheOldOne() throws Exception {
        KSCertificate old = issue(context, ca, "Lee");
        Hashtable<String, Object> r = new KSCmp().update(old.getPath(), new SecureData(PASSWORD.getBytes()), ca.getHost(), ca.getPort(), 30, 256, context);
        assertEquals("CMP201", r.get("CODE"));
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateList(context);
        assertEquals(1, list.size());
        assertTrue(!list.get(0).getSerialNumberInt().equals(old.getSerialNumberInt()));
        // The serial string is parsed with new BigInteger(String), so it must consist of decimal
        // digits for the revocation lookup.
        assertTrue(ca.isRevoked(new java.math.BigInteger(old.getSerialNumberInt())));
        assertTrue(KSKoscom.koscomBriefSign(new byte[4096], new byte[2], list.get(0).getPath(), PASSWORD) > 0);
    }

    /**
     * The size argument is in bytes: 128 must give a 1024-bit modulus, 128 × 8.
     */
    @Test
    public void theNewKeyHasTheRequestedSizeInBytes() throws Exception {
        ca.addOrder("REF-Kim", "AUTH-Kim", "CN=Kim,OU=personal4IB,O=KICA,C=KR");
        assertEquals("CMP200", new KSCmp().issue("REF-Kim", "AUTH-Kim", new SecureData(PASSWORD.getBytes()), ca.getHost(), ca.getPort(), 30, 128, context).get("CODE"));
        java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey)
                certificate(KSCertificateLoader.getUserCertificateList(context).get(0)).getPublicKey();
        assertEquals(1024, key.getModulus().bitLength());
    }

    /**
     * Parses the stored DER bytes with the standard X.509 factory so the public key can be
     * reached.
     */
    public static java.security.cert.X509Certificate certificate(KSCertificate cert) throws Exception {
        return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getCertByteArray()));
    }

    /** Checks a CMS SignedData: content, message digest and the signature over the signed attributes. */
    public static void verifyCms(byte[] cms, byte[] content, KSCertificate cert) throws Exception {
        // In the outer ContentInfo, object 0 is the content type and object 1 is the explicitly
        // tagged SignedData.
        ASN1Sequence ci = ASN1Sequence.getInstance(cms);
        assertEquals(PKCSObjectIdentifiers.signedData, ci.getObjectAt(0));
        ASN1Sequence sd = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ci.getObjectAt(1)).getObject());
        // Field 2 of SignedData is the encapsulated content info; its tagged octet string must
        // carry the content, so only attached signatures pass.
        ASN1Sequence encap = ASN1Sequence.getInstance(sd.getObjectAt(2));
        assertArrayEquals(content, ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(encap.getObjectAt(1)).getObject()).getOctets());
        // Certificates and CRLs are optional tagged fields placed before signerInfos, so the last
        // element is read instead of a fixed index.
        ASN1Set signerInfos = ASN1Set.getInstance(sd.getObjectAt(sd.size() - 1));
        ASN1Sequence si = ASN1Sequence.getInstance(signerInfos.getObjectAt(0));
        // Field 3 of the first SignerInfo is read as the implicitly tagged signed attributes
        // (false selects implicit tagging), which requires that they are present.
        ASN1Set attrs = ASN1Set.getInstance(ASN1TaggedObject.getInstance(si.getObjectAt(3)), false);
        byte[] digest = null;
        for (ASN1Encodable a : attrs) {
            ASN1Sequence attr = ASN1Sequence.getInstance(a);
            if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(attr.getObjectAt(0))) {
                digest = ASN1OctetString.getInstance(ASN1Set.getInstance(attr.getObjectAt(1)).getObjectAt(0)).getOctets();
            }
        }
        assertNotNull(digest);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), digest);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(certificate(cert).getPublicKey());
        // CMS signs the signed attributes as a DER SET, not under their [0] tag, so the set is
        // re-encoded before verifying; field 5 holds the signature octets.
        s.update(attrs.getEncoded(ASN1Encoding.DER));
        assertTrue(s.verify(ASN1OctetString.getInstance(si.getObjectAt(5)).getOctets()));
    }
}
