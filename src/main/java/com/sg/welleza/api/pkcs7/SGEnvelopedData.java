/*
 * Decrypts a PKCS#7 (CMS) EnvelopedData with Bouncy Castle. initAttached stores the recipient
 * certificate and private key, and doFinal finds the matching recipient in the message and
 * decrypts its content.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGPrivateKey;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;

/** Opens a PKCS#7 EnvelopedData for one recipient certificate and its private key. */
public class SGEnvelopedData {
    private SGCertificate cert;
    private SGPrivateKey key;

    public void initAttached(SGCertificate cert, SGPrivateKey key) throws SGPkcs7Exception {
        // Both are required, since doFinal uses the certificate to pick the recipient and the key
        // to decrypt.
        if (cert == null || key == null) throw new SGPkcs7Exception("no recipient certificate or key");
        this.cert = cert;
        this.key = key;
    }

    public byte[] doFinal(byte[] message) throws SGPkcs7Exception {
        try {
            CMSEnvelopedData env = new CMSEnvelopedData(message);
            // The recipient is matched by the certificate's identifiers, such as issuer and serial
            // number; no match gives null.
            RecipientInformation ri = env.getRecipientInfos().get(new JceKeyTransRecipientId(cert.getX509Certificate()));
            if (ri == null) throw new SGPkcs7Exception("the message is not for this certificate");
            // The private key unwraps the content key, and that key decrypts the content, using
            // the provider from SGAPI.
            return ri.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(SGAPI.provider()));
        } catch (SGPkcs7Exception e) {
            // Rethrown as is, so the not-for-this-certificate message is not wrapped again.
            throw e;
        } catch (Exception e) {
            throw new SGPkcs7Exception("failed to open the enveloped data: " + e.getMessage(), e);
        }
    }
}
