/*
 * Signs a JAR file. It rebuilds the manifest with a SHA-256 digest for each entry it keeps, writes
 * a signature file that digests the whole manifest and each of its sections, and adds a PKCS#7
 * signed-data block over that signature file. doSign drives the flow: startSigning copies the old
 * manifest, updateEntry fills both the manifest and the signature-file entries, writeSFManifest
 * serializes the signature file, and signedData signs it with a key from a keystore. The manifest
 * and signature-file attributes being built live in static fields shared by every instance, so
 * startSigning must run before any updateEntry call, and each new run replaces the previous run's
 * state. The signed JAR is assembled in a temporary file and then moved to the output path.
 */
package zenvetia.core.jarsigner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import zenvetia.core.crypto.asn1.Asn1;
import zenvetia.core.crypto.asn1.OctetString;
import zenvetia.core.crypto.asn1.UTCTime;
import zenvetia.core.crypto.pkcs7.ContentInfo;
import zenvetia.core.crypto.pkcs7.ContentType;
import zenvetia.core.crypto.pkcs7.IssuerAndSerialNumber;
import zenvetia.core.crypto.pkcs7.SignedAttributes;
import zenvetia.core.crypto.pkcs7.SignedData;
import zenvetia.core.crypto.pkcs7.SignerInfo;
import zenvetia.core.crypto.util.Base64;
import zenvetia.core.crypto.x509.AlgorithmId;
import zenvetia.core.crypto.x509.X509CertImpl;
import zenvetia.core.crypto.x509.X509CertificateFactory;
import zenvetia.core.javax.crypto.MessageDigest;
import zenvetia.core.javax.crypto.Signature;
import zenvetia.core.provider.ZenveTia;

public class JarSigner {

    static {
        // Registers the provider once, when the class loads, before any getInstance call below
        // asks for it by ZenveTia.getProviderName().
        zenvetia.core.provider.ZenveTia.addProvider();
    }
    public static final String NAME = "Name";

    /**
     * Per-entry attribute key. In manifest sections it holds the digest of the entry's bytes; in
     * signature-file sections it holds the digest of that entry's manifest section.
     */
    static final String DIGEST = "SHA-256-Digest";
    /**
     * Main-section key of the signature file; its value is the digest of the whole serialized
     * manifest.
     */
    static final String DIGEST_MANIFEST = "SHA-256-Digest-Manifest";
    public static final String SF_SUFFIX = ".SF";
    public static final String META_INF = "META-INF/";
    /**
     * Holds the signature-file bytes produced by the most recent doSign call, the same array that
     * signedData signs.
     */
    static byte[] sfBytes;
    private static final Attributes.Name CREATED_BY = new Attributes.Name("Created-By");
    /**
     * Working manifest for the current run, set by startSigning and then filled by updateEntry.
     */
    static Manifest manifest = null;
    static Attributes sfMainAttributes = null;
    /**
     * Maps an entry name to the Attributes of that entry's signature-file section; as a HashMap it
     * makes writeSFManifest emit sections in no fixed order.
     */
    static Map sfEntries = null;
    /**
     * Used by signedData for the messageDigest signed attribute; the hash helpers below name
     * SHA-256 directly instead.
     */
    static String hashAlgorithm = "SHA-256";
    static String signAlgorithm  = "SHA2withRSASSAv2_1-PSS";
    public static final byte[] CRLF = new byte[] { '\r', '\n' };

    /**
     * Resets the shared state. It takes a copy of the given manifest, or an empty one on null, so
     * the JarFile's own manifest is not altered, and starts empty signature-file attributes and
     * entries. Other attributes already in old sections are kept; an existing SHA-256-Digest value
     * is overwritten later by updateEntry.
     */
    public static void startSigning(Manifest m) throws IOException {
        if (m == null) {
            manifest = new Manifest();
        } else {
            manifest = new Manifest(m);
        }
        sfMainAttributes = new Attributes();
        sfEntries = new HashMap();

    }

    /**
     * byte[]를 Hash화
     *
     * @param bb
     *            byte[] 데이타
     * @return 알고리즘이 HASH 코드
     * @throws IOException
     */
    public static String hashByteArray(byte[] bb) throws IOException {
        MessageDigest digest = null;

        // If the algorithm or provider lookup fails, the error is only printed and the method
        // returns null instead of throwing.
        try {
            digest = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        if (digest != null) {
            digest.update(bb);
            return Base64.encode(digest.digest());
        }
        return null;
    }

    /**
     * InputStream을 Hash화
     *
     * @param is
     *            입력스트림
     * @return 알고리즘이 HASH 코드
     * @throws IOException
     */
    public static String hashStream(InputStream is) throws IOException {
        BufferedInputStream bis = null;
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }

        bis = new BufferedInputStream(is, 4096);
        byte[] bb = new byte[4096];
        int n;
        // Without a digest the method returns null and leaves the stream unread; the caller always
        // keeps ownership and closes it, as updateEntry does in its finally block.
        if (digest != null) {
            while ((n = bis.read(bb)) != -1) {
                if (n > 0) {
                    digest.update(bb, 0, n);
                }
            }
            return Base64.encode(digest.digest());
        }
        return null;
    }

    /**
     * Records one entry in two places. First the entry's bytes are hashed into the SHA-256-Digest
     * of its manifest section, creating that section if absent. Then the full section, now holding
     * that digest, is hashed and stored as SHA-256-Digest under the same name in the
     * signature-file entries. The manifest must be updated first, or the section digest would not
     * cover the new value. startSigning must have run, or manifest and sfEntries are still null.
     */
    public static void updateEntry(JarFile jf, JarEntry je) throws IOException {

        String name = je.getName();
        InputStream entryIn = jf.getInputStream(je);
        String digest;
        try {
            digest = hashStream(entryIn);
        } finally {
            entryIn.close();
        }
        Attributes attr = manifest.getAttributes(name);
        if (attr == null) {
            attr = new Attributes();
            manifest.getEntries().put(name, attr);
        }
        attr.putValue(DIGEST, digest);

        digest = hashManifestSection(name, attr);
        // add in SF
        attr = (Attributes) sfEntries.get(name);
        if (attr == null) { // none listed
            attr = new Attributes();

            // update hash entries in signature file

            sfEntries.put(name, attr);
        }
        attr.putValue(DIGEST, digest);
    }

    /**
     * Hashes a hand-built section as UTF-8, leaving out either line when its argument is null.
     * Example: name "A.class" and value "xyz" give "Name: A.class", CRLF, "SHA-256-Digest: xyz",
     * CRLF, CRLF. Lines are not wrapped at 72 bytes here, unlike Manifest.write, so the result
     * matches hashManifestSection only while both lines stay short and no other attributes exist.
     */
    public static String hashManifestEntry(String name, String digestValue) throws UnsupportedEncodingException {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256", ZenveTia.getProviderName());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        if (digest != null) {

            if (name != null) {
                String raw = "Name" + ": " + name;
                digest.update(raw.getBytes("UTF-8"));
            }
            byte[] crlf = CRLF;
            if (crlf != null) {
                digest.update(crlf);
            }

            if (digestValue != null) {

                String raw = "SHA-256-Digest" + ": " + digestValue;
                digest.update(raw.getBytes("UTF-8"));
            }
            if (crlf != null) {
                digest.update(crlf);
                digest.update(crlf);
            }
            return Base64.encode(digest.digest());
        }
        return null;
    }

    /**
     * Serializes a one-section manifest so the hashed bytes are exactly what Manifest.write
     * produces for that section, including its 72-byte line wrapping. With an empty main section
     * the output is one CRLF, then "Name: " plus the name with CRLF, each attribute line with
     * CRLF, and a blank line.
     */
    private static String hashManifestSection(String name, Attributes attr) throws IOException {
        Manifest section = new Manifest();
        section.getEntries().put(name, attr);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        section.write(baos);
        byte[] bb = baos.toByteArray();
        // Drop the CRLF that ends the empty main section, leaving the bytes of this one section.
        byte[] sectionBytes = new byte[bb.length - CRLF.length];
        System.arraycopy(bb, CRLF.length, sectionBytes, 0, sectionBytes.length);
        return hashByteArray(sectionBytes);
    }

    /**
     * Matches old signature material directly under META-INF, ignoring case, so that it is neither
     * digested nor copied into the new JAR. Example: "meta-inf/cert.rsa" matches after
     * upper-casing, while "META-INF/sub/A.SF" does not, because a '/' follows the prefix.
     */
    private static boolean isSignatureFile(String name) {
        String upper = name.toUpperCase();
        return upper.startsWith(META_INF) && upper.indexOf('/', META_INF.length()) < 0
                && (upper.endsWith(SF_SUFFIX) || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }

    /**
     * Tries a plain rename first. When that fails, it copies the bytes into the target,
     * overwriting it, and then deletes the source.
     */
    private static void moveFile(File from, File to) throws IOException {
        if (from.renameTo(to)) {
            return;
        }
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        from.delete();
    }

    /**
     * Copies until end of stream without closing either side; the current JAR entry stays open
     * until the next putNextEntry or close ends it.
     */
    private static void copyFromTo(InputStream in, JarOutputStream jar) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (n > 0) {
                jar.write(buffer, 0, n);
            }
        }
    }

    /**
     * Writes one "key: value" manifest line, wrapping it so that no physical line exceeds 72 bytes
     * of UTF-8 before its CRLF. Each continuation line starts with a single space.
     */
    private static void writeHeader(String key, String value, OutputStream out) throws IOException {
        String line = key + ": ";
        byte[] bb = line.getBytes("UTF-8");
        // A key whose "key: " prefix alone exceeds 72 bytes cannot be wrapped, because the key
        // must sit whole on the first line.
        if (bb.length > 72) {
            throw new IOException("Attribute's name already longer than 70 bytes");
        }
        // A prefix of exactly 72 bytes leaves no room for any value byte, so the prefix fills the
        // first line and the whole value moves to a continuation line.
        if (bb.length == 72) { // Move value into next line after break
            out.write(bb);
            out.write(CRLF);
            line = " " + value;
        } else {
            line = line + value;
        }
        // Each pass cuts off the longest character prefix, starting at 72 characters, whose UTF-8
        // form is under 73 bytes. Example: a 100-byte ASCII line is written as 72 bytes; the rest
        // becomes " " plus 28 characters, a 29-byte line that is written after the loop.
        for (bb = line.getBytes("UTF-8"); bb.length >= 73; bb = line.getBytes("UTF-8")) {
            int limit = 72;
            while (true) {
                String s = line.substring(0, limit);
                bb = s.getBytes("UTF-8");
                if (bb.length < 73) {
                    out.write(bb);
                    out.write(CRLF);
                    line = " " + line.substring(limit); // Write continuation line
                    break;
                }
                // Shrinking one character at a time handles multi-byte characters; the error fires
                // only if not even one character fits.
                if (--limit < 1) {
                    throw new IOException("Header is unbreakable and longer than 72 bytes");
                }
            }
        }
        out.write(bb);
        out.write(CRLF);
    }

    /**
     * Writes the signature-file text: the main section, a blank line, then one section per entry.
     * The stream is flushed but not closed, so the caller can keep using it or read its
     * ByteArrayOutputStream afterwards.
     */
    public static void writeSFManifest(Attributes attr, Map entries, OutputStream outputStream) throws IOException {

        BufferedOutputStream bufferedOutputStream;
        if (outputStream instanceof BufferedOutputStream) {
            bufferedOutputStream = (BufferedOutputStream) outputStream;
        } else {
            bufferedOutputStream = new BufferedOutputStream(outputStream, 4096);
        }
        // Signature-Version and Created-By always come first, with Created-By set to the running
        // Java version.
        writeHeader(Attributes.Name.SIGNATURE_VERSION.toString(), "1.0", bufferedOutputStream);
        writeHeader(CREATED_BY.toString(), System.getProperty("java.version"), bufferedOutputStream);
        for (Map.Entry<Object, Object> entry : attr.entrySet()) {
            Attributes.Name key = (Attributes.Name) entry.getKey();

            // Skips those two keys among the main attributes so that they are not written twice;
            // any other key, such as SHA-256-Digest-Manifest, follows them.
            if (!Attributes.Name.SIGNATURE_VERSION.equals(key)) if (!CREATED_BY.equals(key)) writeHeader(key.toString(), (String) entry.getValue(), bufferedOutputStream);
        }
        bufferedOutputStream.write(CRLF);

        // Name: 처리

        Iterator i = entries.entrySet().iterator();
        // Each section is "Name: " plus the entry name, then its attributes, then an empty line.
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            writeHeader("Name", e.getKey().toString(), bufferedOutputStream);
            Attributes a = (Attributes) e.getValue();
            for (Map.Entry<Object, Object> entry : a.entrySet()) {
                writeHeader(entry.getKey().toString(), (String) entry.getValue(), bufferedOutputStream);
            }
            bufferedOutputStream.write(CRLF);
        }

        // The flush is needed when a new BufferedOutputStream wrapped the caller's stream;
        // otherwise the buffered bytes would not reach it.
        bufferedOutputStream.flush();
    }

    /**
     * 서명을 생성한다.
     *
     * @throws Exception
     */
    public void doSign(String inFile, String targetEntry, String keyStoreLocation, String password, String outputFile) throws Exception {

        JarFile jarFile = null;
        File tempFile;
        FileOutputStream fos = null;
        JarOutputStream jos = null;
        Enumeration enum1;
        JarEntry inEntry = null;
        JarEntry outEntry = null;
        InputStream is = null;

        try {
            File inputFile = new File(inFile);

            try {
                jarFile = new JarFile(inputFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            if (jarFile != null) {
            	
                /** JarFile전체 항목를 순환한다. * */
                /* 기 존재하는 Manifest 데이타는 제외한다. 왜냐하면 새로이 생성할 것이므로 */
                startSigning(jarFile.getManifest());

                // First pass: digests each entry except the manifest and old signature files,
                // filling the shared manifest and signature-file entries.
                for (enum1 = jarFile.entries(); enum1.hasMoreElements();) {
                    inEntry = (JarEntry) enum1.nextElement();
                    String inName = inEntry.getName();
                    if (!inName.equals(JarFile.MANIFEST_NAME) && !isSignatureFile(inName)) {
                        // Entry names ending in the platform's file separator are skipped in both
                        // passes, so they get neither a digest nor a copy.
                        if (inName.endsWith(File.separator)) {
                            continue;
                        }
                        updateEntry(jarFile, inEntry);
                    }
                }
            }

            // The manifest is hashed here, after every entry digest is in. JarOutputStream below
            // writes the same manifest through Manifest.write, so its stored bytes match this
            // digest as long as manifest does not change in between.
            ByteArrayOutputStream mfBaos;
            mfBaos = new ByteArrayOutputStream();
            manifest.write(mfBaos);
            mfBaos.flush();
            String mfDigest = hashByteArray(mfBaos.toByteArray());
            sfMainAttributes.putValue(DIGEST_MANIFEST, mfDigest);

            /** 임시 저장경로에 새로운 JAR 파일을 생성한다. */
            tempFile = File.createTempFile("gcp-", ".jar");
            fos = new FileOutputStream(tempFile);

            jos = new JarOutputStream(fos, manifest);

            if (jarFile != null) {

                /** JarFile전체 항목를 순환한다. * */
                for (enum1 = jarFile.entries(); enum1.hasMoreElements();) {
                    outEntry = (JarEntry) enum1.nextElement();
                    String outName = outEntry.getName();

                    // The second pass copies the same set of entries as the first, so every copied
                    // entry has a digest in the manifest.
                    if (!outName.equals(JarFile.MANIFEST_NAME) && !isSignatureFile(outName)) {
                        if (outName.endsWith(File.separator)) {
                            continue;
                        }
                        // A fresh JarEntry keeps only the name and time; size, CRC and compressed
                        // data are produced anew as the bytes are written.
                        JarEntry je2 = new JarEntry(outName);
                        je2.setTime(outEntry.getTime());
                        jos.putNextEntry(je2);

                        is = jarFile.getInputStream(outEntry);
                        copyFromTo(is, jos);
                    }
                }
            }

            // add SF
            byte[] sfContent;

            // The upper-cased alias names both the .SF and the .RSA entry, while the keystore
            // lookups below use targetEntry in its original case.
            String alias = targetEntry.toUpperCase();

            String sigFileName = META_INF + alias + SF_SUFFIX;
            outEntry = new JarEntry(sigFileName);
            outEntry.setTime(System.currentTimeMillis());
            jos.putNextEntry(outEntry);

            ByteArrayOutputStream baos;
            baos = new ByteArrayOutputStream();
            writeSFManifest(sfMainAttributes, sfEntries, baos);
            sfContent = baos.toByteArray();

            // signedData below embeds and digests these exact bytes, so they must match what was
            // written to the .SF entry.
            sfBytes = sfContent;
            jos.write(sfContent);
            jos.flush();

            // The PKCS#7 block goes into a .RSA entry with the same base name as the .SF entry,
            // which is how the two are paired.
            String sfName = META_INF + alias + ".RSA";
            outEntry = new JarEntry(sfName);
            outEntry.setTime(System.currentTimeMillis());
            jos.putNextEntry(outEntry);

            KeyStore ks = null;
            // The keystore is of the platform default type and is read from a file path given as a
            // file: URL; one password opens both the store and the key entry.
            ks = KeyStore.getInstance(KeyStore.getDefaultType());

            URL url = new URL("file:" + keyStoreLocation);
            InputStream ksIn = url.openStream();
            try {
                ks.load(ksIn, password.toCharArray());
            } finally {
                ksIn.close();
            }

            /** 서명 데이터 생성 */
            PrivateKey key = (PrivateKey) ks.getKey(targetEntry, password.toCharArray());
            // Chain for the alias, signer certificate first; signedData takes the issuer and
            // serial number from that first certificate.
            Certificate[] certs = ks.getCertificateChain(targetEntry);

            ContentInfo contentInfo = signedData(key, certs, sfContent);
            byte[] bb = contentInfo.encode();
            jos.write(bb);
            jos.close();
            fos.close();

            // The JAR streams are closed before the move, so the temporary file is complete when
            // it is renamed or copied.
            moveFile(tempFile, new File(outputFile));

            System.out.println("signed JAR file Success");

        } finally {
            // These closes run on every path, including when an exception is thrown before the
            // closes above.
            if (jos != null) {
                jos.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (jarFile != null) {
                jarFile.close();
            }
        }

    }

    /**
     * Builds a PKCS#7 signed-data structure that embeds the given bytes as its content, carries
     * the certificate chain, and holds one signer. That signer's signature covers the signed
     * attributes rather than the content itself; the content is tied in through the messageDigest
     * attribute, the hash of the bytes.
     */
    public static ContentInfo signedData(PrivateKey key, Certificate[] certificateChain, final byte[] file) throws Exception {

        // Digest Algorithm(SHA256)
        Set digestAlgorithms = new HashSet();
        AlgorithmId digestAlgorithmId = new AlgorithmId("2.16.840.1.101.3.4.2.1");
        digestAlgorithms.add(digestAlgorithmId);

        /** SignedData */
        // SignedData Part1 : Payload(.SF)
        ContentInfo encapContentInfo = new ContentInfo("1.2.840.113549.1.7.1", new OctetString(file));

        // SignedData Part2 : Certificate (end-user, ICA ...)
        Set certificates = null;
        // Certificates go into a HashSet, so their order in the output follows the set, not the
        // chain.
        X509CertImpl cert0 = null;
        try {
            certificates = new HashSet();
            // If any certificate in the chain fails to parse, the exception goes to the caller. The
            // chain is read from its end, so after the loop cert0 holds the first certificate.
            for (int i = certificateChain.length - 1; i >= 0; i--) {
                InputStream in = new ByteArrayInputStream(certificateChain[i].getEncoded());
                X509CertificateFactory x509certificatefactory = new X509CertificateFactory();
                try {
                	cert0 = (X509CertImpl)x509certificatefactory.engineGenerateCertificate(in);
                }
                catch(CertificateException ex) {
                    throw ex;
                }
                certificates.add(cert0);
            }
        } catch (Exception ex) {
           throw ex;
        }

        // SignedData Part3 : Payload for signature
        Set signerInfos = new HashSet();
        // Identifies the signer by the first chain certificate's issuer and serial number.
        IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(cert0);

        Set signedAttrs        = new HashSet();
        zenvetia.core.jarsigner.MessageDigest msgDigest;
        UTCTime cad;
        SigningTime st;

        // Signed attributes: the content type of the embedded data, the digest of the content, and
        // a signing time built from UTCTime(0).
        ContentType ct = new ContentType("1.2.840.113549.1.7.1");
        cad = new UTCTime(0);
        st = new SigningTime(cad);        
        // hashAlgorithm must name the same digest as digestAlgorithmId, since verifiers recompute
        // the messageDigest value with the algorithm that identifier names.
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm, ZenveTia.getProviderName());
        digest.update(file);
        byte[] digestedValue = digest.digest();      
        msgDigest = new zenvetia.core.jarsigner.MessageDigest( digestedValue);

        signedAttrs.add(ct);
        signedAttrs.add(msgDigest);
        signedAttrs.add(st);
        Asn1 sa = new SignedAttributes(signedAttrs);
        Signature   sig;
        byte[] b;    

        // Signs the encoded signed attributes with signAlgorithm through the provider. The same
        // attribute set then goes into SignerInfo, and verifiers check this signature against that
        // set's encoding.
        sig = Signature.getInstance(signAlgorithm,ZenveTia.getProviderName());
        sig.initSign(key);
        sig.update(sa.encode());
        b = sig.sign();

        String algorithmIdentifier = signAlgorithm;
        // The signature algorithm is passed to SignerInfo by its name string.
        signerInfos.add(new SignerInfo(issuerAndSerialNumber, digestAlgorithmId, signedAttrs, algorithmIdentifier, b));

        // SignedData
        SignedData signedData = new SignedData(digestAlgorithms, encapContentInfo, certificates, null /*crls*/, signerInfos);

        // Change ContentInfo
        return new ContentInfo("1.2.840.113549.1.7.2", signedData);
    }
}
