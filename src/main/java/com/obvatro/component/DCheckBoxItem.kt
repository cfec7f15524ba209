/*
 * A checkbox row built as a view group that puts a plain View, used as the check icon, beside a
 * DLabel that shows the text. Most text and style setters run the base setter first and then pass
 * the same value to the label. Setters that change width or padding then call
 * dLabel.refreshMinWidth(this), so the label works from the updated attributes. onMeasure makes
 * the icon a square as tall as the item and gives the label the remaining width; onLayout places
 * the two views in the order set by iconPosition, with labelMarginPx between them. Setting
 * isChecked swaps the icon background and the label text color.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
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
 * The default arguments let code build an item without a layout file, using App.instance as the
 * context.
 */
class DCheckBoxItem @JvmOverloads constructor(
	context: Context = App.instance,
	attrs: AttributeSet? = null,
) : DBaseViewGroupComponent(context, attrs), DCommonTextProtocol, DLabel.LabelTextSizeChange {
	/**
	 * Created on the first compOp() call and reused after that.
	 */
	private var componentOperator: BaseCompOperator? = null
	/**
	 * Created on the first attrs() call and reused after that, so attrs() never returns null.
	 */
	private var mAttributes: DBaseAttributes? = null

	private lateinit var checkView: View
	private lateinit var dLabel: DLabel
	private var mCheckedDrawable: Drawable? = null
	private var mUncheckedDrawable: Drawable? = null
	/**
	 * Written only in onSizeChanged.
	 */
	private var m_nWidth: Int = 0

	private var labelMargin: DValue = DValue.initValue()
	private var iconPosition: LeftRight = LeftRight.LEFT
	/**
	 * Recomputed from labelMargin in every onMeasure, and then read by onLayout for the gap
	 * between the icon and the label.
	 */
	private var labelMarginPx: Int = 0

	private var mChecked = false

	//*****************************************************************************
    // check box 전용 속성
	var isChecked: Boolean
		get() = mChecked
		set(_checked) {
			// The icon and the text color change at once; no new measure or layout is needed.
			mChecked = _checked
			updateCheckView()
		}

	//*****************************************************************************
	// overrides that forward text and size attributes to the label
	override fun setStyleD(_jsonString: String) {
		super.setStyleD(_jsonString)
		dLabel.refreshMinWidth(this)
	}
	override fun setVerticalAlignD(_align: String) {
		super.setVerticalAlignD(_align)
		dLabel.setVerticalAlignD(_align)
	}
	override fun setTextAlignD(_align: String) {
		super.setTextAlignD(_align)
		dLabel.setTextAlignD(_align)
	}
	override fun setTextD(_text: String) {
		super.setTextD(_text)
		dLabel.setTextD(_text)
		dLabel.refreshMinWidth(this)
	}
	override fun setTextDecorationD(_underline: String) {
		// Only the label gets the decoration; neither the base setter nor this item's attributes
		// are called or changed here.
		dLabel.setTextDecorationD(_underline)
	}
	override fun setLetterSpacingD(_letterSpacing: String) {
		super.setLetterSpacingD(_letterSpacing)
		dLabel.setLetterSpacingD(_letterSpacing)
	}
	fun setLineBreakD(_linebreak: String) {
		super.setLineBreakD(_linebreak, dLabel)
	}
	override fun setMinWidthD(_width: String) {
		super.setMinWidthD(_width)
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
	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
		super.setPadding(left, top, right, bottom)
		dLabel.refreshMinWidth(this)
	}
	override fun setColorD(_color: String) {
		// Saves the color as the normal entry of colorArray, which updateCheckView applies to the
		// label while unchecked; the label also gets the color right away.
		attrs().style.colorArray.setNormal(Util.convertRGBAStringToARGBInt(_color))
		dLabel.setColorD(_color)
	}
	override fun setFontSizeD(_textSize: String) {
		super.setFontSizeD(_textSize)
		dLabel.setFontSizeD(_textSize)
		dLabel.refreshMinWidth(this)
	}
	override fun setWidthD(_width: String) {
		var width = _width
		val wText = dLabel.text?.trim().toString()
		// When the label has a minimum text width and its text is not empty, the requested width
		// is replaced by the label's computed minimum in pixels.
		if (dLabel.minTextWidth != null && wText.isNotEmpty()) {
			width = dLabel.getMinWidth(wText, dLabel.minTextWidth ?: "").toString() + "px"
		}
		super.setWidthD(width)
	}
	override fun setMinTextWidthD(_width: String) {
		super.setMinTextWidthD(_width)
		dLabel.refreshMinWidth(this)
	}
	//*****************************************************************************


	init {
		initDCheckBoxItem()
	}

	private fun initDCheckBoxItem() {
		// The icon is added first and the label second; onMeasure and onLayout handle both views
		// by field, not by child index.
		checkView = View(context)
		dLabel = DLabel()

		addView(checkView)
		addView(dLabel)

		attrs().style.verticalAlign = TopMiddleBottom.MIDDLE
		useClickEvent = true
		dLabel.setLabelTextSizeChangeListener(this)
	}

	private fun setFontStyle(_fontStyle: String) {
		// Reads the current font weight so that applying a style keeps bold together with italic.
		val weightBold = NormaBoldItalic.getType(attrs().fontWeight.str) == NormaBoldItalic.BOLD
		DFontManager.setFontStyleTypeface(this.dLabel, _fontStyle, weightBold)
	}

	private fun setFontWeight(_fontWeight: String) {
		// Reads the current font style so that applying a weight keeps italic together with bold.
		val styleItalic = NormaBoldItalic.getType(attrs().fontStyle.str) == NormaBoldItalic.ITALIC
		DFontManager.setFontWeightTypeface(this.dLabel, _fontWeight, styleItalic)
	}

	private fun setInnerHtml(_innerHTML: Boolean) {
		if (_innerHTML) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// On API 24 and up the FROM_HTML_MODE_LEGACY flag is passed; older APIs use the
				// deprecated one-argument overload.
				dLabel.text = Html.fromHtml(attrs().text, Html.FROM_HTML_MODE_LEGACY)
			} else {
				@Suppress("DEPRECATION") dLabel.text = Html.fromHtml(attrs().text)
			}
		}
	}

	override fun applyAttributesComponent() {
		super.applyAttributesComponent()
		// The label is given the item's full attribute data and then redrawn, so it matches the
		// item after the base has applied them.
		dLabel.attrs().setAttributes(attrs().attributesData)
		dLabel.drawComponentD()
	}

	override fun applyTagAttributes() {
		super.applyTagAttributes()
		//sizeAutoJudgment처리
		if (attrs().height.orgString.isNullOrEmpty()) {
			val fontSizeD = if (null == attrs().style.fontSizeD) "10%" else attrs().style.fontSizeD.toString()
			compOp().setHeightD(this, fontSizeD)
		}
	}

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

	override fun onClick(v: View?) {
		(compParentLayout as DCheckBoxGroup?)?.onClickItem(this@DCheckBoxItem)
		super.onClick(v)
	}


	override fun onChangeHeight(_height: String) {
		// The two values are compared as strings: a floatValue of 40.0 gives "40.0", so a reported
		// "40" still counts as a change and sets "40px".
		if (attrs().height.floatValue.toString() != _height) {
			compOp().setHeightD(this, "${_height}px")
		}
	}

	override fun onChangeWidth(_width: String) {
		if (attrs().width.floatValue.toString() != _width) {
			compOp().setWidthD(this, "${_width}px")
		}
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		// Example: height 48 and margin 8 with the icon on the left put the icon at x 0..48 and
		// start the label at x 56.
		if (iconPosition == LeftRight.LEFT) {
			checkView.layout(0, 0, checkView.measuredWidth, checkView.measuredHeight)
			dLabel.layout(checkView.measuredWidth + labelMarginPx, 0, checkView.measuredWidth + labelMarginPx + dLabel.measuredWidth, dLabel.measuredHeight)
		} else {
			dLabel.layout(0, 0, dLabel.measuredWidth, dLabel.measuredHeight)
			checkView.layout(dLabel.measuredWidth + labelMarginPx, 0, dLabel.measuredWidth + labelMarginPx +  checkView.measuredWidth, checkView.measuredHeight)
		}
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val widthSize = MeasureSpec.getSize(widthMeasureSpec)
		val heightSize = MeasureSpec.getSize(heightMeasureSpec)
		val attrs = attrs()
		val fontSize = attrs.fontSize
		// Font sizes in vw or vh are turned into pixels on each measure pass, so they follow the
		// current screen size.
		if (fontSize.unit == DValue.UnitType.VW) {
			val fontPx = Util.calculateVwToPx(fontSize.floatValue)
			dLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx.toFloat())
		}

		if (attrs.fontSize.unit == DValue.UnitType.VH) {
			val fontPx = Util.calculateVhToPx(attrs.fontSize.floatValue)
			dLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPx.toFloat())
		}
		labelMarginPx = Util.convertDValueXVRToPx(context, labelMargin)
		// Both sides of the icon use the item's height, which makes it square.
		checkView.measure(
			MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
		)
		// The label gets the width minus one icon width (the height) minus the margin; for
		// example, 300 − 48 − 8 = 244.
		dLabel.measure(
			MeasureSpec.makeMeasureSpec(widthSize - heightSize - labelMarginPx, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
		)
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}


	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// A layout width below -1 is WRAP_CONTENT (-2), and that marker is kept; otherwise the new
		// pixel width is stored.
		m_nWidth = if (layoutParams.width < -1) -2 else w
	}


	//*****************************************************************
	// setter - getter
	var autofitD: Boolean
		get() = attrs().autoFit
		set(_autofit) {
			attrs().autoFit = _autofit
			dLabel.setAutofitD(_autofit)
		}

	val label: DLabel
		get() = dLabel

	fun getLineSpacingD(): String? = attrs().lineSpacing.orgString

	fun setLineSpacingD(_lineSpacing: String) {
		// Values without a unit are read as HTML points, with a default of 0; an unchanged value
		// returns early and the label is not touched.
		val newLineSpacing: DValue = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0.0f)
		if (attrs().lineSpacing == newLineSpacing) return
		attrs().lineSpacing = newLineSpacing
		dLabel.setLineSpacingD(_lineSpacing)
	}

	var maxLineD: Int
		get() = attrs().maxLine
		set(_maxline) {
			attrs().maxLine = _maxline
			dLabel.setMaxLineD(_maxline)
		}

	fun setIconPosition(_position: LeftRight) {
		// Takes effect on the next layout pass.
		iconPosition = _position
	}

	fun setLabelMargin(_margin: DValue) {
		// Converted to pixels on the next measure pass.
		labelMargin = _margin
	}

	fun setCheckedDrawable(checkedDrawable: Drawable?) {
		// Shown only after the next updateCheckView, for example when isChecked is set.
		mCheckedDrawable = checkedDrawable
	}

	fun setUncheckedDrawable(uncheckedDrawable: Drawable?) {
		mUncheckedDrawable = uncheckedDrawable
	}

	fun updateCheckView() {
		// Without a drawable the icon falls back to red when checked and light gray when
		// unchecked; if the matching colorArray entry is null, the text color is left unchanged.
		if (mChecked) {
			if (mCheckedDrawable != null) checkView.background = mCheckedDrawable
			else checkView.setBackgroundColor(Color.RED)
			attrs().style.colorArray.pressed()?.let { dLabel.setTextColor(it.toInt()) }
		} else {
			if (mUncheckedDrawable != null) checkView.background = mUncheckedDrawable
			else checkView.setBackgroundColor(Color.LTGRAY)
			attrs().style.colorArray.normal()?.let { dLabel.setTextColor(it.toInt()) }
		}
	}
}
