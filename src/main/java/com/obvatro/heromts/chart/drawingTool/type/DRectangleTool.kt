/*
 * Draws a rectangle between the tool's two points, can fill it, and can label the prices at its
 * corners. makePaths may first move both points vertically to the highest and lowest price of the
 * data range they span. It then rebuilds the single rectangle path. makeHitTestPaths and drawPaths
 * reuse that path, so makePaths must run before them. drawTexts converts the points' y positions
 * back to prices for the labels.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

open class DRectangleTool(_chartView: DMTSChartView, type: Int) : DDrawingTool(_chartView, type)
{
    //- 자동추세선 고가, 저가
    override fun makePaths()
    {
        // With isAutoLine2 the user's y positions are replaced. The data indexes under the two x
        // positions bound the range, the point further left moves to the highest price in it, and
        // the other point moves to the lowest.
        if(config.isAutoLine2)
        {
            val p1 = points[0]
            val p2 = points[1]

            val minX: Float = min(p1.x, p2.x)
            val maxX: Float = max(p1.x, p2.x)
            val minIndex = getDataIndexByPointX(minX)
            val maxIndex = getDataIndexByPointX(maxX)

            getChartData()?.let {
                // minPrice holds the highest price in the range and maxPrice the lowest, so highY
                // is the y of the highest price.
                val minPrice = getHighestPrice(it, minIndex, maxIndex)
                val maxPrice = getLowestPrice(it, minIndex, maxIndex)

                val highY: Float = getPointYByValue(minPrice)
                val lowY: Float = getPointYByValue(maxPrice)

                // Example: p1.x = 300 and p2.x = 100 take the else branch. points[0] at x 300 gets
                // the lowest price and points[1] at x 100 the highest, so the high stays on the
                // left.
                if(p1.x <= p2.x) {
                    points[0] = PointF(p1.x, highY)
                    points[1] = PointF(p2.x, lowY)
                } else {
                    points[0] = PointF(p1.x, lowY)
                    points[1] = PointF(p2.x, highY)
                }
            }
        }

        // Exactly one path is kept, which drawPaths fills through firstOrNull and makeHitTestPaths
        // copies.
        paths.clear()
        val path = Path()
        val rect = getRectInPoints(points[0], points[1])
        path.addRect(rect, Path.Direction.CW)
        paths.add(path)
    }

    override fun makeHitTestPaths()
    {
        super.makeHitTestPaths()
        // Adding the rectangle itself makes touches inside a filled box hit the tool, not only
        // touches on the outline added by super.
        if (config.isFillPoly) {
            for (path in paths) {
                hitTestPaths.add(path)
            }
        }
    }


    override fun drawPaths(_canvas: Canvas)
    {
        //- 채움색
        if(config.isFillPoly)
        {
            // The fill colour is combined with the alpha string "aa" before conversion. The fill
            // is drawn before super.drawPaths, so the outline lies on top of it.
            val color = DChartUtil.hexStringToColorInt(DChartUtil.hexStringWithAlpha(config.fillPolyColor, "aa"))
            paths.firstOrNull()?.let { path ->
                DChartUtil.drawFillPath(_canvas, path, color)
            }

        }
        super.drawPaths(_canvas)
    }


    //- 추가설명 : 표시 (고가 or 저가 - 저가 or 고가 (차이))
    override fun drawTexts(_canvas: Canvas)
    {
        if(config.isShowNumber)
        {
            val l = points[0]
            val r = points[1]
            // PointF() is (0, 0), so labels are skipped while either point is still at the origin.
            if(l != PointF() && r != PointF())
            {
                val lValue = getValueByPointY(l.y)
                val rValue = getValueByPointY(r.y)
                // Example: prices 105.0 and 98.5 give a gap of 6.5. With one decimal place this
                // shows "105.0(6.5)" beside points[0] and "98.5" beside points[1], formatted to
                // getDecimalPoint() digits with HALF_UP rounding.
                val gap: Double = abs(lValue - rValue)
                val lStr: String = DChartUtil.getFormattedPrice(lValue, getDecimalPoint(), RoundingMode.HALF_UP)
                val rStr: String = DChartUtil.getFormattedPrice(rValue, getDecimalPoint(), RoundingMode.HALF_UP)
                val gapStr: String = DChartUtil.getFormattedPrice(gap, getDecimalPoint(), RoundingMode.HALF_UP)

                val fontColor = getFontColor()

                val text = "${lStr}(${gapStr})"
                val textRect: RectF = DChartUtil.getTextSize(text, fontSize)
                // Horizontal alignment depends on which point is further left: its label is
                // LEFT-aligned and the other label RIGHT-aligned. Vertically, the label at the
                // point with the smaller y is drawn one text height higher, and the other sits at
                // its own point's y.
                if (l.x < r.x) {
                    if (l.y > r.y) {
                        DChartUtil.drawTextAt(_canvas, l.x, l.y, text, fontSize, fontColor, DChartUtil.ChartTextAlignment.LEFT)
                        DChartUtil.drawTextAt(_canvas, r.x, r.y - textRect.height(), rStr, fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT)
                    } else {
                        DChartUtil.drawTextAt(_canvas, l.x, l.y - textRect.height(), text, fontSize, fontColor, DChartUtil.ChartTextAlignment.LEFT)
                        DChartUtil.drawTextAt(_canvas, r.x, r.y, rStr, fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT)
                    }
                } else {
                    if (l.y > r.y) {
                        DChartUtil.drawTextAt(_canvas, l.x, l.y, text, fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT)
                        DChartUtil.drawTextAt(_canvas, r.x, r.y - textRect.height(), rStr, fontSize, fontColor, DChartUtil.ChartTextAlignment.LEFT)
                    } else {
                        DChartUtil.drawTextAt(_canvas, l.x, l.y - textRect.height(), text, fontSize, fontColor, DChartUtil.ChartTextAlignment.RIGHT)
                        DChartUtil.drawTextAt(_canvas, r.x, r.y, rStr, fontSize, fontColor, DChartUtil.ChartTextAlignment.LEFT)
                    }
                }
            }
        }
    }

}
