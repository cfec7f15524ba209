/*
 * Routes links between this app and other installed apps, and hands incoming link data to the core
 * event layer. Incoming intents become a JSON payload passed to Util.sendCoreEvent. appLink reads
 * a widget extra, an encrypted AppLinkData extra or the intent's data URI and copies its query
 * parameters, while checkLinkValues splits a semicolon-separated data string into fixed login and
 * order fields. Outgoing methods check whether a package is installed, then either start its
 * launcher activity with extras or open a store or web URI through App.mainActivity. The object's
 * mutable fields are process-wide state shared by every caller.
 */
package com.obvatro.manager

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.net.toUri
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.remotebiotp.BIOTPConstants
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object DAppLinkManager {

    /**
     * View id passed as the first argument of the onAppLink event in checkLinkValues; it stays -1
     * until a caller assigns it, and appLink always sends -1 instead.
     */
    var viewId: Int = -1
    /**
     * Extra name for the encrypted link payload, and also the text placed before the '?' of the
     * string that gotoAppLinkD encrypts.
     */
    const val KEY_APP_LINK_DATA: String = "AppLinkData"
    const val KEY_MENU_ID: String = "MENU"          // 선택한 외부연동 메뉴
    const val KEY_JONGMOK_CODE: String = "CODE"     // 선택한 외부연동 메뉴에 조회할 종목코드
    const val KEY_USER_ID: String = "USID"          // 홈트레이드 사용자 아이디
    const val KEY_USER_PASS: String = "PSWD"        // 홈트레이드 사용자 비밀번호
    const val KEY_CERT_PASS: String = "CPWD"        // 공동인증서 비밀번호
    const val KEY_CERT_DN: String = "CTDN"          // 공동인증서 DN
    const val KEY_LOGIN_TYPE: String = "LGTP"       // 홈트레이드 자동로그인 타입
    const val KEY_CERT_IDX: String = "CTID"         // 공동인증서 인덱스
    const val KEY_SELL_BUY_GUBN: String = "GUBN"    // 주문 매도/매수 구분
    const val KEY_DVICE_ID: String = "DVID"    // 기기 아이디
    /**
     * Replaced together by setAppLinkTagD, which stores the callers' arrays by reference, so later
     * changes to those arrays show here.
     */
    var urlPrefix: Array<String> = arrayOf()
    var urlSuffix: Array<String> = arrayOf()
    var urlContains: Array<String> = arrayOf()

    fun setAppLinkTagD(_aPrefix: Array<String>, _aSuffix: Array<String>, _aContains: Array<String>) {
        urlPrefix = _aPrefix
        urlSuffix = _aSuffix
        urlContains = _aContains
    }

    /**
     * Builds an onPageLink event from the first source present: a widget intent carrying
     * extra_map_id, an intent with an encrypted AppLinkData extra, or an intent with a data URI.
     * An intent with none of these sends nothing.
     */
    fun appLink(_intent: Intent?) {
        _intent?.let { intent ->

            var sLinkUrl: String?
            var hasWidget = false

            // Every query parameter is later added as a key of this object, so a parameter named
            // event_name or scheme replaces the value set here.
            val jsonData = JSONObject()
            jsonData.put("event_name", "onPageLink")
            if (intent.hasExtra("extra_map_id")) {
                jsonData.put("scheme", "widget")
                hasWidget = true
                // The widget link is read as plain text; unlike the AppLinkData branch, it is not
                // decrypted.
                sLinkUrl = intent.getStringExtra("extra_link_data")
            } else if (intent.hasExtra(KEY_APP_LINK_DATA)) {
                jsonData.put("scheme", "AppLinkData")

                // A decryption that throws is logged and replaced by an empty link, which parses
                // with no query parameters, so the event then carries only event_name and scheme.
                sLinkUrl = runCatching {
                    DEncryptionManager.decodingStrDecrypt(intent.getStringExtra(KEY_APP_LINK_DATA))
                }.onFailure {
                    DLog.e(this, it.stackTraceToString())
                }.getOrDefault("")

            } else if (intent.dataString == null) {
                return
            } else {
                // Links opened by URI report that URI's own scheme, or an empty string if it has
                // none.
                jsonData.put("scheme", intent.data?.scheme ?: "")
                sLinkUrl = intent.dataString
            }
            // Any exception while parsing or sending is logged with the link text, and no event is
            // sent; for example, an opaque URI such as mailto:a@b throws from queryParameterNames.
            runCatching {
                val uri = Uri.parse(sLinkUrl)
                for (namevalue in uri.queryParameterNames.iterator()) {
                    jsonData.put(namevalue, uri.getQueryParameter(namevalue) ?: "")
                }
                // Widget events are posted to the main handler, while other links are sent at once
                // on the calling thread.
                if (hasWidget) {
                    //위젯 링크는 300ms 지연 후 전달
                    App.mainHandler.postDelayed({
                        Util.sendCoreEvent(
                            -1,
                            -1,
                            1003,
                            jsonData.toString()
                        )
                    }, 300L)
                } else {
                    Util.sendCoreEvent(
                        -1,
                        -1,
                        1003,
                        jsonData.toString()
                    )
                }
            }.onFailure {
                DLog.e(this, "linkData:" + sLinkUrl + " \n" + it.stackTraceToString())
            }
        }
    }

    /**
     * Delegates unchanged to checkAppInstalled.
     */
    fun checkAppInstalledD(_packageName: String): Boolean {
        return checkAppInstalled(_packageName)
    }

    /**
     * Returns true when the package manager resolves the package name and false on
     * NameNotFoundException; other exceptions are not caught here.
     */
    fun checkAppInstalled(_packageName: String): Boolean {
        return try {
            val info = App.instance.packageManager.getPackageInfo(_packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun checkAppInstallGotoStoreD(_packageName: String, _gotoStoreUrl: String?): Boolean {
        if (!checkAppInstalled(_packageName)) {
            val intent: Intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = "market://details?id=$_packageName".toUri()
            App.mainActivity.startActivity(intent)
            return false
        } else {
            return true
        }
    }

    /**
     * Launches the installed package at strAppCls, handing it strData inside an encrypted extra
     * under the same name appLink reads. When the package is missing, it opens strAppMarket
     * instead and returns false.
     */
    fun gotoAppLinkD(strAppType: String, strAppCls: String, strAppMarket: String, strData: String): Boolean {

        val component = ComponentName(strAppType, strAppCls)
        val marketComponent = strAppMarket.toUri()
        // For strData menu=7&code=A the encrypted text is AppLinkData?menu=7&code=A, which
        // Uri.parse reads as path AppLinkData with query menu=7&code=A.
        val encryptionLinkData: String = KEY_APP_LINK_DATA + "?" + strData

        // Encryption runs before the install check, so it also happens when the store is opened
        // instead.
        val encryptionText: String? = DEncryptionManager.encodingStrEncrypt(encryptionLinkData)

        if (checkAppInstalled(strAppType)) {
            val intent: Intent? =
                App.mainActivity.packageManager.getLaunchIntentForPackage(strAppType)
            intent?.putExtra(KEY_APP_LINK_DATA, encryptionText)
            intent?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent?.addCategory(Intent.CATEGORY_LAUNCHER)
            // Setting the component sends the launch to strAppCls rather than the package's
            // default launcher activity.
            intent?.component = component
            App.mainActivity.startActivity(intent)
            return true
        }

        val intent = Intent(Intent.ACTION_VIEW, marketComponent)
        App.mainActivity.startActivity(intent)
        return false
    }

    /**
     * When no installed app can handle the URL, startActivity throws ActivityNotFoundException,
     * which is printed and otherwise ignored; other exceptions propagate.
     */
    fun openWebUrlD(_url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = _url.toUri()
            App.mainActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * If the package is installed and the scheme is non-empty, opens the scheme URI. If it is
     * installed with an empty scheme, does nothing. If it is not installed, opens the market URI.
     * The install check treats _strAppType as a package name.
     */
    fun openAppUrlD(
        _sAppScheme: String,
        _strAppMarket: String,
        _strAppType: String
    ) {
        val appInstallChk = checkAppInstalled(_strAppType)

        if (appInstallChk) {
            if (_sAppScheme.isNotEmpty()) {
                val intent = Intent(
                    Intent.ACTION_VIEW, _sAppScheme.toUri()
                )
                App.mainActivity.startActivity(intent)
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW, _strAppMarket.toUri())
            App.mainActivity.startActivity(intent)
        }
    }

    /**
     * Launches the installed package with login, certificate and order details as separate extras,
     * recording the link through saveLinkOn first, and returns true. When the package is missing,
     * it opens the market URI and returns false without saving.
     */
    fun gotoAppLinkD(
        _strAppType: String,
        _strAppCls: String,
        _strAppMarket: String,
        _strMenuId: String,
        _strCode: String,
        _strUserId: String,
        _strPassword: String,
        _strCertPassword: String,
        _strCertDN: String,
        loginType: Int,
        certIndex: Int,
        gubn: Int
    ): Boolean {

        val component = ComponentName(_strAppType, _strAppCls)
        val marketComponent = _strAppMarket.toUri()

        if (checkAppInstalled(_strAppType)) {
            val intent: Intent? =
                App.mainActivity.packageManager.getLaunchIntentForPackage(_strAppType)
            // The link flag is saved before the extras are built and before startActivity, so it
            // is written even if a later step throws.
            saveLinkOn(true, _strAppType)

            val deviceId: String? = DDeviceManager.getDeviceIdD()

            // Each empty string becomes a null extra. The stock code is passed as given, while the
            // user id, both passwords, the certificate DN and the device id are encrypted.
            val encryptionJongmokCode: String? = if (_strCode.isEmpty()) null else _strCode
            val encryptionUserId: String? =
                if (_strUserId.isEmpty()) null else DEncryptionManager.encodingStrEncrypt(
                    _strUserId
                )
            val encryptionUserPass: String? =
                if (_strPassword.isEmpty()) null else DEncryptionManager.encodingStrEncrypt(
                    _strPassword
                )
            val encryptionCertPass: String? =
                if (_strCertPassword.isEmpty()) null else DEncryptionManager.encodingStrEncrypt(
                    _strCertPassword
                )
            val encryptionCertDN: String? =
                if (_strCertDN.isEmpty()) null else DEncryptionManager.encodingStrEncrypt(
                    _strCertDN
                )
            val encryptionDeviceId: String? =
                if (deviceId!!.isEmpty()) null else DEncryptionManager.encodingStrEncrypt(deviceId)


            intent!!.putExtra(KEY_MENU_ID, _strMenuId)
            intent.putExtra(KEY_JONGMOK_CODE, encryptionJongmokCode)
            // The order type goes out as a string, so gubn 2 becomes "2", while loginType and
            // certIndex go out as Int extras.
            intent.putExtra(KEY_SELL_BUY_GUBN, "$gubn")
            intent.putExtra(KEY_DVICE_ID, encryptionDeviceId)
            intent.putExtra(KEY_USER_ID, encryptionUserId)
            intent.putExtra(KEY_USER_PASS, encryptionUserPass)
            intent.putExtra(KEY_CERT_PASS, encryptionCertPass)
            intent.putExtra(KEY_CERT_DN, encryptionCertDN)
            intent.putExtra(KEY_LOGIN_TYPE, loginType)
            intent.putExtra(KEY_CERT_IDX, certIndex)
            // With SINGLE_TOP, a target activity already at the top of its task receives these
            // extras through onNewIntent rather than being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.component = component
            App.mainActivity.startActivity(intent)

            return true
        } else {
            val intent = Intent(Intent.ACTION_VIEW, marketComponent)
            App.mainActivity.startActivity(intent)
        }
        return false
    }

    /**
     * Records whether a link launch is on. Up to Android 10 it writes LINK=true or LINK=false to
     * linkinfo.dat, replacing the file. On newer versions it asks the target package's content
     * provider instead.
     */
    private fun saveLinkOn(isSaveLinkOn: Boolean, packageInfo: String) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // The base directory is joined without a separator, so it must end with one for the
            // file to land inside it.
            val savePathName: String = Util.getBaseDir() + "linkinfo.dat"
            val f: File = File(savePathName)
            val sText: String = if (isSaveLinkOn) {
                "LINK=true"
            } else {
                "LINK=false"
            }
            try {
                val fw: FileWriter = FileWriter(f)
                val bw: BufferedWriter = BufferedWriter(fw)
                bw.write(sText)
                bw.newLine()
                bw.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            if (packageInfo != "") {
                val sProvider: String = "content://" + packageInfo + ".provider"
                val intent: Intent? =
                    App.mainActivity.packageManager.getLaunchIntentForPackage(
                        packageInfo
                    )
                // Without a launch intent, the provider is not contacted at all.
                if (intent != null) {    //앱이 설치 되어 있음
                    try {
                        val nameOutputs: Bundle? =
                            App.mainActivity.contentResolver.call(
                                sProvider.toUri(),
                                "Possible",
                                null,
                                null
                            )
                        // The provider must answer the Possible call with a POSSIBLE byte array. A
                        // null bundle, a missing key or an unknown authority throws, and the catch
                        // below swallows it.
                        val setUri: String = String(nameOutputs!!.getByteArray("POSSIBLE")!!)
                        val possibleYn: Boolean = (setUri == "OK")
                        // Only an exact OK reply leads to setSaveLinkOn, which sends true or false
                        // as bytes under SAVELINKON; any other reply skips it silently.
                        if (possibleYn) {

                            //사용함
                            val inputs: Bundle = Bundle()
                            val sText: String = if (isSaveLinkOn) {
                                "true"
                            } else {
                                "false"
                            }

                            inputs.putByteArray("SAVELINKON", sText.toByteArray())
                            val outs: Bundle? =
                                App.mainActivity.contentResolver.call(
                                    sProvider.toUri(),
                                    "setSaveLinkOn",
                                    null,
                                    inputs
                                )
                        }

                    } catch (ie: Exception) {
                        //사용안함
                    }
                }
            }
        }
    }

    /**
     * Reads a semicolon-separated link from the intent data, decrypts its credential fields and
     * sends an onAppLink event with viewId, then clears the intent's data.
     */
    fun checkLinkValues(_intent: Intent) {
        // Null data turns into the string "null" through Kotlin's nullable toString, and the check
        // below treats that as no link.
        var linkData = _intent.data.toString()
        if (linkData != "null") {
            // Fields map by position: 0 menu id, 1 code, 2 user id, 3 password, 4 certificate
            // password, 5 certificate DN, 6 login type, 7 certificate index, 8 order type. Fields
            // past the ninth are dropped, and missing ones become empty strings.
            val aLinkData = arrayOfNulls<String>(9)
            val aData = linkData.split(";")

            if (aData.isNotEmpty()) {
                for (i in 0 until minOf(aData.size, aLinkData.size)) {
                    aLinkData[i] = aData[i]
                }
            }
            val linkTag = aLinkData[1] ?: ""
            val linkMenuId = aLinkData[0] ?: ""
            val linkId = aLinkData[2] ?: ""
            val linkPass = aLinkData[3] ?: ""
            var linkCPass = aLinkData[4] ?: ""
            var linkDn = aLinkData[5] ?: ""
            val loginType = aLinkData[6] ?: ""
            val certIndex = aLinkData[7] ?: ""
            val gubn = aLinkData[8] ?: ""
            // Only the four credential fields are decrypted; an empty field stays empty and a null
            // decryption result becomes empty. For data 7;A;;;;;1;0;2 the event has menuId 7, code
            // A, empty credentials, loginState 1, certIndex 0 and jumunState 2.
            val encryptionUserId: String? = if (linkId.isNotEmpty()) DEncryptionManager.decodingStrDecrypt(linkId) ?: "" else linkId
            val encryptionUserPass: String? = if (linkPass.isNotEmpty()) DEncryptionManager.decodingStrDecrypt(linkPass) ?: "" else linkPass
            val encryptionCertPass: String? = if (linkCPass.isNotEmpty()) DEncryptionManager.decodingStrDecrypt(linkCPass) ?: "" else linkCPass
            val encryptionCertDNPass: String? = if (linkDn.isNotEmpty()) DEncryptionManager.decodingStrDecrypt(linkDn) ?: "" else linkDn

            val jsonData = JSONObject()
            jsonData.put("event_name", "onAppLink")
            jsonData.put("menuId", linkMenuId)
            jsonData.put("code", linkTag)
            jsonData.put("userId", encryptionUserId)
            jsonData.put("password", encryptionUserPass)
            jsonData.put("certPassword", encryptionCertPass)
            jsonData.put("certDn", encryptionCertDNPass)
            // Login type, certificate index and order type stay strings here, unlike the Int
            // extras that gotoAppLinkD sends.
            jsonData.put("loginState", loginType)
            jsonData.put("certIndex", certIndex)
            jsonData.put("jumunState", gubn)
            Util.sendCoreEvent(
                viewId,
                -1,
                1003,
                jsonData.toString()
            )
        }
        // Clearing the data makes a later call with the same intent read "null" and send nothing,
        // so each link is delivered once.
        _intent.data = null
    }

    /**
     * Maps actionType to an OTP action or a helper step and returns a JSON string holding result
     * and, when the service call throws, resultMessage. Values 0 to 3 select REG, REQUEST_OTP,
     * CHANGE_PIN and DEREG, and any value outside 0 to 5 falls back to REQUEST_OTP. Value 4 only
     * checks whether _certAppScheme is an installed package, and 5 only opens the store URL.
     */
    @Throws(JSONException::class)
    fun requestMobileOTPActionD(actionType: Int, _params: String, _certAppScheme: String, _certAppStoreUrl: String):String {
        val response = JSONObject()
        var resultFlag = false
        var action = BIOTPConstants.Action.REG

        when (actionType) {
            0 -> action = BIOTPConstants.Action.REG
            1 -> action = BIOTPConstants.Action.REQUEST_OTP
            2 -> action = BIOTPConstants.Action.CHANGE_PIN
            3 -> action = BIOTPConstants.Action.DEREG
            // For 4 the reply is {"result":true} when the package is installed. For 5, resultFlag
            // stays false, so the reply is {"result":false} even after the store opens.
            4 -> resultFlag = checkAppInstalled(_certAppScheme)
            5 -> {  //인증앱 스토어 페이지 열기
                val uri = _certAppStoreUrl.toUri()
                val intent = Intent(Intent.ACTION_VIEW, uri)
                App.mainActivity.startActivity(intent)
            }
            else -> action = BIOTPConstants.Action.REQUEST_OTP
        }

        // Every request action needs the fixed certificate package to have a launch intent;
        // without one, the install prompt is shown and result is false.
        if (actionType != 4 && actionType != 5) {
            val packageName = "com.obvatro.unitycert"
            val packageManager = App.mainActivity.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) { //인증앱이 설치되어 있는 경우만...

                // Parsing sits outside the try below, so malformed _params or a missing customerNo
                // key throws JSONException to the caller instead of producing a result.
                val jsonObject = JSONObject(_params)
                var customerNo = jsonObject.get("customerNo").toString()

                var data = hashMapOf(
                    Pair("data_acpt_dt", ""),
                    Pair("data_acpt_no", ""),
                    Pair("data_user_id", customerNo)
                )

                // Only REG reads ACPT_DT and ACPT_NO; other actions send them as empty strings
                // alongside the customer number.
                if (action == BIOTPConstants.Action.REG) {
                    var acptDt = jsonObject.get("ACPT_DT")
                    var acptNo = jsonObject.get("ACPT_NO")
                    data = hashMapOf(
                        Pair("data_acpt_dt", acptDt.toString()),
                        Pair("data_acpt_no", acptNo.toString()),
                        Pair("data_user_id", customerNo)
                    )
                }

                // Any exception from the service call, including a null mOTPRemoteService, is
                // reported as result false, with the exception's message and cause in
                // resultMessage.
                try {
                    // MARK: Mobile OTP SDK MainActivity 전달
                    val otpRemoteService = App.mainActivity.mOTPRemoteService
                    otpRemoteService!!.request(action, data);
                    // A true result only means the request reached the service without throwing.
                    response.put("result", true)

                } catch (e : Exception) {
                    response.put("result", false)
                    val exceptionMessage = String.format("예외 발생 [name: %s reason: %s]", e.message, e.cause)
                    response.put("resultMessage", exceptionMessage)
                }

            } else { //인증앱이 설치안된 경우는 설치창 띄어 줌
                App.mainActivity.showInstallApp()

                response.put("result", false)
            }
        } else {
            response.put("result", resultFlag)
        }
        return response.toString()
    }
}
