package com.obvatro.component.webview

import android.webkit.JavascriptInterface

/**
 * Each call is forwarded as (event name, payload). The name repeats the method name, and calls
 * without arguments send an empty payload. The page runs these on a WebView background thread.
 */
class SauceClipWebInterface(private val callback: (Pair<String, String>) -> Unit) {
  companion object {
    const val NAME = "sauceclip"
  }

  // 라이브 페이지로 이동
  @JavascriptInterface
  fun sauceclipEnter() {
    callback(Pair("sauceclipEnter", ""))
  }

  // 라이브 페이지에서 벗어나며 부모 APP에 해당작업 전달
  @JavascriptInterface
  fun sauceclipMoveExit() {
    callback(Pair("sauceclipMoveExit", ""))
  }

  // 장바구니 페이지로 이동
  @JavascriptInterface
  fun sauceclipMoveCart() {
    callback(Pair("sauceclipMoveCart", ""))
  }

  // 상품 상세 페이지로 이동
  @JavascriptInterface
  fun sauceclipMoveProduct(message: String) {
    callback(Pair("sauceclipMoveProduct", message))
  }

  // 특정 상품 장바구니에 넣기
  @JavascriptInterface
  fun sauceclipAddCart(message: String) {
    callback(Pair("sauceclipAddCart", message))
  }

  // 공유하기
  @JavascriptInterface
  fun sauceclipOnShare(message: String) {
    callback(Pair("sauceclipOnShare", message))
  }

  // 플레이어 에러
  @JavascriptInterface
  fun sauceclipPlayerError(message: String) {
    callback(Pair("sauceclipPlayerError", message))
  }

}
