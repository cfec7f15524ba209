/*
 * Builds the app's single screen shell out of stacked frames: the main content, a tablet side
 * panel, popups, floating buttons, the keypad and a WebRTC area. It also forwards lifecycle, back,
 * rotation, fold, push and activity-result events to the platform core, mostly as JSON through
 * Util.sendCoreEvent. Startup is split: onCreate sets App.mainActivity and lays out the frames,
 * then a background coroutine builds the core, runs initApplication and starts the default-file
 * check. A what=1 "END" message through MainHandler completes startup and unlocks back handling
 * and the start and stop events. Screen sizes are kept in shared singletons (DDeviceManager,
 * GlobalHeader), which initFrameSize and the layout listener in measureScreenSize fill in. Other
 * components subscribe through four listener lists; activity results go to those subscribers
 * first, then to the built-in certificate, settings, contacts, image and QR branches.
 */
package com.obvatro

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.documentfile.provider.DocumentFile
import bio.face.FaceDetect
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.common.KeyboardVisibilityUtils
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.component.DDiv
import com.obvatro.component.DExtendLayout
import com.obvatro.component.DFloatingButton
import com.obvatro.component.DMainLayout
import com.obvatro.component.DPopup
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.interfaces.DCoreInterface
import com.obvatro.interfaces.DNativeInterface
import com.obvatro.keypad.TransEzKeypadView
import com.obvatro.manager.DAIManager
import com.obvatro.manager.DAppLinkManager
import com.obvatro.manager.DCertificationManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DEzCertificationManager
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPermissionManager
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DPushManager
import com.obvatro.manager.DQrManager
import com.obvatro.manager.DSensorManager
import com.obvatro.remotebiotp.BIOTPRemoteListener
import com.obvatro.push.FirebasePushServiceInitializer
import com.obvatro.remotebiotp.BIOTPRemoteService
import com.obvatro.sms.SmsBroadcastReceiver
import com.obvatro.v3.V3Interface
import com.obvatro.view.DStartCheck_PopupView
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses must supply startOcr and stopOcr. Implementing ComponentCallbacks2 is what routes
 * onTrimMemory here, and the class keeps a single instance reference in App.mainActivity, which
 * most of the methods below read instead of this.
 */
abstract class MainActivity : AppCompatActivity(), ComponentCallbacks2 {
    companion object {

        init{
            // Runs once, when the class is first initialized, so the native library is loaded
            // before any instance exists. If the library cannot be found, UnsatisfiedLinkError is
            // thrown and the activity cannot be created.
            System.loadLibrary("mp_common")
        }
        /**
         * Shared across instances because it lives in the companion. The 9998 branch of
         * onActivityResult uses it as the returned value when the result intent carries no data,
         * and while it is null that branch sends nothing to mFilePathCallback.
         */
        var mCapturedImageURI = null as Uri?

    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // UI resources
    //////////////////////////////////////////////////////////////////////////////////////////
    lateinit var webRTCFrame: FrameLayout                 // WebRTC 화면
    /**
     * Only used as the view whose global layout pass triggers measureScreenSize's size capture.
     */
    lateinit var rootFrame: FrameLayout
    /**
     * Its measured width and height become DDeviceManager.deviceWidthPixels and
     * deviceHeightPixels, and extendScreenVisible changes its horizontal weight to share the row
     * with extendFrame.
     */
    lateinit var mainLayout: FrameLayout				  // main 화면
    /**
     * Shifted up by the keyboard height when no popup is shown. It is also hidden by onTrimMemory
     * and made visible by setRemoveLauncherView, which relies on it starting out not visible.
     */
    lateinit var mainFrame: DMainLayout					  // main DOM Tree
    /**
     * Takes extendScreenWeight of the row while the side panel is shown and weight 0 otherwise.
     * Its width is copied into the end margins of the overlay frames.
     */
    lateinit var extendFrame: DExtendLayout               // 태블릿 확장화면 DOM Tree
    /**
     * getPopupFrame hands this same frame to every popup. initKeyboardVisibility checks its child
     * count to decide whether the popup layer or mainFrame moves with the keyboard.
     */
    lateinit var popupFrame: FrameLayout                  // popup 화면 Tree
    lateinit var floatingFrame: FrameLayout			 	  // floating 화면 Tree
    lateinit var topFloatingFrame: FrameLayout
    /**
     * Like the popup and floating frames, it gets an end margin equal to the side panel width so
     * it covers only the main area.
     */
    lateinit var keypadFrame: FrameLayout


    /////////////////////////////////////////////////////////////////////////////////////////
    // 초기화 Flag
    /////////////////////////////////////////////////////////////////////////////////////////
    var backPressedReturn = false

    /**
     * True from onCreate until the first onResume, which only clears it. Only later resumes check
     * app links and adjust the screenshot flag.
     */
    var isCreateView = true
    /**
     * Stays true until MainHandler receives "END". While true, back presses are dropped, onStart
     * sends no 1000 event, and onStop skips both its 1001 event and the service unbind.
     */
    private var checkingDefaultFiles = true
    /**
     * Has an effect only once removeLauncherView is also true. onResume and onUserLeaveHint then
     * switch DGlobalManager's screenshot flag.
     */
    var secureScreen = true
    var transPinKeyView: TransEzKeypadView? = null

    /**
     * Set by exitApp before it kills the process, so onDestroy does not try the same kill a second
     * time. Otherwise onDestroy kills the process itself and sets this flag.
     */
    var m_bExit = false


    /////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle에서의 상태변화 Flag
    /////////////////////////////////////////////////////////////////////////////////////////

    var isPaused = false

    var isLandPreOrientation = false
    var isNewCreatePreOrientation = false
    /**
     * Starts from the system-wide configuration in onCreate. Later it is updated from the new
     * configuration only when the activity is not in multi-window mode.
     */
    var isLandscape = false

    /**
     * Created in onCreate with this activity and the listener below, bound in every onStart, and
     * unbound in onStop only after the default-file check has ended. The `!!` uses in onStart and
     * onStop assume onCreate has already run.
     */
    var mOTPRemoteService : BIOTPRemoteService? = null
    val listener: BIOTPRemoteListener = BiotpResultListener()

    /////////////////////////////////////////////////////////////////////////////////////////
    // 전역 관리 Class
    /////////////////////////////////////////////////////////////////////////////////////////
    val mainHandler = MainHandler()

    /**
     * Holds the receiver currently registered, so that registerSmsListener and onDestroy can
     * unregister it.
     */
    private var smsBroadcastReceiver : SmsBroadcastReceiver? = null
    /**
     * Assigned on the background startup coroutine in initApplication. Being lateinit, reading it
     * before that point throws UninitializedPropertyAccessException.
     */
    lateinit var certificationManager : DCertificationManager
    var fd: FaceDetect? = null

    /////////////////////////////////////////////////////////////////////////////////////////
    // Floating Button Array & Flag
    /////////////////////////////////////////////////////////////////////////////////////////
    var arrayFloatingButton = HashMap <String, DFloatingButton>()

    /**
     * These three flags are reset to true on the main thread before a copy starts. The worker
     * thread sets one to false on any exception, and the block posted from finally reads it on the
     * main thread to choose the result type and text.
     */
    var isCopyCert2Success = true
    var isCopyCertSuccess = true
    var isCopyUserSettingSuccess = true

    /////////////////////////////////////////////////////////////////////////////////////////
    // 태블릿 및 폴더블폰 확장화면 Flag
    /////////////////////////////////////////////////////////////////////////////////////////
    var isExtendViewVisible = false
    /**
     * Read in onConfigurationChanged: when the device can show the side panel, it is reopened only
     * if this is true.
     */
    var requestedExtendViewVisible = false
    var preRotateRequestTime = 0L
    /**
     * getRotateFinishDelay measures the time elapsed since this value. While it is still 0, the
     * elapsed time is huge and the delay is always capped at 200.
     */
    var rotateRequestTime = 0L
    /**
     * Reset to 0 in onResume and increased on each TRIM_MEMORY_COMPLETE.
     */
    var trimMemoryCnt = 0
    /**
     * Set once by setRemoveLauncherView when mainFrame first becomes visible. Until then, neither
     * onResume nor onUserLeaveHint changes the screenshot flag.
     */
    private var removeLauncherView = false

    ///////////////////////////////////
    // 특정 view id
    ///////////////////////////////////
    // 화면이 교체되는 순간을 저장
    var crntViewId = -1
    // 최상단에 위치할때(popup 이나 새창일때)의 View id
    var crntPopupViewIds = ArrayList<Int>()
    var extendViewId = -1
    // 최상단 -> 하단을 보고있는 경우(popup 이나 새창일때)의 View id
    var preloadViewIds = ArrayList<Int>()

    ///////////////////////////////////
    // Time guard Factor
    ///////////////////////////////////
    private var doubleTabLastTimestamp : Long = 0
    var doubleTabGuardTime : Long = 50
    val doubleTabGuardLongTime : Long = 200
    var swipeGuardTime : Long = 250
    /**
     * Share of the row given to the side panel, with the main layout getting 1 - 0.3 = 0.7. On a
     * 2000 px wide row, that is about 600 px for the panel and 1400 px for the main area.
     */
    var extendScreenWeight : Float = 0.3f

    /////////////////////////////////////////////////////////////////////////////////////////
    // 디바이스 exec 함수 등 미디어에 대한 리턴 처리 변수
    /////////////////////////////////////////////////////////////////////////////////////////
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    // 사진/PDF/카메라 선택 결과 런처 (DGlobalManager 가 launch 하고 결과를 받는다)
    val openPhotoPickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        CoroutineScope(Dispatchers.Main).launch { DGlobalManager.onOpenPhotoPickActivityResult(this@MainActivity, listOfNotNull(uri)) }
    }
    /**
     * These launchers are created as property initializers so they are registered before the
     * activity reaches STARTED, which the Activity Result API requires. Each callback moves to the
     * main dispatcher before calling DGlobalManager. In the single-pick launcher above, a
     * cancelled pick gives a null uri, which listOfNotNull turns into an empty list.
     */
    val openMultiSelectionPhotoPickLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        CoroutineScope(Dispatchers.Main).launch { DGlobalManager.onOpenPhotoPickActivityResult(this@MainActivity, uris) }
    }
    /**
     * A cancelled pick is passed on as a null uri, because this callback has no list wrapping.
     */
    val openPdfFilePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        CoroutineScope(Dispatchers.Main).launch { DGlobalManager.onOpenPdfFilePickerActivityResult(this@MainActivity, uri) }
    }
    /**
     * The callback receives only a success flag. The image goes to whatever output uri
     * DGlobalManager supplied when it launched this contract.
     */
    val cameraTakePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        CoroutineScope(Dispatchers.Main).launch { DGlobalManager.onCameraTakePictureActivityResult(this@MainActivity, success) }
    }

    ///////////////////////////////////
    // 폴드상태값
    ///////////////////////////////////
    enum class FoldState {
        /**
         * NONE only lasts until the first configuration change. After that, onConfigurationChanged
         * always stores OPEN or CLOSE, based on DDeviceManager.isTabletSize().
         */
        NONE, OPEN, CLOSE
    }

    /**
     * Holds the fold state seen at the previous configuration change, so a fold event is sent only
     * when the new isTabletSize result differs from it.
     */
    var foldState = FoldState.NONE
    /**
     * True for the first 1000 ms after each onResume. The delayed block posted in onResume clears
     * it.
     */
    var isJustResumed = false



    /////////////////////////////////////////////////////////////////////////////////////////
    // Interface 가 필요한 경우 사용된다.
    /////////////////////////////////////////////////////////////////////////////////////////
    interface FinishCallback {
        fun onFinished()
    }

    /**
     * onActivityResult gives a result to the first registered listener whose requestCode equals
     * the result's request code. That listener then consumes the result, and none of the built-in
     * branches run for it.
     */
    interface ActivityResultListener {
        val requestCode: Int
        @Throws(JSONException::class)
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Pairs a request code with a handler for permission results, in the same way
     * ActivityResultListener does for activity results.
     */
    interface PermissionResultListener {
        val requestCode: Int
        fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // Activity Result Listener
    /////////////////////////////////////////////////////////////////////////////////////////
    private var activityResultListeners :ArrayList<ActivityResultListener> = ArrayList()

    /**
     * Entries are nullable, and initKeyboardVisibility skips null entries through ?.invoke. Each
     * listener gets true when the keyboard shows and false when it hides.
     */
    private var onKeyboardShowListeners: ArrayList<((Boolean) -> Unit)?> = ArrayList()

    /**
     * dispatchTouchEvent calls every entry on each ACTION_DOWN, before any view sees the touch.
     */
    private var activityInputOutSideListener: ArrayList<(() -> Unit)?> = ArrayList()

    /**
     * onConfigurationChanged calls these, under the list's lock, only when the activity is not in
     * multi-window mode.
     */
    private var activityOnConfigChangeListener: ArrayList<(() -> Unit)?> = ArrayList()


    //////////////////////////////////////////////////////////////////////////////////////
    // 폴드블 체크
    //////////////////////////////////////////////////////////////////////////////////////
    private fun initFrameSizeDefaultFoldScreenRate(): Float {
        // Returns the divisor used for the tablet narrow frame when no custom rate is set. With a
        // device height of 2000 px, a closed fold gives 2000 / 2.5 = 800 px, and any other device
        // gives 2000 / 2.0 = 1000 px.
        return if (DDeviceManager.isClosedGalaxyFold()) {
            2.5f
        } else {
            2.0f
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // listener addOn
    /////////////////////////////////////////////////////////////////////////////////////////
    fun addOnActivityResultListener(_listener: ActivityResultListener) {
        // Locks the list itself, the same monitor that removeOnActivityResultListener uses, and
        // scans with ==. Adding a listener that is already registered leaves the list unchanged,
        // so each listener appears at most once.
        synchronized(activityResultListeners) {
            var bContains = false
            for(i in activityResultListeners) {
                if(_listener == i) bContains = true
            }
            if(!bContains) activityResultListeners.add(_listener)
        }
    }

    /**
     * Lambdas are compared with ==, which for Kotlin function values normally means the same
     * instance. A caller must keep the exact lambda it added if it wants the duplicate check or a
     * later removal to match it.
     */
    fun addOnKeyboardShowListener(_listener: ((Boolean) -> Unit)?) {
        synchronized(onKeyboardShowListeners) {
            var bContains = false
            for(i in onKeyboardShowListeners) {
                if(_listener == i) bContains = true
            }
            if(!bContains) onKeyboardShowListeners.add(_listener)
        }
    }

    /**
     * Same de-duplicating add as above. Registration takes the lock that onConfigurationChanged
     * holds while it calls the listeners.
     */
    fun addOnConfigChangeListener(_listener: (() -> Unit)?) {
        synchronized(activityOnConfigChangeListener) {
            var bContains = false
            for(i in activityOnConfigChangeListener) {
                if(_listener == i) bContains = true
            }
            if(!bContains) activityOnConfigChangeListener.add(_listener)
        }
    }

    /**
     * Same de-duplicating add. A null argument is stored at most once and is skipped when the
     * listeners are called.
     */
    fun addOnInputTouchEventListener(_listener: (() -> Unit)?) {
        synchronized(activityInputOutSideListener) {
            var bContains = false
            for(i in activityInputOutSideListener) {
                if(_listener == i) bContains = true
            }
            if(!bContains) activityInputOutSideListener.add(_listener)
        }
    }

    /**
     * Puts the component into the main DOM tree. addExtendComponent below does the same for the
     * side panel tree.
     */
    fun addComponent(_component : DCommonCompProtocol) {
        mainFrame.addComponent(_component)
    }

    fun addExtendComponent(_component : DCommonCompProtocol) {
        extendFrame.addComponent(_component)
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // listener remove
    /////////////////////////////////////////////////////////////////////////////////////////
    fun removeOnActivityResultListener(_listener: ActivityResultListener) {
        synchronized(activityResultListeners) {
            // Removes every entry equal to the argument. Removing a listener that is not
            // registered does nothing.
            activityResultListeners.removeAll { it == _listener }
        }
    }

    fun removeOnKeyboardShowListener(_listener: ((Boolean) -> Unit)?) {
        synchronized(onKeyboardShowListeners) {
            onKeyboardShowListeners.removeAll { it == _listener }
        }
    }

    fun removeOnConfigChangeListener(_listener: (() -> Unit)?) {
        synchronized(activityOnConfigChangeListener) {
            activityOnConfigChangeListener.removeAll { it == _listener }
        }
    }

    fun removeOnInputTouchEventListener(_listener: (() -> Unit)?) {
        synchronized(activityInputOutSideListener) {
            activityInputOutSideListener.removeAll { it == _listener }
        }
    }


    /**
     * Set to true by the first global layout handled in measureScreenSize. From then on
     * initFrameSize returns at once, so later layouts refresh only the device pixel sizes and not
     * the frame sizes.
     */
    var initialScreenSizeChecked = false


    /////////////////////////////////////////////////////////////////////////////////////////
    // Getter / Setter
    /////////////////////////////////////////////////////////////////////////////////////////
    // 회전 중에는 방금 탭한 것으로 간주한다.
    var doubleTabLastTime: Long
        get() = if (App.isRotating) System.currentTimeMillis() - 5 else doubleTabLastTimestamp
        set(time) {
            // Writes go to the backing timestamp even during rotation. The getter simply ignores
            // that value until rotation ends.
            doubleTabLastTimestamp = time
        }

    fun getPopupFrame(popup: DPopup): FrameLayout {
        // Each call registers the popup with DPopupManager and returns the one shared popup frame,
        // so calling it twice for the same popup adds it to the list twice.
        DPopupManager.addPopupList(popup)
        return popupFrame
    }

    /**
     * Alias for mFilePathCallback. Setting it here is what the 9998 result branch later calls
     * back.
     */
    var webviewFilesPathCallback: ValueCallback<Array<Uri>>?
        get() = mFilePathCallback
        set(filePathCallback) {
            mFilePathCallback = filePathCallback
        }

    /**
     * Only stores the value. It takes effect at the next onResume or onUserLeaveHint, and only
     * after removeLauncherView is set.
     */
    fun setSecureFlag(_bEnable: Boolean) {
        secureScreen = _bEnable
    }

    fun setScreenTurnOnAlways(_bTurnOn: Boolean) {
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible. Passing false clears it
        // again.
        if (_bTurnOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // log data
    /////////////////////////////////////////////////////////////////////////////////////////
    fun createLog(){
        // Called from onCreate before setContentView, so log capture starts as early as possible
        // in each activity creation when App.isLogEnabled is true. Each call starts another logcat
        // process that writes to the same heros.log path.
        if(App.isLogEnabled){
            App.logFile = File("${applicationInfo.dataDir}/heros.log")
            val actualLogFile = App.logFile
            if (actualLogFile != null) {
                if(!actualLogFile.exists()){
                    actualLogFile.createNewFile()
                }
                // logcat keeps writing to the app's data directory until App.shellProcess is
                // stopped. openDocument's result 10011 copies it out.
                val logcatProcess = Runtime.getRuntime().exec("logcat -f ${actualLogFile.path}")
                App.shellProcess = logcatProcess
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // listener
    /////////////////////////////////////////////////////////////////////////////////////////
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only ACTION_DOWN triggers the listeners. The event is always passed on to super
        // afterwards, so listeners cannot consume it.
        if(ev?.action == MotionEvent.ACTION_DOWN)
        {
            if(activityInputOutSideListener.size > 0) {
                activityInputOutSideListener.forEach {
                    it?.invoke()
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * m_bExit is set first so onDestroy skips its own kill. finish() only schedules destruction,
     * and the process is killed right after, so onDestroy may not run at all on this path.
     */
    fun exitApp() {
        m_bExit = true
        DDeviceManager.stopV3D()
        App.mainActivity.finish()
        android.os.Process.killProcess(android.os.Process.myPid())
    }


/////////////////////////////////////////////////////////////////////////////////////////
//  태블릿 및 폴드폰 확장화면 On/Off
//  - bShow 가 true 이고 확장화면 표시가 가능하면 On, 그 외에는 Off
/////////////////////////////////////////////////////////////////////////////////////////
    fun extendScreenVisible(bShow : Boolean, skipCallback: Boolean = false) : Boolean {
        // Returns true when the panel is shown after the call and false otherwise. Any request to
        // show it on a device where DDeviceManager.shouldShowExtView() is false falls into the
        // hide branch.
        if (bShow && DDeviceManager.shouldShowExtView()) {
            if (isExtendViewVisible)
                // An early return when the panel is already shown avoids a second round of weight
                // changes and delayed margin updates, and avoids a second onExtendViewVisible
                // callback.
                return true

            (mainLayout.layoutParams as ConstraintLayout.LayoutParams).let {
                // The two weights always add up to 1, so with a weight of 0.3 the main layout gets
                // 0.7 of the row.
                it.horizontalWeight = 1f - extendScreenWeight
                mainLayout.layoutParams = it
            }
            (extendFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.horizontalWeight = extendScreenWeight
                extendFrame.layoutParams = it
            }

            // extendFrame's width is only known after a layout pass with the new weights, so the
            // overlay margins and device sizes are read 100 ms later. The end margin equal to the
            // panel width keeps popups, keypad and floating buttons over the main area only.
            App.mainHandler.postDelayed({
                (popupFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                    it.marginEnd = App.mainActivity.extendFrame.width
                    popupFrame.layoutParams = it
                }

                (keypadFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                    it.marginEnd = App.mainActivity.extendFrame.width
                    keypadFrame.layoutParams = it
                }

                (floatingFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                    it.marginEnd = App.mainActivity.extendFrame.width
                    floatingFrame.layoutParams = it
                }

                (topFloatingFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                    it.marginEnd = App.mainActivity.extendFrame.width
                    topFloatingFrame.layoutParams = it
                }

                DDeviceManager.deviceWidthPixels = mainLayout.width
                DDeviceManager.deviceHeightPixels = mainLayout.height
            }, 100)
            // The flag and the callback are updated at once, before the delayed margin update. For
            // about 100 ms the flag reads true while the overlays still span the full width.
            isExtendViewVisible = true
            // onConfigurationChanged passes skipCallback as true and reports visibility itself
            // after its rotation delay, so the core is not told twice.
            if(!skipCallback) {
                App.DCore.onExtendViewVisible(true)
            }
            return true
        } else {
            (mainLayout.layoutParams as ConstraintLayout.LayoutParams).let {
                it.horizontalWeight = 1f
                mainLayout.layoutParams = it
            }
            (extendFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.horizontalWeight = 0f
                extendFrame.layoutParams = it
            }

            (popupFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginEnd = 0
                popupFrame.layoutParams = it
            }

            (keypadFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginEnd = 0
                keypadFrame.layoutParams = it
            }

            (floatingFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginEnd = 0
                floatingFrame.layoutParams = it
            }

            (topFloatingFrame.layoutParams as ConstraintLayout.LayoutParams).let {
                it.marginEnd = 0
                topFloatingFrame.layoutParams = it
            }

            // Margins are reset at once, but the device size is re-read after 100 ms so that the
            // full-width layout has finished.
            App.mainHandler.postDelayed({
                DDeviceManager.deviceWidthPixels = mainLayout.width
                DDeviceManager.deviceHeightPixels = mainLayout.height
            }, 100)
            isExtendViewVisible = false
            if(!skipCallback) {
                App.DCore.onExtendViewVisible(false)
            }
            return false
        }
    }

    /**
     * For each signing certificate in the package info, computes the 11-character value that
     * hash() returns. A missing package only logs an error.
     */
    fun getAppSignatures() {
        try {
            val appSignatures = ArrayList<String>()
            val packageName : String = packageName
            val packageManager : PackageManager = packageManager

            val signatures = packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES).signatures
            for (signature in signatures) {
                val hash = hash(packageName, signature.toCharsString())
                if (hash != null) {
                    appSignatures.add(String.format("%s", hash))
                    "app code hash : ${String.format("%s", hash)}"
                }
            }

        } catch (e : PackageManager.NameNotFoundException) {
            Log.e("gdhsms", "Unable to find package to obtain hash", e)
        }
    }

    /**
     * Joins the package name and the signature string with one space and hashes the UTF-8 bytes
     * with SHA-256. It keeps the first 9 bytes and Base64-encodes them without padding or line
     * wrap, which gives 12 characters because 9 bytes are 72 bits, or twelve 6-bit groups. The
     * first 11 of those are returned. It returns null only if SHA-256 is unavailable.
     */
    private fun hash(packageName : String, signature : String) : String? {
        val appInfo = "$packageName $signature"
        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")

            messageDigest.update(appInfo.toByteArray(StandardCharsets.UTF_8))

            val hashKey = Base64.encodeToString(messageDigest.digest().copyOfRange(0,9), Base64.NO_PADDING or Base64.NO_WRAP)

            String.format("pkg: %s / hash: %s", packageName, hashKey.substring(0,11))

            return hashKey.substring(0,11)
        } catch (e : NoSuchAlgorithmException) {
            Log.e("gdhsms", "hash: NoSuchAlgorithm", e)
        }
        return null
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // init components
    /////////////////////////////////////////////////////////////////////////////////////////
    fun initApplication() {
        // Runs on the IO coroutine started in onCreate, after setPlatform and before
        // startApplication. Each step works through a manager singleton, and certificationManager
        // is assigned last.
        DLog.e(this, "DEBUG : ${App.debugMode}")

        ///////////////////////////////////////////////////////
        // Global Data 에서 Permission 정보를 받아온다.
        ///////////////////////////////////////////////////////
        DPermissionManager.permissionList = jsonArrayToStringArray(DGlobalDataUtil.getGlobalDataJsonArray("permission_list"))

        ///////////////////////////////////////////////////////
        // ADID 를 받아온다.
        ///////////////////////////////////////////////////////
        DDeviceManager.initADID()

        ///////////////////////////////////////////////////////
        // FCM 초기화
        ///////////////////////////////////////////////////////
        DPushManager.initPush(this, FirebasePushServiceInitializer())

        ///////////////////////////////////////////////////////
        // Sensor 초기화
        ///////////////////////////////////////////////////////
        DSensorManager.initSensor()

        ///////////////////////////////////////////////////////
        // 글꼴 폰트 적용
        ///////////////////////////////////////////////////////
        DFontManager.init(this)

        ///////////////////////////////////////////////////////
        // ContentObserver 등록
        ///////////////////////////////////////////////////////
        DDeviceManager.initContentObserver()

        // Points the field at the DCertificationManager object itself, the same singleton that
        // onActivityResult calls directly.
        certificationManager = DCertificationManager
    }

    /**
     * Bound to the main looper, so messages posted from the startup coroutine or from other
     * threads are handled on the UI thread. As an inner class it keeps a reference to this
     * activity.
     */
    @SuppressLint("HandlerLeak")
    inner class MainHandler : Handler(Looper.getMainLooper())
    {
        // 핸들 메시지 처리
        override fun handleMessage(_msg: Message) {
            // Only what=1 is handled; any other message is ignored. Its obj must be a String or
            // null: null is treated as "", and any other type throws ClassCastException. Every
            // value except "END", including "", shows the loading indicator and stops there.
            if (_msg.what == 1) {
                val state = if (_msg.obj != null) _msg.obj as String else ""
                if (state != "END") {
                    DPopupManager.showIndicatorD("")
                    return
                }
                // MainActivity Loading Indicator Off
                checkingDefaultFiles = false
                DPopupManager.clearIndicatorD()

                // The core is initialized before dCoreReady is set, so the rotation, fold and
                // unfold events in onConfigurationChanged, which check dCoreReady, only reach an
                // initialized core.
                App.DCore.initPlatformCore()
                App.dCoreReady = true

                FirebaseCrashlytics.getInstance().setUserId(App.DCore.getUserId())
                // Keyboard callbacks are attached only after the core is ready, so the keyboard
                // listeners are never called during startup.
                initKeyboardVisibility()
                // Posting defers startApp to a later turn of the main loop, after this message has
                // cleared the indicator and attached the keyboard listeners.
                post {
                    App.DCore.startApp()
                }
            }
        }
    }

    /**
     * Called on the startup coroutine before initApplication. The core instance must exist and
     * have its native platform and data directory set before checkDefaultFiles runs in
     * startApplication.
     */
    fun setPlatform() {
        App.DCore = DCoreInterface()
        App.DCore.setMobilePlatformNative(DNativeInterface())
        App.DCore.setDirPath(DDeviceManager.dataDir)
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // SMS Listener
    /////////////////////////////////////////////////////////////////////////////////////////
    fun registerSmsListener() {
        // Any receiver already registered is unregistered first, so at most one registration from
        // this method is active at a time.
        unRegisterSmsReceiver()
        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        smsBroadcastReceiver = SmsBroadcastReceiver(SmsListener(this))
        // The SmsListener wrapped in the receiver is given this activity.
        registerReceiver(smsBroadcastReceiver, intentFilter)
    }

    /**
     * Does nothing while no receiver has been created. The field keeps its value after
     * unregistering.
     */
    private fun unRegisterSmsReceiver() {
        smsBroadcastReceiver?.let{
            unregisterReceiver(it)
        }
    }

    /**
     * Chooses GlobalHeader.narrowFrameSize and wideFrameSize, which default to the device width
     * and height. The first matching rule wins and returns: a per-model entry, then an exact
     * screen resolution entry, then the tablet rate, then a custom phone rate. After
     * measureScreenSize has run once, the method returns at the first line.
     */
    fun initFrameSize () {
        if (initialScreenSizeChecked) return

        /////////////////////////////////////////////////////////////////////
        // status bar height 정보를 가져온다.
        /////////////////////////////////////////////////////////////////////
        var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

        if (resourceId > 0) {
            GlobalHeader.portStatusbarHeightPx = resources.getDimensionPixelSize(resourceId)
        }

        //////////////////////////////////////////////////////////////////////
        //  프레임 사이즈를 화면 사이즈에 맞게 수정한다.
        //////////////////////////////////////////////////////////////////////
        val deviceWidthPx = DDeviceManager.getDeviceWidthD()
        val deviceHeightPx = DDeviceManager.getDeviceHeightD()

        GlobalHeader.narrowFrameSize = deviceWidthPx
        GlobalHeader.wideFrameSize = deviceHeightPx
        // NOTE: 기기별 및 태블릿크기별 Frame 사이즈 조정을 한다.
        DLog.d(this,"Build.MODEL : ${Build.MODEL}")
        DLog.d(this,"GlobalHeader.tabletWidthPx : ${GlobalHeader.tabletWidthPx}")
        DLog.d(this,"GlobalHeader.tabletHeightPx : ${GlobalHeader.tabletHeightPx}")

        try {
            //////////////////////////////////////////////////////////////////////////////////
            // NOTE: 기기별 특수화면 설정 (최우선순위)
            //////////////////////////////////////////////////////////////////////////////////
            val currentModel = DDeviceManager.getDeviceNameD()
            // Each MODEL_SPECIAL entry is an array of [model name, narrow, wide]. For example, an
            // entry whose name equals the current device name with values 400 and 800 sets the
            // narrow size to 400 and the wide size to 800, and the method ends there.
            val jsonArray = DGlobalDataUtil.getGlobalDataJsonArray("MODEL_SPECIAL")
            if (jsonArray.length() > 0) {
                for (i in 0 until jsonArray.length()) {
                    val valuePair = jsonArray.getJSONArray(i)
                    // compareTo returning 0 means the strings are exactly equal, so the match is
                    // case-sensitive with no partial matches.
                    if (currentModel.compareTo(valuePair.get(0).toString()) == 0) {
                        GlobalHeader.narrowFrameSize = valuePair.get(1).toString().toInt()
                        GlobalHeader.wideFrameSize = valuePair.get(2).toString().toInt()
                        return
                    }
                }
            }

            //////////////////////////////////////////////////////////////////////////////////
            // 화면 해상도별 특수화면 설정
            //////////////////////////////////////////////////////////////////////////////////
            val jsonScreenArray = DGlobalDataUtil.getGlobalDataJsonArray("SCREEN_SPECIAL")
            // Uses the default display's metrics, not the layout size, so the comparison is
            // against the real display resolution in pixels.
            var dm = DisplayMetrics()
            App.mainActivity.windowManager.defaultDisplay.getMetrics(dm)

            if (jsonScreenArray.length() > 0) {
                var iWidth: Int
                var iHeight: Int

                for (i in 0 until jsonScreenArray.length()) {
                    val valuePair = jsonScreenArray.getJSONArray(i)
                    iWidth = valuePair.get(0).toString().toInt()
                    iHeight = valuePair.get(1).toString().toInt()

                    // Each SCREEN_SPECIAL entry is [width, height, narrow, wide], and both
                    // dimensions must match exactly. An entry of [1080, 2400, 900, 2000] applies
                    // only when the display is exactly 1080 x 2400.
                    if (iWidth == dm.widthPixels && iHeight == dm.heightPixels) {
                        GlobalHeader.narrowFrameSize = valuePair.get(2).toString().toInt()
                        GlobalHeader.wideFrameSize = valuePair.get(3).toString().toInt()
                        return
                    }
                }
            }

            // On tablets only the narrow size changes, and the wide size keeps the device height.
            // With a height of 2000 px and no custom rate (-1.0), the default rate 2.0 gives 1000
            // px, while a rate of 2.5 gives 800 px.
            if (DDeviceManager.isTabletSize()) // Check tablet screen size
            {
                var foldScreenRate = DDeviceManager.getCustomScreenRateForTabletD() // 폴드화면 screenRate (없으면 -1.0)
                if (foldScreenRate == -1.0f) {
                    foldScreenRate = initFrameSizeDefaultFoldScreenRate() // 없으면 default 값으로 한다
                }

                GlobalHeader.narrowFrameSize = (DDeviceManager.getDeviceHeightD() / foldScreenRate).toInt()
            }
            else
            {
                // A custom phone rate scales both sizes down. For example, 1080 x 2400 with a rate
                // of 1.25 gives a narrow size of 864 and a wide size of 1920. Without a rate, the
                // device width and height stay in place.
                val screenRate = DDeviceManager.getCustomScreenRateD() // Wide/Narrow 의 Rate를 받아온다.  (없으면 -1.0)
                if (screenRate != -1.0f) // 일반폰의 CustomScreenRate 인 경우
                {
                    GlobalHeader.narrowFrameSize = (DDeviceManager.getDeviceWidthD() / screenRate).toInt()
                    GlobalHeader.wideFrameSize = (DDeviceManager.getDeviceHeightD() / screenRate).toInt()
                }
            }
        } catch (e: Exception) {
            // A malformed table entry, such as a non-numeric value or a row that is too short,
            // ends the method here. Any sizes already written before the failure stay in effect.
            e.printStackTrace()
        }
    }

    /**
     * The first lambda receives the keyboard height in pixels. When popups are shown, the popup
     * layer moves up by that height only if its first child is a DDiv; otherwise nothing moves.
     * With no popups, mainFrame moves instead; for example, an 800 px keyboard gives translationY
     * -800. Listeners are called with true even when the reported height is 0.
     */
    fun initKeyboardVisibility() {
        //////////////////////////////////////////////////////////////////////////////////////////////////
        // 키보드 표시/숨김에 따라 PopupFrame 및 MainFrame 위치를 변경한다.
        //////////////////////////////////////////////////////////////////////////////////////////////////
        KeyboardVisibilityUtils.initKeyboard(this,
            { keyboardHeight: Int ->
                if (keyboardHeight > 0) {
                    if (popupFrame.childCount > 0) {
                        if (popupFrame.children.elementAtOrNull(0) is DDiv) {
                            popupFrame.animate().translationY((keyboardHeight * -1).toFloat())
                        }
                    } else {
                        mainFrame.animate().translationY((keyboardHeight * -1).toFloat())
                    }
                }
                onKeyboardShowListeners.forEach {
                    it?.invoke(true)
                }
            },
            {
                // 키보드 내려왔을때 Popup Frame Refresh
                if (popupFrame.childCount > 0) {
                    with((popupFrame.layoutParams as ConstraintLayout.LayoutParams)) {
                        topMargin = 0
                        popupFrame.layoutParams = this
                        popupFrame.animate().translationY(topMargin.toFloat())
                    }
                } else {
                    with((mainFrame.layoutParams as FrameLayout.LayoutParams)) {
                        topMargin = 0
                        mainFrame.layoutParams = this
                        mainFrame.animate().translationY(topMargin.toFloat())
                    }
                }
                onKeyboardShowListeners.forEach {
                    it?.invoke(false)
                }
            }
        )
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    //  Application Lifecycle
    /////////////////////////////////////////////////////////////////////////////////////////
    override fun onCreate(_savedinstancestate: Bundle?) {
        // The order is required: the singleton reference comes first, the theme and layout come
        // before any view lookup, and the frames are looked up before the startup coroutine and
        // measureScreenSize use them.
        super.onCreate(_savedinstancestate)

        // Assigned before anything else because initFrameSize, extendScreenVisible and the result
        // branches reach this activity through App.mainActivity rather than this.
        App.mainActivity = this

        //////////////////////////////////////////////////////////////////////
        // Log 파일 생성
        //////////////////////////////////////////////////////////////////////
        createLog()

        //////////////////////////////////////////////////////////////////////
        // Splash 에서 WhiteTheme 이  적용되게끔 한다.
        //////////////////////////////////////////////////////////////////////
        setTheme(R.style.SplashThemeWhite)

        DLog.d(this, "multi_pro onCreate")

        //////////////////////////////////////////////////////////////////////
        // App시작 시 Portrait 고정
        //////////////////////////////////////////////////////////////////////
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The theme set above applies because it comes before this inflation. Portrait is
        // requested first, so the splash layout starts in portrait.
        setContentView(R.layout.activity_main)

        rootFrame = findViewById(com.obvatro.heromts.R.id.rootFrame)
        mainLayout = findViewById(R.id.mainLayout)
        mainFrame = findViewById(com.obvatro.heromts.R.id.mainFrame)
        extendFrame = findViewById(R.id.extendFrame)
        popupFrame = findViewById(R.id.popupFrame)
        keypadFrame = findViewById(R.id.keypadFrame)
        webRTCFrame = findViewById(R.id.webRtcFrame)
        floatingFrame = findViewById(R.id.floatingFrame)
        topFloatingFrame = findViewById(R.id.topFloatingFrame)

        // Reset on every creation so the first onResume of this instance skips the app-link check.
        isCreateView = true
        m_bExit = false

        //////////////////////////////////////////////////////////////////////
        // 디바이스 크기 초기화
        //////////////////////////////////////////////////////////////////////
        DDeviceManager.deviceWidthPixels = 0
        // The device sizes stay 0 until the global layout listener from measureScreenSize fills
        // them. dCoreReady stays false until MainHandler receives "END".
        DDeviceManager.deviceHeightPixels = 0
        App.dCoreReady = false

        // 스플래시 화면 설정
        if(DDeviceManager.getScreenWidthRatio() < 0.5) {
            // A width ratio below 0.5 switches to the long splash image, and tablets stretch the
            // default image with FIT_XY. The `!!` throws if the layout has no splash view.
            val iv_splashBg = findViewById<ImageView>(R.id.ivSplashBg)!!
            iv_splashBg.setImageDrawable(resources.getDrawable(R.drawable.img_splash_bg_long))
        }
        else if (DDeviceManager.isTabletSize()) {
            val iv_splashBg = findViewById<ImageView>(R.id.ivSplashBg)!!
            iv_splashBg.scaleType = ImageView.ScaleType.FIT_XY
        }

        // Created here so the first onStart can bind it.
        mOTPRemoteService = BIOTPRemoteService(this, listener)

        // Runs at the same time as the rest of onCreate, so the global-data reads and
        // initFrameSize below can run before the platform core exists. The three calls inside run
        // in order on one IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            // platform loading
            setPlatform()

            ///////////////////////////////////////////////////////
            // 기본적인 App 환경설정(권한, 폰트 등)을 해준다.
            ///////////////////////////////////////////////////////
            initApplication()

            startOnTheFlyService()

            ///////////////////////////////////////////////////////
            // Application 을 시작한다.
            ///////////////////////////////////////////////////////
            startApplication()
        }

        // Reads the system-wide configuration instead of this activity's configuration, because
        // the activity was just asked for portrait and may not reflect it yet.
        isLandscape = when(Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> true
            else -> false
        }

        // landStatusbarHeightPx is not set in this method. It keeps whatever value GlobalHeader
        // already holds.
        GlobalHeader.statusbarHeightPx = if (isLandscape) GlobalHeader.landStatusbarHeightPx else GlobalHeader.portStatusbarHeightPx
        /////////////////////////////////////////////////////////////////////
        //  Global Data 의 Key 값들을 저장한다.
        /////////////////////////////////////////////////////////////////////
        App.aibAccessKey = DGlobalDataUtil.getGlobalDataString("AIB_ACCESS_KEY")
        // These values are copied into App fields once per creation, before openDocument and the
        // size calculations.
        App.aibSharedKey = DGlobalDataUtil.getGlobalDataString("AIB_SHARED_KEY")
        App.aibCertKey = DGlobalDataUtil.getGlobalDataString("AIB_CERT_KEY")
        App.kwSecureKey = DGlobalDataUtil.getGlobalDataString("KW_SECURE_KEY")
        App.aesKey = DGlobalDataUtil.getGlobalDataString("AES_KEY")
        App.aesAccountKey = DGlobalDataUtil.getGlobalDataString("AES_ACCOUNT_KEY")

        // openDocument may open the system document picker when logging is enabled. Its result,
        // code 10011, lands in onActivityResult. initFrameSize then runs with device dimensions,
        // and measureScreenSize schedules a second pass with the real layout size.
        openDocument()
        getHashKey()
        initFrameSize()
        measureScreenSize()
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Application 시작 시 기본 파일 체크를 진행한다.
    /////////////////////////////////////////////////////////////////////////////////////////
    fun startApplication() {
        // Starts the default-file check on the core. Startup is only complete once MainHandler
        // receives what=1 with "END".
        App.DCore.checkDefaultFiles()
    }

    private fun startOnTheFlyService() {
    }

    /**
     * setIntent replaces the intent returned by getIntent, so isPushGotoView, onResume's link
     * check and setRemoveLauncherView all see the new one.
     */
    override fun onNewIntent(_newintent: Intent?) {
        super.onNewIntent(_newintent)

        DLog.d(this, "multi_pro onNewIntent intent $_newintent")

        // 수신한 새로운 intent로 갱신
        setIntent(_newintent)

        // 외부에서 Scheme 으로 들어온 데이터 처리
        DAppLinkManager.appLink(_newintent)

        // Push data is handled after the app link, using the intent that was just replaced.
        isPushGotoView()
    }

    /**
     * Runs only for the configuration changes the activity declares it handles; other changes
     * recreate the activity and go through onCreate again.
     */
    override fun onConfigurationChanged(_newconfig: Configuration) {
        super.onConfigurationChanged(_newconfig)
        DLog.d(this, "multi_pro onConfigurationChanged")

        /////////////////////////////////////////////////////////////////////
        // MainLayout 다시 계산
        /////////////////////////////////////////////////////////////////////
        measureScreenSize()

        // In single-window landscape the side panel is always closed, and
        // onExtendViewVisible(false) is sent at once. Otherwise the panel follows
        // requestedExtendViewVisible and the device capability, without an immediate callback.
        if (!isInMultiWindowMode && _newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            extendScreenVisible(false)
        } else {
            if (requestedExtendViewVisible && DDeviceManager.shouldShowExtView()) {
                // onUnfold is sent only when the panel goes from hidden to shown outside a
                // rotation and after the core is ready.
                if (!App.isRotating && !isExtendViewVisible && App.dCoreReady) {
                    val obj = JSONObject()
                    obj.put("event_name", "onUnfold")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
                // skipCallback is true here because the delayed block below reports
                // isExtendViewVisible once the rotation delay has passed.
                extendScreenVisible(true, true)
            } else {
                extendScreenVisible(false, true)
            }
        }

        // Taken from DDeviceManager now. measureScreenSize replaces these with the mainLayout size
        // after the next layout if the device is tablet-sized.
        GlobalHeader.tabletWidthPx = DDeviceManager.getDeviceWidthD()
        GlobalHeader.tabletHeightPx = DDeviceManager.getDeviceHeightD()
        /////////////////////////////////////////////////////////////////////
        // Rotation 에 따른 rotation Event 처리
        /////////////////////////////////////////////////////////////////////
        val finalRotateFinishDelay = getRotateFinishDelay()
        App.mainHandler.postDelayed({
            if (App.dCoreReady) {
                App.DCore.onRotationFinished()
                App.DCore.onExtendViewVisible(isExtendViewVisible)
            }
        }, finalRotateFinishDelay)
        // Example with a final delay of 200: 200 - 150 = 50, and 50 * 4.7 + 800 = 1035 ms. Any
        // final delay below 150 gives a negative value and the fixed 330 ms, and exactly 150 gives
        // 800 ms.
        val rotateFinishDelay: Long = finalRotateFinishDelay - 150
        var finalScreenRotateDelay: Long
        finalScreenRotateDelay = if (rotateFinishDelay < 0) 330 else (rotateFinishDelay * 4.7 + 800).toLong()
        DSensorManager.rotateDelay = finalScreenRotateDelay
        // App.isRotating is cleared only after this longer delay, so doubleTabLastTime keeps
        // reporting a fresh tap until then.
        App.mainHandler.postDelayed({ App.isRotating = false }, finalScreenRotateDelay)

        if (!isInMultiWindowMode) {
            isLandscape = _newconfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            // The lock is the same one the add and remove methods take. It is reentrant, so a
            // listener that changes this list on the same thread throws
            // ConcurrentModificationException, which ends the loop and skips the remaining
            // listeners.
            synchronized(activityOnConfigChangeListener) {
                try{
                    activityOnConfigChangeListener.forEach {
                        it?.invoke()
                    }
                }
                catch(e : ConcurrentModificationException) {
                    e.printStackTrace()
                }
            }

            if (!isLandscape) {
                // setFlags keeps only the bits inside the mask. FORCE_NOT_FULLSCREEN shares no bit
                // with FULLSCREEN, so the result is that FULLSCREEN is cleared whenever the
                // activity returns to portrait.
                App.mainActivity.window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }

        // With NONE, the first change after startup always reports, "open" for tablet size and
        // "close" otherwise. After that, OPEN reports only a change to "close", and CLOSE reports
        // only a change to "open". Each event is sent 100 ms later.
        if(App.dCoreReady){
            when (foldState) {
                FoldState.NONE -> {
                    val obj = JSONObject()
                    obj.put("event_name", "onFoldStateChanged")
                    obj.put("data", if (DDeviceManager.isTabletSize()) "open" else "close")
                    App.mainHandler.postDelayed({ Util.sendCoreEvent(0, -1, 1003, obj.toString()) }, 100)
                }
                FoldState.OPEN -> {
                    if (!DDeviceManager.isTabletSize()) {
                        val obj = JSONObject()
                        obj.put("event_name", "onFoldStateChanged")
                        obj.put("data", "close")
                        App.mainHandler.postDelayed({ Util.sendCoreEvent(0, -1, 1003, obj.toString()) }, 100)
                    }
                }
                FoldState.CLOSE -> {
                    if (DDeviceManager.isTabletSize()) {
                        val obj = JSONObject()
                        obj.put("event_name", "onFoldStateChanged")
                        obj.put("data", "open")
                        App.mainHandler.postDelayed({ Util.sendCoreEvent(0, -1, 1003, obj.toString()) }, 100)
                    }
                }
            }
        }

        // Stored after the comparison above, so the next configuration change compares against
        // this one.
        foldState = when (DDeviceManager.isTabletSize()) {
            true -> FoldState.OPEN
            else -> FoldState.CLOSE
        }

    }

    /**
     * 기본 파일 체크 중이거나 backPressedReturn 이 설정된 경우 back 이벤트를 전달하지 않는다.
     */
    override fun onBackPressed() {
        // super.onBackPressed is never called, so the system never finishes the activity here; a
        // back press only turns into core event 1002.
        if (checkingDefaultFiles) return

        if (backPressedReturn) return

        Util.sendCoreEvent(
            -1,
            -1,
            1002,
            ""
        )
    }

    /**
     * isPaused is what lets onTrimMemory hide the screen while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        Util.log4Firebase("onPause")
        DPopupManager.onStop()
        isPaused = true;
    }

    //=======================================================================================================
    // Application Permission
    //=======================================================================================================
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each request code is checked by its first grant result only, except 400, which passes
        // the full permission and result arrays to DPermissionManager.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is checked. The 300 ms sleep runs on the main thread before the
            // camera or speech work starts.
            200 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Thread.sleep(300)
                startOcr()
                DLog.d(this, "onRequestPermission CAMERA_PERMISSION Result :  권한 승인")
            } else {
                DLog.d(this, "onRequestPermission CAMERA_PERMISSION Result :  권한 취소")
            }

            // The speech manager is initialized right before speech-to-text starts, on the main
            // thread after the same 300 ms sleep.
            300 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Thread.sleep(300)

                DAIManager.initDAIManager()
                DAIManager.speechToTextD()

                DLog.d(this, "onRequestPermission AUDIO_PERMISSION Result :  권한 승인")
            } else {
                DLog.d(this, "onRequestPermission AUDIO_PERMISSION Result :  권한 취소")
            }

            // Both outcomes are only logged for this code. No other action follows.
            8888 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DLog.d(this, "onRequestPermission REQUEST_WRAP_PERMISSION_RESULT Result :  권한 승인")
                }
                else {
                    DLog.d(this, "onRequestPermission REQUEST_WRAP_PERMISSION_RESULT Result :  권한 취소")
                }
            }

            400 -> {
                DPermissionManager.handlePermissionsReqResult(permissions, grantResults)
            }
        }
    }

    /**
     * The state resets come before super.onResume, so code running during the resume sees rotation
     * cleared and the sensor flag reset.
     */
    override fun onResume() {
        Util.log4Firebase("onResume")
        DLog.d(this, "multi_pro onResume")

        App.isRotating = false

        DSensorManager.isIgnoreOrientationSensor = false

        DDeviceManager.isCaptured = false

        isJustResumed = true
        isPaused = false;
        trimMemoryCnt = 0

        // After one second, the recent orientation is sent four times, for i from 0 to 3.
        App.mainHandler.postDelayed({
            isJustResumed = false

            for (i in 0..3) {
                DSensorManager.sendOrientation(DSensorManager.recentOrientation)
            }
        }, 1000)

        // V3 root check
        val v3Instance = V3Interface.getInstance(App.mainActivity)
        // The `!!` throws if getInstance returns null. The scan is started on every resume.
        v3Instance!!.startRootcheckScan(1056)

        // The first resume after onCreate only clears the flag. Later resumes check app links when
        // the permission state is OK, and clear the screenshot flag that onUserLeaveHint set,
        // provided both secureScreen and removeLauncherView are true.
        if (isCreateView) {
            isCreateView = false;
        }
        else {
            if(DPermissionManager.isPermissionStateOK()) 	DAppLinkManager.checkLinkValues(intent)
            // AppSecure 차단 옵션 - 메인
            if (secureScreen && removeLauncherView) {
                DGlobalManager.setScreenShotFlagD(false)
            }
        }
        super.onResume()
    }

    /**
     * The service is bound on every start. Event 1000 reaches the core only after startup has
     * finished.
     */
    override fun onStart() {
        DLog.d(this, "multi_pro onStart")
        App.isMainActivityRunning = true

        mOTPRemoteService!!.bind()
        if (!checkingDefaultFiles) Util.sendCoreEvent(
            -1,
            -1,
            1000,
            ""
        )

        super.onStart()
    }

    /**
     * During the default-file check this returns early without sending event 1001 and without
     * unbinding, even though onStart bound the service.
     */
    override fun onStop() {
        DLog.d(this, "multi_pro onStop")
        App.isMainActivityRunning = false

        if (checkingDefaultFiles) {
            super.onStop();
            return;
        }

        Util.sendCoreEvent(
            -1,
            -1,
            1001,
            ""
        )

        mOTPRemoteService!!.unbind();

        super.onStop()
    }

    /**
     * stopOcr is left to the subclass. Unless exitApp has already run, the process is killed at
     * the end, so any destruction of this activity, including recreation, ends the app process.
     */
    override fun onDestroy() {
        super.onDestroy()
        DLog.d(this,"multi_pro onDestroy")

        stopOcr()

        DDeviceManager.unregisterContentObserver()
        unRegisterSmsReceiver()

        //앱 종료 시 Process 강제 kill
        if(!m_bExit)
        {
            KeyboardVisibilityUtils.detachKeyboardListeners()
            android.os.Process.killProcess(android.os.Process.myPid());
            m_bExit = true;
        }
    }

    /**
     * Paired with onResume: leaving for another app sets the flag to true, and the next resume
     * sets it back to false, under the same two conditions.
     */
    override fun onUserLeaveHint() {
        DLog.d(this, "multi_pro onUserLeaveHint")
        // AppSecure 차단 옵션 - 메인
        if (secureScreen && removeLauncherView) {
            DGlobalManager.setScreenShotFlagD(true)
        }
        super.onUserLeaveHint()
    }


    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing DStartCheck_PopupView instance and removes any
     * activities above it, instead of stacking a new one.
     */
    fun onV3Start() {
        val intent = Intent(this, DStartCheck_PopupView::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog.
     */
    fun showInstallApp() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("안내")
        builder.setMessage("OTP 앱 설치가 필요합니다.")
        builder.setNegativeButton("취소", null)
        builder.setPositiveButton("설치") { _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW))
        }
        builder.create().show()
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // Callback
    /////////////////////////////////////////////////////////////////////////////////////////
    fun postEvent(_event: Int, _info: Int, _obj: Any?) {
        // obtainMessage takes a message from the handler's pool. MainHandler acts only on what=1,
        // and for that code obj must be a String or null, or handling throws ClassCastException.
        val msg = mainHandler.obtainMessage()
        msg.what = _event
        msg.arg1 = _info
        msg.obj = _obj
        mainHandler.sendMessage(msg)
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Activity Result
    /////////////////////////////////////////////////////////////////////////////////////////
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatch order: the log export code 10011 is handled first. Then registered listeners
        // get a chance, and the first one with a matching request code ends handling. After that
        // come the built-in request codes.
        super.onActivityResult(requestCode, resultCode, data)
        DLog.d(this, "multi_pro onActivityResult")

        // logcat 저장
        if(requestCode == 10011){
            // On success, the chosen document uri is stored before copying, so Util.copyLog writes
            // the logcat file into it. A cancelled picker copies nothing.
            if (resultCode == RESULT_OK) {
                if(data != null) App.logFileUri = data.data
                Util.copyLog(contentResolver)
            }
            return
        }

        // Dispatch iterates over a copy, so a handler that adds or removes listeners during the
        // call does not break the loop.
        val tempList =  ArrayList<ActivityResultListener>()
        for(iter2 in activityResultListeners) tempList.add(iter2)
        for(iter in tempList) {
            if(iter.requestCode == requestCode) {
                iter.handleActivityResult(requestCode, resultCode, data)
                return
            }
        }


        // for web
        if (requestCode == 9998) {
            when (resultCode) {
                RESULT_OK -> {
                    val capturedUri = mCapturedImageURI
                    if (capturedUri != null) {
                        try {
                            val results: Array<Uri> =
                                if (data?.data != null)
                                    WebChromeClient.FileChooserParams.parseResult(
                                        resultCode,
                                        data
                                    )!!
                                else arrayOf(capturedUri)
                            mFilePathCallback!!.onReceiveValue(results)
                        } catch (e: Exception) {
                            DLog.e(this, e.toString())
                        }
                    }
                }
                // A cancelled chooser reports null, which tells WebView the selection ended with
                // no files.
                RESULT_CANCELED -> {
                    if (mCapturedImageURI != null) {
                        try {
                            mFilePathCallback!!.onReceiveValue(null)
                        } catch (e: Exception) {
                            DLog.e(this, e.toString())
                        }
                    }
                }
            }
        }

        // 공동인증 (NPKI) 관련
        if (requestCode == 20100 && resultCode == RESULT_OK) {

            // The folder uri string must end with "NPKI", for example ".../tree/primary%3ANPKI". A
            // uri string shorter than 4 characters throws StringIndexOutOfBoundsException. Any
            // other ending reports type 95 and changes nothing.
            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 4)
            if ("NPKI" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 95)
                obj.put("data", "인증서 저장경로 확인(NPKI)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                // mkdir creates only the last level, which works because the app data directory
                // already exists.
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/NPKI"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // The read grant is made persistable and the uri is saved in preferences, so the
                // tree can be opened again in later sessions without asking the user.
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_NPKI_URI",
                    uri.toString()
                )
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                isCopyCertSuccess = true
                // Copying starts only if the tree exists and reports a non-zero length; otherwise
                // type 93 is sent right away.
                if (folder != null && folder.exists() && folder.length() > 0) {
                    DPopupManager.showIndicatorD("")
                    // The copy runs on a plain thread while the indicator is shown. If the
                    // certificate list is still empty after the copy, saveCertAndKey is tried on
                    // the same folder. Because the block runs in finally, the main thread always
                    // hides the indicator and sends 91 on success or 92 on failure.
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder(folder, File(rootCertPath))
                            DCertificationManager.loadUserCertificateListD()
                            if (DCertificationManager.getCertCountD() <= 0) {
                                DCertificationManager.saveCertAndKey(folder)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCertSuccess = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCertSuccess) 91 else 92)
                                obj.put("data", if (isCopyCertSuccess) "전송성공" else "전송실패")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 93)
                    obj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 공동인증 (DOCUMENTS) 백업 관련
        if (requestCode == 20110 && resultCode == RESULT_OK) {

            val rootPath = data!!.data.toString()
            // This branch and the other "Documents" branches compare the last 9 characters, so the
            // chosen folder's uri must end exactly with "Documents".
            val checkType = rootPath.substring(rootPath.length - 9)
            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 75)
                obj.put("data", "인증서 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/NPKI"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_DOCUMENTS_URI",
                    uri.toString()
                )
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                // Makes sure .CERT_BACKUP exists, creating it when the chosen folder is empty or
                // lacks it, and then does the same for NPKI inside it. Both checks run findFile
                // again after creating the folder, and the `!!` throws if creation failed.
                if (folder!!.listFiles().isEmpty()) {
                    folder.createDirectory(".CERT_BACKUP")
                } else {
                    if (folder.findFile(".CERT_BACKUP") == null) {
                        folder.createDirectory(".CERT_BACKUP")
                    }
                }
                val backupFolder = folder.findFile(".CERT_BACKUP")
                if (backupFolder!!.listFiles().isEmpty()) {
                    backupFolder.createDirectory("NPKI")
                } else {
                    if (backupFolder.findFile("NPKI") == null) {
                        backupFolder.createDirectory("NPKI")
                    }
                }
                isCopyCert2Success = true
                // Only a non-zero length on the NPKI backup folder starts the worker. That worker
                // passes the backup folder and the local NPKI directory to CopyCertFolder2 and
                // reports 71 or 72. Otherwise type 73 is sent.
                if (backupFolder.findFile("NPKI") != null && backupFolder.findFile("NPKI")!!
                        .length() > 0
                ) {
                    DPopupManager.showIndicatorD("")
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder2(backupFolder.findFile("NPKI"), File(rootCertPath))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCert2Success = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCert2Success) 71 else 72)
                                obj.put("data", if (isCopyCert2Success) "전송성공" else "전송실패")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 73)
                    obj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 공동인증서 다중복사 Documents 선택시
        if (requestCode == 20120 && resultCode == RESULT_OK) {

            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 9)
            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 85)
                obj.put("data", "인증서 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/NPKI"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_DOCUMENTS_URI",
                    uri.toString()
                )
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                isCopyCertSuccess = true
                // Unlike 20110, this branch creates nothing: .CERT_BACKUP/NPKI must already exist
                // and be non-empty, or type 83 is sent. On failure, type 82 carries the "no
                // certificate" text rather than a failure text.
                val backupFolder = folder!!.findFile(".CERT_BACKUP")
                if (backupFolder != null && backupFolder.findFile("NPKI") != null && backupFolder.findFile(
                        "NPKI"
                    )!!.length() > 0
                ) {
                    DPopupManager.showIndicatorD("")
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder(backupFolder.findFile("NPKI"), File(rootCertPath))
                            DCertificationManager.loadUserCertificateListD()
                            if (DCertificationManager.getCertCountD() <= 0) {
                                DCertificationManager.saveCertAndKey(backupFolder.findFile("NPKI"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCertSuccess = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCertSuccess) 81 else 82)
                                obj.put("data", if (isCopyCertSuccess) "전송성공" else "저장된 공동인증서가 없습니다.")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 83)
                    obj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 간편인증서 (PRIV) 관련
        if (requestCode == 20200 && resultCode == RESULT_OK) {

            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 4)

            // A uri that does not end in "PRIV" reports type 125 and changes nothing.
            if ("PRIV" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 125)
                obj.put("data", "인증서 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/PRIV"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_PRIV_URI",
                    uri.toString()
                )
                // Same flow as the NPKI branch, but into the local PRIV directory, with no
                // certificate-list reload and no saveCertAndKey fallback. Results are 121 or 122,
                // or 123 when the tree is empty.
                isCopyCertSuccess = true
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                if (folder != null && folder.exists() && folder.length() > 0) {
                    DPopupManager.showIndicatorD("")
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder(folder, File(rootCertPath))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCertSuccess = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCertSuccess) 121 else 122)
                                obj.put("data", if (isCopyCertSuccess) "전송성공" else "전송실패")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 123)
                    obj.put("data", "저장된 공동인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 간편인증서 백업 관련
        if (requestCode == 20210 && resultCode == RESULT_OK) {
            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 9)
            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 105)
                obj.put("data", "인증서 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/PRIV"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_DOCUMENTS_URI",
                    uri.toString()
                )
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                if (folder!!.listFiles().isEmpty()) {
                    folder.createDirectory(".CERT_BACKUP")
                } else {
                    if (folder.findFile(".CERT_BACKUP") == null) {
                        folder.createDirectory(".CERT_BACKUP")
                    }
                }
                // Mirrors the 20110 branch for PRIV: .CERT_BACKUP and PRIV are created when
                // missing. Results are 101 or 102, or 103 when the backup folder reports zero
                // length.
                val backupFolder = folder.findFile(".CERT_BACKUP")
                if (backupFolder!!.listFiles().isEmpty()) {
                    backupFolder.createDirectory("PRIV")
                } else {
                    if (backupFolder.findFile("PRIV") == null) {
                        backupFolder.createDirectory("PRIV")
                    }
                }
                isCopyCert2Success = true
                if (backupFolder.findFile("PRIV") != null && backupFolder.findFile("PRIV")!!
                        .length() > 0
                ) {
                    DPopupManager.showIndicatorD("")
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder2(backupFolder.findFile("PRIV"), File(rootCertPath))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCert2Success = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCert2Success) 101 else 102)
                                obj.put("data", if (isCopyCert2Success) "전송성공" else "전송실패")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 103)
                    obj.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 간편인증서 다중복사 Documents 선택시
        if (requestCode == 20220 && resultCode == RESULT_OK) {

            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 9)

            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 115)
                obj.put("data", "인증서 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = "${App.mainActivity.applicationInfo.dataDir}/PRIV"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_DOCUMENTS_URI",
                    uri.toString()
                )
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                isCopyCertSuccess = true
                // Creates nothing. .CERT_BACKUP/PRIV must already exist with non-zero length, or
                // type 113 is sent; otherwise the copy reports 111 or 112.
                val backupFolder = folder!!.findFile(".CERT_BACKUP")
                if (backupFolder != null && backupFolder.findFile("PRIV") != null && backupFolder.findFile(
                        "PRIV"
                    )!!.length() > 0
                ) {
                    DPopupManager.showIndicatorD("")
                    Thread {
                        try {
                            DCertificationManager.CopyCertFolder(backupFolder.findFile("PRIV"), File(rootCertPath))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            isCopyCertSuccess = false
                        } finally {
                            mainHandler.post {
                                DPopupManager.hideIndicatorD()
                                val obj = JSONObject()
                                obj.put("event_name", "onResultCertProvider")
                                obj.put("type", if (isCopyCertSuccess) 111 else 112)
                                obj.put("data", if (isCopyCertSuccess) "전송성공" else "전송실패")
                                Util.sendCoreEvent(0, -1, 1003, obj.toString())
                            }
                        }
                    }.start()
                } else {
                    val obj = JSONObject();
                    obj.put("event_name", "onResultCertProvider")
                    obj.put("type", 113)
                    obj.put("data", "저장된 간편인증서가 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                }
            }
        }

        // 사용자 설정 파일 백업 관련
        if (requestCode == 109 && resultCode == RESULT_OK) {

            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 9)

            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultHandleUserSettingFile")
                obj.put("type", 100)
                obj.put("data", "설정파일 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                // The settings backup needs the local dat directory first. Without it, type 104 is
                // sent and no uri grant is taken.
                val rootCertPath = DDeviceManager.dataDir + "/dat"
                if (!File(rootCertPath).exists()) {
                    val obj = JSONObject()
                    obj.put("event_name", "onResultHandleUserSettingFile")
                    obj.put("type", 104)
                    obj.put("data", "저장된 설정파일이 없습니다.")
                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                } else {

                    val uri = data.data

                    // uri를 전역관리자에 저장한다
                    contentResolver.takePersistableUriPermission(
                        data.data!!,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    DGlobalDataUtil.setPreferenceString(
                        App.mainActivity,
                        "SETTING_KEY_STRING_DOCUMENTS_URI",
                        uri.toString()
                    )
                    // .USER_SETTING is created when missing. If it then reports a non-zero length,
                    // Util.copyDocumnet gets that folder, the local globalData.json path and true,
                    // and the result is 101 or 102; otherwise type 103 is sent.
                    val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                    if (folder!!.listFiles().isEmpty()) {
                        folder.createDirectory(".USER_SETTING")
                    } else {
                        if (folder.findFile(".USER_SETTING") == null) {
                            folder.createDirectory(".USER_SETTING")
                        }
                    }
                    isCopyUserSettingSuccess = true
                    if (folder.findFile(".USER_SETTING") != null && folder.findFile(
                            ".USER_SETTING"
                        )!!.length() > 0
                    ) {
                        DPopupManager.showIndicatorD("")
                        Thread {
                            try {
                                Util.copyDocumnet(folder.findFile(".USER_SETTING"), File("$rootCertPath/globalData.json"), true)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                isCopyUserSettingSuccess = false
                            } finally {
                                mainHandler.post {
                                    DPopupManager.hideIndicatorD()
                                    val obj = JSONObject()
                                    obj.put("event_name", "onResultHandleUserSettingFile")
                                    obj.put("type", if (isCopyUserSettingSuccess) 101 else 102)
                                    obj.put("data", if (isCopyUserSettingSuccess) "전송성공" else "전송실패")
                                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                                }
                            }
                        }.start()
                    } else {
                        val obj = JSONObject()
                        obj.put("event_name", "onResultHandleUserSettingFile")
                        obj.put("type", 103)
                        obj.put("data", "저장된 설정파일이 없습니다.")
                        Util.sendCoreEvent(0, -1, 1003, obj.toString())
                    }
                }
            }
        }

        // 사용자 설정 파일 복원 관련
        if (requestCode == 110 && resultCode == RESULT_OK) {
            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 9)

            if ("Documents" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultHandleUserSettingFile")
                obj.put("type", 200)
                obj.put("data", "설정파일 저장경로 확인(Documents)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                val rootCertPath = DDeviceManager.dataDir + "/dat"
                val f = File(rootCertPath)
                if (!f.exists()) {
                    f.mkdir()
                }
                val uri = data.data

                // uri를 전역관리자에 저장한다
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DGlobalDataUtil.setPreferenceString(
                    App.mainActivity,
                    "SETTING_KEY_STRING_DOCUMENTS_URI",
                    uri.toString()
                )
                // If .USER_SETTING is missing or reports zero length, this branch ends without
                // sending any event. Otherwise the backup's globalData.json document and the local
                // dat/globalData.json path go to Util.copyDocumnet with false, and the result is
                // 201 or 202.
                val folder = DocumentFile.fromTreeUri(this, (uri)!!)
                isCopyUserSettingSuccess = true
                if (folder!!.findFile(".USER_SETTING") != null) {
                    val settingFolder = folder.findFile(".USER_SETTING")
                    if (settingFolder != null && settingFolder.exists() && settingFolder.length() > 0) {
                        DPopupManager.showIndicatorD("")
                        Thread {
                            try {
                                Util.copyDocumnet(settingFolder.findFile("globalData.json"), File("$rootCertPath/globalData.json"), false)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                isCopyUserSettingSuccess = false
                            } finally {
                                mainHandler.post {
                                    DPopupManager.hideIndicatorD()
                                    val obj = JSONObject()
                                    obj.put("event_name", "onResultHandleUserSettingFile")
                                    obj.put("type", if (isCopyUserSettingSuccess) 201 else 202)
                                    obj.put("data", if (isCopyUserSettingSuccess) "전송성공" else "전송실패")
                                    Util.sendCoreEvent(0, -1, 1003, obj.toString())
                                }
                            }
                        }.start()
                    }
                }
            }
        }

        // 공동인증서 백업 삭제
        if (requestCode == 20300 && resultCode == RESULT_OK) {
            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 4)
            // Only checks the uri suffix and takes read/write grants. The deletion itself is done
            // by DCertificationManager.deleteBackupedCert, which gets no uri here.
            if ("NPKI" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 95)
                obj.put("data", "인증서 저장경로 확인(NPKI)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DCertificationManager.deleteBackupedCert()
            }
        }

        // 간편인증서 백업 삭제
        if (requestCode == 20310 && resultCode == RESULT_OK) {
            val rootPath = data!!.data.toString()
            val checkType = rootPath.substring(rootPath.length - 4)
            // A wrong suffix also reports type 95, the same type the NPKI delete branch uses.
            // Deletion goes through DEzCertificationManager.
            if ("PRIV" != checkType) {
                val obj = JSONObject()
                obj.put("event_name", "onResultCertProvider")
                obj.put("type", 95)
                obj.put("data", "인증서 저장경로 확인(PRIV)")
                Util.sendCoreEvent(0, -1, 1003, obj.toString())
            } else {
                contentResolver.takePersistableUriPermission(
                    data.data!!,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                DEzCertificationManager.deleteBackupedCert()
            }
        }

        // 주소록 선택 결과
        if (requestCode == 1300) {
            // Only the first row is used. A number starting with "01", for example 01012345678,
            // returns type 1 with the number, while 0212345678 or a missing name or number returns
            // type 3. A cancelled pick returns type 2. The event is addressed to
            // DGlobalManager.viewId, and this branch always returns.
            val obj = JSONObject()
            obj.put("event_name", "onContactsPick")
            if (resultCode == RESULT_OK) {
                val contentUri = data!!.data
                val cursor = contentResolver
                    .query(
                        contentUri!!,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ),
                        null,
                        null,
                        null
                    )
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()
                    val name = cursor.getString(0)
                    val phone = cursor.getString(1)
                    // The length check guarantees the two characters that substring(0, 2) reads.
                    if (name != null && name != "" && phone != null && phone != "" && (1 < phone.length)) {
                        val numbers = phone.substring(0, 2)
                        if ("01" == numbers) {
                            // 모바일 폰인 경우 전화번호 회신
                            obj.put("type", 1) // 선택 성공
                            obj.put("data", phone)
                        } else {
                            // 일반번호, 팩스번호인 경우 선택된 번호에 문제 있음 회신
                            obj.put("type", 3) // 선택 잘못됨
                            obj.put("data", "")
                        }
                    } else {
                        // 이름이나 전화번호가 없는 경우
                        obj.put("type", 3) // 선택 잘못됨
                        obj.put("data", "")
                    }
                } else {
                    // cursor가 null이거나 값이 없는 경우
                    obj.put("type", 3) // 선택 잘못됨
                    obj.put("data", "")
                }
                cursor?.close()
            } else {
                // 선택 취소이므로 회신
                obj.put("type", 2) // 선택 취소
                obj.put("data", "")
            }
            Util.sendCoreEvent(
                DGlobalManager.viewId,
                -1,
                1003,
                obj.toString()
            )
            return
        }

        if (requestCode == 1400) {
            // A bitmap that cannot be decoded is reported as null with the extra true flag.
            // Otherwise the bitmap is resized, then rotated using the file path from the DATA
            // column, and the file name is taken from that path: "/x/IMG_1.jpg" gives "IMG_1.jpg".
            // If the path lookup fails, the resized bitmap is sent under "temp.jpg".
            if (resultCode == RESULT_OK) { // AES카메라 정상 요청에 대한 응답
                val uri = data?.data
                if (uri != null) {
                    val `in` = contentResolver.openInputStream(uri)
                    val bitmap = BitmapFactory.decodeStream(`in`)
                    if (bitmap == null) {
                        `in`?.close()
                        DGlobalManager.sendAESImage(null, "", true)
                        return
                    }

                    // 이미지 리사이징
                    var fixed = Util.resizeBitmap(bitmap)
                    var filename = "temp.jpg"
                    try {
                        val projection = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor = contentResolver.query(uri, projection, null, null, null)
                        if (cursor != null) {
                            cursor.moveToFirst()
                            val columnIndex = cursor.getColumnIndex(projection[0])
                            val imagePath: String = cursor.getString(columnIndex)
                            cursor.close()
                            fixed = Util.rotateBitmap(fixed!!, imagePath)
                            filename = imagePath.substring(imagePath.lastIndexOf("/") + 1)
                        }
                    } catch (e: NullPointerException) {
                        DLog.e(this, e.toString())
                    } catch (e: java.lang.Exception) {
                        DLog.e(this, e.toString())
                    }

                    `in`?.close()

                    // 이미지 바이트 배열 전달
                    DGlobalManager.sendAESImage(fixed, filename)
                }
            } else { // AES카메라 요청 취소에 대한 응답
                DGlobalManager.sendAESImage(null, "")
            }
        }

        // QR 코드 결과값
        if (requestCode == DQrManager.REQUEST_QR_SCAN) {
            // resultCode and data go to DQrManager unchanged, including cancelled results.
            DQrManager.scanQRCodeActivityResult(resultCode, data)
        }
    }

    /**
     * Tablet-only: a 2000 px height gives a narrow size of 800. screenRate1 divides by 1.8
     * instead, giving 1111. screenRate2 applies to any device and scales both sizes, so 1080 x
     * 2400 becomes 939 x 2086.
     */
    fun screenRate0() {
        if (DDeviceManager.isTabletSize()) {
            GlobalHeader.narrowFrameSize = (DDeviceManager.getDeviceHeightD() / 2.5).toInt()
        }
    }

    fun screenRate1() {
        if (DDeviceManager.isTabletSize()) {
            GlobalHeader.narrowFrameSize = (DDeviceManager.getDeviceHeightD() / 1.8f).toInt()
        }
    }

    fun screenRate2() {
        GlobalHeader.narrowFrameSize = (DDeviceManager.getDeviceWidthD() / 1.15).toInt()
        GlobalHeader.wideFrameSize = (DDeviceManager.getDeviceHeightD() / 1.15).toInt()
    }

    /**
     * The 200 permission branch calls this after the camera permission is granted, and onDestroy
     * calls stopOcr.
     */
    abstract fun startOcr()

    abstract fun stopOcr()

    private fun getHashKey() {
    }

    @SuppressLint("SimpleDateFormat")
    private fun openDocument() {
        if(App.isLogEnabled){
            try{
                val myDate = Date(System.currentTimeMillis())
                val fileName = "heroS_" + SimpleDateFormat("yyyyMMdd_HHmm").format(myDate) + ".log"
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "*/*"
                System.currentTimeMillis()
                intent.putExtra(Intent.EXTRA_TITLE, fileName)
                startActivityForResult(intent, 10011)
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    //========================================================================================================
    // Memory callback
    // - TRIM_MEMORY_COMPLETE 인 경우, 백그라운드에서 Landscape 상태이면 화면을 가리고 Portrait 로 되돌린다.
    //========================================================================================================
    override fun onTrimMemory(level: Int) {
        // Acts only at TRIM_MEMORY_COMPLETE, only when the activity was not asked for portrait,
        // and only while it is paused. It hides mainFrame, forces the sensor orientation and core
        // event 1004 to portrait, and shows the frame again 2500 ms later unless the activity is
        // finishing.
        super.onTrimMemory(level)

        if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            trimMemoryCnt = trimMemoryCnt + 1

            if (trimMemoryCnt > 0) {
                if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    if (isPaused) {
                        mainFrame.visibility = View.INVISIBLE
                        DSensorManager.sensorOrientation = DSensorManager.Orientation.PORTRAIT

                        Util.sendCoreEvent(-1, -1, 1004, "portrait")

                        // 2.5초 후 원복한다.
                        App.mainHandler.postDelayed({
                            if (!isFinishing) {
                                mainFrame.visibility = View.VISIBLE
                            }
                        }, 2500)
                    }
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // 유틸 함수 및 Inner Class
    /////////////////////////////////////////////////////////////////////////////////////////
    private fun getRotateFinishDelay(): Long {
        // Elapsed time since rotateRequestTime, minus 250 and never below 0, is multiplied by 3
        // and capped at 200. 300 ms ago gives 50 * 3 = 150, 200 ms ago gives 0, and anything from
        // 317 ms on gives 200.
        val ret = (System.currentTimeMillis() - rotateRequestTime - 250).coerceAtLeast(0)
        val width = 3
        return (ret * width).coerceAtMost(200)
    }

    private fun isPushGotoView() {
        if (intent != null) {
            // Only intents carrying ExternalStart set to true are treated as push openings.
            // Missing string extras are put as null, which removes those keys from the JSON.
            if (intent.getBooleanExtra("ExternalStart", false)) { // Push 로 들어온 경우
                val obj = JSONObject()
                obj.put("event_name", "onSelectPush")
                obj.put("msg", intent.getStringExtra("msg"))
                obj.put("msgId", intent.getStringExtra("msgId"))
                obj.put("msgType", intent.getStringExtra("msgType"))
                obj.put("mapp", intent.getStringExtra("mapp"))

                Util.sendCoreEvent(-1, -1, 1003, obj.toString())

                // The flag is removed after sending, so a later call from onNewIntent or
                // setRemoveLauncherView does not send the same push twice.
                intent.removeExtra("ExternalStart")
            }
        }
    }

    fun setRemoveLauncherView() {
        // Runs on the UI thread and acts only while mainFrame is not visible. That includes the
        // launcher's first reveal and any time within the 2.5 s that onTrimMemory keeps the frame
        // hidden. On that first reveal, it enables screenshot-flag switching and handles any
        // pending push and app link.
        runOnUiThread {
            if (mainFrame.visibility != View.VISIBLE) {
                mainFrame.visibility = View.VISIBLE
                removeLauncherView = true

                isPushGotoView()
                DAppLinkManager.appLink(intent)
            }
        }
    }

    private fun measureScreenSize() {
        // Each call adds a new one-shot listener that removes itself in its first callback.
        // onCreate and every configuration change therefore each capture exactly one post-layout
        // size.
        rootFrame.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootFrame.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // mainLayout's size, not the display size, becomes the device size. On tablets it
                // also replaces the GlobalHeader values that onConfigurationChanged set.
                DDeviceManager.deviceWidthPixels = mainLayout.width
                DDeviceManager.deviceHeightPixels = mainLayout.height

                if (DDeviceManager.isTabletSize()) {
                    GlobalHeader.tabletWidthPx = mainLayout.width
                    GlobalHeader.tabletHeightPx = mainLayout.height
                }

                DLog.d(this,"Build.MODEL : ${Build.MODEL}")
                DLog.d(this,"GlobalHeader.tabletWidthPx : ${GlobalHeader.tabletWidthPx}")
                DLog.d(this,"GlobalHeader.tabletHeightPx : ${GlobalHeader.tabletHeightPx}")

                //화면이 변할때마다 layout size를 재설정한다.
                initFrameSize()

                initialScreenSizeChecked = true
            }
        })
    }


}
