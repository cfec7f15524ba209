/*
 * Runnable that sends a request with a caller-chosen trCode through HeroAppWidget's shared socket
 * manager. It differs from ChartItemRequest in two ways: the trCode is a parameter, and the
 * network listener is attached only when this run creates the manager. The connection settings are
 * reinitialised on every run. The packet is built from requestUserID and jObjData, and nothing is
 * sent if the builder returns null.
 */
package com.obvatro.widget

import com.google.gson.JsonObject
import com.obvatro.widget.network.SocketNetworkManager
import com.obvatro.widget.network.packet.builder.StockgPacketBuilder
import com.obvatro.widget.network.utils.NetReqOptions

class PriceRequest(val jObjData: JsonObject, val trCode: String) : Runnable {

    override fun run() {

        // The listener is set only here. A manager created elsewhere keeps whatever listener it
        // already has.
        if (HeroAppWidget.mSocketManager == null) {
            HeroAppWidget.mSocketManager = SocketNetworkManager()
            HeroAppWidget.mSocketManager?.setListener(HeroAppWidget.mNetworkListener)
        }
        HeroAppWidget.mSocketManager?.initNetowrkInfo("APPWIDGET", HeroAppWidget.NET_SERVER_IP, HeroAppWidget.NET_SERVER_PORT, HeroAppWidget.NET_SERVER_TIMEOUT, HeroAppWidget.NET_ENCODING)

        val stockgPacket = StockgPacketBuilder(HeroAppWidget.requestUserID, jObjData).build()
        stockgPacket?.let {

            HeroAppWidget.mSocketManager?.requestData(
                trCode = trCode,
                packet = it,
                otherInfo = "",
                caller = this,
                netOption = NetReqOptions()
            )
        }
    }
}
