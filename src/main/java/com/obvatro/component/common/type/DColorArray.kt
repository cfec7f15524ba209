/*
 * Holds one colour per state (normal, pressed, disabled and an optional extra) as both its source
 * string and a converted Int. The colorArray setter splits a pipe-separated string and sends each
 * non-empty part to the String setter for its state. The String setters and Int setters each
 * convert to fill the other form, so the two stay in step. Construction parses the given string
 * through the init block.
 */
package com.obvatro.component.common.type

import com.obvatro.common.Util

class DColorArray(_color : String) {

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

    @JvmField
    var normal : Int? = null
    @JvmField
    var pressed : Int? = null
    @JvmField
    var disabled : Int? = null
    @JvmField
    var etc : Int? = null

    /**
     * An empty string splits into one empty part, which is skipped, so every state stays null.
     */
    constructor() : this(""){

    }

    /**
     * Copying goes through the pipe string, so any state that is null here shows up as an empty
     * part and leaves the destination's value for that state unchanged.
     */
    fun copyTo(_dest : DColorArray){
        _dest.colorArray = colorArray
    }

    fun normal() : Int? = normal

    fun pressed() : Int? = pressed

    fun disabled() : Int? = disabled

    fun etc() : Int? = etc


    var colorArray : String
    get() {  //|#FFDDDDDD|#FFCCCCCC|#FFBBBBBB
        return if (etcStr == null)
            "${normalStr ?: ""}|${pressedStr ?: ""}|${disabledStr ?: ""}"
        else
            "${normalStr ?: ""}|${pressedStr ?: ""}|${disabledStr ?: ""}|${etcStr ?: ""}"
    }
    set(_colorArray) {
        // Each part is matched to the state whose Util.ColorState value equals its index. Missing
        // or empty parts leave that state as it was rather than clearing it.
        val colorArray: ArrayList<String> = ArrayList(_colorArray.split("|"))

        colorArray.getOrNull(Util.ColorState.NORMAL.value)?.let {
            if (it.isNotEmpty())
                setNormal(it)
        }
        colorArray.getOrNull(Util.ColorState.PRESSED.value)?.let {
            if (it.isNotEmpty())
                setPressed(it)
        }
        colorArray.getOrNull(Util.ColorState.DISABLED.value)?.let {
            if (it.isNotEmpty())
                setDisabled(it)
        }
        colorArray.getOrNull(Util.ColorState.ETC.value)?.let {
            if (it.isNotEmpty())
                setEtc(it)
        }
    }

    /**
     * The Int setters build the string through Util so the colorArray getter shows changes made by
     * Int.
     */
    fun setNormal(normal: Int?) {
        normalStr = Util.convertRGBAIntToRGBAString(normal)
        this.normal = normal
    }

    fun setNormal(normalStr: String?) {
        this.normalStr = normalStr
        normal = Util.convertRGBAStringToARGBInt(normalStr)
    }

    fun setPressed(pressed: Int?) {
        pressedStr = Util.convertRGBAIntToRGBAString(pressed)
        this.pressed = pressed
    }

    fun setPressed(pressedStr: String?) {
        this.pressedStr = pressedStr
        pressed = Util.convertRGBAStringToARGBInt(pressedStr)
    }

    fun setDisabled(disabled: Int?) {
        disabledStr = Util.convertRGBAIntToRGBAString(disabled)
        this.disabled = disabled
    }

    fun setDisabled(disabledStr: String?) {
        this.disabledStr = disabledStr
        disabled = Util.convertRGBAStringToARGBInt(disabledStr)
    }

    fun setEtc(etc: Int?) {
        etcStr = Util.convertRGBAIntToRGBAString(etc)
        this.etc = etc
    }

    fun setEtc(etcStr: String?) {
        this.etcStr = etcStr
        etc = Util.convertRGBAStringToARGBInt(etcStr)
    }

    /**
     * This runs after the property initialisers above it, so parsing starts from all-null fields.
     */
    init {
        colorArray = _color
    }
}
