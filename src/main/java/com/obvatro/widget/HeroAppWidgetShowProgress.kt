/*
 * Briefly swaps the widget's refresh icon for a progress indicator and then swaps it back. Both
 * states are pushed to every id in mAppWidgetIds through the shared widgetView. If widgetView or
 * mAppWidgetManager is null, the safe calls make those steps do nothing. Any Throwable is logged
 * rather than rethrown.
 */
package com.obvatro.widget

import android.view.View
import com.obvatro.R
import com.obvatro.manager.DLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.showProgress() {
    try {
        HeroAppWidget.widgetView?.setViewVisibility(R.id.refreshIcon, View.GONE)
        HeroAppWidget.widgetView?.setViewVisibility(R.id.refreshProgress, View.VISIBLE)

        HeroAppWidget.mAppWidgetManager?.updateAppWidget(HeroAppWidget.mAppWidgetIds, HeroAppWidget.widgetView)

        // The indicator stays visible for 300 ms. This suspends the coroutine rather than blocking
        // the thread.
        delay(300L)

        HeroAppWidget.widgetView?.setViewVisibility(R.id.refreshProgress, View.GONE)
        HeroAppWidget.widgetView?.setViewVisibility(R.id.refreshIcon, View.VISIBLE)

        HeroAppWidget.mAppWidgetManager?.updateAppWidget(HeroAppWidget.mAppWidgetIds, HeroAppWidget.widgetView)
    } catch (e: Throwable) {
        DLog.e(this, e.stackTraceToString())
    }
}
