/*
 * Runnable that calls makeDataForReal on the given graph when run.
 */
package com.obvatro.heromts.chart.graph

internal class DGraphCalcTask(private val graph: DGraph) : Runnable {
    override fun run() {
        graph.makeDataForReal()
    }
}
