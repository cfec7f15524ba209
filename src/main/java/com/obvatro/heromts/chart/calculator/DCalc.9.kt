package com.obvatro.heromts.chart.calculator

import java.lang.reflect.Method
import kotlin.math.abs
import kotlin.math.min

// This file is an excerpt of the DCalc class. It holds the calculator functions for
// previous-day open, high, low and close, day index, count since, highest since, CCI and NVI.
// Members used here but declared elsewhere in the class:
//   fun error(i: Int): DVector
//   fun toInt(d: Double): Int
//   fun expr(): DVector?
class DCalc 
{
    private val m_dateUtil: DDateUtil = DDateUtil()

    private var BlAllCalcNeeded = false

    private var c: DVector = DVector()
    private var o: DVector = DVector()
    private var h: DVector = DVector()
    private var l: DVector = DVector()
    private var v: DVector = DVector()
    private var d: DVector = DVector()
    private var vBusinessDay: DVector = DVector()

    /***************************************************************************************************
     * format  : nPreDayOpen( N ) , N은 1이상의 수, 하루전부터
     ****************************************************************************************************/

    // 전일시가
    fun VF_nPreDayOpen(_s: String): DVector
    {
        var m = 0
        var k = 1
        var k1 = 0
        var i1 = 0
        var l1 = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        val saDates: DVector = d
        var m_openDates: DVector
        val dDates: DVector
        val method: Method
        val dArg:DVector?
        BlAllCalcNeeded = true
        dArg = expr()

        m  = vBusinessDay.startIndex
        l1 = vBusinessDay.size

        dRet = DVector(l1)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        i1 = toInt(dArg?.get(0) ?: 0.0)
        if (i1 < 1)
        {
            // An out-of-range start index marks the whole result as empty. It stays that way below
            // when too few day boundaries are found.
            dRet.setStartIndex(10000000)
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        // A business-day value that is zero or negative marks intraday data. Dates then come from
        // d, with its own start and size, through getDateByDay; otherwise getDateByBusinessDay
        // reads vBusinessDay. getMethod finds a public method of that name with no parameters and
        // throws NoSuchMethodException if none exists.
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.getStartIndex()
            l1 = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))
            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        // dRet is resized here because the intraday path takes its length from d, not
        // vBusinessDay.
        dRet.setSize(l1)
        dRet.setStartIndex(10000000)

        while (m < l1)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                // Only positions where the date changes are stored, after the placeholder at index
                // 0. k1 counts them, so m_openDates holds k1 + 1 entries.
                m_openDates.v.add(m.toDouble())
                k1++
                sCurrentDate = sCompDate
            }
            m++
        }
        if (k1 > i1)
        {
            // m_openDates[0] is only a placeholder, so entry i1+1 exists only when k1 > i1. Output
            // starts there and reads o at the first boundary, which gives the open i1 days
            // earlier. With boundaries 10, 20, 30 and N=1, position 20 gets o[10] and position 30
            // gets o[20].
            m = toInt(m_openDates.v[i1 + 1])
            dRet.setStartIndex(m)

            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = o.get(toInt(m_openDates.v[1]))

            var j1: Int
            j1 =  m+1
            while (j1 < l1)
            {
                sCompDate = m_dateUtil.execute(method, dDates, j1)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    dRet.v[j1] = o.get(toInt(m_openDates.v[k]))
                }
                else
                {
                    // Bars inside the same day copy the previous bar, so the whole day shows one
                    // value.
                    dRet.v[j1] = dRet.v[j1 - 1]
                } 
                j1++
                sCurrentDate = sCompDate
            }
        }
        return(dRet)
    }

    /***************************************************************************************************
     * format  : nPreDayHigh( N ) , N은 1이상의 수, 하루전부터
     ****************************************************************************************************/

    // 전일고가
    fun VF_nPreDayHigh(_s: String): DVector
    {
        var m = 0
        var k = 0
        var k1 = 0
        var i1 = 0
        var l1 = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        var dHighTemp:DVector
        val saDates: DVector = d
        var m_openDates: DVector
        val dDates: DVector
        val method: Method
        val dArg:DVector?

        BlAllCalcNeeded = true
        dArg = expr()

        m  = vBusinessDay.startIndex
        l1 = vBusinessDay.size

        dRet = DVector(l1)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        dHighTemp = DVector()

        i1 = toInt(dArg?.get(0) ?: 0.0)
        if (i1 < 1)
        {
            dRet.setStartIndex(10000000)
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.getStartIndex()
            l1 = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))
            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.setSize(l1)
        dRet.setStartIndex(10000000)

        var dHigh:Double = 0.0
        while (m < l1)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                k1++
                dHighTemp.v.add(dHigh)  // 1일 전체의 고가
                dHigh = h.get(m)
            }
            else
            {
                dHigh = maxOf(dHigh, h.get(m))
            }
            m++
            sCurrentDate = sCompDate
        }
        if (k1 > i1)
        {
            m = toInt(m_openDates.v[i1])
            dRet.setStartIndex(m)
            sCurrentDate = m_dateUtil.execute(method, dDates, m)

            // Output starts at m_openDates[i1] with dHighTemp[1]. Because k starts at 0, the next
            // boundary also reads dHighTemp[1].
            dRet.v[m] = dHighTemp.v[1]

            var j1: Int
            j1 =  m+1
            while (j1 < l1)
            {
                sCompDate = m_dateUtil.execute(method, dDates, j1)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    if( k < dHighTemp.v.size)
                        dRet.v[j1] = dHighTemp.v[k]
                }
                else
                {
                    dRet.v[j1] = dRet.v[j1 - 1]
                } 
                j1++
                sCurrentDate = sCompDate
            }
        }
        return(dRet)
    }

    /***************************************************************************************************
     * format  : nPreDayLow( N ) , N은 1이상의 수, 하루전부터
     ****************************************************************************************************/

    // 전일저가
    fun VF_nPreDayLow(_s: String): DVector
    {
        var m = 0
        var k = 0
        var k1 = 0
        var i1 = 0
        var l1 = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        var dLowTemp:DVector
        val saDates: DVector = d
        var m_openDates: DVector
        val dDates: DVector
        val method: Method
        val dArg:DVector?

        BlAllCalcNeeded = true
        dArg = expr()

        m  = vBusinessDay.startIndex
        l1 = vBusinessDay.size

        dRet = DVector(l1)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        dLowTemp = DVector()

        i1 = toInt(dArg?.get(0) ?: 0.0)
        if (i1 < 1)
        {
            dRet.setStartIndex(10000000)
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.getStartIndex()
            l1 = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.setSize(l1)
        dRet.setStartIndex(10000000)

        var dLow:Double = 0.0
        while (m < l1)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                k1++
                dLowTemp.v.add(dLow)  // 1일 전체의 저가
                dLow = l.get(m)
            }
            else
            {
                dLow = minOf(dLow, l.get(m))
            }
            m++
            sCurrentDate = sCompDate
        }

        if (k1 > i1)
        {
            m = toInt(m_openDates.v[i1])
            dRet.setStartIndex(m)

            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = dLowTemp.v[1]

            var j1: Int
            j1 =  m+1
            while (j1 < l1)
            {
                sCompDate = m_dateUtil.execute(method, dDates, j1)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    if( k < dLowTemp.v.size)
                        dRet.v[j1] = dLowTemp.v[k]
                }
                else
                {
                    dRet.v[j1] = dRet.v[j1 - 1]
                }
                j1++
                sCurrentDate = sCompDate
            }
        }
        return(dRet)
    }

    /***************************************************************************************************
     * format  : nPreDayClose( N ) , N은 1이상의 수, 하루전부터
     ****************************************************************************************************/


    // 전일종가
    fun VF_nPreDayClose(_s: String): DVector
    {
        var m = 0
        var k = 0
        var k1 = 0
        var i1 = 0
        var l1 = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        val saDates: DVector = d
        var m_openDates: DVector
        val dDates: DVector
        val dArg:DVector?
        val method:Method

        BlAllCalcNeeded = true
        dArg = expr()

        m  = vBusinessDay.startIndex
        l1 = vBusinessDay.size
        dRet = DVector(l1)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        
        i1 = toInt(dArg?.get(0) ?: 0.0)
        if (i1 < 1)
        {
            dRet.setStartIndex(10000000)
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.getStartIndex()
            l1 = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.setSize(l1)
        dRet.setStartIndex(10000000)

        while (m < l1)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                k1++
                sCurrentDate = sCompDate
            }
            m++
        }

        if (k1 >= i1)
        {
            // This reads m_openDates[i1] directly, so k1 >= i1 is enough. The bar before a
            // boundary is the last bar of the previous day. With boundaries 10 and 20 and N=1,
            // position 10 gets c[9] and position 20 gets c[19].
            m = toInt(m_openDates.v[i1])
            dRet.setStartIndex(m)
            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = c.get(toInt(m_openDates.v[1]) - 1)

            var j1 = m+1
            // k restarts at 1 so that the next boundary reads m_openDates[2].
            k = 1
            while (j1 < l1)
            {
                sCompDate = m_dateUtil.execute(method, dDates, j1)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    dRet.v[j1] = c.get(toInt(m_openDates.v[k]) - 1)
                }
                else
                {
                    dRet.v[j1] = dRet.v[j1 - 1]
                }
                j1++
                sCurrentDate = sCompDate
            }
        }
        return(dRet)
    }

    /***************************************************************************************************
     * format  : DayIndex() 당일 첫 틱을 0으로 하는 일중 인덱스를 구한다.
     ****************************************************************************************************/

    // 당일 첫 틱부터의 인덱스
    fun VF_DayIndex(_s: String): DVector
    {
        var m = 0
        var i1 = 0
        var nIdx = 0
        var l1 = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        val m_openDates: DVector
        val method:Method

        BlAllCalcNeeded = true

        nIdx = vBusinessDay.startIndex
        m  = nIdx
        l1 = vBusinessDay.size
        dRet = DVector(l1)
        dRet.setStartIndex(nIdx)

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            nIdx  = d.getStartIndex()
            l1 = d.size
            sCurrentDate = DDateUtil.getCompDate(d.get(nIdx))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            m_openDates = d ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            m_openDates = vBusinessDay;
        }

        dRet.setSize(l1)
        // The loop starts at dRet's start index, which was taken from vBusinessDay before the
        // intraday branch changed nIdx.
        var i = dRet.getStartIndex()
        var j1 = dRet.size
        i1 = 0
        while (i < j1)
        {
            // m_openDates here is the date vector itself, not boundary positions.
            sCompDate = m_dateUtil.execute(method, m_openDates, i)
            if (sCurrentDate != sCompDate)
            {
                // The counter goes back to 0 on the first bar of each new date, so dates A,A,B,B,B
                // give 0,1,0,1,2.
                i1 = 0
            }
            dRet.v[i] = i1.toDouble()
            sCurrentDate = sCompDate
            i1++
            i++
        }
        return(dRet)
    }

    /***************************************************************************************************
     * format  : CountSince(condition1, condition2)
     *           condition1이 처음 0이 아닌 위치부터 시작한다.
     *           condition1이 0이 아니면 카운트를 0으로 초기화하고,
     *           condition2가 0이 아니면 카운트를 1 늘린다.
     ****************************************************************************************************/
    fun VF_CountSince(_s: String): DVector? {
        BlAllCalcNeeded = true
        // 카운트를 시작하고 초기화하는 조건
        val dArg1 = expr() ?: return null
        // 카운트할 조건
        val dArg2 = expr() ?: return null
        val length = min(dArg1.size, dArg2.size)
        val data = DVector(length)
        data.setStartIndex(10000000)
        for (i in dArg1.startIndex until length) {
            if (dArg1.v[i] != 0.0) {
                // Output starts at the first nonzero condition1. If there is none, the start index
                // stays 10000000 and nothing is filled.
                data.setStartIndex(i)
                var k: Int
                var l: Int
                k = data.startIndex
                val length1 = data.size
                l = 0
                while (k < length1) {
                    // The reset is checked before the increment, so a bar where both conditions
                    // are nonzero counts 1. Condition1 1,0,0,1,0 with condition2 1,1,0,1,1 gives
                    // 1,2,2,1,2.
                    if (dArg1.get(k) != 0.0)
                        l = 0
                    if (dArg2.get(k) != 0.0)
                        l++
                    data.v[k] = l.toDouble()
                    k++
                }
                // The inner loop has already covered the rest of the series, so the search stops
                // after the first hit.
                break
            }
        }
        return data
    }

    /***************************************************************************************************
     * format  : highestsince(N, condition, value)
     *           condition이 N번째로 만족된 위치부터 결과를 채운다.
     *           condition이 만족되면 value로 다시 시작하고, 아니면 이전 최고값을 유지한다.
     *           highestsince가 아닌 이름으로 호출되면 최저값을 구한다.
     ****************************************************************************************************/
    fun VF_HighestSince(_s: String): DVector? {
        var bFound = false
        var bHighest = false
        BlAllCalcNeeded = true
        // Any name other than highestsince selects the lowest value.
        bHighest = _s.equals("highestsince", ignoreCase = true)
        // 일수 추출
        val dArg3 = expr() ?: return null
        // 조건
        val dArg1 = expr() ?: return null
        // 값 배열
        val dArg2 = expr() ?: return null
        val nOffSets = toInt(dArg3.get(0))
        // An N below 1 reports error 2 for highest or 3 for lowest, and returns null.
        if (nOffSets < 1) {
            if (bHighest)
                error(2)
            else
                error(3)
            return null
        }
        val nInputStartIndex = dArg1.findFirstNonZeroIndex(dArg2.startIndex)
        if (nInputStartIndex < 0) {
            return null
        }
        val arraysize = min(dArg1.size, dArg2.size)
        val dVector = DVector(arraysize)
        var i = 0
        var k = nInputStartIndex
        while (k < arraysize) {
            if (dArg1.get(k) != 0.0){
                i++;
            }
            if (i == nOffSets) {
                dVector.setStartIndex(k)
                bFound = true
                // From here on, i no longer counts conditions; it holds the position where output
                // begins.
                i = k
                break
            }
            k++
        }
        if (!bFound) {
            // With fewer than N true conditions, a start index past arraysize leaves no valid
            // position.
            dVector.setStartIndex(arraysize + 1)
            return dVector
        }

        // Here i is the position of the N-th true condition, so each result is written i -
        // nInputStartIndex bars after the bar it is computed from. With nInputStartIndex 2 and the
        // N-th true condition at 5, the value from bar 2 lands at 5. k2 keeps those shifted writes
        // below arraysize.
        val k2 = nInputStartIndex + arraysize - i
        var m: Double
        m = 0.0
        if (bHighest)
        {
            for (k1 in nInputStartIndex until k2)
            {
            	if(dArg1.get(k1) == 0.0) // 조건이 만족되지 않으면 이전 결과값을 유지한다.
            		m = maxOf(m, dArg2.get(k1)) // 이전값 중에 큰값
                else 
                	m = dArg2.get(k1) // 조건이 만족되면 현재값으로 다시 시작한다.
                dVector.v[(k1 + i) - nInputStartIndex] = m
            }

        }
        else
        {
        	for (k1 in nInputStartIndex until k2)
            {
            	if(dArg1.get(k1) == 0.0) // 조건이 만족되지 않으면 이전 결과값을 유지한다.
            		m = minOf(m, dArg2.get(k1)) // 이전값 중에 작은값
                else 
                	m = dArg2.get(k1)         // 조건이 만족되면 현재값으로 다시 시작한다.
                dVector.v[(k1 + i) - nInputStartIndex] = m
        	}

        }
        return dVector
    }

    /***************************************************************************************************
     * cci 지수을 구한다.
     ****************************************************************************************************/
    fun VF_cci(_s: String): DVector? {
    	var m_nPeriod: Int = 0
        val dArg = expr()
        if (dArg != null) {
            m_nPeriod = toInt(dArg.get(0))
        }
        var startIndex : Int= c.getStartIndex()
        val size:Int = c.size
        var result: DVector = DVector(size)
        var m_hlcDivided: DVector = DVector(size)
        var m_movingAvgs: DVector = DVector(size)

        // A missing period or one below 1 reports error 15 and returns an empty result.
        if (m_nPeriod < 1)
        {
            result.setStartIndex(10000000)
            error(15)
            return result
        }

        var i = startIndex
        while (i < size) {
            //  Calculate HLC-divided
            m_hlcDivided.set(i, (h.get(i) + l.get(i) + c.get(i)) / 3.0)
            i++
        }
        m_hlcDivided.setStartIndex(startIndex)
        //
        //  Solving for TP(m,n)
        //
        var dTotal = 0.0
        var loopStart = startIndex
        var loopEnd = startIndex + m_nPeriod
        i = loopStart
        while (i < loopEnd) {
            // Calculate total for date m.
            dTotal += m_hlcDivided.get(i)
            i++
        }
        // The first average lands on the last bar of the first full window, startIndex + period -
        // 1. Each later bar moves the sum by adding the new bar and dropping the bar one period
        // back.
        m_movingAvgs.set(loopEnd - 1, (dTotal / m_nPeriod).toDouble())
        i = loopEnd
        while (i < size) {
            dTotal += (m_hlcDivided.get(i)
                    - m_hlcDivided.get(i - m_nPeriod))
            m_movingAvgs.set(i, dTotal / m_nPeriod.toDouble())
            i++
        }
        loopStart = loopEnd - 1
        loopEnd = m_movingAvgs.size
        m_movingAvgs.setStartIndex(loopStart)
        result.setStartIndex(loopStart)
        i = loopStart
        while (i < loopEnd) {
            var dStd = 0.0

            // Calculate mean deviation.
            for (j in i - m_nPeriod + 1..i) {
                dStd += abs((m_hlcDivided.get(j) - m_movingAvgs.get(i)))
            }
            // A flat window has zero deviation and gives 0 instead of a division by zero.
            if (dStd == 0.0) {
                result.set(i, 0.0)
            } else {
                // dStd * 0.015 / m_nPeriod is 0.015 times the mean deviation. With period 3 and
                // typical prices 10, 11, 12, the average is 11 and the deviation sum is 2, so (12
                // - 11) / (2 * 0.015 / 3) = 100.
                result.set(i, ((m_hlcDivided.get(i) - m_movingAvgs.get(i)) / (dStd * 0.015 / m_nPeriod)))
            }
            i++
        }
        return result
    }


    /***************************************************************************************************
     * nvi 지수을 구한다.
     ****************************************************************************************************/
    fun VF_nvi(_s: String): DVector? {
        BlAllCalcNeeded = true

        val dArg = expr()

        if (dArg != null) {
            val size = dArg.size
            // An empty input returns null.
            if (size == 0) {
                return null
            }
            var dRet = DVector(size)

            dRet.setSize(size)
            // The index starts at 100 at position 0 whatever dArg's start index is; that start
            // index is applied only at the end.
            dRet.v[0] = 100.0

            var i = 1
            while (i < size) {
                if (v.get(i) < v.get(i - 1)) {
                    // The value changes only when volume v falls from the previous bar, and it
                    // then adds the input's percent change as points. An input going from 50 to 51
                    // on lower volume moves 100 to 102. A zero previous input makes the step
                    // infinite or NaN, and that carries into every later value.
                    dRet.v[i] = (dRet.v[i - 1] + (dArg.v[i] - dArg.v[i - 1])
                            / abs(dArg.v[i - 1]) * 100)
                } else {
                    dRet.v[i] = dRet.v[i - 1]
                }
                i++
            }
            dRet.setStartIndex(dArg.startIndex)
            return dRet
        }
        return null
    }
}
