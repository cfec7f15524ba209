package com.obvatro.component

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import androidx.core.view.children
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.manager.DResourceManager
import java.util.Locale

/**
 * Combo-box component. The selection is held as an option index (selectedIndex) plus a group index
 * (groupSelectedIndex), and -1 in either means none. The option index is also mirrored in
 * attrs().selectedIndex.
 */
open class DSelect : DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {

    lateinit var hintText: DLabel
    var topDiv = DDiv()

    var scrollView: ScrollView? = null

    var linear: DSelectLinearLayout? = null

    var popupWindow: PopupWindow? = null
    var comboBoxOpenDrawable: Drawable? = null

    var optionImageBgSelect: Drawable? = null
    var optionImageBgNomal: Drawable? = null
    var optionImageBgDisable: Drawable? = null
    var groupOptionImageBgSelect: Drawable? = null
    var groupOptionImageBgNomal: Drawable? = null
    var groupOptionImageBgDisable: Drawable? = null

    var isOptionGroupItem: Boolean = false
    var groupIconImageSizeList: ArrayList<DValue> = ArrayList()

    var groupFrameLayoutHeight: Int = 0

    var optionGroupViewList: ArrayList<ScrollView> = ArrayList()
    var optGroupLinearList: ArrayList<LinearLayout> = ArrayList()

    var groupSelectedIndex: Int = -1      // 현재 선택된 COMBO 레이어 index
    var selectedIndex: Int = -1      // 현재 선택된 옵션 index
    var isCollapseHeight: Int = 0
    var isSelectFocus: Boolean = false

    var comboBoxImageStatus = StateListDrawable()

    var duration = 250

    var optionImageViewList = ArrayList<ImageView>()
    var groupImageViewList = ArrayList<ImageView>()
    private var groupImageDrawableList = ArrayList<Drawable>()

    /**
     * Resets groupSelectedIndex to -1, so later lookups treat the index as an option outside any
     * group. It then refreshes option data and layout and fires the change callback, in that
     * order.
     */
    fun selectedIndexFnc(selectedIndex: Int) {
        attrs().selectedIndex = selectedIndex

        groupSelectedIndex = -1
        this.selectedIndex = selectedIndex

        updateSelectedOptionData()
        setupOption()
        requestLayout()
        onSelectChangeD()
        // The selected background is only repainted while a popup exists. Otherwise it is applied
        // when the popup is built.
        if (popupWindow != null) optionSelectBgChange()
    }


    // Element View
    override fun removeFromSuperview() {
        super.removeFromSuperview()
    }

    // Scrolls the option list to the given y position on the UI thread
    fun scrollYpos(y: Int) {
        // Posted to the UI handler so callers on any thread can use it. The scroll runs after
        // messages already queued on that handler.
        App.Companion.uiHandler().post {
            scrollView?.scrollTo(0, y)
            postInvalidate()
        }
    }

    fun setBgOpacityD(_value: String) {
        attrs().bgOpacity = _value.toFloat()
    }

    fun setEnablePopupD(enable: Boolean) {
        attrs().enablePopup = enable
    }

    fun setGroupIconImageListD(_value: Array<String>) {
        attrs().groupIconImageList = _value.toCollection(ArrayList())
        // The drawables are kept in the same order as the names. popupOptionViewUI reads index 0
        // as the collapsed group icon, 1 as expanded and 2 as disabled.
        groupImageDrawableList =
            Util.arrayListDrawable(attrs().groupIconImageList, false)
    }

    fun setGroupIconImagePositionD(_value: Array<String>) {
        attrs().groupIconImagePosition = _value.toCollection(ArrayList())
    }

    fun setGroupIconImageSizeD(_value: Array<String>) {
        val value = _value.toCollection(ArrayList())
        for (string in value) {
            // Blank entries are skipped. Each non-blank entry clears the list before adding, so
            // the list ends up holding only the last non-blank size. If every entry is blank, the
            // list is left unchanged.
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

    fun setDisableTextColorD(_color: String) {
        if (_color.isNotBlank()) {
            val color = Util.convertRGBAStringToARGBInt(_color)
            attrs().style.colorArray.disabled = _color
            attrs().disableTextColor = color
            updateTextColor()
        }
    }

    override fun setFontStyleD(value: String?) {
        super.setFontStyleD(value)
    }

    override fun setFontWeightD(value: String?) {
        super.setFontWeightD(value)
    }

    fun setAutofitD(autofit: Boolean) {
        attrs().autoFit = autofit
        hintText.setAutofitD(autofit)
    }


    override fun setColorFormatterD(value: String?) {
        super.setColorFormatterD(value)
    }

    override fun setCustomFormatterD(value: String?) {
        super.setCustomFormatterD(value)
    }

    override fun setFormatterD(formatter: Int) {
        super.setFormatterD(formatter)
    }

    override fun setFormatterDefaultValueD(value: String?) {
        super.setFormatterDefaultValueD(value)
    }

    override fun setColorArrayD(value: String?) {
        super.setColorArrayD(value)
    }

    override fun setFontWeightArrayD(values: Array<String>?) {
        super.setFontWeightArrayD(values)
    }

    override fun setDateFormatterD(value: String?) {
        super.setDateFormatterD(value)
    }

    fun setButtonComboImageD(_value: Array<String>) {
        attrs().buttonComboImage = _value.toCollection(ArrayList())
        updateBackground()
    }

    fun setEnableButtonComboD(enable: Boolean) {
        attrs().enableButtonCombo = enable
        // The focus state only follows the enable flag when useButtonCombo is set. The background
        // is refreshed either way.
        if (attrs().useButtonCombo) {
            val selectFocus = attrs().enableButtonCombo
            isSelectFocus = selectFocus
            setSelected(selectFocus)
        }

        updateBackground()
    }

    /**
     * Walks the popup rows in child order. A DOptGroup, found directly or inside a FrameLayout,
     * advances optionGroupIndex. Any other row advances optionsIndex. Every option's background
     * and label colour is reset, then the selected state is applied on top.
     */
    fun popupOptionViewUI() {

        // Once one group has been expanded, this flag forces every later group to collapse, so at
        // most one group is open at a time.
        var copy = 0
        var optionsIndex = -1
        var optionGroupIndex = -1
        var optionsStartIndex = -1
        var optionsCount = 0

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

                // Used as an index into groupImageViewList, optionGroupViewList and
                // optGroupLinearList together. Each list needs one entry per DOptGroup, in child
                // order.
                optionGroupIndex++
                selectView.let { v ->
                    if (v.childComponents.size > 0) {

                        // 다음 옵션 시작 index 를 구하기 위해
                        optionsStartIndex = optionsIndex + 1
                        optionsCount = v.childComponents.size

                        if (copy == 0) {
                            val itemCount = v.childComponents.size
                            // A group opens only when something is selected and that selection is
                            // in this group.
                            v.expendState =
                                    selectedIndex > -1 && groupSelectedIndex == optionGroupIndex
                        } else {
                            v.expendState = false
                        }
                    }


                    if (v.expendState) {
                        if (groupImageDrawableList.size > 0) {
                            if (groupImageDrawableList[1] != null) {
                                groupImageViewList[optionGroupIndex].background =
                                    groupImageDrawableList[1]
                            }
                        }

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
                        // or the row height is 0.
                        val collapseHeight =
                            v.childComponents.count() * groupFrameLayoutHeight
                        if (collapseHeight > 0) {
                            popupWindow?.let { pp ->
                                pp.height =
                                    pp.height - collapseHeight // textGroup Height
                                pp.update()
                            }
                        }
                    }

                    // Applied after the expanded/collapsed icon, so a disabled group always shows
                    // the disabled icon.
                    if (v.isEnabled.not()) { // Disable image change
                        if (groupImageDrawableList.size > 0) {
                            if (groupImageDrawableList[2] != null) {
                                groupImageViewList[optionGroupIndex].background =
                                    groupImageDrawableList[2]
                            }
                        }
                    }





                    val optGroupLinear = optGroupLinearList[optionGroupIndex]
                    optGroupLinear.children.let { vv ->
                        vv.forEach { optionLayout ->
                            if (optionLayout is FrameLayout) {

                                // 선택되어있더라도 이미지 제거
                                optionLayout.children.let { vvv ->
                                    vvv.forEach { o ->
                                        if (o is DOption) {

                                            // Cleared first so an option left without a configured
                                            // drawable does not keep an earlier selection
                                            // highlight.
                                            o.background = null

                                            if (o.isEnabled) {
                                                if (optionImageBgNomal != null) {
                                                    o.background = groupOptionImageBgNomal
                                                }
                                            } else {
                                                if (optionImageBgDisable != null) {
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

                // Group rows do not count toward optionsIndex.
                continue
            }

            optionsIndex++

            // 전체일경우를 대비해서
            if (!isOptionGroupItem && optionsStartIndex <= optionsIndex) {
                val optionsEndIndex = optionsStartIndex + optionsCount
                if (optionsIndex < optionsEndIndex) {
                    if (attrs().selectedIndex != -1 && optionsStartIndex <= attrs().selectedIndex && attrs().selectedIndex < optionsEndIndex) {
                        selectView.visibility = View.VISIBLE
                    } else {
                        selectView.visibility = View.GONE
                    }
                }
            }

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

        // Runs after all the resets so the highlight is not overwritten.
        optionSelectBgChange()

        if (selectedIndex > -1) {
            val option = this@DSelect.findOption1(groupSelectedIndex, selectedIndex)
            option?.childComponents?.forEach { oc ->
                if (oc is DDiv) {
                    oc?.children?.forEach { divSub ->
                        if (divSub is DButton) {
                            // Upper-casing with Locale.ROOT keeps the "DEL" match independent of
                            // the device language.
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
     * Does nothing while selectedIndex is -1. The option is looked up with the group index, so an
     * option inside a group is found in that group.
     */
    fun optionSelectBgChange() {

        if (selectedIndex > -1) {

            val option : DOption?  = findOption1(groupSelectedIndex, selectedIndex)

            // This is the position in optionImageViewList, which can differ from selectedIndex
            // once groups are counted. At -1 no background changes, but the label colours below
            // still apply if the option is found.
            val selectIndex = findOptionIndexChangePos(groupSelectedIndex, this@DSelect.selectedIndex)

            if (selectIndex > -1) {

                // Group 을 감안하여 실재 index 구해야 함
                if (attrs().optionIconImageList.size > 1 && optionImageViewList.size > 0) {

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

                    // getOrNull leaves the icons as they are when the position is past the end of
                    // the list.
                    optionImageViewList.getOrNull(selectIndex)?.let { selected ->

                        val drawable = DResourceManager.getImageResource(
                            attrs().optionIconImageList[1],
                            false
                        )
                        selected.background = drawable

                        // Options inside a group use the group selected drawable. With no drawable
                        // configured, attrs().selectedColor is applied as an ARGB int instead, if
                        // it is set.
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
                    if(optionImageViewList.size > 0) {

                        if (groupSelectedIndex >= 0) {
                            if (groupOptionImageBgSelect != null) {
                                option?.background = groupOptionImageBgSelect
                            } else {
                                attrs().selectedColor?.let { c ->
                                    option?.setBackgroundColor(c.toInt())
                                }
                            }
                        }

                        if (optionImageBgSelect == null) {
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
                // Hides the DEL button and switches the labels of the selected option to the
                // pressed colour. Nested DDivs are followed one level deep.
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


}
