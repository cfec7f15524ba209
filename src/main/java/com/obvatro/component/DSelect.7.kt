package com.obvatro.component

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ScrollView
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftRight
import com.obvatro.manager.DLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

open class DSelect : DBaseViewGroupComponent(), DCommonLayoutProtocol, DCommonTextProtocol{

    lateinit var hintText: DLabel
    var selectMain: DSelectMain? = null

    lateinit var iconButton: View
    var iconFrameWidthPx = 0
    var validSelectedData = false

    var popupWindow: PopupWindow? = null

    var linear: DSelectLinearLayout? = null
    var scrollView: ScrollView? = null
    var isPopupWindowUP = false

    var tempGroupSelectIndex = -1
    var groupSelectedIndex = -1
    var selectedIndex = -1


    var groupFrameLayoutHeight : Int = 0
    var groupImageViewList : ArrayList<ImageView> = ArrayList()
    var groupImageDrawableList : ArrayList<Drawable> = ArrayList()
    var comboBoxImageStatus : StateListDrawable = StateListDrawable()


    fun onHeaderClickD() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onHeaderClick","",attrs().tagId)
    }

    fun onFooterClickD() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onFooterClick","",attrs().tagId)
    }

    fun onItemButtonClickD(_key: String, _index : Int?) {
        val _jItem = JSONObject().apply {
            // A null index is sent as the string "null".
            put("nIndex",_index.toString())
            put("sKey",_key)
        }
        // Events reach the core only when viewIdD is above -1. This holds for every callback here.
        if (attrs().viewIdD > -1) Util.callCoreMethod(
            attrs().viewIdD, attrs().componentIdD, "onItemButtonClick", _jItem.toString(),attrs().tagId
        )
    }

    fun onItemToggleClickD(_key: String, _index : Int?, _tIndex : Int) {
        val _jItem = JSONObject().apply {
            put("nIndex",_index.toString())
            put("sKey",_key)
            put("iIndex",_tIndex.toString())
        }
        if (attrs().viewIdD > -1) Util.callCoreMethod(
            attrs().viewIdD, attrs().componentIdD, "onItemToggleClick", _jItem.toString(),attrs().tagId
        )
    }

    fun onItemToggleMaxCount() {
        if(attrs().viewIdD > -1) Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD,"onItemToggleMaxCount","",attrs().tagId)
    }

    fun onFooterHeightChange() {
        // The layout is rebuilt only while a popup exists.
        if (popupWindow != null) {
            updateListLayout()
            popupOptionViewUI()
        }
    }

    fun onHeaderHeightChange() {
        if (popupWindow != null) {
            updateListLayout()
            popupOptionViewUI()
        }
    }

    fun onClickHeader() {
        onHeaderClickD()
    }

    fun onClickOption(group: DOptGroup?, _option: DOption, _isBtnClick : Boolean, _strBtnKey : String) {
        // A button inside an option only reports the click; the selection stays as it was.
        if(_isBtnClick) {
            onItemButtonClickD(_strBtnKey, findOptionIndex(group, _option))
        } else {
            val idx = findOptionIndex(group, _option)
            // An option that findOptionIndex cannot place (null) changes nothing.
            if (idx != null) {
                attrs().selectedIndex = idx
                selectedIndex = idx

                if (group != null) {
                    // The pending group index becomes the selected one and is then reset to -1. An
                    // option outside any group clears the group selection.
                    groupSelectedIndex = tempGroupSelectIndex
                    tempGroupSelectIndex = -1
                }
                else {
                    groupSelectedIndex = -1     // index가 아닌 일반 -1을 대입
                }

                // The selection data is updated before the layout request and the dismiss, and the
                // change is reported only after the popup is gone.
                updateSelectedOptionData()

                requestLayout()
                dismiss()
                onSelectChangeD()
                if (attrs().useButtonCombo) this.background = comboBoxImageStatus
            }
        }
    }

    fun onCloseD() {
        if (attrs().viewIdD > -1) {
            Util.callCoreMethod(
                attrs().viewIdD,attrs().componentIdD, "onClose", "", attrs().tagId)
        }
    }


    /**
     * The group's expand state is flipped first, so every later getExpendState() call reads the
     * new state: true means the group is now expanding.
     */
    fun onClickGroup(_optGroup: DOptGroup, isAnim : Boolean) {
        val state = _optGroup.getExpendState()
        _optGroup.setExpendState(!state)
        var groupChildCount = _optGroup.childComponents.size

        var isBreak = false
        var groupImageView : ImageView? = null
        // Each group sits in a FrameLayout and its options sit in the ScrollView that follows it.
        // The loop skips views until it finds the tapped group, handles the first ScrollView after
        // it, then stops.
        for (view in linear?.children ?: emptySequence()) {
            var findDefaultLayout = view
            if(view is FrameLayout) {
                view.children.forEach { view1 ->
                    if (view1 is DOptGroup) { // 옵션 부분 검색
                        findDefaultLayout = view1
                    }
                    if (view1 is ImageView) {
                        // This is overwritten for every FrameLayout that holds an ImageView. When
                        // the loop breaks, it holds the icon of the last such frame seen.
                        groupImageView = view1
                    }
                }
            }
            if(_optGroup == findDefaultLayout) { // Group 확인
                isBreak = true
            }
            else if(isBreak && groupChildCount > 0) { // OptionList
                if(view is ScrollView) {
                    var scrollHeight : Int = 0
                    if(_optGroup.getExpendState()) {

                        if(groupImageViewList.size > 1
                            && groupImageDrawableList.getOrNull(1) != null
                            && groupImageView != null) {
                            groupImageView?.background = groupImageDrawableList[1]
                        }

                        // Visible rows are capped at groupShowCount. For example, 8 options with a
                        // showCount of 5 and rows 40px high give a list 200px tall; at or under
                        // the cap the list wraps its content.
                        view.updateLayoutParams {
                            val showCount = attrs().groupShowCount ?: 0
                            if(groupChildCount > showCount) {
                                groupChildCount = showCount
                                height = groupChildCount * groupFrameLayoutHeight
                            } else {
                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        }
                        scrollHeight = groupChildCount * groupFrameLayoutHeight
                        // New height of the option scroll view once the group is expanded
                        val scrollViewHeight = scrollView?.let {
                            // The outer option list grows by the group's height only when
                            // itemShowCount is above 0; otherwise it fills its parent.
                            if ((attrs().itemShowCount ?: 0) > 0) it.layoutParams.height + scrollHeight else null
                        } ?: ViewGroup.LayoutParams.MATCH_PARENT

                        if (scrollHeight > 0) {
                            // A collapse that was animated did not shrink the popup; it only
                            // stored its height. That height is taken off here so the popup grows
                            // by the net change. For example, 120 stored and 200 expanded means
                            // the popup grows by 80.
                            if(isCollapseHeight != 0) {
                                scrollHeight -= isCollapseHeight
                                isCollapseHeight = 0
                            }
                            popupWindow?.let { popup ->
                                runCatching {
                                    val popupHeight = popup.height + scrollHeight
                                    val scope : CoroutineScope = CoroutineScope(Dispatchers.Main)

                                    // For a popup that opens upward, update is given the anchor so
                                    // the popup is placed again against this view. The scroll view
                                    // is then resized in a later main-thread dispatch. When the
                                    // popup opens downward, the scroll view is resized first and
                                    // only the size is updated.
                                    if(isPopupWindowUP) {
                                        popup.update(this, 0,0,popup.width, popupHeight)
                                        scope.launch {
                                            scrollView?.updateLayoutParams { height = scrollViewHeight }
                                            findDefaultLayout.requestLayout()
                                        }
                                    }else {
                                        scrollView?.updateLayoutParams { height = scrollViewHeight }
                                        popup.update(popup.width,popupHeight)
                                        scope.launch {
                                            findDefaultLayout.requestLayout()
                                        }
                                    }

                                }.onFailure {e ->
                                    DLog.e(this, "popupWindow exception : ${e.message}")
                                }
                            }
                        }
                    }
                    else {
                        if(groupImageViewList.isNotEmpty() && groupImageDrawableList.isNotEmpty()
                            && groupImageDrawableList[0] != null
                            && groupImageView != null) {
                            groupImageView?.background = groupImageDrawableList[0]
                        }

                        if(attrs().groupShowCount != null
                            && groupChildCount > attrs().groupShowCount!!) {
                            groupChildCount = attrs().groupShowCount!!
                        }

                        scrollHeight = groupChildCount * groupFrameLayoutHeight
                        if(scrollView != null
                            && attrs().itemShowCount != null) {
                            if(attrs().itemShowCount!! > 0) {
                                scrollView!!.updateLayoutParams {
                                    height -= scrollHeight
                                }
                            }
                        }

                        if(scrollHeight > 0) {
                            popupWindow?.let { popup ->
                                runCatching {
                                    // A popup shrink is applied at once only when isAnim is false.
                                    // With isAnim true, the height is kept in isCollapseHeight for
                                    // the next expand instead.
                                    val popupHeight = popup.height - scrollHeight

                                    (popup.contentView.parent as View).animation = null
                                    popup.contentView.animation = null

                                    if(!isAnim) {
                                        if (isPopupWindowUP) {
                                            popup.update(this, 0, 0, popup.width, popupHeight)
                                        } else {
                                            popup.update(popup.width, popupHeight)
                                        }
                                    }else{
                                        isCollapseHeight = scrollHeight
                                    }
                                }
                            }
                            // Launching on Dispatchers.Main queues this request, so it runs after
                            // the current call has returned.
                            CoroutineScope(Dispatchers.Main).launch {
                                findDefaultLayout.requestLayout()
                            }
                        }
                    }
                    break
                }
            }
        }
    }

    // Height removed by an animated collapse, subtracted again on the next expand
    var isCollapseHeight = 0

    fun onClickToggleOption(group: DOptGroup?, _option: DOption, _toggle: DToggleButton, _strBtnKey: String) {
        val nIdx = findOptionIndex(group, _option)
        val toggleAttrs = _toggle.attrs()
        onItemToggleClickD(_strBtnKey, nIdx, toggleAttrs.toggleIndex)

        _option.childComponents.forEach { comp ->
            if (comp is DDiv) {
                for(div in comp.children){
                    if(div is DButton){
                        val thisBtn = div as DButton
                        if(thisBtn.attrs().keyD.uppercase() == "DEL"){
                            // The DEL button is shown only when toggleIndex is 0 and the option is
                            // not the selected one. In every other case it is hidden with
                            // INVISIBLE, so it keeps its space.
                            if(toggleAttrs.toggleIndex == 0) {
                                val selectDOption = findOption1(groupSelectedIndex, selectedIndex)
                                if(selectDOption!! == _option){
                                    continue
                                }

                                div.visibility = View.VISIBLE
                            }else{
                                div.visibility = View.INVISIBLE
                            }

                        }
                    }
                }
            }

        }

    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        val iw = iconButton.measuredWidth
        val ih = iconButton.measuredHeight

        /* 타이틀 */
        if (!validSelectedData) {
            if ((hintText.measuredWidth > 0 && hintText.measuredHeight > 0)) {
                // With a left icon, the text is moved right by the icon frame width.
                if(attrs().iconAlign == LeftRight.LEFT) { /* 왼쪽 */
                    hintText.layout(
                        paddingLeft + iconFrameWidthPx,
                        paddingTop,
                        paddingLeft + hintText.measuredWidth + iconFrameWidthPx,
                        paddingTop + hintText.measuredHeight
                    )
                }else { /* 오른쪽 */
                    hintText.layout(
                        paddingLeft,
                        paddingTop,
                        paddingLeft + hintText.measuredWidth,
                        paddingTop + hintText.measuredHeight
                    )
                }
            }
        } else {
            selectMain?.takeIf { it.measuredWidth > 0 && it.measuredHeight > 0 }?.let {
                if(attrs().iconAlign == LeftRight.LEFT) { /* 왼쪽 */
                    it.layout(
                        paddingLeft + iconFrameWidthPx,
                        paddingTop,
                        paddingLeft + it.measuredWidth + iconFrameWidthPx,
                        paddingTop + it.measuredHeight
                    )
                }else{  /* 오른쪽 */
                    it.layout(
                        paddingLeft,
                        paddingTop,
                        paddingLeft + it.measuredWidth,
                        paddingTop + it.measuredHeight
                    )
                }
            }
        }

        /* 아이콘 */
        if ((iw > 0 && ih > 0)) {
            // The icon is centred inside its frame. For example, a 40px frame and a 24px icon give
            // an offset of 8: paddingLeft + 8 on the left, or w - paddingRight - 40 + 8 on the
            // right.
            val itemLayoutFrameViewLeft = if(attrs().iconAlign == LeftRight.LEFT) {
                (iconFrameWidthPx - iw) / 2 + paddingLeft
            }else{
                w - paddingRight - iconFrameWidthPx + (iconFrameWidthPx - iw) / 2
            }

            //case1 아이콘 x, y 좌표 없을때(기존 하던대로 가운데 배치)
            //case2 아이콘 x, y 좌표 있을때
            if (attrs().iconImagePosition.isNotEmpty() && attrs().iconImagePosition.size > 1) {
                val dimXValue = DValue.createWithString(attrs().iconImagePosition[0], DValue.UnitType.HTML_PT)
                // The x value is read in HTML_PT units and converted against w - iw. The y value
                // below is converted against h - ih.
                val resultX = Util.convertDValueToPx(context, dimXValue, w - iw)

                val itemLayoutFrameViewLeft = if(attrs().iconAlign == LeftRight.LEFT) {
                    ((iconFrameWidthPx - iw) / 2) + resultX + paddingLeft
                }else{
                    resultX - paddingRight
                }

                val dimYValue = DValue.createWithString(attrs().iconImagePosition[1], DValue.UnitType.HTML_PT)
                val result = Util.convertDValueToPx(context, dimYValue, h - ih)

                iconButton.layout(
                    itemLayoutFrameViewLeft,
                    result + paddingTop,
                    itemLayoutFrameViewLeft + iw,
                    result + ih
                )

            } else {
                iconButton.layout(
                    itemLayoutFrameViewLeft,
                    (h - ih) / 2 + paddingTop,
                    itemLayoutFrameViewLeft + iw,
                    (h - ih) / 2 + ih + paddingTop
                )
            }
        }
        // The text colour is refreshed after every layout pass.
        updateTextColor()
    }

}
