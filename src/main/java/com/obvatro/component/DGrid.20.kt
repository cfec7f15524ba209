package com.obvatro.component

import android.view.View
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.Util
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.RowAttribute
import com.obvatro.manager.DLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DGrid : DDiv() {
	//-- VIEW
	var vTableView: GridTableView? = null
	var vGridHeader: DGridHeader? = null

	//-- DATA
	var attribute: DGridAttribute? = null
	var originalGridAttrJson: JSONObject? = null
	var pendingGridAttrJson: JSONObject? = null
	var bRetainGridData = false
	var arrGridData: ArrayList<RowData>? = null
	var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null
	var arrEditingRow: ArrayList<Int>? = null

	var vNoDataMsgLayout: FrameLayout? = null // 조회된 데이터 없는 경우 안내 이미지 화면 뷰 - 모든 뷰 위에 나와야 한다.

	var vSwipeRefreshLayout: SwipeRefreshLayout? = null

	var nLastSortedHeaderColumn = -1 // 마지막으로 정렬된 헤더 컬럼
	var createTimeMillis: Long = 0L // 생성 시간

	fun setCheckStateListD(nHeaderCol: Int, _arrChecked: Array<String?>) {
		DLog.d(this, "setCheckStateListD() nHeaderCol:$nHeaderCol - ${_arrChecked.joinToString()}")
		val nCol: Int
		if (vGridHeader?.arrHeaderCellInfo == null
			|| nHeaderCol < 0
			|| nHeaderCol >= vGridHeader!!.arrHeaderCellInfo!!.size
		) {
			return
		}
		val hdrInfo = vGridHeader!!.arrHeaderCellInfo!![nHeaderCol]
		if (hdrInfo.arrRowCellInfo.size <= 0) {
			return
		}
		val firstCellInfo = hdrInfo.arrRowCellInfo[0]
		// Only a header whose first cell is a CHECK cell is handled.
		if (firstCellInfo.attribute.cellType !== DGridDef.CellType.CHECK) {
			return
		}
		nCol = firstCellInfo.nIndex
		// Rows beyond the end of _arrChecked keep their state. A null entry becomes false.
		arrGridData?.forEachIndexed { index, rowData ->
			if (index < _arrChecked.size) {
				rowData.mapRuntimeData[Integer.valueOf(nCol)] = _arrChecked[index].toBoolean()
			}
		}
		arrGridData?.let { arrGridData ->
			var bAllSelect = true
			arrGridData.forEach { rowData ->
				val o = rowData.mapRuntimeData[nCol]
				if (o == null || o is Boolean && !o) {
					bAllSelect = false
					return@forEach
				}
			}
			var nHeaderColIndex = -1
			mapRowCellInfo?.let { mapRowCellInfo ->
				// 행이 없는 경우 헤더 체크박스를 찾지 않는다
				val firstRow = arrGridData.firstOrNull() ?: return@let
				val arrRowCellInfo = mapRowCellInfo[firstRow.rowType]
				if (arrRowCellInfo != null && nCol < arrRowCellInfo.size) {
					val info = arrRowCellInfo[nCol]
					nHeaderColIndex = info.attribute.headerCellIndex
				}
			}
			val arrChild = vGridHeader?.arrChild
			if (arrChild != null && nHeaderColIndex >= 0 && nHeaderColIndex < arrChild.size) {
				val header = arrChild[nHeaderColIndex]
				if (header is DCheckBox) {
					if (header.selectD != bAllSelect) {
						header.selectD = bAllSelect
					}
				}
			}
		}
		makeGridDirty()
		reloadData()
	}

	fun setColumnDataListD(nCol: Int, _arrCellData: Array<Array<String>>) {
		// The cell layout of the first row attribute is used for every row.
		val rowAttr = getGridAttribute().rowAttrList.firstOrNull() ?: return
		arrGridData?.let { arrGridData ->
			val cellDataOffsetAndSize: Pair<Int, Int> =
				getCellDataOffsetAndSize(nCol, rowAttr.rowType)
			val nOffset: Int = cellDataOffsetAndSize.first
			val nSize: Int = cellDataOffsetAndSize.second
			arrGridData.forEachIndexed { nRow, rowData ->
				val arr = rowData.arrData
				// _arrCellData is indexed by row, so it needs at least one entry per row.
				val sArr = _arrCellData[nRow]
				// A row is left unchanged unless its slice exactly fills nOffset until
				// nOffset+nSize. For example, offset 2 with size 3 is skipped when the row has
				// only 4 cells.
				if (sArr.size != nSize) {
					return@forEachIndexed
				}
				if (nOffset >= arr.size) {
					return@forEachIndexed
				}
				if ((nOffset + nSize) > arr.size) {
					return@forEachIndexed
				}
				for (i in 0 until nSize) {
					arr[nOffset + i] = sArr[i]
				}
			}
			reloadData()
		}
	}

	fun setDefaultImageResD(nCol: Int, _strImageRes: String) {
		DLog.d(this, "setDefaultImageRes() nCol:$nCol image:$_strImageRes")
		val rowAttr = getGridAttribute().rowAttrList.firstOrNull() ?: return
		mapRowCellInfo?.let { mapRowCellInfo ->
			val arrCell = mapRowCellInfo[rowAttr.rowType] ?: return
			if (nCol >= 0 && nCol < arrCell.size) {
				val rowCellInfo = arrCell[nCol]
				rowCellInfo.setDefImageData(_strImageRes)
			}
		}
	}

	/**
	 * 편집 가능한 행들의 번호 정보를 설정한다.<br></br>
	 * 숫자로 변환되지 않는 값은 무시된다.
	 */
	fun setEditingRowListD(_arrEditingRow: Array<String>) {
		DLog.d(this, "setEditingRowListD() - $_arrEditingRow")
		// Non-numeric entries are dropped, so "1", "x", "3" gives [1, 3].
		arrEditingRow = ArrayList(_arrEditingRow.mapNotNull { it.toIntOrNull() })
	}

	@Throws(JSONException::class)
	fun setGridAttribute(_strJson: String) {
		setGridAttribute(JSONObject(_strJson))
	}

	@Throws(JSONException::class)
	fun setGridAttribute(_strJson: String, bRetainGridData: Boolean) {
		// This flag stays set for later setGridAttribute calls as well.
		this.bRetainGridData = bRetainGridData
		setGridAttribute(_strJson)
	}

	fun setGridAttribute(_json: JSONObject) {
		// When rows already exist and are not being retained, the attribute is held and applied at
		// the next setGridDataListD call, which drops the old rows first.
		if (!bRetainGridData && arrGridData != null) {
			// 이후에 setGridDataList 이 호출될때 적용한다.
			pendingGridAttrJson = _json
			return
		}
		originalGridAttrJson = _json
		getGridAttribute().apply(_json)
		drawComponent(true)
	}

	fun setGridDataListD(_arrGridData: String) {
		try {
			val jsonArray = JSONArray(_arrGridData)
			val dataVec = Array(jsonArray.length()) { i ->
				val itemArray = jsonArray.getJSONArray(i)
				Array(itemArray.length()) { j ->
					itemArray.getString(j)
				}
			}
			// Any malformed row aborts the whole load, and the error is only logged.
			setGridDataListD(dataVec, true)
		} catch (e: JSONException) {
			DLog.e(this, "setGridDataListD() - JSON Exception during parsing grid data - ${e.localizedMessage} ")
		}
	}

	fun setGridDataListD(_arrGridData: Array<Array<String>>) {
		return setGridDataListD(_arrGridData, true)
	}

	fun setGridDataListD(_arrGridData: Array<Array<String>>, _bDrawGrid: Boolean) {
		if (!Util.needToRefresh(attrs().viewIdD, createTimeMillis)) {
			return
		}
		(vTableView)?.stopScroll()

		// 자동 화면 클리어가 활성화되어 있는 경우 데이터 리프레시 발생시 자동으로 바로 이전 화면을 Clear 한다.
		if (getGridAttribute().autoClearGrid) {
			clearGridD()
		}

		// 이 속성이 활성화된 경우 그리드 데이터도 Clear 된다
		if (!getGridAttribute().autoClearGrid && getGridAttribute().autoClearGridData) {
			clearGridDataD()
		}
		// The deferred attribute is applied only after the rows are dropped and arrGridData is set
		// to null, because setGridAttribute defers again whenever arrGridData is non-null and
		// bRetainGridData is false.
		val pendingGridAttrJson = pendingGridAttrJson
		if (pendingGridAttrJson != null) {
			arrGridData?.let {
				it.clear()
				arrGridData = null
			}
			setGridAttribute(pendingGridAttrJson)
			this.pendingGridAttrJson = null
		}

		// The pull-to-refresh indicator is stopped once data arrives.
		if (vSwipeRefreshLayout?.isRefreshing == true) {
			vSwipeRefreshLayout?.isRefreshing = false
		}

		val arrTempData = ArrayList<RowData>()
		// Empty rows and rows with no matching row type are dropped.
		if (_arrGridData.isNotEmpty()) {
			for (i in _arrGridData.indices) {
				val rowData = _arrGridData[i]
				if (rowData.isEmpty()) {
					continue
				}
				val rowType = DGridUtil.getRowType(rowData, getGridAttribute())
				if (rowType == null) {
					continue
				}
				val newRowData = RowData(i, rowData, rowType)
				newRowData.nFoldingRowIdDataIndex = getGridAttribute().foldingRowIdCol
				newRowData.nFoldingRowStateDataIndex = getGridAttribute().foldingRowStateCol
				val rowAttr: RowAttribute? = getGridAttribute().rowAttr(rowType)
				rowAttr?.sortAction?.let {
					newRowData.sortAction = it
				}
				arrTempData.add(newRowData)
			}
		}

		if (getGridAttribute().usingRowFolding) {
			// Rows after a folded row are hidden for as long as their fold ID starts with that
			// row's ID. For example, after folded "A1", the rows "A1-1" and "A1-2" are hidden and
			// "B" ends the run. A folded row with an empty ID never starts a run.
			var strFlodingRowId: String? = null
			for (j in arrTempData.indices) {
				val rowData = arrTempData[j]
				val strFoldingRowId = rowData.foldingRowId ?: ""

				// 접힌 폴딩 행 아래에서 ID 가 그 행의 ID 로 시작하는 행들은 접힌 상태로 바꾼다.
				if (strFlodingRowId != null && strFlodingRowId.isNotEmpty() && strFoldingRowId.startsWith(strFlodingRowId)) {
					rowData.changeVisibilityFromFoldedState(true)
				} else if (rowData.isFoldedState == true) {
					strFlodingRowId = rowData.foldingRowId
				} else {
					strFlodingRowId = null
				}
			}
		}

		val arrGridData = this.arrGridData ?: ArrayList()
		// 기존 데이터가 없으면 새로 그리고, 있으면 뒤에 추가한다.
		val isFirstDrawing: Boolean
		if (arrGridData.size == 0) {
			// 헤더 데이터를 사용하는 경우 첫 행은 헤더 타이틀로 사용한다.
			if (getGridAttribute().usingHeaderData && arrTempData.size > 0) {
				val headerRowData = arrTempData[0]
				val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
				if (arrHeaderCellInfo != null && headerRowData.arrData.size >= arrHeaderCellInfo.size) {
					arrHeaderCellInfo.forEachIndexed { nCol, hdrInfo ->
						hdrInfo.strTitle = headerRowData.getCellData(nCol)
					}
					vGridHeader?.setHeaderTitle()
				}
				arrTempData.removeAt(0)
			}
			var nIndex = 0
			for (rowData in arrTempData) {
				rowData.nIndex = nIndex
				rowData.nCurrentIndex = nIndex
				arrGridData.add(rowData)
				nIndex++
			}
			isFirstDrawing = true
		} else {
			// When appending, indices continue from the current size. With 3 existing rows, 2 new
			// rows get indices 3 and 4.
			var nIndex = arrGridData.size
			for (rowData in arrTempData) {
				rowData.nIndex = nIndex
				rowData.nCurrentIndex = nIndex
				arrGridData.add(rowData)
				nIndex++
			}
			isFirstDrawing = false
		}
		this.arrGridData = arrGridData

		// The no-data view and re-sorting run only on a first draw, so appended rows are not
		// re-sorted.
		if (isFirstDrawing) {
			// NO-DATA 메시지 처리
			if (getGridAttribute().usingNoDataImage) {
				vNoDataMsgLayout?.let { vNoDataMsgLayout ->
					if (arrGridData.isEmpty()) {
						vNoDataMsgLayout.visibility = View.VISIBLE
						vNoDataMsgLayout.bringToFront()
					} else {
						vNoDataMsgLayout.visibility = View.GONE
					}
				}
			} else {
				vNoDataMsgLayout?.visibility = View.GONE
			}

			// 마지막으로 정렬된 컬럼으로 다시 정렬한다. 없으면 정렬 상태인 가장 뒤의 헤더 컬럼으로 정렬한다.
			val arrHeaderCellInfo = vGridHeader?.arrHeaderCellInfo
			if (arrHeaderCellInfo != null) {
				if (nLastSortedHeaderColumn >= 0 && nLastSortedHeaderColumn < arrHeaderCellInfo.size) {
					val cellInfo = arrHeaderCellInfo[nLastSortedHeaderColumn]
					sortColumn(nLastSortedHeaderColumn, cellInfo, false)
				} else {
					// The scan goes from the last header backwards, so the rightmost column that
					// is not NORMAL decides the sort.
					for (i in arrHeaderCellInfo.size - 1 downTo 0) {
						val hdrInfo = arrHeaderCellInfo[i]
						if (hdrInfo.sortState != DGridDef.SortState.NORMAL) {
							sortColumn(i, hdrInfo, false)
							break
						}
					}
				}
			}
		}

		if (_bDrawGrid) {
			if (isFirstDrawing) {
				if (getGridAttribute().usingSrollResetByDataRefresh) {
					vTableView?.scrollToPosition(0)
					vGridHeader?.vArrowHeader?.scrollToStart()
				}
				if (getGridAttribute().usingFocusRight) {
					// Posted, so the scroll to the end runs after the current call returns.
					post {
						vGridHeader?.vArrowHeader?.scrollToEnd()
					}
				}
			}
			reloadData()
		}
	}

	fun setGridDataListDelayD(_arrGridData: Array<Array<String>>) {
		// The data is applied 200 ms later.
		postDelayed({ setGridDataListD(_arrGridData, true) }, 200)
	}

	fun setHdrAttrBackgroundResD(_strRowBgRes: String) {
		DLog.d(this, "setHdrAttrBackgroundResD() $_strRowBgRes")
		DGridUtil.checkAndCreateHeaderAttribute(getGridAttribute())
		// Color strings become a color background, and anything else is treated as an image
		// resource.
		if (DGridUtil.isColorString(_strRowBgRes)) {
			getGridAttribute().headerAttr?.rowBgRes = DGridDef.DGridColor(_strRowBgRes)
		} else {
			getGridAttribute().headerAttr?.rowBgRes = DGridDef.DGridImage(_strRowBgRes)
		}
	}

	fun setHdrAttrD(_strHdrRowAttr: String) {
		DLog.d(this, "setHdrAttrD() $_strHdrRowAttr")
		DGridUtil.checkAndCreateHeaderAttribute(getGridAttribute())
		getGridAttribute().headerAttr?.let {
			try {
				it.apply(JSONObject(_strHdrRowAttr))
			} catch (e: JSONException) {
				DLog.e(this, "setHdrAttrD() Exception during parsing json string - ${e.localizedMessage}")
			}
		}
	}

	fun setHdrAttrDragButtonSizeD(_btnSize: Array<String>) {
		DLog.d(this, "setHdrAttrDragButtonSizeD() - $_btnSize")
		// The array must hold exactly two entries, width then height, with percent as the default
		// unit.
		if (_btnSize.size != 2) {
			return
		}
		getGridAttribute().dragButtonWidth = DWidthHeight.createWithString(_btnSize[0], DWidthHeight.UnitType.PERCENT)
		getGridAttribute().dragButtonHeight = DWidthHeight.createWithString(_btnSize[1], DWidthHeight.UnitType.PERCENT)
	}

	fun setHdrAttrFixedColCountD(nColCount: Int) {
		DLog.d(this, "setHdrAttrFixedColCountD() $nColCount")
		DGridUtil.checkAndCreateHeaderAttribute(getGridAttribute())
		getGridAttribute().headerAttr?.fixedColCount = nColCount
	}

	fun setHdrAttrRowHeightD(_strRowHeight: String) {
		DLog.d(this, "setHdrAttrRowHeightD() $_strRowHeight")
		DGridUtil.checkAndCreateHeaderAttribute(getGridAttribute())
		getGridAttribute().headerAttr?.rowHeight = DWidthHeight.createWithString(_strRowHeight, DWidthHeight.UnitType.PERCENT)
	}

	fun setHdrAttrSortIndAlignD(_strAlign: String) {
		DLog.d(this, "setHdrAttrSortIndAlignD() $_strAlign")
		// Unknown values fall back to RIGHT. The header attribute is not created here, so this has
		// no effect while it is null.
		getGridAttribute().headerAttr?.sortIndicatorAlign = DGridDef.IndAlignType.fromString(_strAlign) ?: DGridDef.IndAlignType.RIGHT
	}

}
