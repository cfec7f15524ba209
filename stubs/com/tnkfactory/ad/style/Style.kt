// Stand-in for the TNK ad SDK core (an ad service, not served): the offer list header base, its view
// holder and the dp conversion.
package com.tnkfactory.ad.style

import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import com.tnkfactory.ad.TnkAdListModel
import com.tnkfactory.ad.TnkRwdFilter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

object DpUtil {
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

class TnkViewHolder(val view: View)

/** A header item of the offer list; observers bound to it are active while its view is attached. */
abstract class ITnkRwdHeader : Item<GroupieViewHolder>(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    override fun onViewAttachedToWindow(viewHolder: GroupieViewHolder) {
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onViewDetachedFromWindow(viewHolder: GroupieViewHolder) {
        registry.currentState = Lifecycle.State.CREATED
    }

    abstract fun getTvClose(): View
    abstract fun getTvTitle(): TextView
    abstract fun getTvEarnPoint(): TextView
    abstract fun getTvEarnPointUnit(): TextView
    abstract fun getViewRoot(): View
    abstract fun getIvMy(): View
    abstract fun getRvFilter(): RecyclerView
    abstract fun getRvCategory(): RecyclerView
    abstract fun onCreateViewHolder(adListModel: TnkAdListModel)
    abstract fun onReceiveMessage()
    abstract fun onChangeFilter(filter: TnkRwdFilter)
}
