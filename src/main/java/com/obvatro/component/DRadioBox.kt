/*
 * Implements a radio-style toggle view that holds two children, an icon view (checkView) and a
 * DLabel, and keeps its checked, enabled and style state in DRadioBoxAttributes. A click or
 * setSelectD goes through selectOne. That method checks this box and, when it belongs to a named
 * group kept by VirtualRadioBoxGroupManager, unchecks every other box in that group. It then may
 * call the Kotlin check listener and send an "onSelected" script event. Every state change ends in
 * updateCheckView, which swaps the icon (a static image or an asynchronously loaded Lottie file),
 * recolours and reweights the label text, and reinstalls a custom background drawable.
 * drawComponentD parses the string attributes into typed values before the first draw, and
 * onMeasure must run before onLayout because it computes the label margin that layout reads.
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
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.View
import com.airbnb.lottie.LottieDrawable
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DRadioBoxAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.component.lottie.LottieAction
import com.obvatro.component.lottie.LottieComponentHelper
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DResourceManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Lays out the icon and label side by side; the icon goes on whichever side itemAlign names, and
 * the label fills the rest of the width.
 */
open class DRadioBox : DBaseViewGroupComponent, DCommonTextProtocol, RadioGroupItem, DLabel.LabelTextSizeChange {
    /**
     * Created lazily by compOp() and then reused for every call.
     */
    private var componentOperator: BaseCompOperator? = null
    /**
     * Public and nullable, but attrs() creates a default instance on first access, so internal
     * code always reads it through attrs().
     */
    var mAttributes: DRadioBoxAttributes? = null
    private lateinit var dLabel : DLabel

    override var useClickEvent = false

    /**
     * When true, selectOne skips both the check listener and the script event; onClick and
     * setSelectD set it before selecting, and setSelectNoEventD sets it to true.
     */
    private var noEvent = false

    private var mOffImgDrawable: Drawable? = null
    private var mOnImgDrawable: Drawable? = null

    /**
     * Holds the icon's width and height, in that order; onMeasure uses it only when it has exactly
     * two entries and otherwise measures the icon as 0 x 0.
     */
    private val arrIconImageSize = arrayListOf<DWidthHeight>()

    /**
     * Computed in onMeasure and read in onLayout, so the gap between icon and label is only
     * correct after a measure pass.
     */
    private var labelMarginPx = 0

    private lateinit var checkView : View

    /**
     * Set in onSizeChanged to the new width, or to WRAP_CONTENT when the layout width is
     * wrap-content.
     */
    private var m_nWidth: Int = 0

    /**
     * Suppresses only the "onSelected" script event; the Kotlin check listener is still called.
     */
    var ignoreSelectEvent: Boolean = false

    /**
     * Stays -1 until the first selectOne; after that it holds the position this box had in its
     * group at that selection, or 0 when it stands alone.
     */
    private var index: Int = -1

    private var mOnCheckListener: (( View )->Unit)? = null

    /**
     * The listener receives this box itself. It runs only on an unchecked-to-checked transition,
     * or on any selection when clickAlways is set.
     */
    fun setOnCheckListener( mOnCheckListener: (( View )->Unit)? ) {
        this.mOnCheckListener = mOnCheckListener
    }

    // 체크 시 사용자에게 알리는 이벤트 콜백
    private fun callOnCheckListener() {
        mOnCheckListener?.invoke( this )
    }

    /**
     * Holds the pending Lottie load. setBackgroundImage cancels it before starting another, so a
     * slow load cannot overwrite a newer icon.
     */
    private var updateSetBackgroundImageJob : Job? = null

    /**
     * 컴포넌트 기본 생성자
     */
    constructor() : this(App.instance)
    /**
     * 컴포넌트 기본 생성자
     */
    constructor(context: Context) : this(context, null)
    /**
     * 컴포넌트 기본 생성자
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDRadioBox()
    }

    /**
     * Adds the icon view first and the label second, and makes this view its own click listener so
     * that taps reach onClick.
     */
    private fun initDRadioBox() {
        checkView = View(context)
        dLabel = DLabel()
        dLabel.setTextColor(Color.BLACK)

        addView( checkView )
        addView( dLabel )

        attrs().style.verticalAlign =  TopMiddleBottom.MIDDLE  // default

        this.setOnClickListener(this)

        // Starts the label with a plain, non-bold typeface; resetFontWeight later replaces the
        // weight according to state.
        DFontManager.setFontStyleTypeface( dLabel, "normal", false )

        dLabel.setLabelTextSizeChangeListener( this )
    }

    /**
     * Registers under the key (viewIdD, group); boxes with an empty group name are never
     * registered and behave as standalone boxes.
     */
    private fun addToGroup(){
        if( attrs().group.isNotEmpty() ) {
            VirtualRadioBoxGroupManager.addItem( attrs().viewIdD, attrs().group, this )
        }
    }

    private fun removeFromGroup(){
        if( attrs().group.isNotEmpty() ) {
            VirtualRadioBoxGroupManager.removeItem( attrs().viewIdD, attrs().group, this )
        }
    }
    /**
     * Parses attrs().text as HTML into the label; on API 24 and above it passes
     * FROM_HTML_MODE_LEGACY, and false leaves the label text untouched.
     */
    private fun setInnerHtml( isInnerHtml : Boolean ) {
        if( isInnerHtml ) {
            if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N )
                dLabel.text = Html.fromHtml( attrs().text, Html.FROM_HTML_MODE_LEGACY )
            else
                dLabel.text = Html.fromHtml( attrs().text )
        }
    }

    // OnClick 이벤트 함수
    override fun onClick(v: View?) {
        // A rapid repeat tap returns before any state change or event.
        if( Util.isDoubleClick() ) return
        noEvent = false
        // A click can only check a box, never uncheck it, so tapping a checked box leaves it
        // checked.
        selectOne()
        super.onClick(v)
    }

    /**
     * Selects or clears with events allowed; clearing never fires events, because only selectOne
     * sends them.
     */
    fun setSelectD( select : Boolean ) {
        noEvent = false
        selectFnc( select )
    }

    /**
     * Same as setSelectD, but the selection sends neither the listener call nor the script event.
     */
    fun setSelectNoEventD( select : Boolean ) {
        noEvent = true
        selectFnc( select )
    }

    /**
     * Public, yet it leaves noEvent unchanged, so a direct call inherits whatever value the last
     * entry point left. A false value clears only this box's flag and leaves the other group
     * members alone.
     */
    fun selectFnc( select : Boolean ) {
        if (select) {
            selectOne()
        } else {
            attrs().select = false
        }
        updateCheckView()
    }

    // 자신의 선택 처리함.
    private fun selectOne() {
        val attributes = attrs()
        // Read before any change so that the event check below can tell a real
        // unchecked-to-checked transition from a repeat selection.
        val bPrevMe = isChecked()

        // index is reset to 0 on every selection, so a standalone box or a one-item group always
        // reports 0; in a larger group it becomes this box's position in the group.
        index = 0

        // 자기 혼자 동작함.
        if( attributes.group.isEmpty()) {
            // Standalone box: it only needs its own flag set.
            if( !attrs().select ) {
                setChecked(true)
            }
        } else {
            // 그룹에 속해있음. 그룹에서 선택갱신 후, 중첩리스너 없이 자신만 처리.
            val oVcg = VirtualRadioBoxGroupManager.getGroup(attributes.viewIdD, attributes.group)
            // If the manager has no group under this key, nothing is checked. The event block then
            // runs only when clickAlways is set.
            if (oVcg != null) {
                // A one-item group behaves like a standalone box, and index stays 0.
                if( oVcg.getItemCount() == 1 ) {
                    if( !attrs().select ) {
                        setChecked(true)
                    }
                } else {
                    // Walks the group in list order, checks this box and unchecks every other one
                    // through setChecked, which repaints them without firing their events.
                    // Example: this box is third in the list, so index becomes 2.
                    val iterator = oVcg.list.iterator()
                    var idx = 0
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        if (item == this@DRadioBox) {
                            if (!attrs().select) {
                                setChecked(true)
                            }
                            index = idx
                        } else {
                            item.setChecked(false)
                        }
                        idx++
                    }
                }
            }
        }

        // Re-selecting a box that was already checked replays its Lottie icon, if the icon is an
        // animation.
        if( checkView.background is LottieDrawable && bPrevMe ) {
            LottieComponentHelper.update( checkView.background, LottieAction.Play )
        }

        // Example: clickAlways is false and the user taps a box that is already checked; bPrevMe
        // and isChecked() are both true, so no event is sent.
        if( (!bPrevMe && isChecked()) || attrs().clickAlways )
        {
            // Events need a viewIdD of 0 or more; a negative id suppresses both kinds.
            if( attributes.viewIdD > -1 && !noEvent ) {
                callOnCheckListener()
            }

            if( attributes.viewIdD > -1 && !noEvent && !ignoreSelectEvent ) {
                sendScriptEventOnSelected( index )
            }
            // Reset only when the block runs; otherwise noEvent keeps its value until the next
            // entry point sets it.
            noEvent = false
        }
    }

    /**
     * [onSelected] 이벤트를 전송한다.
     */
    private fun sendScriptEventOnSelected( index: Int ) {
        // Builds a payload such as {"iIndex":"2","bSelected":"true"}; both values are strings, and
        // bSelected is always "true".
        val dBaseAttributes = attrs()
        val jo = JSONObject()

        jo.put( "iIndex",index.toString() )
        jo.put( "bSelected", "true" )

        Util.callCoreMethod( dBaseAttributes.viewIdD, dBaseAttributes.componentIdD, "onSelected", jo.toString(), attrs().tagId )
    }

    /**
     * Maps the state to a colour slot: enabled and selected uses pressed, enabled and unselected
     * uses normal, disabled and selected uses etc, and the remaining case uses disabled. A null
     * result leaves the label colour unchanged.
     */
    private fun getTextColor( style : DStyle, enable : Boolean, select : Boolean ) : Int? {
        return if( enable && select ) {
            style.colorArray.pressed()

        } else if( enable && !select ) {
            style.colorArray.normal()

        } else if( !enable && select ){
            style.colorArray.etc()

        } else {
            style.colorArray.disabled()

        }
    }

    /**
     * Same state-to-slot mapping as getTextColor; every slot falls back to normalStr and then to
     * "normal", so the result is never null.
     */
    private fun getFontWeight( style : DStyle, enable : Boolean, select : Boolean ) : String {
        return if( enable && select ) {
            style.fontWeightArray.pressedStr ?: style.fontWeightArray.normalStr ?: "normal"
        } else if( enable && !select ) {
            style.fontWeightArray.normalStr ?: "normal"
        } else if( !enable && select ){
            style.fontWeightArray.etcStr ?: style.fontWeightArray.normalStr ?: "normal"
        } else {
            style.fontWeightArray.disabledStr ?: style.fontWeightArray.normalStr ?: "normal"
        }
    }

    // 글자 Weight, 색상 reset
    fun resetFontWeight() {
        // Called from updateCheckView after every select or enable change, so the label always
        // matches the current state.
        val style = attrs().style

        val enable = attrs().enable
        val select = attrs().select
        val argb = getTextColor( style, enable, select )
        if( argb != null )
            dLabel.setTextColor( argb )

        val fontWeight = getFontWeight( style, enable, select )
        setFontWeight( fontWeight )
    }

    /**
     * Stores the text through the protocol default, forwards it to the label, then has the label
     * recompute this box's minimum width for the new text.
     */
    override fun setTextD(_text: String) {
        super<DCommonTextProtocol>.setTextD(_text)
        dLabel.setTextD( _text )
        dLabel.refreshMinWidth( this )
    }

    /**
     * Stores the colour only in the normal slot. The next resetFontWeight replaces the label
     * colour with the slot for the current state whenever that slot is non-null.
     */
    override fun setColorD(_color: String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().style.colorArray.setNormal( color )

        dLabel.setColorD( _color )
    }

    /**
     * Also sets View.isEnabled, which the background drawable reads when it chooses its state.
     */
    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable

        isEnabled = enable

        updateCheckView()
    }

    override fun getOffImgD(): Array<String> {
        return super.getOffImgD()
    }

    override fun getOnImgD(): Array<String> {
        return super.getOnImgD()
    }

    /**
     * Both image setters repaint at once, so the new icon shows for the current checked state.
     */
    override fun setOffImgD(_img: Array<String>) {
        super.setOffImgD(_img)
        updateCheckView()
    }

    override fun setOnImgD(_img: Array<String>) {
        super.setOnImgD(_img)
        updateCheckView()
    }

    /**
     * The icon's top is positionTop in pixels plus paddingTop when positionTop is set; otherwise
     * the icon is centred vertically. Example: height 100, paddings 10 and an icon 40 high give 10
     * + (100 - 20 - 40) / 2 = 30.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val y = if (!attrs().positionTop.orgString.isBlank()) {
            Util.convertDValueXVRToPx(
                context, attrs().positionTop
            ) + paddingTop
        } else {
            paddingTop + (height - paddingTop - paddingBottom - checkView.measuredHeight) / 2
        }
        // LEFT puts the icon at paddingLeft and the label after the margin. Any other value puts
        // the label first and the icon after it. The label is always pinned to paddingTop.
        if( attrs().itemAlign == LeftRight.LEFT ) {
            checkView.layout(
                paddingLeft,
                y,
                paddingLeft + checkView.measuredWidth,
                y + checkView.measuredHeight
            )

            dLabel.layout(
                paddingLeft + checkView.measuredWidth + labelMarginPx,
                paddingTop,
                paddingLeft + checkView.measuredWidth + labelMarginPx + dLabel.measuredWidth,
                paddingTop + dLabel.measuredHeight
            )


        } else {
            dLabel.layout(
                paddingLeft,
                paddingTop,
                paddingLeft + dLabel.measuredWidth,
                paddingTop + dLabel.measuredHeight
            )

            checkView.layout(
                paddingLeft + dLabel.measuredWidth + labelMarginPx,
                y,
                paddingLeft + dLabel.measuredWidth + labelMarginPx + checkView.measuredWidth,
                y + checkView.measuredHeight
            )

        }
    }

    /**
     * Uses only the sizes of the incoming specs, whatever their mode, and gives the icon an exact
     * size taken from arrIconImageSize.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)

        val checkWidth = if (arrIconImageSize.size == 2) {
            Util.convertDWidthHeightToPx(context, arrIconImageSize[0], maxWidth)
        } else 0
        val checkHeight = if (arrIconImageSize.size == 2) {
            Util.convertDWidthHeightToPx(context, arrIconImageSize[1], maxHeight)
        } else 0
        checkView.measure(
            MeasureSpec.makeMeasureSpec(
                checkWidth, MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                checkHeight, MeasureSpec.EXACTLY
            )
        )
        // Must be computed here, because onLayout reads labelMarginPx and the label width below
        // subtracts it.
        labelMarginPx = Util.convertDValueXVRToPx(context, attrs().labelMargin)

        // Example: width 300, icon 40, margin 8 and paddings 10 + 10 leave 232 px for the label; a
        // negative result is clamped to 0.
        var labelWidth = maxWidth - checkWidth - labelMarginPx - paddingLeft - paddingRight
        if (labelWidth < 0) {
            labelWidth = 0
        }

        dLabel.measure(
            MeasureSpec.makeMeasureSpec(
                labelWidth, MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                maxHeight - paddingTop - paddingBottom, MeasureSpec.EXACTLY
            )
        )

        setMeasuredDimension( MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize( maxOf(checkHeight, maxHeight) ))
    }

    fun getGroupD(): String {
        return attrs().group
    }

    // group 변경시 이벤트 발생하지 않음
    fun setGroupD(_groupD: String) {
        // Changing the name moves this box from the old group to the new one. The checked flag is
        // kept and no event fires; an empty name only unregisters the box.
        if (attrs().group != _groupD) {
            removeFromGroup()
            attrs().group = _groupD
            addToGroup()
        }
    }

    /**
     * Not updated when the box is unchecked, so the value can refer to an earlier selection.
     */
    fun getIndexD(): Int {
        return index
    }

    fun getSelectD(): Boolean {
        return attrs().select
    }

    /**
     * Returns an empty array when the box has no group or when the manager returns null; otherwise
     * it converts each entry to a string.
     */
    fun getSelectedListD(): Array<String> {
        val returnList = arrayListOf<String>()
        if( attrs().group.isEmpty() ) {
            return Util.convertArrayListToArray( returnList )
        }

        val selectedItemList = VirtualRadioBoxGroupManager.getSelectedItemList( attrs().viewIdD, attrs().group )
            ?: return Util.convertArrayListToArray( returnList )

        for( selected in selectedItemList ) {
            returnList.add( selected.toString() )
        }
        return Util.convertArrayListToArray( returnList )
    }

    /**
     * Every entry must parse as an integer; the first one that does not parse makes the method
     * return before any box is changed.
     */
    fun setSelectedListD(_selectedList: Array<String>) {
        val selectedIndexes = arrayListOf<Int>()
        val attributes = attrs()
        if( attributes.group.isEmpty() ) {
            return
        }

        for( selected in _selectedList ) {
            val selectedIndex = Util.convertStringToInt( selected, null ) ?: return
            selectedIndexes.add( selectedIndex )
        }

        val itemList = VirtualRadioBoxGroupManager.getItemList( attrs().viewIdD, attributes.group )
        if( itemList != null ) {
            // Checks each group item whose list position appears in the list and unchecks the
            // rest. Example: ["1"] on a three-item group checks only the second box. No events
            // fire, and several boxes can end up checked at once.
            for( (idx, item) in itemList.withIndex() ) {
                item.setChecked( selectedIndexes.contains( idx ) )
            }
        }
    }

    /**
     * Lazily creates one operator per box and returns the same one afterwards.
     */
    override fun compOp(): BaseCompOperator {
        if( componentOperator == null ) {
            componentOperator = BaseCompOperator()
        }

        return componentOperator!!
    }

    /**
     * Never returns null; it creates default attributes on first use.
     */
    override fun attrs(): DRadioBoxAttributes {
        if( mAttributes == null ) {
            mAttributes = DRadioBoxAttributes()
        }

        return mAttributes!!
    }

    override fun removeFromSuperview() {
        super.removeFromSuperview()
    }

    override fun isChecked(): Boolean {
        return attrs().select
    }

    /**
     * Sets only this box's flag and repaints it; it neither touches other group members nor fires
     * events, which lets the group loop in selectOne use it.
     */
    override fun setChecked(checked: Boolean) {
        attrs().select = checked
        updateCheckView()
    }

    /**
     * Keeps the bold flag from attrs().fontWeight while applying the new style.
     */
    private fun setFontStyle(fontStyle : String) {
        val bBold = NormaBoldItalic.getType( attrs().fontWeight.str ) == NormaBoldItalic.BOLD
        DFontManager.setFontStyleTypeface(dLabel, fontStyle, bBold )
    }

    /**
     * Keeps the italic flag from attrs().fontStyle while applying the new weight.
     */
    private fun setFontWeight(fontWeight : String) {
        val bItalic = NormaBoldItalic.getType( attrs().fontStyle.str ) == NormaBoldItalic.ITALIC
        DFontManager.setFontWeightTypeface(dLabel,fontWeight, bItalic)
    }

    /**
     * Component 초기 그리기시 호출..
     */
    override fun drawComponentD() {

        val dRadioBoxAttrs = attrs()
        // The label shares the box's attribute data, but its border and background colour are
        // cleared so that only the box's own drawable paints them.
        dLabel.attrs().setAttributes( attrs().attributesData )
        dLabel.attrs().style.setBorderD( "0" )
        dLabel.attrs().style.backgroundColorD =  null 

        // Opacity is applied only when the string parses as a float; otherwise alpha stays as it
        // was.
        if (dRadioBoxAttrs.style.opacityD != null) {
            val opacity = Util.convertStringToFloat(dRadioBoxAttrs.style.opacityD, null)
            if (opacity != null) {
                alpha = opacity
            }
        }

        // A selectD that does not parse gives false.
        if (dRadioBoxAttrs.selectD != null) {
            dRadioBoxAttrs.select = Util.convertStringToBoolean(dRadioBoxAttrs.selectD, false)
        }

        val _groupD = dRadioBoxAttrs.groupD
        // The group name is replaced only when groupD is non-empty; registration itself happens in
        // onAddedLayout.
        if (!_groupD.isNullOrEmpty()) {
            dRadioBoxAttrs.group = dRadioBoxAttrs.groupD!!
        }

        if (dRadioBoxAttrs.labelMarginD != null) {
            dRadioBoxAttrs.labelMargin = DValue.createWithString(
                dRadioBoxAttrs.labelMarginD!!, DValue.UnitType.HTML_PT
            )
        }

        if (dRadioBoxAttrs.itemAlignD != null) {
            // An unknown itemAlign string falls back to LEFT.
            val itemAlign = LeftRight.getType(
                dRadioBoxAttrs.itemAlignD!!, LeftRight.LEFT
            )
            dRadioBoxAttrs.itemAlign = itemAlign!!
        }

        if ( attrs().iconImageSizeD  != null) {
            // Example: "20px|30px" splits into width "20px" and height "30px", each parsed with
            // the HTML_PX unit; onMeasure uses them only when there are exactly two parts.
            attrs().iconImageSize = ArrayList( attrs().iconImageSizeD!!.split("|") )
            val iconImageSizeDWidthHeights = arrayListOf<DWidthHeight>()
            for( image in attrs().iconImageSize ) {
                iconImageSizeDWidthHeights.add(
                    DWidthHeight.createWithString( image, DWidthHeight.UnitType.HTML_PX )
                )
            }

            if( iconImageSizeDWidthHeights.isNotEmpty() ) {
                arrIconImageSize.clear()
                arrIconImageSize.addAll(iconImageSizeDWidthHeights)
            }
        }

        if( attrs().positionTopD != null ) {
            attrs().positionTop =
                DValue.createWithString(attrs().positionTopD!!, DValue.UnitType.HTML_PT )
        }

        attrs().clickAlwaysD?.let {
            attrs().clickAlways = Util.convertStringToBoolean(it)
        }

        // Draws the label first and the base component second, then calls updateCheckView so that
        // the icon, colours and background match the parsed select state.
        dLabel.drawComponentD()

        super<DBaseViewGroupComponent>.drawComponentD()
        updateCheckView()
    }

    override fun applyTagAttributes() {
        super.applyTagAttributes()

        // Without an explicit height, the height defaults to the font size string, or to "10%"
        // when no font size is set.
        if( attrs().height.orgString.isNullOrEmpty()) {
            compOp().setHeightD(
                this,
                if (attrs().style.fontSizeD == null) {
                    "10%"
                } else {
                    attrs().style.fontSizeD.toString()
                }
            )
        }
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
    }

    override fun onAddedLayout(layout: DCommonLayoutProtocol) {
        super.onAddedLayout(layout)
        // Joining a layout is the point where this box is registered in its group.
        addToGroup()
    }

    override fun onChangeHeight(_height: String) {
        // Compares the string form of the stored float with the incoming string. Example: a stored
        // 24.0 gives "24.0", which differs from "24", so the height is set to "24px".
        if( attrs().height.floatValue.toString() != _height ) {
            compOp().setHeightD( this, _height + "px" )
        }
    }

    override fun onChangeWidth(_width: String) {
        if( attrs().width.floatValue.toString() != _width ) {
            compOp().setWidthD( this, _width + "px" )
        }
    }

    override fun destroyComponent() {
        // Leaves the group before the base teardown so that the manager no longer walks this box
        // during later selections.
        removeFromGroup()
        super.destroyComponent()
    }

    private fun setBackground() {
        // Replaces the view background with a drawable that reads the current state on each draw
        // and paints the fill and then the border.
        val bg = object: Drawable() {
            private fun drawBackgroundImage(c : Canvas, radius : Float, rect: RectF, shader : BitmapShader?, width : Float, height : Float ) {
            }

            private fun drawBackgroundNinePatch(c : Canvas) {
            }

            private fun drawBackgroundColor(c : Canvas, radius : Float, rect: RectF ) {
                // Uses View.isEnabled rather than attrs().enable; setEnableD keeps the two in
                // step.
                val state = if( attrs().select && isEnabled ) {
                    Util.ButtonState.SELECTED

                } else if( attrs().select && !isEnabled ) {
                    Util.ButtonState.SELECTED_DISABLED

                } else if( !attrs().select && isEnabled ) {
                    Util.ButtonState.NORMAL

                } else {
                    Util.ButtonState.DISABLED
                }

                Util.drawBackgroundColor( attrs(), c, radius, rect, state )
            }

            private fun drawBorder(c : Canvas, radius : Float ) {
                val state = if( attrs().select && isEnabled ) {
                    Util.ButtonState.SELECTED

                } else if( attrs().select && !isEnabled ) {
                    Util.ButtonState.SELECTED_DISABLED

                } else if( !attrs().select && isEnabled ) {
                    Util.ButtonState.NORMAL

                } else {
                    Util.ButtonState.DISABLED
                }

                Util.drawBorder(context, attrs(), c, radius, bounds, state )
            }

            override fun draw(c: Canvas) {
                // The corner radius is converted on every draw, so a changed borderRadius takes
                // effect on the next invalidate.
                val radius = Util.convertDValueXVRToPx(context, attrs().borderRadius)

                drawBackgroundColor( c, radius.toFloat(), RectF(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat()) )

                drawBorder( c, radius.toFloat() )
            }

            override fun getOpacity(): Int {
                return PixelFormat.TRANSLUCENT
            }

            override fun setAlpha(alpha: Int) {
            }

            override fun setColorFilter(colorFilter: ColorFilter?) {
            }

        }

        background = bg
    }

    private fun setBackgroundImage(fileList: List<String>?, isEnable : Boolean, isBgNinePatch : Boolean ) {
        // Entry 0 is the enabled image and entry 1 the disabled one, which falls back to entry 0.
        // A null or empty list gives an empty path.
        var mainImage = fileList?.getOrNull(0) ?: ""
        val disableImage = fileList?.getOrNull(1) ?: mainImage

        if( !isEnable ) {
            mainImage = disableImage
        }

        updateSetBackgroundImageJob?.cancel()
        // A ".json" name, in any case, is loaded as a Lottie animation in the app coroutine scope;
        // any other name replaces the icon at once and first stops any Lottie animation already
        // running.
        if( mainImage.endsWith( ".json", true ) ) {
            updateSetBackgroundImageJob = App.instance.coroutineScope!!.launch {
                setLottieDrawable(
                    mainImage, LottieAction.Play, 0
                )
            }

        } else {
            if( checkView.background is LottieDrawable ) {
                (checkView.background as LottieDrawable).stop()
            }

            checkView.background = DResourceManager.getImageResource(
                mainImage, isBgNinePatch, false
            )
        }
    }

    /**
     * 이미지 경로의 lottie 파일을 읽어 체크 뷰 배경으로 설정
     *
     * @param url   이미지 파일명
     */
    private suspend fun setLottieDrawable( url: String, action : LottieAction?, n_Action: Int )
    {
        // The file path is the image directory string with the name appended directly.
        val file = File( DResourceManager.getImagePath() + url)

        // Suspends until the loader's callback runs. A failure resumes with its exception, so the
        // background is left unchanged, and the isActive checks keep a cancelled job from being
        // resumed.
        val lottieDrawable = suspendCancellableCoroutine<LottieDrawable> { continuation ->
            // Function to load Lottie from a File
            LottieComponentHelper.loadLottie( file, 0 ) { result ->
                // 결과가 성공일 때 resume
                if (result.isSuccess) {
                    val lottieDrawable = result.getOrThrow() // 성공한 결과값 추출

                    // 코루틴이 아직 활성화 상태라면 resume
                    if (continuation.isActive) {
                        continuation.resumeWith(Result.success(lottieDrawable))
                    }
                }

                // 예외가 발생했을 때 resume
                result.exceptionOrNull()?.let { exception ->
                    if (continuation.isActive) {
                        continuation.resumeWith(Result.failure(exception)) // 예외 전달
                    }
                }
            }
        }

        // The action is applied before the drawable is installed; with Play, the animation starts
        // as it appears.
        action?.let {
            LottieComponentHelper.update( lottieDrawable, it )
        }

        checkView.background = lottieDrawable
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // MATCH_PARENT is -1, so this branch takes match-parent and every exact width; only
        // WRAP_CONTENT (-2) goes to the else branch.
        if( layoutParams.width >= LayoutParams.MATCH_PARENT ) {
            m_nWidth = w

        } else {
            m_nWidth = LayoutParams.WRAP_CONTENT
        }
    }

    fun getAutofitD(): Boolean {
        return attrs().autoFit
    }

    fun setAutofitD(value: Boolean) {
        attrs().autoFit = value

        // Stored on the box and forwarded to the label, which does the fitting.
        dLabel.setAutofitD( value )
    }

    fun getLabel(): DLabel {
        return dLabel
    }

    override fun setFontSizeD(_textSize: String) {
        super<DCommonTextProtocol>.setFontSizeD(_textSize)
        // The label's minimum width depends on font size, so it is recomputed after each change.
        dLabel.setFontSizeD( _textSize )
        dLabel.refreshMinWidth( this )
    }

    override fun setVerticalAlignD(align : String ) {
        super<DCommonTextProtocol>.setVerticalAlignD(align)
        dLabel.setVerticalAlignD(align)
    }

    fun getMaxLineD(): Int {
        return attrs().maxLine
    }

    fun setMaxLineD(_maxLine: Int) {
        attrs().maxLine = _maxLine

        dLabel.setMaxLineD( _maxLine )
    }

    fun getLineSpacingD(): String {
        return attrs().lineSpacing.orgString
    }

    fun setLineSpacingD(_lineSpacing : String) {
        // Unparseable input takes the 0.0f default. An equal value returns early, and the label
        // receives the raw string.
        val newValue = DValue.createWithString(
            _lineSpacing, DValue.UnitType.HTML_PT, 0.0f
        )

        if (attrs().lineSpacing == newValue ) {
            return
        }

        attrs().lineSpacing = newValue

        dLabel.setLineSpacingD(_lineSpacing)
    }

    fun setLineBreakD( _linebreak: String ) {
        dLabel.setLineBreakD( _linebreak )
    }

    override fun setLetterSpacingD( _spacing: String ) {
        super<DCommonTextProtocol>.setLetterSpacingD( _spacing )
        dLabel.setLetterSpacingD( _spacing )
    }

    override fun setTextAlignD(align: String) {
        super<DCommonTextProtocol>.setTextAlignD(align)
        dLabel.setTextAlignD(align)
    }

    fun getIconImageSizeD(): Array<String> {
        val returnList = arrayListOf<String>()
        // Returns a copy, so changes to the array do not reach the stored list.
        for( size in attrs().iconImageSize ) {
            returnList.add( size )
        }
        return Util.convertArrayListToArray( returnList )
    }

    /**
     * An empty array clears the stored strings but keeps the parsed sizes from before, so the icon
     * keeps its old size.
     */
    fun setIconImageSizeD( value: Array<String> ) {
        attrs().iconImageSize = ArrayList( value.asList() )

        val iconImageSizeDWidthHeights = arrayListOf<DWidthHeight>()
        for( image in attrs().iconImageSize ) {
            iconImageSizeDWidthHeights.add(
                DWidthHeight.createWithString( image, DWidthHeight.UnitType.HTML_PX )
            )
        }

        if( iconImageSizeDWidthHeights.isNotEmpty() ) {
            arrIconImageSize.clear()
            arrIconImageSize.addAll(iconImageSizeDWidthHeights)

            invalidate()
        }
    }

    fun getItemAlignD(): String {
        return attrs().itemAlign.str
    }

    fun setItemAlignD(value: String) {
        // Unknown values fall back to LEFT; a relayout applies the new order.
        attrs().itemAlign = LeftRight.getType( value, LeftRight.LEFT )!!

        requestLayout()
    }

    fun getLabelMarginD(): String {
        return attrs().labelMargin.orgString
    }

    fun setLabelMarginD( value: String ) {
        // Parsed with the HTML_PT unit; onMeasure converts it to pixels on the next pass.
        attrs().labelMargin = DValue.createWithString( value, DValue.UnitType.HTML_PT )

        requestLayout()
    }

    fun getPositionTopD(): String {
        return attrs().positionTop.orgString
    }

    fun setPositionTopD(value: String) {
        // Takes effect in onLayout and overrides the vertical centring of the icon.
        attrs().positionTop = DValue.createWithString( value, DValue.UnitType.HTML_PT )

        requestLayout()
    }


    fun getClickAlwaysD(): String {
        return attrs().clickAlways.toString()
    }

    fun setClickAlwaysD(value: Boolean ) {
        // When true, each selection sends events even if the box was already checked.
        attrs().clickAlways = value
    }

    override fun setTextDecorationD(_underline: String) {
        // Applied only to the label; the box stores no decoration of its own.
        dLabel.setTextDecorationD( _underline )
    }

    override fun setMinTextWidthD(_minTextWidth: String) {
        super<DCommonTextProtocol>.setMinTextWidthD(_minTextWidth)
        dLabel.refreshMinWidth( this )
    }

    override fun setMinWidthD(_minWidthD: String) {
        super.setMinWidthD(_minWidthD)
        dLabel.refreshMinWidth( this )
    }

    override fun setStyleD(_jsonString: String) {
        super<DBaseViewGroupComponent>.setStyleD(_jsonString)
        dLabel.refreshMinWidth( this )
    }

    override fun setWidthD(_width: String) {
        var _widthTmp = _width
        val sLabel = dLabel.text?.trim().toString()
        // When the label has a minTextWidth and non-blank text, the requested width is ignored and
        // replaced by the label's computed minimum width in pixels.
        if( dLabel.minTextWidth != null && (sLabel.isNotEmpty()) ) {
            _widthTmp = "${
                dLabel.getMinWidth( sLabel, dLabel.minTextWidth ?: "" )
            }px"
        }

        super.setWidthD(_widthTmp)
    }

    override fun updateBackground() {
        super.updateBackground()
        // Reinstalls the state drawable after the base background update.
        setBackground()
    }

    /**
     * Chooses the on or off image list from the select flag, then updates the label weight and
     * colour, then the background drawable; every select, enable and image change ends here.
     */
    private fun updateCheckView() {
        val attrs = attrs()

        setBackgroundImage(
            fileList = if( attrs.select ) { attrs.onImg } else { attrs.offImg },
            isEnable = attrs.enable, isBgNinePatch = attrs.bgNinePatch
        )

        resetFontWeight()
        setBackground()
    }
}
