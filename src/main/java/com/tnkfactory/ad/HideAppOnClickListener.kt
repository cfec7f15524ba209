/*
 * Dialog button listener that adds one app ID to the hidden-app list in Settings, then runs
 * onDone.
 */
package com.tnkfactory.ad

import android.content.Context
import android.content.DialogInterface

import com.tnkfactory.ad.rwd.Settings

class HideAppOnClickListener(private val context: Context?, private val onDone: () -> Unit) :
    DialogInterface.OnClickListener {
    private var appId: Long = 0

    /**
     * Sets the app ID that onClick will hide, which stays 0 until this is called; returns this for
     * direct use with a dialog builder.
     */
    fun init(context: Context, appId: Long): DialogInterface.OnClickListener {
        this.appId = appId

        return this
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.addHiddenApp(context!!, appId)

        onDone()
    }
}
