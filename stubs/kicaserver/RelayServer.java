// Stand-in for the certificate relay (…/kezcrelay/cert/{sid,cert_up,cert_dn,confirm}.sg): a small
// working HTTP server on 127.0.0.1 that carries one certificate from the exporting side to the importing side.
package kicaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sid.sg hands out an eight-digit auth code valid for {@link #VALID_SECONDS}; cert_up.sg leaves the
 * PKCS#12 under that code; cert_dn.sg gives it out; confirm.sg (the SHA-256 of the PKCS#12, hex)
 * ends the session. Answers are "{key=value}" runs with resultCode 2000 on success.
 */
public class RelayServer {

    public static final int VALID_SECONDS = 300;

    private static final class Session {
        final long expires = System.currentTimeMillis() + VALID_SECONDS * 1000L;
        String pkcs12;
    }

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RelayServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kezcrelay/cert/sid.sg", this::sid);
        server.createContext("/kezcrelay/cert/cert_up.sg", this::up);
        server.createContext("/kezcrelay/cert/cert_dn.sg", this::down);
        server.createContext("/kezcrelay/cert/confirm.sg", this::confirm);
        server.start();
    }

    /** The base URL to hand to KICACert.setRelayCertUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/kezcrelay";
    }

    public void stop() {
        server.stop(0);
    }

    /** True while a session still holds a certificate. */
    public boolean holdsCertificate(String authCode) {
        Session s = sessions.get(authCode);
        return s != null && s.pkcs12 != null;
    }

    private void sid(HttpExchange ex) {
        String code = String.format("%08d", random.nextInt(100000000));
        sessions.put(code, new Session());
        IssueServer.send(ex, 200, "{resultCode=2000}{message=}{authcode=" + code + "}{validTime=" + VALID_SECONDS + "}");
    }

    private Session live(String code) {
        Session s = code == null ? null : sessions.get(code);
        if (s != null && s.expires < System.currentTimeMillis()) {
            sessions.remove(code);
            return null;
        }
        return s;
    }

    private void up(HttpExchange ex) {
        try {
            Map<String, String> f = form(ex);
            Session s = live(f.get("authcode"));
            String p12 = f.get("pkcs12");
            if (s == null) {
                IssueServer.send(ex, 200, "{resultCode=4001}{message=invalid auth code}");
            } else if (p12 == null || p12.isEmpty()) {
                IssueServer.send(ex, 200, "{resultCode=4002}{message=no certificate}");
            } else {
                s.pkcs12 = p12;
                IssueServer.send(ex, 200, "{resultCode=2000}{message=OK}");
            }
        } catch (Exception e) {
            IssueServer.send(ex, 500, "");
        }
    }

    private void down(HttpExchange ex) {
        try {
            Session s = live(form(ex).get("authcode"));
            if (s == null) {
                IssueServer.send(ex, 200, "{resultCode=4001}{message=invalid auth code}");
            } else if (s.pkcs12 == null) {
                IssueServer.send(ex, 200, "{resultCode=4003}{message=certificate not sent yet}");
            } else {
                IssueServer.send(ex, 200, "{resultCode=2000}{message=}{pkcs12=" + s.pkcs12 + "}");
            }
        } catch (Exception e) {
            IssueServer.send(ex, 500, "");
        }
    }

    private void confirm(HttpExchange ex) {
        try {
            String hash = form(ex).get("hash");
            for (Map.Entry<String, Session> e : sessions.entrySet()) {
                String p12 = e.getValue().pkcs12;
                if (p12 != null && hex(MessageDigest.getInstance("SHA-256").digest(Base64.getMimeDecoder().decode(p12))).equalsIgnoreCase(hash)) {
                    sessions.remove(e.getKey());
                }
            }
            IssueServer.send(ex, 200, "{resultCode=2000}{message=}");
        } catch (Exception e) {
            IssueServer.send(ex, 500, "");
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : IssueServer.read(ex.getRequestBody()).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
