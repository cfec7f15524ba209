/*
 * Drives the DGlobalManager methods shareFile, downloadFile and setEasyModeState through a
 * native-call step handed to MpCommonCore.reloadScreen. Each test then checks the event string
 * recorded in MpCommonCore.sent, and also the file, started intent or preference that the call
 * leaves behind. Before each test, serve starts a loopback HttpServer that answers /report.pdf
 * with the pdf bytes and any other path with 404. URLs are built from that server's port, so serve
 * must run before share or engine. MediaFolder is registered under the MediaStore authority so
 * that downloadFile's inserts become plain files in a temp folder.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DDataSourceSetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These bytes serve as both the body the server returns and the contents the tests expect on
     * disk; their size also becomes the Content-Length.
     */
    private val pdf = "%PDF-1.4 report".toByteArray()
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, read back later through server.address.port; a
        // backlog of 0 asks for the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val found = ex.requestURI.path == "/report.pdf"
            // With the HttpServer API, a length of -1 means the response has no body, so a 404 is
            // sent with headers only.
            ex.sendResponseHeaders(if (found) 200 else 404, if (found) pdf.size.toLong() else -1)
            if (found) ex.responseBody.write(pdf)
            // Closing the exchange ends the response; without it the client would wait for more
            // body.
            ex.close()
        }
        server.start()
        EngineScreen.start("[]")
    }

    /** What the engine calls once the screen is up. */
    private fun engine(steps: String) {
        // Clearing first means the single lookups that follow see only events from this script; a
        // second share in the same test would otherwise match two events.
        MpCommonCore.sent.clear()
        val script = File.createTempFile("steps", ".json")
        // The steps array is wrapped as an object, so "[ {...} ]" becomes {"steps":[ {...} ]} in a
        // temp file whose path is passed on.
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
        // single throws if no event or more than one event mentions onShareFile, which also
        // catches a call that reports twice.
        return MpCommonCore.sent.single { it.contains("onShareFile") }
    }

    @Test
    fun shared_file_is_downloaded_to_the_cache_and_offered() {
        val event = share("/report.pdf", "report.pdf")
        // A result of "0" marks success; the event text is the assertion message, so a failure
        // shows what was sent.
        assertTrue(event, event.contains("\"result\":\"0\""))
        assertArrayEquals(pdf, File(app.cacheDir, "Download/report.pdf").readBytes())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent under EXTRA_INTENT, and the file Uri sits in that
        // inner intent's EXTRA_STREAM; the !! turns a missing extra into a test failure.
        val offered = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(offered.toString(), offered.toString().endsWith("report.pdf"))
    }

    @Test
    fun missing_file_and_a_name_leaving_the_folder_fail_without_writing() {
        // The server answers /gone.pdf with 404, which must be reported as result "1" with no file
        // left under Download.
        assertTrue(share("/gone.pdf", "gone.pdf").contains("\"result\":\"1\""))
        assertFalse(File(app.cacheDir, "Download/gone.pdf").exists())
        // "../escaped.pdf" resolved from cacheDir/Download would land at cacheDir/escaped.pdf,
        // which is where the next line looks.
        assertTrue(share("/report.pdf", "../escaped.pdf").contains("\"result\":\"1\""))
        assertFalse(File(app.cacheDir, "escaped.pdf").exists())
    }

    @Test
    fun downloaded_file_lands_in_the_public_downloads_through_media_store() {
        // Registering MediaFolder under MediaStore.AUTHORITY routes the content-resolver insert
        // and openFile calls of downloadFile to it; media.dir is where the bytes end up.
        val media = Robolectric.setupContentProvider(MediaFolder::class.java, MediaStore.AUTHORITY)
        val url = "http://127.0.0.1:${server.address.port}/report.pdf"
        engine("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","downloadFile",
            {"params":[["s","$url"],["s","report.pdf"],["b","false"]]}]} ]""")
        EngineScreen.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); MpCommonCore.sent.any { it.contains("onFileDown") } }
        val event = MpCommonCore.sent.single { it.contains("onFileDown") }
        // Success needs both result "0" and the file name carried back as data.
        assertTrue(event, event.contains("\"result\":\"0\"") && event.contains("\"data\":\"report.pdf\""))
        // The file appears in media.dir under report.pdf because insert records DISPLAY_NAME and
        // openFile opens a file of that name.
        assertArrayEquals(pdf, File(media.dir, "report.pdf").readBytes())
    }

    @Test
    fun easy_mode_set_by_the_engine_is_saved_and_read_back_at_the_next_start() {
        engine("""[ {"call":"callNativeMethodWithClassName","args":[1,"DGlobalManager","setEasyModeState",{"params":[["b","true"]]}]} ]""")
        // The mode is persisted as the preference "screenMode" with value "easy".
        assertEquals("easy", DGlobalDataUtil.getPreferenceString(app, "screenMode"))
        // A freshly built DDataSourceSet reads the saved preference back, and so does the one the
        // App holds.
        assertTrue(DDataSourceSet(app).screenModeStore.isEasyMode)
        assertTrue(App.instance.appDataSourceSet.screenModeStore.isEasyMode)
    }
}

/** Test-only MediaStore provider: each inserted row is a file of its display name in a temp folder. */
class MediaFolder : ContentProvider() {
    val dir: File = Files.createTempDirectory("media").toFile()
    /**
     * Row ids are positions in this list plus one.
     */
    private val names = mutableListOf<String>()
    /**
     * The first insert returns .../1, and name then reads names[0]; an id with no matching insert
     * throws IndexOutOfBoundsException.
     */
    private fun name(uri: Uri) = names[ContentUris.parseId(uri).toInt() - 1]

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // values!! throws on a null ContentValues instead of inserting an unnamed row.
        names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        return ContentUris.withAppendedId(uri, names.size.toLong())
    }
    /**
     * parseMode turns "w", "rw" and similar strings into open flags, so the writer gets a real
     * file in dir.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, name(uri)), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf(name(uri))) }
    /**
     * Update and delete change nothing but report one affected row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 1
    override fun getType(uri: Uri): String? = null
}
