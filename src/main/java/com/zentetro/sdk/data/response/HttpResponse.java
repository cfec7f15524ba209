/*
 * Reads an OkHttp response once into a success flag and a body string; the cache is keyed by the
 * request's full URL string.
 */
package com.zentetro.sdk.data.response;

import com.zentetro.sdk.network.ETagCache;

import java.io.IOException;

import okhttp3.Response;

/**
 * HTTP 응답 본문. 304 Not Modified 이면 ETagCache 에 남겨 둔 본문을 쓰고, 200 이면 ETag 와 함께 저장한다.
 */
public class HttpResponse {
    private final boolean success;
    private final String body;

    public HttpResponse(Response response, ETagCache cache) throws IOException {
        String url = response.request().url().toString();
        // A 304 with nothing cached falls through to the normal path, where success is false
        // because 304 is not 2xx, and the body is whatever the server sent.
        if (response.code() == 304 && cache.get(url) != null) {
            success = true;
            body = cache.get(url);
        } else {
            success = response.isSuccessful();
            body = response.body() == null ? "" : response.body().string();
            String etag = response.header("ETag");
            // Only successful answers with an ETag are cached; for example, a 500 that carries an
            // ETag is not stored.
            if (success && etag != null) {
                cache.put(url, etag, body);
            }
        }
        // The response is closed here, so it cannot be read again afterwards.
        response.close();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }
}
