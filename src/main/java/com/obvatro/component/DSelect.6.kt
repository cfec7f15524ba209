package com.obvatro.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView

import androidx.core.view.children

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import org.json.JSONObject

open class DSelect() : DBaseViewGroupComponent(), DCommonLayoutProtocol, DCommonTextProtocol {

    open override var useClickEvent = false
    var topDiv = DDiv()
    var parentViewSize = 0

    var topLinearView: LinearLayout? = null
    var linear: DSelectLinearLayout? = null
    var scrollView: ScrollView? = null
    var optionImageViewList = arrayListOf<ImageView>()
    var isSelectFocus = false
    var arrSetListData: Array<String>? = null
    var popupWindow: PopupWindow? = null
    var isCollapseHeight = 0
    var groupSelectedIndex = -1
    var selectedIndex = -1
    var isPopupWindowUP = false
    var isOptionGroupItem = false
    var duration = 250

    val placeholderTextAlignD: String
        get() = attrs().placeholderTextAlign.str

    val placeholderTextD: String
        get() = attrs().placeholderText

    val placeholderVerticalAlignD: String
        get() = attrs().placeholderTextAlign.str

    val placeholderWeightD: String
        get() = attrs().placeholderWeight

    val selectOptionCenterD: Boolean
        get() = attrs().selectOptionCenter

    val selectedBackgroundImage: Array<String>
        get() {
            val arr = mutableListOf<String>()
            for (i in attrs().selectedBackgroundImageList) {
                arr.add(i)
            }
            return arr.toTypedArray()

        }

    val selectedColorD: String
        get() = Util.convertRGBIntToRGBString(attrs().selectedColor)

    val selectedIndexD: Int
        get() = attrs().selectedIndex

    val selectedItemD: String
        get() {
            if (selectedIndex == -1) {
                return ""
            }
            if (arrSetListData == null) {
                // Without list data the selection is looked up among the option components; a
                // missing option yields an empty string.
                val _optionComp = findOption1(groupSelectedIndex, selectedIndex) ?: return ""
                return if (_optionComp.compParentLayout != null && _optionComp.compParentLayout is DOptGroup) {
                    val optGroup = _optionComp.compParentLayout as DOptGroup
                    "{\"group\":\"" + optGroup.attrs().label + "\",\"data\":" + _optionComp.keyValueListAsJsonString + "}"
                } else {
                    "{\"group\":\"\",\"data\":" + _optionComp.keyValueListAsJsonString + "}"
                }
            } else {
                var txt = ""
                var index = -1
                var groupIndex = -1
                var groupInnerIndex = -1
                // Items without a group are counted by index; grouped items by group and position within it
                for (itemData in arrSetListData!!) {
                    val obj = JSONObject(itemData)
                    val group = obj.getString("group")
                    if (group.isNotEmpty()) {
                        // Group counters only advance while a group is selected, so with
                        // groupSelectedIndex at -1 grouped items never match.
                        if (groupSelectedIndex > -1) {
                            // A group starts whenever the label differs from the previous grouped
                            // item, so a label that reappears after another label counts as a new
                            // group.
                            if (txt != group) {
                                groupInnerIndex = 0
                                groupIndex++
                                txt = group
                            } else {
                                groupInnerIndex++
                            }
                        }
                    } else {
                        index++
                    }
                    // With groupSelectedIndex at -1 only ungrouped items can match, by their
                    // running index; otherwise the group ordinal and the position within that
                    // group must both match. For groups "", "A", "A", "B" with groupSelectedIndex
                    // 0 and selectedIndex 1, the third item is returned.
                    if (if (groupSelectedIndex == -1) (selectedIndex == index) else (groupSelectedIndex == groupIndex && selectedIndex == groupInnerIndex)) {
                        return itemData
                    }
                }
                // Returned when no item matches the selection, including when the list is empty.
                return "{\"group\":\"\",\"data\":\"\"}"
            }
        }

    val useButtonComboD: Boolean
        get() = attrs().useButtonCombo

    val useParentDivD: String
        get() = attrs().useParentDiv.toString()

    fun groupCollapse(_optGroup: DOptGroup): Boolean {
        linear?.let { linear ->
            val linearChildren = linear.children
            linearChildren?.let { linearChilderArr ->
                for (linearChildFrame in linearChilderArr) {
                    isCollapseHeight = 0
                    if (linearChildFrame is FrameLayout) {
                        val group = linearChildFrame as ViewGroup
                        val groupChildren = group.children
                        for (g in groupChildren) {
                            // Collapses only the first other expanded group found, and returns
                            // true only when one was collapsed.
                            if ((g is DOptGroup) && (_optGroup != g) && (g).expendState) {
                                onClickGroup(g, true)
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    fun hideAnimation(isNull: Boolean) {
        // A close request is ignored while an animation on the content is still running; a
        // missing, unstarted or finished animation lets it proceed.
        if (popupWindow?.contentView?.animation?.hasStarted()?.and(!popupWindow?.contentView?.animation?.hasEnded()!!) != true) {
            popupWindow?.let { popup ->
                val animation = TranslateAnimation(0f, 0f, 0f, popup.height.toFloat())
                animation.duration = duration.toLong()
                animation.fillAfter = true
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        this@DSelect.popupWindow?.dismiss()
                        // Clears the field only when asked to; otherwise the dismissed popup
                        // instance stays referenced.
                        if (isNull) {
                            this@DSelect.popupWindow = null
                        }
                        onAnimationCloseD()
                    }
                })
                popup.contentView.startAnimation(animation)
            }
        }
    }

    override fun invalidateDrawingOrder() {}

    fun labelDisableColor(optionComp: View) {
        if (optionComp is DLabel) {
            labelDisableColor(optionComp)
        }
    }

    fun labelDisableColor(optionComp: DCommonCompProtocol) {
        if (optionComp is DLabel) {
            labelDisableColor(optionComp)
        }
    }

    fun labelNormalColor(optionComp: View) {
        if (optionComp is DLabel) {
            labelNormalColor(optionComp)
        }
    }

    fun labelNormalColor(optionComp: DCommonCompProtocol) {
        if (optionComp is DLabel) {
            labelNormalColor(optionComp)
        }
    }

    fun labelPressedColor(optionComp: View) {
        if (optionComp is DLabel) {
            optionComp.enableD = true
            optionComp.attrs().style.colorArray.pressed()?.let {
                optionComp.setTextColor(it.toInt())
            }
            optionComp.attrs().style.fontWeightArray.pressedStr()?.let {
                optionComp.fontWeightD = it
            }
            optionComp.autofitD = optionComp.attrs().autoFit
        }
    }


    /**
     * Index 0 is normal, 2 is disabled, and 1 or 3 is pressed and selected for a downward or
     * upward popup. A missing index gives that state a null drawable.
     */
    fun makeDrawable(_arrList: Array<String>, attrs: DBaseAttributes): StateListDrawable? {
        val imageList = mutableListOf<Drawable>()
        _arrList.forEach {
            imageList.add(drawableImage(it, attrs))
        }
        // Empty only when _arrList is empty, and then no drawable is built.
        if (imageList.isEmpty()) return null
        val drawable = StateListDrawable()

        if (!isPopupWindowUP) {
            val pressedDrawable = imageList.getOrNull(1)
            val selectedDrawable = imageList.getOrNull(1)
            // 눌렸을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            // 선택되었을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        } else {
            val pressedDrawable = imageList.getOrNull(3)
            val selectedDrawable = imageList.getOrNull(3)
            // 눌렸을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_pressed), pressedDrawable)
            // 선택되었을때 이미지
            drawable.addState(intArrayOf(android.R.attr.state_selected), selectedDrawable)
        }

        val disableDrawable = imageList.getOrNull(2)
        // 사용불가시 이미지
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), disableDrawable)

        // The wildcard must be added last, since StateListDrawable uses the first matching state
        // and this one matches every state.
        val normalDrawable = imageList.getOrNull(0)
        // 기본 이미지
        drawable.addState(StateSet.WILD_CARD, normalDrawable)

        return drawable

    }


    @Suppress("MemberVisibilityCanBePrivate")
    fun onAnimationCloseD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onAnimationClose",
                "",
                attrs().tagId
            )
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun onAnimationOpenD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onAnimationOpen",
                "",
                attrs().tagId
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val selectComp = this
        if (attrs().useParentDiv && parent != null && (parent is DDiv)) {
            if (attrs().useParentDiv) {
                topDiv = parent as DDiv
                (parent as? View)?.let {
                    val compParent = it
                    // Posted so the parent's width is read after layout; before layout it can
                    // still be 0.
                    topDiv.post {
                        selectComp.parentViewSize = compParent.width
                        selectComp.updateBackground()
                    }
                }


            }
        }
    }

    override fun onClick(view: View?) {
        // Clicks that Util.isDoubleClick treats as repeats within 100 are dropped before any other
        // handling.
        if (Util.isDoubleClick(100)) return

        // A button combo that isn't focused never opens the list; the click is only reported when
        // useClickEvent is set.
        if (attrs().useButtonCombo && !isSelectFocus) {
            if (!useClickEvent) return
        } else {
            val imm = (App.globalState.mainActivity?.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as? InputMethodManager)
            // Opening waits 200 ms while the input method is accepting text; otherwise it is
            // posted with no delay.
            val imeDelay: Long = if (imm?.isAcceptingText ?: false) 200 else 0
            App.globalState.mainHandler.postDelayed({
                onOpenD()
                openList()
            }, imeDelay)
        }
        // Reported for both paths, but only when useClickEvent is set.
        if (useClickEvent)
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onClick",
                rectD,
                attrs().tagId
            )

    }

    fun onClickFooter() {
        onFooterClickD()
    }


}
