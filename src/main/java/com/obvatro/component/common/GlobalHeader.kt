/*
 * Keeps app-wide screen and frame sizes and a shared set of colour constants in one singleton. It
 * also works out an em size in native points from EmHtmlPx and caches it. Assigning EmHtmlPx
 * clears that cache, so the next getEmPx call converts again through Util.
 */
package com.obvatro.component.common

import android.content.Context
import com.obvatro.common.Util

object GlobalHeader{
    var statusbarHeightPx : Int = 0
    var landStatusbarHeightPx : Int = 0
    var portStatusbarHeightPx : Int = 0

    var tabletHeightPx : Int = 0
    var tabletWidthPx : Int = 0

    var frameHeightPx : Int = 0
    var frameWidthPx : Int = 0

    var COLOR_FULCT_UP : Int = 0xFFE52222.toInt()
    val COLOR_FULCT_DW : Int = 0xFF1A47D9.toInt()
    val COLOR_FULCT_UP_A : Int = 0xFFE52222.toInt()
    val COLOR_FULCT_DW_A : Int = 0xFF1A47D9.toInt()
    val COLOR_FULCT_ZERO : Int = 0xFF424242.toInt()

    private var EmPx : Float = 10F

    /**
     * Cleared by the EmHtmlPx setter and set again by getEmPx after it converts.
     */
    private var isValidEmPx : Boolean = false
    var EmHtmlPx : Float = 20F
        set(emHtmlPx){
            field = emHtmlPx
            isValidEmPx = false
        }

    /**
     * The Context is used only when the cache is stale, so later calls return the stored EmPx even
     * if given a different Context.
     */
    fun getEmPx(_context: Context) : Float{
        if (isValidEmPx)
            return EmPx

        EmPx = Util.htmlPxToNativePt(_context, EmHtmlPx)
        isValidEmPx = true
        return EmPx
    }

    /**
     * Each frame-size setter also copies its value into one frame field, so frameWidthPx and
     * frameHeightPx hold whatever was last assigned here or directly.
     */
    var narrowFrameSize : Int = 0
        set(size){
            frameWidthPx = size
            field = size
        }

    var wideFrameSize : Int = 0
        set(size){
            frameHeightPx = size
            field = size
        }
}
