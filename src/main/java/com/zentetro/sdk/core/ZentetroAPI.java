/*
 * Wraps the SDK's backend calls: RSA-protected login, natural-language analysis of an utterance,
 * text-to-speech, upload of recorded audio, plain text download, and building the follow-up web
 * page or spoken reply from an analysis result. Network methods run on a shared cached thread
 * pool, build an HttpClient with a shared cookie handler and ETag cache, and report back through
 * the single APICallback. Each result arrives as onAPIResult with a request code per operation
 * (100 login, 201 analysis, 101 speech, 996 upload, 997 text file, and so on). Failures arrive as
 * code 999 with an ErrorData holding the originating code. A successful login stores the JWT in
 * ZentetroConfig, where later token-bearing calls and the result page read it, so login must come
 * first.
 */
package com.zentetro.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.R;
import com.zentetro.sdk.data.request.LoginRequest;
import com.zentetro.sdk.data.request.NLURequest;
import com.zentetro.sdk.data.request.WebRequest;
import com.zentetro.sdk.data.response.BaseModel;
import com.zentetro.sdk.data.response.Entities;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.data.response.HttpResponse;
import com.zentetro.sdk.data.response.LoginTokenModel;
import com.zentetro.sdk.data.response.NLUResultModel;
import com.zentetro.sdk.data.response.NLUResultResponse;
import com.zentetro.sdk.data.response.RsaKeyModel;
import com.zentetro.sdk.data.response.TTSModel;
import com.zentetro.sdk.data.response.TTSResponse;
import com.zentetro.sdk.network.ETagCache;
import com.zentetro.sdk.network.HttpClient;
import com.zentetro.sdk.utils.ZentetroUtil;
import com.zentetro.sdk.utils.Logger;
import com.zentetro.sdk.utils.SharedPref;
import com.zentetro.sdk.utils.network.TranJson;
import com.zentetro.sdk.utils.secure.RSAUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Callbacks from the network methods run on pool threads, while getResultPage, getReAskPage,
 * getFailPage and getTURNData report on the calling thread, so the callback must cope with both.
 */
public class ZentetroAPI {
    private final Context mContext;
    private final APICallback mAPICallBack;
    /**
     * One cookie store per instance, wrapped anew by getCookieJar for every request, so cookies
     * set by one call are sent on later calls made through this object.
     */
    private final CookieHandler cookieHandler;
    /**
     * Cached pool: each queued request gets an idle or new thread, so several requests can be in
     * flight at once and their callbacks may arrive in any order.
     */
    private final ExecutorService executorService;
    /**
     * Shared between every HttpClient and HttpResponse built here, so ETag data from one response
     * is available to later requests.
     */
    private final ETagCache responseCache = new ETagCache();
    /**
     * Read by encryptLoginRequest; because getEncKey hands out this same list, keys added by a
     * caller also get encrypted.
     */
    private final ArrayList<String> encKey = new ArrayList();
    private boolean isLogEnable = false;
    /**
     * Passed to each HttpClient when the request is built, so setting it affects only requests
     * started afterwards.
     */
    private LogListener listener;

    public ZentetroAPI(Context context, APICallback callBack) {
        this.mContext = context;
        this.mAPICallBack = callBack;
        cookieHandler = new CookieManager();
        executorService = Executors.newCachedThreadPool();

        // Login parameters whose values are RSA-encrypted before sending
        encKey.add("email");
        encKey.add("password");
        encKey.add("companyId");
        encKey.add("emn");
        encKey.add("userId");
    }

    /**
     * Receives log text from HttpClient when logging is turned on through setLogEnable.
     */
    public interface LogListener {
        void log(String message);
    }

    private CookieJar getCookieJar() {
        return new JavaNetCookieJar(cookieHandler);
    }

    public void setListener(LogListener listener) {
        this.listener = listener;
    }

    public void setLogEnable(boolean isLogEnable) {
        this.isLogEnable = isLogEnable;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter which login
     * fields are encrypted.
     */
    public ArrayList<String> getEncKey() {
        return encKey;
    }

    /**
     * Default does nothing; callers subclass it and switch on requestCode, checking for 999 and
     * reading ErrorData for the failed operation's code.
     */
    public static class APICallback {
        public void onAPIResult(int requestCode, Object param) {
        }
    }

    /**
     * Reports an exception as code 999, carrying the caller's code and the exception log text
     * built by ZentetroUtil.
     */
    public void sendError(int code, Exception e) {
        Logger.error(e);
        mAPICallBack.onAPIResult(999, new ErrorData(code, ZentetroUtil.getExceptionLog(e)));
    }

    public void sendError(int code, Throwable e) {
        Logger.error(e);
        mAPICallBack.onAPIResult(999, new ErrorData(code, ZentetroUtil.getExceptionLog(e)));
    }

    public void sendCallBack(int requestCode, Object data) {
        mAPICallBack.onAPIResult(requestCode, data);
    }

    // Encrypts the values of the keys in encKey with the RSA public key returned by the server
    private Map<String, String> encryptLoginRequest(String json, Map<String, String> loginMap) {
        // The key response must hold a body with modulus and exponent; if the body is missing, the
        // error is reported here and null tells login to stop without a second report.
        RsaKeyModel data = new Gson().fromJson(json, RsaKeyModel.class);

        if (data.getBody() == null) {
            mAPICallBack.onAPIResult(999, new ErrorData(100, mContext.getString(R.string.err_msg_zentetro_2)));
            return null;
        }
        String exponent = data.getBody().getRsaExponent();
        String modulus = data.getBody().getRsaModulus();

        Map<String, String> requestMap = new HashMap<>();

        // Copies every entry, encrypting only listed keys: for a map with email and deviceId,
        // email is replaced by its RSA ciphertext and deviceId passes through unchanged.
        for (Map.Entry<String, String> entry : loginMap.entrySet()) {
            if (encKey.contains(entry.getKey())) {
                requestMap.put(entry.getKey(), RSAUtils.getEncryptRSA(modulus, exponent, entry.getValue()));
            } else {
                requestMap.put(entry.getKey(), entry.getValue());
            }
        }
        return requestMap;
    }


    /**
     * Uses the configured service URLs for both the key request and the login request.
     */
    public void login(Map<String, String> loginMap) {
        login(null, null, loginMap);
    }

    /**
     * Two sequential requests on one pool thread: fetch the RSA key, then post the encrypted
     * credentials; the second is sent only if the first succeeds with a body.
     */
    public void login(final String loginCheckUrl, final String url, final Map<String, String> loginMap) {

        if (executorService == null) {
            Log.e("ZENTETRO_ERR", "API 객체가 초기화 되지 않았습니다.");
            return;
        }
        if (loginMap == null || loginMap.isEmpty()) {
            Logger.error("로그인 정보가 없습니다.");
            return;
        }
        executorService.execute(() -> {
            try {
                // An empty or null override URL falls back to the service URL plus the auth key
                // path; the same rule picks the login URL below.
                final String reqCheckLoginUrl = TextUtils.isEmpty(loginCheckUrl) ? ZentetroConfig.serviceUrl + ZentetroConfig.API.getAuthKeyUrl() : loginCheckUrl;

                HttpClient httpClient = new HttpClient.Builder()
                        .setUrl(reqCheckLoginUrl)
                        .setCookie(getCookieJar())
                        .setCache(responseCache)
                        .isLogging(isLogEnable)
                        .setLogListener(listener)
                        .addJWTToken(false)
                        .isPost(false)
                        .builder();

                // The key request is built without the JWT and with isPost(false), since no token
                // exists yet.
                Response response = httpClient.getCall().execute();

                if (response.isSuccessful() && response.body() != null) {

                    // Reading the body as a string consumes it, so the JSON is read once and
                    // handed to the encryption step.
                    String jsonResult = response.body().string();

                    Map<String, String> encryptedMap = encryptLoginRequest(jsonResult, loginMap);
                    if (encryptedMap == null) {
                        return;
                    }
                    TranJson requestData = new LoginRequest(encryptedMap);

                    final String reqLoginUrl = TextUtils.isEmpty(url) ? ZentetroConfig.serviceUrl + ZentetroConfig.API.getLoginUrl() : url;

                    // Reuses the same cookie handler, so any cookie set by the key response is
                    // sent with the login request.
                    httpClient = new HttpClient.Builder()
                            .setUrl(reqLoginUrl)
                            .setCookie(getCookieJar())
                            .setCache(responseCache)
                            .isLogging(isLogEnable)
                            .setLogListener(listener)
                            .setJsonData(requestData.getJSON())
                            .addJWTToken(false)
                            .builder();

                    response = httpClient.getCall().execute();
                    HttpResponse res = new HttpResponse(response, responseCache);

                    if (res.isSuccess()) {
                        String jsonData = res.getBody();
                        LoginTokenModel loginData = new Gson().fromJson(jsonData, LoginTokenModel.class);
                        // A successful HTTP status is not enough: the parsed body must exist and
                        // carry a non-empty token, otherwise code 999 is sent with the HTTP status
                        // and, when present, the server message.
                        if (loginData.getBody() == null) {
                            mAPICallBack.onAPIResult(999, new ErrorData(100, "로그인실패 CODE:" + response.code()));
                            return;
                        }
                        if (TextUtils.isEmpty(loginData.getBody().getToken())) {
                            mAPICallBack.onAPIResult(999, new ErrorData(100, "로그인실패 CODE:" + response.code() + "   MSG:" + loginData.getMessage()));
                            return;
                        }
                        // Stored globally, so every later request built with addJWTToken(true) and
                        // the result page's form data use this token.
                        ZentetroConfig.jwtToken = loginData.getBody().getToken();
                        mAPICallBack.onAPIResult(100, loginData.getBody());
                    } else {
                        mAPICallBack.onAPIResult(999, new ErrorData(100, "로그인실패 CODE:" + response.code()));
                    }
                } else {
                    // Error text includes the requested URL, status code and status message; the
                    // body is closed since it is not read on this path.
                    final String errorMsg = "REQ URL:\n" + response.request().url() + "\n\nRES CODE:: " + response.code() + "\nRES MSG:: " + response.message();
                    if (response.body() != null) response.body().close();
                    mAPICallBack.onAPIResult(999, new ErrorData(100, errorMsg));

                }
            } catch (Exception e) {
                // Any exception, including a parse failure or a null body, ends as code 999 with
                // the exception message.
                mAPICallBack.onAPIResult(999, new ErrorData(100, "로그인실패::" + e.getMessage()));
            }
        });
    }

    public void getNLPData(final String text) {
        getNLPData(null, text, null);
    }

    /**
     * Sends the utterance for intent analysis and reports the parsed body as code 201, with the
     * original text set back onto it as the utterance.
     */
    public void getNLPData(final String reqUrl, final String text, final String talkbotId) {
        if (executorService == null) {
            Log.e("ZENTETRO_ERR", "API 객체가 초기화 되지 않았습니다.");
            return;
        }
        executorService.execute(() -> {

            TranJson requestData;

            // Only the exact id "IBK" builds the request without the talkbot id; a null, empty or
            // other id uses the two-argument form.
            if (!TextUtils.isEmpty(talkbotId) && talkbotId.equals("IBK")) {
                requestData = new NLURequest(text);
            } else {
                requestData = new NLURequest(text, talkbotId);
            }

            try {
                String nlpUrl = TextUtils.isEmpty(reqUrl) ? ZentetroConfig.serviceUrl + ZentetroConfig.API.getNLPUrl() : reqUrl;

                HttpClient httpClient = new HttpClient.Builder()
                        .setUrl(nlpUrl)
                        .setCookie(getCookieJar())
                        .setCache(responseCache)
                        .isLogging(isLogEnable)
                        .setLogListener(listener)
                        .setJsonData(requestData.getJSON())
                        .builder();

                Response response = httpClient.getCall().execute();

                HttpResponse res = new HttpResponse(response, responseCache);

                // The body is parsed and pretty-printed for the log before the status is checked,
                // so a body that is not JSON throws here and reaches the catch as a 999 with the
                // exception message.
                String jsonResult = res.getBody();
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                Object jsonElement = gson.fromJson(jsonResult, Object.class);
                String prettyJson = gson.toJson(jsonElement);
                Logger.dev(prettyJson);

                if (res.isSuccess()) {
                    NLUResultModel data = new Gson().fromJson(jsonResult, NLUResultModel.class);

                    // The utterance is filled in locally because getResultPage later posts it to
                    // the result page.
                    data.getBody().setUtterance(text);

                    mAPICallBack.onAPIResult(201, data.getBody());
                } else {
                    // On a non-success status the raw response body is passed as the error text.
                    mAPICallBack.onAPIResult(999, new ErrorData(201, jsonResult));
                    return;
                }
            } catch (Exception e) {
                mAPICallBack.onAPIResult(999, new ErrorData(201, e.getMessage()));
            }
        });
    }

    /**
     * Builds the form-encoded post data for the intent's result page and reports it with the page
     * URL as code 202, for a web view to load; an empty URL or an encoding failure goes to
     * getFailPage instead.
     */
    public void getResultPage(final NLUResultResponse data) {

        try {
            if (TextUtils.isEmpty(data.getUrl())) {
                getFailPage(data);
                return;
            }

            StringBuilder postData = new StringBuilder();

            postData.append("JWT_TOKEN=");
            postData.append(URLEncoder.encode(ZentetroConfig.jwtToken, "UTF-8"));
            postData.append("&intent_code=");
            // An empty intent or utterance is sent as the literal text null, while empty entity
            // names and values are sent as empty strings.
            postData.append(URLEncoder.encode(TextUtils.isEmpty(data.getIntent()) ? "null" : data.getIntent(), "UTF-8"));
            postData.append("&utterance=");
            postData.append(URLEncoder.encode(!TextUtils.isEmpty(data.getUtterance()) ? data.getUtterance() : "null", "UTF-8"));

            if (data.getEntities() != null && !data.getEntities().isEmpty()) {

                ArrayList<Entities> entityList = data.getEntities();

                // Entities become indexed pairs: with two entities the data gains
                // entities[0].entity, entities[0].value, entities[1].entity and entities[1].value,
                // each URL-encoded.
                for (int i = 0; i < entityList.size(); i++) {
                    Entities entity = entityList.get(i);
                    postData.append("&entities[").append(i).append("].entity=").append(URLEncoder.encode(TextUtils.isEmpty(entity.getEntity()) ? "" : entity.getEntity(), "UTF-8"));
                    postData.append("&entities[").append(i).append("].value=").append(URLEncoder.encode(TextUtils.isEmpty(entity.getValue()) ? "" : entity.getValue(), "UTF-8"));
                }
            }
            mAPICallBack.onAPIResult(202, new WebRequest(ZentetroUtil.getUrl(data.getUrl()), postData.toString()));
        } catch (UnsupportedEncodingException e) {
            getFailPage(data);
        }
    }

    /**
     * Asks the user again: speech from ready-made TTS data is sent at once as code 101, otherwise
     * the ttsText is synthesized with code 203 and its result arrives later from a pool thread.
     */
    public void getReAskPage(NLUResultResponse data) {

        if (!TextUtils.isEmpty(data.getTts())) {
            TTSResponse response = new TTSResponse(data.getTts(), 203);
            mAPICallBack.onAPIResult(101, response);
        } else {
            getTTSBinary(data.getTtsText(), null, 203);
        }
        // Sent in both cases so the caller can show the re-ask text alongside the speech.
        mAPICallBack.onAPIResult(203, data.getTtsText());
    }

    /**
     * Counts a failed analysis in the engine; once the engine reports the maximum, code 205
     * replaces the spoken failure message.
     */
    public void getFailPage(NLUResultResponse data) {

        ZentetroSDK.getInstance().getEngine().addFailCount();

        if (ZentetroSDK.getInstance().getEngine().isMaxFailCount()) {
            mAPICallBack.onAPIResult(205, "API_NLU_FAIL_MAX");
        } else {

            // The spoken text is the server's TTS text when present, otherwise the app's failure
            // string; it is both synthesized with code 204 and sent as code 204 for display.
            final String text;
            if (TextUtils.isEmpty(data.getTts())) {
                text = mContext.getString(R.string.err_fail_title);
                getTTSBinary(text, null, 204);
            } else {
                text = data.getTts();
                getTTSBinary(text, null, 204);
            }
            mAPICallBack.onAPIResult(204, text);
        }
    }

    /**
     * Requests speech audio for text and reports it as code 101; requestCode and callBack are
     * copied onto the result so the receiver can tell which flow asked for it.
     */
    public void getTTSBinary(final String reqUrl, final String text, final String callBack, final int requestCode) {

        if (executorService == null) {
            Log.e("ZENTETRO_ERR", "API 객체가 초기화 되지 않았습니다.");
            return;
        }

        // Speech defaults to on; when the stored preference is off, a bundled binary loaded with
        // the name none is returned synchronously instead of making a request.
        boolean useTts = SharedPref.getInstance().getBoolean("KEY_PREF_USE_TTS", Boolean.TRUE);

        if (!useTts) {
            TTSResponse response = new TTSResponse(ZentetroUtil.loadTTSBinary(mContext, "none"), requestCode);
            if (!TextUtils.isEmpty(callBack)) response.setCallBack(callBack);
            mAPICallBack.onAPIResult(101, response);
            return;
        }

        // Marks the latest TTS request so older responses can be told apart
        final int session = text == null ? 0 : text.hashCode();

        // Written before the request is queued, so when several requests overlap the global value
        // holds the latest one and results carrying an older session can be recognized as stale.
        ZentetroConfig.ttsSession = session;


        executorService.execute(() -> {
            try {

                // The text is given both as a parameter map and as a JSON body; how HttpClient
                // combines them with isPost(false) is decided inside HttpClient.
                HashMap<String, String> parameterMap = new HashMap<>();
                parameterMap.put("text", text);

                JSONObject object = new JSONObject();
                object.put("text", text);

                String ttsUrl = TextUtils.isEmpty(reqUrl) ? ZentetroConfig.serviceUrl + ZentetroConfig.API.getTTSUrl() : reqUrl;

                HttpClient httpClient = new HttpClient.Builder()
                        .setUrl(ttsUrl)
                        .setCookie(getCookieJar())
                        .setCache(responseCache)
                        .isLogging(isLogEnable)
                        .setLogListener(listener)
                        .addJWTToken(true)
                        .isPost(false)
                        .setParameter(parameterMap)
                        .setJsonData(object.toString())
                        .builder();

                Response response = httpClient.getCall().execute();

                HttpResponse res = new HttpResponse(response, responseCache);

                if (res.isSuccess()) {
                    String jsonData = res.getBody();
                    TTSModel ttsData = new Gson().fromJson(jsonData, TTSModel.class);
                    if (!TextUtils.isEmpty(callBack))
                        ttsData.getItems().setCallBack(callBack);
                    // A requestCode of 0, as sent by the one-argument overload, leaves the code on
                    // the result unchanged.
                    if (requestCode > 0)
                        ttsData.getItems().setCode(requestCode);
                    if (session != 0)
                        ttsData.getItems().setSession(session);
                    mAPICallBack.onAPIResult(101, ttsData.getItems());
                } else {
                    // The raw error body goes only to the log; the callback receives the generic
                    // speech error string.
                    Logger.error(mContext.getString(R.string.err_msg_zentetro_7) + "::" + response.body().string());
                    mAPICallBack.onAPIResult(999, new ErrorData(101, mContext.getString(R.string.err_msg_zentetro_7)));
                }
            } catch (Exception e) {
                mAPICallBack.onAPIResult(999, new ErrorData(101, mContext.getString(R.string.err_msg_zentetro_7)));
            }
        });
    }

    public void getTTSBinary(final String text, final String callBack, final int requestCode) {
        getTTSBinary(null, text, callBack, requestCode);
    }

    public void getTTSBinary(final String text) {
        getTTSBinary(null, text, null, 0);
    }

    public void uploadAudioFile(final String beforeSTT, final String afterSTT, final String sttFileUrl, final String type, final String channel) {
        uploadAudioFile(null, beforeSTT, afterSTT, sttFileUrl, type, channel);
    }

    /**
     * Posts a multipart form with the recorded file and its transcripts before and after
     * correction, reporting code 996 on success.
     */
    public void uploadAudioFile(final String reqUrl, final String beforeSTT, final String afterSTT, final String sttFileUrl, final String type, final String channel) {

        if (executorService == null) {
            Log.e("ZENTETRO_ERR", "API 객체가 초기화 되지 않았습니다.");
            return;
        }

        executorService.execute(() -> {
            // The file and form parts are built before the try, so only the request execution and
            // response handling are covered by the catch below.
            File selectedFile = new File(sttFileUrl);

            MultipartBody.Builder multiBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), selectedFile);
            multiBuilder.addFormDataPart("sttFile", selectedFile.getName(), fileBody);
            multiBuilder.addFormDataPart("beforeStt", beforeSTT);
            multiBuilder.addFormDataPart("afterStt", afterSTT);
            multiBuilder.addFormDataPart("type", type);
            multiBuilder.addFormDataPart("channel", channel);

            RequestBody requestBody = multiBuilder.build();

            // An empty or null override URL falls back to a fixed upload endpoint rather than the
            // configured service URL.
            final String sttUploadUrl = TextUtils.isEmpty(reqUrl) ? "https://admin.voice-service.example/api/stt" : reqUrl;

            HttpClient httpClient = new HttpClient.Builder()
                    .setUrl(sttUploadUrl)
                    .setCookie(getCookieJar())
                    .setCache(responseCache)
                    .isLogging(isLogEnable)
                    .setLogListener(listener)
                    .setBody(requestBody)
                    .builder();

            try {
                Response response = httpClient.getCall().execute();

                HttpResponse result = new HttpResponse(response, responseCache);

                if (result.isSuccess()) {
                    String rbody = result.getBody();

                    responseDataLog(rbody);

                    BaseModel responseData = new Gson().fromJson(rbody, BaseModel.class);

                    // The server's own success flag in the body decides between 996 and an error,
                    // even when the HTTP status is successful.
                    if (responseData.isSuccess()) {
                        mAPICallBack.onAPIResult(996, responseData);
                    } else {
                        mAPICallBack.onAPIResult(999, new ErrorData(996, responseData.getMessage()));
                    }
                } else {
                    mAPICallBack.onAPIResult(999, new ErrorData(996, response.message()));
                }

                // The local recording is deleted after any response, successful or not; if the
                // request throws, control skips to the outer catch and the file is kept.
                try {
                    if (selectedFile.exists()) {
                        boolean isDeleted = selectedFile.delete();

                        if (isDeleted) {
                            Logger.dev("STT File Delete Success");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            } catch (Exception e) {
                mAPICallBack.onAPIResult(999, new ErrorData(996, e.getMessage()));
            }
        });
    }

    /**
     * Downloads the text at reqUrl and reports it as code 997.
     */
    public void getStringFile(final String reqUrl) {
        if (executorService == null) {
            Log.e("ZENTETRO_ERR", "API 객체가 초기화 되지 않았습니다.");
            return;
        }

        executorService.execute(() -> {
            try {
                // Uses a bare client with 15 second connect and read timeouts, so no cookies, ETag
                // cache or JWT are attached.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(reqUrl);
                Request request = requestBuilder.build();

                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    // Reading the body as a string consumes and closes it; the failure path closes
                    // the response explicitly since its body is not read.
                    mAPICallBack.onAPIResult(997, response.body().string());
                } else {
                    mAPICallBack.onAPIResult(999, new ErrorData(997, response.message()));
                    response.close();
                }

            } catch (Exception e) {
                mAPICallBack.onAPIResult(999, new ErrorData(997, e.getMessage()));
            }
        });
    }


    /**
     * Reports the value of the first entity named TURN as code 206, but only when the intent is
     * exactly NNN017 and entities exist.
     */
    public void getTURNData(NLUResultResponse data) {

        if (!TextUtils.isEmpty(data.getIntent()) && data.getIntent().equals("NNN017") && data.getEntities() != null) {
            for (Entities entity : data.getEntities()) {
                if ("TURN".equals(entity.getEntity())) {
                    mAPICallBack.onAPIResult(206, entity.getValue());
                    return;
                }
            }
        }

        // Reached for a different or empty intent, missing entities, or no TURN entity.
        mAPICallBack.onAPIResult(999, new ErrorData(206, mContext.getString(R.string.err_msg_zentetro_10)));
    }


    private void requestDataLog(Object data) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String prettyJson = gson.toJson(data);
        Logger.dev(prettyJson);
    }


    /**
     * Pretty-prints a response body only when the Logger is enabled; a body that is not valid JSON
     * is logged as an error and not rethrown, so upload handling continues.
     */
    private void responseDataLog(final String rbody) {
        if (Logger.isEnable()) {
            try {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                Object jsonElement = gson.fromJson(rbody, Object.class);
                String prettyJson = gson.toJson(jsonElement);
                Logger.dev(prettyJson);
            } catch (
                    Exception e) {
                Logger.error(e);
            }
        }
    }
}
