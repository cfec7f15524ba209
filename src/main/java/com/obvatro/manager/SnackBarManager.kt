/*
 * Shows a Snackbar whose stock text is hidden behind an inflated custom layout. Builder inflates
 * the layout, fills its message view and stores message and duration; make() passes these through
 * the private constructor, and popUp builds the Snackbar on the activity's content view.
 */
package com.obvatro.manager

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.obvatro.R

class SnackBarManager private constructor (val context: Context, val message: String, val duration: Int) {
    /**
     * Set only by Builder.make, the sole caller of the private constructor, so popUp never reads
     * it uninitialized.
     */
    lateinit var customView: View

    companion object {
        /**
         * 팝업 preparing
         */
        private fun popUpPrepare(context: Context, message: String, duration: Int): SnackBarManager {
            return Builder(context).apply {
                setMessage(message)
                setDuration(duration)
            }.make()
        }

        /**
         * 팝업 show
         */
        fun popUp(context: Context, message: String, duration: Int): Snackbar {
            return popUp(popUpPrepare(context, message, duration))
        }

        /**
         * 팝업 show
         */
        fun popUp(snackBarManager: SnackBarManager): Snackbar {
            // Any non-Activity context fails this cast with a ClassCastException.
            val snackBarView = snackBarManager.context as Activity
            val snackbar = Snackbar.make(snackBarView.findViewById(android.R.id.content), snackBarManager.message,  snackBarManager.duration)
            val view = snackbar.view as Snackbar.SnackbarLayout
            // Child 0 is the stock content layout; hiding it and clearing the background leaves
            // only the custom view visible.
            val textView = view.getChildAt(0) as SnackbarContentLayout
            view.setBackgroundColor(Color.TRANSPARENT)
            textView.visibility = View.GONE
            view.addView(snackBarManager.customView)
            view.setOnTouchListener { v, event ->
                false
            }
            // Returned without show(); the caller must display it.
            return snackbar
        }
    }

    class Builder(val context: Context) {
        private var message = ""
        /**
         * Goes straight to Snackbar.make: 0 is LENGTH_LONG, negative values are the other LENGTH
         * constants, positive ones are milliseconds.
         */
        private var duration = 0
        val customView = initView(context)
        private lateinit var messageTextView: TextView

        private fun initView(context: Context): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // The temporary LinearLayout only supplies layout params; attachToRoot false keeps the
            // view out of it.
            val customView = inflater.inflate(R.layout.layout_snack, LinearLayout(context), false)
            this.messageTextView = customView.findViewById(R.id.text_message)
            return customView
        }

        fun setMessage(message: String): Builder {
            // Non-breaking spaces stop the TextView from wrapping lines at spaces.
            this.message = message.replace(" ", "\u00A0") // 모든 스페이스를 공백문자로 처리한다.
            this.messageTextView.text = this.message
            return this
        }

        fun setLeft(): Builder {
            this.messageTextView.gravity = Gravity.LEFT
            return this
        }

        fun setCenter(): Builder {
            this.messageTextView.gravity = Gravity.CENTER_HORIZONTAL
            return this
        }

        fun setDuration(duration: Int): Builder {
            this.duration = duration
            return this
        }

        fun make(): SnackBarManager {
            return SnackBarManager(context, message, duration).apply {
                customView = this@Builder.customView
            }
        }
    }
}
