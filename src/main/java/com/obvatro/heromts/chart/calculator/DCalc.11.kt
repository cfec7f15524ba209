package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

//하나의 수식에 대해서 레벨별로 계산하는 클래스
class DCalc
{
    //연산용 변수
    private var nameString: String = ""
    var c: DVector = DVector()
    var o: DVector = DVector()
    var h: DVector = DVector()
    var l: DVector = DVector()
    var v: DVector = DVector()
    var d: DVector = DVector()
    private var vBusinessDay: DVector = DVector()
    private var BlAllCalcNeeded: Boolean = false
    private val m_dateUtil: DDateUtil = DDateUtil()

    companion object
    {
        var isDebug = false

        // This map lives in the companion object, so all DCalc instances share it.
        var mapVectorFunc = HashMap<String, Method>()
    }

    class TokenValue
    {
        companion object {
            const val  NONE  = ""
            /**
             * The kind markers use digit strings, which none of the operator symbols below use.
             */
            const val NAME   = "0"
            const val NUMBER = "1"
            const val END    = "2"
            const val PLUS   = "+"
            const val MINUS  = "-"
            const val MUL    = "*"
            const val DIV    = "/"
            const val POW    = "^"
            const val MOD    = "%"
            const val LP     = "("
            const val RP     = ")"
            const val ASSIGN = "="
            const val GT       = ">"
            const val LT       = "<"
            const val EQ       = "=="
            const val GE       = ">="
            const val LE       = "<="
            const val NEQ      = "!="
            const val AND      ="&"
            const val OR       ="|"
            const val COMMA    =","
            const val SPACE    =" "
            const val NOT      ="!"
            const val PRINT      =";"
            const val RETURN  ="\r"
            const val NEWLINE  ="\n"
            const val TAB    = "\t"
            /**
             * "\\v" is two characters, a backslash and a v, not the vertical-tab control
             * character.
             */
            const val VERT_TAB = "\\v"
        }
    }

    class DName  //name
    {
        var nameString:String = ""
        var value:DVector? = DVector()
    }

    fun VF_LinearRegValue(_s: String): DVector? {
        val param1: DVector = expr() ?: return null
        val param2: DVector = expr() ?: return null

        val dPeriod: Int = toInt(param2.get(0))
        val dLen = param1.size
        val dest = DVector(dLen)
        val daBx = DVector(dLen)
        dest.startIndex = param1.startIndex + dPeriod - 1
        daBx.startIndex = param1.startIndex + dPeriod - 1
        if (dPeriod < 1) {
            // 10000000 is a start index that leaves no valid rows. It is set before error(12), so
            // the caller still gets a sized vector back.
            dest.startIndex = 10000000
            error(12)
            return dest
        }
        for (i in param1.startIndex + dPeriod - 1 until dLen) {
            var daSumBase = 0.0
            var dSumBars = 0
            var dSumSqrBars = 0
            var dSum1 = 0.0
            val m = i - (dPeriod) + 1

            if (m > i)
                continue

            for (q in i downTo m)
            {
                // Position of bar q in the window: 0 for the oldest bar and dPeriod - 1 for bar i.
                // dSum1 weights each value by the same position.
                val j = dPeriod - 1 - (i - q)
                daSumBase += j + param1[q]
                dSum1 += param1[q] * (q - i.toDouble() + (dPeriod - 1))
                dSumBars += j
                dSumSqrBars += j * j


            } // q

            if (dPeriod > 1) {
                // For dPeriod = 3, the positions 0, 1, 2 give dSumBars 3 and dSumSqrBars 5, so
                // dMul = 3*5 - 3*3 = 6. dMul is 0 when dPeriod is 1.
                val dMul: Int = dPeriod * dSumSqrBars - dSumBars * dSumBars
                if (dMul > 0) {
                    val dSlope = (dSum1 * dPeriod - dSumBars * daSumBase) / dMul
                    // Intercept plus slope times (dPeriod - 1), which is the fitted value at bar i
                    // itself.
                    dest.v[i as Int] =
                        daSumBase / dPeriod - dSumBars * dSlope / dPeriod +
                                dSlope * (dPeriod - 1)
                }
            }

        } // i
        return dest
    }

    fun VF_StdError(_s: String): DVector? {
        val param1: DVector = expr() ?: return null
        val param2: DVector = expr() ?: return null

        val dPeriod: Int = toInt(param2.get(0))
        val dLen = param1.size
        val dest = DVector(dLen)

        dest.startIndex = param1.startIndex + dPeriod - 1
        if (dPeriod < 1) {
            dest.startIndex = 10000000
            error(12)
            return dest
        }
        for (i in param1.startIndex + dPeriod - 1 until  dLen) {
            var dBarsMix2 = 0.0
            var dBarsSqr = 0.0
            var dBasesSqr:Double = 0.0
            var dTmp =0.0
            var daSumX:Double = 0.0

            if( dPeriod > 2 ){
                // (dPeriod - 1)*dPeriod*0.5/dPeriod reduces to (dPeriod - 1)/2. For dPeriod = 5 it
                // is 2.0.
                val daSumX2 = ((dPeriod - 1)*dPeriod*0.5/dPeriod)
                val m = i - (dPeriod) + 1

                if (m <= i)
                {
                    for(q in i downTo m)
                        daSumX += param1[q]
                }

                val daSumY = (daSumX/dPeriod)
                if (m <= i) {
                    for (q in i downTo m) {
                        dTmp = (q - daSumX2)
                        dBarsMix2 += dTmp * dTmp
                        dBasesSqr += (param1[q] - daSumY) * (param1[q] - daSumY)
                        dBarsSqr  += (q - daSumX2) * (param1[q] - daSumY)
                    }
                }
                else
                    continue

                // dBasesSqr - dBarsSqr²/dBarsMix2 is divided by dPeriod - 2. That divisor is why
                // dPeriod must be greater than 2.
                dTmp = (dBasesSqr - dBarsSqr * dBarsSqr / dBarsMix2) / (dPeriod - 2)
                // Rounding can leave dTmp at or below zero. In that case sqrt is skipped, so no
                // NaN is written.
                if( dTmp > 0.0 ) dest.v[i as Int] = sqrt(dTmp)
            }
        } // i
        return dest
    }

    fun VF_SuperTrend(_s: String): DVector? {

        // This is set before the arguments are parsed, so it stays true even when a parse returns
        // null.
        BlAllCalcNeeded = true

        val paramP1 = expr()
        if (paramP1 == null)
            return null
        val paramP2 = expr()
        if (paramP2 == null)
            return null
        val nPrevBarIdx     = toInt(paramP1[0]) // atr_period
        // nCurBarIdx is an Int, so a fractional multiplier cannot be kept.
        val nCurBarIdx      = toInt(paramP2[0]) // atr_multiplier

        val nTotalBarCount = max(0, c.size)
        val nStartIndex    = c.startIndex

        if (nPrevBarIdx < 1) {
            return error(12)
        }
        val dest = DVector(nTotalBarCount)
        val startIdx = nStartIndex + nPrevBarIdx
        // There are too few bars for one full period. The empty vector is returned with startIndex
        // already set past the data.
        if (nTotalBarCount <= startIdx) {
            dest.startIndex = startIdx
            return dest
        }
        var dPrevFinalUpperBand = 0.0
        var dATR = 0.0
        var dATRMultiplier = 0.0
        var dCurSuperTrend = 0.0

        val trueRange           = ArrayList<Double>(nTotalBarCount)
        for( i in 0 until nTotalBarCount) {
            trueRange.add(0.0)
        }
        val smoothTrueRange         = ArrayList<Double>(trueRange)
        val basicUpperBand            = ArrayList<Double>(nTotalBarCount)
        for( i in 0 until nTotalBarCount) {
            basicUpperBand.add(0.0)
        }
        val basicLowerBand        = ArrayList<Double>(nTotalBarCount)
        for( i in 0 until nTotalBarCount) {
            basicLowerBand.add(0.0)
        }
        val finalUpperBand = ArrayList<Double>(nTotalBarCount)
        for( i in 0 until nTotalBarCount) {
            finalUpperBand.add(0.0)
        }
        val finalLowerBand = ArrayList<Double>(nTotalBarCount)
        for( i in 0 until nTotalBarCount) {
            finalLowerBand.add(0.0)
        }


        // ==========================================================
        // TR ( True Range )
        // ==========================================================
        val tp1 = 1.0/nPrevBarIdx
        // Seeded with (h - l)/period. Each later step keeps (1 - tp1) of the previous average and
        // adds tp1 of the new true range. For period 10 that is 0.9*prev + 0.1*TR.
        smoothTrueRange.set( nStartIndex, (h[nStartIndex] - l[nStartIndex]) * tp1 )
        for( i in nStartIndex+1 until nTotalBarCount) {
            dATR = h[i] - l[i]
            // The true range is the largest of h - l and the two gaps from the previous close, so
            // gaps between bars are counted.
            dATRMultiplier = max( max( dATR, abs( h[i] - c[i-1] )), abs( l[i] - c[i-1] )) * tp1
            smoothTrueRange.set( i, smoothTrueRange[i-1]*(1-tp1) + dATRMultiplier )
        }

        // ==========================================================
        // Upper Band / Lower Band
        // ==========================================================
        for( i in nStartIndex+1 until nTotalBarCount) {
            basicUpperBand.set( i, (h[i]+l[i])/2 + nCurBarIdx * smoothTrueRange[i] )
            basicLowerBand.set( i, (h[i]+l[i])/2 - nCurBarIdx * smoothTrueRange[i] )

            // The final upper band keeps its previous level unless the basic band falls below it
            // or the previous close was above it. The lower band mirrors this rule.
            if( basicUpperBand[i] >= finalUpperBand[i-1] && c[i-1] <= finalUpperBand[i-1] ) {
                finalUpperBand.set( i, finalUpperBand[i-1] )
            }
            else {
                finalUpperBand.set( i, basicUpperBand[i] )
            }
            if( basicLowerBand[i] <= finalLowerBand[i-1] && c[i-1] >= finalLowerBand[i-1] ) {
                finalLowerBand.set( i, finalLowerBand[i-1] )
            }
            else {
                finalLowerBand.set( i, basicLowerBand[i] )
            }

            // 직전 값이 상단 밴드였으면 종가의 상단 돌파 여부로, 아니면 하단 이탈 여부로 밴드 선택
            if( dCurSuperTrend == dPrevFinalUpperBand ) {
                if( c[i] > finalUpperBand[i] )
                    dCurSuperTrend =  finalLowerBand[i]
                else
                    dCurSuperTrend =  finalUpperBand[i]
            }
            else {
                if( c[i] < finalLowerBand[i] )
                    dCurSuperTrend =  finalUpperBand[i]
                else
                    dCurSuperTrend =  finalLowerBand[i]
            }

            dest.set( i, dCurSuperTrend )
            dPrevFinalUpperBand = finalUpperBand[i]
        }
        dest.startIndex = startIdx

        // replace ruined rows with NA's 
        for (i in 0 until min(dest.v.size, dest.startIndex) ){
            dest.v[i] = Double.NaN
        }

        return dest as DVector
    }


    fun VF_DayVolume(_s: String): DVector {


        BlAllCalcNeeded = true
        val dest = DVector()
        var oldcompday: Int


        var start = vBusinessDay.startIndex
        var end = vBusinessDay.size
        val compday1 = toInt(vBusinessDay[start])
        val dateVector: DVector
        val call = if (compday1 <= 0)
        {// 영업일 값이 없으면 일자 벡터 사용
                    start = d.startIndex
                    end = d.size
                    oldcompday = DDateUtil.getCompDate(d[start])
                    dateVector = d
                    // getMethod looks the date function up by name at run time. Renaming it in
                    // DDateUtil fails here with NoSuchMethodException, not at compile time.
                    m_dateUtil.javaClass.getMethod("getDateByDay")
                }
                else
                {
                    oldcompday = compday1
                    dateVector = vBusinessDay
                    m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
                }

        var offset: Int
        dest.size = end
        // With fewer than two rows there is no day boundary to find, so the single bar's volume is
        // the whole result.
        if(end < 2)
        {
            dest.startIndex = start
            dest.v[start] = v[start]
            return dest
        }

        offset = 10000000
        for( i2 in start+1 until end)
        {
            val compday2 = DDateUtil.getCompDate(d[start])
            if (oldcompday != compday2)
            {
                offset = i2
                break
            }
            else if( i2 == end - 1 )
            {
                // If the date never changes up to the last row, all data is one day and
                // accumulation starts at start.
                offset = start
                break
            }
            oldcompday = compday2
        }

        dest.startIndex = offset
        // The sentinel survives only when no boundary was set. The vector is then returned with no
        // valid rows.
        if (offset == 10000000) {
            return dest
        }
        var accFrom = dest.startIndex
        var todayDate = m_dateUtil.execute(call, dateVector, accFrom)
        var accVal = 0.0
        // 하루 구간(accStart ~ accEnd 이전)을 그 날의 거래량 합계로 채움
        val calcResult = { accStart: Int, accEnd: Int, accVol: Double ->
            for (k in accStart until accEnd) {
                dest.v[k] = accVol
            }
        }
        for( i2 in dest.startIndex + 1 until end)
        {
            val curCompDate = m_dateUtil.execute(call, dateVector, i2)

            // The last row closes the open day. If a new day begins there, the row keeps only its
            // own volume; otherwise it joins the running total.
            if( i2 == end - 1 )
            {
                if( todayDate != curCompDate )
                {
                    dest.v[i2] = v[i2]
                    // v[accFrom] + accVal is the day total, because accVal sums only the bars
                    // after accFrom. For example, volumes 10 and 20 on one day and then 5 on the
                    // next give rows of 30, 30 and 5.
                    calcResult(accFrom, i2,  (v[accFrom] + accVal) )
                }
                else
                {
                    dest.v[i2] = v[accFrom] + accVal + v[i2]
                    calcResult(accFrom, i2, dest.v[i2])
                }
            }
            else if(todayDate != curCompDate)
            {
                calcResult(accFrom, i2, (v[accFrom] + accVal) )
                accFrom = i2
                accVal = 0.0
            }
            else
            {
                accVal += v[i2]
            }
            todayDate = curCompDate
        }

        return dest
    }

    fun VF_PreDayVolume(_s: String): DVector {

        BlAllCalcNeeded = true
        var start1 = vBusinessDay.startIndex
        var end = vBusinessDay.size
        val r = DVector(end)
        val compday1 = toInt(vBusinessDay[start1])
        var compday2: Int
        val dateVector: DVector
        val call = if (compday1 <= 0)
        {
                    start1 = d.startIndex
                    end = d.size
                    compday2 = DDateUtil.getCompDate(d[start1])
                    dateVector = d
                    m_dateUtil.javaClass.getMethod("getDateByDay")
                }
                else
                {
                    compday2 = compday1
                    dateVector = vBusinessDay
                    m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }

        r.size = end
        r.startIndex = 10000000
        var bfind = false

        var nDayCount = 0
        var start = 0
        // The first change sets start to the first bar of the second day. The second change marks
        // the first row that has a whole earlier day behind it. The first day in the data is never
        // summed.
        for ( i in start1 + 1 until end) {
            val curday = m_dateUtil.execute(call, dateVector, i)
            if (compday2 != curday) {
                nDayCount++
                if (nDayCount == 2) {
                    r.startIndex = i
                    bfind = true
                    break
                } else {
                    start = i
                }
            }
            compday2 = curday
        }

        if (bfind) {
            var curTaret: Double = v[start]
            var prevTaret: Double = 0.0
            var nAddDayCount = 0
            var firstday = m_dateUtil.execute(call, dateVector, start)
            for (k in start+1 until end) {
                val curday = m_dateUtil.execute(call, dateVector, k)

                if (k == end - 1) {
                    r[k] = if(firstday == curday)  prevTaret else curTaret
                }
                else if( firstday != curday)
                {
                    // On a day change, the row gets the total of the day that just ended. For
                    // example, bars of 10 and 20 followed by 5 and 7 give 30 on both later rows.
                    r[k] = curTaret
                    prevTaret = curTaret
                    curTaret = v[k]
                    firstday = curday
                    nAddDayCount++

                }
                else
                {
                    // Until a full day has ended after start, rows keep their initial value.
                    if (nAddDayCount > 0)
                        r[k] = prevTaret
                    curTaret += v[k]
                }
            }
        }

        return r
    }


    fun VF_nPreDayVolume(_s: String): DVector? {

        BlAllCalcNeeded = true

        val param1 = expr()
        if (param1 == null)
            return null

        var startCompday = vBusinessDay.startIndex
        var endCompday = vBusinessDay.size
        var startCompday2: Int
        var calldatefuc: Method
        val dateVector: DVector
        val dest = DVector(endCompday)
        val r = DVector(1)
        r.size = 1
        val r2 = DVector(1)
        r2.size = 1

        val nPlusCount = param1[0].toInt()
        // n must be at least 1; otherwise the result has no valid rows.
        if (nPlusCount < 1) {
            dest.startIndex = 10000000
            error(5)
            return dest
        }

        val compday1 = toInt(vBusinessDay[startCompday]) //일자체크..
        if (compday1 <= 0)
        {
            startCompday = d.startIndex
            endCompday = d.size
            startCompday2 = DDateUtil.getCompDate(d[startCompday])
            calldatefuc = m_dateUtil.javaClass.getMethod("getDateByDay")
            dateVector = d
        }
        else {
            startCompday2 = compday1
            calldatefuc = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dateVector = vBusinessDay
        }

        dest.size = endCompday
        dest.startIndex = 10000000
        var minusCount = 0
        // The first iteration compares a row with itself, so only later day changes are recorded.
        for (i in startCompday until endCompday) {
            val curCompday = m_dateUtil.execute(calldatefuc, dateVector, i)
            if (startCompday2 != curCompday) { //값이 달라졌을때. 1개부터.
                r.v.add(i.toDouble())
                minusCount++
            }
            startCompday2 = curCompday
        }

        // There must be more day changes than n, so that n complete days exist before the start
        // row.
        if (minusCount > nPlusCount) {

            dest.startIndex = r.v[nPlusCount + 1].toInt()

            var curtargetvol = 0.0
            var nAddDateCount = 0
            val firstChangeIndex = r.v[1].toInt()
            startCompday2 = m_dateUtil.execute(calldatefuc, dateVector, firstChangeIndex)
            curtargetvol = v[firstChangeIndex]

            for (i2 in firstChangeIndex + 1 until endCompday) {
                val curCompday = m_dateUtil.execute(calldatefuc, dateVector, i2)
                if (i2 == endCompday - 1) {
                    var re = dest.v[i2 - 1]
                    if (startCompday2 != curCompday) {
                        r2.v.add(curtargetvol)
                        nAddDateCount++
                        re = r2.v[nAddDateCount - nPlusCount + 1]
                    }
                    dest.v[i2] = re

                } else if (startCompday2 != curCompday)
                {

                    r2.v.add(curtargetvol)
                    curtargetvol = v[i2]
                    nAddDateCount++
                    if (nAddDateCount > nPlusCount - 1)
                        // r2 holds each finished day's total in order, so this reads the total
                        // from n days before the current day.
                        dest[i2] = r2[nAddDateCount - nPlusCount + 1]
                } else {
                    if (nAddDateCount > nPlusCount - 1)
                        // Within a day the value does not change, so the previous row's value is
                        // repeated.
                        dest[i2] = dest[i2 - 1]
                    curtargetvol += v[i2]
                }
                startCompday2 = curCompday
            }
        }


        return dest
    }



}
