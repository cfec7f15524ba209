/*
 * Builds UCPID request and response messages, content-info wrappers and OPP bind messages with the
 * library, encodes them, parses the bytes back and checks selected fields. makePki runs once for
 * the class, initialising SGAPI before a test certificate and private key are wrapped. The signing
 * and enveloping tests share that pair. Negative cases check that altered signed content throws,
 * and that malformed structures raise ASN1Exception with a code or yield null.
 */
package com.ellazo.ucpid.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ellazo.security.asn1.DEREncodable;
import com.ellazo.security.asn1.DERObjectIdentifier;
import com.ellazo.security.asn1.DERSequence;
import com.ellazo.security.asn1.DERTaggedObject;
import com.ellazo.security.asn1.DERBitString;
import com.ellazo.security.asn1.DERInteger;
import com.ellazo.security.asn1.DERUTF8String;
import com.ellazo.security.asn1.ASN1EncodableVector;
import com.ellazo.ucpid.asn1.contentinfo.CmsSignedData;
import com.ellazo.ucpid.asn1.contentinfo.ContentInfo;
import com.ellazo.ucpid.asn1.contentinfo.Data;
import com.ellazo.ucpid.asn1.contentinfo.EnvelopedData;
import com.ellazo.ucpid.asn1.contentinfo.SignedData;
import com.ellazo.ucpid.exception.ASN1Exception;
import com.ellazo.ucpid.opp.asn1.BindRequest;
import com.ellazo.ucpid.opp.asn1.BindRequestInput;
import com.ellazo.ucpid.opp.asn1.BindResponse;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.TestPki;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.NPKIKeyCipher;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.pkcs7.SGSignatureInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UCPID and OPP messages built, encoded and read back. */
@RunWith(RobolectricTestRunner.class)
public class UcpidMessagesTest {
    /**
     * Set once by makePki and shared by the tests that sign, verify and decrypt;
     * signsWithCertificateAndKeyFileBytes makes its own pair instead.
     */
    private static SGCertificate cert;
    private static SGPrivateKey key;

    @BeforeClass
    public static void makePki() throws Exception {
        // Runs before any SG certificate or key object is created in this class.
        SGAPI.init();
        TestPki pki = new TestPki();
        cert = SGCertificateFactory.getInstance().generateCertificate(pki.cert.getEncoded());
        key = new SGPrivateKey(pki.keyPair.getPrivate(), null, null);
    }

    @Test
    public void requestAndResponseReadBack() throws Exception {
        // Only index 3 is non-zero, so a round trip that lost or shifted bytes would show.
        byte[] nonce = new byte[20];
        nonce[3] = 9;
        // The assertions below read 3 back as major, -1 as build and 5 as revision, so a negative
        // build must survive encoding.
        ModuleInfo module = new ModuleInfo("kezc", "vendor", new ModuleVersion(3, 0, -1, 5));
        PersonInfoReq person = new PersonInfoReq("I agree", new byte[]{(byte) 0xf8}, true);
        UCPIDRequestInfo info = new UCPIDRequestInfo(2, nonce, person, module, "https://isp.test/back");
        UCPIDRequestInfo info2 = new UCPIDRequestInfo(info.getEncoded());
        assertArrayEquals(nonce, info2.getNonce());
        assertEquals("https://isp.test/back", info2.getIspUrlInfo());
        // Nested parts come back as DER sequences, so each one is re-encoded and parsed by its own
        // class.
        ModuleInfo m2 = new ModuleInfo(((DERSequence) info2.getModuleInfo()).getEncoded());
        assertEquals("vendor", m2.getModuleVendorName());
        ModuleVersion v2 = new ModuleVersion(((DERSequence) m2.getModuleVersion()).getEncoded());
        assertEquals(3, v2.getMajor());
        assertEquals(5, v2.getRevision());
        assertEquals(-1, v2.getBuild());

        UCPIDStatus status = new UCPIDStatus(13, "done");
        UCPIDResponse response = new UCPIDResponse(new byte[]{1, 2}, status, new DERUTF8String("person"));
        // The first argument of UCPIDResponse is read back as the protocol's issuer key hash, and
        // the same status object is used in both layers.
        UCPIDResponseEx ex = UCPIDResponseEx.getUCPIDResponseEx(
                new UCPIDResponseEx(1, status, nonce, new byte[]{7}, "CA-77", response).getEncoded());
        assertEquals("CA-77", ex.getCaRequestNumber());
        assertEquals(13, ex.getStatus().getStatusCode());
        assertEquals("done", ex.getStatus().getStatusString());
        assertArrayEquals(new byte[]{1, 2}, ex.getProtocol().getIssuerKeyHash());
    }

    @Test
    public void contentInfosReadBack() throws Exception {
        byte[] data = "개인정보".getBytes("UTF-8");
        assertArrayEquals(data, new Data(new Data("1.2.840.113549.1.7.1", data).getEncoded()).getData());
        assertArrayEquals(data, new ContentInfo(new ContentInfo("1.2.840.113549.1.7.1", data).getEncoded()).getData());

        SignedData signed = new SignedData(data, cert, key, "SHA256");
        // getType is expected to name a signed encoding "SignedMessage", as it names an enveloped
        // one "EnvelopedMessage" below.
        assertEquals("SignedMessage", ContentInfo.getType(signed.getEncoded()));
        SignedData read = new SignedData(signed.getEncoded());
        assertArrayEquals(data, read.verify());
        assertEquals(cert.getSerialNumber(), read.getSignCert().getSerialNumber());
        CmsSignedData cms = new CmsSignedData();
        // initAttached must come before update, because it tells CmsSignedData that the content is
        // inside the signature rather than supplied separately.
        cms.initAttached();
        cms.update(signed.getEncoded());
        assertArrayEquals(data, cms.verify());
        SGSignatureInfo signer = (SGSignatureInfo) cms.getSignatureInfos().get(0);
        assertEquals(cert.getSerialNumber(), signer.getSignCertificate().getSerialNumber());
        // The signing time is taken as a string of 13 characters.
        assertEquals(13, signer.getSigningTime().length());

        byte[] enveloped = new EnvelopedData(cert, data, "SEED").getEncoded();
        assertEquals("EnvelopedMessage", ContentInfo.getType(enveloped));
        // Decrypting needs both the recipient certificate and its private key.
        assertArrayEquals(data, EnvelopedData.verify(enveloped, cert, key));
    }

    @Test
    public void signsWithCertificateAndKeyFileBytes() throws Exception {
        TestPki pki = new TestPki();
        // The key file is encrypted under "pw1234", and getSignedData below must be given the same
        // password to load it.
        byte[] keyFile = NPKIKeyCipher.encrypt(pki.keyPair.getPrivate(), "pw1234", new byte[20]);
        byte[] data = "consent".getBytes("UTF-8");
        DEREncodable signed = ContentInfo.getSignedData(data, pki.cert.getEncoded(), "pw1234", keyFile, "SHA256");
        assertArrayEquals(data, SignedData.verify(signed.getDERObject().getEncoded()));
    }

    @Test
    public void alteredSignedContentIsRefused() throws Exception {
        byte[] encoded = new SignedData("consent".getBytes("UTF-8"), cert, key, "SHA256").getEncoded();
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset of the
        // first "consent". Turning its 'c' into 'C' alters the signed content without breaking the
        // structure.
        encoded[new String(encoded, "ISO-8859-1").indexOf("consent")] = 'C';
        CmsSignedData cms = new CmsSignedData();
        cms.initAttached();
        cms.update(encoded);
        try {
            cms.verify();
            fail("altered content verified");
        } catch (SGPkcs7Exception expected) {
        }
    }

    @Test
    public void oppBindMessagesReadBack() throws Exception {
        BindRequestInput input = new BindRequestInput(cert);
        BindRequest req = new BindRequest(new BindRequest(input, "SHA256withRSA", new byte[]{5, 5}).getEncoded());
        // Only the lengths of the two encodings are compared, not their bytes.
        assertEquals(new BindRequest(input, "SHA256withRSA", new byte[]{5, 5}).getDEREncoded().length, req.getDEREncoded().length);

        // the server tags the algorithms: [0] symmetric, [1] asymmetric
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(0));
        v.add(new DERUTF8String("operator"));
        v.add(new DERBitString(new byte[]{1, 2, 3}));
        v.add(new DERTaggedObject(0, new DERSequence(new DERObjectIdentifier("1.2.410.200004.1.4"))));
        v.add(new DERTaggedObject(1, new DERSequence(new DERObjectIdentifier("1.2.840.113549.1.1.1"))));
        // The test expects the tagged object identifiers to come back as the names "SEED" and
        // "RSA", and the bit string as the encrypted symmetric key.
        BindResponse resp = new BindResponse(new DERSequence(v).getEncoded());
        assertEquals("operator", resp.getOperator());
        assertEquals("SEED", resp.getSymmAlgorithm());
        assertEquals("RSA", resp.getAsymmAlgorithm());
        assertArrayEquals(new byte[]{1, 2, 3}, resp.getEncSymmKey());

        // one built here is encoded as the server's and reads back
        BindResponse built = new BindResponse(0, "operator", new byte[]{1, 2, 3}, "SEED", "RSA");
        // Comparing against the hand-built vector means field order, tag numbers and value types
        // must match exactly.
        assertArrayEquals(new DERSequence(v).getEncoded(), built.getEncoded());
        BindResponse back = new BindResponse(built.getEncoded());
        assertEquals("SEED", back.getSymmAlgorithm());
        assertEquals("RSA", back.getAsymmAlgorithm());
    }

    @Test
    public void malformedMessagesAreRefused() {
        try {
            new ModuleVersion(new DERSequence(new DERInteger(1)).getDEREncoded());
            fail("one-element version read");
        } catch (ASN1Exception e) {
            // A version sequence with a single element is refused with code 5003.
            assertEquals(5003, e.getCode());
        }
        try {
            // An OCTET STRING where a status sequence is expected is refused with code 1002.
            new UCPIDStatus(new byte[]{0x04, 0x00});
            fail("octet string read as status");
        } catch (ASN1Exception e) {
            assertEquals(1002, e.getCode());
        }
        // An empty sequence is reported by returning null rather than by throwing an exception.
        assertNull(SignedData.verify(new byte[]{0x30, 0x00}));
    }
}
