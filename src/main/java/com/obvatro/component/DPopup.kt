/*
 * Presents child components in an overlay above the activity. The DPopup view itself stays hidden.
 * While the popup is shown, mPopupRoot is attached to the activity's popupFrame; it holds
 * PopupLayout, then mDDivTop, then the content div mDDiv. Style setters write each value into
 * mDDiv's style, apply it there, and keep a parsed copy in the popup's own attributes for the
 * getters. showPopupD attaches the root, and the next PopupRoot.onLayout starts the slide-in once;
 * its end handler sets mShow and replays any show or hide request queued in lastOrder while
 * isAnimationRunning was set. hidePopupD slides out or detaches at once, reports onPopupHide to
 * the core, and with useExpanded and a TOP direction extendViewOnTouch drags an expand child or
 * the whole popup.
 */
package com.obvatro.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DPopupAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonCompProtocol
import com.obvatro.component.common.DCommonLayoutProtocol
import com.obvatro.component.common.GlobalHeader
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE
import com.obvatro.component.common.type.TopRightBottomLeft
import com.obvatro.manager.DDeviceManager
import com.obvatro.manager.DLog
import com.obvatro.manager.DPopupManager
import com.obvatro.manager.DResourceManager

import org.json.JSONObject

/**
 * Children never appear inside this view, which init sets to GONE and whose onLayout is empty.
 * Everything visible lives under mPopupRoot, which is added to and removed from the activity's
 * popupFrame on show and hide.
 */
@SuppressLint("ClickableViewAccessibility")
class DPopup(_context: Context) : DBaseViewGroupComponent(), DCommonLayoutProtocol {
  /**
   * Assigned only in addComponent, when a child's id equals expandedViewId. The useExpanded paths
   * in the animation handlers, onLayout and the touch code read it, and reading it before that
   * assignment throws UninitializedPropertyAccessException.
   */
  private lateinit var expandView: View

  /**
   * Time in milliseconds of the last accepted outside tap, used by the 300 ms filter in
   * setupClickListener.
   */
  var lastClick: Long = 0
  /**
   * Set on ACTION_DOWN when the popup is fully in place and the expand view sits at its collapsed
   * rest position; while set, dragging down moves the whole mDDivTop rather than the expand view.
   */
  var isTopViewScrollCheck: Boolean = false
  /**
   * Captured on ACTION_DOWN as mDDivTop.y == 0, meaning the container was not displaced when the
   * gesture began.
   */
  var isExtend: Boolean = false
  /**
   * Refreshed with mDDiv's height on every PopupRoot.onLayout.
   */
  var mHeight: Int = 0
  var mWidth: Int = 0
  /**
   * Becomes true when ACTION_UP snaps the expand view to its expanded position, and false when it
   * snaps back or hidePopupD runs; onExpandViewUpD and onExpandViewDownD fire only when this value
   * changes.
   */
  var isExpandViewShow: Boolean = false
  /**
   * Resting position of the animated container, recorded by the first slide-in end handler; 0
   * stands for "not yet recorded", so a true resting coordinate of 0 is re-read on each show.
   */
  var mFirstPositionX: Float = 0f
  var mFirstPositionY: Float = 0f
  /**
   * -1 means the expand view's resting position has not been recorded yet; the hide handlers
   * restore it only when it differs from -1.
   */
  var mExpandFirstPositionX: Float = -1f
  var mExpandFirstPositionY: Float = -1f
  /**
   * Difference between the finger's raw screen Y and the touched view's y at ACTION_DOWN. For
   * example, rawY 900 and view y 700 give 200, and later moves set y to rawY - 200 so the grab
   * point stays under the finger.
   */
  var mDistanceY: Int = 0
  var mTouchDownY: Int = 0
  /**
   * Set when a move has dragged the whole mDDivTop; while set, the not-extended branch of
   * ACTION_MOVE leaves the expand view where it is.
   */
  var isViewExpandCheck: Boolean = false
  /**
   * Parsed bottom offset used only with useExpanded; PopupRoot.onLayout converts it to pixels
   * against the root height and stores the result in expandViewStartPosY.
   */
  var bottomDValue: DValue? = null
  var mDDivBottomD: String? = null
  /**
   * Pixel form of minExpandedSize. When it is above 0, the collapsed expand view rests at mDDiv.y
   * - minExpandSizePx instead of at the bottom of mDDivTop.
   */
  var minExpandSizePx: Int = 0
  private var mPopupWindow: PopupWindow? = null
  /**
   * Pixel form of expandedSize, cached when the size is set so touch handling needs no conversion.
   * Fully expanded means y = mDDivTop.height - (mDDiv.height + expandedSizePx).
   */
  var expandedSizePx: Int = 0
  var viewGestureTargetView: View? = null
  /**
   * Show or hide request received while an animation was running; doLastOrder replays it when the
   * animation finishes and then resets it to NONE.
   */
  var lastOrder = LastOrderType.NONE
  /**
   * Set by every animation's start listener and cleared by the finish handlers or by the delayed
   * retry in hidePopupD. While set, showPopup queues SHOW, hidePopupD queues HIDE, and drags are
   * ignored.
   */
  var isAnimationRunning = false
  /**
   * True once the popup counts as shown: after the slide-in ends, or directly in
   * PopupRoot.onLayout when no animation runs. Cleared by every hide path and by destroyComponent.
   */
  private var mShow: Boolean = false
  /**
   * Stored in a field so showPopupD can cancel the pending timer from an earlier show with
   * removeCallbacks before posting a new one.
   */
  private val autoHideRunnable = Runnable { hidePopupD() }

  override var compParentLayout: DCommonLayoutProtocol? = null

  /**
   * Set by each PopupRoot.onMeasure so the following onLayout recomputes the expand positions for
   * the new size.
   */
  var isChangeHeight: Boolean = false
  /**
   * Absolute pixel value of the bottom offset. It is the base from which ACTION_MOVE places
   * mDDivTop while the container is being dragged.
   */
  var expandViewStartPosY: Int = 0
  /**
   * Set by showPopup just before the root is attached; the next PopupRoot.onLayout consumes it to
   * start the slide-in.
   */
  var onLayoutFirstAnimation = false
  /**
   * Prevents the slide-in from starting again on later layouts of the same show. It is cleared by
   * hidePopupD, and for popups without useExpanded it is also cleared as soon as the slide-in
   * ends.
   */
  var firstStartAnimation: Boolean = false
  /**
   * The view that is actually attached to popupFrame; PopupRoot also measures, lays out and dims
   * the overlay.
   */
  var mPopupRoot = PopupRoot(_context)
  /**
   * Receives the ordinary children and every forwarded style value; it is the slide target when
   * useExpanded is off.
   */
  private val mDDiv: DDiv = DDiv(_context)
  /**
   * Full-size column that holds the expand view at index 0 above mDDiv; it becomes the slide and
   * drag target when useExpanded is on.
   */
  private val mDDivTop: DDiv = DDiv(_context)
  var isExpandAnimation: Boolean = false
  /**
   * Created lazily by attrs(), so every getter and setter can run before any tag attributes are
   * applied.
   */
  private var mAttributes: DPopupAttributes? = null

  override var useClickEvent: Boolean = false

  /**
   * Every added component in insertion order, including the expand view. destroy, the DGrid hide
   * notification and passTouchEvent iterate over it.
   */
  override val childComponents: ArrayList<DCommonCompProtocol> =
    arrayListOf<DCommonCompProtocol>()

  /**
   * Builds the chain PopupRoot > PopupLayout > mDDivTop > mDDiv. PopupLayout measures and lays out
   * only its first child, and only when that child is a DDiv, so mDDivTop must stay the first
   * content added.
   */
  init {
    // Android's setOnClickListener makes a view clickable even when given null. The content div
    // therefore consumes taps inside it, and only taps on the surrounding area reach the root's
    // outside-click listener.
    mDDiv.setOnClickListener(null)
    mDDivTop.setHeightD("100%")
    mDDivTop.setWidthD("100%")
    mDDivTop.flexDirectionD = "column"
    mDDivTop.addView(mDDiv)
    mPopupRoot.addContent(mDDivTop)
    visibility = View.GONE
  }

  /**
   * Builds the popup on the main activity, the same activity whose popupFrame later hosts
   * mPopupRoot.
   */
  constructor() : this(App.mainActivity)

  val isExpandViewUpD: Boolean
    get() = isExpandViewShow

  /**
   * Reflects mShow, not attachment: it stays false while the slide-in is still running after
   * showPopupD.
   */
  val isShowPopupD: Boolean
    get() = this.mShow

  /**
   * Tears down the popup window, the back-press flag, the attached root and the children, then
   * clears mShow so a later hidePopupD does nothing.
   */
  override fun destroyComponent() {
    this.compParentLayout = null
    this.mPopupWindow?.let {
      if (it.isShowing) {
        it.dismiss()
      }
    }

    // Checked before removePopupRoot, because the root's parent is only non-null while it is
    // attached; afterwards the back-press flag could not be told apart from one owned by another
    // popup.
    if (mPopupRoot.parent != null && this.attrs().backPressedReturn) {
      App.mainActivity.backPressedReturn = false
    }
    this.removePopupRoot()
    // Destroys every child component and removes the show-event listener from the activity's tree
    // observer.
    mPopupRoot.destroyComponent()
    this.mPopupWindow = null
    this.mShow = false
  }

  /**
   * Re-registers the root's click listener on each draw, so a changed autoClose or useDImTouch
   * takes effect here.
   */
  override fun applyAttributesComponent() {
    this.setupClickListener()

    this.mPopupRoot.updateDim()
  }

  /**
   * Converts the raw style and popup strings into typed attributes, falling back to a default
   * value where parsing fails. The content div first receives the same raw attribute data, so it
   * draws with the same styling.
   */
  override fun applyTagAttributes() {

    this.attrs().let { a ->
      val s = a.style
      val dOm = mDDiv.attrs()
      dOm.setAttributes(this.attrs().attributesData)

      // Width and height that cannot be parsed fall back to 100 percent, which fills the popup
      // area.
      s.widthD?.let { a.width = DWidthHeight.createWithString(it, DWidthHeight.UnitType.PERCENT, 100f) }

      s.heightD?.let { a.height = DWidthHeight.createWithString(it, DWidthHeight.UnitType.PERCENT, 100f) }

      s.minWidthD?.let { a.minWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.minHeightD?.let { a.minHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      // An unparsable max-height falls back to Int.MAX_VALUE, which acts as no limit.
      s.maxHeightD?.let { a.maxHeight = DValue.createWithString(it, DValue.UnitType.HTML_PT, Int.MAX_VALUE.toFloat()) }

      s.paddingLeftD?.let { a.paddingLeft = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.paddingTopD?.let { a.paddingTop = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.paddingRightD?.let { a.paddingRight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.paddingBottomD?.let { a.paddingBottom = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }

      s.marginLeftD?.let { a.marginLeft = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.marginTopD?.let { a.marginTop = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.marginRightD?.let { a.marginRight = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.marginBottomD?.let { a.marginBottom = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }

      s.borderLeftWidthD?.let { a.borderLeftWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.borderTopWidthD?.let { a.borderTopWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.borderRightWidthD?.let { a.borderRightWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }
      s.borderBottomWidthD?.let { a.borderBottomWidth = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }

      // Border colours that cannot be parsed fall back to 0x00000000, which is fully transparent
      // in ARGB.
      s.borderLeftColorD?.let { a.borderLeftColor = Util.convertRGBAStringToARGBInt(it, 0x00000000) }
      s.borderTopColorD?.let { a.borderTopColor = Util.convertRGBAStringToARGBInt(it, 0x00000000) }
      s.borderRightColorD?.let { a.borderRightColor = Util.convertRGBAStringToARGBInt(it, 0x00000000) }
      s.borderBottomColorD?.let { a.borderBottomColor = Util.convertRGBAStringToARGBInt(it, 0x00000000) }

      s.borderRadiusD?.let { a.borderRadius = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f) }

      s.flexGrowD?.let { a.flexGrow = Util.convertStringToFloat(it, 0f)!! }
      s.flexShrinkD?.let { a.flexShrink = Util.convertStringToFloat(it, 1f)!! }
      s.flexBasisD?.let { a.flexBasis = DValue.createWithString(it, DValue.UnitType.PERCENT, -1f) }
      s.alignSelfD?.let { a.alignSelf = DStyle.convertAlignSelf(it) }

      s.orderD?.let { a.order = Util.convertStringToInt(it, 1)!! }

      // The fallback is the colour already stored, so an unparsable value keeps the previous
      // background.
      s.backgroundColorD?.let { a.backgroundColor = Util.convertRGBAStringToARGBInt(it, a.backgroundColor) }
      s.backgroundImageD?.let { a.backgroundImagePath = it }

      // An explicit position sets the absolute flag and may recentre the content horizontally.
      // Without one, mDDivTop centres its content on both axes.
      if (s.positionD != null) {
        a.absolute = if (s.positionD == "absolute") true else false
        this.absoluteCenterSetting()
      } else {
        mDDivTop.alignItemsD = "center"
        mDDivTop.justifyContentD = "center"
      }

      s.leftD?.let { a.absoluteLeft = DValue.createWithString(it) }
      s.topD?.let { a.absoluteTop = DValue.createWithString(it) }
      s.rightD?.let { a.absoluteRight = DValue.createWithString(it) }
      s.bottomD?.let { a.absoluteBottom = DValue.createWithString(it) }

      s.zIndexD?.let { a.zIndex = Util.convertStringToInt(it, 0)!! }



      // autoClose falls back to true when the string cannot be read as a boolean.
      a.autoCloseD?.let { a.autoClose = Util.convertStringToBoolean(it, true) }
      a.bgOpacityD?.let { a.bgOpacity = Util.convertStringToFloat(it, a.bgOpacity)!! }
      a.bgColorD?.let { a.bgColor = Util.convertRGBAStringToARGBInt(it) }
      a.useAnimationD?.let { a.useAnimation = it.toBoolean() }
      // The duration is in milliseconds, with a fallback of 500; it drives every slide and the
      // hide retry delay.
      this.attrs().animationDurationD?.let { this.attrs().animationDuration = Util.convertStringToInt(it, 500)!! }
      a.animationDirectionD?.let { a.animationDirection = TopRightBottomLeft.getType(it)!! }
      a.useExpandedD?.let { a.useExpanded = it.toBoolean() }
      // The default is 10 in HTML_PT units. The pixel value is cached right away for the touch and
      // layout code.
      a.expandedSizeD?.let {
        a.expandedSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 10f)
        this.expandedSizePx = Util.convertDValueXVRToPx(this.context, a.expandedSize)
      }
      a.minExpandedSizeD?.let {
        a.minExpandedSize = DValue.createWithString(it, DValue.UnitType.HTML_PT, 0f)
        this.minExpandSizePx = Util.convertDValueXVRToPx(this.context, a.minExpandedSize)
      }
      a.expandedViewIdD?.let { a.expandedViewId = it }
      // useExpanded has just been parsed above, so this sees the tag's value. With it set, the
      // content div's own bottom becomes "0vw" and the offset is instead kept in bottomDValue,
      // from which PopupRoot.onLayout derives expandViewStartPosY.
      if (s.bottomD != null && a.useExpanded) {
        val bottomD = s.bottomD!!
        mDDivBottomD = bottomD
        this.attrs().style.bottomD = bottomD
        mDDiv.attrs().style.bottomD = "0vw"
        this.bottomDValue = DValue.createWithString(bottomD)

      }
      // The parsed dim-touch flag is read by setupClickListener and showPopup.
      a.useDimTouchD?.let { a.useDImTouch = it.toBoolean() }
      a.contractD?.let { a.contract = it.toBoolean() }

      a.backPressedReturnD?.let { a.backPressedReturn = it.toBoolean() }

      // This uses toInt, so a non-numeric value throws NumberFormatException here;
      // setPopupDuration ignores such a value instead.
      a.popupDurationD?.let { a.popupDuration = it.toInt() }

    }

    // Draws the content div after it has received the attributes and the bottom override set
    // above.
    this.mDDiv.drawComponentD()


    useClickEvent = false
  }

  /**
   * updateLayoutParams has an empty body, so only the click listener and updateDim run here.
   */
  override fun applyAttributes() {
    this.applyAttributesComponent()

    this.updateLayoutParams()
  }

  override fun getPaddingLeftD(): String = this.attrs().paddingLeft.orgString
  /**
   * Each side setter follows the same order: store the raw string in mDDiv's style, apply it to
   * mDDiv, then record the parsed value on the popup so the getter returns its orgString.
   */
  override fun setPaddingLeftD(_value: String) {
  this.mDDiv.attrs().style.paddingLeftD = _value
  this.mDDiv.setPaddingLeftD(_value)
  this.attrs().paddingLeft = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
    }

  override fun getPaddingTopD(): String = this.attrs().paddingTop.orgString
  override fun setPaddingTopD(_value: String) {
  this.mDDiv.attrs().style.paddingTopD = _value
  this.mDDiv.setPaddingTopD(_value)
  this.attrs().paddingTop = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
    }

  override fun getPaddingRightD(): String = this.attrs().paddingRight.orgString
  override fun setPaddingRightD(_value: String) {
  this.mDDiv.attrs().style.paddingRightD = _value
  this.mDDiv.setPaddingRightD(_value)
  this.attrs().paddingRight = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
    }

  override fun getPaddingBottomD(): String = this.attrs().paddingBottom.orgString

  override fun setPaddingBottomD(_value: String) {
  this.mDDiv.attrs().style.paddingBottomD = _value
  this.mDDiv.setPaddingBottomD(_value)
  this.attrs().paddingBottom = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
    }

  override fun getMarginLeftD(): String = this.attrs().marginLeft.orgString

  /**
   * Margin setters pass the side's previous unit and value as the parse fallback, so an unparsable
   * string keeps the old margin in the popup's attributes.
   */
  override fun setMarginLeftD(_value: String) {
  this.mDDiv.attrs().style.marginLeftD = _value
  this.mDDiv.setMarginLeftD(_value)
  val temp = this.attrs().marginLeft.let {
    DValue.createWithString(_value, it.unit, it.floatValue)
  }
  this.attrs().marginLeft = temp
    }

  override fun getMarginTopD(): String = this.attrs().marginTop.orgString

  override fun setMarginTopD(_value: String) {
  this.mDDiv.attrs().style.marginTopD = _value
  this.mDDiv.setMarginTopD(_value)
  val temp = this.attrs().marginTop.let {
    DValue.createWithString(_value, it.unit, it.floatValue)
  }

  this.attrs().marginTop = temp
    }

  override fun getMarginRightD(): String = this.attrs().marginRight.orgString
  override fun setMarginRightD(_value: String) {
  this.mDDiv.attrs().style.marginRightD = _value
  this.mDDiv.setMarginRightD(_value)
  val temp = this.attrs().marginRight.let {
    DValue.createWithString(_value, it.unit, it.floatValue)
  }
  this.attrs().marginRight = temp
    }

  override fun getMarginBottomD(): String = this.attrs().marginBottom.orgString
  override fun setMarginBottomD(_value: String) {
  this.mDDiv.attrs().style.marginBottomD = _value
  this.mDDiv.setMarginBottomD(_value)
  val temp = this.attrs().marginBottom.let {
    DValue.createWithString(_value, it.unit, it.floatValue)
  }
  this.attrs().marginBottom = temp
    }

  override fun getBorderLeftWidthD(): String = this.attrs().borderLeftWidth.orgString
  /**
   * Border widths parse with HTML_PT as the default unit and no fallback value.
   */
  override fun setBorderLeftWidthD(_value: String) {
  this.mDDiv.attrs().style.borderLeftWidthD = _value
  this.mDDiv.setBorderLeftWidthD(_value)

  val temp = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
  this.attrs().borderLeftWidth = temp
    }

  override fun getBorderTopWidthD(): String = this.attrs().borderTopWidth.orgString

  override fun setBorderTopWidthD(_value: String) {
  this.mDDiv.setBorderTopWidthD(_value)
  this.mDDiv.attrs().style.borderTopWidthD = _value
  this.mDDiv.setBorderTopWidthD(_value)

  val temp = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
  this.attrs().borderTopWidth = temp
    }

  override fun getBorderRightWidthD(): String = this.attrs().borderRightWidth.orgString
  override fun setBorderRightWidthD(_value: String) {
  this.mDDiv.attrs().style.borderRightWidthD = _value
  this.mDDiv.setBorderRightWidthD(_value)

  val temp = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
  this.attrs().borderRightWidth = temp
    }

  override fun getBorderBottomWidthD(): String = this.attrs().borderBottomWidth.orgString
  override fun setBorderBottomWidthD(_value: String) {
  this.mDDiv.attrs().style.borderBottomWidthD = _value
  this.mDDiv.setBorderBottomWidthD(_value)

  val temp = DValue.createWithString(_value, DValue.UnitType.HTML_PT)
  this.attrs().borderBottomWidth = temp
    }

  /**
   * Returns a colour only when all four sides agree. For example, four sides of 0xFF000000 give
   * that colour's string, while a different top colour gives "".
   */
  override fun getBorderColorD(): String {
  val a = this.attrs()
  return if (a.borderLeftColor == a.borderTopColor &&
    a.borderLeftColor == a.borderRightColor &&
    a.borderLeftColor == a.borderBottomColor
  ) {

    Util.convertRGBIntToRGBString(a.borderLeftColor)
  } else {
    ""
  }

    }
  /**
   * Parses the colour once and gives the same ARGB value to all four sides.
   */
  override fun setBorderColorD(_value: String) {
  this.mDDiv.attrs().style.setBorderColorD(_value)
  this.mDDiv.setBorderColorD(_value)

  val bgColor = Util.convertRGBAStringToARGBInt(_value)
  val a = this.attrs()
  a.borderLeftColor = bgColor
  a.borderTopColor = a.borderLeftColor
  a.borderRightColor = a.borderLeftColor
  a.borderBottomColor = a.borderLeftColor
    }

  override fun getBorderLeftColorD(): String = Util.convertRGBIntToRGBString(this.attrs().borderLeftColor)
  override fun setBorderLeftColorD(_value: String) {
  this.mDDiv.attrs().style.borderLeftColorD = _value
  this.mDDiv.setBorderLeftColorD(_value)

  val bgColor = Util.convertRGBAStringToARGBInt(_value)
  this.attrs().borderLeftColor = bgColor
    }

  override fun getBorderTopColorD(): String = Util.convertRGBIntToRGBString(this.attrs().borderTopColor)
  override fun setBorderTopColorD(_value: String) {
  this.mDDiv.attrs().style.borderTopColorD = _value
  this.mDDiv.setBorderTopColorD(_value)

  val bgColor = Util.convertRGBAStringToARGBInt(_value)
  this.attrs().borderTopColor = bgColor
    }

  override fun getBorderRightColorD(): String = Util.convertRGBIntToRGBString(this.attrs().borderRightColor)
  override fun setBorderRightColorD(_value: String) {
  this.mDDiv.attrs().style.borderRightColorD = _value
  this.mDDiv.setBorderRightColorD(_value)

  val bgColor = Util.convertRGBAStringToARGBInt(_value)
  this.attrs().borderRightColor = bgColor
    }

  override fun getBorderBottomColorD(): String = Util.convertRGBIntToRGBString(this.attrs().borderBottomColor)
  override fun setBorderBottomColorD(_value: String) {
  this.mDDiv.attrs().style.borderBottomColorD = _value
  this.mDDiv.setBorderBottomColorD(_value)

  val bgColor = Util.convertRGBAStringToARGBInt(_value)
  this.attrs().borderBottomColor = bgColor
    }

  /**
   * Both unit and value must match on all four sides; then the left side's original string stands
   * for all of them, otherwise "" is returned.
   */
  override fun getBorderWidthD(): String {
  val a = this.attrs()

  if (((a.borderLeftWidth.unit == a.borderTopWidth.unit &&
      a.borderLeftWidth.unit == a.borderRightWidth.unit) &&
      a.borderLeftWidth.unit == a.borderBottomWidth.unit) &&
    ((a.borderLeftWidth.floatValue == a.borderTopWidth.floatValue &&
        a.borderLeftWidth.floatValue == a.borderRightWidth.floatValue) &&
        a.borderLeftWidth.floatValue == a.borderBottomWidth.floatValue)
  ) {

    return a.borderLeftWidth.orgString
  } else {

    return ""
  }
    }
  /**
   * The top, right and bottom widths are built from the parsed left width, so an unparsable string
   * sets all four sides to the 0 fallback.
   */
  override fun setBorderWidthD(_value: String) {
  this.mDDiv.attrs().style.setBorderWidthD(_value)
  this.mDDiv.setBorderWidthD(_value)


  val a = this.attrs()
  a.borderLeftWidth = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)

  a.borderTopWidth = DValue.create(a.borderLeftWidth)

  a.borderRightWidth = DValue.create(a.borderLeftWidth)

  a.borderBottomWidth = DValue.create(a.borderLeftWidth)
    }

  override fun getBorderRadiusD(): String = this.attrs().borderRadius.orgString
  /**
   * Only the content div is updated here; the popup's borderRadius keeps the value set by
   * applyTagAttributes.
   */
  override fun setBorderRadiusD(_value: String) {

  this.mDDiv.attrs().style.borderRadiusD = _value
  this.mDDiv.setBorderRadiusD(_value)
    }

  /**
   * One string sets all four padding sides, each parsed on its own with HTML_PT as the default
   * unit.
   */
  override fun setPaddingD(_padding: String) {

    this.mDDiv.attrs().style.setPaddingD(_padding)
    this.mDDiv.setPaddingD(_padding)

    val a = this.attrs()
    a.paddingLeft = DValue.createWithString(_padding, DValue.UnitType.HTML_PT)
    a.paddingTop = DValue.createWithString(_padding, DValue.UnitType.HTML_PT)
    a.paddingRight = DValue.createWithString(_padding, DValue.UnitType.HTML_PT)
    a.paddingBottom = DValue.createWithString(_padding, DValue.UnitType.HTML_PT)
  }

  /**
   * Each side keeps its own previous unit and value as the fallback when the shared string fails
   * to parse.
   */
  override fun setMarginD(_margin: String) {
    this.mDDiv.attrs().style.setMarginD(_margin)
    this.mDDiv.setMarginD(_margin)

    val a = this.attrs()
    a.marginLeft = DValue.createWithString(_margin, a.marginLeft.unit, a.marginLeft.floatValue)

    a.marginTop = DValue.createWithString(_margin, a.marginTop.unit, a.marginTop.floatValue)

    a.marginRight = DValue.createWithString(_margin, a.marginRight.unit, a.marginRight.floatValue)

    a.marginBottom = DValue.createWithString(_margin, a.marginBottom.unit, a.marginBottom.floatValue)
  }


  /**
   * Reports only "absolute" or "relative", derived from the boolean flag and not from the stored
   * string.
   */
  override fun getPositionD(): String = if (this.attrs().absolute) "absolute" else "relative"
  /**
   * Any string other than "absolute" clears the flag. When the flag is set and no left or right is
   * given, absoluteCenterSetting recentres the content.
   */
  override fun setPositionD(pos: String) {
  this.mDDiv.setPositionD(pos)
  this.attrs().absolute = if (pos == "absolute") true else false
  this.absoluteCenterSetting()
    }
  override fun getLeftD(): String {
  // A popup with no left offset reports "".
  return this.attrs().absoluteLeft?.orgString ?: return ""
    }
  override fun setLeftD(_value: String) {
  // An empty string is stored as null so the content div treats left as unset; setRightD does the
  // same.
  mDDiv.attrs().style.leftD = if (_value.length == 0) null else _value
  mDDiv.setLeftD(_value)
  this.attrs().absoluteLeft = DValue.createWithString(_value)
    }

  override fun getTopD(): String {
  return this.attrs().absoluteTop?.orgString ?: return ""
    }
  override fun setTopD(_value: String) {
  mDDiv.attrs().style.topD = _value
  mDDiv.setTopD(_value)
  this.attrs().absoluteTop = DValue.createWithString(_value)
    }


  override fun getRightD(): String {
  return this.attrs().absoluteRight?.orgString ?: return ""
    }
  override fun setRightD(_value: String) {
  mDDiv.attrs().style.rightD = if (_value.length == 0) null else _value
  mDDiv.setRightD(_value)

  this.attrs().absoluteRight = DValue.createWithString(_value)
    }

  override fun getBottomD(): String {
  return this.attrs().absoluteBottom?.orgString ?: return ""
    }
  /**
   * The value is first recorded on both the content div and the popup. With useExpanded, the
   * content div's style bottom is then reset to "0vw" and the offset is kept in bottomDValue, as
   * in applyTagAttributes.
   */
  override fun setBottomD(_value: String) {
  mDDiv.attrs().style.bottomD = _value

  this.attrs().style.bottomD = _value
  this.attrs().absoluteBottom = DValue.createWithString(_value)

  if (this.attrs().style.bottomD != null && this.attrs().useExpanded) {
    val bottomD = this.attrs().style.bottomD!!
    mDDivBottomD = bottomD
    this.attrs().style.bottomD = bottomD
    mDDiv.attrs().style.bottomD = "0vw"

    this.bottomDValue = DValue.createWithString(bottomD)
  }
  // This call runs last and receives the original string, after the style fields above have been
  // updated.
  this.mDDiv.setBottomD(_value)
    }

  override fun getZIndexD(): Int = this.attrs().zIndex
  /**
   * Layering is applied to the content div, while the value is kept on the popup for the getter.
   */
  override fun setZIndexD(zIndex: Int) {
  this.mDDiv.setZIndexD(zIndex)
  this.attrs().zIndex = zIndex
    }


  /**
   * Applies the whole JSON style to the content div only and redraws it; the popup's own
   * attributes and getters are not updated. A malformed string makes org.json throw JSONException.
   */
  override fun setStyleD(_jsonString: String) {
    val styleObj = JSONObject(_jsonString)

    this.mDDiv.attrs().style.setStyle(styleObj)

    this.mDDiv.drawComponentD()
  }

  override fun invalidateDrawingOrder() {

  }

  override fun getEnableD(): Boolean = this.attrs().enable
  override fun setEnableD(_enable: Boolean) {

  this.mDDiv.setEnableD(_enable)      //하위에 걸어줍니다..

  this.attrs().enable = _enable

    }

  /**
   * Visibility is driven only by showPopupD and hidePopupD: this getter returns false and the
   * setter below does nothing.
   */
  override fun getVisibleD(): Boolean = false
  override fun setVisibleD(_visible: Boolean) {
    }

  /**
   * Reports the content div's on-screen rectangle as JSON in dp. The Y is measured from below the
   * status bar: a screen Y of 300 px with a 75 px status bar gives 225 px before Util.px2dp
   * converts it.
   */
  override fun getRectD(): String {

      val v: View = mDDiv

      val location = IntArray(2)
      v.getLocationOnScreen(location)

      val json = JSONObject()
      val px2dpX: Float = Util.px2dp(v.context, (location[0]).toFloat())
      val px2dpY: Float = Util.px2dp(v.context, (location[1] - GlobalHeader.statusbarHeightPx).toFloat())

      val px2dpW: Float = Util.px2dp(v.context, (v.width).toFloat())
      val px2dpH: Float = Util.px2dp(v.context, (v.height).toFloat())

      // fX and fY are stored as strings, while fWidth and fHeight are stored as numbers.
      json.put("fX", px2dpX.toString())
      json.put("fY", px2dpY.toString())
      json.put("fWidth", px2dpW)
      json.put("fHeight", px2dpH)

      return json.toString()
    }


  override fun getCaptionD(): String = attrs().caption
  override fun setCaptionD(_caption: String) {
  mDDiv.setCaptionD(_caption)
  attrs().caption = _caption
    }

  override fun removeFromSuperview() {

  }

  override fun getBackgroundColorD(): String {
  return Util.convertRGBIntToRGBString(this.attrs().backgroundColor)
    }
  override fun setBackgroundColorD(_color: String) {
  mDDiv.attrs().style.backgroundColorD = _color
  mDDiv.setBackgroundColorD(_color)

  val temp = Util.convertRGBAStringToARGBInt(_color)
  this.attrs().backgroundColor = temp
    }

  override fun getBackgroundImageD(): String {
  return this.attrs().backgroundImagePath
    }
  override fun setBackgroundImageD(_image: String) {
  mDDiv.attrs().style.backgroundImageD = _image
  mDDiv.setBackgroundImageD(_image)

  this.attrs().backgroundImagePath = _image
    }

  override fun getBackgroundPositionD(): String {
    return attrs().backgroundPosition
  }

  /**
   * The array is joined with "|" for storage, so ["center", "top"] becomes "center|top". The
   * content div also receives the original array.
   */
  override fun setBackgroundPositionD(_aPosition: Array<String>) {
    val position = _aPosition.joinToString("|")
    mDDiv.attrs().style.backgroundPositionD = position
    mDDiv.setBackgroundPositionD(_aPosition)
    this.attrs().backgroundPosition = position
  }

  override fun getBackgroundSizeD(): String {
    return attrs().backgroundSize
  }

  /**
   * Stored joined with "|" in the same way as the background position.
   */
  override fun setBackgroundSizeD(_aSize: Array<String>) {
    val size = _aSize.joinToString("|")
    mDDiv.attrs().style.backgroundSizeD = size
    mDDiv.setBackgroundSizeD(_aSize)
    this.attrs().backgroundSize = size
  }

  override fun setFlexGrowD(_value: Float) {
    this.mDDiv.setFlexGrowD(_value)
    this.attrs().flexGrow = _value
  }

  override fun setFlexShrinkD(_value: Float) {
    this.mDDiv.setFlexShrinkD(_value)
    this.attrs().flexShrink = _value
  }

  /**
   * An unparsable basis falls back to -1 in percent units, the same default that
   * applyTagAttributes uses.
   */
  override fun setFlexBasisD(_value: String) {
    this.mDDiv.setFlexBasisD(_value)
    this.attrs().flexBasis = DValue.createWithString(_value, DValue.UnitType.PERCENT, -1f)
  }

  override fun setAlignSelfD(_value: String) {
    this.mDDiv.setAlignSelfD(_value)
    val a = DStyle
    val t = a.convertAlignSelf(_value)
    this.attrs().alignSelf = t
  }

  override fun setOrderD(_value: Int) {

    this.mDDiv.setOrderD(_value)

    this.attrs().order = _value

  }

  /**
   * This only changes the attribute; the root's listener follows it at the next
   * setupClickListener, which drawComponentD runs.
   */
  fun setAutoCloseD(_auto: Boolean) {
    this.attrs().autoClose = _auto
  }

  fun getAutoCloseD() : Boolean {
    return this.attrs().autoClose
  }

  /**
   * toFloat throws NumberFormatException on non-numeric text. PopupRoot.onLayout multiplies the
   * value by 255 to get the dim alpha, so 0.5 gives 127.
   */
  fun setBgOpacityD(_value: String) {
    this.attrs().bgOpacity = _value.toFloat()
  }

  fun getBgOpacityD(): String {
    return this.attrs().bgOpacity.toString()
  }

  /**
   * A blank string leaves the current dim colour unchanged.
   */
  fun setBgColorD(_color: String) {
    if (_color.isNotBlank()) {
      val bgColor = Util.convertRGBAStringToARGBInt(_color)
      this.attrs().bgColor = bgColor
    }
  }

  fun getBgColorD() : String {
    return  Util.convertRGBIntToRGBString(this.attrs().bgColor)
  }

  fun setUseAnimationD(_enable: Boolean) {
    this.attrs().useAnimation = _enable
  }

  fun getUseAnimationD() : Boolean {
    return this.attrs().useAnimation
  }


  /**
   * Milliseconds, shared by show, hide and restart slides and by the forced retry in hidePopupD.
   */
  fun setAnimationDurationD(_value: Int) {
    this.attrs().animationDuration = _value
  }

  fun getAnimationDurationD() : Int {
    return this.attrs().animationDuration
  }

  /**
   * The content div always receives the theme, even when the popup's own theme already matches. An
   * ordinal outside the three listed cases leaves themeType unchanged.
   */
  override fun setThemeD(_theme: Int) {
    mDDiv.setThemeD(_theme)

    if (getThemeD_2().ordinal == _theme) {
      return
    }

    when (_theme) {
      THEME_TYPE.DEFAULT.ordinal -> setThemeD(THEME_TYPE.DEFAULT)
      THEME_TYPE.DARK.ordinal -> setThemeD(THEME_TYPE.DARK)
      THEME_TYPE.CLASSIC.ordinal -> {

        setThemeD(THEME_TYPE.CLASSIC)
      }
    }
  }

  override fun setThemeD(themeD: THEME_TYPE) {
    this.themeType = themeD
  }

  override fun getThemeD(): Int {
    return getThemeD_2().ordinal
  }

  override var themeType = THEME_TYPE.DEFAULT

  override fun getThemeD_2(): THEME_TYPE {
    return themeType
  }

  /**
   * Turning the option on clears the root's click listener. Android's setOnClickListener keeps the
   * root clickable, so taps on the dim area are swallowed without a callback. Turning it off does
   * not restore a listener; setupClickListener does that on the next draw.
   */
  fun setUseDimTouchD(_value: Boolean) {

    this.attrs().useDImTouch = _value

    if (this.attrs().useDImTouch) {

        mPopupRoot.setOnClickListener(null)

    }
  }

  override val attributesD: DBaseAttributes
    get() = attrs()

  /**
   * Creates the attributes on first use, so they exist before any tag or setter touches them.
   */
  override fun attrs(): DPopupAttributes {
    if (mAttributes == null) {
      mAttributes = DPopupAttributes()
    }
    return mAttributes!!
  }

  /**
   * getType's result is asserted non-null with !!.
   */
  fun setAnimationDirectionD(_value: String) {

    this.attrs().animationDirection = TopRightBottomLeft.getType(_value)!!
  }
  fun getAnimationDirectionD(): String {
    return this.attrs().animationDirection.str
  }


  // left/right 가 모두 없으면 가로 중앙에 오도록 left 를 계산한다.
  fun absoluteCenterSetting() {

    // Reads left and right from the popup's own style, not from the content div's style. It runs
    // only for absolute positioning, and the content must not span the full width.
    if (this.attrs().absolute) {
      val s = this.attrs().style.leftD
      val t = this.attrs().style.rightD

      if (s.isNullOrBlank() && t.isNullOrBlank()) {

        if (mDDiv.attrs().style.widthD != "100%") {
          // For example, with a device width of 360 and a converted width of 200, remainWidth is
          // 160 and the content gets left "80px".
          if (this.getWidthD() != "") {

            val width = DWidthHeight.createWithString(this.getWidthD(), DWidthHeight.UnitType.HTML_PX)
            val curWidth = Util.convertDWidthHeightToPx(App.mainActivity, width, DDeviceManager.getDeviceWidthD())
            val remainWidth = DDeviceManager.getDeviceWidthD() - curWidth

            // When the content is as wide as the device or wider, left is not touched here;
            // showPopup sets "0px" in that case.
            if (remainWidth > 0) {
              val newLeft = "${remainWidth / 2}px"

              mDDiv.attrs().style.leftD = newLeft
              mDDiv.setLeftD(newLeft)
            }
          }

        }
      }
    }
  }

  /**
   * Reports false and ignores the setter below; the contract attribute can only come from the tag,
   * and PopupRoot.onLayout reads it there.
   */
  fun getContractD(): Boolean {

    return false
  }

  fun setContractD(_use: Boolean) {

  }

  /**
   * When set, showPopup raises the activity's backPressedReturn flag, and hidePopupD and
   * destroyComponent lower it.
   */
  fun getBackPressedReturn() : Boolean {
    return this.attrs().backPressedReturn
  }

  fun setBackPressedReturn(_value: Boolean) {
    this.attrs().backPressedReturn = _value
  }

  /**
   * Forces absolute positioning on both the content div and the popup, recentres horizontally if
   * needed, then applies the top offset.
   */
  fun setPosTopD(_pos: String) {

    this.mDDiv.setPositionD("absolute")
    this.attrs().absolute = true
    this.absoluteCenterSetting()

    this.mDDiv.attrs().style.topD = _pos
    this.mDDiv.setTopD(_pos)

    this.attrs().absoluteTop = DValue.createWithString(_pos)
  }

  fun getUseExpandedD() : Boolean{
    return this.attrs().useExpanded
  }

  fun setUseExpandedD(_value: Boolean) {
    this.attrs().useExpanded = _value
  }

  fun getExpandedSizeD() : String{
    return this.attrs().expandedSize.orgString
  }

  /**
   * The pixel value is recomputed right away because the touch handling and layout read only
   * expandedSizePx.
   */
  fun setExpandedSizeD(_value: String) {
    this.attrs().expandedSize = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 10f)
    this.expandedSizePx = Util.convertDValueXVRToPx(this.context, this.attrs().expandedSize)

  }

  fun getExpandedViewIdD() : String {
    return this.attrs().expandedViewId
  }

  fun setExpandedViewIdD(_value: String) {
    this.attrs().expandedViewId = _value
  }

  fun getMinExpandedSizeD() : String {
    return this.attrs().minExpandedSize.orgString

  }

  /**
   * As with the expanded size, the cached pixel value must follow the attribute, since only
   * minExpandSizePx is read later.
   */
  fun setMinExpandedSizeD(_value: String) {
    this.attrs().minExpandedSize = DValue.createWithString(_value, DValue.UnitType.HTML_PT, 0f)
    this.minExpandSizePx = Util.convertDValueXVRToPx(this.context, this.attrs().minExpandedSize)
  }

  /**
   * Chooses what a tap on the area around the content does. Taps inside never arrive here, because
   * the content div is clickable.
   */
  fun setupClickListener() {
    val listener: View.OnClickListener

    // With autoClose, a tap reports onClickOutside and then hides the popup.
    if (this.attrs().autoClose) {
      // 300ms 안의 연속 클릭은 무시한다.
      listener = View.OnClickListener {
        // For example, taps at 1000 ms and 1200 ms: the second is ignored; a tap at 1400 ms
        // passes, since 1400 - 1000 = 400 > 300.
        if (System.currentTimeMillis() - lastClick > 300L) {
          lastClick = System.currentTimeMillis()
          onClickOutsideD()
          hidePopupD()
        }
      }
    } else {
      // With dim touch and no autoClose, the root keeps whatever listener it has, which
      // setUseDimTouchD clears.
      if (this.attrs().useDImTouch) {
        return
      }
      // Without autoClose, a tap is only reported to the core and the popup stays open.
      listener = View.OnClickListener { onClickOutsideD() }
    }

    mPopupRoot.setOnClickListener(listener)
  }

  /**
   * Tag strings must be parsed into attributes before applyAttributes uses them, so the order of
   * these two calls matters.
   */
  override fun drawComponentD() {
    this.applyTagAttributes()
    this.applyAttributes()
  }

  // application life cycle
  fun onStop() {
    // Only popups with an auto-hide duration are closed when the app stops, and they close without
    // a slide.
    if (this.attrs().popupDuration > 0) {
      this.hidePopupD(true)
    }
  }


  /**
   * Forwards the tap to the core as the onClickOutside method of this component, with the view id,
   * component id and tag id.
   */
  fun onClickOutsideD() {
    Util.callCoreMethod(
      this.attrs().viewIdD,
      this.attrs().componentIdD,
      "onClickOutside",
      "",
      this.attrs().tagId
    )
  }

  /**
   * End point of every slide-in. It notifies the core with event code 1003, marks the popup shown
   * and replays a request queued during the animation.
   */
  fun onAnimationPopupFinished() {
    val paramObj = JSONObject()
    paramObj.put("event_name", "onAnimationPopupFinished")

    Util.sendCoreEvent(this.attrs().viewIdD, -1, 1003, paramObj.toString())

    // Expanded popups keep firstStartAnimation set, so later re-layouts during the same show do
    // not restart the slide-in.
    if (!this.attrs().useExpanded) {
      this.firstStartAnimation = false
    }

    // mShow and isAnimationRunning are updated before doLastOrder, so a replayed hidePopupD passes
    // both of its guards.
    mShow = true
    this.isAnimationRunning = false
    this.doLastOrder()
  }

  fun onAnimationD() {
    Util.callCoreMethod(
      this.attrs().viewIdD,
      this.attrs().componentIdD,
      "onAnimation",
      "",
      this.attrs().tagId
    )
  }

  /**
   * Called from ACTION_UP only when the expand view moves from collapsed to expanded;
   * onExpandViewDownD covers the opposite change.
   */
  fun onExpandViewUpD() {
    Util.callCoreMethod(
      this.attrs().viewIdD, this.attrs().componentIdD,
      "onExpandViewUp", "", this.attrs().tagId
    )
  }

  fun onExpandViewDownD() {
    Util.callCoreMethod(
      this.attrs().viewIdD, this.attrs().componentIdD,
      "onExpandViewDown", "", this.attrs().tagId
    )
  }

  /**
   * Both ids are later passed with every core call and event, such as onPopupShow and onPopupHide.
   */
  override fun initComponent(_viewId: Int, _compId: Int) {
    this.attrs().viewIdD = _viewId
    this.attrs().componentIdD = _compId

  }

  override fun onAddedLayout(_layout: DCommonLayoutProtocol) {
    this.compParentLayout = _layout
  }

  /**
   * Records the child. A View child whose id matches expandedViewId becomes the expand view; any
   * other View goes into the content div. Non-View components are only recorded in the list.
   */
  override fun addComponent(_comp: DCommonCompProtocol) {
    this.childComponents.add(_comp)

    when (_comp) {
      is View -> {
        // A blank expandedViewId sends every child into the content div. A later child with the
        // same id replaces expandView and is inserted above the earlier one.
        if (attrs().expandedViewId.isNotBlank() && _comp.getIdD() == attrs().expandedViewId) {
          expandView = _comp
          // Index 0 puts the expand view before mDDiv in mDDivTop's column.
          mDDivTop.addView(expandView, 0) //제일 위에로
          // The listener returns true, so the expand view consumes all of its touch events; the
          // view passed in is the expand view itself.
          expandView.setOnTouchListener { _, event -> extendViewOnTouch(_comp, event);  true }
        }
        else {
          //가장 아래로 넣어준다.
            mDDiv.addView(_comp)
        }

      }

    }



    // The popup registers itself as the parent layout only after the child has been placed.
    _comp.onAddedLayout(this)
  }

  override fun setCompId(_compId: Int) {
    this.attrs().componentIdD = _compId
  }

  override fun getWidthD(): String = this.attrs().width.orgString
  /**
   * Only requests a new layout of the content div; the popup's width keeps its previous unit and
   * value as the parse fallback.
   */
  override fun setWidthD(_width: String) {

  this.mDDiv.attrs().style.widthD = _width
  this.mDDiv.requestLayout()
  this.attrs().width.let {
    this.attrs().width = DWidthHeight.createWithString(_width, it.unit, it.floatValue)
  }
    }

  override fun getHeightD(): String = this.attrs().height.orgString

  /**
   * Height setters follow the same pattern as the margins, keeping the previous unit and value as
   * the fallback.
   */
  override fun setHeightD(_height: String) {
  this.mDDiv.attrs().style.heightD = _height
  this.mDDiv.setHeightD(_height)
  val temp = this.attrs().height.let {
    DWidthHeight.createWithString(_height, it.unit, it.floatValue)
  }
  this.attrs().height = temp

    }

  override fun getMinWidthD(): String = this.attrs().minWidth.orgString
  override fun setMinWidthD(_width: String) {

  this.mDDiv.attrs().style.minWidthD = _width
  this.mDDiv.setMinWidthD(_width)
  this.attrs().minWidth.let {
    val temp = DValue.createWithString(_width, it.unit, it.floatValue)
    this.attrs().minWidth = temp
  }

    }

  override fun getMinHeightD(): String = this.attrs().minHeight.orgString
  override fun setMinHeightD(_height: String) {
  this.mDDiv.attrs().style.minHeightD = _height
  this.mDDiv.setMinHeightD(_height)
  val temp = this.attrs().minHeight.let {
    DValue.createWithString(_height, it.unit, it.floatValue)
  }
  this.attrs().minHeight = temp

    }

  override fun getMaxHeightD(): String = this.attrs().maxHeight.orgString
  override fun setMaxHeightD(_height: String) {
  this.mDDiv.attrs().style.maxHeightD = _height
  this.mDDiv.setMaxHeightD(_height)

  this.attrs().maxHeight.let {
    val temp = DValue.createWithString(_height, it.unit, it.floatValue)
    this.attrs().maxHeight = temp
  }
    }

  fun setPositionD(_left: String, _top: String) {
    this.attrs().positionLeft = DValue.createWithString(_left)
    this.attrs().positionTop = DValue.createWithString(_top)
  }

  /**
   * Text that is not an integer is ignored. The value is in milliseconds and applies from the next
   * showPopupD.
   */
  fun setPopupDuration(_value: String) {
    _value.toIntOrNull()?.let {
      attrs().popupDuration = it
    }
  }

  fun getPopupDuration() : Int {
    return attrs().popupDuration
  }

  /**
   * Hides popupFrame only when this root was its last child, so other popups already in the frame
   * stay visible.
   */
  fun removePopupRoot() {
    App.mainActivity.popupFrame.removeView(mPopupRoot)

    if (App.mainActivity.popupFrame.childCount == 0) {
      App.mainActivity.popupFrame.visibility = View.GONE
    }
  }

  /**
   * Called once per show from PopupRoot.onLayout. The direction names the side the popup enters
   * from: LEFT slides in from the left, BOTTOM from below.
   */
  fun startAnimation() {
    if (this.attrs().useAnimation) {
      when (this.attrs().animationDirection) {
        TopRightBottomLeft.LEFT -> {
          this.leftToRight()
        }
        TopRightBottomLeft.TOP -> {
          this.topToBottom()
        }
        TopRightBottomLeft.RIGHT -> {
          this.rightToLeft()
        }
        TopRightBottomLeft.BOTTOM -> {
          this.bottomToTop(false)
        }
        else -> {}
      }
    }
  }

  //아래에서 위로 올라오게 해주는 기능입니다.
  fun bottomToTop(_isRestart: Boolean) {
    // By default the slide starts one full container height below its resting place.
    var firstPosition = mDDivTop.height.toFloat()

    // A restart comes from ACTION_UP after the container was dragged down. It starts from the
    // current drag offset, so a container left at y = 120 is set back to 0 and animated from 120
    // to 0 without a jump.
    if (_isRestart) {
      firstPosition = mDDivTop.y
    }

    val translateAnimation: TranslateAnimation
    if (this.attrs().useExpanded) {
      if (_isRestart) {
        mDDivTop.y = 0f
        translateAnimation = TranslateAnimation(
          0f,
          0f,
          firstPosition,
          0f
        )
      } else {
        translateAnimation = TranslateAnimation(
          0f,
          0f,
          firstPosition,
          0f
        )
      }

    } else {
      // Without useExpanded only the content div moves, starting one content height below.
      translateAnimation = TranslateAnimation(
        0f,
        0f,
        mDDiv.height.toFloat(),
        0f
      )

    }

    translateAnimation.duration =
      this.attrs().animationDuration.toLong()
    // fillAfter is kept only for the restart, which has already reset y to 0.
    translateAnimation.fillAfter = _isRestart
    translateAnimation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        // Each coordinate is recorded only while it still holds its sentinel, so later slides do
        // not overwrite the first resting place.
        if (mFirstPositionX == 0f) {
          if (attrs().useExpanded) {
            mFirstPositionX = mDDivTop.x
          } else {
            mFirstPositionX = mDDiv.x
          }
        }

        if (mFirstPositionY == 0f) {
          if (!attrs().useExpanded) {
            mFirstPositionY = mDDiv.y
          }
        }

        if (mExpandFirstPositionX == -1f && attrs().useExpanded) {
          mExpandFirstPositionX = expandView.x
        }

        if (mExpandFirstPositionY == -1f && attrs().useExpanded) {
          // The expand view's collapsed rest is the bottom of mDDivTop minus its own height; for
          // example, 800 - 60 = 740.
          mExpandFirstPositionY = mDDivTop.height.toFloat() - expandView.height
        }

        onAnimationPopupFinished()
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })
    // A restart begins immediately. Otherwise the animation is only attached to the view, and
    // Android starts it when the view is next drawn, which follows the layout pass that calls
    // this.
    if(attrs().useExpanded && _isRestart) {
      mDDivTop.startAnimation(translateAnimation)
    }else{
      if (this.attrs().useExpanded) {
        mDDivTop.animation = translateAnimation
      } else {
        mDDiv.animation = translateAnimation
      }
    }
  }

  fun rightToLeft() {
    // Starts one content width to the right and ends in place; fillAfter keeps the end transform.
    val animation: TranslateAnimation = TranslateAnimation(mDDiv.width.toFloat(), 0f, 0f, 0f)
    animation.duration = this.attrs().animationDuration.toLong()
    animation.setFillAfter(true)
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        if (mFirstPositionX == 0f) {
          mFirstPositionX = mDDiv.x
        }

        if (mFirstPositionY == 0f) {
          mFirstPositionY = mDDiv.y
        }

        onAnimationPopupFinished()
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })
    if(this.attrs().useExpanded) {
      mDDivTop.animation = animation
    }else{
      mDDiv.animation = animation
    }
  }

  //팝업이 왼쪽에서 오른쪽으로 들어오는 애니메이션 기능입니다.
  fun leftToRight() {
    // Starts one content width to the left. Since it ends at 0, not keeping the end transform
    // leaves the view in place.
    val animation: TranslateAnimation =
      TranslateAnimation(-((this.mDDiv.width).toFloat()), 0f, 0f, 0f)
    animation.duration = this.attrs().animationDuration.toLong()
    animation.setFillAfter(false)
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        if (mFirstPositionX == 0f) {
          mFirstPositionX = if (this@DPopup.attrs().useExpanded) mDDivTop.x else mDDiv.x
        }

        if (mFirstPositionY == 0f) {
          if (this@DPopup.attrs().useExpanded) {
            mFirstPositionX = mDDivTop.y
          } else {
            mFirstPositionY = mDDiv.y
          }
        }
        onAnimationPopupFinished()
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })
    if(this.attrs().useExpanded) {
      mDDivTop.animation = animation
    }else{
      mDDiv.animation = animation
    }
  }

  fun topToBottom() {
    // Starts one content height above the resting position.
    val translateAnimation: TranslateAnimation = TranslateAnimation(
      0f,
      0f,
      -((mDDiv.height).toFloat()),
      0f
    )
    translateAnimation.duration = this.attrs().animationDuration.toLong()
    translateAnimation.fillAfter = true
    translateAnimation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        if (mFirstPositionX == 0f) {
          if (this@DPopup.attrs().useExpanded) {
            mFirstPositionX = 0f
          } else {
            mFirstPositionX = mDDiv.x
          }
        }

        if (mFirstPositionY == 0f) {
          if (this@DPopup.attrs().useExpanded) {
            mFirstPositionX = 0f
          } else {
            mFirstPositionY = mDDiv.y
          }
        }

        if (mExpandFirstPositionX == -1f && this@DPopup.attrs().useExpanded) {
          mExpandFirstPositionX = expandView.x
        }

        // For TOP slides the recorded expand Y is set to 0 each time, unlike the -1 sentinel check
        // used for X.
        mExpandFirstPositionY = 0f
        onAnimationPopupFinished()
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })
    if(this.attrs().useExpanded) {
      mDDivTop.animation = translateAnimation
    }else{
      mDDiv.animation = translateAnimation
    }
  }

  /**
   * Generic slide that, on end, snaps the moved container back to its recorded or zero position.
   * It calls neither onAnimationPopupFinished nor doLastOrder, so mShow and any queued request
   * stay unchanged.
   */
  fun showAnimation(fromXDelta: Float, toXDelta: Float, fromYDelta: Float, toYDelta: Float) {
    val animation: TranslateAnimation = TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta)
    animation.duration = this.attrs().animationDuration.toLong()
    animation.setFillAfter(true)
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        isAnimationRunning = false
        if (this@DPopup.attrs().animationDirection === TopRightBottomLeft.LEFT || this@DPopup.attrs().animationDirection === TopRightBottomLeft.RIGHT) {
          if (this@DPopup.attrs().useExpanded) {
            mDDivTop.x = 0f
            mDDivTop.y = 0f
          } else {
            mDDiv.x = mFirstPositionX
          }
        }

        if (this@DPopup.attrs().animationDirection === TopRightBottomLeft.TOP || this@DPopup.attrs().animationDirection === TopRightBottomLeft.BOTTOM) {
          if (this@DPopup.attrs().useExpanded) {
            mDDivTop.y = 0f
          } else {
            mDDiv.y = mFirstPositionY
          }
        }
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })

    if(this.attrs().useExpanded) {
      mDDivTop.startAnimation(animation)
    }else {
      mDDiv.startAnimation(animation)
    }

  }

  /**
   * Slides the popup out and, when the slide ends, detaches the root, puts the expand view back to
   * collapsed, reports onPopupHide, clears mShow and replays any queued request.
   */
  fun hideAnimation(fromXDelta: Float, toXDelta: Float, fromYDelta: Float, toYDelta: Float) {
    val animation: TranslateAnimation = TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta)
    animation.duration = this.attrs().animationDuration.toLong()
    animation.setFillAfter(true)
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        // The frame is checked before removing, and is hidden again once it holds no child.
        if (App.mainActivity.popupFrame.childCount > 0) {
          App.mainActivity.popupFrame.removeView(mPopupRoot)

          if (App.mainActivity.popupFrame.childCount == 0) {
            App.mainActivity.popupFrame.visibility = View.GONE
          }
        }

        // Resetting the expand view to collapsed makes the next show start collapsed.
        if (this@DPopup.attrs().useExpanded) {
          if (minExpandSizePx > 0) {
            expandView.y = this@DPopup.mDDiv.y - minExpandSizePx
          } else {
            expandView.y = mDDivTop.height.toFloat() - expandView.height
          }
        }
        else {
          DLog.e(this, "rightToLeft hide end " + mDDiv.x + "," + mDDiv.y + "," + mDDiv.width + "," + mDDiv.height)
        }

        Util.callCoreMethod(
          this@DPopup.attrs().viewIdD,
          this@DPopup.attrs().componentIdD,
          "onPopupHide",
          "",
          this@DPopup.attrs().tagId
        )

        // mShow and isAnimationRunning are cleared before doLastOrder, so a queued SHOW can pass
        // showPopup's guards.
        mShow = false
        isAnimationRunning = false
        doLastOrder()
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })

    if(this.attrs().useExpanded) {
      mDDivTop.startAnimation(animation)
    }else {
      mDDiv.startAnimation(animation)
    }

  }

  /**
   * Slide-out that restores the recorded resting positions of the container and the expand view,
   * then calls this DPopup's own removeView with the root. It does not report onPopupHide or
   * replay queued requests.
   */
  fun hideExtendAnimation(fromXDelta: Float, toXDelta: Float, fromYDelta: Float, toYDelta: Float) {
    val animation: TranslateAnimation = TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta)
    animation.duration = this.attrs().animationDuration.toLong()
    animation.setFillAfter(true)
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) {
        isAnimationRunning = true
      }

      override fun onAnimationEnd(animation: Animation) {
        isAnimationRunning = false
        mShow = false
        if (this@DPopup.attrs().useExpanded) {
          mDDivTop.x = mFirstPositionX
          mDDivTop.y = mFirstPositionY

          if (mExpandFirstPositionX != -1f) {
            expandView.x = mExpandFirstPositionX
          }

          if (mExpandFirstPositionY != -1f) {
            expandView.y = mExpandFirstPositionY
          }
        }
        else {
          mDDiv.x = mFirstPositionX
          mDDiv.y = mFirstPositionY
        }

        removeView(mPopupRoot)
      }

      override fun onAnimationRepeat(animation: Animation) {
      }
    })

    if(this.attrs().useExpanded) {
      mDDivTop.startAnimation(animation)
    }else {
      mDDiv.startAnimation(animation)
    }

  }

  // TOP 방향 팝업에서 확장 뷰를 끌어 올리거나 내리는 터치를 처리한다.
  fun extendViewOnTouch(
    v: View?,
    event: MotionEvent?
  ) {
    if (event == null) {
      return
    }

    // Drags are ignored when animations are off or while a slide runs, since both move the same
    // views.
    if (!this.attrs().useAnimation || this.isAnimationRunning) {
      return
    }

    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        if (this.attrs().animationDirection === TopRightBottomLeft.TOP) {
          // The gesture logic runs only for popups that enter from the top; other directions
          // ignore the touch.
          mTouchDownY = event.rawY.toInt()
          mDistanceY = mTouchDownY - v!!.y.toInt()

          isViewExpandCheck = false
          isTopViewScrollCheck = false

          // True when the container was not displaced at the start of the gesture.
          isExtend = mDDivTop.y == 0f

          // Collapsed rest of the expand view: the bottom of mDDivTop, or mDDiv.y -
          // minExpandSizePx when a minimum size is set.
          var expendYPos = mDDivTop.height.toFloat() - expandView.height

          if (minExpandSizePx > 0) {
            expendYPos = mDDiv.y - minExpandSizePx
          }

          // Starting from the collapsed rest lets a downward drag move the whole container instead
          // of the expand view.
          if (isExtend) {
            if (expandView.y == expendYPos) {
              isTopViewScrollCheck = true
            }
          }
        }
      }

      MotionEvent.ACTION_MOVE -> {
        if (this.attrs().animationDirection === TopRightBottomLeft.TOP) {
          // If the container was already displaced when the gesture began, it keeps following the
          // finger from expandViewStartPosY.
          if (mDDivTop.y > 0 && mDDivTop.y <= mDDivTop.height && !isExtend) {

            // For example, with a start of 100, a down at 900 and a finger now at 950, y becomes
            // 100 - (900 - 950) = 150.
            mDDivTop.y = expandViewStartPosY - (mTouchDownY - event.rawY)

            isViewExpandCheck = true
          } else {
            // Otherwise the container is pinned and the expand view is moved.
            mDDivTop.y = 0f
            // Threshold between pulling up and dragging down. For example, 800 - (60 + 300) = 440,
            // or 800 - 60 = 740 for an extended gesture without a minimum size.
            var zeroYPos = mDDivTop.height - (expandView.height + mDDiv.height)

            if (isExtend) {
              if (minExpandSizePx > 0) {
                zeroYPos = mDDivTop.height - (minExpandSizePx + mDDiv.height)
              } else {
                zeroYPos = mDDivTop.height - expandView.height
              }
            }

            // The finger is above the threshold, so the expand view is being pulled up.
            if (event.rawY - mDistanceY < zeroYPos) {
              if (isExtend) {
                // The expand view cannot go above full expansion; for example, 800 - (300 + 200) =
                // 300 with a 300 px content div and a 200 px expanded size.
                if (event.rawY - mDistanceY < mDDivTop.height - (mDDiv.height + expandedSizePx)) {
                  v!!.y = (mDDivTop.height - (mDDiv.height + expandedSizePx)).toFloat()
                } else {
                  // Once the expand view has left its rest, further moves in this gesture no
                  // longer drag the container.
                  isTopViewScrollCheck = false
                  v!!.y = event.rawY - mDistanceY
                }
              } else {
                // While not extended, the expand view follows the finger offset by the content
                // height, but it is placed no higher than the threshold.
                if (!isViewExpandCheck) {
                  val nextYPos = (event.rawY - mDistanceY) + mDDiv.height

                  if (nextYPos <= zeroYPos) {
                    v!!.y = zeroYPos.toFloat()
                  } else {
                    v!!.y = (((event.rawY - mDistanceY) + mDDiv.height)).toFloat()
                  }
                }

              }

              mDDivTop.y = 0f
            } else {
              // At or below the threshold the expand view is held at its collapsed rest.
              if (event.rawY - mDistanceY >= zeroYPos) {

                if (minExpandSizePx > 0) {
                  v!!.y = mDDiv.y - minExpandSizePx
                } else {
                  v!!.y = (mDDivTop.height - expandView.height).toFloat()
                }

                // Only a gesture that began at the collapsed rest drags the container down, by the
                // finger's distance below that rest.
                if (isTopViewScrollCheck) {

                  if (isExtend) {
                    if (minExpandSizePx > 0) {
                      val minHeight = mDDiv.y - minExpandSizePx

                      // For example, with mDDiv.y 500 and a minimum size of 100, the rest is 400,
                      // and a finger at 460 after the offset puts the container at y = 60.
                      mDDivTop.y = (event.rawY - mDistanceY) - minHeight
                    } else {
                      mDDivTop.y = (event.rawY - mDistanceY) - (mDDivTop.height - expandView.height)
                    }
                  } else {
                    mDDivTop.y = (event.rawY - mDistanceY) - mDDiv.height
                  }

                }
              }
            }
          }
        }
      }

      MotionEvent.ACTION_UP -> {
        if (this.attrs().animationDirection === TopRightBottomLeft.TOP && !isAnimationRunning) {

          // A displaced container closes when it is more than half the content height down, and
          // springs back otherwise. With 400 px of content, y = 250 hides and y = 150 returns.
          if (mDDivTop.y != 0f) {
            if (mDDivTop.y > (mDDiv.height / 2)) {
              hidePopupD()
            } else {
              bottomToTop(true)
            }
          } else {
            // Up/down threshold at half the expanded size; for example, 800 - (100 + 300) = 400
            // with a 200 px expanded size and 300 px of content.
            var checkUpPosition = mDDivTop.height - (expandedSizePx / 2 + mDDiv.height)

            // With a minimum size, the threshold is capped at the collapsed rest, so it never sits
            // below where the expand view rests.
            if (minExpandSizePx > 0) {
              val minYPos = mDDiv.y - minExpandSizePx
              if (checkUpPosition > minYPos) {
                checkUpPosition = minYPos.toInt()
              }
            }

            // Above the threshold, and not sitting at the bottom rest unless the content has zero
            // height, the expand view snaps to full expansion.
            if (expandView.y < checkUpPosition && (expandView.y != (mDDivTop.height - expandView.height).toFloat() || mDDiv.height == 0)) {
              if (!isExpandViewShow) {
                onExpandViewUpD()
              }

              isExpandViewShow = true

              expandView.y = (mDDivTop.height - (mDDiv.height.toFloat() + (expandedSizePx))).toFloat()
            } else {
              // Otherwise it snaps back to the collapsed rest for the current minimum-size
              // setting, and the down event fires only if it had been expanded.
              if (minExpandSizePx > 0) {
                expandView.y = (mDDivTop.height - ((mDDiv.height.toFloat() + minExpandSizePx))).toFloat()

                if (isExpandViewShow) {
                  onExpandViewDownD()
                }

                isExpandViewShow = false
              } else {
                if (isExpandViewShow) {
                  onExpandViewDownD()
                }
                expandView.y = (mDDivTop.height - expandView.height).toFloat()
              }

              isExpandViewShow = false
            }
          }
        }
      }
    }

  }

  /**
   * Left empty: this view is GONE, and the visible layout happens in PopupRoot and PopupLayout.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

  }

  /**
   * needSendShowEvent must be set before the root is attached, because the global layout listener
   * on PopupRoot reads it to send onPopupShow once. The auto-hide timer counts from this call, not
   * from the 200 ms delayed attach, so with a duration of 1000 the popup is visible for about 800
   * ms in that case. A new call drops the timer of an earlier one.
   */
  fun showPopupD() {

    mPopupRoot.needSendShowEvent = true

    val inputMethodManager = App.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // isAcceptingText is true while an input method is attached to an editor accepting text.
    if (inputMethodManager.isAcceptingText()) {
      postDelayed({ showPopup() }, 200)
    }
    else {
      showPopup()
    }


    removeCallbacks(autoHideRunnable)
    if (attrs().popupDuration > 0) {
      postDelayed(autoHideRunnable, attrs().popupDuration.toLong())
    }
  }

  /**
   * Attaches the root so that the next layout pass starts the slide-in; repeated calls while the
   * popup is shown do nothing.
   */
  fun showPopup() {
    // The request is queued but execution continues. During a hide slide mShow is still true, so
    // the call returns below and doLastOrder replays it after the hide.
    if (this.isAnimationRunning) {
      lastOrder = LastOrderType.SHOW
    }

    if (this.mShow) {
      return
    }

    // Same horizontal centring as absoluteCenterSetting, but read through the getters. It also
    // falls back to "0px" when the content is too wide, for example 400 px on a 360 px device.
    if ((this.getPositionD() == "absolute") && ((this.getLeftD() == "") && (this.getRightD() == ""))) {
      if (this.getWidthD() != "") {
        var width = DWidthHeight.createWithString(this.getWidthD(), DWidthHeight.UnitType.HTML_PX)
        var px = Util.convertDWidthHeightToPx(App.mainActivity, width, DDeviceManager.getDeviceWidthD())
        var remainPx = DDeviceManager.getDeviceWidthD() - px

        if (remainPx > 0) {
          var newLeft = "${remainPx / 2}px"

          this.mDDiv.attrs().style.leftD = newLeft
          this.mDDiv.setLeftD(newLeft)
        } else {
          this.mDDiv.attrs().style.leftD = "0px"
          this.mDDiv.setLeftD("0px")
        }

      }
    }

    // In the dim-touch mode without autoClose, passTouchEvent is set on the content div, the
    // container and the direct DDiv children only; nested divs are not visited.
    if (!this.attrs().autoClose && this.attrs().useDImTouch) {
      mDDiv.passTouchEvent = true
      mDDivTop.passTouchEvent = true

      for (compProtocol in this.childComponents) {
        if (compProtocol is DDiv) {
          compProtocol.passTouchEvent = true
        }
      }
    }

    // 열려 있는 셀렉트 목록을 닫는다.
    DPopupManager.openSelect?.get()?.closeListD()


    // Must be set before the root is attached, because the layout pass that follows reads and
    // clears it.
    onLayoutFirstAnimation = true
    //일단 리무브를 하고, 진짜로 add 해준다.
    App.mainActivity.popupFrame.removeView(mPopupRoot)
    // Android throws when a view that already has a parent is added again, so the root is first
    // removed from popupFrame before it is added to the frame returned by getPopupFrame.
    App.mainActivity.getPopupFrame(this).addView(mPopupRoot)

    App.mainActivity.popupFrame.visibility = View.VISIBLE

    if (this.attrs().backPressedReturn) {
      App.mainActivity.backPressedReturn = true
    }
  }

  /**
   * Hides the popup with a slide, or at once when animations are off or _ignoreAnimation is true,
   * and reports onPopupHide in both cases.
   */
  fun hidePopupD(_ignoreAnimation: Boolean = false)  {
    // While an animation runs, the request is queued. If the popup is already shown, a retry after
    // animationDuration ms (500 by default) clears the running flag and replays it, so a stalled
    // animation cannot block the hide.
    if (isAnimationRunning) {
      lastOrder = LastOrderType.HIDE

      if (mShow && isAnimationRunning) {
        App.mainHandler.postDelayed({
          isAnimationRunning = false
          doLastOrder()
        }, attrs().animationDuration.toLong())
      }
      return
    }

    // Covers a popup that is not attached as well as one whose slide-in has not yet finished and
    // was not animating.
    if (!mShow) {
      return
    }

    // Resetting both flags lets the next show start collapsed and run its slide-in again.
    isExpandViewShow = false
    firstStartAnimation = false


    if (this.attrs().backPressedReturn) {
      App.mainActivity.backPressedReturn = false
    }

    // 하위 DDiv 까지 내려가며 DGrid 에 숨김을 알린다.
    fun hideChildComponents(list: ArrayList<DCommonCompProtocol>) {
      for (comp in list) {
        if (comp is DGrid) {
          comp.onHide()
        } else if (comp is DDiv) {
          hideChildComponents(comp.childComponents)
        }
      }
    }

    // Walks nested DDivs recursively and notifies every DGrid found; other component types are
    // skipped.
    hideChildComponents(childComponents)

    if (this.attrs().useAnimation && !_ignoreAnimation) {
      val pos = IntArray(2)

      if(this.attrs().useExpanded) {
        mDDivTop.getLocationOnScreen(pos)
      }else {
        mDDiv.getLocationOnScreen(pos)
      }

      when (this.attrs().animationDirection) {
        TopRightBottomLeft.LEFT -> {
          this.hideAnimation(0f, -((mPopupRoot.layoutWidth).toFloat()), 0f, 0f)
        }
        TopRightBottomLeft.TOP -> {
          // TOP hides move up by the content height plus the recorded top offset, for example 300
          // + 100 gives -400.
          this.hideAnimation(0f, 0f, 0f, -(mDDiv.height.toFloat() + mFirstPositionY))

        }
        TopRightBottomLeft.RIGHT -> {
          // Left and right hides move by the full layout width, so the content leaves the screen
          // whatever its own width.
          this.hideAnimation(0f, mPopupRoot.layoutWidth.toFloat(), 0f, 0f)
        }
        TopRightBottomLeft.BOTTOM -> {
          this.hideAnimation(0f, 0f, 0f, mPopupRoot.layoutHeight.toFloat())
        }
        else -> {}
      }
    } else {
      // Immediate path: the state is cleared and the root detached synchronously, and no queued
      // request is replayed.
      this.mShow = false
      App.mainActivity.popupFrame.removeView(mPopupRoot)

      if (App.mainActivity.popupFrame.childCount == 0) {
        App.mainActivity.popupFrame.visibility = View.GONE
      }

      Util.callCoreMethod(
        this.attrs().viewIdD,
        this.attrs().componentIdD,
        "onPopupHide",
        "",
        this.attrs().tagId
      )
    }
  }

  /**
   * Replays a request received during an animation, then clears it, whichever branch ran.
   */
  private fun doLastOrder() {
    if (this.lastOrder == LastOrderType.SHOW) {
      this.showPopupD()

    } else if (this.lastOrder == LastOrderType.HIDE) {
      this.hidePopupD()
    }

    this.lastOrder = LastOrderType.NONE
  }

  override fun updateLayoutParams() {
  }


  /**
   * NONE means nothing is pending.
   */
  enum class LastOrderType {
    SHOW, HIDE, NONE
  }


  /**
   * Full-area layer inside PopupRoot. It sizes its first child, when that child is a DDiv, from
   * the content div's units, and lays it out centred; it also carries the dim or image background.
   */
  inner class PopupLayout(context: Context) : ViewGroup(context) {

    var rootSizeW = -1
    var rootSizeH = -1

    /**
     * Bounds of the child from the last layout, allocated once and then updated in place.
     */
    var childRect : Rect? = null

    var backgroundBitmapShader: BitmapShader? = null
    var backgroundBitmapWidth = 0f
    var backgroundBitmapHeight = 0f

    /**
     * Builds a clamped BitmapShader when the background image resolves to a BitmapDrawable, then
     * installs a PopupBackgroundDrawable that is given this layout and the popup.
     */
    fun updateBackground()  {


      var attrs: DPopupAttributes = this@DPopup.attrs()

      // Cleared first, so an image that is missing or not a bitmap leaves no shader from an
      // earlier call.
      backgroundBitmapShader = null

      if (attrs.backgroundImagePath.length > 0) {
        val drawable = DResourceManager.getImageResource(attrs.backgroundImagePath, attrs.bgNinePatch)
        if (drawable != null && drawable is BitmapDrawable) {
          val bitmap = drawable.bitmap
          if (bitmap != null) {
            backgroundBitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            backgroundBitmapWidth = bitmap.width.toFloat()
            backgroundBitmapHeight = bitmap.height.toFloat()
          }
        }
      }

      background = PopupBackgroundDrawable(context, attrs, this, this@DPopup)
    }

    /**
     * Destroys every child component of the popup, not the views of this layout.
     */
    fun destroyComponent() {
      for (comp in this@DPopup.childComponents) {
        comp.destroyComponent()
      }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

      val width = r - l
      val height = b - t

      if (childCount > 0) {
        val child = getChildAt(0)

        if (child is DDiv) {
          val popupContent = child

          if (popupContent.layoutParams != null) {
            // 마진은 모두 가로 크기를 기준으로 계산한다.
            var layoutParamMarginLeft = Util.convertDValueToPx(context, popupContent.getMultiUnitMarginLeft(), width)
            var layoutParamMarginTop = Util.convertDValueToPx(context, popupContent.getMultiUnitMarginTop(), width)
            var layoutParamMarginRight = Util.convertDValueToPx(context, popupContent.getMultiUnitMarginRight(), width)
            var layoutParamMarginBottom = Util.convertDValueToPx(context, popupContent.getMultiUnitMarginBottom(), width)

            val cW = child.measuredWidth
            val cH = child.measuredHeight

            // Margins change only the centring, not where the child is drawn. For example, width
            // 1080, left margin 40, right margin 0 and a child of 800 give (1080 - 840) / 2 = 120.
            var childLeft = (width - (layoutParamMarginLeft + layoutParamMarginRight + cW)) / 2
            var childTop = (height - (layoutParamMarginTop + layoutParamMarginBottom + cH)) / 2
            var childRight = childLeft + cW
            var childBottom = childTop + cH

            child.layout(childLeft, childTop, childRight, childBottom)


            if(childRect == null) {
              childRect = Rect(childLeft, childTop, childRight, childBottom)
            }
            else {
              childRect!!.set(childLeft, childTop, childRight, childBottom)
            }
          }

        }
      }
    }

    /**
     * Turns the content div's width and height units into layout params before the children are
     * measured; percent values are taken of this layout's spec size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

      val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
      val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

      if (childCount > 0) {
        val child = getChildAt(0)

        if (child is DDiv) {
          val popupContent = child

          if (popupContent.layoutParams != null) {
            var layoutParamWidth = 0
            var layoutParamHeight = 0

            val multiUnitWidth = popupContent.getMultiUnitWidth()
            when (multiUnitWidth.unit) {
                DWidthHeight.UnitType.HTML_PX -> {
                  layoutParamWidth = Util.htmlPxToNativeIntPx(context, multiUnitWidth.floatValue)
                }
                DWidthHeight.UnitType.HTML_PT -> {
                  layoutParamWidth = Util.htmlPxToNativeIntPt(context, multiUnitWidth.floatValue)
                }
                DWidthHeight.UnitType.VW -> {
                  layoutParamWidth = Util.calculateVwToPx(multiUnitWidth.floatValue)
                }
                DWidthHeight.UnitType.VH -> {
                  layoutParamWidth = Util.calculateVhToPx(multiUnitWidth.floatValue)
                }
                DWidthHeight.UnitType.REM -> {
                  layoutParamWidth = Util.calculateRemToPx(context, multiUnitWidth.floatValue)
                }
                DWidthHeight.UnitType.MATCH -> {
                  layoutParamWidth = ViewGroup.LayoutParams.MATCH_PARENT
                }
                DWidthHeight.UnitType.WRAP -> {
                  layoutParamWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                DWidthHeight.UnitType.PERCENT -> {
                  // For example, 80 percent of a 1080 px spec size gives 864 px.
                  layoutParamWidth = (multiUnitWidth.floatValue * widthSize / 100).toInt()
                }
            }

            val multiUnitHeight = popupContent.getMultiUnitHeight()
            when (multiUnitHeight.unit) {
              DWidthHeight.UnitType.HTML_PX -> {

                layoutParamHeight = Util.htmlPxToNativeIntPx(context, multiUnitHeight.floatValue)
              }
              DWidthHeight.UnitType.HTML_PT -> {
                layoutParamHeight = Util.htmlPxToNativeIntPt(context, multiUnitHeight.floatValue)
              }
              DWidthHeight.UnitType.VH -> {
                layoutParamHeight = Util.calculateVhToPx(multiUnitHeight.floatValue)
              }
              DWidthHeight.UnitType.VW -> {
                layoutParamHeight = Util.calculateVwToPx(multiUnitHeight.floatValue)
              }
              DWidthHeight.UnitType.REM -> {
                layoutParamHeight = Util.calculateRemToPx(context, multiUnitHeight.floatValue)
              }
              DWidthHeight.UnitType.MATCH -> {
                layoutParamHeight = ViewGroup.LayoutParams.MATCH_PARENT
              }
              DWidthHeight.UnitType.WRAP -> {
                layoutParamHeight = ViewGroup.LayoutParams.WRAP_CONTENT
              }

              DWidthHeight.UnitType.PERCENT -> {
                layoutParamHeight = (multiUnitHeight.floatValue * heightSize / 100).toInt()
              }
            }


            // The params must be written before measureChildren, which builds each child's measure
            // spec from its layout params.
            popupContent.layoutParams.width = layoutParamWidth
            popupContent.layoutParams.height = layoutParamHeight

          }
        }
      }

      // Sets this layout's own size from the given specs, which PopupRoot passes as EXACTLY the
      // root's size.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)

      measureChildren(widthMeasureSpec, heightMeasureSpec)

    }

  }

  /**
   * The view attached to popupFrame. It forces PopupLayout to its own size, sends onPopupShow
   * after attachment, positions the expand view, starts the first slide and applies the dim
   * colour.
   */
  inner class PopupRoot(context: Context): ViewGroup(context) {

    var popupLayout = PopupLayout(context)
    /**
     * Set by showPopupD and cleared by the first global layout that follows, so one show produces
     * one onPopupShow.
     */
    var needSendShowEvent = false
    /**
     * Held in a field so that destroyComponent can remove the same listener instance.
     */
    private val showEventListener = ViewTreeObserver.OnGlobalLayoutListener { sendShowEventIfNeeded(this@PopupRoot, this@DPopup) }

    fun updateDim() {
    }

    fun addContent(_view: View)  {
      popupLayout.addView(_view)

    }

    fun destroyComponent() {
      popupLayout.destroyComponent()
      // Once attached, the listener lives in the activity's tree observer, so it is removed there.
      App.mainActivity.popupFrame.viewTreeObserver.removeOnGlobalLayoutListener(showEventListener)
    }

    /**
     * These sizes are used by the hide slides as the distance to move out of view.
     */
    val layoutHeight : Int get()  {
      return popupLayout.height
    }

    val  layoutWidth : Int get() {
      return popupLayout.width
    }

    init {
      this.addView(popupLayout)

      // Registered once, at construction; later shows reuse it through needSendShowEvent.
      getViewTreeObserver().addOnGlobalLayoutListener(showEventListener)
    }

    private fun sendShowEventIfNeeded(root: PopupRoot, popup: DPopup) {
      if (root.needSendShowEvent) {
        // The flag is cleared before posting, so further layout passes of the same show do not
        // send the event again.
        root.needSendShowEvent = false

        // 레이아웃이 끝난 뒤 한 번만 onPopupShow 를 보낸다.
        root.post { notifyPopupShow(popup) }
      }
    }

    private fun notifyPopupShow(popup: DPopup) {
      Util.callCoreMethod(
        popup.attrs().viewIdD,
        popup.attrs().componentIdD,
        "onPopupShow",
        "",
        popup.attrs().tagId
      )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
      val attrs = this@DPopup.attrs()
      // Records the content div's height on every layout.
      mHeight = mDDiv.height

      // PopupLayout fills the root from its top-left corner, since onMeasure gave it exactly the
      // root's size.
      popupLayout.layout(0, 0, popupLayout.measuredWidth, popupLayout.measuredHeight)

      // Expand positions are recomputed after every measure, or before the first slide of a show,
      // so a size change does not leave the expand view misplaced.
      if (this@DPopup.attrs().useExpanded && bottomDValue != null && (isChangeHeight || !firstStartAnimation)) {
        isChangeHeight = false
        // The bottom offset is converted against the root height, and a negative result such as
        // -120 is stored as 120.
        expandViewStartPosY = Util.convertDValueToPx(context, bottomDValue!!, height)

        if (minExpandSizePx > 0) {
          expandView.y = this@DPopup.mDDiv.y - minExpandSizePx
        }

        if (expandViewStartPosY < 0) {
          expandViewStartPosY = -expandViewStartPosY
        }

        // An expanded view stays expanded across re-layouts instead of falling back to its rest.
        if (isExpandViewShow) {
          expandView.y = (mDDivTop.height - (mDDiv.height + expandedSizePx)).toFloat()
        }

        // The container is reset to its resting place at every recompute.
        mDDivTop.y = 0f

      }

      // First layout after showPopup: the slide-in starts once. Without animation, or when it
      // already started, the popup counts as shown immediately.
      if (onLayoutFirstAnimation) {
        onLayoutFirstAnimation = false

        if (this@DPopup.attrs().useAnimation && !firstStartAnimation) {
          firstStartAnimation = true

          this@DPopup.startAnimation()
        }
        else {
          mShow = true
        }
      }

      // With contract, the root gets elevation 3 with its outline provider and state list animator
      // removed.
      if ((this@DPopup.attrs().contract)) {

        this.setElevation(3.0f)
        this.setOutlineProvider(null)
        this.setStateListAnimator(null)
      }

      // The dim colour replaces the layout's background, and its alpha is then set from bgOpacity
      // scaled to 0-255; for example, 0.5 gives 127.
      val backgroundColor = this@DPopup.attrs().bgColor
      popupLayout.setBackgroundColor(backgroundColor)
      popupLayout.background?.alpha = (attrs.bgOpacity*255).toInt()


    }

    /**
     * Every measure marks the size as possibly changed, so the following onLayout recomputes the
     * expand positions.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
      val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
      val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

      isChangeHeight = true

      // PopupLayout is measured EXACTLY at the root's size, so percent sizes in its onMeasure
      // refer to the whole popup area.
      popupLayout.measure(
        View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY)
      )


      super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    }
  }
}
