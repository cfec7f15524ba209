package com.obvatro.component.grid

import com.obvatro.component.DGrid
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Settings of one cell of a grid row (RowAttribute.cellAttrList). apply() merges JSON in the way
 * HeaderCellAttribute does (a missing key or a value of the wrong type keeps the field), and
 * toJsonObject() writes the fields back in a shape apply() reads.
 */
class RowCellAttribute {
    var cellType = DGridDef.CellType.LABEL
    var subCompAttr: JSONObject? = null
    // left, top, width, height of the sub component in percent of the cell
    var subCompPosition: Array<String> = arrayOf("0", "0", "100", "100")
    var groupId: String? = null

    // number of data columns the cell reads (0 for key, row-type and data cells)
    var cellDataSize = 1
    var headerCellIndex = -1

    var usingHeaderSort = false
    var usingNetworkData = false
    var usingVisibilityByData = false
    var usingSkipHorizontalScroll = false
    var usingImgUrl = false
    var usingDefaultImage = false
    // background colour a label cell gets when its row carries no runtime colour; empty for none
    var dynamicLabelBgDefColor = ""

    var textColorConditionList: ArrayList<DGrid.ColorCondition>? = null
    var extTextColorConditionList: ArrayList<DGrid.ExtColorCondition>? = null
    var imageConditionList: ArrayList<DGrid.ImageCondition>? = null
    var extImageConditionList: ArrayList<DGrid.ExtImageCondition>? = null

    @Throws(JSONException::class)
    fun apply(jsonString: String): RowCellAttribute = apply(JSONObject(jsonString))

    fun apply(jObject: JSONObject): RowCellAttribute {
        DGridDef.CellType.fromString(jObject.opt("cellType") as? String)?.let { cellType = it }
        (jObject.opt("subCompAttr") as? JSONObject)?.let { subCompAttr = it }
        stringArray(jObject.opt("subCompPosition"))?.let { subCompPosition = it }
        (jObject.opt("groupId") as? String)?.let { groupId = it }
        cellDataSize = int(jObject.opt("cellDataSize"), cellDataSize)
        headerCellIndex = int(jObject.opt("headerCellIndex"), headerCellIndex)
        usingHeaderSort = bool(jObject.opt("usingHeaderSort"), usingHeaderSort)
        usingNetworkData = bool(jObject.opt("usingNetworkData"), usingNetworkData)
        usingVisibilityByData = bool(jObject.opt("usingVisibilityByData"), usingVisibilityByData)
        usingSkipHorizontalScroll = bool(jObject.opt("usingSkipHorizontalScroll"), usingSkipHorizontalScroll)
        usingImgUrl = bool(jObject.opt("usingImgUrl"), usingImgUrl)
        usingDefaultImage = bool(jObject.opt("usingDefaultImage"), usingDefaultImage)
        (jObject.opt("dynamicLabelBgDefColor") as? String)?.let { dynamicLabelBgDefColor = it }
        conditions(jObject.opt("textColorConditionList")) { DGrid.ColorCondition().apply(it) }?.let { textColorConditionList = it }
        conditions(jObject.opt("extTextColorConditionList")) { DGrid.ExtColorCondition().apply(it) }?.let { extTextColorConditionList = it }
        conditions(jObject.opt("imageConditionList")) { DGrid.ImageCondition().apply(it) }?.let { imageConditionList = it }
        conditions(jObject.opt("extImageConditionList")) { DGrid.ExtImageCondition().apply(it) }?.let { extImageConditionList = it }
        return this
    }

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("cellType", cellType.type)
        subCompAttr?.let { jsonObject.put("subCompAttr", it) }
        jsonObject.put("subCompPosition", JSONArray(subCompPosition))
        groupId?.let { jsonObject.put("groupId", it) }
        jsonObject.put("cellDataSize", cellDataSize.toString())
        jsonObject.put("headerCellIndex", headerCellIndex.toString())
        jsonObject.put("usingHeaderSort", usingHeaderSort.toString())
        jsonObject.put("usingNetworkData", usingNetworkData.toString())
        jsonObject.put("usingVisibilityByData", usingVisibilityByData.toString())
        jsonObject.put("usingSkipHorizontalScroll", usingSkipHorizontalScroll.toString())
        jsonObject.put("usingImgUrl", usingImgUrl.toString())
        jsonObject.put("usingDefaultImage", usingDefaultImage.toString())
        jsonObject.put("dynamicLabelBgDefColor", dynamicLabelBgDefColor)
        textColorConditionList?.let { list -> jsonObject.put("textColorConditionList", JSONArray(list.map { JSONArray(it.arrOriginal ?: arrayOf<String>()) })) }
        extTextColorConditionList?.let { list -> jsonObject.put("extTextColorConditionList", JSONArray(list.map { JSONArray(it.arrOriginal ?: arrayOf<String>()) })) }
        imageConditionList?.let { list -> jsonObject.put("imageConditionList", JSONArray(list.map { JSONArray(it.arrOriginal ?: arrayOf<String>()) })) }
        extImageConditionList?.let { list -> jsonObject.put("extImageConditionList", JSONArray(list.map { JSONArray(it.arrOriginal ?: arrayOf<String>()) })) }
        return jsonObject
    }

    /** A copy made through toJsonObject()/apply(), so later edits to either side stay apart. */
    fun clone(): RowCellAttribute = RowCellAttribute().apply(toJsonObject())

    private fun bool(value: Any?, def: Boolean): Boolean = when (value) {
        is String -> value.toBoolean()
        is Boolean -> value
        else -> def
    }

    private fun int(value: Any?, def: Int): Int = when (value) {
        is String -> value.toIntOrNull() ?: def
        is Int -> value
        else -> def
    }

    private fun stringArray(value: Any?): Array<String>? = when (value) {
        is JSONArray -> Array(value.length()) { value.getString(it) }
        is String -> DGridUtil.parseArray(value)
        else -> null
    }

    /** Each entry of a JSON array of arrays becomes one condition; entries apply() rejects are left out. */
    private fun <T> conditions(value: Any?, make: (JSONArray) -> T?): ArrayList<T>? {
        if (value !is JSONArray) return null
        val list = ArrayList<T>()
        for (i in 0 until value.length()) {
            (value.opt(i) as? JSONArray)?.let { make(it) }?.let { list.add(it) }
        }
        return list
    }
}
