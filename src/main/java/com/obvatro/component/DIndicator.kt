/*
 * Keeps the style and content settings of a loading indicator and shows them in a
 * DIndicatorDialog, tracking how many show requests are still open. Each setter parses its value
 * into the lazily created DIndicatorAttributes and, if a dialog already exists, passes the change
 * on to it. The getters read those attributes back as strings. showIndicatorD and
 * showIndicatorAutoCancelD are the only places in this class that create the dialog, and they copy
 * the stored type, text, images and attributes into it at that moment. hideIndicatorD dismisses
 * the dialog only once the request count falls to zero. drawComponentD is the rendering entry
 * point and hands tag and style application to a BaseCompOperator.
 */
package com.obvatro.component

import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DIndicatorAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DValue.Companion.createWithString
import com.obvatro.component.common.type.DValue.UnitType
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.DWidthHeight.UnitType as WidthHeightUnitType
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.indicator.DIndicatorDialog
import com.obvatro.manager.DLog
import org.json.JSONObject

/**
 * Built on the main activity held in App.globalState, which becomes this view's context and the
 * dialog's context. The view itself positions nothing, since onLayout is empty, and getVisibleD
 * always reports false; what the user sees is the dialog.
 */
class DIndicator : DBaseViewGroupComponent(App.globalState.mainActivity), DCommonCompProtocol
{
    // Backing field for attrs(). It is null only until the first attrs() call, which fills it.
    private var mAttributes: DIndicatorAttributes? = null
    // Filled on the first compOp() call and reused after that.
    var componentOperator: BaseCompOperator? = null
    override var compParentLayout: DCommonLayoutProtocol? = null
    // Stays null until a show method runs. Setters test it so that changes reach a dialog that is
    // already built. destroyComponent dismisses it and sets it back to null, so the next show
    // builds a new one.
    var dialog: DIndicatorDialog? = null
    // Number of outstanding showIndicatorD requests. hideIndicatorD clamps it at zero, and
    // clearIndicatorD forces it down so the next decrement reaches zero.
    var showCount = 0
    override var useClickEvent = false
    // Both show methods set this to true.
    var isIndicator=true
    override var themeType: THEME_TYPE = THEME_TYPE.DEFAULT
    
    // Called after the final hide dismisses the dialog. It empties the stored loading text and
    // sets textPosition to 3. A dialog that still exists is not rebuilt on the next show, so these
    // values only reach a dialog created later from the attributes.
    private fun initIndicatorParams() {
        val attributes = attrs()
        attributes.loadingText = ""
        attributes.textPosition = 3
    }
    
    // Applies component styling first and then refreshes the layout params, so the params see the
    // attributes as they now stand.
    override fun applyAttributes() {
        this.applyAttributesComponent()
        this.updateLayoutParams()
    }
    
    // The operator applies the stored attributes to this view, and then the background is redrawn
    // from them.
    override fun applyAttributesComponent() {
        this.compOp().applyAttributesComponent(this)
        this.updateBackground()
    }
    
    override fun applyTagAttributes() {
        this.compOp().applyTagAttributes(this)
    }
    
    // Creates the attributes on first use and returns the same instance for the component's
    // lifetime. Every getter and setter goes through here.
    override fun attrs(): DIndicatorAttributes {
        if (mAttributes == null) {
            mAttributes = DIndicatorAttributes()
        }
        return mAttributes!!
    }
    
    // Sets the count to 1 so the decrement in hideIndicatorD always lands on 0 and dismisses,
    // however many shows were pending. For example, with a count of 3 it becomes 1 and then 0, and
    // the dialog closes. With no dialog, only the count drops to 0.
    fun clearIndicatorD() {
        this.showCount = 1
        this.hideIndicatorD()
    }
    
    // Lazily creates the operator that applies attributes and div layout params for this
    // component.
    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }
    
    // Detaches this component from its parent layout and closes any open dialog. Clearing the
    // reference makes the next show build a fresh dialog from the current attributes.
    override fun destroyComponent() {
        compParentLayout = null
        if (this.dialog != null) {
            this.dialog!!.dismiss()
            this.dialog = null
        }
    }
    
    // Tag attributes go first, then the style attributes and layout params.
    override fun drawComponentD() {
        this.applyTagAttributes()
        this.applyAttributes()
    }
    
    // Exposes the same DIndicatorAttributes instance as attrs() under the base type.
    override val attributesD: DBaseAttributes get() {
        return attrs()
    }
    
    // Colours are stored as ints, so the string returned is rebuilt by Util. It need not match the
    // text that was passed to setBackgroundColorD.
    override fun getBackgroundColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().backgroundColor)
    }
    
    override fun getBackgroundImageD(): String {
        return attrs().backgroundImagePath
    }
    
    override fun getBackgroundPositionD(): String {
        return attrs().backgroundPosition
    }
    
    override fun getBackgroundSizeD(): String {
        return attrs().backgroundSize
    }
    
    override fun getBorderBottomColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().borderBottomColor)
    }
    
    override fun getBorderBottomWidthD(): String {
        return attrs().borderBottomWidth.orgString
    }
    
    // Returns a colour only when all four sides hold the same int, and otherwise returns an empty
    // string. For example, left, top and right red with bottom blue gives "".
    override fun getBorderColorD(): String {
        val attributes: DBaseAttributes = attrs()
        if (attributes.borderLeftColor == attributes.borderTopColor && attributes.borderLeftColor == attributes.borderRightColor && attributes.borderLeftColor == attributes.borderBottomColor) {
            return Util.convertRGBIntToRGBString(attributes.borderLeftColor)
        }
        return ""
    }
    
    override fun getBorderLeftColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().borderLeftColor)
    }
    
    override fun getBorderLeftWidthD(): String {
        return attrs().borderLeftWidth.orgString
    }
    
    override fun getBorderRadiusD(): String {
        return attrs().borderRadius.orgString
    }
    
    override fun getBorderRightColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().borderRightColor)
    }
    
    override fun getBorderRightWidthD(): String {
        return attrs().borderRightWidth.orgString
    }
    
    override fun getBorderTopColorD(): String {
        return Util.convertRGBIntToRGBString(attrs().borderTopColor)
    }
    
    override fun getBorderTopWidthD(): String {
        return attrs().borderTopWidth.orgString
    }
    
    // Returns the left side's original string only when all four sides share both unit and float
    // value; a mix returns "". For example, "2" on every side gives "2", but a top width of 3
    // gives "".
    override fun getBorderWidthD(): String {
        val attributes: DBaseAttributes = attrs()
        return if (attributes.borderLeftWidth.unit == attributes.borderTopWidth.unit && attributes.borderLeftWidth.unit == attributes.borderRightWidth.unit && attributes.borderLeftWidth.unit == attributes.borderBottomWidth.unit && attributes.borderLeftWidth.floatValue == attributes.borderTopWidth.floatValue && attributes.borderLeftWidth.floatValue == attributes.borderRightWidth.floatValue && attributes.borderLeftWidth.floatValue == attributes.borderBottomWidth.floatValue) {
            attributes.borderLeftWidth.orgString
        } else ""
    }
    
    override fun getBottomD(): String {
        // An absolute offset that has never been set is null and reads as an empty string. The
        // same holds for left, right and top.
        val absoluteBottom = attrs().absoluteBottom ?: return ""
        return absoluteBottom.orgString
    }
    
    override fun getCaptionD(): String {
        return attrs().caption
    }
    
    override fun getEnableD(): Boolean {
        return attrs().enable
    }
    
    override fun getHeightD(): String {
        return attrs().height.orgString
    }
    
    // Copies the stored list element by element into a new list before Util turns it into an
    // array.
    fun getImageListD(): Array<String?> {
        val list: MutableList<String?> = ArrayList()
        val iterator = attrs().imageList.iterator()
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }
        return Util.toArray(list)
    }
    
    // Uses the same copy-then-convert path as getImageListD, applied to imageSize.
    fun getImageSizeD(): Array<String?> {
        val list: MutableList<String?> = ArrayList()
        val iterator = attrs().imageSize.iterator()
        while (iterator.hasNext()) {
            list.add(iterator.next())
        }
        return Util.toArray(list)
    }
    
    // Maps the stored constant back to a name, with every value other than image or lottie reading
    // "normal". Combined with setIndicatorType, an unknown name such as "spinner" is stored as
    // TYPE_IMAGE and reads back as "image".
    fun getIndicatorType(): String {
        val indicatorType = attrs().indicatorType
        return when(indicatorType){
            DIndicatorDialog.TYPE_IMAGE->"image"
            DIndicatorDialog.TYPE_LOTTIE->"lottie"
            else ->"normal"
        }
    }
    
    override fun getLeftD(): String {
        val absoluteLeft = attrs().absoluteLeft ?: return ""
        return absoluteLeft.orgString
    }
    
    fun getLoadingTextD(): String? {
        return attrs().loadingText
    }
    
    override fun getMarginBottomD(): String {
        return attrs().marginBottom.orgString
    }
    
    override fun getMarginLeftD(): String {
        return attrs().marginLeft.orgString
    }
    
    override fun getMarginRightD(): String {
        return attrs().marginRight.orgString
    }
    
    override fun getMarginTopD(): String {
        return attrs().marginTop.orgString
    }
    
    override fun getMinHeightD(): String {
        return attrs().minHeight.orgString
    }
    
    override fun getMinWidthD(): String {
        return attrs().minWidth.orgString
    }
    
    override fun getPaddingBottomD(): String {
        return attrs().paddingBottom.orgString
    }
    
    override fun getPaddingLeftD(): String {
        return attrs().paddingLeft.orgString
    }
    
    override fun getPaddingRightD(): String {
        return attrs().paddingRight.orgString
    }
    
    override fun getPaddingTopD(): String {
        return attrs().paddingTop.orgString
    }
    
    // Derived from the absolute flag alone: true reads "absolute" and anything else reads
    // "relative".
    override fun getPositionD(): String {
        if (attrs().absolute) {
            return "absolute"
        }
        return "relative"
    }
    
    // Subtracts the main layout's window position from this view's, giving a position relative to
    // that layout, then converts it and the size from px to dp. For example, a view at window x
    // 300 and a layout at x 60 give 240 px before conversion. fX and fY are stored as strings via
    // toString, while width and height are stored as px2dp returns them.
    override fun getRectD(): String {
        val point1 = IntArray(2)
        val point2 = IntArray(2)
        this.getLocationInWindow(point1)
        App.globalState.mainActivity.mainLayout.getLocationInWindow(point2)
        val compRect = JSONObject()
        val location1 = Util.px2dp(context, (point1[0] - point2[0]).toFloat())
        val location2 = Util.px2dp(context, (point1[1] - point2[1]).toFloat())
        val _fWidth = Util.px2dp(context, this.getWidth().toFloat())
        val _fHeight = Util.px2dp(context, this.getHeight().toFloat())
        compRect.put("fX", location1.toString())
        compRect.put("fY", location2.toString())
        compRect.put("fWidth", _fWidth)
        compRect.put("fHeight", _fHeight)
        return compRect.toString()
    }
    
    override fun getRightD(): String {
        val absoluteRight = attrs().absoluteRight ?: return ""
        return absoluteRight.orgString
    }
    
    // The theme is reported as the enum ordinal, which is the same number setThemeD accepts.
    override fun getThemeD(): Int {
        return themeType.ordinal
    }
    
    override fun getTopD(): String {
        val absoluteTop = attrs().absoluteTop ?: return ""
        return absoluteTop.orgString
    }
    
    // Returns false whatever attrs().visible holds.
    override fun getVisibleD(): Boolean {
        return false
    }
    
    override fun getWidthD(): String {
        return attrs().width.orgString
    }
    
    override fun getZIndexD(): Int {
        return attrs().zIndex
    }
    
    // The dialog is dismissed only when the last pending show request is released
    fun hideIndicatorD() {
        // The decrement comes first, so a count of 1 reaches 0 here and triggers the dismiss.
        this.showCount--
        if (this.showCount == 0 && this.dialog != null) {
            // A failure while dismissing is logged and swallowed, and the attribute reset below
            // still runs.
            try {
                this.dialog?.dismiss()
            } catch (e: Throwable) {
                DLog.e(this, e.stackTraceToString())
            }
            this.initIndicatorParams()
        }
        // A hide with no pending show takes the count to -1; resetting it to 0 means the next
        // showIndicatorD still opens the dialog.
        if (this.showCount < 0) {
            this.showCount = 0
        }
    }
    
    // Records the view and component ids in the attributes. No other state is touched.
    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }
    
    // The parent is stored before the layout params are refreshed, so DDivLayout params can be
    // applied against it.
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        this.compParentLayout = _layout
        this.updateLayoutParams()
    }
    
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        return
    }
    
    // The converted value is stored, while the dialog receives the raw string to convert itself.
    override fun setAlignSelfD(_value: String) {
        attrs().alignSelf = DStyle.convertAlignSelf(_value)
        if (this.dialog != null) {
            this.dialog!!.setAlignSelfD(_value)
        }
    }
    
    // The attributes keep the parsed ARGB int, and the dialog gets the original string. The other
    // colour setters follow the same pattern.
    override fun setBackgroundColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().backgroundColor = color
        if (this.dialog != null) {
            this.dialog!!.setBackgroundColorD(_color)
        }
    }
    
    // Updates both the style entry and the path, and requests a layout of this view in between.
    override fun setBackgroundImageD(_image: String) {
        attrs().style.backgroundImageD = _image
        this.requestLayout()
        attrs().backgroundImagePath = _image
        if (this.dialog != null) {
            this.dialog!!.setBackgroundImageD(_image)
        }
    }
    
    override fun setBackgroundPositionD(_aPosition: Array<String>) {
        // The array is stored joined with "|", so ["left","top"] becomes "left|top", while the
        // dialog receives the array itself.
        val strReturn = _aPosition.joinToString("|")
        attrs().backgroundPosition = strReturn
        if (this.dialog != null) {
            this.dialog!!.setBackgroundPositionD(_aPosition)
        }
    }
    
    override fun setBackgroundSizeD(_aSize: Array<String>) {
        val strReturn = _aSize.joinToString("|")
        attrs().backgroundSize = strReturn
        if (this.dialog != null) {
            this.dialog!!.setBackgroundSizeD(_aSize)
        }
    }
    
    override fun setBorderBottomColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderBottomColor = color
        if (this.dialog != null) {
            this.dialog!!.setBorderBottomColorD(_color)
        }
    }
    
    override fun setBorderBottomWidthD(_width: String) {
        // Bare numbers are parsed with HTML_PT as the default unit, and the dialog receives the
        // parsed DValue rather than the string.
        attrs().borderBottomWidth = createWithString(_width, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setBorderBottomWidthD(attrs().borderBottomWidth)
        }
    }
    
    // One parsed colour is written to all four sides, which keeps getBorderColorD returning it.
    override fun setBorderColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        val attributes: DBaseAttributes = attrs()
        attributes.borderLeftColor = color
        attributes.borderTopColor = attributes.borderLeftColor
        attributes.borderRightColor = attributes.borderLeftColor
        attributes.borderBottomColor = attributes.borderLeftColor
        if (this.dialog != null) {
            this.dialog!!.setBorderColorD(_color)
        }
    }
    
    override fun setBorderLeftColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderLeftColor = color
        if (this.dialog != null) {
            this.dialog!!.setBorderLeftColorD(_color)
        }
    }
    
    override fun setBorderLeftWidthD(_width: String) {
        attrs().borderLeftWidth = createWithString(_width, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setBorderLeftWidthD(attrs().borderLeftWidth)
        }
    }
    
    override fun setBorderRadiusD(_radius: String) {
        attrs().borderRadius = createWithString(_radius, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setBorderRadiusD(attrs().borderRadius)
        }
    }
    
    override fun setBorderRightColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderRightColor = color
        if (this.dialog != null) {
            this.dialog!!.setBorderRightColorD(_color)
        }
    }
    
    override fun setBorderRightWidthD(_width: String) {
        attrs().borderRightWidth = createWithString(_width, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setBorderRightWidthD(attrs().borderRightWidth)
        }
    }
    
    override fun setBorderTopColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderTopColor = color
        if (this.dialog != null) {
            this.dialog!!.setBorderTopColorD(_color)
        }
    }
    
    override fun setBorderTopWidthD(_width: String) {
        attrs().borderTopWidth = createWithString(_width, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setBorderTopWidthD(attrs().borderTopWidth)
        }
    }
    
    // Parses with a 0 fallback and builds the other three sides from the left value through
    // DValue.create. Only the attributes change here, so a new width reaches a dialog only when
    // one is later created from these attributes.
    override fun setBorderWidthD(_width: String) {
        val attributes: DBaseAttributes = attrs()
        attributes.borderLeftWidth = createWithString(_width, UnitType.HTML_PT, 0f)
        attributes.borderTopWidth = DValue.create(attributes.borderLeftWidth)
        attributes.borderRightWidth = DValue.create(attributes.borderLeftWidth)
        attributes.borderBottomWidth = DValue.create(attributes.borderLeftWidth)
    }
    
    override fun setBottomD(_value: String) {
        // Absolute offsets are parsed with no default unit, unlike the margin and padding setters.
        attrs().absoluteBottom = DValue.createWithString(_value)
        if (this.dialog != null) {
            this.dialog!!.setBottomD(_value)
        }
    }
    
    // The base class handles the caption first, then the copy in the attributes and the dialog are
    // updated.
    override fun setCaptionD(_caption: String) {
        super<DBaseViewGroupComponent>.setCaptionD(_caption)
        attrs().caption = _caption
        if (this.dialog != null) {
            this.dialog!!.setCaptionD(_caption)
        }
    }
    
    override fun setCompId(componentId: Int) {
        attrs().componentIdD = componentId
    }
    
    // Keeps the stored flag and the view's own enabled state in step.
    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable
        this.setEnabled(enable)
    }
    
    // Defaults to a percent unit, with -1 as the fallback value.
    override fun setFlexBasisD(_value: String) {
        attrs().flexBasis = DValue.createWithString(_value, UnitType.PERCENT, -1.0f)
    }
    
    override fun setFlexGrowD(flexGrow: Float) {
        super<DBaseViewGroupComponent>.setFlexGrowD(flexGrow)
        attrs().flexGrow = flexGrow
    }
    
    override fun setFlexShrinkD(flexShrink: Float) {
        attrs().flexShrink = flexShrink
    }
    
    // Stores a DWidthHeight that defaults to WRAP, and separately converts the value to pixels
    // against the parent for the dialog. getParent() is cast to a non-null View, so this needs the
    // component to be attached first.
    override fun setHeightD(_height: String) {
        attrs().height = DWidthHeight.createWithString(_height, WidthHeightUnitType.WRAP)
        val _convertHeight = Util.htmlValueToIntPx(App.globalState.mainActivity, createWithString(_height, UnitType.HTML_PX), this.getParent() as View)
        if (this.dialog != null) {
            this.dialog!!.setHeightD(_convertHeight)
        }
    }
    
    // The incoming array is copied into a new ArrayList before being stored and passed on.
    fun setImageListD(_value: Array<String>) {
        attrs().imageList = _value.toCollection(ArrayList())
        if (this.dialog != null) {
            this.dialog!!.setImageList(attrs().imageList)
        }
    }
    
    fun setImageSizeD(_value: Array<String>) {
        attrs().imageSize = _value.toCollection(ArrayList())
        if (this.dialog != null) {
            this.dialog!!.setImageSize(attrs().imageSize)
        }
    }
    
    // Only "normal" and "lottie" are matched by name; any other string, including "image" or an
    // empty one, selects TYPE_IMAGE.
    fun setIndicatorType(_value: String) {
        attrs().indicatorType = when (_value) {
            "normal" -> DIndicatorDialog.TYPE_NORMAL
            "lottie" -> DIndicatorDialog.TYPE_LOTTIE
            else -> DIndicatorDialog.TYPE_IMAGE
        }
        if (this.dialog != null) {
            this.dialog!!.setIndicatorType(attrs().indicatorType)
        }
    }
    
    override fun setLeftD(_value: String) {
        attrs().absoluteLeft = createWithString(_value)
        if (this.dialog != null) {
            this.dialog!!.setLeftD(_value)
        }
    }
    
    fun setLoadingTextD(_text: String) {
        attrs().loadingText = _text
        if (this.dialog != null) {
            this.dialog!!.setLoadingText(_text)
        }
    }
    
    override fun setMarginBottomD(_value: String) {
        attrs().marginBottom = createWithString(_value, UnitType.HTML_PT, 0f)
        if (this.dialog != null) {
            this.dialog!!.setMarginBottomD(attrs().marginBottom)
        }
    }
    
    // The style entry is updated and a layout requested, and then the same string is parsed
    // separately for each of the four margin sides.
    override fun setMarginD(_margin: String) {
        attrs().style.setMarginD(_margin)
        this.requestLayout()
        val attributes: DBaseAttributes = attrs()
        attributes.marginLeft = createWithString(_margin, UnitType.HTML_PT, 0f)
        attributes.marginTop = createWithString(_margin, UnitType.HTML_PT, 0f)
        attributes.marginRight = createWithString(_margin, UnitType.HTML_PT, 0f)
        attributes.marginBottom = createWithString(_margin, UnitType.HTML_PT, 0f)
        if (this.dialog != null) {
            this.dialog!!.setMarginD(_margin)
        }
    }
    
    override fun setMarginLeftD(_value: String) {
        attrs().marginLeft = createWithString(_value, UnitType.HTML_PT, 0f)
        if (this.dialog != null) {
            this.dialog!!.setMarginLeftD(attrs().marginLeft)
        }
    }
    
    override fun setMarginRightD(_value: String) {
        attrs().marginRight = createWithString(_value, UnitType.HTML_PT, 0f)
        if (this.dialog != null) {
            this.dialog!!.setMarginRightD(attrs().marginRight)
        }
    }
    
    override fun setMarginTopD(_value: String) {
        attrs().marginTop = createWithString(_value, UnitType.HTML_PT, 0f)
        if (this.dialog != null) {
            this.dialog!!.setMarginTopD(attrs().marginTop)
        }
    }
    
    override fun setMinHeightD(_height: String) {
        // Minimum sizes fall back to 10 when parsing yields no value, whereas margins fall back to
        // 0.
        attrs().minHeight = createWithString(_height, UnitType.HTML_PT, 10f)
        if (this.dialog != null) {
            this.dialog!!.setMinHeightD(attrs().minHeight)
        }
    }
    
    override fun setMinWidthD(_width: String) {
        attrs().minWidth = createWithString(_width, UnitType.HTML_PT, 10f)
        if (this.dialog != null) {
            this.dialog!!.setMinWidthD(attrs().minWidth)
        }
    }
    
    override fun setOrderD(order: Int) {
        attrs().order = order
        if (this.dialog != null) {
            this.dialog!!.setOrderD(order)
        }
    }
    
    override fun setPaddingBottomD(_value: String) {
        attrs().paddingBottom = DValue.createWithString(_value, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setPaddingnBottomD(attrs().paddingBottom)
        }
    }
    
    // Each side gets its own parse of the same string, while the dialog receives the raw string
    // through setPadding.
    override fun setPaddingD(_padding: String) {
        val attributes: DBaseAttributes = attrs()
        attributes.paddingLeft = createWithString(_padding, UnitType.HTML_PT)
        attributes.paddingTop = createWithString(_padding, UnitType.HTML_PT)
        attributes.paddingRight = createWithString(_padding, UnitType.HTML_PT)
        attributes.paddingBottom = createWithString(_padding, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setPadding(_padding)
        }
    }
    
    override fun setPaddingLeftD(_value: String) {
        // Left and top padding also write the style entry; right and bottom update only the parsed
        // value.
        attrs().style.paddingLeftD = _value
        attrs().paddingLeft = createWithString(_value, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setPaddingLeftD(attrs().paddingLeft)
        }
    }
    
    override fun setPaddingRightD(_value: String) {
        attrs().paddingRight = createWithString(_value, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setPaddingRightD(attrs().paddingRight)
        }
    }
    
    override fun setPaddingTopD(_value: String) {
        attrs().style.paddingTopD = _value
        attrs().paddingTop = createWithString(_value, UnitType.HTML_PT)
        if (this.dialog != null) {
            this.dialog!!.setPaddingTopD(attrs().paddingTop)
        }
    }
    
    override fun setRightD(_value: String) {
        attrs().absoluteRight = createWithString(_value)
        if (this.dialog != null) {
            this.dialog!!.setRightD(_value)
        }
    }
    
    override fun setThemeD(themeOrdinal: Int) {
        // The base call runs before the early return, so it happens even when the ordinal is
        // unchanged.
        super<DBaseViewGroupComponent>.setThemeD(themeOrdinal)
        // This compares against the theme held before the call, and an unchanged ordinal returns
        // early. An ordinal that matches no THEME_TYPE leaves themeType as it was.
        if (getThemeD() == themeOrdinal) {
            return
        }
        when (themeOrdinal) {
            THEME_TYPE.DEFAULT.ordinal ->themeType = THEME_TYPE.DEFAULT
            THEME_TYPE.DARK.ordinal ->themeType = THEME_TYPE.DARK
            THEME_TYPE.CLASSIC.ordinal ->themeType = THEME_TYPE.CLASSIC
        }
    }
    
    override fun setTopD(_value: String) {
        attrs().absoluteTop = DValue.createWithString(_value)
        if (this.dialog != null) {
            this.dialog!!.setTopD(_value)
        }
    }
    
    // Hiding uses GONE, so the view also gives up its space in the layout.
    override fun setVisibleD(visible: Boolean) {
        attrs().visible = visible
        this.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }
    
    override fun setWidthD(_width: String) {
        attrs().width = DWidthHeight.createWithString(_width, WidthHeightUnitType.WRAP)
        val _convertWidth = Util.htmlValueToIntPx(App.globalState.mainActivity, createWithString(_width, UnitType.HTML_PX), this.getParent() as View)
        if (this.dialog != null) {
            this.dialog!!.setWidthD(_convertWidth)
        }
    }
    
    // Stored only; nothing is forwarded to the dialog.
    override fun setZIndexD(zIndex: Int) {
        attrs().zIndex = zIndex
    }
    
    // Shows the dialog without touching showCount, so hideIndicatorD is not required to balance
    // it. Nothing happens if the main activity is finishing or destroyed.
    fun showIndicatorAutoCancelD() {
        isIndicator=true
        val appState = App.globalState
        if (!appState.mainActivity.isFinishing && !appState.mainActivity.isDestroyed()) {
            if (this.dialog == null) {
                val attributes = attrs()
                this.dialog = DIndicatorDialog(context)
                this.dialog!!.setIndicatorType(attributes.indicatorType)
                this.dialog!!.setLoadingText(attributes.loadingText)
                this.dialog!!.setImageList(attributes.imageList)
                this.dialog!!.setImageSize(attributes.imageSize)
                this.dialog!!.setAttributes(attributes)
            }
            // Runs on every call, so a dialog first built non-cancelable by showIndicatorD becomes
            // cancelable from here on.
            this.dialog!!.setCancelable(true)
            try {
                // A RuntimeException from show is printed and swallowed, leaving the dialog
                // reference in place.
                this.dialog!!.show()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
    }
    
    // Only a request arriving while the count is zero or below opens the dialog; later ones just
    // raise the count. For example, three calls show it once and need three hides to close it.
    fun showIndicatorD() {
        isIndicator=true
        if (this.showCount <= 0) {
            val appState: App.AppState = App.globalState
            if (!appState.mainActivity.isFinishing && !appState.mainActivity.isDestroyed()) {
                if (this.dialog == null) {
                    val attributes = attrs()
                    this.dialog = DIndicatorDialog(context)
                    this.dialog!!.setIndicatorType(attributes.indicatorType)
                    this.dialog!!.setLoadingText(attributes.loadingText)
                    this.dialog!!.setImageList(attributes.imageList)
                    this.dialog!!.setImageSize(attributes.imageSize)
                    this.dialog!!.setAttributes(attributes)
                    // Cancelable is set only when the dialog is built, so a reused dialog keeps
                    // whatever the last setCancelable call gave it.
                    this.dialog!!.setCancelable(false)
                }

                try {
                    this.dialog!!.show()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
        }
        // The count rises even when the activity check skipped showing, so each call still needs a
        // matching hide.
        this.showCount++
    }
    
    // Div layout params get recomputed by the operator, and the params are then set again so the
    // view picks up the change. Without params, nothing happens.
    override fun updateLayoutParams() {
        if (this.getLayoutParams() != null) {
            if (this.getLayoutParams() is DDivLayout.LayoutParams) {
                this.compOp().updateDivLayoutParams(this)
            }
            this.setLayoutParams(this.getLayoutParams())
        }
    }
}
