package com.ellazo.kezc.cert.util.certcopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form POSTs to the certificate relay. Each answer is the relay's text, a run of "{key=value}" pairs
 * that the relay threads parse.
 */
public class HTTPSRequest {

    private static final HTTPSRequest instance = new HTTPSRequest();

    public static HTTPSRequest getInstance() {
        return instance;
    }

    /** Asks for a new auth code (session) under which one certificate can be carried. */
    public String reqRelayAuthCode(String url) throws ResponseException {
        return post(url, "");
    }

    /** Uploads the signed, password-protected certificate under the auth code. */
    public String sendRelayCert(String url, String authCode, String signature, String signCert, String pkcs12) throws ResponseException {
        return post(url, "authcode=" + enc(authCode) + "&signature=" + enc(signature)
                + "&signcert=" + enc(signCert) + "&pkcs12=" + enc(pkcs12));
    }

    /** Downloads the certificate left under the auth code. */
    public String reqRelayCert(String url, String authCode) throws ResponseException {
        return post(url, "authcode=" + enc(authCode));
    }

    /** Tells the relay that the certificate with this SHA-256 hash has arrived. */
    public String sendRelayCertOk(String url, String certHash) throws ResponseException {
        return post(url, "hash=" + enc(certHash));
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private String post(String url, String form) throws ResponseException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(form.getBytes("UTF-8"));
                os.flush();
            } finally {
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ResponseException("HTTP responseCode = " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) baos.write(buf, 0, n);
            } finally {
                in.close();
            }
            return new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new ResponseException(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
