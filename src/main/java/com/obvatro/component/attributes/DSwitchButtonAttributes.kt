/*
 * Adds to the base attributes one pair of fields per switch setting: a raw string that
 * setAttributes fills from the JSON and a typed value with a default. setAttributes lets the base
 * class read the object first and then picks out its own keys; copyTo carries over only the typed
 * values, and only to another DSwitchButtonAttributes.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import org.json.JSONObject

/**
 * Switch button settings: setAttributes keeps each recognised key's text unconverted (D suffix);
 * DSwitchButton turns them into the typed values when it applies its tag attributes.
 */
class DSwitchButtonAttributes : DBaseAttributes() {
    /**
     * Each raw string stays null until its key arrives, which tells an absent key from an empty
     * value.
     */
    var switchStateD: String? = null
    var switchState: Boolean = false
    var onBgImageD: String? = null
    var onBgImage: String = ""
    var offBgImageD: String? = null
    var offBgImage: String = ""
    var buttonImageD: String? = null
    var buttonImage: String = ""
    var onBgColorD: String? = null
    var onBgColor: Int = 0
    var offBgColorD: String? = null
    var offBgColor: Int = 0
    var buttonColorD: String? = null
    var buttonColor: Int = 0
    var onTextD: String? = null
    var onText: String = ""
    var offTextD: String? = null
    var offText: String = ""
    var onTextColorD: String? = null
    var onTextColor: Int = 0
    var offTextColorD: String? = null
    var offTextColor: Int = 0
    var onTextAlignD: String? = null
    var onTextAlign: LeftCenterRight = LeftCenterRight.LEFT
    var offTextAlignD: String? = null
    var offTextAlign: LeftCenterRight = LeftCenterRight.LEFT
    var buttonWidthD: String? = null
    var buttonWidth: DValue = DValue.initValue()
    var buttonHeightD: String? = null
    var buttonHeight: DValue = DValue.initValue()

    override fun setAttributes(_attributes: JSONObject) {
        // The base class reads its shared keys from the same object before this class looks at its
        // own.
        super.setAttributes(_attributes)
        val iter = _attributes.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // Every JSON value becomes text through toString, so true becomes "true" and a JSON
            // null becomes "null".
            val value = _attributes[key].toString()
            // Unknown keys are ignored, and a later call overwrites only the keys it contains.
            when (key) {
                "switchState" -> switchStateD = value
                "onBgImage" -> onBgImageD = value
                "offBgImage" -> offBgImageD = value
                "buttonImage" -> buttonImageD = value
                "onBgColor" -> onBgColorD = value
                "offBgColor" -> offBgColorD = value
                "buttonColor" -> buttonColorD = value
                "onText" -> onTextD = value
                "offText" -> offTextD = value
                "onTextColor" -> onTextColorD = value
                "offTextColor" -> offTextColorD = value
                "onTextAlign" -> onTextAlignD = value
                "offTextAlign" -> offTextAlignD = value
                "buttonWidth" -> buttonWidthD = value
                "buttonHeight" -> buttonHeightD = value
            }
        }
    }

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        // The raw strings are not copied, only the converted values.
        if (_dest is DSwitchButtonAttributes) {
            _dest.switchState = switchState
            _dest.onBgImage = onBgImage
            _dest.offBgImage = offBgImage
            _dest.buttonImage = buttonImage
            _dest.onBgColor = onBgColor
            _dest.offBgColor = offBgColor
            _dest.buttonColor = buttonColor
            _dest.onText = onText
            _dest.offText = offText
            _dest.onTextColor = onTextColor
            _dest.offTextColor = offTextColor
            _dest.onTextAlign = onTextAlign
            _dest.offTextAlign = offTextAlign
            _dest.buttonWidth = buttonWidth
            _dest.buttonHeight = buttonHeight
        }
    }
}
