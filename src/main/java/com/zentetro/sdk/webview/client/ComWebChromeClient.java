/*
 * Routes each WebView console message to the owning ComWebView.
 */
package com.zentetro.sdk.webview.client;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.zentetro.sdk.webview.ComWebView;

/** 콘솔 메시지를 ComWebView.onWebViewError 로 넘긴다. */
public class ComWebChromeClient extends WebChromeClient {
    private final ComWebView webView;

    public ComWebChromeClient(ComWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        webView.onWebViewError(consoleMessage);
        // Returning true marks the message as handled, so WebView does not log it itself.
        return true;
    }
}
