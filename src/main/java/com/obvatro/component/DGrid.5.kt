package com.obvatro.component

import android.content.Context
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.GridTableViewItemEditCallback
import com.obvatro.component.grid.HeaderCellAttribute
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RowAttribute
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

class DGrid: DDiv() {

    var attribute: DGridAttribute? = null

    // Row type별 RowLayout 통합 관리
    abstract class BaseRowLayout(context: Context): CardView(context) { abstract fun clearData() }
    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null
    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null

    // GIDC정보
    var arrGidcInfo: ArrayList<GidcInfo>? = null

    // Size
    var nGridWidth = 0
    var nGridHeight = 0
    var nFixedWidth = 0
    var nScrollWidth = 0
    var stickyRowVisibleHeight = 0

    // Draw
    var vTableView: GridTableView? = null
    val activeTableRowMap = HashMap<Int, RowViewHolder>()
    var nSelectedRowIndex = -1
    val mTableViewItemEditCallback: GridTableViewItemEditCallback
    val nRowTypeIncrement: Int
    var nRowTypeBase: Int
    val nMaxRowTypeBase: Int
    var vSwipeRefreshLayout: SwipeRefreshLayout? = null

    fun addCellAttrD(i: Int, _strCellAttr:String) {
        // This form uses the first row type. With no row attributes, nothing is added.
        getGridAttribute().rowAttrList.firstOrNull()?.let {
            addCellAttrD(it.rowType, i, _strCellAttr)
        }
    }

    fun addCellAttrD(_strRowType:String, i: Int, _strCellAttr:String) {

        DLog.d(this, "addCellAttrD() ${i} ${_strCellAttr}")

        DGridUtil.checkAndCreateRowCellAttribute(getGridAttribute(), _strRowType, i)
        val rowAttr = getGridAttribute().rowAttr(_strRowType) ?: return

        // A negative index, or one past the end, maps to the end of the list.
        val nInsertion = if ((i<0) || (i>rowAttr.cellAttrList.size)) {
            rowAttr.cellAttrList.size

        } else i

        if (nInsertion in (0..rowAttr.cellAttrList.size)) {
            try {
                val json = JSONObject(_strCellAttr)
                rowAttr.cellAttrList.add(RowCellAttribute().apply(json))
            } catch (e: JSONException) {
                DLog.e(this, "addCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun addGidcInfo(_strGidc: String, i: Int, _arrIndex: ArrayList<Int>) {
        // When arrGidcInfo is null, nothing is recorded.
        arrGidcInfo?.also { arrInfo->
            val nSize = arrInfo.size
            for (index in 0 until nSize) {
                // For an existing GIDC, the key index is overwritten and the indexes are merged.
                // Negatives and duplicates are dropped. For example, [1,2] merged with [2,-1,3]
                // gives [1,2,3].
                if (arrInfo[index].strGidc == _strGidc) {
                    arrInfo[index].nKeyIndex = i
                    // 아직 없는 index만 추가
                    for (j in _arrIndex) {
                        if (j >= 0 && !arrInfo[index].arrIndex.contains(j)) {
                            arrInfo[index].arrIndex.add(j)
                        }
                    }
                    return
                }
            }

            // A new GIDC keeps _arrIndex exactly as passed, including -1 and duplicates.
            val gidcInfo = GidcInfo(_strGidc, i, _arrIndex)
            arrInfo.add(gidcInfo)

        }
    }

    fun addHdrCellAttrD(i: Int, _strHdrCellAttr:String) {
        DLog.d(this, "addHdrCellAttrD() ${i} ${_strHdrCellAttr}")

        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)
        val headerAttr = getGridAttribute().headerAttr ?: return

        // A negative index, or one past the end, appends. For example, with 3 cells, -1 or 5
        // becomes 3, and 1 inserts before the old second cell.
        val nInsertion = if ((i < 0) || (i > headerAttr.cellAttrList.size)) {
            headerAttr.cellAttrList.size
        }
        else i

        if (nInsertion in (0..headerAttr.cellAttrList.size)) {
            try {
                val json = JSONObject(_strHdrCellAttr)
                val cellAttribute = HeaderCellAttribute().apply(json)
                headerAttr.cellAttrList.add(nInsertion, cellAttribute)
            } catch (e: JSONException) {
                DLog.e(this, "addHdrCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun addRealtimeGidcInfoD(_strGidc: String, i: Int, _arrIndex: Array<String>) {
        DLog.d(this, "addRealtimeGidcInfoD() - GIDC:${_strGidc} KeyIdx:${i} Index:${_arrIndex.joinToString ()}")
        // The list must exist first, because addGidcInfo ignores a null list.
        if (arrGidcInfo == null) {
            arrGidcInfo = ArrayList<GidcInfo>()
        }

        var realIndexes: ArrayList<Int> = ArrayList<Int>()

        // Non-numeric strings become -1. They are filtered out only when merged into an existing
        // GIDC.
        _arrIndex.forEach { strIndex->
            realIndexes.add(strIndex.toIntOrNull() ?: -1)
        }
        addGidcInfo(_strGidc, i, realIndexes)

    }



    override fun attrs(): DGridAttribute {
        // The attribute is created lazily and stored, so later calls return the same object.
        return attribute ?: DGridAttribute().also { newAttr -> attribute = newAttr }
    }

    fun beginEditingD() {
        DLog.d(this, "beginEditing()")
        // Real-time updates are ended before the grid switches into edit mode.
        startOrStopRealDataTimer(RealDataTimer.Event.REALTIME_END)
        setAttrUsingEditGridD(true)
        vTableView?.beginEditing(mTableViewItemEditCallback)
    }

    fun calculateGridPositions() {
        DLog.v(this, "calculateGridPositions() - width:${this.width}/$nGridWidth, height:${this.height}/$nGridHeight")

        if (nGridWidth > 0) {
            val totalWidth = DGridUtil.toNativePx(getGridAttribute().totalColWidth, nGridWidth)
            nFixedWidth = DGridUtil.toNativePx(getGridAttribute().fixedColWidth, nGridWidth)
            nScrollWidth = totalWidth - nFixedWidth
            this.stickyRowVisibleHeight = DGridUtil.toNativePx(getGridAttribute().stickyRowVisibleHeight, nGridHeight)

        }

        if (nGridHeight>0) {
            vSwipeRefreshLayout?.setDistanceToTriggerSync(120)
        }

        if (!getGridAttribute().usingGroup) {
            return
        }
        val headerAttr = getGridAttribute().headerAttr ?: return

        val groupIdList = getGridAttribute().groupIdList ?: return
        val groupWidthList = getGridAttribute().groupWidthList ?: return

        // Each group id needs a matching width. On a mismatch, layout stops before any header is
        // touched.
        if (groupIdList.size != groupWidthList.size) return

        val newPositions = ArrayList<Array<Float>>()

        // Every header is zeroed first, so a header outside all groups ends with a zero-size
        // position. newPositions holds one slot per header, addressed by header.index.
        headerAttr.cellAttrList.forEach {
            DGridUtil.setPosAttr(it.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f)
            newPositions.add(arrayOf(0.0f, 0.0f, 0.0f, 0.0f))
        }

        // Both widths are percentages of the whole grid width. For example, a grid 1000 wide with
        // nFixedWidth 300 gives fixedColWidth 30.
        val fixedColWidth = nFixedWidth.toFloat() / this.nGridWidth * 100
        val normalColWidth = nScrollWidth.toFloat() / this.nGridWidth * 100

        // 그룹별 Header 위치 계산
        var currentX = 0.0f
        for (i in groupIdList.indices) {
            val widthPercent = if (i<headerAttr.fixedColCount) fixedColWidth else normalColWidth
            val groupWidth = groupWidthList[i].toFloatOrNull() ?: 0.0f
            // This converts a group width from percent of the grid to percent of its own fixed or
            // scrolling area. For example, group "15" with widthPercent 30 gives thisWidth 50.
            val thisWidth = (groupWidth / widthPercent) * 100

            // The first group at or past fixedColCount starts the scrolling area, so its x
            // restarts at 0.
            if (i == headerAttr.fixedColCount) currentX = 0.0f




            val headers = findHeadersByGroupId(this, groupIdList[i])
            if (headers !=null && headers.size > 0) {

                if (getGridAttribute().groupLayout == DGridDef.GroupLayout.HORIZONTAL) {
                    val cellWidth = thisWidth / (headers.size)
                    var currentRealX = 0.0f
                    for ((i,header) in headers.withIndex()) {
                        // The last header takes whatever width remains, so the headers fill
                        // thisWidth exactly. For example, 50 split over 3 headers gives 16.67,
                        // 16.67 and 16.67 (50 - 33.33).
                        if (i==headers.size-1) {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX+currentRealX, 0.0f, thisWidth - currentRealX, 100.0f)
                            newPositions[header.index] = arrayOf(currentX+currentRealX, 0.0f, thisWidth-currentRealX, 100.0f)
                        }
                        else {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX+currentRealX, 0.0f, cellWidth, 100.0f)
                            newPositions[header.index] = arrayOf(currentX+currentRealX, 0.0f, cellWidth, 100.0f)
                        }
                        currentRealX +=cellWidth
                    }


                }
                else if (getGridAttribute().groupLayout == DGridDef.GroupLayout.VERTICAL) {

                    val cellHeight = 100f / (headers.size)

                    var currentRealY = 0.0f
                    for ((i, header) in headers.withIndex()) {

                        // The last header takes whatever height remains, so the stacked headers
                        // always reach 100.
                        if (i==headers.size-1) {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX, currentRealY, thisWidth, 100.0f-currentRealY)
                            newPositions[header.index] = arrayOf(currentX, currentRealY, thisWidth, 100.0f-currentRealY)
                        }
                        else {
                            DGridUtil.setPosAttr(header.subCompAttr, currentX, currentRealY, thisWidth, cellHeight)
                            newPositions[header.index] = arrayOf(currentX, currentRealY, thisWidth, cellHeight)

                        }
                        currentRealY += cellHeight

                    }
                }
            }
            currentX += thisWidth

        }

        val firstRowAttr = getGridAttribute().rowAttrList.firstOrNull() ?: return

        // Cells -> SubComponent 초기화
        firstRowAttr.cellAttrList.forEach { cellAttr ->

            if (cellAttr.usingSkipHorizontalScroll) return@forEach

            getGridAttribute().headerAttr?.cellAttrList?.also { headerCellAttrList ->
                // Cell의 Header가 그룹에 속해 있는지 확인
                var shouldInitialize = true
                for (i in groupIdList.indices) {
                    if (cellAttr.headerCellIndex >=0 && cellAttr.headerCellIndex <headerCellAttrList.size) {
                        if (headerCellAttrList[cellAttr.headerCellIndex].groupId == groupIdList[i]) {
                            shouldInitialize = false
                            break
                        }
                    }
                }

                // Cells whose header belongs to a group are reset with the IMAGE/FLUCT flag. Their
                // real position is set in the loop below.
                if (!shouldInitialize) {
                    val cellType = cellAttr.cellType == DGridDef.CellType.IMAGE || cellAttr.cellType == DGridDef.CellType.FLUCT
                    DGridUtil.setPosAttr(cellAttr.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f, cellType)
                }
                else {
                    DGridUtil.setPosAttr(cellAttr.subCompAttr, 0.0f, 0.0f, 0.0f, 0.0f)
                }
            }

        }

        // 그룹에 속한 Cell의 SubComponent 위치를 Header 위치 기준으로 계산
        for (index in groupIdList.indices) {

            val cells = findCellsByGroupId(this, groupIdList[index]) ?: continue

            if (cells.size <=0) {
                continue
            }



            for (cellIndex in cells.indices) {
                if (cells[cellIndex].headerCellIndex <0 || cells[cellIndex].headerCellIndex >= newPositions.size) {
                    continue
                }

                // Cells marked usingSkipHorizontalScroll keep their sub-component position
                // unchanged.
                if (cells[cellIndex].usingSkipHorizontalScroll) continue

                val cellPosition = newPositions[cells[cellIndex].headerCellIndex]

                var subCellTop = 0.0f
                var subCellLeft = 0.0f
                var subCellWidth = 0.0f
                var subCellHeight = 0.0f
                val cellType = cells[cellIndex].cellType == DGridDef.CellType.IMAGE || cells[cellIndex].cellType == DGridDef.CellType.FLUCT

                if (getGridAttribute().groupLayout == DGridDef.GroupLayout.HORIZONTAL) {

                    // In horizontal groups, top and height stay as configured. Left and width are
                    // percentages of the header cell. For example, header x 20 and width 40 with
                    // sub left 50 and width 50 gives left 40 and width 20.
                    subCellTop = cells[cellIndex].subCompPosition[1].toFloatOrNull() ?: 0.0f
                    subCellHeight = cells[cellIndex].subCompPosition[3].toFloatOrNull() ?: 0.0f
                    subCellWidth = cellPosition[2] * (cells[cellIndex].subCompPosition[2].toFloatOrNull() ?: 0.0f) / 100f
                    subCellLeft = cellPosition[0] + cellPosition[2] * (cells[cellIndex].subCompPosition[0].toFloatOrNull() ?: 0.0f)/100f
                }
                else if (getGridAttribute().groupLayout == DGridDef.GroupLayout.VERTICAL) {
                    // In vertical groups, all four values scale into the header's box.
                    subCellTop = cellPosition[1] + cellPosition[3] * (cells[cellIndex].subCompPosition[1].toFloatOrNull() ?: 0.0f)/100f
                    subCellHeight = cellPosition[3] * (cells[cellIndex].subCompPosition[3].toFloatOrNull() ?: 0.0f) / 100f
                    subCellWidth = cellPosition[2] * (cells[cellIndex].subCompPosition[2].toFloatOrNull() ?: 0.0f) / 100f
                    subCellLeft = cellPosition[0] + cellPosition[2] * (cells[cellIndex].subCompPosition[0].toFloatOrNull() ?: 0.0f)/100f
                }
                else {
                    continue
                }

                DGridUtil.setPosAttr(cells[cellIndex].subCompAttr, subCellLeft, subCellTop, subCellWidth, subCellHeight, cellType)
            }
        }

    }


    /**
     * @param rowView - 기존 rowView
     * @param newRowAttr - 변경해야 하는 RowAttribute (기존 rowAttr 아님)
     *
     */
    fun changeRowView(rowView: NormalRowLayout, newRowAttr: RowAttribute) {

        DLog.d(this, "changeRowView() ${rowView.rowType} -> ${newRowAttr.rowType}")
        // When no cell info exists for the new row type, the row view is left unchanged.
        mapRowCellInfo?.let { rowInfo ->
            rowInfo[newRowAttr.rowType]?.let { cellInfo ->
                rowView.changeRowAttribute(newRowAttr, cellInfo)
            }
        }
    }

    fun clearAndReloadData() {

        // Reset       : 현재 선택한 row 위치, TableView에 노출되고 있는 rowView 리셋,
        //               RowViewPool 삭제, Manager RecyclerView 리셋
        // setRowType  : 모든 rowView에 새로운 RowType을 지정하고 Rebind
        // reloadData  : 강제 리로드

        nSelectedRowIndex = -1

        mapFixedRowView?.apply {
            clear()
        }

        makeGridDirty()

        // Recycle Pool 초기화
        vTableView?.recycledViewPool?.clear()
        // Active holders are marked non-recyclable, so they are not handed back to the pool just
        // cleared.
        activeTableRowMap.forEach {
            it.value.setIsRecyclable(false)
        }



        // Row type 재설정 및 bind 불허
        nRowTypeBase += nRowTypeIncrement
        // The base wraps back to nRowTypeIncrement rather than 0. For example, with increment 1000
        // and max 5000, 5000 becomes 6000, which then wraps to 1000.
        if (nRowTypeBase > nMaxRowTypeBase) {
            nRowTypeBase = nRowTypeIncrement
        }
        activeTableRowMap.clear()
        // The full reload comes last, after the selection, fixed rows, pool and row type base have
        // all been reset.
        vTableView?.adapter?.notifyDataSetChanged()

    }

}
