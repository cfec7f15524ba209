// Stand-in for the TNK ad SDK core (an ad service, not served): the offer repository, which keeps the
// ad click history, and the hidden-app settings, kept in the app's preferences.
package com.tnkfactory.ad.rwd

import android.content.Context

object TnkCore {
    val offRepository = OffRepository()

    class OffRepository {
        val clickHistory = LinkedHashSet<Long>()

        fun removeAdItemClickHistory(appId: Long) {
            clickHistory.remove(appId)
        }
    }
}

object Settings {
    private const val PREFS = "tnk_settings"
    private const val HIDDEN = "hidden_apps"

    fun addHiddenApp(context: Context, appId: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hidden = HashSet(prefs.getStringSet(HIDDEN, emptySet())!!)
        hidden.add(appId.toString())
        prefs.edit().putStringSet(HIDDEN, hidden).apply()
    }

    fun clearHiddenApp(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(HIDDEN).apply()
    }
}
