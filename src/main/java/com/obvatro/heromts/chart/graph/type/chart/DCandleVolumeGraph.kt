/*
 * Declares a candle graph subtype that adds nothing and inherits all its behavior from
 * DCandleGraph.
 */
package com.obvatro.heromts.chart.graph.type.chart

import com.obvatro.heromts.chart.DMTSChartView
import com.obvatro.heromts.chart.block.DBlock

open class DCandleVolumeGraph(_chartView: DMTSChartView, _block: DBlock): DCandleGraph(_chartView, _block) {
    
}
