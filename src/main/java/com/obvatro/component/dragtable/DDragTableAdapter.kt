/*
 * Shows a list of DDragTableModel entries as DDragitem cells sized into a row-by-column grid
 * across parentView, and lets the user reorder them by dragging. A drag runs in three steps.
 * onRowBeginMoved records the start index once and reports onDragStart to the core. onRowMoved
 * then shifts the models in place and tracks the latest target. At idle, onSelectedChanged reports
 * onDragEnd with the reordered key/data list and resets the drag state. bind styles each cell from
 * parentAttributes, and selection lives on the models themselves, set through
 * setSelectedItemIndex.
 */
package com.obvatro.component.dragtable

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.Util
import com.obvatro.component.DDragitem
import com.obvatro.component.attributes.DDragitemAttributes
import com.obvatro.component.attributes.DDragtableAttributes
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

/**
 * modelList is reordered in place by drags, so its order is always the displayed order and the one
 * reported in onDragEnd.
 */
class DDragTableAdapter(val modelList: ArrayList<DDragTableModel>,
                        val attributes: DDragitemAttributes,
                        val parentAttributes: DDragtableAttributes,
                        val parentView: View,
                        val context: Context):
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), DDragTableItemMoveCallBack.ItemTouchHelperContract {
    /**
     * row and col divide the parent's size into cells; if either is 0, bind stops before sizing or
     * filling the cell.
     */
    var row = 1
    var col = 1
    var onItemClicked: ((Int) -> Unit)? = null
    var onIconClicked: ((Int) -> Unit)? = null
    /**
     * -1 in dragFromPosition and dragToPosition means no drag is in progress or no move has
     * happened yet.
     */
    var dragFromPosition = -1
    var dragToPosition = -1
    var dragStart: Boolean = false

    /**
     * Rebuilt on every read in current list order: each model becomes one JSON string holding its
     * key and data.
     */
    val dataList: Array<String>
        get() {
            val array = arrayListOf<String>()
            modelList.forEach {
                val obj = JSONObject()
                obj.put("key", it.key)
                obj.put("data", it.data)
                array.add(obj.toString())
            }
            return array.toTypedArray()
        }

    /**
     * Same key/data pairs as dataList, but kept as JSON objects so they nest inside the onDragEnd
     * payload.
     */
    val dataListToJSon: JSONArray
        get() {
            val arr = JSONArray()
            modelList.forEach {
                val obj = JSONObject()
                obj.put("key", it.key)
                obj.put("data", it.data)
                arr.put(obj)
            }
            return arr
        }

    override fun getItemCount(): Int {
        return modelList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as ViewHolder
        val item = modelList[position]
        itemViewHolder.bind(item, position)
    }

    /**
     * viewType is ignored; every holder wraps a new DDragitem whose content is filled in bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mDragItem = DDragitem()
        return ViewHolder(mDragItem)
    }

    override fun onRowBeginMoved(fromPosition: Int) {
        // The guard keeps the first start index of a drag until onSelectedChanged resets it, so
        // repeated calls do not overwrite it.
        if(dragFromPosition == -1) {
            this.dragFromPosition = fromPosition
            val obj = JSONObject()
            obj.put("iIndex", fromPosition.toString())
            Util.callCoreMethod(
                    parentAttributes.viewIdD,
                    parentAttributes.componentIdD,
                    "onDragStart",
                    obj.toString(),
                    parentAttributes.tagId)
        }
    }

    /**
     * Moves one item by adjacent swaps so the items between shift by one; from 1 to 3 swaps (1,2)
     * then (2,3), putting item A at 3 and the old items at 2 and 3 at 1 and 2.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(modelList, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(modelList, i, i - 1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
        // Overwritten on each step, so at drag end it holds the final position rather than the
        // first target.
        this.dragToPosition = toPosition
    }

    override fun onSelectedChanged(actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // Drag finished: report the new order if the item was actually moved
            if(dragToPosition > -1) {
                // Sent even when the item ends where it started, since any move sets
                // dragToPosition; the indexes are strings, as in onDragStart.
                val obj = JSONObject()
                obj.put("aDataList", dataListToJSon)
                obj.put("iBeforeIndex", dragFromPosition.toString())
                obj.put("iAfterIndex", dragToPosition.toString())
                Util.callCoreMethod(
                        parentAttributes.viewIdD,
                        parentAttributes.componentIdD,
                        "onDragEnd",
                        obj.toString(),
                        parentAttributes.tagId)
            }
            // Reset so the next drag's onRowBeginMoved records a fresh start index.
            this.dragFromPosition = -1
            this.dragToPosition = -1
            try {
                // A full rebind refreshes the positions captured by click listeners, which go
                // stale after notifyItemMoved; RecyclerView throws IllegalStateException if this
                // runs during layout or scrolling, so the catch retries it on parentView's message
                // queue.
                notifyDataSetChanged()
            } catch (e: IllegalStateException) {
                parentView.post { notifyDataSetChanged() }
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private fun dispatchItemClick(adapter: DDragTableAdapter, position: Int, v: View) {
            adapter.onItemClicked?.let { it(position) }
        }
        private fun dispatchIconClick(adapter: DDragTableAdapter, position: Int, v: View) {
            adapter.onIconClicked?.let { it(position) }
        }

        fun bind(model:DDragTableModel, position: Int) {
            val itemView = itemView as DDragitem
            // Attributes are applied and the cell redrawn on every bind, so a recycled view does
            // not keep styling from its previous item.
            itemView.attrs().setAttributes(attributes.attributesData)
            itemView.drawComponentD()

            val mDlabel = itemView.mDlabel
            val mIconDImage = itemView.mIconDImage
            mDlabel.attrs().setAttributes(attributes.attributesData)
            mDlabel.drawComponentD()

            val emptySpace = Util.convertDWidthHeightToPx(
                    context,
                    DWidthHeight.createWithString(
                            parentAttributes.itemSpace,
                            DWidthHeight.UnitType.MATCH
                    ),
                    100
            )

            val lineSpace = Util.convertDWidthHeightToPx(
                    context,
                    DWidthHeight.createWithString(
                            parentAttributes.lineSpace,
                            DWidthHeight.UnitType.MATCH
                    ),
                    100
            )

            val parentWidth = parentView.width
            val parentHeight = parentView.height
            // Avoids division by zero in the size calculation below.
            if (col == 0 || row == 0) return

            // Integer cell size after removing the gaps, e.g. parentWidth 1000, col 3, emptySpace
            // 20 gives (1000 − 40) / 3 = 320.
            var width = (parentWidth - (col - 1) * emptySpace) / col
            var height = (parentHeight - (row - 1) * lineSpace) / row

            val maxWidth = Util.htmlValueToIntPx(
                    context,
                    DValue.createWithString(
                            "100%",
                            DValue.UnitType.HTML_PX),
                    parentView
            )
            val maxHeight = Util.htmlValueToIntPx(
                    context,
                    DValue.createWithString(
                            "100%",
                            DValue.UnitType.HTML_PX),
                    parentView
            )

            // Both caps come from "100%" resolved against parentView and keep a cell from
            // exceeding it.
            if (maxWidth <= width) width = maxWidth
            if (maxHeight <= height) height = maxHeight

            if (parentAttributes.iconVisible && parentAttributes.iconImageSize.isNotEmpty()) {
                // One size value gives a square icon; a second value overrides the height.
                val imageWidth = parentAttributes.iconImageSize[0]
                var imageHeight = parentAttributes.iconImageSize[0]
                mIconDImage.setWidthD(imageWidth)
                mIconDImage.setHeightD(imageWidth)
                if(parentAttributes.iconImageSize.size > 1) {
                    mIconDImage.setHeightD(parentAttributes.iconImageSize[1])
                    imageHeight = parentAttributes.iconImageSize[1]
                }
                val imageWidthValue = DValue.createWithString(imageWidth, DValue.UnitType.HTML_PT)
                val widthPx = Util.convertDValueXVRToPx(context, imageWidthValue)
                val imageHeightValue = DValue.createWithString(imageHeight, DValue.UnitType.HTML_PT)
                val heightPx = Util.convertDValueXVRToPx(context, imageHeightValue)

                if (parentAttributes.iconImagePosition.isNotEmpty()) {
                    // One position value is used for both x and y; each is resolved against the
                    // space left beside the icon (cell size minus icon size).
                    var xValueStr = parentAttributes.iconImagePosition[0]
                    var yValueStr = parentAttributes.iconImagePosition[0]
                    if(parentAttributes.iconImagePosition.size != 1) {
                        yValueStr = parentAttributes.iconImagePosition[1]
                    }
                    val xValue = DValue.createWithString(xValueStr, DValue.UnitType.HTML_PT)
                    val yValue = DValue.createWithString(yValueStr, DValue.UnitType.HTML_PT)
                    val xPosition = Util.convertDValueToPx(context, xValue, width - widthPx)
                    val yPosition = Util.convertDValueToPx(context, yValue, height - heightPx)
                    // The icon is laid out directly in cell coordinates rather than through layout
                    // params.
                    mIconDImage.layout(xPosition, yPosition, widthPx + xPosition, heightPx + yPosition)
                }
                // An icon click listener is attached only when an icon image is configured.
                if (parentAttributes.iconImage.isNotEmpty()) {
                    mIconDImage.setBackgroundImageD(parentAttributes.iconImage)
                    mIconDImage.visibility = View.VISIBLE
                    mIconDImage.setOnClickListener { dispatchIconClick(this@DDragTableAdapter, position, it) }
                }
            }
            // Final visibility follows iconVisible alone, overriding the VISIBLE set above.
            mIconDImage.visibility = if (parentAttributes.iconVisible) View.VISIBLE else View.GONE
            // The position is captured at bind time, which is why the list is fully rebound after
            // a drag.
            mDlabel.setOnClickListener { dispatchItemClick(this@DDragTableAdapter, position, it) }
            mDlabel.setTextD(model.data)
            itemView.layoutParams = DDivLayout.LayoutParams(width, height)

            // In drag mode, label colors come from attributes' style and font weights from
            // parentAttributes' style; a null weight makes bind return, which skips nothing
            // because it is the last step.
            if (parentAttributes.dragEnable) {
                itemView.setBackgroundImageD(parentAttributes.editableImage)
                if (model.selected) {
                    itemView.setBackgroundImageD(parentAttributes.selectedImage)
                    attributes.run {
                        style.colorArray.pressedStr?.let { mDlabel.setColorD(it) }
                    }
                    mDlabel.setFontWeightD(parentAttributes.style.fontWeightArray.pressedStr
                            ?: return)
                } else {
                    itemView.setBackgroundImageD(parentAttributes.editableImage)
                    attributes.run {
                        style.colorArray.normalStr?.let { mDlabel.setColorD(it) }
                    }
                    mDlabel.setFontWeightD(parentAttributes.style.fontWeightArray.normalStr
                            ?: return)
                }
            } else {
                // Outside drag mode, itemImageList entry 1 is the selected background and entry 0
                // the normal one; a missing entry leaves the background as it was.
                if(model.selected) {
                    parentAttributes.run {
                        itemImageList.getOrNull(1)?.let { itemView.setBackgroundImageD(it) }
                    }
                    attributes.run {
                        style.fontWeightArray.pressedStr?.let { mDlabel.setFontWeightD(it) }
                        style.colorArray.pressedStr?.let { mDlabel.setColorD(it) }
                    }
                    // Applied after the attribute's pressed weight, so selectedFontWeight wins for
                    // selected items.
                    mDlabel.setFontWeightD(parentAttributes.selectedFontWeight)
                }
                else {
                    parentAttributes.itemImageList.getOrNull(0)?.let { itemView.setBackgroundImageD(it) }
                    attributes.run {
                        style.fontWeightArray.normalStr?.let { mDlabel.setFontWeightD(it) }
                        style.colorArray.normalStr?.let { mDlabel.setColorD(it) }
                    }
                }
            }
        }
    }
    /**
     * Clears every model, then marks only the given index; an out-of-range index leaves nothing
     * selected. Nothing is redrawn here, so the caller must notify the adapter.
     */
    fun setSelectedItemIndex(_index:Int) {
        modelList.forEach {
            it.selected = false
        }
        modelList.getOrNull(_index)?.let {
            it.selected = true
        }
    }
}
