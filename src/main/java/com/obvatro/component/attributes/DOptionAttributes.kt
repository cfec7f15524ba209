/*
 * Holds an option component's settings on top of the div attributes: an option key plus subtext
 * text, switch, spacing, position, alignment and font size. setAttributes runs the parent parse
 * first; copyTo fills another instance with the current values.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue

import org.json.JSONObject

class DOptionAttributes : DDivAttributes {

	/** 옵션 구분 키 */
	var optionKey: String? = null

    /** 서브텍스트 문자열  */
    var subTitle: String? = null
    /** subTitle 속성 원본 문자열  */
    var subTitleD: String? = null

    /** 서브텍스트 비활성/활성화 여부  */
    var subTitleEnable: Boolean = false
    /** 서브텍스트 간격  */
    var subTextSpace = DValue.initValue()
    /** 서브텍스트 위치 (default 80)  */
    var subTextPosition = 80
    /** 서브텍스트 정렬 (default 3)  */
    var subTextAlign = 3
    /** 서브텍스트 font size  */
    var subTextSize = DValue.initValue(10.0f)

    constructor() : super()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DOptionAttributes) {
            _dest.subTitle = subTitle
            _dest.subTitleEnable = subTitleEnable
            // A new DValue is built from the source value instead of passing the same object to
            // the destination.
            _dest.subTextSpace = DValue(subTextSpace)

            _dest.subTextPosition = subTextPosition
            _dest.subTextAlign = subTextAlign
            _dest.subTextSize = DValue(subTextSize)
            _dest.optionKey = optionKey
        }
    }


    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        var key: String
        var value: String

        val keys = _attributes.keys()
        while (keys.hasNext()) {
            key = keys.next()
            // Every value is read as text through toString, so numbers and booleans arrive as
            // strings.
            value = _attributes.get(key).toString()
            when (key) {
                "subTitle" -> {
                    // Only the raw string is kept here; subTitle itself is left unchanged by this
                    // method.
                    subTitleD = value
                }

                "optionKey" -> optionKey = value
            }
        }
    }

}
