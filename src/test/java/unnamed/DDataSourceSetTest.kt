package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.obvatro.App
import com.obvatro.EngineScreen
import com.obvatro.common.utils.DGlobalDataUtil
import com.sun.net.httpserver.HttpServer
import mp_common.MpCommonCore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DDataSourceSetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pdf = "%PDF-1.4 report".toByteArray()
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val found = ex.requestURI.path == "/report.pdf"
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) pdf.size.toLong() else -1)
            if (found) ex.responseBody.write(pdf)
            ex.close()
        }
        server.start()
        EngineScreen.start("[]")
    }

    /** What the engine calls once the screen is up. */
    private fun engine(steps: String) {
        MpCommonCore.sent.clear()
        val script = File.createTempFile("steps", ".json")
        script.writeText("{\"steps\":$steps}")
        MpCommonCore.reloadScreen(false, script.path)
    }

    @After
    fun stop() = server.stop(0)

    private fun share(path: String, name: String): String {
        val url = "http://127.0.0.1:${server.address.port}$path"
        engine("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","shareFile",
            {"params":[["s","$url"],["s","$name"]]}]} ]""")
        // the job waits 100 ms on the main looper before it downloads
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); MpCommonCore.sent.any { it.contains("onShareFile") } }
        return MpCommonCore.sent.single { it.contains("onShareFile") }
    }

    @Test
    fun shared_file_is_downloaded_to_the_cache_and_offered() {
        val event = share("/report.pdf", "report.pdf")
        assertTrue(event, event.contains("\"result\":\"0\""))
        assertArrayEquals(pdf, File(app.cacheDir, "Download/report.pdf").readBytes())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val offered = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(offered.toString(), offered.toString().endsWith("report.pdf"))
    }

    @Test
    fun missing_file_and_a_name_leaving_the_folder_fail_without_writing() {
        assertTrue(share("/gone.pdf", "gone.pdf").contains("\"result\":\"1\""))
        assertFalse(File(app.cacheDir, "Download/gone.pdf").exists())
        assertTrue(share("/report.pdf", "../escaped.pdf").contains("\"result\":\"1\""))
        assertFalse(File(app.cacheDir, "escaped.pdf").exists())
    }

    @Test
    fun easy_mode_set_by_the_engine_is_saved_and_read_back_at_the_next_start() {
        engine("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","setEasyModeState",{"params":[["b","true"]]}]} ]""")
        assertEquals("easy", DGlobalDataUtil.getPreferenceString(app, "screenMode"))
        assertTrue(DDataSourceSet(app).screenModeStore.isEasyMode)
        assertTrue(App.instance.appDataSourceSet.screenModeStore.isEasyMode)
    }
}
