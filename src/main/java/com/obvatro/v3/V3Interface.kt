/*
 * Drives an external V3 security package through one V3MobilePlusCtl and acts as all four of its
 * listener types. Library callbacks become JSON events, each with an event_name, that are passed
 * to Util.sendCoreEvent. startV3CheckRealTime launches startV3MobilePlus on the app coroutine
 * scope, which stores the license key, re-registers the result and malware listeners and sends
 * control command 1. stopV3MobilePlus sends command 2 and unregisters all four listeners. The
 * companion holds the shared state: the cached instance, the status char, gotoV3, and a one-shot
 * callback that OnV3MobilePlusStatus consumes.
 */
package com.obvatro.v3

import android.content.Context
import android.content.pm.PackageManager

import com.telsarix.v3mobileplus.interfaces.DetectedMalwareInfo
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusMalwareDetectListener
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusRootCheckResultListener
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusThreatAppListener
import com.google.gson.Gson
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.manager.DLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import unnamed.Logger

class V3Interface(val mCtx: Context) : V3MobilePlusResultListener,
    V3MobilePlusMalwareDetectListener, V3MobilePlusRootCheckResultListener,
    V3MobilePlusThreatAppListener {


    /**
     * Obtained once in init; every library call in this class goes through this object.
     */
    private val mV3MPlusCtl: V3MobilePlusCtl


    /**
     * Stays null until startV3MobilePlus runs, so isRunV3MobilePlus and stopV3MobilePlus pass null
     * before any start.
     */
    private var mLicenseKey: String? = null


    init {
        mV3MPlusCtl = V3MobilePlusCtl.getInstance(mCtx)
    }


    companion object {
        const val V3_NOT_INSTALL = '9' //nu package 설치 안되어 있음.
        /**
         * Shared mutable status: startV3CheckRealTime sets '1' and stopV3CheckRealTime sets '2'
         * when doChangeVStatus is true, and getV3CheckStatus sets '9' when the package is missing.
         */
        var V3_REALTIME_CHECK_STATUS = '2' //default N : check f/ install : 2,(check : 1 )
        const val V3_REALTIME_CHECK_AUTO = '1'
        const val V3_REALTIME_NCHECK_AUTO = '2'

        private const val V3_PACKAGE_NAME = "com.telsarix.v3mobileplus"

        private var instance: V3Interface? = null
        /**
         * Once an instance is cached, later calls return it and ignore their Context argument;
         * creation and caching happen inside a lock on the class object.
         */
        fun getInstance(aCtx: Context): V3Interface {
            return instance ?: synchronized(V3Interface::class.java) {
                V3Interface(aCtx).also { instance = it }
            }
        }

        /**
         * 보통 v3 설치하면 자동으로 실행됨. 그 때의 상태 값을 받기 위함.
         */
        var gotoV3: Boolean = false

        /**
         * 실시간 검사 상태 callback
         */
        var callbackOnV3MobilePlusStatus: (() -> Unit)? = null
    }

    /**
     * 실시간 검사 동작 상태 체크
     */
    fun getV3CheckStatus(context: Context): Char {
        // The '9' is written into the shared status, so it stays after the package is installed
        // until a start or stop call with doChangeVStatus true replaces it.
        if (!isInstalledV3MobilePlus(context)) V3_REALTIME_CHECK_STATUS = V3_NOT_INSTALL
        return V3_REALTIME_CHECK_STATUS
    }


    // root 폰인지 체크
    fun isRootingPhone() = false

    fun needUpdateV3(context: Context) = !isInstalledV3MobilePlus(context)

    /**
     * v3 설치
     */
    fun installV3(context: Context) {
        // Returns early whenever the installer call yields a non-null value; the failure is logged
        // only on null.
        if (getInstance(context)?.mV3MPlusCtl?.startProductMarketInstaller() != null) return
        DLog.e(this, "installV3 failed")
    }

    fun isRunningV3(context: Context): Boolean? {
        return getInstance(context)?.isRunV3MobilePlus()
    }

	/**
	 * 루팅 체크
	 */
	private fun checkRootCheckerPermission(type: Int) {
		val infoRet = mV3MPlusCtl.checkRootCheckerPermission()
		// On 109 the permission request is made instead, and the root check is not started on this
		// path.
		if (infoRet == 109) {
			requestRootCheckerPermission()
			return
		}
		startRootCheck(type)
	}

	/**
	 * v3 설치 여부
	 */
    fun isInstalledV3MobilePlus(context: Context): Boolean {
        val packageManager = context.packageManager

        return try {
            // Only NameNotFoundException maps to false; any other exception from getPackageInfo
            // propagates to the caller.
            packageManager.getPackageInfo(V3_PACKAGE_NAME, 16384)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * v3 설치, 루팅 정보 포함
     */
    fun requestDeviceInfo() = CoroutineScope(Dispatchers.Default).launch {
        // Built on the Default dispatcher and sent on Main; when deviceInfo is null, data becomes
        // the string {"ret":"-1"}, embedded as an escaped JSON string, not a nested object.
        val json = JSONObject()
        json.put("event_name", "onV3DeviceInfoResult")
        json.put("data", orNullErrorResult(getDeviceInfo()))
        withContext(Dispatchers.Main) {
            Util.sendCoreEvent(0, -1, 1003, "$json"
            )
        }
    }

    private fun getDeviceInfo(): String? =
        mV3MPlusCtl.deviceInfo.apply { DLog.i(this@V3Interface, "v3 device info : $this") }

    // null 이면 {"ret":"-1"} 에러 결과로 대체
    private fun orNullErrorResult(result: String?): String {
        if (result != null) return result
        val json = JSONObject()
        json.put("ret", "-1")
        return json.toString()
    }

    private fun requestRootCheckerPermission() = mV3MPlusCtl.requestRootCheckerPermission()

    private fun startRootCheck(type: Int): Int {
        Logger.logDebug("V3Interface", "startRootCheck : $type")
        // A non-zero code is logged but still returned, so callers can act on it.
        val infoRet = mV3MPlusCtl.startRootcheck(type)
        if (infoRet != 0) DLog.e(this, "startRootCheck error : $infoRet")
        return infoRet
    }

    fun startRootcheckScan(type: Int) {
        // Nothing happens, and nothing is logged, when the library reports it is not running; this
        // path calls startRootCheck directly, without checkRootCheckerPermission.
        isRunV3MobilePlus().let {
            if (it) {
                mV3MPlusCtl.registerRootCheckResultListener(this)
                val infoRet = startRootCheck(type)
            }
        }
    }

    fun startThreatAppScan(type: Int) {
        // The listener is registered before the scan starts so the result reaches
        // OnThreatAppScanCompleted; a non-zero start code is only logged.
        mV3MPlusCtl.registerThreatAppListener(this)
        val infoRet = mV3MPlusCtl.startThreatAppScan(type)
        if (infoRet != 0) DLog.e(this, "startThreatAppScan() error : $infoRet")
    }

    /**
     * v3 실행 유무
     *
     * @return boolean
     */
    fun isRunV3MobilePlus() = mV3MPlusCtl.isV3MobileRunning(mLicenseKey)

	// region [V3] 실시간 검사 종료, 재시작 처리.
	private suspend fun startV3MobilePlus(aLicenseKey: String?) = withContext(Dispatchers.IO) {
        // The key is stored first so that later isRunV3MobilePlus and stopV3MobilePlus calls use
        // it.
        mLicenseKey = aLicenseKey
        // Each start unregisters before registering, so the listener set is the same whether or
        // not an earlier start ran.
        mV3MPlusCtl.unRegisterResultListener(this@V3Interface)
        mV3MPlusCtl.unRegisterMalwareDetectListener(this@V3Interface)

        // register
        mV3MPlusCtl.registerResultListener(this@V3Interface) // onScanResult
        mV3MPlusCtl.registerMalwareDetectListener(this@V3Interface)

        // start
        mV3MPlusCtl.RmCtlV3MobilePlus(1, mLicenseKey).let {
            // Result 101 opens the market installer instead; the block's value is either the
            // installer result or the command code.
            if (101 == it) {
                mV3MPlusCtl.startProductMarketInstaller()
            } else {
                it
            }
        }
    }

    private var startJob: Job? = null
    suspend fun stopV3MobilePlus(): Int {
        var ret = -1
        withContext(Dispatchers.IO) {
            // Command 2 is sent before unregistering; the threat-app and root-check listeners,
            // added by the scan methods, are removed here too.
            ret = mV3MPlusCtl.RmCtlV3MobilePlus(2, mLicenseKey)
            mV3MPlusCtl.unRegisterResultListener(this@V3Interface)
            mV3MPlusCtl.unRegisterMalwareDetectListener(this@V3Interface)
            mV3MPlusCtl.unRegisterThreatAppListener(this@V3Interface)
            mV3MPlusCtl.unRegisterRootCheckResultListener(this@V3Interface)
        }
        return ret
    }

	/**
	 * 실시간 검사 중지
	 */
    fun stopV3CheckRealTime(context: Context?, doChangeVStatus: Boolean) {
        // The status change and callback clearing happen even when context is null; only the stop
        // command is skipped.
        if (doChangeVStatus) V3_REALTIME_CHECK_STATUS = V3_REALTIME_NCHECK_AUTO
        callbackOnV3MobilePlusStatus = null
        if (context == null) return
        //run ctl
        App.instance.coroutineScope!!.launch {
            // Runs on the app-wide scope; the !! throws if that scope is null.
            val ctl = getInstance(context)?.stopV3MobilePlus()
        }
    }


    /**
     * 실시간 검사 시작
     */
    fun startV3CheckRealTime(context: Context, doChangeVStatus: Boolean, complete: (() -> Unit)? = null) {
        if (doChangeVStatus) V3_REALTIME_CHECK_STATUS = V3_REALTIME_CHECK_AUTO
        gotoV3 = true
        callbackOnV3MobilePlusStatus = complete
        // A call that arrives while a start is still active has already replaced the status and
        // the completion callback, so the newer callback is the one fired.
        if (startJob != null && startJob?.isActive == true) {
            DLog.i(this, "already running call...wait")
            return
        }
        startJob = App.instance.coroutineScope!!.launch {
            startV3MobilePlus("XXXX-XXXX-XXXX-XXXX-XXXX")
        }
    }
	// endregion

	/**
	 * MalwareDetectListener
	 *
	 * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusMalwareDetectListener.OnMalwareDetected
	 */
	override fun OnMalwareDetected(malwareList: MutableList<DetectedMalwareInfo>?) {
        // A null or empty list becomes null, which Gson serializes as the string "null" in data.
        val list = if (malwareList == null || (malwareList.isEmpty())) null else malwareList
        // runCatching only covers posting the runnable; an exception inside it happens later on
        // the UI thread and is not caught here.
        runCatching {
            App.mainActivity.runOnUiThread {
                val json = JSONObject()
                json.put("event_name", "onV3ScanMalwareResult")
                json.put("data", Gson().toJson(list))
                Util.sendCoreEvent(0, -1, 1003, "$json"
                )
            }
        }.onFailure {
            DLog.e(this, it.stackTraceToString())
        }
    }

	/**
	 * ResultListener
     * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener.onScanResult */
	override fun onScanResult(integrity: Int, result: Int, info: String, realtime: Int) {
        val resultDsp = "integrity = %d, result = %d, info = %s, realtime = %d".format(integrity, result, info, realtime)
        Logger.logDebug("V3Interface", "onScanResult() onScanResult : $resultDsp")

        // An empty info string produces no event.
        if (info.isEmpty()) return
        val packageManager: PackageManager = mCtx.packageManager
        val packageName = StringBuilder()
        runCatching {
            val json = JSONObject(info)
            val description = json.getString("description")
            Logger.logDebug("V3Interface", "onScanResult() description = $description")
            if (description.isNotEmpty()) {
                packageName.append(description)
                // Example: description "com.a" becomes "com.a;", while "com.a;com.b" is sent
                // unchanged.
                if (!description.contains(";")) packageName.append(";") // 가공
            } else {
                Logger.logDebug("V3Interface", "onScanResult() infoStr isEmpty")
                // Because runCatching is inline, this return leaves onScanResult itself, so no
                // event is sent.
                return
            }
            App.mainActivity.runOnUiThread {
                val json = JSONObject()
                json.put("event_name", "onV3ScanResult")
                json.put("data", packageName.toString())
                Util.sendCoreEvent(0, -1, 1003, "$json"
                )
            }
        }.onFailure { error: Throwable ->
            DLog.e(this, "error onScanResult: ${error.message}")
        }
    }

	/**
	 * V3MobilePlusThreatAppListener
	 * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusThreatAppListener.OnThreatAppScanCompleted
	 */
	override fun OnThreatAppScanCompleted(result: String?) {
        App.mainActivity.runOnUiThread {
            val json = JSONObject()
            json.put("event_name", "onV3ScanThreatResult")
            // With a null result, org.json's put removes the key, so the event carries no data
            // field.
            json.put("data", result)
            Util.sendCoreEvent(0, -1, 1003, "$json"
            )
        }
    }

    override fun OnV3MobilePlusStatus(state: Int, param: String?) {
        DLog.i(this, "OnV3MobilePlusStatus state: $state  --  param: $param")
        // Only state 1 is handled: the event is posted to the UI thread, but the callback runs on
        // the calling thread, and clearing it makes it fire once per start.
        if (state == 1) {
            if (callbackOnV3MobilePlusStatus != null) {
                App.mainActivity.runOnUiThread {
                    val json = JSONObject()
                    json.put("event_name", "onV3Start")
                    Util.sendCoreEvent(0, -1, 1003, "$json"
                    )
                }
                callbackOnV3MobilePlusStatus?.invoke()
            }
            callbackOnV3MobilePlusStatus = null
        }
    }

    /**
     * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener.OnPatchState
     *
     */
    override fun OnPatchState(state: Boolean) {

    }

    /**
     * @see com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener.OnV3MobilePlusStarted
     */
    override fun OnV3MobilePlusStarted() {

    }
}
