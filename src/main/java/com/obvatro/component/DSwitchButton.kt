/*
 * A switch control built from four child views stacked in one box: a background view, an "on"
 * label, an "off" label and a thumb. Tag strings are parsed into typed fields by
 * applyTagAttributes, copied onto the labels by applyAttributesComponent, and turned into images
 * and colors by drawComponentD. onMeasure sizes the thumb from buttonWidth and buttonHeight and
 * gives each label the remaining width; onLayout puts the thumb on the right when on and on the
 * left when off. State changes from clicks or switchStateFnc refresh backgrounds and label
 * visibility, then pass through sendScriptEventOnSwitch, where the noEvent flag decides whether
 * the core method is called.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DSwitchButtonAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.manager.DResourceManager
import org.json.JSONObject

class DSwitchButton: DBaseViewGroupComponent,
    DCommonTextProtocol {
    /***************************************************************************
     * members
     */
    val componentOperator = BaseCompOperator()
    /**
     * Holds both the raw tag strings (the D-suffixed fields) and their parsed values; every method
     * reads it through attrs(), which returns this same object.
     */
    var attributes = DSwitchButtonAttributes()

    /**
     * Used as the starting on/off text color and as the fallback when a tag text color cannot be
     * parsed in applyTagAttributes.
     */
    val sDefaultTextColor = Color.BLACK

    /**
     * These stay null unless an image id is set; when non-null they take priority over the
     * matching color in updateDSwitchButton.
     */
    var drawableOn: Drawable? = null
    var drawableOff: Drawable? = null
    var drawableThumb: Drawable? = null

    /**
     * White rounded box with a 1px black stroke, set as the thumb background in init; once
     * updateDSwitchButton runs with no thumb image and a non-null buttonColor, setBackgroundColor
     * replaces it.
     */
    val defaultThumbDrawable = GradientDrawable()

    /**
     * Assigned in initDSwitchButton, which the full constructor calls, so they are ready before
     * any other method can touch them.
     */
    lateinit var labelOn: DLabel
    lateinit var labelOff: DLabel
    lateinit var contentBG: View
    lateinit var thumb: View

    override var useClickEvent = false

    /***************************************************************************
     * constructors
     */
    constructor(): this(App.instance)
    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    /**
     * Only this constructor runs initDSwitchButton; the shorter ones delegate here, so every
     * instance gets its children and defaults.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initDSwitchButton()
    }

    /**
     * Defaults are set before any tag is read, so applyTagAttributes only overrides values that a
     * tag actually supplies.
     */
    private fun initDSwitchButton() {
        defaultThumbDrawable.setColor(Color.WHITE)
        defaultThumbDrawable.cornerRadius = 10f
        defaultThumbDrawable.setStroke(1, Color.BLACK)

        attrs().onTextColor = sDefaultTextColor
        attrs().offTextColor = sDefaultTextColor

        attrs().onBgColor = Color.BLUE
        attrs().offBgColor = Color.LTGRAY

        attrs().buttonColor = Color.WHITE

        // Percent values are resolved in onMeasure against the padded content size, which is
        // passed to Util.convertDValueToPx.
        attrs().buttonWidth = DValue(DValue.UnitType.PERCENT, 30F, "")
        attrs().buttonHeight = DValue(DValue.UnitType.PERCENT, 100F, "")

        // Children are added in order background, on label, off label, thumb, so the thumb is
        // drawn last and appears above the others.
        contentBG = View(context)
        addView(contentBG)

        labelOn = DLabel()
        labelOn.setHeightD("100%")
        labelOn.setWidthD("100%")
        addView(labelOn)

        labelOff = DLabel()
        labelOff.setHeightD("100%")
        labelOff.setWidthD("100%")
        addView(labelOff)

        thumb = View(context)
        addView(thumb)
        thumb.background = defaultThumbDrawable
        // The component is its own click listener; onClick toggles the state.
        setOnClickListener(this)
    }

    /***************************************************************************
     * overriding for DBaseViewGroupComponent
     */
    override fun applyTagAttributes() {
        // The base attributes are parsed first, then the switch-specific tag strings are copied
        // over the defaults set in initDSwitchButton.
        super.applyTagAttributes()

        // Exact, case-sensitive match: only "off" gives false, so "OFF" or "" turn the switch on,
        // unlike switchStateFnc, where only a case-insensitive "on" gives true.
        attrs().switchStateD?.let {
            attrs().switchState = it != "off"
        }

        attrs().onBgImageD?.let {
            attrs().onBgImage = it
        }
        attrs().offBgImageD?.let {
            attrs().offBgImage = it
        }
        attrs().buttonImageD?.let {
            attrs().buttonImage = it
        }

        // Background and button colors are parsed with no fallback color, while the text colors
        // below fall back to sDefaultTextColor.
        attrs().onBgColorD?.let {
            attrs().onBgColor = Util.convertRGBAStringToARGBInt(it)
        }
        attrs().offBgColorD?.let {
            attrs().offBgColor = Util.convertRGBAStringToARGBInt(it)
        }
        attrs().buttonColorD?.let {
            attrs().buttonColor = Util.convertRGBAStringToARGBInt(it)
        }

        attrs().onTextD?.let {
            attrs().onText = it
        }
        attrs().offTextD?.let {
            attrs().offText = it
        }

        attrs().onTextColorD?.let {
            attrs().onTextColor = Util.convertRGBAStringToARGBInt(it, sDefaultTextColor)
        }
        attrs().offTextColorD?.let {
            attrs().offTextColor = Util.convertRGBAStringToARGBInt(it, sDefaultTextColor)
        }

        // The current unit and value are passed to createWithString as defaults.
        attrs().buttonWidthD?.let {
            attrs().buttonWidth = DValue.createWithString(it, attrs().buttonWidth.unit, attrs().buttonWidth.floatValue)
        }
        attrs().buttonHeightD?.let {
            attrs().buttonHeight = DValue.createWithString(it, attrs().buttonHeight.unit, attrs().buttonHeight.floatValue)
        }

        attrs().onTextD?.let {
            attrs().onText = it
        }
        // Alignment defaults to LEFT, and a null from getType also ends at LEFT.
        attrs().onTextAlignD?.let {
            attrs().onTextAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
        }
        attrs().offTextD?.let {
            attrs().offText = it
        }
        attrs().offTextAlignD?.let {
            attrs().offTextAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
        }

        // The font size comes from the shared style block, parsed with HTML_PT and 10 as defaults.
        attrs().style.fontSizeD?.let {
            attrs().fontSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10F)
        }
    }

    /**
     * Copies the parsed text, colors, alignment and font size onto both labels so either state is
     * ready before it becomes visible.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        labelOn.text = attrs().onText
        labelOff.text = attrs().offText
        labelOn.setTextColor(attrs().onTextColor)
        labelOff.setTextColor(attrs().offTextColor)
        labelOn.setTextAlignD(attrs().onTextAlign.str)
        labelOff.setTextAlignD(attrs().offTextAlign.str)
        // The original string is passed so each label parses the size itself.
        labelOn.setFontSizeD(attrs().fontSize.orgString)
        labelOff.setFontSizeD(attrs().fontSize.orgString)

        // Vertical alignment is only pushed when the style sets one; otherwise the labels keep
        // their own.
        attrs().style.verticalAlign?.let {
            labelOn.setVerticalAlignD(it.str)
            labelOff.setVerticalAlignD(it.str)
        }
    }

    /**
     * Drawables are resolved before updateDSwitchButton so it sees the current images; the other
     * order would apply the images resolved on the previous pass.
     */
    override fun drawComponentD() {
        super.drawComponentD()
        updateDrawables()
        updateDSwitchButton()
    }

    /**
     * Every child gets an EXACTLY spec. The background fills the padded area and each label gets
     * the width left beside the thumb: with 200px and 10px padding per side, wSize is 180, and a
     * 54px thumb leaves 126px for each label.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val att = attrs()
        var wSize = View.MeasureSpec.getSize(widthMeasureSpec)
        var hSize = View.MeasureSpec.getSize(heightMeasureSpec)

        // Padding is removed first so percent sizes and the children's sizes refer to the content
        // box.
        wSize -= paddingLeft + paddingRight
        hSize -= paddingTop + paddingBottom

        val thumbW = Util.convertDValueToPx(context, att.buttonWidth, wSize)
        val thumbH = Util.convertDValueToPx(context, att.buttonHeight, hSize)

        contentBG.measure(
            View.MeasureSpec.makeMeasureSpec(wSize, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(hSize, View.MeasureSpec.EXACTLY))

        thumb.measure(
            View.MeasureSpec.makeMeasureSpec(thumbW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(thumbH, View.MeasureSpec.EXACTLY))

        // Both labels are measured even though one is hidden, so switching state does not need a
        // new measure pass for the label to have a size.
        labelOn.measure(
            View.MeasureSpec.makeMeasureSpec(wSize - thumbW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(hSize, View.MeasureSpec.EXACTLY))

        labelOff.measure(
            View.MeasureSpec.makeMeasureSpec(wSize - thumbW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(hSize, View.MeasureSpec.EXACTLY))

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The background always covers the whole padded area; the thumb and the visible label split it
     * side by side, and the hidden label keeps whatever bounds it had.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val height = b - t - paddingTop - paddingBottom

        var view0_left = paddingLeft
        var view0_top = paddingTop

        var view0_right = view0_left + contentBG.measuredWidth
        var view0_bottom = view0_top + contentBG.measuredHeight
        contentBG.layout(view0_left, view0_top, view0_right, view0_bottom)

        // On: label at the left, thumb right after it. Off: thumb at the left, label right after
        // it.
        if(attrs().switchState) {
            val view1_left = paddingLeft
            val view1_top = paddingTop
            val view1_right = view1_left + labelOn.measuredWidth
            val view1_bottom = view1_top + labelOn.measuredHeight
            labelOn.layout(view1_left, view1_top, view1_right, view1_bottom)

            view0_left = paddingLeft + labelOn.measuredWidth
            // Centers the thumb vertically: with a 40px content height and a 30px thumb the top
            // moves down by 5px; a thumb taller than the content gives a negative offset and
            // sticks out equally above and below.
            view0_top += (height-thumb.measuredHeight) / 2
            view0_right = view0_left + thumb.measuredWidth
            view0_bottom = view0_top + thumb.measuredHeight
            thumb.layout(view0_left, view0_top, view0_right, view0_bottom)
        } else {
            view0_top += (height-thumb.measuredHeight) / 2
            view0_right = view0_left + thumb.measuredWidth
            view0_bottom = view0_top + thumb.measuredHeight
            thumb.layout(view0_left, view0_top, view0_right, view0_bottom)

            val view1_left = paddingLeft + thumb.measuredWidth
            val view1_top = paddingTop
            val view1_right = view1_left + labelOff.measuredWidth
            val view1_bottom = view1_top + labelOff.measuredHeight
            labelOff.layout(view1_left, view1_top, view1_right, view1_bottom)
        }
    }

    /**
     * Flips the state with no equality check, so every click reaches sendScriptEventOnSwitch;
     * noEvent is not touched here, so the core call is made unless the flag was left set.
     */
    override fun onClick(v: View?) {
        attrs().switchState = !attrs().switchState
        updateDSwitchButton()

        sendScriptEventOnSwitch(attrs().switchState)
        super.onClick(v)
    }

    /***************************************************************************
     * overriding for DCommonProtocol
     */
    override fun compOp(): BaseCompOperator {
        return componentOperator
    }

    override fun removeFromSuperview() {
        super.removeFromSuperview()
    }

    override fun attrs(): DSwitchButtonAttributes {
        return attributes
    }

    /***************************************************************************
     * overriding for DCommonTextProtocol
     */

    override fun getTextD(): String {
        return super.getTextD()
    }

    /**
     * Puts the same text on both labels without changing onText or offText, so a later
     * applyAttributesComponent restores the stored texts.
     */
    override fun setTextD(_text: String) {
        labelOn.setTextD(_text)
        labelOff.setTextD(_text)
    }



    override fun setPointNumD(_pointNum: Int) {
        labelOn.setPointNumD(_pointNum)
        labelOff.setPointNumD(_pointNum)

        // Invalidates after changing both labels so the change is redrawn.
        invalidate()
    }

    fun setMaxLineD(_num: Int) {
        labelOn.setMaxLineD(_num)
        labelOff.setMaxLineD(_num)
    }


    override fun getColorD(): String {
        return super.getColorD()
    }

    override fun setColorD(_color: String) {
        labelOn.setColorD(_color)
        labelOff.setColorD(_color)
    }

    override fun getFontSizeD(): String {
        return super.getFontSizeD()
    }

    /**
     * Parses with the current unit and value as defaults, stores the result, then converts it to
     * pixels once and applies it to both labels in px, so the stored fontSize and the labels stay
     * in step.
     */
    override fun setFontSizeD(_textSize: String) {
        val dv = DValue.createWithString(_textSize, attrs().fontSize.unit, attrs().fontSize.floatValue)
        attributes.fontSize = dv
        val textSize = Util.convertDValueXVRToPx(context, attributes.fontSize)

        labelOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        labelOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
    }

    override val lineBreakD: String
        get() = super.lineBreakD

    fun setLineBreakD(_option: String) {
        labelOn.setLineBreakD(_option)
        labelOff.setLineBreakD(_option)
    }

    override fun setInnerHtmlD(_use: Boolean) {
        labelOn.setInnerHtmlD(_use)
        labelOff.setInnerHtmlD(_use)
    }

    override fun getInnerHtmlD(): Boolean {
        // Both labels receive the same setter calls, so the on label alone answers for the pair.
        return labelOn.getInnerHtmlD()
    }

    override fun setVerticalAlignD(_align: String) {
        labelOn.setVerticalAlignD(_align)
        labelOff.setVerticalAlignD(_align)

        invalidate()
    }

    fun setLineSpacingD(_space: String) {
        labelOn.setLineSpacingD(_space)
        labelOff.setLineSpacingD(_space)
    }

    override fun setLetterSpacingD(_space: String) {
        labelOn.setLetterSpacingD(_space)
        labelOff.setLetterSpacingD(_space)
    }

    override fun getLetterSpacingD(): String {
        return labelOn.getLetterSpacingD()
    }

    override fun setTextDecorationD(_decoration: String) {
        labelOn.setTextDecorationD(_decoration)
        labelOff.setTextDecorationD(_decoration)
    }

    override fun getTextDecorationD(): String {
        return labelOn.getTextDecorationD()
    }

    override fun setTextAlignD(_align: String) {
        labelOn.setTextAlignD(_align)
        labelOff.setTextAlignD(_align)
    }

    override fun getTextAlignD(): String {
        return ""
    }

    override fun setFormatterD(_formatter: Int) {
        labelOn.setFormatterD(_formatter)
        labelOff.setFormatterD(_formatter)

        invalidate()
    }

    fun setAutofitD(_auto: Boolean) {
        labelOn.setAutofitD(_auto)
        labelOff.setAutofitD(_auto)
    }


    override fun setFormatterDefaultValueD(_value: String) {
        labelOn.setFormatterDefaultValueD(_value)
        labelOff.setFormatterDefaultValueD(_value)

        invalidate()
    }

    override fun setFontStyleD(_style: String) {
        labelOn.setFontStyleD(_style)
        labelOff.setFontStyleD(_style)

        invalidate()
    }

    override fun getFontStyleD(): String {
        return labelOn.getFontStyleD()
    }

    override fun setFontWeightD(_weight: String) {
        labelOn.setFontWeightD(_weight)
        labelOff.setFontWeightD(_weight)
    }

    override fun getFontWeightD(): String {
        return labelOn.getFontWeightD()
    }

    override fun getVerticalAlignD(): String {
        return labelOn.getVerticalAlignD()
    }

    override fun getFormatterDefaultValueD(): String {
        return labelOn.getFormatterDefaultValueD()
    }

    override fun setColorFormatterD(_fomatter: String) {
        labelOn.setColorFormatterD(_fomatter)
        labelOff.setColorFormatterD(_fomatter)

        invalidate()
    }

    override fun getColorFormatterD(): String {
        return labelOn.getColorFormatterD()
    }

    override fun setNumberFormatterD(_fomatter: String) {
        labelOn.setNumberFormatterD(_fomatter)
        labelOff.setNumberFormatterD(_fomatter)

        invalidate()
    }

    override fun getNumberFormatterD(): String {
        return labelOn.getNumberFormatterD()
    }

    override fun setDateFormatterD(_fomatter: String) {
        labelOn.setDateFormatterD(_fomatter)
        labelOff.setDateFormatterD(_fomatter)

        invalidate()
    }

    override fun getDateFormatterD(): String {
        return labelOn.getDateFormatterD()
    }

    override fun setSignFormatterD(_fomatter: String) {
        labelOn.setSignFormatterD(_fomatter)
        labelOff.setSignFormatterD(_fomatter)

        invalidate()
    }

    override fun getSignFormatterD(): String {
        return labelOn.getSignFormatterD()
    }

    override fun setCustomFormatterD(_fomatter: String) {
        labelOn.setCustomFormatterD(_fomatter)
        labelOff.setCustomFormatterD(_fomatter)

        invalidate()
    }

    override fun getCustomFormatterD(): String {
        return labelOn.getCustomFormatterD()
    }

    override fun setNumberMultipleD(_multiple: String) {
        labelOn.setNumberMultipleD(_multiple)
        labelOff.setNumberMultipleD(_multiple)

        invalidate()
    }

    override fun getNumberMultipleD(): String {
        return labelOn.getNumberMultipleD()
    }

    /***************************************************************************
     * methods for SwitchButton
     */

    fun getSwitchStateD() = if(attrs().switchState) "on" else "off"
    /**
     * Clears any leftover noEvent so this call always reaches the core method when the state
     * changes.
     */
    fun setSwitchStateD(_state: String) {
        noEvent = false
        switchStateFnc(_state)
    }

    /**
     * Sets the state without sending the script event.
     */
    fun setSwitchStateNoEventD(_state: String) {
        // The flag holds back the core call for this state change only. It is cleared again after
        // the call, whether or not the state changed.
        noEvent = true
        switchStateFnc(_state)
        noEvent = false
    }

    /**
     * Called after every state change that reaches sendScriptEventOnSwitch, with or without the
     * core call.
     */
    var mOnSwitchListener: ((DSwitchButton)->Unit)? = null
    /**
     * Read and cleared by sendScriptEventOnSwitch, but only when viewIdD is above -1; otherwise it
     * stays as set until the next setter resets it.
     */
    var noEvent = false

    fun getOnBgImageD() = attrs().onBgImage
    /**
     * The drawable is resolved again from the new id; an empty id clears it, so the on background
     * color shows again.
     */
    fun setOnBgImageD(_imgId: String) {
        attrs().onBgImage = _imgId
        updateDrawableOn()
        updateDSwitchButton()
    }

    fun getOffBgImageD() = attrs().offBgImage
    fun setOffBgImageD(_imgId: String) {
        attrs().offBgImage = _imgId
        updateDrawableOff()
        updateDSwitchButton()
    }

    fun getButtonImageD() = attrs().buttonImage
    fun setButtonImageD(_imgId: String) {
        attrs().buttonImage = _imgId
        updateDrawableThumb()
        updateDSwitchButton()
    }

    fun getOnBgColorD(): String {
        // An unset color reads as an empty string rather than a color string.
        if(attrs().onBgColor == null) return ""
        return Util.convertRGBIntToRGBString(attrs().onBgColor!!)
    }
    fun setOnBgColorD(_color: String) {
        attrs().onBgColor = Util.convertRGBAStringToARGBInt(_color)
        updateDSwitchButton()
    }

    fun getOffBgColorD(): String {
        if(attrs().offBgColor == null) return ""
        return Util.convertRGBIntToRGBString(attrs().offBgColor!!)
    }
    fun setOffBgColorD(_color: String) {
        attrs().offBgColor = Util.convertRGBAStringToARGBInt(_color)
        updateDSwitchButton()
    }

    fun getButtonColorD(): String {
        if(attrs().buttonColor == null) return ""
        return Util.convertRGBIntToRGBString(attrs().buttonColor!!)
    }
    fun setButtonColorD(_color: String) {
        attrs().buttonColor = Util.convertRGBAStringToARGBInt(_color)
        updateDSwitchButton()
    }

    fun getOnTextD() = attrs().onText
    /**
     * Same as setOnText, plus an invalidate to force a redraw.
     */
    fun setOnTextD(_string: String) {
        attrs().onText = _string
        labelOn.text = _string
        invalidate()
    }
    fun setOnText(_text: String) {
        attrs().onText = _text
        labelOn.text = _text
    }

    fun getOnTextAlignD() = attrs().onTextAlign.str
    fun setOnTextAlignD(_align: String) {
        attrs().onTextAlign = LeftCenterRight.getType(_align, LeftCenterRight.LEFT)!!
        labelOn.setTextAlignD(_align)
    }

    fun getOffTextD() = attrs().offText
    fun setOffTextD(_text: String) {
        attrs().offText = _text
        labelOff.text = _text
    }
    fun getOffTextAlignD() = attrs().offTextAlign.str
    fun setOffTextAlignD(_align: String) {
        attrs().offTextAlign = LeftCenterRight.getType(_align, LeftCenterRight.LEFT)!!
        labelOff.setTextAlignD(_align)
    }

    fun getOnTextColorD() = Util.convertRGBIntToRGBString(attrs().onTextColor)
    fun setOnTextColorD(_color: String) {
        // The current color is the fallback, so an unparsable string leaves the color unchanged.
        attrs().onTextColor = Util.convertRGBAStringToARGBInt(_color, attrs().onTextColor)
        labelOn.setTextColor(attrs().onTextColor)
    }

    fun getOffTextColorD() = Util.convertRGBIntToRGBString(attrs().offTextColor)
    fun setOffTextColorD(_color: String) {
        attrs().offTextColor = Util.convertRGBAStringToARGBInt(_color, attrs().offTextColor)
        labelOff.setTextColor(attrs().offTextColor)
    }

    fun getButtonWidthD() = attrs().buttonWidth.orgString
    /**
     * The thumb size is only turned into pixels in onMeasure, so a new layout pass is requested
     * instead of a redraw.
     */
    fun setButtonWidthD(_width: String) {
        val dv = attrs().buttonWidth
        attrs().buttonWidth = DValue.createWithString(_width, dv.unit, dv.floatValue)
        requestLayout()
    }
    fun getButtonHeightD() = attrs().buttonHeight.orgString
    fun setButtonHeightD(_height: String) {
        val dv = attrs().buttonHeight
        attrs().buttonHeight = DValue.createWithString(_height, dv.unit, dv.floatValue)
        requestLayout()
    }

    /**
     * A case-insensitive match: "ON" or "on" turn it on and any other string turns it off. An
     * unchanged state returns early with no event and no listener call.
     */
    fun switchStateFnc(_state: String) {
        val s = _state.equals("on", true)
        if(s == attrs().switchState) return
        attrs().switchState = s
        updateDSwitchButton()

        sendScriptEventOnSwitch(attrs().switchState)
    }

    fun setOnSwitchListener(_onCheckListener: ((DSwitchButton)->Unit)?) {
        mOnSwitchListener = _onCheckListener
    }


    /***************************************************************************
     * private methods
     */
    private fun sendScriptEventOnSwitch(_state: Boolean) {
        // The core method is only called for a component with a view id above -1 and no pending
        // noEvent; the state is sent as "true" or "false", not "on"/"off". A pending noEvent is
        // consumed here instead, and the listener runs in every case.
        if(attrs().viewIdD > -1) {
            val jsonParams = JSONObject()
            jsonParams.put("sState", if(_state) "true" else "false")
            if(!noEvent) {
                Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onSwitch", jsonParams.toString(), attrs().tagId)
            } else {
                noEvent = false
            }
        }
        mOnSwitchListener?.invoke(this)
    }

    /**
     * An image wins over a color; if both are null the old background stays. Toggling label
     * visibility between VISIBLE and GONE makes Android request a layout, which moves the thumb
     * through onLayout.
     */
    private fun updateDSwitchButton() {
        val att = attrs()

        // Only the label for the current state stays visible, and only that one is laid out in
        // onLayout.
        if(att.switchState) {
            if(drawableOn != null) {
                contentBG.background = drawableOn
            } else if(att.onBgColor != null) {
                contentBG.setBackgroundColor(att.onBgColor!!)
            }

            labelOn.visibility = View.VISIBLE
            labelOff.visibility = View.GONE

        } else {
            if(drawableOff != null) {
                contentBG.background = drawableOff
            } else if(att.offBgColor != null) {
                contentBG.setBackgroundColor(att.offBgColor!!)
            }

            labelOn.visibility = View.GONE
            labelOff.visibility = View.VISIBLE
        }

        if(drawableThumb != null) {
            thumb.background = drawableThumb
        } else if(att.buttonColor != null) {
            thumb.setBackgroundColor(att.buttonColor!!)
        }

        invalidate()
    }

    private fun updateDrawableOn() {
        // An empty id gives null so the color fallback applies; all three images share the
        // bgNinePatch flag.
        drawableOn = if(attrs().onBgImage.isNotEmpty()) DResourceManager.getImageResource(attrs().onBgImage, attrs().bgNinePatch) else null
    }

    private fun updateDrawableOff() {
        drawableOff = if(attrs().offBgImage.isNotEmpty()) DResourceManager.getImageResource(attrs().offBgImage, attrs().bgNinePatch) else null
    }

    private fun updateDrawableThumb() {
        drawableThumb = if(attrs().buttonImage.isNotEmpty()) DResourceManager.getImageResource(attrs().buttonImage, attrs().bgNinePatch) else null
    }

    /**
     * Called from drawComponentD; the single setters resolve only the image they change.
     */
    private fun updateDrawables() {
        updateDrawableOn()
        updateDrawableOff()
        updateDrawableThumb()
    }
}
