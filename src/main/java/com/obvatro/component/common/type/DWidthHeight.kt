/*
 * Holds a width or height parsed from text with a unit suffix. The units include the "wrap" and
 * "match" keywords alongside numeric units. Empty text or text with no known suffix resolves to
 * the caller's default unit and value. A known suffix with an unparsable number keeps that unit
 * with value 0, so "wrap" becomes WRAP with 0f. With caching enabled, results are memoised in a
 * shared LRU keyed by the text plus both defaults.
 */
package com.obvatro.component.common.type

import android.os.Parcel
import android.os.Parcelable
import android.util.LruCache

import com.obvatro.App

/**
 * width, height, view의 width와 height값을 수신한다.
*/
class DWidthHeight : Parcelable {
    /**
     * Parcels store the ordinal, so the order of these entries matters.
     */
    enum class UnitType (val unitString: String) {
        HTML_PX("px"),
        HTML_PT("pt"),
        VW("vw"),
        VH("vh"),
        REM("rem"),
        PERCENT("%"),
        WRAP("wrap"),
        MATCH("match")
    }

    var unit: UnitType = UnitType.HTML_PT
    var orgString: String = ""
    var floatValue: Float = 0f

    constructor(parcel: Parcel) {
        unit = UnitType.values()[parcel.readInt()]
        floatValue = parcel.readFloat()
        orgString = parcel.readString() ?: ""
    }

    constructor(_unit: UnitType, _value: Float, _str: String) {
        unit = _unit
        floatValue = _value
        orgString = _str
    }

    /**
     * copy
     * */
    constructor(_src: DWidthHeight) {
        unit = _src.unit
        floatValue = _src.floatValue
        orgString = _src.orgString
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(unit.ordinal)
        parcel.writeFloat(floatValue)
        parcel.writeString(orgString)
    }

    companion object {
        fun createCopyObj(_src: DWidthHeight): DWidthHeight {
            return DWidthHeight(_src.unit, _src.floatValue, _src.orgString)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<DWidthHeight> = object : Parcelable.Creator<DWidthHeight> {
            override fun createFromParcel(parcel: Parcel): DWidthHeight {
                return DWidthHeight(parcel)
            }

            override fun newArray(size: Int): Array<DWidthHeight?> {
                return arrayOfNulls(size)
            }
        }

        val units = UnitType.values()

        val cacheDWidthHeight = LruCache<String, DWidthHeight>(500)

        val exceptionDValue: DWidthHeight = DWidthHeight(UnitType.WRAP, 0f, "")

        fun createWithString(_str: String, _defaultUnit: UnitType) : DWidthHeight {
            return createWithString(_str, _defaultUnit, 0f)
        }

        /**
         * Example: "50%" gives PERCENT with 50f, and "match" gives MATCH with 0f because the empty
         * remainder fails to parse.
         */
        fun createWithString(_str: String, _defaultUnit: UnitType, _defaultValue: Float) : DWidthHeight {
            if (App.isCacheEnabled)
                return createWithStringCache(_str, _defaultUnit, _defaultValue)

            if (_str.isEmpty()) {
                return  DWidthHeight(_defaultUnit, _defaultValue, _str)
            }
            var unit =
                DWidthHeight.units.firstOrNull { _str.endsWith(it.unitString) }
            // The number in unsuffixed text is not read. "100" with defaults HTML_PX and 0 yields
            // HTML_PX 0.
            if (unit == null) {
                return DWidthHeight(_defaultUnit, _defaultValue, _str)
            }
            try{
                val fValue = _str.substring(0, _str.length - unit.unitString.length).toFloat()
                return DWidthHeight(unit, fValue, _str)
            } catch (e: NumberFormatException) {

            }
            // Reached when the number fails to parse. The matched unit is kept and the value is 0.
            return DWidthHeight(unit, 0f, _str)
        }

        fun createWithStringCache(_str: String, _defaultUnit: UnitType, _defaultValue: Float) : DWidthHeight {
            // With caching on, empty text is not cached and resolves to the defaults.
            if (_str.isEmpty()) {
                return DWidthHeight(_defaultUnit, _defaultValue, _str)
            }
            // The defaults are part of the key because unsuffixed text resolves to them.
            // "100|px|0.0" and "100|pt|0.0" are therefore separate entries.
            val key = "$_str|${_defaultUnit.unitString}|$_defaultValue"
            var _value: DWidthHeight? = cacheDWidthHeight[key]
            if (_value == null) {
                var unit =
                    DWidthHeight.units.firstOrNull { _str.endsWith(it.unitString) }
                if (unit == null) {
                    _value = DWidthHeight(_defaultUnit, _defaultValue, _str)
                    cacheDWidthHeight.put(key, _value)
                    return _value
                }
                // A failed parse leaves 0, matching the uncached path.
                var fValue = 0f
                try {
                    fValue = _str.substring(0, _str.length - unit.unitString.length).toFloat()
                } catch (e: NumberFormatException) {
                }
                _value = DWidthHeight(unit, fValue, _str)
                // Callers passing the same text and defaults receive this same object, whereas the
                // uncached path builds a new one on each call.
                cacheDWidthHeight.put(key, _value)
                return _value
            } else
                return _value
        }
    }
}
