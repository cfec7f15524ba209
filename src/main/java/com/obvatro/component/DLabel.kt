/*
 * Keeps a lazily created DLabelAttributes as the record of the label's text state and pushes it
 * into the underlying text view. applyAttributesComponent re-applies the whole record, while each
 * D setter lets the superclass parse its string into the attributes and then re-applies only the
 * view property it touched. updateTextWithFormatter is the one path from the stored raw text to
 * the shown text, and it may replace the text colour with one the formatter picked. The
 * placeholder setters act only while the label has no text.
 */
package com.obvatro.component

import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import com.obvatro.common.P
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DLabelAttributes
import com.obvatro.component.basecomp.DBaseLabel
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DFormatManager

/**
 * The label component: DBaseLabel's text view with the text setters of DCommonTextProtocol
 * applied to what it draws. Each setter stores the value in the attributes first, so a later
 * drawComponentD() draws the same state.
 */
open class DLabel : DBaseLabel(), DCommonTextProtocol {

    /** A label's owner hears its text size changes through the text view's size listener. */
    interface LabelTextSizeChange : TextViewSizeChange

    /**
     * Only one listener is held: each call replaces the previous one, and null clears the field.
     */
    fun setLabelTextSizeChangeListener(_listener: LabelTextSizeChange?) {
        textViewSizeChangeListener = _listener
    }

    private var mAttributes: DLabelAttributes? = null

    /**
     * Creates the attributes on first use and returns the same instance on every later call, so
     * all setters share one record.
     */
    override fun attrs(): DLabelAttributes {
        if (mAttributes == null) {
            mAttributes = DLabelAttributes()
        }
        return mAttributes!!
    }

    /**
     * Takes the text attributes (text, font, alignment, lines, colours and formatters) of the
     * component that shows this label; the caller then draws or applies them.
     */
    fun setDTextAttributes(_attrs: DBaseAttributes) {
        // Copies field by field into this label's own record and draws nothing; the formatter
        // settings come along so updateTextWithFormatter can format the copied text with the
        // copied formatters.
        val attrs = attrs()
        attrs.text = _attrs.text
        attrs.fontSize = _attrs.fontSize
        attrs.fontWeight = _attrs.fontWeight
        attrs.fontStyle = _attrs.fontStyle
        attrs.textAlign = _attrs.textAlign
        attrs.textDecoration = _attrs.textDecoration
        attrs.letterSpacing = _attrs.letterSpacing
        attrs.lineSpacing = _attrs.lineSpacing
        attrs.lineBreak = _attrs.lineBreak
        attrs.maxLine = _attrs.maxLine
        attrs.autoFit = _attrs.autoFit
        attrs.formatter = _attrs.formatter
        attrs.innerHtml = _attrs.innerHtml
        attrs.dateFormatter = _attrs.dateFormatter
        attrs.numberFormatter = _attrs.numberFormatter
        attrs.numberMultiple = _attrs.numberMultiple
        attrs.customFormatter = _attrs.customFormatter
        attrs.colorFormatter = _attrs.colorFormatter
        attrs.signFormatter = _attrs.signFormatter
        attrs.formatterDefaultValue = _attrs.formatterDefaultValue
        // The colours are written into this label's existing colour array through copyTo instead
        // of taking over the source's array object.
        _attrs.style.colorArray.copyTo(attrs.style.colorArray)
        attrs.style.verticalAlign = _attrs.style.verticalAlign
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        val attrs = attrs()
        // getFontPixel yields pixels, so the size is set with COMPLEX_UNIT_PX to keep the text
        // view from scaling it again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontPixel(attrs.fontSize).toFloat())
        attrs.style.colorArray.normalStr?.let { setTextColor(Util.convertRGBAStringToARGBInt(it)) }
        // Runs after the normal colour is set, so a colour chosen by the colour formatter wins
        // over it.
        updateTextWithFormatter()
        applyFontWeight(attrs.fontWeight)
        textAlign = attrs.textAlign
        attrs.style.verticalAlign?.let { verticalAlign = it }
        applyTextDecoration(attrs.textDecoration)
        maxLines = attrs.maxLine
        isAutoSizeEnabled = attrs.autoFit
        invalidate()
    }

    private fun applyFontWeight(weight: NormaBoldItalic) {
        // Only BOLD selects a bold style; every other value, italic included, gives a normal one.
        // With a null typeface the platform picks the default family in that style.
        setTypeface(null, if (weight == NormaBoldItalic.BOLD) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun applyTextDecoration(decoration: NoneUndrLine) {
        // Clears or sets only the underline bit and keeps the other paint flags; any value other
        // than NONE underlines.
        paintFlags = if (decoration == NoneUndrLine.NONE) paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        else paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    override fun setTextD(_text: String) {
        super.setTextD(_text)
        // The new text is shown through the formatters, and a layout is requested because its
        // length can change the label's size.
        updateTextWithFormatter()
        requestLayout()
        invalidate()
    }

    /** The colour the colour formatter chose for the current text; null when none did. */
    var formatterColor: Int? = null
        private set

    /** Shows attrs().text through the date, number, sign, colour and custom formatters. */
    fun updateTextWithFormatter() {
        val attrs = attrs()
        // Without text nothing changes, and formatterColor keeps whatever the last formatted text
        // left in it.
        val raw = attrs.text ?: return
        // color starts at -1; after formatterD returns, any other value of color.v is taken as the
        // formatter's colour.
        val color = P(-1)
        text = DFormatManager.formatterD(raw, attrs.dateFormatter, attrs.numberFormatter, attrs.numberMultiple,
            attrs.customFormatter, attrs.colorFormatter, attrs.signFormatter, attrs.formatterDefaultValue, color)
        formatterColor = if (color.v != -1) color.v else null
        // When no colour came back the text colour is left as it was rather than reset to the
        // normal colour.
        formatterColor?.let { setTextColor(it) }
    }

    override fun setColorD(_color: String) {
        super.setColorD(_color)
        setTextColor(Util.convertRGBAStringToARGBInt(_color))
    }

    override fun setFontSizeD(_textSize: String) {
        super.setFontSizeD(_textSize)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontPixel(attrs().fontSize).toFloat())
    }

    override fun setFontWeightD(_weight: String) {
        super.setFontWeightD(_weight)
        applyFontWeight(attrs().fontWeight)
    }

    /** A button's label takes the normal entry of the button's "normal|pressed|disabled" weights. */
    fun setButtonFontWeightD(_weight: String) {
        // For "bold|normal|normal" only "bold" is passed on; a string with no '|' is passed whole.
        setFontWeightD(_weight.split("|").first())
    }

    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        textAlign = attrs().textAlign
        invalidate()
    }

    override fun setVerticalAlignD(_align: String) {
        super.setVerticalAlignD(_align)
        // If the parsed value is null the label falls back to TOP.
        verticalAlign = attrs().style.verticalAlign ?: TopMiddleBottom.TOP
        invalidate()
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super.setLetterSpacingD(_letterSpacing)
        // The converted pixel value divided by 100 becomes the text view's em-based letter
        // spacing, so 20 px gives 0.2.
        letterSpacing = Util.convertDValueXVRToPx(context, attrs().letterSpacing).toFloat() / 100
        invalidate()
    }

    override fun setTextDecorationD(_underline: String) {
        super.setTextDecorationD(_underline)
        applyTextDecoration(attrs().textDecoration)
        invalidate()
    }

    val lineSpacingD: String
        get() = attrs().lineSpacing.orgString

    val maxLineD: Int
        get() = attrs().maxLine

    fun setLineBreakD(_linebreak: String) {
        setLineBreakD(_linebreak, this)
    }

    fun setLineSpacingD(_lineSpacing: String) {
        // Stored directly without a superclass call, then converted to pixels for the gap between
        // lines; a layout is requested because the label's height can change.
        attrs().lineSpacing = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0f)
        lineSpacingBetweenLines = Util.convertDValueXVRToPx(context, attrs().lineSpacing).toFloat()
        requestLayout()
    }

    fun setMaxLineD(_maxLine: Int) {
        attrs().maxLine = _maxLine
        maxLines = _maxLine
        requestLayout()
    }

    fun setPlaceHolderTextD(_text: String) {
        attrs().placeHolderText = _text
        // Tests the text the view shows, not attrs().text, so the placeholder appears only while
        // the view is empty.
        if (text.isNullOrEmpty()) {
            text = _text
            invalidate()
        }
    }

    /** The placeholder is drawn in this weight while the label has no text of its own. */
    fun setPlaceHolderWeightD(_weight: String) {
        // The weight is not stored, so the next applyAttributesComponent sets the weight from
        // attrs.fontWeight again.
        if (attrs().text.isNullOrEmpty()) applyFontWeight(NormaBoldItalic.getType(_weight, NormaBoldItalic.NORMAL)!!)
    }

    fun setPlaceHolderColorD(_color: String) {
        attrs().placeHolderColor = _color
        // The colour is stored even when it is not applied because the label already has text.
        if (attrs().text.isNullOrEmpty()) setTextColor(Util.convertRGBAStringToARGBInt(_color))
    }
}
