// Stand-in for the certificate authority's issue/renewal/revocation service that KSCmp and KSCmpExt
// call: a small working CA (kicaserver.TestCA) behind the length-prefixed JSON that KSCmp sends.
package certserver;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kicaserver.TestCA;

/**
 * An order (reference number, authorisation code, subject, optionally the subject's ID number) is
 * registered first, as the CA does when the user applies at a registration office. issue certifies the
 * sent public key for the order's subject (CMP200); update renews a certificate of this CA when the
 * request is signed with its key (CMP201); revoke does the same check and revokes (CMP202).
 */
public class CmpServer extends FramedJsonServer {
    private static class Order {
        final String authCode;
        final String subject;
        final String idn;

        Order(String authCode, String subject, String idn) {
            this.authCode = authCode;
            this.subject = subject;
            this.idn = idn;
        }
    }

    private final TestCA ca;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    public CmpServer() throws Exception {
        ca = new TestCA();
    }

    public void addOrder(String refNum, String authCode, String subjectDn) {
        addOrder(refNum, authCode, subjectDn, null);
    }

    /** An order with the subject's ID number, whose VID the issued certificate then carries. */
    public void addOrder(String refNum, String authCode, String subjectDn, String idn) {
        orders.put(refNum, new Order(authCode, subjectDn, idn));
    }

    public TestCA getCA() {
        return ca;
    }

    @Override
    protected JSONObject handle(JSONObject req) throws Exception {
        switch (req.getString("op")) {
            case "issue": {
                Order o = orders.get(req.optString("ref_num"));
                if (o == null || !o.authCode.equals(req.optString("auth_code"))) return answer("CMP301", "참조번호 또는 인가코드가 올바르지 않습니다.");
                orders.remove(req.getString("ref_num"));
                return answer("CMP200", "발급되었습니다.").put("cert", b64(ca.issue(o.subject, publicKey(req), TestCA.POLICY_PERSONAL,
                        o.idn, req.has("random") ? Base64.getDecoder().decode(req.getString("random")) : null).getEncoded()));
            }
            case "update": {
                X509Certificate old = cert(req);
                if (!ownedAndSigned(old, req, Base64.getDecoder().decode(req.getString("pub_key")))) return answer("CMP302", "갱신 요청을 확인할 수 없습니다.");
                ca.revoke(old.getSerialNumber(), 4); // superseded
                return answer("CMP201", "갱신되었습니다.").put("cert",
                        b64(ca.issue(old.getSubjectX500Principal().getName(),
                                publicKey(req), TestCA.POLICY_PERSONAL).getEncoded()));
            }
            case "revoke": {
                X509Certificate old = cert(req);
                if (!ownedAndSigned(old, req, old.getEncoded())) return answer("CMP303", "폐지 요청을 확인할 수 없습니다.");
                ca.revoke(old.getSerialNumber(), 0); // unspecified
                return answer("CMP202", "폐지되었습니다.");
            }
            default:
                return answer("CMP399", "알 수 없는 요청입니다.");
        }
    }

    public boolean isRevoked(BigInteger serial) {
        return ca.isRevoked(serial);
    }

    private boolean ownedAndSigned(X509Certificate cert, JSONObject req, byte[] signedData) throws Exception {
        try {
            cert.verify(ca.getCACertificate().getPublicKey());
        } catch (Exception e) {
            return false;
        }
        if (ca.isRevoked(cert.getSerialNumber())) return false;
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        s.update(signedData);
        return s.verify(Base64.getDecoder().decode(req.getString("sign")));
    }

    private static X509Certificate cert(JSONObject req) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(req.getString("cert"))));
    }

    private static PublicKey publicKey(JSONObject req) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("pub_key"))));
    }

    private static JSONObject answer(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
