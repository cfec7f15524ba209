/*
 * Checks and requests Android runtime permissions for camera, microphone/speech and notifications,
 * translating between the common names PERMISSION_* and platform permission strings. Results go
 * back as JSON event strings through Util.sendCoreEvent with code 1003. Shared singleton state
 * links the calls: checkAllPermissionsAreGrantedD loads permissionList and sets
 * permissionCheckState, which requestAllPermissionsD and isPermissionStateOK then use.
 * set1stReqStatus stores a per-permission preference flag, keyed by common name, that
 * requestPermissionsD and checkPermissionD read to choose between prompting, opening settings, or
 * reporting unknown.
 */
package com.obvatro.manager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.common.utils.DGlobalDataUtil
import org.json.JSONObject

object DPermissionManager {
    const val PERMISSION_CAMERA = "PERMISSION_CAMERA"
    const val PERMISSION_MIC = "PERMISSION_MIC"
    const val PERMISSION_SPEECH = "PERMISSION_SPEECH"
    const val PERMISSION_ALARM = "PERMISSION_ALARM"

    const val AUTHORIZED = "authorized"
    const val DENIED = "denied"
    const val UNKNOWN = "unknown"

    /**
     * View target for the onResultRequestPermission event sent by checkPermissionD; -1 until set
     * elsewhere.
     */
    var viewId = -1

    // 플랫폼별 접근 권한 스트링 리스트
    var permissionList = arrayOf("")
    // 권한 스트링 리스트의 권한 허용 상태(PERMISSION_ACTIVITY_STATE_*)
    var permissionCheckState = PERMISSION_ACTIVITY_STATE_FIRST

    /**
     * Only OK, FIRST and DENIED are produced here; a DENIEDCHECK value set elsewhere is kept when
     * every entry is OK.
     */
    const val PERMISSION_ACTIVITY_STATE_OK = 0
    const val PERMISSION_ACTIVITY_STATE_FIRST = 1
    const val PERMISSION_ACTIVITY_STATE_ONLYPOPUP = 4
    const val PERMISSION_ACTIVITY_STATE_DENIEDCHECK = 3
    const val PERMISSION_ACTIVITY_STATE_APPSETTING = 6
    const val PERMISSION_ACTIVITY_STATE_SETTING_EXIT = 5
    const val PERMISSION_ACTIVITY_STATE_DENIED = 2

    /**
     * PERMISSION_SPEECH is left out, so checkPermissionD reports no status for it even though
     * checkCommonNamePermission handles it.
     */
    private fun isAndroidPermission(targetPermissionStr: String): Boolean {
        return when (targetPermissionStr) {
            PERMISSION_CAMERA, PERMISSION_MIC, PERMISSION_ALARM -> true
            else -> false
        }
    }

    /**
     * With onlyIfNotSet false, the flag is overwritten with alwaysBool; with true, it only latches
     * from false to true and is never cleared.
     */
    private fun setPref(onlyIfNotSet: Boolean, alwaysBool: Boolean, key: String) {
        if (onlyIfNotSet == false) {
            DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,  key, alwaysBool)
        } else {
            // preference 에 기록된 값이 false 인 경우에만 true 로 바꾼다
            val preb = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity, key)
            if (preb == false && alwaysBool)
                DGlobalDataUtil.setPreferenceBoolean(App.mainActivity,  key, true)
        }
    }

    /**
     * Maps a common name to AUTHORIZED or DENIED; speech and mic share RECORD_AUDIO, and
     * unrecognised names give UNKNOWN.
     */
    private fun checkCommonNamePermission(targetPermissionStr: String): String {
        return when (targetPermissionStr) {
            PERMISSION_CAMERA -> {
                val res = ContextCompat.checkSelfPermission(App.mainActivity, Manifest.permission.CAMERA)
                if (res == PackageManager.PERMISSION_GRANTED) AUTHORIZED else DENIED
            }
            PERMISSION_MIC,
            PERMISSION_SPEECH -> {
                val res = ContextCompat.checkSelfPermission(App.mainActivity, Manifest.permission.RECORD_AUDIO)
                if (res == PackageManager.PERMISSION_GRANTED) AUTHORIZED else DENIED
            }
            PERMISSION_ALARM -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the
                // app-level notification switch stands in as the answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val res = ContextCompat.checkSelfPermission(App.mainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    if (res == PackageManager.PERMISSION_GRANTED) AUTHORIZED else DENIED
                } else {
                    if (NotificationManagerCompat.from(App.mainActivity).areNotificationsEnabled()) AUTHORIZED else DENIED
                }
            }
            else -> UNKNOWN
        }
    }

    /**
     * From API 26 this opens this app's notification settings page; earlier versions only get the
     * general application list.
     */
    private fun goAlarmSetting() {
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, App.mainActivity.packageName)
        } else {
            Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS")
        }
        App.mainActivity.startActivity(intent)
    }

    /**
     * Opens this app's details page, where the user can grant permissions that can no longer be
     * requested by popup.
     */
    private fun goAppSetting() {
        val appDetailsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        appDetailsIntent.data = Uri.fromParts("package", App.mainActivity.packageName, null)
        App.mainActivity.startActivity(appDetailsIntent)
    }

    /**
     * Classifies each entry of permissionList, folds the results into permissionCheckState and
     * returns it; non-notification permissions that still need a request are added to
     * targetPermissions.
     */
    fun checkNecessaryPermissions(_activity: Activity): Int {
        val stArr = IntArray(permissionList.size)
        var i = 0;
        for (str in permissionList){
            if (ContextCompat.checkSelfPermission(_activity, str)
                != PackageManager.PERMISSION_GRANTED) {
                // True means the user denied once before without choosing not to be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, str)) {  //거절된 적이 있는지 체크.
                    // stArr stays at its default 0, which equals PERMISSION_ACTIVITY_STATE_OK, so
                    // a denied notification permission never blocks the overall state.
                    if (str == android.Manifest.permission.POST_NOTIFICATIONS) { // 거부한적 있는 특수 케이스는 패스한다.
                        // 거부한적 있는 특수 케이스는 stArr를 설정하지 않는다.
                    } else {
                        stArr[i] = PERMISSION_ACTIVITY_STATE_DENIED // 거부한 적이 있으면 DENIED 상태.
                        targetPermissions.add(str)
                    }
                } else {
                    // Notification permission never asked or permanently denied also counts as OK.
                    if(str == android.Manifest.permission.POST_NOTIFICATIONS) { // 특수 케이스는 통과 시킨다.
                        stArr[i] = PERMISSION_ACTIVITY_STATE_OK
                    } else {
                        stArr[i] = PERMISSION_ACTIVITY_STATE_FIRST // 요청한 적이 없으면 FIRST 상태.
                        targetPermissions.add(str)
                    }
                }
            } else {
                stArr[i] = PERMISSION_ACTIVITY_STATE_OK
            }
            i++
        }
        // FIRST 또는 DENIED 상태가 있으면 그 값을 전체 상태로 한다
        for (stateVal in stArr){
            if(stateVal == PERMISSION_ACTIVITY_STATE_OK){
                if(permissionCheckState != PERMISSION_ACTIVITY_STATE_DENIEDCHECK){
                    permissionCheckState = PERMISSION_ACTIVITY_STATE_OK
                }
            }
            else if(stateVal == PERMISSION_ACTIVITY_STATE_DENIED || stateVal == PERMISSION_ACTIVITY_STATE_FIRST ){
                permissionCheckState = stateVal
                break
            }
            else{
                permissionCheckState = stateVal
            }
        }
        return permissionCheckState
    }

    /**
     * API 33+ reads permission_list3, API 30–32 permission_list2 and older versions
     * permission_list. Returns true only when the aggregated state is OK, and updates
     * permissionList, permissionCheckState and targetPermissions as side effects.
     */
    fun checkAllPermissionsAreGrantedD(): Boolean {
        // 플랫폼 별 permission string을 받기
        permissionList = jsonArrayToStringArray(when {
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) -> {
                (DGlobalDataUtil.getGlobalDataJsonArray("permission_list3"))
            }
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) -> {
                (DGlobalDataUtil.getGlobalDataJsonArray("permission_list2"))
            }
            else -> {
                (DGlobalDataUtil.getGlobalDataJsonArray("permission_list"))
            }
        })

        // 권한 스트링 리스트의 권한 허용 상태 체크(PERMISSION_ACTIVITY_STATE_OK면 모든 권한 허용 상태)
        val checkVal = checkNecessaryPermissions(App.mainActivity)
        if (checkVal == PERMISSION_ACTIVITY_STATE_OK) {
            return true
        }
        return false
    }

    /**
     * Requests whatever permissionList last held, so checkAllPermissionsAreGrantedD must run
     * first; request code 400 is shared with gotoAlarmPermissionD.
     */
    fun requestAllPermissionsD() {
        // 모든 권한에 대해 권한 요청
        // onRequestPermissionsResult
        ActivityCompat.requestPermissions(App.mainActivity, permissionList, 400)
    }

    /**
     * Only camera, mic and speech are accepted; PERMISSION_ALARM and other names are logged and
     * ignored.
     */
    fun requestPermissionsD(permission: String) {
        val arrayStr: Array<String>
        val permissionStr: String
        val permissionBooleanObj = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity, permission)
        // A missing preference counts as false, i.e. no earlier popup was recorded.
        val permissionState = permissionBooleanObj ?: false

        when (permission) {
            PERMISSION_CAMERA -> permissionStr = android.Manifest.permission.CAMERA
            PERMISSION_MIC,
            PERMISSION_SPEECH -> permissionStr = android.Manifest.permission.RECORD_AUDIO
            else -> {
                DLog.e(this, "check permission string")
                return
            }
        }
        // 권한 요청 기록이 있으면 설정창으로 이동 여부 확인
        if (permissionState) {
            var checkVal = checkCommonNamePermission(permission)
            // 미승인 && 권한 요청 기록이 있다면 -> 설정창 이동
            if (checkVal == DENIED) {
                goAppSetting()
                return
            }
        }
        // 권한 요청
        arrayStr = Array(1) { (permissionStr) }
        ActivityCompat.requestPermissions(App.mainActivity, arrayStr, 8888)
    }

    /**
     * Reports the status of each common name as one event; with isCheck true it only starts a
     * system request and sends no event.
     */
    fun checkPermissionD(permissions : Array<String>, isCheck: Boolean) {
        // Empty input still answers with an event so the caller gets a reply, but its data object
        // holds no permission names.
        if (permissions.isEmpty()) {
            val resultJsonObj = JSONObject()
            val dataJsonObj = JSONObject().put("", "")
            resultJsonObj.put("event_name", "onResultRequestPermission")
            resultJsonObj.put("data", dataJsonObj.toString())
            Util.sendCoreEvent(viewId, -1, 1003, resultJsonObj.toString())
            return
        }

        val permissionObjMap = JSONObject()
        // Unmapped names, including PERMISSION_SPEECH, are dropped; request code 8000 separates
        // this from the other requests.
        if (isCheck) {
            val permListForReq = ArrayList<String>()
            for (targetPermissionStr in permissions) {
                when(targetPermissionStr) {
                    PERMISSION_CAMERA -> permListForReq.add(android.Manifest.permission.CAMERA) // 카메라 권한에 대한 권한없을 시 권한 요청
                    PERMISSION_MIC -> permListForReq.add(android.Manifest.permission.RECORD_AUDIO) // 마이크 권한에 대한 권한없을 시 권한 요청
                    PERMISSION_ALARM -> permListForReq.add(android.Manifest.permission.POST_NOTIFICATIONS) // 알람 권한에 대한 권한없을 시 권한 요청
                }

            }
            ActivityCompat.requestPermissions(App.mainActivity, permListForReq.toTypedArray(), 8000)
            return
        }
        // Per name: granted gives AUTHORIZED; not granted with no recorded popup gives UNKNOWN;
        // otherwise DENIED. E.g. camera not granted with flag true gives DENIED.
        for (targetPermissionStr in permissions) {
            if (targetPermissionStr == "" || isAndroidPermission(targetPermissionStr) == false)
                continue

            // 기존 권한 체크 방식(currentStatus) - 어플리 설치 후 최초 권한요청 -> 권한 허용(승인) || 거부-> 윈도우 창 관련
            var currentStatus = DENIED
            val preferenceBoolean = DGlobalDataUtil.getPreferenceBoolean(App.mainActivity, targetPermissionStr)
            val permissionState = preferenceBoolean ?: false

            if (targetPermissionStr != PERMISSION_ALARM || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // 알람이 아니거나 Android SDK 버전이 SDK 33(TIRAMISU) 이상인 경우.
                if (checkCommonNamePermission(targetPermissionStr) == AUTHORIZED) {
                    permissionObjMap.put(targetPermissionStr, AUTHORIZED)
                    continue
                }
                else if(permissionState == false){  // 권한에 대한 기본 윈도우 팝업이 없었다면
                    permissionObjMap.put(targetPermissionStr, UNKNOWN)
                    continue

                }
            } else {
                // 알람 권한이고 SDK 33(TIRAMISU) 미만인 경우
                currentStatus = if (NotificationManagerCompat.from(App.mainActivity).areNotificationsEnabled()) AUTHORIZED else DENIED
            }
            // For alarm below API 33, currentStatus holds the notification switch result; in the
            // other paths that reach here it stays DENIED.
            permissionObjMap.put(targetPermissionStr, currentStatus)

        }

        val resultJsonObj = JSONObject()
        resultJsonObj.put("event_name", "onResultRequestPermission")
        // data is the map serialised as a string, e.g.
        // {"PERMISSION_CAMERA":"authorized","PERMISSION_ALARM":"unknown"}.
        resultJsonObj.put("data", permissionObjMap.toString())
        Util.sendCoreEvent(viewId, -1, 1003, resultJsonObj.toString())
    }

    /**
     * Succeeds unless a non-notification permission was denied, matching how
     * checkNecessaryPermissions ignores notifications; grantResults is read by the same index as
     * permissions.
     */
    fun handlePermissionsReqResult(permissions: Array<String>, grantResults: IntArray) {
        var hasDeniedPermission = false

        // Only the last POST_NOTIFICATIONS position is kept; -1 means none, so every result is
        // checked.
        var notificationIndex = -1
        for (i in permissions.indices)
            if (permissions[i] == Manifest.permission.POST_NOTIFICATIONS) {
                notificationIndex = i
            }

        for (i in grantResults.indices) {
            if (i != notificationIndex) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasDeniedPermission = true
                }
            }
        }

        // Refreshes the stored phone number once the needed permissions are granted; empty
        // grantResults also lands here and reports success.
        if (hasDeniedPermission == false) {
            DDeviceManager.telephoneNumber = DDeviceManager.getTelephoneNumberD()

        }

        val resultJsonObj = JSONObject()
        resultJsonObj.put("event_name", "onPermissionResult")
        resultJsonObj.put("data", hasDeniedPermission == false)
        // Sent with view id -1, unlike checkPermissionD, which uses viewId.
        Util.sendCoreEvent(-1, -1, 1003, resultJsonObj.toString())
    }

    // 권한이 허용되어 있는지 확인한다
    fun checkPermission(permission: String): Boolean {
        // Takes a platform permission string, not a PERMISSION_* common name.
        val permissionCheck = ContextCompat.checkSelfPermission(App.mainActivity.applicationContext, permission)
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

    /**
     * On API 33+ the popup is shown again only when the rationale flag is true; never asked and
     * permanently denied both go to notification settings.
     */
    fun gotoAlarmPermissionD() {
        // 알람권한 팝업창에서 설정창으로 유도가 아닌 일단 다시 권한 설정창 팝업 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 거부한 적이 있으면 권한 팝업 다시 요청
            if (ActivityCompat.shouldShowRequestPermissionRationale(App.mainActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                ActivityCompat.requestPermissions(App.mainActivity, Array<String>(1) { Manifest.permission.POST_NOTIFICATIONS }, 400)
            } else {
                goAlarmSetting()
            }
        } else {
            goAlarmSetting()
        }
    }

    /**
     * Same test as PERMISSION_ALARM in checkCommonNamePermission, returned as a Boolean.
     */
    fun checkAlarmPermissionD(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val res = ContextCompat.checkSelfPermission(App.mainActivity, Manifest.permission.POST_NOTIFICATIONS)
            if (res == PackageManager.PERMISSION_GRANTED) return true else return false
        } else {
            if (NotificationManagerCompat.from(App.mainActivity).areNotificationsEnabled()) return true else return false
        }
    }

    // 권한 설정 - 앱 상세 설정으로 이동
    fun gotoAppDetailSettingD() {
        // Same target as goAppSetting, with the package URI built by string parsing.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + App.mainActivity.packageName)
        App.mainActivity.startActivity(intent)
    }

    /**
     * Opens the details page of any given package.
     */
    fun gotoAppDetailSettingD(packageName: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:" + packageName)
        App.mainActivity.startActivity(intent)
    }

    /**
     * Reads the last aggregated state without checking again.
     */
    fun isPermissionStateOK():Boolean{
        return permissionCheckState == PERMISSION_ACTIVITY_STATE_OK
    }

    /**
     * Filled by checkNecessaryPermissions with platform names found in FIRST or DENIED state.
     */
    var targetPermissions: ArrayList<String> = ArrayList<String>()
    /**
     * RECORD_AUDIO is recorded under PERMISSION_MIC; unmapped names are skipped by continue.
     */
    fun set1stReqStatus(permissions: Array<out String>, onlyIfNotSet: Boolean = false) {
        // 시스템 권한명을 공통 권한명으로 바꾸어 권한 팝업 표시 여부를 preference 에 기록한다
        for (targetStr in permissions) {
            val showMe = ActivityCompat.shouldShowRequestPermissionRationale(App.mainActivity, targetStr) // 안드로이드에서 권한 팝업을 표시하지 않음으로 한번 체크한 사용자에게 2차 권한 요청 시 설명이 필요한지 사전에 확인하여 권한 팝업창 노출할지 말지 처리한다.
            var commonName: String = ""
            when (targetStr) {
                android.Manifest.permission.CAMERA -> commonName = PERMISSION_CAMERA
                android.Manifest.permission.RECORD_AUDIO -> commonName = PERMISSION_MIC
                android.Manifest.permission.POST_NOTIFICATIONS -> commonName = PERMISSION_ALARM
                else -> continue
            }

            // The key is the common name, the same key requestPermissionsD and checkPermissionD
            // read back.
            setPref(onlyIfNotSet, showMe, commonName)
        }
    }
}
