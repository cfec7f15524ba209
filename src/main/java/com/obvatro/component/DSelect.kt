package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.jsonArrayToStringArray
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DOptGroupAttributes
import com.obvatro.component.attributes.DSelectAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.DCompDesign
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DResourceManager
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Objects
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Inside linear, an ungrouped option is a FrameLayout holding the DOption and its icon ImageView.
 * A group is a FrameLayout holding the DOptGroup and its icon, followed directly by a ScrollView
 * with that group's options. onClickGroup and popupOptionViewUI rely on this order, so anything
 * that adds rows must keep the group's ScrollView right after its header frame.
 */
open class DSelect: DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {
    /**
     * Uses App.mainActivity as the Context, so this constructor can only run once that activity
     * has been set.
     */
    constructor() : this(App.mainActivity)

    constructor(context: Context) : this(context, null)

    /**
     * initDSelect runs after the base constructor, so hintText and iconButton exist before any
     * later method touches them.
     */
    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        initDSelect()
    }

    /**
     * Created on first use by compOp and kept for the life of the component.
     */
    var componentOperator: BaseCompOperator? = null

    /**
     * Length in milliseconds of the open and close TranslateAnimation. applyTagAttributes replaces
     * it when animationDurationD parses as an Int; otherwise it keeps the 250 start value.
     */
    var duration: Int = 250

    /**
     * When useButtonCombo is on and this flag is false, onClick does not open the list. It follows
     * enableButtonCombo in applyTagAttributes and in setEnableButtonComboD.
     */
    var isSelectFocus: Boolean = false

    /**
     * Set to closeListD by initDSelect. openList registers it with the main activity; the popup's
     * dismiss listener and destroyComponent remove it. The attributes' onConfigChange also calls
     * it, so a configuration change closes an open list.
     */
    private var mOnConfigChangeListener: (() -> Unit)? = null

    // 기본 프로퍼티와 동작을 수정하도록 오버라이드된 프로퍼티
    private var mAttributes: DSelectAttributes? = null

    /**
     * Builds the attributes object on first call as an anonymous DSelectAttributes subclass whose
     * onConfigChange forwards to mOnConfigChangeListener, then returns the same instance on every
     * later call. attributesD returns this same object.
     */
    override fun attrs(): DSelectAttributes {
        if (mAttributes == null) {
            mAttributes = object: DSelectAttributes(this) {
                override fun onConfigChange() {
                    mOnConfigChangeListener?.let{ it() }
                }
            }
        }
        return mAttributes!!
    }

    /**
     * Set by onSizeChanged: WRAP_CONTENT when the hint label's width parameter is WRAP_CONTENT,
     * otherwise the new view width in pixels.
     */
    var m_nWidth = 0

    /**
     * Placeholder label that fills the closed view. It is shown whenever validSelectedData is
     * false.
     */
    private lateinit var hintText: DLabel

    /**
     * Plain ImageView whose background is the icon drawable. It gets a size only in onMeasure when
     * iconImageSizeList holds values; otherwise onLayout skips it.
     */
    private lateinit var iconButton: View

    /**
     * When true, onClick reports an onClick event with getRectD() to the core layer. With a button
     * combo that has no focus, it is also the only case where a click is not dropped.
     */
    override var useClickEvent = false

    /**
     * Drawable for the second buttonComboImage entry. updateBackground uses it as the view
     * background while the popup is open.
     */
    var comboBoxOpenDrawable: Drawable? = null

    /**
     * State list rebuilt by updateBackground for button combos: pressed and selected show
     * buttonComboImage[0], and any other state shows mainBackgroundImageList[0]. onClickOption
     * restores it after a pick.
     */
    var comboBoxImageStatus: StateListDrawable = StateListDrawable()

    /**
     * Vertical layout inside scrollView that holds every option and group row. The first
     * addComponent call creates it, and removeAllGroupAndOption empties it.
     */
    var linear: DSelectLinearLayout? = null

    // 팝업윈도우 관련 변수
    var scrollView: ScrollView? = null

    /**
     * Non-null only between openList and the dismiss listener, which sets it back to null. Several
     * methods (onFooterHeightChange, selectedIndexFnc, setListD) only resize or restyle the list
     * while it is set.
     */
    var popupWindow: PopupWindow? = null

    /**
     * Taken from PopupWindow.isAboveAnchor right after a dropdown is shown. makeDrawable uses it
     * to pick image index 3 instead of 1, and onClickGroup uses it to pick the update call that
     * re-anchors the popup.
     */
    var isPopupWindowUP: Boolean = false

    var selectHeader: DSelectHeader? = null

    var selectFooter: DSelectFooter? = null

    var selectMain: DSelectMain? = null

    /**
     * Popup content view. The header is inserted at index 0, then scrollView, and the footer is
     * appended last. openListFooterFirst can move the footer to the top when the list opens
     * upward.
     */
    var topLinearView: LinearLayout? = null

    /**
     * Starts as a detached DDiv. When useParentDiv is on, it is replaced by the parent DDiv, which
     * then gets the main background, the selected state and the enabled state.
     */
    var topDiv: DDiv = DDiv()

    /**
     * Pixel height of a group collapsed by groupCollapse with isAnim true, where the popup was not
     * shrunk. The next expansion in onClickGroup subtracts it and resets it to 0.
     */
    var isCollapseHeight: Int = 0

    /**
     * Width of the parent view in pixels, read in a posted runnable after layout. It stays 0 until
     * then, and the width rules in updateListLayout only use it when it is greater than 0.
     */
    var parentViewSize: Int = 0

    /**
     * Height of the last option row measured inside a group by updateListLayout. It is used as the
     * row height when group scroll views are capped or resized. 0 means no grouped option has been
     * laid out yet.
     */
    var groupFrameLayoutHeight: Int = 0

    /**
     * Height of the last ungrouped option row from updateListLayout. DSelectLinearLayout prefers
     * it over groupFrameLayoutHeight when placing option icons vertically.
     */
    var optionFrameLayoutHeight: Int = 0

    /**
     * Icon size lists hold one value, used for both width and height, or two values, width then
     * height. They are parsed from pipe-separated strings.
     */
    var optionIconImageSizeList: ArrayList<DValue> = ArrayList()

    var groupIconImageSizeList: ArrayList<DValue> = ArrayList()

    var iconImageSizeList: ArrayList<DValue> = ArrayList()

    /**
     * One ScrollView per option group, in group order. updateListLayout and popupOptionViewUI
     * index it by group position, so it must stay aligned with the DOptGroup order in
     * childComponents.
     */
    var optionGroupViewList: ArrayList<ScrollView> = ArrayList()

    /**
     * Vertical layout inside each group's ScrollView, with the same indexing as
     * optionGroupViewList. addComponentSub adds option rows to the entry at optionGroupPosition.
     */
    var optGroupLinearList: ArrayList<LinearLayout> = ArrayList()

    /**
     * Every DToggleButton found by handleOptionEvent, tagged with the position it was created for.
     * The pin limit check counts pinned toggles in this list.
     */
    var optToggleBtnList: ArrayList<DToggleButton> = ArrayList()

    /**
     * True only when the selected option was found and pushed into a non-null selectMain. onLayout
     * places selectMain when true and hintText when false.
     */
    private var validSelectedData: Boolean = false

    fun getValidSelectedData(): Boolean {
        return validSelectedData
    }

    fun setValidSelectedData(value: Boolean) {
        validSelectedData = value
    }

    /**
     * Group option row backgrounds for the normal, disabled and selected states. updateBackground
     * loads them from groupOptionImageList indices 0, 2 and 1.
     */
    var groupOptionImageBgNomal: Drawable? = null

    var groupOptionImageBgDisable: Drawable? = null

    var groupOptionImageBgSelect: Drawable? = null

    /**
     * Ungrouped option row backgrounds, loaded by updateBackground from optionImageList indices 0,
     * 2 and 1. They are only loaded when that list has at least two entries.
     */
    var optionImageBgNomal: Drawable? = null

    var optionImageBgDisable: Drawable? = null

    var optionImageBgSelect: Drawable? = null

    /**
     * Position of the selected option's group among the DOptGroup children, or -1 when the
     * selection is ungrouped or there is none.
     */
    var groupSelectedIndex: Int = -1

    /**
     * Position of the selected option: inside its group when groupSelectedIndex is 0 or more,
     * otherwise among the options addressed with group -1 by findOption. -1 means nothing is
     * selected.
     */
    var selectedIndex: Int = -1

    /**
     * Pixel width reserved for the icon, computed in onMeasure from attrs().iconWidth. onLayout
     * shifts the text right by this amount when the icon is on the left.
     */
    var iconFrameWidthPx = 0

    override val childComponents = ArrayList<DCommonCompProtocol>()

    var iconDrawable: Drawable? = null

    var iconSelectedDrawable: Drawable? = null

    /**
     * Set to true when a DOptGroup is added through addComponent. While true, popupOptionViewUI
     * skips the block that hides ungrouped rows by selected range.
     */
    var isOptionGroupItem: Boolean = false

    /**
     * Adds the hint label first and the icon view second as children of this view group. It then
     * sets default attributes (wrap-size view, 30pt icon frame, 20pt icon size and margin) and
     * makes configuration changes close the list.
     */
    private fun initDSelect() {
        var attributes: DSelectAttributes = attrs()

        // The label fills the whole view and defaults to black text until the placeholder color is
        // applied.
        hintText = DLabel().apply {
            setHeightD("100%")
            setWidthD("100%")
            setTextColor(Color.BLACK)
        }
        addView(hintText)

        iconButton = ImageView(context)
        addView(iconButton)

        attributes.width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attributes.height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        // Defaults are in HTML_PT units. applyTagAttributes overwrites each one only when the
        // matching raw attribute is present.
        attributes.iconFrameWidth = DValue(DValue.UnitType.HTML_PT, 30f, "")
        attributes.iconWidth = DValue(DValue.UnitType.HTML_PT, 20f, "")
        attributes.iconHeight = DValue(DValue.UnitType.HTML_PT, 20f, "")
        attributes.iconMargin = DValue(DValue.UnitType.HTML_PT, 20f, "")

        // Any configuration change (for example, rotation) reported through this listener closes
        // an open popup.
        mOnConfigChangeListener = {
            closeListD()
        }
    }

    /**
     * Copies the attributes of the first DOptGroup child into a new template and blanks its label,
     * because setListD sets each new group's label from the JSON. With no group child, it returns
     * a default DOptGroupAttributes.
     */
    private fun createOptGroupDesign(): DOptGroupAttributes {
        val attributes = DOptGroupAttributes()
        for (component in childComponents) {
            if (component is DOptGroup) {
                component.attributesD.copyTo(attributes)
                // optgroup의 label은 사용하지 않음
                attributes.label = ""
                break
            }
        }

        return attributes
    }

    /**
     * Finds the option used as the template for setListD, in child order: the first option inside
     * a group or the first top-level DOption, whichever comes first. It returns an empty
     * DCompDesign when there is none. option is lateinit but only read after found is set.
     */
    private fun createOptionDesign(): DCompDesign {
        lateinit var option: DOption

        var found = false
        // 디자인을 가져오기 위하여 먼저 컴포넌트 중에 optgroup중 option을 찾아보고 없으면 직접 option를 찾는다.
        for (component in childComponents) {
            if (component is DOptGroup) {
                for (item in component.childComponents) {
                    if (item is DOption) {
                        option = item
                        found = true
                        break
                    }
                }
            }
            if (found) {
                break
            }
            // For a top-level template option, each label's raw borderTopColorD string is
            // converted to an ARGB int (0 on failure) so that the copied design carries the border
            // color.
            if (component is DOption) {
                option = component
                found = true
                var label : DLabel? = null

                for (item in option.childComponents) {
                    if (item is DLabel) {
                        label = item
                        if(label.attrs().style.borderTopColorD != null){
                            label.attrs().borderTopColor = Util.convertRGBAStringToARGBInt(label.attrs().style.borderTopColorD, 0)
                        }
                    }
                }

                break
            }
        }

        // Without a template option, every row built by setListD comes from a default design.
        if (!found) {
            return DCompDesign()
        }

        return DCompDesign.createCompDesign(option)
    }

    /**
     * Builds a new DOption from the template and attaches the toggle pin listener, using groupPos
     * as the tag for its toggle buttons. setListD passes a running count across all JSON items
     * here.
     */
    private fun createOptionView(design: DCompDesign, groupPos: Int): DOption {

        val compProtocol = design.makeComponent()
        val option = compProtocol as DOption

        handleOptionEvent(option, groupPos)

        return option
    }

    private fun drawBackgroundImage(
        canvas: Canvas,
        alpha: Float,
        srcRect: RectF,
        srcBitmapShader: BitmapShader,
        ofsetX: Float,
        offsetY: Float
    ) {
        // Delegates to Util with this component's attributes, passing the source rect and the
        // bitmap shader of the background image.
        Util.drawBackgroundImage(context, attrs(), canvas, alpha, srcRect, srcBitmapShader, ofsetX, offsetY)
    }

    private fun drawBorder(canvas: Canvas, alpha: Float, compRect: RectF){
        Util.drawBorder(context, attributesD, canvas,alpha,compRect)
    }

    private fun drawBackgroundNinePatch(canvas: Canvas, ninePatchDrawable: NinePatchDrawable) {
        ninePatchDrawable.draw(canvas)
    }

    /**
     * A non-blank placeholderWeight takes priority over the weight passed in, so the placeholder
     * keeps its own weight when the common font weight is applied.
     */
    private fun setFontWeight(fontWeight: String) {
        hintText.setFontWeightD(attrs().placeholderWeight.takeIf { !it.isNullOrBlank() } ?: fontWeight)
    }

    /**
     * Slides the popup content up from one popup height below into place. It does nothing while an
     * animation is running, when useAnimation is off, or when no popup exists.
     */
    private fun showAnimation() {
        val animation = popupWindow?.contentView?.animation
        // True only while an animation on the content view has started and not yet ended, so
        // repeated opens do not restart the slide.
        var inAnimation = animation?.hasStarted() == true && !animation.hasEnded()

        if (!inAnimation && attrs().useAnimation && popupWindow != null) {
            // Starts shifted down by the popup height and ends at 0. For example, a 400 px popup
            // starts 400 px lower and rises into view over duration ms.
            val animationSet = TranslateAnimation(0f, 0f, popupWindow!!.height.toFloat(), 0f).apply {
                duration = this@DSelect.duration.toLong()
                // fillAfter keeps the final translation after the animation ends, and
                // onAnimationEnd reports onAnimationOpen to the core layer.
                fillAfter = true
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        onAnimationOpenD()
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            popupWindow!!.contentView.startAnimation(animationSet)
        }
    }

    /**
     * Clears the list before setListD rebuilds it. The DSelectMain, header and footer are kept,
     * and every other child component is destroyed.
     */
    private fun removeAllGroupAndOption() {
        var main: DSelectMain? = null
        selectFooter = null
        selectHeader = null
        for (component in childComponents) {
            if (component is DSelectMain) {
                main = component
                continue
            } else if (component is DSelectHeader) {
                selectHeader = component
                continue
            } else if (component is DSelectFooter) {
                selectFooter = component
                continue
            }
            // Only options and groups reach this call; main, header and footer skip it through
            // continue.
            component.destroyComponent()
        }
        // After clearing, only the main component is re-added. setListD adds the header and footer
        // back after the new options, so they end up after them in childComponents.
        childComponents.clear()
        main?.let {
            childComponents.add(it)
        }
        linear?.let {
            it.removeAllViews()
        }
    }

    /**
     * Copy of the JSON items last given to setListD. While it is non-null, selectedItemD answers
     * from this data instead of the option components.
     */
    var arrSetListData: Array<String>? = null

    /**
     * Height of the last ungrouped option in updateListLayout; each DOptGroup resets it to -1.
     * openList only scrolls to the selection when it is not -1.
     */
    var itemHeight = -1

    private fun updateIconImage(bitmap: Drawable?) {
        iconButton.background = bitmap
    }

    /**
     * Index of the group that addComponentSub adds options to, which is the most recently added
     * group. setListD resets it to -1 and raises it for each new group label.
     */
    var optionGroupPosition = -1

    /**
     * One icon ImageView per option row, in creation order, with grouped and ungrouped rows mixed.
     * optionSelectBgChange indexes it with the flat position from findOptionIndexChangePos.
     */
    var optionImageViewList = ArrayList<ImageView>()

    var groupImageViewList = ArrayList<ImageView>()

    /**
     * Group icon drawables: index 0 is used when a group is collapsed, 1 when it is expanded and 2
     * when the group is disabled.
     */
    var groupImageDrawableList = ArrayList<Drawable?>()

    var selectChangeEventName: String = ""

    /**
     * One-shot flag: when set, the next onSelectChangeD call skips the core event and clears the
     * flag. setSelectedIndexNoEventD sets it.
     */
    var noEvent : Boolean = false

    /**
     * For each DToggleButton directly inside a DDiv of the option, this installs a pin-limit
     * listener on the option, tags the toggle with position and records it in optToggleBtnList.
     */
    private fun handleOptionEvent(option: DOption, position: Int) {

        for (item in option.childComponents) {
            if (item is DDiv) {
                for (innerItem in item.childComponents) {
                    if (innerItem is DToggleButton) {

                        // The listener returns false to refuse a toggle when maxPinCount pinned
                        // toggles already exist, and true otherwise. A toggle that is already
                        // pinned is always allowed, so it can be unpinned. A null maxPinCount
                        // means there is no limit.
                        option.optionListner = object : DOption.OptionListner {
                            override fun onToggleClick(_toggle: DToggleButton) : Boolean {
                                val maxPinCount = attrs().maxPinCount
                                if (maxPinCount != null ){
                                    var currentPinCount = 0
                                    val maxCount = maxPinCount.toInt()
                                    // Counts pinned toggles (toggleIndexD == 1) in list order. For
                                    // example, with maxPinCount 2 and pinned tags 0 and 3,
                                    // clicking tag 5 reaches a count of 2 and is refused, while
                                    // clicking tag 3 matches itself first and is allowed.
                                    for(j in optToggleBtnList) {
                                        if(j.toggleIndexD == 1) {
                                            if(j.getTag() == _toggle.getTag()) {
                                                // 자기자신 제외
                                                return true
                                            }
                                            currentPinCount++
                                            if(currentPinCount >= maxCount) {
                                                return false
                                            }
                                        }
                                    }
                                }
                                return true
                            }
                        }
                        // The tag is compared with getTag equality in the pin check, so it
                        // identifies a toggle by the position it was created with.
                        innerItem.setTag(position)
                        optToggleBtnList.add(innerItem)
                    }
                }
            }
        }
    }

    /**
     * Turns a clicked option into the index stored as selectedIndex. With no group, it counts only
     * top-level DOption children. With a group, it returns the position inside that group and
     * stores the group's order in tempGroupSelectIndex as a side effect. It returns null when not
     * found.
     */
    private fun findOptionIndex(group: DOptGroup?, option: DOption): Int? {
        if (group == null) {
            var index = -1
            for (component in childComponents) {
                if (component is DOption) {
                    index += 1
                    if (option == component) {
                        return index
                    }
                }
            }
        } else {
            // Inside the matching group, every child component is counted, not only DOption
            // instances, when finding the position.
            var optionIndex = -1
            var groupPos = -1

            for (component in childComponents) {
                if (component is DOptGroup) {
                    groupPos += 1
                    if (component == group) {
                        for (item in component.childComponents) {
                            optionIndex += 1
                            if (item == option) {
                                // onClickOption reads and resets this right after the call, so the
                                // group position only has to survive until then.
                                tempGroupSelectIndex = groupPos
                                return optionIndex
                            }
                        }
                    }
                }
            }
        }

        // null tells onClickOption and the event methods that the option is not in this select.
        return null
    }

    /**
     * Maps a (group, option) pair to the option's flat position across all rows. This matches the
     * order of optionImageViewList. Example: children [A, B, G{o1, o2}] give A(-1,0)→0, B(-1,1)→1,
     * o1(0,0)→2, o2(0,1)→3. It returns -1 when nothing matches.
     */
    private fun findOptionIndexChangePos(groupPosition: Int, optionPosition: Int): Int {
        var groupIndex = -1
        var optionIndex = -1
        var itemCount = -1

        for (component in childComponents) {
            if (component is DOption) {
                optionIndex += 1
                itemCount += 1

                if (groupPosition == groupIndex && optionPosition == optionIndex ) {
                    return itemCount
                }
            } else if (component is DOptGroup) {
                groupIndex += 1
                // Each group restarts the option counter and advances the group counter. Top-level
                // options keep the current group number, which is -1 only before the first group.
                optionIndex = -1

                for (item in component.childComponents) {
                    optionIndex += 1
                    itemCount += 1
                    if (item is DOption) {
                        if (groupPosition == groupIndex && optionPosition == optionIndex) {
                            return itemCount
                        }
                    }
                }
            }
        }
        return -1
    }

    /**
     * Uses the same (group, option) addressing as findOptionIndexChangePos but returns the DOption
     * itself, or null. Group -1 reaches only top-level options that come before the first group.
     */
    private fun findOption(groupPos: Int, optionPos: Int): DOption? {
        var optionIndex = -1
        var groupIndex = -1

        for (component in childComponents) {
            if (component is DOption) {
                optionIndex += 1

                if (groupPos == groupIndex && optionPos == optionIndex) {
                    return component
                }
            } else if (component is DOptGroup) {
                groupIndex += 1
                optionIndex = -1
                for (item in component.childComponents) {
                    optionIndex += 1
                    if ((item is DOption)) {
                        if (groupPos == groupIndex && optionPos == optionIndex) {
                            return item
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Group position handed from findOptionIndex to onClickOption; -1 when not in use.
     */
    var tempGroupSelectIndex = -1

    /**
     * Used when the dropdown opened above its anchor: it applies listBackgroundimage[1] as the
     * list background and moves the footer to the top of the popup content.
     */
    private fun openListFooterFirst(isShowed: Boolean, compThis: DSelect) {
        if (isShowed && compThis.selectFooter != null) {
            // The footer is detached first, because adding a view that already has a parent throws
            // an IllegalStateException.
            compThis.topLinearView?.removeView(compThis.selectFooter)
        }

        // Clearing the background first makes the following setBackground a real change, even when
        // the same drawable instance is returned.
        compThis.topLinearView?.setBackground(null)
        compThis.topLinearView?.setBackground(
            DResourceManager.getImageResource(
                compThis.attrs().listBackgroundimage[1],
                compThis.attrs().bgNinePatch
            )
        )

        if (isShowed && compThis.selectFooter != null) {
            compThis.topLinearView?.addView(compThis.selectFooter, 0)
        }
    }

    /**
     * Used for a list that opens below its anchor: it applies listBackgroundimage[0] and moves the
     * footer back to the end of the popup content.
     */
    private fun openListFooterLast(isShowed: Boolean, compThis: DSelect) {
        if (isShowed && compThis.selectFooter != null) {
            compThis.topLinearView?.removeView(compThis.selectFooter)
        }

        compThis.topLinearView?.setBackground(null)
        compThis.topLinearView?.setBackground(
            DResourceManager.getImageResource(
                compThis.attrs().listBackgroundimage[0],
                compThis.attrs().bgNinePatch
            )
        )

        if (isShowed && compThis.selectFooter != null) {
            compThis.topLinearView?.addView(compThis.selectFooter)
        }
    }

    /**
     * Walks nested DDivs and gives every DLabel the normal (enabled) style. Other view types are
     * left alone.
     */
    private fun labelNormalColorRecursive(component: View?) {
        if (component is DDiv) {
            for (item in component.children) {
                labelNormalColorRecursive(item)
            }
        } else if (component is DLabel) {
            labelNormalColor(component)
        }
    }

    /**
     * Enables the label, reapplies its normal font weight when one is set, and reapplies its own
     * autofit setting.
     */
    private fun labelNormalColor(component: DLabel) {
        component.setEnableD(true)
        component.attrs().style.fontWeightArray.normalStr?.let {
            component.setFontWeightD(it)
        }
        component.setAutofitD(component.attrs().autoFit)
    }

    private fun labelDisableColorRecursive(component: View?) {
        if (component is DDiv) {
            for (item in component.children) {
                labelDisableColorRecursive(item)
            }
        } else if (component is DLabel) {
            labelDisableColor(component)
        }
    }

    /**
     * Same as labelNormalColor except that the label is disabled, so it draws with its disabled
     * color. It still applies the normal font weight.
     */
    private fun labelDisableColor(component: DLabel) {
        component.setEnableD(false)
        component.attrs().style.fontWeightArray.normalStr?.let {
            component.setFontWeightD(it)
        }
        component.setAutofitD(component.attrs().autoFit)
    }

    /**
     * Fills labels from one JSON item. Layout components are walked recursively, and each DLabel
     * with a non-empty keyD gets the value of that key.
     */
    private fun setupKeyValueToComponent(compProtocol: DCommonCompProtocol, jsonItem: JSONObject) {
        var innerStr = ""

        if (compProtocol is DCommonLayoutProtocol) {
            val layoutProtocol = compProtocol as? DCommonLayoutProtocol
            layoutProtocol?.let {
                for (innerItem in it.childComponents) {
                    setupKeyValueToComponent(innerItem, jsonItem)
                }
            }
        } else if (compProtocol is DLabel) {
            val labelAttrs = compProtocol.attrs()
            // 키값을 사용한다면
            if (labelAttrs.keyD.length > 0) {
                // 키값에 해당하는 값이 없다면 공백문자열
                try {
                    // When the key is missing, the exception is logged and the label text becomes
                    // the empty string.
                    innerStr = jsonItem.getString(labelAttrs.keyD)
                } catch (e: JSONException) {
                    DLog.exception(this, e)
                }
                labelAttrs.text = innerStr
                compProtocol.text = innerStr
            }
        }
    }

    /**
     * Sizes every row and the popup. It sets each group's, option's, header's and footer's layout
     * parameters, adds up the visible list height and the widest row, sizes icons, caps scroll
     * views and finally resizes the popup window. It needs every child component to have layout
     * parameters already, which happens once it is added to a frame or layout.
     */
    private fun updateListLayout() {
        val width = this.width
        val height = this.height

        // Local countdown copy: only the first itemShowCount top-level rows (group headers or
        // ungrouped options) add to listHeight. For example, itemShowCount 3 with 40 px rows gives
        // 120 px however many options exist. Options inside groups do not count down.
        var itemShowCount = attrs().itemShowCount
        val groupShowCount = attrs().groupShowCount
        var groupIndex = -1


        var popupWidth = 0
        var listHeight = 0
        var footerHeight = 0
        var headerHeight = 0

        for (comp in this.childComponents) {
            if (comp is DOptGroup) {
                groupIndex += 1

                val widthD = comp.attributesD.width
                val heightD = comp.attributesD.height

                // A non-empty listWidth gives every row the same fixed width. Otherwise the width
                // is resolved against this view's width.
                if(attrs().listWidth.orgString.length > 0) {
                    comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                } else {
                    comp.layoutParams.width = Util.convertDWidthHeightToPx(context, widthD, width)
                }

                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                // A group resets itemHeight, so center or visible scrolling in openList only uses
                // the height of an ungrouped option that comes after every group.
                itemHeight = -1
                popupWidth = Math.max(popupWidth, comp.layoutParams.width)

                // A non-null attribute with a countdown of 0 adds nothing more. A null attribute
                // adds every header height.
                if (attrs().itemShowCount != null) {
                    if (itemShowCount != null) {
                        if (itemShowCount > 0) {
                            listHeight += comp.layoutParams.height
                            itemShowCount -= 1
                        }
                    }
                } else {
                    listHeight += comp.layoutParams.height
                }

                // Only expanded groups add their option heights to the list height; collapsed
                // groups still size their rows.
                var groupExpended = comp.getExpendState()

                var findIndex = 0
                for (option in comp.childComponents) {

                    val optionComp = option as DOption

                    val optionWidthD = optionComp.attributesD.width
                    val optionHeightD = optionComp.attributesD.height


                    val compPadding = Rect()
                    compPadding.left = Util.convertDValueToPx(context, optionComp.attributesD.paddingLeft, measuredWidth)
                    compPadding.top = Util.convertDValueToPx(context, optionComp.attributesD.paddingTop, measuredWidth)
                    compPadding.right = Util.convertDValueToPx(context, optionComp.attributesD.paddingRight, measuredWidth)
                    compPadding.bottom = Util.convertDValueToPx(context, optionComp.attributesD.paddingBottom, measuredWidth)


                    // Padding is applied from the option's attributes only while the view's own
                    // left or right padding is still 0, so it is set once and not reapplied on
                    // later passes.
                    if((compPadding.right > 0 && optionComp.paddingRight == 0) || (compPadding.left > 0 && optionComp.paddingLeft == 0)) {
                        optionComp.setPadding(compPadding.left, compPadding.top, compPadding.right, compPadding.bottom)
                    }
                    if(attrs().listWidth.orgString.length > 0) {
                        optionComp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        optionComp.layoutParams.width = Util.convertDWidthHeightToPx(context, optionWidthD, width)
                    }
                    optionComp.layoutParams.height =
                        Util.convertDWidthHeightToPx(context, optionHeightD, height)

                    popupWidth = Math.max(popupWidth, optionComp.layoutParams.width)

                    // With groupShowCount set and more options than that count, only the first
                    // groupShowCount rows add height. Later rows set the group's scroll view to
                    // rows × row height, and the cap below trims it back. Example: 5 rows of 40
                    // px, count 3: 120 px is added, the scroll view reaches 160 px, then the cap
                    // sets 120 px.
                    if (groupExpended) {

                        // groupShowCount 값 처리를 위해 groupExpended 조건안에서 검사
                        if(groupShowCount != null) {
                            // option 의 총 개수가 groupShowCount 보다 큰 경우
                            if(comp.childComponents.size > groupShowCount) {
                                // findIndex 는 0부터 증가하기때문에 groupShowCount 보다 작은 경우는
                                // option 의 높이를 더해준다.
                                if(findIndex < groupShowCount) {
                                    listHeight += optionComp.layoutParams.height
                                } else {
                                    // groupShowCount 보다 크거나 같은 경우는
                                    // scrollView(optionGroupViewList) 의 높이를
                                    // findIndex 값과 option 높이를 곱한 값으로 설정한다.
                                    optionGroupViewList.get(groupIndex).layoutParams.height = groupFrameLayoutHeight * findIndex
                                }
                            } else {
                                listHeight += optionComp.layoutParams.height
                            }
                        } else {
                            listHeight += optionComp.layoutParams.height
                        }
                    }

                    findIndex += 1
                    // Read as the row height by the groupShowCount branch on the next option, and
                    // later by onClickGroup and the cap below.
                    groupFrameLayoutHeight = optionComp.layoutParams.height
                    optionComp.visibility = View.VISIBLE
                }
            } else if (comp is DOption) {
                val widthD = comp.attributesD.width
                val heightD = comp.attributesD.height

                // For ungrouped options, useParentDiv (once the parent width is known) takes
                // priority, then listWidth, then full width in a bottom-sheet popup, then the
                // option's own width.
                if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        if (attrs().enablePopup) {
                            comp.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        } else {
                            comp.layoutParams.width =
                                Util.convertDWidthHeightToPx(context, widthD, width)
                        }
                    }
                }

                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                // Records the last ungrouped option's height. openList uses it as the row height
                // when scrolling to the selection.
                itemHeight = comp.layoutParams.height
                popupWidth = Math.max(popupWidth, comp.layoutParams.width)

                if (attrs().itemShowCount != null) {
                    if (itemShowCount != null) {
                        if (itemShowCount > 0) {
                            listHeight += comp.layoutParams.height
                            itemShowCount -= 1
                        }
                    }
                } else {
                    listHeight += comp.layoutParams.height

                }

                optionFrameLayoutHeight = comp.layoutParams.height
                // Turns a mouse button press followed by a release on the same row into
                // callOnClick. The press stores the row's toString() through setIdD, and the
                // release compares against it. Returning false lets other handlers still see the
                // event.
                comp.setOnGenericMotionListener { v, event ->
                    if (event?.action == MotionEvent.ACTION_BUTTON_PRESS) {
                        setIdD(v.toString())
                    }
                    if (event?.action == MotionEvent.ACTION_BUTTON_RELEASE && getIdD()?.equals(v.toString()) == true) {
                        comp.callOnClick()
                    }
                    return@setOnGenericMotionListener false
                }
            } else if (comp is DSelectHeader) {
                val widthD = comp.attributesD.width
                val heightD = comp.attributesD.height

                // Header and footer fill the width in bottom-sheet mode. Otherwise they follow the
                // same parent-width, listWidth and own-width order as ungrouped options.
                if (attrs().enablePopup) {
                    comp.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width =
                            Util.convertDWidthHeightToPx(context, widthD, width)
                    }
                }
                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                popupWidth = Math.max(popupWidth, comp.layoutParams.width)

                headerHeight = comp.layoutParams.height
            } else if (comp is DSelectFooter) {
                val widthD = comp.attributesD.width
                val heightD = comp.attributesD.height

                if (attrs().enablePopup) {
                    comp.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width =
                            Util.convertDWidthHeightToPx(context, widthD, width)
                    }
                }
                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                popupWidth = Math.max(popupWidth, comp.layoutParams.width)

                footerHeight = comp.layoutParams.height
            }
        }


        // Icon sizes apply to every option icon: one value gives a square, two values give width
        // then height. An empty size list leaves the current parameters unchanged.
        optionImageViewList.forEach { imageView ->
            if (optionIconImageSizeList.isNotEmpty()) {
                if (optionIconImageSizeList.size == 1) {

                    val widthValue = optionIconImageSizeList[0]
                    val heightValue = optionIconImageSizeList[0]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)
                } else {
                    val widthValue = optionIconImageSizeList[0]
                    val heightValue = optionIconImageSizeList[1]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)

                }
            }
        }

        groupImageViewList.forEach { imageView ->
            if (groupIconImageSizeList.isNotEmpty()) {
                if (groupIconImageSizeList.size == 1) {

                    val widthValue = groupIconImageSizeList[0]
                    val heightValue = groupIconImageSizeList[0]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)
                } else {
                    val widthValue = groupIconImageSizeList[0]
                    val heightValue = groupIconImageSizeList[1]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)

                }
            }
        }


        // The outer scroll view gets listHeight only when itemShowCount is above 0. Otherwise it
        // keeps the WRAP_CONTENT height it was added with.
        scrollView?.apply {
            var popup: ScrollView? = this
            if(attrs().itemShowCount != null && (attrs().itemShowCount ?: 0) > 0) {
            } else {
               popup = null
            }

            popup?.let {
                val params = it.layoutParams
                params.height = listHeight
                it.layoutParams = params
            }
        }


        // Caps each group scroll view at groupShowCount rows. For example, 3 rows of 40 px allow
        // at most 120 px, and shorter views are left alone.
        if(groupShowCount != null && groupFrameLayoutHeight > 0 && groupShowCount > 0) {
            var changeScrollView = linear?.children
            changeScrollView?.forEach { child ->
                if (child is ScrollView) {
                    val defaultHeight = groupFrameLayoutHeight * groupShowCount
                    if (child.layoutParams.height > defaultHeight) {
                        val params = child.layoutParams
                        params.height = defaultHeight
                        child.layoutParams = params
                    }
                }
            }
        }

        // A bottom-sheet popup spans the device width, while a dropdown takes the widest row. The
        // height is list plus header plus footer. runCatching discards any exception from resizing
        // the window.
        popupWindow?.apply {
            runCatching {
                if (attrs().enablePopup) {
                    setWidth(DDeviceManager.deviceWidthPixels)
                } else {
                    setWidth(popupWidth)
                }
                setHeight(listHeight + footerHeight + headerHeight)
                update()

            }
        }
    }

    /**
     * Syncs the closed view with the selection: it shows the hint and hides selectMain when there
     * is no index, no main component or no matching option. Otherwise it copies the option's key
     * values into selectMain, shows it and refreshes backgrounds.
     */
    private fun updateSelectedOptionData() {
        if (selectedIndex < 0) {
            validSelectedData = false
            hintText.visibility = View.VISIBLE
            if(selectMain != null) selectMain!!.visibility = View.INVISIBLE
        }
        else if (selectMain == null)
        {
            validSelectedData = false
            hintText.visibility = View.VISIBLE
            if(selectMain != null) selectMain!!.visibility = View.INVISIBLE
        }
        else {
            // findOption addresses the option with the group index, so a grouped choice needs
            // groupSelectedIndex set before this runs.
            val option = findOption(groupSelectedIndex, selectedIndex)
            if (option != null) {
                val selectedOptionData = option.keyValueList
                selectMain?.setKeyValueList(selectedOptionData)
                validSelectedData = true
                hintText.visibility = View.INVISIBLE
                selectMain?.visibility = View.VISIBLE
                updateBackground()
            } else {
                validSelectedData = false
                hintText.visibility = View.VISIBLE
                selectMain?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Receives child components. The first call builds the popup view tree (scrollView, linear,
     * topLinearView), so openList returns early until something has been added. Each supported
     * type is recorded in childComponents, told its parent through onAddedLayout and attached
     * where the popup expects it. Other types are not attached.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        if (scrollView == null) {
            scrollView = ScrollView(context)
        }
        if (linear == null) {
            linear = DSelectLinearLayout(context)
            linear!!.orientation = LinearLayout.VERTICAL
            scrollView!!.addView(linear, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        if (topLinearView == null) {
            topLinearView = LinearLayout(context)
            topLinearView!!.orientation = LinearLayout.VERTICAL
            topLinearView!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            topLinearView!!.addView(scrollView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // DSelectMain goes into this view itself, the header goes to the top of the popup content,
        // the footer to its end, and options and groups go into linear.
        when (_comp) {
            is DSelectMain -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectMain = _comp
                addView(_comp)
            }
            is DSelectHeader -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectHeader = _comp
                topLinearView!!.addView(_comp, 0)
            }
            is DSelectFooter -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectFooter = _comp
                topLinearView!!.addView(_comp)
            }
            is DOption -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)

                // The frame lets the option icon ImageView overlap the row.
                // DSelectLinearLayout.onLayout places that icon.
                var frameLayout = FrameLayout(context)
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                frameLayout.addView(_comp)

                var optionImg = ImageView(context)
                frameLayout.addView(optionImg)
                optionImageViewList.add(optionImg)
                linear!!.addView(frameLayout)
            }
            is DOptGroup -> {
                // The new group becomes the target of later addComponentSub calls.
                optionGroupPosition++

                isOptionGroupItem = true

                var optGroupLinear = DSelectLinearLayout(context)
                optGroupLinear.orientation = LinearLayout.VERTICAL
                optGroupLinear!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                var optGroupScrollView = ScrollView(context)
                optGroupScrollView.addView(optGroupLinear, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)

                optGroupLinearList.add(optGroupLinear)
                optionGroupViewList.add(optGroupScrollView)

                childComponents.add(_comp)
                _comp.onAddedLayout(this)

                var frameLayout = FrameLayout(context)
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                frameLayout.addView(_comp)

                var groupOpenImg = ImageView(context)
                frameLayout.addView(groupOpenImg)
                groupImageViewList.add(groupOpenImg)

                linear!!.addView(frameLayout)

                // The group's scroll view is added right after its header frame. onClickGroup
                // finds a group's options by taking the first ScrollView after its frame.
                linear!!.addView(optGroupScrollView)
            }
        }
        // Runs after every addition, so a selection set before its option exists is shown once
        // that option arrives.
        updateSelectedOptionData()
    }

    /**
     * Adds an option row to the layout of the group at optionGroupPosition, which is the most
     * recently added group. At least one group must have been added first: with none, reading
     * index -1 below throws.
     */
    fun addComponentSub(_optGroup:DOptGroup, _option: DOption) { //optgroup 하위 option 일때
        var frameLayout = FrameLayout(context)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        frameLayout.addView(_option)
        var optionImg = ImageView(context)
        frameLayout.addView(optionImg)
        optionImageViewList.add(optionImg)

        if(!optGroupLinearList.isEmpty() && optGroupLinearList.size > 0) {
            // The option row goes inside the group's own layout, so its visibility and height
            // follow the group's scroll view.
            optGroupLinearList.get(optionGroupPosition).addView(frameLayout)
        }

        val optGroupLinear = optGroupLinearList.get(optionGroupPosition)
        for (child in optGroupLinear.children) {
            if (child is DOption) {
            }
        }
        updateSelectedOptionData()
    }

    /**
     * After the base attributes are applied, this pushes the placeholder text and color into the
     * hint label, aligns it by textAlign and the style's vertical alignment, then refreshes text
     * colors and backgrounds.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        hintText.setTextD(attrs().placeholderText)
        if(attrs().placeholderColorD != null) {
            hintText.setColorD(attrs().placeholderColorD!!)
        }
        // style is read with !!, so the attributes must carry a style object here.
        hintText.gravity = Util.makeGravity(attrs().textAlign, attrs().style!!.verticalAlign)
        updateTextColor()
        updateBackground()
    }

    /**
     * Converts the raw string attributes (names ending in D) into typed values on the attributes
     * object. Each conversion runs only when its raw value is present, so missing attributes keep
     * their defaults. It finishes by redrawing the hint.
     */
    override fun applyTagAttributes() {
        super.applyTagAttributes()

        with(attrs()) attributes@{
            hintText.setDTextAttributes(attrs())

            // Only a true value is pushed to the hint label here; false is stored but not
            // forwarded.
            autofitD?.let {
                try {
                    this.autoFit = it.toBoolean()
                    if (this.autoFit) {
                        setAutofitD(this.autoFit)
                    }
                } catch (t: Throwable) {
                }
            }

            formatterD?.let {
                this.formatter = Util.convertStringToInt(this.formatterD, 0) ?: 0
            }

            pointNumD?.let {
                this.pointNum = Util.convertStringToInt(this.pointNumD, 0) ?: 0
            }

            with(style){
                // Font size falls back to 10pt when the string cannot be parsed.
                fontSizeD?.let {
                    this@attributes.fontSize =
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10.0f)
                }
                textAlignD?.let {
                    this@attributes.textAlign = LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
                }
            }

            attrs().placeholderTextD?.let {
                this.placeholderText = it
            }
            this.placeholderTextAlignD?.let {
                this.placeholderTextAlign =
                    LeftCenterRight.getType(it, LeftCenterRight.LEFT) ?: LeftCenterRight.LEFT
            }
            this.placeholderVerticalAlignD?.let {
                this.placeholderVerticalAlign = TopMiddleBottom.getType(it, TopMiddleBottom.MIDDLE)
            }
            this.placeholderColorD?.let {
                attrs().placeholderColor = Util.convertRGBAStringToARGBInt(attrs().placeholderColorD, null)
            }
            // The placeholder weight becomes the hint's only font weight entry, which also
            // overrides setFontWeight further down.
            this.placeholderWeightD?.let {
                this.placeholderWeight = it
                hintText.setFontWeightArrayD(arrayOf(it))
            }


            // Empty icon paths are ignored, so they cannot clear an icon set earlier.
            this.iconImgD?.let { if (0 < it.length) attrs().iconImg = it}
            this.iconSelectedImgD?.let { if (0 < it.length) attrs().iconSelectedImg = it}

            this.iconWidthD?.let{attrs().iconWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconHeightD?.let{attrs().iconHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconMarginD?.let{attrs().iconMargin = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconFrameWidthD?.let{attrs().iconFrameWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT)}
            this.iconAlignD?.let{attrs().iconAlign = LeftRight.getType(it, LeftRight.RIGHT) ?: LeftRight.RIGHT}

            // The tag's selectedIndex applies only while the attribute is still -1. A later
            // re-application does not overwrite a selection made at run time.
            if (this.selectedIndexD != null && attrs().selectedIndex == -1) {
                attrs().selectedIndex = Util.convertStringToInt(this.selectedIndexD, -1) ?: -1
                this@DSelect.selectedIndex = attrs().selectedIndex
            }
            this.selectedColorD?.let{ attrs().selectedColor = Util.convertRGBAStringToARGBInt(attrs().selectedColorD, 0) }
            // List attributes use | as separator: for example "a.png|b.png" becomes two entries.
            // The item and group show counts below are skipped when blank, and otherwise become
            // null when not numeric.
            this.selectedBackgroundImageD?.let{ attrs().selectedBackgroundImageList = ArrayList(attrs().selectedBackgroundImageD!!.split("|")) }

            (if (this.itemShowCountD?.isBlank()  == true) null else this.itemShowCountD)?.let{ attrs().itemShowCount = Util.convertStringToInt(attrs().itemShowCountD, null) }
            (if (this.groupShowCountD?.isBlank()  == true) null else this.groupShowCountD)?.let{ attrs().groupShowCount = Util.convertStringToInt(attrs().groupShowCountD, null) }

            this.enablePopupD?.let{ attrs().enablePopup = Util.convertStringToBoolean(attrs().enablePopupD, false) }

            this.iconImageListD?.let{attrs().iconImageList = ArrayList(attrs().iconImageListD!!.split("|"))}
            this.symbolIconImgD?.let{attrs().symbolIconImg = attrs().symbolIconImgD!!}

            this.iconImagePositionD?.let{attrs().iconImagePosition = ArrayList(attrs().iconImagePositionD!!.split("|"))}
            this.iconImagePositionD?.let{attrs().iconImagePosition = ArrayList(attrs().iconImagePositionD!!.split("|"))}
            // Each non-blank piece becomes an HTML_PT value: "20|10" gives width 20 and height 10,
            // while "20" gives one value that onMeasure uses for both sides.
            iconImageSizeD?.let{attrs().iconImageSize = ArrayList(attrs().iconImageSizeD!!.split("|"))
                if(attrs().iconImageSize.isNotEmpty()){
                    iconImageSizeList.clear()
                    iconImageSizeList.addAll(attrs().iconImageSize.filter { it.isNotBlank() }.map {
                        DValue.createWithString(it, DValue.UnitType.HTML_PT)
                    })
                }else if(!it.isBlank()){
                    iconImageSizeList.clear()
                    val tempValue = DValue.createWithString(it, DValue.UnitType.HTML_PT)
                    iconImageSizeList.add(tempValue)
                    iconImageSizeList.add(tempValue)
                }else{
                    DLog.i(this@DSelect, "iconImageSizeD invalid : "  + it)
                }
            }


            this.groupIconImageListD?.let {
                attrs().groupIconImageList = ArrayList(it.split("|"))
                // Group icon drawables are loaded right away, so popupOptionViewUI and
                // onClickGroup can assign them without loading.
                groupImageDrawableList = Util.arrayListDrawable(attrs().groupIconImageList, false)
            }
            this.groupIconImagePositionD?.let{attrs().groupIconImagePosition = ArrayList(attrs().groupIconImagePositionD!!.split("|"))}
            (groupIconImageSizeD)?.let{attrs().groupIconImageSize = ArrayList(it.split("|"))
                if(attrs().groupIconImageSize.isNotEmpty()){
                    groupIconImageSizeList.clear()
                    groupIconImageSizeList.addAll(attrs().groupIconImageSize.filter { it.isNotBlank() }.map {
                        // Group and option icon sizes default to 10pt for a piece that cannot be
                        // parsed.
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
                    })
                }
            }


            optionIconImageListD?.let{attrs().optionIconImageList = ArrayList(attrs().optionIconImageListD!!.split("|"));}
            optionIconImagePositionD?.let{attrs().optionIconImagePosition = ArrayList(attrs().optionIconImagePositionD!!.split("|"));}
            (optionIconImageSizeD)?.let{attrs().optionIconImageSize = ArrayList(it.split("|"))
                if(attrs().optionIconImageSize.isNotEmpty()){
                    optionIconImageSizeList.clear()
                    optionIconImageSizeList.addAll(attrs().optionIconImageSize.filter { it.isNotBlank() }.map{
                        DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
                    })
                }
            }
            listPositionYD?.let{attrs().listPositionY = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)}

            this.listBackgroundimageD?.let{attrs().listBackgroundimage = ArrayList(it.split("|")) }
            this.mainBackgroundImageListD?.let{attrs().mainBackgroundImageList = ArrayList(it.split("|")) }

            this.useParentDivD?.let{this.useParentDiv = it.toBoolean() }
            this.optionImageListD?.let{attrs().optionImageList = ArrayList(it.split("|")) }
            // Group row images fall back to optionImageListD only when groupOptionImageListD is
            // absent.
            this.groupOptionImageListD?.let{attrs().groupOptionImageList = ArrayList(it.split("|")) }
                ?: attrs().optionImageListD?.let { attrs().groupOptionImageList = ArrayList(it.split("|")) }
            this.useButtonComboD?.let{attrs().useButtonCombo = Util.convertStringToBoolean(it, false) }
            // With enableButtonCombo true, the view starts selected and focused, so onClick opens
            // the list. False leaves the combo closed to clicks unless useClickEvent is set.
            this.enableButtonComboD?.let{attrs().enableButtonCombo = Util.convertStringToBoolean(it, false)
                if(attrs().enableButtonCombo){
                    isSelected  = true
                    isSelectFocus = true
                }else{
                    isSelected  = false
                    isSelectFocus = false
                }
            }
            this.buttonComboImageD?.let{attrs().buttonComboImage = ArrayList(it.split("|")) }


            //비활성화 시, 글자색 변경으로 강제 설정
            this.disableTextColor?.let{
                // The disabled text color is forced into the style's color array, so disabled
                // labels use it.
                val temp = it.toInt()
                style.colorArray.disabled = temp
            }

            this.listAlignD?.let {
                try {
                    // An unknown alignment makes getType return null, the !! throws, and the error
                    // is logged while listAlign keeps its earlier value.
                    attrs().listAlign = LeftRight.getType(it)!!
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "listAlignD invalid : "  + t)
                }
            }
            this.listWidthD?.let{attrs().listWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)}

            // Format is "group|option": "1|2" selects the third option of the second group. Both
            // parts must be integers, because toInt throws otherwise. With fewer than two parts,
            // the indices are unchanged.
            this.groupSelectIndexD?.let {
                attrs().groupSelectIndex = ArrayList(it.split("|"))
                if (attrs().groupSelectIndex.size > 1) {
                    groupSelectedIndex = attrs().groupSelectIndex[0].toInt()
                    this@DSelect.selectedIndex = attrs().groupSelectIndex[1].toInt()
                }
            }

            //attributes 공통 style
            style.fontWeightArray.normalStr?.let {
                // Stores the typed weight and also applies it to the hint, unless a placeholder
                // weight is set.
                fontWeight = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL) ?: NormaBoldItalic.NORMAL
                this@DSelect.setFontWeight(it)
            }
            style.letterSpacingD?.let{letterSpacing = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0.0f)}
            style.fontStyleD?.let{fontStyle = NormaBoldItalic.getType(it, NormaBoldItalic.NORMAL) ?: NormaBoldItalic.NORMAL}
            style.textDecorationD?.let {
                try {
                    textDecoration = NoneUndrLine.getType(it)!!
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "textDecorationD invalid : "  + t)
                }
            }
            this.lineSpacingD?.let{ this@DSelect.setLineSpacingD(it) }

            this.useAnimationD?.let{this.useAnimation = it.toBoolean()}
            // A duration that does not parse as an Int is logged and duration keeps its previous
            // value.
            this.animationDurationD?.let {
                try {
                    this.animationDuration = it
                    duration = this.animationDuration.toInt()
                } catch (t: Throwable) {
                    DLog.e(this@DSelect, "animationDurationD invalid : "  + t)
                }
            }
            // An unparsable opacity keeps the previous bgOpacity.
            this.bgOpacityD?.let{this.bgOpacity = Util.convertStringToFloat(it, this.bgOpacity) ?: this.bgOpacity}
            this.selectOptionVisibleD?.let {attrs().selectOptionVisible = Util.convertStringToBoolean(it, true) }
            this.selectOptionCenterD?.let{attrs().selectOptionCenter = Util.convertStringToBoolean(it, true) }
            this.listScrollTopD?.let{attrs().listScrollTop  = Util.convertStringToBoolean(it, false) }
            // A value that does not parse gives null, which turns off the pin limit in
            // handleOptionEvent.
            this.maxPinCountD?.let{ attrs().maxPinCount = Util.convertStringToInt(it, null)}

        }


        hintText.drawComponentD()


    }

    companion object {
        // 애니메이션 기본 지속시간 (ms)
        private const val DEFAULT_ANIMATION_DURATION = 250
    }

    /**
     * Creates the operator on first use and returns the same one afterwards.
     */
    override fun compOp(): BaseCompOperator {
        if (componentOperator == null) {
            componentOperator = BaseCompOperator()
        }
        return componentOperator!!
    }

    /**
     * Closes the popup without clearing the reference. The dismiss listener installed by openList
     * sets popupWindow to null.
     */
    fun closeListD() {
        dismiss()
    }

    fun getAutofitD(): Boolean {
        return attrs().autoFit;
    }

    /**
     * 배경 색상 적용
     * @param canvas Canvas
     * @param radius Float
     * @param _boundsF RectF
     * @return Unit
     */
    fun drawBackgroundColor(canvas: Canvas, radius: Float, _boundsF: RectF) {
        Util.drawBackgroundColor(attrs(), canvas, radius, _boundsF)
    }

    /**
     * 배경 이미지 적용
     * @param imgPath String
     * @return Drawable
     */
    fun drawableImage(imgPath: String, attrs: DBaseAttributes): Drawable {
        // Wraps an image path in a Drawable that clips a bitmap or draws a nine-patch inside the
        // border radius and then draws the border. Image types other than bitmap and nine-patch
        // produce a drawable that only draws the border.
        val drawable = DResourceManager.getImageResource(imgPath, attrs.bgNinePatch)
        var bgNinePatchDrawable: NinePatchDrawable? = null
        var bgBitmapShader: BitmapShader? = null
        var bgBitmapWidth = 0f
        var bgBitmapHeight = 0f
        // Bitmaps are drawn through a CLAMP shader, and their pixel size is passed to
        // Util.drawBackgroundImage as its last two arguments.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (bitmap != null) {
                bgBitmapShader = BitmapShader(
                    bitmap,
                    Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP
                )
                bgBitmapWidth = bitmap.width.toFloat()
                bgBitmapHeight = bitmap.height.toFloat()
            }
        } else if (drawable is NinePatchDrawable) {
            bgNinePatchDrawable = drawable
        }
        // The radius is read from attrs() at each draw, so a changed borderRadius shows on the
        // next redraw without rebuilding the drawable.
        return object : Drawable() {
            override fun draw(canvas: Canvas) {
                // The radius is converted to pixels and passed to both the image and the border
                // helpers.
                val radius = Util.convertDValueXVRToPx(context, this@DSelect.attrs().borderRadius)
                val rect = RectF(
                    bounds.left.toFloat(),
                    bounds.top.toFloat(),
                    bounds.right.toFloat(),
                    bounds.bottom.toFloat()
                )
                val shader = bgBitmapShader
                val bitmapWidth = bgBitmapWidth
                val bitmapHeight = bgBitmapHeight
                val ninePatchDrawable = bgNinePatchDrawable
                if (shader != null) {
                    drawBackgroundImage(canvas, radius.toFloat(), rect, shader, bitmapWidth, bitmapHeight)
                } else if (ninePatchDrawable != null) {
                    // A nine-patch needs its bounds set to the drawable's bounds before drawing,
                    // or it draws at its previous size.
                    ninePatchDrawable.bounds = bounds
                    drawBackgroundNinePatch(canvas, ninePatchDrawable)
                }
                drawBorder(canvas, radius.toFloat(), rect)
            }

            /**
             * Alpha and color filters are ignored, and the drawable always reports itself as
             * translucent.
             */
            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(filter: ColorFilter?) {}
            override fun getOpacity(): Int {
                return PixelFormat.TRANSLUCENT
            }
        }
    }

    /**
     * 배경 투명도
     * @return String
     */
    fun getBgOpacityD(): String {
        return attrs().bgOpacity.toString();
    }

    /**
     * 속성
     * @return DBaseAttributes
     */
    override val attributesD: DBaseAttributes get() {
        // Exposes the same attributes object that attrs() returns, typed as DBaseAttributes.
        return attrs();
    }

    /**
     * 지정색
     * @return String
     */
    override fun getColorD(): String = hintText.getColorD();

    fun getDisableTextColorD(): String {
        // Returns an empty string when no disabled text color has been set.
        return attrs().disableTextColor?.let { Util.convertRGBIntToRGBString(it) } ?: ""
    }

    /**
     * 버튼콤보 활용
     * @return Boolean
     */
    fun getEnableButtonComboD(): Boolean {
        return attrs().enableButtonCombo
    }

    /**
     * 팝업 사용 유무
     * @return Boolean
     */
    fun getEnablePopupD(): Boolean {
        return attrs().enablePopup
    }

    // region Getter
    /**
     * 버튼 콤보 이미지
     * @return Array<String>
     */
    fun getButtonComboImageD(): Array<String> {
        // Each list getter copies into a new array, so callers can change the result without
        // touching the attributes.
        val list = arrayListOf<String>()
        for (item in attrs().buttonComboImage)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지
     * @return Array<String>
     */
    fun getGroupIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupIconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getGroupIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupIconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getGroupIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupIconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 그룹 옵션 이미지
     * @return Array<String>
     */
    fun getGroupOptionImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().groupOptionImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 선택된 데이타의 Index 값(그룹, 옵션 순) : 선택된 데이타가 없으면 -1
     * @return Array<String>
     */
    fun getGroupSelectIndexD(): Array<String> {
        // Returns [group, option]: for example ["-1", "3"] is the fourth ungrouped option, and
        // ["-1", "-1"] means nothing is selected.
        val arr = arrayListOf<String>()
        arr.add(groupSelectedIndex.toString());
        arr.add(selectedIndex.toString());
        return arr.toTypedArray()
    }

    /**
     * 그룹 아이템 표시 개수
     * @return Int
     */
    fun getGroupShowCountD(): Int {
        return attrs().groupShowCount ?: 0
    }

    /**
     * 아이콘 정렬
     * @return String
     */
    fun getIconAlignD(): String {
        return attrs().iconAlign.str
    }

    /**
     * 아이콘 이미지 높이
     * @return String
     */
    fun getIconHeightD(): String {
        return attrs().iconHeight.orgString
    }

    /**
     * 아이콘 이미지 목록
     * @return Array<String>
     */
    fun getIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().iconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 아이콘 이미지
     * @return String
     */
    fun getIconImgD(): String {
        return attrs().iconImg
    }

    /**
     * 아이콘간 간격 값
     * @return String
     */
    fun getIconMarginD(): String {
        return attrs().iconMargin.orgString
    }

    /**
     * 아이콘 선택시 이미지
     * @return String
     */
    fun getIconSelectedImg(): String {
        return attrs().iconSelectedImg
    }

    /**
     * 아이콘 이미지 너비
     * @return String
     */
    fun getIconWidthD(): String {
        return attrs().iconWidth.orgString
    }

    /**
     * 특정 위치(index)에 해당하는 DOption의 정보를 JSON 문자열로 반환합니다.
     *
     * 반환 JSON 형식은 아래와 같습니다.
     * {"group":"","data":{"key1":"value1"}}
     * // 또는
     * {"group":"optionGroupLabel","data":{"key1":"value1"}}
     *
     * - 지정한 index에 해당하는 DOption이 존재하지 않을 경우 빈 문자열("")을 반환합니다.
     *
     * @param index 접근할 DOption의 인덱스
     * @return index에 해당하는 DOption 정보를 JSON 문자열로 반환. 해당하는 DOption이 없으면 빈 문자열("") 반환
     */
    fun getItemByIndexD(index: Int): String {
        // Looks up with group -1, so only top-level options before the first group can be
        // returned. An index outside those options gives "".
        val dOption: DOption =
            findOption(-1, index) ?: return "";

        // The group label comes from the option's parent layout when that parent is a DOptGroup.
        val parent = dOption.compParentLayout
        return when (parent) {
            // optGroup 자식일 때와 아닐 때를 분기합니다.
            is DOptGroup -> {
                "{\"group\":\"${parent.attrs().label}\"," +
                        "\"data\":${dOption.keyValueListAsJsonString}}"
            }

            else ->
                "{\"group\":\"\",\"data\":${dOption.keyValueListAsJsonString}}"
        }
    }

    /**
     * 아이템 개수(그룹의 서브 아이템도 개수에 포함됨)
     * @return Int
     */
    fun getItemCountD(): Int {
        // Each group adds all of its child components to the count, and each top-level option adds
        // one. Header, footer and main add nothing.
        var cnt: Int = 0;
        for (child in childComponents) {
            when (child) {
                is DOptGroup -> {
                    cnt += child.childComponents.size;
                }

                is DOption -> {
                    cnt += 1;
                }
            }
        }
        return cnt;
    }

    /**
     * 리스트 표출 아이템 개수
     * @return Int
     */
    fun getItemShowCountD(): Int {
        return attrs().itemShowCount ?: 0;
    }

    /**
     * 리스트 배경 이미지
     * @return Array<String>
     */
    fun getListBackgroundimageD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().listBackgroundimage)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 모든 옵션(그룹 내부 옵션 포함)을 {group, data} 형태의 JSON 문자열 배열로 반환
     *
     * @return 옵션별 JSON 문자열 배열
     */
    @Throws(JSONException::class)
    fun getListD(): Array<String> {
        // 결과를 표시할 문자열 빌더 생성
        val resultBuilder = StringBuffer("[")

        // 플래그 변수로 첫 번째 항목 여부 확인
        var isFirst: Boolean = true

        // 자식 컴포넌트 순회
        for (child in childComponents) {
            // Builds one JSON text with an object per option in child order and then parses it
            // with JSONArray. The keys group and data are written without quotes, which the
            // org.json parser accepts. A keyValueListAsJsonString that is not valid JSON makes the
            // parse throw JSONException.
            if (child is DOptGroup) {
                // 그룹 컴포넌트 처리
                val groupText = child.attrs()?.label ?: ""

                // 그룹 내의 모든 자식 DOption 처리
                for (subChild in child.childComponents) {
                    if (subChild is DOption) {
                        // 첫 번째 항목이 아닌 경우 쉼표 추가
                        if (!isFirst) {
                            resultBuilder.append(",")
                        } else {
                            isFirst = false
                        }

                        // 그룹과 자식 항목을 함께 표시
                        resultBuilder.append("{group:\"")
                        // JSONObject.quote escapes the label, and the outer quotes it adds are cut
                        // off, because the builder has already written them.
                        resultBuilder.append(JSONObject.quote(groupText).let { it.substring(1, it.length - 1) })
                        resultBuilder.append("\",data:")
                        // 그룹 내부 DOption 정보 추가
                        resultBuilder.append(subChild.keyValueListAsJsonString)
                        resultBuilder.append("}")
                    }
                }
            } else if (child is DOption) {
                // 첫 번째 항목이 아닌 경우 쉼표 추가
                if (!isFirst) {
                    resultBuilder.append(",")
                } else {
                    isFirst = false
                }

                // 그룹이 없는 리스트 아이템 추가
                resultBuilder.append("{group:\"")
                // Ungrouped options get an empty group string, the same shape selectedItemD and
                // getItemByIndexD produce.
                resultBuilder.append("\",data:") // 그룹 없음
                resultBuilder.append(child.keyValueListAsJsonString)
                resultBuilder.append("}")
            }
        }

        // The closing bracket also makes an empty list parse as an empty array.
        resultBuilder.append("]");

        // 최종 결과를 문자열 배열로 반환
        return jsonArrayToStringArray(JSONArray(resultBuilder.toString()))
    }

    /**
     * 리스트 보여지는 위치 y 고정화
     * @return String
     */
    fun getListPositionYD(): String {
        return attrs().listPositionY.orgString
    }

    /**
     * 콤보 열기 배경 이미지 리스트
     * @return Array<String>
     */
    fun getMainBackgroundImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().mainBackgroundImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 최대 행 수
     * @return Int
     */
    fun getMaxLineD(): Int {
        return attrs().maxLine
    }

    /**
     * 옵션 아이콘 이미지 리스트
     * @return Array<String>
     */
    fun getOptionIconImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImageList)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 아이콘 이미지 위치
     * @return Array<String>
     */
    fun getOptionIconImagePositionD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImagePosition)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 아이콘 이미지 사이즈
     * @return Array<String>
     */
    fun getOptionIconImageSizeD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionIconImageSize)
            list.add(item)
        return list.toTypedArray()
    }

    /**
     * 옵션 이미지 목록
     * @return Array<String>
     */
    fun getOptionImageListD(): Array<String> {
        val list = arrayListOf<String>()
        for (item in attrs().optionImageList)
            list.add(item)
        return list.toTypedArray()
    }

    // endregion

    /**
     *
     * @return Unit
     */
    override fun destroyComponent() {
        // Removes the configuration listener too, so a destroyed select is no longer closed by, or
        // kept alive through, the activity.
        super.destroyComponent();
        App.mainActivity.removeOnConfigChangeListener(mOnConfigChangeListener)
    }

    /**
     * 팝업 뒤 배경을 bgOpacity 값만큼 어둡게 처리
     */
    fun PopupWindow.dimBehind() {
        // Dims the screen behind the popup by bgOpacity, where 0 leaves it clear and 1 makes it
        // fully dark. It must run after the popup is shown, because only then is the content's
        // root view attached with WindowManager layout parameters.
        val container = contentView.rootView
        val wm =
            contentView.context.getSystemService(
                Context.WINDOW_SERVICE
            ) as WindowManager
        // Adds FLAG_DIM_BEHIND to the popup window's own parameters and applies them through
        // WindowManager.updateViewLayout.
        val p = container.layoutParams as WindowManager.LayoutParams
        p.flags = p.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        p.dimAmount = attrs().bgOpacity
        wm.updateViewLayout(container, p)
    }

    /**
     * 팝업 닫기
     * @param doClear Boolean 닫은 뒤 팝업 참조를 해제할지 여부
     */
    fun dismiss(doClear: Boolean = false) {
        // Bottom-sheet popups with animation slide out through hideAnimation and close when it
        // ends. Other popups close at once. With doClear, the reference is also dropped here
        // instead of waiting for the dismiss listener.
        if (popupWindow != null) {
            if (attrs().enablePopup && attrs().useAnimation) {
                hideAnimation(doClear)
            } else {
                popupWindow?.dismiss()
                if (doClear) {
                    popupWindow = null
                }
            }
        }
    }

    val placeholderTextAlignD: String
        get() = attrs().placeholderTextAlign.str

    val placeholderTextD: String
        get() = attrs().placeholderText

    val placeholderVerticalAlignD: String
        get() = attrs().placeholderVerticalAlign.str

    val placeholderWeightD: String
        get() = attrs().placeholderWeight

    val selectOptionCenterD: Boolean
        get() = attrs().selectOptionCenter

    val selectedBackgroundImage: Array<String>
        get() {
            val arr = mutableListOf<String>()
            for (i in attrs().selectedBackgroundImageList) {
                arr.add(i)
            }
            return arr.toTypedArray()

        }

    val selectedColorD: String
        get() = Util.convertRGBIntToRGBString(attrs().selectedColor)

    val selectedIndexD: Int
        get() = attrs().selectedIndex

    val selectedItemD: String
        get() {
            // Returns the selected item as a JSON string, or "" when nothing is selected.
            if (selectedIndex == -1) {
                return ""
            }
            // Without setListD data, the selected option component builds the string, using its
            // parent group's label when it has one.
            if (arrSetListData == null) {
                val _optionComp = findOption(groupSelectedIndex, selectedIndex) ?: return ""
                return if (_optionComp.compParentLayout != null && _optionComp.compParentLayout is DOptGroup) {
                    val optGroup = _optionComp.compParentLayout as DOptGroup
                    "{\"group\":\"" + optGroup.attrs().label + "\",\"data\":" + _optionComp.keyValueListAsJsonString + "}"
                } else {
                    "{\"group\":\"\",\"data\":" + _optionComp.keyValueListAsJsonString + "}"
                }
            } else {
                var txt = ""
                var index = -1
                var groupIndex = -1
                var groupInnerIndex = -1
                // Items without a group are counted by index; grouped items by group and position within it
                for (itemData in arrSetListData!!) {
                    val obj = JSONObject(itemData)
                    val group = obj.getString("group")
                    // Grouped JSON entries advance the group counters only when a grouped
                    // selection exists. A new group starts when the label differs from the
                    // previous grouped label. Ungrouped entries advance index instead.
                    if (group.isNotEmpty()) {
                        if (groupSelectedIndex > -1) {
                            if (txt != group) {
                                groupInnerIndex = 0
                                groupIndex++
                                txt = group
                            } else {
                                groupInnerIndex++
                            }
                        }
                    } else {
                        index++
                    }
                    // Example: entries ["", "A", "A", "B"] with group 0 and option 1 return the
                    // second "A" entry, while group -1 and option 0 return the first ungrouped
                    // entry.
                    if (if (groupSelectedIndex == -1) (selectedIndex == index) else (groupSelectedIndex == groupIndex && selectedIndex == groupInnerIndex)) {
                        return itemData
                    }
                }
                // When no entry matches, a fixed object with empty group and data is returned
                // instead of "".
                return "{\"group\":\"\",\"data\":\"\"}"
            }
        }

    val useButtonComboD: Boolean
        get() = attrs().useButtonCombo

    val useParentDivD: String
        get() = attrs().useParentDiv.toString()

    /**
     * Collapses the first other group that is expanded, using onClickGroup with isAnim true, which
     * records the collapsed height instead of shrinking the popup. It returns true when such a
     * group was found.
     */
    fun groupCollapse(_optGroup: DOptGroup): Boolean {
        linear?.let { linear ->
            val linearChildren = linear.children
            linearChildren?.let { linearChilderArr ->
                for (linearChildFrame in linearChilderArr) {
                    // Reset before each frame is checked, so only the collapse triggered here is
                    // left in isCollapseHeight when the method returns.
                    isCollapseHeight = 0
                    if (linearChildFrame is FrameLayout) {
                        val group = linearChildFrame as ViewGroup
                        val groupChildren = group.children
                        for (g in groupChildren) {
                            // Example: with group A (3 rows of 40 px) open and B (2 rows) about to
                            // expand, A's 120 px is recorded here. B's expansion then changes the
                            // popup by 80 - 120 = -40 px in a single update.
                            if ((g is DOptGroup) && (_optGroup != g) && (g).getExpendState()) {
                                onClickGroup(g, true)
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Slides the popup content down by its own height, then dismisses, optionally clears the
     * reference and reports onAnimationClose. While another animation is running, the call does
     * nothing and the popup stays open.
     */
    fun hideAnimation(isNull: Boolean) {
        // The test passes when there is no animation or it has not started or has ended. Only a
        // running animation blocks the close.
        if (popupWindow?.contentView?.animation?.hasStarted()?.and(!popupWindow?.contentView?.animation?.hasEnded()!!) != true) {
            popupWindow?.let { popup ->
                val animation = TranslateAnimation(0f, 0f, 0f, popup.height.toFloat())
                animation.duration = duration.toLong()
                // fillAfter keeps the content off-screen until the dismiss at the end of the
                // animation, so it does not jump back before the window closes.
                animation.fillAfter = true
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationStart(animation: Animation?) {}

                    // The dismiss runs in the animation end callback, so the open window and its
                    // listener stay active for the whole slide.
                    override fun onAnimationEnd(animation: Animation?) {
                        this@DSelect.popupWindow?.dismiss()
                        if (isNull) {
                            this@DSelect.popupWindow = null
                        }
                        onAnimationCloseD()
                    }
                })
                popup.contentView.startAnimation(animation)
            }
        }
    }

    /**
     * Overridden with an empty body, so this component does not reorder child drawing.
     */
    override fun invalidateDrawingOrder() {}

    /**
     * Public overloads that only act on DLabel and call the private version; any other view or
     * component is ignored. They do not descend into DDivs.
     */
    fun labelDisableColor(optionComp: View) {
        if (optionComp is DLabel) {
            labelDisableColor(optionComp)
        }
    }

    fun labelDisableColor(optionComp: DCommonCompProtocol) {
        if (optionComp is DLabel) {
            labelDisableColor(optionComp)
        }
    }

    fun labelNormalColor(optionComp: View) {
        if (optionComp is DLabel) {
            labelNormalColor(optionComp)
        }
    }

    fun labelNormalColor(optionComp: DCommonCompProtocol) {
        if (optionComp is DLabel) {
            labelNormalColor(optionComp)
        }
    }

    /**
     * Enables the label and applies its pressed text color and pressed font weight when each is
     * defined. optionSelectBgChange uses it to mark the selected row.
     */
    fun labelPressedColor(optionComp: View) {
        if (optionComp is DLabel) {
            optionComp.setEnableD(true)
            optionComp.attrs().style.colorArray.pressed()?.let {
                optionComp.setTextColor(it.toInt())
            }
            optionComp.attrs().style.fontWeightArray.pressedStr?.let {
                optionComp.setFontWeightD(it)
            }
            optionComp.setAutofitD(optionComp.attrs().autoFit)
        }
    }

    /**
     * Builds the main background state list from image paths: index 0 normal, 1 pressed or
     * selected when the list opens downward, 3 when it opens upward, and 2 disabled. Missing
     * indices give null state drawables, and an empty path list gives null.
     */
    fun makeDrawable(_arrList: Array<String>, attrs: DBaseAttributes): StateListDrawable? {
        val imageList = mutableListOf<Drawable>()
        _arrList.forEach {
            imageList.add(drawableImage(it, attrs))
        }
        if (imageList.isEmpty()) return null
        val drawable = StateListDrawable()

        // Example: with paths [n, p, d, u] and isPopupWindowUP true, pressed and selected show u.
        // With false they show p.
        if (!isPopupWindowUP) {
            val pressedDrawable = imageList.getOrNull(1)
            val selectedDrawable = imageList.getOrNull(1)
            // 눌렸을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            // 선택되었을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        } else {
            val pressedDrawable = imageList.getOrNull(3)
            val selectedDrawable = imageList.getOrNull(3)
            // 눌렸을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            // 선택되었을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        }

        // States are added in the order a StateListDrawable matches them: pressed, selected,
        // disabled, then the wildcard. A pressed disabled view therefore still shows the pressed
        // image.
        val disableDrawable = imageList.getOrNull(2)
        // 사용불가시 이미지
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), disableDrawable)

        val normalDrawable = imageList.getOrNull(0)
        // 기본 이미지
        drawable.addState(StateSet.WILD_CARD, normalDrawable)

        return drawable

    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun onAnimationCloseD() {
        // Animation events are only reported when the component has a view id (viewIdD above -1).
        // The same guard is used by the other report methods except onSelectChangeD.
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onAnimationClose",
                "",
                attrs().tagId
            )
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun onAnimationOpenD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onAnimationOpen",
                "",
                attrs().tagId
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val selectComp = this
        // With useParentDiv and a DDiv parent, that parent becomes topDiv and gets the main
        // background and selected state.
        if (attrs().useParentDiv && parent != null && (parent is DDiv)) {
            if (attrs().useParentDiv) {
                topDiv = parent as DDiv
                (parent as? View)?.let {
                    val compParent = it
                    // The parent width is read in a post so that it is taken after layout.
                    // updateBackground then moves the background to the parent div.
                    topDiv.post {
                        selectComp.parentViewSize = compParent.width
                        selectComp.updateBackground()
                    }
                }


            }
        }
    }

    override fun onClick(view: View?) {
        // Util.isDoubleClick(100) drops a click that follows another one too closely.
        if (Util.isDoubleClick(100)) return

        // A button combo without focus does not open, and without useClickEvent the click is
        // dropped entirely.
        if (attrs().useButtonCombo && !isSelectFocus) {
            if (!useClickEvent) return
        } else {
            val imm = (App.globalState.mainActivity?.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as? InputMethodManager)
            // Waits 200 ms before opening when the input method reports it is accepting text, and
            // posts with no wait otherwise. onOpen is reported before the list is built.
            val imeDelay: Long = if (imm?.isAcceptingText ?: false) 200 else 0
            App.globalState.mainHandler.postDelayed({
                onOpenD()
                openList()
            }, imeDelay)
        }
        // Reported for every click that gets this far, whether or not the list opens.
        if (useClickEvent)
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onClick",
                getRectD(),
                attrs().tagId
            )

    }

    fun onClickFooter() {
        onFooterClickD()
    }

    fun onHeaderClickD() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onHeaderClick","",attrs().tagId)
    }

    fun onFooterClickD() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onFooterClick","",attrs().tagId)
    }

    /**
     * The index is sent as a string, so a null index from findOptionIndex is sent as "null".
     */
    fun onItemButtonClickD(_key: String, _index : Int?) {
        val _jItem = JSONObject().apply {
            put("nIndex",_index.toString())
            put("sKey",_key)
        }
        if (attrs().viewIdD > -1) Util.callCoreMethod(
            attrs().viewIdD, attrs().componentIdD, "onItemButtonClick", _jItem.toString(),attrs().tagId
        )
    }

    fun onItemToggleClickD(_key: String, _index : Int?, _tIndex : Int) {
        val _jItem = JSONObject().apply {
            put("nIndex",_index.toString())
            put("sKey",_key)
            put("iIndex",_tIndex.toString())
        }
        if (attrs().viewIdD > -1) Util.callCoreMethod(
            attrs().viewIdD, attrs().componentIdD, "onItemToggleClick", _jItem.toString(),attrs().tagId
        )
    }

    fun onItemToggleMaxCount() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onItemToggleMaxCount","",attrs().tagId)
    }

    /**
     * Header and footer height changes only relayout while the popup exists. Row sizes, popup size
     * and row styles are redone in that order.
     */
    fun onFooterHeightChange() {
        if (popupWindow != null) {
            updateListLayout()
            popupOptionViewUI()
        }
    }

    fun onHeaderHeightChange() {
        if (popupWindow != null) {
            updateListLayout()
            popupOptionViewUI()
        }
    }

    fun onClickHeader() {
        onHeaderClickD()
    }

    /**
     * A button inside an option only reports onItemButtonClick and keeps the current selection. A
     * plain row click selects the option, updates the closed view, closes the list and reports
     * onSelectChange.
     */
    fun onClickOption(group: DOptGroup?, _option: DOption, _isBtnClick : Boolean, _strBtnKey : String) {
        if(_isBtnClick) {
            onItemButtonClickD(_strBtnKey, findOptionIndex(group, _option))
        } else {
            // An option that is not found changes nothing and reports nothing.
            val idx = findOptionIndex(group, _option)
            if (idx != null) {
                attrs().selectedIndex = idx
                selectedIndex = idx

                // For a grouped option, findOptionIndex has just left the group position in
                // tempGroupSelectIndex. It is copied and cleared so that it does not carry over to
                // the next lookup.
                if (group != null) {
                    groupSelectedIndex = tempGroupSelectIndex
                    tempGroupSelectIndex = -1
                }
                else {
                    groupSelectedIndex = -1     // index가 아닌 일반 -1을 대입
                }

                // Runs before dismiss, so the closed view shows the new choice while the close
                // animation plays.
                updateSelectedOptionData()

                requestLayout()
                dismiss()
                onSelectChangeD()
                // A button combo gets its state list background back, replacing the open image set
                // while the popup was shown.
                if (attrs().useButtonCombo) this.background = comboBoxImageStatus
            }
        }
    }

    fun onCloseD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,attrs().componentIdD, "onClose", "", attrs().tagId)
        }
    }

    /**
     * Flips a group's expanded state, finds its scroll view in linear and resizes that view and
     * the popup by the rows shown. It switches the group icon between drawables 0 and 1. With
     * isAnim, a collapse leaves the popup size to the next expansion through isCollapseHeight.
     */
    fun onClickGroup(_optGroup: DOptGroup, isAnim : Boolean) {
        val state = _optGroup.getExpendState()
        _optGroup.setExpendState(!state)
        var groupChildCount = _optGroup.childComponents.size

        var isBreak = false
        var groupImageView : ImageView? = null
        // Walks linear in order. groupImageView is reassigned for each frame, so when the matching
        // scroll view is reached it holds the icon of the frame directly before it, which is the
        // group's own.
        for (view in linear?.children ?: emptySequence()) {
            var findDefaultLayout = view
            if(view is FrameLayout) {
                view.children.forEach { view1 ->
                    if (view1 is DOptGroup) { // 옵션 부분 검색
                        findDefaultLayout = view1
                    }
                    if (view1 is ImageView) {
                        groupImageView = view1
                    }
                }
            }
            // Finding the group arms isBreak. The first ScrollView after it is the group's option
            // list, and the loop stops there. A group with no children changes no sizes.
            if(_optGroup == findDefaultLayout) { // Group 확인
                isBreak = true
            }
            else if(isBreak && groupChildCount > 0) { // OptionList
                if(view is ScrollView) {
                    var scrollHeight : Int = 0
                    if(_optGroup.getExpendState()) {

                        // The expanded icon is used only when at least two group icon views exist
                        // and drawable 1 is loaded.
                        if(groupImageViewList.size > 1
                            && groupImageDrawableList.getOrNull(1) != null
                            && groupImageView != null) {
                            groupImageView?.background = groupImageDrawableList[1]
                        }

                        // Expanded height is groupShowCount rows when the group has more options
                        // than that, otherwise WRAP_CONTENT. Example: 5 options, groupShowCount 3,
                        // 40 px rows give 120 px.
                        view.updateLayoutParams {
                            val showCount = attrs().groupShowCount ?: groupChildCount
                            if(groupChildCount > showCount) {
                                groupChildCount = showCount
                                height = groupChildCount * groupFrameLayoutHeight
                            } else {
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        }
                        // Popup growth uses the capped row count: 3 rows at 40 px add 120 px.
                        scrollHeight = groupChildCount * groupFrameLayoutHeight
                        // New height of the option scroll view once the group is expanded
                        val scrollViewHeight = scrollView?.let {
                            // With itemShowCount above 0, the outer scroll view grows by the same
                            // amount. Otherwise it becomes MATCH_PARENT and follows the popup.
                            if ((attrs().itemShowCount ?: 0) > 0) it.layoutParams.height + scrollHeight else null
                        } ?: ViewGroup.LayoutParams.MATCH_PARENT

                        if (scrollHeight > 0) {
                            // Subtracts a collapse recorded by groupCollapse, so the popup changes
                            // once by the net amount.
                            if(isCollapseHeight != 0) {
                                scrollHeight -= isCollapseHeight
                                isCollapseHeight = 0
                            }
                            popupWindow?.let { popup ->
                                runCatching {
                                    val popupHeight = popup.height + scrollHeight
                                    val scope : CoroutineScope = CoroutineScope(Dispatchers.Main)

                                    // A popup above its anchor is updated with the anchor so that
                                    // it is placed again against this view at its new height. A
                                    // popup below only changes size.
                                    if(isPopupWindowUP) {
                                        popup.update(this, 0,0,popup.width, popupHeight)
                                        scope.launch {
                                            scrollView?.updateLayoutParams { height = scrollViewHeight }
                                            findDefaultLayout.requestLayout()
                                        }
                                    }else {
                                        scrollView?.updateLayoutParams { height = scrollViewHeight }
                                        popup.update(popup.width,popupHeight)
                                        scope.launch {
                                            findDefaultLayout.requestLayout()
                                        }
                                    }

                                }.onFailure {e ->
                                    DLog.e(this, "popupWindow exception : ${e.message}")
                                }
                            }
                        }
                    }
                    else {
                        // The collapsed icon is used only when drawable 0 is loaded and a group
                        // icon view was found.
                        if(groupImageViewList.isNotEmpty() && groupImageDrawableList.isNotEmpty()
                            && groupImageDrawableList[0] != null
                            && groupImageView != null) {
                            groupImageView?.background = groupImageDrawableList[0]
                        }

                        if(attrs().groupShowCount != null
                            && groupChildCount > attrs().groupShowCount!!) {
                            groupChildCount = attrs().groupShowCount!!
                        }

                        // Shrink amount is the capped row count times the row height, the same
                        // amount an expansion adds.
                        scrollHeight = groupChildCount * groupFrameLayoutHeight
                        if(scrollView != null
                            && attrs().itemShowCount != null) {
                            // The outer scroll view only has a fixed height to shrink when
                            // itemShowCount is above 0.
                            if(attrs().itemShowCount!! > 0) {
                                scrollView!!.updateLayoutParams {
                                    height -= scrollHeight
                                }
                            }
                        }

                        if(scrollHeight > 0) {
                            popupWindow?.let { popup ->
                                runCatching {
                                    val popupHeight = popup.height - scrollHeight

                                    (popup.contentView.parent as View).animation = null
                                    popup.contentView.animation = null

                                    // Running animations on the content are cleared first. Without
                                    // isAnim the popup shrinks now; with it, only the height is
                                    // recorded for the next expansion.
                                    if(!isAnim) {
                                        if (isPopupWindowUP) {
                                            popup.update(this, 0, 0, popup.width, popupHeight)
                                        } else {
                                            popup.update(popup.width, popupHeight)
                                        }
                                    }else{
                                        isCollapseHeight = scrollHeight
                                    }
                                }
                            }
                            // The relayout is posted on the main dispatcher, so it runs after this
                            // click handling returns.
                            CoroutineScope(Dispatchers.Main).launch {
                                findDefaultLayout.requestLayout()
                            }
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Reports the toggle with the option's index and the toggle's index, then shows or hides the
     * option's DEL buttons. Unpinned (index 0) shows them, except on the selected option, and any
     * other index hides them.
     */
    fun onClickToggleOption(group: DOptGroup?, _option: DOption, _toggle: DToggleButton, _strBtnKey: String) {
        val nIdx = findOptionIndex(group, _option)
        val toggleAttrs = _toggle.attrs()
        onItemToggleClickD(_strBtnKey, nIdx, toggleAttrs.toggleIndex)

        _option.childComponents.forEach { comp ->
            if (comp is DDiv) {
                for(div in comp.children){
                    if(div is DButton){
                        if(div.attrs().keyD.uppercase() == "DEL"){
                            // DEL buttons are found by keyD, compared case-insensitively, among
                            // the direct children of each DDiv in the option.
                            if(toggleAttrs.toggleIndex == 0) {
                                val selectDOption = findOption(groupSelectedIndex, selectedIndex)
                                if(selectDOption == _option){
                                    continue
                                }

                                div.visibility = View.VISIBLE
                            }else{
                                div.visibility = View.INVISIBLE
                            }

                        }
                    }
                }
            }

        }

    }

    /**
     * Places the hint label or the selected main view at the padding origin and places the icon
     * inside its frame on the left or the right. Text colors are refreshed last.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        val iw = iconButton.measuredWidth
        val ih = iconButton.measuredHeight

        /* 타이틀 */
        if (!validSelectedData) {
            // Children that did not get a positive measured size are not laid out.
            if ((hintText.measuredWidth > 0 && hintText.measuredHeight > 0)) {
                // With the icon on the left, the text moves right by the icon frame width.
                if(attrs().iconAlign == LeftRight.LEFT) { /* 왼쪽 */
                    hintText.layout(
                        paddingLeft + iconFrameWidthPx,
                        paddingTop,
                        paddingLeft + hintText.measuredWidth + iconFrameWidthPx,
                        paddingTop + hintText.measuredHeight
                    )
                }else { /* 오른쪽 */
                    hintText.layout(
                        paddingLeft,
                        paddingTop,
                        paddingLeft + hintText.measuredWidth,
                        paddingTop + hintText.measuredHeight
                    )
                }
            }
        } else {
            selectMain?.takeIf { it.measuredWidth > 0 && it.measuredHeight > 0 }?.let {
                if(attrs().iconAlign == LeftRight.LEFT) { /* 왼쪽 */
                    it.layout(
                        paddingLeft + iconFrameWidthPx,
                        paddingTop,
                        paddingLeft + it.measuredWidth + iconFrameWidthPx,
                        paddingTop + it.measuredHeight
                    )
                }else{  /* 오른쪽 */
                    it.layout(
                        paddingLeft,
                        paddingTop,
                        paddingLeft + it.measuredWidth,
                        paddingTop + it.measuredHeight
                    )
                }
            }
        }

        /* 아이콘 */
        if ((iw > 0 && ih > 0)) {
            // The icon is centered in its frame. Left: (frame - iw)/2 + paddingLeft, so a 60 px
            // frame, 40 px icon and 10 px padding give 20. Right: w - paddingRight - frame +
            // (frame - iw)/2, so a 300 px view gives 240.
            val itemLayoutFrameViewLeft = if(attrs().iconAlign == LeftRight.LEFT) {
                (iconFrameWidthPx - iw) / 2 + paddingLeft
            }else{
                w - paddingRight - iconFrameWidthPx + (iconFrameWidthPx - iw) / 2
            }

            //case1 아이콘 x, y 좌표 없을때(기존 하던대로 가운데 배치)
            //case2 아이콘 x, y 좌표 있을때
            if (attrs().iconImagePosition.isNotEmpty() && attrs().iconImagePosition.size > 1) {
                // With two position values, x is resolved against the free width w - iw and y
                // against h - ih. On the right, the x value minus paddingRight is used directly as
                // the left edge.
                val dimXValue = DValue.createWithString(attrs().iconImagePosition[0], DValue.UnitType.HTML_PT)
                val resultX = Util.convertDValueToPx(context, dimXValue, w - iw)

                val itemLayoutFrameViewLeft = if(attrs().iconAlign == LeftRight.LEFT) {
                    ((iconFrameWidthPx - iw) / 2) + resultX + paddingLeft
                }else{
                    // This right-side value replaces the centered position computed above for the
                    // positioned case.
                    resultX - paddingRight
                }

                val dimYValue = DValue.createWithString(attrs().iconImagePosition[1], DValue.UnitType.HTML_PT)
                val result = Util.convertDValueToPx(context, dimYValue, h - ih)

                iconButton.layout(
                    itemLayoutFrameViewLeft,
                    result + paddingTop,
                    itemLayoutFrameViewLeft + iw,
                    result + ih + paddingTop
                )

            } else {
                // Without explicit position values, the icon is centered vertically within the
                // view, offset by paddingTop.
                iconButton.layout(
                    itemLayoutFrameViewLeft,
                    (h - ih) / 2 + paddingTop,
                    itemLayoutFrameViewLeft + iw,
                    (h - ih) / 2 + ih + paddingTop
                )
            }
        }
        updateTextColor()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the spec sizes are used. The inner size subtracts padding and is clamped at 0, so
        // padding larger than the spec gives 0 instead of a negative size.
        val minw = MeasureSpec.getSize(widthMeasureSpec)
        val minh = MeasureSpec.getSize(heightMeasureSpec)

        // Both hint and main are later measured EXACTLY to this inner size.
        val parentWidth  = if ((minw - paddingLeft - paddingRight) < 0) 0 else (minw - paddingLeft - paddingRight)
        val parentHeight = if ((minh - paddingTop - paddingBottom) < 0) 0 else (minh - paddingTop - paddingBottom)

        // 2) font size
        val _fontsize = Util.convertDValueXVRToPx(context, attrs().fontSize)
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fontsize.toFloat())

        // 4) Icon size
        iconFrameWidthPx  = Util.convertDValueToPx(context , attrs().iconWidth , parentWidth)
        // The icon is measured EXACTLY only when a size list exists. One value gives a square; two
        // give width and height.
        if(iconImageSizeList.isNotEmpty()){
            var iconSize = IntArray(2)

            if (iconImageSizeList.size == 1){
                iconSize[0] = Util.convertDValueXVRToPx( context , iconImageSizeList[0])
                iconSize[1] = iconSize[0]
            }else{
                iconSize[0] = Util.convertDValueXVRToPx( context , iconImageSizeList[0])
                iconSize[1] = Util.convertDValueXVRToPx( context , iconImageSizeList[1])
            }
            iconButton?.measure(MeasureSpec.makeMeasureSpec(iconSize[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize[1], MeasureSpec.EXACTLY))
        }

        var _width = maxOf(parentWidth ,0)
        // The font size is pushed to the hint in pixels before measuring so that its text size is
        // current.
        hintText.measure(MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        selectMain?.let{

            // Main padding is resolved from its multi-unit values: left and right against the
            // inner width, top and bottom against the inner height.
            it.measure(MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

            // setPadding
            val _paddingLeft    = Util.convertDValueToPx(it.context , it.getMultiUnitPaddingLeft() , _width)
            val _paddingTop     = Util.convertDValueToPx(it.context , it.getMultiUnitPaddingTop() , parentHeight)
            val _paddingRight   = Util.convertDValueToPx(it.context , it.getMultiUnitPaddingRight() , _width)
            val _paddingBottom  = Util.convertDValueToPx(it.context , it.getMultiUnitPaddingBottom() , parentHeight)
            it.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom)
        }

        // With useParentDiv, the parent is cast to DDiv, so the select must sit directly in a
        // DDiv. Its width is read after layout through post.
        if(attrs().useParentDiv && parent != null) {
            topDiv = parent as DDiv
            topDiv?.let {
                val divParent = parent as? View
                divParent?.let {
                    topDiv.post {
                        parentViewSize = divParent.width
                    }
                }
            }
        }

        // The base class sets this view's own measured size from the original specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun onOpenD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onOpen", "", attrs().tagId)
        }
    }

    /**
     * Sends the group index and the attribute's selectedIndex as strings. This report is not
     * guarded by viewIdD.
     */
    fun onSelectChangeD() {
        val param = JSONObject()
        param.put("nGroupIndex", groupSelectedIndex.toString());
        param.put("nIndex",      attrs().selectedIndex.toString());

        // noEvent suppresses exactly one report and is then cleared.
        if(!noEvent){
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onSelectChange", param.toString(), attrs().tagId)
        }else{
            noEvent = false
        }
    }

    /**
     * MATCH_PARENT is -1 and WRAP_CONTENT is -2, so only a WRAP_CONTENT hint width stores
     * WRAP_CONTENT. A fixed or match width stores the new width w.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)

        val layoutParams = hintText.layoutParams
        if(layoutParams.width < ViewGroup.LayoutParams.MATCH_PARENT){
            m_nWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        }else{
            m_nWidth = w
        }
    }

    /**
     * Opens immediately, without the double-click check, input method delay or button combo checks
     * that onClick applies.
     */
    fun openComboListD() {
        onOpenD() // opengContents
        openList()
    }

    /**
     * Shows the option list once. It builds the popup around topLinearView, installs the close
     * handling, styles and sizes the rows, shows it as a bottom sheet or a dropdown, and scrolls
     * to the selection. While a popup already exists, only the listener registration and the icon
     * swap run.
     */
    fun openList() {

        // Nothing opens before the first addComponent has built scrollView, or while the activity
        // is finishing or destroyed.
        if (scrollView == null || App.mainActivity.isFinishing || App.mainActivity.isDestroyed) {
            return
        }

        // Registered on every call. The dismiss listener and destroyComponent remove it.
        App.mainActivity.addOnConfigChangeListener(mOnConfigChangeListener)

        updateIconImage(iconSelectedDrawable) // icon selected image로 변경

        if (popupWindow == null) {
            // popup View Set
            popupWindow = PopupWindow(topLinearView)

            // The window gets the platform default animation style. The custom slide is run
            // separately on the content view by showAnimation.
            popupWindow!!.animationStyle = android.R.style.Animation

            // Focusable together with outside-touchable makes touches outside the window close it.
            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.isFocusable = true

            // Set Event
            popupWindow!!.setOnDismissListener {
                // Stops any fling and turns overscroll off. openList turns it back on after the
                // next show.
                scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
                scrollView?.fling(0)

                // Clears the reference, restores the normal icon and, unless this is a button
                // combo, drops the selected state. The configuration listener is removed and
                // onClose is reported.
                popupWindow = null
                updateIconImage(iconDrawable)

                if(!attrs().useButtonCombo){
                    setSelected(false)
                }

                if (attrs().useParentDiv) {
                    topDiv.isSelected = false
                }

                App.mainActivity.removeOnConfigChangeListener(mOnConfigChangeListener)
                onCloseD() // closeContents

                updateBackground()
            }

            // popupView에 UI Settting
            popupOptionViewUI()
            // Rows are styled before sizing, because popupOptionViewUI sets group expanded states,
            // which updateListLayout reads to add heights.
            updateListLayout()

            if (attrs().enablePopup) {
                popupWindow?.isFocusable = true;

                // In bottom-sheet mode, a touch down outside the window's size, or an outside
                // event, dismisses through dismiss() so the close animation can run. Example: a
                // touch down at x -5 closes it.
                popupWindow?.setTouchInterceptor(OnTouchListener { v, event ->
                    val y = event.y
                    val x = event.x

                    var popup = popupWindow

                    if (popup != null) {
                        if (event.action == MotionEvent.ACTION_DOWN && (x > popup.width || x < 0 || y < 0 || y >= popup.height)) {
                            this@DSelect.dismiss()
                            return@OnTouchListener true
                        }

                        if (event.action == MotionEvent.ACTION_OUTSIDE) {
                            this@DSelect.dismiss()
                            return@OnTouchListener true
                        }
                    }
                    return@OnTouchListener false
                });

                // Placed at the bottom of the screen, then dimmed. Dimming needs the shown window,
                // and the slide-in runs last.
                popupWindow?.showAtLocation(this@DSelect, Gravity.BOTTOM, 0, 0)
                popupWindow?.dimBehind()

                setSelected(true)
                showAnimation()

                if (attrs().useParentDiv) {
                    topDiv.isSelected = true
                }
            }
            else {
                // A listPositionY other than "0" becomes a vertical offset in pixels. A
                // right-aligned list with a set width is shifted left so that its right edge meets
                // this view's right edge.
                if (attrs().listPositionY.orgString != "0") {
                    val listPosY = Util.convertDValueXVRToPx(context, attrs().listPositionY)

                    if (attrs().useParentDiv && parentViewSize > 0) {
                        popupWindow?.showAsDropDown(this, 0, listPosY)
                    }
                    else if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                        // Example: a 300 px list under a 200 px view gives an offset of 100, so
                        // the list is shown 100 px to the left.
                        val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                        val offset = popupWidth - width

                        popupWindow?.showAsDropDown(this, -offset, listPosY)
                    }
                    else {
                        popupWindow?.showAsDropDown(this, 0, listPosY)
                    }
                }
                else {
                    // With a known parent width, subtracting this view's x aligns the list with
                    // the parent div's left edge.
                    if (attrs().useParentDiv && parentViewSize > 0) {
                        if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                            val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                            val offset = popupWidth - width

                            // Subtracting this view's x moves the list to the parent div's left
                            // edge. For example, x 40 and offset 100 give an x offset of -140.
                            if (x > 0) {
                                popupWindow?.showAsDropDown(this, (-x.toInt() - offset), 0)
                            }
                            else {
                                popupWindow?.showAsDropDown(this, (-offset), 0)
                            }
                        }
                        else {
                            if (x > 0) {
                                popupWindow?.showAsDropDown(this, -x.toInt(), 0)
                            }
                            else {
                                popupWindow?.showAsDropDown(this, 0, 0)
                            }
                        }
                    }
                    else if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                        val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                        val offset = popupWidth - width

                        popupWindow?.showAsDropDown(this, (-offset), 0)
                    }
                    else {
                        popupWindow?.showAsDropDown(this)
                    }
                }

                // The view is marked selected, and afterwards the direction is read.
                // isPopupWindowUP is true when the platform placed the dropdown above its anchor
                // for lack of room below.
                setSelected(true)
                if (attrs().useParentDiv) {
                    topDiv.isSelected = true
                }

                // ** 리스트 뷰가 위로 펼쳐졌는지 판단
                isPopupWindowUP = popupWindow?.isAboveAnchor ?: false

                // 첫 번째 DOption 안 DLabel 의 borderTop 색 제거
                if (!attrs().listBackgroundimage.isEmpty()) {
                    // Only the first top-level DOption is checked. Its labels lose their top
                    // border color so that it does not show against the list background image.
                    for (child in childComponents) {
                        if (child !is DOption) {
                            continue
                        }
                        for (item in child.childComponents) {
                            if (item is DLabel && item.attrs().style.borderTopColorD != null && item.attrs().borderTopColor != 0) {
                                item.attrs().borderTopColor = 0
                                item.updateBackground()
                            }
                        }
                        break
                    }

                    // Footer position in the popup content, or -1 without a footer.
                    var closeIndex = if (selectFooter != null && topLinearView != null) topLinearView!!.indexOfChild(selectFooter) else -1

                    // An upward list with at least two background images gets image 1 and its
                    // footer moved to the top unless it is already there. Otherwise image 0 is
                    // used, and the footer is moved to the end unless it is already last.
                    if (isPopupWindowUP && attrs().listBackgroundimage.size > 1) {
                        val isTop = closeIndex != 0
                        topLinearView?.post {
                            openListFooterFirst(isTop, this)
                        }
                    }
                    else {
                        // Posted so that the content changes happen after the popup's first layout
                        // pass.
                        val isBottom = (closeIndex != ((topLinearView?.childCount?: 0) - 1))
                        topLinearView?.post {
                            openListFooterLast(isBottom, this)
                        }
                    }
                }
                // ** changed background
                var drawable : StateListDrawable? = makeDrawable(attrs().mainBackgroundImageList.toTypedArray(), attrs())

                // The open background follows the new direction. With useParentDiv it goes to the
                // parent div when images exist, and this view gets none.
                if (attrs().useParentDiv) {
                    if (attrs().mainBackgroundImageList != null &&
                        attrs().mainBackgroundImageList?.isNotEmpty()!!) {

                        topDiv.background = drawable
                    }
                    drawable = null
                }
                background = drawable

                // A weak reference, so the popup manager can reach the open select without keeping
                // it alive.
                DPopupManager.openSelect = WeakReference<DSelect>(this)
            }

            // ** popup view가 화면에 출력 후 작업
            if(itemHeight != -1 && selectedIndex != -1) {
                // ** 리스트 top 기준 ScrollTo
                if (attrs().listScrollTop) {
                    // Scrolling to the selection needs a known row height, so it only runs when
                    // itemHeight is set and something is selected. listScrollTop wins over center,
                    // and center wins over visible.
                    scrollYpos(0)

                    // ** 리스트 center 기준 ScrollTo
                }
                else if (attrs().selectOptionCenter) {
                    // Posted so that the scroll view has its height when the center is computed.
                    scrollView?.post {
                        scrollView?.let {
                            // Puts the selected row in the middle: index 10, 40 px rows and a 200
                            // px viewport give 400 - 100 + 20 = 320. Early rows give a negative
                            // value, which is clamped to 0.
                            val scrollYpos = selectedIndex * itemHeight - (it.height / 2) + (itemHeight.div(2))

                            it.scrollTo(0, if (scrollYpos < 0) 0 else scrollYpos)
                            postInvalidate()
                        }
                    }

                    // ** 리스트 visible 기준 ScrollTo
                }
                else if (attrs().selectOptionVisible) {
                    // Scrolls so that the selected row's top is at the top of the list.
                    scrollYpos(selectedIndex * itemHeight)
                }
            }

            // 팝업 출력 후
            post {
                // Overscroll is turned back on after the show, undoing what the dismiss listener
                // set.
                scrollView?.let {
                    it.overScrollMode = View.OVER_SCROLL_ALWAYS
                }
            }
        }
    }

    /**
     * Selects an ungrouped option by index: it clears the group index, updates the closed view and
     * each top-level option, reports onSelectChange and restyles the rows when the popup is open.
     */
    fun selectedIndexFnc(selectedIndex: Int) {
        attrs().selectedIndex = selectedIndex

        groupSelectedIndex = -1
        this.selectedIndex = selectedIndex

        updateSelectedOptionData()
        setupOption()
        requestLayout()
        onSelectChangeD()
        if (popupWindow != null) optionSelectBgChange()
    }

    // Element View
    override fun removeFromSuperview() {
        super.removeFromSuperview()
    }

    // Scrolls the option list to the given y position on the UI thread
    fun scrollYpos(y: Int) {
        // Posted to the main handler so that the scroll applies after any pending layout of the
        // list.
        App.mainHandler.post {
            scrollView?.scrollTo(0, y)
            postInvalidate()
        }
    }

    fun setBgOpacityD(_value: String) {
        // Kotlin's toFloat throws NumberFormatException for text that is not a number.
        attrs().bgOpacity = _value.toFloat()
    }

    fun setEnablePopupD(enable: Boolean) {
        attrs().enablePopup = enable
    }

    /**
     * Reloads the group icon drawables right away so that popupOptionViewUI can assign them.
     */
    fun setGroupIconImageListD(_value: Array<String>) {
        attrs().groupIconImageList = _value.toCollection(ArrayList())
        groupImageDrawableList =
            Util.arrayListDrawable(attrs().groupIconImageList, false)
    }

    fun setGroupIconImagePositionD(_value: Array<String>) {
        attrs().groupIconImagePosition = _value.toCollection(ArrayList())
    }

    fun setGroupIconImageSizeD(_value: Array<String>) {
        val value = _value.toCollection(ArrayList())
        for (string in value) {
            if (string!!.isBlank().not()) {
                groupIconImageSizeList.clear()
                val value = DValue.createWithString(string, DValue.UnitType.HTML_PT)
                groupIconImageSizeList.add(value)
            }
        }
        requestLayout()
    }

    // BEGIN :: COMPONENTS ATTRIBUTES METHORD
    override fun setEnableD(enabled: Boolean) {
        // Also enables or disables topDiv, so a parent div used with useParentDiv follows the
        // select's enabled state.
        super.setEnableD(enabled)
        topDiv.isEnabled = enabled
        updateTextColor()
        updateBackground()
    }

    override fun setFontSizeD(_textSize: String) {
        super.setFontSizeD(_textSize)
        hintText.setFontSizeD(_textSize)
    }

    override fun setColorD(_color: String) {
        hintText.setColorD(_color)
    }

    /**
     * Blank input is ignored. Otherwise the color goes to both the style's disabled entry and
     * disableTextColor before labels are restyled.
     */
    fun setDisableTextColorD(_color: String) {
        if (_color.isNotBlank()) {
            val color = Util.convertRGBAStringToARGBInt(_color)
            attrs().style.colorArray.setDisabled(_color)
            attrs().disableTextColor = color
            updateTextColor()
        }
    }

    override fun setFontStyleD(value: String) {
        super.setFontStyleD(value)
    }

    override fun setFontWeightD(value: String) {
        super.setFontWeightD(value)
    }

    fun setAutofitD(autofit: Boolean) {
        attrs().autoFit = autofit
        hintText.setAutofitD(autofit)
    }

    override fun setColorFormatterD(value: String) {
        super.setColorFormatterD(value)
    }

    override fun setCustomFormatterD(value: String) {
        super.setCustomFormatterD(value)
    }

    override fun setFormatterD(formatter: Int) {
        super.setFormatterD(formatter)
    }

    override fun setFormatterDefaultValueD(value: String) {
        super.setFormatterDefaultValueD(value)
    }

    override fun setColorArrayD(value: String) {
        super.setColorArrayD(value)
    }

    override fun setFontWeightArrayD(values: Array<String>) {
        super.setFontWeightArrayD(values)
    }

    override fun setDateFormatterD(value: String) {
        super.setDateFormatterD(value)
    }

    fun setButtonComboImageD(_value: Array<String>) {
        attrs().buttonComboImage = _value.toCollection(ArrayList())
        updateBackground()
    }

    /**
     * Only a button combo changes focus and selected state here; otherwise just the stored flag
     * and the background change.
     */
    fun setEnableButtonComboD(enable: Boolean) {
        attrs().enableButtonCombo = enable
        if (attrs().useButtonCombo) {
            val selectFocus = attrs().enableButtonCombo
            isSelectFocus = selectFocus
            setSelected(selectFocus)
        }

        updateBackground()
    }

    /**
     * Restyles the open list. It sets each group's expanded state (only the group of the current
     * selection, and at most one group), shows or hides group scroll views, resets every row's
     * background and label colors, then marks the selected row and hides its DEL buttons.
     */
    fun popupOptionViewUI() {

        var copy = 0
        var optionsIndex = -1
        var optionGroupIndex = -1
        var optionsStartIndex = -1
        var optionsCount = 0

        // Children of linear are walked in order. Group header frames are resolved to their
        // DOptGroup, and everything else, including group scroll views, counts as a non-group row.
        val childrenSequence = linear?.children ?: emptySequence()
        for (child in childrenSequence) {
            var selectView = child

            if (child is FrameLayout) {
                for (childView in child.children) {
                    if (childView is DOptGroup) {
                        selectView = childView
                    }
                }
            }

            // group layout
            if (selectView is DOptGroup) {

                // Groups are numbered in the order they appear, matching optionGroupViewList,
                // optGroupLinearList and groupImageViewList.
                optionGroupIndex++
                selectView.let { v ->
                    val wasExpended = v.getExpendState()
                    // Groups without options keep their current expanded state.
                    if (v.childComponents.size > 0) {

                        // 다음 옵션 시작 index 를 구하기 위해
                        optionsStartIndex = optionsIndex + 1
                        optionsCount = v.childComponents.size

                        // Until a group has been expanded, a group opens only if it holds the
                        // selection. Once one is open, every later group is collapsed.
                        if (copy == 0) {
                            v.setExpendState(
                                    selectedIndex > -1 && groupSelectedIndex == optionGroupIndex)
                        } else {
                            v.setExpendState(false)
                        }
                    }


                    // Expanded groups show their scroll view and icon drawable 1 when it is
                    // loaded.
                    if (v.getExpendState()) {
                        if (groupImageDrawableList.size > 0) {
                            if (groupImageDrawableList.getOrNull(1) != null) {
                                groupImageViewList[optionGroupIndex].background =
                                    groupImageDrawableList[1]
                            }
                        }

                        // copy turns to 1 here, so every later group is collapsed.
                        optionGroupViewList[optionGroupIndex].visibility = View.VISIBLE
                        copy = 1 // only once
                    } else {
                        if (groupImageDrawableList.size > 0) {
                            if (groupImageDrawableList[0] != null) {
                                groupImageViewList[optionGroupIndex].background =
                                    groupImageDrawableList[0]
                            }
                        }

                        optionGroupViewList[optionGroupIndex].visibility = View.GONE

                        // Shrinks the popup by one row height per hidden option. For example, 4
                        // options at 60 px remove 240 px. Nothing happens when there is no popup
                        // or the row height is 0, or when the group was already collapsed.
                        val collapseHeight =
                            v.childComponents.count() * groupFrameLayoutHeight
                        if (collapseHeight > 0 && wasExpended) {
                            popupWindow?.let { pp ->
                                pp.height =
                                    pp.height - collapseHeight // textGroup Height
                                pp.update()
                            }
                        }
                    }

                    // A disabled group shows drawable 2 when loaded, replacing the expanded or
                    // collapsed icon.
                    if (v.isEnabled.not()) { // Disable image change
                        if (groupImageDrawableList.size > 0) {
                            if (groupImageDrawableList.getOrNull(2) != null) {
                                groupImageViewList[optionGroupIndex].background =
                                    groupImageDrawableList[2]
                            }
                        }
                    }





                    // Each option row in the group is reset: its background becomes the normal or
                    // disabled group image (or none), its labels return to normal color, and the
                    // frame's icon image is cleared. The selected row is styled again at the end.
                    val optGroupLinear = optGroupLinearList[optionGroupIndex]
                    optGroupLinear.children.let { vv ->
                        vv.forEach { optionLayout ->
                            if (optionLayout is FrameLayout) {

                                // 선택되어있더라도 이미지 제거
                                optionLayout.children.let { vvv ->
                                    vvv.forEach { o ->
                                        if (o is DOption) {

                                            // The background is cleared first, so a row keeps no
                                            // selected image when no normal or disabled image is
                                            // set.
                                            o.background = null

                                            if (o.isEnabled) {
                                                if (groupOptionImageBgNomal != null) {
                                                    o.background = groupOptionImageBgNomal
                                                }
                                            } else {
                                                if (groupOptionImageBgDisable != null) {
                                                    o.background = groupOptionImageBgDisable
                                                }
                                            }
                                            o.childComponents.forEach { oc ->
                                                if (oc is DDiv) {
                                                    oc.children.let { divs ->
                                                        divs.forEach { divSub ->
                                                            labelNormalColor(divSub) // 정상 색상으로 변경

                                                        }
                                                    }
                                                } else {
                                                    labelNormalColor(oc as View) // 정상 색상으로 변경
                                                }
                                            }
                                        }

                                        if (o is ImageView) {
                                            o.background = null
                                        }
                                    }
                                }
                            }


                        }
                    }
                }

                continue
            }

            // Counts every non-group child of linear, including group scroll views.
            optionsIndex++

            // 전체일경우를 대비해서
            if (!isOptionGroupItem && optionsStartIndex <= optionsIndex) {
                // While isOptionGroupItem is false, rows counted within the last group's range are
                // shown only when attrs().selectedIndex falls in that range. Before any group, the
                // range is empty and nothing is hidden.
                val optionsEndIndex = optionsStartIndex + optionsCount
                if (optionsIndex < optionsEndIndex) {
                    if (attrs().selectedIndex != -1 && optionsStartIndex <= attrs().selectedIndex && attrs().selectedIndex < optionsEndIndex) {
                        selectView.visibility = View.VISIBLE
                    } else {
                        selectView.visibility = View.GONE
                    }
                }
            }

            // Ungrouped rows get the same reset as grouped ones, with labels searched up to two
            // DDiv levels deep.
            if (selectView is FrameLayout) {

                // 선택되어있더라도 이미지 제거
                selectView.children.let { vvv ->
                    vvv.forEach {
                        if (it is DOption) {
                            it.background = null

                            if (it.isEnabled) {
                                if (optionImageBgNomal != null) {
                                    it.background = optionImageBgNomal
                                }
                            } else {
                                if (optionImageBgDisable != null) {
                                    it.background = optionImageBgDisable
                                }
                            }

                            it.childComponents.forEach { oc ->
                                if (oc is DDiv) {
                                    oc.children.let { divs ->
                                        divs.forEach { divSub ->
                                            if (divSub is DDiv) {
                                                divSub.children.let {  divDepth2 ->
                                                    divDepth2.forEach { divSubDepth2 ->
                                                        labelNormalColor(divSubDepth2)

                                                    }
                                                }
                                            } else {
                                                labelNormalColor(divSub) // 정상 색상으로 변경
                                            }
                                        }
                                    }
                                } else {
                                    labelNormalColor(oc!!) // 정상 색상으로 변경
                                }
                            }
                        }

                        if (it is ImageView) {
                            it.background = null
                        }

                    }
                }
            }
        }

        // The selected row is styled after all rows were reset, so its look wins.
        optionSelectBgChange()

        // The selected option's DEL buttons are hidden, matching onClickToggleOption, which never
        // shows them on the selected row.
        if (selectedIndex > -1) {
            val option = this@DSelect.findOption(groupSelectedIndex, selectedIndex)
            option?.childComponents?.forEach { oc ->
                if (oc is DDiv) {
                    oc?.children?.forEach { divSub ->
                        if (divSub is DButton) {
                            if (divSub.attrs().keyD.uppercase(Locale.ROOT) == "DEL") {
                                divSub.visibility = View.INVISIBLE
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Marks the selected row: with at least two option icon paths, every other icon gets path 0
     * and the selected one path 1. The row background becomes the selected image for its kind
     * (grouped or ungrouped) or the selectedColor. DEL buttons are hidden and labels get the
     * pressed style.
     */
    fun optionSelectBgChange() {

        if (selectedIndex > -1) {

            val option : DOption?  = findOption(groupSelectedIndex, selectedIndex)

            // The flat position lines up with optionImageViewList, which holds grouped and
            // ungrouped icons in one sequence.
            val selectIndex = findOptionIndexChangePos(groupSelectedIndex, this@DSelect.selectedIndex)

            if (selectIndex > -1) {

                // Group 을 감안하여 실재 index 구해야 함
                if (attrs().optionIconImageList.size > 1 && optionImageViewList.size > 0) {

                    // Icons are reloaded through DResourceManager for each unselected row.
                    for (index in optionImageViewList.indices) {
                        if (index != selectIndex) {

                            val drawable =
                                DResourceManager.getImageResource(
                                    attrs().optionIconImageList[0],
                                    false
                                )
                            optionImageViewList[index].background = drawable

                        }
                    }

                    optionImageViewList.getOrNull(selectIndex)?.let { selected ->

                        val drawable = DResourceManager.getImageResource(
                            attrs().optionIconImageList[1],
                            false
                        )
                        selected.background = drawable

                        // A grouped selection uses the group selected image, and an ungrouped one
                        // the option selected image. Either falls back to selectedColor when its
                        // image is not loaded.
                        if(groupSelectedIndex >= 0) {
                            if (groupOptionImageBgSelect == null) {
                                attrs().selectedColor?.let { c ->
                                    option?.setBackgroundColor(c.toInt())
                                }
                            } else {
                                option?.background = groupOptionImageBgSelect
                            }
                        } else {
                            if (optionImageBgSelect == null) {
                                attrs().selectedColor?.let { c ->
                                    option?.setBackgroundColor(c.toInt())
                                }
                            } else {
                                option?.background = optionImageBgSelect
                            }
                        }
                    }
                } else {
                    // Without icon paths, only the row background is marked, and only when option
                    // icon views exist.
                    if(optionImageViewList.size > 0) {

                        if (groupSelectedIndex >= 0) {
                            if (groupOptionImageBgSelect != null) {
                                option?.background = groupOptionImageBgSelect
                            } else {
                                attrs().selectedColor?.let { c ->
                                    option?.setBackgroundColor(c.toInt())
                                }
                            }
                        } else if (optionImageBgSelect == null) {
                            attrs().selectedColor?.let { c ->
                                option?.setBackgroundColor(c.toInt())
                            }
                        } else {
                            option?.background = optionImageBgSelect
                        }
                    }
                }
            }

            // 색상 변경
            if (option != null) {
                // Labels directly on the option, or up to two DDiv levels down, get the pressed
                // style.
                option.childComponents.forEach { child ->
                    if(child is DDiv) {
                        child?.children?.forEach { divSub ->
                            if (divSub is DButton) {
                                if (divSub.attrs().keyD.uppercase(Locale.ROOT) == "DEL") {
                                    divSub.visibility = View.INVISIBLE
                                }
                            }
                        }
                    }
                    if(child is DDiv) {
                        child?.children?.forEach {  view ->
                            if (view is DDiv) {
                                view.children.forEach { divSub ->
                                    labelPressedColor(divSub)
                                }
                            } else {
                                labelPressedColor(view)
                            }
                        }
                    } else {
                        labelPressedColor(child as View)
                    }
                }
            }
        }
    }

    // DCommonText
    override fun setMinFontSizeD(_size: String) {
        super.setMinFontSizeD(_size)
    }

    override fun setMinTextWidthD(_width: String) {
        super.setMinTextWidthD(_width)
    }

    override fun setInnerHtmlD(_value: Boolean) {
        super.setInnerHtmlD(_value)
    }

    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        hintText.setTextAlignD(_align)
    }

    /**
     * Stored only; it takes effect on the next updateListLayout, for example when the list opens.
     */
    fun setItemShowCountD(_value : Int) {
        attrs().itemShowCount = _value
    }

    /**
     * Sizes are parsed per entry when attrs().iconImageSize is non-empty; otherwise only the
     * first entry is used, added twice so the list still holds two values.
     */
    fun setIconImageSizeD(_size: Array<String>) {

        attrs().iconImageSize = _size.toCollection(ArrayList())

        if (!attrs().iconImageSize.isEmpty()) {
            iconImageSizeList.clear()
            for (item in attrs().iconImageSize) {
                if (!item.isBlank()) {
                    val data = DValue.createWithString(item, DValue.UnitType.HTML_PT)
                    iconImageSizeList.add(data)
                }
            }
        } else {
            val value = attrs().iconImageSizeD
            if (value != null && !value.isBlank()) {
                iconImageSizeList.clear()
                val data = DValue.createWithString(_size[0], DValue.UnitType.HTML_PT)
                iconImageSizeList.add(data)
                iconImageSizeList.add(data)
            }
        }

        requestLayout()
    }

    override fun setLetterSpacingD(_letterSpacing: String) {
        super.setLetterSpacingD(_letterSpacing)
        hintText.setLetterSpacingD(_letterSpacing)
    }

    /**
     * The label is only updated when the parsed value differs from the stored lineSpacing.
     */
    fun setLineSpacingD(_lineSpacing: String) {
        val value = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0.0f)

        if (attrs().lineSpacing != value) {
            attrs().lineSpacing = value
            hintText.setLineSpacingD(_lineSpacing)
        }

    }

    fun setGroupShowCountD(_value : Int) {
        attrs().groupShowCount = _value
    }

    fun setIconHeightD(_height: String) {
        attrs().iconHeight = DValue.createWithString(_height, DValue.UnitType.HTML_PT)
    }

    fun setGroupOptionImageListD(_value: Array<String>) {
        attrs().groupOptionImageList = _value.toCollection(ArrayList())
    }

    fun setIconMargin(_margin: String) {
        attrs().iconMargin = DValue.createWithString(_margin, DValue.UnitType.HTML_PT)
    }

    fun setLineBreakD(_linebreak: String) {
        super.setLineBreakD(_linebreak, if (Objects.nonNull(hintText)) hintText else null)
    }

    fun setIconSelectdImg(_image: String) {
        attrs().iconSelectedImg = _image
    }

    /**
     * An unknown alignment is ignored. Otherwise the hint's gravity combines the horizontal and
     * vertical placeholder alignments.
     */
    fun setPlaceholderVerticalAlignD(_align: String) {
        val data = TopMiddleBottom.getType(_align)
        if (data !== null) {
            attrs().placeholderVerticalAlign = data
            hintText.gravity = 
                attrs().placeholderTextAlign.defaultNativeValue or attrs().placeholderVerticalAlign.defaultNativeValue
            
        }
    }

    fun setSelectOptionCenterD(_value: Boolean) {
        attrs().selectOptionCenter = _value
    }

    fun setIconImageD(_image: String) {
        attrs().iconImg = _image
    }

    fun setIconImageListD(_value: Array<String>) {
        attrs().iconImageList = _value.toCollection(ArrayList())
        updateBackground()
    }

    fun setIconImagePositionD(_value: Array<String>) {
        attrs().iconImagePosition = _value.toCollection(ArrayList())
    }

    fun setMainBackgroundImageListD(_value: Array<String>) {
        attrs().mainBackgroundImageList = _value.toCollection(ArrayList())
        updateBackground()
    }

    fun setListBackgroundimageD(_value: Array<String>) {
        attrs().listBackgroundimage = _value.toCollection(ArrayList())
    }

    /**
     * Rebuilds every option and group from JSON strings shaped {"group": label, "data": {...}}. An
     * empty array returns at once and leaves the current list in place. An entry without group or
     * data throws JSONException.
     */
    fun setListD(_arr: Array<String>) {
        if (_arr.isEmpty()) {
            return
        }

        // The copy is kept for selectedItemD, which reads it while it is non-null.
        arrSetListData = _arr.clone()

        this.optionGroupPosition = -1

        this.optionImageViewList.clear()
        this.groupImageViewList.clear()

        this.optGroupLinearList.clear() // LinearLayout
        this.optionGroupViewList.clear() // ScrollView 전체
        this.optToggleBtnList.clear() // toggleArrow

        // The attribute selection is cleared, but groupSelectedIndex and selectedIndex are kept.
        // The design templates are read from the current children before removeAllGroupAndOption
        // destroys those children, so these steps must stay in this order.
        attrs().selectedIndex = -1

        // #1. create option group design

        val optionGroupDesign = this.createOptGroupDesign()

        // #2. create option design

        val optionDesign = this.createOptionDesign()

        // #3. remove option view and option group view

        this.removeAllGroupAndOption()

        var _groupNm = ""
        var _groupOptionIndex = 0
        var _optionGroup: DOptGroup? = null

        // Every item gets a new option from the template. Its running position across all items
        // becomes the tag of its toggle buttons.
        for (_jsonData in _arr) {
            val _optionIndex = _groupOptionIndex++
            var _option = this.createOptionView(optionDesign, _optionIndex)

            val _jsonOb = JSONObject(_jsonData)
            val _groupTitle = _jsonOb.getString("group")
            val _dataOb = _jsonOb.getJSONObject("data")

            if (_groupTitle.isNotEmpty()) {
                // 그룹의 옵션모음
                if (_groupTitle != _groupNm) {
                    // A new group starts whenever the label differs from the previous item's
                    // label, so non-adjacent items with the same label make separate groups:
                    // labels A, A, B, A give groups A, B, A.
                    ++this.optionGroupPosition

                    // 그릅의 헤더부분
                    _optionGroup = DOptGroup()
                    // The new group gets the template attributes and then its own label before
                    // they are applied.
                    optionGroupDesign.copyTo(_optionGroup.attributesD)
                    _optionGroup.attrs().label = _groupTitle
                    _optionGroup.applyAttributes()

                    val _optionLayout = DSelectLinearLayout(this.context)
                    _optionLayout.orientation = LinearLayout.VERTICAL

                    _optionLayout.layoutParams =
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,        //width
                            LinearLayout.LayoutParams.WRAP_CONTENT        // height
                        )

                    val _scrollView = ScrollView(this.context)
                    _scrollView.addView(
                        _optionLayout,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    this.optGroupLinearList.add(_optionLayout)// LinearLayout
                    this.optionGroupViewList.add(_scrollView)// ScrollView 전체

                    this.childComponents.add(_optionGroup) // child component

                    _optionGroup.onAddedLayout(this)

                    val _groupFrame = FrameLayout(this.context)
                    _groupFrame.layoutParams =
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,        // width
                            FrameLayout.LayoutParams.MATCH_PARENT        // height
                        )
                    _groupFrame.addView(_optionGroup)

                    val _groupImageView = ImageView(this.context)
                    _groupFrame.addView(_groupImageView)
                    groupImageViewList.add(_groupImageView)

                    // The scroll view follows its header frame directly, as onClickGroup expects.
                    linear?.addView(_groupFrame)
                    linear?.addView(_scrollView)
                        ?: DLog.e(this, "linear is null")
                }

                // Grouped options go into the group's components and, through addComponentSub,
                // into the layout of the most recent group, which is this one.
                _option.applyAttributes()

                _optionGroup?.run {
                    this.childComponents.add(_option) // child component
                    addComponentSub(this, _option)
                    _option.onAddedLayout(this)
                }
            } else {
                // Ungrouped options are wrapped with an icon view like in addComponent.
                _option.applyAttributes()
                this.childComponents.add(_option) // child component

                val _optionFrame = FrameLayout(this.context)
                _optionFrame.layoutParams =
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,        // width
                        FrameLayout.LayoutParams.MATCH_PARENT        // height
                    )
                _optionFrame.addView(_option)

                val _optionImageView = ImageView(this.context)
                _optionFrame.addView(_optionImageView)
                this.optionImageViewList.add(_optionImageView)

                linear?.addView(_optionFrame)
                    ?: DLog.e(this, "linear is null")

                _option.onAddedLayout(this)
            }

            // The option receives its data together with the option currently selected, looked up
            // among the rows built so far.
            _option.setKeyValueData(_dataOb, this.findOption(groupSelectedIndex, selectedIndex))
            _groupNm = _groupTitle
        }

        // Header and footer are added back after the options, because removeAllGroupAndOption left
        // them out.
        selectHeader?.run {
            this@DSelect.childComponents.add(this)
        }

        selectFooter?.run {
            this@DSelect.childComponents.add(this)
        }

        // The closed view is synced, and an open popup is resized and restyled in the same order
        // openList uses.
        updateSelectedOptionData()

        popupWindow?.run {
            updateListLayout() // update attribute LinearLayout
            popupOptionViewUI() // update Linearlayout
        }
    }

    fun setSelectedIndexD(_idx: Int) {
        selectedIndexFnc(_idx)
    }

    /**
     * Same as setSelectedIndexD, but the onSelectChange report is suppressed once.
     */
    fun setSelectedIndexNoEventD(_idx: Int) {
        noEvent = true
        selectedIndexFnc(_idx)
    }

    fun setIconWidthD(_weight: String) {
        attrs().iconWidth = DValue.createWithString(_weight, DValue.UnitType.HTML_PT)
    }

    /**
     * Selects by "group|option" strings. Integer.parseInt throws on non-numeric entries. With
     * fewer than two entries, the indices stay as they were, but the view is still refreshed and
     * onSelectChange is still reported.
     */
    fun setGroupSelectIndexD(_value: Array<String>) {
        attrs().groupSelectIndex = _value.toCollection(ArrayList())

        if (attrs().groupSelectIndex.size > 1) {
            groupSelectedIndex = Integer.parseInt(attrs().groupSelectIndex[0])
            selectedIndex = Integer.parseInt(attrs().groupSelectIndex[1])
            attrs().selectedIndex = selectedIndex
        }

        updateSelectedOptionData()
        requestLayout()

        onSelectChangeD()
    }

    fun setListPositionYD(_size: String) {
        attrs().listPositionY = DValue.createWithString(_size, DValue.UnitType.HTML_PT, 10.0f)
    }

    fun setOptionIconImagePositionD(_value: Array<String>) {
        attrs().optionIconImagePosition = _value.toCollection(ArrayList())
    }

    fun setPlaceholderTextAlignD(_align: String) {
        val data = LeftCenterRight.getType(_align)
        if (data !== null) {
            attrs().placeholderTextAlign = data
            hintText?.gravity = 
                attrs().placeholderTextAlign.defaultNativeValue or attrs().placeholderVerticalAlign.defaultNativeValue
            
        }
    }

    fun setOptionIconImageListD(_value: Array<String>) {
        attrs().optionIconImageList = _value.toCollection(ArrayList())
    }

    fun setMaxLineD(_maxLine: Int) {
        hintText.setMaxLineD(_maxLine)
        attrs().maxLine = _maxLine
    }

    fun setIconAlignD(_align: String) {
        attrs().iconAlign = LeftRight.getType(_align, LeftRight.RIGHT) ?: LeftRight.RIGHT
    }

    fun setPlaceholderTextD(_text: String) {
        attrs().placeholderText = _text
        hintText?.setTextD(_text)
    }

    /**
     * An unparsable color becomes 0. The closed view is refreshed, but an open list keeps its
     * current colors until it is restyled.
     */
    fun setSelectedColorD(_color : String) {
        attrs().selectedColor = Util.convertRGBAStringToARGBInt(_color, 0x0)
        updateSelectedOptionData()
        requestLayout()
    }

    fun setOptionImageListD(_value: Array<String>) {
        attrs().optionImageList = _value.toCollection(ArrayList())
    }

    /**
     * An empty weight is stored as "normal", so the hint always gets a weight.
     */
    fun setPlaceholderWeightD(_weight: String) {
        attrs().placeholderWeight = if (_weight.isEmpty()) {
            "normal"
        } else {
            _weight
        }

        hintText?.setFontWeightArrayD(arrayOf(attrs().placeholderWeight))
        hintText?.drawComponentD()
    }

    fun setOnSelectChangeD(name: String) {
        selectChangeEventName = name
    }

    fun setOptionIconImageSizeD(_value: Array<String>) {
        val dataList = _value.toCollection(ArrayList())
        for (item in dataList) {
            if (!item.isBlank()) {
                optionIconImageSizeList.clear()
                val data = DValue.createWithString(item, DValue.UnitType.HTML_PT)
                optionIconImageSizeList.add(data)
            }
        }
        requestLayout()
    }

    override fun setTextDecorationD(_underline: String) {
        hintText.setTextDecorationD(_underline)
    }

    fun setUseButtonComboD(useButtonCombo: Boolean) {
        attrs().useButtonCombo = useButtonCombo
    }

    /**
     * The select must have a parent view. With useParentDiv, taps on that parent call this
     * select's onClick; without it, the parent's click listener is removed.
     */
    fun setUseParentDivD(useParentDiv: Boolean) {
        attrs().useParentDiv = useParentDiv
        if (attrs().useParentDiv) {
            (parent as View).setOnClickListener(this)
        } else {
            (parent as View).setOnClickListener(null)
        }
    }

    /**
     * Passes the selected option to each top-level DOption so that each one can update its own
     * state. Options inside groups are not visited here.
     */
    fun setupOption() {
        val selectedOption = findOption(groupSelectedIndex, selectedIndex)
        for (compLower in childComponents) {
            if (compLower is DOption) {
                val optionLower: DOption = compLower
                optionLower.setupOption(selectedOption)
            }
        }
    }

    /**
     * Image 객체 업데이트
     *
     */
    override fun updateBackground() {
        // After the base background, this loads the icon, option and group row images and sets the
        // main background: a state list for button combos, otherwise makeDrawable's set on this
        // view or on the parent div. It finally makes this view its own click listener.
        super.updateBackground()

        // iconImage
        if (!attrs().iconImageList.isNullOrEmpty() && attrs().iconImageList[0].isNotEmpty()) {
            // Icon path 0 is the normal icon and is shown on the icon view right away.
            iconDrawable = DResourceManager.getImageResource(attrs().iconImageList[0], false, false)
            iconDrawable?.let {
                iconButton.background = iconDrawable
            }
        }
        // Icon path 1 is the icon shown while the popup is open.
        if (attrs().iconImageList.size > 1 && !attrs().iconImageList.isNullOrEmpty()) {
            iconSelectedDrawable = DResourceManager.getImageResource(attrs().iconImageList[1], false)
        }
        // While disabled, icon path 2 replaces the normal icon.
        if (!attrs().enable && attrs().iconImageList.size > 2 && !attrs().iconImageList.isNullOrEmpty()) {
            iconDrawable = DResourceManager.getImageResource(attrs().iconImageList[2], false)
        }
        // icon image update
        updateIconImage(if (popupWindow == null) iconDrawable else iconSelectedDrawable)

        // option background
        if (!attrs().optionImageList.isNullOrEmpty() && attrs().optionImageList.size > 1) {
            // norml
            if (attrs().optionImageList.size > 0 && !attrs().optionImageList[0].isNullOrBlank()) {
                optionImageBgNomal = DResourceManager.getImageResource(attrs().optionImageList[0], attrs().bgNinePatch)
            }
            // select
            if (attrs().optionImageList.size > 1 && !attrs().optionImageList[1].isNullOrBlank()) {
                optionImageBgSelect = DResourceManager.getImageResource(attrs().optionImageList[1], attrs().bgNinePatch)
            }
            // disable
            if (attrs().optionImageList.size > 2 && !attrs().optionImageList[2].isNullOrBlank()) {
                optionImageBgDisable = DResourceManager.getImageResource(attrs().optionImageList[2], attrs().bgNinePatch)
            }
        }
        // group background
        if (!attrs().groupOptionImageList.isNullOrEmpty() && attrs().groupOptionImageList.size > 1) {
            // norml
            if (!attrs().groupOptionImageList.isNullOrEmpty() && !attrs().groupOptionImageList[0].isNullOrBlank()) {
                groupOptionImageBgNomal = DResourceManager.getImageResource(attrs().groupOptionImageList[0], attrs().bgNinePatch)
            }
            // select
            if (attrs().groupOptionImageList.size > 1 && !attrs().groupOptionImageList[1].isNullOrBlank()) {
                groupOptionImageBgSelect = DResourceManager.getImageResource(attrs().groupOptionImageList[1], attrs().bgNinePatch)
            }
            // disable
            if (attrs().groupOptionImageList.size > 2 && !attrs().groupOptionImageList[2].isNullOrBlank()) {
                groupOptionImageBgDisable = DResourceManager.getImageResource(attrs().groupOptionImageList[2], attrs().bgNinePatch)
            }
        }

        // combobox ScreenMain
        if (attrs().useButtonCombo && attrs().buttonComboImage.isNotEmpty()) {
            // The state list is rebuilt on every call. mainBackgroundImageList must then hold at
            // least one entry, because entry 0 is read for the base image.
            comboBoxImageStatus = StateListDrawable()

            val baseImageDrawable = drawableImage(attrs().mainBackgroundImageList[0], attrs())
            if (attrs().useButtonCombo && attrs().buttonComboImage.isNotEmpty()) {
                val clickedImageDrawable: Drawable = drawableImage(attrs().buttonComboImage[0], attrs())
                comboBoxImageStatus.addState(intArrayOf(android.R.attr.state_pressed), clickedImageDrawable)
                comboBoxImageStatus.addState(intArrayOf(android.R.attr.state_selected), clickedImageDrawable)
                if (attrs().buttonComboImage.size > 1) {
                    comboBoxOpenDrawable = drawableImage(attrs().buttonComboImage[1], attrs())
                }
            }
            // The wildcard state is added last so that pressed and selected are matched first.
            comboBoxImageStatus.addState(StateSet.WILD_CARD, baseImageDrawable)

            // While the popup is open, the second combo image is shown instead of the state list.
            background = if (popupWindow == null) comboBoxImageStatus else comboBoxOpenDrawable
        } else {
            // Without a button combo, the main images become a state list via makeDrawable. With
            // useParentDiv, the parent div shows it and this view has no background.
            val myImageStatus = makeDrawable(attrs().mainBackgroundImageList.toTypedArray(), attrs())
            if (attrs().useParentDiv) {
                if (!attrs().mainBackgroundImageList.isNullOrEmpty()) {
                    topDiv.background = myImageStatus
                }
                background = null
            } else {
                background = myImageStatus
            }
        }

        // Set on every background update so that the view stays clickable after attributes change.
        setOnClickListener(this)
        selectMain?.requestLayout()
    }

    /**
     *  text color enable/disable update
     *
     */
    fun updateTextColor() {
        // Without selectMain there is nothing to color. Labels one DDiv level deep are disabled or
        // enabled to match attrs().enable, and errors are logged.
        val selectMain: DSelectMain = selectMain ?: return
        runCatching {
            if (!attrs().enable) {
                for (compLower in selectMain.childComponents) {
                    if (compLower is DDiv) {
                        for (compMinor in compLower.childComponents) {
                            labelDisableColor(compMinor)
                        }
                    } else {
                        labelDisableColor(compLower)
                    }
                }
            } else {
                for (compLower in selectMain.childComponents) {
                    if (compLower is DDiv) {
                        for (compMinor in compLower.childComponents) {
                            labelNormalColor(compMinor)
                        }
                    } else {
                        labelNormalColor(compLower)
                    }
                }
            }
        }.onFailure {
            DLog.e(this, "updateTextColor error : ${it.message}")
        }
    }

    /**
     * LinearLayout for the option list and group lists. It lays its rows out normally, then moves
     * option and group icon views to the configured positions and sizes option icons during
     * measure.
     */
    inner class DSelectLinearLayout : LinearLayout {

        constructor(context: Context) : this(context, attrs = null)

        constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        /**
         * rr is the layout's own width. Icons are positioned inside their row frames, which start
         * at 0 on the x axis.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val rr = r - l
            val iconButtonWidth = iconButton.measuredWidth
            super.onLayout(changed, l, t, r, b)
            for (optionImageView in optionImageViewList) {
                val itemWidth = optionImageView.measuredWidth
                val itemHeight = optionImageView.measuredHeight

                // Icons only move when two position values exist. x is resolved against rr -
                // itemWidth, then shifted by the icon centering offset when icons are on the left,
                // or left by paddingRight when they are on the right.
                if (!attrs().optionIconImagePosition.isNullOrEmpty() && attrs().optionIconImagePosition.size > 1) {
                    var x = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().optionIconImagePosition[0],
                            DValue.UnitType.HTML_PT
                        ),
                        rr - itemWidth
                    )
                    x += if (attrs().iconAlign == LeftRight.LEFT) {
                        (iconFrameWidthPx - iconButtonWidth) / 2 + paddingLeft
                    } else {
                        -paddingRight
                    }
                    val y = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().optionIconImagePosition[1],
                            DValue.UnitType.HTML_PT
                        ),
                        when {
                            // y is resolved against the free row height, preferring the ungrouped
                            // row height. When no row height is known yet, that icon is skipped.
                            optionFrameLayoutHeight > 0 -> {
                                optionFrameLayoutHeight - itemHeight
                            }
                            groupFrameLayoutHeight > 0 -> {
                                groupFrameLayoutHeight - itemHeight
                            }
                            else -> continue
                        }
                    )
                    // Layout coordinates are relative to each icon's parent frame.
                    optionImageView.layout(x, y , x + itemWidth, y + itemHeight)
                }
            }
            for (groupOptionImageView in groupImageViewList) {
                val itemWidth = groupOptionImageView.measuredWidth
                val itemHeight = groupOptionImageView.measuredHeight

                if (!attrs().groupIconImagePosition.isNullOrEmpty() && attrs().groupIconImagePosition.size > 1) {
                    var x = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().groupIconImagePosition[0],
                            DValue.UnitType.HTML_PT
                        ),
                        rr - itemWidth
                    )
                    x += if (attrs().iconAlign == LeftRight.LEFT) {
                        (iconFrameWidthPx - iconButtonWidth) / 2 + paddingLeft
                    } else {
                        -paddingRight
                    }
                    // Group icons always use the grouped row height for their vertical position.
                    val y = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().groupIconImagePosition[1],
                            DValue.UnitType.HTML_PT
                        ),
                        groupFrameLayoutHeight - itemHeight
                    )
                    groupOptionImageView.layout(x, y , x + itemWidth, y + itemHeight)
                }
            }
        }

        /**
         * Resolves each component child's multi-unit padding against the select's measured width,
         * and sets option icon sizes before the normal measure.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            for (child in children) {
                if (child is DCommonCompProtocol) {
                    val base = child as DCommonCompProtocol
                    val paddingLeftDValue = base.getMultiUnitPaddingLeft()
                    val paddingTopDValue = base.getMultiUnitPaddingTop()
                    val paddingRightDValue = base.getMultiUnitPaddingRight()
                    val paddingBottomDValue = base.getMultiUnitPaddingBottom()

                    // All four padding sides use the select's measured width as the base,
                    // including top and bottom.
                    child.setPadding(
                        Util.convertDValueToPx(context, paddingLeftDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingTopDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingRightDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingBottomDValue, this@DSelect.measuredWidth)
                    )
                }
                // This runs once per child, each time setting the same sizes: one value gives a
                // square icon, two give width and height.
                for (optionIconImageView in optionImageViewList) {
                    optionIconImageView.layoutParams.let { pm ->
                        if (!optionIconImageSizeList.isNullOrEmpty()) {
                            if (optionIconImageSizeList.size == 1) {
                                val optionIconImageWidth = optionIconImageSizeList[0]
                                val optionIconImageHeight = optionIconImageSizeList[0]
                                pm.width = Util.convertDValueXVRToPx(context, optionIconImageWidth)
                                pm.height = Util.convertDValueXVRToPx(context, optionIconImageHeight)
                            } else {
                                val optionIconImageWidth = optionIconImageSizeList[0]
                                val optionIconImageHeight = optionIconImageSizeList[1]
                                pm.width = Util.convertDValueXVRToPx(context, optionIconImageWidth)
                                pm.height = Util.convertDValueXVRToPx(context, optionIconImageHeight)
                            }
                        }
                    }
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
