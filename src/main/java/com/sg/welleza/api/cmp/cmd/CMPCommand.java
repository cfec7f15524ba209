/*
 * Runs one request and answer round with the CA for a subclass that supplies the request body and,
 * where needed, its own answer reader and protection choice. execute wraps the body in a protected
 * PKIMessage, sends it and checks the answer's protection. It then rejects an error body and hands
 * the parsed map to the listener. The default reader sends a certificate confirmation in the same
 * transaction first, so the listener is told only after the CA has answered it with pkiconf. Only
 * the connection is required; the listener and issuer certificate are optional.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.cmp.CMPConnection;
import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGKeyPair;
import com.sg.welleza.api.key.SGPrivateKey;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertConfirmContent;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertStatus;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.CertificateRequestMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * One CMP exchange with the CA (RFC 4210). Registration commands are protected by a password MAC
 * (the authorization code, with the reference number as key id); the others are signed by the
 * subscriber's current key. An answer must carry protection, and that protection is checked. Certificates
 * from the answer go to the listener as a Map.
 */
public abstract class CMPCommand {
    protected final UserInfo userInfo;
    protected CMPConnection connection;
    protected CMPEventListener listener;
    protected SGCertificate issuerCert;
    protected boolean keyBackup;
    /**
     * One random 16-byte id per command object; the request and its certConf both carry it, so the
     * CA can tie the confirmation to the request it answers.
     */
    private final byte[] transactionId = new byte[16];

    protected CMPCommand(UserInfo userInfo) {
        this.userInfo = userInfo;
        new SecureRandom().nextBytes(transactionId);
        SGAPI.init();
    }

    public void setConnection(CMPConnection connection) {
        this.connection = connection;
    }

    public void setListener(CMPEventListener listener) {
        this.listener = listener;
    }

    public void setIssuerCert(SGCertificate issuerCert) {
        this.issuerCert = issuerCert;
    }

    public void setKeyBackup(boolean keyBackup) {
        this.keyBackup = keyBackup;
    }

    /** The request body of this command. */
    protected abstract PKIBody requestBody() throws Exception;

    /** Reads the answer body; the default takes the certificates of a cert response. */
    protected Map<String, Object> readResponse(PKIBody body) throws Exception {
        CertRepMessage rep = CertRepMessage.getInstance(body.getContent());
        Map<String, Object> result = new HashMap<>();
        for (CertResponse r : rep.getResponse()) {
            // PKIStatus 0 is accepted and 1 grantedWithMods; anything higher throws before any
            // confirmation is sent.
            if (r.getStatus().getStatus().intValue() > 1) {
                throw new CMPException("CA refused request " + r.getCertReqId().getValue() + ": "
                        + text(r.getStatus()));
            }
            // An entry without a certified key pair, or with an encrypted certificate, makes this
            // line throw, which execute reports as a CMPException.
            CMPCertificate c = r.getCertifiedKeyPair().getCertOrEncCert().getCertificate();
            SGCertificate cert = SGCertificateFactory.getInstance().generateCertificate(c.getEncoded());
            // The subclasses build the signing request with id 0, so it maps to signCert; any
            // other id, in practice 1, maps to kmCert.
            result.put(r.getCertReqId().getValue().intValue() == 0 ? "signCert" : "kmCert", cert);
        }
        if (rep.getCaPubs() != null && rep.getCaPubs().length > 0) {
            result.put("caPubs", rep.getCaPubs()[0].getEncoded());
        }
        // Confirmation comes after parsing, so a certificate that fails to parse is never
        // confirmed.
        confirm(rep);
        return result;
    }

    /** Whether requests are MAC-protected by the authorization code (else signed by the current key). */
    protected boolean macProtected() {
        return true;
    }

    /** The CA's status text: the lines of its free text. */
    static String text(PKIStatusInfo status) {
        StringBuilder b = new StringBuilder();
        PKIFreeText t = status.getStatusString();
        // Joins the free-text lines with single spaces, e.g. lines "bad" and "pop" give "bad pop";
        // with no status string the result is empty.
        for (int i = 0; t != null && i < t.size(); i++) b.append(i > 0 ? " " : "").append(t.getStringAt(i).getString());
        return b.toString();
    }

    public void execute() throws CMPException {
        if (connection == null) throw new CMPException("no CMP connection set");
        try {
            PKIBody body = exchange(requestBody());
            if (body.getType() == PKIBody.TYPE_ERROR) {
                throw new CMPException("CA error: " + text(ErrorMsgContent.getInstance(body.getContent()).getPKIStatusInfo()));
            }
            Map<String, Object> result = readResponse(body);
            if (listener != null) listener.onSuccess(result);
        } catch (CMPException e) {
            // CMPExceptions from exchange, the readers or the listener keep their message;
            // anything else is wrapped with the command's class name, e.g. "CMP Initialization
            // failed: ...".
            throw e;
        } catch (Exception e) {
            throw new CMPException("CMP " + getClass().getSimpleName() + " failed: " + e.getMessage(), e);
        }
    }

    PKIBody exchange(PKIBody request) throws Exception {
        ProtectedPKIMessageBuilder b = new ProtectedPKIMessageBuilder(
                new GeneralName(sender()), new GeneralName(recipient()))
                .setBody(request).setTransactionID(transactionId);
        ProtectedPKIMessage msg;
        if (macProtected()) {
            // MAC path: the reference number, as UTF-8 bytes, is the sender key id and the
            // authorization code is the shared secret; either being null throws here.
            b.setSenderKID(userInfo.getReferNumber().getBytes("UTF-8"));
            msg = b.build(pkMac().build(userInfo.getAuthCode().toCharArray()));
        } else {
            // Signed path: the current certificate goes into extraCerts so the CA can check the
            // SHA256withRSA signature made by the matching private key.
            b.addCMPCertificate(new X509CertificateHolder(userInfo.getSignCert().getEncoded()));
            msg = b.build(signer(userInfo.getSignPriKey()));
        }
        byte[] answer = connection.transact(msg.toASN1Structure().getEncoded());
        GeneralPKIMessage reply = new GeneralPKIMessage(answer);
        if (!reply.hasProtection()) {
            throw new CMPException("the CA's answer carries no protection");
        }
        ProtectedPKIMessage p = new ProtectedPKIMessage(reply);
        boolean ok;
        if (p.hasPasswordBasedMacProtection()) {
            // A MAC-protected answer is checked with the same authorization code; with none set,
            // an empty password is tried instead of failing on null.
            ok = p.verify(pkMac(), userInfo.getAuthCode() == null ? new char[0] : userInfo.getAuthCode().toCharArray());
        } else {
            // Until General has fetched the CA's certificate, the sender's own counts only where it issued the
            // holder's certificate; a subscriber without one may only be refused under it.
            ContentVerifierProvider ca = new JcaContentVerifierProviderBuilder().setProvider(SGAPI.provider())
                    .build(issuerCert != null ? new X509CertificateHolder(issuerCert.getEncoded()) : p.getCertificates()[0]);
            // p.verify runs in every case; the test before it only decides whether the verifying
            // certificate may be believed. E.g. an Initialization with neither issuerCert nor a
            // current certificate accepts a signed answer only if it is an error body, so its ip
            // must come MAC-protected. An answer with no extraCerts makes the [0] lookup throw.
            ok = (issuerCert != null || (userInfo.getSignCert() != null
                    ? new X509CertificateHolder(userInfo.getSignCert().getEncoded()).isSignatureValid(ca)
                    : reply.getBody().getType() == PKIBody.TYPE_ERROR)) && p.verify(ca);
        }
        if (!ok) throw new CMPException("the CA's answer fails its protection check");
        return reply.getBody();
    }

    /**
     * Sends certConf for every response entry, carrying the SHA-256 hash of the certificate's
     * encoding and its request id, then requires pkiconf. The reply goes through exchange, so it
     * is protection-checked like the first answer; an error body here also counts as refusal.
     */
    private void confirm(CertRepMessage rep) throws Exception {
        CertStatus[] st = new CertStatus[rep.getResponse().length];
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (int i = 0; i < st.length; i++) {
            CertResponse r = rep.getResponse()[i];
            byte[] hash = sha256.digest(r.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getEncoded());
            st[i] = CertStatus.getInstance(new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                    new DEROctetString(hash), new ASN1Integer(r.getCertReqId().getValue())}));
        }
        PKIBody ack = exchange(new PKIBody(PKIBody.TYPE_CERT_CONFIRM, CertConfirmContent.getInstance(
                new org.bouncycastle.asn1.DERSequence(st))));
        if (ack.getType() != PKIBody.TYPE_CONFIRM) throw new CMPException("the CA did not accept the confirmation");
    }

    /**
     * A new builder per use; on verification the salt, iteration count and algorithms come from
     * the reply's own protection parameters.
     */
    private static PKMACBuilder pkMac() {
        return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(SGAPI.provider()));
    }

    /**
     * Fixed to SHA256withRSA, so any key used for protection or proof of possession must be one
     * the provider accepts for it.
     */
    static ContentSigner signer(SGPrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider(SGAPI.provider()).build(key.getPrivateKey());
    }

    /**
     * Uses the current certificate's subject when one is set, else CN=<reference number>, else
     * CN=subscriber; e.g. reference number 1234 without a certificate gives CN=1234.
     */
    private X500Name sender() {
        if (userInfo.getSignCert() != null) {
            return X500Name.getInstance(userInfo.getSignCert().getX509Certificate().getSubjectX500Principal().getEncoded());
        }
        return new X500Name("CN=" + (userInfo.getReferNumber() == null ? "subscriber" : userInfo.getReferNumber()));
    }

    private X500Name recipient() {
        return issuerCert != null ? X500Name.getInstance(issuerCert.getX509Certificate().getSubjectX500Principal().getEncoded())
                : new X500Name("CN=CA");
    }

    /** A request for the certificate of a new key pair, with proof of possession by that key. */
    org.bouncycastle.asn1.crmf.CertReqMsg certRequest(int id, SGKeyPair pair, boolean backup) throws Exception {
        // The id becomes certReqId, and the proof of possession is a signature by the new private
        // key itself.
        CertificateRequestMessageBuilder b = new CertificateRequestMessageBuilder(BigInteger.valueOf(id))
                .setPublicKey(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()))
                .setAuthInfoSender(sender())
                .setProofOfPossessionSigningKeySigner(signer(pair.getPrivate()));
        return b.build().toASN1Structure();
    }
}
