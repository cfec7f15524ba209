/*
 * Reads candle-graph settings from JSON as raw strings and copies typed graph settings to another
 * instance. setAttributes stores each recognised key only in its D-suffixed string field, while
 * copyTo transfers only the typed fields, so raw strings and typed values travel separate paths.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue

import org.json.JSONObject

class DSimpleCandleGraphAttributes: DGraphDivAttributes() {
    var lineColorsD: String? = null
    /**
     * setAttributes never writes this array; it keeps its empty default until assigned directly.
     */
    var lineColors: Array<Int> = emptyArray<Int>()
    var lineWidthD: String? = null
    var lineWidth: DValue = DValue(DValue.UnitType.HTML_PT, 0f, "")
    var baselineColorD: String? = null
    var baselineColor: String = ""
    var baselineWidthD: String? = null
    var baselineWidth: DValue = DValue.initValue()
    var periodD: String? = null
    var period: String = ""
    var periodValD: String? = null
    var periodVal: String = ""
    var dataCountD: String? = null
    var dataCount: Int = 0

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        var iter = _attributes.keys()
        while(iter.hasNext()){
            var key = iter.next()
            var value = _attributes[key].toString()
            when(key){
                "lineColors"-> lineColorsD = value
                "lineWidth"-> lineWidthD = value
                "baselineColor"-> baselineColorD = value
                "baselineWidth"-> baselineWidthD = value
                "period"-> periodD = value
                "periodVal"-> periodValD = value
                "dataCount"-> dataCountD = value
            }
        }
    }

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if(_dest is DSimpleCandleGraphAttributes){
            // The array reference is shared with the destination, and the D-suffixed strings are
            // not copied.
            _dest.lineColors = lineColors
            _dest.lineWidth = lineWidth
            _dest.baselineColor = baselineColor
            _dest.baselineWidth = baselineWidth
            _dest.period = period
            _dest.periodVal = periodVal
            _dest.dataCount = dataCount
        }
    }
}
