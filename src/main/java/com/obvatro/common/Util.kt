/*
 * Gathers the shared helpers of the view layer. They convert sizes given in px, pt, %, vw, vh and
 * rem into device pixels, turn '#rrggbb' and '#rrggbbaa' strings into Android ARGB ints and back,
 * paint backgrounds, background images and borders from component attributes, and pass events to
 * the core after logging them to Crashlytics. Every size goes through a dispatcher that picks a
 * branch by unit (convertDValueToPx and its XVR, PreLoad and width/height variants). When
 * App.isCacheEnabled is true, results are memoised in the LruCaches below. The drawing helpers
 * read border widths and radii through convertDValueXVRToPx, so percent values there count as 0.
 * The touch state fields are shared by every onTouch call, so a gesture is judged against the most
 * recent ACTION_DOWN.
 */
package com.obvatro.common

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import android.util.LruCache
import android.util.StateSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams

import androidx.core.view.WindowInsetsControllerCompat
import androidx.documentfile.provider.DocumentFile

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvatro.App
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DButtonAttributes
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DLog
import com.obvatro.manager.DResourceManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 어디에든 쓰일 수 있는 공용기능 관련 모음
 */
object Util {
    /**
     * Slot positions inside a '|'-separated colour or image list: 0 normal, 1 pressed, 2 disabled,
     * 3 extra. setColorArray and stateListDrawable index by value, so changing a value moves which
     * slot is read.
     */
    enum class ColorState(val value:Int) {
        NORMAL(0),
        PRESSED(1),
        DISABLED(2),
        ETC(3)
    }
    /**
     * Drawing state passed to drawBackgroundColor, drawBorder and getImageListDrawable. Each maps
     * it to a list index itself: PRESSED and SELECTED to 1, DISABLED to 2, SELECTED_DISABLED to 3,
     * and the rest to 0.
     */
    enum class ButtonState(val unitString: String) {
        DEFAULT("default"),
        NORMAL("normal"),
        PRESSED("pressed"),
        DISABLED("disabled"),
        SELECTED("selected"),
        SELECTED_DISABLED("selectedDisabled")
    }

    /**
     * Bounded caches of 500 entries each, used when App.isCacheEnabled is true. Keys are input
     * values only.
     */
    val cachePxToNativePt = LruCache<Float, Float>(500)
    /**
     * Holds the Int results of htmlPxToNativeIntPxCache, already raised to 1 for inputs between 0
     * and 1, so cached and uncached paths return the same numbers.
     */
    val cachePxToPx = LruCache<Float, Int>(500)
    /**
     * Holds the Int results of htmlPxToNativeIntPtCache, that is, density-scaled values after
     * truncation and the same raise to 1.
     */
    val cachePxToPt = LruCache<Float, Int>(500)
    /**
     * Keyed by the raw colour text, so '#FFFFFF' and '#ffffff' are separate entries. Strings that
     * start with '#' but fail to parse are stored too, as exceptionColor.
     */
    val cacheRgbaToInt = LruCache<String, Int>(500)

    /**
     * Returned by both colour parsers for null, empty, a missing '#', bad hex digits or a length
     * other than 7 or 9.
     */
    const val exceptionColor: Int = Color.BLACK//값이 이상할때 나오게 할 색

    /**
     * Written by onTouch at each UP or CANCEL that follows more than flickingCount moves. It is
     * true only when that gesture went past SLIDE_ACTION_THRESHOLD along its dominant axis.
     */
    var isFlickingEventCheck:Boolean = false
    /**
     * Number of ACTION_MOVE events since the last ACTION_DOWN, which resets it to 0.
     */
    var touchMoveCount:Int = 0
    /**
     * Start of the current gesture in the touched view's local coordinates. It stays (-1,-1) until
     * the first ACTION_DOWN.
     */
    var touchDownPos:Point = Point(-1,-1)
    /**
     * The movement check runs only when touchMoveCount is strictly greater than this, so a gesture
     * needs at least 3 moves.
     */
    const val flickingCount:Int = 2
    /**
     * Distance in px that must be strictly exceeded on the dominant axis. A 70 px swipe is not a
     * flick, a 71 px swipe is.
     */
    const val SLIDE_ACTION_THRESHOLD:Int = 70

    /**
     * ArrayList<T> to Array<T>
     */
    inline fun <reified T> arrayListToArray(a: ArrayList<T>): Array<T?> = a.toArray(arrayOfNulls<T>(a.size))

    /**
     * Array<T> to ArrayList<T>
     */
    fun <T: Any> arrayToArrayList(a: Array<T>): ArrayList<T> = a.toMutableList() as ArrayList<T>

    /**
     * [_arrList]의 리소스 이름들을 Drawable 목록으로 변환 (빈 이름은 null)
     */
    fun arrayListDrawable(_arrList: ArrayList<String>, isNinePatch: Boolean, _cacheUse: Boolean = true): ArrayList<Drawable?> {
        // The output keeps one entry per input, with null for blank names, so indices still match.
        // For example ["a", "", "b"] gives [drawable, null, drawable].
        val drawables = ArrayList<Drawable?>()
        if (_arrList.isNotEmpty()) {
            for (item in _arrList) {
                drawables.add(
                    if (item.isNotBlank())
                        DResourceManager.getImageResource(item, isNinePatch, _cacheUse)
                    else
                        null
                )
            }
        }
        return drawables
    }

    /**
     * [_arrList]의 문자열들을 HTML_PT 기준의 DValue 목록으로 변환
     */
    fun arrayListDvalueXTR(_arrList: ArrayList<String>): ArrayList<DValue>? {
        // Each string is parsed with HTML_PT as the unit and 10.0f as the extra argument to
        // createWithString. An empty input list returns an empty list, never null.
        val values = ArrayList<DValue>()
        if (_arrList.isNotEmpty()) {
            for (item in _arrList) {
                values.add(DValue.createWithString(item, DValue.UnitType.HTML_PT, 10.0f))
            }
        }
        return values
    }

    /**
     * [_percent] %를 가져와서 [_layoutSizePx] 를 기준으로 px사이즈로 환산
     *
     * @param _percent 퍼센트 사이즈, 0~100
     * @param _layoutSizePx 컴포넌트가 위치한 레이아웃의 px 단위 가로나 세로길이
     * @return px 단위의 길이
     */
   fun calculatePercentToPx(_percent:Float, _layoutSizePx:Int): Int {
        // A zero percent returns at once. Otherwise size × percent / 100 is truncated toward zero:
        // 25% of 400 gives 100, and 33% of 101 gives 33.33, which becomes 33.
        if(_percent == 0.0f)
            return 0

        val crnt = (_layoutSizePx * _percent)/100
        return crnt.toInt()
    }

    /**
     * [_vw] 를 가져와서 디바이스의 가로 크기를 기준으로 px사이즈로 환산
     */
    fun calculateVwToPx(_vw:Float): Int {
        // Reads GlobalHeader.frameWidthPx at call time and truncates the result. 50vw on a 1080 px
        // frame is 540, and 33.3vw is 359.64, which becomes 359.
        if(_vw == 0.0f)
            return 0

        return (GlobalHeader.frameWidthPx * _vw / 100).toInt()
    }

    /**
     * Finds a display name for uri. For content URIs it reads the DISPLAY_NAME column of the first
     * row the resolver returns. If that gives null (another scheme, no row, or a query error,
     * which is only printed), it falls back to the text after the last '/' of uri.path, so
     * '/docs/a/report.txt' gives 'report.txt'. The annotation silences the lint warning that
     * getColumnIndex may return -1.
     */
    @SuppressLint("Range")
    fun getCRFileName(uri : Uri): String? {
        //파일을 복사하기위해 입력받는 uri에서 정보를 받아온다
        var result: String? = null
        if (uri.scheme == "content") {
            // The query goes through App.mainActivity's content resolver, so that activity must
            // already be set.
            val cursor: Cursor? = App.mainActivity.contentResolver.query(uri, null, null, null, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The cursor is closed in finally, so it is released even when getString throws.
                cursor?.close()
            }
        }

        if (result == null) {
            result = uri.path
            // lastIndexOf gives -1 when the path has no '/', and then the whole path is kept as
            // the name.
            val cut = result!!.lastIndexOf("/")
            if (cut != -1) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }

    /**
     * Copies in either direction between a document tree and a plain File. With isToDoc true,
     * targetFile is written into the documentFile directory under the same name. With false, the
     * content behind documentFile.uri is written over targetFile. Nothing happens when
     * documentFile is null or does not exist. I/O exceptions are printed rather than rethrown, so
     * the caller cannot tell whether the copy worked.
     */
    fun copyDocumnet(documentFile: DocumentFile?, targetFile: File, isToDoc:Boolean) {
        if(isToDoc) {
            //로그파일을 저장하기위해 디렉토리가 존재하는지 확인후 삭제하고 새로만든다.
            if(documentFile != null && documentFile.exists()) {

                //기존에 존재하는지 확인하고 삭제함
                if (documentFile.findFile(targetFile.name) != null) {
                    // An existing entry with the target name is deleted first, so the new file
                    // does not clash with it.
                    documentFile.findFile(targetFile.name)!!.delete()
                }

                // The file is created with the wildcard MIME type and targetFile's plain name.
                val copyToFile = documentFile.createFile("*/*", "${targetFile.name}")
                var output: OutputStream? = null

                var inputStream: FileInputStream? = null

                try {
                    // If createFile returned null, the !! throws inside this try; the exception is
                    // printed and nothing is copied.
                    output = App.mainActivity.contentResolver.openOutputStream(copyToFile!!.uri)
                    inputStream = FileInputStream(targetFile)

                    var c: Int
                    // Copies one byte per read and write call until read returns -1 at end of
                    // file.
                    while (inputStream.read().also { c = it } != -1) {
                        output?.write(c)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Both streams are closed in finally, so they are released after a failed copy
                    // as well.
                    try {
                        inputStream?.close()
                        output?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

            }
        } else {
            if(documentFile != null && documentFile.exists()) {
                // The resolved name is used only to decide whether copyFile is built; the bytes
                // always go to targetFile's path.
                val fileName = getCRFileName(documentFile.uri)
                var pfd: ParcelFileDescriptor? = null

                val inputStream: FileInputStream? = try {
                    // Opens the document read-only. A FileNotFoundException leaves inputStream
                    // null, and the transfer below is then skipped.
                    pfd = App.mainActivity.contentResolver.openFileDescriptor(documentFile.uri, "r")
                    FileInputStream(pfd?.fileDescriptor)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    null
                }
                val copyFile: File? = if (fileName != null) File(targetFile.absoluteFile.toString()) else null
                var inputChannel: FileChannel? = null
                var outputChannel: FileChannel? = null

                try {
                    inputChannel = inputStream?.channel
                    // Opening a FileOutputStream creates the target, or empties it if it already
                    // exists, before any bytes are moved.
                    outputChannel = FileOutputStream(copyFile).channel
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

                try {
                    // Copies the whole source, from position 0 through its size, in one transferTo
                    // call. With no input channel the safe call does nothing.
                    inputChannel?.transferTo(0, inputChannel.size(), outputChannel)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // Channels are closed before the stream and the descriptor they were taken
                    // from.
                    try {
                        inputChannel?.close()
                        outputChannel?.close()
                        inputStream?.close()
                        pfd?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Detects a flick in the raw touch stream of a view whose attributes set useFlickingEvent, and
     * reports it to the core as 'onFlicking' with JSON {"sDirection": left|right|up|down}. It
     * always returns false, so the event is never consumed and the view's own handling still runs.
     * Example: DOWN at (300,200), four MOVEs, then UP at (150,220) gives offsetX 150 and offsetY
     * -20. Since |150| ≥ |-20| the gesture is horizontal, and 150 > 70 reports 'left'.
     */
    fun onTouch(v: View?, event: MotionEvent?, attr: DBaseAttributes): Boolean {
        if(attr.useFlickingEvent) {
            if(event != null) {
                when(event.action) {
                    ACTION_DOWN -> {
                        // The start point and the move counter live in object fields, so every
                        // view that uses this helper shares them.
                        touchDownPos = Point(event.x.toInt(), event.y.toInt())
                        touchMoveCount = 0
                    }

                    ACTION_MOVE -> {
                        touchMoveCount++
                    }
                    // CANCEL is handled like UP, so a cancelled gesture can still be reported as a
                    // flick.
                    ACTION_CANCEL, ACTION_UP -> {
                        if(touchMoveCount > flickingCount) {

                            // Offsets are start minus end, so they are positive when the finger
                            // moved left or up.
                            val offsetX = touchDownPos.x - event.x
                            val offsetY = touchDownPos.y - event.y

                            val paramJsonObj = JSONObject()
                            when {
                                // Ties go to the horizontal branch: equal |offsetX| and |offsetY|
                                // are treated as a horizontal flick.
                                abs(offsetX) >= abs(offsetY) -> {//수평플리킹
                                    when {
                                        // Same as |offsetX| > SLIDE_ACTION_THRESHOLD. A shorter
                                        // swipe clears isFlickingEventCheck, so a stale true from
                                        // an earlier gesture cannot fire.
                                        offsetX > SLIDE_ACTION_THRESHOLD || offsetX < -SLIDE_ACTION_THRESHOLD -> {
                                            isFlickingEventCheck = true
                                            paramJsonObj.put(
                                                "sDirection",
                                                if(touchDownPos.x > event.x ) "left" else "right"
                                            )
                                        }
                                        else -> isFlickingEventCheck = false
                                    }
                                }
                                else -> {//수직 플리킹
                                    when {
                                        offsetY > SLIDE_ACTION_THRESHOLD || offsetY < -SLIDE_ACTION_THRESHOLD -> {
                                            isFlickingEventCheck = true
                                            paramJsonObj.put(
                                                "sDirection",
                                                if(touchDownPos.y > event.y ) "up" else "down"
                                            )
                                        }
                                        else -> isFlickingEventCheck = false
                                    }
                                }
                            }

                            // A detected flick is still dropped when isDoubleClick sees another
                            // event inside the guard window stretched by swipeGuardTime. When the
                            // flick is kept, isDoubleClick stamps the current time, so a tap right
                            // after a flick can be treated as a double click.
                            if (isFlickingEventCheck && !isDoubleClick(App.mainActivity.swipeGuardTime)
                            ) {
                                // Sent through callCoreMethod, so the call is logged to
                                // Crashlytics before the core gets it.
                                callCoreMethod(
                                    attr.viewIdD,
                                    attr.componentIdD,
                                    "onFlicking",
                                    paramJsonObj.toString(),
                                    attr.tagId
                                )
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * 짧은 시간 안에 특정 변수에 대해 사용되었는지 확인 (CoreEvent DoubleClick 방지용으로 사용중)
     */
    fun isDoubleClick(guardPlusTime:Long = 0L): Boolean {
        // The guard window is doubleTabGuardLongTime plus guardPlusTime. For example 300 + 200
        // makes a 500 ms window measured from doubleTabLastTime.
        val guardTime = App.mainActivity.doubleTabGuardLongTime+guardPlusTime

        val currentClickTime = System.currentTimeMillis()
        val elapsedTime = currentClickTime - App.mainActivity.doubleTabLastTime

        // Counts as a double click only when 0 < elapsed ≤ window. A call in the same millisecond,
        // or a clock that moved backwards, counts as a fresh click.
        val isClicked = (elapsedTime <= guardTime)
                && (elapsedTime > 0)

        //중복실행에 의한 타임을 갱신함
        if(!isClicked) {
            // Only accepted clicks move the stamp. Rejected ones leave it in place, so a burst of
            // fast taps is measured from the last accepted tap and not from each other.
            App.mainActivity.doubleTabLastTime = currentClickTime
        }
        return isClicked
    }

    /**
     * [_rem] 를 가져와서 em 크기를 기준으로 px사이즈로 환산
     *
     * @return px 단위의 길이
     */
    fun calculateRemToPx(_context: Context, _rem: Float): Int {
        // One rem is GlobalHeader.getEmPx(_context) px, and the product is truncated. 1.5rem with
        // a 16 px em gives 24.
        if(_rem == 0f)
            return 0

        return (GlobalHeader.getEmPx(_context) * _rem).toInt()
    }

    /**
     * [_vh] 를 가져와서 디바이스의 세로 크기를 기준으로 px사이즈로 환산
     *
     * @return px 단위의 길이
     */
    fun calculateVhToPx(_vh: Float): Int {
        // Based on GlobalHeader.frameHeightPx and truncated: 10vh of a 1920 px frame is 192.
        if(_vh == 0f)
            return 0

        return (GlobalHeader.frameHeightPx * _vh / 100).toInt()
    }

    //Preload용 px환산 함수 ===========================================================>
    /**
     * [_vw] 를 가져와서 좁은 쪽 프레임 크기를 기준으로 px사이즈로 환산
     */
    fun calculateVwToPxPreLoad(_vw:Float): Int {
        // Uses GlobalHeader.narrowFrameSize rather than frameWidthPx as the 100vw base, so the
        // result does not follow frameWidthPx.
        if(_vw == 0f)
            return 0

        return (GlobalHeader.narrowFrameSize * _vw / 100).toInt()
    }

    /**
     * [_vh] 를 가져와서 넓은 쪽 프레임 크기를 기준으로 px사이즈로 환산
     *
     * @return px 단위의 길이
     */
    fun calculateVhToPxPreLoad(_vh: Float): Int {
        // Uses GlobalHeader.wideFrameSize rather than frameHeightPx as the 100vh base.
        if(_vh == 0f)
            return 0

        return (GlobalHeader.wideFrameSize * _vh / 100).toInt()
    }
    //-------------------------------------------------------------------------------->

    /** [_px] as a share of the frame height, e.g. "12.5vh" (inverse of [calculateVhToPx]). */
    fun convertPxToVh(_px: Int): String =
        if (GlobalHeader.frameHeightPx == 0) "0vh" else "${_px * 100f / GlobalHeader.frameHeightPx}vh"

    /** [_px] as a share of the frame width, e.g. "12.5vw" (inverse of [calculateVwToPx]). */
    fun convertPxToVw(_px: Int): String =
        if (GlobalHeader.frameWidthPx == 0) "0vw" else "${_px * 100f / GlobalHeader.frameWidthPx}vw"

    /** "30%" -> 0.3; null when the text is no number. */
    fun convertPercentageToDouble(_percent: String?): Double? =
        _percent?.trim()?.removeSuffix("%")?.toDoubleOrNull()?.div(100.0)

    /**
     * These three wrappers differ only in the list type they accept and in nullability. Each
     * returns a new array in list order.
     */
    fun StringListToArray(_list: List<String>): Array<String> = _list.toTypedArray()

    fun convertArrayListToArray(_list: ArrayList<String>): Array<String> = _list.toTypedArray()

    fun toArray(_list: List<String?>): Array<String?> = _list.toTypedArray()

    /** Draws the shadow of [_attributes] (offset, radius, colour) under [_rectF]. */
    fun drawShadow(_context: Context, _canvas: Canvas, _attributes: DBaseAttributes, _rectF: RectF) {
        // A shadow colour of 0 (fully transparent) skips drawing altogether.
        if (_attributes.shadowColor == 0) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = _attributes.shadowColor
        // Radius and offsets are converted with a percent base of 0, so percent values give no
        // blur or offset.
        paint.setShadowLayer(
            convertDValueToPx(_context, _attributes.shadowRadius, 0).toFloat(),
            convertDValueToPx(_context, _attributes.shadowOffsetX, 0).toFloat(),
            convertDValueToPx(_context, _attributes.shadowOffsetY, 0).toFloat(),
            _attributes.shadowColor)
        // The rectangle itself is filled with the shadow colour, and the shadow layer is drawn
        // beneath it.
        _canvas.drawRect(_rectF, paint)
    }

    /**
     * [_value]를 px로 환산, 퍼센트는 [_percentStandard] 값을 기준으로 계산
     */
    fun convertDValueToPx(
    _context: Context,
    _value: DValue,
    _percentStandard:Int
    ): Int {
        // Zero returns 0 before the unit is looked at, so '0%' and '0vw' cost nothing.
        if(_value.floatValue == 0f)
            return 0

        return when(_value.unit)
        {
            DValue.UnitType.PERCENT -> {
                // Percent of _percentStandard, rounded rather than truncated: 50% of 375 is 187.5,
                // which gives 188. NaN is mapped to 0 first because roundToInt throws on NaN.
                val percentPx = _value.floatValue * _percentStandard / 100
                if (percentPx.isNaN()) 0 else percentPx.roundToInt()
            }
            // HTML_PX passes the number through unscaled, while HTML_PT is multiplied by the
            // display density.
            DValue.UnitType.HTML_PX -> htmlPxToNativeIntPx(_context, _value.floatValue)
            DValue.UnitType.HTML_PT -> htmlPxToNativeIntPt(_context, _value.floatValue)
            DValue.UnitType.VW -> calculateVwToPx(_value.floatValue)
            DValue.UnitType.VH -> calculateVhToPx(_value.floatValue)
            DValue.UnitType.REM -> calculateRemToPx(_context, _value.floatValue)
        }
    }

    /**
     * XVR사이즈인 [_xvr] 값에 대한 실제 px 계산값을 가져옴
     */
    fun convertDValueXVRToPx(_context: Context, _xvr: DValue): Int {
        // There is no percent base here, so PERCENT always gives 0. The other units match
        // convertDValueToPx.
        return when(_xvr.unit) {
            DValue.UnitType.PERCENT -> return 0
            DValue.UnitType.HTML_PX -> htmlPxToNativeIntPx(_context, _xvr.floatValue)
            DValue.UnitType.HTML_PT -> htmlPxToNativeIntPt(_context, _xvr.floatValue)
            DValue.UnitType.VW -> calculateVwToPx(_xvr.floatValue)
            DValue.UnitType.VH -> calculateVhToPx(_xvr.floatValue)
            DValue.UnitType.REM -> calculateRemToPx(_context, _xvr.floatValue)
        }
    }

    /**
     * PreLoad 함수 ===============================================>
     *
     * XVR사이즈인 [_xvr] 값에 대한 실제 px 계산값을 가져옴
     */
    fun convertDValueXVRToPxPreLoad(_context: Context, _xvr: DValue): Int {
        // Same dispatch as convertDValueXVRToPx, except that vw and vh use the preload bases taken
        // from the narrow and wide frame sides.
        return when(_xvr.unit) {
            DValue.UnitType.PERCENT -> return 0
            DValue.UnitType.HTML_PX -> htmlPxToNativeIntPx(_context, _xvr.floatValue)
            DValue.UnitType.HTML_PT -> htmlPxToNativeIntPt(_context, _xvr.floatValue)
            DValue.UnitType.VW -> calculateVwToPxPreLoad(_xvr.floatValue)
            DValue.UnitType.VH -> calculateVhToPxPreLoad(_xvr.floatValue)
            DValue.UnitType.REM -> calculateRemToPx(_context, _xvr.floatValue)
        }
    }

    //-------------------------------------------------------------------------------->

    /**
     * [_value]를 px로 환산, 퍼센트는 [_percentStandard] 값을 기준으로 계산
     */
    fun convertDWidthHeightToPx(
        _context: Context,
        _value: DWidthHeight,
        _percentStandard:Int
    ): Int {

        // MATCH and WRAP return the LayoutParams values -1 and -2, so callers must check for them
        // before using the result as a pixel size. PERCENT rounds just as in convertDValueToPx.
        return when(_value.unit)
        {
            DWidthHeight.UnitType.HTML_PX -> htmlPxToNativeIntPx(_context, _value.floatValue)
            DWidthHeight.UnitType.HTML_PT -> htmlPxToNativeIntPt(_context, _value.floatValue)
            DWidthHeight.UnitType.PERCENT -> {
                val percentPx = _value.floatValue * _percentStandard / 100
                if (percentPx.isNaN()) 0 else percentPx.roundToInt()
            }
            DWidthHeight.UnitType.VW -> calculateVwToPx(_value.floatValue)
            DWidthHeight.UnitType.VH -> calculateVhToPx(_value.floatValue)
            DWidthHeight.UnitType.REM -> calculateRemToPx(_context, _value.floatValue)
            DWidthHeight.UnitType.MATCH -> LayoutParams.MATCH_PARENT
            DWidthHeight.UnitType.WRAP ->  LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * [_rgba]를 Color 값(ARGB Int)으로 변환합니다.
     */
    fun convertRGBAStringToARGBInt(_rgba:String?): Int {
        // Passes a null default into the two-argument overload.
        return convertRGBAStringToARGBInt(_rgba, null)
    }
    /**
     * [_rgba]를 Color 값(ARGB Int)으로 변환합니다.
     */
    fun convertRGBAStringToARGBInt(_rgba:String?, _default: Int?): Int {
        // With caching on, all parsing is handed to convertRGBAStringToARGBIntCache, and the
        // branch below is not run.
        return if(App.isCacheEnabled)
            convertRGBAStringToARGBIntCache(_rgba, _default)
        else {
            if (_rgba.isNullOrEmpty()) {
                //일단 검은색 뜨게 해둠
                exceptionColor
            } else {
                // Anything not starting with '#' gives exceptionColor.
                if(_rgba.getOrNull(0)!= '#') {
                    return exceptionColor
                }
                try {
                    val rgbaStringTmp = _rgba.substring(1)

                    // The digits after '#' are read as one hex number. Non-hex text throws and is
                    // caught below, giving exceptionColor.
                    var retInt:Long = rgbaStringTmp.toLong(16)
                    retInt = when (_rgba.length) {
                        // For '#rrggbbaa' the low alpha byte moves to the top: '#11223380' becomes
                        // 0x11223380, then 0x80112233. For '#rrggbb' full alpha is added:
                        // '#112233' becomes 0xff112233. Other lengths, such as '#fff', return
                        // exceptionColor.
                        9 -> ((0x000000ffL and retInt) shl 24) or (retInt shr 8)
                        7 -> 0xff000000 or retInt
                        else -> return exceptionColor
                    }

                    // toInt keeps the low 32 bits, so 0xff112233L becomes a negative Int, which is
                    // how Android stores opaque colours.
                    retInt.toInt()
                } catch (e: Exception) {
                    exceptionColor
                }
            }
        }
    }
    /**
     * [_rgba]를 Color 값(ARGB Int)으로 변환하고 결과를 캐시에 저장합니다.
     */
    //-----------------------------------------------------------------
    fun convertRGBAStringToARGBIntCache(_rgba:String?, _default: Int?): Int {
        // Null and empty strings return without touching the cache.
        if (_rgba.isNullOrEmpty()) {
            //일단 검은색 뜨게 해둠
            return exceptionColor
        }

        // LruCache.get returns null on a miss, and stored Int values are never null, so null here
        // always means 'not cached yet'.
        val cacheValue = cacheRgbaToInt.get(_rgba)

        return if(cacheValue == null) {
            //캐시에 존재하지 않는 경우
            if(_rgba.getOrNull(0) != '#') {
                return exceptionColor
            }
            val ret: Int = try {
                val rgbaStringTmp = _rgba.substring(1)

                val retInt:Long = rgbaStringTmp.toLong(16)

                when (_rgba.length) {
                    9 -> (((0x000000ffL and retInt) shl 24) or (retInt shr 8)).toInt()
                    7 -> (0xff000000 or retInt).toInt()
                    else -> exceptionColor
                }
            } catch (e: Exception) {
                exceptionColor
            }

            // Every '#'-prefixed string is stored, including ones that failed to parse. A bad
            // value is parsed once, and entries beyond 500 evict the least recently used.
            cacheRgbaToInt.put(_rgba, ret) // Save in cache  It returns previous value if any
            ret
        } else {
            cacheValue
        }
    }
    //-----------------------------------------------------------------

    /**
     * [_r],[_g],[_b]을 Color 값으로 변환합니다.(alpha = 255)
     */
    fun convertRGBIntToRGBInt(_r:Int, _g:Int, _b:Int): Int = Color.argb(255, _r, _g, _b)

    /**
     * [_argb]를 [R,G,B]형식의 Color 문자열로 변환합니다.
     */
    fun convertRGBIntToRGBString(_argb:Int?): String {
        // Null gives an empty string. Alpha is dropped and hex is lower case, so 0x80112233 gives
        // '#112233'.
        return when(_argb) {
            null -> {
                ""
            }
            else -> {
                val r: Int = Color.red(_argb)
                val g: Int = Color.green(_argb)
                val b: Int = Color.blue(_argb)
                String.format("#%02x%02x%02x", r, g, b)
            }
        }
    }

    /**
     * [_argb]를 [R,G,B,A]형식의 Color 문자열로 변환합니다.(#rrggbbaa를 표현)
     */
    fun convertRGBAIntToRGBAString(_argb:Int?): String {
        // Writes alpha last, the order the parser expects, so 0x80112233 gives '#11223380' and
        // parses back to the same Int.
        return when(_argb) {
            null -> {
                ""
            }
            else -> {
                val a: Int = Color.alpha(_argb)
                val r: Int = Color.red(_argb)
                val g: Int = Color.green(_argb)
                val b: Int = Color.blue(_argb)

                String.format("#%02x%02x%02x%02x", r, g, b, a)
            }
        }
    }

    /**
     * 문자열에 숫자만 들어있는 경우에만 true를 반환
     */
    fun isNumeric(_data: String): Boolean {
        // Deletes every digit run with an optional sign and checks that nothing is left. '12',
        // '-3', '1-2' and '' pass; '1.5' and ' 1' fail.
        return _data.replace("[+-]?\\d+".toRegex(), "") == ""
    }

    /**
     * A positive value under 1 is raised to 1 so it never truncates to 0, while others are
     * truncated: 0.4 gives 1, 2.9 gives 2, and -0.5 gives 0.
     */
    fun htmlPxToNativeIntPx(_context: Context, _htmlPx: Float): Int {
        return if(App.isCacheEnabled) {
            htmlPxToNativeIntPxCache(_context, _htmlPx)
        } else {
            // htmlPxToNativePx returns its input, so on this path one HTML px is one device pixel.
            val nativePx = htmlPxToNativePx(_context, _htmlPx)
            if(nativePx > 0f && nativePx < 1f) 1 else nativePx.toInt()
        }
    }

    //-----------------------------------------------------------------
    fun htmlPxToNativeIntPxCache(_context: Context, _htmlPx: Float): Int {
        // The Elvis operator runs the calculation only on a cache miss, then stores the result
        // before returning it.
        return cachePxToPx.get(_htmlPx) ?: run {  // Get if present or run calculation & put in cache

            val nativePxF = htmlPxToNativePx(_context, _htmlPx)
            var nativePx = nativePxF.toInt()
            if(nativePxF > 0f && nativePxF < 1f) nativePx = 1

            cachePxToPx.put(_htmlPx, nativePx) // Save in cache  It returns previous value if any
            nativePx
        }
    }
    //-----------------------------------------------------------------

    fun htmlPxToNativeIntPt(_context: Context, _htmlPx: Float): Int {
        // Same as htmlPxToNativeIntPx, but the value is scaled by density first.
        return if(App.isCacheEnabled) {
            htmlPxToNativeIntPtCache(_context, _htmlPx)
        } else {
            // At density 3.0, 10 becomes 30, and 0.2 becomes 0.6, which is raised to 1.
            val nativePt = htmlPxToNativePt(_context, _htmlPx)
            if(nativePt > 0f && nativePt < 1f) 1 else nativePt.toInt()
        }
    }
    //-----------------------------------------------------------------
    fun htmlPxToNativeIntPtCache(_context: Context, _htmlPx: Float): Int {
        return cachePxToPt.get(_htmlPx) ?: run {  // Get if present or run calculation & put in cache

            val nativePtF = htmlPxToNativePt(_context, _htmlPx)
            var nativePt = nativePtF.toInt()
            if(nativePtF > 0f && nativePtF < 1f) nativePt = 1

            cachePxToPt.put(_htmlPx, nativePt) // Save in cache  It returns previous value if any
            nativePt
        }
    }
    //-----------------------------------------------------------------

    fun htmlPxToNativePx(_context: Context, _htmlPx: Float): Float {
        // Returns the value unchanged. Unlike htmlPxToNativePt, no density scaling is applied.
        return if(_htmlPx == 0f)
            0f
        else
            _htmlPx
    }

    fun htmlPxToNativePt(_context: Context, _htmlPx: Float): Float {
        // COMPLEX_UNIT_DIP multiplies by displayMetrics.density, so 16 at density 2.625 gives
        // 42.0.
        return if(App.isCacheEnabled) {
            htmlPxToNativePtCache(_context, _htmlPx)
        } else {
            if(_htmlPx == 0f)
                0f
            else
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, _htmlPx, _context.resources.displayMetrics)
        }
    }

    //-----------------------------------------------------------------
    fun htmlPxToNativePtCache(_context: Context, _htmlPx: Float): Float {
        // Zero is answered directly and never stored. Other inputs are converted once and then
        // served from cachePxToNativePt.
        return if(_htmlPx == 0f)
            0f
        else
            cachePxToNativePt.get(_htmlPx) ?: run {  // Get if present or run calculation & put in cache

                val cachedPt = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, _htmlPx, _context.resources.displayMetrics)

                cachePxToNativePt.put(_htmlPx, cachedPt) // Save in cache  It returns previous value if any
                cachedPt
            }
    }
    //---------------------------------------------------------------------------------------------------

    fun htmlValueToIntPx(context: Context, dvalue: DValue, parent: View?): Int {
        // PERCENT is taken of the parent's current width through calculatePercentToPx, so it
        // truncates, and it is 0 with no parent or before layout. Vertical values also use the
        // width.
        return when(dvalue.unit) {
            DValue.UnitType.PERCENT -> {
                if(parent == null)
                    0
                else
                    calculatePercentToPx(dvalue.floatValue, parent.width)
            }
            DValue.UnitType.HTML_PX -> htmlPxToNativeIntPx(context, dvalue.floatValue)
            DValue.UnitType.HTML_PT -> htmlPxToNativeIntPt(context, dvalue.floatValue)
            DValue.UnitType.VW -> calculateVwToPx(dvalue.floatValue)
            DValue.UnitType.VH -> calculateVhToPx(dvalue.floatValue)
            DValue.UnitType.REM -> calculateRemToPx(context, dvalue.floatValue)
        }
    }

    //---------------------------------------------------------------------------------------------------

    fun px2dp(_ctx: Context, _px: Float): Float {
        // Inverse of dip scaling: 90 px at density 3.0 gives 30.
        return _px / _ctx.resources.displayMetrics.density
    }

    /**
     * 문자열을 Double로 변환한다. 변환할 수 없다면 0을 반환한다.
     */
    fun parseDouble(_value:String?): Double {
        // Null and unparsable text both give 0.0, so a caller cannot tell them apart from a real
        // '0'.
        return when (_value) {
            null -> .0
            else -> {
                val number:Number = _value.toDoubleOrNull() ?: .0
                number.toDouble()
            }
        }
    }


    /**
     * 어셋에서 이미지파일을 로드하여 Drawable로 반환
     *
     * @param _value : 어셋 내 이미지 파일 경로
     */
    fun loadImage(_context: Context, _value: String?): Drawable? {
        // _value is a path relative to the assets root. A missing asset makes assets.open throw
        // IOException out of this method, and use closes the stream after decoding.
        return  when (_value) {
            null -> null
            else ->
                _context.assets.open(_value).use {
                    Drawable.createFromStream(
                        it,
                        null
                    )
                }
        }
    }
    
    /**
     * 문자열을 Boolean으로 변환한다. null이면 default를 반환한다.
     */
    fun convertStringToBoolean(_str:String?, _default:Boolean = false): Boolean {
        // Only a case-insensitive 'true' gives true. 'TRUE' passes, while '1', 'yes' and ' true'
        // give false. The default is used only for null.
        return when (_str) {
            null -> _default
            else -> _str.compareTo("true", ignoreCase = true) == 0
        }
    }

    /**
     * 문자열을 int로 변환한다. 변환할 수 없다면 default를 반환한다.
     */
    fun convertStringToInt(_str:String?, _default:Int?): Int? {
        // '+5' parses to 5. '5.0', empty text and numbers beyond the Int range throw
        // NumberFormatException, which yields _default.
        return when (_str) {
            null -> _default
            else ->
                try {
                    _str.toInt()
                } catch (e: NumberFormatException) {
                    _default
                }
        }
    }
    /**
     * 문자열을 long으로 변환한다. 변환할 수 없다면 default를 반환한다.
     */
    fun convertStringToLong(_str:String?, _default:Long): Long {
        // As convertStringToInt, but with the Long range and a non-null default.
        return when (_str) {
            null -> _default
            else ->
                try {
                    _str.toLong()
                } catch (e: NumberFormatException) {
                    _default
                }
        }
    }

    /**
     * 문자열을 float로 변환한다. 변환할 수 없다면 default를 반환한다.
     */
    fun convertStringToFloat(_str:String?, _default:Float?): Float? {
        // Decimal text such as '1.5' parses. Text that Float cannot parse yields _default.
        return when (_str) {
            null -> _default
            else ->
                try {
                    _str.toFloat()
                } catch (e: NumberFormatException) {
                    _default
                }
        }
    }

    /**
     * 색관련 문자열을 기반으로 상태 색상 정보를 생성해냄
     */
    fun setColorArray(_newColorArray:String?, _colorArray:String?): String {
        // Merges two '|'-separated state lists slot by slot. A non-empty slot in _newColorArray
        // replaces the same slot of _colorArray, and empty or missing slots keep the old value.
        // Example: old 'a|b|c' and new '|x' give 'a|x|c'. The first three slots are always
        // written, so two null inputs give '||'. The fourth slot appears only if one of the lists
        // has it.
        var colorNormal = ""
        var colorPressed:String = ""
        var colorDisabled:String = ""
        var colorEtc:String? = null

        if(_colorArray != null) {
            val colorArrays = _colorArray.split("|")
            colorNormal = colorArrays.getOrNull(ColorState.NORMAL.value)?:""
            colorPressed = colorArrays.getOrNull(ColorState.PRESSED.value)?:""
            colorDisabled = colorArrays.getOrNull(ColorState.DISABLED.value)?:""
            // An old fourth slot is kept even when empty, unlike new slots, so old 'a|b|c|' keeps
            // the trailing '|'.
            colorArrays.getOrNull(ColorState.ETC.value)?.let {
                colorEtc = it
            }
        }

        if(_newColorArray != null) {
            val newColorArrays = _newColorArray.split("|")

            newColorArrays.getOrNull(ColorState.NORMAL.value)?.let {
                if(it.isNotEmpty())
                    colorNormal = it
            }

            newColorArrays.getOrNull(ColorState.PRESSED.value)?.let {
                if(it.isNotEmpty())
                    colorPressed = it
            }

            newColorArrays.getOrNull(ColorState.DISABLED.value)?.let {
                if(it.isNotEmpty())
                    colorDisabled = it
            }
            newColorArrays.getOrNull(ColorState.ETC.value)?.let {
                if(it.isNotEmpty())
                    colorEtc = it
            }
        }
        // Slots are rejoined in NORMAL, PRESSED, DISABLED, ETC order, matching the ColorState
        // values used to split them.
        return StringBuilder().apply {
            append(colorNormal)
            append('|')
            append(colorPressed)
            append('|')
            append(colorDisabled)
            colorEtc?.let {
                append('|')
                append(it)
            }
        }.toString()
    }

    /**
     * 배경색을 테두리 두께만큼 안쪽 영역에 그린다. 상태에 따라 상태별 색상을 사용한다.
     */
    fun drawBackgroundColor(
        attrs: DBaseAttributes,
        canvas: Canvas,
        _radiusPxF: Float,
        _boundsF: RectF,
        buttonState: ButtonState = ButtonState.DEFAULT,
        bgOpacity: Float = -1f
    ) {
        // Corner radii and border widths are resolved with App.mainActivity as context. Through
        // convertDValueXVRToPx, any percent value counts as 0.
        val topLeftRadius = convertDValueXVRToPx(App.mainActivity, attrs.borderTopLeftRadius).toFloat()
        val topRightRadius = convertDValueXVRToPx(App.mainActivity, attrs.borderTopRightRadius).toFloat()
        val bottomLeftRadius = convertDValueXVRToPx(App.mainActivity, attrs.borderBottomLeftRadius).toFloat()
        val bottomRightRadius = convertDValueXVRToPx(App.mainActivity, attrs.borderBottomRightRadius).toFloat()

        var backgroundColor = attrs.backgroundColor
        // Non-default states pick a colour in this order: the button's own disableColor or
        // pressedColor, then the style's backgroundColorArray slot for the state, and finally
        // attrs.backgroundColor when neither exists.
        if (buttonState != ButtonState.DEFAULT) {
            val colorIndex = when (buttonState) {
                ButtonState.PRESSED -> 1
                ButtonState.DISABLED -> 2
                ButtonState.SELECTED -> 1
                ButtonState.SELECTED_DISABLED -> 3
                else -> 0
            }

            // The is-check smart-casts attrs, so button-only colours apply only to
            // DButtonAttributes.
            if (buttonState == ButtonState.DISABLED && attrs is DButtonAttributes && attrs.disableColor != null) {
                backgroundColor = attrs.disableColor!!
            } else if (buttonState == ButtonState.PRESSED && attrs is DButtonAttributes && attrs.pressedColor != null) {
                backgroundColor = attrs.pressedColor!!
            } else {
                attrs.style.backgroundColorArray?.getOrNull(colorIndex)?.let {
                    backgroundColor = convertRGBAStringToARGBInt(it, attrs.backgroundColor)
                }
            }
        }

        // The fill is shrunk by each border width. Bounds 0..200 with a 4 px left and 2 px right
        // border give 4..198.
        val innerBounds = RectF(
            _boundsF.left + convertDValueXVRToPx(App.mainActivity, attrs.borderLeftWidth),
            _boundsF.top + convertDValueXVRToPx(App.mainActivity, attrs.borderTopWidth),
            _boundsF.right - convertDValueXVRToPx(App.mainActivity, attrs.borderRightWidth),
            _boundsF.bottom - convertDValueXVRToPx(App.mainActivity, attrs.borderBottomWidth)
        )

        // A colour of 0 (transparent) draws nothing.
        if (backgroundColor != 0) {
            if (topLeftRadius == 0f && topRightRadius == 0f && bottomLeftRadius == 0f && bottomRightRadius == 0f) {
                val paint = Paint()
                paint.style = Paint.Style.FILL
                paint.color = backgroundColor
                // -1 means 'keep the colour's own alpha'. Any other opacity replaces the alpha
                // instead of multiplying it, so 0.5 gives 127.
                if (bgOpacity != -1f) {
                    paint.alpha = (255 * bgOpacity).toInt()
                }
                canvas.drawRect(innerBounds, paint)
            } else {
                val paint = Paint()
                paint.style = Paint.Style.FILL
                paint.color = backgroundColor
                if (bgOpacity != -1f) {
                    paint.alpha = (255 * bgOpacity).toInt()
                }
                paint.isAntiAlias = true
                // Path.addRoundRect reads x/y pairs clockwise from top-left: top-left, top-right,
                // bottom-right, bottom-left.
                val radii = floatArrayOf(
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
                )
                val path = Path()
                path.addRoundRect(innerBounds, radii, Path.Direction.CW)
                canvas.drawPath(path, paint)
            }
        }
    }

    /**
     * 배경 이미지를 background-size, background-position 설정에 맞춰 그린다.
     */
    fun drawBackgroundImage(
        context: Context,
        attrs: DBaseAttributes,
        canvas: Canvas,
        _radiusPxF: Float,
        _boundsF: RectF,
        _bitmapShader: BitmapShader,
        _bitmapWidth: Float,
        _bitmapHeight: Float,
        bgOpacity: Float = -1f
    ) {
        // Paints a bitmap through its shader. By default the shader matrix stretches it to fill
        // _boundsF on each axis. backgroundSize ('w|h' values) replaces the scale with explicit
        // sizes, with percents taken of the bounds, and shrinks the drawn rect to that size at the
        // origin. backgroundPosition then shifts both shader and rect, with percents taken of the
        // leftover space, and removes all corner rounding.
        val paint = Paint()
        val matrix = Matrix()
        var drawBounds = RectF(_boundsF)
        var radius = _radiusPxF
        var bitmapWidth = _bitmapWidth
        var bitmapHeight = _bitmapHeight

        var topLeftRadius = convertDValueXVRToPx(context, attrs.borderTopLeftRadius).toFloat()
        var topRightRadius = convertDValueXVRToPx(context, attrs.borderTopRightRadius).toFloat()
        var bottomLeftRadius = convertDValueXVRToPx(context, attrs.borderBottomLeftRadius).toFloat()
        var bottomRightRadius = convertDValueXVRToPx(context, attrs.borderBottomRightRadius).toFloat()

        // Default stretch: 200x100 bounds and a 50x50 bitmap give scaleX 4 and scaleY 2.
        var scaleX = _boundsF.width() / bitmapWidth
        var scaleY = _boundsF.height() / bitmapHeight

        if (attrs.backgroundSize.isNotEmpty()) {
            // Example: '50%|20px' on 200x100 bounds with a 50x50 bitmap gives widths of 100 and 20
            // px. That is scaleX 2 and scaleY 0.4, so the scaled bitmap and drawBounds become
            // 100x20 at (0,0).
            scaleX = convertDValueToPx(
                context,
                getFirstDValueFromTwoValueString(attrs.backgroundSize)!!,
                _boundsF.width().toInt()
            ) / bitmapWidth
            scaleY = convertDValueToPx(
                context,
                getSecondDValueFromTwoValueString(attrs.backgroundSize)!!,
                _boundsF.height().toInt()
            ) / bitmapHeight
            bitmapWidth *= scaleX
            bitmapHeight *= scaleY
            drawBounds = RectF(0f, 0f, bitmapWidth, bitmapHeight)
        }
        matrix.setScale(scaleX, scaleY)

        if (attrs.backgroundPosition.isNotEmpty()) {
            // Leftover space is the absolute size difference, truncated. With the 100x20 image
            // above it is 100 by 80, so '50%|50%' offsets by (50, 40).
            val freeWidth = abs((_boundsF.width() - bitmapWidth).toInt())
            val freeHeight = abs((_boundsF.height() - bitmapHeight).toInt())
            val offsetX = convertDValueToPx(
                context,
                getFirstDValueFromTwoValueString(attrs.backgroundPosition)!!,
                freeWidth
            ).toFloat()
            val offsetY = convertDValueToPx(
                context,
                getSecondDValueFromTwoValueString(attrs.backgroundPosition)!!,
                freeHeight
            ).toFloat()
            // Applied after setScale, so the shift is in bound pixels and not scaled bitmap units.
            matrix.postTranslate(offsetX, offsetY)
            // offsetTo keeps the rect's size and moves its top-left corner to the offsets, so the
            // visible area follows the shifted shader.
            drawBounds.offsetTo(offsetX, offsetY)
            radius = 0f
            topRightRadius = 0f
            bottomLeftRadius = 0f
            bottomRightRadius = 0f
            topLeftRadius = 0f
        }

        paint.isAntiAlias = true
        // setLocalMatrix changes the shader the caller passed in, so that object keeps this matrix
        // after return.
        _bitmapShader.setLocalMatrix(matrix)
        paint.shader = _bitmapShader
        if (bgOpacity != -1f) {
            paint.alpha = (255 * bgOpacity).toInt()
        }

        // With no corner radius the rect is drawn with the single _radiusPxF, which is 0 once
        // backgroundPosition has been applied. Otherwise a path with a radius for each corner is
        // filled.
        if (topLeftRadius == 0f && topRightRadius == 0f && bottomLeftRadius == 0f && bottomRightRadius == 0f) {
            canvas.drawRoundRect(drawBounds, radius, radius, paint)
        } else {
            val radii = floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            )
            val path = Path()
            path.addRoundRect(_boundsF, radii, Path.Direction.CW)
            canvas.drawPath(path, paint)
        }
    }

    fun drawBorder(
        context: Context,
        attrs: DBaseAttributes,
        canvas: Canvas,
        _radiusPxF: Float,
        _bound: Rect,
        buttonState: ButtonState = ButtonState.DEFAULT,
        bgOpacity: Float = -1f
    ) {
        drawBorder(
            context, attrs, canvas, _radiusPxF,
            RectF(_bound.left.toFloat(), _bound.top.toFloat(), _bound.width().toFloat(), _bound.height().toFloat()),
            buttonState, bgOpacity
        )
    }

    /**
     * 테두리를 그린다. 네 변의 두께와 색이 같고 둥근 모서리가 있으면 둥근 사각형으로, 그 밖에는 변마다 따로 그린다.
     */
    fun drawBorder(
        context: Context,
        attrs: DBaseAttributes,
        canvas: Canvas,
        _radiusPxF: Float,
        _boundsF: RectF,
        buttonState: ButtonState = ButtonState.DEFAULT,
        bgOpacity: Float = -1f
    ) {
        // Widths are resolved through convertDValueXVRToPx, so a percent width is 0 and that side
        // is not drawn.
        val leftWidth = convertDValueXVRToPx(context, attrs.borderLeftWidth)
        val topWidth = convertDValueXVRToPx(context, attrs.borderTopWidth)
        val rightWidth = convertDValueXVRToPx(context, attrs.borderRightWidth)
        val bottomWidth = convertDValueXVRToPx(context, attrs.borderBottomWidth)

        var leftColor = attrs.borderLeftColor
        var topColor = attrs.borderTopColor
        var rightColor = attrs.borderRightColor
        var bottomColor = attrs.borderBottomColor

        // For a non-default state, one entry of borderColorArray replaces all four side colours.
        // Without an entry for the state, the colours of each side stay.
        if (buttonState != ButtonState.DEFAULT) {
            val colorIndex = when (buttonState) {
                ButtonState.PRESSED -> 1
                ButtonState.DISABLED -> 2
                ButtonState.SELECTED -> 1
                ButtonState.SELECTED_DISABLED -> 3
                else -> 0
            }
            attrs.borderColorArray.getOrNull(colorIndex)?.let {
                leftColor = convertRGBAStringToARGBInt(it)
                topColor = leftColor
                rightColor = topColor
                bottomColor = rightColor
            }
        }

        val topLeftRadius = convertDValueXVRToPx(context, attrs.borderTopLeftRadius).toFloat()
        val topRightRadius = convertDValueXVRToPx(context, attrs.borderTopRightRadius).toFloat()
        val bottomLeftRadius = convertDValueXVRToPx(context, attrs.borderBottomLeftRadius).toFloat()
        val bottomRightRadius = convertDValueXVRToPx(context, attrs.borderBottomRightRadius).toFloat()

        val hasRadius = topLeftRadius > 0f || topRightRadius > 0f || bottomLeftRadius > 0f || bottomRightRadius > 0f
        // The rounded branch needs a corner radius, four equal positive widths and four equal
        // non-zero colours. Widths 2,2,2,2 with radius 8 give one stroked rounded rect, while
        // 2,2,2,3 fall through to four straight lines with square corners.
        if (hasRadius && leftWidth > 0
            && leftWidth == topWidth && leftWidth == rightWidth && leftWidth == bottomWidth
            && leftColor != 0
            && leftColor == topColor && leftColor == rightColor && leftColor == bottomColor
        ) {
            val strokeWidth = leftWidth.toFloat()
            val path = Path()
            // Left and top are measured from 0, not from _boundsF.left/top, so the bounds are
            // expected to start at the canvas origin. The straight-line branch below assumes the
            // same.
            path.addRoundRect(
                RectF(strokeWidth, strokeWidth, _boundsF.right - strokeWidth, _boundsF.bottom - strokeWidth),
                floatArrayOf(
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
                ),
                Path.Direction.CW
            )
            val paint = Paint()
            paint.style = Paint.Style.STROKE
            paint.color = leftColor
            paint.strokeWidth = strokeWidth
            if (bgOpacity != -1f) {
                paint.alpha = (255 * bgOpacity).toInt()
            }
            canvas.drawPath(path, paint)
        } else {
            if (leftWidth > 0 && leftColor != 0) {
                val path = Path()
                // A stroke is centred on its line, so placing it at half the width paints exactly
                // the edge band: a 4 px border at x=2 covers 0..4.
                val halfWidth = (leftWidth / 2.0).toFloat()
                path.moveTo(halfWidth, 0f)
                path.lineTo(halfWidth, _boundsF.bottom)
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.color = leftColor
                paint.strokeWidth = leftWidth.toFloat()
                if (bgOpacity != -1f) {
                    paint.alpha = (bgOpacity * 255).toInt()
                }
                canvas.drawPath(path, paint)
            }
            if (rightWidth > 0 && rightColor != 0) {
                val path = Path()
                val halfWidth = (rightWidth / 2.0).toFloat()
                path.moveTo(_boundsF.right - halfWidth, 0f)
                path.lineTo(_boundsF.right - halfWidth, _boundsF.bottom)
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.color = rightColor
                paint.strokeWidth = rightWidth.toFloat()
                if (bgOpacity != -1f) {
                    paint.alpha = (bgOpacity * 255).toInt()
                }
                canvas.drawPath(path, paint)
            }
            // Top and bottom lines span the full width, so they overlap the side lines in the
            // corners.
            if (topWidth > 0 && topColor != 0) {
                val path = Path()
                val halfWidth = (topWidth / 2.0).toFloat()
                path.moveTo(0f, halfWidth)
                path.lineTo(_boundsF.right, halfWidth)
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.color = topColor
                paint.strokeWidth = topWidth.toFloat()
                if (bgOpacity != -1f) {
                    paint.alpha = (bgOpacity * 255).toInt()
                }
                canvas.drawPath(path, paint)
            }
            if (bottomWidth > 0 && bottomColor != 0) {
                val path = Path()
                val halfWidth = (bottomWidth / 2.0).toFloat()
                path.moveTo(0f, _boundsF.bottom - halfWidth)
                path.lineTo(_boundsF.right, _boundsF.bottom - halfWidth)
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.color = bottomColor
                paint.strokeWidth = bottomWidth.toFloat()
                if (bgOpacity != -1f) {
                    paint.alpha = (255 * bgOpacity).toInt()
                }
                canvas.drawPath(path, paint)
            }
        }
    }
    
    /**
     * 크래시 로그를 파일로 저장
     */
    fun createLogFile(log : String) {
        // Replaces crash_log.txt under App.DCore.getContentsPath() with log, written as UTF-8. An
        // IOException, for example from a missing folder or no permission, is logged through DLog
        // and swallowed.
        val logFile = File(App.DCore.getContentsPath()+"/crash_log.txt")

        try {
            if(logFile.exists()) {
                logFile.delete()
            }
            logFile.createNewFile()

            // Writes only when the file now exists.
            if (logFile.exists()) {
                logFile.writeText(log, Charsets.UTF_8)
            }
        } catch (e: IOException) { //권한이 없어서 예외가 발생할 가능성이 존재
            DLog.d(this, e.toString())
        }
    }

    /**
     * '10px|20%' gives '10px'. Text without '|' is used whole as the first value.
     */
    fun getFirstDValueFromTwoValueString(_twoValueString:String):DValue? {
        val stringPair = _twoValueString.split("|")
        return if(stringPair.isNotEmpty()) {
            DValue.createWithString(stringPair[0])
        } else {
            DValue.createWithString("0px")
        }
    }

    /**
     * A missing second part gives '0px', so '10px' yields 0px. Parts after the second are ignored.
     */
    fun getSecondDValueFromTwoValueString(_twoValueString:String):DValue? {
        val stringPair = _twoValueString.split("|")
        return if(stringPair.size < 2) {
            DValue.createWithString("0px")
        } else {
            DValue.createWithString(stringPair[1])
        }
    }

    /**
     * Decodes Base64 text with the DEFAULT flags, then decodes the bytes as an image. Invalid
     * Base64 throws and gives null, and bytes that are not a known image format also give null
     * from BitmapFactory.
     */
    fun stringToBitmap(encodedString: String?): Bitmap? {
        return try {
            val encodeByte: ByteArray = Base64.decode(encodedString, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: Exception) {
            e.message
            null
        }
    }

    /**
     * 앱 데이터를 저장할 기본 경로를 만들고 반환한다.
     */
    fun getBaseDir(): String {
        // Picks a root: the app's own external files dir on mounted external storage above API 29,
        // the shared external storage root on older versions, or the internal filesDir when
        // nothing is mounted. It then makes sure the app folder and its 'data' folder exist and
        // returns that path.
        val sBase :String = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) { //외장메모리를 사용하는 경우
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                App.mainActivity.getExternalFilesDir(null).toString()
            }
            else {
                Environment.getExternalStorageDirectory().absolutePath
            }
        } else {
            App.mainActivity.filesDir.toString()
        }

        sBase.let {
            // mkdir creates one level only, so "Obvatro" must exist before "data" is made inside
            // it.
            val fileDir = (File(it, "Obvatro"))
            if (!fileDir.isDirectory) {
                fileDir.mkdir()
            }
        }

        val dataBaseDir = (File((File(sBase, "Obvatro")).absolutePath, "data")).apply {
            if (!(this).isDirectory) {
                (this).mkdir()
            }
        }.absolutePath

        // absolutePath normally has no trailing separator, so one is added and callers can append
        // file names directly.
        val localBase = if (dataBaseDir.endsWith(File.separator)) dataBaseDir else dataBaseDir + File.separator

        return localBase
    }

    /**
     * [_arrList]에서 [state]에 맞는 index(DEFAULT, NORMAL -> 0, PRESSED -> 1, DISABLED -> 2)의 이미지를 가져온다.
     */
    fun getImageListDrawable(_arrList: ArrayList<String>, isNinePatch: Boolean, state: ButtonState, _cacheUse: Boolean = true): Drawable? {
        // SELECTED shares slot 1 with PRESSED, and SELECTED_DISABLED uses slot 3.
        val indexFromState = when(state) {
            ButtonState.DEFAULT,
            ButtonState.NORMAL -> 0
            ButtonState.PRESSED -> 1
            ButtonState.DISABLED -> 2
            ButtonState.SELECTED -> 1
            ButtonState.SELECTED_DISABLED -> 3
        }

        // A list too short for the state gives null, so a 2-entry list asked for DISABLED returns
        // null. A blank entry is passed on to DResourceManager as it is.
        val resource = _arrList.getOrNull(indexFromState) ?: return null
        return DResourceManager.getImageResource(resource, isNinePatch, _cacheUse)
    }

    /**
     * Builds a StateListDrawable from [normal, pressed, disabled] image names and returns null for
     * an empty list. Images are loaded with the cache off. Blank entries, and any entry past index
     * 2, are not added.
     */
    fun stateListDrawable(_arrList: ArrayList<String>, isNinePatch: Boolean): StateListDrawable? {
        return StateListDrawable().apply {
            if (_arrList.isNotEmpty()) {
                // Added last to first because StateListDrawable uses the first matching state, and
                // the WILD_CARD normal entry matches everything. For [n, p, d] the order is d, p,
                // n, so normal is the fallback.
                for (i in _arrList.indices.reversed()) {
                    _arrList[i].takeIf { it.isNotBlank() }?.let {
                        val crntDrawable =
                            DResourceManager.getImageResource(it, isNinePatch, false)
                        when(i) {
                            ColorState.NORMAL.value -> {
                                this.addState(StateSet.WILD_CARD, crntDrawable)//이게 기본...좀 더 테스트 필요
                            }
                            ColorState.PRESSED.value -> {
                                this.addState(intArrayOf(android.R.attr.state_pressed), crntDrawable)
                            }
                            ColorState.DISABLED.value -> {
                                // A negated attribute matches when the state is absent, so this
                                // entry is used when the view is not enabled.
                                this.addState(intArrayOf(-android.R.attr.state_enabled), crntDrawable)
                            }
                        }
                    }
                }
            } else {
                return null
            }
        }
    }

    /** What [view] shows now, drawn into a new bitmap of its size. */
    fun getBitmap(view: View): Bitmap {
        // Width and height are at least 1, because createBitmap throws on 0. A view not yet laid
        // out gives a blank 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun getCompressedByteArray(bitmap: Bitmap, format: Bitmap.CompressFormat): ByteArray {
        val stream = ByteArrayOutputStream()
        // Quality 100 is passed for every format. Lossless formats such as PNG ignore it.
        bitmap.compress(format, 100, stream)
        return stream.toByteArray()
    }

    fun getJpegByte(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    fun getJpegByte(bitmap: Bitmap): ByteArray? {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * "."으로 구분된 버전의 각 자리를 3자리 숫자로 이어 붙인다.
     */
    fun getNetworkVersionFormat(versionType: String): String {
        // Each '.'-separated part is zero-padded to at least three digits: '1.2.13' gives
        // '001002013'. A part over 999 keeps all its digits, so '1000' stays '1000'. A non-numeric
        // part throws NumberFormatException.
        var result = ""
        for (part in versionType.split(".")) {
            result += String.format("%03d", part.toInt())
        }
        return result
    }

    /**
     * [getNetworkVersionFormat]과 같으나 마지막 자리는 첫 글자만 사용한다.
     */
    fun getNetworkVersionFormatWithOutLastChar(versionType: String): String {
        // Only the first character of the last part is used: '1.2.3b' gives '001002003', and
        // '1.2.13' gives '001002001'.
        val parts = versionType.split(".")
        var result = ""
        for (i in 0..parts.size - 1) {
            var part = parts[i]
            if (i == parts.size - 1) {
                part = part.substring(0, 1)
            }
            result += String.format("%03d", part.toInt())
        }
        return result
    }

    /**
     * 코어 메소드 호출 (Firebase 로그 포함)
     */
    fun callCoreMethod(
    _viewId: Int,
    _compId: Int,
    _method: String,
    _params: String,
    _tagId: String? = "",
    _ignoreParam:Boolean = false,
    _ignoreFirebase:Boolean = false
    ) {
        //로그에서 파라미터를 제외할지 여부
        val targetParams = if(_ignoreParam) "" else _params

        // The log line carries the map id resolved from _viewId. _ignoreParam blanks the params in
        // the log only, and the core still gets them in full.
        val logMessage = "method: $_method, map: ${App.DCore.getMapId(_viewId)}, tag: $_tagId, params: $targetParams"

        // Logged before the core call, so the message is already recorded if that call crashes.
        if(!_ignoreFirebase) {
            //firebase crashlytics ===============================================>
           Util.log4Firebase(logMessage)
        }
        //--------------------------------------------------------------------------------->
        App.DCore.callCoreMethod(_viewId, _compId, _method, _params)
    }

    /**
     * Crashlytics keeps these messages and attaches them to the next crash or non-fatal report
     * instead of sending them alone.
     */
    fun log4Firebase(log: String) {
        FirebaseCrashlytics.getInstance().log(log)
    }

    fun sendCoreEvent(_viewId: Int, _compId: Int, _evtType: Int, _params: String , _tagId: String? = "", _ignoreParam:Boolean = false) {
        // Unlike callCoreMethod, this does nothing until App.dCoreReady is true, and it always
        // logs to Crashlytics.
        if(App.dCoreReady) {
            //로그에서 파라미터를 제외할지 여부
            val targetParams = if(_ignoreParam) "" else _params

            val logMessage = "evt: $_evtType, map: ${App.DCore.getMapId(_viewId)}, tag: $_tagId, params: $targetParams"

            //firebase crashlytics ===============================================>
            Util.log4Firebase(logMessage)
            //--------------------------------------------------------------------------------->
            App.DCore.sendEvent(_viewId, _compId, _evtType, _params)
        }
    }

    fun checkNightMode(): Boolean {
        // Masks uiMode down to its night bits. Only UI_MODE_NIGHT_YES gives true.
        return when(App.mainActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true  // 다크모드일때 할 것
            Configuration.UI_MODE_NIGHT_NO -> false// 다크모드가 아닐때 할 것
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false// 설정된 값이 없을 때.
            else -> false
        }
    }

    fun resizeBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        }
        // Scales so the longer side is at most 2048 and keeps the aspect ratio. 4096x3000 gives a
        // ratio of 2 and a size of 2048x1500.
        val maxResolution = 2048
        var width: Int = bitmap.width
        var height = bitmap.height
        when {
            width > maxResolution || height > maxResolution -> {  // 최대 해상도보다 클 경우 줄여서 세팅
                val ratio: Float = Math.max(
                    width.toFloat() / maxResolution.toFloat(),
                    height.toFloat() / maxResolution.toFloat()
                )
                width = (width.toFloat() / ratio).toInt()
                height = (height.toFloat() / ratio).toInt()
            }
        }
        // Bitmaps within the limit go through createScaledBitmap at their own size. filter false
        // samples without smoothing.
        return Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    /** Turns [bitmap] upright by the EXIF orientation of the image at [uri]; the input is recycled when turned. */
    fun rotateBitmapIfNeeded(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // Reads orientation from a fresh stream of uri. A read error or a missing tag counts as
        // undefined, and the bitmap is then returned untouched. Only the three pure rotations are
        // handled; mirrored orientations are returned as they are.
        val orientation = try {
            context.contentResolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            } ?: ExifInterface.ORIENTATION_UNDEFINED
        } catch (e: IOException) {
            DLog.e(this, e.toString())
            ExifInterface.ORIENTATION_UNDEFINED
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
            // Rotating by -90 gives the same result as 270 degrees.
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
            else -> return bitmap
        }
        val resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The input is recycled only when createBitmap returned a different object, so the
        // returned bitmap is never a recycled one.
        if (resultBitmap != bitmap) bitmap.recycle()
        return resultBitmap
    }

    fun rotateBitmap(bitmap: Bitmap, filePath: String): Bitmap {
        // Same rotation as rotateBitmapIfNeeded, but EXIF is read from a file path. After a
        // rotation the input is always recycled, so callers must use only the returned bitmap. An
        // OutOfMemoryError in createBitmap happens before recycling, so the original is returned
        // intact.
        val ei = ExifInterface(filePath)
        try {
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            val matrix = Matrix()

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
                else -> return bitmap
            }// if Orientation is normal or unknown, don't process it

            val resultBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()//메모리를 최대한 아끼기 위해서 미리 비워둠.
            return resultBitmap
        } catch (e: FileNotFoundException) {
            DLog.e(this, e.toString())
        } catch (e: IOException) {
            DLog.e(this, e.toString())
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Does nothing unless logging is enabled. It stops the shell process, reads the whole log file
     * into memory and writes it to App.logFileUri when that is set. Exceptions from opening or
     * writing reach the caller.
     */
    fun copyLog(contentResolver: ContentResolver) {
        val appInst = App

        if (!appInst.isLogEnabled) {
            return
        }

        appInst.shellProcess?.let {
            // The process is destroyed first, so the file is no longer being written while it is
            // read.
            it.destroy()
        }

        val logFile = appInst.logFile
        val source = contentResolver.openInputStream(Uri.fromFile(logFile))
        if (source != null) {
            // The buffer is sized from available() and filled with a single read call.
            val byteArray = ByteArray(source.available())

            source.read(byteArray)
            source.close()

            appInst.logFileUri?.let {
                val dst = contentResolver.openOutputStream(it)
                if (dst != null) {
                    dst.write(byteArray)
                    dst.close()
                }
            }
        }
    }

    /**
     * Combines horizontal and vertical gravity with a bitwise or. Without _vertical,
     * defaultTopMiddleBottom is used, which defaults to MIDDLE's native value.
     */
    fun makeGravity(_textAlign: LeftCenterRight, _vertical: TopMiddleBottom?, defaultTopMiddleBottom: Int = TopMiddleBottom.MIDDLE.defaultNativeValue): Int {
        var align = defaultTopMiddleBottom or _textAlign.defaultNativeValue

        if(_vertical!=null) {
            align = _vertical.defaultNativeValue or _textAlign.defaultNativeValue
        }
        return align
    }

    fun needToRefresh(_viewId:Int, _createTime:Long, _forceRefresh: Boolean = false): Boolean {
        // Preload views get 7000 ms and others 5000 ms. A view created 6 s ago passes the age
        // check only when it is a preload view or a refresh is forced.
        val waitingTime = if(App.mainActivity.preloadViewIds.contains(_viewId)) 7000L else 5000L

        // A forced refresh (the app's, or the view's own _forceRefresh) ignores the age limit but still requires the view to be visible, a
        // popup, or an active preload.
        if((App.isForceRefresh || _forceRefresh || (System.currentTimeMillis() - _createTime) <= waitingTime))
        {
            // View id 0 passes as soon as the time check does.
            if (_viewId == 0) {
                return true
            }

            if (_viewId == App.mainActivity.crntViewId) {
                return true
            }

            if (_viewId == App.mainActivity.extendViewId && App.mainActivity.isExtendViewVisible) {
                return true
            }

            if( App.mainActivity.crntPopupViewIds.contains(_viewId)) {
                return true
            }

            // Preload views count only while preloading is not paused.
            if(!App.isPreloadPaused && App.mainActivity.preloadViewIds.contains(_viewId)) {
                return true
            }
        }

        return false
    }



    /**
     * Does nothing unless parent is a ViewGroup and child is a View, so callers may pass any
     * objects.
     */
    fun removeFromSuperview(parent: Any?, child:Any?) {
        if(parent is ViewGroup) {
            if (child is View) {
                parent.removeView(child)
            }
        }
    }

    fun showSystemPopup(
        message:String,
        title:String = "",
    ) {
    }

    /**
     * The colour is parsed first, and invalid text gives exceptionColor. Dark status-bar icons are
     * requested only for exactly opaque white ('#ffffff' or '#ffffffff'); near-white such as
     * '#fefefe' keeps light icons.
     */
    fun setStatusBarColor(color: String) {
        val argb = Util.convertRGBAStringToARGBInt(color)
        val targetWindow = App.mainActivity.window
        targetWindow.statusBarColor = argb

        val targetView = App.mainActivity.window.decorView
        WindowInsetsControllerCompat(
            App.mainActivity.window,
            targetView).isAppearanceLightStatusBars = argb == Color.WHITE
    }

    /**
     * Same rule as setStatusBarColor: only exactly opaque white switches the navigation bar to
     * dark icons.
     */
    fun setNavigationBarColor(color: String) {
        val argb = Util.convertRGBAStringToARGBInt(color)
        App.mainActivity.window.navigationBarColor = argb
        WindowInsetsControllerCompat(
            App.mainActivity.window,
            App.mainActivity.window.decorView).isAppearanceLightNavigationBars = argb == Color.WHITE
    }

 }
