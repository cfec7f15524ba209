/*
 * Builds the ab-ratio graph from the calculator's "ab-ratio" indicator definition and adds two
 * derived series: slot 2 from getCrossUp and slot 3 from getCrossDown, both fed series 0 and 1.
 * makeData rebuilds both from the full base series after super.makeData. makeDataForReal keeps the
 * stored lists and passes dataCount minus their size as the number of new bars.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

class DABRatioGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun build() {
        // With no block, nothing is built, and super.build is not reached either.
        val block = this.block ?: return
        val ci = chartView.calculator.getIndicator("ab-ratio")
        if (ci != null) {
            // A temporary DGraph reads the indicator setting; only its expressions and desc are
            // copied onto this graph.
            val graph = DGraph(chartView, block)
            graph.setCalcIndicatorSetting(ci)
            expressions = graph.expressions
            desc = graph.desc
            setCalcGraph(false)
        }
        super.build()
    }

    override fun makeData() {
        super.makeData()

        val aData = getIndicatorData(0)
        val bData = getIndicatorData(1)
        // If either base series is missing, slots 2 and 3 keep whatever they held before.
        if (aData == null || bData == null) {
            return
        }
        val crossUp = getCrossUp(aData, bData)
        setIndicatorData(2, crossUp)

        val crossDown = getCrossDown(aData, bData)
        setIndicatorData(3, crossDown)
    }

    override fun makeDataForReal() {
        super.makeDataForReal()

        val aData = getIndicatorData(0)
        val bData = getIndicatorData(1)
        if (aData == null || bData == null) {
            return
        }

        val dataCount = chartView.dataCount
        var crossList = getIndicatorData(2)

        if (crossList == null) {
            // A freshly made list is already dataCount long, so the new-bar count passed below is
            // 0; an existing list of 98 with dataCount 100 gives 2.
            crossList = ArrayList(List(dataCount) { Double.NaN })
        }

        updateCrossUpData(crossList, aData, bData, dataCount - crossList.size)
        setIndicatorData(2, crossList)

        crossList = getIndicatorData(3)
        if (crossList == null) {
            crossList = ArrayList(List(dataCount) { Double.NaN })
        }

        updateCrossDownData(crossList, aData, bData, dataCount - crossList.size)
        setIndicatorData(3, crossList)
    }
}
