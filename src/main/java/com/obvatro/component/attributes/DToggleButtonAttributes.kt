package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.NoneLeftRight
import com.obvatro.manager.DLog
import org.json.JSONObject

class DToggleButtonAttributes : DBaseAttributes() {

    /** 토글 버튼 최대 개수 Getter */
    var toggleMaxCount = 0

    /** 토글 버튼 최대 개수 Data */
    var toggleMaxCountD : String? = null

    /** 토글 버튼 선택 Index Getter */
    var toggleIndex = 0

    /** 토글 버튼 Text Getter */
    var textList : List<String> = ArrayList()

    /** 토글 버튼 Text Data */
    var textListD : String? = null

    /** 토글 버튼 배경 색상(List) Getter */
    var backgroundColorList = ArrayList<String>()

    /** 토글 버튼 배경 색상(List) Data */
    var backgroundColorListD : String? = null

    /** 토글 버튼 이미지(List) Getter */
    var iconImageList = ArrayList<String>()

    /** 토글 버튼 이미지(List) Data */
    var iconImageListD : String? = null

    /** 토글 버튼 아이콘 위치(List) Getter */
    var iconImagePosition = ArrayList<String>()

    /** 토글 버튼 아이콘 위치(List) Data */
    var iconImagePositionD : String? = null

    /** 토글 버튼 아이콘 사이즈(List) Getter  */
    var iconImageSize = ArrayList<String>()

    /** 토글 버튼 아이콘 사이즈(List) Data  */
    var iconImageSizeD : String? = null

    /** 토글 버튼 텍스트 굵기(List) Getter */
    var textWeightList : ArrayList<String>? = null

    /** 이미지와 텍스트 겹치게 표시 여부 Getter */
    var noImgOverlap = false

    /** 이미지와 텍스트 겹치게 표시 여부 Data */
    var noImgOverlapD : String? = null

    /** 토글 버튼 텍스트 색상(List) Getter */
    var textColorList : ArrayList<String>? = null

    /** 이미지가 정렬되는 방향  Getter */
    var iconImageAlign = NoneLeftRight.NONE

    /** 이미지가 정렬되는 방향  Data */
    var iconImageAlignD : String? = null

    /** 이미지와 텍스트 사이의 자간 Getter */
    var iconImageSpace = DValue.initValue()

    /** 이미지와 텍스트 사이의 자간 Data */
    var iconImageSpaceD : String? = null

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        // Fields from the base class are already copied by super; the fields below are copied only
        // when the target is also a toggle-button attribute set. The raw "D" strings are not
        // copied, only the resolved values.
        if (_dest !is DToggleButtonAttributes) return

        _dest.toggleMaxCount = this.toggleMaxCount
        _dest.toggleIndex = this.toggleIndex
        // A new ArrayList is built, so adding to or removing from one object's textList does not
        // change the other's.
        _dest.textList = ArrayList(this.textList) // deep copy
        // This list and the ones below are shared by reference, so changing the contents on either
        // object shows up on both.
        _dest.backgroundColorList = this.backgroundColorList
        _dest.iconImageList = ArrayList(this.iconImageList) // deep copy
        _dest.iconImagePosition = this.iconImagePosition
        _dest.iconImageSize = this.iconImageSize
        _dest.textWeightList = this.textWeightList
        _dest.textColorList = this.textColorList
        _dest.iconImageAlign = this.iconImageAlign
        _dest.iconImageSpace = this.iconImageSpace
        _dest.noImgOverlap = this.noImgOverlap
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // Keys come from keys(), so get() finds each one. A JSON null becomes the text "null",
            // and numbers or booleans become their text form.
            val value = _attributes[key].toString()

            when (key) {
                "toggleMaxCount" -> this.toggleMaxCountD = value
                "toggleIndex" -> this.toggleIndex = Util.convertStringToInt(value, 0) ?: 0
                "textList" -> this.textListD = value
                "backgroundColorList" -> this.backgroundColorListD = value
                "iconImageList" -> this.iconImageListD = value
                "iconImagePosition" -> this.iconImagePositionD = value
                "iconImageSize" -> this.iconImageSizeD = value
                "textWeightList" -> {
                    try {
                        // Splits on the literal "|" character, not a regex. "bold|normal" gives
                        // ["bold", "normal"], and "" gives [""]. The parts are copied into a new
                        // ArrayList.
                        this.textWeightList = ArrayList(value.split("|"))
                    } catch (e: ClassCastException) {
                        DLog.d(this, e.toString())
                    }
                }
                "noImgOverlap" -> this.noImgOverlapD = value
                "textColorList" -> {
                    try {
                        this.textColorList = ArrayList(value.split("|"))
                    } catch (e: ClassCastException) {
                        DLog.d(this, e.toString())
                    }
                }
                "iconImageAlign" -> this.iconImageAlignD = value
                "iconImageSpace" -> this.iconImageSpaceD = value
            }
        }
    }
}
