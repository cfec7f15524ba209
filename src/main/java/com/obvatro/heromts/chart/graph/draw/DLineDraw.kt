package com.obvatro.heromts.chart.graph.draw

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import com.obvatro.heromts.chart.util.DChartUtil

/**
 * 그래프 선 그리기
 */
class DLineDraw(
    _chartView: DMTSChartView,
    _block: DBlock,
    _graph: DGraph,
    _dataName: String
) : DDraw(_chartView, _block, _graph, _dataName) {

    /**
     * Shared by draw, drawOverbought and drawOversold. Each one resets it before use, so the three
     * must run one after another and never overlap.
     */
    val path = Path()

    override fun draw(_canvas: Canvas) {
        if (isVisible) {
            // The level fills are drawn before the line so the line paints over them. They also
            // finish with path before draw() resets it for the line.
            if (overboughtVisible) // 상한선 그리기
                drawOverbought(_canvas)
            if (oversoldVisible) // 하한선 그리기
                drawOversold(_canvas)

            val block = block ?: return
            val graph = graph ?: return
            val indicators = graph.getIndicatorData(graph.getDataName(dataName)) ?: return

            var nextBarX: Double
            var barX: Double
            var barSpace: Double
            var barHalfSpace: Double
            var barY: Double
            var barV: Double
            var isMoveTo = true

            ///-----[선 색상 가져오기]-----
            val lineColor = DChartUtil.hexStringToColorInt(colors[0])

            val blockRect = block.rect
            var drawStart = graph.getXpOrg()
            nextBarX = drawStart

            ///-----[데이터 출력 범위 만큼 체크]-----
            path.reset()
            // One slot per screen position i, not per data index. Slots for skipped or NaN bars
            // stay as empty RectF.
            shapeBounds = Array(chartView.drawDataCount) {
                RectF()
            }

            for (i in 0 until chartView.drawDataCount) {
                ///-----[데이터 범위 체크]-----
                if (chartView.drawDataIndex + i < 0) {
                    // Slots before the first data index have no per-index width, so the view's
                    // default barSpace keeps the x position moving.
                    drawStart += chartView.barSpace
                    continue
                } else if (chartView.drawDataIndex + i >= indicators.size) {
                    break
                }

                ///-----[값이 없으면 그리지 않고 다음으로]-----
                barSpace = chartView.getBarSpace(chartView.drawDataIndex + i)
                // A NaN or infinite value draws nothing. If isConnectedClosestPoints is false, the
                // next valid point starts a new subpath with moveTo, which leaves a gap. Otherwise
                // lineTo bridges across it.
                if (indicators[chartView.drawDataIndex + i].isNaN() || indicators[chartView.drawDataIndex + i].isInfinite()) { // NaN은 skip
                    // 선이 연결 되게 함.
                    if (!graph.config.isConnectedClosestPoints) {
                        isMoveTo = true
                    }
                    drawStart += barSpace
                    continue
                }

                ///-----[해당 봉의 시작 위치 구하기]-----
                barHalfSpace = barSpace / 2
                // x is the bar centre. For example, drawStart 100 and barSpace 10 give barX 105,
                // and the next drawStart is 110.
                barX = drawStart + barHalfSpace

                ///-----[데이터 값 좌표 구하기]-----
                barV = indicators[chartView.drawDataIndex + i]
                if (graph.config.isLog) barV = DChartUtil.getLog(barV)
                // The offset is measured from the top of the value range. For example, maxValue
                // 100, value 80 and vertUnit 2 give 40 px below the top padding. With isReverse
                // the same offset is taken up from the bottom padding.
                barY = (maxValue - barV) * vertUnit
                barY = if (graph.config.isReverse) {
                    blockRect.bottom - block.paddingBottom - barY
                } else {
                    blockRect.top + block.paddingTop + barY
                }
                // A vertUnit of 0 would put every point on one edge, so the points go to the
                // vertical middle of the block instead.
                if (this.vertUnit == 0.0) {
                    barY = blockRect.top + blockRect.height() / 2.0
                }


                ///-----[선 그리기]-----
                if (isMoveTo) {
                    path.moveTo(barX.toFloat(), barY.toFloat())
                    isMoveTo = false
                } else {
                    path.lineTo(barX.toFloat(), barY.toFloat())
                }

                ///-----[점 설정한 경우]-----
                if (graph.config.isVisiblePoint) {
                    DChartUtil.drawFillCircle(_canvas, barX, barY, graph.pointSize, lineColor)
                }

                ///-----[어노테이션 그리기 설정한 경우만]-----
                if (graph.config.annotation && i < shapeBounds.size) {
                    shapeBounds[i] = DChartUtil.getRect(
                        barX,
                        barY,
                        barSpace,
                        DChartUtil.minimumLineWidth
                    )
                }

                ///-----[다음 위치 구하기]-----
                nextBarX = barX + barHalfSpace

                drawStart = nextBarX
            }

            // Draw the path
            DChartUtil.getDashPattern(lineStyle)?.let {
                // A dash effect is set only when lineStyle has a pattern. It is cleared after
                // drawing so later uses of the shared paint are not dashed.
                paint.pathEffect = DashPathEffect(it, 0f)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = DChartUtil.getGraphLineWidth(lineWidth)
            paint.color = lineColor
            _canvas.drawPath(path, paint)
            paint.pathEffect = null

            ///-----[어노테이션 그리기]-----
            if (graph.config.annotation) {
                // Receives the full indicator array plus the per-slot bounds, with empty rects
                // where nothing was drawn.
                graph.drawAnnotation(_canvas, indicators, shapeBounds, false)
            }
        }
    }

    /**
     * 상한선 표시
     */
    private fun drawOverbought(canvas: Canvas) {
        val block = block ?: return
        val graph = graph ?: return

        var overbought = overboughtValue
        if (graph.config.isLog) {
            overbought = DChartUtil.getLog(overbought)
        }

        // Log scaling is applied first so the level and maxValue are compared on the same scale.
        // If the level is above the visible maximum, no part of the curve can cross it.
        if (maxValue < overbought) {
            return
        }
        val indicators = graph.getIndicatorData(graph.getDataName(dataName)) ?: return

        val blockRect = block.rect

        val backStart = graph.getXpOrg() // 배경 사각형 가로 시작지점
        // Same formula as the data points, so backY is the y of the overbought level line.
        var samePrice = (maxValue - overbought) * vertUnit // 파라미터 시작지점 까지 y값
        val backY = if (graph.config.isReverse) {
            blockRect.bottom - block.paddingBottom - samePrice // 배경 사각형 세로 시작지점
        } else {
            blockRect.top + block.paddingTop + samePrice // 배경 사각형 세로 시작지점
        }

        path.reset()

        var barY: Double
        var barV: Double
        var nextBarX: Double
        var barX: Double
        var barHalfSpace: Double
        var barSpace = 0.0
        // 첫 점의 가로 위치
        var startBarX = backStart
        // This pass runs only when the visible window stays within dataCount. It moves the polygon
        // start right by the width of every off-range or NaN slot before the first valid point. Otherwise barSpace stays 0.0
        // and the start is xpOrg.
        if (chartView.dataCount >= chartView.drawDataIndex + chartView.drawDataCount) {
            for (i in 0 until chartView.drawDataCount) {
                if (chartView.drawDataIndex + i < 0) {
                    startBarX += chartView.barSpace
                    continue
                } else if (chartView.drawDataIndex + i >= indicators.size) {
                    break
                }
                barSpace = chartView.getBarSpace(chartView.drawDataIndex + i)
                if (indicators[chartView.drawDataIndex + i].isNaN() ||
                    indicators[chartView.drawDataIndex + i].isInfinite()
                ) { // NaN은 skip
                    startBarX += barSpace
                } else {
                    break
                }
            }
        }
        barX = startBarX + (barSpace / 2.0)
        // The polygon starts on the level line, follows the curve and returns to the level line at
        // the last drawn x. The clip then keeps only the part beyond the level.
        path.moveTo(barX.toFloat(), backY.toFloat())

        ///-----[데이터 출력 범위 만큼 체크]-----
        barX = backStart
        nextBarX = backStart

        for (i in 0 until chartView.drawDataCount) {
            ///-----[데이터 범위 체크]-----
            if (chartView.drawDataIndex + i < 0) {
                nextBarX += chartView.barSpace
                continue
            } else if (chartView.drawDataIndex + i >= indicators.size) {
                break
            }

            ///-----[bar의 크기]-----
            barSpace = chartView.getBarSpace(chartView.drawDataIndex + i)

            ///-----[값이 없으면 그리지 않고 다음으로]-----
            if (indicators[chartView.drawDataIndex + i].isNaN() ||
                indicators[chartView.drawDataIndex + i].isInfinite()
            ) { // NaN은 skip
                nextBarX += barSpace
                continue
            }

            ///-----[해당 봉의 시작 위치 구하기]-----
            barHalfSpace = barSpace / 2.0
            barX = nextBarX + barHalfSpace

            ///-----[데이터 값 좌표 구하기]-----
            barV = indicators[chartView.drawDataIndex + i]
            if (graph.config.isLog) barV = DChartUtil.getLog(barV)
            barY = (maxValue - barV) * vertUnit
            barY = if (graph.config.isReverse) {
                blockRect.bottom - block.paddingBottom - barY
            } else {
                blockRect.top + block.paddingTop + barY
            }

            ///-----[선 그리기]-----
            path.lineTo(barX.toFloat(), barY.toFloat())

            ///-----[다음 위치 구하기]-----
            nextBarX = barX + barHalfSpace
        }

        path.lineTo(barX.toFloat(), backY.toFloat())
        path.close()

        // Clipping rectangle
        val backStartX = chartView.innerAreaRect.left
        val backWidth = chartView.innerAreaRect.width()
        // 배경 높이
        val backHeightTmp = ((maxValue - overbought) * vertUnit).toFloat()
        // The band runs from the range top down to the level line, or from the level down to the
        // bottom when reversed. The 0.5 dp shift makes it meet the level line without a gap.
        var y: Float = if (graph.config.isReverse) {
            val clipY = blockRect.bottom - block.paddingBottom - backHeightTmp // 배경 사각형 세로 시작지점
            clipY + DChartUtil.applyDensity(0.5f)
        } else {
            val clipY = blockRect.top + block.paddingTop // 배경 사각형 세로 시작지점
            clipY - DChartUtil.applyDensity(0.5f)
        }
        val clipRect = RectF(backStartX, y, backStartX + backWidth, y + backHeightTmp)

        // 색상
        val color = DChartUtil.hexStringToColorInt(colors[1])
        // Set the paint
        paint.color = color
        paint.style = Paint.Style.FILL
        // These flags stay set on the shared paint for later draws.
        paint.isAntiAlias = true
        paint.isDither = true

        // Save and restore keep the clip from affecting the line drawn afterwards.
        canvas.save()
        // Clip the canvas to the clipRect
        canvas.clipRect(clipRect)


        // Draw the path
        canvas.drawPath(path, paint)

        // Restore canvas state
        canvas.restore()
    }

    /**
     * 하한선 표시
     */
    private fun drawOversold(canvas: Canvas) {
        val block = block ?: return
        val graph = graph ?: return

        var oversold = oversoldValue
        if (graph.config.isLog) {
            oversold = DChartUtil.getLog(oversold)
        }

        // If the oversold level is below the visible minimum, no part of the curve can cross it.
        if (minValue > oversold) {
            return
        }
        val indicators = graph.getIndicatorData(graph.getDataName(dataName)) ?: return

        val blockRect = block.rect

        val backStart = graph.getXpOrg() // 배경 사각형 가로 시작지점
        // Level y uses the same maxValue-based formula as the points, so the fill edge lines up
        // with the curve.
        var samePrice = (maxValue - oversold) * vertUnit // 파라미터 시작지점 까지 y값
        val backY =
            if (graph.config.isReverse) blockRect.bottom - block.paddingBottom - samePrice // 배경 사각형 세로 시작지점
            else blockRect.top + block.paddingTop + samePrice // 배경 사각형 세로 시작지점


        path.reset()

        var barY: Double
        var barV: Double
        var nextBarX: Double
        var barX: Double
        var barHalfSpace: Double
        var barSpace = 0.0
        // 첫 점의 가로 위치
        var startBarX = backStart
        if (chartView.dataCount >= chartView.drawDataIndex + chartView.drawDataCount) {
            for (i in 0 until chartView.drawDataCount) {
                if (chartView.drawDataIndex + i < 0) {
                    startBarX += chartView.barSpace
                    continue
                } else if (chartView.drawDataIndex + i >= indicators.size) {
                    break
                }
                barSpace = chartView.getBarSpace(chartView.drawDataIndex + i)
                if (indicators[chartView.drawDataIndex + i].isNaN() ||
                    indicators[chartView.drawDataIndex + i].isInfinite()
                ) { // NaN은 skip
                    startBarX += barSpace
                } else {
                    break
                }
            }
        }
        barX = startBarX + (barSpace / 2.0)
        path.moveTo(barX.toFloat(), backY.toFloat())

        ///-----[데이터 출력 범위 만큼 체크]-----
        barX = backStart
        nextBarX = backStart

        for (i in 0 until chartView.drawDataCount) {
            ///-----[데이터 범위 체크]-----
            if (chartView.drawDataIndex + i < 0) {
                nextBarX += chartView.barSpace
                continue
            } else if (chartView.drawDataIndex + i >= indicators.size) {
                break
            }

            ///-----[bar의 크기]-----
            barSpace = chartView.getBarSpace(chartView.drawDataIndex + i)

            ///-----[값이 없으면 그리지 않고 다음으로]-----
            if (indicators[chartView.drawDataIndex + i].isNaN() ||
                indicators[chartView.drawDataIndex + i].isInfinite()
            ) { // NaN은 skip
                nextBarX += barSpace
                continue
            }

            ///-----[해당 봉의 시작 위치 구하기]-----
            barHalfSpace = barSpace / 2.0
            barX = nextBarX + barHalfSpace

            ///-----[데이터 값 좌표 구하기]-----
            barV = indicators[chartView.drawDataIndex + i]
            if (graph.config.isLog) barV = DChartUtil.getLog(barV)
            barY = (maxValue - barV) * vertUnit
            barY = if (graph.config.isReverse) {
                blockRect.bottom - block.paddingBottom - barY
            } else {
                blockRect.top + block.paddingTop + barY
            }

            ///-----[선 그리기]-----
            path.lineTo(barX.toFloat(), barY.toFloat())

            ///-----[다음 위치 구하기]-----
            nextBarX = barX + barHalfSpace
        }

        path.lineTo(barX.toFloat(), backY.toFloat())
        path.close()

        // Clipping rectangle
        val backStartX = chartView.innerAreaRect.left
        // 배경 높이
        val backHeightTmp = ((maxValue - oversold) * vertUnit).toFloat()

        // 나머지 높이
        val plusHeight =
            blockRect.height() - ((maxValue - oversold) * vertUnit).toFloat()
        // The clip covers the height left below the level. For example, block height 200 and
        // (maxValue - oversold) * vertUnit of 150 give a 50 px band that starts 0.5 dp below the
        // level line.
        var y: Float = if (graph.config.isReverse) {
            val clipY =
                blockRect.bottom - block.paddingBottom - backHeightTmp - plusHeight // 배경 사각형 세로 시작지점
            clipY - DChartUtil.applyDensity(0.5f)
        } else {
            val clipY = blockRect.top + block.paddingTop + backHeightTmp // 배경 사각형 세로 시작지점
            clipY + DChartUtil.applyDensity(0.5f)
        }
        val clipRect = RectF(backStartX, y, backStartX + chartView.innerAreaRect.width(), y + plusHeight)

        // 색상
        val color = DChartUtil.hexStringToColorInt(colors[2])
        // Set the paint
        paint.color = color
        paint.style = Paint.Style.FILL

        // The clip is undone on restore so the main line is drawn unclipped.
        canvas.save()
        // Clip the canvas to the clipRect
        canvas.clipRect(clipRect)


        // Draw the path
        canvas.drawPath(path, paint)

        // Restore canvas state
        canvas.restore()
    }
}
