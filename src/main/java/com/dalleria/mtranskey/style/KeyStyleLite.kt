/*
 * Sets up a lite key style from context, JSON and the transkey's localize value, then hands a base
 * style to onEvent and applyStyle.
 */
package com.dalleria.mtranskey.style

import android.content.Context
import com.dalleria.mtranskey.MTranskey
import org.json.JSONObject

class KeyStyleLite : KeyStyle {

    constructor(context: Context, other: KeyStyleLite?, obj: JSONObject, transkey: MTranskey) : this() {
        this.context = context
        styleJson = obj
        localize = transkey.localize
        // A null other falls back to a blank style, so neither call gets null.
        val base = other ?: KeyStyleLite()
        onEvent(base)
        applyStyle(base)
    }

    constructor()

    // This style has no values of its own to read.
    fun applyStyle(other: KeyStyleLite) {
    }

}
