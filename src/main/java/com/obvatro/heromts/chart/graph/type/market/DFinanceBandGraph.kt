/*
 * Draws price bands for financial data. Each configured variable, such as "1.5x", becomes a
 * multiplier, and the series in slot 0 times each multiplier is stored in slots 5 onward, one slot
 * per band. build refreshes the multipliers after the base build, formulate derives the band
 * series, both min/max methods size the scale from band values alone, and draw turns each band
 * into a path. When the chart period equals the financial data period every bar is plotted.
 * Otherwise one point is placed per run of equal slot 1 values, which draws the bands as steps.
 */
package com.obvatro.heromts.chart.graph.type.market

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.util.DChartUtil

import kotlin.math.max
import kotlin.math.min

/**
 * 0번 데이터에 변수별 배율을 곱한 밴드들을 그리는 재무 그래프
 */
open class DFinanceBandGraph(_chartView: DMTSChartView, _block: DBlock) : DFinanceGraph(_chartView, _block) {

    /**
     * Holds one multiplier per band and is replaced as a whole by updateVariables. Its length must
     * cover bandCount, because formulate indexes it with that count.
     */
    var bandRates = arrayOf(0.0, 0.0, 0.0, 0.0, 0.0)
    var bandCount = 5

    fun updateVariables() {
        drawTitles = ArrayList(config.variableValues.toList())
        bandRates = config.variableValues.map {
            // Removing every "x" lets "1.5x" parse as 1.5. Text that is still not a number becomes
            // a multiplier of 0.0.
            it.replace("x", "").toDoubleOrNull() ?: 0.0
        }.toTypedArray()
        // The band count follows the number of variables, so it also bounds formulate and both
        // min/max scans.
        bandCount = config.variableValues.size
    }

    override fun build() {
        super.build()
        updateVariables()
    }

    override fun formulate() {
        super.formulate()

        //이동평균선이 존재해야만 계산이 가능하다
        getIndicatorData(0)?.let { movingAverageData ->
            for (i in 0 until bandCount) {
                getBandDataIndex(i).let { index ->
                    setIndicatorData(index, ArrayList(movingAverageData.map { it * bandRates[i] }.toList()))
                }
            }
        }
    }

    fun getBandDataIndex(i: Int) : Int {
        // Band i lives at slot i + 5, so band 0 is in slot 5 and slots 0 to 4 are never
        // overwritten by bands.
        return i + 5
    }

    //고가, 저가 체크 한다.
    override fun makeScreenMinMax() {
        // Because the scan starts from the infinities, a view with no finite band values leaves
        // max at negative infinity and min at positive infinity. Only band slots in the visible
        // window count here.
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        for (i in 0 until bandCount) {
            getIndicatorData(getBandDataIndex(i))?.let { bandData ->
                for (j in 0 until chartView.drawDataCount) {
                    val index = j + chartView.drawDataIndex

                    // drawDataIndex can be negative when the view scrolls before the first bar, so
                    // those leading positions are skipped.
                    if (index < 0) {
                        continue
                    }

                    if (index >= bandData.size) {
                        break
                    }

                    if (!bandData[index].isNaN() && !bandData[index].isInfinite()) {
                        maxValue = max(bandData[index], maxValue)
                        minValue = min(bandData[index], minValue)
                    }
                }
            }
        }
    }

    //고가, 저가 체크 한다.
    override fun makeDataMinMax() {
        // Follows the same rule as makeScreenMinMax but covers every stored band value, whatever
        // the visible window.
        super.maxValue = Double.NEGATIVE_INFINITY
        super.minValue = Double.POSITIVE_INFINITY

        for (i in 0 until bandCount) {
            getIndicatorData(getBandDataIndex(i))?.let { bandData ->
                for (j in 0 until bandData.size) {
                    if (!bandData[j].isNaN() && !bandData[j].isInfinite()) {
                        maxValue = max(bandData[j], maxValue)
                        minValue = min(bandData[j], minValue)
                    }
                }
            }
        }
    }

    override fun draw(_canvas: Canvas) {
        val block = block ?: return

        // Nothing is drawn unless slot 1 exists. Draw entry i uses band i and drawColors[i], so
        // drawColors needs at least as many entries as draws.
        getIndicatorData(1)?.let { movingAverageData ->    //본선 데이터
            //데이터 구해서 X, Y 좌표 만들기 및 패스 추가
            for (i in 0 until draws.size) {
                val draw = draws[i]
                val bandData = getIndicatorData(getBandDataIndex(i)) ?: continue
                val color = DChartUtil.hexStringToColorInt(config.drawColors[i])
                val rect = block.rect
                var xp = chartView.xpOrg
                val maxMinVertUnit = DChartUtil.getMaxMinVertUnit(this, block)
                val doubleMaxValue = maxMinVertUnit.first
                val heightPerValue = maxMinVertUnit.third
                // The shared path is cleared for each band so that every band is stroked
                // separately.
                path.reset()

                // In this mode each visible bar with a finite band value gets its own point at the
                // bar's centre.
                if (chartView.periodType == financeDataPeriod) {    //차트 주기가 재무 데이터 주기와 같을 때
                    var isFirstStart = true
                    for (j in 0 until chartView.drawDataCount) {
                        val index = chartView.drawDataIndex + j

                        if (index < 0) {    //앞 경계선 부분, 빈공간으로 나올부분
                            xp += chartView.barSpace
                            continue
                        }

                        if (index >= movingAverageData.size) {    //뒷 경계선 부분, 빈공간으로 나올부분
                            break
                        }

                        val barSpace = chartView.getBarSpace.invoke(index) //아이템 간격
                        var value = bandData[index]
                        if (value.isNaN() || value.isInfinite()) {    //가져와야 될 데이터가 없을 경우 끊어줌
                            // A missing value starts a new subpath unless closest points are set
                            // to be connected across the gap.
                            if (!config.isConnectedClosestPoints) {
                                isFirstStart = true
                            }
                            xp += barSpace    //간격만 증가시키고 다음으로 넘어간다
                            continue
                        }

                        if (config.isLog) {
                            value = DChartUtil.getLog(value)
                        }

                        // y is the distance below the top of the value range. With a
                        // doubleMaxValue of 200, a value of 150 and a heightPerValue of 2 it is
                        // 100 px, placed under the top padding, or measured up from the bottom
                        // padding when the chart is reversed.
                        val y = (doubleMaxValue - value) * heightPerValue
                        val ny = if (config.isReverse) rect.bottom - block.paddingBottom - y else y + (rect.top + block.paddingTop)
                        val halfSpace = barSpace / 2
                        val nx = xp + halfSpace

                        if (isFirstStart) {
                            path.moveTo(nx.toFloat(), ny.toFloat())
                            isFirstStart = false
                        }
                        else {
                            path.lineTo(nx.toFloat(), ny.toFloat())
                        }

                        if (config.isVisiblePoint) {
                            DChartUtil.drawFillCircle(_canvas, nx, ny, pointSize, color)
                        }
                        xp = nx + halfSpace
                    }
                }
                else {
                    var isFirstStart = true
                    var beforeValue = Double.NaN    //본선 값 변화 비교용 이전 값
                    var curX = xp

                    //본선 값이 바뀌는 지점(또는 마지막)에서 직전 데이터의 밴드 값을 그린다
                    for (j in 0 until chartView.drawDataCount + 1) {
                        var index = chartView.drawDataIndex + j

                        if (index < 0) {    //앞 경계선 부분, 빈공간으로 나올부분
                            // Here xp trails curX by one bar, while in the unchanged case below xp
                            // stays at the start of the current run.
                            xp = curX
                            curX += chartView.barSpace
                            continue
                        }

                        val barSpace = chartView.getBarSpace.invoke(index) //아이템 간격
                        // isStart is evaluated before beforeValue is updated, so the first bar
                        // with a finite slot 1 value only records that value and is not plotted
                        // itself.
                        val isStart = j == 0 || beforeValue.isNaN()
                        val isLast = j == chartView.drawDataCount
                        var isChanged = false

                        if (index < movingAverageData.size) {
                            val value = movingAverageData[index]
                            // The final step passes even when its value is NaN, so the last run is
                            // still plotted.
                            if (!isLast && (value.isNaN() || value.isInfinite())) {
                                if (!config.isConnectedClosestPoints) {
                                    isFirstStart = true
                                }
                                xp = curX
                                curX += barSpace
                                continue
                            }
                            isChanged = value != beforeValue
                            beforeValue = value
                        }

                        if (isStart || (!isChanged && !isLast)) {
                            curX += barSpace
                            continue
                        }

                        // endX is the left edge of the bar where the change was seen, which is
                        // also the right edge of the last bar in the run.
                        val endX = if (isLast) chartView.innerAreaRect.right.toDouble() else curX

                        // The plotted value belongs to the bar before the change, which is the
                        // last bar of the run.
                        index--
                        if (index < 0 || index >= bandData.size) {
                            xp = curX
                            curX += barSpace
                            continue
                        }

                        var bandValue = bandData[index]
                        if (bandValue.isNaN() || bandValue.isInfinite()) {
                            if (!config.isConnectedClosestPoints) {
                                isFirstStart = true
                            }
                            xp = curX
                            curX += barSpace
                            continue
                        }

                        if (config.isLog) {
                            bandValue = DChartUtil.getLog(bandValue)
                        }

                        val y = (doubleMaxValue - bandValue) * heightPerValue
                        val ny = if (config.isReverse) rect.bottom - block.paddingBottom - y else y + (rect.top + block.paddingTop)

                        if (DChartUtil.isDebug) {
                            //디버깅용 선: 그래프 시작 좌표, 끝 좌표 확인
                            drawVerticalLine(_canvas, xp, Color.GREEN)
                            drawVerticalLine(_canvas, endX, Color.BLUE)
                        }

                        // The point sits half a bar left of endX, at the centre of that last bar.
                        // At the final step this lands half a bar inside the right edge of the
                        // inner area.
                        val cx = endX - barSpace / 2.0
                        if (isFirstStart) {
                            path.moveTo(cx.toFloat(), ny.toFloat())
                            isFirstStart = false
                        } else {
                            path.lineTo(cx.toFloat(), ny.toFloat())
                        }

                        if (config.isVisiblePoint) {
                            DChartUtil.drawFillCircle(_canvas, cx, ny, pointSize, color)
                        }

                        xp = curX
                        curX += barSpace
                    }
                }

                //선형 체크
                val lineStyle = DChartUtil.getDashPattern(draw.lineStyle)
                if (null != lineStyle) {
                    paint.pathEffect = DashPathEffect(lineStyle, 0f)
                }

                paint.style = Paint.Style.STROKE
                paint.strokeWidth = draw.lineWidth
                paint.color = color

                _canvas.drawPath(path, paint)
                // The dash effect is cleared because paint is reused by the next band and by later
                // drawing.
                paint.pathEffect = null
            }
        }
    }
}
