/*
 * Holds the styling of a bar graph (bar and text colors, a margin, inner and corner radii,
 * alignment strings, a shadow and a symmetric value range) and picks colors for a value by its
 * sign or by index. Styling flows in two stages through one shared attributes object:
 * applyTagAttributes parses the raw strings in its fields ending in D into typed values, and
 * applyAttributes converts those into pixels and colors and copies them into this class's fields.
 * Tag strings therefore reach the fields only if applyTagAttributes runs before applyAttributes.
 * The setters ending in D update the attributes object and the live field together, so a later
 * applyAttributes still sees the new value.
 */
package com.obvatro.component.graph

import android.content.Context
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBarGraphAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import kotlin.math.abs

open class DBarGraph : DGraphDiv(), DCommonCompProtocol {
    private var mAttributes: DBarGraphAttributes? = null
    /**
     * Creates the attributes object on the first call and returns that same instance afterwards,
     * so the setters and both apply methods all read and write one shared object.
     */
    override fun attrs(): DBarGraphAttributes {
        if (mAttributes == null) {
            mAttributes = DBarGraphAttributes()
        }
        return mAttributes!!
    }

    /**
     * Read by sign only when it has at least three entries (positive, negative, zero), and read by
     * position in getBarColorByIndex.
     */
    var barColors: Array<Int> = DGraphDiv.defaultColors

    // colors[0]: positive, colors[1]: negative, colors[2]: zero
    fun getBarColor(value: Double): Int {
        // With fewer than three custom colors the whole default array is used, not a mix of custom
        // and default entries. For example, barColors = [a, b] and value -2 gives
        // defaultColors[1]. NaN fails both comparisons, so it gets the zero color.
        var colors = DGraphDiv.defaultColors
        if (barColors.size >= 3) {
            colors = barColors
        }
        return if (value > 0) {
            colors[0]
        } else if (value < 0) {
            colors[1]
        } else {
            colors[2]
        }
    }

    /**
     * Any index at or past the end gets defaultGraphColor. The index must not be negative, because
     * only the upper bound is checked.
     */
    fun getBarColorByIndex(index: Int): Int {
        return if (barColors.size > index) {
            barColors[index]
        } else {
            DGraphDiv.defaultGraphColor
        }
    }

    /**
     * Empty by default, so getTextColor returns defaultTextColor until at least three colors are
     * set.
     */
    var textColors: Array<Int> = arrayOf()

    // textColors[0]: positive, textColors[1]: negative, textColors[2]: zero
    fun getTextColor(value: Double): Int {
        // Unlike getBarColor, fewer than three colors falls back to the single defaultTextColor
        // for every sign. NaN lands in the zero slot.
        return if (textColors.size >= 3) {
            if (value > 0) {
                textColors[0]
            } else if (value < 0) {
                textColors[1]
            } else {
                textColors[2]
            }
        } else {
            DGraphDiv.defaultTextColor
        }
    }

    fun getTextColorByIndex(index: Int): Int {
        // Same bounds rule as getBarColorByIndex, but the fallback is defaultTextColor.
        return if (textColors.size > index) {
            textColors[index];
        } else {
            DGraphDiv.defaultTextColor
        }
    }

    /**
     * These geometry and shadow fields hold pixel values produced by DGraphUtil.getPixel in
     * applyAttributes or in the setters.
     */
    var middleMargin: Float = 0f
    var innerRadiusTopLeft: Float = 0f
    var innerRadiusTopRight: Float = 0f
    var innerRadiusBottomRight: Float = 0f
    var innerRadiusBottomLeft: Float = 0f
    var cornerRadiusTopLeft: Float = 0f
    var cornerRadiusTopRight: Float = 0f
    var cornerRadiusBottomRight: Float = 0f
    var cornerRadiusBottomLeft: Float = 0f
    var barAlign: String = ""
    var barInnerTextAlign: String = ""
    var isShadowVisible: Boolean = false
    var shadowOffsetX: Float = 0f
    var shadowOffsetY: Float = 0f
    var shadowRadius: Float = 0f
    var shadowColor: Int? = null
    /**
     * NaN means no range has been set. Both methods that change the range set the two fields
     * together as a symmetric pair.
     */
    var maxValue: Double = Double.NaN
    var minValue: Double = Double.NaN

    override fun applyAttributes() {
        super.applyAttributes()
        val at = attrs()

        // Empty attribute arrays leave the current colors untouched, so an earlier setter value
        // survives.
        if (at.barColors.size > 0) {
            barColors = at.barColors
        }
        if (at.textColors.size > 0) {
            textColors = at.textColors
        }

        val ctx: Context = context

        // Only a positive result overwrites middleMargin, so a zero or negative margin keeps the
        // previous value.
        val _middleMargin = DGraphUtil.getPixel(ctx, at.middleMargin)
        if (_middleMargin > 0.0f) {
            middleMargin = _middleMargin
        }

        // The uniform radius goes to all four corners first; the per-corner overrides follow so
        // they win. A corner counts as overridden when its raw string exists, even if parsing it
        // into a DValue failed; in that case getPixel reads whatever that corner's attribute
        // already held.
        val _innerRadius = DGraphUtil.getPixel(ctx, at.innerRadius)
        if (_innerRadius >= 0.0f) {
            innerRadiusTopLeft = _innerRadius
            innerRadiusTopRight = _innerRadius
            innerRadiusBottomRight = _innerRadius
            innerRadiusBottomLeft = _innerRadius
        }
        if (at.innerRadiusTopLeftD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.innerRadiusTopLeft)
            if (_radius >= 0.0f) {
                innerRadiusTopLeft = _radius
            }
        }
        if (at.innerRadiusTopRightD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.innerRadiusTopRight)
            if (_radius >= 0.0f) {
                innerRadiusTopRight = _radius
            }
        }
        if (at.innerRadiusBottomRightD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.innerRadiusBottomRight)
            if (_radius >= 0.0f) {
                innerRadiusBottomRight = _radius
            }
        }
        if (at.innerRadiusBottomLeftD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.innerRadiusBottomLeft)
            if (_radius >= 0.0f) {
                innerRadiusBottomLeft = _radius
            }
        }

        // Same order as the inner radii: the uniform value first, then the per-corner overrides
        // decided by whether the raw string is present.
        val _cornerRadius = DGraphUtil.getPixel(ctx, at.cornerRadius)
        if (_cornerRadius >= 0.0f) {
            cornerRadiusTopLeft = _cornerRadius
            cornerRadiusTopRight = _cornerRadius
            cornerRadiusBottomRight = _cornerRadius
            cornerRadiusBottomLeft = _cornerRadius
        }
        if (at.cornerRadiusTopLeftD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.cornerRadiusTopLeft)
            if (_radius >= 0.0f) {
                cornerRadiusTopLeft = _radius
            }
        }
        if (at.cornerRadiusTopRightD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.cornerRadiusTopRight)
            if (_radius >= 0.0f) {
                cornerRadiusTopRight = _radius
            }
        }
        if (at.cornerRadiusBottomRightD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.cornerRadiusBottomRight)
            if (_radius >= 0.0f) {
                cornerRadiusBottomRight = _radius
            }
        }
        if (at.cornerRadiusBottomLeftD != null) {
            val _radius: Float = DGraphUtil.getPixel(ctx, at.cornerRadiusBottomLeft)
            if (_radius >= 0.0f) {
                cornerRadiusBottomLeft = _radius
            }
        }


        // A positive maximum gives a range centered on zero. For example, 50 gives maxValue 50 and
        // minValue -50. Zero, negative or NaN keeps the previous range.
        if (!at.maxValue.isNaN() && at.maxValue > 0) {
            maxValue = abs(at.maxValue).toDouble()
            minValue = -abs(at.maxValue).toDouble()
        }
        if (at.barAlign.length > 0) {
            barAlign = at.barAlign
        }

        if (at.barInnerTextAlign.length > 0) {
            barInnerTextAlign = at.barInnerTextAlign
        }

        // Unlike the fields above, the shadow visibility, offsets and radius are overwritten on
        // every call. A color of 0 counts as unset, so shadowColor keeps its previous value, null
        // by default.
        isShadowVisible = at.shadowVisible
        shadowOffsetX = DGraphUtil.getPixel(ctx, at.shadowOffsetX)
        shadowOffsetY = DGraphUtil.getPixel(ctx, at.shadowOffsetY)
        shadowRadius = DGraphUtil.getPixel(ctx, at.shadowRadius)
        if (at.shadowColor != 0) {
            shadowColor = at.shadowColor
        }
    }

    override fun applyTagAttributes() {
        super.applyTagAttributes()

        val at = attrs()

        if (at.barColorsD != null) {
            // Splits on "|" in the order positive, negative, zero, so three pieces fill every slot
            // getBarColor reads. Each piece, empty ones included, goes to the converter unchanged.
            val arr = at.barColorsD!!.split("|").toTypedArray()
            val colors = Array(arr.size) { 0 }
            for (i in colors.indices) {
                colors[i] = Util.convertRGBAStringToARGBInt(arr[i])
            }
            at.barColors = colors
        }

        if (at.textColorsD != null) {
            // Parsed the same way as the bar colors. Fewer than three pieces makes getTextColor
            // ignore them, though the index lookup still uses them.
            val arr = at.textColorsD!!.split("|").toTypedArray()
            val colors = Array(arr.size) { 0 }
            for (i in colors.indices) {
                colors[i] = Util.convertRGBAStringToARGBInt(arr[i])
            }
            at.textColors = colors
        }

        if (at.middleMarginD != null) {
            // If DValue cannot parse the string, the previous middleMargin attribute is kept.
            val dValue= DValue.createWithString(at.middleMarginD!!)
            if (dValue != null) at.middleMargin = dValue
        }

        if (at.maxValueD != null) {
            // Unparsable text becomes NaN, which applyAttributes then ignores and leaves the range
            // unchanged.
            at.maxValue = at.maxValueD!!.toFloatOrNull() ?: Float.NaN
        }

        if (at.barAlignD != null) {
            // Copied verbatim. applyAttributes only applies a non-empty alignment.
            at.barAlign = at.barAlignD!!
        }

        if (at.barInnerTextAlignD != null) {
            at.barInnerTextAlign = at.barInnerTextAlignD!!
        }

        if (at.innerRadiusD != null) {
            val dValue= DValue.createWithString(at.innerRadiusD!!)
            if (dValue != null) at.innerRadius = dValue
        }

        if (at.innerRadiusTopLeftD != null) {
            val dValue= DValue.createWithString(at.innerRadiusTopLeftD!!)
            if (dValue != null) at.innerRadiusTopLeft = dValue
        }

        if (at.innerRadiusTopRightD != null) {
            val dValue= DValue.createWithString(at.innerRadiusTopRightD!!)
            if (dValue != null) at.innerRadiusTopRight = dValue
        }

        if (at.innerRadiusBottomRightD != null) {
            val dValue= DValue.createWithString(at.innerRadiusBottomRightD!!)
            if (dValue != null) at.innerRadiusBottomRight = dValue
        }

        if (at.innerRadiusBottomLeftD != null) {
            val dValue= DValue.createWithString(at.innerRadiusBottomLeftD!!)
            if (dValue != null) at.innerRadiusBottomLeft = dValue
        }

        if (at.cornerRadiusD != null) {
            val dValue= DValue.createWithString(at.cornerRadiusD!!)
            if (dValue != null) at.cornerRadius = dValue
        }

        if (at.cornerRadiusTopLeftD != null) {
            val dValue= DValue.createWithString(at.cornerRadiusTopLeftD!!)
            if (dValue != null) at.cornerRadiusTopLeft = dValue
        }

        if (at.cornerRadiusTopRightD != null) {
            val dValue= DValue.createWithString(at.cornerRadiusTopRightD!!)
            if (dValue != null) at.cornerRadiusTopRight = dValue
        }

        if (at.cornerRadiusBottomRightD != null) {
            val dValue= DValue.createWithString(at.cornerRadiusBottomRightD!!)
            if (dValue != null) at.cornerRadiusBottomRight = dValue
        }

        if (at.cornerRadiusBottomLeftD != null) {
            val dValue= DValue.createWithString(at.cornerRadiusBottomLeftD!!)
            if (dValue != null) at.cornerRadiusBottomLeft = dValue
        }

        if (at.shadowVisibleD != null) {
            // Text the converter cannot read falls back to false.
            at.shadowVisible = Util.convertStringToBoolean(at.shadowVisibleD!!, false)
        }
    }

    fun setShadowOffsetXD(_value: String) {
        // The attribute is updated only when DValue can parse the string. The live field is still
        // computed from the raw string through getPixel either way.
        val dValue = DValue.createWithString(_value)
        if (dValue != null) {
            attrs().shadowOffsetX = dValue
        }
        // Converted directly to pixels, so the change shows before applyAttributes runs again.
        shadowOffsetX = DGraphUtil.getPixel(context, _value)
    }

    fun setShadowOffsetYD(_value: String) {
        val dValue = DValue.createWithString(_value)
        if (dValue != null) {
            attrs().shadowOffsetY = dValue
        }
        shadowOffsetY = DGraphUtil.getPixel(context, _value)
    }

    fun setShadowRadiusD(_radius: String) {
        val dValue = DValue.createWithString(_radius)
        if (dValue != null) {
            attrs().shadowRadius = dValue
        }
        shadowRadius = DGraphUtil.getPixel(context, _radius)
    }

    override fun setShadowColorD(_color: String) {
        // The converted color goes into the attributes first and is then read back, so the field
        // and the attribute stay equal.
        attrs().shadowColor = Util.convertRGBAStringToARGBInt(_color)
        shadowColor = attrs().shadowColor
    }

    fun setShadowVisibleD(_value: Boolean) {
        // Setting both keeps a later applyAttributes from reverting the field.
        attrs().shadowVisible = _value
        isShadowVisible = attrs().shadowVisible
    }

    fun setBarAlignD(_value: String) {
        // Only the field is changed. A later applyAttributes replaces it with the attribute's
        // barAlign if that is non-empty.
        barAlign = _value
    }

    fun setBarInnerTextAlignD(_value: String) {
        // Same rule as setBarAlignD: a non-empty attribute value overrides this field on the next
        // applyAttributes.
        barInnerTextAlign = _value
    }

    open fun setMaxValueD(_value: Float) {
        // The absolute value makes the range symmetric. For example, -30 gives maxValue 30 and
        // minValue -30. Unlike applyAttributes, this also accepts 0 and NaN. The attributes are
        // not touched, so a later applyAttributes with a positive attribute maximum replaces this
        // range.
        maxValue = abs(_value).toDouble()
        minValue = -abs(_value).toDouble()
    }

    fun setMiddleMarginD(_margin: String) {
        // If parsing fails, the attribute keeps its old margin while the field takes getPixel's
        // result for the raw string.
        val dValue= DValue.createWithString(_margin)
        if (dValue != null) {
            attrs().middleMargin = dValue
        }
        middleMargin = DGraphUtil.getPixel(context, _margin)
    }

    fun setInnerRadiusD(_innerRadius: String) {
        // Writes the four per-corner attributes but not the uniform innerRadius attribute. A later
        // applyAttributes therefore still applies the old uniform value first and relies on the
        // per-corner raw strings to override it.
        val dValue= DValue.createWithString(_innerRadius)
        if (dValue != null) {
            attrs().innerRadiusTopLeft = dValue
            attrs().innerRadiusTopRight = dValue
            attrs().innerRadiusBottomRight = dValue
            attrs().innerRadiusBottomLeft = dValue
        }
        innerRadiusTopLeft = DGraphUtil.getPixel(context, _innerRadius)
        innerRadiusTopRight = DGraphUtil.getPixel(context, _innerRadius)
        innerRadiusBottomRight = DGraphUtil.getPixel(context, _innerRadius)
        innerRadiusBottomLeft = DGraphUtil.getPixel(context, _innerRadius)
    }

    fun setInnerRadiusTopLeftD(_innerRadius: String) {
        // Single-corner form of setInnerRadiusD. Only this corner's attribute and field change.
        val dValue= DValue.createWithString(_innerRadius)
        if (dValue != null) {
            attrs().innerRadiusTopLeft = dValue
        }
        innerRadiusTopLeft = DGraphUtil.getPixel(context, _innerRadius)
    }

    fun setInnerRadiusTopRightD(_innerRadius: String) {
        val dValue= DValue.createWithString(_innerRadius)
        if (dValue != null) {
            attrs().innerRadiusTopRight = dValue
        }
        innerRadiusTopRight = DGraphUtil.getPixel(context, _innerRadius)
    }

    fun setInnerRadiusBottomRightD(_innerRadius: String) {
        val dValue= DValue.createWithString(_innerRadius)
        if (dValue != null) {
            attrs().innerRadiusBottomRight = dValue
        }
        innerRadiusBottomRight = DGraphUtil.getPixel(context, _innerRadius)
    }

    fun setInnerRadiusBottomLeftD(_innerRadius: String) {
        val dValue= DValue.createWithString(_innerRadius)
        if (dValue != null) {
            attrs().innerRadiusBottomLeft = dValue
        }
        innerRadiusBottomLeft = DGraphUtil.getPixel(context, _innerRadius)
    }

    fun setCornerRadiusD(_cornerRadius: String) {
        // Mirrors setInnerRadiusD: all four corner attributes and fields change, but the uniform
        // cornerRadius attribute does not.
        val dValue= DValue.createWithString(_cornerRadius)
        if (dValue != null) {
            attrs().cornerRadiusTopLeft = dValue
            attrs().cornerRadiusTopRight = dValue
            attrs().cornerRadiusBottomRight = dValue
            attrs().cornerRadiusBottomLeft = dValue
        }
        cornerRadiusTopLeft = DGraphUtil.getPixel(context, _cornerRadius)
        cornerRadiusTopRight = DGraphUtil.getPixel(context, _cornerRadius)
        cornerRadiusBottomRight = DGraphUtil.getPixel(context, _cornerRadius)
        cornerRadiusBottomLeft = DGraphUtil.getPixel(context, _cornerRadius)
    }

    fun setCornerRadiusTopLeftD(_cornerRadius: String) {
        // Updates only the top-left corner's attribute (on a successful parse) and field.
        val dValue= DValue.createWithString(_cornerRadius)
        if (dValue != null) {
            attrs().cornerRadiusTopLeft = dValue
        }
        cornerRadiusTopLeft = DGraphUtil.getPixel(context, _cornerRadius)
    }

    fun setCornerRadiusTopRightD(_cornerRadius: String) {
        val dValue= DValue.createWithString(_cornerRadius)
        if (dValue != null) {
            attrs().cornerRadiusTopRight = dValue
        }
        cornerRadiusTopRight = DGraphUtil.getPixel(context, _cornerRadius)
    }

    fun setCornerRadiusBottomRightD(_cornerRadius: String) {
        val dValue= DValue.createWithString(_cornerRadius)
        if (dValue != null) {
            attrs().cornerRadiusBottomRight = dValue
        }
        cornerRadiusBottomRight = DGraphUtil.getPixel(context, _cornerRadius)
    }

    fun setCornerRadiusBottomLeftD(_cornerRadius: String) {
        val dValue= DValue.createWithString(_cornerRadius)
        if (dValue != null) {
            attrs().cornerRadiusBottomLeft = dValue
        }
        cornerRadiusBottomLeft = DGraphUtil.getPixel(context, _cornerRadius)
    }

    // Colors are given as "|"-separated RGBA strings
    open fun setBarColorsD(_colors: String) {
        // Each "|"-separated piece becomes one color in the same position, so "x|y|z" yields three
        // entries for positive, negative and zero.
        val colorArr: Array<String> = _colors.split("|").toTypedArray()
        val arr = Array<Int>(colorArr.size) {
            Util.convertRGBAStringToARGBInt(colorArr[it])
        }
        // The attributes and the field end up holding the same array instance, so a later
        // applyAttributes reassigns the same colors.
        attrs().barColors = arr
        barColors = attrs().barColors
    }

    open fun setTextColorsD(_colors: String) {
        // Same parsing as setBarColorsD. Three or more entries are needed before getTextColor uses
        // them by sign.
        val colorArr: Array<String> = _colors.split("|").toTypedArray()
        val arr = Array<Int>(colorArr.size) {
            Util.convertRGBAStringToARGBInt(colorArr[it])
        }
        attrs().textColors = arr
        textColors = attrs().textColors
    }

}
