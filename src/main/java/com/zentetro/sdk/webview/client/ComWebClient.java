/*
 * WebViewClient that passes page-load events to an OnPageListener: a page start produces
 * onPageStart then onPageRequest, a finish produces onPageFinish, and only main-frame errors
 * produce onPageError.
 */
package com.zentetro.sdk.webview.client;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetro.sdk.webview.ComWebView;

/**
 * 페이지 로드 시작/끝/오류를 OnPageListener 로 알린다.
 */
public class ComWebClient extends WebViewClient {
    /**
     * WebViewClient callbacks, and so these methods, run on the UI thread.
     */
    public interface OnPageListener {
        void onPageStart();

        void onPageRequest();

        void onPageFinish();

        void onPageError();
    }

    private final ComWebView webView;
    private final OnPageListener listener;

    public ComWebClient(ComWebView webView, OnPageListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageStart();
        // Both fire together on every page start, in this order.
        listener.onPageRequest();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageFinish();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other sub-resources do not reach the listener.
        if (request.isForMainFrame()) {
            listener.onPageError();
        }
    }
}
