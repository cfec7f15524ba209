package com.obvatro.component.grid

import org.json.JSONArray
import org.json.JSONObject

/**
 * Realtime settings of a grid (DBaseGridAttribute.realtimeAttr): how incoming realtime rows are
 * merged (realtimeType), whether they are queued on the realtime timer, and the change effect.
 * apply() merges JSON; a missing key or a value of the wrong type keeps the field.
 */
class RealtimeAttribute {
    var realtimeType: DGridDef.RealtimeType = DGridDef.RealtimeType.UPDATE_BY_KEY
    var usingRealTimer: Boolean = false
    var usingRealtimeEffect: Boolean = false
    var realtimeEffectType: DGridDef.RealtimeEffect = DGridDef.RealtimeEffect.NONE
    var realtimeEffectColor: DGridDef.DGridColor = DGridDef.DGridColor("#00000000")

    // each entry: gidc, key index, then the data indexes it fills
    var gidcInfoList: ArrayList<ArrayList<String>>? = null
    var realtimeEffectCellInfo: List<RealtimeEffectCellInfo>? = null

    fun apply(json: JSONObject): RealtimeAttribute {
        DGridDef.RealtimeType.fromString(json.opt("realtimeType") as? String)?.let { realtimeType = it }
        bool(json.opt("usingRealTimer"))?.let { usingRealTimer = it }
        bool(json.opt("usingRealtimeEffect"))?.let { usingRealtimeEffect = it }
        DGridDef.RealtimeEffect.fromString(json.opt("realtimeEffectType") as? String)?.let { realtimeEffectType = it }
        (json.opt("realtimeEffectColor") as? String)?.let { realtimeEffectColor = DGridDef.DGridColor(it) }
        (json.opt("gidcInfoList") as? JSONArray)?.let { list ->
            gidcInfoList = ArrayList((0 until list.length()).mapNotNull { i ->
                (list.opt(i) as? JSONArray)?.let { info -> ArrayList((0 until info.length()).map { info.getString(it) }) }
            })
        }
        when (val info = json.opt("realtimeEffectCellInfo")) {
            is String -> realtimeEffectCellInfo = info.toAttrRealtimeEffectCellInfo()
            is JSONArray -> realtimeEffectCellInfo = info.toString().toGsonAttrRealtimeEffectCellInfo()
        }
        return this
    }

    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("realtimeType", realtimeType.type)
        put("usingRealTimer", usingRealTimer.toString())
        put("usingRealtimeEffect", usingRealtimeEffect.toString())
        put("realtimeEffectType", realtimeEffectType.type)
        put("realtimeEffectColor", realtimeEffectColor.strColor)
        gidcInfoList?.let { list -> put("gidcInfoList", JSONArray(list.map { JSONArray(it) })) }
        realtimeEffectCellInfo?.toAttrString()?.let { put("realtimeEffectCellInfo", JSONArray(it)) }
    }

    private fun bool(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> value.toBoolean()
        else -> null
    }
}
