package com.obvatro.interfaces

import android.os.Debug
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.common.jsonArrayToStringArrayOfArray
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.component.DButton
import com.obvatro.component.DChart
import com.obvatro.component.DGrid
import com.obvatro.component.DLabel
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.interfaces.DFunctionResult.Type
import com.obvatro.manager.DAppInfoManager
import com.obvatro.manager.DCertificationManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DResourceManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DNativeInterface {

    @JvmField
    val KEY_PARAMS: String
    @JvmField
    val PARAM_TYPE_INT: Char
    @JvmField
    val PARAM_TYPE_FLOAT: Char
    @JvmField
    val PARAM_TYPE_BOOL: Char
    @JvmField
    val PARAM_TYPE_STRING: Char
    @JvmField
    val PARAM_TYPE_ARRAY: Char

    @JvmField
    var speed_test_method_tick_begin: Long = 0

    fun callNativeMethod(_nativeObject: Any, _functionName: String, _jsonDataBytes: ByteArray): DFunctionResult? {
        if (_functionName.isEmpty()) {
            val result = DFunctionResult()
            result.resultString = "ERROR"
            return result
        }

        return callNativeMethod(_nativeObject, _functionName, _jsonDataBytes, null)
    }

    fun callNativeMethod(_nativeObject: Any, _functionName: String, _jsonDataBytes: ByteArray, param: Any?): DFunctionResult? {
        if (App.globalState.isDebugMode()) {
            // The start tick lives in an instance field, so overlapping calls on the same instance
            // overwrite each other's start time.
            speed_test_method_tick_begin = System.nanoTime()
        }
        var result = DFunctionResult()
        // If decoding fails the text becomes empty, JSONObject then throws, and the caller gets an
        // untyped default result.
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
            val json = JSONObject(data)
            val jsonArr = json.getJSONArray(KEY_PARAMS)

            // Direct 호출 우선 시도
            isDirectAccessMethod()[_nativeObject.javaClass.simpleName]?.get(_functionName)?.let { info ->
                return callDirectMethod(_nativeObject, _functionName, jsonArr, info, result, param)
            }

            // Each entry must be a two-element array of a type code and a value, for example ["i",
            // "5"]; anything shorter aborts the whole call.
            for (i in 0 until jsonArr.length()) {
                val arr = jsonArr.getJSONArray(i)
                if (arr.length() < 2) throw Exception()
                val typeStr = arr.getString(0)
                var value = arr[1] ?: throw Exception()

                if (typeStr.isEmpty()) throw Exception()
                // Only the first character of the type code is compared, so any code starting with
                // a known letter is accepted.
                when (typeStr[0]) {
                    PARAM_TYPE_INT -> {
                        paramTypes.add(Int::class.javaPrimitiveType!!)
                        // A non-numeric string throws NumberFormatException here, which the
                        // general catch turns into the default result.
                        if (value is String) value = value.toInt()
                    }

                    PARAM_TYPE_FLOAT -> {
                        paramTypes.add(Float::class.javaPrimitiveType!!)
                        // JSON numbers arrive as Int or Double and must become a primitive float
                        // to match the Float parameter type.
                        value = when {
                            value is String -> value.toFloat()
                            value is Double -> value.toFloat()
                            value is Int -> value.toFloat()
                            else -> value
                        }
                    }

                    PARAM_TYPE_BOOL -> {
                        paramTypes.add(Boolean::class.javaPrimitiveType!!)
                        if (value is String) value = value.toBoolean()
                    }

                    PARAM_TYPE_STRING -> {
                        paramTypes.add(String::class.java)
                        if (value !is String) value = value.toString()
                    }

                    PARAM_TYPE_ARRAY -> {
                        if (value is JSONArray) {
                            // Nesting is judged by the first element alone; an empty array is
                            // always treated as a flat String array.
                            if (value.length() > 0 && value[0] is JSONArray) {
                                paramTypes.add(Array<Array<String>>::class.java)
                                val arrayOfArray = jsonArrayToStringArrayOfArray(value)
                                if (arrayOfArray != null) params.add(arrayOfArray)
                                // The converted array is added here, so continue skips the shared
                                // params.add below.
                                continue
                            } else {
                                paramTypes.add(Array<String>::class.java)
                                value = jsonArrayToStringArray(value)
                            }
                        } else {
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

        // An extra argument is matched as a trailing Object parameter, so the target method must
        // declare Any last.
        if (param != null) {
            paramTypes.add(Any::class.java)
            params.add(param)
        }
        // Targets are resolved by appending "D", so calling "setText" invokes "setTextD".
        var fnName = "${_functionName}D"
        var res: Any? = fnName
        var method: Method? = null
        try {
            // getMethod finds only public methods whose parameter types match exactly, so an Int
            // parameter must be declared as primitive int.
            method = cls.getMethod(fnName, *paramTypes.toTypedArray())
            res = method.invoke(_nativeObject, *params.toTypedArray())
        } catch (error: NoSuchMethodException) {
            DLog.e(this, "NoSuchMethodException")
            if (res == null) {
                fnName = ""
                res = fnName
            }
            // After any reflection failure res is cleared, so the result keeps no type and is
            // returned empty.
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
        // invoke returns null for void methods, which also leaves the result untyped.
        res?.let {
            // These are JVM type names; "[Ljava.lang.String;" is String[] and
            // "[[Ljava.lang.String;" is String[][].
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
                    result.resultStringArrayArray = (res as Array<Array<String>>).toCollection(ArrayList())
                }

                else -> return null
            }
        }

        if (App.globalState.isDebugMode()) {
            val id = if (_nativeObject is DCommonCompProtocol) _nativeObject.idD else ""
            // Nanoseconds are divided by 1e9 to give seconds, so 2,500,000 ns logs as 0.002500.
            val time = (System.nanoTime() - speed_test_method_tick_begin) / 1000000000f
            DLog.i(
                this, "Reflection Speed Check - Function Call" + ", tick: ["
                        + String.format("%.6f", time) + "]" + ", Name: ["
                        + String.format("%-30s", _functionName) + "]" + ", ctrl: ["
                        + _nativeObject.javaClass.simpleName + "}]" + ", id: [" + id + "]"
                        + " jsonData : [" + data
            )
        }
        return result
    }

    fun callNativeMethodRealTime(_nativeObj: Any, _packetData: ByteArray) {
        if (_packetData.isNotEmpty()) {
            // Matching is on the exact simple class name, so subclasses are ignored, and empty
            // packets never change the view.
            when (_nativeObj.javaClass.simpleName) {
                "DLabel" -> (_nativeObj as DLabel).textD = String(_packetData)
                "DChart" -> (_nativeObj as DChart).nativeRealDataD = String(_packetData)
                "DButton" -> (_nativeObj as DButton).textD = String(_packetData)
            }
        }
    }

    fun callNativeMethodRealTime(
        _nativeObj: Any, _arrRealtimeData: Array<String>
    ) {
        // Unlike the byte overload, the grid update is posted to the UI thread rather than applied
        // on the caller's thread.
        App.globalState.mainActivity().runOnUiThread {
            (_nativeObj as DGrid).realtimeDataListD = _arrRealtimeData
        }
    }

    fun callNativeMethodWithClassName(viewId: Int, _className: String, _functionName: String, _jsonDataBytes: ByteArray): DFunctionResult? {
        return callNativeMethodWithClassName(viewId, _className, _functionName, _jsonDataBytes, null)
    }

    fun callNativeMethodWithClassName(viewId: Int, _className: String, _functionName: String, _jsonDataBytes: ByteArray, param: Any?): DFunctionResult? {
        var result: DFunctionResult? = DFunctionResult()

        if (_className.isEmpty() || _functionName.isEmpty()) {
            result?.resultString = "ERROR"
            return result
        }

        // Only classes in the manager package can be reached; INSTANCE is the static field of a
        // Kotlin object, which is why it is read with a null receiver.
        val cls = "com.obvatro.manager.$_className"
        try {
            val clazz = Class.forName(cls)
            val f = runCatching {
                val f = clazz.getDeclaredField("INSTANCE")
                f.isAccessible = true
                f.get(null)
            }.onFailure { DLog.e(this, it.toString()) }.getOrElse { return result }

            // A missing viewId field is only logged, and the call still goes ahead.
            runCatching {
                val field = clazz.getDeclaredField("viewId")
                field.isAccessible = true
                field.setInt(f, viewId)
            }.onFailure { DLog.e(this, it.toString()) }

            result = callNativeMethod(f!!, _functionName, _jsonDataBytes, param)
        } catch (error: ClassNotFoundException) {
            DLog.e(this, error.toString())
        }

        return result
    }

    fun certDecryptPacket(packet: ByteArray): ByteArray = DCertificationManager.decryptCertPacketD(packet)

    fun certEncryptPacket(packet: ByteArray): ByteArray = DCertificationManager.encryptCertPacketD(packet)

    fun checkFreeMemory(): Boolean {
        val memoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memoryInfo)

        // total-pss is reported in kilobytes, so dividing by 1024 gives megabytes; "819200" gives
        // 800, which returns true.
        val summaryTotalPss = memoryInfo.getMemoryStat("summary.total-pss")

        var totalMem: Int
        try {
            totalMem = summaryTotalPss.toInt() / 1024
            DLog.d(this, "totalMem $totalMem")
        } catch (e: NumberFormatException) {
            DLog.e(this, "NumberFormat Exception $e")
            return false
        }
        // This returns true when the app's total PSS exceeds 750 MB.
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
        if (_dstFileName.isEmpty()) {
            DLog.e(this, "$_dstFileName not exists!")
            return false
        }

        val file = "$_dstDirName/$_dstFileName"

        val destFile = File(file)
        // A failed delete is only logged; FileOutputStream truncates the file anyway.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                DLog.e(this, "Failed to delete existing file: $_dstFileName")
            }
        }

        var inputStream: InputStream? = null
        var outputFS: FileOutputStream? = null
        try {
            val assetManager = App.globalState.appContext().assets
            // The asset is looked up under the same name as the destination file.
            inputStream = assetManager.open(_dstFileName)
            outputFS = FileOutputStream(destFile)

            val buffer = ByteArray(1024)
            var read: Int
            // read returns -1 at end of stream; each pass writes only the bytes actually read.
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
        App.globalState.mainActivity().crntPopupViewIds.let {
            if (it.contains(viewId)) it.remove(viewId)
        }
    }

    fun endCheckDefaultFiles(_msg: String) {
        App.globalState.mainActivity().postEvent(1, 0, _msg)
    }

    fun finalSessionKey(packet: ByteArray): Int = DCertificationManager.finalSessionKeyD(packet)

    fun getAppVerFull(): String? = DAppInfoManager.appVerFullD()

    fun getAppVersion(): String? = DAppInfoManager.appVerD()


}
