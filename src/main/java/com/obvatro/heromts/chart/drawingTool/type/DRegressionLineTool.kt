/*
 * Fits a least-squares line to chart data between the two points' x positions and places the
 * tool's endpoints on that line. setValue reacts only to POINT1 or POINT2 moves. After the base
 * class sets the point, setRegressionValue reads the series chosen by the first graph's type and
 * writes the fitted endpoints into dataIndexes and config.values. It also records the largest
 * deviation in bandHeight, which DRegressionChannelTool uses for its channel width.
 */
package com.obvatro.heromts.chart.drawingTool.type

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.DGraph
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class DRegressionLineTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type)
{
    //- 시스템값 : 최대값
    var bandHeight = 0.0

    //- config 값: 값설정
    override fun setValue(_lineSelected: DDrawingTool.SelectedState, x: Float, y: Float)
    {
        //- 첫번째 그래프에 설정된 Graph Type 에 따라
        block?.getFirstGraph()?.let { firstGraph ->

            //- POINT1, POINT2 변경시에만 적용
            if(_lineSelected == DDrawingTool.SelectedState.POINT1 || _lineSelected == DDrawingTool.SelectedState.POINT2)
            {
                super.setValue(_lineSelected, x, y)

                //- Graph Condition ----------------------------------------------------------------

                // 가격
                if(firstGraph.getConfig().graphType == DGraph.GraphType.CHART) {
                    // Price charts fit the close series. SPECIAL_CHART uses indicator series 3 and
                    // other graphs use series 0, and the fit is skipped when that series is null.
                    setRegressionValue(firstGraph.getDataArrayList(DMTSChartView.ChartDataType.CLOSE, false))
                } else if(firstGraph.getConfig().graphType == DGraph.GraphType.SPECIAL_CHART) {
                    firstGraph.getIndicatorData(3)?.let { l ->
                        setRegressionValue(l)
                    }
                } else {
                    firstGraph.getIndicatorData(0)?.let { l ->
                        setRegressionValue(l)
                    }
                }
            }
        }
    }


    private fun setRegressionValue(indicatorDataList: ArrayList<Double>)
    {
        // Both endpoints are written back at indexes 0 and 1, so if either list is shorter than
        // two, the tool stays as super set it.
        if( dataIndexes.size < 2 || config.values.size < 2) return

        var index0 = getDataIndexByPointX(points[0].x)
        var index1 = getDataIndexByPointX(points[1].x)
        val isFlipped = index0 > index1
        if (isFlipped) {
            val temp = index1
            index1 = index0
            index0 = temp
        }
        // The range is clamped to the data. If nothing overlaps, for example an empty list giving
        // right = -1, the band collapses to 0 and the stored values stay unchanged.
        val left = max(index0, 0)
        val right = min(index1, indicatorDataList.size - 1)
        if (left > right) {
            bandHeight = 0.0
            return
        }
        val num = right - left + 1
        var sumIndex = 0.0
        var sumValue = 0.0
        for (i in left..right) {
            sumIndex += i
            sumValue += indicatorDataList[i]
        }
        val avgIndex = sumIndex / num
        val avgValue = sumValue / num
        var numerator = 0.0
        var denominator = 0.0
        for (i in left..right) {
            val dx = i - avgIndex
            numerator += (indicatorDataList[i] - avgValue) * dx
            denominator += dx * dx
        }
        // Example: values 1, 3, 5 at indexes 0 to 2 give avgIndex 1, avgValue 3, numerator 4,
        // denominator 2, slope 2 and intercept 1, so v0 = 1, v1 = 5 and bandHeight 0. A
        // single-index range has denominator 0 and gives a flat line at that value.
        val slope = if (denominator == 0.0) 0.0 else numerator / denominator
        val intercept = avgValue - (slope * avgIndex)
        var v0 = intercept + (slope * left)
        var v1 = intercept + (slope * right)
        bandHeight = 0.0
        for (i in left..right) {
            val predicted = intercept + (slope * i)
            val dev = abs(indicatorDataList[i] - predicted)
            bandHeight = max(bandHeight, dev)
        }

        // 값반영
        var dIndex0: Int = left
        var dIndex1: Int = right

        var rValue0 = v0
        var rValue1 = v1

        // Results go back in the user's orientation: if points[0] was the right-hand point, slot 0
        // gets the right index and its value.
        if(isFlipped) {
            dIndex0 = right
            dIndex1 = left
            rValue0 = v1
            rValue1 = v0
        }

        dataIndexes[0] = dIndex0
        dataIndexes[1] = dIndex1
        config.values[0] = rValue0
        config.values[1] = rValue1
    }

    override fun makePaths()
    {
        guidePaths.clear()
        paths.clear()
        val line = getLinePath(points[0], points[1])
        paths.add(line)
        // Vertical guides mark both ends only while the tool is selected.
        if (selectedState != DDrawingTool.SelectedState.NONE) {
            guidePaths.add(getVerticalLinePath(points[0].x))
            guidePaths.add(getVerticalLinePath(points[1].x))
        }
    }

}
