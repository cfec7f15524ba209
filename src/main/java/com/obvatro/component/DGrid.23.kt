package com.obvatro.component

import android.content.Context

import androidx.cardview.widget.CardView

import com.obvatro.App
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.GridHeaderLabel
import com.obvatro.manager.DLog

class DGrid(context: Context) : DDiv(context) {

	// region ================================== row layout ==================================

	abstract class BaseRowLayout(context: Context) : CardView(context) {
		abstract fun clearData()
	}

	// endregion ============================== row layout ==================================

	// region ================================== member ==================================

	var strDKey: String? = null
	var str2ndDKey: String? = null
	var arrGridData: ArrayList<RowData>? = null
	var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null

	var vGridHeader: DGridHeader? = null
	var vTableView: GridTableView? = null
	/**
	 * -1 means no row is selected.
	 */
	var nSelectedRowIndex: Int = -1
	var mapRowBgColor: HashMap<Int, Int>? = null
	var mapRowHeight: HashMap<Int, String>? = null  // nRow : strHeight
	var arrRowFolded: ArrayList<Boolean> = ArrayList()
	/**
	 * 0 means no timed highlight is pending. It is otherwise an absolute time in epoch
	 * milliseconds.
	 */
	var rowBackColorResumeTime: Long = 0L
	val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()

	// endregion ============================== member ==================================

	// region ==================================== set method ====================================

	fun setRowBackColorD(row: Int, _strRowBackColor: String) {
		DLog.d(this, "setRowBackColor() - nRow:$row color:$_strRowBackColor")

		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		// An empty string clears the row's color. An unparsable string leaves it unchanged, but
		// the row is still reloaded.
		if (_strRowBackColor.isEmpty()) {
			mapRowBgColor?.remove(row)
		} else if (DGridUtil.isColorString(_strRowBackColor)) {
			mapRowBgColor?.put(row, DGridUtil.parseColor(_strRowBackColor))
		}
		reloadGridRowD(row)
	}

	fun setRowBackColorListD(_arrRowBackColor: Array<String>) {
		DLog.d(this, "setRowBackColorList() - colors:${_arrRowBackColor.joinToString()}")

		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		if(mapRowBgColor != null) {
			// The array index is the row number. Rows beyond the array keep any color they already
			// had.
			for ((index, _strRowBackColor) in _arrRowBackColor.withIndex()) {
				if (DGridUtil.isColorString(_strRowBackColor)) {
					mapRowBgColor?.put(index, DGridUtil.parseColor(_strRowBackColor))
				}
			}
			reloadData()
		}
	}

	fun setRowBackColorWithTimeoutD(row: Int, _strRowBackColor: String, timeoutMs: Int) {
		DLog.d(this, "setRowBackColor() - nRow:$row color:$_strRowBackColor")
		// While an earlier highlight is still pending, further timed highlights are dropped rather
		// than queued, so the restore below never overwrites a newer color.
		if(System.currentTimeMillis() < rowBackColorResumeTime) {
			return
		}

		// -1: the row had no background color before
		var beforeColor: Int = -1
		if (mapRowBgColor == null) mapRowBgColor = HashMap()
		if (_strRowBackColor.isEmpty()) {
			mapRowBgColor?.remove(row)
		} else if (DGridUtil.isColorString(_strRowBackColor)) {
			beforeColor = mapRowBgColor?.get(row) ?: -1
			mapRowBgColor?.put(row, DGridUtil.parseColor(_strRowBackColor))
		}

		reloadGridRowD(row)

		if(_strRowBackColor.isNotEmpty()) {
			// A zero or negative timeout falls back to 500 ms. The gate stays closed 100 ms longer
			// than the restore delay, so the restore runs before new calls are accepted.
			val resumeTime: Long = if(timeoutMs > 0) timeoutMs.toLong() else 500L
			rowBackColorResumeTime = System.currentTimeMillis() + resumeTime + 100
			// restore the previous color after the timeout
			postDelayed({
							if (beforeColor == -1) {
								mapRowBgColor?.remove(row)
							} else {
								mapRowBgColor?.put(row, beforeColor)
							}
							reloadGridRowD(row)
							rowBackColorResumeTime = 0L
						}, resumeTime)

		}
	}

	fun setRowDataListByKeyD(_strKey: String, _rowDataList: Array<String>) {
		DLog.d(this, "setRowDataListByKeyD() - strKey:$_strKey")

		if(arrGridData != null) {
			// Only the first row of a KEY cell matching _strKey is replaced, and only when the new
			// array has the same cell count.
			val lastIndex = arrGridData?.size ?: 0
			for (rowIndex in 0 until lastIndex) {
				val rowData: RowData = arrGridData?.get(rowIndex) ?: continue
				val arrCellInfoList = mapRowCellInfo?.get(rowData.rowType ?: continue) ?: continue
				for (col in arrCellInfoList.indices) {
					val cellInfo = arrCellInfoList[col]
					if(cellInfo.attribute.cellType == DGridDef.CellType.KEY &&
							rowData.arrData.getOrNull(col) == _strKey &&
							rowData.arrData.size == _rowDataList.size) {
						rowData.arrData = _rowDataList
						// -1 makes the row height be measured again on reload.
						rowData.nRowHeight = -1
						reloadGridRowD(rowIndex)
						return
					}
				}
			}
		}
	}

	fun setRowDataListD(row: Int, _rowDataList: Array<String>) {
		if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return

		val type = DGridUtil.getRowType(_rowDataList, gridAttribute)
		if (type != null && arrGridData?.get(row)?.rowType != type) {
			arrGridData?.get(row)?.nRowHeight = -1
			arrGridData?.get(row)?.rowType = type
		}
		arrGridData?.get(row)?.arrData = _rowDataList
		arrGridData?.get(row)?.nRowHeight = -1
		reloadGridRowD(row)
	}

	fun setRowDataListDirectlyD(row: Int, _rowDataList: Array<String>) {
		if (arrGridData != null && row >= 0 && row < arrGridData?.size ?: 0) {
			val type = DGridUtil.getRowType(_rowDataList, gridAttribute)
			// The bound views are patched in place only when the row type is unchanged. A row that
			// is not currently bound is picked up when it is next bound.
			if (type != null && arrGridData?.get(row)?.rowType == type) {
				arrGridData?.get(row)?.arrData = _rowDataList
				if (row < gridAttribute.fixedRowCnt) {
					updateFixedRowViews()
				} else {
					// activeTableRowMap and the table view are indexed without the fixed rows. For
					// example, with 2 fixed rows, data row 5 is table position 3.
					val rowIdx = row - gridAttribute.fixedRowCnt
					val rowViewHolder: RowViewHolder = activeTableRowMap[rowIdx] ?: return
					val rowView = rowViewHolder.itemView ?: return
					val rowCardLayout = getNormalRowLayout(rowView) ?: return
					updateRowView(rowIdx, rowCardLayout)
				}
			}
		}
	}

	fun setRowFoldingStateD(nRow: Int, bFolded: Boolean, _bExclusive: Boolean) {
		DLog.d(this, "setRowFoldingStateD() - nRow:$nRow bFolded:$bFolded _bExclusive:$_bExclusive")

		arrRowFolded.clear()
		var nCnt = 1
		val rowData = arrGridData?.getOrNull(nRow) ?: return
		val rowId = rowData.foldingRowId ?: return

		rowData.isFoldedState = bFolded
		// Depth is the number of separator-delimited parts. For example, with separator "." the id
		// "1.2.3" has depth 3.
		var nRecentDepth = rowId.split(gridAttribute.foldingIdSep).size
		var nNextDepth: Int
		var rowIndex = nRow + 1

		var isLastRowExpandOrFolding = bFolded
		var isLastRowExpand = isLastRowExpandOrFolding
		val lastIndex = arrGridData?.size ?: 0
		while (rowIndex < lastIndex) {
			// Rows without a folding id are stepped over without ending the scan.
			val childRowId = arrGridData?.get(rowIndex)?.foldingRowId ?: run {
				rowIndex++
				continue
			}
			// Descendants must follow the parent contiguously. The first row whose id lacks the
			// parent prefix ends the subtree.
			if (!childRowId.startsWith(rowId)) {
				break
			}
			if (bFolded) {
				arrGridData?.get(rowIndex)?.changeVisibilityFromFoldedState(bFolded)
			} else {
				nNextDepth = childRowId.split(gridAttribute.foldingIdSep).size
				val isFolded = arrGridData?.get(rowIndex)?.isFoldedState ?: false
				// Going one level deeper pushes the current visibility onto arrRowFolded. Going
				// back up pops the state saved for that level, so a collapsed inner node keeps its
				// own children hidden when the outer node expands.
				if (nRecentDepth < nNextDepth) {
					arrRowFolded.add(isLastRowExpandOrFolding)
					isLastRowExpandOrFolding = isLastRowExpand
				} else if (nRecentDepth > nNextDepth) {
					if (arrRowFolded.size > 0) {
						isLastRowExpandOrFolding = arrRowFolded.last()
						arrRowFolded.removeAt(arrRowFolded.lastIndex)
					}
				}
				arrGridData?.get(rowIndex)?.changeVisibilityFromFoldedState(isLastRowExpandOrFolding)
				// the next row compares against this row's depth and folded state
				isLastRowExpand = isFolded
				nRecentDepth = nNextDepth
			}
			DLog.d(this, "[DEV]  Loop - rowId:'$childRowId'/'$rowId' bVisible:${arrGridData?.get(rowIndex)?.isVisibleByFolding}")
			rowIndex++
			nCnt += 1
		}

		// Exclusive expansion collapses the other expanded rows that share this row's parent id.
		// The recursive call passes false so it does not cascade again.
		if (!bFolded && _bExclusive) {
			val strSeparator = gridAttribute.foldingIdSep
			val nFoldedDepth = rowId.split(strSeparator).size
			val recentSuperRowId = DGridUtil.getSuperFoldingRowId(rowId, strSeparator)
			val maxCount = arrGridData?.size ?: 0
			for (i in 0 until maxCount) {
				val checkRowId = arrGridData?.get(i)?.foldingRowId ?: continue
				if (checkRowId.startsWith(rowId)) continue
				val checkSuperRowId = DGridUtil.getSuperFoldingRowId(checkRowId, strSeparator)
				if (checkSuperRowId == recentSuperRowId) {
					val checkFoldedDepth = rowId.split(strSeparator).size
					if (checkFoldedDepth == nFoldedDepth &&
							arrGridData?.get(i)?.isFoldedState == false) {
						setRowFoldingStateD(nRow = i, bFolded = true, _bExclusive = false)
					}
				}
			}
		}
		DLog.d(this, "[DEV] - notifyItemRangeChanged() - nRow:$nRow nCnt:$nCnt")
		reloadData()
	}

	fun setRowHeightD(row: Int, _strHeight: String) {
		DLog.d(this, "getCellVisibilityD() _nRow:" + row + " height:" + _strHeight)

		// The requested height is remembered even when the row index is out of range for the
		// current data.
		if (mapRowHeight == null) mapRowHeight = HashMap()
		if (_strHeight.isEmpty()) {
			mapRowHeight?.remove(row)
		} else {
			mapRowHeight?.put(row, _strHeight)
		}

		if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return
		// -1 means no explicit height. Otherwise the value is read in HTML_PT and converted
		// against the grid height excluding the header.
		val height = if (_strHeight.isEmpty()) -1
		else DGridUtil.toNativePx(
				DWidthHeight.createWithString(
						_strHeight,
						DWidthHeight.UnitType.HTML_PT,
						0.0f),
				gridHeightExceptHeader)
		arrGridData?.get(row)?.nRowHeight = height
		reloadGridRowD(row)
	}

	fun setScrollGradientColorD(_strStartColor: String, _strEndColor: String) {
		DLog.d(this, "setScrollGradientColorD() $_strStartColor $_strEndColor")
		gridAttribute.scrollGradientStartColor = DGridDef.DGridColor(_strStartColor)
		gridAttribute.scrollGradientEndColor = DGridDef.DGridColor(_strEndColor)
		updateScrollGradients()
	}

	fun setScrollGradientWidthD(_strWidth: String) {
		DLog.d(this, "setScrollGradientWidth() $_strWidth")
		gridAttribute.scrollGradientWidth =
				DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
	}

	fun setScrollToRowD(row: Int) {
		DLog.d(this, "setScrollToRowD() nRow:$row")

		var lastIndex: Int = arrGridData?.size ?: 0
		var targetRow: Int = row
		// Fixed rows are not part of the scrolling table. A target inside them scrolls to the top,
		// and a target past the end is clamped to the last row.
		if (gridAttribute.fixedRowCnt > 0) {
			lastIndex -= gridAttribute.fixedRowCnt
			targetRow = if (row < gridAttribute.fixedRowCnt) 0 else row - gridAttribute.fixedRowCnt
		}
		if(targetRow >= lastIndex) {
			targetRow = lastIndex - 1
		}
		DLog.e(this, "setScrollToRow nRow:$row nNewRow:$targetRow")
		val layoutManager =
				vTableView?.layoutManager as? TableLayoutManager
		layoutManager?.scrollToPositionWithOffset(targetRow, 0)
	}

	fun setSelectedRowIndexD(row: Int, sendEvent: Boolean) {
		DLog.d(this, "setSelectedRowIndexD() _nRow:$row bSendEvent:$sendEvent")
		// When no rows are bound yet, the selection waits 100 ms for layout. Bounds are checked
		// inside the posted block so that data changes made meanwhile are respected.
		val delay = if(activeTableRowMap.size == 0) 100L else 0L
		App.globalState.getHandler().postDelayed({
											if (arrGridData == null || row < 0 || row >= arrGridData?.size ?: 0) return@postDelayed

											val cardLayout = getRowView(row)
											if(cardLayout != null) {
												val normalRow = getNormalRowLayout(cardLayout)
												if(normalRow != null) {
													handleNormalRowTouched(vTableView, normalRow, row, null, -1, sendEvent, true)
													return@postDelayed
												}
											}

											// If the row has no bound view, only the index is
											// stored, so it can be applied when the row appears.
											nSelectedRowIndex = row
											if(sendEvent) {
												sendRowClickEvent(row, -1, isSelectedRowIndexSetEvent = true)
											}
										},
				delay)
	}

	fun setSortStateD(col: Int, _strSortState: String) {
		DLog.d(this, "setSortStateD() - nHeaderCol:$col sortState:$_strSortState")

		vGridHeader?.arrHeaderCellInfo?.also { arrHeaderCellInfo ->
			if (col < 0 || col >= arrHeaderCellInfo.size) {
				// Invalid colIndex. Do nothing.
				return
			}
			val header = arrHeaderCellInfo[col]
			header.sortState =
					DGridDef.SortState.fromString(_strSortState) ?: DGridDef.SortState.NORMAL

			vGridHeader?.arrChild?.also { arrChild ->
				if (col < arrChild.size) {
					(arrChild[col] as? GridHeaderLabel)?.sortState = header.sortState
				}

				// In single-column mode, setting one column's state resets every other header to
				// NORMAL.
				if (!gridAttribute.usingMultiColumnSort) {
					val count = arrChild.size
					for (i in 0 until count) {
						if (i == col) continue
						val otherHeader = arrHeaderCellInfo.getOrNull(i)
						otherHeader?.sortState = DGridDef.SortState.NORMAL
						(arrChild[i] as? GridHeaderLabel)?.sortState = DGridDef.SortState.NORMAL
					}
				}
			}

			sortColumn(col, header)
			reloadData()
		}
	}

	// endregion ==================================== set method ====================================
}
