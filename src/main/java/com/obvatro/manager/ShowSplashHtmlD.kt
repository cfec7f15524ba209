package com.obvatro.manager

import com.obvatro.App
import com.obvatro.component.webview.WebViewClientMode

suspend fun showSplashHtmlD() {
  App.mainActivity.apply {
    // Switches the main activity's base frame to FakeWebViewClient mode.
    selectScreenMode(this, mainLayout, WebViewClientMode.FakeWebViewClient)
    DLog.i(this, "selected...")
  }
}
