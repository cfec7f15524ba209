/*
 * A draggable floating button that lives outside its own view tree: the component stays GONE, and
 * its container mDDivTop is attached to the main activity's floatingFrame or topFloatingFrame. The
 * container holds the movable box mDDiv, which holds the icon image. drawComponentD must run
 * applyTagAttributes before applyAttributes, because the size list and padding values parsed in
 * the first are read by the second. applyAttributes then registers the button, restores a saved
 * position from preferences and places it. onTouch drags mDDiv within the padded frame and saves
 * the final position under a tagId-based key. Taps and item clicks are sent to the core as JSON
 * through Util.callCoreMethod.
 */
package com.obvatro.component

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.obvatro.App
import com.obvatro.App.AppState
import com.obvatro.common.TOUCH_SLOP
import com.obvatro.common.Util
import com.obvatro.common.pxToDpString
import com.obvatro.common.utils.DGlobalDataUtil
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DFloatingButtonAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager
import org.json.JSONObject
import kotlin.math.abs

/**
 * The class is both the touch listener and the click target of mDDiv, so onTouch and onClick share
 * isIconMove to tell a drag from a tap.
 */
class DFloatingButton : DBaseViewGroupComponent, DCommonLayoutProtocol, View.OnTouchListener {

    /**
     * Created on first use by attrs(), so reading attributes never returns null.
     */
    private var mAttributes: DFloatingButtonAttributes? = null
    private var componentOperator: BaseCompOperator? = null
    private var iconNormalDrawable: Drawable? = null
    private var iconExtendDrawable: Drawable? = null
    /**
     * True while the button is docked to the left edge. It chooses the left or right edge image
     * and is reported to the core as bDirectionLeft.
     */
    private var isEdgeLeftSide = false
    /**
     * Pixel paddings resolved in applyAttributes against mainFrame height. They bound vertical
     * dragging and become the floatingFrame padding in applyButtonSizePos.
     */
    private var buttonPaddingBottom = 0
    private var buttonPaddingTop = 0
    /**
     * Next index handed to an added DFloatingItem; it starts at 0 and only increases.
     */
    private var floationItemCount = 0

    // VIEW
    class FloatingContainer : DDiv()

    /**
     * mDDiv is the box moved through x and y; mDDivTop is the full-size container that is actually
     * added to the activity frame.
     */
    var mDDiv = DDiv()
    var mDDivTop = FloatingContainer()
    /**
     * Two entries each: [x, y] and [width, height]. A single parsed value is used for both axes.
     */
    private var buttonPositionList: ArrayList<DValue> = ArrayList()
    private var buttonSizeList: ArrayList<DValue> = ArrayList()
    private var iconButton = DImage()
    private var animationDrawable: AnimationDrawable? = null
    /**
     * Raw screen coordinates from ACTION_DOWN. Move deltas and the touch-slop checks are measured
     * from them.
     */
    var oldXvalue = 0F
    var oldYvalue = 0F
    /**
     * Set during ACTION_MOVE when either raw delta exceeds 10 px; onClick ignores taps while it is
     * set.
     */
    private var isIconMove = false
    var isFirstTouch = false
    /**
     * Buffer filled by getLocationOnScreen on each move.
     */
    private var iconPosList = intArrayOf(0, 0)
    /**
     * Fallback position (0, 300) used when no saved position string exists.
     */
    private var prevAodPosX = 0f
    private var prevAodPosY = 300f
    /**
     * Compared in onConfigurationChanged to detect a rotation before swapping x and y.
     */
    private var prevOrientation: Int = Configuration.ORIENTATION_PORTRAIT
    /**
     * Frame size recorded at the last applyButtonSizePos call. -1 means size and position were
     * never applied, and the resize listener does nothing.
     */
    private var resizeBaseWidth: Int = -1
    private var resizeBaseHeight: Int = -1
    /**
     * Last committed position of mDDiv. -1 means unset, so onResize restores y only when it is
     * above -1.
     */
    private var iconXpos: Float = -1f
    private var iconYpos: Float = -1f

    override val childComponents: ArrayList<DCommonCompProtocol> = ArrayList()

    /**
     * Has two modes. With the default -1 arguments, the size and position are computed from the
     * DValue lists. Otherwise the two arguments are written straight into mDDiv.x and mDDiv.y.
     * Both modes then apply the width and height to this view and to mDDiv.
     */
    private fun applyButtonSizePos(
            width: Float = -1f,
            height: Float = -1f
    ) {
        //save
        resizeBaseWidth = GlobalHeader.frameWidthPx
        resizeBaseHeight = GlobalHeader.frameHeightPx
        // If either argument is -1, the computed path runs. applyAttributes always passes concrete
        // coordinates, so this path is reached from the buttonPositionD and buttonSizeD setters.
        if (width == -1f || height == -1f) {
            //로컬 저장가능하도록 여기서 사이즈 계산
            if (buttonSizeList.size > 1) {
                val widthPx = Util.convertDValueToPx(context, buttonSizeList[0], GlobalHeader.frameWidthPx)
                val heightPx = Util.convertDValueToPx(context, buttonSizeList[1], GlobalHeader.frameWidthPx)
                val appState: AppState = App.globalState
                //floatingframe padding 적용
                appState.mainActivity.floatingFrame.setPadding(
                        0,
                        buttonPaddingTop,
                        0,
                        buttonPaddingBottom
                )
                // Vertical space left after the paddings. For example, a 1920 px frame with 100
                // top and 200 bottom gives 1620.
                val innerHeight =
                        appState.mainActivity.mainFrame.height - (buttonPaddingTop + buttonPaddingBottom)
                if (buttonPositionList.size > 1) {
                    // Each axis is resolved against the frame extent minus the button's own size.
                    // With a 1080 px frame and a 150 px button, x is resolved against 930; with
                    // the 1620 px inner height above, y is resolved against 1470.
                    val posX = Util.convertDValueToPx(
                            context,
                            buttonPositionList[0],
                            appState.mainActivity.mainFrame.width - widthPx
                    )
                    val posY =
                            Util.convertDValueToPx(context, buttonPositionList[1], innerHeight - heightPx)
                    mDDiv.x = posX.toFloat()
                    mDDiv.y = posY.toFloat()
                    iconXpos = mDDiv.x
                    iconYpos = mDDiv.y
                }
            }
        } else {
            //layout 변경 좌표는 본좌표로 적용
            mDDiv.x = width
            mDDiv.y = height
            iconXpos = mDDiv.x
            iconYpos = mDDiv.y
        }
        // Index 0 sets width and index 1 sets height, on both the component and mDDiv, as px
        // strings.
        for (size in buttonSizeList.withIndex()) {
            val sizeString = Util.convertDValueToPx(context, size.value, GlobalHeader.frameWidthPx)
            if (size.index == 0) {
                this.setWidthD("${sizeString}px")
                mDDiv.setWidthD("${sizeString}px")
            } else if (size.index == 1) {
                this.setHeightD("${sizeString}px")
                mDDiv.setHeightD("${sizeString}px")
            }
        }
    }

    /**
     * The no-argument constructor uses the main activity as context.
     */
    constructor() : this(App.globalState.mainActivity)
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initDFloatingButtion()
    }

    /**
     * True only if mDDivTop is a direct child of the frame chosen by isTabMode.
     */
    private fun getShowFloatingButton(isTabMode: Boolean = false): Boolean {
        return getTargetFrameView(isTabMode).children.any { view -> mDDivTop == view }
    }

    private fun getTargetFrameView(isTabMode: Boolean): FrameLayout {
        return if (isTabMode) App.globalState.mainActivity.topFloatingFrame
        else App.globalState.mainActivity.floatingFrame
    }

    /**
     * Uses the first image of the edge list for the current side. If the list is missing or empty,
     * it falls back to an empty string.
     */
    private fun updateEdgeLayout() {
        if (isEdgeLeftSide) {
            iconButton.setBackgroundImageD(attrs().edgeImageLeftList?.getOrNull(0) ?: "")
        } else {
            iconButton.setBackgroundImageD(attrs().edgeImageRightList?.getOrNull(0) ?: "")
        }
    }

    private fun updateIconImage() {
        iconButton.setBackgroundImageD(attrs().normalImage ?: "")
    }

    /**
     * Each DFloatingItem gets the next sequential index, which onClickItme later reports to the
     * core.
     */
    override fun addComponent(_comp: DCommonCompProtocol) {
        if (_comp is DFloatingItem) {
            _comp.indext = (floationItemCount)
            floationItemCount++
            FrameLayout(context).let { frameLayout ->
                frameLayout.layoutParams =
                        FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        )
            }
        }
        // Every added component, item or not, is told that this button is its layout.
        _comp.onAddedLayout(this)
    }

    /**
     * Builds a new AnimationDrawable with one frame per resolvable resource name, each shown for
     * duration. Names that resolve to null are skipped. With an empty array the icon keeps its
     * current image.
     */
    fun animationDrawableImageD(duration: Int, _value: Array<String>, isOneShot: Boolean) {
        animationDrawable = AnimationDrawable()
        if (_value.isNotEmpty()) {
            for (frame in _value) {
                val drawable: Drawable? = DResourceManager.getImageResource(frame, false)
                if (drawable != null && animationDrawable is AnimationDrawable) {
                    (animationDrawable as AnimationDrawable).addFrame(drawable, duration)
                }
            }
            this.iconButton.setImageDrawable(animationDrawable)
            if (animationDrawable is AnimationDrawable) {
                (animationDrawable as AnimationDrawable).isOneShot = isOneShot
                (animationDrawable as AnimationDrawable).start()
            }
        }
    }

    //override attr
    override val attributesD: DBaseAttributes get() {
        return this.attrs()
    }

    /**
     * Lazily creates the attribute holder. attributesD returns this same instance.
     */
    override fun attrs(): DFloatingButtonAttributes {
        if (this.mAttributes == null) {
            this.mAttributes = DFloatingButtonAttributes()
        }
        return this.mAttributes as DFloatingButtonAttributes
    }

    /**
     * Lazily creates the operator on first request.
     */
    override fun compOp(): BaseCompOperator {
        if (this.componentOperator == null) {
            this.componentOperator = BaseCompOperator()
        }
        return this.componentOperator as BaseCompOperator
    }

    /* Destroy Component - unregist component */
    override fun destroyComponent() {
        try {
            App.globalState.mainActivity.arrayFloatingButton.remove(attrs().getIdD())
            App.globalState.mainActivity.topFloatingFrame.removeView(mDDivTop)
            App.globalState.mainActivity.floatingFrame.removeView(mDDivTop)
        } catch (e: Throwable) {
            DLog.e(this, e.stackTraceToString())
        }
        super.destroyComponent()
    }

    // Draw Component
    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    override fun applyAttributes() {
        super.applyAttributes()
        // mDDiv is drawn before its position and size are assigned below.
        mDDiv.drawComponentD()
        // 버튼 위치
        if (attrs().buttonPosition != null) {
            attrs().buttonPosition?.let {
                if (it.isNotEmpty()) {
                    val unitType = DValue.UnitType.HTML_PT

                    // A single position value is used for both x and y.
                    if (it.size == 1) {
                        buttonPositionList.add(DValue.createWithString(it[0], unitType))
                        buttonPositionList.add(DValue.createWithString(it[0], unitType))
                    } else {
                        buttonPositionList.add(DValue.createWithString(it[0], unitType))
                        buttonPositionList.add(DValue.createWithString(it[1], unitType))
                    }
                }
            }
        }

        // 버튼 paddingtop
        val appState: AppState = App.globalState
        // Paddings are resolved against the current mainFrame height. Later changes through the
        // padding setters reach these pixel fields only when applyAttributes runs again.
        buttonPaddingTop = Util.convertDValueToPx(context,attrs().buttonPaddingTop, appState.mainActivity.mainFrame.height)
        buttonPaddingBottom = Util.convertDValueToPx(context,attrs().buttonPaddingBottom, appState.mainActivity.mainFrame.height)
        //regist floationButton
        appState.mainActivity.arrayFloatingButton[attrs().getIdD()] = this
        //set position pref key: tagId 기반 구성
        "KEY_AOD_POS".plus(attrs().tagId).let {
            // set position
            DGlobalDataUtil.getPreferenceString(App.globalState.mainActivity, it).let { aodPos ->
                if (aodPos != null) {
                    // The stored format is "x|y", as written on ACTION_UP. For example,
                    // "120.0|480.0" restores x=120 and y=480. Any other number of parts keeps the
                    // defaults.
                    DLog.d(this, "aod pos : $aodPos")
                    aodPos.split("|").let { prefPosList ->
                        if (prefPosList.size == 2) {
                            prevAodPosX = prefPosList[0].toFloat()
                            prevAodPosY = prefPosList[1].toFloat()
                        }
                    }
                }
            }
            // Always passes explicit coordinates, so the saved or default position takes
            // precedence over the buttonPosition attribute here.
            applyButtonSizePos(prevAodPosX, prevAodPosY)
        }
        // Derived from the requested orientation, not the current configuration. Only the
        // landscape and reverse-landscape constants count as landscape; every other value,
        // including sensor modes, counts as portrait.
        prevOrientation =
                if (when (appState.mainActivity.requestedOrientation) {
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> true
                            else -> false
                        })
                    Configuration.ORIENTATION_LANDSCAPE
                else
                    Configuration.ORIENTATION_PORTRAIT
    }

    override fun applyTagAttributes() {
        super.applyTagAttributes()
        // The container shares the tagId, so both views carry the same identity.
        mDDivTop.attrs().tagId = attrs().tagId
        //노말 아이콘 세팅
        if (attrs().normalImage != null) {
            iconNormalDrawable = attrs().normalImage?.let {
                DResourceManager.getImageResource(
                        it,
                        false
                )
            }
        }
        //익스텐드 아이콘 세팅
        if (attrs().extendImage != null) {
            iconExtendDrawable = attrs().extendImage?.let {
                DResourceManager.getImageResource(
                        it,
                        false
                )
            }
        }
        attrs().let {
            // An absent or unparsable padding string falls back to 0.
            it.buttonPaddingTop = DValue.createWithString(it.buttonPaddingTopD, DValue.UnitType.HTML_PT, 0f)
            it.buttonPaddingBottom = DValue.createWithString(it.buttonPaddingBottomD, DValue.UnitType.HTML_PT, 0f)
        }
        // 버튼 사이즈
        attrs().buttonSize?.let { attrList ->
            if (attrList.isNotEmpty()) {
                val unitType = DValue.UnitType.HTML_PT

                // The same DValue instance is added twice, so width equals height.
                if (attrList.size == 1) {
                    DValue.createWithString(attrList[0], unitType).let {
                        buttonSizeList.add(it)
                        buttonSizeList.add(it)
                    }
                } else {
                    buttonSizeList.add(DValue.createWithString(attrList[0], unitType))
                    buttonSizeList.add(DValue.createWithString(attrList[1], unitType))
                }
            }
        }
        //on resize
        mDDivTop.setResizeListener(object : DDiv.ResizeListener {
            // Runs whenever the container resizes. It recomputes the button size, re-snaps to an
            // edge in edge mode and restores the saved y, but only after a first layout and only
            // when the frame size has actually changed.
            override fun onResize() {
                if (resizeBaseWidth >= 0 && resizeBaseHeight >= 0) {
                    if (resizeBaseWidth != GlobalHeader.frameWidthPx || resizeBaseHeight != GlobalHeader.frameHeightPx) {
                        resizeBaseWidth = GlobalHeader.frameWidthPx
                        resizeBaseHeight = GlobalHeader.frameHeightPx

                        for (size in buttonSizeList.withIndex()) {
                            val sizeString = Util.convertDValueToPx(this@DFloatingButton.context, size.value, GlobalHeader.frameWidthPx)
                            if (size.index == 0) {
                                setWidthD("${sizeString}px")
                                mDDiv.setWidthD("${sizeString}px")
                            } else if (size.index == 1) {
                                setHeightD("${sizeString}px")
                                mDDiv.setHeightD("${sizeString}px")
                            }
                        }
                        //edge 모드 적용
                        val frameWidth = (this@DFloatingButton.parent as? ViewGroup)?.width ?: 0
                        if (frameWidth != 0 && attrs().edgeMode) {
                            if (isEdgeLeftSide) {
                                //TO Left
                                mDDiv.x = (0).toFloat()
                            } else {
                                //tO right
                                mDDiv.x = (frameWidth - this@DFloatingButton.width).toFloat()
                            }
                            iconXpos = mDDiv.x
                        }
                        if (iconYpos > -1f) {
                            mDDiv.y = iconYpos
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds the hierarchy mDDivTop > mDDiv > iconButton, with the icon filling mDDiv. The
     * component itself is hidden because only mDDivTop is shown in an activity frame. Touch and
     * click listeners both go on mDDiv.
     */
    fun initDFloatingButtion() {
        mDDiv.setOnClickListener(this)
        mDDiv.setOnTouchListener(this)
        visibility = GONE
        mDDivTop.setHeightD("100%")
        mDDivTop.setWidthD("100%")
        mDDivTop.flexDirectionD = "column"
        iconButton.setHeightD("100%")
        iconButton.setWidthD("100%")
        mDDivTop.flexDirectionD = "column"
        mDDivTop.addView(mDDiv)
        mDDiv.flexDirectionD = "column"
        mDDiv.addView(iconButton)
        mDDivTop.drawComponentD()
        iconButton.drawComponentD()
    }

    /**
     * Handles drags on mDDiv. It always returns false for non-null events so the click listener
     * still receives the gesture; onClick uses isIconMove to skip taps that were drags.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event != null) {
            val action = event.action
            if (v != null) {
                val parent = v.parent
                // v is expected to be mDDiv, whose parent is mDDivTop; its size sets the drag
                // bounds.
                val prevWidth = (parent as ViewGroup).width

                val previousHeight: Int = (v.parent as ViewGroup).height

                when (action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        oldXvalue = event.rawX
                        oldYvalue = event.rawY
                        //실제 이동인지 체크함
                        isIconMove = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!attrs().draggable) {
                            // When dragging is disabled, moves are not consumed and the button
                            // stays put.
                            return false
                        }
                        val xValue = oldXvalue - event.rawX
                        val yValue = oldYvalue - event.rawY

                        mDDiv.getLocationOnScreen(iconPosList)

                        // A move counts as a drag once either axis is more than 10 px from the
                        // down point.
                        isIconMove = (abs(xValue) > 10) || (abs(yValue) > 10)

                        // The candidate top puts the view's centre under the finger. For example,
                        // v.y=500, event.y=40 and height 120 give 480. The whole move, including
                        // x, is dropped unless the top is at least buttonPaddingTop and the bottom
                        // stays within the parent height minus buttonPaddingBottom.
                        if (v.y + event.y - (v.height / 2) >= buttonPaddingTop) {
                            if (v.y + event.y - (v.height / 2) + iconButton.height <=
                                    previousHeight - buttonPaddingBottom
                            ) {
                                // In edge mode the button never floats horizontally: it jumps to
                                // the left or right edge depending on which half of the parent the
                                // finger is in.
                                if (attrs().edgeMode) {
                                    //엣지 모드시 버튼 좌우값 유지
                                    val left = v.left
                                    val right = prevWidth - v.width
                                    if (event.rawX < (prevWidth / 2)) {
                                        this.mDDiv.x = (left).toFloat()
                                        isEdgeLeftSide = true
                                    } else {
                                        this.mDDiv.x = (right).toFloat()
                                        isEdgeLeftSide = false
                                    }
                                    updateEdgeLayout()
                                } else {
                                    // attrs().edgeMode  아닐때만 비율 계산
                                    if (abs(oldXvalue - event.rawX) > TOUCH_SLOP) {
                                        if (v.x + event.x - (v.width / 2) > mDDivTop.width - iconButton.width) {
                                            this.mDDiv.x = (mDDivTop.width - iconButton.width).toFloat()
                                        } else if (v.x + event.x - (v.width / 2) < 0) {
                                            this.mDDiv.x = (0).toFloat()
                                        } else {
                                            this.mDDiv.x = v.x + event.x - (v.width / 2)
                                        }
                                        updateIconImage()
                                    }
                                }
                                // Vertical movement also needs to exceed TOUCH_SLOP; the padding
                                // bounds were already checked above.
                                if (abs(oldYvalue - event.rawY) > TOUCH_SLOP) {
                                    this.mDDiv.y = v.y + event.y - (v.height / 2)
                                }
                                isFirstTouch = true
                            }
                        }
                    }
                    // Commits the position and saves it as "x|y" under the same key
                    // applyAttributes reads, so it is restored the next time attributes are
                    // applied.
                    MotionEvent.ACTION_UP -> {
                        //버튼 위치 저장
                        iconXpos = mDDiv.x
                        iconYpos = mDDiv.y
                        "${mDDiv.x}|${mDDiv.y}".let {
                            "KEY_AOD_POS".plus(attrs().tagId).let { key ->
                                DGlobalDataUtil.setPreferenceString(App.globalState.mainActivity, key, it)
                            }
                        }
                    }
                }
            }
            return false
        }
        // A null event is handed to the view's own onTouchEvent.
        return super.onTouchEvent(event)
    }

    /**
     * Intentionally lays out nothing; the visible views live in the activity frame, not under this
     * view group.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}

    /** tab onoff */
    fun showFloatingButton(isTabMode: Boolean = false) {
        // Runs after 300 ms on the main handler. If mDDivTop is already in the target frame, it
        // only logs. Otherwise it attaches the container and makes the frame visible.
        App.globalState.mainHandler.postDelayed({
            if (getShowFloatingButton(isTabMode)) {
                DLog.i(this, "already showFloatingButton : ${getIdD()}")
                return@postDelayed
            }
            getTargetFrameView(isTabMode).apply {
                addView(mDDivTop)
                if (this.childCount > 0) {
                    this.visibility = VISIBLE
                }
            }
            // Uses this component's parent width and own width. If the parent width is 0, no
            // snapping or image update happens.
            val frameWidth = (parent as? ViewGroup)?.width ?: 0
            if (frameWidth != 0) {
                if (attrs().edgeMode) {
                    // 엣지 모드: 좌우 가장자리에 붙임
                    val rightX = frameWidth - width
                    val center = (frameWidth / 2).toFloat()
                    // For example, frameWidth=1080 and width=150 give rightX=930 and center=540.
                    // At x=700 the button moves to 930; at x=300 it moves to 0 and is marked left.
                    // An x exactly at the centre is left unchanged.
                    if (mDDiv.x > center && rightX != mDDiv.x.toInt() && rightX > 0) {
                        mDDiv.x = rightX.toFloat()
                    }
                    if (mDDiv.x < center) {
                        mDDiv.x = 0f
                        isEdgeLeftSide = true
                    }
                    iconXpos = mDDiv.x
                    updateEdgeLayout()
                } else {
                    updateIconImage()
                }
            }
        }, 300L)
    }

    /**
     * Runs immediately, unlike the 300 ms delayed show. A hide issued before a pending show has
     * attached the view finds nothing to remove and returns.
     */
    fun hideFloatingButton(isTabMode: Boolean = false) {
        if (!getShowFloatingButton(isTabMode)) {
            DLog.i(this, "already hideFloatingButton : ${getIdD()}")
            return
        }
        getTargetFrameView(isTabMode).apply {
            removeView(mDDivTop)
            if (this.childCount == 0) {
                this.visibility = GONE
            }
        }
    }

    /**
     * Elvis binds tighter than !=, so this is true when mDDivTop is a child of either frame.
     */
    fun getShowFloatingButton(): Boolean {
        return App.globalState.mainActivity.topFloatingFrame.children.firstOrNull { view ->
            mDDivTop == view
        }?: App.globalState.mainActivity.floatingFrame.children.firstOrNull { view ->
            mDDivTop == view
        } != null
    }

    //event 처리
    fun onClickItme(
            _dFlotilngItem: DFloatingItem
    ) {
        onItemClickD(_dFlotilngItem.indext)
    }

    /**
     * Sends {"nIndex": n} to the core method "onItmeClickEvent" with this component's view,
     * component and tag ids.
     */
    fun onItemClickD(nIndex: Int) {
        val obj = JSONObject()
        obj.put("nIndex", nIndex)
        Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onItmeClickEvent", obj.toString(), attrs().tagId)
    }

    /**
     * Reports a tap only when click events are enabled and the gesture was not a drag.
     */
    override fun onClick(view: View?) {
        // click
        if (useClickEvent && !isIconMove) {
            val obj = JSONObject()
            val arrPoint = IntArray(2)
            val arrPointFrame = IntArray(2)

            // Position is measured relative to mainLayout in window coordinates, then converted to
            // dp with Util.px2dp. Size is converted the same way.
            mDDiv.getLocationInWindow(arrPoint)
            App.globalState.mainActivity.mainLayout.getLocationInWindow(
                    arrPointFrame
            )

            val headerX: Float = Util.px2dp(context, (arrPoint[0] - arrPointFrame[0]).toFloat())
            val headerY: Float = Util.px2dp(context, (arrPoint[1] - arrPointFrame[1]).toFloat())
            val headerWidth: Float = Util.px2dp(context, mDDiv.width.toFloat())
            val headerHeight: Float = Util.px2dp(context, mDDiv.height.toFloat())

            // All values, including the boolean side flag, are sent as strings.
            obj.put("fX", headerX.toString())
            obj.put("fY", headerY.toString())
            obj.put("fWidth", headerWidth.toString())
            obj.put("fHeight", headerHeight.toString())
            obj.put("bDirectionLeft", isEdgeLeftSide.toString())
            // bExtend is added only in edge mode, always as "false".
            if (attrs().edgeMode) {
                obj.put("bExtend", "false")
            }
            // override onButtonClick
            Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onButtonClick", obj.toString(), attrs().tagId)
        }
    }

    override fun invalidateDrawingOrder() {}

    /**
     * Outside edge mode, a rotation swaps x and y of mDDiv. In edge mode nothing moves, but the
     * new orientation is still recorded.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig != null) {
            if (!attrs().edgeMode) {
                if (newConfig.orientation != prevOrientation) {
                    val x = mDDiv.x
                    mDDiv.x = mDDiv.y
                    mDDiv.y = x
                }
            }
            prevOrientation = newConfig.orientation
        }
    }

    var itemSpaceD
        get() = attrs().itemSpace
        set(_value) {
            attrs().itemSpace = _value
        }

    fun getNormalImageD(): String? {
        return attrs().normalImage
    }

    fun setNormalImageD(_value: String) {
        attrs().normalImage = _value
        iconNormalDrawable =
                DResourceManager.getImageResource(_value, false)
    }

    fun getExtendImageD(): String? {
        return attrs().extendImage
    }

    fun setExtendImageD(_value: String) {
        attrs().extendImage = _value
        iconExtendDrawable =
                DResourceManager.getImageResource(_value, false)
    }

    /**
     * Returned as the string "true" or "false".
     */
    fun getDraggableD(): String {
        return attrs().draggable.toString()
    }

    fun setDraggableD(_value: Boolean) {
        attrs().draggable = _value
    }

    /**
     * The getter converts the last committed pixel position to dp strings. The setter replaces the
     * attribute and list, using a single value for both axes, then reruns the computed layout
     * path, which also reapplies the floatingFrame padding. An empty array changes only the
     * attribute.
     */
    var buttonPositionD
        get() = arrayOf(context.pxToDpString(iconXpos), context.pxToDpString(iconYpos))
        set(_value) {
            attrs().buttonPosition = _value.toCollection(ArrayList())
            attrs().buttonPosition?.let {
                if (it.isNotEmpty()) {
                    buttonPositionList.clear()
                    val unitType = DValue.UnitType.HTML_PT
                    if (it.size == 1) {
                        buttonPositionList.add(DValue.createWithString(it[0], unitType))
                    } else {
                        buttonPositionList.add(DValue.createWithString(it[0], unitType))
                    }
                    buttonPositionList.add(if (it.size == 1) DValue.createWithString(it[0], unitType) else DValue.createWithString(it[1], unitType))
                    //재적용
                    applyButtonSizePos()
                }
            }
        }

    /*
    * 버튼 전체 사이즈 설정.
    *
    * */
    var buttonSizeD
        get() = buildList { attrs().buttonSize?.forEach { this.add(it) } }.toTypedArray()
        set(_value) {
            attrs().buttonSize = _value.toCollection(ArrayList())
            // 버튼 사이즈
            attrs().buttonSize?.let {
                if (it.isNotEmpty()) {
                    buttonSizeList.clear()
                    val unitType = DValue.UnitType.HTML_PT
                    if (it.size == 1) {
                        DValue.createWithString(it[0], unitType).let {
                            buttonSizeList.add(it)
                            buttonSizeList.add(it)
                        }
                    } else {
                        buttonSizeList.add(DValue.createWithString(it[0], unitType))
                        buttonSizeList.add(DValue.createWithString(it[1], unitType))
                    }
                    //재적용
                    applyButtonSizePos()
                }
            }
        }

    /*
    * Button 하단 여백 설정.
    *
    * */
    var buttonPaddingBottomD
        get() = attrs().buttonPaddingBottom.orgString
        set(_value) {
            attrs().buttonPaddingBottom =
                    DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
            requestLayout()
        }

    /*
    * Button 상단 여백 설정.
    *
    * */
    var buttonPaddingTopD
        get() = attrs().buttonPaddingTop.orgString
        set(_value) {
            attrs().buttonPaddingTop =
                    DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
            requestLayout()
        }
}
