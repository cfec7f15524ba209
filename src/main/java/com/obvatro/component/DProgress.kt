/*
 * Implements a progress indicator component whose visible part is a DProgressbarDialog created on
 * demand, while the view itself places no children. Most style setters write into a lazily created
 * DIndicatorAttributes and, when a dialog already exists, forward the same value to it. Values set
 * before the dialog exists reach it later through setAttributes when it is shown. showProgressD
 * and hideProgressD share showProgressCount: show opens the dialog only when the count is zero and
 * raises it to one. Hide dismisses and discards the dialog when the count drops back to zero, then
 * resets the indicator fields, and clearProgressD forces that close whatever the count is.
 */
package com.obvatro.component

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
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
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.indicator.DProgressbarDialog
import org.json.JSONObject

class DProgress : DBaseViewGroupComponent(App.mainActivity), DCommonCompProtocol {

    /**
     * Created lazily by compOp(), which delegates the tag, attribute and div layout work to it.
     */
    var componentOperator: BaseCompOperator? = null
    /**
     * Backing store for attrs(). It stays null until first access, so read it through attrs()
     * rather than directly.
     */
    var mAttributes: DIndicatorAttributes? = null
    /**
     * Exists only from its creation in showProgressD until a dismiss in hideProgressD or
     * destroyComponent. Setters reach it with ?. so they work whether or not it exists.
     */
    var dialogProgress: DProgressbarDialog? = null
    var showCount: Int = 0
    /**
     * Open count for the dialog. showProgressD returns while this is above zero and adds one only
     * after a successful show, so through show it only moves from zero to one. hideProgressD
     * clamps it back to zero if it goes negative.
     */
    var showProgressCount: Int = 0
    override var useClickEvent: Boolean = false
    override var compParentLayout: DCommonLayoutProtocol? = null
    /**
     * Read and written only through getThemeD_2 and setThemeD(THEME_TYPE).
     */
    private var themeD = THEME_TYPE.DEFAULT

    companion object {
        /**
         * Stored in the attributes' indicatorType. getIndicatorType and setIndicatorType map these
         * to and from the strings "progress" and "progress_popup".
         */
        val TYPE_PROGRESS = 0
        val TYPE_PROGRESS_POPUP = 1
    }

    /**
     * Runs after the dialog is dismissed, so the next show starts as a plain progress type with
     * empty loading text. Other attributes, such as colors and positions, are kept.
     */
    private fun initIndicatorParams() {
        attrs().indicatorType = TYPE_PROGRESS
        attrs().loadingText = ""
        attrs().textPosition = 3
    }

    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }

    override fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        updateBackground()
    }

    override fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
    }

    /**
     * Creates the attributes on first use, so every getter and setter can call this without a null
     * check.
     */
    override fun attrs(): DIndicatorAttributes {
        if (mAttributes == null) {
            mAttributes = DIndicatorAttributes()
        }
        return mAttributes!!
    }

    /**
     * Works from any count. If no dialog exists, the call only leaves the count at zero.
     */
    fun clearProgressD() {
        //카운트를 1로 맞춘 뒤 hideProgressD()를 호출하여 다이얼로그를 강제로 닫는다.
        showProgressCount = 1
        hideProgressD()
    }

    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    override fun destroyComponent() {
        compParentLayout = null
        dialogProgress?.let {
            it.dismiss()
            dialogProgress = null
        }
    }

    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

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

    override fun getBorderRadiusD(): String {
        return attrs().borderRadius.orgString
    }

    override fun getBorderWidthD(): String {
        // 상,우,하,좌 값이 모두 같을 때만 값을 내려주고, 다르면 빈 문자열을 내려준다.
        return attrs().run {
            // Values written by setBorderWidthD are copied to all four sides, so they always pass
            // this check and their left string is returned.
            if (borderLeftWidth.unit == borderTopWidth.unit &&
                borderLeftWidth.unit == borderRightWidth.unit &&
                borderLeftWidth.unit == borderBottomWidth.unit &&
                borderLeftWidth.floatValue == borderTopWidth.floatValue &&
                borderLeftWidth.floatValue == borderRightWidth.floatValue &&
                borderLeftWidth.floatValue == borderBottomWidth.floatValue
            ) {
                borderLeftWidth.orgString
            } else {
                ""
            }
        }
    }

    override fun getBottomD(): String {
        return attrs().absoluteBottom?.orgString ?: ""
    }

    override fun getEnableD(): Boolean {
        return attrs().enable
    }

    /**
     * Any type other than TYPE_PROGRESS reads back as "progress_popup".
     */
    fun getIndicatorType(): String {
        //0 : 프로그레스 인디케이터
        //1 : 프로그레스 인디케이터 팝업
        return if (attrs().indicatorType == TYPE_PROGRESS) {
            "progress"
        } else {
            "progress_popup"
        }
    }

    override fun getLeftD(): String {
        return attrs().absoluteLeft?.orgString ?: ""
    }

    fun getLoadingTextD(): String {
        return attrs().loadingText
    }

    override fun getPositionD(): String {
        return if (this.attrs().absolute) "absolute" else "relative"
    }

    /**
     * Gives the view's offset from the main layout's corner, with both positions taken by
     * getLocationInWindow. A view 40 px right of the root's origin therefore reports fX as 40 px
     * converted to dp. fX and fY are stored as strings, while width and height, taken from the
     * laid-out size, are stored as numbers.
     */
    override fun getRectD(): String {
        try {
            val lc = IntArray(2)
            val layout = IntArray(2)
            this.getLocationInWindow(lc)
            val root = App.mainActivity.mainLayout
            root.getLocationInWindow(layout)
            val info = JSONObject()
            var x = Util.px2dp(context, (lc[0] - layout[0]).toFloat()).toString()
            var y = Util.px2dp(context, (lc[1] - layout[1]).toFloat()).toString()
            val width = Util.px2dp(context, this.getWidth().toFloat())
            val height = Util.px2dp(context, this.getHeight().toFloat())
            info.put("fX", x)
            info.put("fY", y)
            info.put("fWidth", width)
            info.put("fHeight", height)
            return info.toString()
        } catch (t: Throwable) {
            throw t
        }
    }

    override fun getRightD(): String {
        return attrs().absoluteRight?.orgString ?: ""
    }

    /**
     * Exposes the theme as its enum ordinal, the same int form that setThemeD(Int) accepts.
     */
    override fun getThemeD(): Int {
        return getThemeD_2().ordinal
    }

    override fun getThemeD_2(): THEME_TYPE {
        return this.themeD
    }

    override fun getTopD(): String {
        return attrs().absoluteTop?.orgString ?: ""
    }

    override fun getVisibleD(): Boolean {
        return false
    }

    override fun getWidthD(): String {
        return attrs().width.orgString
    }

    override fun getZIndexD(): Int {
        return attrs().zIndex
    }

    /**
     * With the count at one, this drops it to zero, dismisses and discards the dialog, and resets
     * the indicator fields. With the count at zero, it goes to minus one and is clamped back, so
     * an extra hide changes nothing.
     */
    fun hideProgressD() {
        showProgressCount--
        if (showProgressCount == 0) {
            dialogProgress?.let {
                it.dismiss()
                dialogProgress = null
                initIndicatorParams()
            }
        }
        if (showProgressCount < 0) {
            showProgressCount = 0
        }
    }

    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    /**
     * Refreshes the layout params as soon as the parent is known; updateLayoutParams does nothing
     * while layoutParams is null.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    /**
     * Left empty, so this view group places no children; what the user sees is the dialog.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    override fun setAlignSelfD(_value: String) {
        attrs().alignSelf = DStyle.convertAlignSelf(_value)
        dialogProgress?.setAlignSelfD(_value)
    }

    fun setAppVerD(_text: String) {
        attrs().appVer = _text
        dialogProgress?.setAppVer(_text)
    }

    override fun setBackgroundColorD(_color: String) {
        val colorValue: Int = Util.convertRGBAStringToARGBInt(_color)
        attrs().backgroundColor = colorValue
        dialogProgress?.setBackgroundColorD(_color)
    }

    /**
     * The image is kept in two places: in the style field, followed by a relayout request, and in
     * backgroundImagePath, which is what getBackgroundImageD reads.
     */
    override fun setBackgroundImageD(_image: String) {
        attrs().style.backgroundImageD = _image
        this.requestLayout()

        attrs().backgroundImagePath = _image
        dialogProgress?.setBackgroundImageD(_image)
    }

    override fun setBackgroundPositionD(_aPosition: Array<String>) {
        // Joined with "|", so ["center", "top"] is stored and later returned by
        // getBackgroundPositionD as "center|top". The dialog still receives the array.
        val sb = _aPosition.joinToString(separator = "|")
        attrs().backgroundPosition = sb
        dialogProgress?.setBackgroundPositionD(_aPosition)
    }

    override fun setBackgroundSizeD(_aSize: Array<String>) {
        val sb = _aSize.joinToString(separator = "|")
        attrs().backgroundSize = sb
        dialogProgress?.setBackgroundSizeD(_aSize)
    }

    override fun setBorderRadiusD(_radius: String) {
        // Parsed with HTML_PT as its unit type, and the parsed DValue, not the string, goes to the
        // dialog.
        attrs().borderRadius = DValue.createWithString(_radius, DValue.UnitType.HTML_PT)
        dialogProgress?.setBorderRadiusD(attrs().borderRadius)
    }

    override fun setBorderWidthD(_width: String) {
        // One parsed value, with 0f as its fallback, is copied into all four sides so
        // getBorderWidthD can report it back. Unlike most setters, this one does not reach the
        // dialog.
        attrs().apply {
            val value = DValue.createWithString(_width, DValue.UnitType.HTML_PT, 0f)
            this.borderLeftWidth = value
            this.borderTopWidth = DValue.create(this.borderLeftWidth)
            this.borderRightWidth = DValue.create(this.borderLeftWidth)
            this.borderBottomWidth = DValue.create(this.borderLeftWidth)
        }
    }

    override fun setBottomD(_value: String) {
        attrs().absoluteBottom = DValue.createWithString(_value)
        dialogProgress?.setBottomD(_value)
    }

    override fun setCompId(componentId: Int) {
        attrs().componentIdD = componentId
    }

    override fun setEnableD(_enable: Boolean) {
        attrs().enable = _enable
        setEnabled(_enable)
    }

    override fun setFlexBasisD(_value: String) {
        // Parsed with PERCENT as the unit type and -1f as the fallback. It is kept only in the
        // attributes.
        attrs().flexBasis = DValue.createWithString(_value, DValue.UnitType.PERCENT, -1f)
    }

    override fun setFlexGrowD(_flexGrow: Float) {
        // The parent implementation runs first, then the value is kept in the attributes.
        super<DBaseViewGroupComponent>.setFlexGrowD(_flexGrow)
        attrs().flexGrow = _flexGrow
    }

    override fun setFlexShrinkD(_flexShrink: Float) {
        attrs().flexShrink = _flexShrink
    }

    fun setIndicatorType(_value: String) {
        //0 : 프로그레스 인디케이터
        //1 : 프로그레스 인디케이터 팝업
        attrs().indicatorType = if (_value == "progress") {
            TYPE_PROGRESS
        } else {
            TYPE_PROGRESS_POPUP
        }
        dialogProgress?.setIndicatorType(attrs().indicatorType)
    }

    override fun setLeftD(_value: String) {
        attrs().absoluteLeft = DValue.createWithString(_value)
        dialogProgress?.setLeftD(_value)
    }

    fun setLoadingTextD(_text: String) {
        attrs().loadingText = _text
        dialogProgress?.setLoadingText(_text)
    }

    override fun setOrderD(_order: Int) {
        attrs().order = _order
        dialogProgress?.setOrderD(_order)
    }

    fun setProgressDescD(_text: String, fontSize: String) {
        dialogProgress?.setProgressDesc(_text, fontSize)
    }

    override fun setRightD(_value: String) {
        attrs().absoluteRight = DValue.createWithString(_value)
        dialogProgress?.setRightD(_value)
    }

    override fun setThemeD(_themeColor: Int) {
        super<DBaseViewGroupComponent>.setThemeD(_themeColor)
        // The parent call always runs. The local theme changes only when the int differs from the
        // current ordinal and matches DEFAULT, DARK or CLASSIC; any other int leaves it as it was.
        if (getThemeD_2().ordinal != _themeColor) {
            val value: THEME_TYPE = THEME_TYPE.DEFAULT
            if (_themeColor == value.ordinal) {
                setThemeD(value)
            } else if (_themeColor == THEME_TYPE.DARK.ordinal) {
                setThemeD(THEME_TYPE.DARK)
            } else if (_themeColor == THEME_TYPE.CLASSIC.ordinal) {
                setThemeD(THEME_TYPE.CLASSIC)
            }
        }
    }

    override fun setThemeD(type: THEME_TYPE) {
        themeD = type
    }

    override fun setTopD(_value: String) {
        attrs().absoluteTop = DValue.createWithString(_value)
        dialogProgress?.setTopD(_value)
    }

    override fun setVisibleD(_visible: Boolean) {
        attrs().visible = _visible
        // False uses GONE, so a hidden view also takes no layout space.
        this.setVisibility(if(_visible) View.VISIBLE else View.GONE)
    }

    override fun setWidthD(_width: String) {
        attrs().run {
            // Width is kept as a DWidthHeight with WRAP as its unit type for the component. It is
            // also converted separately to pixels against the parent view for the dialog. Because
            // getParent() is cast to View, the component must already be inside a parent.
            this.width = DWidthHeight.createWithString(_width, DWidthHeight.UnitType.WRAP)
            val value = DValue.createWithString(_width, DValue.UnitType.HTML_PX)
            val widthPx = Util.htmlValueToIntPx(
                App.mainActivity as Context,
                value,
                getParent() as View
            )
            dialogProgress?.setWidthD(widthPx)
        }
    }

    override fun setZIndexD(zIndex: Int) {
        attrs().zIndex = zIndex
    }

    /**
     * Shows the dialog with every color argument left empty.
     */
    fun showProgressD() {
        showProgressD("")
    }

    fun showProgressD(
        textColor: String,
        progressBgColor: String = "",
        progressStartColor: String = "",
        progressEndColor: String = ""
    ) {
        if (showProgressCount > 0 || App.mainActivity.isFinishing) { // 창이 닫힌경우에 동작하지 않도록 처리함
            return
        }
        // This is the same object as mAttributes, not a copy, so the dialog gets whatever has been
        // set on this component.
        val cloneAttribute = attrs()

        // Colors are applied only when the dialog is created. Later calls reuse the existing
        // dialog and ignore their color arguments until hideProgressD discards it.
        if (dialogProgress == null) {
            dialogProgress = DProgressbarDialog(context)
            // Anchored at the bottom and not cancelable, so the back key does not close it; only
            // hideProgressD, clearProgressD or destroyComponent do.
            dialogProgress!!.window!!.setGravity(Gravity.BOTTOM)
            dialogProgress!!.setCancelable(false)
            // 다이얼로그 바깥의 터치는 뒤쪽 창으로 전달되도록 함
            dialogProgress!!.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            dialogProgress!!.setAttributes(cloneAttribute)
            dialogProgress!!.setProgressColors(
                textColor,
                progressBgColor,
                progressStartColor,
                progressEndColor
            )
        }

        // Runs on every show so that a reused dialog also picks up the current attributes.
        dialogProgress!!.setAttributes(cloneAttribute)
        // show() 중 RuntimeException이 발생하면 로그만 남기고 카운트는 올리지 않음
        try {
            dialogProgress!!.show()
        } catch (e: java.lang.RuntimeException) {
            e.printStackTrace()
            return
        }
        // Reached only after show() returns normally. A failed show leaves the count at zero, so
        // the next call tries again with the same dialog.
        showProgressCount++
    }

    /**
     * Reassigning the params requests a new layout after the operator has updated any div layout
     * params. When there are no params, nothing happens.
     */
    override fun updateLayoutParams() {
        val params = layoutParams
        if (params != null) {
            if (params is DDivLayout.LayoutParams) {
                compOp().updateDivLayoutParams(this)
            }
            this.setLayoutParams(layoutParams)
        }

    }
}
