package com.obvatro.heromts.chart.graph

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.DMTSChartView.PeriodType
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.util.DChartGlobalImage
import com.obvatro.heromts.chart.util.DChartUtil
import kotlin.math.max
import kotlin.math.min

open class DGraph() {
    private lateinit var chartView: DMTSChartView
    private var animatedPercent: Float = 0.0f
    private var isUpdateListenerAdded: Boolean = false
    /**
     * Both startAnimation and stopAnimation throw if this has not been assigned before they are
     * called.
     */
    private lateinit var valueAnimator: ValueAnimator
    private val tradingHistoryTouchRects: ArrayList<RectF> = ArrayList<RectF>()
    private val tradingHistoryTouchPairs: ArrayList<Pair<Int, Int>> = ArrayList<Pair<Int, Int>>()
    private var animationDuration: Long = 0L
    private var animationRepeatCount: Int = 0
    private var animationTiming: Int = 0
    private var minValue: Double = 0.0
    private var maxValue: Double = 0.0

    //KatchMinMax
    private fun applyKatchMinMax() {
        val code: String = getDataCode()

        val katchPriceData: ArrayList<ArrayList<Double>> = ArrayList<ArrayList<Double>>()
        // If any configured signal type has no data, the whole range is left unchanged, not just
        // that type's contribution.
        chartView.config.katchSignalTypes.forEach {
            val data: ArrayList<Double>? = chartView.getIndicatorData(code, "KatchPrice${it}")
            if (data == null) {
                return@applyKatchMinMax
            }

            katchPriceData.add(data)
        }

        katchPriceData.forEach {
            for (drawIndex in 0 until chartView.drawDataCount) {
                val index: Int = chartView.drawDataIndex + drawIndex
                if (index < 0 || index >= it.size) {
                    continue
                }

                if (it[index].isNaN() || it[index].isInfinite()) {
                    continue
                }

                // This only widens the existing min/max and never narrows it, so the base range
                // must already be set before this runs.
                maxValue = max(it[index], maxValue)
                minValue = min(it[index], minValue)
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Katch 매매신호
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun drawKatchSignal(_canvas: Canvas) {
        // If any of the four images is missing, nothing is drawn for any signal type.
        val katchBuyDrawable1: Drawable = DChartGlobalImage.katchSignalDrawable1 ?: return
        val katchBuyDrawable2: Drawable = DChartGlobalImage.katchSignalDrawable2 ?: return
        val katchBuyDrawable3: Drawable = DChartGlobalImage.katchSignalDrawable3 ?: return
        val katchBuyDrawable4: Drawable = DChartGlobalImage.katchSignalDrawable4 ?: return
        val drawables: Array<Drawable> =
            arrayOf(katchBuyDrawable1, katchBuyDrawable2, katchBuyDrawable3, katchBuyDrawable4)

        val code: String = getDataCode()

        val katchPriceData: ArrayList<ArrayList<Double>> = ArrayList<ArrayList<Double>>()
        chartView.config.katchSignalTypes.forEach {
            val data: ArrayList<Double>? = chartView.getIndicatorData(code, "KatchPrice${it}")
            if (data == null) {
                return@drawKatchSignal
            }

            katchPriceData.add(data)
        }

        //magic number
        val minSize: Float = 12.5f * DChartUtil.displayDensity
        val maxSize: Float = 20f * DChartUtil.displayDensity

        katchPriceData.forEachIndexed { typeIndex, data ->
            //draw bar
            var x: Double = chartView.xpOrg.toDouble()
            for (drawIndex in 0 until chartView.drawDataCount) {
                val index: Int = chartView.drawDataIndex + drawIndex
                // Bars before the start of the data still move x along, so that later bars stay
                // aligned with the axis.
                if (index < 0) {
                    x += chartView.barSpace
                    continue
                } else if (index >= data.size) {
                    break
                }

                val barSpace: Double = chartView.getBarSpace(index).toDouble()

                // The icon follows the bar width, clamped to 12.5dp..20dp. At density 2 with a bar
                // space of 10, max(25, 10) = 25 and min(40, 25) = 25, so the icon is 25px.
                val size: Float = min(maxSize, max(minSize, 1.0f * barSpace.toFloat()))
                val height: Float = 1.0f * size

                val data: Double = data[index]
                if (data.isNaN() || data.isInfinite()) {
                    x += chartView.barSpace
                    continue
                }

                val pointY: Float = getPointYByValue(data)

                val pointX: Float = ((barSpace - size) / 2 + x).toFloat()

                //첫 번째 신호 타입은 가격 아래, 나머지는 가격 위에 표시
                if (typeIndex == 0) {
                    val rectF = RectF(pointX, pointY, pointX + size, pointY + height)
                    DChartUtil.drawImageInRect(_canvas, rectF, katchBuyDrawable1)
                } else {
                    val rectF = RectF(pointX, pointY - height, pointX + size, (pointY - height) + height)
                    DChartUtil.drawImageInRect(_canvas, rectF, drawables[typeIndex])
                }

                x += barSpace
            }
        }
    }

    //매매이력 만들기
    private fun makeTradingHistoryData() {
        val code: String = getDataCode()
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        // Trading history is only built for daily charts and for 1, 3 or 5 minute charts; every
        // other period leaves TradingIndex unset.
        if (!isDaily && !isSupportTime) {
            return
        }

        val dataSize: Int = chartData.size

        // One slot per chart bar, with NaN meaning no trade on that bar. A slot otherwise holds
        // the index of the bar's first matching record in the TradingHistory list.
        val data: ArrayList<Double> = ArrayList<Double>(dataSize).also {
            repeat(dataSize) { _ ->
                it.add(Double.NaN)
            }
        }

        //마지막으로 찾은 위치부터 검색
        var lastJIndex: Int = 0
        for (i in 0 until dataSize) {
            val savedChartData: DChartDataManager.ChartData = chartData[i]

            // The search resumes at the last match rather than the one after it, so one record can
            // serve several bars. This relies on both lists being in the same ascending date/time
            // order; a record earlier than lastJIndex is never found again.
            for (j in lastJIndex until tradingHistoryData.size) {
                val newsData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == newsData.date
                // Integer division drops the last two digits, so two times that differ only there
                // count as the same minute, e.g. 93015 / 100 = 930 = 93059 / 100.
                val isSameMinute: Boolean = savedChartData.time / 100 == newsData.time / 100
                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    data[i] = j.toDouble()
                    lastJIndex = j
                    break
                }
            }
        }

        chartView.setIndicatorData(getDataCode(), "TradingIndex", data)
    }

    //MinMax
    private fun applyTradingHistoryMinMax() {
        val code: String = getDataCode()

        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val tradingIndexData: ArrayList<Double> = chartView.getIndicatorData(getDataCode(), "TradingIndex") ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        if (!isDaily && !isSupportTime) {
            return
        }

        for (drawIndex in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + drawIndex
            if (index < 0 || index >= tradingIndexData.size) {
                continue
            }

            if (tradingIndexData[index].isNaN() || tradingIndexData[index].isInfinite()) {
                continue
            }

            val savedChartData: DChartDataManager.ChartData = chartData[index]
            // Starts at the first matching record stored for this bar and takes the run of
            // consecutive matches. The first non-matching record ends the scan, so the records
            // must be grouped by date and time.
            for (j in tradingIndexData[index].toInt() until tradingHistoryData.size) {
                val newsData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == newsData.date
                val isSameMinute: Boolean = savedChartData.time / 100 == newsData.time / 100

                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    val newsHeightPoint: Double? = newsData.value2.toDoubleOrNull()

                    if (newsHeightPoint != null) {
                        maxValue = max(newsHeightPoint, maxValue)
                        minValue = min(newsHeightPoint, minValue)
                    }

                    continue
                }

                break
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  매매이력
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun drawTradingHistory(_canvas: Canvas) {
        val buyImageOn: Drawable = DChartGlobalImage.tradingHistoryBuyOnDrawable ?: return
        val buyImageOff: Drawable = DChartGlobalImage.tradingHistoryBuyOffDrawable ?: return
        val sellImageOn: Drawable = DChartGlobalImage.tradingHistorySellOnDrawable ?: return
        val sellImageOff: Drawable = DChartGlobalImage.tradingHistorySellOffDrawable ?: return

        val buyImageWidth: Float = 13f * DChartUtil.displayDensity
        val buyImageHeight: Float = 30f * DChartUtil.displayDensity
        val buyImageSpacing: Float = 5f * DChartUtil.displayDensity

        // Cleared before any early return, so a frame that draws nothing also leaves no stale hit
        // areas.
        tradingHistoryTouchPairs.clear()
        tradingHistoryTouchRects.clear()

        val code: String = getDataCode()
        val chartData: ArrayList<DChartDataManager.ChartData> = chartView.getChartData(code) ?: return
        val tradingHistoryData: ArrayList<DChartDataManager.ExtraData> = chartView.dataManager.getExtraData(code, "TradingHistory") ?: return
        val tradingIndexData: ArrayList<Double> = chartView.getIndicatorData(getDataCode(), "TradingIndex") ?: return

        val isDaily: Boolean = chartView.periodType == PeriodType.PERIOD_DAY
        val isSupportTime: Boolean = chartView.periodType == PeriodType.PERIOD_MINUTE && (chartView.periodVal == 1 || chartView.periodVal == 3 || chartView.periodVal == 5)
        if (!isDaily && !isSupportTime) {
            return
        }

        //draw data
        var x: Double = chartView.xpOrg.toDouble()
        for (drawIndex in 0 until chartView.drawDataCount) {
            val index: Int = chartView.drawDataIndex + drawIndex
            if (index < 0) {
                x += chartView.barSpace
                continue
            } else if (index >= tradingIndexData.size) {
                break
            }

            val barSpace: Double = chartView.getBarSpace(index).toDouble()

            //TODO:size magic number
            val widthSize: Float = min(buyImageHeight, max(buyImageWidth, (barSpace * 0.75f).toFloat()))
            val width: Double = widthSize.toDouble()
            val height: Double = width * 1.25

            if (tradingIndexData[index].isNaN() || tradingIndexData[index].isInfinite()) {
                x += barSpace
                continue
            }

            val savedChartData: DChartDataManager.ChartData = chartData[index]
            // Scanning starts at the first matching record stored for this bar. It runs to the end
            // of the list without stopping at a non-matching record, so every later record with
            // the same date (and minute) is drawn on this bar.
            for (j in tradingIndexData[index].toInt() until tradingHistoryData.size) {
                val tradeData: DChartDataManager.ExtraData = tradingHistoryData[j]

                val isSameDate: Boolean = savedChartData.date == tradeData.date
                val isSameMinute: Boolean = savedChartData.time / 100 == tradeData.time / 100

                if ((isDaily && isSameDate) || (isSupportTime && isSameDate && isSameMinute)) {
                    val buyOrSell: Double? = tradeData.value1.toDoubleOrNull()    //value1은 매수(1),매도(0) 구분자임
                    val newsHeightPoint: Double? = tradeData.value2.toDoubleOrNull()

                    if (buyOrSell == null || newsHeightPoint == null) {
                        continue
                    }

                    val pointY: Float = getPointYByValue(newsHeightPoint)
                    val pointX: Double = x + (barSpace - width) / 2

                    val isOn: Boolean = tradeData.text1.isNotEmpty()

                    //매수,매도 화살표
                    if (buyOrSell == 1.0) {
                        val rectF = RectF(pointX.toFloat(), pointY, pointX.toFloat() + widthSize, (pointY + height).toFloat())

                        if (isOn) {
                            DChartUtil.drawImageInRect(_canvas, rectF, buyImageOn)
                        } else {
                            DChartUtil.drawImageInRect(_canvas, rectF, buyImageOff)
                        }

                        //터치이벤트 - 매매이력
                        tradingHistoryTouchPairs.add(Pair(j, index))
                        tradingHistoryTouchRects.add(DChartUtil.getHitTestRect(rectF, buyImageSpacing))
                    }

                    if (buyOrSell == 0.0) {
                        val rectF = RectF(pointX.toFloat(), (pointY - height).toFloat(), pointX.toFloat() + widthSize, ((pointY - height).toFloat() + height).toFloat())

                        if (isOn) {
                            DChartUtil.drawImageInRect(_canvas, rectF, sellImageOn)
                        } else {
                            DChartUtil.drawImageInRect(_canvas, rectF, sellImageOff)
                        }

                        //터치이벤트 - 매매이력
                        tradingHistoryTouchPairs.add(Pair(j, index))
                        tradingHistoryTouchRects.add(DChartUtil.getHitTestRect(rectF, buyImageSpacing))
                    }
                }
            }

            x += barSpace
        }

        if (DChartUtil.isDebug) {
            tradingHistoryTouchRects.forEach {
                DChartUtil.drawRect(_canvas, it, Color.RED, DChartUtil.getMinimumLineWidth().toFloat())
            }
        }
    }

    //매매이력 터치
    fun getTouchedTradingHistoryIndexPair(_point: PointF): Pair<Int, Int> {
        // Walks backwards so that, where hit areas overlap, the last one drawn (the one on top)
        // wins. Pair(-1, -1) means nothing was hit.
        for (i in tradingHistoryTouchRects.size - 1 downTo 0) {
            val rect: RectF = tradingHistoryTouchRects[i]
            if (rect.contains(_point.x, _point.y)) {
                return tradingHistoryTouchPairs[i]
            }
        }
        return Pair(-1, -1)
    }



    fun startAnimation() {
        // The listener is added only once. Each added listener would request its own redraw on
        // every frame.
        if (!isUpdateListenerAdded) {
            valueAnimator.addUpdateListener {
                // The animator's value is read as a Float from 0 to 100 and scaled here to 0..1.
                animatedPercent = it.animatedValue as Float / 100f
                chartView.requestDrawChart()
            }
            isUpdateListenerAdded = true
        }

        animatedPercent = 0f
        // A timing value outside 0..3 keeps whatever interpolator was set before.
        when (animationTiming) {
            0 -> valueAnimator.interpolator = LinearInterpolator()
            1 -> valueAnimator.interpolator = AccelerateInterpolator()
            2 -> valueAnimator.interpolator = DecelerateInterpolator()
            3 -> valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        }
        valueAnimator.duration = animationDuration
        //Animation 1회 실행시 repeatCount가 0으로 설정됨  1이면 2회, 2면 3회, 3이면 4회
        //0으로 설정입력시에도 1회 실행되도록 설계됨
        valueAnimator.repeatCount = max(0, animationRepeatCount - 1)

        valueAnimator.start()
    }


    fun stopAnimation() {
        // Cancelling leaves animatedPercent at its last value; it is reset to 0 only by
        // startAnimation.
        valueAnimator.cancel()
    }
}
