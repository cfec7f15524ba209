/*
 * Stores a series of doubles with a first valid index (startIndex) and a kind flag (valueType),
 * and provides element-wise arithmetic, comparison and logic plus rolling-window statistics on
 * such series. Binary operators on an instance call companion functions, which allocate a
 * NaN-filled result as long as the longer operand and starting at the later startIndex. Most calc
 * methods write into the receiver: they first resize it through the size setter, which refills it
 * with NaN, then set startIndex to the first index where a full window exists and fill only from
 * there. Index reads go through get, which lets a one-element vector stand in for every index and
 * reports bad indices through error. A period below 1, or a negative count for the cumulative
 * forms, sets startIndex to DCalc.XTR_MAXINT instead of filling values.
 */
package com.obvatro.heromts.chart.calculator

import com.obvatro.heromts.chart.util.DChartGlobalText
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class DVector {
    // Array class
    private val invalidReturn = Double.NaN
    /**
     * 0 marks a single value built from a Double and 1 an array; binary functions give their
     * result the larger flag of the two operands, so any array operand makes the result an array.
     */
    var valueType = 1
    /**
     * Backing list; positions below startIndex hold NaN or warm-up values and get does not return
     * them.
     */
    var v: ArrayList<Double> = ArrayList<Double>()
    /**
     * First index counted as valid; get and set reject indices below it.
     */
    var startIndex: Int = 0

    constructor() {
        valueType = 1
        startIndex = 0
    }


    /**
     * Array 형식
     * ex)
     * [1] ==> [1]
     * 100 ==> [100, 100, 100 ....]
     */
    constructor(d: Double) {
        valueType = 0
        startIndex = 0
        // A one-element list with startIndex 0 is the case get broadcasts, so this value is
        // returned for every index.
        v = ArrayList(listOf(d))
    }

    // Array of size i filled with NaN
    constructor(i: Int) {
        valueType = 1
        // Negative sizes are clamped to 0; startIndex keeps its default of 0.
        v = ArrayList(max(0, i).let { max ->
            val itemList: ArrayList<Double> = ArrayList(max)
            repeat(max) {
                itemList.add(Double.NaN)
            }
            itemList
        })
    }



    constructor(_vector: DVector) {
        valueType = _vector.valueType
        startIndex = _vector.startIndex
        // Copies the list, so writes to the new vector leave _vector unchanged.
        v = ArrayList<Double>(_vector.v)
    }

    /**
     * Setting size builds a new NaN-filled list and copies back the first min(old, new) values, so
     * growing pads with NaN and shrinking drops the tail; for example [1, 2, 3] set to 5 becomes
     * [1, 2, 3, NaN, NaN]. startIndex is not changed, and any other holder of the old list no
     * longer sees this vector's writes.
     */
    var size: Int
        get() = v.size
        set(_strongSize) {
        var _size = _strongSize
        if (_size < 0) _size = 0
        //기존나열
        val size = v.size
        val preValues = v
        //NaN으로 채운 새 나열에 기존 V를 copy
        v = ArrayList(_size.let { newSize ->
            val itemList = ArrayList<Double>(newSize)
            repeat(newSize) {
                itemList.add(Double.NaN)
            }
            itemList
        })
        if (size > 0 && _size > 0) {
            // Only the overlapping prefix is copied; when either size is 0 the all-NaN list is
            // kept as is.
            v = ArrayList<Double>(v.replaceSubrange(0 until min(size, _size), newElements = preValues.subList(0, min(size, _size))))
        }
    }

    // Replaces the elements in range with newElements
    private fun <T> ArrayList<T>.replaceSubrange(range: IntRange, newElements: List<T>): List<T> {
        // The list length is kept only when newElements has as many items as range; the callers
        // pass sublists of exactly that length.
        return take(range.first) + newElements + drop(range.last + 1)
    }

    // infix fun, operator fun
    infix fun and(_b: DVector): DVector {
        // With two arguments this resolves to the companion and(_a, _b), not to this member; each
        // infix and binary operator here delegates the same way with this as the left operand.
        return and(this, _b)
    }

    infix fun or(_b: DVector): DVector {
        return or(this, _b)
    }

    infix fun lt(_b: DVector): DVector {
        return lt(this, _b)
    }

    infix fun le(_b: DVector): DVector {
        return le(this, _b)
    }

    infix fun gt(_b: DVector): DVector {
        return gt(this, _b)
    }

    infix fun ge(_b: DVector): DVector {
        return ge(this, _b)
    }

    infix fun eq(_b: DVector): DVector {
        return eq(this, _b)
    }

    infix fun neq(_b: DVector): DVector {
        return neq(this, _b)
    }

    operator fun plus(_b: DVector): DVector {
        return plus(this, _b)
    }

    operator fun minus(_b: DVector): DVector {
        return minus(this, _b)
    }

    operator fun times(_b: DVector): DVector {
        return times(this, _b)
    }

    operator fun div(_b: DVector): DVector {
        return div(this, _b)
    }

    operator fun rem(_b: DVector): DVector {
        return rem(this, _b)
    }

    operator fun unaryMinus(): DVector {
        // Companion is named because an unqualified minus(this) would match the member minus(_b)
        // and compute this - this.
        return Companion.minus(this)
    }

    operator fun not(): DVector {
        // The member not() takes no argument, so not(this) resolves to the companion function.
        return not(this)
    }

    /**
     * Three cases: an index from startIndex to size - 1 returns that value; any other index on a
     * one-element vector whose startIndex is 0 returns its only value, which lets scalars combine
     * with arrays; anything else reports error 21 and yields NaN. An empty vector yields NaN
     * without reporting.
     */
    operator fun get(i: Int): Double {
        val n = v.size
        if (n == 0) {
            return invalidReturn
        }
        // valueType: 0(value), 1(array)
        return if (startIndex <= i && i < n) {
            v[i]

        } else if (n == 1 && startIndex < 1) {
            v[0]

        } else {
            error(21)
            invalidReturn
        }
    }

    /**
     * Unlike get there is no broadcast case: writes outside startIndex until size are dropped
     * after reporting error 21, and an empty vector ignores writes without reporting.
     */
    operator fun set(i: Int, d: Double) {
        val n = v.size
        if (n == 0) return
        if (startIndex <= i && i < n) {
            v[i] = d
        } else {
            error(21)
        }
    }

    /**
     * Shifts by i. For i >= 0, the result at k holds the value i places earlier and startIndex
     * moves up by i. For example, size 5, startIndex 0 and i = 2 give startIndex 2 with ret[2..4]
     * = v[0..2]. A negative i reads later values and shortens the result by -i, so i = -1 on size
     * 5 gives size 4 with ret[k] = v[k + 1].
     */
    fun ref(i: Int): DVector {
        val ret = DVector()
        val size: Int
        val st: Int
        if (i >= 0) {
            size = this.size
            st = startIndex + i
        } else {
            // A negative shift shrinks both the length and the start by -i, with the start clamped
            // at 0.
            size = max(this.size + i, 0)
            st = max(startIndex + i, 0)
        }
        ret.size = size
        ret.startIndex = st
        // When a shift pushes st to or past size, nothing is copied and ret stays all NaN with a
        // startIndex beyond its last index.
        if (size - st > 0) {
            // Target positions st until size read source positions st - i until size - i, the same
            // span moved i places.
            ret.v = ArrayList<Double>(ret.v.replaceSubrange(st until size, newElements = v.subList(st - i, size - i)))
        }
        return ret
    }

    fun error(i: Int) {
        // Messages print only when DCalc.isDebug is set; otherwise callers see only the NaN or
        // unchanged values the error path leaves.
        if (DCalc.isDebug) {
            val iStr = DChartGlobalText.calcErrorMessageMap[i]
            print("DVector.error: ${iStr ?: ""}")
        }
    }


    fun findFirstNonZeroIndex(i: Int = 0): Int {
        // Scans from the later of startIndex and i and returns -1 when nothing qualifies; NaN
        // counts as non-zero because NaN != 0.0 is true.
        for (j in max(this.startIndex, i) until this.size) {
            if (this.v[j] != 0.0) {
                return j
            }
        }
        return -1
    }

    // Cumulative average
    fun calcAvgCum(_a: DVector, _i: Int) {
        var i = _i
        val n = _a.size
        val st = _a.startIndex
        // An empty input leaves this vector untouched.
        if (n == 0) return
        // A one-element input keeps the requested length _i, so its single value is spread over _i
        // positions; a longer input ignores _i and uses its own size.
        if (n == 1) {
            if (i < 0) {
                error(25)
                startIndex = DCalc.XTR_MAXINT
                return
            }
        } else {
            i = n
        }
        this.size = i
        this.startIndex = st
        if (i <= st || i < st + 1) return //data suitable for calculation notexist
        // Seeding with the first valid value makes the average of one item that item.
        this.v[st] = _a.v[st]
        var sum = _a.v[st]
        for (j in st + 1 until i) {
            // _a[j] rather than _a.v[j] lets a one-element input broadcast its value. For example,
            // [2, 4, 6] gives [2, 3, 4].
            sum += _a[j]
            this.v[j] = sum / (j - st + 1)
        }
    }

    // Moving average over i values
    fun calcAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        // Resizing first wipes earlier results to NaN, so indices before the first full window
        // read as NaN.
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        var sum = 0.0
        // The first full window ends at st + i - 1; startIndex 0 and i = 3 give the first result
        // at index 2.
        startIndex = st + i - 1
        if (n <= startIndex) return //data suitable for calculation notexist
        for (j in st until st + i) {
            sum += _a.v[j]
        }
        this.v[startIndex] = sum / i
        for (j in st + i until n) {
            // Each step adds the entering value and subtracts the leaving one, so [1, 2, 3, 4]
            // with i = 2 gives 1.5, 2.5 and 3.5 at indices 1 to 3.
            sum += (_a.v[j] - _a.v[j - i])
            this.v[j] = sum / i
        }
    }


    // Moving standard deviation: (n*Sx2 - (Sx)^2) / (n*n)
    fun calcStdev(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        var sum = 0.0
        var sq = 0.0
        startIndex = st + i - 1
        if (n <= startIndex) return //data suitable for calculation notexist
        for (j in st until st + i) {
            sum += _a.v[j]
            sq += _a.v[j] * _a.v[j]
        }
        // Population deviation: [1, 2, 3] with i = 3 gives sum 6 and squares 14, so (42 - 36) / 9
        // and a result near 0.816. abs keeps rounding from making a near-zero numerator negative
        // before sqrt.
        this.v[startIndex] = sqrt(abs(i * sq - sum * sum) / (i * i).toDouble())
        for (j in st + i until n) {
            sum += (_a.v[j] - _a.v[j - i])
            // Running sums of values and of squares slide together, so each step costs the same
            // work whatever i is.
            sq += (_a.v[j] * _a.v[j]) - (_a.v[j - i] * _a.v[j - i])
            this.v[j] = sqrt(abs((i) * sq - sum * sum) / (i * i).toDouble())
        }
    }


    // Triangular average: moving average of a moving average
    fun calcTAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        val av1nt: Int
        val av2nt: Int
        // calcAvg at the end sets startIndex again; this early value only decides whether there is
        // too little data.
        startIndex = st + i - 1
        if (n <= startIndex) return
        // The two window lengths add to i + 1, so the two passes lag by i - 1 in total: i = 4
        // gives 2 then 3, i = 5 gives 3 then 3, and st + (av1nt - 1) + (av2nt - 1) lands on st + i
        // - 1.
        if (i % 2 == 0) av1nt = i / 2
        else av1nt = (i / 2) + 1
        if (i % 2 == 0) av2nt = (i / 2) + 1
        else av2nt = av1nt
        // calcAvg resizes av anyway; it only holds the first-pass average that the second pass
        // reads.
        val av = DVector(n)
        av.calcAvg(_a, av1nt)
        this.calcAvg(av, av2nt)
    }

    // Weighted moving average, weights 1..i
    fun calcWAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        var wa = 0.0
        var sa = 0.0
        // Sum of the weights 1..i; the newest value in a window weighs i and the oldest 1.
        val wb = i * (i + 1) / 2.0
        startIndex = st + i - 1
        if (n <= startIndex) return
        for (j in st until st + i) {
            wa += _a.v[j] * (j - st + 1)
            sa += _a.v[j]
        }
        this.v[startIndex] = wa / wb
        for (j in st + i until n) {
            // Subtracting sa, the previous window's sum, lowers every weight by one and drops the
            // leaving value to weight 0, then the new value enters at weight i; sa is updated
            // afterwards because this line needs its old value. For [1, 2, 3] with i = 2: wa = 5
            // and v[1] = 5/3, then wa = 5 + 6 - 3 = 8 and v[2] = 8/3.
            wa += (_a.v[j] * i) - sa
            sa += _a.v[j] - _a.v[j - i]
            this.v[j] = wa / wb
        }
    }


    // Cumulative weighted average
    fun calcWAvgCum(_a: DVector) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        this.startIndex = st
        if (n <= st) return
        var wa = 0.0
        var wsum = 0
        var wb: Int
        for (i in st until n) {
            // Weights grow 1, 2, 3 from st, so [2, 4] gives 2 then (2 + 8) / 3.
            wb = i - st + 1
            wsum += wb
            wa += _a[i] * wb
            this.v[i] = wa / wsum
        }
    }


    // Exponential moving average: 2/(i+1) * new + (1 - 2/(i+1)) * previous
    fun calcEAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        startIndex = st + i - 1
        if (n <= startIndex) return //data suitable for calculation notexist
        // i = 3 gives ea = 0.5, so each output is the mean of the new input and the previous
        // output.
        val ea = 2.0 / (i + 1.0)
        val eb = 1 - ea
        // The recursion is seeded with the first input at st and runs over every index, but
        // startIndex marks only st + i - 1 onward as valid, so the first i - 1 outputs are warm-up
        // values get does not return.
        this.v[st] = _a.v[st]
        // The loop variable i shadows the period parameter; inside the loop it is the index.
        for (i in st + 1 until n) {
            this.v[i] = _a.v[i] * ea + this.v[i - 1] * eb
        }
    }

    // Cumulative exponential average
    fun calcEAvgCum(_a: DVector) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        this.startIndex = st
        if (n <= st) return
        this.v[st] = _a.v[st]
        var ea: Double
        for (i in st + 1 until n) {
            // The weight is 2 divided by the count of values so far, so the second value gets
            // weight 1 and replaces the seed, the third gets 2/3 and the fourth 1/2.
            ea = 2.0 / (i - st + 1)
            this.v[i] = _a[i] * ea + this.v[i - 1] * (1 - ea)
        }
    }


    // Moving geometric average; 0 when the window holds non-positive values
    fun calcGAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        startIndex = st + i - 1
        if (n <= startIndex) return //data suitable for calculation notexist
        var c = 0
        var lsum = 0.0
        // lf keeps each positive value's log10 so it can be subtracted when that value leaves the
        // window; non-positive entries stay NaN and are never added or removed.
        val lf = DVector()
        lf.size = n
        val rt: Double = 1.0 / i.toDouble()
        // Pre-loads the first i - 1 values so the main loop adds exactly one per step.
        for (j in st until startIndex) {
            if (_a.v[j] > 0.0) {
                lf.v[j] = log10(_a.v[j])
                lsum += lf.v[j]
                c++
            }
        }
        for (j in startIndex until n) {
            if (_a.v[j] > 0.0) {
                lf.v[j] = log10(_a.v[j])
                lsum += lf.v[j]
                c++
            }
            // c counts positive values in the window; only when all i are positive is the mean of
            // the logs turned back into a value, otherwise 0. [1, 10, 100] with i = 2 gives about
            // 3.16 at index 1 and about 31.6 at index 2.
            if (c == i) this.v[j] = 10.0.pow(lsum * rt)
            else this.v[j] = 0.0
            // After writing, the oldest value of this window is removed, leaving i - 1 values for
            // the next step.
            if (_a.v[j - i + 1] > 0.0) {
                lsum -= lf.v[j - i + 1]
                c--
            }
        }
    }

    // Moving harmonic average; 0 when the window holds non-positive values
    fun calcHAvg(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        startIndex = st + i - 1
        if (n <= startIndex) return //data suitable for calculation notexist
        var c = 0
        var lsum = 0.0
        val lf = DVector()
        lf.size = n
        for (j in st until startIndex) {
            if (_a.v[j] > 0.0) {
                // Reciprocals are stored so the leaving one can be taken back out of lsum.
                lf.v[j] = 1 / _a.v[j]
                lsum += lf.v[j]
                c++
            }
        }
        for (j in startIndex until n) {
            if (_a.v[j] > 0.0) {
                lf.v[j] = 1 / _a.v[j]
                lsum += lf.v[j]
                c++
            }
            // i divided by the sum of reciprocals: [1, 2] with i = 2 gives 2 / 1.5, about 1.333;
            // any non-positive value in the window writes 0.
            if (c == i) this.v[j] = i / lsum
            else this.v[j] = 0.0
            if (_a.v[j - i + 1] > 0.0) {
                lsum -= lf.v[j - i + 1]
                c--
            }
        }
    }


    // Average of the values meeting the condition i: -1 (d > a[k]), 0 (d == a[k]), 1 (d < a[k])
    fun calcAvgIf(_a: DVector, i: Int, d: Double) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (n <= st) return //data suitable for calculation notexist
        var sum = 0.0
        var ct = 0
        // NaN never meets a condition because every comparison with NaN is false; an i other than
        // -1, 0 or 1 leaves ct at 0.
        when (i) {
            -1 -> for (j in st until n) {
                if (d > _a[j]) {
                    sum += _a[j]
                    ct++
                }
            }
            0 -> for (j in st until n) {
                if (d == _a[j]) {
                    sum += _a[j]
                    ct++
                }
            }
            1 -> for (j in st until n) {
                if (d < _a[j]) {
                    sum += _a[j]
                    ct++
                }
            }
        }
        var res = 0.0
        if (ct > 0) res = sum / ct
        // One average of the whole range goes to every index from st, so [1, 5, 9] with i = 1 and
        // d = 4 averages 5 and 9 and fills 7; with no match every index gets 0.
        for (j in st until n) {
            v[j] = res
        }
    }

    // Standard deviation of the values meeting the condition
    // mode 0: whole range, 1: moving window of period values
    // condition -1: d > a[k], 0: d == a[k], 1: d < a[k]
    fun calcStdevIf(_a: DVector, mode: Int, period: Int, condition: Int, d: Double) {
        // Any mode other than 0 or 1 returns without touching this vector.
        if (mode == 0 || mode == 1) {
            val n = _a.size
            val st = _a.startIndex
            this.size = n
            var ix: Int
            val st2: Int
            // Mode 0 treats the whole valid range as one window of n - st values ending the fill
            // at st; mode 1 uses windows of period values, the first ending at st + period - 1.
            if (mode == 0) {
                ix = n - st
                st2 = st
            } else {
                ix = period
                st2 = st + period - 1
            }
            if (ix < 1) {
                error(24)
                startIndex = DCalc.XTR_MAXINT
                return
            }
            startIndex = st2
            if (n <= startIndex) return //data suitable for calculation notexist

            var sum = 0.0
            var sq = 0.0
            var ct = 0
            when (condition) {
                -1 -> for (j in st until st + ix) {
                    if (d > _a[j]) {
                        sum += _a[j]
                        sq += _a[j] * _a[j]
                        ct++
                    }
                }
                0 -> for (j in st until st + ix) {
                    if (d == _a[j]) {
                        sum += _a[j]
                        sq += _a[j] * _a[j]
                        ct++
                    }
                }
                1 -> for (j in st until st + ix) {
                    if (d < _a[j]) {
                        sum += _a[j]
                        sq += _a[j] * _a[j]
                        ct++
                    }
                }
            }
            // Population deviation of the matching values only: mode 0 with [1, 3, 10], condition
            // -1 and d = 5 keeps 1 and 3, giving (2 * 10 - 16) / 4 = 1, so sd 1 at every index. No
            // match gives 0.
            val sd: Double = if (ct > 0) sqrt((ct * sq - sum * sum) / (ct * ct).toDouble()) else 0.0
            if (mode == 0) {
                for (j in st until n) {
                    this.v[j] = sd
                }
            } else {
                // The first window's result goes at its last index; each later step takes out the
                // value period places back if it matched and adds the new value if it matches.
                this.v[st + ix - 1] = sd
                for (j in st + ix until n) {
                    if (((condition == -1 && d > _a[j - period]) || (condition == 1 && d < _a[j - period])
                                || (condition == 0 && d == _a[j - period]))
                    ) {
                        sum -= _a[j - period]
                        sq -= _a[j - period] * _a[j - period]
                        ct--
                    }
                    if (((condition == -1 && d > _a[j]) || (condition == 1 && d < _a[j]) || (condition == 0 && d == _a[j]))) {
                        sum += _a[j]
                        sq += _a[j] * _a[j]
                        ct++
                    }
                    // A later window with no match writes nothing, so that index keeps the NaN
                    // left by resizing.
                    if (ct > 0) {
                        this.v[j] = sqrt((ct * sq - sum * sum) / (ct * ct).toDouble())
                    }
                }
            }
        }
    }

    // Highest value of the last i values
    fun calcHighest(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        // A window of one is the input itself: this vector then shares _a's list object, so writes
        // through either show in the other until a size change replaces it, and startIndex is left
        // as it was.
        if (i == 1) {
            v = _a.v
            return
        }
        var max: Double
        startIndex = st + i - 1
        if (this.size <= startIndex) return //data suitable for calculation notexist
        max = _a.v[st]
        for (j in st + 1 until st + i) {
            max = max(max, _a.v[j])
        }
        v[st + i - 1] = max
        for (j in st + i until n) {
            // If the current max is strictly above the leaving value, that value was not the max
            // and comparing with the entering value is enough; otherwise the window j - i + 1..j
            // is rescanned. [5, 1, 2, 3] with i = 2: index 1 gets 5, index 2 rescans because 5
            // leaves and gets 2, index 3 gets 3.
            if (max > _a.v[j - i]) {
                max = max(max, _a.v[j])
            } else {  //if <=
                max = _a.v[j]
                for (k in 1 until i) {
                    max = max(max, _a.v[j - k])
                }
            }
            this.v[j] = max
        }
    }


    // Highest value over a period taken per index from _b
    fun calcHighestV(_a: DVector, _b: DVector) {
        val n = _a.size
        val p = _b.size
        var st = _b.startIndex
        // Returns before resizing when _b is longer than _a or starts at or past either end,
        // leaving this vector unchanged.
        if (p > n || st >= n || st >= p) return //data suitable for calculation notexist
        this.size = n
        var ia: Int = _b[st].toInt()
        // Walks forward from _b's startIndex to the first index k where k + 1 >= _b[k], so enough
        // values exist for that period; if _b runs out, st ends at p and the fill loop below does
        // nothing. Periods are truncated by toInt.
        while (st + 1 < ia) {
            if (st + 1 >= p) {
                st += 1
                break
            }
            ia = _b[st + 1].toInt()
            st += 1
        }

        val st2 = st

        // A period longer than all of _a returns after resizing, leaving this vector all NaN with
        // its old startIndex.
        if (ia > n) return //data suitable for calculation notexist
        this.startIndex = st2
        // Indices from p to n - 1 stay NaN when _b is shorter than _a. With _a = [3, 1, 4, 1, 5]
        // and every period 3, the start is 2 and the results are 4, 4 and 5.
        for (i in st2 until p) {
            ia = _b[i].toInt()
            var max = _a.v[i]
            // Indices whose period exceeds the values so far copy the previous result, and a
            // period of 0 or less leaves just _a.v[i].
            if (i + 1 >= ia) {
                var j = 0
                while (j < ia) {
                    if (i - j < 0) {
                        break //min 0
                    }
                    max = max(max, _a.v[i - j])
                    j++
                }
                this@DVector.v[i] = max
            } else {
                this@DVector.v[i] = this@DVector.v[i - 1]
            }
        }
    }

    // Lowest value of the last i values
    fun calcLowest(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        // As in calcHighest, a window of one shares _a's list.
        if (i == 1) {
            v = _a.v
            return
        }
        var min: Double
        startIndex = st + i - 1
        if (this.size <= startIndex) return //data suitable for calculation notexist
        min = _a.v[st]
        for (j in st + 1 until st + i) {
            min = min(min, _a.v[j])
        }
        v[st + i - 1] = min
        for (j in st + i until n) {
            // Mirror of calcHighest: a current min strictly below the leaving value means that
            // value was not the min; otherwise the window is rescanned. [1, 5, 4, 3] with i = 2
            // gives 1, 4 and 3 at indices 1 to 3.
            if (min > _a.v[j - i]) {
                min = min(min, _a.v[j])
            } else {  //if <=
                min = _a.v[j]
                for (k in 1 until i) {
                    min = min(min, _a.v[j - k])
                }
            }
            this.v[j] = min
        }
    }

    // Lowest value over a period taken per index from _b
    fun calcLowestV(_a: DVector, _b: DVector) {
        val n = _a.size
        val p = _b.size
        var st = _b.startIndex
        if (p > n || st >= n || st >= p) return //data suitable for calculation notexist
        this.size = n
        // Same start search and per-index period rule as calcHighestV, keeping minimums; at index
        // i a period above i + 1 repeats the previous result.
        var ia: Int = _b[st].toInt()
        while (st + 1 < ia) {
            if (st + 1 >= p) {
                st += 1
                break
            }
            ia = _b[st + 1].toInt()
            st += 1
        }
        if (ia > n) return //data suitable for calculation notexist
        this.startIndex = st
        for (i in st until p) {
            ia = _b[i].toInt()
            var min = _a.v[i]
            if (i + 1 >= ia) {
                var j = 0
                while (j < ia) {
                    if (i - j < 0) {
                        break //min 0
                    }
                    min = min(min, _a.v[i - j])
                    j++
                }
                this.v[i] = min
            } else {
                this.v[i] = this.v[i - 1]
            }
        }
    }


    // Cumulative sum
    fun calcSumCum(_a: DVector, _i: Int) {
        var i = _i
        val n = _a.size
        val st = _a.startIndex
        // As in calcAvgCum, a one-element input is repeated over _i positions, so [2] with _i = 3
        // gives 2, 4, 6, and a longer input uses its own size. An empty input ends with size 0.
        if (n == 1) {
            if (i < 0) {
                error(25)
                startIndex = DCalc.XTR_MAXINT
                return
            }
        } else {
            i = n
        }
        this.size = i
        this.startIndex = st
        if (i <= st) return //data suitable for calculation notexist
        this.v[st] = _a.v[st]
        for (j in st + 1 until i) {
            // Each sum builds on the previous output, so [1, 2, 3] gives 1, 3, 6.
            this.v[j] = this.v[j - 1] + _a[j]
        }
    }

    // Moving sum over i values
    fun calcSum(_a: DVector, i: Int) {
        val n = _a.size
        val st = _a.startIndex
        this.size = n
        if (i < 1) {
            error(24)
            startIndex = DCalc.XTR_MAXINT
            return
        }
        var sum = 0.0
        startIndex = st + i - 1
        if (n <= startIndex) return  //data suitable for calculation notexist
        for (ar in st until st + i) {
            sum += _a.v[ar]
        }
        this.v[st + i - 1] = sum
        for (ar in st + i until n) {
            // Reuses the previous window's sum: [1, 2, 3, 4] with i = 2 gives 3, 5 and 7 at
            // indices 1 to 3.
            this.v[ar] = this.v[ar - 1] + _a.v[ar] - _a.v[ar - i]
        }
    }

    /**
     * Each binary function here follows one pattern: the result has the longer size, starts at the
     * later startIndex, takes the larger valueType and stays NaN before that start. Equal sizes
     * are combined index by index; otherwise a scalar or one-element operand is broadcast through
     * get; any other size mismatch reports error 22 and returns all NaN. Logical and comparison
     * results are 1.0 or 0.0.
     */
    companion object {
        fun and(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // Any non-zero value counts as true, NaN included, because NaN != 0.0 is true.
                    ret.v[st] = if ((_a.v[st] != 0.0) && (_b.v[st] != 0.0)) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if ((_a[st] != 0.0) && (_b[st] != 0.0)) {
                        1.0
                    } else {
                        0.0
                    }
                    st += 1
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun or(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // 0.0 only when both are exactly 0.0; a NaN operand gives 1.0.
                    ret.v[st] = if ((_a.v[st] == 0.0) && (_b.v[st] == 0.0)) {
                        0.0
                    } else {
                        1.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if ((_a[st] == 0.0) && (_b[st] == 0.0)) {
                        0.0
                    } else {
                        1.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun lt(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // A NaN on either side makes the comparison false and writes 0.0; the same
                    // holds in le, gt, ge and eq.
                    ret.v[st] = if (_a.v[st] < _b.v[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] < _b[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun le(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret.v[st] = if (_a.v[st] <= _b.v[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] <= _b[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun gt(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret.v[st] = if (_a.v[st] > _b.v[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] > _b[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun ge(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret.v[st] = if (_a.v[st] >= _b.v[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] >= _b[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun eq(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret.v[st] = if (_a.v[st] == _b.v[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] == _b[st]) {
                        1.0
                    } else {
                        0.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun neq(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // The inverse of eq, so a NaN operand gives 1.0.
                    ret.v[st] = if (_a.v[st] == _b.v[st]) {
                        0.0
                    } else {
                        1.0
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret.v[st] = if (_a[st] == _b[st]) {
                        0.0
                    } else {
                        1.0
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun plus(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // Writes go through set, whose range check passes because st runs from
                    // ret.startIndex to n - 1.
                    ret[st] = _a[st] + _b[st]
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret[st] = _a[st] + _b[st]
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun minus(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret[st] = _a[st] - _b[st]
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret[st] = _a[st] - _b[st]
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun times(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    ret[st] = _a[st] * _b[st]
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    ret[st] = _a[st] * _b[st]
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun div(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // A zero divisor writes 0.0 instead of an infinity or NaN, so dividing a
                    // scalar 6 by [2, 0] gives [3, 0].
                    if (_b[st] == 0.0) { // division by 0
                        ret[st] = 0.0
                    } else {
                        ret[st] = _a[st] / _b[st]
                    }
                    st++
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    if (_b[st] == 0.0) { // division by 0
                        ret[st] = 0.0
                    } else {
                        ret[st] = _a[st] / _b[st]
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun rem(_a: DVector, _b: DVector): DVector {
            val n = max(_a.size, _b.size)
            var st = max(_a.startIndex, _b.startIndex)
            val ret = DVector(n)
            ret.valueType = max(_a.valueType, _b.valueType)
            ret.startIndex = st
            if (_a.size == _b.size) {
                while (st < n) {
                    // Both operands are truncated to Int before %, so 7.9 rem 2.5 is 7 % 2 = 1; a
                    // divisor between -1 and 1 truncates to 0 and writes 0.0. The sign follows the
                    // dividend, so -7 rem 2 gives -1.
                    if (_b[st].toInt() == 0) { // division by 0
                        ret[st] = 0.0
                    } else {
                        ret[st] = (_a[st].toInt() % (_b[st].toInt())).toDouble()
                    }
                    st += 1
                }
            } else if (_a.valueType == 0 || _b.valueType == 0 || _a.size == _b.size
                || _a.size == 1 || _b.size == 1
            ) { // value or scalar
                while (st < n) {
                    if (_b[st].toInt() == 0) { // division by 0
                        ret[st] = 0.0
                    } else {
                        ret[st] = (_a[st].toInt() % _b[st].toInt()).toDouble()
                    }
                    st++
                }
            } else {
                ret.error(22)
            }
            return ret
        }

        fun minus(_a: DVector): DVector {
            val ret = DVector(_a.size)
            ret.valueType = _a.valueType
            ret.startIndex = _a.startIndex
            var st = _a.startIndex
            val n = _a.size
            while (st < n) {
                // Only indices from startIndex are negated; earlier ones stay NaN.
                ret.v[st] = -_a.v[st]
                st++
            }
            return ret
        }

        fun not(_a: DVector): DVector {
            val ret = DVector(_a.size)
            ret.valueType = _a.valueType
            ret.startIndex = _a.startIndex
            var st = _a.startIndex
            val n = _a.size
            while (st < n) {
                // Only an exact 0.0 becomes 1.0; NaN and every other value become 0.0.
                ret.v[st] = if (_a.v[st] == 0.0) {
                    1.0
                } else {
                    0.0
                }
                st++
            }
            return ret
        }
    }
}
