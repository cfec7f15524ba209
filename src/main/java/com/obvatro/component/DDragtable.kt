/*
 * A RecyclerView that shows JSON-described items in a grid that the user can tap and reorder by
 * dragging, and that joins the div layout system as both a layout and a component. Setters store
 * values in the shared DDragtableAttributes, and many of them then ask the adapter to rebind.
 * setDataListD parses the strings on the main handler and builds the adapter once. It wires click
 * callbacks that report to the core through Util.callCoreMethod, and on its first run installs the
 * grid layout manager, adapter and ItemTouchHelper. onLayout compares the frame size recorded by
 * applyAttributes with the current one and rebinds when it changes.
 */
package com.obvatro.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.obvatro.component.attributes.DDragitemAttributes
import com.obvatro.component.attributes.DDragtableAttributes
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DivCompOperator
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.div.DDivLayout
import com.obvatro.component.dragtable.DDragTableAdapter
import com.obvatro.component.dragtable.DDragTableItemMoveCallBack
import com.obvatro.component.dragtable.DDragTableModel
import com.obvatro.component.dragtable.toDDragTableModel
import com.obvatro.component.dragtable.toJSONObject
import com.obvatro.App
import com.obvatro.common.Util
import org.json.JSONException
import org.json.JSONObject

class DDragtable @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), DCommonLayoutProtocol, DCommonCompProtocol {

    /**
     * Builds the view with App.mainActivity as its context.
     */
    constructor() : this(App.mainActivity)

    override var compParentLayout: DCommonLayoutProtocol? = null
    /**
     * Created lazily by compOp and reused afterwards.
     */
    private var componentOperator: DivCompOperator? = null

    /**
     * callback and touchHelper stay null until the first run of setDataListD's posted block, so
     * drag settings made before then live only in attributes.
     */
    var callback: DDragTableItemMoveCallBack? = null
    var dragAdapter: DDragTableAdapter? = null
    var touchHelper: ItemTouchHelper? = null
    /**
     * Per-cell style template, filled from a DDragitem in addComponent and handed to the adapter
     * and to the spacing decoration.
     */
    val childAttributes = DDragitemAttributes()

    /**
     * Raw strings from the last setDataListD call, kept untruncated; setSelectedItemIndexD
     * range-checks against this list.
     */
    var dataList = arrayListOf<String>()
    /**
     * Cleared and refilled in place, so the object passed to the adapter's constructor stays the
     * one the click callbacks index into.
     */
    var tableModelList = arrayListOf<DDragTableModel>()

    val attributes = DDragtableAttributes().apply {
        width = DWidthHeight(DWidthHeight.UnitType.MATCH, 0f, "")
        height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
    }

    /**
     * 컴포넌트에 지정한 기준 가로길이 의미, Layout 변경인지 체크 유무에 활용
     */
    var sizeBaseWidth = -1

    /**
     * 컴포넌트에 지정한 기준 세로길이 의미, Layout 변경인지 체크 유무에 활용
     */
    var sizeBaseHeight = -1

    override val childComponents = ArrayList<DCommonCompProtocol>()

    private fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)
        updateBackground()
    }

    /**
     * Does nothing until layout params exist. Re-assigning the same params makes the view request
     * a new layout after the div operator has updated them.
     */
    private fun updateLayoutParams() {
        layoutParams?.let {
            if (it is DDivLayout.LayoutParams)
                compOp().updateDivLayoutParams(this)

            setLayoutParams(layoutParams)
        }
    }

    @Throws(JSONException::class)
    override fun addComponent(component: DCommonCompProtocol) {
        when (component) {
            is DDragitem -> {
                val childAtt = component.mAttributes
                childAtt.copyTo(childAttributes)
                childAttributes.attributesData.put("bgNinePatch", attrs().bgNinePatch.toString())
            }
        }
    }

    /**
     * Records the frame size before applying anything. Until this runs, both sizes stay -1 and
     * onLayout skips its size check.
     */
    override fun applyAttributes() {
        sizeBaseWidth = GlobalHeader.frameWidthPx
        sizeBaseHeight = GlobalHeader.frameHeightPx

        applyAttributesComponent()
        updateLayoutParams()
    }

    fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
    }

    override fun attrs(): DDragtableAttributes {
        return attributes
    }

    override fun compOp(): DivCompOperator {
        if (componentOperator == null) componentOperator = DivCompOperator()
        return componentOperator!!
    }

    /**
     * Tag attributes are applied before the regular attributes and layout params.
     */
    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }


    override fun invalidateDrawingOrder() {

    }

    override fun onAddedLayout(div: DCommonLayoutProtocol) {
        compParentLayout = div
        updateLayoutParams()
    }


    /**
     * Example: if the base is 1080x1920 and the frame is now 1920x1080, the base is updated and a
     * rebind is posted. Posting defers notifyDataSetChanged until after the current layout pass.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (sizeBaseWidth >= 0 && sizeBaseHeight >= 0) {
            if (sizeBaseWidth != GlobalHeader.frameWidthPx || sizeBaseHeight != GlobalHeader.frameHeightPx) {
                sizeBaseWidth = GlobalHeader.frameWidthPx
                sizeBaseHeight = GlobalHeader.frameHeightPx
                post { dragAdapter?.notifyDataSetChanged() }
            }
        }
    }

    fun refreshD() {
        dragAdapter?.notifyDataSetChanged()
        updateBackground()
    }

    override fun setCompId(id: Int) {
        attrs().componentIdD = id
    }



    /**
     * Swaps in a new GridLayoutManager with the new span count. The adapter's col and the spacing
     * decoration keep their old values until setDataListD runs again.
     */
    fun setColCntD(cnt: Int) {
        this.attributes.colCnt = cnt
        setLayoutManager(GridLayoutManager(context, attributes.colCnt))
        adapter?.notifyDataSetChanged()
    }

    fun getColCntD(): Int {
        return this.attributes.colCnt
    }

    fun setContentImageD(image: String) {
        this.attributes.contentImage = image
    }

    fun getContentImageD(): String {
        return this.attributes.contentImage
    }

    /**
     * The array is stored as given, while the getter returns a copy.
     */
    fun setContentImageSizeD(value: Array<String>) {
        this.attributes.contentImageSize = value
        adapter?.notifyDataSetChanged()
    }

    fun getContentImageSizeD(): Array<String> {
        return this.attributes.contentImageSize.copyOf()
    }

    fun setContentTypeD(type: String) {
        this.attributes.contentType = type
    }

    fun getContentTypeD(): String {
        return this.attributes.contentType
    }

    /**
     * The work is posted to the main handler, so it runs after the current message. Only the first
     * colCnt*rowCnt strings become models: with 4x2 and 10 strings, indices 0 to 7 are kept. A
     * string that is not valid JSON makes JSONObject throw inside the posted block.
     */
    fun setDataListD(dataList: Array<String>) {
        this.dataList = ArrayList(dataList.toList())
        App.mainHandler.postDelayed({
            tableModelList.clear()
            tableModelList.addAll(
                dataList.take(attributes.colCnt * attributes.rowCnt).mapIndexed { index, item ->
                    JSONObject(item).toDDragTableModel().apply {
                        selected = attributes.selectedItemIndex == index
                    }
                }
            )

            // The adapter is created once, and later calls reuse it with the refilled list.
            if (dragAdapter == null) {
                dragAdapter = DDragTableAdapter(tableModelList, childAttributes, attributes, this, context)
            }
            // Both callbacks are reassigned on every call. Each one first checks that the index is
            // still within tableModelList before reading the model.
            dragAdapter?.onIconClicked = {
                if (tableModelList.size > it) {
                    App.mainActivity.runOnUiThread {
                        val item = tableModelList[it]
                        val jsonObj = item.toJSONObject(it)
                        Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onIconClick", jsonObj.toString(), attrs().tagId)
                    }
                }
            }
            // Reports the click and then moves the adapter's selection;
            // attributes.selectedItemIndex keeps its old value.
            dragAdapter?.onItemClicked = {
                if (tableModelList.size > it) {
                    val item = tableModelList[it]
                    val jsonObj = item.toJSONObject(it)
                    Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onItemClick", jsonObj.toString(), attrs().tagId)
                    dragAdapter?.setSelectedItemIndex(it)
                    dragAdapter?.notifyDataSetChanged()
                }
            }
            dragAdapter?.col = attributes.colCnt
            dragAdapter?.row = attributes.rowCnt
            // Removes the decoration at index 0 before adding the new one there, so repeated calls
            // do not stack spacing. Missing cell width or height falls back to "0pt".
            if (itemDecorationCount > 0) {
                removeItemDecorationAt(0)
            }
            addItemDecoration(
                GridSpacingItemDecoration(
                    context,
                    dragAdapter!!.col,
                    true,
                    0,
                    dragAdapter!!.row,
                    childAttributes.style.heightD ?: "0pt",
                    childAttributes.style.widthD ?: "0pt",
                    attributes.itemSpace,
                    attributes.lineSpace
                ), 0
            )

            // Layout manager, adapter, drag callback and touch helper are set up together only
            // while no adapter is set, so the touch helper is attached once.
            if (adapter == null) {
                layoutManager = GridLayoutManager(context, attributes.colCnt)
                adapter = dragAdapter
                callback = DDragTableItemMoveCallBack(dragAdapter!!)
                touchHelper = ItemTouchHelper(callback!!)
                touchHelper!!.attachToRecyclerView(this@DDragtable)
            }
            // Makes the freshly added decoration take effect on the existing items.
            invalidateItemDecorations()
            // Applied on every call, so a drag setting made before the callback existed takes
            // effect here.
            callback?.setDragEnable(attributes.dragEnable)
            adapter?.notifyDataSetChanged()
        }, 0)
    }

    /**
     * Reads from the installed adapter, so it only works after setDataListD's posted block has
     * run; with a null adapter, the cast throws.
     */
    @Throws(JSONException::class)
    fun getDataListD(): Array<String> {
        return (adapter as DDragTableAdapter).dataList
    }

    fun setUseAnimationD(value: Boolean) {
        this.attributes.useAnimation = value
    }


    /**
     * Before the callback exists, only the attribute changes; setDataListD applies it later.
     */
    fun setDragEnableD(value: Boolean) {
        this.attributes.dragEnable = value

        callback?.setDragEnable(value)
        dragAdapter?.notifyDataSetChanged()
    }

    fun getDragEnableD(): Boolean {
        // Prefers the live callback state and falls back to the stored attribute.
        return callback?.dragEnable() ?: attributes.dragEnable
    }

    fun setEditableImageD(image: String) {
        this.attributes.editableImage = image

        adapter?.notifyDataSetChanged()
    }

    fun getEditableImageD(): String {
        return this.attributes.editableImage
    }

    override fun setEnableD(value: Boolean) {
        this.attrs().enable = value
        isEnabled = value
    }

    fun setIconImageD(value: String) {
        this.attributes.iconImage = value

        adapter?.notifyDataSetChanged()
    }

    fun getIconImageD(): String {
        return this.attributes.iconImage
    }

    fun setIconImagePositionD(value: Array<String>) {
        this.attributes.iconImagePosition = value
        adapter?.notifyDataSetChanged()
    }

    fun getIconImagePositionD(): Array<String> {
        return this.attributes.iconImagePosition.copyOf()
    }

    fun setIconImageSizeD(value: Array<String>) {
        this.attributes.iconImageSize = value

        adapter?.notifyDataSetChanged()
    }

    fun getIconImageSizeD(): Array<String> {
        return this.attributes.iconImageSize.copyOf()
    }

    fun setIconVisibleD(value: Boolean) {
        this.attributes.iconVisible = value

        adapter?.notifyDataSetChanged()
    }

    fun getIconVisibleD(): Boolean {
        return this.attributes.iconVisible
    }

    fun setItemImageListD(value: Array<String>) {
        attributes.itemImageList = value

        adapter?.notifyDataSetChanged()
    }

    fun getItemImageListD(): Array<String> {
        return this.attributes.itemImageList.copyOf()
    }

    fun setRowCntD(cnt: Int) {
        this.attributes.rowCnt = cnt
    }

    fun getRowCntD(): Int {
        return this.attributes.rowCnt
    }

    fun setSelectedFontWeightD(weight: String) {
        this.attributes.selectedFontWeight = weight

        adapter?.notifyDataSetChanged()
    }

    fun getSelectedFontWeightD(): String {
        return this.attributes.selectedFontWeight
    }

    fun setSelectedImageD(value: String) {
        this.attributes.selectedImage = value

        adapter?.notifyDataSetChanged()
    }

    fun getSelectedImageD(): String {
        return this.attributes.selectedImage
    }

    /**
     * Values at or past the raw dataList size are ignored, for example 10 in a list of 10. The
     * delayed block reads the attribute when it runs, so after quick successive calls the last
     * value wins. It does nothing while no DDragTableAdapter is set.
     */
    fun setSelectedItemIndexD(value: Int) {

        if (dataList.size <= value) {
            return
        }

        this.attributes.selectedItemIndex = value

        Handler(Looper.getMainLooper()).postDelayed({
            (adapter as? DDragTableAdapter)?.setSelectedItemIndex(this.attributes.selectedItemIndex)
            adapter?.notifyDataSetChanged()
        }, 100L)

    }


    fun getSelectedItemIndexD(): Int {
        return this.attributes.selectedItemIndex
    }

    /**
     * Behaves exactly like setSelectedItemIndexD.
     */
    fun setSelectedItemIndexNoEventD(value: Int) {
        setSelectedItemIndexD(value)
    }

    fun getSelectedItemIndexNoEventD(): Int {
        return getSelectedItemIndexD()
    }

    /**
     * Blank input is ignored. The RGBA string is stored as an ARGB int, and the getter converts it
     * back with convertRGBIntToRGBString.
     */
    fun setSelectedTextColorD(value: String) {
        if (value.isNotBlank()) {
            this.attributes.selectedTextColor = Util.convertRGBAStringToARGBInt(value)

            adapter?.notifyDataSetChanged()
        }
    }

    fun getSelectedTextColorD(): String {
        return Util.convertRGBIntToRGBString(this.attributes.selectedTextColor)
    }

    /**
     * Only stored and returned; nothing here reads it for drawing.
     */
    private var themeD = THEME_TYPE.DEFAULT

    override fun setThemeD(value: THEME_TYPE) {
        themeD = value
    }

    override fun getThemeD_2(): THEME_TYPE {
        return themeD
    }

    override var useClickEvent = false



    /**
     * GONE also removes the table from layout, not just from drawing.
     */
    override fun setVisibleD(value: Boolean) {
        attrs().visible = value
        visibility = if (value) VISIBLE else GONE
    }

    /**
     * These ids, with tagId, address the core callbacks sent from the click handlers.
     */
    override fun initComponent(viewId: Int, compId: Int) {
        attrs().viewIdD = viewId
        attrs().componentIdD = compId
    }

}
