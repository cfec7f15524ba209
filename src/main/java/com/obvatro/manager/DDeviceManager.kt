/*
 * Singleton that the app's core layer calls to read device facts and to act on the device. It
 * covers screen size and rotation, device identifiers, telephony, camera, biometric and NFC
 * capability, the clipboard, screenshots, sound and vibration, and app exit or restart. Most
 * methods reach the running activity through App.globalState.mainActivity or App.mainActivity, so
 * they need that activity to exist when called. Calls are linked through shared fields.
 * initScreenSize feeds resetScreenSize, which stores the pixel size and the GlobalHeader frame
 * sizes that forceRotate, handleOrientation and getScreenSizeD read later. initADID loads adid,
 * which the device-ID methods hash. Results go back as strings, often JSON, and some events are
 * pushed to the core with Util.sendCoreEvent.
 */
package com.obvatro.manager

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.input.InputManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.AsyncTask
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import android.view.HapticFeedbackConstants
import android.view.InputDevice
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.biometric.BiometricManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.children

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.obvatro.MainActivity
import com.obvatro.App
import com.obvatro.common.KeyboardVisibilityUtils
import com.obvatro.common.Util
import com.obvatro.common.utils.DDateUtil
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.common.utils.findCompById
import com.obvatro.component.DButton
import com.obvatro.component.DChart
import com.obvatro.component.DCheckBox
import com.obvatro.component.DCheckBoxItem
import com.obvatro.component.DDateTimePicker
import com.obvatro.component.DInput
import com.obvatro.component.DLabel
import com.obvatro.component.DRadioBox
import com.obvatro.component.DRadioBoxItem
import com.obvatro.component.DSlideButton
import com.obvatro.component.DTab
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.v3.V3Interface
import com.obvatro.widget.network.utils.NetUtils

import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Enumeration
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Because this is a Kotlin object, every field below is process-wide state shared by all callers.
 * The field initialisers (dataDir, telephoneNumber) run when the object is first touched, so
 * App.instance must already be set up by then.
 */
object DDeviceManager {
    var viewId: Int = -1
    /**
     * Cache filled by getUUIDD; while it is null the preference is read again on the next call.
     */
    var uniqueID : String? = null
    val dataDir: String = App.instance.filesDir.absolutePath

    /**
     * Set to true by setOverlayIconImgD each time a new icon string is stored; nothing in this
     * object sets it back to false.
     */
    var IsOverlayIconChanged = false
    var overlayIconImg : Drawable? = null

    /**
     * These two strings are what getOrientationD returns and what handleOrientation matches
     * against.
     */
    const val DEVICE_PORTRAIT = "portrait"
    const val DEVICE_LANDSCAPE = "landscape"
    /**
     * Registered by initContentObserver and removed by unregisterContentObserver; it is null
     * before registration and after a failed registration.
     */
    private var rotationObserver: ContentObserver? = null

    /**
     * Pixel size stored by resetScreenSize. A value of 0 means it has not been stored yet, and
     * getDeviceWidthD/getDeviceHeightD then read the display metrics instead.
     */
    var deviceHeightPixels = 0
    var deviceWidthPixels = 0

    var retryCtn = 0
    /**
     * Timing for checkNetworkConnection: first check after RETRY_DELAY ms, then one check every
     * RETRY_PERIOD ms, and ctn above RETRY_MAX_CTN ends the polling.
     */
    val RETRY_DELAY: Long = 100
    val RETRY_PERIOD: Long = 1000
    val RETRY_MAX_CTN = 8

    /**
     * Empty until initADID loads the stored advertising ID; AIDTask replaces it when a fresh
     * lookup returns a different non-empty ID. The device-ID methods hash it, or fall back to the
     * Build fingerprint when it is empty.
     */
    var adid: String = ""

    /**
     * Computed once, when the object is first initialised. getTelephoneNumberD returns "" when no
     * phone permission is held or anything throws, so a value computed before permission is
     * granted stays "" unless this field is reassigned. getWingTelephoneNumberD treats anything
     * shorter than 10 chars as absent.
     */
    var telephoneNumber: String = getTelephoneNumberD()

    /**
     * Grows through setProcessLogD and is never trimmed here; sendProcessLog reports the whole
     * accumulated text.
     */
    var processLog: String = ""

    /**
     * Pure prefix test on the model string: any model starting with "SM-F9" matches, and nothing
     * else is checked.
     */
    fun isGalaxyFold(): Boolean = Build.MODEL.startsWith("SM-F9")

    /**
     * Reports landscape only when the display rotation is 90 or 270 degrees. Multi-window and
     * desktop (DEX) mode both report false whatever the rotation, and getScreenSizeD relies on
     * this when it decides whether to swap width and height.
     */
    fun isLandscape(): Boolean {
        val smgCI = App.globalState

        //멀티창일때 false 처리(split screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && smgCI.mainActivity.isInMultiWindowMode) {
            return false
        }

        if (isSamsungDexMode()) {
            return false
        }

        val rotation: Int
        // On API 30+ the rotation comes from the activity's own display (0 if it has none); older
        // releases use the default display from WindowManager.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            rotation = smgCI.mainActivity.display?.rotation ?: 0
        } else {
            val display = (smgCI.mainActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            rotation = display.rotation
        }

        return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
    }

    /** 삼성 DEX 모드 여부 */
    fun isSamsungDexMode(): Boolean {
        // Masking with UI_MODE_TYPE_MASK keeps only the UI type bits, so night-mode bits in uiMode
        // do not affect the DESK comparison.
        return (App.mainActivity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_DESK
    }

    fun extendScreenVisibleD(value: Boolean): Boolean {
        val smgCI = App.globalState
        // The request is stored on the activity first; the result is whatever extendScreenVisible
        // reports for the same value.
        smgCI.mainActivity.requestedExtendViewVisible = value
        return smgCI.mainActivity.extendScreenVisible(value)
    }

    /** 화면을 캡처하여 screenimg 폴더에 저장한다. */
    fun captureScreenD(name: String) {
        // Runs on the main dispatcher because takeScreenshot draws the window's decor view.
        // crop=true writes a PNG to screenimg/name, and fullSize=true keeps the full view height.
        // mkdirs does nothing when the folder already exists, and the returned Bitmap is
        // discarded.
        CoroutineScope(Dispatchers.Main).launch {
            val path = App.DCore.getContentsPath() + "/screenimg/"
            File(path).mkdirs()
            takeScreenshot(File(path + name), true, true)
        }
    }

    /** 네트워크가 연결될 때까지 주기적으로 확인하고, 연결되면 코어에 이벤트를 보낸다. */
    fun checkNetworkConnection(){
        // retryCtn is object state. It is reset to 0 before each new timer starts, and each task
        // keeps its own check count in ctn.
        retryCtn = 0
        // TimerTask.run executes on the Timer's own background thread, so the network check and
        // Util.sendCoreEvent below run off the main thread.
        val timer = Timer()
        val task = object : TimerTask() {
            private var ctn = 0
            override fun run() {
                // Checks run at 100 ms and then every 1000 ms. ctn goes from 0 to 8 across
                // nine checks, so the tenth run, about 9.1 s after start, cancels without
                // checking.
                if (ctn > RETRY_MAX_CTN) {
                    timer.cancel()
                    timer.purge()
                    return
                }
                // The timer is cancelled before the event is sent, so no later run fires after a
                // success. The data field is a JSON string nested inside the outer JSON, giving
                // {"event_name":"onNetworkAvailable","data":"{\"value\":\"true\"}"}.
                if (NetUtils.isAvailableNetwork()) {
                    timer.cancel()
                    timer.purge()
                    val jObject = JSONObject()
                    jObject.put("event_name", "onNetworkAvailable")
                    val data = JSONObject()
                    data.put("value", "true")
                    jObject.put("data", data.toString())
                    DDeviceManager.setProcessLogD("Network Available__")
                    Util.sendCoreEvent(-1, -1, 1002, jObject.toString())
                } else {
                    DLog.e(this, "Network Not Available $ctn")
                }
                // ctn is incremented after both branches, so a failed check still counts toward
                // RETRY_MAX_CTN.
                ctn += 1
            }
        }
        timer.schedule(task, RETRY_DELAY, RETRY_PERIOD)
    }

    fun checkNightModeD(): Boolean = Util.checkNightMode()

    /**
     * 클립보드 데이터를 삭제한다.
     */
    fun clearClipBoardDataD(){
        val clipboard = App.instance.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Overwrites the primary clip with a blank plain-text clip instead of removing it, so
        // hasPrimaryClip still reports a clip afterwards.
        val clip = ClipData.newPlainText("", "")
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Returns the full physical size including system bars: maximumWindowMetrics on API 30+,
     * getRealSize before that. The pair is (width, height) in the current orientation, so its
     * values swap on rotation. getScreenRatio and both tablet checks read it.
     */
    fun WindowManager.currentDeviceRealSize(): Pair<Int, Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Pair(maximumWindowMetrics.bounds.width(), maximumWindowMetrics.bounds.height())
        } else {
            val size = Point()
            defaultDisplay.getRealSize(size)
            Pair(size.x, size.y)
        }
    }

    /**
     * screenimg 폴더의 캡처 이미지를 삭제한다.
     * @param name 이미지 파일이름
     */
    fun deleteCaptureScreenD(name: String) {
        val dir = App.DCore.getContentsPath() + "/screenimg/"
        // A missing file is silently skipped, and the Boolean result of delete() is not checked.
        val file = File(dir + name)

        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (e: FileNotFoundException) {
            DLog.e(this, "" + e.toString())
        }
    }

    /** 공유용으로 캐시에 저장한 스크린샷 파일을 삭제한다. */
    fun deleteSharedImageFile() {
        val cachePath = App.instance.cacheDir.path + "/"
        try {
            // The same cache file name that the public takeScreenshot(crop, fullSize) overload
            // writes, so this removes that file.
            val fileName = "Thumb_ScreenShot.png"
            val fileTmp = File("$cachePath$fileName")
            if (fileTmp.exists()) {
                fileTmp.delete()
            }
        } catch (e: FileNotFoundException) {
            DLog.exception(File::class.java, e)
        } catch (e: NullPointerException) {
            DLog.exception(File::class.java, e)
        }
    }

    /**
     * 바이트 배열을 16바이트 단위의 16진수 문자열로 변환한다.
     * @param caseMode 0 이면 소문자, 그 외는 대문자
     * @param spaceMode 1 이면 바이트 사이에 공백 추가
     */
    fun encode(input: ByteArray, caseMode: Int, spaceMode: Int): String {
        // lineCount = length / 16, and the loop runs 0..lineCount inclusive. Lines are appended
        // back to back with no separator, so the 16-byte grouping only decides where the
        // trailing-space test below applies. Empty input returns "". Example: {0x0A, 0xFF} with
        // caseMode 0 and spaceMode 1 gives "0a ff", with no space after the last byte.
        val length = input.size
        val lineCount = length / 16
        val result = StringBuffer(256)
        for (line in 0..lineCount) {
            val lineBuffer = StringBuffer(83)
            val offset = line * 16
            val count = Math.min(16, length - offset)
            for (index in 0 until count) {
                val pos = offset + index
                // Masking with 0xf after the shift makes a negative byte work: 0xFF is -1 as an
                // Int, shr 4 is still -1, and "and 0xf" yields 15, which becomes 'f'.
                val high = forDigit(input[pos].toInt() shr 4 and 0xf, 16)
                val low = forDigit(input[pos].toInt() and 0xf, 16)
                if (caseMode == 0) {
                    lineBuffer.append(Character.toLowerCase(high))
                    lineBuffer.append(Character.toLowerCase(low))
                } else {
                    lineBuffer.append(Character.toUpperCase(high))
                    lineBuffer.append(Character.toUpperCase(low))
                }
                if (spaceMode == 1 && (line != lineCount || index != count - 1)) {
                    lineBuffer.append(" ")
                }
            }
            result.append(lineBuffer.toString())
        }
        return result.toString()
    }

    fun executeCallD(_sNumber: String) {
        try {
            // Only hyphens are removed before the tel: URI is built. ACTION_DIAL opens the dialer
            // with the number filled in and does not place the call. A failure such as no dialer
            // app is logged and ignored.
            val sNum = "tel:${_sNumber.replace("-", "")}"
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(sNum))
            App.mainActivity.startActivity(intent)
        } catch (e: Exception) {
            DLog.d(this, e.toString())
        }
    }

    /**
     * 데이터를 저장한 뒤 앱을 종료한다.
     */
    fun exitAppD() {
        // The splash image path is refreshed unless DResourceManager reports a mode change. The
        // data file is then saved on the calling thread before the exit is scheduled.
        if (!DResourceManager.isModeChanged) {
            DResourceManager.setSplashImagePath()
        }

        App.DCore.saveDataFile()

        // exitApp is posted 100 ms later on the main looper, so this method returns to its caller
        // before the activity starts closing.
        Handler(Looper.getMainLooper()).postDelayed({ App.mainActivity.exitApp() }, 100)
    }

    /** 0~35 범위의 값을 해당 진법의 문자로 변환한다. 범위를 벗어나면 '\u0000' */
    fun forDigit(digit: Int, radix: Int): Char {
        if (digit < radix && digit >= 0 && radix >= 2 && radix <= 36) {
            // Digits 0-9 map to ASCII 48-57 ('0'-'9') and 10-35 map to 97-122 ('a'-'z'); for
            // example 10 + 87 = 97 = 'a' and 15 + 87 = 102 = 'f'. The output is lowercase, so
            // encode's lowercase branch leaves it unchanged.
            return (if (digit < 10) digit + 48 else digit + 87).toChar()
        }
        return '\u0000'
    }

    /**
     * Forced Rotate 설정용 함수. 단말이 회전 가능 상태여도 강제로 회전상태 유지 가능토록 함.
     * - true : landscape
     * - false : portrait
     */
    fun forceRotate(orient : Boolean) {
        // The landscape branch records the request time, uses the wide frame size as the width and
        // the landscape status-bar height, hides the status bar, and picks LANDSCAPE or
        // REVERSE_LANDSCAPE from the sensor side. The portrait branch does the opposite and
        // requests PORTRAIT. Unlike handleOrientation, it does not compare against the current
        // orientation, hide the calendar popup or call skipUiRefresh.
        var smgCI = App.globalState

        if(orient) {
            smgCI.mainActivity.rotateRequestTime = System.currentTimeMillis()

            GlobalHeader.frameWidthPx = GlobalHeader.wideFrameSize
            GlobalHeader.frameHeightPx = GlobalHeader.narrowFrameSize
            GlobalHeader.statusbarHeightPx = GlobalHeader.landStatusbarHeightPx

            // 상태바 화면 보이지않게 완전히 차단
            smgCI.mainActivity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

            smgCI.mainActivity.requestedOrientation = when (DSensorManager.sensorOrientation == DSensorManager.Orientation.LANDSCAPE_LEFT) {
                true -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                false -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
        } else {
            if(orient) return

            smgCI.mainActivity.rotateRequestTime = System.currentTimeMillis()

            GlobalHeader.frameWidthPx = GlobalHeader.narrowFrameSize
            GlobalHeader.frameHeightPx = GlobalHeader.wideFrameSize
            GlobalHeader.statusbarHeightPx = GlobalHeader.portStatusbarHeightPx

            smgCI.mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun getADIDD(): String {
        return adid
    }

    fun getBluetoothEnableD(): Boolean {
        // Reports only whether the hardware feature exists; getBluetoothUseD reports whether the
        // adapter is currently switched on, and gives false when there is no adapter.
        return App.mainActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }

    fun getBluetoothUseD(): Boolean  {
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled ?: false
    }

    /**
     * 후면 카메라 지원여부
     */
    fun getCameraBackEnableD(): Boolean {
        // Without camera permission this returns false even on a device with a rear camera,
        // because the camera list is read only after the permission check. Otherwise it scans
        // camera IDs and stops at the first back-facing lens.
        var bEnable = false
        if (DPermissionManager.checkPermission(Manifest.permission.CAMERA)) {
            val smgCI = App.globalState
            val manager = smgCI.mainActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                val cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
                    bEnable = true
                    break
                }
            }
        }

        return bEnable
    }

    /**
     * 카메라 사용여부
     */
    fun getCameraBackUseD(): Boolean {
        // Gives the same value as getCameraFrontUseD, which is the camera-permission check alone.
        return getCameraFrontUseD()
    }

    /**
     * 전면 카메라 지원여부
     */
    fun getCameraFrontEnableD(): Boolean {
        var bEnable = false
        if (DPermissionManager.checkPermission(Manifest.permission.CAMERA)) {
            val smgCI = App.globalState
            val manager = smgCI.mainActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                val cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) {
                    bEnable = true
                    break
                }
            }
        }
        return bEnable
    }

    /**
     * 카메라 사용여부
     */
    fun getCameraFrontUseD(): Boolean  {
        // true means camera permission is granted, not that a camera exists or is free to open.
        return DPermissionManager.checkPermission(Manifest.permission.CAMERA)
    }

    /**
     * @return 이미지 리스트를 String 배열로 반환
     */
    fun getCaptureScreenListD() : Array<String> {

        val imgList: ArrayList<String> = ArrayList()
        // Returns bare file names in the order File.listFiles gives them, which is not sorted.
        // When the screenimg folder does not exist, an empty array is returned.
        val path = App.DCore.getContentsPath() + "/screenimg/"
        val directory = File(path)
        val files = directory.listFiles()
        try {
            if(directory.exists()) {
                for (i in files!!.indices) {
                    imgList.add(files[i].name)
                }
            }
        } catch (e: FileNotFoundException) {
            DLog.e(this, "" + e.toString())
        }
        return imgList.toTypedArray()
    }

    fun getClipBoardDataD(): String {
        val clipboard = App.instance.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return try {
            val hasText = clipboard.hasPrimaryClip()
            val description = clipboard.primaryClipDescription
            // Text is returned only when a clip exists and its description lists text/plain. Only
            // the first item is read, and any exception yields "".
            val mimeDetected = description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)

            if (hasText && mimeDetected) {
                clipboard.primaryClip?.getItemAt(0)?.text.toString()
            } else {
                ""
            }
        } catch (e: Exception) {
            DLog.d(this, e.toString())
            ""
        }
    }

    /**
     * OS 버전에 상관 없이 일관된 DeviceID 제공
     */
    fun getCombinedDeviceId(): String {
        // Nine single digits come first, each the length of one Build field modulo 10 (for example
        // a 6-char BOARD gives '6'). MODEL, ID, DISPLAY and HOST are then appended verbatim.
        // Devices running the same build produce the same string, and it does not change on
        // reinstall.
        val combinedId =
            "" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.CPU_ABI.length % 10 +
                    Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.PRODUCT.length % 10 +
                    Build.TAGS.length % 10 + Build.TYPE.length % 10 + Build.USER.length % 10 +
                    Build.MODEL + Build.ID + Build.DISPLAY + Build.HOST

        return combinedId
    }

    /**
     * @return Device 고유 식별자의 SHA-1 (String)
     */
    fun getCombinedDeviceIdD(): String =
        getMacAddressSHA1(if(adid.isNotEmpty() && adid != "00000000-0000-0000-0000-000000000000") adid else getCombinedDeviceId())

    fun getCustomScreenRateD(): Float {
        // The key depends on DGlobalDataUtil's easy-mode setting. An absent value gives -1, which
        // resetScreenSize treats as no custom rate.
        val key: String = DGlobalDataUtil.getEasyModePreferenceKey("SETTING_KEY_CUSTOM_SCREEN_RATE")
        return DGlobalDataUtil.getPreferenceFloat(App.mainActivity, key)?.toFloat() ?: -1F
    }

    fun getCustomScreenRateForTabletD(): Float {
        val key: String = DGlobalDataUtil.getEasyModePreferenceKey("SETTING_KEY_CUSTOM_SCREEN_RATE_FOR_TABLET")
        return DGlobalDataUtil.getPreferenceFloat(App.mainActivity, key)?.toFloat() ?: -1F
    }

    /**
     * 내부 저장소의 남은 용량(MB)
     */
    fun getDeviceEmptySizeD(): String {
        val stat = StatFs(Environment.getDataDirectory().path)

        // Free bytes are blockSize × availableBlocks on the data partition, integer-divided by
        // 1024 twice, so fractions of a MB are dropped; for example 5,368,709,120 bytes gives
        // "5120".
        val bytesAvailable: Long = stat.blockSizeLong * stat.availableBlocksLong
        val megAvailable = (bytesAvailable / 1024 / 1024).toInt()
        return megAvailable.toString()
    }

    fun getDeviceHeightD(): Int {
        // Uses the height stored by resetScreenSize. If none is stored it reads the current
        // display metrics, and that value is not saved back.
        var height = deviceHeightPixels

        if (height == 0) {
            val displayMetrics = DisplayMetrics()
            App.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            height = displayMetrics.heightPixels
        }

        return height
    }

    /**
     * adid 가 있으면 adid, 없으면 getCombinedDeviceId() 의 SHA-1 을 반환한다.
     */
    fun getDeviceIDForEzcertD(): String {
        // Unlike getCombinedDeviceIdD, a non-empty adid is returned as is, without hashing. Only
        // when it is empty is the hashed Build fingerprint returned.
        if (adid.isNotEmpty()) {
            return adid
        }

        return getMacAddressSHA1(getCombinedDeviceId())
    }

    /**
     * @return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q 이면 adid 값이 없는경우 fallback 으로 getCombinedDeviceId() 의 SHA-1 (String) 구현
     */
    fun getDeviceIdD(): String =
        getDeviceIDWithSpace(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getMacAddressSHA1(if (adid.isNotEmpty()) adid else getCombinedDeviceId())
            } else {
                getDeviceIdWithSet()
            }
        )

    // 40자 길이로 맞춘다 (짧으면 공백 채움, 길면 자름)
    private fun getDeviceIDWithSpace(deviceId: String?): String {
        // "%1$-40s" left-justifies in 40 columns: "12345" becomes "12345" followed by 35 spaces. A
        // 45-char ID is cut to its first 40 chars, and null becomes 40 spaces.
        if (deviceId != null) {
            if (deviceId.length < 40) {
                return String.format("%1\$-40s", deviceId)
            }
            return deviceId.substring(0, 40)
        }
        return String.format("%1\$40s", "")
    }

    private fun getDeviceIdWithSet(): String {
        // Returns the telephony device ID only when isValidString accepts it. Null, empty,
        // only-'0' values and any exception (such as a missing permission) all give "".
        try {
            val manager = App.mainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val deviceId = manager.deviceId
            if (isValidString(deviceId)) {
                return deviceId
            }
        } catch (e: Exception) {
        }
        return ""
    }

    private fun getMacAddressSHA1(value: String): String {
        try {
            // Hashes the UTF-8 bytes of whatever string it is given. Each of the 20 digest bytes
            // is formatted with "%02X", which prints a negative Byte as its unsigned value (-1
            // becomes "FF"), giving 40 uppercase hex chars. Any exception gives "".
            val digest = MessageDigest.getInstance("SHA1")
            digest.update(value.toByteArray(Charsets.UTF_8))
            val hash = digest.digest()
            encode(hash, 0, 1)
            val hexString = StringBuffer()
            for (b in hash) {
                hexString.append(String.format("%02X", b))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            DLog.e(this, e.toString())
        } catch (e: Exception) {
            DLog.e(this, e.toString())
        }
        return ""
    }

    fun getDeviceModelD(): String = Build.MODEL

    fun getDeviceNameD(): String = Build.MODEL

    /**
     * Density of the system resources rather than the activity's configuration, equal to dpi /
     * 160; for example 480 dpi gives 3.0.
     */
    fun getDeviceScaleD(): Float = Resources.getSystem().displayMetrics.density

    /**
     * Same as getScreenSizeD(true): stored pixel size in dp, with width and height swapped in
     * landscape.
     */
    fun getDeviceSizeD(): String = getScreenSizeD()

    fun getDeviceWidthD(): Int {
        var width = deviceWidthPixels

        if (width == 0) {
            val displayMetrics = DisplayMetrics()
            App.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
        }

        return width
    }

    fun getFaceIdEnableD(): Boolean =
        App.mainActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)

    fun getFaceIdUseD(): Boolean {
        val biometricManager = BiometricManager.from(App.mainActivity)
        // The hardware feature must exist, and BiometricManager.canAuthenticate() must report
        // success. The no-argument canAuthenticate() checks biometrics in general, not face in
        // particular; getFingerPrintUseD below applies the same pattern.
        return getFaceIdEnableD() && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun getFingerPrintEnableD(): Boolean =
        App.mainActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)

    fun getFingerPrintUseD(): Boolean {
        val biometricManager = BiometricManager.from(App.mainActivity)
        return getFingerPrintEnableD() && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun getFontRatioD(): Int {
        // The ratio is scaled by 100 and truncated; for example 1.5 becomes 150. setFontRatioD
        // does the reverse division.
        return (DFontManager.getFontRatio() * 100).toInt()
    }

    fun getForceBoldFontD(): Boolean {
        return DFontManager.getForceBoldFont()
    }

    fun getForceBoldFontSystemD(): Boolean {
        return DFontManager.getForceBoldFontSystem()
    }

    /**
     * 가상이 아닌 알파벳 하드웨어 키보드 연결 여부
     */
    fun getHardwareKeyboardConnectedD(): Boolean {
        // Counts as a hardware keyboard any input device that is not virtual, has the keyboard
        // source bits and has the alphabetic keyboard type; numeric-only keypads are excluded. Any
        // Throwable gives false.
        return try {
            val inputManager = App.instance.applicationContext.getSystemService(Context.INPUT_SERVICE) as InputManager
            val inputIds = inputManager.getInputDeviceIds()
            inputIds.any {
                val device = inputManager.getInputDevice(it)
                if(device == null) {
                    false
                } else {
                    val isVirtual = device.isVirtual

                    !isVirtual && ((device.sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) && device.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
                }
            }
        } catch (e: Throwable) {
            DLog.e(this, e.stackTraceToString())
            false
        }
    }

    fun getIPAddressD(): String {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, skipping
            // every IPv6 address. When none is found, or the enumeration throws one of the two
            // caught exceptions, the code falls through to the Wi-Fi lookup below.
            val en: Enumeration<*>? = NetworkInterface.getNetworkInterfaces()
            if (en != null) {
                while (en.hasMoreElements()) {
                    val networkInterface: NetworkInterface = en.nextElement() as NetworkInterface
                    val enumIpAddr: Enumeration<*> = networkInterface.getInetAddresses()
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement() as InetAddress
                        if (inetAddress is Inet6Address || inetAddress.isLoopbackAddress()) {
                            continue
                        }
                        return inetAddress.hostAddress!!
                    }
                }
            }
        } catch (ei: SocketException) {
            DLog.i(this@DDeviceManager, ei.toString())
        } catch (ei: NullPointerException) {
            DLog.i(this@DDeviceManager, ei.toString())
        }

        val smgCI = App.globalState
        val wifiMgr = smgCI.mainActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip: Int = wifiMgr.getConnectionInfo().getIpAddress()

        val sb = StringBuilder()
        if (ip != 0) {
            sb.append("%d.%d.%d.%d".format(ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff))
        } else {
            sb.append("127.0.0.1")
        }

        return "$sb"
    }

    // 키보드 높이(px)를 dp로 치환 후 리턴
    fun getKeyboardHeightD(): String {
        // The keyboard height in px is converted to dp and returned as Float text, for example
        // "300.0".
        return Util.px2dp(App.mainActivity, KeyboardVisibilityUtils.keyboardHeight.toFloat()).toString()
    }

    // MAC주소 값을 반환
    fun getMACAddressD(): String {
        // If no MAC is reported, toggleWiFi switches Wi-Fi on and waits, the MAC is read again,
        // and Wi-Fi is switched off only if it was off before. Colons are removed and the rest
        // uppercased: "aa:bb:cc:00:11:22" becomes "AABBCC001122". An empty result or any exception
        // gives twelve '0' characters.
        return try {
            val smgCI = App.globalState
            val idMngr = smgCI.mainActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var macAddress = idMngr.connectionInfo.macAddress
            if (macAddress == null || macAddress == "") {
                val wifiWasDisabled = idMngr.wifiState == WifiManager.WIFI_STATE_DISABLED
                toggleWiFi()
                val idMngr2 = smgCI.mainActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                macAddress = idMngr2.connectionInfo.macAddress
                if (wifiWasDisabled) {
                    idMngr.isWifiEnabled = false
                }
                if (macAddress == null || macAddress == "") {
                    return "000000000000"
                }
            }

            val macAddr = StringBuffer("")
            for (c in macAddress) {
                if (c != ':') {
                    macAddr.append(c)
                }
            }

            return macAddr.toString().uppercase(Locale.getDefault())
        } catch (e: Exception) {
            DLog.d(this, e.toString())
            "000000000000"
        }
    }

    /**
     * Divides a kB figure by 1024; for example 153600 gives "150.0 MB". String.format uses the
     * default locale, so the decimal separator can be a comma.
     */
    private fun formatMb(value: Float): String = String.format("%.1f MB", value / 1024)

    fun getMemoryStatD(): String {
        val memInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memInfo)

        // summary.total-pss is this process's total PSS in kB, returned as text. A value that does
        // not parse as an Int gives "".
        val totalPSS = memInfo.getMemoryStat("summary.total-pss")

        return try {
            formatMb(totalPSS.toInt().toFloat())
        } catch (e: NumberFormatException) {
            DLog.e(this, "NumberFormat Exception $e")
            ""
        }
    }

    /**
     * Without READ_PHONE_STATE it only requests the permission, which completes asynchronously,
     * and this call returns the single-operator fallback. Above API 24 there is one operator name
     * per active subscription. API 24 and below read the default name, then try slots 1 and 2
     * through a reflected overload; a reflection failure keeps whatever was already collected.
     */
    fun getMultiTelephoneCompanyD(): Array<String> {
        val smgCI = App.globalState
        val tm = smgCI.mainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val telComp = ArrayList<String>()
        val permissionAvail = ContextCompat.checkSelfPermission(smgCI.mainActivity.applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED

        if(!permissionAvail){
            ActivityCompat.requestPermissions(smgCI.mainActivity, arrayOf(Manifest.permission.READ_PHONE_STATE), 0)
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                val subscriptionManager = smgCI.mainActivity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                for (info in subscriptionManager.activeSubscriptionInfoList ?: emptyList()) {
                    telComp.add(tm.createForSubscriptionId(info.subscriptionId).networkOperatorName)
                }
            } else {
                telComp.add(tm.networkOperatorName)
                try {
                    val getSimID = TelephonyManager::class.java.getMethod("getNetworkOperatorName", Int::class.javaPrimitiveType)
                    telComp.add(getSimID.invoke(tm, 1) as String)
                    telComp.add(getSimID.invoke(tm, 2) as String)
                } catch (e: Exception) {
                    DLog.d(this@DDeviceManager, e.toString())
                }
            }
        }

        if(telComp.size == 0){
            // An empty list, whether from a missing permission or no subscriptions, is replaced by
            // the default operator name, so at least one entry is returned.
            telComp.add(getTelephoneCompanyD())
        }

        return telComp.toTypedArray()
    }

    // NavigationBar 유무 반환
    fun getNavigationBarD(): Boolean {
        val smgCI = App.globalState

        // Navigation Bar 유무 체크
        val id = smgCI.mainActivity.resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        // The value is looked up by name in the android package and is 0 when the resource does
        // not exist. Any positive mode is a gesture mode, reported as no navigation bar.
        if (id > 0) {
            // 0: 3개 버튼 네비게이션 바
            // 1: 2개 버튼 시스템 제스처
            // 2: 완전 몰입형 제스처
            val interactionMode = smgCI.mainActivity.resources.getInteger(id)
            if (interactionMode > 0) {
                return false
            }
        }
        val maxPoint = Point()
        val realPoint = Point()
        val display = (smgCI.mainActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        display.getSize(maxPoint)
        display.getRealSize(realPoint)

        // Otherwise a navigation bar is inferred when the app's usable height is less than the
        // real height. A bar on the side in landscape leaves the heights equal, so that case gives
        // false.
        return maxPoint.y < realPoint.y
    }

    fun getNavigationBarHeightD(): Int {
        // One metrics object is reused: getMetrics fills the usable height, then getRealMetrics
        // overwrites it with the real height. Example: real 2400 and usable 2280 give 120. Only
        // height is compared, so a side bar gives 0.
        val metrics = DisplayMetrics()

        val smgCI = App.globalState
        smgCI.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        smgCI.mainActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics)
        val realHeight = metrics.heightPixels

        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }

    fun getNfcEnableD(): Boolean {
        return App.mainActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    fun getNfcUseD(): Boolean {
        val mNfcAdapter = NfcAdapter.getDefaultAdapter(App.mainActivity.applicationContext)
        // No adapter (no NFC hardware) gives false; otherwise this is whether NFC is switched on.
        return mNfcAdapter?.isEnabled ?: false
    }

    fun getNotiSoundListD(): String {
        // Two parallel lists are built from the notification ringtone cursor, so index i of
        // aTitleList names the sound at index i of aSoundList. Each sound entry is the row's base
        // URI joined to its ID with '/'. The result is {"aTitleList":[...],"aSoundList":[...]},
        // and an entry can be passed as the sound argument of playNotiEffectD.
        val titleList = ArrayList<String>()
        val soundList = ArrayList<String>()

        val smgCI = App.globalState
        val manager = RingtoneManager(smgCI.mainActivity)
        manager.setType(RingtoneManager.TYPE_NOTIFICATION)
        val cursor = manager.getCursor()
        while (cursor.moveToNext()) {
            val notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            val notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
            val notificationExt = cursor.getString(RingtoneManager.ID_COLUMN_INDEX)
            if (notificationUri.isNotEmpty()) {
                soundList.add("$notificationUri/$notificationExt")
                titleList.add(notificationTitle)
            }
        }

        val dataMap = HashMap<String, Any>().apply {
            this["aTitleList"] = titleList.toTypedArray()
            this["aSoundList"] = soundList.toTypedArray()
        }

        val json = JSONObject(dataMap)
        return json.toString()
    }

    fun getOrientationD(): String {
        // Based on the sensor's physical orientation, not on the activity's requested orientation,
        // so it can differ from the last setRotateD request.
        return when (DSensorManager.sensorOrientation) {
            DSensorManager.Orientation.LANDSCAPE_LEFT,
            DSensorManager.Orientation.LANDSCAPE_RIGHT -> DEVICE_LANDSCAPE
            else -> DEVICE_PORTRAIT
        }
    }

    fun getOsInfoD(): String = "Android"

    /**
     * @return OS Version Code int.
     */
    fun getOsIntVerD(): Int = Build.VERSION.SDK_INT

    /**
     * @return Android Version.
     */
    fun getOsVerD(): String = Build.VERSION.RELEASE

    /**
     * @return OS 버전을 byte 배열로 반환
     */
    fun getOsVersionByteD(): ByteArray {
        val osVersion = Build.VERSION.RELEASE
        // Splits the release string on every non-digit and pads to three parts. "13" becomes
        // ["13","0","0"] and gives bytes 13,0,0; "7.1.2" gives 7,1,2. Empty parts are skipped,
        // unparsable parts become 0, and only the first three non-empty parts are used. toByte
        // wraps values above 127.
        val os: Array<String> = osVersion.split("[^0-9]".toRegex()).toTypedArray()

        var osString = emptyArray<String>()

        if (os.size < 3) {
            osString = arrayOf("0", "0", "0")

            os.forEachIndexed { i, value ->
                osString[i] = value
            }
        } else {
            osString = os
        }

        val versionData = intArrayOf(0, 0, 0)
        var i = 0
        for (version in osString) {
            if (version != "") {
                try {
                    versionData[i] = version.toInt()
                } catch (e: Exception) {
                    versionData[i] = 0
                }
                i++
                if (i >= 3) {
                    break
                }
            }
        }

        return byteArrayOf(versionData[0].toByte(), versionData[1].toByte(), versionData[2].toByte())
    }

    fun getPhoneScaledScreenSizeD(): String {
        return getScreenSizeD(false)
    }

    /**
     * 네트워크 국가코드가 있으면 전화 사용 가능으로 본다.
     */
    fun getPhoneUseD(): Boolean {
        val manager = (App.mainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Telephone use is inferred only from a non-empty network country code; with no network
        // registration the code is empty and this returns false.
        return manager.networkCountryIso.isNotEmpty()
    }

    fun getRectResolution(): Rect {
        // Returns the part of the window not covered by system bars or the soft keyboard, in
        // window coordinates.
        val rect = Rect()
        val smgCI = App.globalState
        val decoreView: View = smgCI.mainActivity.window.decorView

        // Rect will be populated with the coordinates of your view that area
        // still visible.
        decoreView.getWindowVisibleDisplayFrame(rect)
        return rect
    }

    /**
     * Both safe-area getters are constants that return 0 on every device.
     */
    fun getSafeAreaHeightD (): Float = 0F

    fun getSafeAreaWidthD (): Float = 0F

    private fun getScreenRatio(): Double {
        // Width over height of the real size in the current orientation; for example 1080 / 2520 ≈
        // 0.4286. In landscape the ratio is above 1, so none of the fold bands can match.
        val (width, height) = App.mainActivity.windowManager.currentDeviceRealSize()
        return width.toDouble() / height
    }

    // 뷰를 JPEG 로 압축하여 Base64 문자열로 반환
    private fun getScreenShot(view: View): String {
        // The view's bitmap is compressed to JPEG and then recycled. The bytes are Base64-encoded
        // with NO_WRAP, so there are no line breaks. Any failure is logged and gives "".
        return kotlin.runCatching {
            val bitmap = Util.getBitmap(view)
            val bytes = Util.getCompressedByteArray(bitmap, Bitmap.CompressFormat.JPEG)
            bitmap.recycle()
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }.onFailure {
            DLog.e(this, it.stackTraceToString())
        }.getOrDefault("")
    }

    fun getScreenShotD(): String {
        val decorView: View = App.mainActivity.window.decorView

        return getScreenShot(decorView)
    }

    fun getScreenShotD(_compId: String): String {
        //앱 스크린샷 추가
        val view = App.mainActivity.mainLayout.findCompById(_compId) { true }
        view?.let {
            return getScreenShot(view)
        }
        return ""
    }

    /**
     * 화면 크기(dp)를 JSON 문자열로 반환한다.
     * [MainActivity] 가 없는 경우 빈 문자열.
     */
    fun getScreenSizeD(byDPI: Boolean = true): String {
        // Returns "" when there is no activity. With byDPI=true it uses the stored pixel size and
        // swaps width and height when isLandscape is true; with false it uses the current
        // GlobalHeader frame size. Values go out in dp as strings: 1080 px at density 3 becomes
        // "360.0".
        return App.mainActivity?.let {
            it.windowManager.defaultDisplay.getSize(Point())
            val rScreenWidth = (if (byDPI) { if (isLandscape()) deviceHeightPixels else deviceWidthPixels } else { GlobalHeader.frameWidthPx }).toFloat()
            val rScreenHeight = (if (byDPI) { if (isLandscape()) deviceWidthPixels else deviceHeightPixels } else { GlobalHeader.frameHeightPx }).toFloat()

            val fWidth = Util.px2dp(it, rScreenWidth)
            val fHeight = Util.px2dp(it, rScreenHeight)

            val jScreenSize = JSONObject()
            jScreenSize.put("fWidth", "" + fWidth)
            jScreenSize.put("fHeight", "" + fHeight)
            jScreenSize.toString()
        } ?: ""
    }

    fun getScreenWidthRatio(): Float {
        // 0.4 is used only when the height reads 0; otherwise the ratio is width / height, so 1080
        // × 2400 gives 0.45.
        var ratio = 0.4f
        if (getDeviceHeightD() != 0) {
            ratio = getDeviceWidthD().toFloat() / getDeviceHeightD()
        }
        return ratio
    }

    fun getSystemFontD(): Boolean {
        return DFontManager.getSystemFont()
    }

    // Font 확대값 반환
    fun getSystemFontScaleD(): String {
        // The user's font scale as text, for example "1.3"; any exception gives "1.0".
        return try {
            App.mainActivity.resources.configuration.fontScale.toString()
        } catch (e: Exception) {
            "1.0"
        }
    }

    fun getSystemFontSizeD(): Boolean {
        return DFontManager.getSystemFontSize()
    }

    // 통신사 명 반환
    fun getTelephoneCompanyD(): String {
        val smgCI = App.globalState
        val tm = smgCI.mainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperatorName
    }

    // 단말 전화번호를 "P" + 숫자 형태(최대 12자)로 반환
    fun getTelephoneNumberD(): String {
        // Needs at least one of the listed permissions; API 30+ also accepts READ_PHONE_NUMBERS.
        // Missing permissions, a null number, numbers shorter than three chars and other
        // exceptions all give "".
        return try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                if(!DPermissionManager.checkPermission(Manifest.permission.READ_SMS) && !DPermissionManager.checkPermission(Manifest.permission.READ_PHONE_NUMBERS) && !DPermissionManager.checkPermission(Manifest.permission.READ_PHONE_STATE)){
                    return ""
                }
            } else {
                if(!DPermissionManager.checkPermission(Manifest.permission.READ_SMS) && !DPermissionManager.checkPermission(Manifest.permission.READ_PHONE_STATE)){
                    return ""
                }
            }
            val smgCI = App.globalState
            val manager = smgCI.mainActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var tel = manager.line1Number
            var temp = tel.substring(0, 2)

            // A leading "82" or "+82" is replaced by "0". "+821012345678" fails the first test
            // ("+8"), passes the second and becomes "01012345678", which ends as "P01012345678".
            // take(12) keeps "P" plus at most 11 digits.
            if(temp == "82"){
                temp = tel.substring(2)
                tel = "0$temp"
            }

            temp = tel.substring(0, 3)
            if(temp == "+82"){
                temp = tel.substring(3)
                tel = "0$temp"
            }

            tel = removeExceptNumber(tel)
            tel = if(isValidString(tel)) { "P$tel" } else { "" }
            tel.take(12)
        } catch (e: Exception) {
            ""
        }
    }

    // 숫자만 남긴다. 숫자가 없으면 "0"
    private fun removeExceptNumber(value: String): String {
        // Keeps only ASCII digits: "010-1234" becomes "0101234". Input with no digits becomes "0",
        // which isValidString then rejects.
        val buffer = StringBuffer("")
        for (c in value) {
            if (c >= '0' && c <= '9') {
                buffer.append(c)
            }
        }
        if (buffer.toString() == "") {
            buffer.append("0")
        }
        return buffer.toString()
    }

    // 비어있지 않고 '0' 이외의 문자가 있으면 유효
    private fun isValidString(value: String?): Boolean {
        // Null or "" is invalid, and so is any string made only of '0' characters: "000" is false
        // and "0010" is true.
        if (value.isNullOrEmpty()) {
            return false
        }
        for (c in value) {
            if (c != '0') {
                return true
            }
        }
        return false
    }

    private fun isScreenshotPath(path: String?): Boolean {
        return path != null && path.contains("/screenshots/", ignoreCase = true)
    }

    // 앱 고유 ID 반환 (없으면 발행 후 저장)
    fun getUUIDD(): String {
        // The preference is read only while uniqueID is null. A random UUID is generated and
        // stored only when that lookup returns a non-null empty string. A null lookup result is
        // returned as "" and read again on the next call.
        if (uniqueID == null) {
            val smgCI = App.globalState
            uniqueID = DGlobalDataUtil.getPreferenceString(smgCI.mainActivity, "uniqueID")
            if (uniqueID != null && uniqueID!!.isEmpty()) {
                uniqueID = UUID.randomUUID().toString()
                DGlobalDataUtil.setPreferenceString(smgCI.mainActivity, "uniqueID", uniqueID!!)
            }
        }

        return uniqueID ?: ""
    }

    fun getV3CheckStatusD() : String {
        val smgCI = App.globalState
        // If getInstance returns null, the safe call yields null and toString() turns it into the
        // text "null".
        return V3Interface.getInstance(smgCI.mainActivity)?.getV3CheckStatus(smgCI.mainActivity).toString()
    }

    // V3 Engine
    fun getV3DeviceInfoD() {
        val smgCI = App.globalState
        val v3 = V3Interface.getInstance(smgCI.mainActivity)

        // Returns quietly when the safe call chain gives a non-null result; the log line is
        // written whenever it gives null.
        if (v3?.requestDeviceInfo() != null) {
            return
        }

        DLog.e(this@DDeviceManager, "V3Interface instance is null")
    }

    // vh사이즈 값 반환
    fun getVhSizeD(value: String): Float {
        val smgCI = App.globalState
        val vhSize = DValue.createWithString(value)
        // The vh size is converted through DValue, with 0 used when it cannot be read, then turned
        // into pixels and finally into dp.
        var fSize = Util.calculateVhToPx(vhSize?.floatValue ?: 0f).toFloat()
        fSize = Util.px2dp(smgCI.mainActivity, fSize)
        return fSize
    }

    /**
     * vw사이즈 값 반환
    */
    fun getVwSizeD(value: String): Float {
        val smgCI = App.globalState

        // 길이값을 float 형으로 변환
        val vwSize = DValue.createWithString(value)
        var fSize = Util.calculateVwToPx(vwSize?.floatValue ?: 0F).toFloat()

        // calculateVwToPx에서 계산된 px값을 dp로 변환한다.
        fSize = Util.px2dp(smgCI.mainActivity, fSize)

        return fSize
    }

    fun getWingTelephoneNumberD(): String {
        // A stored number of 10 or more chars is returned unchanged, for example "P01012345678".
        // Otherwise the first 12 hex chars of the hashed device ID are used. The IP branch runs
        // only when hashing returned "", and 15 chars is the longest dotted IPv4 form.
        return if (telephoneNumber.length < 10) {
            var tempStr: String = getCombinedDeviceIdD().trim()
            if (tempStr.isNotEmpty()) {
                if (tempStr.length > 12) {
                    tempStr = tempStr.substring(0, 12)
                }
            } else {
                tempStr = getIPAddressD()
                if (tempStr.length > 0) {
                    if (tempStr.length > 15) {
                        tempStr = tempStr.substring(0, 15)
                    }
                } else {
                    tempStr = "000000000000000"
                }
            }
            tempStr
        } else {
            telephoneNumber
        }
    }

    fun gotoOverlaySettingD() {
        val smgCI = App.globalState
        // Opens the system overlay-permission screen for this package; nothing here waits for a
        // result, and isOverlayPermissionGrantedD must be called afterwards to see the outcome.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + smgCI.instance.packageName))
        smgCI.mainActivity.startActivity(intent)
    }

    /**
     * 메인 프레임에서 햅틱 피드백을 실행한다.
     */
    fun hapticFeedbackD() {
        // FLAG_IGNORE_GLOBAL_SETTING asks the view to give feedback even when the user has turned
        // haptic feedback off in system settings.
        App.mainActivity.mainFrame.performHapticFeedback(
            HapticFeedbackConstants.VIRTUAL_KEY,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }

    fun initADID() {
        val smgCI = App.globalState
        // The stored ID is loaded first, so device-ID calls made before the background lookup ends
        // still see the last saved value; AIDTask then refreshes it.
        adid = DGlobalDataUtil.getPreferenceString(smgCI.mainActivity, "CONF_ADVERTISING_ID").toString()
        AIDTask(smgCI.mainActivity).execute()
    }

    // 화면 자동회전 설정 변경 감지
    fun initContentObserver() {
        val smgCI = App.globalState
        // onChange only calls super, so the registered observer has no effect of its own. On a
        // registration failure the field is set back to null so unregisterContentObserver skips
        // it.
        rotationObserver = object : ContentObserver(smgCI.mainHandler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
            }
        }
        kotlin.runCatching {
            smgCI.mainActivity.contentResolver.registerContentObserver(
                /* uri = */ Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                /* notifyForDescendants = */ true,
                /* observer = */ rotationObserver!!
            )
        }.onFailure {
            DLog.e(this, it.stackTraceToString())
            rotationObserver = null
        }
    }

    fun initScreenSize() {
        val displayMetrics = DisplayMetrics()
        // These are the app-area metrics of the default display. resetScreenSize stores them and
        // derives the GlobalHeader frame sizes from them.
        App.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // 화면 파라메터 전역정보 저장
        resetScreenSize(width, height)
    }

    fun installV3D() {
        val smgCI = App.globalState

        val v3 = V3Interface.getInstance(smgCI.mainActivity)
        v3?.installV3(smgCI.mainActivity)
    }

    /** 화면 비율로 접힌 상태의 갤럭시 폴드인지 판단한다. */
    fun isClosedGalaxyFold() : Boolean {
        // true when the portrait real-size ratio falls in any of four narrow bands; for example
        // 840 / 1960 = 0.42857 lands in the first band, 0.4285–0.429.
        val screenRatio = getScreenRatio()

        var isFold1: Boolean = isClosedGalaxyFold1(screenRatio)
        var isFold2: Boolean = isClosedGalaxyFold2(screenRatio)
        var isFold3: Boolean = isClosedGalaxyFold3(screenRatio)
        var isFold4: Boolean = isClosedGalaxyFold4(screenRatio)

        return isFold1 || isFold2 || isFold3 || isFold4
    }

    private fun isClosedGalaxyFold1(screenRatio : Double) : Boolean {

        if(screenRatio >= 0.4285 && screenRatio <= 0.429
        ) {
            return true
        }

        return false
    }

    private fun isClosedGalaxyFold2(screenRatio : Double) : Boolean {
        if(screenRatio >= 0.3605 && screenRatio <= 0.3615
        ) {
            return true
        }

        return false
    }

    private fun isClosedGalaxyFold3(screenRatio : Double) : Boolean {
        if(screenRatio >= 0.3660 && screenRatio <= 0.3675) {
            return true
        }

        return false
    }

    private fun isClosedGalaxyFold4(screenRatio : Double) : Boolean {
        if(screenRatio >= 0.390 && screenRatio <= 0.3905) {
            return true
        }

        return false
    }

    /** 배터리 최적화 예외 여부. 확인 실패 시 true */
    fun isIgnoringBatteryOptimizationsD() : Boolean {
       var bIgnore = false
       try {
           val packageName = App.instance.applicationContext.packageName
           val pm = App.instance.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
           bIgnore = pm.isIgnoringBatteryOptimizations(packageName)
       } catch (e: Throwable) {
           bIgnore = true

           DLog.e(this,  "" + e.stackTraceToString())
       }

       return bIgnore
    }

    fun isKeyboardDetectionEnabledD(): Boolean = KeyboardVisibilityUtils.detectionEnabled

    fun isLowMemoryDeviceD(): Boolean = false

    fun isNeedUpdateV3D(): Boolean {
        val smgCI = App.globalState

        val v3 = V3Interface.getInstance(smgCI.mainActivity)
        return v3?.needUpdateV3(smgCI.mainActivity) ?: false
    }

    fun isNetworkAvailableD(): Boolean {
        return NetUtils.isAvailableNetwork()
    }

    fun isOverlayPermissionGrantedD() = android.provider.Settings.canDrawOverlays(App.mainActivity)

    /**
     * 화면 크기 구성이 LARGE 이상이거나 대각선 길이가 7인치 이상이면 태블릿으로 판단한다.
     */
    fun isTabletD(): Boolean {

        val smgCI = App.globalState

        // Example of the diagonal test: 1200 × 1920 px at 240 dpi is 5 × 8 inches, and hypot gives
        // about 9.43, which is ≥ 7 and so counts as a tablet.
        val smallestWidth = smgCI.mainActivity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if(smallestWidth == Configuration.SCREENLAYOUT_SIZE_LARGE
            || smallestWidth == Configuration.SCREENLAYOUT_SIZE_XLARGE) return true

        val windowManager = smgCI.mainActivity.windowManager
        val (screenWidth, screenHeight) = windowManager.currentDeviceRealSize()

        val diagonalIstd = kotlin.math.hypot(
            (screenWidth / smgCI.mainActivity.resources.displayMetrics.xdpi).toDouble(),
            (screenHeight / smgCI.mainActivity.resources.displayMetrics.ydpi).toDouble()
        )

        // 7인치 이상의 화면은 큰 화면으로 판단.
        return diagonalIstd >= 7
    }

    fun isTabletSize(): Boolean {
        return isTabletD()
    }

    fun isTabletSizeV2(): Boolean {
        return isTabletV2D()
    }

    fun isTabletV2D(): Boolean {
        val smgCI = App.globalState
        // A smallest width of 0 (undefined) or ≥ 600 dp counts. Returns true at once only when
        // that holds and the layout size is LARGE or XLARGE; any other combination, such as 600 dp
        // with a NORMAL layout, falls back to the 7-inch diagonal test.
        val minScreenWidth = smgCI.mainActivity.resources.configuration.smallestScreenWidthDp
        val isTAB = minScreenWidth == 0 || minScreenWidth >= 600

        val screenSize = smgCI.mainActivity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        if ((screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE
            && screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE)
            || !isTAB
        ) {
            val windowManager = smgCI.mainActivity.windowManager
            val (screenWidth, screenHeight) = windowManager.currentDeviceRealSize()

            val diagonalIstd = kotlin.math.hypot(
                (screenWidth / smgCI.mainActivity.resources.displayMetrics.xdpi).toDouble(),
                (screenHeight / smgCI.mainActivity.resources.displayMetrics.ydpi).toDouble()
            )

            return diagonalIstd >= 7
        }
        return true
    }

    /**
     * 확장 뷰 표시 여부. 화면 세로/가로 비율이 1.3 미만이면 true.
     */
    fun shouldShowExtView (): Boolean {
        val screenWindowManager: Display? = App.mainActivity.windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        screenWindowManager?.getMetrics(displayMetrics)
        // Height over width of the app-area metrics. A 1080 × 2400 portrait phone gives 2.22,
        // which is false; in landscape the same phone gives 0.45, which is true. With a null
        // display the metrics stay 0, 0/0 is NaN, and NaN < 1.3 is false.
        val calRatio = displayMetrics.heightPixels.toFloat() / displayMetrics.widthPixels.toFloat()
        return calRatio < 1.3
    }

    fun loadLanguageMapD(_fileName: String) {
        try {
            // 언어변경 완료 체크를 위함
            App.appTag = _fileName.split("_")[1].split(".")[0]
        } catch (e: Exception) {
            DLog.e(this, e.toString())
        }

        val path = App.DCore.getContentsPath() + "/lang/"
        val file = File(path + _fileName)

        if (file.exists()) {
            try {
                // Gson parses into langMap's runtime class and replaces the whole map. A missing
                // file leaves the map unchanged, and only FileNotFoundException is caught here.
                DResourceManager.langMap = Gson().fromJson(file.readText(), DResourceManager.langMap.javaClass)
            } catch (e: FileNotFoundException) {
                DLog.e(this, "" + e.toString())
            }
        }
    }

    fun moveToBackgroundD() {
        // Starting the home screen sends the app to the background without finishing the activity.
        val i = Intent(Intent.ACTION_MAIN)
        i.addCategory(Intent.CATEGORY_HOME)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        App.mainActivity.startActivity(i)
    }

    @Deprecated("not supported function")
    fun onV3StartD() {
        DLog.e(this@DDeviceManager, "Deprecated, not supported function")
    }

    fun openSettingBioMetricD() {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(Settings.ACTION_FINGERPRINT_ENROLL)
            } else {
                Intent(Settings.ACTION_FINGERPRINT_ENROLL)
            }
            App.mainActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no enrolment screen can handle the intent, the app-management settings screen is
            // opened instead; that second start is not wrapped in a try.
            Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).also {
                App.mainActivity.startActivity(it)
            }
        }
    }

    /**
     * 알림 효과(진동/사운드) 실행. _delayTime(ms) 동안은 재실행하지 않는다.
     */
    fun playNotiEffectD(_vibrate: Boolean, sound: String, _delayTime: Int) {
        // A throttle gate: while it is closed, calls return without any effect. A positive delay
        // closes the gate, and a main-handler post reopens it; with 3000 ms, calls in the next 3 s
        // are dropped. A delay of 0 or less leaves it open. An empty sound string plays the
        // default notification sound.
        if (!isNotiEffectAvailable) {
            return
        }

        if (_delayTime > 0) {
            App.mainHandler.postDelayed({ isNotiEffectAvailable = true }, _delayTime.toLong())
            isNotiEffectAvailable = false
        } else {
            isNotiEffectAvailable = true
        }

        playEffect(_vibrate, true, sound)
    }


    /**
     * Gate used by playNotiEffectD; it is written by the caller's thread and by the delayed post
     * on App.mainHandler.
     */
    var isNotiEffectAvailable = true

    // 화면 캡처 중에는 방향 센서를 따르지 않는다 (DSensorManager)
    var isCaptured = false

    // ************************** 사운드/진동 **************************
    private fun playEffect(_vibrate: Boolean, _sound: Boolean, _soundName: String = "") {
        if (_vibrate) {
            val smgCI = App.globalState
            val v = smgCI.mainActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.let{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A waveform alternates off and on durations starting with off, and -1 means
                    // no repeat. So this waits 800 ms, vibrates 800 ms, then stays silent for 10
                    // s. Before API 26 the call is a single immediate 800 ms buzz.
                    it.vibrate(VibrationEffect.createWaveform(longArrayOf(800, 800, 10_000,), -1))
                } else {
                    it.vibrate(800)
                }
            }
        }

        if (_sound) {
            val soundUri = if (_soundName.isEmpty()) {
                RingtoneManager.getActualDefaultRingtoneUri(App.instance.applicationContext.applicationContext, RingtoneManager.TYPE_NOTIFICATION)
            } else {
                Uri.parse(_soundName)
            }

            // A new MediaPlayer is created per call and released in its completion listener.
            // prepare() loads the source synchronously, blocking the calling thread until the
            // sound is ready.
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer.setDataSource(App.instance.applicationContext.applicationContext, soundUri)
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
        }
    }

    fun resetKeyboardDetectionD() {
        try {
            App.mainActivity.initKeyboardVisibility()
        } catch (e: Throwable) {
            DLog.e(this, "" + e.stackTraceToString())
        }
    }

    // ------------------------------------------------------
    fun resetScreenSize(deviceWidthPixels: Int, deviceHeightPixels: Int) {
        // Stores the pixel size, copies it to the tablet fields when isTabletSize() holds, and
        // reads the status-bar height from the android dimen resource. It then sets the narrow and
        // wide frame sizes from the first rule that applies. Each return below skips the remaining
        // rules.
        DDeviceManager.deviceWidthPixels = deviceWidthPixels
        DDeviceManager.deviceHeightPixels = deviceHeightPixels

        if (isTabletSize()) {
            GlobalHeader.tabletWidthPx = deviceWidthPixels
            GlobalHeader.tabletHeightPx = deviceHeightPixels
        }

        DLog.d(this@DDeviceManager, "Build.MODEL : ${Build.MODEL}")
        DLog.d(this@DDeviceManager, "GlobalHeader.tabletWidthPx : ${GlobalHeader.tabletWidthPx}")
        DLog.d(this@DDeviceManager, "GlobalHeader.tabletHeightPx : ${GlobalHeader.tabletHeightPx}")

        // 상태바 높이 저장
        val smgCI = App.globalState
        var screenheight = -1
        val resourceId = smgCI.mainActivity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            screenheight = smgCI.mainActivity.resources.getDimensionPixelSize(resourceId)
            GlobalHeader.portStatusbarHeightPx = screenheight
        }

        try {
            val model = getDeviceNameD()
            val triggerItems = DGlobalDataUtil.getGlobalDataJsonArray("MODEL_SPECIAL")
            // Each MODEL_SPECIAL entry is [model, narrow, wide] and is matched against Build.MODEL
            // exactly, case included.
            for (index in 0 until triggerItems.length()) {
                val trigger = triggerItems.getJSONArray(index)
                if (model.compareTo(trigger[0].toString()) == 0) {
                    GlobalHeader.narrowFrameSize = trigger[1].toString().toInt()
                    GlobalHeader.wideFrameSize = trigger[2].toString().toInt()
                    return
                }
            }

            // 해상도별로 지정된 프레임 크기가 있으면 그 값을 적용한다.
            val screenTriggerItems = DGlobalDataUtil.getGlobalDataJsonArray("SCREEN_SPECIAL")
            val displayMetrics = DisplayMetrics()
            smgCI.mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            for (index in 0 until screenTriggerItems.length()) {
                // Each SCREEN_SPECIAL entry is [width, height, narrow, wide] and is matched
                // against the current app-area metrics.
                val trigger = screenTriggerItems.getJSONArray(index)
                val width = trigger[0].toString().toInt()
                val height = trigger[1].toString().toInt()
                if (width == displayMetrics.widthPixels && height == displayMetrics.heightPixels) {
                    GlobalHeader.narrowFrameSize = trigger[2].toString().toInt()
                    GlobalHeader.wideFrameSize = trigger[3].toString().toInt()
                    return
                }
            }

            val width: Int
            val height: Int

            // 태블릿이거나 멀티창일때는 태블릿용 비율 적용
            if (isTabletSize() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && smgCI.mainActivity.isInMultiWindowMode)) {
                var screenRate = getCustomScreenRateForTabletD()
                if (screenRate == -1f) {
                    screenRate = 2f
                }

                width = Math.min((getDeviceHeightD() / screenRate).toInt(), getDeviceWidthD())
                height = getDeviceHeightD()
            } else {
                var screenRate = getCustomScreenRateD()
                width = when (screenRate != -1f) {
                    true -> {
                        (getDeviceWidthD() / screenRate).toInt()
                    }
                    false -> {
                        getDeviceWidthD()
                    }
                }
                height = when (screenRate != -1f) {
                    true -> {
                        (getDeviceHeightD() / screenRate).toInt()
                    }
                    false -> {
                        getDeviceHeightD()
                    }
                }
            }
            // When the computed width equals the current frameWidthPx it is stored one pixel
            // larger; for example 1080 becomes 1081.
            GlobalHeader.narrowFrameSize = if (width == GlobalHeader.frameWidthPx) width + 1 else width
            GlobalHeader.wideFrameSize = height
        } catch (e: Exception) {
            // A malformed entry or a non-numeric field ends here, keeping any frame sizes already
            // set before the failure.
            DLog.d(this@DDeviceManager, e.toString())
        }
    }

    /**
     * baseFrame 레이아웃을 다시 잡고, 팝업과 화면의 컴포넌트 폰트/크기를 갱신한 뒤 onResize 이벤트를 보낸다.
     */
    fun resetUID() {
        // Anchors mainLayout's right edge to the parent's left. After 500 ms it restores
        // right-to-right, forcing two layout changes, then refreshes popups and the direct
        // ViewGroup children. 100 ms after that, if a view is current, it sends onResize with the
        // stored pixel size in dp as numbers, not strings.
        var layoutParams = App.mainActivity.mainLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.rightToRight = -1
        layoutParams.rightToLeft = ConstraintLayout.LayoutParams.PARENT_ID
        App.mainActivity.mainLayout.layoutParams = layoutParams

        App.mainHandler.postDelayed({
            layoutParams = App.mainActivity.mainLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.rightToLeft = -1
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            App.mainActivity.mainLayout.layoutParams = layoutParams

            DPopupManager.popupList.forEach { popup ->
                resetUi(popup.mPopupRoot)
            }

            App.mainActivity.mainLayout.children.forEach { view ->
                if (view is ViewGroup) {
                    resetUi(view)
                }
            }

            App.mainHandler.postDelayed({
                // The resize event is sent only when the core reports a current view ID above 0.
                if (App.DCore.getCrntViewId() > 0) {
                    val jResize = JSONObject().apply {
                        put("fWidth", Util.px2dp(App.mainActivity, deviceWidthPixels.toFloat()))
                        put("fHeight", Util.px2dp(App.mainActivity, deviceHeightPixels.toFloat()))
                    }

                    App.apply {
                        val jEventData = JSONObject().apply {
                            put("event_name", "onResize")
                            put("data", jResize.toString())
                        }.toString()

                        Util.sendCoreEvent(-1, -1, 1005, jEventData)
                    }
                }
            }, 100)
        }, 500)
    }

    // 하위 컴포넌트의 폰트/크기를 다시 적용한다.
    private fun resetUi(baseFrame : ViewGroup) {
        // when stops at the first matching branch, so a child handled by a component branch is not
        // descended into. Only other ViewGroups are recursed into and then given requestLayout.
        for (child in baseFrame.children) {
            when(child) {
                is DLabel -> {
                    child.setFontWeightD("")
                    child.resetSize()
                }
                is DInput -> {
                    val edtText : DInput = child as DInput
                    edtText.setFontWeightD("")
                }
                is DCheckBox -> {
                    child.resetFontWeight()
                    child.getLabel().resetSize()
                }
                is DCheckBoxItem -> {
                    child.label.setFontWeightD("")
                    child.label.resetSize()
                }
                is DRadioBox -> {
                    child.resetFontWeight()
                    child.getLabel().resetSize()
                }
                is DRadioBoxItem -> {
                    child.label.setFontWeightD("")
                    child.label.resetSize()
                }
                is DButton -> {
                    child.label.setFontWeightD("")
                    child.label.resetSize()
                }
                is DTab -> {
                    child.updateBackground()
                }
                is DDateTimePicker -> {
                    child.updateNumberPickerView()
                }
                is DChart -> {
                    child.updateFont()
                }
                is DSlideButton -> {
                    child.setFontSize()
                }
                is ViewGroup -> {
                    resetUi(child)
                    child.requestLayout()
                }
            }
        }
    }

    /**
     * 데이터를 저장한 뒤 앱을 재시작한다.
     */
    fun restartAppD() {
        restartAppD(true)
    }

    /**
     * isBkReset=false skips saving the data file. The activity is recreated 500 ms later on the UI
     * thread.
     */
    fun restartAppD(isBkReset: Boolean) {
        if (!DResourceManager.isModeChanged) {
            DResourceManager.setSplashImagePath()
        }

        if (isBkReset) {
            App.DCore.saveDataFile()
        }

        App.mainHandler.postDelayed({
            App.mainActivity.runOnUiThread(Runnable {
                App.mainActivity.recreate()
            })
        }, 500)
    }

    // 뷰를 PNG 로 갤러리(Pictures)에 저장
    private fun saveScreenShot(view: View): Boolean {
        // Inserts a Pictures entry named with the current date-time and writes the view as a PNG.
        // A null row URI or output stream gives false, and any exception is logged and gives
        // false.
        return kotlin.runCatching {
            val context = view.context
            val bitmap = Util.getBitmap(view)
            val fileName = "Thumb_ScreenShot_" + DDateUtil.getCurrentDateTime() + ".png"
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            values.put(MediaStore.MediaColumns.WIDTH, bitmap.width)
            values.put(MediaStore.MediaColumns.HEIGHT, bitmap.height)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            val stream = context.contentResolver.openOutputStream(uri)
                ?: return@runCatching false
            stream.use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                bitmap.recycle()
            }
            true
        }.onFailure {
            DLog.e(this, it.stackTraceToString())
        }.getOrDefault(false)
    }

    fun saveScreenShotD(): Boolean {
        val decorView: View = App.mainActivity.window.decorView

        return saveScreenShot(decorView)
    }

    fun saveScreenShotD(_compId: String): Boolean {
        // Uses the same first-match lookup as getScreenShotD(String); no match gives false.
        val view = App.mainActivity.mainLayout.findCompById(_compId) { true }
        view?.let {
            return saveScreenShot(view)
        }
        return false
    }

    /**
     * 크래시 로그 파일을 메일 앱으로 전송한다.
     */
    fun sendLogViaEmailD() {
        val smgCI = App.globalState
        // The attachment is shared through FileProvider. The authority string must match a
        // provider whose path configuration covers the contents folder; only FileNotFoundException
        // is caught. A missing file shows a toast instead.
        val attachment = File(smgCI.DCore.getContentsPath() + "/crash_log.txt")
        if (attachment.exists()) {
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.setType("text/plain")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("log-report@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "send log")
                intent.putExtra(Intent.EXTRA_TEXT, "log")
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(smgCI.mainActivity, "com.obvatro.heromts", attachment))
                smgCI.mainActivity.startActivity(Intent.createChooser(intent, "Choose Email App"))
            } catch (e: FileNotFoundException) {
                DLog.e(this, "" + e.toString())
            }
        } else {
            DPopupManager.showToastPopupD("no log file", 1)
        }
    }

    fun sendProcessLog() {
        // The accumulated log becomes the message of a non-fatal Crashlytics exception. processLog
        // is not cleared, so later sends include earlier entries.
        FirebaseCrashlytics.getInstance().recordException(FirebaseLog(processLog))
    }

    /**
     * Exists only to carry the log text as an exception message for Crashlytics.
     */
    class FirebaseLog(log: String) : Exception(log)

    // 클립보드에 주소값 저장
    fun setClipBoardLinkD(_strData: String) {
        val svc = App.instance.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE)
        val clipboardManager: ClipboardManager = svc as ClipboardManager

        /**
         * An empty string leaves the clipboard unchanged, unlike clearClipBoardDataD.
         */
        if (_strData.isNotEmpty()) {
            // 클립보드에 링크 설정
            val clipdata = ClipData.newPlainText("MyData", _strData)
            clipboardManager.setPrimaryClip(clipdata)
        }
    }

    fun setCustomScreenRateD(_customScreenRate: Float) {
        val key: String = DGlobalDataUtil.getEasyModePreferenceKey("SETTING_KEY_CUSTOM_SCREEN_RATE")
        DGlobalDataUtil.setPreferenceFloat(App.mainActivity, key, _customScreenRate)
    }

    // custom screen size값 적용
    fun setCustomScreenRateForTabletD(_customScreenRate: Float) {
        val key: String = DGlobalDataUtil.getEasyModePreferenceKey("SETTING_KEY_CUSTOM_SCREEN_RATE_FOR_TABLET")
        DGlobalDataUtil.setPreferenceFloat(App.mainActivity, key, _customScreenRate)
    }

    fun setExtendScreenWeightD(_weight: Float) {
        App.mainActivity.extendScreenWeight = _weight
    }

    fun setFontRatioD(_value: Int) {
        // Inverse of getFontRatioD: 120 becomes 1.2.
        val value = _value.toFloat() / 100
        DFontManager.setFontRatio(value)
    }

    fun setForceBoldFontD(_value: Boolean) {
        DFontManager.setForceBoldFont(_value)
    }

    fun setForceBoldFontSystemD(_value: Boolean) {
        DFontManager.setForceBoldFontSystem(_value)
    }

    fun setOverlayIconAlphaD(_alphaValue: Float) {
        DGlobalDataUtil.setPreferenceFloat(App.mainActivity, "KEY_OVERLAY_ICON_ALPHA", _alphaValue)
    }

    fun setOverlayIconImgD(img: String) {
        IsOverlayIconChanged = true
        // The image string is trimmed before saving, and the changed flag is raised for readers of
        // IsOverlayIconChanged.
        DGlobalDataUtil.setPreferenceString(App.mainActivity, "KEY_OVERLAY_ICON_IMG", img.trim())
    }

    fun setOverlayIconOnD(_isOn: Boolean) {
        DGlobalDataUtil.setPreferenceBoolean(App.mainActivity, "KEY_OVERLAY_ICON_ON", _isOn)
    }

    fun setProcessLogD(log: String) {
        // Entries are prefixed with " | ": starting from "", adding "A" then "B" gives " | A | B".
        processLog = "$processLog | $log"
    }

    fun setRotateD(_orientation: String) {
        try {
            // Any exception thrown during rotation is logged and not passed to the caller.
            handleOrientation(_orientation)
        } catch (e: Exception) {
            DLog.exception(this, e)
        }
    }

    /**
     * 요청된 방향으로 화면을 회전하고 프레임 크기를 바꾼다.
     */
    private fun handleOrientation(_orientation: String) {
        // The current state comes from requestedOrientation, not the actual rotation. "landscape"
        // and "portrait" do nothing when already in that state. "sensor-landscape" always applies
        // its sizes, but calls skipUiRefresh only when coming from a non-landscape request. Any
        // other string does nothing.
        val smgCI = App.globalState
        var isLandscape = false
        if (smgCI.mainActivity.requestedOrientation == SCREEN_ORIENTATION_LANDSCAPE
            || smgCI.mainActivity.requestedOrientation == SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || smgCI.mainActivity.requestedOrientation == SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        ) {
            isLandscape = true
        }

        when (_orientation) {
            DEVICE_LANDSCAPE -> {
                if (isLandscape) {
                    return
                }

                smgCI.mainActivity.rotateRequestTime = System.currentTimeMillis()

                // 회전시 값 자동 변경
                GlobalHeader.frameWidthPx = GlobalHeader.wideFrameSize
                GlobalHeader.frameHeightPx = GlobalHeader.narrowFrameSize
                GlobalHeader.statusbarHeightPx = GlobalHeader.landStatusbarHeightPx

                DPopupManager.hideCalendarPopupD()
                skipUiRefresh()

                if (DSensorManager.sensorOrientation == DSensorManager.Orientation.LANDSCAPE_LEFT) {
                    smgCI.mainActivity.requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE               // left
                } else {
                    smgCI.mainActivity.requestedOrientation = SCREEN_ORIENTATION_REVERSE_LANDSCAPE       // right
                }
            }
            DEVICE_PORTRAIT -> {
                if (!isLandscape) {
                    return
                }

                smgCI.mainActivity.rotateRequestTime = System.currentTimeMillis()

                // 회전시 값 자동 변경
                GlobalHeader.frameWidthPx = GlobalHeader.narrowFrameSize
                GlobalHeader.frameHeightPx = GlobalHeader.wideFrameSize
                GlobalHeader.statusbarHeightPx = GlobalHeader.portStatusbarHeightPx

                DPopupManager.hideCalendarPopupD()
                skipUiRefresh()

                smgCI.mainActivity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }
            "sensor-landscape" -> {
                smgCI.mainActivity.rotateRequestTime = System.currentTimeMillis()

                GlobalHeader.frameWidthPx = GlobalHeader.wideFrameSize
                GlobalHeader.frameHeightPx = GlobalHeader.narrowFrameSize
                GlobalHeader.statusbarHeightPx = GlobalHeader.landStatusbarHeightPx

                DPopupManager.hideCalendarPopupD()

                if (!isLandscape) {
                    skipUiRefresh()
                }

                smgCI.mainActivity.requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    fun setScreenTurnOnAlwaysD(_value: Boolean) {
        App.mainActivity.setScreenTurnOnAlways(_value)
    }

    fun setSoftInputModeD(mode: String) {
        val smgCI = App.globalState
        // The string must hold an integer made of SOFT_INPUT_* bits, for example "16" for
        // SOFT_INPUT_ADJUST_RESIZE; a non-numeric value throws.
        smgCI.mainActivity.window.setSoftInputMode(mode.toInt())
    }

    fun setSystemFontD(_value: Boolean) {
        // Turning the system font on or off also sets the system font-size flag to the same value;
        // setSystemFontSizeD changes only the size flag.
        DFontManager.setSystemFont(_value)
        DFontManager.setSystemFontSize(_value)
    }

    fun setSystemFontSizeD(_value: Boolean) {
        DFontManager.setSystemFontSize(_value)
    }

    fun setVibrateSoundD(_vibrate: Boolean, _sound: Boolean) {
        playEffect(_vibrate, _sound)
    }

    // 회전 요청 후 경과 시간에 비례해 UI 갱신을 잠시 건너뛴다.
    fun skipUiRefresh() {
        // Marks network and ad as ready, then measures the time since preRotateRequestTime. For a
        // new pre-orientation, a gap over 2500 ms sets firstRun false with a delay of 1.5% (4000
        // ms gives 60 ms). Otherwise a gap over 170 ms gives 15% (2000 ms gives 300 ms).
        // App.firstRun is set true after the delay, or immediately when the gap is under its
        // threshold.
        val smgCI = App.globalState

        smgCI.networkReady = true
        smgCI.adReady = true

        val diffTime = System.currentTimeMillis() - smgCI.mainActivity.preRotateRequestTime
        var delayTime = 0L

        if (smgCI.mainActivity.isNewCreatePreOrientation) {
            if (diffTime > 2500) {
                smgCI.firstRun = false
                delayTime = (diffTime * 0.015).toLong()
            }
        } else if (diffTime > 170) {
            smgCI.firstRun = false
            delayTime = (diffTime * 0.15).toLong()
        }

        smgCI.mainHandler.postDelayed({ App.firstRun = true }, delayTime)
    }

    fun startV3D() {
        val smgCI = App.globalState
        val v3 = V3Interface.getInstance(smgCI.mainActivity)
        v3?.let {
            // The real-time check starts only when isRunningV3 reports exactly false.
            if (v3.isRunningV3(smgCI.mainActivity) == false) {
                V3Interface.getInstance(smgCI.mainActivity)?.startV3CheckRealTime(smgCI.mainActivity, false) { }
            }
        }

    }

    fun startV3ThreatD() {
        val smgCI = App.globalState
        val v3 = V3Interface.getInstance(smgCI.mainActivity)
        v3?.startThreatAppScan(127)
    }

    fun stopV3D() {
        val smgCI = App.globalState

        val v3 = V3Interface.getInstance(smgCI.mainActivity)
        v3?.stopV3CheckRealTime(smgCI.mainActivity, false)
    }

    fun takeScreenshot(crop: Boolean = true, fullSize: Boolean = true): Bitmap? {
        // Writes to the same cache file that deleteSharedImageFile removes, and returns the Bitmap
        // to the caller, who then owns it.
        val screenShot = File(App.instance.cacheDir.path, "Thumb_ScreenShot.png")

        return takeScreenshot(screenShot, crop, fullSize)
    }

    /**
     * 화면을 Bitmap 으로 캡처한다.
     * crop 이 true 이면 파일로도 저장, fullSize 가 false 이면 높이를 가로의 4/3 이하로 제한.
     */
    private fun takeScreenshot(screenShot: File, crop: Boolean, fullSize: Boolean) : Bitmap? {

        val view = App.mainActivity.window.decorView.rootView
        val width = view.width

        val ratioHeight: Int = if (fullSize) {
            view.height
        } else {
            // With fullSize=false the height is capped at 4/3 of the width: 1080 wide and 2400
            // tall gives 1440.
            minOf(width * 4 / 3, view.height)
        }

        // Focus and the pressed state are cleared before drawing, so those highlights do not
        // appear in the captured image.
        view.clearFocus()
        view.isPressed = false

        view.invalidate()

        // A view that has not been laid out has width or height 0, and the method then returns
        // null without touching the file.
        if (width > 0 && ratioHeight > 0) {
            val bitmap = Bitmap.createBitmap(width, ratioHeight, Bitmap.Config.ARGB_8888)

            Canvas(bitmap).also {
                view.draw(it)
            }

            if(crop) {
                // The old file is deleted and rewritten. A write error is logged, and the bitmap
                // is still returned.
                try {
                    if (screenShot.exists()) {
                        screenShot.delete()
                    }

                    screenShot.outputStream().use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                } catch (e: Throwable) {
                    DLog.e(
                        File::class,
                        "" + e.stackTraceToString()
                    )
                }
            }

            return bitmap
        }

        return null
    }

    // check wifi state and enable wifi
    private fun toggleWiFi() {
        val smgCI = App.globalState
        val wifiManager = smgCI.mainActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Turns Wi-Fi on only when it is fully disabled, then loops on the calling thread until
        // connectionInfo reports a non-null MAC.
        if (wifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED) {
            wifiManager.isWifiEnabled = true

            // WIFI시스템서비스I/F값을 변경할때 실제적으로 반영시까지 시간차이가 발생한다.
            var macAddress: String? = ""
            do {
                val info = wifiManager.connectionInfo
                macAddress = info.macAddress
            } while (macAddress == null)
        }
    }

    fun unregisterContentObserver() {
        // Does nothing when no observer was registered; the field keeps its reference after
        // unregistering.
        rotationObserver?.also {
            App.mainActivity.contentResolver.unregisterContentObserver(it)
        }
    }

    // 광고 ID 조회 후 변경되었으면 저장
    class AIDTask (activity: MainActivity) : AsyncTask<Void?, Void?, String>() {
        /**
         * The weak reference keeps a pending task from holding the activity. The background lookup
         * uses App.instance, and the activity is needed only to save the result.
         */
        private val activityRef: WeakReference<MainActivity?> = WeakReference<MainActivity?>(activity)
        override fun doInBackground(vararg params: Void?): String {
            var adid = ""
            try {
                adid = AdvertisingIdClient.getAdvertisingIdInfo(App.instance).id as String
            } catch (e: Exception) {
                DLog.e(this@AIDTask, e.toString())
            }
            return adid
        }
        override fun onPostExecute(advertId: String) {
            val activity = activityRef.get()
            // onPostExecute runs on the main thread. adid is replaced and saved only when the new
            // ID is non-empty, differs from the current one and the activity still exists;
            // otherwise the loaded value stays.
            if (advertId.isNotEmpty()) {
                if (DDeviceManager.adid != advertId && activity != null) {
                    DDeviceManager.adid = advertId
                    DGlobalDataUtil.setPreferenceString(activity, "CONF_ADVERTISING_ID", DDeviceManager.adid)
                }
            }
        }
    }

}
