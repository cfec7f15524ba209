/*
 * Acts as the container component: it keeps a list of child components beside the Android child
 * views and passes theme, enable and destroy calls down to each child. Attribute values live in a
 * lazily made DDivAttributes. drawComponentD applies tag attributes first, then component
 * attributes, where the style's flex keywords are copied into attribute codes and pushed onto the
 * DDivLayout properties, and then layout params. The flexDirectionD, justifyContentD and
 * alignItemsD properties read and set single keywords the same way. Children can be reordered by
 * id without being removed from the layout.
 */
package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.obvatro.App
import com.obvatro.component.attributes.DDivAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DivCompOperator
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout

/**
 * The div component: a flex box (DDivLayout) that holds other components. Its style's flex
 * keywords (flexDirection, flexWrap, justifyContent, alignItems, alignContent) are turned into
 * DDivAttributes codes by DStyle and pushed onto the layout when the attributes are applied.
 */
open class DDiv @JvmOverloads constructor(
    context: Context = App.instance,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : DDivLayout(context, attrs, defStyleAttr), DCommonCompProtocol, DCommonLayoutProtocol,
    View.OnClickListener, View.OnTouchListener {

    override var compParentLayout: DCommonLayoutProtocol? = null

    override var useClickEvent: Boolean = false
        set(value) {
            field = value
            // Registers this view as its own click listener, or clears it, so onClick fires only
            // while the flag is on.
            setOnClickListener(if (value) this else null)
        }

    open var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    override val childComponents: ArrayList<DCommonCompProtocol> = ArrayList()

    private var mAttributes: DDivAttributes? = null

    /**
     * Made on first use, so every caller shares one DDivAttributes tied to this div.
     */
    override fun attrs(): DDivAttributes {
        if (mAttributes == null) {
            mAttributes = DDivAttributes(this)
        }
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator = DivCompOperator()

    /** Starts the div with its attributes' flex settings (column, wrap) on the layout. */
    fun initDDiv() {
        applyFlexAttributes()
    }

    var flexDirectionD: String
        get() = DStyle.convertFlexDirection(attrs().flexDirection)
        set(value) {
            // Stored first as the converted code and then copied onto the layout, so attrs and the
            // layout hold the same value.
            attrs().flexDirection = DStyle.convertFlexDirection(value)
            flexDirection = attrs().flexDirection
        }

    var justifyContentD: String
        get() = DStyle.convertJustifyContent(attrs().justifyContent)
        set(value) {
            attrs().justifyContent = DStyle.convertJustifyContent(value)
            justifyContent = attrs().justifyContent
        }

    var alignItemsD: String
        get() = DStyle.convertAlignItems(attrs().alignItems)
        set(value) {
            attrs().alignItems = DStyle.convertAlignItems(value)
            alignItems = attrs().alignItems
        }

    private fun applyFlexAttributes() {
        val attrs = attrs()
        // Only style keywords that are set replace the stored codes; unset ones keep their
        // previous value. All five codes are then pushed to the layout.
        attrs.style.flexDirectionD?.let { attrs.flexDirection = DStyle.convertFlexDirection(it) }
        attrs.style.flexWrapD?.let { attrs.flexWrap = DStyle.convertFlexWrap(it) }
        attrs.style.justifyContentD?.let { attrs.justifyContent = DStyle.convertJustifyContent(it) }
        attrs.style.alignItemsD?.let { attrs.alignItems = DStyle.convertAlignItems(it) }
        attrs.style.alignContentD?.let { attrs.alignContent = DStyle.convertAlignContent(it) }
        flexDirection = attrs.flexDirection
        flexWrap = attrs.flexWrap
        justifyContent = attrs.justifyContent
        alignItems = attrs.alignItems
        alignContent = attrs.alignContent
    }

    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }

    open fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        applyFlexAttributes()
        updateBackground()
    }

    open fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
    }

    open fun updateLayoutParams() {
        // Nothing happens before the div has layout params. Assigning the same object back makes
        // the view request a new layout with the updated values.
        layoutParams?.let {
            if (it is DDivLayout.LayoutParams) {
                compOp().updateDivLayoutParams(this)
            }
            layoutParams = it
        }
    }

    override fun addComponent(comp: DCommonCompProtocol) {
        childComponents.add(comp)
        val view = comp as View
        // Each component must be a View. Children without flex params get WRAP_CONTENT DDivLayout
        // params before being added, and onAddedLayout runs after addView with this div as the
        // parent.
        if (view.layoutParams !is DDivLayout.LayoutParams) {
            view.layoutParams = DDivLayout.LayoutParams(DDivLayout.LayoutParams.WRAP_CONTENT, DDivLayout.LayoutParams.WRAP_CONTENT)
        }
        addView(view)
        comp.onAddedLayout(this)
    }

    /** Hears each change of the div's size. */
    interface ResizeListener {
        fun onResize()
    }

    private var resizeListener: ResizeListener? = null

    fun setResizeListener(_listener: ResizeListener?) {
        resizeListener = _listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The listener runs after the view already has its new size.
        resizeListener?.onResize()
    }

    /** Takes the children's views off the layout; the caller destroys and drops the components. */
    fun removeAllComponent() {
        // removeAllViews doesn't go through the removeView override, so childComponents keeps its
        // entries here.
        removeAllViews()
    }

    override fun removeView(view: View?) {
        // Keeps childComponents in step with the views. A view that isn't a component removes
        // nothing from the list.
        childComponents.remove(view as? DCommonCompProtocol)
        super.removeView(view)
    }

    /** Moves the child components named by id, in the given order, ahead of the others. */
    fun setOrderChangeViewD(_ids: Array<String>) {
        // Ids with no matching child are skipped. Example: children [A, B, C] with ids ["C", "A"]
        // first move C to index 0, giving [C, A, B], and then A to index 1, leaving [C, A, B].
        val named = _ids.mapNotNull { id -> childComponents.firstOrNull { it.getIdD() == id } }
        named.forEachIndexed { i, comp ->
            val view = comp as View
            // Detaching and attaching move the view without the full remove and add path, and the
            // list is reordered to match.
            detachViewFromParent(view)
            attachViewToParent(view, i, view.layoutParams)
            childComponents.remove(comp)
            childComponents.add(i, comp)
        }
        // Detaching and attaching don't request layout themselves, so layout and drawing are
        // requested here.
        invalidateDrawingOrder()
    }

    override fun invalidateDrawingOrder() {
        requestLayout()
        invalidate()
    }

    override fun getThemeD_2(): THEME_TYPE = themeType

    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
        // Each child gets the same theme, so nested divs pass it further down.
        for (child in childComponents) {
            child.setThemeD(type)
        }
    }

    override fun initComponent(_id: Int, _viewIdD: Int) {
        attrs().viewIdD = _id
        attrs().componentIdD = _viewIdD
    }

    override fun setCompId(_id: Int) {
        attrs().componentIdD = _id
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    override fun setVisibleD(_visible: Boolean) {
        attrs().visible = _visible
        visibility = if (_visible) VISIBLE else GONE
    }

    override fun setEnableD(_enable: Boolean) {
        // Children are set before the div itself.
        for (child in childComponents) {
            child.setEnableD(_enable)
        }
        attrs().enable = _enable
        isEnabled = _enable
    }

    override fun destroyComponent() {
        // Children are destroyed but stay in childComponents and in the layout.
        for (child in childComponents) {
            child.destroyComponent()
        }
        compParentLayout = null
    }

    override fun onClick(v: View?) {
        if (useClickEvent && v != null) {
            onClickD(v)
        }
    }

    /**
     * Returns false, so when used as a touch listener it never consumes events.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false

    /** Set by DPopup for dim touch: the div then consumes no touch, so it reaches the views below. */
    var passTouchEvent: Boolean = false

    /**
     * With passTouchEvent set, the div reports touches as unhandled so they fall through to views
     * below. Otherwise normal View handling applies, including clicks.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = if (passTouchEvent) false else super.onTouchEvent(event)
}
