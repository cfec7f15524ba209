/*
 * Sends three kinds of requests to paths under ZentetroConfig.serviceUrl: a menu DB version check,
 * a menu DB file upload and an NLP utterance lookup. Each outcome is reported through one shared
 * APICallback, which forwards it to the SDK engine. Each request method builds its request and
 * runs the blocking call on the RxJava io scheduler. On the main thread it then logs the body,
 * parses it into a response model, and calls the callback with the API's CODE on success, or with
 * 999 and an ErrorData naming that CODE on failure. All requests share one cookie handler, one
 * ETag cache and one CompositeDisposable, all created by init(), which must run before any
 * request, sendError or sendCallBack.
 */
package com.zentetro.sdk.project.api;

import android.text.TextUtils;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.ZentetroSDK;
import com.zentetro.sdk.core.ZentetroAPI;
import com.zentetro.sdk.data.response.BaseModel;
import com.zentetro.sdk.data.response.ErrorData;
import com.zentetro.sdk.data.response.HttpResponse;
import com.zentetro.sdk.network.ETagCache;
import com.zentetro.sdk.network.HttpClient;
import com.zentetro.sdk.project.data.request.AppVersionRequest;
import com.zentetro.sdk.project.data.request.NLPRequest;
import com.zentetro.sdk.project.data.response.AppVersionModel;
import com.zentetro.sdk.project.data.response.NLPModel;
import com.zentetro.sdk.project.data.response.NLPResponse;
import com.zentetro.sdk.utils.ZentetroUtil;
import com.zentetro.sdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 프로젝트에서 사용하는 API 관련 클래스, SDK 기본 API와 별개로 커스텀 하게 사용하는 클래스
 */
public class CustomAPI {

    /** API CODE : 원격 API 결과를 {@link ZentetroAPI.APICallback#onAPIResult(int, Object)} 으로 전달한 값 */
    public static class CODE {
        /**
         * 메뉴DB 버전 조회 API
         */
        public static final int API_CHECK_APP_VERSION = 1003;
        /**
         * 메뉴DB 저장 API
         */
        public static final int API_INS_MENU_INFO = 1004;
        /**
         * 자연어 API
         */
        public static final int API_NLP = 1005;
    }

    /**
     * 메뉴DB 버전 정보 API 주소
     */
    private final String CHECK_APP_VERSION = "/api/kiwoom/v1/checkMenuVersion";

    /**
     * 메뉴DB 저장 API 주소
     */
    private final String INS_MENU_INFO = "/api/kiwoom/v1/insertMenuDB";

    /**
     * NLP API 주소
     */
    private final String NLP_UTTERANCE = "/api/nlu/utterance";

    /**
     * One ETag cache shared by all three requests and passed both to the HttpClient builder and to
     * each HttpResponse.
     */
    private final ETagCache responseCache;
    /**
     * Holds every request subscription; it stays null until init() runs.
     */
    private CompositeDisposable commonDisposable;
    /**
     * Receives every result and error; it is null until init(), so any send before init() throws
     * NullPointerException.
     */
    private ZentetroAPI.APICallback mAPICallBack;
    /**
     * Kept across requests so cookies set by one response are sent with later requests.
     */
    private CookieHandler cookieHandler;

    /**
     * Returns a new OkHttp adapter per request, but every adapter reads and writes the single
     * cookieHandler, so cookie state is shared.
     */
    private CookieJar getCookieJar() {
        return new JavaNetCookieJar(cookieHandler);
    }

    public CustomAPI() {
        responseCache = new ETagCache();
    }

    public static CustomAPI getInstance() {
        return CustomAPI.LazyHolder.INSTANCE;
    }

    /**
     * Lazy-holder singleton: INSTANCE is built when this class is first loaded, which the JVM does
     * once and thread-safely on the first getInstance() call.
     */
    public static class LazyHolder {
        private static final CustomAPI INSTANCE = new CustomAPI();

        private LazyHolder() {
        }
    }

    /**
     * 초기화 함수
     */
    public void init() {
        // Each field is created only when still null, so calling init() again keeps the existing
        // subscriptions, cookies and callback.
        if (commonDisposable == null)
            commonDisposable = new CompositeDisposable();
        if (cookieHandler == null)
            cookieHandler = new CookieManager();
        if (mAPICallBack == null)
            mAPICallBack = new ZentetroAPI.APICallback() {
                @Override
                public void onAPIResult(int code, Object result) {
                    super.onAPIResult(code, result);
                    // Every result, including the 999 error results, reaches the SDK engine after
                    // the base class handling.
                    ZentetroSDK.getInstance().getEngine().onAPIResult(code, result);
                }
            };
    }

    /**
     * SDK 에러 전송
     *
     * @param e exception
     */
    public void sendError(Exception e) {
        Logger.error(e);
        // Sends code 999 with the exception log text as the result, so the receiver gets a string
        // here rather than an ErrorData.
        mAPICallBack.onAPIResult(999, ZentetroUtil.getExceptionLog(e));
    }

    /**
     * SDK 에러 전송
     *
     * @param e throwable
     */
    public void sendError(Throwable e) {
        Logger.error(e);
        mAPICallBack.onAPIResult(999, ZentetroUtil.getExceptionLog(e));
    }

    /**
     * 콜백으로 결과 전송
     *
     * @param code   코드
     * @param result 결과
     */
    public void sendCallBack(int code, Object result) {
        // Lets other code push a result through the same callback path that the API methods use.
        mAPICallBack.onAPIResult(code, result);
    }

    /**
     * 메뉴DB 버전 정보 조회
     *
     * @param menuVer 메뉴 버전
     */
    public void checkAppVersion(String menuVer) {
        // A null or empty version returns at once with no callback, so the caller gets neither a
        // result nor an error.
        if (TextUtils.isEmpty(menuVer)) return;

        final AppVersionRequest request = new AppVersionRequest(menuVer);
        // The blocking execute() and the body read run on the io scheduler, and the result is
        // handled on the main thread.
        commonDisposable.add(Observable.fromCallable(() -> {
            // The URL is built inside the callable, so it uses serviceUrl as it is when the
            // request runs, not when the method was called.
            final String url = ZentetroConfig.serviceUrl + CHECK_APP_VERSION;
            final Response response = new HttpClient.Builder()
                    .setUrl(url)
                    .setTimeout(10)
                    .setCookie(getCookieJar())
                    .setCache(responseCache)
                    .setJsonData(request.getJSON())
                    .builder().getCall().execute();
            // 네트워크 호출 후 json 파싱을 해 주기 위함.
            return new HttpResponse(response, responseCache);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpResponse -> {
                    final String responseBody = httpResponse.getBody();
                    // The body is parsed into a generic Object and re-serialized with pretty
                    // printing only for the dev log. This runs outside the try, so malformed JSON
                    // throws here, and RxJava routes that exception to the error consumer below.
                    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    final Object prettyJson = gson.fromJson(responseBody, Object.class);
                    Logger.dev(gson.toJson(prettyJson));

                    try {
                        // Success needs both checks, the HTTP-level isSuccess and the server flag
                        // inside the parsed model; failing either sends 999 with an ErrorData
                        // tagged API_CHECK_APP_VERSION.
                        if (httpResponse.isSuccess()) {
                            // response Model 으로 변환
                            final AppVersionModel body = new Gson().fromJson(responseBody, AppVersionModel.class);
                            if (body.isSuccess())
                                mAPICallBack.onAPIResult(CODE.API_CHECK_APP_VERSION, body.getBody());
                            else
                                mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_CHECK_APP_VERSION, "서버Menu DB 버전 조회 API 실패"));
                        } else {
                            mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_CHECK_APP_VERSION, "서버Menu DB 버전 조회 API 실패"));
                        }
                    } catch (Exception e) {
                        // Catches parse failures or a null model and reports them like a server
                        // failure; for example, an empty body makes Gson return null, so
                        // body.isSuccess() throws.
                        mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_CHECK_APP_VERSION, "서버Menu DB 버전 조회 API 실패"));
                    }

                }, throwable -> {
                    // Network and I/O errors, timeouts and exceptions thrown in the success
                    // consumer land here. The receiver then gets two 999 callbacks: first the
                    // exception log from sendError, then the ErrorData.
                    sendError(throwable);
                    mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_CHECK_APP_VERSION, "서버Menu DB 버전 조회 API 실패"));
                }));
    }

    /**
     * 메뉴DB 업로드
     *
     * @param menuVer  메뉴 버전 정보
     * @param filePath 업로드할 메뉴DB 파일 경로
     */
    public void uploadMenuDB(String menuVer, String filePath) {
        if (TextUtils.isEmpty(menuVer)) return;

        File file = new File(filePath);
        // OkHttp opens the file only when it writes the request body during execute() on the io
        // thread, so a missing file fails there and reaches the error consumer.
        commonDisposable.add(Observable.fromCallable(() -> {
            final String url = ZentetroConfig.serviceUrl + INS_MENU_INFO;
            final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("menu_file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .addFormDataPart("menu_ver", menuVer);
            final Response response = new HttpClient.Builder()
                    .setUrl(url)
                    .setTimeout(10)
                    .setCookie(getCookieJar())
                    .setCache(responseCache)
                    .setBody(multipartBuilder.build())
                    .builder().getCall().execute();
            // 네트워크 호출 후 json 파싱을 해 주기 위함.
            return new HttpResponse(response, responseCache);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpResponse -> {
                    final String responseBody = httpResponse.getBody();
                    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    final Object prettyJson = gson.fromJson(responseBody, Object.class);
                    Logger.dev(gson.toJson(prettyJson));

                    try {
                        if (httpResponse.isSuccess()) {
                            // response Model 으로 변환
                            final BaseModel body = new Gson().fromJson(responseBody, BaseModel.class);
                            if (body.isSuccess()) {
                                mAPICallBack.onAPIResult(CODE.API_INS_MENU_INFO, body);
                                Logger.info("MenuDB Upload Success");
                            } else if (body.getRetCd().equalsIgnoreCase("KW901")) { // 동일 버전이 존재할 경우
                                mAPICallBack.onAPIResult(CODE.API_INS_MENU_INFO, body);
                                Logger.info("Table already exists.");
                                return;
                            } else {
                                mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_INS_MENU_INFO, "서버Menu DB 저장 API 실패"));
                            }

                        } else {
                            mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_INS_MENU_INFO, "서버Menu DB 저장 API 실패"));
                        }
                    } catch (Exception e) {
                        mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_INS_MENU_INFO, "서버Menu DB 저장 API 실패"));
                    }

                    try {
                        // deleteOnExit only schedules removal for when the VM ends, so the file
                        // stays on disk for now.
                        file.deleteOnExit();
                    } catch (Exception e) {
                        e.getMessage();
                    }

                }, throwable -> {
                    sendError(throwable);
                    mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_INS_MENU_INFO, "서버Menu DB 저장 API 실패"));
                }));
    }


    /**
     * 메뉴 버전으로 NLP 데이터 조회
     *
     * @param menuVer   메뉴 버전
     * @param utterance 발화 문장
     */
    public void getNLPData(String menuVer, String utterance) {
        // Only menuVer is checked; a null or empty utterance is still put into the request.
        if (TextUtils.isEmpty(menuVer)) return;

        final NLPRequest request = new NLPRequest(menuVer, utterance);
        commonDisposable.add(Observable.fromCallable(() -> {

            final String url = ZentetroConfig.serviceUrl + NLP_UTTERANCE;
            final Response response = new HttpClient.Builder()
                    .setUrl(url)
                    .setTimeout(10)
                    .setCookie(getCookieJar())
                    .setCache(responseCache)
                    .setJsonData(request.getJSON())
                    .builder().getCall().execute();
            // 네트워크 호출 후 json 파싱을 해 주기 위함.
            return new HttpResponse(response, responseCache);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(httpResponse -> {
                    final String responseBody = httpResponse.getBody();
                    final Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    final Object prettyJson = gson.fromJson(responseBody, Object.class);
                    Logger.dev(gson.toJson(prettyJson));

                    try {
                        if (httpResponse.isSuccess()) {
                            // response Model 으로 변환
                            final NLPModel body = new Gson().fromJson(responseBody, NLPModel.class);
                            if (body.isSuccess()) {
                                final NLPResponse nlpResponse = body.getBody();
                                // The sent utterance is copied onto the response so the receiver
                                // can match each NLP result to its sentence, since several
                                // requests may be in flight and complete in any order.
                                nlpResponse.setUtterance(utterance);
                                mAPICallBack.onAPIResult(CODE.API_NLP, nlpResponse);
                            } else
                                mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_NLP, "(NLP)Menu DB 매뉴명 조회 API 실패"));
                        } else {
                            mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_NLP, "(NLP)Menu DB 매뉴명 조회 API 실패"));
                        }
                    } catch (Exception e) {
                        mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_NLP, "(NLP)Menu DB 매뉴명 조회 API 실패"));
                    }

                }, throwable -> {
                    // As in the other methods, a failure here produces the sendError callback
                    // followed by an ErrorData tagged API_NLP.
                    sendError(throwable);
                    mAPICallBack.onAPIResult(999, new ErrorData(CODE.API_NLP, "(NLP)Menu DB 매뉴명 조회 API 실패"));
                }));
    }
}
