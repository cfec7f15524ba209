package com.obvatro.heromts.chart.graph.type.overlay

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph

/**
 * 디마크 그래프 그리는 클래스
 */
class DDemarkGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {
	override fun formulate() {
		val dataArray = this.chartData ?: return
		val arrUp: ArrayList<Double> = ArrayList()
		val arrDn: ArrayList<Double> = ArrayList()
		// With no data, nothing is set and the earlier series stay.
		if(dataArray.size <= 0) return
		// 틱이나 분인 경우 외에는 전 저, 전 고 에 기초해서 디마크 계산을 수행한다.
		// 틱이나 분인 경우 날짜 변경 부분을 확인한다.
		if(chartView.periodType == DMTSChartView.PeriodType.PERIOD_MINUTE || chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK) {
			val baseDate = dataArray[0].date
			val size = dataArray.size - 1

			var highValue = 0.0
			var lowValue = Double.POSITIVE_INFINITY
			var closeValue = 0.0
			var count = 0
			var prevDataCount = 0
			var xdatePrev = -1			// 최초 -1, 날짜가 바뀌기 전까지는 -1이 유지된다.

			for(index in 0 until size) {
				val prevData = dataArray[index]
				val curData = dataArray[index + 1]

				// Assumes dates are positive, since a value above 0 marks the first date change.
				if(xdatePrev > 0) {
					count++
					if(highValue < prevData.highPrice)
						highValue = prevData.highPrice
					if(lowValue > prevData.lowPrice)
						lowValue = prevData.lowPrice
					// this data is the last data of the day then calc demark value
					if(prevData.date != curData.date) {
						val openValue = prevData.openPrice

						var demarkValue = highValue + lowValue + closeValue
						demarkValue = if(openValue > closeValue) demarkValue + lowValue
						else if(openValue < closeValue)
							demarkValue + highValue
						else
							demarkValue + closeValue

						demarkValue /= 2.0
						// up band (top line), dn band (bottom line) setting
						for(k in 0 until prevDataCount) {
							arrUp.add(demarkValue - lowValue)
							arrDn.add(demarkValue - highValue)
						}

						xdatePrev = curData.date
						closeValue = curData.closePrice
						highValue = Double.NEGATIVE_INFINITY
						lowValue = Double.POSITIVE_INFINITY
						prevDataCount = count
						count = 0
					}
				} else {
					if(baseDate != curData.date) {
						xdatePrev = curData.date
						closeValue = curData.closePrice
						highValue = Double.NEGATIVE_INFINITY
						lowValue = Double.POSITIVE_INFINITY
					}
					prevDataCount++
				}
			}
		} else {
			//일, 주, 월
			val size = dataArray.size - 1
			// Output entry i comes from bar i+1, so both series are one shorter than the data.
			for(index in 0 until size) {
				// 두 번째 데이터부터 계산
				val data = dataArray[index + 1]

				val openValue = data.openPrice
				val highValue = data.highPrice
				val lowValue = data.lowPrice
				val closeValue = data.closePrice

				// For example, with H 110, L 100, C 105 and O 108 (open above close, so L is added
				// again), the sum is 415, halved to 207.5. That gives up 107.5 and down 97.5.
				var demarkNormal = highValue + lowValue + closeValue
				demarkNormal = if(openValue > closeValue) {
					demarkNormal + lowValue
				} else if(openValue < closeValue) {
					demarkNormal + highValue
				} else {

					demarkNormal + closeValue
				}

				demarkNormal /= 2.0

				// up band
				arrUp.add(demarkNormal - lowValue)
				// low band
				arrDn.add(demarkNormal - highValue)
			}
		}

		setIndicatorData(0, arrUp)
		setIndicatorData(1, arrDn)
	}



}
