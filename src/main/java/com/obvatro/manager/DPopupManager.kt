/*
 * Shared entry point that owns one indicator, one calendar and one progress component, plus a list
 * of open popups, and forwards show, hide, text and attribute requests to them. Most UI work is
 * posted to App.mainHandler with zero delay, so it runs on the main looper after the current
 * message, while showIndicatorD runs on the app coroutine scope. Attribute setters parse a JSON
 * string that must hold an "attributes" object, apply it, then redraw. Floating buttons are looked
 * up by component id in the main activity's map, and a missing id is silently ignored.
 */
package com.obvatro.manager

import android.widget.TextView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.obvatro.App
import com.obvatro.R
import com.obvatro.component.DFloatingButton
import com.obvatro.component.DIndicator
import com.obvatro.component.DPopup
import com.obvatro.component.DProgress
import com.obvatro.component.DSelect
import com.obvatro.view.DCalendar
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

object DPopupManager {
    private val indicator = DIndicator()
    private val calendarPopup = DCalendar()
    private val progress = DProgress()
    /**
     * popups register and unregister themselves here; onStop and hideAllPopupD walk this list
     */
    var popupList = ArrayList<DPopup>()
        private set
    var isCustomSplash = false
    var viewId = -1
    var openSelect: WeakReference<DSelect>? = null
    var indicatorListner : IndicatorListner? = null

    fun addPopupList(popup: DPopup){
        popupList.add(popup)
    }
    fun removePopupList(popup: DPopup){
        popupList.remove(popup)
    }

    fun cleaProgressD(){
        progress.clearProgressD()
    }

    fun clearIndicatorD() {
        App.mainHandler.postDelayed({
            indicator.clearIndicatorD()
        }, 0)
    }

    fun getShowFloatingButtonD(_compId: String): Boolean{
        // a missing id gives false, but an entry of another type makes the nullable cast throw
        // ClassCastException
        return (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.getShowFloatingButton() ?: false
    }
    fun hideAllPopupD(){
        // hides are staggered 50ms apart by index, so the third popup (i = 2) is hidden after
        // 100ms; each lambda keeps its own popup even if the list changes meanwhile
        popupList.forEachIndexed { i, popup ->
            App.mainHandler.postDelayed({
                popup.hidePopupD()
                popup.onClickOutsideD()
            }, i * 50L)
        }
    }

    fun hideCalendarPopupD() {
        // only dismisses when currently added, so calling this with no calendar open does nothing
        if(calendarPopup.isAdded) calendarPopup.dismiss()
    }

    fun hideFloatingButtonD(_compId: String) {
        (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.hideFloatingButton()
    }

    fun hideIndicatorD() {
        App.mainHandler.postDelayed({
            indicator.hideIndicatorD()
            // onHide fires only once the show count is zero or less after this hide, so nested
            // shows need matching hides before listeners hear about it
            if(indicator.showCount <= 0){
                indicatorListner?.onHide()
            }
        }, 0)
    }

    fun hideProgressD() {
        App.mainHandler.postDelayed({
            progress.hideProgressD()
        }, 0)
    }

    fun hideTopFloatingButtonD(_compId: String) {
        (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.hideFloatingButton(true)
    }

    fun isShowIndicator() = indicator.showCount > 0

    fun onStop() {
        hideCalendarPopupD()
        try {
            // removals are collected first because removing from popupList inside forEach would
            // throw ConcurrentModificationException
            val deletes = arrayListOf<DPopup>()
            popupList.forEach {
                // every popup gets onStop, but only those with a positive popupDuration leave the
                // list
                if(it.attrs().popupDuration > 0) {
                    deletes.add(it)
                }
                it.onStop()
            }
            deletes.forEach {
                popupList.remove(it)
            }
            deletes.clear()
        } catch (t: Throwable){
            DLog.e(this, t.stackTraceToString())
        }
    }

    fun setFloatingButtonAttributesD(_compId: String, _content: String) {
        // invalid JSON or a missing "attributes" key throws here, before the button lookup, even
        // if no button matches
        val jsonData = JSONObject(_content).getJSONObject("attributes")
        (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.apply {
            attrs().setAttributes(jsonData)
            isFirstTouch = false
            drawComponentD()
        }
    }

    fun setIndicatorAttributesD(_content: String) {
        val jsonData = JSONObject(_content).getJSONObject("attributes")
        indicator.apply {
            attrs().setAttributes(jsonData)
            drawComponentD()
        }
    }

    fun setIndicatorLoadingTextD(_content: String) {
        App.mainHandler.postDelayed({
            indicator.setLoadingTextD(_content)
        }, 0)
    }

    fun setIndicatorType(type: String){
        indicator.setIndicatorType(type)
    }

    fun setProgressAttributesD(_content: String) {
        val jsonData = JSONObject(_content).getJSONObject("attributes")
        progress.apply {
            attrs().setAttributes(jsonData)
            drawComponentD()
        }
    }

    fun setProgressDescD(_content: String, _fontSize: String){
        App.mainHandler.postDelayed({
            progress.setProgressDescD(_content, _fontSize)
        }, 0)
    }

    fun setProgressLoadingTextD(_content: String) {
        App.mainHandler.postDelayed({
            progress.setLoadingTextD(_content)
        }, 0)
    }

    fun setProgressTitleTextD(_content: String) {
        App.mainHandler.postDelayed({
            progress.setAppVerD(_content)
        }, 0)
    }

    fun showCalendarPopupD(
        _today: String,
        _resetText: String,
        _sFromDate: String,
        _sToDate: String
    ) {
        // guards against a second showNow for the same instance while it is still added
        if(!calendarPopup.isAdded) {
            calendarPopup.viewId = viewId
            // the four arguments travel inside the fragment tag joined by '|'
            calendarPopup.showNow(
                App.mainActivity.supportFragmentManager,
                "calendarPopup|$_today|$_resetText|$_sFromDate|$_sToDate"
            )
        }
    }

    fun showFloatingButtonD(_compId: String) {
        (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.showFloatingButton()
    }

    fun showIndicatorAutoCancelD(){
        indicator.showIndicatorAutoCancelD()
    }

    fun showIndicatorD(_content: String) {
        // throws NullPointerException if the coroutine scope has not been set; text is set before
        // showing so the first frame has it
        App.instance.coroutineScope!!.launch {
            indicator.setLoadingTextD(_content)
            indicator.showIndicatorD()
        }
    }

    fun showProgressD() {
        App.mainHandler.postDelayed({
            progress.showProgressD()
        }, 0)
    }

    fun showProgressPopupD() {
        // the type changes at once, while the show itself waits for the posted message
        progress.setIndicatorType("progress_popup")
        App.mainHandler.postDelayed({
            progress.showProgressD()
        }, 0)
    }

    fun showProgressSplashD(
        textColor: String,
        progressBgColor: String = "",
        progressStartColor: String = "",
        progressEndColor: String = "",
    ) {
        App.mainHandler.postDelayed({
            progress.showProgressD(
                textColor, progressBgColor, progressStartColor, progressEndColor
            )
        }, 0)
    }

    fun showToastPopupD(_content: String, _duration: Int) {
        // an empty message shows nothing
        if (_content.isEmpty()) return
        // 0 maps to short; any other value, negative included, maps to long
        val duration = if (_duration == 0) Snackbar.LENGTH_SHORT else Snackbar.LENGTH_LONG
        App.mainHandler.postDelayed({
            getSnackBar(_content, duration).show()
        }, 0)
    }

    fun showTopFloatingButtonD(_compId: String) {
        (App.mainActivity.arrayFloatingButton[_compId] as DFloatingButton?)?.showFloatingButton(
            true
        )
    }

    fun getSnackBar(message: String, duration: Int): Snackbar {
        val ctx = App.globalState
        return SnackBarManager.popUp(
            SnackBarManager.Builder(ctx.mainActivity)
                .setMessage(message)
                .setDuration(duration)
                .setLeft()
                .make()
        ).apply {
            // lift the snackbar 65dp above the bottom edge
            val marginInPixels = (ctx.instance.resources.displayMetrics.density * 65f).roundToInt()
            // a negative translation moves the bar up; at density 2.0 this is 130px
            view.translationY = -marginInPixels.toFloat()
            animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
        }
    }

    fun updateSnackBarText(snackbar: Snackbar, message: String){
        // if the layout lacks text_message the lookup is null and nothing changes
        snackbar.view.findViewById<TextView>(R.id.text_message)?.let {
            it.text = message
        }
    }
}
