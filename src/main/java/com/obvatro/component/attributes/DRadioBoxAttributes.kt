/*
 * Holds radio box settings as typed fields with defaults from both constructors, plus nullable
 * String fields ending in D that setAttributes fills with raw text from matching JSON keys without
 * parsing them. copyTo copies the typed fields into another DRadioBoxAttributes after the base
 * class copies its part, and leaves the D strings behind.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import org.json.JSONObject

class DRadioBoxAttributes : DBaseAttributes
{
    var select = false
    var group = ""
    // These four non-null fields have no initializer, so each constructor must assign them.
    var labelMargin: DValue
    var itemAlign: LeftRight
    var selectedMaxCount = 0
    var iconImageSize: ArrayList<String>
    var positionTop: DValue
    var clickAlways = false
    var selectD: String? = null
    var groupD: String? = null
    var labelMarginD: String? = null
    var itemAlignD: String? = null
    var selectedMaxCountD: String? = null
    var iconImageSizeD: String? = null
    // No key in setAttributes fills iconWidthD or iconHeightD, and copyTo skips them, so this
    // class never sets them.
    var iconWidthD: String? = null
    var iconHeightD: String? = null
    var positionTopD: String? = null
    var clickAlwaysD: String? = null

    // Both constructors set identical defaults, so a change to one must be repeated in the other.
    constructor() : super()
    {
        labelMargin = DValue.initValue()
        itemAlign = LeftRight.LEFT
        iconImageSize = ArrayList()
        positionTop = DValue.initValue()
    }

    constructor(_comp: DCommonCompProtocol) : super(_comp)
    {
        labelMargin = DValue.initValue()
        itemAlign = LeftRight.LEFT
        iconImageSize = ArrayList()
        positionTop = DValue.initValue()
    }

    override fun copyTo(_dest: DBaseAttributes)
    {
        super.copyTo(_dest)
        if (_dest is DRadioBoxAttributes)
        {
            val dest = _dest
            dest.select = select
            dest.group = group
            // labelMargin gets a new DValue built from the source, while iconImageSize and
            // positionTop are assigned directly, so the destination shares that list and that
            // DValue with the source.
            dest.labelMargin = DValue(labelMargin)
            dest.itemAlign = itemAlign
            dest.selectedMaxCount = selectedMaxCount
            dest.iconImageSize = iconImageSize
            dest.positionTop = positionTop
            dest.clickAlways = clickAlways
        }
    }

    override fun setAttributes(_attributes: JSONObject)
    {
        super.setAttributes(_attributes)

        with(_attributes.keys())
        {
            while (this.hasNext())
            {
                val key = this.next()
                // Values are kept as text; for example, the number 2 under selectedMaxCount
                // becomes the String 2, and an array value keeps its JSON text.
                val value: String = _attributes.get(key).toString()
                // Key matching is case-sensitive, so only "selectedMaxCount" fills
                // selectedMaxCountD. Other keys are ignored.
                when (key)
                {
                    // Custom Property.
                    "select" -> selectD = value
                    "group" -> groupD = value
                    "labelMargin" -> labelMarginD = value
                    "itemAlign" -> itemAlignD = value
                    "selectedMaxCount" -> selectedMaxCountD = value
                    "iconImageSize" -> iconImageSizeD = value
                    "positionTop" -> positionTopD = value
                    "clickAlways" -> clickAlwaysD = value
                }
            }
        }
    }
}
