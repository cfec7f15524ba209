package com.obvatro.component

import com.obvatro.component.grid.RowAttribute
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

/**
 * The getters ending in D read gridAttribute and hand back plain strings, booleans, ints or string
 * arrays. Each one falls back to a default (empty string, null, 0, -1 or false) instead of
 * throwing when the row list is empty, the row type is unknown or the cell index is out of range.
 */
class DGrid : DDiv() {
    var bRetainGridData = false

    var bHorizontalScrollEnable = true
    var bVerticalScrollEnable = true

    var bTouchDown: Boolean = false

    /* row Touch Effect 관련 플래그 변수 */
    var bPlayingRowTouchEffect = false

    var arrAutoCheckOnExceptionRow: ArrayList<Int>? = null

    var bIgnoreCheckEvent = false

    fun getAttrRowOverlayImageHeightD(): String? {
        return attrs().rowOverlayImageHeight?.orgString
    }

    fun getAttrRowOverlayImageWidthD(): String? {
        return attrs().rowOverlayImageWidth?.orgString
    }

    fun getAttrRowTouchEffectColorD(): String? {
        DLog.d(this, "getAttrRowTouchEffectColorD() " + gridAttribute.rowTouchEffectColor.strColor)
        return gridAttribute.rowTouchEffectColor.strColor
    }

    fun getAttrRowTouchEffectD(): String? {
        DLog.d(this, "getAttrRowTouchEffectD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffect.type
    }

    /**
     * Only the type of scrollBarColor is returned, while the log line prints the whole object.
     */
    fun getAttrScrollBarColorD(): String? {
        DLog.d(this, "scrollBarColor() " + gridAttribute.scrollBarColor)
        return gridAttribute.scrollBarColor.type
    }

    /**
     * This reads the same rowTouchEffectColor field as getAttrRowTouchEffectColorD, so both
     * methods return one value.
     */
    fun getAttrSelectedRowEffectColorD(): String? {
        DLog.d(this, "getAttrSelectedRowEffectColorD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffectColor.strColor
    }

    /**
     * This reads the same rowTouchEffect type as getAttrRowTouchEffectD, so both methods return
     * one value.
     */
    fun getAttrSelectedRowEffectD(): String? {
        DLog.d(this, "getAttrSelectedRowEffectD() " + gridAttribute.rowTouchEffect.type)
        return gridAttribute.rowTouchEffect.type
    }

    fun getAttrSwipeButtonColorD(): String? {
        return attrs().swipeButtonColor?.strColor
    }

    fun getAttrSwipeButtonImageD(): String? {
        return attrs().swipeButtonImage?.strImage
    }

    fun getAttrSwipeButtonImageHeightD(): String? {
        return attrs().swipeButtonImageHeight?.orgString
    }

    fun getAttrSwipeButtonImageWidthD(): String? {
        return attrs().swipeButtonImageWidth?.orgString
    }

    fun getAttrSwipeButton2ColorD(): String? {
        return attrs().swipeButton2Color?.strColor
    }

    fun getAttrSwipeButton2ImageD(): String? {
        return attrs().swipeButton2Image?.strImage
    }

    fun getAttrSwipeButton2ImageHeightD(): String? {
        return attrs().swipeButton2ImageHeight?.orgString
    }

    fun getAttrSwipeButton2ImageWidthD(): String? {
        return attrs().swipeButton2ImageWidth?.orgString
    }

    fun getAttrUsingDetailEventD(): Boolean {
        DLog.d(this, "getAttrUsingDetailEventD() " + gridAttribute.usingDetailEvent)
        return gridAttribute.usingDetailEvent
    }

    fun getAttrUsingEditGridD(): Boolean {
        DLog.d(this, "getAttrUsingEditGrid() - " + gridAttribute.usingEditGrid)
        return gridAttribute.usingEditGrid
    }

    fun getAttrUsingFocusRightD(): Boolean {
        DLog.d(this, "getAttrUseFocusRight() " + gridAttribute.usingFocusRight)
        return gridAttribute.usingFocusRight
    }

    fun getAttrUsingGroupD(): Boolean {
        DLog.d(this, "getAttrUsingGroup() - " + gridAttribute.usingGroup)
        return gridAttribute.usingGroup
    }

    fun getAttrUsingHeaderD(): Boolean {
        DLog.d(this, "getAttrUsingHeader() " + gridAttribute.usingHeader)
        return gridAttribute.usingHeader
    }

    fun getAttrUsingHeaderDataD(): Boolean {
        DLog.d(this, "getAttrUsingHeaderData() " + gridAttribute.usingHeaderData)
        return gridAttribute.usingHeaderData
    }

    fun getAttrUsingHorizontalScrollD(): Boolean {
        DLog.d(this, "getAttrUsingHorizontalScroll() " + gridAttribute.usingHorizontalScroll)
        return gridAttribute.usingHorizontalScroll
    }

    fun getAttrUsingNoDataImageD(): Boolean {
        val bUseNoDataImage: Boolean = gridAttribute.usingNoDataImage
        DLog.d(this, "getAttrUsingNoDataImageD() $bUseNoDataImage")
        return bUseNoDataImage
    }

    fun getAttrUsingPullToRefreshD(): Boolean {
        DLog.d(this, "getAttrUsePullToRefresh() " + gridAttribute.usingPullToRefresh)
        return gridAttribute.usingPullToRefresh
    }

    fun getAttrUsingRowDividerD(): Boolean {
        DLog.d(this, "getAttrUseRowDividerD() " + gridAttribute.usingRowDivider)
        return gridAttribute.usingRowDivider
    }

    fun getAttrUsingSrollResetByDataRefreshD(): Boolean {
        DLog.d(this, "getAttrUsingSrollResetByDataRefreshD() " + gridAttribute.usingSrollResetByDataRefresh)
        return gridAttribute.usingSrollResetByDataRefresh
    }

    /**
     * This never returns null. If toJsonObject or the first toString fails, the result is "". If
     * only the re-parse fails, the text already serialised into retval is returned.
     */
    fun getAttributeD(): String {
        var retval: String? = null

        try {
            var jObj: JSONObject = gridAttribute.toJsonObject()
            retval = jObj.toString(0)

            // re-parse to make sure the serialized attribute is valid JSON
            jObj = JSONObject(retval)

        } catch (e: JSONException) {
            DLog.e(this, "exception : " + e.localizedMessage)
        }
        DLog.d(this, "getAttributeD() $retval")
        // A null retval here means serialisation failed before any text was produced.
        retval = retval ?: ""
        return retval
    }

    /**
     * A null arrAutoCheckOnExceptionRow yields an empty array, never null. Row numbers become
     * decimal strings, e.g. [3, 12] gives ["3", "12"].
     */
    fun getAutoCheckOnExceptionRowListD(): Array<String> {
        var retList: Array<String> = arrayOf<String>()
        if (arrAutoCheckOnExceptionRow != null) {
            val exceptionRowList: List<String> = arrAutoCheckOnExceptionRow!!.map { it.toString() }
            retList = exceptionRowList.toTypedArray()
        }
        DLog.d(this, "getAutoCheckOnExceptionRowListD() $retList")
        return retList
    }

    /**
     * The single-argument cell getters all take the row type from the first entry of rowAttrList.
     * With an empty list they return the same default as an unmatched lookup in their row-type
     * overload.
     */
    fun getCellAttrCellType(index: Int): String {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrCellType(rowAttr!!.rowType, index)
        }
        return ""
    }

    fun getCellAttrCellType(_strRowType: String, index: Int): String {

        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: String = ""

        // index must lie in 0 until cellAttrList.size. For a row with 4 cells, index 4 or -1
        // returns "".
        if (attr != null && index in 0 until attr!!.cellAttrList.size) {
            val cellTypeEnum = attr!!.cellAttrList[index].cellType
            retval = cellTypeEnum.type
        }
        DLog.d(this, "getCellAttrCellType() " + index + " " + retval)
        return retval
    }

    fun getCellAttrD(index: Int): String? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrD(_strRowType: String, index: Int): String? {

        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: String? = null
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                val jObj: JSONObject = attr!!.cellAttrList[index].toJsonObject()
                retval = jObj.toString(0)
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        return retval
    }

    fun getCellAttrDataSizeD(index: Int): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrDataSizeD(rowAttr!!.rowType, index)
        }
        return 0
    }

    fun getCellAttrDataSizeD(_strRowType: String, index: Int): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Int = 0
        if ((attr != null) && (index in 0 until attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].cellDataSize
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrDataSizeD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrHeaderCellIndexD(index: Int): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrHeaderCellIndexD(rowAttr!!.rowType, index)
        }
        return -1
    }

    fun getCellAttrHeaderCellIndexD(_strRowType: String, index: Int): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        // -1 is returned both for an unknown row type and for an out-of-range index, so callers
        // cannot tell the two cases apart.
        var retval: Int = -1
        if ((attr != null) && (index in 0 until attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].headerCellIndex
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrHeaderCellIndexD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrImageConditionListD(index: Int): Array<Array<String>>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrImageConditionListD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrImageConditionListD(_strRowType: String, index: Int): Array<Array<String>>? {
        var retList: Array<Array<String>>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            // A null condition list gives null. An empty list gives an empty array.
            val list: ArrayList<ImageCondition>? = attr!!.cellAttrList[index].imageConditionList
            if (list != null) {
                // One entry per condition keeps positions aligned with imageConditionList. A
                // condition whose arrOriginal is null becomes an empty array rather than being
                // dropped, so a 3-item list always yields 3 entries.
                val oarrList = Array<Array<String>>(list.size) { arrayOf<String>() }
                for (i in oarrList.indices) {
                    oarrList[i] = list[i].arrOriginal ?: arrayOf<String>()
                }
                retList = oarrList
            }
        }
        DLog.d(this, "getCellAttrImageConditionListD() " + retList)
        return retList

    }

    fun getCellAttrSubCompAttrD(index: Int): String? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrSubCompAttrD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrSubCompAttrD(_strRowType: String, index: Int): String? {
        var retval: String? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                val subCompJobj: JSONObject? = attr!!.cellAttrList[index].subCompAttr
                // A cell without subCompAttr returns null, the same result as an unknown row type
                // or a bad index.
                if (subCompJobj != null) {
                    retval = subCompJobj.toString(0)
                }
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrSubCompAttrD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrSubCompPositionD(index: Int): Array<String>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrSubCompPositionD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrSubCompPositionD(_strRowType: String, index: Int): Array<String>? {
        var retList: Array<String>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            retList = attr!!.cellAttrList[index].subCompPosition
        }
        DLog.d(this, "getCellAttrSubCompPosition() $retList")
        return retList
    }

    fun getCellAttrTextColorConditionListD(index: Int): Array<Array<String>>? {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrTextColorConditionListD(rowAttr!!.rowType, index)
        }
        return null
    }

    fun getCellAttrTextColorConditionListD(_strRowType: String, index: Int): Array<Array<String>>? {
        var retList: Array<Array<String>>? = null
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            // A null condition list gives null. An empty list gives an empty array.
            val list: ArrayList<ColorCondition>? =
                attr!!.cellAttrList[index].textColorConditionList

            if (list != null) {
                // Positions stay aligned with textColorConditionList. A null arrOriginal becomes
                // an empty array, so the result length always equals the list size.
                val oarrList = Array<Array<String>>(list.size) { arrayOf<String>() }
                for (i in oarrList.indices) {
                    oarrList[i] = list[i].arrOriginal ?: arrayOf<String>()
                }
                retList = oarrList
            }
        }
        DLog.d(this, "getAttrRowBgColorConditionListD() " + retList)
        return retList

    }

    fun getCellAttrUsingHeaderSortD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingHeaderSortD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingHeaderSortD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingHeaderSort
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingHeaderSortD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrUsingNetworkDataD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingNetworkDataD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingNetworkDataD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingNetworkData
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingNetworkDataD() " + index + " " + retval)
        return retval
    }

    fun getCellAttrUsingVisibilityByDataD(index: Int): Boolean {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return getCellAttrUsingVisibilityByDataD(rowAttr!!.rowType, index)
        }
        return false
    }

    fun getCellAttrUsingVisibilityByDataD(_strRowType: String, index: Int): Boolean {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Boolean = false
        if ((attr != null) && (index >= 0) && (index < attr!!.cellAttrList.size)) {
            try {
                retval = attr!!.cellAttrList[index].usingVisibilityByData
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }
        DLog.d(this, "getCellAttrUsingVisibilityByDataD() " + index + " " + retval)
        return retval
    }

    /**
     * This counts cells in the first row attribute only. The overload taking a row type reads that
     * type's own cell list, and unlike this one it logs its result.
     */
    fun getCellCountD(): Int {
        val rowAttr: RowAttribute? = gridAttribute.rowAttrList.firstOrNull()
        if (rowAttr != null) {
            return rowAttr!!.cellAttrList.size
        }
        return 0
    }

    /**
     * An unknown row type counts as 0 cells.
     */
    fun getCellCountD(_strRowType: String): Int {
        val attr: RowAttribute? = gridAttribute.rowAttr(_strRowType)
        var retval: Int = 0
        if (attr != null) {
            retval = attr!!.cellAttrList.size
        }
        DLog.d(this, "getCellCountD() $retval")
        return retval
    }

}
