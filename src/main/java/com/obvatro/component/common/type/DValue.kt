/*
 * Holds a number with a CSS-like unit parsed from text such as "12px" or "50%", and keeps the
 * original text. Parsing takes the first unit whose suffix ends the text and reads the rest as a
 * float; text with no unit suffix is read as a plain number in pt. When App.isCacheEnabled is set,
 * results are memoised in a shared 500-entry LRU keyed by the raw text, and failures return one
 * shared instance. Parcels carry the unit ordinal, then the float, then the text.
 */
package com.obvatro.component.common.type

import android.os.Parcel
import android.os.Parcelable
import android.util.LruCache

import com.obvatro.App

class DValue : Parcelable {
    /**
     * Parcels store the ordinal, so reordering these entries changes what a stored value decodes
     * to.
     */
    enum class UnitType(val unitString: String) {
        PERCENT("%"),
        HTML_PX("px"),
        HTML_PT("pt"),
        VW("vw"),
        VH("vh"),
        REM("rem");
    }

    var unit: UnitType = UnitType.HTML_PT
    var orgString: String = ""
    var floatValue: Float = 0f

    /**
     * Reads fields in the same order that writeToParcel writes them: ordinal, float, then string.
     */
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
    constructor(src: DValue) {
        unit = src.unit
        floatValue = src.floatValue
        orgString = src.orgString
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
        fun create(_src: DValue): DValue {
            return DValue(_src.unit, _src.floatValue, _src.orgString)
        }

        fun initValue(): DValue {
            return DValue(UnitType.HTML_PT, 0f, "")
        }

        fun initValue(_fVal: Float): DValue {
            return DValue(UnitType.HTML_PT, _fVal, "")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<DValue> = object : Parcelable.Creator<DValue> {
            override fun createFromParcel(parcel: Parcel): DValue {
                return DValue(parcel)
            }

            override fun newArray(size: Int): Array<DValue?> {
                return arrayOfNulls(size)
            }
        }

        val units = UnitType.values()

        /**
         * Keyed only by the raw text, so equal strings always map to the same cached object.
         */
        val cacheDValue = LruCache<String, DValue>(500)

        /**
         * Shared by every cached lookup that fails to parse. Because the fields are mutable, a
         * change made to it is seen by all of those lookups.
         */
        val exceptionDValue: DValue = initValue()

        /**
         * Example: "12px" matches HTML_PX, and the remaining "12" gives 12f. "abc" has no suffix,
         * and toFloat throws. On the uncached path that failure, like empty text, yields a fresh
         * pt 0 value with empty orgString.
         */
        fun createWithString(_str: String): DValue? {
            if (App.isCacheEnabled)
                return createWithStringCache(_str)

            if (_str.isNotEmpty()) {
                val unit =
                    units.firstOrNull { _str.endsWith(it.unitString) }
                try {
                    return if (unit == null) {
                        val fValue = _str.toFloat()
                        DValue(UnitType.HTML_PT, fValue, _str)
                    } else {
                        // Strips the suffix length. For "1.5rem", 6 minus 3 leaves "1.5", which
                        // becomes 1.5f.
                        val fValue = _str.substring(0, _str.length - unit.unitString.length).toFloat()
                        DValue(unit, fValue, _str)
                    }
                } catch (e: NumberFormatException) {
                }
            }
            // Reached for empty text and for any NumberFormatException swallowed above.
            return initValue()
        }

        fun createWithString(_str: String, _defaultUnit: UnitType): DValue {
            // The default unit is used only when parsing returns null.
            return createWithString(_str, _defaultUnit, 0f)
        }

        fun createWithString(_str: String?, _defaultUnit: UnitType,
                             _defaultValue: Float): DValue {
            // Null text is parsed as "10pt". The fallback built from the defaults applies only if
            // that parse returns null.
            val obj: DValue? = createWithString(_str ?: "10pt")
            return obj ?: DValue(_defaultUnit, _defaultValue, _str ?: "10pt")
        }

        fun createWithStringCache(_str: String): DValue? {
            if (_str.isNotEmpty()) {
                // A hit skips parsing entirely and returns the shared cached object.
                var _value: DValue? = cacheDValue[_str]
                if (_value == null) {
                    val unit =
                        units.firstOrNull { _str.endsWith(it.unitString) }
                    if (unit == null) {
                        try {
                            val fValue = _str.toFloat()
                            cacheDValue.put(_str, DValue(UnitType.HTML_PT, fValue, _str))
                        } catch (e: NumberFormatException) {
                            // Failures are cached too, so repeating the same bad text does not
                            // parse it again.
                            cacheDValue.put(_str, exceptionDValue)
                            return exceptionDValue
                        }
                    } else {
                        try {
                            val fValue = _str.substring(0, _str.length - unit.unitString.length).toFloat()
                            cacheDValue.put(_str, DValue(unit, fValue, _str))
                        } catch (e: NumberFormatException) {
                            cacheDValue.put(_str, exceptionDValue)
                            return exceptionDValue
                        }
                    }
                    // Reads back the entry that was just stored.
                    return cacheDValue[_str]
                } else
                    return _value
            }
            // Empty text is neither cached nor parsed; it gets the shared failure instance.
            return exceptionDValue
        }
    }
}
