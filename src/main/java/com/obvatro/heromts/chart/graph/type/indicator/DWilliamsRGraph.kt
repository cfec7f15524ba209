/*
 * Adds a signal line and crossing marks to the Williams %R series that super leaves in slot 0. The
 * signal is an exponential average of that series using the period in variable 1, stored in slot
 * 1, with cross-up marks in slot 2 and cross-down marks in slot 3. makeData recomputes all three
 * from scratch, while makeDataForReal extends the stored lines only by the bars added since they
 * were saved. If slot 0 is missing, slots 1 to 3 are left as they were.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/** Williams %R 지표 */
open class DWilliamsRGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun build() {
        val block = this.block ?: return

        // A temporary DGraph is configured with the calculator's "williams' r" setting so that its
        // expressions and desc can be read back before super.build() runs.
        chartView.calculator.getIndicator("williams' r")?.run {
            DGraph(chartView, block).also {
                it.setCalcIndicatorSetting(this)
                expressions = it.expressions
                desc = it.desc
                calcGraph = false
            }
        }
        super.build()
    }

    //Signal line: %R의 s일자 이동평균
    override fun makeData() {
        super.makeData()

        val wmrData = getIndicatorData(0)
        if (wmrData != null) {
            val signalPeriod = getVariableValue(1).toInt()
            val signalLine = getMovingAverage(ChartCalcType.EXPONENTIAL, wmrData, signalPeriod)
            setIndicatorData(1, signalLine)
            setIndicatorData(2, getCrossUp(wmrData, signalLine))
            setIndicatorData(3, getCrossDown(wmrData, signalLine))
        }
    }

    override fun makeDataForReal() {
        super.makeDataForReal()

        val wmrData = getIndicatorData(0)
        if (wmrData != null) {
            val totalCount = chartView.dataCount
            val signalPeriod = getVariableValue(1).toInt()

            var signalLine = getIndicatorData(1)
            // A missing line is created as totalCount NaN entries, so the count of new bars passed
            // below is 0 for it. An existing line of 100 entries with a dataCount of 103 gets 3.
            if (signalLine == null) {
                signalLine = ArrayList<Double>(totalCount).apply {
                    for (i in 0 until totalCount) {
                        add(Double.NaN)
                    }
                }.toCollection(ArrayList())
            }

            updateMovingAverageData(signalLine, ChartCalcType.EXPONENTIAL, wmrData, signalPeriod, totalCount - signalLine.size)
            setIndicatorData(1, signalLine)

            var crossUpLine = getIndicatorData(2)
            if (crossUpLine == null) {
                crossUpLine = ArrayList<Double>(totalCount).apply {
                    for (i in 0 until totalCount) {
                        add(Double.NaN)
                    }
                }.toCollection(ArrayList())
            }

            updateCrossUpData(crossUpLine, wmrData, signalLine, totalCount - crossUpLine.size)
            setIndicatorData(2, crossUpLine)

            var crossDownLine = getIndicatorData(3)
            if (crossDownLine == null) {
                crossDownLine = ArrayList<Double>(totalCount).apply {
                    for (i in 0 until totalCount) {
                        add(Double.NaN)
                    }
                }.toCollection(ArrayList())
            }

            updateCrossDownData(crossDownLine, wmrData, signalLine, totalCount - crossDownLine.size)
            setIndicatorData(3, crossDownLine)
        }
    }
}
