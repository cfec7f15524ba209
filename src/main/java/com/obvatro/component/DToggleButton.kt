/*
 * Implements a multi-state toggle button: each click moves an index through 0 up to toggleMaxCount
 * - 1, and an inner label and icon show the text and styling for that index. Settings arrive as
 * raw "D" strings, which applyTagAttributes splits on "|" into typed lists and drawables.
 * applyAttributesComponent then pushes text and alignment into the label and posts updateUI to the
 * main looper. updateUI picks per-index colors and images; when disabled it reads entries at
 * toggleMaxCount + index, falling back to the last entry. Each index change sends an "onToggle"
 * script event and calls a Kotlin listener unless noEvent or ignoreToggleEvent suppresses it.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DToggleButtonAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.NoneLeftRight
import com.obvatro.component.common.type.NoneUndrLine
import com.obvatro.component.common.type.NormaBoldItalic
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.manager.DResourceManager
import com.obvatro.view.DTextView
import org.json.JSONObject

/**
 * The view is its own click listener. It holds two children that both cover its full bounds:
 * dLabel is added first and mFrameLayout (holding the icon) second, so the icon draws over the
 * label.
 */
class DToggleButton : DBaseViewGroupComponent, View.OnClickListener, DCommonTextProtocol {
    /**
     * Created lazily by attrs() and never set back to null here, so every caller of attrs() shares
     * the same attributes object.
     */
    private var mAttributes: DToggleButtonAttributes? = null
    /**
     * Called by sendScriptEventOnToggle with this button whenever noEvent is false;
     * ignoreToggleEvent does not block it.
     */
    private var mOnToggleListener: ((DToggleButton) -> Unit)? = null
    private val compOp: BaseCompOperator = BaseCompOperator()
    override var compParentLayout: DCommonLayoutProtocol? = null
    /**
     * Icon view inside mFrameLayout. Its background is the drawable for the current toggle index,
     * and onMeasure gives it an exact size from arrIconImageSize.
     */
    private var iconDimage: DImage = DImage()

    constructor() : this(App.instance)
    constructor(context: Context) : this(context, null)
    /**
     * With no primary constructor, the property initializers below run before this body, so dLabel
     * and mFrameLayout already exist when initToggleButton is called.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        attrs().width =
            DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height =
            DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        themeType = THEME_TYPE.DEFAULT
        initToggleButton()
    }

    /**
     * initToggleButton replaces this instance with a new FrameLayout before adding it as a child,
     * so only the second instance is attached.
     */
    private var mFrameLayout: FrameLayout = FrameLayout(context)
    /**
     * Parsed icon size in DValues: one entry gives a square icon, two entries give width then
     * height; onMeasure reads this list.
     */
    private var arrIconImageSize: ArrayList<DValue> = ArrayList()   //그림(이미지)크기
    /**
     * Parsed icon position. onLayout itself reads the raw strings in attrs().iconImagePosition.
     */
    private var arrIconImagePosition: ArrayList<DValue> = ArrayList()   //그림(이미지)위치
    /**
     * Drawables indexed by toggle index. Entries at toggleMaxCount + index are used while
     * disabled, with the last entry as fallback.
     */
    private var arrIconImageList: ArrayList<Drawable?> = ArrayList()   //그림(이미지)리소스
    /**
     * Replaced only when a rebuild yields a non-empty list, so a list that loads nothing keeps the
     * previous drawables.
     */
    private var backgroundImageList = ArrayList<Drawable?>()
    /**
     * Public label that fills the whole button and receives every text-related setter below.
     */
    var dLabel: DLabel = DLabel()


    /**
     * Puts the label in first and the icon frame second, so the icon sits on top. Registers this
     * as its own click listener, and gives the button LinearLayout params of full width and
     * wrapped height.
     */
    private fun initToggleButton() {
        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "") //wrap

        dLabel.setTextColor(Color.BLACK)
        setOnClickListener(this)
        dLabel.setHeightD("100%")
        dLabel.setWidthD("100%")
        addView(dLabel)
        mFrameLayout = FrameLayout(context)
        mFrameLayout.setLayoutParams(
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        mFrameLayout.addView(iconDimage)

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 0)
        layoutParams = params
        requestLayout()
        addView(mFrameLayout)
    }

    /**
     * Lazily creates the attributes on first use; later calls return the same instance.
     */
    override fun attrs(): DToggleButtonAttributes {
        if (mAttributes == null) {
            mAttributes = DToggleButtonAttributes()
        }
        return mAttributes!!
    }

    override fun compOp(): BaseCompOperator {
        return compOp
    }

    /**
     * Clears noEvent, so a user click always notifies both the script and the listener unless
     * ignoreToggleEvent is set.
     */
    override fun onClick(view: View?) {
        //빠른 연속 클릭 방지(체크박스류에서 토글시 필요)
        if (Util.isDoubleClick().not()) {
            noEvent = false

            if (attrs().toggleMaxCount > 0) {
                // Wraps around modulo the count; for example, with toggleMaxCount 3, index 2
                // becomes 0. A count of 0 skips this block, so the index stays the same but the
                // event below still fires.
                attrs().toggleIndex = (attrs().toggleIndex + 1) % attrs().toggleMaxCount
                // If textList has fewer entries than the new index, the label keeps its previous
                // text.
                if (attrs().textList.size > attrs().toggleIndex) {
                    val value = attrs().textList[attrs().toggleIndex]
                    dLabel.setTextD(value)
                }
                dLabel.setDTextAttributes(attrs())  //속성변경시마다(encoding 등)
                applyAttributesComponent()
            }
            // Sent even when toggleMaxCount is 0, carrying the unchanged index.
            sendScriptEventOnToggle(attrs().toggleIndex)
        }
        // Sits outside the double-click check, so rapid taps still reach onClickD when
        // useClickEvent is on, even though the index does not advance for them.
        if (useClickEvent) {
            onClickD(view!!)
        }
    }


    /**
     * Clears the view's own padding first, so paddingLeft and the related values used below are 0
     * and realWidth equals the spec size. The icon is measured only when both icon images and
     * sizes are set.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setPadding(0, 0, 0, 0)
        var iconWidth = 0
        if (attrs().iconImageList.isNotEmpty() && attrs().iconImageSize.size > 0) {
            //그림임.
            var wSize = 0
            var hSize = 0
            // A single size entry makes a square; for example, a size list of just "20" gives an
            // icon with equal width and height.
            if (attrs().iconImageSize.size == 1) {
                wSize = (Util.convertDValueXVRToPx(context, arrIconImageSize[0]))
                hSize = wSize
            } else {
                wSize = (Util.convertDValueXVRToPx(context, arrIconImageSize[0]))
                hSize = (Util.convertDValueXVRToPx(context, arrIconImageSize[1]))
            }
            iconDimage.measure(
                MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY)
            )
            if(attrs().noImgOverlap){
                //아상태에서 이미지 겹치지않게 --> 패딩 체크해서 텍스트 패딩 넣고, 겹치지 않게하기
                iconWidth = wSize + Util.convertDValueToPx(context, attrs().iconImageSpace, width)
            }
        }

        // modeWidth and modeHeight hold the sizes taken from the specs; parentW and parentH hold
        // the modes.
        val modeWidth = MeasureSpec.getSize(widthMeasureSpec)//!중요 width
        val modeHeight = MeasureSpec.getSize(heightMeasureSpec)//!중요 height
        val parentW = MeasureSpec.getMode(widthMeasureSpec)//!중요 실제 모드
        val parentH = MeasureSpec.getMode(heightMeasureSpec)//!중요 실제 모드
        // Negative remainders are clamped to 0. These values are passed as the third argument when
        // the label's padding is converted below.
        var realWidth = if (modeWidth - paddingLeft - paddingRight < 0) 0 else modeWidth - paddingLeft - paddingRight
        var realHeight = if (modeHeight - paddingTop - paddingBottom < 0) 0 else modeHeight - paddingTop - paddingBottom
        // Under UNSPECIFIED width the label is not measured here. Under AT_MOST it is still forced
        // to EXACTLY the full offered size.
        if (parentW == MeasureSpec.AT_MOST || parentW == MeasureSpec.EXACTLY) {
            dLabel.measure(
                MeasureSpec.makeMeasureSpec(modeWidth - iconWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(modeHeight, MeasureSpec.EXACTLY)
            )

            // Copies the padding attributes of the button onto the label, since the button's own
            // padding was cleared at the start of this method.
            dLabel.setPadding(
                Util.convertDValueToPx(context, attrs().paddingLeft, realWidth),
                Util.convertDValueToPx(context, attrs().paddingTop, realHeight),
                Util.convertDValueToPx(context, attrs().paddingRight, realWidth),
                Util.convertDValueToPx(context, attrs().paddingBottom, realHeight)
            )
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    /**
     * Stretches the frame and the label over the whole view. The icon is positioned only if it was
     * measured and at least two position strings exist (x, then y).
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        mFrameLayout.layout(0, 0, width, height)
        dLabel.layout(0, 0, width, height)
        if (iconDimage.measuredWidth > 0 && iconDimage.measuredHeight > 0) {
            //아이콘이미지 있으면 이미지 좌표 계산해서 위치 계산.
            if (attrs().iconImageList.isNullOrEmpty().not() && attrs().iconImageSize.isNullOrEmpty().not() && attrs().iconImageSize.size > 0 && attrs().iconImagePosition.isNullOrEmpty().not() && attrs().iconImagePosition.size > 1) {
                // The x position is converted against the free width (w minus icon width), so it
                // places the icon within the space left over.
                val imgLeft = Util.convertDValueToPx(
                    context,
                    DValue.createWithString(attrs().iconImagePosition[0], DValue.UnitType.HTML_PT),
                    w - iconDimage.measuredWidth
                ) + paddingLeft
                val imgTop = Util.convertDValueToPx(
                    context,
                    DValue.createWithString(attrs().iconImagePosition[1], DValue.UnitType.HTML_PT),
                    h - iconDimage.measuredHeight
                )

                //텍스트가 있는 경우
                if (dLabel.text.isNullOrEmpty().not()
                    && attrs().textAlign == LeftCenterRight.CENTER  //텍스트가 가운데 정렬이고
                    && attrs().iconImageAlign != NoneLeftRight.NONE   //이미지 정렬이 지정되어 있으면
                ) {
                    //좌우 간격 계산
                    val textWidth = dLabel.textBoxSize!!.width
                    // leftSpace is where the centered text would start if no padding were applied.
                    val leftSpace = ((measuredWidth - textWidth) / 2)
                    val imageSpace = Util.convertDValueToPx(context, attrs().iconImageSpace, width)   //텍스트부터 이미지 사이의 간격

                    val finalImgLeft: Int
                    //이미지 좌측배치
                    if (attrs().iconImageAlign == NoneLeftRight.LEFT) {
                        // Example: measuredWidth 200, textWidth 80, icon 24 and space 8 give
                        // leftSpace 60, halfImageArea 16, icon at x 44 and left padding 32. The
                        // text then centers in 32..200 at 76..156, leaving an 8px gap after the
                        // icon at 44..68.
                        val halfImageArea = (iconDimage.measuredWidth + imageSpace) / 2
                        finalImgLeft = (leftSpace - halfImageArea).toInt()
                        val leftPadding = halfImageArea * 2
                        // Writes the padding only when it differs, so a layout pass that finds it
                        // already set leaves the label untouched.
                        if(dLabel.attrs().style.paddingLeftD != "${leftPadding}px"){
                            dLabel.setPaddingLeftD("${leftPadding}px")    //이미지 만큼 패딩줌.
                        }
                    }
                    //이미지 우측배치
                    else {
                        // Example: with the same numbers, finalImgLeft = 60 + 80 - 12 + 4 = 132
                        // and right padding 32. The text centers in 0..168 at 44..124, leaving an
                        // 8px gap before the icon at 132..156.
                        finalImgLeft = (leftSpace + textWidth - iconDimage.measuredWidth / 2 + imageSpace / 2).toInt()
                        if(dLabel.attrs().style.paddingRightD != "${(imageSpace + iconDimage.measuredWidth)}px"){
                            dLabel.setPaddingRightD("${(imageSpace + iconDimage.measuredWidth)}px")  //상동 반대의
                        }
                    }
                    iconDimage.layout(
                        finalImgLeft,
                        (imgTop + paddingTop),
                        (iconDimage.measuredWidth + finalImgLeft),
                        (iconDimage.measuredHeight + imgTop)
                    )
                }else{
                    // Without centered text, the icon goes directly to the configured position.
                    iconDimage.layout(
                        imgLeft,
                        (imgTop + paddingTop),
                        iconDimage.measuredWidth + imgLeft,
                        iconDimage.measuredHeight + imgTop
                    )
                }

            }
        }


    }


    /**
     * Tag parsing must come first, because applyAttributes reads the lists that applyTagAttributes
     * fills.
     */
    override fun drawComponentD() {
        applyTagAttributes()
        applyAttributes()
    }

    /**
     * Keeps the parent layout reference that destroyComponent clears later, then recomputes layout
     * params.
     */
    override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
        compParentLayout = _layout
        updateLayoutParams()
    }

    /**
     * Each non-null "D" string is split on "|" into its typed list; for example, "On|Off" becomes
     * ["On", "Off"]. Drawable and DValue lists are replaced only when parsing yields something.
     */
    override fun applyTagAttributes() {
        compOp().applyTagAttributes(this)
        dLabel.setDTextAttributes(attrs())
        val styles = attrs().style

        if (attrs().toggleMaxCountD != null) {
            // 0 is passed as the default. A count of 0 makes onClick leave the index unchanged and
            // setToggleIndexFnc reject every index.
            attrs().toggleMaxCount = Util.convertStringToInt(attrs().toggleMaxCountD, 0)!!
        }

        if (attrs().textListD != null) {
            attrs().textList = ArrayList((attrs().textListD as String).split("|"))
        }

        if (attrs().backgroundImageList != null) {
            val newBackgroundImageList =
                Util.arrayListDrawable(
                    attrs().backgroundImageList!!,
                    attrs().bgNinePatch
                )
            if (newBackgroundImageList.isNotEmpty()) {
                backgroundImageList.clear()
                backgroundImageList = newBackgroundImageList
            }
        }

        //이미지리스트
        if (attrs().iconImageListD != null) {
            // The raw strings are kept in attrs() as well, because applyAttributesComponent
            // rebuilds the drawables from them.
            attrs().iconImageList = ArrayList((attrs().iconImageListD as String).split("|"))
            val newIconImageList = Util.arrayListDrawable(attrs().iconImageList, false)
            if (newIconImageList.isNotEmpty()) {
                arrIconImageList.clear()
                arrIconImageList = newIconImageList
            }
        }
        //아이콘(이미지) 이미지좌표
        if (attrs().iconImagePositionD != null) {
            // The string form stays in attrs(), because onLayout converts these strings itself.
            attrs().iconImagePosition = ArrayList((attrs().iconImagePositionD as String).split("|"))
            val newPositoon = Util.arrayListDvalueXTR(attrs().iconImagePosition)
            if (!newPositoon.isNullOrEmpty()) {
                arrIconImagePosition.clear()
                arrIconImagePosition = newPositoon
            }
        }
        //아이콘(이미지) 이미지크기
        if (attrs().iconImageSizeD != null) {
            attrs().iconImageSize = ArrayList((attrs().iconImageSizeD as String).split("|"))
            val newSizeXTR = Util.arrayListDvalueXTR(attrs().iconImageSize)
            if (!newSizeXTR.isNullOrEmpty()) {
                arrIconImageSize.clear()
                arrIconImageSize = newSizeXTR
            }
        }
        // 배경색
        if (attrs().backgroundColorListD != null) {
            // The first toggleMaxCount colors are used while enabled; the ones after them are used
            // while disabled (see updateUI).
            attrs().backgroundColorList = ArrayList((attrs().backgroundColorListD as String).split("|"))
        }
        //이미지위치
        val iconImageAlignD = attrs().iconImageAlignD
        if (iconImageAlignD != null) {
            // Defaults to NONE, which keeps onLayout out of its centered-text icon branch.
            attrs().iconImageAlign = NoneLeftRight.getType(iconImageAlignD, NoneLeftRight.NONE)!!
        }
        // 아이콘 이미지와 텍스트 간 여백
        val iconImageSpaceD = attrs().iconImageSpaceD
        if (iconImageSpaceD != null) {
            attrs().iconImageSpace = DValue.createWithString(iconImageSpaceD, DValue.UnitType.HTML_PT, 0f)
        }
        //한쪽에 몰려서 이미지보다 텍스트가 길때 글자가 토글버튼을 넘어가지 않게 (센터 정렬 때문에 다른쪽 비었어도 담에 걸림)
        if (attrs().noImgOverlapD != null) {
            // Read by onMeasure to narrow the label and by applyAttributesComponent to turn on
            // label autofit.
            attrs().noImgOverlap = Util.convertStringToBoolean(attrs().noImgOverlapD, false)
        }

        if (styles.fontWeightArray.normalStr != null){
            // Stored in attrs() and passed to the label through setFontWeightD.
            attrs().fontWeight = NormaBoldItalic.getType(styles.fontWeightArray.normalStr!!, NormaBoldItalic.NORMAL)!!
            setFontWeightD(styles.fontWeightArray.normalStr!!)
        }

        if (styles.letterSpacingD != null) {
            attrs().letterSpacing = DValue.createWithString(styles.letterSpacingD!!, DValue.UnitType.HTML_PT, 0f)
        }

        if (styles.fontStyleD != null) {
            attrs().fontStyle = NormaBoldItalic.getType(styles.fontStyleD!!, NormaBoldItalic.NORMAL)!!
        }
        if (styles.textDecorationD != null) {
            attrs().textDecoration = NoneUndrLine.getType(styles.textDecorationD!!)!!
        }

        val textAlignD = attrs().style.textAlignD
        if (textAlignD != null) {
            // Defaults to LEFT, so the centered icon placement in onLayout happens only when the
            // text alignment is explicitly center.
            attrs().textAlign = LeftCenterRight.getType(
                textAlignD,
                LeftCenterRight.LEFT
            )!!
        }
    }

    /**
     * Applies attributes to this view and its label, then recomputes layout params.
     */
    override fun applyAttributes() {
        applyAttributesComponent()
        updateLayoutParams()
    }
    /**
     * Rebuilds drawables and parsed lists from attrs(), shows the text for the current index, then
     * posts updateUI so the colors and images are applied after the current call chain finishes.
     */
    override fun applyAttributesComponent() {
        compOp().applyAttributesComponent(this)

        if (attrs().iconImageList.isNullOrEmpty().not()) {
            val newIconImageList = Util.arrayListDrawable(attrs().iconImageList, false)
            if (newIconImageList.isNotEmpty()) {
                arrIconImageList.clear()
                arrIconImageList = newIconImageList
            }
        }
        // Position and size are reparsed here only when no raw string exists; otherwise
        // applyTagAttributes has already parsed them.
        if(attrs().iconImagePositionD.isNullOrEmpty()){
            if (attrs().iconImagePosition.isNullOrEmpty().not()) {
                val newIconImagePosition = Util.arrayListDvalueXTR(attrs().iconImagePosition)
                if (!newIconImagePosition.isNullOrEmpty()) {
                    arrIconImagePosition.clear()
                    arrIconImagePosition = newIconImagePosition
                }
            }
        }
        if(attrs().iconImageSizeD.isNullOrEmpty()){
            if (attrs().iconImageSize.isNullOrEmpty().not()) {
                val newIconImageSize = Util.arrayListDvalueXTR(attrs().iconImageSize)
                if (!newIconImageSize.isNullOrEmpty()) {
                    arrIconImageSize.clear()
                    arrIconImageSize = newIconImageSize
                }
            }
        }

        if (attrs().backgroundImageList.isNullOrEmpty().not()) {
            val newBackgroundImageList =
                Util.arrayListDrawable(
                    attrs().backgroundImageList!!,
                    attrs().bgNinePatch
                )
            if (newBackgroundImageList.isNotEmpty()) {
                backgroundImageList.clear()
                backgroundImageList = newBackgroundImageList
            }
        }

        // If the index is past the end of textList, attrs().text and the label keep their previous
        // text.
        if (attrs().textList.size > attrs().toggleIndex) {
            val value = attrs().textList[attrs().toggleIndex]
            attrs().text = value
            dLabel.text = attrs().text
        }

        /**!중요 !주의 dLabel 속성을 먼저 엎어줌 */

        dLabel.textAlign = attrs().textAlign
        if (attrs().noImgOverlap) {
            dLabel.setAutofitD(true)
        }

        // The accessibility description is the label text plus a fixed Korean suffix. While
        // disabled, the previous description remains.
        if (attrs().enable) {
            contentDescription = "${dLabel.getTextD()}, 토글버튼"
        }

        // A zero-delay post still runs later on the main looper, never inside this call.
        val ui = Handler(Looper.getMainLooper())
        ui.postDelayed({
            updateUI()
        }, 0)
    }

    override fun setVisibleD(_visible: Boolean) {
        super.setVisibleD(_visible)
        // Visibility is passed to the label separately from this view.
        dLabel.setVisibleD(_visible)
    }

    override fun setEnableD(enable: Boolean) {
        attrs().enable = enable
        isEnabled = enable
        // Unlike applyAttributesComponent, this applies colors at once instead of posting.
        updateUI()
    }

    /**
     * While enabled, values come from the current index. While disabled, they come from
     * toggleMaxCount + index, falling back to the last entry. For example, with max 2, index 1 and
     * colors [A, B, C, D], enabled shows B and disabled shows D; with only [A, B], disabled shows
     * B.
     */
    fun updateUI() {
        dLabel.updateTextWithFormatter() //텍스트변경후 포매터 사용되도록
        if (attrs().enable) {
            val backgroundColorArray = attrs().backgroundColorList.getOrNull(attrs().toggleIndex)
            if (backgroundColorArray != null) {
                setBackgroundColorD(backgroundColorArray)
            }

            val borderColor = attrs().borderColorArray.getOrNull(attrs().toggleIndex)
            if (borderColor != null) {
                setBorderColorD(borderColor)
            }

            val backgroundImages = attrs().backgroundImageList
            if (backgroundImages != null) {
                val toggleBg = backgroundImages.getOrNull(attrs().toggleIndex)
                toggleBg?.let {
                    dLabel.setBackgroundImageD(it)
                    setBackgroundImageD(it)
                }
            }

            // Clears the icon when there is no drawable for this index.
            arrIconImageList.getOrNull(attrs().toggleIndex)?.let {
                iconDimage.background = it
            } ?: kotlin.run {
                iconDimage.background = null
            }

            // Without a per-index text color, the style's normal color is used, if any.
            attrs().textColorList?.getOrNull(attrs().toggleIndex)?.let {
                dLabel.setColorD(it)
            } ?: kotlin.run {
                val color = attrs().style.colorArray.normalStr
                color?.let { dLabel.setColorD(it) }
            }

            // The per-index weight goes through this class's setFontWeightD, which also updates
            // attrs(). The fallback only changes the label.
            attrs().textWeightList?.getOrNull(attrs().toggleIndex)?.let {
                setFontWeightD(it)
            } ?: kotlin.run {
                val fontWeight = attrs().style.fontWeightArray.normalStr
                fontWeight?.let { dLabel.setFontWeightD(it) }
            }

        } else {
            var backgroundColorArray =
                attrs().backgroundColorList.getOrNull(attrs().toggleMaxCount + attrs().toggleIndex)
            //disabled 값이 없을 경우 마지막 값으로 대체
            if (backgroundColorArray == null) {
                backgroundColorArray =
                    attrs().backgroundColorList.getOrNull(attrs().backgroundColorList.size - 1)
            }

            if (backgroundColorArray != null) {
                setBackgroundColorD(backgroundColorArray)
            }

            var borderColor =
                attrs().borderColorArray.getOrNull(attrs().toggleMaxCount + attrs().toggleIndex)
            if (borderColor == null) {
                borderColor = attrs().borderColorArray.getOrNull(attrs().borderColorArray.size - 1)
            }

            if (borderColor != null) {
                setBorderColorD(borderColor)
            }

            val backgroundImages = attrs().backgroundImageList
            if (backgroundImages != null) {
                var disabledBg = backgroundImages.getOrNull(attrs().toggleMaxCount + attrs().toggleIndex)
                if (disabledBg == null) {
                    disabledBg = backgroundImages.getOrNull(backgroundImages.size - 1)
                }

                if (disabledBg != null) {
                    dLabel.setBackgroundImageD(disabledBg)
                    setBackgroundImageD(disabledBg)
                }
            }

            attrs().textColorList?.let {
                var disabled = it.getOrNull(attrs().toggleMaxCount + attrs().toggleIndex)
                if (disabled == null) {
                    disabled = it.getOrNull(it.size - 1)
                }
                disabled?.let { color -> dLabel.setColorD(color) }
            } ?: kotlin.run {
                // Without textColorList, index 0 uses the style's disabled color and any other
                // index uses etc(). The value is converted with toInt and set directly as the
                // label's text color.
                val disabledValue =
                    if (attrs().toggleIndex == 0) {
                        attrs().style.colorArray.disabled()
                    } else {
                        attrs().style.colorArray.etc()
                    }

                if (disabledValue != null) {
                    dLabel.setTextColor(disabledValue.toInt())
                }
            }

            var iconDimageBackground =
                arrIconImageList.getOrNull(attrs().toggleMaxCount + attrs().toggleIndex)
            // If the icon list is empty, the icon keeps its current background here, whereas the
            // enabled branch clears it.
            if (iconDimageBackground == null) {
                iconDimageBackground =
                    arrIconImageList.getOrNull(arrIconImageList.size - 1)
                if (iconDimageBackground != null) {
                    iconDimage.background = iconDimageBackground
                }
            } else {
                iconDimage.background = iconDimageBackground
            }

            val disabled = attrs().style.fontWeightArray.disabledStr
            if (disabled != null) {
                dLabel.setFontWeightD(disabled)
            }

        }

        // Runs in both states after the colors and images are chosen.
        updateBackground()
    }

    override fun removeFromSuperview() {
        if (parent != null) {
            if (parent is ViewGroup) {
                val parent = parent as ViewGroup
                parent.removeView(this)
            }
        }
    }

    /**
     * Only the parent layout reference is released here.
     */
    override fun destroyComponent() {
        compParentLayout = null
    }

    override val attributesD: DToggleButtonAttributes get() {
        return attrs()
    }




    fun drawBackgroundColor(
        canvas: Canvas,
        scaleRate: Float,
        _boundsF: RectF
    ) {
        // Drawing comes entirely from the attributes object.
        Util.drawBackgroundColor(attrs(), canvas, scaleRate, _boundsF)
    }

    override fun setCompId(_compId: Int) {
        // This id is sent with every onToggle script call.
        attrs().componentIdD = _compId
    }


    override fun setBackgroundImageListD(_value: Array<String>) {
        // Applies the new images at once instead of waiting for a posted update.
        super.setBackgroundImageListD(_value)
        updateUI()
    }

    override var themeType: THEME_TYPE = THEME_TYPE.DEFAULT

    override var useClickEvent = false


    /**
     * Sets the ids that sendScriptEventOnToggle needs and turns on click forwarding, so onClick
     * also calls onClickD.
     */
    override fun initComponent(_viewId: Int, _compId: Int) {
        attrs().viewIdD = _viewId
        attrs().componentIdD = _compId
        setUseClickEventD(true)
    }

    override fun setLineBreakD(value: String, textView: DTextView?): TextUtils.TruncateAt? {
        return super.setLineBreakD(value, textView)
    }

    override val isSecureInput: Boolean
        get() = super<DCommonTextProtocol>.isSecureInput

    /**
     * Sends JSON like {"iIndex":"1"}, with the index as a string. The script call needs viewIdD >
     * -1 and neither flag set; the listener checks only noEvent.
     */
    fun sendScriptEventOnToggle(_checkIndex: Int) {

        val json = JSONObject()
        json.put("iIndex", _checkIndex.toString())
        //1) 스크립트로 이벤트 보냄.
        if (attrs().viewIdD > -1 && ignoreToggleEvent.not() && noEvent.not()) {
            Util.callCoreMethod(
                attrs().viewIdD,
                attrs().componentIdD,
                "onToggle",
                json.toString(),
                attrs().tagId
            )
        }

        //2) 컴포넌트단에서 이벤트 잡으면 바로 콜백 전달 줌.
        if (noEvent.not()) {
            mOnToggleListener?.apply {
                this(this@DToggleButton)
            }
        }

        // Refreshes the accessibility text after the toggle, the same way applyAttributesComponent
        // does.
        if (attrs().enable) {
            contentDescription = dLabel.getTextD() + ", 토글버튼"
        }
    }

    /**
     * Blocks only the script event; the Kotlin listener still runs.
     */
    var ignoreToggleEvent = false

    /**
     * Set to true by setToggleIndexNoEventD and to false by clicks and the toggleIndexD setter. It
     * is read when the posted toggle call runs, so it stays true until one of those resets it.
     */
    private var noEvent = false
    override fun setPointNumD(_pointNum: Int) {
        super.setPointNumD(_pointNum)
        dLabel.setPointNumD(_pointNum)
    }

    override fun getFontWeightD(): String {
        return attrs().fontWeight.str
    }
    override fun setFontWeightD(_weight: String) {
        // The weight is stored in attrs() and passed to the label.
        attrs().fontWeight = NormaBoldItalic.getType(_weight)!!
        dLabel.setFontWeightD(_weight)
    }

    /**
     * Read from the label's attributes, not this view's.
     */
    override fun getFontSizeD(): String = dLabel.attrs().fontSize.orgString
    override fun setFontSizeD(_textSize: String) {
        super.setFontSizeD(_textSize)
        dLabel.setFontSizeD(_textSize)
    }
    override fun getLetterSpacingD(): String {
        return super.getLetterSpacingD()
    }
    override fun setLetterSpacingD(_letterSpacing: String) {
        super.setLetterSpacingD(_letterSpacing)
        dLabel.setLetterSpacingD(_letterSpacing)
    }
    override fun getTextDecorationD(): String {
        return super.getTextDecorationD()
    }
    override fun setTextDecorationD(_underline: String) {
        super.setTextDecorationD(_underline)
        dLabel.setTextDecorationD(_underline)
    }
    override fun getFontStyleD(): String {
        return attrs().fontStyle.str
    }
    override fun setFontStyleD(_style: String) {
        attrs().fontStyle = NormaBoldItalic.getType(_style)!!
        dLabel.setFontStyleD(_style)
    }
    /**
     * Only the label changes; attrs() is not updated here.
     */
    override fun setTextDecoration(_underline: String) {
        dLabel.setTextDecorationD(_underline)
    }


    override fun getTextD(): String {
        return super.getTextD()
    }
    override fun setTextD(_text: String) {
        super.setTextD(_text)
        // The label's text is set directly, without going through a formatter call.
        dLabel.text = _text
    }
    override fun getVerticalAlignD(): String {
        return super.getVerticalAlignD()
    }
    override fun setVerticalAlignD(_align: String) {
        super.setVerticalAlignD(_align)
        dLabel.setVerticalAlignD(_align)
    }

    override val decDataD: String
        get() {
            return super<DCommonTextProtocol>.decDataD
        }


    /**
     * !중요 toggleCount 5개인데, textList는 2개만 설정해두고 써야함.
     */
    var textListD : Array<String>
        get() {
            // Returns a copy, so changing the array does not affect attrs().
            val textList = java.util.ArrayList<String>()
            for (item in attrs().textList) {
                textList.add(item)
            }
            return textList.toTypedArray()
        }
        set(_value) {
            // Updates the label only if the current index has an entry. Colors are not reapplied
            // here.
            attrs().textList = _value.toCollection(java.util.ArrayList())

            if (attrs().textList.size > attrs().toggleIndex) {
                attrs().text = attrs().textList[attrs().toggleIndex]
                dLabel.text = attrs().text
                dLabel.setVisibleD(attrs().visible)
            }
        }

    override fun setInnerHtmlD(_innerHtml: Boolean) {
        attrs().innerHtml = _innerHtml
        // Stored in attrs() and passed to the label.
        dLabel.setInnerHtmlD(_innerHtml)
    }

    override fun setFormatterD(_formatter: Int) {
        super.setFormatterD(_formatter)
        dLabel.setFormatterD(_formatter)
    }

    override fun getColorD(): String {
        return super.getColorD()
    }
    override fun setColorD(_color: String) {
        // Only the label changes color; attrs() is left as it is.
        dLabel.setColorD(_color)
    }

    override fun getColorArrayD(): String {
        return super.getColorArrayD()
    }
    override fun setColorArrayD(_value: String) {
        // The same string is stored as the color array and passed to the label as its color.
        attrs().style.colorArray.colorArray = _value
        dLabel.setColorD(_value)
    }

    override fun getSignFormatterD(): String {
        return super.getSignFormatterD()
    }
    override fun setSignFormatterD(_fomatter: String) {
        super.setSignFormatterD(_fomatter)
        dLabel.setSignFormatterD(_fomatter)
    }

    override fun getDateFormatterD(): String {
        return super.getDateFormatterD()
    }
    override fun setDateFormatterD(_fomatter: String) {
        super.setDateFormatterD(_fomatter)
        dLabel.setDateFormatterD(_fomatter)
    }

    override fun getNumberFormatterD(): String {
        return super.getNumberFormatterD()
    }
    override fun setNumberFormatterD(_fomatter: String) {
        super.setNumberFormatterD(_fomatter)
        dLabel.setNumberFormatterD(_fomatter)
    }

    override fun getCustomFormatterD(): String {
        return super.getCustomFormatterD()
    }
    override fun setCustomFormatterD(_fomatter: String) {
        super.setCustomFormatterD(_fomatter)
        dLabel.setCustomFormatterD(_fomatter)
    }

    override fun getColorFormatterD(): String {
        return super.getColorFormatterD()
    }
    override fun setColorFormatterD(_fomatter: String) {
        super.setColorFormatterD(_fomatter)
        dLabel.setColorFormatterD(_fomatter)
    }

    override fun getFormatterDefaultValueD(): String {
        return super.getFormatterDefaultValueD()
    }
    override fun setFormatterDefaultValueD(_value: String) {
        super.setFormatterDefaultValueD(_value)
        dLabel.setFormatterDefaultValueD(_value)
    }

    override fun getNumberMultipleD(): String {
        return super.getNumberMultipleD()
    }
    override fun setNumberMultipleD(_multiple: String) {
        super.setNumberMultipleD(_multiple)
        dLabel.setNumberMultipleD(_multiple)
    }

    override fun getMinFontSizeD(): String {
        return super.getMinFontSizeD()
    }
    override fun setMinFontSizeD(_textSize: String) {
        super.setMinFontSizeD(_textSize)
    }

    override fun getFontWeightArrayD(): Array<String> {
        return super<DCommonTextProtocol>.getFontWeightArrayD()
    }
    override fun setFontWeightArrayD(_weight: Array<String>) {
        super<DCommonTextProtocol>.setFontWeightArrayD(_weight)
    }

    override fun getMinTextWidthD(): String {
        return super.getMinTextWidthD()
    }
    override fun setMinTextWidthD(_width: String) {
        super.setMinTextWidthD(_width)
    }

    override fun getTextAlignD(): String {
        return super.getTextAlignD()
    }
    override fun setTextAlignD(_align: String) {
        super.setTextAlignD(_align)
        dLabel.setTextAlignD(_align)
    }

    fun setOnToggleListener(mOnToggleListener: ((DToggleButton) -> Unit)?) {
        // Passing null removes the listener, which then receives no callbacks.
        this.mOnToggleListener = mOnToggleListener
    }

    var iconImageListD: Array<String>
        get() {
            // Returns a copy of the stored icon path strings.
            val arrString = ArrayList<String>()
            for (item in attrs().iconImageList) {
                arrString.add(item)
            }
            return arrString.toTypedArray()
        }
        set(_value) {
            // updateUI runs only if at least one drawable loaded; otherwise the old icons stay.
            attrs().iconImageList = _value.toCollection(java.util.ArrayList())

            val newIconImageList = Util.arrayListDrawable(attrs().iconImageList, false)
            if (newIconImageList.isNotEmpty()) {
                arrIconImageList.clear()
                arrIconImageList = newIconImageList
                updateUI()
            }
        }
    var iconImagePositionD: Array<String>
        get() {
            val arrString = ArrayList<String>()
            for (item in attrs().iconImagePosition) {
                arrString.add(item)
            }
            return arrString.toTypedArray()
        }
        set(_value) {
            // Nothing is redrawn here; the new position takes effect on the next layout pass.
            attrs().iconImagePosition = _value.toCollection(java.util.ArrayList())

            val newPositoon = Util.arrayListDvalueXTR(attrs().iconImagePosition)
            if (!newPositoon.isNullOrEmpty()) {
                arrIconImagePosition.clear()
                arrIconImagePosition = newPositoon
            }
        }
    var iconImageSizeD: Array<String>
        get() {
            val arrString = java.util.ArrayList<String>()
            for (item in attrs().iconImageSize) {
                arrString.add(item)
            }
            return arrString.toTypedArray()
        }
        set(_value) {
            // After invalidate, onMeasure picks up the new size on its next measure pass.
            attrs().iconImageSize = _value.toCollection(java.util.ArrayList())

            val newSizeXTR = Util.arrayListDvalueXTR(attrs().iconImageSize)
            if (!newSizeXTR.isNullOrEmpty()) {
                arrIconImageSize.clear()
                arrIconImageSize = newSizeXTR
                invalidate()
            }
        }


    /**
     * 토글 인덱스를 설정하고 토글 이벤트를 보냄
     */
    var toggleIndexD: Int
        get() {
            return attrs().toggleIndex
        }
        set(_toggleIndex) {
            // Clears noEvent, so setting the index here notifies both the script and the listener.
            noEvent = false
            setToggleIndexFnc(_toggleIndex)
        }

    /**
     * Accepts only 0 <= index < toggleMaxCount; with max 3, an index of 3 or -1 is ignored without
     * error. The label text changes at once, while attribute application and the event are posted
     * to the main looper.
     */
    fun setToggleIndexFnc(_toggleIndex: Int) {
        if (attrs().toggleMaxCount > _toggleIndex && _toggleIndex >= 0) {
            attrs().toggleIndex = _toggleIndex
            if (attrs().textList.size > _toggleIndex) {
                dLabel.text = attrs().textList[_toggleIndex]
            }
            Handler(Looper.getMainLooper()).postDelayed({
                applyAttributesComponent()
                sendScriptEventOnToggle(_toggleIndex)
            }, 0)
        }
    }

    /**
     * 스크립트 이벤트와 리스너 호출 없이 토글 인덱스를 설정
     */
    fun setToggleIndexNoEventD(_toggleIndex: Int) {
        // noEvent stays true after this, until a click or the toggleIndexD setter clears it.
        noEvent = true
        setToggleIndexFnc(_toggleIndex)
    }

    var toggleMaxCountD: Int
        get() {
            return attrs().toggleMaxCount
        }
        set(_maxCount) {
            attrs().toggleMaxCount = _maxCount
            // Shrinking the count below the current index resets the index to 0 and shows the
            // first text, if any, without sending a toggle event.
            if (attrs().toggleIndex >= attrs().toggleMaxCount) {
                attrs().toggleIndex = 0
                if (attrs().textList.isNotEmpty()) {
                    dLabel.text = attrs().textList[0]
                }
                // updateUI runs only when the index had to be reset; otherwise nothing is redrawn
                // here.
                updateUI()
            }
        }

    var backgroundColorListD: Array<String>
        get() {
            val colors = ArrayList<String>()
            // Returns a copy of the stored color strings.
            for (color in attrs().backgroundColorList) {
                colors.add(color)
            }
            return colors.toTypedArray()
        }
        set(_value) {
            // Colors are reapplied at once through updateUI.
            attrs().backgroundColorList = _value.toCollection(java.util.ArrayList())
            updateUI()
        }

    var textColorListD: Array<String>
        get() {
            val colors = ArrayList<String>()

            // With no list set, this returns an empty array.
            attrs().textColorList?.let {
                for (color in it) {
                    colors.add(color)
                }
            }

            return colors.toTypedArray()
        }
        set(_value) {
            // Colors are reapplied at once through updateUI.
            attrs().textColorList = _value.toCollection(java.util.ArrayList())
            updateUI()
        }

    var textWeightListD: Array<String>
        get() {
            val textWeights = ArrayList<String>()

            // With no list set, this returns an empty array.
            attrs().textWeightList?.let {
                for (fontWeight in it) {
                    textWeights.add(fontWeight)
                }
            }

            return textWeights.toTypedArray()
        }
        set(_value) {
            // Colors are reapplied at once through updateUI.
            attrs().textWeightList = _value.toCollection(java.util.ArrayList())
            updateUI()
        }


    /**
     * Holds one image path and, after updateImage, either a clamped BitmapShader with the bitmap's
     * size or a NinePatchDrawable. These fields are reset only by assignment.
     */
    class ToggleImage(_image: String, isNinePatch: Boolean) {
        var imagePath: String = _image
        var bitmapShader: BitmapShader? = null
        var bitmapWidth = 0f
        var bitmapHeight = 0f
        var isNinePatch = isNinePatch
        var ninePatchDrawable: NinePatchDrawable? = null
        fun updateImage() {
            // An empty path loads nothing and leaves every field as it was.
            if (imagePath.isNotEmpty()) {
                val drawable = DResourceManager.getImageResource(imagePath, isNinePatch)
                // Drawables that are neither bitmaps nor nine-patches are ignored.
                if (drawable is BitmapDrawable) {
                    val bitmap = drawable.bitmap
                    if (bitmap != null) {
                        // CLAMP on both axes stretches the edge pixels beyond the bitmap's bounds
                        // instead of repeating it.
                        bitmapShader = BitmapShader(
                            bitmap, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP
                        )
                        bitmapWidth = bitmap.width.toFloat()
                        bitmapHeight = bitmap.height.toFloat()
                    }
                } else if (drawable is NinePatchDrawable) {
                    ninePatchDrawable = drawable
                }
            }
        }

    }

}
