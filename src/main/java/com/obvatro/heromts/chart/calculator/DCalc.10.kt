package com.obvatro.heromts.chart.calculator

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class DCalc {
    /**
     * Set true by the functions whose values build on all earlier bars. Nothing here clears it.
     */
    var BlAllCalcNeeded = false

    private var currTok = ""

    //연산기초 데이터
    private var close = DVector()
    private var open = DVector()
    private var high = DVector()
    private var low = DVector()
    private var volume = DVector()
    private var dates = DVector()

    fun VF_pvi(_s: String): DVector? {

        BlAllCalcNeeded = true

        var etemp = 0
        var etemp2 = 0
        val tempresult: DVector? = expr()
        var result: DVector? = null

        if (tempresult != null) {
            etemp = tempresult.size

            if (etemp == 0) return null
            result = DVector(etemp)
            result.size = etemp


            // The index starts at 100 at position 0. It changes only on bars whose volume beats
            // the previous bar's.
            result.v!!.set(0, 100.0)
            etemp2 = 1
            while (etemp2 < etemp) {
                if (volume.get(etemp2) > volume.get(etemp2 - 1)) {
                    // Adds the percent change of the input against the previous value's magnitude.
                    // A move from 50 to 55 adds 10 points.
                    result.v!!.set(
                        etemp2,
                        result.v!!
                            .get(etemp2 - 1) + ((tempresult.v!!
                            .get(etemp2) - tempresult.v!!.get(etemp2 - 1)) / abs(tempresult.v!!.get(etemp2 - 1)) * 100)
                    )
                } else result.v!!.set(etemp2, result.v!!.get(etemp2 - 1))

                ++etemp2
            }

            result.startIndex = tempresult.startIndex
        }

        return result
    }

    fun VF_ad(_s: String): DVector? {
        BlAllCalcNeeded = true

        var etemp = 0

        etemp = close.size

        val result: DVector? = DVector(etemp)

        result!!.startIndex = close.startIndex

        result.v!!.set(result.startIndex, 0.0)
        var etemp2 = result.startIndex + 1
        val eLast = result.size
        while (etemp2 < eLast) {
            // A bar with no range would divide by zero, so the running total is carried unchanged.
            if (high.get(etemp2) - low.get(etemp2) == 0.0) result.v!!.set(
                etemp2,
                result.v!!.get(etemp2 - 1)
            )
            else result.v!!.set(
                etemp2,
                result.v!!
                    .get(etemp2 - 1) + ((volume.get(etemp2) * (close.get(etemp2) - open.get(etemp2))) / (high.get(
                    etemp2
                ) - low.get(etemp2)))
            )
            ++etemp2
        }


        return result
    }

    fun VF_PVT(_s: String): DVector? {
        BlAllCalcNeeded = true

        var etemp = 0

        etemp = close.size

        val result: DVector? = DVector(etemp)

        result!!.startIndex = close.startIndex

        // The running total is seeded with the first bar's volume rather than zero.
        result.v!!.set(result.startIndex, volume.get(result.startIndex))
        var etemp2 = result.startIndex + 1
        val eLast = result.size
        while (etemp2 < eLast) {
            // A zero previous close would divide by zero, so the total is carried unchanged.
            if (close.get(etemp2 - 1) == 0.0) result.v!!.set(
                etemp2,
                result.v!!.get(etemp2 - 1)
            )
            else result.v!!.set(
                etemp2,
                result.v!!
                    .get(etemp2 - 1) + ((volume.get(etemp2) * (close.get(etemp2) - close.get(etemp2 - 1))) / close.get(
                    etemp2 - 1
                ))
            )
            ++etemp2
        }


        return result
    }

    fun VF_LinearRegressionValue(_s: String): DVector? {

        var period = 0;
        var offset = 0;
        var etemp = 0;
        var esum = 0.0;
        var esum2 = 0.0;
        var m = 0.0
        var c = 0.0;
        var eCon = 0.0
        val name = _s.lowercase(Locale.getDefault())
        // Only this name reads a third offset argument. Any other name returns the slope m instead
        // of a fitted value.
        val isLinearRegressionValue = name == "linearregressionvalue"
        var result: DVector? = null
        val vector: DVector? = expr()
        if (vector == null) return null

        val periodVector: DVector? = expr()
        if (periodVector == null) return null

        var offsetVector: DVector? = null
        if (isLinearRegressionValue) {
            offsetVector = expr()
        }

        period = toInt(periodVector!!.get(0))
        offset = toInt(offsetVector?.get(0) ?: 0.0)
        etemp = vector.size
        result = (DVector(etemp))
        result!!.startIndex = vector.startIndex + period - 1

        // Tested after startIndex is set, so for a bad period the 10000000 start replaces
        // vector.startIndex + period - 1.
        if (period < 1) {
            result.startIndex = 10000000
            error(16)
            return result
        }

        // x runs from 0 for the newest bar up to period - 1 for the oldest, so these are the sums
        // of x and x². For period 3 they are 3 and 5, and the denominator is 9 - 15 = -6.
        val xSumInt = (period) * (period - 1) / 2.0
        val xSumSquareInt = (period) * (period - 1) * (2 * period - 1) / 6.0

        // This is zero only when period is 1, where every x is 0 and no slope can be fitted.
        val denominator = (xSumInt * xSumInt) - (period.toDouble() * xSumSquareInt)

        esum = 0.0
        // Preloads the first period - 1 values, so the first pass below adds the last one and
        // later passes only slide the window.
        var etemp2 = vector.startIndex
        val etemp3 = vector.startIndex + period - 1
        while (etemp2 < etemp3) {
            esum += vector.get(etemp2)
            etemp2++
        }

        etemp2 = vector.startIndex + period - 1
        val eLast = vector.size
        while (etemp2 < eLast) {
            if (etemp2 == vector.startIndex + period - 1) {
                esum += vector.v!!.get(etemp2);
            } else {
                esum += vector.v!!.get(etemp2) - vector.v!!.get(etemp2 - period)
            }

            esum2 = 0.0

            // 최근 값일수록 x가 작도록 가중한 합
            val startIdx = etemp2 - period + 1
            var j = etemp2
            while (j >= startIdx) {
                esum2 += vector.v!!.get(j) * (etemp2 - j).toDouble()
                j--
            }
            // x grows into the past, so a rising series gives a negative m here. c is then the
            // fitted value at x = 0, the newest bar.
            m = ((period * esum2) - (xSumInt * esum)) / (xSumInt * xSumInt - (period * xSumSquareInt))
            if (denominator == 0.0) m = 0.0 // period == 1 케이스 방어
            c = (esum - m * xSumInt) / period

            if (isLinearRegressionValue) {
                // Evaluates the fitted line at x = period - 1 - offset. Each unit of offset moves
                // the point one bar toward the newest.
                eCon = c + m * (period - 1 - offset);
            } else {
                eCon = m;
            }

            result.v!!.set(etemp2, eCon);

            etemp2++;
        }

        return result;
    }

    fun VF_Correlation(_s: String): DVector? {


        var period = 0;
        var etemp = 0;


        var esum = 0.0;
        var esum2 = 0.0;
        var x = 0.0
        var y = 0.0;
        var xmean = 0.0
        var ymean = 0.0;

        var firstindex = 0;
        var result: DVector? = null


        val xVector: DVector? = expr()
        if (xVector == null) return null

        val yVector: DVector? = expr()
        if (yVector == null) return null

        val periodVector: DVector? = expr()
        if (periodVector == null) return null

        period = toInt(periodVector!!.get(0))


        etemp = xVector.size
        etemp = min(etemp, yVector.size)
        // Each window must lie inside both inputs, so the later start governs. The loop stops at
        // the shorter input.
        firstindex = max(xVector.startIndex, yVector.startIndex) + period - 1;

        result = (DVector(etemp))
        result!!.startIndex = firstindex

        if (period < 1) {
            result.startIndex = 10000000
            error(17)
            return result
        }


        esum = 0.0;
        esum2 = 0.0;

        var i = result!!.startIndex - period + 1
        val iLast = result.startIndex
        while (i < iLast) {
            esum += xVector.get(i)
            esum2 += yVector.get(i)
            ++i
        }

        var first = true
        var j = result!!.startIndex
        val jLast = result.size
        while (j < jLast) {
            if (first) {
                first = false
                esum += xVector.get(j)
                esum2 += yVector.get(j)
            } else {
                esum += xVector.get(j) - xVector.get(j - period)
                esum2 += yVector.get(j) - yVector.get(j - period)
            }

            xmean = esum / period
            ymean = esum2 / period

            var xSquareSum = 0.0
            var ySquareSum = 0.0
            var I = 0.0;

            var k = j - period + 1
            while (k <= j) {
                xSquareSum += xVector.get(k) * xVector.get(k)
                ySquareSum += yVector.get(k) * yVector.get(k)
                I += xVector.get(k) * yVector.get(k)
                ++k
            }

            // Population variances and covariance, taken as mean of squares minus squared mean. A
            // flat window in either series makes x * y zero, so the value becomes NaN or infinite
            // rather than an error.
            x = xSquareSum / period - (xmean * xmean)
            y = ySquareSum / period - (ymean * ymean)

            I = I / period - (xmean * ymean)


            result.v!!.set(j, I / sqrt(x * y))
            j++
        }

        return result;
    }

    fun VF_Rsquared(_s: String): DVector? {

        var period = 0;

        var etemp = 0;
        var esum = 0.0;
        var esum2 = 0.0;

        var ymean = 0.0;

        var firstindex = 0;

        var m = 0.0
        var c = 0.0


        var xVector: DVector? = null
        var periodVector: DVector? = null
        var result: DVector? = null


        xVector = expr()
        if (xVector == null) return null

        periodVector = expr()
        if (periodVector == null) return null


        period = toInt(periodVector.get(0))

        etemp = xVector.size

        val v1 = DVector(xVector.size)
        val v2 = DVector(xVector.size)

        result = (DVector(etemp))
        firstindex = period - 1;
        result.startIndex = xVector.startIndex + firstindex
        v1.startIndex = xVector.startIndex + firstindex
        v2.startIndex = xVector.startIndex + firstindex


        if (period < 1) {
            result.startIndex = 10000000
            error(18)
            return result
        }


        var j = v1.startIndex
        val jLast = v1.size
        while (j < jLast) {
            esum = 0.0;
            esum2 = 0.0;

            // Regresses the values on their bar index i, so only the spread of i inside the window
            // matters, not its absolute position.
            var i = j - period + 1
            while (i <= j) {
                esum += xVector.get(i);
                esum2 += i.toDouble();
                ++i
            }

            ymean = esum / period;
            val xmean = esum2 / period
            esum = 0.0;
            esum2 = 0.0;

            i = j - period + 1
            while (i <= j) {
                esum += (xVector.get(i) - ymean) * (i - xmean)
                esum2 += (i - xmean) * (i - xmean)

                ++i
            }

            m = esum / esum2;

            c = ymean - xmean * m;

            esum = 0.0;
            esum2 = 0.0;

            i = j - period + 1
            while (i <= j) {
                // Total and explained sums of squares. Their ratio is 1 for a window lying exactly
                // on a line.
                esum += (xVector.get(i) - ymean).pow(2)

                esum2 += (m * i + c - ymean).pow(2)

                ++i
            }


            // A flat window has no variance to explain, so the previous value is carried forward.
            if (esum == 0.0) result!!.v!!.set(j, result.get(j - 1))
            else result!!.v!!.set(j, esum2 / esum);
            ++j
        }


        return result;
    }

    fun VF_ZigZag(_s: String): DVector? {


        var value = 0.0

        var tempval: DVector? = null
        var supres: DVector? = null
        var highs: DVector? = null
        var lows: DVector? = null


        BlAllCalcNeeded = true

        tempval = expr()
        if (tempval == null) return null

        // Only the first element of the argument is used.
        value = tempval.get(0)

        highs = calcSwingHighLow(true, 1, high, 1, 2)
        lows = calcSwingHighLow(false, 1, low, 1, 2)
        // If either swing series cannot be built, the call ends with null.
        if (highs == null || lows == null) return null


        supres = calcZigZag(value, highs, lows, high, low)

        return supres
    }


    fun VF_sar(_s: String): DVector? {

        // region sar` 변수

        var tempval1: DVector? = null
        var tempval2: DVector? = null


        var afstep = 0.0
        var afinit = 0.0
        var afmax = 0.0

        var etemp = 0;
        var i = 0;
        var temp = 1;
        var status = 1; // 1: 상승, -1: 하락

        var pro = 0.0;
        var sar = 0.0;
        var hp = 0.0;
        var lp = 0.0;
        var aftemp = 0.0;
        var result: DVector? = null

        // endregion

        // region 계산시작

        BlAllCalcNeeded = true

        tempval1 = expr()
        if (tempval1 == null) return null

        tempval2 = expr()
        if (tempval2 == null) return null


        afinit = tempval1.get(0);
        afmax = tempval2.get(0);

        etemp = close.size

        result = DVector(etemp)

        // Output starts five bars in, though values are written from the second bar on. The
        // earlier entries lie before this start.
        result.startIndex = close.startIndex + 5


        // Trend direction is taken from the first two closes only.
        status =
            if (close.get(close.startIndex + temp) > close.get(close.startIndex)) 1 else -1

        // The step equals the initial factor. With 0.02 and a max of 0.2, the factor goes 0.02,
        // 0.04, and so on, and caps after nine new extremes.
        afstep = afinit


        // In a falling start the roles swap: hp holds the low as the extreme point, and lp holds
        // the high.
        if (status == 1) {
            hp = high.get(high.startIndex);
            lp = low.get(low.startIndex);
        } else {
            hp = low.get(low.startIndex);
            lp = high.get(high.startIndex);
        }
        result.set(close.startIndex + 1, (hp - lp) * afstep + lp)


        pro = lp;
        aftemp = afstep

        i = close.startIndex + 2
        val iLast = close.size
        while (i < iLast) {


            // Moves a fraction aftemp of the way from the last SAR toward the extreme. With pro
            // 100, hp 110 and aftemp 0.02, this gives 100.2.
            sar = pro + (hp - pro) * aftemp;
            pro = sar
            result.set(i, sar);


            if (status == 1) {
                // Price crossing the SAR flips the trend. This bar's value becomes the old
                // extreme, the factor resets, and the new extreme starts from this bar's opposite
                // side.
                if (sar > low.get(i)) {

                    status = -1;

                    result.set(i, hp);
                    aftemp = afinit;
                    pro = hp;
                    hp = low.get(i);
                } else {
                    if (high.get(i) > hp) {
                        hp = high.get(i);
                        aftemp = min(aftemp + afstep, afmax)
                    }
                }
            } else {
                if (sar < high.get(i)) {

                    status = 1; // 반전

                    result.set(i, hp);
                    result.set(i, hp);

                    aftemp = afinit; // aftemp을 초기화
                    pro = hp; // pro저장
                    hp = high.get(i); // hp값 초기화
                } else {
                    if (low.get(i) < hp) {
                        hp = low.get(i)
                        aftemp = min(aftemp + afstep, afmax)
                    }
                }
            }
            ++i
        }
        // endregion

        return result
    }

    fun VF_csar(_s: String): DVector? {


        // region csar` 변수

        var tempval1: DVector? = null
        var tempval2: DVector? = null


        var afstep = 0.0
        var afinit = 0.0
        var afmax = 0.0

        var etemp = 0;
        var i = 0;
        var temp = 1;
        var status = 1; // 1: 상승, -1: 하락

        var pro = 0.0;
        var sar = 0.0;
        var hp = 0.0;
        var lp = 0.0;
        var aftemp = 0.0;
        var result: DVector? = null

        // endregion

        // region 계산시작

        BlAllCalcNeeded = true


        tempval1 = expr()
        if (tempval1 == null) return null

        tempval2 = expr()
        if (tempval2 == null) return null


        afinit = tempval1.get(0);
        afmax = tempval2.get(0);


        etemp = close.size

        result = DVector(etemp)

        result.startIndex = close.startIndex + 5


        status =
            if (close.get(close.startIndex + temp) > close.get(close.startIndex)) 1 else -1

        afstep = afinit


        // Both branches seed from the first close, so the value at close.startIndex + 1 is that
        // close itself.
        if (status == 1) {
            hp = close.get(close.startIndex);
            lp = close.get(close.startIndex);
        } else {
            hp = close.get(close.startIndex);
            lp = close.get(close.startIndex);
        }
        result.set(close.startIndex + 1, hp + (lp - hp) * afstep)


        pro = lp;
        // Unlike sar, the factor starts and resets at a fixed 0.02, while afinit serves only as
        // the increment.
        aftemp = 0.02 // 가속 계수 초기값

        i = close.startIndex + 2
        val iLast = close.size
        while (i < iLast) {


            sar = pro + (hp - pro) * aftemp;
            pro = sar
            result.set(i, sar);


            if (status == 1) {
                // Same flip rules as sar, but tested against the close alone.
                if (sar > close.get(i)) {

                    status = -1;

                    result.set(i, hp);
                    aftemp = 0.02;
                    pro = hp;
                    hp = close.get(i);


                } else {
                    if (close.get(i) > hp) {
                        hp = close.get(i);
                        aftemp = min(aftemp + afstep, afmax)
                    }
                }

            } else {
                if (sar < close.get(i)) {

                    status = 1; // 반전

                    result.set(i, hp);
                    result.set(i, hp);

                    aftemp = 0.02; // aftemp을 초기화
                    pro = hp; // pro저장
                    hp = close.get(i); // hp값 초기화



                } else {
                    if (close.get(i) < hp) {
                        hp = close.get(i)
                        aftemp = min(aftemp + afstep, afmax)
                    }

                }
            }
            ++i
        }


        // endregion

        return result


    }

    fun VF_rsi(_s: String): DVector? {

        var etemp = 0;


        var i = 0
        var j = 0
        var plus = 0.0;
        var minus = 0.0;
        var iTemp = 0.0
        var down = 0.0

        BlAllCalcNeeded = true

        val vector: DVector? = expr()
        if (vector == null) return null

        val period = toInt(vector.get(0))

        etemp = close.size

        // The first value needs period price changes, so it sits period bars after the first
        // close.
        j = close.startIndex + period
        plus = 0.0;
        minus = 0.0;


        val result = DVector(etemp)
        result.startIndex = j
        // With fewer than period + 1 bars there is no result.
        if (j >= etemp) return null

        // 첫 값: period 동안 상승폭과 하락폭의 단순 평균
        while (i < period) {
            iTemp = close.get(j - i) - close.get(j - i - 1)
            if (iTemp >= 0) plus += iTemp
            else minus -= iTemp
            ++i
        }
        plus /= period
        minus /= period

        // A window with no change at all yields 0 instead of dividing by zero.
        if ((plus + minus) == 0.0) {
            result.set(j, 0.0);
        } else {
            result.set(j, 100 * plus / (plus + minus));
        }
        ++j;


        // 이후 값: 이전 평균에 (period - 1)의 가중을 둔 평활 평균
        while (j < etemp) {
            iTemp = close.get(j) - close.get(j - 1)
            if (iTemp >= 0) {
                down = 0.0
            } else {
                down = -iTemp
                // A loss counts as zero gain, so the up average still decays on falling bars.
                iTemp = 0.0
            }

            // Each new average keeps (period - 1) parts of the old one. With period 14 it is (old
            // * 13 + change) / 14.
            plus = ((plus * (period - 1)) + iTemp) / period
            minus = ((minus * (period - 1)) + down) / period

            if ((plus + minus) == 0.0) {
                result.set(j, 0.0);
            } else {
                result.set(j, 100.0 * plus / (plus + minus));
            }
            ++j;
        }

        return result
    }

    fun VF_avgif(_s: String): DVector? {

        val period: Int
        // Arguments are read in call order: source, period, condition.
        val scr = expr()
        if (scr == null) return null

        val period_t = expr()
        if (period_t == null) return null

        val conScr = expr()
        if (conScr == null) return null

        period = toInt(period_t.get(0))
        // Only the first element of the condition argument is used.
        val condition = conScr.get(0)


        val ret = DVector() // 빈 VECTOR로 만듬.

        // The three arguments must be followed by ')'. Anything else returns error(0) before the
        // all-data flag is set.
        if (currTok == ")") {

            // expr 계산 시 데이터 전부 계산이 필요함을 표시
            BlAllCalcNeeded = true

            ret.calcAvgIf(scr, period, condition)

        } else return error(0);

        return ret
    }

    fun VF_stdevif(_s: String): DVector? {

        val period: Int

        val scr = expr()
        if (scr == null) return null

        val period_t = expr()
        if (period_t == null) return null

        val conScr = expr()
        if (conScr == null) return null

        period = toInt(period_t.get(0))
        val condition = conScr.get(0)
        val ret = DVector() // 빈 VECTOR로 만듬.

        // Same closing rule as avgif: without ')' the call ends with error(0).
        if (currTok == ")") {

            // expr 계산 시 데이터 전부 계산이 필요함을 표시
            BlAllCalcNeeded = true

            ret.calcStdevIf(scr, 0, 0, period, condition)

        } else return error(0)

        return ret
    }

}
