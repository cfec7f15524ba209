/*
 * Draws a line chart of close prices from the inherited candle data, together with a base line.
 * Each draw rebuilds the price range from the finite close prices and basePrice. It spaces
 * drawDataCount slots evenly across the line area and joins the finite points into one stroked
 * path. Real-time data from the core triggers a redraw once any candle exists.
 */
package com.obvatro.component

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.graph.DSimpleCandleGraph

class DSimpleLineGraph : DSimpleCandleGraph(),
    DCommonCompProtocol {
    @JvmField
    val path: Path = Path()
    @JvmField
    val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.isAntiAlias = true
        paint.isDither = true

        // The graph always starts out with minute periods.
        periodType = PeriodType.PERIOD_MINUTE
    }

    /**
     * 차트 시작전 상태를 만든다.
     */
    override fun clearDataD() {
        // A NaN basePrice stays out of the range until a new base price is set.
        basePrice = Double.NaN

        super.clearDataD()
    }

    /**
     * 데이터들의 Max, Min을 만들어 낸다.
     */
    override fun makeDataMinMax() {
        // If no close price is finite and basePrice is NaN, max stays negative infinity and min
        // stays positive infinity.
        maxValue = Double.NEGATIVE_INFINITY
        minValue = Double.POSITIVE_INFINITY

        for (i in 0 until candleDataArray.size) {
            if (!candleDataArray[i].closePrice.isNaN() && !candleDataArray[i].closePrice.isInfinite()) {
                maxValue = Math.max(candleDataArray[i].closePrice, maxValue)
                minValue = Math.min(candleDataArray[i].closePrice, minValue)
            }
        }

        // The range grows to hold basePrice, so closes of 100 to 110 with a basePrice of 95 give a
        // min of 95.
        if (!basePrice.isNaN() && !basePrice.isInfinite()) {
            maxValue = Math.max(basePrice, maxValue)
            minValue = Math.min(basePrice, minValue)
        }
    }

    /**
     * 실제 그리기 수행 메소드
     */
    override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)

        if (drawDataCount <= 0) {
            return
        }

        path.reset()

        // The range is rebuilt on every draw before makeVertUnit, so the scale follows the latest
        // data.
        makeDataMinMax()
        makeVertUnit()

        val actualValueCount = candleDataArray.size
        var startIndex = 0
        // With fewer candles than slots the data is right-aligned: 10 slots and 7 candles give a
        // startIndex of 3, so slot 3 shows candle 0. With more candles than slots, only the first
        // drawDataCount candles are drawn.
        if (drawDataCount > actualValueCount) {
            startIndex = drawDataCount - actualValueCount
        }

        // 기본선 그린다.
        drawBaseLine(_canvas)

        var x: Float = availableRectForLine.left
        val dx: Float = availableRectForLine.width() / (drawDataCount - 1)

        // line을 Path에 담는다.
        // Only the first valid point starts the path. Skipped NaN or infinite points do not break
        // it, so the line joins across them.
        var pathStarted: Boolean = true
        for (i in 0 until drawDataCount) {
            if (i < startIndex || i - startIndex >= actualValueCount) {
                x += dx // 실제 데이터가 없으면 그릴 필요가 없다.
                continue
            }

            val price: Double = candleDataArray[i - startIndex].closePrice

            if (price.isNaN() || price.isInfinite()) {
                x += dx
                continue
            }

            // maxValue maps to the top edge, and each price unit below it moves the point down by
            // vertUnit pixels.
            val y =
                (availableRectForLine.top + (maxValue - price) * vertUnit).toFloat()

            if (pathStarted) {
                pathStarted = false
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }

            x += dx
        }

        // 개별 Line을 그린다.
        paint.strokeJoin = Paint.Join.ROUND
        // Setting these on every draw means a changed lineWidth or lineColor shows on the next
        // redraw.
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = lineWidth
        paint.color = lineColor
        _canvas.drawPath(path, paint)
    }

    /*******************************************************************************
     * Runtime <-> Core
     */
    /**
     * Core에서 전달되어온 차트 초기 데이터를 적용한다.
     */
    override fun setChartDataD(_jsonString: String) {
        super.setChartDataD(_jsonString)
    }

    /**
     * Core에서 실시간을 적용한다.
     */
    override fun setRealDataD(_jsonString: String) {
        super.setRealDataD(_jsonString)

        // Redraws only when at least one candle exists.
        if (candleDataArray.size > 0) {
            super.redrawD()
        }
    }
}
