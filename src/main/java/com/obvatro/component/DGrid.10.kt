package com.obvatro.component

import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

/**
 * Read-only accessors over the grid's attributes, header views and row data. Every getter falls
 * back to null, "", 0, false or -1 when a source is null or an index is out of range, and none of
 * them throws.
 */
class DGrid: DDiv() {

    @JvmField var attribute: DGridAttribute? = null
    @JvmField var vGridHeader: DGridHeader? = null
    /**
     * Keyed by RowData.rowType. In each list, the position of a RowCellInfo is the column index
     * into RowData.arrData for rows of that type, and getKeyColumnData relies on that alignment.
     */
    @JvmField var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null
    /**
     * Rows addressed by nRow. Null means no data is loaded, and row lookups then return null or
     * "".
     */
    @JvmField var arrGridData: ArrayList<RowData>? = null

    /**
     * Defaults to true until it is assigned elsewhere.
     */
    @JvmField var bHorizontalScrollEnable = true

    // -------------------------------------------------------------------------------------------------------------------------
    // 속성 조회 ------------------------------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------------------------------
    fun getHdrAttrBackgroundResD(): String? {
        val attr = getGridAttribute().headerAttr
        var strBackground: String? = null
        if (attr != null) {
            val bg = attr.rowBgRes
            // Only a color or an image background is reported. Any other background type, or no
            // header attributes, gives null.
            if (bg is DGridDef.DGridColor) {
                strBackground = bg.strColor
            } else if (bg is DGridDef.DGridImage) {
                strBackground = bg.strImage
            }
        }

        DLog.d(this@DGrid, "getHdrAttrBackgroundResD() $strBackground")
        return strBackground
    }

    fun getHdrAttrD(): String? {
        val arr: JSONObject?
        var strHeaderAttr: String? = null
        val attr = getGridAttribute().headerAttr
        if (attr != null) {
            // A serialization failure is logged and gives null, the same result as having no
            // header attributes.
            try {
                arr = attr.toJsonObject()
                strHeaderAttr = arr.toString(0)
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrAttrD() $strHeaderAttr")
        return strHeaderAttr
    }

    fun getHdrAttrDragButtonSizeD(): Array<String> {
        val strSize = arrayOf(
            getGridAttribute().dragButtonWidth.orgString,
            getGridAttribute().dragButtonHeight.orgString
        )
        DLog.d(this@DGrid, "getHdrAttrDragButtonSizeD() - $strSize")
        return strSize
    }

    fun getHdrAttrFixedColCountD(): Int {
        val attr = getGridAttribute().headerAttr
        var nFixedColCount = 0
        if (attr != null) {
            nFixedColCount = attr.fixedColCount
        }

        DLog.d(this@DGrid, "getAttrHeaderFixedColCountD() $nFixedColCount")
        return nFixedColCount
    }

    fun getHdrAttrRowHeightD(): String {
        var strRowHeight = ""
        val attr = getGridAttribute().headerAttr
        if (attr != null) {
            // A header without a row height gives "", not null.
            strRowHeight = attr.rowHeight?.orgString ?: ""
        }

        DLog.d(this@DGrid, "getAttrGridHeaderHeightD() $strRowHeight")
        return strRowHeight
    }

    fun getHdrAttrSortIndAlignD(): String {
        var strAlign = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strAlign = attr.sortIndicatorAlign.type
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndAlignD() - $strAlign")
        return strAlign
    }

    fun getHdrAttrSortIndImageListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = getGridAttribute().headerAttr
        if (attr != null) {
            // A missing image list gives null rather than an empty array. Each entry is the image
            // string of the matching list item.
            attr.sortIndicatorImageList?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndImageListD() - $strList")
        return strList
    }

    fun getHdrAttrSortIndicatorHeightD(): String {
        var strHeight = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strHeight = attr.sortIndicatorHeight.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorHeightD() - $strHeight")
        return strHeight
    }

    fun getHdrAttrSortIndicatorMarginD(): String {
        var strMargin = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strMargin = attr.sortIndicatorMargin.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorMarginD() - $strMargin")
        return strMargin
    }

    fun getHdrAttrSortIndicatorWidthD(): String {
        var strWidth = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strWidth = attr.sortIndicatorWidth.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrSortIndicatorWidthD() - $strWidth")
        return strWidth
    }

    fun getHdrAttrToggleIndAlignD(): String {
        var strAlign = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strAlign = attr.toggleIndicatorAlign.type
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleCountD() - $strAlign")
        return strAlign
    }

    fun getHdrAttrToggleIndImage2ListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = getGridAttribute().headerAttr
        if (attr != null) {
            // Same conversion as the sort indicator list, applied to the two-state toggle images.
            attr.toggleIndicatorImage2List?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndImage2ListD() - $strList")
        return strList
    }

    fun getHdrAttrToggleIndImage3ListD(): Array<String?>? {
        var strList: Array<String?>? = null
        val attr = getGridAttribute().headerAttr
        if (attr != null) {
            // Same conversion, applied to the three-state toggle images.
            attr.toggleIndicatorImage3List?.let {
                val list = arrayOfNulls<String>(it.size)
                for (i in it.indices) {
                    list[i] = it[i].strImage
                }
                strList = list
            }
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndImage2ListD() - $strList")
        return strList
    }

    fun getHdrAttrToggleIndicatorHeightD(): String {
        var strHeight = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strHeight = attr.toggleIndicatorHeight.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorHeightD() - $strHeight")
        return strHeight
    }

    fun getHdrAttrToggleIndicatorMarginD(): String {
        var strMargin = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strMargin = attr.toggleIndicatorMargin.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorMarginD() - $strMargin")
        return strMargin
    }

    fun getHdrAttrToggleIndicatorWidthD(): String {
        var strWidth = ""
        val attr = getGridAttribute().headerAttr
        try {
            if (attr != null)
                strWidth = attr.toggleIndicatorWidth.orgString
        } catch (e: JSONException) {
            DLog.e(this@DGrid, "exception : " + e.localizedMessage)
        }
        DLog.d(this@DGrid, "getHdrAttrToggleIndicatorWidthD() - $strWidth")
        return strWidth
    }

    fun getHdrCellAttrD(nHeaderCol: Int): String? {
        var strCellAttr: String? = null
        val attr = getGridAttribute().headerAttr
        // Header column indexes are valid from 0 until getHdrCellCountD(). Outside that range,
        // this and the other per-column getters return their fallback.
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                val cellAttr = attr.cellAttrList[nHeaderCol]
                val arr = cellAttr.toJsonObject()
                strCellAttr = arr.toString(0)
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrD() $nHeaderCol $strCellAttr")
        return strCellAttr
    }

    fun getHdrCellAttrDefaultSortStateD(nHeaderCol: Int): String {
        var strState = ""
        val attr = getGridAttribute().headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                strState = attr.cellAttrList[nHeaderCol].defaultSortState.type
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrDefaultSortStateD() $nHeaderCol $strState")
        return strState
    }

    fun getHdrCellAttrDefaultToggleIndexD(nHeaderCol: Int): Int {
        // 0 is both the fallback and a valid toggle index, so callers cannot tell an out-of-range
        // column from index 0.
        var nIndex = 0
        val attr = getGridAttribute().headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                nIndex = attr.cellAttrList[nHeaderCol].defaultToggleIndex
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrDefaultToggleIndexD() - $nHeaderCol $nIndex")
        return nIndex
    }

    fun getHdrCellAttrGroupIdD(nHeaderCol: Int): String {
        var strGroupId = ""
        val attr = getGridAttribute().headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                // A column without a group id gives "", not null.
                val groupId: String? = attr.cellAttrList[nHeaderCol].groupId
                if (groupId != null) {
                    strGroupId = groupId
                }
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrGroupId() $nHeaderCol $strGroupId")
        return strGroupId
    }

    fun getHdrCellAttrSortTypeD(nHeaderCol: Int): String {
        var strSortType = ""
        val attr = getGridAttribute().headerAttr
        if (attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                strSortType = attr.cellAttrList[nHeaderCol].sortType.type
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrSortTypeD() - nHeaderCol:$nHeaderCol sortType:$strSortType")
        return strSortType
    }

    fun getHdrCellAttrSubCompAttrD(nHeaderCol: Int): String? {
        var strSubCompAttr: String? = null
        val attr = getGridAttribute().headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                val subCompAttr = attr.cellAttrList[nHeaderCol].subCompAttr
                // The sub-component attribute is already a JSON object and is serialized as is.
                // When it is absent, the result is null.
                if (subCompAttr != null) {
                    strSubCompAttr = subCompAttr.toString(0)
                }
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrSubCompAttr() $nHeaderCol $strSubCompAttr")
        return strSubCompAttr
    }

    fun getHdrCellAttrToggleCountD(nHeaderCol: Int): Int {
        var nCount = 0
        val attr = getGridAttribute().headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                nCount = attr.cellAttrList[nHeaderCol].toggleCount
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrToggleCountD() - $nHeaderCol $nCount")
        return nCount
    }

    /**
     * False for out-of-range columns, so sorting is off unless the cell attribute enables it.
     */
    fun getHdrCellAttrUsingSortD(nHeaderCol: Int): Boolean {
        var bUsingSort = false
        val attr = getGridAttribute().headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                bUsingSort = attr.cellAttrList[nHeaderCol].usingSort
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrUsingSortD() $nHeaderCol $bUsingSort")
        return bUsingSort
    }

    fun getHdrCellAttrUsingToggleD(nHeaderCol: Int): Boolean {
        var bUsingToggle = false
        val attr = getGridAttribute().headerAttr
        if(attr != null && nHeaderCol >= 0 && nHeaderCol < attr.cellAttrList.size) {
            try {
                bUsingToggle = attr.cellAttrList[nHeaderCol].usingToggle
            } catch (e: JSONException) {
                DLog.e(this@DGrid, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this@DGrid, "getHdrCellAttrUsingToggleD() - $nHeaderCol $bUsingToggle")
        return bUsingToggle
    }

    /**
     * 0 when there are no header attributes, which makes every per-column getter fall back.
     */
    fun getHdrCellCountD(): Int {
        var nCellCount = 0
        val attr = getGridAttribute().headerAttr
        if(attr != null) {
            nCellCount = attr.cellAttrList.size
        }

        DLog.d(this@DGrid, "getHdrCellAttrD() $nCellCount")
        return nCellCount
    }

    fun getHeaderCheckStateD(nHeaderCol: Int): Boolean {
        DLog.d(this@DGrid, "getHeaderCheckStateD() nHeaderCol:$nHeaderCol")
        vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo ->
            if (nHeaderCol >= 0 && nHeaderCol < arrHeaderCellInfo.size) {
                val cellInfo = arrHeaderCellInfo[nHeaderCol]
                var comp: DCheckBox? = null
                vGridHeader?.arrChild?.let { arrChild ->
                    val child = arrChild[nHeaderCol]
                    if (child is DCheckBox) {
                        comp = child
                    }
                }

                // A column whose view is not a DCheckBox reads as unchecked.
                return comp?.selectD ?: false
            }
        }
        return false
    }

    fun getHeaderTitleD(nHeaderCol: Int): String? {
        DLog.d(this@DGrid, "getHeaderTitle() - $nHeaderCol")
        var strTitle: String? = null
        vGridHeader?.let { vHeader ->
            if (vHeader.arrHeaderCellInfo != null && (nHeaderCol >= 0 && nHeaderCol < vHeader.arrChild.size)) {
                // A child that does not carry text gives a null title.
                val vArea = (vHeader.arrChild[nHeaderCol] as? DCommonTextProtocol)
                strTitle = vArea?.textD
            }
        }

        return strTitle
    }

    fun getHeaderToggleBtnIndexD(nHeaderCol: Int): Int {
        // -1 means no readable toggle index: the header is missing, the column is out of range,
        // the cell is not TOGGLE, or the view is not a DToggleButton. This keeps it apart from a
        // real index of 0.
        var nIndex = -1
        vGridHeader?.let {
            val cellInfo = it.arrHeaderCellInfo
            if (cellInfo != null && (nHeaderCol >= 0 && nHeaderCol < cellInfo.size) &&
                    cellInfo[nHeaderCol].attribute.cellType == DGridDef.HeaderCellType.TOGGLE) {
                // The child view is fetched with getOrNull, so a child list shorter than the cell
                // info gives -1 instead of throwing.
                it.arrChild.getOrNull(nHeaderCol)?.let { child ->
                    if (child is DToggleButton) {
                        nIndex = child.toggleIndexD
                    }
                }
            }
        }
        DLog.d(this@DGrid, "getHeaderToggleBtnIndexD() - nHeaderCol:$nHeaderCol nIndex:$nIndex")
        return nIndex
    }

    fun getHorizontalScrollEnableD(): Boolean {
        DLog.d(this@DGrid, "getHorizontalScrollEnableD() - $bHorizontalScrollEnable")
        return bHorizontalScrollEnable
    }

    /**
     * Returns the values of the KEY-typed columns of one row, in column order. For example, cell
     * types [KEY, LABEL, KEY] with data ["A","B","C"] give ["A","C"].
     */
    fun getKeyColumnData(nRow: Int): Array<String>? {
        DLog.v(this@DGrid, "getKeyColumnData() - nRow:$nRow")
        arrGridData?.let {
            // A negative or past-the-end row is logged and gives null.
            if (nRow < 0 || nRow >= it.size) {
                DLog.e(this@DGrid, "getKeyColumnData() - Invalid nRow value")
                return null
            }

            val rowData = it[nRow]
            val arrData = ArrayList<String>()
            var cellAttrType: DGridDef.CellType?
            mapRowCellInfo?.get(rowData.rowType)?.let { cellInfo ->
                cellInfo.forEachIndexed { index, rowCellInfo ->
                    cellAttrType = rowCellInfo.attribute.cellType
                    // If any KEY column lies past the end of the row's data, the whole result is
                    // null rather than a partial key. With the same cell types and data ["A","B"],
                    // the KEY at index 2 is beyond size 2, so the result is null.
                    if (cellAttrType == DGridDef.CellType.KEY) {
                        if (index >= rowData.arrData.size) {
                            return null
                        }
                        arrData.add(rowData.arrData[index])
                    }
                }
            }

            // A row with no KEY columns, or with an unknown rowType, gives null and never an empty
            // array.
            if (arrData.size > 0)
                return arrData.toTypedArray()
            else
                return null
        }
        return null
    }

    /**
     * Gives the runtime entry stored for nCol only when that column is a LABEL cell in the row
     * type's attributes and the entry is a String. Any other case, including a bad nRow or nCol,
     * gives "".
     */
    fun getLabelBgColorD(nRow: Int, nCol: Int): String {
        arrGridData?.let {
            val rowData = it.getOrNull(nRow)
            if (rowData != null) {
                // Cell attributes are looked up per row type, so two rows can treat the same nCol
                // differently.
                getGridAttribute().rowAttr(rowData.rowType)?.let { attr ->
                    attr.cellAttrList.getOrNull(nCol)?.let { cellAttr ->
                        if (cellAttr.cellType == DGridDef.CellType.LABEL) {
                            (rowData.mapRuntimeData[nCol] as? String)?.let { bgColor ->
                                return bgColor
                            }
                        }
                    }
                }
            }
        }

        return ""
    }

}
