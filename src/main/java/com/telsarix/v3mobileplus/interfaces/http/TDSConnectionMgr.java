package com.telsarix.v3mobileplus.interfaces.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the root check's auth token to the TDS server and hands its answer (a result code) back.
 * The server address is the setting {@code v3.tds.url}; without it, or when the server can't be
 * reached, the answer is "-4".
 */
public class TDSConnectionMgr {
    public interface TDSConnectionCallback {
        void onTDSResult(String result);
    }

    public void reuqestTdsAuth(String authToken, TDSConnectionCallback callback) {
        if (authToken == null || authToken.isEmpty()) {
            return;
        }
        new Thread(() -> callback.onTDSResult(post(authToken))).start();
    }

    private String post(String authToken) {
        String address = System.getProperty("v3.tds.url");
        if (address == null) {
            return "-4";
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(authToken.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString("UTF-8").trim();
            }
        } catch (Exception e) {
            return "-4";
        }
    }
}
