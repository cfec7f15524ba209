/*
 * Builds and lays out a grid's header row as one child view per column, split between a container
 * for the fixed columns and one for the scrolling columns. layoutView is the entry point: it
 * stores the sizes, rebuilds the view tree (wrapping the scroll container in an ArrowHScrollView
 * with left and right arrow images when horizontal scrolling is on), sizes everything, then calls
 * layoutArrowViews and createSubView, which ends with setHeaderTitle. Each cell view's id encodes
 * its column index, and arrChild holds the cells in column order. Touches on either container go
 * to one shared GestureDetector, which hit-tests single taps against arrChild. Check and toggle
 * state is kept per column in mapHeaderCellRuntimeData, so it is restored whenever the cells are
 * rebuilt.
 */
package com.obvatro.component.grid

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.obvatro.component.DButton
import com.obvatro.component.DCheckBox
import com.obvatro.component.DDiv
import com.obvatro.component.DImage
import com.obvatro.component.DToggleButton
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.grid.ArrowHScrollView.ARROW
import com.obvatro.component.grid.DGridDef.DGridColor
import com.obvatro.component.grid.DGridDef.DGridImage
import com.obvatro.component.grid.DGridDef.HeaderCellType
import com.obvatro.manager.DLog

class DGridHeader constructor(_context : Context, _gridAttribute: DGridAttribute) : FrameLayout(_context) {
    /**
     * Supplies the header attributes, cell list, arrow images and scroll flag that every layout
     * and build step reads.
     */
    lateinit var gridAttribute : DGridAttribute
    lateinit var vArrowHeader    : ArrowHScrollView
    lateinit var layoutFix     : DDiv
    lateinit var layoutScr     : DDiv
    lateinit var vArrowL        : ImageView
    lateinit var vArrowR        : ImageView

    /**
     * Set only by layoutView; createSubView and layoutArrowViews size the indicators and arrows
     * from it, so they need layoutView to run first.
     */
    var nHeaderHeight : Int = 0
    var nFixedWidth   : Int = 0
    var nScrollWidth  : Int = 0
    
    /**
     * Per-column titles, sort state and toggle index; when it is non-null, its size must match the
     * header cell list and arrChild, or the build and title passes return early.
     */
    var arrHeaderCellInfo           : ArrayList<HeaderCellInfo>? = null
    /**
     * Created lazily on the first non-null value; keyed by column index and holding a Boolean for
     * CHECK cells or an Int toggle index for TOGGLE cells.
     */
    var mapHeaderCellRuntimeData : HashMap<Int, Any>? = null
    var headerGestureDetector    : GestureDetector? = null
    /**
     * The container that received the last ACTION_DOWN; a tap is hit-tested only while it is set,
     * and it is cleared after each single tap.
     */
    var vHeaderGestureTargetView : View? = null
    var onLongTouchListener: (()->Unit)? = null
    var onTouchListener: ((View, Int)->Unit)? = null
    var onBtnClicked : ((View)->Unit)? = null
    var onToggleClicked : ((DToggleButton)->Unit)? = null
    var onCheckClicked : ((View)->Unit)? = null
    
    /**
     * Cell views in column order, across both containers, so index i is column i; it is filled by
     * createSubView and read by the tap hit-test and the title pass.
     */
    var arrChild = ArrayList<View>()
    /**
     * Pushed to both containers at once, but cells copy it only when createSubView builds them, so
     * a change reaches existing cells only after a rebuild.
     */
    var tagId: String = ""
        set(value) {
            (this.layoutFix as? DGridHeaderDiv)?.tagId = value
            (this.layoutScr as? DGridHeaderDiv)?.tagId = value
            field = value
        }
    
    /**
     * Like tagId, it is forwarded to the containers now and copied into cells only when they are
     * next built.
     */
    var viewId: Int = -1
        set(value) {
            (this.layoutFix as? DGridHeaderDiv)?.viewId = value
            (this.layoutScr as? DGridHeaderDiv)?.viewId = value
            field = value
        }

    /**
     * Turns raw touches on the containers into column taps and long presses for the grid's
     * callbacks.
     */
    val headerGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            // Runs only when a container recorded ACTION_DOWN; otherwise the tap is ignored.
            vHeaderGestureTargetView?.let { view ->
                DLog.v(this@DGridHeader, "header onSingleTapUp() - x:${event.x} y:${event.y}")

                // event.x and event.y are relative to the touched container, so adding that
                // container's window position gives a window point that can be compared with every
                // cell, whichever container it sits in.
                val locGesture = IntArray(2)
                view.getLocationInWindow(locGesture)
                val point = PointF(locGesture[0] + event.x, locGesture[1] + event.y)

                // The first visible cell whose window rectangle contains the point wins, and the
                // edges count as inside; GONE cells are skipped, so hidden columns never take
                // taps.
                for (target in arrChild) {
                    val loc = IntArray(2)
                    if (target.visibility != GONE) {
                        target.getLocationInWindow(loc)
                        if (((loc[0] <= point.x) && (point.x <= loc[0] + target.width)) &&
                                ((loc[1] <= point.y) && (point.y <= loc[1] + target.height))) {
                            // The low 16 bits of the id give back the column index set in
                            // createSubView, as the worked example there shows.
                            onTouchListener?.invoke(target, target.id and 0xFFFF)
                            break
                        }
                    }
                }

            }

            // Cleared even when nothing was hit, so every tap needs a fresh ACTION_DOWN.
            vHeaderGestureTargetView = null
            return super.onSingleTapUp(event)
        }

        override fun onLongPress(e: MotionEvent) {
            super.onLongPress(e)
            DLog.v(this@DGridHeader, "header onLongPress()")

            // The long press is not tied to any column; the listener only learns that it happened.
            onLongTouchListener?.invoke()
        }
    }

    init {
        gridAttribute = _gridAttribute
        // Starts with height 0; layoutView later gives it the header height and a left margin of
        // the fixed width.
        vArrowHeader = ArrowHScrollView(_context)
        vArrowHeader.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0
        )

        layoutFix = DGridHeaderDiv(_context)
        layoutFix.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            leftMargin = 0
        }

        layoutScr = DGridHeaderDiv(_context)
        layoutScr.layoutParams = LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            leftMargin = 0
        }

        // Both containers feed the same detector and return true, which consumes the event so
        // later events of the gesture keep reaching it.
        layoutFix.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                vHeaderGestureTargetView = view
            }
            headerGestureDetector?.onTouchEvent(event)
            true
        }

        layoutScr.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                vHeaderGestureTargetView = view
                // Each new touch on the scrolling side also clears isFling on the arrow scroll
                // view.
                vArrowHeader.isFling = false
            }
            headerGestureDetector?.onTouchEvent(event)
            true
        }

        // The arrow views start at size 0 and are sized and placed by layoutArrowViews; only the
        // gravity is fixed here, pinning one to the top left and one to the top right.
        vArrowL = ImageView(_context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = LayoutParams(0, 0).apply {
                gravity = Gravity.LEFT or Gravity.TOP
            }
        }

        vArrowR = ImageView(_context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = LayoutParams(0, 0).apply {
                gravity = Gravity.RIGHT or Gravity.TOP
            }
        }

        // Attaches the arrow state listener and hides both arrows, before any layout runs.
        initArrowScrollView()
        
        headerGestureDetector = GestureDetector(_context, headerGestureListener)
    }

    /**
     * A null value deletes the column's entry instead of storing null, so a missing entry and a
     * null read back the same from getCellRuntimeData.
     */
    fun setCellRuntimeData(col: Int, data: Any?) {
        if (data != null) {
            if (mapHeaderCellRuntimeData == null) {
                mapHeaderCellRuntimeData = HashMap()
            }
            mapHeaderCellRuntimeData?.set(col, data)
        } else {
            mapHeaderCellRuntimeData?.remove(col)
        }
    }

    fun getCellRuntimeData(col: Int) : Any? {
        return mapHeaderCellRuntimeData?.get(col)
    }

    /**
     * Unchecks every CHECK cell without firing events and empties the stored state; if the cell
     * info count no longer matches arrChild, it returns without touching either.
     */
    fun clearCellRuntimeData() {
        if (arrHeaderCellInfo != null && arrHeaderCellInfo!!.size != arrChild.size) {
            DLog.d(this, "setHeaderTitle() - count of arrHeaderCellInfo and header subview are different")
            return
        }
        
        arrHeaderCellInfo?.forEachIndexed {i, cellInfo ->
            if (cellInfo.attribute.cellType == HeaderCellType.CHECK) {
                arrChild[i].let {
                    if (it is DCheckBox) {
                        it.selectD = false
                    }
                }
            }
        }
        mapHeaderCellRuntimeData?.clear()
    }

    private fun initArrowScrollView() {
        vArrowHeader.setOnChangeArrowListener(object : ArrowHScrollView.OnChangeArrowListener {
            override fun onChangeArrow(_nArrowState: ARROW) {
                // Arrow visibility follows the scroll state only while scrolling is enabled;
                // otherwise both arrows keep their last visibility, which starts as INVISIBLE.
                if (vArrowHeader.scrollEnable) {
                    when (_nArrowState) {
                        ARROW.L_OFF_R_OFF -> {
                            vArrowL.visibility = INVISIBLE
                            vArrowR.visibility = INVISIBLE
                        }
                        ARROW.L_OFF_R_ON -> {
                            vArrowL.visibility = INVISIBLE
                            vArrowR.visibility = VISIBLE
                        }
                        ARROW.L_ON_R_OFF -> {
                            vArrowL.visibility = VISIBLE
                            vArrowR.visibility = INVISIBLE
                        }
                        ARROW.L_ON_R_ON -> {
                            vArrowL.visibility = VISIBLE
                            vArrowR.visibility = VISIBLE
                        }
                        else -> {
                            vArrowL.visibility = INVISIBLE
                            vArrowR.visibility = INVISIBLE
                        }
                    }
                }
            }
        })
        vArrowL.visibility = INVISIBLE
        vArrowR.visibility = INVISIBLE
    }
    
    /**
     * Builds one view per entry of headerAttr.cellAttrList, adds it to arrChild and the matching
     * container, and restores any stored state. It does not remove views that are already there,
     * so layoutView clears the containers before it calls this.
     */
    fun createSubView() {
        // With no header attributes this is 0, which puts every column in the scrolling container.
        val fixedColCount = gridAttribute.headerAttr?.fixedColCount ?: 0

        arrChild.clear()
        layoutFix.visibility = VISIBLE
        layoutScr.visibility = VISIBLE
        
        // A cell info list whose size differs from the attribute list would break the index lookup
        // below, so nothing is built; the containers are still made visible and arrChild stays
        // empty.
        if (arrHeaderCellInfo != null &&
            arrHeaderCellInfo?.size != gridAttribute.headerAttr?.cellAttrList?.size) {
            DLog.e(this, "arrHeaderCellInfo count is different from headerAttr.cellAttrList count")
            return
        }
        
        gridAttribute.headerAttr?.let { headerAttr ->
            headerAttr.cellAttrList?.forEachIndexed {col, attrCell ->
                val cellInfo = arrHeaderCellInfo?.get(col)
                val cellView : View
                
                if (attrCell.cellType == HeaderCellType.LABEL) {
                    val gridHeaderLabel = GridHeaderLabel()
                    gridHeaderLabel.tagId = tagId
                    gridHeaderLabel.viewId = viewId
                    gridHeaderLabel.isFocusable = true
                    
                    if (cellInfo?.strTitle != null) {
                        gridHeaderLabel.setTextD(cellInfo.strTitle!!)
                    }

                    // The sort indicator is sized against nHeaderHeight, which is why layoutView
                    // stores the height before building cells; a stored sortState wins over the
                    // column default.
                    if (attrCell.usingSort) {
                        gridHeaderLabel.vSortInd = DImage().apply {
                            isClickable = false
                            isFocusable = false
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            contentDescription = "\u250C"
                        }
                        gridHeaderLabel.arrSortIndImage = 
                            headerAttr.sortIndicatorImageList
                        
                        gridHeaderLabel.setSortState(cellInfo?.sortState ?: attrCell.defaultSortState)
                        gridHeaderLabel.setSortIndPosition(
                            headerAttr.sortIndicatorAlign,
                            nHeaderHeight,
                            headerAttr.sortIndicatorMargin,
                            headerAttr.sortIndicatorWidth,
                            headerAttr.sortIndicatorHeight
                        )
                    }

                    if (attrCell.usingToggle) {
                        gridHeaderLabel.vToggleInd = DImage().apply {
                            isClickable = false
                            isFocusable = false
                            contentDescription = "\u250C"
                        }
                        // Only toggle counts 2 and 3 select an image list; any other count leaves
                        // arrToggleIndImage unset.
                        if (attrCell.toggleCount == 2) {
                            gridHeaderLabel.arrToggleIndImage = headerAttr.toggleIndicatorImage2List
                        } else if (attrCell.toggleCount == 3) {
                            gridHeaderLabel.arrToggleIndImage = headerAttr.toggleIndicatorImage3List
                        }
                        gridHeaderLabel.setToggleIndex(cellInfo?.toggleIndex ?: attrCell.defaultToggleIndex)
                        gridHeaderLabel.setToggleIndPosition(
                            headerAttr.toggleIndicatorAlign,
                            nHeaderHeight,
                            headerAttr.toggleIndicatorMargin,
                            headerAttr.toggleIndicatorWidth,
                            headerAttr.toggleIndicatorHeight
                        )
                    }
                    
                    cellView = gridHeaderLabel
                    
                } else if (attrCell.cellType == HeaderCellType.BUTTON) {
                    val button = DButton()
                    button.attrs().tagId = tagId
                    button.attrs().viewIdD = viewId
                    if (cellInfo?.strTitle != null) {
                        button.setTextD(cellInfo.strTitle!!)
                    }
                    
                    button.setOnClickListener {
                        onBtnClicked?.invoke(it)
                    }

                    cellView = button
                } else if (attrCell.cellType == HeaderCellType.TOGGLE) {
                    val button = DToggleButton()
                    button.attrs().tagId = tagId
                    button.attrs().viewIdD = viewId

                    // The new index is stored before the callback runs, so the callback and any
                    // rebuild it triggers see the updated value.
                    button.setOnToggleListener { 
                        setCellRuntimeData(col, it.toggleIndexD)
                        onToggleClicked?.invoke(it)
                    }

                    (getCellRuntimeData(col) as? Int)?.let {
                        button.setToggleIndexNoEventD(it)
                    }

                    cellView = button
                } else if (attrCell.cellType == HeaderCellType.IMAGE) {
                    val dImage = DImage()
                    dImage.contentDescription = "\u250C"
                    dImage.attrs().tagId = tagId
                    dImage.attrs().viewIdD = viewId
                    cellView = dImage
                } else if (attrCell.cellType == HeaderCellType.CHECK) {
                    val checkbox = DCheckBox()
                    checkbox.attrs().tagId = tagId
                    checkbox.attrs().viewIdD = viewId
                    checkbox.ignoreSelectEvent = true
                    checkbox.contentDescription = "\u250C"
                    // The checked state is stored before onCheckClicked runs, the same way as the
                    // toggle index.
                    checkbox.setOnCheckListener {
                        if (it is DCheckBox) {
                            setCellRuntimeData(col, it.isChecked)
                            onCheckClicked?.invoke(it)
                        }
                    }
                    (getCellRuntimeData(col) as? Boolean)?.let {
                        checkbox.setSelectNoEventD(it)
                    }
                    cellView = checkbox
                } else {
                    DLog.e(this, "createHeaderSubView($col) - Unknown Cell Type - ${attrCell.cellType}")
                    // an unknown cell type still occupies its column as an empty placeholder view
                    cellView = View(context)
                }

                // The id is -0x10000 + col, so for column 3 it is -65533, which is 0xFFFF0003 as a
                // 32-bit value; the tap handler masks it with 0xFFFF and gets back 3. The ids stay
                // distinct for up to 65536 columns.
                cellView.id = -0x10000 + col

                // The optional JSON "attributes" object is applied only to views that implement
                // DCommonCompProtocol, and each such cell is then switched to absolute positioning
                // and redrawn.
                attrCell.subCompAttr?.let { jsonCompAttr ->
                    if (jsonCompAttr.has("attributes")) {
                        val jsAttr = jsonCompAttr.getJSONObject("attributes")
                        (cellView as? DCommonCompProtocol)?.attributesD?.let {
                            it.setAttributes(jsAttr)
                            (cellView as DCommonCompProtocol).setPositionD("absolute")
                            (cellView as DCommonCompProtocol).drawComponentD()
                        }
                    }
                }

                // Stored check and toggle state is applied a second time after the JSON attributes
                // and redraw, so it is the last value set on the cell.
                when (attrCell.cellType) {
                    HeaderCellType.CHECK -> (getCellRuntimeData(col) as? Boolean)?.let {
                        (cellView as? DCheckBox)?.setSelectNoEventD(it)
                    }
                    HeaderCellType.TOGGLE -> (getCellRuntimeData(col) as? Int)?.let {
                        (cellView as? DToggleButton)?.setToggleIndexNoEventD(it)
                    }
                    else -> {}
                }
                
                arrChild.add(cellView)
                // Columns below fixedColCount go to the fixed container: with fixedColCount 2,
                // columns 0 and 1 stay fixed and column 2 onward scroll.
                if (col < fixedColCount) {
                    layoutFix.addView(cellView)

                    (cellView as? DCommonCompProtocol)?.onAddedLayout(layoutFix)
                    
                } else {
                    layoutScr.addView(cellView)

                    (cellView as? DCommonCompProtocol)?.onAddedLayout(layoutScr)
                }
            }
        }

        // Titles are applied last, which also lets a toggle title list replace the plain title set
        // on a label earlier.
        setHeaderTitle()
    }

    /**
     * Writes titles into the existing cells without rebuilding them; the indices match only while
     * arrChild and arrHeaderCellInfo have the same size, which the first check enforces.
     */
    fun setHeaderTitle() {
        if (arrHeaderCellInfo != null && arrHeaderCellInfo!!.size != arrChild.size) {
            DLog.d(this, "setHeaderTitle() - count of arrHeaderCellInfo and header subview are different")
            return
        }
        arrHeaderCellInfo?.forEachIndexed {i, cellInfo ->
            if (cellInfo.attribute.cellType == HeaderCellType.LABEL) {
                // A label with toggle titles shows the entry at its toggle index if that index is
                // in range: with 3 titles, index 2 shows the third and index 3 leaves the text as
                // it was.
                if (cellInfo.attribute.usingToggle && cellInfo.attribute.toggleTitleList != null) {
                    if (cellInfo.toggleIndex < cellInfo.attribute.toggleTitleList!!.size) {
                        (arrChild[i] as? GridHeaderLabel)?.setTextD(
                            cellInfo.attribute.toggleTitleList!![cellInfo.toggleIndex]
                        )
                    }
                } else if (cellInfo.strTitle != null) {
                    (arrChild[i] as? GridHeaderLabel)?.setTextD(cellInfo.strTitle!!)
                }
            } else if (cellInfo.attribute.cellType == HeaderCellType.BUTTON &&
                cellInfo.strTitle != null) {
                (arrChild[i] as? DButton)?.setTextD(cellInfo.strTitle!!)
            } else if (cellInfo.attribute.cellType == HeaderCellType.CHECK &&
                cellInfo.strTitle != null) {
                (arrChild[i] as? DCheckBox)?.setTextD(cellInfo.strTitle!!)
            }
        }
    }

    /**
     * Rebuilds the whole header for new sizes, and the steps must run in this order: the sizes are
     * stored, the containers are reattached and sized, the arrows are placed, and only then are
     * the cells built, since the cells read nHeaderHeight and expect empty containers.
     */
    fun layoutView(_nHeaderHeight: Int, _nFixedWidth: Int, _nScrollWidth: Int) {
        DLog.v(this, "layoutView() _nHeaderHeight:$_nHeaderHeight _nFixedWidth:$_nFixedWidth _nScrollWidth:$_nScrollWidth")
        nHeaderHeight = _nHeaderHeight
        nFixedWidth = _nFixedWidth
        nScrollWidth = _nScrollWidth

        // Every child is removed from this view and from the containers before they are
        // reattached, so repeated calls do not stack views.
        removeAllViews()
        layoutFix.removeAllViews()
        addView(layoutFix)
        // With horizontal scrolling, the scroll container sits inside vArrowHeader, and the arrows
        // are added last so they draw on top of it.
        if (gridAttribute.usingHorizontalScroll) {
            layoutScr.removeAllViews()
            vArrowHeader.removeAllViews()
            vArrowHeader.addView(layoutScr)
            addView(vArrowHeader)
            addView(vArrowL)
            addView(vArrowR)
        } else {
            layoutScr.removeAllViews()
            addView(layoutScr)
        }

        // set default head background
        when (gridAttribute.headerAttr?.rowBgRes) {
            is DGridColor -> {
                layoutFix.setBackgroundColorD((gridAttribute.headerAttr?.rowBgRes as DGridColor).strColor)
                layoutScr.setBackgroundColorD((gridAttribute.headerAttr?.rowBgRes as DGridColor).strColor)
            }
            is DGridImage -> {
                layoutFix.setBackgroundImageD((gridAttribute.headerAttr?.rowBgRes as DGridImage).strImage)
                layoutScr.setBackgroundImageD((gridAttribute.headerAttr?.rowBgRes as DGridImage).strImage)
            }
        }

        /* Apply View Layout Params */
        layoutParams.height = nHeaderHeight

        layoutFix.layoutParams.width = nFixedWidth
        layoutFix.layoutParams.height = nHeaderHeight

        layoutScr.layoutParams.width = nScrollWidth
        (layoutScr.layoutParams as LayoutParams).leftMargin =
            if (gridAttribute.usingHorizontalScroll) {
                0
            } else {
                nFixedWidth
            }
        layoutScr.layoutParams.height = nHeaderHeight

        (vArrowHeader.layoutParams as LayoutParams).leftMargin = nFixedWidth
        vArrowHeader.layoutParams.height = nHeaderHeight

        /* Set Arrow Views */
        layoutArrowViews()
        
        createSubView()

        // Asks for a layout pass so the new sizes and margins take effect.
        requestLayout()
    }

    /**
     * Does nothing unless horizontal scrolling is on; then it sets the arrow images, sizes and
     * margins against the stored header height and fixed width.
     */
    fun layoutArrowViews() {
        DLog.v(this, "layoutArrowViews()")

        if (gridAttribute.usingHorizontalScroll) {
            vArrowL.setImageDrawable(gridAttribute.leftHeaderArrow?.drawable)

            // The right image is replaced only when a drawable exists; the left one is always set,
            // even to null.
            if (gridAttribute.rightHeaderArrow != null) {
                gridAttribute.rightHeaderArrow?.drawable?.let {
                    vArrowR.setImageDrawable(it)
                }
            }
            
            // Any margin, width or height left unset falls back to the VW defaults written here.
            val dValueHeaderMargin =
                gridAttribute.headerArrowMargin ?: DValue(DValue.UnitType.VW, 5F, "")

            val dSizeHeaderWidth = gridAttribute.headerArrowWidth ?: DWidthHeight(
                    DWidthHeight.UnitType.VW, 4F, "")
            val dSizeHeaderHeight = gridAttribute.headerArrowHeight ?: DWidthHeight(
                    DWidthHeight.UnitType.VW, 5F, "")

            val nHeaderArrowWidth = DGridUtil.toNativePx(dSizeHeaderWidth, nHeaderHeight)
            var nHeaderArrowHeight = DGridUtil.toNativePx(dSizeHeaderHeight, nHeaderHeight)
            val nHeaderArrowMargin = DGridUtil.toNativePx(dValueHeaderMargin, nHeaderHeight)

            // The arrow height is capped at the header height so the centering offset below can
            // never go negative.
            if (nHeaderArrowHeight > nHeaderHeight) {
                nHeaderArrowHeight = nHeaderHeight
            }

            (vArrowL.layoutParams as LayoutParams).apply {
                width = nHeaderArrowWidth
                height = nHeaderArrowHeight
                // The left arrow starts just right of the fixed columns plus the margin, and the
                // right arrow is inset from the right edge by the same margin.
                marginStart = nFixedWidth + nHeaderArrowMargin
                // This centers the arrow vertically: a 60 px header with a 40 px arrow gives a top
                // margin of 10.
                topMargin = (nHeaderHeight - nHeaderArrowHeight) / 2
            }
            // Assigning the layout params back makes the view apply the changes made on them.
            vArrowL.layoutParams = (vArrowL.layoutParams as LayoutParams)

            (vArrowR.layoutParams as LayoutParams).apply {
                width = nHeaderArrowWidth
                height = nHeaderArrowHeight
                marginEnd = nHeaderArrowMargin
                topMargin = (nHeaderHeight - nHeaderArrowHeight) / 2
            }
            vArrowR.layoutParams = (vArrowR.layoutParams as LayoutParams)
        }
    }
}
