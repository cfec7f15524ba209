/*
 * Computes an envelope: a moving average in slot 0, with upper and lower bands in slots 1 and 2
 * set a fixed percentage above and below it. build copies the calculator's description for this
 * indicator before the base build. Both formulate and formulateForReal must store the average in
 * slot 0 before calling formulateEnvelope, which reads it from there. The real-time path updates
 * the average as a simple average of close for bars appended since the last run, then hands the
 * rebuilt bands to copyData for the stored lists.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 엔벨로프를 그리는 클래스
 */
class DEnvelopeGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

	override fun build() {
		val block = this.block ?: return

		val calculator = chartView.calculator
		val indicator = calculator.getIndicator("envelope")
		if(indicator != null) {
			val graph = DGraph(chartView, block)
			graph.setCalcIndicatorSetting(indicator)
			// make info variable
			this.desc = graph.desc
			// makr calculation configs
			this.calcGraph = false
		}

		// config info update process
		super.build()
	}

	override fun formulate() {
		var dataArray = this.chartData ?: return
		val period = getVariableValue(0).toInt()
		// Only a period longer than the data stops here.
		if(period > dataArray.size) return

		// 이동평균선 계산
		val arrMA = getChartMovingAverage(0, 0, period)
		setIndicatorData(0, arrMA)
		// 엔벨로프 연산
		val datas = formulateEnvelope() ?: return

		val hiArray = datas.first
		val loArray = datas.second

		setIndicatorData(0, arrMA)
		setIndicatorData(1, hiArray)
		setIndicatorData(2, loArray)
	}

	/**
	 * 실시간 데이터 업데이트
	 */
	override fun formulateForReal() {
		var dataArray = this.chartData ?: return
		val period = getVariableValue(0).toInt()
		if(period > dataArray.size) return

		val size = dataArray.size

		// 이평선 업데이트
		var arrMA = getIndicatorData(0)
		if(arrMA == null) {
			arrMA = ArrayList<Double>(size).apply {
				repeat(size) { add(Double.NaN) }
			}
		}

		// 계산할 시작 인덱스.
		val startIndex = size - arrMA.size
		updateMovingAverageData(arrMA, ChartCalcType.SIMPLE, getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false), period, startIndex)
		setIndicatorData(0, arrMA)


		var highBandArray = getIndicatorData(1)
		if(highBandArray == null) {
			highBandArray = ArrayList<Double>(size).apply {
				repeat(size) { add(Double.NaN) }
			}
		}
		var lowBandArray = getIndicatorData(2)
		if(lowBandArray == null) {
			lowBandArray = ArrayList<Double>(size).apply {
				repeat(size) { add(Double.NaN) }
			}
		}

		// Start and count are taken from the moving average list, since both bands derive from it.
		val calcIndexCount = getRealCalcIndexCount(arrMA, period, startIndex)
		val calcStartIndex = calcIndexCount.first
		val countForSet = calcIndexCount.second

		if(calcStartIndex < 0 || countForSet < 0) return

		// 엔벨로프 연산
		val datas = formulateEnvelope() ?: return

		val hiArray = datas.first
		val loArray = datas.second

		copyData(highBandArray, hiArray, countForSet)
		copyData(lowBandArray, loArray, countForSet)

		setIndicatorData(0, arrMA)
		setIndicatorData(1, highBandArray)
		setIndicatorData(2, lowBandArray)
	}

	fun formulateEnvelope(): Pair<ArrayList<Double>, ArrayList<Double>>? {
		// 이동평균선 데이터를 가져온다.
		val arrMA = getIndicatorData(0) ?: return null
		val band = getVariableValue(1)

		val hiArray = ArrayList<Double>()
		val loArray = ArrayList<Double>()


		val size = arrMA.size
		// 구간별로 계산된 데이터 설정
		for(index in 0 until size) {
			val maVal = arrMA[index]

			// Band is a percentage: an average of 200 with band 5 gives 210 and 190. A NaN average
			// yields NaN bands, so the warm-up gap carries over.
			hiArray.add(maVal * (1 + band / 100))
			loArray.add(arrMA[index] * (1 - band / 100))
		}

		return Pair(hiArray, loArray)
	}
}
