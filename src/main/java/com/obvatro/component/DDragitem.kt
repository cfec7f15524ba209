/*
 * Shows a full-size label that can sit with an optional label icon image and an optional border
 * view, inside a view group that fills its parent. Both optional views are swapped through their
 * setters, and setting the label icon image puts the label in a shorter mode. In that mode
 * onMeasure gives the label only labelHeightRadio of the height, and onLayout pins it to the
 * bottom edge. Otherwise the label fills the whole item. Child components are kept in
 * childComponents and told about this parent through onAddedLayout. drawComponentD sets the
 * label's drag-table mode first and then applies tag attributes, then attributes.
 */
package com.obvatro.component

import android.content.Context
import android.util.AttributeSet
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DDragitemAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol

open class DDragitem(context: Context, attributeSet: AttributeSet?) : DBaseViewGroupComponent(context, attributeSet), DCommonTextProtocol, DCommonLayoutProtocol {

    var mAttributes: DDragitemAttributes = DDragitemAttributes()

    var mDlabel: DLabel = DLabel()
    /**
     * The setter removes the old view and inserts the new one at index 0, so it draws beneath the
     * label and the icon added in init. Assigning null only removes the old view, and it also
     * switches the label back to full height.
     */
    var mLabelIconImage: DImage? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it, 0) }
        }
    /**
     * This view is also inserted at index 0, so if it and the label icon image are both set,
     * whichever was assigned last sits lowest.
     */
    var mLabelIconBorderView: DDiv? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it, 0) }
        }
    var mIconDImage: DImage = DImage()

    // share of the height given to the label while an icon image is set
    var labelHeightRadio = 0.3

    private val compOp = BaseCompOperator()
    override val childComponents = ArrayList<DCommonCompProtocol>()

    constructor(context: Context) : this(context, null)
    constructor() : this(App.instance)

    /**
     * The label is added before mIconDImage, so the icon draws on top of the label.
     */
    init {

        setHeightD("100%")
        setWidthD("100%")

        mDlabel.setHeightD("100%")
        mDlabel.setWidthD("100%")
        addView(mDlabel)

        addView(mIconDImage)
        mIconDImage.scaleTypeD = "fitxy"

        mIconDImage.setOnClickListener {

        }
    }

    override fun compOp(): BaseCompOperator {
        return compOp
    }

    override fun attrs(): DDragitemAttributes {
        if (mAttributes == null)
            mAttributes = DDragitemAttributes()

        return mAttributes!!
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        // Padding is converted from the attributes again on every layout pass, so changes to the
        // padding attributes take effect at the next layout.
        mDlabel.setPadding(Util.convertDValueXVRToPx(context, attrs().paddingLeft),
                Util.convertDValueXVRToPx(context, attrs().paddingTop),
                Util.convertDValueXVRToPx(context, attrs().paddingRight),
                Util.convertDValueXVRToPx(context, attrs().paddingBottom))
        // The label keeps its measured height and is placed as a strip at the bottom. For example,
        // a 500 px item with a 150 px label puts the label at top 350 and bottom 500.
        if (mLabelIconImage != null) {
            mDlabel.layout(0, measuredHeight - mDlabel.measuredHeight, measuredWidth, measuredHeight)
        } else {
            mDlabel.layout(0, 0, measuredWidth, measuredHeight)
        }
    }

    override fun invalidateDrawingOrder() {

    }

    /**
     * Duplicates are not checked. The callback lets the child record this item as its parent
     * layout.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        childComponents.add(_comp)

        _comp.onAddedLayout(this)

    }

    override fun setCompId(componentId: Int) {
        attrs().componentIdD = (componentId)
    }

    override fun drawComponentD() {
        // The drag-table flag is only ever switched on here. It is set before the attributes are
        // applied, so they are applied with the flag already in place.
        if (attrs().autoFit && attrs().maxLine >= 2) {
            this.mDlabel.isDragTableText = true
        }
        applyTagAttributes()
        applyAttributes()
    }

    override fun initComponent(viewId: Int, componentId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = componentId
    }

    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasure: Int = MeasureSpec.getSize(widthMeasureSpec)
        var heightMeasure: Int = MeasureSpec.getSize(heightMeasureSpec)
        // With an icon, 500 px × 0.3 gives 150 px; toInt truncates any fraction.
        var labelHeightMeasure = if (mLabelIconImage != null) (heightMeasure * labelHeightRadio).toInt() else heightMeasure
        mDlabel?.measure(MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(labelHeightMeasure, MeasureSpec.EXACTLY))

        // The label is measured first, and then the item measures itself.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
