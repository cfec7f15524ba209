package com.obvatro.component

import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DLog
import java.util.Objects
import org.json.JSONObject

/**
 * Select component whose option list comes from JSON strings; the placeholder label hintText
 * mirrors the text settings applied to the component.
 */
open class DSelect : DBaseViewGroupComponent(), DCommonLayoutProtocol, DCommonTextProtocol {
    var arrSetListData: Array<String>? = null
    lateinit var hintText: DLabel
        private set
    var isOptionGroupItem: Boolean = false
    var isPopupWindowUP: Boolean = false
    var linear: DSelectLinearLayout? = null
    var optionFrameLayoutHeight: Int = 0
    var popupWindow: PopupWindow? = null
        private set
    var scrollView: ScrollView? = null
    var selectFooter: DSelectFooter? = null
        private set
    var selectHeader: DSelectHeader? = null
        private set
    var optionIconImageSizeList = ArrayList<DValue>()
        private set
    var iconImageSizeList = ArrayList<DValue>()
        private set
    var optionGroupViewList = ArrayList<ScrollView>()
        private set
    var optGroupLinearList = ArrayList<LinearLayout>()
        private set
    var optToggleBtnList = ArrayList<DToggleButton>()
        private set
    /**
     * Both stay -1 until setGroupSelectIndexD receives at least two entries; setListD passes them
     * to findOption1 for each option.
     */
    var groupSelectedIndex: Int = -1
        private set
    var selectedIndex: Int = -1
        private set
    var optionImageViewList = ArrayList<ImageView>()
    var groupImageViewList = ArrayList<ImageView>()
    var groupImageDrawableList = ArrayList<Drawable>()
    /**
     * Set to -1 by setListD and raised once per new group, so it ends as the index of the last
     * group, or -1 if no item has a group.
     */
    var optionGroupPosition: Int = -1
    var selectChangeEventName: String = ""
        private set

    // DCommonText
    override fun setMinFontSizeD(_size: String?) {
        super.setMinFontSizeD(_size)
    }

    override fun setMinTextWidthD(_width: String?) {
        super.setMinTextWidthD(_width)
    }

    override fun setInnerHtmlD(_value: Boolean) {
        super.setInnerHtmlD(_value)
    }

    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        // Forwarded so the placeholder follows the same alignment as the selected text.
        hintText.setTextAlignD(_align)
    }

    fun setItemShowCountD(_value : Int) {
        attrs().itemShowCount = _value
    }

    /**
     * Sizes are parsed per entry when attrs().optionIconImageSize is non-empty; otherwise only the
     * first entry is used, added twice so the list still holds two values.
     */
    fun setIconImageSizeD(_size: Array<String>) {

        attrs().iconImageSize = _size.toCollection(ArrayList())

        if (!attrs().optionIconImageSize.isEmpty()) {
            iconImageSizeList.clear()
            for (item in attrs().iconImageSize) {
                if (!item.isBlank()) {
                    val data = DValue.createWithString(item, DValue.UnitType.HTML_PT)
                    iconImageSizeList.add(data)
                }
            }
        } else {
            val value = attrs().getIconImageSizeD()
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

    fun setLineSpacingD(_lineSpacing: String) {
        val value = DValue.createWithString(_lineSpacing, DValue.UnitType.HTML_PT, 0.0f)

        // Only forwards a real change, so an equal value never touches the placeholder.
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

    fun setPlaceholderVerticalAlignD(_align: String) {
        val data = TopMiddleBottom.getType(_align)
        if (data !== null) {
            attrs().placeholderVerticalAlign = data
            // Gravity combines the horizontal and vertical placeholder flags; an unknown align
            // string changes nothing.
            hintText.setGravity(
                attrs().placeholderTextAlign.getDefaultNativeValue() or attrs().placeholderVerticalAlign.getDefaultNativeValue()
            )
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
     * Empty input returns early, leaving the current options in place. Each item must parse as
     * JSON with a "group" string and a "data" object; otherwise JSONObject throws.
     */
    fun setListD(_arr: Array<String>) {
        if (_arr.isEmpty()) {
            return
        }

        // Cloned so later changes to the caller's array do not reach the stored list.
        arrSetListData = _arr.clone()

        this.optionGroupPosition = -1

        this.optionImageViewList.clear()
        this.groupImageViewList.clear()

        this.optGroupLinearList.clear() // LinearLayout
        this.optionGroupViewList.clear() // ScrollView 전체
        this.optToggleBtnList.clear() // toggleArrow

        // Only the attribute index is reset here; the groupSelectedIndex and selectedIndex fields
        // keep their values for findOption1.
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

        for (_jsonData in _arr) {
            // Counts every item in the list and is not reset per group. Items 0..4 with groups
            // "A","A","","B","B" get indexes 0..4.
            val _optionIndex = _groupOptionIndex++
            var _option = this.createOptionView(optionDesign, _optionIndex)

            val _jsonOb = JSONObject(_jsonData)
            val _groupTitle = _jsonOb.getString("group")
            val _dataOb = _jsonOb.getJSONObject("data")

            if (_groupTitle.isNotEmpty()) {
                // 그룹의 옵션모음
                if (_groupTitle != _groupNm) {
                    ++this.optionGroupPosition

                    // 그릅의 헤더부분
                    _optionGroup = DOptGroup()
                    optionGroupDesign.copyTo(_optionGroup.getAttributesD())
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

                    // The header goes into this select's children, while its options go into the
                    // group's children below.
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

                    // The header frame sits directly above the scroll view holding that group's
                    // options, so the order of these two calls fixes the layout.
                    linear?.addView(_groupFrame)
                    // addView returns Unit, so the log only runs when linear is null; the header
                    // frame was then skipped too.
                    linear?.addView(_scrollView)
                        ?: DLog.e(this, "linear is null")
                }

                _option.applyAttributes()

                // Inside run, this is the group, so the option is registered under the group
                // rather than the select.
                _optionGroup?.run {
                    this.childComponents.add(_option) // child component
                    addComponentSub(this, _option)
                    _option.onAddedLayout(this)
                }
            } else {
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

            _option.setKeyValueData(_dataOb, this.findOption1(groupSelectedIndex, selectedIndex))
            // An ungrouped item resets this to "", so after "A","","A" the second "A" opens a new
            // group.
            _groupNm = _groupTitle
        }

        // Header and footer are added after all options, so they come last in childComponents.
        selectHeader?.run {
            this@DSelect.childComponents.add(this)
        }

        selectFooter?.run {
            this@DSelect.childComponents.add(this)
        }

        updateSelectedOptionData()

        // The list views are only refreshed when a popup already exists; otherwise they are built
        // when it is created.
        popupWindow?.run {
            updateListLayout() // update attribute LinearLayout
            popupOptionViewUI() // update Linearlayout
        }
    }

    fun setSelectedIndexD(_idx: Int) {
        selectedIndexFnc(_idx)
    }

    var noEvent: Boolean = false
        private set
    fun setSelectedIndexNoEventD(_idx: Int) {
        // Set before the call so selectedIndexFnc can see that no change event should fire.
        noEvent = true
        selectedIndexFnc(_idx)
    }

    fun setIconWidthD(_weight: String) {
        attrs().iconWidth = DValue.createWithString(_weight, DValue.UnitType.HTML_PT)
    }

    fun setGroupSelectIndexD(_value: Array<String>) {
        attrs().groupSelectIndex = _value.toCollection(ArrayList())

        // Needs at least two entries: the group index, then the option index within it.
        // Non-numeric text throws NumberFormatException.
        if (attrs().groupSelectIndex.size > 1) {
            groupSelectedIndex = Integer.parseInt(attrs().groupSelectIndex[0])
            selectedIndex = Integer.parseInt(attrs().groupSelectIndex[1])
            attrs().selectedIndex = selectedIndex
        }

        updateSelectedOptionData()
        requestLayout()

        // Runs even when fewer than two entries were given.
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
            hintText?.setGravity(
                attrs().placeholderTextAlign.getDefaultNativeValue() or attrs().placeholderVerticalAlign.getDefaultNativeValue()
            )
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
        // An unknown value falls back to RIGHT.
        attrs().iconAlign = LeftRight.getType(_align, LeftRight.RIGHT) ?: LeftRight.RIGHT
    }

    fun setPlaceholderTextD(_text: String) {
        attrs().placeholderText = _text
        hintText?.setTextD(_text)
    }

    fun setSelectedColorD(_color : String) {
        attrs().selectedColor = Util.convertRGBAStringToARGBInt(_color, 0x0)
        updateSelectedOptionData()
        requestLayout()
    }

    fun setOptionImageListD(_value: Array<String>) {
        attrs().optionImageList = _value.toCollection(ArrayList())
    }

    fun setPlaceholderWeightD(_weight: String) {
        // An empty weight is stored as "normal" so the hint always gets a valid weight.
        attrs().placeholderWeight = if (_weight.isEmpty()) {
            "normal"
        } else {
            _weight
        }

        hintText?.setFontWeightArrayD(arrayOf(attrs().placeholderWeight))
        // Redrawn because changing the weight alone does not update the hint label.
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
}
