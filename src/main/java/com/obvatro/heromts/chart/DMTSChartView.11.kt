package com.obvatro.heromts.chart

import android.content.Context
import android.graphics.Typeface
import android.widget.RelativeLayout
import com.obvatro.heromts.chart.calculator.DCalc
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil
import com.obvatro.heromts.chart.util.removeFirst
import java.util.Timer
import java.util.TimerTask

class DMTSChartView(context: Context) : RelativeLayout(context) {
    private var calcTimer: Timer? = null
    var chartInnerView: DChartInnerView? = null; private set
    private var dataCount = 0
    private var drawScrollBarTimer: Timer? = null
    private var drawTimer: Timer? = null
    private var lastTimestamp: Long = 0
    private var lastTimestampForCalc: Long = 0
    private lateinit var scrollView: DChartScrollView
    private lateinit var periodType: PeriodType
    private var periodVal = 0
    private var dataManager = DChartDataManager()
    private var codeCalcMap = HashMap<String, DCalc>()
    private val scrollBarTimeInterval: Long = 2000
    private var scrollBarTimestamp: Long = 0

    fun setGlobalFont(_fontMap: HashMap<String, Typeface>) {
        DChartUtil.normalTypeface = _fontMap["normal"] ?: DChartUtil.defaultNormalTypeface
        DChartUtil.mediumTypeface = _fontMap["medium"] ?: DChartUtil.defaultMediumTypeface
        DChartUtil.boldTypeface = _fontMap["bold"] ?: DChartUtil.defaultBoldTypeface

        // The cache is cleared after the typefaces change; missing map keys fall back to the
        // default typefaces.
        DChartUtil.clearCache()
    }

    internal fun requestDrawChart() {
        val curTimestamp = System.currentTimeMillis()

        // Redraws are throttled to one per drawTimeInterval; a request inside the interval
        // schedules one deferred redraw instead of being dropped.
        if (curTimestamp - lastTimestamp >= DChartUtil.drawTimeInterval) {
            lastTimestamp = curTimestamp

            drawChart()
        } else {
            // At most one deferred redraw is pending while drawTimer is set; drawChart clears it.
            if (drawTimer == null) {
                Timer().also { timer ->
                    drawTimer = timer

                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                chartInnerView?.postInvalidate()
                            }
                        },
                        DChartUtil.drawTimeInterval
                    )
                }
            }
        }
    }

    private fun drawChart() {
        chartInnerView?.apply {
            resetContentSize(false)
            postInvalidate()
        } ?: return

        drawTimer?.cancel()
        drawTimer = null
    }

    private fun requestMakeDataForReal() {
        val calcLimitTime = DChartUtil.calcTimeInterval
        val curTimestamp = System.currentTimeMillis()

        // Same throttling as drawing, but for recalculation, using calcTimeInterval.
        if (curTimestamp - lastTimestampForCalc >= calcLimitTime) {
            lastTimestampForCalc = curTimestamp

            makeDataForReal()
        } else {
            if (calcTimer == null) {
                Timer().also { timer ->
                    calcTimer = timer

                    timer.schedule(
                        object : TimerTask() {
                            override fun run() {
                                // The timer thread cannot touch the view, so recalculation is
                                // posted to the UI thread.
                                mainActivity.runOnUiThread(
                                    object : Runnable {
                                        override fun run() {
                                            makeDataForReal()
                                        }
                                    }
                                )

                                calcTimer = null
                            }
                        },
                        calcLimitTime
                    )
                }
            }
        }
    }

    private fun makeDataForReal() {
        // Tick charts drop their oldest entries once the data count limit is reached
        if (periodType == PeriodType.PERIOD_TICK && DChartUtil.dataCountLimit <= dataCount) {
            (dataCount - DChartUtil.dataCountLimit).also { removeCount ->
                dataManager.removeChartDataFromFirst(dataCode, periodType, periodVal, removeCount)
                // dataCount must be refreshed after the removal so the next limit check sees the
                // trimmed size.
                updateDataCount()

                shownBlocks.forEach { block ->
                    block.graphs.forEach { graph ->
                        (0 until ((graph as DGraph).indicatorDataCount.takeIf { it >= 0 } ?: graph.draws.size)).forEach { idx ->
                            graph.getIndicatorData(idx)?.also {
                                it.removeFirst(removeCount)
                                graph.setIndicatorData(idx, it)
                            }
                        }
                    }
                }
            }
        }

        codeCalcMap.keys.forEach { code ->
            codeCalcMap[code]?.apply {
                // Each calculator's series are reloaded from the current chart data.
                d.v = getDataArrayList(code, ChartDataType.DATE_TIME, false)

                o.v = getDataArrayList(code, ChartDataType.OPEN, false)
                h.v = getDataArrayList(code, ChartDataType.HIGH, false)
                l.v = getDataArrayList(code, ChartDataType.LOW, false)
                c.v = getDataArrayList(code, ChartDataType.CLOSE, false)

                v.v = getDataArrayList(code, ChartDataType.VOLUME, false)
                amount.v = getDataArrayList(code, ChartDataType.AMOUNT, false)
            }
        }

        shownBlocks.forEach { it.makeDataForReal() }

        calcTimer?.cancel()
        calcTimer = null
    }

    fun setRefreshRate(f: Float) {
        // f is in frames per second, e.g. 20 gives a 50 ms interval.
        DChartUtil.drawTimeInterval = (1000 / f).toLong()
    }

    fun setCalcTimeInterval(f: Float) {
        // f is in seconds, e.g. 0.5 gives 500 ms.
        DChartUtil.calcTimeInterval = (f * 1000).toLong()
    }

    fun setDataCountLimit(i: Int) {
        DChartUtil.dataCountLimit = i
    }

    /**
     * Both invalidate paths go through the throttle rather than redrawing immediately.
     */
    override fun postInvalidate() {
        requestDrawChart()
    }

    override fun invalidate() {
        requestDrawChart()
    }

    fun isShowingScrollBar(): Boolean {
        // The scroll bar stays visible for the whole zoom, regardless of the timestamp.
        if (scrollView.isZooming) {
            return true
        }

        return scrollBarTimestamp >= System.currentTimeMillis()
    }

    fun showScrollBar() {
        // Each call extends visibility to 2 s from now; cancelling the previous timer leaves only
        // the latest hide pending.
        scrollBarTimestamp = System.currentTimeMillis() + scrollBarTimeInterval

        drawScrollBarTimer?.cancel()
        Timer().also { timer ->
            drawScrollBarTimer = timer

            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        // Expires the visibility window, then redraws on the UI thread so the bar
                        // disappears.
                        scrollBarTimestamp = System.currentTimeMillis()

                        mainActivity.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    chartInnerView?.postInvalidate()
                                }
                            }
                        )

                    }
                },
                scrollBarTimeInterval
            )
        }
    }

    val chartBlockIndex: Int
        get() = 0

    val chartGraphIndex: Int
        get() = 0

    /**
     * Every price starts as NaN, and any comparison with NaN is false.
     */
    class CodePriceData {
        var openPrice = Double.NaN
        var highPrice = Double.NaN
        var lowPrice = Double.NaN
        var closePrice = Double.NaN

        var prevOpenPrice = Double.NaN
        var prevHighPrice = Double.NaN
        var prevLowPrice = Double.NaN
        var prevClosePrice = Double.NaN

        var upperLimitPrice = Double.NaN
        var lowerLimitPrice = Double.NaN

        var upperVIPrice = Double.NaN
        var lowerVIPrice = Double.NaN

        var basePrice = Double.NaN
    }

    class CodeData {
        var title = ""
        var tickSeq = 0
        var isFirstData = false
        var isLastData = false
        var isContainTradingValue = false
        var isContainTradingVolume = false
        var numStepType = ""
        var dotCount = "0"
        var prefix = ""
        var suffix = ""
        var marketBreakTimeStart = 0
        var marketBreakTimeEnd = 0
        var atsRegularMarketOnly = false
        var marketOpenTime = 90000
        var marketCloseTime = 153000
    }

    enum class PeriodType(val value: Int) {
        PERIOD_TICK(0),
        PERIOD_SECOND(1),
        PERIOD_MINUTE(2),
        PERIOD_HOUR(3),
        PERIOD_DAY(4),
        PERIOD_WEEK(5),
        PERIOD_MONTH(6),
        PERIOD_QUARTER(7),
        PERIOD_YEAR(8);

        companion object {
            /**
             * An unknown rawValue throws NoSuchElementException.
             */
            fun init(rawValue: Int) = values().first { it.value == rawValue }
        }
    }

    class ChartDataType {
        companion object {
            const val CLOSE = 0
            const val OPEN = 1
            const val HIGH = 2
            const val LOW = 3
            const val LOWHIGH = 4
            const val TYPICAL = 5
            const val VOLUME = 6
            const val AMOUNT = 7
            const val DATE = 8
            const val TIME = 9
            const val DATE_TIME = 10
            const val DATE_EMPTYTIME = 11
        }
    }

}
