/*
 * Helper singleton for the grid component that turns payload JSON into typed fields, native maps,
 * layout params and view styling, and writes typed fields back as JSON. getJSONField and
 * putJSONField are paired: values are written as strings or JSON arrays in the forms the reader
 * parses back. Position and padding values from the payload are resolved into native pixels by
 * toNativePx, with percents taken against a width or height base that the caller supplies.
 * setCompAttributes sends style keys to the view's protocol setters and then asks the parent to
 * redo layout. The only shared state is the lazily fetched application context that the unit
 * conversions use.
 */
package com.obvatro.component.grid

import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.View
import android.widget.FrameLayout
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.DDiv
import com.obvatro.component.DGrid
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridDef.DGrid9PatchImage
import com.obvatro.component.grid.DGridDef.DGridColor
import com.obvatro.component.grid.DGridDef.DGridImage
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.roundToInt

object DGridUtil {

    /**
     * Fetched on first use rather than when the object is initialised, so App.instance only has to
     * exist by the first toNativePx or toHtmlPx call.
     */
    private val context by lazy { App.instance.applicationContext }


    /**
     * Creates headerAttr only when it is null, so callers can write to it afterwards; an existing
     * instance is kept.
     */
    fun checkAndCreateHeaderAttribute(_gridAttribute: DGridAttribute) {
        if (_gridAttribute.headerAttr == null) {
            _gridAttribute.headerAttr = HeaderAttribute()
        }
    }

    fun checkAndCreateHeaderCellAttribute(_gridAttribute: DGridAttribute, index: Int) {
        if (_gridAttribute.headerAttr == null) {
            _gridAttribute.headerAttr = HeaderAttribute()
        }
        _gridAttribute.headerAttr?.apply {
            if (index >= 0) {
                // Pads cellAttrList with new HeaderCellAttribute entries until index is a valid
                // position. With 2 cells and index 4 the loop runs 4 - 2 + 1 = 3 times, giving 5
                // cells. If index is already inside the list the range is empty and nothing is
                // added, and a negative index is ignored.
                for (i in 0 until (index - cellAttrList.size + 1)) {
                    cellAttrList.add(HeaderCellAttribute())
                }
            }
        }
    }

    /**
     * Adds a RowAttribute for the row type only when rowAttr finds none, so repeated calls for the
     * same type never create a second entry.
     */
    fun checkAndCreateRowAttribute(_gridAttribute: DGridAttribute, _strRowType: String) {
        if (_gridAttribute.rowAttr(_strRowType) == null) {
            RowAttribute().apply {
                this.rowType = _strRowType
                _gridAttribute.rowAttrList.add(this)
            }
        }
    }

    /**
     * Makes sure the row attribute exists, then pads its cell list the same way as the header
     * variant; for index 0 on an empty list one RowCellAttribute is added.
     */
    fun checkAndCreateRowCellAttribute(_gridAttribute: DGridAttribute, _strRowType: String, index: Int) {
        checkAndCreateRowAttribute(_gridAttribute, _strRowType)
        _gridAttribute.rowAttr(_strRowType)?.apply {
            if (index >= cellAttrList.size) {
                val count = index - cellAttrList.size + 1
                for (i in 0 until count) {
                    cellAttrList.add(RowCellAttribute())
                }
            }
        }
    }

    /**
     * Builds a stroked rectangle with a dashed outline. DashPathEffect alternates drawn and
     * skipped lengths, so each 10 px dash is followed by a 20 px gap, on a 10 px stroke.
     */
    fun createDashedLineDrawable(color: Int): Drawable {
        return ShapeDrawable().apply {
            shape = RectShape()
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 10f
            paint.pathEffect = DashPathEffect(floatArrayOf(10f, 20f), 0f)
        }
    }

    /**
     * Replaces the view's background with two layers. The first is a filled rectangle in
     * backgroundColor. The second is a stroked rectangle in borderColor, drawn on top because
     * LayerDrawable paints later entries last. borderWidth is used directly as the stroke width in
     * pixels.
     */
    fun drawBorderOnView(
        _view: View,
        borderColor: Int,
        borderWidth: Int,
        backgroundColor: Int
    ) {
        val drawableOutline = ShapeDrawable().apply {
            shape = RectShape()
            paint.color = borderColor
            paint.strokeWidth = borderWidth.toFloat()
            paint.style = Paint.Style.STROKE
        }

        val drawableBack = ShapeDrawable().apply {
            shape = RectShape()
            paint.color = backgroundColor
            paint.style = Paint.Style.FILL
        }

        val layerDrawable = LayerDrawable(arrayOf(drawableBack, drawableOutline))
        _view.background = layerDrawable
    }

    /**
     * Same layering, but borderWidthPt is a point value converted through toNativePx with HTML_PT,
     * and the given drawable becomes the bottom layer. With a null drawable the outline alone
     * becomes the background.
     */
    fun drawBorderOnView(_view: View, borderColor: Int, borderWidthPt: Int, drawable: Drawable?) {
        val borderWidthPx: Int = toNativePx(DValue(DValue.UnitType.HTML_PT, borderWidthPt.toFloat(), ""))
        val drawableOutline = ShapeDrawable().apply {
            shape = RectShape()
            paint.color = borderColor
            paint.strokeWidth = borderWidthPx.toFloat()
            paint.style = Paint.Style.STROKE
        }

        if (drawable == null) {
            _view.background = drawableOutline
            return
        }

        val layerDrawable = LayerDrawable(arrayOf(drawable, drawableOutline))
        _view.background = layerDrawable
    }

    // Payload 에 존재하는 색상값 얻어오기
    fun getColorFromCompAttr(json: JSONObject?): String? {
        // Reads attributes.style.color. getJSONObject and getString throw when any level is
        // missing, and that exception becomes a null result.
        try {
            return json?.getJSONObject("attributes")?.getJSONObject("style")?.getString("color")
        } catch (e: JSONException) {
        }
        return null
    }

    // Payload JSON 에서 field 별 데이터 처리
    @Throws(JSONException::class)
    inline fun <reified T> getJSONField(name: String, jsonObject: JSONObject): T? {
        // Returns null when the key is absent. A value already of type T is returned as it is. A
        // String is converted according to T: "12" read as Int gives 12, "abc" gives null through
        // toIntOrNull and the elvis return, "a|b" read as Array<String> gives ["a", "b"], and
        // Boolean text other than "true" in any case gives false. A JSONArray is copied element by
        // element into the requested array type, and any other value is cast to T.
        if (jsonObject.has(name)) {
            val obj = jsonObject.get(name)
            if (obj is T) {
                return obj
            } else if (obj is String) {
                return when (T::class) {
                    Int::class -> obj.toIntOrNull() as T?
                    Boolean::class -> obj.toBoolean() as T
                    DValue::class -> DValue.createWithString(obj) as T
                    DWidthHeight::class -> DWidthHeight.createWithString(obj, DWidthHeight.UnitType.PERCENT) as T
                    DGridColor::class -> DGridColor(obj) as T
                    DGridImage::class -> DGridImage(obj) as T
                    DGrid9PatchImage::class -> DGrid9PatchImage(obj) as T
                    Array<String>::class -> parseArray(obj) as T
                    Array<Array<String>>::class -> parseDoubleArray(obj) as T
                    else -> obj as T
                } ?: return null
            } else if (obj is JSONArray) {
                return when (T::class) {
                    Array<String>::class -> Array(obj.length()) { obj.getString(it) } as T
                    // Builds one inner string array for each element of the outer JSON array,
                    // reading each element as a JSONArray.
                    Array<Array<String>>::class -> Array(obj.length()) { idx ->
                        (obj[idx] as JSONArray?)?.run {
                            Array(length()) { getString(it) }
                        }
                    } as T
                    Array<JSONObject>::class -> Array(obj.length()) { obj.getJSONObject(it) } as T
                    else -> null
                } ?: return null
            } else {
                return obj as T
            }
        }
        return null
    }

    // Position 정보를 View.LayoutParam 으로 변환
    fun getLayoutParamFromPosAttr(
        json: JSONObject?,
        widthBase: Int,
        heightBase: Int
    ): FrameLayout.LayoutParams? {
        // Builds params only when style has top, width and height. Otherwise, or when attributes
        // or style is missing and get throws, the result is null. Width, left and right resolve
        // percents against widthBase; height and top resolve them against heightBase.
        try {
            val posAttr = json?.get("attributes") as? JSONObject
            val posStyle = posAttr?.get("style") as? JSONObject
            if (posStyle != null) {
                if (posStyle.has("top") && posStyle.has("width") && posStyle.has("height")) {
                    val width =
                        toNativePx(
                            DWidthHeight.createWithString(posStyle.getString("width"), DWidthHeight.UnitType.PERCENT),
                            widthBase
                        )
                    val height =
                        toNativePx(
                            DWidthHeight.createWithString(posStyle.getString("height"), DWidthHeight.UnitType.PERCENT),
                            heightBase
                        )
                    val top =
                        toNativePx(
                            DValue.createWithString(posStyle.getString("top"), DValue.UnitType.PERCENT),
                            heightBase
                        )
                    val result = FrameLayout.LayoutParams(width, height).apply {
                        this.width = width
                        this.height = height
                        this.topMargin = top
                    }
                    // left takes priority over right. When only right is given, the left margin
                    // comes from the far edge: with widthBase 1000, width 300 and right 100,
                    // leftMargin is 1000 - 300 - 100 = 600. With neither key the left margin keeps
                    // its default of 0.
                    if (posStyle.has("left")) {
                        val left = toNativePx(
                            DValue.createWithString(posStyle.getString("left"), DValue.UnitType.PERCENT),
                            widthBase
                        )
                        result.leftMargin = left
                    } else if (posStyle.has("right")) {
                        val right = toNativePx(
                            DValue.createWithString(posStyle.getString("right"), DValue.UnitType.PERCENT),
                            widthBase
                        )
                        val left = widthBase - width - right
                        result.leftMargin = left
                    }
                    return result
                }
            }
        } catch (e: JSONException) {
        }
        return null
    }

    /**
     * Steps through the enum's constants in declaration order and wraps around, so the last
     * constant returns the first; an enum with one constant always returns that constant.
     */
    inline fun <reified T : Enum<T>> getNextEnumValue(enum: T): T {
        return enumValues<T>()[(enum.ordinal + 1) % enumValues<T>().size]
    }

    /**
     * Returns the raw left, top, width and height strings in that order. If any of the four is
     * missing, getString throws, the error is logged and null is returned, so a partial array is
     * never produced.
     */
    fun getPosAttr(json: JSONObject?): Array<String>? {
        try {
            val posAttr = json?.get("attributes") as? JSONObject
            val posStyle = posAttr?.get("style") as? JSONObject
            if (posStyle != null) {
                return arrayOf(
                    posStyle.getString("left"),
                    posStyle.getString("top"),
                    posStyle.getString("width"),
                    posStyle.getString("height")
                )
            }
        } catch (e: JSONException) {
            DLog.e(this, "JSON exception during getPosAttr - ${e.localizedMessage}")
        }
        return null
    }

    /**
     * Gives the view's offset from the top-left of the main activity's mainFrame.
     */
    fun getPositionInMainView(_view: View): PointF {
        return getPositionInStdView(_view, App.mainActivity.mainFrame)
    }

    /**
     * Both locations are in the same window coordinates, so subtracting them cancels the window's
     * own offset. A view at (150, 400) inside a reference view at (50, 100) gives (100, 300).
     */
    fun getPositionInStdView(_view: View, _stdView: View): PointF {
        val mainLocation = IntArray(2)
        val stdLocation = IntArray(2)

        _view.getLocationInWindow(mainLocation)
        _stdView.getLocationInWindow(stdLocation)

        val xPosition = (mainLocation[0] - stdLocation[0]).toFloat()
        val yPosition = (mainLocation[1] - stdLocation[1]).toFloat()

        return PointF(xPosition, yPosition)
    }

    /**
     * With exactly one row attribute, every row uses its type whatever the data. With several, the
     * type is read from the row's own column at indexOfRowType, if the row is long enough. With no
     * row attributes, or a row that is too short, the result is null.
     */
    fun getRowType(arrRowData: Array<String>, gridAttribute: DGridAttribute): String? {
        if (gridAttribute.rowAttrList.size == 1) return gridAttribute.rowAttrList[0].rowType
        else if (gridAttribute.rowAttrList.size > 1 && arrRowData.size > gridAttribute.indexOfRowType) return arrRowData[gridAttribute.indexOfRowType]
        return null
    }

    /**
     * Drops the last segment of a separator-joined id to get its parent id: "a/b/c" with "/" gives
     * "a/b". An id without the separator has no parent and yields null.
     */
    fun getSuperFoldingRowId(_strRowId: String, _strRowSep: String): String? {
        val arrRowId: List<String> = _strRowId.split(_strRowSep)
        if (arrRowId.size > 1) {
            return arrRowId.subList(0, arrRowId.size-1).joinToString(_strRowSep)
        }
        return null
    }

    /**
     * A missing attributes or toggleIndex key throws and falls through to 0, and non-numeric text
     * also gives 0. Callers therefore cannot tell an absent index from index 0.
     */
    fun getToggleIndexFromCompAttr(json: JSONObject?): Int {
        try {
            val attr = json?.getJSONObject("attributes")?.getString("toggleIndex")
            if (attr != null) return attr.toIntOrNull() ?: 0
        } catch (e: JSONException) {}
        return 0
    }

    // Payload 에 존재하는 가시성 얻어오기
    fun getVisibilityFromCompAttr(json: JSONObject?): String? {
        // Reads attributes.visible as a string. A missing level throws inside the try and yields
        // null.
        try {
            return json?.getJSONObject("attributes")?.getString("visible")
        } catch (e: JSONException) {
        }
        return null
    }

    // Payload 에 존재하는 가시성 얻어오기
    @Suppress("UNCHECKED_CAST")
    fun getVisibilityFromCompAttrMap(map: HashMap<String, Any>?): String? {
        // Does the same lookup on a payload already converted by jsonObjectToNative, whose nested
        // objects are HashMaps. An attributes entry that is not a map, or a visible value that is
        // not a string, yields null rather than failing.
        return (map?.get("attributes") as? HashMap<String, Any>)?.get("visible") as? String
    }

    fun isColorString(s: String?): Boolean {
        // Treats any text starting with "#" as a color; parseRes uses this to choose between a
        // color and an image.
        return s?.startsWith("#") ?: false
    }

    /**
     * Converts one level of a JSON array. Objects become maps through jsonObjectToNative. Nested
     * arrays become string arrays through jsonArrayToStringArray, so their own elements are not
     * converted further. Other values are kept as they are.
     */
    fun jsonArrayToNative(_jsonArray: JSONArray): Array<Any?> {
        val count = _jsonArray.length()
        // Every slot starts as Unit from the empty initializer and is overwritten below; an
        // element that fails to read stays Unit.
        val array = Array<Any?>(count) {}
        for (i in 0 until  count) {
            array[i] = try {
                val obj = _jsonArray[i]
                when (obj) {
                    is JSONObject -> jsonObjectToNative(obj)
                    is JSONArray -> {
                        jsonArrayToStringArray(obj)
                    }
                    else -> obj
                }
            } catch (e: JSONException) {
                Unit
            }
        }
        return array
    }

    /**
     * Each element becomes its toString text, so a nested object becomes its JSON text and JSON
     * null becomes "null". An element that throws is stored as "".
     */
    fun jsonArrayToStringArray(_jsonArray: JSONArray): Array<String> {
        return Array(_jsonArray.length()) {
            try{
                _jsonArray[it].toString()
            } catch (e: Exception) { "" }
        }
    }

    /**
     * List form of jsonArrayToStringArray, with the same rules for each element, including "" for
     * elements that throw.
     */
    fun jsonArrayToStringList(_jsonArray: JSONArray): ArrayList<String> {
        val result = ArrayList<String>()
        for (i in 0 until _jsonArray.length()) {
            try{
                result.add(_jsonArray[i].toString())
            } catch (e: Exception) {
                result.add("")
            }
        }
        return result
    }

    /**
     * Converts an object recursively: nested objects become maps and nested arrays go through
     * jsonArrayToNative. A key whose value cannot be read is left out of the result.
     */
    fun jsonObjectToNative(_jsonObj: JSONObject): HashMap<String, Any?> {
        val result: HashMap<String, Any?> = hashMapOf()
        val keys = _jsonObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            try {
                val obj = _jsonObj.get(key)
                if (obj is JSONObject) {
                    result[key] = jsonObjectToNative(obj)
                } else if (obj is JSONArray) {
                    result[key] = jsonArrayToNative(obj)
                } else {
                    result[key] = obj
                }
            } catch (e: JSONException) {}
        }
        return result
    }

    /**
     * Deep-merges jsonMerging into jsonOriginal in place and returns the same instance. For
     * example, {"style":{"color":"#f00","top":"1"}} merged with {"style":{"color":"#0f0"},"x":1}
     * becomes {"style":{"color":"#0f0","top":"1"},"x":1}. Arrays and scalar values replace the
     * original entry.
     */
    @Throws(JSONException::class)
    fun mergeJson(jsonOriginal: JSONObject, jsonMerging: JSONObject): JSONObject {
        val keys = jsonMerging.keys()
        while(keys.hasNext()) {
            val key = keys.next()
            val value = jsonMerging.get(key)
            try {
                // An incoming object merges recursively only when the original already holds an
                // object under that key. If the original holds a non-object there, nothing is
                // written and it stays. A key absent from the original takes the incoming object
                // as it is.
                if (value is JSONObject && jsonOriginal.has(key)) {
                    val origValue = jsonOriginal.get(key)
                    if (origValue is JSONObject) {
                        mergeJson(origValue, value)
                    }
                } else {
                    jsonOriginal.put(key, value)
                }
            } catch (e: JSONException) {
            }
        }
        return jsonOriginal
    }

    /**
     * Splits on "|": "a|b|c" gives three items, and an empty string gives one empty item.
     */
    fun parseArray(_strValue: String) : Array<String> {
        return _strValue.split("|").toTypedArray()
    }

    /**
     * Converts the color text through Util.convertRGBAStringToARGBInt.
     */
    fun parseColor(_strColor: String, alpha: Int = 0) : Int {
        return Util.convertRGBAStringToARGBInt(_strColor)
    }

    fun parseDoubleArray(_strValue: String) : Array<Array<String>> {
        val result: Array<Array<String>> = arrayOf()
        if (_strValue.isNotEmpty()) {
            // Strips one leading "[" and one trailing "]" if present, then splits rows on "],["
            // and each row on "|". So "[a|b],[c]" becomes [["a","b"],["c"]]. An empty input skips
            // this and returns an empty array.
            val strValue: String = _strValue.substring(if (_strValue.first() == '[' ) 1 else 0, _strValue.length - if (_strValue.last() == ']') 1 else 0)
            val strlist: List<String> = strValue.split("],[")
            return Array(strlist.size) { parseArray(strlist[it]) }
        }
        return result
    }

    // _strValue 형식: [value11],[value2|value2]
    fun parseDoubleList(_strValue: String) : ArrayList<ArrayList<String>> {
        // Same format as parseDoubleArray but returns lists. Because firstOrNull and lastOrNull
        // accept an empty string, empty input yields one row holding one empty item instead of an
        // empty result.
        val strValue: String = _strValue.substring(if (_strValue.firstOrNull() == '[' ) 1 else 0, _strValue.length - if (_strValue.lastOrNull() == ']') 1 else 0)
        val strlist: Iterable<String> = strValue.split("],[")
        val result: ArrayList<ArrayList<String>> = arrayListOf()
        strlist.forEach { result.add(parseList(it)) }   // ArrayList 형식으로 반환
        return result
    }

    /**
     * Looks the name up through DResourceManager, passing bForceFind along; the result may be
     * null.
     */
    fun parseImage(_strImage: String, bForceFind: Boolean = false): Drawable? {
        return DResourceManager.getImageResource(_strImage, bForceFind)
    }

    fun parseList(_strValue: String) : ArrayList<String> {
        return ArrayList(_strValue.split("|"))
    }

    /**
     * Null or blank text gives null, text starting with "#" gives a color Int from parseColor, and
     * anything else is treated as an image name. The caller must therefore check which type came
     * back.
     */
    fun parseRes(s: String?): Any? {
        return when {
            s == null || s.isBlank() -> null
            isColorString(s) -> parseColor(s)
            else -> parseImage(s)
        }
    }

    /**
     * Writes obj under name in the string forms that getJSONField reads back. Int and Boolean
     * become text (7 becomes "7"), the value types write their stored strings, and arrays become
     * JSONArrays. A null obj leaves the key untouched. Dispatch is on the declared type T, so a
     * value whose runtime type does not match its branch writes nothing, and a type with no branch
     * is only logged.
     */
    @Throws(JSONException::class)
    inline fun <reified T> putJSONField(name:String, obj: T?, jsonObject: JSONObject) {

        obj?.let {
            when (T::class) {
                Int::class -> {
                    if (obj is Int) {
                        jsonObject.put(name, obj.toString())
                    }
                }
                Boolean::class -> {
                    if (obj is Boolean) {
                        jsonObject.put(name, obj.run {
                            if (this) "true" else "false"
                        })
                    }
                }
                String::class -> {
                    if (obj is String) {
                        jsonObject.put(name, obj)
                    }
                }
                DValue::class -> {
                    if (obj is DValue) {
                        jsonObject.put(name, obj.orgString)
                    }
                }
                DWidthHeight::class -> {
                    if (obj is DWidthHeight) {
                        jsonObject.put(name, obj.orgString)
                    }
                }
                DGridColor::class -> {
                    if (obj is DGridColor) {
                        jsonObject.put(name, obj.strColor)
                    }
                }
                DGridImage::class -> {
                    if (obj is DGridImage) {
                        jsonObject.put(name, obj.strImage)
                    }
                }
                Array<String>::class -> {
                    if (obj is Array<*>) {
                        jsonObject.put(name, JSONArray(obj))
                    }
                }
                Array<Array<String>>::class -> {
                    if (obj is Array<*>) {
                        // Each inner array becomes its own JSONArray. getJSONField's JSONArray
                        // branch turns these nested arrays back into Array<Array<String>>.
                        val array: Array<JSONArray> = Array<JSONArray>(obj.size) {
                            JSONArray(obj[it])
                        }
                        jsonObject.put(name, JSONArray(array))
                    }
                }
                Array<DGridImage>::class -> {
                    if (obj is Array<*>) {
                        // Elements that are not DGridImage map to null and are written as JSON
                        // nulls in the array.
                        val arrStr = obj.map { (it as? DGridImage)?.strImage }
                        jsonObject.put(name, JSONArray(arrStr))
                    }
                }
                Array<DGridColor>::class -> {
                    if (obj is Array<*>) {
                        val arrStr = obj.map { (it as? DGridColor)?.strColor }
                        jsonObject.put(name, JSONArray(arrStr))
                    }
                }
                Array<JSONObject>::class -> {
                    if (obj is Array<*>) {
                        jsonObject.put(name, JSONArray(obj))
                    }
                }
                JSONObject::class -> {
                    if (obj is JSONObject) {
                        jsonObject.put(name, obj)
                    }
                }
                JSONArray::class -> {
                    if (obj is JSONArray) {
                        jsonObject.put(name, obj)
                    }
                }
                else -> {
                    DLog.e(this, "putJSONField() unknown type - $obj")
                }
            }
        }
    }

    // ComponentList with style and attributes
    fun setCompAttributes(_view: View, _attributes: JSONObject) {
        // Acts only on views that implement DCommonCompProtocol; other views are left untouched.
        // Text-only keys are skipped unless the view also implements DCommonTextProtocol. Values
        // are passed as their toString text, so a number 12 arrives as "12". A JSONException stops
        // the remaining keys, but setters already called keep their effect.
        var needReorderLayoutParams = false
        try {
            val compView: DCommonCompProtocol? = _view as? DCommonCompProtocol
            val textView: DCommonTextProtocol? = _view as? DCommonTextProtocol

            if (compView != null) {

                // element 스타일 설정
                if (_attributes.has("style")) {
                    val attributes = _attributes.getJSONObject("style")
                    for (key: String in attributes.keys()) {
                        val value: String = attributes.get(key).toString()

                        when (key) {
                            "verticalAlign" -> {
                                textView?.setVerticalAlignD(value)
                                needReorderLayoutParams = true
                            }
                            "textAlign" -> textView?.setTextAlignD(value)
                            "fontWeight" -> textView?.setFontWeightD(value)
                            "borderColor" -> compView.setBorderColorD(value)
                            "borderBottomColor" -> {
                                compView.setBorderBottomColorD(value)
                                needReorderLayoutParams = true
                            }
                            "backgroundColor" -> compView.setBackgroundColorD(value)
                            "color" -> textView?.setColorD(value)
                            "height" -> compView.setHeightD(value)
                            "backgroundImage" -> compView.setBackgroundImageD(value)
                            "borderBottomWidth" -> {
                                compView.setBorderBottomWidthD(value)
                                needReorderLayoutParams = true
                            }
                            "fontSize" -> textView?.setFontSizeD(value)
                            "paddingLeft" -> {
                                compView.setPaddingLeftD(value)
                                needReorderLayoutParams = true
                            }
                            "paddingTop" -> {
                                compView.setPaddingTopD(value)
                                needReorderLayoutParams = true
                            }
                            "backgroundSize" -> compView.setBackgroundSizeD(value.split("|").toTypedArray())
                            "backgroundPosition" -> compView.setBackgroundPositionD(value.split("|").toTypedArray())
                            else -> {
                                DLog.w(this, "setCompAttributes() - Unsupported attribute - $key")
                            }
                        }
                    }
                    // Keys that change alignment, the bottom border or padding set the flag.
                    // Layout is then redone once for all of them through onAddedLayout, and only
                    // when the parent is a DDiv.
                    run {
                        if (needReorderLayoutParams) {
                            ((_view.parent as? DDiv))?.let { div ->
                                compView.onAddedLayout(div)
                            }
                        }
                    }
                }

                // element 속성 설정
                if (_attributes.has("attributes")) {
                    val attributes = _attributes.getJSONObject("attributes")
                    for (key: String in attributes.keys()) {
                        val value: String = attributes.get(key).toString()

                        when (key) {
                            "enable" -> compView.setEnableD(value.toBoolean())
                            "numberFormatter" -> textView?.setNumberFormatterD(value)
                            else -> {
                                DLog.w(this,"setCompAttributes() - Unsupported attribute - $key")
                            }
                        }
                    }
                }

                // 최상위에 설정된 enable
                for (key: String in _attributes.keys()) {
                    // This top-level loop runs after the nested blocks, so a top-level enable
                    // overrides one set under attributes.
                    val value: String = _attributes.get(key).toString()

                    when (key) {
                        "enable" -> compView.setEnableD(value.toBoolean())
                        else -> {
                            DLog.w(this,"setCompAttributes() - Unsupported attribute - $key")
                        }
                    }
                }
            }



        } catch (e: JSONException) {
            DLog.e(this, "setCompAttributes() - exception:${e.localizedMessage}")
        }
    }

    /**
     * Resolves each padding against its own axis: left and right against widthBase, top and bottom
     * against heightBase. So 10% padding with widthBase 500 and heightBase 200 gives 50 left and
     * 20 top. GridCellButton gets its padding through its own setter instead of setPadding.
     */
    fun setPaddingFromPosAttr(_view: View, _attr: DBaseAttributes, widthBase: Int, heightBase: Int) {
        // Padding
        val paddingLeft: Int = toNativePx(_attr.paddingLeft, widthBase)
        val paddingTop: Int = toNativePx(_attr.paddingTop, heightBase)
        val paddingRight: Int = toNativePx(_attr.paddingRight, widthBase)
        val paddingBottom: Int = toNativePx(_attr.paddingBottom, heightBase)

        (_view as? DGrid.GridCellButton)?.let {
            it.setGridCellButtonPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        } ?: run {
            _view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }

    /**
     * Moves the element by writing left and top as percent strings built from the floats, so 12.5f
     * becomes "12.5%" and 10f becomes "10.0%".
     */
    fun setPosAttr(
        json: JSONObject?,
        moveXPercent: Float,
        moveYPercent: Float,
        scaleXPercent: Float,
        scaleYPercent: Float,
        bReset: Boolean = false
    ) {
        try {
            val attr = json?.get("attributes") as? JSONObject
            val style = attr?.get("style") as? JSONObject
            if (style != null) {
                style.put("left", "${moveXPercent}%")
                style.put("top", "${moveYPercent}%")
                // Before scaling, the current width and height are saved under width_b and
                // height_b, and a reset call restores them from there. A reset therefore needs an
                // earlier non-reset call; otherwise the missing backup throws and is only logged,
                // with left and top already written. Two non-reset calls in a row overwrite the
                // backup with the scaled values.
                if (!bReset) {
                    style.put("width_b", style.get("width"))
                    style.put("height_b", style.get("height"))
                    style.put("width", "${scaleXPercent}%")
                    style.put("height", "${scaleYPercent}%")
                } else {
                    style.put("width", style.get("width_b"))
                    style.put("height", style.get("height_b"))
                }
            }
        } catch (e: JSONException) {
            DLog.e(this,"JSON exception during setPosAttr - ${e.localizedMessage}")
        }
    }

    fun showToastForDebug(_strMsg: String) {
        // No-op
    }

    /**
     * Converts native pixels to the payload's units through Util.px2dp, using the lazily fetched
     * context.
     */
    fun toHtmlPx(px: Float): Float {
        return Util.px2dp(context, px)
    }

    fun toHtmlPx(px: Int): Float {
        return Util.px2dp(context, px.toFloat())
    }

    /**
     * Resolves the value to native pixels first, so a percent is taken of percentBase before the
     * conversion back; a null value gives 0.
     */
    fun toHtmlPx(value: DValue?, percentBase: Int = 0): Float {
        return toHtmlPx(toNativePx(value, percentBase))
    }

    fun toHtmlPx(value: DWidthHeight?, percentBase: Int = 0): Float {
        return toHtmlPx(toNativePx(value, percentBase))
    }

    /**
     * A null value or an unlisted unit resolves to 0. Pixel, point, viewport and rem units go to
     * the matching Util conversion and do not use percentBase.
     */
    fun toNativePx(value: DValue?, percentBase: Int = 0): Int {
        if (value == null) return 0
        return when(value.unit) {
            DValue.UnitType.HTML_PX -> Util.htmlPxToNativeIntPx(context, value.floatValue)
            DValue.UnitType.HTML_PT -> Util.htmlPxToNativeIntPt(context, value.floatValue)
            // Percent resolves against percentBase. For example, 25% of 720 gives 180. With the
            // default percentBase = 0, any percent resolves to 0.
            DValue.UnitType.PERCENT -> (percentBase * value.floatValue / 100).roundToInt()
            DValue.UnitType.VW -> Util.calculateVwToPx(value.floatValue)
            DValue.UnitType.VH -> Util.calculateVhToPx(value.floatValue)
            DValue.UnitType.REM -> Util.calculateRemToPx(context, value.floatValue)
            else -> 0
        }
    }

    /**
     * Follows the same rules as the DValue overload, with MATCH added.
     */
    fun toNativePx(value: DWidthHeight?, percentBase: Int = 0): Int {
        if (value == null) return 0
        return when(value.unit) {
            // MATCH takes the whole of percentBase.
            DWidthHeight.UnitType.MATCH -> percentBase
            DWidthHeight.UnitType.HTML_PX -> Util.htmlPxToNativeIntPx(context, value.floatValue)
            DWidthHeight.UnitType.HTML_PT -> Util.htmlPxToNativeIntPt(context, value.floatValue)
            // roundToInt rounds halves up, so 12.5% of 100 is 12.5 and becomes 13.
            DWidthHeight.UnitType.PERCENT -> (percentBase * value.floatValue / 100).roundToInt()
            DWidthHeight.UnitType.VW -> Util.calculateVwToPx(value.floatValue)
            DWidthHeight.UnitType.VH -> Util.calculateVhToPx(value.floatValue)
            DWidthHeight.UnitType.REM -> Util.calculateRemToPx(context, value.floatValue)
            else -> 0
        }
    }
}
