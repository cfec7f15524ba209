package com.obvatro.component

import android.content.Context
import androidx.cardview.widget.CardView
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridUtil
import com.obvatro.manager.DLog
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class DGrid: DDiv {

    var attribute: DGridAttribute

    // Load된 데이터
    var arrGridData: ArrayList<RowData>? = null

    // 테이블 셀의 텍스트 속성. 행 - 열 - json
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null

    /**
     * Row views derive from CardView. Every row layout must implement clearData.
     */
    abstract class BaseRowLayout constructor(context: Context): CardView(context) {

        abstract fun clearData()
    }
    /**
     * The overloads without a row type act on the first row attribute and do nothing when there is
     * none.
     */
    fun setCellAttrD(nCol: Int, _strCellAttr: String) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrD(this.rowType, nCol, _strCellAttr)
        }
    }

    fun setCellAttrD(_strRowType: String, nCol: Int, _strCellAttr: String) {

        // May add missing row or cell attributes first. The range check below still returns when
        // the column is negative or was not created.
        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            try {
                val json = JSONObject(_strCellAttr)

                cellAttrList[nCol].run {
                    apply(json)
                }
            }
            catch (e: JSONException) {
                DLog.e(this@DGrid, "setCellAttrD() Exception during parsing json string - ${e.localizedMessage}")
            }
        }
    }

    fun setCellAttrDataSizeD(nCol: Int, dataSize: Int){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrDataSizeD(this.rowType, nCol, dataSize)
        }
    }

    fun setCellAttrDataSizeD(_strRowType: String, nCol: Int, dataSize: Int) {
        DLog.d(this, "setCellAttrDataSizeD() $nCol $dataSize")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                cellDataSize = dataSize
            }
        }
    }

    fun setCellAttrHeaderCellIndexD(nCol: Int, headerCellIndex: Int){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrHeaderCellIndexD(this.rowType, nCol, headerCellIndex)
        }
    }

    fun setCellAttrHeaderCellIndexD(nCol: Int, _subCompPosition: Array<String>){
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrHeaderCellIndexD(this.rowType, nCol, _subCompPosition)
        }
    }

    fun setCellAttrHeaderCellIndexD(_strRowType: String, nCol: Int, headerCellIndex: Int) {
        DLog.d(this, "setCellAttrHeaderCellIndexD() $nCol $headerCellIndex")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                this.headerCellIndex = headerCellIndex
            }
        }
    }

    fun setCellAttrHeaderCellIndexD(_strRowType: String, nCol: Int, _subCompPosition: Array<String>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_subCompPosition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)


        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {
                subCompPosition = _subCompPosition
            }
        }
    }

    fun setCellAttrImageConditionListD(nCol: Int, _arrImageCondition: Array<Array<String>>) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrImageConditionListD(this.rowType, nCol, _arrImageCondition)
        }
    }

    fun setCellAttrImageConditionListD(_strRowType: String, nCol: Int, _arrImageCondition: Array<Array<String>>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_arrImageCondition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                // The whole condition list is replaced. An empty input clears it, and entries
                // whose apply returns null are left out.
                ArrayList<ImageCondition>().apply {

                    _arrImageCondition.forEach {

                        var imgAtr = ImageCondition().apply(it)
                        if (imgAtr != null) {
                            add(imgAtr)
                        }
                    }

                    imageConditionList = this
                }
            }
        }
    }

    fun setCellAttrSubCompAttrD(nCol: Int, _strSubCompAttr: String) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrSubCompAttrD(this.rowType, nCol, _strSubCompAttr)
        }
    }

    fun setCellAttrSubCompAttrD(_strRowType: String, nCol: Int, _strSubCompAttr: String) {
        DLog.d(this, "setCellAttrSubCompAttrD() $nCol $_strSubCompAttr")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {
            if (nCol < 0 || nCol >= cellAttrList.size) return

            try {

                // Parsed before any change, so an invalid string leaves the cell untouched and is
                // only logged.
                val json = JSONObject(_strSubCompAttr)

                cellAttrList[nCol].run {

                    // An existing subCompAttr is merged with the new keys. The parsed object
                    // replaces it when there is none yet or the merge yields null.
                    if (subCompAttr?.let { DGridUtil.mergeJson(it, JSONObject(_strSubCompAttr)) } == null) {

                        subCompAttr = json
                    }
                }
            }
            catch (e : JSONException) {
                DLog.e(this@DGrid, "setCellAttrSubCompAttrD() Exception during creating subCompAttr - ${e.localizedMessage}")
            }
        }
    }

    fun setCellAttrSubCompPositionD(nCol: Int, _subCompPosition: Array<String>) {

        DLog.d(this, "setCellAttrSubCompPositionD, _nCol : " + nCol + ", _subCompPosition.size : " + _subCompPosition.size)

        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrSubCompPositionD(rowType, nCol, _subCompPosition)
        }
    }

    fun setCellAttrSubCompPositionD(_strRowType: String, nCol: Int, _subCompPosition: Array<String>) {
        DLog.d(this, "setCellAttrSubCompPositionD, _strRowType : " + _strRowType
                + ", _nCol : " + nCol
                + ", _subCompPosition.size : " + _subCompPosition.size)
        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {
            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                subCompPosition = _subCompPosition
            }
        }
    }

    fun setCellAttrTextColorConditionListD(nCol: Int, _arrTextColorCondition: Array<Array<String>>) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrTextColorConditionListD(rowType, nCol, _arrTextColorCondition)
        }
    }

    fun setCellAttrTextColorConditionListD(_strRowType: String, nCol: Int, _arrTextColorCondition: Array<Array<String>>) {
        DLog.d(this, "setCellAttrTextColorConditionList() $nCol $_arrTextColorCondition")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                // The whole list is replaced, as with the image conditions. Entries whose apply
                // returns null are dropped.
                ArrayList<ColorCondition>().apply {

                    _arrTextColorCondition.forEach {

                        var colorAttr = ColorCondition().apply(it)
                        if (colorAttr != null) {
                            add(colorAttr)
                        }
                    }

                    textColorConditionList = this
                }
            }
        }
    }

    fun setCellAttrUsingHeaderSortD(nCol: Int, bUsingHeaderSort: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingHeaderSortD(rowType, nCol, bUsingHeaderSort)
        }
    }

    fun setCellAttrUsingHeaderSortD(_strRowType: String, nCol: Int, bUsingHeaderSort: Boolean) {

        DLog.d(this, "setCellAttrUsingHeaderSortD() $nCol $bUsingHeaderSort")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingHeaderSort = bUsingHeaderSort
            }
        }
    }

    fun setCellAttrUsingNetworkDataD(nCol: Int, bUsingNetworkData: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingNetworkDataD(this.rowType, nCol, bUsingNetworkData)
        }
    }

    fun setCellAttrUsingNetworkDataD(_strRowType: String, nCol: Int, bUsingNetworkData: Boolean) {

        DLog.d(this, "setCellAttrUsingNetworkDataD() $nCol $bUsingNetworkData")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingNetworkData = bUsingNetworkData
            }
        }
    }

    fun setCellAttrUsingVisibilityByDataD(nCol: Int, bUsingVisibilityByData: Boolean) {
        if (gridAttribute.rowAttrList.isEmpty()) return

        gridAttribute.rowAttrList.first()?.run {
            setCellAttrUsingVisibilityByDataD(rowType, nCol, bUsingVisibilityByData)
        }
    }

    fun setCellAttrUsingVisibilityByDataD(_strRowType: String, nCol: Int, bUsingVisibilityByData: Boolean) {
        DLog.d(this, "setCellAttrUsingVisibilityByDataD() $nCol $bUsingVisibilityByData")

        DGridUtil.checkAndCreateRowCellAttribute(gridAttribute, _strRowType, nCol)

        gridAttribute.rowAttr(_strRowType)?.run {

            if (nCol < 0 || nCol >= cellAttrList.size) return

            cellAttrList[nCol].run {

                usingVisibilityByData = bUsingVisibilityByData
            }
        }
    }

    /**
     * A cell may span several consecutive slots of rowData.arrData. The new values are written
     * only when their count equals the cell's slot count and they fit inside the row; otherwise
     * nothing changes, but the row is still reloaded.
     */
    fun setCellDataD(nRow: Int, nCol: Int, _arrCellData: Array<String>) {

        arrGridData?.run {
            if (nRow < 0 || nRow >= this.size) return

            val rowData = this[nRow]
            // nCol is checked against the number of data slots in the row, not the number of
            // cells.
            if (nCol < 0 || nCol >= rowData.arrData.size) return

            // 해당 셀의 시작과 크기를 확인
            getCellDataOffsetAndSize(nCol, rowData.rowType).run {

                // For example, offset 3 and size 2 write _arrCellData[0..1] into arrData[3] and
                // arrData[4].
                val nOffset = this.first
                val nSize   = this.second
                if (_arrCellData.size == nSize) {
                    if (nOffset < rowData.arrData.size && nOffset + nSize <= rowData.arrData.size) {
                        // 데이터 저장
                        for (idx in 0 until nSize) {
                            rowData.arrData[idx + nOffset] = _arrCellData[idx]
                        }
                    }
                }
            }
            reloadGridRowD(nRow)
        }
    }

    /**
     * An empty attribute string removes the cell's attribute. A row whose last attribute is
     * removed is dropped from the map, so the map never keeps empty rows.
     */
    fun setCellTextAttributeD(nRow: Int, nCol: Int, _strTextAttr: String) {
        DLog.d(this@DGrid, "setCellTextAttributeD() - nRow:$nRow nCol:$nCol Attr:$_strTextAttr")
        if (mapCellTextAttribute == null) {
            mapCellTextAttribute = HashMap()
        }

        mapCellTextAttribute?.run {
            // Only the column is range-checked; any row number is accepted as a key.
            if (nCol < 0) return

            if (_strTextAttr.isEmpty()) {
                // 파라메터가 비어있는 경우, 기존 속성을 삭제
                if (get(nRow) != null && get(nRow)!!.containsKey(nCol)) {
                    get(nRow)!!.remove(nCol)
                    if (get(nRow)!!.size == 0) {
                        remove(nRow)
                    }
                    // The row is reloaded only when an attribute was actually removed.
                    reloadGridRowD(nRow)
                }
            } else {
                // On a parse error nothing is stored and the row is not reloaded.
                try {
                    val jsonAttr = JSONObject(_strTextAttr)
                    if (get(nRow) == null) {
                        put(nRow, HashMap())
                    }

                    get(nRow)?.put(nCol, jsonAttr)

                    reloadGridRowD(nRow)
                } catch (ex: JSONException) {
                    DLog.e(this@DGrid, "Error during parsing attribute text - attr:$_strTextAttr")
                }
            }
        }
    }

    /**
     * The array index is the row number. Empty entries remove that row's attribute for nCol, and
     * an unparsable entry skips only its own row.
     */
    fun setCellTextAttributeListD(nCol: Int, _arrRowTextAttr: Array<String>) {
        DLog.d(this@DGrid, "setCellTextAttributeList() - nCol:$nCol")
        if (mapCellTextAttribute == null) {
            mapCellTextAttribute = HashMap()
        }

        mapCellTextAttribute?.run {
            if (nCol < 0) return

            _arrRowTextAttr.forEachIndexed { nRow, rowTextAttr ->

                if (rowTextAttr.isEmpty()) {
                    // 파라메터가 비어있는 경우, 기존 속성을 삭제
                    if (get(nRow) != null && get(nRow)!!.containsKey(nCol)) {
                        get(nRow)!!.remove(nCol)
                        if (get(nRow)!!.size == 0) {
                            remove(nRow)
                        }
                    }
                } else {
                    try {
                        val jsonAttr = JSONObject(rowTextAttr)
                        if (get(nRow) == null) {
                            put(nRow, HashMap())
                        }
                        DLog.d(this@DGrid, "[JDOE] setCellTextAttributeListD() - Row:$nCol Str:$rowTextAttr")

                        get(nRow)?.put(nCol, jsonAttr)
                    } catch (ex: JSONException) {
                        DLog.e(this@DGrid, "Error during parsing attribute text - attr:$rowTextAttr")
                    }
                }
            }
            // One full reload after all rows instead of reloading each row.
            reloadData()
        }
    }

    /**
     * nCol is not range-checked, and the row is not reloaded here; the new visibility shows on the
     * next reload.
     */
    fun setCellVisibilityD(nRow: Int, nCol: Int, _bVisiblity: Boolean) {
        if (nRow < 0 ||  arrGridData == null || nRow >= arrGridData!!.size) {
            return
        }
        arrGridData?.run {
            val rowData = this[nRow]

            rowData.mapVisibility[nCol] = _bVisiblity
        }
    }

    /**
     * Only CHECK and RADIO cells are handled. The checked state is kept in mapRuntimeData, keyed
     * by column.
     */
    fun setCheckStateD(nRow: Int, nCol: Int, _bCheckOn: Boolean) {

        arrGridData?.run {

            // return@run leaves only this block, so the posted update below still runs for a
            // missing row, an unknown cell or an unsupported type.
            var rowData = getOrNull(nRow) ?: return@run
            var cellAttr = gridAttribute.rowAttr(rowData.rowType)?.cellAttrList?.getOrNull(nCol) ?: return@run

            val cellType = cellAttr.cellType

            when(cellType) {
                DGridDef.CellType.CHECK -> {

                }

                // A RADIO column keeps at most one checked row. The first row found checked in
                // this column is cleared and redrawn before the new row is set.
                DGridDef.CellType.RADIO -> {

                    // 이전 체크 되어 있던걸 처리
                    if(_bCheckOn) {
                        // If the target row is the one already checked, it is cleared here and set
                        // again below, so it is reloaded twice.
                        arrGridData?.also { data ->
                            data.withIndex().firstOrNull { it.value.mapRuntimeData[nCol] == true }?.apply {
                                val prevRowIdx = this.index
                                val rowData = this.value
                                rowData.mapRuntimeData[nCol] = false
                                reloadGridRowD(prevRowIdx)
                            }
                        }
                    }
                }

                else -> {
                    DLog.e(this@DGrid, "not support cell type..")
                    return@run
                }
            }

            // 이 정보흐 mapRuntimeData 보관
            rowData.mapRuntimeData[nCol] = _bCheckOn

            // 표시용은 즉시 반영되는것(true/false로 버튼 이미지)을 보면됨.
            reloadGridRowD(nRow)
        }

        // Posted so the child view is looked up after the current work on the UI thread, once the
        // row reload above has been handled.
        post{

            // 이값을 반영해줌
            getRowView(nRow)?.also { rowView ->
                getNormalRowLayout(rowView)?.also { row ->
                    row.arrChild.getOrNull(nCol)?.also { childView ->
                        if(childView is DCheckBox) {
                            handleCheckClicked(childView, false)
                        }
                    }
                }
            }
        }
    }

}
