/*
 * Runs a V3 antivirus gate each time the activity resumes, with mV3CheckState choosing the step.
 * From the initial state it asks V3Interface whether V3 needs an update. If it does, a dialog
 * offers to install it or to exit the app. Otherwise real-time checking starts and the activity
 * finishes.
 */
package com.obvatro.view

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvatro.App
import com.obvatro.v3.V3Interface

class DStartCheck_PopupView: AppCompatActivity() {
    var m_IsPopupShowing = false
    /**
     * Only procV3_RTimeCheck changes this value here, setting it to 1.
     */
    private var mV3CheckState: Int = -1 // -1: none, 0: install, 1: real-time check started

    private fun procV3_CheckRooting() {
        procV3_CheckV3()
    }

    private fun procV3_CheckV3() {
        // Resumes while the dialog is open return here, so a second dialog is never stacked.
        if (m_IsPopupShowing) return

        // start v3Update Check
        val bNeed = V3Interface.getInstance(this)!!.needUpdateV3(this)
        if (!bNeed) {
            procV3_RTimeCheck()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("알림")
            builder.setMessage("안전한 거래를 위하여 \nV3백신을 설치합니다.")
            // The negative button starts the V3 install and clears the flag, so a later onResume
            // runs this check again.
            builder.setNegativeButton("설치",
                    DialogInterface.OnClickListener { di, i -> // start v3 Install
                        val v3interface = V3Interface.getInstance(this@DStartCheck_PopupView)
                        v3interface?.installV3(this@DStartCheck_PopupView)
                        m_IsPopupShowing = false
                    })
            builder.setPositiveButton("종료",
                    DialogInterface.OnClickListener { di, i ->
                        App.mainActivity.exitApp()
                        m_IsPopupShowing = false
                    })
            val dialog = builder.create()
            // Cancelling only clears the flag and leaves the activity open.
            dialog.setOnCancelListener(DialogInterface.OnCancelListener { di ->
                m_IsPopupShowing = false
            })
            dialog.show()
            // The flag is set after show so that the guards in this method and in
            // procV3_RTimeCheck see it.
            m_IsPopupShowing = true
        }
    }

    private fun procV3_End() {
        finish()
    }

    private fun procV3_RTimeCheck() {
        if (m_IsPopupShowing) return

        // The state is set before finishing, so any later onResume goes straight to procV3_End.
        mV3CheckState = V3CHECK_STARTREALTIME
        val bNeed = V3Interface.getInstance(this)!!.needUpdateV3(this)
        if (!bNeed) {
            // Real-time checking starts only if the second needUpdateV3 call still reports no
            // update; the activity finishes either way.
            V3Interface.getInstance(this)!!.startV3CheckRealTime(this, true)
        }
        procV3_End()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        when (mV3CheckState) {
            V3CHECK_NONE -> {
                procV3_CheckRooting()
            }

            V3CHECK_INSTALL -> {
                procV3_RTimeCheck()
            }

            V3CHECK_STARTREALTIME -> {
                procV3_End()
            }
        }
    }

    companion object {
        const val V3CHECK_INSTALL: Int = 0
        const val V3CHECK_STARTREALTIME: Int = 1
        const val V3CHECK_NONE: Int = -1
    }
}
