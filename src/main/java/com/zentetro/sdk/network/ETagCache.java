package com.zentetro.sdk.network;

import java.util.HashMap;
import java.util.Map;

/**
 * 주소별 ETag 와 응답 본문. 요청 때 If-None-Match 로 보내고, 304 이면 저장된 본문을 쓴다.
 */
public class ETagCache {
    private final Map<String, String[]> entries = new HashMap<>();

    public synchronized void put(String url, String etag, String body) {
        entries.put(url, new String[]{etag, body});
    }

    public synchronized String getETag(String url) {
        String[] entry = entries.get(url);
        return entry == null ? null : entry[0];
    }

    public synchronized String get(String url) {
        String[] entry = entries.get(url);
        return entry == null ? null : entry[1];
    }
}
