/*
 * Base text-label component that keeps its styling in the attribute store returned by attrs() and
 * pushes that state onto the underlying text view. Rendering goes through drawComponentD, which
 * applies tag attributes, then component attributes and the background through compOp(), and then
 * updates layout params. onAddedLayout repeats the layout step once a parent layout is known. Most
 * protocol getters and setters forward to the inherited implementation. Enable, visibility,
 * display, autofit and theme write their values here, and some setters also refresh the minimum
 * width. initComponent records the view and component ids that getFontPixel later reads.
 */
package com.obvatro.component.basecomp

import android.view.MotionEvent
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.DButton
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout
import com.obvatro.view.DTextView
import java.io.IOException

/**
 * Constructed on the application context rather than an activity context. It acts as its own click
 * and touch listener, so the same instance both handles and forwards its events.
 */
abstract class DBaseLabel : DTextView(App.instance), DCommonCompProtocol, View.OnClickListener,
    View.OnTouchListener {

    /**
     * Set in onAddedLayout and cleared in destroyComponent; it stays null for a label never added
     * to a layout or already destroyed.
     */
    override var compParentLayout: DCommonLayoutProtocol? = null

    /**
     * Defaults to false, so a new label forwards no clicks until this is turned on.
     */
    override var useClickEvent: Boolean = false
    set(value) {
        // The backing field must be written before the listener is toggled, because onClick reads
        // useClickEvent at click time to decide whether to forward.
        field = value
        if(value){
            // Registering a click listener on an Android view also makes that view clickable, so
            // enabling this turns on click handling for the label.
            this.setOnClickListener(this)
        }else{
            // Clearing the listener stops onClick from being called at all, on top of the guard
            // inside onClick.
            this.setOnClickListener(null)
        }
    }

    override fun setUseClickEventD(useClickEvent: Boolean) {
        super.setUseClickEventD(useClickEvent)
    }

    override fun getUseClickEventD(): Boolean {
        return super.getUseClickEventD()
    }

    /**
     * Only drops the parent reference; listeners and attribute values are left as they are.
     */
    override fun destroyComponent() {
        this.compParentLayout = null
    }

    /**
     * Tag attributes are applied first, so whatever applyAttributes writes afterward lands on top
     * of them.
     */
    override fun drawComponentD() {
        this.applyTagAttributes()
        this.applyAttributes()
    }

    /**
     * Component attributes and the background are applied before layout params are updated. Layout
     * params are only touched when the view already has them; see updateLayoutParams.
     */
    override fun applyAttributes() {
        this.applyAttributesComponent()

        this.updateLayoutParams()
    }
    /**
     * Open so subclasses can add label-specific attributes; an override that skips this body also
     * skips the background refresh.
     */
    open fun applyAttributesComponent() {
        this.compOp().applyAttributesComponent(this)
        this.updateBackground()
    }
    open fun applyTagAttributes() {
        this.compOp().applyTagAttributes(this)

    }

    /**
     * Exposes the same object that attrs() returns, so changes made through either one are visible
     * to the other.
     */
    override val attributesD: DBaseAttributes get() {
        return this.attrs()
    }

    open fun getAutofitD(): Boolean {
        return this.attrs().autoFit
    }

    /**
     * Stores the flag and switches text auto-sizing on the view in one step. It then invalidates
     * so the next draw uses the new sizing mode.
     */
    open fun setAutofitD(value: Boolean) {
        this.attrs().autoFit = value
        this.isAutoSizeEnabled = value
        this.invalidate()
    }

    /**
     * From here through getBorderWidthD, every getter returns the inherited result unchanged,
     * except getThemeD_2, which reads the local themeD field.
     */
    override fun getAlignSelfD(): String {
        return super.getAlignSelfD()
    }

    override fun getBackgroundColorD(): String {
        return super.getBackgroundColorD()
    }

    override fun getBackgroundColorArrayD(): Array<String> {
        return super.getBackgroundColorArrayD()
    }

    override fun getBackgroundColorGradientD(): Array<String> {
        return super.getBackgroundColorGradientD()
    }

    override fun getBackgroundImageD(): String {
        return super.getBackgroundImageD()
    }

    override fun getBackgroundImageListD(): Array<String> {
        return super.getBackgroundImageListD()
    }

    override fun getBackgroundPositionD(): String {
        return super.getBackgroundPositionD()
    }

    override fun getBackgroundSizeD(): String {
        return super.getBackgroundSizeD()
    }

    override fun getBgNinePatchD(): Boolean? {
        return super.getBgNinePatchD()
    }

    override fun getBorderColorD(): String {
        return super.getBorderColorD()
    }

    override fun getBorderColorArrayD(): String {
        return super.getBorderColorArrayD()
    }

    override fun getBorderRadiusD(): String {
        return super.getBorderRadiusD()
    }

    override fun getBorderTopWidthD(): String {
        return super.getBorderTopWidthD()
    }

    override fun getBorderLeftWidthD(): String {
        return super.getBorderLeftWidthD()
    }

    override fun getBorderRightWidthD(): String {
        return super.getBorderRightWidthD()
    }

    override fun getBorderBottomWidthD(): String {
        return super.getBorderBottomWidthD()
    }

    override fun getBorderTopColorD(): String {
        return super.getBorderTopColorD()
    }

    override fun getBorderLeftColorD(): String {
        return super.getBorderLeftColorD()
    }

    override fun getBorderRightColorD(): String {
        return super.getBorderRightColorD()
    }

    override fun getBorderBottomColorD(): String {
        return super.getBorderBottomColorD()
    }

    override fun getBorderTopLeftRadius(): String {
        return super.getBorderTopLeftRadius()
    }

    override fun getBorderTopRightRadius(): String {
        return super.getBorderTopRightRadius()
    }

    override fun getBorderBottomLeftRadius(): String {
        return super.getBorderBottomLeftRadius()
    }

    override fun getBorderBottomRightRadius(): String {
        return super.getBorderBottomRightRadius()
    }

    override fun getBottomD(): String {
        return super.getBottomD()
    }

    override fun getCaptionD(): String {
        return super.getCaptionD()
    }

    override fun getCaptureImageListD(): Array<String> {
        return super.getCaptureImageListD()
    }

    override fun getEnableD(): Boolean {
        return super.getEnableD()
    }

    override fun getFlexBasisD(): String {
        return super.getFlexBasisD()
    }

    override fun getFlexGrowD(): Float? {
        return super.getFlexGrowD()
    }

    override fun getFlexShrinkD(): Float? {
        return super.getFlexShrinkD()
    }

    override fun getFocusOutEnableD(): Boolean {
        return super.getFocusOutEnableD()
    }

    override fun getHeightD(): String {
        return super.getHeightD()
    }

    override fun getIdD(): String {
        return super.getIdD()
    }

    override fun getLeftD(): String {
        return super.getLeftD()
    }

    override fun getMarginD(): String {
        return super.getMarginD()
    }

    override fun getMarginBottomD(): String {
        return super.getMarginBottomD()
    }

    override fun getMarginLeftD(): String {
        return super.getMarginLeftD()
    }

    override fun getMarginRightD(): String {
        return super.getMarginRightD()
    }

    override fun getMarginTopD(): String {
        return super.getMarginTopD()
    }

    override fun getMaxHeightD(): String {
        return super.getMaxHeightD()
    }

    override fun getMinHeightD(): String {
        return super.getMinHeightD()
    }

    override fun getMinWidthD(): String {
        return super.getMinWidthD()
    }

    override fun getMultiUnitWidth(): DWidthHeight {
        return super.getMultiUnitWidth()
    }

    override fun getMultiUnitHeight(): DWidthHeight {
        return super.getMultiUnitHeight()
    }

    override fun getMultiUnitMarginLeft(): DValue {
        return super.getMultiUnitMarginLeft()
    }

    override fun getMultiUnitMarginTop(): DValue {
        return super.getMultiUnitMarginTop()
    }

    override fun getMultiUnitMarginBottom(): DValue {
        return super.getMultiUnitMarginBottom()
    }

    override fun getMultiUnitMarginRight(): DValue {
        return super.getMultiUnitMarginRight()
    }

    override fun getMultiUnitPaddingLeft(): DValue {
        return super.getMultiUnitPaddingLeft()
    }

    override fun getMultiUnitPaddingTop(): DValue {
        return super.getMultiUnitPaddingTop()
    }

    override fun getMultiUnitPaddingBottom(): DValue {
        return super.getMultiUnitPaddingBottom()
    }

    override fun getMultiUnitPaddingRight(): DValue {
        return super.getMultiUnitPaddingRight()
    }

    override fun getOffImgD(): Array<String> {
        return super.getOffImgD()
    }

    override fun getOnImgD(): Array<String> {
        return super.getOnImgD()
    }

    override fun getOpacityD(): String {
        return super.getOpacityD()
    }

    override fun getOrderD(): Int? {
        return super.getOrderD()
    }

    override fun getPaddingD(): String {
        return super.getPaddingD()
    }

    override fun getPaddingBottomD(): String {
        return super.getPaddingBottomD()
    }

    override fun getPaddingLeftD(): String {
        return super.getPaddingLeftD()
    }

    override fun getPaddingRightD(): String {
        return super.getPaddingRightD()
    }

    override fun getPaddingTopD(): String {
        return super.getPaddingTopD()
    }

    override fun getPositionD(): String {
        return super.getPositionD()
    }

    override fun getRectD(): String {
        return super.getRectD()
    }

    override fun getRightD(): String {
        return super.getRightD()
    }

    override fun getShadowColorD(): String {
        return super.getShadowColorD()
    }

    override fun getShadowOffsetX(): String {
        return super.getShadowOffsetX()
    }

    override fun getShadowOffsetY(): String {
        return super.getShadowOffsetY()
    }

    override fun getShadowRadius(): String {
        return super.getShadowRadius()
    }

    override fun getTopD(): String {
        return super.getTopD()
    }

    override fun getVisibleD(): Boolean {
        return super.getVisibleD()
    }

    override fun getBackgroundDirectionGradientD(): String {
        return super.getBackgroundDirectionGradientD()
    }

    override fun getWidthD(): String {
        return super.getWidthD()
    }

    override fun getThemeD(): Int {
        return super.getThemeD()
    }

    /**
     * Kept only on this instance and separate from the Int theme passed to setThemeD(Int). It
     * starts as DEFAULT until setThemeD(THEME_TYPE) is called.
     */
    private var themeD : THEME_TYPE = THEME_TYPE.DEFAULT

    override fun getThemeD_2(): THEME_TYPE {
        return this.themeD
    }

    override fun getZIndexD(): Int {
        return super.getZIndexD()
    }

    override fun getBorderWidthD(): String {
        return super.getBorderWidthD()
    }
    /**
     * From here the setters and actions forward to the inherited implementation. The exceptions
     * are setEnableD, setThemeD(THEME_TYPE), setVisibleD and setCompId, which write state here,
     * and the min-width, padding and style setters, which add a min-width refresh.
     */
    override fun clickEffectD(effectId: String, param: Float) {
        super.clickEffectD(effectId, param)
    }

    override fun deleteCaptureImageD(captureId: String) {
        super.deleteCaptureImageD(captureId)
    }

    override fun screenTransition(easing: Boolean, completion: Boolean) {
        super.screenTransition(easing, completion)
    }

    override fun setAlignSelfD(param: String) {
        super.setAlignSelfD(param)
    }

    override fun setBackgroundImageD(param: String) {
        super.setBackgroundImageD(param)
    }

    override fun setBackgroundColorD(value: String) {
        super.setBackgroundColorD(value)
    }

    override fun setBackgroundColorArrayD(value: String) {
        super.setBackgroundColorArrayD(value)
    }

    override fun setBackgroundColorGradientD(value: Array<String>) {
        super.setBackgroundColorGradientD(value)
    }

    override fun setBackgroundDirectionGradientD(param: String) {
        super.setBackgroundDirectionGradientD(param)
    }

    override fun setBackgroundImageListD(param: Array<String>) {
        super.setBackgroundImageListD(param)
    }

    override fun setBackgroundPositionD(param: Array<String>) {
        super.setBackgroundPositionD(param)
    }

    override fun setBackgroundSizeD(param: Array<String>) {
        super.setBackgroundSizeD(param)
    }

    override fun setBgNinePatchD(param: Boolean) {
        super.setBgNinePatchD(param)
    }

    override fun setBorderColorD(param: String) {
        super.setBorderColorD(param)
    }

    override fun setBorderColorArrayD(param: String) {
        super.setBorderColorArrayD(param)
    }

    override fun setBorderRadiusD(param: String) {
        super.setBorderRadiusD(param)
    }

    override fun setBorderTopWidthD(param: String) {
        super.setBorderTopWidthD(param)
    }

    override fun setBorderLeftWidthD(param: String) {
        super.setBorderLeftWidthD(param)
    }

    override fun setBorderRightWidthD(param: String) {
        super.setBorderRightWidthD(param)
    }

    override fun setBorderBottomWidthD(param: String) {
        super.setBorderBottomWidthD(param)
    }

    override fun setBorderTopColorD(param: String) {
        super.setBorderTopColorD(param)
    }

    override fun setBorderLeftColorD(param: String) {
        super.setBorderLeftColorD(param)
    }

    override fun setBorderRightColorD(param: String) {
        super.setBorderRightColorD(param)
    }

    override fun setBorderBottomColorD(param: String) {
        super.setBorderBottomColorD(param)
    }

    override fun setBorderTopLeftRadius(param: String) {
        super.setBorderTopLeftRadius(param)
    }

    override fun setBorderTopRightRadius(param: String) {
        super.setBorderTopRightRadius(param)
    }

    override fun setBorderBottomLeftRadius(param: String) {
        super.setBorderBottomLeftRadius(param)
    }

    override fun setBorderBottomRightRadius(param: String) {
        super.setBorderBottomRightRadius(param)
    }

    override fun setBottomD(param: String) {
        super.setBottomD(param)
    }

    override fun setCaptionD(param: String) {
        super.setCaptionD(param)
    }

    /**
     * The IOException declaration is kept on the override so Java callers still have to handle a
     * failed capture.
     */
    @Throws(IOException::class)
    override fun setCaptureImageD(): String {
        return super.setCaptureImageD()
    }

    /**
     * Does not call the inherited setter. It writes the attribute store and the view's enabled
     * flag directly, so the two stay in step.
     */
    override fun setEnableD(value: Boolean) {
        this.attrs().enable = value
        this.isEnabled = value
    }

    override fun setFlexBasisD(param: String) {
        super.setFlexBasisD(param)
    }

    override fun setFlexGrowD(param: Float) {
        super.setFlexGrowD(param)
    }

    override fun setFlexShrinkD(param: Float) {
        super.setFlexShrinkD(param)
    }

    override fun setFocusOutEnableD(param: Boolean) {
        super.setFocusOutEnableD(param)
    }

    override fun setHeightD(param: String) {
        super.setHeightD(param)
    }

    override fun setIdD(param: String) {
        super.setIdD(param)
    }

    override fun setLeftD(param: String) {
        super.setLeftD(param)
    }

    override fun setMarginD(param: String) {
        super.setMarginD(param)
    }

    override fun setMarginBottomD(param: String) {
        super.setMarginBottomD(param)
    }

    override fun setMarginLeftD(param: String) {
        super.setMarginLeftD(param)
    }

    override fun setMarginRightD(param: String) {
        super.setMarginRightD(param)
    }

    override fun setMarginTopD(param: String) {
        super.setMarginTopD(param)
    }

    override fun setMaxHeightD(param: String) {
        super.setMaxHeightD(param)
    }

    override fun setMinHeightD(param: String) {
        super.setMinHeightD(param)
    }

    override fun setMinWidthD(param: String) {
        super.setMinWidthD(param)

        // Runs after the inherited setter so the refresh works from the newly stored minimum
        // width.
        this.refreshMinWidth(this)
    }

    override fun setOffImgD(param: Array<String>) {
        super.setOffImgD(param)
    }

    override fun setOnImgD(param: Array<String>) {
        super.setOnImgD(param)
    }

    override fun setOpacityD(param: String) {
        super.setOpacityD(param)
    }

    override fun setOrderD(param: Int) {
        super.setOrderD(param)
    }

    override fun setPaddingD(param: String) {
        super.setPaddingD(param)
        // Padding counts toward the space the label needs, so min width is refreshed after the
        // combined padding changes. The top and bottom padding setters skip this step.
        this.refreshMinWidth(this)
    }

    override fun setPaddingBottomD(param: String) {
        super.setPaddingBottomD(param)
    }

    override fun setPaddingLeftD(param: String) {
        super.setPaddingLeftD(param)
        this.refreshMinWidth(this)
    }

    override fun setPaddingRightD(param: String) {
        super.setPaddingRightD(param)
        this.refreshMinWidth(this)
    }

    override fun setPaddingTopD(param: String) {
        super.setPaddingTopD(param)
    }

    override fun setPositionD(param: String) {
        super.setPositionD(param)
    }

    override fun setRightD(param: String) {
        super.setRightD(param)
    }

    override fun setShadowColorD(param: String) {
        super.setShadowColorD(param)
    }

    override fun setShadowOffsetX(param: String) {
        super.setShadowOffsetX(param)
    }

    override fun setShadowOffsetY(param: String) {
        super.setShadowOffsetY(param)
    }

    override fun setShadowRadius(param: String) {
        super.setShadowRadius(param)
    }

    override fun setStyleD(jsonString: String) {
        super.setStyleD(jsonString)

        // A style string can carry width and padding values at once, so min width is refreshed
        // after the whole style is applied.
        this.refreshMinWidth(this)
    }

    override fun setThemeD(theme: Int) {
        super.setThemeD(theme)
    }

    /**
     * Only stores the enum locally. It triggers no redraw and does not call the Int overload.
     */
    override fun setThemeD(theme: THEME_TYPE) {
        this.themeD = theme
    }

    override fun setTopD(param: String) {
        super.setTopD(param)
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden label takes no space in its parent's layout.
     */
    override fun setVisibleD(value: Boolean) {
        this.attrs().visible = value
        this.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun setVisibleSelfD(value: Boolean) {
        super.setVisibleSelfD(value)
    }

    override fun setWidthD(param: String) {
        super.setWidthD(param)
    }

    override fun setZIndexD(param: Int) {
        super.setZIndexD(param)
    }

    override fun removeFromSuperview() {
        super.removeFromSuperview()
    }

    override fun updateBackground() {
        super.updateBackground()
    }

    override fun updateBodyViewD() {
        super.updateBodyViewD()
    }

    override fun updateViewD() {
        super.updateViewD()
    }

    /**
     * Writes only the component id; unlike initComponent, it leaves the view id and touch listener
     * alone.
     */
    override fun setCompId(componentId: Int) {
        this.attrs().componentIdD = componentId
    }

    /**
     * Maps visibility onto CSS-like display values. Only the exact string "flex" shows the label,
     * so setting "block" or an empty string hides it, and the getter then reports "none".
     */
    var displayD: String
        get() = if (this.attrs().visible) "flex" else "none"
        set(_display) {
            val enableValue = _display == "flex"
            this.attrs().visible = enableValue
            this.visibility = if (enableValue) View.VISIBLE else View.GONE
        }

    /**
     * Must run before getFontPixel, which looks up viewIdD to choose a conversion. Registering the
     * touch listener here lets this instance see touches before the view's own handling.
     */
    override fun initComponent(viewId: Int, componentId: Int) {
        this.attrs().viewIdD = viewId
        this.attrs().componentIdD = componentId

        this.setOnTouchListener(this)
    }

    /**
     * Stay -1 until getFontPixel first runs; after that they hold the frame size from the most
     * recent conversion.
     */
    var fontSizeBaseWidth: Int = -1
    var fontSizeBaseHeight: Int = -1

    /**
     * Converts a font size to pixels and records the frame width and height from GlobalHeader as a
     * side effect. The conversion chosen depends on whether this label's view id is in the main
     * activity's preloaded set.
     */
    fun getFontPixel(fontSize : DValue) : Int{
        val rectFrame = GlobalHeader.frameWidthPx
        val rectHeight = GlobalHeader.frameHeightPx

        fontSizeBaseWidth = rectFrame
        fontSizeBaseHeight = rectHeight

        // Preloaded views use a separate conversion
        if (App.mainActivity.preloadViewIds.contains(this.attrs().viewIdD))
            return Util.convertDValueXVRToPxPreLoad(this.context, fontSize)
        return Util.convertDValueXVRToPx(this.context,fontSize)
    }

    /**
     * The parent reference is stored before the layout update, so compOp() can see the parent
     * while it fills in div layout params.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        this.compParentLayout = _layout

        this.updateLayoutParams()

    }

    /**
     * Does nothing while the view has no layout params, such as before it is added to a parent.
     * Div-specific values are filled in only when the params are DDivLayout.LayoutParams.
     */
    open fun updateLayoutParams() {

        if (this.layoutParams != null) {
            val _layout = this.layoutParams
            if (_layout is DDivLayout.LayoutParams) {
                this.compOp().updateDivLayoutParams(this)
            }
            // Assigning the params back to the view makes Android request a new layout pass.
            // Without it, values that compOp() changed in place would not be measured again. This
            // runs for any params type, not only div params.
            this.layoutParams = this.layoutParams
        }
    }



    override fun onClickButtonD(button: DButton) {
        super.onClickButtonD(button)
    }

    override fun onClickD(param: String) {
        super.onClickD(param)
    }

    override fun onClickD(view: View) {
        super.onClickD(view)
    }

    override fun onHide() {
        super.onHide()
    }

    /**
     * Forwards only while useClickEvent is on. The view is asserted non-null, so a null argument
     * would throw here instead of being ignored.
     */
    override fun onClick(view: View?) {
        if(this.useClickEvent){
            this.onClickD(view!!)
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the view's normal touch handling still runs
     * and clicks still reach onClick.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return false
    }

}
