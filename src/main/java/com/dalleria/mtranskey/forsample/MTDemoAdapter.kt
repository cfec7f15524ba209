/*
 * Backs a demo list in which each row shows an MTDemoItem title and opens that item's activity
 * class when tapped. getView builds a fresh TextView inside a LinearLayout on every call. The row
 * is tinted gray while pressed. Taps that come within one second of the last accepted tap are
 * ignored.
 */
package com.dalleria.mtranskey.forsample

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.dalleria.mtranskey.R
import java.util.ArrayList

class MTDemoAdapter(private val activity: Activity, private var items: ArrayList<MTDemoItem>) : BaseAdapter() {

    /**
     * Padding is converted from dp once, at construction, using the activity's display density.
     */
    private val padV: Int = dpToPx(14)
    private val padH: Int = dpToPx(20)

    /**
     * convertView is never reused, so every call allocates new views.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val textView = TextView(parent?.context)
        // The offset keeps the text view id apart from the container id, which is the bare
        // position.
        textView.id = 10000 + position
        textView.text = getItem(position).title
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.setTextColor(activity.resources.getColor(R.color.mt_demo_black))
        textView.setPadding(padH, padV, padH, padV)

        val container = LinearLayout(parent?.context)
        container.id = position
        container.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container.isClickable = true
        container.setOnClickListener {
            // Drops taps less than 1000 ms after the last accepted one; lastClick lives in the
            // companion, so this window spans all adapter instances.
            val clickTime = SystemClock.uptimeMillis()
            if (clickTime - lastClick < 1000) {
                return@setOnClickListener
            }
            lastClick = clickTime

            activity.startActivity(Intent(activity, getItem(position).clazz))
        }
        container.setBackgroundColor(activity.resources.getColor(R.color.mt_demo_white))
        container.setOnTouchListener { c, e ->
            when (e?.action) {
                MotionEvent.ACTION_DOWN -> {
                    container.background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP)
                    container.invalidate()
                }

                MotionEvent.ACTION_UP -> {
                    container.background.clearColorFilter()
                    container.invalidate()
                }

                MotionEvent.ACTION_CANCEL -> {
                    container.background.clearColorFilter()
                    container.invalidate()
                }
            }
            // Passing the event to the view's own onTouchEvent keeps click handling working; true
            // is returned only when the view is null.
            c?.onTouchEvent(e) ?: true
        }
        container.addView(textView)

        return container
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): MTDemoItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private fun dpToPx(dpValue: Int): Int {
        val density: Float = activity.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, 14 dp gives
        // 38.5 + 0.5 = 39.0, so 39 px.
        return (dpValue * density + 0.5f).toInt()
    }

    companion object {
        private var lastClick = 0L
    }
}
