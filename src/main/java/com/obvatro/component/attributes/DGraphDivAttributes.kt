/*
 * Holds display and animation settings common to graph components, read from a JSON attribute
 * object. setAttributes stores every recognized key only as raw text in the D-suffixed fields, and
 * the typed fields keep their defaults. copyTo copies only the typed fields, so the raw text is
 * not carried to the destination.
 */
package com.obvatro.component.attributes

import org.json.JSONObject

open class DGraphDivAttributes : DDivAttributes() {
    //변환이 필요한 것 위주로 D붙은 변수가 지정되어있음
    var prefixD: String? = null
    var suffixD: String? = null
    var decimalPointD: String? = null                //소수점
    var animationTypeD: String? = null             //애니메이션 타입
    var animationTimingD: String? = null              //애니메이션 표현 방식
    var animationDurationD: String? = null             //총 애니메이션 수행 시간
    var directionD: String? = null                           //차트 제너레이션 방향

    var prefix: String = ""                            //접두사
    var suffix: String = ""                            //접미사
    /**
     * Numeric settings start at -1, and setAttributes does not change them.
     */
    var decimalPoint: Int = -1                     //소수점
    var animationType: Int = -1                  //애니메이션 타입
    var animationTiming: Int = -1                   //애니메이션 표현 방식
    var animationDuration: Long = -1L                  //총 애니메이션 수행 시간
    var direction: Int = -1                           //차트 제너레이션 방향

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        // The type check lets a matching destination receive these fields, while a destination of
        // another type gets only what the parent copies.
        if (_dest is DGraphDivAttributes) {
            with(_dest) {
                prefix = this@DGraphDivAttributes.prefix
                suffix = this@DGraphDivAttributes.suffix
                decimalPoint = this@DGraphDivAttributes.decimalPoint
                animationType = this@DGraphDivAttributes.animationType
                animationTiming = this@DGraphDivAttributes.animationTiming
                animationDuration = this@DGraphDivAttributes.animationDuration
                direction = this@DGraphDivAttributes.direction
            }
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        // Parent keys are read first; because this class is open, a subclass that calls super here
        // also gets these keys.
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            val keyVal = _attributes.get(key).toString()
            when (key) {
                "prefix" -> prefixD = keyVal
                "suffix" -> suffixD = keyVal
                "decimalPoint" -> decimalPointD = keyVal
                "animationType" -> animationTypeD = keyVal
                "animationTiming" -> animationTimingD = keyVal
                "animationDuration" -> animationDurationD = keyVal
                "direction" -> directionD = keyVal
            }
        }
    }
}
