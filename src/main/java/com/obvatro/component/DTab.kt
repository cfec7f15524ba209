package com.obvatro.component

import com.obvatro.common.Util
import com.obvatro.component.attributes.DTabAttributes
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.tab.DTabScrollView

/**
 * One tab of a DTabbar: a label that draws its selected look (selected text colour and font
 * size from DTabAttributes) while selectedState is set. DTabScrollView hands each tab the width
 * it gets in the bar's scroll mode through widthForScrollMode.
 */
open class DTab : DLabel() {

    /** The tab's width in the bar's current scroll mode (px, 0 until the bar has measured it). */
    data class WidthForScrollMode(val scrollMode: DTabScrollView.ScrollMode = DTabScrollView.ScrollMode.SCROLL, val width: Int = 0)

    var widthForScrollMode = WidthForScrollMode()
        set(value) {
            field = value
            requestLayout()
        }

    private var mAttributes: DTabAttributes? = null

    override fun attrs(): DTabAttributes {
        if (mAttributes == null) {
            mAttributes = DTabAttributes()
        }
        return mAttributes!!
    }

    var selectedState: Boolean = false
        set(value) {
            field = value
            isSelected = value
            updateSelectedLook()
        }

    /** A tab given a fixed share of the bar (screenShowCount) no longer widens by its extra padding. */
    fun setUnusedChangeWidth(_unused: Boolean) {
        if (_unused) extraPadding = 0
    }

    private fun updateSelectedLook() {
        val attrs = attrs()
        val normalColor = attrs.style.colorArray.normalStr?.let { Util.convertRGBAStringToARGBInt(it) }
        val color = if (selectedState) attrs.selectedTextColor ?: normalColor else normalColor
        color?.let { setTextColor(it) }
        val fontSize = if (selectedState) attrs.selectedFontSize ?: attrs.fontSize else attrs.fontSize
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getFontPixel(fontSize).toFloat())
        invalidate()
    }

    /**
     * The strip is as high as its highest tab (DTabScrollView reads each tab's measured height), so
     * a tab reports its own height: its style's height, none for the strip's trailing filler tab,
     * else what the strip gives it when exact, or one line of its text. The bar's pages get the
     * rest. In FIXED mode a tab is as wide as the share the strip hands it (the filler gets none).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val strip = parent as? android.view.ViewGroup
        val filler = strip != null && strip.indexOfChild(this) == strip.childCount - 1
        val fixed = widthForScrollMode.scrollMode == DTabScrollView.ScrollMode.FIXED && widthForScrollMode.width > 0
        val styled = layoutParams?.height ?: -1
        val line = android.graphics.Paint().apply { textSize = getFontPixel(attrs().fontSize).toFloat() }.fontMetrics
        val height = when {
            styled >= 0 -> styled
            filler -> 0
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY -> measuredHeight
            else -> resolveSize((line.descent - line.ascent).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        }
        setMeasuredDimension(if (!fixed) measuredWidth else if (filler) 0 else widthForScrollMode.width, height)
    }

    /** A tab added to a tab bar hands its taps to the bar, which selects it and tells the engine. */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        super.onAddedLayout(_layout)
        if (_layout is DTabbar) setOnClickListener { _layout.onClickTab(this) }
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        updateSelectedLook()
    }
}
