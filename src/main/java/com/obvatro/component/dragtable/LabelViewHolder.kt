/*
 * Binds one drag-table cell. It applies the item attributes to the DDragitem and its label and
 * draws both. It then sizes the cell from the parent view's size, the column and row counts and
 * the spacing, and places the optional icon inside that cell. It wires click callbacks that report
 * the bound position, sets the text, and finally picks the background image, text color and font
 * weight from the drag mode and the model's selection state.
 */
package com.obvatro.component.dragtable

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.Util
import com.obvatro.component.DDragitem
import com.obvatro.component.DLabel
import com.obvatro.component.attributes.DDragitemAttributes
import com.obvatro.component.attributes.DDragtableAttributes
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout

class LabelViewHolder(
    itemView: DDragitem,
    private val parentView: View,
    private val parentAttributes: DDragtableAttributes,
    private val attributes: DDragitemAttributes,
    private val onIconClicked: ((Int) -> Unit)? = null,
    private val onItemClicked: ((Int) -> Unit)? = null
) : RecyclerView.ViewHolder(itemView) {
    fun bind(model: DDragTableModel, position: Int) {
        val context = itemView.context
        val dragItem = itemView as DDragitem
        // The attributes are set on the item and on its label before each drawComponentD call.
        dragItem.attrs().setAttributes(attributes.attributesData)
        dragItem.drawComponentD()
        val label: DLabel = dragItem.mDlabel
        val icon = dragItem.mIconDImage
        label.attrs().setAttributes(attributes.attributesData)
        label.drawComponentD()

        val itemSpace = Util.convertDWidthHeightToPx(
            context,
            DWidthHeight.createWithString(parentAttributes.itemSpace, DWidthHeight.UnitType.MATCH),
            100)
        val lineSpace = Util.convertDWidthHeightToPx(
            context,
            DWidthHeight.createWithString(parentAttributes.lineSpace, DWidthHeight.UnitType.MATCH),
            100)
        val parentWidth = parentView.width
        val parentHeight = parentView.height
        val colCnt = parentAttributes.colCnt
        val rowCnt = parentAttributes.rowCnt
        // A zero count would divide by zero, so when either count is 0 the binding stops here: no
        // size, text, icon setup or click listeners are applied.
        if(colCnt != 0 && rowCnt != 0) {
            // Cell size is the parent span minus the gaps between cells, split evenly. For
            // example, a 1000 px wide parent with 4 columns and 20 px item spacing gives (1000 -
            // 3*20)/4 = 235 per cell.
            val width = (parentWidth-((colCnt - 1)*itemSpace))/(colCnt)
            val height = (parentHeight-((rowCnt - 1)*lineSpace))/(rowCnt)
            // Candidate size comes from resolving "100%" against parentView; the lines below cap
            // it at the computed cell size.
            val itemWidth = Util.htmlValueToIntPx(
                context,
                DValue.createWithString("100%", DValue.UnitType.HTML_PX),
                parentView)
            val itemHeight = Util.htmlValueToIntPx(
                context,
                DValue.createWithString("100%", DValue.UnitType.HTML_PX),
                parentView)
            val itemWidthReal = if(itemWidth > width) width else itemWidth
            val itemHeightReal = if(itemHeight > height) height else itemHeight

            // The first iconImageSize entry sets both width and height, and an optional second
            // entry overrides the height. So ["24"] gives 24x24 and ["24","16"] gives 24 wide by
            // 16 tall.
            if (parentAttributes.iconVisible && parentAttributes.iconImageSize.isNotEmpty()) {
                icon.setWidthD(parentAttributes.iconImageSize[0])
                icon.setHeightD(parentAttributes.iconImageSize[0])
                var iconWidth = parentAttributes.iconImageSize[0]
                var iconHeight = parentAttributes.iconImageSize[0]

                if (parentAttributes.iconImageSize.size > 1){
                    icon.setHeightD(parentAttributes.iconImageSize[1])
                    iconHeight = parentAttributes.iconImageSize[1]
                }

                val newWidth = Util.convertDValueXVRToPx(context, DValue.createWithString(iconWidth, DValue.UnitType.HTML_PT))
                val newHeight = Util.convertDValueXVRToPx(context, DValue.createWithString(iconHeight, DValue.UnitType.HTML_PT))
                // The position values are converted with the free room left beside the icon (cell
                // size minus icon size) as the reference span. With only one entry, the same value
                // is used for both x and y.
                if (parentAttributes.iconImagePosition.isNotEmpty())
                {
                    val x1 = DValue.createWithString(parentAttributes.iconImagePosition[0], DValue.UnitType.HTML_PT);
                    val x2 = itemWidthReal - newWidth
                    val left  = Util.convertDValueToPx(context,x1,x2)
                    val y1 = if (parentAttributes.iconImagePosition.size == 1) x1;
                             else DValue.createWithString(parentAttributes.iconImagePosition[1], DValue.UnitType.HTML_PT);
                    val y2 = itemHeightReal - newHeight;

                    val top = Util.convertDValueToPx(context,y1,y2);
                    // The icon is laid out with explicit bounds inside the item.
                    icon.layout(left, top, left + newWidth, top + newHeight);
                }

                // The icon click listener is attached only when an icon image is set.
                if(parentAttributes.iconImage.isNotEmpty()){
                    icon.setBackgroundImageD(parentAttributes.iconImage)
                    icon.setVisibility(View.VISIBLE)
                    icon.setOnClickListener {
                        icon.let {
                            onIconClicked?.invoke(position)
                        }
                    }
                }
            }
            // This line runs after the block above and decides the final visibility, so a visible
            // icon with no image still shows, and iconVisible false always hides it.
            icon.setVisibility(if (parentAttributes.iconVisible) View.VISIBLE else View.GONE)
            // Both callbacks receive the position captured at bind time, not a position looked up
            // at click time.
            label.setOnClickListener { onItemClicked?.invoke(position) }

            label.setTextD(model.data)
            dragItem.setLayoutParams(DDivLayout.LayoutParams(itemWidthReal, itemHeightReal))

            // In drag mode, the background switches between editableImage and selectedImage. Text
            // color comes from the item style, while font weight comes from the parent style. A
            // null selected counts as unselected.
            if (parentAttributes.dragEnable) {
                dragItem.setBackgroundImageD(parentAttributes.editableImage)
                if (model.selected == true) {
                    dragItem.setBackgroundImageD(parentAttributes.selectedImage)
                    attributes.style.colorArray.pressedStr?.let { label.setColorD(it) }
                    parentAttributes.style.fontWeightArray.pressedStr?.let {label.setFontWeightD(it)}
                } else {
                    dragItem.setBackgroundImageD(parentAttributes.editableImage)
                    attributes.style.colorArray.normalStr?.let { label.setColorD(it) }
                    parentAttributes.style.fontWeightArray.normalStr?.let { label.setFontWeightD(it) }
                }
            } else {
                if (model.selected == true) {
                    // Outside drag mode, itemImageList index 1 is the selected background and
                    // index 0 the normal one. A missing entry leaves the background unchanged.
                    parentAttributes.itemImageList.getOrNull(1)?.let { dragItem.setBackgroundImageD(it) }
                    attributes.style.fontWeightArray.pressedStr?.let {label.setFontWeightD(it)}
                    attributes.style.colorArray.pressedStr?.let { label.setColorD(it) }
                    // selectedFontWeight is applied last, so it overrides the pressed weight set
                    // above.
                    label.setFontWeightD(parentAttributes.selectedFontWeight)
                } else {
                    parentAttributes.itemImageList.getOrNull(0)?.let { dragItem.setBackgroundImageD(it) }
                    attributes.style.fontWeightArray.normalStr?.let { label.setFontWeightD(it) }
                    attributes.style.colorArray.normalStr?.let { label.setColorD(it) }
                }
            }
        }
    }
}
