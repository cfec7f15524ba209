package com.obvatro.heromts.chart.calculator

import com.obvatro.heromts.chart.DMTSCalculator
import java.lang.reflect.Method
import java.util.Locale
import java.util.Stack

// Expression calculator: math-function table, lookups for math, user and
// time functions, and the evaluation of user-defined functions.
class DCalc {

    companion object {
        private const val ERROR_19: Int = 19
        private const val ERROR_20: Int = 20

        private const val MAX_FUNCTION_COUNT = 50
    }

    class DName {
        var nameString: String = ""
        var value: DVector? = DVector()
    }

    private var depth = 0
    private var m_bInitMathFunc = false
    private var m_curPtr = 0
    private var m_expression: String = ""
    private var m_expressionStack = Stack<Pair<String, Int>>()
    private var m_mapMathFunc = hashMapOf<String, Method>()
    private val m_mathUtil = DMathUtil()
    private var currTok: String = ""
    private var nameTbl = ArrayList<DName>()
    private var calculator: DMTSCalculator = DMTSCalculator.getDomesticInstance()
    private var o = DVector()

    /**
     * The table is filled lazily on the first lookup. Each English name and its Korean alias map
     * to the same no-argument MF_ method.
     */
    private fun initMathFunction() {
        m_mapMathFunc["abs"]   = m_mathUtil::class.java.getMethod("MF_fabs")
        m_mapMathFunc["절대값"] = m_mathUtil::class.java.getMethod("MF_fabs")
        m_mapMathFunc["log"]   = m_mathUtil::class.java.getMethod("MF_log")
        m_mapMathFunc["로그"]   = m_mathUtil::class.java.getMethod("MF_log")
        m_mapMathFunc["log10"] = m_mathUtil::class.java.getMethod("MF_log10")
        m_mapMathFunc["사용로그"]   = m_mathUtil::class.java.getMethod("MF_log10")
        m_mapMathFunc["sqrt"]  = m_mathUtil::class.java.getMethod("MF_sqrt")
        m_mapMathFunc["제곱근"]   = m_mathUtil::class.java.getMethod("MF_sqrt")
        m_mapMathFunc["sin"]   = m_mathUtil::class.java.getMethod("MF_sin")
        m_mapMathFunc["사인"]   = m_mathUtil::class.java.getMethod("MF_sin")
        m_mapMathFunc["cos"]   = m_mathUtil::class.java.getMethod("MF_cos")
        m_mapMathFunc["코사인"] = m_mathUtil::class.java.getMethod("MF_cos")
        m_mapMathFunc["tan"]   = m_mathUtil::class.java.getMethod("MF_tan")
        m_mapMathFunc["탄젠트"] = m_mathUtil::class.java.getMethod("MF_tan")
        m_mapMathFunc["asin"]  = m_mathUtil::class.java.getMethod("MF_asin")
        m_mapMathFunc["아크사인"]   = m_mathUtil::class.java.getMethod("MF_asin")
        m_mapMathFunc["acos"]  = m_mathUtil::class.java.getMethod("MF_acos")
        m_mapMathFunc["아크코사인"] = m_mathUtil::class.java.getMethod("MF_acos")
        m_mapMathFunc["atan"]  = m_mathUtil::class.java.getMethod("MF_atan")
        m_mapMathFunc["아크탄젠트"] = m_mathUtil::class.java.getMethod("MF_atan")
        m_mapMathFunc["sinh"]  = m_mathUtil::class.java.getMethod("MF_sinh")
        m_mapMathFunc["하이퍼사인"]    = m_mathUtil::class.java.getMethod("MF_sinh")
        m_mapMathFunc["cosh"]  = m_mathUtil::class.java.getMethod("MF_cosh")
        m_mapMathFunc["하이퍼코사인"]  = m_mathUtil::class.java.getMethod("MF_cosh")
        m_mapMathFunc["tanh"]  = m_mathUtil::class.java.getMethod("MF_tanh")
        m_mapMathFunc["하이퍼탄젠트"]  = m_mathUtil::class.java.getMethod("MF_tanh")
        m_mapMathFunc["ceil"]  = m_mathUtil::class.java.getMethod("MF_ceil")
        m_mapMathFunc["올림값"] = m_mathUtil::class.java.getMethod("MF_ceil")
        m_mapMathFunc["floor"] = m_mathUtil::class.java.getMethod("MF_floor")
        m_mapMathFunc["내림값"] = m_mathUtil::class.java.getMethod("MF_floor")

        m_bInitMathFunc = true
    }

    private fun isMathFunction(s: String): Boolean {
        if (m_bInitMathFunc == false) initMathFunction()

        // "pow" and its aliases are not in the table because they take two arguments. They are
        // matched here first.
        when(s.lowercase(Locale.getDefault())) {
            "pow", "누승", "^" -> return true
        }

        if (m_mapMathFunc.keys.contains(s.lowercase(Locale.getDefault())) == false) {
            return false
        } else if (m_mapMathFunc[s.lowercase(Locale.getDefault())] == null) {
            return false
        }

        return true
    }

    /**
     * The first expr() reads the first argument. "pow" reads a second argument; every other
     * function takes exactly one.
     */
    private fun processMathFunction(s: String): DVector? {
        if (m_bInitMathFunc == false) initMathFunction()

        val vecVal = expr() ?: return null

        var bError = false
        when(s.lowercase(Locale.getDefault())) {
            "pow", "누승", "^" -> {
                val vecExp = expr() ?: return null

                // Sizes are broadcast: a single base is raised to each exponent, a single exponent
                // is applied to each base, and two longer series of different sizes yield null.
                if (vecVal.size != vecExp.size) {
                    if (vecVal.size == 1) {

                        for (ii in vecExp.startIndex until vecExp.size) {
                            vecExp.set(ii, Math.pow(vecVal.get(0), vecExp.get(ii)))
                        }

                        // The results are written into the exponent vector, so that vector is
                        // returned instead of vecVal.
                        return vecExp
                    } else if (vecExp.size == 1) {

                        for (ii in vecVal.startIndex until vecVal.size) {
                            vecVal.set(ii, Math.pow(vecVal.get(ii), vecExp.get(0)))
                        }
                    } else {
                        return null
                    }
                } else {
                    for (ii in vecVal.startIndex until vecVal.size) {
                        vecVal.set(ii, Math.pow(vecVal.get(ii), vecExp.get(ii)))
                    }
                }
            }

            else -> {
                val mathMethod: Method? = m_mapMathFunc[s.lowercase(Locale.getDefault())]
                if (mathMethod == null) return null

                // After the first element that sets the error flag, every later element is set to
                // 0.0 without calling the function.
                for (ii in vecVal.startIndex until vecVal.size) {
                    if (bError == false) {
                        m_mathUtil.execute(mathMethod, vecVal.get(ii))
                        if (m_mathUtil.error == true) {
                            vecVal.set(ii, 0.0)
                            bError = true
                        }
                        vecVal.set(ii, m_mathUtil.result)
                    } else {
                        vecVal.set(ii, 0.0)
                    }
                }
            }
        }

        return vecVal
    }

    private fun isUserFunction(s: String): Boolean {
        // Built-in functions are checked before user functions. Both checks ignore case.
        val systemFuncNames: List<String?> = calculator.functionArray.map { it.indexName }
        for (names in systemFuncNames) {
            if (names.equals(s, true) == true) {
                return true
            }
        }

        val userFuncNames: List<String?> = calculator.userFunctionArray.map { it.indexName }
        for (names in userFuncNames) {
            if (names.equals(s, true) == true) {
                return true
            }
        }

        return false
    }

    private fun processUserFunction(searchname: String): DVector? {
        // Each call raises depth. Once it passes MAX_FUNCTION_COUNT (50), the call fails with
        // ERROR_19 before any argument is read.
        depth++
        if (depth > MAX_FUNCTION_COUNT) return error(ERROR_19)

        val function: DMTSCalculator.Function? = calculator.getFunction(searchname)
        return if (function != null) {
            val vecName = ArrayList<DName>()
            // A copy of the name table taken before the arguments are bound. It is written back
            // afterwards so the outer values of reused names return.
            vecName.addAll(nameTbl)

            var ii = 0
            // One expression is read per parameter, in order. Binding stops at the first empty
            // parameter name.
            while (ii < function.varName.size && function.varName[ii] != "") {
                var value: DVector? = expr()
                insert(function.varName[ii])?.value = value
                ii++
            }

            // The caller's expression and position are saved because the body is parsed with the
            // same tokenizer fields. currTok is saved for the same reason.
            m_expressionStack.push(Pair(m_expression, m_curPtr))

            val backup: String = currTok
            m_curPtr = 0

            setExpression(function.expression)

            var value: DVector? = null
            var retVal: DVector? = null
            // Every statement in the body is evaluated, and only the value of the last one is kept
            // as the result.
            while (m_curPtr < m_expression.length) {
                getToken()
                retVal = expr()
                skipWhite()
            }

            val pair: Pair<String, Int> = m_expressionStack.pop()
            m_expression = pair.first
            m_curPtr = pair.second
            currTok = backup

            // A "," after the call means an index argument follows, and the result is then
            // ref(index). A null index expression gives index 0.
            if (currTok == ",") {
                vecName.clear()

                value = expr()
                val index = toInt(value?.get(0) ?: 0.0)

                retVal?.ref(index)
            } else {
                for (ii in vecName.indices) {
                    val name = insert(vecName[ii].nameString)
                    if (name != null) {
                        name.value = vecName[ii].value
                    }
                }
                retVal
            }
        } else error(ERROR_20)
    }

    private fun isTimeFunction(s: String): Boolean =
        when {
            // English names ignore case, while Korean names must match exactly.
            s.equals("compressc", true) || s == "종가압축"   -> true
            s.equals("compresso", true) || s == "시가압축"   -> true
            s.equals("compressh", true) || s == "고가압축"   -> true
            s.equals("compressl", true) || s == "저가압축"   -> true
            s.equals("compressv", true) || s == "거래량압축" -> true
            s.equals("compressd", true) || s == "일시압축"   -> true
            s.equals("decompress", true) || s == "분해"      -> true
            else -> false
        }
}
