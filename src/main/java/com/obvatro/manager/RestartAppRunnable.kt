/*
 * Restarts the app by opening the main activity in a fresh task and then ending the current
 * process.
 */
package com.obvatro.manager

import android.content.Intent
import android.os.Process
import com.obvatro.App

internal class RestartAppRunnable : Runnable {
    /** App Restarting    */
    override fun run() {
        with(App.globalState) {
            val mStartActivity = Intent(mainActivity, Class.forName("com.obvatro.HeroMtsMainActivity"))
            // CLEAR_TASK together with NEW_TASK drops the old back stack, so the relaunched
            // activity starts on its own.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            mainActivity.startActivity(mStartActivity)
            Process.killProcess(Process.myPid())
        }
    }
}
