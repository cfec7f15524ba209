/*
 * Builds the params JSON the engine hands to managers and calls DNativeInterface the way the
 * engine does, so a test can call one manager method in a single line.
 */
package com.obvatro.manager

import com.obvatro.interfaces.DFunctionResult
import com.obvatro.interfaces.DNativeInterface
import org.json.JSONArray
import org.json.JSONObject

/** The engine's manager call: callNativeMethodWithClassName(uiKind, class, method, {"params":[[type, value], ...]}). */
fun engineCall(cls: String, fn: String, vararg params: Pair<String, Any>): DFunctionResult? {
    val arr = JSONArray()
    // Each pair becomes a [type, value] array, so "i" to 125 becomes ["i",125].
    params.forEach { arr.put(JSONArray().put(it.first).put(it.second)) }
    val json = JSONObject().put("params", arr).toString().toByteArray()
    // uiKind 1 matches the engine scripts; the result can be null, which is why callers use !!.
    return DNativeInterface().callNativeMethodWithClassName(1, cls, fn, json)
}
