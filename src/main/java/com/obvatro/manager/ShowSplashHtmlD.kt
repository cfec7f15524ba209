package com.obvatro.manager

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.obvatro.App
import com.obvatro.MainActivity
import com.obvatro.component.webview.WebViewClientMode
import com.obvatro.component.webview.createWebViewClient
import com.obvatro.component.webview.getLoadUrl
import com.obvatro.component.webview.loadLottieJsonFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun showSplashHtmlD() {
  App.mainActivity.apply {
    // Switches the main activity's base frame to FakeWebViewClient mode.
    selectScreenMode(this, mainLayout, WebViewClientMode.FakeWebViewClient)
    DLog.i(this, "selected...")
  }
}

/** Lottie animations the pages of a screen mode load, from the assets' lottie folder. */
private const val LOTTIE_ASSET_PATH = "lottie"

/**
 * Lays a web view over [layout] that shows the page of [mode], served by that mode's client with
 * the lottie animations of the assets.
 */
suspend fun selectScreenMode(activity: MainActivity, layout: ViewGroup, mode: WebViewClientMode) {
  val files = activity.assets.list(LOTTIE_ASSET_PATH)?.toList() ?: emptyList()
  val lotties = loadLottieJsonFiles(activity.assets, LOTTIE_ASSET_PATH, files)
  withContext(Dispatchers.Main) {
    val webView = WebView(activity)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = mode.createWebViewClient(activity, lotties)
    layout.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    webView.loadUrl(mode.getLoadUrl(activity))
  }
}
