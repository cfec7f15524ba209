/*
 * Builds a tab bar view that stacks a horizontally scrolling strip of DTab items (tabScroll) and a
 * paged content area (content), and keeps the selected tab, the shown page and the strip's scroll
 * position in step. Tabs arrive one by one through addComponent/addTabItem, or in bulk from a
 * template tab through baseTabListD. The script-facing D getters and setters read and write one
 * DTabbarAttributes object and then push the change into the two children. applyTagAttributes
 * turns string attributes into typed values and applyAttributes applies them, and drawComponentD
 * runs both in that order. Tab clicks, content page moves and programmatic selection all go
 * through onClickTab or selectedItemIndexFnc, which update selection and can report onTabChanged
 * through Util.callCoreMethod.
 */
package com.obvatro.component

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DTabbarAttributes
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCompDesign
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.common.type.TopBottom
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.tab.DTabContentScroll
import com.obvatro.component.tab.DTabScroll
import com.obvatro.component.tab.DTabScrollView
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The view holds exactly two children, added in the constructor: tabScroll at index 0 and content
 * at index 1. It lays them out itself in onMeasure and onLayout, and it also acts as its own click
 * listener when useClickEvent is on.
 */
@SuppressLint("ViewConstructor")
class DTabbar: ViewGroup, DCommonCompProtocol, DCommonLayoutProtocol, View.OnClickListener {

    //region Member Variables
    private val compOp: BaseCompOperator = BaseCompOperator()
    /**
     * Created lazily by attrs(), so callers never see null through attrs().
     */
    private var mAttributes: DTabbarAttributes? = null
    /**
     * Divider images created by addLineDimage; the list size caps how many dividers are added, and
     * applyAttributesComponent clears it so the cap starts again.
     */
    private var lineImageList: ArrayList<DImage> = ArrayList()
    /**
     * Tabs in display order; most loops cast every entry to DTab, so only DTab instances are
     * expected here.
     */
    override var childComponents: ArrayList<DCommonCompProtocol> = ArrayList()
    /**
     * The paged area under or above the tabs; its page moves feed back into tab selection through
     * the listener set in the constructor.
     */
    internal val content: DTabContentScroll
    /**
     * One text per tab in tab order; addTabItem appends "" when a tab has no text, and
     * baseTabListD and setTextListD replace it.
     */
    private var textList: ArrayList<String> = ArrayList()
    /**
     * Left and right padding copied from the most recently added DTab; baseTabListD writes them
     * into every tab it builds or reuses.
     */
    private var tabPaddingLeft: String = "0px"
    private var tabPaddingRight: String? = null

    //탭 패딩 재계산 기준이 되는 화면 크기
    private var resizeBaseWidth = -1
    /**
     * Frame size recorded when baseTabListD sets the first-tab padding; -1 means it was never
     * recorded, and onLayout then skips the padding recalculation.
     */
    private var resizeBaseHeight = -1

    /**
     * Scrolling strip of tab views, divider views and arrow images.
     */
    internal val tabScroll: DTabScroll
    /**
     * Created once by initLinePaint and reused; it stays null until a line color has been set, and
     * onDraw then draws nothing.
     */
    private var linePaint: Paint? = null

    /**
     * Pixel width of the bar, refreshed by updateLayoutParams from the width attribute and the
     * current view width.
     */
    private var widthTabBarPx = 0

    /**
     * Set by baseTabListD and never cleared; in this mode selection only restyles the tabs and
     * does not move content pages.
     */
    private var isMainMenuTab = false

    /**
     * Template tab cached from the first child; new tabs made by baseTabListD copy its design.
     */
    private var tabDesignInstance: DTab? = null
    /**
     * The setter registers or removes this view as its own click listener, so setting the flag is
     * what turns view clicks on or off.
     */
    override var useClickEvent: Boolean = false
        set(value) {
            field = value
            if (useClickEvent) {
                this.setOnClickListener(this)
            } else {
                this.setOnClickListener(null)
            }
        }

    /**
     * Parent layout, set by onAddedLayout.
     */
    override var compParentLayout: DCommonLayoutProtocol? = null

    /**
     * Not null; the constructor sets it to DEFAULT.
     */
    var themeType: THEME_TYPE

    override fun getThemeD_2(): THEME_TYPE = themeType

    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
    }

    /**
     * Creation time passed to Util.needToRefresh, which decides whether onMeasure and onLayout do
     * their work.
     */
    private var createTimeMillis = 0L
    /**
     * When true, the next sendScriptEventOnTabChanged call with a valid view id sends nothing and
     * clears the flag.
     */
    private var noEvent = false

    //endregion

    //region Constructor Functions
    constructor() : this(App.globalState.mainActivity)
    /**
     * Forwards with null attributes; the no-argument constructor above uses the app's main
     * activity as context.
     */
    constructor(context: Context) : this(context, null)
    /**
     * The bar defaults to match-parent width and wrap-content height; these attributes decide its
     * size until tag attributes override them.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {
        attrs().width = DWidthHeight(DWidthHeight.UnitType.MATCH, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        // tabScroll must be added before content so that child index 0 is the strip and index 1 is
        // the page area.
        tabScroll = DTabScroll(this.context)
        addView(tabScroll, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        content = DTabContentScroll(this.context)
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Content page events drive the tab strip: a finished page move selects that tab, and a
        // drag scrolls the strip in proportion to the drag.
        content.setOnPageMovedListener(object : DTabContentScroll.OnPageMovedListener {
            override fun onPageMoved(index: Int) {
                DLog.e(this@DTabbar, "DTabbar content.setOnPageMovedListener index : $index")
                // Selecting here keeps the tab state in step after a swipe; see
                // selectedItemIndexFnc for what each mode does.
                selectedItemIndexFnc(index)
            }

            override fun onPageScrolled(pageIndex: Int, positionOffset: Float) {
                // Only a user drag moves the strip; page scrolls from code leave the strip where
                // it is.
                if (content.isDragging()) {
                    val left = tabScroll.getScrollView().getLeftPosition()
                    val right = tabScroll.getScrollView().getRightPosition()
                    // Distance between the scroll view's right and left positions, widened below
                    // by the selected tab's width to give the full span the strip may travel.
                    var maxScroll = right - left
                    DLog.e(this@DTabbar, "onPageScrolled maxScroll0 : $left $right $maxScroll")

                    val selectedTabItem = tabScroll.getTabItemAt(attrs().selectedItemIndex)
                    maxScroll += selectedTabItem.measuredWidth
                    DLog.e(this@DTabbar, "onPageScrolled maxScroll1 : $maxScroll")
                    val scrollLeft = tabScroll.getScrollView().getScrollX()
                    DLog.e(this@DTabbar, "onPageScrolled scrollLeft : $scrollLeft")
                    // Turns the offset into a 0..1 fraction: a positive offset is used as is, and
                    // a negative one is shifted up by 1. Example: 0.25 stays 0.25, -0.25 becomes
                    // 0.75, and 0 becomes 1.
                    val progress = if (positionOffset > 0) positionOffset else (positionOffset + 1)
                    // Example: left 100 and right 400 give 300, a 120px selected tab makes 420,
                    // progress 0.25 gives 105, and a current scrollX of 50 scrolls to 155.
                    val curTabOffset = maxScroll * progress
                    DLog.e(this@DTabbar, "onPageScrolled positionOffset : $positionOffset")
                    DLog.e(this@DTabbar, "onPageScrolled progress : $progress")
                    DLog.e(this@DTabbar, "onPageScrolled curTabOffset : $curTabOffset")
                    tabScroll.scrollTo((scrollLeft + curTabOffset).toInt(), 0)
                    DLog.e(this@DTabbar, "onPageScrolled scrollTo : ${scrollLeft + curTabOffset}")
                }
            }

            override fun onPageScrollStarted() {
                tabScroll.onContentPageScrollStarted()
            }

            override fun onPageScrollStopped() {
                tabScroll.onContentPageScrollStopped()
            }

            override fun onPageTouched(isTouched: Boolean) {
                tabScroll.onContentPageTouched(isTouched)
            }
        })
        // The scroll view's tab paging is set up once here, before the flick listener is attached.
        tabScroll.getScrollView().initTabPage()

        tabScroll.getScrollView().onFlickingEvent = DTabbarFlickingListener(this)
        // themeType has no initializer, so the constructor has to assign it.
        themeType = THEME_TYPE.DEFAULT
        createTimeMillis = System.currentTimeMillis()
    }
    /**
     * Adds one divider image only when lineImage is non-blank and fewer than count - 1 dividers
     * exist, so 4 tabs get at most 3 dividers. Returns null when no divider is added, and callers
     * then skip it.
     */
    private fun addLineDimage(): DImage? {
        val attr = attrs()
        val image = DImage()
        val lineImage = attr.lineImage
        if (lineImage != null && lineImage.isNotBlank()) {
            // Counts against lineImageList, which applyAttributesComponent clears, so tabs added
            // after that can receive dividers again.
            if (lineImageList.size < attr.count - 1) {
                image.setImageDrawable(
                    DResourceManager.getImageResource(
                        attr.lineImage,
                        attr.bgNinePatch
                    )
                )
                image.setWidthD(attrs().lineImageWidth.orgString)
                image.setHeightD(attrs().lineImageHeight.orgString)
                image.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                lineImageList.add(image)
                return image
            }
        }
        return null
    }
    /**
     * Applies typed attributes to both children: how many tabs fit per page, fixed or free
     * scrolling, swipe, the starting page, the arrow images and the paging mode.
     */
    private fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        val attr = attrs()

        tabScroll.setOnePageItemCount(attr.screenShowCount)

        if (attr.screenAutoSize) {
            tabScroll.setFixedScroll(true)
        } else {
            tabScroll.setFixedScroll(false)
        }

        content.setSwipeEnable(attr.swipeEnable)
        // The content starts on the selected tab's page so the page and the highlighted tab agree.
        content.selectedPageIndex = attr.selectedItemIndex
        tabScroll.loadArrowImage(
            attr.arrowLeftImage,
            attr.arrowRightImage,
            attr.arrowImageWidth,
            attr.arrowImageHeight,
            attr.arrowImageMargin,
            false
        )
        updateBackground()
        lineImageList.clear()

        tabScroll.updateScrollview()

        // Dynamic width switches the scroll view to dynamic-width scrolling and always turns tab
        // paging off; otherwise paging follows isPagging.
        if (attrs().dynamicWidth) {
            tabScroll.getScrollView().setDynamicWidthScroll()
            tabScroll.getScrollView().isTabPagingMode = false
        } else {
            tabScroll.getScrollView().isTabPagingMode = attrs().isPagging
        }
    }
    /**
     * Uses the first child as the template when it is a DTab, and keeps it cached so later calls
     * still work if the child list changes. With no template an empty DCompDesign is returned.
     */
    private fun createTabDesign(): DCompDesign {
        (childComponents.getOrNull(0) as? DTab)?.let { this.tabDesignInstance = it }
        return tabDesignInstance?.let { DCompDesign.createCompDesign(it) } ?: DCompDesign()
    }
    private fun createTabView(design: DCompDesign): DTab {
        return design.makeComponent() as DTab
    }
    /**
     * Stroke width is set before the color, so an unparsable color is logged and keeps the old
     * color but the new width. Color.parseColor throws on a bad string, and the catch absorbs
     * that.
     */
    private fun initLinePaint() {
        try {
            linePaint = linePaint ?: Paint().apply { style = Paint.Style.STROKE }
            linePaint?.strokeWidth = Util.convertDValueToPx(this.context, attrs().lineWidth, 0).toFloat()
            linePaint?.color = Color.parseColor(attrs().lineColor)
        } catch (e: Throwable) {
            DLog.e(this, "DTab initLinePaint : " + e.message)
        }
    }
    private fun removeAllTab() {
        tabScroll.clearSubView()
        childComponents.clear()
    }
    private fun removeUnusedTab() {
        var childIndex = tabScroll.subViewCount() - 1
        val noUseIndex = textList.size
        if (noUseIndex <= childIndex) {
            for (i in childIndex downTo noUseIndex) {
                tabScroll.clearSubViewAtIndex(i)
                removeTabItem(i)
            }
        }
        if (childComponents.size > textList.size) {
            childComponents = childComponents.subList(0, textList.size) as ArrayList<DCommonCompProtocol>
        }
    }
    /**
     * Sends onTabChanged with the index as a string only when the view id is non-negative. If
     * noEvent is set, this call is swallowed and the flag is cleared; with a negative view id
     * nothing happens and the flag is left as it is.
     */
    internal fun sendScriptEventOnTabChanged(index: Int) {
        val param = JSONObject()
        param.put("iIndex", index.toString())
        if (attrs().viewIdD > -1) {
            if (!noEvent) {
                Util.callCoreMethod(
                    attrs().viewIdD,
                    attrs().componentIdD,
                    "onTabChanged",
                    param.toString(),
                    attrs().tagId
                )
                return
            }
            noEvent = false
        }
    }
    /**
     * Does nothing until layout params exist. Div layout params are refreshed first, then the
     * pixel width is recomputed.
     */
    private fun updateLayoutParams() {
        val params = layoutParams
        if (params != null) {
            if (params is DDivLayout.LayoutParams) {
                compOp.updateDivLayoutParams(this)
            }
            widthTabBarPx = Util.convertDWidthHeightToPx(this.context, attrs().width, this.width)
            // Assigning the same params back makes the view request a new layout.
            this.layoutParams = this.layoutParams
        }
    }
    //endregion

    //region Override Functions
    override fun onClick(v: View?) {
        if (this.useClickEvent) {
            onClickD(v!!)
        }
    }
    /**
     * Accepts only DTab; anything else is ignored.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        if (_comp is DTab) {
            if(attrs().dynamicWidth) {
                // Clearing the minimum text width lets a dynamic-width tab size itself to its
                // text.
                _comp.minTextWidth = ""
            }
            addTabItem(_comp)
            // The last added tab's paddings are the ones baseTabListD later copies into all tabs;
            // a missing value becomes "0".
            tabPaddingLeft = _comp.attrs().style.paddingLeftD ?: "0"
            tabPaddingRight = _comp.attrs().style.paddingRightD ?: "0"
            // After addTabItem the new tab's index is count - 1, so this marks it selected when it
            // sits at selectedItemIndex.
            if (attrs().selectedItemIndex == childComponents.count()-1){
                _comp.selectedState = true
            }
        }
    }
    /**
     * applyAttributesComponent must run before updateLayoutParams so the width used there already
     * reflects the applied attributes.
     */
    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }
    /**
     * Creates the attributes on first use and returns the same instance afterwards.
     */
    override fun attrs(): DTabbarAttributes {
        mAttributes = mAttributes ?: DTabbarAttributes()
        return mAttributes!!
    }
    override fun compOp(): BaseCompOperator {
        return compOp
    }
    override fun drawComponentD() {
        // Tag strings are converted first so that applyAttributes works on the updated typed
        // values.
        applyTagAttributes()
        applyAttributes()
    }
    override val attributesD: DTabbarAttributes get() {
        return attrs()
    }
    override fun initComponent(_vid: Int, _cid: Int) {
        attrs().viewIdD = _vid
        attrs().componentIdD = _cid
    }
    override fun invalidateDrawingOrder() {
    }
    /**
     * Records the parent and recomputes layout params, which in turn requests a layout.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }
    /**
     * With dynamic width, the strip is scrolled back to the selected tab after a rotation;
     * setScrollIndexD adds a further 100ms delay.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (attrs().dynamicWidth) {
            App.instance.coroutineScope!!.launch {
                setScrollIndexD(attrs().selectedItemIndex)
            }
        }
    }
    /**
     * Draws a horizontal line from x 0 to the view width. Its y is the tab strip height minus half
     * the stroke width, so the whole stroke stays inside the strip.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (attrs().lineColor.isNotEmpty()) {
            val startX = 0f
            val startY = this.width.toFloat()

            //DTab 의 height 에 따라서 line 이 보이기 때문에 DTab 의 height 에 따라서 위치가 달라야함.
            val stopX = this.tabScroll.height.toFloat()-(Util.convertDValueToPx(this.context, attrs().lineWidth, 0).toFloat())/2


            linePaint?.let { canvas.drawLine(startX, stopX, startY, stopX, it) }
        }
    }
    /**
     * Skipped when Util.needToRefresh says no refresh is needed, or for view id 0 while the main
     * activity is in its pre-orientation landscape state; onMeasure uses the same two checks.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (!Util.needToRefresh(attrs().viewIdD, createTimeMillis, attrs().forceRefresh)) return

        if (App.globalState.mainActivity.isLandPreOrientation && attrs().viewIdD == 0) return

        val w = r - l

        // Left and right tab insets fall back to tabPadding when their own value is 0 or less.
        // Example: tabPadding 10, left 0 and right 4 give left 10 and right 4, and the right inset
        // is then stored back into tabPadding.
        var tabPadding = Util.convertDValueToPx(this.context, attrs().tabPadding, 0)
        var tabLeftPadding = Util.convertDValueToPx(this.context, attrs().tabLeftPadding, 0)
        var tabRightPadding = Util.convertDValueToPx(this.context, attrs().tabRightPadding, 0)
        tabLeftPadding = if (tabLeftPadding > 0) tabLeftPadding else tabPadding
        tabRightPadding = if (tabRightPadding > 0) tabRightPadding else tabPadding
        tabPadding = tabRightPadding
        val contentPadding = Util.convertDValueToPx(this.context, attrs().contentsPadding, 0)

        // With BOTTOM the strip sits at y 0 and the content below it; otherwise the content comes
        // first and the strip sits below it. The content is inset by contentPadding on both sides.
        if (attrs().divPosition == TopBottom.BOTTOM) {
            tabScroll.layout(tabLeftPadding, 0, w - tabPadding, tabScroll.measuredHeight)
            content.layout(contentPadding, tabScroll.measuredHeight, w - contentPadding, tabScroll.measuredHeight + content.measuredHeight)
        } else {
            tabScroll.layout(tabLeftPadding, content.measuredHeight, w - tabPadding, content.measuredHeight + tabScroll.measuredHeight)
            content.layout(contentPadding, 0, w - contentPadding, content.measuredHeight)
        }

        // Runs only after baseTabListD has recorded a frame size and that size has since changed;
        // it records the new size and recomputes the first-tab padding in pixels for the scroll
        // view.
        if (resizeBaseWidth >= 0 && resizeBaseHeight >= 0 && (resizeBaseWidth != GlobalHeader.frameWidthPx || resizeBaseHeight != GlobalHeader.frameHeightPx)) {
            resizeBaseWidth = GlobalHeader.frameWidthPx
            resizeBaseHeight = GlobalHeader.frameHeightPx

            tabScroll.getScrollView().tabPaddingLeft = 
                Util.convertDValueToPx(this.context, DValue.createWithString(mAttributes?.firstTabPadding?.orgString ?: "0px")!!, 0)
        }
    }
    /**
     * Children are measured only under the same refresh conditions as onLayout; super.onMeasure
     * always sets this view's own size from the specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (Util.needToRefresh(attrs().viewIdD, createTimeMillis, attrs().forceRefresh)
            && (!App.globalState.mainActivity.isLandPreOrientation || attrs().viewIdD != 0)) {
            val tabPadding = Util.convertDValueToPx(this.context, attrs().tabPadding, 0)
            var tabLeftPadding = Util.convertDValueToPx(this.context, attrs().tabLeftPadding, 0)
            var tabRightPadding = Util.convertDValueToPx(this.context, attrs().tabRightPadding, 0)
            tabLeftPadding = if (tabLeftPadding > 0) tabLeftPadding else tabPadding
            tabRightPadding = if (tabRightPadding > 0) tabRightPadding else tabPadding

            // MeasureSpec을 사용하여 width와 Mode 값을 얻어옵니다
            val widthSize = MeasureSpec.getSize(widthMeasureSpec)
            val widthSpec = MeasureSpec.getMode(widthMeasureSpec)
            // MeasureSpec을 사용하여 height와 Mode 값을 얻어옵니다.
            val heightSize = MeasureSpec.getSize(heightMeasureSpec)
            val heightSpec = MeasureSpec.getMode(heightMeasureSpec)
            val contentPadding = Util.convertDValueToPx(this.context, attrs().contentsPadding, 0)

            // Tab width is the given width minus both insets, never below 0. Example: 1080 wide
            // with insets of 20 and 20 gives 1040.
            val tabWidth = (widthSize - (tabLeftPadding + tabRightPadding)).coerceAtLeast(0)
            // An exact parent height becomes AT_MOST for the strip, so the tabs can be shorter
            // than the whole bar.
            val tabHeightSpec = if (heightSpec == MeasureSpec.EXACTLY) MeasureSpec.AT_MOST else heightSpec
            tabScroll.measure(
                MeasureSpec.makeMeasureSpec(tabWidth, widthSpec),
                MeasureSpec.makeMeasureSpec(heightSize, tabHeightSpec)
            )
            // The first measure gives the scroll view the strip width; the second measure runs
            // with that width already set.
            tabScroll.getScrollView().tabbarWidth = tabScroll.measuredWidth
            tabScroll.measure(
                MeasureSpec.makeMeasureSpec(tabWidth, widthSpec),
                MeasureSpec.makeMeasureSpec(heightSize, tabHeightSpec)
            )
            // Content gets the width minus contentPadding on both sides and the height left after
            // the strip. Example: 1080 and padding 10 give 1060, and a height of 1500 minus a
            // 120px strip gives 1380.
            val contentWidth = (widthSize - (contentPadding * 2)).coerceAtLeast(0)
            val contentHeight = (heightSize - tabScroll.measuredHeight).coerceAtLeast(0)
            content.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, widthSpec),
                MeasureSpec.makeMeasureSpec(contentHeight, heightSpec)
            )
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    /**
     * Detaches every child view and swaps in a new empty list before destroying the old
     * components, so destroyComponent never runs on the live list.
     */
    fun removeAllComponent() {
        this.removeAllViews()
        val comps = childComponents
        childComponents = ArrayList()
        for (comp in comps) {
            comp.destroyComponent()
        }
    }
    override fun setCompId(_cid: Int) {
        attrs().componentIdD = _cid
    }
    override fun setEnableD(_enable: Boolean) {
        attrs().enable = _enable
        isEnabled = _enable
    }
    /**
     * Keeps childComponents, the strip views and textList in the same order: the tab is added to
     * all three, plus a divider when addLineDimage allows one.
     */
    fun addTabItem(_comp: DCommonCompProtocol) {
        if (_comp is DTab) {
            childComponents.add(_comp)
            tabScroll.addTabItemView(_comp)
            addLineDimage()?.let { tabScroll.addTabItemLineView(it) }
            // The tab learns its parent before its tag attributes are applied.
            _comp.onAddedLayout(this)
            _comp.applyTagAttributes()
            _comp.attrs().text?.let { textList.add(it) } ?: run { textList.add("") }
        }
    }
    /**
     * Inserts each text at the same index, so the array ends up there in reverse order. Example:
     * inserting ["a","b"] at 0 into ["x"] gives ["b","a","x"].
     */
    fun appendTextListD(_idx: Int, _aTextList: Array<String>) {
        _aTextList.forEach { text ->
            textList.add(_idx, text)
        }
    }
    /**
     * Each typed attribute is overwritten only when its string form is present, so missing tags
     * keep earlier values. Sizes are parsed in HTML_PT units with a default of 0.
     */
    fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
        val attr = attrs()

        attr.countD?.let { attr.count = Util.convertStringToInt(attr.countD, 0)!! }
        attr.screenShowCountD?.let { attr.screenShowCount = Util.convertStringToInt(attr.screenShowCountD, 0)!! }
        attr.screenAutoSizeD?.let { attr.screenAutoSize = Util.convertStringToBoolean(attr.screenAutoSizeD, true) }
        attr.swipeEnableD?.let { attr.swipeEnable = Util.convertStringToBoolean(attr.swipeEnableD, true) }
        // An unknown position string falls back to BOTTOM.
        attr.divPositionD?.let { attr.divPosition = TopBottom.getType(it, TopBottom.BOTTOM)!! }
        attr.selectedItemIndexD?.let { attr.selectedItemIndex = Util.convertStringToInt(it, 0)!! }
        attr.arrowLeftImageD?.let { attr.arrowLeftImage = it }
        attr.arrowRightImageD?.let { attr.arrowRightImage = it }
        attr.arrowImageWidthD?.let { attr.arrowImageWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.arrowImageHeightD?.let { attr.arrowImageHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.arrowImageMarginD?.let { attr.arrowImageMargin = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.clickAlwaysD?.let { attr.clickAlways = Util.convertStringToBoolean(it, true) }
        attr.lineImageD?.let { attr.lineImage = it }
        attr.lineImageWidthD?.let { attr.lineImageWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.lineImageHeightD?.let { attr.lineImageHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        if (attr.infiniteScrollD != null) {
            val mode = Util.convertStringToBoolean(attr.infiniteScrollD, false);
            attr.infiniteScroll = mode;
        }
        if (attr.useScrollAnimationD != null) {
            val mode = Util.convertStringToBoolean(attr.useScrollAnimationD, false);
            attr.useScrollAnimation = mode;
        }
        if (attr.scrollAnimationDurationD != null) {
            val mode = Util.convertStringToInt(attr.scrollAnimationDurationD, 0);
            attr.scrollAnimationDuration = mode!!;
        }
        if (attr.scrollAnimationStartDelayD != null) {
            val mode = Util.convertStringToInt(attr.scrollAnimationStartDelayD, 0);
            attr.scrollAnimationStartDelay = mode!!;
        }

        attr.tabPaddingD?.let { attr.tabPadding = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.tabLeftPaddingD?.let { attr.tabLeftPadding = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.tabRightPaddingD?.let { attr.tabRightPadding = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.contentsPaddingD?.let { attr.contentsPadding = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        // lineWidth is parsed just before lineColor because initLinePaint, called with the color,
        // reads the width.
        attr.lineWidthD?.let{ attr.lineWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
        attr.lineColorD?.let{ attr.lineColor = it; initLinePaint() }
        attrs().isPaggingD?.let{ attrs().isPagging = Util.convertStringToBoolean(it, false) }
        attrs().dynamicWidthD?.let{ attrs().dynamicWidth = Util.convertStringToBoolean(it, false) }
        attrs().forceRefreshD?.let{ attrs().forceRefresh = Util.convertStringToBoolean(it, false) }
        attrs().disableExtraD?.let{ attrs().disableExtra = Util.convertStringToBoolean(it, false) }
    }
    /**
     * Each entry supplies a tab text at index 0 and a background image at index 1. Existing tabs
     * are reused by position and new ones are built from the template, so the tab count follows
     * the array.
     */
    fun baseTabListD(_arr: Array<Array<String>>) {
        isMainMenuTab = true
        val textArr = ArrayList<String>()

        for (item in _arr) {
            textArr.add(item[0])
        }

        val design = createTabDesign()
        for (i in 0 until textArr.size) {
            val tab: DTab
            // Reused tabs are shown again with the true flag; tabs past the new count are handled
            // by removeTabItemFrom after the loop.
            if (i < childComponents.size) {
                tab = childComponents[i] as DTab
                tabScroll.hideSubViewAtIndex(i, true)
            } else {
                tab = createTabView(design)
                childComponents.add(tab)
                tabScroll.addTabItemView(tab)
                addLineDimage()?.let { tabScroll.addTabItemLineView(it) }
                tab.onAddedLayout(this)
                // An empty width lets new tabs size themselves.
                tab.setWidthD("")
            }
            tab.attrs().viewIdD = attrs().viewIdD
            tab.attrs().tagId = attrs().tagId ?: ""
            tab.attrs().style.paddingLeftD = tabPaddingLeft
            tab.attrs().style.paddingRightD = tabPaddingRight

            if (i == 0) {
                // 첫 번째 탭: 첫 탭 패딩은 스크롤 컨테이너의 왼쪽 패딩으로 적용하고,
                // 탭의 왼쪽 패딩은 화면 비율 단위(vh/vw)로 다시 설정한다.
                val tabPaddingLeftPx = Util.convertDValueToPx(this.context, DValue.createWithString(mAttributes?.firstTabPadding?.orgString ?: "0px")!!, 0)
                // Example: firstTabPadding 24px and a tab left padding of 16px give a 24px scroll
                // view padding and a tab left padding of the 40px total, turned into vh in
                // landscape and vw otherwise.
                val tabPadding = Util.convertDValueToPx(this.context, DValue.createWithString(tab.attrs().style.paddingLeftD ?: "0px")!!, 0)
                tabScroll.getScrollView().tabPaddingLeft = tabPaddingLeftPx
                // Recording the frame size here lets onLayout recalculate the first padding after
                // the frame changes.
                resizeBaseWidth = GlobalHeader.frameWidthPx
                resizeBaseHeight = GlobalHeader.frameHeightPx

                tab.attrs().style.paddingLeftD = 
                    if(DDeviceManager.isLandscape()){ Util.convertPxToVh(tabPaddingLeftPx+tabPadding) }
                    else{ Util.convertPxToVw(tabPaddingLeftPx+tabPadding) }
            } else if (i == _arr.size-1) {
                tab.attrs().style.paddingRightD = mAttributes?.lastTabPadding?.orgString
            }

            tab.setTextD(textArr[i])
            tab.setBackgroundImageD(_arr[i][1])
            // Unless disableExtra is set, a tab's extra padding equals its text length in
            // characters, and an empty text gives 0.
            var tabExtra = if (!attrs().disableExtra && tab.attrs().text?.isNotEmpty() == true) tab.attrs().text!!.length else 0
            tab.extraPadding = tabExtra

            tab.drawComponentD()
        }
        // Leftover tabs are hidden, not removed, so childComponents can stay longer than textList.
        removeTabItemFrom(textArr.size)
        textList = textArr
        for (i in childComponents.indices) {
            (childComponents[i] as DTab).selectedState = i == attrs().selectedItemIndex
        }

        // The relayout is posted so it runs after the current pass and picks up the new padding
        // and text.
        post { requestLayout() }
    }
    fun getArrowImageHeightD(): String? {
        return attrs().arrowImageHeight.orgString
    }
    fun getArrowImageMarginD(): String? {
        return attrs().arrowImageMargin.orgString
    }
    fun getArrowImageWidthD(): String? {
        return attrs().arrowImageWidth.orgString
    }
    fun getArrowLeftImageD(): String? {
        return attrs().arrowLeftImage
    }
    fun getArrowRightImageD(): String? {
        return attrs().arrowRightImage
    }
    fun getClickAlwaysD(): String {
        return attrs().clickAlways.toString()
    }
    fun getContentsPaddingD(): String? {
        return attrs().contentsPadding.orgString
    }
    fun getCountD(): Int {
        return attrs().count
    }
    fun getDivPositionD(): String? {
        return attrs().divPosition.str
    }
    fun getIsPaggingD(): Boolean {
        return attrs().isPagging
    }
    fun getLineImageD(): String? {
        return attrs().lineImage
    }
    fun getLineImageHeightD(): String? {
        return attrs().lineImageHeight.orgString
    }
    fun getLineImageWidthD(): String? {
        return attrs().lineImageWidth.orgString
    }
    fun getLineWidthD(): String? {
        return attrs().lineWidth.orgString
    }
    fun getScreenAutoSizeD(): Boolean {
        return attrs().screenAutoSize
    }
    fun getScreenShowCountD(): Int {
        return attrs().screenShowCount
    }
    fun getSelectedItemIndexD(): Int {
        return attrs().selectedItemIndex
    }
    fun getSelectedLineColor(): String {
        return attrs().lineColor
    }
    fun getSwipeEnableD(): Boolean {
        return attrs().swipeEnable
    }
    fun getTabLeftPaddingD(): String? {
        return attrs().tabLeftPadding.orgString
    }
    fun getTabPaddingD(): String? {
        return attrs().tabPadding.orgString
    }
    fun getTabRightPaddingD(): String? {
        return attrs().tabRightPadding.orgString
    }
    /**
     * Counts only DTab entries and returns the count as a string.
     */
    fun getTextCoundD(): String {
        var count = 0
        for (i in childComponents.indices) {
            if (childComponents[i] is DTab) {
                count++
            }
        }
        return count.toString()
    }
    fun getTextListD(): Array<String> {
        val arr = ArrayList<String>()
        for (i in childComponents.indices) {
            if (childComponents[i] is DTab) {
                arr.add((childComponents[i] as DTab).text.toString())
            }
        }
        return arr.toTypedArray()
    }
    fun onAddTabDiv(_tab: DTab, _div: DDiv) {
        content.addPageView(_div)
    }
    /**
     * Clears noEvent first, so a click can always report. Unknown tabs (index below 0) are
     * ignored.
     */
    fun onClickTab(_tab: DTab) {
        noEvent = false
        val index = tabScroll.getTabItemIndex(_tab)
        if (index >= 0) {
            // A new index updates selection and the content page, and moves the page unless in
            // main-menu mode; clicking the selected tab again reports only when clickAlways is
            // set.
            if (attrs().selectedItemIndex != index) {
                attrs().selectedItemIndex = index
                for (i in childComponents.indices) {
                    (childComponents[i] as DTab).selectedState = i == index
                }
                content.selectedPageIndex = index

                if (!isMainMenuTab) {
                    content.movePage(index)
                }

                sendScriptEventOnTabChanged(index)
            } else {
                if (attrs().clickAlways) {
                    sendScriptEventOnTabChanged(attrs().selectedItemIndex)
                }
            }
        }
    }
    /**
     * Removes the tab from the list and its view from the strip at the same index, keeping both in
     * step.
     */
    fun removeTabItem(_idx: Int) {
        childComponents.removeAt(_idx)
        tabScroll.clearSubViewAtIndex(_idx)
    }

    /**
     * Walks from the last tab down to _start and hides each one with the false flag; nothing runs
     * when _start is past the end. The list itself is not shortened.
     */
    fun removeTabItemFrom(_start: Int) {
        for (i in (childComponents.size - 1) downTo _start) {
            tabScroll.hideSubViewAtIndex(i, false)
        }
    }

    /**
     * Each arrow setter stores one value and reloads both arrow images with all current arrow
     * values, then refreshes the background.
     */
    fun setArrowImageHeightD(_value: String) {
        attrs().arrowImageHeight = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    fun setArrowImageMarginD(_value: String) {
        attrs().arrowImageMargin = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    fun setArrowImageWidthD(_value: String) {
        attrs().arrowImageWidth = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    fun setArrowLeftImageD(_value: String) {
        attrs().arrowLeftImage = _value
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    fun setArrowRightImageD(_value: String) {
        attrs().arrowRightImage = _value
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    fun setClickAlwaysD(_value: Boolean) {
        attrs().clickAlways = _value
        updateBackground()
    }
    /**
     * A padding change affects only measure and layout, so a new layout is requested; the paint is
     * rebuilt too.
     */
    fun setContentsPaddingD(_lineWidth: String) {
        attrs().contentsPadding = DValue.createWithString(_lineWidth, DValue.UnitType.HTML_PT, 1f)
        initLinePaint()
        requestLayout()
    }
    fun setCountD(_count: Int) {
        attrs().count = _count
    }
    /**
     * An unknown position falls back to BOTTOM; the new order is used at the next layout.
     */
    fun setDivPositionD(_value: String) {
        attrs().divPosition = TopBottom.getType(_value, TopBottom.BOTTOM)!!
        updateBackground()
    }
    fun setIsPaggingD(_value: Boolean) {
        attrs().isPagging = _value
        tabScroll.getScrollView().isTabPagingMode = attrs().isPagging
    }
    /**
     * Only stores the value and refreshes the background; existing divider images are not rebuilt
     * here.
     */
    fun setLineImageD(_value: String) {
        attrs().lineImage = _value
        updateBackground()
    }
    fun setLineImageHeightD(_value: String) {
        attrs().lineImageHeight = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        updateBackground()
    }
    fun setLineImageWidthD(_value: String) {
        attrs().lineImageWidth = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
        updateBackground()
    }
    /**
     * Rebuilds the paint with the new stroke width; the current color is parsed again.
     */
    fun setLineWidthD(_lineWidth: String) {
        attrs().lineWidth = DValue.createWithString(_lineWidth, DValue.UnitType.HTML_PT, 1f)
        initLinePaint()
    }
    /**
     * Changes between fixed and free scrolling, then reapplies swipe, the starting page and the
     * arrows, and redraws the strip.
     */
    fun setScreenAutoSizeD(isAuto: Boolean) {
        attrs().screenAutoSize = isAuto

        if (attrs().screenAutoSize) {
            tabScroll.setFixedScroll(true)
        } else {
            tabScroll.setFixedScroll(false)
        }

        content.setSwipeEnable(attrs().swipeEnable)
        content.selectedPageIndex = attrs().selectedItemIndex
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )

        tabScroll.updateScrollview()
        tabScroll.invalidate()
        updateBackground()
    }
    fun setScreenShowCountD(_count: Int) {
        //표시할 탭 개수만큼 각 탭의 너비를 (탭바 너비 / 개수)로 설정하고, 나머지 탭의 너비는 0으로 설정한다.
        if (_count > 0) {
            // Example: a 1080px bar and a count of 3 give 360px to each of the first three tabs
            // and 0px to the rest. A count of 0 or below leaves tab widths alone, and before
            // layout this.width is 0, so every width would be 0.
            for (i in 0 until childComponents.size) {
                if (childComponents[i] is DTab) {
                    if(!attrs().disableExtra) {
                        (childComponents[i] as DTab).setUnusedChangeWidth(true)
                    }

                    if (_count > i) {
                        val width = this.width.toFloat() / _count
                        (childComponents[i] as DTab).attrs().width = DWidthHeight(DWidthHeight.UnitType.HTML_PX, width, "${width}px")
                    } else {
                        (childComponents[i] as DTab).attrs().width = DWidthHeight(DWidthHeight.UnitType.HTML_PX, 0f, "0px")
                    }
                }
            }
        }
        attrs().screenShowCount = _count

        tabScroll.setOnePageItemCount(_count)

        if (attrs().screenAutoSize) {
            tabScroll.setFixedScroll(true)
        } else {
            // Unlike applyAttributesComponent, this path passes a second true flag when fixed
            // scrolling is off.
            tabScroll.setFixedScroll(false, true)
        }

        content.setSwipeEnable(attrs().swipeEnable)
        content.selectedPageIndex = attrs().selectedItemIndex
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )

        tabScroll.updateScrollview()
        tabScroll.invalidate()
        updateBackground()
    }
    /**
     * -1 means no index and is ignored; otherwise the strip is moved 100ms later on the main
     * thread.
     */
    fun setScrollIndexD(_index: Int) {
        if (_index == -1) {
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({
            tabScroll.moveTab(_index, attrs().tagId)
        }, 100)
    }
    /**
     * Main-menu mode only changes the selected index and tab states. Swipe mode only schedules a
     * page move, with the index and states left as they are here. Otherwise the full selection is
     * applied and an event is sent.
     */
    fun selectedItemIndexFnc(_index: Int) {
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )

        if (isMainMenuTab) {
            attrs().selectedItemIndex = _index
            for (i in childComponents.indices) {
                (childComponents[i] as DTab).selectedState = i == _index
            }
        } else {
            if (attrs().swipeEnable) {
                // A content width of 0 means no layout yet, so the page move waits 200ms.
                val dley = if (this.content.width == 0) {
                    200L
                } else 0L

                App.globalState.mainHandler.postDelayed(
                    {
                        content.movePage(_index)
                    },
                    dley
                )

            } else {
                // The index is updated before the page is moved and the strip is told about it, so
                // both read the new value.
                attrs().selectedItemIndex = _index
                content.setSwipeEnable(attrs().swipeEnable)
                content.selectedPageIndex = attrs().selectedItemIndex
                for (i in childComponents.indices) {
                    (childComponents[i] as DTab).selectedState = i == _index
                }
                content.movePage(attrs().selectedItemIndex)
                tabScroll.updateScrollview()
                tabScroll.invalidate()
                updateBackground()
                content.stopScrolling()
                tabScroll.onContentItemMoved(attrs().selectedItemIndex)
                // This is the only branch that reports; noEvent decides whether it is sent.
                sendScriptEventOnTabChanged(attrs().selectedItemIndex)
            }
        }
    }
    fun setSelectedItemIndexD(_value: Int) {
        noEvent = false
        selectedItemIndexFnc(_value)
    }
    /**
     * The flag stays set until a later sendScriptEventOnTabChanged clears it; in main-menu or
     * swipe mode no such call happens here.
     */
    fun setSelectedItemIndexNoEventD(_value: Int) {
        noEvent = true
        selectedItemIndexFnc(_value)
    }
    fun setSelectedLineColorD(color: String) {
        attrs().lineColor = color
        initLinePaint()
    }
    fun setSwipeEnableD(_value: Boolean) {
        attrs().swipeEnable = _value
        content.setSwipeEnable(attrs().swipeEnable)
        content.selectedPageIndex = attrs().selectedItemIndex
        tabScroll.loadArrowImage(
            attrs().arrowLeftImage,
            attrs().arrowRightImage,
            attrs().arrowImageWidth,
            attrs().arrowImageHeight,
            attrs().arrowImageMargin,
            false
        )
        updateBackground()
    }
    /**
     * The three tab padding setters only store the value and rebuild the paint; the insets are
     * read again at the next measure and layout.
     */
    fun setTabLeftPaddingD(_padding: String) {
        attrs().tabLeftPadding = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 1f)
        initLinePaint()
    }
    fun setTabPaddingD(_padding: String) {
        attrs().tabPadding = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 1f)
        initLinePaint()
    }
    fun setTabRightPaddingD(_padding: String) {
        attrs().tabRightPadding = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 1f)
        initLinePaint()
    }
    /**
     * Expects every child of the scroll view's container to be a DTab, and sets the same color on
     * all of them.
     */
    fun setTextColorD(_color: String) {
        val lc: ViewGroup = tabScroll.getScrollView().container
        val count = lc.childCount
        for (i in 0 until count) {
            val v = lc.getChildAt(i)
            (v as DTab).setTextColor(Util.convertRGBAStringToARGBInt(_color))
        }
    }
    /**
     * Stores the color list string on each tab and reapplies its attributes so the colors take
     * effect.
     */
    fun setTextColorListD(_color: String) {
        val lc: ViewGroup = tabScroll.getScrollView().container
        val count = lc.childCount
        for (i in 0 until count) {
            val v = lc.getChildAt(i)
            (v as DTab).attrs().style.colorArray.colorArray = _color
            v.applyAttributesComponent()
        }
    }
    /**
     * Texts go to DTabs in order. Tabs past the array keep their text and are left out of
     * textList. Example: 4 tabs and 2 texts rename the first two, and textList holds 2 entries.
     */
    fun setTextListD(_arr: Array<String>) {
        textList.clear()
        var textIdx = 0
        for (i in childComponents.indices) {
            if (childComponents[i] is DTab) {
                if (textIdx < childComponents.size && textIdx < _arr.size) {
                    (childComponents[i] as DTab).setTextD(_arr[textIdx])
                    (childComponents[i] as DTab).invalidate()
                    textList.add(_arr[textIdx])
                }
                textIdx++
            }
        }
    }
    override fun setVisibleD(_value: Boolean) {
        attrs().visible = _value
        visibility = if (_value) VISIBLE else GONE
    }
    /**
     * Only acts when the visible page count differs. The first _count tabs get blank texts, and
     * pages below _count are shown while the rest are hidden. Example: a count of 2 with 5 pages
     * shows pages 0 and 1.
     */
    fun setVisibleTabCountD(_count: Int) {
        if (content.getVisiblePageCount() != _count) {
            val arr = Array(_count) { "" }
            setTextListD(arr)

            val totalPageCount = content.getTotalPageCount()
            for (page in 0 until totalPageCount) {
                content.setPageVisible(page, page < _count)
            }
            content.requestLayout()
        }
    }
    /**
     * _index works as a count: DTabs in positions below it are shown and the rest hidden. Does
     * nothing while screenAutoSize is on.
     */
    fun setVisibleTabD(_index: Int) {
        if (!attrs().screenAutoSize) {
            var textIdx = 0
            for (i in childComponents.indices) {
                if (childComponents[i] is DTab) {
                    childComponents[i].setVisibleD(textIdx < _index)
                    (childComponents[i] as DTab).invalidate()
                    textIdx++
                }
            }
        }
    }
    /**
     * Indexes at or past the end are skipped; other failures, such as a negative index or a
     * non-DTab entry, are caught and printed.
     */
    fun tabbarItemEnableD(_idx: Int, _type: Boolean) {
        if (_idx < childComponents.size)
        try {
            val dtab = childComponents[_idx] as DTab
            dtab.setEnableD(_type)
            dtab.updateBackground()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    //endregion
}
