/*
 * Wraps an Android WebView as a layout component driven by a lazily created attributes object. Tag
 * strings are parsed into typed attributes, and the URL is resolved so that relative paths become
 * file URLs under the contents path; it is loaded once the view joins a parent layout. A
 * WebViewClient routes navigation: app-link patterns become core events, tel, sms and intent
 * schemes go to other activities, and custom-tab mode opens foreign hosts outside. Local HTML
 * pages get theme CSS and a text zoom derived from the frame size. The page-finish callback also
 * starts a timer-driven PDF export, and JavaScript bridges forward page calls to handlers and core
 * events.
 */
package com.obvatro.component

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.TOUCH_SLOP
import com.obvatro.common.Util
import com.obvatro.common.utils.DDateUtil
import com.obvatro.component.attributes.DWebViewAttributes
import com.obvatro.component.basecomp.DBaseWebView
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.webview.SauceClipWebInterface
import com.obvatro.component.webview.SauceFlexWebInterface
import com.obvatro.manager.DAppLinkManager
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DExtraEventManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Flags such as fromLoadUrl, isSkip, rqeuireClearHistory, isScrollTop and pdfRender are set by the
 * public D-suffixed methods and consumed by the WebViewClient callbacks. Callers therefore have to
 * set them before the load whose callbacks should see them.
 */
class DWebView : DBaseWebView {
    companion object {
        /**
         * clearWebViewD loads this URL, and getBackForwardInfo leaves it out of history counts.
         * onPageFinished treats a page titled with it as a failed load to retry, unless isSkip is
         * set.
         */
        const val blankPageUrl = "about:blank"
    }

    private var componentOperator : BaseCompOperator? = null
    private var mAttributes: DWebViewAttributes? = null
    /**
     * The indicator type is fixed at construction from the easy-mode state. A later change of mode
     * does not affect an existing view.
     */
    private val indicator = DIndicator().apply {
        setIndicatorType(if (DGlobalManager.getEasyModeStateD()) { "lottie" } else { "normal" })
    }
    /**
     * updateBackgroundColor falls back to this color when the attribute color is 0. The dark-mode
     * path on API 33 and later overwrites it with opaque black.
     */
    private var originalBgColor = Color.WHITE
    var themeCss: String? = null
    /**
     * These hold the touch-down position, or -1 when the event was null, and are the reference
     * point for the slop checks in onTouchEvent.
     */
    var initTouchYpos = -1
    var initTouchXpos = -1
    var themeName = ""
    /**
     * This is a percentage written to settings.textZoom. onMeasure recomputes it for local pages,
     * for example a frame width of 1080 over a view width of 540 gives 2.0 * 103 = 206.
     */
    var webviewScale = 100.0f
    /**
     * clearWebViewD sets this so that the finish of the blank page it loads is not retried as a
     * failed load. The next finish that takes the success branch clears it.
     */
    private var isSkip = false
    /**
     * This is set together with isSkip by clearWebViewD. History is cleared only after the blank
     * page has finished, so the blank page is the entry that remains.
     */
    var rqeuireClearHistory = false
    /**
     * While true, both shouldOverrideUrlLoading overloads consume every navigation the page
     * starts. The custom-tab check in the request overload runs before it.
     */
    private var mKica = false
    var initScale = false
    //PDF Vars
    var isPdf = false
    /**
     * pageNum is the number of PDF pages, pageCount the number captured so far, pageHeight the
     * strip height per page and contentsHeight the full scroll range measured when the export
     * starts.
     */
    var pageNum = 0
    var pageCount = 0
    var pageHeight = 0
    var contentsHeight = 0
    var pdfName: String? = null
    /**
     * webToPdfD sets this flag, and the next successful onPageFinished consumes it to start the
     * export.
     */
    var pdfRender = false
    var pdfDocument: PdfDocument? = null
    var pdfPageinfo: PdfDocument.PageInfo? = null
    /**
     * webToPdfD creates the timer. If the page finishes while it is still null, the safe call
     * skips scheduling and no page is ever captured.
     */
    var checkTimer: Timer? = null
    var timerTask: TimerTask? = null
    /**
     * This starts at -1 so that the first timer tick, taken at scroll 0, counts as a change and
     * captures the first page.
     */
    var scroll_y = -1
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view. Timer
     * ticks post here so that drawing and scrolling run on that thread.
     */
    private val m_handler = Handler()

    /**
     * This is a guard against reload loops used by shouldLoadUrl. The count grows only while the
     * same URL is retried and resets to 1 for a new one.
     */
    var lastLoadedUrl: String = ""
    var urlCallCount: Int = 0
    val maxUrlCalls: Int = 10

    var sendScrollEnd = false
    /**
     * Touch moves beyond 1.5 times the shared slop count as a drag the web content should own; see
     * onTouchEvent.
     */
    val WEBVIEW_TOUCH_SLOP = TOUCH_SLOP * 1.5

    var isDevMode = false

    /**
     * The no-argument constructor inflates against the main activity held in global state.
     */
    constructor(): this(App.globalState.mainActivity)
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initDWebView()
    }

    /**
     * Runs once per instance from the full constructor. It sets the settings, user agent, clients
     * and JavaScript bridges before any URL is loaded.
     */
    private fun initDWebView() {
        originalBgColor =
                if (App.dCoreReady) {
                    ContextCompat.getColor(context,
                        DResourceManager.getDefaultBackgroundColorRes(DResourceManager.getImagePath(),true))
                } else {
                    Color.WHITE
                }
        attrs().width = DWidthHeight(DWidthHeight.UnitType.MATCH, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.MATCH, 0f, "")

        // On API 28 and later the framework allows the data directory suffix to be set only before
        // the first WebView of the process starts. Later instances in a secondary process hit the
        // IllegalStateException branch, which is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Without a known process name the data directory suffix is skipped
            val processName = getProcessName(context)

            // The named process keeps the default data directory; every other process gets its own
            // name as suffix.
            if (processName != null && processName != "com.obvatro.heromts") {
                try {
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: IllegalStateException) {
                    DLog.e(this, "IllegalStateException")
                } catch (e: Exception) {
                    DLog.e(this, e.toString())
                }
            }
        }
        isDevMode = App.DCore.isDevMode()
        // Remote debugging of page content is enabled in debug builds and in dev mode only.
        if (App.debugMode || isDevMode) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val webSettings = this.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = false
        webSettings.allowFileAccess = true
        webSettings.textZoom = webviewScale.toInt()
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true


        this.isHorizontalScrollBarEnabled = false
        this.isVerticalScrollBarEnabled = false

        this.isFocusable = true
        this.isFocusableInTouchMode = true

        // The key=value pairs are appended to the stock user agent, so pages can read dark mode
        // and easy mode from it. This is skipped when the core is not ready, and the user agent
        // then stays stock.
        if (App.dCoreReady) {
            val userAgent = webSettings.userAgentString
            val customUserAgent = "AppVer=1.5.80;media=heromts;osType=Android;darkMode=${DResourceManager.isDarkMode};easyMode=${DGlobalManager.getEasyModeStateD()}"
            webSettings.userAgentString = "$userAgent $customUserAgent"
        }
        webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                if (isLocalHtmlFile(url)) {
                    injectCSS(attrs().url)
                    webViewTextSizeFix(attrs().url)
                    App.globalState.mainHandler.postDelayed({
                        view?.visibility = if (attrs().visible) View.VISIBLE else View.GONE
                    }, 100)
                }
            }

            // The success branch below runs only when the page has a real title or is a requested
            // blank page. Otherwise the stored URL is loaded again, limited by shouldLoadUrl.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Flushing cookies once the page has finished makes cookies set by the page
                // persist.
                CookieManager.getInstance()?.flush()
                // With delayVisible the background stays transparent from applyAttributesComponent
                // until the first page finishes, and only then gets its color.
                if (attrs().delayVisible) {
                    updateBackgroundColor()
                }
                var title: String? = null
                try {
                    title = view.title
                } catch (e: Throwable) {
                    DLog.e(this, e.stackTraceToString())
                }
                // The retry happens when the title is empty, or when it equals the blank URL
                // without isSkip. For example, after clearWebViewD the blank page finishes with
                // isSkip true and goes to the else branch instead.
                if (attrs().url.isNotEmpty() && (title == "" || (!isSkip && title == blankPageUrl))) {
                    // Local files are never retried here, and a remote URL stops being retried on
                    // its tenth consecutive attempt.
                    if (shouldLoadUrl(url) && !isLocalHtmlFile(url)) {
                        view.loadUrl(attrs().url)
                    }
                } else {
                    isSkip = false
                    urlD

                    // When useClickEvent is set, the core gets an onClick method call with an
                    // empty JSON object after each successful page load.
                    if (attrs().useClickEvent) {
                        Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onClick", JSONObject().toString(), attrs().tagId)
                    }

                    // pageSizeToFit forces every table on the page to 100% width after load.
                    if (attrs().pageSizeToFit) {
                        evaluateJavascript(
                                "var tables = document.getElementsByTagName(\"table\");" +
                                        "for( var i = 0; i < tables.length; i++ )" +
                                        "{ var table = tables.item(i); table.style.width = \"100%\"; }",
                                null
                        )
                    }

                    // Local pages get the theme CSS and text zoom again at finish, after the
                    // per-resource injection.
                    if (isLocalHtmlFile(url)) {
                        injectCSS(url)
                        webViewTextSizeFix(url)
                    }

                    // Navigations after this point count as started by the page and go through
                    // customShouldOverrideUrlLoading or the new-browser branch.
                    fromLoadUrl = false
                    // setScrollTopD raises this flag when it is called during a load. The scroll
                    // to the top is delayed 100 ms after finish so that it applies to the laid-out
                    // page.
                    if (isScrollTop) {
                        isScrollTop = false
                        App.globalState.mainActivity.runOnUiThread {
                            this@DWebView.postDelayed({
                                this@DWebView.scrollTo(0, 0)
                            }, 100)
                        }
                    }
                    if (pdfRender) {
                        pdfRender = false

                        // Worked example: with a scroll range of 2500 and a view height of 1000,
                        // pageNum = ceil(2.5) = 3 and pageHeight = 2500 / 3 = 833 in integer
                        // division.
                        contentsHeight = computeVerticalScrollRange()
                        pageNum = ceil((contentsHeight.toFloat() / height.toFloat())).toInt()
                        pageHeight = contentsHeight / pageNum

                        pageCount = 0
                        scroll_y = -1
                        pdfDocument = PdfDocument()

                        // Every page uses the same size, the view width by pageHeight, and the
                        // same page number 1.
                        pdfPageinfo = PdfDocument.PageInfo.Builder(width, pageHeight, 1).create()
                        scrollTo(0, 0)

                        // The capture task ticks every 100 ms and captures whenever the scroll
                        // position has changed since the last capture.
                        timerTask = check_scroll()
                        checkTimer?.schedule(timerTask!!, 0, 100)
                    }

                    // clearHistory runs after the blank page has finished, so the blank page stays
                    // as the current entry; getBackForwardInfo discounts it.
                    if (rqeuireClearHistory) {
                        rqeuireClearHistory = false
                        clearHistory()
                    }

                    if (attrs().indicator) {
                        indicator.clearIndicatorD()
                    }
                }
            }

            // The failure is reported to the core as event 1003 with the error code and the
            // request URL. With the request-based overload this also fires for failed
            // subresources, not only the main page.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (attrs().indicator) {
                    indicator.clearIndicatorD()
                }
                super.onReceivedError(view, request, error)
                val json = JSONObject()
                json.put("event_name", "onReceivedError")
                json.put("errorCode", "${error?.errorCode}")
                json.put("url", "${request?.url}")
                Util.sendCoreEvent(attrs().viewIdD, -1, 1003, json.toString())
            }


            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                return when (url.scheme) {
                    "localimg" -> {
                        val inputStream = runCatching {
                            val fileName = (url.authority.orEmpty() + url.path.orEmpty()).trimStart('/')
                            // Any ".." path segment, split on either slash, makes require throw.
                            // runCatching turns that, or a missing file, into null, so the request
                            // falls back to the default handling.
                            require(fileName.split('/', '\\').none { it == ".." }) { "Invalid image path: $fileName" }
                            val file = DResourceManager.getImageFile(fileName)
                            val stream = FileInputStream(file)
                            val extension = fileName.substringAfterLast('.', "")
                            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "image/*"
                            WebResourceResponse(mimeType, "UTF-8", stream)
                        }.getOrNull()
                        if (inputStream == null) {
                            DLog.e(this@DWebView, "Failed to open image: $url")
                        }
                        inputStream ?: super.shouldInterceptRequest(view, request)
                    }
                    else -> super.shouldInterceptRequest(view, request)
                }
            }

            // Example: the same URL returns true for calls 1 through 9 and false on call 10. A
            // different URL resets the count to 1.
            fun shouldLoadUrl(url: String): Boolean {
                if (lastLoadedUrl == url) {
                    urlCallCount++
                } else {
                    lastLoadedUrl = url
                    urlCallCount = 1
                }
                return urlCallCount < maxUrlCalls
            }

            // The order of checks is custom tab, then the mKica block, then loads started in code,
            // and finally page-started navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (attrs().useCustomTab) {
                        return handlePopCommonWebViewUrlLoading(view, request)
                    }

                    // A null request is consumed without loading, as is every request while mKica
                    // is set.
                    if (!mKica && (request != null)) {
                        var url = request.url.toString()

                        // While a load started in code is in flight, the WebView follows it
                        // itself, except for intent, tel, sms and app-link URLs. The framework
                        // base implementation of this overload delegates to the String overload
                        // below, which returns false here.
                        if (fromLoadUrl && !shouldBypassFromLoadUrl(url)) {
                            val result = super.shouldOverrideUrlLoading(view, request)
                            // fromLoadUrl is cleared only on a non-redirect navigation, so server
                            // redirects of the initial load are still treated as part of it.
                            if (!request.isRedirect) {
                                fromLoadUrl = false
                            }
                            result
                        } else {
                            if (!attrs().useNewBrowser) {
                                customShouldOverrideUrlLoading(view, url)
                            } else {
                                // In new-browser mode, an intent URL naming a package goes through
                                // intentSchemeParser, and any other URL is handed to an external
                                // ACTION_VIEW activity. The navigation is consumed in either case,
                                // even if launching fails.
                                try {
                                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                    intent.getPackage()?.let {
                                        view?.let {
                                            intentSchemeParser(view, url)
                                        }
                                    } ?: run {
                                        val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        view?.context?.startActivity(newIntent)
                                    }
                                } catch (e: Throwable) {
                                    DLog.e(this, e.stackTraceToString())
                                }
                                true
                            }
                        }
                    } else {
                        true
                    }
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }


            // This is the String form, used on older API levels and reached through the base
            // implementation of the request form. It has no custom-tab or redirect handling, and
            // in new-browser mode it always opens ACTION_VIEW.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (mKica) {
                    return true
                }
                if (url != null) {
                    if (fromLoadUrl && !shouldBypassFromLoadUrl(url)) {
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                    else {
                        if (!attrs().useNewBrowser) {
                            return customShouldOverrideUrlLoading(view, url)
                        }
                        else {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view?.context?.startActivity(intent)
                            } catch (e: Throwable) {
                                DLog.e(this, e.stackTraceToString())
                            }
                            return true
                        }
                    }
                }
                else {
                    return true
                }
            }
        }

        // This is a mutable string cell handed to the chrome client, shared between the client and
        // this view.
        val url = Ref.ObjectRef<String>().apply { element = "" }

        webChromeClient = DWebViewChromeClient(url, this)

        // MTranskeyBridge is registered twice under two script names, as two separate instances
        // with the same behavior.
        addJavascriptInterface(WebViewBridge(), "JSCallBack")
        addJavascriptInterface(MTranskeyBridge(), "MTranskey")
        addJavascriptInterface(MTranskeyBridge(), "KicaWeb")

        // The chat bridge keeps a reference to the same attributes object, so it sees the view ID
        // that initComponent assigns later.
        addJavascriptInterface(ObvatroChatInterface().apply { this.attrs = this@DWebView.attrs() }, "ObvatroChat")
        addJavascriptInterface(CloudCertificationBridge(), "conditionsOfUse")

        // Callbacks run in the lifecycle scope of the view tree owner. If no owner is attached at
        // call time, the message is dropped.
        addJavascriptInterface(SauceFlexWebInterface { (key, message) ->
            ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch {
                sauceWebCallback(this@DWebView, key, message)
            }
        }, "sauceflex")
        addJavascriptInterface(SauceClipWebInterface { (key, message) ->
            ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch {
                sauceWebCallback(this@DWebView, key, message)
            }
        }, "sauceclip")
    }

    /**
     * Finds the current process by matching its own pid in the running process list. Any
     * exception, including one from a null list, falls through to null.
     */
    private fun getProcessName(context: Context?): String? {
        if (context == null) {
            return null
        }
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName
                }
            }
        } catch (e: Exception) {
            // the process name stays unknown
        }
        return null
    }

    /**
     * Returns the current index and size of history without the blank page. For example, [blank,
     * A, B] at index 2 becomes (1, 2). The shift is applied once, wherever the blank entry sits.
     */
    private fun getBackForwardInfo(): Pair<Int, Int> {
        val list = copyBackForwardList()
        var currentIndex = list.currentIndex
        var size = list.size
        val containsBlankPage = {
            (0 until list.size).any { list.getItemAtIndex(it)?.url == blankPageUrl }
        }
        // the blank page is not counted as a history entry
        if (size > 0 && containsBlankPage()) {
            currentIndex--
            size--
        }
        return Pair(currentIndex, size)
    }

    /**
     * A backgroundColor of 0 counts as unset, so fully transparent black cannot be chosen through
     * the attribute.
     */
    private fun updateBackgroundColor() {
        setBackgroundColor(if (attrs().backgroundColor != 0) attrs().backgroundColor else originalBgColor)
    }

    /**
     * The CSS is stored as Base64 and decoded with atob in the page, so quotes and newlines in it
     * cannot break the script literal. Nothing is injected while themeCss is null.
     */
    private fun injectCSS(url: String) {
        loadThemeCss()
        try {
            themeCss?.let {
                loadUrl("javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var style = document.createElement('style');style.type = 'text/css';style.innerHTML = window.atob('$it');parent.appendChild(style)})()")
                // Rewrites the src of elements with class "img" to the theme image folder. For
                // example, a src of .../html/a.png with theme "dark" becomes ../img/dark/ko/a.png.
                loadUrl("javascript:(function() {var imgList = document.getElementsByClassName(\"img\");for (i = 0 ; i < imgList.length ; i++) {var pathSplit = imgList[i].src.split('/html/');if (pathSplit.length > 1) {imgList[i].src = \"../img/$themeName/ko/\" + pathSplit[1];}}})()")
            }
        }
        catch (e: IllegalArgumentException) {
            DLog.e(this, "IllegalArgumentException")
        }
        catch (e: Exception) {
            DLog.e(this, e.toString())
        }
    }

    /**
     * Runs before every load through urlD, so these settings are in effect whatever was set
     * earlier.
     */
    private fun setKisaSetting() {
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadsImagesAutomatically = true
        setNetworkAvailable(true)
    }

    /**
     * Always returns true, so the WebView itself never loads the intent URL. It first views the
     * intent data URI, then on no handler opens the store page for the package, then
     * browser_fallback_url, and otherwise does nothing.
     */
    private fun intentSchemeParser(view: WebView, url: String): Boolean {
        var marketPackage: String? = null
        var fallbackUrl: String? = null
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // An intent without a data string is consumed silently.
            if (intent.dataString == null) {
                return true
            }
            val uri = Uri.parse(intent.dataString)
            val packageName = intent.getPackage()
            try {
                fallbackUrl = intent.getStringExtra("browser_fallback_url")
                // Only the data URI is viewed, with a new task flag; the parsed intent's own
                // package, component and extras are not used here.
                val newIntent = Intent(Intent.ACTION_VIEW, uri)
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (view.context as Activity).startActivity(newIntent)
                return true
            } catch (e: ActivityNotFoundException) {
                // The fallback URL was read before the launch attempt, so it remains available for
                // the step below when no package is named.
                marketPackage = packageName
            }
        } catch (e: URISyntaxException) {
            DLog.e(this, "URISyntaxException")
            return true
        } catch (e: ActivityNotFoundException) {
            // handled by the market / fallback step below
        } catch (e: Exception) {
            DLog.e(this, e.toString())
            return true
        }
        val newIntent: Intent
        if (marketPackage == null) {
            if (fallbackUrl == null) {
                return true
            }
            newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
        } else {
            newIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$marketPackage"))
        }
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        view.context.startActivity(newIntent)
        return true
    }

    /**
     * Public entry that parses the URL against this view's own context.
     */
    fun intentSchemeParserD(url: String): Boolean {
        return intentSchemeParser(this, url)
    }

    /**
     * True for URLs that leave the normal flow even during a load started in code: intent, tel and
     * sms prefixes, and every app-link prefix, suffix or substring pattern.
     */
    private fun shouldBypassFromLoadUrl(url: String): Boolean {
        if (url.startsWith("intent") || url.startsWith("tel:") || url.startsWith("sms:")) {
            return true
        }

        for (pattern in DAppLinkManager.urlPrefix) {
            if (url.startsWith(pattern)) {
                return true
            }
        }

        for (pattern in DAppLinkManager.urlSuffix) {
            if (url.endsWith(pattern)) {
                return true
            }
        }

        for (pattern in DAppLinkManager.urlContains) {
            if (url.contains(pattern)) {
                return true
            }
        }
        return false
    }

    /**
     * App-link patterns are checked first, in prefix, suffix, then contains order, and the first
     * match sends onUrlLink to the core and consumes the URL. tel and sms open the dialer or
     * messaging and are consumed even when view is null. Anything else returns false, so the
     * WebView loads it.
     */
    fun customShouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var result = false
        if (url != null) {
            for (pattern in DAppLinkManager.urlPrefix) {
                if (url.startsWith(pattern)) {
                    sendUrlEvent(url)
                    return true
                }
            }
            for (pattern in DAppLinkManager.urlSuffix) {
                if (url.endsWith(pattern)) {
                    sendUrlEvent(url)
                    return true
                }
            }
            for (pattern in DAppLinkManager.urlContains) {
                if (url.contains(pattern)) {
                    sendUrlEvent(url)
                    return true
                }
            }
            if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                view?.let {
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        DLog.e(this, "ActivityNotFoundException")
                    }
                }
                result = true
            } else if (url.startsWith("sms:")) {
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                view?.let {
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        DLog.e(this, "ActivityNotFoundException")
                    }
                }
                result = true
            } else if (url.startsWith("intent")) {
                // The result of intentSchemeParser is always true; with a null view the result
                // stays false.
                view?.let {
                    result = intentSchemeParser(view, url)
                }
            }
        }
        return result
    }

    /**
     * Custom-tab mode: a request with neither host nor scheme loads in place. An http or https
     * link to the same host as the current page also loads in place. Any other web link opens a
     * custom tab, and other schemes open ACTION_VIEW.
     */
    private fun handlePopCommonWebViewUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if ((request?.url?.host == null) && (request?.url?.scheme == null)) {
            return false
        }
        return try {
            if (request?.url?.scheme == "http" || request?.url?.scheme == "https") {
                val url = URI(view?.url).toURL()
                if (url.host.equals(request.url?.host)) {
                    return false
                }
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(App.globalState.mainActivity, request.url!!)
            } else {
                // A non-web scheme is consumed even when no activity can handle it.
                val intent = Intent(Intent.ACTION_VIEW, request?.url)
                try {
                    App.globalState.mainActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    DLog.d(this, "Failed to load URL with scheme: ${request?.url?.scheme}")
                }
            }
            true
        } catch (e: Throwable) {
            DLog.d(this, "handlePopCommonWebViewUrlLoading : ${e.stackTraceToString()}")
            false
        }
    }

    private fun isLocalHtmlFile(url: String?): Boolean {
        return  url != null && url.indexOf("file://") >= 0
    }

    /**
     * The CSS is read once and cached in themeCss until that field is set back to null. A failure
     * leaves it null, so the next call tries again.
     */
    private fun loadThemeCss() {
        if (themeCss == null) {
            themeName = ""
            try {
                var folderPath = ""
                val imagePath = DResourceManager.getImagePath().split("/")
                // Example: an image path "/root/res/dark/ko/" splits into ["", "root", "res",
                // "dark", "ko", ""]. The theme is at index 3, "dark", and the folder is the first
                // two parts, "/root", giving "/root/html/dark_html_style.css".
                themeName = imagePath[imagePath.size - 3]
                folderPath = imagePath.subList(0, imagePath.size - 4).joinToString("/")
                var filePath = "$folderPath/html/${themeName}_html_style.css"
                // In landscape the _hrz variant of the same file is read instead.
                if (attrs().landscape) {
                    filePath = "$folderPath/html/${themeName}_html_style_hrz.css"
                }
                themeCss = Base64.encodeToString(File(filePath).readBytes(), Base64.NO_WRAP)
            }
            catch (e: ClassCastException) {
                DLog.e(this, "ClassCastException")
            }
            catch (e: Exception) {
                DLog.e(this, e.toString())
            }
        }
    }

    /**
     * Loads attrs().url once the view has layout params, which onAddedLayout assigns before
     * calling this. An empty URL loads nothing.
     */
    private fun refreshURL() {
        if (layoutParams == null) {
            return
        }
        if (attrs().url.isNotEmpty()) {
            fromLoadUrl = true
            // A local file is read and loaded as inline HTML with the theme CSS embedded. If any
            // step throws, control falls through to a plain loadUrl of the file URL.
            if (isLocalHtmlFile(attrs().url)) {
                loadThemeCss()
                try {
                    val cssData = "<style>${String(Base64.decode(themeCss, Base64.NO_WRAP))}</style>"
                    val str = File(attrs().url.removePrefix("file://")).readText()
                    val headTagIndex = str.indexOf("<head>")

                    val tagBuilder = StringBuilder()

                    // The style block goes just before the "<head>" tag. For example,
                    // "<html><head>" becomes "<html><style>…</style><head>". A file with "<head>"
                    // at index 0 or without it gets the style prepended.
                    if (headTagIndex > 0) {
                        val headTag = str.substring(0, headTagIndex)
                        val footTag = str.substring(headTagIndex, str.length)
                        tagBuilder.append(headTag).append(cssData).append(footTag)
                    }
                    else {
                        tagBuilder.append(cssData).append(str)
                    }

                    val html = tagBuilder.toString()
                    loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null)
                    return
                }
                catch (e: IllegalArgumentException) {
                    DLog.e(this, "IllegalArgumentException")
                }
                catch (e: Exception) {
                    DLog.e(this, e.toString())
                }
            }
            loadUrl(attrs().url)
        }
    }

    /**
     * App-link URLs reach the core as event 1003 named onUrlLink.
     */
    private fun sendUrlEvent(url: String?) {
        val json = JSONObject()
        json.put("event_name", "onUrlLink")
        json.put("url", url)

        Util.sendCoreEvent(attrs().viewIdD, -1, 1003, json.toString())
    }

    /**
     * This is true while a load started in code is in flight, and it starts true. It decides
     * whether shouldOverrideUrlLoading lets the WebView follow a URL or applies custom routing.
     */
    private var fromLoadUrl = true

    /**
     * The indicator is shown only for http and https URLs; local and script URLs load without it.
     */
    private fun showIndicator(url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return
        }
        indicator.showIndicatorAutoCancelD()
    }

    //region attributes
    override fun attrs(): DWebViewAttributes {
        // The instance is created once and reused, so the chat bridge and every accessor share it.
        if (mAttributes == null) {
            mAttributes = DWebViewAttributes()
        }
        return mAttributes!!
    }

    /**
     * Goes through the useZoomD setter so that the zoom settings follow the attribute.
     */
    override fun applyAttributes() {
        super.applyAttributes()

        useZoomD = attrs().useZoom
    }

    /**
     * Pushes typed attributes into WebView settings. applyTagAttributes has to have run first, or
     * the values here are the defaults of DWebViewAttributes.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()

        val attrs = attrs()
        settings.displayZoomControls = false
        settings.builtInZoomControls = attrs.useZoom

        // Dark rendering applies only where the FORCE_DARK feature exists and useDarkMode is set.
        // API 33 and later use algorithmic darkening; older versions use the compat force-dark
        // switch.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && attrs().useDarkMode) {
            if (DResourceManager.isDarkMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    originalBgColor = Color.parseColor("#ff000000")
                    settings.isAlgorithmicDarkeningAllowed = true
                }
                else {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    settings.isAlgorithmicDarkeningAllowed = false
                }
                else {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
            }
        }

        if (attrs.noCache) {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // With delayVisible the view stays transparent until onPageFinished applies the real
        // color.
        if (attrs.delayVisible) {
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            updateBackgroundColor()
        }

        if (attrs.useSoftwareLayer) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    /**
     * Converts each tag string only when present, so missing tags keep their current values. The
     * defaults are true for zoom, dark mode and indicator, and false for the rest.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()
        val attrs = attrs()

        if (!attrs.urlD.isNullOrEmpty()) {
            // The URL is resolved here but not loaded; refreshURL loads it when the view joins a
            // layout.
            attrs.url = convertUrlToRealUrl(attrs.urlD)
        }

        if (attrs.useZoomD != null) {
            attrs.useZoom = Util.convertStringToBoolean(attrs.useZoomD, true)
        }
        if (attrs.useNewBrowserD != null) {
            attrs.useNewBrowser = Util.convertStringToBoolean(attrs.useNewBrowserD, false)
        }

        if (attrs.useDarkModeD != null) {
            attrs.useDarkMode = Util.convertStringToBoolean(attrs.useDarkModeD, true)
        }

        if (attrs.pageSizeToFitD != null) {
            attrs.pageSizeToFit = Util.convertStringToBoolean(attrs.pageSizeToFitD, false)
        }

        if (attrs.landscapeD != null) {
            attrs.landscape = Util.convertStringToBoolean(attrs.landscapeD, false)
        }

        if (attrs.showIndicatorD != null) {
            attrs.indicator = Util.convertStringToBoolean(attrs.showIndicatorD, true)
        }
        // Unlike noCacheD, a false value here does not restore the default cache mode.
        attrs.noCacheD?.let {
            attrs.noCache = Util.convertStringToBoolean(it, false)
            if (attrs.noCache) {
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
        }
        attrs.delayVisibleD?.let {
            attrs.delayVisible = Util.convertStringToBoolean(it, false)
        }
        attrs.useSoftwareLayerD?.let {
            attrs.useSoftwareLayer = Util.convertStringToBoolean(it, false)
        }

        attrs.useCustomTabD?.let {
            attrs.useCustomTab = Util.convertStringToBoolean(it, false)
        }
    }
    //endregion attributes
    fun goBackD() {
        // goBackD and goForwardD use the WebView's own checks, which count the blank page as
        // history.
        if (canGoBack()) {
            goBack()
        }
    }

    fun goForwardD() {
        if (canGoForward()) {
            goForward()
        }
    }

    /**
     * Example: after clearWebViewD and loading A, the list is [blank, A] at index 1, which adjusts
     * to (0, 1) and returns false. [A, B] at index 1 gives (1, 2) and returns true.
     */
    fun isCanGoBackD(): Boolean {
        val pair = this.getBackForwardInfo()
        val (currentIndex, totalSize) = pair

        if (totalSize <= 1) return false
        return if (totalSize > 1 && currentIndex == 0) false else true
    }

    /**
     * Example: [A, B, C] returns true at index 1 and false at index 2. One entry or none always
     * returns false.
     */
    fun isCanGoForwardD(): Boolean {
        val pair = this.getBackForwardInfo()
        val (currentIndex, totalSize) = pair

        if (totalSize <= 1) return false
        return if (totalSize > 1 && currentIndex == totalSize - 1) false else true
    }

    private fun convertUrlToRealUrl(url: String?): String {
        var realUrl = url ?: return ""
        val urlLowerCase = realUrl.lowercase()

        // Local content also has forced darkening switched off as a side effect, whatever
        // useDarkMode says.
        if (urlLowerCase.indexOf("http") != 0 && urlLowerCase.indexOf("javascript") < 0 ) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    settings.isAlgorithmicDarkeningAllowed = false
                }
                else {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
            }
            realUrl = "file://${App.DCore.getContentsPath()}/$url"
        }
        return realUrl
    }

    //region operator
    override fun compOp(): BaseCompOperator {
        // The operator is created on first use and reused.
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    /**
     * These IDs address every core event and method call this view sends.
     */
    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    /**
     * On touch down, the component's group is told it gained focus before the event is handled.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (it.action == MotionEvent.ACTION_DOWN) {
                attrs().let { attrs ->
                    DExtraEventManager.groupFocusIn(attrs.viewIdD, attrs.componentIdD, attrs.tagId, null)
                }
            }
        }

        // A null event maps to ACTION_MASK, which matches no branch. Example: with a TOUCH_SLOP of
        // 10 the threshold is 15, so a 16-pixel move on either axis stops parents from
        // intercepting.
        when(ev?.action ?: MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                requestDisallowInterceptTouchEvent(false)
                initTouchYpos = ev?.y?.toInt() ?: -1
                initTouchXpos = ev?.x?.toInt() ?: -1
            }
            MotionEvent.ACTION_MOVE -> {
                if (ev != null && (abs(ev.y.toInt() - initTouchYpos) > WEBVIEW_TOUCH_SLOP)) {
                    requestDisallowInterceptTouchEvent(true)
                }
                if(ev != null && (abs(ev.x.toInt() - initTouchXpos) > WEBVIEW_TOUCH_SLOP)) {
                    requestDisallowInterceptTouchEvent(true)
                }
            }
            // Parents may intercept again once the gesture ends or is cancelled.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.onTouchEvent(ev)
    }

    /**
     * Sends onScrollEnd once each time the top edge passes 90% of the range minus the view height.
     * Example: a range of 5000 and a height of 1000 give 3500; scrolling to 3600 fires it, and
     * scrolling back below 3500 re-arms it.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // The t > 100 check keeps short pages, whose threshold can be negative, from firing at the
        // top.
        if (t >= computeVerticalScrollRange() * 0.9 - height && t>100) {
            if (!sendScrollEnd) {
                sendScrollEnd = true
                val data = JSONObject()
                Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onScrollEnd", data.toString(), attrs().tagId)
            }
        } else {
            sendScrollEnd = false
        }
    }

    /**
     * The parent layout must be set before updateLayoutParams, and refreshURL needs those params
     * to load.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
        refreshURL()
    }

    /**
     * Only the key code is checked, so the press and the release of one back key each send the
     * event. The key is still passed on to super and not consumed.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent?): Boolean {
        event?.let {
            if (it.keyCode == KeyEvent.KEYCODE_BACK) {
                val data = JSONObject()
                data.put("event_name", "onWebView")
                data.put("data", "onBackPressed")

                val pad = this
                App.globalState.mainActivity.runOnUiThread {
                    Util.sendCoreEvent(pad.attrs().viewIdD, -1, 1003, data.toString())
                }
            }
        }

        return super.dispatchKeyEventPreIme(event)
    }

    /**
     * For local pages the text zoom follows the ratio of the global frame size to the measured
     * size. Height is used in landscape and width otherwise, and a zero size skips the update.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isLocalHtmlFile(url)) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)

            if (attrs().landscape) {
                if (height == 0) return
                webviewScale = (GlobalHeader.frameHeightPx.toFloat() / height) * 103
            } else {
                if (width == 0) return
                webviewScale = (GlobalHeader.frameWidthPx.toFloat() / width) * 103
            }

            webViewTextSizeFix(url)
        }
    }

    /**
     * Also empties the whole application cache directory, not only WebView data.
     */
    override fun destroyComponent() {
        indicator.destroyComponent()
        clearApplicationCache(context, null)
        super.destroyComponent()
    }

    /**
     * Deletes files recursively and keeps the directories. A null from listFiles raises the caught
     * NullPointerException.
     */
    fun clearApplicationCache(context: Context, file: File?) {
        var cacheDir = file
        if (cacheDir == null) {
            cacheDir = context.cacheDir
        }
        if (cacheDir != null) {
            val files = cacheDir.listFiles()
            try {
                for (i in 0 until files!!.size) {
                    if (files[i].isDirectory) {
                        clearApplicationCache(context, files[i])
                    } else {
                        files[i].delete()
                    }
                }
            } catch (e: NullPointerException) {
                DLog.e(this, "NullPointerException")
            } catch (e: Exception) {
                DLog.e(this, e.toString())
            }
        }
    }

    /**
     * Draws the visible view and crops off a top fraction and a footer fraction. Example: height
     * 2000 with 0.1 and 0.05 gives h1 = 200, h3 = 100, h2 = 1700, a strip from row 200 to 1900.
     */
    private fun takeWebViewScreenshot(_y_percentage: Double, _footer_height_percentage: Double): Bitmap? {
        val captureDirPath = App.globalState.instance.getCacheDir().path

        val totalWidth = width
        val totalHeight = height
        clearFocus()
        isPressed = false

        invalidate()
        if (totalWidth <= 0 || totalHeight <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(canvas)

        val h1: Int = (bitmap.height.times(_y_percentage)).toInt()
        val h3: Int = (bitmap.height.times(_footer_height_percentage)).toInt()
        val h2: Int = bitmap.height - h1 - h3

        // This rejects only a negative footer fraction, which makes h1 + h2 exceed the height.
        if ( h1 + h2 > bitmap.height ) {
            DLog.e(this, "parameter range error!!!");
            return null
        }
        val bitmapAfterCropped = Bitmap.createBitmap(bitmap, 0, h1, bitmap.width, h2)

        val captureFile = File(captureDirPath)
        if (! captureFile.exists()) {
            captureFile.mkdirs()
        }

        // The PNG always goes to the same cache file name, replacing the previous capture;
        // captureScreenNShare reads it from there.
        val filePath = File(captureDirPath + "/Thumb_ScreenShot.png")
        if (filePath.exists()) {
            try {
                filePath.delete()
            } catch (e: FileNotFoundException) {
                DLog.e(this, "FileNotFoundException")
                return null
            }
        }

        FileOutputStream(filePath).use { os ->
            bitmapAfterCropped.compress(Bitmap.CompressFormat.PNG, 100, os)
            os.flush()
        }
        return bitmapAfterCropped
    }

    /**
     * fromTop and fromBottom must parse as doubles. The cropped PNG is copied into the media store
     * under the title plus the current date and time, then shared through a chooser.
     */
    private fun captureScreenNShare(title: String, message: String, fromTop: String, fromBottom: String) {
        val url = App.globalState.instance.getCacheDir().path
        try {
            takeWebViewScreenshot(fromTop.toDouble(), fromBottom.toDouble())
            val bitmapPath = MediaStore.Images.Media.insertImage(App.globalState.mainActivity.contentResolver, "$url/Thumb_ScreenShot.png", "${title}${DDateUtil.getCurrentDateTime()}", message)
            val bitmapUri = Uri.parse(bitmapPath)

            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_STREAM, bitmapUri)
            intent.putExtra(Intent.EXTRA_SUBJECT, title)
            intent.putExtra(Intent.EXTRA_TEXT, message)
            intent.type = "image/png"

            val textInputDialog = Intent.createChooser(intent, "Share Image")
            textInputDialog.let {
                App.globalState.mainActivity.startActivity(it)
            }
            DDeviceManager.deleteSharedImageFile()
        } catch (e: FileNotFoundException) {
            DLog.e(this, "FileNotFoundException")
        }
    }

    /**
     * Public entry; logs the arguments and delegates.
     */
    fun shareScreenShotD(_title: String, _message: String, fromTop: String, fromBottom: String) {
        DLog.d(this, "webView snapShot _title $_title _message $_message fromTop $fromTop fromBottom $fromBottom")
        captureScreenNShare(_title, _message, fromTop, fromBottom)
    }

    //endregion operator

    //region component common
    override fun setCompId(componentId: Int) {
        attrs().componentIdD = componentId
    }
    //endregion component common

    //region attr. accessor
    var urlD: String
    get() {
        // Reports the URL the WebView is currently showing, which can differ from attrs().url
        // after redirects; it is empty before any load.
        return this.url ?: ""
    }
    set(_url) {
        // The order matters: settings first, then the raw URL stored, then fromLoadUrl raised for
        // non-script URLs. After that the view is hidden for html paths, the indicator shown, and
        // the resolved URL loaded.
        setKisaSetting()
        attrs().url = _url
        DLog.d(this, "webview id:${getIdD()}, url:${_url}")
        // javascript: URLs leave fromLoadUrl alone, so running a script does not change how later
        // navigations are routed.
        if (!_url.trim().startsWith("javascript:", true)) {
            fromLoadUrl = true
        }

        // Hidden html pages become visible again from onLoadResource after their file resources
        // start loading.
        if (_url.startsWith("html") || _url.startsWith("/html")) {
            visibility = View.INVISIBLE
        }

        if (attrs().indicator) {
            showIndicator(_url)
        }
        val realUrl = convertUrlToRealUrl(_url)

        loadUrl(realUrl)
    }

    var indicatorD: Boolean
    get() { return attrs().indicator }
    set(value) {
        attrs().indicator = value
    }

    /**
     * Turning zoom on enables pinch zoom without on-screen controls. Turning it off disables
     * built-in zoom, so the controls flag has no visible effect.
     */
    var useZoomD: Boolean
        get() = attrs().useZoom
        set(value) {
            attrs().useZoom = value
            settings.displayZoomControls = !value
            settings.builtInZoomControls = value
        }

    var useNewBrowserD: Boolean
        get() = attrs().useNewBrowser
        set(value) {
            attrs().useNewBrowser = value
        }

    /**
     * Unlike the tag path, false here restores LOAD_DEFAULT.
     */
    var noCacheD: Boolean
        get() = attrs().noCache
        set(value) {
            attrs().noCache = value
            settings.cacheMode = if (attrs().noCache) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        }

    var useCustomTabD: Boolean
        get() = attrs().useCustomTab
        set(value) {
            attrs().useCustomTab = value
        }

    var delayVisibleD: Boolean
        get() = attrs().delayVisible
        set(value) {
            attrs().delayVisible = value
        }

    var pageSizeToFitD: Boolean
        get() = attrs().pageSizeToFit
        set(value) {
            attrs().pageSizeToFit = value
        }
    //endregion attributes

    //region method
    @Suppress("UNUSED_PARAMETER")
    fun scrollEnableD(scrollEnable: Boolean) {
        // no-op
    }

    /**
     * Both wide viewport and overview mode follow the same flag.
     */
    fun setUseFitSizeD(useFitSize: Boolean) {
        settings.useWideViewPort = useFitSize
        settings.loadWithOverviewMode = useFitSize
    }

    /**
     * Scrolls at once. If a load started in code is still running, it also flags a scroll to the
     * top for after that page finishes.
     */
    fun setScrollTopD() {
        if (fromLoadUrl) {
            isScrollTop = true
        }
        this.let {
            it.postDelayed({
                it.scrollTo(0, 0)
            }, 0)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun setAllowsInlineMediaPlaybackD(allow: Boolean) {
        // no-op
    }

    fun setMediaPlaybackRequiresUserActionD(requireAction: Boolean) {
        settings.mediaPlaybackRequiresUserGesture = requireAction
    }

    fun setLandscapeD(value: Boolean) {
        attrs().landscape = value
    }

    fun getLandscapeD(): Boolean {
        return attrs().landscape
    }

    /**
     * Example: 1.5 gives a textZoom of 150. onMeasure or a local page load replaces it with
     * webviewScale.
     */
    fun setZoomLevelD(value: Float) {
        settings.textZoom = (value * 100).toInt()
    }

    fun setKICAStateD(mKica: Boolean) {
        this.mKica = mKica
    }

    /**
     * The url argument is not read; the zoom is webviewScale truncated, so 206.9 becomes 206.
     */
    fun webViewTextSizeFix(url: String?) {
        settings.textZoom = webviewScale.toInt()
    }

    /**
     * setScrollTopD raises this and onPageFinished consumes it.
     */
    var isScrollTop = false

    /**
     * The domain serves as both the cookie URL and its Domain attribute. No Expires is written, so
     * the cookie is a session cookie, which clearWebViewD removes.
     */
    fun setCookieD(_strName: String, _sValue: String, _strDomain: String, _strTime: String) {
        val webCookieManager = CookieManager.getInstance()
        webCookieManager.setAcceptCookie(true)
        webCookieManager.setAcceptThirdPartyCookies(this, true)
        webCookieManager.setCookie(_strDomain, "$_strName=$_sValue;Domain=$_strDomain")
        webCookieManager.flush()
        try {
            // The calling thread is blocked for 300 ms after the flush.
            Thread.sleep(300)
        } catch (e: InterruptedException) {
            DLog.e(this, "InterruptedException")
        }
    }

    @Suppress("DEPRECATION")
    fun clearWebViewD() {
        // isSkip makes the blank page's finish count as success, and the history flag then clears
        // history at that finish.
        isSkip = true
        rqeuireClearHistory = true
        loadUrl(blankPageUrl)
        val webCookieManager = CookieManager.getInstance()
        webCookieManager.setAcceptCookie(true)
        // Only expired and session cookies are removed; unexpired persistent cookies remain.
        webCookieManager.removeExpiredCookie()
        webCookieManager.removeSessionCookie()
        webCookieManager.flush()
        try {
            Thread.sleep(200)
        } catch (e: InterruptedException) {
            DLog.e(this, "InterruptedException")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun clearWebViewD(clear: Boolean) {
        clearWebViewD()
    }

    /**
     * Reloads only when no load started in code is pending.
     */
    fun refreshD() {
        if (!fromLoadUrl) {
            reload()
        }
    }

    /**
     * With pageSizeToFit a viewport and image-scaling head block is prepended to the HTML. The
     * HTML loads with no base URL.
     */
    fun setHtmlStringD(_strHtmlString: String) {
        val css = if (attrs().pageSizeToFit) {"<head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=yes\"><style>body { -webkit-text-size-adjust: none; }</style><style>img { display: inline;height: auto;max-width: 100%; }</style></head>"}
        else {""}
        loadDataWithBaseURL(null, css + _strHtmlString,"text/html; charset=utf-8", "UTF-8", null )
    }

    fun setPostURLD(_strUrl: String) {
        val arr = _strUrl.split("|").toTypedArray()
        if (arr.count() > 1) {
            val strUrl = arr[0]
            val strData = arr[1]
            var encodedData: String? = null

            try {
                // Keys and values are encoded separately, splitting each pair at its first "="
                // only, so the separators stay unencoded.
                encodedData = strData.split("&").joinToString("&") { pair ->
                    pair.split("=", limit = 2).joinToString("=") { URLEncoder.encode(it, "UTF-8") }
                }
            } catch (e: IllegalArgumentException) {
                DLog.e(this, "IllegalArgumentException")
            } catch (e: Exception) {
                DLog.e(this, e.toString())
            }
            encodedData?.let {
                postUrl(strUrl, it.toByteArray())
            }
        } else {
            val encodedData = "".toByteArray()
            postUrl(_strUrl, encodedData)
        }
    }

    /**
     * Must be called before the load whose onPageFinished starts the export. The file name gets a
     * .pdf suffix.
     */
    fun webToPdfD(_pdf_name: String) {
        pdfName = "$_pdf_name.pdf"
        pdfRender = true
        // Any earlier export timer is cancelled and replaced by a new, unscheduled one.
        checkTimer?.cancel()
        checkTimer = Timer()
    }

    /**
     * Runs on the timer thread and posts to m_handler. A page is captured only after the previous
     * scrollTo has moved the view.
     */
    fun check_scroll(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                // capture a page once the scroll position has moved
                m_handler.post {
                    if (scrollY != scroll_y) {
                        scroll_y = scrollY
                        screen_capture()
                    }
                }
            }
        }
    }

    /**
     * Each call captures one strip of pageHeight at scroll_y and scrolls down by pageHeight. Once
     * pageCount reaches pageNum, the next call stops the timer and writes the document.
     */
    fun screen_capture() {
        if (pageCount < pageNum) {
            // The progress indicator appears with the first page only.
            if (pageCount == 0) {
                indicator.setLoadingTextD(App.globalState.instance.getString(R.string.str_webview_pdf_creating))
                indicator.showIndicatorD()
            }
            val bitmap = Bitmap.createBitmap(width, contentsHeight, Bitmap.Config.ARGB_8888)
            draw(Canvas(bitmap))
            var captureY = scroll_y
            var captureHeight = pageHeight
            // the last page is aligned to the bottom of the view
            if (pageCount + 1 == pageNum && captureHeight < height) {
                // Example: contentsHeight 2500 and height 1000 give pageHeight 833. On page 3 the
                // offset is 167, so the strip starts 167 lower and is 666 high.
                val offset = height - pageHeight
                captureY += offset
                captureHeight -= offset
            }
            // A strip that would run past the bitmap is skipped, but it still counts toward
            // pageCount.
            if (captureY + captureHeight <= bitmap.height) {
                val pageBitmap = Bitmap.createBitmap(bitmap, 0, captureY, bitmap.width, captureHeight)
                val picture = Picture()
                val canvas = picture.beginRecording(pageBitmap.width, pageBitmap.height)
                val rect = RectF(0f, 0f, pageBitmap.width.toFloat(), pageBitmap.height.toFloat())
                canvas.drawBitmap(pageBitmap, null, rect, null)
                picture.endRecording()
                // The bitmap is recorded into a Picture and drawn onto the PDF page canvas, scaled
                // to the page size.
                val page = pdfDocument?.startPage(pdfPageinfo)
                if (page != null) {
                    picture.draw(page.canvas)
                    pdfDocument?.finishPage(page)
                }
            }
            pageCount++
            scrollTo(0, scroll_y + pageHeight)
            return
        }
        // Export end: both timer objects are cancelled before writing, so no further ticks
        // capture.
        timerTask?.cancel()
        checkTimer?.cancel()
        indicator.clearIndicatorD()
        try {
            // The document is written to the Download folder under pdfName, and the completion
            // toast is posted to the main handler.
            FileOutputStream("/sdcard/Download/" + pdfName).use { os ->
                pdfDocument?.writeTo(os)
            }
            App.globalState.mainHandler.postDelayed({
                Toast.makeText(App.globalState.instance, App.globalState.instance.getString(R.string.str_webview_download_complete), Toast.LENGTH_SHORT).show()
            }, 0)
        } catch (e: FileNotFoundException) {
            DLog.e(this, "FileNotFoundException")
        } catch (e: IOException) {
            DLog.e(this, "IOException")
        }
        // The document is closed even when writing failed, and isPdf is reset.
        pdfDocument?.close()
        isPdf = false
    }
    //endregion method

    //region bridge class
    inner class CloudCertificationBridge {
        /**
         * Bridge methods are called from the WebView's JavaScript thread, so each one launches its
         * action in the app coroutine scope with this view.
         */
        @JavascriptInterface
        fun agree(termsOfUseVer: String, privacyPolicyVer: String) {
            App.instance.coroutineScope!!.launch {
                CloudCertificationAgreeAction(termsOfUseVer, privacyPolicyVer, this@DWebView).run()
            }
        }

        @JavascriptInterface
        fun cancel() {
            App.instance.coroutineScope!!.launch {
                CloudCertificationCancelAction(this@DWebView).run()
            }
        }
    }

    /**
     * setKey hands the data to a runnable posted on the view's handler, which runs it on the
     * view's thread.
     */
    inner class MTranskeyBridge {
        @JavascriptInterface
        fun setKey(_strData: String) {
            handler.postDelayed(MTranskeySetKeyRunnable(_strData, this@DWebView), 0)
        }
    }

    /**
     * Script calls to JSCallBack.postMessage reach a runnable posted on the view's handler.
     */
    inner class WebViewBridge {
        @JavascriptInterface
        fun postMessage(_message: String) {
            handler.postDelayed(WebViewPostMessageRunnable(_message, this@DWebView), 0)
        }
    }

    /**
     * A nested class rather than an inner one; it reaches the view only through the attributes
     * object assigned after creation.
     */
    class ObvatroChatInterface {
        var attrs: DWebViewAttributes? = null
        var viewID: Int = -1

        @JavascriptInterface
        fun openChat(_message: String?) {
            // viewID is read from the attributes on every call and keeps -1 until they are
            // assigned.
            this.attrs?.let {
                viewID = it.viewIdD
            }
            _message?.let { msg ->
                val data = JSONObject()
                data.put("event_name", "onWebView")
                // The message follows a fixed prefix after the last semicolon, and a null message
                // sends the prefix with an empty tail.
                data.put("data", "kiwoomchat;openChat;" + msg)

                val kci = this
                // The event is sent on the main thread because this method runs on the JavaScript
                // thread.
                App.globalState.mainActivity.runOnUiThread {
                    Util.sendCoreEvent(kci.viewID, -1, 1003, data.toString())
                }
            }
            ?: run {
                val data = JSONObject()
                data.put("event_name", "onWebView")
                data.put("data", "kiwoomchat;openChat;" + "")

                val kci = this
                App.globalState.mainActivity.runOnUiThread {
                    Util.sendCoreEvent(kci.viewID, -1, 1003, data.toString())
                }
            }
        }
    }
    //endregion
}
