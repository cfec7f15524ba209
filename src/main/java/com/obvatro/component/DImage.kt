/*
 * Shows an image in a view that can come from several sources: a named resource, a URL loaded
 * through Glide, a Lottie file loaded in a coroutine, a frame animation, a Base64 string, or raw
 * or encrypted bytes. String attributes are first parsed into typed fields on a lazily created
 * DImageAttributes by applyTagAttributes, and then turned into the image, tint, color filter,
 * scale type and corner radii by applyAttributesComponent. The property setters let callers change
 * one attribute at a time and refresh the view straight away. When any corner radius is positive,
 * drawing is clipped to a rounded path that is rebuilt whenever the size changes.
 */
package com.obvatro.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.Base64
import android.util.StateSet
import android.view.MotionEvent
import android.view.View

import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.EncryptionUtil
import com.obvatro.component.attributes.DImageAttributes
import com.obvatro.component.basecomp.DBaseImage
import com.obvatro.component.common.BaseCompOperator
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.lottie.LottieAction
import com.obvatro.component.lottie.LottieComponentHelper
import com.obvatro.component.lottie.asLottieAction
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Image component that keeps its settings in DImageAttributes and also acts as its own touch
 * listener.
 */
@Suppress("UNUSED")
class DImage : DBaseImage, View.OnTouchListener {
    /**
     * Created on first use by attrs(), so it is never read as null through that method.
     */
    private var mAttributes: DImageAttributes? = null
    private var componentOperator: BaseCompOperator? = null
    /**
     * Kept so that the next animation, or a clear, can stop the running frames before replacing
     * them.
     */
    private var currentAnimationDrawable: AnimationDrawable? = null

    /**
     * Clip shape used by onDraw; it is filled only by rebuildCornerPath.
     */
    private val cornerPath = Path()
    private val rectF = RectF()
    /**
     * Set in applyAttributesComponent; onSizeChanged and onDraw both check it before using
     * cornerPath.
     */
    private var hasCorners = false

    /**
     * Holds the latest Lottie load, so a newer load can cancel it and later updates can wait for
     * it.
     */
    private var lottieLoadJob: Job? = null



    /**
     * Decodes the whole array, from offset 0 to its full length, with BitmapFactory.
     */
    fun byteArrayToBitmap(byteArray: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    /**
     * Stops the frames before dropping the reference, then removes the drawable from the view.
     */
    fun clearAnimationDrawableImageD(){
        if(currentAnimationDrawable!=null){
            currentAnimationDrawable!!.stop()
        }
        currentAnimationDrawable = null
        setImageDrawable(null)
    }

    //애니메이션 드로어블 이미지로 보여주기
    fun animationDrawableImageD(frameDuration: Int, _value: Array<String>, repeat: Boolean) {
        //기존 리프레시 되어 있던거를 해제함
        clearAnimationDrawableImageD()

        // The animation is cleared before this check, so an empty name array leaves the view with
        // no image.
        val frameNames = _value.toCollection(ArrayList())
        val shakeAnimationDrawable = AnimationDrawable()
        if (frameNames.isEmpty()) {
            return
        }
        for (imgName in frameNames) {
            // A name that resolves to null is skipped, so the animation holds only the frames that
            // were found.
            val resId = DResourceManager.getImageResource(imgName, false)
            if (resId != null) {
                // Every frame gets the same duration.
                shakeAnimationDrawable.addFrame(resId, frameDuration)
            }
        }

        this@DImage.setImageDrawable(shakeAnimationDrawable)
        // Example: repeat = true gives isOneShot = false, so the frames loop until
        // clearAnimationDrawableImageD stops them.
        shakeAnimationDrawable.isOneShot = !repeat
        // The drawable is set on the view before start() is called.
        shakeAnimationDrawable.start()

        currentAnimationDrawable = shakeAnimationDrawable
    }
    /* LifeCycle */

    constructor() : super() {
        // All three constructors run the same setup.
        initDImage()
    }

    constructor(context: Context) : super(context) {
        initDImage()
    }

    constructor(context: Context, _attrs: AttributeSet?) : super(context, _attrs) {
        initDImage()
    }

    /* init */

    private fun initDImage() {
        // FIT_XY is the default until a scale type attribute replaces it.
        scaleType = ScaleType.FIT_XY

        // Width and height both start as WRAP with a zero value.
        attrs().width = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")
        attrs().height = DWidthHeight(DWidthHeight.UnitType.WRAP, 0f, "")

        // onTouch returns false, so events are still passed on to normal click handling.
        setOnTouchListener(this)
    }

    /* Override */

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The path depends on width and height, so it is rebuilt only here and only when corners
        // are active.
        super.onSizeChanged(w, h, oldw, oldh)
        if (hasCorners) {
            rebuildCornerPath()
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (hasCorners) {
            // Saving first and restoring to that count limits the clip to the image; later drawing
            // on the same canvas is not clipped.
            val checkpoint = canvas.save()
            canvas.clipPath(cornerPath)
            super.onDraw(canvas)
            canvas.restoreToCount(checkpoint)
        } else {
            super.onDraw(canvas)
        }
    }

    /* ComponentHelperI */

    override fun attrs(): DImageAttributes {
        // Lazy creation; each later call returns the same instance.
        if (mAttributes == null) {
            mAttributes = DImageAttributes()
        }
        return mAttributes!!
    }

    /**
     * Copies the raw string attributes into typed fields; a null string leaves the current value
     * unchanged.
     */
    override fun applyTagAttributes() {

        // The base class applies its attributes first.
        super.applyTagAttributes()

        with(attrs()) {
            if (srcD != null) {
                src = srcD!!
            }

            if (urlD != null) {
                url = urlD!!
            }

            if (lottieD != null) {
                lottie = lottieD!!
            }

            if (lottieActionD != null) {
                lottieAction = lottieActionD!!.asLottieAction()
            }

            lottieRepeatCountD?.let {
                // A value that cannot be parsed, such as "abc", is logged and stored as 0.
                lottieRepeatCount = runCatching {
                    it.toInt()
                }.onFailure { e ->
                    DLog.e(this@DImage, "invalid lottieRepeatCount: $e")
                }.getOrDefault(0)
            }

            if (tintColorD != null) {
                // The RGBA string is converted to an ARGB int.
                tintColor = Util.convertRGBAStringToARGBInt(tintColorD!!)
            }

            if (colorFilterD != null) {
                // This conversion passes 0 as its second argument, unlike the tint conversion
                // above.
                colorFilter = Util.convertRGBAStringToARGBInt(colorFilterD!!, 0)
            }


            if (scaleTypeD != null) {
                // Unknown names fall back to FIT_XY through convertScaleType.
                scaleType = convertScaleType(scaleTypeD!!)
            }

            if (srcNinePatchD != null) {
                srcNinePatch = srcNinePatchD!!.toBoolean()
            }

            if (adjustViewBoundsD != null) {
                this@DImage.adjustViewBounds = adjustViewBoundsD!!.toBoolean()
            }

            this.key = keyD

            // When both strings are present, the noCacheD check below runs second and its value is
            // the one kept.
            if (isL10nD != null) {
                noCache = Util.convertStringToBoolean(isL10nD!!, false)
            }

            if (noCacheD != null) {
                noCache = Util.convertStringToBoolean(noCacheD!!, false)
            }

            if (isTopZOrderInGridRowD != null) {
                isTopZOrderInGridRow = Util.convertStringToBoolean(isTopZOrderInGridRowD!!, false)
            }

            // A fixed content description is set only when no caption was given.
            if (captionD == null) {
                contentDescription = "┌"
            }

            if (defaultImageD != null) {
                defaultImage = defaultImageD!!
            }
        }
    }

    /**
     * Builds the displayed image from the typed attributes; tag attributes should already be
     * applied.
     */
    override fun applyAttributesComponent() {
        super.applyAttributesComponent()

        with(attrs()) {

            // Only one source is used, chosen in this order: src, then url, then lottie. Example:
            // with both src and url set, only src is shown.
            if (src.isNotEmpty()) {
                setImageDrawable(getResDrawable(src, srcNinePatch))
            } else if (url.isNotEmpty()) {
                Glide.with(this@DImage).load(url).into(this@DImage)
            } else if (lottie.isNotEmpty()) {
                setLottieDrawable(lottie, lottieAction, lottieRepeatCount, defaultImage, srcNinePatch)
            } else {
                // With no source at all, any previous image is cleared.
                setImageDrawable(null)
            }

            if (tintColor != null) {
                // A state list with only the wildcard state applies the single tint color in every
                // view state.
                imageTintList = tintColor?.let {
                    val color = intArrayOf(it)
                    ColorStateList(arrayOf(StateSet.WILD_CARD), color)
                }
            } else {
                imageTintList = null
            }

            this@DImage.setColorFilter(colorFilter)

            this@DImage.scaleType = scaleType

            // These radii are used only to decide hasCorners; rebuildCornerPath converts them
            // again when it builds the path.
            val borderTopLeftRadius = Util.convertDValueXVRToPx(context, this.borderTopLeftRadius)
            val borderTopRightRadius = Util.convertDValueXVRToPx(context, this.borderTopRightRadius)
            val borderBottomLeftRadius = Util.convertDValueXVRToPx(context, this.borderBottomLeftRadius)
            val borderBottomRightRadius = Util.convertDValueXVRToPx(context, this.borderBottomRightRadius)

            // Any one positive corner is enough to turn on clipping.
            hasCorners = borderTopLeftRadius > 0f ||
                    borderTopRightRadius > 0f ||
                    borderBottomRightRadius > 0f ||
                    borderBottomLeftRadius > 0f
        }
    }

    /**
     * Loads a Lottie file from the image path folder, applies the optional action, and shows the
     * result, or the fallback image on failure.
     */
    private fun setLottieDrawable(
            path: String,
            action: LottieAction?,
            repeatCount: Int,
            failDefaultImage: String,
            failDefaultNinePatch: Boolean,
    ) {
        // Cancelling the previous job means only the latest request can set the drawable.
        lottieLoadJob?.cancel()
        lottieLoadJob = App.instance.coroutineScope!!.launch {
            // Any failure, such as a missing or unreadable Lottie file, shows
            // defaultImage instead.
            runCatching {
                val file = File(DResourceManager.getImagePath() + path)
                // A suspending load with the given repeat count.
                val drawable = LottieComponentHelper.loadLottieSuspend(file, repeatCount)
                action?.let { LottieComponentHelper.update(drawable, it) }
                setImageDrawable(drawable)
            }.onFailure {
                // Cancellation is rethrown, so a replaced load does not show the fallback image.
                if (it is CancellationException) throw it
                // Any other failure shows the default image, resolved with the nine-patch flag
                // that was passed in.
                setImageDrawable(getResDrawable(failDefaultImage, failDefaultNinePatch))
                DLog.e(this@DImage, it.stackTraceToString())
            }
        }
    }

    /**
     * Only stores the name; it is used the next time a source is loaded.
     */
    fun setDefaultImageD(defaultImage: String) {
        this.attrs().defaultImage = defaultImage
    }

    fun setEncriptImageD(_strImage: String){
        // The string's UTF-8 bytes are passed to EncryptionUtil, and a bitmap is shown only when
        // it returns bytes.
        EncryptionUtil.getPlainIdDataWithByte(_strImage.toByteArray(Charsets.UTF_8)) ?.let {
            setBitmapImage(it)
        }
    }
    fun setBitmapImage(imageByte:ByteArray?){
        // A null array is ignored and the current image stays.
        imageByte?.let{
            this@DImage.setImageBitmap(byteArrayToBitmap(imageByte))
        }
    }

    fun setBase64ImageD(base64String: String){
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; that is caught
            // below and logged.
            val decodedImage = Base64.decode(base64String, Base64.DEFAULT)
            Glide.with(context)
                .asBitmap()
                .load(decodedImage)
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        DLog.e(this, "setBase64Image() 이미지 로딩 실패: $model")
                        e?.logRootCauses("GlideErrorCause") // Logcat에 오류 원인 출력
                        // Returning false lets Glide go on with its usual failure handling for the
                        // target.
                        return false // 기본 동작 유지
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: com.bumptech.glide.request.target.Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        DLog.d(this, "setBase64Image() 이미지 로딩 성공: $model")
                        // Returning false lets Glide set the bitmap on this view as usual.
                        return false
                    }
                })
                .into(this)
        } catch (e: Throwable) {
            DLog.e(
                this@DImage, "setBase64Image() exception : "
                        + e.stackTraceToString()
            )
        }
    }
    fun setLottieActionD(_lottieAction: String){
        attrs().apply {
            // An unrecognised string stores null and starts no update.
            lottieAction = _lottieAction.asLottieAction()?.also { action ->
                ViewTreeLifecycleOwner.get(this@DImage)?.lifecycleScope?.launch {
                    // Waits for any pending Lottie load, so the action is applied to the loaded
                    // drawable.
                    lottieLoadJob?.join()
                    LottieComponentHelper.update(drawable, action)
                }
            }
        }
    }
    var l10nD: Boolean
        get() = attrs().isL10n
        set(value )= with(attrs()) {
            isL10n = value
        }

    var keyD: String
        get() = attrs().key
        set(value) = with(attrs()) {
            key = value
        }

    var noCacheD: Boolean
        get() = attrs().noCache
        set(value) = with(attrs()) {
            noCache = value
        }

    /**
     * Returns the stored action, which may be null.
     */
    fun getLottieActionD(): LottieAction? {
        return attrs().lottieAction
    }

    var lottieD: String
        get() = attrs().lottie
        set(value) {
            // The value is stored before the reload below reads it back from attrs().
            attrs().lottie = value

            // The current Lottie drawable is cleared before any new one is loaded.
            LottieComponentHelper.clearLottie(drawable)
            if (attrs().lottie.isNotEmpty() == true) {
                // Loads with the current action, repeat count, default image and nine-patch flag.
                setLottieDrawable(attrs().lottie, attrs().lottieAction, attrs().lottieRepeatCount, attrs().defaultImage, attrs().srcNinePatch)
            } else {
                setImageDrawable(null)
            }
        }

    var lottieRepeatCountD: Int
        get() = attrs().lottieRepeatCount
        set(value) {
            attrs().lottieRepeatCount = value
            // As with the action, a running load is joined before the repeat count is applied to
            // the drawable.
            ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch {
                lottieLoadJob?.join()
                LottieComponentHelper.repeatCount(drawable, value)
            }
        }

    var scaleTypeD: String
        get() = convertScaleType(scaleType)
        set(value) = with(attrs()) {
            this@DImage.scaleType = convertScaleType(value)
            // Stores the converted value, so an unknown string ends up stored as FIT_XY.
            scaleType = this@DImage.scaleType
        }

    var srcD: String
        get() = attrs().src
        set(value) = with(attrs()) {
            src = value

            // A blank or whitespace-only name clears the image.
            if (src.trim() != "") {
                if(this.defaultImage.isNotEmpty()){
                    // Glide shows defaultImage if the resolved drawable cannot be loaded.
                    Glide.with(this@DImage)
                            .load(getResDrawable(src, srcNinePatch)) // 정상 이미지 설정
                            .error(getResDrawable(defaultImage, srcNinePatch))    // 에러 발생 시 보여줄 이미지
                            .into(this@DImage)
                }else{
                    setImageDrawable(getResDrawable(src, srcNinePatch))
                }
            } else {
                setImageDrawable(null)
            }
        }

    /**
     * Another name for srcD; reads and writes go straight through to it.
     */
    var compImageD: String
        get() = this.srcD
        set(_strImage) {
            this.srcD = _strImage
        }

    var urlD: String
        get() = attrs().url
        set(value) = with(attrs()) {
            url = value

            // Same pattern as srcD, but Glide loads the URL string itself.
            if (url.trim() != "") {
                if(this.defaultImage.isNotEmpty()){
                    Glide.with(this@DImage)
                            .load(url) // 정상 이미지 설정
                            .error(getResDrawable(defaultImage, srcNinePatch))    // 에러 발생 시 보여줄 이미지
                            .into(this@DImage)
                }else{
                    Glide.with(this@DImage).load(url).into(this@DImage)
                }

            } else {
                setImageDrawable(null)
            }
        }

    /**
     * Returns the flag as "true" or "false".
     */
    fun getSrcNinePatchD():String{
        return attrs().srcNinePatch.toString()
    }
    /**
     * Only stores the flag; it takes effect the next time a resource is resolved.
     */
    fun setSrcNinePatchD(srcNinePatch:Boolean){
        attrs().srcNinePatch = srcNinePatch
    }
    var tintColorD: String
        get(){
            if (attrs().tintColor != null) {
                return Util.convertRGBIntToRGBString(attrs().tintColor!!)
            }
            // An empty string means no tint is set.
            return ""
        }
        set(value) = with(attrs()) {
            tintColor = Util.convertRGBAStringToARGBInt(value)

            // Applies the tint straight away with the same wildcard state list used in
            // applyAttributesComponent.
            imageTintList = if (tintColor != null) {
                tintColor?.let {
                    val color = intArrayOf(it)
                    ColorStateList(arrayOf(StateSet.WILD_CARD), color)
                }
            } else {
                null
            }
        }

    /**
     * Stores the flag in attributes only; applyTagAttributes is what sets it on the view.
     */
    var adjustViewBoundsD: Boolean
        get() = attrs().adjustViewBounds
        set(value) = with(attrs()) {
            adjustViewBounds = value
        }

    var colorFilterD: String
        get(){
            return Util.convertRGBIntToRGBString(attrs().colorFilter)
        }
        set(_color) {
            with(attrs()) {
                // The conversion uses 0 as its fallback, and the result is applied to the view at
                // once.
                this.colorFilter = Util.convertRGBAStringToARGBInt(_color, 0)
                this@DImage.setColorFilter(colorFilter)
            }
        }

    /* ComponentConvertI */

    override fun compOp() = componentOperator ?: BaseCompOperator().also {
        // Created once and reused for all later calls.
        componentOperator = it
    }

    /* OnTouchListener */

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Never consumes the event.
        return false
    }

    /* Convert */

    private fun convertScaleType(scaleType: String) = when (scaleType) {
        "fitxy" -> ScaleType.FIT_XY
        "fitstart" -> ScaleType.FIT_START
        "fitcenter" -> ScaleType.FIT_CENTER
        "fitend" -> ScaleType.FIT_END
        "center" -> ScaleType.CENTER
        "centerinside" -> ScaleType.CENTER_INSIDE
        "centercrop" -> ScaleType.CENTER_CROP
        "matrix" -> ScaleType.MATRIX
        else -> ScaleType.FIT_XY
    }

    /**
     * Reverse of the string mapping; any scale type not listed maps to "fitxy".
     */
    private fun convertScaleType(scaleType: ScaleType) = when (scaleType) {
        ScaleType.FIT_XY -> "fitxy"
        ScaleType.FIT_START -> "fitstart"
        ScaleType.FIT_END -> "fitend"
        ScaleType.FIT_CENTER -> "fitcenter"
        ScaleType.CENTER -> "center"
        ScaleType.CENTER_INSIDE -> "centerinside"
        ScaleType.CENTER_CROP -> "centercrop"
        ScaleType.MATRIX -> "matrix"
        else -> "fitxy"
    }

    /* Getter */

    /**
     * 지정한 이미지 이름에 해당하는 이미지 리소스를 반환한다.
     *
     * @param name       이미지 이름
     * @return 이미지 리소스
     */
    @Suppress("DEPRECATION")
    internal fun getResDrawable(name: String, isNinePath: Boolean): Drawable? {
        // The cache flag is the inverse of noCache. Example: noCache = true passes false.
        return DResourceManager.getImageResource(
                name,
                isNinePath,
                !attrs().noCache
        )
    }

    /**
     * Builds a rounded rectangle inside the border widths, with each corner's radii increased by
     * the adjacent insets.
     */
    private fun rebuildCornerPath() {

        // Starts from the full view bounds; this is replaced below once the insets are known.
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())

        // Reset first so old shapes do not build up; on an early return the path stays empty.
        cornerPath.reset()

        val attributes = attrs()

        val borderTopLeftRadius = Util.convertDValueXVRToPx(context, attributes.borderTopLeftRadius)
        val borderTopRightRadius = Util.convertDValueXVRToPx(context, attributes.borderTopRightRadius)
        val borderBottomRightRadius = Util.convertDValueXVRToPx(context, attributes.borderBottomRightRadius)
        val borderBottomLeftRadius = Util.convertDValueXVRToPx(context, attributes.borderBottomLeftRadius)

        // Border widths are used as insets on each side.
        val leftInset = Util.convertDValueXVRToPx(context, attributes.borderLeftWidth)
        val topInset = Util.convertDValueXVRToPx(context, attributes.borderTopWidth)
        val rightInset = Util.convertDValueXVRToPx(context, attributes.borderRightWidth)
        val bottomInset = Util.convertDValueXVRToPx(context, attributes.borderBottomWidth)

        val contentRight = width - rightInset
        val contentBottom = height - bottomInset

        // Example: width 100 with left inset 60 and right inset 50 gives contentRight 50, which is
        // not greater than 60, so no shape is added.
        if (contentRight <= leftInset || contentBottom <= topInset) {
            return
        }

        rectF.set(leftInset.toFloat(), topInset.toFloat(), contentRight.toFloat(), contentBottom.toFloat())

        // Radii are x,y pairs ordered top-left, top-right, bottom-right, bottom-left. Example:
        // top-left radius 10 with left inset 2 and top inset 3 gives the pair (12, 13).
        val radii = floatArrayOf(
            nonNegative((borderTopLeftRadius + leftInset).toFloat()),
            nonNegative((borderTopLeftRadius + topInset).toFloat()),
            nonNegative((borderTopRightRadius + rightInset).toFloat()),
            nonNegative((borderTopRightRadius + topInset).toFloat()),
            nonNegative((borderBottomRightRadius + rightInset).toFloat()),
            nonNegative((borderBottomRightRadius + bottomInset).toFloat()),
            nonNegative((borderBottomLeftRadius + leftInset).toFloat()),
            nonNegative((borderBottomLeftRadius + bottomInset).toFloat()),
        )

        // The clockwise direction has no effect on a plain clip.
        cornerPath.addRoundRect(rectF, radii, Path.Direction.CW)
    }

    /**
     * Negative values become 0.
     */
    private fun nonNegative(value: Float) = if (value < 0f) 0f else value
}
