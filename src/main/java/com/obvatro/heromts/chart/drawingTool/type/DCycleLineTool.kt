/*
 * Draws evenly spaced vertical lines whose spacing is the horizontal distance between the two
 * points, repeated from the first point outward in both directions across the inner area.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import kotlin.math.abs

class DCycleLineTool(_chartView: DMTSChartView, dataCode: Int) : DDrawingTool(_chartView, dataCode) {

    override fun makePaths() {
        if (this.points[1] == PointF()) {
            return
        }

        this.paths.clear()

        val pt1 = this.points[0].x // 첫번째 캔들 x좌표
        val pt2 = this.points[1].x // 두번째 캔들 x좌표
        val ptScale = abs(pt2 - pt1) // 첫번째 좌표와 두번째 좌표의 거리

        // Equal x values give no lines, because paths were already cleared.
        if (ptScale <= 0) {
            return
        }

        var curOffset = pt1

        this.paths.add(getVerticalLinePath(curOffset)) // 주기선 path 생성
        // Example with pt1 = 100 and pt2 = 130: lines at 100, 130, 160 and so on up to the right
        // edge, then 100, 70, 40 and so on down to the left edge. abs keeps this working when pt2
        // lies left of pt1.
        while (curOffset <= this.chartView.innerAreaRect.right) { // 오른쪽으로 확장
            this.paths.add(getVerticalLinePath(curOffset))
            curOffset += ptScale
        }

        curOffset = pt1

        while (curOffset >= this.chartView.innerAreaRect.left) { // 왼쪽으로 확장
            this.paths.add(getVerticalLinePath(curOffset))
            curOffset -= ptScale
        }
    }
}
