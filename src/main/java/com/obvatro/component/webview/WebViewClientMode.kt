/*
 * Selects where WebView content loads from: bundled assets or app files.
 */
package com.obvatro.component.webview

sealed class WebViewClientMode
{
  data object LocalWebViewClient : WebViewClientMode()
  data object FakeWebViewClient : WebViewClientMode()
}
