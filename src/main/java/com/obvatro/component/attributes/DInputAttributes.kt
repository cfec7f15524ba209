/*
 * Holds the settings of a text input component, read from a JSON object and copied between
 * attribute instances. setAttributes lets the base class read its keys first, then walks every key
 * again. Each value is either converted at once or kept as raw text in a field ending in D. copyTo
 * passes the converted fields to another DInputAttributes after the base copy, but the D fields,
 * maxNumber and minNumber stay on the source.
 */
package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.type.KeyboardReturnType
import com.obvatro.component.common.type.KeyboardType
import org.json.JSONObject

open class DInputAttributes(): DBaseAttributes() {

    /**
     * Null until a maxString key is read, so callers can tell an absent limit from a parsed one.
     */
    var maxString: Int? = null
    /**
     * Raw text of the original key; setAttributes fills this, not original, and copyTo does not
     * carry it.
     */
    var originalD: String? = null
    /**
     * Runs after the base copy and does nothing when _dest is another attributes type; the list
     * fields are assigned by reference, so source and destination share the same ArrayList
     * objects.
     */
    public override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)

        if (_dest is DInputAttributes) {
            _dest.maxString = maxString
            _dest.maxStringForByte = maxStringForByte
            _dest.passwordType = passwordType
            _dest.keyboardType = keyboardType
            _dest.keyboardReturnType = keyboardReturnType
            _dest.readOnly = readOnly
            _dest.placeHolderText = placeHolderText
            _dest.placeholderColor = placeholderColor
            _dest.placeholderWeight = placeholderWeight
            _dest.placeholderSize = placeholderSize
            _dest.clearIconImage = clearIconImage
            _dest.clearIconSize = clearIconSize
            _dest.clearIconPosition = clearIconPosition
            _dest.iconImageList = iconImageList
            _dest.iconImagePosition = iconImagePosition
            _dest.iconImageSize = iconImageSize
            // Copies the typed original value, which setAttributes never writes, rather than
            // originalD.
            _dest.original = original
            _dest.firstEngKeyboard = firstEngKeyboard
            _dest.keepKeyboard = keepKeyboard
            _dest.changedDelay = changedDelay
            _dest.cursorEnd = cursorEnd
            _dest.disableKeypad = disableKeypad
            _dest.inputFilter = inputFilter
            _dest.skipHideOnScroll = skipHideOnScroll
        }

    }

    var maxStringForByte: Int? = null
    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)
        // Iterates all keys again, including those the base class already handled; keys with no
        // branch below are ignored.
        val iterator = _attributes.keys()

        while (iterator.hasNext()) {
            val key: String = iterator.next()
            // Every value is turned into text first, so numbers and booleans in the JSON arrive as
            // strings and a JSON null becomes the text null.
            val value: String = _attributes.get(key).toString()

            // keys ending in a "D" field keep the raw string value for later conversion
            when (key) {
                "maxString" -> this.maxString = Util.convertStringToInt(value, 0)

                "maxStringForByte" -> this.maxStringForByte = Util.convertStringToInt(value, 0)

                "passwordType" -> this.passwordType = Util.convertStringToBoolean(value, false)

                "keyboardType" -> this.keyboardType = KeyboardType.getType(value)

                "keyboardReturnType" -> this.keyboardReturnType = KeyboardReturnType.getType(value)

                "readOnly" -> this.readOnly = Util.convertStringToBoolean(value, false)

                "placeHolderText" -> this.placeHolderText = value

                "placeHolderColor" -> this.placeholderColor = value

                "placeHolderWeight" -> this.placeholderWeight = value

                "placeHolderSize" -> this.placeholderSize = value

                "clearIconImage" -> this.clearIconImage = value

                "clearIconSize" -> this.clearIconSize = ArrayList(value.split("|"))

                "clearIconPosition" -> this.clearIconPosition = ArrayList(value.split("|"))

                "iconImageList" -> this.iconImageList = ArrayList(value.split("|"))

                "iconImagePosition" -> this.iconImagePositionD = value

                "iconImageSize" -> this.iconImageSizeD = value

                "original" -> this.originalD = value

                "firstEngKeyboard" -> this.firstEngKeyboardD = value

                "keepKeyboard" -> this.keepKeyboardD = value

                "changedDelay" -> this.changedDelayD = value

                "cursorEnd" -> this.cursorEndD = value

                "disableKeypad" -> this.disableKeypadD = value

                "inputFilter" -> this.inputFilterD = value

                "skipHideOnScroll" -> this.skipHideOnScrollD = value

                "maxNumber" -> this.maxNumber = value

                "minNumber" -> this.minNumber = value
            }
        }
    }

    var keyboardReturnType: KeyboardReturnType? = null

    var passwordType: Boolean = false
    var keyboardType: KeyboardType = KeyboardType.DEFAULT

    var readOnly: Boolean = false
    var placeHolderText: String = ""

    var firstEngKeyboard: Boolean = false
    /**
     * Filled from the JSON key placeHolderColor, whose casing differs from this property's name.
     */
    var placeholderColor: String = ""
    var placeholderWeight: String = ""

    var placeholderSize: String = ""
    var clearIconImage: String = ""
    /**
     * Built by splitting on the pipe character, so 20|30 gives the two entries 20 and 30; a value
     * without a pipe gives a one-entry list.
     */
    var clearIconSize: ArrayList<String> = ArrayList()

    var keepKeyboard: Boolean = false
    var clearIconPosition: ArrayList<String>? = null
    var iconImageList: ArrayList<String>? = null
    /**
     * setAttributes stores the iconImagePosition key in iconImagePositionD, so this list changes
     * only through direct assignment or copyTo.
     */
    var iconImagePosition: ArrayList<String> = ArrayList()
    var iconImageSize: ArrayList<String> = ArrayList()
    var original: String = ""
    var changedDelay: Int = 0
    var cursorEnd: Boolean = false
    var disableKeypad: Boolean = false
    var inputFilter: String = ""
    var skipHideOnScroll: Boolean = false
    /**
     * Each D field below stays null when its key is absent, so null means not given rather than
     * empty.
     */
    var firstEngKeyboardD: String? = null
    var keepKeyboardD: String? = null
    var changedDelayD: String? = null
    var cursorEndD: String? = null
    var disableKeypadD: String? = null
    var inputFilterD: String? = null
    var skipHideOnScrollD: String? = null
    /**
     * Kept as raw text, like the D fields, with no parsed counterpart in this class.
     */
    var maxNumber: String? = null
    var minNumber: String? = null
    var iconImagePositionD: String? = null
    var iconImageSizeD: String? = null
}
