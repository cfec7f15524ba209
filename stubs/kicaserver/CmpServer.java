// Stand-in for the KICA CA's CMP service: a small working CMP server (RFC 4210 messages over the
// RFC 2510 TCP framing) on 127.0.0.1 that really certifies the keys it is sent, through TestCA.
package kicaserver;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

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
 * registration authority does. Requests from a subscriber are MAC-protected by its authorization
 * code (senderKID = reference number), requests of a certificate holder are signed by that
 * certificate's key; answers are protected the same way (signed by the CA otherwise).
 * Initialization (ir) and key recovery (krr, a reissue) certify the public key of the request's
 * template for the registered subject; key update (kur) certifies a new key for the holder's subject;
 * revocation (rr) revokes, or with reason certificateHold (6) holds, the holder's certificate; genm
 * answers with the CA certificate; certConf is confirmed. A refused request gets an error message.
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
                        answer = handle(new GeneralPKIMessage(body)).getEncoded();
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

    private PKIMessage handle(GeneralPKIMessage req) throws Exception {
        PKIHeader h = req.getHeader();
        PKIBody b = req.getBody();
        // who asks: a registered subscriber (MAC by its authorization code) or the holder of a
        // certificate of this CA (signature by that certificate's key)
        Subscriber sub = h.getSenderKID() == null ? null
                : subscribers.get(new String(h.getSenderKID().getOctets(), "UTF-8"));
        X509CertificateHolder holder = null;
        if (!req.hasProtection()) return error(h, null, "unprotected request");
        ProtectedPKIMessage pm = new ProtectedPKIMessage(req);
        if (pm.hasPasswordBasedMacProtection()) {
            if (sub == null || !pm.verify(pkMac(), sub.authCode.toCharArray())) return error(h, null, "unknown reference number or wrong authorization code");
        } else {
            X509CertificateHolder[] certs = pm.getCertificates();
            if (certs.length == 0) return error(h, null, "no signer certificate");
            holder = certs[0];
            X509CertificateHolder caHolder = new X509CertificateHolder(ca.getCACertificate().getEncoded());
            if (!holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(caHolder))
                    || !pm.verify(new JcaContentVerifierProviderBuilder().build(holder))
                    || ca.isRevoked(holder.getSerialNumber())) {
                return error(h, null, "the request's signature is not from a valid certificate of this CA");
            }
        }
        char[] mac = sub != null && holder == null ? sub.authCode.toCharArray() : null;
        switch (b.getType()) {
            case PKIBody.TYPE_INIT_REQ:
                if (sub == null) return error(h, mac, "unknown reference number");
                return reply(h, mac, new PKIBody(PKIBody.TYPE_INIT_REP, certify(CertReqMessages.getInstance(b.getContent()), sub.subjectDN)));
            case PKIBody.TYPE_KEY_RECOVERY_REQ: {
                // a reissue: certificates for the new keys of the registered subject, as a key recovery response
                if (sub == null) return error(h, mac, "unknown reference number");
                CertResponse[] r = certify(CertReqMessages.getInstance(b.getContent()), sub.subjectDN).getResponse();
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new PKIStatusInfo(PKIStatus.granted));
                v.add(new DERTaggedObject(true, 0, r[0].getCertifiedKeyPair().getCertOrEncCert().getCertificate()));
                v.add(new DERTaggedObject(true, 1, new DERSequence(CMPCertificate.getInstance(ca.getCACertificate().getEncoded()))));
                if (r.length > 1) v.add(new DERTaggedObject(true, 2, new DERSequence(r[1].getCertifiedKeyPair())));
                return reply(h, mac, new PKIBody(PKIBody.TYPE_KEY_RECOVERY_REP, KeyRecRepContent.getInstance(new DERSequence(v))));
            }
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                if (holder == null) return error(h, mac, "key update needs the current certificate");
                return reply(h, mac, new PKIBody(PKIBody.TYPE_KEY_UPDATE_REP,
                        certify(CertReqMessages.getInstance(b.getContent()), new javax.security.auth.x500.X500Principal(holder.getSubject().getEncoded()).getName())));
            case PKIBody.TYPE_REVOCATION_REQ: {
                RevRepContentBuilder rb = new RevRepContentBuilder();
                for (RevDetails d : RevReqContent.getInstance(b.getContent()).toRevDetailsArray()) {
                    BigInteger serial = d.getCertDetails().getSerialNumber().getValue();
                    if (holder == null || !holder.getSerialNumber().equals(serial)) return error(h, mac, "only the holder may revoke");
                    Extension reason = d.getCrlEntryDetails() == null ? null
                            : d.getCrlEntryDetails().getExtension(Extension.reasonCode);
                    int code = reason == null ? 0 : org.bouncycastle.asn1.x509.CRLReason.getInstance(reason.getParsedValue()).getValue().intValue();
                    if (code == org.bouncycastle.asn1.x509.CRLReason.certificateHold) ca.hold(serial);
                    else ca.revoke(serial, code);
                    rb.add(new PKIStatusInfo(PKIStatus.granted),
                            new CertId(new GeneralName(X500Name.getInstance(ca.getCACertificate().getSubjectX500Principal().getEncoded())), serial));
                }
                return reply(h, mac, new PKIBody(PKIBody.TYPE_REVOCATION_REP, rb.build()));
            }
            case PKIBody.TYPE_GEN_MSG: {
                InfoTypeAndValue caCert = new InfoTypeAndValue(CMPObjectIdentifiers.it_caProtEncCert,
                        CMPCertificate.getInstance(ca.getCACertificate().getEncoded()));
                GenMsgContent.getInstance(b.getContent());
                return reply(h, mac, new PKIBody(PKIBody.TYPE_GEN_REP, new GenRepContent(caCert)));
            }
            case PKIBody.TYPE_CERT_CONFIRM:
                return reply(h, mac, new PKIBody(PKIBody.TYPE_CONFIRM, org.bouncycastle.asn1.DERNull.INSTANCE));
            default:
                return error(h, mac, "unsupported request " + b.getType());
        }
    }

    private static PKMACBuilder pkMac() {
        return new PKMACBuilder(new JcePKMACValuesCalculator());
    }

    private CertRepMessage certify(CertReqMessages msgs, String subjectDN) throws Exception {
        CertReqMsg[] reqs = msgs.toCertReqMsgArray();
        CertResponse[] responses = new CertResponse[reqs.length];
        for (int i = 0; i < reqs.length; i++) {
            CertTemplate t = reqs[i].getCertReq().getCertTemplate();
            SubjectPublicKeyInfo spki = t.getPublicKey();
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
            String dn = t.getSubject() != null && t.getSubject().getRDNs().length > 0 ? new javax.security.auth.x500.X500Principal(t.getSubject().getEncoded()).getName() : subjectDN;
            X509Certificate cert = ca.issue(dn, key, TestCA.POLICY_PERSONAL);
            responses[i] = new CertResponse(reqs[i].getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                    new CertifiedKeyPair(new CertOrEncCert(CMPCertificate.getInstance(cert.getEncoded()))), null);
        }
        return new CertRepMessage(new CMPCertificate[] { CMPCertificate.getInstance(ca.getCACertificate().getEncoded()) }, responses);
    }

    /** The answer, MAC-protected by the subscriber's code where the request was, else signed by the CA. */
    private PKIMessage reply(PKIHeader req, char[] mac, PKIBody body) throws Exception {
        ProtectedPKIMessageBuilder pb = new ProtectedPKIMessageBuilder(
                new GeneralName(X500Name.getInstance(ca.getCACertificate().getSubjectX500Principal().getEncoded())), req.getSender())
                .setBody(body).setTransactionID(req.getTransactionID().getOctets());
        if (req.getSenderNonce() != null) pb.setRecipNonce(req.getSenderNonce().getOctets());
        byte[] nonce = new byte[16];
        new java.security.SecureRandom().nextBytes(nonce);
        pb.setSenderNonce(nonce);
        if (mac != null) return pb.build(pkMac().build(mac)).toASN1Structure();
        pb.addCMPCertificate(new X509CertificateHolder(ca.getCACertificate().getEncoded()));
        return pb.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.signingKey())).toASN1Structure();
    }

    private PKIMessage error(PKIHeader req, char[] mac, String text) throws Exception {
        return reply(req, mac, new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(
                new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText(new DERUTF8String(text))), new ASN1Integer(1), null)));
    }
}
