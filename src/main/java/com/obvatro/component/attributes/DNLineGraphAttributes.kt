/*
 * Adds line-graph settings on top of DGraphDivAttributes. setAttributes keeps the drawingCount,
 * lineColors and lineWidth keys only as raw strings in the D fields, while copyTo copies the typed
 * fields of the same names.
 */
package com.obvatro.component.attributes

import com.obvatro.component.common.type.DValue
import org.json.JSONObject

class DNLineGraphAttributes(): DGraphDivAttributes() {

    /**
     * Starts at -1; the drawingCount key fills only drawingCountD.
     */
    var drawingCount: Int = -1

    var lineColors: Array<Int> = arrayOf()
    var lineWidth: DValue = DValue(DValue.UnitType.HTML_PT,0f,"")
    var drawingCountD: String? = null
    var lineColorsD: String? = null
    var lineWidthD: String? = null

    /**
     * lineColors is assigned by reference, so both objects share one array.
     */
    public override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DNLineGraphAttributes) {
            _dest.drawingCount = drawingCount
            _dest.lineColors = lineColors
            _dest.lineWidth = lineWidth
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        val iterator = _attributes.keys()

        while (iterator.hasNext()) {
            val key: String = iterator.next()
            val value: String = _attributes.get(key).toString()

            when (key) {
                "drawingCount" -> this.drawingCountD = value

                "lineColors" -> this.lineColorsD = value

                "lineWidth" -> this.lineWidthD = value
            }
        }
    }
}
