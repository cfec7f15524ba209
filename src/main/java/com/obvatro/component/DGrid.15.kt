package com.obvatro.component

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.common.Util
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

class DGrid : DDiv() {

    var attribute : DGridAttribute? = null

    var vTableView : GridTableView? = null
    var vSwipeRefreshLayout : SwipeRefreshLayout? = null

    var arrEditingRow : ArrayList<Int>? = null

    // 로우 배경색을 바꾸기 위한 해시맵
    var mapRowBgColor: HashMap<Int, Int>? = null

    // 로우 테두리색을 바꾸기 위한 해시맵
    var mapRowBorderColor: HashMap<Int, Pair<Int, Int>>? = null

    // 셀 글자색, 글자정열을 바꾸기 위한 해시맵
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null // maping between row index, column index and attribute

    // 로우 높이를 바꾸기 위한 해시맵
    var mapRowHeight: HashMap<Int, String>? = null

    var nRowTypeBase = 0

    var arrGridData: ArrayList<RowData>? = null
    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null
    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null

    var alwaysRefreshWhenRotate = false
    var nSelectedRowIndex = -1
    val mTableViewItemEditCallback: GridTableViewItemEditCallback

    var createTimeMillis = 0L

    var nGridWidth = 0
    var nGridHeight = 0

    fun initTableView() {
        nSelectedRowIndex = -1
        vTableView?.nScrollBarColor = DGridDef.scrollBarColorDefault
        if (getGridAttribute().usingEditGrid) {
            vTableView?.beginEditing(mTableViewItemEditCallback)
        }

        for (nRow in 0 until getGridAttribute().rowAttrList.size) {
            // View types are nRowTypeBase plus the row attribute's position, and up to 20 views of
            // each are kept for reuse.
            vTableView?.recycledViewPool?.setMaxRecycledViews(nRowTypeBase + nRow, 20)
        }

        vSwipeRefreshLayout?.let { swipeRefreshLayout ->
            swipeRefreshLayout.isEnabled = (getGridAttribute().usingPullToRefresh && !getGridAttribute().usingEditGrid)
        }

    } // end of initTableView()

    fun insertRowD(index: Int, _arrRowData: Array<String>) {
        insertRowData(index, _arrRowData, true)
    }

    fun insertRowData(_index: Int, _arrRowData: Array<String>, _bReload: Boolean) {

        var index = _index

        // check params
        if (arrGridData.isNullOrEmpty()) {
            // With no existing data the grid is replaced by this single row, and index and
            // _bReload are ignored.
            setGridDataListD(arrayOf(_arrRowData)) // set new data
            return
        }

        // check DATA
        if (_arrRowData.isEmpty() == true) {
            DLog.e(this, "insertRowData() - size of row data array is zero")
            return
        }

        // The row type is read from column indexOfRowType, so the array must reach that column.
        if (_arrRowData.size <= getGridAttribute().indexOfRowType) {
            DLog.e(this, "insertRowData() - size of row data array should be bigger than indexOfRowType")
            return
        }

        arrGridData?.let { arrGridData ->
            if (index == -1) index = arrGridData.size

            // index equal to size is allowed and appends. -1 was already turned into that value.
            if (index < 0 || index > arrGridData.size) {
                DLog.e(this, "inserting row index is out of range")
                return
            }

            // If no row type can be resolved for the data, nothing is inserted and nothing is
            // logged.
            DGridUtil.getRowType(_arrRowData, getGridAttribute())?.let { rowType ->

                val rowData = RowData(index, _arrRowData, rowType)
                rowData.nFoldingRowIdDataIndex = getGridAttribute().foldingRowIdCol
                rowData.nFoldingRowStateDataIndex = getGridAttribute().foldingRowStateCol

                // copy additional data from row attribute
                getGridAttribute().rowAttr(rowType)?.let { rowAttr ->
                    rowAttr.sortAction?.let { sortAction ->
                        rowData.sortAction = sortAction
                    }
                }

                rowData.nIndex = index
                rowData.nCurrentIndex = index

                // make temp map
                val tmpMapRowBgColor = HashMap<Int, Int>()
                val tmpMapRowBorderColor = HashMap<Int, Pair<Int, Int>>()
                val tmpMapCellTextAttr = HashMap<Int, HashMap<Int, JSONObject>>()
                val tmpMapRowHeight = HashMap<Int, String>()

                // move all corresp. data
                for (data in arrGridData) {
                    if (data.nIndex >= index) data.nIndex++

                    val curIndex = data.nCurrentIndex

                    // curIndex holds the key before the shift, so map entries move with their row.
                    // For example, inserting at 2 moves a background colour keyed 3 to key 4. Rows
                    // below index keep their keys. Map entries whose key matches no row are
                    // dropped, and the new row starts with none.
                    if (data.nCurrentIndex >= index) data.nCurrentIndex++

                    mapRowBgColor?.get(curIndex)?.let { color ->
                        tmpMapRowBgColor.put(data.nCurrentIndex, color)
                    }

                    mapRowBorderColor?.get(curIndex)?.let { color ->
                        tmpMapRowBorderColor.put(data.nCurrentIndex, color)
                    }

                    mapCellTextAttribute?.get(curIndex)?.let { attr ->
                        tmpMapCellTextAttr.put(data.nCurrentIndex, attr)
                    }

                    mapRowHeight?.get(curIndex)?.let { height ->
                        tmpMapRowHeight.put(data.nCurrentIndex, height)
                    }
                }

                // The selection follows its row when a row is inserted at or before it.
                nSelectedRowIndex = if (nSelectedRowIndex != -1 && nSelectedRowIndex >= index) {
                    nSelectedRowIndex + 1
                } else {
                    nSelectedRowIndex
                }

                // insert row data################################
                arrGridData.add(index, rowData)

                // A maxRowCnt of 0 or less means no limit. Over the limit, the last row is removed
                // even when it is the row just added at the end: with maxRowCnt 3 and 3 rows,
                // inserting at 3 removes the new row.
                if ((getGridAttribute().maxRowCnt > 0) && (arrGridData.size > getGridAttribute().maxRowCnt)) {
                    // over max row count, remove last row
                    val removeIndex = arrGridData.size - 1
                    arrGridData.removeAt(removeIndex)

                    // removeIndex is already the shifted key of the trimmed row, so its entries
                    // are dropped from the rebuilt maps.
                    tmpMapRowBgColor.remove(removeIndex)
                    tmpMapRowBorderColor.remove(removeIndex)
                    tmpMapCellTextAttr.remove(removeIndex)
                    tmpMapRowHeight.remove(removeIndex)
                }

                mapRowBgColor = tmpMapRowBgColor
                mapRowBorderColor = tmpMapRowBorderColor
                mapCellTextAttribute = tmpMapCellTextAttr
                mapRowHeight = tmpMapRowHeight

                //처음으로 등장한 foldingId를 찾아 visible을 설정
                if (getGridAttribute().usingRowFolding) {
                    rowData.foldingRowId?.let { foldingRowId ->
                        val split = foldingRowId.split(getGridAttribute().foldingIdSep)
                        // The parent id is the row id minus its last segment. With separator "."
                        // the id "a.b.c" gives parent "a.b". Only the first row with that id is
                        // checked, and if it is hidden or folded the new row takes the folded
                        // state.
                        if (split.size > 1) {
                            val superRowId = split.subList(0, split.size - 1).joinToString(getGridAttribute().foldingIdSep)
                            for (pos in 0 until arrGridData.size) {
                                val superRow = arrGridData.getOrNull(pos)
                                if (superRow != null && superRow.foldingRowId == superRowId
                                    && ((superRow.isVisibleByFolding == false) || (superRow.isFoldedState() == true))) {
                                    rowData.changeVisibilityFromFoldedState(true)
                                    break
                                }
                            }
                        }
                    }
                }

                sendGridDataChangedEvent(
                    DGridDef.GridChangedEvent.ADD,
                    index
                )

                // 새로 그려야 하는 row로 설정
                makeRowDirty(index)

                // Rows inside the fixed area are not adapter items, so they always go through a
                // full reload.
                if (index < getGridAttribute().fixedRowCnt) {
                    reloadData()
                    return
                } else if (_bReload) {
                    reloadData()
                    return
                }

                // check adapter
                val _index = index - getGridAttribute().fixedRowCnt
                // Adapter positions skip the fixed rows: with fixedRowCnt 2, data index 5 is item
                // 3.
                vTableView?.makeAnimationDisable()
                (vTableView?.adapter as? TableAdapter)?.let { adapter  ->
                    adapter.notifyItemInserted(_index)
                }
            }
        }
    } // end of insertRowData()

    fun insertRowWithFoldingIdD(_strRowId: String, _arrRowData: Array<String>, _bReload: Boolean) {
        DLog.d(this, "insertRowWithFoldingIdD() - _strRowId:$_strRowId _bReload:$_bReload")
        var index = -1

        arrGridData?.let { arrGridData ->
            val superRowId = DGridUtil.getSuperFoldingRowId(_strRowId, getGridAttribute().foldingIdSep)
            superRowId?.let {
                // This finds the parent row, then walks on over the rows whose id starts with the
                // parent id, so the new row lands after the parent's last descendant. For example,
                // with parent "a" and rows "a","a.1","a.2","b", it goes at 3. The match is a plain
                // string prefix.
                for (i in 0 until arrGridData.size) {
                    val curId = arrGridData[i].foldingRowId ?: ""
                    if (curId == it) {
                        index = i
                    } else if (index != -1) {
                        if (curId.startsWith(it)) {
                            index = i
                        } else {
                            break
                        }
                    }
                }
            }

            // A missing parent, or no parent id, appends at the end.
            if (index == -1) {
                index = arrGridData.size
            } else {
                ++index
            }

            insertRowData(index, _arrRowData, _bReload)
        }
    } // end of insertRowWithFoldingIdD()

    fun isEditEnableForRow(nOriginalRowIndex: Int): Boolean {
        val usingEditGrid = getGridAttribute().usingEditGrid
        if (usingEditGrid) {
            // A null arrEditingRow makes every row editable. Otherwise only the listed original
            // indexes are.
            arrEditingRow?.let {
                return it.contains(nOriginalRowIndex)
            } ?: run {
                return true
            }
        }
        return false
    }

    /**
     * This walks up the ancestors. Inside a DPopup, alwaysRefreshWhenRotate forces onLayout to
     * refresh on every layout pass.
     */
    fun isPopupChild(group: ViewGroup?) {
        when (group) {
            is DPopup, is DPopup.PopupLayout -> {
                alwaysRefreshWhenRotate = true
                return
            }

            else -> {
                (group?.parent as? ViewGroup)?.let {
                    isPopupChild(it)
                }
            }
        }
    }

    // NOTE : call this function when getting array data of hashmap
    // recreate array ArrayList of Pair<Row Index, Value> and clear map
    fun <T> HashMap<Int, T>?.makeAttributeArray(): ArrayList<Pair<Int, T>>? {
        // Keys are current row positions and are turned into each row's nIndex. Keys outside the
        // data range are dropped. The map is cleared in every case, and with no grid data the
        // result is an empty list.
        this?.let { hashMap ->
            val tempArray = ArrayList<Pair<Int, T>>()

            arrGridData?.let {
                for (set in hashMap) {
                    if (set.key in 0 until it.size) {
                        val rowData = it[set.key]
                        tempArray.add(Pair(rowData.nIndex, set.value))
                    }
                }
            }

            hashMap.clear()
            return tempArray
        } ?: run {
            return null
        }
    }

    /**
     * all rows should be drawn on next loading
     */
    fun makeGridDirty() {
        arrGridData?.let {
            for (rowData in it) {
                rowData.isDirty = true
            }
        }
    }

    /**
     * a row should be drawn on next loading
     */
    fun makeRowDirty(nDataIndex: Int) {
        arrGridData?.getOrNull(nDataIndex)?.let {
            it.isDirty = true
        }
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        super.onAddedLayout(_layout)

        isPopupChild(parent as? ViewGroup)
    }

    fun onGridDimensionChanged(
        nGridWidth: Int,
        nGridHeight: Int
    ) {
        // Zero sizes and unchanged sizes return early, so repeated layout passes do not rebuild
        // the views.
        if(nGridWidth <= 0 || nGridHeight <= 0) return
        if(this.nGridWidth == nGridWidth && this.nGridHeight == nGridHeight) return

        DLog.v(this, "onGridDimensionChanged() - ${nGridWidth}/${nGridHeight}")
        this.nGridWidth = nGridWidth
        this.nGridHeight = nGridHeight

        // 행 높이 다시 계산
        arrGridData?.forEach { data ->
            data.nRowHeight = -1
        }

        calculateGridPositions()

        createHeaderView()
        createFixedRowViews()
        updateScrollGradients()
        resizeNoDataMsgLayout()
        clearAndReloadData()

        sendGridResizedEvent()

        // 그리드 속성 업데이트
        setResizeAttr()

        // 테이블 뷰 표시
        vTableView?.visibility = View.VISIBLE

    } // end of onGridDimensionChanged()

    override fun onHide() {
        super.onHide()

        clearAndReloadData()
    } // end of onHide()

    /**
     * rearrange layout
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // calculate new dimension
        val nWidth = right - left
        val nHeight = bottom - top

        // check auto resizing, always when the grid is inside a popup
        if (Util.needToRefresh(
                attrs().viewIdD,
                createTimeMillis
            ) || alwaysRefreshWhenRotate) {
            // super.onLayout runs only when a refresh is needed.
            super.onLayout(changed, left, top, right, bottom)

            // Posting runs the rebuild after the current layout pass instead of inside it.
            post {
                onGridDimensionChanged(nWidth, nHeight)
            }
        }
    } // end of onLayout()

    /**
     * decide the width and height of itself
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val nWidth = MeasureSpec.getSize(widthMeasureSpec)
        val nHeight = MeasureSpec.getSize(heightMeasureSpec)
    } // end of onMeasure()

    /**
     * put real-time data to queue
     */
    fun putRealtimeQueue(_arrRtData: Array<String>) {
        when (getGridAttribute().realtimeAttr.realtimeType) {
            DGridDef.RealtimeType.UPDATE_BY_KEY -> {
                // The key is the first two fields joined, so the array needs at least two elements
                // or indexing throws. Realtime types not listed below are ignored.
                val strKey = _arrRtData[0] + _arrRtData[1]
                realDataKvQueue?.put(strKey, _arrRtData)
            }

            DGridDef.RealtimeType.INSERT -> {
                realDataQueue?.put(_arrRtData)
            }

            DGridDef.RealtimeType.INSERT_UPDATE -> {
                val strKey = _arrRtData[0] + _arrRtData[1]
                realDataKvQueue?.put(strKey, _arrRtData)
            }

            DGridDef.RealtimeType.UPDATE -> {
                realDataQueue?.put(_arrRtData)
            }

            else -> {}
        }
    }

    /**
     * redraw the grid and reload its data
     */
    fun refreshGridD() {
        DLog.d(this, "refreshGridD()")

        drawComponent(false)
        clearAndReloadData()
    }

    fun refreshHeaderD() {
        DLog.d(this, "refreshHeaderD()")
    }

    /**
     * reload adapter
     */
    fun reloadData() {
        // Resetting the selection is what separates this from reloadDataForRowMove, which keeps
        // it.
        nSelectedRowIndex = -1
        (vTableView?.adapter as? TableAdapter)?.let { adapter ->
            runCatching {
                adapter.notifyDataSetChanged()
                adapter.updateStickyView()
            }.onFailure {
                DLog.e(this, it.stackTraceToString())
            }
        }
    }

    /**
     * reload adapter without resetting the selected row
     */
    fun reloadDataForRowMove() {
        (vTableView?.adapter as? TableAdapter)?.let { adapter ->
            runCatching {
                adapter.notifyDataSetChanged()
                adapter.updateStickyView()
            }.onFailure {
                DLog.e(this, it.stackTraceToString())
            }

        }
    }

    fun reloadGridD() {
        DLog.d(this, "reloadGridD()")
        reloadData()
    }

    /**
     * reload grid row
     */
    fun reloadGridRowD(_nRowIndex: Int) {
        reloadGridRow(_nRowIndex)
    }

    // #### APIs ####################################################
    fun removeAllCellAttrD() {
        // Without a row type, the first row attribute's type is used. With no row attributes this
        // does nothing.
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            removeAllCellAttrD(it.rowType)
        }
    }

    fun removeAllCellAttrD(_strRowType: String) {
        DLog.d(this, "removeAllCellAttrD()")
        getGridAttribute().rowAttr(_strRowType)?.let {
            it.cellAttrList.clear()
        }
    }

    fun removeAllHdrCellAttrD() {
        DLog.d(this, "removeHdrCellAttrD()")
        getGridAttribute().headerAttr?.let {
            it.cellAttrList.clear()
        }
    }

    fun removeCellAttrD(_nColIndex: Int): String? {
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            return removeCellAttrD(it.rowType, _nColIndex)
        }
        return null
    }

    fun removeCellAttrD(_strRowType: String, _nColIndex: Int): String? {
        var strRemovedCellAttr: String? = null
        getGridAttribute().rowAttr(_strRowType)?.let {
            // -1 selects the last column. Any other index out of range returns null.
            val nColIndex: Int = if (_nColIndex == -1) {
                it.cellAttrList.size - 1
            } else {
                _nColIndex
            }
            if ((nColIndex >= 0) && (nColIndex < it.cellAttrList.size)) {
                try {
                    // The column is removed before it is converted, so a JSONException still
                    // leaves it removed and returns null.
                    val removeCell = it.cellAttrList.removeAt(nColIndex)
                    val cellJSON : JSONObject = removeCell.toJsonObject()
                    strRemovedCellAttr = cellJSON.toString(0)
                } catch (ex: JSONException) {
                    DLog.e(this, "exception : " + ex.localizedMessage)
                }
            }
        }

        DLog.d(this, "removeCellAttrD() $_nColIndex $strRemovedCellAttr")
        return strRemovedCellAttr
    }
}
