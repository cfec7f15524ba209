package com.obvatro.interfaces

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The notice that a call failed the system check: a dimmed cover over the screen with a message
 * and a button that closes it.
 */
class DVerifySystemPopup : DSystemPopup() {

    override fun initialize() {
        super.initialize()
        val context = frame.context
        val pad = (16 * density).toInt()
        frame.setBackgroundColor(0x99000000.toInt())
        // The cover takes the touches meant for the screen below.
        frame.isClickable = true
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(Color.WHITE)
        box.setPadding(pad, pad, pad, pad)
        val message = TextView(context)
        message.text = "시스템 확인 중 오류가 발생했습니다."
        message.setTextColor(Color.BLACK)
        box.addView(message)
        val ok = Button(context)
        ok.text = "확인"
        ok.setOnClickListener { (frame.parent as? ViewGroup)?.removeView(frame) }
        box.addView(ok)
        frame.addView(box, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = pad * 2
            rightMargin = pad * 2
        })
    }

    fun show(_parent: ViewGroup) {
        if (frame.parent == null) _parent.addView(frame)
        frame.visibility = View.VISIBLE
        frame.bringToFront()
    }
}
