package com.obvatro.component

import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Grid component built on DDiv. Most setters below only store values on the grid attribute. The
 * edit type setter is the one that also pushes its change to an existing table view.
 */
class DGrid : DDiv() {

    /**
     * Stays null until setAutoCheckOnExceptionRowListD is called.
     */
    var arrAutoCheckOnExceptionRow : ArrayList<Int>? = null
    /**
     * Reset to null whenever the edit-grid flag is set.
     */
    var arrEditingRow   : ArrayList<Int>? = null
    var bIgnoreCheckEvent = false
    var bPlayingRowTouchEffect = false
    var bRetainGridData : Boolean = false
    var bTouchDown = false
    var vTableView : GridTableView? = null
    var bHorizontalScrollEnable = true
    var bVerticalScrollEnable = true

    fun setAttrDragButtonMarginD(_strMargin:String){
        DLog.d(this, "setAttrDragButtonMarginD() - $_strMargin")
        getGridAttribute().dragButtonMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT)
    }

    fun setAttrDragButtonWidthD(_strWidth: String) {
        DLog.d(this, "setAttrDragButtonWidthD() - $_strWidth")
        getGridAttribute().dragButtonWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrEditTypeD(_editType: String) {
        attrs().editType = DGridDef.EditType.fromType(_editType)
        // Only the edit type is applied straight away, by rebuilding the adapter of a table view
        // that already exists. If vTableView is still null, the value is only stored.
        this.vTableView?.let { updateTableAdapter(it, attrs().editType) }
    }

    fun setAttrFixedRowCountD(fixedRowCnt: Int) {
        DLog.d(this, "setAttrFixedRowCountD() $fixedRowCnt")
        getGridAttribute().fixedRowCnt = fixedRowCnt
    }

    fun setAttrGridContentWidthD(_strTotalColWidth: String, _strFixedColWidth: String) {
        DLog.d(this, "setAttrGridContentWidthD() $_strTotalColWidth $_strFixedColWidth")
        getGridAttribute().totalColWidth = DWidthHeight.createWithString(_strTotalColWidth, DWidthHeight.UnitType.PERCENT)
        getGridAttribute().fixedColWidth = DWidthHeight.createWithString(_strFixedColWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrGroupIdListD(_arrGroupId: Array<String>) {
        DLog.d(this, "setAttrGroupIdListD() - $_arrGroupId")
        // The array is stored by reference. Changes the caller makes to it afterwards show up in
        // the attribute.
        getGridAttribute().groupIdList = _arrGroupId
    }

    fun setAttrGroupLayoutD(_strLayout: String) {
        DLog.d(this, "setAttrGroupLayout() - $_strLayout")
        // An unrecognised layout string falls back to HORIZONTAL.
        getGridAttribute().groupLayout = DGridDef.GroupLayout.fromString(_strLayout) ?: DGridDef.GroupLayout.HORIZONTAL
    }

    fun setAttrGroupWidthListD(_arrGroupWidth: Array<String>){
        DLog.d(this, "setAttrGroupWidthListD() - $_arrGroupWidth")
        getGridAttribute().groupWidthList = _arrGroupWidth
    }

    fun setAttrHeaderArrowImageD(_strLeftArrow: String, _strRightArrow: String) {
        DLog.d(this, "setAttrHeaderArrowImageD() $_strLeftArrow $_strRightArrow")
        getGridAttribute().leftHeaderArrow = DGridDef.DGridImage(_strLeftArrow)
        getGridAttribute().rightHeaderArrow = DGridDef.DGridImage(_strRightArrow)
    }

    fun setAttrHeaderArrowPositionD(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setAttrHeaderArrowPositionD() $_strWidth $_strHeight $_strMargin")
        getGridAttribute().headerArrowWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        getGridAttribute().headerArrowHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        // Unlike the width and height, no unit type is passed here, so the DValue default applies.
        getGridAttribute().headerArrowMargin = DValue.createWithString(_strMargin)
    }

    fun setAttrMaxCheckCountD(maxCheckCount: Int){
        DLog.d(this, "setAttrMaxCheckCountD() - $maxCheckCount")
        getGridAttribute().maxCheckCount = maxCheckCount
    }

    fun setAttrMaxRowCountD(maxRowCnt: Int) {
        DLog.d(this, "setAttrMaxRowCountD() $maxRowCnt")
        getGridAttribute().maxRowCnt = maxRowCnt
    }

    fun setAttrNoDataImageD(_strImage: String) {
        DLog.d(this, "setAttrUsingNoDataImageD() $_strImage")
        getGridAttribute().noDataImage = DGridDef.DGridImage(_strImage)
    }

    fun setAttrNoDataImageSizeD(_arrImageSize : Array<String>){
        DLog.d(this, "setAttrNoDataImageSizeD() $_arrImageSize")
        getGridAttribute().noDataImageSize = _arrImageSize
    }

    fun setAttrNoDataMsgMarginListD(_arrMargin: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgMarginListD() $_arrMargin")
        getGridAttribute().noDataMsgMarginList = _arrMargin
    }

    fun setAttrNoDataMsgSizeColor1D(_arrSizeColor: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgSizeColor1D() $_arrSizeColor")
        getGridAttribute().noDataMsgSizeColor1 = _arrSizeColor
    }

    fun setAttrNoDataMsgSizeColor2D(_arrSizeColor: Array<String>) {
        DLog.d(this, "setAttrNoDataMsgSizeColor2D() $_arrSizeColor")
        getGridAttribute().noDataMsgSizeColor2 = _arrSizeColor
    }

    fun setAttrNoDataMsgText1D(_strMsg: String) {
        DLog.d(this, "setAttrNoDataMsgText1D() $_strMsg")
        getGridAttribute().noDataMsgText1 = _strMsg
    }

    fun setAttrNoDataMsgText2D(_strMsg: String) {
        DLog.d(this, "setAttrNoDataMsgText2D() $_strMsg")
        getGridAttribute().noDataMsgText2 = _strMsg
    }

    fun setAttrRealtimeGidcInfoListD(_arrGidcInfo: Array<Array<String>>) {
        DLog.d(this, "setAttrRealtimeGidcInfoListD() - $_arrGidcInfo")
        // The info list is rebuilt on every call, dropping earlier entries. Each inner array is
        // copied into its own ArrayList in the same order, so later changes to the input arrays
        // don't reach it.
        getGridAttribute().realtimeAttr.gidcInfoList = arrayListOf()
        for ( ss in _arrGidcInfo ) {
            getGridAttribute().realtimeAttr.gidcInfoList?.add(ss.toCollection(ArrayList()))
        }
    }

    fun setAttrRowOverlayImageD(_rowOverlayImage: String) {
        attrs().rowOverlayImage = DGridDef.DGridImage(_rowOverlayImage)
    }

    fun setAttrRowOverlayImageHeightD(_rowOverlayImageHeight: String) {
        attrs().rowOverlayImageHeight = DWidthHeight.createWithString(_rowOverlayImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrRowOverlayImageWidthD(_rowOverlayImageWidth: String) {
        attrs().rowOverlayImageWidth = DWidthHeight.createWithString(_rowOverlayImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrRowTouchEffectD(_strEffectType: String, _strEffectColor: String) {
        DLog.d(this, "setAttrRowTouchEffectD() $_strEffectType $_strEffectColor")
        // An unrecognised effect type falls back to NONE. The colour is stored either way.
        getGridAttribute().rowTouchEffect = DGridDef.RowTouchEffect.fromString(_strEffectType) ?: DGridDef.RowTouchEffect.NONE
        getGridAttribute().rowTouchEffectColor = DGridDef.DGridColor(_strEffectColor)
    }

    fun setAttrScrollBarColorD(_sColor:String){
        DLog.d(this, "setAttrScrollBarColorD() $_sColor")
        // An unrecognised colour string keeps the current value. Group layout, touch effect,
        // selected effect and cell type fall back to a fixed default instead.
        getGridAttribute().scrollBarColor = DGridDef.ScrollBarColor.fromString(_sColor) ?: getGridAttribute().scrollBarColor
    }

    fun setAttrSelectedRowEffectD(_strEffectType: String, _strEffectRes: String) {
        DLog.d(this, "setAttrSelectedRowEffectD() $_strEffectType $_strEffectRes")
        getGridAttribute().selectedEffect = DGridDef.SelectedRowEffect.fromString(_strEffectType) ?: DGridDef.SelectedRowEffect.NONE
        getGridAttribute().selectedEffectColorRes = if (DGridUtil.isColorString(_strEffectRes)) { DGridDef.DGridColor(_strEffectRes) } else {DGridDef.DGridColor(_strEffectRes)}
    }

    fun setAttrSwipeButton2ColorD(_swipeButtonColor: String) {
        attrs().swipeButton2Color = DGridDef.DGridColor(_swipeButtonColor)
    }

    fun setAttrSwipeButton2ImageD(_swipeButtonImage: String) {
        attrs().swipeButton2Image = DGridDef.DGridImage(_swipeButtonImage)
    }

    fun setAttrSwipeButton2ImageHeightD(_swipeButtonImageHeight: String) {
        attrs().swipeButton2ImageHeight = DWidthHeight.createWithString(_swipeButtonImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButton2ImageWidthD(_swipeButtonImageWidth: String) {
        attrs().swipeButton2ImageWidth = DWidthHeight.createWithString(_swipeButtonImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButtonColorD(_swipeButtonColor: String) {
        attrs().swipeButtonColor = DGridDef.DGridColor(_swipeButtonColor)
    }

    fun setAttrSwipeButtonImageD(_swipeButtonImage: String) {
        attrs().swipeButtonImage = DGridDef.DGridImage(_swipeButtonImage)
    }

    fun setAttrSwipeButtonImageHeightD(_swipeButtonImageHeight: String) {
        attrs().swipeButtonImageHeight = DWidthHeight.createWithString(_swipeButtonImageHeight, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrSwipeButtonImageWidthD(_swipeButtonImageWidth: String) {
        attrs().swipeButtonImageWidth = DWidthHeight.createWithString(_swipeButtonImageWidth, DWidthHeight.UnitType.PERCENT)
    }

    fun setAttrUsingDetailEventD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingDetailEventD() $enabled")
        getGridAttribute().usingDetailEvent = enabled
    }

    fun setAttrUsingEditGridD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingEditGrid() - $enabled")
        getGridAttribute().usingEditGrid = enabled
        // Setting the edit-grid flag, to either value, discards the rows being edited. The list is
        // cleared before being dropped, so any other holder of the same list also sees it empty.
        this.arrEditingRow?.clear()
        this.arrEditingRow = null
    }

    fun setAttrUsingFocusRightD(enabled: Boolean) {
        DLog.d(this, "setAttrUseFocusRight() $enabled")
        getGridAttribute().usingFocusRight = enabled
    }

    fun setAttrUsingGroupD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingGroup() - $enabled")
        getGridAttribute().usingGroup = enabled
    }

    fun setAttrUsingHeaderD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHeader() $enabled")
        getGridAttribute().usingHeader = enabled
    }

    fun setAttrUsingHeaderDataD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHeaderData() $enabled")
        getGridAttribute().usingHeaderData = enabled
    }

    fun setAttrUsingHorizontalScrollD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingHorizontalScroll() $enabled")
        getGridAttribute().usingHorizontalScroll = enabled
    }

    fun setAttrUsingNoDataImageD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingNoDataImageD() $enabled")
        getGridAttribute().usingNoDataImage = enabled
    }

    fun setAttrUsingPullToRefreshD(enabled: Boolean) {
        DLog.d(this, "setAttrUsePullToRefresh() $enabled")
        getGridAttribute().usingPullToRefresh = enabled
    }

    fun setAttrUsingRowDividerD(enabled: Boolean) {
        DLog.d(this, "setAttrUseRowDividerD() $enabled")
        getGridAttribute().usingRowDivider = enabled
    }

    fun setAttrUsingSrollResetByDataRefreshD(enabled: Boolean) {
        DLog.d(this, "setAttrUsingSrollResetByDataRefreshD() $enabled")
        getGridAttribute().usingSrollResetByDataRefresh = enabled
    }

    fun setAttributeD(_strAttribute: String) {
        DLog.d(this, "setAttributeD() $_strAttribute")

        // A malformed JSON string is logged and swallowed, so the caller can't tell the call
        // failed. A string that fails to parse leaves the attributes as they were.
        try {
            val json = JSONObject(_strAttribute)
            getGridAttribute().apply(json)
        }
        catch ( e : JSONException ) {
            DLog.e(this, "setAttributeD() Exception during parsing json string - ${e.localizedMessage}")
        }
    }

    /**
     * Unlike the single-argument overload, this one lets JSONException reach the caller.
     */
    @Throws(JSONException::class)
    fun setAttributeD(_strAttribute: String, retainGridData: Boolean) {
        DLog.d(this, "setAttribute() - data size:${_strAttribute.length}")
        setGridAttribute(_strAttribute, retainGridData)
    }

    fun setAutoCheckOnExceptionRowListD(_arrRowIndex: Array<String>){
        DLog.d(this, "setAutoCheckOnExceptionRowListD() arrRowIndex:$_arrRowIndex")
        // The old list is replaced, not appended to. Entries that don't parse as Int are skipped
        // without notice, so ["1", "x", "3"] becomes [1, 3]. An empty array leaves an empty list,
        // not null.
        arrAutoCheckOnExceptionRow = arrayListOf()
        _arrRowIndex.forEach {
            it.toIntOrNull()?.let{ arrAutoCheckOnExceptionRow?.add(it)}
        }
    }

    /**
     * Targets the row type of the first row attribute. If there are no row attributes, nothing
     * happens.
     */
    fun setCellAttrCellType(cellIndex: Int, _strType: String) {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            setCellAttrCellType(it.rowType, cellIndex, _strType)
        }
    }

    fun setCellAttrCellType(_strRowType: String, cellIndex: Int, _strType: String) {
        DLog.d(this, "setCellAttrCellType() $cellIndex $_strType")
        // The row and cell attribute are set up before the lookup below. The range check still
        // skips the change if the row type isn't found or cellIndex is negative or past the end of
        // the list.
        DGridUtil.checkAndCreateRowCellAttribute(getGridAttribute(), _strRowType, cellIndex)
        getGridAttribute().rowAttr(_strRowType)?.let{
            if (cellIndex in 0 until it.cellAttrList.size) {
                val rowCellAttr: RowCellAttribute = it.cellAttrList[cellIndex]
                // An unrecognised cell type string becomes BLANK.
                rowCellAttr.cellType = DGridDef.CellType.fromString(_strType) ?: DGridDef.CellType.BLANK
            }
        }
    }
}
