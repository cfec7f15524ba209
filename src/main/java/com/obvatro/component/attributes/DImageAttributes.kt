/*
 * Holds the settings of an image component: its source and address, a lottie animation with its
 * action and repeat count, a default image, tint, colour filter, scaling, localisation and caching
 * flags. setAttributes walks a JSON object and stores each recognised value, as a string, in the
 * matching nullable field whose name ends in D, leaving the typed fields untouched. copyTo moves
 * only the typed fields onto another instance. Both methods call the base class version first, so
 * shared attributes are handled before the image-specific ones.
 */
package com.obvatro.component.attributes

import android.widget.ImageView
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.lottie.LottieAction
import org.json.JSONObject

class DImageAttributes : DBaseAttributes {
    var src = ""
    var url = ""
    var lottie = ""
    var lottieAction : LottieAction? = null
    var lottieRepeatCount = 0
    var defaultImage = ""

    /**
     * Nullable, so an absent tint is told apart from every colour value, unlike colorFilter, which
     * starts at 0.
     */
    var tintColor: Int ?= null


    var colorFilter: Int = 0

    var scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY

    var key : String = ""

    var adjustViewBounds : Boolean = true

    var isL10n : Boolean = false

    var srcNinePatch : Boolean = false


    /**
     * Each of these stays null until setAttributes meets its key; copyTo never copies them, so a
     * copy starts with whatever D values the target already held.
     */
    var lottieD : String ?= null
    var lottieActionD : String ?= null
    var lottieRepeatCountD : String ?= null
    var isL10nD : String ?= null
    var isTopZOrderInGridRowD : String ?= null
    var srcD : String ?= null
    var urlD : String ?= null
    var tintColorD : String ?= null
    var colorFilterD : String ?= null
    var scaleTypeD: String ?= null
    var defaultImageD: String ?= null
    var adjustViewBoundsD: String ?= null
    var srcNinePatchD: String ?= null
    var noCacheD: String ?= null

    var isTopZOrderInGridRow : Boolean = false
    var noCache : Boolean = false




    constructor() : super()
    constructor(_comp: DCommonCompProtocol) : super(_comp)



    /**
     * The typed fields are copied only when the target is also a DImageAttributes; for any other
     * subclass only the base fields move across. lottieAction is assigned by reference, so both
     * objects then share one instance.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DImageAttributes) {
            _dest.src = this.src
            _dest.url = this.url
            _dest.lottie = this.lottie
            _dest.lottieAction = this.lottieAction
            _dest.lottieRepeatCount = this.lottieRepeatCount
            _dest.defaultImage = this.defaultImage
            _dest.tintColor = this.tintColor
            _dest.colorFilter = this.colorFilter
            _dest.scaleType = this.scaleType
            _dest.srcNinePatch = this.srcNinePatch
            _dest.key = this.key
            _dest.adjustViewBounds = this.adjustViewBounds
            _dest.isL10n = this.isL10n
            _dest.isTopZOrderInGridRow = this.isTopZOrderInGridRow
            _dest.noCache = this.noCache
        }
    }

    /**
     * Keys must match exactly, case included; unknown keys are skipped without error. Each value
     * is stored through toString, so a JSON number 3 becomes "3", true becomes "true" and a JSON
     * null becomes "null". A key met again in a later call overwrites the earlier string.
     */
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        val iter = _attributes.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // The key comes from keys() on the same object, so get always finds it here.
            val value = _attributes.get(key).toString()
            val key_value = key

            key_value?.let {
                when (it) {
                    "src" -> {
                        srcD = value
                    }
                    "url" -> {
                        urlD = value
                    }
                    "tintColor" -> {
                        this.tintColorD = value
                    }
                    "colorFilter" -> {
                        this.colorFilterD = value
                    }
                    "scaleType" -> {
                        scaleTypeD = value
                    }
                    "srcNinePatch" -> {
                        srcNinePatchD = value
                    }
                    "lottie" -> {
                        lottieD = value
                    }
                    "lottieAction" -> {
                        lottieActionD = value
                    }
                    "lottieRepeatCount" -> {
                        lottieRepeatCountD = value
                    }
                    "defaultImage" -> {
                        defaultImageD = value
                    }
                    "key" -> {
                        // raw key value is kept by the base attributes
                        this.keyD = value
                    }
                    "adjustViewBounds" -> {
                        adjustViewBoundsD = value
                    }
                    "isL10n" -> {
                        this.isL10nD = value
                    }
                    "isTopZOrderInGridRow" -> {
                        this.isTopZOrderInGridRowD = value
                    }
                    "noCache" -> {
                        this.noCacheD = value
                    }
                }
            }
        }
    }
}
