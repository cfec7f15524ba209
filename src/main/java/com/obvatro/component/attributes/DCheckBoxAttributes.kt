/*
 * Holds checkbox attributes in pairs: setAttributes keeps each recognised JSON value as raw text
 * in a D-suffixed field, and copyTo moves the typed values to another DCheckBoxAttributes once the
 * base class copy is done. The D fields are not copied, and nothing here turns them into the typed
 * values.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import org.json.JSONObject

//체크 박스의 메세지 속성을 정의하는 클래스
class DCheckBoxAttributes : DBaseAttributes {

    var selectD: String? = null
    var select = false

    var groupD: String? = null
    var group = ""

    var selectedMaxCountD: String? = null
    var selectedMaxCount: Int? = null

    var labelMarginD: String? = null
    var labelMargin: DValue = DValue.initValue()

    var itemAlignD: String? = null
    var itemAlign : LeftRight = LeftRight.LEFT

    var iconImageSizeD: String? = null
    var iconImageSize: ArrayList<String> = arrayListOf()

    var positionTopD: String? = null
    var positionTop: DValue = DValue.initValue()

    constructor()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DCheckBoxAttributes) {
            _dest.select = this.select
            _dest.group = this.group
            _dest.selectedMaxCount = this.selectedMaxCount
            // labelMargin gets its own DValue built from this one, so later edits do not reach the
            // source.
            _dest.labelMargin = DValue(this.labelMargin)
            _dest.itemAlign = this.itemAlign
            // iconImageSize and positionTop are assigned by reference, so source and destination
            // share the same list and the same DValue.
            _dest.iconImageSize = this.iconImageSize
            _dest.positionTop = this.positionTop
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        // Base class keys are handled first; keys outside the when below are ignored here.
        super.setAttributes(_attributes)
        for (key in _attributes.keys()) {
            // toString turns numbers, booleans and nested JSON alike into text, so no type
            // checking happens at this point.
            val valueStr = _attributes.get(key).toString()
            when (key) {
                "select" -> selectD = valueStr
                "group" -> groupD = valueStr
                "selectedMaxCount" -> selectedMaxCountD = valueStr
                "itemAlign" -> itemAlignD = valueStr
                "iconImageSize" -> iconImageSizeD = valueStr
                "labelMargin" -> labelMarginD = valueStr
                "positionTop" -> positionTopD = valueStr
            }
        }
    }

}
