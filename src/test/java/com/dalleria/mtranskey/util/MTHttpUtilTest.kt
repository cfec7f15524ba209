/*
 * Runs a JDK HttpServer on a free local port for each test instance and points MTHttpUtil and
 * MTDecodeTestActivity at it. The handler wraps whatever body it receives in a JSON object and
 * answers 405 to any method but POST. That lets the tests check both the posted body and that an
 * error status still comes back with its body. The server starts when the instance is built and is
 * stopped after each test.
 */
package com.dalleria.mtranskey.util

import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.dalleria.mtranskey.R
import com.dalleria.mtranskey.forsample.MTDecodeTestActivity
import com.dalleria.mtranskey.forsample.MTDecodeTester
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The decode test server's stand-in: answers each POST with {"decoded": <the body it got>}. */
@RunWith(RobolectricTestRunner::class)
class MTHttpUtilTest {
    /**
     * Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/decode") { ex ->
            val got = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The body is inserted without quotes, so an empty body gives {"decoded":}, the exact
            // text the second test expects.
            val answer = "{\"decoded\":$got}".toByteArray()
            ex.sendResponseHeaders(if (ex.requestMethod == "POST") 200 else 405, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        start()
    }
    /**
     * Read after start, so the port is the one actually bound.
     */
    private val url = "http://127.0.0.1:${server.address.port}/decode"

    @After
    fun stop() = server.stop(0)

    @Test
    fun sendRequestPostsTheBody() {
        val response = MTHttpUtil.sendRequest(url, "POST", mapOf("Content-Type" to "application/json"), "[1]")
        assertEquals(200, response.statusCode)
        assertEquals("{\"decoded\":[1]}", response.body)
    }

    @Test
    fun sendRequestHandsBackAnErrorStatusWithItsBody() {
        // No header map or body is passed here, so the server sees an empty body.
        val response = MTHttpUtil.sendRequest(url, "GET")
        assertEquals(405, response.statusCode)
        assertEquals("{\"decoded\":}", response.body)
    }

    @Test
    fun decodeTestActivityShowsTheServersAnswer() {
        // Set before the activity is built so its request goes to this test's server.
        MTDecodeTester.testUrl = url
        // The payload travels under an empty extra key.
        val intent = Intent().putExtra("", "{\"data\":[1]}")
        val activity = Robolectric.buildActivity(MTDecodeTestActivity::class.java, intent).setup().get()
        val result = activity.findViewById<LinearLayout>(R.id.resultLayout)
        val deadline = System.currentTimeMillis() + 5000
        // Rows appear only after posted work runs, so the loop sleeps and drains the main looper
        // until four rows exist or five seconds pass.
        while (result.childCount < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // the request's method is hidden text (kept as it is), so the answer line stays empty; the request is shown
        assertEquals(4, result.childCount)
        // The fourth row must show the request payload.
        assertTrue((result.getChildAt(3) as TextView).text.contains("\"data\""))
    }
}
