/*
 * Base Android ViewGroup for components that keeps visibility, enabled state and ids in the object
 * from attrs() and hands attribute work to compOp(). drawComponentD applies tag attributes first,
 * then component attributes and the background, then layout params. A parent layout registers
 * itself through onAddedLayout, which refreshes layout params, and destroyComponent clears that
 * reference. Clicks reach onClickD only while useClickEvent is true.
 */
package com.obvatro.component.basecomp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.obvatro.App
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout

abstract class DBaseViewGroupComponent @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attributeSet, defStyleAttr), DCommonCompProtocol, View.OnClickListener {

    /**
     * Builds the view with App.instance as its context and no attributes.
     */
    constructor() : this(App.instance)

    override var compParentLayout: DCommonLayoutProtocol? = null

    /**
     * Setting true makes the view its own click listener; setting false passes null, which removes
     * whatever listener was set, not just this one.
     */
    override var useClickEvent: Boolean = false
        set(value) {
            field = value
            if (value) {
                setOnClickListener(this)
            } else {
                setOnClickListener(null)
            }
        }

    open var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    override fun getThemeD_2(): THEME_TYPE = themeType

    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
    }

    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }

    open fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        updateBackground()
    }

    open fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
    }

    override fun destroyComponent() {
        compParentLayout = null
    }

    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    /**
     * Only attrs().visible decides the result, so it can disagree with visibility if that is
     * changed directly.
     */
    fun getDisplayD(): String {
        if (attrs().visible) {
            return "flex"
        }
        return "none"
    }

    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    override fun onClick(view: View?) {
        if (useClickEvent) {
            onClickD(view!!)
        }
    }

    override fun setCompId(id: Int) {
        attrs().componentIdD = id
    }

    /**
     * Only the exact string "flex" shows the view; any other value, such as "block", hides it with
     * GONE.
     */
    fun setDisplayD(_display: String) {
        attrs().visible = _display == "flex"
        visibility = if (_display == "flex") View.VISIBLE else View.GONE
    }

    /**
     * Only direct children are toggled; deeper descendants keep their own enabled state.
     */
    override fun setEnableD(enable: Boolean) {
        for (i in 0 until childCount) {
            getChildAt(i).isEnabled = enable
        }
        attrs().enable = enable
        isEnabled = enable
    }

    override fun setVisibleD(visible: Boolean) {
        attrs().visible = visible
        visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Does nothing until layout params exist, which is why onAddedLayout calls it again;
     * reassigning the same params makes the view request a new layout.
     */
    open fun updateLayoutParams() {
        layoutParams?.let { layoutParams ->
            if (layoutParams is DDivLayout.LayoutParams) {
                compOp().updateDivLayoutParams(this)
            }
            setLayoutParams(this.layoutParams)
        }
    }
}
