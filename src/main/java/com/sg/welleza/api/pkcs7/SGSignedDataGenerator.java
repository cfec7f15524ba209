/*
 * Builds a PKCS#7 (CMS) SignedData with Bouncy Castle. Each addSignerCertificate adds a signer for
 * the normalized digest and the key's algorithm, and remembers its certificate. update appends
 * content, and getEncoded puts the certificates into the message and signs the collected content
 * in attached or detached mode. init resets the generator, certificates and content for a new
 * message.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a PKCS#7 SignedData (DER) over the content given by update (signing time and digest as signed
 * attributes). Mode 1 leaves the content out (detached); other modes carry it.
 */
public class SGSignedDataGenerator {
    private final String digestAlgorithm;
    private CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    private final List<java.security.cert.X509Certificate> certs = new ArrayList<>();
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private int mode;

    public SGSignedDataGenerator(String digestAlgorithm) {
        // Normalizes names such as "sha-256" to "SHA256" so they fit the "SHA256withRSA" form
        // below.
        this.digestAlgorithm = digestAlgorithm.toUpperCase().replace("-", "");
    }

    public void init(int mode) throws SGPkcs7Exception {
        this.mode = mode;
        // A fresh generator drops the signers of any earlier message.
        gen = new CMSSignedDataGenerator();
        certs.clear();
        content.reset();
    }

    public void addSignerCertificate(SGCertificate cert, SGPrivateKey key) throws SGPkcs7Exception, SGCryptoException {
        if (cert == null || key == null) throw new SGPkcs7Exception("no signer certificate or key");
        try {
            // EC keys sign with ECDSA and every other key with RSA. For example, SHA256 with an EC
            // key gives "SHA256withECDSA".
            String sigAlg = digestAlgorithm + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(SGAPI.provider()).build())
                    .build(new JcaContentSignerBuilder(sigAlg).setProvider(SGAPI.provider()).build(key.getPrivateKey()),
                            cert.getX509Certificate()));
            // The certificate is kept only after the signer was built, so a failed add leaves no
            // stray certificate.
            certs.add(cert.getX509Certificate());
        } catch (Exception e) {
            throw new SGCryptoException("failed to add the signer: " + e.getMessage(), e);
        }
    }

    public void update(byte[] data) throws SGPkcs7Exception {
        if (data == null) throw new SGPkcs7Exception("no content");
        // Content accumulates across calls until init resets it.
        content.write(data, 0, data.length);
    }

    public byte[] getEncoded() throws SGPkcs7Exception {
        try {
            gen.addCertificates(new JcaCertStore(certs));
            // Cleared once added, so a second getEncoded does not add the same certificates again;
            // the generator still holds them.
            certs.clear();
            // The content is signed in every mode, but only mode 1 leaves it out of the encoding
            // (detached).
            return gen.generate(new CMSProcessableByteArray(content.toByteArray()), mode != 1).toASN1Structure().getEncoded("DER");
        } catch (Exception e) {
            throw new SGPkcs7Exception("failed to make the signed data: " + e.getMessage(), e);
        }
    }
}
