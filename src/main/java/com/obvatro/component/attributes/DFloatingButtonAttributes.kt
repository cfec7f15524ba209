/*
 * Holds the settings of a floating button component, read from a JSON attribute object and copied
 * onto other attribute instances. setAttributes lets the parent class read the object first, then
 * takes this class's keys, turning each value into text and splitting list-like values on "|". The
 * two padding keys are kept only as raw text in the D-suffixed fields. copyTo carries the DValue
 * padding fields, not that raw text.
 */
package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import org.json.JSONObject

class DFloatingButtonAttributes : DDivAttributes {
    var itemSpace: String = ""
    var buttonSize: ArrayList<String>? = null
    var buttonPosition: ArrayList<String>? = null
    var id: String = ""
    var normalImage: String? = null
    var extendImage: String? = null
    var draggable: Boolean = false
    var buttonPaddingTopD: String = ""
    var buttonPaddingBottomD: String = ""
    var buttonPaddingTop: DValue = DValue.initValue()
    var buttonPaddingBottom: DValue = DValue.initValue()

    var edgeMode: Boolean = false
    var edgeImageLeftList: ArrayList<String>? = null
    var edgeImageRightList: ArrayList<String>? = null
    var edgeImageSubList: ArrayList<String>? = null
    var edgeSubSize: ArrayList<String>? = null
    var idD_Floting: String? = null

    constructor() : super()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * Writes the inherited tagId rather than the id field declared above.
     */
    fun _setIdD(_id: String) {
        tagId = _id
    }

    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        if (_dest is DFloatingButtonAttributes) {
            with(_dest) {
                normalImage = this@DFloatingButtonAttributes.normalImage
                extendImage = this@DFloatingButtonAttributes.extendImage
                draggable = this@DFloatingButtonAttributes.draggable
                // Lists are assigned, not cloned, so the source and destination share one
                // ArrayList and a change made through either shows in both.
                buttonSize = this@DFloatingButtonAttributes.buttonSize
                buttonPosition = this@DFloatingButtonAttributes.buttonPosition
                itemSpace = this@DFloatingButtonAttributes.itemSpace
                edgeImageLeftList = this@DFloatingButtonAttributes.edgeImageLeftList
                edgeImageRightList = this@DFloatingButtonAttributes.edgeImageRightList
                edgeImageSubList = this@DFloatingButtonAttributes.edgeImageSubList
                edgeSubSize = this@DFloatingButtonAttributes.edgeSubSize
                edgeMode = this@DFloatingButtonAttributes.edgeMode
                buttonPaddingTop = this@DFloatingButtonAttributes.buttonPaddingTop
                buttonPaddingBottom = this@DFloatingButtonAttributes.buttonPaddingBottom
            }
        }
    }

    override fun setAttributes(_attributes: JSONObject) {
        super.setAttributes(_attributes)

        for (key in _attributes.keys()) {
            // Keys come from keys(), so get always finds them; numbers become their decimal text
            // and a JSON null becomes the text "null".
            val keyVal = _attributes.get(key).toString()
            // Keys not named below are skipped here, which leaves keys meant for the parent class
            // to the super call above.
            when (key) {
                "itemSpace" -> itemSpace = keyVal
                "buttonSize" -> buttonSize = ArrayList(keyVal.split("|"))
                "buttonPosition" -> buttonPosition = ArrayList(keyVal.split("|"))
                "id" -> _setIdD(keyVal)
                "normalImage" -> normalImage = keyVal
                "extendImage" -> extendImage = keyVal
                "draggable" -> draggable = Util.convertStringToBoolean(keyVal)
                "edgeMode" -> edgeMode = Util.convertStringToBoolean(keyVal)
                "edgeImageLeftList" -> edgeImageLeftList = ArrayList(keyVal.split("|"))
                "edgeImageRightList" -> edgeImageRightList = ArrayList(keyVal.split("|"))
                "edgeImageSubList" -> edgeImageSubList = ArrayList(keyVal.split("|"))
                "edgeSubSize" -> edgeSubSize = ArrayList(keyVal.split("|"))
                "buttonPaddingTop" -> buttonPaddingTopD = keyVal
                "buttonPaddingBottom" -> buttonPaddingBottomD = keyVal
            }
        }
    }
}
