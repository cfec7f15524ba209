/*
 * Holds the drawing settings of a table key and fills them from a style JSON object, layered over
 * a base style. The JSON constructor stores the context, the JSON and the localize value that
 * applyStyle reads. It then runs onEvent and applyStyle against the base, which is a default-built
 * style when none is given. A setting that is absent or fails to parse keeps the base's value.
 * This lets styles chain: a style built from another inherits whatever its own JSON leaves out.
 */
package com.dalleria.mtranskey.style

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.enums.Effect
import com.dalleria.mtranskey.enums.FontStyle
import com.dalleria.mtranskey.timing.TimeConstants
import com.dalleria.mtranskey.util.PairXorDecoder
import com.dalleria.mtranskey.util.toColor
import org.json.JSONObject

class TableKeyStyle : KeyStyle {

    var effect = Effect.NONE
    var fontFace: String? = null
    var fontFamily: String? = null
    var fontStyle = FontStyle.NONE
    var pressedFontStyle = FontStyle.NONE
    var textColor2 = Color.BLACK
    var pressedColor = Color.parseColor(TimeConstants.xorDecode(""))

    var backgroundImage: String? = null
    var borderColor = Color.DKGRAY
    var borderWidth = .5f
    /**
     * This starts from the inherited cornerRadius. applyStyle then replaces it with a dip value
     * converted to pixels, or with the base's value.
     */
    var cornerRadius2 = cornerRadius
    var dividerColor = Color.GRAY
    var dividerWidth = 1.0f
    var highlightColor = Color.parseColor(PairXorDecoder.decode(""))
    var highlightWidth = .25f
    var shadowAlpha = .5f
    var shadowWidth = 1.0f
    var textPadding = 0
    // Read by the key drawer and the effects; no style entry sets them, so they keep these values.
    var labelPosition: String? = null
    var labelScale = .25f
    var contentScale = .5f
    var shadowColor = Color.GRAY
    var alphaValue = .5f
    var bubbleScale = 1.5f
    var bubbleOffset = 0
    var waterScale = 2f
    var waterColor = Color.LTGRAY

    constructor(context: Context, other: TableKeyStyle?, obj: JSONObject, transkey: MTranskey) : this() {
        this.context = context
        styleJson = obj
        localize = transkey.localize
        // With no base style, a default-built one supplies the fallbacks, so the first style in a
        // chain gets the field defaults declared above.
        val base = other ?: TableKeyStyle()
        onEvent(base)
        // applyStyle reads styleJson, context and localize, which is why they are assigned before
        // it runs.
        applyStyle(base)
    }

    constructor()

    // Each value is read from the style JSON; a missing or invalid entry keeps the value of the given style.
    fun applyStyle(other: TableKeyStyle) {
        // JSONObject.getString throws when the key is missing, so the catch is also the path that
        // inherits from the base.
        fontFace = try {
            styleJson.getString(PairXorDecoder.decode(""))
        } catch (e: Exception) { other.fontFace }
        fontFamily = try {
            styleJson.getString(TimeConstants.xorDecode(""))
        } catch (e: Exception) { other.fontFamily }
        // Font styles are a separated list whose entries are combined as flags
        fontStyle = try {
            // The fold starts from NONE and ORs in each recognised entry, and an unrecognised
            // entry adds nothing. So a list that is present but holds only unknown entries gives
            // NONE rather than the base's style.
            styleJson.getString(PairXorDecoder.decode("")).split(PairXorDecoder.decode("")).fold(FontStyle.NONE) { acc, style ->
                acc or when (style) {
                    TimeConstants.xorDecode("") -> FontStyle.FLAG_16
                    TimeConstants.xorDecode("") -> FontStyle.FLAG_256
                    PairXorDecoder.decode("") -> FontStyle.FLAG_1
                    else -> FontStyle.NONE
                }
            }
        } catch (e: Exception) { other.fontStyle }
        textColor2 = try {
            // Colours go through toColor with the context and localize. Any exception it throws
            // also falls back to the base's colour.
            styleJson.getString(PairXorDecoder.decode("")).toColor(context, localize)
        } catch (e: Exception) { other.textColor2 }

        backgroundImage = try {
            styleJson.getString(PairXorDecoder.decode(""))
        } catch (e: Exception) { other.backgroundImage }
        borderColor = try {
            styleJson.getString(TimeConstants.xorDecode("")).toColor(context, localize)
        } catch (e: Exception) { other.borderColor }
        borderWidth = try {
            styleJson.getString(PairXorDecoder.decode("")).toFloat()
        } catch (e: Exception) { other.borderWidth }
        // The number is read as dip and converted to pixels with the system display metrics. For
        // example, 4 at density 2.0 gives 8 px.
        cornerRadius2 = try {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                styleJson.getString(TimeConstants.xorDecode("")).toFloat(),
                Resources.getSystem().displayMetrics
            )
        } catch (e: Exception) { other.cornerRadius2 }
        dividerColor = try {
            styleJson.getString(TimeConstants.xorDecode("")).toColor(context, localize)
        } catch (e: Exception) { other.dividerColor }
        dividerWidth = try {
            styleJson.getString(TimeConstants.xorDecode("")).toFloat()
        } catch (e: Exception) { other.dividerWidth }
        highlightColor = try {
            styleJson.getString(TimeConstants.xorDecode("")).toColor(context, localize)
        } catch (e: Exception) { other.highlightColor }
        highlightWidth = try {
            styleJson.getString(TimeConstants.xorDecode("")).toFloat()
        } catch (e: Exception) { other.highlightWidth }
        shadowAlpha = try {
            styleJson.getString(TimeConstants.xorDecode("")).toFloat()
        } catch (e: Exception) { other.shadowAlpha }
        shadowWidth = try {
            styleJson.getString(TimeConstants.xorDecode("")).toFloat()
        } catch (e: Exception) { other.shadowWidth }
        textPadding = try {
            // This is converted like the corner radius and then truncated by toInt. For example,
            // 2.5 dip at density 1.5 gives 3.75 px, stored as 3.
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                styleJson.getString(TimeConstants.xorDecode("")).toFloat(),
                Resources.getSystem().displayMetrics
            ).toInt()
        } catch (e: Exception) { other.textPadding }

        pressedColor = try {
            styleJson.getString(TimeConstants.xorDecode("")).toColor(context, localize)
        } catch (e: Exception) { other.pressedColor }
        effect = try {
            // Effects are combined as flags, in the same way as font styles. An entry that matches
            // no branch contributes 0.
            styleJson.getString(TimeConstants.xorDecode("")).split(TimeConstants.xorDecode("")).fold(Effect.NONE) { acc, effect ->
                acc or when (effect) {
                    PairXorDecoder.decode("") -> Effect.FLAG_256
                    "" -> Effect.FLAG_16
                    TimeConstants.xorDecode("") -> Effect.FLAG_1
                    PairXorDecoder.decode("") -> Effect.FLAG_4096
                    else -> 0
                }
            }
        } catch (e: Exception) { other.effect }
        pressedFontStyle = try {
            // This is parsed like fontStyle, but from its own entry and separator, and it falls
            // back to the base's pressed style.
            styleJson.getString(TimeConstants.xorDecode("")).split(TimeConstants.xorDecode("")).fold(FontStyle.NONE) { acc, style ->
                acc or when (style) {
                    PairXorDecoder.decode("") -> FontStyle.FLAG_16
                    PairXorDecoder.decode("") -> FontStyle.FLAG_256
                    TimeConstants.xorDecode("") -> FontStyle.FLAG_1
                    else -> FontStyle.NONE
                }
            }
        } catch (e: Exception) { other.pressedFontStyle }
    }
}
