/*
 * Holds a select component's attributes as typed fields with defaults, plus a JSON loader and a
 * copy routine. setAttributes first lets DBaseAttributes read the object, then walks every key and
 * stores the value's string form in a matching nullable ...D field. It leaves the typed fields at
 * their defaults, except disableTextColor, which is converted at once. copyTo likewise runs the
 * base copy first, then moves the typed fields (not the ...D strings) when the destination is also
 * a DSelectAttributes. Apart from its own fields, the class only changes the inherited style,
 * through setDisableTextColorFnc.
 */
package com.obvatro.component.attributes

import android.graphics.Color
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LeftRight
import com.obvatro.component.common.type.TopMiddleBottom
import org.json.JSONObject

open class DSelectAttributes : DBaseAttributes {

    var iconImg: String = ""
    var iconSelectedImg: String = ""
    var iconWidth: DValue = DValue.initValue()
    var iconHeight: DValue = DValue.initValue()
    var iconMargin: DValue = DValue.initValue()
    var iconFrameWidth: DValue = DValue.initValue()
    var iconAlign: LeftRight = LeftRight.RIGHT
    /**
     * Starts at -1 and setAttributes does not change it: a JSON "selectedIndex" of 2 only sets
     * selectedIndexD to "2", and this field stays -1.
     */
    var selectedIndex: Int = -1
    /**
     * Null until assigned, unlike placeholderColor below, which starts at Color.LTGRAY.
     */
    var selectedColor: Int? = null
    var selectedBackgroundImageList: List<String> = arrayListOf()
    /**
     * Null until assigned, so reading this or groupShowCount needs a null check.
     */
    var itemShowCount: Int? = null
    var groupShowCount: Int? = null
    var placeholderText: String = ""
    var placeholderColor: Int = Color.LTGRAY
    var placeholderTextAlign: LeftCenterRight = LeftCenterRight.LEFT
    var placeholderVerticalAlign: TopMiddleBottom = TopMiddleBottom.MIDDLE
    var placeholderWeight: String = ""
    var enablePopup: Boolean = false
    var iconImageList: List<String> = arrayListOf()
    var iconImagePosition: List<String> = arrayListOf()
    /**
     * Unlike the other lists, this one is declared as a mutable ArrayList. copyTo hands the
     * destination the same instance, so an element added through either object shows up in both.
     */
    var groupIconImageList: ArrayList<String> = arrayListOf()
    var groupIconImagePosition: List<String> = arrayListOf()
    var groupIconImageSize: List<String> = arrayListOf()
    var optionIconImageList: List<String> = arrayListOf()
    var optionIconImagePosition: List<String> = arrayListOf()
    var optionIconImageSize: List<String> = arrayListOf()
    var iconImageSize: List<String> = arrayListOf()
    var listPositionY: DValue = DValue.initValue()
    var useParentDiv: Boolean = false
    var mainBackgroundImageList: List<String> = arrayListOf()
    var listBackgroundimage: List<String> = arrayListOf()
    var symbolIconImg: String = ""
    var optionImageList: List<String> = arrayListOf()
    var groupOptionImageList: List<String> = arrayListOf()
    var useButtonCombo: Boolean = false
    var enableButtonCombo: Boolean = false
    var buttonComboImage: List<String> = arrayListOf()
    /**
     * This is the only typed field that setAttributes fills, through setDisableTextColorFnc; it
     * stays null if the JSON has no "disableTextColor" key.
     */
    var disableTextColor: Int? = null
    var listAlign: LeftRight = LeftRight.LEFT
    var listWidth: DValue = DValue.initValue()
    var groupSelectIndex: List<String> = arrayListOf()
    var selectOptionCenter: Boolean = false
    var selectOptionVisible: Boolean = true
    var listScrollTop: Boolean = false
    var maxPinCount: Int? = null
    var useAnimation: Boolean = false
    var animationDuration: String = ""
    /**
     * Starts at 0f; setAttributes stores the JSON value only in bgOpacityD as a string.
     */
    var bgOpacity: Float = 0f

    /**
     * Both constructors leave every field below at its initializer; only the base class sees the
     * component passed to the second one.
     */
    constructor()

    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /** Called on a configuration change; DSelect's own attributes forward it to the select. */
    open fun onConfigChange() {}

    /**
     * Only the typed fields are moved across; the raw ...D strings stay on the source object.
     */
    override fun copyTo(_dest: DBaseAttributes) {
        super.copyTo(_dest)
        // When _dest is some other DBaseAttributes, only the base-class fields set by super.copyTo
        // reach it.
        if (_dest is DSelectAttributes) {
            val selectAttributes = _dest

            selectAttributes.iconImg = this.iconImg
            selectAttributes.iconSelectedImg = this.iconSelectedImg
            // These four DValue fields are passed through the DValue constructor. The other
            // DValue fields below are assigned directly.
            selectAttributes.iconWidth = DValue(this.iconWidth)
            selectAttributes.iconHeight = DValue(this.iconHeight)
            selectAttributes.iconMargin = DValue(this.iconMargin)
            selectAttributes.iconFrameWidth = DValue(this.iconFrameWidth)
            selectAttributes.iconAlign = this.iconAlign
            selectAttributes.selectedIndex = this.selectedIndex
            selectAttributes.selectedColor = this.selectedColor
            // Lists are assigned by reference, so source and destination hold the same list
            // objects after the copy.
            selectAttributes.selectedBackgroundImageList = this.selectedBackgroundImageList
            selectAttributes.itemShowCount = this.itemShowCount
            selectAttributes.groupShowCount = this.groupShowCount
            selectAttributes.placeholderText = this.placeholderText
            selectAttributes.placeholderColor = this.placeholderColor
            selectAttributes.placeholderTextAlign = this.placeholderTextAlign
            selectAttributes.placeholderVerticalAlign = this.placeholderVerticalAlign
            selectAttributes.placeholderWeight = this.placeholderWeight
            selectAttributes.enablePopup = this.enablePopup
            selectAttributes.iconImageList = this.iconImageList
            selectAttributes.iconImagePosition = this.iconImagePosition
            selectAttributes.groupIconImageList = this.groupIconImageList
            selectAttributes.groupIconImagePosition = this.groupIconImagePosition
            selectAttributes.groupIconImageSize = this.groupIconImageSize
            selectAttributes.optionIconImageList = this.optionIconImageList
            selectAttributes.optionIconImagePosition = this.optionIconImagePosition
            selectAttributes.optionIconImageSize = this.optionIconImageSize
            selectAttributes.iconImageSize = this.iconImageSize
            // Plain assignment, so both objects point to the same DValue instance; the same holds
            // for listWidth.
            selectAttributes.listPositionY = this.listPositionY
            selectAttributes.useParentDiv = this.useParentDiv
            selectAttributes.mainBackgroundImageList = this.mainBackgroundImageList
            selectAttributes.listBackgroundimage = this.listBackgroundimage
            selectAttributes.symbolIconImg = this.symbolIconImg
            selectAttributes.optionImageList = this.optionImageList
            selectAttributes.groupOptionImageList = this.groupOptionImageList
            selectAttributes.useButtonCombo = this.useButtonCombo
            selectAttributes.enableButtonCombo = this.enableButtonCombo
            selectAttributes.buttonComboImage = this.buttonComboImage
            selectAttributes.disableTextColor = this.disableTextColor
            selectAttributes.listAlign = this.listAlign
            selectAttributes.listWidth = this.listWidth
            selectAttributes.groupSelectIndex = this.groupSelectIndex
            selectAttributes.selectOptionCenter = this.selectOptionCenter
            selectAttributes.selectOptionVisible = this.selectOptionVisible
            selectAttributes.listScrollTop = this.listScrollTop
            selectAttributes.maxPinCount = this.maxPinCount
            selectAttributes.useAnimation = this.useAnimation
            selectAttributes.animationDuration = this.animationDuration
            selectAttributes.bgOpacity = this.bgOpacity
        }

    }

    override fun setAttributes(_attributes: JSONObject) {
        // The base class reads the object first, so a key that both classes handle is processed by
        // the base before this loop sees it.
        super.setAttributes(_attributes)

        // Every key comes from the object's own keys() iterator, so the lookup below always finds
        // an entry; the keys arrive in whatever order the iterator gives.
        val iter = _attributes.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            // Any JSON type is reduced to its string form: the number 3 becomes "3", true becomes
            // "true", an array becomes its JSON text such as ["a","b"], and a JSON null becomes
            // "null".
            val value = _attributes[key].toString()

            // Keys not listed here are skipped by this loop. A repeated key cannot occur, because
            // the keys come from a JSONObject. The JSON key "selectedBackgroundImage" fills
            // selectedBackgroundImageD, not a field named after selectedBackgroundImageList.
            when (key) {
                "iconImg" -> iconImgD = value
                "iconSelectedImg" -> iconSelectedImgD = value
                "iconWidth" -> iconWidthD = value
                "iconHeight" -> iconHeightD = value
                "iconMargin" -> iconMarginD = value
                "iconFrameWidth" -> iconFrameWidthD = value
                "iconAlign" -> iconAlignD = value
                "selectedIndex" -> selectedIndexD = value
                "selectedColor" -> selectedColorD = value
                "selectedBackgroundImage" -> selectedBackgroundImageD = value
                "itemShowCount" -> itemShowCountD = value
                "groupShowCount" -> groupShowCountD = value
                "placeholderText" -> placeholderTextD = value
                "placeholderColor" -> placeholderColorD = value
                "placeholderTextAlign" -> placeholderTextAlignD = value
                "placeholderVerticalAlign" -> placeholderVerticalAlignD = value
                "placeholderWeight" -> placeholderWeightD = value
                "enablePopup" -> enablePopupD = value
                "iconImageList" -> iconImageListD = value
                "iconImagePosition" -> iconImagePositionD = value
                "groupIconImageList" -> groupIconImageListD = value
                "groupIconImagePosition" -> groupIconImagePositionD = value
                "groupIconImageSize" -> groupIconImageSizeD = value
                "optionIconImageList" -> optionIconImageListD = value
                "optionIconImagePosition" -> optionIconImagePositionD = value
                "optionIconImageSize" -> optionIconImageSizeD = value
                "iconImageSize" -> iconImageSizeD = value
                "listPositionY" -> listPositionYD = value
                "useParentDiv" -> useParentDivD = value
                "mainBackgroundImageList" -> mainBackgroundImageListD = value
                "useAnimation" -> useAnimationD = value
                "listBackgroundimage" -> listBackgroundimageD = value
                "symbolIconImg" -> symbolIconImgD = value
                "optionImageList" -> optionImageListD = value
                "groupOptionImageList" -> groupOptionImageListD = value
                "useButtonCombo" -> useButtonComboD = value
                "enableButtonCombo" -> enableButtonComboD = value
                "buttonComboImage" -> buttonComboImageD = value
                "disableTextColor" -> setDisableTextColorFnc(value)
                "listAlign" -> listAlignD = value
                "listWidth" -> listWidthD = value
                "groupSelectIndex" -> groupSelectIndexD = value
                "selectOptionCenter" -> selectOptionCenterD = value
                "selectOptionVisible" -> selectOptionVisibleD = value
                "listScrollTop" -> listScrollTopD = value
                "maxPinCount" -> maxPinCountD = value
                "animationDuration" -> animationDurationD = value
                "bgOpacity" -> bgOpacityD = value
            }
        }
    }

    /**
     * Each ...D field stays null until a JSON object passed to setAttributes contains the matching
     * key. After that it holds the last string stored, and a later call without that key does not
     * reset it.
     */
    var iconImgD: String? = null
    var iconSelectedImgD: String? = null
    var iconWidthD: String? = null
    var iconHeightD: String? = null
    var iconMarginD: String? = null
    var iconFrameWidthD: String? = null
    var iconAlignD: String? = null
    var selectedIndexD: String? = null
    var selectedColorD: String? = null
    /**
     * Filled from the JSON key "selectedBackgroundImage"; its typed counterpart is
     * selectedBackgroundImageList.
     */
    var selectedBackgroundImageD: String? = null
    var itemShowCountD: String? = null
    var groupShowCountD: String? = null
    var placeholderTextD: String? = null
    var placeholderColorD: String? = null
    var placeholderTextAlignD: String? = null
    var placeholderVerticalAlignD: String? = null
    var placeholderWeightD: String? = null
    var enablePopupD: String? = null
    var iconImageListD: String? = null
    var iconImagePositionD: String? = null
    var groupIconImageListD: String? = null
    var groupIconImagePositionD: String? = null
    var groupIconImageSizeD: String? = null
    var optionIconImageListD: String? = null
    var optionIconImagePositionD: String? = null
    var optionIconImageSizeD: String? = null
    var iconImageSizeD: String? = null
    var listPositionYD: String? = null
    var useParentDivD: String? = null
    var mainBackgroundImageListD: String? = null
    /**
     * Spelled with a lowercase "image", matching the JSON key "listBackgroundimage" and the field
     * listBackgroundimage.
     */
    var listBackgroundimageD: String? = null
    var symbolIconImgD: String? = null
    var optionImageListD: String? = null
    var groupOptionImageListD: String? = null
    var useButtonComboD: String? = null
    var enableButtonComboD: String? = null
    var buttonComboImageD: String? = null
    var listAlignD: String? = null
    var listWidthD: String? = null
    var groupSelectIndexD: String? = null
    var selectOptionCenterD: String? = null
    var selectOptionVisibleD: String? = null
    var listScrollTopD: String? = null
    var maxPinCountD: String? = null
    var useAnimationD: String? = null
    var animationDurationD: String? = null
    var bgOpacityD: String? = null


    /**
     * Stores the same input in two forms: the Int result of Util.convertRGBAStringToARGBInt in
     * disableTextColor, and the original string in the inherited style's colorArray.
     */
    fun setDisableTextColorFnc(_color: String) {
        disableTextColor = Util.convertRGBAStringToARGBInt(_color)
        // The raw string is passed here unchanged, not the Int computed on the line above.
        this.style.colorArray.setDisabled(_color)
    }
}
