/*
 * Holds checkbox group attributes on top of the div attributes. setAttributes stores each
 * recognised JSON value as raw text in its D field, and copyTo hands the typed values to another
 * DCheckBoxGroupAttributes after the parent's copy. The D fields are not copied.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import org.json.JSONObject

//체크 박스 그룹의 메세지 속성을 정의하는 클래스
class DCheckBoxGroupAttributes : DDivAttributes{

    var selectedListD : String? = null
    /**
     * A set, so each index appears at most once, whatever order it was added in.
     */
    var selectedList : MutableSet<Int> = mutableSetOf()

    var selectedMaxCountD : String? = null
    var selectedMaxCount: Int? = null

    var labelMarginD : String? = null
    var labelMargin : DValue = DValue.initValue()

    var itemAlignD : String? = null
    var itemAlign : LeftRight = LeftRight.LEFT

    var iconHeightD : String? = null
    /**
     * Icon width and height each have their own raw text field and typed DValue.
     */
    var iconWidthD: String? = null
    var iconWidth : DValue = DValue.initValue()
    var iconHeight : DValue = DValue.initValue()

    var addItemsD : String? = null
    var addItems : ArrayList<String> = arrayListOf()

    constructor()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DCheckBoxGroupAttributes) {
            // toMutableSet gives the destination its own set, so selecting or clearing items in
            // one object does not change the other.
            _dest.selectedList = this.selectedList.toMutableSet()
            _dest.selectedMaxCount = this.selectedMaxCount
            _dest.labelMargin = DValue(this.labelMargin)
            _dest.itemAlign = this.itemAlign
            // Both icon sizes are rebuilt as new DValue objects rather than shared.
            _dest.iconWidth = DValue(this.iconWidth)
            _dest.iconHeight = DValue(this.iconHeight)
            // The addItems list itself is shared, so appending to it in either object shows up in
            // both.
            _dest.addItems = this.addItems
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        // The parent handles its own keys first; this loop only adds the group-specific ones.
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            val valueStr = _attributes.get(key).toString()
            when (key) {
                "selectedList" -> selectedListD = valueStr
                "selectedMaxCount" -> selectedMaxCountD = valueStr
                "labelMargin" -> labelMarginD = valueStr
                "itemAlign" -> itemAlignD = valueStr
                "iconHeight" -> iconHeightD = valueStr
                "iconWidth" -> iconWidthD = valueStr
                "addItems" -> addItemsD = valueStr
            }
        }
    }

}
