/*
 * Builds a one-entry jar with a manifest, stores a TestPki key and certificate in a keystore under
 * alias "signer", and signs the jar with JarSigner.doSign. The result is opened with the JDK's
 * verifying JarFile. The signature files must be named after the alias in upper case, the entry
 * must read back intact, and its code signer must be the test certificate. A second test checks
 * that hashManifestEntry hashes exactly the text of a manifest section.
 */
package zenvetia.core.jarsigner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sg.welleza.api.TestPki;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** A jar signed by JarSigner verifies with the JDK's jar verifier. */
@RunWith(RobolectricTestRunner.class)
public class JarSignerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signsAJarThatVerifies() throws Exception {
        File in = tmp.newFile("in.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(in), mf)) {
            jos.putNextEntry(new JarEntry("a/hello.txt"));
            jos.write("hello jar".getBytes());
        }
        TestPki pki = new TestPki();
        File ks = tmp.newFile("keys.p12");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null stream and password creates an empty store ready for entries.
        store.load(null, null);
        // The key password equals the store password because doSign takes a single password.
        store.setKeyEntry("signer", pki.keyPair.getPrivate(), "pw".toCharArray(), new Certificate[]{pki.cert});
        try (FileOutputStream out = new FileOutputStream(ks)) {
            store.store(out, "pw".toCharArray());
        }
        File out = new File(tmp.getRoot(), "signed.jar");

        new JarSigner().doSign(in.getPath(), "signer", ks.getPath(), "pw", out.getPath());

        // The true argument turns on signature verification.
        try (JarFile jar = new JarFile(out, true)) {
            assertNotNull(jar.getEntry("META-INF/SIGNER.SF"));
            assertNotNull(jar.getEntry("META-INF/SIGNER.RSA"));
            JarEntry e = jar.getJarEntry("a/hello.txt");
            // The JDK checks an entry's signature only after its stream is read to the end, so
            // getCodeSigners must come after readAllBytes.
            try (InputStream is = jar.getInputStream(e)) {
                assertArrayEquals("hello jar".getBytes(), is.readAllBytes());
            }
            assertNotNull("entry not signed", e.getCodeSigners());
            assertEquals(pki.cert, e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
        }
    }

    @Test
    public void sfEntryDigestMatchesItsManifestSection() throws Exception {
        String digest = JarSigner.hashByteArray("x".getBytes());
        String section = "Name: a.txt\r\nSHA-256-Digest: " + digest + "\r\n\r\n";
        assertEquals(JarSigner.hashByteArray(section.getBytes("UTF-8")), JarSigner.hashManifestEntry("a.txt", digest));
        // 44 characters is Base64 of a 32-byte SHA-256 digest: ceil(32/3) groups of 4 gives 11 × 4
        // = 44.
        assertTrue(digest.length() == 44);
    }
}
