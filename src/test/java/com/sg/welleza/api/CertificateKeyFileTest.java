/*
 * Tests opening a certificate and a password-encrypted private key the way the apps read them from
 * files, along with PBES2 key files and PKCS#12 transfer. One test PKI is built for the whole
 * class, while each test writes into its own temporary folder. writePair prepares the file pair,
 * and the tests read it back through the factories. They then check signing, password failures and
 * byte-for-byte round trips.
 */
package com.sg.welleza.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sg.welleza.api.asn1.x509.SimpleCertificate;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sg.welleza.api.key.SGPrivateKeyGenerator;
import com.sg.welleza.api.pkcs12.SGPKCS12;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A certificate and private key file pair (signCert.der, signPri.key) opened as the apps do. */
@RunWith(RobolectricTestRunner.class)
public class CertificateKeyFileTest {
    /**
     * Built once in makePki for every test; it supplies the certificate, the key pair and the
     * policy OID.
     */
    private static TestPki pki;
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the fixed file names never
     * collide between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void makePki() throws Exception {
        pki = new TestPki();
    }

    /**
     * Calls SGAPI.init, then writes the DER certificate and the key encrypted under password with
     * the given random bytes; random may be null. Returns the folder path with a trailing
     * separator so file names can be appended directly.
     */
    private String writePair(String password, byte[] random) throws Exception {
        SGAPI.init();
        String dir = tmp.getRoot().getPath() + File.separator;
        SGFile.writeBytes(pki.cert.getEncoded(), dir + "signCert.der");
        SGFile.writeBytes(new SGPrivateKeyGenerator(pki.keyPair.getPrivate()).generate(password, random).getEncoded(),
                dir + "signPri.key");
        return dir;
    }

    /**
     * Reads the pair back as the apps do and expects the serial string, subject, policy and the
     * nonzero random bytes from the files. A SHA256withRSA signature by the key must verify under
     * the certificate. SimpleCertificate must agree on the end date and subject.
     */
    @Test
    public void opensCertificateAndKeyPairAndSigns() throws Exception {
        byte[] random = new byte[20];
        random[0] = 7;
        String dir = writePair("pass1234!", random);

        SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(SGFile.readBytes(dir + "signCert.der"));
        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes(dir + "signPri.key"), "pass1234!");
        assertEquals("4660", cert.getSerialNumber());
        assertTrue(cert.getSubjectDN(), cert.getSubjectDN().contains("CN=Hong Gildong"));
        assertEquals(TestPki.POLICY, cert.getExtension().getPolicyOid());
        assertArrayEquals(random, key.getRandom());

        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(key);
        signer.update("message".getBytes());
        byte[] sig = signer.sign();
        SGSignVerifier verifier = new SGSignVerifier(cert.getSigAlgName());
        verifier.init(cert);
        verifier.update("message".getBytes());
        assertTrue(verifier.verify(sig));

        SimpleCertificate simple = new SimpleCertificate(dir + "signCert.der");
        // Cuts both dates to whole seconds, so milliseconds that the certificate encoding does not
        // hold cannot make them differ.
        assertEquals(cert.getNotAfter().getTime() / 1000, simple.getEndDate().getTime() / 1000);
        assertTrue(simple.getSubjectDN(), simple.getSubjectDN().startsWith("CN=Hong Gildong"));
    }

    /**
     * A key file written under one password must not open under another, and a short structure
     * that is not a certificate must be rejected; both must fail with SGCryptoException.
     */
    @Test
    public void wrongPasswordOrBrokenFileIsRefused() throws Exception {
        String dir = writePair("right", null);
        try {
            SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes(dir + "signPri.key"), "wrong");
            fail("wrong password opened the key");
        } catch (SGCryptoException expected) {
        }
        try {
            SGCertificateFactory.getInstance().generateCertificate(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01});
            fail("garbage read as a certificate");
        } catch (SGCryptoException expected) {
        }
    }

    @Test
    public void opensPbes2KeyFiles() throws Exception {
        // PBES2 key files (PBKDF2 with HMAC-SHA256, AES-256-CBC), as some CAs issue them
        byte[] pbes2 = new org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder(pki.keyPair.getPrivate())
                .build(new org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder(
                        org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes256_CBC)
                        .setPRF(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                                org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_hmacWithSHA256,
                                org.bouncycastle.asn1.DERNull.INSTANCE))
                        .setIterationCount(2048).setProvider(SGAPI.provider()).build("pbes2pw".toCharArray()))
                .getEncoded();
        // Opening needs only the file bytes and the password; the decrypted key must match the
        // original PKCS#8 encoding exactly.
        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(pbes2, "pbes2pw");
        assertArrayEquals(pki.keyPair.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
    }

    /**
     * The key goes in with null for both extra arguments. getPrivateKeyBytes takes its own
     * password, filepw, which the extracted key bytes then open with. That password is separate
     * from the p12pw container password.
     */
    @Test
    public void pkcs12CarriesThePairAcross() throws Exception {
        SGPKCS12 out = new SGPKCS12();
        out.setCertificate(0, SGCertificateFactory.getInstance().generateCertificate(pki.cert.getEncoded()),
                new SGPrivateKey(pki.keyPair.getPrivate(), null, null));
        byte[] pfx = out.encode("p12pw");

        SGPKCS12 in = new SGPKCS12();
        in.load(pfx, "p12pw");
        assertArrayEquals(pki.cert.getEncoded(), in.getCertificateBytes(0));
        SGPrivateKey key = SGKeyFactory.getInstance().generatePrivate(in.getPrivateKeyBytes(0, "filepw"), "filepw");
        assertArrayEquals(pki.keyPair.getPrivate().getEncoded(), key.getPrivateKey().getEncoded());
    }
}
