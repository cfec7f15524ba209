/*
 * Builds a group of keys from a JSON object, resolving an edit style, an input mode, a localized
 * title, a layout mode and one KeyBlock per element of a JSON array. Each KeyBlock gets the same
 * context and transkey as the group. Every field is read in its own try block, so a missing or
 * malformed entry leaves that field at its default without stopping the rest of parse.
 */
package com.dalleria.mtranskey.config

import android.content.Context
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.enums.InputMode
import com.dalleria.mtranskey.enums.LayoutType
import com.dalleria.mtranskey.style.DefaultKeyStyle
import com.dalleria.mtranskey.util.LicenseGuard
import com.dalleria.mtranskey.util.PairXorDecoder
import com.dalleria.mtranskey.util.localizing
import org.json.JSONObject

class GroupConfig {

    var title: String? = null
    var type: InputMode = InputMode.NORMAL
    /**
     * Filled in array order by parse and starts empty, so a group with no array still has a usable
     * empty list.
     */
    var items : ArrayList<KeyBlock> = arrayListOf()
    var style : DefaultKeyStyle = DefaultKeyStyle()
    var mode : LayoutType = LayoutType.DEFAULT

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
        val keyStyleKey = json.optString(PairXorDecoder.decode(""))
        var style = transkey.style.editStyles[keyStyleKey]
        if (style == null) {
            // The fallback key is decoded with LicenseGuard, while the primary key above uses
            // PairXorDecoder.
            style = transkey.style.editStyles[LicenseGuard.decode("")]
        }
        this.style = style ?: DefaultKeyStyle()

        type = try {
            // The value is lowercased before matching, so case does not matter; any other value,
            // or none, gives NORMAL.
            when (json.getString(PairXorDecoder.decode("")).lowercase()) {
                LicenseGuard.decode("") -> InputMode.SECURE
                PairXorDecoder.decode("") -> InputMode.PASSWORD
                else -> InputMode.NORMAL
            }
        } catch (e: Exception) {
            InputMode.NORMAL
        }

        title = try {
            // Left null when the entry is missing or localizing fails.
            localizing(json.getString(LicenseGuard.decode("")), transkey.localize)
        } catch (e: Exception) {
            null
        }

        // A missing or malformed array keeps the items parsed so far
        try {
            val jsonArray = json.getJSONArray(LicenseGuard.decode(""))
            val length = jsonArray.length()
            for (i in 0 until length) {
                val item = jsonArray.getJSONObject(i)
                // If element i fails, the elements before it stay in items and the rest are
                // skipped; a failure at index 2 of 5 keeps two KeyBlocks.
                items.add(KeyBlock(context, item, transkey))
            }
        } catch (e: Exception) {
        }

        mode = try {
            // Same case-insensitive match as type; an unknown or missing value gives DEFAULT.
            when (json.getString(LicenseGuard.decode("")).lowercase()) {
                LicenseGuard.decode("") -> LayoutType.LIST
                PairXorDecoder.decode("") -> LayoutType.GRID
                else -> LayoutType.DEFAULT
            }
        } catch (e: Exception) {
            LayoutType.DEFAULT
        }
    }
}
