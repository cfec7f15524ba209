package com.obvatro.component

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.manager.DPopupManager
import java.lang.ref.WeakReference
import org.json.JSONObject

/** \~korean
 * 선택(콤보) 컴포넌트 - 옵션 목록을 PopupWindow 로 표시
 *
 *   - List Align 속성의 left, right 설정 가능
*/

open class DSelect : DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {
    lateinit var hintText    : DLabel
    var topDiv = DDiv()                                // useParentDiv 사용시 부모가 div인 경우 => 부모의 전달받을 변수

    var isPopupWindowUP = false                        // 리스트가 위로 펼쳐졌는지 여부
    var noEvent = false                                // 이벤트 처리 Flag

    var m_nWidth = 0                                   // view의 크기
    var iconFrameWidthPx : Int = 0
    lateinit var iconButton : View
    var iconImageSizeList : ArrayList<DValue> = ArrayList<DValue>()

    var mOnConfigChangeListener: (() -> Unit)? = null  // 이벤트 처리함수

    var groupSelectedIndex = -1                       // ComboGroup의 selected index
    var selectedIndex : Int = -1

    var selectMain   : DSelectMain? = null             // ComboBox의 몸체 Layout
    var selectFooter : DSelectFooter? = null           // Footer Layout

    var scrollView      : ScrollView? = null
    var topLinearView   : LinearLayout? = null         // 팝업에 표시되는 목록 Layout

    var iconDrawable         : Drawable? = null        // Normal state image
    var iconSelectedDrawable : Drawable? = null        // Selected state image

    var popupWindow : PopupWindow? = null              // 팝업 화면 객체
    var itemHeight : Int = -1                          // 콤보 아이템 높이

    var parentViewSize : Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minw = MeasureSpec.getSize(widthMeasureSpec)
        val minh = MeasureSpec.getSize(heightMeasureSpec)

        // Padding larger than the measured size is clamped to 0 so child specs never get a
        // negative size.
        val parentWidth  = if ((minw - paddingLeft - paddingRight) < 0) 0 else (minw - paddingLeft - paddingRight)
        val parentHeight = if ((minh - paddingTop - paddingBottom) < 0) 0 else (minh - paddingTop - paddingBottom)

        // 2) font size
        val _fontsize = Util.convertDValueXVRToPx(context, attrs().fontSize)
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fontsize.toFloat())

        // 4) Icon size
        iconFrameWidthPx  = Util.convertDValueToPx(context , attrs().iconWidth , parentWidth)
        if(iconImageSizeList.isNotEmpty()){
            var arrayList = IntArray(2)

            // A single size entry is used for both width and height, giving a square icon.
            if (iconImageSizeList.size == 1){
                arrayList[0] = Util.convertDValueXVRToPx( context , iconImageSizeList[0])
                arrayList[1] = arrayList[0]
            }else{
                arrayList[0] = Util.convertDValueXVRToPx( context , iconImageSizeList[0])
                arrayList[1] = Util.convertDValueXVRToPx( context , iconImageSizeList[1])
            }
            iconButton?.measure(MeasureSpec.makeMeasureSpec(arrayList[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(arrayList[1], MeasureSpec.EXACTLY))
        }

        var _width = maxOf(parentWidth ,0)
        hintText.measure(MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        selectMain?.let{

            it.measure(MeasureSpec.makeMeasureSpec(_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));

            // setPadding
            val _paddingLeft    = Util.convertDValueToPx(it.context , it.multiUnitPaddingLeft , _width)
            val _paddingTop     = Util.convertDValueToPx(it.context , it.multiUnitPaddingTop , parentHeight)
            val _paddingRight   = Util.convertDValueToPx(it.context , it.multiUnitPaddingRight , _width)
            val _paddingBottom  = Util.convertDValueToPx(it.context , it.multiUnitPaddingBottom , parentHeight)
            it.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom)
        }

        // With useParentDiv the parent is cast to DDiv, so it must be a DDiv here. Its width is
        // only read in a posted task because measure runs before layout. parentViewSize stays 0
        // until that task runs, so an open before then takes the branches that ignore the parent
        // div.
        if(attrs().useParentDiv && parent != null) {
            topDiv = parent as DDiv
            topDiv?.let {
                val divParent = parent as? View
                divParent?.let {
                    topDiv.post {
                        parentViewSize = divParent.width
                    }
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun onOpenD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onOpen", "", attrs().tagId)
        }
    }

    fun onSelectChangeD() {
        val param = JSONObject()
        param.put("nGroupIndex", groupSelectedIndex.toString());
        param.put("nIndex",      attrs().selectedIndex.toString());

        // noEvent suppresses exactly one onSelectChange callback and then clears itself.
        if(!noEvent){
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onSelectChange", param.toString(), attrs().tagId)
        }else{
            noEvent = false
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)

        val layoutParams = hintText.layoutParams
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so only WRAP_CONTENT passes this test. In
        // that case m_nWidth stores the WRAP_CONTENT constant rather than a pixel size.
        if(layoutParams.width < ViewGroup.LayoutParams.MATCH_PARENT){
            m_nWidth = ViewGroup.LayoutParams.WRAP_CONTENT
        }else{
            m_nWidth = w
        }
    }

    fun openComboListD() {
        onOpenD() // opengContents
        openList()
    }

    fun openList() {

        if (scrollView == null || App.mainActivity.isFinishing || App.mainActivity.isDestroyed) {
            return
        }

        // The listener is added on every open and removed only in the dismiss listener, so each
        // open is paired with one removal.
        App.mainActivity.addOnConfigChangeListener(mOnConfigChangeListener)

        updateIconImage(iconSelectedDrawable) // icon selected image로 변경

        // The popup and its layout are built only when none exists. Dismiss sets popupWindow to
        // null, so each open rebuilds it, including the scroll positioning below.
        if (popupWindow == null) {
            // popup View Set
            popupWindow = PopupWindow(topLinearView)

            popupWindow!!.animationStyle = android.R.style.Animation

            popupWindow!!.isOutsideTouchable = true
            popupWindow!!.isFocusable = true

            // Set Event
            popupWindow!!.setOnDismissListener {
                // Stopping the fling and disabling overscroll on close lets the list reopen
                // without residual motion. Overscroll is enabled again after the next show.
                scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
                scrollView?.fling(0)

                popupWindow = null
                updateIconImage(iconDrawable)

                if(!attrs().useButtonCombo){
                    setSelected(false)
                }

                if (attrs().useParentDiv) {
                    topDiv.isSelected = false
                }

                App.mainActivity.removeOnConfigChangeListener(mOnConfigChangeListener)
                onCloseD() // closeContents

                updateBackground()
            }

            // popupView에 UI Settting
            popupOptionViewUI()
            updateListLayout()

            if (attrs().enablePopup) {
                popupWindow?.isFocusable = true;

                popupWindow?.setTouchInterceptor(OnTouchListener { v, event ->
                    val y = event.y
                    val x = event.x

                    var popup = popupWindow

                    if (popup != null) {
                        // An ACTION_DOWN outside the popup's own bounds, or an ACTION_OUTSIDE
                        // event, closes the list and consumes the event.
                        if (event.action == MotionEvent.ACTION_DOWN && (x > popup.width || x < 0 || y < 0 || y >= popup.height)) {
                            this@DSelect.dismiss()
                            return@OnTouchListener true
                        }

                        if (event.action == MotionEvent.ACTION_OUTSIDE) {
                            this@DSelect.dismiss()
                            return@OnTouchListener true
                        }
                    }
                    return@OnTouchListener false
                });

                popupWindow?.showAtLocation(this@DSelect, Gravity.BOTTOM, 0, 0)
                popupWindow?.let { dimBehind(it) }

                setSelected(true)
                showAnimation()

                if (attrs().useParentDiv) {
                    topDiv.isSelected = true
                }
            }
            else {
                // The string "0" means no vertical offset, and the popup is placed directly under
                // the anchor.
                if (attrs().listPositionY.orgString != "0") {
                    val listPosY = Util.convertDValueXVRToPx(context, attrs().listPositionY)

                    if (attrs().useParentDiv && parentViewSize > 0) {
                        popupWindow?.showAsDropDown(this, 0, listPosY)
                    }
                    else if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                        val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                        // For right alignment the list is shifted left by its extra width so both
                        // right edges line up. For example, a 300px list under a 200px select
                        // gives an offset of 100.
                        val offset = popupWidth - width

                        popupWindow?.showAsDropDown(this, -offset, listPosY)
                    }
                    else {
                        popupWindow?.showAsDropDown(this, 0, listPosY)
                    }
                }
                else {
                    if (attrs().useParentDiv && parentViewSize > 0) {
                        if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                            val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                            val offset = popupWidth - width

                            // Subtracting this view's x moves the list to the parent div's left
                            // edge. For example, x 40 and offset 100 give an x offset of 60.
                            if (x > 0) {
                                popupWindow?.showAsDropDown(this, (-x.toInt() + offset), 0)
                            }
                            else {
                                popupWindow?.showAsDropDown(this, (-offset), 0)
                            }
                        }
                        else {
                            if (x > 0) {
                                popupWindow?.showAsDropDown(this, -x.toInt(), 0)
                            }
                            else {
                                popupWindow?.showAsDropDown(this, 0, 0)
                            }
                        }
                    }
                    else if (attrs().listAlign == LeftRight.RIGHT && (attrs().listWidth.orgString.length > 0)) {
                        val popupWidth = Util.convertDValueXVRToPx(context, attrs().listWidth)
                        val offset = popupWidth - width

                        popupWindow?.showAsDropDown(this, (-offset), 0)
                    }
                    else {
                        popupWindow?.showAsDropDown(this)
                    }
                }

                setSelected(true)
                if (attrs().useParentDiv) {
                    topDiv.isSelected = true
                }

                // ** 리스트 뷰가 위로 펼쳐졌는지 판단
                isPopupWindowUP = popupWindow?.isAboveAnchor ?: false

                // 첫 번째 DOption 안 DLabel 의 borderTop 색 제거
                if (!attrs().listBackgroundimage.isEmpty()) {
                    // Only the first DOption is processed, because the loop breaks after it.
                    for (child in childComponents) {
                        if (child !is DOption) {
                            continue
                        }
                        for (item in child.childComponents) {
                            if (item is DLabel && item.attrs().style.borderTopColorD != null && item.attrs().borderTopColor != 0) {
                                item.attrs().borderTopColor = 0
                                item.updateBackground()
                            }
                        }
                        break
                    }

                    // The result is -1 when there is no footer, which makes isTop and isBottom
                    // below true.
                    var closeIndex = if (selectFooter != null && topLinearView != null) topLinearView!!.indexOfChild(selectFooter) else -1

                    if (isPopupWindowUP && attrs().listBackgroundimage.size > 1) {
                        val isTop = closeIndex != 0
                        // Posting waits for the list layout so the edge children exist with their
                        // sizes.
                        topLinearView?.post {
                            adjustFirstBorder(isTop, this)
                        }
                    }
                    else {
                        val isBottom = (closeIndex != ((topLinearView?.childCount?: 0) - 1))
                        topLinearView?.post {
                            adjustLastBorder(isBottom, this)
                        }
                    }
                }
                // ** changed background
                var drawable : StateListDrawable? = makeDrawable(attrs().mainBackgroundImageList.toTypedArray(), attrs())

                // With useParentDiv the opened background goes on the div and this view's own
                // background is cleared.
                if (attrs().useParentDiv) {
                    if (attrs().mainBackgroundImageList != null &&
                        attrs().mainBackgroundImageList?.isNotEmpty()!!) {

                        topDiv.background = drawable
                    }
                    drawable = null
                }
                background = drawable

                // The open select is held weakly, so the manager does not keep this view alive.
                DPopupManager.setOpenSelect(WeakReference<DSelect>(this))
            }

            // ** popup view가 화면에 출력 후 작업
            if(itemHeight != -1 && selectedIndex != -1) {
                // ** 리스트 top 기준 ScrollTo
                if (attrs().listScrollTop) {
                    scrollYpos(0)

                    // ** 리스트 center 기준 ScrollTo
                }
                else if (attrs().selectOptionCenter) {
                    scrollView?.post {
                        scrollView?.let {
                            // This centres the selected row in the visible list. For example,
                            // index 5, itemHeight 40 and a list height of 200 give 200 - 100 + 20
                            // = 120. A negative result near the top is clamped to 0.
                            val scrollYpos = selectedIndex * itemHeight - (it.height / 2) + (itemHeight.div(2))

                            it.scrollTo(0, if (scrollYpos < 0) 0 else scrollYpos)
                            postInvalidate()
                        }
                    }

                    // ** 리스트 visible 기준 ScrollTo
                }
                else if (attrs().selectOptionVisible) {
                    scrollYpos(selectedIndex * itemHeight)
                }
            }

            // 팝업 출력 후
            post {
                scrollView?.let {
                    it.overScrollMode = View.OVER_SCROLL_ALWAYS
                }
            }
        }
    }
}
