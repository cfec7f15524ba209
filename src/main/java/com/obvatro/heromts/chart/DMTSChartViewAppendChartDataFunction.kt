package com.obvatro.heromts.chart

import com.obvatro.heromts.chart.data.DChartDataManager
import java.util.ArrayList

// chartView::appendChartData
internal class DMTSChartViewAppendChartDataFunction(private val chartView: DMTSChartView) :
    ((ArrayList<DChartDataManager.ChartData>, DChartDataManager.ChartData) -> Unit) {
    /**
     * Forwards both arguments unchanged: p0 is the list and p1 the item given to appendChartData.
     */
    override fun invoke(
        p0: ArrayList<DChartDataManager.ChartData>,
        p1: DChartDataManager.ChartData
    ) {
        chartView.appendChartData(p0, p1)
    }
}
