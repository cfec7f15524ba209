/*
 * Holds a font weight string per state (normal, pressed, disabled and an optional extra), read
 * from and written to the same pipe-separated form as DColorArray, with no conversion. The setter
 * fills each state from the non-empty part at its Util.ColorState index. The getter joins the
 * states and adds the fourth part only when etcStr is not null.
 */
package com.obvatro.component.common.type

import com.obvatro.common.Util

class DFontWeightArray(_color : String) {

    var normalStr : String? = null
        @JvmName("normalStr") get() = field
        private set
    var pressedStr : String? = null
        @JvmName("pressedStr") get() = field
        private set
    var disabledStr : String? = null
        @JvmName("disabledStr") get() = field
        private set
    var etcStr : String? = null
        @JvmName("etcStr") get() = field
        private set

    constructor() : this(""){

    }

    /**
     * Copying through the string means null states here leave the destination's values untouched.
     */
    fun copyTo(_dest : DFontWeightArray){
        _dest.fontWeightArray = fontWeightArray
    }


    var fontWeightArray : String
    get() {
        return if (etcStr == null)
            "${normalStr ?: ""}|${pressedStr ?: ""}|${disabledStr ?: ""}"
        else
            "${normalStr ?: ""}|${pressedStr ?: ""}|${disabledStr ?: ""}|${etcStr ?: ""}"
    }
    set(_fontWeightArray) {
        // Empty or missing parts are skipped, so this setter can only replace states, never clear
        // them, while setNormal(null) and the other setters below do clear them.
        val weightArray: ArrayList<String> = ArrayList(_fontWeightArray.split("|"))

        weightArray.getOrNull(Util.ColorState.NORMAL.value)?.let {
            if (it.isNotEmpty())
                normalStr = it
        }
        weightArray.getOrNull(Util.ColorState.PRESSED.value)?.let {
            if (it.isNotEmpty())
                pressedStr = it
        }
        weightArray.getOrNull(Util.ColorState.DISABLED.value)?.let {
            if (it.isNotEmpty())
                disabledStr = it
        }
        weightArray.getOrNull(Util.ColorState.ETC.value)?.let {
            if (it.isNotEmpty())
                etcStr = it
        }
    }

    fun setNormal(normalStr: String?) {
        this.normalStr = normalStr
    }

    fun setPressed(pressedStr: String?) {
        this.pressedStr = pressedStr
    }

    fun setDisabled(disabledStr: String?) {
        this.disabledStr = disabledStr
    }

    fun setEtc(etcStr: String?) {
        this.etcStr = etcStr
    }

    /**
     * Runs after the fields above are set to null, then parses the constructor argument.
     */
    init {
        fontWeightArray = _color
    }
}
