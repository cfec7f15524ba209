/*
 * Turns a component's style strings into typed attributes, reads them back as strings, and pushes
 * them onto the Android view. applyTagAttributes parses each present attributes.style *D string
 * into the matching DBaseAttributes field. updateDivLayoutParams copies those typed fields into
 * DDivLayout.LayoutParams, merging padding with border width through getCalculatedPadding.
 * updateBackground installs a DefaultDrawable built from the background fields. The getters mostly
 * return a DValue's orgString or a color int turned back into text. The setters store the new
 * value and then trigger invalidate, requestLayout, a layout-params reassignment or drawComponentD
 * so the change is shown. Many methods cast the component to View, so they expect a
 * DCommonCompProtocol that is also an Android View.
 */
package com.obvatro.component.common

import android.view.View
import com.obvatro.App
import com.obvatro.common.OrientationBySetRotate
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.drawable.DefaultDrawable
import com.obvatro.component.drawable.backgroundDrawable

/**
 * Open so that subclasses can override the width and height hooks (applyAttrsParamWidth,
 * applyAttrsParamHeight) and the setWidthD and setHeightD setters.
 */
open class BaseCompOperator {
    /**
     * Backing field for isBoardColorHide. It is only read through the lambda that updateBackground
     * hands to DefaultDrawable.
     */
    private var _isBoardColorHide: Boolean = false

    /**
     * Changing this property does not redraw anything. The lambda passed to DefaultDrawable in
     * updateBackground reads the property whenever it is invoked, so the drawable sees the current
     * value, not the value at the time it was created.
     */
    var isBoardColorHide: Boolean
        get() = _isBoardColorHide
        set(value) {
            _isBoardColorHide = value
        }

    /**
     * Gives the effective padding for one side. The typed attribute padding wins when it differs
     * from DValue.initValue(); otherwise the style string is parsed. The border width for that
     * side is always parsed from the style string. When both exist, each is converted to integer
     * pixels against the parent view and the two are summed into a "px" value. For example,
     * padding and border that convert to 10 and 2 pixels give "12px".
     */
    private fun getCalculatedPadding(attributes: DBaseAttributes, direction: String, view: View): DValue? {
        var padding: DValue? = null
        var border: DValue? = null

        // Only the exact strings "left", "top", "right" and "bottom" match. Any other direction
        // leaves both values null, and the method returns DValue.initValue().
        when (direction) {
            "left"  -> {
                // An attribute padding equal to DValue.initValue() counts as unset, so the style
                // string is used in its place.
                padding =
                    if (attributes.paddingLeft != DValue.initValue()) {
                        attributes.paddingLeft
                    } else {
                        attributes.style.paddingLeftD?.let {
                            // Passes the same HTML_PT unit and 0f argument that applyTagAttributes
                            // uses when it parses padding, so both paths read the string alike.
                            DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
                        }
                    }
                // The border string is parsed with the one-argument createWithString, unlike
                // padding, which passes a unit and a default.
                border = attributes.style.borderLeftWidthD?.let { DValue.createWithString(it) }
            }
            "top"   -> {
                padding =
                    if (attributes.paddingTop != DValue.initValue()) {
                        attributes.paddingTop
                    } else {
                        attributes.style.paddingTopD?.let {
                            DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
                        }
                    }
                border = attributes.style.borderTopWidthD?.let { DValue.createWithString(it) }
            }
            "right" -> {
                padding =
                    if (attributes.paddingRight != DValue.initValue()) {
                        attributes.paddingRight
                    } else {
                        attributes.style.paddingRightD?.let {
                            DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
                        }
                    }
                border = attributes.style.borderRightWidthD?.let { DValue.createWithString(it) }
            }

            "bottom" -> {
                padding =
                    if (attributes.paddingBottom != DValue.initValue()) {
                        attributes.paddingBottom
                    } else {
                        attributes.style.paddingBottomD?.let {
                            DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
                        }
                    }
                border = attributes.style.borderBottomWidthD?.let { DValue.createWithString(it) }
            }
        }

        // The parent is obtained with a safe cast, so a detached view passes null as the reference
        // view to htmlValueToIntPx.
        if (padding != null && border != null) {
            val calcPadding = Util.htmlValueToIntPx(
                view.context, padding, view.parent as? View) + Util.htmlValueToIntPx(
                view.context, border, view.parent as? View
            )
            // The sum is built from integer pixel conversions, so any fraction is dropped before
            // the "px" string is formed.
            return DValue.createWithString(calcPadding.toString() + "px")
        } else if (padding == null && border != null) {
            // With only a border width, that border value is returned unchanged, in its own unit.
            return border
        } else if (padding != null) {
            // With only padding, the padding is returned without any pixel conversion.
            return padding
        }

        // Neither padding nor border is present for this side.
        return DValue.initValue()
    }

    /**
     * Pushes enable state, visibility, the click flag and the accessibility description from the
     * attributes onto the view. It does nothing when the component is not a View.
     */
    fun applyAttributesComponent(_comp: DCommonCompProtocol) {
        val attributes = _comp.attrs()
        if (_comp is View) {
            val baseView:View = _comp

            baseView.isEnabled = true
            baseView.isEnabled = attributes.enable
            // A hidden component uses GONE, not INVISIBLE, so it also gives up its space in the
            // layout.
            if (attributes.visible) {
                baseView.visibility = View.VISIBLE
            } else {
                baseView.visibility = View.GONE
            }

            // The click flag is only touched when the style string is present. It is parsed with
            // false as the fallback and written both to the attributes and to the component.
            attributes.useClickEventD?.let {
                attributes.useClickEvent = Util.convertStringToBoolean(it, false)
                _comp.useClickEvent = attributes.useClickEvent
            }

            // Caption takes priority over text for contentDescription. When both are empty, the
            // view keeps whatever description it already had.
            try {
                if (attributes.caption != "") {
                    baseView.contentDescription = attributes.caption
                } else if (attributes.text != "") {
                    baseView.contentDescription =  attributes.text
                } else {
                    // This returns from the whole method. Any statement later added after this try
                    // block would be skipped for components that have neither caption nor text.
                    return
                }
            } catch (e: Exception) {
                // Exceptions raised while reading caption or text, or while setting the
                // description, are printed and swallowed, so the method still completes.
                e.printStackTrace()
            }


        }
    }

    /**
     * Hook called by applyTagAttributes. The base version parses style.heightD with WRAP as the
     * fallback unit type, and leaves height unchanged when the string is absent.
     */
    open fun applyAttrsParamHeight(_comp: DCommonCompProtocol, _attrs: DBaseAttributes) {
        _attrs.style.heightD?.let {
            _attrs.height = DWidthHeight.createWithString(it, DWidthHeight.UnitType.WRAP)
        }
    }

    /**
     * Width counterpart of applyAttrsParamHeight, using the same WRAP fallback unit type.
     */
    open fun applyAttrsParamWidth(_comp: DCommonCompProtocol, _attrs: DBaseAttributes) {
        _attrs.style.widthD?.let {
            _attrs.width = DWidthHeight.createWithString(it, DWidthHeight.UnitType.WRAP)
        }
    }

    /**
     * Copies every present style string into its typed attribute. A null string leaves the
     * existing field alone, so repeated runs only overwrite fields whose strings are set.
     * Statement order matters: the shorthand radius sets all four corners, and the per-corner
     * strings that follow can then override it.
     */
    fun applyTagAttributes(_comp: DCommonCompProtocol) {
        val attrs = _comp.attrs()
        attrs.captionD?.let {
            attrs.caption = it
        }
        // Opacity uses the one-argument createWithString, with no unit or default.
        attrs.style.opacityD?.let {
            attrs.opacity = DValue.createWithString(it)
        }

        // Width and height go through overridable hooks, so a subclass can parse them differently
        // while every other field uses the fixed rules below.
        applyAttrsParamWidth(_comp, attrs)
        applyAttrsParamHeight(_comp, attrs)

        attrs.style.minWidthD?.let {
            // Minimum sizes pass 0f as the last argument.
            attrs.minWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.maxWidthD?.let {
            // Maximum sizes pass Integer.MAX_VALUE as a float as the last argument, where the
            // minimum sizes pass 0f.
            attrs.maxWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, Integer.MAX_VALUE.toFloat())
        }
        attrs.style.minHeightD?.let {
            attrs.minHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.maxHeightD?.let {
            attrs.maxHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, Integer.MAX_VALUE.toFloat())
        }

        attrs.style.paddingLeftD?.let {
            // Once set here, these typed paddings take precedence in getCalculatedPadding over the
            // style strings that the padding setters change.
            attrs.paddingLeft = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.paddingTopD?.let {
            attrs.paddingTop = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.paddingRightD?.let {
            attrs.paddingRight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.paddingBottomD?.let {
            attrs.paddingBottom = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }

        attrs.style.marginLeftD?.let {
            // Margins are parsed like padding. They reach layout unchanged through
            // updateDivLayoutParams, with no border added.
            attrs.marginLeft = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.marginTopD?.let {
            attrs.marginTop = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.marginRightD?.let {
            attrs.marginRight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.marginBottomD?.let {
            attrs.marginBottom = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }

        attrs.style.borderLeftWidthD?.let {
            // The typed border widths are used by the getters and by drawing. getCalculatedPadding
            // reads the style strings directly instead of these fields.
            attrs.borderLeftWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderTopWidthD?.let {
            attrs.borderTopWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderRightWidthD?.let {
            attrs.borderRightWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderBottomWidthD?.let {
            attrs.borderBottomWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderLeftColorD?.let {
            // Side colors are converted with 0 as the second argument to
            // convertRGBAStringToARGBInt.
            attrs.borderLeftColor = Util.convertRGBAStringToARGBInt(it, 0)
        }
        // border-color array
        attrs.style.borderColorArrayD?.let {
            // The list is the string split on "|". For example, "#ff0000|#00ff00" gives two
            // entries, and a string with no "|" gives one entry.
            attrs.borderColorArray = ArrayList(it.split("|"))
        }
        attrs.style.borderTopColorD?.let {
            attrs.borderTopColor = Util.convertRGBAStringToARGBInt(it, 0)
        }
        attrs.style.borderRightColorD?.let {
            attrs.borderRightColor = Util.convertRGBAStringToARGBInt(it, 0)
        }
        attrs.style.borderBottomColorD?.let {
            attrs.borderBottomColor = Util.convertRGBAStringToARGBInt(it, 0)
        }
        attrs.style.borderRadiusD?.let {
            // The shorthand fills the overall radius and all four corners. Because the per-corner
            // strings are applied afterwards, borderRadiusD "4pt" with borderTopLeftRadiusD "8pt"
            // leaves top-left at 8pt and the other three at 4pt.
            attrs.borderRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
            attrs.borderTopLeftRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
            attrs.borderTopRightRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
            attrs.borderBottomRightRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
            attrs.borderBottomLeftRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderTopLeftRadiusD?.let {
            attrs.borderTopLeftRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderTopRightRadiusD?.let {
            attrs.borderTopRightRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderBottomRightRadiusD?.let {
            attrs.borderBottomRightRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderBottomLeftRadiusD?.let {
            attrs.borderBottomLeftRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.borderStyleD?.let {
            // Border style is kept as the raw string.
            attrs.borderStyle = it
        }
        attrs.style.shadowOffsetXD?.let {
            attrs.shadowOffsetX = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.shadowOffsetYD?.let {
            attrs.shadowOffsetY = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.shadowRadiusD?.let {
            attrs.shadowRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        }
        attrs.style.shadowColorD?.let {
            attrs.shadowColor = Util.convertRGBAStringToARGBInt(it, 0)
        }
        attrs.style.flexGrowD?.let {
            // Grow passes 0f as the fallback, the same value setFlexGrowD uses for null.
            val flexGrow = Util.convertStringToFloat(
                it, 0f
            )
            attrs.flexGrow = flexGrow!!
        }
        attrs.style.flexShrinkD?.let {
            // Shrink passes 1f as the fallback, matching setFlexShrinkD.
            val flexShrink = Util.convertStringToFloat(
                it, 1f
            )
            attrs.flexShrink = flexShrink!!
        }
        attrs.style.flexBasisD?.let {
            // Flex basis is parsed with PERCENT and -1f. updateDivLayoutParams forwards floatValue
            // only when the unit is PERCENT and sends -1f otherwise.
            attrs.flexBasis = DValue.createWithString(it, DValue.UnitType.PERCENT, -1f)
        }
        attrs.style.alignSelfD?.let {
            // Align-self is turned into an Int code by DStyle.convertAlignSelf. setAlignSelfD uses
            // -1 for null.
            attrs.alignSelf = DStyle.convertAlignSelf(it)
        }
        attrs.style.orderD?.let {
            // Order passes 1 as the fallback, the same value setOrderD uses for null.
            val order = Util.convertStringToInt(
                it, 1
            )
            attrs.order = order!!
        }
        attrs.style.backgroundColorD?.let {
            // Background color is converted without the explicit 0 argument that the border and
            // shadow colors pass.
            attrs.backgroundColor = Util.convertRGBAStringToARGBInt(it)
        }
        attrs.style.backgroundImageD?.let {
            attrs.backgroundImagePath = it
        }
        attrs.style.backgroundSizeD?.let {
            attrs.backgroundSize = it
        }
        attrs.style.backgroundPositionD?.let {
            attrs.backgroundPosition = it
        }
        attrs.style.positionD?.let {
            // Only the exact string "absolute" sets the flag. Any other value, for example
            // "fixed", sets it to false.
            attrs.absolute = it == "absolute"
        }
        attrs.style.leftD?.let {
            // The absolute offsets are nullable. A non-null value here makes updateDivLayoutParams
            // turn on the matching useAbsolute flag.
            attrs.absoluteLeft = DValue.createWithString(it)
        }
        attrs.style.topD?.let {
            attrs.absoluteTop = DValue.createWithString(it)
        }
        attrs.style.rightD?.let {
            attrs.absoluteRight = DValue.createWithString(it)
        }
        attrs.style.bottomD?.let {
            attrs.absoluteBottom = DValue.createWithString(it)
        }
        attrs.style.zIndexD?.let {
            // z-index passes 0 as the fallback.
            val zIndex = Util.convertStringToInt(
                it, 0
            )
            attrs.zIndex = zIndex!!
        }
    }

    fun getAlignSelfD(_comp: DCommonCompProtocol): Int? {
        return _comp.attributesD.alignSelf
    }

    /**
     * Returns a new array copied from style.backgroundColorArray, or an empty array when that is
     * null. Changing the result does not change the stored list.
     */
    fun getBackgroundColorArrayD(_comp: DCommonCompProtocol): Array<String> {
        val backgroundArray = mutableListOf<String>()
        _comp.attributesD.style.backgroundColorArray?.let {
            backgroundArray.addAll(it)
        }
        return backgroundArray.toTypedArray<String>()
    }

    fun getBackgroundColorD(_comp: DCommonCompProtocol): String {
        // The string is rebuilt from the stored color int by convertRGBIntToRGBString, not taken
        // from the text originally set.
        return Util.convertRGBIntToRGBString(_comp.attributesD.backgroundColor)
    }

    fun getBackgroundColorGradientD(_comp: DCommonCompProtocol): Array<String> {
        // Reverses setBackgroundColorGradientD by splitting the stored string on "|". An unset
        // gradient gives an empty array.
        _comp.attributesD.style.backgroundColorGradientD?.let {
            return it.split("|").toTypedArray()
        }
        return arrayOf<String>()
    }

    fun getBackgroundDirectionGradientD(_comp: DCommonCompProtocol): String {
        _comp.attributesD.style.backgroundDirectionGradientD?.let {
            // Returns the stored direction string, or "" when none is set.
            return it
        }
        return ""
    }

    fun getBackgroundImageD(_comp: DCommonCompProtocol): String {
        // Returns backgroundImagePath, which applyTagAttributes and setBackgroundImageD fill and
        // updateBackground reads.
        return _comp.attributesD.backgroundImagePath
    }

    fun getBackgroundImageListD(_comp: DCommonCompProtocol): Array<String> {
        // Copies backgroundImageList into a new array, or returns an empty array when the list is
        // null.
        val backgroundArray = mutableListOf<String>()
        _comp.attributesD.backgroundImageList?.let {
            backgroundArray.addAll(it)
        }
        return backgroundArray.toTypedArray<String>()
    }

    fun getBackgroundPositionD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.backgroundPosition
    }

    fun getBackgroundSizeD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.backgroundSize
    }

    fun getBgNinePatchD(_comp: DCommonCompProtocol): Boolean? {
        // Nullable in the signature. setBgNinePatchD always stores a non-null value.
        return _comp.attributesD.bgNinePatch
    }

    fun getBorderBottomColorD(_comp: DCommonCompProtocol): String {
        return Util.convertRGBIntToRGBString(_comp.attributesD.borderBottomColor)
    }

    fun getBorderBottomLeftRadiusD(_comp: DCommonCompProtocol): String {
        // Corner, width, margin, padding and size getters return the DValue's orgString rather
        // than its numeric value or unit.
        return _comp.attributesD.borderBottomLeftRadius.orgString
    }

    fun getBorderBottomRightRadiusD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderBottomRightRadius.orgString
    }

    fun getBorderBottomWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderBottomWidth.orgString
    }

    fun getBorderColorArrayD(_comp: DCommonCompProtocol): String {
        // Reads the four side colors, not borderColorArray. It returns one color string when all
        // four ints are equal, and "" otherwise.
        val attributes = _comp.attributesD
        if (attributes.borderLeftColor == attributes.borderTopColor && attributes.borderLeftColor == attributes.borderRightColor && attributes.borderLeftColor == attributes.borderBottomColor) {
            return Util.convertRGBIntToRGBString(attributes.borderLeftColor)
        }
        return ""
    }

    fun getBorderColorD(_comp: DCommonCompProtocol): String {
        val attributes = _comp.attributesD
        // If all four side colors are equal, that shared color is returned as a string. If any
        // side differs, the result is "".
        if (attributes.borderLeftColor == attributes.borderTopColor && attributes.borderLeftColor == attributes.borderRightColor && attributes.borderLeftColor == attributes.borderBottomColor) {
            return Util.convertRGBIntToRGBString(attributes.borderLeftColor)
        }
        return ""
    }

    fun getBorderLeftColorD(_comp: DCommonCompProtocol): String {
        return Util.convertRGBIntToRGBString(_comp.attributesD.borderLeftColor)
    }

    fun getBorderLeftWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderLeftWidth.orgString
    }

    fun getBorderRadiusD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderRadius.orgString
    }

    fun getBorderRightColorD(_comp: DCommonCompProtocol): String {
        return Util.convertRGBIntToRGBString(_comp.attributesD.borderRightColor)
    }

    fun getBorderRightWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderRightWidth.orgString
    }

    fun getBorderTopColorD(_comp: DCommonCompProtocol): String {
        return Util.convertRGBIntToRGBString(_comp.attributesD.borderTopColor)
    }

    fun getBorderTopLeftRadiusD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderTopLeftRadius.orgString
    }

    fun getBorderTopRightRadiusD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderTopRightRadius.orgString
    }

    fun getBorderTopWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.borderTopWidth.orgString
    }

    fun getBorderWidthD(_comp: DCommonCompProtocol): String {
        val attrs = _comp.attributesD
        // Compares unit and floatValue, not the text. Four sides with the same unit and number
        // return the left side's orgString, and any mismatch returns "".
        if (attrs.borderLeftWidth.unit == attrs.borderTopWidth.unit &&
            attrs.borderLeftWidth.unit == attrs.borderRightWidth.unit &&
            attrs.borderLeftWidth.unit == attrs.borderBottomWidth.unit &&
            attrs.borderLeftWidth.floatValue == attrs.borderTopWidth.floatValue &&
            attrs.borderLeftWidth.floatValue == attrs.borderRightWidth.floatValue &&
            attrs.borderLeftWidth.floatValue == attrs.borderBottomWidth.floatValue
        ) {
            return attrs.borderLeftWidth.orgString
        }
        return ""
    }

    fun getBottomD(_comp: DCommonCompProtocol): String {
        val dValue = _comp.attributesD.absoluteBottom
        // Returns "" when the bottom offset is null, which is the state setRightD and setLeftD
        // produce for empty input on their own sides.
        return dValue?.orgString ?: ""
    }

    fun getCaptionD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.caption
    }

    fun getFlexBasisD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.flexBasis.orgString
    }

    fun getFlexGrowD(_comp: DCommonCompProtocol): Float? {
        return _comp.attributesD.flexGrow
    }

    fun getFlexShrinkD(_comp: DCommonCompProtocol): Float? {
        return _comp.attributesD.flexShrink
    }

    fun getHeightD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.height.orgString
    }

    fun getIdD(_comp: DCommonCompProtocol): String {
        // A null tag id is reported as "".
        return _comp.attributesD.tagId ?: ""
    }

    fun getLeftD(_comp: DCommonCompProtocol): String {
        val dValue = _comp.attributesD.absoluteLeft
        return dValue?.orgString ?: ""
    }

    fun getMarginBottomD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.marginBottom.orgString
    }

    fun getMarginLeftD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.marginLeft.orgString
    }

    fun getMarginRightD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.marginRight.orgString
    }

    fun getMarginTopD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.marginTop.orgString
    }

    fun getMaxHeightD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.maxHeight.orgString
    }

    fun getMinHeightD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.minHeight.orgString
    }

    fun getMinWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.minWidth.orgString
    }

    fun getOpacity(_comp: DCommonCompProtocol): String {
        val dValue = _comp.attributesD.opacity
        // Opacity is nullable, so an unset value reads back as "".
        return dValue?.orgString ?: ""
    }

    fun getOrderD(_comp: DCommonCompProtocol): Int? {
        return _comp.attributesD.order
    }

    fun getPaddingBottomD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.paddingBottom.orgString
    }

    fun getPaddingLeftD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.paddingLeft.orgString
    }

    fun getPaddingRightD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.paddingRight.orgString
    }

    fun getPaddingTopD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.paddingTop.orgString
    }

    fun getPositionD(_comp: DCommonCompProtocol): String {
        val attrs = _comp.attributesD
        // Only two results are possible. Because setPositionD stores only a boolean, setting
        // "fixed" reads back as "relative".
        if (attrs.absolute) {
            return "absolute"
        }
        return "relative"
    }

    fun getRightD(_comp: DCommonCompProtocol): String {
        val dValue = _comp.attributesD.absoluteRight
        return dValue?.orgString ?: ""
    }

    fun getShadowColorD(_comp: DCommonCompProtocol): String {
        return Util.convertRGBIntToRGBString(_comp.attributesD.shadowColor)
    }

    fun getShadowOffsetXD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.shadowOffsetX.orgString
    }

    fun getShadowOffsetYD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.shadowOffsetY.orgString
    }

    fun getShadowRadiusD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.shadowRadius.orgString
    }

    fun getTopD(_comp: DCommonCompProtocol): String {
        val dValue = _comp.attributesD.absoluteTop
        return dValue?.orgString ?: ""
    }

    fun getWidthD(_comp: DCommonCompProtocol): String {
        return _comp.attributesD.width.orgString
    }

    fun getZIndexD(_comp: DCommonCompProtocol): Int {
        return _comp.attributesD.zIndex
    }

    /**
     * A null align-self is stored as -1. The live layout params are updated only when the view
     * already sits in a DDivLayout; otherwise only the attribute changes, until
     * updateDivLayoutParams copies it.
     */
    fun setAlignSelfD(_comp: DCommonCompProtocol, alignself: Int?) {
        val attrs = _comp.attributesD
        attrs.alignSelf = alignself ?: -1
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.alignSelf = attrs.alignSelf
            // Reassigning the same params object makes View.setLayoutParams run, which requests a
            // new layout. Changing the fields alone would not.
            baseView.layoutParams = baseView.layoutParams
        }
    }

    fun setBackgroundColorArrayD(_comp: DCommonCompProtocol, _color: String) {
        // Stores the split list in style.backgroundColorArray, which getBackgroundColorArrayD
        // reads. Nothing is redrawn here.
        _comp.attributesD.style.backgroundColorArray = ArrayList(_color.split("|"))
    }

    fun setBackgroundColorD(_comp: DCommonCompProtocol, _color: String) {
        // Only stores the converted color. There is no invalidate, updateBackground or
        // drawComponentD call here.
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.backgroundColor = intValue
    }

    fun setBackgroundColorGradientD(_comp: DCommonCompProtocol, _valueSet: Array<String>) {
        // Joins the entries with "|". For example, ["#fff", "#000"] becomes "#fff|#000", which
        // getBackgroundColorGradientD splits back.
        _comp.attributesD.style.backgroundColorGradientD = _valueSet.joinToString("|")
    }

    fun setBackgroundDirectionGradientD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.style.backgroundDirectionGradientD = _value
    }

    fun setBackgroundImageD(_comp: DCommonCompProtocol, _image: String) {
        // Writes both the style string and the typed path, so a later applyTagAttributes run keeps
        // the same image. The drawable is only rebuilt by updateBackground.
        _comp.attributesD.style.backgroundImageD = _image
        _comp.attributesD.backgroundImagePath = _image
    }

    fun setBackgroundImageListD(_comp: DCommonCompProtocol, _value: Array<String>) {
        // Joins the entries with "|" and hands the single string to the attributes object, which
        // parses it.
        _comp.attributesD.setBackgroundImageListD(_value.joinToString("|"))
    }

    fun setBackgroundPositionD(_comp: DCommonCompProtocol, _position: String) {
        _comp.attributesD.backgroundPosition = _position
    }

    fun setBackgroundSizeD(_comp: DCommonCompProtocol, _size: String) {
        _comp.attributesD.backgroundSize = _size
    }

    fun setBgNinePatchD(_comp: DCommonCompProtocol, bgNinePatch: Boolean?) {
        // A null argument is stored as false.
        _comp.attributesD.bgNinePatch = bgNinePatch ?: false
    }

    fun setBorderBottomColorD(_comp: DCommonCompProtocol, _color: String) {
        // Color setters store the converted int and invalidate the view. The unchecked cast throws
        // ClassCastException when the component is not a View.
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.borderBottomColor = intValue
        (_comp as View).invalidate()
    }

    fun setBorderBottomLeftRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        // Corner radius setters only store the value. Unlike the width and color setters, they do
        // not invalidate.
        _comp.attributesD.borderBottomLeftRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
    }

    fun setBorderBottomRightRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        _comp.attributesD.borderBottomRightRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
    }

    fun setBorderBottomWidthD(_comp: DCommonCompProtocol, _width: String) {
        // Border width setters update only the typed field. getCalculatedPadding reads
        // style.border*WidthD, so the padding built by updateDivLayoutParams is not changed by
        // this call.
        _comp.attributesD.borderBottomWidth =
            DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).invalidate()
    }

    fun setBorderColorArrayD(_comp: DCommonCompProtocol, _color: String) {
        // Writes borderColorArray only. getBorderColorArrayD reads the four side colors, not this
        // list.
        _comp.attributesD.borderColorArray = ArrayList(_color.split("|"))
    }

    fun setBorderColorD(_comp: DCommonCompProtocol, _color: String) {
        // The string is parsed once and the same int goes to all four sides, so getBorderColorD
        // afterwards returns this color.
        val intValue = Util.convertRGBAStringToARGBInt(_color)

        val attr = _comp.attributesD
        attr.borderLeftColor = intValue
        attr.borderTopColor = attr.borderLeftColor
        attr.borderRightColor = attr.borderLeftColor
        attr.borderBottomColor = attr.borderLeftColor
        (_comp as View).invalidate()
    }

    fun setBorderLeftColorD(_comp: DCommonCompProtocol, _color: String) {
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.borderLeftColor = intValue
        (_comp as View).invalidate()
    }

    fun setBorderLeftWidthD(_comp: DCommonCompProtocol, _width: String) {
        _comp.attributesD.borderLeftWidth =
            DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).invalidate()
    }

    fun setBorderRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        // Sets the overall radius and all four corners. It uses a safe cast before invalidate, so
        // a component that is not a View is accepted here.
        _comp.attributesD.borderRadius = DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
        _comp.attributesD.borderBottomLeftRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
        _comp.attributesD.borderBottomRightRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
        _comp.attributesD.borderTopLeftRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
        _comp.attributesD.borderTopRightRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
        (_comp as? View)?.invalidate()
    }

    fun setBorderRightColorD(_comp: DCommonCompProtocol, _color: String) {
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.borderRightColor = intValue
        (_comp as View).invalidate()
    }

    fun setBorderRightWidthD(_comp: DCommonCompProtocol, _width: String) {
        _comp.attributesD.borderRightWidth =
            DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).invalidate()
    }

    fun setBorderTopColorD(_comp: DCommonCompProtocol, _color: String) {
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.borderTopColor = intValue
        (_comp as View).invalidate()
    }

    fun setBorderTopLeftRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        _comp.attributesD.borderTopLeftRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
    }

    fun setBorderTopRightRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        _comp.attributesD.borderTopRightRadius =
            DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
    }

    fun setBorderTopWidthD(_comp: DCommonCompProtocol, _width: String) {
        _comp.attributesD.borderTopWidth =
            DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).invalidate()
    }

    fun setBorderWidthD(_comp: DCommonCompProtocol, _width: String) {
        val attrs = _comp.attributesD
        // The left side is parsed from the string. The other three sides are built with
        // DValue.create from the left value instead of parsing the string again.
        attrs.borderLeftWidth = DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        attrs.borderTopWidth = DValue.create(attrs.borderLeftWidth)
        attrs.borderRightWidth = DValue.create(attrs.borderLeftWidth)
        attrs.borderBottomWidth = DValue.create(attrs.borderLeftWidth)
        (_comp as View).invalidate()
    }

    fun setBottomD(_comp: DCommonCompProtocol, _value: String) {
        // Parses the input twice. style.bottomD gets the orgString of the second parse, so a
        // failed parse leaves it null. Unlike setLeftD, there is no pt/px conversion and no
        // special case for empty input.
        _comp.attributesD.absoluteBottom = DValue.createWithString(_value)
        _comp.attributesD.style.bottomD = DValue.createWithString(_value)?.orgString
        _comp.drawComponentD()
    }

    fun setCaptionD(_comp: DCommonCompProtocol, _caption: String) {
        // Also sets contentDescription right away, so the accessibility text matches without
        // waiting for applyAttributesComponent.
        _comp.attrs().caption = _caption
        if (_comp is View) {
            _comp.contentDescription = _caption
        }
    }

    fun setFlexBasisD(_comp: DCommonCompProtocol, _value: String) {
        val attributes = _comp.attributesD
        // When the parsed unit is PERCENT, its floatValue becomes flexBasisPercent; otherwise -1f
        // is used. This is the same rule updateDivLayoutParams applies.
        attributes.flexBasis = DValue.createWithString(_value, DValue.UnitType.PERCENT, -1f)

        val baseView = _comp as View
        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            if (attributes.flexBasis.unit == DValue.UnitType.PERCENT) {
                param.flexBasisPercent = attributes.flexBasis.floatValue
            } else {
                param.flexBasisPercent = -1f
            }
            baseView.layoutParams = baseView.layoutParams
        }
    }

    fun setFlexGrowD(_comp: DCommonCompProtocol, flexGrow: Float?) {
        val attrs = _comp.attributesD
        // A null grow value is stored as 0f, matching the applyTagAttributes fallback.
        attrs.flexGrow = flexGrow ?: 0f
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.flexGrow = attrs.flexGrow
            baseView.layoutParams = baseView.layoutParams
        }
    }

    fun setFlexShrinkD(_comp: DCommonCompProtocol, flexShrink: Float?) {
        val attrs = _comp.attributesD
        // A null shrink value is stored as 1f. It is written to the htmlFlexShrink field of the
        // params.
        attrs.flexShrink = flexShrink ?: 1f
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.htmlFlexShrink = attrs.flexShrink
            baseView.layoutParams = baseView.layoutParams
        }
    }

    open fun setHeightD(_comp: DCommonCompProtocol, _height: String) {
        // Writes the style string as well as the typed height, so a later applyTagAttributes run
        // re-derives the same value. The WRAP fallback matches applyAttrsParamHeight.
        _comp.attributesD.style.heightD = _height
        _comp.attributesD.height = DWidthHeight.createWithString(_height, DWidthHeight.UnitType.WRAP)
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.multiUnitHeight = _comp.attributesD.height
            baseView.layoutParams = param
        }
    }

    fun setIdD(_comp: DCommonCompProtocol, _id: String) {
        // The id is handled by the attributes object, and getIdD reads it back from tagId.
        _comp.attributesD.setIdD(_id)
    }

    fun setLeftD(_comp: DCommonCompProtocol, _value: String) {
        // Empty input clears both the style string and the typed offset, so updateDivLayoutParams
        // turns useAbsoluteLeft off.
        if (_value.isEmpty()) {
            _comp.attributesD.style.leftD = null
            _comp.attributesD.absoluteLeft = null
        } else {
            // A failed parse falls back to DValue.initValue(), so dValue is non-null before the
            // conversion below.
            var dValue: DValue? = DValue.createWithString(_value)?:DValue.initValue()
            // pt/px values are stored as viewport units depending on the current orientation
            if (_value.contains("pt") || _value.contains("px")) {
                val dvpx = Util.convertDValueToPx(App.globalState.mainActivity, dValue!!, 0)

                // Landscape stores the offset as a vh string and every other orientation as vw,
                // using the activity and orientation from App.globalState.
                val dv = if(App.globalState.orientation == OrientationBySetRotate.LANDSCAPE) {
                    DValue.createWithString(Util.convertPxToVh(dvpx))
                }
                else {
                    DValue.createWithString(Util.convertPxToVw(dvpx))
                }
                dValue = dv
            }
            // style.leftD gets the same string, so a later applyTagAttributes re-reads this left.
            _comp.attributesD.style.leftD = dValue?.orgString
            _comp.attributesD.absoluteLeft = dValue
        }

        // Redraws the component so the new offset takes effect.
        _comp.drawComponentD()
    }

    fun setMarginBottomD(_comp: DCommonCompProtocol, _value: String) {
        // Margin setters update only the typed fields and request layout. The style strings are
        // not changed, so a later applyTagAttributes run with an older style.margin*D string would
        // replace the new value.
        _comp.attributesD.marginBottom = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).requestLayout()
    }

    fun setMarginD(_comp: DCommonCompProtocol, _margin: String) {
        val attrs = _comp.attributesD
        // The same string is parsed separately for each of the four sides.
        attrs.marginLeft = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0f)
        attrs.marginTop = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0f)
        attrs.marginRight = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0f)
        attrs.marginBottom = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).requestLayout()
    }

    fun setMarginLeftD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.marginLeft = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).requestLayout()
    }

    fun setMarginRightD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.marginRight = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).requestLayout()
    }

    fun setMarginTopD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.marginTop = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        (_comp as View).requestLayout()
    }

    fun setMaxHeightD(_comp: DCommonCompProtocol, _height: String) {
        // Uses Integer.MAX_VALUE as the last argument, like applyTagAttributes does for max sizes.
        // The live params are updated only inside a DDivLayout.
        _comp.attributesD.maxHeight =
            DValue.createWithString(_height, DValue.UnitType.HTML_PT, Integer.MAX_VALUE.toFloat())
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.multiUnitMaxHeight = _comp.attributesD.maxHeight
            baseView.layoutParams = param
        }
    }

    fun setMinHeightD(_comp: DCommonCompProtocol, _height: String) {
        // Minimum height uses 0f as the last argument and is copied into multiUnitMinHeight when
        // the view sits in a DDivLayout.
        _comp.attributesD.minHeight = DValue.createWithString(_height, DValue.UnitType.HTML_PT, 0f)
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.multiUnitMinHeight = _comp.attributesD.minHeight
            baseView.layoutParams = param
        }
    }

    fun setMinWidthD(_comp: DCommonCompProtocol, _width: String) {
        // Minimum width works the same way as minimum height, writing multiUnitMinWidth.
        _comp.attributesD.minWidth = DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.multiUnitMinWidth = _comp.attributesD.minWidth
            baseView.layoutParams = param
        }
    }

    fun setOpacity(_comp: DCommonCompProtocol, _value: String) {
        // Opacity is only stored, with no redraw.
        _comp.attributesD.opacity = DValue.createWithString(_value)
    }

    fun setOrderD(_comp: DCommonCompProtocol, order: Int?) {
        val attrs = _comp.attributesD
        // A null order is stored as 1, matching the applyTagAttributes fallback.
        attrs.order = order ?: 1
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.order = attrs.order
            baseView.layoutParams = baseView.layoutParams
        }
    }

    fun setPaddingBottomD(_comp: DCommonCompProtocol, _value: String) {
        // Padding setters write only the style string. getCalculatedPadding uses it only while
        // attributes.paddingBottom still equals DValue.initValue(), or after applyTagAttributes
        // parses the string into that field.
        _comp.attributesD.style.paddingBottomD = _value
        _comp.drawComponentD()
    }

    fun setPaddingD(_comp: DCommonCompProtocol, _padding: String) {
        // The same string goes to all four sides before a single redraw.
        _comp.attributesD.style.paddingLeftD = _padding
        _comp.attributesD.style.paddingTopD = _padding
        _comp.attributesD.style.paddingRightD = _padding
        _comp.attributesD.style.paddingBottomD = _padding
        _comp.drawComponentD()
    }

    fun setPaddingLeftD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.style.paddingLeftD = _value
        _comp.drawComponentD()
    }

    fun setPaddingRightD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.style.paddingRightD = _value
        _comp.drawComponentD()
    }

    fun setPaddingTopD(_comp: DCommonCompProtocol, _value: String) {
        _comp.attributesD.style.paddingTopD = _value
        _comp.drawComponentD()
    }

    fun setPositionD(_comp: DCommonCompProtocol, _position: String) {
        // Stores only a boolean, so only "absolute" is remembered, and nothing is redrawn here.
        _comp.attributesD.absolute = _position == "absolute"
    }

    fun setRightD(_comp: DCommonCompProtocol, _value: String) {
        // The raw string is stored even when it is empty. Empty input nulls absoluteRight, so
        // updateDivLayoutParams turns useAbsoluteRight off. No pt/px conversion is done.
        _comp.attrs().style.rightD = _value
        if (_value.isEmpty()) {
            _comp.attributesD.absoluteRight = null
        } else {
            _comp.attributesD.absoluteRight = DValue.createWithString(_value)
        }

        _comp.drawComponentD()
    }

    fun setShadowColorD(_comp: DCommonCompProtocol, _color: String) {
        // The shadow color setter invalidates the view. The offset and radius setters below only
        // store their values.
        val intValue = Util.convertRGBAStringToARGBInt(_color)
        _comp.attributesD.shadowColor = intValue
        (_comp as View).invalidate()
    }

    fun setShadowOffsetXD(_comp: DCommonCompProtocol, offset: String) {
        _comp.attributesD.shadowOffsetX = DValue.createWithString(offset, DValue.UnitType.HTML_PT, 0f)
    }

    fun setShadowOffsetYD(_comp: DCommonCompProtocol, offset: String) {
        _comp.attributesD.shadowOffsetY = DValue.createWithString(offset, DValue.UnitType.HTML_PT, 0f)
    }

    fun setShadowRadiusD(_comp: DCommonCompProtocol, _radius: String) {
        _comp.attributesD.shadowRadius = DValue.createWithString(_radius, DValue.UnitType.HTML_PT, 0f)
    }

    fun setTopD(_comp: DCommonCompProtocol, _value: String) {
        // There is no empty-input branch, so absoluteTop is left null only if the parse inside the
        // pt/px conversion returns null. Otherwise updateDivLayoutParams keeps useAbsoluteTop on.
        var dValue: DValue? = DValue.createWithString(_value)?:DValue.initValue()
        // pt/px values are stored as viewport units depending on the current orientation
        if (_value.contains("pt") || _value.contains("px")) {
            // Converts to pixels using the activity from App.globalState, then to vh in landscape
            // or to vw otherwise, the same as setLeftD.
            val dvpx = Util.convertDValueToPx(App.globalState.mainActivity, dValue!!, 0)

            val dv = if(App.globalState.orientation == OrientationBySetRotate.LANDSCAPE) {
                DValue.createWithString(Util.convertPxToVh(dvpx))
            }
            else {
                DValue.createWithString(Util.convertPxToVw(dvpx))
            }
            dValue = dv
        }
        _comp.attributesD.style.topD = dValue?.orgString
        _comp.attributesD.absoluteTop = dValue
        _comp.drawComponentD()
    }

    open fun setWidthD(_comp: DCommonCompProtocol, _width: String) {
        // Width counterpart of setHeightD. It writes both the style string and the typed value,
        // and updates multiUnitWidth when inside a DDivLayout.
        _comp.attributesD.style.widthD = _width
        _comp.attributesD.width = DWidthHeight.createWithString(_width, DWidthHeight.UnitType.WRAP)
        val baseView = _comp as View

        if (baseView.layoutParams != null && baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            param.multiUnitWidth = _comp.attributesD.width
            baseView.layoutParams = param
        }
    }

    fun setZIndexD(_comp: DCommonCompProtocol, zIndex: Int) {
        // Stores the value and asks the parent layout to recompute its drawing order. Without a
        // parent, only the attribute changes.
        _comp.attributesD.zIndex = zIndex
        val parent = _comp.compParentLayout
        parent?.invalidateDrawingOrder()
    }

    fun updateBackground(_comp: DCommonCompProtocol) {
        // Builds a new DefaultDrawable from the current image path and nine-patch flag on each
        // call. The lambda reads this operator's isBoardColorHide. A component that is not a View
        // is ignored.
        if (_comp is View) {
            val attrs = _comp.attributesD
            _comp.background = DefaultDrawable(_comp,
                backgroundDrawable(attrs.backgroundImagePath, attrs.bgNinePatch),
                { this.isBoardColorHide }
            )
        }
    }

    /**
     * Copies every layout-related attribute into the view's DDivLayout params. Nothing happens
     * when the params are of another type. The params are changed in place without calling
     * setLayoutParams, so this method does not request a layout itself.
     */
    fun updateDivLayoutParams(_comp: DCommonCompProtocol) {
        val attrs = _comp.attributesD
        val baseView = _comp as View

        if (baseView.layoutParams is DDivLayout.LayoutParams) {
            val param = baseView.layoutParams as DDivLayout.LayoutParams
            // setFlexGrowD
            param.flexGrow = attrs.flexGrow
            // setFlexShrinkD
            param.htmlFlexShrink = attrs.flexShrink
            // setFlexBasisD
            param.flexBasisPercent = if (attrs.flexBasis.unit == DValue.UnitType.PERCENT) attrs.flexBasis.floatValue else
                -1f
            // setAlignSelfD
            param.alignSelf = attrs.alignSelf
            // setOrderD
            param.order = attrs.order
            // Size limits are passed on as typed values, with their units, for the layout to
            // resolve.
            param.multiUnitWidth = attrs.width
            param.multiUnitHeight = attrs.height
            param.multiUnitMinWidth = attrs.minWidth
            param.multiUnitMaxWidth = attrs.maxWidth
            param.multiUnitMinHeight = attrs.minHeight
            param.multiUnitMaxHeight = attrs.maxHeight

            // Each padding already includes that side's border width and is computed against the
            // current parent, so calling this before the view is attached gives a null reference
            // view.
            param.multiUnitPaddingLeft = getCalculatedPadding(attrs, "left", baseView)
            param.multiUnitPaddingTop = getCalculatedPadding(attrs, "top", baseView)
            param.multiUnitPaddingRight = getCalculatedPadding(attrs, "right", baseView)
            param.multiUnitPaddingBottom = getCalculatedPadding(attrs, "bottom", baseView)

            // Margins are forwarded unchanged, with no border added.
            param.multiUnitMarginLeft = attrs.marginLeft
            param.multiUnitMarginTop = attrs.marginTop
            param.multiUnitMarginRight = attrs.marginRight
            param.multiUnitMarginBottom = attrs.marginBottom

            param.absolute = attrs.absolute

            // A non-null offset turns on its use flag and stores the value. A null offset only
            // turns the flag off and leaves the previous multiUnitAbsoluteLeft in the params.
            attrs.absoluteLeft?.let {
                param.useAbsoluteLeft = true
                param.multiUnitAbsoluteLeft = it
            } ?: run {
                param.useAbsoluteLeft = false
            }

            attrs.absoluteTop?.let {
                param.useAbsoluteTop = true
                param.multiUnitAbsoluteTop = it
            } ?: run {
                param.useAbsoluteTop = false
            }

            attrs.absoluteRight?.let {
                param.useAbsoluteRight = true
                param.multiUnitAbsoluteRight = it
            } ?: run {
                param.useAbsoluteRight = false
            }

            attrs.absoluteBottom?.let {
                param.useAbsoluteBottom = true
                param.multiUnitAbsoluteBottom = it
            } ?: run {
                param.useAbsoluteBottom = false
            }
        }
    }
}
