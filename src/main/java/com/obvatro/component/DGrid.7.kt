package com.obvatro.component

import android.graphics.Color
import com.obvatro.common.RealDataTimer
import com.obvatro.common.Util
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.manager.DLog
import org.json.JSONObject

class DGrid: DDiv {

    // 그리드 너비
    private var nGridWidth: Int = 0

    // 그리드 높이
    private var nGridHeight: Int = 0

    // 컬럼 헤더
    private var vGridHeader: DGridHeader? = null

    // 일반 그리드 뷰
    private var vTableView: GridTableView? = null

    // 리얼 GIDC 정보 목록 및 정보
    var arrGidcInfo: ArrayList<GidcInfo>? = null

    // 무시할 GIDC 목록 ( 데이터 수신 시 UI 처리 하지 않는다. )
    var arrGidcIgnore: ArrayList<String>? = null

    // ROW 개별 속성을 담을 맵 ( 배경색, 테두리 색깔등 )
    private var mapRowBgColor = HashMap<Int, Int>()
    private var mapRowBorderColor = HashMap<Int, Pair<Int, Int>>()

    // ROW 별 셀 텍스트의 개별 속성값을 갖는 맵
    private var mapCellTextAttribute = HashMap<Int, HashMap<Int, JSONObject>>()

    // ROW 별 높이 속성값을 갖는 맵
    private var mapRowHeight = HashMap<Int, String>()

    /**
     * Each row carries a stable nIndex and its current position nCurrentIndex. The row attribute
     * maps and nSelectedRowIndex are keyed by position.
     */
    var arrGridData: ArrayList<RowData>? = null

    // 마지막에 소팅한 컬럼 번호 ( 추후 그리드 데이터 갱신 시 해당 컬럼기준으로 추가데이터에 대해 재소팅 해야함 )
    private var nLastSortedHeaderColumn: Int = -1

    // 사용자가 선택한 ROW 번호
    private var nSelectedRowIndex: Int = -1

    // 현재 편집중인 row 목록
    var arrEditingRow: ArrayList<Int>? = null

    // 예외처리를 위한 row 목록
    var arrAutoCheckOnExceptionRow: ArrayList<Int>? = null

    // 고정된 row 영역을 담기 위해서
    var arrLayoutScrFixed: ArrayList<DDiv>? = null // 가로 스크롤 영역에 대한 리스트 객체
    var arrLayoutScr: ArrayList<DDiv>? = null // 가로 스크롤 영역에 대한 리스트 객체

    // 각각의 row 를 접을지 여부 담는 리스트
    var arrRowFolded: ArrayList<Boolean> = arrayListOf()
    fun drawComponent(isRemakeStyle: Boolean) {
        vBaseLayout.run {
            radius = Util.convertDValueXVRToPx(this@DGrid.context, attrs().borderRadius)
            cardElevation = 0f
            setCardBackgroundColor(Color.TRANSPARENT)
        }

        initGridInfo(isRemakeStyle)

        initRealtimeInfo()

        initLayoutAddView()

        initTableView()

        initDefault()

        vGridHeader?.tagId = attrs().tagId ?: ""
        vGridHeader?.viewId = this.attrs().viewIdD

        // Header, fixed rows and scroll gradients are built only when both grid sizes are
        // positive. Otherwise the table view is hidden.
        if (nGridWidth > 0 && nGridHeight > 0) {
            calculateGridPositions()
            createHeaderView()
            createFixedRowViews()
            updateScrollGradients()
        } else
            vTableView?.visibility = GONE

        // On a style rebuild the data is sorted again. The last sorted column is used if it is
        // still a valid header index. Otherwise the headers are scanned from the right for the
        // first one whose sortState is not NORMAL.
        if (isRemakeStyle) {
            arrGridData?.let {
                if (it.size > 0 && vGridHeader != null) {
                    vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo ->
                        val nProcessingTargetIndex = if ((nLastSortedHeaderColumn >= 0) && (nLastSortedHeaderColumn < arrHeaderCellInfo.size))
                            nLastSortedHeaderColumn
                        else {
                            var nIndex = arrHeaderCellInfo.size - 1
                            while (nIndex > -1) {
                                if (arrHeaderCellInfo[nIndex].sortState != DGridDef.SortState.NORMAL)
                                    break
                                nIndex--
                            }
                            // Ends at -1 when every header is NORMAL, which skips sorting.
                            nIndex
                        }
                        // 정렬된 컬럼이 없으면 소팅하지 않는다.
                        if (nProcessingTargetIndex > -1)
                            sortColumn(
                                nProcessingTargetIndex,
                                arrHeaderCellInfo[nProcessingTargetIndex],
                                false
                            )
                    }
                }
            }
        }
    }

    override fun drawComponentD() {
        super.drawComponentD()

        // The adapter is updated for the current editType before the grid is redrawn as a full
        // style rebuild.
        vTableView?.let {
            updateTableAdapter(it, attrs().editType)
        }
        drawComponent(true)
    }

    fun endEditingD() {
        DLog.d(this, "endEditing()")
        // Realtime updates are restarted as soon as editing ends.
        startOrStopRealDataTimer(RealDataTimer.Event.REALTIME_START)
        setAttrUsingEditGridD(false)
        // Ending the table edit is posted to the view's message queue, so it runs after this call
        // returns.
        post {
            vTableView?.endEditing()
        }
    }

    /**
     * 그리드 RowData 배열 변경시 추가된 데이터들 처리를 위한 작업
     * @param work 배열 작업 람다 함수
     */
    fun executeReorderingWork(
        work: (ArrayList<RowData>) -> Unit
    ) {
        // 재정렬 전 속성 목록에서 해당 row 의 값을 찾아 새 위치 기준으로 맵에 다시 넣는다.
        fun <T> addMap(list: ArrayList<Pair<Int, T>>, data: RowData, map: HashMap<Int, T>) {
            // Looks up the attribute saved under the row's stable nIndex and stores it under the
            // row's new position, so per-row attributes follow the row rather than stay at the old
            // slot.
            list.firstOrNull { it.first == data.nIndex }?.let { map[data.nCurrentIndex] = it.second }
        }

        arrGridData?.let { arrData ->
            if (arrData.size > 0) {
                // The selection is held as a position, so it is turned into the row's nIndex
                // before reordering. It becomes -1 when nothing is selected or the position is
                // past the end.
                val nSelectedRowIdx = if (nSelectedRowIndex == -1 || nSelectedRowIndex >= arrData.size) -1 else arrData[nSelectedRowIndex].nIndex
                val arrTempRowBgColor = makeAttributeArray(mapRowBgColor)
                val arrTempBorderColor = makeAttributeArray(mapRowBorderColor)
                val arrTempCellTextAttrs = makeAttributeArray(mapCellTextAttribute)
                val arrTempHeight = makeAttributeArray(mapRowHeight)

                // Editing rows are also turned from positions into nIndex values. Positions with
                // no row behind them are dropped by getOrNull and filterNotNull.
                val arrEditingNdx = arrEditingRow?.run {
                        map { arrData.getOrNull(it)?.nIndex }?.filterNotNull()
                    }

                // The list is refilled further down with the rows' new positions.
                arrEditingRow?.clear()

                val arrReRangeData = arrayListOf<RowData>()
                val arrFixedRowData = arrayListOf<Pair<Int, RowData>>()
                val arrGlueAboveRowData = arrayListOf<Pair<Int, RowData>>()
                val arrGlueBelowRowData = arrayListOf<Pair<Int, RowData>>()


                // A negative fixedRowCnt counts as zero.
                val fixedRowCount = if (getGridAttribute().fixedRowCnt < 0) 0 else getGridAttribute().fixedRowCnt
                // The first fixedRowCount rows are pinned by position whatever their sortAction
                // is. Other rows are pinned only when marked FIXED, GLUE_ABOVE or GLUE_BELOW.
                // Glued rows are keyed by the nIndex of their neighbour, not by position, because
                // positions change during work.
                arrData.forEachIndexed { index, rowData ->
                    if (fixedRowCount > 0 && index < fixedRowCount) {
                        arrFixedRowData.add(Pair(index, rowData))
                        arrReRangeData.add(rowData)
                    } else when (rowData.sortAction) {
                        DGridDef.RowSortAction.FIXED -> {
                            arrFixedRowData.add(Pair(index, rowData))
                            arrReRangeData.add(rowData)
                        }
                        DGridDef.RowSortAction.GLUE_ABOVE -> {
                            arrGlueAboveRowData.add(Pair(arrData[index - 1].nIndex, rowData))
                            arrReRangeData.add(rowData)
                        }
                        DGridDef.RowSortAction.GLUE_BELOW -> {
                            arrGlueBelowRowData.add(Pair(arrData[index + 1].nIndex, rowData))
                            arrReRangeData.add(rowData)
                        }
                        else -> {

                        }
                    }
                }

                // Pinned and glued rows are taken out first, so work only reorders the free rows.
                arrData.removeAll(arrReRangeData)
                work(arrData)

                // Each GLUE_ABOVE row goes back directly after the row that was above it. If that
                // row is not in arrData at this point, the glued row is not re-added.
                arrGlueAboveRowData.forEach { pair ->
                    val nGlueIdx = pair.first
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (arrData[index].nIndex == nGlueIdx) {
                                arrData.add(index + 1, pair.second)
                                break
                            }
                        }
                    }
                }
                // Each GLUE_BELOW row goes back directly before the row that was below it. This
                // runs after the GLUE_ABOVE pass.
                arrGlueBelowRowData.forEach { pair ->
                    val nGlueIdx = pair.first
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (arrData[index].nIndex == nGlueIdx) {
                                arrData.add(index, pair.second)
                                break
                            }
                        }
                    }
                }

                // Fixed rows are put back in ascending order of their original position. An
                // earlier insert then never shifts a later target: fixed rows at 0 and 2 are
                // inserted at 0, then at 2, and both land where they were.
                arrFixedRowData.sortWith { pair1, pair2 -> pair1.first.compareTo(pair2.first) }
                arrFixedRowData.forEach { pair ->
                    arrData.size.let { nSize ->
                        for (index in 0 until nSize) {
                            if (index == pair.first) {
                                arrData.add(index, pair.second)
                                break
                            }
                        }
                    }
                }

                // Positions are renumbered from 0. The selection, the row attribute maps and the
                // editing rows are then remapped from nIndex to the new positions.
                arrData.forEachIndexed { index, rowData ->
                    rowData.nCurrentIndex = index
                    if (rowData.nIndex == nSelectedRowIdx)
                        nSelectedRowIndex = rowData.nCurrentIndex

                    addMap(arrTempRowBgColor, rowData, mapRowBgColor)
                    addMap(arrTempBorderColor, rowData, mapRowBorderColor)
                    addMap(arrTempCellTextAttrs, rowData, mapCellTextAttribute)
                    addMap(arrTempHeight, rowData, mapRowHeight)

                    arrEditingNdx?.let { arrIdx ->
                        if (arrIdx.contains(rowData.nIndex))
                            arrEditingRow?.add(rowData.nCurrentIndex)
                    }
                }
            }
        }
    }

    fun getAttrAutoClearGridD(): Boolean {
        return getGridAttribute().autoClearGrid
    }

    fun getAttrAutoClearGridDataD(): Boolean {
        return getGridAttribute().autoClearGridData
    }

    fun getAttrDividerColorD(): String {
        DLog.d(this@DGrid, "getAttrUsingRowDividerD() ${getGridAttribute().dividerColor.strColor}")
        return getGridAttribute().dividerColor.strColor
    }

    fun getAttrDividerMarginD(): String {
        // A missing margin is returned as an empty string, not null.
        val strDividerMargin = getGridAttribute().dividerMargin?.orgString ?: ""
        DLog.d(this@DGrid, "getAttrDividerMarginD() $strDividerMargin")
        return strDividerMargin
    }

    fun getAttrDividerWidthD(): String {
        return (getGridAttribute().dividerWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrDividerWidthD() $this"
            )
        }
    }

    fun getAttrDragButtonHeightD(): String = getGridAttribute().dragButtonHeight.orgString.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonHeightD() - $this"
        )
    }

    /**
     * The image may be null; the log prints "null" in that case.
     */
    fun getAttrDragButtonImageD(): String? = getGridAttribute().dragButtonImage?.strImage.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonImageD() - ${this ?: "null"}"
        )
    }

    fun getAttrDragButtonMarginD(): String = getGridAttribute().dragButtonMargin.orgString.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonMarginD() - $this"
        )
    }

    fun getAttrDragButtonWidthD(): String = getGridAttribute().dragButtonWidth.orgString.apply {
        DLog.d(
            this@DGrid,
            "getAttrDragButtonWidthD() - $this"
        )
    }

    fun getAttrEditTypeD(): String {
        return attrs().editType.type
    }

    fun getAttrFixedRowCountD(): Int {
        DLog.d(this@DGrid, "getAttrFixedRowCountD() ${getGridAttribute().fixedRowCnt}")
        return getGridAttribute().fixedRowCnt
    }

    fun getAttrGridFixedColWidthD(): String {
        return (getGridAttribute().fixedColWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrGridFixedColWidthD() $this"
            )
        }
    }

    fun getAttrGridTotalColWidthD(): String {
        return (getGridAttribute().totalColWidth?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrGridTotalColWidthD() $this"
            )
        }
    }

    fun getAttrGroupIdListD() = getGridAttribute().groupIdList.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupIdListD() - $this"
        )
    }

    fun getAttrGroupLayoutD(): String = getGridAttribute().groupLayout.type.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupLayout() - $this"
        )
    }

    fun getAttrGroupWidthListD() = getGridAttribute().groupWidthList.apply {
        DLog.d(
            this@DGrid,
            "getAttrGroupWidthListD() $this"
        )
    }

    fun getAttrHeaderArrowHeightD(): String {
        return getGridAttribute().headerArrowHeight.orgString.apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowHeightD() $this"
            )
        }
    }

    fun getAttrHeaderArrowMarginD(): String {
        return (getGridAttribute().headerArrowMargin?.orgString ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowMarginD() $this"
            )
        }
    }

    fun getAttrHeaderArrowWidthD(): String {
        return getGridAttribute().headerArrowWidth.orgString.apply {
            DLog.d(
                this@DGrid,
                "getAttrHeaderArrowWidthD() $this"
            )
        }
    }

    fun getAttrLeftHeaderArrowImageD(): String {
        return getGridAttribute().leftHeaderArrow.strImage.apply {
            DLog.d(
                this@DGrid,
                "getAttrLeftHeaderArrowImageD() $this"
            )
        }
    }

    fun getAttrMaxCheckCountD(): Int {
        return getGridAttribute().maxCheckCount.apply {
            DLog.d(
                this@DGrid,
                "getAttrMaxCheckCountD() $this"
            )
        }
    }

    fun getAttrMaxRowCountD(): Int {
        DLog.d(this@DGrid, "getAttrMaxRowCountD() ${getGridAttribute().maxRowCnt}")
        return getGridAttribute().maxRowCnt
    }

    fun getAttrNoDataImageD(): String {
        return (getGridAttribute().noDataImage?.strImage ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataImageD() $this"
            )
        }
    }

    fun getAttrNoDataImageSizeD(): Array<String> {
        return getGridAttribute().noDataImageSize.apply {
            DLog.d(
                this@DGrid,
                "getAttrUsingNoDataImageD() $this"
            )
        }
    }

    fun getAttrNoDataMsgMarginListD(): Array<String> {
        return getGridAttribute().noDataMsgMarginList.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgMarginListD() $this"
            )
        }
    }

    fun getAttrNoDataMsgSizeColor1D(): Array<String> {
        return getGridAttribute().noDataMsgSizeColor1.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgSizeColor1D() $this"
            )
        }
    }

    fun getAttrNoDataMsgSizeColor2D(): Array<String> {
        return getGridAttribute().noDataMsgSizeColor2.apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgSizeColor2D() $this"
            )
        }
    }

    fun getAttrNoDataMsgText1D(): String {
        return (getGridAttribute().noDataMsgText1 ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgText1D() $this"
            )
        }
    }

    fun getAttrNoDataMsgText2D(): String {
        return (getGridAttribute().noDataMsgText2 ?: "").apply {
            DLog.d(
                this@DGrid,
                "getAttrNoDataMsgText2D() $this"
            )
        }
    }

    /**
     * Both the outer and the inner arrays are new copies, so a caller that changes the result does
     * not change the stored attribute. Returns null when no GIDC list is set.
     */
    fun getAttrRealtimeGidcInfoListD(): Array<Array<String>>? {
        return getGridAttribute().realtimeAttr.gidcInfoList?.let { arrGidc ->
            Array(arrGidc.size) { index ->
                Array(arrGidc[index].size) { nSubIndex -> arrGidc[index][nSubIndex] }
            }
        }.apply {
            DLog.d(
                this@DGrid,
                "getAttrRealtimeGidcInfoListD() - $this"
            )
        }
    }

    fun getAttrRightHeaderArrowImageD(): String {
        return getGridAttribute().rightHeaderArrow.strImage.apply {
            DLog.d(
                this@DGrid,
                "getAttrRightHeaderArrowImageD() $this"
            )
        }
    }

    /**
     * Uses the rowType of the first row attribute. Returns null when there are no row attributes.
     */
    fun getAttrRowBgColorConditionListD(): Array<Array<String>>? {
        return getGridAttribute().rowAttrList.firstOrNull()?.let {
            // This return leaves the function itself, not just the let block.
            return getAttrRowBgColorConditionListD(it.rowType)
        }
    }

    /**
     * Returns null when the row type is unknown or has no condition list. A condition with no
     * arrOriginal becomes an empty array.
     */
    fun getAttrRowBgColorConditionListD(_strRowType: String): Array<Array<String>>? {
        return getGridAttribute().rowAttr(_strRowType)?.bgColorConditionList?.let { arrCond ->
            Array(arrCond.size) { index ->
                arrCond[index].arrOriginal ?: emptyArray()
            }
        }.apply {
            DLog.d(
                this@DGrid,
                "getAttrRowBgColorConditionListD() $this"
            )
        }
    }

    fun getAttrRowOverlayImageD(): String? {
        return attrs().rowOverlayImage?.strImage
    }
}
