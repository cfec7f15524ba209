/*
 * Builds the TRIX indicator from closing prices. Three chained exponential moving averages smooth
 * the close, and the percent change of that triple average from bar to bar forms the TRIX line.
 * makeData fills slots 0 to 3 in one pass: TRIX, its exponential signal line, cross-up marks and
 * cross-down marks. makeDataForReal recomputes TRIX in full but extends the stored signal and
 * cross lines only by the bars added since they were saved. Variable 0 is the smoothing period and
 * variable 1 is the signal period.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/** TRIX 지표 */
open class DTRIXGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun build() {
        val block = this.block ?: return

        // A temporary DGraph only receives the calculator's "trix" setting so that its desc can be
        // read back. super.build() still runs when no such indicator exists.
        chartView.calculator.getIndicator("trix")?.run {
            DGraph(chartView, block).also {
                it.setCalcIndicatorSetting(this)
                desc = it.desc
                calcGraph = false
            }
        }
        super.build()
    }

    //TRIX: x일자 이동평균을 세 번 적용한 값의 전일대비 변화율(%)
    //Signal line: TRIX의 t일자 이동평균
    override fun makeData() {
        val trixLine = formulateTRIX()
        val signalLine = getMovingAverage(ChartCalcType.EXPONENTIAL, trixLine, getVariableValue(1).toInt())

        setIndicatorData(0, trixLine)
        setIndicatorData(1, signalLine)
        setIndicatorData(2, getCrossUp(trixLine, signalLine))
        setIndicatorData(3, getCrossDown(trixLine, signalLine))
    }

    override fun makeDataForReal() {
        val totalCount = chartView.dataCount
        val trixLine = formulateTRIX()
        setIndicatorData(0, trixLine)

        val signalPeriod = getVariableValue(1).toInt()
        var signalLine = getIndicatorData(1)
        if (signalLine == null) {
            signalLine = ArrayList<Double>(totalCount).apply {
                for (i in 0 until totalCount) {
                    add(Double.NaN)
                }
            }.toCollection(ArrayList())
        }
        // The last argument is the number of bars beyond the stored list. With 100 saved signal
        // values and a dataCount of 102 it is 2, and a freshly NaN-filled list gives 0.
        updateMovingAverageData(signalLine, ChartCalcType.EXPONENTIAL, trixLine, signalPeriod, totalCount - signalLine.size)
        setIndicatorData(1, signalLine)

        var upLine = getIndicatorData(2)
        if (upLine == null) {
            upLine = ArrayList<Double>(totalCount).apply {
                for (i in 0 until totalCount) {
                    add(Double.NaN)
                }
            }.toCollection(ArrayList())
        }
        updateCrossUpData(upLine, trixLine, signalLine, totalCount - upLine.size)
        setIndicatorData(2, upLine)

        var downLine = getIndicatorData(3)
        if (downLine == null) {
            downLine = ArrayList<Double>(totalCount).apply {
                for (i in 0 until totalCount) {
                    add(Double.NaN)
                }
            }.toCollection(ArrayList())
        }
        updateCrossDownData(downLine, trixLine, signalLine, totalCount - downLine.size)
        setIndicatorData(3, downLine)
    }

    private fun formulateTRIX(): ArrayList<Double> {
        val chartData = getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false)
        // 삼중 이동평균을 구할 기간
        val tmaPeriod = getVariableValue(0).toInt()

        // TRIX의 t일자 이동평균 기간
        val trixPeriod = getVariableValue(1).toInt()

        // A period longer than the close series, or a smoothing period that is not positive,
        // yields an empty TRIX, and the signal and cross steps then receive that empty list.
        if (tmaPeriod > chartData.size || trixPeriod > chartData.size || tmaPeriod <= 0) {
            return ArrayList()
        }

        val ma1 = getMovingAverage(ChartCalcType.EXPONENTIAL, chartData, tmaPeriod)
        val ma2 = getMovingAverage(ChartCalcType.EXPONENTIAL, ma1, tmaPeriod)
        val ma3 = getMovingAverage(ChartCalcType.EXPONENTIAL, ma2, tmaPeriod)

        val result = ArrayList<Double>()
        // Index 0 has no previous value, so it stays NaN and the result keeps the length of ma3.
        // For example, ma3 values of 200 then 202 give 1.0 at index 1, and a previous value of 0
        // gives an infinite or NaN entry.
        result.add(Double.NaN)

        for (i in 1 until ma3.size) {
            result.add((ma3[i] - ma3[i - 1]) / ma3[i - 1] * 100)
        }

        return result
    }
}
