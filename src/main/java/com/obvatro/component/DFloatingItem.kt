/*
 * A floating item that shows one DImage icon sized from its own width and height attributes.
 * Clicks on the item or on the icon both reach onClick. onClick runs onClickD and then notifies
 * the parent when that parent is a DFloatingButton. The size comes from itemSizeD as
 * "width|height" or a single shared value, and the icon drawable comes from normalImageD or
 * setNormalImageD. onMeasure and onLayout both resolve the icon size from the width and height
 * attributes.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DFloatingItemAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.manager.DResourceManager

class DFloatingItem : DDiv, View.OnClickListener {

    private var iconButton: DImage = DImage()
    private var mAttributes: DFloatingItemAttributes? = null

    override val attributesD: DBaseAttributes get() {
        return attrs()
    }

    private var iconNormalDrawable: Drawable? = null

    var indext: Int = 0

    constructor(context: Context) : this(context, null)
    constructor() : this(App.instance)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    /**
     * Width and height start as WRAP. applyTagAttributes replaces them when itemSizeD is present.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {

        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        initDFloatingButtion()
    }

    override fun addComponent(_comp: DCommonCompProtocol) {
        super.addComponent(_comp)
    }

    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun attrs(): DFloatingItemAttributes {
        if (mAttributes == null) {
            mAttributes = DFloatingItemAttributes()
        }
        return mAttributes!!
    }


    override fun applyTagAttributes() {
        super.applyTagAttributes()

        with(attrs()) {
            itemSizeD?.let {
                // The size text is split on "|" into the itemSize list.
                var itemSizeS = it.split("|")
                itemSize = ArrayList(itemSizeS)

                // For example, "48" becomes ["48", "48"], so the item is 48 by 48.
                if (itemSize.isNotEmpty() && itemSize.size == 1) {
                    // a single value is used for both width and height
                    itemSize.add(itemSize[0])
                    setWidthD(itemSize[0])
                    setHeightD(itemSize[0])
                } else {
                    var itemSizeTemp = itemSizeD
                    if (itemSize.isEmpty() && itemSizeTemp != null && !itemSizeTemp.isBlank()) {
                        itemSize.add(itemSizeD!!)
                        itemSize.add(itemSizeD!!)
                        setWidthD(itemSize[0])
                        setHeightD(itemSize[0])
                    } else {
                        // For example, "48|64" gives width 48 and height 64. Any segments after
                        // the second are ignored.
                        setWidthD(itemSize[0])
                        setHeightD(itemSize[1])
                    }
                }
            }

            normalImageD?.let {
                normalImage = it
                // The image is looked up with the item's bgNinePatch flag. If nothing resolves,
                // the icon keeps its current background.
                iconNormalDrawable = DResourceManager.getImageResource(normalImage!!, bgNinePatch)
                if (iconNormalDrawable != null) {
                    iconButton.setBackground(iconNormalDrawable)
                }
            }
        }
    }

    fun setNormalImageD(_value: String) {
        attrs().normalImage = _value
        // Unlike applyTagAttributes, this passes false as the second argument, whatever
        // bgNinePatch holds.
        iconNormalDrawable = DResourceManager.getImageResource(_value, false)

        if (iconNormalDrawable != null) {
            iconButton.setBackground(iconNormalDrawable)
        }
    }

    override fun onClick(view: View?) {

        // initDFloatingButtion sets useClickEvent to true, and both the item and the icon use this
        // listener.
        if (useClickEvent) {

            onClickD(view!!);

            // The parent is notified only after this item's own handler has run.
            if (compParentLayout != null && compParentLayout is DFloatingButton) {
                (compParentLayout as DFloatingButton).onClickItme(this)
            }
        }
    }


    fun getNormalImageD(): String? {
        return attrs().normalImage
    }

    /**
     * The DImage from the field initializer is replaced here before anything else uses it, so the
     * icon added here is the one that is measured and laid out.
     */
    fun initDFloatingButtion() {

        setOnClickListener(this)

        iconButton = DImage()
        iconButton.setOnClickListener(this)
        addView(iconButton)
        useClickEvent = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Here `width` is still the view's own width, because the local variable is declared on
        // the next line.
        var height = Util.convertDWidthHeightToPx(context, attrs().height, width)
        var width = Util.convertDWidthHeightToPx(context, attrs().width, this.width)

        iconButton.layout(0, 0, width, height);
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both dimensions are resolved against the width spec size, including the height.
        val size: Int = MeasureSpec.getSize(widthMeasureSpec)

        var heightMeasure = Util.convertDWidthHeightToPx(context, attrs().height, size)
        var widthMeasure = Util.convertDWidthHeightToPx(context, attrs().width, size)

        iconButton.measure(MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY));

        // The icon is measured to the exact resolved size first, and then DDiv measures the item.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
