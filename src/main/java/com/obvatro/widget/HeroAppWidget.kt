/*
 * Runs a home-screen stock widget that shows either a list of favorite quotes or a single intraday
 * chart, rebuilt from shared preferences on every update. onUpdate caches the manager and widget
 * ids, getPreferenceData reloads settings and, when logged in, starts a request on a background
 * thread, and buildRemoteViews builds widgetView for each widget. Responses arrive in
 * mNetworkListener, which parses grid rows, fills m_ListFavoriteData or draws the chart bitmap,
 * and pushes widgetView through the cached manager. All state lives in the companion object, and
 * the m_bWorking and m_bChartDrawing flags make clicks wait until the current request or drawing
 * ends. Button clicks come back to onReceive as ACTION_VIEW_CLICK broadcasts carrying the clicked
 * view id, or launch an activity directly from API 26 on.
 */
package com.obvatro.widget

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Display
import android.view.View
import android.widget.RemoteViews
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.P
import com.obvatro.common.Util
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.component.graph.DSimpleCandleGraph
import com.obvatro.manager.DFormatManager
import com.obvatro.manager.DLog
import com.obvatro.widget.network.SocketNetworkListener
import com.obvatro.widget.network.SocketNetworkManager
import com.obvatro.widget.network.packet.GwPacket
import com.obvatro.widget.network.packet.Transaction
import com.obvatro.widget.network.packet.data.GridRes
import com.obvatro.widget.network.utils.AutoIncPacketIds
import com.obvatro.widget.network.utils.NetReqOptions
import com.obvatro.widget.network.utils.NetStatus
import com.obvatro.widget.network.utils.NetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * Implementation of App Widget functionality.
 */
class HeroAppWidget : AppWidgetProvider() {

    /**
     * Android creates a new AppWidgetProvider instance for each broadcast, so every value that
     * must outlive one broadcast is kept here for the life of the process.
     */
    companion object {
        /**
         * onReceive handles these two actions: login runs a full update and then reloads
         * preferences again, and logout clears the stored row data and rebuilds the views from the
         * reloaded preferences.
         */
        const val ACTION_ON_APP_LOGIN: String = "APPWIDGET.ACTION.ON.APP_LOGIN"
        const val ACTION_ON_APP_LOGOUT: String = "APPWIDGET.ACTION.ON.APP_LOGOUT"

        private const val KEY_MAIN_WIDGET: String = "widget"
        private const val KEY_SUB_FAVORITE_ROW_DATA: String = "favorite_row_data"
        private const val KEY_SUB_FAVORITE_GROUPS: String = "KEY_FAVORITE_GROUP"
        private const val KEY_SUB_FAVORITE_PERIOD: String = "KEY_REFRESH_PERIOD"
        /**
         * Assigned only in the overriding onUpdate, so until the first update every
         * mAppWidgetManager?. call in the callbacks does nothing.
         */
        var mAppWidgetManager: AppWidgetManager? = null
        /**
         * Created and registered once by registerScreenOn, and unregistered in onDisabled.
         */
        var mBroadcastReceiver: BroadcastReceiver? = null

        /**
         * When this action arrives, onReceive clears m_bWorking, sets isAutoUpdate if favorites
         * exist, and runs a full update.
         */
        private const val ACTION_AUTO_UPDATE: String = "com.obvatro.widget.AUTO_UPDATE"
        /**
         * Single action shared by all clickable views; the clicked view's id is carried in
         * KEY_EXTRA_REQUEST_CODE, or a row click is recognized by KEY_EXTRA_STOCK_CODE.
         */
        private const val ACTION_VIEW_CLICK: String = "APPWIDGET.ACTION.VIEW.CLICK"

        /**
         * Holds the clicked view id as an int extra; the same id is used as the PendingIntent
         * request code, so each button gets its own PendingIntent and its own extras.
         */
        private const val KEY_EXTRA_REQUEST_CODE = "extra_request_code"

        /**
         * Row clicks from the list are recognized by the presence of the stock code extra, and the
         * row index extra then becomes chartIndex (0 when missing).
         */
        private const val KEY_EXTRA_ROW_INDEX = "extra_row_index"
        private const val KEY_EXTRA_STOCK_CODE = "extra_stock_code"
        /**
         * One index shared by m_favoriteDataList, m_chartDataList and m_ListFavoriteData, so the
         * three lists must line up by position for the chart to match the chosen row.
         */
        var chartIndex = 0
        /**
         * Count of fraction digits in the last price text, set by setChartText and sent to the
         * chart in graphData.
         */
        private var decimalPoint = 0

        private const val KEY_EXTRA_MAP_ID = "extra_map_id"
        private const val KEY_EXTRA_LINK_DATA = "extra_link_data"
        /**
         * Map ids put into launch intents under KEY_EXTRA_MAP_ID, next to the page link in
         * KEY_EXTRA_LINK_DATA.
         */
        private const val MAP_ID_QUOTE: String = "2" // < 시세메인맵 페이지:2 > 로 이동
        private const val MAP_ID_WIDGET_SETTING: String = "423" // < 위젯설정창:423> 로 이동

        // network
        private const val REQ_TYPE_WIDGET_FAVORIE: String = "100"
        /**
         * Request types: the type string is added to each request, and onReceiveNetworkData picks
         * its branch by comparing the received trid with these three values.
         */
        private const val REQ_TYPE_WIDGET_CHART: String = "101"
        private const val REQ_TYPE_WIDGET_CHART_PRICE: String = "102"

        /**
         * Used when the KEY_EXCHANGE_CODE preference is missing or empty; the exchange code also
         * selects the badge drawable in buildRemoteViews.
         */
        private const val DEFAULT_EXCHANGE_CODE: String = "1"

        // socket
        const val NET_SERVER_PORT: Int = 14811
        const val NET_SERVER_TIMEOUT: Int = 6000
        /**
         * Reloaded from KEY_DOMAIN on every preference load and then replaced by one randomly
         * chosen entry of its ';'-separated list.
         */
        var NET_SERVER_IP: String = ""
        const val NET_ENCODING: String = "UTF-8"

        /**
         * Set from the second part of the group info preference only when the split yields more
         * than one part; otherwise the previous name stays.
         */
        private var m_GroupName: String = ""
        private var m_nGroupPos: Int = 0
        /**
         * Missing or empty values become "black"; buildRemoteViews picks the dark layout only for
         * exactly "black".
         */
        private var m_ThemeColor: String = "black"
        private var groupType: String = ""
        private var groupInfoType: String = ""

        /**
         * Rows of the last favorite response, with placeholder rows inserted at memo positions by
         * makeList; the chart code reads base price and last price from it by chartIndex.
         */
        private val m_ListFavoriteData: ArrayList<ListItemFavorite> = ArrayList()
        /**
         * Rebuilt from KEY_FAVORITE_LIST on every preference load, in stored order, with memo
         * entries kept in place.
         */
        private var m_favoriteDataList = ArrayList<FAVORITE_DATA>()
        /**
         * Set while a request is being built or sent; clicks that would run onUpdate are skipped
         * while it is set. The listener callbacks, screen-on and auto-update clear it.
         */
        private var m_bWorking: Boolean = false

        /**
         * Set at the start of a chart price request and cleared once the chart is drawn, the
         * no-data image is shown, or a request fails; chart navigation clicks are ignored while it
         * is set.
         */
        private var m_bChartDrawing: Boolean = false

        /**
         * Read from KEY_TRNAME and added to every favorite and price request.
         */
        private var NET_TRNAME: String = ""

        // Auto Update timer
        private var isAutoUpdate: Boolean = false

        /**
         * Assigned in onUpdate; reading it earlier throws UninitializedPropertyAccessException,
         * which is why one click path checks isAppWidgetIDInit first.
         */
        lateinit var mAppWidgetIds: IntArray
        /**
         * Created in onEnabled and disconnected and cleared in onDisabled; the requests in this
         * class go through NetworkPacketManagerNoSession instead.
         */
        var mSocketManager: SocketNetworkManager? = null
        /**
         * Pixel size of the chart bitmap: resetChartCanvas allocates ARGB_8888 at 1320 x 480, i.e.
         * 1320 * 480 * 4 = 2,534,400 bytes per bitmap, and it is also passed to HeroWidgetChart.
         */
        var widgetRect = RectF(0f, 0f, 1320f, 480f)
        /**
         * Style map for the black theme, converted to a JSONObject and passed to applyProperty
         * before each chart draw; all values are strings, and baselineDashPattern holds two
         * lengths separated by ';'.
         */
        private val chartProperty = hashMapOf(
            "lineAreaPaddingTop" to "10.0", //시세선 영역 상단 간격 (min)
            "lineAreaPaddingBottom" to "10.0", //시세선 영역 하단 간격
            "yesterdayAreaStartColor" to "", //전일종가 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "yesterdayAreaEndColor" to "", //전일종가 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "yesterdayLineColor" to "", //전일종가 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "yesterdayLineWidth" to "3.0", //전일종가 시세선 두께
            "upperAreaStartColor" to "", //기준가 초과분 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "upperAreaEndColor" to "", //기준가 초과분 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "upperLineColor" to "", //기준가 초과분 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "upperLineWidth" to "3.0", //기준가 초과분 시세선 두께
            "downerAreaStartColor" to "", //기준가 미만분 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "downerAreaEndColor" to "", //기준가 미만분 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "downerLineColor" to "", //기준가 미만분 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "downerLineWidth" to "3.0", //기준가 미만분 시세선 두께
            "curveMulti" to "0.75", //곡률 (line & area)
            "dayDividerColor" to "", //일자 구분선 색 (null 시 그려지지 않음)
            "dayDividerWidth" to "1.0", //일자 구분선 두께
            "dayBoxFormat" to "", //일자 DAY 표시 날짜형태
            "dayBoxFontSize" to "14.0", //일자 DAY 폰트 사이즈
            "dayBoxFontColor" to "", //일자 DAY 폰트 컬러
            "dayBoxBackgroundColor" to "", //일자 DAY 백그라운드 컬러
            "dayBoxCornerRadius" to "10.0", //일자 DAY 백그라운드 둥근사각형 표시 시 사각형 Rounding 사이즈
            "dayBoxVerticalPadding" to "3.0", //일자 DAY 세로 여백(padding)
            "dayBoxHorizontalPadding" to "5.0", //일자 DAY 가로 여백(padding)
            "dayBoxTopMargin" to "20.0", //일자 DAY 상단 여백(margin), line or candle 영역 상단에서의 여백
            "basePriceBoxFontSize" to "14.0", //기준가 폰트 사이즈
            "basePriceBoxFontColor" to "", //기준가 폰트 컬러
            "basePriceBoxBackgroundColor" to "", //기준가 표시 Box 컬러
            "basePriceBoxLeftCornerRadius" to "5.0", //기준가 표시 Box 좌측 Corner Rounding 사이즈
            "basePriceBoxRightCornerRadius" to "2.5", //기준가 표시 Box 우측 Corner Rounding(삼각형영역 하단 모서리) 사이즈
            "basePriceBoxRightVertexRadius" to "1.0", //기준가 표시 Box 우측 삼각형영역(화살표 모양) 꼭지점 Rounding 사이즈
            "basePriceBoxRightTriangleWidth" to "10.0", //기준가 표시 Box 우측 삼각형영역(화살표 모양) 폭
            "basePriceBoxVerticalPadding" to "3.0", //기준가 표시 Box 세로 여백(padding)
            "basePriceBoxLeftPadding" to "5.0", //기준가 표시 Box 좌측 여백(padding)
            "basePriceBoxRightPadding" to "8.0", //기준가 표시 Box 우측 여백(padding)
            "basePriceBoxLeftMargin" to "2.5", //기준가 표시 Box 좌측 여백(margin)
            "xAxisBoxDateFormat" to "", //x축 날짜형태 표시
            "xAxisBoxTimeFormat" to "", //x축 시간형태 표시
            "xAxisPaddingTop" to "1.5", //x축 Box 상단 여백
            "xAxisFontSize" to "14.0", //x축 Box 폰트크기
            "xAxisFontColor" to "", //x축 Box 폰트컬러
            "baselineColor" to "", //Baseline 컬러
            "baselineWidth" to "1.0", //Baseline width
            "baselineDashPattern" to "5;5" //Baseline 표시패턴, 5 (line length) 5 (space length)
        )

        /**
         * Style map for the white theme; it differs from chartProperty only in the two upperArea
         * gradient colors.
         */
        private val chartProperty_white = hashMapOf(
            "lineAreaPaddingTop" to "10.0", //시세선 영역 상단 간격 (min)
            "lineAreaPaddingBottom" to "10.0", //시세선 영역 하단 간격
            "yesterdayAreaStartColor" to "", //전일종가 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "yesterdayAreaEndColor" to "", //전일종가 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "yesterdayLineColor" to "", //전일종가 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "yesterdayLineWidth" to "3.0", //전일종가 시세선 두께
            "upperAreaStartColor" to "#fccee0", //기준가 초과분 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "upperAreaEndColor" to "#fccee0", //기준가 초과분 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "upperLineColor" to "", //기준가 초과분 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "upperLineWidth" to "3.0", //기준가 초과분 시세선 두께
            "downerAreaStartColor" to "", //기준가 미만분 상단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "downerAreaEndColor" to "", //기준가 미만분 하단영역 그라데이션 컬러 (null 또는 color 값 제공 시 동작)
            "downerLineColor" to "", //기준가 미만분 시세선 컬러 (null 또는 color 값 제공 시 그려짐)
            "downerLineWidth" to "3.0", //기준가 미만분 시세선 두께
            "curveMulti" to "0.75", //곡률 (line & area)
            "dayDividerColor" to "", //일자 구분선 색 (null 시 그려지지 않음)
            "dayDividerWidth" to "1.0", //일자 구분선 두께
            "dayBoxFormat" to "", //일자 DAY 표시 날짜형태
            "dayBoxFontSize" to "14.0", //일자 DAY 폰트 사이즈
            "dayBoxFontColor" to "", //일자 DAY 폰트 컬러
            "dayBoxBackgroundColor" to "", //일자 DAY 백그라운드 컬러
            "dayBoxCornerRadius" to "10.0", //일자 DAY 백그라운드 둥근사각형 표시 시 사각형 Rounding 사이즈
            "dayBoxVerticalPadding" to "3.0", //일자 DAY 세로 여백(padding)
            "dayBoxHorizontalPadding" to "5.0", //일자 DAY 가로 여백(padding)
            "dayBoxTopMargin" to "20.0", //일자 DAY 상단 여백(margin), line or candle 영역 상단에서의 여백
            "basePriceBoxFontSize" to "14.0", //기준가 폰트 사이즈
            "basePriceBoxFontColor" to "", //기준가 폰트 컬러
            "basePriceBoxBackgroundColor" to "", //기준가 표시 Box 컬러
            "basePriceBoxLeftCornerRadius" to "5.0", //기준가 표시 Box 좌측 Corner Rounding 사이즈
            "basePriceBoxRightCornerRadius" to "2.5", //기준가 표시 Box 우측 Corner Rounding(삼각형영역 하단 모서리) 사이즈
            "basePriceBoxRightVertexRadius" to "1.0", //기준가 표시 Box 우측 삼각형영역(화살표 모양) 꼭지점 Rounding 사이즈
            "basePriceBoxRightTriangleWidth" to "10.0", //기준가 표시 Box 우측 삼각형영역(화살표 모양) 폭
            "basePriceBoxVerticalPadding" to "3.0", //기준가 표시 Box 세로 여백(padding)
            "basePriceBoxLeftPadding" to "5.0", //기준가 표시 Box 좌측 여백(padding)
            "basePriceBoxRightPadding" to "8.0", //기준가 표시 Box 우측 여백(padding)
            "basePriceBoxLeftMargin" to "2.5", //기준가 표시 Box 좌측 여백(margin)
            "xAxisBoxDateFormat" to "", //x축 날짜형태 표시
            "xAxisBoxTimeFormat" to "", //x축 시간형태 표시
            "xAxisPaddingTop" to "1.5", //x축 Box 상단 여백
            "xAxisFontSize" to "14.0", //x축 Box 폰트크기
            "xAxisFontColor" to "", //x축 Box 폰트컬러
            "baselineColor" to "", //Baseline 컬러
            "baselineWidth" to "1.0", //Baseline width
            "baselineDashPattern" to "5;5" //Baseline 표시패턴, 5 (line length) 5 (space length)
        )

        var themeColor: Int = 0

        /**
         * The period type is fixed to minutes; the default values below are used when a chart
         * entry's field is missing or not numeric.
         */
        private val periodType = DSimpleCandleGraph.PeriodType.PERIOD_MINUTE
        private const val defaultPeriodVal = "5"
        private const val defaultChartDataCount = 100
        private const val defaultMaxDateCount = 5
        private const val defaultDivideBy = 1
        /**
         * Live chart settings, overwritten by requestChartItem from the selected chart entry and
         * sent to the chart in graphData; each one keeps its previous value when the entry gives
         * no acceptable value.
         */
        private var periodVal = "5"
        private var chartDataCount = 100
        private var maxDateCount = 5
        private var divideBy = 1

        /**
         * One entry per element of KEY_CHART_LIST, rebuilt only in chart mode and addressed by
         * chartIndex like the favorite list.
         */
        private var m_chartDataList = ArrayList<CHART_DATA>()

        /**
         * Field ids from KEY_CHART_IO split on '|'; getIOByIndex falls back to built-in ids for
         * positions this list does not cover.
         */
        private var m_chartIOList = ArrayList<String>()

        /**
         * Bitmap and canvas are always replaced together by resetChartCanvas, so the canvas always
         * draws into the current bitmap.
         */
        private var widgetBitmap: Bitmap? = null
        private var widgetCanvas: Canvas? = null
        /**
         * Created anew by buildRemoteViews each time chart mode is built; draws into widgetCanvas
         * through redrawChart.
         */
        var widgetChart: HeroWidgetChart? = null
        /**
         * The last RemoteViews built by buildRemoteViews; response handlers change this object and
         * push it, so they affect whichever views are current when they run.
         */
        var widgetView: RemoteViews? = null

        /**
         * Turned on by a row click (unless the chart is disabled), and off by the chart box or
         * update view, a system update broadcast and onDisabled.
         */
        var isChartMode: Boolean = false
        /**
         * When the KEY_WIDGET_CHART preference is true, each preference load forces list mode and
         * row clicks cannot switch to the chart.
         */
        var disableChartWidget: Boolean = false
        var isLogin: Boolean = false

        private var exchangeCode = DEFAULT_EXCHANGE_CODE

        var requestUserID: String = "guest"
        private var isBlackTheme: Boolean = true
        var favoriteList: ArrayList<String> = ArrayList()

        /**
         * Wraps the position: with 3 groups, -1 becomes 2 and 3 becomes 0. Each ';'-separated
         * entry must hold at least two tab-separated fields, since the second field is read
         * unguarded and returned; an empty preference returns "".
         */
        private fun getGroupSymbol(groupPostion: Int): String {
            val groupList = DGlobalDataUtil.getPreferenceString(
                App.instance.getApplicationContext(), KEY_SUB_FAVORITE_GROUPS
            ) ?: ""
            if (!TextUtils.isEmpty(groupList)) {
                val data = groupList.split(";")
                if (data.isEmpty()) {
                    return ""
                }
                var item = groupPostion
                if (item < 0) {
                    item = data.size - 1
                }
                if (item >= data.size) {
                    item = 0
                }
                val group = data[item].split("\t")
                return group[1]
            }
            return ""
        }

        /**
         * Returns the index of the first entry whose second tab-separated field matches
         * case-insensitively, or -1; each entry needs at least two tab-separated fields.
         */
        private fun getPositionFromGroupSymbol(groupSymbol: String): Int {
            val groupList = DGlobalDataUtil.getPreferenceString(
                App.instance.getApplicationContext(), KEY_SUB_FAVORITE_GROUPS
            ) ?: ""
            val data = groupList.split(";")
            for (i in data.indices) {
                val group = data[i].split("\t")
                if (groupSymbol.equals(group[1], true)) {
                    return i
                }
            }
            return -1
        }

        /**
         * Reloads all widget settings from preferences, in order: login, theme, server, group
         * name, chart flags, chart lists and favorites. It then either starts a network request
         * (when logged in with favorites) or pushes an empty layout. Both lists are replaced, not
         * cleared, so a response still holding the old list objects does not see the new entries.
         */
        private fun getPreferenceData() {
            favoriteList = ArrayList()
            m_favoriteDataList = ArrayList()

            // Missing login flag counts as logged out, and a missing login id becomes "guest".
            isLogin = DGlobalDataUtil.getPreferenceBoolean(App.instance.getApplicationContext(), "KEY_LOGIN") ?: false
            requestUserID = DGlobalDataUtil.getEncryptedPreferenceString(App.instance.getApplicationContext(), "KEY_LOGIN_ID") ?: "guest"

            // theme
            m_ThemeColor = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_THEME_COLOR") ?: "black"
            // isBlackTheme is derived here and used by the response handlers to pick colors, icons
            // and chart style.
            if (m_ThemeColor.isEmpty()) m_ThemeColor = "black"
            isBlackTheme = m_ThemeColor == "black"

            NET_SERVER_IP = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_DOMAIN") ?: ""
            NET_TRNAME = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_TRNAME") ?: ""

            // Picks one server at random from the list; with three entries, each has a
            // one-in-three chance per load.
            val ips = NET_SERVER_IP.split(";")
            if (ips.isEmpty()) {
                return
            }
            NET_SERVER_IP = getRandom(ips)

            DLog.d(
                "HeroAppWidget", "[HeroAppWidget]  widget isLogin $isLogin"
            )
            groupType = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_GROUP_TYPE") ?: ""
            val type = ArrayList<String>()
            // A non-blank groupType must be numeric, since parseInt throws otherwise; value 1
            // reads KEY_GROUP_INFO_TYPE2, and anything else reads KEY_GROUP_INFO_TYPE1.
            if (groupType.isNotBlank() && Integer.parseInt(groupType) == 1) {
                groupInfoType = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_GROUP_INFO_TYPE2") ?: ""
                type.addAll(groupInfoType.split(*charArrayOf()))
            } else {
                groupInfoType = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_GROUP_INFO_TYPE1") ?: ""
                type.addAll(groupInfoType.split(*charArrayOf()))
            }

            // Only a split with at least two parts changes the group name shown in the header.
            if (type.size > 1) {
                m_GroupName = type[1]
            }

            // 차트 사용 여부
            disableChartWidget = DGlobalDataUtil.getPreferenceBoolean(App.instance.getApplicationContext(), "KEY_WIDGET_CHART") ?: false
            // Disabling the chart wins over a row click that set chart mode earlier.
            if (disableChartWidget)
                isChartMode = false

            // Both null and empty fall back to DEFAULT_EXCHANGE_CODE.
            exchangeCode =
                DGlobalDataUtil.getPreferenceString(
                    App.instance.getApplicationContext(),
                    "KEY_EXCHANGE_CODE"
                ).let { if (it.isNullOrEmpty()) { DEFAULT_EXCHANGE_CODE } else it }

            // Chart lists are rebuilt only in chart mode; in list mode the earlier chart lists
            // stay as they were.
            if (isChartMode)
            {
                // chart IO
                m_chartIOList = ArrayList()
                DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_CHART_IO")?.let { chartIO ->
                    if (!chartIO.isBlank())
                        m_chartIOList = ArrayList(chartIO.split("|"))
                }

                m_chartDataList = ArrayList()
                DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_CHART_LIST")?.let { chartList ->
                    // 종목코드|gfid|trid|tridType|오늘포함|수정주가|주기타입|주기값|조회건수|최대일수|분할기준|날짜FID
                    if (!chartList.isBlank()) {
                        // The preference must be a JSON array, or JSONArray throws; each element
                        // is a '|'-separated string laid out as in the comment above.
                        val chartsJson = JSONArray(chartList)
                        DLog.d("HeroAppWidget", " chartCodeList $chartsJson")
                        for (i in 0 until chartsJson.length()) {
                            val data = CHART_DATA()
                            val item = ArrayList(chartsJson.get(i).toString().split("|"))
                            // An element with fewer than 10 parts becomes a memo entry, which
                            // keeps its slot so chartIndex still lines up with the favorites.
                            if (item.size < 10) {
                                data.isMemo = true
                            } else {
                                data.stockCode = item[0].toString()
                                data.gridfid = item[1].toString()
                                data.trid = item[2].toString()
                                data.tridType = item[3].toString()
                                data.useToday = item[4].toString()
                                data.useModifiedPrice = item[5].toString()
                                data.trPeriodType = item[6].toString()
                                data.periodValue = item[7].toString()
                                data.rqCount = item[8].toString()
                                data.maxDateCount = item[9].toString()
                                // The 11th and 12th parts are optional: with 10 parts divideBy is
                                // "1" and dateFID is null, and with 12 parts both come from the
                                // element.
                                data.divideBy = item.getOrElse(10){"1"}
                                data.dateFID = item.getOrElse(11){null}
                            }

                            m_chartDataList.add(data)
                        }
                    }
                }
            }

            // favorite
            val listData =
                DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_FAVORITE_LIST")

            DLog.d(
                "HeroAppWidget", "listData  : ${listData.isNullOrBlank()} "
            )
            // Each element is "code|trid" or "code|trid|type"; an empty or missing preference
            // takes the else branch and shows the empty layout.
            if (listData != null && !listData.isBlank()) {
                val jsonArr = JSONArray(listData)
                for (i in 0 until jsonArr.length()) {
                    val data = FAVORITE_DATA()
                    val item = ArrayList(jsonArr.get(i).toString().split("|"))

                    data.stockCode = item[0].toString()
                    data.trid = item[1].toString()
                    // tridType is set only when there are exactly three parts, so a two-part entry
                    // keeps null and is marked as memo below.
                    if (item.size == 3) data.tridType = item[2].toString()

                    if (data.tridType == null || (data.tridType != "" && data.tridType != "")) { // 메모
                        data.tridType = null
                        data.isMemo = true
                    }

                    m_favoriteDataList.add(data)
                }

                DLog.d(
                    "HeroAppWidget", "[HeroAppWidget] TimerTask for add  : m_favoriteDataList.add ${m_favoriteDataList.size}")

                // Nothing is requested while logged out; chart mode first asks for the selected
                // item's price, which then leads to the chart request, and list mode asks for
                // every favorite.
                if (isLogin) {
                    if (isChartMode)
                    {
                        DLog.d("HeroAppWidget", "[HeroAppWidget] widget request ChartItem() ")
                        requestChartPriceItem()
                    }
                    else {
                        DLog.d("HeroAppWidget", "[HeroAppWidget] widget request FavoriteItemInfo() ")
                        requestFavoriteItemInfo()
                    }
                }
            } else {
                // With no favorites, this shows the logout prompt when logged out and the favorite
                // prompt when logged in, and hides the refresh, setting and time views.
                val views: RemoteViews? = if(isBlackTheme) RemoteViews(
                    App.instance.getPackageName(),
                    R.layout.hero_app_widget
                ) else RemoteViews(
                    App.instance.getPackageName(),
                    R.layout.hero_app_widget_white
                )
                views?.setViewVisibility(R.id.hero_widget_login_linear,View.GONE)
                views?.setViewVisibility(R.id.hero_widget_logout_linear, if (isLogin) {View.GONE} else {View.VISIBLE})
                views?.setViewVisibility(R.id.hero_widget_favorite_linear, if (isLogin) {View.VISIBLE} else {View.GONE})
                views?.setViewVisibility(R.id.hero_widget_refrish_btn,View.GONE)
                views?.setViewVisibility(R.id.hero_widget_setting_btn,View.GONE)
                views?.setViewVisibility(R.id.hero_widget_time_tv,View.GONE)

                // Uses the ids cached by onUpdate, so every placed widget gets the same views, and
                // the list adapter is told to reload.
                mAppWidgetManager?.updateAppWidget(mAppWidgetIds, views)
                mAppWidgetManager?.notifyAppWidgetViewDataChanged(mAppWidgetIds, R.id.hero_widget_list)
            }
        }

        /**
         * Step one of the chart chain: request the price of the favorite at chartIndex, whose
         * response calls requestChartItem, whose response draws the chart. m_bChartDrawing stays
         * set until that chain ends.
         */
        private fun requestChartPriceItem() {

            m_bChartDrawing = true

            // No chart entries: show the update prompt in place of the chart contents and end the
            // chain.
            if (m_chartDataList.isEmpty()) {
                m_bWorking = false
                m_bChartDrawing = false
                widgetView?.setViewVisibility(R.id.chartUpdateView, View.VISIBLE)
                widgetView?.setViewVisibility(R.id.chartContentsView, View.GONE)
                mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)
                return
            }
            else
            {
                widgetView?.setViewVisibility(R.id.chartContentsView,View.VISIBLE)
                widgetView?.setViewVisibility(R.id.chartUpdateView, View.GONE)
            }

            // For example, with 4 favorites and chartIndex 4, both flags are cleared and nothing
            // is drawn.
            if (m_favoriteDataList.isEmpty() || chartIndex < 0 || chartIndex >= m_favoriteDataList.size) {
                m_bWorking = false
                m_bChartDrawing = false
                return
            }

            val favoriteData = m_favoriteDataList[chartIndex]
            // A memo favorite has no price to request, so the chart step runs directly after 300
            // ms on the main looper.
            if (favoriteData.isMemo == false) {
                val requestList = ArrayList<FAVORITE_DATA>()
                requestList.add(favoriteData)
                requestPrice(requestList, REQ_TYPE_WIDGET_CHART_PRICE)
            } else {
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        requestChartItem()
                    }, 300
                )
                return
            }
        }

        /**
         * Builds and sends the chart data request for m_chartDataList[chartIndex]. Input values
         * are keyed by field ids from getIOByIndex(0..4) and outputs by getIOByIndex(5) and the
         * date field; the response is handled by the REQ_TYPE_WIDGET_CHART branch.
         */
        private fun requestChartItem() {
            DLog.d("HeroAppWidget", "[HeroAppWidget] requestChartItem()")

            m_bWorking = true
            if (m_chartDataList.isNotEmpty() && chartIndex < m_chartDataList.size)
            {
                val data = m_chartDataList[chartIndex]
                // A real entry without a trid cannot be requested, so the no-data image is shown
                // instead.
                if (data.isMemo == false && TextUtils.isEmpty(data.trid))
                {
                    m_bWorking = false
                    setChartImageForNoData()
                    return
                }

                if (data.isMemo == false && !TextUtils.isEmpty(data.trid))
                {

                    val jInputArray = JsonObject()

                    val code = data.stockCode
                    // The date is sent only when useToday is exactly "1".
                    val today = if (data.useToday == "1") SimpleDateFormat("").format(Date()) else ""
                    val modfyPrice = data.useModifiedPrice ?: ""
                    val type = data.trPeriodType ?: ""

                    // A missing or non-numeric value falls back to its default, e.g. rqCount "abc"
                    // gives 100.
                    val periodVal = data.periodValue ?: defaultPeriodVal
                    val rqCnt = data.rqCount?.toIntOrNull() ?: defaultChartDataCount
                    val maxDate = data.maxDateCount?.toIntOrNull() ?: defaultMaxDateCount
                    val divideBD = data.divideBy?.toIntOrNull() ?: defaultDivideBy
                    val dateFID = data.dateFID ?: ""

                    jInputArray.addProperty(getIOByIndex(0), code)
                    if (today.isNotEmpty()) jInputArray.addProperty(getIOByIndex(1), today)
                    if (modfyPrice.isNotEmpty()) jInputArray.addProperty(getIOByIndex(2), modfyPrice)
                    if (type.isNotEmpty()) jInputArray.addProperty(getIOByIndex(3), type)
                    if (periodVal.isNotEmpty()) {
                        jInputArray.addProperty(getIOByIndex(4), periodVal)
                        // The local periodVal hides the companion field, so the qualified name is
                        // needed to store it for graphData.
                        this@Companion.periodVal = periodVal
                    }

                    // A request count of 0 is accepted, but maxDateCount and divideBy change only
                    // when positive.
                    if (rqCnt >= 0) chartDataCount = rqCnt
                    if (maxDate > 0) maxDateCount = maxDate
                    if (divideBD > 0) divideBy = divideBD

                    val outArray = JsonArray()

                    // Outputs are the close field at position 5 and the entry's dateFID, or the
                    // position-6 default when dateFID is blank.
                    outArray.add(getIOByIndex(5))

                    val outDateFID = if (data.dateFID.isNullOrBlank()) getIOByIndex(6) else dateFID
                    outArray.add(outDateFID)

                    val trid = data.trid
                    // A missing or non-numeric gridfid gives 0, which is sent as both svid and
                    // gfid.
                    val gfid = data.gridfid?.toIntOrNull() ?: 0
                    val rqCount = String.format("", chartDataCount)

                    var obj = JsonObject()

                    obj.add("", jInputArray)
                    obj.add("gout", outArray)

                    obj.addProperty("", trid)
                    obj.addProperty("","101")
                    obj.addProperty("svid", gfid)
                    obj.addProperty("gfid", gfid)
                    obj.addProperty("realtime",false)
                    obj.addProperty("RQCnt",rqCount)
                    obj.addProperty("objid", AutoIncPacketIds.getInstance()?.generateNewPacketId())

                    DLog.d("HeroAppWidget", "[HeroAppWidget] requestChartItem() jObjData: $obj")
                    String.format("")
                    // The request runs on a new thread with mNetworkListener passed as the
                    // callback, so the caller returns at once.
                    Thread(Runnable {
                        NetworkPacketManagerNoSession.requestTr(
                            NET_SERVER_IP, NET_SERVER_PORT, false, obj.toString(), NET_ENCODING, mNetworkListener, NetStatus.W_RECEIVED_EURC,
                        )
                    }).start()

                }
                else
                {
                    // A memo chart entry draws a blank chart with the favorite's last price and
                    // ends the chain.
                    initChartView()
                    m_bWorking = false
                    m_bChartDrawing = false
                }
            }
            else {
                // When chartIndex is past the chart list, it is reset to 0 and nothing is drawn
                // until the next update.
                m_bWorking = false
                m_bChartDrawing = false
                chartIndex = 0 // 초기값으로 리셋.
                DLog.d("HeroAppWidget", "[HeroAppWidget] requestChartItem() m_chartDataList isEmpty ")
            }
        }

        /**
         * One listener shared by every request in this class; the branch it takes depends on the
         * trid it receives.
         */
        var mNetworkListener: SocketNetworkListener = object : SocketNetworkListener {

            // region - make List
            fun makeList(listDataValue: String) {
                // Rebuilds m_ListFavoriteData: response rows separated by ':' become
                // ListItemFavorite rows with ';' fields, then each memo favorite gets a
                // placeholder row at its own index. For example, with favorites [A, memo M, B] and
                // response rows [A, B], inserting at 1 gives [A, M, B], so row i matches favorite
                // i.
                m_ListFavoriteData.clear()

                // region 북마크용 마스터 파일 형식에 맞게 수정 ( 일부 징식적 사용 )
                val favoriteDataList = java.util.ArrayList<FAVORITE_DATA>()
                val listData =
                    DGlobalDataUtil.getPreferenceString(
                        App.instance.getApplicationContext(),
                        "KEY_FAVORITE_LIST"
                    ) ?: ""
                if (!listData.isBlank()) {
                    val jsonArr = JSONArray(listData)
                    for (i in 0 until jsonArr.length()) {
                        val data = FAVORITE_DATA()
                        val item =
                            java.util.ArrayList(jsonArr.get(i).toString().split("|"))

                        data.stockCode = item[0].toString()
                        data.trid = item[1].toString()
                        if (item.size == 3) data.tridType = item[2].toString()

                        if (data.tridType == null || (data.tridType != "" && data.tridType != "")) { // 메모
                            data.tridType = null
                            data.isMemo = true
                        }

                        favoriteDataList.add(data)
                    }

                    // Empty parts, such as one after a trailing ':', are skipped.
                    for (item2 in listDataValue.split(":")) {
                        if (!TextUtils.isEmpty(item2)) {
                            val listItemData = ListItemFavorite(item2, ";")
                            m_ListFavoriteData.add(listItemData)
                        }
                    }

                    // region 마스터 형식에 맞는 리스트 ( 시세 등 ) 에 메모 아이템 추가
                    for (i in favoriteDataList.indices) {
                        // Memo rows are placed in ascending index order, so each earlier insert
                        // has already moved later rows to their final places.
                        if (favoriteDataList[i].isMemo == false) continue

                        val listItemData = ListItemFavorite(
                            favoriteDataList[i].stockCode + ";" + favoriteDataList[i].trid + ";;;;;",
                            ";"
                        )
                        // add(i, ...) throws IndexOutOfBoundsException when i exceeds the current
                        // size; it lands in the generic catch, and that memo row is left out.
                        try {
                            m_ListFavoriteData.add(i, listItemData)
                        } catch (e: NullPointerException) {
                            DLog.w(this, e.stackTraceToString())
                        } catch (e: Exception) {
                            DLog.w(this, e.stackTraceToString())
                        }
                    } // endregion마스터 형식에 맞는 리스트 ( 시세 등 ) 에 메모 아이템 추가
                } // endregion북마크용 마스터 파일 형식에 맞게 수정 ( 일부 징식적 사용 )
            }
            // endregion - make List

            // 실패한 경우에도 워킹을 풀어준다.
            override fun onNetworkError(netCode: NetStatus?, errMsg: String?) {
                // Clearing both flags lets the next click start a new update; the views are left
                // as they were.
                m_bWorking = false
                m_bChartDrawing = false
            }

            override fun onReceiveRealtimeNetworkData(packet: GwPacket?) {
                // Realtime packets are not shown; they only clear the busy flags.
                m_bWorking = false
                m_bChartDrawing = false
            }

            // Clears m_bWorking before and after parsing. It handles a packet only when its fSES
            // byte equals the code of 'T', and then routes by trid to the favorite list, chart
            // data or chart price handling.
            override fun onReceiveNetworkData(
                trid: String?,
                callId: String?,
                packet: GwPacket?,
                packetInfo: NetReqOptions?
            ) {
                DLog.d("HeroAppWidget", "[HeroAppWidget] trCode:$trid")

                DLog.d("HeroAppWidget", "[HeroAppWidget] onReceiveNetworkData isChartMode == $isChartMode ")

                m_bWorking = false

                packet?.let {
                    // Removes every sign character: "+-1,234" becomes "-1,234" after the first
                    // replace and "1,234" once '-' is removed; other characters, commas included,
                    // stay.
                    fun getPriceStringAllSignRemove(value: String): String {
                        if (value.length == 0) return ""
                        return value.replace("+-", "-").replace("--", "-").replace("++", "").replace("-+", "")
                            .replace("-", "").replace("+", "").trim()
                    }

                    if (it.fSES == 'T'.code.toByte()) {
                        try {
                            if (!TextUtils.isEmpty(trid) && trid != null) {
                                when (trid) {
                                    REQ_TYPE_WIDGET_FAVORIE -> {
                                        // The rows are stored in KEY_SUB_FAVORITE_ROW_DATA as
                                        // well, which logout clears.
                                        val listData = responseDataParsing(packet)

                                        // 리스트 정보 ( 원본 ). 위젯에서 리스트 재구성을 위한 원본.
                                        DGlobalDataUtil.setPreferenceString(
                                            App.instance.getApplicationContext(),
                                            KEY_SUB_FAVORITE_ROW_DATA,
                                            listData
                                        )

                                        // The list must be rebuilt before
                                        // notifyAppWidgetViewDataChanged below, so the adapter
                                        // reads the new rows.
                                        makeList(listData)

                                        widgetView?.setViewVisibility(R.id.hero_widget_refrish_btn,View.VISIBLE)
                                        widgetView?.setViewVisibility(R.id.hero_widget_setting_btn,View.VISIBLE)

                                        // 위젯 그룹명 갱신
                                        widgetView?.setTextViewText(R.id.group_name_tv, m_GroupName)

                                        widgetView?.setViewVisibility(R.id.hero_widget_time_tv, View.VISIBLE)
                                        val currentTime: Date = Date()
                                        val format = SimpleDateFormat("", Locale.getDefault())
                                        DLog.d("HeroAppWidget","[HeroAppWidget] time ${SimpleDateFormat("", Locale.getDefault()).format(currentTime)}")
                                        val f = format.format(currentTime)
                                        widgetView?.setTextViewText(R.id.hero_widget_time_tv, f)

                                        // Pushes the header changes and then tells the list view
                                        // to reload its rows.
                                        mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)
                                        mAppWidgetManager?.notifyAppWidgetViewDataChanged(mAppWidgetIds, R.id.hero_widget_list)
                                    }
                                    REQ_TYPE_WIDGET_CHART -> {
                                        DLog.d("HeroAppWidget", "[HeroAppWidget] REQ_TYPE_WIDGET_CHART")

                                        m_nGroupPos = 0
                                        // Transaction and GridRes must both carry data, since they
                                        // are dereferenced with !!; a blank length ends the
                                        // handling without drawing.
                                        val transaction = Transaction.parse(it.data!!)
                                        val gridRes1 = GridRes.parse(transaction.data!!)
                                        if (String(gridRes1.dLEN).isBlank()) return

                                        // A non-numeric length throws here and is caught below,
                                        // where the chart view is reset.
                                        val nTrueDLen = Integer.parseInt(String(gridRes1.dLEN))

                                        val stringBuilder = StringBuilder()
                                        val xdates = ArrayList<String>()
                                        val ytimes = ArrayList<String>()
                                        val yclose = ArrayList<String>()
                                        if (nTrueDLen > 0) {
                                            val data = gridRes1.data
                                            if (data != null) {
                                                // NetUtils splits the data into rows and each row
                                                // into string fields; field 0 is the close and field
                                                // 1 the timestamp.
                                                val listRowDatas = NetUtils.split(data, 10)
                                                // row 데이터가 파라미터로 배분되었다..
                                                if (!listRowDatas.isEmpty()) {
                                                    for (listRowData in listRowDatas) {
                                                        val item = NetUtils.splitToString(listRowData, 31)
                                                        if (item.isEmpty()) continue

                                                        // 현재가
                                                        if (stringBuilder.isNotEmpty()) stringBuilder.append(':')
                                                        stringBuilder.append(item[0])
                                                        stringBuilder.append(';')
                                                        stringBuilder.append(item[1])
                                                        stringBuilder.append(';')

                                                        // Characters 0 to 7 become the date and 8 to 13 the
                                                        // time; a timestamp shorter than 14 characters adds
                                                        // a close but no date or time, so the lists can
                                                        // differ in length.
                                                        if (item[1].length >= 14) {
                                                            // 주요값만 리스트화
                                                            val date = item[1].substring(0,8)
                                                            val time = item[1].substring(8,14)

                                                            xdates.add(date)
                                                            ytimes.add(time)
                                                        }
                                                        // Closes are sent with their signs removed.
                                                        yclose.add(getPriceStringAllSignRemove(item[0]))
                                                    }
                                                }
                                            }
                                        }

                                        // Every value is passed as a string. basePrice reads
                                        // m_ListFavoriteData[chartIndex], so an index the favorite
                                        // list does not hold throws and falls into the generic
                                        // catch below.
                                        val graphData: HashMap<String, String> = hashMapOf(
                                            "period" to periodType.value.toString(),
                                            "periodVal" to this@Companion.periodVal,
                                            "dataCount" to chartDataCount.toString(),
                                            "maxDateCount" to maxDateCount.toString(),
                                            "divideBy" to divideBy.toString(),
                                            "basePrice" to m_ListFavoriteData[chartIndex].basePrice.toString(),
                                            "decimalPoint" to decimalPoint.toString(),
                                            "isReversed" to "1",
                                            "date" to xdates.joinToString(";"),
                                            "time" to ytimes.joinToString(";"),
                                            "close" to yclose.joinToString(";")
                                        )

                                        DLog.d("HeroAppWidget", "[HeroAppWidget] graphData")

                                        // No closes shows the no-data image; otherwise the theme
                                        // style and data are applied before the chart draws onto a
                                        // fresh bitmap.
                                        if(yclose.size == 0)
                                            setChartImageForNoData()
                                        else
                                        {
                                            widgetChart?.let { chart ->
                                                DLog.d("HeroAppWidget", "[HeroAppWidget] setChartDataD")
                                                chart.applyProperty(if (isBlackTheme) JSONObject(chartProperty.toMap()) else JSONObject(
                                                    chartProperty_white.toMap()))
                                                chart.setChartDataD(JSONObject(graphData.toMap()).toString())
                                            }
                                            // The canvas must be replaced before redrawChart, so
                                            // the chart draws into the bitmap that is then set on
                                            // chartView.
                                            widgetView?.let { views ->
                                                resetChartCanvas()
                                                redrawChart()
                                                views.setViewVisibility(R.id.chartView, View.VISIBLE)
                                                views.setImageViewBitmap(R.id.chartView, widgetBitmap)
                                            }
                                        }
                                        mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)

                                        // Cleared only after the push, so chart navigation clicks
                                        // are ignored until the new chart is on screen.
                                        m_bChartDrawing = false
                                    }
                                    REQ_TYPE_WIDGET_CHART_PRICE -> {

                                        // Rows are parsed as in the favorite branch, but only the
                                        // last non-empty row is kept.
                                        val fidArr = responseDataParsing(packet).split(":")
                                        var chartData: ListItemFavorite? = null
                                        for (fidStr in fidArr) {
                                            if (!TextUtils.isEmpty(fidStr)) {
                                                chartData = ListItemFavorite(fidStr, ";")
                                            }
                                        }

                                        // List Setting..
                                        if (chartData != null) {
                                            // Arguments go by position: the first is the title,
                                            // the second is formatted as the price, the third as
                                            // the change value and the fourth as the rate that
                                            // also chooses the up or down icon.
                                            setChartText(
                                                chartData.last,
                                                chartData.changeSign,
                                                chartData.changeRate,
                                                chartData.totalVolume)

                                            val currentTime: Date = Date()

                                            val format = SimpleDateFormat("", Locale.getDefault())
                                            val format2 = SimpleDateFormat("", Locale.getDefault())

                                            DLog.d("HeroAppWidget", "[HeroAppWidget] chart time ${format2.format(currentTime)}")
                                            val f = format.format(currentTime)
                                            widgetView?.setTextViewText(R.id.hero_widget_time_tv, f)
                                            mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)

                                            // Step two of the chart chain; without a parsed row
                                            // the chain stops here and m_bChartDrawing stays as it
                                            // is.
                                            requestChartItem()
                                        }

                                    }
                                    else -> {}
                                }
                            }
                        } catch (e: NullPointerException) {
                            DLog.w(this, e.stackTraceToString())
                        } catch (e: Exception) {
                            // Any error other than NullPointerException resets the chart to its
                            // blank state and allows chart clicks again.
                            DLog.w(this, e.stackTraceToString())
                            initChartView()
                            m_bChartDrawing = false
                        }
                    }
                }

                // Cleared again after parsing, since requestChartItem above sets it while sending
                // the next request.
                m_bWorking = false
            }

            // - region responseDataParsing
            fun responseDataParsing(packet: GwPacket?): String {
                // Returns one string per response: rows joined by ':', each with fields 0 to 5
                // joined by ';', plus field 6 only when the row has exactly 7 fields. For example,
                // rows [p,t,c,r,v,n] and [p2,t2,c2,r2,v2,n2] give "p;t;c;r;v;n:p2;t2;c2;r2;v2;n2".
                // A null packet or a blank length gives "".
                m_nGroupPos = 0
                if (packet == null) return ""

                val transaction = Transaction.parse(packet.data!!)
                val gridRes = GridRes.parse(transaction.data!!)
                if (String(gridRes.dLEN).isBlank()) return ""

                // The length must be numeric or parseInt throws to the caller's catch; a length of
                // 0 returns "".
                val nTrueDLen = Integer.parseInt(String(gridRes.dLEN))

                val stringBuilder = StringBuilder()
                DLog.d("HeroAppWidget", "[HeroAppWidget] " + String.format("GridRes.getDLen[%d]:", nTrueDLen))
                if (nTrueDLen > 0) {
                    val data = gridRes.data ?: return ""
                    val listRowDatas = NetUtils.split(data, 10)
                    // row 데이터가 파라미터로 배분되었다..
                    if (!listRowDatas.isEmpty()) {
                        for (listRowData in listRowDatas) {
                            val values = NetUtils.splitToString(listRowData, 31)
                            if (!values.isEmpty()) {

                                if (stringBuilder.isNotEmpty()) stringBuilder.append(':')

                                // A row with fewer than 6 fields throws partway, and the fields
                                // already appended stay in the result.
                                try {
                                    // 현재가
                                    stringBuilder.append(values[0])
                                    stringBuilder.append(';')
                                    stringBuilder.append(values[1])
                                    stringBuilder.append(';')

                                    // 전일대비
                                    stringBuilder.append(values[2])
                                    stringBuilder.append(';')

                                    // 등락률
                                    stringBuilder.append(values[3])
                                    stringBuilder.append(';')

                                    // 거래량
                                    stringBuilder.append(values[4])
                                    stringBuilder.append(';')

                                    // 기업명(종목명
                                    stringBuilder.append(values[5])

                                    // Field order follows the gout list sent by requestPrice.
                                    if (values.size == 7) {
                                        // 리얼거래량
                                        stringBuilder.append(';')
                                        stringBuilder.append(values[6])
                                    }
                                    DLog.d(
                                        "HeroAppWidget",
                                        "[HeroAppWidget] stringBuilder listRowData = $stringBuilder"
                                    )
                                } catch (e: NullPointerException) {
                                    DLog.w(this, e.stackTraceToString())
                                } catch (e: Exception) {
                                    DLog.d(
                                        "HeroAppWidget",
                                        "[HeroAppWidget] listRowData = $values"
                                    )
                                    DLog.w(this, e.stackTraceToString())
                                }
                            }
                        }
                    }
                }
                return stringBuilder.toString()
            }
        }

        /**
         * Only this check can read whether the lateinit mAppWidgetIds is set without risking an
         * exception.
         */
        fun isAppWidgetIDInit() : Boolean {
            return this@Companion::mAppWidgetIds.isInitialized
        }

        /**
         * When an auto-update set isAutoUpdate, the flag is cleared here and the method returns,
         * so only one request after each auto-update takes this path.
         */
        private fun showProgress(){
            DLog.d("HeroAppWidget", "[HeroAppWidget] showProgress - isAutoUpdate : $isAutoUpdate")
            if (isAutoUpdate){
                isAutoUpdate = false
                return
            }

            CoroutineScope(Dispatchers.Main).launch {
            }
        }

        /**
         * Each element is equally likely; the list must not be empty, since nextInt(0) throws.
         */
        private fun getRandom(data: List<String>): String {
            var rand: Random = Random()
            return data.get(rand.nextInt(data.size))
        }

        private fun requestFavoriteItemInfo() {
            requestPrice(m_favoriteDataList, REQ_TYPE_WIDGET_FAVORIE)
        }

        /**
         * Sends one price request for every non-memo item in cmpList, tagged with reqType so the
         * response reaches the matching branch. m_bWorking is set before the empty check, and an
         * empty or null list clears both flags and sends nothing.
         */
        private fun requestPrice(cmpList: ArrayList<FAVORITE_DATA>?, reqType: String) {

            showProgress()

            m_bWorking = true

            if (cmpList == null || cmpList.isEmpty()) {
                m_bWorking = false
                m_bChartDrawing = false
                return
            }

            var spotFids = ""
            var futureFids = ""
            var codes = ""

            // The trid, tridType and stock code of each non-memo item are appended to three
            // parallel strings in list order, so position k in each string belongs to the same
            // item.
            for (item in cmpList) {

                if(!item.isMemo) {
                    if (spotFids == "") {
                        spotFids = item.trid ?: ""
                        futureFids = item.tridType ?: ""
                        codes = item.stockCode ?: ""
                    } else {
                        spotFids += "" + (item.trid ?: "")
                        futureFids += "" + (item.tridType ?: "")
                        codes += "" + (item.stockCode ?: "")
                    }
                }
            }

            var jObjData = JsonObject()

            var jInputArray = JsonObject()
            var jInputCode = JsonObject()

            // Inputs are keyed by field ids 10000 and 10001 for the two trid strings and 9001 for
            // the codes.
            jInputArray.addProperty("10000", spotFids)
            jInputArray.addProperty("10001", futureFids)

            jInputCode.addProperty("9001", codes)

            var outArray = JsonArray()

            // Seven output fields; responseDataParsing reads them back by position 0 to 6.
            outArray.add("9001")
            outArray.add("302")
            outArray.add("10")
            outArray.add("25")
            outArray.add("11")
            outArray.add("12")
            outArray.add("346")

            jObjData.add("", jInputArray)
            jObjData.add("", jInputCode)
            jObjData.add("gout", outArray)
            jObjData.addProperty("", NET_TRNAME)
            jObjData.addProperty("",reqType)

            // Fixed service and grid id 2001, non-realtime, with a fresh packet id from
            // AutoIncPacketIds.
            jObjData.addProperty("svid", 2001)
            jObjData.addProperty("gfid", 2001)
            jObjData.addProperty("realtime",false)
            jObjData.addProperty("RQCnt","0100")
            jObjData.addProperty("objid", AutoIncPacketIds.getInstance()?.generateNewPacketId())

            // Runs the request on a new thread with mNetworkListener as the callback, as in
            // requestChartItem.
            Thread(Runnable {
                NetworkPacketManagerNoSession.requestTr(NET_SERVER_IP, NET_SERVER_PORT, false, jObjData.toString(),
                    NET_ENCODING, mNetworkListener, NetStatus.W_RECEIVED_EURC,
                )
            }).start()
        }

        /**
         * A configured id wins whenever KEY_CHART_IO has an entry at idx; otherwise positions 0 to
         * 6 have built-in ids, and any other index gives "".
         */
        private fun getIOByIndex(idx:Int) : String{
            if (!m_chartIOList.isNullOrEmpty() && m_chartIOList.size > idx) {
                return m_chartIOList[idx]
            }

            // KEY_CHART_IO 값이 없으면 기본 IO 사용
            var defaultIO = ""
            when (idx) {
                0 -> defaultIO = "9001"
                1 -> defaultIO = "9004"
                2 -> defaultIO = "9055"
                3 -> defaultIO = "9303"
                4 -> defaultIO = "9007"
                5 -> defaultIO = "10"
                6 -> defaultIO = "20"
            }
            return defaultIO
        }

        /**
         * Fills the chart header from four position-based texts and sets decimalPoint. The
         * formatter uses an integer pattern, so any fraction in the price and change value is cut
         * off and appended again afterwards.
         */
        fun setChartText(chartName:String?, changeSign:String?, changeVal:String?, changeRatio:String?){
            val cSign = changeSign ?: ""
            val cVal = changeVal ?: ""
            val cRatio = changeRatio ?: ""
            widgetView?.setTextViewText(R.id.chartTitleView, chartName)
            // With a price of "1234.56", ".56" is appended to the formatter's output and
            // decimalPoint becomes 2; text without '.' adds nothing and sets 0.
            val rateDecimalPoint = if(cSign.contains(".")) cSign.split(".")[1] else ""

            // In the black theme the palette holds three '|'-separated colors, and its first entry
            // is the fallback text color below.
            val color = if(isBlackTheme) "#fafafa|#ff3482|#4890fb" else ""
            val colorArray = color.split("|")
            val v = P(0)
            var priceFormat = DFormatManager.numberFormatter(cSign, "#,###,##0", "", color, "|", cSign, v)
            if(rateDecimalPoint.isNotBlank())
                priceFormat += ".${rateDecimalPoint}"
            widgetView?.setTextViewText(R.id.chartPriceView, priceFormat)
            decimalPoint = rateDecimalPoint.length

            val valDecimalPoint = if(cVal.contains(".")) cVal.split(".")[1] else ""
            var valPrice = DFormatManager.numberFormatter(cVal, "#,###,##0", "", color, "|-", cVal, v)
            if(valDecimalPoint.isNotBlank())
                valPrice += ".${valDecimalPoint}"
            // The rate text parsed as a number chooses the icon: "-1.25" shows the fall icon, and
            // non-numeric text counts as 0.0 and hides it.
            val minusPlus = cRatio.toDoubleOrNull() ?: 0.0
            var rateFormat = cRatio

            if (!TextUtils.isEmpty(cRatio)) rateFormat = DFormatManager.numberFormatter(cRatio, "##0.00%", "", color, "+|-", "", v)
            DLog.d("HeroAppWidget", "[HeroAppWidget] colorValue.v : ${v.v}")
            // -> 등락색상
            if (v.v != 0) {
                // The value read from v after formatting is used as the price and rate color when
                // nonzero; otherwise both use the first palette color.
                widgetView?.setTextColor(R.id.chartPriceView, v.v)
                widgetView?.setTextColor(R.id.chartRateView, v.v)
            } else {
                val defaultColor = Util.convertRGBAStringToARGBInt(colorArray[0])
                widgetView?.setTextColor(R.id.chartPriceView, defaultColor)
                widgetView?.setTextColor(R.id.chartRateView, defaultColor)
            }

            // 상승/하락 아이콘, 0 이면 숨김
            when {
                // Icons are decoded from resources at each call and follow the current theme.
                minusPlus > 0.0 -> {
                    widgetView?.setViewVisibility(R.id.chartRateIcon, View.VISIBLE)
                    val currentImageDrawable = if(isBlackTheme) R.drawable.widget_ic_rise_black else R.drawable.widget_ic_rise_white
                    val resources = App.instance.getApplicationContext().getResources()
                    widgetView?.setImageViewBitmap(R.id.chartRateIcon, BitmapFactory.decodeResource(resources, currentImageDrawable))
                }
                minusPlus < 0.0 -> {
                    widgetView?.setViewVisibility(R.id.chartRateIcon, View.VISIBLE)
                    val currentImageDrawable = if(isBlackTheme) R.drawable.widget_ic_fall_black else R.drawable.widget_ic_fall_white
                    val resources = App.instance.getApplicationContext().getResources()
                    widgetView?.setImageViewBitmap(R.id.chartRateIcon, BitmapFactory.decodeResource(resources, currentImageDrawable))
                }
                else -> {
                    widgetView?.setViewVisibility(R.id.chartRateIcon, View.GONE)
                }
            }

            // The rate is shown in parentheses after the change value only when it is not empty,
            // e.g. X(Y).
            val finalPrice = "${valPrice}${if(!TextUtils.isEmpty(rateFormat)) "(${rateFormat})" else ""}"

            widgetView?.setTextViewText(R.id.chartRateView, finalPrice)
        }

        /**
         * Always allocates a new bitmap of widgetRect size and recycles the previous one before
         * replacing both bitmap and canvas.
         */
        private fun resetChartCanvas(){
            DLog.d("HeroAppWidget", "[HeroAppWidget] resetChartCanvas()")
            val bitmap = Bitmap.createBitmap(widgetRect.width().toInt(), widgetRect.height().toInt(), Bitmap.Config.ARGB_8888)

            if(bitmap != null){
                widgetBitmap?.recycle()
                widgetBitmap = bitmap
                widgetCanvas = Canvas(bitmap)
            }
        }

        /**
         * Draws only when both a canvas and a chart exist; in list mode widgetChart keeps whatever
         * was created last.
         */
        private fun redrawChart(){
            DLog.d("HeroAppWidget", "[HeroAppWidget] redrawChart()")
            widgetCanvas?.let {
                widgetChart?.draw(it)
            }
        }

        /**
         * Shows a blank chart: a fresh canvas, chartView hidden, and only the price of the
         * selected row filled in. chartIndex must be inside m_ListFavoriteData whenever that list
         * is not empty.
         */
        fun initChartView(){
            m_bWorking = false

            resetChartCanvas()
            redrawChart()

            if(m_ListFavoriteData.size != 0){
                val bindData = m_ListFavoriteData[chartIndex]
                widgetView?.setViewVisibility(R.id.chartView, View.INVISIBLE)
                setChartText(bindData.last,"","","")
            }

            mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)
        }

        /**
         * Replaces the chart bitmap with the theme's empty-chart drawable and shows it; the
         * recycled bitmap is never used again because widgetBitmap is reassigned right after.
         */
        private fun setChartImageForNoData(){

            m_bChartDrawing = false

            widgetBitmap?.recycle()

            val res = App.instance.getApplicationContext().getResources()
            val currentImageDrawable = if(isBlackTheme) R.drawable.widget_chart_empty_black else R.drawable.widget_chart_empty_white

            widgetBitmap = BitmapFactory.decodeResource(res, currentImageDrawable)

            widgetView?.let {
                it.setViewVisibility(R.id.chartView, View.VISIBLE)
                it.setImageViewBitmap(R.id.chartView, widgetBitmap)
            }

            mAppWidgetManager?.updateAppWidget(mAppWidgetIds, widgetView)
        }
    }

    /**
     * Builds fresh views for one widget and pushes them; any Throwable is logged so one widget
     * failing does not stop the loop in onUpdate.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            DLog.d("HeroAppWidget", "[HeroAppWidget] updateAppWidget")

            val views: RemoteViews = buildRemoteViews(context, isLogin)

            // The list reload is sent to every cached id, not just appWidgetId.
            appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds, R.id.hero_widget_list)

            // RemoteView가 적용된 widget을 update해준다.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Throwable) {
            DLog.e(this, e.stackTraceToString())
        }
    }

    /**
     * Replaces widgetView with a new layout picked by theme, fills it for chart or list mode, and
     * attaches every click PendingIntent. The result is also stored in widgetView, so later
     * network responses change this same object.
     */
    private fun buildRemoteViews(context: Context, isLogin: Boolean) : RemoteViews {

        DLog.d("HeroAppWidget", "[HeroAppWidget] Hero Login:[${isLogin}]")

        val views: RemoteViews = if (m_ThemeColor == "black") RemoteViews(
            App.instance.getPackageName(),
            R.layout.hero_app_widget
        ) else RemoteViews(
            App.instance.getPackageName(),
            R.layout.hero_app_widget_white
        )

        widgetView = views

        // Chart mode creates a new HeroWidgetChart sized by widgetRect, which later responses draw
        // with.
        if (isChartMode) {
            widgetView?.setViewVisibility(R.id.listBody, View.GONE)
            widgetView?.setViewVisibility(R.id.chartBody, View.VISIBLE)
            DLog.d("HeroAppWidget", DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_CHART_LIST").toString())
            widgetChart = HeroWidgetChart(context, widgetRect)
        }
        else{
            widgetView?.setViewVisibility(R.id.chartBody, View.GONE)
            widgetView?.setViewVisibility(R.id.listBody, View.VISIBLE)

            widgetView?.setViewVisibility(R.id.hero_widget_login_linear,View.GONE)
            widgetView?.setViewVisibility(R.id.hero_widget_logout_linear, if (isLogin) {View.GONE} else {View.VISIBLE})

            // 설정정보 갱신..
            val favoriteList = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_FAVORITE_LIST")
            val widgetBG = DGlobalDataUtil.getPreferenceString(App.instance.getApplicationContext(), "KEY_ALPHA_LEVEL") ?: "0"
            // Background alpha: level "40" gives (100 - 40) * 2.55 = 153, "0" or empty gives 255,
            // and "100" gives 0; a non-numeric level throws and is caught in updateAppWidget.
            val BGDefaultColor: Int = (100.0f - (if(widgetBG=="")"0" else widgetBG).toFloat()).times(2.55f).toInt()

            // Codes "0", "1" and "2" each pick their own badge, and any other code falls back to
            // the code "1" badge.
            var currentImageDrawable = if (m_ThemeColor == "black") {
                when (exchangeCode) {
                    "0" -> R.drawable.widget_badge_integrated_dark
                    "1" -> R.drawable.widget_badge_krx_dark
                    "2" -> R.drawable.widget_badge_nxt_dark

                    else -> R.drawable.widget_badge_krx_dark
                }
            } else {
                when (exchangeCode) {
                    "0" -> R.drawable.widget_badge_integrated_normal
                    "1" -> R.drawable.widget_badge_krx_normal
                    "2" -> R.drawable.widget_badge_nxt_normal

                    else -> R.drawable.widget_badge_krx_normal
                }
            }

            // The badge is set only when logged in with favorites, so otherwise the layout keeps
            // its own image.
            if (isLogin == true && favoriteList != null && favoriteList.isBlank() == false) {
                widgetView?.setImageViewResource(R.id.logo_market_type, currentImageDrawable)
            }
            widgetView?.setInt(R.id.bg_image, "setAlpha", BGDefaultColor)
            widgetView?.setInt(R.id.bg_image_title, "setAlpha", BGDefaultColor)

            widgetView?.setViewVisibility(R.id.hero_widget_time_tv,if(isLogin){View.VISIBLE}else{View.GONE})
            widgetView?.setViewVisibility(R.id.hero_widget_setting_btn,if(HeroAppWidget.isLogin){View.VISIBLE}else{View.GONE})

            // 위젯 그룹명 갱신..
            widgetView?.setTextViewText(R.id.group_name_tv, m_GroupName)

            // One prompt text is shown when no group name is known and another when the group
            // exists but has no favorites.
            if (TextUtils.isEmpty(m_GroupName)) views.setTextViewText(R.id.hero_widget_favorite_info_tv, "관심그룹을 설정해주세요.") else views.setTextViewText(R.id.hero_widget_favorite_info_tv, "관심종목을 등록해주세요.")
            views.setTextViewText(R.id.hero_widget_favorite_tv,"")

            // Logged in without favorites: show the favorite prompt and hide time and refresh,
            // since there is nothing to refresh.
            if (isLogin && (favoriteList == null || favoriteList.isBlank())) {
                DLog.d("HeroAppWidget", "")
                widgetView?.setViewVisibility(R.id.hero_widget_favorite_linear, View.VISIBLE)
                widgetView?.setViewVisibility(R.id.hero_widget_time_tv, View.GONE)
                widgetView?.setViewVisibility(R.id.hero_widget_setting_btn,if(HeroAppWidget.isLogin){View.VISIBLE}else{View.GONE})
                widgetView?.setViewVisibility(R.id.hero_widget_refrish_btn, View.GONE)
            } else {
                DLog.d("HeroAppWidget", "[HeroAppWidget]  관심종목 등록하기.... 숨기기..")
                widgetView?.setViewVisibility(R.id.hero_widget_favorite_linear, View.GONE)
                widgetView?.setViewVisibility(R.id.hero_widget_login_linear, if (isLogin) {View.VISIBLE} else {View.GONE})
            }

            // The chart views are cleared in list mode as well, so switching back to the chart
            // starts blank until new data is drawn.
            resetChartCanvas()
            redrawChart()
            widgetView?.setViewVisibility(R.id.chartRateIcon, View.GONE)
            widgetView?.setTextViewText(R.id.chartRateView, "")
            widgetView?.setTextViewText(R.id.chartTitleView, "")
            widgetView?.setTextViewText(R.id.chartPriceView, "")

            widgetView?.setViewVisibility(R.id.chartView, View.INVISIBLE)
        }

        // Logo, settings, login, group and favorite views use buildClickPendingIntent, which opens
        // an activity from API 26 on; refresh and chart controls always broadcast back to
        // onReceive.
        widgetView?.setOnClickPendingIntent(R.id.logo_image, buildClickPendingIntent(context, ACTION_VIEW_CLICK, R.id.logo_image))
        widgetView?.setOnClickPendingIntent(R.id.hero_widget_setting_btn, buildClickPendingIntent(context, ACTION_VIEW_CLICK, R.id.hero_widget_setting_btn))
        widgetView?.setOnClickPendingIntent(R.id.hero_widget_refrish_btn, buildPendingBroadcast(context, ACTION_VIEW_CLICK, R.id.hero_widget_refrish_btn))
        widgetView?.setOnClickPendingIntent(R.id.hero_widget_login_tv, buildClickPendingIntent(context, ACTION_VIEW_CLICK, R.id.hero_widget_login_tv))
        widgetView?.setRemoteAdapter(R.id.hero_widget_list, Intent(context, HeroWidgetService::class.java))

        // 리스트 아이템 클릭 시 사용하는 템플릿 (Android 12 이상은 mutable)
        val clickIntent = Intent(context, HeroAppWidget::class.java)

        clickIntent.setAction(ACTION_VIEW_CLICK)

        // Rows fill in this template with their own extras, which needs a mutable PendingIntent
        // from Android 12 (S) on; the list view id is its request code.
        widgetView?.setPendingIntentTemplate(R.id.hero_widget_list, PendingIntent.getBroadcast(context, R.id.hero_widget_list, clickIntent,
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                }
                else -> {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            }
        ))

        widgetView?.setOnClickPendingIntent(R.id.group_name_tv, buildClickPendingIntent(context, ACTION_VIEW_CLICK, R.id.group_name_tv))
        widgetView?.setOnClickPendingIntent(R.id.hero_widget_favorite_tv, buildClickPendingIntent(context, ACTION_VIEW_CLICK, R.id.hero_widget_favorite_tv))

        // Chart navigation and mode views always broadcast, because they change widget state
        // rather than open a page.
        widgetView?.setOnClickPendingIntent(R.id.chartDownBtn, buildPendingBroadcast(context, ACTION_VIEW_CLICK, R.id.chartDownBtn))
        widgetView?.setOnClickPendingIntent(R.id.chartUpBtn, buildPendingBroadcast(context, ACTION_VIEW_CLICK, R.id.chartUpBtn))
        widgetView?.setOnClickPendingIntent(R.id.chartBoxView, buildPendingBroadcast(context, ACTION_VIEW_CLICK, R.id.chartBoxView))
        widgetView?.setOnClickPendingIntent(R.id.chartUpdateView, buildPendingBroadcast(context, ACTION_VIEW_CLICK, R.id.chartUpdateView))

        return views
    }


    /**
     * Registers a screen-on receiver only once per process, on the application context, so it
     * outlives this provider instance. Screen-on clears m_bWorking and runs a full update;
     * ACTION_SCREEN_ON is delivered only to receivers registered at runtime.
     */
    private fun registerScreenOn(context: Context) {
        try {
            if (mBroadcastReceiver == null) {
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_SCREEN_ON)

                mBroadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {

                        val action = intent?.action
                        if (action != null) {
                            when (action) {
                                Intent.ACTION_SCREEN_ON -> {
                                    DLog.d("HeroAppWidget", "[HeroAppWidget] ACTION_SCREEN_ON")
                                    context?.let {
                                        m_bWorking = false
                                        onUpdate(it)
                                    }
                                }
                            }
                        }
                    }
                }
                DLog.d("HeroAppWidget", "[HeroAppWidget] registerReceiver SCREEN_ON")
                context.applicationContext.registerReceiver(mBroadcastReceiver, filter)
            }
        } catch (e: NullPointerException) {
            DLog.w(this, e.stackTraceToString())
        } catch (e: Exception) {
            DLog.w(this, e.stackTraceToString())
        }
    }

    /**
     * From API 26 on, returns an activity PendingIntent whose extras carry a page link and map id
     * chosen by requestCode; below that it returns the broadcast from buildPendingBroadcast.
     * requestCode doubles as the PendingIntent request code, so each view keeps distinct extras
     * under FLAG_UPDATE_CURRENT.
     */
    fun buildClickPendingIntent(context: Context, action: String, requestCode: Int, stockCode: String = ""): PendingIntent {
        // Android 8.0 이상은 Activity를 직접 실행하는 PendingIntent 사용
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val intent = Intent(context, HeroAppWidget::class.java)

            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // setComponent replaces the component given to the Intent constructor, so the intent
            // targets the named activity, not this provider.
            intent.setComponent(ComponentName(context,Class.forName("")))
            val mainOption = ActivityOptions.makeBasic()
            mainOption.setLaunchDisplayId(Display.DEFAULT_DISPLAY)

            // The widget-setting link is the default; each branch below overwrites it or keeps it,
            // and unknown ids clear it.
            var link = "?cmd=pageLink&pageNm=widgetSetting"

            // 페이지 설정..
            when (requestCode) {
                R.id.logo_image -> {
                    link = ""
                }
                R.id.hero_widget_setting_btn -> {
                    intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_WIDGET_SETTING)
                }
                R.id.group_name_tv -> {
                    link = "?cmd=pageLink&pageNm=favorite&group=" + groupInfoType
                    intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_QUOTE)
                }
                R.id.hero_widget_list -> { //하단 종목 영역
                    link = "?cmd=pageLink&pageNm=quote&data=" + stockCode
                    intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_QUOTE)
                }
                R.id.hero_widget_favorite_tv -> {
                    intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_QUOTE)
                    link = "?cmd=pageLink&pageNm=widgetSetting"
                }
                R.id.hero_widget_login_tv -> {
                    intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_WIDGET_SETTING) // 위젯 설정으로..
                    link = "?cmd=pageLink&pageNm=favorite"
                }
                else -> {
                    link = ""
                }
            }

            intent.putExtra(KEY_EXTRA_LINK_DATA, link)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            DLog.d("HeroAppWidget", "[HeroAppWidget] queryParam : " + link)
            // The launch options built above ask for the default display.
            PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE, mainOption.toBundle())
        } else {
            // Below API 26 every click, even one meant to open a page, comes back to onReceive as
            // a broadcast.
            buildPendingBroadcast(context, action, requestCode)
        }
    }

    /**
     * The request code is sent both as the extra and as the PendingIntent request code, so
     * onReceive can tell which view was clicked.
     */
    fun buildPendingBroadcast(context: Context, action: String, requestCode: Int): PendingIntent {
        val clickIntent = Intent(context, HeroAppWidget::class.java)
        clickIntent.action = action
        clickIntent.putExtra(KEY_EXTRA_REQUEST_CODE, requestCode)

        return PendingIntent.getBroadcast(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Size changes are only logged; the widget keeps its fixed chart size.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        DLog.d("HeroAppWidget", "[HeroAppWidget] onAppWidgetOptionsChanged")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Each removal of widget instances cancels the scheduled refresh.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        context?.let {
            WidgetNotification.clearWidgetUpdate(it)
        }
        DLog.d("HeroAppWidget", "[HeroAppWidget] onDeleted")
    }

    /**
     * Runs when the last instance is removed: leaves chart mode, unregisters the screen-on
     * receiver, disconnects and drops the socket manager, and cancels scheduled refreshes.
     * Unregister errors are only logged.
     */
    override fun onDisabled(context: Context) {
        DLog.d("HeroAppWidget", "[HeroAppWidget] onDisabled")
        isChartMode = false
        mBroadcastReceiver?.let {
            try {
                context.applicationContext.unregisterReceiver(it)
            } catch (e: NullPointerException) {
                DLog.w(this, e.stackTraceToString())
            } catch (e: Exception) {
                DLog.w(this, e.stackTraceToString())
            }
        }
        mSocketManager?.let {
            it.onDisconnected()
        }
        mSocketManager = null
        WidgetNotification.clearWidgetUpdate(context)
    }

    /**
     * Runs when the first instance is placed: registers screen-on, creates the socket manager
     * once, and schedules the periodic refresh. The socket manager gets whatever NET_SERVER_IP
     * holds at this point.
     */
    override fun onEnabled(context: Context) {
        DLog.d("HeroAppWidget", "[HeroAppWidget] onEnabled @@ ")

        registerScreenOn(context)
        if (mSocketManager == null) {
            mSocketManager = SocketNetworkManager()
            mSocketManager?.setListener(mNetworkListener)
        }

        mSocketManager?.initNetowrkInfo("APPWIDGET", NET_SERVER_IP, NET_SERVER_PORT, NET_SERVER_TIMEOUT, NET_ENCODING)

        // 한번은 호출한다.
        WidgetNotification.scheduleWidgetUpdate(context)
    }

    /**
     * super.onReceive first dispatches the standard widget actions to onUpdate, onDeleted,
     * onEnabled and the rest; this method then handles its own actions. An ACTION_APPWIDGET_UPDATE
     * therefore reaches onUpdate once through super and again below, after chart mode is turned
     * off.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        val action = intent.getAction()
        DLog.d("HeroAppWidget", "[HeroAppWidget]  ============ action ============ : ${action}")

        if (!TextUtils.isEmpty(action)) {

            // A scheduled refresh also makes sure the screen-on receiver exists and clears a busy
            // flag that may have been left set.
            if (intent.getAction() != null && intent.getAction() == ACTION_AUTO_UPDATE) {
                DLog.d("HeroAppWidget", "[HeroAppWidget]  onReceive [[[[ACTION_AUTO_UPDATE]]]] ")
                registerScreenOn(context)
                m_bWorking = false
                // isAutoUpdate is set only when favorites exist.
                if (m_favoriteDataList.isEmpty() == false) isAutoUpdate = true
                onUpdate(context)

            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ignoreCase = true)) {
                // A system update always returns the widget to list mode.
                isChartMode = false
                onUpdate(context)
            } else if (action.equals(ACTION_VIEW_CLICK, true)) {// widget click
                // Button clicks carry a view id; row clicks from the list template are handled by
                // the stock code branch below.
                if (intent.hasExtra(KEY_EXTRA_REQUEST_CODE)) {
                    when (intent.getIntExtra(KEY_EXTRA_REQUEST_CODE, 0)) {
                        R.id.hero_widget_setting_btn -> { // 설정
                            val link = "?cmd=pageLink&pageNm=widgetSetting"
                            val intent = Intent(context, Class.forName(""))
                            intent.putExtra(KEY_EXTRA_LINK_DATA, link)
                            intent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_WIDGET_SETTING) // 위젯 세팅..

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                        R.id.hero_widget_login_tv -> {
                            DLog.d("HeroAppWidget", "[HeroAppWidget]  hero_widget_login_tv :  ")
                            val link = "?cmd=pageLink&pageNm=favorite"
                            val favoriteIntent = Intent(context, Class.forName(""))

                            favoriteIntent.putExtra(KEY_EXTRA_LINK_DATA, link)
                            favoriteIntent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_WIDGET_SETTING) // 위젯 설정으로..

                            favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            context.startActivity(favoriteIntent)
                        }
                        R.id.hero_widget_favorite_tv -> {
                            DLog.d("HeroAppWidget", "[HeroAppWidget]  hero_widget_favorite_tv :  ")
                            val link = "?cmd=pageLink&pageNm=widgetSetting"
                            val favoriteIntent = Intent(context, Class.forName(""))

                            favoriteIntent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_QUOTE)
                            favoriteIntent.putExtra(KEY_EXTRA_LINK_DATA, link)

                            favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            context.startActivity(favoriteIntent)
                        }
                        R.id.group_name_tv -> {
                            val link = "?cmd=pageLink&pageNm=favorite&group=" + groupInfoType
                            val favoriteIntent = Intent(context, Class.forName(""))

                            favoriteIntent.putExtra(KEY_EXTRA_MAP_ID, MAP_ID_QUOTE)
                            favoriteIntent.putExtra(KEY_EXTRA_LINK_DATA, link)

                            favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            context.startActivity(favoriteIntent)
                        }

                        R.id.logo_image -> {
                            val homeIntent = Intent(context, Class.forName(""))

                            homeIntent.putExtra(KEY_EXTRA_LINK_DATA, "")
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(homeIntent)
                        }

                        R.id.hero_widget_refrish_btn ->{
                            DLog.d("HeroAppWidget","[HeroAppWidget]  ============ hero_widget_refrish_btn ============")
                            onUpdate(context)
                        }
                        R.id.chartDownBtn ->{
                            if (m_bChartDrawing) return

                            // Moves to the next chart and wraps: with 3 entries, index 2 becomes 3
                            // and then 0. The index changes even when m_bWorking skips the update.
                            if ((++chartIndex) >= m_chartDataList.size) chartIndex = 0

                            if (!m_bWorking){
                                DLog.d("HeroAppWidget", " chartDownBtn")
                                onUpdate(context)
                            }
                        }

                        R.id.chartUpBtn ->{
                            if (m_bChartDrawing) return

                            // Moves to the previous chart and wraps: index 0 becomes -1 and then
                            // size - 1, e.g. 2 with 3 entries.
                            if ((--chartIndex)<0) chartIndex = m_chartDataList.size-1

                            if (!m_bWorking) {
                                DLog.d("HeroAppWidget", " chartUpBtn")
                                onUpdate(context)
                            }
                        }
                        R.id.chartBoxView, R.id.chartUpdateView ->{
                            if (m_bChartDrawing) return

                            // Tapping the chart or its update prompt returns to list mode.
                            isChartMode = false
                            if (!m_bWorking){
                                DLog.d("HeroAppWidget", " chartBoxView")
                                onUpdate(context)
                            }

                            // Rebuilds the views and pushes them to all widget ids right away,
                            // even when the update above was skipped as busy.
                            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
                            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(App.instance.getPackageName(), HeroAppWidget::class.java.name))
                            val views = buildRemoteViews(context, isLogin)

                            if (!isChartMode && isAppWidgetIDInit()) appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetIds, R.id.hero_widget_list)
                            appWidgetManager.updateAppWidget(widgetIds, views)
                        }
                    }
                }
                else if(intent.hasExtra(KEY_EXTRA_STOCK_CODE)){

                    // A row click is ignored entirely while a request is in progress.
                    if (m_bWorking) return

                    isChartMode = true
                    if (disableChartWidget) isChartMode = false

                    // The clicked row's index selects both the favorite and the chart entry.
                    chartIndex = intent.getIntExtra(KEY_EXTRA_ROW_INDEX, 0)

                    if (!m_bWorking) {
                        DLog.d("HeroAppWidget", " row click ")
                        onUpdate(context)
                    }

                    val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
                    val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(App.instance.getPackageName(), HeroAppWidget::class.java.name))
                    val views = buildRemoteViews(context, isLogin)
                    appWidgetManager.updateAppWidget(widgetIds, views)
                }
            }else if(action.equals(ACTION_ON_APP_LOGIN, true)){
                // onUpdate already reloads preferences, so the extra getPreferenceData call here
                // starts a second request.
                onUpdate(context)
                getPreferenceData()
            } // 로그아웃 처리를 직접한다.
            else if(action.equals(ACTION_ON_APP_LOGOUT, true)){
                // Clears the stored row data first, then reloads preferences so the rebuilt views
                // follow the new login state.
                DGlobalDataUtil.setPreferenceString(App.instance.getApplicationContext(),  KEY_SUB_FAVORITE_ROW_DATA, "")
                val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
                val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(App.instance.getPackageName(), HeroAppWidget::class.java.name))
                getPreferenceData()
                val badgeWidgetView = buildRemoteViews(context, isLogin)

                appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.hero_widget_list)
                appWidgetManager.updateAppWidget(widgetIds, badgeWidgetView)
                return
            }
        }
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        DLog.d("HeroAppWidget", "[HeroAppWidget] onRestored")
    }

    /**
     * Finds every instance of this provider and runs the full update for all of them; any
     * Throwable is logged.
     */
    fun onUpdate(context: Context) {
        try {
            DLog.d("HeroAppWidget", "[HeroAppWidget] onUpdate")

            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
            val widgetIds = appWidgetManager.getAppWidgetIds(ComponentName(App.instance.getPackageName(), HeroAppWidget::class.java.name))
            onUpdate(context, appWidgetManager, widgetIds)
        } catch (e: Throwable) {
            DLog.e(this, e.stackTraceToString())
        }
    }

    /**
     * Caches the manager and ids for the response handlers, reloads preferences (which may start a
     * request), then builds views for each id. The request is started before the loop builds
     * widgetView, so its response changes whichever widgetView is current when it arrives.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        DLog.d("HeroAppWidget", "[HeroAppWidget] override onUpdate")

        // These must be set before getPreferenceData, which may push to mAppWidgetIds directly.
        mAppWidgetManager = appWidgetManager
        mAppWidgetIds = appWidgetIds

        // 위젯 슬롯을 추가할때마다 호출되기 때문에 필요한 데이터는 여기서 저장.
        getPreferenceData()

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // A refresh is scheduled only when none is pending and there are favorites to refresh.
        val widgetDelay = WidgetNotification.checkScheduleWidget(context)

        DLog.d("HeroAppWidget", "[HeroAppWidget] checkScheduleWidget -> isWork : ${widgetDelay}")

        if(!widgetDelay && m_favoriteDataList.isNotEmpty())
            WidgetNotification.scheduleWidgetUpdate(context)
    }

    /**
     * One entry of KEY_FAVORITE_LIST. Memo entries are never requested, but they keep their
     * position so indexes match the list rows.
     */
    class FAVORITE_DATA {
        var stockCode: String? = null
        var trid: String? = null
        var tridType: String? = null

        // widget 한정
        var isMemo: Boolean = false
    }

    /**
     * One entry of KEY_CHART_LIST, in the field order given where the list is parsed; all values
     * stay strings and are converted only when the request is built.
     */
    class CHART_DATA {
        var stockCode: String? = null
        var gridfid: String? = null
        var trid: String? = null
        var tridType: String? = null
        var useToday: String? = null
        var useModifiedPrice: String? = null
        var trPeriodType: String? = null
        var periodValue: String? = null
        var rqCount: String? = null
        var maxDateCount: String? = null
        var divideBy: String? = null
        var dateFID: String? = null

        // widget 한정
        var isMemo: Boolean = false
    }
}
