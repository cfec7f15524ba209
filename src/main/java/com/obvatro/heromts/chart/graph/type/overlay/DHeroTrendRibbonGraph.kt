/*
 * Draws a two-line ribbon from the calculator's indicator of that name, with a cloud painted
 * beneath the lines. build copies the indicator's expressions and description and turns on
 * expression calculation. makeData trims the leading entries so both lines start at the same
 * index. draw paints the cloud before the base draw puts the lines on top.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import android.graphics.Canvas
import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

class DHeroTrendRibbonGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

	override fun build() {
		val block = this.block ?: return
		val calculator = chartView.calculator
		var indicator: DMTSCalculator.Indicator? = calculator.getIndicator("hero trend ribbon")
		//흐름선 기본 계산 지표
		if (indicator != null) {
			val upGraph = DGraph(chartView, block)
			upGraph.setCalcIndicatorSetting(indicator)
			// make info variable
			this.expressionNames = upGraph.expressionNames
			this.expressions = upGraph.expressions
			// make info configs
			this.desc = upGraph.desc
			// makr calculation configs
			this.calcGraph = true
		}
		setExpressionIndexes(arrayOf(3, 4))

		super.build()
	}

	override fun makeData() {
		super.makeData()

		val dataList = getIndicatorData(0) ?: return
		val dataList1 = getIndicatorData(1) ?: return
		// Copies are edited, so the lists from the base computation are not changed in place.
		val upList = ArrayList(dataList)
		val downList = ArrayList(dataList1)
		val minListSize = Math.min(upList.size, downList.size)
		// Blanks leading entries until the first index where both values are finite. For example,
		// up [NaN, 5, 6] and down [NaN, NaN, 4] become NaN at 0 and 1, and the loop stops at 2.
		for(index in 0 until minListSize){
			val upValue = upList[index]
			val downValue = downList[index]
			if(!upValue.isNaN() && !upValue.isInfinite() && !downValue.isNaN() && !downValue.isInfinite()) break
			upList[index] = Double.NaN
			downList[index] = Double.NaN
		}
		setIndicatorData(0, upList)
		setIndicatorData(1, downList)
	}

	override fun draw(_canvas: Canvas) {
		drawCloud(_canvas)
		super.draw(_canvas)
	}

}
