/*
 * Builds a row of scrolling wheels that let the user pick a date, a time or an item from a custom
 * list, and reports each pick to the core. updatePickerFormatDate reads the format and start date
 * from the attributes and fills pickerDataArray with one PickerData per format key, in the order
 * the keys appear in the format. updateNumberPickerView then turns each entry into a
 * NumberPickerView whose id is its index. onValueChange keeps the year, month, day and other
 * fields in step with the wheels, limits the day wheel again after a year or month change, and
 * sends the selection as JSON. dateD joins the wheel values into one digit string, and onLayout
 * writes that string back as the start date when it differs from the one read after the last
 * rebuild.
 */
package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DDateUtil
import com.obvatro.component.attributes.DDatePickerAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.type.DValue
import com.obvatro.component.numberpicker.NumberPickerView
import com.obvatro.manager.DLog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Measures and places its wheels side by side itself in onMeasure and onLayout, and acts as the
 * value listener of every wheel it creates.
 */
class DDateTimePicker : DBaseViewGroupComponent, NumberPickerView.OnValueChangeListener {

    /**
     * Describes one wheel before it is built. type is a Calendar field constant or
     * Constants.keyCustomData, value is the start selection between minValue and maxValue, and
     * displayValues holds the shown texts. A null tail becomes an empty hint.
     */
    inner class PickerData(
        var type: Int,
        var value: Int, // default value
        var minValue: Int,
        var maxValue: Int,
        var displayValues: Array<String>,
        tail: String?,
        var tailType: String
    ) {
        var hintText = tail ?: ""
    }

    object Constants {
        /**
         * Type tag of the single wheel built from customDataList. 100 lies outside the Calendar
         * field constants used for the other wheels, so the branches in onValueChange cannot mix
         * them up.
         */
        const val keyCustomData = 100
        /**
         * Format value that switches to custom-list mode. It is compared against the lowercased
         * format in updatePickerFormatDate, but exactly in replaceFormatter.
         */
        const val keyCustom = "custom"
    }

    // -------------------------------
    constructor() : this(App.instance)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    // =========
    private val pickerArray: ArrayList<NumberPickerView> = ArrayList()
    /**
     * Gap between two wheels in px. During onMeasure it first holds the total of all gaps, then
     * the per-gap value that onLayout adds after each wheel.
     */
    private var lineSpacePx = 0
    /**
     * Index of the day wheel, or -1 when the format has no day; resetDay does nothing while it is
     * -1.
     */
    private var dayPickerIndex = -1
    private var componentOperator: BaseCompOperator? = null
    private var mAttributes: DDatePickerAttributes? = null
    private val pickerDataArray: ArrayList<PickerData> = ArrayList()
    /**
     * year to second hold the start date's fields and then each wheel's value as it turns.
     * clearData sets them back to -1 before every rebuild, and a field keeps -1 when the format
     * has no key for it.
     */
    private var year = -1
    private var month = -1
    private var day = -1
    private var hour = -1
    private var minute = -1
    private var second = -1
    /**
     * AM or PM in English symbols, taken from the start date or from the AM/PM wheel.
     */
    private var am_pm = ""
    /**
     * The dateD string read right after the last rebuild; onLayout compares it with the current
     * wheel string.
     */
    private var initDate = ""
    /**
     * Items of the custom wheel, set through setCustomDataListD. customIndex is the selected item
     * and is pulled back to 0 when it falls outside the list.
     */
    private var customDataList: Array<String>? = null
    private var customIndex = 0


    /**
     * Rebuilds pickerDataArray from scratch out of attrs().format and attrs().date. The date is
     * parsed only when it is not empty and the format is not the custom key; otherwise, or on any
     * parse failure, the current time is used.
     */
    private fun updatePickerFormatDate() {
        clearData()
        val currentDate = Date()
        val set_date =
            if (attrs().date.isNotEmpty() && attrs().format.lowercase(Locale.ROOT) != DDateTimePicker.Constants.keyCustom) {
                val parser = SimpleDateFormat(
                    attrs().format.replace("MMMM", "MM"),
                    Locale.ROOT
                )
                try {
                    parser.parse(attrs().date)!!
                } catch (e: ParseException) {
                    // A picker value string has no separators, so it is read again with only the
                    // pattern letters.
                    try {
                        // For a format such as yyyy-MM-dd the retry pattern is yyyyMMdd, so a
                        // dateD string whose month is 3 and day is 7 ends in 0307 and still
                        // parses.
                        SimpleDateFormat(parser.toPattern().filter { it.isLetter() }, Locale.ROOT)
                            .parse(attrs().date)!!
                    } catch (e2: Exception) {
                        DLog.e(this, "formatter Error attrs().date: ${attrs().date}, formatter: $parser")
                        // Falling back to now keeps every wheel's start value valid.
                        currentDate
                    }
                }
            } else {
                currentDate
            }

        // Reused for each key with a one-field pattern, to pull that field out of the start date
        // as a number.
        val tempFormat = SimpleDateFormat()
        val tailType = attrs().tailType
        if (attrs().format.lowercase(Locale.ROOT) == DDateTimePicker.Constants.keyCustom) {
            // Custom mode builds at most one wheel, over the indices of customDataList. With a
            // null or empty list no wheel is built at all.
            customDataList?.let { list ->
                if (list.isNotEmpty()) {
                    customIndex = if (customIndex in list.indices) customIndex else 0
                    pickerDataArray.add(
                        PickerData(
                            Constants.keyCustomData,
                            customIndex,
                            0,
                            list.size - 1,
                            list,
                            getTailData(0),
                            tailType
                        )
                    )
                }
            }
            // Leaves before the key scan, so no date field or date wheel is set up in custom mode
            // and the final log is skipped.
            return
        } else {
            // Each found key is paired with its position in the format, so the wheels can follow
            // the format's left-to-right order.
            val keyList = ArrayList<Pair<String, Int>>()
            val formatString = attrs().format
            listOf("yyyy", "MMMM", "MM", "dd", "hh", "HH", "mm", "ss", "a").forEach { key ->
                val index = when (key) {
                    "yyyy", "dd" -> formatString.lowercase(Locale.ROOT).indexOf(key)
                    else -> formatString.indexOf(key)
                }
                if (index != -1) {
                    // MM is also a substring of MMMM, so it is dropped when the long form is
                    // present; otherwise a second month wheel would be built.
                    if (key == "MM" && formatString.contains("MMMM")) {
                        // skip MM if MMMM
                    } else {
                        keyList.add(Pair(key, index))
                    }
                }
            }
            if(keyList.size > 1) {
                // Sorting by position gives the wheel order. For dd/MM/yyyy the wheels come out as
                // day, month, year.
                keyList.sortBy { it.second }
            }

            keyList.forEach { pair ->
                val key = pair.first
                when (key) {
                    "yyyy" -> {
                        tempFormat.applyPattern("yyyy")
                        year = tempFormat.format(set_date).toInt()
                        // The year range is widened to include the start year, so the start value
                        // always lies on the wheel. For example, a 2000 to 2010 range with a start
                        // year of 2015 becomes 2000 to 2015.
                        attrs().minYear = Math.min(attrs().minYear, year)
                        attrs().maxYear = Math.max(attrs().maxYear, year)
                        pickerDataArray.add(
                            PickerData(
                                Calendar.YEAR,
                                year, // default value
                                attrs().minYear,
                                attrs().maxYear,
                                ((attrs().minYear..attrs().maxYear).map {
                                    it.toString()
                                }).toTypedArray(),
                                getTailData(0),
                                tailType
                            )
                        )
                    }

                    "MMMM" -> {
                        tempFormat.applyPattern("MM")
                        // The value runs 1 to 12 as in the MM branch; only the shown texts differ.
                        month = tempFormat.format(set_date).toInt()
                        pickerDataArray.add(
                            PickerData(
                                Calendar.MONTH,
                                month,
                                1,
                                12,
                                (1..12).map {
                                    // Day 1 is set so that a month shorter than today's day number
                                    // cannot roll over into the next month when its English name
                                    // is formatted.
                                    Calendar.getInstance().apply {
                                        set(Calendar.DATE, 1)
                                        set(Calendar.MONTH, it-1)
                                    }.let { cal ->
                                        SimpleDateFormat("MMMM", Locale.ENGLISH).format(cal.time)
                                    }
                                }.toTypedArray(),
                                getTailData(1),
                                tailType
                            )
                        )
                    }

                    "MM" -> {
                        tempFormat.applyPattern("MM")
                        month = tempFormat.format(set_date).toInt()
                        pickerDataArray.add(
                            PickerData(
                                Calendar.MONTH,
                                month,
                                1,
                                12,
                                (1..12).map { it.toString() }.toTypedArray(),
                                getTailData(1),
                                tailType
                            )
                        )
                    }

                    "dd" -> {
                        tempFormat.applyPattern("dd")
                        day = tempFormat.format(set_date).toInt()
                        // The wheel's upper limit is the day count DDateUtil gives for the year
                        // and month set so far. The texts always cover 1 to 31, so the same list
                        // serves any limit resetDay sets later.
                        val maxDay = DDateUtil.getDaysFromSelectedYearMonth(year, month)
                        pickerDataArray.add(
                            PickerData(
                                Calendar.DAY_OF_MONTH,
                                day,
                                1,
                                maxDay,
                                (1..31).map { it.toString() }.toTypedArray(),
                                getTailData(2),
                                tailType
                            )
                        )
                        // Remembers the day wheel's position for resetDay. It is read right after
                        // the add, so it is the day entry's own index.
                        dayPickerIndex = pickerDataArray.lastIndex
                    }

                    "hh" -> {
                        tempFormat.applyPattern("hh")
                        // hh yields 01 to 12, and % 12 maps that onto the 0 to 11 wheel: 12 gives
                        // 0 and 11 stays 11.
                        hour = tempFormat.format(set_date).toInt() % 12
                        pickerDataArray.add(
                            PickerData(
                                Calendar.HOUR,
                                hour,
                                0,
                                11,
                                (0..11).map { it.toString() }.toTypedArray(),
                                getTailData(3),
                                tailType
                            )
                        )
                    }

                    "HH" -> {
                        tempFormat.applyPattern("HH")
                        // HH already yields 0 to 23, which matches this wheel's range.
                        hour = tempFormat.format(set_date).toInt()
                        pickerDataArray.add(
                            PickerData(
                                Calendar.HOUR,
                                hour,
                                0,
                                23,
                                (0..23).map { it.toString() }.toTypedArray(),
                                getTailData(3),
                                tailType
                            )
                        )
                    }

                    "mm" -> {
                        tempFormat.applyPattern("mm")
                        minute = tempFormat.format(set_date).toInt()
                        pickerDataArray.add(
                            PickerData(
                                Calendar.MINUTE,
                                minute,
                                0,
                                59,
                                (0..59).map { it.toString() }.toTypedArray(),
                                getTailData(4),
                                tailType
                            )
                        )
                    }

                    "ss" -> {
                        tempFormat.applyPattern("ss")
                        second = tempFormat.format(set_date).toInt()
                        pickerDataArray.add(
                            PickerData(
                                Calendar.SECOND,
                                second,
                                0,
                                59,
                                (0..59).map { it.toString() }.toTypedArray(),
                                getTailData(5),
                                tailType
                            )
                        )
                    }

                    "a" -> {
                        // English symbols are used, so this text is "AM" or "PM" whatever the
                        // device language. checkAMPM maps it to 0 or 1.
                        am_pm = SimpleDateFormat("a", Locale.ENGLISH).format(set_date)
                        // The shown texts come from ampmTextList, while the value stays 0 for AM
                        // and 1 for PM whatever texts are shown.
                        ArrayList<String>().apply {
                            attrs().ampmTextList.map {
                                add(it)
                            }
                            // A format that begins with a puts the AM/PM wheel first.
                            if (attrs().format.startsWith("a")) {
                                pickerDataArray.add(0, PickerData(
                                    Calendar.AM_PM,
                                    checkAMPM(am_pm),
                                    0,
                                    1,
                                    toTypedArray(),
                                    getTailData(6),
                                    tailType
                                ))
                            } else {
                                pickerDataArray.add(PickerData(
                                    Calendar.AM_PM,
                                    checkAMPM(am_pm),
                                    0,
                                    1,
                                    toTypedArray(),
                                    getTailData(6),
                                    tailType
                                ))
                            }
                        }
                    }
                }
            }
        }

        DLog.e(this, "### $year $month $day $hour $minute $second $am_pm")
    }

    /**
     * Maps an AM/PM text to the wheel value: 0 for AM and for the one other listed text, and 1 for
     * anything else, including an empty string.
     */
    private fun checkAMPM(_ampm: String) : Int{
        return if (_ampm == "AM" || _ampm == "\uc624\uc804") 0 else 1
    }

    /**
     * Empties both lists and resets the date fields so each rebuild starts fresh. am_pm and the
     * custom list state are kept.
     */
    private fun clearData() {
        pickerArray.clear()
        pickerDataArray.clear()
        dayPickerIndex = -1
        year = -1
        month = -1
        day = -1
        hour = -1
        minute = -1
        second = -1
    }

    /**
     * Returns the hint for one slot of the tail list: 0 for year or the custom item, 1 month, 2
     * day, 3 hour, 4 minute, 5 second and 6 AM/PM. A slot past the end of the list gives an empty
     * string.
     */
    private fun getTailData(index: Int): String {
        if (attrs().tailList.size > index) {
            return attrs().tailList[index]
        }
        return ""
    }

    // -------------------------------
    override fun applyTagAttributes() {
        // Copies each raw D attribute that is set into its typed field. Where the raw value is
        // null, the field keeps its earlier value.
        super.applyTagAttributes()
        val attrs = this.attrs()

        if (attrs.dateD != null) {
            attrs.date = attrs.dateD!!
        }
        if (attrs.formatD != null) {
            attrs.format = attrs.formatD!!
            // Formats are stored in lowercase form, so YYYY-MM-DD is kept as yyyy-MM-dd for
            // parsing; the formatD getter turns it back on read.
            attrs.format = replaceFormatter(attrs.format, true)
        }
        if (attrs.tailTypeD != null) {
            attrs.tailType = attrs.tailTypeD!!
        }
        if (attrs.tailListD != null) {
            // Tails arrive as one string split on |, so Y|M|D gives the hints for slots 0 to 2.
            attrs.tailList = attrs.tailListD!!.split("|").toTypedArray()
        }
        if (attrs.lineColorD != null) {
            attrs.lineColor = Util.convertRGBAStringToARGBInt(attrs.lineColorD, attrs.lineColor)
        }
        if (attrs.lineWeightD != null) {
            attrs.lineWeight = DValue.createWithString(
                attrs.lineWeightD!!,
                attrs.lineWeight.unit,
                attrs.lineWeight.floatValue
            )
        }
        if (attrs.showRowsD != null) {
            attrs.showRows = Util.convertStringToInt(attrs.showRowsD, attrs.showRows)!!
        }
        if (attrs.lineSpaceD != null) {
            attrs.lineSpace = DValue.createWithString(
                attrs.lineSpaceD!!,
                attrs.lineSpace.unit,
                attrs.lineSpace.floatValue
            )
        }
        if (attrs.minYearD != null) {
            attrs.minYear = Util.convertStringToInt(attrs.minYearD, attrs.minYear)!!
        }
        if (attrs.maxYearD != null) {
            attrs.maxYear = Util.convertStringToInt(attrs.maxYearD, attrs.maxYear)!!
        }
        if (attrs.fontColorD != null) {
            attrs.fontColor = Util.convertRGBAStringToARGBInt(attrs.fontColorD, attrs.fontColor)
        }
        if (attrs.selFontColorD != null) {
            attrs.selFontColor = Util.convertRGBAStringToARGBInt(attrs.selFontColorD, attrs.selFontColor)
        }
        if (attrs.fontSizeD != null) {
            attrs.fontSize = DValue.createWithString(
                attrs.fontSizeD!!,
                attrs.fontSize.unit,
                attrs.fontSize.floatValue
            )
        }
        if (attrs.ampmTextListD != null) {
            // Split on | like the tail list. Index 0 is the AM text and index 1 the PM text.
            attrs.ampmTextList = attrs.ampmTextListD!!.split("|").toTypedArray()
        }
    }

    /**
     * Creates the attribute holder on first use, so any method can call attrs() before attributes
     * are applied.
     */
    override fun attrs(): DDatePickerAttributes {
        if (mAttributes == null) {
            mAttributes = DDatePickerAttributes()
        }
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    // [applyAttributes]
    override fun applyAttributesComponent() {
        // The wheels are rebuilt first and initDate is read only afterwards, so it matches the
        // wheels just built.
        super.applyAttributesComponent()
        updateNumberPickerView()
        initDate = this.dateD
    }

    // Rebuilds one NumberPickerView per entry of pickerDataArray
    fun updateNumberPickerView() {
        // updatePickerFormatDate also clears pickerArray, so the old wheels are dropped before the
        // new ones are added.
        updatePickerFormatDate()
        removeAllViews()
        for (i in 0 until pickerDataArray.size) {
            pickerArray.add(NumberPickerView(context))
            pickerArray[i].setWrapSelectorWheel(false)
            pickerArray[i].setShownCount(attrs().showRows)
            pickerArray[i].setNormalTextColor(attrs().fontColor)
            pickerArray[i].setSelectedTextColor(attrs().selFontColor)
            pickerArray[i].setHintTextColor(attrs().selFontColor)
            pickerArray[i].setTextSize(Util.convertDValueXVRToPx(context, attrs().fontSize))
            pickerArray[i].setDisplayedValues(pickerDataArray[i].displayValues)
            pickerArray[i].setMinValue(pickerDataArray[i].minValue)
            pickerArray[i].setMaxValue(pickerDataArray[i].maxValue)
            pickerArray[i].setValue(pickerDataArray[i].value)
            pickerArray[i].setHintText(pickerDataArray[i].hintText)
            pickerArray[i].setTailType(pickerDataArray[i].tailType)
            pickerArray[i].setDividerColor(attrs().lineColor)
            pickerArray[i].setOnValueChangedListener(this)
            // The id is the wheel's index into pickerDataArray; onValueChange, dateD and
            // getCustomSelectedInfo use it to look up the wheel's data.
            pickerArray[i].id = i
            addView(pickerArray[i])
        }
    }

    /**
     * Overridden with an empty body, so nothing happens here for this component.
     */
    override fun removeFromSuperview() {
    }

    override fun onValueChange(picker: NumberPickerView?, oldVal: Int, newVal: Int) {
        DLog.e(this, "HELO ${picker?.id}, oldVal: $oldVal, newVal: $newVal")
        // Ignores a null picker, and any id that has no data entry, such as a callback from a
        // wheel made before a rebuild shortened the list.
        if (picker == null || pickerDataArray.size <= picker.id) return

        when (pickerDataArray[picker.id].type) {
            Calendar.AM_PM -> {
                am_pm = if(newVal == 0) "AM" else "PM"
            }
            Calendar.YEAR -> {
                year = newVal
                // A year or month change can change the day count, so the day wheel's limit is set
                // again.
                resetDay(year, month)
            }
            Calendar.MONTH -> {
                month = newVal
                resetDay(year, month)
            }
            Calendar.DAY_OF_MONTH -> {
                day = newVal
            }
            Calendar.HOUR -> {
                hour = newVal
            }
            Calendar.MINUTE -> {
                minute = newVal
            }
            Calendar.SECOND -> {
                second = newVal
            }
            Constants.keyCustomData -> {
                customIndex = newVal
            }
        }

        val isCustomData = pickerDataArray[picker.id].type == Constants.keyCustomData
        // Reports only when a view id is set. In custom mode the core method gets the item index
        // and its text; otherwise it gets the full dateD string.
        if (attrs().viewIdD > -1) {
            JSONObject().apply {
                if (isCustomData) {
                    this.put("index", newVal)
                    // newVal can index displayValues directly because the custom wheel runs from 0
                    // to the list's last index.
                    this.put("data", pickerDataArray[picker.id].displayValues[newVal])
                } else {
                    this.put("sDate", dateD)
                }
            }.toString().also { jsonString ->
                Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onDateTimeSelected", jsonString, attrs().tagId)
            }
        }
    }
    /**
     * Sets the day wheel's limit to the day count DDateUtil gives and keeps the day within it:
     * with a limit of 30, a selected 31 becomes 30 and a 15 stays 15. The value read before the
     * limit change is set again afterwards so the selection holds. An IndexOutOfBoundsException
     * from an index with no wheel is dropped.
     */
    private fun resetDay(_year: Int, _month: Int){
        val maxDay = DDateUtil.getDaysFromSelectedYearMonth(_year, _month)
        try {
            if (dayPickerIndex > -1) {
                if (pickerArray[dayPickerIndex].value > maxDay) {
                    pickerArray[dayPickerIndex].maxValue = maxDay
                    pickerArray[dayPickerIndex].value = maxDay
                } else {
                    val currentValue = pickerArray[dayPickerIndex].value
                    pickerArray[dayPickerIndex].maxValue = maxDay
                    pickerArray[dayPickerIndex].value = currentValue
                }
            }
        } catch (ie: IndexOutOfBoundsException) {}
    }

    /**
     * Custom mode has only one wheel, so only the first wheel is checked. Outside custom mode, or
     * with no wheels, the result is -1 and an empty string.
     */
    private fun getCustomSelectedInfo(): Pair<Int, String> {
        val picker = pickerArray.firstOrNull()
        val pickerData = picker?.let { pickerDataArray[it.id] }
        return if (picker != null && pickerData != null && pickerData.type == Constants.keyCustomData) {
            // An index outside the list yields an empty text rather than an exception.
            Pair(picker.value, pickerData.displayValues.getOrNull(picker.value) ?: "")
        } else Pair(-1, "")
    }
    //------------- Getter & Setter

    var formatD: String
        get() = replaceFormatter(attrs().format, false)
        set(_format) {
            // The raw format is stored and becomes attrs().format through applyTagAttributes
            // during the redraw.
            if (attrs().format == _format) return
            attrs().formatD = _format
            drawComponentD()
        }

    var fontColorD: String
        get() = attrs().fontColorD!!
        set(_fontColor) {
            if (attrs().fontColorD == _fontColor) return
            attrs().fontColorD = _fontColor
            drawComponentD()
        }

    var fontSizeD: String
        get() = attrs().fontSizeD ?: ""
        set(_fontSize) {
            if (attrs().fontSizeD == _fontSize) return
            attrs().fontSizeD = _fontSize
            drawComponentD()
        }

    var dateD: String
        get() {
            // Joins all wheels in order with no separators, padding values below 10 to two digits.
            // For example, month 3 and day 7 give 0307.
            var result = ""
            pickerArray.forEach { item ->
                val pickerDataType = pickerDataArray[item.id].type
                val str = item.displayedValues[0]

                // The AM/PM wheel writes AM or PM only when its shown texts are not numbers. Every
                // other wheel, month names included, writes its number.
                val fontStr = if (str.toDoubleOrNull() == null && pickerDataType == Calendar.AM_PM) {
                    if(item.value == 0) "AM" else "PM"
                } else {
                    if (item.value < 10) ("0" + item.value.toString()) else item.value.toString()
                }
                result += fontStr
            }
            return result
        }
        set(_date) {
            // Stores the string as the start date and rebuilds, so the wheels jump to it. A
            // separator-free string from the getter is read by the retry parse.
            attrs().date = _date
            applyAttributes()
        }

    var minYearD: String
        get() = attrs().minYearD!!
        set(_minYear) {
            if (attrs().minYearD == _minYear) return
            attrs().minYearD = _minYear
            drawComponentD()
        }

    var maxYearD: String
        get() = attrs().maxYearD!!
        set(_maxYear) {
            if (attrs().maxYearD == _maxYear) return
            attrs().maxYearD = _maxYear
            drawComponentD()
        }

    var selFontColorD: String
        get() = attrs().selFontColorD!!
        set(_selFontColor) {
            if (attrs().selFontColorD == _selFontColor) return
            attrs().selFontColorD = _selFontColor
            drawComponentD()
        }

    var showRowsD: Int
        get() = attrs().showRows
        set(_showRows) {
            if (attrs().showRows == _showRows) return
            attrs().showRows = _showRows
            applyAttributes()
        }

    var lineWeightD: String
        get() = attrs().lineWeight.orgString
        set(_weight) {
            // Compared as parsed values, so a different text with the same unit and number causes
            // no rebuild.
            val w = DValue.createWithString(_weight, attrs().lineWeight.unit, attrs().lineWeight.floatValue)
            if (attrs().lineWeight == w) return
            attrs().lineWeight = w
            applyAttributes()
        }

    var lineSpaceD: String
        get() = attrs().lineSpace.orgString
        set(_lineSpacing) {
            val newLineSpacing = DValue.createWithString(_lineSpacing)
            if (attrs().lineSpace == newLineSpacing) return
            // A text that yields null falls back to 5 percent.
            attrs().lineSpace = newLineSpacing ?: DValue(DValue.UnitType.PERCENT,5f, "")
            applyAttributes()
        }

    var lineColorD: String
        get() = attrs().lineColorD!!
        set(_color) {
            val c = Util.convertRGBAStringToARGBInt(_color, attrs().lineColor)
            // Compared by the converted color, so a different text for the same color does
            // nothing.
            if (attrs().lineColor == c) {
                return
            }
            attrs().lineColorD = _color
            attrs().lineColor = c
            applyAttributes()
        }

    var tailTypeD: String
        get() = attrs().tailType
        set(_type) {
            attrs().tailType = _type
            applyAttributes()
        }
    val tailListD: String
        get() = attrs().tailList.joinToString(separator = "|")

    fun setTailListD(_tailList: Array<String>) {
        if (attrs().tailList.contentEquals(_tailList)) return
        // Stored as one |-joined string, the same form applyTagAttributes splits.
        attrs().tailListD = _tailList.joinToString(separator = "|")
        drawComponentD()
    }

    fun setCustomDataListD(_dataArray : Array<String>) {
        customDataList = _dataArray
        // Rebuilds so that a custom-format picker shows the new list. The earlier customIndex is
        // kept, and it falls back to 0 if it no longer fits.
        applyAttributes()
    }

    fun setCustomDataListD(_dataArray : Array<String>, _selectedIndex : Int) {
        customDataList = _dataArray
        customIndex = _selectedIndex
        applyAttributes()
    }

    val ampmTextListD: String
        get() = attrs().ampmTextList.joinToString(separator = "|")
    val customSelectedIndexD: Int
        get() = getCustomSelectedInfo().first
    val customSelectedItemD: String
        get() = getCustomSelectedInfo().second

    fun setAmpmTextListD(_ampmTextList: Array<String>) {
        if (attrs().ampmTextList.contentEquals(_ampmTextList)) return
        // Stored without a redraw, so the new texts appear only at the next rebuild.
        attrs().ampmTextList = _ampmTextList
    }

    /**
     * Converts between the lowercase form used for parsing (_flag true) and the YYYY/DD form that
     * formatD returns (_flag false). The custom key passes through unchanged, and only runs in
     * exactly that case are replaced.
     */
    fun replaceFormatter(_format: String, _flag: Boolean): String {
        var result = _format
        if (_format == DDateTimePicker.Constants.keyCustom) return result
        // _flag true: YYYY->yyyy, DD->dd; false: yyyy->YYYY, dd->DD
        if(_flag){
            if ("YYYY" in result)
                result = result.replace("YYYY", "yyyy")
            if ("DD" in result)
                result = result.replace("DD", "dd")
        }else{
            if ("yyyy" in result)
                result = result.replace("yyyy", "YYYY")
            if ("dd" in result)
                result = result.replace("dd", "DD")
        }
        return result
    }


    //-------------

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Splits the inner width evenly among the wheels after taking out the gaps; each wheel
        // gets the full inner height.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        val rW = w - (paddingLeft + paddingRight)
        val rH = h - (paddingTop + paddingBottom)

        val attr = this.attrs()
        val pC = pickerDataArray.size

        // Example: an inner width of 600, 3 wheels and a 10 px gap give 20 px of gaps and 193 px
        // per wheel. The gaps are set to 0 when they would exceed the width.
        lineSpacePx = Util.convertDValueToPx(context, attr.lineSpace, rW) * (pC-1)
        lineSpacePx = if(rW < lineSpacePx) 0 else lineSpacePx
        if (pC > 0) {
            val width = (rW - lineSpacePx) / pC
            val lineH = Util.convertDValueToPx(context, attr.lineWeight, rH)
            val dSize = pickerArray.size
            for (i in 0 until pC )
                if (i < dSize) {
                    pickerArray[i].measure(
                        MeasureSpec.makeMeasureSpec(
                            width,
                            MeasureSpec.EXACTLY
                        ), MeasureSpec.makeMeasureSpec(rH, MeasureSpec.EXACTLY)
                    )
                    // The divider height comes from lineWeight, measured against the inner height.
                    pickerArray[i].dividerHeight = lineH
                }
        }
        // Turns the total back into the per-gap value that onLayout adds after each wheel, which
        // is 10 in the example above.
        lineSpacePx = if(pC > 1) lineSpacePx/(pC - 1) else lineSpacePx
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Read before the wheels are placed, to be compared with initDate at the end.
        val curDate = dateD
        if (pickerArray.size > 0) {
            val vH = b - t - (paddingTop + paddingBottom)
            var x = paddingLeft
            // Centres the row vertically by the first wheel's height; every wheel was measured to
            // the same height.
            val y = paddingTop + vH / 2 - (pickerArray[0].measuredHeight / 2)
            for (i in 0 until pickerArray.size) {

                pickerArray[i].layout(
                    x,
                    y,
                    x + pickerArray[i].measuredWidth,
                    y + pickerArray[i].measuredHeight
                )
                x += pickerArray[i].measuredWidth + lineSpacePx
            }
        }
        // When the wheels no longer match the string read after the last rebuild, the current
        // string is written back through dateD. That stores it as the start date and re-applies
        // the attributes.
        if (initDate != curDate) {
            dateD = curDate
        }
    }

}
