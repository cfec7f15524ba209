/*
 * Implements an option-group row for a select component: a view group that holds one full-size
 * label and collects option children. applyTagAttributes first parses tag strings into a lazily
 * created attribute object. applyAttributes then copies those typed values into the label and
 * refreshes the background and layout params, which is why drawComponentD runs the two in that
 * order. Most text setters write the group's attributes and also pass the same value to the label,
 * so the two stay in step. Added children and clicks are handed to the parent layout, which is
 * cast to DSelect, so the group must sit in a DSelect for those paths to work.
 */
package com.obvatro.component

import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DOptGroupAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.view.DTextView

/**
 * [Note]
 * 옵션 그룹입니다. Option 컴포넌트와 달리 기본적인 layout을 가집니다.
 *
 * [Android native component]
 *
 * - Optgroup view in hierarchy
 * - Label (text)
 *
 */
class DOptGroup : DBaseViewGroupComponent(App.instance), DCommonTextProtocol, DCommonLayoutProtocol, View.OnClickListener {

    /**
     * The single child view that shows the group text; init adds it, and onMeasure and onLayout
     * size and place it.
     */
    var dLabel = DLabel()

    private var themeD: THEME_TYPE = THEME_TYPE.DEFAULT

    /**
     * The expanded flag is only stored and read through getExpendState and setExpendState; nothing
     * in this class changes it on click.
     */
    private var expendState: Boolean = false

    /**
     * Created on the first attrs() call and reused after that, so every getter and setter shares
     * one attribute object.
     */
    private var mAttributes: DOptGroupAttributes? = null

    val compOp: BaseCompOperator = BaseCompOperator()

    /**
     * When false, onClick only notifies the parent and does not call onClickD.
     */
    override var useClickEvent: Boolean = false
    /**
     * Set in onSizeChanged to the new width, or to WRAP_CONTENT when the layout params width is
     * below MATCH_PARENT.
     */
    var m_nWidth = 0
    /**
     * Set by onAddedLayout; while it is null, added children and clicks are not passed to any
     * parent.
     */
    override var compParentLayout: DCommonLayoutProtocol? = null
    override val childComponents = arrayListOf<DCommonCompProtocol>()

    /**
     * The group starts wrap-sized with a black label that fills it. It registers itself as its own
     * click listener, so a tap anywhere on the row reaches onClick.
     */
    init {
        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        dLabel.setTextColor(Color.BLACK)
        setOnClickListener(this)
        dLabel.setHeightD("100%")
        dLabel.setWidthD("100%")
        dLabel.applyAttributes()
        addView(dLabel)
    }

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    /**
     * The !! cannot fail, because the field is assigned on the line before whenever it was null.
     */
    override fun attrs(): DOptGroupAttributes {
        if (mAttributes == null) mAttributes =
            DOptGroupAttributes()
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        return compOp
    }

    /**
     * Resolves a multi-unit padding value to pixels, taking percentages of the given measure size;
     * for example, 10 PERCENT of 300 gives 30. A zero value returns 0 before its unit is checked.
     */
    private fun convertDValueToPx(value: DValue, attribute: Int): Int {
        if (value.floatValue == 0f) return 0
        return when(value.unit) {
            DValue.UnitType.PERCENT -> (value.floatValue * attribute / 100).toInt()
            DValue.UnitType.VW -> Util.calculateVwToPx(value.floatValue)
            DValue.UnitType.VH -> Util.calculateVhToPx(value.floatValue)
            DValue.UnitType.HTML_PX -> Util.htmlPxToNativeIntPx(context, value.floatValue)
            DValue.UnitType.HTML_PT -> Util.htmlPxToNativeIntPt(
                context,
                value.floatValue
            )
            DValue.UnitType.REM -> Util.calculateRemToPx(context, value.floatValue)
        }
    }

    /**
     * The order of steps matters: the child is recorded first, then registered with the parent
     * select if this group already has one, then told its layout. The parent must be a DSelect and
     * the child a DOption, or the casts throw ClassCastException. Children added before the group
     * has a parent are kept only in childComponents.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        childComponents.add(_comp)
        compParentLayout?.let { (it as DSelect)
            .addComponentSub(this,
                _comp as DOption
            )
        }
        _comp.onAddedLayout(this)
    }

    /**
     * Copies the typed attributes into the label. The text color is replaced only when a normal
     * color is set, so otherwise the black from init stays. Autofit is only ever switched on here,
     * never off.
     */
    override fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)

        val attr = attrs()
        dLabel.text = attr.label
        dLabel.maxLines = attr.maxLine

        attr.style.colorArray.normal()?.toInt()?.let {
            dLabel.setTextColor(it)
        }

        // Font size goes through the converter that handles the VW, VH and REM units; onMeasure
        // recomputes VW and VH sizes on each pass.
        dLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.convertDValueXVRToPx(context, attr.fontSize).toFloat())
        dLabel.gravity = Util.makeGravity(attrs().textAlign, attrs().style.verticalAlign)

        if(attr.autoFit) {
            dLabel.setAutofitD(attr.autoFit)
        }

        updateBackground()
    }

    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }

    /**
     * The label receives the group's attribute object and draws before the label, autofit and
     * style strings below are parsed. Values parsed here therefore reach the label only when
     * applyAttributesComponent runs afterwards.
     */
    override fun applyTagAttributes() {
        compOp.applyTagAttributes(this)

        val attr = attrs()
        dLabel.setDTextAttributes(attr)
        dLabel.drawComponentD()

        attr.labelD?.let { attr.label = it } // 자식 객체 속성 부여
        attr.autofitD?.toBoolean()?.let { attr.autoFit = it }

        // label style
        attr.style.apply {
            // Each raw style string present is turned into a typed value, with the extra argument
            // passed to createWithString or getType as its fallback.
            fontSizeD?.let { attr.fontSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f) }
            textAlignD?.let { attr.textAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT)!! }
            // Font weight is written twice: into attrs here, and again through setFontWeightD,
            // which also pushes it to the label.
            fontWeightArray.normalStr?.let { attr.fontWeight = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL)!!; this@DOptGroup.setFontWeightD(fontWeightArray.normalStr!!) }
            letterSpacingD?.let { attr.letterSpacing = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
            fontStyleD?.let { attr.fontStyle = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL)!! }
            textDecorationD?.let { attr.textDecoration = NoneUndrLine.getType(it)!! }
        }

        // Line spacing goes straight to the label and is not stored in the group's attributes.
        attr.lineSpacingD?.let { dLabel.setLineSpacingD(it) }
    }

    /**
     * Parsing must come first, because applyAttributes reads the typed fields that
     * applyTagAttributes fills.
     */
    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun getColorD(): String {
        return super.getColorD()
    }

    override val decDataD: String get() {
        return super.decDataD
    }

    override fun getColorFormatterD(): String {
        return super.getColorFormatterD()
    }

    override fun getDateFormatterD(): String {
        return super.getDateFormatterD()
    }

    /**
     * Reads the original font size string from the label's attributes, not from the group's own.
     */
    override fun getFontSizeD(): String {
        return dLabel.attrs().fontSize.orgString
    }

    override fun getFontStyleD(): String {
        return attrs().fontStyle.str
    }

    override fun getFontWeightD(): String {
        return attrs().fontWeight.str
    }

    override fun getFontWeightArrayD(): Array<String> {
        return super.getFontWeightArrayD()
    }

    override fun getCustomFormatterD(): String {
        return super.getCustomFormatterD()
    }

    override fun getLetterSpacingD(): String {
        return super.getLetterSpacingD()
    }

    override val lineBreakD: String get() {
        return super.lineBreakD
    }

    override fun getNumberFormatterD(): String {
        return super.getNumberFormatterD()
    }

    override fun getNumberMultipleD(): String {
        return super.getNumberMultipleD()
    }

    override fun getSignFormatterD(): String {
        return super.getSignFormatterD()
    }

    override val isSecureInput: Boolean get() {
        return super.isSecureInput
    }

    override fun getTextD(): String {
        return super.getTextD()
    }

    override fun getTextAlignD(): String {
        return super.getTextAlignD()
    }

    override fun getTextDecorationD(): String {
        return super.getTextDecorationD()
    }

    override fun getVerticalAlignD(): String {
        return super.getVerticalAlignD()
    }

    override fun getFormatterDefaultValueD(): String {
        return super.getFormatterDefaultValueD()
    }

    override fun getInnerHtmlD(): Boolean {
        return super.getInnerHtmlD()
    }

    override fun getMinFontSizeD(): String {
        return super.getMinFontSizeD()
    }

    override fun getMinTextWidthD(): String {
        return super.getMinTextWidthD()
    }

    override fun getColorArrayD(): String {
        return super.getColorArrayD()
    }

    /**
     * Does nothing when the view is detached, and removes it only when the parent is a ViewGroup.
     */
    override fun removeFromSuperview() {
        if (parent == null) return
        if (parent is ViewGroup) (parent as ViewGroup).removeView(this)
    }

    /**
     * Stores the layout so addComponent and onClick can pass children and clicks on to it.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    override fun setCompId(componentId: Int) {
        attrs().componentIdD = componentId
    }

    // enable, visible
    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable
        isEnabled = enable
    }
    override fun setVisibleD(visible: Boolean) {
        attrs().visible = visible
        // Uses GONE rather than INVISIBLE, so a hidden group takes no space.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    //  flex
    override fun setFlexGrowD(flexGrow: Float) {
    }
    override fun setFlexShrinkD(flexShrink: Float) {
    }
    override fun setAlignSelfD(_value: String) {
    }
    override fun setOrderD(order: Int) {
    }
    override fun setFlexBasisD(_value: String) {
    }

    // color
    override fun setColorD(_color: String) {
        // Stores the color in the group's attributes and passes it to the label, so both hold the
        // same value.
        attrs().style.colorArray.setNormal(_color)
        dLabel.setColorD(_color)
    }

    override fun setColorArrayD(colorArray: String) {
        super.setColorArrayD(colorArray)
    }

    override fun setColorFormatterD(colorFormatter: String) {
        super.setColorFormatterD(colorFormatter)
    }

    // font
    override fun setFontSizeD(_textSize: String) {
        // This setter and the others like it update the group's state through super, then apply
        // the same value to the label.
        super.setFontSizeD(_textSize)
        dLabel.setFontSizeD(_textSize)
    }

    override fun setFontStyleD(_style: String) {
        attrs().fontStyle = NormaBoldItalic.getType(_style)!!
        dLabel.setFontStyleD(_style)
    }

    override fun setFontWeightD(_weight: String) {
        attrs().fontWeight = NormaBoldItalic.getType(_weight)!!
        dLabel.setFontWeightD(_weight)
    }

    override fun setFontWeightArrayD(_weight: Array<String>) {
        super.setFontWeightArrayD(_weight)
    }

    // text
    override fun setDateFormatterD(dateFormatter: String) {
        super.setDateFormatterD(dateFormatter)
    }

    override fun setCustomFormatterD(customFormatter: String) {
        super.setCustomFormatterD(customFormatter)
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super.setLetterSpacingD(_letterSpacing)
        dLabel.setLetterSpacingD(_letterSpacing)
    }

    override fun setLineBreakD(lineBreak: String, dTextView: DTextView?): TextUtils.TruncateAt? {
        return super.setLineBreakD(lineBreak, dTextView)
    }

    override fun setNumberFormatterD(numberFormatter: String) {
        super.setNumberFormatterD(numberFormatter)
    }

    override fun setNumberMultipleD(numberMultiple: String) {
        super.setNumberMultipleD(numberMultiple)
    }

    override fun setSignFormatterD(signFormatter: String) {
        super.setSignFormatterD(signFormatter)
    }

    override fun setTextD(_text: String) {
        super.setTextD(_text)
        dLabel.text = _text
    }

    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        dLabel.setTextAlignD(_align)
    }

    override fun setTextDecoration(textDecoration: String) {
        super.setTextDecoration(textDecoration)
    }

    override fun setTextDecorationD(_underline: String) {
        super.setTextDecorationD(_underline)
        dLabel.setTextDecorationD(_underline)
    }

    /**
     * The theme is only stored here and returned by getThemeD_2.
     */
    override fun setThemeD(themeD: THEME_TYPE) {
        this.themeD = themeD
    }

    override fun getThemeD_2(): THEME_TYPE {
        return themeD
    }

    override fun setVerticalAlignD(_align: String) {
        super.setVerticalAlignD(_align)
        dLabel.setVerticalAlignD(_align)
    }

    override fun setFormatterDefaultValueD(formatterDefaultValue: String) {
        super.setFormatterDefaultValueD(formatterDefaultValue)
    }

    override fun setInnerHtmlD(innerHtml: Boolean) {
        attrs().innerHtml = innerHtml
        dLabel.setInnerHtmlD(innerHtml)
    }

    override fun setMinFontSizeD(minFontSize: String) {
        super.setMinFontSizeD(minFontSize)
    }

    override fun setMinTextWidthD(minTextWidth: String) {
        super.setMinTextWidthD(minTextWidth)
    }

    override fun setPointNumD(pointNum: Int) {
        super.setPointNumD(pointNum)
        dLabel.setPointNumD(pointNum)
    }

    override fun setFormatterD(formatter: Int) {
        super.setFormatterD(formatter)
        dLabel.setFormatterD(formatter)
    }

    fun getExpendState(): Boolean {
        return expendState
    }

    fun setExpendState(expend: Boolean) {
        expendState = expend
    }

    /**
     * With a parent, this asks the parent to collapse this group, then reports the click to it
     * with false as the second argument. v is cast to DOptGroup; init sets this listener on the
     * group itself.
     */
    override fun onClick(v: View?) {
        if (compParentLayout != null) {
            (compParentLayout as DSelect).groupCollapse(v as DOptGroup)
            (compParentLayout as DSelect).onClickGroup(v, false)
        }

        if(useClickEvent) onClickD(v!!)
    }

    /**
     * Overridden to return without doing anything.
     */
    override fun invalidateDrawingOrder() {
        return
    }

    /**
     * Label margins are resolved against this group's size and applied as insets inside it; for
     * example, with a width of 200 a 10 percent left margin places the label at x 20. The
     * coordinates are local to the group.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // layout
        val width = r - l
        val height = b - t

        val left = Util.convertDValueToPx(context, dLabel.attrs().marginLeft, width)
        val right = Util.convertDValueToPx(context, dLabel.attrs().marginRight, width)
        val top = Util.convertDValueToPx(context, dLabel.attrs().marginTop, height)
        val bottom = Util.convertDValueToPx(context, dLabel.attrs().marginBottom, height)

        dLabel.layout(
            left, top, this.width - right, this.height - bottom
        )
    }

    /**
     * Viewport-relative font sizes are converted to pixels again on every measure pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //VW, VH 적용
        if(attrs().fontSize.unit == DValue.UnitType.VW) {
            val fontSize = Util.calculateVwToPx(attrs().fontSize.floatValue)
            dLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        }
        if(attrs().fontSize.unit == DValue.UnitType.VH) {
            val fontSize = Util.calculateVhToPx(attrs().fontSize.floatValue)
            dLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
        }

        val contentWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val contentHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val contentWidthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        // Group padding is resolved against the spec sizes; for example, with a 300-pixel width
        // spec, 10 percent left and right padding each give 30.
        val paddingLeft = convertDValueToPx(getMultiUnitPaddingLeft(), contentWidth)
        val paddingTop = convertDValueToPx(getMultiUnitPaddingTop(), contentHeight)
        val paddingRight = convertDValueToPx(getMultiUnitPaddingRight(), contentWidth)
        val paddingBottom = convertDValueToPx(getMultiUnitPaddingBottom(), contentHeight)

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

        // When the padding is larger than the spec size, the negative space left over is clamped
        // to 0.
        var availableWidth = contentWidth - paddingLeft - paddingRight
        var availableHeight = contentHeight - paddingTop - paddingBottom

        if (availableWidth < 0) availableWidth = 0
        if (availableHeight < 0) availableHeight = 0

        // The label is measured with EXACTLY specs of the full spec size, not the space left after
        // padding.
        val layoutWidth = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY)
        val layoutHeight = View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)

        // With an UNSPECIFIED width mode, the label is neither measured nor padded here.
        if (contentWidthMode == View.MeasureSpec.AT_MOST || contentWidthMode == View.MeasureSpec.EXACTLY) {
            dLabel.measure(layoutWidth, layoutHeight)
            val labelAttributes = attrs()
            // The label's padding comes from the group's own padding attributes, resolved against
            // the space left after the group's padding.
            dLabel.setPadding(
                Util.convertDValueToPx(context, labelAttributes.paddingLeft, availableWidth),
                Util.convertDValueToPx(context, labelAttributes.paddingTop, availableHeight),
                Util.convertDValueToPx(context, labelAttributes.paddingRight, availableWidth),
                Util.convertDValueToPx(context, labelAttributes.paddingBottom, availableHeight)
            )
        }

        // The base class then measures this group with the original specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so a fixed width or MATCH_PARENT stores the
        // new width w, while WRAP_CONTENT stores -2.
        if (layoutParams.width >= ViewGroup.LayoutParams.MATCH_PARENT) m_nWidth = w
        else m_nWidth = ViewGroup.LayoutParams.WRAP_CONTENT
    }


}
