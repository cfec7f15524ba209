package com.obvatro.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvatro.R
import com.obvatro.common.RealDataTimer
import com.obvatro.common.Util
import com.obvatro.common.utils.setVisibleIf
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.grid.ArrowHScrollView
import com.obvatro.component.grid.DGridDef
import com.obvatro.component.grid.DGridHeader
import com.obvatro.manager.DLog

import java.util.HashMap
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : DDiv(context, attrs) {

    var arrGidcInfo: ArrayList<GidcInfo>? = null
    var arrLayoutScr: ArrayList<DDiv>? = null
    var arrLayoutScrFixed: ArrayList<DDiv>? = null
    var realDataKvQueue: RealDataTimer.KvQueue<Array<String>>? = null
    var realDataQueue: RealDataTimer.Queue<Array<String>>? = null
    var realDataTimer: RealDataTimer? = null
    var stickyRowVisibleHeight: Int = 0
    var vFixedRowLayout: LinearLayout? = null
    var vGradientL: View? = null
    var vGradientR: View? = null
    var vGridHeader: DGridHeader? = null
    var vNoDataMsgImage: DImage? = null
    var vNoDataMsgLabel1: DLabel? = null
    var vNoDataMsgLabel2: DLabel? = null
    var vNoDataMsgLayout: FrameLayout? = null
    var vSwipeRefreshLayout: SwipeRefreshLayout? = null
    var vTableView: GridTableView? = null
    var bVerticalScrollEnable: Boolean = true
    val mTableViewScrollListener: RecyclerView.OnScrollListener
    val activeTableRowMap: HashMap<Int, RowViewHolder> = HashMap()

    //========================================================================================
    //
    //  Internal Method
    //
    //========================================================================================
  
    /** Platform Initialize Method */
    fun initLayout() {
        //initialize grid layout
        val vBaseLayout = CardView(context)
        vBaseLayout.layoutParams = DDivLayout.LayoutParams(DDivLayout.LayoutParams.MATCH_PARENT, DDivLayout.LayoutParams.MATCH_PARENT)//cardView
        this.vBaseLayout = vBaseLayout
        this.addView(this.vBaseLayout)

        // gridAttribute must be set before initLayout runs.
        val vGridHeader = DGridHeader(context, gridAttribute!!)
        vGridHeader.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
        vGridHeader.setOnTouchListener() { v, btn -> handleHeaderTouched(v, btn) }
        vGridHeader.setOnLongTouchListener { handleHeaderTouched_Long() }
        vGridHeader.setOnBtnClicked { vBtn -> handleButtonClicked(vBtn) }
        vGridHeader.setOnToggleClicked { vToggle -> handleToggleClicked(vToggle) }
        vGridHeader.setOnCheckClicked { vCheck -> handleCheckClicked(vCheck) }
        vGridHeader.vArrowHeader.setOnHScrollListener(object :ArrowHScrollView.OnHScrollListener {
            override fun onScrollX(scrollX: Int) {
                // Header scrolling moves every scrollable row area to the same x and keeps each
                // one's own y.
                var iter: Iterator<DDiv>

                if (arrLayoutScr != null) {
                    iter = arrLayoutScr !!.iterator()
                    while (iter.hasNext()) {
                        val scr = iter.next()
                        scr.scrollTo(scrollX, scr.scrollY)
                    }
                }

                if (arrLayoutScrFixed != null) {
                    iter = arrLayoutScrFixed !!.iterator()
                    while (iter.hasNext()) {
                        val scr = iter.next()
                        scr.scrollTo(scrollX, scr.scrollY)
                    }
                }
                // The left gradient shows once the header is scrolled away from the start.
                if (vGradientL != null) {
                    vGradientL?.setVisibleIf { scrollX > 0 }
                }
                if (vGradientR != null) {
                    // The right gradient shows while content remains to the right. With content
                    // 800 and viewport 300, it shows while scrollX < 500. Without a child, the
                    // limit is negative, so it never shows.
                    vGradientR?.setVisibleIf {
                        scrollX < (vGridHeader.vArrowHeader.getChildAt(0)?.width ?: 0) - vGridHeader.vArrowHeader.width
                    }
                }
            }

            override fun onArrowScrollBegin() {
                bTouchDown = true
            }

            override fun onArrowScrollEnd() {
                // SCROLL_END reaches the timer at most once per scroll begin.
                if (bTouchDown) {
                    bTouchDown = false
                    startOrStopRealDataTimer(RealDataTimer.Event.SCROLL_END)
                }
            }
        })
        this.vGridHeader = vGridHeader

        vFixedRowLayout = LinearLayout(context)
        // The fixed-row area starts hidden with zero height and 1px bottom padding.
        vFixedRowLayout !!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
        vFixedRowLayout !!.orientation = LinearLayout.VERTICAL
        vFixedRowLayout !!.setPadding(0, 0, 0, 1)
        vFixedRowLayout !!.visibility = View.GONE

        val swipeRefreshLayout = SwipeRefreshLayout(context)
        vSwipeRefreshLayout = swipeRefreshLayout
        vSwipeRefreshLayout !!.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        vSwipeRefreshLayout?.setOnRefreshListener {
            clearGridDataD()
            // The spinner is cleared after pullToRefreshTimeout even if no data arrives. Data is
            // cleared before the refresh event goes out.
            swipeRefreshLayout.postDelayed( {
                clearGridRefreshingIndicatorD()
            }, gridAttribute.pullToRefreshTimeout )
            sendDataRefreshEvent()
        }

        val parser : XmlPullParser = context.getResources().getXml(R.xml.gridrecyclerview)
        var attributes : AttributeSet? = null
        try {
            // These calls advance to the root tag of gridrecyclerview so its attributes are read.
            // On failure, attributes stays null and the table is built without them.
            parser.next();
            parser.nextTag();
            attributes  = Xml.asAttributeSet(parser);
        } catch ( e: XmlPullParserException) {
            DLog.e(this, "initLayout() - exception during making recyclerview attribute - ${e.localizedMessage}");
        } catch ( e : Exception) {
            DLog.e(this, "initLayout() - exception during making recyclerview attribute - ${e.localizedMessage}");
        }

        vTableView = GridTableView(context, attributes)
        vTableView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Rows tracked for the previous table are dropped before a new one is created.
        activeTableRowMap.clear()
        // With no item animator, inserts, updates and removals show no animation.
        vTableView!!.itemAnimator = null
        vTableView!!.layoutManager = TableLayoutManager(vTableView!!.context)
        (vTableView!!.layoutManager as TableLayoutManager?)?.orientation = LinearLayoutManager.VERTICAL
        (vTableView!!.layoutManager as TableLayoutManager?)?.setVerticalScrolllEnabled(this.bVerticalScrollEnable)
        (vTableView!!.layoutManager as TableLayoutManager?)?.setSmoothScrollbarEnabled(true)

        val gd =  GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(-21846, -5592321)
        )
        gd.cornerRadius = 0f

        vTableView!!.setVerticalScrollBarEnabled(false)
        vTableView!!.isScrollbarFadingEnabled = true
        vTableView!!.addOnScrollListener(this.mTableViewScrollListener)
        // A second pointer is not dispatched to a different row.
        vTableView!!.isMotionEventSplittingEnabled = false
        vTableView!!.addItemDecoration(object: RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Without itemSpace, rows get no extra offsets.
                if (attrs().itemSpace!= null) {
                    val itemSpacePx = Util.convertDWidthHeightToPx(vTableView!!.context, DWidthHeight.createWithString(
                        attrs().itemSpace!!, DWidthHeight.UnitType.MATCH), 100) / 2
                    outRect.top = itemSpacePx
                    outRect.bottom = itemSpacePx
                }
            }

            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDrawOver(c, parent, state)
                val adapter = parent.adapter
                val tableAdapter = (if (adapter is TableAdapter) adapter else null) ?: return

                val stickyViewHolder = tableAdapter.stickyViewHolder
                if (stickyViewHolder == null) {
                    return
                }

                // The sticky row slides up as row 1 rises, but never past its height minus
                // stickyRowVisibleHeight. Example: height 100, visible 20; row 1 top at 30 gives
                // -70, and top at -50 gives -150, clamped to -80.
                val holder = parent.findViewHolderForAdapterPosition(1)
                var fixViewPos =
                    if (holder != null) {
                        var i = holder.itemView.top - stickyViewHolder.itemView.height
                        if (Math.abs(i) > stickyViewHolder.itemView.height - stickyRowVisibleHeight) {
                            i = -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)
                        }
                        i
                    } else if ((vTableView?.layoutManager as? TableLayoutManager)?.canScrollVertically() != true) {
                        0
                    } else {
                        -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)
                    }

                // Pinning applies only when row 0 is a sticky row.
                if (tableAdapter.isStickyView(0)) {
                    // The detached sticky view is attached to the base layout only when it reaches
                    // the collapsed offset. It then stays pinned there with stickyRowVisibleHeight
                    // showing.
                    if ( (tableAdapter .stickyView ?.parent ?: null) == null && fixViewPos == -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)) {
                        val param =
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stickyViewHolder.itemView.height)
                        param.setMargins(0, fixViewPos, 0, 0)
                        vBaseLayout!!.addView(tableAdapter.stickyView , param)
                    } else if ((tableAdapter.stickyView?.parent ?: null) != null && fixViewPos != -(stickyViewHolder.itemView.height - stickyRowVisibleHeight)) {
                        vTableView!!.post {
                            val stickyParent = tableAdapter.stickyView?.parent
                            if (stickyParent is ViewGroup) {
                                val vg = stickyParent
                                vg.layoutAnimation = null
                                vg.removeView(tableAdapter.stickyView )
                            }
                        }
                    }
                }
            }
        })
        vSwipeRefreshLayout?.addView(vTableView)
        this.realDataTimer = null
        // The grid is made clickable, so taps on empty areas are consumed here and do not reach
        // the parent.
        setOnClickListener {
            // do nothing
        }
    }

    /** Internal Use Method */
    fun initLayoutAddView() {
        // Add order sets z-order: the table is drawn over the fixed rows, the header over the
        // table, and the gradients on top. The no-data layout is added last, above all.
        vBaseLayout !!.removeAllViews()
        vFixedRowLayout?.let { vBaseLayout !!.addView(it) }
        vSwipeRefreshLayout?.let { vBaseLayout !!.addView(it) }
        vGridHeader?.let { vBaseLayout !!.addView(it) }
        vGradientL?.let { vBaseLayout !!.addView(it) }
        vGradientR?.let { vBaseLayout !!.addView(it) }
        initNoDataMsgLayout()
    }

    fun initNoDataMsgLayout() {
        // Old no-data views are detached and fields cleared first, so this can run repeatedly.
        vNoDataMsgLayout?.removeAllViews()
        vBaseLayout !!.removeView(vNoDataMsgLayout)
        vNoDataMsgLayout = null
        vNoDataMsgImage = null
        vNoDataMsgLabel1 = null
        vNoDataMsgLabel2 = null

        if (gridAttribute.usingNoDataImage) {
            //initialize no data msg layout
            val layout = FrameLayout(context)
            // The no-data layout is created only when usingNoDataImage is set.
            vBaseLayout !!.addView(layout)
            vNoDataMsgLayout = layout
            val image = DImage()
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val grdImage = gridAttribute.noDataImage
            if (grdImage != null) {
                image.setNoCacheD(true)
                image.setSrcD(grdImage.strImage)
            }
            layout.addView(image)
            vNoDataMsgImage = image

            run {
                val msg = gridAttribute.noDataMsgText1

                val label = if (msg != null) {
                    val label = DLabel()
                    label.setTextAlignD("center")
                    // The line limit equals the number of newline-separated lines, so "a\nb" gives
                    // 2.
                    label.setMaxLineD(msg.split("\n").size)
                    label.setTextD(msg)

                    val colorSize = gridAttribute.noDataMsgSizeColor1
                    // Element 0 is used as the font size and element 1 as the colour. Without this
                    // pair, the label is never added.
                    if (colorSize != null) {
                        label.setFontSizeD(colorSize[0])
                        label.setColorD(colorSize[1])

                        layout.addView(label)
                        vNoDataMsgLabel1 = label
                        label
                    } else {
                        null
                    }
                } else {
                    null
                }

                // An unused label leaves vNoDataMsgLabel1 null.
                if (label == null) {
                    layout.removeView(vNoDataMsgLabel1)
                    vNoDataMsgLabel1 = null
                }
            }

            run {
                val msg = gridAttribute.noDataMsgText2

                val label = if (msg != null) {
                    val label = DLabel()
                    label.setTextAlignD("center")
                    label.setMaxLineD(msg.split("\n").size)
                    label.setTextD(msg)

                    val colorSize = gridAttribute.noDataMsgSizeColor2
                    if (colorSize != null) {
                        label.setFontSizeD(colorSize[0])
                        label.setColorD(colorSize[1])

                        layout.addView(label)
                        vNoDataMsgLabel2 = label
                        label
                    } else {
                        null
                    }
                } else {
                    null
                }

                if (label == null) {
                    layout.removeView(vNoDataMsgLabel2)
                    vNoDataMsgLabel2 = null
                }
            }
            // The no-data layout starts hidden and is sized before it is first shown.
            vNoDataMsgLayout?.visibility = View.GONE
            resizeNoDataMsgLayout()
        }
    }

    /** Initializing RealDataTimer Object */
    fun initRealDatatimer() {
        realDataTimer = RealDataTimer()
        realDataTimer!!.setRealDataTimerListener(realTimerListener)
        if (realDataTimer != null) {
            // UPDATE_BY_KEY and INSERT_UPDATE get a keyed queue, while INSERT and UPDATE get a
            // plain queue. Other types create neither.
            when (gridAttribute.realtimeAttr.realtimeType) {
                DGridDef.RealtimeType.UPDATE_BY_KEY,
                DGridDef.RealtimeType.INSERT_UPDATE -> {
                    realDataKvQueue = RealDataTimer.KvQueue()
                }
                DGridDef.RealtimeType.INSERT ,
                DGridDef.RealtimeType.UPDATE -> {
                    realDataQueue = RealDataTimer.Queue()
                }
                else -> {}
            }
        }
    }

    fun initRealtimeInfo() {
        if (arrGidcInfo != null) {
            arrGidcInfo !!.clear()
        } else {
            arrGidcInfo = ArrayList<GidcInfo> ()
        }
        // The listener is detached before the timer is dropped, so the old timer no longer calls
        // back.
        realDataTimer?.setRealDataTimerListener(null)
        realDataTimer = null

        gridAttribute.realtimeAttr.gidcInfoList?.forEach(action = {
            if (it.size > 2) {
                val gidc: String = it[0]
                // An unparsable nid becomes 0 and an unparsable index becomes -1. Example:
                // ["G","3","1","x"] gives nid 3 and idx [1, -1].
                val nid: Int = it[1].toIntOrNull() ?: 0
                val idx: ArrayList<Int> = ((it.subList(2, it.size)).mapTo(ArrayList(), { it.toIntOrNull() ?: -1 }))
                addGidcInfo(gidc, nid, idx)
            }
        })
    }

}
