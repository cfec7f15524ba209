package com.obvatro.heromts.chart.calculator

/**
 * Fills the half-open range [p1, p2) of r.v with p3. Nothing is written when p1 >= p2, and both
 * ends must lie within r.v.
 */
internal class DayVolumeCalcResult(private val r: DVector) :
    Function3<Int, Int, Double, Unit> {
    override fun invoke(p1: Int, p2: Int, p3: Double) {
        for (i in p1 until p2) {
            r.v[i] = p3
        }
    }
}
