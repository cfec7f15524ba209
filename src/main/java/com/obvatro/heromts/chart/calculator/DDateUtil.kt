/*
 * Splits numeric date values into parts: a value above 100,000,000 holds date digits followed by
 * six time digits and is divided by 1,000,000 first. The companion functions return the whole date
 * or a leading part of it. The instance methods are picked reflectively: execute stores its
 * arguments in shared fields, invokes the chosen no-argument method on this object and returns
 * what that method left in result.
 */
package com.obvatro.heromts.chart.calculator

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class DDateUtil {
    companion object {
        const val MHSDivide = 1_000_000.0
        const val BaseDateSize = 100_000_000.0
        fun getCompYear(d: Double): Int {
            if (d.isNaN() || d.isInfinite()) {
                return 0
            }

            val iDate = if (d > BaseDateSize) d / MHSDivide else d

            // The 0.0001 lifts values just below a whole number before truncation; e.g. 12345678
            // gives 1234, and 12345678123456 first becomes 12345678.123456.
            return (iDate + 0.0001).toInt() / 10000
        }

        fun getCompMonth(d: Double): Int {
            if (d.isNaN() || d.isInfinite()) {
                return 0
            }

            val iDate = if (d > BaseDateSize) d / MHSDivide else d

            // Keeps year and month together, e.g. 12345678 gives 123456.
            return (iDate + 0.0001).toInt() / 100
        }

        fun getCompDate(d: Double): Int {
            if (d.isNaN() || d.isInfinite()) {
                return 0
            }

            val iDate = if (d > BaseDateSize) d / MHSDivide else d

            // Rounds to the nearest whole value, e.g. 12345678.6 becomes 12345679.
            return (iDate + 0.5).toInt()
        }
    }

    private var doubleArg: Double = 0.0
    private var intArg: Int = 0
    private var vectorArg: DVector = DVector()
    private var result: Int = 0

    // 날짜 연산
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun execute(_sel: Method, _arg1: DVector, intArg: Int): Int {
        // Resetting result makes an out-of-range index, which leaves result untouched, yield 0.
        result = 0
        vectorArg = _arg1
        this.intArg = intArg
        // _sel must be a no-argument method of this class; its return value is ignored and only
        // result is read.
        _sel.invoke(this)
        return result
    }

    fun getDateByDay() {
        if (intArg >= 0 && intArg < vectorArg.size) {
            result = getCompDate(vectorArg[intArg])
        }
    }

    fun getDateByBusinessDay() {
        if (intArg >= 0 && intArg < vectorArg.size) {
            // Truncates the stored value without the division by 1,000,000 used for day values.
            result = vectorArg[intArg].toInt()
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun execute(_sel: Method, doubleArg: Double): Int {
        result = 0
        this.doubleArg = doubleArg
        _sel.invoke(this)
        return result
    }

    // 날짜 값에서 연도를 구한다
    fun getYear() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            val iDate = if (doubleArg > BaseDateSize) doubleArg / MHSDivide else doubleArg
            result = (iDate + 0.0001).toInt() / 10000
        }
    }

    fun getMonth() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            val iDate = if (doubleArg > BaseDateSize) doubleArg / MHSDivide else doubleArg
            // e.g. 12345678 % 10000 = 5678, then / 100 = 56.
            result = (iDate + 0.0001).toInt() % 10000 / 100
        }
    }

    fun getDate() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            val iDate = if (doubleArg > BaseDateSize) doubleArg / MHSDivide else doubleArg
            // e.g. 12345678.6 rounds to 12345679, whose last two digits give 79.
            result = (iDate + 0.5).toInt() % 100
        }
    }

    fun getHour() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            if (doubleArg > BaseDateSize) {
                // e.g. 12345678123456 keeps its last six digits 123456, and 123456 / 10,000 = 12.
                result = ((doubleArg / MHSDivide * MHSDivide + 0.0001).toLong() % 1_000_000 / 10_000).toInt()
            } else {
                result = 0
            }
        }
    }

    fun getMinute() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            if (doubleArg > BaseDateSize) {
                // Subtracting the date part times 1,000,000 leaves 123456, then 3456 / 100 = 34.
                result = ((doubleArg - (doubleArg / MHSDivide).toLong() * MHSDivide + 0.0001) % 10_000 / 100).toInt()
            } else {
                result = 0
            }
        }
    }

    fun getSecond() {
        if (doubleArg.isNaN() || doubleArg.isInfinite()) {
            result = 0
        } else {
            if (doubleArg > BaseDateSize) {
                // The last two digits give the second, e.g. 56 for 12345678123456.
                result = ((doubleArg / MHSDivide * MHSDivide + 0.0001) % 100).toInt()
            } else {
                result = 0
            }
        }
    }
}
