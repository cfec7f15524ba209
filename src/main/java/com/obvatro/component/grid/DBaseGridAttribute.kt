/*
 * Holds grid configuration and converts it to and from JSON. apply() first merges the three nested
 * values (header, row list, realtime), then walks every key of the same object. It turns each
 * value into text and parses that text per field, so JSON numbers, booleans and strings all reach
 * a field the same way. Keys with no branch, including the three nested ones, do nothing.
 * toJsonObject() puts out scalars as strings, so its output goes back through the same text path;
 * apply() can change only fields whose keys are present, so repeated calls build on one another.
 */
package com.obvatro.component.grid

import com.obvatro.component.attributes.DDivAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import org.json.JSONArray
import org.json.JSONObject

/**
 * Grid settings: the header and row layouts, the realtime settings and the grid-wide options
 * that DGrid's setAttr*D/getAttr*D read and write. apply() merges a JSON object whose keys are
 * the field names (a missing key or a value of the wrong type keeps the field); toJsonObject()
 * writes the layouts and options back in a shape apply() reads.
 */
open class DBaseGridAttribute : DDivAttributes {
    constructor() : super()
    constructor(_comp: DCommonCompProtocol) : super(_comp)

    /**
     * Null until an apply() sees a headerAttr object; after that each such object is merged into
     * the same instance, and toJsonObject() leaves the key out while this is null.
     */
    var headerAttr: HeaderAttribute? = null
    /**
     * Replaced, not merged, whenever apply() gets a rowAttrList array; entries that are not JSON
     * objects are dropped, so an array holding one object and one number gives a list of one.
     */
    var rowAttrList: ArrayList<RowAttribute> = arrayListOf()
    /**
     * Never null; apply() merges into this instance rather than replacing it.
     */
    var realtimeAttr: RealtimeAttribute = RealtimeAttribute()

    /**
     * apply() sets the four counts only from text that parses as an Int: a JSON 5 arrives as "5"
     * and is taken, while 5.5 arrives as "5.5" and the old value stays.
     */
    var indexOfRowType: Int = -1
    var fixedRowCnt: Int = 0
    var maxRowCnt: Int = 0
    var maxCheckCount: Int = 0
    var stickyRowType: String? = null
    /**
     * apply() parses this and most other DWidthHeight keys with UnitType.PERCENT passed in, though
     * this starting value is built with HTML_PT.
     */
    var stickyRowVisibleHeight: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")

    /**
     * apply() sets every Boolean below with String.toBoolean(), so only text equal to "true",
     * ignoring case, gives true; any other value that is present, such as 1, "yes" or JSON null,
     * sets false instead of keeping the field.
     */
    var usingHeader: Boolean = true
    var usingHeaderData: Boolean = false
    var usingHorizontalScroll: Boolean = false
    var usingEditGrid: Boolean = false
    var editType: DGridDef.EditType = DGridDef.EditType.NORMAL
    var usingGroup: Boolean = false
    var reOrderCellFromGroup: Boolean = false
    var usingRowDivider: Boolean = false
    var usingPullToRefresh: Boolean = false
    /**
     * Replaced only by text that parses as a Long; apply() leaves 3000 in place for "3.5" or
     * "abc".
     */
    var pullToRefreshTimeout: Long = 3000
    var usingDetailEvent: Boolean = false
    var usingSrollResetByDataRefresh: Boolean = false
    var usingNoDataImage: Boolean = false
    var usingFocusRight: Boolean = false
    var usingRowFolding: Boolean = false
    var usingOnScrollEvent: Boolean = false
    var usingOnDragEvent: Boolean = false
    var usingMultiColumnSort: Boolean = false
    var usingRealtimeRowTypeChange: Boolean = false
    var usingLastRowBorder: Boolean = false
    var usingGroupIconImage: Boolean = false
    var isIgnoreHeaderChkBtn: Boolean = false
    var headerLongPressHapticEnable: Boolean = false
    var autoCloseSwipe: Boolean = false
    var autoClearGrid: Boolean = false
    var autoClearGridData: Boolean = false
    var useVerticalResizeEvent: Boolean = false
    var usingSwipeClamped: Boolean = false
    /**
     * Stays null until apply() sees swipeClampedWidth, which is parsed with PERCENT passed in.
     */
    var swipeClampedWidth: DWidthHeight? = null
    // ms during which a second click on a row's cell button is ignored; 0 or less lets every click through
    var clickDelayTime: Long = 0
    var itemSpace: String? = null

    /**
     * rowTouchEffect, selectedEffect, groupLayout and scrollBarColor change only when their
     * fromString returns non-null, so unknown text keeps the current value; editType takes
     * whatever DGridDef.EditType.fromType returns.
     */
    var rowTouchEffect: DGridDef.RowTouchEffect = DGridDef.RowTouchEffect.NONE
    var rowTouchEffectColor: DGridDef.DGridColor? = null
    var rowTouchBorderWidth: DValue? = null
    /**
     * For selectedEffectColorRes below, apply() stores a DGridColor when DGridUtil.isColorString
     * accepts the text and a DGridImage otherwise.
     */
    var selectedEffect: DGridDef.SelectedRowEffect = DGridDef.SelectedRowEffect.NONE
    // a DGridColor or a DGridImage
    var selectedEffectColorRes: Any? = null
    var selectedBorderWidth: DValue? = null
    var groupLayout: DGridDef.GroupLayout = DGridDef.GroupLayout.HORIZONTAL
    /**
     * The group lists, groupIconSize and the noData size, color and margin lists all come from
     * strings(), so a value of any type other than an array or a string sets them to null.
     */
    var groupIdList: Array<String>? = null
    var groupWidthList: Array<String>? = null
    var groupIconImage: DGridDef.DGridImage? = null
    var groupIconSize: Array<String>? = null

    /**
     * apply() stores any text here, including an empty string.
     */
    var foldingIdSep: String = "_"
    /**
     * foldingRowIdCol and foldingRowStateCol start at -1 and change only for text that parses as
     * an Int.
     */
    var foldingRowIdCol: Int = -1
    var foldingRowStateCol: Int = -1

    /**
     * totalColWidth starts at 100 percent and fixedColWidth at 0 percent; apply() parses both with
     * PERCENT passed in.
     */
    var totalColWidth: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.PERCENT, 100f, "100%")
    var fixedColWidth: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.PERCENT, 0f, "0%")
    /**
     * Starts as the first declared ScrollBarColor constant.
     */
    var scrollBarColor: DGridDef.ScrollBarColor = DGridDef.ScrollBarColor.values()[0]
    var scrollGradientWidth: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.PERCENT, 0f, "")
    var scrollGradientStartColor: DGridDef.DGridColor? = null
    var scrollGradientEndColor: DGridDef.DGridColor? = null
    var leftHeaderArrow: DGridDef.DGridImage? = null
    var rightHeaderArrow: DGridDef.DGridImage? = null
    var headerArrowWidth: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var headerArrowHeight: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var headerArrowMargin: DValue? = null

    var dividerColor: DGridDef.DGridColor? = null
    /**
     * apply() parses dividerWidth with HTML_PT passed in, unlike the PERCENT used for the other
     * widths it reads.
     */
    var dividerWidth: DWidthHeight? = null
    var dividerMargin: DValue? = null
    /**
     * A plain Int from DGridUtil.parseColor, unlike the DGridColor wrappers used for the other
     * colors; 0 until set.
     */
    var lastRowBorderColor: Int = 0
    var lastRowBorderWidth: DValue? = null

    var dragButtonImage: DGridDef.DGridImage? = null
    var dragButtonWidth: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    var dragButtonHeight: DWidthHeight = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
    /**
     * dragButtonMargin is the only DValue that apply() parses with a unit type passed in
     * (PERCENT); the others use the one-argument createWithString.
     */
    var dragButtonMargin: DValue? = null
    var dragButtonTopMargin: DValue? = null

    // swipe-to-reveal buttons (first and second) and the image laid over a row being dragged
    var swipeButtonColor: DGridDef.DGridColor? = null
    var swipeButtonImage: DGridDef.DGridImage? = null
    var swipeButtonImageWidth: DWidthHeight? = null
    var swipeButtonImageHeight: DWidthHeight? = null
    var swipeButtonRadius: Array<DValue>? = null
    var swipeButton2Color: DGridDef.DGridColor? = null
    var swipeButton2Image: DGridDef.DGridImage? = null
    var swipeButton2ImageWidth: DWidthHeight? = null
    var swipeButton2ImageHeight: DWidthHeight? = null
    var swipeButton2Radius: Array<DValue>? = null
    var rowOverlayImage: DGridDef.DGridImage? = null
    var rowOverlayImageWidth: DWidthHeight? = null
    var rowOverlayImageHeight: DWidthHeight? = null

    var noDataImage: DGridDef.DGridImage? = null
    var noDataImageSize: Array<String>? = null
    var noDataMsgText1: String? = null
    var noDataMsgText2: String? = null
    var noDataMsgSizeColor1: Array<String>? = null
    var noDataMsgSizeColor2: Array<String>? = null
    var noDataMsgMarginList: Array<String>? = null

    // script event names
    var onRowClick: String? = null
    /**
     * Each event name is stored as the value's text, unparsed, so a JSON number becomes its digits
     * and JSON null becomes the string "null".
     */
    var onRowLongClick: String? = null
    var onCheckClick: String? = null
    var onButtonClick: String? = null
    var onToggleClick: String? = null
    var onSwitchClick: String? = null
    var onInputChanged: String? = null
    var onColumnSort: String? = null
    var onColumnToggle: String? = null
    var onScroll: String? = null
    var onScrollEnd: String? = null
    var onDataRefresh: String? = null
    var onGridDataChanged: String? = null
    var onDragStart: String? = null
    var onDragEnd: String? = null
    var onResized: String? = null

    /**
     * Returns this so calls can chain. A nested value of the wrong JSON kind is ignored, leaving
     * headerAttr, rowAttrList and realtimeAttr as they were.
     */
    open fun apply(jsonObject: JSONObject): DBaseGridAttribute {
        (jsonObject.opt("headerAttr") as? JSONObject)?.let { headerAttr = (headerAttr ?: HeaderAttribute()).apply(it) }
        (jsonObject.opt("rowAttrList") as? JSONArray)?.let { list ->
            rowAttrList = ArrayList((0 until list.length()).mapNotNull { i -> (list.opt(i) as? JSONObject)?.let { RowAttribute().apply(it) } })
        }
        (jsonObject.opt("realtimeAttr") as? JSONObject)?.let { realtimeAttr.apply(it) }
        // Each key sets its own field, so the order in which keys() yields them does not change
        // the result.
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val v = jsonObject.opt(key)
            // An explicit JSON null arrives from opt() as JSONObject.NULL, whose text is "null";
            // that text is what the branches below then parse.
            val str = v?.toString() ?: continue
            // Ints and Longs go through toIntOrNull/toLongOrNull and are kept on failure, and enum
            // keys are kept when fromString gives null. Colors, images and sizes go through their
            // constructors or createWithString. List keys use strings(v), which takes the raw
            // value rather than its text. A key with no branch does nothing.
            when (key) {
                "indexOfRowType" -> str.toIntOrNull()?.let { indexOfRowType = it }
                "fixedRowCnt" -> str.toIntOrNull()?.let { fixedRowCnt = it }
                "maxRowCnt" -> str.toIntOrNull()?.let { maxRowCnt = it }
                "maxCheckCount" -> str.toIntOrNull()?.let { maxCheckCount = it }
                "stickyRowType" -> stickyRowType = str
                "stickyRowVisibleHeight" -> stickyRowVisibleHeight = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "usingHeader" -> usingHeader = str.toBoolean()
                "usingHeaderData" -> usingHeaderData = str.toBoolean()
                "usingHorizontalScroll" -> usingHorizontalScroll = str.toBoolean()
                "usingEditGrid" -> usingEditGrid = str.toBoolean()
                "editType" -> editType = DGridDef.EditType.fromType(str)
                "usingGroup" -> usingGroup = str.toBoolean()
                "reOrderCellFromGroup" -> reOrderCellFromGroup = str.toBoolean()
                "usingRowDivider" -> usingRowDivider = str.toBoolean()
                "usingPullToRefresh" -> usingPullToRefresh = str.toBoolean()
                "pullToRefreshTimeout" -> str.toLongOrNull()?.let { pullToRefreshTimeout = it }
                "usingDetailEvent" -> usingDetailEvent = str.toBoolean()
                "usingSrollResetByDataRefresh" -> usingSrollResetByDataRefresh = str.toBoolean()
                "usingNoDataImage" -> usingNoDataImage = str.toBoolean()
                "usingFocusRight" -> usingFocusRight = str.toBoolean()
                "usingRowFolding" -> usingRowFolding = str.toBoolean()
                "usingOnScrollEvent" -> usingOnScrollEvent = str.toBoolean()
                "usingOnDragEvent" -> usingOnDragEvent = str.toBoolean()
                "usingMultiColumnSort" -> usingMultiColumnSort = str.toBoolean()
                "usingRealtimeRowTypeChange" -> usingRealtimeRowTypeChange = str.toBoolean()
                "usingLastRowBorder" -> usingLastRowBorder = str.toBoolean()
                "usingGroupIconImage" -> usingGroupIconImage = str.toBoolean()
                "isIgnoreHeaderChkBtn" -> isIgnoreHeaderChkBtn = str.toBoolean()
                "headerLongPressHapticEnable" -> headerLongPressHapticEnable = str.toBoolean()
                "autoCloseSwipe" -> autoCloseSwipe = str.toBoolean()
                "autoClearGrid" -> autoClearGrid = str.toBoolean()
                "autoClearGridData" -> autoClearGridData = str.toBoolean()
                "useVerticalResizeEvent" -> useVerticalResizeEvent = str.toBoolean()
                "usingSwipeClamped" -> usingSwipeClamped = str.toBoolean()
                "swipeClampedWidth" -> swipeClampedWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "clickDelayTime" -> str.toLongOrNull()?.let { clickDelayTime = it }
                "itemSpace" -> itemSpace = str
                "rowTouchEffect" -> DGridDef.RowTouchEffect.fromString(str)?.let { rowTouchEffect = it }
                "rowTouchEffectColor" -> rowTouchEffectColor = DGridDef.DGridColor(str)
                "rowTouchBorderWidth" -> rowTouchBorderWidth = DValue.createWithString(str)
                "selectedEffect" -> DGridDef.SelectedRowEffect.fromString(str)?.let { selectedEffect = it }
                "selectedEffectColorRes" -> selectedEffectColorRes = if (DGridUtil.isColorString(str)) DGridDef.DGridColor(str) else DGridDef.DGridImage(str)
                "selectedBorderWidth" -> selectedBorderWidth = DValue.createWithString(str)
                "groupLayout" -> DGridDef.GroupLayout.fromString(str)?.let { groupLayout = it }
                "groupIdList" -> groupIdList = strings(v)
                "groupWidthList" -> groupWidthList = strings(v)
                "groupIconImage" -> groupIconImage = DGridDef.DGridImage(str)
                "groupIconSize" -> groupIconSize = strings(v)
                "foldingIdSep" -> foldingIdSep = str
                "foldingRowIdCol" -> str.toIntOrNull()?.let { foldingRowIdCol = it }
                "foldingRowStateCol" -> str.toIntOrNull()?.let { foldingRowStateCol = it }
                "totalColWidth" -> totalColWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "fixedColWidth" -> fixedColWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "scrollBarColor" -> DGridDef.ScrollBarColor.fromString(str)?.let { scrollBarColor = it }
                "scrollGradientWidth" -> scrollGradientWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "scrollGradientStartColor" -> scrollGradientStartColor = DGridDef.DGridColor(str)
                "scrollGradientEndColor" -> scrollGradientEndColor = DGridDef.DGridColor(str)
                "leftHeaderArrow" -> leftHeaderArrow = DGridDef.DGridImage(str)
                "rightHeaderArrow" -> rightHeaderArrow = DGridDef.DGridImage(str)
                "headerArrowWidth" -> headerArrowWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "headerArrowHeight" -> headerArrowHeight = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "headerArrowMargin" -> headerArrowMargin = DValue.createWithString(str)
                "dividerColor" -> dividerColor = DGridDef.DGridColor(str)
                "dividerWidth" -> dividerWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.HTML_PT)
                "dividerMargin" -> dividerMargin = DValue.createWithString(str)
                "lastRowBorderColor" -> lastRowBorderColor = DGridUtil.parseColor(str)
                "lastRowBorderWidth" -> lastRowBorderWidth = DValue.createWithString(str)
                "dragButtonImage" -> dragButtonImage = DGridDef.DGridImage(str)
                "dragButtonWidth" -> dragButtonWidth = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "dragButtonHeight" -> dragButtonHeight = DWidthHeight.createWithString(str, DWidthHeight.UnitType.PERCENT)
                "dragButtonMargin" -> dragButtonMargin = DValue.createWithString(str, DValue.UnitType.PERCENT)
                "dragButtonTopMargin" -> dragButtonTopMargin = DValue.createWithString(str)
                "noDataImage" -> noDataImage = DGridDef.DGridImage(str)
                "noDataImageSize" -> noDataImageSize = strings(v)
                "noDataMsgText1" -> noDataMsgText1 = str
                "noDataMsgText2" -> noDataMsgText2 = str
                "noDataMsgSizeColor1" -> noDataMsgSizeColor1 = strings(v)
                "noDataMsgSizeColor2" -> noDataMsgSizeColor2 = strings(v)
                "noDataMsgMarginList" -> noDataMsgMarginList = strings(v)
                "onRowClick" -> onRowClick = str
                "onRowLongClick" -> onRowLongClick = str
                "onCheckClick" -> onCheckClick = str
                "onButtonClick" -> onButtonClick = str
                "onToggleClick" -> onToggleClick = str
                "onSwitchClick" -> onSwitchClick = str
                "onInputChanged" -> onInputChanged = str
                "onColumnSort" -> onColumnSort = str
                "onColumnToggle" -> onColumnToggle = str
                "onScroll" -> onScroll = str
                "onScrollEnd" -> onScrollEnd = str
                "onDataRefresh" -> onDataRefresh = str
                "onGridDataChanged" -> onGridDataChanged = str
                "onDragStart" -> onDragStart = str
                "onDragEnd" -> onDragEnd = str
                "onResized" -> onResized = str
            }
        }
        return this
    }

    /**
     * Writes only some of the fields, each scalar as a string; applying the result to a fresh
     * object restores those and leaves every other field at its default, so usingHeaderData, for
     * one, comes back false.
     */
    open fun toJsonObject(): JSONObject {
        val json = JSONObject()
        headerAttr?.let { json.put("headerAttr", it.toJsonObject()) }
        // Always present, so applying this output replaces the target's list, with an empty list
        // when rowAttrList is empty.
        json.put("rowAttrList", JSONArray(rowAttrList.map { it.toJsonObject() }))
        json.put("realtimeAttr", realtimeAttr.toJsonObject())
        // Numbers go out as text such as "-1", which apply() turns back into -1 through
        // toIntOrNull.
        json.put("indexOfRowType", indexOfRowType.toString())
        json.put("fixedRowCnt", fixedRowCnt.toString())
        json.put("maxRowCnt", maxRowCnt.toString())
        json.put("maxCheckCount", maxCheckCount.toString())
        stickyRowType?.let { json.put("stickyRowType", it) }
        json.put("usingHeader", usingHeader.toString())
        json.put("usingHorizontalScroll", usingHorizontalScroll.toString())
        json.put("usingEditGrid", usingEditGrid.toString())
        // Enums go out as their type property.
        json.put("editType", editType.type)
        json.put("usingGroup", usingGroup.toString())
        json.put("rowTouchEffect", rowTouchEffect.type)
        json.put("selectedEffect", selectedEffect.type)
        json.put("groupLayout", groupLayout.type)
        return json
    }

    /**
     * Turns a list value into strings: each JSONArray element through getString, a String through
     * DGridUtil.parseArray, and any other value to null, so a JSON number under a list key clears
     * that field.
     */
    private fun strings(v: Any?): Array<String>? = when (v) {
        is JSONArray -> Array(v.length()) { v.getString(it) }
        is String -> DGridUtil.parseArray(v)
        else -> null
    }
}
