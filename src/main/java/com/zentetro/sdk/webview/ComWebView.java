/*
 * Provides a WebView that every constructor configures the same way, and that reports page and
 * JavaScript events as WebActionInfo codes to one OnWebActionListener. Page client callbacks map
 * to showloading, hideloading and pageerror. The JavaScript bridge forwards page actions and also
 * opens the dialer for gocall. A back press with no history left emits goClose. Vertical scroll
 * changes notify an IScroll, with a stop notice posted on the main looper after downward
 * scrolling. Detaching from the window clears and destroys the view.
 */
package com.zentetro.sdk.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zentetro.sdk.ZentetroConfig;
import com.zentetro.sdk.utils.ZentetroUtil;
import com.zentetro.sdk.utils.Logger;
import com.zentetro.sdk.utils.network.JSONHelper;
import com.zentetro.sdk.webview.action.BaseWebAction;
import com.zentetro.sdk.webview.action.WebActionBridge;
import com.zentetro.sdk.webview.action.WebActionInfo;
import com.zentetro.sdk.webview.client.ComWebChromeClient;
import com.zentetro.sdk.webview.client.ComWebClient;
import com.zentetro.sdk.webview.listener.OnWebActionListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * 공통 WebView
 */
public class ComWebView extends WebView {


    /**
     * 액션처리 콜백
     */
    OnWebActionListener onWebActionListener;

    /**
     * Gets up, down and stop notices from onScrollChanged; while null, scroll changes are not
     * reported.
     */
    private IScroll scrollListener = null;

    /**
     * Bound to the main looper, so the delayed stop notice runs on the main thread.
     */
    private final android.os.Handler stopHandler = new android.os.Handler(Looper.getMainLooper());


    /**
     * Posted 500 ms after each downward scroll step, and each new step cancels the pending one, so
     * stop fires once downward scrolling pauses that long.
     */
    private final Runnable stopRunnable = () -> {
        if (scrollListener != null)
            scrollListener.stop();
    };

    /**
     * @param context Activity Context
     */
    public ComWebView(Context context) {
        super(context);
        // All three constructors end here, so every instance gets the same clients, settings, user
        // agent and bridge.
        initialize();
    }


    /**
     * @param context Activity Context
     * @param attrs   AttributeSet
     */
    public ComWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    /**
     * @param context  Activity Context
     * @param attrs    AttributeSet
     * @param defStyle defStyle
     */
    public ComWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }


    /**
     * WebView 초기 설정
     */
    private void initialize() {

        //설정된 WebViewClient를 등록
        setWebViewClient(new ComWebClient(this, new ComWebClient.OnPageListener() {
            @Override
            public void onPageStart() {

            }

            @Override
            public void onPageRequest() {

                // The loading indicator follows the client's request callback, because the start
                // callback above is left empty.
                onPageStarted();
            }

            @Override
            public void onPageFinish() {

                onPageFinished();
            }

            @Override
            public void onPageError() {

                // Errors reach the app only when a listener is attached.
                if (onWebActionListener != null) {
                    WebActionInfo actionInfo = new WebActionInfo("pageerror");
                    onWebActionListener.onAction(actionInfo);
                }
            }
        }));


        //설정된ChromeClient를 등록
        setWebChromeClient(new ComWebChromeClient(this));

        // 웹브라우저에서 웹뷰를 디버그
        WebView.setWebContentsDebuggingEnabled(ZentetroConfig.isDebug);


        //가속 셋팅
        setLayerType(View.LAYER_TYPE_HARDWARE, null);


        // WebView 설정 객체
        WebSettings webSettings = getSettings();

        // WebView 필수 설정
        webSettings.setJavaScriptEnabled(true);
        // Together with multiple-window support, page scripts can open new windows, and those
        // requests go to the chrome client.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        setOverScrollMode(View.OVER_SCROLL_NEVER);


        // Zoom 설정
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        //html load시에 Zoom 화면에 맞게
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // A fixed 100 percent text zoom keeps the system font size from changing the page layout.
        // Blocking mixed content stops http resources from loading on https pages.
        webSettings.setTextZoom(100);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // default userAgent
        String defaultUserAgent = webSettings.getUserAgentString();
        Logger.dev("Default userAgent :: "+defaultUserAgent);

        // Create a custom userAgent
        String userAgent = defaultUserAgent;

        try {
            // Each device info entry is appended as ;key=value, so UA with entries {a=1, b=2}
            // becomes UA;a=1;b=2, in the map's key order.
            Map<String, Object> deviceInfo = JSONHelper.toHashMap(ZentetroUtil.getDeviceInfo(getContext()));
            for (String str : deviceInfo.keySet()) {
                userAgent += ";" + str + "=" + deviceInfo.get(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.dev("Custom userAgent :: "+userAgent);
        webSettings.setUserAgentString(userAgent);

        //캐시를 사용하지 않는다.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //java/html, 통신 연결
        initBridge(new WebActionBridge());

        // long press prevent
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // does not start.
                return true;
            }
        });

        setLongClickable(false);
        setHapticFeedbackEnabled(false);
    }


    /**
     * 액션코드 리스너를 추가
     *
     * @param actionListener OnWebActionListener
     */
    public void addListener(OnWebActionListener actionListener) {

        //실행액션 콜백
        onWebActionListener = actionListener;
    }


    /**
     * 페이지 로드 시작
     */
    public void onPageStarted() {

        //로딩 표시 액션을 콜백으로 넘긴다.
        if (onWebActionListener != null) {

            WebActionInfo action = new WebActionInfo("showloading");
            onWebActionListener.onAction(action);
        }

        Logger.dev("onPageStarted");
    }


    /**
     * 페이지 로드 종료
     */
    public void onPageFinished() {

        //로딩 숨김 액션을 콜백으로 넘긴다.
        if (onWebActionListener != null) {

            WebActionInfo action = new WebActionInfo("hideloading");
            onWebActionListener.onAction(action);
        }
        Logger.dev("onPageFinished");
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching runs onDestroy, so an instance must not be added back to a window after it has
        // been removed.
        onDestroy();
    }


    /**
     * Visibility 변화감지
     *
     * @param changedView Changed View
     * @param visibility  Visibility Flag
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * Destroy
     */
    public void onDestroy() {
        Logger.info("destroyWebView () call");
        // Destroy comes last because the WebView cannot be used after it.
        clearCache(true);
        clearHistory();
        // Removes the same name that initBridge registers.
        removeJavascriptInterface("ZentetroInterface");

        stopLoading();
        removeAllViews();
        destroy();
    }


    /**
     * WebView error
     *
     * @param consoleMessage ConsoleMessage
     */
    public void onWebViewError(ConsoleMessage consoleMessage) {
        final String[] tags = {
                consoleMessage.sourceId(), String.valueOf(consoleMessage.lineNumber())
        };
        // Only WARNING and ERROR messages reach the logger; TIP, LOG and DEBUG are dropped.
        switch (consoleMessage.messageLevel()) {
            case TIP:
                break;

            case LOG:
                break;

            case WARNING:
            case ERROR:

                Logger.web(consoleMessage);

                break;

            case DEBUG:
                break;

        }
    }


    /**
     * JavaScript interface 연결
     */
    public void initBridge(WebActionBridge bridge) {

        //JavaScript에서 ZentetroInterface 이름으로 접근한다.
        addJavascriptInterface(bridge, "ZentetroInterface");

        // Every bridge action goes to the listener first. For gocall, the dialer then opens with
        // the _data field, so _data 123 gives tel:123. With no listener, nothing runs, including
        // the dial.
        BaseWebAction action = new BaseWebAction(actionInfo -> {

            if (onWebActionListener != null) {
                onWebActionListener.onAction(actionInfo);

                if ("gocall".equalsIgnoreCase(actionInfo.getActionCode())) {
                    JSONObject jData = actionInfo.getActionData();
                    // ACTION_DIAL only pre-fills the dialer and places no call; it relies on the
                    // view's context being able to start an activity.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jData.optString("_data")));
                    getContext().startActivity(phoneIntent);
                }
            }
        });
        // Passes the handler to the bridge so that calls from page scripts reach it.
        bridge.loadAction(action);

    }

    public void setIScroll(IScroll iScroll) {
        scrollListener = iScroll;
    }

    /**
     * Reports vertical scroll direction to callers; stop follows downward scrolling only.
     */
    public interface IScroll {
        void up();

        void down();

        void stop();
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            // A move of one pixel or less is ignored: t 200 from oldt 210 gives -10 and up, while
            // t 201 from 200 gives 1 and no call.
            int deltaY = t - oldt;

            if (deltaY < -1) {
                scrollListener.up();
            } else if (deltaY > 1) {
                scrollListener.down();
                stopHandler.removeCallbacks(stopRunnable);
                stopHandler.postDelayed(stopRunnable, 500);
            }

        }
    }

    public void onBackPress() {
        // Steps back through history first; goClose is sent only when there is no history left,
        // and with no listener the press does nothing.
        if(canGoBack()) {
            goBack();
        } else {
            //액션을 콜백을 넘겨 goClose 버튼이 실행되도록 한다.
            if (onWebActionListener != null) {
                WebActionInfo action = new WebActionInfo("goClose");
                onWebActionListener.onAction(action);
            }
        }
    }

    String blurCSS;

}
