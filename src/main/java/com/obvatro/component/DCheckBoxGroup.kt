/*
 * Manages a group of check box items whose checked state is kept as a set of child positions in
 * the group's attributes. Items come from addComponent or setDataListD, and each takes the group's
 * on and off drawables, enable flag, label margin and icon position. drawComponentD turns the
 * string attributes into typed values and resolves the drawables, picking the image entry at index
 * 1 when disabled and index 0 otherwise. Clicks go through onClickItem, which enforces the maximum
 * count and reports new selections to script unless noEvent is set.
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

class DCheckBoxGroup : DDiv {
    @JvmOverloads
    constructor(context: Context = App.instance, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attributeSet, defStyleAttr) {
    }

    /**
     * Creates the attributes object on first use and returns the same instance afterwards.
     */
    override fun attrs() : DCheckBoxGroupAttributes {
        if (mAttributes == null) {
            mAttributes = DCheckBoxGroupAttributes()
        }
        return mAttributes!!
    }

    private var mAttributes: DCheckBoxGroupAttributes? = null

    /**
     * Children that are not DCheckBoxItem are ignored. super.addComponent runs first so that
     * indexOf gives the item's own position when matching it against selectedList. The drawables
     * are handed over before updateCheckView so the view draws with them; they may still be null
     * if drawComponentD has not resolved them yet.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        if (_comp is DCheckBoxItem) {
            super.addComponent(_comp)
            val item: DCheckBoxItem = _comp
            item.setCheckedDrawable(mOnImgDrawable)
            item.setUncheckedDrawable(mOffImgDrawable)

            if (attrs().selectedList.contains(childComponents.indexOf(_comp))) {
                item.isChecked = true
            }

            _comp.setEnableD(attrs().enable)
            item.updateCheckView()
            item.setLabelMargin(attrs().labelMargin)
            item.setIconPosition(attrs().itemAlign)
        }
    }

    override fun setOffImgD(_img: Array<String>) {
        super.setOffImgD(_img)

        // For example, with offImg = ["off.png", "off_dis.png"] and the group disabled, index is 1
        // and "off_dis.png" is loaded; a missing entry falls back to "".
        val index = if (!attrs().enable) 1 else 0
        val img = attrs().offImg?.getOrNull(index) ?: ""
        mOffImgDrawable = DResourceManager.getImageResource(img, false)

        childComponents.forEachIndexed { index, c ->
            val item = c as DCheckBoxItem
            item.setUncheckedDrawable(mOffImgDrawable)

            // Only unselected items show the off image, so only they are redrawn.
            if (!attrs().selectedList.contains(index)) {
                item.updateCheckView()
            }
        }
    }

    override fun setOnImgD(_img: Array<String>) {
        super.setOnImgD(_img)

        val index = if (!attrs().enable) 1 else 0
        val img = attrs().onImg?.getOrNull(index) ?: ""
        mOnImgDrawable = DResourceManager.getImageResource(img, false)

        childComponents.forEachIndexed { index, c ->
            val item = c as DCheckBoxItem
            item.setCheckedDrawable(mOnImgDrawable)

            // Only selected items show the on image, so only they are redrawn.
            if (attrs().selectedList.contains(index)) {
                item.updateCheckView()
            }
        }
    }

    /**
     * Uses the first child's attributes as the template, or the snapshot saved by clearD once the
     * group is empty.
     */
    private fun getItemDesign(): DBaseAttributes? {
        return if (childComponents.size > 0) {
            (childComponents[0] as DCheckBoxItem).attrs()
        } else {
            itemDesign
        }
    }

    private var itemDesign: DBaseAttributes? = null
    /**
     * Copies the first item's attributes into itemDesign before removing anything, so a later
     * setDataListD can give new items the same look. It also clears the selection and destroys
     * every child.
     */
    fun clearD() {
        if (childComponents.size > 0) {
            itemDesign = DBaseAttributes()
            (childComponents[0] as DCheckBoxItem).attrs().also {
                it.copyTo(itemDesign!!)
            }
        }

        attrs().selectedList.clear()

        // remove all children
        removeAllComponent()
        childComponents.forEach { c ->
            (c as DCheckBoxItem).destroyComponent()
        }
        childComponents.clear()
    }

    /**
     * Appends items after any existing ones without clearing them; call clearD first to replace
     * the list.
     */
    fun setDataListD(_items: Array<String>) {
        val itemDesign = getItemDesign()

        _items.forEach {
            addItem(it, itemDesign)
        }
    }

    /**
     * Returns the string form of the addItems attribute, not the items built by setDataListD.
     */
    fun getDataListD(): String {
        return attrs().addItems.toString()
    }

    private fun addItem(_item: String, _design: DBaseAttributes?) {
        val item = DCheckBoxItem(context).apply {
            // The design is copied before the text is set, so the copy cannot overwrite the item's
            // text.
            _design?.copyTo(this.attrs())
        }
        item.attrs().text = _item
        addComponent(item)
        item.applyAttributes()
    }

    /**
     * Splits on "|" and drops entries that do not parse, so "0|2|x|2" gives {0, 2}. An empty
     * string gives an empty set.
     */
    private fun convertSelectedListStringToIntSet(str:String):MutableSet<Int> {
        if (str.isEmpty()) {
            return mutableSetOf()
        }

        val splitArray = str.split("|")
        val list = mutableSetOf<Int>()
        splitArray.forEach {
            Util.convertStringToInt(it, null)?.also { v ->
                list.add(v)
            }
        }
        return list
    }

    override fun drawComponentD() {
        super.drawComponentD()
        // Each typed attribute is overwritten only when its string form is set.
        attrs().also { valAttrs ->
            if (valAttrs.selectedListD != null) {
                valAttrs.selectedList = convertSelectedListStringToIntSet(valAttrs.selectedListD!!)
            }
            if (valAttrs.selectedMaxCountD != null) {
                // If the string does not parse, the current selectedMaxCount is kept.
                valAttrs.selectedMaxCount = Util.convertStringToInt(valAttrs.selectedMaxCountD, valAttrs.selectedMaxCount)
            }
            if (valAttrs.labelMarginD != null) {
                valAttrs.labelMargin = DValue.createWithString(valAttrs.labelMarginD!!, DValue.UnitType.HTML_PT)
            }
            if (valAttrs.itemAlignD != null) {
                // Unrecognised alignment strings fall back to LEFT.
                valAttrs.itemAlign = LeftRight.getType(valAttrs.itemAlignD!!, LeftRight.LEFT)!!
            }
            if (valAttrs.iconWidthD != null) {
                valAttrs.iconWidth = DValue.createWithString(valAttrs.iconWidthD!!, DValue.UnitType.HTML_PT)
            }
            if (valAttrs.iconHeightD != null) {
                valAttrs.iconHeight = DValue.createWithString(valAttrs.iconHeightD!!, DValue.UnitType.HTML_PT)
            }
        }

        val index = if (!attrs().enable) 1 else 0
        val img = attrs().offImg?.getOrNull(index) ?: ""
        mOffImgDrawable = DResourceManager.getImageResource(img, false)

        val onimg = attrs().onImg?.getOrNull(index) ?: ""
        mOnImgDrawable = DResourceManager.getImageResource(onimg, false)

    }

    /**
     * The getter lists the selected indexes in the set's iteration order. The setter clears
     * noEvent first, so a flag left over from an earlier silent update cannot swallow the next
     * click's event.
     */
    public var selectedListD: Array<String>
        get() {
            return mutableListOf<String>().apply {
                attrs().selectedList.forEach { v->
                        add(v.toString())
                }
            }.toTypedArray()
        }
        set(_value) {
            noEvent = false
            selectedListFnc(_value)
        }
    /**
     * The getter reports 0 when no maximum is set. Setting 0 blocks onClickItem from checking any
     * item.
     */
    public var selectedMaxCountD: Int
        get() = attrs().selectedMaxCount ?: 0
        set(_value) {
            attrs().selectedMaxCount = _value
            invalidate()
        }
    public var labelMarginD: String
        get() = attrs().labelMargin.orgString
        set(_value) {
            attrs().labelMargin = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
            requestLayout()
        }

    var noEvent = false
    /**
     * noEvent holds for setSelectedListNoEventD's own call only, so a later click is not muted.
     */
    public fun setSelectedListNoEventD(_selectedList:Array<String>) {
        noEvent = true
        selectedListFnc(_selectedList)
        noEvent = false
    }

    /**
     * Does nothing when viewIdD is below 0. When noEvent is set, this event is dropped and the
     * flag is cleared, so only one event is skipped.
     */
    private fun sendScriptEventOnSelected(idx:Int) {
        val publicAttrs = this.attrs()
        val param = JSONObject()
        param.put("iIndex", idx.toString())
        param.put("bSelected", "true")
        if (publicAttrs.viewIdD > -1) {
            if (!noEvent) {
                Util.callCoreMethod(publicAttrs.viewIdD, publicAttrs.componentIdD, "onSelected", param.toString(), publicAttrs.tagId)
            } else {
                noEvent = false
            }
        }
    }

    /**
     * Toggles the item. Unchecking never sends an event. For example, with selectedMaxCount 2 and
     * selection {0, 3}, a click on an unchecked item returns with no change. A null maximum means
     * there is no limit.
     */
    public fun onClickItem(_item: DCheckBoxItem) {
        val publicAttrs = this.attrs()
        val isChecked = _item.isChecked
        if (isChecked) {
            publicAttrs.selectedList.remove(childComponents.indexOf(_item))
            _item.isChecked = false
        } else {
            if (publicAttrs.selectedMaxCount != null) {
                if (publicAttrs.selectedList.size >= publicAttrs.selectedMaxCount!!) {
                    return
                }
            }
            val idx = childComponents.indexOf(_item)
            publicAttrs.selectedList.add(idx)
            _item.isChecked = true

            sendScriptEventOnSelected(idx)
        }
    }

    public var itemAlignD: String
        get() = attrs().itemAlign.str
        set(_value) {
            attrs().apply {
                // Unknown values become LEFT, and each child is repositioned and laid out again.
                itemAlign = LeftRight.getType(_value, LeftRight.LEFT)!!
                for (c in childComponents) {
                    (c as DCheckBoxItem).also { item->
                        item.setIconPosition(attrs().itemAlign)
                        item.requestLayout()
                    }
                }
            }
        }

    /**
     * Only stores the value; no child is updated and no layout is requested here.
     */
    public var iconWidthD: String
        get() = attrs().iconWidth.orgString
        set(_width) {
            attrs().iconWidth = DValue.createWithString(_width, DValue.UnitType.HTML_PT)
        }

    public var iconHeightD: String
        get() = attrs().iconHeight.orgString
        set(_height) {
            attrs().iconHeight = DValue.createWithString(_height, DValue.UnitType.HTML_PT)
        }

    // Selected 처리
    fun selectedListFnc(_selectedList: Array<String>) {
        val publicAttrs = this.attrs()

        publicAttrs.selectedList.clear()
        for (i in _selectedList) {
            // Entries that are not numbers are skipped.
            val idx = Util.convertStringToInt(i, null) ?: continue
            publicAttrs.selectedList.add(idx)
        }

        var idx = 0
        childComponents.forEach { c ->
            (c as DCheckBoxItem).also { i->
                i.isChecked = publicAttrs.selectedList.contains(idx)
            }
            idx++
        }
    }

    override fun setEnableD(_value: Boolean) {
        super.setEnableD(_value)
        // Uses the same index rule as drawComponentD, so the drawables follow the new enable
        // state.
        val idx = if (!attrs().enable) 1 else 0

        val offImg = attrs().offImg?.getOrNull(idx) ?: ""
        mOffImgDrawable = DResourceManager.getImageResource(offImg, false)
        val onImg = attrs().onImg?.getOrNull(idx) ?: ""
        mOnImgDrawable = DResourceManager.getImageResource(onImg, false)

        childComponents.forEach { c ->
            (c as DCheckBoxItem).also { item ->
                item.setUncheckedDrawable(mOffImgDrawable)
                item.setCheckedDrawable(mOnImgDrawable)
                item.setEnableD(_value)

                // Both drawables changed, so every item is redrawn.
                item.updateCheckView()
            }
        }
    }

    /**
     * Hold the resolved drawables for the current enable state and are shared by every item. They
     * stay null until drawComponentD, setEnableD or an image setter resolves them.
     */
    private var mOffImgDrawable: Drawable? = null
    private var mOnImgDrawable: Drawable? = null
}
