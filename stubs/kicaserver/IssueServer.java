// Stand-in for the certificate issue server (…/kezc/certificate/issue/{getCert,token}): a small
// working HTTP server on 127.0.0.1 that issues a certificate through TestCA for a registered order.
package kicaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An order (refNo, authCd) is registered for a device and subject beforehand, as the real server
 * does when the user applies. getCert makes the key pair, has the CA certify it and answers
 * {"certInfomation": Base64(PKCS#12)}, the PKCS#12 protected by Base64(SHA1(SHA-256(refNo + authCd +
 * deviceId))). An unknown order is answered with an error object and no certificate.
 * token renews a certificate number under a token this server issued (issueToken, or an earlier
 * answer): it answers "0000" and a fresh token for that number, the old one used up; others E401.
 */
public class IssueServer {

    private static final class Order {
        final String authCd, deviceId, subjectDN;

        Order(String authCd, String deviceId, String subjectDN) {
            this.authCd = authCd;
            this.deviceId = deviceId;
            this.subjectDN = subjectDN;
        }
    }

    private final HttpServer server;
    private final TestCA ca;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** token -> the certificate number it was issued for. */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();

    public IssueServer(TestCA ca) throws Exception {
        this.ca = ca;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kezc/certificate/issue/getCert", this::getCert);
        server.createContext("/kezc/certificate/issue/token", this::token);
        server.start();
    }

    /** The base URL to hand to KICACert.setIssueCertUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/kezc";
    }

    public void addOrder(String refNo, String authCd, String deviceId, String subjectDN) {
        orders.put(refNo, new Order(authCd, deviceId, subjectDN));
    }

    /** A token for renewing certificate number certNumber, as the server issues one when the user applies. */
    public String issueToken(int certNumber) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, certNumber);
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void getCert(HttpExchange ex) {
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            String refNo = req.optString("refNo");
            String authCd = req.optString("authCd");
            Order o = orders.get(refNo);
            JSONObject res = new JSONObject();
            if (o == null || !o.authCd.equals(authCd)) {
                res.put("errorCode", "E401");
                res.put("errorMsg", "unknown reference number or auth code");
            } else {
                orders.remove(refNo);
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                KeyPair kp = g.generateKeyPair();
                X509Certificate cert = ca.issue(o.subjectDN, kp.getPublic(), TestCA.POLICY_PERSONAL);
                char[] pw = p12Password(refNo, authCd, o.deviceId).toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("signKey", kp.getPrivate(), pw, new Certificate[] { cert });
                ByteArrayOutputStream p12 = new ByteArrayOutputStream();
                ks.store(p12, pw);
                res.put("certInfomation", Base64.getEncoder().encodeToString(p12.toByteArray()));
            }
            send(ex, 200, res.toString());
        } catch (Exception e) {
            send(ex, 500, "{}");
        }
    }

    private void token(HttpExchange ex) {
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            JSONObject res = new JSONObject();
            if (!tokens.remove(req.optString("token"), req.optInt("certNumber", -1))) {
                res.put("resultCode", "E401");
                res.put("errorMsg", "unknown token or certificate number");
            } else {
                res.put("resultCode", "0000");
                res.put("token", issueToken(req.getInt("certNumber")));
            }
            res.put("request", req);
            send(ex, 200, res.toString());
        } catch (Exception e) {
            send(ex, 400, "{}");
        }
    }

    static String p12Password(String refNo, String authCd, String deviceId) throws Exception {
        byte[] s256 = MessageDigest.getInstance("SHA-256").digest((refNo + authCd + deviceId).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s256));
    }

    static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        } catch (java.io.IOException ignored) {
            ex.close();
        }
    }
}
