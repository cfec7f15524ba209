/*
 * Gives text components string-based accessors for text style and formatting: each getter reads a
 * field of the DBaseAttributes returned by attrs() and each setter parses or stores its string
 * there. Sizes become DValue measures in HTML_PT units, alignments and styles are mapped through
 * their getType lookups, and setLineBreakD also turns the line-break mode into an Android ellipsis
 * setting and pushes it to a DTextView.
 */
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
     * The default returns a new DBaseAttributes on each call, so values set through these methods
     * persist only when an implementor returns one stored instance.
     */
    fun attrs(): DBaseAttributes {
        return DBaseAttributes()
    }

    fun getMinTextWidthD(): String {
        if (attrs().style.minTextWidth != null)
            return attrs().style.minTextWidth!!
        return "";
    }
    fun setMinTextWidthD(_width: String) {
        attrs().style.minTextWidth = _width
    }

    // 글자 간격
    fun getLetterSpacingD(): String {
        return attrs().letterSpacing.orgString;
    }
    fun setLetterSpacingD(_letterSpacing: String) {
        // DValue.createWithString parses the string as a measure in HTML_PT units, with 0f passed
        // as the default value.
        attrs().letterSpacing =
            DValue.createWithString(_letterSpacing, DValue.UnitType.HTML_PT, 0f)
    }

    // 글꼴 크기
    fun getFontSizeD(): String {
        return attrs().fontSize.orgString
    }
    fun setFontSizeD(_textSize: String) {
        // Parsed as an HTML_PT measure with 10f passed as the default; getFontSizeD gives back the
        // original string kept in orgString.
        attrs().fontSize =
            DValue.createWithString(_textSize, DValue.UnitType.HTML_PT, 10f)
    }

    fun getMinFontSizeD(): String {
        // minFontSize may be null, in which case an empty string is returned.
        return attrs().minFontSize?.orgString ?: ""
    }
    fun setMinFontSizeD(_textSize: String) {
        attrs().minFontSize =
            DValue.createWithString(_textSize, DValue.UnitType.HTML_PT, 10f)
    }
        
    // 글자 스타일
    fun getFontStyleD(): String {
        return attrs().fontStyle.str
    }
    fun setFontStyleD(_style: String) {
        // The getType result is forced non-null, so a style it returns null for throws
        // NullPointerException before anything is stored.
        attrs().fontStyle = NormaBoldItalic.getType(_style)!!
        setFontStyle(_style)
    }

    private fun setFontStyle(_style: String) {

    }

    //상, 중앙, 하
    fun getVerticalAlignD(): String {
        return  attrs().style.verticalAlign?.str ?: ""
    }
    fun setVerticalAlignD(_align: String) {
        // TOP is passed to getType as the default alignment.
        attrs().style.verticalAlign = TopMiddleBottom.getType(_align, TopMiddleBottom.TOP)
    }

    val lineBreakD: String
        get() = attrs().lineBreak.str

    fun setLineBreakD(_linebreak: String, view: DTextView?): TextUtils.TruncateAt? {
        attrs().lineBreak = LineBreakEnum.getType(_linebreak)
        var at: TextUtils.TruncateAt? = null
        // Only the three ellipsis modes map to a TruncateAt value (ELLIPSIS_FRONT to START,
        // ELLIPSIS_MIDDLE to MIDDLE, ELLIPSIS_END to END); every other mode leaves it null.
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
        // The view is optional; with null only the attribute is updated and the TruncateAt is
        // still returned to the caller.
        if (view != null) {
            view.ellipsize = at
            view.lineBreak = attrs().lineBreak
        }
        return at
    }

    val isSecureInput: Boolean
        get() {
            return false
        }

    // 기본값
    fun getFormatterDefaultValueD(): String {
        return attrs().formatterDefaultValue
    }
    fun setFormatterDefaultValueD(_value: String) {
        attrs().formatterDefaultValue = _value
    }

    // 문자, 숫자, 날자
    fun setFormatterD(_value: Int) {
        attrs().formatter = _value
    }

    // 날자 데이타 변환 형태 yyyy/mm/dd
    fun getDateFormatterD(): String {
        return attrs().dateFormatter
    }
    fun setDateFormatterD(_fomatter: String) {
        attrs().dateFormatter = _fomatter
    }

    // 숫자 데이타 변환 형태 #,##
    fun getNumberFormatterD(): String {
        return attrs().numberFormatter
    }
    fun setNumberFormatterD(_fomatter: String) {
        attrs().numberFormatter = _fomatter
    }

	// "+^^#,
	fun getSignFormatterD(): String {
            return attrs().signFormatter
        }
	fun setSignFormatterD(_fomatter: String) {
            attrs().signFormatter = _fomatter
        }

	// 양수값 들의 색설정
	fun getColorFormatterD(): String {
            return attrs().colorFormatter
        }
	fun setColorFormatterD(_fomatter: String) {
            attrs().colorFormatter = _fomatter
        }

	// 사용자정의 formatter
	fun getCustomFormatterD(): String {
            return attrs().customFormatter
        }
	fun setCustomFormatterD(_fomatter: String) {
            attrs().customFormatter = _fomatter
        }

	fun setPointNumD(_value: Int) {
        attrs().pointNum = _value
    }

	// 출력 테스트 배수 시세표 100 배수
	fun getNumberMultipleD(): String {
            return attrs().numberMultiple
        }
	fun setNumberMultipleD(_multiple: String) {
            attrs().numberMultiple = _multiple
        }

	val decDataD: String
        get() {
            return ""
        }

    // left, center ,right
    fun getTextAlignD(): String {
        return attrs().textAlign.str
    }
    fun setTextAlignD(_align: String) {
        // LEFT is passed to getType as the default, and the result is forced non-null.
        attrs().textAlign = LeftCenterRight.getType(_align, LeftCenterRight.LEFT)!!
    }

    // 색설정
    fun getColorD(): String {
        // The stored normal color string is returned only when normal() yields a value; otherwise
        // the result is empty.
        if (attrs().style.colorArray.normal() != null)
            return attrs().style.colorArray.normalStr!!
        return ""
    }
    fun setColorD(_color: String) {
        attrs().style.colorArray.setNormal(_color)
    }

    fun getColorArrayD(): String {
        return attrs().style.colorArray.toString()
    }
    fun setColorArrayD(_value: String) {
        // The whole array string is assigned first; its normal entry, when present, is then read
        // back and written again through setColorD.
        attrs().style.colorArray.colorArray = _value
        val s = attrs().style.colorArray.normalStr
        if (s != null)
            setColorD(s)
    }

    // 기본값  + text
    fun getTextD(): String {
        if (attrs().text != null)
            return attrs().text!!
        return ""
    }
    fun setTextD(_text: String) {
        attrs().text = _text
    }

    // 기본 글씨 stype
    fun getFontWeightD(): String {
        return attrs().fontWeight.str
    }
    fun setFontWeightD(_weight: String) {
        // A weight getType does not recognise falls back to NORMAL instead of throwing.
        attrs().fontWeight = NormaBoldItalic.getType(_weight)?:NormaBoldItalic.NORMAL!!
        setFontWeight(_weight)
    }

    private fun setFontWeight(_weight: String) {

    }

    fun getFontWeightArrayD(): Array<String> {
        // Always three entries in normal, pressed, disabled order, with an empty string for any
        // state that is unset.
        return arrayOf(
            attrs().style.fontWeightArray.normalStr ?: "",
            attrs().style.fontWeightArray.pressedStr ?: "",
            attrs().style.fontWeightArray.disabledStr ?: "")
    }
    fun setFontWeightArrayD(_weight: Array<String>) {
        // Entries are joined with a vertical bar and stored as one string, so ["bold", "",
        // "normal"] becomes bold||normal.
        val weightString = _weight.joinToString(separator = "|")
        attrs().style.fontWeightArray.fontWeightArray = weightString
    }

	// 밑줄
	fun getTextDecorationD(): String {
            return attrs().textDecoration.str
        }
	fun setTextDecorationD(_underline: String) {
            // As with setFontStyleD, a null getType result throws before the decoration is stored.
            attrs().textDecoration = NoneUndrLine.getType(_underline)!!
            setTextDecoration(_underline)
        }

    fun setTextDecoration(_underline: String) {

    }

    // 여러줄 사용여부
    fun getInnerHtmlD(): Boolean {
        return attrs().innerHtml
    }
    fun setInnerHtmlD(value: Boolean) {
        attrs().innerHtml = value
        setInnerHtml(value)
    }

    private fun setInnerHtml(value: Boolean) {

    }
}
