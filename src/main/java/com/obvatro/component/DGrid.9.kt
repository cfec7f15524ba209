package com.obvatro.component

import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.manager.DLog

// This file is an excerpt of the class DGrid. It holds the grid's read
// accessors: cell data, check states, row lists and visibility, plus the
// first visible row and the header-height calculation.
// Members used here but declared elsewhere in the class:
//   private fun getGridAttribute(): DGridAttribute
//   class GidcInfo
//   class GridTableView : RecyclerView
//   class RowCellInfo
//   class RowData
//   class TableLayoutManager : LinearLayoutManager
class DGrid : DDiv {
    // region cell data
    /**
     * grid 에 있는 특정 셀에 데이터를 얻기 위한 함수
     */
    fun getCellDataD(nRow: Int, nCol: Int): Array<String>? {
        arrGridData?.let { arrGridData ->
            if (nRow >= 0 && nRow < arrGridData.size) {
                val _rowData = arrGridData[nRow]
                if (nCol >= 0 && nCol < _rowData.arrData.size) {
                    // Offset and size follow the row's own type, so rows of different types can
                    // store the same column at different positions in arrData.
                    val cellDataOffsetAndSize = getCellDataOffsetAndSize(nCol, _rowData.rowType)
                    var nOffset = cellDataOffsetAndSize.first
                    val nSize = cellDataOffsetAndSize.second
                    // Both bounds are checked, so a row whose arrData is shorter than its cell
                    // layout returns null instead of throwing. An unknown row type yields size 0
                    // and thus an empty array rather than null.
                    if (nOffset < _rowData.arrData.size && nOffset + nSize <= _rowData.arrData.size) {
                        val ret: Array<String> = Array(nSize) { "" }
                        for(idx in 0 until nSize) {
                            ret[idx] = _rowData.arrData[nOffset + idx]
                        }
                        DLog.d(this, "getCellDataD() - nRow:$nRow nCol:$nCol $ret")
                        return ret
                    }
                }
            }
        }
        return null
    }


    /**
     * 특정 셀 데이터값의 위치(offset)과 사이즈를 얻는다.
     */
    fun getCellDataOffsetAndSize(_nCol: Int, _strRowType: String): Pair<Int, Int> {
        mapRowCellInfo?.let { mapRowCellInfo ->
            val cellInfoHashMap = mapRowCellInfo[_strRowType]
            if (cellInfoHashMap != null && _nCol >= 0 && _nCol < cellInfoHashMap.count()) {
                // The offset is the sum of cellDataSize over all earlier columns. For sizes 1, 2
                // and 3, column 2 gets offset 3 and size 3.
                val nCellDataSize = cellInfoHashMap[_nCol].attribute.cellDataSize
                var nCellDataOffset: Int = 0
                for (idx in 0 until _nCol) {
                    nCellDataOffset += cellInfoHashMap[idx].attribute.cellDataSize
                }
                return Pair(nCellDataOffset, nCellDataSize)
            }
        }
        // (0, 0) means no layout was found, whether from a null map, an unknown row type or a
        // column out of range.
        return Pair(0, 0)
    }

    /**
     * 셀에 데이터 사이즈를 얻는다.
     */
    fun getCellDataSize(_nCol: Int, _strRowType: String): Int {
        mapRowCellInfo?.let { mapRowCellInfo ->
            val cellInfoHashMap = mapRowCellInfo[_strRowType]
            if (cellInfoHashMap != null && _nCol >= 0 && _nCol < cellInfoHashMap.count()) {
                return cellInfoHashMap[_nCol].attribute.cellDataSize
            }
        }
        return 0
    }
    // endregion

    /**
     * getCellVisibilityD
     * nRow, nCol 번째 Cell의 visibility를 반환한다.
     */
    fun getCellVisibilityD(_nRow: Int, _nCol: Int): Boolean {

        DLog.d(this, "getCellVisibilityD() _nRow:$_nRow _nCol:$_nCol")


        arrGridData?.let { arrGridData ->
            if (_nRow >= 0 && _nRow < arrGridData.size) {
                val visibilityData = arrGridData[_nRow].mapVisibility
                // Only columns with an entry in mapVisibility can be hidden. A missing entry or an
                // out-of-range row counts as visible.
                val visibility = visibilityData[_nCol] ?: return true
                return visibility
            }
        }
        return true
    }

    // region checkbox data
    /**
     * 그리드에 체크박스(라디오버튼) 상태를 반환한다.
     */
    fun getCheckStateD(_nRow: Int, _nCol: Int): Boolean {

        var checkState = false
        val strRetLog: String

        val rowData = arrGridData?.getOrNull(_nRow)
        val rowAttr = rowData?.rowType?.let { getGridAttribute().rowAttr(rowType = it) }
        val cellAttr = rowAttr?.cellAttrList?.getOrNull(_nCol)
        // Only CHECK and RADIO cells carry a state. Any other cell type, an unknown row type, or a
        // row or column out of range returns false.
        val isCheckType = cellAttr != null &&
                (cellAttr.cellType == DGridDef.CellType.CHECK || cellAttr.cellType == DGridDef.CellType.RADIO)

        if (isCheckType && rowData != null) {
            // A runtime entry for the column always wins over network data, and a runtime entry
            // that is not a Boolean reads as false without falling back. Network data is used only
            // when the cell's usingNetworkData is set, and String.toBoolean gives true only for
            // "true" in any letter case.
            checkState = rowData.mapRuntimeData[_nCol]?.let { (it as? Boolean) ?: false } ?: getGridAttribute().rowAttr(rowType = rowData.rowType)?.let {
                val cellAttr2 = it.cellAttrList.getOrNull(_nCol) ?: return@let false
                if (cellAttr2.usingNetworkData) {
                    rowData.arrData.getOrNull(_nCol)?.let {
                        if (it.isNotEmpty()) {
                            it.toBoolean()
                        } else {
                            false
                        }
                    } ?: false
                } else {
                    false
                }
            } ?: false

            strRetLog = "getCheckState() nRow:$_nRow  nCol:$_nCol $checkState"
        } else {
            strRetLog = "getCheckState() nRow:$_nRow  nCol:$_nCol false"
        }

        DLog.d(this, strRetLog)
        return checkState
    }


    /**
     * 그리드에 nHeaderCol 컬럼에 제목과 체크박스 헤더타입에서 사용되는 기능
     * nHeaderCol 캘럼 아래 모든 로우에 대해서 체크박스 상태를 배열로 반환 한다.
     */
    fun getCheckStateListD(nHeaderCol: Int): Array<String>? {
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        // Only the first row cell under the header column is used, and only when
                        // it is CHECK, not RADIO. Its nIndex is the column read from every row.
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                val retArray : Array<String> = Array(girdData.size) { i -> "false" }
                                for((i, row) in girdData.withIndex()) {
                                    // Same precedence as getCheckStateD: the runtime value comes
                                    // first, then network data when usingNetworkData is set,
                                    // otherwise false.
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        getGridAttribute().rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    retArray[i] = if(checkState) "true" else "false"
                                }
                                DLog.d(this, "getCheckStateList() nHeaderCol:$nHeaderCol - retArray:${retArray.joinToString()}")
                                return retArray
                            }

                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * 그리드에 전체 로우중에 체크된 로우에 인덱스들을 배열로 반환한다.
     * nHeaderCol 캘럼은 로우가 가진 1번째 컬럼타입이 체크박스 타입일 경우에만 사용 된다.
     */
    fun getCheckedIndexListD(nHeaderCol: Int): Array<String>? {
        DLog.d(this, "getCheckedIndexList() nHeaderCol:$nHeaderCol")

        // Null when there is no header, the column is out of range, its first cell is not CHECK,
        // or no data is loaded. An empty array means no row is checked.
        var retArray: Array<String>? = null
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                val tempList = mutableListOf<String>()
                                for((i, row) in girdData.withIndex()) {
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        getGridAttribute().rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    if (checkState) {
                                        // Row indices are added as decimal strings in ascending
                                        // order.
                                        tempList.add("$i")
                                    }
                                }
                                retArray = tempList.toTypedArray()
                            }
                        }
                    }
                }
            }
        }
        return retArray
    }



    /**
     * 그리드에 체크된 로우 총 갯수를 반환한다.
     */
    fun getCheckedRowCountD(nHeaderCol: Int): Int {
        DLog.d(this, "getCheckedRowCount() nHeaderCol:$nHeaderCol")
        vGridHeader?.let { gridHeader->
            (gridHeader.arrHeaderCellInfo)?.let { arrHeaderCellInfo->
                (arrHeaderCellInfo).let {arr->
                    if(nHeaderCol >= 0 && nHeaderCol < arr.size) {
                        val rowCellInfo = arr[nHeaderCol].run {
                            if (arrRowCellInfo.size > 0 && arrRowCellInfo[0].attribute.cellType == DGridDef.CellType.CHECK) {
                                arrRowCellInfo[0]
                            } else {
                                null
                            }
                        }
                        if (rowCellInfo != null) {
                            val nIndex = rowCellInfo.nIndex
                            arrGridData?.let { girdData ->
                                var nCheckedCount = 0
                                for (row in girdData) {
                                    val checkState = row.mapRuntimeData[nIndex]?.let { (it as? Boolean) ?: false } ?: row.run {
                                        getGridAttribute().rowAttr(rowType = this.rowType)?.let {
                                            it.cellAttrList.getOrNull(nIndex)?.let {attr->
                                                if(attr.usingNetworkData) {
                                                    row.arrData.getOrNull(nIndex)?.let {
                                                        if(it.isNotEmpty()) {
                                                            it.toBoolean()
                                                        } else {
                                                            false
                                                        }
                                                    } ?: false
                                                } else {
                                                    false
                                                }
                                            } ?: false
                                        } ?: false
                                    }
                                    if (checkState) {
                                        nCheckedCount++
                                    }
                                }
                                return nCheckedCount
                            }
                        }
                    }
                }
            }
        }
        // 0 is also returned when the header column does not resolve to a CHECK cell, so it cannot
        // tell "none checked" from "not a check column".
        return 0
    }
    // endregion
    /**
     * getColumnDataListD
     * nCol번째 컬럼의 전체 데이터를 얻는다.
     */
    fun getColumnDataListD(nCol: Int): Array<Array<String>>? {
        DLog.d(this, "getColumnDataListD() - nCol:$nCol")

        // The layout of the first row type is applied to every row, whatever that row's own type.
        getGridAttribute().rowAttrList.firstOrNull()?.let { rowAttr ->
            arrGridData?.let { gridData ->
                val cellDataOffsetAndSize = getCellDataOffsetAndSize(nCol, rowAttr.rowType)
                var nOffset = cellDataOffsetAndSize.first
                val nSize = cellDataOffsetAndSize.second

                val retList = mutableListOf<Array<String>>()
                for(row in gridData) {
                    val retArray: Array<String> = Array(nSize) { "" }
                    val cellData = row.arrData
                    // Rows too short for the offset range are skipped, so an entry's position in
                    // the result need not equal its row index.
                    if (nOffset < cellData.size && nOffset + nSize <= cellData.size) {

                        for(i in 0 until nSize) {
                            retArray[i] = cellData[nOffset + i]
                        }
                        retList.add(retArray)
                    }
                }
                return retList.toTypedArray()
            }
        }
        return null
    }

    /**
     * 특정 nCol 번째 cell에 데이터가 없을경우 보여줄 drawable path 값
     */
    fun getDefaultImageResD(nCol: Int): String? {
        DLog.d(this, "getDefaultImageRes() nCol:$nCol")
        // Cell info is taken from the first row type only.
        getGridAttribute().rowAttrList.firstOrNull()?.let { rowAttr ->
            mapRowCellInfo?.let { mapRowCellInfo ->
                val cellInfoHashMap = mapRowCellInfo[rowAttr.rowType]
                if (cellInfoHashMap != null && nCol >= 0 && nCol < cellInfoHashMap.size) {
                    return cellInfoHashMap[nCol].defImageData
                }
            }
        }
        return null
    }


    /**
     * 편집셀이 포함된 row의 포지션 값을 리턴한다.
     */
    fun getEditingRowListD(): Array<String>? {
        // A null arrEditingRow gives null, while an empty list gives an empty array. Positions
        // come back as decimal strings.
        arrEditingRow?.let {
            val retRowList = it.map { it2 -> it2.toString() }.toTypedArray()
            DLog.d(this, "getEditingRowListD() - $retRowList")
            return retRowList
        }
        DLog.d(this, "getEditingRowListD() - null")
        return null
    }

    /**
     * getFirstVisibleRowIndexD
     * 보여져있는 로우 중 첫번째 로우값을 리턴 한다.
     */
    fun getFirstVisibleRowIndexD(): Int {
        DLog.d(this, "getFirstVisibleRowIndexD()")
        // When fixed rows exist, 0 is returned without consulting the layout manager.
        if (getGridAttribute().fixedRowCnt > 0) {
            return 0
        } else {
            // -1 when the table is not created or its layout manager is not a TableLayoutManager.
            // findFirstVisibleItemPosition itself gives RecyclerView.NO_POSITION (-1) when nothing
            // is shown.
            return when (val layoutManager = vTableView?.layoutManager) {
                is TableLayoutManager-> {
                    layoutManager.findFirstVisibleItemPosition()
                }
                else-> {
                    -1
                }
            }
        }
    }
    /**
     * Grid 쿼리시 필요한 gidc 정보를 얻는다.
     */
    fun getGidcInfo(_strGidc: String): GidcInfo? {
        // An empty key never matches. With duplicate keys the first entry in arrGidcInfo wins.
        if (_strGidc.isNotEmpty()) {
            arrGidcInfo?.let { arrGidcInfo ->
                for (idx in arrGidcInfo.indices) {
                    if (arrGidcInfo[idx].strGidc == _strGidc) {
                        return arrGidcInfo[idx]
                    }
                }
            }
        }
        return null
    }


    /**
     * getGridDataListCount Grid의 전체 로우 수를 반환한다.
     */
    fun getGridDataListCountD(): Int {
        // 0 when no data has been loaded.
        return arrGridData?.size ?: 0
    }

    /**
     * Stays 0 until assigned, and getGridHeightExceptHeader derives its result from it.
     */
    var nGridHeight = 0

    fun getGridDataListD(): Array<Array<String>> {
        arrGridData?.let { arrGridData ->
            if (getGridAttribute().rowAttrList.size == 1) {
                return Array(arrGridData.size) {
                    return@Array arrGridData[it].arrData
                }
            } else {
                // 로우 타입별 셀의 카운트가 다를 수 있으니 제일 큰값을 사용한다.
                var nCellCount = 0
                for (i in 0 until getGridAttribute().rowAttrList.size) {
                    if (nCellCount < getGridAttribute().rowAttrList[i].cellAttrList.size) {
                        nCellCount = getGridAttribute().rowAttrList[i].cellAttrList.size
                    }
                }
                // With several row types every row is sized to the widest cellAttrList. With types
                // of 3 and 5 cells, a row holding 3 values gets two "" entries, and values past
                // index nCellCount-1 are dropped.
                return Array(arrGridData.size) { nRow ->
                    val arrData = arrGridData[nRow].arrData
                    return@Array Array(nCellCount) { nCol ->
                        if (nCol in 0..arrData.lastIndex) arrData[nCol] else ""
                    }
                }
            }
        }
        return arrayOf()
    }

    /**
     * Grid 전체높이에 헤더높이를 제외한 높이를 반환한다.
     *
     */
    fun getGridHeightExceptHeader(): Int {
        var nGridHeightExceptHeader = 0
        if(getGridAttribute().usingHeader) {
            val headerAttr = getGridAttribute().headerAttr
            val headerHeight = headerAttr?.rowHeight
            if (headerHeight != null) {
                // The header rowHeight is converted to pixels with nGridHeight passed as the
                // reference height, then subtracted. Without a header, or without a header height,
                // the full nGridHeight is returned.
                nGridHeightExceptHeader = nGridHeight - DGridUtil.toNativePx(headerHeight, nGridHeight)
            } else {
                nGridHeightExceptHeader = nGridHeight
            }
        } else {
            nGridHeightExceptHeader = nGridHeight
        }
        return nGridHeightExceptHeader
    }



    /**
     * 그리드에 property 중 row별 정보를 저장하는 변수
     * 각각의 row는 row index, rowtype, row에 데이터(DTR get, openAPI get, user 입력 ) array 값을 가진다.
     * ex ) 1. RowAttribute.rowType 값으로 rowIndex(position) 값을 구분하기 위해서 사용
     *      2. 데이터를 변경하기 위해서 사용(로드, 수정 등등),
     *      3. rowtype별로 다른 값을 표시하기 위해 사용 .
     */
    var arrGridData: ArrayList<RowData>? = null

    /**
     * getGridRowData 그리드RowData를 반환한다.
     */
    fun getGridRowData(row: Int): RowData? {
        // Null for an out-of-range row or when no data has been loaded.
        arrGridData?.let {
            if(row >= 0 && row < it.size) {
                return it[row]
            }
        }
        return null
    }

    var vTableView: GridTableView? = null

    /**
     * 그리드에 RowCell별 적용된 정보를 저장하기 위한 key(rowtype) be hashMap<index, cellInfo>
     * ex) Cell position(index) 값, DCheckBox 클래스인지 DTextBox 클래스인지 구분하기 위해서, cell data size  를 확인하기 위해서 row type별로 별도로 저장하기 위해서 사용
     */
    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null

    var arrEditingRow: ArrayList<Int>? = null
    var arrGidcInfo: ArrayList<GidcInfo>? = null
    var vGridHeader: DGridHeader? = null

    lateinit var attribute: DGridAttribute
    val EmptyRowType: Int
}
