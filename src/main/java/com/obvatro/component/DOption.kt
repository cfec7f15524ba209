/*
 * Shows one option row whose child labels, images, buttons and toggle buttons are filled from a
 * key/value map, and reports clicks to the parent DSelect, either directly or through a DOptGroup.
 * Data comes in through setKeyValueData from a JSONObject, or through setupOption, which keeps the
 * existing map. Both store selectedOption and then walk the child tree with
 * setupKeyValueToComponent. keyValueList reads the values back, from that map when it is set or
 * else from the labels in the tree. Clicks on the row, and on buttons registered in addComponent,
 * all go to onClick, which casts the parent layout to DSelect or DOptGroup.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DOptionAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import org.json.JSONObject

class DOption : DDiv, View.OnClickListener {

    /**
     * onToggleClick returning true lets onClick advance the toggle and notify the DSelect; false
     * or a missing listener makes onClick call onItemToggleMaxCount instead.
     */
    interface OptionListner {
        fun onToggleClick(curToggle: DToggleButton): Boolean
    }

    private var mAttributes: DOptionAttributes? = null

    /**
     * Stays null until setKeyValueData meets a key other than "pin"; LinkedHashMap keeps the JSON
     * key order.
     */
    var keyValueData: MutableMap<String, String>? = null

    var selectedOption: DOption? = null

    /**
     * Raw "pin" string, parsed with toInt only when a DToggleButton is reached, so a non-numeric
     * value throws there.
     */
    var pinIndexValue = "0"

    /**
     * True only when "pin" is exactly "1"; both pin fields keep their old values when the JSON has
     * no "pin" key.
     */
    var isPinSelect = false

    /**
     * Returns keyValueData itself when set; otherwise builds a new map from every keyed DLabel in
     * the tree, where a later label overwrites an earlier one with the same key.
     */
    val keyValueList: Map<String, String>
        get() = keyValueData ?: run {
            val _kvMap: MutableMap<String, String> = LinkedHashMap()
            getKeyValueListFromComponent(this, _kvMap)
            _kvMap
        }

    /**
     * Builds the text by hand in keyValueList order, e.g. {a=1, b=2} gives {"a":"1","b":"2"}, and
     * an empty map gives {}.
     */
    val keyValueListAsJsonString: String
        get() {
            val stringBuffer = StringBuffer()
            stringBuffer.append("{")
            var isFirst = true
            for ((key, value) in keyValueList) {
                if (isFirst) {
                    isFirst = false
                } else {
                    stringBuffer.append(",")
                }
                stringBuffer.append("\"")
                stringBuffer.append(key)
                stringBuffer.append("\":\"")
                stringBuffer.append(value)
                stringBuffer.append("\"")
            }
            stringBuffer.append("}")
            return stringBuffer.toString()
        }

    /**
     * xml에서 속성 설정할 생성자의 default Context를 앱의 global Context로 가져가서 사용한다.
     */
    constructor() : this(App.instance) {}

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Every constructor ends here, so initDOption runs once for each instance.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initDOption()
    }

    /**
     * Creates the attribute object on first use; initDOption calls this during construction.
     */
    override fun attrs(): DOptionAttributes {
        if (mAttributes == null) {
            mAttributes = DOptionAttributes()
        }
        return mAttributes!!
    }

    var optionKeyD: String
        get() = attrs().optionKey ?: ""
        set(kvStr) {
            attrs().optionKey = kvStr
        }

    /**
     * Labels are leaves and layouts recurse in childComponents order, so keyed labels at any depth
     * are found; the DLabel check comes first, so a label is never searched as a layout.
     */
    private fun getKeyValueListFromComponent(
        comp: DCommonCompProtocol,
        keyValueMap: MutableMap<String, String>
    ) {
        if (comp is DLabel) {
            val keyD = comp.attrs().keyD
            if (keyD.isNotEmpty()) {
                keyValueMap[keyD] = comp.getTextD()
            }
        } else if (comp is DCommonLayoutProtocol) {
            for (tempCompProto in comp.childComponents) {
                getKeyValueListFromComponent(tempCompProto, keyValueMap)
            }
        }
    }

    private fun initDOption() {
        setOnClickListener(this)
        // The same value of 2 is written both to the attributes and to the view's own property, so
        // the two agree.
        attrs().backgroundColor = Color.WHITE
        attrs().flexDirection = 2
        flexDirection = 2
    }

    /**
     * A null or empty map leaves every child untouched, including the DEL and FIX buttons and the
     * toggle index.
     */
    private fun setupKeyValueToComponent(comp: DCommonCompProtocol) {
        // keyValueData가 없으면 처리하지 않음
        if (keyValueData == null || keyValueData!!.isEmpty()) {
            return
        }
        if (comp is DCommonLayoutProtocol) {
            for (compProto in comp.childComponents) {
                setupKeyValueToComponent(compProto)
            }
        } else if (comp is DLabel) {
            val tmpAttr = comp.attrs()
            if (tmpAttr.keyD.length > 0) {
                // A missing key gives an empty string, so the label is cleared instead of keeping
                // stale text.
                var value = try {
                    keyValueData!!.getValue(tmpAttr.keyD)
                } catch (e: NoSuchElementException) {
                    ""
                }
                // The attribute text is set before refreshMinWidth, and the visible text is set
                // after it.
                tmpAttr.text = value
                comp.refreshMinWidth(comp)

                comp.setTextD(value)
            }
        } else if (comp is DImage) {
            val tmpAttr = comp.attrs()
            if (tmpAttr.key.length <= 0) {
                // Images are leaves, so this return ends only this image's visit.
                return
            }
            var value = try {
                keyValueData!!.getValue(tmpAttr.key)
            } catch (e: NoSuchElementException) {
                ""
            }
            comp.srcD = value
        } else if (comp is DButton) {
            val _key = comp.attrs().keyD.uppercase()
            // A DEL button is made INVISIBLE, keeping its space, while the option is pinned.
            if (_key == "DEL") {
                if (isPinSelect) {
                    comp.setVisibility(INVISIBLE)
                } else {
                    comp.setVisibility(VISIBLE)
                }
                return
            }
            val _key2 = comp.attrs().keyD.uppercase()
            // A FIX button is disabled while pinned, and hidden when selectedOption equals this
            // option; when selectedOption is null or another option, it is shown.
            if (_key2 == "FIX") {
                if (isPinSelect) {
                    comp.setEnableD(false)
                } else {
                    comp.setEnableD(true)
                }
                if (selectedOption != null) {
                    if (selectedOption == this) {
                        comp.setVisibility(INVISIBLE)
                    } else {
                        comp.setVisibility(VISIBLE)
                    }
                } else {
                    comp.setVisibility(VISIBLE)
                }
            }
        } else if (comp is DToggleButton) {
            // Every toggle button in the tree gets the same index.
            val pinIndex = pinIndexValue.toInt()
            val tmpToggle = comp
            tmpToggle.toggleIndexD = pinIndex
        }
    }

    override fun addComponent(_comp: DCommonCompProtocol) {
        // Only the direct children of an added layout get this listener; deeper descendants do
        // not.
        if (_comp is DCommonLayoutProtocol) {
            // 각 버튼에 클릭 이벤트 리스너 추가
            for (tempChild in _comp.childComponents) {
                if (tempChild is DButton) {
                    tempChild.setOnClickListener(this)
                } else if (tempChild is DToggleButton) {
                    tempChild.setOnClickListener(this)
                }
            }
        }
        super.addComponent(_comp)
    }

    var optionListner: OptionListner? = null
    override fun onClick(v: View?) {
        if (compParentLayout == null) {
            return
        }
        if (v is DToggleButton) {
            val tmpButton = v
            val tmpKey: String = tmpButton.attrs().keyD

            // 외부에서 커스터마이징 가능한 옵션 리스너
            if (optionListner?.onToggleClick(tmpButton) == true) {
                // 1) toggle max count가 있는 경우 해당 카운트만큼 toggle 수행하도록 조정
                if (tmpButton.attrs().toggleMaxCount > 0) {
                    // 0 base Index
                    tmpButton.attrs().toggleIndex =
                        (tmpButton.attrs().toggleIndex + 1) % tmpButton.attrs().toggleMaxCount
                    // With toggleMaxCount 3 and index 2, the index wraps to (2+1)%3 = 0, and
                    // textList[0] is shown only if the list has an entry at that index.
                    if (tmpButton.attrs().textList.size > tmpButton.attrs().toggleIndex) {
                        tmpButton.dLabel.text = tmpButton.attrs().textList[tmpButton.attrs().toggleIndex]
                    }
                    tmpButton.updateUI()
                }

                // 2) 등록된 토글 클릭 이벤트 처리
                if (tmpButton.useClickEvent) {
                    // Runs the button's own click handling only when it is registered for click
                    // events.
                    onClickD(v)
                }

                // 3) 옵션의 토글 버튼 클릭 이벤트 알림
                (compParentLayout as DSelect).onClickToggleOption(
                    null,
                    this,
                    v,
                    tmpKey
                )
            } else {
                // 옵션의 토글 버튼 클릭 불가 상태 알림
                (compParentLayout as DSelect).onItemToggleMaxCount()
            }
            // Toggle clicks stop here and never reach onClickOption.
            return
        }
        // When the row itself is clicked, the key stays empty and isLast stays false.
        var tmpKey = ""
        var isLast = false
        // A DButton click notifies the parent as a DSelect with its key and isLast true.
        if (v is DButton) {
            tmpKey = v.attrs().keyD
            isLast = true
            (compParentLayout as DSelect).onClickOption(null, this, isLast, tmpKey)
        }
        // Inside a group, the group's parent DSelect is told and given the group; nothing happens
        // if the group has no parent yet.
        if (compParentLayout is DOptGroup) {
            if ((compParentLayout as DOptGroup).compParentLayout != null) {
                (((compParentLayout as DOptGroup).compParentLayout) as DSelect).onClickOption(
                    compParentLayout as DOptGroup,
                    this,
                    isLast,
                    tmpKey
                )
            }
        } else if (compParentLayout is DSelect) {
            (compParentLayout as DSelect).onClickOption(null, this, isLast, tmpKey)
        }
    }

    /**
     * The padding attributes are converted against the measured width, so this must run after
     * super.onMeasure.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 측정된 너비를 기준으로 padding 값을 px로 변환
        val parentWidth = measuredWidth
        val tmpPl = Util.convertDValueToPx(context, attrs().paddingLeft, parentWidth)
        val tmpPt = Util.convertDValueToPx(context, attrs().paddingTop, parentWidth)
        val tmpPr = Util.convertDValueToPx(context, attrs().paddingRight, parentWidth)
        val tmpPb = Util.convertDValueToPx(context, attrs().paddingBottom, parentWidth)
        this.setPadding(tmpPl, tmpPt, tmpPr, tmpPb)
    }

    /**
     * Example: {"pin":"1","name":"A"} gives isPinSelect true and keyValueData {name=A}; a JSON
     * holding only "pin" leaves keyValueData null, so the tree is not updated.
     */
    fun setKeyValueData(_jsonObjData: JSONObject, selectedOption: DOption?) {
        keyValueData = null
        this.selectedOption = selectedOption
        for (key in _jsonObjData.keys()) {
            if (key.isNullOrEmpty()) {
                continue
            }
            if (key == "pin") {
                var value = _jsonObjData.getString("pin")
                pinIndexValue = value
                if (value == "1") {
                    isPinSelect = true
                } else {
                    isPinSelect = false
                }
                continue
            }
            val value = _jsonObjData.getString(key)
            if (keyValueData == null) {
                keyValueData = LinkedHashMap()
            }
            keyValueData!![key] = value
        }
        // keyValueData의 값을 하위 컴포넌트에 반영
        setupKeyValueToComponent(this)
    }

    /**
     * Re-applies the current map with a new selection, which updates FIX visibility when another
     * option becomes selected.
     */
    fun setupOption(selectedOption: DOption?) {
        this.selectedOption = selectedOption
        // keyValueData의 값을 하위 컴포넌트에 반영
        setupKeyValueToComponent(this)
    }
}
