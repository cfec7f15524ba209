/*
 * Formats raw display strings into text and colors. formatterD is the entry point: it takes the
 * date path, the number path, or a color-and-sign path, then applies the custom steps named in a
 * "|"-separated format string. Color, sign and custom formats are all split on "|" after
 * whitespace is removed, and the color slot is picked by the input's leading sign. A chosen color
 * is handed back through the v field of a P<Int> holder, with -1 meaning none. Most methods catch
 * their own exceptions, log through DLog, often show a system popup, and fall back to the input or
 * default text.
 */
package com.obvatro.manager

import android.graphics.Color
import com.obvatro.common.P
import com.obvatro.common.Util
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

object DFormatManager {
    /**
     * Object property, so one value is shared by every caller; starts at -1.
     */
    var viewId: Int = -1

    /**
     * 색상 포맷터
     */
    fun colorFormatterD(_inputString: String, _colorFormat: String): Int {
        // Stays -1 when no slot is chosen or the chosen text is not a color Color.parseColor
        // accepts.
        var color = -1

        if (_inputString.isNotEmpty() && _colorFormat.isNotEmpty()) {
            try {
                // Slot layout: 0 default, 1 for "+" input, 2 for "-" input, 3 for "+" input equal
                // to zero, 4 for "-" input equal to zero. With "red|blue|green", "+1.5" gives
                // blue, "-2" gives green and "7" gives red.
                val colorfs = _colorFormat.replace("\\s".toRegex(), "").split("|")
                var colorStr = ""

                // A "+" input with only one slot skips this branch and the "-" branch, and ends on
                // slot 0.
                if (_inputString.startsWith("+") && colorfs.size > 1) {
                    // toFloatOrNull is null for non-numeric text such as "+abc", which never
                    // equals 0f, so such input takes slot 1.
                    if (colorfs.size > 3 && _inputString.toFloatOrNull() == 0f) {
                        colorStr = colorfs[3]
                    } else {
                        colorStr = colorfs[1]
                    }
                } else if (_inputString.startsWith("-") && colorfs.size > 2) {
                    if (colorfs.size > 4 && _inputString.toFloatOrNull() == 0f) {
                        colorStr = colorfs[4]
                    } else {
                        colorStr = colorfs[2]
                    }
                } else if (colorfs.size > 0) {
                    colorStr = colorfs[0]
                } else {
                    return color
                }

                // An unknown color name throws IllegalArgumentException, caught below, so color
                // keeps -1.
                color = Color.parseColor(colorStr)
            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown color inputString :" + _inputString + ", colorFormat :" + _colorFormat, "colorFormatter")
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown color inputString :" + _inputString + ", colorFormat :" + _colorFormat, "colorFormatter")
                DLog.d(this, e.toString())
            }
        }
        return color
    }

    /**
     * 사용자 정의 포멧터
     */
    fun customFormatterD(_inputString: String, _customFormat: String, _colorFormat: String, _signFormat: String, _color: P<Int>): String {
        var customText = _inputString

        if (_customFormat.isNotEmpty()) {
            try {
                // Tokens run left to right and each sees the previous token's output, so
                // "show-zero|remove-zero" turns "+.50" into "+0.50" first; unknown tokens are
                // ignored.
                val customfs = _customFormat.replace("\\s".toRegex(), "").split("|")

                customfs.forEach {
                    when (it) {
                        "time-sep" -> customText = timeSepD(customText)                         // HHMMSSmil
                        "show-zero" -> customText = showZeroD(customText)                       // +.95
                        "global-stockcode" -> customText = globalStockcodeD(customText)         // A035720
                        "remove-zero" -> customText = removeZeroD(customText)
                        "display-star" -> customText = displayStarD(customText)                 // 별점
                    }
                }
                // Color is taken from the untransformed input, so the custom steps never change
                // which color slot is used.
                _color.v = colorFormatterD(_inputString, _colorFormat)

            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "customFormatter")
                DLog.d(this, e.toString())
                // Any failure returns the untouched input, dropping steps already applied.
                return _inputString
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "customFormatter")
                DLog.d(this, e.toString())
                return _inputString
            }
        }
        return customText
    }

    /**
     * 날짜 포맷터
     */
    fun dateFormatterD(_inputString: String, _dateFormat: String, _defaultValue: String): String {
        // Fallback result is the default value, or the input itself when no default is given.
        var dateString = _defaultValue
        if (dateString.isEmpty()) {
           dateString = _inputString
        }
        if (_inputString.isNotEmpty() && _dateFormat.isNotEmpty()) {
            var inputString = _inputString

            // Input made only of zeros, such as "00000000", is not parsed and returns the
            // fallback.
            if (inputString.replace("0", "").isNotEmpty()) {
                // Separators are removed so the parse pattern matches compact digits; "yyyy.MM.dd"
                // becomes "yyyyMMdd".
                val validString = removeCharacters(_dateFormat, " .,:()/-[]")
                var simpleFormat: DateFormat? = null
                try {
                    simpleFormat = SimpleDateFormat(validString)
                } catch (e: IllegalArgumentException) {
                    DLog.d(this, e.toString())
                    Util.showSystemPopup("IllegalArgumentException, simpleFormat :" + validString, "dateFormatter")
                }

                // Extra trailing characters are cut to the stripped pattern's length; a 14-digit
                // input against "yyyyMMdd" keeps its first 8.
                if (inputString.length > validString.length) {
                    inputString = inputString.substring(0, validString.length)
                }
                try {
                    // If the pattern failed to build, simpleFormat is null, date becomes "" and
                    // format("") throws, so the fallback is returned.
                    var date: Any? = simpleFormat?.parse(inputString)
                    if (date == null) {
                        date = ""
                    }
                    // Output uses the full pattern with separators restored, unlike the stripped
                    // parse pattern.
                    dateString = SimpleDateFormat(_dateFormat).format(date)

                } catch (e: IllegalArgumentException) {
                    Util.showSystemPopup("Exception Unknown _inputString :" + dateString, "dateFormatter")
                    DLog.d(this, e.toString())
                } catch (e: Exception) {
                    Util.showSystemPopup("Exception Unknown _inputString :" + dateString, "dateFormatter")
                    DLog.d(this, e.toString())
                }
            }
        }
        return dateString
    }

    /**
     * 별점 표시
     */
    fun displayStarD(_inputString: String): String {
        var starString = ""
        if (_inputString.isNotEmpty()) {
            try {
                // "3" gives "★★★"; "0" or a negative number gives ""; "4.5" throws
                // NumberFormatException and also gives "".
                val scrore = _inputString.toInt()
                for (i in 0 until scrore) {
                    starString = starString + "★"
                }
            } catch (e: NumberFormatException) {
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                DLog.d(this, e.toString())
            }
        }
        return starString
    }

    /**
     * 데이터 포멧 일괄 처리
     */
    fun formatterD(_inputString: String, _dateFormat: String, _numberFormat: String, _numberMultiple: String, _customFormat: String, _colorFormat: String, _signFormat: String, _defaultValue: String, _color: P<Int>): String {
        var inputString = _inputString

        // The date format wins: when both date and number formats are set, the number format is
        // ignored.
        if (_dateFormat.isNotEmpty()) {     // time-format
            inputString = dateFormatterD(inputString, _dateFormat, _defaultValue)
            if (_customFormat.isEmpty()) {
                return inputString
            }

        } else if (_numberFormat.isNotEmpty()) {     // num-format
            // numberFormatter also sets _color here; colorFormatterD is not called separately on
            // this path.
            inputString = numberFormatter(inputString, _numberFormat, _numberMultiple, _colorFormat, _signFormat, _defaultValue, _color)

        } else {
            if (_colorFormat.isNotEmpty()) {     // color-format
                _color.v = colorFormatterD(inputString, _colorFormat)
            }

            if (_signFormat.isNotEmpty()) {    // signForm
                inputString = signFormatterD(inputString, _signFormat)
            }
        }

        if (_customFormat.isNotEmpty()) {           // customFormat
            // A throwaway P(-1) is passed, so the custom step's color never overwrites _color; it
            // works on the already formatted text.
            inputString = customFormatterD(inputString, _customFormat, _colorFormat, _signFormat, P(-1))
        }

        return inputString
    }

    /* 요청 인자 Ex) A035720 */
    fun globalStockcodeD(_inputString: String): String {
        var afterString = _inputString

        if (_inputString.isNotEmpty()) {
            try {
                // Drops a one-character prefix when the code starts with h or s (any case), else
                // two characters: "H123" gives "123", and "A035720" gives "35720".
                var findIndex = 2
                val inputString = _inputString
                val stringLen = _inputString.length
                val firstStr = inputString[0].toString().lowercase(Locale.ROOT)

                if (firstStr == "h" || firstStr == "s") {
                    findIndex = 1
                } else if (firstStr == "f") {
                    findIndex = 2
                }

                // Input shorter than the prefix length is returned unchanged; input of exactly
                // that length gives "".
                if (stringLen >= findIndex) {
                    afterString = _inputString.substring(findIndex)
                }
            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "globalStockcode")
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "globalStockcode")
                DLog.d(this, e.toString())
            }
        }
        return afterString
    }

    /**
     * 유효하지 않은 문자 제거.
     */
    fun removeCharacters(_inputString: String, _chars: String): String {
        var outputString = _inputString
        val len = _chars.length
        // Every occurrence of each listed character is removed; " .,:" turns "yyyy.MM.dd" into
        // "yyyyMMdd".
        for (i in 0 until len) {
            outputString = outputString.replace(_chars[i].toString() + "", "")
        }
        return outputString
    }

    /**
     * 숫자 포맷터
     */
    fun numberFormatterD(_inputString: String, _numberFormat: String, _numberMultiple: String, _signFormat: String, _defaultValue: String): String {
        // No color format is passed and the color is written into a discarded P(0), so only the
        // text comes back.
        return numberFormatter(_inputString, _numberFormat, _numberMultiple, "", _signFormat, _defaultValue, P(0))
    }

    /**
     * 숫자 포맷터
     * @param _numberMultiple 곱해지는 값
     */
    fun numberFormatter(_inputString: String, _numberFormat: String, _numberMultiple: String, _colorFormat: String, _signFormat: String, _defaultValue: String, _color: P<Int>): String {
        // 기본 포맷
        var number = _defaultValue
        // Returned unchanged when the input is empty or an exception other than
        // NumberFormatException occurs.
        if (number.isEmpty()) {
            number = _inputString
        }
        var numUnit: String = ""
        var numDefaultFormat = "";

        // 마지막 # 또는 0 뒤의 문자열은 단위로 분리
        if (_numberFormat.isNotEmpty()) {

            // Text after the last '#' or '0' is split off as a unit: "#,##0.00%" gives pattern
            // "#,##0.00" and unit "%".
            _numberFormat.findLastAnyOf(listOf("#", "0"))?.let {
                val t = it.first + 1
                numUnit = _numberFormat.substring(t)
                if (numUnit.isNotEmpty()) {
                    numDefaultFormat = _numberFormat.substring(0, t)
                }
            }
            // With no '#' or '0', or nothing after the last one, the whole format is used as the
            // pattern.
            if (numDefaultFormat.isEmpty()) {
                numDefaultFormat = _numberFormat
            }
        }

        if (_inputString.isNotEmpty()) {
            var signc = ""
            if (_inputString.startsWith("-")) {
                signc = "-"
            }
            // Spaces, commas and all signs are removed, then a leading minus is restored: "+1,234"
            // gives "1234", "-1,234" gives "-1234".
            var numberString = signc + removeCharacters(_inputString, " ,+-")

            var positiveSign = ""
            var negativeSign = ""

            if (_signFormat.isNotEmpty()) {
                val signfs = _signFormat.replace("\\s".toRegex(), "").split("|")
                try {
                    val longNum = numberString.toDouble()
                    // Sign prefixes stay empty for zero, so zero is never shown as "+0" or "-0".
                    if (signfs.size > 0 && longNum != 0.0) {
                        positiveSign = if (signfs.contains("+")) "+" else ""
                        negativeSign = if (signfs.contains("-")) "-" else ""
                    }
                } catch (e: NumberFormatException) {
                    // Non-numeric input is returned as given, skipping the formatting and the
                    // default.
                    return _inputString
                } catch (e: Exception) {
                    Util.showSystemPopup("Exception Unknown numberString :" + numberString, "numberFormatter")
                }
            }

            try {
                // comma 제거
                var inputData = BigDecimal(numberString.replace(",", ""))
                // 소숫점을 "."으로 고정
                var dfs = DecimalFormatSymbols(Locale.KOREAN)
                // Fixes the decimal point as '.' and the grouping separator to Korean locale
                // symbols.
                dfs.decimalSeparator = '.'
                val df = DecimalFormat(numDefaultFormat, dfs)
                // Multiplier 1 is set explicitly, so scaling comes only from _numberMultiple.
                df.multiplier = 1
                // These prefixes replace the pattern's own prefix and minus sign; with sign format
                // "+" a negative value prints with no "-".
                df.positivePrefix = positiveSign
                df.negativePrefix = negativeSign
                // Truncates instead of rounding: 1.239 with "0.00" gives "1.23".
                df.setRoundingMode(RoundingMode.DOWN)

                if (_numberMultiple.isNotEmpty()) {
                    val num = BigDecimal(_numberMultiple)
                    // Product is truncated to the pattern's fraction digits: "12.56" times "10"
                    // with "0.0" gives 125.6.
                    inputData = inputData.multiply(num).setScale(df.getMaximumFractionDigits(), BigDecimal.ROUND_DOWN)
                }

                var isMinus = false
                if (_inputString.startsWith("-")) {
                    isMinus = true
                }
                // Color is set only for nonzero values or inputs with an explicit sign; an
                // unsigned zero leaves _color untouched.
                if (inputData.compareTo(BigDecimal("0")) != 0 || _inputString.startsWith("+") || isMinus) {
                    _color.v = colorFormatterD(_inputString, _colorFormat)
                }
                number = df.format(inputData)

                // With ".#" in the format and no multiplier, the input's own fraction digits replace
                // the formatted fraction verbatim. For example, "1.50" stays "1.50".
                if (_numberFormat.contains(".#") && _numberMultiple.isEmpty()) {
                    val strSplits = _inputString.split(".")
                    // Input without exactly one "." is left as formatted; when the formatted text
                    // has no fraction, the input fraction is appended.
                    if (strSplits.size == 2) {
                        val strNSplits = number.split(".")
                        if (strNSplits.size == 2) {
                            number = strNSplits[0] + "." + strSplits[1]
                        } else {
                            number = number + "." + strSplits[1]
                        }
                    }
                }

                // Unit suffix goes back after the number, so "%" is shown without DecimalFormat
                // scaling by 100.
                number = StringBuilder().append(number + "").append(numUnit).toString()

                // Because the prefix was overridden above, a literal first character of the
                // format, such as "$" in "$#,##0", is put back when the result doesn't start with
                // it.
                val fTxt = _numberFormat.substring(0, 1)
                if (fTxt != "#" && fTxt != "0") {
                    val checkFTxt = number.substring(0, 1)
                    if (fTxt != checkFTxt) {
                        number = fTxt + number
                    }
                }

                // With format "+#,##0" and sign format "+", input "-1234" gets no negative prefix,
                // the "+" is prepended above, and this turns "+1,234" into "-1,234".
                if (isMinus && number.startsWith("+")) {
                    number = number.replaceFirst("+", "-")
                }

            } catch (e: NumberFormatException) {
                return _inputString
            } catch (e: Exception) {
                // The result keeps whatever number held when the exception occurred.
                DLog.d(this, e.toString())
            }
        }
        return number
    }

    /**
     * 두 자리마다 시간 구분자(:) 삽입
     */
    fun timeSepD(_inputString: String): String {
        var timeString = ""
        if (_inputString.isNotEmpty()) {
            try {
                val inputString = _inputString
                val stringLen = inputString.length

                for (i in 0 until stringLen) {
                    // A colon goes before each even index: "093015" gives "09:30:15", and odd
                    // length "12345" gives "12:34:5".
                    if (i != 0 && i % 2 == 0) {
                        timeString += ":"
                    }
                    timeString += inputString[i]
                }
            } catch (e: IndexOutOfBoundsException) {
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                DLog.d(this, e.toString())
            }
        }
        return timeString
    }

    /**
     * 0 제거
     */
    fun removeZeroD(_inputString: String): String {
        var customString = _inputString
        if (_inputString.isNotEmpty()) {
            try {
                val inputString = _inputString
                val stringLen = inputString.length

                var appendString = ""
                var zeroString = ""

                // Leading zeros, commas and percent signs are skipped until a decimal mark or
                // another character; a leading sign is kept.
                for (i in 0 until stringLen) {
                    val char = inputString[i].toString()

                    // +, -표시, 뒤에 오는 zero 표시 안하기 위해
                    if (i == 0 && (char == "+" || char == "-")) {
                        appendString = char
                    } else if (char == "0" || char == "," || char == "%") {
                    } else if (char == "." || char == "'") {
                        // Steps back one character to keep the zero before the point: "000.50"
                        // gives "0.50", "+00.5" gives "+0.5".
                        var index = 0
                        if (i > 0) {
                            index = i - 1
                        }
                        zeroString = appendString + _inputString.substring(index)
                        break
                    } else {
                        // Commas after the first significant digit are kept: "+001,234" gives
                        // "+1,234".
                        zeroString = appendString + _inputString.substring(i)
                        break
                    }
                }

                // %포함시
                if (zeroString.contains("%")) {
                    // With a percent sign, only "0.00" after removing "%" counts as zero, so
                    // "0.00%" gives "".
                    val noParenthesisString = zeroString.replace("%", "")
                    if (noParenthesisString == "0.00") {
                        customString = ""
                    } else {
                        customString = zeroString
                    }
                } else {
                    // 0.00050 같은 값이 있을 수 있음.
                    val valueData = zeroString.toDoubleOrNull()
                    if (valueData == 0.0) {
                        customString = ""
                    } else {
                        customString = zeroString
                    }
                }

            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "removeZero")
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "removeZero")
                DLog.d(this, e.toString())
            }
        }
        return customString
    }

    /**
     * 0 표시
     */
    fun showZeroD(_inputString: String): String {
        var customString = _inputString
        if (_inputString.isNotEmpty()) {
            try {
                val inputString = _inputString
                val stringLen = inputString.length
                var phrase = ""
                if (stringLen > 0) {
                    val first = inputString[0].toString()
                    // ".95" gives "0.95"; "+.95" and "-.95" get the zero after the sign; every
                    // other input is returned unchanged.
                    if (first == ".") {
                        phrase = "0$inputString"
                    } else if (stringLen > 1) {
                        val second = inputString[1].toString()
                        if ((first == "+" || first == "-") && second == ".") {
                            val stringBuffer = StringBuffer(customString)
                            if (first == "+") {
                                stringBuffer.insert(1, "0")
                            } else if (first == "-") {
                                stringBuffer.insert(1, "0")
                            }
                            phrase = stringBuffer.toString()
                        }
                    }
                    if (phrase.isNotEmpty()) {
                        customString = phrase
                    }
                } else {
                    customString = "0"
                }

            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "showZero")
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "globalStockcode")
                DLog.d(this, e.toString())
            }
        }
        return customString
    }

    // 부호 간단 포멧터
    fun signFormatterD(_inputString: String, _signFormat: String): String {
        var signString = _inputString
        var inputString = _inputString
        if (_inputString.isNotEmpty()) {
            try {
                var signfs = mutableListOf<String>()
                var positiveSign = ""
                var negativeSign = ""

                // One leading "+" and then one "-" are removed before a sign is re-added.
                inputString = _inputString.removePrefix("+").removePrefix("-")
                if (_signFormat.isNotEmpty()) {
                    signfs = _signFormat.replace("\\s".toRegex(), "").split("|").toMutableList()
                }

                if (signfs.size > 0) {
                    // A sign comes back only when the format lists it and the input carried it:
                    // "-5" with "+" gives "5", "+5" with "+|-" gives "+5".
                    positiveSign = if (signfs.contains("+") && _inputString.startsWith("+")) "+" else ""
                    negativeSign = if (signfs.contains("-") && _inputString.startsWith("-")) "-" else ""
                }
                signString = positiveSign + negativeSign + inputString

            } catch (e: IllegalArgumentException) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "signFormatter")
                DLog.d(this, e.toString())
            } catch (e: Exception) {
                Util.showSystemPopup("Exception Unknown inputString :" + _inputString, "signFormatter")
                DLog.d(this, e.toString())
            }
        }
        return signString
    }
}
