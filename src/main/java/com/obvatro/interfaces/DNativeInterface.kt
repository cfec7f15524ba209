/*
 * Connects the native core to Android views and manager objects. Each call arrives as a method
 * name plus JSON text of the form {"params":[[type, value], ...]}. callNativeMethod either uses
 * the hand-written switch in callDirectMethod, when directAccessMethods lists the class and name,
 * or falls back to reflection on a public method whose name ends in "D". In both cases the answer
 * comes back in a DFunctionResult, and its resultType says which field is filled. Notifications
 * from the core reach the main thread through coreNotiHandler. The class also unzips bundled
 * archives using shared progress counters guarded by lock, applies batch attribute updates, and
 * passes device, certificate, popup and orientation requests on to the manager objects.
 */
package com.obvatro.interfaces

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.DisplayMetrics
import com.obvatro.App
import com.obvatro.component.DBalanceGaugeGraph
import com.obvatro.component.DButton
import com.obvatro.component.DDiv
import com.obvatro.component.DImage
import com.obvatro.component.DLabel
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipInputStream
import kotlin.concurrent.withLock
import org.json.JSONArray
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.common.jsonArrayToStringArrayOfArray
import com.obvatro.component.DBody
import com.obvatro.component.DCandle
import com.obvatro.component.DChart
import com.obvatro.component.DCheckBox
import com.obvatro.component.DDragtable
import com.obvatro.component.DGrid
import com.obvatro.component.DInput
import com.obvatro.component.DPWInput
import com.obvatro.component.DPopup
import com.obvatro.component.DScrollView
import com.obvatro.component.DSelect
import com.obvatro.component.DSelectFooter
import com.obvatro.component.DSelectHeader
import com.obvatro.component.DTab
import com.obvatro.component.DTabbar
import com.obvatro.component.DToggleButton
import com.obvatro.component.DWebView
import com.obvatro.manager.DAnimationManager
import com.obvatro.manager.DCalculateManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DFormatManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DPermissionManager
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DPushManager
import com.obvatro.manager.DSensorManager
import android.os.Debug
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.interfaces.DFunctionResult.Type
import com.obvatro.manager.DAppInfoManager
import com.obvatro.manager.DCertificationManager
import com.obvatro.manager.DResourceManager
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.json.JSONException
import org.json.JSONObject
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.graph.DGraphDiv
import com.obvatro.manager.DBridgeManager
import com.obvatro.manager.DEzCertificationManager
import com.obvatro.manager.DWebApiManager
import java.nio.charset.Charset
import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.obvatro.common.OrientationBySetRotate
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.component.common.GlobalHeader

class DNativeInterface {
    /**
     * Latched to true and never cleared here. setPreRotate sends onOrientationError only while
     * this is false, so the event goes out at most once. notifyObjectMethod also sets it when a
     * non-sentinel id cannot be found, and from then on setPreRotate sends nothing.
     */
    var isSendOnOrientationError = false
    /**
     * Compressed bytes consumed so far, summed across every running extraction. It is only changed
     * while holding lock, and together with totalFileSize it gives the progress percentage.
     */
    var totalByteRead = 0
    /**
     * The sum of the starting available() sizes of all archives being extracted. unZipAssetsFile
     * resets this and totalByteRead to 0 before a batch. androidExtractZipFile only adds to it and
     * never resets it.
     */
    var totalFileSize = 0

    /**
     * The key of the top-level array in the JSON text. Each element is a two-item array
     * [typeLetter, value], for example {"params":[["i","3"],["s","red"]]} describes an Int 3
     * followed by a String "red".
     */
    val KEY_PARAMS = "params"
    /**
     * setCompAttributes reads the JSONObject under this key and hands it to the component's
     * setAttributes.
     */
    val KEY_ATTRIBUTES = "attributes"
    val KEY_STYLE = "style"
    /** callNativeMethod's argument text for a call without parameters. */
    val NO_PARAMS = "{\"$KEY_PARAMS\":[]}"

    /**
     * The argument type letters. callNativeMethod and checkArgument look only at the first
     * character of each pair's type string: 'i' Int, 'f' Float, 'b' Boolean, 's' String, 'a'
     * string array or array of string arrays.
     */
    val PARAM_TYPE_INT = 'i'
    val PARAM_TYPE_FLOAT = 'f'
    val PARAM_TYPE_BOOL = 'b'
    val PARAM_TYPE_STRING = 's'
    val PARAM_TYPE_ARRAY = 'a'

    // Unzip 락
    val lock: Lock = ReentrantLock()

    /**
     * A Handler on the main looper. notifyDataEvent and handleCoreNoti send messages through it,
     * and notifyObjectMethod posts runnables on it, so all of that work runs on the UI thread in
     * the order it was queued.
     */
    val coreNotiHandler = CoreNotiHandler()

    // 속도 테스트 관련 변수
    var speed_direct_method_tick_begin = -1L
    /**
     * Start mark for timing a single call, with -1 meaning unset. callNativeMethod writes
     * System.nanoTime() here in debug mode. consoleLog cases 10 and 11 write
     * SystemClock.uptimeMillis() here and reset it to -1.
     */
    var speed_test_method_tick_begin = -1L
    /**
     * The view id whose creation is being timed. setCompAttributes treats a change of this id as
     * the start of a new timing run and clears the history.
     */
    var speed_test_view_id = -1
    /**
     * uptimeMillis mark for the current speed run, with -1 meaning not started. consoleLog 12 and
     * 15, setCompAttributes and testSpeed all measure elapsed time from it, and testSpeed resets
     * it to -1.
     */
    var speed_test_tick_begin = -1L
    /**
     * Count of components created or reported in the current speed run. setCompAttributes
     * post-increments it per component, and consoleLog type 14 overwrites it.
     */
    var speed_test_object_sum = -1L
    /**
     * Text lines collected during a speed run. setCompAttributes sorts them in descending order,
     * logs them and clears them when the view id changes. consoleLog types 16 and 99 dump them
     * without clearing.
     */
    var speed_test_log_history : MutableList<String> = ArrayList()

    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * sent the message. It forwards the whole Message (what, arg1, obj) to
     * App.DCore.notifyDataEvent unchanged.
     */
    class CoreNotiHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            App.DCore.notifyDataEvent(msg)
        }
    }

    companion object {
        /**
         * Holds the most recently constructed DNativeInterface. Reading it before any instance
         * exists throws UninitializedPropertyAccessException, and a second construction replaces
         * the first.
         */
        lateinit var instance : DNativeInterface
    }

    init {
        // Runs during construction, so the instance is visible to other code before any member
        // below is called.
        instance = this
    }

    // 함수 인자를 타입별로 검증하고 오류 시 팝업 표시
    private fun checkArgument(methodName: String, paramType: Char, value: Any?, paramObj: Any? = null) {
        // Checks one argument against its type letter. Each failing branch shows the verify popup
        // and returns, and nothing is returned, so a caller cannot tell pass from fail. Examples:
        // 'i' with "12" passes, while "1.5" fails because toIntOrNull gives null. 'b' accepts
        // "TRUE" or "false" in any case but rejects "1". A letter outside the five constants does
        // nothing.
        when (paramType) {
            PARAM_TYPE_INT -> {
                if (value !is String) {
                    showVerifySystemPopup("함수 인자 Int 데이터 오류.", methodName)
                    return
                }
                // When the Int value is not a String, the popup above is shown without paramObj;
                // here, for a String that does not parse, paramObj is passed on.
                if (value.toIntOrNull() == null) {
                    showVerifySystemPopup("함수 인자 Int 데이터 오류.", methodName, paramObj)
                    return
                }
            }
            PARAM_TYPE_FLOAT -> {
                if (value !is String) {
                    showVerifySystemPopup("함수 인자 Float 데이터 오류.", methodName, paramObj)
                    return
                }
                if (value.toFloatOrNull() == null) {
                    showVerifySystemPopup("함수 인자 Float 데이터 오류.", methodName, paramObj)
                    return
                }
            }
            PARAM_TYPE_BOOL -> {
                if (value !is String) {
                    showVerifySystemPopup("함수 인자 Bool 데이터 오류.", methodName, paramObj)
                    return
                }
                if (value.lowercase(Locale.ROOT) != "true" && value.lowercase(Locale.ROOT) != "false") {
                    showVerifySystemPopup("함수 인자 Bool 데이터 오류.", methodName, paramObj)
                    return
                }
            }
            PARAM_TYPE_STRING -> {
                // A String goes on to checkArgumentString. Either way this branch ends, so a
                // String argument never reaches the popup on the next line.
                if (value is String) {
                    checkArgumentString(methodName, value, "함수 인자 String 데이터 오류.", paramObj)
                    return
                }
                showVerifySystemPopup("함수 인자 String 데이터 오류.", methodName, paramObj)
            }
            PARAM_TYPE_ARRAY -> {
                // A value that is not a JSONArray ends the check silently, with no popup.
                val array = value as? JSONArray ?: return
                // For the three grid data methods every element must itself be an array (one row).
                // For example [["a","b"],"c"] fails at "c" before any cell is checked.
                if (methodName == "setGridDataList" || methodName == "setTableDataList"
                        || methodName == "setGridDataListDelay") {
                    for (i in 0 until array.length()) {
                        if (array.get(i) !is JSONArray) {
                            showVerifySystemPopup("함수 인자 Array 데이터 오류.", methodName, paramObj)
                            return
                        }
                    }
                }
                // Then each element is checked: strings go through checkArgumentString, nested
                // arrays must contain only strings, and any other element (number, object, null
                // marker) fails. For example [["a"],["b",1]] fails at the 1.
                for (i in 0 until array.length()) {
                    val item = array.get(i)
                    if (item is String) {
                        // checkArgumentString returns true only after it has already shown the
                        // popup. Returning here stops a single bad array from raising several
                        // popups.
                        if (checkArgumentString(methodName, item, "함수 인자 Array 데이터 오류.", paramObj)) {
                            return
                        }
                    } else if (item is JSONArray) {
                        for (j in 0 until item.length()) {
                            val subItem = item.get(j)
                            if (subItem !is String) {
                                showVerifySystemPopup("함수 인자 Array 데이터 오류.", methodName, paramObj)
                                return
                            }
                            if (checkArgumentString(methodName, subItem, "함수 인자 Array 데이터 오류.", paramObj)) {
                                return
                            }
                        }
                    } else {
                        showVerifySystemPopup("함수 인자 Array 데이터 오류.", methodName, paramObj)
                        return
                    }
                }
            }
        }
    }

    // 문자열 인자가 비어 있거나 "undefined" 또는 "theme." 를 포함하면 팝업 표시 후 true 반환
    private fun checkArgumentString(methodName: String, value: String?, message: String? = null, paramObj: Any? = null): Boolean {
        // Returns false when the value is accepted. It rejects null, the exact text "undefined"
        // and any text containing "theme.": it shows the popup with message, or the default text
        // when message is null, and returns true. For example "theme.red" and "undefined" are
        // rejected, while "Undefined" passes.
        val errorMessage = message ?: "함수 인자 String 데이터 오류."
        if (value != null && value != "undefined" && !value.contains("theme.")) {
            return false
        }
        showVerifySystemPopup(errorMessage, methodName, paramObj)
        return true
    }

    // 컴포넌트 종류별로 메서드 이름에 맞는 값을 적용
    private fun applyData(comp: Any, methodName: String, value: String) {
        // Dispatches on the runtime class's simple name rather than on an is-check, so a subclass
        // with a different simple name matches no branch and is ignored. An unknown methodName
        // falls back to setText for DButton and DLabel and is ignored for DDiv and DImage.
        when (comp.javaClass.simpleName) {
            "DButton" -> {
                when (methodName) {
                    "setPressedTextColor" -> (comp as DButton).pressedTextColorD = value
                    "setColor" -> (comp as DButton).setColorD(value)
                    "setStyle" -> (comp as DButton).setStyleD(value)
                    "setBackgroundColor" -> (comp as DButton).setBackgroundColorD(value)
                    "setPressedColor" -> (comp as DButton).pressedColorD = value
                    "setText" -> (comp as DButton).setTextD(value)
                    else -> (comp as DButton).setTextD(value)
                }
            }
            "DBalanceGaugeGraph" -> {
                // The value must parse as a Float, for example "42.5". A non-numeric text throws
                // NumberFormatException to the caller.
                if (methodName == "setValue") {
                    (comp as DBalanceGaugeGraph).setValueD(value.toFloat())
                    return
                }
                val graph = comp as DBalanceGaugeGraph
                if (methodName == "setBarColors") {
                    graph.setBarColorsD(value)
                    return
                }
                // Any method name other than setValue or setBarColors is treated as setValue, so
                // it is also parsed as a Float.
                graph.setValueD(value.toFloat())
            }
            "DDiv" -> {
                // setVisible uses String.toBoolean, which is true only for "true" ignoring case.
                // An unknown method name leaves the div unchanged.
                when (methodName) {
                    "setBorderColor" -> (comp as DDiv).setBorderColorD(value)
                    "setBorderWidth" -> (comp as DDiv).setBorderWidthD(value)
                    "setVisible" -> (comp as DDiv).setVisibleD(value.toBoolean())
                    "setStyle" -> (comp as DDiv).setStyleD(value)
                    "setBackgroundColor" -> (comp as DDiv).setBackgroundColorD(value)
                }
            }
            "DImage" -> {
                // Only setSrc has an effect on an image. Every other method name is ignored.
                if (methodName == "setSrc") {
                    (comp as DImage).srcD = value
                }
            }
            "DLabel" -> {
                when (methodName) {
                    "setVisible" -> (comp as DLabel).setVisibleD(value.toBoolean())
                    "setColor" -> (comp as DLabel).setColorD(value)
                    "setStyle" -> (comp as DLabel).setStyleD(value)
                    "setBackgroundColor" -> (comp as DLabel).setBackgroundColorD(value)
                    "setText" -> (comp as DLabel).setTextD(value)
                    else -> (comp as DLabel).setTextD(value)
                }
            }
        }
    }

    /**
     * Marks the component as absolutely positioned in both its attrs flag and its style before
     * handing it to the main activity. isAvailableComp later requires that flag. A
     * non-DCommonCompProtocol argument throws ClassCastException at the cast.
     */
    fun addComponent(component: Any) {
        val dComo = component as DCommonCompProtocol

        dComo.attrs().absolute = true
        dComo.attrs().style.positionD = "absolute"

        App.mainActivity.addComponent(dComo)
    }

    /**
     * The same preparation as addComponent, but the component goes to the activity's extended
     * area.
     */
    fun addExtendComponent(component: Any) {
        val dComo = component as DCommonCompProtocol

        dComo.attrs().absolute = true
        dComo.attrs().style.positionD = "absolute"

        App.mainActivity.addExtendComponent(dComo)
    }

    /**
     * Extracts a zip file from the file system. It returns 0 on success and -1 on any failure, and
     * a failure inside the main try also shows the verify popup. Files are written into the
     * directory part of _desDirName. Progress is estimated from how far
     * FileInputStream.available() has dropped, and that estimate feeds the shared counters under
     * lock.
     */
    fun androidExtractZipFile(_orgFileName: String, _desDirName: String): Int {
        var fis: FileInputStream? = null
        var zis: ZipInputStream? = null
        var bis: BufferedInputStream? = null

        var fos: FileOutputStream? = null
        var bos: BufferedOutputStream? = null

        var desDirName = _desDirName
        try {
            fis = FileInputStream(_orgFileName)
            zis = ZipInputStream(fis)

            // Remaining bytes at the start, taken as the archive size. It is added to the shared
            // denominator so that concurrent extractions report one combined percentage.
            val sum = fis!!.available()

            lock.withLock { totalFileSize += sum }

            var total = 0
            while (true) {
                val ze = zis.nextEntry ?: break

                // Compressed bytes consumed up to this entry. Example: sum 1000 and available 600
                // give 400; if the previous total was 250, then 150 is added to totalByteRead.
                val readSoFar = sum - fis!!.available()

                lock.withLock { totalByteRead += readSoFar - total }

                if (!ze.isDirectory) {
                    var count: Int
                    val data = ByteArray(8192)

                    // Keeps everything up to and including the last '/', for example
                    // "/a/b/out.zip" becomes "/a/b/". Text without a '/' becomes "" because
                    // lastIndexOf gives -1 and -1 + 1 = 0. Repeating this for each entry leaves an
                    // already-trimmed path unchanged.
                    desDirName = desDirName.substring(0, desDirName.lastIndexOf("/") + 1)

                    val f_dir = File(desDirName)
                    // The directory is created on demand. If mkdirs fails, the IOException is
                    // caught below and the method returns -1.
                    if (!f_dir.isDirectory) {
                        if (!f_dir.mkdirs()) {
                            throw IOException("Directory could not be created: $desDirName")
                        }
                    }

                    var f_nameTmp: String
                    // Only an entry named exactly "_mst.lst" loses its first character, so it is
                    // written as "mst.lst". Every other name is appended as it is.
                    if (ze.name == "_mst.lst") {
                        f_nameTmp = desDirName + ze.name.substring(1, ze.name.length)
                    } else {
                        f_nameTmp = desDirName + ze.name
                    }

                    val file = File(f_nameTmp)
                    // Compares canonical paths so that an entry resolving outside the target, such
                    // as "../x" or a path through a symlink, aborts the whole extraction with -1.
                    // The separator is appended so that "/a/b" does not count as containing
                    // "/a/bc/…".
                    val baseCanonical = f_dir.canonicalPath
                    val basePrefix = if (baseCanonical.endsWith(File.separator)) baseCanonical else baseCanonical + File.separator
                    if (!file.canonicalPath.startsWith(basePrefix)) {
                        throw IOException("Entry is outside of the target directory: ${ze.name}")
                    }
                    // An existing file is removed before it is written again. The return value of
                    // delete is not checked.
                    if (file.exists()) {
                        file.delete()
                    }

                    // Each file entry gets new output streams. The read loop ends when the current
                    // entry's data runs out, because ZipInputStream returns -1 at each entry
                    // boundary.
                    fos = FileOutputStream(f_nameTmp)
                    bis = BufferedInputStream(zis)
                    bos = BufferedOutputStream(fos, 8192)
                    while (true) {
                        count = bis!!.read(data, 0, 8192)
                        if (count == -1) {
                            break
                        }
                        bos!!.write(data, 0, count)
                    }
                    bos!!.flush()
                    bos!!.close()
                    fos!!.flush()
                    fos!!.close()

                    // Closing the entry moves the ZipInputStream past any unread data, so the next
                    // nextEntry starts cleanly.
                    zis!!.closeEntry()
                }
                // Remembers the consumed position, so that the next entry adds only the bytes read
                // since this one.
                total = readSoFar
            }
            // Closing the ZipInputStream also closes the FileInputStream under it. The explicit
            // fis close afterwards is the only step whose failure returns -1 from inside the
            // success path.
            zis!!.close()
            try {
                fis!!.close()
            } catch (_e: IOException) {
                DLog.e(this, "unzip Thread IOException 오류")
                return -1
            }
        } catch (_e: Exception) {
            showVerifySystemPopup("ExtractZipFile 오류", "")
            return -1
        } finally {
            // Closes whatever streams the last entry left open, again. A failure here is only
            // logged and does not change the value already being returned.
            try {
                bos?.close()
                fos?.close()
                zis?.close()
            } catch (e: IOException) {
                DLog.e(this, "unzip Thread IOException 오류")
            }
            if (fis != null) {
                try {
                    fis!!.close()
                } catch (e: IOException) {
                    DLog.e(this, "unzip Thread IOException 오류")
                }

            }
        }

        return 0
    }

    fun setLogData(_msgData: String?) {
        // Logs at error level whatever the caller sends. A null message is logged as an empty
        // string.
        DLog.e("DNativeInterface setLogData", (_msgData) ?: "")
    }

    /**
     * Packs the id, the integer datum and the String payload into a pooled Message and queues it
     * for the main thread. Receivers should check obj's type, because handleCoreNoti sends a
     * ByteArray through the same handler.
     */
    fun notifyDataEvent(_msgID: Int, _msgData: Int, _msgParams: String?) {
        val msg: Message = coreNotiHandler.obtainMessage()

        msg.what = _msgID
        msg.arg1 = _msgData
        msg.obj = _msgParams
        coreNotiHandler.sendMessage(msg)
    }

    /**
     * Posts to the main thread, looks up the component by id and calls the named method on it with
     * layout wrapping applied first. The lookup happens when the runnable runs, not when it is
     * posted, so a component removed in between is treated as missing.
     */
    fun notifyObjectMethod(_objectId: Int, _methodName: String?, _methodParams: String?) {
        coreNotiHandler.post {
            val dComo = DCommonCompManager.object2comp(_objectId)
            // Id -1 is skipped silently. Per the existing comment, this is the point after
            // addComponent when the fragment has not taken the view yet. Any other unknown id is
            // logged and latches isSendOnOrientationError.
            if (dComo == null) {
                if (_objectId == -1) { // addComponent 후 Fragment 에서 transfer 안된 시점
                }
                else {
                    DLog.e("notifyObjectMethod 예외", ("selectedCb:$_objectId, selectedCbData:$_methodName"))
                    if (!isSendOnOrientationError) {
                        isSendOnOrientationError = true
                    }
                }
            }
            else {
                // Layout wrapping is applied before the call, so the method runs against the
                // wrapped view.
                layoutViewWrapping(dComo)
                val paramsLength = _methodParams?.length ?: 0
                // An argument text of length 0 or 4 is replaced with the empty parameter list; any
                // other text is passed on as it is. _methodName!! throws inside the posted
                // runnable, on the main thread, if the name is null.
                if (paramsLength == 0 || paramsLength == 4) {
                    callNativeMethod(dComo, _methodName!!, NO_PARAMS.toByteArray())
                }
                else {
                    callNativeMethod(dComo, _methodName!!, _methodParams!!.toByteArray())
                }
            }
        }
    }

    /**
     * Builds a log line whose format and side effects depend on log_type, then logs it under the
     * tag "[] [type]", since tag is never filled. A type with no branch logs an empty message.
     * Types 10 through 15 read and write the speed_test fields, so the order of calls matters.
     */
    fun consoleLog(inner_index: Int, target_view_id: Int, method_name: String?, params: String?, log_type: Int) {
        var tag = ""
        var message = ""
        val daysFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDate = daysFormat.format(Date(System.currentTimeMillis()))
        val inner_index_str = Integer.toString(inner_index)
        val target_view_id_str = Integer.toString(target_view_id)
        // The object name is filled only for a DButton, from its text. Any other view or a missing
        // id leaves it empty.
        val view_obj = DCommonCompManager.object2comp(target_view_id)
        var obj_name = ""
        if (view_obj is com.obvatro.component.DButton) {
            obj_name = view_obj.getTextD()
        }
        when (log_type) {
            // Types 1 and 3 prefix index, view id and name in brackets and append the call time,
            // for example "[3][17][OK]setText called 2024-…".
            1, 3 -> message = "[" + inner_index_str + "][" + target_view_id_str + "][" + obj_name + "]" + method_name + " called " + currentDate
            2 -> message = inner_index_str + message
            4 -> message = message + inner_index_str + " [rendering] [" + target_view_id_str + "] [" + obj_name + "]"
            7 -> message = message + inner_index_str + " [reflow/repaint] [" + target_view_id_str + "] [" + obj_name + "]"
            9 -> {
                var log_param = "No Param"
                // Type 9 needs a non-null params; params!! throws for null. An empty params text
                // is logged as "No Param".
                if (params!!.isNotEmpty()) {
                    log_param = params
                }
                message = message + inner_index_str + "[" + target_view_id_str + "][" + obj_name + "]" + method_name + "(" + log_param + ")"
            }
            8 -> message = message + inner_index_str + " [resize/reflow] [" + target_view_id_str + "] [" + obj_name + "]"
            5, 6 -> message = message + inner_index_str + " [reflow] [" + target_view_id_str + "] [button]"
            10 -> {
                val msg = "setDGridData____start"
                // The first call with the start marker name records a start. The next call of the
                // same type logs the elapsed time and starts the overall timer. Example: marked at
                // 1000 ms and ended at 1250 ms, the message is "250 click -> setDGridData ".
                if (method_name == msg) speed_test_method_tick_begin = SystemClock.uptimeMillis()
                else {
                    val cal_speed_test_method_tick_end = SystemClock.uptimeMillis()
                    message = message + (cal_speed_test_method_tick_end - speed_test_method_tick_begin).toString() + " click -> setDGridData "
                    speed_test_view_id = target_view_id
                    speed_test_method_tick_begin = -1L
                    speed_test_tick_begin = SystemClock.uptimeMillis()
                }
            }
            11 -> {
                val msg = "setDChartData____start"
                // The same start-and-finish pairing as type 10, for the chart start marker.
                if (method_name == msg) speed_test_method_tick_begin = SystemClock.uptimeMillis()
                else {
                    val cal_speed_test_method_tick_end = SystemClock.uptimeMillis()
                    message = message + (cal_speed_test_method_tick_end - speed_test_method_tick_begin).toString() + " click -> setDChartData "
                    speed_test_view_id = target_view_id
                    speed_test_method_tick_begin = -1L

                    speed_test_tick_begin = SystemClock.uptimeMillis()
                }
            }
            12 -> {
                // Milliseconds since the overall timer started. If that timer is still -1, the
                // number is the uptime plus 1.
                var elapse = SystemClock.uptimeMillis() - speed_test_tick_begin

                message = message + "onElapse$inner_index $method_name $elapse $speed_test_view_id"
            }
            13 -> message = message + inner_index_str + speed_test_tick_begin.toString()
            14 -> {
                var object_sum = 0
                try {
                    // A params text that is not a valid integer, or is null, sets the sum to 0
                    // instead of failing.
                    object_sum = Integer.parseInt(params!!)
                } catch (ex: Exception) {
                    object_sum = 0
                }

                speed_test_object_sum = object_sum.toLong()
                message = message + speed_test_object_sum.toString()
            }
            15 -> {
                // Only type 15 adds its line to the history, so only these lines are later dumped
                // by types 16 and 99 or sorted by setCompAttributes.
                var elapse = SystemClock.uptimeMillis() - speed_test_tick_begin

                message = message + "onNotifyResponse " + speed_test_object_sum.toString() + " " + elapse.toString()
                speed_test_log_history.add(message)
            }
            16 -> {
                // Types 16 and 99 print the history line by line but keep it, so later dumps
                // repeat earlier lines.
                for (history in speed_test_log_history) {
                    DLog.d("history",history)
                }
            }
            99 -> {
                for (history in speed_test_log_history) {
                    DLog.d("history",history)
                }
            }
        }
        DLog.d("[$tag] [$log_type]", message)
    }

    fun isAvailableComp(_objectId: Int): Boolean {
        // True only when the id is registered, the component is an android.view.View, and it was
        // marked absolute (for example through addComponent). Every call is also logged at debug
        // level.
        val dComo = DCommonCompManager.object2comp(_objectId)

        DLog.d("isAvailableComp",_objectId.toString());

        return !(dComo == null || (dComo as? android.view.View) == null || !dComo.attrs().absolute)
    }

    fun finishApp(_needPassword: Boolean) {
        // Exits through the main activity whatever the argument says.
        App.mainActivity.exitApp()
    }

    fun convertNaturalLengthToDP(_criteria: Int, _length: String?): Double {
        // Turns a natural length into dp. creteriaWidthHeightDIP works out pixels for the criteria
        // with the portrait flag taken from the activity, and the result is divided by screen
        // density. Example: 300 px at density 2.0 gives 150.0. App.instance must not be null.
        val context = App.instance
        val length = creteriaWidthHeightDIP(_criteria, _length, context!!, !App.mainActivity.isLandscape)

        return length / context.resources.displayMetrics.density
    }

    fun convertDPToNaturalLength(_criteria: Int, _dp: String?): Double {
        val context = App.instance
        // The reverse of convertNaturalLengthToDP. dp times density gives pixels, those become
        // DIP, and then a natural length for the criteria. Example: "150" at density 2.0 gives 300
        // px before the criteria step. A null _dp carries null into the pixel conversion, and
        // non-numeric text throws NumberFormatException.
        val pixels = _dp?.toDouble()?.times(context!!.resources.displayMetrics.density)
        val length = convertPixelsToDIP(context!!, pixels)

        return creteriaWidthHeightNatural(_criteria, length, context, !App.mainActivity.isLandscape)
    }

    fun deleteIntersceneDataFile() {
        DGlobalStateEvent.deleteIntersceneDataFile()
    }

    fun onDestroy() {
        App.mainActivity.finish()
    }

    fun onFragmentNavigationResponse(_objectId: Int, _methodParams: String?) {

        // Runs on the main thread. It wraps the navigating component's layout, then sends
        // "nativeCallback" with no arguments to every fragment in the nested fragment list, in
        // list order. A missing component or a null list throws at the !!.
        Handler(Looper.getMainLooper()).post {
            layoutViewWrapping(DCommonCompManager.object2comp(_objectId)!!)



            val fragmentList: Iterable<*> = DCommonCompManager.downlineNestedFragmentList!!
            for (element in fragmentList) {
                val dComo = element as DCommonCompProtocol
                callNativeMethod(dComo, "nativeCallback", NO_PARAMS.toByteArray())
            }
        }
    }

    fun getNotchSafeAreaInsets(): IntArray {
        // Returns the cutout safe insets converted from pixels to DIP and truncated, in the order
        // left, top, right, bottom. When there is no cutout or no window insets yet, all four are
        // 0.
        val returnInsets = IntArray(4)
        val cutout = App.mainActivity.window.decorView.rootWindowInsets?.displayCutout
        val padding = android.graphics.Rect(cutout?.safeInsetLeft ?: 0, cutout?.safeInsetTop ?: 0, cutout?.safeInsetRight ?: 0, cutout?.safeInsetBottom ?: 0)
        returnInsets[0] = convertPixelsToDIP(App.instance, padding!!.left.toDouble()).toInt()
        returnInsets[1] = convertPixelsToDIP(App.instance, padding!!.top.toDouble()).toInt()
        returnInsets[2] = convertPixelsToDIP(App.instance, padding!!.right.toDouble()).toInt()
        returnInsets[3] = convertPixelsToDIP(App.instance, padding!!.bottom.toDouble()).toInt()
        return returnInsets
    }

    fun setRequestedOrientation(_requestId: String?, _orientation: Int) {
        // Passes the Android orientation constant straight to the activity. The request id is not
        // used.
        App.mainActivity.requestedOrientation = _orientation
    }

    fun isNaturalPortrait(): Boolean {
        // Reads the current display metrics and reports portrait when width ≤ height, so a square
        // display also counts as portrait. Example: 1080×2400 gives true and 2400×1080 gives
        // false.
        val dm = DisplayMetrics()

        App.mainActivity.windowManager.defaultDisplay.getMetrics(dm)

        val naturalWidth = dm.widthPixels
        val naturalHeight = dm.heightPixels

        return if (naturalWidth <= naturalHeight) {
            true
        } else false
    }

    fun clearRequestOrientation() {
        // Returns orientation control to the system by clearing any orientation requested earlier.
        App.mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun getStatusBarHeight(): Int {
        // Scales the status bar height to a frame height of 800 and truncates. Example: 96 px out
        // of a 2400 px frame gives 96/2400×800 = 32. setPreRotate changes both inputs. A frame
        // height of 0 makes the ratio infinite, which toInt turns into Int.MAX_VALUE.
        return (GlobalHeader.statusbarHeightPx.toDouble() / GlobalHeader.frameHeightPx
                * 800.0).toInt()
    }

    /**
     * Either shows a non-cancellable dialog or acts at once. The action "finish" exits the app;
     * any other action calls _methodName with no arguments on the component with _objectId.
     * _btn_text and _dlg_title must not be null because of the !!. An empty button text becomes
     * "확인", and an empty title means no title.
     */
    fun failLdapNotifyCallback(_dlg: Boolean, _action: String?, _dlg_msg: String?, _dlg_title: String?, _btn_text: String?, _objectId: Int, _methodName: String?) {
        val context = App.instance
        if (_dlg) {
            val dialog = AlertDialog.Builder(App.mainActivity)
            val oc: DialogInterface.OnClickListener
            var button: String?
            if (_btn_text!!.isNotEmpty()) {
                button = _btn_text
            } else {
                button = "확인"
            }

            var title: String? = null
            if (_dlg_title!!.isNotEmpty()) {
                title = _dlg_title
            }

            if ("finish" == _action) {
                oc = DialogInterface.OnClickListener { dialog, id -> App.mainActivity.exitApp() }
            } else {
                // With a dialog requested and a missing component, the method returns before
                // building or showing anything. The click handler looks the component up again
                // when tapped, and throws if it has gone by then.
                if (DCommonCompManager.object2comp(_objectId) == null) return

                oc = DialogInterface.OnClickListener { _, _ ->
                    callNativeMethod(DCommonCompManager.object2comp(_objectId)!!, _methodName ?: "", NO_PARAMS.toByteArray())
                }
            }

            dialog?.setMessage(_dlg_msg)
                    ?.setTitle(title)?.setPositiveButton(button, oc)?.setCancelable(false)?.show()

        } else {
            if ("finish" == _action) {
                App.mainActivity.exitApp()
            } else {
                // Without a dialog, a missing component makes the call a no-op. An empty or null
                // method name is forwarded as "", which callNativeMethod answers with an "ERROR"
                // result.
                val comp = DCommonCompManager.object2comp(_objectId) ?: return

                callNativeMethod(comp, _methodName ?: "", NO_PARAMS.toByteArray())
            }
        }
    }

    fun redirectExistingProcess(intersceneData: String?, connectionStatus: String?) {
        val activity = App.mainActivity
    }

    /**
     * 컴포넌트의 스타일 속성 정보를 테스트하기 위한 코드
     */
    fun testStyleValue(_objectId: Int) {

    }

    /**
     * Object Sum : 화면에 나와있는 Object의 개수
     */
    fun testSpeed(testcase : Int, objectsum: Int, _score: String?) {
        // Logs the milliseconds since speed_test_tick_begin for the given case and object count,
        // then resets the start. Only the start can be -1 here, since uptimeMillis never is; if it
        // is -1, the score part of the line is empty. The _score argument is not read.
        val speed_test_tick_end = SystemClock.uptimeMillis()
        var score_str = ""
        if (speed_test_tick_end != -1L && speed_test_tick_begin != -1L) {
            var _score = speed_test_tick_end - speed_test_tick_begin

            score_str = _score.toString()
        }

        var message = "testcase : $testcase, obj_sum : $objectsum, $score_str"
        DLog.i(this, message)

        speed_test_tick_begin = -1L
    }

    /**
     * Runs a call through a fixed table of class and function names instead of reflection. It is
     * reached only from callNativeMethod when directAccessMethods has an entry. params is the full
     * list of [type, value] pairs. Any exception thrown here, such as a ClassCastException from
     * "as String" on a JSON number or a JSONException from a missing pair, escapes to
     * callNativeMethod's catch, which logs it and returns the result object.
     */
    fun callDirectMethod(_nativeObject: Any, _functionName: String, params: JSONArray, pi: DirectMethodInfo, result: DFunctionResult, arg: Any?): DFunctionResult? {
        var compid = ""
        val componentName = _nativeObject.javaClass.simpleName

        // Speed timing for direct calls is turned on by App.releaseOnly, unlike the reflection
        // path, which uses App.debugMode.
        if (App.releaseOnly) {
            speed_direct_method_tick_begin = System.nanoTime()
        }

        // Only the first argument is read here; functions that take more read them from params directly.
        var functionParams: Any = ""
        // Functions that declare arguments need the first pair to have at least two items. A
        // shorter pair throws a bare Exception, and callNativeMethod turns that into its empty
        // result.
        if (pi.paramCnt > 0) {
            if (params.getJSONArray(0).length() >= 2) {
                // The raw JSON value is kept: a String, a JSONArray, or a number or Boolean when
                // the sender did not quote it. That is why boolean and int setters go through
                // toString() first, while string setters cast.
                functionParams = params.getJSONArray(0).get(1)
            } else {
                throw Exception()
            }
        }

        // The type is set before dispatch, so a result object goes back even when no branch
        // matches the class or the function name, unless the declared type is VOID.
        result.resultType = pi.rtnType
        when (componentName) {
            "DDiv" -> {
                // setDisplay shows the div only for the exact text "flex" and hides it for
                // anything else. setVisible and setEnable use parseBoolean, so every value except
                // "true" in any case gives false.
                when (_functionName) {

                    "setBackgroundColor" -> (_nativeObject as DDiv).setBackgroundColorD(functionParams as String)
                    "setBackgroundImage" -> (_nativeObject as DDiv).setBackgroundImageD(functionParams as String)
                    "setStyle" -> (_nativeObject as DDiv).setStyleD(functionParams as String)
                    "setHeight" -> (_nativeObject as DDiv).setHeightD(functionParams as String)
                    "getHeight" -> {
                        result.resultString = (_nativeObject as DDiv).getHeightD()
                    }
                    "setWidth" -> (_nativeObject as DDiv).setWidthD(functionParams as String)
                    "setTop" -> (_nativeObject as DDiv).setTopD(functionParams as String)
                    "setDisplay" -> (_nativeObject as DDiv).setVisibleD(functionParams == "flex")
                    "getRect" -> result.resultString = (_nativeObject as DDiv).getRectD()
                    "getVisible" -> result.resultBool = (_nativeObject as DDiv).getVisibleD()
                    "setVisible" -> (_nativeObject as DDiv).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setBorderColor" -> (_nativeObject as DDiv).setBorderColorD(functionParams as String)
                    "setBorderRightColor" -> (_nativeObject as DDiv).setBorderRightColorD(functionParams as String)
                    "setBorderWidth" -> (_nativeObject as DDiv).setBorderWidthD(functionParams as String)
                    "setOrderChangeView" -> (_nativeObject as DDiv).setOrderChangeViewD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setEnable" -> (_nativeObject as DDiv).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "updateView" -> (_nativeObject as DDiv).updateViewD()
                    "updateBodyView" ->{
                        (_nativeObject as DDiv).updateBodyViewD()
                    }
                    "setUseFlickingEvent" -> (_nativeObject as DDiv).attrs().useFlickingEvent = java.lang.Boolean.parseBoolean(functionParams.toString())

                }
            }
            "DGrid" -> {
                // Grid functions read extra arguments from params.getJSONArray(n).get(1). Several
                // of them pick an overload by counting pairs. Example: setCellAttr with three
                // pairs calls (String, Int, String), and with two pairs calls (Int, String). A
                // missing pair throws JSONException to the caller.
                when (_functionName) {

                    /**GridDataList Set**/
                    "setGridDataList" -> {
                        // A non-empty array whose first element is an array is converted to string
                        // rows, wrapped in a new JSONArray and converted again before it reaches
                        // the grid. An empty array clears the grid with an empty array. A
                        // non-empty flat array, or a value that is not an array, does nothing.
                        if(functionParams is JSONArray){
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                if (arrs != null) {
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    datas?.let { (_nativeObject as DGrid).setGridDataListD(it) }
                                }
                            }else if(functionParams.length() == 0){
                                (_nativeObject as DGrid).setGridDataListD(arrayOf())
                            }
                        }
                    }
                    "setGridDataListDelay" -> {
                        // The same double conversion as setGridDataList, but an empty array is
                        // ignored here instead of clearing the grid.
                        if(functionParams is JSONArray ){
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                if (arrs != null) {
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    datas?.let { (_nativeObject as DGrid).setGridDataListDelayD(it) }
                                }
                            }
                        }
                    }
                    "setRealtimeDataList" -> (_nativeObject as DGrid).setRealtimeDataListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setCheckStateList" -> {
                        // The second pair's value must be a JSONArray. Its strings are copied into
                        // a nullable array for the grid's check state list.
                        val jsArrCheckArrFun = params.getJSONArray(1).get(1) as JSONArray
                        (_nativeObject as DGrid).setCheckStateListD(Integer.parseInt(functionParams.toString()), arrayOf<String?>(*jsonArrayToStringArray(jsArrCheckArrFun)))
                    }
                    "setVisible" -> (_nativeObject as DGrid).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setDisplay" -> (_nativeObject as DGrid).setVisibleD(functionParams == "flex")
                    "setHeight" -> (_nativeObject as DGrid).setHeightD(functionParams as String)
                    "setEnable" -> (_nativeObject as DGrid).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrFixedRowCount" -> (_nativeObject as DGrid).setAttrFixedRowCountD(Integer.parseInt(functionParams.toString()))
                    "setAttrUsingPullToRefresh" -> (_nativeObject as DGrid).setAttrUsingPullToRefreshD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrUsingEditGrid" -> (_nativeObject as DGrid).setAttrUsingEditGridD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrGridContentWidth" -> (_nativeObject as DGrid).setAttrGridContentWidthD(functionParams as String, params.getJSONArray(1).get(1) as String)
                    "setAttrUsingGroup"-> (_nativeObject as DGrid).setAttrUsingGroupD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setAttrGroupIdList" -> (_nativeObject as DGrid).setAttrGroupIdListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setAttrGroupWidthList" -> (_nativeObject as DGrid).setAttrGroupWidthListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setAttrGroupLayout" -> (_nativeObject as DGrid).setAttrGroupLayoutD(functionParams as String)
                    "setHdrCellAttrUsingSort" -> (_nativeObject as DGrid).setHdrCellAttrUsingSortD(Integer.parseInt(functionParams.toString()),java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                    "setHdrAttrFixedColCount"-> (_nativeObject as DGrid).setHdrAttrFixedColCountD(Integer.parseInt(functionParams.toString()))
                    "setRowAttrFixedColCount"-> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 1){
                            (_nativeObject as DGrid).setRowAttrFixedColCountD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).setRowAttrFixedColCountD(Integer.parseInt(functionParams.toString()))
                        }
                    }
                    "setHdrCellAttr" -> (_nativeObject as DGrid).setHdrCellAttrD(Integer.parseInt(functionParams.toString()),params.getJSONArray(1).get(1) as String)
                    "setCellAttr" -> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), params.getJSONArray(2).get(1) as String)
                        }else{
                            (_nativeObject as DGrid).setCellAttrD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                        }
                    }
                    "setCellTextAttribute" -> (_nativeObject as DGrid).setCellTextAttributeD(Integer.parseInt(functionParams.toString()), Integer.parseInt(params.getJSONArray(1).get(1) as String),params.getJSONArray(2).get(1) as String)
                    "setCellAttrSubCompAttr" -> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrSubCompAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), params.getJSONArray(2).get(1) as String)
                        }else{
                            (_nativeObject as DGrid).setCellAttrSubCompAttrD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                        }
                    }
                    "setCellAttrHeaderCellIndex"-> {
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setCellAttrHeaderCellIndexD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String), Integer.parseInt(params.getJSONArray(2).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).setCellAttrHeaderCellIndexD(Integer.parseInt(functionParams.toString()), Integer.parseInt(params.getJSONArray(1).get(1) as String))
                        }
                    }
                    "setVerticalScrollEnable" -> (_nativeObject as DGrid).setVerticalScrollEnableD(functionParams.toString().toBoolean())

                    "setScrollToRow" ->(_nativeObject as DGrid).setScrollToRowD(Integer.parseInt(functionParams.toString()))
                    "setHeaderTitle" ->(_nativeObject as DGrid).setHeaderTitleD(Integer.parseInt(functionParams.toString()),params.getJSONArray(1).get(1) as String)

                    // GUI method
                    "refreshGrid" -> (_nativeObject as DGrid).refreshGridD()
                    "clearGrid" -> (_nativeObject as DGrid).clearGridD()
                    "clearGridWithoutReload" -> (_nativeObject as DGrid).clearGridD()

                    "setRowDataList" -> (_nativeObject as DGrid).setRowDataListD(Integer.parseInt(functionParams.toString()),jsonArrayToStringArray(params.getJSONArray(1).get(1) as JSONArray))

                    "setCellData" -> (_nativeObject as DGrid).setCellDataD(Integer.parseInt(functionParams.toString()),
                                                        Integer.parseInt(params.getJSONArray(1).get(1) as String),
                                                        jsonArrayToStringArray(params.getJSONArray(2).get(1) as JSONArray)
                                                        )
                    "setSelectedRowIndex" -> (_nativeObject as DGrid).setSelectedRowIndexD(Integer.parseInt(functionParams.toString()), java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                    "setHdrCellAttrGroupId" ->{
                        (_nativeObject as DGrid).setHdrCellAttrGroupIdD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                    }
                    "setRowBackColor" ->{
                        (_nativeObject as DGrid).setRowBackColorD(Integer.parseInt(functionParams.toString()), params.getJSONArray(1).get(1) as String)
                    }

                    "clearGridData" ->{
                        (_nativeObject as DGrid).clearGridDataD()
                    }
                    "clearGridDataWithoutReload" ->{
                        (_nativeObject as DGrid).clearGridDataWithoutReloadD()
                    }
                    "getSelectedRowIndex" ->{
                        // Functions that fill one of the result fields rely on pi.rtnType, set
                        // above, naming a matching type. This function does not set the type
                        // itself.
                        result.resultInt = (_nativeObject as DGrid).getSelectedRowIndexD()
                    }
                    "removeRow" ->{
                        // Overload chosen by the number of arguments passed
                        if(params.length() > 1){
                            (_nativeObject as DGrid).removeRowD(Integer.parseInt(functionParams.toString()), java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String))
                        }else{
                            (_nativeObject as DGrid).removeRowD(Integer.parseInt(functionParams.toString()))
                        }
                    }
                    "insertRow" ->{
                        (_nativeObject as DGrid).insertRowD(Integer.parseInt(functionParams.toString()), jsonArrayToStringArray(params.getJSONArray(1).get(1) as JSONArray))
                    }
                    "getRowDataList" ->{
                        // The !! turns a null row list into a NullPointerException, which
                        // callNativeMethod catches before it returns its result.
                        result.resultStringArray = (_nativeObject as DGrid).getRowDataListD(Integer.parseInt(functionParams.toString()))!!
                    }
                    "getCellAttr" ->{
                        // With two pairs, the attribute is read by the (String, Int) overload;
                        // otherwise by the Int overload. Either way the answer is cast to String,
                        // so a null attribute throws.
                        if(params.length() > 1){
                            result.resultString = (_nativeObject as DGrid).getCellAttrD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String)) as String
                        }else{
                            result.resultString = (_nativeObject as DGrid).getCellAttrD(Integer.parseInt(functionParams.toString())) as String
                        }
                    }
                    "getHdrCellAttr" ->{
                        result.resultString = (_nativeObject as DGrid).getHdrCellAttrD(Integer.parseInt(functionParams.toString())) as String
                    }

                    "setCheckState" ->{
                        (_nativeObject as DGrid).setCheckStateD(Integer.parseInt(functionParams.toString()),
                            Integer.parseInt(params.getJSONArray(1).get(1) as String),
                            java.lang.Boolean.parseBoolean(params.getJSONArray(2).get(1) as String)
                        )
                    }
                    "setHeaderCheckState" ->{
                        // Three pairs pass two booleans and two pairs pass one. Each boolean comes
                        // from parseBoolean on the pair's text value.
                        if(params.length() > 2){
                            (_nativeObject as DGrid).setHeaderCheckStateD(Integer.parseInt(functionParams.toString()),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(2).get(1) as String)
                            )
                        }else{
                            (_nativeObject as DGrid).setHeaderCheckStateD(Integer.parseInt(functionParams.toString()),
                                java.lang.Boolean.parseBoolean(params.getJSONArray(1).get(1) as String)
                            )
                        }

                    }
                    "getGridDataList" -> {
                        // The grid's array of rows is copied into an ArrayList, because
                        // resultStringArrayArray is filled as a collection.
                        result.resultStringArrayArray = (_nativeObject as DGrid).getGridDataListD().toCollection(java.util.ArrayList())
                    }
                    "getGridDataListCount" -> {
                        // Row count from the grid, returned as an int result.
                        result.resultInt = (_nativeObject as DGrid).getGridDataListCountD()
                    }
                    "getCheckStateList" -> result.resultStringArray = (_nativeObject as DGrid).getCheckStateListD(Integer.parseInt(functionParams.toString()))!!
                    "getCheckedRowCount" -> result.resultInt = (_nativeObject as DGrid).getCheckedRowCountD(Integer.parseInt(functionParams.toString()))
                    "getCheckedIndexList" -> result.resultStringArray = (_nativeObject as DGrid).getCheckedIndexListD(Integer.parseInt(functionParams.toString()))!!



                    // otherpropertys
                    "setRealtimeDKey" -> (_nativeObject as DGrid).setRealtimeDKeyD(functionParams as String)


                    "updateBodyView" -> (_nativeObject as DGrid).updateBodyViewD()
                }
            }
            "DLabel" -> {
                // setPlaceholder needs three pairs: text, colour and size. setDisplay stores the
                // raw text, with no "flex" mapping like the one the div uses.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DLabel).setStyleD(functionParams as String)
                    "setColor" -> (_nativeObject as DLabel).setColorD(functionParams as String)
                    "setPlaceholder" -> (_nativeObject as DLabel).let {
                        // Text, colour and size of the placeholder, in that order.
                        it.setPlaceHolderTextD(functionParams as String)
                        // A missing second or third pair throws JSONException after the
                        // placeholder text has already been set, so the label can be left half
                        // updated.
                        it.setPlaceHolderColorD(params.getJSONArray(1).get(1) as String)
                        it.attrs().placeHolderSize = params.getJSONArray(2).get(1) as String
                    }

                    "setPaddingTop" -> (_nativeObject as DLabel).setPaddingTopD(functionParams as String)

                    "setHeight" -> (_nativeObject as DLabel).setHeightD(functionParams as String)

                    "setDisplay" -> (_nativeObject as DLabel).displayD = functionParams as String
                    "getRect" -> result.resultString = (_nativeObject as DLabel).getRectD()
                    "setVisible" -> (_nativeObject as DLabel).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))

                    "getEnable" -> result.resultBool = (_nativeObject as DLabel).getEnableD()
                    "setEnable" -> (_nativeObject as DLabel).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setBorderBottomWidth" -> (_nativeObject as DLabel).setBorderBottomWidthD(functionParams as String)
                    "setBorderBottomColor" -> (_nativeObject as DLabel).setBorderBottomColorD(functionParams as String)
                    "setBackgroundImage" -> (_nativeObject as DLabel).setBackgroundImageD(functionParams as String)



                    "setText" -> (_nativeObject as DLabel).setTextD(functionParams as String)
                    "getText" -> result.resultString = (_nativeObject as DLabel).getTextD()
                    "setColorFormatter" -> (_nativeObject as DLabel).setColorFormatterD(functionParams as String)
                    "setNumberFormatter" -> (_nativeObject as DLabel).setNumberFormatterD(functionParams as String)
                    "setSignFormatter" -> (_nativeObject as DLabel).setSignFormatterD(functionParams as String)

                    "updateView" -> (_nativeObject as DLabel).updateViewD()
                }
            }
            "DImage" -> {
                // Image functions take one argument. setVisible, setEnable and setUseClickEvent
                // parse it with parseBoolean.
                when (_functionName) {

                    "setSrc" -> (_nativeObject as DImage).srcD = functionParams as String
                    "setDisplay" -> (_nativeObject as DImage).setDisplayD(functionParams as String)
                    "getVisible" -> result.resultBool = (_nativeObject as DImage).getVisibleD()
                    "setVisible" -> (_nativeObject as DImage).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))



                    "setBackgroundImage" -> (_nativeObject as DImage).setBackgroundImageD(functionParams as String)

                    "setEnable" -> (_nativeObject as DImage).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))

                    "setUseClickEvent" -> (_nativeObject as DImage).setUseClickEventD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                }
            }
            "DButton" -> {
                // setMaxLine needs text that Integer.parseInt accepts, for example "2". The image
                // and icon lists must arrive as JSONArrays of strings.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DButton).setStyleD(functionParams as String)
                    "setWidth" -> (_nativeObject as DButton).setWidthD(functionParams as String)
                    "setHeight" -> (_nativeObject as DButton).setHeightD(functionParams as String)
                    "setDisplay" -> (_nativeObject as DButton).setDisplayD(functionParams as String)
                    "getRect" -> result.resultString = (_nativeObject as DButton).getRectD()
                    "setVisible" -> (_nativeObject as DButton).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))


                    "setColor" -> (_nativeObject as DButton).setColorD(functionParams as String)
                    "setFontWeight" -> (_nativeObject as DButton).setFontWeightD(functionParams as String)
                    "setTextAlign" -> (_nativeObject as DButton).setTextAlignD(functionParams as String)
                    "setMaxLine" -> (_nativeObject as DButton).maxLineD = Integer.parseInt(functionParams.toString())
                    "setPressedColor" -> (_nativeObject as DButton).pressedColorD = functionParams as String
                    "setDisableTextColor" -> (_nativeObject as DButton).disableTextColorD = functionParams as String
                    "setPressedTextColor" -> (_nativeObject as DButton).pressedTextColorD = functionParams as String

                    "setBackgroundColor" -> (_nativeObject as DButton).setBackgroundColorD(functionParams as String)
                    "setBackgroundImage" -> (_nativeObject as DButton).setBackgroundImageD(functionParams as String)
                    "setBackgroundImageList" -> (_nativeObject as DButton).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "getBackgroundImageList" -> result.resultStringArray = (_nativeObject as DButton).getBackgroundImageListD()

                    "setBorderBottomWidth" -> (_nativeObject as DButton).setBorderBottomWidthD(functionParams as String)
                    "setBorderLeftColor" -> (_nativeObject as DButton).setBorderLeftColorD(functionParams as String)
                    "setBorderRightColor" -> (_nativeObject as DButton).setBorderRightColorD(functionParams as String)


                    "setPaddingRight" -> (_nativeObject as DButton).setPaddingRightD(functionParams as String)


                    "setIconImageList" -> (_nativeObject as DButton).iconImageListD = jsonArrayToStringArray(functionParams as JSONArray)

                    "setEnable" -> (_nativeObject as DButton).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setRight" -> (_nativeObject as DButton).setRightD(functionParams as String)

                    "setText" -> (_nativeObject as DButton).setTextD(functionParams as String)
                    "getText" -> result.resultString = (_nativeObject as DButton).getTextD()

                    "getCaption" -> result.resultString = (_nativeObject as DButton).getCaptionD()

                }
            }
            "DInput" -> {
                // hideKeyboard and showKeyboard ignore the argument. setEnable uses toBoolean,
                // which behaves like parseBoolean for text.
                when (_functionName) {

                    "setText" -> (_nativeObject as DInput).setTextD(functionParams as String)
                    "getText" -> result.resultString = (_nativeObject as DInput).getTextD()

                    "hideKeyboard" -> {
                        (_nativeObject as DInput).hideKeyboardD()
                    }
                    "showKeyboard" -> {
                        (_nativeObject as DInput).showKeyboardD()
                    }
                    "setEnable" -> (_nativeObject as DInput).setEnableD(functionParams.toString().toBoolean())
                }
            }
            "DPWInput" -> {
                // setMaxLength and setPWTextMark need integer text. getEncData and getDecData read
                // from the component and do not use the argument.
                when (_functionName) {

                    "setText" -> (_nativeObject as DPWInput).setTextD(functionParams as String)
                    "setType" -> (_nativeObject as DPWInput).setTypeD(functionParams as String)
                    "setEnable" -> (_nativeObject as DPWInput).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setMaxLength" -> (_nativeObject as DPWInput).setMaxLengthD(Integer.parseInt(functionParams.toString()))
                    "setPWTextMark" -> (_nativeObject as DPWInput).setPWTextMarkD(Integer.parseInt(functionParams.toString()))

                    "setShowTransKey" -> (_nativeObject as DPWInput).setShowTransKeyD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "isShowTransKey" -> result.resultBool = (_nativeObject as DPWInput).isShowTransKeyD()
                    "onTransKeyDone" -> (_nativeObject as DPWInput).onTransKeyDoneD()

                    "getEncData" -> result.resultString = (_nativeObject as DPWInput).getEncDataD()
                    "setEncData" -> (_nativeObject as DPWInput).setEncDataD(functionParams as String)
                    "getDecData" -> result.resultString = (_nativeObject as DPWInput).decDataD
                }
            }
            "DCheckBox" -> {
                // setSelect goes through the property setter, while setSelectNoEvent uses its own
                // method. The pairing suggests that only the former raises a change event.
                when (_functionName) {

                    "setText" -> (_nativeObject as DCheckBox).setTextD(functionParams as String)
                    "getSelect" -> result.resultBool = (_nativeObject as DCheckBox).selectD
                    "setSelect" -> (_nativeObject as DCheckBox).selectD = java.lang.Boolean.parseBoolean(functionParams.toString())
                    "setSelectNoEvent" -> (_nativeObject as DCheckBox).setSelectNoEventD(java.lang.Boolean.parseBoolean(functionParams.toString()))


                    "setVisible" -> (_nativeObject as DCheckBox).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setEnable" -> (_nativeObject as DCheckBox).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))




                }
            }
            "DSelect" -> {
                // The index setters need integer text. setList, setIconImageList and
                // setMainBackgroundImageList need a JSONArray of strings.
                when (_functionName) {

                    "setSelectedIndex" -> (_nativeObject as DSelect).setSelectedIndexD(Integer.parseInt(functionParams.toString()))
                    "setSelectedIndexNoEvent" -> (_nativeObject as DSelect).setSelectedIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    "getSelectedIndex" -> result.resultInt = (_nativeObject as DSelect).selectedIndexD

                    "setList" -> (_nativeObject as DSelect).setListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "getList" -> result.resultStringArray = (_nativeObject as DSelect).getListD()

                    "setItemShowCount" -> (_nativeObject as DSelect).setItemShowCountD(Integer.parseInt(functionParams.toString()))

                    "setVisible" -> (_nativeObject as DSelect).setVisibleD(functionParams.toString().toBoolean())

                    "setIconImageList" -> (_nativeObject as DSelect).setIconImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setEnable" -> (_nativeObject as DSelect).setEnableD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    "setEnableButtonCombo" -> (_nativeObject as DSelect).setEnableButtonComboD(java.lang.Boolean.parseBoolean(functionParams.toString()))


                    "getSelectedItem" -> result.resultString = (_nativeObject as DSelect).selectedItemD

                    "getId" -> result.resultString = (_nativeObject as DSelect).getIdD()


                    "setMainBackgroundImageList" -> (_nativeObject as DSelect).setMainBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))


                    "closeList" -> (_nativeObject as DSelect).closeListD()

                    "getItemCount" -> result.resultInt = (_nativeObject as DSelect).getItemCountD()

                    "getEnable" -> result.resultBool = (_nativeObject as DSelect).getEnableD()

                    "getEnableButtonCombo" -> result.resultBool = (_nativeObject as DSelect).getEnableButtonComboD()



                }
            }
            "DToggleButton" -> {
                // setToggleIndex assigns the property directly, while setToggleIndexNoEvent calls
                // the separate method. setTextList and the image lists must be JSONArrays.
                when (_functionName) {


                    "setToggleIndex" -> (_nativeObject as DToggleButton).toggleIndexD = Integer.parseInt(functionParams.toString())
                    "setToggleIndexNoEvent" -> (_nativeObject as DToggleButton).setToggleIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    "getToggleIndex" -> result.resultInt = (_nativeObject as DToggleButton).toggleIndexD

                    "setToggleMaxCount" -> (_nativeObject as DToggleButton).toggleMaxCountD = Integer.parseInt(functionParams.toString())
                    "setTextList" -> (_nativeObject as DToggleButton).textListD = jsonArrayToStringArray(functionParams as JSONArray)

                    "setVisible" -> (_nativeObject as DToggleButton).setVisibleD(functionParams.toString().toBoolean())

                    "setIconImageList" -> (_nativeObject as DToggleButton).iconImageListD = jsonArrayToStringArray(functionParams as JSONArray)
                    "setBackgroundImageList" -> (_nativeObject as DToggleButton).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setEnable" -> (_nativeObject as DToggleButton).setEnableD(functionParams.toString().toBoolean())
                    "getEnable" -> result.resultBool = (_nativeObject as DToggleButton).getEnableD()

                    "setColor" -> (_nativeObject as DToggleButton).setColorD(functionParams as String)
                    "setStyle" -> (_nativeObject as DToggleButton).setStyleD(functionParams as String)
                    "setHeight" -> (_nativeObject as DToggleButton).setHeightD(functionParams as String)
                    "setDisplay" -> (_nativeObject as DToggleButton).setDisplayD(functionParams as String)

                }
            }
            "DWebView" -> {
                // setZoomLevel parses the first argument as a Float. clearWebView and setScrollTop
                // ignore their arguments.
                when (_functionName) {
                    "setUrl" -> (_nativeObject as DWebView).urlD = functionParams as String
                    "setHtmlString" -> (_nativeObject as DWebView).setHtmlStringD(functionParams as String)
                    "setZoomLevel" -> (_nativeObject as DWebView).setZoomLevelD(java.lang.Float.parseFloat(functionParams.toString()))
                    "clearWebView" -> (_nativeObject as DWebView).clearWebViewD()
                    "setScrollTop" -> (_nativeObject as DWebView).setScrollTopD()
                }
            }
            "DDragtable" -> {
                // setRowCnt and setSelectedItemIndexNoEvent need integer text. setDataList needs a
                // JSONArray of strings.
                when (_functionName) {
                    "setDataList" -> (_nativeObject as DDragtable).setDataListD(jsonArrayToStringArray(functionParams as JSONArray))
                    "setHeight" -> (_nativeObject as DDragtable).setHeightD(functionParams as String)
                    "setRowCnt" -> (_nativeObject as DDragtable).setRowCntD(Integer.parseInt(functionParams.toString()))
                    "refresh" -> (_nativeObject as DDragtable).refreshD()
                    "setSelectedItemIndexNoEvent" -> (_nativeObject as DDragtable).setSelectedItemIndexNoEventD(Integer.parseInt(functionParams.toString()))
                }
            }
            "DChart" -> {
                // Every chart configuration and data setter passes the first argument through as a
                // String, and the chart parses it. Only setDrawDataCountConfig converts, using
                // parseInt.
                when (_functionName) {
                    "setFinanceGraphList" -> (_nativeObject as DChart).setFinanceGraphListD(functionParams as String)
                    "setMarketGraphList" -> (_nativeObject as DChart).setMarketGraphListD(functionParams as String)

                    "getBlockConfig" -> result.resultString = (_nativeObject as DChart).getBlockConfigD()
                    "setBlockConfig" -> (_nativeObject as DChart).setBlockConfigD(functionParams as String)
                    "getChartConfig" -> result.resultString = (_nativeObject as DChart).getChartConfigD()
                    "setChartConfig" -> (_nativeObject as DChart).setChartConfigD(functionParams as String)
                    "setChartSubConfig" -> (_nativeObject as DChart).setChartSubConfigD(functionParams as String)

                    "setGridLineConfig" -> (_nativeObject as DChart).setGridLineConfigD(functionParams as String)
                    "setDrawingToolConfig" -> (_nativeObject as DChart).setDrawingToolConfigD(functionParams as String)

                    "setCalculatorType" -> (_nativeObject as DChart).setCalculatorTypeD(functionParams as String)

                    "setFinanceData" -> (_nativeObject as DChart).setFinanceDataD(functionParams as String)

                    "setChartData" -> (_nativeObject as DChart).setChartDataD(functionParams as String)
                    "setRealData" -> (_nativeObject as DChart).setRealDataD(functionParams as String)
                    "setCodePriceData" -> (_nativeObject as DChart).setCodePriceDataD(functionParams as String)



                    "clearData" -> (_nativeObject as DChart).clearDataD()

                    "setGlobalImagePath" -> (_nativeObject as DChart).setGlobalImagePathD(functionParams as String)
                    "setGlobalText" -> (_nativeObject as DChart).setGlobalTextD(functionParams as String)

                    "redraw" -> (_nativeObject as DChart).redrawD()

                    "setVisible" -> (_nativeObject as DChart).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))

                    "getDrawDataCountConfig" -> {
                        result.resultInt = (_nativeObject as DChart).getDrawDataCountConfigD()
                    }

                    "setDrawDataCountConfig" -> {
                        (_nativeObject as DChart).setDrawDataCountConfigD(Integer.parseInt(functionParams.toString()))
                    }

                    "getId" -> {
                        result.resultString = (_nativeObject as DChart).getIdD()
                    }


                }
            }
            "DCandle" -> {
                // setPriceData needs seven pairs, all text that parses as Float.
                when (_functionName) {

                    "setPriceData" -> {
                        // The first pair supplies the first value, and pairs 1 to 6 supply low,
                        // open, close, up_limit, low_limit and ref in that order. Example:
                        // ["f","10"],["f","8"],… gives setPriceDataD(10f, 8f, …).
                        val low = params.getJSONArray(1).get(1) as String
                        val open = params.getJSONArray(2).get(1) as String
                        val close = params.getJSONArray(3).get(1) as String
                        val up_limit = params.getJSONArray(4).get(1) as String
                        val low_limit = params.getJSONArray(5).get(1) as String
                        val ref = params.getJSONArray(6).get(1) as String
                        (_nativeObject as DCandle).setPriceDataD(java.lang.Float.parseFloat(functionParams.toString()),
                                                                java.lang.Float.parseFloat(low),
                                                                java.lang.Float.parseFloat(open),
                                                                java.lang.Float.parseFloat(close),
                                                                java.lang.Float.parseFloat(up_limit),
                                                                java.lang.Float.parseFloat(low_limit),
                                                                java.lang.Float.parseFloat(ref))
                    }

                }
            }
            "DTabbar" -> {
                // The index and count setters use parseInt. setTextList needs a JSONArray.
                // getTextList and getSelectedItemIndex fill the array and int results.
                when (_functionName) {

                    "setScrollIndex" -> {
                        (_nativeObject as DTabbar).setScrollIndexD(Integer.parseInt(functionParams.toString()))
                    }
                    "setScreenShowCount" -> {
                        (_nativeObject as DTabbar).setScreenShowCountD(Integer.parseInt(functionParams.toString()))
                    }

                    "setTextList" -> {
                        (_nativeObject as DTabbar).setTextListD(jsonArrayToStringArray(functionParams as JSONArray))
                    }

                    "getTextList" -> {
                        result.resultStringArray = (_nativeObject as DTabbar).getTextListD()
                    }

                    "setSelectedItemIndex" -> {
                        (_nativeObject as DTabbar).setSelectedItemIndexD(Integer.parseInt(functionParams.toString()))
                    }

                    "setSelectedItemIndexNoEvent" -> {
                        (_nativeObject as DTabbar).setSelectedItemIndexNoEventD(Integer.parseInt(functionParams.toString()))
                    }

                    "getSelectedItemIndex" -> {
                        result.resultInt = (_nativeObject as DTabbar).getSelectedItemIndexD()
                    }


                    "getVisible" ->{
                        result.resultBool = (_nativeObject as DTabbar).getVisibleD()
                    }

                    "setVisible" ->{
                        (_nativeObject as DTabbar).setVisibleD(functionParams.toString().toBoolean())
                    }

                    "updateView" ->{
                        (_nativeObject as DTabbar).updateViewD()
                    }
                    "setCount" ->{
                        (_nativeObject as DTabbar).setCountD(Integer.parseInt(functionParams.toString()))
                    }
                    "baseTabList" ->{
                        // baseTabList uses the same double conversion as the grid data setters. It
                        // needs a non-empty array whose first element is an array, and otherwise
                        // does nothing.
                        if(functionParams is JSONArray){
                            if(functionParams.length() > 0 && functionParams.get(0) is JSONArray){
                                val arrs = jsonArrayToStringArrayOfArray(functionParams)
                                if (arrs != null) {
                                    val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                    datas?.let { (_nativeObject as DTabbar).baseTabListD(it) }
                                }
                            }
                        }
                    }
                }
            }
            "DTab" -> {
                // Tab functions take one argument. setEnable uses toBoolean and
                // setBackgroundImageList needs a JSONArray of strings.
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DTab).setStyleD(functionParams as String)
                    "getHeight" -> {
                        result.resultString = (_nativeObject as DTab).getHeightD()
                    }
                    "setText" -> (_nativeObject as DTab).setTextD(functionParams as String)

                    "setColor" -> (_nativeObject as DTab).setColorD(functionParams as String)

                    "setBackgroundImageList" -> (_nativeObject as DTab).setBackgroundImageListD(jsonArrayToStringArray(functionParams as JSONArray))

                    "setEnable" -> (_nativeObject as DTab).setEnableD(functionParams.toString().toBoolean())


                }
            }
            "DSelectHeader" -> {
                // setHeight is the only function handled for this class; any other name does
                // nothing.
                when (_functionName) {

                    "setHeight" -> (_nativeObject as DSelectHeader).setHeightD(functionParams as String)
                }
            }
            "DSelectFooter" -> {
                when (_functionName) {

                    "setHeight" -> (_nativeObject as DSelectFooter).setHeightD(functionParams as String)
                }
            }
            "DScrollView" -> {
                // getScrollRect passes the first argument to the view and returns the text it
                // answers with.
                when (_functionName) {
                    "getRect" ->{
                        result.resultString = (_nativeObject as DScrollView).getRectD()
                    }

                    "getScrollRect" ->{
                        result.resultString = (_nativeObject as DScrollView).getScrollRectD(functionParams as String)
                    }
                    "setHeight" ->{
                        (_nativeObject as DScrollView).setHeightD(functionParams as String)
                    }

                    "setScrollFrameOffset" ->{
                        // setScrollFrameOffset reads the first argument and the second pair, plus
                        // an optional third pair for animation. With only two pairs, the
                        // two-argument overload runs and animation is not requested.
                        val offset = params.getJSONArray(1).get(1) as String

                        var isAnimated = false

                        if(params.length() > 2){
                            val animated = params.getJSONArray(2).get(1) as String
                            isAnimated = java.lang.Boolean.parseBoolean(animated)
                            (_nativeObject as DScrollView).setScrollFrameOffsetD(functionParams as String, offset, isAnimated)
                        }else{
                            (_nativeObject as DScrollView).setScrollFrameOffsetD(functionParams as String, offset)
                        }

                    }
                    "setCenterPos" ->{
                        (_nativeObject as DScrollView).setCenterPosD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setVisible" ->{
                        (_nativeObject as DScrollView).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setUseOnScroll" ->{
                        (_nativeObject as DScrollView).setUseOnScrollD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }

                    "updateView" ->{
                        (_nativeObject as DScrollView).updateViewD()
                    }


                }
            }
            "DPopup" -> {
                // The getters fill the bool result. The setters take one argument, and showPopup
                // and hidePopup ignore theirs.
                when (_functionName) {
                    "getUseAnimation" ->{
                        result.resultBool = (_nativeObject as DPopup).getUseAnimationD()
                    }

                    "setHeight" ->{
                        (_nativeObject as DPopup).setHeightD(functionParams as String)
                    }
                    "setTop" ->{
                        (_nativeObject as DPopup).setTopD(functionParams as String)
                    }
                    "setBackgroundImage" ->{
                        (_nativeObject as DPopup).setBackgroundImageD(functionParams as String)
                    }
                    "setUseAnimation" ->{
                        (_nativeObject as DPopup).setUseAnimationD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setLeft" ->{
                        (_nativeObject as DPopup).setLeftD(functionParams as String)
                    }
                    "setPosition" ->{
                        (_nativeObject as DPopup).setPositionD(functionParams as String)
                    }
                    "updateView" ->{
                        (_nativeObject as DPopup).updateViewD()
                    }

                    "isShowPopup" ->{
                        result.resultBool = (_nativeObject as DPopup).isShowPopupD
                    }

                    "showPopup" ->{
                        (_nativeObject as DPopup).showPopupD()
                    }
                    "hidePopup" ->{
                        (_nativeObject as DPopup).hidePopupD()
                    }


                }
            }
            "DBalanceGaugeGraph" -> {
                // The second pair is read before the function name is checked, so any call on this
                // class without a second pair throws JSONException.
                val secondArg = params.getJSONArray(1).get(1) as String
                when (_functionName) {

                    "setValue" -> (_nativeObject as DBalanceGaugeGraph).setValueD(java.lang.Float.parseFloat(functionParams.toString()), java.lang.Boolean.parseBoolean(secondArg))
                }
            }
            "DBody" -> {
                when (_functionName) {

                    "setStyle" -> (_nativeObject as DBody).setStyleD(functionParams as String)

                    "setHeight" -> (_nativeObject as DBody).setHeightD(functionParams as String)

                    "updateBodyView" -> (_nativeObject as DBody).updateBodyViewD()

                    "updateView" -> (_nativeObject as DBody).updateViewD()

                    "setVisible" -> {
                        (_nativeObject as DBody).setVisibleD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }

                }
            }
            "DGlobalManager" -> {
                // All three manager calls ignore their arguments.
                when (_functionName) {
                    "preloadChart" -> (_nativeObject as DGlobalManager).preloadChartD()

                    "showContactsPick" -> (_nativeObject as DGlobalManager).showContactsPickD()

                    "setRemoveLauncherView" -> (_nativeObject as DGlobalManager).setRemoveLauncherViewD()
                }
            }
            "DCalculateManager" -> {
                when (_functionName) {
                    "calculation" -> {
                        // calculation needs six pairs. digitCal and roundDraw must be integer
                        // text, and appendSeparation is read with parseBoolean. The answer comes
                        // back as text.
                        val decimalNum = params.getJSONArray(1).get(1) as String
                        val roundCal = params.getJSONArray(2).get(1) as String
                        val digitCal = params.getJSONArray(3).get(1) as String
                        val roundDraw = params.getJSONArray(4).get(1) as String
                        val appendSeparation = params.getJSONArray(5).get(1) as String
                        result.resultString = (_nativeObject as DCalculateManager).calculationD(functionParams as String, decimalNum, roundCal, Integer.parseInt(digitCal), Integer.parseInt(roundDraw), java.lang.Boolean.parseBoolean(appendSeparation))
                    }

                }
            }
            "DFormatManager" -> {
                // numberFormatter passes the first argument and pairs 1 to 4 to the formatter
                // unchanged, all as Strings, and returns its text.
                when (_functionName) {
                    "numberFormatter" -> result.resultString = ((_nativeObject as DFormatManager).numberFormatterD(
                        functionParams as String,
                        params.getJSONArray(1).get(1) as String,
                        params.getJSONArray(2).get(1) as String,
                        params.getJSONArray(3).get(1) as String,
                        params.getJSONArray(4).get(1) as String
                    ))
                }
            }
            "DPopupManager" -> {
                // Progress and indicator calls come from here. showToastPopup needs integer text
                // in its second pair.
                when (_functionName) {
                    "showProgress" ->{ (_nativeObject as DPopupManager).showProgressD() }
                    "hideProgress" ->{ (_nativeObject as DPopupManager).hideProgressD() }
                    "setProgressLoadingText" ->{ (_nativeObject as DPopupManager).setProgressLoadingTextD(functionParams as String) }
                    "showFloatingButton" ->{ (_nativeObject as DPopupManager).showFloatingButtonD(functionParams as String) }
                    "hideFloatingButton" ->{ (_nativeObject as DPopupManager).hideFloatingButtonD(functionParams as String) }
                    "showIndicator" ->{ (_nativeObject as DPopupManager).showIndicatorD(functionParams as String) }
                    "hideIndicator" ->{ (_nativeObject as DPopupManager).hideIndicatorD() }
                    "showToastPopup" ->{ (_nativeObject as DPopupManager).showToastPopupD(functionParams as String, Integer.parseInt(params.getJSONArray(1).get(1) as String)) }

                }
            }
            "DAnimationManager" -> {
                // All three position and duration pairs are read before the name is checked. The
                // duration must parse as a Float.
                val fromPosition = params.getJSONArray(1).get(1) as String
                val toPosition = params.getJSONArray(2).get(1) as String
                val duration = params.getJSONArray(3).get(1) as String
                when (_functionName) {
                    "startTranslateAnimation" -> {
                        // The animation starts only when callNativeMethod was given an extra
                        // argument. Without one, the call does nothing.
                        if (arg != null) {
                            (_nativeObject as DAnimationManager).startTranslateAnimationD(functionParams as String, fromPosition, toPosition, java.lang.Float.parseFloat(duration), arg)
                        }
                    }
                }
            }
            "DDeviceManager" -> {
                // Most device functions are getters that fill the string or bool result.
                // extendScreenVisible takes a boolean text and also returns a bool.
                when (_functionName) {
                    "getScreenSize" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getScreenSizeD()
                    }
                    "getPhoneScaledScreenSize" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getPhoneScaledScreenSizeD()
                    }
                    "setRotate" -> {
                        (_nativeObject as DDeviceManager).setRotateD(functionParams as String)
                    }
                    "getOrientation" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getOrientationD()
                    }
                    "getDeviceName" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getDeviceNameD()
                    }
                    "getDeviceId" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getDeviceIdD()
                    }
                    "getMemoryStat" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getMemoryStatD()
                    }
                    "getOsVer" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getOsVerD()
                    }
                    "getDeviceIDForEzcert" -> {
                        result.resultString = (_nativeObject as DDeviceManager).getDeviceIDForEzcertD()
                    }
                    "extendScreenVisible" -> {
                        result.resultBool = (_nativeObject as DDeviceManager).extendScreenVisibleD((functionParams.toString().toBoolean()))
                    }
                    "getNavigationBar" -> {
                        result.resultBool = (_nativeObject as DDeviceManager).getNavigationBarD()
                    }
                    "startV3" -> {
                        (_nativeObject as DDeviceManager).startV3D()
                    }
                    "startV3Threat" -> {
                        (_nativeObject as DDeviceManager).startV3ThreatD()
                    }
                    "isNeedUpdateV3" -> {
                        result.resultBool = (_nativeObject as DDeviceManager).isNeedUpdateV3D()
                    }
                    "isTablet" -> {
                        result.resultBool = (_nativeObject as DDeviceManager).isTabletD()
                    }

                }
            }
            "DSensorManager" -> {
                // stateLock and setRotateEvent parse their argument with parseBoolean. The two
                // getters fill the bool result.
                when (_functionName) {
                    "lockRotate" -> {
                        (_nativeObject as DSensorManager).lockRotateD()
                    }
                    "unlockRotate" -> {
                        (_nativeObject as DSensorManager).unlockRotateD()
                    }
                    "stateLock" -> {
                        (_nativeObject as DSensorManager).stateLockD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "setRotateEvent" -> {
                        (_nativeObject as DSensorManager).setRotateEventD(java.lang.Boolean.parseBoolean(functionParams.toString()))
                    }
                    "getRotateLock" -> {
                        result.resultBool = (_nativeObject as DSensorManager).getRotateLockD()
                    }
                    "getDeviceAutoRotate" -> {
                        result.resultBool = (_nativeObject as DSensorManager).getDeviceAutoRotateD()
                    }
                }
            }
            "DPermissionManager" -> {
                when (_functionName) {
                    "checkAllPermissionsAreGranted" -> {
                        // Reports whether the permission manager considers every permission
                        // granted.
                        result.resultBool = (_nativeObject as DPermissionManager).checkAllPermissionsAreGrantedD()
                    }
                }
            }
            "DPushManager" -> {
                when (_functionName) {
                    "clearPushParseInfo" -> {
                        (_nativeObject as DPushManager).clearPushParseInfoD()
                    }
                    "setPushParseInfo" -> {
                        val jsonData = functionParams
                        // Push parse info is accepted only as a non-empty array whose first
                        // element is an array, and it goes through the same double conversion. Any
                        // other shape is ignored.
                        if (jsonData is JSONArray && jsonData.length() > 0 && jsonData.get(0) is JSONArray) {
                            val arrs = jsonArrayToStringArrayOfArray(jsonData)
                            if (arrs != null) {
                                val datas = jsonArrayToStringArrayOfArray(JSONArray(arrs))

                                datas?.let { (_nativeObject as DPushManager).setPushParseInfoD(it) }
                            }
                        }
                    }
                    "getBadgeCount" -> {
                        result.resultInt = (_nativeObject as DPushManager).getBadgeCountD()
                    }
                    "ignoreForegroundPushEffect" -> {
                        (_nativeObject as DPushManager).ignoreForegroundPushEffectD(jsonArrayToStringArray(functionParams as JSONArray))
                    }

                }
            }
            else -> {
            }
        }

        if (App.releaseOnly) {
            // Elapsed nanoseconds as seconds. Example: 2,500,000 ns gives 0.0025, printed as
            // "0.002500".
            val tick = (System.nanoTime() - speed_direct_method_tick_begin) / 1000000000.0f
            // Components are logged with their own id. Any other object is logged with compid,
            // which stays empty.
            val tag = if (_nativeObject is DCommonCompProtocol) (_nativeObject as DCommonCompProtocol).getIdD() else compid
            // Arguments sent to a password input are kept out of the log
            val loggedData: Any = if (_nativeObject is DPWInput) "[hidden]" else params
            DLog.i(this, "Direct Speed Check - Function Call, tick: [" + String.format("%.6f", tick) +
                    "], Name: [" + String.format("%-30s", _functionName) +
                    "], ctrl: [" + _nativeObject.javaClass.simpleName +
                    "}], id: [" + tag + "] jsonData : [" + loggedData)
        }

        // A VOID result returns null. Every other declared type returns the shared result object,
        // even when no branch filled it.
        if (result.resultType == DFunctionResult.Type.VOID.id) {
            return null
        }

        return result
    }

    fun callNativeMethod(_nativeObject: Any, _functionName: String, _jsonDataBytes: ByteArray): DFunctionResult? {
        // An empty name returns a result whose string is "ERROR" without parsing the bytes. Any
        // other name takes the four-argument path with no extra argument.
        if (_functionName.isEmpty()) {
            val result = DFunctionResult()
            result.resultString = "ERROR"
            return result
        }

        return callNativeMethod(_nativeObject, _functionName, _jsonDataBytes, null)
    }

    fun callNativeMethod(_nativeObject: Any, _functionName: String, _jsonDataBytes: ByteArray, param: Any?): DFunctionResult? {
        // Starts the reflection timing mark in debug mode. consoleLog's cases 10 and 11 write the
        // same field in milliseconds.
        if (App.debugMode) {
            speed_test_method_tick_begin = System.nanoTime()
        }
        var result = DFunctionResult()
        // The bytes are decoded with the platform default charset. If that fails, "" is used, the
        // JSON parse below fails and an empty result is returned.
        val data = runCatching { String(_jsonDataBytes) }
            .onFailure { throwable ->
                DLog.e(
                    this, throwable.stackTraceToString()
                )
            }.getOrDefault("")
        val cls: Class<out Any> = _nativeObject.javaClass
        val paramTypes = ArrayList<Class<*>>()
        val params = ArrayList<Any?>()

        try {
            // Every parse or conversion failure in this block returns the fresh, empty result. A
            // listed direct method also returns from here, through callDirectMethod.
            val json = JSONObject(data)
            val jsonArr = json.getJSONArray(KEY_PARAMS)

            // Direct 호출 우선 시도
            DNativeInterfaceKt.directAccessMethods[_nativeObject.javaClass.simpleName]?.get(_functionName)?.let { info ->
                return callDirectMethod(_nativeObject, _functionName, jsonArr, info, result, param)
            }

            // Each pair must be an array of at least two items, [type, value], with a non-empty
            // type. Anything else throws a bare Exception, which is caught below.
            for (i in 0 until jsonArr.length()) {
                val arr = jsonArr.getJSONArray(i)
                if (arr.length() < 2) throw Exception()
                val typeStr = arr.getString(0)
                var value = arr[1] ?: throw Exception()

                if (typeStr.isEmpty()) throw Exception()
                // Only the first character counts, so "int" also means Int. An unknown letter
                // aborts the whole call.
                when (typeStr[0]) {
                    PARAM_TYPE_INT -> {
                        // Primitive classes are used so that getMethod matches Kotlin parameters
                        // of type Int, Float and Boolean. A String such as "7" becomes 7, and
                        // "7.5" throws NumberFormatException, which returns the empty result.
                        paramTypes.add(Int::class.javaPrimitiveType!!)
                        if (value is String) value = value.toInt()
                    }

                    PARAM_TYPE_FLOAT -> {
                        paramTypes.add(Float::class.javaPrimitiveType!!)
                        // Strings, Doubles and Ints become Float, for example "1.5" gives 1.5f and
                        // 3 gives 3.0f. Other value types are passed on unchanged.
                        value = when {
                            value is String -> value.toFloat()
                            value is Double -> value.toFloat()
                            value is Int -> value.toFloat()
                            else -> value
                        }
                    }

                    PARAM_TYPE_BOOL -> {
                        paramTypes.add(Boolean::class.javaPrimitiveType!!)
                        // toBoolean gives true only for "true" ignoring case, so "1" or "yes" give
                        // false. A JSON Boolean is passed through as it is.
                        if (value is String) value = value.toBoolean()
                    }

                    PARAM_TYPE_STRING -> {
                        paramTypes.add(String::class.java)
                        // A non-string value is turned into text, for example the JSON number 5
                        // becomes "5".
                        if (value !is String) value = value.toString()
                    }

                    PARAM_TYPE_ARRAY -> {
                        if (value is JSONArray) {
                            // An array whose first element is an array is declared as
                            // Array<Array<String>>. If the conversion gives null, the type is
                            // still recorded but no value is, so the invoke below sees one
                            // argument fewer than declared.
                            if (value.length() > 0 && value[0] is JSONArray) {
                                paramTypes.add(Array<Array<String>>::class.java)
                                val arrayOfArray = jsonArrayToStringArrayOfArray(value)
                                if (arrayOfArray != null) params.add(arrayOfArray)
                                continue
                            } else {
                                paramTypes.add(Array<String>::class.java)
                                value = jsonArrayToStringArray(value)
                            }
                        } else {
                            // A value that is not a JSONArray is wrapped with the JSONArray
                            // constructor before conversion. If that wrapping throws, the
                            // JSONException path returns the empty result.
                            paramTypes.add(Array<String>::class.java)
                            value = jsonArrayToStringArray(JSONArray(value))
                        }
                    }

                    else -> throw Exception()
                }
                params.add(value)
            }
        } catch (error: JSONException) {
            DLog.e(this, "Error - ${error.printStackTrace()}")
            return result
        } catch (error: Exception) {
            DLog.e(this, "Error - ${error.printStackTrace()}")
            return result
        }

        // The extra argument is declared as Any, so the target method's last parameter must be of
        // type Any.
        if (param != null) {
            paramTypes.add(Any::class.java)
            params.add(param)
        }
        // The reflective target is always the name with "D" appended, for example "setText" looks
        // up setTextD.
        var fnName = "${_functionName}D"
        var res: Any? = fnName
        var method: Method? = null
        try {
            // getMethod finds only public methods, inherited ones included, and needs an exact
            // match of parameter types. A Kotlin Int parameter matches only the primitive int
            // recorded above.
            method = cls.getMethod(fnName, *paramTypes.toTypedArray())
            res = method.invoke(_nativeObject, *params.toTypedArray())
        } catch (error: NoSuchMethodException) {
            DLog.e(this, "NoSuchMethodException")
            if (res == null) {
                fnName = ""
                res = fnName
            }
            showVerifySystemPopup("callNativeMethod 오류", fnName, _nativeObject)
            res = null
        } catch (error: InvocationTargetException) {
            DLog.e(this, "InvocationTargetException")
            if (res == null) {
                fnName = ""
                res = fnName
            }
            showVerifySystemPopup("callNativeMethod 오류", fnName, _nativeObject)
            res = null
        } catch (error: IllegalArgumentException) {
            DLog.e(this, "IllegalArgumentException")
            if (res == null) {
                fnName = ""
                res = fnName
            }
            showVerifySystemPopup("callNativeMethod 오류", fnName, _nativeObject)
            res = null
        }
        // A void method gives null from invoke, so this block is skipped and the empty result is
        // returned. A non-null answer whose return type is not one of the six listed, for example
        // a boxed Integer or a List, makes the whole call return null.
        res?.let {
            when (method?.returnType?.name) {
                "boolean" -> {
                    result.resultType = Type.BOOL.id
                    result.resultBool = res as Boolean
                }

                "int" -> {
                    result.resultType = Type.INT.id
                    result.resultInt = res as Int
                }

                "float" -> {
                    result.resultType = Type.FLOAT.id
                    result.resultFloat = res as Float
                }

                "java.lang.String" -> {
                    result.resultType = Type.STRING.id
                    result.resultString = res as String
                }

                "[Ljava.lang.String;" -> {
                    result.resultType = Type.STR_ARRAY.id
                    result.resultStringArray = res as Array<String>
                }

                "[[Ljava.lang.String;" -> {
                    result.resultType = Type.STR_ARRAY_ARRAY.id
                    // The array of string arrays is copied into an ArrayList for the result.
                    result.resultStringArrayArray = (res as Array<Array<String>>).toCollection(ArrayList())
                }

                else -> return null
            }
        }

        if (App.debugMode) {
            val id = if (_nativeObject is DCommonCompProtocol) _nativeObject.getIdD() else ""
            // Seconds since the debug mark. The log line includes the raw JSON text.
            val time = (System.nanoTime() - speed_test_method_tick_begin) / 1000000000f
            DLog.i(
                this, "Reflection Speed Check - Function Call" + ", tick: ["
                        + String.format("%.6f", time) + "]" + ", Name: ["
                        + String.format("%-30s", _functionName) + "]" + ", ctrl: ["
                        + _nativeObject.javaClass.simpleName + "}]" + ", id: [" + id + "]"
                        + " jsonData : [" + data
            )
        }
        // Returns the result, filled with the return value when the method's type was recognised.
        return result
    }

    fun callNativeMethodRealTime(_nativeObj: Any, _packetData: ByteArray) {
        // Empty packets are ignored. The bytes are decoded with the default charset and applied on
        // the calling thread; only a label, a chart or a button reacts.
        if (_packetData.isNotEmpty()) {
            when (_nativeObj.javaClass.simpleName) {
                "DLabel" -> (_nativeObj as DLabel).setTextD(String(_packetData))
                "DChart" -> (_nativeObj as DChart).setNativeRealDataD(String(_packetData))
                "DButton" -> (_nativeObj as DButton).setTextD(String(_packetData))
            }
        }
    }

    fun callNativeMethodRealTime(
        _nativeObj: Any, _arrRealtimeData: Array<String>
    ) {
        // The array is applied on the UI thread. The object is cast to DGrid there without a
        // check, so a different object throws on the UI thread.
        App.mainActivity.runOnUiThread {
            (_nativeObj as DGrid).setRealtimeDataListD(_arrRealtimeData)
        }
    }

    fun callNativeMethodWithClassName(viewId: Int, _className: String, _functionName: String, _jsonDataBytes: ByteArray): DFunctionResult? {
        return callNativeMethodWithClassName(viewId, _className, _functionName, _jsonDataBytes, null)
    }

    /**
     * Calls a method on a singleton object in com.obvatro.manager named by _className. For example
     * "DDeviceManager" resolves to com.obvatro.manager.DDeviceManager. The singleton's viewId is
     * set first, and then the usual callNativeMethod path runs, including the direct table lookup
     * by simple name.
     */
    fun callNativeMethodWithClassName(viewId: Int, _className: String, _functionName: String, _jsonDataBytes: ByteArray, param: Any?): DFunctionResult? {
        var result: DFunctionResult? = DFunctionResult()

        // An empty class or function name returns "ERROR" without any reflection.
        if (_className.isEmpty() || _functionName.isEmpty()) {
            result?.resultString = "ERROR"
            return result
        }

        val cls = "com.obvatro.manager.$_className"
        try {
            val clazz = Class.forName(cls)
            val f = runCatching {
                // Reads the static INSTANCE field, which holds the object's single instance. If
                // the class has no such field, the failure is logged and the fresh, empty result
                // is returned through the non-local return.
                val f = clazz.getDeclaredField("INSTANCE")
                f.isAccessible = true
                f.get(null)
            }.onFailure { DLog.e(this, it.toString()) }.getOrElse { return result }

            runCatching {
                // Sets an int field named viewId on the singleton when one exists. A missing or
                // non-int field is only logged, and the call still goes ahead.
                val field = clazz.getDeclaredField("viewId")
                field.isAccessible = true
                field.setInt(f, viewId)
            }.onFailure { DLog.e(this, it.toString()) }

            result = callNativeMethod(f!!, _functionName, _jsonDataBytes, param)
        } catch (error: ClassNotFoundException) {
            // A class name that does not resolve is logged, and the empty result is returned.
            DLog.e(this, error.toString())
        }

        return result
    }

    fun certDecryptPacket(packet: ByteArray): ByteArray? = DCertificationManager.decryptCertPacketD(packet)

    fun certEncryptPacket(packet: ByteArray): ByteArray? = DCertificationManager.encryptCertPacketD(packet)

    fun checkFreeMemory(): Boolean {
        // Reads this process's memory statistics. "summary.total-pss" is in kilobytes and is
        // turned into megabytes by integer division. Example: 800000 KB gives 781 MB, which is
        // above 750, so the result is true.
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)

        val summaryTotalPss = memoryInfo.getMemoryStat("summary.total-pss")

        var totalMem: Int
        try {
            totalMem = summaryTotalPss.toInt() / 1024
            DLog.d(this, "totalMem $totalMem")
        } catch (e: NumberFormatException) {
            // Text that cannot be parsed as a number gives false instead of an exception.
            DLog.e(this, "NumberFormat Exception $e")
            return false
        }
        return totalMem > 750
    }

    fun checkNetworkConnection() {
        DDeviceManager.checkNetworkConnection()
    }

    fun checkNightMode(): Boolean = Util.checkNightMode()

    fun clearCipherTargetText(pNativeObj: Any) { // pNativeObj is not used; the cipher target text is cleared as a whole
        EncryptionUtil.clearCipherTargetText()
    }

    fun clearIndicator() {
        DPopupManager.clearIndicatorD()
    }

    fun copyAssetFile(_dstDirName: String, _dstFileName: String): Boolean {
        // The file name doubles as the asset path, read from the assets root. An empty name
        // returns false before anything else happens.
        if (_dstFileName.isEmpty()) {
            DLog.e(this, "$_dstFileName not exists!")
            return false
        }

        val file = "$_dstDirName/$_dstFileName"

        val destFile = File(file)
        // An existing destination file is deleted first. If deletion fails, that is only logged,
        // and opening the FileOutputStream then truncates the file anyway.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                DLog.e(this, "Failed to delete existing file: $_dstFileName")
            }
        }

        var inputStream: InputStream? = null
        var outputFS: FileOutputStream? = null
        try {
            val assetManager = App.instance.assets
            inputStream = assetManager.open(_dstFileName)
            outputFS = FileOutputStream(destFile)

            val buffer = ByteArray(1024)
            var read: Int
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((inputStream.read(buffer).also { read = it }) != -1) {
                outputFS.write(buffer, 0, read)
            }

            DLog.d(this, "$file file copy completed")
            return true
        } catch (e: Exception) {
            DLog.e(this, "Failed to copy file: $_dstFileName")
            showVerifySystemPopup("copyAssetFile", "Failed to copy file: $_dstFileName")
        } finally {
            inputStream?.close()
            if (outputFS != null) {
                outputFS.flush()
                outputFS.close()
            }
        }
        return false
    }

    fun copyDefaultImageFolder() {
        DResourceManager.copyDefaultImageFolder()
    }

    fun deleteCrntPopupViewId(viewId: Int) {
        // Removes the id only when it is present, so a second call for the same id changes
        // nothing.
        App.mainActivity.crntPopupViewIds.let {
            if (it.contains(viewId)) it.remove(viewId)
        }
    }

    fun endCheckDefaultFiles(_msg: String) {
        // Uses event id 1, the same id that unZipAssetsFile uses for its progress text, so the
        // message appears through the same channel.
        App.mainActivity.postEvent(1, 0, _msg)
    }

    fun finalSessionKey(packet: ByteArray): Int = DCertificationManager.finalSessionKeyD(packet)

    fun getAppVerFull(): String? = DAppInfoManager.appVerFullD()

    fun getAppVersion(): String? = DAppInfoManager.appVerD()

    /**
     * 디바이스 명칭을 반환한다.
     * @return 디바이스 명칭
     */
    fun getDeviceName() : String {
        return DDeviceManager.getDeviceNameD()
    }

    /**
     * 암호화 대상 텍스트 반환한다.,
     * @param _nativeObject 대상 객체
     * @return 암호화 대상 텍스트
     */
    fun getCipherTargetText(_nativeObject : Any) : ByteArray {
        // Only text components have cipher target text. Any other object gets an empty byte array.
        if ( _nativeObject is DCommonTextProtocol ) {
            return EncryptionUtil.getCipherTargetText(_nativeObject)
        }

        return ByteArray(0)
    }

    fun getEncodeData(sData: ByteArray, sEncode : String) : String {
        try {
            // Decodes the bytes as UTF-8, encodes them in the named charset and decodes them back.
            // Characters that the charset cannot hold are replaced, for example "é" with
            // "US-ASCII" gives "?". An unknown charset name is logged and gives "".
            return String(String(sData, Charsets.UTF_8).toByteArray(Charset.forName(sEncode)), Charset.forName(sEncode))
        } catch (_e: java.lang.IllegalStateException) {
            DLog.w(this, _e.toString())

            return ""
        } catch (_e: Exception) {
            DLog.w(this, _e.toString())

            return ""
        }
    }

    fun getEasyModeState() : Boolean {
        var state = DGlobalManager.getEasyModeStateD()
        return state
    }

    /**
     * 인증서 서명 값을 반환한다.
     * @param sAbsDn 인증서 AbsDn
     * @param isFileReload 인증서 재로드 여부
     * @return 서명 값
     */
    fun getCertSign(sAbsDn : ByteArray?, isFileReload : Boolean) : ByteArray {
        // Picks the signing source in a fixed order: EzCert login first, then cloud certificate
        // login through the bridge manager, then the local certificate manager. Each null answer,
        // and every exception, including a NullPointerException from a null sAbsDn on the local
        // path, becomes an empty byte array, so the caller never gets null.
        try {
            var bytesSign : ByteArray?
            if ( DEzCertificationManager.getEzcertLoginUse() ){
                bytesSign = DEzCertificationManager.getEzCertSign(sAbsDn, isFileReload)
                if( null == bytesSign ){
                    bytesSign = "".toByteArray(Charsets.UTF_8)
                }
            }else {
                if ( DBridgeManager.INSTANCE.getCloudCertLoginUse() ) {
                    bytesSign = DBridgeManager.INSTANCE.koscomCloudSignCache(sAbsDn, isFileReload)

                    if( null == bytesSign ) {
                        bytesSign = "".toByteArray(Charsets.UTF_8)
                    }
                } else {
                    bytesSign = DCertificationManager.getCertSign(sAbsDn!!, isFileReload)

                    if( null == bytesSign ) {
                        bytesSign = "".toByteArray(Charsets.UTF_8)
                    }
                }
            }
            return bytesSign
        }  catch (e: NullPointerException) {
            return "".toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            return "".toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * OS 버전 바이트 정보를 반환한다.
     * @return OS 버전 바이트 정보
     */
    fun getOsVersionByte() : ByteArray {
        return DDeviceManager.getOsVersionByteD()
    }

    /**
     * OS produce 버전 int값 정보를 반환한다.
     * @return OS produce 버전 int값 정보
     */
    fun getOsIntVer() : Int {
        return DDeviceManager.getOsIntVerD()
    }

    /**
     * 단말의 맥어드레스를 반환한다..
     * @return 단말 맥아드레스
     */
    fun getMacAddress() : String {
        return DDeviceManager.getMACAddressD()
    }

    /**
     * 단말의 IP어드레스를 반환한다.
     * @return 단말 IP어드레스
     */
    fun getIPAddress() : String {
        return DDeviceManager.getIPAddressD()
    }

    /**
     * 세션키를 초기화한다.
     * @return 세션키
     */
    fun initSessionKey() : ByteArray? {
        return DCertificationManager.initSessionKeyD()
    }

    /**
     * WING 전화번호를 반환한다.
     * @return WING 전화번호
     */
    fun getWingTelephoneNumber() : String {
        return DDeviceManager.getWingTelephoneNumberD()
    }

    /**
     * 모든 타겟의 데이터를 설정한다.
     * @param _jsonData (String) 업데이트 데이터
     * @param _nativeObj (View) Native 객체 배열
     */
    fun setAllCompData(_jsonData: String, _nativeObj: Array<Any>, interval: Int) {
        // Applies one method to several components at once. params[0][1] holds one value per
        // component, params[1][1] names the method, and values[i] goes to _nativeObj[i] for i
        // below interval. Example: {"params":[["a",["red","blue"]],["s","setColor"]]} with
        // interval 2 colours the first object red and the second blue.
        try {
            val jsonObj : JSONObject = JSONObject(_jsonData)
            // params must be present. A missing or non-array entry leaves targetData null, and the
            // !! below then throws NullPointerException, which the JSONException handler does not
            // catch.
            val targetData = jsonObj.get("params") as? JSONArray
            val affectCompList = targetData?.get(0) as? JSONArray

            // 마지막 파라미터가 TYPE_A 이면 setAllCompData2 방식으로 적용한다.
            if(targetData != null) {
                (targetData?.get(targetData.length() - 1) as? JSONArray)?.let { endparam ->
                    if (endparam.get(endparam.length() - 1) == "TYPE_A") {
                        setAllCompData2(_jsonData, _nativeObj)
                        return
                    }
                }
            }
            val property    = affectCompList?.get(1) as? JSONArray
            var methodName = ""
            // With only one pair the method name stays "". DButton and DLabel then fall back to
            // setText, DBalanceGaugeGraph to setValue, and a DDiv is left unchanged.
            if (targetData?.length()!! > 1) {
                methodName = (targetData?.getJSONArray(1)?.get(1)) as String
            }

            // interval must not exceed the length of either the value array or the object array.
            for (i in 0 until interval) {
                val objData = property?.get(i).toString()
                // Matching is by simple class name, so only these five exact classes respond. A
                // DImage takes the value as its source whatever the method name is.
                when (_nativeObj[i].javaClass.simpleName) {
                    DButton::class.java.simpleName -> {
                        when (methodName) {
                            "setStyle" -> (_nativeObj[i] as DButton).setStyleD(objData)
                            "setText" -> (_nativeObj[i] as DButton).setTextD(objData)
                            "setColor" -> (_nativeObj[i] as DButton).setColorD(objData)
                            "setBackgroundColor" -> (_nativeObj[i] as DButton).setBackgroundColorD(objData)
                            "setPressedColor" -> (_nativeObj[i] as DButton).pressedColorD = objData
                            "setPressedTextColor" -> (_nativeObj[i] as DButton).pressedTextColorD = objData
                            else -> (_nativeObj[i] as DButton).setTextD(objData)
                        }
                    }
                    DDiv::class.java.simpleName -> {
                        when (methodName) {
                            "setStyle" -> (_nativeObj[i] as DDiv).setStyleD(objData)
                            "setVisible" -> (_nativeObj[i] as DDiv).setVisibleD(objData.toBoolean())
                            "setBorderColor" -> (_nativeObj[i] as DDiv).setBorderColorD(objData)
                            "setBorderWidth" -> (_nativeObj[i] as DDiv).setBorderWidthD(objData)
                            "setBackgroundColor" -> (_nativeObj[i] as DDiv).setBackgroundColorD(objData)
                        }
                    }
                    DLabel::class.java.simpleName -> {
                        when (methodName) {
                            "setStyle" -> (_nativeObj[i] as DLabel).setStyleD(objData)
                            "setText" -> (_nativeObj[i] as DLabel).setTextD(objData)
                            "setColor" -> (_nativeObj[i] as DLabel).setColorD(objData)
                            "setVisible" -> (_nativeObj[i] as DLabel).setVisibleD(objData.toBoolean())
                            else -> (_nativeObj[i] as DLabel).setTextD(objData)
                        }
                    }
                    DImage::class.java.simpleName -> {
                        (_nativeObj[i] as DImage).srcD = objData
                    }
                    DBalanceGaugeGraph::class.java.simpleName -> {
                        when (methodName) {
                            "setValue" -> (_nativeObj[i] as DBalanceGaugeGraph).setValueD(objData.toFloat())
                            "setBarColors" -> (_nativeObj[i] as DBalanceGaugeGraph).setBarColorsD(objData)
                            else -> (_nativeObj[i] as DBalanceGaugeGraph).setValueD(objData.toFloat())
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            DLog.d(this, e.toString())
        }
    }

    /**
     * 특정 뷰를 재생성한다.
     * @param component (View) 뷰 부모
     * @param childcomponent (View) 뷰
     * @param recursive (boolean) 비동기 유무
     */
    fun reloadView(component: Any, childcomponent: Any, recursive: Boolean) {
        // Acts only when recursive is false and the parent is a DScrollView. In that case the
        // child is removed through the scroll view's delete hook. Every other combination does
        // nothing.
        if (!recursive) {
            when (component) {
                is DScrollView -> component.onDeleteComponent(childcomponent as DCommonCompProtocol)
                else -> {}
            }
        }
    }

    /**
     * 모든 타겟의 데이터를 설정한다.
     * @param _jsonData (String) 업데이트 데이터
     * @param _nativeObj (View) Native 객체 배열
     */
    fun setAllCompData2(_jsonData: String, _nativeObj: Array<Any>) {
        // Applies grouped updates. params is a list of groups, each group is a list of entries
        // [attrArr, methodArr], attrArr[1] holds the values and methodArr[1] holds the method
        // name. The values of an entry go to consecutive objects starting at innIdx. A
        // JSONException from parsing propagates to the caller.
        val jsonObj : JSONObject = JSONObject(_jsonData)
        val outterArray = jsonObj.get("params") as? JSONArray

        var outIdx = 0
        var innIdx = 0
        if(outterArray != null){
            for (out in 0 until outterArray!!.length()){
                val innerArray = outterArray!![out] as? JSONArray

                if(innerArray != null){
                    // Every entry in a group starts at the same innIdx. For example, two entries
                    // with three values each both update objects innIdx to innIdx+2, one method
                    // each.
                    for(inner in 0 until innerArray!!.length()){
                        val dataArr = innerArray!![inner] as? JSONArray
                        if(dataArr != null){
                            val attrArr = dataArr!![0] as? JSONArray

                            if(attrArr != null && attrArr.length() > 1){
                                val valueArr = attrArr[1] as? JSONArray

                                if(valueArr != null) {
                                    if(dataArr!!.length() > 1){
                                        val methodArr = dataArr!![1] as? JSONArray
                                        if (methodArr != null && methodArr!!.length() > 1) {
                                            val methodName : Any? = methodArr!![1]
                                            if(methodName != null){
                                                var i = 0
                                                while (i < valueArr!!.length() ) {
                                                    try {
                                                        // A non-string value or name (ClassCastException),
                                                        // or too few objects
                                                        // (ArrayIndexOutOfBoundsException), shows the popup
                                                        // for that value only, and the loop carries on with
                                                        // the next value. Other exceptions, such as a
                                                        // NumberFormatException from a gauge value, end the
                                                        // method.
                                                        applyData(_nativeObj[innIdx + i], methodName as String, valueArr!![i] as String)
                                                    } catch (e: ClassCastException) {
                                                        val msg = e.toString()
                                                        DLog.e(this, msg)
                                                        showVerifySystemPopup("setAllCompData2 error : ClassCastException")
                                                    }
                                                    catch (e: ArrayIndexOutOfBoundsException) {
                                                        val msg = e.toString()
                                                        DLog.e(this, msg)
                                                        showVerifySystemPopup("setAllCompData2 error : ArrayIndexOutOfBoundsException")
                                                    } finally {
                                                        i++
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Records the length of the last value array seen. The
                                    // variable is never reset, so a later group containing no
                                    // valid entries still moves innIdx on by this stale length.
                                    outIdx = valueArr.length()
                                }
                            }
                        }
                    }
                    // 내부 배열을 모두 처리한 뒤 마지막 값 배열의 길이만큼 객체 인덱스를 이동한다.
                    innIdx += outIdx
                }
            }
        }

        // The main frame is redrawn once, after every group has been applied.
        App.mainActivity.mainFrame.invalidate()
    }

    /**
     * 데이터 서비스로 부터 수신된 Core Noti 데이터를 처리한다.
     * @param what 노티 Message의 what
     * @param arg1 노티 Message의 arg1
     * @param obj 노티 Message의 obj
     */
    fun handleCoreNoti(what : Int, arg1 : Int, obj : ByteArray?) {

        // The same delivery as notifyDataEvent, except that obj carries the raw ByteArray instead
        // of a String. The receiver gets it on the main thread.
        val noti = coreNotiHandler.obtainMessage().apply {
            this.what = what
            this.arg1 = arg1
            this.obj  = obj
        }
        coreNotiHandler.sendMessage(noti)
    }

    /**
     * 대기화면을 제거한다.
     */
    fun hideIndicator() {
        DPopupManager.hideIndicatorD()
    }

    /**
     * 테마 Path를 리셋한다.
     */
    fun resetThemePath() {
        DResourceManager.resetThemePath()
    }

    /**
     * 어플리케이션을 재시작한다.
     */
    fun restartApp() {
        DDeviceManager.restartAppD()
    }
    /**
     * 네트워크 API를 호출한다.
     * @param apiId API Id
     * @param _dataSet Json Data
     * @param _input Input/Output Data
     */
    fun sendNetworkAPI(apiId : Int, _dataSet : String, _input : String) {
        DWebApiManager.sendNetworkAPI(apiId, _dataSet, _input)
    }


    /**
     * Builds a full-screen popup over the top screen. With type "webView" a DWebPopup is prepared
     * and a script is run in its folder. Any other type, null included, shows a DVerifySystemPopup
     * at once. There must be a top screen, because getTop() is checked with !!.
     */
    fun showVerifySystemPopup(msg : String, type : String? = null, nativeObj: Any? = null) {
        val screenManager = DScreenManager
        val popup = if (type == "webView") {
            DWebPopup()
        } else {
            DVerifySystemPopup()
        }
        // The resolution is applied before initialize, and the popup is then stretched to the
        // device's full pixel size.
        popup.applyScreenResolution(screenManager.getD(false))
        popup.initialize()
        val top = (screenManager.getTop())!!
        popup.setLeftTopWidthHeight(top.getScreenView(), 0, 0, DDeviceManager.deviceWidthPixels, DDeviceManager.deviceHeightPixels)
        // Only the system popup is shown here; the web popup is only configured further.
        if (type == "webView") {
            (popup as DWebPopup)
        } else {
            (popup as DVerifySystemPopup).show(top.getScreenView())

        }
        if(type == "webView") {
            // Switches the folder group to the verification folder before it looks for the web
            // view inside it.
            val comp = popup.findComponent(DWebPopup.FOLDER_GROUP_ID)
            (comp as DSingleFolderGroup).moveToFolder(DWebPopup.FOLDER_ID_VERIFY_SYSTEM_WEB)

            val id = DWebPopup.FOLDER_ID_VERIFY_SYSTEM_WEB
            val folderId = if (id.isEmpty()) "" else id
            val paramJson : JsonArray = JsonParser().parse("[[\"${msg}\", \"TYPE_B_Change\", \"TYPE_B_CONTENT_TEXT\", \"resResult\", \"$folderId\"]]").getAsJsonArray()
            val obj = paramJson[0].asJsonArray

            // The fields are recovered by stripping the JSON brackets and quotes and splitting on
            // commas, which gives five fields in the order msg, "TYPE_B_Change",
            // "TYPE_B_CONTENT_TEXT", "resResult", folder id.
            var params = obj.toString()
                .replace("[\"", "")
                .replace("\"]", "")
                .replace("\", \"", ",")
                .split(",")

            val comp2 = (popup as DWebPopup).findComponent(DWebPopup.FOLDER_GROUP_ID)
            if(params.size >= 5) {
                val intervalType = params[1]
                when (intervalType == "TYPE_B_Change") {
                    true -> {
                        val compId = params[0]
                        val attribute = params[2]
                        val attribute2 = params[3]
                        val folderComponent = (comp2 as DSingleFolderGroup).findFolderComponent(params[4])

                        if(folderComponent != null) {

                         /* call javaScript */
                            if(folderComponent is FolderWebViewComponent) {
                                val webView = folderComponent.getWebView()
                                // For msg "x" the script is
                                // document.getElementById('x').TYPE_B_CONTENT_TEXT='resResult'. It
                                // runs only when the folder found is a FolderWebViewComponent.
                                val html = "document.getElementById('${compId}').${attribute}='${attribute2}'"
                                webView.getWebViewClient().callJavaScript(html, arrayOf())
                            }
                        }

                    }
                    else -> {
                    }
                }
            }
        }
    }

    fun setCompAttributes(_nativeObject: Any, _jsonData: String, _jsonDataId: Int, viewIdForLinker: Int) {
        // Creates a component from JSON. An empty text returns at once. Otherwise the order is
        // always initComponent, then setAttributes with the "attributes" object, then
        // drawComponentD. Bad JSON or a missing "attributes" key is swallowed, so the component is
        // left without initialisation. A non-protocol object throws at the cast before the try.
        if( _jsonData.isEmpty() ) {
            return
        }
        val attrD = (_nativeObject as DCommonCompProtocol).attributesD
        try {
            val jsonObject = JSONObject(_jsonData)
            val attributesJson = jsonObject.getJSONObject(KEY_ATTRIBUTES)
            if ( App.releaseOnly )
            {
                val tick_start = System.nanoTime()
                // A new view id starts a new timing run: the timer and count are reset, and the
                // previous history is sorted in descending order, logged and cleared.
                if ( speed_test_view_id != _jsonDataId )
                {
                    speed_test_view_id = _jsonDataId
                    speed_test_tick_begin = SystemClock.uptimeMillis()
                    speed_test_object_sum = 0
                    /// SORT
                    speed_test_log_history.sortDescending()
                    for( s in 0 until speed_test_log_history.size )
                    {
                        DLog.e( this@DNativeInterface, "Speed Check Time Sort ${speed_test_log_history[s]}")
                    }
                    speed_test_log_history.clear()
                }

                _nativeObject.initComponent( _jsonDataId, viewIdForLinker )
                attrD.setAttributes( attributesJson )
                _nativeObject.drawComponentD()

                // This component's own creation time is in nanoseconds. The total is in
                // milliseconds since the run began, multiplied by 1,000,000 to get nanoseconds.
                // Example: 3 ms gives "0.003000".
                var tick = System.nanoTime() - tick_start
                val tick_sec =  String.format( "%.6f" , tick / 1000000000.0f )
                tick = (SystemClock.uptimeMillis() - speed_test_tick_begin) * 1000000L
                val total_tick_sec = String.format( "%.6f" , tick / 1000000000.0f )

                // The count is post-incremented, so the first component of a run logs 0. The line
                // includes the full attribute JSON.
                DLog.i( this@DNativeInterface, "Speed Check - Create Comp  , tick: [${tick_sec}], sum : [${total_tick_sec}], objectCount: [${String.format("%3d", speed_test_object_sum++)}], View ID: [${String.format("%3d", _jsonDataId )}], obj: [${String.format("%-15s", _nativeObject.javaClass.name.replace("com.obvatro.heromts.component.", ""))}]," + "attr: [$attributesJson]")

                var tick_log = System.nanoTime() - tick_start
                // History lines begin with the padded class name, so the descending sort groups
                // them by class name rather than by time.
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

    /**
     * The id is assigned first and then registered, so a later object2comp lookup with that id
     * returns this component.
     */
    fun setCompIdAttributes(_nativeObject: Any, _nativeId: Int) {
        (_nativeObject as DCommonCompProtocol).setCompId(_nativeId)
        DCommonCompManager.register(_nativeId, _nativeObject)
    }

    fun setCompText(_nativeObject: Any, _strData: String) {
        // Only text components accept text. Any other object is ignored.
        if (_nativeObject is DCommonTextProtocol) {
            (_nativeObject ).setTextD(_strData)
        }
    }

    fun setCrntPopupViewId(_viewId: Int) {
        val crntPopupViewIds = App.mainActivity.crntPopupViewIds
        // Keeps each popup view id once, so repeated calls leave the list unchanged.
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
        // Hands the bytes to the encryption utility for text components only. Any other object is
        // ignored.
        if (_nativeObject is DCommonTextProtocol) {
            EncryptionUtil.setIdData(_nativeObject as DCommonTextProtocol, _strData)
        }
    }

    /**
     * Records a pending rotation with its time and switches the frame size ahead of the actual
     * rotation. Landscape uses the wide size as width and the narrow size as height and turns on
     * full screen; portrait does the reverse and turns full screen off. getStatusBarHeight reads
     * the frame height and status bar height set here.
     */
    fun setPreRotate(_isLandscape: Boolean, _isInitRotate: Boolean): Boolean {
        val globalState = App
        globalState.mainActivity.isLandPreOrientation = _isLandscape
        globalState.mainActivity.isNewCreatePreOrientation = _isInitRotate
        globalState.mainActivity.preRotateRequestTime = System.currentTimeMillis()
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
        // Sent only while the activity's requested orientation is FULL_USER, the flag is still
        // false and the core has a current view. The flag is latched first, so the event goes out
        // once.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER && !isSendOnOrientationError && App.DCore.getCrntViewId() != -1) {
            isSendOnOrientationError = true
            val eventJson = JSONObject()
            eventJson.put("event_name", "onOrientationError")
            Util.sendCoreEvent(0, -1, 1003, eventJson.toString())
        }
        // Reports the orientation the activity has requested, not the _isLandscape argument. Only
        // LANDSCAPE or REVERSE_LANDSCAPE give true, so SENSOR_LANDSCAPE gives false.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }

    fun setPreloadViewId(_viewId: Int) {
        val preloadViewIds = App.mainActivity.preloadViewIds
        // Keeps each preload view id once, like setCrntPopupViewId.
        if (!preloadViewIds.contains(_viewId)) {
            preloadViewIds.add(_viewId)
        }
    }

    fun setProcessLog(log: String) {
        DDeviceManager.setProcessLogD(log)
    }

    fun setRotate(_isLandscape: Boolean) {
        // Sets the app-wide orientation first, then asks the device manager to rotate, and last
        // sends the sensor orientation so that the current state is reported after the change.
        if (_isLandscape) {
            App.orientation = OrientationBySetRotate.LANDSCAPE
            DDeviceManager.setRotateD("landscape")
        } else {
            App.orientation = OrientationBySetRotate.PORTRAIT
            DDeviceManager.setRotateD("portrait")
        }
        DSensorManager.sendCrntSensorOrientation()
    }

    fun showIndicator(_content: String) {
        DPopupManager.showIndicatorD(_content)
    }

    fun showToastPopup(_content: String, _viewId: Int) {
        DPopupManager.showToastPopupD(_content, _viewId)
    }

    /// 자산 내 Zip 압축 풀기
    /// _orgFileName, _desDirName: split tag is ","
    @Throws(InterruptedException::class)
    fun unZipAssetsFile(_orgFileName: String, _desDirName: String, _prefixMsg: String) {
        // Splits both lists on commas and pairs them by index, so there must be at least as many
        // destinations as archives. Archives run one after another, because each thread is joined
        // before the next starts. An archive missing from the assets root is skipped without any
        // message.
        val orgFileList = _orgFileName.split(",").toTypedArray()
        val desFileList = _desDirName.split(",").toTypedArray()
        val procCnt = orgFileList.size

        val defaultProgMsg =
            DGlobalDataUtil.getGlobalDataString("DEFAULT_TEXT")
        val copyProgMsg = DGlobalDataUtil.getGlobalDataString("COPY_TEXT")

        // The shared counters are reset once per batch, so the percentage grows across all the
        // archives in the list instead of restarting at 0 for each one.
        totalFileSize = 0
        totalByteRead = 0

        for (proc in 0 until procCnt) {
            var result: Unit? = null
            try {
                // Only the assets root is listed, so an archive name that includes a folder path
                // is never found.
                val fileNames = App.mainActivity.resources.assets.list("")
                if (fileNames != null) {
                    if (fileNames.contains(orgFileList[proc])) {
                        // Only the archive with this exact name reports progress with the
                        // COPY_TEXT message; every other archive uses DEFAULT_TEXT. Example of the
                        // text posted: message + _prefixMsg + "(40%)".
                        val calc = orgFileList[proc] == "99_symbol.zip"
                        val thread = unZipAssetsFileThread(
                            orgFileList[proc],
                            desFileList[proc]
                        ) { progress ->
                            val progMsg = if (calc) copyProgMsg else defaultProgMsg
                            // An empty message turns progress events off for that archive.
                            if (progMsg.isNotEmpty()) {
                                App.mainActivity.postEvent(1, 0, "$progMsg$_prefixMsg($progress%)")
                            }
                        }
                        thread.start()
                        thread.join()
                    }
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

        // A final "(100%)" event is always posted, and it carries "" when the default message is
        // empty.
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
        // The returned thread extracts one asset archive into _desDirName. Entry names are
        // appended directly, so the directory should end with a separator, for example "/data/x/"
        // + "img/a.png". Progress goes to the callback as a whole percentage before each entry is
        // written.
        return Thread {
            var orgZipIS: InputStream? = null
            try {
                orgZipIS = App.instance.assets.open(_orgFileName)
                val InputZipStream = ZipInputStream(orgZipIS)

                // The asset stream's available() is taken as the archive size and added to the
                // shared total under lock.
                val totalFileSizeAssigned = orgZipIS.available()

                try {
                    lock.lock()
                    totalFileSize += totalFileSizeAssigned
                } finally {
                    lock.unlock()
                }

                val tempDir = File(_desDirName)
                if (!tempDir.isDirectory) {
                    // mkdir creates only the last path level. Deeper folders for each entry are
                    // made below.
                    tempDir.mkdir()
                }

                var sumRead = 0

                while (true) {
                    val entry = InputZipStream.nextEntry ?: break
                    // Compressed bytes consumed so far. Example: total 2000 and available 1500
                    // give 500; if the previous mark was 200, then 300 is added. With
                    // totalByteRead at 300 and totalFileSize at 2000, the callback receives 15.
                    val currentFileRead = totalFileSizeAssigned - orgZipIS.available()

                    val progStatus: Double
                    try {
                        lock.lock()
                        totalByteRead += currentFileRead - sumRead
                        // When totalFileSize is 0 the division gives NaN, and toInt turns that
                        // into 0.
                        progStatus = totalByteRead / totalFileSize.toDouble() * 100
                    } finally {
                        lock.unlock()
                    }

                    postProgressInfoEvent(progStatus.toInt())

                    val unzipFileName = _desDirName + entry.name
                    if (!entry.isDirectory) {
                        // Entries named .DS_Store are skipped before sumRead is updated, so their
                        // bytes are counted with the next entry.
                        if (entry.name.contains(".DS_Store")) continue

                        val file = File(unzipFileName)
                        if (file.exists()) {
                            file.delete()
                            DLog.e(this, "Assets file delete : $unzipFileName")
                        }

                        // Missing parent folders are created. If creation fails, the thread stops
                        // and shows the verify popup.
                        if (!file.parentFile.exists() && !file.parentFile.mkdirs()) {
                            throw Exception("Can not create dir " + file.parentFile)
                        }

                        val fileOutputStream = FileOutputStream(unzipFileName)
                        // The output stream is closed even when the copy fails, so no file handle
                        // stays open.
                        try {
                        var byteCount: Int
                        val buffer = ByteArray(8192)
                        while (true) {
                            byteCount = InputZipStream.read(buffer)
                            if (byteCount == -1) break
                            fileOutputStream.write(buffer, 0, byteCount)
                        }
                        fileOutputStream.flush()
                        } finally {
                            fileOutputStream.close()
                        }
                        // Moves the zip stream to the end of the current entry before the next
                        // nextEntry.
                        InputZipStream.closeEntry()
                    } else {
                        DLog.e("ContentValues", unzipFileName)
                        val file = File(unzipFileName)
                        // Directory entries only create their folder, with no files written.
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
}
