package com.selvetra.ks;

import android.content.Context;
import android.util.Base64;

import com.dalronia.securedata.ProtectedData;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Hashtable;

/**
 * Certificate issue, renewal and revocation with a CA. Each request is one JSON object framed by
 * a 4-byte big-endian length; the CA answers the same way with "code", "message" and, for issue
 * and renewal, "cert" (Base64 DER). Codes: CMP200 issued, CMP201 renewed, CMP202 revoked.
 */
public class KSCmp {
    /** Issues a new certificate for the reference number / authorisation code and stores it in NPKI. */
    public Hashtable<String, Object> issue(String refNum, String authCode, ProtectedData password, String host, int port,
                                           int timeoutSec, int keySize, Context context) {
        byte[] pw = null;
        try {
            pw = password.getData();
            KSUtil.isValidPasswordEx(pw);
            keyBits = keySize * 8;
            Issued issued = requestIssue(refNum, authCode, pw, host, port, timeoutSec);
            if (!"CMP200".equals(issued.result.get("CODE"))) return issued.result;
            if (!KSCertificateManager.saveCertAndKey(issued.cert, issued.key, context)) return result("CMP306", -1006);
            return issued.result;
        } catch (KSException e) {
            return result("CMP" + (-e.getErrorCode()), e.getErrorCode());
        } finally {
            KSUtil.removeBytes(pw);
        }
    }

    /** Renews the certificate in the folder certPath; the new key keeps the same password. */
    public Hashtable<String, Object> update(String certPath, ProtectedData password, String host, int port,
                                            int timeoutSec, int keySize, Context context) {
        byte[] pw = null;
        try {
            pw = password.getData();
            KSCertificate old = new KSCertificate(KSUtil.readFile(KSUtil.makeSignCertFilePath(certPath)), certPath);
            byte[] oldKey = new KSPkcs8Util().getDecryptedPrivateKey(old.getKeyByteArray(), pw);
            keyBits = keySize * 8;
            Issued issued = requestUpdate(old.getCertByteArray(), oldKey, pw, host, port, timeoutSec);
            if (!"CMP201".equals(issued.result.get("CODE"))) return issued.result;
            KSCertificateManager.deleteCert(old);
            if (!KSCertificateManager.saveCertAndKey(issued.cert, issued.key, context)) {
                KSCertificateManager.saveCertAndKey(old.getCertByteArray(), old.getKeyByteArray(), context);
                return result("CMP306", -1006);
            }
            return issued.result;
        } catch (KSException e) {
            return result("CMP" + (-e.getErrorCode()), e.getErrorCode());
        } catch (Exception e) {
            return result("CMP303", -1003);
        } finally {
            KSUtil.removeBytes(pw);
        }
    }

    /** RSA key size in bits for the next issue or renewal request; callers give keySize in bytes (256 for 2048 bits). */
    private int keyBits = 2048;

    /** Outcome of a CA request: the result table and, on success, the certificate and encrypted key. */
    protected static class Issued {
        public Hashtable<String, Object> result;
        public byte[] cert;
        public byte[] key;
    }

    protected Issued requestIssue(String refNum, String authCode, byte[] pw, String host, int port, int timeoutSec) throws KSException {
        try {
            KeyPair kp = newKeyPair(keyBits);
            byte[] random = newRandom();
            JSONObject req = new JSONObject()
                    .put("op", "issue").put("ref_num", refNum).put("auth_code", authCode)
                    .put("pub_key", b64(kp.getPublic().getEncoded())).put("random", b64(random));
            return finish(call(host, port, timeoutSec, req), kp, random, pw);
        } catch (KSException e) {
            throw e;
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    protected Issued requestUpdate(byte[] oldCert, byte[] oldPriKey, byte[] pw, String host, int port, int timeoutSec) throws KSException {
        try {
            KeyPair kp = newKeyPair(keyBits);
            byte[] random = newRandom();
            JSONObject req = new JSONObject()
                    .put("op", "update").put("cert", b64(oldCert))
                    .put("pub_key", b64(kp.getPublic().getEncoded())).put("random", b64(random))
                    .put("sign", b64(proof(oldPriKey, kp.getPublic().getEncoded())));
            return finish(call(host, port, timeoutSec, req), kp, random, pw);
        } catch (KSException e) {
            throw e;
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    protected Hashtable<String, Object> requestRevoke(byte[] cert, byte[] priKey, String host, int port, int timeoutSec) throws KSException {
        try {
            JSONObject req = new JSONObject().put("op", "revoke").put("cert", b64(cert)).put("sign", b64(proof(priKey, cert)));
            JSONObject res = call(host, port, timeoutSec, req);
            return result(res.optString("code"), res.optString("message"));
        } catch (KSException e) {
            throw e;
        } catch (Exception e) {
            throw new KSException(-1001);
        }
    }

    private Issued finish(JSONObject res, KeyPair kp, byte[] random, byte[] pw) throws Exception {
        Issued out = new Issued();
        out.result = result(res.optString("code"), res.optString("message"));
        if (res.has("cert")) {
            out.cert = Base64.decode(res.getString("cert"), Base64.NO_WRAP);
            byte[] pki = KSPkcs8Util.withRandom(kp.getPrivate().getEncoded(), random);
            out.key = new KSPkcs8Util().encryptPrivateKey(pki, pw);
            KSUtil.removeBytes(pki);
            out.result.put("CERT", out.cert);
        }
        return out;
    }

    /** Signature of data with a decrypted key, proving possession to the CA. */
    protected static byte[] proof(byte[] priKey, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(KSPkcs8Util.toPrivateKey(priKey));
        s.update(data);
        return s.sign();
    }

    protected static JSONObject call(String host, int port, int timeoutSec, JSONObject req) throws KSException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutSec * 1000);
            socket.setSoTimeout(timeoutSec * 1000);
            byte[] body = req.toString().getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);
            return new JSONObject(new String(answer, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new KSException("CA 서버에 연결할 수 없습니다.");
        }
    }

    private static KeyPair newKeyPair(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    private static byte[] newRandom() {
        byte[] r = new byte[20];
        new SecureRandom().nextBytes(r);
        return r;
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    protected static Hashtable<String, Object> result(String code, Object message) {
        Hashtable<String, Object> r = new Hashtable<>();
        r.put("CODE", code);
        r.put("MESSAGE", message instanceof Integer ? KSUtil.getTranslator().TranslateErrorCode((Integer) message) : String.valueOf(message));
        return r;
    }

}
