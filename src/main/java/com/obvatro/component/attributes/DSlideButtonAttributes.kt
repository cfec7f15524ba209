/*
 * Collects slide-button settings: setAttributes keeps each recognised JSON value as raw text in
 * its D-suffixed field, and copyTo passes on the separate typed fields after the DDivAttributes
 * fields. Raw and typed fields are never linked here, so a typed value changes only by direct
 * assignment.
 */
package com.obvatro.component.attributes

import java.util.ArrayList

import org.json.JSONObject

class DSlideButtonAttributes: DDivAttributes() {
    var locationsD: String? = null
    /**
     * setAttributes never fills this list; it remains empty until assigned directly.
     */
    var locations: ArrayList<String> = ArrayList<String>()
    var handleColorD: String? = null
    var handleColor: Int = 0
    var handleWidthD: String? = null
    var handleWidth: String = ""
    var handleHeightD: String? = null
    var handleHeight: String = ""
    var handleImgD: String? = null
    var handleImg: String = ""
    var handleImgWidthD: String? = null
    var handleImgWidth: String = ""
    var handleImgHeightD: String? = null
    var handleImgHeight: String = ""
    var leftTextD: String? = null
    var leftText: String = ""
    var rightTextD: String? = null
    var rightText: String = ""
    var leftTextColorD: String? = null
    var leftTextColor: Int = 0
    var rightTextColorD: String? = null
    var rightTextColor: Int = 0

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        var iter = _attributes.keys()
        while(iter.hasNext()){
            var key = iter.next()
            // Values become strings via toString before storage, so a JSON number for handleColor
            // is kept as its digits, not as an Int.
            var value = _attributes[key].toString()
            when(key){
                "locations"-> locationsD = value
                "handleColor"-> handleColorD = value
                "handleWidth"-> handleWidthD = value
                "handleHeight"-> handleHeightD = value
                "handleImg"-> handleImgD = value
                "handleImgWidth"-> handleImgWidthD = value
                "handleImgHeight"-> handleImgHeightD = value
                "leftText"-> leftTextD = value
                "rightText"-> rightTextD = value
                "leftTextColor"-> leftTextColorD = value
                "rightTextColor"-> rightTextColorD = value
            }
        }
    }

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        // Other destination types get only the base fields.
        if(_dest is DSlideButtonAttributes){
            // Shares the same ArrayList, so adding to the destination's list also changes this
            // one's.
            _dest.locations = locations
            _dest.handleColor = handleColor
            _dest.handleWidth = handleWidth
            _dest.handleHeight = handleHeight
            _dest.handleImg = handleImg
            _dest.handleImgWidth = handleImgWidth
            _dest.handleImgHeight = handleImgHeight
            _dest.leftText = leftText
            _dest.rightText = rightText
            _dest.leftTextColor = leftTextColor
            _dest.rightTextColor = rightTextColor
        }
    }
}
