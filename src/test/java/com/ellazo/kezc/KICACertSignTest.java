/*
 * Checks the signing calls of KICACert on a certificate issued fresh for each test. setUp issues
 * the "Lee" certificate with PIN 111111, and each test passes its folder and a PIN-derived key
 * password through params. Full and MyData signatures are parsed as CMS with Bouncy Castle and
 * verified against the embedded signer certificate. Brief signatures go through KICACert's own
 * verify call, and a UCPID request is built and read as an ASN.1 sequence.
 */
package com.ellazo.kezc;

import static com.ellazo.kezc.KicaTestSupport.activity;
import static com.ellazo.kezc.KicaTestSupport.issue;
import static com.ellazo.kezc.KicaTestSupport.kicaCert;
import static com.ellazo.kezc.KicaTestSupport.params;
import static com.ellazo.kezc.KicaTestSupport.pinPassword;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellazo.kezc.util.KICAResult;
import com.ellazo.kezc.util.KicaDefine;

import java.util.HashMap;

import kicaserver.IssueServer;
import kicaserver.TestCA;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: full, brief (and verify) and MyData signatures, and the UCPID consent request. */
@RunWith(RobolectricTestRunner.class)
public class KICACertSignTest {

    private IssueServer issueServer;
    private KICACert cert;
    private String path;

    @Before
    public void setUp() throws Exception {
        issueServer = new IssueServer(new TestCA());
        cert = kicaCert(activity(), issueServer);
        path = issue(cert, issueServer, "Lee", "111111");
    }

    @After
    public void tearDown() {
        issueServer.stop();
    }

    /**
     * Takes the first signer and looks up its certificate among those carried in the CMS by signer
     * id. It then checks that the subject names Lee and verifies the signature with that
     * certificate. The content must be attached, since getSignedContent is read directly.
     */
    private static void assertSignedBy(byte[] cms, byte[] content) throws Exception {
        CMSSignedData sd = new CMSSignedData(cms);
        assertArrayEquals(content, (byte[]) sd.getSignedContent().getContent());
        SignerInformation signer = sd.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder signerCert = (X509CertificateHolder) sd.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signerCert.getSubject().toString().contains("Lee"));
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCert)));
    }

    @Test
    public void fullBriefAndMyDataSignatures() throws Exception {
        HashMap<String, String> p = params(path, KicaDefine.TYPE_PIN, pinPassword("111111"));
        byte[] message = "transfer 1000 KRW".getBytes("UTF-8");

        assertSignedBy(cert.doFullSign(p, message), message);

        byte[] brief = cert.doBriefSign(p, message);
        assertTrue(cert.doVerifyBriefSign(path, message, brief));
        // Changing the amount in the message must make the same brief signature fail.
        assertFalse(cert.doVerifyBriefSign(path, "transfer 9000 KRW".getBytes("UTF-8"), brief));

        byte[] nonce = "0123456789abcdef".getBytes("UTF-8");
        // The request is expected to be a five-element sequence with the nonce as the octet string
        // at index 1.
        byte[] request = cert.getUCPIDRequestInfo(true, false, true, false, true, nonce,
                "I agree".getBytes("UTF-8"), "https://isp.example/return".getBytes("UTF-8"));
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(request));
        assertEquals(5, seq.size());
        assertArrayEquals(nonce, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());

        // The encoded request itself is the content of the MyData signature.
        assertSignedBy(cert.doMydataSign(p, request), request);
    }

    @Test
    public void wrongKeyPasswordFailsToSign() throws Exception {
        HashMap<String, String> p = params(path, KicaDefine.TYPE_PIN, pinPassword("999999"));
        try {
            cert.doFullSign(p, new byte[] { 1 });
            fail();
        } catch (Exception e) {
            // The failure is reported as an exception whose message starts with the result code
            // followed by a colon.
            assertTrue(e.getMessage(), e.getMessage().startsWith(KICAResult.CODE_SIGN_LOADKEY_FAIL + ":"));
        }
        // A folder that does not exist yields false rather than an exception.
        assertFalse(cert.doVerifyBriefSign(path + "missing/", new byte[] { 1 }, new byte[] { 2 }));
    }
}
