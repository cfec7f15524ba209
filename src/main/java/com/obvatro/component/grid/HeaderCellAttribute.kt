/*
 * Holds the settings of one grid header cell: its kind, a nested attribute object, a group id,
 * sort options and toggle options. apply reads them from a JSON string or object and overwrites
 * only fields whose key is present and holds a usable value, so repeated calls layer onto earlier
 * values or the defaults. toJsonObject writes every field except index back, with booleans and
 * numbers as strings, which apply's String branches accept again. clone copies all fields into a
 * new instance but shares the subCompAttr object and the toggle title array.
 */
package com.obvatro.component.grid

import com.obvatro.manager.DLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HeaderCellAttribute {
    /**
     * Stays -1 unless set directly; apply and toJsonObject never read or write it.
     */
    var index = -1

    /**
     * Label cells also get default autofit settings added to subCompAttr at the end of apply.
     */
    var cellType = DGridDef.HeaderCellType.LABEL
    var subCompAttr: JSONObject? = null
    var groupId: String? = null

    var usingSort = false
    var defaultSortState = DGridDef.SortState.NORMAL
    var sortType = DGridDef.SortType.ABSOLUTE
    var sortDataOffset = 0

    var usingToggle = false
    var toggleCount = 0
    var defaultToggleIndex = 0
    /**
     * Null until apply finds a list in one of its three accepted forms.
     */
    var toggleTitleList: Array<String>? = null

    @Throws(JSONException::class)
    fun apply(jsonString: String): HeaderCellAttribute {
        // Malformed text throws JSONException here, before any field changes.
        val json = JSONObject(jsonString)
        return apply(json)
    }

    /**
     * The copy is shallow, so label defaults that apply writes into the clone's subCompAttr also
     * appear in the original's.
     */
    fun clone(): HeaderCellAttribute {
        val headerCellAttribute = HeaderCellAttribute()
        headerCellAttribute.index = index
        headerCellAttribute.cellType = cellType
        headerCellAttribute.subCompAttr = subCompAttr
        headerCellAttribute.groupId = groupId
        headerCellAttribute.usingSort = usingSort
        headerCellAttribute.defaultSortState = defaultSortState
        headerCellAttribute.sortType = sortType
        headerCellAttribute.sortDataOffset = sortDataOffset
        headerCellAttribute.usingToggle = usingToggle
        headerCellAttribute.toggleCount = toggleCount
        headerCellAttribute.defaultToggleIndex = defaultToggleIndex
        headerCellAttribute.toggleTitleList = toggleTitleList
        return headerCellAttribute
    }

    @Throws(JSONException::class)
    fun apply(jObject: JSONObject): HeaderCellAttribute {
        // A missing or non-string value gives null, and a null result from fromString leaves the
        // current cellType unchanged.
        val cellTypeValue = if (jObject.has("cellType")) jObject.opt("cellType") as? String else null
        val headerCellType = DGridDef.HeaderCellType.fromString(cellTypeValue)
        headerCellType?.let {
            this.cellType = it
        }
        // "image" and "check" are set explicitly, whatever fromString returned for them.
        when (cellTypeValue) {
            "image" -> {
                this.cellType = DGridDef.HeaderCellType.IMAGE
            }
            "check" -> {
                this.cellType = DGridDef.HeaderCellType.CHECK
            }
        }

        if (jObject.has("subCompAttr")) {
            val attr = jObject.opt("subCompAttr") as? JSONObject
            // A present but non-object value, such as JSON null or a string, keeps the previous
            // object.
            subCompAttr = attr ?: subCompAttr
        }

        if (jObject.has("groupId")) {
            val id = jObject.opt("groupId") as? String
            this.groupId = id ?: this.groupId
        }

        if (jObject.has("usingSort")) {
            val value = jObject.opt("usingSort")
            // Strings go through toBoolean, so only "true" in any case gives true and "yes" gives
            // false, while a number keeps the old value.
            usingSort = when (value) {
                is String -> value.toBoolean()
                is Boolean -> value
                else -> usingSort
            }
        }

        val sortStateValue = if (jObject.has("defaultSortState")) jObject.opt("defaultSortState") as? String else null
        val state = DGridDef.SortState.fromString(sortStateValue)
        state?.let {
            defaultSortState = it
        }

        val sortTypeValue = if (jObject.has("sortType")) jObject.opt("sortType") as? String else null
        val type = DGridDef.SortType.fromString(sortTypeValue)
        type?.let {
            sortType = it
        }

        if (jObject.has("sortDataOffset")) {
            val value = jObject.opt("sortDataOffset")
            // "3" gives 3 and "abc" keeps the old value; only an Int counts as a number, so a
            // Double such as 2.0 also keeps it.
            sortDataOffset = when (value) {
                is String -> value.toIntOrNull() ?: sortDataOffset
                is Int -> value
                else -> sortDataOffset
            }
        }

        if (jObject.has("usingToggle")) {
            val value = jObject.opt("usingToggle")
            usingToggle = when (value) {
                is String -> value.toBoolean()
                is Boolean -> value
                else -> usingToggle
            }
        }

        if (jObject.has("toggleCount")) {
            val value = jObject.opt("toggleCount")
            toggleCount = when (value) {
                is String -> value.toIntOrNull() ?: toggleCount
                is Int -> value
                else -> toggleCount
            }
        }

        if (jObject.has("defaultToggleIndex")) {
            val value = jObject.opt("defaultToggleIndex")
            defaultToggleIndex = when (value) {
                is String -> value.toIntOrNull() ?: defaultToggleIndex
                is Int -> value
                else -> defaultToggleIndex
            }
        }

        if (jObject.has("toggleTitleList")) {
            val value = jObject.opt("toggleTitleList")
            if (value is JSONArray) {
                // Elements are copied in order, so ["A","B"] gives an array of size 2.
                toggleTitleList = Array(value.length()) {
                    value.getString(it)
                }
            } else if (value is String) {
                // Only a non-null result replaces the current list.
                DGridUtil.parseArray(value)?.let {
                    toggleTitleList = it
                }
            } else if (value is Array<*> && value.isArrayOf<String>()) {
                @Suppress("UNCHECKED_CAST")
                toggleTitleList = value as Array<String>
            }
        }

        // Runs after every update above, so it tests the final cellType, including one set in an
        // earlier call.
        if (cellType == DGridDef.HeaderCellType.LABEL) {
            try {
                subCompAttr?.let { json ->
                    val attributes = json.getJSONObject("attributes")
                    if (attributes != null) {
                        // 기존에 설정 항목을 체크
                        val hasAutofit = attributes.has("autofit")
                        val hasLineBreak = attributes.has("lineBreak")
                        val hasMaxLine = attributes.has("maxLine")

                        // 설정값이 없는 경우에 기본값 설정
                        if (!(hasAutofit || hasLineBreak)) {
                            attributes.put("autofit", "true")
                            if (!hasMaxLine) {
                                attributes.put("maxLine", "1")
                            }
                        }
                    }
                }

            } catch (ex: JSONException) {
                DLog.e(this, "exception : ${ex.localizedMessage}")
            }
        }
        return this
    }

    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        this.cellType.type?.let {
            jsonObject.put("cellType", it)
        }
        this.subCompAttr?.let {
            jsonObject.put("subCompAttr", it)
        }
        this.groupId?.let {
            jsonObject.put("groupId", it)
        }

        // Written as strings so that apply's String branches parse them back.
        jsonObject.put("usingSort", if (this.usingSort) "true" else "false")
        // A null type string leaves the key out, and apply then keeps its default for that field.
        this.defaultSortState.type?.let {
            jsonObject.put("defaultSortState", it)
        }
        this.sortType.type?.let {
            jsonObject.put("sortType", it)
        }
        jsonObject.put("sortDataOffset", sortDataOffset.toString())
        jsonObject.put("usingToggle", if (this.usingToggle) "true" else "false")
        jsonObject.put("toggleCount", this.toggleCount.toString())
        jsonObject.put("defaultToggleIndex", this.defaultToggleIndex.toString())
        this.toggleTitleList?.let {
            jsonObject.put("toggleTitleList", JSONArray(it))
        }
        return jsonObject
    }
}
