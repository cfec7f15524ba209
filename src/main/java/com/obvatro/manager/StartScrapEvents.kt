/*
 * Receives multi-request analysis callbacks and ignores progress updates. On completion it parses
 * each result string as a JSON object and sends them together as one onScrapResult event to the
 * view whose id is in the shared IntRef.
 */
package com.obvatro.manager

import com.obvatro.App
import com.obvatro.common.Util
import com.zenvatra.saib.api.AIBMultiEvents
import com.zenvatra.saib.api.AIBResult
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StartScrapEvents(private val viewID: Ref.IntRef) : AIBMultiEvents {
  /**
   * 분석 중 처리할 이벤트 진행 상태 콜백 함수
   *
   */
  override fun onProgress(progress: Int, aibResult: AIBResult) {

  }

  /**
   * 분석 완료 이벤트 콜백 함수
   *
   * @param arrayList 요청시 응답된 ArrayList<AIBResult> 객체
   */
  override fun onResult(arrayList: ArrayList<AIBResult>) {
    val globalState = App.globalState
    globalState.mainActivity.runOnUiThread {
      JSONArray().apply {
        arrayList.forEach {
          // A result that is not a valid JSON object is logged and skipped, so three results with
          // one malformed give an array of two.
          try {
            put(JSONObject(it.result))
          } catch (e: JSONException) {
            DLog.exception(globalState, e)
          }
        }
      }.also {
        JSONObject().apply {
          put("event_name", "onScrapResult")
          put("data", it.toString())
        }.also {
          Util.sendCoreEvent(viewID.element, -1, 1003, it.toString())
        }
      }
    }
    // Runs on the callback thread right away, so the indicator may clear before the posted event
    // is sent.
    DPopupManager.clearIndicatorD()
  }
}
