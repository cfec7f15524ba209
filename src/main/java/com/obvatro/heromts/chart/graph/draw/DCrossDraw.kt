/*
 * Draws arrows at crossing points of an indicator: an arrow below the line for an UP cross and
 * above it for a DOWN cross, coloured by crossType. Each arrow is placed vertically on the series
 * chosen by graph.expressionForCross. The series named by dataName works only as a flag: a bar
 * gets an arrow only where that series holds exactly 1.0. The loop walks the same visible window
 * and x cursor as the other drawers and uses the inherited maxValue and vertUnit. applyDensity
 * recomputes the pixel sizes of the arrow and its margin.
 */
package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

class DCrossDraw(_chartView: DMTSChartView, _block: DBlock, _graph: DGraph, _dataName: String) :
    DDraw(_chartView, _block, _graph, _dataName) {

    enum class CrossType {
        UP,
        DOWN
    }

    /**
     * crossType picks both the arrow direction and its colour, and it defaults to UP.
     */
    var crossType = CrossType.UP
    private val crossUpColor = "#E71909"  //상승교차시 화살표 색
    private val crossDnColor = "#115BCB"   //하락교차시 화살표 색

    private var searchArrowSize = DChartUtil.applyDensity(4.5f)   //Search(교차)마크의 기준 크기
    private var arrowMargin = DChartUtil.applyDensity(3f)      //Search 시 화살표 마진

    override fun applyDensity() {
        super.applyDensity()
        searchArrowSize = DChartUtil.applyDensity(4.5f)
        arrowMargin = DChartUtil.applyDensity(3f)
    }

    override fun draw(_canvas: Canvas)  {
        val block = block
        val graph = graph

        // A search visibility of zero or less turns the marks off entirely.
        if (block == null || graph == null
            || isVisible==false || graph.config.isSearchVisible<=0) return

        // If either series is missing, nothing is drawn.
        val crossIndi = graph.getIndicatorData(graph.getDataNameByIndex(graph.expressionForCross)) ?: return
        val crossData = graph.getIndicatorData(dataName) ?: return

        val arrowColor = if(crossType== CrossType.UP) crossUpColor else crossDnColor

        // The head half-width and shaft ratio scale with the arrow size; a 9 px arrow gives 5.94
        // and 2.25.
        val halfArrowSize = searchArrowSize*0.66f
        val arrowRatio = searchArrowSize/4
        val rect = block.rect

        var tempLeft = graph.getXpOrg()

        for (i in 0 until chartView.drawDataCount) {

            val indexOfData = i + chartView.drawDataIndex
            if (indexOfData < 0) {
                tempLeft += chartView.barSpace
                continue
            } else if (indexOfData >= crossIndi.size) {
                break
            }

            val curBarSpace: Double = chartView.run { getBarSpace(indexOfData) }.toDouble()

            var value = crossIndi[indexOfData]
            if (value.isNaN() || value.isInfinite()) {
                tempLeft += curBarSpace
                continue
            }

            if (graph.config.isLog) value = DChartUtil.getLog(value)

            var centerY: Double
            val centerX: Double = tempLeft + curBarSpace / 2
            if (graph.config.isReverse) {
                centerY = rect.bottom - block.paddingBottom - (maxValue - value) * vertUnit
            } else {
                centerY = rect.top + block.paddingTop + (maxValue - value) * vertUnit
            }

            // Where the flag series is shorter than the index, or the flag is not exactly 1.0, the
            // bar gets no arrow.
            if(crossData.size>indexOfData && crossData[indexOfData]==1.0)
            {
                if(crossType==CrossType.UP)
                {
                    // Screen y grows downward, so this pushes the arrow box arrowMargin below the
                    // line point and the up arrow hangs beneath the value.
                    centerY += arrowMargin
                    // The box is searchArrowSize square and centred horizontally on the bar.
                    val arrowRect = RectF(
                        (centerX - searchArrowSize / 2).toFloat(),
                        centerY.toFloat(),
                        (centerX - searchArrowSize / 2 + searchArrowSize).toFloat(),
                        (centerY + searchArrowSize).toFloat()
                    )
                    DChartUtil.drawUpwardArrowIn(_canvas, arrowRect,halfArrowSize, arrowRatio, arrowColor)
                } else {
                    // The box moves up by the margin plus its full height, so it ends arrowMargin
                    // above the point. For example, centerY 200, margin 3 and size 9 give a box
                    // from 188 to 197.
                    centerY -= arrowMargin + searchArrowSize
                    val arrowRect = RectF(
                        (centerX - searchArrowSize / 2).toFloat(),
                        centerY.toFloat(),
                        (centerX - searchArrowSize / 2 + searchArrowSize).toFloat(),
                        (centerY + searchArrowSize).toFloat()
                    )
                    DChartUtil.drawDownwardArrowIn(_canvas, arrowRect, halfArrowSize, arrowRatio, arrowColor)
                }
            }

            // x advances for every bar, whether or not an arrow was drawn.
            tempLeft += curBarSpace
        }

    }
}
