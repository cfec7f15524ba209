package com.obvatro.heromts.chart.graph

import android.graphics.Canvas
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.util.DChartUtil

open class DGraph {

    class GraphType {
        companion object {
            const val CHART = 0
            const val SPECIAL_CHART = 1
            const val INDICATOR = 2
            const val SEARCH = 3
            const val BULLBEAR = 4
            const val SYSTEMTRADING = 5
            const val DATA = 6
        }
    }

    class ChartDrawType {
        companion object {
            const val LINE = 0
            const val BAR = 1
            const val CIRCLE = 2
            const val CROSS_UP = 3
            const val CROSS_DOWN = 4
        }
    }

    class ChartCalcType {
        companion object {
            const val SIMPLE = 0		    // 단순 이동 평균
            const val WEIGHTED = 1	        // 가중 이동 평균
            const val EXPONENTIAL = 2	    // 지수 이동평균
            const val GEOLOGICAL = 3	    // 기하 평균
            const val TRIANGULAR = 4	    // 삼각 평균
            const val HARMONIC = 5		    // 조화 평균
        }
    }

    class ChartTextAlignment {
        companion object {
            const val LEFT = 0
            const val RIGHT = 1
        }
    }

    class BaselineType {
        companion object {
            const val NONE = 0
            const val OPEN = 11				// 시가
            const val HIGH = 12				// 고가
            const val LOW = 13				// 저가
            const val CLOSE = 14				// 종가
            const val OHL_3 = 15
            const val HL_2 = 16				// (고가+저가)/2
            const val OC_2 = 17				// (시가+종가)/2
            const val OH_2 = 18				// (시가+고가)/2

            const val PREV_OPEN = 21		// 전일시가
            const val PREV_HIGH = 22		// 전일고가
            const val PREV_LOW = 23		    // 전일저가
            const val PREV_CLOSE = 24		// 전일종가
            const val PREV_OHL_3 = 25
            const val PREV_HL_2 = 26		// 전일 (고가+저가)/2
            const val PREV_OC_2 = 27		// 전일 (시가+종가)/2
            const val PREV_OH_2 = 28		// 전일 (시가+고가)/2

            const val DEMARK_BASE = 31      // 디마크 지지저항선: 기준일자의 형태에 의한 가격
            const val DEMARK_HIGH = 32      // 디마크 지지저항선: 기준시점 진입후 최고가
            const val DEMARK_LOW = 33       // 디마크 지지저항선: 기준시점 진입후 최저가

            const val PIVOT_BASE = 41       // 피봇 지지저항선: 기본피봇가
            const val PIVOT_1ST_RESISTANT = 42      // 피봇 1차 저항
            const val PIVOT_2ND_RESISTANT = 43      // 피봇 2차 저항
            const val PIVOT_1ST_SUPPORT = 44        // 피봇 1차 지지
            const val PIVOT_2ND_SUPPORT = 45        // 피봇 2차 지지

            const val UPPER_LIMIT_PRICE = 101		// 상한가
            const val LOWER_LIMIT_PRICE = 102		// 하한가
            const val UPPER_VI_PRICE = 103			// VI발동가(상단)
            const val LOWER_VI_PRICE = 104			// VI발동가(하단)
        }
    }

    class BarChartType {
        companion object {
            const val OHLC = 0
            const val HLC = 1
        }
    }

    class BarColorType {
        companion object {
            const val NO_COMP = 0			    // 0 : 보합/비교없음
            const val ZERO = 1				    // 1 : 0이기준
            const val PREV = 2				    // 2 : 전봉 비교 (O:2)
            const val PREV_CLOSE = 3			// 3 : 전봉 종가 비교 (O:2)
            const val PREV_HIGH = 4			    // 4 : 이전 지정 기간 동안의 최고가 비교 (O:1)
            const val CURR_PRICE = 5			// 5 : 현재가 비교 (O:1)
            const val PREV_AVG = 6			    // 6 : 이전 지정 기간 동안의 평균가 비교 (O:1)
            const val PRICE = 7				    // 7: 가격 비교 (O:1)
        }
    }

    class AnimationType {
        companion object {
            const val DEFAULT = 0
            const val POINT_BLINK = 100
        }
    }

    class AnimationTiming {
        companion object {
            const val LINEAR = 0
            const val EASE_IN = 1
            const val EASE_OUT = 2
            const val EASE_IN_EASE_OUT = 3
        }
    }

    class VertUnitCalcType {
        companion object {
            const val GRAPH = 0				    // 각 그래프는 개별적으로 최저/최고값 기준으로 종축단위 적용
            const val WHOLE_DATA = 1			// 전체 그래프의 최저/최고값 기준으로 종축단위 적용
            const val VALUES = 2				// 그래프의 종가를 중심으로 지정개수에 따른 최저/최고값 기준으로 종축단위 적용
            const val BLOCK = 3				    // 블록 단위로 최저/최고값동일하게 적용
            const val SHARE_GRAPH = 4		    // 겹쳐져있는 본주/지표/대도표 동일한 최저/최고값 기준으로 종폭단위 적용
        }
    }

    class VolumeByPriceColorType {
        companion object {
            const val ONE_COLOR = 0
            const val THREE_COLORS = 1
        }
    }

    class CloudType {
        companion object {
            const val HATCHED = 0
            const val FILLED = 1
        }
    }

    protected lateinit var config: DGraphConfig

    protected lateinit var chartView: DMTSChartView

    open fun formulate() {

    }

    /**
     * Only the trailing _realCalcCount slots of _dataArray are rewritten, from index fillCount on.
     * For example, size 10 with _realCalcCount 3 gives fillCount 7, so indices 7..9 are rewritten.
     * A NaN in _newDataArray never overwrites an existing value.
     */
    fun copyData(_dataArray: ArrayList<Double>, _newDataArray: ArrayList<Double>, _realCalcCount: Int) {
        val fillCount = maxOf(0, _dataArray.size - _realCalcCount)
        if (fillCount < _newDataArray.size) {
            // Pads with NaN so indices that exist only in the new array can be copied. fillCount
            // was taken before padding, so with size 10, count 3 and a new size of 12, indices
            // 7..11 are copied.
            if (_dataArray.size < _newDataArray.size) {
                for (x in _dataArray.size until _newDataArray.size) {
                    _dataArray.add(Double.NaN)
                }
            }
            for (x in fillCount until _dataArray.size) {
                if (_newDataArray.size > x) {
                    if (_newDataArray[x].isNaN() == false) {
                        _dataArray[x] = _newDataArray[x]
                    }
                }
            }
        }
    }

    /**
     * Returns (count handed to the calculation, count of trailing slots copyData rewrites). The
     * first is clamped to at least 0; the second is always _calcPeriod + 1. For example, size 50,
     * offset 1 and period 20 give min(48, 28) = 28, and the pair is (28, 21).
     */
    fun getRealCalcIndexCount(_dataArray: ArrayList<Double>, _drawOffsetFromBack: Int, _calcPeriod: Int): Pair<Int, Int> {
        var canDraw_end_index: Int = _dataArray.size - 1
        val endValueIndex = 100
        // The NaN scan starts only at index 100 and only on arrays longer than 100. Because it
        // runs backwards, it keeps the lowest NaN index at or above 100.
        if (endValueIndex <= _dataArray.size - 1) {
            var index = _dataArray.size - 1
            while (index >= endValueIndex) {
                if (_dataArray[index].isNaN()) {
                    canDraw_end_index = index
                }
                index--
            }
        }

        val this_calc_period = _calcPeriod
        val canDraw_end_count = _dataArray.size - 1 - _drawOffsetFromBack
        val limited = minOf(maxOf(0, canDraw_end_index - _drawOffsetFromBack), maxOf(0, canDraw_end_count - this_calc_period))
        val real_canDraw_count = limited

        return Pair(real_canDraw_count, this_calc_period + 1)
    }

    fun updateMovingAverageData(_dataArray: ArrayList<Double>, _mathType: Int, _calcDataArray: ArrayList<Double>, _drawOffsetFromBack: Int, _calcPeriod: Int) {
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, _drawOffsetFromBack, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        // The first value is never negative, so this test fails only when _calcPeriod is below -1.
        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            // EXPONENTIAL goes to calcEAvg; every other ChartCalcType goes to getMovingAverage.
            val movingAvOriginRst = if(_mathType == ChartCalcType.EXPONENTIAL)
                calcEAvg(_calcDataArray, _dataArray, _drawOffsetFromBack, real_canDraw_count)
            else
                getMovingAverage(_mathType, _calcDataArray, _drawOffsetFromBack, real_canDraw_count)

            copyData(_dataArray, movingAvOriginRst, real_canDraw_period)
        }
    }

    fun updateCrossUpData(_dataArray: ArrayList<Double>, _dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _calcPeriod: Int) {
        // The cross checks always use an offset of 1, not a caller-supplied offset.
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, 1, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            val crossUpDatas = getCrossUp(_dataArray1, _dataArray2, real_canDraw_count)
            copyData(_dataArray, crossUpDatas, real_canDraw_period)
        }
    }

    fun updateCrossDownData(_dataArray: ArrayList<Double>, _dataArray1: ArrayList<Double>, _dataArray2: ArrayList<Double>, _calcPeriod: Int) {
        val real_calc_count_and_real_calc_period = getRealCalcIndexCount(_dataArray, 1, _calcPeriod)
        val real_canDraw_count = real_calc_count_and_real_calc_period.first
        val real_canDraw_period = real_calc_count_and_real_calc_period.second

        if (real_canDraw_count >= 0 && real_canDraw_period >= 0) {
            val crossDownDatas = getCrossDown(_dataArray1, _dataArray2, real_canDraw_count)
            copyData(_dataArray, crossDownDatas, real_canDraw_period)
        }
    }

    // 주석(annotation)
    // annotationFontSize : 주석의 글씨 크기
    // annotationOffsetX : 주석의 x축으로부터의 간격
    // annotationOffsetY : 주석의 y축으로부터의 간격
    protected var annotationFontSize = 21f
    protected var annotationOffsetX = 5f
    protected var annotationOffsetY = 3f

    /**
     * i is a position in the visible window and indexes _shapeBounds. drawDataIndex + i indexes
     * _indicatorData. Points with no shape bound or outside the data are skipped. config and
     * chartView must be assigned first, or the lateinit access throws.
     */
    fun drawAnnotation(_canvas: Canvas, _indicatorData: ArrayList<Double>, _shapeBounds: Array<RectF>, _clip: Boolean) {

        if (_shapeBounds.size == 0) {
            return
        }

        // Type 1 labels only the newest visible finite value, right-aligned. It skips zeros unless
        // annotationShowZero is set. Any other type labels every such point, centered.
        if (config.annotationType == 1) {
            // Find the latest value to annotate
            var lastValidData: Double? = null
            var lastValidIndex = -1
            for (i in (chartView.drawDataCount - 1) downTo 0) {
                if (_shapeBounds.size > i) {
                    val realIndex = chartView.drawDataIndex + i

                    if (realIndex < 0 || realIndex >= _indicatorData.size) {
                        continue
                    }

                    val data = _indicatorData[realIndex]
                    if (!data.isNaN() && !data.isInfinite()) {
                        if (config.annotationShowZero || data != 0.0) {
                            lastValidData = data
                            lastValidIndex = i
                        }
                    } else {
                        continue
                    }
                } else {
                    continue
                }

                // Stops at the first usable value found, scanning from the newest point.
                if (lastValidData != null) break
            }

            if (lastValidData != null) {
                val dataToDisplay = if (config.isLog) DChartUtil.getLog(lastValidData) else lastValidData
                drawAnnotationText(_canvas, dataToDisplay, DChartUtil.ChartTextAlignment.RIGHT, _shapeBounds[lastValidIndex], _clip)
            }
        }
        else {
            // Loop through the data and draw annotations for each valid point
            for (i in 0 until chartView.drawDataCount) {
                if (_shapeBounds.size > i) {
                    val realIndex = chartView.drawDataIndex + i

                    if (realIndex < 0 || realIndex >= _indicatorData.size) {
                        continue
                    }

                    val data = _indicatorData[realIndex]
                    if (!data.isNaN() && !data.isInfinite()) {
                        if (config.annotationShowZero || data != 0.0) {
                            val dataToDisplay = if (config.isLog) DChartUtil.getLog(data) else data
                            drawAnnotationText(_canvas, dataToDisplay, DChartUtil.ChartTextAlignment.CENTER, _shapeBounds[i], _clip)
                        }
                    }
                }
            }
        }
    }

    private fun drawAnnotationText(_canvas: Canvas, _data: Double, _textAlignment: DChartUtil.ChartTextAlignment, _shapeBounds: RectF, _clip: Boolean) {
        // Format the data for display
        val formattedData = DChartUtil.getFormattedIndicatorValue(_data, DChartUtil.getGraphDecimalPoint(chartView, this), false, config.positivePrefix, config.negativePrefix)
        val annotationText = "${config.annotationPrefix}$formattedData${config.annotationSuffix}"

        val bound = DChartUtil.getTextSize(annotationText, annotationFontSize)
        var cx = _shapeBounds.centerX() + annotationOffsetX
        // Places the text half its height above the shape top. The sign of the value then decides
        // which way annotationOffsetY shifts it.
        var cy = _shapeBounds.top - bound.height() / 2
        cy += (if (_data >= 0) 1 else -1) * annotationOffsetY
        
        // Save canvas state before clipping and rotation
        _canvas.save()

        // Clip to the shape bounds if requested
        if (_clip) _canvas.clipRect(_shapeBounds)

        if (config.annotationRotateDegrees != 0f) {
            var dAnchorGap = 0f
            when (config.annotationRotateHorizontalAlignment) {
                // 1 shifts the text right by half its width and 2 shifts it left. Other values
                // leave it on the anchor.
                1 -> dAnchorGap = bound.width() / 2
                2 -> dAnchorGap = -bound.width() / 2f
            }

            // When value is negative, position is needed to be adjusted horizontally
            if (_data < 0) dAnchorGap = -dAnchorGap

            // Rotate the Anchor position of text.
            val fAnnotationRotateAnchorHeight = cy + bound.height() / 2
            // Pivots on cy + height / 2, which is the shape top plus the signed offset. cx is
            // shifted after rotate(), so the shift follows the rotated axes.
            _canvas.rotate(config.annotationRotateDegrees, cx, fAnnotationRotateAnchorHeight)
            cx += dAnchorGap
        }

        // Draw the annotation text at the calculated position
        DChartUtil.drawTextAt(_canvas, cx, cy, annotationText, annotationFontSize, config.annotationFontColor, _textAlignment)

        // Restore canvas to original state
        _canvas.restore()
    }

}
