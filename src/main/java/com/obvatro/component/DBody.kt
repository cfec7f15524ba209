/*
 * Handles touches on a container: when a finger lifts it may dismiss a single popup child, then it
 * decides whether to consume the touch from its vertical position relative to the top and bottom
 * padding.
 */
package com.obvatro.component

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.view.children
import com.obvatro.App
import com.obvatro.common.Util

open class DBody @JvmOverloads constructor(
    context: Context = App.instance,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DDiv(context, attrs, defStyleAttr) {
    init{
        initDDiv()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event == null) return false

        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_UP -> {
                // A tap on the body outside a lone popup dismisses that popup
                if(this.childComponents.size==1){
                    val firstChild = this.children.elementAt(0)
                    if(firstChild is DPopup){
                        // The popup is torn down only when its show flag is false, and its root is
                        // removed before the outside-click callback runs.
                        if(firstChild.isShowPopupD==false){
                            firstChild.removePopupRoot()
                            firstChild.onClickOutsideD()
                        }
                    }
                }
            }
        }
        val parentView = this.parent as? View
        // Padding is converted to pixels against the parent, which is null when the parent is not
        // a View.
        val paddingTop = Util.htmlValueToIntPx(this.context,this.attributesD.paddingTop,parentView)
        val paddingBottom = Util.htmlValueToIntPx(this.context,this.attributesD.paddingBottom,parentView)

        val y = event.y

        // Touches inside the padded content area are consumed here
        if(y < paddingTop || y > this.height-paddingBottom){
            return super.onTouchEvent(event)
        }

        return true
    }

}
