/*
 * Builds a PKCS#7 (CMS) EnvelopedData with Bouncy Castle. Recipients are added as RSA
 * key-transport entries, doFinal stores the content, and getEncoded encrypts it under a content
 * cipher chosen from the algorithm name and returns DER. After a getEncoded, the next addRecipient
 * starts a new recipient list; init only drops the stored content.
 */
package com.sg.welleza.api.pkcs7;

import com.ellazo.security.asn1.DERObjectIdentifier;
import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Makes a PKCS#7 EnvelopedData: the content encrypted by a fresh key ("SEED", "ARIA", "AES" ...),
 * that key encrypted by each recipient certificate's RSA key.
 */
public class SGEnvelopedDataGenerator {
    private final String algorithm;
    /**
     * Replaced by addRecipient after a generation, so recipients of one message don't carry into
     * the next.
     */
    private CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    /**
     * Set by getEncoded and cleared when addRecipient replaces the generator.
     */
    private boolean generated;
    private byte[] data;

    public SGEnvelopedDataGenerator(String algorithm) {
        // Null means SEED; upper-casing lets "aes256" match the prefix checks.
        this.algorithm = algorithm == null ? "SEED" : algorithm.toUpperCase();
    }

    public void addRecipient(SGCertificate cert) throws SGPkcs7Exception {
        // For example, add A, encode, add B, encode: the second message is only for B. Encoding
        // twice without adding keeps the same recipients.
        if (generated) {
            gen = new CMSEnvelopedDataGenerator();
            generated = false;
        }
        try {
            gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.getX509Certificate())
                    .setProvider(SGAPI.provider()));
        } catch (Exception e) {
            throw new SGPkcs7Exception("bad recipient certificate: " + e.getMessage(), e);
        }
    }

    public void init() throws SGPkcs7Exception {
        // Recipients are kept; only the content is dropped, so a new doFinal is needed before
        // getEncoded.
        data = null;
    }

    public void doFinal(byte[] data) throws SGPkcs7Exception {
        // Only the reference is stored; nothing is encrypted until getEncoded.
        this.data = data;
    }

    private ASN1ObjectIdentifier contentCipher() {
        // Order matters: "AES256" is tested before "AES", or it would map to AES-128. Any
        // "ARIA..." name, "ARIA256" too, maps to ARIA-128-CBC.
        if (algorithm.startsWith("ARIA")) return NSRIObjectIdentifiers.id_aria128_cbc;
        if (algorithm.startsWith("AES256")) return CMSAlgorithm.AES256_CBC;
        if (algorithm.startsWith("AES")) return CMSAlgorithm.AES128_CBC;
        // Any name containing DES, such as "3DES" or "DESEDE", maps to triple DES; every other
        // name falls back to SEED.
        if (algorithm.contains("DES")) return CMSAlgorithm.DES_EDE3_CBC;
        return CMSAlgorithm.SEED_CBC;
    }

    public byte[] getEncoded() throws SGPkcs7Exception {
        return getEncoded(null);
    }

    /** The message, its encrypted content typed as contentType (data where null). */
    public byte[] getEncoded(DERObjectIdentifier contentType) throws SGPkcs7Exception {
        if (data == null) throw new SGPkcs7Exception("no content");
        // Set before generating, so the next addRecipient resets even if this call fails.
        generated = true;
        try {
            CMSProcessableByteArray content = contentType == null ? new CMSProcessableByteArray(data)
                    : new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentType.getId()), data);
            // The builder is made per call, so each message gets a fresh content key.
            return gen.generate(content, new JceCMSContentEncryptorBuilder(contentCipher())
                    .setProvider(SGAPI.provider()).build()).toASN1Structure().getEncoded("DER");
        } catch (Exception e) {
            throw new SGPkcs7Exception("failed to make the enveloped data: " + e.getMessage(), e);
        }
    }
}
