/*
 * Implements a button as a view group that stacks a DLabel for the text and a DImage for an
 * optional icon over a state-based background. String tag values (the fields ending in D) are
 * parsed into typed DButtonAttributes by applyTagAttributes, and applyAttributesComponent then
 * pushes them into the label and rebuilds the background and text colours; drawComponentD calls
 * applyTagAttributes before applyAttributes. Most public setters write into attrs() and then
 * rebuild the text colour list, the background, or the label's minimum width. Touch events swap
 * the icon image between list entries, onMeasure sizes both children exactly, and onLayout places
 * the label over the whole area and positions the icon.
 */
package com.obvatro.component

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DButtonAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.NoneLeftRight
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.component.drawable.ButtonDrawable
import com.obvatro.component.drawable.backgroundDrawable
import com.obvatro.component.tab.DTabContentScroll
import com.obvatro.view.DTextView

/**
 * The button is its own touch and long-click listener, and it receives size-change callbacks from
 * its label, which the constructor registers.
 */
open class DButton : DBaseViewGroupComponent, DCommonTextProtocol, View.OnTouchListener, DTextView.TextViewSizeChange, DLabel.LabelTextSizeChange, View.OnLongClickListener {
    /**
     * Child view for the icon; its image is taken from iconImageList by index, 0 for normal, 1 for
     * pressed and 2 for disabled.
     */
    private var iconDImage = DImage()
    /**
     * Created lazily by attrs() and never reset, so every caller shares one attributes object.
     */
    private var mAttributes: DButtonAttributes? = null
    private var componentOperator: BaseCompOperator? = null
    /**
     * Runs from the constructor after the label listeners are registered. The label is added
     * before the icon, so the icon is the later child and is drawn on top of the text.
     */
    fun initDButtion() {
        mDlabel.isAllCaps = false
        setUseClickEventD(true)
        addView(mDlabel)
        addView(iconDImage)

        iconDImage.scaleTypeD = "fitxy"
        setOnTouchListener(this)
    }

    /**
     * Child that renders the text; applyAttributesComponent and most text setters forward their
     * values to it.
     */
    var mDlabel: DLabel = DLabel()
    /**
     * Builds a ColorStateList from the pressed and disabled colours that are set, followed by a
     * catch-all normal entry, and ColorStateList uses the first entry that matches. The normal
     * colour is the label's formatterColor, which is also written back into colorArray; if there
     * is none, the stored normal colour is used, and black otherwise. Example: pressed red, no
     * disabled colour, no formatterColor and normal blue give the states [[pressed], []] and the
     * colours [red, blue].
     */
    private fun updateTextColor() {
        val colorItem = mutableListOf<IntArray>()
        val colorId = mutableListOf<Int>()
        val pressed = attrs().style.colorArray.pressed()
        if (pressed != null) {
            colorItem.add(intArrayOf(android.R.attr.state_pressed))
            colorId.add(pressed.toInt())
        }
        val disable = attrs().style.colorArray.disabled()
        if (disable != null) {
            // A negated state attribute matches views whose enabled state is false.
            colorItem.add(intArrayOf(-android.R.attr.state_enabled))
            colorId.add(disable.toInt())
        }
        // The normal entry matches any state, which is everything the earlier entries missed. Its
        // colour must be the last one added to colorId so the two lists stay the same length.
        colorItem.add(intArrayOf())
        var normalColor = mDlabel.formatterColor
        if (normalColor == null) {
            if (attrs().style.colorArray.normal() != null) {
                normalColor = attrs().style.colorArray.normal()!!
            } else {
                normalColor = Color.BLACK
            }
        } else {
            attrs().style.colorArray.setNormal(normalColor)
        }

        colorId.add(normalColor)

        val colorList: ColorStateList = ColorStateList(colorItem.toTypedArray(), colorId.toIntArray())
        // A new list is built on every call, so it is compared by its string form, and the label
        // is only updated when that form differs.
        if (mDlabel.textColors.toString() != colorList.toString()) {
            mDlabel.setTextColor(colorList)
        }
    }

    /**
     * Sends the stored text back through the label's setTextD, which is called after formatter,
     * point-count and enable changes. Null text leaves the label unchanged.
     */
    private fun updateTextWithFormatter() {
        val curText = attrs().text
        if (curText != null) {
            mDlabel.setTextD(curText)
        }
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Uses the main activity as the context when no context is given.
     */
    constructor() : this(App.globalState.mainActivity)
    /**
     * The button wraps its content by default: both dimensions start as WRAP with a zero value and
     * an empty source string.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val defValue = DWidthHeight.UnitType.WRAP

        attrs().width = DWidthHeight(defValue, 0f, "")
        attrs().height = DWidthHeight(defValue, 0f, "")

        mDlabel.setLabelTextSizeChangeListener(this)
        mDlabel.textViewSizeChangeListener = this

        initDButtion()
    }

    /**
     * Creates the attributes on first use, so the returned value is never null.
     */
    override fun attrs(): DButtonAttributes {
        if (mAttributes == null) {
            mAttributes = DButtonAttributes()
        }

        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }

        return componentOperator!!
    }

    /**
     * Copies the parsed attributes into the label after the base class has applied its own. The
     * last three calls rebuild the background and the text first, then the colour list, which
     * reads mDlabel.formatterColor after the colour formatter has been handed to the label.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()

        attrs().also {
            mDlabel.text = it.text

            mDlabel.maxLines = it.maxLine
            attrs().maxFontSize?.let {
                // Views listed in the main activity's preloadViewIds convert the maximum font size
                // with the preload variant of the converter.
                mDlabel.maxFontSizePx = if (App.globalState.mainActivity.preloadViewIds.contains(attrs().viewIdD)) {
                    Util.convertDValueXVRToPxPreLoad(context, it)
                } else {
                    Util.convertDValueXVRToPx(context, it)
                }.toFloat()
            }

            // 폰트 컬러 설정 부분
            attrs().style.colorArray.normal()?.let {
                // Sets a single colour for now; updateTextColor at the end of this method replaces
                // it with the full state list.
                mDlabel.setTextColor(it)
            }

            // The font size is copied into the label's own attrs as well as applied in pixels, so
            // the label's sizing logic sees the same value.
            mDlabel.getFontPixel(it.fontSize).also {
                mDlabel.attrs().fontSize = attrs().fontSize
                mDlabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
            }

            mDlabel.gravity = Util.makeGravity(attrs().textAlign, attrs().style.verticalAlign)

            mDlabel.textAlign = it.textAlign
            // If no vertical alignment is set, the label is centred vertically.
            mDlabel.verticalAlign = it.style.verticalAlign ?: TopMiddleBottom.MIDDLE
            mDlabel.hasInnerHtml = it.innerHtml
            mDlabel.lineSpacingBetweenLines = it.lineSpacing.floatValue

            mDlabel.lineBreak = it.lineBreak
            mDlabel.isAutoSizeEnabled = it.autoFit
            mDlabel.attrs().autoFit = it.autoFit

            mDlabel.setNumberFormatterD(it.numberFormatter)
            mDlabel.setSignFormatterD(it.signFormatter)
            mDlabel.setColorFormatterD(it.colorFormatter)

            // The button listens for long clicks only while useLongClickEvent is true; otherwise
            // the listener is cleared.
            if (attrs().useLongClickEvent) {
                setOnLongClickListener(this)
            } else {
                setOnLongClickListener(null)
            }

        }

        updateBackground()
        updateTextWithFormatter()
        updateTextColor()
    }

    /**
     * Turns the string tag fields into typed attributes. Each block runs only when its source
     * string is non-null, so any value that is not given keeps its current setting.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        attrs().also {
            val style = it.style

            // Any style width makes the label fill the full width of the button.
            style.widthD?.let {
                mDlabel.setWidthD("100%")
            }
            // When either string is present, both are parsed with 0 as the fallback, so a missing
            // one becomes 0.
            if (it.formatterD != null || it.pointNumD != null) {
                it.formatter = Util.convertStringToInt(it.formatterD, 0)!!
                it.pointNum = Util.convertStringToInt(it.pointNumD, 0)!!
            }
            it.autofitD?.let {
                it.toBoolean().apply {
                    attrs().autoFit = this
                }
            }
            style.fontSizeD?.let {
                it.also {
                    it.let {
                        // Font sizes are read in HTML_PT units, with 10 as the default.
                        attrs().fontSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
                    }
                }
            }
            style.textAlignD?.let {
                attrs().textAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT)!!
            }
            it.pressedColorD?.let {
                attrs().pressedColor = Util.convertRGBAStringToARGBInt(it)
            }

            it.disableColorD?.let {
                attrs().disableColor = Util.convertRGBAStringToARGBInt(it)
            }

            // A background colour array overrides the separate pressed and disabled colours: index
            // 1 is pressed and index 2 is disabled. An entry past the end of the list arrives as
            // null.
            if (it.style.backgroundColorArray != null) {
                attrs().pressedColor = Util.convertRGBAStringToARGBInt(it.style.backgroundColorArray?.getOrNull(1))
                attrs().disableColor = Util.convertRGBAStringToARGBInt(it.style.backgroundColorArray?.getOrNull(2))
            }

            // pressedTextColor fills the pressed slot only when the style's colour array has none,
            // so the array takes precedence; the disabled slot below works the same way.
            if (attrs().style.colorArray.pressed() == null) {
                it.pressedTextColor?.let {
                    attrs().style.colorArray.setPressed(it.toInt())
                }
            }

            if (attrs().style.colorArray.disabled() == null) {
                it.disableTextColor?.let {
                    attrs().style.colorArray.setDisabled(it.toInt())
                }
            }

            // Values are separated by pipes, so "10|20" becomes ["10", "20"]. onLayout reads two
            // position entries (x, y), onMeasure reads two size entries (width, height), and
            // updateBackground reads the image list as normal|pressed|disabled.
            it.iconImagePositionD?.let {
                it.split("|").also {
                    attrs().iconImagePosition = ArrayList<String>(it)
                }
            }
            it.iconImageSizeD?.let {
                it.split("|").also {
                    attrs().iconImageSize = ArrayList<String>(it)
                }
            }
            it.iconImageListD?.let {
                it.split("|").also {
                    attrs().iconImageList = ArrayList<String>(it)
                }
            }
            style.fontWeightArray.normalStr?.let {
                setFontWeightD(it)
            }
            style.letterSpacingD?.let {
                it.also {
                    it.let {
                        attrs().letterSpacing = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
                    }
                }
            }
            style.fontStyleD?.let {
                attrs().fontStyle = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL)!!
            }
            style.textDecorationD?.let {
                attrs().textDecoration = NoneUndrLine.getType(it)!!
            }
            // Goes through the lineSpacingD setter, which parses the value and applies it to the
            // label in pixels.
            it.lineSpacingD?.let {
                lineSpacingD = it
            }
            // An empty width string clears the label's minimum text width, and style.minTextWidth
            // just below may then set it again.
            if(it.width.orgString.length == 0 ) {
                mDlabel.setMinTextWidthD("")
            }

            style.minTextWidth?.let {
                mDlabel.setMinTextWidthD(it)
            }
            attrs().maxFontSize?.let{
                mDlabel.attrs().maxFontSize = it
            }

            it.layoutChangeCheckD?.let {
                attrs().layoutChangeCheck = it.toBoolean()
            }

            val displayVal = it.style.displayD
            // The value "flex" is not passed to setDisplayD.
            if(displayVal != null && displayVal != "flex"){
                setDisplayD(displayVal)
            }

            it.iconImageAlignD?.let {
                attrs().iconImageAlign = NoneLeftRight.getType(it, NoneLeftRight.NONE)!!
            }

            it.iconImageSpaceD?.let {
                attrs().iconImageSpace = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
            }

            it.doubleTabGuardD?.let {
                attrs().doubleTabGuard = Util.convertStringToBoolean(attrs().doubleTabGuardD, false)
            }

            // An unparsable guard time becomes -1; the click delay below uses the same fallback.
            it.doubleTabGuardTimeD?.let {
                attrs().doubleTabGuardTime = Util.convertStringToLong(attrs().doubleTabGuardTimeD, -1)
            }

            attrs().clickDelayTimeD?.let {
                attrs().clickDelayTime = Util.convertStringToLong(attrs().clickDelayTimeD, -1)
            }

            attrs().lineBreakD?.let {
                setLineBreakD(it)
            }

            attrs().useLongClickEventD?.let {
                attrs().useLongClickEvent = Util.convertStringToBoolean(it, false)
            }

            // Called last so that the background, text and colours are rebuilt with every value
            // parsed above.
            setEnableD(attrs().enable)
        }
    }

    var mOnPageMovedListener: DTabContentScroll.OnPageMovedListener? = null
    /**
     * Tag strings are parsed before the attributes are applied, since applying reads the parsed
     * fields.
     */
    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun onChangeHeight(_height: String) {
    }

    /**
     * The label reports its width as a string. It is applied with a "px" suffix only when it
     * differs from the stored float's text, so a stored 120.0 and a reported "120.0" leave the
     * width unchanged.
     */
    override fun onChangeWidth(_width: String) {
        if (attrs().width.floatValue.toString() != _width) {
            compOp().setWidthD(this, "${_width}px")
        }
    }


    /**
     * On press the icon switches to entry 1, when there are at least two entries; on release it
     * returns to entry 0. Util.onTouch decides whether the event is consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (attrs().iconImageList.size > 1) {
                    attrs().iconImageList[1]?.let { iconDImage.setBackgroundImageD(it) }
                }
            }

            MotionEvent.ACTION_UP -> {
                if (attrs().iconImageList.size > 0) {
                    iconDImage.setBackgroundImageD(attrs().iconImageList[0])
                }
            }
        }
        return Util.onTouch(v, event, attrs())
    }

    /**
     * Setting the list rebuilds the background, which also chooses the icon image for the current
     * state.
     */
    var iconImageListD
        get() = attrs().iconImageList.toTypedArray()

        set(_value) {
            attrs().iconImageList = ArrayList<String>(_value.toList())
            updateBackground()
        }
    var iconImageSizeD
        get() = attrs().iconImageSize.toTypedArray()

        set(_value) {
            attrs().iconImageSize = ArrayList<String>(_value.toList())
        }
    var iconImagePositionD
        get() = attrs().iconImagePosition.toTypedArray()

        set(_value) {
            attrs().iconImagePosition = ArrayList<String>(_value.toList())
            updateBackground()
        }
    /**
     * The getter returns "" when no colour is set, and the setter ignores blank input. The colour
     * is stored both as an int and in the style colour array, and the text colour list is then
     * rebuilt; disableTextColorD below follows the same pattern.
     */
    var pressedTextColorD
        get() = attrs().pressedTextColor?.let {
            Util.convertRGBIntToRGBString(it)
        } ?: ""

        set(_color) {
            if (_color.isBlank()) return

            attrs().pressedTextColor = Util.convertRGBAStringToARGBInt(_color)
            attrs().style.colorArray.setPressed(_color)
            updateTextColor()
        }
    var disableTextColorD
        get() = attrs().disableTextColor?.let {
            Util.convertRGBIntToRGBString(it)
        } ?: ""

        set(_color) {
            if (_color.isBlank()) return

            attrs().disableTextColor = Util.convertRGBAStringToARGBInt(_color)
            attrs().style.colorArray.setDisabled(_color)
            updateTextColor()
        }
    /**
     * Stores the pressed background colour and rebuilds the state background; disableColorD below
     * does the same for the disabled state.
     */
    var pressedColorD
        get() = attrs().pressedColor?.let {
            Util.convertRGBIntToRGBString(it)
        } ?: ""

        set(_color) {
            if (_color.isBlank()) return

            attrs().pressedColor = Util.convertRGBAStringToARGBInt(_color)
            updateBackground()
        }
    var disableColorD
        get() = attrs().disableColor?.let {
            Util.convertRGBIntToRGBString(it)
        } ?: ""

        set(_color) {
            if (_color.isBlank()) return

            attrs().disableColor = Util.convertRGBAStringToARGBInt(_color)
            updateBackground()
        }
    /**
     * Returns a copy of the style's background colour array, or an empty array when it is null.
     */
    override fun getBackgroundColorArrayD(): Array<String> = mutableListOf<String>().let { list ->
            attrs().style.backgroundColorArray?.forEach {
                list.add(it)
            }
            list.toTypedArray()
        }
    fun setBackgroundColorArrayD(_cloloList: Array<String>) {
            attrs().style.backgroundColorArray = ArrayList<String>(_cloloList.toList())
            updateBackground()
        }
    /**
     * Keeps the label's line limit and the stored attribute in step.
     */
    var maxLineD
        get() = attrs().maxLine
        set(i: Int) {
            mDlabel.maxLines = i
            attrs().maxLine = i
        }

    /**
     * Keeps the string and numeric forms of the delay in sync; the getter truncates the stored
     * long to Int.
     */
    var clickDelayTimeD: Int
        get() = attrs().clickDelayTime.toInt()
        set(i) {
            attrs().clickDelayTimeD = i.toString()
            attrs().clickDelayTime = i.toLong()
        }

    var doubleTabGuardTimeD: Int
        get() = attrs().doubleTabGuardTime.toInt()
        set(i) {
            attrs().doubleTabGuardTime = i.toLong()
        }

    /**
     * The colour is stored in attrs before the base call, and the state background is then
     * rebuilt.
     */
    override fun setBackgroundColorD(_color: String) {
        attrs().backgroundColor = Util.convertRGBAStringToARGBInt(_color)
        super.setBackgroundColorD(_color)
        updateBackground()
    }

    override fun setFontSizeD(_textSize: String) {
        // The supertype is named explicitly because more than one supertype declares setFontSizeD.
        // A new size changes the text width, so the label's minimum width is refreshed afterwards.
        super<DCommonTextProtocol>.setFontSizeD(_textSize)
        mDlabel.getFontPixel(attrs().fontSize).also {
            mDlabel.attrs().fontSize = attrs().fontSize
            mDlabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.toFloat())
        }

        mDlabel.refreshMinWidth(this)
    }

    override fun setColorD(_color: String) {
        // Copies one colour into all three pipe-separated slots, so "#f00" becomes
        // "#f00|#f00|#f00" and the pressed and disabled states look the same as normal.
        attrs().style.colorArray.colorArray = "$_color|$_color|$_color"
        updateTextColor()
    }

    fun setLineBreakD(_linebreak: String) {
        super.setLineBreakD(_linebreak, mDlabel)
    }
    override fun setInnerHtmlD(value: Boolean) {
        super.setInnerHtmlD(value)
        mDlabel.hasInnerHtml = value
    }
    var lineSpacingD
        get() = attrs().lineSpacing.orgString
        set(_lineSpacing) {
            // A value equal to the stored one returns early. Otherwise the pixel value is used as
            // extra line spacing with a multiplier of 1, and it is also recorded on the label.
            val lineSpacingValue = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0f)

            if (attrs().lineSpacing == lineSpacingValue)
                return
            attrs().lineSpacing = lineSpacingValue

            val lineSpacingPx = Util.convertDValueXVRToPx(context, lineSpacingValue)
            mDlabel.setLineSpacing(lineSpacingPx.toFloat(), 1f)
            mDlabel.lineSpacingBetweenLines = lineSpacingPx.toFloat()
        }

    var autofitD
        get() = attrs().autoFit
        set(_autoFit: Boolean) {
            attrs().autoFit = _autoFit
            mDlabel.isAutoSizeEnabled = _autoFit
            mDlabel.invalidate()
        }

    var layoutChangeCheckD
        get() = attrs().layoutChangeCheck
        set(_value) {
            attrs().layoutChangeCheck = _value
            // A layout listener that re-enables auto-size on each layout change is added only when
            // autoFit and layoutChangeCheck are both true.
            val changeListener = if(attrs().autoFit && attrs().layoutChangeCheck){
                View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    mDlabel.isAutoSizeEnabled = true
                    mDlabel.invalidate()
                }
            }else{
                null
            }
            changeListener?.let { addOnLayoutChangeListener(it) }
        }

    /**
     * Enabling or disabling affects the background, the icon choice, the formatted text and the
     * text colour, so all of them are rebuilt.
     */
    override fun setEnableD(enable: Boolean) {
        super.setEnableD(enable)
        updateBackground()
        updateTextWithFormatter()
        updateTextColor()
    }

    override fun setWidthD(_width: String) {
        // 여기에서 컨트롤 후 supper 호출
        val width = mDlabel.text?.trim().toString()
        val defaultWidth = _width
        // When the label has a minimum text width and its trimmed text is not empty, the requested
        // width is replaced by the label's computed minimum width in pixels.
        val finalWidth = if (mDlabel.minTextWidth != null && width.isNotEmpty()) {
            val minWidth = mDlabel.minTextWidth ?: ""
            mDlabel.getMinWidth(width, minWidth).toString() + "px"
        } else {
            defaultWidth
        }

        super.setWidthD(finalWidth)
    }

    /**
     * Width and padding changes alter the space available for the text, so the label recomputes
     * its minimum width after each of them.
     */
    override fun setMinWidthD(_width: String) {
        super.setMinWidthD(_width)
        mDlabel.refreshMinWidth(this)
    }

    override fun setMinTextWidthD(_width: String) {
        // 부모의 setMinTextWidthD 호출
        super.setMinTextWidthD(_width)
        mDlabel.refreshMinWidth(this)
    }

    /**
     * A new font weight changes the text width, so auto-size runs again when autoFit and
     * layoutChangeCheck are both set.
     */
    override fun setFontWeightD(_weight: String) {
        attrs().style.fontWeightArray.fontWeightArray = _weight
        mDlabel.setButtonFontWeightD(_weight)

        if(attrs().autoFit && attrs().layoutChangeCheck){
            mDlabel.isAutoSizeEnabled = true
            mDlabel.invalidate()
        }
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super.setLetterSpacingD(_letterSpacing)
        // Android letter spacing is measured in ems, so the pixel value is divided by 100; for
        // example, 10 px becomes 0.1.
        mDlabel.letterSpacing = Util.convertDValueXVRToPx(context, attrs().letterSpacing).toFloat() / 100
    }

    override fun setTextDecorationD(_underline: String) {
        mDlabel.setTextDecorationD(_underline)
    }

    override fun setTextD(_text: String) {
        super.setTextD(_text)
        updateTextWithFormatter()

        // runOnUiThread runs the refresh at once on the UI thread, and otherwise posts it to that
        // thread.
        App.globalState.mainActivity.runOnUiThread {
            mDlabel.refreshMinWidth(this)
        }
    }
    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        // Gravity is rebuilt from both axes, since it combines the horizontal and vertical
        // alignment.
        mDlabel.gravity = Util.makeGravity(attrs().textAlign, attrs().style.verticalAlign)

        mDlabel.textAlign = attrs().textAlign
    }

    override fun setVerticalAlignD(_align: String) {
        super.setVerticalAlignD(_align)
        mDlabel.gravity = Util.makeGravity(attrs().textAlign, attrs().style.verticalAlign)

        mDlabel.verticalAlign = attrs().style.verticalAlign ?: DTextView.defaultTextVerticalAlign
    }

    /**
     * A style change can alter the font, the padding or the width, so the label's minimum width
     * and HTML sizing are refreshed.
     */
    override fun setStyleD(_jsonString: String) {
        super.setStyleD(_jsonString)
        mDlabel.refreshMinWidth(this)
        mDlabel.resetSizeHtml()
    }

    override fun setFormatterD(_value: Int) {
        super.setFormatterD(_value)
        updateTextWithFormatter()
    }

    override fun setPointNumD(_value: Int) {
        super.setPointNumD(_value)
        updateTextWithFormatter()
    }

    val label: DLabel
        get() = mDlabel

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        mDlabel.refreshMinWidth(this)
    }

    override fun setPaddingLeftD(_value: String) {
        super.setPaddingLeftD(_value)
        mDlabel.refreshMinWidth(this)
    }

    override fun setPaddingRightD(_value: String) {
        super.setPaddingRightD(_value)
        mDlabel.refreshMinWidth(this)
    }

    var clickGapLastTime = 0L

    /**
     * The button's padding is handed to the label, which fills the measured area, and the button's
     * own padding is then set to zero. The icon is placed only when there is an image list, at
     * least one size entry and two position entries. The free space left after the icon is passed
     * as the reference length when converting positions.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutWidth = right - left
        val layoutHeight = bottom - top

        mDlabel.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom)
        mDlabel.layout(0, 0, measuredWidth, measuredHeight)
        this.setPadding(0, 0, 0, 0)

        val width = iconDImage.measuredWidth
        val height = iconDImage.measuredHeight
        var l = 0
        var t = 0
        if (attrs().iconImageList.isNullOrEmpty() || attrs().iconImageSize.isNullOrEmpty() || attrs().iconImageSize.size <= 0 || attrs().iconImagePosition.isNullOrEmpty() || attrs().iconImagePosition.size <= 1) {
            return
        }
        l = Util.convertDValueToPx(context, DValue.createWithString(attrs().iconImagePosition[0], DValue.UnitType.HTML_PT), layoutWidth - width) + this.paddingLeft
        t = Util.convertDValueToPx(context, DValue.createWithString(attrs().iconImagePosition[1], DValue.UnitType.HTML_PT), layoutHeight - height)

        // When the text is centred and the icon is aligned to one side, the icon is placed next to
        // the text and the label is shifted by half of the icon width plus spacing. Example: width
        // 200, text 100, icon 20 and spacing 10 give a margin of 50 and a half of 15. LEFT gives l
        // = 35 with the label starting at 15; RIGHT gives l = 145 with the label starting at -15.
        if(!mDlabel.text.isNullOrEmpty() && (attrs().textAlign == LeftCenterRight.CENTER) && (attrs().iconImageAlign != NoneLeftRight.NONE)) {

            val textWidth = mDlabel.textBoxSize!!.width
            var textMarginLeft = (measuredWidth - textWidth) / 2

            val iconImageSpacePx = Util.convertDValueToPx(context,attrs().iconImageSpace,layoutWidth)
            var iconImageSpaceHalf = (iconImageSpacePx + iconDImage.measuredWidth)/2

            if(attrs().iconImageAlign == NoneLeftRight.LEFT){
                l = (textMarginLeft - iconDImage.measuredWidth).toInt() - iconImageSpacePx + iconImageSpaceHalf
                mDlabel.layout(iconImageSpaceHalf, 0, measuredWidth, measuredHeight)
            } else {
                l = (textMarginLeft + textWidth).toInt() + iconImageSpacePx - iconImageSpaceHalf
                mDlabel.layout(-iconImageSpaceHalf, 0, measuredWidth, measuredHeight)
            }
        }
        iconDImage.layout(l, t, l + width, t + height)
    }

    /**
     * The icon is measured at exactly its configured size, with a default of 10, only when there
     * is an image list and the size has two entries. The label is always measured at exactly the
     * full size given by the parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val layoutWidth = MeasureSpec.getSize(widthMeasureSpec)
        val layoutHeight = MeasureSpec.getSize(heightMeasureSpec)

        attrs().run {
            if (this.iconImageList.isNullOrEmpty() || this.iconImageSize.size <= 1) {
            } else {
                val w = DValue.createWithString(this.iconImageSize[0], DValue.UnitType.HTML_PT, 10f)
                val h = DValue.createWithString(this.iconImageSize[1], DValue.UnitType.HTML_PT, 10f)

                val widthF = Util.convertDValueXVRToPx(context, w)
                val heightF = Util.convertDValueXVRToPx(context, h)
                this@DButton.iconDImage.apply {
                    measure(
                        MeasureSpec.makeMeasureSpec(
                            widthF,
                            MeasureSpec.EXACTLY
                        ),
                        MeasureSpec.makeMeasureSpec(
                            heightF,
                            MeasureSpec.EXACTLY
                        )
                    )
                }
            }
        }
        mDlabel.measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * With at least two images, the icon follows the state: disabled uses entry 2 if it exists and
     * otherwise keeps the current image, pressed uses entry 1 and normal uses entry 0. The
     * background is a StateListDrawable, which uses the first state that matches, in the order
     * pressed, disabled, then any. A missing pressed image falls back to the normal one, and a
     * missing disabled image falls back to the normal one only when that is a BitmapDrawable;
     * otherwise it is null.
     */
    override fun updateBackground() {
        // icon image
        val itemList = attrs().iconImageList
        if (itemList.size > 0 && itemList.size >= 2) {
            if (!isEnabled) {
                if (attrs().iconImageList.size > 2) {
                    iconDImage.setBackgroundImageD(attrs().iconImageList[2])
                }
            } else if (isPressed) {
                iconDImage.setBackgroundImageD(attrs().iconImageList[1])
            } else {
                iconDImage.setBackgroundImageD(attrs().iconImageList[0])
            }
        }

        val bgNone: Drawable? = backgroundDrawable(attrs().style.backgroundImageD, attrs().bgNinePatch)
        val bgPressed: Drawable? = backgroundDrawable(attrs().style.backgroundImagePressedD, attrs().bgNinePatch)
        val bgDisable: Drawable? = backgroundDrawable(attrs().style.backgroundImageDisabledD, attrs().bgNinePatch)

        val noneListener = ButtonDrawable(this, Util.ButtonState.NORMAL, bgNone)
        val pressedListener = ButtonDrawable(this, Util.ButtonState.PRESSED, bgPressed ?: bgNone)
        val disableListener = ButtonDrawable(this, Util.ButtonState.DISABLED, bgDisable ?: bgNone as? BitmapDrawable)
        val newDrawable = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressedListener)
            addState(intArrayOf( -android.R.attr.state_enabled), disableListener)
            addState(StateSet.WILD_CARD, noneListener)
        }

        background = newDrawable

        if(attrs().autoFit && attrs().layoutChangeCheck){
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                mDlabel.isAutoSizeEnabled = true
                mDlabel.invalidate()
            }
        }
    }

    /**
     * The event is forwarded to the core only when the view has an id of 0 or more and the app is
     * not offline. Returning true consumes the long press in either case.
     */
    override fun onLongClick(v: View?): Boolean {
        if(attrs().viewIdD > -1 && !App.globalState.isOfflineMode){
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onLongClick", "", attrs().tagId)
        }
        return true
    }

    private var useLongClickEvent = false

    /**
     * Registers or clears the long-click listener together with the stored flag.
     */
    var useLongClickEventD: Boolean
        get() {
            return attrs().useLongClickEvent
        }
        set(value) {
            attrs().useLongClickEvent = value
            setOnLongClickListener(if (value) this else null)
        }

}
