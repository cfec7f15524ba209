/*
 * Holds the attribute set of one component: dimensions, spacing, borders, shadow, flex,
 * background, text and formatter settings. setAttributes reads a JSONObject key by key, turning
 * every value into a string first. Some keys are converted into typed fields at once, while many
 * are only kept as raw strings in fields ending in D. Nested "style" text is handed to the DStyle
 * instance, and the background image list is also written into that style. copyTo moves most of
 * these values onto another instance, rebuilding some value objects and sharing the rest by
 * reference.
 */
package com.obvatro.component.attributes

import com.obvatro.common.Util
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LineBreakEnum
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import org.json.JSONObject

/**
 * The no-argument constructor leaves comp null; only the secondary constructor links a component.
 * Every field starts at a default, so anything absent from the JSON keeps that default.
 */
open class DBaseAttributes() {
    var tagId: String? = null
    var enable = true
    var visible = true
    var caption = ""
    var captionD: String? = null
    var opacity: DValue? = null
    var opacityD: String? = null
    /**
     * Width and height start at 0 in HTML_PT with an empty string part, and copyTo hands these to
     * the DWidthHeight constructor rather than passing the reference.
     */
    var width = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var height = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var minWidth = DValue.initValue();
    /**
     * The maximums start at Int.MAX_VALUE converted to Float, which rounds 2147483647 to
     * 2147483648f, while the minimums use DValue.initValue() with no argument.
     */
    var maxWidth = DValue.initValue(Int.MAX_VALUE.toFloat())
    var minHeight = DValue.initValue()
    var maxHeight = DValue.initValue(Int.MAX_VALUE.toFloat())
    var minFontSize: DValue? = null
    var maxFontSize: DValue? = null
    var marginLeft = DValue.initValue()
    var marginTop = DValue.initValue()
    var marginRight = DValue.initValue()
    var marginBottom = DValue.initValue()
    var paddingLeft = DValue.initValue()
    var paddingTop = DValue.initValue()
    var paddingRight = DValue.initValue()
    var paddingBottom = DValue.initValue()
    var borderLeftWidth = DValue.initValue()
    var borderTopWidth = DValue.initValue()
    var borderRightWidth = DValue.initValue()
    var borderBottomWidth = DValue.initValue()
    /**
     * copyTo passes this list by reference, so source and destination hold the same ArrayList.
     */
    var borderColorArray: ArrayList<String> = arrayListOf()
    var borderLeftColor = 0
    var borderTopColor = 0
    var borderRightColor = 0
    var borderBottomColor = 0
    var borderRadius = DValue.initValue()
    var borderBottomLeftRadius = DValue.initValue()
    var borderBottomRightRadius = DValue.initValue()
    var borderTopLeftRadius = DValue.initValue()
    var borderTopRightRadius = DValue.initValue()
    var borderStyle = ""
    var shadowOffsetX = DValue.initValue()
    var shadowOffsetY = DValue.initValue()
    var shadowRadius = DValue.initValue()
    var shadowColor = 0
    var flexGrow = 0f
    var flexShrink: Float = 1f;
    /**
     * flexBasis starts at -1 in PERCENT, and alignSelf below starts at -1.
     */
    var flexBasis = DValue(DValue.UnitType.PERCENT, -1f, "")
    var alignSelf: Int = -1;
    var order: Int = 1;
    var backgroundColor: Int = 0;
    var backgroundImageList: ArrayList<String>? = null
    var backgroundImagePath = ""
    var backgroundSize = ""
    var backgroundPosition = ""
    var bgNinePatch: Boolean = false
    var absolute = false
    var absoluteLeft: DValue? = null
    var absoluteTop: DValue? = null
    var absoluteRight: DValue? = null
    var absoluteBottom: DValue? = null
    var zIndex: Int = 0;
    var dateFormatter = ""
    var numberFormatter = ""
    var numberMultiple = ""
    var customFormatter = ""
    var colorFormatter = ""
    var signFormatter = ""
    /**
     * Filled from the "key" entry by setAttributes and passed on by copyTo.
     */
    var keyD = ""
    var formatterDefaultValue = ""
    /**
     * Starts at Integer.MAX_VALUE, and the "maxLine" entry falls back to the same value.
     */
    var maxLine = Integer.MAX_VALUE
    /**
     * In this class, setAttributes writes the raw string for lineBreak, lineSpacing, innerHtml,
     * formatter, textAlpha and pointNum only into their D fields, leaving the typed fields next to
     * them at their defaults. "autofit" is the exception: it sets both autofitD and autoFit.
     */
    var autofitD: String? = null
    var autoFit = false
    var lineBreakD: String? = null
    var lineBreak: LineBreakEnum = LineBreakEnum.ELLIPSIS_NON
    var lineSpacingD: String? = null
    var lineSpacing: DValue = DValue.initValue(10f)
    var fontSizeD: String? = null
    var fontSize: DValue = DValue.initValue(10f)
    var fontWeight: NormaBoldItalic = NormaBoldItalic.NORMAL
    var textAlign: LeftCenterRight = LeftCenterRight.LEFT
    var formatterD: String? = null
    var formatter: Int = 0
    var innerHtmlD: String? = null
    var innerHtml: Boolean = false
    var letterSpacing: DValue = DValue.initValue()
    var fontStyle = NormaBoldItalic.NORMAL
    var textDecoration = NoneUndrLine.NONE
    var textAlphaD: String? = null
    var textAlpha: Float = 1f
    /**
     * Filled from the keys "placeHolderText", "placeHolderColor", "placeHolderSize" and
     * "placeHolderWeight", spelled with a capital H.
     */
    var _placeholderText: String? = null
    var _placeholderColor: String? = null
    var _placeholderSize: String? = null
    var _placeholderWeight: String = ""
    var onImg: ArrayList<String>? = null
    var offImg: ArrayList<String>? = null
    var isEmptyWidth = false
    var isEmptyHeight = false
    var layoutChangeCheckD: String? = null
    var layoutChangeCheck: Boolean = false
    var focusGroup: ArrayList<String> = arrayListOf()
    var isSelected: Boolean = false
    var useClickEventD: String? = null
    var useFlickingEvent: Boolean = false
    var delayLoading: Boolean = false
    var pointNum: Int = 0
    var pointNumD: String? = null
    var text: String? = null
    var useLongClickEventD: String? = null
    var useLongClickEvent: Boolean = false
    var useClickEvent = false
    var useLengthBasedFontSize = false
    /**
     * Default 10, which is also used when the "lengthBasedFontLimit" value is not a valid Int, for
     * example "abc".
     */
    var lengthBasedFontLimit: Int = 10
    /**
     * Built by setLengthBasedFontLimitsD, and kept null until that runs.
     */
    var lengthBasedFontLimits: ArrayList<Int>? = null
    var lengthBasedFontScales: ArrayList<String>? = null
    var lengthBasedFontAutofit = false
    var divParent = false
    var viewIdD: Int = -1
    var componentIdD: Int = -1

    /**
     * Set only through the secondary constructor; copyTo does not transfer it.
     */
    var comp: DCommonCompProtocol? = null
    /**
     * Holds the exact JSONObject last passed to setAttributes, and copyTo gives the destination
     * the same object.
     */
    var attributesData: JSONObject = JSONObject()
    /**
     * Filled through the "style" key in setAttributes and by setBackgroundImageListD; copied with
     * its own copyTo.
     */
    var style: DStyle = DStyle()

    /**
     * Delegates to the primary constructor first, so all field defaults are in place before comp
     * is set.
     */
    constructor(_comp: DCommonCompProtocol) : this() {
        comp = _comp
    }

    /**
     * Copies onto _dest, but not every field. comp, order, borderStyle, minFontSize, maxFontSize,
     * delayLoading, divParent, the click and flicking flags, the ids ending in D, and the raw D
     * strings other than keyD are left untouched. Sizes, margins, paddings, borders, radii,
     * shadows, flexBasis and fontSize are rebuilt through the DValue or DWidthHeight constructor.
     * Everything else, including opacity, the absolute offsets, letterSpacing, lineSpacing and all
     * lists, is assigned by reference.
     */
    open fun copyTo(_dest: DBaseAttributes) {
        // Style goes first and through DStyle.copyTo, so _dest keeps its own DStyle object.
        style.copyTo(_dest.style)
        _dest.attributesData = attributesData
        _dest.enable = enable;
        _dest.visible = visible;
        _dest.caption = caption;
        _dest.opacity = opacity;
        _dest.width = DWidthHeight(width);
        _dest.height = DWidthHeight(height);
        _dest.minWidth = DValue(minWidth);
        _dest.maxWidth = DValue(maxWidth);
        _dest.minHeight = DValue(minHeight);
        _dest.maxHeight = DValue(maxHeight);
        _dest.marginLeft = DValue(marginLeft);
        _dest.marginTop = DValue(marginTop);
        _dest.marginRight = DValue(marginRight);
        _dest.marginBottom = DValue(marginBottom);
        _dest.paddingLeft = DValue(paddingLeft);
        _dest.paddingTop = DValue(paddingTop);
        _dest.paddingRight = DValue(paddingRight);
        _dest.paddingBottom = DValue(paddingBottom);
        _dest.borderLeftWidth = DValue(borderLeftWidth);
        _dest.borderTopWidth = DValue(borderTopWidth);
        _dest.borderRightWidth = DValue(borderRightWidth);
        _dest.borderBottomWidth = DValue(borderBottomWidth);
        _dest.borderLeftColor = borderLeftColor;
        _dest.borderTopColor = borderTopColor;
        _dest.borderRightColor = borderRightColor;
        _dest.borderBottomColor = borderBottomColor;
        _dest.borderRadius = DValue(borderRadius);
        _dest.borderBottomLeftRadius = DValue(borderBottomLeftRadius);
        _dest.borderBottomRightRadius = DValue(borderBottomRightRadius);
        _dest.borderTopLeftRadius = DValue(borderTopLeftRadius);
        _dest.borderTopRightRadius = DValue(borderTopRightRadius);
        _dest.shadowOffsetX = DValue(shadowOffsetX);
        _dest.shadowOffsetY = DValue(shadowOffsetY);
        _dest.shadowRadius = DValue(shadowRadius);
        _dest.shadowColor = shadowColor;
        _dest.borderColorArray = borderColorArray
        _dest.flexGrow = flexGrow;
        _dest.flexShrink = flexShrink;
        _dest.flexBasis = DValue(flexBasis);
        _dest.alignSelf = alignSelf;
        _dest.backgroundColor = backgroundColor;
        _dest.backgroundImagePath = backgroundImagePath;
        _dest.backgroundSize = backgroundSize;
        _dest.backgroundPosition = backgroundPosition;
        _dest.bgNinePatch = bgNinePatch
        _dest.absolute = absolute;
        _dest.absoluteLeft = absoluteLeft;
        _dest.absoluteTop = absoluteTop;
        _dest.absoluteRight = absoluteRight;
        _dest.absoluteBottom = absoluteBottom;
        _dest.zIndex = zIndex;
        _dest.dateFormatter = dateFormatter;
        _dest.numberFormatter = numberFormatter;
        _dest.numberMultiple = numberMultiple;
        _dest.customFormatter = customFormatter;
        _dest.colorFormatter = colorFormatter;
        _dest.signFormatter = signFormatter;
        _dest.formatterDefaultValue = formatterDefaultValue;
        _dest.tagId = tagId;
        _dest.text = text;
        _dest.fontSize = DValue(fontSize);
        _dest.fontWeight = fontWeight;
        _dest.textAlign = textAlign;
        _dest.formatter = formatter;
        _dest.pointNum = pointNum;
        _dest.innerHtml = innerHtml;
        // letterSpacing and lineSpacing are assigned directly, unlike fontSize just above, so both
        // instances refer to the same DValue.
        _dest.letterSpacing = letterSpacing;
        _dest.fontStyle = fontStyle;
        _dest.textDecoration = textDecoration;
        _dest.textAlpha = textAlpha;
        _dest.maxLine = maxLine;
        _dest.autoFit = autoFit;
        _dest.lineBreak = lineBreak;
        _dest.lineSpacing = lineSpacing;
        _dest.keyD = keyD;
        _dest.isEmptyWidth = isEmptyWidth
        _dest.isEmptyHeight = isEmptyHeight
        _dest._placeholderText = _placeholderText
        _dest._placeholderColor = _placeholderColor
        _dest._placeholderSize = _placeholderSize
        _dest._placeholderWeight = _placeholderWeight
        // These lists are shared, not rebuilt; changing an element through either instance shows
        // up in both.
        _dest.backgroundImageList = backgroundImageList
        _dest.onImg = onImg
        _dest.offImg = offImg
        _dest.layoutChangeCheck = layoutChangeCheck
        _dest.focusGroup = focusGroup
        _dest.isSelected = isSelected
        _dest.useLengthBasedFontSize = useLengthBasedFontSize
        _dest.lengthBasedFontLimit = lengthBasedFontLimit
        _dest.lengthBasedFontLimits = lengthBasedFontLimits
        _dest.lengthBasedFontScales = lengthBasedFontScales
        _dest.lengthBasedFontAutofit = lengthBasedFontAutofit
    }

    /**
     * Returns "" when no id has been set.
     */
    fun getIdD(): String {
        return tagId ?: ""
    }

    /**
     * Unknown keys fall through the when and are ignored. Keys not present in _attributes leave
     * their fields as they were, so calling this twice merges the two objects. A later call
     * changes only the keys it contains.
     */
    open fun setAttributes(_attributes: JSONObject) {
        // The reference is stored before parsing, so it is replaced even if parsing throws partway
        // through.
        attributesData = _attributes;
        val keySet = _attributes.keys()
        keySet.forEach {
            val str = it ?: ""
            // Every value becomes text first. A JSON true becomes "true", the number 3 becomes
            // "3", and JSONObject.NULL becomes "null".
            val pv = _attributes.get(it)?.toString() ?: ""
            when (str) {
                "lineBreak" -> lineBreakD = pv
                "lineSpacing" -> lineSpacingD = pv
                "id" -> setIdD(_id = pv)
                "text" -> text = pv
                "enable" -> {
                    // enable, visible and the other flags that use Util.convertStringToBoolean
                    // pass false as the second argument.
                    enable = Util.convertStringToBoolean(pv, false)
                }

                "visible" -> visible = Util.convertStringToBoolean(pv, false)

                "caption" -> caption = pv

                "autofit" -> {
                    autofitD = pv;
                    // Kotlin's String.toBoolean is true only for "true" in any case, so "1" or
                    // "yes" gives false.
                    autoFit = pv.toBoolean();
                }

                "innerHtml" -> innerHtmlD = pv
                "style" -> {
                    // The value is re-parsed as JSON text. A nested object survives the round trip
                    // through toString, but text that is not a JSON object throws JSONException.
                    // That stops the loop for all remaining keys.
                    val styleElem = JSONObject(pv)
                    style.setStyle(styleElem)
                }

                "layoutChangeCheck" -> layoutChangeCheckD = pv
                "backgroundImageList" -> setBackgroundImageListD(_value = pv)
                "useClickEvent" -> useClickEventD = pv
                "useLongClickEvent" -> useLongClickEventD = pv
                "textAlpha" -> textAlphaD = pv
                "pointNum" -> pointNumD = pv
                "key" -> keyD = pv
                "delayLoading" -> delayLoading = pv.toBoolean()
                "useFlickingEvent" -> {
                    useFlickingEvent = Util.convertStringToBoolean(pv, false)
                }

                "isSelected" -> {
                    isSelected = Util.convertStringToBoolean(pv, false)
                }

                "useLengthBasedFontSize" -> {
                    useLengthBasedFontSize = Util.convertStringToBoolean(pv, false)
                }

                "lengthBasedFontLimit" -> lengthBasedFontLimit = pv.toIntOrNull() ?: 10
                "lengthBasedFontLimits" -> setLengthBasedFontLimitsD(_value = pv)
                "lengthBasedFontAutofit" -> {
                    lengthBasedFontAutofit = Util.convertStringToBoolean(pv, false)
                }

                "lengthBasedFontScales" -> setLengthBasedFontScalesD(_value = pv)
                "maxLine" -> maxLine = Util.convertStringToInt(pv, Int.MAX_VALUE)!!
                "focusGroup" -> {
                    // Splitting "a|b" gives ["a", "b"], and an empty value gives a one-element
                    // list holding "". onImg and offImg below split the same way.
                    focusGroup = ArrayList(pv.split("|"))
                }

                "dateFormatter" -> dateFormatter = pv
                "numberFormatter" -> numberFormatter = pv
                "numberMultiple" -> numberMultiple = pv
                "customFormatter" -> {
                    customFormatter = pv
                }

                "colorFormatter" -> colorFormatter = pv
                "signFormatter" -> signFormatter = pv
                "formatterDefaultValue" -> {
                    formatterDefaultValue = pv
                }

                "formatter" -> formatterD = pv
                "maxFontSize" -> maxFontSize = DValue.createWithString(pv, DValue.UnitType.HTML_PT, 0f)
                "minFontSize" -> minFontSize = DValue.createWithString(pv, DValue.UnitType.HTML_PT, 0f)
                "onImg" -> {
                    onImg = ArrayList(pv.split("|"))
                }

                "offImg" -> {
                    offImg = ArrayList(pv.split("|"))
                }

                "divParent" -> divParent = Util.convertStringToBoolean(pv, false)

                "placeHolderText" -> _placeholderText = pv
                "placeHolderColor" -> _placeholderColor = pv
                "placeHolderSize" -> _placeholderSize = pv
                "placeHolderWeight" -> _placeholderWeight = pv
                "bgNinePatch" -> {
                    // Uses Kotlin toBoolean, like "autofit" and "delayLoading", rather than
                    // Util.convertStringToBoolean.
                    bgNinePatch = pv.toBoolean();
                }
            }
        }
    }

    /**
     * Used by setAttributes for the "id" key; getIdD reads the value back.
     */
    fun setIdD(_id: String) {
        tagId = _id
    }

    // Entries: normal, pressed, disabled background image, separated by "|"
    fun setBackgroundImageListD(_value: String) {
        // The list keeps every segment, empty ones included, so "a.png||c.png" stores three
        // entries.
        backgroundImageList = ArrayList(_value.split("|"))
        // getOrNull skips missing positions. "a.png|b.png" sets the normal and pressed images and
        // leaves the disabled image in style unchanged.
        backgroundImageList?.getOrNull(0)?.let {
            style.backgroundImageD = it
            // The first entry is stored twice: in the style and in backgroundImagePath, which
            // copyTo passes on.
            backgroundImagePath = it;
        };

        backgroundImageList?.getOrNull(1)?.let {
            style.backgroundImagePressedD = it
        }
        backgroundImageList?.getOrNull(2)?.let {
            style.backgroundImageDisabledD = it
        }
    }

    /**
     * These setters write the same fields that setAttributes fills from the matching keys, so
     * whichever runs last decides the value.
     */
    fun setNumberMultipleD(_multiple: String) {
        numberMultiple = _multiple;
    }

    fun setNumberFormatterD(_fomatter: String) {
        numberFormatter = _fomatter;
    }

    fun setDateFormatterD(_fomatter: String) {
        dateFormatter = _fomatter;
    }

    fun setCustomFormatterD(_fomatter: String) {
        customFormatter = _fomatter;
    }

    fun setColorFormatterD(_fomatter: String) {
        colorFormatter = _fomatter;
    }

    fun setSignFormatterD(_fomatter: String) {
        signFormatter = _fomatter;
    }

    fun setFormatterDefaultValueD(_value: String) {
        formatterDefaultValue = _value;
    }

    fun setLengthBasedFontLimitsD(_value: String) {
        // Segments that are not integers are dropped, so "10|x|20" gives [10, 20], two entries
        // from three segments, and "" gives an empty list.
        val values: List<Int> = _value.split("|").mapNotNull { it.toIntOrNull() };
        lengthBasedFontLimits = ArrayList(values);
    }

    fun setLengthBasedFontScalesD(_value: String) {
        // Scales stay as strings without any number check, so "1|0.8" gives ["1", "0.8"].
        lengthBasedFontScales = ArrayList(_value.split("|"))
    }
}
