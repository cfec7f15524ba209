/*
 * Converts realtime-effect cell settings between a compact text form, Gson JSON and lists of
 * RealtimeEffectCellInfo. Each converter logs and returns null instead of throwing when anything
 * fails.
 */
@file:JvmName("DGridAttributeKt")

package com.obvatro.component.grid

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvatro.manager.DLog

fun String.toAttrRealtimeEffectCellInfo(): List<RealtimeEffectCellInfo>?
 = runCatching {
    // Each comma-separated record may be wrapped in brackets and holds eight pipe-separated
    // fields. An unknown compare type falls back to normal and a blank last field becomes 300, but
    // a missing field or a non-numeric number makes the whole result null.
    split(",").map {
        it.removePrefix("[")
            .removeSuffix("]")
            .split("|").run {
                RealtimeEffectCellInfo(
                    this[0],
                    runCatching { RealtimeEffectCellCompareType.valueOf(this[1] )}.getOrDefault(RealtimeEffectCellCompareType.normal),
                    this[2],
                    this[3],
                    this[4],
                    this[5].toInt(),
                    this[6].toInt(),
                    this[7].run { ifBlank { "300" }.toLong() },
                ).also { dto ->
                    DLog.e(this@toAttrRealtimeEffectCellInfo, "data " + dto )
                }
            }
    }
}.onFailure {
    DLog.e(this, "data " + this )
}.getOrNull()

fun List<RealtimeEffectCellInfo>.toAttrString(): String?
 = runCatching {
    Gson().toJson(this)
}.onFailure {
    DLog.e(this, "data: " + this )
}.getOrNull()


fun String.toGsonAttrRealtimeEffectCellInfo(): List<RealtimeEffectCellInfo>?
 = runCatching {
    // The TypeToken keeps the list's element type, which erasure would otherwise lose, so Gson
    // builds RealtimeEffectCellInfo objects.
    val listType = object : TypeToken<List<RealtimeEffectCellInfo>>() {}.type
    Gson().fromJson<List<RealtimeEffectCellInfo>>(this, listType)
}.onFailure {
    DLog.e(this, "data " + this )
}.getOrNull()
