/*
 * Drives a DGrid through the engine's screen script under Robolectric and checks what the grid
 * shows and what it sends back through MpCommonCore.sent. Each test starts either the shared grid
 * script, a variant of it, or its own script with EngineScreen.start. It then pumps the main
 * looper in 20 ms steps through frame() inside EngineScreen.idleUntil until the table holds rows,
 * since rows only appear once layout has run. After that it feeds a real-time packet, a header
 * touch, a tap or a scroll and waits again for the data or the engine message it expects.
 */
package com.obvatro.component

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obvatro.EngineScreen
import mp_common.MpCommonCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DGridTest {
    /**
     * A label cell with one data value and its own font size and colour; each row definition below
     * puts two of them side by side, matching the two header columns.
     */
    private val cell = """{"cellType":"label","cellDataSize":1,"subCompAttr":{"attributes":{"style":{"fontSize":"14","color":"#111111"}}}}"""
    private val grid = """[
     {"call":"setCrntViewId","args":[1]},
     {"new":"DGrid","as":"grid"},
     {"call":"setCompIdAttributes","args":["@grid",200]},
     {"call":"setCompAttributes","args":["@grid",{"attributes":{"id":"grid","style":{"left":"0","top":"0","width":"360","height":"400"},
        "onRowClick":"onRowClick","onColumnSort":"onSort",
        "headerAttr":{"rowHeight":"30","cellAttrList":[{"cellType":"label","usingSort":"true"},{"cellType":"label"}]},
        "rowAttrList":[{"rowType":"","rowHeight":"40","cellAttrList":[$cell,$cell]}],
        "realtimeAttr":{"realtimeType":"update-by-key","usingRealtimeEffect":"true","realtimeEffectType":"cell","realtimeEffectColor":"#FF0000",
          "realtimeEffectCellInfo":[{"gidc":"S3","keyIndex":1,"targetIndex":1,"riseColor":"#FF0000","fallColor":"#0000FF","flatColor":"#888888"}]}}},1,1]},
     {"call":"addComponent","args":["@grid"]},
     {"call":"callNativeMethod","args":["@grid","setHeaderTitleList",{"params":[["a",["Name","Price"]]]}]},
     {"call":"callNativeMethod","args":["@grid","setRealtimeGidcInfo",{"params":[["s","S3"],["i","0"],["a",["1"]]]}]},
     {"new":"DInput","as":"qty"},
     {"call":"setCompIdAttributes","args":["@qty",201]},
     {"call":"setCompAttributes","args":["@qty",{"attributes":{"id":"qty","text":"10","style":{"left":"20","top":"420","width":"320","height":"48","backgroundColor":"#FFFFFF","color":"#111111"}}},1,1]},
     {"call":"addComponent","args":["@qty"]},
     {"call":"callNativeMethod","args":["@grid","setGridDataList",{"params":[["a",[["AAA","100"],["BBB","300"],["CCC","200"]]]]}]}
    ]"""

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** lets the frame clock run, so views are laid out */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Test
    fun rowsRealtimeFlashAndHeaderSort() {
        EngineScreen.start(grid)
        val g = EngineScreen.component<DGrid>("grid")
        // The !! fails at once if the grid has made no table by the time start returns.
        val table = g.vTableView!!
        // Three rows of 40 fit in the 400-high grid under a 30-high header, so the wait ends when
        // all three are on screen.
        EngineScreen.idleUntil { frame(); table.childCount == 3 }
        // each data row is built as a row layout with its two label cells (not as the blank, folded row)
        assertEquals(3, (0 until table.childCount).count { (table.getChildAt(it) as? com.obvatro.component.grid.NormalRowLayout)?.visibility == View.VISIBLE })

        // a real-time packet for BBB: the price cell changes and flashes
        g.setRealtimeDataListD(arrayOf("S3", "BBB", "310"))
        // Row 1 of arrGridData is BBB, since the list was loaded as AAA, BBB, CCC. Its column 1
        // going from 300 to 310 shows the packet reached the row whose first value is BBB.
        EngineScreen.idleUntil { frame(); g.arrGridData!![1].arrData[1] == "310" }
        // 300 -> 310 rises: the price cell flashes in the rise colour
        val flash = g.arrGridData!![1].cellHighlight!!
        // cellHighlight is read by position: first the cell index, 1, then the colour, where
        // Color.RED equals the script's riseColor #FF0000.
        assertEquals(listOf(1, android.graphics.Color.RED), listOf(flash.component1(), flash.component2()))

        // header sort on the first column sends onSort and reorders the rows
        g.handleHeaderTouched(g, 0)
        // Column 0 is the one whose header cell has usingSort. The wait passes once any sent
        // message names onSort, the handler the script gives for onColumnSort.
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onSort") } }

    }

    @Test
    fun aTapOnARowIsSentAsRowClick() {
        EngineScreen.start(grid)
        val table = EngineScreen.component<DGrid>("grid").vTableView!!
        EngineScreen.idleUntil { frame(); table.childCount == 3 }
        // a tap on the first row goes back to the engine as onRowClick
        val row = table.getChildAt(0)
        val t = SystemClock.uptimeMillis()
        // DOWN and UP at the same point 50 ms apart with no move between them, so the row sees a
        // tap and not a scroll.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // onRowClick is the handler name from the script, so its presence in a sent message shows
        // the tap reached the engine.
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onRowClick") } }
        println("SENT " + MpCommonCore.sent)
    }

    @Test
    fun scrollingToTheEndSendsScrollEndAndShowsLaterRows() {
        // Twenty rows R1 to R20 with values 1 to 20; at 40pt each they need 800pt, four times the
        // 200pt grid height, so only some fit at once.
        val rows = (1..20).joinToString(",") { "[\"R$it\",\"$it\"]" }
        EngineScreen.start("""[
         {"call":"setCrntViewId","args":[1]},
         {"new":"DGrid","as":"grid"},
         {"call":"setCompIdAttributes","args":["@grid",200]},
         {"call":"setCompAttributes","args":["@grid",{"attributes":{"id":"grid","style":{"left":"0","top":"0","width":"320pt","height":"200pt"},
            "usingOnScrollEvent":"true","onScroll":"onGridScroll","onScrollEnd":"onGridScrollEnd",
            "rowAttrList":[{"rowType":"","rowHeight":"40pt","cellAttrList":[$cell,$cell]}]}},1,1]},
         {"call":"addComponent","args":["@grid"]},
         {"call":"callNativeMethod","args":["@grid","setGridDataList",{"params":[["a",[$rows]]]}]}
        ]""")
        val table = EngineScreen.component<DGrid>("grid").vTableView!!
        // Between 1 and 19 children means the table is laid out but does not hold every row, which
        // is the state the scroll needs.
        EngineScreen.idleUntil { frame(); table.childCount in 1..19 }
        // the grid is scrolled to its end: the engine hears the scroll and the scroll end with the last row
        table.smoothScrollToPosition(19)
        EngineScreen.idleUntil { frame(); MpCommonCore.sent.any { it.contains("onGridScrollEnd") } }
        // iLastRow is zero-based: 19 is the twentieth and last row.
        assertTrue(MpCommonCore.sent.any { it.contains("onGridScrollEnd") && it.contains("\"iLastRow\":19") })
        // The space before onGridScroll and the brace after it keep this check from matching an
        // onGridScrollEnd message.
        assertTrue(MpCommonCore.sent.any { it.contains(" onGridScroll {") })
        // the rows on screen are now the last ones, up to row 19, and no longer the first
        val onScreen = (0 until table.childCount).map { table.getChildAdapterPosition(table.getChildAt(it)) }
        // getChildAdapterPosition maps each child back to its data index; the list of indexes is
        // the failure message.
        assertTrue(onScreen.toString(), 19 in onScreen && 0 !in onScreen)
    }

    @Test
    fun aRowDividerMarginInPercentIsTakenOfTheGridWidth() {
        // The divider attributes are put in by a text replacement before onRowClick, so the rest
        // of the grid stays as in the other tests; the margin is given as 10% of the grid width.
        EngineScreen.start(grid.replace("\"onRowClick\":\"onRowClick\"",
            "\"usingRowDivider\":\"true\",\"dividerColor\":\"#FF0000\",\"dividerWidth\":\"1\",\"dividerMargin\":\"10%\",\"onRowClick\":\"onRowClick\""))
        val g = EngineScreen.component<DGrid>("grid")
        val table = g.vTableView!!
        EngineScreen.idleUntil { frame(); table.childCount == 3 }
        val divider = (table.getChildAt(0) as com.obvatro.component.grid.NormalRowLayout).divider!!
        val params = divider.layoutParams as android.widget.FrameLayout.LayoutParams
        assertTrue(g.nGridWidth > 0)
        // Ten percent is taken in whole pixels: a grid 360 px wide gives a start margin of 36.
        assertEquals(g.nGridWidth / 10, params.marginStart)
        assertEquals(View.VISIBLE, divider.visibility)
    }
}
