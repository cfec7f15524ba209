/*
 * Watches the system auto-rotate setting and, on each change, sends its new on or off state to the
 * core as a JSON event.
 */
package com.obvatro.manager

import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import com.obvatro.App
import com.obvatro.common.Util
import org.json.JSONObject

// 디바이스 자동 방향 전환 변경 감지용 Observer
internal class AutoRotateObserver(handler: Handler?) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        with(App.globalState) {
            // The setting is read right away, with a missing value taken as 0 (off); only 1 counts
            // as on.
            val isOn = Settings.System.getInt(mainActivity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
            mainHandler.post {
                val json = JSONObject()
                json.put("event_name", "onAutoRotateChanged")
                json.put("isOn", isOn)
                Util.sendCoreEvent(0, -1, 1003, json.toString())
            }
        }
    }
}
