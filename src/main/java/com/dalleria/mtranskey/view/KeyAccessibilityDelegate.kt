/*
 * Turns an accessibility click on a key into a synthetic touch-down then touch-up sent to the key
 * view, so the key reacts through its own touch handling. It also fills the node info so screen
 * readers announce the key as a button with its hint or text, or with only a generic label when
 * the keyboard's accessibility option is off.
 */
package com.dalleria.mtranskey.view

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

class KeyAccessibilityDelegate(private val keyView: KeyView) : View.AccessibilityDelegate() {
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            // The down event must come before the up so the key sees a complete press; both use
            // the host's x and y and zero meta state.
            keyView.dispatchTouchEvent(
                MotionEvent.obtain(
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    host.x,
                    host.y,
                    0
                )
            )
            keyView.dispatchTouchEvent(
                MotionEvent.obtain(
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    MotionEvent.ACTION_UP,
                    host.x,
                    host.y,
                    0
                )
            )
            return false
        }
        return super.performAccessibilityAction(host, action, args)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (keyView.keyboard.isUseAccessibility) {
            // The hint wins over the text, so a key with hint "Delete" and text "Del" is read as
            // "Delete".
            info.contentDescription = keyView.theme.hint ?: keyView.theme.text
            info.className = Button::class.java.name
        } else {
            // With accessibility off, every key is read with the same word "Button" and no class
            // name, so the key itself is not revealed.
            info.contentDescription = Button::class.java.simpleName
            info.className = null
        }
    }
}
