package com.obvatro.heromts.chart.calculator

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

public class DCalc {

    //#region DDateUtil 객체 선언
    private val m_dateUtil = DDateUtil()
    //#endregion

    //#region 전역 변수 선언

    private var m_curPtr: Int = 0               // 현재 조사중인지에 대한 인덱스
    private var m_expression: String = ""       // 수식에 대한 스트링

    private var currTok: String = ""            // 현재 토큰
    private var nameString = ""                 // 함수 변수
    /**
     * Stays NaN until a number token has been read.
     */
    private var numberValue: Double = Double.NaN // 숫자 토큰 값

    private var c: DVector = DVector()             // 종가
    private var o: DVector = DVector()             // 시가
    private var h: DVector = DVector()             // 고가
    private var l: DVector = DVector()             // 저가
    private var v: DVector = DVector()             // 거래량
    private var d: DVector = DVector()             // 일시
    //#endregion


    private fun processTimeFunction(funcName: String): DVector {
        var index_tmp = DVector()

        if (funcName.equals("compressc", true) || funcName == "종가압축") {

            // Every compress branch sets this flag to true before building its result.
            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            // getHour is the fallback when nameString matches none of the names below. getMethod
            // throws NoSuchMethodException if DDateUtil has no such public method.
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 종가의 기본 데이터를 index_tmp에 넣음
            var close_tmp = DVector(c)

            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, close_tmp.get(j)) // 맨처음 값 할당

                // Period mode starts a new group each time the chosen date part differs from the
                // previous bar's. Each group keeps the value of its last bar. For hours
                // 9,9,10,10,10 this gives 2 groups, and size becomes j + 1.
                for (i in 1 until close_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                        j++
                    if (i == close_tmp.startIndex)
                        index_tmp.startIndex = j
                    index_tmp.set(j, close_tmp.get(i))
                }
                index_tmp.size = j + 1
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, close_tmp.get(j))

                // Count mode starts a new group at every multiple of i_idx. With size 7 and i_idx
                // 3, bars 0-2, 3-5 and 6 form groups 0, 1 and 2, so size becomes 3.
                for (iCnt in 1 until close_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0)
                        j++

                    if (iCnt == close_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, close_tmp.get(iCnt))
                }

                index_tmp.size = ++j
            }
            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("compresso", true) || funcName == "시가압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 시가의 기본 데이터를 index_tmp에 넣음
            var open_tmp = DVector(o)

            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, open_tmp.get(j))

                // Unlike c, a group here keeps its first bar's value, because set runs only when a
                // new group starts.
                for (i in 1 until open_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                    {
                        j++
                        index_tmp.set(j, open_tmp.get(i))
                    }
                    if (i == open_tmp.startIndex)
                        index_tmp.startIndex = j
                }
                index_tmp.size = j + 1
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, open_tmp.get(j))

                for (iCnt in 1 until open_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0) {
                        j++
                        index_tmp.set(j, open_tmp.get(iCnt))
                    }
                    if (iCnt == open_tmp.startIndex)
                        index_tmp.startIndex = j
                }
                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("compressh", true) || funcName == "고가압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 고가의 기본 데이터를 index_tmp에 넣음
            var high_tmp = DVector(h)

            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, high_tmp.get(j))
                var compareValue: Double = high_tmp.get(j)

                // Each group holds the running max of its bars.
                for (i in 1 until high_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                    {
                        j++
                        compareValue = high_tmp.get(i)
                    } else
                        compareValue = max(high_tmp.get(i), compareValue)

                    if (i == high_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = j + 1
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, high_tmp.get(j))
                var compareValue: Double = high_tmp.get(j)

                for (iCnt in 1 until high_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0) {
                        j++
                        index_tmp.set(j, high_tmp.get(iCnt))
                        compareValue = high_tmp.get(iCnt)
                    } else
                        compareValue = max(high_tmp.get(iCnt), compareValue)

                    if (iCnt == high_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("compressl", true) || funcName == "저가압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 저가의 기본 데이터를 index_tmp에 넣음
            var low_tmp = DVector(l)

            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, low_tmp.get(j))
                var compareValue: Double = low_tmp.get(j)

                // Each group holds the running min of its bars.
                for (i in 1 until low_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                    {
                        j++
                        compareValue = low_tmp.get(i)
                    } else
                        compareValue = min(low_tmp.get(i), compareValue)

                    if (i == low_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = ++j
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, low_tmp.get(j))
                var compareValue: Double = low_tmp.get(j)

                for (iCnt in 1 until low_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0) {
                        j++
                        index_tmp.set(j, low_tmp.get(iCnt))
                        compareValue = low_tmp.get(iCnt)
                    } else
                        compareValue = min(low_tmp.get(iCnt), compareValue)

                    if (iCnt == low_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("compressv", true) || funcName == "거래량압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 거래량의 기본 데이터를 index_tmp에 넣음
            var volume_tmp = DVector(v)

            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, volume_tmp.get(j))
                var compareValue: Double = volume_tmp.get(j)

                // Each group holds the running sum of its bars. For 5, 3 and 2 in one group it
                // holds 10.
                for (i in 1 until volume_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                    {
                        j++
                        compareValue = volume_tmp.get(i)
                    } else
                        compareValue += volume_tmp.get(i)

                    if (i == volume_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = ++j
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, volume_tmp.get(j))
                var compareValue: Double = volume_tmp.get(j)

                for (iCnt in 1 until volume_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0) {
                        j++
                        index_tmp.set(j, volume_tmp.get(iCnt))
                        compareValue = volume_tmp.get(iCnt)
                    } else
                        compareValue += volume_tmp.get(iCnt)

                    if (iCnt == volume_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, compareValue)
                }
                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("compressd", true) || funcName == "일시압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            var compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")

            if (nameString.equals("hour", true) || nameString == "시") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getHour")
            } else if (nameString.equals("day", true) || nameString == "일") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getDate")
            } else if (nameString.equals("month", true) || nameString == "월") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getMonth")
            } else if (nameString.equals("year", true) || nameString == "년") {
                compGetYMDH = m_dateUtil.javaClass.getMethod("getYear")
            }

            index_tmp = DVector(d.size)

            // 입력한 기준으로 일시의 기본 데이터를 index_tmp에 넣음
            var date_tmp = DVector(d)

            // Each group keeps the d of its last bar, which is what decompress compares against to
            // find group borders.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, date_tmp.get(j))

                for (i in 1 until date_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i)))
                    // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                        j++

                    if (i == date_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, date_tmp.get(i))
                }
                index_tmp.size = j + 1
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                index_tmp.set(j, date_tmp.get(j))

                for (iCnt in 1 until date_tmp.size) { // iCnt : 횟수

                    // 입력 $1기준으로 구분을 하기 위해 배열이 종료 될 때까지 $1주기 마다 횟수를 체크해서  그 횟수가 $1의 배수에 해당될 경우 바로 전 배수와는 다른 의미이므로 그 뒤로는 값을 새로 할당을 함
                    if (iCnt % i_idx == 0) {
                        j++
                        index_tmp.set(j, date_tmp.get(iCnt))
                    }

                    if (iCnt == date_tmp.startIndex)
                        index_tmp.startIndex = j

                    index_tmp.set(j, date_tmp.get(iCnt))
                }

                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName == "decompress" || funcName == "분해") {
            // 압축을 푸는 로직: 압축된 값을 일시 기준으로 원래 길이에 맞게 펼침

            var decompress_tmp = DVector(c.size)

            // 괄호안의 해당값 할당
            var value_bundle = expr()

            if (value_bundle != null) {
                // 압축된 일시 값
                var i_idx = expr()

                // 값을 할당함 예를 들면 1,1,1,2,2,2,3,3,3,4,4,4일때 값에 해당하는건 1,2,3을 받아왔을때실행되는 부분
                if (i_idx != null) {
                    var decompress_set_i_idx = 0
                    for (i in 0 until c.size) {
                        // Assumes d rises. The group index moves on once d passes the current
                        // group's compressed d. With compressed d 10,20 and d 5,10,15,20, the bars
                        // map to groups 0,0,1,1.
                        if (d.get(i) > i_idx.get(decompress_set_i_idx)) {
                            decompress_set_i_idx++
                            if (decompress_set_i_idx == value_bundle.startIndex)
                                decompress_tmp.startIndex = i
                        }
                        decompress_tmp.set(i, value_bundle.get(decompress_set_i_idx))
                    }
                }
            }
            return decompress_tmp
        }

        // Any expression before ")" is read as an integer argument to ref on the result.
        if (currTok != ")") {
            val e = expr()
            if (e != null) {
                return index_tmp.ref(toInt(e.get(0)))
            }
        }
        return index_tmp
    }

    private var BlAllCalcNeeded: Boolean = false
    /**
     * The Korean names are matched exactly, while the English names match in any case. Locale.ROOT
     * keeps the lowercasing the same whatever the device locale is.
     */
    private fun isMethodVariable(func: String): Boolean {
        if (func.equals("단순") || func.toLowerCase(Locale.ROOT).equals("normal") ||
            func.toLowerCase(Locale.ROOT).equals("simple") || func.equals("지수") ||
            func.toLowerCase(Locale.ROOT).equals("exp") || func.toLowerCase(Locale.ROOT).equals("exponential") ||
            func.equals("가중") || func.toLowerCase(Locale.ROOT).equals("weighted") ||
            func.equals("기하") || func.toLowerCase(Locale.ROOT).equals("geometric") ||
            func.equals("조화") || func.toLowerCase(Locale.ROOT).equals("harmonic") ||
            func.equals("삼각") || func.toLowerCase(Locale.ROOT).equals("trigonometric") ||
            func.toLowerCase(Locale.ROOT).equals("triangular")
        )
            return true
        return false
    }

    private fun getNumber(): Double {
        var tokVal = ""
        val first: Char? = charAt(m_expression, m_curPtr)
        if (first != null) {
            var ch: Char = first
            while (Character.isDigit(ch) || ch == '.') {
                tokVal += ch
                ch = charAt(m_expression, ++m_curPtr) ?: break
            }
            // 두 번째 소수점부터는 잘라냄
            var b: Boolean = false
            for (i in 0 until tokVal.length) {
                var nowStr: Char? = charAt(tokVal, i)
                if (nowStr != null && nowStr.equals('.')) {
                    if (b) {
                        tokVal = tokVal.substring(0, i)
                        break
                    }
                    b = true
                }
            }
            return tokVal.toDouble()
        }
        return Double.NaN
    }

    /**
     * Scans source for swing points. A bar qualifies when it beats the chHighLowBefore older bars
     * without any tie rule broken, and strictly beats the same number of newer bars. When value is
     * true it looks for highs and when false for lows. Bars with no swing get -1.0, which
     * calcZigZag reads as "no value".
     */
    private fun calcSwingHighLow(
        value: Boolean,
        chno: Int,
        source: DVector,
        chHighLowBefore: Int,
        chHighLowAfter: Int
    ): DVector {
        val temp1 = source
        val temp2 = DVector(temp1.size)
        var i = source.startIndex + chHighLowAfter + 1
        temp2.startIndex = i
        if (chno >= 1 && chHighLowBefore >= 1 && chHighLowAfter >= 1) {
            i = temp2.startIndex
            val length = temp1.size
            // 마지막으로 검사한 스윙 후보 값
            var input = 0.0
            while (i < length) {
                val isHiFound: Boolean
                if (chHighLowBefore > 0) {
                    var boolean = false
                    var count = 0
                    var k = chHighLowBefore
                    while (k < chHighLowAfter && boolean == false) {
                        input = temp1.get(i - k)
                        var j = k + 1
                        var isHi = true
                        while (isHi && j - k <= chHighLowBefore) {
                            if (if (value) {
                                    input < temp1.get(i - j)
                                } else {
                                    input > temp1.get(i - j)
                                }
                            ) {
                                isHi = false
                            }
                            ++j
                        }
                        j = k - 1
                        // The newer side uses a strict comparison and the older side does not. So
                        // among equal neighbouring extremes only the newest one qualifies. With
                        // equal highs 7,7 the second 7 passes and the first fails against it.
                        while (isHi && k - j <= chHighLowBefore) {
                            if (if (value) {
                                    input <= temp1.get(i - j)
                                } else {
                                    input >= temp1.get(i - j)
                                }
                            ) {
                                isHi = false
                            }
                            --j
                        }
                        if (isHi) {
                            ++count
                        }
                        if (count >= chno) {
                            boolean = true
                        }
                        k += 1
                    }
                    isHiFound = boolean
                } else {
                    isHiFound = false
                }
                if (isHiFound) {
                    temp2.set(i, input)
                } else {
                    temp2.set(i, -1.0)
                }
                ++i
            }
            return temp2
        }
        // If any count is below 1, startIndex is pushed 10000 past size so that no index of the
        // result counts as valid.
        temp2.startIndex = temp2.size + 10000
        return temp2
    }

    /**
     * Builds pivots from two swing series, source1 and source2, using a percent threshold p. A
     * turn up needs source1 >= (1 + p/100) * base, and a turn down needs source2 <= (1 - p/100) *
     * base. With base 100 and p 5, that means 105 and 95.
     */
    private fun calcZigZag(
        p: Double,
        source1: DVector,
        source2: DVector,
        source3: DVector,
        source4: DVector
    ): DVector {
        // The output covers only indices valid in all four inputs: the largest startIndex up to
        // the smallest size.
        var startIndex = Math.max(source1.startIndex, source2.startIndex)
        startIndex = Math.max(startIndex, source3.startIndex)
        startIndex = Math.max(startIndex, source4.startIndex)
        var minSize = Math.min(source1.size, source2.size)
        minSize = Math.min(minSize, source3.size)
        minSize = Math.min(minSize, source4.size)
        // The first base is the mean of source3 and source4 at the common startIndex. With 10 and
        // 12 the base is 11.
        var base = (source3.get(startIndex) + source4.get(startIndex)) / 2.0
        val ret = DVector(minSize)
        ret.startIndex = startIndex
        var lastPoint = 0
        var b_turned = false // 방향 전환이 한 번이라도 있었는지
        var b_found = false
        var dir = 0
        var i = startIndex
        // Every valid slot is zeroed first, so only the indices written through lastPoint hold a
        // nonzero pivot.
        while (i < minSize) {
            ret.set(i, 0.0)
            ++i
        }
        ret.set(startIndex, base)
        i = startIndex
        while (i < minSize) {
            // -1.0 is the sentinel calcSwingHighLow writes for "no swing here". A bar carries at
            // most one of the two sides' checks, and the source1 branch wins when both have
            // values.
            if (source1.get(i) == -1.0) {
                if (source2.get(i) != -1.0) {
                    if (dir != 1 && source2.get(i) <= (1.0 - 0.01 * p) * base) {
                        // The pending extreme is written at lastPoint before base moves to the new
                        // bar, so each direction change leaves one pivot behind.
                        ret.set(lastPoint, base)
                        dir = 1
                        b_turned = true
                        b_found = true
                    }
                    if (!b_turned && dir == 1 && source2.get(i) <= base) {
                        base = source2.get(i)
                        lastPoint = i - 1
                        b_found = true
                    }
                    if (b_found) {
                        base = source2.get(i)
                        lastPoint = i - 1
                        b_found = false
                    }
                }
            } else {
                if (dir != -1 && source1.get(i) >= (1.0 + 0.01 * p) * base) {
                    ret.set(lastPoint, base)
                    b_turned = true
                    b_found = true
                    dir = -1
                }
                if (!b_turned && dir == -1 && source1.get(i) >= base) {
                    base = source1.get(i)
                    lastPoint = i - 1
                    b_found = true
                }
                if (b_found) {
                    base = source1.get(i)
                    lastPoint = i - 1
                    b_found = false
                }
            }
            if (b_turned) {
                b_turned = true
            }
            ++i
        }
        // Flushes the last pending extreme, which no later turn would otherwise write.
        ret.set(lastPoint, base)
        return ret
    }

}
