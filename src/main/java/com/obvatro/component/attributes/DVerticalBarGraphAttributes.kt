/*
 * Adds a top/bottom margin to the bar graph attributes: setAttributes keeps the raw JSON text in
 * textTopBottomMarginD, while copyTo carries over only the textTopBottomMargin value.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue
import org.json.JSONObject

class DVerticalBarGraphAttributes : DBarGraphAttributes() {

    /** 바그래프 상하 Padding(텍스트 유무)  Getter */
    var textTopBottomMargin = DValue(DValue.UnitType.HTML_PT, 0.0f, "")

    /** 바그래프 상하 Padding(텍스트 유무)  Data */
    var textTopBottomMarginD : String? = null

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        // When the target is another attributes type, only the fields handled by super are copied.
        if (_dest !is DVerticalBarGraphAttributes) return

        _dest.textTopBottomMargin = this.textTopBottomMargin
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // Any JSON value is stored as its string form.
            val value = _attributes[key].toString()
            when(key) {
                "textTopBottomMargin"->{
                    this.textTopBottomMarginD = value
                }
            }
        }
    }
}
