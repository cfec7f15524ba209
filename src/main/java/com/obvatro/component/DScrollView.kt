/*
 * Wraps one DDiv in a vertical scroll view and forwards the layout calls for children (adding,
 * listing, ordering, theming, enabling, destroying) to that div while keeping its own scroll-view
 * attributes. Drawing runs drawComponentD, which applies the tag attributes through a
 * ScrollViewOperator and then applyAttributes; applyAttributes runs again when the view joins a
 * parent layout. Two helpers find a direct child of the div by id: one reports its frame in dp,
 * the other scrolls to it. Scroll offsets reach the core only after setUseOnScrollD(true) and
 * while viewIdD is above -1.
 */
package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DScrollViewAttributes
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.ScrollViewOperator
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.scrollview.DVerticalScrollView
import org.json.JSONObject

/**
 * The scroll view component: a vertical scroll view whose one child is a column div holding the
 * components the engine adds. With useOnScroll set, each scroll position change is sent to the
 * core as "onScroll" with the offset in dp.
 */
open class DScrollView @JvmOverloads constructor(
    context: Context = App.instance,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DVerticalScrollView(context, attrs, defStyleAttr), DCommonCompProtocol, DCommonLayoutProtocol, View.OnClickListener {

    /**
     * Set by onAddedLayout and cleared by destroyComponent.
     */
    override var compParentLayout: DCommonLayoutProtocol? = null

    override var useClickEvent: Boolean = false
        set(value) {
            field = value
            // The view itself is the listener while click events are on; null removes it when they
            // are off.
            setOnClickListener(if (value) this else null)
        }

    var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    private var useOnScroll = false

    /** The div that holds the scrolled components. */
    val contentDiv: DDiv = DDiv(context)

    override val childComponents: ArrayList<DCommonCompProtocol> get() = contentDiv.childComponents

    private var mAttributes: DScrollViewAttributes? = null

    init {
        contentDiv.initDDiv()
        // Full width but wrap-content height, so the div can grow taller than the viewport and be
        // scrolled.
        addView(contentDiv, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun attrs(): DScrollViewAttributes {
        if (mAttributes == null) {
            mAttributes = DScrollViewAttributes(this)
        }
        return mAttributes!!
    }

    /**
     * Each call builds a new ScrollViewOperator.
     */
    override fun compOp(): BaseCompOperator = ScrollViewOperator()

    override fun drawComponentD() {
        compOp().applyTagAttributes(this)
        applyAttributes()
    }

    override fun applyAttributes() {
        compOp().applyAttributesComponent(this)
        isVerticalScrollBarEnabled = attrs().showScrollbar
        updateBackground()
        layoutParams?.let {
            if (it is DDivLayout.LayoutParams) compOp().updateDivLayoutParams(this)
            // Assigning the params back, even the same object, makes the view request a new
            // layout; only DDivLayout params are first updated by the operator.
            layoutParams = it
        }
    }

    override fun addComponent(comp: DCommonCompProtocol) {
        contentDiv.addComponent(comp)
    }

    override fun invalidateDrawingOrder() {
        contentDiv.invalidateDrawingOrder()
    }

    fun onDeleteComponent(comp: DCommonCompProtocol) {
        contentDiv.removeView(comp as View)
    }

    override fun getThemeD_2(): THEME_TYPE = themeType

    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
        contentDiv.setThemeD(type)
    }

    override fun initComponent(_id: Int, _viewIdD: Int) {
        // The arguments cross over: _id is stored as viewIdD and _viewIdD as componentIdD.
        attrs().viewIdD = _id
        attrs().componentIdD = _viewIdD
    }

    override fun setCompId(_id: Int) {
        attrs().componentIdD = _id
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        applyAttributes()
    }

    override fun setVisibleD(_visible: Boolean) {
        attrs().visible = _visible
        // GONE, not INVISIBLE, so a hidden scroll view takes no space.
        visibility = if (_visible) VISIBLE else GONE
    }

    override fun setEnableD(_enable: Boolean) {
        attrs().enable = _enable
        contentDiv.setEnableD(_enable)
        isEnabled = _enable
    }

    override fun destroyComponent() {
        contentDiv.destroyComponent()
        compParentLayout = null
    }

    override fun updateViewD() {
        contentDiv.requestLayout()
        requestLayout()
    }

    override fun onClick(v: View) {
        if (useClickEvent) onClickD(v)
    }

    fun setCenterPosD(_center: Boolean) {
        attrs().centerPos = _center
    }

    fun setUseOnScrollD(_use: Boolean) {
        useOnScroll = _use
    }

    private fun findComponent(id: String): View? =
        childComponents.firstOrNull { it.getIdD() == id } as? View

    /** The rect (dp) of the child component with the given id, relative to the scrolled content. */
    fun getScrollRectD(_id: String): String {
        // An unknown id gives an empty string. Position is the child's left and top inside the
        // scrolled div, so it does not change with scrolling; x and y are put as strings, width
        // and height as numbers.
        val view = findComponent(_id) ?: return ""
        val json = JSONObject()
        json.put("fX", Util.px2dp(context, view.left.toFloat()).toString())
        json.put("fY", Util.px2dp(context, view.top.toFloat()).toString())
        json.put("fWidth", Util.px2dp(context, view.width.toFloat()))
        json.put("fHeight", Util.px2dp(context, view.height.toFloat()))
        return json.toString()
    }

    /** Scrolls so that the child component with the given id sits _offset below the top. */
    @JvmOverloads
    fun setScrollFrameOffsetD(_id: String, _offset: String, _animated: Boolean = false) {
        val view = findComponent(_id) ?: return
        // An offset that does not parse counts as 0. With the child's top at 500 px and an offset
        // of 40 px, the view scrolls to 460; an offset above the top clamps the target to 0.
        val offset = DValue.createWithString(_offset)?.let { Util.htmlValueToIntPx(context, it, this) } ?: 0
        val y = (view.top - offset).coerceAtLeast(0)
        if (_animated) smoothScrollTo(0, y) else scrollTo(0, y)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // t is the new vertical offset in px, sent in dp under scrollY.
        if (useOnScroll && attrs().viewIdD > -1) {
            val json = JSONObject().put("scrollY", Util.px2dp(context, t.toFloat()))
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onScroll", json.toString(), attrs().tagId)
        }
    }
}
