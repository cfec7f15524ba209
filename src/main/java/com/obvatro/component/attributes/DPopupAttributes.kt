/*
 * Holds a popup component's settings in two layers: typed fields that both constructors seed with
 * defaults, and nullable String fields ending in D that setAttributes fills with the raw text of
 * matching JSON keys. The defaults are full size in percent, light gray colours, half opacity, a
 * duration of 500 and an UNKNOWN direction. setAttributes only records the D strings and does not
 * turn them into the typed fields. copyTo moves the typed fields into another DPopupAttributes
 * after the base class copies its own part, so the raw D strings stay with the source.
 */
package com.obvatro.component.attributes

import android.graphics.Color
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.DWidthHeight.UnitType.PERCENT
import com.obvatro.component.common.type.TopRightBottomLeft
import org.json.JSONObject

class DPopupAttributes : DBaseAttributes
{
    var autoClose: Boolean = false
    var bgOpacity: Float = 0.0F
    var bgColor: Int = 0
    var useAnimation: Boolean = false
    var animationDuration: Int = 0
    // Has no initializer, so every constructor must assign it; both below set UNKNOWN.
    var animationDirection: TopRightBottomLeft

    var useSlideEnabled: Boolean = false
    var slideHandleId: String = ""
    var slideTargetId: String = ""

    var useDImTouch: Boolean = false
    var contract: Boolean = false
    var backPressedReturn: Boolean = false
    var popupDuration = 0
    var parentIdx = 0

    // The constructors give each new instance its own empty array, but copyTo hands the same array
    // to the destination, so changing an element through either object shows in both.
    var slideSnapPercents = floatArrayOf()
    var slideSnapDefaultIndex = 0
    // Shared by reference after copyTo in the same way as slideSnapPercents.
    var slideSnapTopInsets = ArrayList<DValue>()

    // setAttributes has no key for these, so they stay null unless assigned directly, yet copyTo
    // still carries them over.
    var positionLeft: DValue? = null
    var positionTop : DValue? = null


    // Each D field is null until its key appears in the JSON, then holds the value as text; for
    // example, the number 500 under animationDuration is stored as the String 500.
    var autoCloseD: String? = null
    var bgOpacityD: String? = null
    var bgColorD: String? = null
    var useAnimationD: String? = null
    var animationDurationD: String? = null
    var animationDirectionD: String? = null

    var useSlideEnabledD: String? = null
    var slideHandleIdD: String? = null
    var slideTargetIdD: String? = null

    var useDimTouchD: String? = null
    var contractD: String? = null
    var backPressedReturnD: String? = null
    var popupDurationD: String? = null
    var parentIdxD: String? = null

    // A JSON array arrives here as its JSON text, such as [0.3,0.6], and is not a parsed array.
    var slideSnapPercentsD: String? = null
    var slideSnapDefaultIndexD: String? = null
    var slideSnapTopInsetsD: String? = null

    // expandable popup: drag to grow up to expandedSize (min minExpandedSize); expandedViewId names the part that expands
    var useExpanded: Boolean = false
    var expandedSize: DValue = DValue.initValue()
    var minExpandedSize: DValue = DValue.initValue()
    var expandedViewId: String = ""
    var useExpandedD: String? = null
    var expandedSizeD: String? = null
    var minExpandedSizeD: String? = null
    var expandedViewIdD: String? = null


    constructor(): super()
    {
        // The popup fills its parent by default (100 percent in both directions), overriding
        // whatever the base constructor set.
        width = DWidthHeight(PERCENT, 100.0F, "")
        height = DWidthHeight(PERCENT, 100.0F, "")
        backgroundColor = Color.LTGRAY

        // init
        bgOpacity = 0.5F
        bgColor = Color.LTGRAY
        animationDuration = 500
        animationDirection = TopRightBottomLeft.UNKNOWN
        slideHandleId = ""
        slideTargetId = ""
        slideSnapPercents = FloatArray(0) // Not Nullable.
        slideSnapTopInsets = ArrayList()
    }
    
    // Repeats the no-argument constructor's defaults, so any change to one set of defaults has to
    // be made in both.
    constructor(_comp: DCommonCompProtocol): super(_comp)
    {
        width = DWidthHeight(PERCENT, 100.0F, "")
        height = DWidthHeight(PERCENT, 100.0F, "")
        backgroundColor = Color.LTGRAY

        // init
        bgOpacity = 0.5F
        bgColor = Color.LTGRAY
        animationDuration = 500
        animationDirection = TopRightBottomLeft.UNKNOWN
        slideHandleId = ""
        slideTargetId = ""
        slideSnapPercents = FloatArray(0) // Not Nullable.
        slideSnapTopInsets = ArrayList()
    }
    
    override fun copyTo(_dest: DBaseAttributes)
    {
        // Base fields are copied for any destination type, while the popup fields are copied only
        // when the destination is a DPopupAttributes; otherwise they are skipped without error.
        super.copyTo(_dest)
        if (_dest is DPopupAttributes)
        {
            val dest = _dest

            dest.autoClose = this.autoClose
            dest.bgOpacity = this.bgOpacity
            dest.bgColor = this.bgColor
            dest.useAnimation = this.useAnimation
            dest.animationDuration = this.animationDuration
            dest.animationDirection = this.animationDirection

            dest.useSlideEnabled = this.useSlideEnabled
            dest.slideHandleId = this.slideHandleId
            dest.slideTargetId = this.slideTargetId
            dest.useDImTouch = this.useDImTouch
            dest.contract = this.contract
            dest.backPressedReturn = this.backPressedReturn
            dest.popupDuration = this.popupDuration
            dest.parentIdx = this.parentIdx

            // Arrays, lists and DValue objects are assigned, not copied, so source and destination
            // hold the same instances.
            dest.slideSnapPercents = this.slideSnapPercents
            dest.slideSnapDefaultIndex = this.slideSnapDefaultIndex
            dest.slideSnapTopInsets= this.slideSnapTopInsets

            dest.positionLeft = this.positionLeft
            dest.positionTop = this.positionTop

            dest.useExpanded = this.useExpanded
            dest.expandedSize = this.expandedSize
            dest.minExpandedSize = this.minExpandedSize
            dest.expandedViewId = this.expandedViewId
        }
    }
    
    // Runs the base parsing first, then visits every key of the object and stores only the keys it
    // recognises.
    override fun setAttributes(_attributes: JSONObject)
    {
        super.setAttributes(_attributes)
        
        with (_attributes.keys())
        {
            while (this.hasNext())
            {
                val key = this.next()
                // get cannot fail here because the key comes from the object itself, and a JSON
                // null becomes the String null, not a Kotlin null.
                val value = _attributes.get(key).toString()
                
                // No else branch, so unknown keys are ignored; the key useDimTouch fills
                // useDimTouchD, whose typed counterpart is useDImTouch.
                when (key)
                {
                    // Custom Property.
                    "autoClose" -> autoCloseD = value
                    "bgOpacity" -> bgOpacityD = value
                    "bgColor" -> bgColorD = value
                    "useDimTouch" -> useDimTouchD = value
                    "useAnimation" -> useAnimationD = value
                    "animationDuration" -> animationDurationD = value
                    "animationDirection" -> animationDirectionD = value
                    "useSlideEnabled" -> useSlideEnabledD = value
                    "slideHandleId" -> slideHandleIdD = value
                    "slideTargetId" -> slideTargetIdD = value
                    "parentIdx" -> parentIdxD = value
                    "contract" -> contractD = value
                    "backPressedReturn" -> backPressedReturnD = value
                    "popupDuration" -> popupDurationD = value

                    "slideSnapPercents" -> slideSnapPercentsD = value
                    "slideSnapDefaultIndex" -> slideSnapDefaultIndexD = value
                    "slideSnapTopInsets" -> slideSnapTopInsetsD = value
                    "useExpanded" -> useExpandedD = value
                    "expandedSize" -> expandedSizeD = value
                    "minExpandedSize" -> minExpandedSizeD = value
                    "expandedViewId" -> expandedViewIdD = value
                }
            }
        }
    }
}
