/*
 * Sets up the application process and holds state shared across it. onCreate builds the
 * data-source set, records the instance, resets the companion state, creates a main-thread
 * coroutine scope, initializes the Kakao SDK with a key from resources, and then turns on crash
 * reporting and installs CrashHandler. The companion keeps plain mutable properties that other
 * code reads and writes directly for the life of the process. CrashHandler relies on instance,
 * DCore and the handler saved in defaultHandler, so the order of steps in onCreate matters.
 */
package com.obvatro

import DUMMY_RESERVE.ConfigStore
import DUMMY_RESERVE.DataStore
import DUMMY_RESERVE.TimeHelper
import DUMMY_RESERVE.KeyHelper
import DUMMY_RESERVE.LocationHelper
import DUMMY_RESERVE.DeviceHelper
import DUMMY_RESERVE.NetworkHelper
import DUMMY_RESERVE.SessionHelper
import DUMMY_RESERVE.SessionStore
import DUMMY_RESERVE.TokenStore
import DUMMY_RESERVE.AccountStore
import DUMMY_RESERVE.SettingsStore
import DUMMY_RESERVE.CacheStore
import DUMMY_RESERVE.PathStore
import DUMMY_RESERVE.FileStore
import DUMMY_RESERVE.LogStore
import DUMMY_RESERVE.UserStore
import DUMMY_RESERVE.AuthService
import DUMMY_RESERVE.ApiService
import DUMMY_RESERVE.StorageService

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.core.content.FileProvider
import androidx.multidex.MultiDexApplication
import androidx.startup.InitializationProvider

import com.facebook.FacebookContentProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.provider.FirebaseInitProvider
import com.kakao.sdk.common.KakaoSdk
import com.obvatro.common.CertProvider
import com.obvatro.common.OrientationBySetRotate
import com.obvatro.common.Util
import com.obvatro.common.utils.DDateUtil
import com.obvatro.interfaces.DCoreInterface
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DLog
import com.stealien.appsuitlibrary.SCRAM
import com.stealien.appsuitlibrary.SCRAMReal
import com.stealien.simpleauth.Core
import com.stealien.simpleauth.SimpleAuth
import com.stealien.simpleauth.SimpleAuthReal

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import unnamed.DDataSourceSet

/**
 * Application 클래스.
 * 외부 라이브러리 초기화, CrashHandler 설정 등을 담당한다.
 */
open class App : MultiDexApplication() {

    /**
     * Properties here live as long as the process; initAppState resets only some of them, and the
     * others keep their declared defaults until other code sets them.
     */
    companion object AppState {
        var appTag = ""

        var firstRun = false
        var orientation = OrientationBySetRotate.NONE  // 화면 방향 설정

        var dCoreReady = false

        var tokenValid: Boolean = false

        var defaultHandler: Thread.UncaughtExceptionHandler? = null

        /**
         * Not assigned in this file; reading it before it is set throws
         * UninitializedPropertyAccessException.
         */
        lateinit var DCore: DCoreInterface
        var networkReady = false

        var debugMode: Boolean = false

        /**
         * initAppState replaces both lists with new ones, so a reference to an old list taken
         * before that call no longer sees later changes.
         */
        var pendingIds: ArrayList<Long> = arrayListOf()
        var recentIds: ArrayList<Long> = arrayListOf()
        val releaseOnly = false

        var adReady = false
        var notifyEnabled = false

        var initialized = false
            /**
             * Only initAppState sets this, and nothing here sets it back to false.
             */
            private set

        /**
         * Assigned at the start of onCreate, after the data-source set is built.
         */
        lateinit var instance: App
            private set

        var loginPending = false
        var pendingUri: Uri? = null

        var logFile: File? = null
        var serviceBound = false
        var shellProcess: Process? = null // 셸 프로세스를 유지하기 위한 변수.

        lateinit var mainHandler: Handler
            private set
        lateinit var mainActivity: MainActivity

        /** The same state under the name most callers use. */
        val globalState: AppState get() = this

        var isRotating = false
        var isRotateEnabled = true
        var isPreloadPaused = false
        var isForceRefresh = false
        var isCacheEnabled = false
        var isMainActivityRunning = false
        var isLogEnabled = false
        var isOfflineMode = false
        var logFileUri: Uri? = null

        // config.json 의 키 값들 (MainActivity.onCreate 에서 읽는다)
        var aibAccessKey = ""
        var aibSharedKey = ""
        var aibCertKey = ""
        var kwSecureKey = ""
        var aesKey = ""
        var aesAccountKey = ""

        // 공용 상태값들을 초기값으로 설정한다.
        @JvmStatic
        fun initAppState() {
            // Runs once from onCreate; calling it again replaces mainHandler and empties both id
            // lists.
            initialized = true
            // The main looper is used, so posted work runs on the main thread whichever thread
            // calls this.
            mainHandler = Handler(Looper.getMainLooper())
            pendingIds = arrayListOf()
            recentIds = arrayListOf()

            // Declared false but set true here, so after onCreate it stays true until other code
            // clears it.
            firstRun = true

            notifyEnabled = true

            appTag = ""
            orientation = OrientationBySetRotate.NONE

        }
    }

    /**
     * Built by the open factory below, so a subclass can supply its own set.
     */
    lateinit var appDataSourceSet: DDataSourceSet

    var exceptionHandler: CoroutineExceptionHandler? = null
        private set

    /**
     * Stays null until initCoroutineScope runs in onCreate.
     */
    var coroutineScope: CoroutineScope? = null
        private set

    lateinit var storageService: StorageService
    lateinit var authService: AuthService
    lateinit var apiService: ApiService

    lateinit var core: Core
    lateinit var simpleAuth: SimpleAuthReal
    lateinit var scramReal: SCRAMReal

    lateinit var sessionStore: SessionStore
    lateinit var tokenStore: TokenStore
    lateinit var userStore: UserStore
    lateinit var accountStore: AccountStore
    lateinit var settingsStore: SettingsStore
    lateinit var dataStore: DataStore
    lateinit var logStore: LogStore
    lateinit var configStore: ConfigStore
    lateinit var cacheStore: CacheStore
    lateinit var fileStore: FileStore
    lateinit var pathStore: PathStore

    lateinit var certProvider: CertProvider


    //앱 관련 보조객체
    lateinit var deviceHelper: DeviceHelper
    lateinit var timeHelper: TimeHelper
    lateinit var networkHelper: NetworkHelper
    lateinit var sessionHelper: SessionHelper
    lateinit var locationHelper: LocationHelper
    lateinit var keyHelper: KeyHelper
    lateinit var scramClient: SCRAM
    lateinit var appSuitCore: com.stealien.appsuitlibrary.Core

    //기본동작 객체
    lateinit var fileProvider: FileProvider
    lateinit var firebaseInitProvider: FirebaseInitProvider
    lateinit var simpleAuthService: SimpleAuth
    lateinit var initProvider: InitializationProvider
    lateinit var facebookProvider: FacebookContentProvider

    /**
     * Application 클래스의 onCreate 에서 호출한다.
     * 디버그 모드가 아니면 Firebase Crashlytics Collection 활성화
     * 시스템에 CrashHandler 등록.
     */
    private fun initNormalProcess() {
        // Collection is on exactly when debugMode is false; initAppState does not touch debugMode,
        // so unless it was set earlier it is false here and collection is enabled.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
            if (debugMode) {
                false
            } else {
                true
            }
        )
        // Saved before being replaced, so CrashHandler can pass each crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
    }

    open fun initializeAppDataSourceSet(context : Context): DDataSourceSet{
        // Runs before instance is assigned, so an override that reads App.instance would throw.
        return DDataSourceSet(this)
    }

    fun initCoroutineScope()
    {
        // Logs the message and stack trace and does not rethrow, so a failed coroutine does not
        // end the process.
        val handler = CoroutineExceptionHandler { _, e ->
            DLog.e(this, "coroutine exception: ${e.message} : ${e.stackTraceToString()}")
        }
        exceptionHandler = handler
        // SupervisorJob keeps one failing child from cancelling its siblings or the scope, and
        // Dispatchers.Main runs launched work on the main thread.
        coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + handler)

    }

    override fun onCreate() {
        super.onCreate()
        appDataSourceSet = initializeAppDataSourceSet(this)

        instance = this
        // Runs after instance is set and before anything reads mainHandler or the id lists.
        initAppState()
        initCoroutineScope()
        // The key comes from a string resource and is passed unchanged to KakaoSdk.init.
        val key = getString(R.string.kakao_app_key)
        KakaoSdk.init(this, key)
        // Registered last, so a crash earlier in onCreate still goes to the previous handler
        // rather than CrashHandler.
        initNormalProcess()
    }

    /**
     * 시스템의 기본 UncaughtExceptionHandler 로 등록된다.
     * 예상치 못한 예외 발생 시 파일로 로그를 생성하고, 개발 모드이면 로그파일을 이메일로 보낸다.
     */
    class CrashHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            try {
                // The log begins with the current time and then the full stack trace of the
                // uncaught exception.
                Util.createLogFile("created : ${DDateUtil.getCurrentDateTime()}\n${e.stackTraceToString()}")
                // Uses the application's resolver, which is available once onCreate has run.
                Util.copyLog(App.instance.contentResolver)
                // Email is sent only when DCore reports dev mode; if DCore is unset, this read
                // throws.
                if (DCore.isDevMode()) {
                    DDeviceManager.sendLogViaEmailD()
                }
            } finally {
                // The saved handler is called last, so the log is written before the default crash
                // handling runs. It runs also when logging throws, as it does before MainActivity
                // sets DCore; if none was saved, nothing more happens.
                defaultHandler?.uncaughtException(t, e)
            }
        }
    }
}
