package com.obvatro.heromts.chart.calculator

import java.util.ArrayList
import java.util.Locale

class DCalc {
    private var count = 0
    private var currTok = ""
    private var nameString = ""
    private var numberValue = Double.NaN
    private var m_expression = ""
    private var m_curPtr = 0

    class DName {
        var nameString: String = ""
        var value: DVector? = DVector()
    }

    private var nameTbl = ArrayList<DName>()
    private var d = DVector()

    private var returnValue = DVector()

    // Primary expressions + Unary operations => Primary operations
    private fun prim(): DVector? {
        count++
        when (currTok) {
            "0" -> {
                // The token after the name is read first. A single "=" makes this an assignment;
                // "==" is a separate token and falls through to the lookup below.
                if (getToken() == "=") {
                    // insert returns the existing entry when the name is already known, so
                    // reassigning keeps one entry per name. A new name holds DVector(1) until
                    // expr() finishes, so a self-reference such as "x = x + 1" reads that
                    // placeholder.
                    val n = insert(nameString)
                    getToken()
                    n?.value = expr()
                    return n?.value
                }

                // Names in the table are looked up before any built-in category, so a
                // user-assigned name shadows a vector, data, math, user, time or method name
                // spelled the same way, ignoring case.
                val n = look(nameString)

                // A known name, optionally indexed with ( )
                if (n != null) {
                    val d = look(nameString)?.value
                    if (currTok == "(") {
                        getToken() // Get next token
                        val v = expr()

                        if (currTok == ")") {
                            getToken()
                            // The index is the first element of the bracketed expression, or 0
                            // when the expression produced null.
                            val idx = toInt(v?.get(0) ?: 0.0)
                            return d?.ref(idx)
                        } else return error(7)
                    } else return d
                } else {
                    // Handle vector functions
                    if (isVectorFunction(nameString)) {
                        val n = nameString
                        return if (currTok == "(") {
                            getToken() // get the next token
                            var v = processVectorFunction(n)

                            // A trailing ", expr" after a vector function's arguments selects one
                            // element of the result through ref.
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
                        val v = processDataVariable(nameString)
                        if (currTok == "(") {
                            getToken()
                            val t = expr()

                            if (currTok == ")") {
                                getToken()
                                val idx = toInt(t?.get(0) ?: 0.0)

                                // Only data variables reject a negative index (error 9). Indexes
                                // on table names and vector functions are passed to ref unchecked.
                                return if (idx >= 0) {
                                    v?.ref(idx)
                                } else return error(9)
                            } else return error(7)
                        } else return v
                    }

                    // Handle function commands here
                    if (isMathFunction(nameString)) {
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
                            val v = processTimeFunction(n)
                            if (currTok == ")") {
                                getToken() // Get next token
                                v
                            } else return error(7) // Parenthesis
                        } else return error(8) // Function name
                    }

                    // Handle method variables here
                    if (isMethodVariable(nameString)) {
                        // Korean and English method names map to the same code: 0 through 5, with
                        // 6 for any other method variable. English names are compared
                        // case-insensitively; Korean names are compared exactly.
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

                        // A fresh DVector replaces returnValue on each call, so a result returned
                        // earlier is not changed by a later one.
                        returnValue = DVector(r)
                        return returnValue
                    } else return error(10)
                }
            }

            "1" -> {
                getToken()
                return DVector(1.0 * numberValue)
            }

            "2" -> {
                return DVector(1)
            }

            "(" -> {
                getToken()
                val r = expr()

                return if (currTok == ")") {
                    getToken()
                    r
                } else return error(7)
            }

            "-" -> {
                // prim applies the negation to the next primary only, not to a whole following
                // expression.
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
                // One character is consumed before the error, so the next read starts past the bad
                // character.
                if (charAt(m_expression, m_curPtr) != null) {
                    m_curPtr++
                }
                return error(10)
            }
        }
    }

    // Get a character
    private fun charAt(s: String, i: Int): Char? {
        // Returns null at or past the end; callers rely on null to detect end of input. Only
        // non-negative i is passed.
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
                            // A '/' that does not start a comment is taken as the current token
                            // and consumed, so skipWhite can change currTok.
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
        // At the end of the input, currTok becomes "", which prim reports as error(10).
        var c = charAt(m_expression, m_curPtr) ?: run {
            currTok = ""
            return ""
        }

        when (c) {
            ';' -> {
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
                val n = charAt(m_expression, m_curPtr + 1) ?: run {
                    currTok = c.toString()
                    m_curPtr++
                    return currTok
                }

                when (n) {
                    '/' -> {
                        // The pointer stops on the '\n', and the recursive getToken consumes it as
                        // whitespace. A comment on the last line runs to the end of the input.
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
                // '/' is not listed here because it is handled above as a possible comment start.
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
                if (charAt(m_expression, m_curPtr + 1) == '&') {
                    // "&&" and "||" are reduced to the one-character tokens "&" and "|". The words
                    // and/or/not and their Korean equivalents below yield the same tokens.
                    m_curPtr += 2
                    currTok = "&"
                    return "&"
                }
                error(11)
            }

            '|' -> {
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
                        // "<>" is another spelling of "!=" and yields the same token.
                        m_curPtr += 2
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
                // Token "1" marks a number whose value is left in numberValue. Token "0" marks a
                // name left in nameString.
                numberValue = getNumber()
                currTok = "1"
                return currTok
            }

            else -> {
                if (c.isLetter()) {
                    val me = getName()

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
                            nameString = me
                            currTok = "0"
                            return currTok
                        }
                    }
                } else {
                    if (charAt(m_expression, m_curPtr + 1) == null) {
                        currTok = ";"
                        return currTok
                    }

                }
            }
        }
        // Any character not handled above ends the token stream here as ";" without advancing
        // m_curPtr. This includes a single '&' or '|' after error(11), and both branches of the
        // non-letter case.
        currTok = ";"
        return currTok
    }

    /*******************************************************
     * Get the name
     ******************************************************/
    private fun getName(): String {
        var c: Char?
        var me = ""

        c = charAt(m_expression, m_curPtr) ?: return me

        if (c.isLetter()) {
            // c is non-null here because the null case returned above. A name starts with a letter
            // (any script, Hangul included) and continues with letters, digits or '_'. A leading
            // digit or '_' never starts a name.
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
        // Lookup and insert share the case-insensitive match, so "Abc" and "abc" are one entry.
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
        // Case folding uses the device default locale, so matching can vary by locale, for example
        // with dotted and dotless i. The method-name checks below use Locale.ROOT instead.
        val klo = me.lowercase(Locale.getDefault())

        for (n in nameTbl) {
            val klo1 = n.nameString.lowercase(Locale.getDefault())

            if (klo1 == klo) {
                return n
            }
        }
        return null
    }
}
