package com.obvatro.component

import android.view.View
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.DGridAttribute
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.component.grid.DGridUtil
import com.obvatro.manager.DLog
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class DGrid : DDiv() {
    lateinit var attribute: DGridAttribute

    /**
     * Null until row data is set. The row-based setters below do nothing while it is null.
     */
    var arrGridData: ArrayList<RowData>? = null
    /**
     * Null until the header view exists. The header setters below do nothing while it is null.
     */
    var vGridHeader: DGridHeader? = null

    /**
     * Holds the last applied scroll setting so the arrow check above can detect a real change. It
     * starts enabled.
     */
    var bHorizontalScrollEnable = true

    fun setHdrAttrSortIndImageListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrSortIndImageListD() $_arrImage")
        // Does nothing while the grid attribute has no header attribute. One DGridImage is built
        // per string, so an empty array stores an empty list.
        val headerAttr = getGridAttribute().headerAttr ?: return
        headerAttr.sortIndicatorImageList = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /**
     * Define Sort Indicator Size (Margin default = 10%)
     *
     * @param _strWidth  Sort indicator width ex) "10%", "30"
     * @param _strHeight Sort indicator height ex) "10%", "30"
     */
    fun setHdrAttrSortIndicatorSizeD(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setHdrAttrSortIndicatorSizeD() $_strWidth $_strHeight $_strMargin")
        val headerAttr = getGridAttribute().headerAttr ?: return
        headerAttr.sortIndicatorWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        headerAttr.sortIndicatorHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        // The margin falls back to 10.0f percent, matching the default in the doc comment.
        headerAttr.sortIndicatorMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT, 10.0f)

    }

    /** 헤더 셀 토글 인디케이타 저장 설정된 토글버트의 정렬 위치 정의 */
    fun setHdrAttrToggleIndAlignD(_strAlign: String) {
        DLog.d(this, "setHdrAttrToggleIndAlignD() $_strAlign")
        val headerAttr = getGridAttribute().headerAttr ?: return
        // An unrecognised align string falls back to RIGHT instead of leaving the previous value.
        headerAttr.toggleIndicatorAlign = DGridDef.IndAlignType.fromString(_strAlign) ?: DGridDef.IndAlignType.RIGHT
    }

    /** 노말 2단 3단 이미지 */
    fun setHdrAttrToggleIndImage2ListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrToggleIndImage2ListD() $_arrImage")
        val headerAttr = getGridAttribute().headerAttr ?: return
        headerAttr.toggleIndicatorImage2List = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /** 노말 2단 3단 이미지 */
    fun setHdrAttrToggleIndImage3ListD(_arrImage: Array<String>) {
        DLog.d(this, "setHdrAttrToggleIndImage2ListD() $_arrImage")
        val headerAttr = getGridAttribute().headerAttr ?: return
        headerAttr.toggleIndicatorImage3List = Array(_arrImage.size) { DGridDef.DGridImage(_arrImage[it]) }
    }

    /**
     * Define Toggle Indicator Size (Margin default = 10%)
     *
     * @param _strWidth  Toggle indicator width ex) "10%", "30"
     * @param _strHeight Toggle indicator height ex) "10%", "30"
     */
    fun setHdrAttrToggleIndicatorSize(_strWidth: String, _strHeight: String, _strMargin: String) {
        DLog.d(this, "setHdrAttrToggleIndicatorSize() $_strWidth $_strHeight $_strMargin")
        val headerAttr = getGridAttribute().headerAttr ?: return
        headerAttr.toggleIndicatorWidth = DWidthHeight.createWithString(_strWidth, DWidthHeight.UnitType.PERCENT)
        headerAttr.toggleIndicatorHeight = DWidthHeight.createWithString(_strHeight, DWidthHeight.UnitType.PERCENT)
        headerAttr.toggleIndicatorMargin = DValue.createWithString(_strMargin, DValue.UnitType.PERCENT, 10.0f)
    }

    /**
     * 헤더 셀 속성 초기화 (json string)
     *
     * @param i nHeaderCol : Numerical Literal to refer header cell's index starting from 0. Max index limit is 'Count of Column' - 1.
     * ex) 0, 1
     * @param _strHdrCellAttr 헤더 셀 속성 json 문자열
     */
    fun setHdrCellAttrD(i: Int, _strHdrCellAttr: String) {
        DLog.d(this, "setHdrCellAttrD() $i $_strHdrCellAttr")
        // Called before headerAttr is read so a cell attribute can exist at index i first. The
        // bounds check below still returns when no cell exists at i afterwards, e.g. for a
        // negative index.
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return

        try {
            val o = JSONObject(_strHdrCellAttr)
            // Malformed JSON is only logged. The cell attribute created above stays with its
            // previous values.
            headerAttr.cellAttrList[i].apply(o)
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrD() Exception during parsing json string - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 속성 디폴트 정렬 상태 저장 */
    fun setHdrCellAttrDefaultSortStateD(i: Int, _strDefSortState: String) {
        DLog.d(this, "setHdrCellAttrDefaultSortStateD() $i $_strDefSortState")

        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        val cell = headerAttr.cellAttrList[i]
        // An unrecognised sort state falls back to NORMAL.
        cell.defaultSortState = DGridDef.SortState.fromString(_strDefSortState) ?: DGridDef.SortState.NORMAL
    }

    /** 헤더 셀 디폴트 토글 인디케이타 설정된 토글버튼의 디폴트 선택 위치 */
    fun setHdrCellAttrDefaultToggleIndexD(i: Int, i1: Int) {
        DLog.d(this, "setHdrCellAttrDefaultToggleIndexD() $i $i1")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[i].defaultToggleIndex = i1
    }

    /** 헤더 셀 그룹 Id 설정 */
    fun setHdrCellAttrGroupIdD(i: Int, _strGroupId: String) {
        DLog.d(this, "setHdrCellAttrGroupId() $i $_strGroupId")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        try {
            headerAttr.cellAttrList[i].groupId = _strGroupId
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrGroupId() Exception during creating subCompAttr - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 속성 정렬 타입 설정 */
    fun setHdrCellAttrSortTypeD(i: Int, _strSortType: String) {
        DLog.d(this, "setHdrCellSortTypeD() - nHeaderCol:$i sortType:$_strSortType")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        val cell = headerAttr.cellAttrList[i]
        // An unrecognised sort type falls back to NORMAL.
        cell.sortType = DGridDef.SortType.fromString(_strSortType) ?: DGridDef.SortType.NORMAL
    }

    /** 헤더 셀 하위 컴포넌트 속성 설정 (기존 속성이 있으면 병합) */
    fun setHdrCellAttrSubCompAttrD(i: Int, _strSubCompAttr: String) {
        DLog.d(this, "setHdrCellAttrSubCompAttr() $i $_strSubCompAttr")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return

        try {
            // Parsing first means malformed JSON throws before subCompAttr is touched, so a bad
            // string leaves the existing attribute unchanged.
            val o = JSONObject(_strSubCompAttr)
            // With an existing subCompAttr the new keys are merged into it; only when there is
            // none is the parsed object stored as is.
            headerAttr.cellAttrList[i].subCompAttr?.run { DGridUtil.mergeJson(this, JSONObject(_strSubCompAttr)) }
                    ?: run { headerAttr.cellAttrList[i].subCompAttr = o }
        } catch (e: JSONException) {
            DLog.e(this, "setHdrCellAttrSubCompAttr() Exception during creating subCompAttr - " + e.localizedMessage)
        }
    }

    /** 헤더 셀 토글 인디케이타 아이콘 총 개수 설정 */
    fun setHdrCellAttrToggleCountD(i: Int, i1: Int) {
        DLog.d(this, "setHdrCellAttrToggleCountD() $i $i1")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[i].toggleCount = i1
    }

    /**
     * 헤더 셀의 정렬 사용 여부 설정
     *
     * @param i      nHeaderCol : Numerical Literal to refer header cell's index starting from 0. Max index limit is 'Count of
     * Column' - 1. -1 이면 전체
     * @param bUsing True of False
     */
    fun setHdrCellAttrUsingSortD(i: Int, bUsing: Boolean) {
        DLog.d(this, "setHdrCellAttrUsingSortD() $i $bUsing")
        // -1 updates only the cell attributes that already exist and creates none. Other negative
        // values fall to the bounds check and do nothing.
        if (i == -1) {
            //ALL
            val headerAttr = getGridAttribute().headerAttr ?: return
            headerAttr.cellAttrList.forEach {
                it.usingSort = bUsing
            }
        } else {
            DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

            val headerAttr = getGridAttribute().headerAttr ?: return
            if (i < 0 || i >= headerAttr.cellAttrList.size) return
            headerAttr.cellAttrList[i].usingSort = bUsing
        }
    }

    /** 헤더 셀의 토글 사용 여부 설정 */
    fun setHdrCellAttrUsingToggleD(i: Int, bUsing: Boolean) {
        DLog.d(this, "setHdrCellAttrUsingToggleD() $i $bUsing")
        DGridUtil.checkAndCreateHeaderCellAttribute(getGridAttribute(), i)

        val headerAttr = getGridAttribute().headerAttr ?: return
        if (i < 0 || i >= headerAttr.cellAttrList.size) return
        headerAttr.cellAttrList[i].usingToggle = bUsing
    }

    /**
     * 그리드 특정 열 헤더의 체크버튼 선택 상태 설정
     *
     * @param i 열
     * @param bChecked 체크 상태
     */
    fun setHeaderCheckStateD(i: Int, bChecked: Boolean) {
        DLog.d(this, "setHeaderCheckStateD() nHeaderCol:$i bChecked:$bChecked")
        // This overload always sends the click event.
        setHeaderCheckStateD(i, bChecked, true)
    }

    /**
     * 그리드 특정 열 헤더의 체크버튼 선택 상태 설정
     *
     * @param i 열
     * @param bChecked 체크 상태
     * @param bSendEvent 이벤트 발송 여부 (true - 이벤트 발송, false - 이벤트 생성하지 않음)
     */
    fun setHeaderCheckStateD(i: Int, bChecked: Boolean, bSendEvent: Boolean) {
        DLog.d(this, "setHeaderCheckStateD() nHeaderCol:$i bChecked:$bChecked bSendEvent:$bSendEvent")
        vGridHeader?.arrHeaderCellInfo?.run {
            // The range comes from arrHeaderCellInfo, but the view is looked up with getOrNull and
            // a cast. If arrChild is shorter or that child is not a DCheckBox, nothing changes and
            // no runtime data is stored.
            if (i < 0 || i >= this.size) return
            val vCheck = vGridHeader?.arrChild?.getOrNull(i) as? DCheckBox
            vCheck?.run {
                setSelectD(bChecked)
                vGridHeader?.setCellRuntimeData(i, bChecked)
                if (bSendEvent) handleCheckClicked(this)
            }
        }
    }

    /**
     * 그리드 특정 열의 헤더 제목을 설정한다.
     *
     * @param i     열 인덱스 값 (0부터 시작)
     * @param _strTitle 헤더 텍스트 문자열 (string type) : 제한 없음
     */
    fun setHeaderTitleD(i: Int, _strTitle: String) {
        vGridHeader?.arrHeaderCellInfo?.run {
            if (i < 0 || i >= this.size) return
            this[i].strTitle = _strTitle
            // The title is stored in the cell info first, then the header views are refreshed from
            // it.
            vGridHeader?.setHeaderTitle()
        }
    }

    /**
     * 그리드의 모든 열 헤더 title 설정
     *
     * @param _arrTitle 문자열 배열
     */
    fun setHeaderTitleListD(_arrTitle: Array<String>) {
        vGridHeader?.arrHeaderCellInfo?.run {
            // A count mismatch rejects the whole list, so titles are never updated partially.
            if (this.size != _arrTitle.size) {
                DLog.e(this@DGrid, "count of title list is different from current header's")
                return
            }

            _arrTitle.forEachIndexed { index: Int, title: String -> this[index].strTitle = title }
            vGridHeader?.setHeaderTitle()
        }
    }

    /**
     * 특정 열의 toggle 헤더 셀의 선택 위치를 변경한다.
     *
     * @param i          대상 열
     * @param i1         선택할 토글 인덱스
     * @param bFireEvent 이벤트 발생 여부
     */
    fun setHeaderToggleBtnIndexD(i: Int, i1: Int, bFireEvent: Boolean) {
        DLog.d(this, "setHeaderToggleBtnIndexD() - nHeaderCol:$i _nIndex:$i1 ")

        vGridHeader?.arrHeaderCellInfo?.run {
            if (i < 0 || i >= this.size) return

            // Cells whose type is not TOGGLE are skipped even when the view at i is a
            // DToggleButton.
            if (this[i].attribute.cellType != DGridDef.HeaderCellType.TOGGLE) return // 토글 아닌 셀임

            vGridHeader?.arrChild?.getOrNull(i)?.run {
                if (this is DToggleButton) {
                    // bFireEvent selects whether the toggle change notifies listeners.
                    if (bFireEvent) {
                        setToggleIndexD(i1)
                    } else {
                        setToggleIndexNoEventD(i1)
                    }
                }
            }
        }
    }

    /**
     * 수평 스크롤 기능 활성화/비활성화
     *
     * @param bHorizontalScrollEnable true - 활성화, false - 비활성화
     */
    fun setHorizontalScrollEnableD(bHorizontalScrollEnable: Boolean) {
        DLog.d(this, "setHorizontalScrollEnableD() - $bHorizontalScrollEnable")

        // Scrolls back to the start before scrolling is turned off below, so the header is not
        // left at a scrolled offset.
        if (!bHorizontalScrollEnable) {
            vGridHeader?.let {
                it.vArrowHeader?.scrollToStart()
            }
        }

        vGridHeader?.vArrowHeader?.setScrollEnable(bHorizontalScrollEnable)

        // Arrow visibility changes only when the value differs from the stored one. When enabled,
        // the left arrow is INVISIBLE and keeps its space while the right one shows. When
        // disabled, both are GONE.
        if (this.bHorizontalScrollEnable != bHorizontalScrollEnable) {
            vGridHeader?.let {
                it.vArrowL?.visibility = if (bHorizontalScrollEnable) View.INVISIBLE else View.GONE
                it.vArrowR?.visibility = if (bHorizontalScrollEnable) View.VISIBLE else View.GONE
            }

            this.bHorizontalScrollEnable = bHorizontalScrollEnable
        }
    }

    /**
     * 특정 셀의 이미지 리소스 설정 (빈 문자열이면 설정 삭제)
     * ex)setImageRes( 0, 0, "image://local_cellimages/short.png" )
     *
     * @param i      nRow - Set the target row where image is to be changed.
     * Type : Numeric Literal ex) 0, 1
     * @param i1      nCol - Set the target column where image is to be changed. Type : Numeric Literal ex) 0, 1
     * @param _strImageRes Image resource path Ex) image://gridcellimages/small.png
     */
    fun setImageResD(i: Int, i1: Int, _strImageRes: String) {
        DLog.d(this, "setImageRes() nRow:$i nCol:$i1 image:$_strImageRes")
        arrGridData ?: return
        arrGridData?.run {
            if (this.size > 0) {
                if (i in 0 until this.size) {
                    // An empty path removes the runtime entry for column i1 instead of storing an
                    // empty string.
                    if (_strImageRes.isEmpty()) {
                        //삭제
                        this[i].mapRuntimeData.remove(i1)
                    } else {
                        this[i].mapRuntimeData.put(i1, _strImageRes)
                    }
                }
                //그리드 새로고침
                reloadGridRowD(i)
            }
        }
    }

    /**
     * 이미지 파일 설정을 여러개 설정하는 기능. 모든 Row의 동일한 Column 셀에 일괄적으로 설정, 지정하지 않은 셀은 기존 설정을 유지하며 삭제할 셀을 지정할 수도 없음
     *
     * @param i        nCol - Set the target column where image is to be changed.
     * Type : Numeric Literal ex) 0, 1
     * @param _arrCellImageRes Image resource path Ex) image://gridcellimages/small.png
     */
    fun setImageResListD(i: Int, _arrCellImageRes: Array<String>) {
        DLog.d(this, "setImageResListD() nCol:$i - ${_arrCellImageRes.joinToString()}")

        arrGridData ?: return
        arrGridData?.run {
            if (this.size > 0) {
                //각 행의 i 컬럼에 해당하는 데이터를 갱신
                var count = 0
                for (data in this) {
                    // Rows and entries pair up by position. Rows past the end of the array and
                    // empty entries keep their current image, and extra entries are ignored.
                    // Example: 5 rows with ["a", "", "b"] set rows 0 and 2 and leave rows 1, 3 and
                    // 4 as they were.
                    if (count < _arrCellImageRes.size && _arrCellImageRes[count].isNotEmpty()) {
                        data.mapRuntimeData.put(i, _arrCellImageRes[count])
                    }
                    count++
                }
                // Any row may have changed, so the whole grid is marked dirty and reloaded instead
                // of reloading single rows.
                makeGridDirty()
                reloadData()
            }
        }
    }

    /**
     * 라벨 셀의 배경색 설정
     *
     * @param i     nRow of the target cell
     * @param i1     nCol of the target cell
     * @param _color Color code
     */
    fun setLabelBgColorD(i: Int, i1: Int, _color: String) {
        // 해당 행의 row 타입에 따라 처리
        (arrGridData?.getOrNull(i))?.let { row ->
            (getGridAttribute().rowAttr(row.rowType))?.let { rowAttr ->
                (rowAttr.cellAttrList.getOrNull(i1))?.run {
                    // Only LABEL cells take a color. The cell type is read from the row attribute
                    // of this row's rowType, so the same column can accept or ignore the color
                    // depending on the row. The color is kept in mapRuntimeData under the column
                    // index, the same map setImageResD writes to.
                    if (this.cellType == DGridDef.CellType.LABEL) {
                        row.mapRuntimeData.put(i1, _color)
                        reloadGridRowD(i)
                    }

                }
            }
        }
    }
}
