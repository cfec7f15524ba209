/*
 * Draws text on a plain View without TextView, using a trimmed copy of the assigned text. Each
 * draw runs through onDraw. It first calls updatePaints, which picks the text size (length-based,
 * shrink-to-fit or minimum-font rules) and copies it to both the drawing paint and the measuring
 * paint. It then draws in one of two ways: through a cached StaticLayout rendered into an
 * offscreen bitmap when hasInnerHtml is set, or by breaking the text into rows itself with
 * Paint.breakText and drawing each row. When minTextWidth or isEmptyHeight is set, the size the
 * content needs is reported as strings through textViewSizeChangeListener, and onMeasure takes its
 * width from getMinWidth, cached by TextMinWidthChecker. Every size passes through getTextSpSize,
 * which scales by DFontManager's ratio and caps the result at maxFontSizePx.
 */
package com.obvatro.view

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.DTab
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.LeftCenterRight
import com.obvatro.component.common.type.LineBreakEnum
import com.obvatro.component.common.type.TopMiddleBottom
import com.obvatro.manager.DFontManager
import com.obvatro.manager.DLog
import kotlin.math.roundToInt

/**
 * Subclasses matter to measuring: getTextBoxSize checks `this is DTab` and then measures with the
 * bold paint instead of the regular one.
 */
open class DTextView : View {
    /**
     * The lineBreak value saved when auto-size is switched on, and put back when it is switched
     * off.
     */
    private var oldLineBreak: LineBreakEnum = LineBreakEnum.ELLIPSIS_NON
    /**
     * invalidate only schedules a redraw, so calling it before the field is assigned still lets
     * the next draw see the new value.
     */
    var verticalAlign: TopMiddleBottom = defaultTextVerticalAlign
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    var gravity = 0
    /**
     * Backing field for ellipsize; isAutoSizeEnabled writes it directly, so those changes bypass
     * the invalidate in the public setter.
     */
    private var mEllipsize: TextUtils.TruncateAt? = null
    var ellipsize: TextUtils.TruncateAt?
        get() = mEllipsize
        set(value) {
            if (mEllipsize != value) {
                invalidate()
            }
            mEllipsize = value
        }
    /**
     * Content width seen at the last autoSizeText run; the constructor sets it to -1 so the first
     * run can never match it and skip.
     */
    private var prevAvailableWidth = 0
    /**
     * Pixel size used only when this is a DTab: if it is nonzero, getTextBoxSize measures with it
     * in place of the size it is given.
     */
    private var mSelectedTextSize = 0f
    /**
     * Forces the HTML path to rebuild its StaticLayout once; it is cleared right after the
     * rebuild.
     */
    var textChanged = true
    /**
     * updatePaints clamps this to 0..1 and scales it to a paint alpha, e.g. 0.5 * 255 = 127.5,
     * which rounds to 128.
     */
    var textAlpha = 1f
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    var maxFontSizePx = Float.MAX_VALUE
    /**
     * getMinWidth adds this twice, once for each side, and only when the computed width is
     * positive.
     */
    var extraPadding = 0

    /**
     * Caches the getMinWidth result for onMeasure; onDraw resets it on every frame, so the first
     * measure after a draw always recomputes.
     */
    private var minWidthChecker: TextMinWidthChecker = TextMinWidthChecker()
    class TextMinWidthChecker {
        var minChkText: CharSequence? = null
        var minChkWidth : Int = -1
        var minChkMinTextWidth: String? = null
        var paddingLeft : Int = -1
        var paddingRight : Int = -1
        var minWidth : Int = -1
        fun init() {
            minChkText = null
            minChkWidth = -1
            minChkMinTextWidth = null
            paddingLeft = -1
            paddingRight = -1
            minWidth = -1
        }
        // Returns true and records the new inputs when no width is cached yet or any input differs
        // from the last call; the caller must then store the fresh value in minWidth.
        fun needToGetMinWidth(text:CharSequence?, viewWidth: Int, minTextWidth:String?, paddingLeft: Int, paddingRight: Int): Boolean {
            if (minWidth == -1 || text != minChkText || viewWidth != minChkWidth || minTextWidth != minChkMinTextWidth || paddingLeft != this.paddingLeft || paddingRight != this.paddingRight) {
                minChkText = text
                minChkWidth = viewWidth
                minChkMinTextWidth = minTextWidth
                this.paddingLeft = paddingLeft
                this.paddingRight = paddingRight
                return true
            }
            return false
        }
    }

    /**
     * Rows built by the plain drawing path: text rows alternate with spacer rows that have empty
     * text and height lineSpacingBetweenLines.
     */
    private var mRowDataArray = ArrayList<RowOptions>()
    /**
     * For text rows, height is one line box (descent minus ascent) measured at mTextSize.
     */
    class RowOptions {
        var text:CharSequence = ""
        var height = 0f
    }

    /**
     * The first assignment, while the field is still null, neither flags re-sizing nor
     * invalidates. Later assignments always flag the minimum-font check, and a different value
     * also updates contentDescription, flags auto-size and redraws. Assigning null leaves trimText
     * as it was.
     */
    var text: CharSequence? = null
        set(value) {
            if (field != null) {
                mNeedsMinFontSizeText = true
                if (field != value) {
                    contentDescription = value
                    mNeedsAutoSizeText = true
                    invalidate()
                }
            }
            field = value
            value?.let {
                trimText = it.trimEnd()
            }
        }
    private var mText: String=""

    /**
     * mTextPaint draws, mCalcPaint only measures, and mBoldPaint measures DTab text with the bold
     * typeface.
     */
    private var mTextPaint = TextPaint()
    private var mCalcPaint = TextPaint()
    private var mBoldPaint = TextPaint()
    private var mTypeface: Typeface? = null
    /**
     * Built only on the HTML path; onSizeChanged, autoSizeText, resetSize and resetSizeHtml clear
     * it so the next draw rebuilds it.
     */
    private var mStaticLayout: StaticLayout? = null

    var maxLines : Int = Int.MAX_VALUE
        set(value) {
            if(field != value) {
                invalidate()
            }
            field = value
        }

    private var mTextColor: ColorStateList = defaultTextColor
    var textColors : ColorStateList
    get() {
        return mTextColor
    }
    set(value) {
        mTextColor = value
        updateTextColors()
    }

    /**
     * When set, the view's height follows its content: onDraw reports padding plus text height
     * through onChangeHeight, and autoSizeText ignores height overflow.
     */
    var isEmptyHeight = false
    var textAlign: LeftCenterRight = defaultTextAlign
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    private var mNeedsMinFontSizeText = false
    var minFontSize = 0f
        set(value) {
            mNeedsMinFontSizeText = true
            field = value
        }

    /**
     * Enabling saves maxLines, lineBreak and ellipsize, forces ELLIPSIS_NON unless isDragTableText
     * is set, clears ellipsize, and sizes the text at once using the current measured size.
     * Disabling restores the saved values only if something was saved.
     */
    var isAutoSizeEnabled = false
        set(value) {
            if (value) {
                mNeedsAutoSizeText = true
                oldMaxLins = maxLines
                oldLineBreak = lineBreak
                lineBreak = if(isDragTableText) {oldLineBreak} else {LineBreakEnum.ELLIPSIS_NON}
                oldEllipsize = mEllipsize
                mEllipsize = null
                autoSizeText()
            } else {
                oldMaxLins?.let {
                    maxLines = it
                    lineBreak = oldLineBreak
                    mEllipsize = oldEllipsize
                    oldMaxLins = null
                }
            }
            field = value
        }
    /**
     * Null means no settings are saved from an earlier enable of auto-size.
     */
    private var oldMaxLins:Int? = null
    private var oldEllipsize: TextUtils.TruncateAt? = null
    /**
     * autoSizeText clears this only when it finds a size that fits, so a failed fit is retried on
     * the next draw.
     */
    var mNeedsAutoSizeText = false
    var lineBreak: LineBreakEnum = defaultLineBreak
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    private var mHint: CharSequence? = null
    private var mHintTextColor: ColorStateList? = null
    private var mCurTextColor: Int? = null
    private var mCurHintTextColor: Int? = null
    private var mLinkTextColor: ColorStateList? = null
    var isDragTableText = false
    var isAllCaps = false

    /**
     * Replaces the whole flag set of both paints on every updatePaints call; the default is
     * anti-aliasing.
     */
    var paintFlags: Int = defaultPaintFlag
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }

    /**
     * Minimum character count of the trimmed text before minFontSize applies, used when no length
     * table entry matches.
     */
    var lengthBasedFontLimit: Int = 10

    /**
     * Parallel to lengthBasedFontLimits. The chosen entry is assigned directly as the text size
     * and is not multiplied by anything.
     */
    var lengthBasedFontScales: ArrayList<Float>? = null
    /**
     * Character-count thresholds; the last index whose threshold the text length reaches picks the
     * entry in lengthBasedFontScales.
     */
    var lengthBasedFontLimits: ArrayList<Int>? = null
    /**
     * When true and the length-based size does not fit the text on one line, autoSizeText shrinks
     * it further from that size.
     */
    var lengthBasedFontAutofit: Boolean = false

    /**
     * Applied to both paints so that measured widths match what is drawn.
     */
    var letterSpacing = 0f
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    /**
     * Height of the spacer rows between drawn lines; getTextBoxSizeMultiLine adds it to every row
     * it counts.
     */
    var lineSpacingBetweenLines = 0f
        set(value) {
            if (field != value) {
                invalidate()
            }
            field = value
        }
    /**
     * The text with trailing whitespace removed. Drawing, measuring and sizing read this rather
     * than text.
     */
    private var trimText: CharSequence? = null
    /**
     * Parsed by DValue with HTML points as the default unit; while it is set, the view's width is
     * driven by the content.
     */
    var minTextWidth: String? = null

    /**
     * Picks the line with the most characters, not the widest measured line, and measures it at
     * mTextSize. For "ab\nlonger" it measures "longer". The height is one line box, whatever the
     * number of lines.
     */
    val textBoxSize: SizeF? get() {
        var calText = trimText.toString()
        if (calText.contains("\n")) {
            val lines = calText.split("\n")
            if (lines.isNotEmpty()) {
                calText = lines[0]
                for(row in lines.indices) {
                    if (calText.length < lines[row].length) {
                        calText = lines[row]
                    }
                }
            }
        }
        val ret = getTextBoxSize(calText, mTextSize)
        return SizeF(ret.width(), ret.height())
    }
    // for text size
    private var mOriginalTextSize = 0f
    /**
     * Current effective size; the sizing modes reset it to mOriginalTextSize before applying their
     * rules.
     */
    private var mTextSize = 0f
    /**
     * Result of the last autoSizeText run; it stays at the starting size when no size above zero
     * fits.
     */
    private var mOptimalTextSize = 0f
    /**
     * Takes precedence over isAutoSizeEnabled in updatePaints.
     */
    var useMinFontSizeIfTextTooLong = false
    /**
     * Line spacing for the StaticLayout path only; the plain path uses lineSpacingBetweenLines.
     */
    private var mSpacingMulti = 0f
    private var mSpacingAdd = 0f


    /**
     * Converts using the system display metrics rather than the view's context, and does not
     * trigger a redraw.
     */
    fun setSelectedTextSize(unit: Int, size: Float) {
        val sizeValue = TypedValue.applyDimension(unit, size, Resources.getSystem().displayMetrics)
        if (sizeValue == mSelectedTextSize) {
            return
        }
        mSelectedTextSize = sizeValue
    }

    /**
     * The cached layout was built for the old width, so it is dropped here.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mStaticLayout = null
    }

    /**
     * Trims, sizes and then draws through either the HTML path or the plain path. Either path may
     * report a new width or height to the listener; the plain path stops drawing for this frame
     * when it reports a width change.
     */
    public override fun onDraw(_canvas: Canvas) {
        super.onDraw(_canvas)

        // Clearing the cache here makes the next onMeasure recompute the minimum width with the
        // text size this draw settles on.
        minWidthChecker.init()
        val text = trimText

        if(text == null) return
        if(text.isEmpty()) return
        if((measuredWidth > 0) && (measuredHeight> 0)) {

            var drawingBoxWidth = measuredWidth - this.paddingLeft - this.paddingRight
            var drawingBoxHeight = measuredHeight - this.paddingTop - this.paddingBottom
            // A box narrower than one pixel is drawn only for min-width views, and then clamped to
            // 1 so that layout and breakText get a positive width.
            if(drawingBoxWidth < 1) {
                if(minTextWidth == null) return
                drawingBoxWidth = 1
            }

            // `and` evaluates every operand; an empty box stops here unless min-width or
            // content-height mode needs the reports below.
            if((drawingBoxWidth <= 0 || drawingBoxHeight <= 0) and (minTextWidth == null) and (!isEmptyHeight)) {
                return
            }

            // Must run before any measuring so that every width and height below uses this frame's
            // text size.
            updatePaints()

            // SpannableString keeps any spans already in the text, so styled spans survive into
            // the layout.
            if (hasInnerHtml) {
                val spannedText = SpannableString(text)
                var alignment = Layout.Alignment.ALIGN_NORMAL

                if (textAlign == LeftCenterRight.CENTER) {
                    alignment = Layout.Alignment.ALIGN_CENTER
                } else if (textAlign == LeftCenterRight.RIGHT) {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE
                }

                // Changes to the paint size or alignment do not rebuild the layout on their own;
                // it is rebuilt only after something clears it or textChanged is set.
                if (mStaticLayout == null || textChanged == true) {
                    textChanged = false
                    val builder = StaticLayout.Builder.obtain(
                        spannedText, 0, spannedText.length, mTextPaint, drawingBoxWidth
                    )

                    builder.setAlignment(alignment)
                    builder.setLineSpacing(mSpacingAdd, mSpacingMulti)
                    builder.setMaxLines(maxLines)
                    builder.setEllipsize(mEllipsize)

                    mStaticLayout = builder.build()

                    // TextView Width조정
                    minTextWidth?.let {
                        // The width is reported but the draw carries on; the comparison is against
                        // the current laid-out width.
                        val minWidth = getMinWidth(spannedText.toString(), it)
                        if (width != minWidth) {
                            textViewSizeChangeListener?.let { listener->
                                listener.onChangeWidth(minWidth.toString())
                            }
                        }
                    }
                }

                // Checked after the layout is built so the width report above still happens;
                // Bitmap.createBitmap needs both sides to be positive.
                if (drawingBoxWidth <= 0 || drawingBoxHeight <= 0) {
                    Util.showSystemPopup("TextView bitmap width and height must be > 0", "DTextView OnDraw")
                    return
                }

                // A new bitmap the size of the content box is made on every draw; anything the
                // layout draws outside it is clipped.
                val drawingBitmap = Bitmap.createBitmap(drawingBoxWidth, drawingBoxHeight, Bitmap.Config.ARGB_8888)
                val drawingCanvas = Canvas(drawingBitmap)

                mStaticLayout?.let { staticLayout->
                    val heightOfLayout = staticLayout.height

                    // TextView HEIGHT 조정
                    if (isEmptyHeight) {
                        // Reported only when it differs from the current height, which avoids a
                        // report on every frame.
                        val newHeight = paddingTop + heightOfLayout + paddingBottom
                        if (height != newHeight) {
                            textViewSizeChangeListener?.let { listener->
                                listener.onChangeHeight(newHeight.toString())
                            }
                        }
                    }

                    var startY = 0f
                    // MIDDLE uses integer division, e.g. box 100 and layout 45 give (55) / 2 = 27.
                    when (verticalAlign) {
                        TopMiddleBottom.TOP -> { startY = 0f }
                        TopMiddleBottom.MIDDLE -> { startY = ((drawingBoxHeight - heightOfLayout) / 2).toFloat() }
                        TopMiddleBottom.BOTTOM -> { startY = ((drawingBoxHeight - heightOfLayout).toFloat()) }
                        else -> {}
                    }
                    // The layout is drawn at the bitmap's origin; padding and vertical alignment
                    // are applied when the bitmap is placed on the view canvas.
                    staticLayout.draw(drawingCanvas)
                    val saveCount = _canvas.save()
                    if (this.paddingLeft > 0) _canvas.translate(this.paddingLeft.toFloat(), 0f)
                    if (this.paddingTop > 0) _canvas.translate(0f, this.paddingTop.toFloat())
                    mTextPaint.linkColor = mTextPaint.color
                    _canvas.drawBitmap(drawingBitmap, 0f, startY, mTextPaint)
                    _canvas.restoreToCount(saveCount)
                }

            } else {
                // Real line breaks become the two characters backslash and n so the check below
                // can spot them; the row code turns them back into line breaks.
                var strText = text.toString()
                val isCarriageReturn = strText.indexOf('\n')
                strText = if(isCarriageReturn > -1) {
                    strText.replace("\n", "\\n")
                } else {
                    strText
                }

                // Text with a line break gets maxLines Int.MAX_VALUE - 1, so it can never take the
                // single-row branch below; assigning through the setter also schedules another
                // draw.
                if (maxLines == Int.MAX_VALUE && strText.indexOf("\\n") >= 0) maxLines = 2147483646
                if (strText.isEmpty()) return
                if (drawingBoxWidth == 0) {
                    return
                }

                mRowDataArray.clear()

                val restBoxSize = getTextBoxSizeMultiLine(strText, mTextSize)
                // With unlimited lines and no line break, the whole trimmed text becomes one row
                // when the measured overflow width reaches the box width; otherwise it goes
                // through the row breaker.
                if (maxLines == Int.MAX_VALUE && restBoxSize.width() >= drawingBoxWidth) {
                    val rowData = RowOptions()
                    rowData.text = strText.trim()
                    rowData.height = getTextBoxSize(strText, mTextSize).height()
                    mRowDataArray.add(rowData)
                } else {
                    // Each pass takes as many characters as fit and cuts at the first line break,
                    // keeping it. In word-wrap mode it backs up to a space, and it ellipsizes the
                    // last allowed row. It stops when the text is used up or maxLines is reached.
                    var rest = strText.replace("\\n", "\n")

                    var preCarriageReturn: Int = -1
                    var subIndex = 1
                    while (true) {
                        var maxWidthRestTxtLengthIndex: Int = -1
                        // When the previous row ended by width rather than at a line break, a line
                        // break at the front of the rest is dropped so it does not make an empty
                        // row.
                        if (subIndex > 1 && preCarriageReturn < 0 && rest[0] == '\n') rest = rest.substring(
                            1, rest.length
                        )

                        maxWidthRestTxtLengthIndex = mTextPaint.breakText(
                            rest, true, drawingBoxWidth.toFloat(), null
                        )

                        // Zero means not even one character fits the width, which ends the row
                        // list.
                        if (maxWidthRestTxtLengthIndex == 0) {
                            break
                        } else {
                            val token = rest.substring(0, maxWidthRestTxtLengthIndex)
                            val carriageReturnIndex = token.indexOf('\n')

                            preCarriageReturn = carriageReturnIndex
                            // The row ends just after the line break; the break character itself
                            // is removed when the row text is stored.
                            if (carriageReturnIndex >= 0) {
                                maxWidthRestTxtLengthIndex = carriageReturnIndex + 1
                            }

                            // word wrap 예외 처리
                            if(lineBreak == LineBreakEnum.WORDWRAP) {
                                // Walks back to the last space before the break point, e.g. "hello
                                // world foo" with 13 characters fitting stops at index 11, giving
                                // "hello world". If no space is found the character break is kept.
                                var indexToBreak = maxWidthRestTxtLengthIndex
                                while(indexToBreak > 0 && indexToBreak < rest.length && rest[indexToBreak]!=' ' ) {
                                    indexToBreak--
                                }
                                if(indexToBreak > 0) {
                                    maxWidthRestTxtLengthIndex = indexToBreak
                                }
                            }

                            // The ellipsis is measured over all of the remaining text; this is the
                            // last row, so the loop ends right after it.
                            val lineTxt = if (isAutoSizeEnabled == false && subIndex == maxLines && (mEllipsize == TextUtils.TruncateAt.END || lineBreak == LineBreakEnum.ELLIPSIS_END)) {
                                TextUtils.ellipsize(
                                    rest, mTextPaint, drawingBoxWidth.toFloat(), TextUtils.TruncateAt.END
                                ).toString()
                            } else {
                                rest.substring(0, maxWidthRestTxtLengthIndex)
                            }

                            val rowData = RowOptions().also {
                                val textWithoutCarriageReturn = lineTxt.replace("\n", "")
                                it.text = textWithoutCarriageReturn.trim()
                                it.height = getTextBoxSize(textWithoutCarriageReturn, mTextSize).height()
                            }
                            mRowDataArray.add(rowData)

                            // Spacer rows go only between text rows, so 3 rows of 20px with a
                            // spacing of 4 add up to 68px.
                            if (maxWidthRestTxtLengthIndex >= rest.length || subIndex >= maxLines) {
                                break
                            } else {
                                if (subIndex < maxLines)
                                    mRowDataArray.add(RowOptions().also{it.height = lineSpacingBetweenLines})
                                rest = rest.substring(maxWidthRestTxtLengthIndex)
                            }
                            subIndex++
                        }
                    }
                }

                // TextView Width조정
                var isChanged = false
                // When the listener is told about a new width, the method returns without drawing
                // or reporting height for this frame.
                minTextWidth?.let {
                    val minWidth = getMinWidth(text.toString(), it)
                    if (width != minWidth) {
                        textViewSizeChangeListener?.let { listener->
                            listener.onChangeWidth(minWidth.toString())
                            isChanged = true
                        }
                    }
                    if (isChanged == true) return
                }

                // TextView HEIGHT 조정
                val totalHeight = mRowDataArray.map { it.height }.sum()
                // Unlike the HTML path, this reports on every draw even when the height has not
                // changed, and it sends a Float string such as "68.0".
                if(isEmptyHeight) {
                    val fHeight = paddingTop + totalHeight + paddingBottom
                    textViewSizeChangeListener?.let { listener->
                        listener.onChangeHeight(fHeight.toString())
                    }
                }

                // With several rows, the whole block is placed by totalHeight and each row is
                // drawn top-aligned at its own y. A single row instead has its anchor placed at
                // the top, middle or bottom of the box, and drawTextAt shifts it by its own
                // height.
                if (mRowDataArray.size > 1) {
                    var textStartX = paddingLeft.toFloat()
                    var textStartY = paddingTop.toFloat()

                    if (textAlign == LeftCenterRight.CENTER) {
                        // drawingBoxWidth / 2 is integer division, so a width of 101 puts the
                        // anchor at 50.
                        textStartX += drawingBoxWidth / 2
                    } else if (textAlign == LeftCenterRight.RIGHT) {
                        textStartX += drawingBoxWidth
                    }

                    if (verticalAlign == TopMiddleBottom.MIDDLE) textStartY += (drawingBoxHeight - totalHeight) / 2
                    else if (verticalAlign == TopMiddleBottom.BOTTOM) textStartY += (drawingBoxHeight - totalHeight)

                    for(row in 0 until mRowDataArray.size) {
                        val data = mRowDataArray[row]
                        drawTextAt(
                            _canvas, textStartX, textStartY, textAlign, TopMiddleBottom.TOP, data.text.toString()
                        )

                        textStartY += data.height
                    }
                } else {
                    var textStartX = paddingLeft.toFloat()
                    var textStartY = paddingTop.toFloat()

                    if(textAlign == LeftCenterRight.CENTER) {
                        textStartX += drawingBoxWidth / 2
                    } else if(textAlign == LeftCenterRight.RIGHT) {
                        textStartX += drawingBoxWidth
                    }

                    if(verticalAlign == TopMiddleBottom.MIDDLE) textStartY += drawingBoxHeight / 2
                    else if(verticalAlign == TopMiddleBottom.BOTTOM) textStartY += drawingBoxHeight

                    for(row in 0 until mRowDataArray.size) {
                        val data = mRowDataArray[row]
                        drawTextAt(_canvas, textStartX, textStartY, textAlign, verticalAlign, data.text.toString())
                        textStartY += data.height
                    }
                }
            }
        }
    }

    /**
     * Row count from the last getTextBoxSizeMultiLine call, which minFontSizeText reads; it stays
     * 0 when maxLines is at most 1.
     */
    private var drawingTextLine = 0
    /**
     * Replays the row breaking at the given size. The returned width is 0 unless a row is wider
     * than the content width, and the height is rows * (line box + lineSpacingBetweenLines),
     * spacing included after the last row. When maxLines is at most 1, it measures the text as a
     * single line instead.
     */
    private fun getTextBoxSizeMultiLine(_text:String, _textSize: Float): RectF {
        drawingTextLine = 0
        if(maxLines <= 1) {
            return getTextBoxSize(_text, _textSize)
        }

        // Measuring on mCalcPaint changes its text size, which updatePaints resets at the end of
        // each call.
        val cal = mCalcPaint
        val availableBoxWidth = (measuredWidth - this.paddingLeft - this.paddingRight).toFloat()
        var _rest = _text.replace("\\n", "\n")
        cal.textSize = getTextSpSize(_textSize)

        var maxWidth = 0f
        var restRowCount = 0
        while (true) {
            drawingTextLine++
            var maxLengthIndex = cal.breakText(_rest, true, availableBoxWidth, null)
            // breakText returns 0 both when the text is used up and when the width is zero or
            // less, which gives a row count of 0.
            if (maxLengthIndex == 0) {
                drawingTextLine = restRowCount
                val font = cal.getFontMetrics()
                val rowBoxHeight = font.descent - font.ascent + lineSpacingBetweenLines
                val height = (rowBoxHeight) * restRowCount
                return RectF(0f, 0f, maxWidth, height)
            }
            restRowCount++
            // 최대 줄에 도달하면 남은 텍스트를 모두 마지막 줄로 계산한다.
            if (restRowCount >= maxLines) maxLengthIndex = _rest.length

            val token = _rest.substring(0, maxLengthIndex)
            val carriageReturnIndex = token.indexOf('\n')
            if(carriageReturnIndex >= 0) {
                maxLengthIndex = carriageReturnIndex + 1
            }
            val boxWidth = cal.measureText(_rest.substring(0, maxLengthIndex))
            // Only rows that overflow the width are recorded, so a positive width means the text
            // did not fit within maxLines.
            if(boxWidth > availableBoxWidth) maxWidth = boxWidth
            _rest = _rest.substring(maxLengthIndex)
        }
    }

    /**
     * The width arrives as an integer string; the height arrives as an integer string from the
     * HTML path or a Float string from the plain path.
     */
    public var textViewSizeChangeListener: TextViewSizeChange? = null
    public interface TextViewSizeChange {
        fun onChangeWidth(_width: String)
        fun onChangeHeight(_height: String)
    }

    /**
     * Used only when the StaticLayout is built; it neither clears the cached layout nor redraws.
     */
    public fun setLineSpacing(add:Float, mult:Float)
    {
        if(mSpacingAdd == add && mSpacingMulti == mult) {
            return
        }
        mSpacingAdd = add
        mSpacingMulti = mult
    }

    /**
     * Places the text box from the anchor point by alignment. The baseline is the box top minus
     * the ascent, which is negative, so with an ascent of -16 and y 10 the baseline is 26.
     */
    private fun drawTextAt(canvas: Canvas, x:Float, y:Float, horizontalAlign: LeftCenterRight, verticalAlign: TopMiddleBottom, _text:String):RectF {
        val boxWidth = mTextPaint!!.measureText(_text)
        val font = mTextPaint!!.getFontMetrics()
        val boxHeight = font.descent - font.ascent

        val textStartX = when(horizontalAlign) {
            LeftCenterRight.CENTER -> x - boxWidth / 2
            LeftCenterRight.RIGHT -> x - boxWidth
            else -> x
        }

        val textStartY = when(verticalAlign) {
            TopMiddleBottom.MIDDLE -> y - boxHeight/2
            TopMiddleBottom.BOTTOM -> y - boxHeight
            else -> y
        }

        canvas.drawText(_text, textStartX, textStartY - font.ascent, mTextPaint!!)
        return RectF(textStartX, y, textStartX + boxWidth, y + boxHeight)
    }

    // 가로 가운데 정렬된 텍스트 폭만큼 뷰 하단에 밑줄을 그린다.
    fun drawUnderLine(canvas: Canvas, paint: Paint, strokeWidth: Float) {
        // Measures the untrimmed text at mTextSize. The line is drawn half a stroke above the
        // bottom edge so the whole stroke stays inside the view, e.g. height 40 and stroke 2 give
        // y 39.
        val textWidth = getTextBoxSize(text.toString(), mTextSize).width()
        val startX = paddingLeft + (width - paddingLeft - paddingRight - textWidth) / 2
        val lineY = height - strokeWidth / 2
        canvas.drawLine(startX, lineY, startX + textWidth, lineY, paint)
    }

    var hasInnerHtml:Boolean = false

    /**
     * Returns one line's measured width and line-box height. DTab instances measure with the bold
     * paint, at mSelectedTextSize when it is set.
     */
    private fun getTextBoxSize(_text:String, _textSize: Float) : RectF {
        if (this is DTab && mSelectedTextSize == 0f) {
            return getTextWidthSizeDTab(_text, _textSize)
        } else if (this is DTab && mSelectedTextSize != 0f) {
            return getTextWidthSizeDTab(_text, mSelectedTextSize)
        }

        val cal = mCalcPaint
        var width = 0f
        cal.textSize = getTextSpSize(_textSize)

        val font = cal.getFontMetrics()
        val height = font.descent - font.ascent

        val boxWidth = cal.measureText(_text)
        width = width + boxWidth
        return RectF(0f, 0f, width, height)
    }

    /**
     * Measures with the bold paint, then adds, for each space, the amount by which a regular space
     * is wider than a bold one. For example, 3 spaces with widths 6 and 5 add 3. Each paint
     * measures the space at its current text size.
     */
    private fun getTextWidthSizeDTab(_text:String, _textSize: Float) : RectF {
        var cal = mBoldPaint
        var width = 0f
        var baseSpaceBoxWidth = 0f
        var showSpaceBoxWidth = 0f
        cal.textSize = getTextSpSize(_textSize)

        val font = cal.getFontMetrics()
        val height = font.descent - font.ascent

        val boxWidth = cal.measureText(_text)
        // 공백 폭은 일반 폰트 기준으로 보정한다.
        if (_text.count { it == ' ' } > 0) {
            baseSpaceBoxWidth += mCalcPaint.measureText(" ") - mBoldPaint.measureText(" ")
            showSpaceBoxWidth = (_text.count { it == ' ' }.toFloat() * baseSpaceBoxWidth)
            if(baseSpaceBoxWidth > 0 && showSpaceBoxWidth > 0) {
                width += showSpaceBoxWidth
            }
        }
        width = width + boxWidth
        return RectF(0f, 0f, width, height)
    }

    // 폰트 비율을 적용한 크기를 maxFontSizePx 이하로 제한한다.
    private fun getTextSpSize(_textSize:Float) : Float {
        // For example, a size of 14 with a ratio of 1.2 gives 16.8; with maxFontSizePx at 16 the
        // result is 16.
        val _letterSpacing = DFontManager.getFontRatio().toFloat()

        if(maxFontSizePx < (_textSize*_letterSpacing)) {
            return maxFontSizePx
        } else {
            return (_textSize*_letterSpacing)
        }
    }

    /**
     * Resets to the original size on every call. It then applies a length-table entry if one
     * matches; otherwise it applies minFontSize once the trimmed text has at least
     * lengthBasedFontLimit characters, e.g. limit 10 and 15 characters give minFontSize.
     */
    private fun applyMinFontSizeIfTextTooLong() {
        val txt = trimText?.toString() ?: return
        if (txt.isEmpty()) return

        val tvWidth = measuredWidth - this.paddingLeft - this.paddingRight
        if(tvWidth <= 0) return

        var originalText = txt
        val len = originalText.length

        mTextSize = mOriginalTextSize
        val scaleIndex = resolveLengthBasedFontIndex(len)
        if (scaleIndex != null) {
            val scale = lengthBasedFontScales?.getOrNull(scaleIndex) ?: return
            applyTextSizeAndAutofit(originalText, len, tvWidth, scale)
            return
        }

        if (minFontSize == 0f || len < lengthBasedFontLimit) return

        applyTextSizeAndAutofit(originalText, len, tvWidth, minFontSize)
    }

    /**
     * The last matching index wins: limits [5, 10, 20] with length 12 give index 1. Lists that are
     * empty, null or of unequal size give null.
     */
    private fun resolveLengthBasedFontIndex(len: Int): Int? {
        val limits = lengthBasedFontLimits
        val scales = lengthBasedFontScales
        if (limits.isNullOrEmpty() || scales.isNullOrEmpty()) return null
        if (limits.size != scales.size) return null

        var applied: Int? = null
        for (i in limits.indices) {
            if (len >= limits[i]) applied = i
        }
        return applied
    }

    /**
     * In autofit mode the size is kept only if the whole text fits on one line. Otherwise
     * autoSizeText shrinks from fontSize, and the result is copied into both paints at once.
     */
    private fun applyTextSizeAndAutofit(txt: String, len: Int, tvWidth: Int, fontSize: Float) {
        mTextSize = fontSize

        if (lengthBasedFontAutofit) {
            mCalcPaint.textSize = getTextSpSize(fontSize)
            val endWidthChars = mCalcPaint.breakText(txt, true, tvWidth.toFloat(), null)
            if (endWidthChars < len) {
                mNeedsAutoSizeText = true
                autoSizeText(fontSize)
                mTextSize = mOptimalTextSize
                mTextPaint.textSize = getTextSpSize(mTextSize)
                mCalcPaint.textSize = mTextPaint.textSize
            }
        }
    }

    /**
     * When flagged, restores the original size and switches to minFontSize if the text breaks into
     * more than one row at that size. The flag is cleared either way.
     */
    private fun minFontSizeText() {
        if(mNeedsMinFontSizeText == true) {
            mTextSize = mOriginalTextSize
            getTextBoxSizeMultiLine(trimText.toString(), mTextSize)
            if(drawingTextLine > 1) {
                if(minFontSize != 0f) {
                    mTextSize = minFontSize
                }
            }
        }
        mNeedsMinFontSizeText = false
    }

    /**
     * Starts at the given size or the original size and lowers it by 1 until the simulated rows
     * neither overflow the width nor, unless isEmptyHeight, reach the height. For example, with
     * original 20 and no fit at 20 or 19, the result is 18.
     */
    private fun autoSizeText(optimalTextSize: Float = 0f) {
        val availableWidth = measuredWidth - this.paddingLeft - this.paddingRight

        // Skipped when nothing is flagged and the width is unchanged, which keeps the previous
        // mOptimalTextSize.
        if(mNeedsAutoSizeText == false && prevAvailableWidth == availableWidth) return
        if(optimalTextSize > 0f) {
            mOptimalTextSize = optimalTextSize
        } else {
            mOptimalTextSize = mOriginalTextSize
        }

        if(trimText == null) return
        mStaticLayout = null

        var targetTextSize = mOptimalTextSize
        val availableHeight = measuredHeight - this.paddingTop - this.paddingBottom

        prevAvailableWidth = availableWidth
        if((availableWidth <= 0 || availableHeight <= 0)) return

        while (true) {
            val boxSize = getTextBoxSizeMultiLine(trimText.toString(), targetTextSize)
            if((boxSize.width() >= availableWidth) || ((boxSize.height() >= availableHeight) && !isEmptyHeight)) {
                targetTextSize -= 1f

                // If no size above zero fits, mOptimalTextSize keeps its starting value and the
                // flag stays set.
                if (targetTextSize <= 0) {
                    break
                }
            } else {
                mOptimalTextSize = targetTextSize
                mNeedsAutoSizeText = false
                break
            }
        }
    }

    /**
     * Pushes the minimum width to the component as a "px" string, but only once the view has a
     * width and that width differs.
     */
    fun refreshMinWidth(comp: DCommonCompProtocol) {
        minTextWidth?.let {
            trimText?.toString()?.let { str->
                val minimumWidth = getMinWidth(str, it)
                if(minimumWidth != width && width > 0) {
                    comp.setWidthD(minimumWidth.toString() + "px")
                }
            }
        }
    }

    /** Drops the measured text, e.g. after the font size or weight changed, so it is laid out and drawn anew. */
    public fun resetSize() {
        mStaticLayout = null
        requestLayout()
        invalidate()
    }

    /**
     * Affects only the HTML path and does not request a new layout.
     */
    public fun resetSizeHtml() {
        if(this.hasInnerHtml) {

            mStaticLayout = null
            invalidate()
        }
    }

    /**
     * Resolves the color, spacing, flags and alpha. It then sets the size by the first mode that
     * applies: length-based, auto-size, or minimum-font.
     */
    private fun updatePaints() {
        mTextPaint.color = mTextColor.getColorForState(drawableState, mTextPaint.color)
        mTextPaint.letterSpacing = letterSpacing
        mTextPaint.flags = paintFlags
        // Must follow the color assignment, because setting a color also replaces the paint's
        // alpha.
        mTextPaint.alpha = (textAlpha.coerceIn(0F, 1F) * 255F).roundToInt()

        mCalcPaint.letterSpacing = letterSpacing
        mCalcPaint.flags = paintFlags

        if (this.useMinFontSizeIfTextTooLong){
            applyMinFontSizeIfTextTooLong()
            mTextPaint.textSize = getTextSpSize(mTextSize)
        }
        else if(isAutoSizeEnabled == true) {
            autoSizeText()
            mTextSize = mOptimalTextSize
            mTextPaint.textSize = getTextSpSize(mTextSize)
        } else {
            if(mNeedsMinFontSizeText == true) minFontSizeText()
            mTextPaint.textSize = getTextSpSize(mTextSize)
        }

        // Keeps later measuring in step with the size just chosen for drawing.
        mCalcPaint.textSize = mTextPaint.textSize
    }

    /**
     * Colors are refreshed only when at least one color list varies by state.
     */
    public override fun drawableStateChanged() {
        super.drawableStateChanged()
        try{
            if (!((mTextColor.isStateful)
                || (mHintTextColor?.isStateful == true)
                || (mLinkTextColor?.isStateful == true))) {
                return
            }
        } catch (ne: NullPointerException) {
            DLog.exception(this, ne)
            return
        }
        updateTextColors()
    }

    /**
     * Records the resolved text color and redraws on change; the paint's actual color is taken
     * from the list in updatePaints. A hint color change redraws only while mText is empty.
     */
    private fun updateTextColors() {
        var inval = false
        val state = drawableState
        val hasState = state != null && state.isNotEmpty()
        val color = if (hasState) mTextColor.getColorForState(state, mTextColor.defaultColor) else mTextColor.defaultColor

        if (mCurTextColor == null || (color != mCurTextColor)) {
            mCurTextColor = color
            inval = true
        }
        val linkTextColor = mLinkTextColor
        if (linkTextColor != null) {
            val color = if (hasState) linkTextColor.getColorForState(state, linkTextColor.defaultColor) else linkTextColor.defaultColor
            if (color != mTextPaint.linkColor) {
                mTextPaint.linkColor = color
                inval = true
            }
        }
        val hintTextColor = mHintTextColor
        if (hintTextColor != null) {
            val color = if (hasState) hintTextColor.getColorForState(state, hintTextColor.defaultColor) else hintTextColor.defaultColor
            if (mCurHintTextColor == null || (color != mCurHintTextColor) ){
                mCurHintTextColor = color
                if (mText.length == 0) inval = true
            }
        }
        if (inval) {
            invalidate()
        }
    }

    fun setTextColor(_color: Int) {
        if(_color != mTextPaint.color) {
            mTextPaint.color = _color
            // All three entries carry the same color, so it resolves to _color whatever the state.
            val colors = ColorStateList(Array(3) { intArrayOf(android.R.attr.state_enabled) }, intArrayOf(_color,_color,_color))
            setTextColor(colors)
        }
    }

    fun setTextColor(_color: ColorStateList) {
        mTextColor = _color
        updateTextColors()
    }

    /**
     * With minTextWidth set and non-empty trimmed text, the width is the cached minimum width
     * regardless of the width spec, and the height is the spec size. Otherwise View's own
     * measuring applies.
     */
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var isEstimation = false

        minTextWidth?.let {
            trimText?.let { text->
                if (text.length > 0) {
                    // The current width is part of the cache key, so a change in laid-out width
                    // forces a recompute.
                    if(minWidthChecker.needToGetMinWidth(text, width, it, this.paddingLeft, this.paddingRight)) {
                        minWidthChecker.minWidth = getMinWidth(text.toString(), it)
                    }
                    isEstimation = true
                }
            }
        }

        if(isEstimation == true) {
            setMeasuredDimension(minWidthChecker.minWidth, View.MeasureSpec.getSize(heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

    }

    /**
     * Takes the larger of the single-line text width and the parsed minimum, then adds padding and
     * extraPadding twice. For example, text 80, minimum 100, padding 8 + 8 and extra 4 give 124; a
     * total of 0 becomes 1.
     */
    fun getMinWidth(_text: String, _minTextWidth: String): Int {
        var ret = 0
        var horizontalPadding = 0

        val tvSize = getTextBoxSize(_text, mTextSize)

        // Parsed against the parent view, with App.mainActivity as the context for the conversion.
        val minWidth = DValue.createWithString(_minTextWidth, DValue.UnitType.HTML_PT, 0f)
        val mActivity = App.mainActivity

        val newMinWidth = Util.htmlValueToIntPx(
            mActivity as Context, minWidth, this.parent as? View
        )

        ret = if(tvSize.width().toInt() < newMinWidth) newMinWidth else tvSize.width().toInt()

        val paddingHorizontal = this.paddingLeft + this.paddingRight
        ret += paddingHorizontal

        if (ret > 0) {
            horizontalPadding = extraPadding
            ret += horizontalPadding * 2
        } else if (ret == 0) {
            ret = 1
        }
        return ret
    }

    /**
     * With app fonts, the style is ignored and the bold paint gets the app's bold face. With the
     * system font, style bits the chosen face lacks are faked. For example, BOLD_ITALIC on a face
     * that is only bold leaves ITALIC, which gives a skew of -0.25.
     */
    fun setTypeface(typeface: Typeface?, style: Int) {
        if(!DFontManager.getSystemFont()) {
            val font = typeface ?: DFontManager.getTypeface("normal")
            mTextPaint.isFakeBoldText = false
            mTextPaint.textSkewX = 0f
            mTypeface = font
            mTextPaint.typeface = font
            mCalcPaint.typeface = font
            mBoldPaint.typeface = DFontManager.getBoldTypeface()
        } else {
            if (style > 0) {
                val font = typeface?.let {
                    Typeface.create(it, style)
                } ?: Typeface.defaultFromStyle(style)
                mTypeface = font
                mTextPaint.typeface = font
                mCalcPaint.typeface = font

                val fake = style and (font?.style ?: 0).inv()
                mTextPaint.isFakeBoldText = (fake and Typeface.BOLD) != 0
                mTextPaint.textSkewX = if ((fake and Typeface.ITALIC) != 0) -0.25f else 0f
            } else {
                mTextPaint.isFakeBoldText = false
                mTextPaint.textSkewX = 0f
                mTypeface = typeface
                mTextPaint.typeface = typeface
                mCalcPaint.typeface = mTypeface
            }
        }


        invalidate()
    }

    /**
     * Sets both the original and the current size from the system display metrics; the cached
     * layout is kept.
     */
    fun setTextSize(unit:Int, size:Float) {
        val sizeValue = TypedValue.applyDimension(unit, size, Resources.getSystem().displayMetrics)
        if(sizeValue == mTextSize) {
            return
        }
        mOriginalTextSize = sizeValue
        mTextSize = sizeValue
        invalidate()
    }

    companion object {
        val defaultTextAlign = LeftCenterRight.LEFT
        val defaultTextVerticalAlign = TopMiddleBottom.TOP
        val defaultTextColor: ColorStateList = ColorStateList.valueOf(Color.BLACK)
        const val defaultMaxLines = Int.MAX_VALUE
        /**
         * The same value onDraw assigns to maxLines when the text has line breaks.
         */
        const val defaultMultiLines = Int.MAX_VALUE - 1
        val defaultLineBreak = LineBreakEnum.ELLIPSIS_NON
        const val defaultPaintFlag = Paint.ANTI_ALIAS_FLAG
        const val defaultTextSize = 10f

        const val textSizeIncrement = 1f
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, _attrs: AttributeSet?) : this(context,_attrs, 0)
    constructor(context: Context, _attrs: AttributeSet?, _defStyle: Int) : super(context, _attrs, _defStyle) {
        this.oldLineBreak = LineBreakEnum.ELLIPSIS_NON

        textChanged = true
        maxFontSizePx = Float.MAX_VALUE   // 디바이스 텍스트 최대 사이즈 제한(px)

        // This local shadows the property; it is assigned to the property further down.
        val lineBreak =
            LineBreakEnum.ELLIPSIS_NON

        if(!DFontManager.getSystemFont()) {
            mTypeface = DFontManager.getTypeface("normal")
            mTextPaint.typeface = mTypeface
            mCalcPaint.typeface = mTypeface
            mBoldPaint.typeface = DFontManager.getBoldTypeface()
        }

        mRowDataArray = ArrayList()

        maxLines = defaultMaxLines
        mTextColor = defaultTextColor

        textAlpha = 1.0F

        textAlign = defaultTextAlign
        verticalAlign = defaultTextVerticalAlign

        mSpacingMulti = 1.0f  // 기본 ratio 1.0f

        this.lineBreak = lineBreak

        paintFlags = defaultPaintFlag
        oldLineBreak = defaultLineBreak
        lengthBasedFontLimit = 10
        // These start as 10 raw pixels, not converted units, until setTextSize is called.
        mOriginalTextSize = defaultTextSize
        mTextSize = defaultTextSize
        mOptimalTextSize = defaultTextSize
        prevAvailableWidth = -1
    }
}
