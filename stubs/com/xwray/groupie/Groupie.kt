// Replacement for the Groupie RecyclerView library (com.xwray.groupie, not served): an item knows its
// layout and binds its own views; the adapter inflates each item's layout and hands it the holder.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(val root: View) : RecyclerView.ViewHolder(root)

abstract class Item<VH : GroupieViewHolder> {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)

    open fun getSpanSize(position: Int, spanCount: Int): Int = spanCount

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH

    open fun onViewAttachedToWindow(viewHolder: VH) {}

    open fun onViewDetachedFromWindow(viewHolder: VH) {}
}

@Suppress("UNCHECKED_CAST")
open class GroupieAdapter : RecyclerView.Adapter<GroupieViewHolder>() {
    private val items = ArrayList<Item<out GroupieViewHolder>>()
    private val holderItems = HashMap<GroupieViewHolder, Item<GroupieViewHolder>>()

    fun add(item: Item<out GroupieViewHolder>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun getItem(position: Int): Item<out GroupieViewHolder> = items[position]

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getLayout()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupieViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        val item = items.first { it.getLayout() == viewType }
        return item.createViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupieViewHolder, position: Int) {
        val item = items[position] as Item<GroupieViewHolder>
        holderItems[holder] = item
        item.bind(holder, position)
    }

    override fun onViewAttachedToWindow(holder: GroupieViewHolder) {
        holderItems[holder]?.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: GroupieViewHolder) {
        holderItems[holder]?.onViewDetachedFromWindow(holder)
    }
}
