/*
 * Holds candle chart attributes: setAttributes records the raw JSON text for maxType and colors in
 * the D fields, while copyTo hands the typed maxType and colors values to another
 * DCandleAttributes after the base class copy.
 */
package com.obvatro.component.attributes

import org.json.JSONObject

//캔들 차트의 메세지 속성을 정의하는 클래스
public open class DCandleAttributes : DDivAttributes() {
    var maxTypeD: String? = null
    public var maxType: Int = 0

    var colorsD: String? = null
    public var colors: Array<Int> = arrayOf()

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DCandleAttributes) {
            _dest.maxType = this.maxType
            // Only the array reference is assigned, so both objects share one colors array.
            _dest.colors = this.colors
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        for (key in _attributes.keys()) {
            val valueStr = _attributes.get(key).toString()
            when(key) {
                "maxType" -> maxTypeD = valueStr
                "colors" -> colorsD = valueStr
            }
        }
    }
}
