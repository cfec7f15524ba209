package com.obvatro.interfaces

import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import com.obvatro.App
import com.obvatro.common.OrientationBySetRotate
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DSensorManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject

class DNativeInterface {
    private val KEY_ATTRIBUTES = "1"
    var speed_direct_method_tick_begin = 0L
    var speed_test_method_tick_begin = 0L
    var speed_test_view_id = 0
    var speed_test_tick_begin = 0L
    var speed_test_object_sum = 0L
    var speed_test_log_history: MutableList<String> = mutableListOf()

    fun setCompAttributes(_nativeObject: Any, _jsonData: String, _jsonDataId: Int, viewIdForLinker: Int) {
        if( _jsonData.isEmpty() ) {
            return
        }
        // The cast throws if the object is not a DCommonCompProtocol; an empty string returns
        // before it.
        val attrD = (_nativeObject as DCommonCompProtocol).attributesD
        try {
            val jsonObject = JSONObject(_jsonData)
            val attributesJson = jsonObject.getJSONObject(KEY_ATTRIBUTES)
            if ( App.isReleaseOnly )
            {
                val tick_start = System.nanoTime()
                // A new view id flushes the previous view's log. Each entry starts with the padded
                // class name, so the descending sort orders by that text.
                if ( speed_test_view_id != _jsonDataId )
                {
                    speed_test_view_id = _jsonDataId
                    speed_test_tick_begin = tick_start
                    speed_test_object_sum = 0
                    /// SORT
                    speed_test_log_history.sortDescending()
                    for( s in 0 until speed_test_log_history.size )
                    {
                        DLog.e( this@DNativeInterface, "Speed Check Time Sort ${speed_test_log_history[s]}")
                    }
                    speed_test_log_history.clear()
                }

                // The component is initialised, given its attributes and only then drawn; the
                // other branch keeps the same order.
                _nativeObject.initComponent( _jsonDataId, viewIdForLinker )
                attrD.setAttributes( attributesJson )
                _nativeObject.drawComponentD()

                var tick = System.nanoTime() - tick_start
                val tick_sec =  String.format( "%.6f" , tick / 1000000000.0f )
                tick = System.nanoTime() - speed_test_tick_begin
                val total_tick_sec = String.format( "%.6f" , tick / 1000000000.0f )

                // The post-increment logs the first component of a view as 0.
                DLog.i( this@DNativeInterface, "Speed Check - Create Comp  , tick: [${tick_sec}], sum : [${total_tick_sec}], objectCount: [${String.format("%3d", speed_test_object_sum++)}], View ID: [${String.format("%3d", _jsonDataId )}], obj: [${String.format("%-15s", _nativeObject.javaClass.name.replace("com.obvatro.heromts.component.", ""))}]," + "attr: [$attributesJson]")

                var tick_log = System.nanoTime() - tick_start
                var s = "${String.format("%-15s", _nativeObject.javaClass.name.replace("com.obvatro.heromts.component.", ""))}"
                s += ",  tick: [${String.format("%.6f", tick_log / 1000000000.0f )}], attr: [$attributesJson]"
                speed_test_log_history.add( s )
            }
            else
            {
                _nativeObject.initComponent( _jsonDataId, viewIdForLinker )
                attrD.setAttributes( attributesJson )
                _nativeObject.drawComponentD()

            }

        } catch (e: JSONException) {
        }
    }

    fun setCompIdAttributes(_nativeObject: Any, _nativeId: Int) {
        (_nativeObject as DCommonCompProtocol).setCompId(_nativeId)
    }

    fun setCompText(_nativeObject: Any, _strData: String) {
        // Objects without text support are ignored.
        if (_nativeObject is DCommonTextProtocol) {
            (_nativeObject ).setTextD(_strData)
        }
    }

    fun setCrntPopupViewId(_viewId: Int) {
        val crntPopupViewIds = App.mainActivity.crntPopupViewIds
        // Ids are kept unique; a repeated id is ignored.
        if (!crntPopupViewIds.contains(_viewId)) {
            crntPopupViewIds.add(_viewId)
        }
    }

    fun setCrntViewId(_viewId: Int) {
        App.mainActivity.crntViewId = _viewId
    }

    fun setExtendViewId(_viewId: Int) {
        App.mainActivity.extendViewId = _viewId
    }

    fun setIdData(_nativeObject: Any, _strData: ByteArray) {
        if (_nativeObject is DCommonTextProtocol) {
            EncryptionUtil.setIdData(_nativeObject as DCommonTextProtocol, _strData)
        }
    }

    fun setPreRotate(_isLandscape: Boolean, _isInitRotate: Boolean): Boolean {
        val globalState = App
        globalState.mainActivity.landPreOrientation = _isLandscape
        globalState.mainActivity.newCreatePreOrientation = _isInitRotate
        globalState.mainActivity.preRotateRequestTime = System.currentTimeMillis()
        // Landscape swaps the wide and narrow sizes into width and height and hides the status
        // bar; portrait restores it.
        if (_isLandscape) {
            GlobalHeader.frameWidthPx = GlobalHeader.wideFrameSize
            GlobalHeader.frameHeightPx = GlobalHeader.narrowFrameSize
            GlobalHeader.statusbarHeightPx = GlobalHeader.landStatusbarHeightPx
            globalState.mainActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else {
            GlobalHeader.frameWidthPx = GlobalHeader.narrowFrameSize
            GlobalHeader.frameHeightPx = GlobalHeader.wideFrameSize
            GlobalHeader.statusbarHeightPx = GlobalHeader.portStatusbarHeightPx
            globalState.mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val requestedOrientation = globalState.mainActivity.requestedOrientation
        // isSendOnOrientationError is never cleared here, so this event goes out at most once per
        // instance.
        if (requestedOrientation == 13 && !isSendOnOrientationError && globalState.dCore.crntViewId != -1) {
            isSendOnOrientationError = true
            val eventJson = JSONObject()
            eventJson.put("event_name", "onOrientationError")
            Util.sendCoreEvent(0, -1, 1003, eventJson.toString())
        }
        // The result comes from the activity's current requested orientation, not from
        // _isLandscape.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }

    fun setPreloadViewId(_viewId: Int) {
        val preloadViewIds = App.mainActivity.preloadViewIds
        if (!preloadViewIds.contains(_viewId)) {
            preloadViewIds.add(_viewId)
        }
    }

    fun setProcessLog(log: String) {
        DDeviceManager.setProcessLogD(log)
    }

    fun setRotate(_isLandscape: Boolean) {
        if (_isLandscape) {
            App.setOrientation(OrientationBySetRotate.LANDSCAPE)
            DDeviceManager.setRotateD("landscape")
        } else {
            App.setOrientation(OrientationBySetRotate.PORTRAIT)
            DDeviceManager.setRotateD("portrait")
        }
        // Sent after the orientation is set so the reported sensor orientation follows the new
        // value.
        DSensorManager.sendCrntSensorOrientation()
    }

    fun showIndicator(_content: String) {
        DPopupManager.showIndicatorD(_content)
    }

    fun showToastPopup(_content: String, _viewId: Int) {
        DPopupManager.showToastPopupD(_content, _viewId)
    }

    /**
     * Shared by all extraction threads to guard totalFileSize and totalByteRead.
     */
    val lock: Lock = ReentrantLock()

    /// 자산 내 Zip 압축 풀기
    /// _orgFileName, _desDirName: split tag is ","
    @Throws(InterruptedException::class)
    fun unZipAssetsFile(_orgFileName: String, _desDirName: String, _prefixMsg: String) {
        // Both lists are split on commas and matched by position, so the destination list needs at
        // least as many entries as the archive list.
        val orgFileList = _orgFileName.split(",").toTypedArray()
        val desFileList = _desDirName.split(",").toTypedArray()
        val procCnt = orgFileList.size

        val defaultProgMsg =
            DGlobalDataUtil.getGlobalDataString("DEFAULT_TEXT")
        val copyProgMsg = DGlobalDataUtil.getGlobalDataString("COPY_TEXT")

        // The totals are reset on each call, and each thread adds its archive's size when it opens
        // it. With archives of 1000 and 500 bytes, the second one starts at 1000/1500, about 66%.
        totalFileSize = 0
        totalByteRead = 0

        for (proc in 0 until procCnt) {
            var result: Unit? = null
            try {
                val fileNames = App.mainActivity.resources.assets.list("")
                if (fileNames != null) {
                    if (fileNames.contains(orgFileList[proc])) {
                        val calc = orgFileList[proc] == "99_symbol.zip"
                        val thread = unZipAssetsFileThread(
                            orgFileList[proc],
                            desFileList[proc]
                        ) { progress ->
                            val progMsg = if (calc) copyProgMsg else defaultProgMsg
                            if (progMsg.isNotEmpty()) {
                                App.mainActivity.postEvent(1, 0, "$progMsg$_prefixMsg($progress%)")
                            }
                        }
                        thread.start()
                        // The join right after start means archives are extracted one at a time;
                        // errors are caught inside the thread and never reach this loop, so later
                        // archives still run.
                        thread.join()
                    }
                    // An archive absent from the asset list is skipped without an error; only a
                    // null list or an IOException leads to the popup.
                    result = Unit
                }
            } catch (e: IOException) {
                result = null
            }

            // a missing asset list or a failed read both count as a missing default file
            if (result == null) {
                val errorMsg = "There is no default file!"
                DLog.e(this, errorMsg)
                showVerifySystemPopup("unzip오류",errorMsg)
            }


        }

        val progressInfo = if (defaultProgMsg.isNotEmpty()) defaultProgMsg + _prefixMsg + "(100%)" else ""
        App.mainActivity.postEvent(1, 0, progressInfo)
        DLog.e(this, "unZipAssetsFile :: All thread is finished!")
    }

    /// unZipAssetsFile 제네릭 스레드
    fun unZipAssetsFileThread(
        _orgFileName: String,
        _desDirName: String,
        postProgressInfoEvent: (Int) -> Unit
    ): Thread {
        return Thread {
            var orgZipIS: InputStream? = null
            try {
                orgZipIS = App.instance.assets.open(_orgFileName)
                val InputZipStream = ZipInputStream(orgZipIS)

                // available() on the freshly opened asset stream serves as the archive's total
                // byte size for progress.
                val totalFileSizeAssigned = orgZipIS.available()

                try {
                    lock.lock()
                    totalFileSize += totalFileSizeAssigned
                } finally {
                    lock.unlock()
                }

                val tempDir = File(_desDirName)
                if (!tempDir.isDirectory) {
                    // mkdir creates only the last level; deeper parents are created per file
                    // below.
                    tempDir.mkdir()
                }

                var sumRead = 0

                while (true) {
                    val entry = InputZipStream.nextEntry ?: break
                    // Compressed bytes consumed so far in this archive. Starting from 1000, if
                    // available() drops to 600, this is 400, which adds 400 - sumRead to the
                    // shared total.
                    val currentFileRead = totalFileSizeAssigned - orgZipIS.available()

                    val progStatus: Double
                    try {
                        lock.lock()
                        totalByteRead += currentFileRead - sumRead
                        progStatus = totalByteRead / totalFileSize.toDouble() * 100
                    } finally {
                        lock.unlock()
                    }

                    // Progress is posted when an entry starts, so it counts only bytes read before
                    // this entry. The callback runs on this worker thread, not the main thread.
                    postProgressInfoEvent(progStatus.toInt())

                    // The name is appended without a separator, so _desDirName must end with one.
                    val unzipFileName = _desDirName + entry.name
                    if (!entry.isDirectory) {
                        // Skipping here also skips the sumRead update, so the next entry's delta
                        // still includes these bytes. nextEntry closes the skipped entry.
                        if (entry.name.contains(".DS_Store")) continue

                        val file = File(unzipFileName)
                        // An existing file is deleted so the archive's copy always replaces it.
                        if (file.exists()) {
                            file.delete()
                            DLog.e(this, "Assets file delete : $unzipFileName")
                        }

                        if (!file.parentFile.exists() && !file.parentFile.mkdirs()) {
                            throw Exception("Can not create dir " + file.parentFile)
                        }

                        val fileOutputStream = FileOutputStream(unzipFileName)
                        var byteCount: Int
                        val buffer = ByteArray(8192)
                        while (true) {
                            byteCount = InputZipStream.read(buffer)
                            if (byteCount == -1) break
                            fileOutputStream.write(buffer, 0, byteCount)
                        }
                        fileOutputStream.flush()
                        fileOutputStream.close()
                        InputZipStream.closeEntry()
                    } else {
                        DLog.e("ContentValues", unzipFileName)
                        val file = File(unzipFileName)
                        if (!file.isDirectory) {
                            file.mkdirs()
                        }
                    }
                    sumRead = currentFileRead
                }

                InputZipStream.close()

            } catch (e: IOException) {
                DLog.e(this, "unzip Thread IOException 오류")
                showVerifySystemPopup("unzip Thread 오류", "")
            } catch (e: Exception) {
                DLog.e(this, "unzip Thread 오류")
                showVerifySystemPopup("unzip Thread 오류", "")
            } finally {
                try {
                    orgZipIS?.close()
                } catch (e: IOException) {
                    DLog.e(this, "unzip Thread IOException 오류")
                }
            }
        }
    }
    /// end unzip

    fun updateFilterSetting() {
        DGlobalManager.updateFilterSettingD()
    }

    private var totalFileSize = 0
    private var totalByteRead = 0
    var isSendOnOrientationError = false

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance : DNativeInterface
    }

    /**
     * Bound to the main looper, so notifyDataEvent always runs on the main thread.
     */
    class CoreNotiHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            App.dCore.notifyDataEvent(msg)
        }
    }
}
