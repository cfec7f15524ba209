package com.obvatro.component

import android.content.Context
import android.view.View
import androidx.cardview.widget.CardView
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.HeaderCellAttribute
import com.obvatro.component.grid.HeaderCellInfo
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RowCellAttribute
import com.obvatro.manager.DLog

internal class DGrid(id: String) : DDiv(id) {
    lateinit var attribute:DGridAttribute
    var mapRowCellInfo:HashMap<String, ArrayList<RowCellInfo>>? = null

    var vGridHeader:DGridHeader? = null

    var arrGridData:ArrayList<RowData>? = null

    override fun initComponent(viewIdD:Int, componentIdD:Int) {
        gridAttribute.viewIdD = viewIdD
        gridAttribute.componentIdD = componentIdD

        gridAttribute.width = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")
        gridAttribute.height = DWidthHeight(DWidthHeight.UnitType.HTML_PT, 0f, "")

        gridAttribute.flexDirection = 2
        gridAttribute.flexWrap = 1

        initLayout()
    }

    /**
     * 아무 처리도 하지 않음
     **/
    fun initDefault(){
    }
    
    /**
     * Rebuilds the header cell info and the row cell info for each rowType. If grouping requires
     * it, header and row cells are first reordered by group order.
     */
    fun initGridInfo(bClearSort:Boolean) {
        if(gridAttribute.usingGroup && gridAttribute.reOrderCellFromGroup) { //그룹이 있다면, 그룹순서로 셀순서를 다시 정리
            val groupIdList = gridAttribute.groupIdList
            if(groupIdList != null) {
                val headerAttr = gridAttribute.headerAttr
                if (headerAttr != null) {
                    // The saved original list is preferred, so a repeated call reorders from the
                    // original order and not from an already regrouped list.
                    val orgHeaderAttrList = headerAttr.orgCellAttrList ?: headerAttr.cellAttrList //이전정보가 있으면 그걸사용해야함
                    val firstRowAttr = gridAttribute.rowAttrList.firstOrNull()

                    var rowHeaderAttrMapList: ArrayList<RowCellAttribute>? = null

                    if (firstRowAttr != null) {
                        val orgRowAttrList = firstRowAttr.orgCellAttrList ?: firstRowAttr.cellAttrList //이전정보가 있으면 그걸사용해야함
                        val tempHeaderAttrList = ArrayList<RowCellAttribute>()

                        //group 순서대로 for문을 돌린다(orgCellList에는 group이 아닌 셀들이 섞여있을수 있으므로, group에 해당하는 cell들만 순서대로 재정의)
                        for (g in groupIdList.indices) {
                            for (item in orgRowAttrList) {
                                val tempItem = item.clone()
                                val headerMapLind = tempItem.headerCellIndex
                                // A cell is kept only if its header index is in range and that
                                // header belongs to group g. Cells outside every group are
                                // dropped.
                                if (headerMapLind >= 0 && headerMapLind < orgHeaderAttrList.size && orgHeaderAttrList[headerMapLind].groupId == groupIdList[g]) {
                                    tempHeaderAttrList.add(tempItem)
                                }
                            }
                        }
                        // The regrouped list becomes active, and the ungrouped original is kept
                        // for later calls.
                        firstRowAttr.cellAttrList = tempHeaderAttrList
                        firstRowAttr.orgCellAttrList = orgRowAttrList
                        rowHeaderAttrMapList = tempHeaderAttrList
                    }

                    // Starts as identity, with slot k holding the new header position of row cell
                    // k. For example, if row cell 0 points at old header 4 and that header lands
                    // first in the new list, slot 0 becomes 0.
                    val rowIndexMapList = Array(rowHeaderAttrMapList?.let { ra -> ra.size } ?: 0) { 0 } //row cell의 headerCellIndex를 새 header 순서에 맞추기 위한 index 저장 (map 역할)
                    for (i in rowIndexMapList.indices) rowIndexMapList[i] = i

                    val tempHeaderAttrList = ArrayList<HeaderCellAttribute>() //화면에 보여지는 순서대로 groupId를 순서대로 찾아 새로운 리스트를 만들기 위해 사용
                    //group 순서대로 for문을 돌린다(orgCellList에는 group이 아닌 셀들이 섞여있을수 있으므로, group에 해당하는 cell들만 순서대로 재정의)
                    for (g in groupIdList.indices) {
                        val headerIdx = orgHeaderAttrList.size
                        for (i in 0 until headerIdx) {
                            val orgItem = orgHeaderAttrList[i]
                            orgItem.groupId?.also { orgHeaderItemGroupId -> //group으로 지정된셀이여야함
                                if (orgHeaderItemGroupId == groupIdList[g]) {
                                    val gi = orgItem.clone()
                                    // index is set to the group's position, so header cells from
                                    // the same group share one index.
                                    gi.index = g
                                    tempHeaderAttrList.add(gi)

                                    rowHeaderAttrMapList?.also {ra ->
                                        val rowMapIndex = ra.size
                                        for (k in 0 until rowMapIndex) {
                                            if (ra[k].headerCellIndex == i) {
                                                // This is the position of the header cell just
                                                // appended.
                                                rowIndexMapList[k] = tempHeaderAttrList.size - 1 // 새 header 위치(tempHeaderAttrList의 마지막 index)로 변경
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rowHeaderAttrMapList?.also { ra ->
                        val rowMapIndex = ra.size
                        for (i in 0 until rowMapIndex) {
                            // Remapping happens only after the loop. During the loop, each row
                            // cell is still matched against its old header index i, so rewriting
                            // headerCellIndex there would break later matches.
                            ra[i].headerCellIndex = rowIndexMapList[i]
                        }
                    }
                    headerAttr.cellAttrList = tempHeaderAttrList /** 그룹구성에 의한 정렬 반영*/
                    headerAttr.orgCellAttrList = orgHeaderAttrList /** 원본셋팅은 보관*/
                }
            }
        }

        // If headers are off, this stays empty, and row cells are linked to no header.
        val initCellInfoList = ArrayList<HeaderCellInfo>()
        if(gridAttribute.usingHeader) {
            gridAttribute.headerAttr?.let { headerAttr ->
                headerAttr.cellAttrList.forEach {
                    val cellInfo = HeaderCellInfo(it)
                    cellInfo.sortState = it.defaultSortState
                    cellInfo.toggleIndex = it.defaultToggleIndex

                    initCellInfoList.add(cellInfo)
                }
            }
        }

        if(bClearSort) {
            // Clearing sort forgets the last sorted column, and header cells keep their default
            // sort and toggle state.
            this.nLastSortedHeaderColumn = -1
        } else {
            val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
            // Previous sort and toggle state is copied by position, and only when the header cell
            // count is unchanged. Otherwise the defaults stay.
            if(arrHeaderCellInfo != null && arrHeaderCellInfo.size == initCellInfoList.size) {
                for (i in initCellInfoList.indices) {
                    initCellInfoList[i].sortState = arrHeaderCellInfo[i].sortState
                    initCellInfoList[i].toggleIndex = arrHeaderCellInfo[i].toggleIndex
                }
            }
        }

        // This must be assigned before the row loop, which reads vGridHeader's arrHeaderCellInfo
        // to link row cells. If vGridHeader is null, no row cell gets sort or toggle state.
        vGridHeader?.arrHeaderCellInfo = initCellInfoList

        //HeaderCellInfo가 RowCellInfo를 Reference로 보관한다.
        mapRowCellInfo = HashMap()
        for (rowAttribute in gridAttribute.rowAttrList) {
            val rowCellInfoList = ArrayList<RowCellInfo>()
            var nPrevCellInfoIndex = -1
            var nColumnOffsetZero = 0
            rowAttribute.cellAttrList.forEachIndexed { index, cellAttribute ->
                val rowCellInfo = RowCellInfo(index, cellAttribute)

                val nHeaderCellIndex = cellAttribute.headerCellIndex

                vGridHeader?.arrHeaderCellInfo?.let { arrHeaderCellInfo->
                    if (nHeaderCellIndex >= 0 && nHeaderCellIndex < arrHeaderCellInfo.size) {
                        // nColumnOffsetZero counts consecutive row cells that share one header
                        // cell, and it restarts when the header changes. For example, with three
                        // cells under header 2 and toggleIndex 1, only the second cell is visible.
                        if(nPrevCellInfoIndex != nHeaderCellIndex) {
                            nPrevCellInfoIndex = nHeaderCellIndex
                            nColumnOffsetZero = 0
                        }

                        val headerCellInfo = arrHeaderCellInfo[nHeaderCellIndex]
                        if(headerCellInfo.attribute.usingSort) {
                            rowCellInfo.sortState = headerCellInfo.sortState
                        }

                        if(headerCellInfo.attribute.usingToggle) {
                            rowCellInfo.bVisible = (headerCellInfo.toggleIndex == nColumnOffsetZero)
                        }

                        headerCellInfo.arrRowCellInfo.add(rowCellInfo)
                        nColumnOffsetZero++
                    }
                }

                rowCellInfoList.add(rowCellInfo)
            }

            // The map is keyed by rowType, so a later row attribute with the same rowType replaces
            // an earlier one.
            mapRowCellInfo?.put(rowAttribute.rowType, rowCellInfoList)
        }
    }

    /**
     * Row-Layout(base)
     **/
    abstract class BaseRowLayout(context: Context): CardView(context) {
        abstract fun clearData()
    }

    /**
     * Normal RowData LiveEventListener
     **/
    fun handleNormalRowTouched(view:GridTableView?, _rowView:NormalRowLayout, nRow:Int, colView:View?, nCol:Int, bSendEvent:Boolean, bIgnoreChk:Boolean) {
        DLog.v(this, "handleNormalRowTouched() - nRow:$nRow nCol:$nCol bSendEvent:$bSendEvent")

        // While a touch effect is playing, further touches are ignored. The flag is cleared only
        // inside the effect callback.
        if (!bPlayingRowTouchEffect) {
            bPlayingRowTouchEffect = true

            //이전 선택 Row가 있는 경우 이전 Row의 selected 효과 제거
            val nSelRowIndexBefore = nSelectedRowIndex
            // The new selection is recorded before the effect finishes, so it is already current
            // when the callback sends the event.
            nSelectedRowIndex = nRow
            if (nSelRowIndexBefore != -1) {
                getRowView(nSelRowIndexBefore)?.also { rowView ->
                    getNormalRowLayout(rowView)?.also { normalRow ->
                        showRowSelectedEffect(normalRow, false)
                    }
                }
            }

            //선택 Row의 touch 효과 처리
            showRowTouchEffect(_rowView, bSendEvent) {
                //선택 Row의 selected 효과 처리
                showRowSelectedEffect(_rowView, true)

                //Send Event
                if (bSendEvent) {
                    if(gridAttribute.usingDetailEvent) {
                        sendRowClickEvent(nRow, nCol, _rowView, colView, bIgnoreChk)
                    }else {
                        sendRowClickEvent(nRow, nCol, bIgnoreChk = bIgnoreChk)
                    }
                }
                bPlayingRowTouchEffect = false
            }
        }
    }

    fun handleNormalRowTouched_Long(view:GridTableView?, _rowView:NormalRowLayout, nRow:Int) {
        DLog.v(this, "handleNormalRowTouched_Long() - nRow$nRow")

        when(gridAttribute.rowTouchEffect) {
            // With NONE, the long-click is sent at once and the effect flag is not checked or set.
            DGridDef.RowTouchEffect.NONE -> { sendRowLongClickEvent(nRow) }

            else -> {
                if (!bPlayingRowTouchEffect) {
                    bPlayingRowTouchEffect = true

                    showRowTouchEffect(_rowView, true) {
                        sendRowLongClickEvent(nRow)
                        bPlayingRowTouchEffect = false
                    }
                }
            }
        }
    }

    /**
     * Drag 이벤트 처리 함수 - Data정보를 Move
     * @param nFromRow 출발지
     * @param nToRow 목적지
     **/
    fun handleRowMoved(nFromRow:Int, nToRow:Int) {
        val arrGridDataList = arrGridData?.let { arrGridData }?: return

        // Row numbers passed in exclude fixed rows. For example, with fixedRowCnt 2, nFromRow 0 is
        // data index 2.
        var from = nFromRow + gridAttribute.fixedRowCnt
        var to = nToRow + gridAttribute.fixedRowCnt

        if(to < 0 || from < 0 || from >= arrGridDataList.size || to >= arrGridDataList.size || from == to) return

        // nIndex values are captured instead of positions, because the reordering work may run
        // when positions have changed. The lambda looks both rows up again by nIndex.
        val nFromIndex = arrGridDataList[from].nIndex
        val nToIndex = arrGridDataList[to].nIndex
        executeReorderingWork { arrData ->
            //작업 실행 시점의 위치를 nIndex로 다시 찾는다
            for (j in arrData.indices) {
                if (arrData[j].nIndex == nFromIndex) {
                    from = j
                } else if (arrData[j].nIndex == nToIndex) {
                    to = j
                }
            }
            if (from in arrData.indices && to in arrData.indices && from != to) {
                // Removing first shifts later items left, so inserting at `to` leaves the item at
                // final index `to`. For example, with [A,B,C,D], from 0 to 2 gives [B,C,A,D].
                arrData.add(to, arrData.removeAt(from))
            }
        }
    }

    /**
     * Drop 이벤트 처리 함수 - Data Change 이벤트 및 View 처리를 담당하는 함수
     * @param nFromRow 출발지
     * @param nToRow 목적지
     **/
    fun handleRowMovedComplete(nFromRow:Int, nToRow:Int) {
        val from = nFromRow + gridAttribute.fixedRowCnt
        val to = nToRow + gridAttribute.fixedRowCnt

        arrGridData?.also { arrGridData ->
            if(from >= 0 && to >= 0 && from < arrGridData.size && to < arrGridData.size) {
                if (from != to) {
                    //nIndex와 pos는 미리서 from, to를 가지고 있어도 상관없다. 이 handleRowMovedComplete 내에서 다른 nIndex로 변경되는 경우가 없기 때문이다.
                    val tempItem = arrGridData[from].nIndex
                    val replaceTempItem = arrGridData[to].nIndex

                    var fromIndex = -1
                    var pos = -1
                    for (j in arrGridData.indices) {
                        if (arrGridData[j].nIndex == tempItem) {
                            fromIndex = j
                        } else if (arrGridData[j].nIndex == replaceTempItem) {
                            pos = j
                        }
                        if (fromIndex != -1 && pos != -1) {
                            // The MOVE event is sent only once both nIndex values are found in the
                            // list.
                            sendGridDataChangedEvent(DGridDef.GridChangedEvent.MOVE, nFromRow + gridAttribute.fixedRowCnt, nToRow + gridAttribute.fixedRowCnt)
                            break
                        }
                    }
                } else {
                    // Dropping a row on its own position reports NOTHING.
                    sendGridDataChangedEvent(DGridDef.GridChangedEvent.NOTHING, from, to)
                }
            }
        }

        // The reload is posted even when the indices are out of range or the data is null.
        post{ reloadDataForRowMove() }
    }

    /**
     * SwitchButton - OnClick LiveEventListener
     **/
    fun handleSwitchClicked(_vSwitch:DSwitchButton) {
        DLog.v(this, "handleSwitchClicked() - ${_vSwitch.id}")
        // The id packs the row in the high 16 bits and the column in the low 16 bits. For example,
        // 0x00030005 gives row 3, col 5. Row 65535 marks the float row and is reported as -1.
        val nRow = (_vSwitch.id shr 16) and 0xFFFF
        val nCol = _vSwitch.id and 0xFFFF

        if(nRow == 65535) { //float Row의 경우
            sendSwitchClickEvent(-1, nCol, _vSwitch.selectedIndexD)
        } else {
            sendSwitchClickEvent(nRow, nCol, _vSwitch.selectedIndexD)
        }
    }

    /**
     * EditText - TextChanged LiveEventListener
     **/
    fun handleTextChanged(_vInput:DInput) {
        // An id of Int.MAX_VALUE is skipped. It would otherwise decode to row 32767, col 65535.
        if(_vInput.id != Int.MAX_VALUE) {
            val nRow = (_vInput.id shr 16) and 0xFFFF
            val nCol = _vInput.id and 0xFFFF

            val sText = _vInput.textD
            DLog.v(this, "handleTextChanged() - nRow:$nRow nCol:$nCol sText:$sText")

            if(nRow == 65535) { //float Row의 경우에는 따로 Data 변경이 없고, Callback만 수행
                sendTextChangeEvent(-1, nCol, sText)
            } else {
                val arrGridDataList = arrGridData
                // The text is stored only when row and column are in range, but the change event
                // is sent either way.
                if (arrGridDataList != null && nRow < arrGridDataList.size && nCol < arrGridDataList[nRow].arrData.size) {
                    arrGridDataList[nRow].arrData[nCol] = sText
                }

                sendTextChangeEvent(nRow, nCol, sText)
            }
        }
    }

    /**
     * RadioBox - OnClick LiveEventListener
     **/
    fun handleRadioBoxClicked(_vCheckBtn:DRadioBox, bSendEvent:Boolean) {
        val nRow = (_vCheckBtn.id shr 16) and 0xFFFF
        val nCol = _vCheckBtn.id and 0xFFFF
        val bCheck = _vCheckBtn.isChecked

        // A nested call made while this one runs returns without changing data or sending events.
        if(bIgnoreCheckEvent) return
        bIgnoreCheckEvent = true

        //모든 Row를 순회하며 선택 Row 외의 체크값들을 취소상태로 처리함
        arrGridData?.forEachIndexed { index, rowData ->
            rowData.mapRuntimeData[nCol] = if (index == nRow) bCheck else false
        }

        // Unchecking never sends an event.
        if(bSendEvent && bCheck) {
            sendCheckClickEvent(nRow, nCol, bCheck)
        }

        bIgnoreCheckEvent=false
    }

    /**
     * ToggleButton - OnClick LiveEventListener
     **/
    fun handleToggleClicked(_vToggle:DToggleButton) {
        DLog.v(this, "handleToggleClicked() - ${_vToggle.id}")
        val nRow= (_vToggle.id shr 16) and 0xffff
        val nCol = _vToggle.id and 0xffff

        val nIndex = _vToggle.toggleIndexD
        if(nRow == 65535) {
            sendToggleClickEvent(-1, nCol, nIndex)
        } else {
            arrGridData?.getOrNull(nRow)?.also { rowData ->
                gridAttribute.rowAttr(rowData.rowType)?.let { rowAttribute->
                    rowAttribute.cellAttrList.getOrNull(nCol)?.let { cellAttribute ->
                        if(cellAttribute.cellType == DGridDef.CellType.TOGGLE) {
                            // The index is stored only for TOGGLE cells, but the event is sent for
                            // any cell.
                            rowData.mapRuntimeData[nCol] = nIndex
                        }
                    }
                }
            }
            sendToggleClickEvent(nRow, nCol, nIndex)
        }
    }

    /**
     * RealtimeTypes - handler
     **/
    fun handleRealtimeData(_arrRtData:Array<String>, nType:Int, _gidcInfo:GidcInfo, bUseKey:Boolean) {
        when(gridAttribute.realtimeAttr.realtimeType) {
            DGridDef.RealtimeType.UPDATE_BY_KEY -> rtime_updateByKey(_arrRtData, nType, _gidcInfo, bUseIndexForKey = bUseKey)
            DGridDef.RealtimeType.INSERT -> rtime_insert(_arrRtData, nType, _gidcInfo)
            DGridDef.RealtimeType.INSERT_UPDATE -> rtime_insertUpdate(_arrRtData, nType, _gidcInfo)
            DGridDef.RealtimeType.UPDATE -> rtime_update(_arrRtData, nType, _gidcInfo)
            else -> { }
        }
    }

    /**
     * Realtime 처리하지 않을 Key 리스트 setter
     * @param _strGidc 처리하지않을 Key
     * @param bIgnore 처리 여부
     **/
    fun ignoreRealtimeGidcD(_strGidc:String, bIgnore:Boolean) {
        DLog.d(this@DGrid, "ignoreRealtimeGidcD() - GIDC:$_strGidc Ignore:$bIgnore")

        if(arrGidcIgnore==null) {
            arrGidcIgnore = ArrayList()
        }

        val nIndex = arrGidcIgnore?.indexOf(_strGidc) ?: -1
        // Adding only when absent and removing only when present keeps the list free of
        // duplicates.
        if (nIndex >= 0 && !bIgnore) {
            //예외에 등록된 애여야하고 ignore설정은 해제를 원함
            arrGidcIgnore?.removeAt(nIndex)
        } else if (nIndex == -1 && bIgnore) {
            //예외에 등록되어 있지 않아야하고, ignore설정을 원함
            arrGidcIgnore?.add(_strGidc)
        }
    }

    var arrGidcIgnore:ArrayList<String>? = null //실시간정보 & tr적용 제외처리 대상 GIDC 리스트

    var nSelectedRowIndex = -1
    var bPlayingRowTouchEffect = false

    var bIgnoreCheckEvent = false

    var nLastSortedHeaderColumn = -1 /** 실제 정렬 반영된 컬럼번호 해당 컬럼이 정렬중이거나 정렬이 완료된 컬럼번호*/ //Sort정렬중 or Sort완료된 Header번호를 의미
}
