package com.obvatro.component.common

import android.text.TextUtils
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LineBreakEnum
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.view.DTextView

interface DCommonTextProtocol  {
    /**
     * Unless overridden, each call returns a new DBaseAttributes, so setters below write into an
     * object that is then discarded and getters see defaults.
     */
    fun attrs(): DBaseAttributes {
        return DBaseAttributes()
    }

    var minTextWidthD: String
        get() {
            // A null minimum text width reads as an empty string.
            if (attrs().style.minTextWidth != null)
                return attrs().style.minTextWidth!!
            return "";
        }
        set(_width) { 
            attrs().style.minTextWidth = _width
        }

    // 글자 간격
    var letterSpacingD: String
        get() {
            return attrs().letterSpacing.orgString;
        }
        set(_letterSpacing) {
            attrs().letterSpacing =
                DValue.createWithString(_letterSpacing, DValue.UnitType.HTML_PT, 0f)
        }

    // 글꼴 크기
    var fontSizeD: String
        get() {
            return attrs().fontSize.orgString
        }
        set(_textSize) {
            attrs().fontSize =
                DValue.createWithString(_textSize, DValue.UnitType.HTML_PT, 10f)
        }

    var minFontSizeD: String
        get() {
            // A null minimum font size reads as an empty string.
            return attrs().minFontSize?.orgString ?: ""
        }
        set(_textSize) {
            attrs().minFontSize =
                DValue.createWithString(_textSize, DValue.UnitType.HTML_PT, 10f)
        }
        
    // 글자 스타일
    var fontStyleD: String
        get() {
            return attrs().fontStyle.str
        }
        set(_style) {
            // The style must be one getType recognises; a null result throws here, unlike
            // fontWeightD, which falls back to NORMAL.
            attrs().fontStyle = NormaBoldItalic.getType(_style)!!
            setFontStyle(_style)
        }

    private fun setFontStyle(_style: String) {

    }

    //상, 중앙, 하
    var verticalAlignD: String
        get() {
            return  attrs().style.verticalAlign?.str ?: ""
        }
        set(_align) {
            // Unrecognised alignment strings fall back to TOP.
            attrs().style.verticalAlign = TopMiddleBottom.getType(_align, TopMiddleBottom.TOP)
        }

    val lineBreakD: String
        get() = attrs().lineBreak.str

    fun setLineBreakD(_linebreak: String, view: DTextView?): TextUtils.TruncateAt? {
        attrs().lineBreak = LineBreakEnum.getType(_linebreak)
        var at: TextUtils.TruncateAt? = null
        // Only the three ellipsis types map to a TruncateAt; any other line break yields null,
        // which also clears the view's ellipsize.
        when (attrs().lineBreak) {
            LineBreakEnum.ELLIPSIS_FRONT -> {
                at = TextUtils.TruncateAt.START
            }

            LineBreakEnum.ELLIPSIS_MIDDLE -> {
                at = TextUtils.TruncateAt.MIDDLE
            }

            LineBreakEnum.ELLIPSIS_END -> {
                at = TextUtils.TruncateAt.END
            }

            else -> {
            }
        }
        // The attribute is stored even without a view, and the mapping is returned so the caller
        // can apply it.
        if (view != null) {
            view.setEllipsize(at)
            view.setLineBreak(attrs().lineBreak)
        }
        return at
    }

    /**
     * This default always reports a non-secure input.
     */
    val isSecureInput: Boolean
        get() {
            return false
        }

    // 기본값
    var formatterDefaultValueD: String
        get() {
            return attrs().formatterDefaultValue
        }
        set(_value) {
            attrs().formatterDefaultValue = _value
        }

    // 문자, 숫자, 날자
    fun setFormatterD(_value: Int) {
        attrs().formatter = _value
    }

    // 날자 데이타 변환 형태 yyyy/mm/dd
    var dateFormatterD: String
        get() {
            return attrs().dateFormatter
        }
        set(_fomatter) {
            attrs().dateFormatter = _fomatter
        }

    // 숫자 데이타 변환 형태 #,##
    var numberFormatterD: String
        get() {
            return attrs().numberFormatter
        }
        set(_fomatter) {
            attrs().numberFormatter = _fomatter
        }

	// "+^^#,
	var signFormatterD: String
        get() {
            return attrs().signFormatter
        }
        set(_fomatter) {
            attrs().signFormatter = _fomatter
        }

	// 양수값 들의 색설정
	var colorFormatterD: String
        get() {
            return attrs().colorFormatter
        }
        set(_fomatter) {
            attrs().colorFormatter = _fomatter
        }

	// 사용자정의 formatter
	var customFormatterD: String
        get() {
            return attrs().customFormatter
        }
        set(_fomatter) {
            attrs().customFormatter = _fomatter
        }

	fun setPointNumD(_value: Int) {
        attrs().pointNum = _value
    }

	// 출력 테스트 배수 시세표 100 배수
	var numberMultipleD: String
        get() {
            return attrs().numberMultiple
        }
        set(_multiple) {
            attrs().numberMultiple = _multiple
        }

	val decDataD: String
        get() {
            return ""
        }

    // left, center ,right
    var textAlignD: String
        get() {
            return attrs().textAlign.str
        }
        set(_align) {
            // Unrecognised alignment strings fall back to LEFT; the force-unwrap throws if getType
            // still returns null.
            attrs().textAlign = LeftCenterRight.getType(_align, LeftCenterRight.LEFT)!!
        }

    // 색설정
    var colorD: String
        get() {
            // Reads as empty when no normal color is set.
            if (attrs().style.colorArray.normal() != null)
                return attrs().style.colorArray.normalStr()!!
            return ""
        }
        set(_color) {
            attrs().style.colorArray.setNormal(_color)
        }

    var colorArrayD: String
        get() {
            return attrs().style.colorArray.toString()
        }
        set(_value) {
            // After the full array is set, its normal entry is assigned again through colorD; a
            // null normal entry leaves colorD alone.
            attrs().style.colorArray.setColorArray(_value)
            val s = attrs().style.colorArray.normalStr()
            if (s != null)
                colorD = s
        }

    // 기본값  + text
    var textD: String
        get() {
            if (attrs().text != null)
                return attrs().text!!
            return ""
        }
        set(_text) {
            attrs().text = _text
        }

    // 기본 글씨 stype
    var fontWeightD: String
        get() {
            return attrs().fontWeight.str
        }
        set(_weight) {
            // Unrecognised weights fall back to NORMAL instead of throwing.
            attrs().fontWeight = NormaBoldItalic.getType(_weight)?:NormaBoldItalic.NORMAL!!
            setFontWeight(_weight)
        }

    private fun setFontWeight(_weight: String) {

    }

    var fontWeightArrayD: Array<String>
        get() {
            return arrayOf(
                attrs().style.fontWeightArray.normalStr() ?: "",
                attrs().style.fontWeightArray.pressedStr() ?: "",
                attrs().style.fontWeightArray.disabledStr() ?: "")
        }
        set(_weight) {
            // Entries are joined with "|", e.g. ["bold", "normal", "normal"] becomes
            // "bold|normal|normal"; the getter returns normal, pressed and disabled in that order,
            // with empty strings for missing entries.
            val weightString = _weight.joinToString(separator = "|")
            attrs().style.fontWeightArray.setFontWeightArray(weightString)
        }

	// 밑줄
	var textDecorationD: String
        get() {
            return attrs().textDecoration.str
        }
        set(_underline) {
            // The value must be one getType recognises; a null result throws here.
            attrs().textDecoration = NoneUndrLine.getType(_underline)!!
            setTextDecoration(_underline)
        }

    fun setTextDecoration(_underline: String) {

    }

    // 여러줄 사용여부
    var innerHtmlD: Boolean
        get() {
            return attrs().innerHtml
        }
        set(value) {
            attrs().innerHtml = value
            setInnerHtml(value)
        }

    private fun setInnerHtml(value: Boolean) {

    }
}
