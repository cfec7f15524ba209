/*
 * Gives image views the shared component behaviour used by the layout system. Most getters and
 * setters forward unchanged to the default bodies in DCommonCompProtocol, chosen explicitly with
 * super<DCommonCompProtocol>. Only a few members are handled locally: click wiring, the
 * display/visible/enable setters, id storage and layout-param refresh. Drawing runs in a fixed
 * order: drawComponentD applies tag attributes, then applyAttributes applies component attributes
 * and background, then refreshes layout params. Shared state is the attribute object returned by
 * attrs(), which stores visible, enable, viewIdD and componentIdD, plus compParentLayout, which is
 * set by onAddedLayout and cleared by destroyComponent.
 */
package com.obvatro.component.basecomp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.obvatro.App
import com.obvatro.component.DButton
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout
import java.io.IOException

abstract class DBaseImage @JvmOverloads constructor(
    context: Context = App.instance,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs),
    DCommonCompProtocol, View.OnClickListener{
    /**
     * Parent layout reference. onAddedLayout sets it before layout params are refreshed, and
     * destroyComponent sets it back to null so the view stops pointing at its container.
     */
    override var compParentLayout: DCommonLayoutProtocol? = null

    // Registers this view as its own click listener while click events are enabled
    override var useClickEvent: Boolean = false
        set(value) {
            // The flag is stored before the listener changes, so onClick always reads the current
            // value.
            field = value
            if (value) {
                setOnClickListener(this)
                return
            }
            // A non-null listener makes an Android view clickable. Passing null removes the
            // listener but leaves the clickable flag as it was.
            setOnClickListener(null)
        }

    /**
     * Theme held as an enum, starting at DEFAULT. getThemeD_2 and setThemeD(THEME_TYPE) read and
     * write it. The Int-based setThemeD/getThemeD further down forward to the protocol instead and
     * never touch this property.
     */
    open var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    override fun getThemeD_2(): THEME_TYPE = themeType

    /**
     * Only stores the new theme. Nothing is re-applied or redrawn here, so a draw or attribute
     * pass must run afterwards for the theme to be used.
     */
    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
    }

    /**
     * Not a cached field: each read calls attrs() again, so it reflects whatever object attrs()
     * returns at that moment.
     */
    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    /**
     * Runs the component pass first and the layout-param refresh second. If the view has no
     * layoutParams yet because it has not been added to a parent, the second step returns at once
     * and only the component pass takes effect.
     */
    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }

    /**
     * Applies attributes through the shared operator, then refreshes the background. A subclass
     * override that skips super must repeat both steps, or the background will not be refreshed
     * after an attribute change.
     */
    open fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        updateBackground()
    }

    /**
     * Tag attributes go through the same operator returned by compOp(), so subclasses override
     * this only to add steps around that call.
     */
    open fun applyTagAttributes(){
        compOp().applyTagAttributes(this)
    }

    /**
     * Full draw entry point. Tag attributes are applied before the regular attribute pass, so any
     * value both steps set ends with the value from the regular pass.
     */
    open override fun drawComponentD() {
        this.applyTagAttributes()
        this.applyAttributes()
    }

    /**
     * Kept as an explicit override that calls the protocol's default, with the same id and
     * starting opacity.
     */
    override fun clickEffectD(id: String, opacityStart: Float) {
        super<DCommonCompProtocol>.clickEffectD(id, opacityStart)
    }

    /**
     * Stores both ids in the attribute object. setCompId writes the same componentIdD field, so a
     * later setCompId call replaces the component id given here.
     */
    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    /**
     * Only drops the parent reference. The click listener, attributes and view hierarchy are left
     * as they are.
     */
    override fun destroyComponent() {
        compParentLayout = null
    }

    /**
     * From here on, unless stated otherwise, each get/set pair forwards unchanged to the
     * protocol's default implementation. Changing behaviour for every image component means
     * replacing the body of one of these overrides.
     */
    override fun getShadowOffsetX(): String {
        return super<DCommonCompProtocol>.getShadowOffsetX()
    }

    override fun setShadowOffsetX(offsetWidth: String) {
        super<DCommonCompProtocol>.setShadowOffsetX(offsetWidth)
    }

    override fun getShadowOffsetY(): String {
        return super<DCommonCompProtocol>.getShadowOffsetY()
    }

    override fun setShadowOffsetY(offsetHeight: String) {
        super<DCommonCompProtocol>.setShadowOffsetY(offsetHeight)
    }

    override fun getShadowRadius(): String {
        return super<DCommonCompProtocol>.getShadowRadius()
    }

    override fun setShadowRadius(radius: String) {
        super<DCommonCompProtocol>.setShadowRadius(radius)
    }

    override fun getShadowColorD(): String {
        return super<DCommonCompProtocol>.getShadowColorD()
    }

    override fun setShadowColorD(color: String) {
        super<DCommonCompProtocol>.setShadowColorD(color)
    }

    override fun getAlignSelfD(): String {
        return super<DCommonCompProtocol>.getAlignSelfD()
    }

    override fun setAlignSelfD(value: String) {
        super<DCommonCompProtocol>.setAlignSelfD(value)
    }

    override fun getIdD(): String {
        return super<DCommonCompProtocol>.getIdD()
    }

    override fun setIdD(id: String) {
        super<DCommonCompProtocol>.setIdD(id)
    }

    //    D Method
    override fun updateViewD() {
        super<DCommonCompProtocol>.updateViewD()
    }

    override fun updateBodyViewD() {
        super<DCommonCompProtocol>.updateBodyViewD()
    }

    override fun updateBackground() {
        super<DCommonCompProtocol>.updateBackground()
    }

    /**
     * Converts the stored visible flag into the CSS-like strings used by setDisplayD: true gives
     * "flex", false gives "none".
     */
    fun getDisplayD(): String {
        return if(attrs().visible)"flex" else "none"
    }

    fun setDisplayD(_display: String) {
        // Only the exact string "flex" counts as visible. For example, "block", "FLEX" or "" all
        // set visible to false and hide the view.
        val isVisible = _display == "flex"
        attrs().visible = isVisible
        // GONE rather than INVISIBLE, so a hidden image takes no space in its parent's layout.
        this.setVisibility(
            if(isVisible) View.VISIBLE
            else View.GONE
        )
    }
    override fun getVisibleD(): Boolean {
        return super<DCommonCompProtocol>.getVisibleD()
    }

    /**
     * Handled locally rather than forwarded. It updates the stored flag and the real view
     * visibility together, exactly as setDisplayD does with "flex" or "none". The getter above
     * still comes from the protocol.
     */
    override fun setVisibleD(visible: Boolean) {
        attrs().visible = visible
        this.setVisibility(
            if(visible) View.VISIBLE
            else View.GONE
        )
    }

    /**
     * Forwarded to the protocol. It is separate from setVisibleD, which is handled locally in this
     * class.
     */
    override fun setVisibleSelfD(value: Boolean) {
        super<DCommonCompProtocol>.setVisibleSelfD(value)
    }

    override fun getCaptionD(): String {
        return super<DCommonCompProtocol>.getCaptionD()
    }

    override fun setCaptionD(caption: String) {
        super<DCommonCompProtocol>.setCaptionD(caption)
    }

    override fun getOrderD(): Int? {
        return super<DCommonCompProtocol>.getOrderD()
    }

    override fun setOrderD(order: Int) {
        super<DCommonCompProtocol>.setOrderD(order)
    }

    override fun getZIndexD(): Int {
        return super<DCommonCompProtocol>.getZIndexD()
    }

    override fun setZIndexD(zIndex: Int) {
        super<DCommonCompProtocol>.setZIndexD(zIndex)
    }

    override fun getEnableD(): Boolean {
        return super<DCommonCompProtocol>.getEnableD()
    }

    /**
     * Stores the flag, then applies it to the Android view, so a disabled image also stops
     * producing framework click events. The getter remains the protocol default.
     */
    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable
        this.setEnabled(enable)
    }

    override fun getFocusOutEnableD(): Boolean {
        return super<DCommonCompProtocol>.getFocusOutEnableD()
    }

    override fun setFocusOutEnableD(enable: Boolean) {
        super<DCommonCompProtocol>.setFocusOutEnableD(enable)
    }

    override fun getUseClickEventD(): Boolean {
        return super<DCommonCompProtocol>.getUseClickEventD()
    }

    /**
     * Forwarded to the protocol. The useClickEvent property setter above is what attaches or
     * removes this view's own click listener.
     */
    override fun setUseClickEventD(useClickEvent: Boolean) {
        super<DCommonCompProtocol>.setUseClickEventD(useClickEvent)
    }

    override fun setStyleD(styleCSSFile: String) {
        super<DCommonCompProtocol>.setStyleD(styleCSSFile)
    }

    override fun getRectD(): String {
        return super<DCommonCompProtocol>.getRectD()
    }

    override fun getLeftD(): String {
        return super<DCommonCompProtocol>.getLeftD()
    }

    override fun setLeftD(left: String) {
        super<DCommonCompProtocol>.setLeftD(left)
    }

    override fun getTopD(): String {
        return super<DCommonCompProtocol>.getTopD()
    }

    override fun setTopD(top: String) {
        super<DCommonCompProtocol>.setTopD(top)
    }

    override fun getRightD(): String {
        return super<DCommonCompProtocol>.getRightD()
    }

    override fun setRightD(right: String) {
        super<DCommonCompProtocol>.setRightD(right)
    }

    override fun getBottomD(): String {
        return super<DCommonCompProtocol>.getBottomD()
    }

    override fun setBottomD(bottom: String) {
        super<DCommonCompProtocol>.setBottomD(bottom)
    }

    override fun getWidthD(): String {
        return super<DCommonCompProtocol>.getWidthD()
    }

    override fun setWidthD(width: String) {
        super<DCommonCompProtocol>.setWidthD(width)
    }

    override fun getHeightD(): String {
        return super<DCommonCompProtocol>.getHeightD()
    }

    override fun setHeightD(height: String) {
        super<DCommonCompProtocol>.setHeightD(height)
    }

    override fun getPositionD(): String {
        return super<DCommonCompProtocol>.getPositionD()
    }

    override fun setPositionD(position: String) {
        super<DCommonCompProtocol>.setPositionD(position)
    }

    override fun getBgNinePatchD(): Boolean? {
        return super<DCommonCompProtocol>.getBgNinePatchD()
    }

    override fun setBgNinePatchD(bgNinePatch: Boolean) {
        super<DCommonCompProtocol>.setBgNinePatchD(bgNinePatch)
    }

    override fun getBackgroundColorD(): String {
        return super<DCommonCompProtocol>.getBackgroundColorD()
    }

    override fun setBackgroundColorD(color: String) {
        super<DCommonCompProtocol>.setBackgroundColorD(color)
    }

    override fun setBackgroundSizeD(size: Array<String>) {
        super<DCommonCompProtocol>.setBackgroundSizeD(size)
    }

    /**
     * Button-click hook, forwarded unchanged with the DButton that was clicked.
     */
    override fun onClickButtonD(componentD: DButton) {
        super<DCommonCompProtocol>.onClickButtonD(componentD)
    }

    override fun getBackgroundImageListD(): Array<String> {
        return super<DCommonCompProtocol>.getBackgroundImageListD()
    }

    override fun setBackgroundImageListD(list: Array<String>) {
        super<DCommonCompProtocol>.setBackgroundImageListD(list)
    }

    override fun getBackgroundColorGradientD(): Array<String> {
        return super<DCommonCompProtocol>.getBackgroundColorGradientD()
    }

    override fun setBackgroundColorGradientD(color: Array<String>) {
        super<DCommonCompProtocol>.setBackgroundColorGradientD(color)
    }

    override fun getBackgroundDirectionGradientD(): String {
        return super<DCommonCompProtocol>.getBackgroundDirectionGradientD()
    }

    override fun setBackgroundDirectionGradientD(direction: String) {
        super<DCommonCompProtocol>.setBackgroundDirectionGradientD(direction)
    }

    override fun getBackgroundImageD(): String {
        return super<DCommonCompProtocol>.getBackgroundImageD()
    }

    override fun setBackgroundImageD(imagePath: String) {
        super<DCommonCompProtocol>.setBackgroundImageD(imagePath)
    }

    override fun getBackgroundPositionD(): String {
        return super<DCommonCompProtocol>.getBackgroundPositionD()
    }

    override fun setBackgroundPositionD(position: Array<String>) {
        super<DCommonCompProtocol>.setBackgroundPositionD(position)
    }

    override fun getBackgroundSizeD(): String {
        return super<DCommonCompProtocol>.getBackgroundSizeD()
    }

    override fun getBorderColorD(): String {
        return super<DCommonCompProtocol>.getBorderColorD()
    }

    override fun setBorderColorD(color: String) {
        super<DCommonCompProtocol>.setBorderColorD(color)
    }

    override fun getBorderBottomColorD(): String {
        return super<DCommonCompProtocol>.getBorderBottomColorD()
    }

    override fun setBorderBottomColorD(color: String) {
        super<DCommonCompProtocol>.setBorderBottomColorD(color)
    }

    override fun getBorderTopColorD(): String {
        return super<DCommonCompProtocol>.getBorderTopColorD()
    }

    override fun setBorderTopColorD(color: String) {
        super<DCommonCompProtocol>.setBorderTopColorD(color)
    }

    override fun getBorderLeftColorD(): String {
        return super<DCommonCompProtocol>.getBorderLeftColorD()
    }

    override fun setBorderLeftColorD(color: String) {
        super<DCommonCompProtocol>.setBorderLeftColorD(color)
    }

    override fun getBorderRightColorD(): String {
        return super<DCommonCompProtocol>.getBorderRightColorD()
    }

    override fun setBorderRightColorD(color: String) {
        super<DCommonCompProtocol>.setBorderRightColorD(color)
    }

    override fun getBorderColorArrayD(): String {
        return super<DCommonCompProtocol>.getBorderColorArrayD()
    }

    override fun setBorderColorArrayD(color: String) {
        super<DCommonCompProtocol>.setBorderColorArrayD(color)
    }

    override fun getBackgroundColorArrayD(): Array<String> {
        return super<DCommonCompProtocol>.getBackgroundColorArrayD()
    }

    override fun setBackgroundColorArrayD(color: String) {
        super<DCommonCompProtocol>.setBackgroundColorArrayD(color)
    }

    override fun getBorderRadiusD(): String {
        return super<DCommonCompProtocol>.getBorderRadiusD()
    }

    override fun setBorderRadiusD(borderRadius: String) {
        super<DCommonCompProtocol>.setBorderRadiusD(borderRadius)
    }

    override fun getBorderTopLeftRadius(): String {
        return super<DCommonCompProtocol>.getBorderTopLeftRadius()
    }

    override fun setBorderTopLeftRadius(value: String) {
        super<DCommonCompProtocol>.setBorderTopLeftRadius(value)
    }

    override fun getBorderTopRightRadius(): String {
        return super<DCommonCompProtocol>.getBorderTopRightRadius()
    }

    override fun setBorderTopRightRadius(value: String) {
        super<DCommonCompProtocol>.setBorderTopRightRadius(value)
    }

    override fun getBorderBottomRightRadius(): String {
        return super<DCommonCompProtocol>.getBorderBottomRightRadius()
    }

    override fun setBorderBottomRightRadius(value: String) {
        super<DCommonCompProtocol>.setBorderBottomRightRadius(value)
    }

    override fun getBorderBottomLeftRadius(): String {
        return super<DCommonCompProtocol>.getBorderBottomLeftRadius()
    }

    override fun setBorderBottomLeftRadius(value: String) {
        super<DCommonCompProtocol>.setBorderBottomLeftRadius(value)
    }

    override fun getBorderWidthD(): String {
        return super<DCommonCompProtocol>.getBorderWidthD()
    }

    override fun setBorderWidthD(borderWidth: String) {
        super<DCommonCompProtocol>.setBorderWidthD(borderWidth)
    }

    override fun getBorderLeftWidthD(): String {
        return super<DCommonCompProtocol>.getBorderLeftWidthD()
    }

    override fun setBorderLeftWidthD(borderLeftWidth: String) {
        super<DCommonCompProtocol>.setBorderLeftWidthD(borderLeftWidth)
    }

    override fun getBorderTopWidthD(): String {
        return super<DCommonCompProtocol>.getBorderTopWidthD()
    }

    override fun setBorderTopWidthD(borderTopWidth: String) {
        super<DCommonCompProtocol>.setBorderTopWidthD(borderTopWidth)
    }

    override fun getBorderRightWidthD(): String {
        return super<DCommonCompProtocol>.getBorderRightWidthD()
    }

    override fun setBorderRightWidthD(borderRightWidth: String) {
        super<DCommonCompProtocol>.setBorderRightWidthD(borderRightWidth)
    }

    override fun getBorderBottomWidthD(): String {
        return super<DCommonCompProtocol>.getBorderBottomWidthD()
    }

    override fun setBorderBottomWidthD(borderBottomWidth: String) {
        super<DCommonCompProtocol>.setBorderBottomWidthD(borderBottomWidth)
    }

    override fun getOpacityD(): String {
        return super<DCommonCompProtocol>.getOpacityD()
    }

    override fun setOpacityD(opacity: String) {
        super<DCommonCompProtocol>.setOpacityD(opacity)
    }

    override fun getPaddingD(): String {
        return super<DCommonCompProtocol>.getPaddingD()
    }

    override fun setPaddingD(padding: String) {
        super<DCommonCompProtocol>.setPaddingD(padding)
    }

    override fun getPaddingLeftD(): String {
        return super<DCommonCompProtocol>.getPaddingLeftD()
    }

    override fun setPaddingLeftD(paddingLeft: String) {
        super<DCommonCompProtocol>.setPaddingLeftD(paddingLeft)
    }

    override fun getPaddingRightD(): String {
        return super<DCommonCompProtocol>.getPaddingRightD()
    }

    override fun setPaddingRightD(paddingRight: String) {
        super<DCommonCompProtocol>.setPaddingRightD(paddingRight)
    }

    override fun getPaddingTopD(): String {
        return super<DCommonCompProtocol>.getPaddingTopD()
    }

    override fun setPaddingTopD(paddingTop: String) {
        super<DCommonCompProtocol>.setPaddingTopD(paddingTop)
    }

    override fun getPaddingBottomD(): String {
        return super<DCommonCompProtocol>.getPaddingBottomD()
    }

    override fun setPaddingBottomD(paddingBottom: String) {
        super<DCommonCompProtocol>.setPaddingBottomD(paddingBottom)
    }

    override fun getMarginD(): String {
        return super<DCommonCompProtocol>.getMarginD()
    }

    override fun setMarginD(margin: String) {
        super<DCommonCompProtocol>.setMarginD(margin)
    }

    override fun getMarginLeftD(): String {
        return super<DCommonCompProtocol>.getMarginLeftD()
    }

    override fun setMarginLeftD(marginLeft: String) {
        super<DCommonCompProtocol>.setMarginLeftD(marginLeft)
    }

    override fun getMarginRightD(): String {
        return super<DCommonCompProtocol>.getMarginRightD()
    }

    override fun setMarginRightD(marginRight: String) {
        super<DCommonCompProtocol>.setMarginRightD(marginRight)
    }

    override fun getMarginTopD(): String {
        return super<DCommonCompProtocol>.getMarginTopD()
    }

    override fun setMarginTopD(marginTop: String) {
        super<DCommonCompProtocol>.setMarginTopD(marginTop)
    }

    override fun getMarginBottomD(): String {
        return super<DCommonCompProtocol>.getMarginBottomD()
    }

    override fun setMarginBottomD(marginBottom: String) {
        super<DCommonCompProtocol>.setMarginBottomD(marginBottom)
    }

    override fun getOnImgD(): Array<String> {
        return super<DCommonCompProtocol>.getOnImgD()
    }

    override fun setOnImgD(onImg: Array<String>) {
        super<DCommonCompProtocol>.setOnImgD(onImg)
    }

    override fun getOffImgD(): Array<String> {
        return super<DCommonCompProtocol>.getOffImgD()
    }

    override fun setOffImgD(offImg: Array<String>) {
        super<DCommonCompProtocol>.setOffImgD(offImg)
    }

    override fun getMinWidthD(): String {
        return super<DCommonCompProtocol>.getMinWidthD()
    }

    override fun setMinWidthD(minWidth: String) {
        super<DCommonCompProtocol>.setMinWidthD(minWidth)
    }

    override fun getMinHeightD(): String {
        return super<DCommonCompProtocol>.getMinHeightD()
    }

    override fun setMinHeightD(minHeight: String) {
        super<DCommonCompProtocol>.setMinHeightD(minHeight)
    }

    override fun getMaxHeightD(): String {
        return super<DCommonCompProtocol>.getMaxHeightD()
    }

    override fun setMaxHeightD(maxHeight: String) {
        super<DCommonCompProtocol>.setMaxHeightD(maxHeight)
    }

    /**
     * Int-based theme overloads. They forward to the protocol and are independent of the themeType
     * enum property.
     */
    override fun setThemeD(theme: Int) {
        super<DCommonCompProtocol>.setThemeD(theme)
    }

    override fun getThemeD(): Int {
        return super<DCommonCompProtocol>.getThemeD()
    }

    override fun getFlexBasisD(): String {
        return super<DCommonCompProtocol>.getFlexBasisD()
    }

    override fun setFlexBasisD(flexBasis: String) {
        super<DCommonCompProtocol>.setFlexBasisD(flexBasis)
    }

    override fun getFlexGrowD(): Float? {
        return super<DCommonCompProtocol>.getFlexGrowD()
    }

    override fun setFlexGrowD(flexGrow: Float) {
        super<DCommonCompProtocol>.setFlexGrowD(flexGrow)
    }

    override fun getFlexShrinkD(): Float? {
        return super<DCommonCompProtocol>.getFlexShrinkD()
    }

    override fun setFlexShrinkD(flexShrink: Float) {
        super<DCommonCompProtocol>.setFlexShrinkD(flexShrink)
    }

    override fun getCaptureImageListD(): Array<String> {
        return super<DCommonCompProtocol>.getCaptureImageListD()
    }

    @Throws(IOException::class)
    override fun setCaptureImageD(): String {
        return super<DCommonCompProtocol>.setCaptureImageD()
    }

    override fun deleteCaptureImageD(markerID: String) {
        super<DCommonCompProtocol>.deleteCaptureImageD(markerID)
    }

    /**
     * Writes only the component id. The view id set by initComponent is left untouched.
     */
    override fun setCompId(id: Int) {
        attrs().componentIdD = id
    }

    override fun screenTransition(isFromCapture: Boolean, useTransition: Boolean){
        super<DCommonCompProtocol>.screenTransition(isFromCapture, useTransition)
    }

    override fun onHide() {
        super<DCommonCompProtocol>.onHide()
    }

    override fun removeFromSuperview(){
        super<DCommonCompProtocol>.removeFromSuperview()
    }

    //    On Container
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        // The parent is stored before the refresh, so the layout-param update runs with the new
        // container already recorded.
        compParentLayout = _layout
        updateLayoutParams()
    }

    /**
     * Called after attributes are applied and whenever the view is added to a layout. Views not
     * yet attached have null layoutParams and are skipped.
     */
    fun updateLayoutParams() {
        if (layoutParams == null) return
        // Only params belonging to DDivLayout get the operator's update. Params of any other
        // parent type go straight to the reassignment below.
        if (layoutParams is DDivLayout.LayoutParams) {
            compOp().updateDivLayoutParams(this)
        }
        // Assigning the same params object back through setLayoutParams makes Android request a
        // new layout, so changes made to the params object take effect.
        this.layoutParams = this.layoutParams

    }

    /**
     * There are two click overloads. onClick below uses the View form; the String form takes an id
     * and is forwarded the same way.
     */
    override fun onClickD(view: View) {
        super<DCommonCompProtocol>.onClickD(view)
    }

    override fun onClickD(magoID: String) {
        super<DCommonCompProtocol>.onClickD(magoID)
    }

    //    Click
    override fun onClick(view: View?) {
        // The listener is removed whenever useClickEvent is false, and this check also ignores a
        // direct call made while clicks are disabled.
        if(this.useClickEvent) {
            // Android passes the clicked view, so the non-null assertion holds for framework
            // clicks. A direct call with null while clicks are enabled throws a
            // NullPointerException.
            this.onClickD(view!!)
        }
    }

    /**
     * Multi-unit width, height, padding and margin getters return typed values (DWidthHeight,
     * DValue) from the protocol defaults rather than the string forms used by the plain getters.
     */
    override fun getMultiUnitWidth(): DWidthHeight {
        return super<DCommonCompProtocol>.getMultiUnitWidth()
    }

    override fun getMultiUnitHeight(): DWidthHeight {
        return super<DCommonCompProtocol>.getMultiUnitHeight()
    }

    override fun getMultiUnitPaddingLeft(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitPaddingLeft()
    }

    override fun getMultiUnitPaddingRight(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitPaddingRight()
    }

    override fun getMultiUnitPaddingTop(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitPaddingTop()
    }

    override fun getMultiUnitPaddingBottom(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitPaddingBottom()
    }

    override fun getMultiUnitMarginLeft(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitMarginLeft()
    }

    override fun getMultiUnitMarginRight(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitMarginRight()
    }

    override fun getMultiUnitMarginTop(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitMarginTop()
    }

    override fun getMultiUnitMarginBottom(): DValue {
        return super<DCommonCompProtocol>.getMultiUnitMarginBottom()
    }

    /**
     * Supplies the operator used by applyAttributesComponent, applyTagAttributes and
     * updateLayoutParams. Overriding it changes how all three steps are carried out.
     */
    override fun compOp(): BaseCompOperator {
        return super<DCommonCompProtocol>.compOp()
    }
}
