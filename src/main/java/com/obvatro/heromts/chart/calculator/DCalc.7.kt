package com.obvatro.heromts.chart.calculator

import java.util.Locale

// Formula calculator. The VF_ functions build series for its built-in functions: conditionals,
// sums and averages, highs and lows, shifts, references and crosses.
class DCalc {
    private var BlAllCalcNeeded: Boolean = false
    private var currTok: String = ""
    private var nameString: String = ""
    private var c: DVector = DVector()
    private var o: DVector = DVector()
    private var v: DVector = DVector()
    private var d: DVector = DVector()
    private var returnValue: DVector = DVector()

    // Built-in function implementations
    fun VF_if(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val d3 = expr() ?: return null

        // If d1 is a constant (valueType 0), the loop range comes from the first non-constant
        // branch. If all three are constants, it comes from the close series c.
        var start = d1.startIndex
        var end = d1.size
        if (d1.valueType == 0) {
            if (d2.valueType == 0) {
                if (d3.valueType == 0) {
                    start = c.startIndex
                    end = c.size
                } else {
                    start = d3.startIndex
                    end = d3.size
                }
            } else {
                start = d2.startIndex
                end = d2.size
            }
        }

        val rv = DVector(end)
        for (i in start until end) {
            // A zero condition selects d3, and any other value selects d2.
            rv.v[i] = if (d1[i] == 0.0) d3[i] else d2[i]
        }
        // The result is valid only from the latest start of the three inputs.
        rv.startIndex = Math.max(d1.startIndex, d2.startIndex)
        rv.startIndex = Math.max(d3.startIndex, rv.startIndex)
        return rv
    }

    fun VF_stdev(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr()
        var n = 0
        if (d2 != null) n = toInt(d2[0])

        val rv = DVector()
        rv.calcStdev(d1, n)
        return rv
    }

    fun VF_sum(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        // With ")" the sum is cumulative, so each value depends on every earlier bar. With "," it
        // is a rolling n-bar sum.
        if (currTok == ")") {
            BlAllCalcNeeded = true
            // A single-value argument is summed over the full length of c rather than over one
            // element.
            val size = if (d1.size == 1) c.size else d1.size
            rv.calcSumCum(d1, size)
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(12)
            rv.calcSum(d1, n)
        } else {
            return error(13)
        }
        return rv
    }

    fun VF_esum(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector(d1.size)
        BlAllCalcNeeded = true
        if (currTok == ")") {
            rv[d1.startIndex] = d1[d1.startIndex]
            for (i in d1.startIndex + 1 until d1.size) {
                // This is the cumulative form, with weight (i-1)/i. At i=4 the weight is 0.75, so
                // rv[4] = 0.75*rv[3] + d1[4].
                val k = (i - 1).toDouble() / i
                rv.v[i] = rv.v[i - 1] * k + d1[i]
            }
            rv.startIndex = d1.startIndex
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)

            // The seed is the plain sum of the first n values, placed at the last bar of that
            // window.
            var ssum = 0.0
            for (i in d1.startIndex until d1.startIndex + n) {
                ssum += d1[i]
            }
            rv[d1.startIndex + n - 1] = ssum

            // The weight stays fixed at (n-1)/n. For n=4, rv[i] = 0.75*rv[i-1] + d1[i].
            val k = (n - 1).toDouble() / n
            for (i in d1.startIndex + n until d1.size) {
                rv.v[i] = rv.v[i - 1] * k + d1[i]
            }
            rv.startIndex = d1.startIndex+n-1
        } else rv.startIndex = 10000000
        return rv
    }

    fun VF_min(_s: String): DVector? {
        var d1: DVector = expr() ?: return null
        val rv = DVector(d1)

        // Each extra argument narrows the result to the latest start and the shortest size among
        // the inputs.
        while (currTok == ",") {
            val d2 = expr() ?: continue
            for (i in rv.startIndex until rv.size) {
                rv[i] = Math.min(rv[i], d2[i])
            }
            rv.startIndex = Math.max(rv.startIndex, d2.startIndex)
            rv.size = Math.min(rv.size, d2.size)
        }
        return rv
    }

    fun VF_max(_s: String): DVector? {
        var d1: DVector = expr() ?: return null
        val rv = DVector(d1)

        while (currTok == ",") {
            val d2 = expr() ?: continue
            for (i in rv.startIndex until rv.size) {
                rv.v[i] = Math.max(rv.v[i], d2[i])
            }
            rv.startIndex = Math.max(rv.startIndex, d2.startIndex)
            rv.size = Math.min(rv.size, d2.size)
        }
        return rv
    }

    fun VF_ma(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d_len = expr()
        var n = 0
        if (d_len != null) n = toInt(d_len[0])

        val rv = DVector()

        // The period is checked for n < 1 only in this two-argument form.
        if (currTok == ")") {
            if (n < 1) return error(14)
            rv.calcAvg(d1, n)
        } else if (currTok == ",") {
            // This reads the average-type name. Korean or English names are matched, with English
            // compared case-insensitively, and an unrecognised name falls back to the simple
            // average.
            getToken()
            if (currTok == "0" || currTok == "1") {
                when {
                    nameString == "단순" || nameString.lowercase(Locale.ROOT) == "normal" ||
                    nameString.lowercase(Locale.ROOT) == "simple" -> {
                        getToken()
                        rv.calcAvg(d1, n)
                    }
                    nameString == "지수" || nameString.lowercase(Locale.ROOT) == "exp" ||
                    nameString.lowercase(Locale.ROOT) == "exponential" -> {
                        getToken()
                        rv.calcEAvg(d1, n)
                        BlAllCalcNeeded = true
                    }
                    nameString == "가중" || nameString.lowercase(Locale.ROOT) == "weighted" -> {
                        getToken()
                        rv.calcWAvg(d1, n)
                    }
                    nameString == "기하" || nameString.lowercase(Locale.ROOT) == "geometric" -> {
                        getToken()
                        rv.calcGAvg(d1, n)
                    }
                    nameString == "조화" || nameString.lowercase(Locale.ROOT) == "harmonic" -> {
                        getToken()
                        rv.calcHAvg(d1, n)
                    }
                    nameString == "삼각" || nameString.lowercase(Locale.ROOT) == "trigonometric" ||
                    nameString.lowercase(Locale.ROOT) == "triangular" -> {
                        getToken()
                        rv.calcTAvg(d1, n)
                    }
                    else -> {
                        getToken()
                        rv.calcAvg(d1, n)
                    }
                }
            }
        } else return error(13)

        return rv
    }

    fun VF_avg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ")") {
            BlAllCalcNeeded = true
            // As in sum, a single-value argument is averaged cumulatively over the length of c.
            val size = if (d1.size == 1) c.size else d1.size
            rv.calcAvgCum(d1, size)
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_eavg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()
        BlAllCalcNeeded = true

        if (currTok == ")") {
            val size = if (d1.size == 1) c.size else d1.size
            rv.calcEAvgCum(d1)
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcEAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_wavg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ")") {
            BlAllCalcNeeded = true
            val size = if (d1.size == 1) c.size else d1.size
            rv.calcWAvgCum(d1)
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcWAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_tavg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcTAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_gavg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcGAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_havg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)
            rv.calcHAvg(d1, n)
        } else return error(13)

        return rv
    }

    fun VF_highest(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector()

        // A single constant period uses a fixed window. Otherwise d2 supplies a period for each
        // bar.
        if (d2.size == 1 && d2.valueType == 0) {
            val n = toInt(d2[0])
            if (n < 1) return error(12)
            // A one-bar window equals the input, so d1 itself is returned rather than a copy.
            if (n == 1) return d1
            rv.calcHighest(d1, n)
        } else {
            rv.calcHighestV(d1, d2)
        }
        return rv
    }

    fun VF_lowest(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector()

        if (d2.size == 1 && d2.valueType == 0) {
            val n = toInt(d2[0])
            if (n < 1) return error(12)
            if (n == 1) return d1
            rv.calcLowest(d1, n)
        } else {
            rv.calcLowestV(d1, d2)
        }
        return rv
    }

    fun VF_shift(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        // The offset is read from the first element of d2 only.
        val s = toInt(d2[0])

        // When the shift pushes the start past the end, the shared returnValue is returned with an
        // unreachable start, meaning no valid bar.
        if (d1.startIndex + s >= d1.size) {
            returnValue.startIndex = 10000000
            return returnValue
        }

        BlAllCalcNeeded = true
        val sz = d1.size
        // Values move right by s. For example, with start 5, size 100 and s=2, rv has size 102,
        // starts at 7, and rv[7] = d1[5]. A negative s pulls the start back, clamped at 0.
        val st = Math.max(0, d1.startIndex + s)
        val rv = DVector(sz + s)
        for (i in st until rv.size) {
            rv.v[i] = d1[i - s]
        }
        rv.startIndex = st
        return rv
    }

    fun VF_ref(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val s = toInt(d2[0])
        return d1.ref(s)
    }

    fun VF_crossdown(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector(Math.max(d1.size, d2.size))

        // Each bar is compared with the bar before it, so the first usable bar is one past the
        // later start.
        for (i in Math.max(d1.startIndex, d2.startIndex) + 1 until rv.size) {
            // The signal is 1 only on the bar where d1 goes from at-or-above d2 to below it.
            rv.v[i] = if ((d1[i - 1] >= d2[i - 1]) && (d1[i] < d2[i])) 1.0 else 0.0
        }
        rv.startIndex = Math.max(d1.startIndex + 1, d2.startIndex + 1)
        return rv
    }

    fun VF_crossup(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector(Math.max(d1.size, d2.size))

        for (i in Math.max(d1.startIndex, d2.startIndex) + 1 until rv.size) {
            // The signal is 1 only on the bar where d1 goes from at-or-below d2 to above it.
            rv.v[i] = if ((d1[i - 1] <= d2[i - 1]) && (d1[i] > d2[i])) 1.0 else 0.0
        }
        rv.startIndex = Math.max(d1.startIndex + 1, d2.startIndex + 1)
        return rv
    }

    fun VF_swinghigh(_s: String): DVector? {
        BlAllCalcNeeded = true
        // The same handler serves both directions; only the name "swinghigh" selects highs.
        val bHigh = (_s == "swinghigh")
        val dLRef = expr() ?: return null
        val dHighPrice = expr() ?: return null
        val dLowPrice = expr() ?: return null
        val dRRef = expr() ?: return null

        val nLRef = toInt(dLRef[0])
        val nRRef = toInt(dRRef[0])
        // Only the first value of the third argument is passed, as a scalar.
        return calcSwingHighLow(bHigh, nLRef, dHighPrice, toInt(dLowPrice[0]), nRRef)
    }

}
