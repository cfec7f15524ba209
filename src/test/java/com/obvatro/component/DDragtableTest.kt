/*
 * Drives a DDragtable through scripted setup, then through its adapter and DNativeInterface. It
 * checks reordering, the drag and click events sent to the engine, and the item image list. frame
 * advances the main looper by 20 ms, so each wait loop lets posted and delayed work run.
 */
package com.obvatro.component

import androidx.recyclerview.widget.ItemTouchHelper
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import android.os.Looper
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DDragtableTest {
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun dragReordersAndReportsAndAClickSelects() {
        // Raw script steps: the table is created as @drag, given id 500 and its attributes, and
        // added. It is then given three JSON rows keyed A, B and C.
        EngineScreen.start("""[
         {"call":"setCrntViewId","args":[1]},
         {"new":"DDragtable","as":"drag"},
         {"call":"setCompIdAttributes","args":["@drag",500]},
         {"call":"setCompAttributes","args":["@drag",{"attributes":{"id":"drag","rowCnt":"3","colCnt":"1","dragEnable":"true","style":{"left":"0","top":"0","width":"300","height":"300"}}},1,1]},
         {"call":"addComponent","args":["@drag"]},
         {"call":"callNativeMethod","args":["@drag","setDataList",{"params":[["a",["{\"key\":\"A\",\"data\":\"Alpha\"}","{\"key\":\"B\",\"data\":\"Beta\"}","{\"key\":\"C\",\"data\":\"Gamma\"}"]]]}]}
        ]""")
        val drag = EngineScreen.component<DDragtable>("drag")
        // Waits until the adapter reports all three rows, since filling it happens through work
        // posted to the looper.
        EngineScreen.idleUntil { frame(); drag.adapter?.itemCount == 3 }

        // a long-press drag of the first item onto the second, as the ItemTouchHelper callback hands it on
        val adapter = drag.dragAdapter!!
        // These calls follow the order an ItemTouchHelper callback uses: begin at row 0, move to
        // row 1, then go idle to end the drag. A and B swap places, giving B, A, C.
        adapter.onRowBeginMoved(0)
        adapter.onRowMoved(0, 1)
        adapter.onSelectedChanged(ItemTouchHelper.ACTION_STATE_IDLE)
        assertEquals(listOf("B", "A", "C"), drag.tableModelList.map { it.key })
        // onDragEnd is expected to report the new position as the string "1".
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onDragEnd") && it.contains("\"iAfterIndex\":\"1\"") } }
        assert(MpCommonCore.sent.any { it.contains("onDragStart") })

        // Clicking position 2 after the reorder is expected to report key C, which stayed third.
        adapter.onItemClicked!!(2)
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onItemClick") && it.contains("\"sKey\":\"C\"") } }
    }

    @Test
    fun theItemImageListReadsBackAsSet() {
        EngineScreen.start(Scr()
            .comp("DDragtable", "drag", """{"id":"drag","rowCnt":"2","colCnt":"1","style":{"left":"0","top":"0","width":"300","height":"200"}}""", true)
            .build())
        val drag = EngineScreen.component<DDragtable>("drag")
        // Calls DNativeInterface directly, as the engine would, with each method's params given as
        // JSON bytes. getItemImageList is expected to return the two names set earlier, unchanged
        // by the setSelectedImage call.
        val engine = com.obvatro.interfaces.DNativeInterface()
        engine.callNativeMethod(drag, "setItemImageList", """{"params":[["a",["item_off.png","item_on.png"]]]}""".toByteArray())
        engine.callNativeMethod(drag, "setSelectedImage", """{"params":[["s","selected.png"]]}""".toByteArray())
        assertArrayEquals(arrayOf("item_off.png", "item_on.png"),
            engine.callNativeMethod(drag, "getItemImageList", """{"params":[]}""".toByteArray())!!.resultStringArray)
    }
}
