// Small working replacement for the voice assistant's STT/NLU/menu service (a remote server that
// can't be had here), on 127.0.0.1. It keeps the menu DB version that was uploaded, answers a
// typed or spoken question with the screen it asks for, and takes uploaded audio. Speech
// recognition itself is an engine that is not rebuilt: /stt answers with the text set by heard().
// Point the app at it with -Dzentetro.serviceUrl=... and -Dzentetro.sttUrl=... (url()).
package com.zentetro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceServiceStandIn {
    private static final String[] REQUEST_WORDS = {"보여줘", "안내해줘", "알려줘", "이동해줘"};

    private final HttpServer server;
    private volatile String menuVersion;
    private volatile String heard = "";
    public volatile int audioBytes;
    public volatile int uploadedBytes;

    public VoiceServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/kiwoom/v1/checkMenuVersion", ex -> {
            JSONObject req = json(ex);
            String yn = req.optString("menu_ver").equals(menuVersion) ? "Y" : "N";
            reply(ex, "{\"success\":true,\"body\":{\"result_yn\":\"" + yn + "\"}}");
        });
        server.createContext("/api/kiwoom/v1/insertMenuDB", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("name=\"menu_ver\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)").matcher(body);
            String version = m.find() ? m.group(1) : "";
            if (version.equals(menuVersion)) {
                reply(ex, "{\"success\":false,\"retCd\":\"KW901\",\"message\":\"exists\"}");
                return;
            }
            menuVersion = version;
            reply(ex, "{\"success\":true,\"retCd\":\"0000\",\"message\":\"saved\"}");
        });
        server.createContext("/api/nlu/utterance", ex -> {
            JSONObject req = json(ex);
            String utterance = req.optString("utterance").replaceAll("[\"\u201C\u201D]", "").trim();
            String screen = utterance;
            String type = "QUESTION";
            for (String word : REQUEST_WORDS) {
                if (utterance.endsWith(word)) {
                    screen = utterance.substring(0, utterance.length() - word.length()).trim();
                    type = "MENU";
                }
            }
            JSONObject body = new JSONObject();
            try {
                body.put("screen_name", screen);
                body.put("screen_num", String.valueOf(Math.abs(screen.hashCode())));
                body.put("service_type", type);
                reply(ex, new JSONObject().put("success", true).put("body", body).toString());
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.createContext("/stt", ex -> {
            audioBytes = ex.getRequestBody().readAllBytes().length;
            reply(ex, "{\"text\":" + JSONObject.quote(heard) + "}");
        });
        server.createContext("/api/stt", ex -> {
            uploadedBytes = ex.getRequestBody().readAllBytes().length;
            reply(ex, "{\"success\":true,\"retCd\":\"0000\",\"message\":\"" + uploadedBytes + " bytes\"}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void heard(String text) {
        heard = text;
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject json(HttpExchange ex) throws IOException {
        try {
            return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
