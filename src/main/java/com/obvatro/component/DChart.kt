/*
 * Bridges a string-based core and a DMTSChartView hosted inside a DDiv. Core calls arrive at the
 * ...D methods as JSON or 0x7F-separated text, are parsed into packet objects or passed on as
 * config strings, and go to chartView. Chart events come back through the OnMTSChartListener
 * callbacks and leave through callCoreMethod. The companion keeps state shared by every chart:
 * theme drawables keyed by role, typefaces, the data directory and the display density. Two
 * overlay views, a drawing-tool menu and a block pager, read their images from that cache and size
 * themselves from the chart area.
 */
package com.obvatro.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.StateSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.google.gson.Gson
import com.obvatro.App
import com.obvatro.MainActivity
import com.obvatro.R
import com.obvatro.common.NinePatchBitmapFactory
import com.obvatro.common.Util.callCoreMethod
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.div.DDivLayout
import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.OnMTSChartListener
import com.obvatro.heromts.chart.data.packet.DChartExtraPacketData
import com.obvatro.heromts.chart.data.packet.DChartFinancePacketData
import com.obvatro.heromts.chart.data.packet.DChartMarketPacketData
import com.obvatro.heromts.chart.data.packet.DChartPacketData
import com.obvatro.heromts.chart.data.packet.DChartRealPacketData
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DFontType
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer

import kotlin.concurrent.timer
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * Instance state falls into four groups: the chart and its two overlay views, the fields
 * setChartDataD uses to drop repeated bulk packets, the size and pager fields that
 * updateChartViewRect reads, and the market-time flag constants. The native real-time handlers
 * post to the UI thread before touching chartView. The other ...D methods call chartView directly
 * on the caller's thread.
 */
@SuppressLint("ViewConstructor")
class DChart : DDiv(), OnMTSChartListener{

    /**
     * Everything in here is shared by every DChart instance. Loading images or fonts through one
     * chart changes what all charts see, and displayDensity holds whatever value the last instance
     * to compute it wrote.
     */
    companion object {
        /**
         * Records the path each cached drawable was loaded from, so loadImageCache can skip keys
         * whose path has not changed. A key only gains an entry here when its drawable actually
         * loaded.
         */
        var cachedImagePathMap = hashMapOf<String, String>()
        /**
         * Maps a role key, as in defaultImagePathMap, to its drawable. The chart, the drawing-tool
         * buttons and the block pager all read this one map, so a key missing here leaves that
         * background or image null.
         */
        var cachedImageMap = hashMapOf<String, Drawable>()
        /**
         * Scale factor that turns the unit constants of the nested views into pixels. It starts at
         * 1.0 and is replaced by getDisplayDensity in init, onLayout and updateDensity.
         */
        var displayDensity = 1.0f

        /**
         * Prepares both calculator singletons before any chart exists. Each one gets the shared
         * chartDataPath as its base directory and is asked for the two indicators in the list, and
         * then the default images are loaded into the shared cache. Reading chartDataPath also
         * initializes the companion's path fields, which need the main activity.
         */
        fun preloadChart(){
            val calculatorList = listOf(DMTSCalculator.domesticInstance, DMTSCalculator.overseasInstance)
            val functionNameList = listOf<String>("가격 이동평균", "거래량")
            for (calculator in calculatorList){
                calculator.baseDir = chartDataPath
                for (functionName in functionNameList){
                    calculator.getIndicator(functionName)
                }
            }

            loadImageCache(defaultImagePathMap)
        }

        /**
         * Paths are relative to the current theme directory from App.DCore.getThemePath(). A name
         * containing ".9.png" is decoded to a bitmap and wrapped by NinePatchBitmapFactory; if
         * decoding yields null, the code falls through to Drawable.createFromPath like any other
         * file. An exception in that branch is logged and a bundled close-button drawable is
         * returned instead. The plain path can return null when the file cannot be decoded.
         */
        fun getDrawable(_path: String): Drawable?{
            val path = App.DCore.getThemePath() + _path
            try{
                if (_path.contains(".9.png")) {
                    val bitmap = BitmapFactory.decodeFile(path)
                    if (bitmap != null){
                        return NinePatchBitmapFactory.createNinePatchDrawable(null, bitmap)
                    }
                }
            }catch (e: Exception){
                DLog.exception(this, e)
                return ContextCompat.getDrawable(App.globalState.instance.applicationContext, R.drawable.btn_popup_close)
            }
            return Drawable.createFromPath(path)
        }
        /**
         * Merges a key-to-path map into the shared cache. A key whose recorded path equals the new
         * one is skipped without touching the disk; otherwise the file is loaded and both maps are
         * updated together. If loading returns null, the old drawable and old path stay, so a
         * later call with the same new path tries again. Keys absent from the argument are never
         * removed.
         */
        fun loadImageCache(_imagePathMap: HashMap<String, String>){
            for ((key, imagePath) in _imagePathMap){
                if (cachedImagePathMap.containsKey(key) && cachedImagePathMap[key] == imagePath) {
                    // 값 변경 없음
                    continue
                }
                getDrawable(imagePath)?.let {
                    // 값 변경
                    cachedImageMap[key] = it
                    cachedImagePathMap[key] = imagePath
                }
            }
        }

        /**
         * Maps role keys to theme-relative image paths. The keys are the names the chart and the
         * nested views look up in cachedImageMap, and the ".9.png" entries take the nine-patch
         * branch in getDrawable. The map is loaded by preloadChart and by the first DChart whose
         * cache is empty.
         */
        var defaultImagePathMap = hashMapOf<String, String>(
            "zoomInButton" to "00_common/icon_chart_zoomin.png",
            "zoomOutButton" to "00_common/icon_chart_zoomout.png",
            "blockResizingIcon" to "00_common/icon_chart_move.png",
            "blockRemoveButton" to "00_common/icon_chart_close.png",
            "blockMovingHandle" to "00_common/icon_chart_handle.png",
            "scrollEndButton" to "00_common/icon_chart_return.png",
            "blockPagerLeftButtonNormal" to "00_common/icon_chart_flick_01_normal.png",
            "blockPagerLeftButtonPressed" to "00_common/icon_chart_flick_01_pressed.png",
            "blockPagerRightButtonNormal" to "00_common/icon_chart_flick_02_normal.png",
            "blockPagerRightButtonPressed" to "00_common/icon_chart_flick_02_pressed.png",
            "blockPagerNormalButton" to "00_common/icon_chart_pager_off.png",
            "blockPagerSelectedButton" to "00_common/icon_chart_pager_on.png",
            "blockPagerBackground" to "00_common/bg_chart_pager.png",
            "drawingToolConfigButtonNormal" to "00_common/btn_navy_alpha_normal.9.png",
            "drawingToolConfigButtonPressed" to "00_common/btn_navy_alpha_pressed.9.png",
            "drawingToolRemoveButtonNormal" to "00_common/btn_wine_alpha_normal.9.png",
            "drawingToolRemoveButtonPressed" to "00_common/btn_wine_alpha_pressed.9.png",
            "drawingToolCopyButtonNormal" to "00_common/btn_axis_modify_normal.9.png",
            "drawingToolCopyButtonPressed" to "00_common/btn_axis_modify_pressed.9.png",
            "tradingHistoryButton" to "00_common/icon_arrow_right_chart.png",
            "tradingHistoryBuyOn" to "00_common/icon_chart_memo_buy_02_on.png",
            "tradingHistoryBuyOff" to "00_common/icon_chart_memo_buy_02_off.png",
            "tradingHistorySellOn" to "00_common/icon_chart_memo_sell_01_on.png",
            "tradingHistorySellOff" to "00_common/icon_chart_memo_sell_01_off.png",
            "katchSignal1" to "00_common/icon_katch_b_01.png",
            "katchSignal2" to "00_common/icon_katch_b_02.png",
            "katchSignal3" to "00_common/icon_katch_b_03.png",
            "katchSignal4" to "00_common/icon_katch_b_04.png",
            "financeDrawTypeButton" to "00_common/icon_chart_switch_draw_type.png",
            "touchableTitleFold" to "00_common/title_fold_button.png",
            "touchableTitleUnfold" to "00_common/title_unfold_button.png",
            "touchableTitleShow" to "00_common/title_show_button.png",
            "touchableTitleHide" to "00_common/title_hide_button.png",
            "touchableTitleSetting" to "00_common/title_setting_button.png",
            "touchableTitleRemove" to "00_common/title_remove_button.png"
        )

        /**
         * Renders the drawable to a bitmap at its intrinsic size and reads one pixel; the point
         * must lie inside that bitmap or getPixel throws. The block pager uses the top-left pixel
         * of its background image as a flat fill colour.
         */
        fun getPixelColor(_drawable: Drawable, _point: Point) = _drawable.toBitmap().getPixel(_point.x, _point.y)
        /**
         * Builds a two-state background. With no normal image the result is null, and with no
         * pressed image the normal one is returned unchanged, without a state list.
         */
        fun makeStateListDrawable(_drawableNormal: Drawable?, _drawablePressed: Drawable?): Drawable? {
            if (_drawableNormal == null) return null
            if (_drawablePressed == null) return _drawableNormal

            val drawables = arrayListOf<Drawable>(_drawableNormal, _drawablePressed)
            return StateListDrawable().apply {
                // StateListDrawable uses the first entry whose state set matches, so the pressed
                // entry must be added before the wildcard. In the other order the wildcard would
                // match every state and the pressed image would never show.
                addState(intArrayOf(android.R.attr.state_pressed), drawables[1])
                addState(StateSet.WILD_CARD, drawables[0])
            }
        }

        /**
         * Evaluated once, when the companion is first initialized, so a later change of the
         * easy-mode state does not move chartDataPath for the rest of the process.
         */
        val mapData = if (DGlobalManager.getEasyModeStateD()) "mapData_easy" else "mapData"
        /**
         * Base directory handed to every calculator, in preloadChart, init and setCalculatorTypeD.
         * It is built from the main activity's files directory, so App.globalState.mainActivity
         * must exist before the companion is first touched.
         */
        var chartDataPath = App.globalState.mainActivity.filesDir.path + "/" + mapData + "/chartdata"
        /**
         * Shared role-to-typeface map that loadFont fills with the keys "normal", "medium" and
         * "bold". Each chart receives this same map object through setGlobalFont.
         */
        var typefaceMap = hashMapOf<String, Typeface>()
        /**
         * The system density is returned unchanged in three cases: when the first DDeviceManager
         * check is true together with the second one; when the first check is true and the
         * activity is not in multi-window mode (API 24+); and for tablets. Every other case falls
         * through and derives a density from the frame size below.
         */
        fun getDisplayDensity(_displayMetrics: DisplayMetrics): Float{
            if (DDeviceManager.isGalaxyFold()){
                if (DDeviceManager.isSamsungDexMode()){
                    return _displayMetrics.density
                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !App.globalState.mainActivity.isInMultiWindowMode){
                    return _displayMetrics.density
                }
            }else if (DDeviceManager.isTabletD()){
                return _displayMetrics.density
            }

            // Lower bound of the derived result: 1.5 when the first device check is true, 1.75 for
            // every other device that reaches this point.
            val maxDensity = if (DDeviceManager.isGalaxyFold()){1.5f}else{1.75f}
            var width = GlobalHeader.frameWidthPx
            var height = GlobalHeader.frameHeightPx
            val dpi : Float
            // The sizes are normalised so that width is always the shorter frame side. In
            // landscape the two sides are swapped and ydpi is used in place of xdpi.
            if (width > height){
                width = GlobalHeader.frameHeightPx
                height = GlobalHeader.frameWidthPx
                dpi = _displayMetrics.ydpi
            }else{
                dpi = _displayMetrics.xdpi
            }

            // widthDensity is the short side in inches, and the result scales it again by the
            // short side over 1080 px. Example: a 1080 px side at 400 dpi gives 2.7 × 1.0 = 2.7,
            // above the 1.75 floor, so 2.7 is returned. A 720 px side at 320 dpi gives 2.25 ×
            // 0.667 = 1.5, so the floor of 1.75 is returned.
            val widthDensity = width.toFloat() / dpi
            val density = widthDensity * (width.toFloat() / 1080.0f)

            return max(maxDensity, density)
        }

        /**
         * Returns the view's measured box relative to the app frame instead of the raw screen.
         * Normally the GlobalHeader status-bar height is subtracted from the top. In multi-window
         * mode (API 24+) the main frame's own screen position is subtracted instead, and the
         * status-bar offset is dropped. Example: a 200×50 view at screen (100, 300) with a 60 px
         * status bar gives Rect(100, 240, 300, 290).
         */
        fun getRect(_view: View): Rect{
            val location = IntArray(2)
            _view.getLocationOnScreen(location)

            val appState = App.globalState
            var statusBarHeight = GlobalHeader.statusbarHeightPx
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && appState.mainActivity.isInMultiWindowMode) {
                val frameLocation = IntArray(2)
                appState.mainActivity.mainFrame.getLocationOnScreen(frameLocation)

                location[0] -= frameLocation[0]
                location[1] -= frameLocation[1]
                statusBarHeight = 0
            }
            val l = location[0]
            val t = location[1] - statusBarHeight
            val r = l + _view.measuredWidth
            val b = t + _view.measuredHeight
            val rect = Rect(l, t, r, b)

            return rect
        }

        /**
         * Groups indicators into a JSON array of arrays; each group starts with its group name,
         * followed by "indexName=extIndex" entries. Only consecutive entries with the same
         * groupName share a group, so input ordered A, B, A gives three groups. Example: A/x/1,
         * A/y/2, B/z/3 gives [["A","x=1","y=2"],["B","z=3"]]. An empty list still appends the
         * empty working array and returns "[[]]".
         */
        fun getJSONString(_indicatorArray: ArrayList<DMTSCalculator.Indicator>): String {
            var jsonArray = JSONArray()
            var tmpJsonArray = JSONArray()
            var groupName = ""
            var isFirst = true
            for (indicator in _indicatorArray) {
                if (groupName != indicator.groupName) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        jsonArray.put(tmpJsonArray)
                    }
                    groupName = indicator.groupName
                    tmpJsonArray = JSONArray()
                    tmpJsonArray.put(groupName)
                }
                tmpJsonArray.put(indicator.indexName + "=" + indicator.extIndex)
            }
            // The last group is never closed inside the loop, so it is appended here once the loop
            // ends.
            jsonArray.put(tmpJsonArray)
            return jsonArray.toString()
        }

        /**
         * Unlike getJSONString, functions are not grouped. The result is a flat JSON array of
         * their indexName values, such as ["f1","f2"], and an empty list gives "[]".
         */
        fun getJSONStringFunctionArray(_functionArray: ArrayList<DMTSCalculator.Function>): String{
            var jsonArray = JSONArray(_functionArray.map{it.indexName})
            return jsonArray.toString()
        }

        /**
         * Key lookup ignores case, so "Code" and "code" both match, and the first matching key in
         * the object's iteration order wins. getString turns a non-string value such as a number
         * into its text, so callers always get a String. The default is returned only when no key
         * matches.
         */
        private fun getStringFromJsonObject(_json: JSONObject, _key: String, _default: String): String{
            val iterator = _json.keys()
            while (iterator.hasNext()){
                val keyStr = iterator.next()
                if (keyStr.equals(_key, true)) return _json.getString(keyStr)
            }
            return _default
        }

        /**
         * Accepts a list either as one separated string or as a JSON array. A string is split on
         * the separator: "1;2;3" with ";" gives three items, and "" gives one empty item. A
         * JSONArray is copied element by element with optString, so null elements become "". A
         * matching key holding any other type is passed over and the search continues; with no
         * usable match the result is an empty list.
         */
        private fun getArrayFromJsonObject(_json: JSONObject, _key: String, _separator: String): ArrayList<String>{
            var iterator = _json.keys()
            while (iterator.hasNext()){
                val keyStr = iterator.next()
                if (keyStr.equals(_key, ignoreCase = true)){
                    var value = _json.get(keyStr)
                    if (value is String){
                        // The string is fetched again through getStringFromJsonObject with the
                        // same key, which finds the same first case-insensitive match as this
                        // loop.
                        return ArrayList(getStringFromJsonObject(_json, _key, "").split(_separator))
                    }else if (value is Array<*>){
                        return ArrayList(value.map{it.toString()})
                    }else if (value is JSONArray){
                        var res = arrayListOf<String>()
                        for (i in 0 until value.length()){
                            res.add(value.optString(i))
                        }
                        return res;
                    }
                }
            }
            return arrayListOf<String>()
        }

        /**
         * Only "1" or any casing of "true" count as true; "0", "", "yes" and every other text are
         * false.
         */
        private fun getBooleanFromString(_str: String): Boolean {
            return _str == "1" || _str.equals("true", ignoreCase = true)
        }
    }
    /**
     * Parses one bulk price packet. Optional symbol and period changes are applied to chartView
     * first. Each series string is then split into a list, and the packet is dropped if it repeats
     * the range already shown for the same code. Otherwise the code data and then the packet go to
     * chartView. All fields are read case-insensitively and arrive as ';'-separated strings.
     */
    fun setChartDataD(_jsonString: String){
        val json = JSONObject(_jsonString)
        // 종목 코드 정보
        val code = getStringFromJsonObject(json, "code", "")
        val title = getStringFromJsonObject(json, "title", "")
        val numStepType = getStringFromJsonObject(json, "numStepType", "")
        val dotCount = getStringFromJsonObject(json, "dotCount", "")
        val prefix = getStringFromJsonObject(json, "prefix", "")
        val suffix = getStringFromJsonObject(json, "suffix", "")
        val marketOpenTime = getStringFromJsonObject(json, "marketOpenTime", "")
        val marketCloseTime = getStringFromJsonObject(json, "marketCloseTime", "")
        val marketBreakTimeStart = getStringFromJsonObject(json, "marketBreakTimeStart", "")
        val marketBreakTimeEnd = getStringFromJsonObject(json, "marketBreakTimeEnd", "")
        val atsRegularMarketOnly = getStringFromJsonObject(json, "atsRegularMarketOnly", "")        // 종목 코드 정보
        // codeMap always carries all eleven keys under the lower-cased spellings shown, with ""
        // for any field missing from the JSON.
        val codeMap = hashMapOf<String, String>(
            "code" to code,
            "title" to title,
            "numsteptype" to numStepType,
            "dotcount" to dotCount,
            "prefix" to prefix,
            "suffix" to suffix,
            "marketopentime" to marketOpenTime,
            "marketclosetime" to marketCloseTime,
            "marketbreaktimestart" to marketBreakTimeStart,
            "marketbreaktimeend" to marketBreakTimeEnd,
            "atsregularmarketonly" to atsRegularMarketOnly
        )
        // 종목 변경 여부 문자열
        val changeSymbol = getStringFromJsonObject(json, "changeSymbol", "0")
        // A true changeSymbol switches chartView to the new code before any period or data is
        // applied. The default "0" leaves the symbol alone.
        if (getBooleanFromString(changeSymbol)) {
            chartView.changeSymbol(code)
        }
        // 차트 기간 타입
        val period = getStringFromJsonObject(json, "period", "")
        // An empty period keeps the chart's current period type. A non-numeric value makes toInt
        // throw, and the exception leaves this method before any data is set.
        if (period != "") {
            chartView.periodType = DMTSChartView.PeriodType.init(period.toInt())
        }
        // 차트 기간 타입 값
        val periodVal = getStringFromJsonObject(json, "periodVal", "1")
        // periodVal is applied only together with a period. It defaults to "1" when absent, and
        // text that does not parse as an integer also becomes 1.
        if (period != "" && periodVal != "") {
            chartView.periodVal = periodVal.toIntOrNull() ?: 1
        }
        // 데이터 개수 문자열
        val dataCount = getStringFromJsonObject(json, "dataCount", "")
        // 첫번째 차트 데이터인지 여부 문자열
        val firstData = getStringFromJsonObject(json, "firstData", "1")
        // 마지막 차트 데이터인지 여부 문자열
        val lastData = getStringFromJsonObject(json, "lastData", "1")
        // 차트 데이터 순서 문자열
        val isReversed = getStringFromJsonObject(json, "isReversed", "1")
        // 틱 차트 개수 문자열
        val tickCount = getStringFromJsonObject(json, "tickCount", "0")

        // allowsEmptyData only changes how an empty field is read. With it, an empty series
        // becomes an empty list; without it, split turns "" into a one-element list holding "".
        val allowsEmptyData = getBooleanFromString(getStringFromJsonObject(json, "allowsEmptyData", ""))
        val dateFilteredString = getStringFromJsonObject(json, "date", "")
        val timeFilteredString = getStringFromJsonObject(json, "time", "")
        val openFilteredString = getStringFromJsonObject(json, "open", "")
        val highFilteredString = getStringFromJsonObject(json, "high", "")
        val lowFilteredString = getStringFromJsonObject(json, "low", "")
        val closeFilteredString = getStringFromJsonObject(json, "close", "")
        val tradingVolumeFilteredString = getStringFromJsonObject(json, "volume", "")
        val tradingValueFilteredString = getStringFromJsonObject(json, "value", "")
        val correctedPriceNameFilteredString = getStringFromJsonObject(json, "correctedPriceName", "")
        val correctedPriceRatioFilteredString = getStringFromJsonObject(json, "correctedPriceRatio", "")
        val textFilteredString = getStringFromJsonObject(json, "text", "")

        val chartPacketData = DChartPacketData()
        chartPacketData.code = code
        chartPacketData.changeSymbol = getBooleanFromString(changeSymbol)
        chartPacketData.firstData = getBooleanFromString(firstData)
        chartPacketData.lastData = getBooleanFromString(lastData)
        chartPacketData.isReversed = getBooleanFromString(isReversed)
        // Counts that are missing or not integers become 0.
        chartPacketData.dataCount = dataCount.toIntOrNull() ?: 0
        chartPacketData.tickCount = tickCount.toIntOrNull() ?: 0
        if (allowsEmptyData && dateFilteredString.isEmpty()) {
            chartPacketData.dateArray = arrayListOf()
        } else {
            // All whitespace is removed before splitting, so " 10 ; 20;30 " becomes ["10", "20",
            // "30"]. The date, time, price, volume and value series are all treated this way.
            chartPacketData.dateArray = ArrayList(dateFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && timeFilteredString.isEmpty()) {
            chartPacketData.timeArray = arrayListOf()
        } else {
            chartPacketData.timeArray = ArrayList(timeFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && openFilteredString.isEmpty()) {
            chartPacketData.openArray = arrayListOf()
        } else {
            chartPacketData.openArray = ArrayList(openFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && highFilteredString.isEmpty()) {
            chartPacketData.highArray = arrayListOf()
        } else {
            chartPacketData.highArray = ArrayList(highFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && lowFilteredString.isEmpty()) {
            chartPacketData.lowArray = arrayListOf()
        } else {
            chartPacketData.lowArray = ArrayList(lowFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && closeFilteredString.isEmpty()) {
            chartPacketData.closeArray = arrayListOf()
        } else {
            chartPacketData.closeArray = ArrayList(closeFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && tradingVolumeFilteredString.isEmpty()) {
            chartPacketData.tradingVolumeArray = arrayListOf()
        } else {
            chartPacketData.tradingVolumeArray = ArrayList(tradingVolumeFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && tradingValueFilteredString.isEmpty()) {
            chartPacketData.tradingValueArray = arrayListOf()
        } else {
            chartPacketData.tradingValueArray = ArrayList(tradingValueFilteredString.replace(Regex("\\s+"), "").split(";"))
        }
        if (allowsEmptyData && correctedPriceNameFilteredString.isEmpty()) {
            chartPacketData.correctedPriceNameArray = arrayListOf()
        } else {
            // Unlike the series above, these three are split as given, so spaces inside
            // corrected-price names and free text are kept.
            chartPacketData.correctedPriceNameArray = ArrayList(correctedPriceNameFilteredString.split(";"))
        }
        if (allowsEmptyData && correctedPriceRatioFilteredString.isEmpty()) {
            chartPacketData.correctedPriceRatioArray = arrayListOf()
        } else {
            chartPacketData.correctedPriceRatioArray = ArrayList(correctedPriceRatioFilteredString.split(";"))
        }
        if (allowsEmptyData && textFilteredString.isEmpty()) {
            chartPacketData.textArray = arrayListOf()
        } else {
            chartPacketData.textArray = ArrayList(textFilteredString.split(";"))
        }

        val currentFirstDate: String
        val currentFirstTime: String
        val currentLastDate: String
        val currentLastTime: String
        // With isReversed true, the first list element is taken as the first point of the range
        // and the last element as the last point; with false the two roles swap. Empty lists give
        // "" for both boundaries.
        if (chartPacketData.isReversed) {
            currentFirstDate = chartPacketData.dateArray.firstOrNull() ?: ""
            currentFirstTime = chartPacketData.timeArray.firstOrNull() ?: ""
            currentLastDate = chartPacketData.dateArray.lastOrNull() ?: ""
            currentLastTime = chartPacketData.timeArray.lastOrNull() ?: ""
        }
        else {
            currentFirstDate = chartPacketData.dateArray.lastOrNull() ?: ""
            currentFirstTime = chartPacketData.timeArray.lastOrNull() ?: ""
            currentLastDate = chartPacketData.dateArray.firstOrNull() ?: ""
            currentLastTime = chartPacketData.timeArray.firstOrNull() ?: ""
        }

        // 같은 종목의 데이터 범위가 바뀌지 않았으면 다시 그리지 않음
        if (!chartPacketData.firstData && lastDataCode == code &&
                currentFirstDate == firstDate && currentFirstTime == firstTime &&
                currentLastDate == lastDate && currentLastTime == lastTime) {
            // Example: a packet with firstData "0" for the same code, whose first and last date
            // and time equal the stored ones, stops here, so chartView keeps its data and nothing
            // is redrawn. A packet with firstData "1" (the default) or with a different code
            // always gets past this check.
            return
        }

        // The boundaries and code are stored only for packets that get through. clearDataD resets
        // them, so the packet after it is never treated as a repeat.
        firstDate = currentFirstDate
        firstTime = currentFirstTime
        lastDate = currentLastDate
        lastTime = currentLastTime
        lastDataCode = code

        // Both calls happen only for accepted packets, and the code metadata is always passed
        // before the packet itself.
        chartView.setCodeData(codeMap)
        chartView.setPacketData(chartPacketData)

    }

    /**
     * chartView.addGraph returns a pair, which reaches the caller as a two-element JSON array:
     * first element, then second.
     */
    fun addGraphD(_jsonString: String): String{
        val graphUI = chartView.addGraph(_jsonString)
        return JSONArray().apply {
            put(graphUI.first)
            put(graphUI.second)
        }.toString()
    }

    /**
     * Clears the stored code and range first so the next setChartDataD cannot be rejected as a
     * repeat, then empties the chart and redraws it.
     */
    fun clearDataD(){
        lastDataCode = ""
        firstDate = ""
        firstTime = ""
        lastDate = ""
        lastTime = ""
        chartView.clearData()
        chartView.redraw()
    }

    fun redrawD(){
        chartView.redraw()
    }

    fun removeGraphAtD(_blockIndex: Int, _graphIndex: Int){
        chartView.removeGraphAt(_blockIndex, _graphIndex)
    }

    fun clearGraphDataAtD(_blockIndex: Int, _graphIndex: Int){
        chartView.clearGraphDataAt(_blockIndex, _graphIndex)
    }

    fun setBlockConfigD(_jsonString: String){
        chartView.setBlockConfig(_jsonString)
    }

    fun getBlockConfigD(): String{
        return chartView.getBlockConfig()
    }

    /**
     * Rebuilds the shared typefaceMap from DFontManager and hands it to this chart. It then
     * recomputes density, which also lays out both nested views again and calls
     * chartView.applyDensity. Other DChart instances share the map object but are not told to
     * apply it again.
     */
    fun updateFont(){
        loadFont()
        chartView.setGlobalFont(typefaceMap)
        updateDensity()
    }

    fun getGraphUID(_graphName: String, _graphType: String): String{
        return chartView.getGraphUI(_graphName, _graphType)
    }

    /**
     * The ...ListD getters read from whichever calculator setCalculatorTypeD last selected,
     * domestic by default. Grouped lists are serialized with getJSONString and function lists with
     * getJSONStringFunctionArray.
     */
    fun getBullBearListD(): String{
        return getJSONString(calculator.getBullBearArray())
    }

    fun getSearchListD(): String{
        return getJSONString(calculator.getSearchArray())
    }

    fun getIndicatorListD(): String{
        return getJSONString(calculator.getIndicatorArray())
    }

    fun getFunctionListD(): String{
        return getJSONStringFunctionArray(calculator.getFunctionArray())
    }

    fun getUserBullBearListD(): String{
        return getJSONString(calculator.getUserBullBearArray())
    }

    fun getUserSearchListD(): String{
        return getJSONString(calculator.getUserSearchArray())
    }

    fun getUserIndicatorListD(): String{
        return getJSONString(calculator.getUserIndicatorArray())
    }

    fun getUserFunctionListD(): String{
        return getJSONStringFunctionArray(calculator.getUserFunctionArray())
    }

    fun getCustomTooltipConfigD(): String{
        return chartView.getCustomTooltipConfig()
    }
    fun getChartConfigD(): String{
        return chartView.getChartConfig()
    }

    fun getChartSubConfigD(): String{
        return chartView.getChartSubConfig()
    }

    fun getGridLineConfigD(): String{
        return chartView.getGridLineConfig()
    }
    fun getDrawDataCountConfigD(): Int{
        return chartView.drawDataCount
    }
    fun setCustomTooltipConfigD(_jsonString: String){
        chartView.setCustomTooltipConfig(_jsonString)
    }

    fun setChartConfigD(_jsonString: String){
        chartView.setChartConfig(_jsonString)
    }
    fun setChartSubConfigD(_jsonString: String){
        chartView.setChartSubConfig(_jsonString)
    }

    fun setGridLineConfigD(_jsonString: String){
        chartView.setGridLineConfig(_jsonString)
    }

    fun setDrawDataCountConfigD(_drawDataCount: Int){
        chartView.setDrawDataCountConfig(_drawDataCount)
    }

    fun getDefaultGraphConfigD(_graphName: String, _graphType: String): String{
        return chartView.getDefaultGraphConfig(_graphName, _graphType)
    }

    fun setDefaultGraphConfigListD(_jsonString: String){
        chartView.setDefaultGraphConfigList(_jsonString)
    }

    fun setChartTypeD(_graphName: String): String{
        val typeArr = chartView.setChartType(_graphName)
        return JSONArray().apply {
            put(typeArr.first)
            put(typeArr.second)
        }.toString()
    }

    fun getDrawingToolConfigD(): String{
        return chartView.getDrawingToolConfig()
    }
    /**
     * After the config is applied, the floating drawing-tool menu is hidden along with its
     * full-screen touch catcher.
     */
    fun setDrawingToolConfigD(_jsonString: String){
        chartView.setDrawingToolConfig(_jsonString)
        drawingToolView.hide() // Delete menu
    }
    fun setSelectedDrawingToolConfigD(_jsonString: String){
        chartView.setSelectedDrawingToolConfig(_jsonString)
    }
    /**
     * Hiding first means the menu and its full-screen background are already gone when chartView
     * switches tools.
     */
    fun setDrawingToolD(_jsonString: String){
        drawingToolView.hide()
        chartView.setDrawingTool(_jsonString)
    }

    /**
     * Takes a JSON object mapping role keys (the same keys as defaultImagePathMap) to
     * theme-relative paths. Only keys whose path changed are reloaded. The whole shared cache then
     * goes to chartView, and the pager refreshes its images at once. The drawing-tool buttons are
     * not refreshed here; they take the new images when updateImages runs through show() or
     * updateLayout().
     */
    fun setGlobalImagePathD(_jsonString: String){
        val globalImagePathMap = Gson().fromJson(_jsonString, HashMap::class.java) as HashMap<String, String>
        loadImageCache(globalImagePathMap)
        chartView.setGlobalImage(cachedImageMap)
        blockPagerView.updateImages()
    }

    /**
     * The drawing-tool labels are taken from "drawingToolButtonTexts", in any key casing, only
     * when at least three entries are found. The buttons show them the next time updateLayout
     * runs, not right away. Any parse error is logged and ignored, and the full string is passed
     * to chartView in every case.
     */
    fun setGlobalTextD(_jsonString: String){
        try{
            val jsonObject = JSONObject(_jsonString)

            val buttonTexts = getArrayFromJsonObject(jsonObject, "drawingToolButtonTexts", "")
            if (buttonTexts.size >= 3){
                // Index 0 labels the config button, 1 the remove button and 2 the copy button;
                // updateLayout reads them in that order.
                drawingToolView.buttonTexts = buttonTexts.toTypedArray()
            }
        }catch (e: Exception){
            DLog.exception(this, e)
            // 에러 무시
        }

        chartView.setGlobalText(_jsonString)
    }

    /**
     * Copies the JSON array into a string array. optString gives the text of non-string elements
     * and "" for null ones instead of failing. setFinanceGraphListD below uses the same pattern.
     */
    fun setMarketGraphListD(_jsonString: String){
        val jsonArray = JSONArray(_jsonString)
        val marketGraphList = arrayListOf<String>()
        for (i in 0 until jsonArray.length()){
            marketGraphList.add( jsonArray.optString(i))
        }
        chartView.setMarketGraphList(marketGraphList.toTypedArray())
    }
    fun setFinanceGraphListD(_jsonString: String){
        val jsonArray = JSONArray(_jsonString)
        val financeGraphList = arrayListOf<String>()
        for (i in 0 until jsonArray.length()){
            financeGraphList.add( jsonArray.optString(i))
        }
        chartView.setFinanceGraphList(financeGraphList.toTypedArray())
    }

    /**
     * Unlike the market and finance setters, these series go through getArrayFromJsonObject, so
     * they may arrive as JSON arrays or as separated strings. Value series are split on ';' and
     * text series on '|'. A missing key gives an empty list rather than one empty element.
     */
    fun setExtraDataD(_jsonString: String){
        val json = JSONObject(_jsonString)
        // 종목 코드 정보
        val code = getStringFromJsonObject(json, "code", "")
        // 상품 코드 문자열
        val dataType = getStringFromJsonObject(json, "dataType", "")
        // 차트 데이터 순서 문자열
        val isReversed = getStringFromJsonObject(json, "isReversed", "1")

        val date = getArrayFromJsonObject(json, "date", ";")
        val time = getArrayFromJsonObject(json, "time", ";")
        val value1 = getArrayFromJsonObject(json, "value1", ";")
        val value2 = getArrayFromJsonObject(json, "value2", ";")
        val value3 = getArrayFromJsonObject(json, "value3", ";")
        val value4 = getArrayFromJsonObject(json, "value4", ";")
        val value5 = getArrayFromJsonObject(json, "value5", ";")
        val value6 = getArrayFromJsonObject(json, "value6", ";")
        val value7 = getArrayFromJsonObject(json, "value7", ";")
        val value8 = getArrayFromJsonObject(json, "value8", ";")
        val value9 = getArrayFromJsonObject(json, "value9", ";")
        val value10 = getArrayFromJsonObject(json, "value10", ";")
        val text1 = getArrayFromJsonObject(json, "text1", "|")
        val text2 = getArrayFromJsonObject(json, "text2", "|")
        val text3 = getArrayFromJsonObject(json, "text3", "|")
        val text4 = getArrayFromJsonObject(json, "text4", "|")
        val text5 = getArrayFromJsonObject(json, "text5", "|")

        val chartPacketData = DChartExtraPacketData()
        chartPacketData.code = code
        chartPacketData.dataType = dataType
        chartPacketData.isReversed = getBooleanFromString(isReversed)
        chartPacketData.dateArray = date
        chartPacketData.timeArray = time
        chartPacketData.valueArray1 = value1
        chartPacketData.valueArray2 = value2
        chartPacketData.valueArray3 = value3
        chartPacketData.valueArray4 = value4
        chartPacketData.valueArray5 = value5
        chartPacketData.valueArray6 = value6
        chartPacketData.valueArray7 = value7
        chartPacketData.valueArray8 = value8
        chartPacketData.valueArray9 = value9
        chartPacketData.valueArray10 = value10
        chartPacketData.textArray1 = text1
        chartPacketData.textArray2 = text2
        chartPacketData.textArray3 = text3
        chartPacketData.textArray4 = text4
        chartPacketData.textArray5 = text5
        chartView.setExtraPacketData(chartPacketData)
    }
    /**
     * Every series is split on ';' exactly as given, without removing whitespace. A missing key
     * reads as "" and becomes a one-element list holding "", so none of the five lists is ever
     * empty.
     */
    fun setMarketDataD(_jsonString: String){
        val json = JSONObject(_jsonString)
        // 항목 코드 정보
        val code = getStringFromJsonObject(json, "code", "")
        // 항목 데이터 키
        val dataKey = getStringFromJsonObject(json, "dataKey", "")
        // 차트 데이터 순서 문자열
        val isReversed = getStringFromJsonObject(json, "isReversed", "1")

        val date = getStringFromJsonObject(json, "date", "")
        val time = getStringFromJsonObject(json, "time", "")
        val value = getStringFromJsonObject(json, "value", "")
        val title = getStringFromJsonObject(json, "title", "")
        val desc = getStringFromJsonObject(json, "desc", "")

        val chartPacketData = DChartMarketPacketData()
        chartPacketData.code = code
        chartPacketData.dataKey = dataKey
        chartPacketData.isReversed = getBooleanFromString(isReversed)
        chartPacketData.dateArray = ArrayList(date.split(";"))
        chartPacketData.timeArray = ArrayList(time.split(";"))
        chartPacketData.valueArray = ArrayList(value.split(";"))
        chartPacketData.titleArray = ArrayList(title.split(";"))
        chartPacketData.descriptionArray = ArrayList(desc.split(";"))
        chartView.setMarketPacketData(chartPacketData)

    }
    /**
     * Same shape as setMarketDataD, with financeIndex naming the series and quarter and audit
     * series in place of time, title and description. Every list holds at least one element.
     */
    fun setFinanceDataD(_jsonString: String){
        val json = JSONObject(_jsonString)
        // 항목 코드 정보
        val code = getStringFromJsonObject(json, "code", "")
        // 재무 항목 종류 문자열
        val financeIndex = getStringFromJsonObject(json, "financeIndex", "")
        // 차트 데이터 순서 문자열
        val isReversed = getStringFromJsonObject(json, "isReversed", "1")

        val date = getStringFromJsonObject(json, "date", "")
        val value = getStringFromJsonObject(json, "value", "")
        val quarter = getStringFromJsonObject(json, "quarter", "")
        val auditCode = getStringFromJsonObject(json, "auditCode", "")
        val auditText = getStringFromJsonObject(json, "auditText", "")

        val chartPacketData = DChartFinancePacketData()
        chartPacketData.code = code
        chartPacketData.financeIndex = financeIndex
        chartPacketData.isReversed = getBooleanFromString(isReversed)
        chartPacketData.dateArray = ArrayList(date.split(";"))
        chartPacketData.valueArray = ArrayList(value.split(";"))
        chartPacketData.quarterArray = ArrayList(quarter.split(";"))
        chartPacketData.auditCodeArray = ArrayList(auditCode.split(";"))
        chartPacketData.auditTextArray = ArrayList(auditText.split(";"))
        chartView.setFinancePacketData(chartPacketData)
    }

    /**
     * Gson parses the JSON object into a HashMap, which is passed to chartView as it is.
     */
    fun setCodePriceDataD(_jsonString: String){
        val codePriceMap = Gson().fromJson(_jsonString, HashMap::class.java) as HashMap<String, String?>
        chartView.setCodePriceData(codePriceMap)
    }

    fun getImageD(): Bitmap? {
        return chartView.getImage()
    }

    /**
     * Only the exact text "overseas" selects the overseas calculator; any other value, including
     * "", selects domestic. The chart is told the type first. The chosen singleton then gets the
     * base directory before reloadUserFiles is called.
     */
    fun setCalculatorTypeD(_type: String){
        calculator = if (_type == "overseas") {
            DMTSCalculator.overseasInstance
        } else {
            DMTSCalculator.domesticInstance
        }
        chartView.setCalculatorType(_type)
        calculator.baseDir = chartDataPath
        calculator.reloadUserFiles()
    }

    /**
     * optString returns "" for any missing key, so a partial update leaves the missing fields
     * empty. Values reach chartView unchanged, without the sign removal the native path applies,
     * and isFirstAdding is passed as its raw text. This runs on the caller's thread; the debug
     * generator calls it on the UI thread.
     */
    fun setRealDataD(_jsonString: String){
        val json = JSONObject(_jsonString)
        val code = json.optString(
                "code")                    // 종목 코드
        val date = json.optString(
                "date")                    // 데이터 날짜
        val time = json.optString(
                "time")                    // 데이터 시간
        val close = json.optString(
                "close")                  // 데이터 현재가
        val open = json.optString(
                "open")                     // 데이터 시가
        val low = json.optString(
                "low")                       // 데이터 저가
        val high = json.optString(
                "high")                    // 데이터 고가
        val tradingVolume = json.optString(
                "tradingVolume")    // 거래량
        val dayVolume = json.optString(
                "dayVolume")            // 일 거래량
        val amount = json.optString(
                "amount")                   // 거래대금
        val isFirstAdding = json.optString(
                "isFirstAdding")    //최초 데이터 진입 여부(true, false)

        val chartPacketData = DChartRealPacketData()
        chartPacketData.code = code
        chartPacketData.date = date
        chartPacketData.time = time
        chartPacketData.close = close
        chartPacketData.open = open
        chartPacketData.low = low
        chartPacketData.high = high
        chartPacketData.tradingVolume = tradingVolume
        chartPacketData.dayVolume = dayVolume
        chartPacketData.amount = amount
        chartPacketData.isFirstAdding = isFirstAdding
        chartView.setRealPacketData(chartPacketData)
    }

    // 0x7F로 구분된 실시간 문자열을 받아 종류별로 차트에 넣음
    fun setNativeRealDataD(_dataString: String){
        // split always returns at least one element, so an empty input gives a single empty type
        // that matches no prefix and is ignored.
        val dataList = _dataString.split('\u007f')
        if (dataList.isNotEmpty()) {
            val realType = dataList[0]
            // realDataList drops the type, so in every handler index 0 is the field after it and
            // index 1 is the code. Some handlers read index 0 as a packet type.
            val realDataList = dataList.subList(1, dataList.size)
            // None of the listed prefixes begins another, so the order of these tests does not
            // change which handler runs. A type that matches none of them is silently dropped.
            if (realType.startsWith("DS_STOCK_CHART")) {
                setRealDataOnChart_domesticStock(realType, realDataList)
            } else if (realType.startsWith("DS_OVERSEA_CHART")) {
                setRealDataOnChart_overseasStock(realType, realDataList)
            } else if (realType.startsWith("DS_FUTURES_CHART")) {
                setRealDataOnChart_domesticFutures(realType, realDataList)
            } else if (realType.startsWith("DS_INDEX_CHART")) {
                setRealDataOnChart_domesticIndex(realType, realDataList)
            } else if (realType.startsWith("DS_WORLD_INDEX_CHART")) {
                setRealDataOnChart_worldIndex(realType, realDataList)
            } else if (realType.startsWith("DS_OVERSEAS_INDEX_CHART")) {
                setRealDataOnChart_overseasIndex(realType, realDataList)
            } else if (realType.startsWith("DS_USA_OPTION_CHART")) {
                setRealDataOnChart_usaOption(realType, realDataList)
            } else if (realType.startsWith("DS_USA_REGULAR_MARKET_CHART")) {
                setRealDataOnChart_usaRegularMarket(realType, realDataList)
            } else if (realType.startsWith("DS_KCX_CHART")) {
                setRealDataOnChart_KCX(realType, realDataList)
            } else if (realType.startsWith("DS_IDN_STOCK_CHART")) {
                setRealDataOnChart_IDN_STOCK(realType, realDataList)
            } else if (realType.startsWith("DS_IDN_INDEX_CHART")) {
                setRealDataOnChart_IDN_INDEX(realType, realDataList)
            }
        }
    }

    /**
     * Two layouts share this handler. DS_STOCK_CHART_PERIOD types carry a time at index 6 and the
     * market-time flag at 8; the others carry day volume, amount and volume, with the flag at 9.
     * The PERIOD test must come first, because those types also start with DS_STOCK_CHART. A list
     * shorter than the highest index read throws IndexOutOfBoundsException.
     */
    private fun setRealDataOnChart_domesticStock(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_STOCK_CHART_PERIOD")) {
            var code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val marketTimeType = _realDataList[8]
            // Period updates are dropped for flag values "0", "1" and "3", so only "2" gets
            // through. The other layout further down drops only "0" and "1", so "2" and "3" both
            // pass there.
            if (marketTimeType == TIME_DONT_CARE || marketTimeType == TIME_PRE_MARKET || marketTimeType == TIME_PST_MARKET) {
                return
            }
            // A code that does not start with "J" loses its first character, so "X123" becomes
            // "123"; a code starting with "J" is kept whole. An empty code makes substring throw.
            if (!code.startsWith("J")) {
                code = code.substring(1)
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            // The packet is built on the calling thread and handed to chartView through
            // runOnUiThread. That runs it at once when already on the UI thread and posts it
            // otherwise. Every native handler below does the same.
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_STOCK_CHART")) {
            var code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[6]
            val amount = _realDataList[7]
            val tradingVolume = _realDataList[8]
            val marketTimeType = _realDataList[9]
            if (marketTimeType == TIME_DONT_CARE || marketTimeType == TIME_PRE_MARKET) {
                return
            }
            if (!code.startsWith("J")) {
                code = code.substring(1)
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Unlike the domestic stock handler, this one applies no market-time filter and no code
     * trimming; the code at index 1 is passed through as it is.
     */
    private fun setRealDataOnChart_overseasStock(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_OVERSEA_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_OVERSEA_CHART")) {
            val packetType = _realDataList[0]
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open: String
            val high: String
            val low: String
            val dayVolume: String
            val tradingVolume: String
            val amount: String
            // The non-period layout depends on the packet type at index 0. "2K" has no amount and
            // puts trading volume at 7. "1K" puts amount at 7 and volume at 8. Any other type
            // skips index 6 and reads day volume, amount and volume from 7 to 9. For "2K" the
            // amount stays "", which getPriceStringAllSignRemove returns unchanged.
            if (packetType == "2K") {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[6]
                tradingVolume = _realDataList[7]
                amount = ""
            } else if (packetType == "1K") {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[6]
                amount = _realDataList[7]
                tradingVolume = _realDataList[8]
            } else {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[7]
                amount = _realDataList[8]
                tradingVolume = _realDataList[9]
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Uses the same index layout as the domestic stock handler, but with no market-time filter or
     * code trimming. The period layout carries time at index 6; the other layout has day volume at
     * 6, amount at 7 and trading volume at 8.
     */
    private fun setRealDataOnChart_domesticFutures(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_FUTURES_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_FUTURES_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[6]
            val amount = _realDataList[7]
            val tradingVolume = _realDataList[8]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    private fun setRealDataOnChart_domesticIndex(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_INDEX_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_INDEX_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[6]
            val amount = _realDataList[7]
            // Trading volume is optional in this layout: with eight or fewer fields it becomes ""
            // instead of throwing.
            val tradingVolume = if (_realDataList.size > 8) _realDataList[8] else ""
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Both layouts read a time at index 6, but only the period one puts it in the packet. Index 7
     * is optional: it is taken as trading volume for period types and as day volume otherwise, and
     * becomes "" when absent.
     */
    private fun setRealDataOnChart_worldIndex(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_WORLD_INDEX_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = if (_realDataList.size > 7) _realDataList[7] else ""
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_WORLD_INDEX_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val dayVolume = if (_realDataList.size > 7) _realDataList[7] else ""
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Packet type "FJ" and every other type use different positions. In the period layout, "FJ"
     * reads close at 2, volume at 7 and time at 12, while other types read time at 2, close at 3
     * and volume at 6. Open, high and low sit at 8 to 10 in both.
     */
    private fun setRealDataOnChart_overseasIndex(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_OVERSEAS_INDEX_CHART_PERIOD")) {
            val packetType = _realDataList[0]
            val code = _realDataList[1]
            val close: String
            val open: String
            val high: String
            val low: String
            val time: String
            val tradingVolume: String
            if (packetType == "FJ") {
                close = _realDataList[2]
                open = _realDataList[8]
                high = _realDataList[9]
                low = _realDataList[10]
                time = _realDataList[12]
                tradingVolume = _realDataList[7]
            } else {
                close = _realDataList[3]
                open = _realDataList[8]
                high = _realDataList[9]
                low = _realDataList[10]
                time = _realDataList[2]
                tradingVolume = _realDataList[6]
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_OVERSEAS_INDEX")) {
            val packetType = _realDataList[0]
            val code = _realDataList[1]
            val close: String
            val open: String
            val high: String
            val low: String
            val dayVolume: String
            val amount: String
            val tradingVolume: String
            if (packetType == "FJ") {
                close = _realDataList[2]
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[7]
                amount = _realDataList[8]
                tradingVolume = _realDataList[9]
            } else {
                close = _realDataList[2]
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[6]
                amount = _realDataList[7]
                tradingVolume = _realDataList[8]
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * The period layout is the only one here that fills date, from index 8. The other layout skips
     * index 6, reads day volume and trading volume from 7 and 8, and carries no amount.
     */
    private fun setRealDataOnChart_usaOption(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_USA_OPTION_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val date = _realDataList[8]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.date = date
            realPacket.time = time
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_USA_OPTION_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[7]
            val tradingVolume = _realDataList[8]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Only data flagged with TIME_USA_REGULAR_MARKET ("0") is kept in two cases: period packets of
     * type "FE", which test index 9, and non-period packets of any type other than "2K" and "1K",
     * which test index 10. All other packets pass without that test. Otherwise the non-period
     * positions match the overseas stock handler.
     */
    private fun setRealDataOnChart_usaRegularMarket(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_USA_REGULAR_MARKET_CHART_PERIOD")) {
            val packetType = _realDataList[0]
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            if (packetType == "FE") {
                // 정규장 데이터만 반영
                if (_realDataList[9] != TIME_USA_REGULAR_MARKET) {
                    return
                }
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_USA_REGULAR_MARKET_CHART")) {
            val packetType = _realDataList[0]
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open: String
            val high: String
            val low: String
            val dayVolume: String
            val tradingVolume: String
            val amount: String
            if (packetType == "2K") {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[6]
                tradingVolume = _realDataList[7]
                amount = ""
            } else if (packetType == "1K") {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[6]
                amount = _realDataList[7]
                tradingVolume = _realDataList[8]
            } else {
                open = _realDataList[3]
                high = _realDataList[4]
                low = _realDataList[5]
                dayVolume = _realDataList[7]
                amount = _realDataList[8]
                tradingVolume = _realDataList[9]
                if (_realDataList[10] != TIME_USA_REGULAR_MARKET) {
                    return
                }
            }
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * The non-period layout has no trading volume or amount. It fills date from index 6 instead of
     * time, and day volume from 7.
     */
    private fun setRealDataOnChart_KCX(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_KCX_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_KCX_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val date = _realDataList[6]
            val dayVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.date = date
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Same positions as the domestic futures handler: time and trading volume at 6 and 7 for
     * period types, and day volume, amount and trading volume at 6 to 8 otherwise.
     */
    private fun setRealDataOnChart_IDN_STOCK(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_IDN_STOCK_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_IDN_STOCK_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[6]
            val amount = _realDataList[7]
            val tradingVolume = _realDataList[8]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Field positions are identical to setRealDataOnChart_IDN_STOCK.
     */
    private fun setRealDataOnChart_IDN_INDEX(_realType: String, _realDataList: List<String>) {
        if (_realType.startsWith("DS_IDN_INDEX_CHART_PERIOD")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val time = _realDataList[6]
            val tradingVolume = _realDataList[7]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.time = time
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        } else if (_realType.startsWith("DS_IDN_INDEX_CHART")) {
            val code = _realDataList[1]
            val close = _realDataList[2]
            val open = _realDataList[3]
            val high = _realDataList[4]
            val low = _realDataList[5]
            val dayVolume = _realDataList[6]
            val amount = _realDataList[7]
            val tradingVolume = _realDataList[8]
            val realPacket = DChartRealPacketData()
            realPacket.code = code
            realPacket.open = getPriceStringAllSignRemove(open)
            realPacket.low = getPriceStringAllSignRemove(low)
            realPacket.high = getPriceStringAllSignRemove(high)
            realPacket.close = getPriceStringAllSignRemove(close)
            realPacket.dayVolume = getPriceStringAllSignRemove(dayVolume)
            realPacket.amount = getPriceStringAllSignRemove(amount)
            realPacket.tradingVolume = getPriceStringAllSignRemove(tradingVolume)
            App.globalState.mainActivity.runOnUiThread {
                chartView.setRealPacketData(realPacket)
            }
        }
    }

    /**
     * Generates synthetic real-time updates for one chart. A timer ticks every timeInterval
     * milliseconds, random-walks the price inside [lowestPrice, highestPrice] and grows the
     * running volume by volumeInterval. Each tick posts the result as JSON to setRealDataD on the
     * UI thread. start() does nothing while a timer already runs, and stop() clears it so that
     * start() can run again.
     */
    class DRealDataTestForDebug(_chart: DChart){
        var chart = _chart
        var code = "039490"
        var timeInterval = 100L
        var realDataTimer: Timer? = null
        val priceInterval = 100.0
        val volumeInterval = 1.0
        var highestPrice = 200000.0
        var lowestPrice = 50000.0
        var date = Date()
        var price = 130000.0
        var volume = 100.0
        val  startDateTime = "20210410090000"
        val dateTimeFormat = "yyyyMMddHHmmss"
        val dateOutputFormat = "yyyyMMdd"
        val timeOutputFormat = "HHmmss"

        /**
         * date begins at the parsed start time, using SimpleDateFormat's default locale and time
         * zone. The fallback to the current time applies only when parse returns null.
         */
        init{
            val formatter = SimpleDateFormat(dateTimeFormat)
            val parsedDate = formatter.parse(startDateTime)
            if (parsedDate != null){
                date = parsedDate
            }else{
                date = Date()
            }
        }

        fun start(){
            if (realDataTimer == null){
                val dateOutputFormatter = SimpleDateFormat(dateOutputFormat)
                val timeOutputFormatter = SimpleDateFormat(timeOutputFormat)

                // kotlin.concurrent.timer runs the block on its own non-daemon thread with no
                // initial delay. Everything except the setRealDataD call runs on that thread.
                realDataTimer = timer("realTimer", false, 0L, timeInterval){
                    // date advances by timeInterval on each tick, but the JSON's date and time are
                    // formatted from the wall clock at each tick, not from this field.
                    date.let {
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        calendar.add(Calendar.MILLISECOND, timeInterval.toInt())
                        date = calendar.time
                    }
                    // An even roll moves the price up and an odd roll moves it down, by roll ×
                    // 100. Example: price 130000 with roll 4 gives 130400; with roll 7 it gives
                    // 129300.
                    val random = (1..10).random()
                    var isUp = random % 2 == 0
                    if (isUp){
                        price += priceInterval * random
                    }else{
                        price -= priceInterval * random
                    }
                    // Leaving the band wraps to the opposite bound instead of clamping: 200100
                    // becomes 50000, and 49900 becomes 200000.
                    if (price > highestPrice) price = lowestPrice
                    if (price < lowestPrice) price = highestPrice

                    volume += volumeInterval

                    val json = JSONObject().apply {
                        put("code", code)
                        put("date", dateOutputFormatter.format(Date()))
                        put("time", timeOutputFormatter.format(Date()))
                        put("open", "$price")
                        put("high", "$price")
                        put("low", "$price")
                        put("close", "$price")
                        // Each update carries the fixed increment as trading volume and the
                        // running total as day volume. Open, high, low and close all equal the
                        // current price.
                        put("tradingVolume", "$volumeInterval")
                        put("dayVolume", "$volume")
                    }

                    val jsonString = json.toString()
                    App.globalState.mainActivity.runOnUiThread {
                        chart.setRealDataD(jsonString)
                    }
                }
            }
        }

        /**
         * Cancelling and clearing the reference lets start() create a fresh timer later.
         */
        fun stop(){
            realDataTimer?.cancel()
            realDataTimer = null
        }

    }

    /* =========================================
     * 	Variables
     * =========================================*/
    val chartView: DMTSChartView = DMTSChartView(App.globalState.mainActivity)
    /**
     * The calculator singleton whose lists the ...ListD getters return; setCalculatorTypeD swaps
     * it.
     */
    var calculator =  DMTSCalculator.domesticInstance;
    /**
     * Created with the main activity as context. It is added to chartView only when
     * updateChartViewRect first initializes the chart.
     */
    var drawingToolView = DDrawingToolView(App.globalState.mainActivity)
    var blockPagerView = DBlockPagerView(App.globalState.mainActivity)
    /**
     * Whether the pager strip takes space below the chart. Only onBlockChanged sets it. A changed
     * value recomputes the chart rectangle, while setting the same value again does nothing.
     */
    var isVisibleBlockPagerView = false
        private set(value) {
            val isUpdateNeeded = field != value
            field = value
            if (isUpdateNeeded) updateChartViewRect()
        }
    /**
     * Last chart area size applied through setChartRect. updateChartViewRect compares against it,
     * and DBlockPagerView falls back to the view size while either value is 0.
     */
    var chartWidth = 0
    var chartHeight = 0
    /**
     * Becomes true once the chart has been initialized with a positive size; after that, size
     * changes go through setChartRect instead.
     */
    var isInitialized = false
    /**
     * Pager strip height in unscaled units; it is multiplied by displayDensity wherever it becomes
     * pixels.
     */
    val blockPagerViewHeight = 28.0f
    var isRealDataDebug = false

    // 0: TIME_DONT_CARE, 1: TIME_PRE_MARKET, 2: TIME_DUR_MARKET, 3: TIME_PST_MARKET
    val TIME_DONT_CARE = "0"
    val TIME_PRE_MARKET = "1"
    val TIME_DUR_MARKET = "2"
    val TIME_PST_MARKET = "3"
    /**
     * USA session flags. In this class only TIME_USA_REGULAR_MARKET is compared, by the
     * regular-market handler. It shares the text "0" with TIME_DONT_CARE, but the two sets are
     * never compared against the same field.
     */
    val TIME_USA_REGULAR_MARKET = "0"
    val TIME_USA_PRE_MARKET = "1"
    val TIME_USA_AFTER_MARKET = "2"
    val TIME_USA_DAYTIME_MARKET = "4"

    /**
     * Code and first/last date and time of the last accepted bulk packet. setChartDataD compares
     * each new packet against them to drop repeats, and clearDataD resets them to "".
     */
    var lastDataCode: String = ""
    var firstDate: String = ""
    var firstTime: String = ""
    var lastDate: String = ""
    var lastTime: String = ""
    /* =========================================
     *	Initializer
     * =========================================*/
    init {
        // The current calculator gets the data directory before anything else uses it. The chart
        // itself is not initialized here, but on the first layout pass with a positive size.
        calculator.baseDir = chartDataPath;

        chartView.chartListener = this
        chartView.layoutParams = DDivLayout.LayoutParams(DDivLayout.LayoutParams.MATCH_PARENT, DDivLayout.LayoutParams.MATCH_PARENT)
        // The calculation interval and refresh rate depend on the OS level. Above 31 the interval
        // is 0.1, and the refresh rate comes from the display on API 30+, is 30 below API 28, and
        // is not set in between. Above 28 the interval is 0.3 with a rate of 30; otherwise it is
        // 0.5 with a rate of 20. The rate is set as a side effect inside each branch before the
        // interval is returned.
        chartView.setCalcTimeInterval( when {
            DDeviceManager.getOsIntVerD() > 31 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    App.globalState.mainActivity.display?.refreshRate?.let {
                        chartView.setRefreshRate(it)
                    }
                }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P){
                    chartView.setRefreshRate(30f)
                }

                0.1f
            }
            DDeviceManager.getOsIntVerD() > 28 -> {
                chartView.setRefreshRate(30f)

                0.3f
            }
            else -> {
                chartView.setRefreshRate(20f)

                0.5f
            }
        })
        chartView.mainActivity = App.mainActivity
        // The chart view is drawn into a software layer instead of using hardware acceleration.
        chartView.setLayerType(LAYER_TYPE_SOFTWARE, null)

        // Density is computed before the chart view is added and the caches are pushed, and
        // DChartUtil is given the same value, so the first layout already sees it.
        displayDensity = getDisplayDensity(this.resources.displayMetrics)
        DChartUtil.setDisplayDensity(displayDensity)
        addView(chartView)

        // Load image cache
        if (cachedImageMap.isEmpty()){
            // Default images are loaded only when the shared cache is empty, so a second chart
            // reuses what the first loaded, including images replaced through setGlobalImagePathD.
            loadImageCache(defaultImagePathMap)
        }

        chartView.setGlobalImage(cachedImageMap)
        // Load font cache
        if (typefaceMap.isEmpty()){
            // Fonts are also loaded only once for the shared map; updateFont reloads them.
            loadFont()
        }
        chartView.setGlobalFont(typefaceMap)

        // parentView must be set before updateLayout, because updateLayout returns early without a
        // parent and the menu would then have no layout params. Setting it also links the menu's
        // background view to this chart.
        drawingToolView.parentView = this
        drawingToolView.visibility = GONE
        drawingToolView.updateLayout()
        var layout = DDivLayout.LayoutParams(300, 300)
        layout.leftMargin = 0
        layout.topMargin = 700


        // The pager stays hidden until onBlockChanged reports its state.
        blockPagerView.parentView = this
        blockPagerView.visibility = GONE
    }

    /* =========================================
     *	Methods
     * =========================================*/
    private fun updateChartViewRect() {
        // The chart area is this view minus its padding, and minus the pager strip when that is
        // visible. Example: height 800, no padding, density 2 and a visible pager give bottom =
        // 800 − 56 = 744. Nothing happens while either side is 0 or less, which covers calls made
        // before the first measure.
        val left = paddingLeft
        val top = paddingTop
        val right = width - paddingRight
        val bottom = if (isVisibleBlockPagerView) {
            (height - paddingBottom) - (blockPagerViewHeight * displayDensity).toInt()
        }
        else {
            (height - paddingBottom)
        }
        val chartWidth = right - left
        val chartHeight = bottom - top
        if (chartWidth <= 0 || chartHeight <= 0) return

        // The first positive size initializes the chart and adds both overlay views to chartView.
        // chartWidth and chartHeight are not stored on this pass, so the next pass with a positive
        // size goes through setChartRect and records them.
        if (!isInitialized) {
            isInitialized = true
            chartView.initChart(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
            chartView.addView(drawingToolView)
            chartView.addView(blockPagerView)
        }
        else if (this.chartWidth != chartWidth || this.chartHeight != chartHeight) {
            this.chartWidth = chartWidth
            this.chartHeight = chartHeight
            chartView.setChartRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
        }
        else {
            // The size matches the last one applied, so the rect is not changed and the nested
            // views are not laid out again.
            return
        }
        // Both nested views size and place themselves from the chart size, so they are laid out
        // again after every change.
        drawingToolView.updateLayout()
        blockPagerView.updateLayout()
    }
    /**
     * Starts at -1 so the first layout pass always applies the computed density.
     */
    var lastDisplayDensity = -1.0f
    var lastFoldState = MainActivity.FoldState.NONE
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Density is recomputed on every layout pass because frame size, orientation and
        // multi-window state feed into it. Only a changed value is pushed to the companion,
        // DChartUtil and the chart.
        val displayDensity = getDisplayDensity(this.resources.displayMetrics)
        if (lastDisplayDensity != displayDensity){
            Companion.displayDensity = displayDensity
            DChartUtil.setDisplayDensity(displayDensity)
            chartView.applyDensity()

            lastDisplayDensity = displayDensity
        }

        // Any change of this view's bounds hides the drawing-tool menu, whose position was clamped
        // to the old chart rect.
        if (changed) drawingToolView.hide()
        chartView.setOrientation(App.globalState.mainActivity.isLandscape)
        updateChartViewRect()

    }

    /**
     * Unlike onLayout, this pushes the density without comparing it to the last value. It lays out
     * both nested views before chartView.applyDensity.
     */
    private fun updateDensity() {
        displayDensity = getDisplayDensity(this.resources.displayMetrics)
        DChartUtil.setDisplayDensity(displayDensity)

        drawingToolView.updateLayout()
        blockPagerView.updateLayout()

        chartView.applyDensity()
    }

    /**
     * The map is cleared first, so a font that no longer loads does not linger. The "normal" role
     * gets the MEDIUM typeface, and both "medium" and "bold" get BOLD. A typeface that
     * DFontManager returns as null leaves its keys absent.
     */
    private fun loadFont() {
        typefaceMap.clear()
        val mediumFont = DFontManager.getTypeface(DFontType.MEDIUM.key)
        if (mediumFont != null) {
            typefaceMap["normal"] = mediumFont
        }
        val boldFont = DFontManager.getTypeface(DFontType.BOLD.key)
        if (boldFont != null) {
            typefaceMap["medium"] = boldFont
            typefaceMap["bold"] = boldFont
        }
    }

    // 가격 문자열에서 부호를 모두 제거함
    private fun getPriceStringAllSignRemove(_price: String): String {
        // Every '+' and '-' is removed and the result is trimmed; digits, commas, dots and other
        // characters are kept. Examples: "+-1500" gives "1500", "--1500" gives "1500" and " +12.5
        // " gives "12.5". An empty input returns "" at once.
        if (_price.isEmpty()) return ""
        return _price.replace("+-", "-")
            .replace("--", "-")
            .replace("++", "")
            .replace("-+", "")
            .replace("-", "")
            .replace("+", "")
            .trim()
    }

    /* =========================================
     * 	Menu Class
     * =========================================*/
    class DDrawingToolView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
        /**
         * Full-screen touch catcher that is shown and hidden together with the menu.
         */
        val backgroundView = DDrawingToolBackgroundView(App.globalState.mainActivity)
        /**
         * Setting the parent also points the background view at the same chart, which it uses to
         * tell touches outside the chart from touches inside it.
         */
        var parentView: DChart? = null
            set(value) {
                backgroundView.chart = value
                field = value
            }
        var configButton = Button(context)
        var removeButton = Button(context)
        var copyButton = Button(context)
        /**
         * Labels for the config, remove and copy buttons, in that order. An index missing here
         * falls back to a built-in label in updateLayout.
         */
        var buttonTexts = arrayOf<String>()

        init {
            backgroundView.chart = parentView
            backgroundView.visibility = GONE

            addView(configButton)
            addView(removeButton)
            addView(copyButton)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // While the menu is attached, the background view is added full-screen to the activity
            // content so it can see touches anywhere, including outside the chart. It stays GONE
            // while the menu is hidden.
            if (backgroundView.parent == null) {
                App.globalState.mainActivity.addContentView(backgroundView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }

        /**
         * The background view is removed from its parent on detach, so it does not stay in the
         * activity content after the menu is gone.
         */
        override fun onDetachedFromWindow() {
            (backgroundView.parent as? ViewGroup)?.removeView(backgroundView)
            super.onDetachedFromWindow()
        }

        /**
         * The background view calls this with a touch point. The buttons are tested in the order
         * config, remove, copy against their frame-relative rects from getRect, and the first
         * visible button that contains the point is clicked. Returns false when none contains it.
         */
        fun performClick(_point: Point): Boolean {
            if (configButton.visibility == View.VISIBLE && getRect(configButton).contains(_point.x, _point.y)) {
                configButton.performClick()
                return true
            }
            if (removeButton.visibility == View.VISIBLE && getRect(removeButton).contains(_point.x, _point.y)) {
                removeButton.performClick()
                return true
            }
            if (copyButton.visibility == View.VISIBLE && getRect(copyButton).contains(_point.x, _point.y)) {
                copyButton.performClick()
                return true
            }
            return false
        }

        /**
         * Places the menu with its bottom-right corner at the point, then clamps it inside
         * chartView.rect. Example: a 348×78 menu at point (100, 50), in a rect starting at (0, 0),
         * gives x = −248 and y = −28, and both are clamped to 0. It reads layoutParams, so
         * updateLayout must have run first. Without a parent it does nothing.
         */
        fun setPoint(_point: PointF) {

            val chartView = parentView?.chartView ?: return


            // The right and bottom clamps run after the left and top ones, so a menu wider than
            // the rect ends up aligned to the rect's right edge.
            val width = layoutParams.width
            val height = layoutParams.height
            var x = _point.x - width
            var y = _point.y - height
            if (x < chartView.rect.left){
                x = chartView.rect.left.toFloat()
            }
            if (x + width > chartView.rect.right){
                x = (chartView.rect.right - width).toFloat()
            }
            if (y < chartView.rect.top){
                y = chartView.rect.top.toFloat()
            }
            if (y + height > chartView.rect.bottom){
                y = (chartView.rect.bottom - height).toFloat()
            }
            val layoutParams = LayoutParams(width, height)
            layoutParams.leftMargin = x.toInt()
            layoutParams.topMargin = y.toInt()
            setLayoutParams(layoutParams)

            show()
        }

        /**
         * Images are refreshed on each show, so the buttons use whatever the shared cache holds at
         * that moment.
         */
        fun show() {
            backgroundView.visibility = VISIBLE
            visibility = VISIBLE

            updateImages()
        }

        /**
         * Hiding the background as well stops it from intercepting touches while the menu is gone.
         */
        fun hide() {
            backgroundView.visibility = GONE
            visibility = GONE
        }

        /**
         * The menu is 174 units wide, exactly three 54-unit buttons plus two 6-unit gaps, and 39
         * high, all scaled by displayDensity; at density 2 that is 348×78 px. Each call also
         * applies the labels, fonts and click handlers again. Nothing happens until parentView is
         * set.
         */
        fun updateLayout() {
            val chartView = parentView?.chartView ?: return

            val configButtonWidth = (54 * displayDensity).toInt()
            val configButtonHeight = (39 * displayDensity).toInt()
            val buttonMargin = (6 * displayDensity).toInt()
            val minTextSize = 8f * displayDensity
            val maxTextSize = 16f * displayDensity

            val w = (174 * displayDensity).toInt()
            val h = (39 * displayDensity).toInt()
            layoutParams = LayoutParams(w, h)

            var layoutParams = LayoutParams(configButtonWidth, configButtonHeight)
            layoutParams.topMargin = 0
            layoutParams.leftMargin = 0
            configButton.layoutParams = layoutParams
            configButton.text = buttonTexts.getOrElse(0){"설정"}
            configButton.maxLines = 1
            configButton.isAllCaps = false
            configButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            configButton.setTextColor(Color.WHITE)
            configButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
            configButton.setPadding(0, 0, 0, 0)
            // Each click handler first checks that the menu is visible, because the background
            // view also clicks buttons in code through performClick.
            configButton.setOnClickListener {
                if (visibility != VISIBLE) return@setOnClickListener
                val parent = parentView ?: return@setOnClickListener
                val attrs = parent.attrs() ?: return@setOnClickListener
                val config = chartView.getSelectedDrawingToolConfigString()
                // The config goes to the core only when this chart has a core view id and a
                // drawing tool is selected; the menu hides either way.
                if (attrs.viewIdD > -1 && config != ""){
                    callCoreMethod(attrs.viewIdD, attrs.componentIdD, "onDrawingToolConfig", config)
                }
                hide()
            }

            layoutParams = LayoutParams(configButtonWidth, configButtonHeight)
            layoutParams.topMargin = 0
            layoutParams.leftMargin = configButtonWidth + buttonMargin
            removeButton.layoutParams = layoutParams
            removeButton.text = buttonTexts.getOrElse(1){"삭제"}
            removeButton.maxLines = 1
            removeButton.isAllCaps = false
            removeButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            removeButton.setTextColor(Color.WHITE)
            removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
            removeButton.setPadding(0, 0, 0, 0)
            removeButton.setOnClickListener {
                if (visibility != VISIBLE) return@setOnClickListener
                chartView.removeDrawingTool()
                hide()
            }

            layoutParams = LayoutParams(configButtonWidth, configButtonHeight)
            layoutParams.topMargin = 0
            layoutParams.leftMargin = (configButtonWidth + buttonMargin) * 2
            copyButton.layoutParams = layoutParams
            copyButton.text = buttonTexts.getOrElse(2){"복사"}
            copyButton.maxLines = 1
            copyButton.isAllCaps = false
            copyButton.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            copyButton.setTextColor(Color.WHITE)
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize)
            copyButton.setPadding(0, 0, 0, 0)
            copyButton.setOnClickListener {
                if (visibility != VISIBLE) return@setOnClickListener
                chartView.copySelectedDrawingTool()
                hide()
            }

            // On API 26+ the text shrinks uniformly from the 16-unit size down to 8 units, in 1 px
            // steps, to fit one line. Older versions keep the fixed 16-unit size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                configButton.setAutoSizeTextTypeUniformWithConfiguration(minTextSize.toInt(), maxTextSize.toInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                removeButton.setAutoSizeTextTypeUniformWithConfiguration(minTextSize.toInt(), maxTextSize.toInt(), 1, TypedValue.COMPLEX_UNIT_PX)
                copyButton.setAutoSizeTextTypeUniformWithConfiguration(minTextSize.toInt(), maxTextSize.toInt(), 1, TypedValue.COMPLEX_UNIT_PX)

            }

            updateImages()
        }

        /**
         * A missing pressed image falls back to the normal one, and a missing normal image leaves
         * the button with no background (see makeStateListDrawable).
         */
        private fun updateImages() {
            configButton.background = makeStateListDrawable(cachedImageMap["drawingToolConfigButtonNormal"], cachedImageMap["drawingToolConfigButtonPressed"])
            removeButton.background = makeStateListDrawable(cachedImageMap["drawingToolRemoveButtonNormal"], cachedImageMap["drawingToolRemoveButtonPressed"])
            copyButton.background = makeStateListDrawable(cachedImageMap["drawingToolCopyButtonNormal"], cachedImageMap["drawingToolCopyButtonPressed"])
        }

        /**
         * Catches touches anywhere on screen while the menu is visible, so a touch outside the
         * chart can close the menu.
         */
        class DDrawingToolBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
            var chart: DChart? = null

            /**
             * For every event whose point lies outside the chart rect (down, move and up alike), a
             * menu button under the point is clicked and the menu is hidden. Inside the chart
             * nothing is done here. The event then continues through the view's normal dispatch.
             */
            override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
                if (chart == null) return super.dispatchTouchEvent(event)
                if (event == null) return super.dispatchTouchEvent(event)

                val rect = getRect(chart!!)
                val point = Point(event.x.toInt(), event.y.toInt())
                if (!rect.contains(point.x, point.y)) {
                    chart!!.drawingToolView.performClick(point)
                    chart!!.drawingToolView.hide()
                }

                return super.dispatchTouchEvent(event)
            }
        }
    }

    
    /**
     * A strip under the chart with one dot per block page and left and right arrow buttons. Taps
     * set chartView.blockPagerIndex and then report a chart click to the core. The dots and arrows
     * are rebuilt in reset() from blockPagerCount and blockPagerIndex, which onBlockChanged sets.
     */
    class DBlockPagerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
        var parentView: DChart? = null
        var leftButton = Button(context)
        var rightButton = Button(context)
        var pageButtonView = RelativeLayout(context)
        var linearLayout = LinearLayout(context)
        var leftPaddingButton = Button(context)
        var rightPaddingButton = Button(context)
        /**
         * Sizes in unscaled units; every use multiplies them by displayDensity.
         */
        val arrowButtonSize = 28f
        var pageButtonList = arrayListOf<ImageView>()
        var blockPagerIndex = 0
        var blockPagerCount = 0
        /**
         * Number of dots that get their own position. updateLayout recomputes it from the
         * available width; it is 15 until then.
         */
        var maxPageCount = 15
        val pageButtonWidth = 20f
        val pageButtonHeight = 25f

        val pageButtonImageSize = 13f

        init {
            // A tap on the strip outside any button is reported as an ordinary chart click, with
            // empty coordinates.
            setOnClickListener {
                parentView?.onChartClicked(hashMapOf<String, String>())
            }
            // 좌우 여백에 붙는 버튼을 왼쪽 오른쪽 버튼에 대응시킴.
            leftPaddingButton.setOnClickListener {
                leftButton.performClick()
            }
            leftPaddingButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            // The two transparent buttons split the strip's width equally by weight, so a tap on
            // the left half acts like the left arrow and a tap on the right half like the right
            // arrow. performClick runs the arrow's listener even while that arrow is hidden, and
            // the index clamping then keeps the page unchanged at either end.
            leftPaddingButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5f)
            rightPaddingButton.setOnClickListener {
                rightButton.performClick()
            }
            rightPaddingButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
            rightPaddingButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 5f)
            linearLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            linearLayout.addView(leftPaddingButton)
            linearLayout.addView(rightPaddingButton)
            addView(linearLayout)

            leftButton.setOnClickListener {
                // The new index is clamped to [0, blockPagerCount − 1] and written to chartView;
                // the pager's own blockPagerIndex is not changed here. Example: at index 0 the
                // left arrow writes 0 again.
                parentView?.chartView?.blockPagerIndex = Math.max(0, blockPagerIndex - 1)
                parentView?.onChartClicked(hashMapOf<String, String>())
            }
            rightButton.setOnClickListener {
                parentView?.chartView?.blockPagerIndex = Math.min(blockPagerCount - 1, blockPagerIndex + 1)
                parentView?.onChartClicked(hashMapOf<String, String>())
            }
            var layout = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layout.addRule(CENTER_IN_PARENT)
            pageButtonView.layoutParams = layout

            addView(pageButtonView)
            addView(leftButton)
            addView(rightButton)

            // reset runs before the arrow backgrounds are set here. With a count of 0 it returns
            // early, right after clearing the dots.
            reset()

            leftButton.background = cachedImageMap["blockPagerLeftButtonNormal"]
            rightButton.background = cachedImageMap["blockPagerRightButtonNormal"]
        }


        fun reset() {
            // The index is clamped into range first. With no pages, min gives −1 and max lifts it
            // back to 0. Example: index 5 with 3 pages becomes 2.
            blockPagerIndex = Math.max(Math.min(blockPagerIndex, blockPagerCount - 1), 0)

            for (button in pageButtonList) {
                pageButtonView.removeView(button)
            }
            pageButtonList.clear()
            if (blockPagerCount == 0) return

            // Each dot is a 20 × 25 unit cell with a 13-unit image centred by equal padding. At
            // density 2 that is a 40×50 px cell with 7 px horizontal and 12 px vertical padding.
            val buttonWidth = pageButtonWidth * displayDensity
            val buttonHeight = pageButtonHeight * displayDensity
            val imageSize = pageButtonImageSize * displayDensity
            val xInside = (buttonWidth - imageSize) / 2.0f
            val yInside = (buttonHeight - imageSize) / 2.0f

            val pageCount = Math.min(maxPageCount, blockPagerCount)
            var left = 0.0
            // One dot is created for every page, but left only advances for the first pageCount −
            // 1 dots, so dots beyond maxPageCount pile up on the last position. Example: with 20
            // pages and maxPageCount 15, dots 0 to 13 sit side by side and dots 14 to 19 all sit
            // at 14 × width.
            for (i in 0 until blockPagerCount) {
                val layoutParams = LayoutParams(buttonWidth.toInt(), buttonHeight.toInt())
                layoutParams.leftMargin = left.toInt()
                layoutParams.topMargin = 0

                val button = ImageView(context)
                button.layoutParams = layoutParams
                button.background = null
                button.scaleType = ImageView.ScaleType.FIT_CENTER
                button.setPadding(xInside.toInt(), yInside.toInt(), xInside.toInt(), yInside.toInt())
                button.setImageDrawable(cachedImageMap["blockPagerNormalButton"])
                button.setOnClickListener {
                    // The index is looked up at click time from the button's position in
                    // pageButtonList.
                    val blockPagerIndex = pageButtonList.indexOf(button)
                    parentView?.chartView?.blockPagerIndex = blockPagerIndex
                    parentView?.onChartClicked(hashMapOf<String, String>())
                }
                pageButtonView.addView(button)
                pageButtonList.add(button)

                if (pageCount-1 > i) {
                    left += buttonWidth
                }
            }

            // Only the selected dot gets the selected image and is brought to the front, so where
            // dots overlap at the last position the selected one is drawn on top.
            for (i in 0 until pageButtonList.size) {
                val button = pageButtonList[i]
                if (blockPagerIndex == i) {
                    button.setImageDrawable(cachedImageMap["blockPagerSelectedButton"])
                    button.bringToFront()
                    break
                }
            }

            // The left arrow hides on the first page and the right one on the last; with a single
            // page both hide.
            if (blockPagerIndex <= 0) {
                leftButton.visibility = GONE
            }
            else {
                leftButton.visibility = VISIBLE
            }

            if (blockPagerIndex >= blockPagerCount - 1) {
                rightButton.visibility = GONE
            }
            else {
                rightButton.visibility = VISIBLE
            }

            // maxPageCount is recomputed by updateLayout at the end of this pass, so a new width
            // affects dot placement only on the next reset.
            updateLayout()
            updateImages()
        }

        /**
         * Places the strip directly below the chart area, at the chart's width and the strip
         * height. If the chart size has not been stored yet, DChart's own width, and its height
         * minus the strip, are used. maxPageCount is the width between the arrows divided by one
         * arrow's size, rounded up: width 1000 at density 2 gives (1000 − 112) / 56 = 15.9, so 16.
         */
        fun updateLayout() {
            val chartView = parentView ?: return

            val h = (chartView.blockPagerViewHeight * displayDensity).toInt()
            val arrowButtonSize = (arrowButtonSize * displayDensity).toInt()

            var chartWidth = chartView.chartWidth
            var chartHeight = chartView.chartHeight
            if (chartWidth <= 0 || chartHeight <= 0) {
                chartWidth = chartView.width
                chartHeight = chartView.height - h
            }
            val availableWidth = (chartWidth - arrowButtonSize * 2).toDouble()
            maxPageCount = Math.ceil(availableWidth / arrowButtonSize).toInt()

            val layoutParams = LayoutParams(chartWidth, h)
            layoutParams.leftMargin = chartView.paddingLeft
            layoutParams.topMargin = chartView.paddingTop + chartHeight
            setLayoutParams(layoutParams)

            var rayoutParams = LayoutParams(arrowButtonSize, arrowButtonSize)
            rayoutParams.addRule(ALIGN_PARENT_LEFT)
            leftButton.setLayoutParams(rayoutParams)

            rayoutParams = LayoutParams(arrowButtonSize, arrowButtonSize)
            rayoutParams.addRule(ALIGN_PARENT_RIGHT)
            rightButton.setLayoutParams(rayoutParams)
        }

        /**
         * The strip's fill colour is the top-left pixel of the background image, not the image
         * itself. Each dot gets the selected or normal image according to its index.
         */
        fun updateImages() {
            leftButton.setBackground(cachedImageMap["blockPagerLeftButtonNormal"])
            rightButton.setBackground(cachedImageMap["blockPagerRightButtonNormal"])

            val blockPagerBackground = cachedImageMap["blockPagerBackground"]
            if (blockPagerBackground != null) {
                this.setBackgroundColor(getPixelColor(blockPagerBackground, Point(0, 0)))
            }

            for (i in 0 until pageButtonList.size) {
                val button = pageButtonList[i]
                val pageKey = if (blockPagerIndex == i) "blockPagerSelectedButton" else "blockPagerNormalButton"
                val image = cachedImageMap[pageKey]
                button.setImageDrawable(image)
            }
        }
    }

    /* =========================================
     *	Callback
     * =========================================*/
    override fun onChartClicked(_params: MutableMap<String, String>) {
        // Forwards xp and yp, or "" when absent, as it is for pager taps. The core is called only
        // when this component has a view id of 0 or more, a guard that most callbacks below share.
        val jsonObject = JSONObject().apply{
            put("xp", _params.get("xp") ?: "")
            put("yp", _params.get("yp") ?: "")
        }
        if (attrs().viewIdD > -1) {
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onChartClick", jsonObject.toString())
        }
    }

    /**
     * Passes the chart's data request to the core with four fields, each "" when missing.
     */
    override fun onRequestData(_params: MutableMap<String, String>) {
        val jsonObject = JSONObject().apply{
            put("init", _params.get("init") ?: "")
            put("code", _params.get("code") ?: "")
            put("periodType", _params.get("periodType") ?: "")
            put("periodValue", _params.get("periodValue") ?: "")
        }

        if (attrs().viewIdD > -1) {
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onRequestData", jsonObject.toString())
        }
    }

    override fun onRequestMarketData(_params: Map<String, String>) {
        val jsonObject = JSONObject().apply{
            // The elvis return leaves the whole method, not just the apply block, so a missing
            // graphName or extIndex means the core is not called at all. onRequestFinanceData
            // below works the same way.
            put("graphName", _params["graphName"] ?: return)
            put("extIndex", _params["extIndex"] ?: return)
        }
        if (attrs().viewIdD > -1) {
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onRequestMarketData", jsonObject.toString())
        }
    }

    override fun onRequestFinanceData(_params: MutableMap<String, String>) {
        val jsonObject = JSONObject().apply{
            put("graphName", _params["graphName"] ?: return)
            put("financeIndex", _params["financeIndex"] ?: return)
        }
        if (attrs().viewIdD > -1) {
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onRequestFinanceData", jsonObject.toString())
        }
    }

    override fun onChartLongPressed(_params: MutableMap<String, String>) {
        // Forwards the long-press fields, with "" for any that is missing.
        val jsonObject = JSONObject().apply{
            put("xp", _params["xp"] ?: "")
            put("yp", _params["yp"] ?: "")
            put("dataIndex", _params["dataIndex"] ?: "")
            put("blockIndex", _params["blockIndex"] ?: "")
            put("pressedArea", _params["pressedArea"] ?: "")
            put("price", _params["price"] ?: "")
            put("state", _params["state"] ?: "")
        }
        callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onLongPressed", jsonObject.toString())
    }

    override fun onDrawingToolPointChanged(_params: MutableMap<String, String>) {
        // Missing or unparsable coordinates become 0. toFloatOrNull does accept "NaN" and
        // "Infinity", and the next line rejects those.
        val x = _params["xp"]?.toFloatOrNull() ?: 0f
        val y = _params["yp"]?.toFloatOrNull() ?: 0f
        if (x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite()) return

        // toString on a missing value yields "null", which never equals "1" or any of the states
        // compared below.
        val isVisible = _params["isVisible"].toString()
        val touchState = _params["touchState"].toString()
        val point = PointF(x, y)
        // The menu is shown only when the chart reports the tool as visible and the touch has
        // ended; every other update hides it.
        if (isVisible == "1" && touchState == "ended") {
            drawingToolView.setPoint(point)
        }
        else {
            drawingToolView.hide()
        }

        if (attrs().viewIdD > -1) {
            // Only the states changed, ended, copied and removed reach the core; any other state
            // returns here, after the menu has already been updated.
            when (touchState) {
                "changed", "ended", "copied", "removed" -> {}
                else -> return
            }
            val jsonObject = JSONObject().apply{
                put("xp", x)
                put("yp", y)
                put("state", touchState)
            }
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onDrawingToolChanged", jsonObject.toString())
        }
    }
    override fun onGraphTitleClicked(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {

            // Every parameter is forwarded as one JSON object with the same keys and string
            // values; onTradingHistoryButtonClicked below does the same.
            val  jsonObject = JSONObject(_params as Map<Any?, Any?>)
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onGraphTitleClick", jsonObject.toString())
        }
    }
    override fun onTradingHistoryButtonClicked(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {

            val  jsonObject = JSONObject(_params as Map<Any?, Any?>)
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onTradingHistoryClick", jsonObject.toString())
        }
    }
    override fun onDrawDataCountChanged(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {
            // Both counts must be present or nothing is sent. onDrawDataCountClicked below follows
            // the same rule, under a different core method name.
            val drawDataCount = _params["drawDataCount"] ?: return
            val dataCount = _params["dataCount"] ?: return

            val  jsonObject = JSONObject().apply {
                put("drawDataCount", drawDataCount)
                put("dataCount", dataCount)
            }
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onDrawDataCountChanged", jsonObject.toString())
        }
    }
    override fun onDrawDataCountClicked(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {
            val drawDataCount = _params["drawDataCount"] ?: return
            val dataCount = _params["dataCount"] ?: return

            val  jsonObject = JSONObject().apply {
                put("drawDataCount", drawDataCount)
                put("dataCount", dataCount)
            }
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onDrawDataCountClick", jsonObject.toString())
        }
    }

    override fun onBlockChanged(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {
            // The core is notified first, with an empty argument, and then the pager state is
            // applied. All of this runs only when viewIdD is 0 or more.
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onBlockChanged", "")

            // Setting isVisibleBlockPagerView may recompute the chart rect when the value changes.
            // A hidden pager is made INVISIBLE rather than GONE. Missing or non-numeric count and
            // index become 0, and reset then rebuilds the dots and arrows from them.
            val isVisibleBlockPagerView = _params["isVisibleBlockPagerView"] == "1"

            val blockPagerCount = _params["blockPagerCount"]?.toIntOrNull() ?: 0
            val blockPagerIndex = _params["blockPagerIndex"]?.toIntOrNull() ?: 0
            this.isVisibleBlockPagerView = isVisibleBlockPagerView
            blockPagerView.blockPagerCount = blockPagerCount
            blockPagerView.blockPagerIndex = blockPagerIndex
            blockPagerView.visibility = if (isVisibleBlockPagerView) View.VISIBLE else View.INVISIBLE
            blockPagerView.reset()
        }
    }

    override fun onBlockRemoved(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {
            // Nothing is sent when the blockIndex parameter is missing.
            _params["blockIndex"]?.let{
                val  jsonObject = JSONObject().apply{
                    put("blockIndex", it)
                }
                callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onBlockRemoved", jsonObject.toString())
            }
        }
    }

    override fun onBlockSwapped(_params: MutableMap<String, String>) {
        if (attrs().viewIdD > -1) {
            // Both indices are required; if either one is missing, the method returns without
            // notifying the core.
            val blockIndex1 = _params["blockIndex1"] ?: return
            val blockIndex2 = _params["blockIndex2"] ?: return

            val  jsonObject = JSONObject().apply{
                put("blockIndex1", blockIndex1)
                put("blockIndex2", blockIndex2)
            }
            callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onBlockSwapped", jsonObject.toString())
        }
    }
}
