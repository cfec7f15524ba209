/*
 * Reads single fields out of a Date and builds or parses timestamp strings, using Calendar and
 * SimpleDateFormat in the device's default time zone and locale. Each getter wraps its Date in a
 * fresh Calendar and reads one field.
 */
package com.obvatro.common.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/*
    DDateUtil

    : Custom Date Api
*/
object DDateUtil {
    /**
     * Fourteen digits from year down to second with no separators. parseDateString substitutes
     * this string for blank input, so its pattern must read this layout for that case to parse.
     */
    fun getCurrentDateTime(): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
        return dateFormat.format(Date())
    }

    fun getDayFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        return cal.get(Calendar.DAY_OF_MONTH)
    }

    fun getDaysFromSelectedYearMonth(year: Int, month: Int) : Int {
        // Month is 1-based here. A negative year or a month below 1 returns 31 without consulting
        // the calendar.
        return if(year < 0 || month < 1) {
            31
        } else {
            val cal = Calendar.getInstance()
            // Setting day 1 keeps today's day of month from rolling the date past a short month.
            // Month 2 sets Calendar month 1, February, so the maximum is 28 or 29.
            cal.set(year, month-1, 1)
            cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
    }

    fun getHourFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        return cal.get(Calendar.HOUR_OF_DAY)
    }

    fun getMinuteFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        return cal.get(Calendar.MINUTE)
    }

    fun getMonthFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        // Calendar.MONTH counts from 0, so adding 1 returns 1 to 12.
        return cal.get(Calendar.MONTH) + 1
    }

    fun getSecondFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        return cal.get(Calendar.SECOND)
    }

    fun getYearFromDate(_date : Date) : Int {
        val cal : Calendar = Calendar.getInstance()
        cal.time = _date
        return cal.get(Calendar.YEAR)
    }

    fun parseDateString(_pattern: String, _date: String): Date {
        // Starts as the current time, so an unparseable string returns now. Slashes are stripped
        // from the input before parsing, so the pattern must contain none.
        var dateVal = Date()
        val dateStr = if(_date.isBlank()) getCurrentDateTime() else _date
        try {
            dateVal = SimpleDateFormat(_pattern).parse(dateStr.replace("/", ""))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateVal
    }
}
