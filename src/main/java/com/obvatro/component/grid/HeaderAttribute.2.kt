package com.obvatro.component.grid

import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight

internal class HeaderAttribute {
    var cellAttrList: ArrayList<HeaderCellAttribute> = ArrayList()

    var rowBgRes: Any? = null
        set(value) { field = value }

    /**
     * Reading this or any lateinit setting below before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rowHeight: DWidthHeight

    /** 헤더 sort indicator 이미지 지정시 사용되는 속성 (이미지 지정시에만 사용)*/
    var sortIndicatorImageList: Array<DGridDef.DGridImage>? = null //ascendImage, descendImage

    lateinit var sortIndicatorAlign: DGridDef.IndAlignType
    lateinit var sortIndicatorWidth: DWidthHeight
    lateinit var sortIndicatorHeight: DWidthHeight
    lateinit var sortIndicatorMargin: DValue

    /**
     * These image lists may stay null, unlike the lateinit toggle indicator settings.
     */
    var toggleIndicatorImage2List: Array<DGridDef.DGridImage>? = null //image1, image2

    var toggleIndicatorImage3List: Array<DGridDef.DGridImage>? = null //image1, image2, image3

    lateinit var toggleIndicatorAlign: DGridDef.IndAlignType
    lateinit var toggleIndicatorWidth: DWidthHeight
    lateinit var toggleIndicatorHeight: DWidthHeight
    lateinit var toggleIndicatorMargin: DValue

    var fixedColCount: Int = 0
    /**
     * Stays null until assigned, while cellAttrList starts as an empty list.
     */
    var orgCellAttrList: ArrayList<HeaderCellAttribute>? = null
}
