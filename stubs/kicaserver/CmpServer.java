// Stand-in for the KICA CA's CMP service: a small working CMP server (RFC 4210 messages over the
// RFC 2510 TCP framing) on 127.0.0.1 that really certifies the keys it is sent, through TestCA.
package kicaserver;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A subscriber is registered beforehand (reference number, authorization code, subject DN), as the
 * registration authority does. Initialization (ir) and key recovery (krr) are accepted for a known
 * reference number (the header's senderKID) and certify the public key of the request's template;
 * key update (kur) certifies a new key for the subject of a certificate this CA issued; revocation
 * (rr) revokes, or with reason certificateHold (6) holds; genm answers with the CA certificate;
 * certConf is confirmed. Each frame holds one request; a malformed or refused request gets an error
 * message.
 */
public class CmpServer {

    private static final class Subscriber {
        final String authCode, subjectDN;

        Subscriber(String authCode, String subjectDN) {
            this.authCode = authCode;
            this.subjectDN = subjectDN;
        }
    }

    private final TestCA ca;
    private final ServerSocket socket;
    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public CmpServer(TestCA ca) throws Exception {
        this.ca = ca;
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "cmp-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void addSubscriber(String referNumber, String authCode, String subjectDN) {
        subscribers.put(referNumber, new Subscriber(authCode, subjectDN));
    }

    public void stop() throws java.io.IOException {
        running = false;
        socket.close();
    }

    private void serve() {
        while (running) {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    int length;
                    try {
                        length = in.readInt();
                    } catch (java.io.EOFException eof) {
                        break;
                    }
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    byte[] body = new byte[length - 3];
                    in.readFully(body);
                    byte[] answer;
                    int type = 5;
                    try {
                        answer = handle(PKIMessage.getInstance(body)).getEncoded();
                    } catch (Exception e) {
                        answer = String.valueOf(e.getMessage()).getBytes("UTF-8");
                        type = 6;
                    }
                    out.writeInt(answer.length + 3);
                    out.writeByte(10);
                    out.writeByte(0);
                    out.writeByte(type);
                    out.write(answer);
                    out.flush();
                }
            } catch (Exception e) {
                // connection closed or server stopped
            }
        }
    }

    private PKIMessage handle(PKIMessage req) throws Exception {
        PKIHeader h = req.getHeader();
        PKIBody b = req.getBody();
        switch (b.getType()) {
            case PKIBody.TYPE_INIT_REQ:
            case PKIBody.TYPE_KEY_RECOVERY_REQ: {
                Subscriber sub = h.getSenderKID() == null ? null
                        : subscribers.get(new String(h.getSenderKID().getOctets(), "UTF-8"));
                if (sub == null) return error(h, "unknown reference number");
                CertRepMessage rep = certify(CertReqMessages.getInstance(b.getContent()), sub.subjectDN);
                if (b.getType() == PKIBody.TYPE_INIT_REQ) return reply(h, new PKIBody(PKIBody.TYPE_INIT_REP, rep));
                CertResponse r = rep.getResponse()[0];
                return reply(h, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, KeyRecRepContent.getInstance(
                        new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                                r.getStatus(),
                                new org.bouncycastle.asn1.DERTaggedObject(true, 0, r.getCertifiedKeyPair().getCertOrEncCert().getCertificate()) }))));
            }
            case PKIBody.TYPE_KEY_UPDATE_REQ: {
                X500Name sender = X500Name.getInstance(h.getSender().getName());
                return reply(h, new PKIBody(PKIBody.TYPE_KEY_UPDATE_REP,
                        certify(CertReqMessages.getInstance(b.getContent()), sender.toString())));
            }
            case PKIBody.TYPE_REVOCATION_REQ: {
                RevRepContentBuilder rb = new RevRepContentBuilder();
                for (RevDetails d : RevReqContent.getInstance(b.getContent()).toRevDetailsArray()) {
                    BigInteger serial = d.getCertDetails().getSerialNumber().getValue();
                    Extension reason = d.getCrlEntryDetails() == null ? null
                            : d.getCrlEntryDetails().getExtension(Extension.reasonCode);
                    boolean hold = reason != null
                            && org.bouncycastle.asn1.x509.CRLReason.getInstance(reason.getParsedValue()).getValue().intValue() == 6;
                    if (hold) ca.hold(serial);
                    else ca.revoke(serial);
                    rb.add(new PKIStatusInfo(PKIStatus.granted),
                            new CertId(new GeneralName(X500Name.getInstance(ca.getCACertificate().getSubjectX500Principal().getEncoded())), serial));
                }
                return reply(h, new PKIBody(PKIBody.TYPE_REVOCATION_REP, rb.build()));
            }
            case PKIBody.TYPE_GEN_MSG: {
                InfoTypeAndValue caCert = new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert,
                        CMPCertificate.getInstance(ca.getCACertificate().getEncoded()));
                GenMsgContent.getInstance(b.getContent());
                return reply(h, new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(caCert)));
            }
            case PKIBody.TYPE_CERT_CONFIRM:
                return reply(h, new PKIBody(PKIBody.TYPE_CONFIRM, org.bouncycastle.asn1.DERNull.INSTANCE));
            default:
                return error(h, "unsupported request " + b.getType());
        }
    }

    private CertRepMessage certify(CertReqMessages msgs, String subjectDN) throws Exception {
        CertReqMsg[] reqs = msgs.toCertReqMsgArray();
        CertResponse[] responses = new CertResponse[reqs.length];
        for (int i = 0; i < reqs.length; i++) {
            CertTemplate t = reqs[i].getCertReq().getCertTemplate();
            SubjectPublicKeyInfo spki = t.getPublicKey();
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
            String dn = t.getSubject() != null && t.getSubject().getRDNs().length > 0 ? t.getSubject().toString() : subjectDN;
            X509Certificate cert = ca.issue(dn, key, TestCA.POLICY_PERSONAL);
            responses[i] = new CertResponse(reqs[i].getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                    new CertifiedKeyPair(new CertOrEncCert(CMPCertificate.getInstance(cert.getEncoded()))), null);
        }
        return new CertRepMessage(new CMPCertificate[] { CMPCertificate.getInstance(ca.getCACertificate().getEncoded()) }, responses);
    }

    private PKIMessage reply(PKIHeader req, PKIBody body) throws Exception {
        PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_2000,
                new GeneralName(X500Name.getInstance(ca.getCACertificate().getSubjectX500Principal().getEncoded())), req.getSender());
        hb.setTransactionID(req.getTransactionID());
        hb.setRecipNonce(req.getSenderNonce());
        byte[] nonce = new byte[16];
        new java.security.SecureRandom().nextBytes(nonce);
        hb.setSenderNonce(new DEROctetString(nonce));
        return new PKIMessage(hb.build(), body);
    }

    private PKIMessage error(PKIHeader req, String text) throws Exception {
        return reply(req, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(
                new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(new DERUTF8String(text))), new ASN1Integer(1), null)));
    }
}
