/*
 * Defines the contract shared by the UI components and supplies default behaviour built on the few
 * members each implementer must provide: drawComponentD, attrs, theme access, parent layout and
 * click flag. Most style getters and setters hand `this` to a fresh BaseCompOperator from
 * compOp(), which reads and writes the attribute object returned by attrs(). Background setters
 * then call updateBackground so the change is shown. The click handlers share one timestamp,
 * App.globalState.mainActivity.doubleTabLastTime, to drop rapid repeats before sending "onClick"
 * with viewIdD, componentIdD and tagId to Util.callCoreMethod. Other defaults report the on-screen
 * rectangle in dp as JSON, save, list and delete view captures under the contents path, and flash
 * a fading overlay on DDiv containers.
 */
package com.obvatro.component.common

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.core.view.children

import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.common.utils.DDateUtil
import com.obvatro.component.DButton
import com.obvatro.component.DDiv
import com.obvatro.component.attributes.DBaseAttributes
import com.obvatro.component.attributes.DStyle
import com.obvatro.component.common.type.DValue
import com.obvatro.component.common.type.DWidthHeight
import com.obvatro.component.common.type.THEME_TYPE

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

interface DCommonCompProtocol {

    /**
     * Called again by setStyleD after a style merge, and by clickEffectD on a newly created
     * overlay layer.
     */
    fun drawComponentD()

    fun applyAttributes()

    /**
     * Every default reads and writes attributes through this call, and setters such as setOnImgD
     * assign into its result, so it must return the same object on each call or those writes are
     * lost.
     */
    fun attrs(): DBaseAttributes

    fun getThemeD_2(): THEME_TYPE
    var compParentLayout: DCommonLayoutProtocol?

    fun destroyComponent() {
        // Default teardown only drops the parent layout reference; implementers that hold more
        // must override and release it themselves.
        compParentLayout = null
    }

    fun initComponent(_id: Int, _viewIdD: Int)
    fun setCompId(_id: Int)
    fun onAddedLayout(_layout: DCommonLayoutProtocol)
    var useClickEvent: Boolean
    fun setVisibleD(_visible: Boolean)

    fun setEnableD(_enable: Boolean)

    /**
     * A new operator is built on every call, so nothing an operator might hold carries over from
     * one delegated get or set to the next.
     */
    fun compOp(): BaseCompOperator {
        return BaseCompOperator()
    }

    /**
     * The integer theme is the enum ordinal, the same number the Int overload of setThemeD expects
     * back.
     */
    fun getThemeD(): Int = getThemeD_2().ordinal
    fun setThemeD(type: THEME_TYPE)
    /**
     * Maps an ordinal back to DEFAULT, DARK or CLASSIC and calls the enum overload. It does
     * nothing when the ordinal equals the current theme or matches none of those three, so
     * repeated or unknown values never trigger a theme change.
     */
    fun setThemeD(theme: Int) {
        if (getThemeD_2().ordinal != theme) {
            if (theme == THEME_TYPE.DEFAULT.ordinal) {
                setThemeD(THEME_TYPE.DEFAULT)
            }
            else if (theme == THEME_TYPE.DARK.ordinal) {
                setThemeD(THEME_TYPE.DARK)
            }
            else if (theme == THEME_TYPE.CLASSIC.ordinal) {
                setThemeD(THEME_TYPE.CLASSIC)
            }
        }
    }

    /**
     * onHide: 숨김 대상 컴포넌트에서 호출 한다.
     */
    fun onHide() { }
    /**
     * No-op hooks that implementers override when they need rotation, body or view refresh, or
     * focus-out handling.
     */
    fun screenTransition(_isRotate: Boolean, _invalidate: Boolean) { }
    fun updateBodyViewD() { }
    /**
     * Detaches the component only when it is a View whose parent is a ViewGroup; in any other case
     * the call does nothing.
     */
    fun removeFromSuperview() {
        if (this is View) {
            if (parent != null && parent is ViewGroup) {
                (parent as ViewGroup).removeView(this)
            }
        }
    }
    fun updateViewD() {}
    fun setFocusOutEnableD(enable: Boolean) {}

    /**
     * Throttled click for calls that carry their own parameter string, using a fixed 100 ms window
     * measured from the last click accepted anywhere in the app.
     */
    fun onClickD(param: String = "") {
        var nowTime = System.currentTimeMillis()
        val attr = this.attrs()
        val globalState = App.globalState

        // Example: last accepted click at 1000 ms and now 1050 gives 50, which is dropped; at 1100
        // the gap is 100 and passes. A negative gap (clock moved back) is never treated as a
        // repeat.
        var tmpTime = nowTime - globalState.mainActivity.doubleTabLastTime
        // 100ms 이내의 연속 호출은 무시
        if(tmpTime < 100 && tmpTime >= 0) {
            return
        }

        // A viewIdD below 0 means no core target, yet the click still counts as accepted and
        // resets the window below.
        if(attr.viewIdD > -1) {
            Util.callCoreMethod(attr.viewIdD, attr.componentIdD, "onClick", param, attrs().tagId)
        }

        // Only accepted clicks move the timestamp, so a burst of ignored taps does not keep
        // extending the window.
        globalState.mainActivity.doubleTabLastTime = nowTime
    }

    /**
     * Chooses which clock and window to use for a button, then forwards its on-screen rectangle
     * rather than a caller string.
     */
    fun onClickButtonD(_view: DButton) {
        var nowTime = System.currentTimeMillis()

        val attr = this.attrs()

        val globalState = App.globalState

        var lastGapTime = nowTime - globalState.mainActivity.doubleTabLastTime
        var checkTime = globalState.mainActivity.doubleTabGuardTime

        val btnAttr = _view.attrs()

        // 연속 클릭 시간 체크
        var isBtnDelayTime = false
        // A clickDelayTime of 0 or more switches to the button's own clock (clickGapLastTime) and
        // window. Otherwise the global clock is kept, with the button's doubleTabGuardTime if set,
        // the long guard time if doubleTabGuard is true, or the global default. Example:
        // clickDelayTime 500, clickGapLastTime 10000 and now 10300 give a gap of 300, so the click
        // is dropped.
        if(btnAttr.clickDelayTime >= 0) {
            lastGapTime = nowTime - _view.clickGapLastTime
            checkTime = btnAttr.clickDelayTime
            isBtnDelayTime = true
        }
        else {
            if(btnAttr.doubleTabGuardTime >= 0) {
                checkTime = btnAttr.doubleTabGuardTime
            }
            else if(btnAttr.doubleTabGuard) {
                checkTime = globalState.mainActivity.doubleTabGuardLongTime
            }
        }

        if(lastGapTime < checkTime && lastGapTime >= 0) {
            return
        }

        // The core call is made only while globalState.networkReady is false; the timestamps below
        // are updated either way.
        if(attr.viewIdD > -1 && !globalState.networkReady) {
            Util.callCoreMethod(attr.viewIdD, attr.componentIdD, "onClick", this.getRectD(), attrs().tagId)
        }

        // The global clock advances even when the per-button clock decided, so other components'
        // clicks see this one; the time is read afresh rather than reusing nowTime.
        globalState.mainActivity.doubleTabLastTime = System.currentTimeMillis()

        // The per-button clock moves only in clickDelayTime mode, so buttons without it never read
        // a stale value from it.
        if(isBtnDelayTime)
            _view.clickGapLastTime = System.currentTimeMillis()
    }

    /**
     * View-level click: DButton instances are handed entirely to onClickButtonD, and any other
     * view uses the global doubleTabGuardTime window instead of the fixed 100 ms of the String
     * overload.
     */
    fun onClickD(_view: View) {

        var nowTime = System.currentTimeMillis()
        val attr = this.attrs()
        val globalState = App.globalState

        var tmpTime = (nowTime - globalState.mainActivity.doubleTabLastTime)
        var checkTime = globalState.mainActivity.doubleTabGuardTime
        if (_view is DButton) {
            // 버튼과 같이, 타이머를 이용하는 경우에는 따로 처리한다. ( 연속 클린 방지 로직이 따로 있음. )
            onClickButtonD(_view)
        }
        else if(tmpTime < checkTime && tmpTime >= 0) {
            return
        }
        else {
            if(attr.viewIdD > -1 && !globalState.networkReady) {
                Util.callCoreMethod(attr.viewIdD, attr.componentIdD, "onClick", this.getRectD(), attrs().tagId)
            }
            globalState.mainActivity.doubleTabLastTime = System.currentTimeMillis()
        }
    }

    /**
     * Builds a JSON string with fX and fY stored as strings and fWidth and fHeight as px2dp
     * results, all in dp; a component that is not a View gets an empty string.
     */
    fun getRectD(): String {
        //dp
        val result: String

        val view = this as? View ?: return ""

        val globalState = App.globalState

        val location = IntArray(2)
        //view로 부터 LeftTop Position 구하기 please notice that "[1]" means Y, "[0]" means X
        view.getLocationOnScreen(location)
        // Stays at 0,0 unless the device is on API 24 or later and the main activity is in
        // multi-window mode, in which case it holds the main frame's screen origin.
        var frameLocation = IntArray(2)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(globalState.mainActivity.isInMultiWindowMode()) {
                globalState.mainActivity.mainFrame.getLocationOnScreen(frameLocation)
            }
        }

        var statusbarHeight = GlobalHeader.statusbarHeightPx

        val objJSON = JSONObject()

        // In landscape, portStatusbarHeightPx is subtracted from the screen X, and this takes
        // precedence over multi-window. Example: X 300 and portStatusbarHeightPx 72 give 228 px
        // before dp conversion. Otherwise, in multi-window the frame's X is subtracted.
        val posX = if(App.globalState.mainActivity.isLandscape) {
            location[0] - GlobalHeader.portStatusbarHeightPx
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if(App.globalState.mainActivity.isInMultiWindowMode()) {
                    location[0] - frameLocation[0]
                }
                else {
                    location[0]
                }
            }
            else {
                location[0]
            }
        }

        val fX = Util.px2dp(view.context, posX.toFloat())
        // Y is taken relative to the main frame in multi-window, otherwise statusbarHeightPx is
        // subtracted. Example: screen Y 500 with a 75 px status bar gives 425 px, then converted
        // to dp.
        val fY = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(App.globalState.mainActivity.isInMultiWindowMode()) {
                Util.px2dp(view.context,(location[1] - frameLocation[1]).toFloat())
            }
            else {
                Util.px2dp(view.context,(location[1] - statusbarHeight).toFloat())
            }
        }
        else {
            Util.px2dp(view.context,(location[1] - statusbarHeight).toFloat())
        }

        val fWidth = Util.px2dp(view.context,view.width.toFloat())
        val fHeight = Util.px2dp(view.context,view.height.toFloat())

        // Position goes in as text and size as numbers, so whatever parses this JSON has to accept
        // both forms.
        objJSON.put("fX", fX.toString())
        objJSON.put("fY", fY.toString())
        objJSON.put("fWidth", fWidth)
        objJSON.put("fHeight", fHeight)

        result = objJSON.toString()

        return result
    }
    /**
     * Merges a JSON style object into the existing style, then redraws. Malformed input makes the
     * JSONObject constructor throw JSONException before anything changes.
     */
    fun setStyleD(_jsonString: String) {
        val jsonObject = JSONObject(_jsonString)
        attrs().style.setStyle(jsonObject)
        // On API 23 and older the redraw is posted to the main handler and so runs after this call
        // returns; newer versions redraw at once on the calling thread.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            App.globalState.mainHandler.post {
                drawComponentD()
            }
        }
        else {
            drawComponentD()
        }
    }

    /**
     * Setters and getters from here on pass `this` to the operator, which converts between the
     * string forms and the stored attribute values.
     */
    fun setIdD(_id: String) { compOp().setIdD(this, _id) }
    fun setCaptionD(_caption: String) { compOp().setCaptionD(this, _caption) }
    fun setMarginTopD(_value: String) { compOp().setMarginTopD(this, _value) }
    fun setMarginRightD(_value: String) { compOp().setMarginRightD(this, _value) }
    fun setMarginBottomD(_value: String) { compOp().setMarginBottomD(this, _value) }
    fun setMarginLeftD(_value: String) { compOp().setMarginLeftD(this, _value) }
    fun setMarginD(_margin: String) { compOp().setMarginD(this, _margin) }
    fun setPaddingTopD(_value: String) { compOp().setPaddingTopD(this, _value) }
    fun setPaddingRightD(_value: String) { compOp().setPaddingRightD(this, _value) }
    fun setPaddingBottomD(_value: String) { compOp().setPaddingBottomD(this, _value) }
    fun setPaddingLeftD(_value: String) { compOp().setPaddingLeftD(this, _value) }
    fun setPaddingD(_padding: String) { compOp().setPaddingD(this, _padding) }
    /**
     * Read-only alias for attrs(), giving property-style access to the same object.
     */
    val attributesD: DBaseAttributes get() = attrs()
    fun getMultiUnitWidth(): DWidthHeight { return attrs().width }
    fun getMultiUnitHeight(): DWidthHeight { return attrs().height }
    fun getMultiUnitMarginTop(): DValue { return attrs().marginTop }
    fun getMultiUnitMarginRight(): DValue { return attrs().marginRight }
    fun getMultiUnitMarginBottom(): DValue { return attrs().marginBottom }
    fun getMultiUnitMarginLeft(): DValue { return attrs().marginLeft }
    fun getMultiUnitPaddingTop(): DValue { return attrs().paddingTop }
    fun getMultiUnitPaddingRight(): DValue { return attrs().paddingRight }
    fun getMultiUnitPaddingBottom(): DValue { return attrs().paddingBottom }
    fun getMultiUnitPaddingLeft(): DValue { return attrs().paddingLeft }
    fun getBackgroundColorD(): String {return compOp().getBackgroundColorD(this)}
    /**
     * Background setters end with updateBackground so the new value is drawn;
     * setBackgroundColorArrayD and setBgNinePatchD do not, and wait for a later refresh.
     */
    fun setBackgroundColorD(_color: String) { compOp().setBackgroundColorD(this, _color) ; updateBackground() }
    fun getBackgroundColorArrayD(): Array<String> { return compOp().getBackgroundColorArrayD(this) }
    fun setBackgroundColorArrayD(_color: String) { compOp().setBackgroundColorArrayD(this, _color) }
    fun getBackgroundDirectionGradientD(): String { return compOp().getBackgroundDirectionGradientD(this) }
    fun setBackgroundDirectionGradientD(_value: String) { compOp().setBackgroundDirectionGradientD(this, _value) ; updateBackground()}
    fun getBackgroundColorGradientD(): Array<String> { return compOp().getBackgroundColorGradientD(this) }
    fun setBackgroundColorGradientD(_valueSet: Array<String>) { compOp().setBackgroundColorGradientD(this, _valueSet) ; updateBackground() }
    fun setBackgroundImageD(_image: String) { compOp().setBackgroundImageD(this, _image) ; updateBackground() }
    fun getBackgroundImageD(): String { return compOp().getBackgroundImageD(this) }
    /**
     * Array entries are joined with "|" before storage, e.g. ["left","top"] becomes "left|top";
     * setBackgroundSizeD below does the same.
     */
    fun setBackgroundPositionD(_aPosition: Array<String>) { compOp().setBackgroundPositionD(this, _aPosition.joinToString("|")) ; updateBackground() }
    fun getBackgroundPositionD(): String { return compOp().getBackgroundPositionD(this) }
    fun setBackgroundSizeD(_aSize: Array<String>) { compOp().setBackgroundSizeD(this, _aSize.joinToString("|")) ; updateBackground() }
    fun getBackgroundSizeD(): String { return compOp().getBackgroundSizeD(this) }
    fun getBgNinePatchD(): Boolean? { return compOp().getBgNinePatchD(this) }
    fun setBgNinePatchD(bgNinePatch: Boolean) { compOp().setBgNinePatchD(this, bgNinePatch) }
    fun getBorderBottomColorD(): String { return compOp().getBorderBottomColorD(this) }
    fun setBorderBottomColorD(_color: String) { compOp().setBorderBottomColorD(this, _color) }
    fun getBorderBottomWidthD(): String { return compOp().getBorderBottomWidthD(this) }
    fun setBorderBottomWidthD(_width: String) { compOp().setBorderBottomWidthD(this, _width) }
    fun getBorderColorD(): String { return compOp().getBorderColorD(this) }
    fun setBorderColorD(_color: String) { compOp().setBorderColorD(this, _color) }
    fun setBorderColorArrayD(_color: String) { compOp().setBorderColorArrayD(this, _color) }
    fun getBorderColorArrayD(): String { return compOp().getBorderColorArrayD(this) }
    fun getBorderLeftColorD(): String { return compOp().getBorderLeftColorD(this) }
    fun setBorderLeftColorD(_color: String) { compOp().setBorderLeftColorD(this, _color) }
    fun getBorderLeftWidthD(): String { return compOp().getBorderLeftWidthD(this) }
    fun setBorderLeftWidthD(_width: String) { compOp().setBorderLeftWidthD(this, _width) }
    fun getBorderRightColorD(): String { return compOp().getBorderRightColorD(this) }
    fun setBorderRightColorD(_color: String) { compOp().setBorderRightColorD(this, _color) }
    fun getBorderRightWidthD(): String { return compOp().getBorderRightWidthD(this) }
    fun setBorderRightWidthD(_width: String) { compOp().setBorderRightWidthD(this, _width) }
    fun getBorderTopColorD(): String { return compOp().getBorderTopColorD(this) }
    fun setBorderTopColorD(_color: String) { compOp().setBorderTopColorD(this, _color) }
    fun getBorderTopWidthD(): String { return compOp().getBorderTopWidthD(this) }
    fun setBorderTopWidthD(_width: String) { compOp().setBorderTopWidthD(this, _width) }
    fun getBorderWidthD(): String { return compOp().getBorderWidthD(this) }
    fun setBorderWidthD(_width: String) { compOp().setBorderWidthD(this, _width) }
    fun getFlexBasisD(): String {return compOp().getFlexBasisD(this)}
    fun setFlexBasisD(_value: String) { compOp().setFlexBasisD(this, _value) }
    fun getFlexGrowD(): Float? { return compOp().getFlexGrowD(this) }
    fun setFlexGrowD(flexGrow: Float) { compOp().setFlexGrowD(this, flexGrow) }
    fun getFlexShrinkD(): Float? { return compOp().getFlexShrinkD(this) }
    fun setFlexShrinkD(flexShrink: Float) { compOp().setFlexShrinkD(this, flexShrink) }
    /**
     * Both directions pass through DStyle.convertAlignSelf; the !! throws NullPointerException if
     * the operator returns null.
     */
    fun getAlignSelfD(): String { return DStyle.convertAlignSelf(compOp().getAlignSelfD(this)!!) }
    fun setAlignSelfD(_value: String) { compOp().setAlignSelfD(this, DStyle.convertAlignSelf(_value)) }
    fun getOrderD(): Int? { return compOp().getOrderD(this) }
    fun setOrderD(order: Int) { compOp().setOrderD(this, order) }
    fun getBottomD(): String { return compOp().getBottomD(this) }
    fun setBottomD(_value: String) { compOp().setBottomD(this, _value) }
    fun getTopD(): String { return compOp().getTopD(this) }
    fun setTopD(_value: String) { compOp().setTopD(this, _value) }
    fun getHeightD(): String { return compOp().getHeightD(this ) }
    fun setHeightD(_height: String) { compOp().setHeightD(this , _height) }
    fun getIdD(): String { return compOp().getIdD(this ) }
    fun getLeftD(): String { return compOp().getLeftD(this) }
    fun setLeftD(_value: String) { compOp().setLeftD(this, _value) }
    fun getMarginBottomD(): String { return compOp().getMarginBottomD(this) }
    fun getMarginD(): String { return compOp().getMarginLeftD(this) }
    fun getMarginLeftD(): String { return compOp().getMarginLeftD(this) }
    fun getMarginRightD(): String { return compOp().getMarginRightD(this) }
    fun getMarginTopD(): String { return compOp().getMarginTopD(this) }
    fun getMaxHeightD(): String { return compOp().getMaxHeightD(this) }
    fun setMaxHeightD(_height: String) { compOp().setMaxHeightD(this, _height) }
    fun getMinHeightD(): String { return compOp().getMinHeightD(this) }
    fun setMinHeightD(_height: String) { compOp().setMinHeightD(this, _height) }
    fun getMinWidthD(): String { return compOp().getMinWidthD(this) }
    fun setMinWidthD(_width: String) { compOp().setMinWidthD(this, _width) }
    /**
     * Always returns exactly two entries, with a missing entry or a null list becoming "", e.g.
     * onImg ["a"] gives ["a",""]; getOffImgD works the same way.
     */
    fun getOnImgD(): Array<String> { val onImg = attrs().onImg ; return arrayOf(onImg?.getOrNull(0) ?: "", onImg?.getOrNull(1) ?: "") }
    /**
     * toCollection copies into a new ArrayList, so later changes to the caller's array do not
     * reach the stored list.
     */
    fun setOnImgD(_img: Array<String>) { attrs().onImg = _img.toCollection(ArrayList()) }
    fun getOffImgD(): Array<String> { val offImg = attrs().offImg ; return arrayOf(offImg?.getOrNull(0) ?: "", offImg?.getOrNull(1) ?: "") }
    fun setOffImgD(_img: Array<String>) { attrs().offImg = _img.toCollection(ArrayList()) }
    fun getOpacityD(): String { return compOp().getOpacity(this) }
    fun setOpacityD(_value: String) { compOp().setOpacity(this, _value) }
    fun getPaddingBottomD(): String { return compOp().getPaddingBottomD(this) }
    fun getPaddingD(): String { return compOp().getPaddingLeftD(this) }
    fun getPaddingLeftD(): String { return compOp().getPaddingLeftD(this) }
    fun getPaddingRightD(): String { return compOp().getPaddingRightD(this) }
    fun getPaddingTopD(): String { return compOp().getPaddingTopD(this) }
    fun getPositionD(): String { return compOp().getPositionD(this) }
    fun setPositionD(_position: String) { compOp().setPositionD(this, _position) }
    fun getRightD(): String { return compOp().getRightD(this) }
    fun setRightD(_value: String) { compOp().setRightD(this, _value) }
    /**
     * Enable and visibility are read straight from attrs() rather than through the operator.
     */
    fun getEnableD(): Boolean { return attrs().enable }
    fun getVisibleD(): Boolean { return attrs().visible }
    fun getWidthD(): String { return compOp().getWidthD(this) }
    fun setWidthD(_width: String) { compOp().setWidthD(this, _width) }
    fun getZIndexD(): Int { return compOp().getZIndexD(this) }
    fun setZIndexD(zIndex: Int) { compOp().setZIndexD(this, zIndex) }
    fun getCaptionD(): String { return compOp().getCaptionD(this) }

    fun getShadowColorD(): String { return compOp().getShadowColorD(this) }
    fun getShadowOffsetX(): String { return compOp().getShadowOffsetXD(this) }
    fun getShadowOffsetY(): String { return compOp().getShadowOffsetYD(this) }
    fun getShadowRadius(): String { return compOp().getShadowRadiusD(this) }
    fun setShadowColorD(_color: String) { compOp().setShadowColorD(this, _color) }
    fun setShadowOffsetX(offset: String) { compOp().setShadowOffsetXD(this, offset) }
    fun setShadowOffsetY(offset: String) { compOp().setShadowOffsetYD(this, offset) }
    fun setShadowRadius(_radius: String) { compOp().setShadowRadiusD(this, _radius) }

    fun setBorderRadiusD(_radius: String) { compOp().setBorderRadiusD(this, _radius) }
    fun getBorderRadiusD(): String { return compOp().getBorderRadiusD(this) }
    fun getBorderTopLeftRadius(): String { return compOp().getBorderTopLeftRadiusD(this) }
    fun setBorderTopLeftRadius(_radius: String) { compOp().setBorderTopLeftRadiusD(this, _radius) }
    fun getBorderTopRightRadius(): String { return compOp().getBorderTopRightRadiusD(this) }
    fun setBorderTopRightRadius(_radius: String) { compOp().setBorderTopRightRadiusD(this, _radius) }
    fun getBorderBottomLeftRadius(): String { return compOp().getBorderBottomLeftRadiusD(this) }
    fun setBorderBottomLeftRadius(_radius: String) { compOp().setBorderBottomLeftRadiusD(this, _radius) }
    fun getBorderBottomRightRadius(): String { return compOp().getBorderBottomRightRadiusD(this) }
    fun setBorderBottomRightRadius(_radius: String) { compOp().setBorderBottomRightRadiusD(this, _radius) }

    /**
     * Wraps the useClickEvent property for callers that need getter and setter methods.
     */
    fun getUseClickEventD(): Boolean {
        return useClickEvent
    }
    fun setUseClickEventD(_useEvent: Boolean) {
        useClickEvent = _useEvent
    }

    fun setVisibleSelfD(_visible: Boolean) {
        setVisibleD(_visible)
    }

    /**
     * Shared refresh called by the background setters after each change.
     */
    fun updateBackground() {
        compOp().updateBackground(this)
    }

    fun getBackgroundImageListD(): Array<String> {
        return compOp().getBackgroundImageListD(this)
    }

    fun setBackgroundImageListD(_value: Array<String>) {
        compOp().setBackgroundImageListD(this, _value)
        updateBackground()
    }

    /**
     * Default is always false, matching setFocusOutEnableD, which stores nothing by default.
     */
    fun getFocusOutEnableD(): Boolean { return false }

    /**
     * Returns only file names, not paths, of every entry in the capture directory, in the order
     * File.listFiles gives; a missing directory yields an empty array.
     */
    fun getCaptureImageListD(): Array<String> {
        val result: ArrayList<String> = arrayListOf()

        // Capture directory path shared with setCaptureImageD and deleteCaptureImageD, built by
        // appending to the contents path.
        val fileDirPath = App.DCore.getContentsPath()+"/chartdata/capture/"
        val fileDir = File(fileDirPath)

        if (fileDir.exists()) {
            for (file in fileDir.listFiles()!!) {
                result.add(file.name)
            }
        }

        return Util.StringListToArray(result)
    }


    /**
     * Draws the view into a bitmap and saves it in the capture directory. A component that is not
     * a View throws ClassCastException at the cast, and a view not yet laid out has a zero width
     * or height, which Bitmap.createBitmap rejects with IllegalArgumentException.
     */
    @Throws(IOException::class)
    fun setCaptureImageD(): String {

        var view = this as View
        val width = view.width
        val height = view.height
        // Clearing focus and the pressed state before drawing keeps those highlights out of the
        // captured image; draw paints the current state directly into the canvas.
        view.clearFocus()
        view.isPressed = false
        view.invalidate()

        var bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        view.draw(canvas)

        val fileDirPath = App.DCore.getContentsPath()+"/chartdata/capture/"

        var fileDir = File(fileDirPath)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }

        // Names the file from the current date-time; a file already at that name is deleted first,
        // so two captures with the same timestamp keep only the later one.
        var file = File(fileDirPath + "CAPTURE_" + DDateUtil.getCurrentDateTime() + ".jpg")
        if(file.exists()) {
            file.delete()
        }
        val fileOutputStream = FileOutputStream(file)
        // use closes the stream even if compress or flush throws, and the IOException then reaches
        // the caller.
        fileOutputStream.use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)

            fileOutputStream.flush()
        }

        // Returns the bare name, the same form getCaptureImageListD lists and deleteCaptureImageD
        // accepts.
        return file.name
    }

    /**
     * Resolves the name inside the capture directory and deletes it only if its canonical path
     * starts with that directory plus a separator. A name like "../x" or an empty name returns
     * silently, as does a missing file.
     */
    fun deleteCaptureImageD(_filePath: String) {
        val fileDirPath = App.DCore.getContentsPath()+"/chartdata/capture/"

        val baseDir = File(fileDirPath).canonicalFile
        var file = File(fileDirPath + _filePath)
        if (!file.canonicalPath.startsWith(baseDir.path + File.separator))
            return
        if (file.exists())
            file.delete()
    }

    /**
     * Works only on DDiv. It reuses the child tagged "__animationLayer" (the last one found) or
     * creates an absolute, full-size overlay colored from _sColor with "cc" appended. Because the
     * color is set only at creation, later calls keep the first color.
     */
    fun clickEffectD(_sColor: String, seconds: Float) {
        //클릭 시 Effect 기능
        // 동적 DDiv 만들어서 깜빡임 표시
        if (this is DDiv) {
            var eFDiv: DDiv? = null
            for (child in this.children) {
                if (child is DDiv && child.tag == "__animationLayer")
                    eFDiv = child
            }
            if (eFDiv == null) {
                eFDiv = DDiv()
                eFDiv.attrs().style.positionD = "absolute"
                eFDiv.attrs().style.widthD = "100%"
                eFDiv.attrs().style.heightD = "100%"
                eFDiv.attrs().style.backgroundColorD = _sColor + "cc"
                eFDiv.tag = "__animationLayer"
                this.addView(eFDiv)
                eFDiv.drawComponentD()
            }
            // Fades from alpha 0.8 to 0 over seconds × 1000 ms, e.g. 0.3 gives 300 ms.
            // setFillAfter(true) leaves the overlay fully transparent but still attached after the
            // fade.
            val fadeOutAnimation = AlphaAnimation(0.8f, 0.0f)
            fadeOutAnimation.setDuration((seconds.toFloat() * 1000).toLong())
            fadeOutAnimation.setFillAfter(true)
            // The listener callbacks are empty, so nothing runs when the animation starts, ends or
            // repeats.
            fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            eFDiv.startAnimation(fadeOutAnimation)
        }
    }
}
