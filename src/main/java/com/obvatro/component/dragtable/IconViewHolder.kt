/*
 * Binds one cell of a grid-style drag table. The constructor attaches a label image and a border
 * view to the item. bind() then restyles the item, sizes it from the grid, and lays out the border
 * view, content image and corner icon for a model at an index. Sizes are read from parentView's
 * current width and height, so binding before that view has size gives a zero or negative cell.
 * parentAttributes supplies the grid, spacing, image and icon settings. attributes supplies the
 * item style, with its background, border and shadow fields cleared for most parts.
 */
package com.obvatro.component.dragtable

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.common.Util
import com.obvatro.common.utils.setVisibleIf
import com.obvatro.component.DDiv
import com.obvatro.component.DDragitem
import com.obvatro.component.DImage
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DDragitemAttributes
import com.obvatro.component.attributes.DDragtableAttributes
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.div.DDivLayout

/**
 * itemView must be a DDragitem. Both callbacks are optional and receive the index passed to
 * bind().
 */
public class IconViewHolder(itemView: DDragitem, @JvmField val parentView: View, @JvmField val parentAttributes : DDragtableAttributes, @JvmField val attributes: DDragitemAttributes, @JvmField val onIconClicked: ((Int) -> Unit)? = null, @JvmField val onItemClicked: ((Int) -> Unit)? = null) : RecyclerView.ViewHolder(itemView) {

    /**
     * Creates the label image and border view once per holder, so every later bind reuses the same
     * views.
     */
    init {
        val labelIconImage = DImage()
        labelIconImage.scaleTypeD = "fitxy"
        itemView.mLabelIconImage = labelIconImage
        itemView.mLabelIconBorderView = DDiv()
    }

    /**
     * 스타일 정보를 복사한다. (OS 고유 스타일은 복사하지 않는다.)
     */
    private fun filterAttributes(targetAttributes: DBaseAttributes, sourceAttributes: DBaseAttributes) {
        // Copies every attribute first, then nulls the background, radius, per-side border width
        // and color, and shadow fields, so these never reach the target.
        targetAttributes.setAttributes(sourceAttributes.attributesData)
        targetAttributes.style.backgroundColorD = null
        targetAttributes.style.borderRadiusD = null
        targetAttributes.style.borderLeftWidthD = null
        targetAttributes.style.borderTopWidthD = null
        targetAttributes.style.borderRightWidthD = null
        targetAttributes.style.borderBottomWidthD = null
        targetAttributes.style.borderLeftColorD = null
        targetAttributes.style.borderTopColorD = null
        targetAttributes.style.borderRightColorD = null
        targetAttributes.style.borderBottomColorD = null
        targetAttributes.style.shadowColorD = null
        targetAttributes.style.shadowOffsetXD = null
        targetAttributes.style.shadowOffsetYD = null
        targetAttributes.style.shadowRadiusD = null
    }

    /**
     * The cell size computed here is used by every later layout step in this method, so the early
     * return for a zero grid count skips all of them.
     */
    fun bind(model: DDragTableModel, index: Int) {

        val context = this.itemView.context

        // The constructor only accepts a DDragitem, so this cast matches the holder's view.
        val item = this@IconViewHolder.itemView as DDragitem

        // 속성 설정
        this.filterAttributes(item.attrs(), this.attributes)
        item.drawComponentD()
        this.filterAttributes(item.mDlabel.attrs(), this.attributes)
        item.mDlabel.drawComponentD()
        item.mLabelIconImage?.attrs()?.let {
            this.filterAttributes(it, this.attributes)
        }
        item.mLabelIconImage?.drawComponentD()
        // Unlike the other parts, the border view gets the unfiltered attributes, so it keeps the
        // border, background and shadow the others had cleared.
        item.mLabelIconBorderView?.attrs()?.setAttributes(this.attributes.attributesData)
        item.mLabelIconBorderView?.drawComponentD()

        // 아이템 간 여백 크기 계산
        val itemSpacePX = Util.convertDWidthHeightToPx(context,DWidthHeight.createWithString(this.parentAttributes.itemSpace, DWidthHeight.UnitType.MATCH), 100)
        val lineSpacePX = Util.convertDWidthHeightToPx(context,DWidthHeight.createWithString(this.parentAttributes.lineSpace, DWidthHeight.UnitType.MATCH), 100)

        // 그리드 전체 크기
        val gridWidth = this.parentView.width
        val gridHeight = this.parentView.height
        val colCnt = this.parentAttributes.colCnt
        val rowCnt = this.parentAttributes.rowCnt

        // Returning here also skips setting the text, size and listeners, and it avoids dividing
        // by zero below.
        if (colCnt == 0 || rowCnt == 0) {
            return
        }
        // 그리드 하나의 아이템 폭/높이 구하기
        val finalWidth = ((gridWidth - (colCnt - 1) * itemSpacePX) / colCnt)
        val finalHeight = ((gridHeight - (rowCnt - 1) * lineSpacePX) / rowCnt)

        // 100% of parentView caps the cell size, so constraintW is at most this value.
        val maxWidth = Util.htmlValueToIntPx(context, DValue.createWithString("100%", DValue.UnitType.HTML_PX), this.parentView)
        val constraintW = maxWidth.coerceAtMost(finalWidth)
        val maxHeight = Util.htmlValueToIntPx(context, DValue.createWithString("100%", DValue.UnitType.HTML_PX), this.parentView)
        val constraintH = maxHeight.coerceAtMost(finalHeight)

        // This is the label's share of the cell height and falls back to 0.3 if it can't be
        // converted. The image area gets the rest: a 400 px cell leaves (400 * 0.7).toInt() = 280.
        val labeltHeight = Util.convertPercentageToDouble(this.parentAttributes.labelHeightPercent) ?: 0.3
        val imageHeight: Double = 1 - labeltHeight

        item.labelHeightRadio = labeltHeight

        // 아이템 텍스트 지정
        item.mDlabel.setTextD(model.data)

        // 크기 지정
        item.layoutParams = DDivLayout.LayoutParams(constraintW, constraintH)

        // 아이템 클릭 리스너 처리
        item.setOnClickListener { this@IconViewHolder.onItemClicked?.invoke(index) }

        // mLabelIconBorderView의 위치 설정
        item.mLabelIconBorderView?.let {
            // layout() takes right and bottom edges, so width and height here are edge
            // coordinates. The right edge is the cell width minus marginRight, and the bottom edge
            // is the image-area height minus marginBottom.
            val left = 0 + Util.convertDValueXVRToPx(context, this.attributes.marginLeft)
            val top = 0 + Util.convertDValueXVRToPx(context, this.attributes.marginTop)
            val width = constraintW - (0 + Util.convertDValueXVRToPx(context, this.attributes.marginRight))
            val height = (constraintH * imageHeight).toInt() - (0 + Util.convertDValueXVRToPx(context, this.attributes.marginBottom))

            // 각 변의 위치 설정
            it.layout(left, top, width, height)
        }

        val labelIconImage = item.mLabelIconImage
        // Without a content image size, the image is neither laid out nor given a source in this
        // bind.
        if (labelIconImage != null && this.parentAttributes.contentImageSize.isNotEmpty()) {
            // 이미지 영역의 중앙에 이미지 배치
            val contentHeight = (constraintH * imageHeight).toInt()

            val contentImageSize = this.parentAttributes.contentImageSize
            val widthH200 = DValue.createWithString(contentImageSize[0], DValue.UnitType.HTML_PT)
            // A single size value is used for both sides, so ["40"] gives a square.
            val heightH200 = if (contentImageSize.lastIndex >= 1) DValue.createWithString(contentImageSize[1], DValue.UnitType.HTML_PT) else widthH200
            val imageWidth = Util.convertDValueXVRToPx(context, widthH200)
            val contentImageHeight = Util.convertDValueXVRToPx(context, heightH200)

            // 이미지뷰의 좌표 계산
            val centerX = (constraintW - imageWidth) / 2
            val centerY = (contentHeight - contentImageHeight) / 2

            // 이미지뷰의 위치 설정
            labelIconImage.layout(centerX, centerY, centerX + imageWidth, centerY + contentImageHeight)

            val image = model.labelIcon

            // The model's own icon wins, and an empty one falls back to the table-wide content
            // image.
            labelIconImage.srcD = if (image.isEmpty()) this.parentAttributes.contentImage else image

        }

        // mIconDImage의 x, y 좌표 설정
        item.mIconDImage.let {
            // 아이콘 사용 여부
            val iconVisible = this.parentAttributes.iconVisible

            // 이미지 크기, 위치
            val imageSizeStr = this.parentAttributes.iconImageSize
            // Icon layout needs at least one size value. Otherwise this block is skipped and the
            // icon keeps its earlier bounds.
            val imageSizeOk = imageSizeStr.isNotEmpty()

            // 아이콘 경로
            val iconImagePath = this.parentAttributes.iconImage

            if (iconVisible && imageSizeOk) {

                // 이미지 크기 계산
                val widthPT = DValue.createWithString(imageSizeStr[0], DValue.UnitType.HTML_PT)
                // As with the content image, one value serves for both width and height.
                val heightPT = if (imageSizeStr.lastIndex >= 1) DValue.createWithString(imageSizeStr[1], DValue.UnitType.HTML_PT) else widthPT
                val iconWidth = Util.convertDValueXVRToPx(context, widthPT)
                val iconHeight = Util.convertDValueXVRToPx(context, heightPT)

                // position 값이 있는 경우
                val positionLeftTop: Rect = if (this.parentAttributes.iconImagePosition.isNotEmpty()) {
                    // 아이콘 위치 값 구하기
                    val iconImagePosition = this.parentAttributes.iconImagePosition
                    // A missing second position value reuses x for y. Both are converted against
                    // the free space (cell size minus icon size) rather than the full cell.
                    val xPT = DValue.createWithString(iconImagePosition[0], DValue.UnitType.HTML_PT)
                    val yPT = if (iconImagePosition.lastIndex >= 1) DValue.createWithString(iconImagePosition[1], DValue.UnitType.HTML_PT) else xPT
                    // 아이콘 좌측 상단의 실제 x, y 위치 계산
                    val x = Util.convertDValueToPx(context, xPT, constraintW - iconWidth)
                    val y = Util.convertDValueToPx(context, yPT, constraintH - iconHeight)
                    val left = x
                    val top = y
                    val right = (x + iconWidth)
                    val bottom = (y + iconHeight)

                    Rect(left, top, right, bottom)

                } else {
                    // position 값이 없는 경우
                    val left = 0
                    val top = 0
                    val right = iconWidth
                    val bottom = iconHeight

                    Rect(left, top, right, bottom)

                }

                // 각 변의 위치 설정
                it.layout(positionLeftTop.left, positionLeftTop.top, positionLeftTop.right, positionLeftTop.bottom)

                // 아이콘 경로가 존재하는 경우에만 처리
                if (iconImagePath.isNotEmpty()) {
                    // The image, VISIBLE state and click listener are only set when a path exists.
                    // The listener captures the index of this bind.
                    it.setBackgroundImageD(iconImagePath)
                    it.visibility = View.VISIBLE

                    // 아이콘 클릭 이벤트 설정
                    it.setOnClickListener { this@IconViewHolder.onIconClicked?.invoke(index) }
                }

            }

            // This runs on every bind after the block above, including when iconVisible is false
            // and the block was skipped.
            it.setVisibleIf { this@IconViewHolder.parentAttributes.iconVisible }
        }

        // 레이블
        val label = item.mDlabel

        // In drag mode the background comes from editableImage or selectedImage. Otherwise
        // itemImageList index 0 is the normal background and index 1 the selected one, and a
        // missing entry is skipped.
        if (this@IconViewHolder.parentAttributes.dragEnable) {
            // Drag 모드일 때 처리
            item.setBackgroundImageD(this@IconViewHolder.parentAttributes.editableImage)  // 기본 에디트 이미지

            if (model.selected) {
                // 선택된 상태일 때
                item.setBackgroundImageD(this@IconViewHolder.parentAttributes.selectedImage)
                this@IconViewHolder.attributes.style.colorArray.pressedStr?.let { label.setColorD(it) }
                // In drag mode the font weight comes from the table's style while the color comes
                // from the item's. The non-drag branches take both from the item.
                this@IconViewHolder.parentAttributes.style.fontWeightArray.pressedStr?.let { label.setFontWeightD(it) }
            } else {
                // 선택되지 않은 상태일 때
                item.setBackgroundImageD(this@IconViewHolder.parentAttributes.editableImage)
                this@IconViewHolder.attributes.style.colorArray.normalStr?.let { label.setColorD(it) }
                this@IconViewHolder.parentAttributes.style.fontWeightArray.normalStr?.let { label.setFontWeightD(it) }
            }
        } else {
            // 비 Drag 모드일 때 처리
            if (model.selected) {
                // 선택된 상태일 때
                this@IconViewHolder.parentAttributes.itemImageList.getOrNull(1)?.let { item.setBackgroundImageD(it) }
                this@IconViewHolder.attributes.style.fontWeightArray.pressedStr?.let { label.setFontWeightD(it) }
                this@IconViewHolder.attributes.style.colorArray.pressedStr?.let { label.setColorD(it) }
                // Applied after the pressed weight, so selectedFontWeight overrides it for
                // selected items outside drag mode.
                label.setFontWeightD(parentAttributes.selectedFontWeight)
            } else {
                // 선택되지 않은 상태일 때
                this@IconViewHolder.parentAttributes.itemImageList.getOrNull(0)?.let { item.setBackgroundImageD(it) }
                // Each style is applied only when its normal value is non-null. A null leaves
                // whatever an earlier selected bind set on this reused label.
                this@IconViewHolder.attributes.style.fontWeightArray.normalStr?.let { label.setFontWeightD(it) }
                this@IconViewHolder.attributes.style.colorArray.normalStr?.let { label.setColorD(it) }
            }
        }
    }
}
