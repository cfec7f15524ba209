/*
 * Holds the display settings for one grid row and converts them to and from JSON. apply reads each
 * known key from a JSONObject and accepts several input shapes: counts as Int or numeric String,
 * and lists as a JSONArray or as a string parsed by DGridUtil. When a key is missing or has an
 * unexpected type, most fields keep their current value, so a partial JSON can be layered over
 * defaults. toJsonObject writes the fields back, writing counts as strings and skipping optional
 * fields that are null, in a shape apply can read again.
 */
package com.obvatro.component.grid

import com.obvatro.component.DGrid
import com.obvatro.component.common.type.DWidthHeight
import org.json.JSONArray
import org.json.JSONObject

class RowAttribute {

    var rowType: String = DGridDef.defaultRowType
    var cellAttrList: ArrayList<RowCellAttribute> = arrayListOf()
    var rowHeight: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var fixedColCount: Int = 0
    var bgColorList: ArrayList<DGridDef.DGridColor>? = null
    var bgColorFixedRow: DGridDef.DGridColor? = null
    var bgColorConditionList: ArrayList<DGrid.BgColorCondition>? = null
    var firstDataCol: Int = 0
    var sortAction: DGridDef.RowSortAction = DGridDef.RowSortAction.NORMAL
    var dragRowBgColor: DGridDef.DGridColor? = null
    var rowBorderRadius: String? = null

    var orgCellAttrList: ArrayList<RowCellAttribute>? = null

    fun apply(jsonString: String): RowAttribute {
        return apply(JSONObject(jsonString))
    }

    fun apply(jsonObject: JSONObject): RowAttribute {

        // opt returns null for a missing key, and takeIf discards non-string values, so in both
        // cases the elvis keeps the previous rowType.
        this.rowType = jsonObject.opt("rowType")
            ?.takeIf { it is String }
            ?.let { it as String }
            ?: this.rowType

        // getJSONObject throws a JSONException if any element of the array is not an object, which
        // aborts the whole apply.
        val jsonArrayCellAttr: List<JSONObject>? = jsonObject.opt("cellAttrList")
            ?.takeIf { it is JSONArray }
            ?.let { v -> (v as JSONArray).let { (0 until it.length()).map { idx -> it.getJSONObject(idx) } } }

        if (jsonArrayCellAttr != null) {
            // Replaces the list with new RowCellAttribute objects; existing cell attributes are
            // not merged with the incoming ones.
            cellAttrList = ArrayList<RowCellAttribute>(jsonArrayCellAttr.map { v ->
                RowCellAttribute().apply(v)
            })
        }

        this.rowHeight = jsonObject.opt("rowHeight")
            ?.takeIf { it is String }
            ?.let {
                DWidthHeight.createWithString(it as String, DWidthHeight.UnitType.PERCENT)
            }
            ?: this.rowHeight

        // Example: 3 or "3" gives 3, while "abc" or 3.5 gives null, so fixedColCount stays
        // unchanged.
        this.fixedColCount = jsonObject.opt("fixedColCount")
            ?.let {
                when (it) {
                    is Int -> it
                    is String -> it.toIntOrNull()
                    else -> null
                }
            }
            ?: this.fixedColCount

        this.firstDataCol = jsonObject.opt("firstDataCol")
            ?.let {
                when (it) {
                    is Int -> it
                    is String -> it.toIntOrNull()
                    else -> null
                }
            }
            ?: this.firstDataCol

        // In string form the value goes through DGridUtil.parseArray, and a null result leaves
        // this.bgColorList untouched.
        val bgColorList: List<String>? = jsonObject.opt("bgColorList")
            ?.let {
                when (it) {
                    is String -> DGridUtil.parseArray(it)?.toList()
                    is JSONArray -> (0 until it.length()).map { idx -> it.getString(idx) }
                    else -> null
                }
            }
        if (bgColorList != null) {
            this.bgColorList = ArrayList<DGridDef.DGridColor>(bgColorList.map { v ->
                DGridDef.DGridColor(v)
            })
        }

        // Only overwrites the field when a string is present; a missing key never clears an
        // existing fixed-row colour.
        val bgColorFixedRow: String? = jsonObject.opt("bgColorFixedRow")
            ?.takeIf { it is String }
            ?.let { it as String }
        bgColorFixedRow?.let {
            this.bgColorFixedRow = DGridDef.DGridColor(it)
        }

        // In the JSONArray branch each element is cast to JSONArray, so a non-array element throws
        // ClassCastException.
        val bgColorConditionList: List<Array<String>>? = jsonObject.opt("bgColorConditionList")?.let {
            when (it) {
                is String -> DGridUtil.parseDoubleArray(it)?.toList()
                is JSONArray -> (0 until it.length())
                    .map { idx -> it.get(idx) as JSONArray }
                    .map { v -> Array(v.length()) { i -> v.getString(i) } }
                else -> null
            }
        }

        // filterNotNull drops every condition whose apply call returned null, so the list can be
        // shorter than the input.
        if (bgColorConditionList != null) {
            this.bgColorConditionList = ArrayList<DGrid.BgColorCondition>(bgColorConditionList.map { v ->
                DGrid.BgColorCondition().apply(v)
            }.filterNotNull())
        }

        // as? String yields null for a missing or non-string value, and the elvis then keeps the
        // current action.
        this.sortAction = DGridDef.RowSortAction.fromString(jsonObject.opt("sortAction") as? String)
            ?: this.sortAction

        jsonObject.opt("dragRowBgColor")?.takeIf { it is String }?.let {
            this.dragRowBgColor = DGridDef.DGridColor(it as String)
        }

        // Unlike the other fields, there is no fallback here, so a missing key resets
        // rowBorderRadius to null.
        this.rowBorderRadius = jsonObject.opt("rowBorderRadius")
            ?.takeIf { it is String }
            ?.let { it as String }

        return this
    }

    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("rowType", rowType)

        val jsonArray = cellAttrList.map { v ->
            v.toJsonObject()
        }
        jsonObject.put("cellAttrList", JSONArray(arrayOf(*jsonArray.toTypedArray())))

        // Writes the text rowHeight was created from rather than the parsed value.
        rowHeight.orgString?.let {
            jsonObject.put("rowHeight", it)
        }

        // Counts are written as strings, and apply's String branch parses them back, so a round
        // trip keeps the number.
        jsonObject.put("fixedColCount", "" + fixedColCount)

        jsonObject.put("fixedColCount", "" + fixedColCount)

        jsonObject.put("firstDataCol", "" + firstDataCol)

        bgColorList?.map { e ->
            e.strColor
        }?.let {
            jsonObject.put("bgColorList", JSONArray(arrayOf(*it.toTypedArray())))
        }

        this.bgColorFixedRow?.strColor?.let {
            jsonObject.put("bgColorFixedRow", it)
        }

        bgColorConditionList?.let {
            // Folds each condition's own JSONArray into one nested array, which matches the
            // JSONArray branch apply reads.
            val bgColorConditionJSONArray: JSONArray = it.fold(JSONArray()) { acc, v ->
                acc.put(v.toJSONArray())
                acc
            }

            jsonObject.put("bgColorConditionList", bgColorConditionJSONArray)
        }

        // The key is left out when the action has no type string.
        sortAction.type?.let {
            jsonObject.put("sortAction", it)
        }

        dragRowBgColor?.strColor?.let {
            jsonObject.put("dragRowBgColor", it)
        }

        rowBorderRadius?.let {
            jsonObject.put("rowBorderRadius", it)
        }

        return jsonObject
    }
}
