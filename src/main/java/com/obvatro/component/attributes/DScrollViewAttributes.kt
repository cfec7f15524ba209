/*
 * Holds a scroll view's settings: it reads them from a JSON attribute object and copies them onto
 * another attributes object. setAttributes and copyTo both run the DBaseAttributes step first and
 * then handle only the scroll keys, so base fields are settled before these. Each field keeps its
 * declared default unless its key is present.
 */
package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue

import org.json.JSONObject

open class DScrollViewAttributes: DBaseAttributes {
    var scrollX: Boolean = false
    var scrollY: Boolean = false
    /**
     * Defaults to true, yet an incoming value is parsed with false as the second argument, so
     * absent key and parsed input do not share one default.
     */
    var scrollEnable: Boolean = true
    var centerPos: Boolean = false
    var useScrollStartEvent: Boolean = false
    var usePagingEvent: Boolean = false
    var useVerticalResizeEvent: Boolean = false
    var useDirectionEvent: Boolean = false
    var showScrollbar: Boolean = false
    var scrollDetectionDivId: String = ""
    var scrollDetectionDivIds: String = ""
    /**
     * Zero in HTML_PT units until a scrollDetectionGap key is read, whose text is parsed with
     * HTML_PT as the unit argument.
     */
    var scrollDetectionGap: DValue = DValue(DValue.UnitType.HTML_PT, 0f, "")
    /**
     * Stays null unless the key appears; a JSON null arrives as the string "null" because the
     * value goes through toString.
     */
    var dummyScrollHeightId: String? = null

    constructor(): super(){
        //nop
    }
    constructor(_comp: DCommonCompProtocol): super(_comp){
        //nop
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        var iter = _attributes.keys()
        while(iter.hasNext()){
            var key = iter.next()
            // Every value is turned into text first, so JSON numbers and booleans are parsed from
            // their string form; keys() only yields present keys, so the lookup always finds a
            // value.
            var value = _attributes[key].toString()
            when(key){
                "scrollY"-> scrollY = Util.convertStringToBoolean(value, false)
                "scrollX"-> scrollX = Util.convertStringToBoolean(value, false)
                "centerPos"-> centerPos = Util.convertStringToBoolean(value, false)
                "useScrollStartEvent"-> useScrollStartEvent = Util.convertStringToBoolean(value, false)
                "usePagingEvent"-> usePagingEvent = Util.convertStringToBoolean(value, false)
                "useVerticalResizeEvent"-> useVerticalResizeEvent = Util.convertStringToBoolean(value, false)
                "scrollDetectionDivId"-> scrollDetectionDivId = value
                "scrollDetectionDivIds"-> scrollDetectionDivIds = value
                "scrollDetectionGap"-> scrollDetectionGap = DValue.createWithString(value, DValue.UnitType.HTML_PT)
                "dummyScrollHeightId"-> dummyScrollHeightId = value
                "scrollEnable"-> scrollEnable = Util.convertStringToBoolean(value, false)
                "showScrollbar"-> showScrollbar = Util.convertStringToBoolean(value, false)
                "useDirectionEvent"-> useDirectionEvent = Util.convertStringToBoolean(value, false)
            }
        }
    }

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        // A destination of another type receives only the base fields from the super call.
        if(_dest is DScrollViewAttributes){
            _dest.scrollY = scrollY
            _dest.scrollX = scrollX
            _dest.centerPos = centerPos
            _dest.scrollEnable = scrollEnable
            _dest.useScrollStartEvent = useScrollStartEvent
            _dest.dummyScrollHeightId = dummyScrollHeightId
            _dest.showScrollbar = showScrollbar
            _dest.scrollDetectionDivId = scrollDetectionDivId
            // Assigns the same DValue reference, so both objects share one instance.
            _dest.scrollDetectionGap = scrollDetectionGap
            _dest.usePagingEvent = usePagingEvent
            _dest.useVerticalResizeEvent = useVerticalResizeEvent
            _dest.useDirectionEvent = useDirectionEvent
            _dest.scrollDetectionDivIds = scrollDetectionDivIds
        }
    }
}
