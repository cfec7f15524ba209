package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.data.DChartDataManager
import java.util.ArrayList

// chartView::insertChartData
internal class DMTSChartViewInsertChartDataFunction(private val chartView: DMTSChartView) :
    ((ArrayList<DChartDataManager.ChartData>, DChartDataManager.ChartData) -> Unit) {
    /**
     * Forwards both arguments unchanged: data is the list and chartData the item given to
     * insertChartData.
     */
    override fun invoke(
        data: ArrayList<DChartDataManager.ChartData>,
        chartData: DChartDataManager.ChartData
    ) {
        chartView.insertChartData(data, chartData)
    }
}
