/*
 * Exercises the chart view end to end under Robolectric. Each test builds a view inside a real
 * activity and feeds it code data as a map, a block layout as JSON and price bars as a packet, in
 * that order. It then checks the parsed series, the graph objects in each block, listener calls or
 * drawing-tool state. Last, it measures, lays out and draws onto an 800x600 bitmap, so rendering
 * only has to run without throwing.
 */
package com.obvatro.heromts.chart

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.drawingTool.type.DPriceRangeTool
import com.obvatro.heromts.chart.data.packet.DChartPacketData
import com.obvatro.heromts.chart.graph.type.chart.DCandleGraph
import com.obvatro.heromts.chart.graph.type.extra.DDataBarGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DMTSChartViewTest {

    /**
     * Colour fragment spliced into each graph entry below, giving every graph one plain, one up
     * and one down colour; the read-back test expects the up colour to survive a save.
     */
    private val colors = """"drawColors":["#333333"],"drawUpColors":["#ff0000"],"drawDnColors":["#0000ff"]"""
    /**
     * Two blocks, each with one graph on code "A": the first is expected to become a DCandleGraph,
     * the second, which also has a dataType, a DDataBarGraph.
     */
    private val blocks = """[{"graphList":[{"graphName":"candle","graphType":"0","dataCode":"A",$colors}]},
        {"graphList":[{"graphName":"volume","graphType":"2","dataCode":"A","dataType":"6",$colors}]}]"""

    /**
     * Builds a chart with five daily bars; lastPacket goes into lastData, and the older-data test
     * sets it false so the chart asks for more.
     */
    private fun dailyChart(lastPacket: Boolean = true): DMTSChartView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chart = DMTSChartView(activity)
        activity.setContentView(chart)
        chart.initChart(0f, 0f, 800f, 600f)
        chart.setCodeData(mapOf("code" to "A", "dotcount" to "0"))
        chart.setBlockConfig(blocks)
        chart.setPacketData(DChartPacketData().apply {
            code = "A"
            dataCount = 5
            isReversed = false
            lastData = lastPacket
            dateArray = arrayListOf("20240102", "20240103", "20240104", "20240105", "20240108")
            timeArray = arrayListOf("0", "0", "0", "0", "0")
            openArray = arrayListOf("100", "104", "103", "108", "110")
            highArray = arrayListOf("105", "106", "109", "112", "111")
            lowArray = arrayListOf("99", "101", "102", "107", "104")
            // Closes run 104, 103, 108, 110, 105, so with isReversed false the last entry is
            // expected to close at 105.
            closeArray = arrayListOf("104", "103", "108", "110", "105")
            tradingVolumeArray = arrayListOf("10", "20", "30", "40", "50")
        })
        return chart
    }

    @Test
    fun dailyCandlesAndVolumeBarsFromAPacket() {
        val chart = dailyChart()

        val data = chart.getChartData("A")!!
        assertEquals(5, data.size)
        assertEquals(105.0, data.last().closePrice, 0.0)
        assertTrue(chart.getFirstGraph() is DCandleGraph)
        assertTrue(chart.blocks[1].graphs[0] is DDataBarGraph)

        // Nothing is asserted about the drawing; the test passes as long as measuring, layout and
        // drawing do not throw.
        chart.measure(800, 600)
        chart.layout(0, 0, 800, 600)
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))
    }

    /**
     * The same measure, layout and draw as the first test, reused wherever a test only needs
     * rendering to run.
     */
    private fun drawn(chart: DMTSChartView) {
        chart.measure(800, 600)
        chart.layout(0, 0, 800, 600)
        chart.draw(Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun olderDataIsRequestedWhenTheOldestBarIsShown() {
        val chart = dailyChart(lastPacket = false)
        val requests = ArrayList<Map<String, String>>()
        // A dynamic proxy stands in for the listener: it records the map passed to onRequestData
        // and returns null from every call, so no other callback has any effect.
        chart.chartListener = java.lang.reflect.Proxy.newProxyInstance(
            OnMTSChartListener::class.java.classLoader, arrayOf(OnMTSChartListener::class.java)
        ) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method.name == "onRequestData") requests.add(args[0] as Map<String, String>)
            null
        } as OnMTSChartListener

        // The request is expected to come out of drawing, with the oldest of the five bars in view
        // and lastData false.
        drawn(chart)

        val request = requests.firstOrNull()
        assertNotNull(request)
        assertEquals("A", request!!["code"])
        // The request names the same code and carries init "0".
        assertEquals("0", request["init"])
    }

    @Test
    fun blockSettingsSavedAndReadBack() {
        // The config is read from a fully set-up chart and fed as a string into a fresh chart that
        // never gets a packet or a content view, so only parsing is checked.
        val saved = dailyChart().getBlockConfig()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chart = DMTSChartView(activity)
        chart.initChart(0f, 0f, 800f, 600f)
        chart.setCodeData(mapOf("code" to "A"))
        chart.setBlockConfig(saved)

        assertEquals(2, chart.blocks.size)
        assertTrue(chart.blocks[0].graphs[0] is DCandleGraph)
        assertEquals("#ff0000", chart.blocks[0].graphs[0].config.drawUpColors[0])
        assertTrue(chart.blocks[1].graphs[0] is DDataBarGraph)
    }

    @Test
    fun minuteCandlesKeepTheirTimes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chart = DMTSChartView(activity)
        activity.setContentView(chart)
        chart.initChart(0f, 0f, 800f, 600f)
        // The period is set before code data and blocks; here the code data carries market open
        // and close times instead of dotcount.
        chart.periodType = DMTSChartView.PeriodType.PERIOD_MINUTE
        chart.setCodeData(mapOf("code" to "A", "marketopentime" to "90000", "marketclosetime" to "153000"))
        chart.setBlockConfig(blocks)
        chart.setPacketData(DChartPacketData().apply {
            code = "A"
            dataCount = 3
            isReversed = false
            dateArray = arrayListOf("20240102", "20240102", "20240102")
            timeArray = arrayListOf("090000", "090100", "090200")
            openArray = arrayListOf("100", "101", "102")
            highArray = arrayListOf("102", "103", "104")
            lowArray = arrayListOf("99", "100", "101")
            closeArray = arrayListOf("101", "102", "103")
            tradingVolumeArray = arrayListOf("5", "6", "7")
        })

        val data = chart.getChartData("A")!!
        // Time strings are read as numbers, so "090100" becomes 90100 and the leading zero drops.
        assertEquals(90100, data[1].time)
        assertEquals(103.0, data[2].closePrice, 0.0)
        drawn(chart)
    }

    @Test
    fun aPriceRangeToolIsPlacedByTwoTouches() {
        val chart = dailyChart()
        // Laid out before the tool exists, so getBlockByPoint below works on an 800x600 layout.
        drawn(chart)
        // toolType "29" is expected to produce a DPriceRangeTool, which is checked after
        // placement.
        chart.setDrawingTool("""{"toolType":"29"}""")
        val tool = chart.selectedDrawingTool!!
        val start = PointF(100f, 100f)
        val end = PointF(300f, 200f)
        // The block is given to the tool by hand, because the touch states below go straight to
        // the tool rather than through touch events.
        tool.block = chart.getBlockByPoint(start)

        // One begin, one move and one end; afterwards the tool should hold one path and be
        // SELECTED.
        tool.setTouchedPoint(DDrawingTool.TouchState.BEGAN, start)
        tool.setTouchedPoint(DDrawingTool.TouchState.MOVING, end)
        tool.setTouchedPoint(DDrawingTool.TouchState.ENDED, end)
        drawn(chart)

        assertTrue(tool is DPriceRangeTool)
        assertEquals(1, tool.paths.size)
        assertEquals(DDrawingTool.ToolState.SELECTED, tool.toolState)
    }

    @Test
    fun unknownGraphsAndBadSettingsLeaveTheChartAsItWas() {
        val chart = dailyChart()

        // Unparseable text is expected to leave the two existing blocks in place.
        chart.setBlockConfig("not json")
        assertEquals(2, chart.blocks.size)

        // Valid JSON with an unknown graph name still replaces the layout: every block ends with
        // no graphs, and the chart must still draw.
        chart.setBlockConfig("""[{"graphList":[{"graphName":"no such graph","graphType":"0","dataCode":"A"}]}]""")
        assertTrue(chart.blocks.all { block -> block.graphs.isEmpty() })
        drawn(chart)
    }
}
