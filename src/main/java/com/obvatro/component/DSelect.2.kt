package com.obvatro.component

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ScrollView
import androidx.core.view.children
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.manager.DDeviceManager

// Lays out the list: sizes the group, option, header and footer views and their
// icons, then sets the heights of the scroll view and the popup window.
open class DSelect : DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {

    var linear: DSelectLinearLayout? = null
    var popupWindow: PopupWindow? = null

    var parentViewSize:Int = 0

    var scrollView: ScrollView? = null

    /**
     * Height of the last option laid out inside a group. It is used as the per-row height for the
     * groupShowCount limits.
     */
    var groupFrameLayoutHeight = 0
    var optionFrameLayoutHeight = 0

    var optionIconImageSizeList = ArrayList<DValue>()
    var groupIconImageSizeList = ArrayList<DValue>()

    var optionGroupViewList = ArrayList<ScrollView>()

    /**
     * Height of the last top-level option laid out. It is reset to -1 whenever a DOptGroup is
     * processed.
     */
    var itemHeight = -1

    var optionImageViewList = ArrayList<ImageView>()
    var groupImageViewList = ArrayList<ImageView>()

    /**
     * Recomputes every child's size from its attributes, then sizes the icons, the scroll views
     * and the popup window. The later steps read the totals gathered in the child loop, so the
     * order of the steps matters.
     */
    private fun updateListLayout() {
        val width = this.width
        val height = this.height

        var itemShowCount = attrs().itemShowCount
        val groupShowCount = attrs().groupShowCount
        var groupIndex = -1


        var popupWidth = 0
        var listHeight = 0
        var footerHeight = 0
        var headerHeight = 0

        // itemShowCount is a local copy that both groups and top-level options consume in child
        // order. Only the first N of them add to listHeight. When the attribute is null, every
        // child adds its height.
        for (comp in this.getChildComponents()) {
            if (comp is DOptGroup) {
                groupIndex += 1

                val widthD = comp.getAttributesD().width
                val heightD = comp.getAttributesD().height

                if(attrs().listWidth.orgString.length > 0) {
                    comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                } else {
                    comp.layoutParams.width = Util.convertDWidthHeightToPx(context, widthD, width)
                }

                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                // popupWidth tracks the widest child so far, groups and options alike.
                itemHeight = -1
                popupWidth = Math.max(popupWidth, (comp as DOptGroup).layoutParams.width)

                if (attrs().itemShowCount != null) {
                    if (itemShowCount != null) {
                        if (itemShowCount > 0) {
                            listHeight += (comp as DOptGroup).layoutParams.height
                            itemShowCount -= 1
                        }
                    }
                } else {
                    listHeight += (comp as DOptGroup).layoutParams.height
                }

                // Options of a collapsed group still get sized and made visible, but their heights
                // never add to listHeight.
                var groupExpended = (comp as DOptGroup).expendState

                var findIndex = 0
                for (option in (comp as DOptGroup).getChildComponents()) {

                    val optionComp = option as DOption

                    val optionWidthD = optionComp.getAttributesD().width
                    val optionHeightD = optionComp.getAttributesD().height


                    val compPadding = Rect()
                    compPadding.left = Util.convertDValueToPx(context, optionComp.getAttributesD().paddingLeft, measuredWidth)
                    compPadding.top = Util.convertDValueToPx(context, optionComp.getAttributesD().paddingTop, measuredWidth)
                    compPadding.right = Util.convertDValueToPx(context, optionComp.getAttributesD().paddingRight, measuredWidth)
                    compPadding.bottom = Util.convertDValueToPx(context, optionComp.getAttributesD().paddingBottom, measuredWidth)


                    // Attribute padding is applied only when it sets a left or right side that the
                    // view still has at zero. Padding already on the view is not overwritten on a
                    // later layout pass.
                    if((compPadding.right > 0 && optionComp.paddingRight == 0) || (compPadding.left > 0 && optionComp.paddingLeft == 0)) {
                        optionComp.setPadding(compPadding.left, compPadding.top, compPadding.right, compPadding.bottom)
                    }
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        optionComp.layoutParams.width = Util.convertDWidthHeightToPx(context, optionWidthD, width)
                    }
                    optionComp.layoutParams.height =
                        Util.convertDWidthHeightToPx(context, optionHeightD, height)

                    popupWidth = Math.max(popupWidth, optionComp.layoutParams.width)

                    if (groupExpended) {

                        // groupShowCount 값 처리를 위해 groupExpended 조건안에서 검사
                        if(groupShowCount != null) {
                            // option 의 총 개수가 groupShowCount 보다 큰 경우
                            if(comp.getChildComponents().size > groupShowCount) {
                                // findIndex 는 0부터 증가하기때문에 groupShowCount 보다 작은 경우는
                                // option 의 높이를 더해준다.
                                if(findIndex < groupShowCount) {
                                    listHeight += optionComp.layoutParams.height
                                } else {
                                    // groupShowCount 보다 크거나 같은 경우는
                                    // scrollView(optionGroupViewList) 의 높이를
                                    // findIndex 값과 option 높이를 곱한 값으로 설정한다.
                                    optionGroupViewList.get(groupIndex).layoutParams.height = groupFrameLayoutHeight * findIndex
                                }
                            } else {
                                listHeight += optionComp.layoutParams.height
                            }
                        } else {
                            listHeight += optionComp.layoutParams.height
                        }
                    }

                    findIndex += 1
                    groupFrameLayoutHeight = optionComp.layoutParams.height
                    optionComp.visibility = View.VISIBLE
                }
            } else if (comp is DOption) {
                val widthD = comp.getAttributesD().width
                val heightD = comp.getAttributesD().height

                // When useParentDiv is set and parentViewSize is known, an option takes the
                // parent's width. A non-empty listWidth still takes priority.
                if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        if (attrs().enablePopup) {
                            (comp as DOption).layoutParams.width = -1// ViewGroup.LayoutParams.MATCH_PARENT
                        } else {
                            comp.layoutParams.width =
                                Util.convertDWidthHeightToPx(context, widthD, width)
                        }
                    }
                }

                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                // Read after the height above is assigned, so it reflects the value just computed.
                itemHeight = (comp as DOption).layoutParams.height
                popupWidth = Math.max(popupWidth, (comp as DOption).layoutParams.width)

                if (attrs().itemShowCount != null) {
                    if (itemShowCount != null) {
                        if (itemShowCount > 0) {
                            listHeight += (comp as DOption).layoutParams.height
                            itemShowCount -= 1
                        }
                    }
                } else {
                    listHeight += (comp as DOption).layoutParams.height

                }

                optionFrameLayoutHeight = (comp as DOption).layoutParams.height
                // A button press stores the view's string in idD. A release calls the click only
                // on that same view. Returning false leaves the event unconsumed.
                comp.setOnGenericMotionListener { v, event ->
                    if (event?.action == MotionEvent.ACTION_BUTTON_PRESS) {
                        idD = v.toString()
                    }
                    if (event?.action == MotionEvent.ACTION_BUTTON_RELEASE && idD?.equals(v.toString()) == true) {
                        (comp as DOption).callOnClick()
                    }
                    return@setOnGenericMotionListener false
                }
            } else if (comp is DSelectHeader) {
                val widthD = comp.getAttributesD().width
                val heightD = comp.getAttributesD().height

                // With enablePopup, the header takes MATCH_PARENT (-1) ahead of useParentDiv and
                // listWidth. That -1 never raises popupWidth in the max below.
                if (attrs().enablePopup) {
                    (comp as DSelectHeader).layoutParams.width = -1
                } else if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width =
                            Util.convertDWidthHeightToPx(context, widthD, width)
                    }
                }
                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                popupWidth = Math.max(popupWidth, (comp as DSelectHeader).layoutParams.width)

                headerHeight = (comp as DSelectHeader).layoutParams.height
            } else if (comp is DSelectFooter) {
                val widthD = comp.getAttributesD().width
                val heightD = comp.getAttributesD().height

                if (attrs().enablePopup) {
                    (comp as DSelectFooter).layoutParams.width = -1
                } else if (attrs().useParentDiv && parentViewSize > 0) {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width = parentViewSize
                    }
                } else {
                    if(attrs().listWidth.orgString.length > 0) {
                        comp.layoutParams.width = Util.convertDValueXVRToPx(context, attrs().listWidth)
                    } else {
                        comp.layoutParams.width =
                            Util.convertDWidthHeightToPx(context, widthD, width)
                    }
                }
                comp.layoutParams.height =
                    Util.convertDWidthHeightToPx(context, heightD, height)

                popupWidth = Math.max(popupWidth, (comp as DSelectFooter).layoutParams.width)

                footerHeight = (comp as DSelectFooter).layoutParams.height
            }
        }


        // One size value gives a square icon. With two or more values, the first is the width and
        // the second is the height. An empty list leaves the icons as they are.
        optionImageViewList.forEach { imageView ->
            if (optionIconImageSizeList.isNotEmpty()) {
                if (optionIconImageSizeList.size == 1) {

                    val widthValue = optionIconImageSizeList[0]
                    val heightValue = optionIconImageSizeList[0]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)
                } else {
                    val widthValue = optionIconImageSizeList[0]
                    val heightValue = optionIconImageSizeList[1]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)

                }
            }
        }

        groupImageViewList.forEach { imageView ->
            if (groupIconImageSizeList.isNotEmpty()) {
                if (groupIconImageSizeList.size == 1) {

                    val widthValue = groupIconImageSizeList[0]
                    val heightValue = groupIconImageSizeList[0]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)
                } else {
                    val widthValue = groupIconImageSizeList[0]
                    val heightValue = groupIconImageSizeList[1]

                    imageView.layoutParams.width = Util.convertDValueXVRToPx(context, widthValue)
                    imageView.layoutParams.height = Util.convertDValueXVRToPx(context, heightValue)

                }
            }
        }


        scrollView?.apply {
            var popup: ScrollView? = this
            // The scroll view is set to listHeight only when itemShowCount is positive. Otherwise
            // its height is left unchanged.
            if(attrs().itemShowCount != null && (attrs().itemShowCount ?: 0) > 0) {
            } else {
               popup = null
            }

            popup?.let {
                val params = it.layoutParams
                params.height = listHeight
                it.layoutParams = params
            }
        }


        // This cap must run after the child loop. For a group with more options than
        // groupShowCount, the loop sets its scroll view to last option height times index, which
        // can go past the cap. Example: five 40px options with groupShowCount 3 end at 40 * 4 =
        // 160, and this step brings it back to 40 * 3 = 120. It only shrinks a scroll view and
        // never grows one.
        if(groupShowCount != null && groupFrameLayoutHeight > 0 && groupShowCount > 0) {
            var changeScrollView = linear?.children
            changeScrollView?.forEach { child ->
                if (child is ScrollView) {
                    val defaultHeight = groupFrameLayoutHeight * groupShowCount
                    if (child.layoutParams.height > defaultHeight) {
                        val params = child.layoutParams
                        params.height = defaultHeight
                        child.layoutParams = params
                    }
                }
            }
        }

        // With enablePopup the popup spans the device width, otherwise the widest child. Its
        // height is the list plus header plus footer. runCatching drops any failure from these
        // calls.
        popupWindow?.apply {
            runCatching {
                if (attrs().enablePopup) {
                    setWidth(DDeviceManager.getDeviceWidthPixels())
                } else {
                    setWidth(popupWidth)
                }
                setHeight(listHeight + footerHeight + headerHeight)
                update()

            }
        }
    }
}
