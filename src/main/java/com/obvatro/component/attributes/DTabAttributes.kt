/*
 * Holds a tab's attributes on top of the label attributes. setAttributes stores JSON values as raw
 * strings in the fields ending in D, while the typed fields hold resolved values with their own
 * defaults. copyTo passes the typed fields on to another DTabAttributes. Only selectedTextColor is
 * converted during parsing, through setSelectedColorD, which also sets the style's pressed color.
 */
package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.type.DValue
import org.json.JSONObject

class DTabAttributes: DLabelAttributes() {
    /**
     * Raw strings kept exactly as read by setAttributes; this class does not turn them into the
     * typed fields below.
     */
    var lottieD: String = ""
    var indexD: String? = null
    var selectedTextColor: Int? = null
    var selectedImageD: String? = null
    var selectedLineColorD: String? = null
    var lineWidthD: String? = null
    var animatedBackgroundImageListD: String? = null
    var animatedBackgroundDelayD: String? = null
    var lottieRepeatCountD: String? = null
    var selectedBorderColor: Int? = null
    var selectedBorderColorD: String? = null
    var selectedBackgroundColor: Int? = null
    var selectedBackgroundColorD: String? = null
    var selectedFontSize: DValue? = null

    var lottie: String = ""
    /**
     * Defaults to -1 until assigned; animatedBackgroundDelay starts at 100 and lottieRepeatCount
     * at 0.
     */
    var index: Int = -1
    var selectedImage: String = ""
    var selectedLineColor: String = ""
    var lineWidth: DValue = DValue.initValue()
    var animatedBackgroundImageList: ArrayList<String>? = null
    var animatedBackgroundDelay: Int = 100
    var lottieRepeatCount: Int = 0

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        // Parent fields are copied first; if dest is not a DTabAttributes, the tab fields are
        // skipped without error.
        val dest = _dest as? DTabAttributes ?: return

        // Only the typed values are copied, not the raw D strings.
        dest.index = this.index
        dest.selectedTextColor = this.selectedTextColor
        dest.selectedBorderColor = this.selectedBorderColor
        dest.selectedBackgroundColor = this.selectedBackgroundColor
        dest.selectedImage = this.selectedImage
        dest.selectedLineColor = this.selectedLineColor
        dest.lineWidth = this.lineWidth
        // The list is assigned by reference, so the source and destination share one list.
        dest.animatedBackgroundImageList = this.animatedBackgroundImageList
        dest.animatedBackgroundDelay = this.animatedBackgroundDelay
        dest.lottie = this.lottie
        dest.lottieRepeatCount = this.lottieRepeatCount
        dest.selectedFontSize = this.selectedFontSize
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        for (key in _attributes.keys()) {
            // Each value is turned into a string, so a JSON number 3 becomes "3"; keys not matched
            // below are left to the parent's setAttributes.
            val value: String = _attributes.get(key).toString()
            when (key) {
                "lottie" -> lottieD = value
                "index" -> indexD = value
                "selectedTextColor" -> setSelectedColorD(value)
                "selectedImage" -> selectedImageD = value
                "selectedLineColor" -> selectedLineColorD = value
                "lineWidth" -> lineWidthD = value
                "animatedBackgroundImageList" -> animatedBackgroundImageListD = value
                "animatedBackgroundDelay" -> animatedBackgroundDelayD = value
                "lottieRepeatCount" -> lottieRepeatCountD = value
                "selectedBorderColor" -> selectedBorderColorD = value
                "selectedBackgroundColor" -> selectedBackgroundColorD = if(value.isNotEmpty()) value else null
            }
        }
    }

    /**
     * Converts an RGBA string to an ARGB Int for selectedTextColor and gives the unconverted
     * string to the style's pressed color.
     */
    fun setSelectedColorD(_value: String) {
        this.selectedTextColor = Util.convertRGBAStringToARGBInt(_value)

        style.colorArray.setPressed(_value)
    }
}
