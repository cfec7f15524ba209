/*
 * Holds the three placeholder settings of a label component, filling them from JSON after the base
 * class and passing them on in copyTo.
 */
package com.obvatro.component.attributes

import org.json.JSONObject

open class DLabelAttributes(): DBaseAttributes() {

    var placeHolderText: String? = null
    var placeHolderColor: String? = null
    var placeHolderSize: String? = null

    public override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DLabelAttributes) {
            _dest.placeHolderText = placeHolderText
            _dest.placeHolderColor = placeHolderColor
            _dest.placeHolderSize = placeHolderSize
        }
    }

    /**
     * Keys are matched case-sensitively, and each field stays null when its key is absent; other
     * keys are ignored here.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        val iterator = _attributes.keys()

        while (iterator.hasNext()) {
            val key: String = iterator.next()
            val value: String = _attributes.get(key).toString()

            when (key) {
                "placeHolderText" -> this.placeHolderText = value

                "placeHolderSize" -> this.placeHolderSize = value

                "placeHolderColor" -> this.placeHolderColor = value
            }
        }
    }
}
