/*
 * Holds the image and size settings of one floating item. setAttributes keeps the raw
 * "normalImage" and "itemSize" text in the D-suffixed fields, while copyTo carries only
 * normalImage and itemSize, which setAttributes leaves untouched.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import org.json.JSONObject

class DFloatingItemAttributes : DDivAttributes {

    var normalImageD: String? = null
    var normalImage: String? = ""

    var itemSizeD: String? = null
    var itemSize: ArrayList<String> = arrayListOf()

    constructor() : super()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if(_dest is DFloatingItemAttributes) {
            with(_dest) {
                normalImage = this@DFloatingItemAttributes.normalImage
                // The list is shared with the destination, not cloned.
                itemSize = this@DFloatingItemAttributes.itemSize
            }
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            val keyVal = _attributes.get(key).toString()
            when (key) {
                "normalImage" -> normalImageD = keyVal
                "itemSize" -> itemSizeD = keyVal
            }
        }
    }
}
