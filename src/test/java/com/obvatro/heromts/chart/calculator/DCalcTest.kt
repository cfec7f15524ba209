/*
 * Checks the formula calculator on short hand-made series whose expected values can be worked out
 * by hand. A helper fills the c, h and l series, sets the expression and returns the calculator,
 * and each test reads calculate() at chosen indexes, often the first one a period allows.
 */
package com.obvatro.heromts.chart.calculator

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DCalcTest {

    /**
     * High and low default to the close, so single-series formulas need only one list; each list
     * is copied into a new ArrayList.
     */
    private fun calculate(expression: String, close: List<Double>, high: List<Double> = close, low: List<Double> = close): DCalc {
        return DCalc().apply {
            c.v = ArrayList(close)
            h.v = ArrayList(high)
            l.v = ArrayList(low)
            setExpression(expression)
        }
    }

    @Test
    fun simpleMovingAverageOfTheClose() {
        val result = calculate("ma(c, 3)", listOf(1.0, 2.0, 3.0, 4.0, 5.0)).calculate()!!
        // Index 2 is the first full window: (1 + 2 + 3) / 3 = 2.
        assertEquals(2.0, result[2], 1e-9)
        assertEquals(3.0, result[3], 1e-9)
        assertEquals(4.0, result[4], 1e-9)
    }

    @Test
    fun highestHighOverAPeriod() {
        val close = listOf(5.0, 5.0, 5.0, 5.0, 5.0)
        val result = calculate("highest(h, 2)", close, high = listOf(1.0, 7.0, 3.0, 2.0, 9.0)).calculate()!!
        // Two-bar window: index 2 takes max(7, 3) = 7, index 3 takes max(3, 2) = 3, index 4 takes
        // max(2, 9) = 9.
        assertEquals(7.0, result[2], 1e-9)
        assertEquals(3.0, result[3], 1e-9)
        assertEquals(9.0, result[4], 1e-9)
    }

    @Test
    fun operatorsGroupLeftToRightWithPrecedence() {
        val result = calculate("c - 1 - 1 + 2 * 3", listOf(10.0, 20.0)).calculate()!!
        // Multiplication first, then left to right: 10 - 1 - 1 + 6 = 14, and 24 for a close of 20.
        assertEquals(14.0, result[0], 1e-9)
        assertEquals(24.0, result[1], 1e-9)
    }

    @Test
    fun aMovingAverageWithoutAPeriodIsAnError() {
        val calc = calculate("ma(c, 0)", listOf(1.0, 2.0, 3.0))
        val result = calc.calculate()
        // A zero period still yields a result, but its startIndex is XTR_MAXINT.
        assertEquals(DCalc.XTR_MAXINT, result!!.startIndex)
    }

    @Test
    fun previousDayHighAndLowComeFromTheDayBefore() {
        // two bars a day over three business days
        val days = listOf(20240102.0, 20240102.0, 20240103.0, 20240103.0, 20240104.0, 20240104.0)
        val high = listOf(3.0, 4.0, 6.0, 5.0, 9.0, 8.0)
        val low = listOf(2.0, 1.0, 5.0, 4.0, 7.0, 6.0)
        // vBusinessDay is set after the expression; each bar's date places it in a day.
        val highs = calculate("npredayhigh(1)", high, high, low).apply { vBusinessDay.v = ArrayList(days) }.calculate()!!
        val lows = calculate("npredaylow(1)", low, high, low).apply { vBusinessDay.v = ArrayList(days) }.calculate()!!
        // Bars of 0103 see the highest of 0102, max(3, 4) = 4, and bars of 0104 see max(6, 5) = 6;
        // lows likewise give min(2, 1) = 1 and min(5, 4) = 4.
        assertEquals(listOf(4.0, 4.0, 6.0, 6.0), (2..5).map { highs[it] })
        assertEquals(listOf(1.0, 1.0, 4.0, 4.0), (2..5).map { lows[it] })
    }

    @Test
    fun indicatorFormulasOnKnownSeries() {
        // With weight 0.5 the average runs 1, 1.5, 2.25, 3.125, 4.0625.
        val ema = calculate("eavg(c, 3)", listOf(1.0, 2.0, 3.0, 4.0, 5.0)).calculate()!!
        // The mean is 5 and the squared deviations sum to 32; 32 / 8 = 4, whose root is 2.
        val sd = calculate("stdev(c, 8)", listOf(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0)).calculate()!!
        val rising = calculate("rsi(3)", listOf(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)).calculate()!!
        val even = calculate("rsi(2)", listOf(10.0, 11.0, 10.0, 11.0, 10.0, 11.0)).calculate()!!
        // the exponential average starts from the first close, weight 2 / (3 + 1)
        assertEquals(listOf(2.25, 3.125, 4.0625), (2..4).map { ema[it] })
        // population deviation of the textbook series
        assertEquals(2.0, sd[7], 1e-9)
        // a close that only rises has no losses; Wilder's smoothing of alternating moves
        assertEquals(100.0, rising[5], 1e-9)
        // With period 2 the first averages at index 2 are gain 0.5 and loss 0.5, giving 50. A rise
        // then makes gain (0.5 + 1) / 2 = 0.75 and loss 0.25, giving 75. A fall gives 0.375 and
        // 0.625, so 37.5, and a rise gives 0.6875 and 0.3125, so 68.75.
        assertEquals(listOf(50.0, 75.0, 37.5, 68.75), (2..5).map { even[it] })
    }
}
