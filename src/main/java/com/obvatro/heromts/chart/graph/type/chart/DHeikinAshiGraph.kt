package com.obvatro.heromts.chart.graph.type.chart

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.data.DChartDataManager
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

/**
 * Derives a Heikin-Ashi series from the raw series and stores it under dataCode plus a suffix.
 */
open class DHeikinAshiGraph(_chartView: DMTSChartView, _block: DBlock) : DCandleGraph(_chartView, _block) {
    private val dataCodeSuffix = "_heikin-ashi"
    val heikinAshiDataCode: String
        get() = dataCode + dataCodeSuffix

    /**
     * The drawing code reads the derived series, while formulate reads the raw one through
     * super.chartData.
     */
    override val chartData: ArrayList<DChartDataManager.ChartData>?
        get() = chartView.getChartData(heikinAshiDataCode)

    override fun formulate() {
        var chartData = super.chartData ?: return

        val open = mutableListOf<Double>();
        val close = mutableListOf<Double>();
        val high = mutableListOf<Double>();
        val low = mutableListOf<Double>();
        for (i in 0 until chartData.size) {
            // Heikin-Ashi
            // HA Close covers the Open, High, Low, and Close of the current time period.
            val c: Double = chartData[i].closePrice
            var o: Double = chartData[i].openPrice
            var h: Double = chartData[i].highPrice
            var l: Double = chartData[i].lowPrice
            // HA Close = (O + H + L + C) / 4
            val hac: Double = (o + h + l + c) / 4
            // The first bar keeps its raw open, high and low, and only its close is averaged. For
            // example, O10 H14 L8 C12 give HA close 11, and the next HA open is (10+11)/2 = 10.5.
            if (i != 0) {
                // The HA Open is the midpoint of the previous bar's HA Open and HA Close.
                // HA Open = (previous HA Open + previous HA Close) / 2
                o = (open[i - 1] + close[i - 1]) / 2
                // The HA High of the current bar is the maximum of the High, HA Open and HA Close of the current bar.
                h = max(max(h, o), hac)
                // The HA Low of the current bar is the minimum of the Low, HA Open and HA Close of the current bar.
                l = min(min(l, o), hac)
            }
            open.add(o);
            close.add(hac);
            high.add(h);
            low.add(l);
        }

        val allData: ArrayList<DChartDataManager.ChartData> = ArrayList<DChartDataManager.ChartData>()
        // Values are rounded to the decimal places of the source dataCode.
        val point = chartView.getDecimalPoint(dataCode)
        for (i in 0 until open.size) {
            val data = DChartDataManager.ChartData()
            data.date = chartData[i].date
            data.time = chartData[i].time
            data.openPrice = roundValue( open[i],  point)
            data.highPrice = roundValue( high[i],  point)
            data.lowPrice = roundValue(  low[i],  point)
            data.closePrice = roundValue( close[i],  point)
            data.volume = chartData[i].volume
            data.value = chartData[i].value
            data.oi = chartData[i].oi
            data.basis = chartData[i].basis
            allData.add(data)
        }

        // Replaces any previously stored derived series on each call.
        chartView.setChartData(heikinAshiDataCode, allData)
    }

    private fun roundValue(value: Double, point: Int): Double {
        // round() sends exact halves to the even neighbour, so with point 0, 2.5 becomes 2.0, and
        // with point 2, 10.456 becomes 10.46.
        val d = 10.0.pow(point.toDouble())
        return round(value * d) / d
    }
}
