/*
 * Computes Bollinger bands over typical price, (high + low + close) / 3, and stores them in four
 * indicator slots: 0 middle, 1 upper, 2 lower, 3 moving average. build copies the calculator's
 * description for this indicator before the base build runs. formulate fills slot 3 first, because
 * formulateBands reads the average from there and returns null without it. formulateForReal works
 * incrementally: it updates the average, recomputes bands only from the start index the base class
 * reports, and merges them into the stored lists.
 */
package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 볼린져 밴드를 그리는 클래스
 */
class DBollingerBandGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

	override fun build() {
		val block = this.block ?: return

		val calculator = chartView.calculator
		val indicator = calculator.getIndicator("bollinger bands")
		if(indicator != null) {
			// A temporary DGraph applies the indicator's settings only so its desc can be copied;
			// it is not kept.
			val graph = DGraph(chartView, block)
			graph.setCalcIndicatorSetting(indicator)
			// make info variable
			this.desc = graph.desc
			// makr calculation configs
			this.calcGraph = false
			// Four slots: middle, upper and lower bands, plus the moving average in slot 3.
			indicatorDataCount = 4
		}

		// config info update process
		super.build()
	}

	override fun formulate() {
		val dataArray = this.chartData ?: return
		val period = this.getVariableValue(0).toInt()
		// A period that is zero, negative or longer than the data leaves any earlier indicator
		// data as it was.
		if(period > dataArray.size || period <= 0) return

		// 이동평균선 계산 실행
		val arrMA = getChartMovingAverage(5, 0, period)
		setIndicatorData(3, arrMA)

		// 볼린져 밴드 계산
		val datas = formulateBands(dataArray, 0) ?: return

		val midBandArray = datas.first
		val highBandArray = datas.second
		val lowBandArray = datas.third

		setIndicatorData(0, midBandArray)
		setIndicatorData(1, highBandArray)
		setIndicatorData(2, lowBandArray)


	}

	/**
	 * 실시간 데이터 업데이트
	 */
	override fun formulateForReal() {
		val dataArray = this.chartData ?: return
		val period = this.getVariableValue(0).toInt()
		if(period > dataArray.size || period <= 0) return

		val size = dataArray.size

		// 이평선 업데이트
		var arrMA = getIndicatorData(3)
		if(arrMA == null) {
			arrMA = ArrayList<Double>(size).apply {
				repeat(size) { add(Double.NaN) }
			}
		}

		// 계산할 시작 인덱스.
		val startIndex = size - arrMA.size
		updateMovingAverageData(arrMA, ChartCalcType.SIMPLE, getDataArrayList(DMTSChartView.ChartDataType.TYPICAL, false), period, startIndex)
		setIndicatorData(3, arrMA)

		// 볼린져 밴드 실시간 바뀔 데이터만 계산
		var midBandArray = getIndicatorData(0)
		if(midBandArray == null) {
			midBandArray = ArrayList<Double>(size).apply {
				repeat(size) { add(Double.NaN) }
			}
		}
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

		val calcIndexCount = getRealCalcIndexCount(midBandArray, period, startIndex)
		val calcStartIndex = calcIndexCount.first
		val countForSet = calcIndexCount.second

		// A negative start or count from the base class means there is nothing to recompute.
		if(calcStartIndex < 0 || countForSet < 0) return

		// 볼린져 밴드 실시간 바뀔 데이터만 계산
		val datas = formulateBands(dataArray, calcStartIndex) ?: return

		val midBandArray2 = datas.first
		val highBandArray2 = datas.second
		val lowBandArray2 = datas.third

		copyData(midBandArray, midBandArray2, countForSet)
		copyData(highBandArray, highBandArray2, countForSet)
		copyData(lowBandArray, lowBandArray2, countForSet)

		setIndicatorData(0, midBandArray)
		setIndicatorData(1, highBandArray)
		setIndicatorData(2, lowBandArray)
	}

	fun formulateBands(_chartDataArray:ArrayList<DChartDataManager.ChartData>, startIndex:Int):Triple<ArrayList<Double>, ArrayList<Double>, ArrayList<Double>>? {
		// 이동평균선 데이터를 가져온다.
		val arrMA = this.getIndicatorData(3) ?: return null
		val period = this.getVariableValue(0).toInt()
		val band = this.getVariableValue(1)
		val lowBandArray: ArrayList<Double> = ArrayList()
		val midBandArray: ArrayList<Double> = ArrayList()
		val highBandArray: ArrayList<Double> = ArrayList()

		// 계산된 데이터 인덱스 설정
		val setIndexStart = Math.max(startIndex, (period - 1))
		// 계산할 데이터가 없는 부분을 우선적으로 NaN으로 설정
		for(index in 0 until setIndexStart) {
			lowBandArray.add(Double.NaN)
			midBandArray.add(Double.NaN)
			highBandArray.add(Double.NaN)
		}

		var totalPrice: Double

		val size = _chartDataArray.size
		for(index in setIndexStart until size) {
			val average = arrMA.get(index)
			totalPrice = 0.0

			for(index2 in (index - (period - 1)) .. index) {
				val data = _chartDataArray[index2]
				val price = (data.highPrice + data.lowPrice + data.closePrice) / 3
				totalPrice += ((price - average) * (price - average))
			}

			// Population deviation of typical price around the average, scaled by the band
			// multiplier. With period 3, band 2, prices 10, 12, 14 and average 12, the sum (4 + 0
			// + 4) / 3 gives sqrt 1.633, times 2 = 3.27, so the bands are 15.27 and 8.73.
			val standardDeviation = Math.sqrt(totalPrice / period) * band

			midBandArray.add(average)
			highBandArray.add(average + standardDeviation)
			lowBandArray.add(average - standardDeviation)
		}

		return Triple(midBandArray, highBandArray, lowBandArray)
	}
}
