/*
 * Fits a WebView into the component protocol. The component's attribute state lives in the object
 * returned by attrs(). drawComponentD applies tag attributes first, then the component attributes
 * and background, and then the layout params. The enable and visibility setters write both attrs()
 * and the view, so the two agree. Clicks reach onClickD only while useClickEvent is true, and
 * attaching the view to a parent layout refreshes its layout params.
 */
package com.obvatro.component.basecomp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout

abstract class DBaseWebView : WebView, DCommonCompProtocol, View.OnClickListener {
    override var compParentLayout: DCommonLayoutProtocol? = null
    open var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    override fun getThemeD_2(): THEME_TYPE = themeType

    override fun setThemeD(type: THEME_TYPE) {
        themeType = type
    }
    /**
     * Setting this to true makes the view its own click listener. Setting it to false removes the
     * listener, so onClick stops being called at all.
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

    constructor(context: Context): this(context,null)
    constructor(context: Context, attrs: AttributeSet?): this(context,attrs,0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    override fun initComponent(vId: Int, cId: Int) {
        attrs().viewIdD = vId
        attrs().componentIdD = cId
    }

    override fun setCompId(id: Int) {
        attrs().componentIdD = id
    }

    override fun onClick(v: View?) {
        if (useClickEvent) {
            onClickD(v!!)
        }
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    override fun destroyComponent() {
        // Only the parent reference is cleared here; the click listener and attribute values stay
        // as they are.
        compParentLayout = null
    }

    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable
        isEnabled = enable
    }

    override fun setVisibleD(visible: Boolean) {
        attrs().visible = visible
        // GONE is used rather than INVISIBLE, so a hidden component also gives up its space in the
        // layout.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    open fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
    }

    override fun applyAttributes() {
        applyAttributesComponent();
        updateLayoutParams()
    }

    open fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        updateBackground()
    }

    /**
     * Does nothing while the view has no layout params. Div-specific values are written only for
     * DDivLayout.LayoutParams, but params of any type are reassigned.
     */
    fun updateLayoutParams() {
        val lp = layoutParams

        lp?.let {
            if (it is DDivLayout.LayoutParams) {
                compOp().updateDivLayoutParams(this)
            }
            // Re-apply the current params so the view relayouts with any updated values
            layoutParams = layoutParams
        }
    }
}
