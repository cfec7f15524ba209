/*
 * Checks that push parse rules registered one after another keep their own markers. Each rule is
 * chosen by its key and cuts the message only with the markers registered in the same call.
 * Clearing first removes rules left by earlier tests.
 */
package com.obvatro.manager

import com.obvatro.EngineScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DPushManagerTest {
    @Test
    fun each_parse_rule_applies_only_its_own_markers() {
        EngineScreen.start("[]")
        DPushManager.clearPushParseInfoD()
        // Rule A: key "[A]", subString "[A]" and fromString "#".
        DPushManager.setPushParseInfoD(arrayOf(arrayOf("key", "[A]"), arrayOf("subString", "[A]"), arrayOf("fromString", "#")))
        DPushManager.setPushParseInfoD(arrayOf(arrayOf("key", "[B]"), arrayOf("toString", "|")))
        // the second rule cuts at its own "|" only, without the first rule's "#"
        assertEquals("[B] note", DPushManager.parseNotificationMsg("[B] note|tail"))
        // Rule A keeps the text from its "#" onward, "#order|tail", and rule B's "|" does not cut
        // it.
        assertEquals("#order|tail", DPushManager.parseNotificationMsg("[A]note #order|tail"))
    }
}
