package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

import androidx.core.view.children

import com.obvatro.App
import com.obvatro.common.Util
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
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager
import org.json.JSONException
import org.json.JSONObject

open class DSelect: DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {
    constructor() : this(App.globalState.getCurrentContext())
    constructor(context: Context) : this(context, null)
    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        initDSelect()
    }

    var componentOperator: BaseCompOperator? = null

    var duration: Int = 250
    var isSelectFocus: Boolean = false

    private var mOnConfigChangeListener: (() -> Unit)? = null

    // 기본 프로퍼티와 동작을 수정하도록 오버라이드된 프로퍼티
    private var mAttributes: DSelectAttributes? = null
    /**
     * Created lazily and then reused. Any config change is forwarded to mOnConfigChangeListener,
     * which initDSelect sets to close the list.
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

    var m_nWidth = 0

    private lateinit var hintText: DLabel
    private lateinit var iconButton: View

    var useClickEvent = false
    var comboBoxOpenDrawable: Drawable? = null
    var comboBoxImageStatus: StateListDrawable = StateListDrawable()

    var linear: DSelectLinearLayout? = null

    // 팝업윈도우 관련 변수
    var scrollView: ScrollView? = null
    var popupWindow: PopupWindow? = null
    var isPopupWindowUP: Boolean = false
    var selectHeader: DSelectHeader? = null
    var selectFooter: DSelectFooter? = null
    var selectMain: DSelectMain? = null
    var topLinearView: LinearLayout? = null
    var topDiv: DDiv = DDiv()

    var isCollapseHeight: Int = 0

    var parentViewSize: Int = 0

    var groupFrameLayoutHeight: Int = 0
    var optionFrameLayoutHeight: Int = 0

    var optionIconImageSizeList: ArrayList<DValue> = ArrayList()
    var groupIconImageSizeList: ArrayList<DValue> = ArrayList()
    var iconImageSizeList: ArrayList<DValue> = ArrayList()
    var optionGroupViewList: ArrayList<ScrollView> = ArrayList()
    var optGroupLinearList: ArrayList<LinearLayout> = ArrayList()
    var optToggleBtnList: ArrayList<DToggleButton> = ArrayList()

    private var validSelectedData: Boolean = false

    fun getValidSelectedData(): Boolean {
        return validSelectedData
    }

    fun setValidSelectedData(value: Boolean) {
        validSelectedData = value
    }

    var groupOptionImageBgNomal: Drawable? = null
    var groupOptionImageBgDisable: Drawable? = null
    var groupOptionImageBgSelect: Drawable? = null

    var optionImageBgNomal: Drawable? = null
    var optionImageBgDisable: Drawable? = null
    var optionImageBgSelect: Drawable? = null

    var groupSelectedIndex: Int = -1
    var selectedIndex: Int = -1

    var iconFrameWidthPx = 0

    override val childComponents = ArrayList<DCommonCompProtocol>()

    var iconDrawable: Drawable? = null
    var iconSelectedDrawable: Drawable? = null

    var isOptionGroupItem: Boolean = false

    private fun initDSelect() {
        var attributes: DSelectAttributes = attrs()

        hintText = DLabel().apply {
            heightD = "100%"
            widthD = "100%"
            setTextColor(Color.BLACK)
        }
        // The hint label is the first child and the icon button the second.
        addView(hintText)

        iconButton = ImageView(context)
        addView(iconButton)

        attributes.width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attributes.height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        attributes.iconFrameWidth = DValue(DValue.UnitType.HTML_PT, 30f, "")
        attributes.iconWidth = DValue(DValue.UnitType.HTML_PT, 20f, "")
        attributes.iconHeight = DValue(DValue.UnitType.HTML_PT, 20f, "")
        attributes.iconMargin = DValue(DValue.UnitType.HTML_PT, 20f, "")

        // Set last, so the default attribute assignments above never reach closeListD.
        mOnConfigChangeListener = {
            closeListD()
        }
    }

    private fun createOptGroupDesign(): DOptGroupAttributes {
        val attributes = DOptGroupAttributes()
        // Only the first optgroup's attributes are copied. With no optgroup, default attributes
        // are returned.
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
            if (component is DOption) {
                option = component
                found = true
                var label : DLabel? = null

                // Only for a top-level option, the label's border top colour string is converted
                // to an int before the design is captured, so the copied design includes it.
                for (item in option.childComponents) {
                    if (item is DLabel) {
                        label = item as DLabel
                        if(label.attrs().style.borderTopColorD != null){
                            label.attrs().borderTopColor = Util.convertRGBAStringToARGBInt(label.attrs().style.borderTopColorD, 0)
                        }
                    }
                }

                break
            }
        }

        // With no option anywhere, an empty design is returned.
        if (!found) {
            return DCompDesign()
        }

        return DCompDesign.createCompDesign(option)
    }

    private fun createOptionView(design: DCompDesign, groupPos: Int): DOption {

        val compProtocol = design.makeComponent()
        // Throws ClassCastException if the design does not build a DOption.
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
        Util.drawBackgroundImage(context, attrs(), canvas, alpha, srcRect, srcBitmapShader, ofsetX, offsetY)
    }
    private fun drawBorder(canvas: Canvas, alpha: Float, compRect: RectF){
        Util.drawBorder(context, attributesD, canvas,alpha,compRect)
    }

    private fun drawBackgroundNinePatch(canvas: Canvas, ninePatchDrawable: NinePatchDrawable) {
        ninePatchDrawable.draw(canvas)
    }

    private fun setFontWeight(fontWeight: String) {
        // placeholderWeight wins unless it is null or blank.
        hintText.fontWeightD = attrs().placeholderWeight.takeIf { !it.isNullOrBlank() } ?: fontWeight
    }

    private fun showAnimation() {
        val animation = popupWindow?.contentView?.animation
        // A slide already in progress is not restarted.
        var inAnimation = animation?.hasStarted() == true && !animation.hasEnded()

        if (!inAnimation && attrs().useAnimation && popupWindow != null) {
            // Slides up from one popup height below into place. fillAfter keeps the end position.
            // onAnimationOpenD fires only on this animated path.
            val animationSet = TranslateAnimation(0f, 0f, popupWindow!!.height.toFloat(), 0f).apply {
                duration = this@DSelect.duration.toLong()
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

    private fun removeAllGroupAndOption() {
        var main: DSelectMain? = null
        selectFooter = null
        selectHeader = null
        // Header and footer are kept in their fields and are not destroyed, but only main stays in
        // childComponents. Every other child is destroyed.
        for (component in childComponents) {
            if (component is DSelectMain) {
                main = component as DSelectMain
                continue
            } else if (component is DSelectHeader) {
                selectHeader = component
                continue
            } else if (component is DSelectFooter) {
                selectFooter = component
                continue
            }
            component.destroyComponent()
        }
        childComponents.clear()
        main?.let {
            childComponents.add(it)
        }
        linear?.let {
            it.removeAllViews()
        }
    }

    var arrSetListData: Array<String>? = null
    var itemHeight = -1

    private fun updateIconImage(bitmap: Drawable?) {
        iconButton.background = bitmap
    }

    var optionGroupPosition = -1
    var optionImageViewList = ArrayList<ImageView>()
    var groupImageViewList = ArrayList<ImageView>()
    var groupImageDrawableList = ArrayList<Drawable>()
    var selectChangeEventName: String = ""
    var noEvent : Boolean = false

    private fun handleOptionEvent(option: DOption, position: Int) {

        for (item in option.childComponents) {
            if (item is DDiv) {
                for (innerItem in item.childComponents) {
                    if (innerItem is DToggleButton) {

                        option.optionListner = object : DOption.OptionListner {
                            // A null maxPinCount means no limit. Only buttons whose toggleIndexD
                            // is 1 are counted. The self check runs before counting, so a button
                            // that is already counted always passes. With maxCount 2 and two other
                            // counted buttons met first, the click is refused. With maxCount 0,
                            // the first counted button met refuses it.
                            override fun onToggleClick(_toggle: DToggleButton) : Boolean {
                                val maxPinCount = attrs().maxPinCount
                                if (maxPinCount != null ){
                                    var currentPinCount = 0
                                    val maxCount = maxPinCount.toInt()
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
                        // The tag is the group position passed in, and the limit check uses it to
                        // recognise the clicked button. The list keeps growing with every option
                        // handled.
                        innerItem.setTag(position)
                        optToggleBtnList.add(innerItem)
                    }
                }
            }
        }
    }

    /**
     * With no group, counts only top-level options. With a group, counts every child of that
     * group, not just options. On a match inside a group, it also stores the group's position in
     * tempGroupSelectIndex. Returns null when the option is not found.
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
            var optionIndex = -1
            var groupPos = -1

            for (component in childComponents) {
                if (component is DOptGroup) {
                    groupPos += 1
                    if (component == group) {
                        for (item in component.childComponents) {
                            optionIndex += 1
                            if (item == option) {
                                tempGroupSelectIndex = groupPos
                                return optionIndex
                            }
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Maps a (group, option) pair to one running position over every item, counting top-level
     * options and each group's children in order. Top-level options before any group match group
     * -1. For [option, group(a, b)], group 0 option 1 gives 2. Options after a group keep that
     * group's index and continue its numbering. This must stay in step with findOption.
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
     * Uses the same numbering as findOptionIndexChangePos, so a pair from one resolves to the same
     * option here. Returns null when no option has that pair.
     */
    private fun findOption(groupPos: Int, optionPos: Int): DOption? {
        var optionIndex = -1
        var groupIndex = -1

        for (component in childComponents) {
            if (component is DOption) {
                optionIndex += 1

                if (groupPos == groupIndex && optionPos == optionIndex) {
                    return component as DOption
                }
            } else if (component is DOptGroup) {
                groupIndex += 1
                optionIndex = -1
                for (item in component.childComponents) {
                    optionIndex += 1
                    if ((item is DOption)) {
                        if (groupPos == groupIndex && optionPos == optionIndex) {
                            return item as DOption
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Only findOptionIndex writes this, and only on a match inside a group. Otherwise it keeps the
     * last value.
     */
    var tempGroupSelectIndex = -1

    private fun openListFooterFirst(isShowed: Boolean, compThis: DSelect) {
        // The footer is removed first because adding a view that already has a parent throws
        // IllegalStateException.
        if (isShowed && compThis.selectFooter != null) {
            compThis.topLinearView?.removeView(compThis.selectFooter)
        }

        compThis.topLinearView?.setBackground(null)
        compThis.topLinearView?.setBackground(
            DResourceManager.getImageResource(
                compThis.attrs().listBackgroundimage[1],
                compThis.attrs().bgNinePatch
            )
        )

        if (isShowed && compThis.selectFooter != null) {
            // Index 0 puts the footer before the list.
            compThis.topLinearView?.addView(compThis.selectFooter, 0)
        }
    }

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
            // Without an index the footer goes after the list, the reverse of openListFooterFirst.
            compThis.topLinearView?.addView(compThis.selectFooter)
        }
    }

    /**
     * Descends only through DDiv. Labels inside other view groups are not reached.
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

    private fun labelNormalColor(component: DLabel) {
        component.enableD = true
        component.attrs().style.fontWeightArray.normalStr()?.let {
            component.fontWeightD = it
        }
        component.autofitD = component.attrs().autoFit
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
     * Differs from labelNormalColor only in enableD. Both apply the normal font weight.
     */
    private fun labelDisableColor(component: DLabel) {
        component.enableD = false
        component.attrs().style.fontWeightArray.normalStr()?.let {
            component.fontWeightD = it
        }
        component.autofitD = component.attrs().autoFit
    }

    private fun setupKeyValueToComponent(compProtocol: DCommonCompProtocol, jsonItem: JSONObject) {
        var innerStr = ""

        // Layout components are walked recursively, so labels at any depth get their value.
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
                    innerStr = jsonItem.getString(labelAttrs.keyD)
                } catch (e: JSONException) {
                    // A missing key leaves innerStr empty, so the label is cleared rather than
                    // keeping its old text.
                    DLog.exception(this, e)
                }
                labelAttrs.text = innerStr
                compProtocol.text = innerStr
            }
        }
    }
}
