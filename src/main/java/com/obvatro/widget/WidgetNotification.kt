package com.obvatro.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * 위젯 자동 갱신 알람 (HeroAppWidget 의 AUTO_UPDATE 방송).
 */
object WidgetNotification {
    const val ACTION_AUTO_UPDATE = "com.obvatro.widget.AUTO_UPDATE"
    private const val UPDATE_INTERVAL = 60_000L

    private fun pending(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, 0, Intent(context, HeroAppWidget::class.java).setAction(ACTION_AUTO_UPDATE),
            flags or PendingIntent.FLAG_IMMUTABLE)

    fun scheduleWidgetUpdate(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + UPDATE_INTERVAL, UPDATE_INTERVAL,
            pending(context, PendingIntent.FLAG_UPDATE_CURRENT))
    }

    fun clearWidgetUpdate(context: Context) {
        pending(context, PendingIntent.FLAG_NO_CREATE)?.let {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
            it.cancel()
        }
    }

    /** 갱신 알람이 이미 걸려 있으면 true. */
    fun checkScheduleWidget(context: Context): Boolean = pending(context, PendingIntent.FLAG_NO_CREATE) != null
}
