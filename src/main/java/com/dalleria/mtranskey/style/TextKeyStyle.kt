/*
 * Holds the colours and sizes of a text key and reads them from a style JSON object, layered over
 * a base style. The JSON constructor stores the context, the JSON and the localize value, and uses
 * a default-built style when no base is given. It then runs onEvent and setImage with that base.
 * setImage gives each field the JSON value when it can be read and converted, and the base's value
 * otherwise.
 */
package com.dalleria.mtranskey.style

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue

import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.util.LabeledCount
import com.dalleria.mtranskey.util.PairXorDecoder
import com.dalleria.mtranskey.util.toColor

import org.json.JSONObject

class TextKeyStyle() : KeyStyle() {
    var backgroundColor: Int = Color.parseColor(PairXorDecoder.decode(""))
    var textColor3: Int = Color.parseColor(LabeledCount.decode(""))
    var borderColor3: Int = Color.parseColor(PairXorDecoder.decode(""))
    var hintColor: Int = Color.parseColor(LabeledCount.decode(""))
    var selectedColor: Int = Color.parseColor(PairXorDecoder.decode(""))
    var highlightColor: Int = Color.parseColor(LabeledCount.decode(""))
    var shadowColor3: Int = Color.parseColor(PairXorDecoder.decode(""))
    /**
     * These size defaults are used as they stand. Values read from JSON are converted from dip to
     * pixels instead.
     */
    var keyWidth: Float = 30f
    var keyHeight: Float = 45f
    var textSize: Float = 20f

    constructor(context: Context, baseStyle: TextKeyStyle?, styleJson: JSONObject, transkey: MTranskey) : this() {
        this.context = context
        this.styleJson = styleJson
        this.localize = transkey.localize

        var style = baseStyle
        if (style == null) {
            style = TextKeyStyle()
        }

        // setImage reads styleJson, context and localize, so they must be assigned above before it
        // runs.
        this.onEvent(style)
        this.setImage(style)
    }

    fun setImage(style: TextKeyStyle) {
        // Any exception, whether from a missing key or a failed colour conversion, keeps the
        // base's colour.
        this.backgroundColor = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.backgroundColor }
        this.textColor3 = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.textColor3 }
        this.borderColor3 = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.borderColor3 }
        this.hintColor = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.hintColor }
        this.selectedColor = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.selectedColor }
        this.highlightColor = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.highlightColor }
        this.shadowColor3 = try { this.styleJson.getString(LabeledCount.decode("")).toColor(this.context, this.localize) } catch (e: Exception) { style.shadowColor3 }
        // Sizes are dip values scaled by the system display density. For example, 30 at density
        // 3.0 gives 90 px.
        this.keyWidth = try { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.styleJson.getString(LabeledCount.decode("")).toFloat(), Resources.getSystem().displayMetrics) } catch (e: Exception) { style.keyWidth }
        this.keyHeight = try { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.styleJson.getString(LabeledCount.decode("")).toFloat(), Resources.getSystem().displayMetrics) } catch (e: Exception) { style.keyHeight }
        this.textSize = try { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.styleJson.getString(LabeledCount.decode("")).toFloat(), Resources.getSystem().displayMetrics) } catch (e: Exception) { style.textSize }
    }
}
