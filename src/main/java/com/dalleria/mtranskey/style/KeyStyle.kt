/*
 * Holds the layout and drawing values of a key, read from a JSON style object and converted to
 * pixels or resolved resources. The JSON constructor must set styleJson, localize and context
 * before calling onEvent, which reads them. Each value sits in its own try block, so a missing or
 * unparsable entry sends only that one value back to the given defaults. With no default given, a
 * fresh KeyStyle supplies zero margins and paddings, stroke width 1, text color 0 and corner
 * radius 0.
 */
package com.dalleria.mtranskey.style

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.config2.KeypadSettings
import com.dalleria.mtranskey.util.IntPair
import com.dalleria.mtranskey.util.drawable
import com.dalleria.mtranskey.util.localizing
import com.dalleria.mtranskey.util.toColor
import org.json.JSONObject

@Suppress("PrivatePropertyName", "PropertyName", "LocalVariableName", "unused")
open class KeyStyle : KeyEventCallback {
    /**
     * Set only by the JSON constructor; on an instance made with the no-arg constructor these stay
     * unset, and reading them throws.
     */
    lateinit var styleJson: JSONObject
    lateinit var localize: JSONObject
    lateinit var context: Context
    var marginTop: Int
    var marginRight: Int
    var marginBottom: Int
    var marginLeft: Int
    var paddingTop: Int
    var paddingRight: Int
    var paddingBottom: Int
    var paddingLeft: Int
    /**
     * onEvent replaces this with the pair resolved from the localized style string, or with a copy
     * of the default's pair.
     */
    var image = IntPair()
    var strokeWidth = 1f
    var textColor = 0
    var cornerRadius = 0f
    /**
     * onEvent never reads this, so it stays true unless other code changes it.
     */
    var visible = true

    constructor() {
        marginTop = 0
        marginRight = 0
        marginBottom = 0
        marginLeft = 0
        paddingTop = 0
        paddingRight = 0
        paddingBottom = 0
        paddingLeft = 0
    }

    constructor(context: Context, default: KeyStyle?, style: JSONObject, keyboard: MTranskey) : this() {
        this.context = context
        this.styleJson = style
        this.localize = keyboard.localize
        // Runs last so that the lateinit fields read by onEvent are already set; a null default
        // falls back to a fresh KeyStyle.
        this.onEvent(default ?: KeyStyle())
    }

    // Reads each style value from the JSON; any value that is missing or invalid is taken from the given defaults.
    final override fun onEvent(default: KeyStyle) {
        // A missing entry or a non-numeric part throws into the catch, which overwrites all four
        // margins with the defaults even if some were already set, so margins are applied all or
        // nothing.
        try {
            val margins = this.styleJson.getString(IntPair.decode(""))
            // Four parts map to top, right, bottom and left in that order, and one part applies to
            // all four sides; any other count leaves the fields unchanged without taking the
            // defaults.
            val marginList = margins.split(IntPair.decode("")).toTypedArray()
            if (marginList.size == 4) {
                // applyDimension multiplies the dp value by the system display density and toInt
                // truncates, so "3" at density 1.5 gives 4.5 and then 4 pixels.
                this.marginTop = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginRight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[1].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginBottom = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[2].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginLeft = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[3].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
            } else if (marginList.size == 1) {
                this.marginTop = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginRight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginBottom = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.marginLeft = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
            }
        } catch (e: Exception) {
            this.marginTop = default.marginTop
            this.marginRight = default.marginRight
            this.marginBottom = default.marginBottom
            this.marginLeft = default.marginLeft
        }
        try {
            val paddings = this.styleJson.getString(KeypadSettings.xorDecode(""))
            val paddingList = paddings.split(KeypadSettings.xorDecode("")).toTypedArray()
            // Same four-or-one rule as the margins; a bad part again resets all four paddings to
            // the defaults.
            if (paddingList.size == 4) {
                this.paddingTop = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingRight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[1].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingBottom = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[2].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingLeft = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[3].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
            } else if (paddingList.size == 1) {
                this.paddingTop = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingRight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingBottom = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
                this.paddingLeft = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingList[0].toFloat(), Resources.getSystem()
                    .getDisplayMetrics())).toInt()
            }
        } catch (e: Exception) {
            this.paddingTop = default.paddingTop
            this.paddingRight = default.paddingRight
            this.paddingBottom = default.paddingBottom
            this.paddingLeft = default.paddingLeft
        }
        try {
            // The style string is first passed through localizing with the keyboard's localize
            // object, then resolved against the context by drawable.
            this.image = localizing(this.styleJson.getString(IntPair.decode("")), this.localize).drawable(this.context)
        } catch (e: Exception) {
            // A new IntPair is built from the default's two values rather than sharing the
            // default's instance.
            this.image = IntPair(default.image.first, default.image.second)
        }
        try {
            // Stroke width and corner radius keep the fractional pixel result, unlike margins and
            // paddings: "1.5" at density 2 gives 3.0.
            this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.styleJson.getString(IntPair.decode("")).toFloat(), Resources.getSystem().getDisplayMetrics())
        } catch (e: Exception) {
            this.strokeWidth = default.strokeWidth
        }
        try {
            // toColor gets both the context and the localize object; any exception it throws falls
            // back to the default color.
            this.textColor = this.styleJson.getString(IntPair.decode("")).toColor(this.context, this.localize)
        } catch (e: Exception) {
            this.textColor = default.textColor
        }
        try {
            this.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.styleJson.getString(IntPair.decode("")).toFloat(), Resources.getSystem().getDisplayMetrics())
        } catch (e: Exception) {
            this.cornerRadius = default.cornerRadius
        }
    }
}
