package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.common.RealDataTimer
import com.obvatro.component.graph.DGraphDataManager
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.component.grid.DefaultItemTouchHelperCallback
import com.obvatro.component.grid.NormalRowLayout
import com.obvatro.component.grid.RowAttribute
import com.obvatro.manager.DLog
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

/**
 * 그리드 컴포넌트
 */
class DGrid @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : DDiv(context, attrs, defStyleAttr) {

    // 데이터 그리드
    var arrGridData: ArrayList<RowData>? = null
    var mapRowHeight: HashMap<Int, String>? = null
    var mapRowBgColor: HashMap<Int, Int>? = null
    var mapRowBorderColor: HashMap<Int, Pair<Int, Int>>? = null
    var mapCellTextAttribute: HashMap<Int, HashMap<Int, JSONObject>>? = null

    // 행 타입별 셀 정보
    var mapRowCellInfo: HashMap<String, ArrayList<RowCellInfo>>? = null

    // View definitions
    var vSwipeRefreshLayout: SwipeRefreshLayout? = null
    var vTableView: GridTableView? = null

    var vNoDataMsgLayout: FrameLayout? = null

    // 플로팅 헤더 
    var vGridHeader: DGridHeader? = null

    // 고정 리니어 레이아웃 
    var vFixedRowLayout: LinearLayout? = null

    // 고정 로우
    var mapFixedRowView: HashMap<Int, BaseRowLayout>? = null

    // 그리드 높이
    @JvmField
    var nGridHeight = 0

    // 그리드 스크롤 가로 길이 
    var nScrollWidth = 0

    // 그리드 고정 가로길이 
    var nFixedWidth = 0

    // 최근 정렬된 헤더 컬럼 위치
    var nLastSortedHeaderColumn = -1

    // 실시간 데이터 처리 큐
    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null
    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null

    // 선택된 행 인덱스
    var nSelectedRowIndex = -1
    /**
     * This must be assigned before any row is created, or createRowView throws.
     */
    lateinit var mRowTouchListener: View.OnTouchListener
    var itemTouchHelperCallback: DefaultItemTouchHelperCallback? = null

    /**
     * Full reset. Unlike the other clear methods, this also drops header and row cell info and
     * redraws the component.
     */
    fun clearGridD() {
        DLog.d(this, "clearGridD()")
        // 테이블 뷰 스크롤 강제 종료
        vTableView?.stopScroll()

        // 선택된 인덱스 초기화
        nSelectedRowIndex = -1
        // 전체 데이터 초기화
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        // TH 데이터 처리큐 초기화
        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()

        // value 저장 전역변수 초기화
        vGridHeader?.clearCellRuntimeData()

        clearGridRefreshingIndicatorD()

        // 마지막 정렬된 헤더 컬럼 위치
        nLastSortedHeaderColumn = -1

        // 헤더 셀정보 초기화
        vGridHeader?.arrHeaderCellInfo?.clear()

        // 그리드 셀정보 초기화
        mapRowCellInfo?.clear()

        // 데이터 없음 숨기기
        vNoDataMsgLayout?.visibility = View.GONE

        // 어댑터 재설정
        vTableView?.apply {
            // Detaching and reattaching the same adapter drops the existing row views, so rows are
            // rebuilt with the cleared cell info.
            val adapter = this.adapter
            this.adapter = null
            this.adapter = adapter
        }

        // 그래프 관련 초기화
        DGraphDataManager.clearData()

        // 그리드 재그리기
        drawComponent(true)
        // The component is redrawn before data reloads, so reloaded rows use the new layout.
        clearAndReloadData()
    }

    /**
     * 그리드 데이터를 초기화하고 다시 로드합니다.
     */
    fun clearGridDataD() {
        // Clears data and reloads, but keeps cell info and layout. Swipe state is reset first so
        // no row stays swiped open.
        DLog.d(this, "clearGridDataD()")

        // 스와이프 상태 초기화
        itemTouchHelperCallback?.resetState()

        // 테이블 뷰 스크롤 중지
        vTableView?.stopScroll()

        // 선택된 인덱스 초기화
        nSelectedRowIndex = -1
        // 전체 데이터 초기화
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        // TH 데이터 처리큐 초기화
        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()

        // value 저장 전역변수 초기화
        vGridHeader?.clearCellRuntimeData()

        // 그래프 관련 초기화
        DGraphDataManager.clearData()

        clearGridRefreshingIndicatorD()

        reloadData()
    }

    /**
     * 그리드 데이터 초기화 (화면 새로고침 없음)
     */
    fun clearGridDataWithoutReloadD() {
        // Clears only row data, styles and pending real-time queues. Header runtime data, graph
        // data and the refresh indicator are left as they are.
        DLog.d(this, "clearGridDataWithoutReloadD()")

        vTableView?.stopScroll()
        nSelectedRowIndex = -1
        arrGridData?.clear()
        mapRowBgColor?.clear()
        mapRowBorderColor?.clear()
        mapCellTextAttribute?.clear()
        mapRowHeight?.clear()

        realDataQueue?.removeAll()
        realDataKvQueue?.removeAll()
    }


    fun clearGridRefreshingIndicatorD() {
        DLog.d(this, "clearGridRefreshingIndicatorD()")
        // 데이터 갱신 인디케이터 제거
        if (vSwipeRefreshLayout?.isRefreshing == true) {
            vSwipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * 두 개의 RowData 객체를 비교합니다.
     *
     * @param arrCompareOption 정렬 옵션을 담은 SortOption 리스트.
     * @param i 현재 정렬 옵션 인덱스.
     * @param rowData1 비교할 첫 번째 RowData.
     * @param rowData2 비교할 두 번째 RowData.
     * @return 정렬 기준에 따른 비교 결과. 1: rowData1이 rowData2보다 큼, -1: rowData1이 rowData2보다 작음, 0: 같음.
     *
     * 마지막에는 원래 인덱스를 기준으로 비교합니다.
     */
    fun compareRowData(arrCompareOption: ArrayList<DGridDef.SortOption>, i: Int, rowData1: RowData, rowData2: RowData): Int {
        // Once every option has tied, rows keep their original nIndex order, so equal rows never
        // swap.
        if (i >= arrCompareOption.size) {
            // 끝까지 비교했는데 같은 값이 없음
            return if (rowData1.nIndex > rowData2.nIndex) 1 else -1 // 원래 순서대로
        }

        val nCol = arrCompareOption[i].nCol
        val sortState = arrCompareOption[i].sortState
        val sortType = arrCompareOption[i].sortType
        val nDataOffset = arrCompareOption[i].nDataOffset

        // NORMAL means unsorted, so this option restores original order instead of looking at
        // values.
        if (sortState == DGridDef.SortState.NORMAL) {
            return if (rowData1.nIndex > rowData2.nIndex) 1 else -1 // 원래 순서대로
        }

        if (rowData1.rowType == rowData2.rowType) { // 같은 타입의 행들이므로 비교
            val cellInfo = getCellDataOffsetAndSize(nCol, rowData1.rowType)
            val c_DataCount = cellInfo.second
            var dataOffset = cellInfo.first

            // A multi-value cell adds nDataOffset to its first index only when the offset lies
            // inside the cell; otherwise the first value is compared. Example: offset 10, count 3,
            // nDataOffset 2 gives index 12; nDataOffset 3 stays at 10.
            if (c_DataCount > 1 && nDataOffset < c_DataCount) {
                dataOffset += nDataOffset
            }

            // If either row lacks the value, rowData1 is reported as greater and later sort
            // options are not consulted.
            if (rowData1.arrData.size <= dataOffset || rowData2.arrData.size <= dataOffset) return 1

            val s1 = rowData1.arrData[dataOffset]
            val s2 = rowData2.arrData[dataOffset]

            var f1 = s1.toDoubleOrNull()
            var f2 = s2.toDoubleOrNull()

            // Both values must parse as numbers to compare numerically. With ABSOLUTE, magnitudes
            // are compared, so -5 sorts above 3 ascending.
            if (f1 != null && f2 != null) { // 숫자는 숫자대로 별도 처리
                if (sortType == DGridDef.SortType.ABSOLUTE) {
                    f1 = kotlin.math.abs(f1)
                    f2 = kotlin.math.abs(f2)
                }
                if (f1 != f2) {
                    return if (sortState == DGridDef.SortState.ASC) {
                        if (f1 > f2) 1 else -1
                    } else if (sortState == DGridDef.SortState.DSC) {
                        if (f1 > f2) -1 else 1
                    } else {
                        1 // 디폴트
                    }
                }
            } else { // 문자열 비교
                // Empty values sort after non-empty ones in both ASC and DSC. Two empties return 0
                // without trying the next option.
                if (s1.isEmpty() && s2.isNotEmpty()) return 1
                if (s2.isEmpty() && s1.isNotEmpty()) return -1
                if (s1.isEmpty() && s2.isEmpty()) return 0

                // A number against text always puts the number first, whatever the direction.
                if (f1 != null) return -1
                if (f2 != null) return 1

                if (s1 != s2) {
                    return if (sortState == DGridDef.SortState.ASC) {
                        s1.compareTo(s2, ignoreCase = true)
                    } else if (sortState == DGridDef.SortState.DSC) {
                        s2.compareTo(s1, ignoreCase = true)
                    } else {
                        1
                    }
                }
            }
            // 컬럼값이 같으면 다음 컬럼으로
            return compareRowData(arrCompareOption, i + 1, rowData1, rowData2)
        } else { // 타입이 같지 않음
            // 행 타입별 설정 순서대로 반환
            var rowIndex1 = 0
            var rowIndex2 = 0
            val rowAttrCount = getGridAttribute().rowAttrList.size
            // Rows of different types are ordered by where their type appears in rowAttrList. A
            // type not found keeps index 0.
            for (idx in 0 until rowAttrCount) {
                if (getGridAttribute().rowAttrList[idx].rowType == rowData1.rowType) {
                    rowIndex1 = idx
                } else if (getGridAttribute().rowAttrList[idx].rowType == rowData2.rowType) {
                    rowIndex2 = idx
                }
            }
            return if (rowIndex1 > rowIndex2) 1 else if (rowIndex1 < rowIndex2) -1 else 0
        }
    }

    fun createFixedRowViews() {
        mapFixedRowView = HashMap()
    }

    /**
     * 헤더 영역 생성
     */
    fun createHeaderView() {
        if (getGridAttribute().usingHeader) {

            // 컬럼 영역 사이즈 조절
            val nHeaderHeightPix =
                getGridAttribute().headerAttr?.rowHeight?.let { DGridUtil.toNativePx(it, nGridHeight) } ?: 0
            vGridHeader?.layoutView(nHeaderHeightPix, nFixedWidth, nScrollWidth)

            // 플로터 뷰 사이즈 조절
            // 고정값 영역의 시작 Top(데이터영역 시작 Top)을 지정한다.
            (vFixedRowLayout?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                topMargin = nHeaderHeightPix
            }
            // 스와이프 리프레시 영역 시작 Top(데이터영역 + 고정로우영역 시작 Top)을 지정한다.
            (vSwipeRefreshLayout?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                // The swipe area starts below both the header and the fixed rows. The fixed row
                // height is read as measured now, which is 0 before layout.
                topMargin = nHeaderHeightPix + (vFixedRowLayout?.height ?: 0)
            }
            setupGroupIconImage()
            vGridHeader?.requestLayout()
        }
    }

    /**
     * 행 뷰 생성
     *
     * @param rowAttr 행 속성
     * @return 행 레이아웃
     */
    fun createRowView(rowAttr: RowAttribute): NormalRowLayout {
        val nRowHeightByPix = DGridUtil.toNativePx(rowAttr.rowHeight, getGridHeightExceptHeader())

        val rowLayout = NormalRowLayout(
            context,
            getGridAttribute(),
            rowAttr,
            nFixedWidth,
            nScrollWidth,
            attrs().viewIdD
        )

        rowLayout.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, nRowHeightByPix)

        // 로우 타입별 셀 정보
        rowLayout.arrRowCellInfo = mapRowCellInfo?.get(rowAttr.rowType)

        // 터치 리스너
        rowLayout.setOnTouchListener(mRowTouchListener)

        // 컴포넌트 사이즈 정보
        rowLayout.setGetGridSize {
            Size(
                getNGridWidth(),
                getNGridHeight()
            )
        }

        // The TR status is set before the cell value is written for the last clicked row.
        rowLayout.setOnBtnClicked { view: View, strTrGbn: String ->
            this@DGrid.setTrStatus(strTrGbn)
            setCellContentsValue(view, null, lastClickRow, null)
        }

        // 토글 초기화
        rowLayout.setOnToggleClicked { vToggle ->
            handleToggleClicked(vToggle)
        }

        // 스위치 초기화
        rowLayout.setOnSwitchClicked { vSwitch ->
            handleSwitchClicked(vSwitch)
        }

        // 그리드 인풋 텍스트 변경 이벤트
        rowLayout.setOnTextChanged { vInput ->
            handleTextChanged(vInput)
        }

        // 그리드 포커스 관련 이벤트 설정
        rowLayout.setOnFocusChanged { vInput, hasFocus ->
            handleFocusChanged(vInput, hasFocus)
        }

        // 체크박스 기본 클릭 처리
        rowLayout.setOnCheckClicked { v: View ->
            if (v is DCheckBox) {
                handleCheckClicked(v)
            } else if (v is DRadioBox) {
                handleRadioBoxClicked(v)
            }
        }

        if (getGridAttribute().usingHeader) {
            // scroll x
            val nSpecialListScrollX = vGridHeader?.vArrowHeader?.scrollX ?: 0
            // New rows take the header's current horizontal scroll, so their columns line up with
            // the header.
            if (nSpecialListScrollX > 0) {
                rowLayout.layoutScr.scrollTo(nSpecialListScrollX, 0)
            }
        }
        rowLayout.createRowSubView()
        return rowLayout
    }

}
