/*
 * Holds bar-graph settings in two layers: typed fields with defaults, and nullable raw-string
 * fields whose names end in D. setAttributes lets the parent class read the JSON first, then fills
 * only the raw-string layer. Nothing here converts those strings into the typed fields. copyTo
 * sends only the typed layer to another DBarGraphAttributes, after the parent's copy, so a copy
 * made right after setAttributes carries none of the JSON values read here.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue
import org.json.JSONObject

/**
 * 막대 그래프 객체
 */
open class DBarGraphAttributes : DGraphDivAttributes() {

    /**
     * Runs the parent copy first, then copies the bar-graph fields only when the destination is
     * itself a DBarGraphAttributes; any other destination gets just the parent's fields. The D
     * raw-string fields are never copied.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DBarGraphAttributes) {
            // Assigns the array reference, so both objects share one array and an element changed
            // through either is seen by the other.
            _dest.barColors = barColors
            _dest.textColors = textColors
            _dest.middleMargin = middleMargin
            _dest.maxValue = maxValue
            _dest.barAlign = barAlign
            _dest.barInnerTextAlign = barInnerTextAlign
            _dest.innerRadius = innerRadius
            _dest.innerRadiusTopLeft = innerRadiusTopLeft
            _dest.innerRadiusTopRight = innerRadiusTopRight
            _dest.innerRadiusBottomRight = innerRadiusBottomRight
            _dest.innerRadiusBottomLeft = innerRadiusBottomLeft
            _dest.cornerRadius = cornerRadius
            _dest.cornerRadiusTopLeft = cornerRadiusTopLeft
            _dest.cornerRadiusTopRight = cornerRadiusTopRight
            _dest.cornerRadiusBottomRight = cornerRadiusBottomRight
            _dest.cornerRadiusBottomLeft = cornerRadiusBottomLeft
            _dest.shadowVisible = shadowVisible
        }
    }

    //==============================================================================================
    //start for xml json standard attributes
    /** 막대 색상 */
    var barColors: Array<Int> = arrayOf()
    /** 텍스트 색상 */
    var textColors: Array<Int> = arrayOf()
    /** 막대 사이의 여백값 */
    var middleMargin: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    /** 최대값, 상대값을 지정한다. */
    var maxValue: Float = Float.NaN
    /** 0.0에서 1.0 값을 가지며 0.5이면 중앙정렬이 된다. */
    var barAlign: String = ""
    /** 그래프의 Bar내부에서 정렬한다. */
    var barInnerTextAlign: String = ""
    /** 중심원 반경을 지정한다. */
    var innerRadius: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    /**
     * The four per-corner inner radii start, like innerRadius, at 0 in HTML_PT with an empty
     * string.
     */
    var innerRadiusTopLeft: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var innerRadiusTopRight: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var innerRadiusBottomRight: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var innerRadiusBottomLeft: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    /** bar차트의 모서리를 둥글게 하는데 사용된다. */
    var cornerRadius: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    /**
     * The four per-corner radii start at the same 0 HTML_PT default as cornerRadius.
     */
    var cornerRadiusTopLeft: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var cornerRadiusTopRight: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var cornerRadiusBottomRight: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var cornerRadiusBottomLeft: DValue = DValue(DValue.UnitType.HTML_PT, 0.0f, "")
    var shadowVisible: Boolean = false
    //end for xml json standard attributes
    //==============================================================================================

    override fun setAttributes(_attributes: JSONObject) {
        // Parent keys are handled first; keys not listed in the when below are ignored here, and a
        // key both classes list is read by both.
        super.setAttributes(_attributes)

        val keys = _attributes.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // The key comes from keys(), so it is always present. A JSON null becomes the text
            // "null", a number 12 becomes "12", and an array [1,2] becomes its JSON text "[1,2]".
            val value = _attributes[key].toString()
            // Skips a null key from the iterator before the match.
            val chkKey = key ?: continue
            when (chkKey) {
                "barColors" -> barColorsD = value
                "textColors" -> textColorsD = value
                "middleMargin" -> middleMarginD = value
                "maxValue" -> maxValueD = value
                "barAlign" -> barAlignD = value
                "barInnerTextAlign" -> barInnerTextAlignD = value
                "innerRadius" -> innerRadiusD = value
                "innerRadiusTopLeft" -> innerRadiusTopLeftD = value
                "innerRadiusTopRight" -> innerRadiusTopRightD = value
                "innerRadiusBottomRight" -> innerRadiusBottomRightD = value
                "innerRadiusBottomLeft" -> innerRadiusBottomLeftD = value
                "cornerRadius" -> cornerRadiusD = value
                "cornerRadiusTopLeft" -> cornerRadiusTopLeftD = value
                "cornerRadiusTopRight" -> cornerRadiusTopRightD = value
                "cornerRadiusBottomRight" -> cornerRadiusBottomRightD = value
                "cornerRadiusBottomLeft" -> cornerRadiusBottomLeftD = value
                "shadowVisible" -> shadowVisibleD = value
            }
        }
    }
    //==============================================================================================
    //start standard attributes temp
    //==============================================================================================
    /** 막대 색상 */
    var barColorsD: String? = null
    /** 텍스트 색상 */
    var textColorsD: String? = null
    /** 막대 사이의 여백값 */
    var middleMarginD: String? = null
    /** 최대값, 상대값을 지정한다. */
    var maxValueD: String? = null
    /** 0.0에서 1.0 값을 가지며 0.5이면 중앙정렬이 된다. */
    var barAlignD: String? = null
    /** 그래프의 Bar내부에서 정렬한다. */
    var barInnerTextAlignD: String? = null
    /** 중심원 반경을 지정한다. */
    var innerRadiusD: String? = null
    /**
     * Per-corner raw strings stay null until setAttributes meets the matching key, so null means
     * the key was absent from every JSON passed in so far.
     */
    var innerRadiusTopLeftD: String? = null
    var innerRadiusTopRightD: String? = null
    var innerRadiusBottomRightD: String? = null
    var innerRadiusBottomLeftD: String? = null
    /** bar차트의 모서리를 둥글게 하는데 사용된다. */
    var cornerRadiusD: String? = null
    /**
     * Same rule for the corner radii and shadowVisibleD: each holds the raw text as given, e.g.
     * "true", with no parsing.
     */
    var cornerRadiusTopLeftD: String? = null
    var cornerRadiusTopRightD: String? = null
    var cornerRadiusBottomRightD: String? = null
    var cornerRadiusBottomLeftD: String? = null
    var shadowVisibleD: String? = null
    //end for xml json standard attributes
    //==============================================================================================
}
