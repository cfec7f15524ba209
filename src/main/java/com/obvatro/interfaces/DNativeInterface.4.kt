package com.obvatro.interfaces

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.obvatro.App
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.component.DBalanceGaugeGraph
import com.obvatro.component.DButton
import com.obvatro.component.DDiv
import com.obvatro.component.DImage
import com.obvatro.component.DLabel
import com.obvatro.component.DScrollView
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.graph.DGraphDiv
import com.obvatro.manager.DBridgeManager
import com.obvatro.manager.DCertificationManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DEzCertificationManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DResourceManager
import com.obvatro.manager.DWebApiManager
import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DNativeInterface {

    val KEY_PARAMS     = "params"
    val KEY_ATTRIBUTES = "attributes"
    val KEY_STYLE      = "style"

    val PARAM_TYPE_INT    = 't'
    val PARAM_TYPE_FLOAT  = 'd'
    val PARAM_TYPE_BOOL   = 'b'
    val PARAM_TYPE_STRING = 's'
    val PARAM_TYPE_ARRAY  = 'a'
    var isSendOnOrientationError = false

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
        if ( _nativeObject is DCommonTextProtocol ) {
            return EncryptionUtil.getCipherTargetText(_nativeObject)
        }

        // Objects that do not carry text give an empty array, never null.
        return ByteArray(0)
    }

    fun getEncodeData(sData: ByteArray, sEncode : String) : String {
        try {
            // Decodes the bytes as UTF-8, then encodes and decodes again in sEncode. Characters
            // that sEncode cannot represent come back as that charset's replacement. An unknown or
            // illegal charset name returns "".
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
        // The sources are checked in a fixed order: the Ez certificate login first, then the cloud
        // certificate, then the local certificate. A null result or any exception returns an empty
        // array, so callers cannot tell a failure apart from an empty signature.
        try {
            var bytesSign : ByteArray?
            if ( DEzCertificationManager.getEzcertLoginUse() ){
                bytesSign = DEzCertificationManager.getEzCertSign(sAbsDn, isFileReload)
                if( null == bytesSign ){
                    bytesSign = "".toByteArray(Charsets.UTF_8)
                }
            }else {
                if ( DBridgeManager.getCloudCertLoginUse() ) {
                    bytesSign = DBridgeManager.koscomCloudSignCache(sAbsDn, isFileReload)

                    if( null == bytesSign ) {
                        bytesSign = "".toByteArray(Charsets.UTF_8)
                    }
                } else {
                    bytesSign = DCertificationManager.getCertSign(sAbsDn, isFileReload)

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
    fun initSessionKey() : ByteArray {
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
        try {
            val jsonObj : JSONObject = JSONObject(_jsonData)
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
            // property is params[0][1] and holds one value per target object. When it is missing,
            // every objData becomes the string "null".
            val property    = affectCompList?.get(1) as? JSONArray
            var methodName = ""
            // params must be a JSON array. With a single entry methodName stays "", so each type
            // uses its default setter below and DDiv does nothing.
            if (targetData?.length()!! > 1) {
                methodName = (targetData?.getJSONArray(1)?.get(1)) as String
            }

            // interval may not exceed the size of _nativeObj or of property. A JSONException from
            // property.get stops the remaining objects, while objects already set keep their new
            // values.
            for (i in 0 until interval) {
                val objData = property?.get(i).toString()
                // Dispatch is by exact simple class name, so a subclass of these components
                // matches no branch and is skipped.
                when (_nativeObj[i].javaClass.simpleName) {
                    DButton::class.java.simpleName -> {
                        when (methodName) {
                            "setStyle" -> (_nativeObj[i] as DButton).setStyleD(objData)
                            "setText" -> (_nativeObj[i] as DButton).setTextD(objData)
                            "setColor" -> (_nativeObj[i] as DButton).setColorD(objData)
                            "setBackgroundColor" -> (_nativeObj[i] as DButton).setBackgroundColorD(objData)
                            "setPressedColor" -> (_nativeObj[i] as DButton).setPressedColorD(objData)
                            "setPressedTextColor" -> (_nativeObj[i] as DButton).setPressedTextColorD(objData)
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
                        (_nativeObj[i] as DImage).setSrcD(objData)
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
        // Only a non-recursive reload of a child of a DScrollView removes it. Every other parent
        // is left unchanged.
        if (!recursive) {
            when (component) {
                is DScrollView -> component.onDeleteComponent(childcomponent)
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
        val jsonObj : JSONObject = JSONObject(_jsonData)
        val outterArray = jsonObj.get("params") as? JSONArray

        var outIdx = 0
        var innIdx = 0
        if(outterArray != null){
            // Expected shape: params[out][inner] = [[x, [v0, v1, ...]], [y, methodName]]. Each
            // value vi is applied to _nativeObj[innIdx + i].
            for (out in 0 until outterArray!!.length()){
                val innerArray = outterArray!![out] as? JSONArray

                if(innerArray != null){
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
                                                        // Every value is tried on its own. A cast or index
                                                        // failure shows a popup and the loop moves on to the
                                                        // next value, but other exceptions such as
                                                        // NumberFormatException escape the method.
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
                                                        // The increment sits in finally so a failing value
                                                        // cannot make the loop repeat the same index
                                                        // forever.
                                                        i++
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only the length of the last value array in the group is
                                    // kept. A group with no valid value array still moves innIdx
                                    // by the length left over from the previous group.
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

        // The frame is redrawn once after all updates, not after each value.
        App.globalState.screenManager.mainFrame.invalidate()
    }

    // CORE NOTI 처리를 위한 Handler
    class CoreNotiHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            App.globalState.dataManager.notifyDataEvent(msg)
        }
    }

    // CORE NOTI 처리를 위한 Handler 선언
    val coreNotiHandler = CoreNotiHandler()

    /**
     * 데이터 서비스로 부터 수신된 Core Noti 데이터를 처리한다.
     * @param what 노티 Message의 what
     * @param arg1 노티 Message의 arg1
     * @param obj 노티 Message의 obj
     */
    fun handleCoreNoti(what : Int, arg1 : Int, obj : ByteArray?) {

        // obtainMessage takes a message from the shared pool. obj holds a reference to the same
        // array, so the caller should not change it after this call.
        val noti = coreNotiHandler.obtainMessage().apply {
            this.what = what
            this.arg1 = arg1
            this.obj  = obj
        }
        // Delivery is asynchronous, and handleCoreNoti returns before the data event is handled.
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

    var speed_direct_method_tick_begin : Long = 0
    var speed_test_method_tick_begin : Long = 0
    var speed_test_view_id = 0
    var speed_test_tick_begin : Long = 0
    var speed_test_object_sum : Long = 0
    var speed_test_log_history : List<String> = listOf()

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


    fun showVerifySystemPopup(msg : String, type : String? = null, nativeObj: Any? = null) {
        val dataManager = App.globalState.dataManager
        val screenManager = App.globalState.screenManager
        // Only the type "webView" selects the web popup. Null or any other value builds the system
        // popup and shows it at once.
        val popup = if (type == "webView") {
            DWebPopup()
        } else {
            DVerifySystemPopup()
        }
        popup.applyScreenResolution(App.globalState.screenManager.getD(false))
        popup.initialize()
        // A top screen must exist here, otherwise the !! throws NullPointerException.
        val top = (screenManager.getTop())!!
        popup.setLeftTopWidthHeight(top.getScreenView(), 0, 0, dataManager.screenWidth, dataManager.screenHeight)
        if (type == "webView") {
            (popup as DWebPopup)
        } else {
            (popup as DVerifySystemPopup).show(top.getScreenView())

        }
        if(type == "webView") {
            val comp = popup.findComponent(DWebPopup.FOLDER_GROUP_ID)
            (comp as DSingleFolderGroup).moveToFolder(DWebPopup.FOLDER_ID_VERIFY_SYSTEM_WEB)

            val id = DWebPopup.FOLDER_ID_VERIFY_SYSTEM_WEB
            val folderId = if (id.isEmpty()) "" else id
            // msg is placed inside the JSON text without escaping, so it must contain no double
            // quote or backslash. A comma in msg also splits into extra fields below.
            val paramJson : JsonArray = JsonParser().parse("[[\"${msg}\", \"TYPE_B_Change\", \"TYPE_B_CONTENT_TEXT\", \"resResult\", \"$folderId\"]]").getAsJsonArray()
            val obj = paramJson[0].asJsonArray

            var params = obj.toString()
                .replace("[\"", "")
                .replace("\"]", "")
                .replace("\", \"", ",")
                .split(",")

            val comp2 = (popup as DWebPopup).findComponent(DWebPopup.FOLDER_GROUP_ID)
            // Five fields are read: element id, change type, property name, property value and
            // folder id.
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
                                // Builds one assignment statement: element compId gets the
                                // property attribute set to attribute2.
                                val html = "document.getElementById('${compId}').${attribute}='${attribute2}'"
                                webView.getWebViewClient().callJavaScript(html, objectArrayOf())
                            }
                        }

                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * createView때 생성된 nativeObj 리스트로 데이터를 적용시킨다.
     * @param nativeObj (View) Native 객체 배열
     * @param methodName (String) 메소드명
     * @param value (String) 업데이트 데이터
     */
    private fun applyData(nativeObj: Any, methodName: String, value: String) {
        // Same name-based dispatch as setAllCompData. A DScrollView target, or a method name a
        // type does not handle, changes nothing.
        when ((nativeObj.javaClass.simpleName)) {
            DDiv::class.java.simpleName -> {
                when (methodName) {
                    "setStyle" -> (nativeObj as DDiv).setStyleD(value)
                    "setVisible" -> (nativeObj as DDiv).setVisibleD(value.toBoolean())
                    "setBorderColor" -> (nativeObj as DDiv).setBorderColorD(value)
                    "setBorderWidth" -> (nativeObj as DDiv).setBorderWidthD(value)
                    "setBackgroundColor" -> (nativeObj as DDiv).setBackgroundColorD(value)
                }
            }
            DButton::class.java.simpleName -> {
                when (methodName) {
                    "setStyle" -> (nativeObj as DButton).setStyleD(value)
                    "setText" -> (nativeObj as DButton).setTextD(value)
                    "setColor" -> (nativeObj as DButton).setColorD(value)
                    "setBackgroundColor" -> (nativeObj as DButton).setBackgroundColorD(value)
                    "setPressedColor" -> (nativeObj as DButton).setPressedColorD(value)
                    "setPressedTextColor" -> (nativeObj as DButton).setPressedTextColorD(value)
                    else -> (nativeObj as DButton).setTextD(value)
                }
            }
            DLabel::class.java.simpleName -> {
                when (methodName) {
                    "setStyle" -> (nativeObj as DLabel).setStyleD(value)
                    "setText" -> (nativeObj as DLabel).setTextD(value)
                    "setColor" -> (nativeObj as DLabel).setColorD(value)
                    "setVisible" -> (nativeObj as DLabel).setVisibleD(value.toBoolean())
                    else -> (nativeObj as DLabel).setTextD(value)
                }
            }
            DImage::class.java.simpleName -> {
                // Unlike setAllCompData, an image only changes for "setSrc"; other method names
                // are ignored.
                when (methodName) {
                    "setSrc" -> (nativeObj as DImage).setSrcD(value)
                }
            }
            DScrollView::class.java.simpleName -> {
            }
            DBalanceGaugeGraph::class.java.simpleName -> {
                when (methodName) {
                    "setValue" -> (nativeObj as DGraphDiv).setValueD(value.toFloat())
                    "setBarColors" -> (nativeObj as DBalanceGaugeGraph).setBarColorsD(value)
                    else -> (nativeObj as DGraphDiv).setValueD(value.toFloat())
                }
            }
        }
    }
}
