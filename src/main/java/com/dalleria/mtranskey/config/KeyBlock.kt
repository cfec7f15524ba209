/*
 * Builds one keypad block from a JSON object. It takes a view style from the shared style
 * registry, fills the normal and special key lists with ElementConfig entries, and reads spacing,
 * rank and mode from nested objects. Each section is parsed in its own try block. A failure in one
 * section leaves the later sections still parsed, and any keys already added before the failure
 * stay in the list.
 */
package com.dalleria.mtranskey.config

import android.content.Context
import com.dalleria.mtranskey.ConfigLoader
import com.dalleria.mtranskey.MTranskey
import com.dalleria.mtranskey.enums.BlockMode
import com.dalleria.mtranskey.config2.KeypadSettings
import com.dalleria.mtranskey.style.KeyStyleLite
import org.json.JSONObject

/**
 * 키패드의 한 블록을 구성하는 키 그룹입니다.
 */
class KeyBlock()
{
    /**
     * 그룹 전반에 적용될 키 스타일입니다.
     */
    lateinit var keyStyle: KeyStyleLite

    /**
     * 그룹에 포함된 일반 키 목록입니다.
     */
    var normalKeys: ArrayList<ElementConfig> = arrayListOf()

    /**
     * 그룹에 포함된 특수 키 목록입니다.
     */
    var specialKeys: ArrayList<ElementConfig> = arrayListOf()

    /**
     * 그룹의 간격 값입니다.
     */
    var spacing: Int = 0

    var mode: BlockMode

    var rank: Int

    /**
     * The init block runs before the secondary constructor's parse call. Its values, DEFAULT mode
     * and rank -1, are what these fields keep when their JSON section is absent or throws.
     */
    init {
        this.mode = BlockMode.DEFAULT
        this.rank = -1
    }

    constructor(context: Context, json: JSONObject, transkey: MTranskey) : this() {
        parse(context, json, transkey)
    }

    private fun parse(context: Context, json: JSONObject, transkey: MTranskey)
    {
        var key = json.optString(ConfigLoader.decodeXorString(""))
        // The style lookup tries the named style, then the style under the fallback name, then a
        // new KeyStyleLite. keyStyle is set only here, so reading it on a no-argument instance
        // throws.
        keyStyle = transkey.style.viewStyles[key] ?: transkey.style.viewStyles[KeypadSettings.xorDecode("")] ?: KeyStyleLite()

        try {
            val normalKeysObject = json.optJSONObject(ConfigLoader.decodeXorString(""))
            val normalKeysArray = normalKeysObject?.optJSONArray(KeypadSettings.xorDecode(""))
            if (normalKeysArray != null) {
                for (i in 0 until normalKeysArray.length()) {
                    normalKeys.add(ElementConfig(context, normalKeysArray.getJSONObject(i), transkey))
                }
            }
        } catch (e: Exception) { }

        try {
            val specialKeysObject = json.optJSONObject(KeypadSettings.xorDecode(""))
            val specialKeysArray = specialKeysObject?.optJSONArray(ConfigLoader.decodeXorString(""))
            if (specialKeysArray != null) {
                for (i in 0 until specialKeysArray.length()) {
                    specialKeys.add(ElementConfig(context, specialKeysArray.getJSONObject(i), transkey))
                }
            }
            // Spacing is read from inside the special-keys object and becomes 0 when that object
            // is missing.
            spacing = specialKeysObject?.optInt(ConfigLoader.decodeXorString("")) ?: 0
        } catch (e: Exception) { }

        try {
            val metaObject = json.optJSONObject(KeypadSettings.xorDecode(""))
            // If the meta object is missing, rank becomes -1. If the meta object is present but
            // has no rank entry, optInt yields 0 instead.
            rank = metaObject?.optInt(ConfigLoader.decodeXorString("")) ?: -1

            val mappingModeKey = metaObject?.optString(KeypadSettings.xorDecode(""))?.lowercase()
            mode =
                if (mappingModeKey == KeypadSettings.xorDecode("")) BlockMode.FIRST
                else if (mappingModeKey == ConfigLoader.decodeXorString("")) BlockMode.SECOND
                else BlockMode.DEFAULT
        } catch (e: Exception) { }
    }
}
