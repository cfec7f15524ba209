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

class DNativeInterface {
    var isSendOnOrientationError = false
    var totalByteRead = 0
    var totalFileSize = 0

    val KEY_PARAMS = "params"
    val KEY_ATTRIBUTES = "attributes"
    val KEY_STYLE = "style"

    val PARAM_TYPE_INT = 'i'
    val PARAM_TYPE_FLOAT = 'f'
    val PARAM_TYPE_BOOL = 'b'
    val PARAM_TYPE_STRING = 's'
    val PARAM_TYPE_ARRAY = 'a'

    // Unzip 락
    val lock: Lock = ReentrantLock()

    val coreNotiHandler = CoreNotiHandler()

    // 속도 테스트 관련 변수
    var speed_direct_method_tick_begin = -1L
    var speed_test_method_tick_begin = -1L
    var speed_test_view_id = -1
    var speed_test_tick_begin = -1L
    var speed_test_object_sum = -1L
    var speed_test_log_history : MutableList<String> = ArrayList()

    /**
     * Bound to the main looper, so every message is handled on the UI thread.
     */
    class CoreNotiHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            App.globalState.STLda().notifyDataEvent(msg)
        }
    }

    companion object {
        /**
         * Holds the most recently constructed instance.
         */
        lateinit var instance : DNativeInterface
    }

    init {
        instance = this
    }

    // 함수 인자를 타입별로 검증하고 오류 시 팝업 표시
    private fun checkArgument(methodName: String, paramType: Char, value: Any?, paramObj: Any? = null) {
        when (paramType) {
            PARAM_TYPE_INT -> {
                if (value !is String) {
                    showVerifySystemPopup("함수 인자 Int 데이터 오류.", methodName)
                    return
                }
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
                if (value is String) {
                    checkArgumentString(methodName, value, "함수 인자 String 데이터 오류.", paramObj)
                    return
                }
                showVerifySystemPopup("함수 인자 String 데이터 오류.", methodName, paramObj)
            }
            PARAM_TYPE_ARRAY -> {
                // A non-JSONArray value for an array parameter returns without a popup.
                val array = value as? JSONArray ?: return
                // These methods take rows, so every element must itself be an array before the
                // per-item string checks run.
                if (methodName == "setGridDataList" || methodName == "setTableDataList"
                        || methodName == "setGridDataListDelay") {
                    for (i in 0 until array.length()) {
                        if (array.get(i) !is JSONArray) {
                            showVerifySystemPopup("함수 인자 Array 데이터 오류.", methodName, paramObj)
                            return
                        }
                    }
                }
                for (i in 0 until array.length()) {
                    val item = array.get(i)
                    if (item is String) {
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
        val errorMessage = message ?: "함수 인자 String 데이터 오류."
        // Null, the literal "undefined" and anything containing "theme." are rejected; the true
        // result tells the caller a popup was already shown so it can stop.
        if (value != null && value != "undefined" && !value.contains("theme.")) {
            return false
        }
        showVerifySystemPopup(errorMessage, methodName, paramObj)
        return true
    }

    // 컴포넌트 종류별로 메서드 이름에 맞는 값을 적용
    private fun applyData(comp: Any, methodName: String, value: String) {
        // Dispatch is by simple class name, so a subclass or renamed class matches no branch and
        // the value is ignored.
        when (comp.javaClass.simpleName) {
            "DButton" -> {
                when (methodName) {
                    "setPressedTextColor" -> (comp as DButton).setPressedTextColorD(value)
                    "setColor" -> (comp as DButton).setColorD(value)
                    "setStyle" -> (comp as DButton).setStyleD(value)
                    "setBackgroundColor" -> (comp as DButton).setBackgroundColorD(value)
                    "setPressedColor" -> (comp as DButton).setPressedColorD(value)
                    "setText" -> (comp as DButton).setTextD(value)
                    else -> (comp as DButton).setTextD(value)
                }
            }
            "DBalanceGaugeGraph" -> {
                if (methodName == "setValue") {
                    (comp as DBalanceGaugeGraph).setValueD(value.toFloat())
                    return
                }
                val graph = comp as DBalanceGaugeGraph
                if (methodName == "setBarColors") {
                    graph.setBarColorsD(value)
                    return
                }
                // Every method other than setBarColors is treated as setValue; a non-numeric value
                // throws NumberFormatException here.
                graph.setValueD(value.toFloat())
            }
            "DDiv" -> {
                when (methodName) {
                    "setBorderColor" -> (comp as DDiv).setBorderColorD(value)
                    "setBorderWidth" -> (comp as DDiv).setBorderWidthD(value)
                    "setVisible" -> (comp as DDiv).setVisibleD(value.toBoolean())
                    "setStyle" -> (comp as DDiv).setStyleD(value)
                    "setBackgroundColor" -> (comp as DDiv).setBackgroundColorD(value)
                }
            }
            "DImage" -> {
                if (methodName == "setSrc") {
                    (comp as DImage).setSrcD(value)
                }
            }
            "DLabel" -> {
                when (methodName) {
                    "setVisible" -> (comp as DLabel).setVisibleD(value.toBoolean())
                    "setColor" -> (comp as DLabel).setColorD(value)
                    "setStyle" -> (comp as DLabel).setStyleD(value)
                    "setBackgroundColor" -> (comp as DLabel).setBackgroundColorD(value)
                    "setText" -> (comp as DLabel).setTextD(value, false)
                    else -> (comp as DLabel).setTextD(value)
                }
            }
        }
    }

    fun addComponent(component: Any) {
        val dComo = component as DCommonCompProtocol

        // Components added here are forced to absolute positioning; isAvailableComp reports false
        // for any component that is not absolute.
        dComo.attrs().setAbsolute(true)
        dComo.attrs().getStyle().setPositionD("absolute")

        App.globalState.STLde().addComponent(dComo)
    }

    fun addExtendComponent(component: Any) {
        val dComo = component as DCommonCompProtocol

        dComo.attrs().setAbsolute(true)
        dComo.attrs().getStyle().setPositionD("absolute")

        App.globalState.STLde().addExtendComponent(dComo)
    }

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

            // available() on the raw file stream gives the remaining compressed size, so progress
            // is measured in zip bytes, not extracted bytes.
            val sum = fis!!.available()

            // Only the two progress counters are updated under the lock; several extractions can
            // add into the same totals, and the file writing itself is not serialized.
            lock.withLock { totalFileSize += sum }

            var total = 0
            while (true) {
                val ze = zis.nextEntry ?: break

                // The stream position has moved past this entry's local header, so readSoFar
                // counts compressed bytes consumed so far, and only the delta since the previous
                // entry is added to the shared progress counter.
                val readSoFar = sum - fis!!.available()

                lock.withLock { totalByteRead += readSoFar - total }

                // Directory entries only advance the progress counters; the base directory is
                // created on demand for file entries.
                if (!ze.isDirectory) {
                    var count: Int
                    val data = ByteArray(8192)

                    // Trims the destination to its last "/" and keeps the slash, so
                    // "/data/pack/a.zip" becomes "/data/pack/". After the first entry the trim
                    // leaves the value unchanged.
                    desDirName = desDirName.substring(0, desDirName.lastIndexOf("/") + 1)

                    val f_dir = File(desDirName)
                    if (!f_dir.isDirectory) {
                        if (!f_dir.mkdirs()) {
                            throw IOException("Directory could not be created: $desDirName")
                        }
                    }

                    var f_nameTmp: String
                    // This one entry is written without its first character, so "_mst.lst" lands
                    // as "mst.lst".
                    if (ze.name == "_mst.lst") {
                        f_nameTmp = desDirName + ze.name.substring(1, ze.name.length)
                    } else {
                        f_nameTmp = desDirName + ze.name
                    }

                    val file = File(f_nameTmp)
                    val baseCanonical = f_dir.canonicalPath
                    // Appending the separator keeps "/a/b" from matching a sibling such as
                    // "/a/bc/x"; entries whose canonical path escapes the target directory abort
                    // the whole extraction.
                    val basePrefix = if (baseCanonical.endsWith(File.separator)) baseCanonical else baseCanonical + File.separator
                    if (!file.canonicalPath.startsWith(basePrefix)) {
                        throw IOException("Entry is outside of the target directory: ${ze.name}")
                    }
                    // Any earlier copy is removed first so the new entry always replaces it.
                    if (file.exists()) {
                        file.delete()
                    }

                    fos = FileOutputStream(f_nameTmp)
                    bis = BufferedInputStream(zis)
                    bos = BufferedOutputStream(fos, 8192)
                    while (true) {
                        // Reading stops at -1, which ZipInputStream returns at the end of the
                        // current entry, not the end of the archive.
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

                    zis!!.closeEntry()
                }
                total = readSoFar
            }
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
            // Runs on both paths, so the input file is closed even when an entry fails midway.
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
        DLog.error("DNativeInterface setLogData", _msgData)
    }

    fun notifyDataEvent(_msgID: Int, _msgData: Int, _msgParams: String?) {
        // Carries the call onto the main looper; the id goes in what, the data in arg1 and the
        // string in obj.
        val msg: Message = coreNotiHandler.obtainMessage()

        msg.what = _msgID
        msg.arg1 = _msgData
        msg.obj = _msgParams
        coreNotiHandler.sendMessage(msg)
    }

    fun notifyObjectMethod(_objectId: Int, _methodName: String?, _methodParams: String?) {
        // Posted to the main thread because it touches views; the lookup happens there, not on the
        // calling thread.
        coreNotiHandler.post {
            val dComo = DCommonCompManager.object2comp(_objectId)
            if (dComo == null) {
                // Id -1 is ignored without logging, since the component has not been transferred
                // yet.
                if (_objectId == -1) { // addComponent 후 Fragment 에서 transfer 안된 시점
                }
                else {
                    DLog.error("notifyObjectMethod 예외", "selectedCb:$_objectId, selectedCbData:$_methodName")
                    if (!isSendOnOrientationError) {
                        isSendOnOrientationError = true
                    }
                }
            }
            else {
                layoutViewWrapping(dComo)
                val paramsLength = _methodParams?.length ?: 0
                // Parameter strings of length 0 or 4 are treated as no parameters. A null method
                // name throws here.
                if (paramsLength == 0 || paramsLength == 4) {
                    dComo.callMethod(_methodName!!)
                }
                else {
                    dComo.callMethod(_methodName!!, _methodParams)
                }
            }
        }
    }

    fun consoleLog(inner_index: Int, target_view_id: Int, method_name: String?, params: String?, log_type: Int) {
        var tag = ""
        var message = ""
        val daysFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val currentDate = daysFormat.format(Date(System.currentTimeMillis()))
        val inner_index_str = Integer.toString(inner_index)
        val target_view_id_str = Integer.toString(target_view_id)
        val view_obj = App.globalState.STLde().getManager().m_compManager.comp(target_view_id.toLong())
        var obj_name = ""
        // Only buttons contribute a name; other views log an empty name.
        if (view_obj is com.obvatro.component.DButton) {
            obj_name = view_obj.text!!
        }
        when (log_type) {
            1, 3 -> message = "[" + inner_index_str + "][" + target_view_id_str + "][" + obj_name + "]" + method_name + " called " + currentDate
            2 -> message = inner_index_str + message
            4 -> message = message + inner_index_str + " [rendering] [" + target_view_id_str + "] [" + obj_name + "]"
            7 -> message = message + inner_index_str + " [reflow/repaint] [" + target_view_id_str + "] [" + obj_name + "]"
            9 -> {
                var log_param = "No Param"
                // A null params value throws here; an empty one is logged as "No Param".
                if (params!!.isNotEmpty()) {
                    log_param = params
                }
                message = message + inner_index_str + "[" + target_view_id_str + "][" + obj_name + "]" + method_name + "(" + log_param + ")"
            }
            8 -> message = message + inner_index_str + " [resize/reflow] [" + target_view_id_str + "] [" + obj_name + "]"
            5, 6 -> message = message + inner_index_str + " [reflow] [" + target_view_id_str + "] [button]"
            10 -> {
                val msg = "setDGridData____start"
                // The "____start" call only records the begin tick; the following call of the same
                // type logs the elapsed time and starts speed_test_tick_begin, which types 12 and
                // 15 measure against.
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
                var elapse = SystemClock.uptimeMillis() - speed_test_tick_begin

                message = message + "onElapse$inner_index $method_name $elapse $speed_test_view_id"
            }
            13 -> message = message + inner_index_str + speed_test_tick_begin.toString()
            14 -> {
                var object_sum = 0
                try {
                    object_sum = Integer.parseInt(params!!)
                } catch (ex: Exception) {
                    object_sum = 0
                }

                var speed_test_object_sum = object_sum
                message = message + speed_test_object_sum.toString()
            }
            15 -> {
                var elapse = SystemClock.uptimeMillis() - speed_test_tick_begin

                message = message + "onNotifyResponse " + speed_test_object_sum.toString() + " " + elapse.toString()
                // Only type 15 messages are kept in history; types 16 and 99 print them all.
                speed_test_log_history.add(message)
            }
            16 -> {
                for (history in speed_test_log_history) {
                    DLog.debug("history",history)
                }
            }
            99 -> {
                for (history in speed_test_log_history) {
                    DLog.debug("history",history)
                }
            }
        }
        DLog.debug("[$tag] [$log_type]", message)
    }

    fun isAvailableComp(_objectId: Int): Boolean {
        val dComo = DCommonCompManager.object2comp(_objectId)

        DLog.debug("isAvailableComp",_objectId.toString());

        // True only when the component exists, has an associated view and is absolutely
        // positioned.
        return !(dComo == null || dComo.getAssociateView() == null || !dComo.attrs().isAbsolute())
    }

    fun finishApp(_needPassword: Boolean) {
        App.globalState.STLde().finishApp(_needPassword)
    }

    fun convertNaturalLengthToDP(_criteria: Int, _length: String?): Double {
        val context = App.globalState.getContext()
        val length = creteriaWidthHeightDIP(_criteria, _length, context!!, DGlobalStateEvent.isPortraitMode)

        // Divides by screen density, e.g. 300 px at density 3.0 gives 100.0.
        return length / context.resources.displayMetrics.density
    }

    fun convertDPToNaturalLength(_criteria: Int, _dp: String?): Double {
        val context = App.globalState.getContext()
        // Converts dp to pixels first, e.g. 10 dp at density 2.0 gives 20.0 px.
        val pixels = _dp?.toDouble()?.times(context!!.resources.displayMetrics.density)
        val length = convertPixelsToDIP(context!!, pixels)

        return creteriaWidthHeightNatural(_criteria, length, context, DGlobalStateEvent.isPortraitMode)
    }

    fun deleteIntersceneDataFile() {
        DGlobalStateEvent.deleteIntersceneDataFile()
    }

    fun onDestroy() {
        App.globalState.STLda().onDestroy()
    }

    fun onFragmentNavigationResponse(_objectId: Int, _methodParams: String?) {

        Handler(Looper.getMainLooper()).post {
            // Throws if the object is gone by the time the post runs. Every fragment in the
            // downline list then receives "nativeCallback".
            layoutViewWrapping(DCommonCompManager.object2comp(_objectId)!!)



            val fragmentList: Iterable<*> = DCommonCompManager.downlineNestedFragmentList!!
            for (element in fragmentList) {
                val dComo = element as DCommonCompProtocol
                dComo.callMethod("nativeCallback")
            }
        }
    }

    private fun showVerifySystemPopup(_title: String, _clsName: String = "", _paramObj: Any? = null) {
    }

    fun getNotchSafeAreaInsets(): IntArray {
        // Order is left, top, right, bottom, each converted from pixels.
        val returnInsets = IntArray(4)
        val padding = App.globalState.STLNotch().notchData
        returnInsets[0] = convertPixelsToDIP(App.globalState.getContext(), padding!!.left.toDouble()).toInt()
        returnInsets[1] = convertPixelsToDIP(App.globalState.getContext(), padding!!.top.toDouble()).toInt()
        returnInsets[2] = convertPixelsToDIP(App.globalState.getContext(), padding!!.right.toDouble()).toInt()
        returnInsets[3] = convertPixelsToDIP(App.globalState.getContext(), padding!!.bottom.toDouble()).toInt()
        return returnInsets
    }

    fun setRequestedOrientation(_requestId: String?, _orientation: Int) {
        DBaseActivity.instance!!.requestOrientation(_orientation)
    }

    fun isNaturalPortrait(): Boolean {
        val dm = DisplayMetrics()

        DBaseActivity.instance!!.windowManager.defaultDisplay.getMetrics(dm)

        val naturalWidth = dm.widthPixels
        val naturalHeight = dm.heightPixels

        // A square display counts as portrait.
        return if (naturalWidth <= naturalHeight) {
            true
        } else false
    }

    fun clearRequestOrientation() {
        DBaseActivity.instance!!.requestOrientation()
    }

    fun getStatusBarHeight(): Int {
        // Scales the status bar into an 800-unit screen height; for example 72 px over a divisor
        // of 2400 gives 24.
        return (App.globalState.getScreenStatusBarHeight()!! / (DConstant.ORIGIN_HEIGHT * App.globalState.getScreenHeightRate())
                * 800.0).toInt()
    }

    fun failLdapNotifyCallback(_dlg: Boolean, _action: String?, _dlg_msg: String?, _dlg_title: String?, _btn_text: String?, _objectId: Int, _methodName: String?) {
        val context = App.globalState.getContext()
        if (_dlg) {
            val dialog = AlertDialog.Builder(context)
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
                oc = DialogInterface.OnClickListener { dialog, id -> App.globalState.finishApp() }
            } else {
                // If the target object no longer exists, no dialog is shown and nothing runs.
                if (DCommonCompManager.object2comp(_objectId) == null) return

                oc = DialogInterface.OnClickListener { _, _ ->
                    DTranslateUtil.evaluate(_methodName, _objectId)
                }
            }

            dialog?.setMessage(_dlg_msg)
                    ?.setTitle(title)?.setPositiveButton(button, oc)?.setCancelable(false)?.show()

        } else {
            // Without a dialog the action runs immediately, with the same existence check for
            // non-finish actions.
            if ("finish" == _action) {
                App.globalState.finishApp()
            } else {
                if (DCommonCompManager.object2comp(_objectId) == null) return

                DTranslateUtil.evaluate(_methodName, _objectId)
            }
        }
    }

    fun redirectExistingProcess(intersceneData: String?, connectionStatus: String?) {
        val activity = DBaseActivity.instance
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
        val speed_test_tick_end = SystemClock.uptimeMillis()
        var score_str = ""
        // A score is produced only after a begin tick was recorded; the tick is reset afterwards,
        // so each test needs a fresh start.
        if (speed_test_tick_end != -1L && speed_test_tick_begin != -1L) {
            var _score = speed_test_tick_end - speed_test_tick_begin

            score_str = _score.toString()
        }

        var message = "testcase : $testcase, obj_sum : $objectsum, $score_str"
        DOKSystem.state(message)

        speed_test_tick_begin = -1L
    }

}
