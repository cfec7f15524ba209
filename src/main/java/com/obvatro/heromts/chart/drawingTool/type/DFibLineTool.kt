/*
 * Places a vertical guide at the touched bar, then vertical lines at bar offsets taken from a
 * number series. The lines go left of that bar when isExtendLeft is set and right otherwise, and
 * each spans from the top down to availableRect.bottom.
 */
package com.obvatro.heromts.chart.drawingTool.type

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool

/**
 * 피보나치 라인
 * 세로축 비율 구분을 위한 황금분할선을 주로 사용하는 것과는 달리 가로축을 구분하여 추세의 변화 부분을 강조하기 위해 사용하는 선
 */
class DFibLineTool constructor(_chartView: DMTSChartView, _type: Int) : DDrawingTool(_chartView, _type) {
    val count: Int = 20

    override fun makePaths() {
        val point = points[0]

        guidePaths.clear()
        paths.clear()

        val fibonacci = IntArray(count) { 0 }
        fibonacci[0] = 0
        fibonacci[1] = 1
        // Each term is the sum of the previous two plus one, giving 0, 1, 2, 4, 7, 12, 20 and so
        // on; entries 1 to 19 become bar offsets.
        for (i in 2 until count) { /** 피보나치 수열 */
            fibonacci[i] = fibonacci[i - 2] + fibonacci[i - 1] + 1
        }

        val index = getDataIndexByPointX(points[0].x)

        for (i in 0 until count) {
            if (i == 0) {
                guidePaths.add(getLinePath(point.x, 0f, point.x, availableRect.bottom))
            } else {
                val index0: Int = if (config.isExtendLeft) {
                    index - fibonacci[i]
                } else {
                    index + fibonacci[i]
                }

                // Offsets are counted in data indexes, so the lines follow bar spacing rather than
                // fixed pixels.
                val x2 = chartView.getPointXByIndex(index0).toFloat()

                paths.add(getLinePath(x2, 0f, x2, availableRect.bottom))
            }
        }
    }

}
