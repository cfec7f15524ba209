package com.obvatro.interfaces

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/** A folder of DSingleFolderGroup that holds a web view. */
class FolderWebViewComponent(context: Context) : FrameLayout(context) {
    private val webView = FolderWebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getWebView(): FolderWebView = webView

    class FolderWebView(context: Context) : WebView(context) {
        private val client = FolderWebViewClient(this)

        init {
            settings.javaScriptEnabled = true
            webViewClient = client
        }

        override fun getWebViewClient(): FolderWebViewClient = client
    }

    class FolderWebViewClient(private val webView: WebView) : WebViewClient() {
        /** Runs [_script] on the page; with arguments, [_script] names a function called with them as strings. */
        fun callJavaScript(_script: String, _args: Array<Any>) {
            val script = if (_args.isEmpty()) _script
                else "$_script(${_args.joinToString(",") { JSONObject.quote(it.toString()) }})"
            webView.evaluateJavascript(script, null)
        }
    }
}
