/*
 * Dialog button listener that, whichever button is pressed, clears the hidden-app list kept in
 * Settings for the given context, then runs onDone.
 */
package com.tnkfactory.ad

import android.content.Context
import android.content.DialogInterface

import com.tnkfactory.ad.rwd.Settings

class ClearHiddenAppOnClickListener(private val context: Context, private val onDone: () -> Unit) :
    DialogInterface.OnClickListener {

    fun init(context: Context): DialogInterface.OnClickListener {
        return this
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        Settings.clearHiddenApp(context)

        onDone()
    }
}
