/*
 * Parses formula text and evaluates it over the price series held in c, o, h, l, v, d and related
 * fields, producing a DVector. setExpression loads the text. calculate then runs a
 * recursive-descent parser over tokens that getToken reads into currTok, nameString and
 * numberValue. The levels are expr for & and |, relop for comparisons, add, term and prim. prim
 * resolves each name in a fixed order: variables in nameTbl, vector functions, data series, math
 * functions, calculator functions, compression functions, then averaging-method names. Every VF_
 * method pulls its own comma-separated arguments by calling expr() and leaves currTok on the
 * closing parenthesis, which prim then checks. Errors are counted in noOfErrors and only the first
 * message is kept in reason, while cumulative, exponential, compression and day-based functions
 * raise BlAllCalcNeeded.
 */
package com.obvatro.heromts.chart.calculator

import com.obvatro.heromts.chart.DMTSCalculator
import com.obvatro.heromts.chart.util.DChartGlobalText
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack
import kotlin.Pair
import java.util.Locale
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt



/**
 * Each instance keeps the series, the variable table, the text and the read position in fields, so
 * one instance evaluates one expression at a time, and nested user-function calls push and pop
 * that state themselves.
 */
class DCalc {

    /**
     * Entry of the variable table nameTbl: the name as it was first written and its current
     * vector. insert gives new entries DVector(1), and look finds entries ignoring case.
     */
    class DName {
        var nameString: String = ""
        var value: DVector? = DVector()
    }

    /**
     * Price series that the data-variable names (c/close/종가 and the others) resolve to in
     * processDataVariable and that the VF_ functions read directly; callers fill them before
     * calculate. c also gives calculate the template for widening a valueType 0 result.
     */
    var c = DVector()
    var o = DVector()
    var h = DVector()
    var l = DVector()
    /**
     * Volume series. Inside VF_ bodies a bare v is this field, while someVector.v is that vector's
     * own storage, as in VF_nvi where both appear side by side.
     */
    var v = DVector()
    /**
     * Date series. processDataVariable splits entries above 10E+7 into date and time, and the
     * day-based functions use it whenever vBusinessDay has no positive value at its start.
     */
    var d = DVector()
    /**
     * Preferred day key for the day-based functions: when its value at its own startIndex is
     * positive they group bars through getDateByBusinessDay on it, otherwise they switch to d.
     */
    var vBusinessDay = DVector() // 영업일 SAVE
    var basis = DVector()        // 기준가 SAVE

    var amount = DVector()
    /**
     * This class only ever sets the flag to true, from cumulative, exponential, compression and
     * day-based functions; nothing in the class clears it, so callers that read it also own
     * resetting it.
     */
    var BlAllCalcNeeded = false

    var oi: DVector = DVector()

    /**
     * Extra series a formula reaches as r(n); processDataVariable returns r[n], or null when n is
     * past the end of the list.
     */
    var r = ArrayList<DVector>()

    /**
     * Counts the error, keeps the message of the first one per calculation in reason, and returns
     * the shared errorValue. Callers return that object straight up the parse, so every failed
     * sub-expression yields the same instance, and calculate later marks whatever it receives.
     */
    fun error(`val`: Int): DVector? {
        noOfErrors++

        if (noOfErrors == 1) {
            // A code missing from calcErrorMessageMap leaves reason as the empty string instead of
            // throwing.
            reason = DChartGlobalText.calcErrorMessageMap[`val`] ?: ""
        }

        if (isDebug) System.out.print("expression(" + m_curPtr + ") : " + m_expression + " currTok: " + currTok + " charAt: " + charAt(m_expression, m_curPtr) + " " + `val` + " " + noOfErrors)

        return errorValue
    }

    /**
     * Loads new text and rewinds to its start. calculate reads from m_curPtr, so a second
     * calculate without a new setExpression finds the pointer at the end, runs no statement and
     * returns null. The variable table is not touched, so earlier assignments stay visible until
     * clear().
     */
    fun setExpression(_expression: String) {
        m_expression = _expression
        m_curPtr = 0
    }

    /**
     * Message of the first error of the latest calculation that had one; an error-free calculate
     * leaves it as it was.
     */
    var reason: String = ""
    private var m_expression: String = ""
    /**
     * Raised once per prim call and lowered each time expr, relop, add or term returns a value.
     */
    var count: Int = 0
    /**
     * Number of user-function calls since calculate last reset it; processUserFunction stops with
     * ERROR_19 once it passes MAX_FUNCTION_COUNT.
     */
    var depth: Int = 0
    private var m_curPtr: Int = 0
    /**
     * Current token as a short string: "0" for a name, "1" for a number, ";" for a statement end
     * or an unknown character, "" at the end of the text, otherwise the operator text, with && and
     * || reduced to & and |.
     */
    private var currTok: String = ""
    /**
     * Text of the last name token. getToken overwrites it only when it reads a name, so it can lag
     * behind currTok; several branches rely on it still holding a name read one token earlier.
     */
    private var nameString: String = ""
    /**
     * Value of the last number token, filled by getNumber and left alone by every other token.
     */
    private var numberValue: Double = Double.NaN

    private var nameTbl: ArrayList<DName> = ArrayList<DName>()

    private var vDayOrNight: DVector = DVector()
    private var noOfErrors: Int = 0
    private var errorValue: DVector = DVector()

    /**
     * Set to a fresh vector by the method-name branch of prim; VF_shift marks its startIndex
     * XTR_MAXINT and returns it when the shift leaves no data.
     */
    private var returnValue: DVector = DVector()
    /**
     * Source of system and user function definitions for isUserFunction and processUserFunction.
     */
    var calculator: DMTSCalculator = DMTSCalculator.domesticInstance
    /**
     * Drops the token state and every variable. The expression text, read position, error count
     * and reason are kept.
     */
    fun clear() {
        currTok = ""
        nameString = ""
        numberValue = Double.NaN
        nameTbl = ArrayList<DName>()
    }

    /**
     * Evaluates the loaded text statement by statement. Each pass reads a first token, parses one
     * expr, which stops at ';' or at any token no rule takes, and skips blanks and comments; the
     * value of the last statement is the result. For "a = c - o; a * 2" the first pass stores c -
     * o in a and the second returns twice that. count, depth and the error count are reset here,
     * variables are not.
     */
    fun calculate(): DVector? {
        count = 0
        depth = 0
        noOfErrors = 0

        var v: DVector? = null

        while (m_curPtr < m_expression.length) {
            getToken()
            v = expr()
            skipWhite()
        }
        // A valueType 0 result is rebuilt as c times 0 plus v, so it comes back through c's vector
        // arithmetic instead of as the bare value.
        if (noOfErrors == 0 && v != null && v.valueType == 0) v = c.times(DVector(0.0)).plus(v)
        else if (noOfErrors > 0 && v != null) v.startIndex = XTR_MAXINT

        return v
    }

    /**
     * Truncates toward zero, so 3.9 gives 3 and -2.5 gives -2. NaN, infinities and values at or
     * beyond the Int limits give 0, which most callers then reject as a period below 1.
     */
    fun toInt(value: Double): Int {
        if (value.isNaN() || value.isInfinite() || (value <= Int.MIN_VALUE) || (value >= Int.MAX_VALUE)) return 0

        return value.toInt()
    }

    /**
     * Lowest precedence: & and | share one level and fold left, so a & b | c is (a & b) | c. It
     * returns as soon as currTok is anything else and leaves that token to the caller, so a comma
     * ends a function argument and ')' ends a group or a call.
     */
    fun expr(): DVector? {
        var v: DVector? = relop()
        if (v != null) while (true) {
            when (currTok) {
                "&" -> {
                    getToken()
                    val v2 = relop()
                    // The else pairs with the inner if, so a null right operand leaves v
                    // unchanged, and only a non-null right operand after a null left one clears
                    // it. Every operator branch below follows the same pattern.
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
                    // Lowered on each exit of a level that returns a value.
                    count--
                    return v
                }
            }
        }

        // Reached only when the first operand is null; the loop itself leaves only through return.
        return null
    }

    /**
     * Comparisons share one level and fold left, so a < b < c compares (a < b) with c. getToken
     * turns <> into the same "!=" as !=, and a lone = is the assignment token, so equality inside
     * a formula must be written ==. A name or number right after a complete operand, as in c 5, is
     * reported as error 6.
     */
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

    /**
     * Additive level, folding left, so 10 - 3 - 2 gives 5.
     */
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
        // Folds left, so 8 / 4 / 2 is 1. Each operand comes from prim, so unary minus binds
        // tighter than * and -2 * 3 is (-2) * 3.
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
    /**
     * Shared evaluator: execute stores its outcome in result and error, which processMathFunction
     * reads straight after each call, before the next call replaces them.
     */
    private val m_mathUtil: DMathUtil = DMathUtil()
    /**
     * Target of the reflected date-key methods (getHour, getDate, getMonth, getYear, getDateByDay,
     * getDateByBusinessDay) that the compression and day-based functions call through execute.
     */
    private val m_dateUtil: DDateUtil = DDateUtil()
    private var m_bInitMathFunc: Boolean = false
    /**
     * Per-instance flags. The vector map they guard lives in the companion object, so each new
     * instance fills that shared map again on its first lookup.
     */
    private var m_bInitVectorFunc: Boolean = false
    /**
     * Holds the outer text and read position while a user function's body is being evaluated;
     * nested calls push again, and each call pops its own entry.
     */
    private var m_expressionStack: Stack<Pair<String, Int>> = Stack<Pair<String, Int>>()

    companion object {
        const val CALC_STDEV_PERIODTYPE_ALL: Int = 0
        const val CALC_STDEV_PERIODTYPE_N_BONG: Int = 1

        // Start index this class assigns to mark a result as having no usable range.
        const val XTR_MAXINT: Int = 10000000

        /** 조건검색의 조건 연산자  */
        const val COND_OPTR_EQ: Int = 0
        const val COND_OPTR_GT: Int = 1
        const val COND_OPTR_LT: Int = -1

        // Shared by every DCalc instance and only used to test whether a name is a vector
        // function; processVectorFunction dispatches through its own when, not through these
        // Method objects.
        var mapVectorFunc: HashMap<String, Method> =
            HashMap<String, Method>()

        var isDebug: Boolean = false


        private const val ERROR_19: Int = 19
        private const val ERROR_20: Int = 20

        // Upper bound on depth, the user-function calls counted in one calculation.
        private const val MAX_FUNCTION_COUNT = 50
}

    // Primary expressions + Unary operations => Primary operations
    private fun prim(): DVector? {
        // Reads one primary: a name in any of its roles, a number, a parenthesised group, or a
        // unary -, ! or + applied to the next primary. Commas and blank tokens are stepped over by
        // recursing, and this is how every function argument after the first gets past its leading
        // comma.
        count++
        when (currTok) {
            "0" -> {
                // Assignment. The name is bound in nameTbl, created with DVector(1) if absent, and
                // set to the whole expression after =, which is also the statement's value, so a =
                // c + 1 yields c + 1.
                if (getToken() == "=") {
                    val n = insert(nameString)
                    getToken()
                    n?.value = expr()
                    return n?.value
                }

                // Variables are looked up before every other role, so a variable named c or ma
                // hides the close series or the function of that name for as long as the table
                // lives. nameString still holds the name here only because the token just read
                // after it is not itself a name.
                val n = look(nameString)

                // A known name, optionally indexed with ( )
                if (n != null) {
                    // A variable followed by ( is indexed: x(2) evaluates the index, truncates its
                    // first element with toInt and returns ref of the stored vector at that
                    // offset.
                    val d = look(nameString)?.value
                    if (currTok == "(") {
                        getToken() // Get next token
                        val v = expr()

                        if (currTok == ")") {
                            getToken()
                            val idx = toInt(v?.get(0) ?: 0.0)
                            return d?.ref(idx)
                        } else return error(7)
                    } else return d
                } else {
                    // Handle vector functions
                    if (isVectorFunction(nameString)) {
                        // The name is copied because the getToken below replaces nameString
                        // whenever the first argument is a name, as in ma(c, 5).
                        val n = nameString
                        return if (currTok == "(") {
                            getToken() // get the next token
                            // getToken has already stepped past '(', so the VF_ method starts with
                            // the first argument as the current token, reads its own arguments
                            // with expr and returns with currTok on the token after the last one.
                            var v = processVectorFunction(n)

                            // A comma after the function's own arguments adds one more expression
                            // whose first element, truncated, goes to ref on the function's
                            // result.
                            if (currTok == ",") {
                                val vv = expr()
                                val idx = toInt(vv?.get(0) ?: 0.0)
                                v = v?.ref(idx)
                            }

                            if (currTok == ")") {
                                getToken() // Get next token
                                v
                            } else return error(7) // Parenthesis
                        } else return error(8) // Function name
                    }

                    // Handle if it's a data variable
                    if (isDataVariable(nameString)) {
                        // The field itself is returned, not a copy.
                        val v = processDataVariable(nameString)
                        if (currTok == "(") {
                            getToken()
                            val t = expr()

                            if (currTok == ")") {
                                getToken()
                                val idx = toInt(t?.get(0) ?: 0.0)

                                // Data series can be indexed as c(1): a negative index is error 9,
                                // any other value goes to ref.
                                return if (idx >= 0) {
                                    v?.ref(idx)
                                } else return error(9)
                            } else return error(7)
                        } else return v
                    }

                    // Handle function commands here
                    if (isMathFunction(nameString)) {
                        // Copied for the same reason as for vector functions: the first argument
                        // may be a name and overwrite nameString.
                        val n = nameString
                        return if (currTok == "(") {
                            getToken()
                            val v = processMathFunction(n)
                            if (currTok == ")") {
                                getToken() // Get next token
                                v
                            } else return error(7) // Parenthesis
                        } else return error(8) // Function name
                    }

                    // Handle function commands here
                    if (isUserFunction(nameString)) {
                        val n = nameString
                        return if (currTok == "(") {
                            getToken()
                            val v = processUserFunction(n)
                            if (currTok == ")") {
                                getToken() // Get next token
                                v
                            } else return error(7) // Parenthesis
                        } else return error(8) // Function name
                    }

                    // Handle function commands here
                    if (isTimeFunction(nameString)) {
                        val n = nameString
                        return if (currTok == "(") {
                            getToken()
                            // The time functions mostly read their argument as the current token
                            // themselves, so getToken is called once here to land on it.
                            val v = processTimeFunction(n)
                            if (currTok == ")") {
                                getToken() // Get next token
                                v
                            } else return error(7) // Parenthesis
                        } else return error(8) // Function name
                    }

                    // Handle method variables here
                    if (isMethodVariable(nameString)) {
                        // Averaging method names evaluate to codes: simple or normal 0,
                        // exponential or exp 1, weighted 2, geometric 3, harmonic 4, triangular or
                        // trigonometric 5. English forms are compared lowercased with Locale.ROOT
                        // and Korean forms exactly. A name matching none of the roles in prim
                        // gives error 10.
                        val r = when {
                            nameString == "단순" -> 0.0
                            nameString.lowercase(Locale.ROOT) == "normal" -> 0.0
                            nameString.lowercase(Locale.ROOT) == "simple" -> 0.0
                            nameString == "지수" -> 1.0
                            nameString.lowercase(Locale.ROOT) == "exp" -> 1.0
                            nameString.lowercase(Locale.ROOT) == "exponential" -> 1.0
                            nameString == "가중" -> 2.0
                            nameString.lowercase(Locale.ROOT) == "weighted" -> 2.0
                            nameString == "기하" -> 3.0
                            nameString.lowercase(Locale.ROOT) == "geometric" -> 3.0
                            nameString == "조화" -> 4.0
                            nameString.lowercase(Locale.ROOT) == "harmonic" -> 4.0
                            nameString == "삼각" -> 5.0
                            nameString.lowercase(Locale.ROOT) == "trigonometric" -> 5.0
                            nameString.lowercase(Locale.ROOT) == "triangular" -> 5.0
                            else -> 6.0
                        }

                        // The code is stored in the shared returnValue, which is replaced by a new
                        // vector on every such name.
                        returnValue = DVector(r)
                        return returnValue
                    } else return error(10)
                }
            }

            "1" -> {
                // numberValue still holds this number after getToken, since only another number
                // token overwrites it.
                getToken()
                return DVector(1.0 * numberValue)
            }

            "2" -> {
                return DVector(1)
            }

            "(" -> {
                // A group is a full expr, so (a | b) & c overrides the left fold of expr; a
                // missing ')' is error 7.
                getToken()
                val r = expr()

                return if (currTok == ")") {
                    getToken()
                    r
                } else return error(7)
            }

            "-" -> {
                // Applies only to the next primary, so -c(1) negates c(1) and -2 * 3 is (-2) * 3.
                getToken()
                return prim()?.unaryMinus()
            }

            "!" -> {
                getToken()
                return prim()?.not()
            }

            " " -> {
                // Ignore whitespace and newlines
                getToken()
                return prim()
            }

            "\n" -> {
                // Ignore whitespace and newlines
                getToken()
                return prim()
            }

            "\r" -> {
                // Ignore whitespace and newlines
                getToken()
                return prim()
            }

            "\t" -> {
                // Ignore tab characters
                getToken()
                return prim()
            }

            "," -> {
                // Ignore commas
                getToken()
                // Entry point of every argument after the first: a VF_ method calls expr(), the
                // descent reaches prim with currTok ",", and the comma is stepped over before the
                // argument's primary is read.
                return prim()
            }

            "+" -> {
                // Unary plus - just ignore it and get the next operand
                getToken()
                return prim()
            }

            "\\v" -> {
                // Skipped like whitespace
                getToken()
                return prim()
            }

            else -> {
                // Any other token, including the ";" that getToken gives for an unknown character,
                // moves the read position past one character so the loop in calculate advances,
                // and reports error 10.
                if (charAt(m_expression, m_curPtr) != null) {
                    m_curPtr++
                }
                return error(10)
            }
        }
    }

    // Get a character
    private fun charAt(s: String, i: Int): Char? {
        // Returns null at or past the end, which every scanner uses as its stop signal; i is
        // expected to be non-negative.
        return if (i < s.length) return s[i] else null
    }

    private fun skipWhite() {
        while (m_curPtr < m_expression.length) {
            val c = charAt(m_expression, m_curPtr) ?: break

            when (c) {
                '/' -> {
                    val n = charAt(m_expression, m_curPtr + 1)
                    when (n) {
                        '/' -> {
                            // A // comment: the pointer stops on the newline, which the next pass
                            // skips as a blank.
                            m_curPtr++
                            var s = c

                            // Skip to the end of the line
                            while (m_curPtr < m_expression.length && s != '\n') {
                                m_curPtr++
                                s = charAt(m_expression, m_curPtr) ?: break
                            }
                        }

                        '*' -> {
                            var s = c
                            var t: Char? = n

                            // Skip over comment
                            m_curPtr++
                            while (m_curPtr < m_expression.length) {
                                if (s == '*' && t == '/') {
                                    m_curPtr += 2
                                    break
                                } else {
                                    m_curPtr++
                                    s = charAt(m_expression, m_curPtr) ?: break
                                    t = charAt(m_expression, m_curPtr + 1)
                                }
                            }
                        }

                        else -> {
                            currTok = c.toString()
                            m_curPtr++
                        }
                    }
                }

                ' ', '\r', '\n', '\t' -> {
                    m_curPtr++
                }

                else -> return
            }
        }
    }

    /********************************************************************/
    // Read the next token into currTok
    //******************************************************************/
    private fun getToken(): String {
        // Reads one token at m_curPtr, stores it in currTok and returns it; a name also sets
        // nameString and a number numberValue. Blanks and comments are skipped by recursing. At
        // the end of the text currTok becomes the empty string, which no parsing level accepts, so
        // every level returns.
        var c = charAt(m_expression, m_curPtr) ?: run {
            currTok = ""
            return ""
        }

        when (c) {
            ';' -> {
                // ';' matches no operator either, so expr returns and calculate starts the next
                // statement after it.
                m_curPtr++
                currTok = ";"
                return ";"
            }

            '\r', '\n', '\t' -> {
                m_curPtr++
                currTok = getToken()
                return currTok
            }

            '/' -> {
                // A '/' at the very end of the text is the divide token.
                val n = charAt(m_expression, m_curPtr + 1) ?: run {
                    currTok = c.toString()
                    m_curPtr++
                    return currTok
                }

                when (n) {
                    '/' -> {
                        // A // comment: the pointer advances to the newline, and the recursive
                        // call skips that newline as a blank.
                        m_curPtr++

                        while (m_curPtr < m_expression.length) {
                            if (c == '\n') break

                            m_curPtr++
                            c = charAt(m_expression, m_curPtr) ?: break
                        }
                        currTok = getToken()
                        return currTok
                    }

                    '*' -> {
                        var t: Char? = n

                        // Skip over comment
                        m_curPtr++
                        while (m_curPtr < m_expression.length) {
                            if (c == '*' && t == '/') {
                                m_curPtr += 2
                                break
                            } else {
                                m_curPtr++
                                c = charAt(m_expression, m_curPtr) ?: break
                                t = charAt(m_expression, m_curPtr + 1)
                            }
                        }

                        currTok = getToken()
                        return currTok
                    }

                    else -> {
                        currTok = c.toString()
                        m_curPtr++
                        return currTok
                    }
                }
            }

            '*', '+', '-', '(', ')', '^', '%', ',' -> {
                currTok = c.toString()
                m_curPtr++
                return currTok
            }

            ' ' -> {
                m_curPtr++
                currTok = getToken()
                return currTok
            }

            '&' -> {
                // Only && is accepted and gives "&". A single & records error 11 and falls through
                // to the final ";" with the pointer still on it, and prim's fallback then steps
                // over it.
                if (charAt(m_expression, m_curPtr + 1) == '&') {
                    m_curPtr += 2
                    currTok = "&"
                    return "&"
                }
                error(11)
            }

            '|' -> {
                // Only || is accepted and gives "|"; a single | takes the same error path as a
                // single &.
                if (charAt(m_expression, m_curPtr + 1) == '|') {
                    m_curPtr += 2
                    currTok = "|"
                    return "|"
                }
                error(11)
            }

            '<' -> {
                c = charAt(m_expression, m_curPtr + 1) ?: run {
                    m_curPtr++
                    currTok = "<"
                    return currTok
                }

                when (c) {
                    '=' -> {
                        m_curPtr += 2
                        currTok = "<="
                        return currTok
                    }

                    '>' -> {
                        m_curPtr += 2
                        // <> becomes the same "!=" token as !=, so both spellings reach neq in
                        // relop.
                        currTok = "!="
                        return currTok
                    }

                    else -> {
                        m_curPtr++
                        currTok = "<"
                        return currTok
                    }
                }
            }

            '>' -> {
                c = charAt(m_expression, m_curPtr + 1) ?: run {
                    m_curPtr++
                    currTok = ">"
                    return currTok
                }

                when (c) {
                    '=' -> {
                        m_curPtr += 2
                        currTok = ">="
                        return currTok
                    }

                    else -> {
                        m_curPtr++
                        currTok = ">"
                        return currTok
                    }
                }
            }

            '=' -> {
                // A single = becomes the assignment token that prim looks for after a name; == is
                // the equality token.
                c = charAt(m_expression, m_curPtr + 1) ?: run {
                    m_curPtr++
                    currTok = "="
                    return currTok
                }

                when (c) {
                    '=' -> {
                        m_curPtr += 2
                        currTok = "=="
                        return currTok
                    }

                    else -> {
                        m_curPtr++
                        currTok = "="
                        return currTok
                    }
                }
            }

            '!' -> {
                c = charAt(m_expression, m_curPtr + 1) ?: run {
                    m_curPtr++
                    currTok = "!"
                    return currTok
                }

                when (c) {
                    '=' -> {
                        m_curPtr += 2
                        currTok = "!="
                        return currTok
                    }

                    else -> {
                        m_curPtr++
                        currTok = "!"
                        return currTok
                    }
                }
            }

            in '0'..'9' -> {
                // A digit starts a number; getNumber reads the digits and dots and leaves m_curPtr
                // after them.
                numberValue = getNumber()
                currTok = "1"
                return currTok
            }

            else -> {
                // isLetter accepts Hangul as well as Latin letters, so Korean names are read the
                // same way as English ones.
                if (c.isLetter()) {
                    val me = getName()

                    // and, or and not are matched case-insensitively with the default locale and
                    // their Korean forms exactly. They become the same tokens as &&, || and !, so
                    // c > o and v > 0 parses like c > o && v > 0.
                    val klo = me.lowercase(Locale.getDefault())

                    when {
                        klo == "and" || me == "그리고" -> {
                            currTok = "&"
                            return currTok
                        }

                        klo == "or" || me == "또는" -> {
                            currTok = "|"
                            return currTok
                        }

                        klo == "not" || me == "부정" -> {
                            currTok = "!"
                            return currTok
                        }

                        else -> {
                            // Only a plain name updates nameString; the keywords above leave it
                            // unchanged.
                            nameString = me
                            currTok = "0"
                            return currTok
                        }
                    }
                } else {
                    // Any other character, such as '.' or '#', leaves m_curPtr where it is and
                    // yields ";" on both paths.
                    if (charAt(m_expression, m_curPtr + 1) == null) {
                        currTok = ";"
                        return currTok
                    }

                }
            }
        }
        currTok = ";"
        return currTok
    }

    /*******************************************************
     * Get the name
     ******************************************************/
    private fun getName(): String {
        // Reads a name that starts with a letter and goes on over letters, digits and '_', so ma_5
        // and 이평2 are single names; a digit or '_' cannot begin one.
        var c: Char?
        var me = ""

        c = charAt(m_expression, m_curPtr) ?: return me

        if (c.isLetter()) {
            while (c!!.isLetterOrDigit() || c == '_') {
                me += c
                m_curPtr++
                c = charAt(m_expression, m_curPtr) ?: break
            }
        }

        return me
    }

    /*******************************************************
     * Insert a name
     ******************************************************/
    private fun insert(me: String): DName? {
        // Returns the existing entry when the name is already present, ignoring case, so assigning
        // A after a reuses one entry. New entries start at DVector(1).
        var n = look(me)

        if (n != null) return n

        n = DName()
        n.nameString = me
        n.value = DVector(1)

        nameTbl.add(n)

        return n
    }

    /*******************************************************
     * Find a name, ignoring case
     ******************************************************/
    private fun look(me: String): DName? {
        // Lowercases both sides with the default locale and returns the first match in insertion
        // order.
        val klo = me.lowercase(Locale.getDefault())

        for (n in nameTbl) {
            val klo1 = n.nameString.lowercase(Locale.getDefault())

            if (klo1 == klo) {
                return n
            }
        }
        return null
    }


    // Maps each vector function name, English or Korean, to the method that evaluates it.
    private fun initVectorFunction()
    {
        // getMethod requires every VF_ method to stay public with a single String parameter. A
        // renamed or changed method makes this throw NoSuchMethodException on an instance's first
        // name lookup.
        mapVectorFunc["if"] = DCalc::class.java.getMethod("VF_if", String::class.java)

        mapVectorFunc["만일"] = DCalc::class.java.getMethod("VF_if",String::class.java)
        mapVectorFunc["만일"] = DCalc::class.java.getMethod("VF_if",String::class.java)

        mapVectorFunc["stdev"] = DCalc::class.java.getMethod("VF_stdev",String::class.java)
        mapVectorFunc["표준편차"] = DCalc::class.java.getMethod("VF_stdev",String::class.java)
        mapVectorFunc["sum"] = DCalc::class.java.getMethod("VF_sum",String::class.java) /// 합산~
        mapVectorFunc["합계"] = DCalc::class.java.getMethod("VF_sum",String::class.java)
        mapVectorFunc["esum"] = DCalc::class.java.getMethod("VF_esum",String::class.java) /// 지수 합산~

        mapVectorFunc["min"] = DCalc::class.java.getMethod("VF_min",String::class.java)  /// 최소값
        mapVectorFunc["최소값"] = DCalc::class.java.getMethod("VF_min",String::class.java)
        mapVectorFunc["max"] = DCalc::class.java.getMethod("VF_max",String::class.java)/// 최대값
        mapVectorFunc["최대값"] = DCalc::class.java.getMethod("VF_max",String::class.java)

        mapVectorFunc["ma"] = DCalc::class.java.getMethod("VF_ma",String::class.java)  /// 이동단순평균
        mapVectorFunc["이평"] = DCalc::class.java.getMethod("VF_ma",String::class.java)
        mapVectorFunc["avg"] = DCalc::class.java.getMethod("VF_avg",String::class.java)  /// 이동 단순평균
        mapVectorFunc["평균"] = DCalc::class.java.getMethod("VF_avg",String::class.java)
        mapVectorFunc["eavg"] = DCalc::class.java.getMethod("VF_eavg",String::class.java)  /// 지수평균
        mapVectorFunc["지수평균"] = DCalc::class.java.getMethod("VF_eavg",String::class.java)
        mapVectorFunc["wavg"] = DCalc::class.java.getMethod("VF_wavg",String::class.java)  ////  가중평균
        mapVectorFunc["가중평균"] = DCalc::class.java.getMethod("VF_wavg",String::class.java)
        mapVectorFunc["tavg"] = DCalc::class.java.getMethod("VF_tavg",String::class.java)  /// 삼각평균
        mapVectorFunc["삼각평균"] = DCalc::class.java.getMethod("VF_tavg",String::class.java)
        mapVectorFunc["gavg"] = DCalc::class.java.getMethod("VF_gavg",String::class.java)  /// 기하평균
        mapVectorFunc["기하평균"] = DCalc::class.java.getMethod("VF_gavg",String::class.java)
        mapVectorFunc["havg"] = DCalc::class.java.getMethod("VF_havg",String::class.java)  /// 조화평균
        mapVectorFunc["조화평균"] = DCalc::class.java.getMethod("VF_havg",String::class.java)

        mapVectorFunc["highest"] = DCalc::class.java.getMethod("VF_highest",String::class.java) ///// 최고값
        mapVectorFunc["최고값"] = DCalc::class.java.getMethod("VF_highest",String::class.java)
        mapVectorFunc["lowest"] = DCalc::class.java.getMethod("VF_lowest",String::class.java)  //// 최저값
        mapVectorFunc["최저값"] = DCalc::class.java.getMethod("VF_lowest",String::class.java)
        mapVectorFunc["shift"] = DCalc::class.java.getMethod("VF_shift",String::class.java)  ///// shift
        mapVectorFunc["ref"] = DCalc::class.java.getMethod("VF_ref",String::class.java) ///  ref
        mapVectorFunc["crossdown"] = DCalc::class.java.getMethod("VF_crossdown",String::class.java)  ///// crossdown
        mapVectorFunc["하향돌파"] = DCalc::class.java.getMethod("VF_crossdown",String::class.java)
        mapVectorFunc["crossup"] = DCalc::class.java.getMethod("VF_crossup",String::class.java)  ///// crossup
        mapVectorFunc["상향돌파"] = DCalc::class.java.getMethod("VF_crossup",String::class.java)
        mapVectorFunc["swinghigh"] = DCalc::class.java.getMethod("VF_swinghigh",String::class.java)  ///// swing high
        // swinglow is bound to the same method; VF_swinghigh tells the two apart by the name it
        // receives.
        mapVectorFunc["swinglow"] = DCalc::class.java.getMethod("VF_swinghigh",String::class.java) ////// swing low
        mapVectorFunc["valuewhen"] = DCalc::class.java.getMethod("VF_valuewhen",String::class.java) ////// valuewhen
        mapVectorFunc["barssince"] = DCalc::class.java.getMethod("VF_barssince",String::class.java)

        mapVectorFunc["dayopen"] = DCalc::class.java.getMethod("VF_DayOpen",String::class.java)
        mapVectorFunc["dayhigh"] = DCalc::class.java.getMethod("VF_DayHigh",String::class.java)
        mapVectorFunc["daylow"] = DCalc::class.java.getMethod("VF_DayLow",String::class.java)
        mapVectorFunc["dayclose"] = DCalc::class.java.getMethod("VF_DayClose",String::class.java)

        mapVectorFunc["predayopen"] = DCalc::class.java.getMethod("VF_PreDayOpen",String::class.java)
        mapVectorFunc["predayclose"] = DCalc::class.java.getMethod("VF_PreDayClose",String::class.java)
        mapVectorFunc["predayhigh"] = DCalc::class.java.getMethod("VF_PreDayHigh",String::class.java)
        mapVectorFunc["predaylow"] = DCalc::class.java.getMethod("VF_PreDayLow",String::class.java)

        mapVectorFunc["npredayopen"] = DCalc::class.java.getMethod("VF_nPreDayOpen",String::class.java)
        mapVectorFunc["npredayhigh"] = DCalc::class.java.getMethod("VF_nPreDayHigh",String::class.java)
        mapVectorFunc["npredaylow"] = DCalc::class.java.getMethod("VF_nPreDayLow",String::class.java)
        mapVectorFunc["npredayclose"] =DCalc::class. java.getMethod("VF_nPreDayClose",String::class.java)
        mapVectorFunc["dayindex"] = DCalc::class.java.getMethod("VF_DayIndex",String::class.java)
        mapVectorFunc["countsince"] = DCalc::class.java.getMethod("VF_CountSince",String::class.java)
        mapVectorFunc["highestsince"] = DCalc::class.java.getMethod("VF_HighestSince",String::class.java)
        // lowestsince shares VF_HighestSince, which picks minimum or maximum from the name.
        mapVectorFunc["lowestsince"] = DCalc::class.java.getMethod("VF_HighestSince",String::class.java)

        mapVectorFunc["cci"] = DCalc::class.java.getMethod("VF_cci",String::class.java)

        mapVectorFunc["nvi"] = DCalc::class.java.getMethod("VF_nvi",String::class.java)
        mapVectorFunc["pvi"] = DCalc::class.java.getMethod("VF_pvi",String::class.java)
        mapVectorFunc["ad"] = DCalc::class.java.getMethod("VF_ad",String::class.java)
        mapVectorFunc["pvt"] = DCalc::class.java.getMethod("VF_PVT",String::class.java)

        mapVectorFunc["linearregressionvalue"] = DCalc::class.java.getMethod("VF_LinearRegressionValue",String::class.java)
        // linearregressionslope shares this method, which reads a third, offset argument only for
        // linearregressionvalue.
        mapVectorFunc["linearregressionslope"] = DCalc::class.java.getMethod("VF_LinearRegressionValue",String::class.java)
        mapVectorFunc["correlation"] = DCalc::class.java.getMethod("VF_Correlation",String::class.java)
        mapVectorFunc["rsquared"] = DCalc::class.java.getMethod("VF_Rsquared",String::class.java)
        mapVectorFunc["zigzag"] = DCalc::class.java.getMethod("VF_ZigZag",String::class.java)

        mapVectorFunc["sar"] = DCalc::class.java.getMethod("VF_sar",String::class.java)
        mapVectorFunc["파라볼릭"] = DCalc::class.java.getMethod("VF_sar",String::class.java)
        mapVectorFunc["csar"] = DCalc::class.java.getMethod("VF_csar",String::class.java)
        mapVectorFunc["c파라볼릭"] = DCalc::class.java.getMethod("VF_csar",String::class.java)

        mapVectorFunc["rsi"] = DCalc::class.java.getMethod("VF_rsi",String::class.java)
        mapVectorFunc["avgif"] = DCalc::class.java.getMethod("VF_avgif",String::class.java)
        mapVectorFunc["stdevif"] = DCalc::class.java.getMethod("VF_stdevif",String::class.java)

        mapVectorFunc["linearregvalue"] = DCalc::class.java.getMethod("VF_LinearRegValue",String::class.java)
        mapVectorFunc["stderror"] = DCalc::class.java.getMethod("VF_StdError",String::class.java)
        mapVectorFunc["supertrend"] = DCalc::class.java.getMethod("VF_SuperTrend",String::class.java)
        mapVectorFunc["dayvolume"] = DCalc::class.java.getMethod("VF_DayVolume",String::class.java)

        mapVectorFunc["predayvolume"] = DCalc::class.java.getMethod("VF_PreDayVolume",String::class.java)
        mapVectorFunc["npredayvolume"] = DCalc::class.java.getMethod("VF_nPreDayVolume",String::class.java)

        m_bInitVectorFunc = true
    }


    /**
     * Membership test only; the stored Method objects are never invoked, so adding a function
     * takes both an entry in initVectorFunction and a branch in processVectorFunction.
     */
    private fun isVectorFunction(s: String): Boolean {
        if (!m_bInitVectorFunc)
            initVectorFunction()

        val s1 = s.lowercase(Locale.getDefault())
        return if (mapVectorFunc.keys.contains(s1) && mapVectorFunc[s1] != null)
            true
        else
            false
    }

    /**
     *
     * 주어진 문자열이 벡터함수 처리가 가능하다면 처리한다
     */
    private fun processVectorFunction(s: String): DVector? {

        // A name that is in the map but has no branch in the when below returns null, and no error
        // is counted.
        if (!m_bInitVectorFunc) initVectorFunction()
        val s1 = s.lowercase(Locale.getDefault())

        // The lowercased name is passed on so that functions shared by several names can tell them apart
        return when (s1) {
            "stdevif" -> VF_stdevif(s1)
            "linearregvalue" -> VF_LinearRegValue(s1)
            "supertrend" -> VF_SuperTrend(s1)
            "npredayvolume" -> VF_nPreDayVolume(s1)
            "npredaylow" -> VF_nPreDayLow(s1)
            "predaylow" -> VF_PreDayLow(s1)
            "daylow" -> VF_DayLow(s1)
            "lowest" -> VF_lowest(s1)
            "countsince" -> VF_CountSince(s1)
            "rsquared" -> VF_Rsquared(s1)
            "valuewhen" -> VF_valuewhen(s1)
            "zigzag" -> VF_ZigZag(s1)
            "predayclose" -> VF_PreDayClose(s1)
            "swinglow" -> VF_swinghigh(s1)
            "ad" -> VF_ad(s1)
            "if" -> VF_if(s1)
            "ma" -> VF_ma(s1)
            "avg" -> VF_avg(s1)
            "cci" -> VF_cci(s1)
            "max" -> VF_max(s1)
            "min" -> VF_min(s1)
            "nvi" -> VF_nvi(s1)
            "pvi" -> VF_pvi(s1)
            "pvt" -> VF_PVT(s1)
            "ref" -> VF_ref(s1)
            "rsi" -> VF_rsi(s1)
            "sar" -> VF_sar(s1)
            "sum" -> VF_sum(s1)
            "만일" -> VF_if(s1)
            "이평" -> VF_ma(s1)
            "평균" -> VF_avg(s1)
            "합계" -> VF_sum(s1)
            "csar" -> VF_csar(s1)
            "eavg" -> VF_eavg(s1)
            "esum" -> VF_esum(s1)
            "gavg" -> VF_gavg(s1)
            "havg" -> VF_havg(s1)
            "tavg" -> VF_tavg(s1)
            "wavg" -> VF_wavg(s1)
            "최고값" -> VF_highest(s1)
            "최대값" -> VF_max(s1)
            "최소값" -> VF_min(s1)
            "최저값" -> VF_lowest(s1)
            "avgif" -> VF_avgif(s1)
            "shift" -> VF_shift(s1)
            "stdev" -> VF_stdev(s1)
            "dayvolume" -> VF_DayVolume(s1)
            "predayvolume" -> VF_PreDayVolume(s1)
            "linearregressionslope" -> VF_LinearRegressionValue(s1)
            "linearregressionvalue" -> VF_LinearRegressionValue(s1)
            "npredayclose" -> VF_nPreDayClose(s1)
            "npredayhigh" -> VF_nPreDayHigh(s1)
            "npredayopen" -> VF_nPreDayOpen(s1)
            "lowestsince" -> VF_HighestSince(s1)
            "highest" -> VF_highest(s1)
            "predayhigh" -> VF_PreDayHigh(s1)
            "predayopen" -> VF_PreDayOpen(s1)
            "crossup" -> VF_crossup(s1)
            "highestsince" -> VF_HighestSince(s1)
            "가중평균" -> VF_wavg(s1)
            "기하평균" -> VF_gavg(s1)
            "stderror" -> VF_StdError(s1)
            "crossdown" -> VF_crossdown(s1)
            "dayhigh" -> VF_DayHigh(s1)
            "dayopen" -> VF_DayOpen(s1)
            "swinghigh" -> VF_swinghigh(s1)
            "삼각평균" -> VF_tavg(s1)
            "상향돌파" -> VF_crossup(s1)
            "조화평균" -> VF_havg(s1)
            "지수평균" -> VF_eavg(s1)
            "파라볼릭" -> VF_sar(s1)
            "표준편차" -> VF_stdev(s1)
            "하향돌파" -> VF_crossdown(s1)
            "correlation" -> VF_Correlation(s1)
            "c파라볼릭" -> VF_csar(s1)
            "dayclose" -> VF_DayClose(s1)
            "dayindex" -> VF_DayIndex(s1)
            "barssince" -> VF_barssince(s1)
            else -> null
        }
    }

    /**
     * Must agree with processDataVariable: a name accepted here but without a branch there ends in
     * error 1. Names are lowercased with the default locale, so Close and CLOSE match as well.
     */
    private fun isDataVariable(name: String): Boolean {
        val s = name.lowercase(Locale.getDefault())
        if (s == "o" || s == "open" || s == "시가") return true
        if (s == "h" || s == "high" || s == "고가") return true
        if (s == "l" || s == "low" || s == "저가") return true
        if (s == "c" || s == "close" || s == "종가") return true
        if (s == "d" || s == "date" || s == "일자") return true
        if (s == "r") return true
        if (s == "v" || s == "volume" || s == "거래량") return true
        if (s == "oi" || s == "openinterest" || s == "미결제약정") return true
        if (s == "time" || s == "시간") return true
        if (s == "day_or_night" || s == "주야간구분") return true
        if (s == "businessday" || s == "영업일") return true
        if (s == "basis" || s == "베이시스") return true
        if (s == "amount" || s == "거래대금") return true
        if (s == "year" || s == "년") return true
        if (s == "month" || s == "월") return true
        if (s == "today") return true
        return false
    }

    /**
     * 데이터변수 (open, high, low, close, date, volume) 리턴
     */
    private fun processDataVariable(name: String): DVector? {
        val s = name.lowercase(Locale.getDefault())

        if (s == "c" || s == "close" || s == "종가") return c
        if (s == "o" || s == "open" || s == "시가") return o
        if (s == "h" || s == "high" || s == "고가") return h
        if (s == "l" || s == "low" || s == "저가") return l
        if (s == "v" || s == "volume" || s == "거래량") return v
        if (s == "oi" || s == "openinterest" || s == "미결제약정") return oi
        if (s == "amount" || s == "거래대금") return amount
        if (s == "basis" || s == "베이시스") return basis
        // r reads its own index right away: in r(2), prim's currTok is '(' at this point, so expr
        // parses (2) and the result is r[2], or null when r holds fewer than three vectors.
        if (s == "r" || name == "R") {
            val vector = expr()
            val idx = toInt(if (vector != null) vector.get(0) else 0.0)
            if (r.size > idx) return r[idx]
            return null
        }
        if (s == "businessday" || s == "영업일") return vBusinessDay
        if (s == "day_or_night" || s == "주야간구분") return vDayOrNight

        // 일자, 시간
        val vector = DVector(d.size)
        vector.startIndex = d.startIndex

        var bTime = false

        when (s) {
            "d" -> bTime = false
            "date" -> bTime = false
            "일자" -> bTime = false
            "time" -> bTime = true
            "시간" -> bTime = true
            "today" -> {
                // today fills every bar with the current system date written as a yyyyMMdd number;
                // a text that does not parse gives NaN.
                val compDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()).toDoubleOrNull() ?: Double.NaN
                for (i in 0 until d.size) {
                    vector.v[i] = compDate
                }
                return vector
            }
            else -> return error(1)
        }

        if (bTime) {
            for (i in 0 until d.size) {
                // Values above 10E+7, that is nine digits or more, carry a time part, and their
                // last six digits are kept; shorter values give 0 for time.
                if (d.v[i] > 10E+7) vector.v[i] = d.v[i] % 1000000   // HHMMSS
                else vector.v[i] = 0.0
            }
        } else {
            for (i in 0 until d.size) {
                // Longer values are reduced to a date by DDateUtil.getCompDate, and shorter ones
                // are copied unchanged.
                if (d.v[i] > 10E+7) vector.v[i] = DDateUtil.getCompDate(d.v[i]).toDouble()      // YYYYMMDD
                else vector.v[i] = d.v[i]
            }
        }
        return vector
    }

    /**
     * Each MF_ method is looked up with no parameters; the value to work on reaches it through
     * m_mathUtil.execute. Every Korean name maps to the same method as its English form.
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

    /**
     * pow and 누승 are accepted before the map is consulted, because they take two arguments and get
     * their own branch in processMathFunction.
     */
    private fun isMathFunction(s: String): Boolean {
        if (m_bInitMathFunc == false) initMathFunction()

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

    private fun processMathFunction(s: String): DVector? {
        if (m_bInitMathFunc == false) initMathFunction()

        // vecVal is built from the first argument with the DVector(DVector) constructor and
        // receives the results; a null argument returns null without an error.
        val vecVal = DVector(expr() ?: return null)

        var bError = false
        when(s.lowercase(Locale.getDefault())) {
            "pow", "누승", "^" -> {
                // The exponent is the second argument; prim's comma branch steps over the
                // separator when this expr starts.
                val vecExp = DVector(expr() ?: return null)

                if (vecVal.size != vecExp.size) {
                    // Sizes decide the pairing. A one-element base is raised to each exponent and
                    // the result goes into vecExp, so pow(2, x) with x = 1, 2, 3 gives 2, 4, 8. A
                    // one-element exponent applies to every base, equal sizes pair element by
                    // element, and other sizes give null.
                    if (vecVal.size == 1) {

                        for (ii in vecExp.startIndex until vecExp.size) {
                            vecExp.set(ii, Math.pow(vecVal.get(0), vecExp.get(ii)))
                        }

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

                // Once an element's evaluation sets m_mathUtil.error, that element and every later
                // one become 0.0, so a single bad input zeroes the rest of the series.
                for (ii in vecVal.startIndex until vecVal.size) {
                    if (bError == false) {
                        m_mathUtil.execute(mathMethod, vecVal.get(ii))
                        if (m_mathUtil.error == true) {
                            vecVal.set(ii, 0.0)
                            bError = true
                        } else {
                            vecVal.set(ii, m_mathUtil.result)
                        }
                    } else {
                        vecVal.set(ii, 0.0)
                    }
                }
            }
        }

        return vecVal
    }

    private fun isUserFunction(s: String): Boolean {
        // The name lists are rebuilt from calculator on every check; system functions are searched
        // first, then user functions, both ignoring case.
        val systemFuncNames: List<String?> = calculator.getFunctionArray().map { it.indexName }
        for (names in systemFuncNames) {
            if (names.equals(s, true) == true) {
                return true
            }
        }

        val userFuncNames: List<String?> = calculator.getUserFunctionArray().map { it.indexName }
        for (names in userFuncNames) {
            if (names.equals(s, true) == true) {
                return true
            }
        }

        return false
    }

    private fun processUserFunction(searchname: String): DVector? {
        // depth is raised on every call and reset in this class only by calculate, so it caps the
        // user-function calls made during one calculation at MAX_FUNCTION_COUNT.
        depth++
        if (depth > MAX_FUNCTION_COUNT) return error(ERROR_19)

        val function: DMTSCalculator.Function? = calculator.getFunction(searchname)
        return if (function != null) {
            // Snapshot of the current variables: new DName objects holding the same names and the
            // same vector references, used after the call to put the caller's bindings back.
            val vecName = ArrayList<DName>()
            for (n in nameTbl) vecName.add(DName().also { it.nameString = n.nameString; it.value = n.value })

            var ii = 0
            // One argument expression per parameter name, up to the end of varName or its first
            // empty entry. Each is bound with insert, so a parameter named like a caller's
            // variable overwrites it until the restore below.
            while (ii < function.varName.size && function.varName[ii] != "") {
                var value: DVector? = expr()
                insert(function.varName[ii])?.value = value
                ii++
            }

            // The outer text and position are pushed, then the function body becomes the current
            // expression; a nested call pushes again, so the stack unwinds in call order.
            m_expressionStack.push(Pair(m_expression, m_curPtr))

            // currTok is saved because evaluating the body overwrites it. Restored, it is the
            // token that ended the last argument, which is what prim checks for ')'.
            val backup: String = currTok
            m_curPtr = 0

            setExpression(function.expression)

            var value: DVector? = null
            var retVal: DVector? = null
            // The body runs the same loop as calculate, statement by statement, and the value of
            // its last statement is the call's result.
            while (m_curPtr < m_expression.length) {
                getToken()
                retVal = expr()
                skipWhite()
            }

            val pair: Pair<String, Int> = m_expressionStack.pop()
            m_expression = pair.first
            m_curPtr = pair.second
            currTok = backup

            // A comma after the arguments means an offset follows: its first element goes to ref
            // on the result, and on this path the saved variables are not written back.
            if (currTok == ",") {
                vecName.clear()

                value = expr()
                val index = toInt(value?.get(0) ?: 0.0)

                retVal?.ref(index)
            } else {
                // Otherwise every name that existed before the call gets its old vector back;
                // names first created by the parameters or the body stay in the table.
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

    /**
     * English names are compared ignoring case and Korean names exactly.
     */
    private fun isTimeFunction(s: String): Boolean =
        when {
            s.equals("compressc", true) || s == "종가압축"   -> true
            s.equals("compresso", true) || s == "시가압축"   -> true
            s.equals("compressh", true) || s == "고가압축"   -> true
            s.equals("compressl", true) || s == "저가압축"   -> true
            s.equals("compressv", true) || s == "거래량압축" -> true
            s.equals("compressd", true) || s == "일시압축"   -> true
            s.equals("decompress", true) || s == "분해"      -> true
            else -> false
        }

    //#endregion


    private fun processTimeFunction(funcName: String): DVector {
        // The compression functions take one token as argument. A period name (hour/시, day/일,
        // month/월, year/년) groups consecutive bars whose date key from m_dateUtil is equal, and a
        // number n groups every n bars counted from index 0. Each result holds one element per
        // group, so its size is the number of groups, and its startIndex is the group containing
        // the source's startIndex. decompress spreads such a result back over the bars.
        var index_tmp = DVector()

        if (funcName.equals("compressc", true) || funcName == "종가압축") {

            BlAllCalcNeeded = true // 압축함수인 경우 전체 계산 필요 표시
            // A name that is not listed leaves hour as the grouping key.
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

            // Grouping close by period: every bar overwrites its group's slot, so each group ends
            // with its last close. With hour keys 9, 9, 10 and closes 5, 6, 7 the result is 6, 7.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, close_tmp.get(j)) // 맨처음 값 할당

                for (i in 1 until close_tmp.size) {
                    if (m_dateUtil.execute(compGetYMDH, d.get(i - 1)) != m_dateUtil.execute(compGetYMDH, d.get(i))) // 동일 숫자끼리 판단으로 인덱스 형식으로 넣기
                        j++
                    if (i == close_tmp.startIndex)
                        index_tmp.startIndex = j
                    index_tmp.set(j, close_tmp.get(i))
                }
                // size is cut down to the number of groups filled.
                index_tmp.size = j + 1
            } else if (currTok == "1") {
                var j = 0

                // 압축 주기
                val i_idx = toInt(numberValue)

                // With a number n a new group starts whenever the bar count is a multiple of n:
                // for n = 3 and nine bars, indexes 0–2, 3–5 and 6–8 form three groups and size
                // becomes 3.
                index_tmp.set(j, close_tmp.get(j))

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

            // For open only a group's first bar writes, so each group keeps its first open.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, open_tmp.get(j))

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

            // For high a running maximum restarts at each new group and is written on every bar,
            // so the slot ends at the group's highest high.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, high_tmp.get(j))
                var compareValue: Double = high_tmp.get(j)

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

            // For low a running minimum restarts at each new group, so the slot ends at the
            // group's lowest low.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, low_tmp.get(j))
                var compareValue: Double = low_tmp.get(j)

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

            // For volume a running sum restarts at each new group: volumes 100 and 200 in one
            // group and 50 in the next give 300, 50.
            if (currTok == "0") {
                var j = 0
                index_tmp.set(j, volume_tmp.get(j))
                var compareValue: Double = volume_tmp.get(j)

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

            // For dates each bar overwrites its group's slot, so every group ends with its last
            // date, the value decompress compares against.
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

                    // With a number the slot is also overwritten on each bar, so it ends with the
                    // group's last date, as in the period form.
                    index_tmp.set(j, date_tmp.get(iCnt))
                }

                index_tmp.size = ++j
            }

            // 다음 수식을 진행시키기 위해 다음 토큰을 가져옴
            getToken()
            return index_tmp
        } else if (funcName.equals("decompress", true) || funcName == "분해") {
            // 압축을 푸는 로직: 압축된 값을 일시 기준으로 원래 길이에 맞게 펼침

            var decompress_tmp = DVector(c.size)

            // 괄호안의 해당값 할당
            var value_bundle = expr()

            // decompress(values, dates) reads a compressed series and, as second argument, the
            // compressed dates, for example from compressd. Walking the bars, the group index
            // moves on by at most one per bar whenever d exceeds the current group's date, and
            // each bar takes its group's value. With d = 1..6, group dates 3, 6 and values 10, 20,
            // bars 1–3 get 10 and bars 4–6 get 20.
            if (value_bundle != null) {
                // 압축된 일시 값
                var i_idx = expr()

                // 값을 할당함 예를 들면 1,1,1,2,2,2,3,3,3,4,4,4일때 값에 해당하는건 1,2,3을 받아왔을때실행되는 부분
                if (i_idx != null) {
                    var decompress_set_i_idx = 0
                    for (i in 0 until c.size) {
                        if (d.get(i) > i_idx.get(decompress_set_i_idx)) {
                            decompress_set_i_idx++
                            if (decompress_set_i_idx == value_bundle.startIndex)
                                // The output starts at the first bar that lands in the group equal
                                // to the values' own startIndex.
                                decompress_tmp.startIndex = i
                        }
                        decompress_tmp.set(i, value_bundle.get(decompress_set_i_idx))
                    }
                }
            }
            // decompress reads its arguments through expr, which already leaves currTok at ')', so
            // unlike the compress branches it makes no extra getToken call.
            return decompress_tmp
        }

        // Reached only when funcName matches none of the branches above; an index expression, when
        // one follows, then goes to ref on index_tmp.
        if (currTok != ")") {
            val e = expr()
            if (e != null) {
                return index_tmp.ref(toInt(e.get(0)))
            }
        }
        return index_tmp
    }
    /**
     * Must list the same names as the code table in prim.
     */
    private fun isMethodVariable(func: String): Boolean {
        if (func.equals("단순") || func.lowercase(Locale.ROOT).equals("normal") ||
            func.lowercase(Locale.ROOT).equals("simple") || func.equals("지수") ||
            func.lowercase(Locale.ROOT).equals("exp") || func.lowercase(Locale.ROOT).equals("exponential") ||
            func.equals("가중") || func.lowercase(Locale.ROOT).equals("weighted") ||
            func.equals("기하") || func.lowercase(Locale.ROOT).equals("geometric") ||
            func.equals("조화") || func.lowercase(Locale.ROOT).equals("harmonic") ||
            func.equals("삼각") || func.lowercase(Locale.ROOT).equals("trigonometric") ||
            func.lowercase(Locale.ROOT).equals("triangular")
        )
            return true
        return false
    }

    /**
     * Reads digits and dots from m_curPtr. Everything from a second dot on is dropped but still
     * consumed, so 1.2.3 reads as 1.2 and the .3 is lost. It is called only on a digit, so tokVal
     * is never empty, and a trailing dot as in 12. still parses as 12.0.
     */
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
     * Marks swing points. At bar i each candidate k from chHighLowBefore up to chHighLowAfter - 1
     * takes source[i - k] and compares it with chHighLowBefore positions on each side. When chno
     * candidates pass, bar i gets the last candidate's value, otherwise -1.0. With before 1 and
     * after 2, highs 10, 12, 11 at i-2, i-1 and i mark 12 at i. When chHighLowBefore is not below
     * chHighLowAfter no candidate is tried and every bar gets -1.0.
     */
    private fun calcSwingHighLow(
        value: Boolean,
        chno: Int,
        source: DVector,
        chHighLowBefore: Int,
        chHighLowAfter: Int
    ): DVector {
        val swings = DVector(source.size)
        var i = source.startIndex + chHighLowAfter + 1
        swings.startIndex = i
        if (chno >= 1 && chHighLowBefore >= 1 && chHighLowAfter >= 1) {
            i = swings.startIndex
            val length = source.size
            // 마지막으로 검사한 스윙 후보 값
            var input = 0.0
            while (i < length) {
                val isHiFound: Boolean
                if (chHighLowBefore > 0) {
                    var found = false
                    var count = 0
                    var k = chHighLowBefore
                    while (k < chHighLowAfter && found == false) {
                        input = source.get(i - k)
                        var j = k + 1
                        var isHi = true
                        // Older side: any of the chHighLowBefore earlier bars above the candidate
                        // (below it, for lows) rules it out; equal values pass.
                        while (isHi && j - k <= chHighLowBefore) {
                            if (if (value) {
                                    input < source.get(i - j)
                                } else {
                                    input > source.get(i - j)
                                }
                            ) {
                                isHi = false
                            }
                            ++j
                        }
                        j = k - 1
                        // Newer side uses <= (>= for lows), so a tie with a later position rules
                        // the candidate out.
                        while (isHi && k - j <= chHighLowBefore) {
                            if (if (value) {
                                    input <= source.get(i - j)
                                } else {
                                    input >= source.get(i - j)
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
                            found = true
                        }
                        k += 1
                    }
                    isHiFound = found
                } else {
                    isHiFound = false
                }
                if (isHiFound) {
                    swings.set(i, input)
                } else {
                    swings.set(i, -1.0)
                }
                ++i
            }
            return swings
        }
        // Invalid parameters: the result's startIndex is put 10000 past its size, so it has no
        // usable range.
        swings.startIndex = swings.size + 10000
        return swings
    }

    /**
     * Builds zigzag pivots from swing marks. source1 and source2 are swing-high and swing-low
     * marks, -1.0 where there is none, and source3 and source4 give only the starting base, their
     * midpoint at startIndex. dir 1 means the pending pivot is a low and -1 a high. A swing
     * against the current direction starts a new leg only once it is p percent past base, and a
     * swing further in the current direction replaces the pending pivot. Only committed pivots get
     * values; every other slot is 0.0.
     */
    private fun calcZigZag(
        p: Double,
        source1: DVector,
        source2: DVector,
        source3: DVector,
        source4: DVector
    ): DVector {
        var startIndex = Math.max(source1.startIndex, source2.startIndex)
        startIndex = Math.max(startIndex, source3.startIndex)
        startIndex = Math.max(startIndex, source4.startIndex)
        var minSize = Math.min(source1.size, source2.size)
        minSize = Math.min(minSize, source3.size)
        minSize = Math.min(minSize, source4.size)
        var base = (source3.get(startIndex) + source4.get(startIndex)) / 2.0
        val ret = DVector(minSize)
        ret.startIndex = startIndex
        var lastPoint = 0
        var b_turned = false // 이번 봉에서 방향 전환이 있었는지
        var b_found = false
        var dir = 0
        var i = startIndex
        while (i < minSize) {
            ret.set(i, 0.0)
            ++i
        }
        ret.set(startIndex, base)
        i = startIndex
        while (i < minSize) {
            if (source1.get(i) == -1.0) {
                if (source2.get(i) != -1.0) {
                    // A swing low turns the line down when it is p percent or more under base:
                    // with p = 5 and base 100 it needs 95 or less. The pending high is written at
                    // lastPoint before base moves to the low.
                    if (dir != 1 && source2.get(i) <= (1.0 - 0.01 * p) * base) {
                        ret.set(lastPoint, base)
                        dir = 1
                        b_turned = true
                        b_found = true
                    }
                    // While already heading down, a lower swing low only moves the pending pivot;
                    // b_turned keeps this test from running again on the bar that made the turn.
                    if (!b_turned && dir == 1 && source2.get(i) <= base) {
                        base = source2.get(i)
                        // lastPoint is i - 1 because, with the spans VF_ZigZag passes,
                        // calcSwingHighLow reports the swing of bar i - 1 at bar i.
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
                // A swing high turns the line up at p percent above base, 105 or more for base 100
                // and p = 5. On a bar that carries both marks only this branch runs.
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
                b_turned = false
            }
            ++i
        }
        // The last pending pivot is written once the loop ends.
        ret.set(lastPoint, base)
        return ret
    }

    // Built-in function implementations
    fun VF_if(_s: String): DVector? {
        // if(cond, a, b): each bar takes b where cond is exactly 0.0 and a everywhere else. The
        // loop range comes from the first of cond, a and b whose valueType is not 0, or from c
        // when all three have valueType 0. The result starts at the latest of the three startIndex
        // values.
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val d3 = expr() ?: return null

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
            rv.v[i] = if (d1[i] == 0.0) d3[i] else d2[i]
        }
        rv.startIndex = Math.max(d1.startIndex, d2.startIndex)
        rv.startIndex = Math.max(d3.startIndex, rv.startIndex)
        return rv
    }

    /**
     * stdev(x, n): n is the truncated first element of the second argument, or 0 when that
     * argument is null; DVector.calcStdev does the computing.
     */
    fun VF_stdev(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr()
        var n = 0
        if (d2 != null) n = toInt(d2[0])

        val rv = DVector()
        rv.calcStdev(d1, n)
        return rv
    }

    /**
     * sum(x) with one argument is cumulative and sets BlAllCalcNeeded. sum(x, n) is an n-bar sum
     * and needs n of at least 1, else error 12. Any token other than ')' or ',' after x is error
     * 13.
     */
    fun VF_sum(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ")") {
            BlAllCalcNeeded = true
            // A one-element x gets c's length as the size passed to calcSumCum.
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

    /**
     * esum(x): rv[i] = rv[i-1] × (i-1)/i + x[i], with i the absolute bar index and the start value
     * x at its startIndex; for x = 2, 4, 6 from index 0 this gives 2, 4, 8. esum(x, n): the first
     * n values are summed into slot start + n - 1, then rv[i] = rv[i-1] × (n-1)/n + x[i], so x =
     * 2, 4, 6 and n = 2 give 6 and then 6 × 0.5 + 6 = 9.
     */
    fun VF_esum(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector(d1.size)
        BlAllCalcNeeded = true
        if (currTok == ")") {
            rv[d1.startIndex] = d1[d1.startIndex]
            for (i in d1.startIndex + 1 until d1.size) {
                val k = (i - 1).toDouble() / i
                rv.v[i] = rv.v[i - 1] * k + d1[i]
            }
            rv.startIndex = d1.startIndex
        } else if (currTok == ",") {
            val d2 = expr()
            var n = 0
            if (d2 != null) n = toInt(d2[0])
            if (n < 1) return error(14)

            var ssum = 0.0
            for (i in d1.startIndex until d1.startIndex + n) {
                ssum += d1[i]
            }
            rv[d1.startIndex + n - 1] = ssum

            val k = (n - 1).toDouble() / n
            for (i in d1.startIndex + n until d1.size) {
                rv.v[i] = rv.v[i - 1] * k + d1[i]
            }
            rv.startIndex = d1.startIndex+n-1
        } else rv.startIndex = XTR_MAXINT
        return rv
    }

    /**
     * min(a, b, …) starts from a and folds in each further argument element by element. The result
     * starts at the latest startIndex and ends at the smallest size. Each extra expr enters
     * through prim's comma branch, so the loop ends once currTok is ')'.
     */
    fun VF_min(_s: String): DVector? {
        var d1: DVector = expr() ?: return null
        val rv = DVector(d1)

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

    /**
     * Same folding as VF_min, keeping the larger value.
     */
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

    /**
     * ma(x, n) is a simple average. ma(x, n, method) picks the kind from the method name:
     * simple/normal, exponential/exp (which also sets BlAllCalcNeeded), weighted, geometric,
     * harmonic, or triangular/trigonometric, in English (lowercased with Locale.ROOT) or Korean.
     */
    fun VF_ma(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d_len = expr()
        var n = 0
        if (d_len != null) n = toInt(d_len[0])

        val rv = DVector()

        if (currTok == ")") {
            // The two-argument form rejects n below 1 with error 14.
            if (n < 1) return error(14)
            rv.calcAvg(d1, n)
        } else if (currTok == ",") {
            // The third argument is read here as one token, not through expr, so prim's numeric
            // codes for method names do not apply. The choice reads nameString, which only a name
            // token updates, and an unknown name falls back to the simple average.
            getToken()
            if (currTok == "0" || currTok == "1") {
                when {
                    nameString == "단순" || nameString.lowercase(Locale.ROOT) == "normal" ||
                    nameString.lowercase(Locale.ROOT) == "simple" -> {
                        // Every branch steps to the token after the method name, which prim then
                        // expects to be ')'.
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

    /**
     * avg(x) is a cumulative average that sets BlAllCalcNeeded, and a one-element x takes c's
     * length. avg(x, n) is an n-bar simple average where n below 1 is error 14. Any other token is
     * error 13.
     */
    fun VF_avg(_s: String): DVector? {
        val d1 = expr() ?: return null
        val rv = DVector()

        if (currTok == ")") {
            BlAllCalcNeeded = true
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

    /**
     * eavg(x) is a cumulative exponential average and eavg(x, n) an n-period one; both set
     * BlAllCalcNeeded.
     */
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

    /**
     * wavg(x) is cumulative and sets BlAllCalcNeeded; wavg(x, n) is n-period with n of at least 1.
     */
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

    /**
     * tavg needs its period: a ')' right after x is error 13, and n below 1 is error 14.
     */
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

    /**
     * gavg follows the same argument rules as tavg.
     */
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

    /**
     * havg follows the same argument rules as tavg.
     */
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

    /**
     * highest(x, n) with a one-element, valueType 0 n is a rolling maximum over n bars, and n = 1
     * returns x itself, the same object. Any other second argument is passed whole to
     * calcHighestV.
     */
    fun VF_highest(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector()

        if (d2.size == 1 && d2.valueType == 0) {
            val n = toInt(d2[0])
            if (n < 1) return error(12)
            if (n == 1) return d1
            rv.calcHighest(d1, n)
        } else {
            rv.calcHighestV(d1, d2)
        }
        return rv
    }

    /**
     * lowest mirrors highest with a rolling minimum and calcLowestV.
     */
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

    /**
     * shift(x, s) moves x later by s bars: rv[i] = x[i - s] and the result is s slots longer. For
     * x over indexes 0–4 and s = 2, rv[2..6] holds x[0..4] and starts at 2. A negative s reads
     * ahead: s = -1 gives rv[i] = x[i + 1] over a vector one shorter.
     */
    fun VF_shift(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val s = toInt(d2[0])

        // When the shift leaves nothing inside x, the shared returnValue is handed back marked
        // unusable.
        if (d1.startIndex + s >= d1.size) {
            returnValue.startIndex = XTR_MAXINT
            return returnValue
        }

        BlAllCalcNeeded = true
        val sz = d1.size
        val st = Math.max(0, d1.startIndex + s)
        val rv = DVector(sz + s)
        for (i in st until rv.size) {
            rv.v[i] = d1[i - s]
        }
        rv.startIndex = st
        return rv
    }

    /**
     * ref(x, n) hands the truncated first element of n to DVector.ref.
     */
    fun VF_ref(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val s = toInt(d2[0])
        return d1.ref(s)
    }

    /**
     * crossdown(a, b) is 1.0 on bars where a was at or above b on the bar before and is below it
     * now, else 0.0; for a = 5, 3 and b = 4, 4 the second bar gives 1. Output starts one bar after
     * the later start, since each test reads the previous bar.
     */
    fun VF_crossdown(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector(Math.max(d1.size, d2.size))

        for (i in Math.max(d1.startIndex, d2.startIndex) + 1 until rv.size) {
            rv.v[i] = if ((d1[i - 1] >= d2[i - 1]) && (d1[i] < d2[i])) 1.0 else 0.0
        }
        rv.startIndex = Math.max(d1.startIndex + 1, d2.startIndex + 1)
        return rv
    }

    /**
     * crossup(a, b) is 1.0 where a was at or below b on the bar before and is above it now, with
     * the same range rules as crossdown.
     */
    fun VF_crossup(_s: String): DVector? {
        val d1 = expr() ?: return null
        val d2 = expr() ?: return null
        val rv = DVector(Math.max(d1.size, d2.size))

        for (i in Math.max(d1.startIndex, d2.startIndex) + 1 until rv.size) {
            rv.v[i] = if ((d1[i - 1] <= d2[i - 1]) && (d1[i] > d2[i])) 1.0 else 0.0
        }
        rv.startIndex = Math.max(d1.startIndex + 1, d2.startIndex + 1)
        return rv
    }

    /**
     * swinghigh(n, series, before, after), and swinglow with the same arguments, requires n
     * passing candidates, with before and after giving the spans for calcSwingHighLow. Only the
     * name swinghigh selects highs; swinglow marks lows.
     */
    fun VF_swinghigh(_s: String): DVector? {
        BlAllCalcNeeded = true
        val bHigh = (_s == "swinghigh")
        val dLRef = expr() ?: return null
        val dHighPrice = expr() ?: return null
        val dLowPrice = expr() ?: return null
        val dRRef = expr() ?: return null

        val nLRef = toInt(dLRef[0])
        val nRRef = toInt(dRRef[0])
        return calcSwingHighLow(bHigh, nLRef, dHighPrice, toInt(dLowPrice[0]), nRRef)
    }

	// The VF_ functions of this part read the price series under these names.
	private val close: DVector get() = c
	/**
	 * Each getter reads its field on every access, so these names follow c, o and the rest even
	 * after a caller replaces those vectors.
	 */
	private val open: DVector get() = o
	private val high: DVector get() = h
	private val low: DVector get() = l
	private val volume: DVector get() = v
	private val dates: DVector get() = d
	
	
	//
	// valuewhen : curcond가 0 이 아닌 지점에서, 그 위치로부터 count번째로 0 이 아닌 지점의 value 값을 채움
	//
	// 인자 순서 : count, curcond, value
	// curcond : 지정한 값이 0 이 아닌 값 (ex : close > 10)
	// value : 지정한 값 (ex : ohlc)
	// count : 지정한 값을 가져오기 위해 현재 curcond의 위치로 부터 0 이 아닌 count 지점위치
	//
	fun VF_valuewhen(_s: String): DVector? {

		var tmp: DVector

		BlAllCalcNeeded = true

		// 첫번째 인자 - count
		val vCount = expr() ?: return null

		// 두번째 인자 - curcond
		tmp = expr() ?: return null

		val vCurcond = tmp

		// 세번째 인자 - value
		tmp = expr() ?: return null

		val vValue = tmp

		
		// The range is where both cond and value exist: the later startIndex and the smaller size.
		val nStartIdx = max(vCurcond.startIndex, vValue.startIndex)
		val nEndIdx = min(vCurcond.size, vValue.size)
		var nCount = 0
		val retVector = DVector(nEndIdx)
		var nVIndex = 0
		var i: Int
		var j: Int

		val nCountTarget = toInt(vCount[0])
		if (nCountTarget < 1) {
			retVector.startIndex = XTR_MAXINT
			error(5)
			return retVector
		}

		i = nStartIdx
		var bFirstSet = true

		// Worked case with count 2 and cond nonzero at 2, 5 and 7: bar 2 is only counted, bar 5
		// starts the output with value[2], bar 6 repeats value[2], and bar 7 walks back to 5 and
		// shows value[5].
		while (i < nEndIdx) {
			if (vCurcond[i] != 0.0) {
				nCount++
				// count에 도달하기 전에는 값을 채우지 않음
				if (nCount < nCountTarget) {
					i++
					continue
				}
				if (bFirstSet == true) {
					retVector.startIndex = i
					bFirstSet = false
				}
				if (1 == nCountTarget) {
					nVIndex = i
				} else {
					var nBackCount = 1
					j = i - 1
					while (nStartIdx <= j) {
						if (vCurcond[j] != 0.0) {
							nBackCount++
						}
						if (nBackCount == nCountTarget) {
							nVIndex = j
							break
						}
						if (j == nStartIdx)
							break
						j--
					}
				}
			}
			// Bars where cond is 0 repeat the value of the last match. Bars before the count is
			// reached are also written, from nVIndex 0, but they lie below startIndex.
			retVector.set(i, vValue[nVIndex])
			i++
		}
		// When nVIndex ends at 0, whether no match was reached or the match was bar 0, startIndex
		// becomes XTR_MAXINT.
		if (nVIndex == 0) {
			retVector.startIndex = XTR_MAXINT;
		}
		return retVector
	}


	//
	// barssince : 지정한 위치(condition)에 true 인 값이 경우 전체 깂에 대하 과거의
	// count값을 채움
	//
	//
	fun VF_barssince(_s: String): DVector? {
		// barssince(cond) counts bars since cond was last nonzero: 0 on a nonzero bar, then 1, 2
		// and so on. For cond = 0, 1, 0, 0, 1, 0 with counting from index 1 the values are 0, 1,
		// 2, 0, 1.
		var i: Int
		
		BlAllCalcNeeded = true

		val vConditional = expr() ?: return null

		// 보편적이지 않은 경우의 처러
		i = max(vConditional.findFirstNonZeroIndex(), 0)

		// The loop covers the whole of cond from the chosen start, and a negative first index is
		// clamped to 0.
		val nSize = vConditional.size
		val retVector = DVector(nSize)
		retVector.size = nSize
		retVector.startIndex = i
		var nCount = 0

		while (i < nSize) {
			if (vConditional[i] != 0.0)
				nCount = 0
			retVector.v[i] = nCount.toDouble()

			nCount++
			i++
		}

		return retVector
	}


	// 일자가 바뀐 첫 지점부터 각 일자의 시가로 채움
	fun VF_DayOpen(_s: String): DVector {

		// dayopen() takes no arguments. Every bar from the first day change gets the open of its
		// day's first bar: for days A, A, B, B, C the result starts at index 2 with o[2], o[2],
		// o[4]. Without any day change startIndex stays XTR_MAXINT.
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		// vBusinessDay is tried first; a value of 0 or less at its start, which toInt also gives
		// for NaN, switches to d with getDateByDay and takes the first key from
		// DDateUtil.getCompDate.
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		// f holds the single reflected method that turns a bar of DateSeries into an Int day key
		// through m_dateUtil.execute.
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])

		if (prevDay <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		// prevDay is reset to each bar's day, so every bar is compared with the one before it. The bars
		// of the first day are never filled.
		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {

			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				retVector.startIndex = j
			} else {
				j++
				prevDay = day
				continue
			}

			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			// The first bar of the first full day shows its own open.
			retVector.v[zCount] = open[zCount] // 시가
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = open[zCount]
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1]
				}
				zCount++
				zBack = Today
			}

			// The fill runs to the end of the data in one pass, so the outer loop stops after its
			// first day change.
			break
		}

		return retVector
	}

	
	// 일자가 바뀐 첫 지점부터 각 일자의 현재까지의 최고값으로 채움
	fun VF_DayHigh(_s: String): DVector {

		// dayhigh() takes no arguments. From the first day change each bar holds the highest high
		// of its day so far, restarting on each day's first bar: with a new day B at indexes 2 and
		// 3 and day C at 4, highs 7, 9, 8 give 7, 9, 8.
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (prevDay <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			prevDay = day
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = high[zCount]
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = high[zCount]
				} else {
					retVector.v[zCount] = max(high[zCount], retVector.v[zCount - 1]) // 고가
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}


	
	// 일자가 바뀐 첫 지점부터 각 일자의 현재까지의 최저값으로 채움
	fun VF_DayLow(_s: String): DVector {

		// daylow() takes no arguments and mirrors dayhigh with the lowest low so far in each day.
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (prevDay <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			prevDay = day
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = low[zCount] // 저가
			zCount++

			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					retVector.v[zCount] = low[zCount]
				} else {
					retVector.v[zCount] = min(low[zCount], retVector.v[zCount - 1]) // 저가
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}
	
	//================================= dayclose
	// 각 일자 구간을 그 일자의 마지막 종가로 채움
	fun VF_DayClose(_s: String): DVector {

		// dayclose() takes no arguments. From the first day change every bar of a day holds that
		// day's last close, so earlier bars carry a value from later bars of the same day. For day
		// B at indexes 2–3 and day C at 4, the result is c[3], c[3], c[4].
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (prevDay <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1 // 카운터 인덱스

		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				retVector.startIndex = j
				bRet = true
				break
			}
			j++
			prevDay = day
		}

		if (bRet == true) {
			val zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)

			var zRow = retVector.startIndex + 1
			var zDayStart = retVector.startIndex
			var fCloseBack = close[zDayStart]
			var nEndIndex = 0

			// zDayStart marks where the current day starts, and the fill walks it to the day's last
			// row. fCloseBack tracks the latest close, so on a day change it holds the previous
			// day's last close.
			while (zRow < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zRow)
				if (zBack != Today) {
					// On a day change the finished day is filled from zDayStart through nEndIndex,
					// the row before the change.
					if (zDayStart <= nEndIndex) {
						do {
							retVector.v[zDayStart] = fCloseBack
							zDayStart++
						} while (zDayStart != nEndIndex + 1)
					}
					zDayStart = zRow
					fCloseBack = close[zRow] // 종가
				} else {
					fCloseBack = close[zRow] // 종가
				}
				nEndIndex = zRow
				zRow++
				zBack = Today
			}

			// The last day is filled after the loop with the final close.
			if (zDayStart <= nEndIndex) {
				do {
					retVector.v[zDayStart] = fCloseBack
					zDayStart++
				} while (zDayStart != nEndIndex + 1)
			}
		}
		return retVector
	}
	
	
	// 두번째로 일자가 바뀐 지점부터 전일 시가로 채움
	fun VF_PreDayOpen(_s: String): DVector {

		// predayopen() counts day changes. The open at the first change is kept, output starts at
		// the second change with it, and from then on each day shows the previous day's open. For
		// days A, B, B, C, C, D, indexes 3 and 4 get o[1] and index 5 gets o[3].
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		// 값이 date일 경우...
		if (prevDay <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1 // 카운터 인덱스
		var nDayChangeCount = 0
		var nDayChangeIndex = 0
		var nPivot = 0.0

		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {
					retVector.startIndex = j
					bRet = true
					break
				}
				nPivot = open[j] // 전일 시가
			}
			nDayChangeIndex = j
			j++
			prevDay = day
		}

		if (bRet) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = nPivot
			// zBP holds the current day's open, shown through the whole next day.
			var zBP = open[zCount] // 시가
			zCount++
			while (zCount < nFSize) {
				val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					val zCurP = open[zCount] // 시가
					retVector.v[zCount] = zBP
					zBP = zCurP
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1]
				}
				zCount++
				zBack = Today
			}
		}
		return retVector
	}

	
	// 일자가 바뀐 첫 지점부터 전일 종가로 채움
	fun VF_PreDayClose(_s: String): DVector {

		// predayclose() shows, from the first day change, the close of the last bar before each
		// bar's day began. For days A, A, B, B, C the result starts at 2 with c[1], c[1], c[3].
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var bRet = false

		if (prevDay <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1
		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				retVector.startIndex = j
				bRet = true
				break
			} else {
				j++
				prevDay = day
			}
		}

		if (bRet == true) {
			var zCount = retVector.startIndex
			var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
			retVector.v[zCount] = close[zCount - 1]
			zCount++
			while (zCount < nFSize) {
				var Today = m_dateUtil.execute(f[0], DateSeries, zCount)
				if (zBack != Today) {
					// In an indexed assignment the index is evaluated before the right side, so
					// the also block raises zCount only after the target slot is fixed; the slot
					// written is the current bar and the loop has no other increment.
					retVector.v[zCount] = close[zCount - 1].also { zCount++ }
					zBack = Today
				} else {
					retVector.v[zCount] = retVector.v[zCount - 1].also { zCount++ }
					zBack = Today
				}
			}
		}
		return retVector
	}

	// 두번째로 일자가 바뀐 지점부터 전일 고가로 채움
	fun VF_PreDayHigh(_s: String): DVector {

		// predayhigh() gathers the high of the first full day between the first and second day
		// changes and starts output one bar before the second change. After that each day shows
		// the highest high of the day before. For days A, B, B, C, C, indexes 2, 3 and 4 get
		// max(h[1], h[2]).
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var nDayChangeCount = 0
		var nPivot = 0.0

		if (prevDay <= 0) { // 값이 넘어온것이 date일 경우...
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1

		while (j < nFSize) {
			val day: Int = m_dateUtil.execute(f[0],DateSeries, j)
			if (prevDay != day) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {
					// j - 1 is the last bar of the first full day, and it gets that day's own
					// high.
					retVector.startIndex = j - 1
					var zCount = retVector.startIndex
					var zBack = m_dateUtil.execute(f[0],DateSeries, zCount)
					retVector.v[zCount] = nPivot
					var zBP = nPivot
					zCount++
					while (zCount < nFSize) {
						val Today = m_dateUtil.execute(f[0],DateSeries, zCount)
						if (zBack != Today) {
							zBP = high[zCount]
							retVector.v[zCount] = nPivot
							nPivot = zBP
						} else {
							// nPivot builds the current day's high for the next day while the
							// shown value is carried forward.
							nPivot = max(nPivot, high[zCount])
							retVector.v[zCount] = retVector.v[zCount - 1]
						}
						zCount++
						zBack = Today
					}
					break
				} else {
					nPivot = high[j]
				}
			}
			if (nDayChangeCount == 1) {
				nPivot = max(nPivot, high[j])
			}
			j++
			prevDay = day
		}
		return retVector
	}

	// 두번째로 일자가 바뀐 지점부터 전일 저가로 채움
	fun VF_PreDayLow(_s: String): DVector {

		// predaylow() mirrors predayhigh with running lows and min.
		var tmp: DVector

		BlAllCalcNeeded = true

		// 인자를 판독하여 사용될 Series 예측
		tmp = vBusinessDay
		var nFStart = vBusinessDay.startIndex
		var nFSize = vBusinessDay.size

		val retVector = DVector(nFSize)
		var f: Array<Method>
		var DateSeries = tmp
		var prevDay: Int = toInt(vBusinessDay[nFStart])
		var nDayChangeCount = 0
		var nPivot = 0.0

		if (prevDay <= 0) {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByDay") }

			nFStart = dates.startIndex
			nFSize = dates.size
			prevDay = DDateUtil.getCompDate(dates[nFStart])
			DateSeries = dates
		} else {
			f = Array(1){ m_dateUtil.javaClass.getMethod("getDateByBusinessDay") }
		}

		retVector.size = nFSize
		retVector.startIndex = XTR_MAXINT

		var j = nFStart + 1

		while (j < nFSize) {
			val day = m_dateUtil.execute(f[0], DateSeries, j)
			if (prevDay != day) {
				nDayChangeCount++
				if (nDayChangeCount == 2) {

					retVector.startIndex = j - 1
					var zCount = retVector.startIndex
					var zBack = m_dateUtil.execute(f[0], DateSeries, zCount)
					retVector.v[zCount] = nPivot
					var zBP = nPivot
					zCount++

					while (zCount < nFSize) {
						val Today = m_dateUtil.execute(f[0], DateSeries, zCount)
						if (zBack != Today) {
							zBP = low[zCount]
							retVector.v[zCount] = nPivot
							nPivot = zBP
						} else {
							nPivot = min(nPivot, low[zCount])
							retVector.v[zCount] = retVector.v[zCount - 1]
						}

						zCount++
						zBack = Today
					}
					break
				} else {
					nPivot = low[j]
				}
			}

			if (nDayChangeCount == 1) {
				nPivot = min(nPivot, low[j])
			}
			j++
			prevDay = day
		}


		return retVector
	}

    /***************************************************************************************************
     * format  : nPreDayOpen( N ) , N은 1이상의 수, 하루전부터
     ****************************************************************************************************/

    // 전일시가
    fun VF_nPreDayOpen(_s: String): DVector
    {
        var m = 0
        var k = 1
        var nDayChangeCount = 0
        var nDaysBack = 0
        var nFSize = 0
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
        nFSize = vBusinessDay.size

        dRet = DVector(nFSize)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        nDaysBack = toInt(dArg?.get(0) ?: 0.0)
        // N below 1, a null argument included, gives error 5 and a result with startIndex
        // XTR_MAXINT.
        if (nDaysBack < 1)
        {
            dRet.startIndex = XTR_MAXINT
            error(5)
            return(dRet)
        }

        // Same day-source choice as the other day functions; the starting key is the value at the
        // first scanned bar, so that bar never counts as a change.
        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.startIndex
            nFSize = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))
            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.size = nFSize
        dRet.startIndex = XTR_MAXINT

        while (m < nFSize)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                // Only positions where the date changes are stored, after the placeholder at index
                // 0. nDayChangeCount counts them, so m_openDates holds nDayChangeCount + 1
                // entries.
                m_openDates.v.add(m.toDouble())
                nDayChangeCount++
                sCurrentDate = sCompDate
            }
            m++
        }
        if (nDayChangeCount > nDaysBack)
        {
            // m_openDates[0] is only a placeholder, so entry nDaysBack+1 exists only when
            // nDayChangeCount > nDaysBack. Output starts there and reads o at the first boundary,
            // which gives the open nDaysBack days earlier. With boundaries 10, 20, 30 and N=1,
            // position 20 gets o[10] and position 30 gets o[20].
            m = toInt(m_openDates.v[nDaysBack + 1])
            dRet.startIndex = m

            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = o.get(toInt(m_openDates.v[1]))

            var nRow: Int
            nRow =  m+1
            while (nRow < nFSize)
            {
                sCompDate = m_dateUtil.execute(method, dDates, nRow)
                if (sCurrentDate != sCompDate)
                {
                    // Each further boundary moves k to the next stored position, so the open shown
                    // is always that of the day starting N boundaries earlier.
                    k++
                    dRet.v[nRow] = o.get(toInt(m_openDates.v[k]))
                }
                else
                {
                    dRet.v[nRow] = dRet.v[nRow - 1]
                } 
                nRow++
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
        var nDayChangeCount = 0
        var nDaysBack = 0
        var nFSize = 0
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
        nFSize = vBusinessDay.size

        dRet = DVector(nFSize)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        dHighTemp = DVector()

        nDaysBack = toInt(dArg?.get(0) ?: 0.0)
        if (nDaysBack < 1)
        {
            dRet.startIndex = XTR_MAXINT
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.startIndex
            nFSize = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))
            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.size = nFSize
        dRet.startIndex = XTR_MAXINT

        // dHigh starts at 0.0, so the span before the first boundary is measured upward from 0. At
        // each boundary the finished span's high goes into dHighTemp and a new span starts from
        // that bar's high.
        var dHigh:Double = 0.0
        while (m < nFSize)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                nDayChangeCount++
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
        // With boundaries 10, 20, 30 and N = 1 the output starts at 10 with the high of the bars
        // before 10, and 20 gets the high of 10–19.
        if (nDayChangeCount > nDaysBack)
        {
            m = toInt(m_openDates.v[nDaysBack])
            dRet.startIndex = m
            sCurrentDate = m_dateUtil.execute(method, dDates, m)

            // Output starts at m_openDates[nDaysBack] with dHighTemp[0], the first day's high, and
            // each later boundary reads the next day's entry.
            dRet.v[m] = dHighTemp.v[0]

            var nRow: Int
            nRow =  m+1
            while (nRow < nFSize)
            {
                sCompDate = m_dateUtil.execute(method, dDates, nRow)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    if( k < dHighTemp.v.size)
                        dRet.v[nRow] = dHighTemp.v[k]
                }
                else
                {
                    dRet.v[nRow] = dRet.v[nRow - 1]
                } 
                nRow++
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
        var nDayChangeCount = 0
        var nDaysBack = 0
        var nFSize = 0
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
        nFSize = vBusinessDay.size

        dRet = DVector(nFSize)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        dLowTemp = DVector()

        nDaysBack = toInt(dArg?.get(0) ?: 0.0)
        if (nDaysBack < 1)
        {
            dRet.startIndex = XTR_MAXINT
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.startIndex
            nFSize = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.size = nFSize
        dRet.startIndex = XTR_MAXINT

        // dLow starts from the low of the first scanned bar, and each boundary stores the finished
        // span's low in dLowTemp.
        var dLow:Double = l.get(m)
        while (m < nFSize)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                nDayChangeCount++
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

        // With boundaries 10, 20 and N = 1 the output starts at 10 with the low of the bars before
        // 10, and 20 gets the low of 10–19.
        if (nDayChangeCount > nDaysBack)
        {
            m = toInt(m_openDates.v[nDaysBack])
            dRet.startIndex = m

            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = dLowTemp.v[0]

            var nRow: Int
            nRow =  m+1
            while (nRow < nFSize)
            {
                sCompDate = m_dateUtil.execute(method, dDates, nRow)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    if( k < dLowTemp.v.size)
                        dRet.v[nRow] = dLowTemp.v[k]
                }
                else
                {
                    dRet.v[nRow] = dRet.v[nRow - 1]
                }
                nRow++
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
        var nDayChangeCount = 0
        var nDaysBack = 0
        var nFSize = 0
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
        nFSize = vBusinessDay.size
        dRet = DVector(nFSize)
        m_openDates = DVector(1) // 날짜가 바뀌는 위치를 담는다 (0번은 내부용)
        
        nDaysBack = toInt(dArg?.get(0) ?: 0.0)
        if (nDaysBack < 1)
        {
            dRet.startIndex = XTR_MAXINT
            error(5)
            return(dRet)
        }

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            m  = saDates.startIndex
            nFSize = saDates.size
            sCurrentDate = DDateUtil.getCompDate(saDates.get(m))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = saDates ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.size = nFSize
        dRet.startIndex = XTR_MAXINT

        while (m < nFSize)
        {
            sCompDate = m_dateUtil.execute(method, dDates, m)
            if (sCurrentDate != sCompDate)
            {
                m_openDates.v.add(m.toDouble())
                nDayChangeCount++
                sCurrentDate = sCompDate
            }
            m++
        }

        if (nDayChangeCount >= nDaysBack)
        {
            // This reads m_openDates[nDaysBack] directly, so nDayChangeCount >= nDaysBack is enough.
            // The bar before a boundary is the last bar of the previous day. With boundaries 10 and
            // 20 and N=1, position 10 gets c[9] and position 20 gets c[19].
            m = toInt(m_openDates.v[nDaysBack])
            dRet.startIndex = m
            sCurrentDate = m_dateUtil.execute(method, dDates, m)
            dRet.v[m] = c.get(toInt(m_openDates.v[1]) - 1)

            var nRow = m+1
            // k restarts at 1 because the first value shown always comes from boundary 1, whatever
            // N is.
            k = 1
            while (nRow < nFSize)
            {
                sCompDate = m_dateUtil.execute(method, dDates, nRow)
                if (sCurrentDate != sCompDate)
                {
                    k++
                    dRet.v[nRow] = c.get(toInt(m_openDates.v[k]) - 1)
                }
                else
                {
                    dRet.v[nRow] = dRet.v[nRow - 1]
                }
                nRow++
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
        // dayindex() gives each bar's position within its day, 0 on the first bar after a change:
        // days A, A, B, B, B give 0, 1, 0, 1, 2.
        var m = 0
        var nDayIndex = 0
        var nIdx = 0
        var nFSize = 0
        var sCompDate: Int
        var sCurrentDate: Int
        var dRet:DVector
        val dDates: DVector
        val method:Method

        BlAllCalcNeeded = true

        nIdx = vBusinessDay.startIndex
        m  = nIdx
        nFSize = vBusinessDay.size
        dRet = DVector(nFSize)
        // The loop starts at vBusinessDay's startIndex even when the day keys come from d.
        dRet.startIndex = nIdx

        sCurrentDate = toInt(vBusinessDay.get(m))
        if(sCurrentDate <= 0) { //일시 데이터
            nIdx  = d.startIndex
            nFSize = d.size
            sCurrentDate = DDateUtil.getCompDate(d.get(nIdx))

            method = m_dateUtil.javaClass.getMethod("getDateByDay")
            dDates = d ;
        } else{ //영업일 데이터 
            method = m_dateUtil.javaClass.getMethod("getDateByBusinessDay")
            dDates = vBusinessDay;
        }

        dRet.size = nFSize
        var i = dRet.startIndex
        var nEnd = dRet.size
        nDayIndex = 0
        while (i < nEnd)
        {
            sCompDate = m_dateUtil.execute(method, dDates, i)
            if (sCurrentDate != sCompDate)
            {
                nDayIndex = 0
            }
            dRet.v[i] = nDayIndex.toDouble()
            sCurrentDate = sCompDate
            nDayIndex++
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
        // Worked case with cond1 = 0, 1, 0, 0, 1, 0 and cond2 = 1, 1, 0, 1, 1, 1: counting starts
        // at index 1 and gives 1, 1, 2, 1, 2. A reset and a count on the same bar give 1.
        BlAllCalcNeeded = true
        // 카운트를 시작하고 초기화하는 조건
        val dArg1 = expr() ?: return null
        // 카운트할 조건
        val dArg2 = expr() ?: return null
        val length = min(dArg1.size, dArg2.size)
        val data = DVector(length)
        data.startIndex = XTR_MAXINT
        for (i in dArg1.startIndex until length) {
            if (dArg1.v[i] != 0.0) {
                data.startIndex = i
                var k: Int
                var l: Int
                k = data.startIndex
                val length1 = data.size
                l = 0
                while (k < length1) {
                    if (dArg1.get(k) != 0.0)
                        l = 0
                    if (dArg2.get(k) != 0.0)
                        l++
                    data.v[k] = l.toDouble()
                    k++
                }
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
        bHighest = _s.equals("highestsince", ignoreCase = true)
        // 일수 추출
        val dArg3 = expr() ?: return null
        // 조건
        val dArg1 = expr() ?: return null
        // 값 배열
        val dArg2 = expr() ?: return null
        val nOffSets = toInt(dArg3.get(0))
        // N below 1 records error 2 for the highest form and error 3 for the lowest form, and
        // returns null.
        if (nOffSets < 1) {
            if (bHighest)
                error(2)
            else
                error(3)
            return null
        }
        // Reading starts at the first nonzero condition from value's startIndex on; a negative
        // index returns null.
        val nInputStartIndex = dArg1.findFirstNonZeroIndex(dArg2.startIndex)
        if (nInputStartIndex < 0) {
            return null
        }
        val arraysize = min(dArg1.size, dArg2.size)
        val dVector = DVector(arraysize)
        var i = 0
        var k = nInputStartIndex
        // Finds the bar of the N-th nonzero condition: with conditions nonzero at 2, 4 and 5 and N
        // = 3, that bar is 5.
        while (k < arraysize) {
            if (dArg1.get(k) != 0.0){
                i++;
            }
            if (i == nOffSets) {
                dVector.startIndex = k
                bFound = true
                i = k
                break
            }
            k++
        }
        if (!bFound) {
            // With fewer than N true conditions, startIndex is set past the size so nothing is
            // shown.
            dVector.startIndex = arraysize + 1
            return dVector
        }

        // Here i is the position of the N-th true condition, so each result is written i -
        // nInputStartIndex bars after the bar it is computed from. With nInputStartIndex 2 and the
        // N-th true condition at 5, the value from bar 2 lands at 5. nReadEnd keeps those shifted
        // writes below arraysize.
        val nReadEnd = nInputStartIndex + arraysize - i
        var dExtreme: Double
        // dExtreme starts at 0.0; a nonzero condition at a bar restarts it from that bar's value.
        dExtreme = 0.0
        if (bHighest)
        {
            for (nReadIdx in nInputStartIndex until nReadEnd)
            {
            	if(dArg1.get(nReadIdx) == 0.0) // 조건이 만족되지 않으면 이전 결과값을 유지한다.
            		dExtreme = maxOf(dExtreme, dArg2.get(nReadIdx)) // 이전값 중에 큰값
                else 
                	dExtreme = dArg2.get(nReadIdx) // 조건이 만족되면 현재값으로 다시 시작한다.
                dVector.v[(nReadIdx + i) - nInputStartIndex] = dExtreme
            }

        }
        else
        {
        	for (nReadIdx in nInputStartIndex until nReadEnd)
            {
            	if(dArg1.get(nReadIdx) == 0.0) // 조건이 만족되지 않으면 이전 결과값을 유지한다.
            		dExtreme = minOf(dExtreme, dArg2.get(nReadIdx)) // 이전값 중에 작은값
                else 
                	dExtreme = dArg2.get(nReadIdx)         // 조건이 만족되면 현재값으로 다시 시작한다.
                dVector.v[(nReadIdx + i) - nInputStartIndex] = dExtreme
        	}

        }
        return dVector
    }

    /***************************************************************************************************
     * cci 지수을 구한다.
     ****************************************************************************************************/
    fun VF_cci(_s: String): DVector? {
    	// cci(n) takes the typical price (h + l + c) / 3, its n-bar average and the sum of
    	// absolute distances of the window's typical prices from that average. The result is (tp -
    	// avg) / (sum × 0.015 / n), which is (tp - avg) over 0.015 times the mean distance. For
    	// typical prices 10, 11, 12 and n = 3, avg is 11, the sum 2 and the result (12 - 11) /
    	// 0.01 = 100.
    	var m_nPeriod: Int = 0
        val dArg = expr()
        if (dArg != null) {
            m_nPeriod = toInt(dArg.get(0))
        }
        var startIndex : Int= c.startIndex
        val size:Int = c.size
        var result: DVector = DVector(size)
        var m_hlcDivided: DVector = DVector(size)
        var m_movingAvgs: DVector = DVector(size)

        // n below 1 gives error 15 and an unusable result.
        if (m_nPeriod < 1)
        {
            result.startIndex = XTR_MAXINT
            error(15)
            return result
        }

        var i = startIndex
        while (i < size) {
            //  Calculate HLC-divided
            m_hlcDivided.set(i, (h.get(i) + l.get(i) + c.get(i)) / 3.0)
            i++
        }
        m_hlcDivided.startIndex = startIndex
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
        // The average is seeded with the first full window at startIndex + n - 1 and then rolled:
        // each step adds the newest typical price and drops the one n bars back.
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
        m_movingAvgs.startIndex = loopStart
        result.startIndex = loopStart
        i = loopStart
        while (i < loopEnd) {
            var dStd = 0.0

            // Calculate mean deviation.
            for (j in i - m_nPeriod + 1..i) {
                dStd += abs((m_hlcDivided.get(j) - m_movingAvgs.get(i)))
            }
            // A window without spread gives 0 instead of dividing by zero.
            if (dStd == 0.0) {
                result.set(i, 0.0)
            } else {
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
        // nvi(x) starts at 100 on index 0. On bars where the volume field v is lower than on the
        // bar before, it adds x's percent change; other bars repeat the previous value. If x moves
        // from 100 to 102 while volume falls, the index gains 2. It walks from index 0 whatever
        // x's startIndex is.
        BlAllCalcNeeded = true

        val dArg = expr()

        if (dArg != null) {
            val size = dArg.size
            // An empty x returns null.
            if (size == 0) {
                return null
            }
            var dRet = DVector(size)

            dRet.size = size
            dRet.v[0] = 100.0

            var i = 1
            while (i < size) {
                if (v.get(i) < v.get(i - 1)) {
                    dRet.v[i] = (dRet.v[i - 1] + (dArg.v[i] - dArg.v[i - 1])
                            / abs(dArg.v[i - 1]) * 100)
                } else {
                    dRet.v[i] = dRet.v[i - 1]
                }
                i++
            }
            dRet.startIndex = dArg.startIndex
            return dRet
        }
        return null
    }

    /**
     * pvi(x) walks the same way as nvi but moves on bars where volume rose.
     */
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


            result.v!!.set(0, 100.0)
            etemp2 = 1
            while (etemp2 < etemp) {
                if (volume.get(etemp2) > volume.get(etemp2 - 1)) {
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

    /**
     * ad() takes no arguments. Starting from 0 at close's start it adds volume × (close - open) /
     * (high - low) per bar, so volume 1000, close - open = 2 and a range of 4 add 500. A bar with
     * no range repeats the previous value.
     */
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

    /**
     * pvt() starts at the first bar's volume and adds volume × (close - previous close) / previous
     * close: volume 1000 with close 100 to 102 adds 20. A previous close of 0 repeats the value.
     */
    fun VF_PVT(_s: String): DVector? {
        BlAllCalcNeeded = true

        var etemp = 0

        etemp = close.size

        val result: DVector? = DVector(etemp)

        result!!.startIndex = close.startIndex

        result.v!!.set(result.startIndex, volume.get(result.startIndex))
        var etemp2 = result.startIndex + 1
        val eLast = result.size
        while (etemp2 < eLast) {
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

    /**
     * linearregressionvalue(x, n, offset) and linearregressionslope(x, n) fit a line to each n-bar
     * window. Position runs backward, 0 for the newest bar and n - 1 for the oldest, and the
     * denominator is written with the opposite sign to the usual form, so m comes out as the slope
     * per bar forward in time.
     */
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

        // n below 1 gives error 16 and an unusable result.
        if (period < 1) {
            result.startIndex = XTR_MAXINT
            error(16)
            return result
        }

        // Closed forms of Σx and Σx² for x = 0..n-1: for n = 3 they are 3 and 5.
        val xSumInt = (period) * (period - 1) / 2.0
        val xSumSquareInt = (period) * (period - 1) * (2 * period - 1) / 6.0

        val denominator = (xSumInt * xSumInt) - (period.toDouble() * xSumSquareInt)

        esum = 0.0
        var etemp2 = vector.startIndex
        val etemp3 = vector.startIndex + period - 1
        // The running sum is primed with the first n - 1 values; the loop then adds the newest
        // value and drops the one n bars back.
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
            m = ((period * esum2) - (xSumInt * esum)) / (xSumInt * xSumInt - (period * xSumSquareInt))
            // n = 1 makes the denominator 0, so the slope becomes 0 and the value is the bar
            // itself.
            if (denominator == 0.0) m = 0.0 // period == 1 케이스 방어
            // c is the fitted value at the oldest bar, so c + m × (n - 1 - offset) is the fitted
            // value offset bars before the newest. For x = 1, 2, 3 and n = 3: Σy = 6, Σxy = 4, so
            // m = (12 - 18) / (9 - 15) = 1, c = 1, and with offset 0 the value is 3.
            c = (esum - m * xSumInt) / period

            if (isLinearRegressionValue) {
                eCon = c + m * (period - 1 - offset);
            } else {
                eCon = m;
            }

            result.v!!.set(etemp2, eCon);

            etemp2++;
        }

        return result;
    }

    /**
     * correlation(x, y, n) is the Pearson correlation of each n-bar window in population form,
     * covariance over the square root of both variances. Means come from rolling sums, while the
     * squared and cross sums are recomputed over the window on every bar. Output starts n - 1 bars
     * after the later of the two starts.
     */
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
        firstindex = max(xVector.startIndex, yVector.startIndex) + period - 1;

        result = (DVector(etemp))
        result!!.startIndex = firstindex

        // n below 1 gives error 17 and an unusable result.
        if (period < 1) {
            result.startIndex = XTR_MAXINT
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

            x = xSquareSum / period - (xmean * xmean)
            y = ySquareSum / period - (ymean * ymean)

            I = I / period - (xmean * ymean)


            // A window where either series is constant makes x × y zero, so the division there is
            // by zero.
            result.v!!.set(j, I / sqrt(x * y))
            j++
        }

        return result;
    }

    /**
     * rsquared(x, n) regresses each n-bar window of x on the absolute bar index and returns the
     * explained share Σ(fit - mean)² / Σ(x - mean)²; a window lying on a straight line gives 1.
     */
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


        // n below 1 gives error 18 and an unusable result.
        if (period < 1) {
            result.startIndex = XTR_MAXINT
            error(18)
            return result
        }


        var j = v1.startIndex
        val jLast = v1.size
        while (j < jLast) {
            esum = 0.0;
            esum2 = 0.0;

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
                esum += (xVector.get(i) - ymean).pow(2)

                esum2 += (m * i + c - ymean).pow(2)

                ++i
            }


            // A flat window, with no variance, repeats the previous result.
            if (esum == 0.0) result!!.v!!.set(j, result.get(j - 1))
            else result!!.v!!.set(j, esum2 / esum);
            ++j
        }


        return result;
    }

    /**
     * zigzag(p) marks swing highs and lows of the high and low series with one bar on each side,
     * each mark appearing the bar after its swing, then joins them with calcZigZag at p percent.
     */
    fun VF_ZigZag(_s: String): DVector? {


        var value = 0.0

        var tempval: DVector? = null
        var supres: DVector? = null
        var highs: DVector? = null
        var lows: DVector? = null


        BlAllCalcNeeded = true

        tempval = expr()
        if (tempval == null) return null

        value = tempval.get(0)

        highs = calcSwingHighLow(true, 1, high, 1, 2)
        lows = calcSwingHighLow(false, 1, low, 1, 2)
        if (highs == null || lows == null) return null


        supres = calcZigZag(value, highs, lows, high, low)

        return supres
    }


    /**
     * sar(af, max) is a parabolic SAR on highs and lows. The trend starts up when the second close
     * is above the first. hp is the extreme point and pro the previous SAR, and each bar's SAR is
     * pro + (hp - pro) × af. A new extreme raises af by the first argument up to max, so 0.02 and
     * 0.2 give 0.02, 0.04 … 0.2. Crossing price flips the trend, writes hp as that bar's SAR and
     * restarts af.
     */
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

        // The first five bars after close's start are left out of the result's range.
        result.startIndex = close.startIndex + 5


        status =
            if (close.get(close.startIndex + temp) > close.get(close.startIndex)) 1 else -1

        afstep = afinit


        // In a downtrend hp starts on the low and lp on the high, so lp is always the side the SAR
        // begins from.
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


            sar = pro + (hp - pro) * aftemp;
            pro = sar
            result.set(i, sar);


            if (status == 1) {
                // An uptrend reverses when the SAR rises above the bar's low; hp then becomes that
                // low, the first extreme of the downtrend.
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

    /**
     * csar works like sar but takes everything from closes. af starts and restarts at 0.02 instead
     * of the first argument, which only sets the step, and the second argument is the cap.
     */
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


        if (status == 1) {
            hp = close.get(close.startIndex);
            lp = close.get(close.startIndex);
        } else {
            hp = close.get(close.startIndex);
            lp = close.get(close.startIndex);
        }
        // hp and lp both start at the first close, so the seeded value is that close.
        result.set(close.startIndex + 1, hp + (lp - hp) * afstep)


        pro = lp;
        aftemp = 0.02 // 가속 계수 초기값

        i = close.startIndex + 2
        val iLast = close.size
        while (i < iLast) {


            sar = pro + (hp - pro) * aftemp;
            pro = sar
            result.set(i, sar);


            if (status == 1) {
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

    /**
     * rsi(n) on close: the first value, at close's start + n, averages the n gains and losses
     * before it, and later values smooth them as (previous × (n - 1) + current) / n. RSI is 100 ×
     * gain / (gain + loss), and 0 when both are 0. With n = 2 and closes 10, 11, 10 the first
     * value is 50. Returns null when close has no bar at start + n.
     */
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

        j = close.startIndex + period
        plus = 0.0;
        minus = 0.0;


        val result = DVector(etemp)
        result.startIndex = j
        if (j >= etemp) return null

        // 첫 값: period 동안 상승폭과 하락폭의 단순 평균
        while (i < period) {
            // Changes are taken backward from j over n pairs: close[j - i] minus close[j - i - 1]
            // for i = 0..n - 1.
            iTemp = close.get(j - i) - close.get(j - i - 1)
            if (iTemp >= 0) plus += iTemp
            else minus -= iTemp
            ++i
        }
        plus /= period
        minus /= period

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
                iTemp = 0.0
            }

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

    /**
     * avgif(x, n, cond) passes cond's first element to calcAvgIf as one number; any token other
     * than ')' after it is error 0.
     */
    fun VF_avgif(_s: String): DVector? {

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

        if (currTok == ")") {

            // expr 계산 시 데이터 전부 계산이 필요함을 표시
            BlAllCalcNeeded = true

            ret.calcAvgIf(scr, period, condition)

        } else return error(0);

        return ret
    }

    /**
     * Reads its arguments like avgif; calcStdevIf receives 0 and 0 as its second and third
     * arguments.
     */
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

        if (currTok == ")") {

            // expr 계산 시 데이터 전부 계산이 필요함을 표시
            BlAllCalcNeeded = true

            ret.calcStdevIf(scr, 0, 0, period, condition)

        } else return error(0)

        return ret
    }

    /**
     * Names for the token strings getToken produces. The parser compares currTok with the literal
     * strings, not with these constants, so changing a value here does not change parsing.
     */
    class TokenValue
    {
        companion object {
            const val  NONE  = ""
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
            const val VERT_TAB = "\\v"
        }
    }

    /**
     * linearregvalue(x, n) fits a least-squares line to each n-bar window, oldest bar at position
     * 0 and newest at n - 1, and evaluates it at the newest. For x = 1, 2, 3 and n = 3: Σx = 3,
     * Σx² = 5, Σy = 6, Σxy = 8, slope (24 - 18) / (15 - 9) = 1 and value 2 - 1 + 2 = 3.
     */
    fun VF_LinearRegValue(_s: String): DVector? {
        val param1: DVector = expr() ?: return null
        val param2: DVector = expr() ?: return null

        val dPeriod: Int = toInt(param2.get(0))
        val dLen = param1.size
        val dest = DVector(dLen)
        val daBx = DVector(dLen)
        dest.startIndex = param1.startIndex + dPeriod - 1
        daBx.startIndex = param1.startIndex + dPeriod - 1
        // n below 1 gives error 12 and an unusable result.
        if (dPeriod < 1) {
            dest.startIndex = XTR_MAXINT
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
                val j = dPeriod - 1 - (i - q)
                daSumBase += param1[q]
                dSum1 += param1[q] * (q - i.toDouble() + (dPeriod - 1))
                dSumBars += j
                dSumSqrBars += j * j


            } // q

            // With n = 1, or a window where dMul is not positive, the slot is left unwritten.
            if (dPeriod > 1) {
                val dMul: Int = dPeriod * dSumSqrBars - dSumBars * dSumBars
                if (dMul > 0) {
                    val dSlope = (dSum1 * dPeriod - dSumBars * daSumBase) / dMul
                    dest.v[i] =
                        daSumBase / dPeriod - dSumBars * dSlope / dPeriod +
                                dSlope * (dPeriod - 1)
                }
            }

        } // i
        return dest
    }

    /**
     * stderror(x, n) is the standard error of the regression of each window on positions 0..n - 1:
     * (Σ(y - ȳ)² - Sxy² / Sxx) / (n - 2), square-rooted. daSumX2 is the mean position (n - 1) / 2.
     * Only n above 2 is computed, and a window lying exactly on a line, with nothing left over,
     * leaves its slot unwritten.
     */
    fun VF_StdError(_s: String): DVector? {
        val param1: DVector = expr() ?: return null
        val param2: DVector = expr() ?: return null

        val dPeriod: Int = toInt(param2.get(0))
        val dLen = param1.size
        val dest = DVector(dLen)

        dest.startIndex = param1.startIndex + dPeriod - 1
        if (dPeriod < 1) {
            dest.startIndex = XTR_MAXINT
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
                        dTmp = (q - m - daSumX2)
                        dBarsMix2 += dTmp * dTmp
                        dBasesSqr += (param1[q] - daSumY) * (param1[q] - daSumY)
                        dBarsSqr  += (q - m - daSumX2) * (param1[q] - daSumY)
                    }
                }
                else
                    continue

                // dBarsSqr here is the cross sum Sxy and dBarsMix2 the position spread Sxx.
                dTmp = (dBasesSqr - dBarsSqr * dBarsSqr / dBarsMix2) / (dPeriod - 2)
                if( dTmp > 0.0 ) dest.v[i] = sqrt(dTmp)
            }
        } // i
        return dest
    }

    /**
     * supertrend(n, mult) smooths the range as previous × (1 - 1/n) + true range / n, seeded with
     * (h - l) / n at close's start. Bands sit at the bar's midpoint ± mult times that measure. A
     * final band keeps its previous value while the new basic band would loosen it and the
     * previous close stayed inside; otherwise it takes the basic band.
     */
    fun VF_SuperTrend(_s: String): DVector? {

        BlAllCalcNeeded = true

        val paramP1 = expr()
        if (paramP1 == null)
            return null
        val paramP2 = expr()
        if (paramP2 == null)
            return null
        val nAtrPeriod     = toInt(paramP1[0]) // atr_period
        // dAtrMultiplier keeps the multiplier as given, fractions included.
        val dAtrMultiplier = paramP2[0] // atr_multiplier

        val nTotalBarCount = max(0, c.size)
        val nStartIndex    = c.startIndex

        if (nAtrPeriod < 1) {
            return error(12)
        }
        val dest = DVector(nTotalBarCount)
        val startIdx = nStartIndex + nAtrPeriod
        // Too few bars: an empty result starting at start + n is returned.
        if (nTotalBarCount <= startIdx) {
            dest.startIndex = startIdx
            return dest
        }
        var dPrevFinalUpperBand = 0.0
        var dHighLowRange = 0.0
        var dTrueRangeShare = 0.0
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
        val tp1 = 1.0/nAtrPeriod
        smoothTrueRange.set( nStartIndex, (h[nStartIndex] - l[nStartIndex]) * tp1 )
        for( i in nStartIndex+1 until nTotalBarCount) {
            dHighLowRange = h[i] - l[i]
            dTrueRangeShare = max( max( dHighLowRange, abs( h[i] - c[i-1] )), abs( l[i] - c[i-1] )) * tp1
            smoothTrueRange.set( i, smoothTrueRange[i-1]*(1-tp1) + dTrueRangeShare )
        }

        // ==========================================================
        // Upper Band / Lower Band
        // ==========================================================
        for( i in nStartIndex+1 until nTotalBarCount) {
            basicUpperBand.set( i, (h[i]+l[i])/2 + dAtrMultiplier * smoothTrueRange[i] )
            basicLowerBand.set( i, (h[i]+l[i])/2 - dAtrMultiplier * smoothTrueRange[i] )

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
            // Both dCurSuperTrend and dPrevFinalUpperBand start at 0.0, so the first bar is
            // handled as if the line were on the upper band.
            dPrevFinalUpperBand = finalUpperBand[i]
        }
        dest.startIndex = startIdx

        // replace ruined rows with NA's 
        for (i in 0 until min(dest.v.size, dest.startIndex) ){
            dest.v[i] = Double.NaN
        }

        return dest
    }


    /**
     * dayvolume() gives every bar of a day that day's total volume, earlier bars included. Output
     * starts at the first day change, or at the data start when the scan reaches the last bar
     * without one. With rows 2–3 on one day and row 4, the last row, on the next, rows 2 and 3 get
     * v[2] + v[3] and row 4 gets v[4].
     */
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
        // Fewer than two bars: the single volume is copied.
        if(end < 2)
        {
            dest.startIndex = start
            dest.v[start] = v[start]
            return dest
        }

        offset = XTR_MAXINT
        for( row in start+1 until end)
        {
            val compday2 = m_dateUtil.execute(call, dateVector, row)
            if (oldcompday != compday2)
            {
                offset = row
                break
            }
            else if( row == end - 1 )
            {
                offset = start
                break
            }
            oldcompday = compday2
        }

        dest.startIndex = offset
        if (offset == XTR_MAXINT) {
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
        for( row in dest.startIndex + 1 until end)
        {
            val curCompDate = m_dateUtil.execute(call, dateVector, row)

            // The last row closes both the running day and the data: a new day gets only its own
            // volume, otherwise it is added to the running total before the fill.
            if( row == end - 1 )
            {
                if( todayDate != curCompDate )
                {
                    dest.v[row] = v[row]
                    calcResult(accFrom, row,  (v[accFrom] + accVal) )
                }
                else
                {
                    dest.v[row] = v[accFrom] + accVal + v[row]
                    calcResult(accFrom, row, dest.v[row])
                }
            }
            else if(todayDate != curCompDate)
            {
                calcResult(accFrom, row, (v[accFrom] + accVal) )
                accFrom = row
                accVal = 0.0
            }
            else
            {
                accVal += v[row]
            }
            todayDate = curCompDate
        }

        return dest
    }

    /**
     * predayvolume() starts at the second day change and shows each day the total volume of the
     * day before. With day B at rows 2–3, C at 4–5 and D at 6 as the last row, rows 4 and 5 get
     * v[2] + v[3] and row 6 gets v[4] + v[5].
     */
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
        r.startIndex = XTR_MAXINT
        var bfind = false

        var nDayCount = 0
        var start = 0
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

                // On the last row the previous day's total is shown if the row belongs to the
                // running day, otherwise the total of the day that just ended.
                if (k == end - 1) {
                    r[k] = if(firstday == curday)  prevTaret else curTaret
                }
                else if( firstday != curday)
                {
                    r[k] = curTaret
                    prevTaret = curTaret
                    curTaret = v[k]
                    firstday = curday
                    nAddDayCount++

                }
                else
                {
                    if (nAddDayCount > 0)
                        r[k] = prevTaret
                    curTaret += v[k]
                }
            }
        }

        return r
    }


    /**
     * npredayvolume(N): r collects day-change positions after a placeholder at index 0, and r2
     * collects each finished day's volume after its own placeholder. Output starts at change N +
     * 1: with changes at 10, 20, 30 and N = 1, bar 20 gets the volume of 10–19 and bar 30 that of
     * 20–29.
     */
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

        // Double.toInt turns NaN into 0, which is rejected with error 5 like any N below 1.
        val nPlusCount = param1[0].toInt()
        if (nPlusCount < 1) {
            dest.startIndex = XTR_MAXINT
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
        dest.startIndex = XTR_MAXINT
        var minusCount = 0
        for (i in startCompday until endCompday) {
            val curCompday = m_dateUtil.execute(calldatefuc, dateVector, i)
            if (startCompday2 != curCompday) { //값이 달라졌을때. 1개부터.
                r.v.add(i.toDouble())
                minusCount++
            }
            startCompday2 = curCompday
        }

        if (minusCount > nPlusCount) {

            dest.startIndex = r.v[nPlusCount + 1].toInt()

            var curtargetvol = 0.0
            var nAddDateCount = 0
            val firstChangeIndex = r.v[1].toInt()
            startCompday2 = m_dateUtil.execute(calldatefuc, dateVector, firstChangeIndex)
            curtargetvol = v[firstChangeIndex]

            for (row in firstChangeIndex + 1 until endCompday) {
                val curCompday = m_dateUtil.execute(calldatefuc, dateVector, row)
                if (row == endCompday - 1) {
                    var re = dest.v[row - 1]
                    if (startCompday2 != curCompday) {
                        r2.v.add(curtargetvol)
                        nAddDateCount++
                        re = r2.v[nAddDateCount - nPlusCount + 1]
                    }
                    dest.v[row] = re

                } else if (startCompday2 != curCompday)
                {

                    r2.v.add(curtargetvol)
                    curtargetvol = v[row]
                    nAddDateCount++
                    if (nAddDateCount > nPlusCount - 1)
                        dest[row] = r2[nAddDateCount - nPlusCount + 1]
                } else {
                    if (nAddDateCount > nPlusCount - 1)
                        dest[row] = dest[row - 1]
                    curtargetvol += v[row]
                }
                startCompday2 = curCompday
            }
        }


        return dest
    }
}
