/*
 * Holds one typed return value of a function call. Each typed setter first resets every backing
 * field to its default, then stores the Type id (an Int, not the enum) in resultType and saves the
 * value, so only the most recently set kind is meaningful. Callers compare resultType with
 * Type.X.id.
 */
package com.obvatro.interfaces

class DFunctionResult {
    enum class Type(val id: Int) { VOID(0), INT(1), FLOAT(2), BOOL(3), STRING(4), STR_ARRAY(5), STR_ARRAY_ARRAY(6) }
    var resultType = Type.VOID.id

    /**
     * These backing fields are public, and writing them directly leaves resultType unchanged.
     */
    var _resultInt: Int = 0; var _resultFloat: Float = 0f; var _resultBool: Boolean = false; var _resultString: String = ""; var _resultStringArray: Array<String> = arrayOf(""); var _resultStringArrayArray: ArrayList<Array<String>> = arrayListOf(arrayOf(""))

    /**
     * Resets to VOID. The array fields get a one-element array holding an empty string, not an
     * empty array.
     */
    private fun clearResult() = run { resultType = Type.VOID.id; _resultInt = 0; _resultFloat = 0f; _resultBool = false; _resultString = ""; _resultStringArray = arrayOf(""); _resultStringArrayArray = arrayListOf(arrayOf("")) }

    var resultBool: Boolean
        set(v) { clearResult(); resultType = Type.BOOL.id; _resultBool = v }
        get() { return _resultBool }

    var resultFloat: Float
        set(v) { clearResult(); resultType = Type.FLOAT.id; _resultFloat = v }
        get() { return _resultFloat }

    var resultInt: Int
        set(v) { clearResult(); resultType = Type.INT.id; _resultInt = v }
        get() { return _resultInt }

    var resultString: String
        set(v) { clearResult(); resultType = Type.STRING.id; _resultString = v }
        get() { return _resultString }

    var resultStringArray: Array<String>
        set(v) { clearResult(); resultType = Type.STR_ARRAY.id; _resultStringArray = v }
        get() { return _resultStringArray }

    var resultStringArrayArray: ArrayList<Array<String>>
        set(v) { clearResult(); resultType = Type.STR_ARRAY_ARRAY.id; _resultStringArrayArray = v }
        get() { return _resultStringArrayArray }
}
