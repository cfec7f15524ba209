/*
 * Holds a component's style as raw, mostly string-valued properties named like CSS flexbox and
 * box-model keys. setStyle fills them from a JSON object, and copyTo overwrites another instance
 * with them. Shorthand setters such as setMarginD, setBorderColorD and setFlexD spread one value
 * over the per-side or per-part fields. Text color and font weight live in lazily created
 * DColorArray and DFontWeightArray objects rather than plain strings. The companion turns flexbox
 * keywords into small integer codes and back, and falls back to a default for anything it does not
 * recognise.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DColorArray
import com.obvatro.component.common.type.DFontWeightArray
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 스타일 속성.
 *
 * Auto, Relative, Fill 등의 string을 그대로 보관.
 */
open class DStyle {
    /**
     * Each pair of converters maps a keyword to a code and back. Keywords match case-sensitively,
     * and codes differ per property, so one property's converter must not be used for another.
     * Example: "column" becomes 2 and back to "column", but "Column" becomes 0, which reads back
     * as "row".
     */
    companion object {
        /**
         * "row", an empty string and any unknown keyword all take the else branch and give 0, the
         * same code as "row".
         */
        fun convertFlexDirection(_direction: String): Int = when (_direction) {
            "column" -> 2
            "column-reverse" -> 3
            "row-reverse" -> 1
            else -> 0
        }

        /**
         * Any code other than 1, 2 or 3 (for example 7 or -1) becomes "row", so a
         * string→int→string round trip normalises unknown input to "row".
         */
        fun convertFlexDirection(_direction: Int): String = when (_direction) {
            2 -> "column"
            3 -> "column-reverse"
            1 -> "row-reverse"
            else -> "row"
        }

        /**
         * "nowrap" has no branch of its own; it gives 0 through the else branch, like any
         * unrecognised value.
         */
        fun convertFlexWrap(_wrap: String): Int = when (_wrap) {
            "wrap" -> 1
            "wrap-reverse" -> 2
            else -> 0
        }

        /**
         * Codes other than 1 and 2 read back as "nowrap".
         */
        fun convertFlexWrap(_wrap: Int): String = when (_wrap) {
            1 -> "wrap"
            2 -> "wrap-reverse"
            else -> "nowrap"
        }

        /**
         * "flex-start" is the implicit 0. Note the numbering: space-between is 3, space-around is
         * 4 and space-evenly is 5, not alphabetical order.
         */
        fun convertJustifyContent(_justifyContent: String): Int = when (_justifyContent) {
            "center" -> 2
            "flex-end" -> 1
            "space-around" -> 4
            "space-between" -> 3
            "space-evenly" -> 5
            else -> 0
        }

        /**
         * Any code outside 1..5 reads back as "flex-start".
         */
        fun convertJustifyContent(_justifyContent: Int): String = when (_justifyContent) {
            2 -> "center"
            1 -> "flex-end"
            4 -> "space-around"
            3 -> "space-between"
            5 -> "space-evenly"
            else -> "flex-start"
        }

        /**
         * There is no "space-evenly" here, so that keyword gives 0 (flex-start). "stretch" is 5,
         * which differs from alignItems, where it is 4.
         */
        fun convertAlignContent(_alignContent: String): Int = when (_alignContent) {
            "center" -> 2
            "flex-end" -> 1
            "space-between" -> 3
            "space-around" -> 4
            "stretch" -> 5
            else -> 0
        }

        /**
         * Any code outside 1..5 reads back as "flex-start".
         */
        fun convertAlignContent(_alignContent: Int): String = when (_alignContent) {
            2 -> "center"
            1 -> "flex-end"
            3 -> "space-between"
            4 -> "space-around"
            5 -> "stretch"
            else -> "flex-start"
        }

        /**
         * Here "stretch" is 4, while convertAlignContent uses 5 for it. Unknown keywords give 0
         * (flex-start).
         */
        fun convertAlignItems(_alignItems: String): Int = when (_alignItems) {
            "flex-end" -> 1
            "center" -> 2
            "baseline" -> 3
            "stretch" -> 4
            else -> 0
        }

        /**
         * Any code outside 1..4 reads back as "flex-start".
         */
        fun convertAlignItems(_alignItems: Int): String = when (_alignItems) {
            1 -> "flex-end"
            2 -> "center"
            3 -> "baseline"
            4 -> "stretch"
            else -> "flex-start"
        }

        /**
         * Unlike the other converters, the fallback is -1, not 0, because 0 is the explicit
         * "flex-start". So "auto", or any unknown keyword, gives -1.
         */
        fun convertAlignSelf(_alignSelf: String): Int = when (_alignSelf) {
            "flex-start" -> 0
            "flex-end" -> 1
            "center" -> 2
            "baseline" -> 3
            "stretch" -> 4
            else -> -1
        }

        /**
         * Codes 0..4 round-trip. -1 and every other code, for example 9, read back as "auto".
         */
        fun convertAlignSelf(_alignSelf: Int): String = when (_alignSelf) {
            0 -> "flex-start"
            1 -> "flex-end"
            2 -> "center"
            3 -> "baseline"
            4 -> "stretch"
            -1 -> "auto"
            else -> "auto"
        }

        /**
         * Returns null instead of throwing. "3" gives 3 and "-2" gives -2, while " 3" and "1.5"
         * give null, because toInt neither trims nor accepts decimals.
         */
        fun convertOrder(_order: String): Int? = try {
            _order.toInt()
        } catch (e: NumberFormatException) {
            // Null lets the caller tell an unparsable order apart from a real 0.
            null
        }
    }

    // FlexBox
    var displayD: String? = null

    // Auto, Row (오른쪽으로 흐름), RowReverse (왼쪽으로 흐름), Column (아래쪽으로 흐름), ColumnReverse (위로 흐름)
    var flexDirectionD: String? = null

    // NoWrap (한 줄로 배열), Wrap (여러 줄로 배열)
    var flexWrapD: String? = null

    // FlexStart (시작 위치에 배열), FlexEnd (끝 위치에 배열), Center (가운데에 배열), SpaceBetween (줄 간격이 같도록 동일하게 배열), SpaceAround (사이 간격이 같도록 동일하게 배열)
    var justifyContentD: String? = null
    /**
     * Like the other D fields, this holds the text exactly as received, and null means it was
     * never set. setStyle only assigns and never clears, so values from earlier calls survive a
     * later call that lacks the key.
     */
    var alignContentD: String? = null

    // FlexStart (시작 위치에 배열), FlexEnd (끝 위치에 배열), Center (가운데에 배열), Stretch (사이즈 값이 비어있는 경우 컨테이너에 채움)
    var alignItemsD: String? = null
    /**
     * flexGrowD, flexShrinkD and flexBasisD are filled either by their own JSON keys, kept
     * verbatim, or by setFlexD, which lowercases them. setStyle has no "flex" case, so the
     * shorthand is reached only by calling setFlexD directly.
     */
    var flexGrowD: String? = null
    var flexShrinkD: String? = null
    var flexBasisD: String? = null
    var alignSelfD: String? = null
    /**
     * Stored as text; convertOrder parses it into an Int, or null.
     */
    var orderD: String? = null
    var widthD: String? = null
    var minWidthD: String? = null
    var maxWidthD: String? = null
    var heightD: String? = null
    var minHeightD: String? = null
    var maxHeightD: String? = null
    /**
     * Set either directly by the "backgroundColor" key or as the first entry of
     * backgroundColorArray, whichever setStyle reaches last.
     */
    var backgroundColorD: String? = null
    var backgroundColorGradientD: String? = null
    var backgroundDirectionGradientD: String? = null
    var backgroundImageD: String? = null
    var backgroundImageDisabledD: String? = null
    var backgroundImagePressedD: String? = null
    var backgroundSizeD: String? = null
    var backgroundPositionD: String? = null
    var marginLeftD: String? = null
    var marginTopD: String? = null
    var marginRightD: String? = null
    var marginBottomD: String? = null
    var paddingLeftD: String? = null
    var paddingTopD: String? = null
    var paddingRightD: String? = null
    var paddingBottomD: String? = null
    var borderLeftWidthD: String? = null
    var borderTopWidthD: String? = null
    var borderRightWidthD: String? = null
    var borderBottomWidthD: String? = null
    var borderLeftColorD: String? = null
    var borderTopColorD: String? = null
    var borderRightColorD: String? = null
    var borderBottomColorD: String? = null
    /**
     * Kept as one raw string; unlike backgroundColorArray, it is not split.
     */
    var borderColorArrayD: String? = null
    /**
     * Created on first access. Because the property is a val, its object never changes; copyTo
     * fills the destination's own instance instead of sharing this one.
     */
    val colorArray: DColorArray by lazy {
        DColorArray()
    }
    /**
     * The "fontWeight" key goes through setNormal, while "fontWeightArray" assigns the whole array
     * property.
     */
    val fontWeightArray: DFontWeightArray by lazy {
        DFontWeightArray()
    }
    /**
     * copyTo hands over this same list reference, so after a copy both styles share one ArrayList,
     * and changing its contents affects both.
     */
    var backgroundColorArray: ArrayList<String>? = null
    var borderRadiusD: String? = null
    var borderBottomLeftRadiusD: String? = null
    var borderBottomRightRadiusD: String? = null
    var borderTopLeftRadiusD: String? = null
    var borderTopRightRadiusD: String? = null
    var borderStyleD: String? = null
    var shadowOffsetXD: String? = null
    var shadowOffsetYD: String? = null
    var shadowRadiusD: String? = null
    var shadowColorD: String? = null
    var opacityD: String? = null
    var positionD: String? = null
    var leftD: String? = null
    var topD: String? = null
    var rightD: String? = null
    var bottomD: String? = null
    var zIndexD: String? = null

    // 텍스트 전용
    var fontSizeD: String? = null
    var textAlignD: String? = null
    /**
     * Held as a TopMiddleBottom value, not a string. setStyle converts the text with
     * TopMiddleBottom.getType, passing TOP as the second argument.
     */
    var verticalAlign: TopMiddleBottom? = null
    var letterSpacingD: String? = null
    var fontStyleD: String? = null
    var textDecorationD: String? = null

    var fullPopupStatusBarColorD: String? = null

    /**
     * Only setStyle's "minTextWidth" key writes this field.
     */
    var minTextWidth: String? = null

    var selectedFontSizeD: String? = null


    /**
     * Overwrites every listed destination field with plain assignment, nulls included, so the
     * result is a replacement, not a merge. Because the method is open, a subclass can copy extra
     * fields; the base fields are copied only if super.copyTo runs.
     */
    open fun copyTo(_dest: DStyle) {
        _dest.displayD = displayD

        _dest.flexDirectionD = flexDirectionD
        _dest.flexWrapD = flexWrapD
        _dest.justifyContentD = justifyContentD
        _dest.alignContentD = alignContentD
        _dest.alignItemsD = alignItemsD

        _dest.flexGrowD = flexGrowD
        _dest.flexShrinkD = flexShrinkD
        _dest.flexBasisD = flexBasisD

        _dest.alignSelfD = alignSelfD
        _dest.orderD = orderD
        _dest.widthD = widthD
        _dest.minWidthD = minWidthD
        _dest.maxWidthD = maxWidthD
        _dest.heightD = heightD
        _dest.minHeightD = minHeightD
        _dest.maxHeightD = maxHeightD
        _dest.backgroundColorD = backgroundColorD
        _dest.backgroundImageD = backgroundImageD
        _dest.backgroundSizeD = backgroundSizeD
        _dest.backgroundPositionD = backgroundPositionD
        _dest.marginLeftD = marginLeftD
        _dest.marginTopD = marginTopD
        _dest.marginRightD = marginRightD
        _dest.marginBottomD = marginBottomD
        _dest.paddingLeftD = paddingLeftD
        _dest.paddingTopD = paddingTopD
        _dest.paddingRightD = paddingRightD
        _dest.paddingBottomD = paddingBottomD
        _dest.borderLeftWidthD = borderLeftWidthD
        _dest.borderTopWidthD = borderTopWidthD
        _dest.borderRightWidthD = borderRightWidthD
        _dest.borderBottomWidthD = borderBottomWidthD
        _dest.borderLeftColorD = borderLeftColorD
        _dest.borderTopColorD = borderTopColorD
        _dest.borderRightColorD = borderRightColorD
        _dest.borderBottomColorD = borderBottomColorD
        _dest.borderColorArrayD = borderColorArrayD
        // Copies the reference, not the elements.
        _dest.backgroundColorArray = backgroundColorArray
        _dest.borderRadiusD = borderRadiusD
        _dest.borderBottomLeftRadiusD = borderBottomLeftRadiusD
        _dest.borderBottomRightRadiusD = borderBottomRightRadiusD
        _dest.borderTopLeftRadiusD = borderTopLeftRadiusD
        _dest.borderTopRightRadiusD = borderTopRightRadiusD
        _dest.borderStyleD = borderStyleD
        _dest.shadowOffsetXD = shadowOffsetXD
        _dest.shadowOffsetYD = shadowOffsetYD
        _dest.shadowRadiusD = shadowRadiusD
        _dest.shadowColorD = shadowColorD
        _dest.opacityD = opacityD
        _dest.positionD = positionD
        _dest.leftD = leftD
        _dest.topD = topD
        _dest.rightD = rightD
        _dest.bottomD = bottomD
        _dest.zIndexD = zIndexD
        // Reading colorArray on both sides forces both lazy instances into existence before their
        // contents are copied.
        colorArray.copyTo(_dest.colorArray)
        _dest.fontSizeD = fontSizeD
        fontWeightArray.copyTo(_dest.fontWeightArray)
        _dest.textAlignD = textAlignD
        _dest.verticalAlign = verticalAlign
        _dest.letterSpacingD = letterSpacingD
        _dest.fontStyleD = fontStyleD
        _dest.textDecorationD = textDecorationD
        _dest.fullPopupStatusBarColorD = fullPopupStatusBarColorD
        _dest.backgroundDirectionGradientD = backgroundDirectionGradientD
        _dest.backgroundColorGradientD = backgroundColorGradientD


        _dest.selectedFontSizeD = selectedFontSizeD

    }

    /**
     * Splits on "|" without trimming. "#fff|#000" gives ["#fff", "#000"] and backgroundColorD
     * "#fff", while "a | b" gives "a " and " b". split always returns at least one element, so the
     * first one is always assigned.
     */
    fun setBackgroundColorArrayD(_value: String) {
        backgroundColorArray = ArrayList(_value.split("|"))
        backgroundColorD = backgroundColorArray?.getOrNull(0) ?: return
    }

    /**
     * Sets only the bottom border color; the width fields are left untouched.
     */
    fun setBorderBottomD(_color: String) {
        borderBottomColorD = _color
    }

    /**
     * Spreads one color over all four sides. A later per-side key from setStyle replaces only its
     * own side.
     */
    fun setBorderColorD(_color: String) {
        borderLeftColorD = _color
        borderTopColorD = _color
        borderRightColorD = _color
        borderBottomColorD = _color
    }

    /**
     * The whole value goes to the four border widths, so "border": "2" sets every width to "2" and
     * changes no color.
     */
    fun setBorderD(_border: String) {
        setBorderWidthD(_border)
    }

    fun setBorderLeftD(_color: String) {
        borderLeftColorD = _color
    }

    fun setBorderRightD(_color: String) {
        borderRightColorD = _color
    }

    fun setBorderTopD(_color: String) {
        borderTopColorD = _color
    }

    /**
     * Spreads one width over all four sides.
     */
    fun setBorderWidthD(_width: String) {
        borderLeftWidthD = _width
        borderTopWidthD = _width
        borderRightWidthD = _width
        borderBottomWidthD = _width
    }

    /**
     * "1 0 Auto" gives grow "1", shrink "0" and basis "auto"; parts not supplied keep their
     * earlier values. The split is on a single whitespace character, so "1  0" becomes ["1", "",
     * "0"], making shrink "" and basis "0". split never returns an empty list, so even "" sets
     * flexGrowD to "". Lowercasing with Locale.ROOT keeps the result independent of the device
     * language.
     */
    fun setFlexD(_flex: String) {
        // "grow shrink basis" 형식을 공백으로 나눔
        val list = _flex.trim().lowercase(Locale.ROOT).split("\\s".toRegex())
        if (list.isNotEmpty()) flexGrowD = list[0]
        if (list.size >= 2) flexShrinkD = list[1]
        if (list.size >= 3) flexBasisD = list[2]
    }

    /**
     * "Column Wrap" gives flexDirectionD "column" and flexWrapD "wrap". A single token changes
     * only the direction. setStyle has no "flexFlow" case, so this is reached only by direct
     * calls.
     */
    fun setFlexFlowD(_flow: String) {
        // "direction wrap" 형식을 공백으로 나눔
        val list = _flow.trim().lowercase(Locale.ROOT).split("\\s".toRegex())
        if (list.isNotEmpty()) flexDirectionD = list[0]
        if (list.size >= 2) flexWrapD = list[1]
    }

    /**
     * The same value is written to all four margins.
     */
    fun setMarginD(_margin: String) {
        marginLeftD = _margin
        marginTopD = _margin
        marginRightD = _margin
        marginBottomD = _margin
    }

    /**
     * The same value is written to all four paddings.
     */
    fun setPaddingD(_padding: String) {
        paddingLeftD = _padding
        paddingTopD = _padding
        paddingRightD = _padding
        paddingBottomD = _padding
    }

    /**
     * If the keys cannot be read, the error is logged through DLog and the method returns with
     * every field unchanged.
     */
    @Throws(JSONException::class)
    open fun setStyle(_style: JSONObject) {

        val it: Iterator<String> = runCatching { _style.keys() }
            .onFailure {
                DLog.e(this, it.stackTraceToString())
            }
            .getOrNull() ?: return

        // Each value becomes text through toString, so 12 is stored as "12" and true as "true",
        // and a nested object becomes its JSON text. A JSON null arrives as JSONObject.NULL, whose
        // toString is "null", so it is stored as the string "null" rather than skipped.
        while (it.hasNext()) {
            val key = it.next()
            val v = _style[key]?.toString()
            if (key == null || v == null) {
                continue
            }

            // Keys match case-sensitively, and unknown keys are silently ignored. Shorthand and
            // per-side keys write the same fields, so whichever the iterator yields last wins.
            // With "margin": "4" and "marginTop": "8", the top margin ends up "8" only if
            // "marginTop" comes after "margin".
            when (key) {
                "minTextWidth" -> {
                    minTextWidth = v
                }
                "borderRightColor" -> borderRightColorD = v
                "borderRightWidth" -> borderRightWidthD = v
                "fontWeightArray" -> fontWeightArray.fontWeightArray = v
                "flexBasis" -> flexBasisD = v
                "shadowRadius" -> shadowRadiusD = v
                "shadowColor" -> shadowColorD = v
                "fontStyle" -> fontStyleD = v
                "paddingLeft" -> paddingLeftD = v
                "borderTopColor" -> borderTopColorD = v
                "borderTopWidth" -> borderTopWidthD = v
                "border" -> setBorderD(v)
                "bottom" -> bottomD = v
                "zIndex" -> zIndexD = v
                "minWidth" -> minWidthD = v
                "borderBottomColor" -> borderBottomColorD = v
                "borderBottomWidth" -> borderBottomWidthD = v
                "opacity" -> opacityD = v
                "shadowOffsetX" -> shadowOffsetXD = v
                "shadowOffsetY" -> shadowOffsetYD = v
                "borderTopLeftRadius" -> borderTopLeftRadiusD = v
                "height" -> heightD = v
                "verticalAlign" -> verticalAlign = TopMiddleBottom.getType(v, TopMiddleBottom.TOP)
                "margin" -> setMarginD(v)
                "textAlign" -> textAlignD = v
                "alignItems" -> alignItemsD = v
                "marginTop" -> marginTopD = v
                "flexDirection" -> flexDirectionD = v
                "maxHeight" -> maxHeightD = v
                "textDecoration" -> textDecorationD = v
                "backgroundColorGradient" -> backgroundColorGradientD = v
                "padding" -> setPaddingD(v)
                "fullPopupStatusBarColor" -> fullPopupStatusBarColorD = v
                "alignContent" -> alignContentD = v
                "fontWeight" -> fontWeightArray.setNormal(v)
                "backgroundDirectionGradient" -> backgroundDirectionGradientD = v
                "marginBottom" -> marginBottomD = v
                "borderLeftColor" -> borderLeftColorD = v
                "borderLeftWidth" -> borderLeftWidthD = v
                "minHeight" -> minHeightD = v
                "top" -> topD = v
                "left" -> leftD = v
                "selectedFontSize" -> selectedFontSizeD = v
                "paddingTop" -> paddingTopD = v
                "color" -> colorArray.setNormal(v)
                "order" -> orderD = v
                "right" -> rightD = v
                "width" -> widthD = v
                "paddingBottom" -> paddingBottomD = v
                "borderTopRightRadius" -> borderTopRightRadiusD = v
                "fontSize" -> fontSizeD = v
                "maxWidth" -> maxWidthD = v
                "borderBottomLeftRadius" -> borderBottomLeftRadiusD = v
                "borderBottomRightRadius" -> borderBottomRightRadiusD = v
                "backgroundPosition" -> backgroundPositionD = v
                "borderColorArray" -> borderColorArrayD = v
                "paddingRight" -> paddingRightD = v
                "borderColor" -> setBorderColorD(v)
                "borderStyle" -> borderStyleD = v
                "borderWidth" -> setBorderWidthD(v)
                "position" -> positionD = v
                "marginRight" -> marginRightD = v
                "flexShrink" -> flexShrinkD = v
                "backgroundColorArray" -> setBackgroundColorArrayD(v)
                "colorArray" -> colorArray.colorArray = v
                "backgroundColor" -> backgroundColorD = v
                "backgroundImage" -> backgroundImageD = v
                "borderRadius" -> borderRadiusD = v
                "backgroundSize" -> backgroundSizeD = v
                "display" -> displayD = v
                "flexGrow" -> flexGrowD = v
                "flexWrap" -> flexWrapD = v
                "alignSelf" -> alignSelfD = v
                "justifyContent" -> justifyContentD = v
                "marginLeft" -> marginLeftD = v
                "letterSpacing" -> letterSpacingD = v
            }
        }
    }
}
