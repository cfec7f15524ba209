/*
 * Shows a full-screen loading dialog that ignores touches. It holds a progress bar, a version
 * label, a description and a loading percentage, styled from a DIndicatorAttributes object and a
 * few plain fields. Callers set attributes, the indicator type and the progress colors first.
 * onCreate, which Dialog runs when the dialog is first created or shown, reads them once to size
 * and color the bar, place the inner container with ConstraintSet and install a custom progress
 * drawable. Later setters either store values in the same attributes object and reapply layout or
 * background, or write straight to views, which needs the views that onCreate binds.
 */
package com.obvatro.component.indicator

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.NinePatchDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.WindowInsetsControllerCompat
import com.obvatro.App
import com.obvatro.R
import com.obvatro.common.Util
import com.obvatro.component.DProgress
import com.obvatro.component.attributes.DIndicatorAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DResourceManager

/**
 * Holds styling in one lazily created DIndicatorAttributes plus plain color fields; the lateinit
 * views are bound in onCreate, so any member that touches them before that throws
 * UninitializedPropertyAccessException unless it checks isInitialized first.
 */
class DProgressbarDialog(context: Context) : Dialog(context, R.style.HeroFullScreenThemeProgess) {

    /**
     * Null until attrs() or setAttributes fills it; all readers go through attrs().
     */
    private var mAttributes: DIndicatorAttributes? = null

    private lateinit var mContainer: ConstraintLayout
    private lateinit var mProgress : ProgressBar
    private lateinit var sub_linear : ConstraintLayout
    private lateinit var linear : ConstraintLayout
    private lateinit var appVerText: TextView
    private lateinit var descView: TextView

    private lateinit var progressLoadingText: TextView
    private lateinit var progressLoadingTextSize: TextView

    /**
     * Set by setIndicatorType and read in onCreate to switch to the rounded, centered popup
     * styling.
     */
    var isProgressPopup = false

    companion object {
        val TYPE_NORMAL = 0
        val TYPE_IMAGE = 1
    }

    /**
     * Cache filled by updateBackground and read by its drawable on every draw; after each rebuild
     * at most one of the shader and the nine-patch is non-null.
     */
    var backgroundBitmapShader : BitmapShader? = null

    var backgroundBitmapWidth = 0F
    var backgroundBitmapHeight = 0F

    var backgroundNinePatchDrawable : NinePatchDrawable? = null

    var fontSizePx = 20

    /**
     * Color strings parsed by Color.parseColor in onCreate; an empty string means the color is not
     * set.
     */
    var progressTextColor = ""

    var progressBgColor = ""
    var progressStartColor = ""
    var progressEndColor = ""

    /**
     * Builds the label from the fixed string by keeping only the first character of the last
     * dot-separated part: "1.5.80" splits into 1, 5 and 80, the last becomes 8, and the rejoined
     * result is "Ver.1.5.8".
     */
    private fun getProgressVersion(): String {

        val aVer: List<String> = "1.5.80".split(".")

        var strBuf = ""

        for ((index, ver) in aVer.withIndex()) {
            var value = ver

            if (index == aVer.size - 1) value = value.substring(0, 1)

            // A dot is put before every part except the first, so the result has no leading dot.
            if (strBuf.isNotEmpty()) value = ".$value"

            strBuf += value
        }

        strBuf = "Ver.$strBuf"

        return strBuf
    }

    /**
     * Binds the lateinit views from the layout set in onCreate, so it must run after
     * setContentView.
     */
    private fun initView() {
        mContainer = findViewById(R.id.indicatorContainer)
        mProgress = findViewById(R.id.mProgress)
        sub_linear = findViewById(R.id.sub_linear)
        linear = findViewById(R.id.linear)

        appVerText = findViewById(R.id.appVerText)
        descView = findViewById(R.id.descView)

        progressLoadingText = findViewById(R.id.progressLoadingText)
        progressLoadingTextSize = findViewById(R.id.progressLoadingTextSize)
    }

    /**
     * Does nothing unless attrs().absolute is true. Otherwise it pins each side of linear to the
     * matching side of indicatorContainer, using that side's offset as margin, and clears any side
     * with no value, so the box is held only on the sides given.
     */
    fun absoluteSetting() {
        if (attrs().absolute) {
            // Padding is posted because it is measured against linear's own width and height,
            // which are known only after layout; before the first layout both are zero.
            linear.post(Runnable {
                with(attrs()) {
                    linear.setPadding(
                            Util.convertDValueToPx(context, paddingLeft, linear.width),
                            Util.convertDValueToPx(context, paddingTop, linear.height),
                            Util.convertDValueToPx(context, paddingRight, linear.width),
                            Util.convertDValueToPx(context, paddingBottom, linear.height)
                    )
                }
            })

            val set = ConstraintSet()
            set.clone(mContainer)

            // Each offset is converted against GlobalHeader.frameHeightPx. A null side gives 0,
            // but that 0 is never applied, because a null side is also cleared below.
            val top = if (attrs().absoluteTop != null) {
                Util.convertDValueToPx(
                        context,
                        attrs().absoluteTop!!,
                        GlobalHeader.frameHeightPx
                )
            } else {
                0
            }
            val right = if (attrs().absoluteRight != null) {
                Util.convertDValueToPx(
                        context,
                        attrs().absoluteRight!!,
                        GlobalHeader.frameHeightPx
                )
            } else {
                0
            }
            val left = if (attrs().absoluteLeft != null) {
                Util.convertDValueToPx(
                        context,
                        attrs().absoluteLeft!!,
                        GlobalHeader.frameHeightPx
                )
            } else {
                0
            }
            val bottom = if (attrs().absoluteBottom != null) {
                Util.convertDValueToPx(
                        context,
                        attrs().absoluteBottom!!,
                        GlobalHeader.frameHeightPx
                )
            } else {
                0
            }


            // A non-null DValue whose orgString is blank is cleared as well, so a blank setter
            // string removes that side's constraint.
            if (attrs().absoluteTop?.orgString.isNullOrBlank()) {
                set.clear(R.id.linear, ConstraintSet.TOP)
            } else {
                set.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP,top)
            }
            if (attrs().absoluteRight?.orgString.isNullOrBlank()) {
                set.clear(R.id.linear, ConstraintSet.RIGHT)
            } else {
                set.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT,right)
            }
            if (attrs().absoluteLeft?.orgString.isNullOrBlank()) {
                set.clear(R.id.linear, ConstraintSet.LEFT)
            } else {
                set.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT,left)
            }
            if (attrs().absoluteBottom?.orgString.isNullOrBlank()) {
                set.clear(R.id.linear, ConstraintSet.BOTTOM)
            } else {
                set.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM,bottom)
            }
            // For example, with only top and left set, linear is anchored at those offsets from
            // the top-left corner and has no right or bottom constraint.
            set.applyTo(mContainer)
        }

    }

    /**
     * Also runs only when absolute is true. Each case clones the container's current constraints,
     * so it builds on what absoluteSetting applied. Case 0 adds top, left and right, case 1 adds
     * bottom, left and right, and case 2 adds all four. Any other value leaves the layout
     * unchanged.
     */
    fun alignSelfSetting() {
        if (attrs().absolute) {
            when (attrs().alignSelf) {
                0 -> {
                    val set = ConstraintSet()
                    set.clone(mContainer)
                    set.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP)
                    set.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                    set.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                    set.applyTo(mContainer)
                }
                1 -> {
                    val set = ConstraintSet()
                    set.clone(mContainer)
                    set.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                    set.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                    set.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM)
                    set.applyTo(mContainer)
                }
                2 -> {
                    val set = ConstraintSet()
                    set.clone(mContainer)
                    set.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP)
                    set.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
                    set.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM)
                    set.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
                    set.applyTo(mContainer)
                }
            }
        }
    }

    /**
     * Creates a default DIndicatorAttributes on first use, so every reader gets a non-null object.
     */
    fun attrs() : DIndicatorAttributes{
        if (mAttributes == null) {
            mAttributes = DIndicatorAttributes()
        }
        return mAttributes!!
    }

    /**
     * Reads the attributes, isProgressPopup and the progress color fields only once, so they must
     * be set before the dialog is first created or shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_progressbar_dlg)

        // Copies the main activity's status bar color and asks for dark status icons only when
        // that color is exactly white.
        window?.statusBarColor = App.mainActivity.window.statusBarColor
        val isLightStatusBars =  App.mainActivity.window.statusBarColor == Color.WHITE

        var windowInsetsController = WindowInsetsControllerCompat(window!!, window!!.decorView)
        windowInsetsController.isAppearanceLightStatusBars = isLightStatusBars

        initView()

        // FLAG_NOT_TOUCHABLE stops the window from receiving touch events, so touches go to the
        // window below while the indicator shows.
        window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        with(attrs()) {

            // Width and height are converted against the frame size; a result of 0 keeps the bar's
            // size from the layout file.
            val width = Util.convertDWidthHeightToPx(
                    context,
                    attrs().width,
                    GlobalHeader.frameWidthPx
            )

            val height = Util.convertDWidthHeightToPx(
                    context,
                    attrs().height,
                    GlobalHeader.frameHeightPx
            )

            if (height != 0) {
                // The cast requires the progress bar's parent in the layout to be a LinearLayout;
                // any other parent type throws ClassCastException.
                mProgress.layoutParams = (mProgress.layoutParams as LinearLayout.LayoutParams).apply {
                    this.height = height
                }
                mProgress.requestLayout()
            }

            if (width != 0) {
                mProgress.layoutParams = (mProgress.layoutParams as LinearLayout.LayoutParams).apply {
                    this.width = width
                }
                mProgress.requestLayout()
            }

            // Each D string is parsed with the current int as fallback, stored back into the
            // attributes, and tinted onto either the track or the filled part.
            if (lineColorD != null) {
                lineColor = Util.convertRGBAStringToARGBInt(
                        lineColorD,
                        lineColor
                )
                mProgress.progressBackgroundTintList = ColorStateList.valueOf(lineColor)
            }
            if (lineSelectedColorD != null) {
                lineSelectedColor = Util.convertRGBAStringToARGBInt(
                        lineSelectedColorD,
                        lineSelectedColor
                )
                mProgress.progressTintList = ColorStateList.valueOf(lineSelectedColor)
            }
        }

        val ptWidth = 60
        val marginWidth = 90

        // The side margin comes from a fixed "60px" string parsed with HTML_PT as the default unit
        // and converted against the frame width. It is used as sub_linear padding in popup mode
        // and as linear's side margins in every mode.
        val marginIntWidth = Util.convertDValueToPx(
            context,
            DValue.createWithString("${ptWidth}px", DValue.UnitType.HTML_PT, 0F),
            GlobalHeader.frameWidthPx
        )

        // Popup mode adds a rounded white background and connects all four sides; absoluteSetting
        // and alignSelfSetting below can still change these constraints.
        if (isProgressPopup) {
            sub_linear.setPadding(marginIntWidth, 0, marginIntWidth, 0)
            linear.background = context.getDrawable(R.drawable.progress_bg_round_white)

            // alignSelf
            val set = ConstraintSet()
            set.clone(mContainer)
            set.connect(R.id.linear, ConstraintSet.TOP, R.id.indicatorContainer, ConstraintSet.TOP)
            set.connect(R.id.linear, ConstraintSet.RIGHT, R.id.indicatorContainer, ConstraintSet.RIGHT)
            set.connect(R.id.linear, ConstraintSet.BOTTOM, R.id.indicatorContainer, ConstraintSet.BOTTOM)
            set.connect(R.id.linear, ConstraintSet.LEFT, R.id.indicatorContainer, ConstraintSet.LEFT)
            set.applyTo(mContainer)
        }

        linear.layoutParams = (linear.layoutParams as ConstraintLayout.LayoutParams).apply {
            this.leftMargin = marginIntWidth
            this.rightMargin = marginIntWidth
        }

        // A non-empty appVerD is only stored into appVer here; the label is given the built-in
        // version string only when appVerD is null or empty.
        if (!attrs().appVerD.isNullOrEmpty()) {
            attrs().appVer = attrs().appVerD!!
        } else {
            appVerText.text = getProgressVersion()
        }

        if (attrs().currFontSizeD != null) {
            attrs().currFontSize = DValue.createWithString(attrs().currFontSizeD!!, DValue.UnitType.HTML_PT, 0F)
        }

        if (attrs().currFontColorD != null) {
            attrs().currFontColor = Util.convertRGBAStringToARGBInt(attrs().currFontColorD)
        }

        // alignSelfSetting runs second and clones the constraints that absoluteSetting applied, so
        // its connections are added on top of them.
        absoluteSetting()
        alignSelfSetting()

        DFontManager.setFontWeightTypeface(descView, "normal", false)
        DFontManager.setFontWeightTypeface(appVerText, "normal", false)

        DFontManager.setFontWeightTypeface(progressLoadingText, "normal", false)
        DFontManager.setFontWeightTypeface(progressLoadingTextSize, "normal", false)

        // Color.parseColor throws IllegalArgumentException on strings it cannot read. The text
        // color is checked alone, while the three bar colors must all be non-empty before the
        // drawable is replaced.
        if (DPopupManager.isCustomSplash) {

            if (!TextUtils.isEmpty(progressTextColor)) {
                appVerText.setTextColor(Color.parseColor(progressTextColor))
                descView.setTextColor(Color.parseColor(progressTextColor))

                progressLoadingText.setTextColor(Color.parseColor(progressTextColor))
            }

            if (progressBgColor.isNotEmpty()
                && progressStartColor.isNotEmpty()
                && progressEndColor.isNotEmpty()
            ) {
                // Both ends of the background gradient use the same color, so the track is a flat
                // fill.
                val bgOrientation = GradientDrawable.Orientation.LEFT_RIGHT
                val bgColors: IntArray = intArrayOf(
                    Color.parseColor(progressBgColor),
                    Color.parseColor(progressBgColor)
                )
                val bgGradientDrawable = GradientDrawable(
                    bgOrientation, bgColors)

                val startColor: Int = Color.parseColor(progressStartColor)
                val endColor: Int = Color.parseColor(progressEndColor)
                val orientation = GradientDrawable.Orientation.LEFT_RIGHT
                val colors: IntArray = intArrayOf(startColor, endColor)

                val gradientDrawable = GradientDrawable(orientation, colors)

                gradientDrawable.cornerRadius = 0F
                gradientDrawable.shape = GradientDrawable.RECTANGLE

                // ClipDrawable draws only the part of the gradient given by its level, measured
                // from the start edge. ProgressBar sets that level from progress over max, so a
                // progress of 30 out of 100 shows the first 30 percent, with the gradient laid
                // across the full width.
                val clip = ClipDrawable(gradientDrawable, Gravity.START, ClipDrawable.HORIZONTAL)

                val layers: Array<Drawable> = arrayOf(bgGradientDrawable, clip)
                // The android.R.id.background and android.R.id.progress ids let ProgressBar find
                // which layer gets the progress level.
                val layer = LayerDrawable(layers).apply {
                    setId(0, android.R.id.background)
                    setId(1, android.R.id.progress)
                }

                mProgress.progressDrawable = layer
            }
        }
    }

    //  대상 컨테이너 상단에서 거리값
    fun setTopD(_value:String) {
        // Stores the offset and reapplies absoluteSetting. That only acts when absolute is true,
        // and then it needs linear, so with absolute set this must run after onCreate.
        attrs().absoluteTop = DValue.createWithString(_value)
        absoluteSetting()
    }

    //  대상 컨테이너 우측에서 거리값
    fun setRightD(_value:String) {
        // Same flow as setTopD, for the right side.
        attrs().absoluteRight = DValue.createWithString(_value)
        absoluteSetting()
    }

    //  대상 컨테이너 좌측에서 거리값
    fun setLeftD(_value:String) {
        // Same flow as setTopD, for the left side.
        attrs().absoluteLeft = DValue.createWithString(_value)
        absoluteSetting()
    }

    //  대상 컨테이너 하단에서 거리값
    fun setBottomD(_value:String) {
        // Same flow as setTopD, for the bottom side.
        attrs().absoluteBottom = DValue.createWithString(_value)
        absoluteSetting()
    }

    //  높이 단위
    fun setHeightD(height: Int) {
        // Writes a raw pixel value to linear's layout params and assigns them back so the change
        // takes effect; linear must already be bound by onCreate.
        val layout = linear.layoutParams
        layout.height = height
        linear.layoutParams = layout
        linear.requestLayout()
    }

    //  너비 단위
    fun setWidthD(width: Int) {
        // Same as setHeightD, for width; ViewGroup constants such as MATCH_PARENT pass through
        // unchanged.
        val layout = linear.layoutParams
        layout.width = width
        linear.layoutParams = layout
        linear.requestLayout()
    }

    /**
     * Writes the label directly with no isInitialized check, so it must be called after onCreate.
     */
    fun setAppVer(_text:String) {
        appVerText.text = _text

        appVerText.requestLayout()
    }

    /**
     * Expects an integer with optional percent signs, such as "45%", which gives 45 and also moves
     * the bar. Any other text makes toInt throw NumberFormatException. The call is ignored before
     * onCreate.
     */
    fun setLoadingText(_text:String) {
        //progress loadingText
        if (::progressLoadingText.isInitialized) {
            progressLoadingText.text = _text
            setProgressPos(_text.replace("%", "").toInt())
        }
    }

    /**
     * Converts the string through DStyle.convertAlignSelf and reapplies alignment, which only acts
     * when absolute is set.
     */
    fun setAlignSelfD(_value:String) {
        attrs().alignSelf = DStyle.convertAlignSelf(_value)
        alignSelfSetting()
    }

    /**
     * Only the exact string "absolute" turns absolute on; any other value, blank included, turns
     * it off. Nothing is reapplied here, so the change shows on the next absoluteSetting or
     * alignSelfSetting call, such as the one in onCreate.
     */
    fun setPositionD(_position:String) {
        if (_position.isNotBlank()) {
            attrs().absolute = (_position == "absolute")
        } else {
            attrs().absolute = false
        }
    }

    fun setOrderD(_order:Int) {
        attrs().order = _order
    }

    /**
     * Replaces the whole attributes object; layout and background already applied from the old
     * object are not refreshed.
     */
    fun setAttributes(_attributes: DIndicatorAttributes) {
        mAttributes = _attributes
    }

    /**
     * Each background and border setter updates one attribute and then rebuilds through
     * updateBackground, which may assign linear's background and so needs onCreate to have run.
     */
    fun setBackgroundColorD(_color:String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().backgroundColor = color
        updateBackground()
    }

    fun setBackgroundImageD(_image:String) {
        attrs().backgroundImagePath = _image
        updateBackground()
    }

    fun setBackgroundSizeD(_aSize: Array<String>) {
        // The parts are joined with "|", so ["10px", "20px"] is stored as "10px|20px", and a
        // one-item array has no separator.
        val _sSize = _aSize.joinToString("|")
        attrs().backgroundSize = _sSize
        updateBackground()
    }

    fun setBackgroundPositionD(_aPosition:Array<String>) {
        val _sPosition = _aPosition.joinToString("|")
        attrs().backgroundPosition = _sPosition
        updateBackground()
    }

    fun setBorderRadiusD(_radius:DValue) {
        attrs().borderRadius = _radius
        updateBackground()
    }

    fun setBorderColorD(_color:String) {
        // The same color is applied to all four sides.
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderTopColor = color
        attrs().borderLeftColor = color
        attrs().borderBottomColor = color
        attrs().borderRightColor = color
        updateBackground()
    }

    fun setBorderTopColorD(_color:String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderTopColor = color
        updateBackground()
    }

    fun setBorderBottomColorD(_color:String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderBottomColor = color
        updateBackground()
    }

    fun setBorderLeftColorD(_color:String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderLeftColor = color
        updateBackground()
    }

    fun setBorderRightColorD(_color:String) {
        val color = Util.convertRGBAStringToARGBInt(_color)
        attrs().borderRightColor = color
        updateBackground()
    }

    fun setBorderWidthD(_width:DValue) {
        // The left width comes from the argument, and the other three are built from it with
        // DValue.create.
        attrs().borderLeftWidth = _width
        attrs().borderTopWidth = DValue.create(attrs().borderLeftWidth)
        attrs().borderRightWidth = DValue.create(attrs().borderLeftWidth)
        attrs().borderBottomWidth = DValue.create(attrs().borderLeftWidth)
        updateBackground()
    }

    fun setBorderTopWidthD(_width:DValue) {
        attrs().borderTopWidth = _width
        updateBackground()
    }

    fun setBorderBottomWidthD(_width:DValue) {
        attrs().borderBottomWidth = _width
        updateBackground()
    }

    fun setBorderLeftWidthD(_value:DValue) {
        attrs().borderLeftWidth = _value
        updateBackground()
    }

    fun setBorderRightWidthD(_width:DValue) {
        attrs().borderRightWidth = _width
        updateBackground()
    }

    /**
     * Resets the cached image state, reloads it from backgroundImagePath and builds a drawable
     * that reads attrs() and the cached fields each time it draws, so attribute changes show on
     * the next redraw. A BitmapDrawable becomes a CLAMP shader together with its size, and a
     * NinePatchDrawable is kept as it is. Any other result, or an empty path, leaves both null, so
     * only the fill color and the border are drawn.
     */
    fun updateBackground() {
        val tAttrs = attrs()

        backgroundBitmapShader = null
        backgroundNinePatchDrawable = null

        if (tAttrs.backgroundImagePath.isNotEmpty()) {
            val drawable = DResourceManager.getImageResource(
                    tAttrs.backgroundImagePath,
                    tAttrs.bgNinePatch
            )

            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                if (bitmap != null) {
                    backgroundBitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    backgroundBitmapWidth = bitmap.width.toFloat()
                    backgroundBitmapHeight = bitmap.height.toFloat()
                }
            } else if (drawable is NinePatchDrawable) {
                backgroundNinePatchDrawable = drawable
            }
        }

        val dialogContext = context

        // Draws the fill color first, then the bitmap or otherwise the nine-patch, then the
        // border, so the border always sits on top of the image.
        val finalDrawable = object : Drawable() {
            override fun draw(canvas: Canvas) {

                val tAttrs = attrs()
                // One radius taken from borderRadius rounds the fill, the image and the border
                // alike.
                val topRadius = Util.convertDValueXVRToPx(dialogContext, tAttrs.borderRadius).toFloat()
                val rRect = RectF(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())

                drawBackgroundColor(canvas, topRadius, rRect)

                // The fields are copied to locals so that the null checks can smart-cast them.
                val backgroundBitmapShader = backgroundBitmapShader
                val backgroundNinePatchDrawable = backgroundNinePatchDrawable

                if (backgroundBitmapShader != null) {
                    drawBackgroundImage(canvas, topRadius, rRect, backgroundBitmapShader, backgroundBitmapWidth, backgroundBitmapHeight)
                } else if (backgroundNinePatchDrawable != null) {
                    // The nine-patch is stretched to this drawable's bounds before it is drawn.
                    backgroundNinePatchDrawable.bounds = bounds
                    drawBackgroundNinePatch(canvas)
                }

                drawBorder(canvas, topRadius)
            }

            private fun drawBackgroundColor(canvas:Canvas, topRadius:Float, rRect:RectF) {
                Util.drawBackgroundColor(attrs(), canvas, topRadius, rRect)
            }

            private fun drawBackgroundImage(canvas:Canvas, topRadius:Float, rRect:RectF, bitmapShader:BitmapShader, width:Float, height:Float) {
                Util.drawBackgroundImage(dialogContext, attrs(), canvas, topRadius, rRect, bitmapShader, width, height)
            }

            private fun drawBackgroundNinePatch(canvas: Canvas) {
                backgroundNinePatchDrawable!!.draw(canvas)
            }

            private fun drawBorder(canvas:Canvas, topRadius:Float) {
                Util.drawBorder(dialogContext, attrs(), canvas, topRadius, bounds)
            }

            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
            override fun getOpacity(): Int {
                // The drawable reports itself translucent and ignores alpha and color filters.
                return PixelFormat.TRANSLUCENT
            }

        }

        // The drawable replaces linear's background only when the color is not transparent or an
        // image path is set; otherwise the existing background stays.
        if (attrs().backgroundColor != Color.TRANSPARENT || !attrs().backgroundImagePath.isBlank()) {
            linear.background = finalDrawable
        }
    }

    /**
     * These colors are read only by onCreate, and only when DPopupManager.isCustomSplash is set.
     * With the default empty bar colors the bar keeps its layout drawable, while a text color
     * alone is still applied.
     */
    fun setProgressColors(textColor: String, bgColor: String = "", startColor: String = "", endColor: String = ""){
        this.progressTextColor = textColor

        this.progressBgColor = bgColor
        this.progressStartColor = startColor
        this.progressEndColor = endColor
    }

    fun setIndicatorType(type : Int){
        // Popup mode is chosen only when type equals DProgress.TYPE_PROGRESS_POPUP; onCreate reads
        // the result.
        isProgressPopup = DProgress.TYPE_PROGRESS_POPUP == type
    }

    fun setProgressPos(pos : Int){
        // Needs onCreate to have run, because mProgress is lateinit; ProgressBar itself clamps
        // values outside 0 to max.
        mProgress.progress = pos
    }

    /**
     * Ignored before onCreate. A non-empty size is parsed with HTML_PT as the default unit,
     * converted to pixels and applied in pixel units; an empty size keeps the current text size.
     */
    fun setProgressDesc(_text : String, _fontSize: String) {
        if (::descView.isInitialized) {
            descView.text = _text
            if (_fontSize.isNotEmpty()){
                val valueText = DValue.createWithString(_fontSize, DValue.UnitType.HTML_PT, 0F)
                descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.convertDValueXVRToPx(context, valueText).toFloat())
            }
        }
    }
}
