/*
 * Callbacks from a chart to its host, each passing a map of string parameters; some ask the host
 * to supply data, and the rest report user actions such as taps, presses and block edits.
 */
package com.obvatro.heromts.chart;

import java.util.Map;

public interface OnMTSChartListener {
	void onRequestData(Map<String, String> param);

	void onRequestMarketData(Map<String, String> param);

	void onRequestFinanceData(Map<String, String> param);

	void onDrawDataCountChanged(Map<String, String> param);

	void onDrawDataCountClicked(Map<String, String> param);

	void onGraphTitleClicked(Map<String, String> param);

	void onChartClicked(Map<String, String> param);

	void onChartLongPressed(Map<String, String> param);

	void onDrawingToolPointChanged(Map<String, String> param);

	void onBlockSwapped(Map<String, String> param);

	void onBlockRemoved(Map<String, String> param);

	void onBlockChanged(Map<String, String> param);

	void onTradingHistoryButtonClicked(Map<String, String> param);
}
