/*
 * Adds text margin and baseline settings for a horizontal bar graph on top of the bar graph
 * attributes. As with the other attribute classes, setAttributes keeps each of the four keys only
 * as raw text in a D-suffixed field. copyTo moves only the typed DValue and color fields, after
 * the parent has copied its own.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue
import org.json.JSONObject

class DHorizontalBarGraphAttributes : DBarGraphAttributes() {
    var textTopMarginD : String? = null            //텍스트 상단 마진
    var textLeftRightMarginD : String? = null       //텍스트 좌측 우측 마진
    var baselineColorD : String? = null
    var baselineWidthD : String? = null

    var textTopMargin: DValue = DValue.initValue()               //텍스트 상단 마진
    var textLeftRightMargin: DValue = DValue.initValue()          //텍스트 좌측 우측 마진
    /**
     * The color stays as plain text, unlike the three size fields, which use DValue.
     */
    var baselineColor: String = ""                         //기준선 색
    var baselineWidth: DValue = DValue.initValue()                //기준선 굵기


    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DHorizontalBarGraphAttributes) {
            with(_dest) {
                textTopMargin = this@DHorizontalBarGraphAttributes.textTopMargin
                textLeftRightMargin = this@DHorizontalBarGraphAttributes.textLeftRightMargin
                baselineColor = this@DHorizontalBarGraphAttributes.baselineColor
                baselineWidth = this@DHorizontalBarGraphAttributes.baselineWidth
            }
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // A value that is JSON null is stored as the text "null", not as a Kotlin null.
            val keyVal = _attributes.get(key).toString()
            when (key) {
                "textTopMargin" -> textTopMarginD = keyVal
                "textLeftRightMargin" -> textLeftRightMarginD = keyVal
                "baselineColor" -> baselineColorD = keyVal
                "baselineWidth" -> baselineWidthD = keyVal
            }
        }
    }
}
