/*
 * Adds drag-table settings to the div attribute set: grid size, drag and animation switches,
 * selection styling, item, delete-icon and content images, and spacing. setAttributes lets
 * DDivAttributes read its own keys first, then walks the same JSON keys again and parses only the
 * drag-table ones, skipping any other key. copyTo also copies the parent's fields before its own,
 * so one call gives the destination every field this class and its parents handle.
 */
package com.obvatro.component.attributes

import androidx.annotation.CallSuper
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import org.json.JSONObject

/**
 * DragTable 타입에 대한 속성 정보 클래스
 */
class DDragtableAttributes : DDivAttributes {
    /** 컴포넌트 생성자 */
    constructor() : super()

    /** 컴포넌트를 가지고 있는 생성자 */
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * 속성 정보를 다른 속성 정보에 복사하는 함수
     *
     * @param _dest 속성 정보를 복사할 대상
     */
    @CallSuper
    override fun copyTo(_dest: DBaseAttributes) {
        // This runs first so base and div fields reach any destination. The type check below then
        // adds drag-table fields only when the destination is also a DDragtableAttributes.
        super.copyTo(_dest)

        if (_dest is DDragtableAttributes) {
            val attributes = _dest
            attributes.rowCnt = rowCnt
            attributes.colCnt = colCnt
            attributes.dragEnable = dragEnable
            attributes.useAnimation = useAnimation
            attributes.animationDuration = animationDuration
            attributes.selectedItemIndex = selectedItemIndex
            attributes.selectedTextColor = selectedTextColor
            attributes.selectedFontWeight = selectedFontWeight
            // Array fields are assigned by reference, so after the copy the source and destination
            // share the same array instances.
            attributes.itemImageList = itemImageList
            attributes.editableImage = editableImage
            attributes.selectedImage = selectedImage
            attributes.itemSpace = itemSpace
            attributes.lineSpace = lineSpace
            attributes.iconImage = iconImage
            attributes.iconImagePosition = iconImagePosition
            attributes.iconImageSize = iconImageSize
            attributes.iconVisible = iconVisible
            attributes.contentType = contentType
            attributes.contentImage = contentImage
            attributes.contentImageSize = contentImageSize
            attributes.labelHeightPercent = labelHeightPercent
        }
    }

    /**
     * 데이터에 따라 속성 값을 설정하는 함수
     *
     * @param _attributes 설정 데이터
     */
    @CallSuper
    override fun setAttributes(_attributes: JSONObject) {
        // The parent pass stores the JSON object and sets the div fields. This class then makes a
        // second pass over the keys, and none of its keys match a div key.
        super.setAttributes(_attributes)

        val keys = _attributes.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            // Every value is read through its string form, so JSON 4 becomes "4" and true becomes
            // "true". A JSON 4.0 becomes "4.0", which the toInt calls below reject.
            val attrStr = _attributes.get(key).toString()
            when (key) {
                "rowCnt" -> {
                    // Unlike the parent's parsing with defaults, toInt throws
                    // NumberFormatException on text that is not an integer. The exception leaves
                    // fields parsed before it set and later keys unset.
                    rowCnt = attrStr.toInt()
                }
                "colCnt" -> {
                    colCnt = attrStr.toInt()
                }
                "dragEnable" -> {
                    // toBoolean gives true only for "true" in any letter case; any other text,
                    // such as "1" or "yes", gives false.
                    dragEnable = attrStr.toBoolean()
                }
                "useAnimation" -> {
                    useAnimation = attrStr.toBoolean()
                }
                "animationDuration" -> {
                    animationDuration = attrStr.toInt()
                }
                "selectedItemIndex" -> {
                    this.selectedItemIndex = attrStr.toInt()
                }
                "selectedTextColor" -> {
                    // The color text is turned into an Int through Util and replaces the black
                    // default from the field initializer.
                    this.selectedTextColor = Util.convertRGBAStringToARGBInt(attrStr)
                }
                "selectedFontWeight" -> {
                    this.selectedFontWeight = attrStr
                }
                "itemImageList" -> {
                    // Splits on the literal "|" character, so "a.png|b.png" gives two entries and
                    // an empty string gives one empty entry.
                    this.itemImageList = attrStr.split("|").toTypedArray()
                }
                "editableImage" -> {
                    this.editableImage = attrStr
                }
                "selectedImage" -> {
                    this.selectedImage = attrStr
                }
                "itemSpace" -> {
                    this.itemSpace = attrStr
                }
                "lineSpace" -> {
                    this.lineSpace = attrStr
                }
                "iconImage" -> {
                    this.iconImage = attrStr
                }
                "iconImagePosition" -> {
                    // Position and size stay raw strings after the split, with no check on the
                    // count, so a single value gives a one-element array.
                    this.iconImagePosition = attrStr.split("|").toTypedArray()
                }
                "iconImageSize" -> {
                    this.iconImageSize = attrStr.split("|").toTypedArray()
                }
                "iconVisible" -> {
                    this.iconVisible = attrStr.toBoolean()
                }
                "contentType" -> {
                    this.contentType = attrStr
                }
                "contentImage" -> {
                    this.contentImage = attrStr
                }
                "contentImageSize" -> {
                    this.contentImageSize = attrStr.split("|").toTypedArray()
                }
                "labelHeightPercent" -> {
                    this.labelHeightPercent = attrStr
                }
            }
        }
    }

    /** 드래그 테이블 아이템 row 수 */
    var rowCnt = 0

    /** 드래그 테이블 아이템 col 수 */
    var colCnt = 0

    /** 드래그 가능 여부 */
    var dragEnable = false

    /** 애니메이션 사용여부 */
    var useAnimation = true

    /** 애니메이션 duration */
    var animationDuration = 0

    /** 선택되는 index */
    var selectedItemIndex = -1

    /** 선택되었을때 색상 */
    var selectedTextColor = Util.convertRGBIntToRGBInt(0, 0, 0)

    /** 선택되었을때 폰트 굵기 */
    var selectedFontWeight = "normal"

    /** 아이템 이미지 리스트 */
    var itemImageList = arrayOf<String>()

    /** 편집 상태 이미지 */
    var editableImage = ""

    /** 선택되었을때 이미지 */
    var selectedImage = ""

    /** 아이템 간 간격 */
    var itemSpace = ""

    /** 줄 간 간격 */
    var lineSpace = ""

    /* 삭제 아이콘 */
    /** 삭제 아이콘 이미지 */
    var iconImage = ""

    /** 삭제 아이콘 이미지 위치 */
    var iconImagePosition = arrayOf<String>()

    /** 삭제 아이콘 이미지 크기 */
    var iconImageSize = arrayOf<String>()

    /** 삭제 아이콘 visible */
    var iconVisible = false

    /* 컨텐츠 */
    /** 컨텐츠 타입 text, image */
    var contentType = "text"

    /** 컨텐츠 이미지 */
    var contentImage = ""

    /** 컨텐츠 이미지 사이즈 */
    var contentImageSize = arrayOf<String>()

    /** label 높이 비율 */
    var labelHeightPercent = "30%"
}
