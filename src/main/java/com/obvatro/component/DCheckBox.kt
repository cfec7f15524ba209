/*
 * Builds a checkbox view group from a plain View that shows the on/off icon and a DLabel that
 * shows the text. String attributes are stored in a DCheckBoxAttributes instance that is created
 * on first use. Setters and drawComponentD copy values into that instance, and updateCheckView
 * then refreshes the icon, the label colour and weight, and a background drawable that depends on
 * state. Clicks toggle the selection, ask VirtualCheckBoxGroupManager (keyed by viewIdD and group
 * name) for the max-selection limit and the item index, and report the change through
 * sendScriptEventOnSelected. onMeasure and onLayout place the icon and label side by side, ordered
 * by itemAlign.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DCheckBoxAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DResourceManager
import org.json.JSONObject

/**
 * CheckGroupItem lets VirtualCheckBoxGroupManager hold this box as a group item. The label is
 * registered as a LabelTextSizeChange source in initComponent.
 */
open class DCheckBox : DBaseViewGroupComponent, DCommonTextProtocol, CheckGroupItem, DLabel.LabelTextSizeChange {

    private var mAttributes: DCheckBoxAttributes? = null
    private var componentOperator: BaseCompOperator? = null
    override var useClickEvent: Boolean = false
    /**
     * When true, sendScriptEventOnSelected skips the core onSelected call entirely but still
     * updates the accessibility description.
     */
    var ignoreSelectEvent: Boolean = false
    /**
     * Invoked by setChecked only when the selected value actually changes, not on every call.
     */
    private var mOnCheckListener:((View)->Unit)? = null
    /**
     * Set by isPopupChild when an ancestor is a DPopup or DPopup.PopupLayout. Once true, onMeasure
     * and onLayout always run their custom code and ignore Util.needToRefresh; nothing in this
     * class resets it.
     */
    private var alwaysRefreshWhenRotate = false

    /**
     * Falls back to the application instance as the context.
     */
    constructor() : this(App.instance)

    constructor(context: Context) : this(context, null)

    /**
     * checkView and textView are lateinit and assigned only in initDCheckBox, so any member that
     * touches them must not run before this constructor body.
     */
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        initDCheckBox()
    }

    /**
     * Child order is fixed: the icon is child 0 and the label is child 1. The box is its own click
     * listener, so toggling runs through onClick.
     */
    private fun initDCheckBox() {
        checkView = View(context)
        textView = DLabel()
        textView.setTextColor(Color.BLACK)

        addView(checkView)
        addView(textView)
        setOnClickListener(this)
        DFontManager.setFontStyleTypeface(textView, "normal", false)
    }

    /**
     * Created on first access, so every getter and setter shares one instance, and it is non-null
     * from then on.
     */
    override fun attrs(): DCheckBoxAttributes {
        if (mAttributes == null) {
            mAttributes = DCheckBoxAttributes()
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
     * With no height attribute, the height defaults to the font size's string form, or to "10%"
     * when no font size is set.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        if (attrs().height.orgString.isNullOrEmpty()) {
            val h = if (attrs().style.fontSizeD == null) "10%" else attrs().style.fontSizeD.toString()
            compOp().setHeightD(this, h)
        }
    }

    /**
     * Boxes with an empty group name never join a group. Membership is keyed by viewIdD plus the
     * group name.
     */
    private fun addToGroup() {
        if (attrs().group.isNotEmpty()) {
            VirtualCheckBoxGroupManager.addItem(attrs().viewIdD, attrs().group, this)
        }
    }

    private fun removeFromGroup() {
        if (attrs().group.isNotEmpty()) {
            VirtualCheckBoxGroupManager.removeItem(attrs().viewIdD, attrs().group, this)
        }
    }

    /**
     * Group registration waits until the box is in a layout. The popup check then starts from the
     * direct parent.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        super.onAddedLayout(_layout)
        addToGroup()

        isPopupChild(parent as ViewGroup)
    }

    /**
     * Walks up the ancestors recursively. For example, a box inside a LinearLayout inside a DPopup
     * misses on the LinearLayout, recurses with the DPopup, and sets the flag. The walk stops when
     * an ancestor is not a ViewGroup.
     */
    fun isPopupChild(parent : ViewGroup?) {
        if (parent is DPopup || parent is DPopup.PopupLayout) {
            alwaysRefreshWhenRotate = true
            return
        }
        val gp = parent?.parent as? ViewGroup
        if (gp != null) {
            isPopupChild(gp)
        }
    }

    /**
     * Leaves the group before the base teardown, so the group manager stops listing this box.
     */
    override fun destroyComponent() {
        removeFromGroup()
        super.destroyComponent()
    }


    /**
     * A value counts as unchanged only if it equals the stored float's toString (e.g. "40.0" for
     * 40f). Any other string is applied as a px height.
     */
    override fun onChangeHeight(_height: String) {
        if (attrs().height.floatValue.toString() != _height) {
            compOp().setHeightD(this, "${_height}px")
        }
    }

    override fun onChangeWidth(_width: String) {
        if (attrs().width.floatValue.toString() != _width) {
            compOp().setWidthD(this, "${_width}px")
        }
    }

    /**
     * The setter must remove the box under the old name before it writes the new one, because
     * removeFromGroup reads attrs().group. The same name causes no re-registration.
     */
    var groupD: String
        get() {
            return attrs().group
        }
        set(_group) {
            if (attrs().group != _group) {
                removeFromGroup()
                attrs().group = _group
                addToGroup()
            }
        }

    override fun getSelectedMaxCount(): Int? {
        return attrs().selectedMaxCount
    }

    /**
     * Assigning clears noEvent so the script event is reported. setSelectNoEventD sets it instead,
     * so the next sendScriptEventOnSelected consumes the flag and sends nothing.
     */
    var selectD: Boolean
        get() {
            return attrs().select
        }
        set(_select) {
            noEvent = false
            selectFnc(_select)
        }

    fun setSelectNoEventD(_select: Boolean) {
        noEvent = true
        selectFnc(_select)
    }

    /**
     * setChecked refreshes the icon and fires the check listener. The onSelected event follows
     * only when the group manager returns an index for this box.
     */
    fun selectFnc(_select: Boolean) {

        val attr = attrs()
        attr.select = _select

        setChecked(_select)
        val index = VirtualCheckBoxGroupManager.getItemIndex(attr.viewIdD, attr.group, this@DCheckBox)
        if (index != null) {
            sendScriptEventOnSelected(index)
        }
    }

    var labelMarginD: String
        get() {
            return attrs().labelMargin.orgString
        }
        set(_value) {
            // Kept as a DValue in HTML_PT units. onMeasure converts it to pixels into
            // labelMarginPx.
            attrs().labelMargin = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
            requestLayout()
        }

    /**
     * The font size string also becomes the label's line spacing. The label's minimum width is
     * then recomputed for the new size.
     */
    override fun setFontSizeD(_textSize: String) {
        super<DCommonTextProtocol>.setFontSizeD(_textSize)
        textView.setLineSpacingD(_textSize)
        textView.refreshMinWidth(this@DCheckBox)
    }

    var lineSpacingD: String
        get() {
            return attrs().lineSpacing.orgString
        }
        set(_lineSpacing) {
            // Unparsable input defaults to 0f. An equal value returns early so the label is not
            // updated again.
            val lineSpacing = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0f)
            if (attrs().lineSpacing == lineSpacing) {
                return
            }
            attrs().lineSpacing = lineSpacing
            textView.setLineSpacingD(_lineSpacing)
        }

    /**
     * The label carries the same view and component ids as this box.
     */
    override fun initComponent(viewId: Int, componentId: Int) {
        super.initComponent(viewId, componentId)
        textView.attrs().viewIdD = attrs().viewIdD
        textView.attrs().componentIdD = attrs().componentIdD
        textView.setLabelTextSizeChangeListener(this)
    }


    var positionTopD: String
        get() {
            return attrs().positionTop.orgString
        }
        set(_value) {
            attrs().positionTop = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
            requestLayout()
        }

    /**
     * The getter returns a copy. The setter replaces arrIconImageSize only when parsing yields a
     * non-empty list. onMeasure uses the sizes only when there are exactly two (width, height).
     */
    var iconImageSizeD: Array<String>
        get() {
            var ret = arrayListOf<String>()
            attrs().iconImageSize.forEach { ret.add(it) }
            return ret.toTypedArray()
        }
        set(_value) {
            attrs().iconImageSize = _value.toCollection(ArrayList<String>())
            val list = Util.arrayListDvalueXTR(attrs().iconImageSize)
            if (!list.isNullOrEmpty()) {
                arrIconImageSize.clear()
                arrIconImageSize = list
                invalidate()
            }
        }

    var autofitD: Boolean
        get() {
            return attrs().autoFit
        }
        set(_autofit) {
            attrs().autoFit = _autofit
            textView.setAutofitD(_autofit)
        }

    var itemAlignD: String
        get() {
            return attrs().itemAlign.str
        }
        set(_value) {
            // Unknown strings fall back to LEFT.
            attrs().itemAlign = LeftRight.getType(_value, LeftRight.LEFT) ?: LeftRight.LEFT
            requestLayout()
        }

    var maxLineD: Int
        get() {
            return attrs().maxLine
        }
        set(_maxLine) {
            textView.maxLines = _maxLine
            attrs().maxLine = _maxLine
            textView.setMaxLineD(_maxLine)
        }

    /**
     * Holds the index set by onClick; it stays -1 until a click records one.
     */
    val indexD: Int
        get() {
            return index
        }

    var selectedListD: Array<String>
        get() {
            val list = arrayListOf<String>()
            if (attrs().group.isNotEmpty()) {
                VirtualCheckBoxGroupManager.getSelectedItemList(attrs().viewIdD, attrs().group)?.forEach {
                    list.add(it.toString())
                }
            }
            return list.toTypedArray()
        }
        set(_selectedList) {
            if (attrs().group.isEmpty()) {
                return
            }
            // One entry that does not parse as an integer aborts the whole setter with no change;
            // for example ["0","x"] checks nothing.
            val arr = arrayListOf<Int>()
            _selectedList.forEach {
                val index = Util.convertStringToInt(it, null)
                if (index == null) {
                    return
                }
                arr.add(index)
            }
            // Every item in the group is checked exactly when its position is listed. Only
            // setChecked runs, so no onSelected event is sent.
            val items = VirtualCheckBoxGroupManager.getItemList(attrs().viewIdD, attrs().group)
            items?.forEachIndexed { index, dCheckBox ->
                dCheckBox.setChecked(arr.contains(index))
            }
        }

    /**
     * The label gets the same attribute data, then its border and background are cleared so only
     * the checkbox draws them. The accessibility description is set only when the box is enabled.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        textView.attrs().setAttributes(attrs().attributesData)
        textView.attrs().style.setBorderD("0")
        textView.attrs().style.backgroundColorD = null
        textView.drawComponentD()
        if (attrs().enable) {
            contentDescription = "${textView.getTextD()}, ${"체크박스"}"
        }
    }

    override fun updateBackground() {
        super.updateBackground()
        setBackground()
    }

    /**
     * Turns raw string attributes into typed fields before the base draw. An unparsable opacity is
     * ignored, an unparsable select becomes false, and an empty group string keeps the current
     * group.
     */
    override fun drawComponentD() {
        attrs().style.opacityD?.let {
            Util.convertStringToFloat(it, null)?.let {
                alpha = it
            }
        }

        attrs().selectD?.let {
            attrs().select = Util.convertStringToBoolean(it, false)
        }

        attrs().positionTopD?.let {
            attrs().positionTop = DValue.createWithString(it, DValue.UnitType.HTML_PT)
        }

        attrs().groupD?.let {
            if (it.isNotEmpty()) {
                attrs().group = it
            }
        }

        attrs().selectedMaxCountD?.let {
            attrs().selectedMaxCount = Util.convertStringToInt(it, null)
        }

        attrs().labelMarginD?.let {
            attrs().labelMargin = DValue.createWithString(it, DValue.UnitType.HTML_PT)
        }

        attrs().itemAlignD?.let {
            attrs().itemAlign = LeftRight.getType(it, LeftRight.LEFT) ?: LeftRight.LEFT
        }

        attrs().iconImageSizeD?.let {
            // Sizes come pipe-separated, e.g. "20|24" gives a 20 by 24 icon once converted.
            attrs().iconImageSize = ArrayList(it.split("|"))
            val list = Util.arrayListDvalueXTR(attrs().iconImageSize)
            if (!list.isNullOrEmpty()) {
                arrIconImageSize.clear()
                arrIconImageSize = list
            }
        }

        super.drawComponentD()

        // Runs after the base draw so the icon, text style and background reflect the final select
        // and enable values.
        updateCheckView()
    }

    override fun setOffImgD(_img: Array<String>) {
        super.setOffImgD(_img)
        updateCheckView()
    }

    override fun setOnImgD(_img: Array<String>) {
        super.setOnImgD(_img)
        updateCheckView()
    }

    /**
     * Enabled and selected maps to pressed, enabled only to normal, selected only to etc, and
     * neither to disabled. A null result leaves the current label colour in place.
     */
    private fun getTextColor(style: DStyle, enable: Boolean, select: Boolean) : Int? {
        if (enable && select) {
            return style.colorArray.pressed()
        } else {
            if (enable && select == false) {
                return style.colorArray.normal()
            } else {
                if (!enable && select) {
                    return style.colorArray.etc()
                } else {
                    return style.colorArray.disabled()
                }
            }
        }
    }
    /**
     * Uses the same four-state mapping as getTextColor. Each branch falls back to normalStr, and
     * then to "normal".
     */
    private fun getFontWeight(style: DStyle, enable: Boolean, select: Boolean): String {
        var fontWeight : String?
        if (enable && select) {
            fontWeight = style.fontWeightArray.pressedStr
            if (fontWeight == null) {
                fontWeight = style.fontWeightArray.normalStr
            }
        } else {
            if (!enable || select) {
                if (!enable && select) {
                    fontWeight = style.fontWeightArray.etcStr
                    if (fontWeight == null) {
                        fontWeight = style.fontWeightArray.normalStr
                    }
                } else {
                    fontWeight = style.fontWeightArray.disabledStr
                    if (fontWeight == null) {
                        fontWeight = style.fontWeightArray.normalStr
                    }
                }
            } else {
                fontWeight = style.fontWeightArray.normalStr
            }
        }
        return fontWeight ?: style.fontWeightArray.normalStr ?: "normal"
    }
    fun resetFontWeight() {
        val attr = attrs()
        val style = attr.style
        val enable = attr.enable
        val select = attr.select

        getTextColor(style, enable, select)?.let { textView.setTextColor(it) }

        val fontWeight = getFontWeight(style, enable, select)
        setFontWeight(fontWeight)
    }

    /**
     * Also sets View.isEnabled, which the background drawable reads when choosing its state.
     */
    override fun setEnableD(_enable: Boolean) {
        attrs().enable = _enable
        isEnabled = _enable

        updateCheckView()
    }

    /**
     * Chooses onImg or offImg by selection. It then updates the icon, the label colour and weight,
     * and installs a fresh background drawable.
     */
    private fun updateCheckView() {
        val attr = attrs()
        var paths = if (attr.select) attr.onImg else attr.offImg
        val enable = attr.enable

        checkView.background = getBackgroundImage(paths, enable, attr.bgNinePatch)

        resetFontWeight()

        setBackground()
    }

    /**
     * Entry 0 is used when enabled. When disabled, entry 1 is used, falling back to entry 0; with
     * no list the path is "". For example, ["on.png"] while disabled loads "on.png" with the
     * disabled flag set.
     */
    private fun getBackgroundImage(paths: List<String>?, enable: Boolean, isNineBitmap: Boolean): Drawable? {
        val onPath = paths?.getOrNull(0) ?: ""
        val offPath = paths?.getOrNull(1) ?: onPath
        val path = if (enable) onPath else offPath

        return DResourceManager.getImageResource(path, isNineBitmap, !enable)
    }

    /**
     * Keeps the current italic setting while changing the weight.
     */
    private fun setFontWeight(fontWeight : String) {
        val isItalic = NormaBoldItalic.getType(attrs().fontStyle.str) == NormaBoldItalic.ITALIC
        DFontManager.setFontWeightTypeface(textView, fontWeight, isItalic)
    }

    private fun setFontStyle(fontStyle : String) {
        val isBold = NormaBoldItalic.getType(attrs().fontWeight.str) == NormaBoldItalic.BOLD
        DFontManager.setFontStyleTypeface(textView, fontStyle, isBold)
    }

    fun setLineBreakD(_linebreak: String) {
        super<DCommonTextProtocol>.setLineBreakD(_linebreak, textView)
        textView.setLineBreakD(_linebreak)
    }

    /**
     * This and the following layout-affecting setters recompute the label's minimum width against
     * this box after the base change.
     */
    override fun setMinTextWidthD(_width: String) {
        super<DCommonTextProtocol>.setMinTextWidthD(_width)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setMinWidthD(_width: String) {
        super.setMinWidthD(_width)
        textView.refreshMinWidth(this@DCheckBox)
    }


    override fun setStyleD(_jsonString: String) {
        super.setStyleD(_jsonString)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setPaddingLeftD(_value: String) {
        super.setPaddingLeftD(_value)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setPaddingRightD(_value: String) {
        super.setPaddingRightD(_value)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setTextDecorationD(_underline: String) {
        textView.setTextDecorationD(_underline)
    }

    override fun setTextD(_text: String) {
        super<DCommonTextProtocol>.setTextD(_text)
        textView.setTextD(_text)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setTextAlignD(_align: String) {
        super<DCommonTextProtocol>.setTextAlignD(_align)
        textView.setTextAlignD(_align)
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        textView.refreshMinWidth(this@DCheckBox)
    }

    override fun setVerticalAlignD(_align: String) {
        super<DCommonTextProtocol>.setVerticalAlignD(_align)
        textView.setVerticalAlignD(_align)
    }

    // 라벨 텍스트에 최소 너비가 지정되어 있으면 그 너비를 사용
    override fun setWidthD(_width: String) {
        // If the label has a minTextWidth and non-blank text, the incoming width is ignored. The
        // width becomes the label's computed minimum width in px; blank text keeps the given
        // width.
        var width = _width
        val text = textView.text?.trim().toString()
        if (textView.minTextWidth != null && text.isNotEmpty()) {
            width = "${textView.getMinWidth(text, textView.minTextWidth ?: "")}px"
        }
        super.setWidthD(width)
    }

    override fun setCompId(_compId: Int) {
        super.setCompId(_compId)
    }

    /**
     * Stored as the normal colour, so getTextColor returns it while the box is enabled and
     * unselected.
     */
    override fun setColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().style.colorArray.setNormal(color)
        textView.setColorD(_color)
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super<DCommonTextProtocol>.setLetterSpacingD(_letterSpacing)
        textView.setLetterSpacingD(_letterSpacing)
    }

// region * CheckBox (CheckBoxType) 속성

    private lateinit var checkView : View

    private lateinit var textView : DLabel


    /** html 속성으로 부터 분리된 iconImageSize(dvalue를 담음)  */
    private var arrIconImageSize : ArrayList<DValue> = ArrayList<DValue>()

    /**
     * Computed in onMeasure and reused by onLayout to space the icon and label.
     */
    private var labelMarginPx = 0

    private var m_nWidth = 0

    private var index : Int = -1

// endregion * CheckBox (CheckBoxType) 속성

    private var noEvent = false

    private fun callOnCheckListener() {
        if (mOnCheckListener != null) {
            mOnCheckListener!!.invoke(this)
        }
    }

    /**
     * Rapid repeat clicks are dropped. Unchecking is always allowed. Checking a grouped box
     * respects selectedMaxCount: for example, with max 2 and two items already selected, the click
     * changes nothing and sends no event.
     */
    override fun onClick(v: View?) {
        if (Util.isDoubleClick()) {
            return
        }
        noEvent = false
        if (isChecked()) {
            setChecked(false)
            val itemIndex = if (attrs().group.isNotEmpty()) {
                VirtualCheckBoxGroupManager.getItemIndex(attrs().viewIdD, attrs().group, this@DCheckBox)
            } else {
                0
            }
            // If the group lookup gives no index, the last index recorded for this box is sent.
            sendScriptEventOnSelected(itemIndex ?: index)
        } else {
            val group = if (attrs().group.isNotEmpty()) {
                VirtualCheckBoxGroupManager.getGroup(attrs().viewIdD, attrs().group)
            } else {
                null
            }
            if (group != null) {
                val max = group.selectedMaxCount
                if (max == null) {
                    val index = group.getItemIndex(this@DCheckBox)
                    setChecked(true)
                    if (index != null) {
                        sendScriptEventOnSelected(index)
                        this@DCheckBox.index = index
                    }
                } else {
                    if (group.getSelectedItemCount() < max) {
                        val index = group.getItemIndex(this@DCheckBox)
                        setChecked(true)
                        if (index != null) {
                            sendScriptEventOnSelected(index)
                            this@DCheckBox.index = index
                        }
                    }
                }
            } else {
                // Without a group, the box always reports index 0.
                setChecked(true)
                sendScriptEventOnSelected(0)
                this@DCheckBox.index = 0
            }
        }

        super.onClick(v)
    }

    override fun isChecked() : Boolean {
        return attrs().select
    }

    /**
     * The new value is stored before the listener runs, so the listener sees the updated state.
     */
    override fun setChecked(_select: Boolean) {
        val prevSelected = attrs().select
        attrs().select = _select

        if (prevSelected != _select) {
            callOnCheckListener()
        }

        updateCheckView()
    }

    private fun setBackground() {
        // The background is redrawn from the current selection and enabled state on each draw. It
        // reports itself as translucent and ignores alpha and color filters.
        val drawable = object : Drawable() {
            override fun setAlpha(alpha: Int) {
            }

            override fun setColorFilter(colorFilter: ColorFilter?) {

            }

            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

            override fun draw(canvas: Canvas) {
                // The radius is converted on every draw, so attribute changes apply without
                // rebuilding the drawable.
                val borderRadius: Float = Util.convertDValueXVRToPx(context, attrs().borderRadius).toFloat()
                val bgRect = RectF(bounds)
                drawBackgroundColor(canvas, borderRadius, bgRect)
                drawBorder(canvas, borderRadius)
            }

            private fun drawBackgroundColor(
                canvas: Canvas,
                borderRadius: Float,
                bgRect: RectF
            ) {
                // Selection comes from attrs and enabled state from the View, giving one of four
                // button states.
                val buttonState: Util.ButtonState = if (attrs().select) {
                    if (isEnabled) {
                        Util.ButtonState.SELECTED
                    } else {
                        Util.ButtonState.SELECTED_DISABLED
                    }
                } else {
                    if (isEnabled) {
                        Util.ButtonState.NORMAL
                    } else {
                        Util.ButtonState.DISABLED
                    }
                }

                Util.drawBackgroundColor(attrs(), canvas, borderRadius, bgRect, buttonState)
            }

            private fun drawBackgroundImage(
                canvas: Canvas,
                borderRadius: Float,
                bgRect: RectF,
                imgShader: BitmapShader,
                imgWidth: Float,
                imgHeight: Float,
            ) {
                // TODO : check image size, etc, clipping에 따른  draw 처리 등 필요
            }

            private fun drawBackgroundNinePatch(canvas: Canvas) {
                // TODO : implement
            }

            private fun drawBorder(
                canvas: Canvas,
                borderRadius: Float,
            ) {
                val buttonState: Util.ButtonState = if (attrs().select) {
                    if (isEnabled) {
                        Util.ButtonState.SELECTED
                    } else {
                        Util.ButtonState.SELECTED_DISABLED
                    }
                } else {
                    if (isEnabled) {
                        Util.ButtonState.NORMAL
                    } else {
                        Util.ButtonState.DISABLED
                    }
                }
                Util.drawBorder(context, attrs(), canvas, borderRadius, bounds, buttonState)
            }
        }
        background = drawable
    }

    private var createTimeMillis: Long = System.currentTimeMillis()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // When no refresh is needed and the box is not in a popup, the base measurement is used
        // and the children are not re-measured.
        if (!Util.needToRefresh(
                attrs().viewIdD,
                createTimeMillis
            ) && !alwaysRefreshWhenRotate) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        
        val bnWidth = MeasureSpec.getSize(widthMeasureSpec)
        val bnHeight = MeasureSpec.getSize(heightMeasureSpec)

        // The icon collapses to 0 by 0 unless exactly two icon sizes were parsed.
        val checkViewWidth: Int = if (arrIconImageSize.size == 2) {
            Util.convertDValueXVRToPx(context, arrIconImageSize.get(0))
        } else {
            0;  // 0 이면 보이지 않음.
        }
        val checkViewHeight: Int = if (arrIconImageSize.size == 2) {
            Util.convertDValueXVRToPx(context, arrIconImageSize.get(1))
        } else {
            0
        }

        checkView.measure(
            MeasureSpec.makeMeasureSpec(checkViewWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(checkViewHeight, MeasureSpec.EXACTLY)
        )

        labelMarginPx = Util.convertDValueXVRToPx(context, attrs().labelMargin)

        // For example, width 300, icon 24, margin 8 and padding 10 plus 10 leave 248 for the
        // label. A negative result is clamped to 0.
        val textWidth = bnWidth - checkViewWidth - labelMarginPx - paddingLeft - paddingRight
        textView.measure(
            MeasureSpec.makeMeasureSpec(
                textWidth.coerceAtLeast(0),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                bnHeight - paddingTop - paddingBottom,
                MeasureSpec.EXACTLY
            )
        )

        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(checkViewHeight.coerceAtLeast(bnHeight))
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (textView.layoutParams.width < -1) {
            m_nWidth = -2
        } else {
            m_nWidth = w
        }
    }

    /**
     * Vertical positions centre each child in the padded height; e.g. height 100, padding 10 and
     * 10, and icon 24 give top 10 + (80 - 24) / 2 = 38. A non-blank positionTop overrides only the
     * icon's top. LEFT puts the icon first, then the margin, then the label; any other value
     * reverses the order.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!Util.needToRefresh(
                attrs().viewIdD,
                createTimeMillis
            ) && !alwaysRefreshWhenRotate) {
            return
        }
        val box = checkView.measuredHeight
        var boxSpaceTop: Int = paddingTop + (height - paddingTop - paddingBottom - box) / 2

        val label = textView.measuredHeight
        var labelSpaceTop: Int = paddingTop + (height - paddingTop - paddingBottom - label) / 2

        if (!attrs().positionTop.orgString.isBlank()) {
            boxSpaceTop = paddingTop + Util.convertDValueXVRToPx(context, attrs().positionTop)
        }

        if (attrs().itemAlign == LeftRight.LEFT) {
            checkView.layout(
                paddingLeft,
                boxSpaceTop,
                paddingLeft + checkView.measuredWidth,
                boxSpaceTop + checkView.measuredHeight
            )
            textView.layout(
                paddingLeft + checkView.measuredWidth + labelMarginPx,
                labelSpaceTop,
                paddingLeft + checkView.measuredWidth + labelMarginPx + textView.measuredWidth,
                labelSpaceTop + textView.measuredHeight
            )
        } else {
            textView.layout(
                paddingLeft,
                labelSpaceTop,
                paddingLeft + textView.measuredWidth,
                labelSpaceTop + textView.measuredHeight
            )
            checkView.layout(
                paddingLeft + textView.measuredWidth + labelMarginPx,
                boxSpaceTop,
                paddingLeft + textView.measuredWidth + labelMarginPx + checkView.measuredWidth,
                boxSpaceTop + checkView.measuredHeight
            )
        }
    }

    fun getLabel() : DLabel {
        return textView
    }

    fun setOnCheckListener(listener: ((View)->Unit)?) {
        mOnCheckListener = listener
    }

    /** onSelected 이벤트를 스크립트로 전달하고 접근성 설명을 갱신하는 함수
     * @param iIndex  선택이 바뀐 checkbox의 index
     */
    private fun sendScriptEventOnSelected(iIndex:Int) {
        // The core call needs a viewIdD of at least 0 and an event that is not ignored. A pending
        // noEvent is cleared here instead of sending.
        val attr = attrs()
        val data = JSONObject()
        data.put("iIndex", iIndex.toString())
        data.put("bSelected", attr.select.toString())
        if (attr.viewIdD > -1 && !ignoreSelectEvent) {
            if (noEvent) {
                noEvent = false
            } else {
                Util.callCoreMethod(
                    attr.viewIdD,
                    attr.componentIdD,
                    "onSelected",
                    data.toString(),
                    attr.tagId
                )
            }
        }

        // When enabled, the description is the selection word, then the label text, then the
        // checkbox word.
        if (attrs().enable) {
            var select = if (attrs().select) "선택함, " else "선택안함, "
            contentDescription = select + "${textView.getTextD()}, " + "체크박스"
        }
    }
}
