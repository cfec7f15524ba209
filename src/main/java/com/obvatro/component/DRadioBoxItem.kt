/*
 * A selectable row that pairs a square check indicator with a DLabel, placing the indicator left
 * or right of the text with a configurable gap. Text-related setters update this item's own
 * attributes and then forward the value to the label, usually followed by refreshMinWidth so the
 * label can recompute its minimum width. The checked state lives in mChecked: setChecked stores
 * it, and updateCheckView swaps the indicator background and the label text colour. Clicks are
 * passed to the parent DRadioBoxGroup through onClickItem. onMeasure sizes both children before
 * onLayout places them side by side.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DFontManager

/**
 * Implements LabelTextSizeChange so the label can report its size changes back through
 * onChangeHeight and onChangeWidth.
 */
class DRadioBoxItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : DBaseViewGroupComponent(context, attrs), DCommonTextProtocol, DLabel.LabelTextSizeChange {

    private var mAttributes: DBaseAttributes? = null
    private var componentOperator: BaseCompOperator? = null
    /**
     * Square indicator whose background shows the checked state; it has no content of its own.
     */
    private lateinit var checkView: View
    private lateinit var dLabel: DLabel
    private var m_bEnterLine = false
    private var m_nWidth = 0
    override var useClickEvent = false

    /**
     * Gap between indicator and label, converted to pixels into labelMarginPx on every measure
     * pass.
     */
    var labelMargin = DValue.initValue()
    var iconPosition = LeftRight.LEFT

    private var mCheckedDrawable: Drawable? = null
    private var mUncheckedDrawable: Drawable? = null
    private var mChecked = false
    private var labelMarginPx: Int = 0

    /**
     * Builds an item with the application context, for creation from code without a layout.
     */
    constructor() : this(context = App.instance)


    init {
        initDRadioBoxItem()
    }

    private fun initDRadioBoxItem() {
        checkView = View(context)
        dLabel = DLabel()

        addView(checkView)
        addView(dLabel)
        // Content is vertically centred by default. Registering this item as the click listener
        // and as the label's size-change listener wires up onClick, onChangeHeight and
        // onChangeWidth.
        attrs().style.verticalAlign = TopMiddleBottom.MIDDLE
        this.setOnClickListener(this)
        dLabel.setLabelTextSizeChangeListener(this)
    }

    private fun setFontStyle(style: String) {
        // Reads the current font weight so that applying a style keeps bold text bold;
        // setFontWeight mirrors this by keeping italic.
        val isBold = NormaBoldItalic.getType(attrs().fontWeight.str) === NormaBoldItalic.BOLD
        DFontManager.setFontStyleTypeface(dLabel, style, isBold)
    }

    private fun setFontWeight(weight: String) {
        val isItalic = NormaBoldItalic.getType(attrs().fontStyle.str) === NormaBoldItalic.ITALIC
        DFontManager.setFontWeightTypeface(dLabel, weight, isItalic)
    }

    /**
     * Renders the attribute text as HTML only when isSupport is true. API 24 and above take the
     * explicit legacy mode flag, while older versions use the single-argument call.
     */
    private fun setInnerHtml(isSupport: Boolean) {
        if (isSupport) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dLabel?.text = Html.fromHtml(attrs().text, Html.FROM_HTML_MODE_LEGACY)
            } else {
                dLabel?.text = Html.fromHtml(attrs().text)
            }
        }
    }

    override fun applyTagAttributes() {
        super.applyTagAttributes()

        // Without an explicit height, the item takes its height from the font size, or from 10%
        // when no font size is set, so the square indicator gets a size. After that, the label
        // receives the same attribute data and redraws.
        if (attrs().height.orgString.isNullOrEmpty()) {
            if (attrs().style.fontSizeD == null) compOp().setHeightD(this, "10%")
            else compOp().setHeightD(this, attrs().style.fontSizeD.toString())
        }

        dLabel?.attrs()?.setAttributes(attrs().attributesData)
        dLabel?.drawComponentD()

    }

    /**
     * Created lazily on first use, so every caller shares one attributes object.
     */
    override fun attrs(): DBaseAttributes {
        if (mAttributes == null) {
            mAttributes = DBaseAttributes()
        }
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }


    /*----------------------------------------------------------------------------------------------------------------\
	|	<Property>
	|
	|>---------------------------------------------------------------------------------------------------------------*/
    var autofitD: Boolean
        get() = dLabel.getAutofitD()
        set(isAutofit) {
            dLabel.setAutofitD(isAutofit)
        }

    val label: DLabel
        get() = dLabel

    var lineSpacingD: String?
        get() = dLabel?.lineSpacingD
        set(spacing) {
            dLabel?.setLineSpacingD(spacing!!)
        }

    var maxLineD: Int
        get() = dLabel.maxLineD
        set(maxLine) {
            dLabel.setMaxLineD(maxLine)
        }

    fun isChecked(): Boolean {
        return mChecked
    }

    /**
     * The label reports its new height as a bare number. It is compared to the stored height's
     * float string and applied with a px suffix only if it differs; for example, a stored 40.0 and
     * a reported "48" set "48px".
     */
    override fun onChangeHeight(_height: String) {
        if (attrs().height.floatValue.toString() != _height) {
            var h: String = _height + "px"
            compOp().setHeightD(this, h)
        }
    }

    override fun onChangeWidth(_width: String) {
        if (attrs().width.floatValue.toString() != _width) {
            var w: String = _width + "px"
            compOp().setWidthD(this, w)
        }
    }

    /**
     * The parent layout must be a DRadioBoxGroup, since it is cast without a check. The group is
     * told first, and then the base click handling runs.
     */
    override fun onClick(v: View?) {
        if (compParentLayout != null) {
            (compParentLayout as DRadioBoxGroup).onClickItem(this)
        }
        super.onClick(v)
    }

    /**
     * Example for a 300x40 item with an 8px margin: on LEFT the indicator takes 0..40 and the
     * label 48..300; otherwise the label takes 0..252 and the indicator 260..300.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        if(this.iconPosition == LeftRight.LEFT){

            checkView.layout(0, 0, checkView.measuredWidth, checkView.measuredHeight)
            val _left = checkView.measuredWidth + labelMarginPx
            val right = _left + dLabel.measuredWidth
            dLabel.layout(_left, 0, right, dLabel.measuredHeight)

        }else{
            dLabel.layout(0, 0, dLabel.measuredWidth, dLabel.measuredHeight)
            val _left = dLabel.measuredWidth + labelMarginPx
            val right = _left + checkView.measuredWidth
            checkView.layout(_left, 0, right, checkView.measuredHeight)
        }

    }

    /**
     * The indicator is measured as a square of the offered height. The label gets the width left
     * after the indicator and the margin, for example 300 - 40 - 8 = 252.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val _width = MeasureSpec.getSize(widthMeasureSpec)
        val _height = MeasureSpec.getSize(heightMeasureSpec)

        // Makes sure the attributes object exists before measuring.
        attrs()
        labelMarginPx = Util.convertDValueXVRToPx(context, labelMargin)
        checkView.measure(MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY))
        dLabel.measure(MeasureSpec.makeMeasureSpec(_width - _height - labelMarginPx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_height, MeasureSpec.EXACTLY))

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        //뷰의 크기를 저장해둡니다.
        val layoutParams = this.layoutParams
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so only a wrap-content width falls below
        // MATCH_PARENT. That case keeps WRAP_CONTENT, and any other width stores the new pixel
        // width.
        if (layoutParams.width < ViewGroup.LayoutParams.MATCH_PARENT) {
            m_nWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            m_nWidth = w
        }
    }

    /**
     * updateCheckView runs right after the state is stored, so the indicator and the text colour
     * follow each change.
     */
    fun setChecked(checked: Boolean) {
        mChecked = checked
        updateCheckView()
    }

    /**
     * Takes effect only on the next updateCheckView, for example through setChecked.
     */
    fun setCheckedDrawable(drawable: Drawable?) {
        mCheckedDrawable = drawable
    }

    fun setUncheckedDrawable(drawable: Drawable?) {
        mUncheckedDrawable = drawable
    }


    /**
     * Stores the colour as the normal colour, which updateCheckView reapplies to the label
     * whenever the item is unchecked.
     */
    override fun setColorD(_color: String) {
        var color = Util.convertRGBAStringToARGBInt(_color)
        attrs().style.colorArray.normal = color
        dLabel.setColorD(_color)
    }

    /**
     * Font size, text, padding, min width and style all change how wide the text needs to be, so
     * those setters end with refreshMinWidth on the label.
     */
    override fun setFontSizeD(_textSize: String) {
        super<DCommonTextProtocol>.setFontSizeD(_textSize)
        dLabel.setFontSizeD(_textSize)
        dLabel.refreshMinWidth(this)
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super<DCommonTextProtocol>.setLetterSpacingD(_letterSpacing)
        dLabel.setLetterSpacingD(_letterSpacing)
    }

    fun setLineBreakD(_linebreak: String) {
        dLabel.setLineBreakD(_linebreak)
    }

    override fun setMinTextWidthD(_width: String) {
        super<DCommonTextProtocol>.setMinTextWidthD(_width)
        dLabel.refreshMinWidth(this)
    }

    override fun setMinWidthD(_width: String) {
        super.setMinWidthD(_width)
        dLabel?.refreshMinWidth(this@DRadioBoxItem)
    }

    override fun setPaddingD(_padding: String) {
        super.setPaddingD(_padding)
        dLabel.refreshMinWidth(this)
    }

    override fun setPaddingLeftD(_value: String) {
        super.setPaddingLeftD(_value)
        dLabel.refreshMinWidth(this)
    }

    override fun setPaddingRightD(_value: String) {
        super.setPaddingRightD(_value)
        dLabel.refreshMinWidth(this)
    }

    override fun setStyleD(_jsonString: String) {
        super.setStyleD(_jsonString)
        dLabel?.refreshMinWidth(this@DRadioBoxItem)
    }

    override fun setTextAlignD(_align: String) {
        super<DCommonTextProtocol>.setTextAlignD(_align)
        dLabel.setTextAlignD(_align)
    }

    override fun setTextD(_text: String) {
        super<DCommonTextProtocol>.setTextD(_text)

        dLabel.setTextD(_text)
        dLabel.refreshMinWidth(this)
    }

    /**
     * Only the label gets the decoration; this item's own attributes are not updated.
     */
    override fun setTextDecorationD(_underline: String) {
        dLabel.setTextDecorationD(_underline)
    }

    override fun setVerticalAlignD(_align: String) {
        super<DCommonTextProtocol>.setVerticalAlignD(_align)
        dLabel.setVerticalAlignD(_align)
    }


    /**
     * When the label has a minimum text width and non-blank text, the requested width is replaced
     * by the label's computed minimum width in pixels. Otherwise the value passes through
     * unchanged.
     */
    override fun setWidthD(_width: String) {
        var width: String = _width
        val text = dLabel?.text?.trim().toString()
        if (dLabel.minTextWidth != null && text.isNotEmpty()) {
            val minTextWidth: String? = dLabel.minTextWidth
            width = dLabel.getMinWidth(text, minTextWidth.orEmpty()).toString() + "px"
        }
        super.setWidthD(width)
    }

    /**
     * When checked, the indicator uses the checked drawable or a red fill, and the text takes the
     * pressed colour. When unchecked, it uses the unchecked drawable or a light grey fill, and the
     * text takes the normal colour. A missing colour leaves the text colour as it is.
     */
    fun updateCheckView() {
        if (mChecked) {
            if (mCheckedDrawable != null) {
                checkView.background = mCheckedDrawable
            } else {
                checkView.setBackgroundColor(Color.RED)
            }

            attrs().style.colorArray.pressed()?.let {
                dLabel.setTextColor(it.toInt())
            }
        } else {
            if (mUncheckedDrawable != null) {
                checkView.background = mUncheckedDrawable
            } else {
                checkView.setBackgroundColor(Color.LTGRAY)
            }

            attrs().style.colorArray.normal()?.let {
                dLabel.setTextColor(it.toInt())
            }
        }
    }


}
