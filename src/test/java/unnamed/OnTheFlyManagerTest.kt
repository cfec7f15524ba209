package unnamed

import android.util.Base64
import com.obvatro.App
import com.obvatro.EngineScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class OnTheFlyManagerTest {
    @After
    fun stop() = OnTheFlyManager.destroy()

    /** The server reads a JSON body on GET /, so the request is written by hand. */
    private fun get(body: String): String = Socket("127.0.0.1", OnTheFlyManager.PORT).use { s ->
        val bytes = body.toByteArray()
        s.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray() + bytes)
        s.getInputStream().bufferedReader().readText()
    }

    @Test
    fun servesGreetingAndWritesPushedContentsIntoTheContentsFolder() {
        EngineScreen.start("[]")
        OnTheFlyManager.initialize(App.instance)
        assertTrue(get("{\"greeting\":\"hi\"}").contains("Hi. Yo."))

        val page = Base64.encodeToString("<page/>".toByteArray(), Base64.NO_WRAP)
        val answer = get("{\"bReload\":\"false\",\"contents\":[{\"type\":\"page\",\"path\":\"pages/home.mxml\",\"based64Contents\":\"$page\"}," +
            "{\"type\":\"page\",\"path\":\"../outside.txt\",\"based64Contents\":\"$page\"}]}")
        // A refused entry fails the push instead of reporting success.
        assertTrue(answer.contains("Failed to apply contents."))
        val contents = File(App.DCore.getContentsPath())
        assertEquals("<page/>", File(contents, "pages/home.mxml").readText())
        // A path that leaves the contents folder is refused.
        assertFalse(File(contents.parentFile, "outside.txt").exists())
    }

    @Test
    fun listensOnTheLoopbackAddressOnly() {
        EngineScreen.start("[]")
        OnTheFlyManager.initialize(App.instance)
        Socket("127.0.0.1", OnTheFlyManager.PORT).close()
        // A server on all interfaces answers on every address of this machine, 127.0.0.2 among them.
        assertTrue(runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.2", OnTheFlyManager.PORT), 1000) } }.isFailure)
    }
}
