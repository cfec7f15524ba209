/*
 * Builds one key's settings from a JSON object, resolving its style from the MTranskey style table
 * and localizing holder, hint and, when an icon entry is present, icon text through
 * transkey.localize. The secondary constructor runs parse once; the no-argument constructor keeps
 * the defaults and leaves style uninitialized. Each field is read in its own try block, so a
 * missing or mistyped entry falls back to a default instead of aborting the whole key.
 */
package com.dalleria.mtranskey.config

import android.content.Context
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.timing.TimeConstants
import com.dalleria.mtranskey.enums.KeyState
import com.dalleria.mtranskey.style.TableKeyStyle
import com.dalleria.mtranskey.util.LabeledCount
import com.dalleria.mtranskey.util.holder
import com.dalleria.mtranskey.util.localizing
import org.json.JSONObject

class ElementConfig {
    var url: String? = null
    var label: String? = null
    var visible: Boolean = false
    var height: Float = 1.0f
    var width: Float = 1.0f
    var type: KeyState = KeyState.NONE
    var hint: String? = null
    var text: String = ""
    var holder: LabeledCount? = null
    var icon: LabeledCount? = null
    /**
     * Set only by parse; reading it on an instance from the no-argument constructor throws
     * UninitializedPropertyAccessException.
     */
    lateinit var style: TableKeyStyle

    constructor()

    constructor(
        context: Context,
        json: JSONObject,
        transkey: MTranskey
    ) : this() {
        this.parse(context, json, transkey)
    }

    private fun parse(
        context: Context,
        json: JSONObject,
        transkey: MTranskey
    ) {
        // Look up the named style, falling back to the default entry
        val styleKey = json.optString(TimeConstants.xorDecode(""))
        var style = transkey.style.tableStyles[styleKey]
        if (style == null) {
            style = transkey.style.tableStyles[TimeConstants.xorDecode("")]
        }
        // An empty TableKeyStyle is the last resort when neither lookup matches, so style is
        // always set once parse has run.
        this.style = style ?: TableKeyStyle()

        type = try {
            // Matching is case-insensitive because the value is lowercased first; an unknown value
            // gives NONE, the same as a missing one caught below.
            when (json.getString(TimeConstants.xorDecode("")).lowercase()) {
                TimeConstants.xorDecode("") -> KeyState.NORMAL
                TimeConstants.xorDecode("") -> KeyState.HIDDEN
                TimeConstants.xorDecode("") -> KeyState.NONE
                TimeConstants.xorDecode("") -> KeyState.SELECTED
                else -> KeyState.NONE
            }
        } catch (e: Exception) {
            KeyState.NONE
        }

        // text is read before icon because the icon fallback uses it.
        this.text = try {
            json.getString(TimeConstants.xorDecode(""))
        } catch (e: Exception) {
            ""
        }

        // Without an explicit icon the key text is used
        this.icon = try {
            val icon = json.optString(TimeConstants.xorDecode(""))
            if (icon.isNotEmpty()) {
                holder(localizing(json.getString(TimeConstants.xorDecode("")), transkey.localize), context)
            } else {
                holder(text, context)
            }
        } catch (e: Exception) {
            // Any failure, such as an exception from localizing or holder, gives an empty
            // LabeledCount rather than null, unlike the holder field below.
            LabeledCount()
        }

        holder = try {
            holder(localizing(json.getString(TimeConstants.xorDecode("")), transkey.localize), context)
        } catch (e: Exception) {
            null
        }

        url = try {
            json.getString(TimeConstants.xorDecode(""))
        } catch (e: Exception) {
            null
        }

        label = try {
            json.getString(TimeConstants.xorDecode(""))
        } catch (e: Exception) {
            null
        }

        // A missing or non-numeric entry makes getDouble throw, giving 1.0f; a value of 2.5
        // becomes 2.5f.
        height = try {
            json.getDouble(TimeConstants.xorDecode("")).toFloat()
        } catch (e: Exception) {
            1.0f
        }
        // width always ends equal to height, since no separate width entry is read.
        width = height

        // Hidden keys are never marked visible
        try {
            if (type != KeyState.HIDDEN) {
                // A missing or non-boolean value leaves visible at its false default; this check
                // needs type to be parsed already.
                visible = json.getBoolean(TimeConstants.xorDecode(""))
            }
        } catch (e: Exception) {
        }

        // Like holder, hint stays null rather than empty when the entry is missing or localizing
        // fails.
        hint = try {
            localizing(json.getString(TimeConstants.xorDecode("")), transkey.localize)
        } catch (e: Exception) {
            null
        }
    }
}
