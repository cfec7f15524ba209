package com.obvatro.heromts.chart.calculator

import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.util.DChartGlobalText

import java.lang.reflect.Method
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack

import kotlin.Pair

/**
 * Recursive-descent evaluator over DVector series. Precedence from lowest: expr (& |), relop, add
 * (+ -), term (* / %), then prim. Operators on the same level group left to right, so a - b - c is
 * (a - b) - c.
 */
class DCalc {
    class DName {
        var nameString: String = ""
        var value: DVector? = DVector()
    }

    var c = DVector()
    var o = DVector()
    var h = DVector()
    var l = DVector()
    var v = DVector()
    var d = DVector()
    var vBusinessDay = DVector() // 영업일 SAVE
    var basis = DVector()        // 기준가 SAVE

    var amount = DVector()
    var BlAllCalcNeeded = false

    var oi: DVector = DVector()

    var r = ArrayList<DVector>()

    fun error(`val`: Int): DVector? {
        // Every error is counted, but only the first one sets reason, so the message describes the
        // earliest failure.
        noOfErrors++

        if (noOfErrors == 1) {
            reason = DChartGlobalText.calcErrorMessageMap[`val`] ?: ""
        }

        if (isDebug) System.out.print("expression(" + m_curPtr + ") : " + m_expression + " currTok: " + currTok + " charAt: " + charAt(m_expression, m_curPtr) + " " + `val` + " " + noOfErrors)

        // This returns the shared non-null errorValue, so callers keep parsing after an error
        // instead of stopping on null.
        return errorValue
    }

    fun setExpression(_expression: String) {
        m_expression = _expression
        // The pointer must go back to 0 here, because calculate() and clear() never reset it.
        m_curPtr = 0
    }

    var reason: String = ""
    private var m_expression: String = ""
    var count: Int = 0
    var depth: Int = 0
    private var m_curPtr: Int = 0
    private var currTok: String = ""
    private var nameString: String = ""
    private var numberValue: Double = Double.NaN

    private var nameTbl: ArrayList<DName> = ArrayList<DName>()

    private var vDayOrNight: DVector = DVector()
    private var noOfErrors: Int = 0
    private var errorValue: DVector = DVector()

    private var returnValue: DVector = DVector()
    var calculator: DMTSCalculator = DMTSCalculator.getDomesticInstance()
    /**
     * Only the token state and the name table are reset. The expression, its pointer and the error
     * count stay as they are.
     */
    fun clear() {
        currTok = ""
        nameString = ""
        numberValue = Double.NaN
        nameTbl = ArrayList<DName>()
    }

    fun calculate(): DVector? {
        count = 0
        depth = 0
        noOfErrors = 0

        var v: DVector? = null

        // Each pass parses one expression until the pointer reaches the end. Only the last value
        // is kept.
        while (m_curPtr < m_expression.length) {
            getToken()
            v = expr()
            skipWhite()
        }
        // A result of value type 0 is rebuilt as c * 0 + v, so a clean result is always combined
        // with c before it is returned.
        if (noOfErrors == 0 && v != null && v.getValueType() == 0) v = c.times(DVector(0.0)).plus(v)
        else if (noOfErrors > 0 && v != null) v.setStartIndex(XTR_MAXINT)

        return v
    }

    fun toInt(value: Double): Int {
        // NaN, infinities and values at or past either Int limit become 0. For example,
        // 2147483647.0 gives 0, while 2147483646.9 gives 2147483646.
        if (value.isNaN() || value.isInfinite() || (value <= Int.MIN_VALUE) || (value >= Int.MAX_VALUE)) return 0

        return value.toInt()
    }

    fun expr(): DVector? {
        var v: DVector? = relop()
        if (v != null) while (true) {
            when (currTok) {
                "&" -> {
                    getToken()
                    val v2 = relop()
                    if (v2 != null) if (v != null) v = v.and(v2)
                    else v = null
                }
                "|" -> {
                    getToken()
                    val v2 = relop()
                    if (v2 != null) if (v != null) v = v.or(v2)
                    else v = null
                }
                else -> {
                    // Every level lowers count once when it hands control back to the level above
                    // it.
                    count--
                    return v
                }
            }
        }

        return null
    }

    private fun relop(): DVector? {
        var v: DVector? = add()
        if (v != null) while (true) {
            when (currTok) {
                "<" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.lt(v2)
                    else v = null
                }
                ">" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.gt(v2)
                    else v = null
                }
                "==" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.eq(v2)
                    else v = null
                }
                "!=" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.neq(v2)
                    else v = null
                }
                "<=" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.le(v2)
                    else v = null
                }
                ">=" -> {
                    getToken()
                    val v2 = add()
                    if (v2 != null) if (v != null) v = v.ge(v2)
                    else v = null
                }
                "0" -> return error(6)
                "1" -> return error(6)
                else -> {
                    count--
                    return v
                }
            }
        }

        return null
    }

    fun add(): DVector? {
        var v: DVector? = term()
        if (v != null) while (true) {
            when (currTok) {
                "+" -> {
                    getToken()
                    val v2 = term()
                    if (v2 != null) if (v != null) v = v.plus(v2)
                    else v = null
                }
                "-" -> {
                    getToken()
                    val v2 = term()
                    if (v2 != null) if (v != null) v = v.minus(v2)
                    else v = null
                }
                else -> {
                    count--
                    return v
                }
            }
        }

        return null
    }

    /*
     * term() : To handle *, /, and % functions.
     */
    fun term(): DVector? {
        var v: DVector? = prim()
        if (v != null) while (true) {
            when (currTok) {
                "*" -> {
                    getToken()
                    val v2 = prim()
                    if (v2 != null) if (v != null) v = v.times(v2)
                    else v = null
                }
                "/" -> {
                    getToken()
                    val v2 = prim()
                    if (v2 != null) if (v != null) v = v.div(v2)
                    else v = null
                }
                "%" -> {
                    getToken()
                    val v2 = prim()
                    if (v2 != null) if (v != null) v = v.rem(v2)
                    else v = null
                }
                else -> {
                    count--
                    return v
                }
            }
        }

        return null
    }

    private var m_mapMathFunc: HashMap<String, Method> = HashMap<String, Method>()
    private val m_mathUtil: DMathUtil = DMathUtil()
    private val m_dateUtil: DDateUtil = DDateUtil()
    private var m_bInitMathFunc: Boolean = false
    private var m_bInitVectorFunc: Boolean = false
    private var m_expressionStack: Stack<Pair<String, Int>> = Stack<Pair<String, Int>>()

    companion object {
        const val CALC_STDEV_PERIODTYPE_ALL: Int = 0
        const val CALC_STDEV_PERIODTYPE_N_BONG: Int = 1

        const val XTR_MAXINT: Int = 10000000

        /** 조건검색의 조건 연산자  */
        const val COND_OPTR_EQ: Int = 0
        const val COND_OPTR_GT: Int = 1
        const val COND_OPTR_LT: Int = -1

        var mapVectorFunc: HashMap<String, Method> =
            HashMap<String, Method>()

        var isDebug: Boolean = false
    }
}
