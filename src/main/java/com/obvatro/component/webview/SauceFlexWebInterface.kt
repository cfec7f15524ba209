/*
 * Lets page JavaScript call methods on an object registered under NAME, and turns each call into
 * one callback with a pair of event name and payload. The first element is always the called
 * method's own name. The second is the page's string, or an empty string for methods without an
 * argument, so the receiver must dispatch on the first element. WebView runs these methods on its
 * own JavaScript bridge thread rather than the main thread, so any UI work inside the callback has
 * to be posted to the main thread.
 */
package com.obvatro.component.webview

import android.webkit.JavascriptInterface

/**
 * Keeps no state besides the callback, so every call is independent and can arrive in any order
 * the page chooses.
 */
class SauceFlexWebInterface(private val callback: (Pair<String, String>) -> Unit) {

  companion object {
    const val NAME = "sauceflex"
  }
  // 라이브 페이지로 이동
  @JavascriptInterface
  fun sauceflexEnter() {
    callback(Pair("sauceflexEnter", ""))
  }
  // 라이브 페이지에서 벗어남
  @JavascriptInterface
  fun sauceflexMoveExit() {
    callback(Pair("sauceflexMoveExit", ""))
  }
  // 특정 링크로
  @JavascriptInterface
  fun sauceflexMoveBanner(message: String) {
    // The message is passed through unchanged; its format is decided by the page and by the
    // receiver.
    callback(Pair("sauceflexMoveBanner", message))
  }

  // 특정 슬롯 안에 코드 넣기
  @JavascriptInterface
  fun sauceflexMoveSlotBanner(message: String) {
    callback(Pair("sauceflexMoveSlotBanner", message))
  }

  // 로그인 url로 이동
  @JavascriptInterface
  fun sauceflexMoveLogin() {
    callback(Pair("sauceflexMoveLogin", ""))
  }

  // 상품 상세로 이동
  @JavascriptInterface
  fun sauceflexMoveProduct(data: String) {
    callback(Pair("sauceflexMoveProduct", data))
  }

  // 쿠폰으로 이동
  @JavascriptInterface
  fun sauceflexMoveCoupon(data: String) {
    callback(Pair("sauceflexMoveCoupon", data))
  }

  // 공유하기
  @JavascriptInterface
  fun sauceflexOnShare(message: String) {
    callback(Pair("sauceflexOnShare", message))
  }

  // PIP 진입
  @JavascriptInterface
  fun sauceflexPictureInPicture() {
    callback(Pair("sauceflexPictureInPicture", ""))
  }

  // 방송 상태 여부
  @JavascriptInterface
  fun sauceflexBroadcastStatus(message: String) {
    callback(Pair("sauceflexBroadcastStatus", message))
  }

  // 참여완료
  @JavascriptInterface
  fun sauceflexMoveReward(message: String) {
    callback(Pair("sauceflexMoveReward", message))
  }

  // 슬롯 배너의 안드로이드 스킴 전달
  @JavascriptInterface
  fun sauceflexSlotBannerAndroidScheme(message: String) {
    callback(Pair("sauceflexSlotBannerAndroidScheme", message))
  }

  // webview 리로딩
  @JavascriptInterface
  fun sauceflexWebviewReloading() {
    callback(Pair("sauceflexWebviewReloading", ""))
  }

}
