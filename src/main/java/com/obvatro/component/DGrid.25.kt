package com.obvatro.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.BlankRowLayout
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.GridHeaderLabel
import com.obvatro.component.grid.HeaderCellInfo
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.manager.DLog
import org.json.JSONObject

class DGrid : DDiv() {

    var vSwipeRefreshLayout: SwipeRefreshLayout? = null
    var vGridHeader: DGridHeader? = null
    var vTableView: GridTableView? = null
    var vFixedRowLayout: LinearLayout? = null

    var attribute: DGridAttribute? = null
    var arrGridData: ArrayList<RowData>? = null
    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null
    var arrLayoutScrFixed: ArrayList<DDiv>? = null
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null

    var realDataTimer: RealDataTimer? = null

    var nGridHeight: Int = 0
    var nLastSortedHeaderColumn: Int = -1

    /**
     * A row view that can empty its cell data while keeping the view itself.
     */
    abstract class BaseRowLayout(context: Context) : CardView(context) {

        /**
         * 셀 데이터 부분을 비운다
         */
        abstract fun clearData()
    }

    /**
     * Sorts the row data by every header whose state is not NORMAL, with the given column taking
     * priority.
     */
    fun sortColumn(nHeaderColumn: Int, _hdrInfo: HeaderCellInfo, bSendEvent: Boolean = true) {
        DLog.v(this, "sortColumn() nHeaderCol:$nHeaderColumn")

        // With no data the sort is skipped, but the sort event is still sent below when bSendEvent
        // is true.
        arrGridData.let { gridData ->
            if (gridData == null || gridData.size <= 0) {
                DLog.e(this, "GridData is null or empty")
            } else {
                val arrCompareOption: ArrayList<DGridDef.SortOption> = ArrayList()
                val nHeaderColumnList: ArrayList<Int> = ArrayList()

                vGridHeader?.let { gridHeader ->
                    /// 멀티 정렬 처리를 위한 설정값을 미리 적용한다
                    gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                        nLastSortedHeaderColumn = nHeaderColumn

                        // 선택 헤더 정렬 방향을 무조건 가장 먼저 적용한다
                        if (_hdrInfo.sortState != DGridDef.SortState.NORMAL) {
                            // The clicked column becomes the first sort key, unless it was just
                            // set to NORMAL.
                            nHeaderColumnList.add(nHeaderColumn)
                        }

                        // 다른 헤더 중에 우선순위가 있다면 그 다음에 적용한다
                        for ((idx, headerCellInfo) in arrHeaderCell.withIndex()) {
                            // The other sorted columns follow in column order, and the clicked
                            // column is skipped so it is not added twice.
                            if (headerCellInfo.sortState == DGridDef.SortState.NORMAL || nHeaderColumnList.contains(idx)) {
                                continue
                            }
                            nHeaderColumnList.add(idx)
                        }

                        for (nIdx in nHeaderColumnList) {
                            val headerCell = arrHeaderCell[nIdx]
                            var groupCell: RowCellInfo? = null
                            // Toggle headers sort on the cell of the current toggle index. An
                            // out-of-range index leaves groupCell null, and that column adds no
                            // sort option.
                            if (headerCell.attribute.usingToggle && headerCell.toggleIndex >= 0) {
                                if (headerCell.arrRowCellInfo.size > headerCell.toggleIndex) {
                                    groupCell = headerCell.arrRowCellInfo[headerCell.toggleIndex]
                                }
                            } else if (headerCell.arrRowCellInfo.size == 1) {
                                groupCell = headerCell.arrRowCellInfo[0]
                            } else if (headerCell.arrRowCellInfo.size > 1) {
                                // 토글형이 아닌 경우 - 먼저 정렬 타입이 있는 타입을 찾는다
                                for (rowCell in headerCell.arrRowCellInfo) {
                                    if (rowCell.attribute.usingHeaderSort) {
                                        groupCell = rowCell
                                        break
                                    }
                                }
                                // 정렬 타입을 찾지 못한 경우 -> 첫번째 셀을 기준으로 잡는다
                                if (groupCell == null) {
                                    groupCell = headerCell.arrRowCellInfo[0]
                                }
                            }

                            val arrCanSort: Array<DGridDef.CellType> = arrayOf(DGridDef.CellType.LABEL, DGridDef.CellType.BUTTON,
                                    DGridDef.CellType.FLUCT, DGridDef.CellType.INPUT, DGridDef.CellType.CANDLE,
                                    DGridDef.CellType.GRAPH_NLINE, DGridDef.CellType.GRAPH_VBAR,
                                    DGridDef.CellType.GRAPH_HBAR, DGridDef.CellType.GRAPH_HGBAR)

                            groupCell?.let {
                                // Only sortable cell types with a real data index produce a sort
                                // option, so other columns are silently left out of the
                                // comparison.
                                if (arrCanSort.contains(it.attribute.cellType) && it.nIndex != -1) {
                                    arrCompareOption.add(DGridDef.SortOption(it.nIndex, headerCell.sortState,
                                            headerCell.attribute.sortType,
                                            headerCell.attribute.sortDataOffset))
                                }
                            }

                        }
                    }
                }

                // Options are in priority order, and the comparison starts at option 0, the
                // clicked column when it is sorted.
                executeReorderingWork { mutableArray ->
                    mutableArray.sortWith(Comparator { data1, data2 ->
                        compareRowData(arrCompareOption, 0, data1, data2)
                    })
                }
            }
        }

        if (bSendEvent) {
            sendColumnSortEvent(nHeaderColumn, _hdrInfo.sortState)
        }
    }

    /**
     * Advances the column's sort state to the next value, updates the header labels, sorts, and
     * reloads rows when sort indicator images are configured. Out-of-range columns are ignored.
     */
    fun sortColumnWithNextState(nColumn: Int) {
        var headerCellInfo: HeaderCellInfo? = null
        vGridHeader?.let { gridHeader ->
            // 정렬 버튼에 대한 현 column 값과 해당 정렬 상태를 변경한다
            gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                if (nColumn >= 0 && nColumn < arrHeaderCell.size) {
                    headerCellInfo = arrHeaderCell[nColumn]
                    headerCellInfo?.let { headerCellInfo ->
                        // 순환형으로 정렬 상태를 바꿈
                        val arrSortState = DGridDef.SortState.values()
                        // Sort states cycle in enum declaration order, and the last one wraps back
                        // to the first.
                        headerCellInfo.sortState = arrSortState[(headerCellInfo.sortState.ordinal + 1) % arrSortState.size]

                        // 정렬 버튼 이미지의 상태를 변경한다
                        val arrHeaderChild = gridHeader.arrChild

                        if (arrHeaderChild != null) {
                            arrHeaderChild!!.let {
                                if (nColumn < it.size) {
                                    (it[nColumn] as? GridHeaderLabel)?.let {
                                        it.sortState = headerCellInfo.sortState
                                    }
                                }
                            }

                            // In single-column mode every other header and label is reset to
                            // NORMAL, so sortColumn then sees only the clicked column. This reset
                            // runs only when the header has child views.
                            if (!gridAttribute.usingMultiColumnSort) {
                                arrHeaderChild!!.let {
                                    // The loop runs over the child views; getOrNull covers columns
                                    // that have a view but no header info.
                                    for (chIdx in 0 until it.size) {
                                        if (chIdx != nColumn) {
                                            arrHeaderCell.getOrNull(chIdx)?.let {
                                                it.sortState = DGridDef.SortState.NORMAL
                                            }

                                            (it[chIdx] as? GridHeaderLabel)?.let {
                                                it.sortState = DGridDef.SortState.NORMAL
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // 정렬을 수행한다
                        sortColumn(nColumn, headerCellInfo)

                        // row 데이터를 갱신한다
                        // 정렬 이미지가 없는 경우에는 전체 리로드를 하지 않는다
                        gridAttribute.headerAttr?.sortIndicatorImageList?.let {
                            // A full reload happens only when sort indicator images exist.
                            reloadData()
                        }
                    }
                }
            }
        }
    }

    fun sortGidcInfo(_gidcInfo: GidcInfo) {
        // Sorts the index list in place in ascending order.
        _gidcInfo.arrIndex.sortWith(Comparator { idx1, idx2 -> idx1.compareTo(idx2)})
    }

    fun startOrStopRealDataTimer(event: RealDataTimer.Event) {
        // The timer is created on the first call, and later calls only change its event.
        if (realDataTimer == null) {
            initRealDatatimer()
        }

        realDataTimer?.let {
            it.realtimeEvent = event
        }
    }

    /**
     * Makes only the row cell at toggleIndex visible. If toggling is off or the index is out of
     * range, nothing changes and no event is sent.
     */
    fun toggleColumn(nHeaderColumn: Int, _hdrInfo: HeaderCellInfo, bSendEvent: Boolean = true) {
        DLog.v(this, "toggleColumn() nHeaderCol:$nHeaderColumn")

        if (_hdrInfo.attribute.usingToggle && _hdrInfo.toggleIndex >= 0 && _hdrInfo.toggleIndex < _hdrInfo.arrRowCellInfo.size) {
            // 1. grid view 갱신
            for ((idx, rowCellInfo) in _hdrInfo.arrRowCellInfo.withIndex()) {
                // 현재 설정된 index 에 대해서만 visible flag 를 설정한다
                rowCellInfo.bVisible = (idx == _hdrInfo.toggleIndex)
            }

            if (bSendEvent) {
                sendColumnToggleEvent(nHeaderColumn, _hdrInfo.toggleIndex)
            }
        }
    }

    /**
     * Moves the column to its next toggle index, carries the per-toggle sort state, updates the
     * label title and sort mark, and then rebuilds all rows.
     */
    fun toggleColumnWithNextIndex(nColumn: Int) {
        var headerCellInfo: HeaderCellInfo? = null

        vGridHeader?.let { gridHeader ->
            // 토글에 대한 현 column 값과 토글 index를 변경한다
            gridHeader.arrHeaderCellInfo?.let { arrHeaderCell ->
                if (nColumn >= 0 && nColumn < arrHeaderCell.size) {
                    headerCellInfo = arrHeaderCell[nColumn]
                    // toggleCount must be positive because the next index wraps modulo it. With 3
                    // toggles, index 2 moves to 0; a count of 0 would throw ArithmeticException.
                    headerCellInfo?.let { headerCellInfo ->
                        // 토글에 대한 인덱스 값 업데이트
                        val nNewToggleIndex = (headerCellInfo.toggleIndex + 1) % headerCellInfo.attribute.toggleCount

                        // 인덱스 값이 들어가게 될 경우 해당 sort state 를 변경시켜 준다
                        if (headerCellInfo.attribute.usingSort) {
                            // Before the index moves, the current sort state is stored in the row
                            // cell of the old toggle index. The header then takes the state stored
                            // for the new index, so each toggle choice keeps its own sort
                            // direction.
                            if (headerCellInfo.toggleIndex < headerCellInfo.arrRowCellInfo.size) {
                                headerCellInfo.arrRowCellInfo[headerCellInfo.toggleIndex].sortState = headerCellInfo.sortState
                            }

                            if (nNewToggleIndex < headerCellInfo.arrRowCellInfo.size) {
                                headerCellInfo.sortState = headerCellInfo.arrRowCellInfo[nNewToggleIndex].sortState
                            }
                        }

                        // The index is stored before the label and toggleColumn read it.
                        headerCellInfo.toggleIndex = nNewToggleIndex

                        // 토글 버튼의 상태를 변경한다
                        val arrHeaderChild: ArrayList<View>? = gridHeader.arrChild

                        // 토글 타이틀을 변경한다
                        arrHeaderChild?.let {
                            if (nColumn < it.size) {
                                // 대상 헤더에 대한 toggleIndex 설정
                                (it[nColumn] as? GridHeaderLabel)?.let {
                                    it.toggleIndex = headerCellInfo.toggleIndex
                                }

                                // 대상 헤더에 대한 텍스트 설정
                                headerCellInfo.attribute.toggleTitleList?.let { toggleTitleList ->
                                    if (headerCellInfo.toggleIndex < toggleTitleList.size) {
                                        (it[nColumn] as? GridHeaderLabel)?.let {
                                            it.setTextD(toggleTitleList[headerCellInfo.toggleIndex])
                                        }
                                    }
                                }

                                // 대상 헤더에 대한 sort state 설정
                                if (headerCellInfo.attribute.usingSort) {
                                    (it[nColumn] as? GridHeaderLabel)?.let {
                                        it.sortState = headerCellInfo.sortState
                                    }
                                }
                            }
                        }

                        // 토글을 수행한다
                        toggleColumn(nColumn, headerCellInfo)
                        // row 데이터를 갱신한다
                        clearAndReloadData()
                    }
                }
            }
        }
    }

    /**
     * 공백 row 의 높이를 설정한다.
     */
    fun updateBlankRowView(nOffset: Int, rowView: BlankRowLayout) {
        DLog.v(this, "updateBlankRowView() nRow:$nOffset")

        arrGridData?.let {
            // 데이터 리스트가 실제로 offset 을 포함하고 있는지 확인한다
            if (nOffset < it.size) {
                // 공백 row 의 경우 사용자의 설정값에 들어가 있는 높이를 사용한다
                if (it[nOffset].nRowHeight != -1) {
                    val layoutParams: ViewGroup.LayoutParams = rowView.layoutParams
                    layoutParams.height = it[nOffset].nRowHeight
                    rowView.layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Rebuilds the fixed rows at the top from the first fixedRowCnt data rows and shifts the
     * scroll area below them.
     */
    fun updateFixedRowViews() {
        vFixedRowLayout?.let { fixedRowLayout ->
            fixedRowLayout.removeAllViews()
        }

        // The scroll-layout list is rebuilt on every call, in fixed row order.
        arrLayoutScrFixed = ArrayList()

        // 고정 row 개수가 유효한 경우에만 처리를 수행한다
        gridAttribute.let { gridAttr ->
            if (gridAttr.fixedRowCnt >= 0) {
                var bResult = false
                var nFixedRowHeight = 0

                // gridData 가 있어야만 함.
                arrGridData?.let { gridData ->
                    if (gridData.size >= gridAttr.fixedRowCnt) {
                        if (mapFixedRowView == null) {
                            mapFixedRowView = HashMap()
                        }

                        // 그리드 영역 전체 높이에서 헤더 높이를 제외한 부분을 계산한다
                        val gridHeight: Int = getGridHeightExceptHeader()

                        // 고정 row 만 따로 추려서 view 를 생성한다
                        mapFixedRowView?.let { arrFixedRow ->
                            vFixedRowLayout?.visibility = View.VISIBLE

                            // The fixed rows are always the leading entries of arrGridData.
                            for (idx in 0 until gridAttr.fixedRowCnt) {
                                val rowData: RowData = gridData[idx]

                                val rowAttr = gridAttr.rowAttr(rowData.rowType)

                                // Row views are built only for slots that do not already hold a
                                // NormalRowLayout, so layouts cached in mapFixedRowView are reused
                                // on later calls and keep the height they were given then.
                                if (rowAttr != null && arrFixedRow[idx] !is NormalRowLayout) {
                                    // row 높이값을 계산한다
                                    val nRowHeight = DGridUtil.toNativePx(rowAttr.rowHeight, gridHeight)
                                    // 각 row 에 대한 layout 을 만든다
                                    val layout = createRowView(rowAttr)
                                    // 각 row 높이값을 적용한다
                                    if (rowData.nRowHeight != -1) {
                                        // A row's own height wins over the scaled height from the
                                        // row attributes.
                                        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowData.nRowHeight)
                                    } else {
                                        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nRowHeight)
                                    }
                                    // 드래그 컨트롤을 사용하지 않는다
                                    layout.dragControl.visibleD = false
                                    arrFixedRow[idx] = layout

                                    // 터치 이벤트를 생성한다
                                    this.let {
                                        layout.setOnClickListener { v ->
                                            val nRowIdx = v.id - gridAttribute.fixedRowCnt
                                            handleNormalRowTouched(it.vTableView, layout, nRowIdx, null, -1)
                                        }
                                    }
                                }
                            }

                            for (idx in 0 until gridAttr.fixedRowCnt) {
                                val rowData = gridData[idx]
                                val layout = arrFixedRow[idx]
                                if (layout != null) {
                                    val normalRowLayout: NormalRowLayout? = getNormalRowLayout(layout as View)
                                    if (normalRowLayout != null) {
                                        // The view id is set to the row position; the click
                                        // handler above reads it.
                                        normalRowLayout.id = idx

                                        arrLayoutScrFixed?.add(normalRowLayout.layoutScr)

                                        mapCellTextAttribute?.let { cellData ->
                                            val mapCellAttr = cellData[idx]
                                            if (mapCellAttr != null) {
                                                normalRowLayout.setRowData(idx, rowData, mapCellAttr)
                                            } else {
                                                normalRowLayout.setRowData(idx, rowData)
                                            }

                                        } ?: kotlin.run {
                                            normalRowLayout.setRowData(idx, rowData)
                                        }

                                        // This sums the height already on the layout params, which
                                        // is the per-row override or the scaled attribute height
                                        // from when the view was built.
                                        nFixedRowHeight += normalRowLayout.layoutParams.height

                                        // 각 row의 배경색을 표시한다
                                        normalRowLayout.setRowBackgroundColor(getRowBgColor(idx))
                                        // 각 row의 배경 이미지를 표시한다
                                        normalRowLayout.setRowBackgroundImage(getRowBgImage(idx))
                                        // 각 row의 테두리를 표시한다
                                        normalRowLayout.setRowBackgroundBorder(getRowBorderColorAndWidth(idx))
                                        // row dividing line 의 표시 여부 설정
                                        if (gridAttr.usingRowDivider) {
                                            val div: View? = normalRowLayout.getDivider()
                                            div?.visibility = View.VISIBLE
                                        } else {
                                            val div: View? = normalRowLayout.getDivider()
                                            div?.visibility = View.GONE
                                        }
                                    }
                                }

                                if (arrFixedRow[idx] != null) {
                                    vFixedRowLayout?.addView(arrFixedRow[idx] as View)
                                }
                            }

                            // 헤더 높이값을 계산한다
                            var nHeaderHeight = 0
                            if (gridAttr.usingHeader) {
                                gridAttr.headerAttr?.rowHeight?.let {
                                    nHeaderHeight = DGridUtil.toNativePx(it, nGridHeight)
                                }
                            }

                            // 고정 데이터 영역의 높이값을 설정한다
                            vFixedRowLayout?.layoutParams?.let {
                                // One pixel is added to the summed row heights, so two 40px fixed
                                // rows give an 81px area.
                                it.height = nFixedRowHeight + 1
                            }
                            vFixedRowLayout?.requestLayout()

                            // 고정 데이터 영역 높이만큼 스크롤 영역 위치를 변경한다
                            vSwipeRefreshLayout?.let { swipeRefreshLayout ->
                                val layoutParams: ViewGroup.LayoutParams = swipeRefreshLayout.layoutParams
                                (layoutParams as FrameLayout.LayoutParams).topMargin = nHeaderHeight + nFixedRowHeight
                                swipeRefreshLayout.layoutParams = layoutParams

                                bResult = true
                            }
                        }

                        if (!bResult) {
                            DLog.e(this, "updateFixedRowViews() - m_mapFixedRowView cannot be null")
                        }
                    } else {
                        DLog.i(this, "updateFixedRowViews() - arrGridData size is smaller than fixedRowCnt")
                    }
                    bResult = true
                }

                if (!bResult) {
                    DLog.w(this, "updateFixedRowViews() - arrGridData is null")
                    return
                }
            }
        }
    }


}
