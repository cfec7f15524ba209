/*
 * Robolectric tests of DWebView built from engine screen scripts. They cover a local page resolved
 * under the contents path, a JavaScript bridge object whose calls reach the engine as sendEvent
 * messages, a tap reported with the component's id, and a POST body URL-encoded from a
 * "|"-separated URL. The nested PostRecorder shadow stores the posted bytes in a companion field
 * that stays set across tests.
 */
package com.obvatro.component

import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class DWebViewTest {
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun localPageLoadsAndItsJsBridgeReachesTheEngine() {
        EngineScreen.start("""[
         {"call":"setCrntViewId","args":[1]},
         {"new":"DWebView","as":"web"},
         {"call":"setCompIdAttributes","args":["@web",300]},
         {"call":"setCompAttributes","args":["@web",{"attributes":{"id":"web","url":"html/terms.html","style":{"left":"0","top":"0","width":"360","height":"500"}}},1,1]},
         {"call":"addComponent","args":["@web"]}
        ]""")
        val web = EngineScreen.component<DWebView>("web")
        val shadow = shadowOf(web)
        EngineScreen.idleUntil { frame(); shadow.lastLoadedUrl != null }
        assertEquals("file://${MpCommonCore.getContentsPath()}/html/terms.html", shadow.lastLoadedUrl)

        // Robolectric runs no JavaScript: the page's call ObvatroChat.openChat(...) is made on the bridge object it is handed
        EngineScreen.idleUntil { frame(); web.isAttachedToWindow }
        // The bridge is fetched only after attachment.
        val bridge = shadow.getJavascriptInterface("ObvatroChat")
        bridge.javaClass.getMethod("openChat", String::class.java).invoke(bridge, "room7")
        // The bridge joins the method name and its argument with a semicolon, as "openChat;room7".
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("sendEvent") && it.contains("openChat;room7") } }
    }

    @Test
    fun aTapOnAWebViewWithClickEventsTellsTheEngine() {
        // Scr numbers its components from 101, and setCrntViewId sets view 1, so the click is
        // expected as "callCoreMethod 1 101 onClick".
        EngineScreen.start(Scr()
            .comp("DWebView", "web", """{"id":"web","useClickEvent":"true","style":{"left":"0","top":"0","width":"360","height":"500"}}""", true)
            .build())
        val web = EngineScreen.component<DWebView>("web")
        // Messages from the start are cleared so that only those caused by the click count.
        MpCommonCore.sent.clear()
        web.performClick()
        assertTrue(MpCommonCore.sent.toString(), MpCommonCore.sent.any { it.contains("callCoreMethod 1 101 onClick") })
    }

    @Test
    @Config(shadows = [PostRecorder::class])
    fun aPostUrlSendsItsFormFieldsAsKeyValuePairs() {
        EngineScreen.start(Scr()
            .comp("DWebView", "web", """{"id":"web","style":{"left":"0","top":"0","width":"360","height":"500"}}""", true)
            .build())
        val web = EngineScreen.component<DWebView>("web")
        // The text before "|" is the URL and the rest is the form body; the posted bytes keep &
        // and = and turn the space into "+".
        web.setPostURLD("https://example.com/login|id=kim&name=Hong Gil")
        assertEquals("id=kim&name=Hong+Gil", PostRecorder.posted)
    }

    /** Keeps the body a WebView is asked to post, which Robolectric otherwise drops. */
    @Implements(WebView::class)
    class PostRecorder : ShadowWebView() {
        @Implementation
        fun postUrl(url: String, postData: ByteArray) {
            posted = String(postData)
        }

        companion object {
            /**
             * Static field, null until a postUrl runs under this shadow and kept afterwards.
             */
            var posted: String? = null
        }
    }
}
