package com.obvatro.heromts.chart.calculator

/**
 * Fills the half-open range [accStart, accEnd) of r.v with accVol. Nothing is written when
 * accStart >= accEnd, and both ends must lie within r.v.
 */
internal class DayVolumeCalcResult(private val r: DVector) :
    Function3<Int, Int, Double, Unit> {
    override fun invoke(accStart: Int, accEnd: Int, accVol: Double) {
        for (i in accStart until accEnd) {
            r.v[i] = accVol
        }
    }
}
