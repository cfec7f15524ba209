/*
 * Computes the directional movement index. Slots 0 and 1 hold +DI and -DI, 2 holds ADX, and 3 and
 * 4 hold the crosses of +DI against -DI. Slots 5–7 hold raw +DM, -DM and true range, and slots
 * 8–10 hold their smoothed forms. makeData runs formulateADX from bar 0. makeDataForReal first
 * asks getRealCalcIndexCount where to resume from the stored ADX list, then reruns formulateADX
 * from that index, extending the stored lists rather than replacing them.
 */
package com.obvatro.heromts.chart.graph.type.indicator

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock
import com.obvatro.heromts.chart.graph.DGraph
import kotlin.math.abs
import kotlin.math.max

class DDirectionalMovementIndexGraph(_chartView: DMTSChartView, _block: DBlock) : DGraph(_chartView, _block) {

    override fun build() {
        val block = this.block ?: return
        val ci = chartView.calculator.getIndicator("dmi")
        if (ci != null) {
            val graph = DGraph(chartView, block)
            graph.setCalcIndicatorSetting(ci)
            desc = graph.desc
            setCalcGraph(false)
            // Reserves the eleven slots, 0 to 10, that formulateADX and the cross steps write.
            setIndicatorDataCount(11)
        }
        super.build()
    }

    override fun makeData() {
        // super.makeData is not called; every series here comes from formulateADX and the two
        // cross helpers.
        formulateADX(0)
        val pdiData = getIndicatorData(0)
        val mdiData = getIndicatorData(1)
        if (pdiData == null || mdiData == null) {
            return
        }
        val crossUpData = getCrossUp(pdiData, mdiData)
        setIndicatorData(3, crossUpData)

        val crossDownData = getCrossDown(pdiData, mdiData)
        setIndicatorData(4, crossDownData)
    }

    override fun makeDataForReal() {
        val chartData = chartData ?: return
        val dataCount = chartData.size
        val period = getVariableValue(0).toInt()
        // When the period is longer than the bar count, every stored series is left untouched.
        if (period > chartData.size) {
            return
        }
        var valueList = getIndicatorData(2)
        if (valueList == null) {
            valueList = ArrayList(List(dataCount) { Double.NaN })
        }

        // The stored ADX list decides where recalculation resumes; the third argument is the
        // number of bars added since it was last sized.
        val (startIndex, calcCount) = getRealCalcIndexCount(valueList, period,
            dataCount - valueList.size
        )
        if (startIndex < 0 || calcCount < 0) {
            return
        }
        formulateADX(startIndex)

        val pdiData = getIndicatorData(0)
        val mdiData = getIndicatorData(1)
        if (pdiData == null || mdiData == null) {
            return
        }

        var crossList = getIndicatorData(3)
        if (crossList == null) {
            crossList = ArrayList(List(dataCount) { Double.NaN })
        }
        updateCrossUpData(crossList, pdiData, mdiData, dataCount - crossList.size)
        setIndicatorData(3, crossList)

        crossList = getIndicatorData(4)
        if (crossList == null) {
            crossList = ArrayList(List(dataCount) { Double.NaN })
        }
        updateCrossDownData(crossList, pdiData, mdiData, dataCount - crossList.size)
        setIndicatorData(4, crossList)
    }

    /**
     * Builds the series in order: raw +DM, -DM and TR, then an exponential average of each over
     * the period, then DI = smoothed DM / smoothed TR × 100, then DX, and finally ADX as the
     * exponential average of DX. Any startIndex above 0 takes the incremental branches, which
     * reuse slots 2 and 5–10.
     */
    private fun formulateADX(startIndex: Int) {
        val chartData = chartData ?: return
        val dataCount = chartData.size
        val period = getVariableValue(0).toInt()
        if (period > chartData.size) {
            return
        }

        var plusDM = ArrayList<Double>()
        var minusDM = ArrayList<Double>()
        var trList = ArrayList<Double>()

        if (startIndex > 0) {
            plusDM = getIndicatorData(5) ?: ArrayList(List(dataCount) { Double.NaN })
            minusDM = getIndicatorData(6) ?: ArrayList(List(dataCount) { Double.NaN })
            trList = getIndicatorData(7) ?: ArrayList(List(dataCount) { Double.NaN })

            // The count from the stored TR list limits how many freshly computed values copyData
            // merges into the stored DM and TR lists.
            val (sIndex, cC) = getRealCalcIndexCount(trList, period, dataCount - trList.size)
            if (sIndex < 0 || cC < 0) {
                return
            }

            formulateDM(startIndex)?.let { (pDM, mDM, tr) ->
                copyData(plusDM, pDM, cC)
                copyData(minusDM, mDM, cC)
                copyData(trList, tr, cC)
                setIndicatorData(5, plusDM)
                setIndicatorData(6, minusDM)
                setIndicatorData(7, trList)
            }
        } else {
            // In a full run, the fresh lists replace the stored ones outright and feed the
            // smoothing below.
            formulateDM(startIndex).let {
                if (it == null) {
                    return
                }
                val (pDM, mDM, tr) = it
                setIndicatorData(5, pDM)
                setIndicatorData(6, mDM)
                setIndicatorData(7, tr)
                plusDM = pDM
                minusDM = mDM
                trList = tr
            }
        }

        var sPlusDI: ArrayList<Double>
        var sMinusDI: ArrayList<Double>
        var sTR: ArrayList<Double>

        if (startIndex > 0) {
            sPlusDI = getIndicatorData(8) ?: ArrayList(List(dataCount) { Double.NaN })
            updateMovingAverageData(sPlusDI, ChartCalcType.EXPONENTIAL, plusDM, period, dataCount - sPlusDI.size)

            sMinusDI = getIndicatorData(9) ?: ArrayList(List(dataCount) { Double.NaN })
            updateMovingAverageData(sMinusDI, ChartCalcType.EXPONENTIAL, minusDM, period, dataCount - sMinusDI.size)

            sTR = getIndicatorData(10) ?: ArrayList(List(dataCount) { Double.NaN })
            updateMovingAverageData(sTR, ChartCalcType.EXPONENTIAL, trList, period, dataCount - sTR.size)
        } else {
            sPlusDI = getMovingAverage(ChartCalcType.EXPONENTIAL, plusDM, period)
            sMinusDI = getMovingAverage(ChartCalcType.EXPONENTIAL, minusDM, period)
            sTR = getMovingAverage(ChartCalcType.EXPONENTIAL, trList, period)
        }

        setIndicatorData(8, sPlusDI)
        setIndicatorData(9, sMinusDI)
        setIndicatorData(10, sTR)

        var pDI = ArrayList<Double>(List(dataCount) { Double.NaN })
        var mDI = ArrayList<Double>(List(dataCount) { Double.NaN })
        var dX = ArrayList<Double>(List(dataCount) { Double.NaN })
        // Division happens only when smoothed TR is nonzero; at zero, the smoothed DM is kept
        // unscaled. NaN is not 0.0, so NaN bars stay NaN. Example: sPlusDI 2, sMinusDI 1, sTR 8
        // gives pdi 25, mdi 12.5 and DX 12.5 / 37.5 × 100 ≈ 33.3.
        for (i in sTR.indices) {
            val tr = sTR[i]
            var pdi = sPlusDI[i]
            if (tr != 0.0) {
                pdi = pdi / tr * 100
            }
            var mdi = sMinusDI[i]
            if (tr != 0.0) {
                mdi = mdi / tr * 100
            }

            pDI[i] = pdi
            mDI[i] = mdi
            // When +DI and -DI sum to zero, DX is 0 rather than a division by zero.
            dX[i] = if (abs(pdi + mdi) == 0.0) {
                0.0
            } else {
                abs(pdi - mdi) / abs(pdi + mdi) * 100.0
            }
        }

        setIndicatorData(0, pDI)
        setIndicatorData(1, mDI)

        var adx: ArrayList<Double>
        // ADX reuses the update helper with the new-bar count so earlier values stay in place.
        if (startIndex > 0) {
            adx = getIndicatorData(2) ?: ArrayList(List(dataCount) { Double.NaN })
            updateMovingAverageData(adx, ChartCalcType.EXPONENTIAL, dX, period, dataCount - adx.size)
        } else {
            adx = getMovingAverage(ChartCalcType.EXPONENTIAL, dX, period)
        }
        setIndicatorData(2, adx)
    }

    // Returns +DM, -DM and true range per bar, starting after startIndex
    private fun formulateDM(startIndex: Int): Triple<ArrayList<Double>, ArrayList<Double>, ArrayList<Double>>? {
        val chartData = chartData ?: return null
        val dataCount = chartData.size
        val period = getVariableValue(0).toInt()
        if (period > chartData.size) {
            return null
        }

        // Lists span every bar and start as NaN, so bars up to startIndex stay NaN; in a full run,
        // bar 0 has no previous bar.
        var posDM = ArrayList<Double>(List(dataCount) { Double.NaN })
        var negDM = ArrayList<Double>(List(dataCount) { Double.NaN })
        var tr = ArrayList<Double>(List(dataCount) { Double.NaN })

        for (i in (startIndex + 1) until chartData.size) {
            val curChartData = chartData[i]
            val curUp = curChartData.highPrice
            val curDown = curChartData.lowPrice

            val prevChartData = chartData[i - 1]
            val preUp = prevChartData.highPrice
            val preDown = prevChartData.lowPrice
            val preTrail = prevChartData.closePrice

            // A move counts only when it is larger than the opposite move, so on a tie both are 0.
            // Example: high 102→105 (up 3) and low 99→98 (down 1) give +DM 3 and -DM 0.
            val pDM = max(0.0, curUp - preUp).let { if (it > preDown - curDown) it else 0.0 }
            val mDM = max(0.0, preDown - curDown).let { if (it > (curUp - preUp)) it else 0.0 }
            // True range is the largest of high−low, |prevClose−high| and |prevClose−low|.
            // Example: prev close 100, high 105, low 98 give 7, 5 and 2, so 7.
            val trueRange = (curUp - curDown).let {
                if (it > abs(preTrail - curUp)) it else abs(preTrail - curUp)
            }.let {
                if (it < abs(preTrail - curDown)) abs(preTrail - curDown) else it
            }

            posDM[i] = pDM
            negDM[i] = mDM
            tr[i] = trueRange
        }

        return Triple(posDM, negDM, tr)
    }
}
