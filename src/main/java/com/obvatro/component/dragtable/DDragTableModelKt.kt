/*
 * Maps drag-table cells between input JSON and indexed output JSON.
 */
package com.obvatro.component.dragtable

import com.obvatro.manager.DResourceManager
import org.json.JSONObject

/**
 * Throws if "key" or "data" is missing; "image" defaults to empty.
 */
public fun JSONObject.toDDragTableModel(): DDragTableModel = DDragTableModel(
    key = this.getString("key"),
    data = DResourceManager.getL10NStr(this.getString("data")),
    labelIcon = this.optString("image", "")
)

/**
 * The index is written as a string.
 */
public fun DDragTableModel.toJSONObject(index : Int): JSONObject {
    val json = JSONObject()
    json.put("iIndex", index.toString())
    json.put("sKey", key)
    json.put("sData", data)
    json.put("sImage", labelIcon)
    return json
}
