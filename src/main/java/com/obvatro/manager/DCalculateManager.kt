package com.obvatro.manager

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * 코어가 넘긴 사칙연산 수식을 계산해 표시용 문자열로 돌려준다.
 */
object DCalculateManager {
    var viewId = -1

    /**
     * [expression] (+ - * / 와 괄호) 를 계산한다. 나눗셈은 소수 [decimalNum] 자리까지,
     * 결과는 [roundCal] 방식("ceil", "floor", 그 외 반올림)으로 소수 [digitCal] 자리에 맞추고,
     * 소수 [roundDraw] 자리로 표시한다. [appendSeparation] 이면 천 단위 구분자를 붙인다.
     * 수식이 잘못되었거나 0으로 나누면 "" 를 돌려준다.
     */
    fun calculationD(expression: String, decimalNum: String, roundCal: String, digitCal: Int, roundDraw: Int, appendSeparation: Boolean): String {
        val mode = when (roundCal.lowercase()) {
            "ceil" -> RoundingMode.CEILING
            "floor" -> RoundingMode.FLOOR
            else -> RoundingMode.HALF_UP
        }
        return try {
            val parser = Parser(expression.replace(",", ""), decimalNum.toIntOrNull() ?: 10)
            val value = parser.parse().setScale(digitCal, mode).setScale(roundDraw, mode)
            val pattern = (if (appendSeparation) "#,##0" else "0") + (if (roundDraw > 0) "." + "0".repeat(roundDraw) else "")
            DecimalFormat(pattern).apply { roundingMode = mode }.format(value)
        } catch (e: ArithmeticException) {
            ""
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    private class Parser(val s: String, val scale: Int) {
        var i = 0

        fun parse(): BigDecimal {
            val v = expr()
            skip()
            require(i == s.length) { "unexpected '${s[i]}'" }
            return v
        }

        private fun skip() { while (i < s.length && s[i] == ' ') i++ }

        private fun expr(): BigDecimal {
            var v = term()
            while (true) {
                skip()
                v = when (s.getOrNull(i)) {
                    '+' -> { i++; v.add(term()) }
                    '-' -> { i++; v.subtract(term()) }
                    else -> return v
                }
            }
        }

        private fun term(): BigDecimal {
            var v = factor()
            while (true) {
                skip()
                v = when (s.getOrNull(i)) {
                    '*' -> { i++; v.multiply(factor()) }
                    '/' -> { i++; v.divide(factor(), scale, RoundingMode.HALF_UP) }
                    else -> return v
                }
            }
        }

        private fun factor(): BigDecimal {
            skip()
            if (s.getOrNull(i) == '-') { i++; return factor().negate() }
            if (s.getOrNull(i) == '(') {
                i++
                val v = expr()
                skip()
                require(s.getOrNull(i) == ')') { "missing )" }
                i++
                return v
            }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            require(i > start) { "number expected" }
            return BigDecimal(s.substring(start, i))
        }
    }
}
