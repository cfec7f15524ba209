/*
 * Holds the settings for a grid's header row and fills them from JSON. It also writes them back
 * out as JSON. The settings cover the cell list, row height, fixed column count, background, and
 * the sort and toggle indicator images, sizes and margins. apply overwrites a field only when its
 * key is present and the value converts, so every other field keeps its current value or default.
 * getJsonValue does the conversions: it turns JSON strings and arrays into the type each field
 * needs. toJsonObject writes strings in forms that apply reads back.
 */
package com.obvatro.component.grid

import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridDef.DGrid9PatchImage
import com.obvatro.component.grid.DGridDef.DGridColor
import com.obvatro.component.grid.DGridDef.DGridImage
import com.obvatro.component.grid.DGridDef.IndAlignType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HeaderAttribute {
    /**
     * apply replaces this list as a whole instead of merging into it, so a reference to the old
     * list held elsewhere stops tracking the header.
     */
    @JvmField
    var cellAttrList : ArrayList<HeaderCellAttribute> = arrayListOf()
    // 컬럼설정 원본 오브젝트를 보관한다
    @JvmField
    var orgCellAttrList: ArrayList<HeaderCellAttribute>? = null
    // 행 높이
    @JvmField
    var rowHeight: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f,"")
    // 고정 컬럼 개수
    @JvmField
    var fixedColCount: Int=0
    // 해더 배경 이미지 또는 배경 색상(#ffff... 형식)
    // 예) JSON에서 사용 => "rowBgRes": "#323f49", "rowBgRes": "d:image_name.png"
    @JvmField
    var rowBgRes: Any? = null
    // 정렬 표시 이미지 정렬 방법
    @JvmField
    var sortIndicatorAlign : IndAlignType = IndAlignType.RIGHT_BTM
    // 정렬 표시 이미지 목록
    @JvmField
    var sortIndicatorImageList : Array<DGridImage>? = null
    // 정렬 표시 이미지 크기 및 마진
    @JvmField
    var sortIndicatorWidth: DWidthHeight = DWidthHeight.createWithString("1.667vw", DWidthHeight.UnitType.HTML_PT)
    /**
     * The "sortIndicatorSize" key in apply can also set this, together with the width.
     */
    @JvmField
    var sortIndicatorHeight: DWidthHeight = DWidthHeight.createWithString("1.667vw", DWidthHeight.UnitType.HTML_PT)
    @JvmField
    var sortIndicatorMargin: DValue = DValue.createWithString("2px", DValue.UnitType.HTML_PT)
    // 토글 표시 이미지 정렬 방법
    @JvmField
    var toggleIndicatorAlign: IndAlignType = IndAlignType.RIGHT
    /**
     * Stays null until apply finds its key, and toJsonObject leaves the key out while it is null.
     */
    @JvmField
    var toggleIndicatorImage2List  : Array<DGridImage>? = null
    @JvmField
    var toggleIndicatorImage3List  : Array<DGridImage>? = null
    @JvmField
    var toggleIndicatorWidth: DWidthHeight = DWidthHeight.createWithString("1.111vw", DWidthHeight.UnitType.HTML_PT)
    /**
     * The default is taller than it is wide, unlike the square sort indicator default.
     */
    @JvmField
    var toggleIndicatorHeight: DWidthHeight = DWidthHeight.createWithString("4.444vw", DWidthHeight.UnitType.HTML_PT)
    @JvmField
    var toggleIndicatorMargin: DValue = DValue.createWithString("10%", DValue.UnitType.HTML_PT)

    /**
     * JSON 문자열로 설정하기
     * @param jsonString : JSON문자열
     **/
    @Throws(JSONException::class)
    fun apply (jsonString: String) : HeaderAttribute {
        // A malformed string makes the JSONObject constructor throw JSONException before any field
        // is changed.
        return apply(JSONObject(jsonString))
    }

    /**
     * JSONObject로 설정하기
     * @param jsonObject : JSON 객체
     **/
    @Throws(JSONException::class)
    fun apply (jsonObject: JSONObject) : HeaderAttribute {
        // Each element must be a JSON object, or getJSONObject throws, and fields already set
        // earlier in this call stay set.
        getJsonValue<Array<JSONObject>>(jsonObject, "cellAttrList")?.let { jsonArray ->
            cellAttrList = ArrayList()
            for (i in jsonArray.indices) {
                cellAttrList.add(HeaderCellAttribute().apply(jsonArray[i]).also {
                    // The index is the position in the JSON array, so the third object gets index
                    // 2.
                    it.index = i
                })
            }
        }
        // A string here is parsed with PERCENT as its unit type, while the indicator defaults and
        // the size pairs use HTML_PT.
        rowHeight = getJsonValue<DWidthHeight>(jsonObject, "rowHeight") ?: rowHeight
        // Both 3 and "3" give 3, while a non-numeric string gives null and keeps the current
        // count.
        fixedColCount = getJsonValue<Int>(jsonObject, "fixedColCount") ?: fixedColCount
        getJsonValue<String>(jsonObject, "rowBgRes")?.let {
            // Only string values are read: a color string becomes a DGridColor and anything else
            // becomes an image name.
            rowBgRes = if (DGridUtil.isColorString(it)) DGridColor(it)
                       else                             DGridImage(it)
        }
        // When the key is absent, fromString receives null, and a null result keeps the current
        // alignment.
        sortIndicatorAlign = IndAlignType.fromString(getJsonValue<String>(jsonObject, "sortIndicatorAlign")) ?: sortIndicatorAlign
        getJsonValue<Array<String>>(jsonObject, "sortIndicatorImageList")?.let { names ->
            sortIndicatorImageList = Array(names.size) { DGridImage(names[it]) }
        }
        sortIndicatorWidth = getJsonValue<DWidthHeight>(jsonObject, "sortIndicatorWidth") ?: sortIndicatorWidth
        sortIndicatorHeight = getJsonValue<DWidthHeight>(jsonObject, "sortIndicatorHeight") ?: sortIndicatorHeight
        // This runs after the width and height keys, so it wins when both are given. For example,
        // ["3vw","2vw"] sets width 3vw and height 2vw, while a pair with any other count is
        // ignored.
        getJsonValue<Array<String>>(jsonObject, "sortIndicatorSize")?.let { size ->
            if (size.size == 2) {
                sortIndicatorWidth = DWidthHeight.createWithString(size[0], DWidthHeight.UnitType.HTML_PT)
                sortIndicatorHeight = DWidthHeight.createWithString(size[1], DWidthHeight.UnitType.HTML_PT)
            }
        }
        sortIndicatorMargin = getJsonValue<DValue>(jsonObject, "sortIndicatorMargin") ?: sortIndicatorMargin
        toggleIndicatorAlign = IndAlignType.fromString(getJsonValue<String>(jsonObject, "toggleIndicatorAlign")) ?: toggleIndicatorAlign
        // An empty JSON array gives an empty array, not null.
        getJsonValue<Array<String>>(jsonObject, "toggleIndicatorImage2List")?.let { names ->
            toggleIndicatorImage2List = Array(names.size) { DGridImage(names[it]) }
        }
        getJsonValue<Array<String>>(jsonObject, "toggleIndicatorImage3List")?.let { names ->
            toggleIndicatorImage3List = Array(names.size) { DGridImage(names[it]) }
        }
        toggleIndicatorWidth = getJsonValue<DWidthHeight>(jsonObject, "toggleIndicatorWidth") ?: toggleIndicatorWidth
        toggleIndicatorHeight = getJsonValue<DWidthHeight>(jsonObject, "toggleIndicatorHeight") ?: toggleIndicatorHeight
        // This overrides the separate toggle width and height keys in the same way as
        // sortIndicatorSize does.
        getJsonValue<Array<String>>(jsonObject, "toggleIndicatorSize")?.let { size ->
            if (size.size == 2) {
                toggleIndicatorWidth = DWidthHeight.createWithString(size[0], DWidthHeight.UnitType.HTML_PT)
                toggleIndicatorHeight = DWidthHeight.createWithString(size[1], DWidthHeight.UnitType.HTML_PT)
            }
        }
        toggleIndicatorMargin = getJsonValue<DValue>(jsonObject, "toggleIndicatorMargin") ?: toggleIndicatorMargin
        // Returning this allows construction and setup in one expression.
        return this
    }

    /**
     * Writes the header settings back in the form apply() reads.
     **/
    @Throws(JSONException::class)
    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        // Each cell writes itself, and apply rebuilds the indexes from the order here.
        jsonObject.put("cellAttrList", JSONArray(cellAttrList.map { it.toJsonObject() }))
        jsonObject.put("rowHeight", rowHeight.orgString)
        // The count is written as a string, which getJsonValue turns back into an Int with
        // toIntOrNull.
        jsonObject.put("fixedColCount", fixedColCount.toString())
        // When rowBgRes is null or of another type, no key is written, so a later apply keeps its
        // own value.
        when (val res = rowBgRes) {
            is DGridColor -> jsonObject.put("rowBgRes", res.strColor)
            is DGridImage -> jsonObject.put("rowBgRes", res.strImage)
        }
        // The size keys are never written: width and height always go out separately.
        jsonObject.put("sortIndicatorAlign", sortIndicatorAlign.type)
        sortIndicatorImageList?.let { list -> jsonObject.put("sortIndicatorImageList", JSONArray(list.map { it.strImage })) }
        jsonObject.put("sortIndicatorWidth", sortIndicatorWidth.orgString)
        jsonObject.put("sortIndicatorHeight", sortIndicatorHeight.orgString)
        jsonObject.put("sortIndicatorMargin", sortIndicatorMargin.orgString)
        jsonObject.put("toggleIndicatorAlign", toggleIndicatorAlign.type)
        toggleIndicatorImage2List?.let { list -> jsonObject.put("toggleIndicatorImage2List", JSONArray(list.map { it.strImage })) }
        toggleIndicatorImage3List?.let { list -> jsonObject.put("toggleIndicatorImage3List", JSONArray(list.map { it.strImage })) }
        jsonObject.put("toggleIndicatorWidth", toggleIndicatorWidth.orgString)
        jsonObject.put("toggleIndicatorHeight", toggleIndicatorHeight.orgString)
        jsonObject.put("toggleIndicatorMargin", toggleIndicatorMargin.orgString)
        return jsonObject
    }

    /**
     * JSON 값을 지정한 타입으로 변환하여 가져온다(문자열, JSON 배열은 타입에 맞게 변환)
     * 키가 없거나 변환할 수 없으면 null
     **/
    private inline fun <reified T> getJsonValue(jsonObject: JSONObject, key: String): T? {
        // A missing key gives null, and so does a JSON null, because JSONObject.NULL matches no
        // branch below.
        if (!jsonObject.has(key)) return null
        val value = jsonObject.get(key)
        // A value already of the asked type is returned as is, such as a stored Integer for Int.
        if (value is T) return value
        val type: Class<*> = T::class.java
        return when (value) {
            is String -> when (type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toIntOrNull() as? T
                // toBoolean is true only for "true" in any letter case, so any other text gives
                // false rather than null.
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value.toBoolean() as? T
                DValue::class.java -> DValue.createWithString(value) as? T
                // PERCENT applies only when the string's own unit does not override it, which
                // createWithString decides.
                DWidthHeight::class.java -> DWidthHeight.createWithString(value, DWidthHeight.UnitType.PERCENT) as? T
                DGridColor::class.java -> DGridColor(value) as? T
                DGridImage::class.java -> DGridImage(value) as? T
                DGrid9PatchImage::class.java -> DGrid9PatchImage(value) as? T
                // A string here is parsed by DGridUtil, so an array can arrive either as JSON or
                // as text.
                Array<String>::class.java -> DGridUtil.parseArray(value) as? T
                Array<Array<String>>::class.java -> DGridUtil.parseDoubleArray(value) as? T
                else -> value as? T
            }
            is JSONArray -> when (type) {
                // getString converts each element to its string form, so [1,2] gives "1" and "2".
                Array<String>::class.java -> Array(value.length()) { value.getString(it) } as? T
                Array<Array<String>>::class.java -> Array(value.length()) { i ->
                    (value.get(i) as JSONArray?)?.let { inner -> Array(inner.length()) { inner.getString(it) } }
                } as? T
                // getJSONObject throws JSONException for any element that is not an object.
                Array<JSONObject>::class.java -> Array(value.length()) { value.getJSONObject(it) } as? T
                else -> null
            }
            else -> value as? T
        }
    }

}
