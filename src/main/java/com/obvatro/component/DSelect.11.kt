package com.obvatro.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.view.children
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager

/**
 * comboBox
 */
open class DSelect : DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {

    private var topDiv: DDiv = DDiv()
    var topLinearView: LinearLayout? = null
    private val optionIconImageSizeList = arrayListOf<DValue>()

    private lateinit var iconButton: View

    private var iconFrameWidthPx = 0

    private var iconDrawable: Drawable? = null

    private lateinit var hintText: DLabel

    private var groupSelectedIndex = -1
    private var selectedIndex = -1

    protected var selectMain: DSelectMain? = null
    private var popupWindow: PopupWindow? = null

    private var comboBoxImageStatus = StateListDrawable()
    private var comboBoxOpenDrawable: Drawable? = null
    private var iconSelectedDrawable: Drawable? = null

    private var optionImageBgNomal: Drawable? = null
    private var optionImageBgSelect: Drawable? = null
    private var optionImageBgDisable: Drawable? = null

    private var groupOptionImageBgNomal: Drawable? = null
    private var groupOptionImageBgSelect: Drawable? = null
    private var groupOptionImageBgDisable: Drawable? = null

    // for optionIconImagePosition height
    var optionFrameLayoutHeight = 0

    override var useClickEvent = false

    /**
     * hintText is lateinit; calling this before it is created throws
     * UninitializedPropertyAccessException.
     */
    override fun setTextDecorationD(_underline: String) {
        hintText.setTextDecorationD(_underline)
    }

    fun setUseButtonComboD(useButtonCombo: Boolean) {
        attrs().useButtonCombo = useButtonCombo
    }

    /**
     * The parent is cast to View, so this throws if the component is not yet attached.
     */
    fun setUseParentDivD(useParentDiv: Boolean) {
        attrs().useParentDiv = useParentDiv
        if (attrs().useParentDiv) {
            (parent as View).setOnClickListener(this)
        } else {
            (parent as View).setOnClickListener(null)
        }
    }

    fun setupOption() {
        val selectedOption = findOption1(groupSelectedIndex, selectedIndex)
        for (compLower in childComponents) {
            if (compLower is DOption) {
                val optionLower: DOption = compLower
                optionLower.setupOption(selectedOption)
            }
        }
    }

    /**
     * Image 객체 업데이트
     *
     */
    override fun updateBackground() {
        super.updateBackground()

        // iconImage
        if (!attrs().iconImageList.isNullOrEmpty() && attrs().iconImageList[0].isNotEmpty()) {
            iconDrawable = DResourceManager.getImageResource(attrs().iconImageList[0], false, false)
            iconDrawable?.let {
                iconButton.background = iconDrawable
            }
        }
        if (attrs().iconImageList.size > 1 && !attrs().iconImageList.isNullOrEmpty()) {
            iconSelectedDrawable = DResourceManager.getImageResource(attrs().iconImageList[1], false)
        }
        // The disabled icon replaces iconDrawable, so the following updateIconImage shows it
        // instead of the normal one.
        if (!attrs().enable && attrs().iconImageList.size > 2 && !attrs().iconImageList.isNullOrEmpty()) {
            iconDrawable = DResourceManager.getImageResource(attrs().iconImageList[2], false)
        }
        // icon image update
        updateIconImage(if (popupWindow == null) iconDrawable else iconSelectedDrawable)

        // option background
        if (!attrs().optionImageList.isNullOrEmpty() && attrs().optionImageList.size > 1) {
            // norml
            if (attrs().optionImageList.size > 0 && !attrs().optionImageList[0].isNullOrBlank()) {
                // Option backgrounds load only when at least two names are given; a single entry
                // is ignored.
                optionImageBgNomal = DResourceManager.getImageResource(attrs().optionImageList[0], attrs().bgNinePatch)
            }
            // select
            if (attrs().optionImageList.size > 1 && !attrs().optionImageList[1].isNullOrBlank()) {
                optionImageBgSelect = DResourceManager.getImageResource(attrs().optionImageList[1], attrs().bgNinePatch)
            }
            // disable
            if (attrs().optionImageList.size > 2 && !attrs().optionImageList[2].isNullOrBlank()) {
                optionImageBgDisable = DResourceManager.getImageResource(attrs().optionImageList[2], attrs().bgNinePatch)
            }
        }
        // group background
        if (!attrs().groupOptionImageList.isNullOrEmpty() && attrs().groupOptionImageList.size > 1) {
            // norml
            if (!attrs().groupOptionImageList.isNullOrEmpty() && !attrs().groupOptionImageList[0].isNullOrBlank()) {
                groupOptionImageBgNomal = DResourceManager.getImageResource(attrs().groupOptionImageList[0], attrs().bgNinePatch)
            }
            // select
            if (attrs().groupOptionImageList.size > 1 && !attrs().groupOptionImageList[1].isNullOrBlank()) {
                groupOptionImageBgSelect = DResourceManager.getImageResource(attrs().groupOptionImageList[1], attrs().bgNinePatch)
            }
            // disable
            if (attrs().groupOptionImageList.size > 2 && !attrs().groupOptionImageList[2].isNullOrBlank()) {
                groupOptionImageBgDisable = DResourceManager.getImageResource(attrs().groupOptionImageList[2], attrs().bgNinePatch)
            }
        }

        // combobox ScreenMain
        if (attrs().useButtonCombo && attrs().buttonComboImage.isNotEmpty()) {
            // A fresh StateListDrawable is built on every update, because addState only appends
            // and states left from an earlier call would still match first.
            comboBoxImageStatus = StateListDrawable()

            // The first main background name is read without a size check, so the list must not be
            // empty here.
            val baseImageDrawable = drawableImage(attrs().mainBackgroundImageList[0], attrs())
            if (attrs().useButtonCombo && attrs().buttonComboImage.isNotEmpty()) {
                val clickedImageDrawable: Drawable = drawableImage(attrs().buttonComboImage[0], attrs())
                comboBoxImageStatus.addState(intArrayOf(android.R.attr.state_pressed), clickedImageDrawable)
                comboBoxImageStatus.addState(intArrayOf(android.R.attr.state_selected), clickedImageDrawable)
                if (attrs().buttonComboImage.size > 1) {
                    comboBoxOpenDrawable = drawableImage(attrs().buttonComboImage[1], attrs())
                }
            }
            // StateListDrawable returns the first state that matches, so the wildcard base image
            // must be added after pressed and selected, or it would hide them.
            comboBoxImageStatus.addState(StateSet.WILD_CARD, baseImageDrawable)

            // While the popup exists the open image is shown; it stays null when buttonComboImage
            // has only one entry.
            background = if (popupWindow == null) comboBoxImageStatus else comboBoxOpenDrawable
        } else {
            val myImageStatus = makeDrawable(attrs().mainBackgroundImageList.toTypedArray(), attrs())
            // With useParentDiv the image goes to topDiv and this view's own background is cleared
            // so it is not drawn twice.
            if (attrs().useParentDiv) {
                if (!attrs().mainBackgroundImageList.isNullOrEmpty()) {
                    topDiv.background = myImageStatus
                }
                background = null
            } else {
                background = myImageStatus
            }
        }

        // The click listener is set again on every background update.
        setOnClickListener(this)
        selectMain?.requestLayout()
    }

    /**
     *  text color enable/disable update
     *
     */
    fun updateTextColor() {
        // Does nothing until selectMain exists.
        val selectMain: DSelectMain = selectMain ?: return
        // Errors are only logged. Labels are looked up one DDiv level deep; deeper nesting is not
        // walked.
        runCatching {
            if (!attrs().enable) {
                for (compLower in selectMain.childComponents) {
                    if (compLower is DDiv) {
                        val div: DDiv = compLower as DDiv
                        for (compMinor in div.childComponents) {
                            labelDisableColor(compMinor)
                        }
                    } else {
                        labelDisableColor(compLower)
                    }
                }
            } else {
                for (compLower in selectMain.childComponents) {
                    if (compLower is DDiv) {
                        val div: DDiv = compLower as DDiv
                        for (compMinor in div.childComponents) {
                            labelNormalColor(compMinor)
                        }
                    } else {
                        labelNormalColor(compLower)
                    }
                }
            }
        }.onFailure {
            DLog.e(this, "updateTextColor error : ${it.message}")
        }
    }

    inner class DSelectLinearLayout : LinearLayout {

        constructor(context: Context) : this(context, attrs = null)

        constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val rr = r - l
            val iconButtonWidth = iconButton.measuredWidth
            // LinearLayout places the children first; the icon views are then placed again by
            // hand, and that later layout() call is the one that sticks.
            super.onLayout(changed, l, t, r, b)
            for (optionImageView in optionImageViewList) {
                val itemWidth = optionImageView.measuredWidth
                val itemHeight = optionImageView.measuredHeight

                if (!attrs().optionIconImagePosition.isNullOrEmpty() && attrs().optionIconImagePosition.size > 1) {
                    // The reference passed is the free width beside the icon, e.g. a 300 px row
                    // with a 40 px icon gives 260.
                    var x = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().optionIconImagePosition[0],
                            DValue.UnitType.HTML_PT
                        ),
                        rr - itemWidth
                    )
                    // With left alignment the icon is centred in the icon frame, e.g. frame 60 and
                    // button 20 shift it by 20 plus paddingLeft; otherwise it moves left by
                    // paddingRight.
                    x += if (attrs().iconAlign == LeftRight.LEFT) {
                        (iconFrameWidthPx - iconButtonWidth) / 2 + paddingLeft
                    } else {
                        -paddingRight
                    }
                    val y = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().optionIconImagePosition[1],
                            DValue.UnitType.HTML_PT
                        ),
                        when {
                            // With no known frame height the icon is skipped by continue and keeps
                            // the position LinearLayout gave it.
                            optionFrameLayoutHeight > 0 -> {
                                optionFrameLayoutHeight - itemHeight
                            }
                            groupFrameLayoutHeight > 0 -> {
                                groupFrameLayoutHeight - itemHeight
                            }
                            else -> continue
                        }
                    )
                    optionImageView.layout(x, y , x + itemWidth, y + itemHeight)
                }
            }
            for (groupOptionImageView in groupImageViewList) {
                val itemWidth = groupOptionImageView.measuredWidth
                val itemHeight = groupOptionImageView.measuredHeight

                if (!attrs().groupIconImagePosition.isNullOrEmpty() && attrs().groupIconImagePosition.size > 1) {
                    var x = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().groupIconImagePosition[0],
                            DValue.UnitType.HTML_PT
                        ),
                        rr - itemWidth
                    )
                    x += if (attrs().iconAlign == LeftRight.LEFT) {
                        (iconFrameWidthPx - iconButtonWidth) / 2 + paddingLeft
                    } else {
                        -paddingRight
                    }
                    // Unlike option icons, group icons are never skipped; a zero
                    // groupFrameLayoutHeight still yields a reference of minus itemHeight.
                    val y = Util.convertDValueToPx(
                        context,
                        DValue.createWithString(
                            attrs().groupIconImagePosition[1],
                            DValue.UnitType.HTML_PT
                        ),
                        groupFrameLayoutHeight - itemHeight
                    )
                    groupOptionImageView.layout(x, y , x + itemWidth, y + itemHeight)
                }
            }
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            for (child in children) {
                if (child is DCommonCompProtocol) {
                    val base = child as DCommonCompProtocol
                    val paddingLeftDValue = base.multiUnitPaddingLeft
                    val paddingTopDValue = base.multiUnitPaddingTop
                    val paddingRightDValue = base.multiUnitPaddingRight
                    val paddingBottomDValue = base.multiUnitPaddingBottom

                    // Child padding is resolved against the outer DSelect's measured width, not
                    // this layout's.
                    child.setPadding(
                        Util.convertDValueToPx(context, paddingLeftDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingTopDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingRightDValue, this@DSelect.measuredWidth),
                        Util.convertDValueToPx(context, paddingBottomDValue, this@DSelect.measuredWidth)
                    )
                }
                for (optionIconImageView in optionImageViewList) {
                    optionIconImageView.layoutParams.let { pm ->
                        if (!optionIconImageSizeList.isNullOrEmpty()) {
                            // A single size entry is used for both width and height, giving a
                            // square icon.
                            if (optionIconImageSizeList.size == 1) {
                                val optionIconImageWidth = optionIconImageSizeList[0]
                                val optionIconImageHeight = optionIconImageSizeList[0]
                                pm.width = Util.convertDValueXVRToPx(context, optionIconImageWidth)
                                pm.height = Util.convertDValueXVRToPx(context, optionIconImageHeight)
                            } else {
                                val optionIconImageWidth = optionIconImageSizeList[0]
                                val optionIconImageHeight = optionIconImageSizeList[1]
                                pm.width = Util.convertDValueXVRToPx(context, optionIconImageWidth)
                                pm.height = Util.convertDValueXVRToPx(context, optionIconImageHeight)
                            }
                        }
                    }
                }
            }

            // Called last so LinearLayout measures children with the padding and icon sizes set
            // above.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
