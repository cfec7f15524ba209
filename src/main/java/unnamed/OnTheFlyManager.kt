/*
 * Runs a loopback HTTP server on port 9500 that accepts pushed content as a JSON body. It writes
 * each Base64-decoded entry below the contents path, or unpacks a symbol archive beside it. Then
 * it either reloads the current screen or restarts the app. Progress moves through a replaying
 * shared flow, and a collector started in the object's init turns it into a pulsing snackbar.
 * initialize must run before the server, notifications or refreshNotification can do anything, and
 * destroy undoes what it set up.
 */
package unnamed

import android.animation.ValueAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.util.Base64

import androidx.core.app.NotificationCompat

import com.google.android.material.snackbar.Snackbar
import com.obvatro.App
import com.obvatro.R
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.http.body.AsyncHttpRequestBody
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.util.zip.ZipFile

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object OnTheFlyManager {

    const val PORT = 9500
    /**
     * showNotification and cancelNotification share this ID, so each new status notification
     * replaces the previous one.
     */
    const val NOTIFICATION_ID = 20
    const val CHANNEL_ID = "foreground_service_channel"

    private lateinit var server: AsyncHttpServer

    /**
     * Guards initialize, refreshNotification and destroy, so each of them can be called more than
     * once without starting a second server or stopping a stopped one.
     */
    private var initialized = false

    /**
     * Set only in initialize, so showNotification and cancelNotification throw if called earlier.
     */
    private lateinit var appContext : Context


    private var snackBar : Snackbar? = null
    private var snackAnimator : ValueAnimator? = null
    /**
     * replay = 1 lets a collector that subscribes late still receive the most recent status.
     * Because postEvent uses tryEmit, the SUSPEND policy never blocks a caller: an event that
     * cannot be buffered is dropped and postEvent returns false.
     */
    private val events = MutableSharedFlow<DownloadStatus>(
        replay = 1,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    val eventFlow: SharedFlow<DownloadStatus> = events.asSharedFlow()


    // Shows the latest status in a pulsing snackbar; it is dismissed shortly after a reload completes.
    init {
        App.instance.coroutineScope!!.launch {
            // collectLatest cancels the block still running for the previous event when a new one
            // arrives. So a newer event posted within the 2 second wait after ReloadCompleted
            // stops that dismissal, and the snackbar stays up showing the new text.
            eventFlow.collectLatest { event ->
                if (snackBar == null) {
                    val snack = DPopupManager.getSnackBar(event.message, Snackbar.LENGTH_INDEFINITE)

                    // Scales the snackbar view from 1 to 1.1 and back over 1.8 s, repeating until
                    // it is cancelled at dismissal.
                    val pulseAnimator = ValueAnimator.ofFloat(1f, 1.1f, 1f).apply {
                        duration = 1800L
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.RESTART

                        addUpdateListener { animation ->
                            val scale = animation.animatedValue as Float
                            snack.view.scaleX = scale
                            snack.view.scaleY = scale
                        }
                    }

                    pulseAnimator.start()
                    snackAnimator = pulseAnimator
                    snackBar = snack
                    snackBar?.show()
                }else{
                    snackBar?.let { snackbar ->
                        DPopupManager.updateSnackBarText(snackbar, event.message)
                    }
                }

                if(event is DownloadStatus.ReloadCompleted) {
                    delay(2000)
                    snackBar?.dismiss()
                    snackBar = null
                    snackAnimator?.cancel()
                    snackAnimator = null
                }

            }
        }
    }


    /**
     * Registers only GET "/", and handleRequest reads the JSON from the body of that GET.
     */
    private fun startServer() {
        server = AsyncHttpServer()

        server.get("/") { request, response ->
            handleRequest(request, response)
        }

        // Loopback only: a developer's PC reaches it through adb forward, other devices on the network do not.
        AsyncServer.getDefault().listen(InetAddress.getByName("127.0.0.1"), PORT, server.listenCallback)
    }

    private fun stopServer() {
        server.stop()
    }

    /**
     * show = true re-renders contents on the UI thread, and buttom is passed on as the progress
     * flag. show = false posts ReloadCompleted, then restarts the whole app after 1 s, which gives
     * the snackbar time to update.
     */
    private fun reloadPage(contents : String, show:Boolean, buttom : Boolean){

        if (show) {
            val currentActivity = App.mainActivity
            currentActivity.runOnUiThread {
                reloadScreenOnUi(contents, buttom)
            }
        } else {
            postEvent(DownloadStatus.ReloadCompleted())

            App.mainHandler.postDelayed({
                restartApp()
            }, 1000)
        }

    }

    /**
     * Every key is always present. For example, ("fail", message = "Invalid request.") gives
     * {"status":"fail","type":"","path":"","message":"Invalid request."}.
     */
    private fun buildStatusJson(status: String, type: String = "", path: String = "", message: String = ""): String {
        val json = JSONObject()
        json.put("status", status)
        json.put("type", type)
        json.put("path", path)
        json.put("message", message)
        return json.toString()
    }

    private fun showNotification(title: String, content: String) {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Creating the channel again with the same
        // CHANNEL_ID does not add a duplicate, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "OnTheFly Server Status",
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(false)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun cancelNotification() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID)
    }

    /**
     * Each entry's resolved path is checked before anything is written. An entry such as "../x"
     * makes require throw IllegalArgumentException, which stops extraction there and leaves the
     * earlier entries on disk. use closes the archive either way.
     */
    private fun unzip(zipFile: File, targetDir: String) {
        val zip = ZipFile(zipFile)
        val targetFolder = File(targetDir)
        targetFolder.mkdirs()

        zip.use {
            val entries = zip.entries()
            for (entry in entries) {
                val file = File(targetFolder, entry.name)
                require(isInsideDirectory(targetFolder, file)) { "Invalid entry path: ${entry.name}" }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        BufferedOutputStream(FileOutputStream(file), 8192).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the compare. The separator suffix
     * stops a sibling such as /a/files2 from matching base /a/files. The base directory itself
     * also fails the check, because "/a/files" does not start with "/a/files/".
     */
    private fun isInsideDirectory(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return filePath.startsWith(prefix)
    }

    /**
     * Moves by copying each file and then deleting it, recursing into subdirectories. The final
     * delete of sourceDir succeeds only if every child was removed.
     */
    private fun moveDirectory(sourceDir: File, targetDir: File) {
        if (!sourceDir.exists() || !sourceDir.isDirectory) {
            println("소스 폴더가 존재하지 않거나 폴더가 아닙니다.")
            return
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        sourceDir.listFiles()?.forEach { file ->
            val targetFile = File(targetDir, file.name)
            if (file.isDirectory) {
                moveDirectory(file, targetFile)
            } else {
                file.copyTo(targetFile, overwrite = true)
                file.delete()
            }
        }
        sourceDir.delete()
        println("Moved directory : ${sourceDir.path} → ${targetDir.path}")
    }

    /**
     * Returns false for a missing path, otherwise the result of deleting the top-level file
     * itself. Failures on children are not reported.
     */
    private fun deleteDirectory(file : File): Boolean {
        if (!file.exists()) return false
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                if (child.isDirectory) deleteDirectory(child)
                else child.delete()
            }
        }
        return file.delete()
    }

    // Writes the pushed contents below the contents path (symbol archives are unpacked next to it) and triggers a reload.
    private fun handleRequest( request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {

        val query = request.query
        DLog.i(this, query.toString())

        val contentsPath = App.DCore.getContentsPath()
        val filesDir : String
        val contentDir = File(contentsPath)
        val parentDir = contentDir.parent

        // When the contents path has no parent, the method returns without sending any response.
        if(parentDir == null ){
            println("No parent directory : $contentsPath")
            return
        }else{
            filesDir = parentDir
        }

        // Only a body parsed as a JSONObject gets past this check; any other body gets the
        // "Invalid request." reply.
        val json = request.getBody<AsyncHttpRequestBody<*>>().get()
        if(json is JSONObject){
            if(!json.isNull("greeting")) {
                response.send(
                    buildStatusJson(
                        "success",
                        message = "Hi. Yo."
                    )
                )
                postEvent(DownloadStatus.Started())
            }else if(!json.isNull("contents")){
                postEvent(DownloadStatus.Processing())

                // Each element needs type, path and based64Contents. A failure in one element is
                // logged and marks the batch failed, and the loop still goes on to the rest.
                val contentsArray = json.get("contents")
                if(contentsArray is JSONArray){
                    var lastSourcePath = ""
                    var failed = false

                    for (i in 0 until contentsArray.length()) {
                        try {
                            val obj = contentsArray.get(i) as JSONObject
                            val type = obj.get("type")
                            val sourcePath = obj.get("path")
                            val based64Contents = obj.get("based64Contents") as String
                            val byteArray = Base64.decode(based64Contents, Base64.DEFAULT)

                            // Only the last element's path decides which screen is reloaded. For
                            // example, "pages/home.mxml" becomes "home".
                            lastSourcePath = sourcePath.toString()

                            if( lastSourcePath.indexOf("pages/") >= 0){
                                lastSourcePath = lastSourcePath.replace("pages/","")
                                lastSourcePath = lastSourcePath.replace(".mxml","")
                            }

                            // A symbols-zip element replaces the whole 99_symbol folder beside the
                            // contents path. The old folder is deleted, the bytes are written to
                            // 99_symbol.zip, unpacked, and the zip is removed. Its path still
                            // becomes lastSourcePath.
                            if(type == "symbols-zip"){

                                val symbolsPath = "$filesDir/$symbolsDirName"

                                File(
                                    symbolsPath
                                ).run {
                                    if(exists() && isDirectory){
                                        deleteRecursively()
                                    }
                                }

                                val zipPath = "$filesDir/$symbolsDirName.zip"
                                val zipFile = File(zipPath)
                                zipFile.parentFile?.takeIf { !it.exists() }?.mkdirs()
                                zipFile.writeBytes(byteArray)

                                unzip(
                                    zipFile,
                                    "$filesDir/$symbolsDirName"
                                )

                                if(zipFile.exists()){
                                    zipFile.delete()
                                }

                            }else {

                                val absolutePath = "$contentsPath/$sourcePath"

                                // Rejects paths that resolve outside the contents folder, for
                                // example "../x". The resulting exception is caught below like any
                                // other failed element.
                                require(isInsideDirectory(File("$contentsPath/"), File(absolutePath))) {
                                    "Invalid path: $sourcePath"
                                }

                                File(absolutePath).let {
                                    it.parentFile?.takeIf { dir -> !dir.exists() }?.mkdirs()
                                }

                                File(absolutePath).writeBytes(byteArray)
                            }

                        } catch (t : Throwable) {
                            failed = true
                            DLog.e(this, t.stackTraceToString())
                        }
                    }

                    // Elements written before or after the failing one stay on disk; only the
                    // reload is skipped.
                    if (failed) {
                        postEvent(DownloadStatus.ReloadCompleted("Failed to apply contents."))
                        response.send(
                            buildStatusJson(
                                "fail",
                                message = "Failed to apply contents."
                            )
                        )
                        return
                    }

                    // A missing flag means reload. Any value other than a case-insensitive "false"
                    // also reloads, while a boolean false or the string "FALSE" leads to a full
                    // app restart in reloadPage.
                    var bReload = json.opt("bReload")?.let { !it.toString().equals("false", true) } ?: true //true is default

                    // In easy mode, a pushed BaseFrame script clears the JS cache and forces a
                    // reload of the common "00_common/0" page instead of the pushed file.
                    if(DGlobalManager.getEasyModeStateD()
                        && lastSourcePath.startsWith("js/BaseFrame")
                        && lastSourcePath.endsWith(".js")){
                        App.DCore.clearJsCache()

                        lastSourcePath = "00_common/0"
                        bReload = true
                    }

                    // With more than one element, the reload posts ProcessingProgress rather than
                    // ReloadCompleted, so the snackbar is not dismissed.
                    val bButtom = contentsArray.length() > 1

                    // The reply is sent before the reload, so a restart does not cut off the
                    // response.
                    response.send(
                        buildStatusJson(
                            "success",
                            message = "Completed. on the fly!"
                        )
                    )

                    reloadPage(
                        lastSourcePath,
                        bReload,
                        bButtom
                    )
                }

            }
        }else{
            response.send(
                buildStatusJson(
                    "fail",
                    message = "Invalid request."
                )
            )
        }

    }

    /**
     * An empty path does nothing and posts no event, which leaves the snackbar showing. Only
     * "00_common/0" passes true as the first reloadScreen argument.
     */
    private fun reloadScreenOnUi(lastSourcePath: String, showProgress: Boolean) {
        if (lastSourcePath.isNotEmpty()) {
            if (lastSourcePath == "00_common/0") {
                App.DCore.reloadScreen(
                    true,
                    lastSourcePath
                )
            } else {
                App.DCore.reloadScreen(
                    false,
                    lastSourcePath
                )
            }
            val status = if(showProgress){
                DownloadStatus.ProcessingProgress()
            }else{
                DownloadStatus.ReloadCompleted()
            }
            postEvent( status )
        }
    }

    // Restarts the main activity in a fresh task and kills the current process.
    private fun restartApp() {
        // Stops the server and cancels the notification before the process dies.
        destroy()
        val intent = Intent(
            App.mainActivity,
            Class.forName("com.obvatro.HeroMtsMainActivity")
        )
        // NEW_TASK is needed because the activity is started from the application context, and
        // CLEAR_TASK drops the existing activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        appContext.startActivity(intent)
        Process.killProcess(Process.myPid())
    }


    fun initialize(context: Context){
        // Re-initializing first releases the old server, so the port can be bound again.
        if(initialized) {
            destroy()
        }

        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.appContext = context.applicationContext

        DLog.i(this,"OnTheFlyManager initialized")
        startServer()
        showNotification("OnTheFly Server", "Server is running")
        initialized = true
    }

    /**
     * Does nothing before initialize, which avoids touching appContext before it is set.
     */
    fun refreshNotification(){
        if(initialized){
            showNotification("OnTheFly Server", "Server is running")
        }
    }

    fun destroy(){
        if (!initialized) {
            DLog.i(this,"OnTheFlyManager is not initialized.")
            return
        }
        DLog.i(this,"OnTheFlyManager destroyed")
        stopServer()
        cancelNotification()
        initialized = false

    }

    /**
     * Returns false when tryEmit could not buffer the event, in which case it is dropped.
     */
    fun postEvent(content: DownloadStatus): Boolean {
        return events.tryEmit(content)
    }


    /**
     * Names both the unpacked symbols folder and its temporary zip, each directly under the parent
     * of the contents path.
     */
    val symbolsDirName = "99_symbol"

}
