/*
 * Runnable that sends a stock chart request, trCode "101", through the socket manager shared in
 * HeroAppWidget. Each run creates the manager if it is absent, attaches the shared network
 * listener again, and reinitialises the connection settings. It then builds a packet from
 * requestUserID and jObjData. If the builder returns null, no request is sent.
 */
package com.obvatro.widget

import com.google.gson.JsonObject
import com.obvatro.widget.network.SocketNetworkManager
import com.obvatro.widget.network.packet.builder.StockgPacketBuilder
import com.obvatro.widget.network.utils.NetReqOptions

class ChartItemRequest(val jObjData: JsonObject) : Runnable {

    override fun run() {

        if (HeroAppWidget.mSocketManager == null) {
            HeroAppWidget.mSocketManager = SocketNetworkManager()
        }
        HeroAppWidget.mSocketManager?.setListener(HeroAppWidget.mNetworkListener)
        HeroAppWidget.mSocketManager?.initNetowrkInfo("APPWIDGET", HeroAppWidget.NET_SERVER_IP, HeroAppWidget.NET_SERVER_PORT, HeroAppWidget.NET_SERVER_TIMEOUT, HeroAppWidget.NET_ENCODING)

        // The packet depends on HeroAppWidget.requestUserID at run time, not when this object was
        // constructed.
        val stockgPacket = StockgPacketBuilder(HeroAppWidget.requestUserID, jObjData).build()
        stockgPacket?.let {

            HeroAppWidget.mSocketManager?.requestData(
                trCode = "101",      // 종목차트
                packet = it,
                otherInfo = "",
                caller = this,
                netOption = NetReqOptions()
            )

        }
    }
}
