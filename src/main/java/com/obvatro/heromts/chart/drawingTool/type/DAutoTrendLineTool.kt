/*
 * Finds pivot highs and lows in the chart's high and low series and draws trend lines through
 * rising low pivots and through falling high pivots. For each visible setting in subConfig, draw
 * runs calc with that setting's value as both dt and bb. calc refills the shared data list with
 * one pivot code per candle. draw then scans data twice, once for lows and once for highs, builds
 * segments with makePaths into the inherited paths list, and renders them with drawPaths. data is
 * rebuilt on every calc call, so it holds only the last setting's result.
 */
package com.obvatro.heromts.chart.drawingTool.type

import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.util.DChartUtil

class DAutoTrendLineTool(_chartView: DMTSChartView, dataCode: Int) : DDrawingTool(_chartView, dataCode) {

    /**
     * Pivot codes stored in data. Under % 100, and also under % 2, the high kinds (100, 200) give
     * 0 and the low kinds (101, 201) give 1. The 200-range codes mark pivots whose check against
     * lower indexes ran past index 0.
     */
    companion object {
        const val AUTO_UN_IH = 200.0
        const val AUTO_UN_IL = 201.0
        const val AUTO_IH = 100.0
        const val AUTO_IL = 101.0
    }
    /**
     * Holds one slot per candle, the same length as the high series. 0.0 means no pivot; any other
     * value is one of the codes above. calc replaces it on every call.
     */
    private var data = arrayListOf<Double>()

    /**
     * A candle is a high pivot when its high is >= the high at si + 1, > the highs at si + 2..si +
     * dt, and > every high at si - 1..si - bb. Lows mirror this. If dt or bb is below 1, data is
     * left empty.
     */
    fun calc(dt: Int, bb: Int) {
        this.data = arrayListOf()
        if (dt < 1 || bb < 1) {
            return
        }

        val code = getDataCode()
        val hi = this.chartView.getDataArrayList(code, DMTSChartView.ChartDataType.HIGH, false)
        val lo = this.chartView.getDataArrayList(code, DMTSChartView.ChartDataType.LOW, false)

        var si = hi.size - 1 - dt // 현재위치부터 DT/BB 구간까지 calc
        var sk = 0 // 루프용 변수
        // ki is decremented together with si, so data[ki] and data[si] always name the same slot.
        var ki = si // data 변수 사용을 위한 인덱스 저장용 변수

        var i = 0 // 내부 루프용 변수
        var j = 0 // 내부 루프용 변수

        var hmc: Int // DT 동안 고가 갯수
        var lmc: Int // DT 동안 저가 갯수

        var llc: Int // BB 동안 고가 갯수
        var llcb = true // BB 동안 고가 bool
        var lsc: Int //BB 동안 저가 갯수
        var lscb = true // BB 동안 저가 bool

        // kl and ll describe the last pivot kept, which is used to spot two pivots of the same
        // kind in a row.
        var kl = 0.0 // 직전 변곡점 값
        var ll = ki // 직전 변곡점 위치
        var lh = 0.0 // 구간 최고가
        var lt = 0.0 // 구간 최저가

        // Needs more than dt + 1 candles, or data stays empty. hi and lo are
        // indexed together, so they must have the same length.
        if (si > 0 && si + 1 > 0) {

            var b = DoubleArray(size = hi.size) // DoubleArray(라인값)
            b.fill(0.0)

            val data = ArrayList(b.toList())

            this.data = data

            while (si >= 0) {
                i = 1
                hmc = 0
                lmc = 0

                // Counts how many of the dt candles above si it beats. The first neighbour only
                // needs a tie.
                while (i <= dt) {
                    if (i == 1) {
                        if (hi[si] >= hi[si + i]) {
                            hmc++
                        }
                        if (lo[si] <= lo[si + i]) {
                            lmc++
                        }

                    } else {
                        if (hi[si] > hi[si + i]) {
                            hmc++
                        }
                        if (lo[si] < lo[si + i]) {
                            lmc++
                        }
                    }
                    if (i == dt) {
                        break
                    }
                    i++
                }
                j = 1
                llc = 0
                lsc = 0

                // Compares with up to bb candles at lower indexes. Both exits of this loop set
                // llcb and lscb, so they are fresh for every si.
                while (j <= bb) {
                    // Example with bb = 3 at si = 1: j = 1 compares with index 0, then j = 2 runs
                    // past 0 and drops back to 1. If hi[1] beat hi[0], then llc = 1 == j, so llc
                    // is raised to bb and llcb becomes false, making the pivot unconfirmed. At si
                    // = 0, llc = 0 == j, so the candle there always passes this side as
                    // unconfirmed.
                    if ((si - j) < 0) {
                        // 이후 캔들이 부족하면 미확정으로 처리
                        j--
                        if (llc == j) {
                            llc = bb
                            llcb = false
                        } else {
                            llcb = true
                        }
                        if (lsc == j) {
                            lsc = bb
                            lscb = false
                        } else {
                            lscb = true
                        }
                        break
                    }
                    if (hi[si] > hi[si - j]) {
                        llc++
                    }
                    if (lo[si] < lo[si - j]) {
                        lsc++
                    }
                    if (j == bb) {
                        llcb = true
                        lscb = true
                        break
                    }
                    j++
                }

                data[ki] = 0.0

                if (hmc == dt && llc == bb) {
                    if (!llcb) {
                        data[ki] = AUTO_UN_IH
                    } else {
                        data[ki] = AUTO_IH
                    }
                }

                // A candle that qualifies as both a high and a low pivot is reset to 0.0.
                if (lmc == dt && lsc == bb) {
                    if (data[ki] == 0.0) {
                        if (!lscb) {
                            data[ki] = AUTO_UN_IL
                        } else {
                            data[ki] = AUTO_IL
                        }
                    } else {
                        data[ki] = 0.0
                    }
                }

                // 같은 종류의 변곡점이 연속되면 사이 구간의 극값에 반대 변곡점을 둔다
                if (kl > 0.0 && data[ki] > 0.0 && kl.toInt() % 2 == data[ki].toInt() % 2) {
                    // Equal parity of kl and data[ki] means two highs or two lows in a row. sk
                    // starts one index below the earlier pivot. If that index is si, the two are
                    // adjacent and the earlier one is simply dropped.
                    sk = ll - 1
                    if (sk == si) {
                        data[ll] = 0.0
                    } else {
                        // lt starts at hi[sk], so the first lo[sk] that is not above it takes
                        // over. The scan runs from ll - 1 down to si inclusive, and >= or <= lets
                        // ties move idx to the lower index.
                        lh = hi[sk]
                        lt = hi[sk]
                        var idx = sk
                        var value = 0.0
                        if (si <= sk) {
                            while (true) {
                                if (data[ki] == AUTO_IH || data[ki] == AUTO_UN_IH) {
                                    if (lt >= lo[sk]) {
                                        lt = lo[sk]
                                        idx = sk
                                    }
                                    value = AUTO_IL

                                } else if (data[ki] == AUTO_IL || data[ki] == AUTO_UN_IL) {
                                    if (lh <= hi[sk]) {
                                        lh = hi[sk]
                                        idx = sk
                                    }
                                    value = AUTO_IH
                                }
                                if (sk == si) {
                                    sk = idx
                                    break
                                }
                                sk--
                            }
                        }
                        // sk was set to idx at the end of the scan, so the opposite code lands on
                        // the extreme that was found. For example, highs at ll = 10 and si = 6 put
                        // AUTO_IL on the lowest low among indexes 9 to 6.
                        data[sk] = value
                    }
                }

                // Only a non-zero code at si becomes the new reference for the same-kind check.
                if (data[ki] > 0.0) {
                    kl = data[ki]
                    ll = si
                }

                ki--
                si--
            }
        }
    }

    override fun draw(_canvas: Canvas) {
        if (needsUpdateRect) {
            updateAvailableRect()
        }

        val code = getDataCode()
        val hi = chartView.getDataArrayList(code, DMTSChartView.ChartDataType.HIGH, false)
        val lo = chartView.getDataArrayList(code, DMTSChartView.ChartDataType.LOW, false)

        // cnt is the last index, so fewer than two candles draws nothing.
        var cnt = hi.size - 1

        if (cnt <= 0) {
            return
        }

        if (chartView.periodType == DMTSChartView.PeriodType.PERIOD_TICK && chartView.periodVal == 1) {
            return
        }

        _canvas.save()
        _canvas.clipRect(availableRect)

        val values = chartView.subConfig.autoTrendLineToolValues
        val visibles = chartView.subConfig.autoTrendLineToolVisibles
        val colors = chartView.subConfig.autoTrendLineToolColors
        val widths = chartView.subConfig.autoTrendLineToolWidths

        // colors and widths are read with the same i, so each must have at least minCount entries.
        val minCount = minOf(values.size, visibles.size)
        for (i in 0 until minCount) {
            if (!visibles[i]) {
                continue
            }

            // One setting serves as both dt and bb, and each pass overwrites data.
            calc(values[i], values[i])

            var j = 0
            var k = 0

            var l = 0
            var m = 0

            var lh = 0.0
            var sl = 0
            var el = 0

            var lt = 0.0

            // paths holds only this setting's segments. It is cleared before the empty-data skip,
            // so a skipped setting leaves no old lines.
            paths.clear()

            if (data.isEmpty()) {
                continue
            }

            // l stays one index before the candle under test, so every read uses l + 1.
            l = -1

            // 저점 추세선
            loop@while(l < cnt) {
                // Skips non-pivots. Via the next two checks it also skips high codes and candles
                // whose low is 0.0.
                if ((l + 1) >= data.size) {
                    break@loop
                }
                if (data[l + 1] == 0.0) {
                    l++
                    continue
                }

                if (data[l + 1].toInt() % 100 == 0) {
                    l++
                    continue
                }

                if (lo[l + 1] == 0.0) {
                    l++
                    continue
                }

                // When m is 0 there is no anchor yet. The pivot becomes the anchor with value lt,
                // and l jumps to it so the next pass looks beyond it.
                if (m == 0) {
                    lh = lo[l + 1]

                    sl = l + 1

                    el = sl

                    l = sl

                    lt = lh

                    j = 1
                    m = 1
                    continue
                }
                // j reaches 2 only when the next low pivot is above the anchor. The segment then
                // runs from the anchor to that pivot, and l = el - 1 makes that pivot the next
                // anchor. A pivot that is not higher leaves l unchanged, so it is re-read as the
                // new anchor. Example: lows 50 at 3, 55 at 8 and 52 at 12 give a segment from 3 to
                // 8, then anchor 8, then anchor 12.
                if (lo[l + 1] > lt) {
                    j++
                    lh = lo[l + 1]
                    el = l + 1
                } else {
                    j = 0
                }
                if (j >= 2) {
                    makePaths(sl, lt, el, lh)
                }
                if (j >= 2) {
                    l = el - 1
                }
                m = 0
            }
            if (j >= 2) {
                makePaths(sl, lt, el, lh)
            }

            // Resets for the high pass. j is not reset here, but the first anchor sets it to 1.
            l = -1
            k = 0

            // 고점 추세선
            loop2@while(l < cnt) {
                if ((l + 1) >= data.size) {
                    break@loop2
                }
                if (data[l + 1] == 0.0) {
                    l++
                    continue
                }

                // Mirrors the low pass: it skips low codes and links a high pivot only to a
                // following lower one, which gives falling lines.
                if (data[l + 1].toInt() % 100 == 1) {
                    l++
                    continue
                }

                if (hi[l + 1] == 0.0) {
                    l++
                    continue
                }

                if (k == 0) {
                    lh = hi[l + 1]
                    sl = l + 1
                    el = sl
                    l = sl
                    lt = lh
                    j = 1
                    k = 1
                    continue
                }
                if (hi[l + 1] < lt) {
                    j++
                    lh = hi[l + 1]
                    el = l + 1
                } else {
                    j = 0
                }
                if (j >= 2) {
                    makePaths(sl, lt, el, lh)
                }
                if (j >= 2) {
                    l = el - 1
                }
                k = 0
            }

            if (j >= 2) {
                makePaths(sl, lt, el, lh)
            }

            // colors[i] is a hex string converted to a color int. widths[i] goes through
            // getToolLineWidth.
            drawPaths(_canvas, DChartUtil.hexStringToColorInt(colors[i]), DChartUtil.getToolLineWidth(widths[i]))
        }

        // Undoes the clip set before the loop.
        _canvas.restore()
    }

    /**
     * Segments whose start and end share an index are skipped. The end point is pushed 10 times
     * the segment's vector past the second pivot. For example, x 100 to 120 yields an end x of
     * 320, and the clip trims the excess.
     */
    private fun makePaths(x1 : Int, y1 : Double, x2 : Int, y2 : Double) {
        if ((x2 - x1) == 0) {
            return
        }
        val ix1 : Float = this.chartView.getPointXByIndex(x1).toFloat()
        val iy1 : Float = this.getPointYByValue(y1)
        val ix2 : Float = this.chartView.getPointXByIndex(x2).toFloat()
        val iy2 : Float = this.getPointYByValue(y2)

        val d = 10f

        val point1 = PointF(ix1, iy1)
        val point2 = PointF(ix2 + (ix2 - ix1) * d, iy2 + (iy2 - iy1) * d)

        this.paths.add(this.getLinePath(point1, point2))
    }

    /**
     * paths elements are nullable in type. Each one is drawn with !!, which throws on a null
     * entry.
     */
    private fun drawPaths(canvas: Canvas, color: Int, lineWidth: Float) {
        for (path in paths) {
            DChartUtil.drawPath(canvas, path!!, color, lineWidth, 0f, null)
        }
    }
}
