package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.data.DChartDataManager
import java.util.ArrayList

// chartView::appendChartData
internal class DMTSChartViewAppendChartDataFunction(private val chartView: DMTSChartView) :
    ((ArrayList<DChartDataManager.ChartData>, DChartDataManager.ChartData) -> Unit) {
    /**
     * Forwards both arguments unchanged: data is the list and chartData the item given to
     * appendChartData.
     */
    override fun invoke(
        data: ArrayList<DChartDataManager.ChartData>,
        chartData: DChartDataManager.ChartData
    ) {
        chartView.appendChartData(data, chartData)
    }
}
