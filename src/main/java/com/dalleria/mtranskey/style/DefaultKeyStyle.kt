/*
 * Provides a KeyStyle subtype whose JSON constructor fills the style values through the inherited
 * onEvent, using the given default or a fresh DefaultKeyStyle as fallback.
 */
package com.dalleria.mtranskey.style

import android.content.Context
import com.dalleria.mtranskey.MTranskey
import org.json.JSONObject

class DefaultKeyStyle : KeyStyle {
    constructor()
    constructor(context: Context, default: DefaultKeyStyle?, style: JSONObject, keyboard: MTranskey) : this() {
        this.context = context
        this.styleJson = style
        this.localize = keyboard.localize
        this.onEvent(default ?: DefaultKeyStyle())
    }
}
