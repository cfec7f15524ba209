/*
 * Implements a single-choice radio group on top of DDiv, whose children are DRadioBoxItem views
 * built from string lists. drawComponentD turns the string-form attributes into typed values and
 * loads the on and off drawables. addComponent then pushes those drawables, the enable state, the
 * label margin, the alignment and the initial check state into each new item. Selection is kept as
 * a set of child indexes in attrs().selectedList, which setters and clicks rewrite and then mirror
 * onto the items. Clicks arrive through onClickItem, and clearD saves the first item's design so
 * later items can copy it.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DCheckBoxGroupAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.manager.DResourceManager

import org.json.JSONObject

class DRadioBoxGroup(context: Context, attrs: AttributeSet?, defStyle: Int) :
    DDiv(context, attrs, defStyle) {
    constructor() : this(App.instance)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private lateinit var mAttributes: DCheckBoxGroupAttributes
    override fun attrs(): DCheckBoxGroupAttributes {
        // Created lazily on the first call, so every getter and setter in this class works on the
        // same attributes instance.
        if (!::mAttributes.isInitialized) mAttributes = DCheckBoxGroupAttributes()
        return mAttributes
    }

    private var itemDesign: DBaseAttributes? = null
    /**
     * Returns the first current item's attributes when children exist, otherwise the design saved
     * by clearD, and null when neither is available.
     */
    private val itemDesignOrPrev: DBaseAttributes?
        get() {
            if (childComponents.size > 0) {
                return (childComponents[0] as DRadioBoxItem).attrs()
            }
            return itemDesign
        }

    fun getDataListD(): String = attrs().addItems.toString()
    fun setDataListD(_items: Array<String>) {
        // New items are appended after any existing children, but addItems is replaced with only
        // the new list.
        attrs().addItems = _items.toMutableList() as ArrayList<String>
        // The base design is read once before the loop, so every new item copies the same source,
        // or copies nothing when it is null.
        val baseDesign = itemDesignOrPrev
        for (item in _items) {
            addItem(item, baseDesign)
        }
    }

    /**
     * selectedList="1|2|3" 형태로 들어오는 인자 스트링을 치환한다
     */
    private fun convertSelectedListStringToIntSet(_selectedList: String): MutableSet<Int> {
        // An empty string gives an empty set; otherwise entries that fail conversion are dropped,
        // so "1|x|3" gives {1, 3}.
        if (_selectedList.isEmpty()) return mutableSetOf()

        return _selectedList.split("|")
            .map { Util.convertStringToInt(it, null) }
            .filterNotNull()
            .toMutableSet()
    }

    fun getSelectedListD(): Array<String> {
        // Indexes come back as strings in the set's iteration order.
        return attrs().selectedList.map { it.toString() }.toTypedArray()
    }

    // 다음 선택 이벤트 한 번을 스크립트로 보내지 않는다
    private var noEvent = false
    fun setSelectedListD(_selectedList: Array<String>) {
        noEvent = false
        selectedListFnc(_selectedList)
    }

    fun setSelectedListNoEventD(_selectedList: Array<String>) {
        noEvent = true
        selectedListFnc(_selectedList)
        noEvent = false
    }

    fun selectedListFnc(_selectedList: Array<String>) {
        // The whole set is replaced, and indexes beyond the child count are kept even though they
        // check no item.
        attrs().selectedList.clear()
        for (strNumber in _selectedList) {
            // Entries that are not numbers are skipped. For example, ["0","x","2"] leaves
            // selectedList as {0, 2}.
            val num = Util.convertStringToInt(strNumber, null) ?: continue
            attrs().selectedList.add(num)
        }

        // update check box group
        for ((children, comp) in childComponents.withIndex()) {
            (comp as DRadioBoxItem).setChecked(attrs().selectedList.contains(children))
        }
    }

    fun getSelectedMaxCountD(): Int {
        // An unset count reads as 0.
        return attrs().selectedMaxCount ?: 0
    }

    fun setSelectedMaxCountD(_count: Int) {
        attrs().selectedMaxCount = _count
    }

    fun getLabelMarginD() = attrs().labelMargin.orgString
    fun setLabelMarginD(_value: String) {
        // Only items added later pick up the new margin, through addComponent; existing items keep
        // their current labelMargin.
        attrs().labelMargin = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
        requestLayout()
    }

    fun getItemAlignD() = attrs().itemAlign.str
    fun setItemAlignD(_value: String) {
        // getType is given LEFT as its fallback, and the !! throws if it still returns null.
        attrs().itemAlign = LeftRight.getType(_value, LeftRight.LEFT)!!

        for (comp in childComponents) {
            val item = comp as DRadioBoxItem
            item.iconPosition = attrs().itemAlign
            item.requestLayout()
        }

        requestLayout()
    }

    fun getIconWidthD() = attrs().iconWidth.orgString
    fun setIconWidthD(_width: String) {
        // The value is only stored here; no relayout is requested and no item is updated.
        attrs().iconWidth = DValue.createWithString(_width, DValue.UnitType.HTML_PT)
    }

    fun getIconHeightD() = attrs().iconHeight.orgString
    fun setIconHeightD(_height: String) {
        attrs().iconHeight = DValue.createWithString(_height, DValue.UnitType.HTML_PT)
    }

    override fun getOffImgD() = super.getOffImgD()
    override fun setOffImgD(_img: Array<String>) {
        super.setOffImgD(_img)

        // Index 0 of the image array is the enabled image and index 1 the disabled one, so offImg
        // ["a","b"] on a disabled group loads "b"; a missing entry passes "".
        val disableIdx = if (attrs().enable) 0 else 1
        mOffImgDrawable =
            DResourceManager.getImageResource(
                attrs().offImg?.getOrNull(disableIdx) ?: "",
                false
            )

        // Every item gets the new off image, but only unchecked items redraw, because only they
        // show it.
        childComponents.forEachIndexed { children, comp ->
            val item = comp as DRadioBoxItem
            item.setUncheckedDrawable(mOffImgDrawable)
            if (!attrs().selectedList.contains(children)) {
                item.updateCheckView()
            }
        }
    }

    override fun getOnImgD() = super.getOnImgD()
    override fun setOnImgD(_img: Array<String>) {
        super.setOnImgD(_img)

        val disableIdx = if (attrs().enable) 0 else 1
        mOnImgDrawable =
            DResourceManager.getImageResource(
                attrs().onImg?.getOrNull(disableIdx) ?: "",
                false
            )

        // Only checked items redraw, because only they show the on image.
        childComponents.forEachIndexed { children, comp ->
            val item = comp as DRadioBoxItem
            item.setCheckedDrawable(mOnImgDrawable)
            if (attrs().selectedList.contains(children)) {
                item.updateCheckView()
            }
        }
    }

    private var mOffImgDrawable: Drawable? = null
    private var mOnImgDrawable: Drawable? = null
    override fun drawComponentD() {
        super.drawComponentD()

        // Each typed value is overwritten only when its string form is present, so unset strings
        // keep the earlier value.
        attrs().selectedListD?.let { _selectedList ->
            attrs().selectedList = convertSelectedListStringToIntSet(_selectedList)
        }
        attrs().labelMarginD?.let { _labelMargin ->
            attrs().labelMargin = DValue.createWithString(_labelMargin, DValue.UnitType.HTML_PT)
        }
        attrs().itemAlignD?.let { _itemAlign ->
            attrs().itemAlign = LeftRight.getType(_itemAlign, LeftRight.LEFT)!!
        }
        attrs().selectedMaxCountD?.let { _selectedList ->
            attrs().selectedMaxCount = _selectedList.toInt()
        }

        attrs().iconWidthD?.let { _iconWidth ->
            attrs().iconWidth = DValue.createWithString(_iconWidth, DValue.UnitType.HTML_PT)
        }
        attrs().iconHeightD?.let { _iconHeight ->
            attrs().iconHeight = DValue.createWithString(_iconHeight, DValue.UnitType.HTML_PT)
        }

        // The drawables are loaded but not pushed to existing items; items receive them in
        // addComponent, so items added before this call keep what was current when they were
        // added.
        mOffImgDrawable =
            DResourceManager.getImageResource((attrs().enable.let { if (!it) 1 else 0 }).let {
                attrs().offImg?.getOrNull(it)
            } ?: "", false)
        mOnImgDrawable =
            DResourceManager.getImageResource((attrs().enable.let { if (!it) 1 else 0 }).let {
                attrs().onImg?.getOrNull(it) ?: ""
            }, false)

    }

    override fun setEnableD(_enable: Boolean) {
        super.setEnableD(_enable)

        // Both images are reloaded from the new enable state, using the same index rule as
        // setOffImgD.
        val disableIdx = if (attrs().enable) 0 else 1
        mOffImgDrawable =
            DResourceManager.getImageResource(
                attrs().offImg?.getOrNull(disableIdx) ?: "",
                false
            )
        mOnImgDrawable =
            DResourceManager.getImageResource(
                attrs().onImg?.getOrNull(disableIdx) ?: "",
                false
            )

        childComponents.forEachIndexed { children, comp ->
            (comp as DRadioBoxItem).let { item ->
                item.setUncheckedDrawable(mOffImgDrawable)
                item.setCheckedDrawable(mOnImgDrawable)
                item.setEnableD(_enable)
                // Both drawables change here, so every item is redrawn.
                item.updateCheckView()
            }
        }
    }

    override fun addComponent(_comp: DCommonCompProtocol) {
        // Components that are not DRadioBoxItem are dropped without being added.
        if (!(_comp is DRadioBoxItem)) {
            return
        }

        super.addComponent(_comp)
        _comp.let { comp ->
            comp.setCheckedDrawable(mOnImgDrawable)
            comp.setUncheckedDrawable(mOffImgDrawable)

            // This runs after super.addComponent, so that indexOf returns the item's position in
            // childComponents rather than -1.
            if (attrs().selectedList.contains(childComponents.indexOf(_comp))) {
                comp.setChecked(true)
            }

            comp.setEnableD(attrs().enable)
            comp.updateCheckView()
            comp.labelMargin = attrs().labelMargin
            comp.iconPosition = attrs().itemAlign
        }
    }

    /**
     * 아이템이 눌렀을 때 작동할 함수
     */
    fun onClickItem(_item: DRadioBoxItem) {
        selectOne(_item = _item)
    }

    /**
     * 눌린 아이템만 선택 상태로 만들고 나머지는 해제한다
     */
    private fun selectOne(_item: DRadioBoxItem) {
        if (childComponents.contains(_item)) {

            // This is read before the loop resets the check states. Re-clicking the selected item
            // therefore sends no event but still rewrites selectedList.
            val sameIndex = _item.isChecked()    // 같은 인덱스 재 클릭 했는가?
            var selectedIndex = -1
            childComponents.forEachIndexed { clickedIndex, comp ->
                (comp as DRadioBoxItem).let { item ->
                    if (_item == item) {
                        item.setChecked(true)
                        selectedIndex = clickedIndex
                    } else {
                        item.setChecked(false)
                    }
                }
            }

            attrs().selectedList.clear()
            // After a click, selectedList holds exactly one index.
            attrs().selectedList.add(selectedIndex)

            if (!sameIndex) {
                sendScriptEventOnSelected(selectedIndex)    // 이벤트 유저 정의 부분 처리
            }
        }
    }

    private fun sendScriptEventOnSelected(_clickedIndex: Int) {
        val attrs = attrs()

        val json = JSONObject()
        // Both values are sent as strings, so index 2 produces {"iIndex":"2","bSelected":"true"}.
        json.put("iIndex", _clickedIndex.toString())
        json.put("bSelected", "true")

        if (attrs.viewIdD > -1) {
            if (!noEvent) {
                Util.callCoreMethod(
                    attrs.viewIdD,
                    attrs.componentIdD,
                    "onSelected",
                    json.toString(),
                    attrs().tagId,
                )
            } else {
                // setSelectedListNoEventD holds the flag for its own call only, so a later click is
                // not muted. Nothing is sent while viewIdD is -1 or below.
                noEvent = false
            }
        }
    }

    private fun addItem(_item: String, _baseDesign: DBaseAttributes?) {
        val item = DRadioBoxItem(context)
        // The design is copied before the text is set, so the item's own text wins over any copied
        // text.
        _baseDesign?.let { _baseDesign.copyTo(item.attrs()) }
        item.attrs().text = _item

        addComponent(item)
        // Attributes are applied after addComponent, so the drawables and alignment set there are
        // also in place.
        item.applyAttributes()
    }

    // 이 아이템을 가지고 있다가 아이템을 추가할 때 마다 대행으로 디자인을 수정할 수 있게 한다
    fun clearD() {
        if (childComponents.size > 0) {
            // A snapshot is taken only when children exist; otherwise the previously saved design
            // is kept.
            itemDesign = DBaseAttributes()
            itemDesign?.let { itemAttr ->
                (childComponents[0] as DRadioBoxItem).attrs().copyTo(itemAttr)
            }
        }

        attrs().selectedList.clear()    // 컴포넌트 푸르개 전에, 체크된 리스트를 해소 해 놓는다

        removeAllComponent()
        // 내부에 있는 컴포넌트를 해체하기
        childComponents.forEach { comp ->
            (comp as DRadioBoxItem).destroyComponent()
        }
        // The list is emptied so that new items start again from index 0 for index-based
        // selection.
        childComponents.clear()
    }
}
