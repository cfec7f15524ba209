/*
 * Checks that REST calls the engine makes through sendNetworkAPI reach a local HTTP server and
 * come back as event 3002, with a JSON result of success or fail. restCall starts the engine,
 * sends one request, and parses the newest matching event line.
 */
package com.obvatro.manager

import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DWebApiManagerTest {
    private fun restCall(url: String, method: String): JSONObject {
        EngineScreen.start("[]")
        // The URL and the HTTP method go under "property", and "input" is an empty array.
        val dataset = JSONObject().put("property", JSONObject().put("URL", url).put("Method", method)).put("input", org.json.JSONArray())
        // the engine's sendNetworkAPI(apiId, dataSet, input)
        com.obvatro.interfaces.DNativeInterface().sendNetworkAPI(7, dataset.toString(), """{"code":"005930"}""")
        // The event line is "mp_common sendEvent 7 -1 3002 " followed by JSON, where 7 is the api
        // id passed above.
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.startsWith("mp_common sendEvent 7 -1 3002 ") } }
        // Takes the newest line, so a second call in the same test reads its own answer.
        return JSONObject(MpCommonCore.sent.last { it.startsWith("mp_common sendEvent 7 -1 3002 ") }.substringAfter(" 3002 "))
    }

    @Test
    fun rest_get_and_post_answers_come_back_as_event_3002() {
        LocalHttp(mapOf("/price" to (200 to """{"price":71000}"""))).use { http ->
            var ev = restCall(http.url("/price"), "get")
            assertEquals("success", ev.getString("result"))
            assertEquals(71000, ev.getJSONObject("data").getInt("price"))
            ev = restCall(http.url("/price"), "POST")
            assertEquals("success", ev.getString("result"))
        }
    }

    @Test
    fun server_errors_and_unknown_methods_report_fail() {
        LocalHttp(mapOf("/price" to (500 to """{"error":1}"""))).use { http ->
            assertEquals("fail", restCall(http.url("/price"), "GET").getString("result"))
            val ev = restCall(http.url("/price"), "PUT")
            assertEquals("fail", ev.getString("result"))
            // An unsupported method fails, and its data text names the method.
            assertTrue(ev.getString("data").contains("PUT"))
        }
    }
}
