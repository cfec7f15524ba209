/*
 * Builds a volume-by-price overlay. It splits the price range of the visible closes into a
 * configured number of equal bands and adds each visible bar's volume to the band that holds its
 * close. It then lays out one horizontal bar per band, with its length scaled against the largest
 * band. drawBars calls formulate, which calls calcVolumeAtPrice, so the band arrays and rectangles
 * are rebuilt on every bar draw. drawText only reads what the latest formulate left behind. The
 * highest and lowest prices persist between calls and reset only when the visible start index
 * changes.
 */
package com.obvatro.heromts.chart.graph.type.chart

import android.graphics.Canvas
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.draw.DCandleDraw
import com.obvatro.heromts.chart.util.DChartUtil

import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min

/**
 * The inherited candle setup stays in build, while the volume bars are drawn only through drawBars
 * and drawText.
 */
open class DVolumeByPriceGraph(_chartView: DMTSChartView, _block: DBlock) : DCandleGraph(_chartView, _block) {
    /**
     * Index of the band that holds the last visible close, or -1 when none matches. That bar gets
     * an outline.
     */
    private var closePriceBarIndex = 0
    /**
     * Index of the band with the largest volume, or -1 when every band is zero. Its label also
     * shows the band's price range.
     */
    private var highestVolumeIndex = 0
    /**
     * Outline colour used when drawColors has fewer than five entries.
     */
    private var defaultCloseBarStrokeColor = "#000000"
    /**
     * Subtracted from the inner width, so the longest bar stops this far short of the right edge.
     */
    private var rightMargin = 0f
    /**
     * Removed from one edge of each bar so that neighbouring bands do not touch.
     */
    private var barGap = 0f
    private var textLeftMargin = 0f
    private var textRightMargin = 0f

    // 가격대의 데이터 목록
    private var minPriceData: Array<Double> = arrayOf()
    /**
     * Band i spans minPriceData[i]..maxPriceData[i], and each upper bound equals the next band's
     * lower bound.
     */
    private var maxPriceData: Array<Double> = arrayOf()
    private var volumeData: Array<Double> = arrayOf()

    // 최고점 거래량 기준 비율
    private var subPercentData: Array<Double> = arrayOf()
    // 전체 거래량 중 비율
    private var totalPercentData: Array<Double> = arrayOf()

    private val volumeBarRectArray: ArrayList<RectF> = ArrayList()

    /**
     * Refreshed in formulate. The first value is the price at the top of the block and the third
     * is pixels per price unit.
     */
    private var maxMinVertUnit: Triple<Double, Double, Double> = Triple(Double.NaN, Double.NaN, Double.NaN) // max, min, vertUnit

    // 표시 시작 인덱스가 바뀌면 최고/최저 가격을 다시 계산
    private var lastStartIndex = -1
    /**
     * These only widen while the start index stays the same. For example, zooming in without
     * scrolling keeps the earlier, wider range.
     */
    private var highestPrice = Double.NEGATIVE_INFINITY
    private var lowestPrice = Double.POSITIVE_INFINITY

    init {
        rightMargin = DChartUtil.applyDensity(10F)
        barGap = DChartUtil.applyDensity(1F)
        textLeftMargin = DChartUtil.applyDensity(5F)
        textRightMargin = DChartUtil.applyDensity(5F)
    }

    /**
     * Repeats the init values so that the pixel sizes follow a density change.
     */
    override fun applyDensity() {
        super.applyDensity()

        rightMargin = DChartUtil.applyDensity(10F)
        barGap = DChartUtil.applyDensity(1F)
        textLeftMargin = DChartUtil.applyDensity(5F)
        textRightMargin = DChartUtil.applyDensity(5F)
    }

    /**
     * Registers a single candle draw coloured with the base, up and down colours. The volume bars
     * are not part of draws.
     */
    override fun build() {
        val block = this.block ?: return
        this.draws.clear()
        this.drawTitles.clear()

        val colors = arrayListOf(this.config.drawColors[0], this.config.drawUpColors[0], this.config.drawDnColors[0])

        this.drawTitles.add("candle")

        val candleDraw = DCandleDraw(this.chartView, block, this, "")
        candleDraw.colors = colors
        this.addDraw(candleDraw)
    }

    private fun calcVolumeAtPrice() {
        val chartData = this.chartData ?: return

        // Variable 0 is the band count. Below 2, the arrays from the previous call are left
        // untouched.
        var variableValue = this.getVariableValue(0).toInt()
        if (variableValue < 2) {
            return
        }

        // Reallocated on every pass so that volumes never carry over from an earlier frame.
        minPriceData = Array(variableValue) { 0.0 }
        maxPriceData = Array(variableValue) { 0.0 }
        volumeData = Array(variableValue) { 0.0 }
        subPercentData = Array(variableValue) { 0.0 }
        totalPercentData = Array(variableValue) { 0.0 }

        var priceArr: ArrayList<Double> = ArrayList(chartData.map { it.closePrice })
        var volArr = chartData.map { it.volume }.toTypedArray()

        val startIndex = chartView.drawDataIndex
        val endIndex = chartView.drawDataIndex + chartView.drawDataCount
        val (highest, lowest) = this.getHighestLowest(priceArr, startIndex, endIndex)

        // A scroll changes the start index and discards the accumulated extremes.
        if (startIndex != lastStartIndex) {
            highestPrice = Double.NEGATIVE_INFINITY
            lowestPrice = Double.POSITIVE_INFINITY
        }

        lastStartIndex = startIndex

        highestPrice = max(highestPrice, highest)
        lowestPrice = min(lowestPrice, lowest)

        // For example, a highest price of 110, a lowest of 100 and 5 bands give rows = 2, so the
        // bands are 100–102, 102–104 and so on up to 108–110.
        var rows: Double = (highestPrice - lowestPrice) / variableValue
        // When all closes are equal, the volume and percent arrays stay at the zeros just
        // allocated.
        if (highestPrice == lowestPrice) {
            return
        }

        for (i in 0..<variableValue) {
            minPriceData[i] = lowestPrice + (i * rows)
            maxPriceData[i] = lowestPrice + ((i + 1) * rows)
        }

        // Walks only the visible window, skipping indexes before the data and stopping at its end.
        for (dataIndex in 0..<chartView.drawDataCount) {
            val index = chartView.drawDataIndex + dataIndex
            if (index < 0) continue
            if (index >= chartData.size) break

            val price = priceArr[index]
            val volume = volArr[index]
            // Bounds are inclusive, and the loop breaks at the first match, so a close exactly on
            // a shared bound is counted in the lower band.
            for (i in 0..<variableValue) {
                if (minPriceData[i] <= price && price <= maxPriceData[i]) {
                    volumeData[i] += volume
                    break
                }
            }
        }

        var highestVolume = -1.0
        var totalVolume = 0.0
        for (i in 0..<variableValue) {
            highestVolume = max(highestVolume, volumeData[i])
            totalVolume += volumeData[i]
        }

        // With no volume in any band, both percent arrays stay zero, which avoids dividing by
        // zero.
        if (highestVolume == 0.0) {
            return
        }

        // For example, volumes [10, 30, 20] give sub percents [0.33, 1, 0.67] and total percents
        // [0.17, 0.5, 0.33].
        for (i in 0..<variableValue) {
            // 최고점 기준 거래량 비율
            subPercentData[i] = volumeData[i] / highestVolume
            // 전체 거래량 기준 거래량 비율
            totalPercentData[i] = volumeData[i] / totalVolume
        }
    }

    /**
     * Turns the bands into pixel rectangles. Bar length comes from volume, and vertical position
     * comes from the band's price bounds.
     */
    override fun formulate() {
        val block = this.block ?: return

        calcVolumeAtPrice()

        val variableValue = this.getVariableValue(0).toInt()
        if (variableValue < 2) {
            return
        }

        val dataCode = this.config.dataCode
        val chartData = this.chartView.getChartData(dataCode)
        if (chartData == null || chartData.size <= 0) {
            return
        }

        // The last visible index is clamped into 0..size-1, and its close decides which band gets
        // the outline.
        var lastIndex = chartView.drawDataIndex + (chartView.drawDataCount - 1)
        if (lastIndex < 0) lastIndex = 0
        val lastClosePrice = chartData[if (lastIndex >= chartData.size) chartData.size - 1 else lastIndex].closePrice
        closePriceBarIndex = -1
        var moveValue = Double.NEGATIVE_INFINITY
        // With no break, a close on a shared bound marks the upper band here. The strict
        // comparison makes the first of several equal volumes the highest band.
        for (i in 0..<variableValue) {
            if (minPriceData[i].isNaN() || maxPriceData[i].isNaN()) {
                continue
            }

            if (minPriceData[i] <= lastClosePrice && lastClosePrice <= maxPriceData[i]) {
                closePriceBarIndex = i
            }

            if (moveValue < volumeData[i]) {
                moveValue = volumeData[i]
                highestVolumeIndex = i
            }
        }

        if (moveValue <= 0.0) highestVolumeIndex = -1
        // For example, an inner width of 300, a right margin of 10 and a top volume of 58 give 5
        // px per unit, so a band with 29 is drawn 145 px long.
        val xUnit: Double = if (moveValue > 0.0) (chartView.innerAreaRect.width() - rightMargin) / moveValue else 0.0
        maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)

        val max: Double = maxMinVertUnit.first
        val yUnit: Double = maxMinVertUnit.third

        val xValue: Double = chartView.innerAreaRect.left.toDouble()
        volumeBarRectArray.clear()
        for (i in 0..<variableValue) {
            var minPriceData: Double = this.minPriceData[i]
            var maxPriceData: Double = this.maxPriceData[i]
            val volumeData: Double = this.volumeData[i]

            // Band bounds pass through getLog on a log scale before they are projected with max
            // and yUnit.
            if (this.config.isLog) {
                minPriceData = DChartUtil.getLog(minPriceData)
                maxPriceData = DChartUtil.getLog(maxPriceData)
            }

            // Pixel distance of each band bound below the top price.
            val maxData: Double = (max - maxPriceData) * yUnit
            val minData: Double = (max - minPriceData) * yUnit

            var top: Double = 0.0
            var bottom: Double = 0.0
            // When reversed, offsets run up from the bottom padding and the gap comes off the
            // bar's top; otherwise they run down from the top padding and the gap comes off the
            // bottom.
            if (this.config.isReverse) {
                top = block.rect.bottom - block.paddingBottom - maxData - this.barGap
                bottom = block.rect.bottom - block.paddingBottom - minData
            } else {
                top = block.rect.top + block.paddingTop + maxData
                bottom = block.rect.top + block.paddingTop + minData - this.barGap
            }

            // Every bar starts at the inner left edge and grows rightward in proportion to its
            // volume.
            val barRect = RectF(xValue.toFloat(), top.toFloat(), (xValue + volumeData * xUnit).toFloat(), bottom.toFloat())
            volumeBarRectArray.add(barRect)
        }
    }

    /**
     * Recomputes the layout first, so the bars always match the current scroll position and
     * variables.
     */
    fun drawBars(_canvas: Canvas) {
        this.formulate()

        var barColor = DChartUtil.hexStringToColorInt(this.config.drawColors[0])
        var lastBarColor = DChartUtil.hexStringToColorInt(this.config.drawColors[0])
        var highestBarColor = DChartUtil.hexStringToColorInt(this.config.drawColors[0])
        var strokeColor = DChartUtil.hexStringToColorInt(this.defaultCloseBarStrokeColor)

        // Custom close, outline and highest colours apply only with at least five colours.
        // Otherwise every bar uses drawColors[0] with the default outline.
        if (this.config.drawColors.size >= 5) {
            lastBarColor = DChartUtil.hexStringToColorInt(this.config.drawColors[2])
            strokeColor = DChartUtil.hexStringToColorInt(this.config.drawColors[3])
            highestBarColor = DChartUtil.hexStringToColorInt(this.config.drawColors[4])
        }

        for (i in 0..<volumeBarRectArray.size) {
            val rectF = volumeBarRectArray[i]

            var bgColor = barColor

            // With colour type 1, the close band's colour takes priority when it is also the
            // highest-volume band.
            if (this.config.volumeByPriceColorType == 1) {
                if (i == closePriceBarIndex) {
                    bgColor = lastBarColor
                } else if (i == highestVolumeIndex) {
                    bgColor = highestBarColor
                }
            }

            DChartUtil.drawFillRect(_canvas, rectF, bgColor)

            // The outline is drawn whatever the colour type is.
            if (i == closePriceBarIndex) {
                DChartUtil.drawRect(_canvas, rectF, strokeColor, DChartUtil.getMinimumLineWidth().toFloat())
            }
        }
    }

    fun drawText(_canvas: Canvas) {
        if (!config.isTextVisible) return

        val dataCode = this.config.dataCode
        var xValue: Float = chartView.innerAreaRect.left
        var textColor: String = this.config.drawColors[1]

        for (i in 0..<volumeBarRectArray.size) {
            val rectF = volumeBarRectArray[i]
            // volumeData and the rectangles share indexes because both are sized by the band count
            // in formulate.
            val value = volumeData[i]
            val top = rectF.top
            val width = rectF.width()
            val height = rectF.height()

            var addText = ""
            if (i == highestVolumeIndex) {
                val decimalPoint: Int = chartView.getDecimalPoint(dataCode)
                // The range is shown upper bound first and rounded half-up to the data's decimal
                // places.
                addText = "(" + DChartUtil.getFormattedPrice(maxPriceData[i], decimalPoint, RoundingMode.HALF_UP) + " - " + DChartUtil.getFormattedPrice(minPriceData[i], decimalPoint, RoundingMode.HALF_UP) + ")"
            }

            var text: String = DChartUtil.getFormattedIndicatorValue(value, 0, false)

            // The share of total volume is shown as a percent, for example 0.5 becomes "50%".
            text += "(" + DChartUtil.getFormattedPercent(totalPercentData[i] * 100) + "%)" + addText

            var textSize = DChartUtil.getTextSize(text, fontSize)
            // Centres the text vertically within the bar's height.
            val yValue: Float = top + (height - textSize.height()) / 2

            // Alignment 0 draws from the left margin. Alignment 1 right-aligns at the bar's end.
            // Any other value draws no text.
            if (this.config.chartTextAlignment == 0) {
                DChartUtil.drawTextAt(_canvas,
                                        textLeftMargin + xValue,
                                        yValue,
                                        text,
                                        fontSize,
                                        textColor,
                                        DChartUtil.ChartTextAlignment.LEFT)
            } else if (this.config.chartTextAlignment == 1) {
                var alignedX = xValue + width - textRightMargin
                var alignment: DChartUtil.ChartTextAlignment = DChartUtil.ChartTextAlignment.RIGHT

                // For example, a 40 px bar with a 5 px margin puts alignedX 35 px in; 60 px of
                // text would pass the left margin, so it falls back to left alignment.
                if (alignedX - textSize.width() < xValue + textLeftMargin) {
                    alignedX = xValue + textLeftMargin
                    alignment = DChartUtil.ChartTextAlignment.LEFT
                }

                DChartUtil.drawTextAt(_canvas, alignedX, yValue, text, fontSize, textColor, alignment)
            }
        }
    }
}
