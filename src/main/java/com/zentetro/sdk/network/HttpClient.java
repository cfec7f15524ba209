/*
 * Builds one prepared OkHttp Call from the builder's settings; nothing is sent until the caller
 * executes or enqueues getCall(). Each builder() call creates a new OkHttpClient with one timeout
 * for both connect and read, an optional cookie jar and optional body logging. POST is the
 * default, and GET puts the parameters into the URL's query. The bearer token and the cached ETag
 * are added as headers after the method is chosen.
 */
package com.zentetro.sdk.network;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.core.ZentetroAPI;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * SDK 공통 HTTP 요청. POST 는 JSON 본문(또는 주어진 본문), GET 은 파라미터를 쿼리로 보낸다.
 */
public class HttpClient {
    private final Call call;

    private HttpClient(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

    public static class Builder {
        private String url;
        private CookieJar cookieJar;
        private ETagCache cache;
        private boolean logging;
        private ZentetroAPI.LogListener logListener;
        /**
         * On by default, so each request carries the global JWT unless addJWTToken(false) is
         * called.
         */
        private boolean jwtToken = true;
        private boolean post = true;
        private String jsonData;
        private Map<String, String> parameter;
        private RequestBody body;
        /**
         * In seconds; used for both the connect timeout and the read timeout.
         */
        private int timeout = 30;

        public Builder setUrl(String url) { this.url = url; return this; }
        public Builder setCookie(CookieJar cookieJar) { this.cookieJar = cookieJar; return this; }
        public Builder setCache(ETagCache cache) { this.cache = cache; return this; }
        public Builder isLogging(boolean logging) { this.logging = logging; return this; }
        public Builder setLogListener(ZentetroAPI.LogListener listener) { this.logListener = listener; return this; }
        public Builder addJWTToken(boolean add) { this.jwtToken = add; return this; }
        public Builder isPost(boolean post) { this.post = post; return this; }
        public Builder setJsonData(String json) { this.jsonData = json; return this; }
        public Builder setParameter(Map<String, String> parameter) { this.parameter = parameter; return this; }
        public Builder setBody(RequestBody body) { this.body = body; return this; }
        public Builder setTimeout(int seconds) { this.timeout = seconds; return this; }

        public HttpClient builder() {
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS);
            if (cookieJar != null) client.cookieJar(cookieJar);
            if (logging) {
                HttpLoggingInterceptor interceptor = logListener == null
                        ? new HttpLoggingInterceptor()
                        : new HttpLoggingInterceptor(logListener::log);
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                client.addInterceptor(interceptor);
            }

            Request.Builder request = new Request.Builder();
            if (post) {
                request.url(url);
                // An explicit body wins over jsonData; with neither set, "{}" is sent as
                // application/json.
                RequestBody requestBody = body != null ? body
                        : RequestBody.create(jsonData == null ? "{}" : jsonData, MediaType.parse("application/json; charset=utf-8"));
                request.post(requestBody);
            } else {
                // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, such as
                // one without an http or https scheme. Parameters are used only for GET and are
                // ignored for POST.
                HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
                if (parameter != null) {
                    for (Map.Entry<String, String> entry : parameter.entrySet()) {
                        httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                request.url(httpUrl.build()).get();
            }
            // The header is added whenever the global token is non-null, whatever its content.
            if (jwtToken && ZentetroConfig.jwtToken != null) {
                request.header("Authorization", "Bearer " + ZentetroConfig.jwtToken);
            }
            // The ETag is looked up by the url exactly as given to setUrl, and sending it lets the
            // server answer 304.
            if (cache != null && cache.getETag(url) != null) {
                request.header("If-None-Match", cache.getETag(url));
            }
            // Each build makes a new OkHttpClient, so connection pools are not shared between
            // requests.
            return new HttpClient(client.build().newCall(request.build()));
        }
    }
}
