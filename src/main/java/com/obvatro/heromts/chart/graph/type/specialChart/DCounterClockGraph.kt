package com.obvatro.heromts.chart.graph.type.specialChart

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock

/**
 * Counter-clock (역시계곡선) chart: price against volume, bar by bar, as the scatter chart plots
 * them. The axes, grid and tooltip treat it as they treat the scatter chart.
 */
class DCounterClockGraph(_chartView: DMTSChartView, _block: DBlock) : DScatterGraph(_chartView, _block)
