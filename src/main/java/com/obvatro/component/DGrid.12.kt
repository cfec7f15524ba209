package com.obvatro.component

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.manager.DLog

/**
 * Grid view whose row and column state lives in arrGridData; views for fixed rows and table rows
 * are looked up by grid row index.
 */
class DGrid : DDiv {

    lateinit var vBaseLayout: CardView
        private set
    private lateinit var attribute: DGridAttribute
    var vSwipeRefreshLayout: SwipeRefreshLayout? = null
        private set
    var vFixedRowLayout: LinearLayout? = null // 고정행을 담은 레이아웃
        private set
    private var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null
    var vTableView: GridTableView? = null
        private set

    var vNoDataMsgLayout: FrameLayout? = null
        private set

    var vNoDataMsgImage: DImage? = null
        private set

    var vGroupIconImage: DImage? = null
        private set

    var vNoDataMsgLabel1: DLabel? = null
        private set

    var vNoDataMsgLabel2: DLabel? = null
        private set

    var arrGridData: ArrayList<RowData>? = null
    private var arrLayoutScr: ArrayList<DDiv>? = null
    var strDKey: String? = null
        private set
    var str2ndDKey: String? = null
        private set

    private var arrAutoCheckOnExceptionRow: ArrayList<Int>? = null

    private var bIgnoreCheckEvent = false // 아래 함수들에서 check 이벤트 처리 중 check 이벤트가 다시 들어오지 않도록 메아리 제거하기 위한 변수 입니다.


    //***************************
    // D 페이지 처리를 위한 데이터
    //***************************
    var vGridHeader: DGridHeader? = null
        private set
    private var bVerticalScrollEnable: Boolean = true
    private var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null
    private var nSelectedRowIndex: Int = -1 // 선택한 Row Index
    val tableDataObserver: RecyclerView.AdapterDataObserver
    /**
     * Keyed by table position, which excludes the fixed rows, so grid row indexes must be shifted
     * before lookup.
     */
    private val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap() // 실제 출력되는 row들 캐시

    /*************************
     * Inner Classes
     ************************/

    abstract class BaseRowLayout(context: Context) : CardView(context) {
        abstract fun clearData()
    }

    /**
     * Returns null when the row has no view at the moment, for example when it has scrolled out of
     * the table.
     */
    fun getRowView(nRow: Int): BaseRowLayout? {
        var nIndex = nRow
        if (nIndex < getGridAttribute().fixedRowCnt) {
            return mapFixedRowView?.get(nIndex)
        }
        // 고정행을 제외한 테이블 내 위치로 변환
        if (getGridAttribute().fixedRowCnt > 0) {
            // With fixedRowCnt 2, grid row 5 becomes table position 3.
            nIndex -= getGridAttribute().fixedRowCnt
        }
        val itemView = activeTableRowMap[nIndex]?.itemView
        // Position 0 without a bound holder falls back to the adapter's sticky view, which shows
        // that row.
        if (itemView == null && nIndex == 0) {
            return (vTableView?.adapter as? TableAdapter)?.stickyView
        }
        return itemView as? BaseRowLayout
    }

    /**
     * Returns an empty string when no color is set.
     */
    fun getScrollGradientEndColorD(): String {
        return getGridAttribute().scrollGradientEndColor?.strColor ?: ""
    }

    fun getScrollGradientStartColorD(): String {
        return getGridAttribute().scrollGradientStartColor?.strColor ?: ""
    }

    fun getScrollGradientWidthD(): String {
        val orgString = getGridAttribute().scrollGradientWidth.orgString
        DLog.d(this, "getScrollGradientWidthD() $orgString")
        return orgString
    }

    fun getSelectedRowIndexD(): Int {
        DLog.d(this, "getSelectedRowIndexD()")
        return nSelectedRowIndex
    }

    /**
     * Returns an empty string for an unknown column or no header.
     */
    fun getSortStateD(nCol: Int): String {
        var sState = ""
        val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
        if (arrHeaderCellInfo != null && nCol >= 0 && nCol < arrHeaderCellInfo.size) {
            sState = arrHeaderCellInfo[nCol].sortState.type
        }
        DLog.d(this, "getSortStateD() - $nCol $sState")
        return sState
    }

    fun getToggleBtnIndexD(nRow: Int, nCol: Int): Int {
        // Returns the runtime toggle index if one was set, else the default from the cell's sub
        // attribute, and -1 when the row is missing or the cell is not a toggle.
        val rowData = arrGridData?.getOrNull(nRow)
        if (rowData != null) {
            val rowAttr = getGridAttribute().rowAttr(rowData.rowType)
            if (rowAttr != null) {
                val cellAttr = rowAttr.cellAttrList.getOrNull(nCol)
                if (cellAttr != null && cellAttr.cellType == DGridDef.CellType.TOGGLE) {
                    val nDefaultIndex = DGridUtil.getToggleIndexFromCompAttr(cellAttr.subCompAttr)
                    val nIndex = rowData.mapRuntimeData[nCol] as? Int
                    if (nIndex != null) {
                        DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nIndex")
                        return nIndex
                    }
                    DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nDefaultIndex")
                    return nDefaultIndex
                }
            }
        }
        DLog.d(this, "getToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:-1")
        return -1
    }

    /**
     * Yields one entry per row, with "-1" for rows whose cell at nCol is not a toggle; an empty
     * array when there is no data.
     */
    fun getToggleBtnIndexListD(nCol: Int): Array<String> {
        val list = ArrayList<String>()
        val arrGridData = this.arrGridData
        if (arrGridData != null) {
            for (nRow in 0 until arrGridData.size) {
                val rowData = arrGridData.getOrNull(nRow)
                val rowAttr = rowData?.let { getGridAttribute().rowAttr(it.rowType) }
                val cellAttr = rowAttr?.cellAttrList?.getOrNull(nCol)
                val sIndex = if (rowData != null && cellAttr != null && cellAttr.cellType == DGridDef.CellType.TOGGLE) {
                    val nDefaultIndex = DGridUtil.getToggleIndexFromCompAttr(cellAttr.subCompAttr)
                    ((rowData.mapRuntimeData[nCol] as? Int) ?: nDefaultIndex).toString()
                } else {
                    "-1"
                }
                list.add(sIndex)
            }
        }
        return list.toTypedArray()
    }

    fun getUsingOnScrollEventD(): Boolean {
        val usingOnScrollEvent = getGridAttribute().usingOnScrollEvent
        DLog.d(this, "getUsingOnScrollEventD() - $usingOnScrollEvent")
        return usingOnScrollEvent
    }

    fun getUsingRealTimerD(): Boolean {
        DLog.d(this, "getUsingRealtimeTimerD() - " + getGridAttribute().realtimeAttr.usingRealTimer)
        return getGridAttribute().realtimeAttr.usingRealTimer
    }

    fun getUsingRealtimeEffectD(): Boolean {
        val usingRealtimeEffect = getGridAttribute().realtimeAttr.usingRealtimeEffect
        DLog.d(this, "getUsingRealtimeEffectD() - $usingRealtimeEffect")
        return usingRealtimeEffect
    }

    fun getVerticalScrollEnableD(): Boolean {
        DLog.d(this, "getVerticalScrollEnableD() - $bVerticalScrollEnable")
        return bVerticalScrollEnable
    }

    fun handleButtonClicked(_vBtn: View) {
        DLog.v(this, "handleButtonClicked() - ${_vBtn.id}")
        // id 상위 16bit 는 row, 하위 16bit 는 col (row 가 0xffff 이면 헤더)
        val nRow = _vBtn.id shr 16 and 0xffff
        val nCol = _vBtn.id and 0xffff
        if (nRow == 65535) {
            sendButtonClickEvent(-1, nCol)
            return
        }
        sendButtonClickEvent(nRow, nCol)
    }

    fun handleCheckClicked(_vCheckBtn: View, bSendEvent: Boolean) {
        // id 상위 16bit 는 row, 하위 16bit 는 col (row 가 0xffff 이면 헤더)
        var nRow = _vCheckBtn.id shr 16 and 0xffff
        val nCol = _vCheckBtn.id and 0xffff
        val maxCheckCount = getGridAttribute().maxCheckCount

        if (_vCheckBtn !is DCheckBox) {
            DLog.e(this, "handleCheckClicked() - type of vCheckBtn is not DCheckBox - javaClass")
            return
        }
        val bChecked = _vCheckBtn.isChecked
        if (nCol < 0) {
            DLog.e(this, "handleCheckClicked() - nCol has negative value - $nCol")
            return
        }
        // Updating other checkboxes below can call back into this method; those nested calls
        // return here without acting. The early returns above happen before the flag is set, so
        // they leave it unchanged.
        if (bIgnoreCheckEvent) {
            return
        }
        bIgnoreCheckEvent = true

        var nHeaderCol = -1
        if (nRow == 65535) {
            // 헤더 체크박스
            if (getGridAttribute().isIgnoreHeaderChkBtn) {
                vGridHeader?.setCellRuntimeData(nCol, bChecked)
                val arrChild = vGridHeader?.arrChild
                if (arrChild != null && nCol < arrChild.size) {
                    (arrChild[nCol] as? DCheckBox)?.setSelectD(bChecked)
                }
            } else if (mapRowCellInfo != null) {
                val arrGridData = this.arrGridData
                if (arrGridData != null && arrGridData.size > 0) {
                    // rowType 별로 헤더 컬럼에 연결된 cell 위치
                    val mapCheckCol = HashMap<String, Int>()
                    for (rowAttr in getGridAttribute().rowAttrList) {
                        for (nCellIndex in 0 until rowAttr.cellAttrList.size) {
                            if (rowAttr.cellAttrList[nCellIndex].headerCellIndex == nCol) {
                                mapCheckCol[rowAttr.rowType] = nCellIndex
                                break
                            }
                        }
                    }
                    if (mapCheckCol.size > 0) {
                        // Counting starts from the rows already checked, so with maxCheckCount 5
                        // and 3 checked, only 2 more rows get checked before the loop stops.
                        var nCheckedRowCount = getCheckedRowCountD(nCol)
                        for (nIndex in 0 until arrGridData.size) {
                            val rowData = arrGridData[nIndex]
                            val nCellCol = mapCheckCol[rowData.rowType] ?: -1
                            if (nCellCol >= 0) {
                                if (bChecked) {
                                    // Rows in the exception list are never auto-checked by the
                                    // header, and rows already checked are not counted twice.
                                    // Unchecking clears every matching row, exception rows
                                    // included.
                                    if (arrAutoCheckOnExceptionRow?.contains(nIndex) == true
                                        || getCheckStateD(nIndex, nCellCol)) {
                                        continue
                                    }
                                    nCheckedRowCount++
                                    if (maxCheckCount > 0 && nCheckedRowCount > maxCheckCount) {
                                        break
                                    }
                                }
                                // The runtime map and arrData stay in step; arrData is written
                                // only when it has that column.
                                rowData.mapRuntimeData[nCellCol] = bChecked
                                if (nCellCol < rowData.arrData.size) {
                                    rowData.arrData[nCellCol] = bChecked.toString()
                                }
                                val rowView = getRowView(nIndex)
                                if (rowView != null) {
                                    val normalRowLayout = getNormalRowLayout(rowView)
                                    if (normalRowLayout != null && nCellCol < normalRowLayout.arrChild.size) {
                                        (normalRowLayout.arrChild[nCellCol] as? DCheckBox)?.isChecked = bChecked
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (bSendEvent) {
                sendCheckClickEvent(-1, nCol, bChecked)
            }
        } else {
            // Row 체크박스
            val arrGridData = this.arrGridData
            var bSend = true
            if (arrGridData != null && nRow < arrGridData.size) {
                // Exception rows cannot be checked by the user either; the box is reverted and no
                // event is sent.
                if (bChecked && arrAutoCheckOnExceptionRow?.contains(nRow) == true) {
                    _vCheckBtn.setSelectD(false)
                    bSend = false
                } else {
                    var nCheckedCount = 0
                    for (rowData in arrGridData) {
                        val value = rowData.mapRuntimeData[nCol]
                        if (value is Boolean && value) {
                            nCheckedCount++
                        }
                    }
                    // Unchecking is always allowed; checking is allowed only while the checked
                    // count is below maxCheckCount, or when maxCheckCount is zero or less.
                    if (!bChecked || maxCheckCount <= 0 || nCheckedCount < maxCheckCount) {
                        arrGridData[nRow].mapRuntimeData[nCol] = bChecked
                        if (nCol < arrGridData[nRow].arrData.size) {
                            arrGridData[nRow].arrData[nCol] = bChecked.toString()
                        }

                        var bAllChecked = true
                        for (rowData in arrGridData) {
                            val value = rowData.mapRuntimeData[nCol]
                            // A missing value counts as unchecked; a non-Boolean value counts as
                            // checked.
                            if (value == null || value is Boolean && !value) {
                                bAllChecked = false
                                break
                            }
                        }

                        val list = mapRowCellInfo?.get(arrGridData[nRow].rowType)
                        if (list != null && nCol < list.size) {
                            nHeaderCol = list[nCol].attribute.headerCellIndex
                        }

                        if (!getGridAttribute().isIgnoreHeaderChkBtn) {
                            if (nHeaderCol >= 0) {
                                vGridHeader?.setCellRuntimeData(nHeaderCol, bAllChecked)
                            }
                            val arrChild = vGridHeader?.arrChild
                            if (arrChild != null && nHeaderCol >= 0 && nHeaderCol < arrChild.size) {
                                val headerCheckBox = arrChild[nHeaderCol] as? DCheckBox
                                // The header box is set only when its state differs, which avoids
                                // a needless echo.
                                if (headerCheckBox != null && headerCheckBox.getSelectD() != bAllChecked) {
                                    headerCheckBox.setSelectD(bAllChecked)
                                }
                            }
                        }
                    } else {
                        // 최대 체크 개수 초과
                        _vCheckBtn.setSelectD(false)
                        // Row -2 in the event marks a check refused for exceeding maxCheckCount.
                        nRow = -2
                    }
                }
            }
            if (bSend && bSendEvent) {
                sendCheckClickEvent(nRow, nCol, bChecked)
            }
        }
        bIgnoreCheckEvent = false
    }

    fun handleFocusChanged(_vInput: DInput, bFocus: Boolean) {
        // Inputs with id Int.MAX_VALUE are not grid cells and are ignored.
        if (_vInput.id != Int.MAX_VALUE) {
            val nRow = _vInput.id shr 16 and 0xffff
            val nCol = _vInput.id and 0xffff
            // The text is read now, so the posted handler gets the value from the moment focus
            // changed.
            val sText = _vInput.getTextD()
            DLog.v(this, "handleTextChanged() - nRow:$nRow nCol:$nCol bFocus:$bFocus")
            post { handleFocusChangedPosted(nRow, nCol, bFocus, sText) }
            return
        }
    }

    fun handleGridReloading() {
        if (getGridAttribute().usingHorizontalScroll) {
            // Horizontally scrolled row layouts are collected anew for each reload.
            arrLayoutScr = ArrayList()
        }
        // Fixed rows sit outside the table and must be refreshed separately on reload.
        updateFixedRowViews()
    }

    fun handleHeaderTouched(view: View?, nCol: Int) {
        DLog.v(this, "handleHeaderTouched() - nCol:$nCol")
        if (view != null) {
            DLog.d(this, "handleHeaderTouched() nCol:$nCol")
            val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
            if (arrHeaderCellInfo != null && nCol >= 0 && nCol < arrHeaderCellInfo.size) {
                val info = arrHeaderCellInfo[nCol]
                // A header cell may use both sort and toggle; both run on one touch.
                if (info.attribute.usingSort) {
                    sortColumnWithNextState(nCol)
                }
                if (info.attribute.usingToggle) {
                    toggleColumnWithNextIndex(nCol)
                }
            }
        }
    }

    fun handleHeaderTouched_Long() {
        DLog.v(this, "handleHeaderTouched_Long()")
        if (getGridAttribute().headerLongPressHapticEnable) {
            performHapticFeedback(1, 2)
        }
        // Row -1 denotes the header in the long-click event.
        sendRowLongClickEvent(-1)
    }
}
