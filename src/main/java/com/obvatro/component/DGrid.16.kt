package com.obvatro.component

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

class DGrid : DDiv() {
    var nSelectedRowIndex = -1

    var arrGridData: ArrayList<RowData>? = null
    var mapRowBgColor: HashMap<Int, Int>? = null
    var mapRowBorderColor: HashMap<Int, Pair<Int, Int>>? = null
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null
    var mapRowHeight: HashMap<Int, String>? = null
    var attribute: DGridAttribute? = null

    var nGridHeight = 0
    var strDKey: String? = null
    var str2ndDKey: String? = null

    var vTableView: GridTableView? = null
    var vNoDataMsgLayout: FrameLayout? = null
    var vNoDataMsgImage: DImage? = null
    var vNoDataMsgLabel1: DLabel? = null
    var vNoDataMsgLabel2: DLabel? = null


    var itemTouchHelperCallback: DefaultItemTouchHelperCallback? = null

    var arrGidcInfo: ArrayList<GidcInfo>? = null

    fun removeGidcInfo(_strGidc: String) {
        arrGidcInfo?.let { it ->
            for (i in 0 until it.size) {
                if (it[i].strGidc == _strGidc) {
                    it.removeAt(i)
                    // The loop range is fixed when it starts, so it must stop after removeAt. Only
                    // the first entry with a matching gidc is removed.
                    break
                }
            }
        }
    }


    fun removeHdrCellAttrD(nCellIndex: Int): String? {
        var strRetVal: String? = null

        val headerAttr = getGridAttribute().headerAttr
        if (headerAttr != null && nCellIndex in 0 until headerAttr.cellAttrList.size) {
            try {
                // The attribute is removed before it is serialized. If serialization throws, the
                // cell is still gone and null is returned.
                val cellAttr = headerAttr.cellAttrList.removeAt(nCellIndex)
                strRetVal = cellAttr.toJsonObject().toString(0)
            } catch (e: JSONException) {
                DLog.e(this, "exception : " + e.localizedMessage)
            }
        }

        DLog.d(this, "removeHdrCellAttrD() $nCellIndex $strRetVal")

        return strRetVal
    }


    @JvmOverloads
    fun removeRowD(nOriginIndex: Int, reloadAfterRemove: Boolean = true) {
        DLog.d(this, "removeRowD() - nRow:$nOriginIndex reloadAfterRemove:$reloadAfterRemove")
        removeRowData(nOriginIndex, reloadAfterRemove)
    }

    fun removeRowData(nOriginIndex: Int, reloadAfterRemove: Boolean) {

        arrGridData?.let { arrGridData ->
            if (nOriginIndex < 0 || nOriginIndex >= arrGridData.size) {
                DLog.e(this, "removing row index is out of range")
                return
            }

            val nTempFixedRowCnt = getGridAttribute().fixedRowCnt

            // Fixed rows sit outside the adapter, so they cannot be removed or animated here.
            if (nOriginIndex < nTempFixedRowCnt) {
                DLog.e(this, "Cannot remove row at fixed row area")
                return
            }

            // This is read before removeAt because nIndex can differ from the array position, and
            // it drives the renumbering of nIndex below.
            val removedIndex = arrGridData[nOriginIndex].nIndex
            val removedRow = arrGridData.removeAt(nOriginIndex)

            // 동작에서 건들어지는 위치의 이후 상태값을 저장하는 컨테이너
            val nTempAfterRowBgColor = HashMap<Int, Int>()
            val nTempAfterRowBorderColor = HashMap<Int, Pair<Int, Int>>()
            val nTempAfterCellTextAttribute = HashMap<Int, HashMap<Int, JSONObject>>()
            val nTempAfterRowHeight = HashMap<Int, String>()

            // 제거될때 간격을 채워줌
            mapRowBgColor?.remove(nOriginIndex)
            mapRowBorderColor?.remove(nOriginIndex)
            mapCellTextAttribute?.remove(nOriginIndex)
            mapRowHeight?.remove(nOriginIndex)

            // 제거되는 위치 이후에 행들을 한칸씩 앞으로 당김
            for (item in arrGridData) {
                // The index is captured before it is decremented so the style is read from the old
                // key and written under the new one. For example, removing row 3 moves the style
                // stored at 5 to 4.
                var nOldIndex = -1

                if (item.nIndex > removedIndex) item.nIndex = item.nIndex - 1
                item.nCurrentIndex.let {
                    nOldIndex = it

                    if (it > nOriginIndex) {
                        item.nCurrentIndex = it - 1
                    }
                }

                // Bgcolor 밀기
                mapRowBgColor?.get(nOldIndex)?.run {
                    nTempAfterRowBgColor[item.nCurrentIndex] = this
                }

                // Border 밀기
                mapRowBorderColor?.get(nOldIndex)?.run {
                    nTempAfterRowBorderColor[item.nCurrentIndex] = this
                }

                // Cell Text Attribute 밀기
                mapCellTextAttribute?.get(nOldIndex)?.run {
                    nTempAfterCellTextAttribute[item.nCurrentIndex] = this
                }

                // Row Height 밀기
                mapRowHeight?.get(nOldIndex)?.run {
                    nTempAfterRowHeight[item.nCurrentIndex] = this
                }
            }

            // The maps are replaced wholesale. Entries whose old index no row held are dropped,
            // and a map that was null becomes an empty map.
            mapRowBgColor = nTempAfterRowBgColor
            mapRowBorderColor = nTempAfterRowBorderColor
            mapCellTextAttribute = nTempAfterCellTextAttribute
            mapRowHeight = nTempAfterRowHeight


            // Removing the selected row clears the selection (-1); removing a row above it shifts
            // the selection up by one so it keeps pointing at the same row.
            if (nSelectedRowIndex == nOriginIndex) {
                nSelectedRowIndex = -1
            } else if (nSelectedRowIndex > nOriginIndex) {
                nSelectedRowIndex--
            }

            // Send Row Remove event
            sendGridDataChangedEvent(DGridDef.GridChangedEvent.DEL, nOriginIndex)

            if (reloadAfterRemove) {
                reloadData()
            } else { // just remove animation
                // 고정 행을 제외한 리스트 인덱스
                val nListIndex = nOriginIndex - nTempFixedRowCnt

                vTableView?.makeAnimationDisable()
                val adapter = vTableView?.adapter as? TableAdapter
                adapter?.notifyItemRemoved(nListIndex)
            }
        }
    }

    // Row 제거 (폴딩 ID 기준)
    fun removeRowWithFoldingIdD(_strRowId: String, _bReload: Boolean = false) {
        DLog.d(this, "removeRowWithFoldingIdD() - _strRowId:$_strRowId _bReload:$_bReload")
        arrGridData?.let { arrGridData ->
            val nIndex = arrGridData.indexOfFirst { item -> item.foldingRowId == _strRowId }
            // If no row matches, the index is -1, so removeRowData logs "out of range" and leaves
            // the grid unchanged.
            removeRowData(nIndex, _bReload)
        }
    }

    fun resetSwipedD() {
        itemTouchHelperCallback?.run {
            resetState()
        }
    }


    fun resizeNoDataMsgLayout() {
        vNoDataMsgLayout?.let { vNoDataMsgLayout ->
            val headerAttr = getGridAttribute().headerAttr
            val headerHeight = if (getGridAttribute().usingHeader && headerAttr != null) {
                DGridUtil.toNativePx(headerAttr.rowHeight, nGridHeight)
            } else {
                0
            }
            val containerHeight = nGridHeight - headerHeight
            // This accumulates the stacked height: header, then image, then each label's margin
            // plus height. The final total becomes the layout height.
            var nAddMargin = headerHeight

            getGridAttribute().noDataImageSize?.let { array ->
                val nImageWidth = DGridUtil.toNativePx(DWidthHeight.createWithString(array[0], DWidthHeight.UnitType.VW), containerHeight)
                val nImageHeight = DGridUtil.toNativePx(DWidthHeight.createWithString(array[1], DWidthHeight.UnitType.VW), containerHeight)

                val lp = FrameLayout.LayoutParams(nImageWidth, nImageHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = headerHeight
                }

                vNoDataMsgImage?.layoutParams = lp

                nAddMargin += nImageHeight
            }


            vNoDataMsgLabel1?.let { noDataMsgLabel1 ->
                val nMsgTopMargin = getGridAttribute().noDataMsgMarginList?.let { array ->
                    DGridUtil.toNativePx(DValue.createWithString(array[0], DValue.UnitType.VW), containerHeight)
                } ?: 0

                // This is one line's height, rounded, times the line count. For example, 20.4px
                // with text "a\nb" gives 20 × 2 = 40.
                var nMsgLabelHeight = (noDataMsgLabel1.textBoxSize.height + 0.5f).toInt()
                val msgLines = (noDataMsgLabel1.text ?: "").split("\n")

                nMsgLabelHeight *= msgLines.size

                noDataMsgLabel1.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nMsgLabelHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = nAddMargin + nMsgTopMargin
                    nAddMargin = topMargin + nMsgLabelHeight
                }
            }


            vNoDataMsgLabel2?.let { noDataMsgLabel2 ->
                val nMsgTopMargin = getGridAttribute().noDataMsgMarginList?.let { array ->
                    DGridUtil.toNativePx(DValue.createWithString(array[1], DValue.UnitType.VW), containerHeight)
                } ?: 0

                var nMsgLabelHeight = (noDataMsgLabel2.textBoxSize.height + 0.5f).toInt()
                val msgLines = (noDataMsgLabel2.text ?: "").split("\n")

                nMsgLabelHeight *= msgLines.size

                noDataMsgLabel2.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nMsgLabelHeight).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = nAddMargin + nMsgTopMargin
                    nAddMargin = topMargin + nMsgLabelHeight
                }
            }

            val lpLayout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nAddMargin).apply {
                gravity = Gravity.CENTER
            }

            vNoDataMsgLayout.layoutParams = lpLayout
        }
    }


    fun rtime_insert(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo, bReload: Boolean) {
        // D-key 체크
        val strDKey = _arrRtData[1]

        // Index 1 of the realtime array is the D-key. An empty or null strDKey accepts every key.
        if (!this.strDKey.isNullOrEmpty() && this.strDKey != strDKey) return

        if (!str2ndDKey.isNullOrEmpty()) {
            if (str2ndDKey != _arrRtData[2]) {
                DLog.i(this, "rtime_insert() - dkey(${_arrRtData[1]}) is not matched with second dkey($str2ndDKey)")
                return
            }
        }

        val cellAttrList = getGridAttribute().rowAttrList.firstOrNull()?.cellAttrList ?: return

        var nDataCellCnt = 0
        cellAttrList.forEach { cellAttribute ->
            nDataCellCnt += cellAttribute.cellDataSize
        }

        // Every data slot of the first row attribute must have exactly one gidc index. Otherwise
        // the message is dropped.
        if (_gidcInfo.arrIndex.size != nDataCellCnt) {
            DLog.e(this, "Error - size of gidc index array (${_gidcInfo.arrIndex.size}) is different from row data size ($nDataCellCnt)")
        } else {
            // data 배열 구성
            val arrData = Array(nDataCellCnt) { "" }

            // Incoming fields starting at nDataIdx are placed at the slots named by arrIndex. For
            // example, arrIndex [2,0] with nDataIdx 3 puts field 3 into slot 2 and field 4 into
            // slot 0. Fields past the array end leave their slot "".
            for (nIndex in _gidcInfo.arrIndex.indices) {
                if (nDataIdx + nIndex < _arrRtData.size) {
                    arrData[_gidcInfo.arrIndex[nIndex]] = _arrRtData[nDataIdx + nIndex]
                }
            }

            // 로우 삽입
            insertRowData(0, arrData, bReload)
        }
    }

    // Insert + update
    fun rtime_insertUpdate(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo) {
    }


    fun rtime_update(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo) {
        // D-key 체크
        val strDKey = _arrRtData[1]

        if (!this.strDKey.isNullOrEmpty() && this.strDKey != strDKey) return

        arrGridData?.let { arrGridData ->
            if (arrGridData.size > 0) {
                // Only the first row is updated.
                arrGridData[0].let {
                    val arrData = it.arrData

                    var nTempDataIdx = nDataIdx
                    _gidcInfo.arrIndex.forEach { index ->
                        if (arrData.size > index && _arrRtData.size > nTempDataIdx) {
                            arrData[index] = _arrRtData[nTempDataIdx]
                            nTempDataIdx++
                        } else {
                            // This returns from rtime_update itself, not just the lambda. Fields
                            // already written stay changed, but the row is not reloaded.
                            return
                        }
                    }

                    // 첫 번째 행 리로드
                    reloadGridRowD(0)
                }
            }
        }
    }


    fun rtime_updateByKey(_arrRtData: Array<String>, nDataIdx: Int, _gidcInfo: GidcInfo, nKeyIndex: Int, _color: String, bEffectEnd: Boolean) {
        arrGridData?.let { arrGridData ->
            if (_gidcInfo.arrIndex.size != (_arrRtData.size - nDataIdx)) return

            // Every row whose key column (_gidcInfo.nKeyIndex) equals field 1 is updated, not just
            // the first.
            val targetItems = arrGridData.withIndex().filter { it ->
                _gidcInfo.nKeyIndex < it.value.arrData.size &&
                        it.value.arrData[_gidcInfo.nKeyIndex] == _arrRtData[1]
            }

            targetItems.forEach { it ->
                val nIndex = it.index
                val currentItem = it.value

                val attrEffect = getGridAttribute().realtimeAttr.usingRealtimeEffect
                val effectType = getGridAttribute().realtimeAttr.realtimeEffectType

                // 변경될 데이터 (index -> value)
                val mapChangedData = _gidcInfo.arrIndex.zip(_arrRtData.drop(nDataIdx)).filter { pair -> (pair.first in currentItem.arrData.indices) }.toMap()

                if (attrEffect) {
                    // effect-off일때 이전에 사용했던 하이라이트가 있으면 지워줌
                    if (bEffectEnd) currentItem.cellHighlight = null

                    if (nKeyIndex in 0 until currentItem.arrData.size) {
                        // 하이라이트 on
                        currentItem.cellHighlight = CellHighlight(
                                nKeyIndex,
                                DGridDef.DGridColor(_color).nColor,
                                300,
                                System.currentTimeMillis()
                        )
                    } else if (!bEffectEnd && effectType == DGridDef.RealtimeEffect.CELL) {
                        val rtimeAttr = getGridAttribute().realtimeAttr
                        currentItem.cellHighlight = getCellHighlight(currentItem.cellHighlight, _gidcInfo.strGidc, rtimeAttr, currentItem, mapChangedData)
                    }
                }

                // row의 데이터 변경
                mapChangedData.forEach { (arrayIndex, value) ->
                    currentItem.arrData[arrayIndex] = value
                }

                // row type 변경일 경우
                if (getGridAttribute().usingRealtimeRowTypeChange) {
                    val rowType = DGridUtil.getRowType(currentItem.arrData, getGridAttribute())
                    // A null row type leaves the current type unchanged.
                    if (rowType != null) {
                        arrGridData[nIndex].rowType = rowType
                    }
                }

                reloadGridRow(nIndex, true)

                // 보더나 배경색 효과는 다음 프레임에 표시
                if (attrEffect && (effectType == DGridDef.RealtimeEffect.BORDER || effectType == DGridDef.RealtimeEffect.BG_COLOR)) {
                    // This is posted so it runs after the reloadGridRow call above has been
                    // handled.
                    this@DGrid.post {
                        showRealtimeEffect(nIndex)
                    }
                }
            }
        }
    }

}
