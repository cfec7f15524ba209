/*
 * Shows a full-screen loading dialog whose inner box (R.id.linear) holds a spinner or a custom
 * animation, with optional caption text, styled from one DIndicatorAttributes object. Setters
 * called before show() only store values, and onCreate applies them once the views are bound.
 * After onCreate sets created, setters also update the views directly. Background and border
 * setters all go through updateBackground, which builds a Drawable that reads attrs() each time it
 * draws. Position setters rewrite the box's ConstraintSet connections, but only when absolute
 * positioning is on. Image mode cycles preloaded drawables from a timer listener, and Lottie mode
 * loads an animation asynchronously and drops back to the plain spinner if loading fails.
 */
package com.obvatro.component.indicator

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieDrawable
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.Util
import com.obvatro.common.dpToPx
import com.obvatro.common.utils.setVisibleIf
import com.obvatro.component.attributes.DIndicatorAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.common.CustomTimer
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.lottie.LottieAction
import com.obvatro.component.lottie.LottieComponentHelper
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DGlobalManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager
import java.io.File

/**
 * Runs in the HeroFullScreenTheme style. Many public setters touch lateinit views, so they may
 * only be called after onCreate has run.
 */
class DIndicatorDialog(context: Context): Dialog(context, R.style.HeroFullScreenTheme) {
    /**
     * Indicator kinds for setIndicatorType. Any value other than TYPE_NORMAL or TYPE_LOTTIE is
     * stored as TYPE_IMAGE.
     */
    companion object {
        val TYPE_NORMAL = 0
        val TYPE_IMAGE = 1
        val TYPE_LOTTIE = 2
    }

    /**
     * Backing field for attrs(). It may be replaced wholesale by setAttributes.
     */
    private var mAttributes: DIndicatorAttributes? = null
    /**
     * Creates default attributes on first access, so setters called before setAttributes still
     * have an object to write to. A later setAttributes discards whatever those setters stored.
     */
    fun attrs(): DIndicatorAttributes {
        if (mAttributes == null) {
            mAttributes = DIndicatorAttributes()
        }
        return mAttributes!!
    }

    /**
     * Filled by updateBackground when the background image is a BitmapDrawable. The draw step
     * passes the shader and the bitmap's natural width and height to Util. After each update, at
     * most one of the shader and backgroundNinePatchDrawable is non-null.
     */
    var backgroundBitmapShader: BitmapShader? = null
    var backgroundBitmapWidth: Float = 0f
    var backgroundBitmapHeight: Float = 0f
    var backgroundNinePatchDrawable: NinePatchDrawable? = null

    /**
     * Bound in onCreate. Touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mContainer: ConstraintLayout
    private lateinit var mLinearLayout: LinearLayout
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mCustomProgressBar: View
    private lateinit var mTextBottom: TextView
    /**
     * Last container size seen by the layout listener, so progress views are resized only when the
     * size actually changes. They start at 0, so the first real layout always counts as a change.
     */
    private var mContainerWidth = 0
    private var mContainerHeight = 0

    private var mTextString: String = ""
    private var mType: Int = TYPE_NORMAL
    /**
     * Index i of mDrawableList holds the drawable loaded from entry i of this list.
     */
    private var mImagePathList: ArrayList<String> = arrayListOf()
    /**
     * May contain nulls for images that failed to load. They are kept so indices stay aligned, and
     * a tick landing on one sets a null background.
     */
    private var mDrawableList: ArrayList<Drawable?> = arrayListOf()
    private var mTimer: CustomTimer? = null

    /**
     * Pixel size for both progress views, set by setImageSize. A width of 0 means the layout's own
     * size is kept.
     */
    private var mImageWidthPx = 0
    private var mImageHeightPx = 0
    /**
     * Placeholder until onCreate replaces it with the size converted from "3.0vw".
     */
    private var fontSizePx = 20
    private var textPaddingTopPx = 0
    /**
     * Set in onCreate once every view is bound. Setters check it to choose between storing a value
     * and also pushing it to the views.
     */
    private var created = false
    var themeD = THEME_TYPE.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies the main activity's status bar color onto this dialog's window. Status bar icons
        // are drawn dark only when that color is -1, which is opaque white as an ARGB int.
        getWindow()?.statusBarColor = App.mainActivity.window.statusBarColor
        val isUseBlackTextColor = App.mainActivity.window.statusBarColor == -1
        val windowController = WindowInsetsControllerCompat(getWindow()!!, getWindow()!!.decorView)
        windowController.isAppearanceLightStatusBars = isUseBlackTextColor
        // Shows or hides the status bar through FLAG_FULLSCREEN, following DGlobalManager.
        if(DGlobalManager.getStatusbar()) {
            getWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }else{
            getWindow()?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setContentView(R.layout.layout_indicator_dlg)

        mContainer = findViewById(R.id.indicatorContainer)
        mLinearLayout = findViewById(R.id.linear)
        mProgressBar = findViewById(R.id.indicatorProgressBar)
        mCustomProgressBar = findViewById(R.id.indicatorCustomProgressBar)
        mTextBottom = findViewById(R.id.indicatorTextBottom)

        // Size changes can happen after onCreate, so the image size from setImageSize is
        // re-applied to both progress views whenever the container's width or height changes.
        mContainer.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val w = right - left
            val h = bottom - top
            if(mContainerWidth != w || mContainerHeight != h) {
                mContainerWidth = w
                mContainerHeight = h
                val lp = mProgressBar.layoutParams
                // Height is written together with width. setImageSize always sets a height
                // whenever it sets a width, so a positive width never pairs with an unset height.
                if(mImageWidthPx > 0) {
                    lp.width = mImageWidthPx
                    lp.height = mImageHeightPx
                    mProgressBar.layoutParams = lp
                }
                val customLp = mCustomProgressBar.layoutParams
                if (mImageWidthPx > 0) {
                    customLp.width = mImageWidthPx
                    customLp.height = mImageHeightPx
                    mCustomProgressBar.layoutParams = customLp
                }
            }
        }
        // Set before the update calls below. Only from here on do setIndicatorType and the Lottie
        // failure path toggle view visibility.
        created = true
        updateTextVisibility()
        updateTextString()
        // Applies the type stored before creation. Exactly one of the two progress views is
        // visible.
        mProgressBar.setVisibleIf { mType == TYPE_NORMAL }
        mCustomProgressBar.setVisibleIf { mType != TYPE_NORMAL }

        // The only call that starts the custom progress. A type set after onCreate changes
        // visibility but does not start a timer or load an animation.
        startCustomProgress(mType)

        val mFontSizeD = DValue.createWithString("3.0vw", DValue.UnitType.HTML_PT, 10.0F)
        // The caption's font size is derived from a viewport-relative string, so it scales with
        // the screen width rather than using the default of 20.
        fontSizePx = Util.convertDValueXVRToPx(context, mFontSizeD)

        val textTopMarginD = DValue.createWithString("4px", DValue.UnitType.HTML_PT, 10.0F)
        textPaddingTopPx = Util.convertDValueXVRToPx(context, textTopMarginD)

        // The cast assumes the caption sits directly inside a LinearLayout in
        // layout_indicator_dlg.
        val layoutParams = mTextBottom.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = textPaddingTopPx
        mTextBottom.layoutParams = layoutParams

        DFontManager.setFontWeightTypeface(mTextBottom, "bold", false)
        mTextBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx.toFloat())

        // Margins, padding and background stored by setters called before show() are applied here,
        // now that mLinearLayout exists.
        setLayoutMargin()
        setPadding()

        updateBackground()
    }

    /**
     * Rebuilds the box background from attrs(). It first clears the previous shader and nine-patch
     * so a removed image is no longer drawn, reloads the image if a path is set, then creates a
     * fresh Drawable. Before creation it only prepares the image fields, and onCreate calls it
     * again to attach the drawable.
     */
    fun updateBackground() {
        val attrs = this.attrs()
        backgroundBitmapShader = null
        backgroundNinePatchDrawable = null

        if (attrs.backgroundImagePath.isNotEmpty()) {
            val drawable = DResourceManager.getImageResource(attrs.backgroundImagePath, attrs.bgNinePatch)
            // A bitmap becomes a CLAMP shader, so pixels outside the bitmap repeat its edge
            // colors. A nine-patch is kept as a drawable so it can stretch to the box. Other
            // drawable types draw no image.
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null) {
                    backgroundBitmapShader =
                        BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    backgroundBitmapWidth = bitmap.width.toFloat()
                    backgroundBitmapHeight = bitmap.height.toFloat()
                }
            } else if (drawable is NinePatchDrawable) {
                backgroundNinePatchDrawable = drawable
            }
        }

        // Alpha and color filters are ignored, and the opacity is reported as TRANSLUCENT so
        // rounded corners and transparent colors blend with what lies behind.
        val drawable = object : Drawable() {
            override fun setAlpha(alpha: Int) {

            }

            override fun setColorFilter(colorFilter: ColorFilter?) {

            }

            override fun getOpacity(): Int {
                return PixelFormat.TRANSLUCENT
            }

            // Paints in a fixed order: fill color, then image or nine-patch, then border, so the
            // border always sits on top.
            override fun draw(canvas: Canvas) {
                val attrs = attrs()
                // The radius is converted on every draw, so a new borderRadius takes effect at the
                // next redraw.
                val radius = Util.convertDValueXVRToPx(context, attrs.borderRadius).toFloat()
                val r = bounds
                val rectDraw = RectF(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())

                drawBackgroundColor(canvas, radius, rectDraw)

                // The bitmap shader wins over the nine-patch. Only one is ever set by the code
                // above, so this order decides nothing in practice.
                if (backgroundBitmapShader != null) {
                    drawBackgroundImage(
                        canvas,
                        radius,
                        rectDraw,
                        backgroundBitmapShader!!,
                        backgroundBitmapWidth,
                        backgroundBitmapHeight
                    )
                } else if (backgroundNinePatchDrawable != null) {
                    // The nine-patch is resized to this drawable's current bounds on every draw,
                    // so it follows any change in the box's size.
                    backgroundNinePatchDrawable?.bounds = this.bounds
                    drawBackgroundNinePatch(canvas)
                }
                drawBorder(canvas, radius)
            }
            private fun drawBackgroundColor(canvas: Canvas, radius: Float, rectDraw: RectF) {
                Util.drawBackgroundColor(attrs(), canvas, radius, rectDraw)
            }

            private fun drawBackgroundImage(
                canvas: Canvas,
                radius: Float,
                rectDraw: RectF,
                shader: BitmapShader,
                rectWidth: Float,
                rectHeight: Float
            ) {
                Util.drawBackgroundImage(context, attrs(), canvas, radius, rectDraw, shader, rectWidth, rectHeight)
            }
            private fun drawBackgroundNinePatch(canvas: Canvas) {
                backgroundNinePatchDrawable!!.draw(canvas)
            }

            private fun drawBorder(canvas: Canvas, radius: Float) {
                Util.drawBorder(context, this@DIndicatorDialog.attrs(), canvas, radius, this.bounds)
            }
        }

        // The drawable is attached only when a color or image is set. With backgroundColor 0 and a
        // blank path, the box keeps whatever background it already had.
        if(created && (attrs.backgroundColor != 0 || attrs.backgroundImagePath.isNotBlank())) {
            mLinearLayout.background = drawable
        }
    }

    /**
     * For TYPE_IMAGE, registers a timer listener that cycles mDrawableList. For TYPE_LOTTIE, loads
     * an animation and installs it as the custom view's background. TYPE_NORMAL needs nothing
     * here, because the platform ProgressBar animates on its own.
     */
    private fun startCustomProgress(type: Int) {
        if (type == TYPE_IMAGE) {
            mTimer = CustomTimer(250)
            mTimer?.setOnTimerListener { current, _ ->
                if (mTimer != null && mDrawableList.size > 0) {
                    // Wraps the tick count around the list. With 3 drawables, ticks 0, 1, 2, 3, 4
                    // show indices 0, 1, 2, 0, 1.
                    val index = current % mDrawableList.size
                    mCustomProgressBar.background = mDrawableList[index.toInt()]
                }
            }
        } else if (type == TYPE_LOTTIE) {
            val callback = fun (result: Result<LottieDrawable>) {
                result.onSuccess {
                    LottieComponentHelper.update(it, LottieAction.Play)
                    mCustomProgressBar.background = it

                    // A loaded animation always gets a fixed 68dp square, which overrides the size
                    // from setImageSize until the next container size change re-applies it.
                    val sizePx = context.dpToPx(68)
                    val lp = mCustomProgressBar.layoutParams
                    lp.width = sizePx
                    lp.height = sizePx
                    mCustomProgressBar.layoutParams = lp
                }

                // On a load failure the dialog switches to the plain spinner. Since created is
                // already true, this also flips which progress view is visible.
                result.onFailure {
                    setIndicatorType(TYPE_NORMAL)
                    DLog.e(this@DIndicatorDialog, it.stackTraceToString())
                }
            }

            // When lottieD is set, the file is attrs().lottie resolved under DResourceManager's
            // image path. Otherwise the bundled "loading.json" asset is loaded through the
            // application context.
            if (attrs().lottieD != null) {
                val filePath = File(DResourceManager.getImagePath() + attrs().lottie)
                LottieComponentHelper.loadLottie(filePath, -1, callback)
            } else {
                val context = App.instance.applicationContext
                LottieComponentHelper.loadAssetLottie(context, "loading.json") { callback(it) }
            }
        }
    }

    private fun stopTimer() {
        mTimer?.stopTimer()
        mTimer = null
    }

    /**
     * Before creation the text is only stored, and onCreate shows it. After creation only the text
     * is replaced, because visibility is decided in onCreate.
     */
    fun setLoadingText(_text: String) {
        mTextString = _text
        if(created) {
            updateTextString()
        }
    }

    fun setOrderD(_order: Int) {
        attrs().order = _order
    }

    fun setZIndexD(_zIndex: Int) {
        attrs().zIndex = _zIndex
    }

    /**
     * Replaces the whole attributes object without touching any view. Values from earlier attrs()
     * setters are lost, and nothing is redrawn until a later update call.
     */
    fun setAttributes(_attributes: DIndicatorAttributes) {
        mAttributes = _attributes
    }

    /**
     * Takes a raw pixel value with no unit conversion. LayoutParams constants such as MATCH_PARENT
     * or WRAP_CONTENT pass straight through.
     */
    fun setWidthD(width: Int) {
        val lp = mLinearLayout.layoutParams
        lp.width = width
        mLinearLayout.layoutParams = lp

        mLinearLayout.requestLayout()
    }

    fun setHeightD(height: Int) {
        val lp = mLinearLayout.layoutParams
        lp.height = height
        mLinearLayout.layoutParams = lp

        mLinearLayout.requestLayout()
    }

    /**
     * Only the exact string "absolute" enables absolute mode. Blank or any other string disables
     * it, after which absoluteSetting and alignSelfSetting do nothing.
     */
    fun setPositionD(_position: String) {
        if(_position.isNotBlank()) {
            val isAbsolute = (_position == "absolute")
            attrs().absolute = isAbsolute
        }else{
            attrs().absolute = false
        }
    }

    /**
     * Stores the converted value, then re-applies the constraints immediately. This requires
     * onCreate to have run whenever absolute mode is on.
     */
    fun setAlignSelfD(_value: String) {
        attrs().alignSelf = DStyle.convertAlignSelf(_value)
        alignSelfSetting()
    }


    /**
     * Can only make the caption visible. With empty text, the visibility from the layout file
     * stays.
     */
    private fun updateTextVisibility() {
        if(mTextString.isNotEmpty()) {
            mTextBottom.isVisible = true
        }
    }

    private fun updateTextString() {
        mTextBottom.text = mTextString
    }

    /**
     * Values other than TYPE_NORMAL and TYPE_LOTTIE become TYPE_IMAGE, so 5 is stored as 1. Before
     * creation the type is only stored for onCreate. After creation only the visible progress view
     * changes.
     */
    fun setIndicatorType(type: Int) {
        var tempType = type

        if(type != TYPE_NORMAL && type != TYPE_LOTTIE) {
            tempType = TYPE_IMAGE
        }
        if(created) {
            mProgressBar.setVisibleIf { tempType == TYPE_NORMAL }
            mCustomProgressBar.setVisibleIf { tempType != TYPE_NORMAL }
        }
        mType = tempType
    }

    /**
     * Every path is loaded now, so later ticks only swap backgrounds. Null results are kept so
     * entry i still matches path i.
     */
    fun setImageList(_imageList: ArrayList<String>) {
        mDrawableList = ArrayList(_imageList.size)
        _imageList.forEach { pathList ->
            mDrawableList.add(DResourceManager.getImageResource(pathList, false))
        }
        mImagePathList = _imageList
    }

    /**
     * Resets both sizes to 0 before parsing, so an invalid list clears any earlier size. If the
     * converted list has fewer than two entries, both stay 0. A blank second entry copies the
     * width, so a first entry with an empty second one gives a square.
     */
    fun setImageSize(_imageSize: ArrayList<String>) {
        val imageSize = Util.arrayListDvalueXTR(_imageSize)
        mImageWidthPx = 0
        mImageHeightPx = 0

        if(!imageSize.isNullOrEmpty() && imageSize.size >= 2) {
            if(imageSize[0].orgString.isNotBlank()) {
                mImageWidthPx = Util.convertDValueXVRToPx(context, imageSize[0])
            }

            if(imageSize[1].orgString.isNotBlank()) {
                mImageHeightPx = Util.convertDValueXVRToPx(context, imageSize[1])
            }else{
                mImageHeightPx = Util.convertDValueXVRToPx(context, imageSize[0])
            }
        }
    }

    /**
     * Maps an ordinal back to THEME_TYPE and returns early when it is unchanged. An ordinal
     * matching none of the three listed themes leaves themeD as it is.
     */
    fun setThemeD(themeType: Int) {
        if(this.themeD.ordinal == themeType) return
        if(themeType == THEME_TYPE.DEFAULT.ordinal) {
            themeD = THEME_TYPE.DEFAULT
        }else if(themeType == THEME_TYPE.DARK.ordinal) {
            themeD = THEME_TYPE.DARK
        }else if(themeType == THEME_TYPE.CLASSIC.ordinal){
            themeD = THEME_TYPE.CLASSIC
        }
    }

    fun setCaptionD(_caption: String) {
        attrs().caption = _caption
    }

    fun setMinWidthD(_value: DValue) {
        // Both minimums are converted with GlobalHeader.frameWidthPx as the reference length. Like
        // the other direct view setters, these need onCreate to have run.
        mLinearLayout.minimumWidth = Util.convertDValueToPx(context, _value, GlobalHeader.frameWidthPx)
        mLinearLayout.requestLayout()
    }

    fun setMinHeightD(_value: DValue) {
        mLinearLayout.minimumHeight = Util.convertDValueToPx(context,_value, GlobalHeader.frameWidthPx)
        mLinearLayout.requestLayout()
    }

    /**
     * Each side setter stores its offset and then re-runs absoluteSetting, so the box moves at
     * once when absolute mode is on.
     */
    fun setTopD(_value: String) {
        attrs().absoluteTop = DValue.createWithString(_value)
        absoluteSetting()
    }

    fun setRightD(_value: String) {
        attrs().absoluteRight = DValue.createWithString(_value)
        absoluteSetting()
    }

    fun setLeftD(_value: String) {
        attrs().absoluteLeft = DValue.createWithString(_value)
        absoluteSetting()
    }

    fun setBottomD(_value: String) {
        attrs().absoluteBottom = DValue.createWithString(_value)
        absoluteSetting()
    }

    /**
     * Pins the box to the container sides that have an offset, using the offset as the margin, and
     * clears every side without one. Starting from a clone keeps all other constraints. With only
     * top set, the box keeps a single TOP connection with that margin and loses left, right and
     * bottom. All four offsets use frameHeightPx as the conversion reference.
     */
    fun absoluteSetting() {
        if(attrs().absolute) {
            var topMarginPx = 0
            var rightMarginPx = 0
            var leftMarginPx = 0
            var bottomMarginPx = 0

            val absoluteTop = attrs().absoluteTop
            if(absoluteTop != null) {
                topMarginPx = Util.convertDValueToPx(context, absoluteTop, GlobalHeader.frameHeightPx)
            }
            val absoluteRight = attrs().absoluteRight
            if(absoluteRight != null) {
                rightMarginPx = Util.convertDValueToPx(context, absoluteRight, GlobalHeader.frameHeightPx)
            }
            val absoluteLeft = attrs().absoluteLeft
            if(absoluteLeft != null) {
                leftMarginPx = Util.convertDValueToPx(context, absoluteLeft, GlobalHeader.frameHeightPx)
            }
            val absoluteBottom = attrs().absoluteBottom
            if(absoluteBottom != null) {
                bottomMarginPx = Util.convertDValueToPx(context, absoluteBottom, GlobalHeader.frameHeightPx)
            }

            val constraintSet = ConstraintSet()
            constraintSet.clone(mContainer)

            // The check is on orgString, not just on presence. An offset that exists but has a
            // blank string is converted above, yet still cleared here.
            if(!attrs().absoluteTop?.orgString.isNullOrBlank()) {
                constraintSet.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP, topMarginPx)
            }else{
                constraintSet.clear(R.id.linear, ConstraintSet.TOP)
            }

            if(!attrs().absoluteRight?.orgString.isNullOrBlank()) {
                constraintSet.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT, rightMarginPx)
            }else{
                constraintSet.clear(R.id.linear, ConstraintSet.RIGHT)
            }

            if(!attrs().absoluteLeft?.orgString.isNullOrBlank()) {
                constraintSet.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT, leftMarginPx)
            }else{
                constraintSet.clear(R.id.linear, ConstraintSet.LEFT)
            }

            if(!attrs().absoluteBottom?.orgString.isNullOrBlank()) {
                constraintSet.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM, bottomMarginPx)
            }else{
                constraintSet.clear(R.id.linear, ConstraintSet.BOTTOM)
            }

            constraintSet.applyTo(mContainer)
            mLinearLayout.requestLayout()
        }
    }
    /**
     * Acts only in absolute mode. Value 0 connects top, left and right, 1 connects bottom, left
     * and right, and 2 connects all four sides. Any other value changes nothing. Connections from
     * absoluteSetting on other sides are not cleared.
     */
    fun alignSelfSetting() {
        if(attrs().absolute) {
            val alignSelf = attrs().alignSelf
            if(alignSelf == 0) {
                val cs = ConstraintSet()
                cs.clone(mContainer)
                cs.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP)
                cs.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                cs.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                cs.applyTo(mContainer)
            }else if(alignSelf == 1) {
                val cs = ConstraintSet()
                cs.clone(mContainer)
                cs.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                cs.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                cs.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM)
                cs.applyTo(mContainer)
            }else if(alignSelf == 2) {
                val cs = ConstraintSet()
                cs.clone(mContainer)
                cs.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP)
                cs.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                cs.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM)
                cs.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                cs.applyTo(mContainer)
            }
        }
    }


    //region Style
    fun setMarginD(_margin: String) {
        // The same string is parsed into four separate values, one for each side.
        attrs().marginLeft = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0F)
        attrs().marginTop = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0F)
        attrs().marginRight = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0F)
        attrs().marginBottom = DValue.createWithString(_margin, DValue.UnitType.HTML_PT, 0F)

        // Before creation the margins are only stored, and onCreate applies them through
        // setLayoutMargin.
        if (created) {
            setLayoutMargin()
            mLinearLayout.requestLayout()
        }
    }

    /**
     * Converts against the frame height and writes the margin straight into the layout params.
     * Unlike the other side setters, it does not record the value in attrs().
     */
    fun setMarginTopD(_value: DValue) {
        val marginTopPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameHeightPx)
        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = marginTopPx
        mLinearLayout.layoutParams = lp
        mLinearLayout.requestLayout()
    }
    /**
     * Stores the value, then applies it at once. It converts against the frame width, while top
     * and bottom convert against the frame height.
     */
    fun setMarginLeftD(_value: DValue) {
        attrs().marginLeft = _value
        val marginLeftPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameWidthPx)
        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.leftMargin = marginLeftPx
        mLinearLayout.layoutParams = lp
        mLinearLayout.requestLayout()
    }

    fun setMarginBottomD(_value: DValue) {
        attrs().marginBottom = _value
        val marginBottomPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameHeightPx)
        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.bottomMargin = marginBottomPx
        mLinearLayout.layoutParams = lp
        mLinearLayout.requestLayout()
    }

    fun setMarginRightD(_value: DValue) {
        attrs().marginRight = _value
        val marginRightPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameWidthPx)
        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.rightMargin = marginRightPx
        mLinearLayout.layoutParams = lp
        mLinearLayout.requestLayout()
    }

    /**
     * Recomputes all four paddings from attrs(). Sides with a blank or missing string get 0.
     * Horizontal sides use the frame width as the reference and vertical sides the frame height.
     */
    fun setPadding() {
        val paddingLeftPx = if(!attrs().paddingLeft.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context, attrs().paddingLeft, GlobalHeader.frameWidthPx)
        }else{
            0
        }
        val paddingRightPx = if(!attrs().paddingRight.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context, attrs().paddingRight, GlobalHeader.frameWidthPx)
        }else{
            0
        }
        val paddingTopPx = if(!attrs().paddingTop.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context, attrs().paddingTop, GlobalHeader.frameHeightPx)
        }else{
            0
        }
        val paddingBottomPx = if(!attrs().paddingBottom.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context, attrs().paddingBottom, GlobalHeader.frameHeightPx)
        }else{
            0
        }

        mLinearLayout.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
    }

    /**
     * Unlike setMarginD, this applies immediately without checking created, so it must be called
     * after onCreate.
     */
    fun setPadding(_padding: String) {
        attrs().paddingLeft = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 0F)
        attrs().paddingTop = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 0F)
        attrs().paddingRight = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 0F)
        attrs().paddingBottom = DValue.createWithString(_padding, DValue.UnitType.HTML_PT, 0F)

        setPadding()
        mLinearLayout.requestLayout()
    }

    /**
     * Each single-side padding setter reads the current padding of the other three sides from the
     * view and keeps it. None of them record the value in attrs(), so a later setPadding() call
     * recomputes from attrs() and overwrites them.
     */
    fun setPaddingTopD(_value: DValue) {
        val paddingTopPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameHeightPx)
        val paddingLeft = mLinearLayout.paddingLeft
        val paddingRight = mLinearLayout.paddingRight
        val paddingBottom = mLinearLayout.paddingBottom
        mLinearLayout.setPadding(paddingLeft, paddingTopPx, paddingRight, paddingBottom)
        mLinearLayout.requestLayout()
    }

    fun setPaddingLeftD(_value: DValue) {
        val paddingLeftPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameWidthPx)
        val paddingTop = mLinearLayout.paddingTop
        val paddingRight = mLinearLayout.paddingRight
        val paddingBottom = mLinearLayout.paddingBottom
        mLinearLayout.setPadding(paddingLeftPx, paddingTop, paddingRight, paddingBottom)
        mLinearLayout.requestLayout()
    }

    fun setPaddingnBottomD(_value: DValue) {
        val paddingBottomPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameHeightPx)
        val paddingLeft = mLinearLayout.paddingLeft
        val paddingTop = mLinearLayout.paddingTop
        val paddingRight = mLinearLayout.paddingRight
        mLinearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottomPx)
        mLinearLayout.requestLayout()
    }

    fun setPaddingRightD(_value: DValue) {
        val paddingRightPx = Util.convertDValueToPx(context, _value, GlobalHeader.frameWidthPx)
        val paddingLeft = mLinearLayout.paddingLeft
        val paddingTop = mLinearLayout.paddingTop
        val paddingBottom = mLinearLayout.paddingBottom
        mLinearLayout.setPadding(paddingLeft, paddingTop, paddingRightPx, paddingBottom)
        mLinearLayout.requestLayout()
    }

    /**
     * Writes all four margins at once. The cast relies on the box's parent being the
     * ConstraintLayout container, and a different parent type would throw ClassCastException.
     */
    fun setLayoutMargin() {
        val marginLeftPx = if(!attrs().marginLeft.orgString.isNullOrBlank()){
            Util.convertDValueToPx(context, attrs().marginLeft, GlobalHeader.frameWidthPx)
        }else{
            0
        }
        val marginRightPx = if(!attrs().marginRight.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context, attrs().marginRight, GlobalHeader.frameWidthPx)
        }else{
            0
        }
        val marginTopPx = if(!attrs().marginTop.orgString.isNullOrBlank()){
            Util.convertDValueToPx(context,attrs().marginTop, GlobalHeader.frameHeightPx)
        }else{
            0
        }
        val marginBottomPx = if(!attrs().marginBottom.orgString.isNullOrBlank()) {
            Util.convertDValueToPx(context,attrs().marginBottom, GlobalHeader.frameHeightPx)
        }else{
            0
        }

        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.setMargins(marginLeftPx, marginTopPx, marginRightPx, marginBottomPx)
        mLinearLayout.layoutParams = lp
    }
    //endregion

    //region Background
    fun setBackgroundColorD(_color: String) {
        // Every background and border setter stores into attrs() and then rebuilds the drawable
        // through updateBackground.
        val bgColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().backgroundColor = bgColor
        updateBackground()
    }

    fun setBackgroundImageD(_image: String) {
        attrs().backgroundImagePath = _image
        updateBackground()
    }

    fun setBackgroundPositionD(_aPosition: Array<String>) {
        // The parts are joined with "|", so ["left", "top"] is stored as "left|top".
        val position = _aPosition.joinToString(separator = "|")
        attrs().backgroundPosition = position
        updateBackground()
    }

    fun setBackgroundSizeD(_aSize: Array<String>) {
        val size = _aSize.joinToString(separator = "|")
        attrs().backgroundSize = size
        updateBackground()
    }

    /**
     * Sets all four border sides. The top, right and bottom values are built by DValue.create from
     * the left width rather than assigned the same reference.
     */
    fun setBorderWidthD(_width: DValue) {
        val attrs = attrs()
        attrs.borderLeftWidth = _width
        attrs.borderTopWidth = DValue.create(attrs.borderLeftWidth)
        attrs.borderRightWidth = DValue.create(attrs.borderLeftWidth)
        attrs.borderBottomWidth = DValue.create(attrs.borderLeftWidth)
        updateBackground()
    }

    fun setBorderLeftWidthD(_value: DValue) {
        attrs().borderLeftWidth = _value
        updateBackground()
    }

    fun setBorderTopWidthD(_width: DValue) {
        attrs().borderTopWidth = _width
        updateBackground()
    }

    fun setBorderRightWidthD(_width: DValue) {
        attrs().borderRightWidth = _width
        updateBackground()
    }

    fun setBorderBottomWidthD(_width: DValue) {
        attrs().borderBottomWidth = _width
        updateBackground()
    }

    fun setBorderColorD(_color: String) {
        val borderColor: Int = Util.convertRGBAStringToARGBInt(_color)
        // The same converted color is assigned to all four sides.
        with(this.attrs()){
            borderLeftColor = borderColor
            borderTopColor = borderLeftColor
            borderRightColor = borderLeftColor
            borderBottomColor = borderLeftColor
        }
        updateBackground()
    }

    fun setBorderLeftColorD(_color: String) {
        val borderLeftColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderLeftColor = borderLeftColor
        updateBackground()
    }

    fun setBorderTopColorD(_color: String) {
        val borderTopColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderTopColor = borderTopColor
        updateBackground()
    }

    fun setBorderRightColorD(_color: String) {
        val borderRightColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderRightColor = borderRightColor
        updateBackground()
    }

    fun setBorderBottomColorD(_color: String) {
        val borderBottomColor = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderBottomColor = borderBottomColor
        updateBackground()
    }

    fun setBorderRadiusD(_radius: DValue) {
        attrs().borderRadius = _radius
        updateBackground()
    }
    //endregion

    fun test() {
        // -1 is ConstraintLayout's UNSET value, so this detaches the box's bottom edge from any
        // anchor.
        val lp = mLinearLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.bottomToBottom = -1
        mLinearLayout.layoutParams = lp
        mLinearLayout.requestLayout()
    }
}
