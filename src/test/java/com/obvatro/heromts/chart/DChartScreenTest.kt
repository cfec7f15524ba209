package com.obvatro.heromts.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.os.Looper
import android.view.MotionEvent
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.obvatro.EngineScreen
import com.obvatro.component.DChart
import com.obvatro.heromts.chart.graph.draw.DLineDraw
import com.obvatro.interfaces.DNativeInterface
import com.obvatro.heromts.chart.drawingTool.DDrawingTool
import com.obvatro.heromts.chart.graph.type.chart.DBarChartGraph
import com.obvatro.heromts.chart.graph.type.chart.DCandleGraph
import com.obvatro.heromts.chart.graph.type.chart.DCloseLineGraph
import mp_common.MpCommonCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The chart as the engine makes it: a DChart component of a screen script, driven by its …D methods. */
@RunWith(RobolectricTestRunner::class)
class DChartScreenTest {
    @After
    fun plainActivityContexts() {
        System.clearProperty("robolectric.createActivityContexts")
    }


    private val colors = """"drawColors":["#333333"],"drawUpColors":["#ff0000"],"drawDnColors":["#0000ff"]"""

    /** What the engine's saved block settings give a graph beside its name (volume: chart data type 6). */
    private val settings = mapOf("volume" to """"dataType":"6"""")

    private fun blocks(chart: String, vararg more: String) = JSONArray(
        """[{"graphList":[{"graphName":"$chart","graphType":"0","dataCode":"A",$colors}]}]"""
    ).apply { more.forEachIndexed { i, it -> put(JSONObject("""{"graphList":[{"graphName":"$it","graphType":"2","dataCode":"A",
        "duplicatedIndex":${i + 1},$colors${settings[it]?.let { ",$it" } ?: ""}}]}""")) } }.toString()

    private fun data(period: Int, lastData: String = "1", count: Int = 30, day: (Int) -> Int = { it % 28 + 1 }, price: (Int) -> Double = { 100 + 10 * Math.sin(it / 3.0) }): String {
        val close = (0 until count).map(price)
        fun join(f: (Int) -> Any) = (0 until count).joinToString(";") { f(it).toString() }
        return JSONObject().apply {
            put("code", "A"); put("dotCount", "0"); put("period", "$period"); put("periodVal", "1")
            put("marketOpenTime", "090000"); put("marketCloseTime", "153000")
            put("isReversed", "0"); put("lastData", lastData); put("dataCount", "$count")
            put("date", join { "202401%02d".format(day(it)) })
            put("time", join { if (period <= 2) "%02d%02d00".format(9 + it / 60, it % 60) else "0" })
            put("open", join { close[it] - 1 }); put("high", join { close[it] + 3 })
            put("low", join { close[it] - 3 }); put("close", join { close[it] })
            put("volume", join { 10 + it })
        }.toString()
    }

    private fun call(method: String, vararg args: Any) =
        """{"call":"callNativeMethod","args":["@chart","$method",{"params":[${args.joinToString(",") {
            if (it is Int) """["i","$it"]""" else """["s",${JSONObject.quote(it.toString())}]"""
        }}]}]}"""

    private fun open(vararg calls: String): DChart {
        // The chart asks its Activity for the display (refresh rate); Robolectric gives an Activity one only so.
        System.setProperty("robolectric.createActivityContexts", "true")
        EngineScreen.start("""[ {"call":"setCrntViewId","args":[1]}, {"new":"DChart","as":"chart"},
            {"call":"setCompIdAttributes","args":["@chart",300]},
            {"call":"setCompAttributes","args":["@chart",{"attributes":{"id":"chart","style":{"left":"0","top":"0","width":"360","height":"600"}}},1,1]},
            {"call":"addComponent","args":["@chart"]} ${calls.joinToString("") { ",$it" }} ]""")
        val chart = EngineScreen.component<DChart>("chart")
        EngineScreen.idleUntil { chart.width > 0 }
        return chart
    }

    /** A chart whose calculator reads the chart data files (assets chartdata.zip) that the start unpacks. */
    private fun openWithChartData(vararg calls: String): DChart {
        val chart = open(*calls)
        // The chart's data path is fixed once a process, so the files go where this chart reads them, by the same call.
        DNativeInterface.instance.unZipAssetsFileThread("chartdata.zip", File(DChart.chartDataPath).parent + "/") {}.run { start(); join() }
        chart.setCalculatorTypeD("domestic")
        return chart
    }

    private fun drawn(chart: DChart): Bitmap {
        // redraws are throttled by a real-time timer that posts to the main looper; frames need the clock moved
        repeat(4) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // a window's frame hands scroll changes to the tree's listeners; Robolectric draws no frame
        chart.chartView.scrollView.onScrollChanged()
        return Bitmap.createBitmap(360, 600, Bitmap.Config.ARGB_8888).also { chart.draw(Canvas(it)) }
    }

    @Test
    fun candlesLinesAndBarsForEachPeriod() {
        // period: 4 daily, 5 weekly, 2 minute, 0 tick (DMTSChartView.PeriodType)
        for ((period, graph) in listOf(4 to "candle", 5 to "line", 2 to "bar", 0 to "candle")) {
            val chart = open(call("setBlockConfig", blocks(graph, "volume")), call("setChartData", data(period)))
            drawn(chart)
            val view = chart.chartView
            assertEquals(period, view.periodType.value)
            assertEquals(30, view.getChartData("A")!!.size)
            if (period == 4) assertEquals(39.0, view.blocks[1].graphs[0].getIndicatorData(0)!![29], 1e-9)
            assertTrue(when (graph) { "candle" -> view.getFirstGraph() is DCandleGraph
                "line" -> view.getFirstGraph() is DCloseLineGraph else -> view.getFirstGraph() is DBarChartGraph })
        }
    }

    @Test
    fun moreDataIsRequestedFromTheEngineAtTheScrollEnd() {
        val chart = open(call("setBlockConfig", blocks("candle")), call("setChartData", data(4, lastData = "0")))
        drawn(chart)
        EngineScreen.idleUntil { MpCommonCore.sent.any { it.contains("onRequestData") } }
        val line = MpCommonCore.sent.first { it.contains("onRequestData") }
        val request = JSONObject(line.substring(line.indexOf('{')))
        assertEquals("A", request.getString("code"))
        assertEquals("0", request.getString("init"))
    }

    /**
     * The indicators as the engine adds them, with their saved settings: names, formulas and variable names come from
     * the chart data files (assets chartdata.zip) that the start unpacks. On a rising close (c = 100 + i, high c + 3,
     * low c - 3) each settles where its parameters put it.
     */
    @Test
    fun indicatorsComputedFromTheChartDataFilesAndDrawn() {
        val chart = openWithChartData()
        var index = 0
        fun graph(name: String, type: Int, extra: String) = """{"graphName":"$name","graphType":"$type","dataCode":"A","duplicatedIndex":${++index},$extra}"""
        chart.setBlockConfigD("""[{"graphList":[${graph("candle", 0, colors)}]},
            {"graphList":[${graph("macd", 2, """"drawTypes":[1,0,0,3,4],"variableValues":["12","26","9"]""")}]},
            {"graphList":[${graph("rsi", 2, """"drawTypes":[0,0,3,4],"variableValues":["14","9"]""")}]},
            {"graphList":[${graph("stochastics slow", 2, """"drawTypes":[0,0,3,4],"variableValues":["5","3","3"]""")}]}]""")
        chart.addGraphD(graph("bollinger bands", 2, """"vertUnitCalcType":3,"drawTypes":[0,0,0],"variableValues":["20","2"]"""))
        chart.setChartDataD(data(4, count = 200) { 100.0 + it })
        drawn(chart)
        val view = chart.chartView
        assertEquals(listOf(listOf("candle", "bollinger bands"), listOf("macd"), listOf("rsi"), listOf("stochastics slow")),
            view.blocks.map { b -> b.graphs.map { it.config.graphName } })
        fun series(block: Int, graph: Int, slot: Int) = view.blocks[block].graphs[graph].getIndicatorData(slot)!!
        // MACD(12, 26, 9): the averages lag a ramp by (n - 1) / 2, so MACD and its signal settle at 7, the oscillator at 0
        assertEquals(listOf(0.0, 7.0, 7.0), (0..2).map { Math.round(series(1, 0, it)[199] * 1e4) / 1e4 })
        // RSI(14) of a close that only rises, from the 14th change
        assertTrue(series(2, 0, 0)[13].isNaN())
        assertEquals(listOf(100.0, 100.0), listOf(series(2, 0, 0)[14], series(2, 0, 0)[199]))
        // slow %K(5, 3) and %D(3): the close 7 above the 5-bar low of a 10-wide range
        assertEquals(listOf(70.0, 70.0), (0..1).map { Math.round(series(3, 0, it)[199] * 1e6) / 1e6 })
        // Bollinger(20, 2): first band at the 20th bar; 2 deviations of 20 consecutive closes (sd of 1..20) about their average
        val (mid, high) = series(0, 1, 0) to series(0, 1, 1)
        assertTrue(mid[18].isNaN())
        assertEquals(289.5, mid[199], 1e-9)
        assertEquals(2 * Math.sqrt(399 / 12.0), high[199] - mid[199], 1e-9)
        // the MACD block draws its MACD and signal lines
        val lines = view.blocks[1].graphs[0].draws.filterIsInstance<DLineDraw>()
        assertEquals(listOf(false, false), lines.map { it.path.isEmpty })
    }

    /**
     * Every other overlay and indicator of the chart data files, with its record's default values as the engine's saved
     * settings: overlays on the price chart, indicators three blocks at a time (the block pager computes the shown ones).
     */
    @Test
    fun eachOverlayAndIndicatorComputedFromTheChartDataFiles() {
        val chart = openWithChartData()
        val view = chart.chartView
        var index = 0
        fun graph(name: String, type: Int) = JSONObject("""{"graphName":"$name","graphType":"$type","dataCode":"A","duplicatedIndex":${++index},
            $colors,"drawTypes":[0,0,0,0,0]}""")
            // the price averages' saved periods, price and kind, and the lines shown; every other graph the record's defaults
            .apply { if (name == "가격 이동평균") put("variableValues", JSONArray(listOf("5", "20", "60") + List(7) { "" } + listOf("종가", "단순")))
                .put("drawVisibles", JSONArray(listOf(true, true, true))) }
        val overlays = listOf("envelope", "mac(moving average channels)", "pivot", "demark", "price channel", "hero trend ribbon", "일목균형표", "가격 이동평균")
        val indicators = listOf("macd oscillator", "obv", "dmi", "ab-ratio", "trix", "williams' r", "price roc", "s-roc(smoothed roc)",
            "positive volume index", "negative volume index", "disparity", "momentum", "money flow index", "psychological line", "qstick",
            "rank correlation index", "sonar momentum", "stochastics oscillator", "stochastics rsi", "stochastics fast")
        val computed = ArrayList<String>()
        for (batch in listOf(emptyList<String>()) + indicators.chunked(3)) {
            val chartBlock = JSONObject().put("graphList", JSONArray(listOf(graph("candle", 0)) + overlays.map { graph(it, 2) }))
            chart.setBlockConfigD(JSONArray(listOf(chartBlock) + batch.map { JSONObject().put("graphList", JSONArray().put(graph(it, 2))) }).toString())
            chart.setChartDataD(data(4, count = 300))
            drawn(chart)
            view.blocks.flatMap { it.graphs }.filter { g -> g.getIndicatorData(0)?.any { it.isFinite() } == true }.mapTo(computed) { it.config.graphName }
        }
        assertEquals((overlays + indicators).sorted(), computed.filter { it != "candle" }.distinct().sorted())
    }

    /** Price channel(3) moved back 3 bars: each bar gets the highest high of the 3 bars before it, the first bar none. */
    @Test
    fun priceChannelMovedBackLinesUpWithItsBars() {
        val chart = openWithChartData()
        chart.setBlockConfigD("""[{"graphList":[{"graphName":"candle","graphType":"0","dataCode":"A",$colors},
            {"graphName":"price channel","graphType":"2","dataCode":"A","duplicatedIndex":1,$colors,"drawTypes":[0,0,0],"variableValues":["3","-3"]}]}]""")
        chart.setChartDataD(data(4, count = 30) { 100.0 + it })
        drawn(chart)
        val high = chart.chartView.blocks[0].graphs[1].getIndicatorData(0)!!
        assertTrue(high[0].isNaN())
        // bar 10: bars 7 to 9, high 3 above the close
        assertEquals(112.0, high[10], 1e-9)
    }

    /** Money flow index where no bar has negative flow (the graph counts a typical price above the next one's as positive): 100. */
    @Test
    fun moneyFlowIndexWithoutNegativeFlowIsAHundred() {
        val chart = openWithChartData()
        chart.setBlockConfigD("""[{"graphList":[{"graphName":"candle","graphType":"0","dataCode":"A",$colors}]},
            {"graphList":[{"graphName":"money flow index","graphType":"2","dataCode":"A","duplicatedIndex":1,$colors,"drawTypes":[0]}]}]""")
        chart.setChartDataD(data(4, count = 60) { 200.0 - it })
        drawn(chart)
        val index = chart.chartView.blocks[1].graphs[0].getIndicatorData(0)!!
        assertEquals(listOf(100.0), index.filter { it.isFinite() }.distinct())
    }

    /** Graphs with no duplicatedIndex (all -1): the price averages over the candles and the volume bars keep their own series. */
    @Test
    fun graphsWithoutADuplicatedIndexDrawTheirOwnSeries() {
        val chart = open(call("setBlockConfig", """[{"graphList":[{"graphName":"candle","graphType":"0","dataCode":"A",$colors},
            {"graphName":"가격 이동평균","graphType":"2","dataCode":"A",$colors,"drawTypes":[0],"drawVisibles":[true],
             "variableValues":["5","","","","","","","","","","종가","단순"]}]},
            {"graphList":[{"graphName":"volume","graphType":"2","dataCode":"A","dataType":"6",$colors}]}]"""),
            call("setChartData", data(4) { 1000.0 + 10 * it }))
        drawn(chart)
        val (price, volume) = chart.chartView.blocks
        // MA5 of the closes 1000 + 10i at the last bar (i = 29) is the close of i = 27; the volume there is 10 + 29
        assertEquals(listOf(1270.0, 39.0), listOf(price.graphs[1].getIndicatorData(0)!![29], volume.graphs[0].getIndicatorData(0)!![29]))
    }

    /** The historical price line keeps the last close of each day (and the latest); a first bar inside its day is none. */
    @Test
    fun historicalPriceKeepsTheLastCloseOfEachDay() {
        val chart = open(call("setBlockConfig", blocks("historical price")), call("setChartData", data(4, count = 20, day = { 1 + it / 10 })))
        drawn(chart)
        val line = chart.chartView.blocks[0].graphs[0].getIndicatorData(0)!!
        assertEquals(listOf(9, 19), line.indices.filter { !line[it].isNaN() })
    }

    /**
     * The engine's chart type switch: with the default graph configs handed in, the chart graph becomes a line, then each
     * special chart, computed with its record's default values and drawn in the special chart view.
     */
    @Test
    fun chartTypeSwitchedToLineAndToEachSpecialChart() {
        val types = listOf("line", "renko", "p&f", "kagi", "swing", "three line break")
        val chart = openWithChartData(call("setDefaultGraphConfigList", JSONArray(types.map { JSONObject("""{"graphName":"$it",$colors}""") })),
            call("setBlockConfig", blocks("candle", "volume")), call("setChartData", data(4, count = 100)))
        val view = chart.chartView
        for (type in types + "line") {
            chart.setChartTypeD(type)
            drawn(chart)
            // the chart block's chart graph, or the special chart view's
            val graph = view.getBlocks()[0].graphs[0]
            assertEquals(listOf(type, "#ff0000", type != "line"), listOf(graph.config.graphName, graph.config.drawUpColors[0], view.isShownSpecialChart))
            if (type != "line") assertTrue(type, graph.getIndicatorData(3)!!.any { it.isFinite() })
        }
    }

    /** A candle of a new day arrives in real time: the cloud's second leading span covers it with the last 52 bars. */
    @Test
    fun ichimokuLeadingSpanOfARealTimeCandle() {
        val chart = openWithChartData()
        chart.setBlockConfigD("""[{"graphList":[{"graphName":"candle","graphType":"0","dataCode":"A",$colors},
            {"graphName":"일목균형표","graphType":"2","dataCode":"A","duplicatedIndex":1,$colors,"drawTypes":[0,0,0,0,0],
             "variableValues":["9","26","52"]}]}]""")
        chart.setChartDataD(data(4, count = 100) { 100.0 + it })
        drawn(chart)
        chart.setRealDataD("""{"code":"A","date":"20240301","time":"0","open":"300","high":"300","low":"296","close":"298",
            "tradingVolume":"1","isFirstAdding":"0"}""")
        drawn(chart)
        val cloud = chart.chartView.blocks[0].graphs[1]
        val last52 = chart.chartView.getChartData("A")!!.takeLast(52)
        assertEquals(101, chart.chartView.getChartData("A")!!.size)
        assertEquals((last52.maxOf { it.highPrice } + last52.minOf { it.lowPrice }) / 2, cloud.getIndicatorData(4)!!.last(), 1e-9)
    }

    /** A kagi chart that rose, turned and kept falling to the last bar: its last line ends at the lowest close. */
    @Test
    fun kagiEndsAFallingLegAtTheLowestClose() {
        val chart = openWithChartData(call("setDefaultGraphConfigList", JSONArray().put(JSONObject("""{"graphName":"kagi",$colors}"""))),
            call("setBlockConfig", blocks("candle")), call("setChartData", data(4, count = 20) { if (it < 10) 100.0 + 2 * it else 145.0 - 3 * it }))
        chart.setChartTypeD("kagi")
        drawn(chart)
        // box 1 (5% of the 85..121 range); rising to 118, a turn at 115, then down to 88 on the last bar
        val graph = chart.chartView.getBlocks()[0].graphs[0]
        assertEquals(listOf(100.0, 118.0, 88.0), listOf(graph.getIndicatorData(2)!![0]) + graph.getIndicatorData(3)!!)
    }

    /** The user's box size, saved in the block settings, is a negative number: the bricks and boxes are those of its size. */
    @Test
    fun renkoAndPointAndFigureWithANegativeBoxSize() {
        val types = listOf("renko", "p&f")
        val chart = openWithChartData(call("setDefaultGraphConfigList", JSONArray(types.map { JSONObject("""{"graphName":"$it",$colors}""") })),
            call("setBlockConfig", blocks("candle")), call("setChartData", data(4, count = 100)))
        for ((type, slot) in types.zip(listOf(0, 1))) {
            chart.setChartTypeD(type)
            drawn(chart)
            fun boxes(size: String): List<Double> {
                val config = JSONArray(chart.getBlockConfigD())
                config.getJSONObject(0).getJSONArray("graphList").getJSONObject(0).getJSONArray("variableValues").put(slot, size)
                chart.setBlockConfigD(config.toString())
                chart.setChartDataD(data(4, count = 100))
                drawn(chart)
                return chart.chartView.getBlocks()[0].graphs[0].getIndicatorData(3)!!.toList()
            }
            assertEquals(type, boxes("2"), boxes("-2"))
        }
    }

    private fun touch(chart: DChart, action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        chart.chartView.scrollView.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun drawingToolPlacedAndMovedByTouch() {
        val chart = open(call("setBlockConfig", blocks("candle")), call("setChartData", data(4)))
        drawn(chart)
        chart.setDrawingToolD("""{"toolType":"1"}""")
        val tool = chart.chartView.selectedDrawingTool!!
        touch(chart, MotionEvent.ACTION_DOWN, 80f, 150f)
        touch(chart, MotionEvent.ACTION_MOVE, 200f, 250f)
        touch(chart, MotionEvent.ACTION_UP, 200f, 250f)
        drawn(chart)
        assertEquals(DDrawingTool.ToolState.SELECTED, tool.toolState)
        assertTrue(chart.chartView.drawingTools.contains(tool))
        val before = tool.paths.toString()

        touch(chart, MotionEvent.ACTION_DOWN, 140f, 200f)
        touch(chart, MotionEvent.ACTION_MOVE, 160f, 230f)
        touch(chart, MotionEvent.ACTION_UP, 160f, 230f)
        drawn(chart)
        assertNotEquals(before, tool.paths.toString())
        assertTrue(MpCommonCore.sent.any { it.contains("onDrawingToolChanged") })
    }

    @Test
    fun zoomScrollAndCrosshairTooltipByTouch() {
        val chart = open(call("setBlockConfig", blocks("candle")), call("setChartData", data(4, count = 200)))
        drawn(chart)
        val view = chart.chartView
        val count = view.drawDataCount
        val index = view.drawDataIndex

        val t = SystemClock.uptimeMillis()
        touch(chart, MotionEvent.ACTION_DOWN, 200f, 200f, t)
        touch(chart, MotionEvent.ACTION_MOVE, 300f, 200f, t + 50)
        touch(chart, MotionEvent.ACTION_UP, 300f, 200f, t + 100)
        drawn(chart)
        drawn(chart)

        assertTrue("$index -> ${view.drawDataIndex}", view.drawDataIndex < index)

        val p = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        fun pinch(action: Int, gap: Float, at: Long) {
            val c = arrayOf(MotionEvent.PointerCoords().apply { x = 180f - gap; y = 200f }, MotionEvent.PointerCoords().apply { x = 180f + gap; y = 200f })
            val e = MotionEvent.obtain(t, at, action, 2, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0)
            view.scrollView.dispatchTouchEvent(e)
        }
        touch(chart, MotionEvent.ACTION_DOWN, 130f, 200f, t + 200)
        pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f, t + 210)
        for (i in 1..5) pinch(MotionEvent.ACTION_MOVE, 50f + 30f * i, t + 210 + 20L * i)
        pinch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f, t + 400)
        touch(chart, MotionEvent.ACTION_UP, 30f, 200f, t + 410)
        drawn(chart)
        assertTrue("$count -> ${view.drawDataCount}", view.drawDataCount < count)

        val s = SystemClock.uptimeMillis()
        touch(chart, MotionEvent.ACTION_DOWN, 180f, 200f, s)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(view.chartInnerView!!.isLongPressed)
        touch(chart, MotionEvent.ACTION_UP, 180f, 200f, s + 1000)
    }

    @Test
    fun indicatorNameSettingsReadFromTheContentsFolder() {
        val chart = open()
        val dir = File(DChart.chartDataPath, "domestic").apply { mkdirs() }
        File(dir, "userindex.ini").writeText("; user indicators\n[Mine]\nmy average=7\n")
        chart.setCalculatorTypeD("domestic")
        val list = JSONArray(chart.getUserIndicatorListD())
        assertEquals(1, list.length())
        assertTrue(list.toString(), list.toString().contains("my average"))
        val saved = chart.getChartConfigD()
        chart.setChartConfigD(saved)
        assertEquals(saved, chart.getChartConfigD())
    }

    @Test
    fun noRequestAfterTheLastPacketAndNoSettingsFileGivesAnEmptyList() {
        val chart = open(call("setBlockConfig", blocks("candle")), call("setChartData", data(4, lastData = "1")))
        drawn(chart)
        assertTrue(MpCommonCore.sent.none { it.contains("onRequestData") })
        File(DChart.chartDataPath, "domestic/userindex.ini").delete()
        chart.setCalculatorTypeD("domestic")
        assertEquals("[[]]", chart.getUserIndicatorListD())
    }
}
