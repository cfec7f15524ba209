/*
 * Parses and verifies a PKCS#7 (CMS) SignedData with Bouncy Castle. update collects bytes into one
 * buffer. In attached mode the buffer is the whole signed message; in detached mode it is the
 * content, and initDetached supplies the signature structure. verify parses, checks each signer
 * against its certificate in the message, and returns the content. getSignatureInfos then reads
 * each signer's certificate and signing time from that same parsed message, so it must follow
 * verify.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Reads and verifies a PKCS#7 SignedData: attached (content inside) or detached (content by update
 * after initDetached with the message).
 */
public class SGSignedData extends SignedDataCommon {
    /**
     * Holds the signed message in attached mode, or the raw content in detached mode.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] detachedMessage;
    /**
     * Set by verify once parsing succeeds, even if a signature later fails, and read by
     * getSignatureInfos.
     */
    private CMSSignedData signed;

    public void initAttached() {
        // A null detached message is what selects attached parsing in verify.
        detachedMessage = null;
        buffer.reset();
    }

    public void initDetached(byte[] signedMessage) {
        detachedMessage = signedMessage;
        buffer.reset();
    }

    public void update(byte[] data) throws SGPkcs7Exception {
        buffer.write(data, 0, data.length);
    }

    /** Verifies every signer and returns the content. */
    public byte[] verify() throws SGPkcs7Exception, SGCryptoException {
        try {
            if (detachedMessage == null) {
                signed = new CMSSignedData(buffer.toByteArray());
                // The signed content becomes the inherited contentData field; a message with no
                // content makes this throw, and it is reported as not a signed message.
                contentData = (byte[]) signed.getSignedContent().getContent();
            } else {
                contentData = buffer.toByteArray();
                // The collected bytes are the content the signatures were made over, joined to the
                // separately given signature structure.
                signed = new CMSSignedData(new CMSProcessableByteArray(contentData), detachedMessage);
            }
        } catch (Exception e) {
            throw new SGPkcs7Exception("not a signed message: " + e.getMessage(), e);
        }
        for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
            boolean ok;
            try {
                // The signer's certificate must be in the message's own certificate set; the first
                // match by signer identifier is used.
                Collection<X509CertificateHolder> c = signed.getCertificates().getMatches(signer.getSID());
                if (c.isEmpty()) throw new SGPkcs7Exception("no certificate of the signer");
                ok = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SGAPI.provider())
                        .build(c.iterator().next()));
            } catch (SGPkcs7Exception e) {
                // Rethrown unwrapped so a missing certificate stays SGPkcs7Exception, not
                // SGCryptoException.
                throw e;
            } catch (Exception e) {
                // Errors while verifying, such as an unsupported algorithm, become
                // SGCryptoException; a plain mismatch is the false result below.
                throw new SGCryptoException("failed to verify the signature: " + e.getMessage(), e);
            }
            // The first signer that fails stops the loop, so no content is returned.
            if (!ok) throw new SGPkcs7Exception("signature does not verify");
        }
        return contentData;
    }

    public List getSignatureInfos() throws SGPkcs7Exception {
        // Calling this before a successful parse in verify fails here.
        if (signed == null) throw new SGPkcs7Exception("message not verified");
        List<SGSignatureInfo> infos = new ArrayList<>();
        try {
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                X509CertificateHolder h = (X509CertificateHolder) signed.getCertificates()
                        .getMatches(signer.getSID()).iterator().next();
                // Re-parsed through the JCA factory so the caller gets an NPKICertificate.
                SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(h.getEncoded());
                String time = null;
                // The time stays null when the signer has no signed attributes or no signingTime
                // attribute.
                if (signer.getSignedAttributes() != null) {
                    Attribute a = signer.getSignedAttributes().get(CMSAttributes.signingTime);
                    if (a != null) {
                        // Formats as UTCTime text, YYMMDDHHMMSSZ, so the century is dropped. Time
                        // accepts both UTCTime and GeneralizedTime values.
                        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
                        // An offset of zero forces UTC, whatever the JVM's default time zone.
                        f.setTimeZone(new SimpleTimeZone(0, "Z"));
                        time = f.format(Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate());
                    }
                }
                infos.add(new SGSignatureInfo(cert, time));
            }
        } catch (Exception e) {
            throw new SGPkcs7Exception("failed to read the signers: " + e.getMessage(), e);
        }
        return infos;
    }
}
