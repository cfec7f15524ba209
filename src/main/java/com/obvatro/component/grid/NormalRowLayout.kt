/*
 * Builds one grid row as a layered frame and fills its cells from a row of string data. The init
 * block adds the layers from back to front: background, fixed-column layer, scrolling layer,
 * border, optional divider, and drag handle. changeRowAttribute stores the cell definitions and
 * calls createRowSubView, which makes one child per column and puts it in the fixed layer, the
 * scrolling layer, or directly on the row. setRowData is then called for each bound row: it walks
 * the children with a cursor over the row's data strings and writes the row index into each child
 * id. onLayout places the drag handle and the cells that skip horizontal scrolling again when the
 * size changes.
 */
package com.obvatro.component.grid

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.obvatro.component.DButton
import com.obvatro.component.DCandle
import com.obvatro.component.DCheckBox
import com.obvatro.component.DDiv
import com.obvatro.component.DGrid
import com.obvatro.component.DHorizontalBarGraph
import com.obvatro.component.DHorizontalGradientBarGraph
import com.obvatro.component.DImage
import com.obvatro.component.DInput
import com.obvatro.component.DLabel
import com.obvatro.component.DNLineGraph
import com.obvatro.component.DRadioBox
import com.obvatro.component.DSimpleGradientAreaGraph
import com.obvatro.component.DSimpleLineGraph
import com.obvatro.component.DSwitchButton
import com.obvatro.component.DToggleButton
import com.obvatro.component.DVerticalBarGraph
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.manager.DLog
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * nFixedWidth sets the width of the fixed layer and the left edge of the scrolling layer. An
 * nScrollWidth of 0 makes the scrolling layer fill the rest of the row. viewId is passed to
 * initComponent of every configured cell.
 */
class NormalRowLayout (_context: Context, _gridAttribute: DGridAttribute, _rowAttribute: RowAttribute, nFixedWidth: Int, nScrollWidth: Int, val viewId: Int) : DGrid.BaseRowLayout(_context) {

    /**
     * Full-size transparent layer that carries the row background image from
     * setRowBackgroundImage. It is added first, so it is drawn beneath every other layer.
     */
    lateinit var bgView: DDiv
    /**
     * Holds the cells whose column index is below rowAttribute.fixedColCount. It is nFixedWidth
     * wide and sits at the left edge.
     */
    lateinit var layoutFix: DDiv
    /**
     * Holds the remaining scrolling cells, starting nFixedWidth pixels from the left.
     */
    lateinit var layoutScr: DDiv
    /**
     * Added after both cell layers, so a border drawn by setRowBackgroundBorder appears over the
     * cells.
     */
    lateinit var borderView: View

    /**
     * One view per created cell, in column order. A column with an unknown cell type gets no
     * entry, so after such a column the list index no longer equals the column.
     */
    lateinit var arrChild: ArrayList<View>

    /*
    * Editable Grid
    * */
    lateinit var dragControl: DImage

    /**
     * Created on first use by setDividerAttribute, starting as GONE. removeDivider sets it back to
     * null.
     */
    var divider: View? = null

    /**
     * Copied from the row attribute both in init and in changeRowAttribute.
     */
    var rowType: String
    /**
     * Null until changeRowAttribute runs. While it is null, createRowSubView and clearData do
     * nothing, and setRowData only clears the dirty flag.
     */
    var arrRowCellInfo: ArrayList<DGrid.RowCellInfo>? = null
    var gridAttribute: DGridAttribute
    var rowAttribute: RowAttribute
    var nFixedWidth: Int = 0
    var nScrollWidth: Int = 0
    /**
     * Last row size at which onLayout placed the scroll-skipping cells. The initial -1 guarantees
     * the first layout places them.
     */
    var layoutWidth = -1
    var layoutHeight = -1
    /**
     * Per-column attribute JSON applied by the last setRowData. clearData uses its keys to decide
     * which columns to reset.
     */
    var lastMapCellTextAttr: Map<Int, JSONObject>? = null

    /**
     * The callbacks below are read when createRowSubView builds the cells, so they must be
     * assigned before changeRowAttribute. Assigning them later does not reach cells that already
     * exist.
     */
    var onCheckClicked: ((View) -> Unit)? = null
    var onBtnClicked: ((View) -> Unit)? = null
    var onTextChanged: ((DInput?) -> Unit)? = null
    var onFocusChanged: ((DInput?, Boolean) -> Unit)? = null
    var onToggleClicked: ((DToggleButton) -> Unit)? = null
    var onSwitchClicked: ((DSwitchButton) -> Unit)? = null
    /**
     * Only an assignment after construction calls this setter. A null provider gives a width of 0
     * for the margin calculation.
     */
    var getGridSize: (() -> Size?)? = null
        set(value) {
            field = value
            // init builds the divider before the grid size is known, so its margin is taken of
            // the grid width again here.
            if (gridAttribute.usingRowDivider) {
                val dividerMargin = DGridUtil.toNativePx(gridAttribute.dividerMargin, value?.invoke()?.width ?: 0)
                setDividerAttribute(gridAttribute.dividerColor?.nColor ?: 0, DGridUtil.toNativePx(gridAttribute.dividerWidth), dividerMargin)
            }
        }
    /**
     * Row index from the last setRowData, or -1 before the first call. It is also shifted into the
     * upper half of every cell id.
     */
    var nLastRow = -1

    /*
    * Editable Grid
    * */
    var isEditMode = false

    /**
     * Rebuilds the row for a new layout: it replaces the attribute and cell definitions, detaches
     * every old cell, and creates new cells from the definitions.
     */
    fun changeRowAttribute(newRowAttr: RowAttribute, newArrRowCellInfo: ArrayList<DGrid.RowCellInfo>) {
        rowAttribute = newRowAttr

        // Stores a new list holding the same cell info objects, so later changes to the caller's
        // list do not affect this row.
        this.arrRowCellInfo = ArrayList()
        for (cellInfo in newArrRowCellInfo) {
            this.arrRowCellInfo?.add(cellInfo)
        }

        this.rowType = newRowAttr.rowType

        var child: View?
        for (childCell in arrChild) {
            child = childCell
            (child.parent as? ViewGroup)?.removeView(child)
        }
        // createRowSubView only appends, so the old entries must be gone before it runs.
        arrChild.clear()

        createRowSubView()
    }

    /**
     * Undoes the per-cell attribute overrides of the last setRowData. For each column that had an
     * entry in lastMapCellTextAttr, it applies the cell's own subCompAttr "attributes" again. It
     * does nothing when the map is null or empty, or when no cell definitions exist.
     */
    override fun clearData() {
        if (lastMapCellTextAttr == null) {
            return
        }
        if (lastMapCellTextAttr!!.size <= 0) {
            return
        }
        if (arrRowCellInfo == null) return

        var cellView: View ?= null
        var nCol = -1
        for (i in arrChild.indices) {
            cellView = arrChild[i]
            // The lower 16 bits of the id hold the column. For example, id 0x50003 gives column 3,
            // and so does id 3 before the first setRowData.
            nCol = (cellView.id) and 0xffff
            // Ids whose column lies outside the definition list are skipped.
            if (nCol < 0 || nCol >= arrRowCellInfo!!.size) {
                continue
            }

            val cellAttribute = arrRowCellInfo!!.get(nCol).attribute
            val viewId = cellView.id
            // The id is held at Int.MAX_VALUE while the attributes are applied and restored
            // afterwards, the same id handling that createRowSubView uses while configuring a
            // cell.
            cellView.id = Int.MAX_VALUE

            if (lastMapCellTextAttr!!.get(nCol) != null) {          // cell's data type is json.            "text":{ "type":"json", "data":{"attributes":{"color":"#00000000"}} },

                val subCompAttr = cellAttribute.subCompAttr
                if (subCompAttr != null && subCompAttr.has("attributes")) {
                    val atributes = subCompAttr.getJSONObject("attributes")

                    if (cellView is DCommonCompProtocol) {
                        if (cellView.attributesD != null) {
                            DGridUtil.setCompAttributes(cellView, atributes)
                        }
                    }
                }
            }

            cellView.id = viewId
        }
    }

    /**
     * Each addView call stacks its child above the earlier ones, so the order below fixes the
     * drawing order. The drag handle goes on top.
     */
    init {

        // Initialize Background
        bgView = DDiv(context!!)
        bgView.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        bgView.setBackgroundColor(Color.TRANSPARENT)
        bgView.setClickable(false)
        bgView.setFocusable(false)
        addView(bgView)

        bgView.attrs().tagId = DGridDef.TAG_ID_BGVIEW

        // Initialize Layout
        layoutFix = DDiv(context!!)
        val fixParams = FrameLayout.LayoutParams(nFixedWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        fixParams.leftMargin = 0

        layoutFix.setLayoutParams(fixParams)
        addView(layoutFix)

        layoutScr = DDiv(context!!)
        // Example: with nFixedWidth 300 and nScrollWidth 0, the scrolling layer starts at x = 300
        // and fills the rest of the row's width.
        val scWidth = if (nScrollWidth == 0) FrameLayout.LayoutParams.MATCH_PARENT else nScrollWidth
        val scrParams = FrameLayout.LayoutParams(scWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        scrParams.leftMargin = nFixedWidth

        layoutScr.setLayoutParams(scrParams)
        addView(layoutScr)

        layoutScr.attrs().tagId = DGridDef.TAG_ID_LAYOUTSCR

        borderView = View(context!!)
        borderView.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        borderView.setBackgroundColor(Color.TRANSPARENT)
        borderView.setClickable(false)
        borderView.setFocusable(false)
        addView(borderView)

        // Reads the constructor argument because the gridAttribute property is only assigned
        // further down. getGridSize still holds its null initial value here, so the margin is
        // computed against a width of 0.
        if (_gridAttribute.usingRowDivider) {
            // Divider
            val dividerWidth = DGridUtil.toNativePx(_gridAttribute.dividerWidth)
            val dividerVMargin = _gridAttribute.dividerMargin
            val dividerMarginWidth = getGridSize?.invoke()?.width ?: 0
            val dividerMargin = DGridUtil.toNativePx(dividerVMargin, dividerMarginWidth)
            setDividerAttribute(_gridAttribute.dividerColor?.nColor ?: 0, dividerWidth, dividerMargin)
        }

        arrChild = ArrayList()

        gridAttribute = _gridAttribute
        this.rowAttribute = _rowAttribute
        this.rowType = _rowAttribute.rowType

        // Editable Grid - Drag control
        dragControl = DImage()
        // The 0 by 0 layout params mean the handle gets its real bounds only from
        // setDragControlPosition, which runs during layout in edit mode.
        dragControl.layoutParams = FrameLayout
            .LayoutParams(0, 0).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        val dragButton = gridAttribute.dragButtonImage
        val strButtonImagePath = dragButton?.strImage ?: ""
        dragControl.setBackgroundImageD(strButtonImagePath)
        // The handle is created and added in every case, but it is hidden unless the grid
        // attributes enable edit mode.
        if (!gridAttribute.usingEditGrid) {
            dragControl.setVisibleD(false)
        }
        addView(dragControl)

        // The layers above were sized from the constructor parameters, so storing these values
        // afterwards does not resize them.
        this.nFixedWidth = nFixedWidth
        this.nScrollWidth = nScrollWidth
        layoutWidth = -1
        layoutHeight = -1
        nLastRow = -1

        isFocusable = true
    }

    /**
     * Creates one view per cell definition, chosen by cellType, and attaches the callbacks current
     * at this moment. Cells that implement DCommonCompProtocol are configured from the
     * "attributes" object of subCompAttr and placed; others are only kept in arrChild. Each
     * created view ends with its column as its id.
     */
    fun createRowSubView() {

        if (arrRowCellInfo == null) return

        var cellView: View? = null

        var cellType : DGridDef.CellType?
        val totalCellHCount = arrRowCellInfo!!.size

        var rowCellInfo : DGrid.RowCellInfo
        var cellAttribute: RowCellAttribute
        // Columns with an index below this count go to the fixed layer; all others go to the
        // scrolling layer.
        var nFixedCols = rowAttribute.fixedColCount
        for (nCol in 0 until totalCellHCount) {
            cellView = null
            rowCellInfo = arrRowCellInfo!![nCol]
            cellAttribute = rowCellInfo.attribute

            cellType = cellAttribute.cellType

            if (cellType == DGridDef.CellType.LABEL) {                    // Label
                cellView = DLabel()
            } else if (cellType == DGridDef.CellType.BUTTON) {
                cellView = DGrid.GridCellButton()
                // The listener wraps the callback held at creation time. A null callback gives a
                // null listener.
                cellView.setOnClickListener(onBtnClicked?.let { clicked -> View.OnClickListener { v -> clicked.invoke(v) } })
            } else if (cellType == DGridDef.CellType.IMAGE) {
                cellView = DImage()
            } else if (cellType == DGridDef.CellType.FLUCT) {
                cellView = DImage()
            } else if (cellType == DGridDef.CellType.CANDLE) {
                cellView = DCandle()
            } else if (cellType == DGridDef.CellType.GRAPH_NLINE) {
                cellView = DNLineGraph()
            } else if (cellType == DGridDef.CellType.GRAPH_VBAR) {
                cellView = DVerticalBarGraph()
            } else if (cellType == DGridDef.CellType.GRAPH_HBAR) {
                cellView = DHorizontalBarGraph()
            } else if (cellType == DGridDef.CellType.GRAPH_HGBAR) {
                cellView = DHorizontalGradientBarGraph()
            } else if (cellType == DGridDef.CellType.GRAPH_SIMPLE_LINE) {
                cellView = DSimpleLineGraph()
            } else if (cellType == DGridDef.CellType.GRAPH_SIMPLE_GRADIENT_AREA) {
                cellView = DSimpleGradientAreaGraph()
            } else if (cellType == DGridDef.CellType.CHECK) {
                cellView = DCheckBox()
                cellView.ignoreSelectEvent = true
                cellView.setOnCheckListener(onCheckClicked)
            } else if (cellType == DGridDef.CellType.RADIO) {
                cellView = DRadioBox()
                cellView.ignoreSelectEvent = true
                cellView.setOnCheckListener(onCheckClicked)
            } else if (cellType == DGridDef.CellType.INPUT) {
                cellView = DInput()
                cellView.setOnTextChangedListener(onTextChanged)
                cellView.setOnFocusChangeListener(onFocusChanged)
            } else if (cellType == DGridDef.CellType.SWITCH) {
                cellView = DSwitchButton()
                cellView.setOnSwitchListener(onSwitchClicked)
            } else if (cellType == DGridDef.CellType.TOGGLE) {
                cellView = DToggleButton()
                cellView.ignoreToggleEvent = true
                cellView.setOnToggleListener(onToggleClicked)
            } else if (cellType == DGridDef.CellType.BLANK) {
                cellView = DDiv()
            } else if (cellType == DGridDef.CellType.DATA || cellType == DGridDef.CellType.ROW_TYPE || cellType == DGridDef.CellType.KEY) {
                // Plain placeholder views. They are not DCommonCompProtocol, so they are never
                // added to a layout, but they keep a slot in arrChild so later columns stay
                // aligned.
                cellView = View(context)
            } else {
                DLog.e(this, "createRowSubView($nCol) - Unknown Cell Type - ${cellType}")
                // The column gets no entry in arrChild. As a result, setRowData skips later cells
                // because their list index differs from their column, and setFixedCellPos returns
                // early because the sizes no longer match.
                continue
            }

            cellView.id = Int.MAX_VALUE        // for keeping view's original id, Required
            if (cellView is DCommonCompProtocol) {
                val subCompAttr = cellAttribute.subCompAttr
                if (subCompAttr != null && subCompAttr.has("attributes")) {
                    val atributes = subCompAttr.getJSONObject("attributes")
                    if (cellView is DCommonCompProtocol) {
                        if (cellView.attributesD != null) {
                            cellView.attributesD!!.setAttributes(atributes)
                            // Runs only when the cell has attributesD and its subCompAttr has
                            // "attributes". The cell is drawn with absolute positioning from those
                            // attributes.
                            cellView.initComponent(viewId, -1)

                            cellView.setPositionD("absolute")
                            cellView.drawComponentD()
                        }
                    }
                }

                // A column marked invisible in its definition starts hidden. setRowData does not
                // change its visibility.
                if (!arrRowCellInfo!![nCol].bVisible) cellView.setVisibleD(false)

                // These cells are positioned from subCompAttr relative to the row's current size
                // and added to the row itself, so they do not move with the scrolling layer.
                // setFixedCellPos recomputes their placement whenever onLayout sees a new size.
                if (arrRowCellInfo!![nCol].attribute.usingSkipHorizontalScroll) {
                    val layoutParams = DGridUtil.getLayoutParamFromPosAttr(cellAttribute.subCompAttr, width, height)
                    if (layoutParams != null) {
                        DGridUtil.setPaddingFromPosAttr(cellView, cellView.attributesD, layoutParams!!.width, layoutParams!!.height)
                        cellView.setLayoutParams(layoutParams)
                    }
                    this.addView(cellView)
                } else {
                    if (nCol < nFixedCols) {
                        layoutFix.addComponent(cellView)
                    } else {
                        layoutScr.addComponent(cellView)
                    }
                }
            }
            // The column alone serves as the id until setRowData adds the row index in the upper
            // bits.
            cellView.id = nCol

            arrChild.add(cellView)
        }
    }

    /**
     * Hit test in the row's own coordinates. It checks arrChild in column order and returns the
     * first cell whose box contains the point, so where cells overlap the lower column wins.
     * Ranges are half-open: a cell at x = 100 with width 50 matches 149.9 but not 150. GONE cells
     * and cells without a position are skipped, but INVISIBLE cells can still match.
     */
    fun getChildViewFromPos(touchX: Float, touchY: Float): View? {

        val totalCellHCount = arrChild.size
        var posXY: PointF?
        for (nCol in 0 until totalCellHCount) {
            val cellView = arrChild[nCol]
            posXY = DGridUtil.getPositionInStdView(cellView, this@NormalRowLayout)
            if (posXY == null) continue
            if (cellView.visibility == View.GONE) continue
            if (touchX >= posXY.x && touchX < posXY.x + cellView.width) {
                if (touchY >= posXY.y && touchY < posXY.y + cellView.height) {
                    return cellView
                }
            }
        }
        return null
    }

    /**
     * The drag handle is placed after super.onLayout has positioned children from their layout
     * params, because its params are 0 by 0.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (isEditMode) {
            setDragControlPosition()
        }

        // When the size has not changed, the scroll-skipping cells keep their placement. The
        // initial -1 values force the first pass.
        if ((layoutWidth == width) && (layoutHeight == height)) {
            return
        }

        this.setFixedCellPos()

        layoutWidth = width
        layoutHeight = height
    }

    /**
     * Places the handle against the right edge, centered vertically unless a top margin is
     * configured. Sizes are converted relative to the row height. Example: on a 200 by 60 row with
     * converted width 20, height 30 and margin 10, the bounds are left 170, right 190, top 15 and
     * bottom 45.
     */
    fun setDragControlPosition() {
        val rowHeight = height
        val rowWidth = width

        val barWidth = DGridUtil.toNativePx(gridAttribute.dragButtonWidth, rowHeight)
        val barHeight = DGridUtil.toNativePx(gridAttribute.dragButtonHeight, rowHeight)
        val barMargin = DGridUtil.toNativePx(gridAttribute.dragButtonMargin, rowHeight)

        dragControl.setLeft(rowWidth - barMargin - barWidth)
        dragControl.setRight(rowWidth - barMargin)

        val topPos = (rowHeight - barHeight)/2
        dragControl.setTop(topPos)
        dragControl.setBottom(topPos + barHeight)

        val editButtonTopMargin = gridAttribute.dragButtonTopMargin
        // A configured top margin replaces the vertical centering but keeps the handle's height.
        if (editButtonTopMargin != null) {
            val nTopMargin = DGridUtil.toNativePx(editButtonTopMargin, rowHeight)
            dragControl.setTop(nTopMargin)
            dragControl.setBottom(nTopMargin + barHeight)
        }
    }

    /**
     * Positions the cells that skip horizontal scrolling from their subCompAttr for the current
     * row size. It only runs when arrChild and the definitions have the same length, so that index
     * nCol refers to the same column in both lists.
     */
    fun setFixedCellPos() {
        if (arrRowCellInfo != null) {
            val totalCellHCount = arrRowCellInfo!!.size
            if (totalCellHCount != arrChild.size) {
                return
            }
            for (nCol in 0 until totalCellHCount) {
                val cellAttribute = arrRowCellInfo!![nCol].attribute
                if (cellAttribute.usingSkipHorizontalScroll) {
                    // Hidden cells, and views that are not DCommonCompProtocol, keep their old
                    // placement.
                    if ((arrChild[nCol] as? DCommonCompProtocol)?.getVisibleD() != true) continue
                    val layoutParams = DGridUtil.getLayoutParamFromPosAttr(arrRowCellInfo!![nCol].attribute.subCompAttr, width, height)
                    if (layoutParams != null) {
                        val origLayoutParams = arrChild[nCol].layoutParams as? FrameLayout.LayoutParams
                        // Layout params are replaced only when a margin or a size differs, because
                        // assigning params requests a new layout and this runs inside onLayout.
                        // Padding is applied again on every pass.
                        if (origLayoutParams == null ||
                                origLayoutParams.leftMargin != layoutParams.leftMargin ||
                                origLayoutParams.topMargin != layoutParams.topMargin ||
                                origLayoutParams.width != layoutParams.width ||
                                origLayoutParams.height != layoutParams.height) {
                            arrChild[nCol].layoutParams = layoutParams
                        }
                        (arrChild[nCol] as? DCommonCompProtocol)?.attributesD?.let { DGridUtil.setPaddingFromPosAttr(arrChild[nCol], it, layoutParams.width, layoutParams.height) }
                    }
                }
            }
        }
    }

    /**
     * A null color becomes 0, which is a fully transparent color int.
     */
    fun setRowBackgroundColor(nClr: Int?) {
        setCardBackgroundColor(nClr ?: 0)
    }

    fun setRowBackgroundImage(drawable: Drawable?){
        if (drawable == null) {
            bgView.background = null
        } else {
            bgView.background = drawable
        }
    }

    /**
     * The pair holds the border color first and the border width second. A null pair removes the
     * border.
     */
    fun setRowBackgroundBorder(border: Pair<Int?, Int?>?) {
        setRowBackgroundBorder(border?.first, border?.second)
    }

    /**
     * A null color removes the border. A missing width falls back to DGridDef.defaultBorderWidth.
     */
    fun setRowBackgroundBorder(nClr: Int?, borderWidth: Int? = null) {
        if (nClr != null) {
            val nBorderW = borderWidth ?: DGridDef.defaultBorderWidth
            DGridUtil.drawBorderOnView(borderView, nClr, nBorderW, null)
        } else {
            borderView.background = null
        }
    }

    /**
     * After this call, the next setDividerAttribute creates and adds a fresh divider.
     */
    fun removeDivider() {
        divider?.let {
            removeView(it)
            divider = null
        }
    }

    /**
     * Creates the divider if needed and adds it only when it has no parent, because adding a view
     * that already has a parent throws. The divider spans the row width minus the margin on each
     * side and sits at the bottom. Example: a margin of 16 on a 360-wide row gives a line from x =
     * 16 to x = 344.
     */
    fun setDividerAttribute(_color: Int, height: Int, margin: Int) {
        if (divider == null) {
            divider = View(context).apply { visibility = View.GONE }
        }
        divider?.let {
            if (it.parent == null) {
                addView(it)
            }

            val divParams = (it.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(0, 0)
            divParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            divParams.height = height
            divParams.marginStart = margin
            divParams.marginEnd = margin
            divParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            it.layoutParams = divParams

            it.setBackgroundColor(_color)
        }
    }

    /**
     * Binds one data row. nCellDataIdx is a cursor into arrData that each cell advances by its
     * cellDataSize. mapRuntimeData keeps per-column state such as toggle index, check state and
     * label background between bindings; when that state is missing, the current value is stored
     * there. Afterwards, visibility is resolved, the scroll-skipping cells are placed again, and
     * isDirty is cleared.
     */
    fun setRowData(nLastRow: Int, _rowData: DGrid.RowData, lastMapCellTextAttr: Map<Int, JSONObject>? = null) {

        this.nLastRow = nLastRow
        this.lastMapCellTextAttr = lastMapCellTextAttr

        if (arrRowCellInfo == null) {
            _rowData.isDirty = false
            return
        }

        // Fills a candle chart from seven consecutive slots starting at the index passed as _nCol;
        // the caller passes the data cursor, not the column. Each value is the absolute value of
        // the parsed float, so "-1200" becomes 1200, and null or unparseable slots become 0.
        fun setPriceVolumeData(chart: DCandle, _nCol: Int, rowData: DGrid.RowData) {

            val arrPriceRet = FloatArray(7)
            for (i in 0..6) {
                arrPriceRet[i] = 0.0f
            }

            val nStartCell = _nCol
            for (i in 0..6) {
                val strValue = rowData.arrData[nStartCell + i]
                if (strValue == null) {
                    continue
                }
                arrPriceRet[i] = abs(strValue.toFloatOrNull() ?: 0.0f)
            }
            chart.setPriceDataD(arrPriceRet[0], arrPriceRet[1], arrPriceRet[2], arrPriceRet[3], arrPriceRet[4], arrPriceRet[5], arrPriceRet[6])
        }

        var nCellDataIdx = 0

        var subCompAttrItem: String?
        var rowCellInfo : DGrid.RowCellInfo? = null
        var cellText: String?
        var defaultData : Any?
        var defaultImage : String?
        var runtimeData : Any?
        var cellAttribute: RowCellAttribute? = null

        var assignedVisibility: Boolean?

        for ((nCellIdx, eachView) in arrChild.withIndex()) {
            // Every id gets the row index in its upper half before any check, so skipped cells
            // carry it too. Example: row 5, column 3 gives 0x50003. With nLastRow -1 the upper
            // half is all ones and the id is negative, but masking with 0xffff still yields the
            // column.
            val nCol = (eachView.id) and 0xffff
            // upper 16 bits hold the row, lower 16 bits the column
            eachView.id = ((nLastRow shl 16) and 0xffff.inv()) + nCol
            // This mismatch follows a column that createRowSubView skipped. The cell gets no data,
            // and the cursor does not advance.
            if (nCellIdx != nCol) {
                DLog.e(this, "setRowData() nCellIdx(${nCellIdx}) is different from nCol($nCol)")
                continue
            }
            if (nCellIdx >= arrRowCellInfo!!.size) {
                DLog.e(this, "setRowData() nCol($nCol) is bigger than arrNormalRowCellInfo's size(${arrRowCellInfo!!.size})")
                continue
            }
            // Each column before firstDataCol uses up exactly one data slot.
            if (nCol < rowAttribute.firstDataCol) {
                nCellDataIdx ++
                continue
            }

            cellAttribute = arrRowCellInfo!![nCol].attribute
            if (cellAttribute.cellDataSize == 0) {      // for type is DATA or ROWTYPE or KEY
                // A zero-size cell still moves the cursor by one slot, so for example a KEY column
                // occupies one data entry.
                nCellDataIdx ++
                continue
            }

            // Example: a cursor at 2 with a candle of size 7 gives 9, the start of the next cell.
            // When the data is too short, the cell keeps what the previous binding showed and the
            // cursor stays where it is.
            val nNextDataIdx = cellAttribute.cellDataSize + nCellDataIdx
            if (nNextDataIdx > _rowData.arrData.size) {
                continue
            }
            rowCellInfo = arrRowCellInfo!![nCol]
            cellText = _rowData.arrData[nCellDataIdx]
            defaultData = rowCellInfo.defaultData
            defaultImage = rowCellInfo.defImageData
            runtimeData = _rowData.mapRuntimeData[nCol]

            // text per cell
            if (lastMapCellTextAttr != null) {
                // Per-row overrides are applied before the type-specific binding, so colors set
                // below by matching conditions take precedence.
                val cellAttr = lastMapCellTextAttr.get(nCol)
                if (cellAttr != null) {
                    DGridUtil.setCompAttributes(eachView, cellAttr)     // $row['attr'] = { col : {"text":{ "type":"json", "data":{"attributes":{"color":"#00000000"}} }, } }
                }
            }

            // When a dynamic default background is configured, a stored string is used as the
            // background. Otherwise the default is written into mapRuntimeData, so later bindings
            // of the same row data take the stored branch.
            if (eachView is DLabel) {
                val dynamicLabelBgDefColor = rowCellInfo.attribute.dynamicLabelBgDefColor
                if (dynamicLabelBgDefColor.isNotEmpty()) {
                    if (runtimeData is String) {
                        eachView.setBackgroundColorD(runtimeData)
                    } else {
                        _rowData.mapRuntimeData[nCol] = dynamicLabelBgDefColor
                        eachView.setBackgroundColorD(dynamicLabelBgDefColor)
                    }
                }
                // The text is only replaced when it differs, which avoids
                // applyAttributesComponent. subCompColorSet is null when the text is unchanged or
                // no condition list exists, false when the lists were checked without a match, and
                // true on a match.
                if (rowCellInfo.attribute.usingNetworkData) {
                    var subCompColorSet : Boolean? = null
                    if (eachView.getTextD() != cellText) {
                        eachView.setTextD(cellText ?: "")
                        eachView.applyAttributesComponent()

                        // The first condition that appears as a substring of the cell text sets
                        // the color and ends the search.
                        val textColorConditionList = rowCellInfo.attribute.textColorConditionList
                        if (textColorConditionList != null) {
                            subCompColorSet = false
                            inner@ for (dataCond in textColorConditionList) {
                                val arrCondition = dataCond.arrCondition
                                if (arrCondition != null) {
                                    for (condition in arrCondition) {
                                        if (cellText?.contains(condition) == true) {
                                            subCompColorSet = true
                                            if (dataCond.strColor != null) {
                                                eachView.setColorD(dataCond.strColor!!)
                                            }
                                            break@inner
                                        }
                                    }
                                }
                            }
                        }

                        // When both lists exist, this one resets the flag. The fallback color
                        // below then depends only on whether this list, which tests another column
                        // of the row, matched.
                        val extTextColorConditionList = rowCellInfo.attribute.extTextColorConditionList
                        if (extTextColorConditionList != null) {
                            subCompColorSet = false
                            inner@ for (dataCond in extTextColorConditionList) {
                                val arrCondition = dataCond.arrCondition
                                if (arrCondition != null) {
                                    for (condition in arrCondition) {
                                        if (dataCond.nMatchingCol < _rowData.arrData.size && _rowData.arrData[dataCond.nMatchingCol]?.contains(condition) == true) {        // additional data(dataCond.nMatchingCol) may be absent for row totals
                                            subCompColorSet = true
                                            if (dataCond.strColor != null) {
                                                eachView.setColorD(dataCond.strColor!!)
                                            }
                                            break@inner
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        eachView.invalidate()
                    }

                    // Without a match, the color from subCompAttr is applied again, so a color
                    // from an earlier binding does not linger on this cell.
                    if (subCompColorSet != null) {
                        if (subCompColorSet == false) {
                            subCompAttrItem = DGridUtil.getColorFromCompAttr(rowCellInfo.attribute.subCompAttr)
                            if (subCompAttrItem != null) {
                                eachView.setColorD(subCompAttrItem)
                            }
                        }
                    }
                } else if (defaultData is String && defaultData.length != 0) {
                    if (eachView.getTextD() != cellText) {
                        eachView.setTextD(defaultData)
                        eachView.applyAttributesComponent()
                    } else {
                        eachView.invalidate()
                    }
                }

                // When both the data and the label text are empty, the background is cleared to
                // transparent.
                if (cellText != null && cellText.length == 0 && eachView.text != null && eachView.text!!.length == 0) {
                    eachView.setBackgroundColorD("#00000000")
                }

            } else if (eachView is DButton) {

                // Unlike labels, a button's text is set on every binding. The color conditions
                // test another column by substring, and the fallback color works the same way as
                // for labels.
                if (rowCellInfo.attribute.usingNetworkData) {

                    eachView.setTextD(cellText ?: "")

                    // extTextColorConditionList
                    if (rowCellInfo.attribute.extTextColorConditionList != null) {
                        var subCompColorSet: Boolean? = false
                        inner@ for (dataCond in rowCellInfo.attribute.extTextColorConditionList!!) {
                            val arrCondition = dataCond.arrCondition
                            if (arrCondition != null) {
                                for (condition in arrCondition) {
                                    if ( dataCond.nMatchingCol < _rowData.arrData.size && _rowData.arrData[dataCond.nMatchingCol]?.contains(condition) == true ) {
                                        subCompColorSet = true
                                        if (dataCond.strColor != null) {
                                            eachView.setColorD(dataCond.strColor!!)
                                        }
                                        break@inner
                                    }
                                }
                            }
                        }

                        if (subCompColorSet != null) {
                            if (subCompColorSet == false) {
                                subCompAttrItem = DGridUtil.getColorFromCompAttr(rowCellInfo.attribute.subCompAttr)
                                if (subCompAttrItem != null) {
                                    eachView.setColorD(subCompAttrItem)
                                }
                            }
                        }
                    }

                } else if (defaultData is String && defaultData.length != 0) {
                    eachView.setTextD(defaultData)
                }

                // Image conditions compare the matching column for exact equality, not by
                // substring. Example: a condition list ["Y"] on column 4 matches only when
                // arrData[4] is exactly "Y".
                if (rowCellInfo.attribute.extImageConditionList != null) {
                    var imgCondSet = false
                    inner@ for (dataCond in rowCellInfo.attribute.extImageConditionList!!) {
                        val arrCondition = dataCond.arrCondition
                        if (arrCondition != null) {
                            for (condition in arrCondition) {
                                if ( dataCond.nMatchingCol < _rowData.arrData.size && _rowData.arrData[dataCond.nMatchingCol] == condition ) {
                                    if (dataCond.strImagePath != null) {
                                        eachView.setBackgroundImageD(dataCond.strImagePath!!)
                                        imgCondSet = true
                                    }
                                    break@inner
                                }
                            }
                        }
                    }
                    if (imgCondSet == false) {
                        eachView.setBackgroundImageD("")
                    }
                } else if (defaultImage != null) {
                    eachView.setBackgroundImageD(defaultImage)
                }
            }  else if (eachView is DToggleButton) {

                // A stored index is restored without firing events. Otherwise the current index is
                // stored, so the toggle state survives a rebinding of the same row data.
                if (runtimeData is Int) {
                    eachView.setToggleIndexNoEventD(runtimeData)
                } else {
                    _rowData.mapRuntimeData[nCol] = eachView.toggleIndexD
                }

                if (rowCellInfo.attribute.usingNetworkData) {
                    val arrTemp = DGridUtil.parseArray(cellText)
                    // A parsed text list is accepted only when its length equals toggleMaxCount.
                    // For example, three texts for a two-state toggle are ignored.
                    if (arrTemp.size == eachView.attrs().toggleMaxCount) {
                        eachView.textListD = arrTemp
                    }
                } else if (defaultData is String && defaultData.length != 0) {
                    val arrTemp = DGridUtil.parseArray(defaultData)
                    if (arrTemp.size == eachView.attrs().toggleMaxCount) {
                        eachView.textListD = arrTemp
                    }
                }

                if (defaultImage != null) {
                    eachView.setBackgroundImageD(defaultImage)
                }

            } else if (eachView is DSwitchButton) {
                if (rowCellInfo.attribute.usingNetworkData) {
                    val arrTemp = DGridUtil.parseArray(cellText)
                    // An empty parse leaves the switch texts as they were.
                    if (arrTemp.isNotEmpty()) {
                        eachView.setButtonTextArrayD(arrTemp)
                    }
                } else if (defaultData is String && defaultData.length > 0) {
                    val arrTemp = DGridUtil.parseArray(defaultData)
                    if (arrTemp.isNotEmpty()) {
                        eachView.setButtonTextArrayD(arrTemp)
                    }
                }
            } else if (eachView is DImage) {

                // A non-empty stored image string takes precedence over the data. The external
                // condition list below can still replace the image afterwards.
                if (runtimeData is String && runtimeData.isNotEmpty()) {
                    eachView.setBackgroundImageD(runtimeData)
                } else if (rowCellInfo.attribute.usingNetworkData) {
                    var imgCondSet = false
                    val imageConditionList = rowCellInfo.attribute.imageConditionList
                    if (imageConditionList != null) {
                        inner@ for (dataCond in imageConditionList) {
                            val arrCondition = dataCond.arrCondition
                            if (arrCondition != null) {
                                for (condition in arrCondition) {
                                    if (cellText == condition) {
                                        if (dataCond.strImagePath != null) {
                                            eachView.setBackgroundImageD(dataCond.strImagePath!!)
                                            imgCondSet = true
                                        }
                                        break@inner
                                    }
                                }
                            }
                        }
                    }
                    // Without a matching condition, the cell text itself is used: as a URL, as the
                    // default source, or as the background image, depending on the flags.
                    if (imgCondSet == false) {
                        if (rowCellInfo.attribute.usingImgUrl) {
                            eachView.urlD = cellText
                        } else {
                            if (rowCellInfo.attribute.usingDefaultImage) {
                                eachView.srcD = cellText
                            } else {
                                eachView.setBackgroundImageD(cellText)
                            }
                        }
                    }
                }

                // Conditions on another column of the row are checked after the data image, so a
                // match here replaces it.
                if (rowCellInfo.attribute.extImageConditionList != null) {
                    var imgCondSet = false
                    inner@ for (dataCond in rowCellInfo.attribute.extImageConditionList!!) {
                        val arrCondition = dataCond.arrCondition
                        if (arrCondition != null) {
                            for (condition in arrCondition) {
                                if ( dataCond.nMatchingCol < _rowData.arrData.size && _rowData.arrData[dataCond.nMatchingCol] == condition ) {
                                    if (dataCond.strImagePath != null) {
                                        eachView.setBackgroundImageD(dataCond.strImagePath!!)
                                        imgCondSet = true
                                    }
                                    break@inner
                                }
                            }
                        }
                    }
                    if (imgCondSet == false) {
                        eachView.setBackgroundImageD("")
                    }
                } else if (!rowCellInfo.attribute.usingNetworkData) {
                    if (defaultImage != null) {
                        eachView.setBackgroundImageD(defaultImage)
                    }
                }

                // Lets the image draw over its siblings within its layer.
                if (eachView.attrs().isTopZOrderInGridRow) {
                    eachView.bringToFront()
                }

            }  else if (eachView is DCandle) {

                if (rowCellInfo.attribute.usingNetworkData) {
                    setPriceVolumeData(eachView, nCellDataIdx, _rowData)
                }

            } else if (eachView is DNLineGraph) {
                // Reads cellDataSize slots as absolute doubles. For example, ["3", "-2", "x"]
                // becomes [3.0, 2.0, 0.0].
                if (rowCellInfo.attribute.usingNetworkData && rowCellInfo.attribute.cellDataSize > 1) {
                    val arrData = Array<Double>(rowCellInfo.attribute.cellDataSize) { 0.0 }
                    for (i in 0 until rowCellInfo.attribute.cellDataSize) {
                        val nVal = _rowData.arrData[nCellDataIdx + i]
                        arrData[i] = nVal?.toDoubleOrNull()?.absoluteValue ?: 0.0
                    }
                    eachView.values = arrData
                    eachView.redrawD()
                }
            } else if (eachView is DVerticalBarGraph) {
                // The first slot gives the maximum as an absolute value; the second gives the
                // value with its sign kept. The ++ here moves the cursor mid-cell, but it is reset
                // to nNextDataIdx after the cell. Example: a cursor at 4 reads [4] and [5], then
                // continues at 6.
                if (rowCellInfo.attribute.usingNetworkData && rowCellInfo.attribute.cellDataSize == 2) {
                    eachView.setMaxValueD(abs(_rowData.arrData[nCellDataIdx++]?.toFloatOrNull() ?: 0.0f))
                    eachView.setValueD(_rowData.arrData[nCellDataIdx]?.toFloatOrNull() ?: 0.0f)
                }
            } else if (eachView is DHorizontalBarGraph) {
                if (rowCellInfo.attribute.usingNetworkData && rowCellInfo.attribute.cellDataSize == 2) {
                    eachView.setMaxValueD(abs(_rowData.arrData[nCellDataIdx++]?.toFloatOrNull() ?: 0.0f))
                    eachView.setValueD(_rowData.arrData[nCellDataIdx]?.toFloatOrNull() ?: 0.0f)
                }
            } else if (eachView is DHorizontalGradientBarGraph) {
                if (rowCellInfo.attribute.usingNetworkData) {
                    // A single slot sets only the value. Two slots set the maximum and then the
                    // value, as for the bar graphs above.
                    if (rowCellInfo.attribute.cellDataSize == 1) {
                        eachView.setValueD(_rowData.arrData[nCellDataIdx]?.toFloatOrNull() ?: 0.0f)
                    } else if (rowCellInfo.attribute.cellDataSize == 2) {
                        eachView.setMaxValueD(abs(_rowData.arrData[nCellDataIdx++]?.toFloatOrNull() ?: 0.0f))
                        eachView.setValueD(_rowData.arrData[nCellDataIdx]?.toFloatOrNull() ?: 0.0f)
                    }
                }
            } else if (eachView is DSimpleLineGraph) {
                if (rowCellInfo.attribute.usingNetworkData) {
                    // The first slot holds chart data and the second holds real-time data. The
                    // real-time data is used whenever it is not empty.
                    val strChartData = _rowData.arrData[nCellDataIdx++]
                    val strRealData = _rowData.arrData[nCellDataIdx]
                    eachView.isIncludedInGrid = true
                    if (strRealData.isNotEmpty()) {
                        eachView.setRealDataD(strRealData)
                    } else if (strChartData.isNotEmpty()) {
                        eachView.setChartDataD(strChartData)
                    }
                }
            } else if (eachView is DSimpleGradientAreaGraph) {
                if (rowCellInfo.attribute.usingNetworkData) {
                    val strChartData = _rowData.arrData[nCellDataIdx++]
                    val strRealData = _rowData.arrData[nCellDataIdx]
                    eachView.isIncludedInGrid = true
                    if (strRealData.isNotEmpty()) {
                        eachView.setRealDataD(strRealData)
                    } else if (strChartData.isNotEmpty()) {
                        eachView.setChartDataD(strChartData)
                    }
                }
            } else if (eachView is DCheckBox) {
                // A stored Boolean is restored without events. Otherwise the selection comes from
                // the data or the default through toBoolean, which is true only for "true" in any
                // letter case: "TRUE" gives true, "1" gives false. The result is stored for later
                // bindings.
                if (runtimeData is Boolean) {
                    eachView.setSelectNoEventD(runtimeData)
                } else {
                    val bSelected = if (rowCellInfo.attribute.usingNetworkData && cellText.isNotEmpty()) {
                                        cellText.toBoolean()
                                    } else if (defaultData is String && defaultData.length != 0) {
                                        defaultData.toBoolean()
                                    } else {
                                        false
                                    }
                    eachView.setSelectNoEventD(bSelected)
                    _rowData.mapRuntimeData[nCol] = eachView.selectD
                }

                if (defaultImage != null) {
                    eachView.setBackgroundImageD(defaultImage)
                } else if (eachView.getBackgroundImageD().isEmpty()) {
                    eachView.setBackgroundImageD("")
                }
            } else if (eachView is DRadioBox) {
                // Same selection rules and storage as the checkbox branch above.
                if (runtimeData is Boolean) {
                    eachView.setSelectNoEventD(runtimeData)
                } else {
                    val bSelected = if (rowCellInfo.attribute.usingNetworkData && cellText.isNotEmpty()) {
                                        cellText.toBoolean()
                                    } else if (defaultData is String && defaultData.length != 0) {
                                        defaultData.toBoolean()
                                    } else {
                                        false
                                    }
                    eachView.setSelectNoEventD(bSelected)
                    _rowData.mapRuntimeData[nCol] = eachView.getSelectD()
                }

                if (defaultImage != null) {
                    eachView.setBackgroundImageD(defaultImage)
                } else if (eachView.getBackgroundImageD().isEmpty()) {
                    eachView.setBackgroundImageD("")
                }
            } else if (eachView is DInput) {
                // Network data sets the text even when it is empty. A default text is used only
                // when it is non-empty.
                if (rowCellInfo.attribute.usingNetworkData) {
                    eachView.setTextD(cellText ?: "")
                } else if (defaultData is String && defaultData.length != 0) {
                    eachView.setTextD(defaultData)
                }

                if (defaultImage != null) {
                    eachView.setBackgroundImageD(defaultImage)
                } else if (eachView.getBackgroundImageD().isEmpty()) {
                    eachView.setBackgroundImageD("")
                }
            }

            // Placeholder views have no visibility handling, but they still move the cursor past
            // their slots.
            if (eachView !is DCommonCompProtocol) {
                nCellDataIdx = nNextDataIdx
                continue
            }

            // A column hidden by its definition stays hidden whatever the data says.
            if (!rowCellInfo.bVisible) {
                nCellDataIdx = nNextDataIdx
                continue
            }

            assignedVisibility = null
            // Visibility is resolved in order: empty data hides the cell, an entry in
            // mapVisibility overrides that, and subCompAttr decides only when neither applies.
            // Example: with visibility-by-data and a text of "", the cell is hidden unless
            // mapVisibility holds true for its column.
            if (rowCellInfo.attribute.usingVisibilityByData) {
                assignedVisibility = cellText.isNotEmpty()
                eachView.setVisibleD(assignedVisibility)
            }

            val tempVisibility = _rowData.mapVisibility[nCol]
            if (tempVisibility != null) {
                assignedVisibility = tempVisibility
                (eachView as DCommonCompProtocol).setVisibleD(assignedVisibility)
            }

            if (assignedVisibility == null) {
                // The attribute string goes through toBoolean, so only "true" in any letter case
                // makes the cell visible.
                subCompAttrItem = DGridUtil.getVisibilityFromCompAttr(rowCellInfo.attribute.subCompAttr)
                if (subCompAttrItem != null) {
                    eachView.setVisibleD(subCompAttrItem.toBoolean())
                }
            }
            nCellDataIdx = nNextDataIdx
        }

        // Visibility may have just changed, and setFixedCellPos only places visible cells, so they
        // are placed again before the row is marked clean.
        setFixedCellPos()
        _rowData.isDirty = false
    }

}

/** A switch cell's texts from a data list: the first is the on text, the second (if any) the off text. */
private fun DSwitchButton.setButtonTextArrayD(arrText: Array<String>) {
    // Both callers check that the array is not empty, so index 0 always exists.
    setOnTextD(arrText[0])
    // With a single entry, the off text is left unchanged.
    arrText.getOrNull(1)?.let { setOffTextD(it) }
}
