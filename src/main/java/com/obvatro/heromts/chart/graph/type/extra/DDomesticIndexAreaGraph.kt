package com.obvatro.heromts.chart.graph.type.extra

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock

/**
 * Domestic index area graph: yesterday's and today's session of a domestic index in one block,
 * drawn as the global index area graph draws them, with the domestic market's hours from the
 * code data. The x axis and the chart view tell it apart by its type.
 */
class DDomesticIndexAreaGraph(_chartView: DMTSChartView, _block: DBlock) : DGlobalIndexAreaGraph(_chartView, _block)
