/*
 * Holds date picker attributes with a default for each typed value. setAttributes copies each
 * recognised JSON value, as text, into the matching D field, and copyTo copies the typed values
 * into another DDatePickerAttributes after the base class copy. The D fields are not copied, and
 * nothing here parses them.
 */
package com.obvatro.component.attributes

import android.graphics.Color
import androidx.annotation.ColorInt
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import org.json.JSONObject
import java.util.Calendar

//날짜 선택기의 메세지 속성을 정의하는 클래스
class DDatePickerAttributes : DBaseAttributes {

    var date = ""
    var dateD : String? = null

    /**
     * Default pattern, in the letter style of a date format pattern.
     */
    var format = "yyyyMMddHHmmss"
    var formatD : String? = null

    /**
     * Six empty entries by default.
     */
    var tailList : Array<String> = arrayOf("", "", "", "", "","")
    var tailListD : String? = null

    @ColorInt
    var lineColor : Int = Color.LTGRAY
    var lineColorD : String? = null

    var lineWeight : DValue = DValue.initValue(4.0f)
    var lineWeightD : String? = null

    var showRows = 5
    var showRowsD : String? = null

    var lineSpace : DValue = DValue.initValue(5f)
    var lineSpaceD : String? = null

    var minYear = 1920
    var minYearD : String? = null

    /**
     * Read once when the object is built, so the default is the calendar year at construction
     * time.
     */
    var maxYear = Calendar.getInstance().get(Calendar.YEAR)
    var maxYearD : String? = null

    @ColorInt
    var fontColor : Int = Color.BLACK
    var fontColorD : String? = null

    @ColorInt
    var selFontColor : Int = Color.BLACK
    var selFontColorD : String? = null

    /**
     * Default AM and PM labels in Korean.
     */
    var ampmTextList : Array<String> = arrayOf("오전", "오후")
    var ampmTextListD : String? = null

    var tailType : String = ""
    var tailTypeD : String? = null

    constructor()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DDatePickerAttributes) {
            _dest.date = this.date
            _dest.format = this.format
            // tailList, lineWeight, lineSpace and ampmTextList are assigned by reference, so both
            // objects share the same arrays and DValue objects.
            _dest.tailList = this.tailList
            _dest.lineColor = this.lineColor
            _dest.lineWeight = this.lineWeight
            _dest.showRows = this.showRows
            _dest.lineSpace = this.lineSpace
            _dest.minYear = this.minYear
            _dest.maxYear = this.maxYear
            _dest.fontColor = this.fontColor
            _dest.selFontColor = this.selFontColor
            // fontSize is not declared in this class; it comes from DBaseAttributes, as does
            // fontSizeD below.
            _dest.fontSize = this.fontSize
            _dest.ampmTextList = this.ampmTextList
            _dest.tailType = this.tailType

        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // Every value is stored as its toString text; a JSON array for tailList, for example,
            // is kept as its JSON text.
            val valueStr = _attributes.get(key).toString()

            when (key) {
                "date" -> dateD = valueStr
                "format" -> formatD = valueStr
                "tailList" -> tailListD = valueStr
                "lineColor" -> lineColorD = valueStr
                "lineWeight" -> lineWeightD = valueStr
                "showRows" -> showRowsD = valueStr
                "lineSpace" -> lineSpaceD = valueStr
                "minYear" -> minYearD = valueStr
                "maxYear" -> maxYearD = valueStr
                "fontColor" -> fontColorD = valueStr
                "selFontColor" -> selFontColorD = valueStr
                "fontSize" -> fontSizeD = valueStr
                "ampmTextList" -> ampmTextListD = valueStr
                "tailType" -> tailTypeD = valueStr
            }
        }
    }
}
