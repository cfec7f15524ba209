package com.obvatro.component

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.children
import com.obvatro.common.Util
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol

/////////////////////////////////////////////////////////////
// option 선택 되면
// 1. 선택된 옵션 index 가 변경되고
// 2. selectMain 에 선택된 옵션 데이터가 세팅되고
// 3. selector 되면서 background 변경
/////////////////////////////////////////////////////////////
open class DSelect : DBaseViewGroupComponent, DCommonLayoutProtocol, DCommonTextProtocol {
    lateinit var hintText: DLabel
    var scrollView: ScrollView? = null
    var linear: DSelectLinearLayout? = null
    var topLinearView: LinearLayout? = null
    var selectMain: DSelectMain? = null
    var selectHeader: DSelectHeader? = null
    var selectFooter: DSelectFooter? = null

    var optGroupLinearList: ArrayList<LinearLayout> = ArrayList()
    var optionGroupViewList: ArrayList<ScrollView> = ArrayList()

    var optionImageViewList = ArrayList<ImageView>()
    var groupImageViewList = ArrayList<ImageView>()
    var optionGroupPosition = -1
    var isOptionGroupItem = false

    var validSelectedData = false
    var groupSelectedIndex = -1 //초기 -1 미선택 상태
    var selectedIndex = -1 // optionList selected

    class DSelectLinearLayout : LinearLayout {
        constructor(context: Context) : super(context) {}
    }

    /**
     * Shows either the hint or selectMain, never both. validSelectedData is true only when
     * selectMain exists and findOption1 returns an option for the current
     * groupSelectedIndex/selectedIndex.
     */
    private fun updateSelectedOptionData() {
        if (selectedIndex < 0) {
            validSelectedData = false
            hintText.visibility = View.VISIBLE
            if(selectMain != null) selectMain!!.visibility = View.INVISIBLE
        }
        else if (selectMain == null)
        {
            validSelectedData = false
            hintText.visibility = View.VISIBLE
            if(selectMain != null) selectMain!!.visibility = View.INVISIBLE
        }
        else {
            // Both indexes are passed, so the same selectedIndex can point to a different option
            // depending on groupSelectedIndex.
            val option = findOption1(groupSelectedIndex, selectedIndex)
            if (option != null) {
                val selectedOptionData = option.keyValueList
                selectMain?.setKeyValueList(selectedOptionData)
                validSelectedData = true
                hintText.visibility = View.INVISIBLE
                selectMain?.visibility = View.VISIBLE
                // The background is refreshed only when a valid option is shown, not on the hint
                // branches.
                updateBackground()
            } else {
                validSelectedData = false
                hintText.visibility = View.VISIBLE
                selectMain?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Builds the scrollView -> linear -> topLinearView chain once, on the first child of any type.
     * Later calls reuse it.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        if (scrollView == null) {
            scrollView = ScrollView(context)
        }
        if (linear == null) {
            linear = DSelectLinearLayout(context)
            linear!!.orientation = LinearLayout.VERTICAL
            scrollView!!.addView(linear, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        if (topLinearView == null) {
            topLinearView = LinearLayout(context)
            topLinearView!!.orientation = LinearLayout.VERTICAL
            topLinearView!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            topLinearView!!.addView(scrollView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        when (_comp) {
            is DSelectMain -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectMain = _comp
                addView(_comp)
            }
            is DSelectHeader -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectHeader = _comp
                // Index 0 keeps the header above the scroll view whatever order children arrive
                // in. The footer is appended after it.
                topLinearView!!.addView(_comp, 0)
            }
            is DSelectFooter -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)
                selectFooter = _comp
                topLinearView!!.addView(_comp)
            }
            is DOption -> {
                childComponents.add(_comp)
                _comp.onAddedLayout(this)

                var frameLayout = FrameLayout(context)
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                frameLayout.addView(_comp)

                var optionImg = ImageView(context)
                frameLayout.addView(optionImg)
                // optionImageViewList is shared by top-level and grouped options, so its order is
                // the overall add order of options.
                optionImageViewList.add(optionImg)
                linear!!.addView(frameLayout)
            }
            is DOptGroup -> {
                // Starts at -1, so the first group gets 0. This value then indexes the entries
                // added to optGroupLinearList and optionGroupViewList just below.
                optionGroupPosition++

                isOptionGroupItem = true

                var optGroupLinear = DSelectLinearLayout(context)
                optGroupLinear.orientation = LinearLayout.VERTICAL
                optGroupLinear!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                var optGroupScrollView = ScrollView(context)
                optGroupScrollView.addView(optGroupLinear, ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT)

                optGroupLinearList.add(optGroupLinear)
                optionGroupViewList.add(optGroupScrollView)

                childComponents.add(_comp)
                _comp.onAddedLayout(this)

                var frameLayout = FrameLayout(context)
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                frameLayout.addView(_comp)

                var groupOpenImg = ImageView(context)
                frameLayout.addView(groupOpenImg)
                groupImageViewList.add(groupOpenImg)

                // The header frame is added before the group's scroll view, so the group's options
                // list appears beneath its header.
                linear!!.addView(frameLayout)

                linear!!.addView(optGroupScrollView)
            }
        }
        // Re-evaluated after every child, so hint and selectMain visibility stay correct while
        // children are still being added.
        updateSelectedOptionData()
    }

    /**
     * A group must have been added first. The option always goes into the group at
     * optionGroupPosition, the most recently added one.
     */
    fun addComponentSub(_optGroup:DOptGroup, _option: DOption) { //optgroup 하위 option 일때
        var frameLayout = FrameLayout(context)
        frameLayout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        frameLayout.addView(_option)
        var optionImg = ImageView(context)
        frameLayout.addView(optionImg)
        optionImageViewList.add(optionImg)

        if(!optGroupLinearList.isEmpty() && optGroupLinearList.size > 0) {
            optGroupLinearList.get(optionGroupPosition).addView(frameLayout)
        }

        val optGroupLinear = optGroupLinearList.get(optionGroupPosition)
        for (child in optGroupLinear.children) {
            if (child is DOption) {
            }
        }
        updateSelectedOptionData()
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        hintText.setTextD(attrs().placeholderText)
        // Without a placeholder colour, the hint keeps its existing colour.
        if(attrs().placeholderColorD != null) {
            hintText.setColorD(attrs().placeholderColorD!!)
        }
        // Requires style to be set. Horizontal alignment comes from textAlign and vertical
        // alignment from the style.
        hintText.gravity = Util.makeGravity(attrs().textAlign, attrs().style!!.verticalAlign)
        updateTextColor()
        updateBackground()
    }

}
