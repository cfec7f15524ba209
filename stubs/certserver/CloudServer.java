// Stand-in for the cloud certificate service that com.seltavel.cloud.Client calls: the
// length-prefixed JSON operations ("operate") with members, devices, certificates and delegations
// kept in memory. It also serves the D-Day check (HTTPS GET, see startDDay).
package certserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Members (name, phone, birthday), their devices (public key), certificates (cert, encrypted key,
 * PIN-sealed seed, PIN failure count; five failures lock it; a renewed certificate replaces the older
 * one of the same subject) and delegations of a certificate to
 * another member. A certificate download needs a signature of a fresh challenge by the device key;
 * the device then reports whether the PIN opened the seed. Result codes as CloudAPIException.
 */
public class CloudServer extends FramedJsonServer {
    public static final int MAX_PIN_ERRORS = 5;

    private final Map<String, JSONObject> members = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> certs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<>();
    private final List<String> bills = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    private volatile String dday = "2000-01-01 00:00:00";
    private com.sun.net.httpserver.HttpsServer ddayServer;
    private java.security.cert.X509Certificate ddayCA;

    public CloudServer() throws IOException {
        super();
    }

    /** On the port the app's settings name ("Cloud NPKI Server Port"). */
    public CloudServer(int port) throws IOException {
        super(port);
    }

    /** The service start date the D-Day check reads, "yyyy-MM-dd HH:mm:ss". */
    public void setDDay(String dday) {
        this.dday = dday;
    }

    public synchronized List<String> getBillTrail() {
        return new ArrayList<>(bills);
    }

    /**
     * Serves the D-Day check over HTTPS on a second port of this server: GET answers
     * {"dday": "yyyy-MM-dd HH:mm:ss"}. The certificate (for 127.0.0.1) is made by a TestCA, whose
     * CA certificate a client must trust. Returns the URL.
     */
    public String startDDay() throws Exception {
        return startDDay(0);
    }

    /** On that port (0: any free one). */
    public synchronized String startDDay(int port) throws Exception {
        if (ddayServer == null) {
            kicaserver.TestCA ca = new kicaserver.TestCA();
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            java.security.KeyPair kp = g.generateKeyPair();
            java.security.cert.X509Certificate cert = ca.issue("CN=127.0.0.1", kp.getPublic(), kicaserver.TestCA.POLICY_PERSONAL);
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            ks.load(null);
            ks.setKeyEntry("dday", kp.getPrivate(), new char[0], new java.security.cert.Certificate[] {cert, ca.getCACertificate()});
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ddayCA = ca.getCACertificate();
            ddayServer = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
            ddayServer.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
            ddayServer.createContext("/", exchange -> {
                byte[] body = ("{\"dday\":\"" + dday + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            ddayServer.start();
        }
        return "https://127.0.0.1:" + ddayServer.getAddress().getPort() + "/dday/dday.json";
    }

    /** The CA certificate behind the D-Day server's certificate. */
    public java.security.cert.X509Certificate getDDayCA() {
        return ddayCA;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (ddayServer != null) ddayServer.stop(0);
    }

    @Override
    protected synchronized JSONObject handle(JSONObject req) throws Exception {
        String op = req.getString("operate");
        if (op.equals("REQ_REG_MEMBER")) {
            String userId = "U" + ids.incrementAndGet();
            members.put(userId, new JSONObject().put("name", req.optString("name")).put("phone", req.optString("phone_number"))
                    .put("birthday", req.optString("birthday")));
            return ok().put("user_id", userId);
        }
        if (op.equals("REQ_NATION_CODE")) {
            return ok().put("nations", new JSONArray().put(new JSONObject().put("nation_code", "82").put("nation_name", "대한민국")));
        }
        String userId = req.optString("user_id");
        if (!members.containsKey(userId)) return fail(5101, "회원이 아닙니다.");
        if (op.equals("REQ_REG_DEVICE")) {
            String deviceId = "D" + ids.incrementAndGet();
            devices.put(deviceId, new JSONObject().put("user_id", userId).put("pub_key", req.getString("pub_key")));
            return ok().put("device_id", deviceId);
        }
        JSONObject device = devices.get(req.optString("device_id"));
        if (device == null || !userId.equals(device.getString("user_id"))) return fail(5110, "등록되지 않은 기기입니다.");
        switch (op) {
            case "REQ_CONNECT_IN":
                return ok();
            case "REQ_CERT_LIST":
                return ok().put("certs", list(userId, req.optBoolean("include_acceptance")));
            case "REQ_BEFORE_INSERT_CERT":
                return ok();
            case "REQ_INSERT_CERT": {
                JSONArray in = req.getJSONArray("certs");
                JSONArray idsOut = new JSONArray();
                for (int i = 0; i < in.length(); i++) {
                    JSONObject c = in.getJSONObject(i);
                    // a renewed certificate replaces the member's older one of the same subject
                    for (JSONObject old : new ArrayList<>(certs.values())) {
                        if (!userId.equals(old.getString("owner")) || !old.optString("subject_dn").equals(c.optString("subject_dn"))) continue;
                        if (old.optString("cert_end_date").compareTo(c.optString("cert_end_date")) > 0) return fail(5153, "최신 인증서가 이미 등록되어 있습니다.");
                        certs.remove(old.getString("cert_id"));
                    }
                    String id = "C" + ids.incrementAndGet();
                    c.put("cert_id", id).put("owner", userId).put("error_count", 0).put("is_lock", "N");
                    certs.put(id, c);
                    idsOut.put(id);
                }
                return ok().put("cert_ids", idsOut);
            }
            case "REQ_BEFORE_CERT":
            case "REQ_BEFORE_UPDATE_PWD": {
                byte[] plain = new byte[32];
                new SecureRandom().nextBytes(plain);
                challenges.put(req.getString("device_id"), plain);
                JSONObject r = ok().put("plain", b64(plain));
                if (op.equals("REQ_BEFORE_UPDATE_PWD")) r.put("certs", details(userId, req.getJSONArray("cert_ids"), false, true));
                return r;
            }
            case "REQ_CERT": {
                byte[] plain = challenges.remove(req.getString("device_id"));
                if (plain == null || !verify(device, plain, req.optString("sign"))) return fail(5116, "기기 서명을 확인할 수 없습니다.");
                boolean acceptance = req.optBoolean("is_acceptance");
                JSONArray out = details(userId, req.getJSONArray("cert_ids"), acceptance, false);
                if (out == null) return fail(5407, "인증서가 존재하지 않습니다.");
                for (int i = 0; i < out.length(); i++) {
                    if ("Y".equals(certs.get(out.getJSONObject(i).getString("cert_id")).optString("is_lock"))) {
                        return fail(acceptance ? 5182 : 5180, "인증서가 잠겼습니다.");
                    }
                }
                byte[] next = new byte[32];
                new SecureRandom().nextBytes(next);
                challenges.put(req.getString("device_id"), next);
                return ok().put("certs", out).put("plain", b64(next));
            }
            case "REQ_REG_VALID_PWD": {
                JSONArray checks = req.getJSONArray("cert_ids");
                JSONArray counts = new JSONArray();
                boolean allValid = true;
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject check = checks.getJSONObject(i);
                    JSONObject c = certs.get(check.getString("cert_id"));
                    if (c == null) return fail(5407, "인증서가 존재하지 않습니다.");
                    if (check.optBoolean("valid_pwd")) {
                        c.put("error_count", 0);
                    } else {
                        allValid = false;
                        int n = c.getInt("error_count") + 1;
                        c.put("error_count", n).put("is_lock", n >= MAX_PIN_ERRORS ? "Y" : "N");
                    }
                    counts.put(new JSONObject().put("cert_id", c.getString("cert_id")).put("error_count", c.getInt("error_count"))
                            .put("max_error_count", MAX_PIN_ERRORS).put("is_lock", c.getString("is_lock")));
                }
                if (allValid) return ok();
                return fail(5150, "PIN이 일치하지 않습니다.").put("pin_fail_count", counts).put("is_acceptance", req.optBoolean("is_acceptance"));
            }
            case "REQ_UPDATE_PWD": {
                JSONArray in = req.getJSONArray("certs");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject c = certs.get(in.getJSONObject(i).getString("cert_id"));
                    if (c == null || !userId.equals(c.getString("owner"))) return fail(5407, "인증서가 존재하지 않습니다.");
                    c.put("seed", in.getJSONObject(i).getString("new_seed"));
                }
                return ok();
            }
            case "REQ_DELETE_CERT": {
                JSONArray in = req.getJSONArray("cert_ids");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject c = certs.get(in.getString(i));
                    if (c == null || !userId.equals(c.getString("owner"))) return fail(5407, "인증서가 존재하지 않습니다.");
                    certs.remove(in.getString(i));
                }
                return ok();
            }
            case "REQ_ACTIVE_CERT": {
                JSONArray in = req.getJSONArray("cert_ids");
                for (int i = 0; i < in.length(); i++) {
                    JSONObject c = certs.get(in.getString(i));
                    if (c == null) return fail(5407, "인증서가 존재하지 않습니다.");
                    c.put("is_lock", "N").put("error_count", 0);
                }
                return ok();
            }
            case "REQ_SET_BILL_TRAIL":
                bills.add(req.optString("cert_id") + ":" + req.optString("action") + ":" + req.optInt("count"));
                return ok();
            case "REQ_DELEGATION": {
                JSONObject c = certs.get(req.optString("cert_id"));
                if (c == null || !userId.equals(c.getString("owner"))) return fail(5407, "인증서가 존재하지 않습니다.");
                String to = null;
                for (Map.Entry<String, JSONObject> m : members.entrySet()) {
                    if (m.getValue().getString("phone").equals(req.optString("phone_number"))) to = m.getKey();
                }
                if (to == null) return fail(5253, "사용자 검색에 실패하였습니다.");
                if (to.equals(userId)) return fail(5252, "본인에게 위임할 수 없습니다.");
                if (c.has("delegate")) return fail(5251, "상대가 이미 인증서를 위임받았습니다.");
                c.put("delegate", to).put("accepted", false).put("acc_expire_date", req.optString("expire_date"));
                history(c, "위임", userId);
                return ok();
            }
            case "REQ_DELEGATION_CERT_LIST": {
                JSONArray out = new JSONArray();
                for (JSONObject c : certs.values()) if (userId.equals(c.getString("owner")) && c.has("delegate")) out.put(info(c, false));
                return ok().put("certs", out);
            }
            case "REQ_ACCEPTANCE_CERT_LIST": {
                JSONArray out = new JSONArray();
                for (JSONObject c : certs.values()) if (userId.equals(c.optString("delegate"))) out.put(info(c, true));
                return ok().put("certs", out);
            }
            case "REQ_ACCEPTANCE": {
                JSONObject c = certs.get(req.optString("cert_id"));
                if (c == null || !userId.equals(c.optString("delegate"))) return fail(5256, "위임 요청이 이루어지지 않았습니다.");
                if (req.optInt("acceptance_result") == 1) {
                    if (c.optBoolean("accepted")) return fail(5255, "이미 수임된 인증서입니다.");
                    c.put("accepted", true);
                    history(c, "수임", userId);
                } else {
                    c.remove("delegate");
                    c.remove("accepted");
                    history(c, "수임 거절", userId);
                }
                return ok();
            }
            case "REQ_CERT_DELEGATION_HISTORY": {
                JSONObject c = certs.get(req.optString("cert_id"));
                if (c == null) return fail(5407, "인증서가 존재하지 않습니다.");
                return ok().put("history", c.optJSONArray("history") == null ? new JSONArray() : c.getJSONArray("history"));
            }
            case "REQ_DELETE_DELEGATION_CERT":
            case "REQ_DELETE_ACCEPTANCE_CERT": {
                JSONObject c = certs.get(req.optString("cert_id"));
                boolean owner = c != null && userId.equals(c.getString("owner"));
                if (c == null || !(owner || userId.equals(c.optString("delegate")))) return fail(5407, "인증서가 존재하지 않습니다.");
                c.remove("delegate");
                c.remove("accepted");
                history(c, owner ? "위임 해지" : "수임 삭제", userId);
                return ok();
            }
            default:
                return fail(5000, "지원하지 않는 요청입니다: " + op);
        }
    }

    private JSONArray list(String userId, boolean includeAcceptance) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : certs.values()) {
            if (userId.equals(c.getString("owner"))) out.put(info(c, false));
            else if (includeAcceptance && userId.equals(c.optString("delegate")) && c.optBoolean("accepted")) out.put(info(c, true));
        }
        return out;
    }

    private static JSONObject info(JSONObject c, boolean acceptance) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"cert_id", "subject_dn", "issue_dn", "serial", "oid", "cert_start_date", "cert_end_date", "is_lock", "error_count"}) {
            if (c.has(k)) o.put(k, c.get(k));
        }
        o.put("is_acceptance", acceptance);
        if (acceptance && c.has("acc_expire_date")) o.put("acc_expire_date", c.getString("acc_expire_date"));
        return o;
    }

    /** The stored certificates of ids that userId may download; null when one is missing. */
    private JSONArray details(String userId, JSONArray idList, boolean acceptance, boolean forPinChange) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < idList.length(); i++) {
            JSONObject c = certs.get(idList.getString(i));
            if (c == null) return null;
            boolean allowed = acceptance ? userId.equals(c.optString("delegate")) && c.optBoolean("accepted") : userId.equals(c.getString("owner"));
            if (!allowed) return null;
            JSONObject d = new JSONObject().put("cert_id", c.getString("cert_id")).put("cert", c.getString("cert")).put("key", c.getString("key"));
            if (c.has("kmcert")) d.put("kmcert", c.getString("kmcert")).put("kmkey", c.getString("kmkey"));
            d.put(forPinChange ? "old_seed" : "seed", c.getString("seed"));
            out.put(d);
        }
        return out;
    }

    private void history(JSONObject c, String what, String userId) throws Exception {
        if (!c.has("history")) c.put("history", new JSONArray());
        String name = members.get(userId).getString("name");
        c.getJSONArray("history").put(new JSONObject().put("service_name", what).put("name", name)
                .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
    }

    private static boolean verify(JSONObject device, byte[] plain, String sign) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(device.getString("pub_key")))));
            s.update(plain);
            return s.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("result_code", 0).put("result_msg", "OK");
    }

    private static JSONObject fail(int code, String message) throws Exception {
        return new JSONObject().put("result_code", code).put("result_msg", message);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
