package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * DGraph — 그래프 계산 + 렌더링 통합 클래스
 */
open class DGraph {

    // ═════════════════════════════════════════════════════
    //  1. 파라미터 / 상태
    // ═════════════════════════════════════════════════════

    /** 지표가 속한 차트 블록 */
    private var block: DBlock? = null

    private lateinit var paint: Paint
    private lateinit var path: Path
    private lateinit var config: DGraphConfig
    private lateinit var chartView: DMTSChartView

    private lateinit var expressionIndexes: Array<Int>
    private var fontSize = 0f

    // 클라우드 그리기용 색상
    private lateinit var cloudDnColor: String
    private lateinit var cloudUpColor: String


    fun drawHatchedCloud(_canvas: Canvas) {
        val block = block ?: return

        var sourceIdxUpper = 3
        var sourceIdxLower = 4

        // With two or more expressions, the position of expression 3 or 4 becomes the data source.
        // Otherwise sources 3 and 4 are used directly.
        if (expressionIndexes.size >= 2) {
            expressionIndexes.forEachIndexed { index, value ->
                if (value == 3) sourceIdxUpper = index
                else if (value == 4) sourceIdxLower = index
            }
        }

        val uplineData = getIndicatorData(sourceIdxUpper) ?: return
        val dnlineData = getIndicatorData(sourceIdxLower) ?: return

        // ── 클라우드 색상 ──
        var colorUp = DChartUtil.hexStringToColorInt(cloudUpColor)
        var colorDn = DChartUtil.hexStringToColorInt(cloudDnColor)
        // Only the lower index is checked against drawColors. When drawColors is long enough both
        // colors come from it, and otherwise the cloud colors stay.
        if (config.drawColors.size > sourceIdxLower) {
            val upColorStr = config.drawColors[sourceIdxUpper]
            colorUp = DChartUtil.hexStringToColorInt(upColorStr)
            val dnColorStr = config.drawColors[sourceIdxLower]
            colorDn = DChartUtil.hexStringToColorInt(dnColorStr)
        }

        val rect = block.rect
        var posXStart = chartView.xpOrg
        val (maxVal, _, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)

        for (i in 0 until chartView.drawDataCount) {
            val drawIndex = chartView.drawDataIndex + i

            // 데이터 범위 밖 인덱스는 간격만큼 전진
            if (drawIndex < 0) {
                posXStart += chartView.barSpace
                continue
            }

            if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) {
                posXStart += chartView.barSpace
                continue
            }

            val uplineValue = uplineData[drawIndex]
            val dnlineValue = dnlineData[drawIndex]

            // 로그 스케일 적용
            val uplineValueToDraw = if (config.isLog) DChartUtil.getLog(uplineValue) else uplineValue
            val dnlineValueToDraw = if (config.isLog) DChartUtil.getLog(dnlineValue) else dnlineValue

            val barSpace = chartView.getBarSpace(drawIndex)

            if (uplineValueToDraw.isNaN() || uplineValueToDraw.isInfinite() ||
                dnlineValueToDraw.isNaN() || dnlineValueToDraw.isInfinite()) {
                posXStart += barSpace
                continue
            }

            // Offset from the top of the value range. Reversed charts measure it up from the
            // bottom padding instead.
            val y1 = (maxVal - uplineValueToDraw) * vertUnit
            val y2 = (maxVal - dnlineValueToDraw) * vertUnit

            val pixelY1 = if (config.isReverse)
                rect.bottom - block.paddingBottom - y1
            else
                rect.top + block.paddingTop + y1

            val pixelY2 = if (config.isReverse)
                rect.bottom - block.paddingBottom - y2
            else
                rect.top + block.paddingTop + y2

            // The color is chosen from the drawn values, after the log scale is applied.
            val lineColor = if (uplineValueToDraw > dnlineValueToDraw) colorUp else colorDn

            // [중앙 계산] 현재 바 영역의 중앙
            val halfBar = barSpace / 2
            // E.g. posXStart 100 and barSpace 10 put the line at x 105, and posXStart then moves
            // to 110.
            val currentCenterX = posXStart + halfBar

            // 선 그리기 (두께 1f)
            DChartUtil.drawLine(
                _canvas,
                PointF(currentCenterX.toFloat(), pixelY1.toFloat()),
                PointF(currentCenterX.toFloat(), pixelY2.toFloat()),
                lineColor,
                DChartUtil.applyDensity(1f)
            )

            // [중요] 다음 바를 위해 오른쪽 끝으로 이동
            posXStart += barSpace
        }
    }

    fun drawFilledCloud(_canvas: Canvas) {
        val block = block ?: return

        // 1. 데이터 인덱스 및 컬러 설정
        var sourceIdxUpper = 3
        var sourceIdxLower = 4

        if (expressionIndexes.size >= 2) {
            expressionIndexes.forEachIndexed { index, value ->
                if (value == 3) sourceIdxUpper = index
                else if (value == 4) sourceIdxLower = index
            }
        }

        val uplineData = getIndicatorData(sourceIdxUpper) ?: return
        val dnlineData = getIndicatorData(sourceIdxLower) ?: return

        var colorUp = DChartUtil.hexStringToColorInt(cloudUpColor) // 윗줄 우세 구간 색상
        var colorDn = DChartUtil.hexStringToColorInt(cloudDnColor) // 아랫줄 우세 구간 색상

        if (config.drawColors.size > sourceIdxLower) {
            colorUp = DChartUtil.hexStringToColorInt(config.drawColors[sourceIdxUpper])
            colorDn = DChartUtil.hexStringToColorInt(config.drawColors[sourceIdxLower])
        }

        val rect = block.rect
        var posXStart = chartView.xpOrg // 캔들 시작 X 좌표
        val (maxVal, _, vertUnit) = DChartUtil.getMaxMinVertUnit(this, block)

        // 2. 채우기용 Path 생성 (구름 모양)
        path.reset()
        var isFirstPoint = true

        // --- [Loop 1] 상단 라인 경로 생성 ---
        for (i in 0 until chartView.drawDataCount) {
            val drawIndex = chartView.drawDataIndex + i

            if (drawIndex < 0) {
                posXStart += chartView.barSpace
                continue
            }

            if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) {
                posXStart += chartView.barSpace
                continue
            }

            val barSpace = chartView.getBarSpace(drawIndex)
            val uplineValue = uplineData[drawIndex]

            // A missing upper value leaves a gap in the outline but still uses up the bar's width.
            if (uplineValue.isNaN() || uplineValue.isInfinite()) {
                // 데이터가 없는 구간도 간격은 유지
                posXStart += barSpace
                continue
            }

            val drawVal = if (config.isLog) DChartUtil.getLog(uplineValue) else uplineValue
            val y = (maxVal - drawVal) * vertUnit

            val pixelY = if (config.isReverse)
                rect.bottom - block.paddingBottom - y
            else
                rect.top + block.paddingTop + y

            val halfBar = barSpace / 2
            val currentCenterX = posXStart + halfBar

            if (isFirstPoint) {
                path.moveTo(currentCenterX.toFloat(), pixelY.toFloat())
                isFirstPoint = false
            } else {
                path.lineTo(currentCenterX.toFloat(), pixelY.toFloat())
            }

            posXStart += barSpace
        }

        // --- [Loop 2] 하단 라인 경로 생성 (역순) ---
        for (i in chartView.drawDataCount - 1 downTo 0) {
            val drawIndex = chartView.drawDataIndex + i

            if (drawIndex < 0) {
                posXStart -= chartView.barSpace
                continue
            }

            if (drawIndex >= dnlineData.size) {
                posXStart -= chartView.barSpace
                continue
            }

            val barSpace = chartView.getBarSpace(drawIndex)
            val dnlineValue = dnlineData[drawIndex]

            if (dnlineValue.isNaN() || dnlineValue.isInfinite()) {
                posXStart -= barSpace
                continue
            }

            val drawVal = if (config.isLog) DChartUtil.getLog(dnlineValue) else dnlineValue
            val y = (maxVal - drawVal) * vertUnit

            val pixelY = if (config.isReverse)
                rect.bottom - block.paddingBottom - y
            else
                rect.top + block.paddingTop + y

            val halfBar = barSpace / 2
            // Mirrors loop 1. With posXStart 200 and barSpace 10 the point sits at x 195, the same
            // center loop 1 used for that bar.
            val currentCenterX = posXStart - halfBar

            path.lineTo(currentCenterX.toFloat(), pixelY.toFloat())

            posXStart -= barSpace
        }

        // 3. 교차점 찾기 (canvas를 찍기 전에 미리 계산)
        if (!isFirstPoint) {
            // Reached only when at least one upper point exists. close joins the last lower point
            // back to the first upper point.
            path.close()

            val crossedPoints = mutableListOf<PointF>()
            posXStart = chartView.xpOrg

            // --- [Loop 3] 교차점 찾기 ---
            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0) { posXStart += chartView.barSpace; continue }
                // The next bar is needed too, so the last bar with data is skipped.
                if (drawIndex + 1 >= uplineData.size || drawIndex + 1 >= dnlineData.size) { posXStart += chartView.barSpace; continue }

                val u1 = uplineData[drawIndex]
                val d1 = dnlineData[drawIndex]
                val u2 = uplineData[drawIndex + 1]
                val d2 = dnlineData[drawIndex + 1]

                val u1v = if (config.isLog) DChartUtil.getLog(u1) else u1
                val d1v = if (config.isLog) DChartUtil.getLog(d1) else d1
                val u2v = if (config.isLog) DChartUtil.getLog(u2) else u2
                val d2v = if (config.isLog) DChartUtil.getLog(d2) else d2

                // A cross is counted when up minus down changes sign between this bar and the
                // next. Because the comparisons are inclusive, equal values on either side also
                // count.
                val isCrossed = (u1v <= d1v && u2v >= d2v) || (u1v >= d1v && u2v <= d2v)
                val currentBarSpace = chartView.getBarSpace(drawIndex)
                val currentCenterX = posXStart + (currentBarSpace / 2)

                if (isCrossed) {
                    val barWidth = currentBarSpace
                    val x1 = currentCenterX
                    // The segment spans one bar width to the right of this bar's center. That is
                    // the next bar's center only when both bars have the same width.
                    val x2 = x1 + barWidth

                    val y1u = (maxVal - u1v) * vertUnit
                    val y2u = (maxVal - u2v) * vertUnit
                    val y1d = (maxVal - d1v) * vertUnit
                    val y2d = (maxVal - d2v) * vertUnit

                    fun getY(yv: Double): Double = if (config.isReverse) rect.bottom - block.paddingBottom - yv else rect.top + block.paddingTop + yv

                    val p1u = PointF(x1.toFloat(), getY(y1u).toFloat())
                    val p2u = PointF(x2.toFloat(), getY(y2u).toFloat())
                    val p1d = PointF(x1.toFloat(), getY(y1d).toFloat())
                    val p2d = PointF(x2.toFloat(), getY(y2d).toFloat())

                    val crossPoint = DChartUtil.getCrossedPoint(p1u, p2u, p1d, p2d)
                    if (crossPoint != null) crossedPoints.add(crossPoint)
                }
                posXStart += currentBarSpace
            }

            // --- [Loop 4] 색상 상태 계산 ---
            val states = IntArray(chartView.drawDataCount) { 0 }
            var fillStartIdx = -1
            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0 || drawIndex >= uplineData.size || drawIndex >= dnlineData.size) continue
                val u = uplineData[drawIndex]
                val d = dnlineData[drawIndex]
                // 1 means the upper line is above and -1 means below, while out-of-range bars stay
                // 0. NaN compares false both ways, so it falls into the equal branch.
                if (u > d) {
                    states[i] = 1
                }
                else if (u < d) {
                    states[i] = -1
                }
                else {
                    if (fillStartIdx == -1) fillStartIdx = i
                }
                // 값이 같았던 구간은 다음 상태로 채움
                if (states[i] != 0 && fillStartIdx != -1) {
                    for (k in fillStartIdx until i) states[k] = states[i]
                    fillStartIdx = -1
                }
            }

            // --- [Loop 5] 최종 렌더링 ---
            var colorChangeStart = -1
            var colorChangeEnd = -1

            for (i in 0 until chartView.drawDataCount) {
                val drawIndex = chartView.drawDataIndex + i
                if (drawIndex < 0) continue
                if (drawIndex >= uplineData.size || drawIndex >= dnlineData.size) continue

                val curr = states[i]
                val next = if (i + 1 < states.size) states[i + 1] else 0

                // Groups consecutive bars with the same state into one run. The run ends at i + 1
                // when the next state differs, including a 0.
                if (colorChangeStart < 0 && curr != 0) colorChangeStart = i
                if (colorChangeStart >= 0 && curr != next) colorChangeEnd = i + 1

                if (colorChangeEnd > 0) {
                    val rectStartIndex = maxOf(0, chartView.drawDataIndex + colorChangeStart)
                    val rectEndIndex = maxOf(0, chartView.drawDataIndex + colorChangeEnd)

                    var rectStartX = chartView.getPointXByIndex(rectStartIndex).toFloat()
                    var rectEndX = chartView.getPointXByIndex(rectEndIndex).toFloat()
                    val barW1 = chartView.getBarSpace(rectStartIndex)
                    val barW2 = chartView.getBarSpace(rectEndIndex)

                    for (crossPt in crossedPoints) {
                        // Moves a run edge to a crossing point lying within one bar width of it,
                        // so the color changes where the lines meet rather than on a bar boundary.
                        if (rectStartX - barW1 < crossPt.x && crossPt.x < rectStartX + barW1) rectStartX = crossPt.x
                        if (rectEndX - barW2 < crossPt.x && crossPt.x < rectEndX + barW2) rectEndX = crossPt.x
                    }

                    val topY = if (config.isReverse) rect.bottom - block.paddingBottom - rect.height() else rect.top + block.paddingTop
                    val clipRect = RectF(rectStartX, topY, rectEndX, rect.bottom)
                    val fillColor = if (curr > 0) colorUp else colorDn
                    paint.color = fillColor

                    _canvas.save()
                    _canvas.clipRect(clipRect)
                    // The whole closed path is drawn once per color run and only the clip changes,
                    // so path must not be reset between runs.
                    _canvas.drawPath(path, paint) // path가 초기화되지 않고 여전히 그 자리에 있어야 함
                    _canvas.restore()

                    // If the next bar has a color its run starts at once, so neighbouring runs
                    // share their border.
                    colorChangeStart = if (next != 0) i + 1 else -1
                    colorChangeEnd = -1
                }
            }

            // 7. 교차점 텍스트 표시 (디버그)
            if (DChartUtil.isDebug()) {
                crossedPoints.forEach { pt ->
                    DChartUtil.drawTextAt(
                        _canvas, pt.x, pt.y, "CROSSED",
                        fontSize, chartView.config.etcFontColor,
                        DChartUtil.ChartTextAlignment.LEFT
                    )
                }
            }
        }
    }

    private fun makeKatchData() {
        val dataCode = getDataCode()
        val katchHistory = chartView.dataManager.getExtraData(dataCode, "KatchHistory") ?: return
        val stockData = chartView.getChartData(dataCode) ?: return
        // Katch data is filled only for 1-minute bars, and other periods leave the indicator data
        // unchanged.
        if (chartView.periodType != DMTSChartView.PeriodType.PERIOD_MINUTE ||
            chartView.periodVal != 1) return // Katch 데이터는 1분봉에서만 계산
        for (i in 0 until chartView.config.katchSignalTypes.size) {
            val signal = chartView.config.katchSignalTypes[i]
            val buyPrices = ArrayList<Double>()
            val buyAmounts = ArrayList<Double>()
            var startIdx = 0
            for (stockIdx in stockData.indices) {
                // When the history is empty, every bar gets NaN.
                if (startIdx >= katchHistory.size) {
                    buyPrices.add(Double.NaN)
                    buyAmounts.add(Double.NaN)
                    continue
                }
                val bar = stockData[stockIdx]
                var find = false
                for (idx in startIdx until katchHistory.size) {
                    val katch = katchHistory[idx]
                    // Matches on date and on time with its last two digits dropped, e.g. 93015 and
                    // 93059 both give 930.
                    if (bar.date != katch.date || bar.time / 100 != katch.time / 100) continue

                    // A value that does not parse as a number is stored as NaN.
                    val katchPrice = katch.value1.toDoubleOrNull() ?: Double.NaN
                    val katchAmount = katch.value2.toDoubleOrNull() ?: Double.NaN
                    if (katch.value3 == signal) {
                        // Each bar keeps one slot per list. A later match for the same bar
                        // overwrites the earlier one, so the last matching entry wins.
                        if (buyPrices.size > stockIdx) buyPrices[stockIdx] = katchPrice else buyPrices.add(katchPrice)
                        if (buyAmounts.size > stockIdx) buyAmounts[stockIdx] = katchAmount else buyAmounts.add(katchAmount)
                        find = true
                    }
                    // The next bar resumes scanning from the last matching entry, so entries
                    // before it are not scanned again.
                    startIdx = idx
                }
                if (!find) {
                    buyPrices.add(Double.NaN)
                    buyAmounts.add(Double.NaN)
                }
            }
            // One price series and one amount series are stored per signal type, named after the
            // signal.
            val buyPriceName = "KatchPrice$signal"
            val buyAmountName = "KatchAmount$signal"
            chartView.setIndicatorData(dataCode, buyPriceName, buyPrices)
            chartView.setIndicatorData(dataCode, buyAmountName, buyAmounts)
        }
    }
}
