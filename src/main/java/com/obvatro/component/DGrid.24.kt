package com.obvatro.component

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.manager.DLog

class DGrid : DDiv {
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// row BaseLayout ///////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	abstract class BaseRowLayout : CardView {
		constructor(context: Context) : super(context)
		abstract fun clearData()
	}
	// variables
	lateinit var vBaseLayout : CardView
	var vGridHeader : DGridHeader? = null
	var vSwipeRefreshLayout : SwipeRefreshLayout? = null
	var vTableView : GridTableView? = null
	var vFixedRowLayout : LinearLayout? = null // 고정 row 영역
	var vNoDataMsgLayout : FrameLayout? = null // noData UI 레이아웃
	var vNoDataMsgImage : DImage? = null // 이미지 리소스
	var vNoDataMsgLabel1 : DLabel? = null // 텍스트 - first title
	var vNoDataMsgLabel2 : DLabel? = null // 텍스트 - second title
	var vGroupIconImage : DImage? = null
	var arrGridData : ArrayList<RowData>? = null // Row data array
	var attribute : DGridAttribute? = null // 뷰 관련 속성 저장소
	var nGridHeight : Int = 0 // 그리드 자체의 높이(px) : row 높이 계산을 위해 필요
	var bVerticalScrollEnable : Boolean = true

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// set attribute 함수 그룹 //////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Index가 지정된 toggle button 상태 변경(runtime에 요청한 index로 변경됨)
	fun setToggleBtnIndexD(nRow : Int, nCol : Int, nIndex : Int) {
		DLog.d(this, "setToggleBtnIndexD() nRow:$nRow  nCol:$nCol nIndex:$nIndex")
		arrGridData?.let { vRowData ->
			vRowData.getOrNull(nRow)?.let { vRowData ->
				getGridAttribute().rowAttr(vRowData.rowType)?.let { vRowAttr ->
					vRowAttr.cellAttrList.getOrNull(nCol)?.let { vCellAttr ->
						if(vCellAttr.cellType == DGridDef.CellType.TOGGLE) { // toggle cell
							// Only TOGGLE cells take the index. A row or column that is out of
							// range, or a cell of any other type, is ignored without an error, and
							// only this row is reloaded.
							vRowData.mapRuntimeData[nCol] = nIndex
							reloadGridRowD(nRow)
						}
					}
				}
			}
		}
	}
	// 선택한 col의 toggle button index 변경
	fun setToggleBtnIndexListD(nCol : Int, _arrIndex : Array<String>) {
		DLog.d(this, "setToggleBtnIndexListD() nCol:$nCol arrIndex:$_arrIndex")
		arrGridData?.let { vArrRowData ->
			for(i in 0 until vArrRowData.size) {
				vArrRowData.getOrNull(i)?.let { vRowData ->
					getGridAttribute().rowAttr(vRowData.rowType)?.let { vRowAttr ->
						vRowAttr.cellAttrList.getOrNull(nCol)?.let { vCellAttr ->
							if(vCellAttr.cellType == DGridDef.CellType.TOGGLE) { // toggle cell
								// Entry i of _arrIndex belongs to row i. If the array is shorter
								// than the grid, the extra rows keep their current value.
								_arrIndex.getOrNull(i)?.let { vValue ->
									vRowData.mapRuntimeData[nCol] = vValue.toIntOrNull() ?: ""
								}
							}
						}
					}
				}
			}
			// The full reload runs once, after every row is updated. It runs even when no cell
			// changed, but only when arrGridData is set.
			reloadGridD()
		}
	}
	// grid header의 특정 column toggle header title list set
	fun setToggleHeaderTitleListD(nHeaderCol : Int, _arrTitle : Array<String>) { // [caution]grid header의 toggle개수에 따라 title 개수가 매칭되지 않으면, 설정되지 않음
		DLog.d(this, "setToggleHeaderTitleList() - nHeaderCol:$nHeaderCol titles:${_arrTitle.joinToString()}")
		vGridHeader?.let { vHeader ->
			vHeader.arrHeaderCellInfo?.let { vArrInfo ->
				if(nHeaderCol in vArrInfo.indices) {
					vArrInfo[nHeaderCol].attribute.let { vAttr ->
						if(vAttr.usingToggle && vAttr.toggleCount == _arrTitle.size) {
							vAttr.toggleTitleList = _arrTitle
							vHeader.setHeaderTitle()
						}
					}
				}
			}
		}

	}
	// 그리드 스크롤 이벤트 실행 여부
	fun setUsingOnScrollEventD(_bUse : Boolean) {
		DLog.d(this, "setUsingOnScrollEventD() - $_bUse")
		getGridAttribute().usingOnScrollEvent = _bUse
	}
	// 그리드 실시간 데이터 갱신 타이머 여부
	fun setUsingRealTimerD(_bUse : Boolean) {
		DLog.d(this, "setUsingRealtimeTimerD() - $_bUse")
		getGridAttribute().realtimeAttr.usingRealTimer = _bUse
		if(!_bUse) { // 실시간 타이머 사용하지 않으면 무조건 타이머 취소
			// Turning the timer off ends it at once. Turning it on only sets the flag and does not
			// start anything here.
			startOrStopRealDataTimer(RealDataTimer.Event.REALTIME_END)
		}
	}
	// 그리드 실시간 데이터 입력에 따른 view effect 사용 여부
	fun setUsingRealtimeEffectD(_bUse : Boolean) {
		DLog.d(this, "setUsingRealtimeEffectD() - $_bUse")
		getGridAttribute().realtimeAttr.usingRealtimeEffect = _bUse
	}
	// Scroll Enable 설정
	fun setVerticalScrollEnableD(_bVerticalScrollEnable : Boolean) {
		DLog.d(this, "setVerticalScrollEnableD() - $_bVerticalScrollEnable")
		bVerticalScrollEnable = _bVerticalScrollEnable
		(vTableView?.layoutManager as? TableLayoutManager)?.setVerticalScrolllEnabled(bVerticalScrollEnable)
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// grid view creation 함수 그룹 //////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// grid group icon setting
	fun setupGroupIconImage() {
		if(getGridAttribute().usingHeader) {
			// The header row height in px is the base for converting the icon's pt size. It is 0
			// when the header has no row height.
			val nRowHeight = getGridAttribute().headerAttr?.rowHeight?.let { DGridUtil.toNativePx(it, nGridHeight) } ?: 0
			if(getGridAttribute().usingGroupIconImage) {
				val vImage = getGridAttribute().groupIconImage
				val vSize = getGridAttribute().groupIconSize
				// groupIconSize must hold exactly two entries: width, then height.
				if(vImage != null && vSize != null && vSize.size == 2) {
					// The icon view is built only once. Later calls reuse it with the image and
					// size it was first given.
					if(vGroupIconImage == null) {
						val nImageWidth = DGridUtil.toNativePx(DWidthHeight.createWithString(vSize[0], DWidthHeight.UnitType.HTML_PT), nRowHeight)
						val nImageHeight = DGridUtil.toNativePx(DWidthHeight.createWithString(vSize[1], DWidthHeight.UnitType.HTML_PT), nRowHeight)
						vGroupIconImage = DImage().apply {
							setScaleType(ImageView.ScaleType.FIT_CENTER)
						}
						vGroupIconImage?.setSrcD(vImage.strImage)
						vGroupIconImage?.layoutParams = FrameLayout.LayoutParams(nImageWidth, nImageHeight).let {
							it.gravity = Gravity.NO_GRAVITY
							it
						}
					}
					vGroupIconImage?.let { vImage ->
						if(vImage.parent == null) {
							vGridHeader?.addView(vImage)
						}
						else {
							vGridHeader?.bringChildToFront(vImage)
						}
					}
				}
				else {
					// arguments are invalid
					vGroupIconImage?.let {
						vGridHeader?.removeView(it)
					}
					// Dropping the reference makes the next valid call build a new icon view.
					vGroupIconImage = null
				}
			}
			else { // group icon 사용 안 함
				vGroupIconImage?.let {
					vGridHeader?.removeView(it)
				}
				vGroupIconImage = null
			}
		}
		else { // header 사용 안 함
			vGroupIconImage?.let {
				vGridHeader?.removeView(it)
			}
			vGroupIconImage = null
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// cell update 기능 함수 그룹 ///////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// keyboard input on/off
	fun showKeyboardForInputD(nRow : Int, nCol : Int, _bShow : Boolean) {
		//******************************
		// nRow/nCol은 모두 실제 배열 순서대로(0부터)
		// nCol은 input cell이여야 함
		//******************************
		getRowView(nRow)?.let { vRowLayout ->
			getNormalRowLayout(vRowLayout)?.let { vRowLayout ->
				(vRowLayout.arrChild.getOrNull(nCol) as? DInput)?.let {
					// A disabled input never shows or hides the keyboard.
					if(it.inputEditText.isEnabled) {
						if(_bShow)
							it.showKeyboardD()
						else
							it.hideKeyboardD()
					}
				}
			}
		}
	}
	// 실시간 데이터 effect show
	fun showRealtimeEffect(nRow : Int) {
		if(getGridAttribute().realtimeAttr.usingRealtimeEffect) {
			getGridAttribute().realtimeAttr.realtimeEffectColor.let { vColor ->
				getRowView(nRow)?.let { vRowLayout -> // nRow index is 0 ~
					getNormalRowLayout(vRowLayout)?.let { vRowLayout ->
						if(getGridAttribute().realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BG_COLOR) {
							vRowLayout.setRowBackgroundColor(vColor.nColor) // cell bg color effect
						}
						else if(getGridAttribute().realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BORDER) {
							vRowLayout.setRowBackgroundBorder(vColor.nColor, DGridDef.defaultBorderWidth) // border effect
						}
						// After 500 ms the row goes back to its default look. The restore checks
						// the effect type at that moment, not the type that was shown.
						postDelayed({
							if(getGridAttribute().realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BG_COLOR) { // restore default color
								// The BG_COLOR effect may have covered a background image, so the
								// image is restored as well as the color.
								vRowLayout.setRowBackgroundColor(getRowBgColor(nRow))
								vRowLayout.setRowBackgroundImage(getRowBgImage(nRow))
							}
							else if(getGridAttribute().realtimeAttr.realtimeEffectType == DGridDef.RealtimeEffect.BORDER) { // restore default border
								vRowLayout.setRowBackgroundBorder(getRowBorderColorAndWidth(nRow))
							}
						}, 500)
					}
				}
			}
		}
	}
	// row를 선택 effect 설정
	fun showRowSelectedEffect(_rowView : NormalRowLayout, _selected : Boolean) {
		DLog.v(this, "showRowSelectedEffect() - nRow:${_rowView.id} bSelected:$_selected")
		// The row view's id is used as the row index when looking up the default background and
		// border.
		val id = _rowView.id
		if(_selected) { // row select effect
			getGridAttribute().selectedEffectColorRes?.let { vResource ->
				if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) {
					(vResource as? DGridDef.DGridColor)?.let {
						_rowView.setRowBackgroundColor(it.nColor)
					}
				}
				else if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
					(vResource as? DGridDef.DGridColor)?.let {
						// The selected border width falls back to DGridDef.defaultBorderWidth when
						// no width is set.
						val border = getGridAttribute().selectedBorderWidth?.let { vWidth -> DGridUtil.toNativePx(vWidth) } ?: DGridDef.defaultBorderWidth
						_rowView.setRowBackgroundBorder(it.nColor, border)
					}
				}
				else if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
					(vResource as? DGridDef.DGridImage)?.let {
						_rowView.setRowBackgroundImage(it.drawable)
					}
				}
			}
		}
		else {
			if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BG_COLOR) { // nonselected row set
				_rowView.setRowBackgroundColor(getRowBgColor(id))
			}
			else if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BORDER) {
				_rowView.setRowBackgroundBorder(getRowBorderColorAndWidth(id))
			}
			else if(getGridAttribute().selectedEffect == DGridDef.SelectedRowEffect.BG_IMAGE) {
				_rowView.setRowBackgroundImage(getRowBgImage(id))
			}
		}
	}
	// row선택할 때 표시되는 touch effect 설정
	fun showRowTouchEffect(_rowView : NormalRowLayout, _bUse : Boolean, doAfterShow : (() -> Unit)?) {
		DLog.v(this, "showRowTouchEffect() - nRow:${_rowView.id}")
		// With no effect, the callback runs right away in this call instead of being posted.
		if(getGridAttribute().rowTouchEffect == DGridDef.RowTouchEffect.NONE || _bUse == false) {
			doAfterShow?.invoke()
			return
		}
		if(getGridAttribute().rowTouchEffect == DGridDef.RowTouchEffect.BG_COLOR) {
			_rowView.setRowBackgroundColor(getGridAttribute().rowTouchEffectColor.nColor)
		}
		else if(getGridAttribute().rowTouchEffect == DGridDef.RowTouchEffect.BORDER) {
			_rowView.setRowBackgroundBorder(getGridAttribute().rowTouchEffectColor.nColor,
				getGridAttribute().rowTouchBorderWidth?.let { DGridUtil.toNativePx(it) } ?: DGridDef.defaultBorderWidth)
		}
		else {
			// Unknown effect types change nothing on the row, but the callback still runs so the
			// caller is not left waiting.
			DLog.w(this, "playRowSelectEffectAni() - Unknown touch effect type - ${getGridAttribute().rowTouchEffect}")
			doAfterShow?.invoke()
			return
		}
		// The id is read now and captured, so the delayed restore uses this row's index.
		val id = _rowView.id
		postDelayed({
			if(getGridAttribute().rowTouchEffect == DGridDef.RowTouchEffect.BG_COLOR) { // restore default color
				_rowView.setRowBackgroundColor(getRowBgColor(id))
				_rowView.setRowBackgroundImage(getRowBgImage(id))
			}
			else if(getGridAttribute().rowTouchEffect == DGridDef.RowTouchEffect.BORDER) { // restore default border
				_rowView.setRowBackgroundBorder(getRowBorderColorAndWidth(id))
			}
		}, 500)
		// Even with 0 delay, the callback runs in a later main-loop pass, after this method
		// returns and before the 500 ms restore.
		postDelayed({
			doAfterShow?.invoke()
		}, 0)
	}
}
