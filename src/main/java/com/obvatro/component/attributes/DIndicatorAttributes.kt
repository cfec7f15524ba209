/*
 * Holds the settings of a loading indicator: its type, loading text and text position, lists of
 * images and sizes, line and font colours, font size, line spacing, an app version string and a
 * lottie value. setAttributes copies each recognised JSON value, as a string, into the matching
 * field whose name ends in D without touching the typed fields. copyTo first runs the base copy
 * and then moves the typed fields to another DIndicatorAttributes.
 */
package com.obvatro.component.attributes

import android.graphics.Color
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.indicator.DIndicatorDialog
import org.json.JSONObject

class DIndicatorAttributes: DBaseAttributes {
    var indicatorType = DIndicatorDialog.TYPE_NORMAL
    var indicatorTypeD : String ?= null

    var loadingText = ""
    var loadingTextD : String ?= null
    var textPosition = 3
    var textPositionD : String ?= null

    /**
     * Starts empty; setAttributes never fills it and only records the raw value in imageListD, and
     * the same holds for imageSize.
     */
    var imageList = ArrayList<String>()

    var imageListD : String ?= null
    var imageSize = ArrayList<String>()

    var imageSizeD : String ?= null

    var lineColor = Color.LTGRAY
    var lineColorD : String ?= null

    var lineSelectedColor = 0

    var lineSelectedColorD : String ?= null

    var currFontSize: DValue = DValue.initValue(10f)
    var currFontSizeD : String ?= null

    var lineSpace: DValue = DValue.initValue()
    var lineSpaceD : String ?= null

    var currFontColor = Color.BLACK
    var currFontColorD : String ?= null

    var appVer = ""
    var appVerD : String ?= null

    var lottie : String = ""
    var lottieD : String ?= null

    constructor(): super()
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * Both lists are copied into new ArrayList objects, so adding to the target's list later
     * leaves this one unchanged. currFontSize and lineSpace are DValue references and stay shared
     * between the two objects. The D fields are not copied.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DIndicatorAttributes) {
            _dest.indicatorType = this.indicatorType
            _dest.loadingText = this.loadingText
            _dest.textPosition = this.textPosition
            _dest.imageList = ArrayList(this.imageList)
            _dest.imageSize  = ArrayList(this.imageSize)
            _dest.lineColor = this.lineColor
            _dest.lineSelectedColor = this.lineSelectedColor
            _dest.currFontSize = this.currFontSize
            _dest.currFontColor = this.currFontColor
            _dest.lineSpace = this.lineSpace
            _dest.appVer = this.appVer
            _dest.lottie = this.lottie
        }
    }

    /**
     * Values are stored through toString, so a JSON array given for imageList, such as ["a","b"],
     * lands in imageListD as its JSON text ["a","b"]. Unknown keys are skipped.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        val iter = _attributes.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            val value = _attributes.get(key).toString()
            val key_value = key

            key_value?.let {
                when (it) {
                    "indicatorType" -> {
                        this.indicatorTypeD = value
                    }
                    "loadingText" -> {
                        this.loadingTextD = value
                    }
                    "textPosition" -> {
                        this.textPositionD = value
                    }
                    "imageList" -> {
                        this.imageListD = value
                    }
                    "imageSize" -> {
                        this.imageSizeD = value
                    }
                    "lineColor" -> {
                        this.lineColorD = value
                    }
                    "lineSelectedColor" -> {
                        this.lineSelectedColorD = value
                    }
                    "currFontSize" -> {
                        this.currFontSizeD = value
                    }
                    "currFontColor" -> {
                        this.currFontColorD = value
                    }
                    "lineSpace" -> {
                        this.lineSpaceD = value
                    }
                    "appVer", "appVerD" -> {
                        this.appVerD = value
                    }
                    "lottie" -> {
                        this.lottieD = value
                    }
                }
            }
        }
    }
}
