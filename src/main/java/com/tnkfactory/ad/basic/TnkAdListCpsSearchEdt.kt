/*
 * A list row holding the CPS "my" and search buttons that also acts as its own LifecycleOwner,
 * tracking whether its view is on screen. Bind forwards each button's clicks to the context's
 * event handler. Attach and detach move the lifecycle between RESUMED and CREATED.
 */
package com.tnkfactory.ad.basic

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.tnkfactory.ad.R
import com.tnkfactory.ad.TnkContext
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * 기본제공 모듈 컨텐츠 클래스
 */
class TnkAdListCpsSearchEdt(val tnkContext: TnkContext): Item<GroupieViewHolder>(), LifecycleOwner {
    val registry: LifecycleRegistry by lazy { LifecycleRegistry(this) }

    /**
     * The registry starts INITIALIZED, so lifecycle-aware observers registered on this item see no
     * started state until the view is first attached.
     */
    init {
        registry.currentState = Lifecycle.State.INITIALIZED
    }

    override fun getLayout(): Int = R.layout.com_tnk_offerwall_adlist_cps_search_edt

    override fun getLifecycle(): Lifecycle = registry

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        val root = viewHolder.root
        root.findViewById<View>(R.id.com_tnk_off_curation_ll_cps_my)?.setOnClickListener {
            tnkContext.eventHandler.onCpsMyClick()
        }
        root.findViewById<View>(R.id.com_tnk_off_curation_ll_cps_search)?.setOnClickListener {
            tnkContext.eventHandler.onCpsSearchClick()
        }
    }

    override fun onViewAttachedToWindow(viewHolder: GroupieViewHolder) {
        super.onViewAttachedToWindow(viewHolder)
        registry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * Detaching drops back to CREATED rather than DESTROYED, so the same item can move to RESUMED
     * again when reattached.
     */
    override fun onViewDetachedFromWindow(viewHolder: GroupieViewHolder) {
        super.onViewDetachedFromWindow(viewHolder)
        registry.currentState = Lifecycle.State.CREATED
    }
}
